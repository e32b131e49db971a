package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import com.mascotcapsule.micro3d.v3.Util3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Static utility and display class: screen metrics and bars, the Graphics in use, text, images
 * and frames, messages, loading progress, splash, languages, settings kept in a RecordStore,
 * frame timing, pause and resume, effects, the menu's action slots, fixed-point math (4096 = 1.0,
 * 4096 = one turn), random numbers, byte-array helpers, and the pools of vectors and matrices.
 * Pooled objects are taken and given back like a stack, so they are released in reverse order.
 */
public final class Screen {
    /**
     * Fixed-point unit vectors (4096 = 1.0): world up, and forward along +z, the 0 heading of
     * atan2.
     */
    public static final FixedVector3D UP_VECTOR = new FixedVector3D(0, 4096, 0);
    public static final FixedVector3D FORWARD_VECTOR = new FixedVector3D(0, 0, 4096);
    /** View-space place of the level's colour overlay quad. */
    public static final int offsetX = 0;
    public static final int offsetY = 0;
    public static final int offsetZ = 0;
    /** Frame time in milliseconds; a race step is 75 ms. */
    private static final int FRAME_MILLIS = 75;
    /** Loading steps GameCanvas reports through updateLoadingProgress. */
    private static final int LOADING_STEPS = 10;

    public static MIDlet midlet;
    private static Canvas canvas;
    private static Graphics graphics;
    public static String[] messages = new String[0];
    /** A game to show when the MIDlet quits, or null. */
    public static String pendingData;

    public static boolean hasTopBar;
    public static boolean hasBottomBar;
    public static int topBarHeight;
    public static int bottomBarHeight;
    public static int viewTop;
    public static int viewHeight;
    /** Bottom row of the race view, the HUD's baseline. */
    public static int bottomY;
    private static int width;
    private static int height;

    public static int frameCounter;
    public static boolean showFps;
    private static long lastFrameTime;
    private static long fpsTime;
    private static int fpsFrames;
    private static int fps;
    private static boolean paused;
    private static int loadingProgress;

    private static String message;
    private static int messageFrames;
    private static int effectId = -1;
    private static int effectFrames;

    /** Settings kept in the RecordStore: 2 is the language chosen, 5 the default language. */
    private static final int[] settings = new int[8];
    private static final String SETTINGS_STORE = "settings";

    private static final int[] slotValues = new int[128];
    private static final boolean[] slotUsed = new boolean[128];
    private static final boolean[] slotActive = new boolean[128];
    public static final Vec2 tempVec2 = new Vec2();
    public static final Vec2 workVec2 = new Vec2();

    private static final int[] sinTable = new int[4096];
    private static final Random random = new Random();

    private static FixedVector3D[] vectorPool = new FixedVector3D[0];
    private static int vectorTop;
    private static Vec2[] vec2Pool = new Vec2[0];
    private static int vec2Top;
    private static MatrixTransform[] matrixPool = new MatrixTransform[0];
    private static int matrixTop;

    static {
        for (int i = 0; i < 4096; i++) {
            // Entry i is the sine of i/4096 of a turn, rounded to nearest: sinTable[1024] is 4096
            // and sinTable[2048] is 0.
            sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        }
    }

    // ── Pools ─────────────────────────────────────────────────────────

    /** A pooled vector set to zero; give it back with releaseVector. */
    public static FixedVector3D obtainVector() {
        // The pool grows by 16 and keeps the objects already handed out, so references held by
        // callers stay valid.
        if (vectorTop == vectorPool.length) {
            FixedVector3D[] grown = new FixedVector3D[vectorTop + 16];
            System.arraycopy(vectorPool, 0, grown, 0, vectorTop);
            for (int i = vectorTop; i < grown.length; i++) {
                grown[i] = new FixedVector3D();
            }
            vectorPool = grown;
        }
        FixedVector3D v = vectorPool[vectorTop++];
        v.set(0, 0, 0);
        return v;
    }

    public static FixedVector3D obtainVectorCopy(FixedVector3D source) {
        FixedVector3D v = obtainVector();
        v.copyFrom(source);
        return v;
    }

    public static FixedVector3D obtainVectorOf(int x, int y, int z) {
        FixedVector3D v = obtainVector();
        v.set(x, y, z);
        return v;
    }

    public static void releaseVector(FixedVector3D v) {
        // Each obtain needs exactly one release, latest first. A release with nothing obtained
        // drives the top below zero and the store fails.
        vectorPool[--vectorTop] = v;
    }

    public static Vec2 obtainVec2() {
        if (vec2Top == vec2Pool.length) {
            Vec2[] grown = new Vec2[vec2Top + 16];
            System.arraycopy(vec2Pool, 0, grown, 0, vec2Top);
            for (int i = vec2Top; i < grown.length; i++) {
                grown[i] = new Vec2();
            }
            vec2Pool = grown;
        }
        Vec2 v = vec2Pool[vec2Top++];
        v.set(0, 0);
        return v;
    }

    public static Vec2 obtainVec2Copy(Vec2 source) {
        Vec2 v = obtainVec2();
        v.copyFrom(source);
        return v;
    }

    public static Vec2 obtainVec2Of(int x, int y) {
        Vec2 v = obtainVec2();
        v.set(x, y);
        return v;
    }

    public static void releaseVec2(Vec2 v) {
        vec2Pool[--vec2Top] = v;
    }

    /** A pooled matrix, reset to identity. */
    public static MatrixTransform obtainMatrix() {
        if (matrixTop == matrixPool.length) {
            // Matrices are fewer and larger, so the pool grows by only 4.
            MatrixTransform[] grown = new MatrixTransform[matrixTop + 4];
            System.arraycopy(matrixPool, 0, grown, 0, matrixTop);
            for (int i = matrixTop; i < grown.length; i++) {
                grown[i] = new MatrixTransform();
            }
            matrixPool = grown;
        }
        MatrixTransform m = matrixPool[matrixTop++];
        m.resetIdentity();
        return m;
    }

    public static void releaseMatrix(MatrixTransform m) {
        matrixPool[--matrixTop] = m;
    }

    // ── Fixed-point math ──────────────────────────────────────────────

    public static int abs(int value) {
        return value < 0 ? -value : value;
    }

    public static int clamp(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int max4(int a, int b, int c, int d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public static int min4(int a, int b, int c, int d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    /** Integer square root; 0 for zero or negative input. */
    public static int sqrt(int value) {
        return Util3D.sqrt(value);
    }

    /** Square root of a 4096 = 1.0 value, in the same scale: sqrtFixed(16384) is 8192. */
    public static int sqrtFixed(int value) {
        // Shifting by 12 before the root keeps the 4096 scale, since sqrt(v * 4096) = sqrt(v /
        // 4096) * 4096. The long keeps the shifted value from overflowing.
        return value <= 0 ? 0 : (int) Math.sqrt((double) ((long) value << 12));
    }

    /** value to the power n, each product shifted back to 4096 = 1.0. */
    public static int power(int value, int n) {
        // With n of zero or less the loop does not run and the result is 1.0. For example,
        // power(8192, 2) goes 8192, then 16384.
        int result = 4096;
        for (int i = 0; i < n; i++) {
            result = (int) ((long) result * value >> 12);
        }
        return result;
    }

    /** The smooth step 3t^2 - 2t^3 of t in 0..4096, so 0, 2048 and 4096 map to themselves. */
    public static int curve(int t) {
        // For t = 2048: square = 1024, and 1024 * (12288 - 4096) >> 12 = 2048.
        int square = (int) ((long) t * t >> 12);
        return (int) ((long) square * (3 * 4096 - 2 * t) >> 12);
    }

    public static int sin(int angle) {
        // The mask wraps any angle, negative ones included: -1 & 4095 is 4095.
        return sinTable[angle & 4095];
    }

    public static int cos(int angle) {
        // Cosine is the sine a quarter turn (1024) later.
        return sinTable[(angle + 1024) & 4095];
    }

    /** Angle 0..2048 whose cosine is value (clamped to -4096..4096). */
    public static int arcCos(int value) {
        double c = clamp(value, -4096, 4096) / 4096.0;
        // The radians are rescaled to units where 2048 is half a turn.
        return (int) Math.floor(acos(c) * 2048.0 / Math.PI + 0.5);
    }

    /** Heading of the direction (x, z): 0 along +z, 1024 along +x, 3072 along -x, in 0..4095. */
    public static int atan2(int x, int z) {
        if (x == 0 && z == 0) {
            return 0;
        }
        double length = Math.sqrt((double) x * x + (double) z * z);
        // arcCos gives the unsigned angle from +z. Directions with x below zero are mirrored onto
        // the second half turn: (1, 0) gives 1024 and (-1, 0) gives 3072.
        int angle = arcCos((int) (z * 4096.0 / length));
        return x < 0 ? (4096 - angle) & 4095 : angle;
    }

    private static double acos(double c) {
        // CLDC has no Math.acos: bisect the cosine on 0..pi.
        double low = 0, high = Math.PI;
        // Cosine falls across 0..pi, so a cosine above c means the angle lies higher. Forty
        // halvings narrow pi far below one angle unit (pi / 2048).
        for (int i = 0; i < 40; i++) {
            double mid = (low + high) / 2;
            if (Math.cos(mid) > c) {
                low = mid;
            } else {
                high = mid;
            }
        }
        return (low + high) / 2;
    }

    /** Largest axis distance: never more than the true distance, so it rejects far pairs safely. */
    public static int approxDistance(FixedVector3D a, FixedVector3D b) {
        return Math.max(abs(a.x - b.x), Math.max(abs(a.y - b.y), abs(a.z - b.z)));
    }

    public static int approxDistance2D(int x1, int z1, int x2, int z2) {
        return Math.max(abs(x1 - x2), abs(z1 - z2));
    }

    // ── Random numbers ────────────────────────────────────────────────

    /** Random integer from low to high, both included. */
    public static int randomRange(int low, int high) {
        if (high <= low) {
            return low;
        }
        // Clearing the sign bit keeps the remainder from 0 to high - low. For example,
        // randomRange(3, 5) is 3 + r % 3.
        return low + (random.nextInt() & 0x7fffffff) % (high - low + 1);
    }

    public static int nextRandom() {
        return random.nextInt();
    }

    /** Random integer from 0 to range - 1 drawn from the given generator. */
    public static int randomInt(Random generator, int range) {
        // range must be above zero, because a zero range divides by zero.
        return (generator.nextInt() & 0x7fffffff) % range;
    }

    // ── More fixed-point math ─────────────────────────────────────────

    /** Exact distance between two points, formed in long so world coordinates do not overflow. */
    public static int distance(FixedVector3D a, FixedVector3D b) {
        long dx = a.x - b.x;
        long dy = a.y - b.y;
        long dz = a.z - b.z;
        // The squares and their sum are long; the root is truncated, not rounded.
        return (int) Math.sqrt((double) (dx * dx + dy * dy + dz * dz));
    }

    /**
     * The shift that brings value back into low..high on a world that repeats every
     * high - low + 1 units: 0 inside, minus one period above, plus one period below.
     */
    public static int rangeExcess(int value, int low, int high) {
        int period = high - low + 1;
        if (value > high) {
            // For example, rangeExcess(110, 0, 99) is -100 and rangeExcess(-3, 0, 99) is 100.
            return -period;
        }
        return value < low ? period : 0;
    }

    /** value wrapped into low..high, which are one period apart. */
    public static int wrap(int value, int low, int high) {
        int period = high - low;
        // Java's % keeps the dividend's sign, so a negative offset is lifted by one period:
        // wrap(-5, 0, 100) is 95.
        int offset = (value - low) % period;
        return (offset < 0 ? offset + period : offset) + low;
    }

    /** Angle wrapped into -2048..2047. */
    public static int wrapAngle(int angle) {
        // For example, 3000 becomes -1096 and 2048 becomes -2048.
        return ((angle + 2048) & 4095) - 2048;
    }

    /** Angle -1024..1024 whose tangent is value (4096 = 1.0). */
    public static int arcTan(int value) {
        return (int) Math.floor(atan(value / 4096.0) * 2048.0 / Math.PI + 0.5);
    }

    private static double atan(double t) {
        // CLDC has no Math.atan: the angle whose cosine is 1 / sqrt(1 + t^2), signed like t.
        double angle = acos(1.0 / Math.sqrt(1.0 + t * t));
        return t < 0 ? -angle : angle;
    }

    /** Angle -1024..1024 of a unit vector above the horizontal, from its y component. */
    public static int angleFromY(int y) {
        // A vector pointing straight up (y = 4096) gives 1024, and a level one gives 0.
        return 1024 - arcCos(y);
    }

    /** out becomes a cross b. */
    public static void crossInto(FixedVector3D a, FixedVector3D b, FixedVector3D out) {
        out.cross(a, b);
    }

    /**
     * Builds the frame around a view direction: up becomes the unit vector square to it in its
     * vertical plane, side the unit vector square to both.
     */
    public static void rotateAround(FixedVector3D direction, FixedVector3D up, FixedVector3D side) {
        // A vertical direction has a zero cross product with UP_VECTOR, which leaves side with no
        // direction to scale.
        side.cross(UP_VECTOR, direction);
        side.unit();
        up.cross(direction, side);
        up.unit();
    }

    /** A 2x2 rotation by angle: cos, -sin, sin, cos. */
    public static void computeRotation(int[] rotation, int angle) {
        int c = cos(angle);
        int s = sin(angle);
        rotation[0] = c;
        // Row-major [c, -s; s, c], the layout rotatePoint reads.
        rotation[1] = -s;
        rotation[2] = s;
        rotation[3] = c;
    }

    public static void rotatePoint(int[] rotation, Vec2 point) {
        // Products are long before the shift. With angle 1024 the point (1000, 0) becomes (0,
        // 1000), a counter-clockwise quarter turn.
        int x = (int) ((long) rotation[0] * point.x + (long) rotation[1] * point.y >> 12);
        int y = (int) ((long) rotation[2] * point.x + (long) rotation[3] * point.y >> 12);
        point.set(x, y);
    }

    /** A pooled copy of a matrix; give it back with releaseMatrix. */
    public static MatrixTransform matrixFor(MatrixTransform source) {
        MatrixTransform m = obtainMatrix();
        m.copyFrom(source);
        return m;
    }

    // ── Byte arrays ───────────────────────────────────────────────────

    /** Writes value as a big-endian short at offset, as readShort reads it back. */
    public static void writeByte(byte[] data, int offset, int value) {
        // The high byte comes first; bits above the low 16 are dropped.
        data[offset] = (byte) (value >> 8);
        data[offset + 1] = (byte) value;
    }

    public static short readShort(byte[] data, int offset) {
        // The short cast restores the sign, so 0xff 0xff reads back as -1.
        return (short) ((data[offset] & 0xff) << 8 | data[offset + 1] & 0xff);
    }

    // ── Screen and drawing ────────────────────────────────────────────

    public static void attach(MIDlet owner, Canvas target) {
        midlet = owner;
        canvas = target;
    }

    /** Takes the screen size and lays out the race view between the bars. */
    public static void init(int screenWidth, int screenHeight, Canvas target) {
        canvas = target;
        width = screenWidth;
        height = screenHeight;
        // Screens taller than 4:3 portrait keep black bars above and below the race view.
        hasTopBar = screenHeight * 3 > screenWidth * 4;
        hasBottomBar = hasTopBar;
        topBarHeight = hasTopBar ? 16 : 0;
        bottomBarHeight = hasBottomBar ? 16 : 0;
        viewTop = topBarHeight;
        // The extra 1 makes bottomY the last row inside the view, not the row below it.
        viewHeight = screenHeight - topBarHeight - bottomBarHeight - 1;
        bottomY = viewTop + viewHeight;
    }

    public static int screenWidth() {
        return width;
    }

    public static int screenHeight() {
        return height;
    }

    public static boolean isWidescreen() {
        return width > height;
    }

    /** Soft keys sit on the other sides when the phone mirrors them (setting 3). */
    public static boolean isMirrored() {
        return settings[3] != 0;
    }

    /** The low chase camera (setting 4). */
    public static boolean isNearGround() {
        return settings[4] != 0;
    }

    public static void setGraphics(Graphics g) {
        graphics = g;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    /** Ends drawing into the Graphics of this paint. */
    public static void flush() {
        // The drawing methods other than drawLine do not check for null, so setGraphics must come
        // before the next draw.
        graphics = null;
    }

    public static void setColor(int argb) {
        graphics.setColor(argb);
    }

    public static void drawText(int x, int y, String text) {
        BitmapFont.drawText(text, graphics, x, y, 9);
    }

    public static void drawCentered(String text, int argb, int y) {
        graphics.setColor(argb);
        BitmapFont.drawText(text, graphics, width >> 1, y, 9, 2);
    }

    public static void drawImage(Image image, int x, int y, int anchor) {
        if (image != null) {
            // An anchor of 0 stands for TOP | LEFT.
            graphics.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** Draws frame of an image holding frameCount frames stacked from top to bottom. */
    public static void drawFrame(Image image, int x, int y, int anchor, int frame, int frameCount) {
        if (image == null) {
            return;
        }
        // frameCount must be positive. For an image 96 high with 4 frames, each frame is 24 high,
        // and frame 5 is clamped to 3 (rows 72..95).
        int frameHeight = image.getHeight() / frameCount;
        frame = clamp(frame, 0, frameCount - 1);
        graphics.drawRegion(image, 0, frame * frameHeight, image.getWidth(), frameHeight, 0, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * A line between two world points, projected through the scene's camera: the view looks down
     * +z from the viewport centre.
     */
    public static void drawLine(int x1, int y1, int z1, int x2, int y2, int z2, int shade) {
        Viewport scene = Renderer.getScene();
        if (graphics == null || scene == null || scene.getTransform() == null) {
            return;
        }
        FixedVector3D a = obtainVectorOf(x1, y1, z1);
        FixedVector3D b = obtainVectorOf(x2, y2, z2);
        scene.getTransform().transformInto(a, a);
        scene.getTransform().transformInto(b, b);
        // Only points more than 64 in front of the camera are drawn, which keeps the divide by z
        // away from zero. For example, x = 1000 at z = 4000 on a 240-wide screen lands 60 px right
        // of centre.
        if (a.z > 64 && b.z > 64) {
            int grey = 205 + shade;
            graphics.setColor(Math.min(255, grey), Math.min(255, grey), 160);
            graphics.drawLine(scene.centerX + a.x * width / a.z, scene.centerY - a.y * width / a.z,
                    scene.centerX + b.x * width / b.z, scene.centerY - b.y * width / b.z);
        }
        // Released in reverse of the order obtained, as the pool requires.
        releaseVector(b);
        releaseVector(a);
    }

    public static boolean useAlternateSplash() {
        return isWidescreen();
    }

    public static void drawSplashImage(int imageId) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        drawImage(Assets.getImage(imageId), width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    // ── Start and loading ─────────────────────────────────────────────

    /** Clears the screen before anything is loaded. */
    public static void prepare() {
        frameCounter = 0;
        loadingProgress = 0;
        lastFrameTime = System.currentTimeMillis();
    }

    /** Before the menus load: the default language's text. */
    public static void startup() {
        selectOption(Strings.defaultValue);
    }

    public static void finishStartup() {
        System.gc();
    }

    /** The language is settled: it is kept for the next start. */
    public static void finishIntro() {
        saveSettings();
    }

    /** What the loading screen draws: its splash image. */
    public static void preload() {
        Assets.getImage(11);
    }

    public static void updateLoadingProgress() {
        // Capped so the bar never fills past its frame.
        if (loadingProgress < LOADING_STEPS) {
            loadingProgress++;
        }
    }

    public static void drawProgress() {
        int barWidth = width * 3 / 4;
        int x = (width - barWidth) >> 1;
        int y = height - (BitmapFont.getLineHeight() << 2);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, barWidth, 8);
        // The fill sits 2 px inside the outline. On a 240-wide screen the bar is 180 wide at x =
        // 30, and 5 of 10 steps fill 88 px.
        graphics.fillRect(x + 2, y + 2, (barWidth - 3) * loadingProgress / LOADING_STEPS, 5);
    }

    // ── Languages and settings ────────────────────────────────────────

    public static int optionCount() {
        int count = 0;
        // A language counts only if its text resource exists, for indices 0 to 4.
        for (int i = 0; i < 5; i++) {
            if (isOptionAvailable(i)) {
                count++;
            }
        }
        return count;
    }

    public static boolean isOptionAvailable(int language) {
        InputStream in = Screen.class.getResourceAsStream(Strings.path(language));
        if (in == null) {
            return false;
        }
        try {
            in.close();
        } catch (Exception e) {
        }
        return true;
    }

    /** Switches the text to a language, or to the default one when it is missing. */
    public static void selectOption(int language) {
        if (!isOptionAvailable(language)) {
            language = settings[5];
        }
        settings[2] = language;
        messages = Strings.load(language);
    }

    public static void putSetting(int id, int value) {
        settings[id] = value;
    }

    public static int getSetting(int id) {
        return settings[id];
    }

    /** Reads the kept settings back; false at the first start. */
    public static boolean hasSavedSettings() {
        try {
            DataInputStream in = loadRecord(SETTINGS_STORE);
            for (int i = 0; i < settings.length; i++) {
                // A missing store or a short record ends here. Settings already read stay
                // overwritten.
                settings[i] = in.readInt();
            }
        } catch (Exception e) {
            return false;
        }
        // The saved language takes effect only after every setting has been read.
        selectOption(settings[2]);
        return true;
    }

    public static void saveSettings() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < settings.length; i++) {
                out.writeInt(settings[i]);
            }
            saveRecord(SETTINGS_STORE, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Keeps data as the one record of the named RecordStore. */
    public static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            // Record ids in a RecordStore start at 1, so the first record added is record 1.
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    /** The record kept in the named RecordStore; it throws when there is none. */
    public static DataInputStream loadRecord(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    // ── Frames, pause, messages and effects ───────────────────────────

    /** Sleeps what is left of the frame's 75 ms and counts frames for the FPS counter. */
    public static void sleepFrame() {
        long now = System.currentTimeMillis();
        // For example, a frame that took 30 ms sleeps 45 ms. A frame over 75 ms does not sleep.
        long left = FRAME_MILLIS - (now - lastFrameTime);
        if (left > 0) {
            sleep(left);
        }
        // The clock is read again after the sleep, so the next frame is timed from waking.
        lastFrameTime = System.currentTimeMillis();
        fpsFrames++;
        // fps is the frame count of the last window of at least one second, at most about 13 at 75
        // ms a frame.
        if (lastFrameTime - fpsTime >= 1000) {
            fps = fpsFrames;
            fpsFrames = 0;
            fpsTime = lastFrameTime;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void pause() {
        paused = true;
        clearEffects();
    }

    public static void resume() {
        if (paused) {
            paused = false;
            // Restarting the frame clock keeps the time spent paused from counting against the
            // first frame.
            lastFrameTime = System.currentTimeMillis();
            canvas.repaint();
        }
    }

    /** Shows a line of text at the top of the screen for two seconds. */
    public static void showMessage(String text) {
        message = text;
        // 2000 / 75 gives 26 frames, 1950 ms at full rate.
        messageFrames = 2000 / FRAME_MILLIS;
    }

    public static void drawMessages() {
        if (messageFrames > 0) {
            messageFrames--;
            drawCentered(message, 0xffffffff, BitmapFont.getLineHeight() << 1);
        }
    }

    /** Starts a screen effect: 6 is the flash of a nitro burst. */
    public static void triggerEffect(int id, boolean restart) {
        // An effect already running is not restarted unless restart is set.
        if (restart || effectId != id) {
            effectId = id;
            effectFrames = 4;
        }
    }

    public static void clearEffects() {
        effectId = -1;
        effectFrames = 0;
    }

    /** The running effect and the FPS counter, over everything else. */
    public static void drawOverlays() {
        if (effectFrames > 0) {
            effectFrames--;
            graphics.setColor(0xffffff);
            // The outline closes in by one pixel a frame, inset 3, 2, 1, then 0.
            graphics.drawRect(effectFrames, viewTop + effectFrames, width - 1 - (effectFrames << 1), viewHeight - (effectFrames << 1));
        }
        if (showFps) {
            BitmapFont.drawText(fps + " FPS", graphics, width - 2, viewTop + 2, 9, 1);
        }
    }

    // ── Menu action slots ─────────────────────────────────────────────

    /** A free slot handle for a special menu item; its value starts at 0. */
    public static int randomByte() {
        int handle;
        do {
            // The loop ends only on a free handle, so all 128 must never be held at once.
            handle = randomRange(0, 127);
        } while (slotUsed[handle]);
        slotUsed[handle] = true;
        slotActive[handle] = true;
        slotValues[handle] = 0;
        return handle;
    }

    public static void freeSlot(int handle) {
        // A negative handle means no slot and is ignored.
        if (handle >= 0) {
            slotUsed[handle] = false;
            slotActive[handle] = false;
        }
    }

    public static void setSlotActive(int handle, boolean active) {
        slotActive[handle] = active;
    }

    /** Left and right step the value of the special item under the cursor. */
    public static void runAction(int handle, KeyInput keys) {
        if (handle < 0) {
            return;
        }
        // Running an action marks its slot active again.
        slotActive[handle] = true;
        if (keys.isKeyPressed(KeyInput.LEFT)) {
            slotValues[handle]--;
        } else if (keys.isKeyPressed(KeyInput.RIGHT)) {
            slotValues[handle]++;
        }
    }

    public static int getSlotValue(int handle) {
        return handle < 0 ? 0 : slotValues[handle];
    }

    public static void setSlotValue(int handle, int value) {
        if (handle >= 0) {
            slotValues[handle] = value;
        }
    }

    public static boolean hasPendingGame() {
        return pendingData != null;
    }
}
