package unnamed;

import java.util.Random;

/**
 * Static utility and display class: fixed-point math (4096 = 1.0, 4096 = one turn), random
 * numbers, and the pools of vectors and matrices. Pooled objects are taken and given back like a
 * stack, so they are released in reverse order.
 */
public final class Screen {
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
            sinTable[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048.0) * 4096.0 + 0.5);
        }
    }

    // ── Pools ─────────────────────────────────────────────────────────

    /** A pooled vector set to zero; give it back with releaseVector. */
    public static FixedVector3D obtainVector() {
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
        return value <= 0 ? 0 : (int) Math.sqrt((double) value);
    }

    /** Square root of a 4096 = 1.0 value, in the same scale: sqrtFixed(16384) is 8192. */
    public static int sqrtFixed(int value) {
        return value <= 0 ? 0 : (int) Math.sqrt((double) ((long) value << 12));
    }

    /** value to the power n, each product shifted back to 4096 = 1.0. */
    public static int power(int value, int n) {
        int result = 4096;
        for (int i = 0; i < n; i++) {
            result = (int) ((long) result * value >> 12);
        }
        return result;
    }

    /** The smooth step 3t^2 - 2t^3 of t in 0..4096, so 0, 2048 and 4096 map to themselves. */
    public static int curve(int t) {
        int square = (int) ((long) t * t >> 12);
        return (int) ((long) square * (3 * 4096 - 2 * t) >> 12);
    }

    public static int sin(int angle) {
        return sinTable[angle & 4095];
    }

    public static int cos(int angle) {
        return sinTable[(angle + 1024) & 4095];
    }

    /** Angle 0..2048 whose cosine is value (clamped to -4096..4096). */
    public static int arcCos(int value) {
        double c = clamp(value, -4096, 4096) / 4096.0;
        return (int) Math.floor(acos(c) * 2048.0 / Math.PI + 0.5);
    }

    /** Heading of the direction (x, z): 0 along +z, 1024 along +x, wrapped to -2048..2047. */
    public static int atan2(int x, int z) {
        if (x == 0 && z == 0) {
            return 0;
        }
        double length = Math.sqrt((double) x * x + (double) z * z);
        int angle = arcCos((int) (z * 4096.0 / length));
        return x < 0 ? -angle : angle;
    }

    private static double acos(double c) {
        // CLDC has no Math.acos: bisect the cosine on 0..pi.
        double low = 0, high = Math.PI;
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
        return low + (random.nextInt() & 0x7fffffff) % (high - low + 1);
    }

    // ── Frames ────────────────────────────────────────────────────────

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }
}
