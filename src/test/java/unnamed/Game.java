package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Test helper: the MIDlet started once in MicroEmulator's Headless host, driven by its keys. */
final class Game {
    static GameCanvas canvas;
    static RaceSession session;
    static boolean sawLanguageMenu;
    static boolean reachedMainMenu;

    /** Starts the game as a player does, up to its main menu. */
    static synchronized void boot() throws Exception {
        // Runs once per JVM, so every test shares one game. Statics, settings and menu positions a
        // test changes carry over to later tests.
        if (canvas != null) {
            return;
        }
        // The system class loader lets the tests reach the same static fields the MIDlet uses.
        // Records are kept in memory on a 240 by 320 screen.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                midletClass(new File("target/classes/com"), "com")});
        // Waits until the MIDlet exists and has put a displayable on screen; the canvas is read
        // from that.
        while (Screen.midlet == null || Display.getDisplay(Screen.midlet).getCurrent() == null) {
            Thread.sleep(50);
        }
        canvas = (GameCanvas) Display.getDisplay(Screen.midlet).getCurrent();
        // The session field is read by reflection and only becomes non-null once the canvas has
        // built it.
        while (session == null || session.current != RaceSession.LANGUAGE) {
            Thread.sleep(50);
            session = (RaceSession) get(canvas, "session");
        }
        sawLanguageMenu = true;
        // Down to OK and select; then any key leaves the splash and skips the timed screens.
        press(-2);
        press(-5);
        // State 4 shows menus and state 2 runs a race, as every check here uses them.
        while (state() != 4) {
            press('5');
        }
        reachedMainMenu = session.current == RaceSession.MAIN;
    }

    /** From wherever the game is, back to the main menu, then Race, Next and Start: a new race. */
    static Car[] startRace() throws Exception {
        toMainMenu();
        press(-5);
        press(-2);
        press(-5);
        press(-2);
        press(-5);
        waitFor("the race", new Check() { public boolean ok() throws Exception { return state() == 2; } }, 10000);
        return (Car[]) get(canvas, "raceCars");
    }

    /** From wherever the game is, back to the main menu as a player goes there. */
    static void toMainMenu() throws Exception {
        boot();
        // At most 20 tries, so an unknown screen cannot loop forever. A pause menu is left through
        // its down, down, select item; results are closed with select; anything else gets the back
        // soft key.
        for (int tries = 0; tries < 20 && (state() != 4 || session.current != RaceSession.MAIN); tries++) {
            if (state() == 4 && session.current == RaceSession.PAUSE) {
                press(-2);
                press(-2);
                press(-5);
            } else if (state() == 4 && session.current == RaceSession.RESULTS) {
                press(-5);
            } else {
                press(-7);
            }
        }
        // Cursor 12 is the main menu's first item. The presses in startRace count from there.
        while (session.cursor != 12) {
            press(-1);
        }
    }

    /** Waits out the countdown. */
    static void waitForGo() throws Exception {
        waitFor("the start", new Check() { public boolean ok() { return LevelManager.race.isRaceRunning(); } }, 6000);
    }

    /** Puts the player's car on its next checkpoint, between two frames. */
    static void driveToNextCheckpoint(Car car) throws Exception {
        FixedVector3D v = new FixedVector3D();
        LevelManager.race.getNextCheckpoint(car).getPosition(v);
        // Holding the canvas lock keeps the move from landing in the middle of a frame.
        synchronized (canvas) {
            car.placeAt(v, 0);
            ((FollowCamera) get(canvas, "camera")).autoFollow = true;
        }
        // Lets a few frames run so the game registers the checkpoint.
        Thread.sleep(200);
    }

    /** The MIDlet: the one class in its own package under com, as the README's start finds it. */
    static String midletClass(File dir, String name) {
        // Goes down into the first directory it meets and returns the first class file found
        // there. It needs exactly one directory per level; listFiles gives no fixed order.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            String child = name + "." + files[i].getName();
            if (files[i].isDirectory()) {
                return midletClass(files[i], child);
            }
            if (child.endsWith(".class")) {
                // Drops ".class", 6 characters, so "com.a.B.class" becomes "com.a.B".
                return child.substring(0, child.length() - 6);
            }
        }
        return null;
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        // The pause gives the game loop time to handle the key before the next one arrives.
        Thread.sleep(250);
    }

    static int state() throws Exception {
        return ((Integer) get(canvas, "state")).intValue();
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static Object call(Object owner, String name) throws Exception {
        Method m = owner.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(owner);
    }

    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            // The check runs at least once and fails only after the deadline has passed.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
