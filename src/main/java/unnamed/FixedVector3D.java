/*
 * Mutable 3D integer vector on a scale where 4096 is 1.0, so each product of two components is
 * shifted right by 12. Every operation changes this instance in place except dot, length,
 * lengthSquared and distanceSquared, which return values.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class FixedVector3D extends Vector3D {

    public FixedVector3D() {
        super();
    }

    public FixedVector3D(int x, int y, int z) {
        super(x, y, z);
    }

    public FixedVector3D(FixedVector3D other) {
        super(other.x, other.y, other.z);
    }

    /**
     * Brings the raw Vector3D inner product back to the 4096 scale: (4096,0,0) with itself gives
     * 16777216 >> 12 = 4096.
     */
    public final int dot(FixedVector3D other) {
        return innerProduct(other) >> 12;
    }

    /**
     * Writes a × b into this; if this is a or b, the y and z lines read the already overwritten
     * components.
     */
    public final void cross(FixedVector3D a, FixedVector3D b) {
        x = (a.y * b.z - a.z * b.y) >> 12;
        y = (a.z * b.x - a.x * b.z) >> 12;
        z = (a.x * b.y - a.y * b.x) >> 12;
    }

    public final void copyFrom(FixedVector3D other) {
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public final void add(FixedVector3D other) {
        x += other.x;
        y += other.y;
        z += other.z;
    }

    /**
     * Adds other scaled by factor on the 4096 scale, so factor 2048 adds half of other.
     */
    public final void addScaled(FixedVector3D other, int factor) {
        x += other.x * factor >> 12;
        y += other.y * factor >> 12;
        z += other.z * factor >> 12;
    }

    public final void add(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
    }

    public final void subtract(FixedVector3D other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
    }

    public final void subtract(int dx, int dy, int dz) {
        x -= dx;
        y -= dy;
        z -= dz;
    }

    public final void scale(int factor) {
        x *= factor;
        x >>= 12;
        y *= factor;
        y >>= 12;
        z *= factor;
        z >>= 12;
    }

    public final int length() {
        return Util3D.sqrt(x * x + y * y + z * z);
    }

    /**
     * Unlike distanceSquared, there is no >> 12 here, so the two return values are on different
     * scales.
     */
    public final int lengthSquared() {
        return x * x + y * y + z * z;
    }

    /**
     * Squares are summed as long before the shift: a gap of (4096,0,0) yields 4096.
     */
    public final int distanceSquared(FixedVector3D other) {
        long dx = other.x - x;
        long dy = other.y - y;
        long dz = other.z - z;
        return (int) (dx * dx + dy * dy + dz * dz >> 12);
    }

    public final void negate() {
        x = -x;
        y = -y;
        z = -z;
    }

    public final void shiftDown(int bits) {
        x >>= bits;
        y >>= bits;
        z >>= bits;
    }
}
