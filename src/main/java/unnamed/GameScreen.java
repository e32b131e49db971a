package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Shown when the game quits with a pending game set: it names that game, and its exit command
 * ends the MIDlet.
 */
public final class GameScreen extends Form implements CommandListener {
    private final MIDlet midlet;
    private final String game;
    private final Command exit = new Command("Exit", Command.EXIT, 1);

    public GameScreen(MIDlet midlet, String game, GameCanvas canvas) {
        super("");
        this.midlet = midlet;
        this.game = game;
    }

    /**
     * Each call appends the name again and adds the command again, so this is meant to run once.
     */
    public final void show() {
        append(game);
        addCommand(exit);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable source) {
        if (command == exit) {
            // notifyDestroyed does not call destroyApp, so any cleanup has to happen before this.
            midlet.notifyDestroyed();
        }
    }
}
