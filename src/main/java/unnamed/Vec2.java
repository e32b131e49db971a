package unnamed;

/**
 * Two-dimensional fixed-point vector where 4096 (1 << 12) stands for 1.0; products of two
 * components are shifted right by 12, as in FixedVector3D, and formed in long so world
 * coordinates do not overflow.
 */
public final class Vec2 {
    public static final Vec2 ZERO = new Vec2();

    public int x;
    public int y;

    public final void set(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void copyFrom(Vec2 v) {
        x = v.x;
        y = v.y;
    }

    public final boolean isEqualTo(Vec2 v) {
        return x == v.x && y == v.y;
    }

    public final void translate(int dx, int dy) {
        x += dx;
        y += dy;
    }

    /**
     * Unlike lengthSquared, this result is not shifted by 12, so it stays in squared raw units and
     * can be compared with a squared raw distance.
     */
    public final long distanceSquared(Vec2 v) {
        long dx = v.x - x;
        long dy = v.y - y;
        return dx * dx + dy * dy;
    }

    public final void add(Vec2 v) {
        x += v.x;
        y += v.y;
    }

    public final void subtract(Vec2 v) {
        x -= v.x;
        y -= v.y;
    }

    public final void negate() {
        x = -x;
        y = -y;
    }

    public final void scale(int factor) {
        // The factor is in units of 4096, so 2048 halves the vector. For example, x = 1000 becomes
        // 500.
        x = (int) ((long) x * factor >> 12);
        y = (int) ((long) y * factor >> 12);
    }

    public final int dot(Vec2 v) {
        // Both products are summed before a single shift, so (4096, 0) dotted with itself gives
        // 4096, which is 1.0.
        return (int) ((long) x * v.x + (long) y * v.y >> 12);
    }

    public final int lengthSquared() {
        return dot(this);
    }

    /** Turns the vector a quarter turn: (x, y) becomes (-y, x). */
    public final void perpendicular() {
        int oldX = x;
        x = -y;
        y = oldX;
    }

    /** Scales the vector to length 4096; a zero vector stays zero. */
    public final void normalize() {
        // The root of the raw sum is in the components' own units. Dividing the components shifted
        // left by 12 by it turns (3, 4) into (2457, 3276).
        long length = (long) Math.sqrt((double) ((long) x * x + (long) y * y));
        if (length != 0) {
            x = (int) (((long) x << 12) / length);
            y = (int) (((long) y << 12) / length);
        }
    }
}
