package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** Quitting: the exit item ends the game loop, and the MIDlet shows a pending game. */
public class QuitTest {

    @Test(timeout = 60000)
    public void exitEndsTheLoopAndShowsAPendingGame() throws Exception {
        Game.toMainMenu();
        Screen.pendingData = "Another game";
        // Key -2 moves the cursor down one item, twice to reach exit, and -5 chooses it.
        Game.press(-2);
        Game.press(-2);
        Game.press(-5);
        Game.waitFor("the pending game", new Game.Check() {
            public boolean ok() { return Display.getDisplay(Screen.midlet).getCurrent() instanceof GameScreen; }
        }, 5000);
        assertNull("the game loop ended", Game.get(Game.canvas, "thread"));
        assertNull(Screen.pendingData);
    }
}
