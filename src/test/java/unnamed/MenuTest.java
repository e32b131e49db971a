/*
 * Tests menus, settings, car choice, saved progress, pause and cheats on the one game the Game
 * helper boots and shares. Most tests drive it by key codes: -1 and -2 move the cursor up and
 * down, -3 and -4 go left and right, -5 selects and -7 goes back. Menu, setting and race state are
 * static and outlive each test, so several tests put back what they change. Direct changes to game
 * state are made while holding the canvas lock, which keeps the game thread's frame from running
 * in the middle of them.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Menus, options and saved settings, car choice, saved progress, pause, cheats and quitting. */
public class MenuTest {

    /**
     * Reads Screen's private static message, the text the game shows on screen, by reflection.
     */
    private static Object message() throws Exception {
        java.lang.reflect.Field f = Screen.class.getDeclaredField("message");
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Presses each character as its key code, with the helper's 250 ms pause after every press.
     */
    private static void type(String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            Game.press(keys.charAt(i));
        }
    }

    @Test(timeout = 60000)
    public void menusOpenMoveSelectAndGoBackAndSpecialItemsTakeLeftAndRight() throws Exception {
        Game.toMainMenu();
        RaceSession menu = Game.session;
        Game.press(-5);
        assertEquals(RaceSession.LEVEL, menu.current);
        // On the level screen right raises the selected level from 0 to 1 and left lowers it back.
        Game.press(-4);
        assertEquals(1, menu.selectedLevel);
        Game.press(-3);
        assertEquals(0, menu.selectedLevel);
        Game.press(-7);
        assertEquals("back along the link", RaceSession.MAIN, menu.current);
        Game.press(-2);
        Game.press(-5);
        assertEquals(RaceSession.OPTIONS, menu.current);
        Game.press(-2);
        // Setting 4 is read first so the toggle can be checked as 1 - low whatever value earlier
        // runs left.
        int low = Screen.getSetting(4);
        Game.press(-4);
        assertEquals(1 - low, Screen.getSetting(4));
        // Setting 4 at 1 is expected to make isNearGround false, and at 0 true.
        assertEquals(low == 0, Screen.isNearGround());
        Game.press(-7);
        assertEquals(RaceSession.MAIN, menu.current);
        assertEquals("the cursor is back on Options", 13, menu.cursor);
        Screen.putSetting(4, low);
        assertTrue(Screen.hasSavedSettings());
        assertEquals("the option was kept", 1 - low, Screen.getSetting(4));
    }

    @Test(timeout = 60000)
    public void theCursorStaysWithNoUsableItemAheadAndABackLinkWithoutASlotLandsOnTheFirstItem() throws Exception {
        Game.toMainMenu();
        RaceSession menu = Game.session;
        // Down from the first item puts the cursor on Options, item 13.
        Game.press(-2);
        // With item 0 unusable, up has no usable item ahead, so the cursor stays on 13.
        MenuTree.clearSelectable(menu.itemAt(0));
        Game.press(-1);
        assertEquals("up, past an unusable first item", 13, menu.cursor);
        MenuTree.markSelectable(menu.itemAt(0));
        Game.press(-5);
        assertEquals(RaceSession.OPTIONS, menu.current);
        synchronized (Game.canvas) {
            // A back link with slot -1 has no cursor position to return to; going back along it
            // lands on item 12, the first item.
            menu.linkItem(RaceSession.OPTIONS, RaceSession.MAIN, -1);
        }
        Game.press(-7);
        assertEquals(RaceSession.MAIN, menu.current);
        assertEquals(12, menu.cursor);
        // Width 5 leaves no room for any of "Race" beside the ellipsis, so only "..." remains.
        assertEquals("a text cut to its ellipsis", "...", BitmapFont.ellipsize("Race", 5, "..."));
    }

    @Test
    public void settingsAndLanguageAreKeptForTheNextStart() throws Exception {
        Game.boot();
        int language = Screen.getSetting(2);
        // Option 1 is expected to be the mirrored language named "Español".
        Screen.selectOption(1);
        Screen.putSetting(3, 1);
        Screen.saveSettings();
        Screen.selectOption(0);
        Screen.putSetting(3, 0);
        assertTrue(Screen.hasSavedSettings());
        assertEquals("Espa\u00f1ol", Screen.messages[Strings.LANGUAGE_NAME]);
        assertTrue(Screen.isMirrored());
        // Puts back the language found at the start and saves it, so later tests read the same
        // texts.
        Screen.selectOption(language);
        Screen.putSetting(3, 0);
        Screen.saveSettings();
    }

    @Test(timeout = 60000)
    public void theCarChosenSwaysInThePreviewAndGoesToTheRace() throws Exception {
        Game.toMainMenu();
        // Unlocks every car so that right on the car screen can move to car 1.
        LevelManager.unlockAllVehicles();
        // Select, down, select: Race, then Next onto the car screen.
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        assertEquals(RaceSession.CAR, Game.session.current);
        Game.press(-4);
        assertEquals(1, Game.session.carChoice);
        ModelScene preview = (ModelScene) Game.get(Game.session, "preview");
        assertEquals(1, preview.selected);
        FixedVector3D camera = (FixedVector3D) Game.get(preview, "cameraPos");
        int x = camera.x;
        // Over half a second the preview camera is expected to move in x while staying within 1500
        // of zero.
        Thread.sleep(500);
        assertTrue("the preview sways", camera.x != x && Math.abs(camera.x) < 1500);
        // A new mutable MIDP image starts white, so the pixel checked two rows below the band at
        // 42 plus 104 stays white unless the preview drew there.
        javax.microedition.lcdui.Image frame = javax.microedition.lcdui.Image.createImage(240, 320);
        synchronized (Game.canvas) {
            preview.drawFrame(75, frame.getGraphics(), 42, 104);
        }
        int[] below = new int[1];
        frame.getRGB(below, 0, 1, 120, 42 + 104 + 2, 1, 1);
        assertEquals("nothing drawn below the preview's band", 0xffffff, below[0] & 0xffffff);
        Game.press(-2);
        Game.press(-5);
        Game.waitFor("the race", new Game.Check() { public boolean ok() throws Exception { return Game.state() == 2; } }, 5000);
        Car[] all = (Car[]) Game.get(Game.canvas, "allCars");
        // Car choice 1 becomes allCars[1], and the race puts it first in raceCars, the player's
        // slot.
        assertSame(all[1], ((Car[]) Game.get(Game.canvas, "raceCars"))[0]);
        // Back to the car screen to choose car 0 again and leave, so other tests race with the
        // default car.
        Game.toMainMenu();
        Game.press(-5);
        Game.press(-2);
        Game.press(-5);
        Game.press(-3);
        Game.press(-7);
        Game.press(-7);
    }

    @Test
    public void resultsAndUnlocksAreKept() throws Exception {
        Game.boot();
        // Place 3 in 90000 then place 2 in 95000: the best place and the best time are kept apart,
        // giving 2 and 90000.
        LevelManager.saveResult(2, 3, 90000);
        LevelManager.saveResult(2, 2, 95000);
        LevelManager.loadAll();
        assertEquals(2, LevelManager.bestPlace(2));
        assertEquals(90000, LevelManager.bestTime(2));
        assertTrue(LevelManager.isUnlocked(2));
        assertFalse(LevelManager.hasSaveData());
        LevelManager.unlockAllGold();
        LevelManager.loadAll();
        assertEquals(1, LevelManager.bestPlace(2));
        java.lang.reflect.Method timeText = RaceSession.class.getDeclaredMethod("timeText", int.class);
        timeText.setAccessible(true);
        // 65050 ms is 1 minute, 5 seconds and 5 hundredths, so "1:05.05".
        assertEquals("the results' time", "1:05.05", timeText.invoke(null, Integer.valueOf(65050)));
    }

    @Test(timeout = 60000)
    public void aRaceLeftUnfinishedIsOfferedAtTheNextStart() throws Exception {
        Game.startRace();
        int level = LevelManager.race.level;
        // The phone puts the game away in the middle of the race.
        Game.canvas.hideNotify();
        synchronized (Game.canvas) {
            // The next start: nothing is loaded and the progress is read again.
            LevelManager.race = null;
            LevelManager.loadAll();
            assertTrue(LevelManager.hasSaveData());
            assertFalse(LevelManager.isSaveCurrent());
            Game.call(Game.canvas, "checkSavedGame");
            Game.session.openMainMenu();
        }
        Game.canvas.showNotify();
        // The saved race is offered first, and selecting it resumes the same level.
        assertEquals(RaceSession.CONTINUE, Game.session.current);
        Game.press(-5);
        Game.waitFor("the race", new Game.Check() { public boolean ok() throws Exception { return Game.state() == 2; } }, 5000);
        assertEquals(level, LevelManager.race.level);
    }

    @Test(timeout = 60000)
    public void theSoftKeyAndHidingPauseTheRaceAndResumeReturnsToIt() throws Exception {
        Game.startRace();
        Game.waitForGo();
        Game.press(-7);
        assertEquals(4, Game.state());
        assertEquals(RaceSession.PAUSE, Game.session.current);
        // Race time is read by reflection so the pause can be checked by its staying unchanged
        // over 500 ms.
        int time = ((Integer) Game.get(LevelManager.race, "time")).intValue();
        Thread.sleep(500);
        assertEquals("the race stands still", time, ((Integer) Game.get(LevelManager.race, "time")).intValue());
        Game.press(-5);
        assertEquals(2, Game.state());
        Thread.sleep(300);
        assertTrue(((Integer) Game.get(LevelManager.race, "time")).intValue() > time);
        // Hiding also pauses: state 4 and the paused flag set; showing clears the flag, and back
        // then resumes the race.
        Game.canvas.hideNotify();
        assertEquals(4, Game.state());
        assertEquals(Boolean.TRUE, Game.get(Game.canvas, "paused"));
        Game.canvas.showNotify();
        assertEquals(Boolean.FALSE, Game.get(Game.canvas, "paused"));
        Game.press(-7);
        assertEquals(2, Game.state());
    }

    @Test(timeout = 60000)
    public void cheatSequencesToggleTheirCheat() throws Exception {
        // Typed in a race, where their keys only steer, burst and look back.
        Game.startRace();
        Game.waitForGo();
        Thread.sleep(300);
        boolean nitro = NitroTrail.infinite;
        // Each sequence toggles its cheat, so typing it twice restores the value found at the
        // start.
        type("31136");
        assertEquals(!nitro, NitroTrail.infinite);
        assertEquals("Unlimited nitro " + (nitro ? "off" : "on"), message());
        type("31136");
        assertEquals(nitro, NitroTrail.infinite);
        type("31135");
        assertEquals(Boolean.TRUE, Game.get(Game.canvas, "showPosition"));
        type("31135");
        type("31130");
        assertTrue(Screen.showFps);
        type("31130");
        assertFalse(Screen.showFps);
        type("31139");
        synchronized (Game.canvas) {
            // A debug column of an inactive checkpoint: its top stands its height and lift over its foot.
            PathNode.spawnAt(0, 0).update(true, 20000, 0, 0);
            java.lang.reflect.Field column = PathNode.class.getDeclaredField("projectedVertices");
            column.setAccessible(true);
            int[] vertices = (int[]) column.get(null);
            assertEquals((6000 * 1000 >> 12) + 500, vertices[4] - vertices[1]);
        }
        type("31139");
    }

    @Test
    public void aCheatMatchesOnlyItsWholeSequence() {
        KeyInput keys = new KeyInput();
        keys.reset();
        // Clears cheat 4 so an earlier test cannot leave it matched.
        KeyInput.clearCheat(4);
        keys.keyDown('3');
        keys.keyDown('1');
        keys.keyDown('3');
        keys.keyDown('4');
        // 3, 1, 3, 4 is not the sequence; the following 3, 1, 1, 3, 4 is, and only cheat 4 matches
        // it.
        assertFalse("a partial sequence", KeyInput.isCheatEntered(4));
        keys.keyDown('3');
        keys.keyDown('1');
        keys.keyDown('1');
        keys.keyDown('3');
        keys.keyDown('4');
        assertTrue(KeyInput.isCheatEntered(4));
        assertFalse(KeyInput.isCheatEntered(3));
        KeyInput.clearCheat(4);
        assertFalse(KeyInput.isCheatEntered(4));
    }
}
