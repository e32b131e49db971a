package unnamed;

import com.mascotcapsule.micro3d.v3.Util3D;
import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Fixed-point vector where 4096 (1 << 12) stands for 1.0; every product of two components is
 * shifted right by 12 to stay in that scale.
 */
public final class FixedVector3D extends Vector3D {

    public FixedVector3D() {
        super();
    }

    public FixedVector3D(int i, int j, int k) {
        super(i, j, k);
    }

    public FixedVector3D(FixedVector3D fixedvector3d) {
        super(fixedvector3d.x, fixedvector3d.y, fixedvector3d.z);
    }

    public final int dot(FixedVector3D fixedvector3d) {
        // Worked example: (4096,0,0)·(2048,0,0) gives 8388608 >> 12 = 2048, i.e. 1.0 * 0.5 = 0.5.
        return innerProduct(fixedvector3d) >> 12;
    }

    /**
     * Writes into this vector, so passing this as an argument overwrites a component before it is
     * read by the next line.
     */
    public final void cross(FixedVector3D fixedvector3d, FixedVector3D fixedvector3d1) {
        x = (fixedvector3d.y * fixedvector3d1.z - fixedvector3d.z * fixedvector3d1.y) >> 12;
        y = (fixedvector3d.z * fixedvector3d1.x - fixedvector3d.x * fixedvector3d1.z) >> 12;
        z = (fixedvector3d.x * fixedvector3d1.y - fixedvector3d.y * fixedvector3d1.x) >> 12;
    }

    public final void copyFrom(FixedVector3D fixedvector3d) {
        x = fixedvector3d.x;
        y = fixedvector3d.y;
        z = fixedvector3d.z;
    }

    public final void add(FixedVector3D fixedvector3d) {
        x += fixedvector3d.x;
        y += fixedvector3d.y;
        z += fixedvector3d.z;
    }

    public final void addScaled(FixedVector3D fixedvector3d, int i) {
        // Multiplication binds tighter than the shift, so each product is rescaled before being
        // added.
        x += fixedvector3d.x * i >> 12;
        y += fixedvector3d.y * i >> 12;
        z += fixedvector3d.z * i >> 12;
    }

    public final void add(int i, int j, int k) {
        x += i;
        y += j;
        z += k;
    }

    public final void subtract(FixedVector3D fixedvector3d) {
        x -= fixedvector3d.x;
        y -= fixedvector3d.y;
        z -= fixedvector3d.z;
    }

    public final void subtract(int i, int j, int k) {
        x -= i;
        y -= j;
        z -= k;
    }

    public final void scale(int i) {
        // Each product is formed in int before the shift, so components times the factor must stay
        // within int range.
        x *= i;
        x >>= 12;
        y *= i;
        y >>= 12;
        z *= i;
        z >>= 12;
    }

    public final int length() {
        // The sum of squares is int and is not rescaled; large components overflow before the
        // square root.
        return Util3D.sqrt(x * x + y * y + z * z);
    }

    public final int lengthSquared() {
        return x * x + y * y + z * z;
    }

    public final int distanceSquared(FixedVector3D fixedvector3d) {
        // Differences are widened to long so the squared sum does not overflow; the result is
        // shifted back to 1.0 = 4096 scale.
        long l = fixedvector3d.x - x;
        long l1 = fixedvector3d.y - y;
        long l2 = fixedvector3d.z - z;
        return (int) (l * l + l1 * l1 + l2 * l2 >> 12);
    }

    public final void negate() {
        x = -x;
        y = -y;
        z = -z;
    }

    public final void shiftDown(int i) {
        x >>= i;
        y >>= i;
        z >>= i;
    }
}
