/*
 * Stand-in for the phone's 3D API (no registry serves it): a 3x4 fixed-point matrix (4096 = 1.0,
 * the fourth column the translation, 4096 = one turn for angles) with real arithmetic.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public final void setIdentity() {
        m00 = m11 = m22 = 4096;
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = 0;
    }

    public final void set(AffineTrans a) {
        m00 = a.m00; m01 = a.m01; m02 = a.m02; m03 = a.m03;
        m10 = a.m10; m11 = a.m11; m12 = a.m12; m13 = a.m13;
        m20 = a.m20; m21 = a.m21; m22 = a.m22; m23 = a.m23;
    }

    private void setRows(int[] r) {
        m00 = r[0]; m01 = r[1]; m02 = r[2]; m03 = r[3];
        m10 = r[4]; m11 = r[5]; m12 = r[6]; m13 = r[7];
        m20 = r[8]; m21 = r[9]; m22 = r[10]; m23 = r[11];
    }

    /** This becomes this * a: a is applied first. */
    public final void mul(AffineTrans a) {
        int[] r = new int[12];
        int[][] m = {{m00, m01, m02, m03}, {m10, m11, m12, m13}, {m20, m21, m22, m23}};
        int[][] b = {{a.m00, a.m01, a.m02, a.m03}, {a.m10, a.m11, a.m12, a.m13}, {a.m20, a.m21, a.m22, a.m23}};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                long sum = (long) m[i][0] * b[0][j] + (long) m[i][1] * b[1][j] + (long) m[i][2] * b[2][j];
                r[i * 4 + j] = (int) (sum >> 12) + (j == 3 ? m[i][3] : 0);
            }
        }
        setRows(r);
    }

    private static int sin(int angle) {
        return (int) Math.round(Math.sin(angle * Math.PI / 2048.0) * 4096.0);
    }

    private static int cos(int angle) {
        return (int) Math.round(Math.cos(angle * Math.PI / 2048.0) * 4096.0);
    }

    /** Sets the 3x3 part to a rotation about X; the translation is kept. */
    public final void rotationX(int angle) {
        int s = sin(angle), c = cos(angle);
        m00 = 4096; m01 = 0; m02 = 0;
        m10 = 0; m11 = c; m12 = -s;
        m20 = 0; m21 = s; m22 = c;
    }

    public final void rotationY(int angle) {
        int s = sin(angle), c = cos(angle);
        m00 = c; m01 = 0; m02 = s;
        m10 = 0; m11 = 4096; m12 = 0;
        m20 = -s; m21 = 0; m22 = c;
    }

    public final void rotationZ(int angle) {
        int s = sin(angle), c = cos(angle);
        m00 = c; m01 = -s; m02 = 0;
        m10 = s; m11 = c; m12 = 0;
        m20 = 0; m21 = 0; m22 = 4096;
    }

    /** A view matrix for an eye at position looking along look: the view looks down +z. */
    public final void lookAt(Vector3D position, Vector3D look, Vector3D up) {
        Vector3D f = new Vector3D(look.x, look.y, look.z);
        f.unit();
        Vector3D s = cross(up, f);
        s.unit();
        Vector3D u = cross(f, s);
        m00 = s.x; m01 = s.y; m02 = s.z;
        m10 = u.x; m11 = u.y; m12 = u.z;
        m20 = f.x; m21 = f.y; m22 = f.z;
        m03 = -(int) (((long) s.x * position.x + (long) s.y * position.y + (long) s.z * position.z) >> 12);
        m13 = -(int) (((long) u.x * position.x + (long) u.y * position.y + (long) u.z * position.z) >> 12);
        m23 = -(int) (((long) f.x * position.x + (long) f.y * position.y + (long) f.z * position.z) >> 12);
    }

    private static Vector3D cross(Vector3D a, Vector3D b) {
        return new Vector3D((int) (((long) a.y * b.z - (long) a.z * b.y) >> 12),
                (int) (((long) a.z * b.x - (long) a.x * b.z) >> 12),
                (int) (((long) a.x * b.y - (long) a.y * b.x) >> 12));
    }

    public final Vector3D transform(Vector3D v) {
        return new Vector3D(
                (int) (((long) m00 * v.x + (long) m01 * v.y + (long) m02 * v.z) >> 12) + m03,
                (int) (((long) m10 * v.x + (long) m11 * v.y + (long) m12 * v.z) >> 12) + m13,
                (int) (((long) m20 * v.x + (long) m21 * v.y + (long) m22 * v.z) >> 12) + m23);
    }
}
