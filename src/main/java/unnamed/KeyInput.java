package unnamed;

/**
 * Key state from the canvas's keyPressed and keyReleased: each phone key maps to one or more
 * logical key ids. Presses are latched until the next update, which makes them this frame's
 * presses; releases take effect at clearPressed. Typed keys are also matched against the cheat
 * sequences.
 */
public final class KeyInput {
    /** Every key also counts as key 0. */
    public static final int ANY = 0;
    public static final int LEFT = 3;
    public static final int RIGHT = 4;
    public static final int SELECT = 7;
    public static final int BACK = 8;
    public static final int PAUSE = 9;
    public static final int UP = 14;
    public static final int DOWN = 15;
    public static final int LOOK_BACK = 16;
    public static final int LOOK_LEFT = 17;
    public static final int LOOK_RIGHT = 18;
    public static final int RESPAWN = 19;
    public static final int FIRE = 32;

    /** Cheat n is typed as 3113 followed by the digit n. */
    private static final String[] cheats = {"31130", "31131", "31132", "31133", "31134", "31135", "31136", "31137", "31138", "31139"};
    private static final boolean[] cheatEntered = new boolean[cheats.length];
    private static final StringBuffer typed = new StringBuffer();

    /**
     * Bit sets indexed by logical id; a long holds FIRE at bit 32, which an int could not. Being
     * static, the state is shared by all instances.
     */
    private static long held;
    private static long latched;
    private static long pressed;
    private static long released;

    /** Logical key ids of a phone key code, as bits. */
    private static long keysOf(int keyCode) {
        switch (keyCode) {
            case -1: case '2': return 1L << UP;
            case -2: case '8': return 1L << DOWN;
            case -3: case '4': return 1L << LEFT;
            case -4: case '6': return 1L << RIGHT;
            // The centre key counts as both select and fire.
            case -5: case '5': return 1L << SELECT | 1L << FIRE;
            case -6: return 1L << SELECT;
            case -7: return 1L << BACK | 1L << PAUSE;
            case '0': return 1L << LOOK_BACK;
            case '7': return 1L << LOOK_LEFT;
            case '9': return 1L << LOOK_RIGHT;
            case '*': return 1L << RESPAWN;
            default: return 0;
        }
    }

    public final void keyDown(int keyCode) {
        // Every key, even one with no mapping, sets ANY.
        long keys = keysOf(keyCode) | 1L << ANY;
        held |= keys;
        latched |= keys;
        // A new press cancels a release still waiting for clearPressed.
        released &= ~keys;
        if (keyCode == '*' || keyCode == '#' || (keyCode >= '0' && keyCode <= '9')) {
            typed.append((char) keyCode);
            // Only the last 8 typed characters are kept, enough for a 5-character cheat.
            if (typed.length() > 8) {
                typed.deleteCharAt(0);
            }
            String text = typed.toString();
            for (int i = 0; i < cheats.length; i++) {
                if (text.endsWith(cheats[i])) {
                    cheatEntered[i] = true;
                    // Clearing after a match means the next cheat must be typed in full.
                    typed.setLength(0);
                }
            }
        }
    }

    public final void keyUp(int keyCode) {
        released |= keysOf(keyCode) | 1L << ANY;
    }

    /** The keys latched since the last update become this frame's presses. */
    public final void update() {
        // A key pressed and released between two updates still counts as pressed for one frame.
        pressed = latched;
        latched = 0;
    }

    /** Keys released since the last frame stop counting as held. */
    public final void clearPressed() {
        // A key released mid-frame stays held until this runs.
        held &= ~released;
        released = 0;
    }

    public static boolean isKeyDown(int key) {
        return (held & 1L << key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        return (pressed & 1L << key) != 0;
    }

    public final boolean anyKeyPressed() {
        // Any press also sets the ANY bit, so this is true for unmapped keys too.
        return pressed != 0;
    }

    public final void releaseAll() {
        held = 0;
        latched = 0;
        pressed = 0;
        released = 0;
    }

    /** No key held or pressed, and no cheat half typed. */
    public final void reset() {
        // Cheat flags already set survive the reset.
        releaseAll();
        typed.setLength(0);
    }

    public static boolean isCheatEntered(int cheat) {
        return cheatEntered[cheat];
    }

    public static void clearCheat(int cheat) {
        cheatEntered[cheat] = false;
    }
}
