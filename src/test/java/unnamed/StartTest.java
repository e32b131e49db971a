package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.app.Headless;

import com.sellaza.Flatout3D.Flatout3D;

/** The start job: the MIDlet in MicroEmulator reaches its main menu as a player starts it. */
public class StartTest {

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test(timeout = 120000)
    public void startReachesTheMainMenu() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                Flatout3D.class.getName()});
        while (Flatout3D.instance == null || Display.getDisplay(Flatout3D.instance).getCurrent() == null) {
            Thread.sleep(50);
        }
        GameCanvas canvas = (GameCanvas) Display.getDisplay(Flatout3D.instance).getCurrent();
        RaceSession session = null;
        while (session == null || session.current != RaceSession.LANGUAGE) {
            Thread.sleep(50);
            session = (RaceSession) field(canvas, "session");
        }
        // The language choice: down to OK and select; then any key leaves the splash.
        canvas.keyPressed(-2);
        Thread.sleep(300);
        canvas.keyPressed(-5);
        Thread.sleep(300);
        assertEquals("splash after the language", 0, ((Integer) field(canvas, "state")).intValue());
        canvas.keyPressed('5');
        // The loading bar fills, then a key skips each timed splash screen.
        while (((Integer) field(canvas, "state")).intValue() != 4) {
            Thread.sleep(200);
            canvas.keyPressed('5');
        }
        assertEquals(RaceSession.MAIN, session.current);
        assertNotNull(LevelManager.forLevel(0));
        canvas.keyPressed(-2);
        Thread.sleep(300);
        assertEquals("the cursor moves", 13, session.cursor);
    }
}
