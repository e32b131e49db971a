/*
 * Stand-in for the phone's 3D API (no registry serves it): only the members the game calls,
 * with real fixed-point arithmetic (4096 = 1.0).
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public int x;
    public int y;
    public int z;

    public Vector3D() {
    }

    public Vector3D(int x, int y, int z) {
        set(x, y, z);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Scales the vector to length 4096; a zero vector stays zero. */
    public final void unit() {
        long lengthSquared = (long) x * x + (long) y * y + (long) z * z;
        if (lengthSquared == 0) {
            return;
        }
        double scale = 4096 / Math.sqrt((double) lengthSquared);
        x = (int) Math.floor(x * scale + 0.5);
        y = (int) Math.floor(y * scale + 0.5);
        z = (int) Math.floor(z * scale + 0.5);
    }

    public final int innerProduct(Vector3D v) {
        return x * v.x + y * v.y + z * v.z;
    }
}
