package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The start job: the MIDlet in MicroEmulator reaches its main menu as a player starts it. */
public class StartTest {

    @Test(timeout = 120000)
    public void startReachesTheMainMenu() throws Exception {
        Game.boot();
        assertTrue("two languages offer the choice first", Game.sawLanguageMenu);
        assertTrue("the main menu was reached", Game.reachedMainMenu);
        Game.toMainMenu();
        assertNotNull("levels loaded", LevelManager.forLevel(0));
        int cursor = Game.session.cursor;
        // Key -2 moves the menu cursor down one item, and -1 moves it back up.
        Game.press(-2);
        assertEquals("the cursor moves", cursor + 1, Game.session.cursor);
        Game.press(-1);
        assertEquals(cursor, Game.session.cursor);
    }
}
