/*
 * Keeps the menus between GameCanvas and MenuTree: handleInput feeds keys to MenuTree's update,
 * then syncs the special item under the cursor through its Screen slot, and onKey turns chosen
 * items into bits in pending or into a new group. Each time a group opens, refreshSlots seeds
 * every special item's slot from the value it stands for; setValue reads a slot back, wraps it
 * into range and stores it in selectedLevel, carChoice or Screen's settings. The splash flag cuts
 * off both input and drawing until a key is pressed. loadResources must run before setCars,
 * opening the car group or changing the car, since these use preview.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The menus over MenuTree's groups from /menu.raw: the "press a key" splash, the language
 * choice, the main menu, level and car choice with the car's preview, options, the continue,
 * pause and results menus. Chosen items leave their result bits in pending for GameCanvas:
 * 0x2 start the selected level, 0x4 quit, 0x10 hide the menu, 0x20 resume the race, 0x80 show
 * the menu, 0x100 language chosen, 0x200 splash done.
 */
public final class RaceSession extends MenuTree {
    /**
     * Group indices used with setCurrent and compared with current.
     */
    public static final int MAIN = 0;
    public static final int LEVEL = 1;
    public static final int CAR = 2;
    public static final int OPTIONS = 3;
    public static final int LANGUAGE = 4;
    public static final int CONTINUE = 5;
    public static final int PAUSE = 6;
    public static final int RESULTS = 7;

    /** Item kinds (byte 2 of an item) that do something when chosen. */
    private static final int START = 10;
    private static final int RESUME = 11;
    private static final int EXIT = 12;
    private static final int LANGUAGE_OK = 13;
    private static final int CONTINUE_RACE = 14;
    private static final int RESTART = 15;
    private static final int QUIT_RACE = 16;
    private static final int RESULTS_OK = 17;
    /** Kinds of the special items, whose value left and right change. */
    private static final int LEVEL_VALUE = 20;
    private static final int CAR_VALUE = 21;
    private static final int LANGUAGE_VALUE = 22;
    private static final int LOW_CAMERA = 23;
    private static final int MIRROR_KEYS = 24;

    /**
     * Static so leaveMenu needs no instance; while false, handleInput ignores keys but draw still
     * draws a visible menu.
     */
    private static boolean active = true;
    public int carChoice;
    public int selectedLevel;
    private boolean visible = true;
    private boolean splash;
    /**
     * Milliseconds from updateSplash; draw uses it to blink the prompt every 500 ms.
     */
    private long splashTime;
    /**
     * Used once: the next openMainMenu opens CONTINUE instead of MAIN and clears it.
     */
    private boolean continueOffered;
    private ModelScene preview;
    /**
     * One entry per language Screen checks (0 to 4); entries stay null for missing languages.
     */
    private String[] languageNames = new String[5];
    private Racer result;

    public final void init() {
        load();
    }

    /** The language names and the car preview. */
    public final void loadResources() {
        for (int i = 0; i < languageNames.length; i++) {
            if (Screen.isOptionAvailable(i)) {
                // Loads a language's whole string table just to take its own name.
                languageNames[i] = Strings.load(i)[Strings.LANGUAGE_NAME];
            }
        }
        preview = new ModelScene();
    }

    public final void setCars(Car[] cars) {
        // preview is created in loadResources, so that must run first.
        preview.models = cars;
    }

    public static void leaveMenu() {
        active = false;
    }

    public final void enterMenu(boolean show) {
        active = true;
        setMenuVisible(show);
    }

    public final void setMenuVisible(boolean show) {
        visible = show;
    }

    public final void showSplash() {
        splash = true;
    }

    public final void updateSplash(long remaining) {
        splashTime = remaining;
    }

    public final void showOptionMenu() {
        setCurrent(LANGUAGE);
    }

    public final void hideOptionMenu() {
        releaseSlots(LANGUAGE);
        setMenuVisible(false);
    }

    /** The main menu, or the continue menu when a race was left unfinished. */
    public final void openMainMenu() {
        setCurrent(continueOffered ? CONTINUE : MAIN);
        continueOffered = false;
    }

    public final void openContinueMenu() {
        continueOffered = true;
    }

    public final void pause() {
        setCurrent(PAUSE);
    }

    public final void showResults(Racer racer) {
        result = racer;
        setCurrent(RESULTS);
        // 0x80 asks GameCanvas to show the menu over the finished race.
        pending |= 0x80;
    }

    /**
     * update may step the slot of the item under the cursor; setValue then wraps it and the
     * wrapped value is written back, so the slot never drifts out of range. Example with 3 levels
     * and selectedLevel 2: a slot of 3 wraps to 0, selectedLevel becomes 0 and the slot is set to
     * 0.
     */
    public final void handleInput(KeyInput keys) {
        if (splash) {
            if (keys.anyKeyPressed()) {
                splash = false;
                pending |= 0x200;
            }
            return;
        }
        // current below 0 means no group is open.
        if (!active || current < 0) {
            return;
        }
        update(keys);
        byte[] item = getCurrentItem();
        if (isSpecial(item)) {
            // Byte 2 of an item is its kind and byte 8 its Screen slot handle.
            setValue(item[2], Screen.getSlotValue(item[8]));
            Screen.setSlotValue(item[8], valueOf(item[2]));
        }
    }

    /**
     * Special items start from the value they stand for when their group opens; the options are
     * kept when their group is left.
     */
    public final void refreshSlots(int previous, int next) {
        // The superclass runs first; the special items' slots are seeded afterwards.
        super.refreshSlots(previous, next);
        // Options are saved as soon as their group is left, not only on exit.
        if (previous == OPTIONS) {
            Screen.saveSettings();
        }
        if (next < 0) {
            return;
        }
        byte[] group = groupAt(next);
        // Items start at byte 12 of a group; draw uses the same start, so cursor counts from 12
        // too.
        for (int i = 12; i < group.length; i++) {
            byte[] item = getSlotItem(group, i);
            if (isSpecial(item)) {
                Screen.setSlotValue(item[8], valueOf(item[2]));
            }
        }
        if (next == CAR) {
            // The preview shows the current car as soon as the car group opens.
            preview.select(carChoice);
        }
    }

    private int valueOf(int kind) {
        switch (kind) {
            case LEVEL_VALUE: return selectedLevel;
            case CAR_VALUE: return carChoice;
            case LANGUAGE_VALUE: return Screen.getSetting(2);
            case LOW_CAMERA: return Screen.getSetting(4);
            // Covers MIRROR_KEYS and any other kind.
            default: return Screen.getSetting(3);
        }
    }

    /** Takes a special item's new value, wrapped into its range. */
    private void setValue(int kind, int value) {
        switch (kind) {
            case LEVEL_VALUE:
                // wrap with high = levelCount gives 0 to levelCount - 1: a value of -1 becomes the
                // last level.
                selectedLevel = Screen.wrap(value, 0, LevelManager.levelCount());
                break;
            case CAR_VALUE:
                // Five cars, 0 to 4; the preview is only re-selected when the car actually
                // changes.
                int car = Screen.wrap(value, 0, 5);
                if (car != carChoice) {
                    carChoice = car;
                    preview.select(car);
                }
                break;
            case LANGUAGE_VALUE:
                int language = Screen.wrap(value, 0, 5);
                // Missing languages are skipped in the direction of the press: with language 3
                // current, left gives 2, and if 2 is missing the next try is 1. The loop ends once
                // any of the five languages is found.
                while (!Screen.isOptionAvailable(language)) {
                    language = Screen.wrap(language + (value < Screen.getSetting(2) ? -1 : 1), 0, 5);
                }
                if (language != Screen.getSetting(2)) {
                    // Reloads the messages, so the menu text switches language at once.
                    Screen.selectOption(language);
                }
                break;
            case LOW_CAMERA:
                // Wrapping into 0..1 makes left and right both toggle the option.
                Screen.putSetting(4, Screen.wrap(value, 0, 2));
                break;
            case MIRROR_KEYS:
                Screen.putSetting(3, Screen.wrap(value, 0, 2));
                break;
        }
    }

    public final void onKey(int kind) {
        // The superclass handles the item first; the kinds below then add their own result.
        super.onKey(kind);
        switch (kind) {
            case START:
                // With a locked level or car, START does nothing.
                if (LevelManager.isUnlocked(selectedLevel) && LevelManager.isCarUnlocked(carChoice)) {
                    // Start the selected level and hide the menu.
                    pending |= 0x2 | 0x10;
                }
                break;
            case RESTART:
                pending |= 0x2 | 0x10;
                break;
            case CONTINUE_RACE:
                // Continuing replays the level kept in the saved progress, not the one selected.
                selectedLevel = LevelManager.savedLevel();
                pending |= 0x2 | 0x10;
                break;
            case RESUME:
                pending |= 0x20 | 0x10;
                break;
            case EXIT:
                // Settings are kept before GameCanvas quits on 0x4.
                Screen.saveSettings();
                pending |= 0x4;
                break;
            case LANGUAGE_OK:
                pending |= 0x100;
                break;
            case QUIT_RACE:
                // The unfinished race is dropped before going back to the main menu.
                LevelManager.abandonRace();
                setCurrent(MAIN);
                break;
            case RESULTS_OK:
                setCurrent(MAIN);
                break;
        }
    }

    /** The back key in the pause menu resumes the race; in the results it goes to the main menu. */
    public final void onEnter() {
        // Any group other than PAUSE takes the RESULTS_OK path back to MAIN.
        if (current == PAUSE) {
            onKey(RESUME);
        } else {
            onKey(RESULTS_OK);
        }
    }

    // ── Drawing ───────────────────────────────────────────────────────

    public final void draw(Graphics g) {
        int width = Screen.screenWidth();
        int height = Screen.screenHeight();
        int line = BitmapFont.getLineHeight();
        if (splash) {
            Screen.drawSplashImage(11);
            // / binds before &, so the prompt shows from 0 to 499 ms, hides from 500 to 999, and
            // so on.
            if ((splashTime / 500 & 1) == 0) {
                Screen.drawCentered(Screen.messages[Strings.PRESS_A_KEY], 0xffffffff, height - (line << 2));
            }
            return;
        }
        if (!visible || current < 0) {
            return;
        }
        // Clears to black, then centres the background image.
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        Screen.drawImage(Assets.getImage(0), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
        byte[] group = getCurrentGroup();
        // Title, preview and results sit above the middle of the screen; items go downward from
        // it.
        int top = height >> 1;
        if (current == CAR) {
            // The car group draws the 3D car preview in place of image 1.
            preview.drawFrame(75, g, line * 3, top - line * 4);
        } else {
            Screen.drawImage(Assets.getImage(1), width >> 1, line * 3, Graphics.HCENTER | Graphics.TOP);
        }
        // Bytes 6 and 7 of a group hold the message index of its title.
        BitmapFont.drawText(Screen.messages[Screen.readShort(group, 6)], g, width >> 1, line, 9, 2);
        if (current == RESULTS && result != null) {
            drawResult(g, width >> 1, top - (line << 1));
        }
        for (int i = 12; i < group.length; i++) {
            byte[] item = getSlotItem(group, i);
            // Rows are line + 6 pixels apart, counted from the first item at byte 12.
            int y = top + (i - 12) * (line + 6);
            if (i == cursor) {
                g.setColor(0x606060);
                // The highlight leaves 16 pixels on each side.
                g.fillRect(16, y - 3, width - 32, line + 6);
            }
            String text = getModeName(item);
            if (isSpecial(item)) {
                text = text + ": " + valueText(item[2]);
                // Image 2 holds two stacked frames: frame 0 is drawn at the left edge and frame 1
                // at the right.
                Screen.drawFrame(Assets.getImage(2), 20, y, Graphics.TOP | Graphics.LEFT, 0, 2);
                Screen.drawFrame(Assets.getImage(2), width - 20, y, Graphics.TOP | Graphics.RIGHT, 1, 2);
            }
            BitmapFont.drawText(text, g, width >> 1, y, item[7] == 0 ? 9 : 10, 2);
        }
    }

    private String valueText(int kind) {
        String[] text = Screen.messages;
        switch (kind) {
            case LEVEL_VALUE:
                String name = text[Strings.LEVEL_NAMES + selectedLevel];
                if (!LevelManager.isUnlocked(selectedLevel)) {
                    return name + " (" + text[Strings.LOCKED] + ")";
                }
                int best = LevelManager.bestPlace(selectedLevel);
                // A best place of 0 means none is saved, so only the name is shown.
                return best == 0 ? name : name + " (" + text[Strings.BEST] + " " + best + ")";
            case CAR_VALUE:
                String car = text[Strings.CAR_NAMES + carChoice];
                return LevelManager.isCarUnlocked(carChoice) ? car : car + " (" + text[Strings.LOCKED] + ")";
            case LANGUAGE_VALUE:
                return languageNames[Screen.getSetting(2)];
            default:
                // The two toggles read as on for any non-zero setting.
                return text[valueOf(kind) != 0 ? Strings.ON : Strings.OFF];
        }
    }

    /** The player's place and time, and the level's best time. */
    private void drawResult(Graphics g, int x, int y) {
        int line = BitmapFont.getLineHeight();
        // Place and time come from the Racer given to showResults.
        BitmapFont.drawText(Screen.messages[Strings.PLACE] + " " + result.place, g, x, y, 9, 2);
        BitmapFont.drawText(Screen.messages[Strings.TIME] + " " + timeText(result.time), g, x, y + line, 9, 2);
        BitmapFont.drawText(Screen.messages[Strings.BEST] + " " + timeText(LevelManager.bestTime(LevelManager.race.level)), g, x, y + (line << 1), 9, 2);
    }

    private static String timeText(int millis) {
        // Minutes, two-digit seconds and hundredths: 83456 ms gives 1:23.45, and 7050 ms gives
        // 0:07.05, the "0" filling in for 50 ms.
        int seconds = millis / 1000;
        return seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60 + "." + (millis % 1000 < 100 ? "0" : "") + millis % 1000 / 10;
    }
}
