/*
 * Wraps a micro3d AffineTrans and exposes its 3x4 fixed-point matrix, in which columns 0 to 2 hold
 * rotation and scale and m03 to m23 hold translation. Vectors are transformed either into a new
 * FixedVector3D or into one the caller supplies. setRotation composes per-axis rotations with a
 * pooled scratch matrix from Screen.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Vector3D;

public final class MatrixTransform {
   /**
    * A single shared mutable instance, so a change made through it is seen by every user.
    */
   public static final MatrixTransform IDENTITY = new MatrixTransform();
   public AffineTrans transform;
   private int[][] matrixBuffer;

   public MatrixTransform() {
      this.matrixBuffer = new int[3][4];
      this.transform = new AffineTrans();
   }

   /**
    * Allocates a new FixedVector3D on each call; transformInto writes into an existing vector
    * instead.
    */
   public final FixedVector3D transformed(FixedVector3D src) {
      Vector3D v = this.transform.transform(src);
      FixedVector3D r = new FixedVector3D(v.x, v.y, v.z);
      return r;
   }

   public final void transformInto(FixedVector3D src, FixedVector3D dst) {
      Vector3D v = this.transform.transform(src);
      dst.set(v.x, v.y, v.z);
   }

   /**
    * Returns the same buffer every time, so a caller that keeps it will see it overwritten by the
    * next call. setMatrix reads the same 3x4 layout.
    */
   public final int[][] getMatrix() {
      this.matrixBuffer[0][0] = this.transform.m00;
      this.matrixBuffer[0][1] = this.transform.m01;
      this.matrixBuffer[0][2] = this.transform.m02;
      this.matrixBuffer[0][3] = this.transform.m03;
      this.matrixBuffer[1][0] = this.transform.m10;
      this.matrixBuffer[1][1] = this.transform.m11;
      this.matrixBuffer[1][2] = this.transform.m12;
      this.matrixBuffer[1][3] = this.transform.m13;
      this.matrixBuffer[2][0] = this.transform.m20;
      this.matrixBuffer[2][1] = this.transform.m21;
      this.matrixBuffer[2][2] = this.transform.m22;
      this.matrixBuffer[2][3] = this.transform.m23;
      return this.matrixBuffer;
   }

   /**
    * Needs at least 3 rows of 4 entries; a shorter array throws ArrayIndexOutOfBoundsException
    * after the earlier elements have already been written.
    */
   public final void setMatrix(int[][] m) {
      this.transform.m00 = m[0][0];
      this.transform.m01 = m[0][1];
      this.transform.m02 = m[0][2];
      this.transform.m03 = m[0][3];
      this.transform.m10 = m[1][0];
      this.transform.m11 = m[1][1];
      this.transform.m12 = m[1][2];
      this.transform.m13 = m[1][3];
      this.transform.m20 = m[2][0];
      this.transform.m21 = m[2][1];
      this.transform.m22 = m[2][2];
      this.transform.m23 = m[2][3];
   }

   public final void resetIdentity() {
      this.transform.setIdentity();
   }

   public final void copyFrom(MatrixTransform r) {
      this.transform.set(r.transform);
   }

   public final void multiplyBy(MatrixTransform other) {
      this.transform.mul(other.transform);
   }

   /**
    * Touches only the translation column and keeps rotation and scale; setPosition does exactly
    * the same.
    */
   public final void setTranslation(int x, int y, int z) {
      this.transform.m03 = x;
      this.transform.m13 = y;
      this.transform.m23 = z;
   }

   public final void lookAt(FixedVector3D eye, FixedVector3D lookAt, FixedVector3D up) {
      this.transform.lookAt(eye, lookAt, up);
   }

   /**
    * Writes only the diagonal, so any rotation in the off-diagonal entries is kept rather than
    * replaced.
    */
   public final void setScale(int sx, int sy, int sz) {
      this.transform.m00 = sx;
      this.transform.m11 = sy;
      this.transform.m22 = sz;
   }

   /**
    * Resets the 3x3 part to 4096 on the diagonal and zero elsewhere, leaving the translation
    * alone.
    */
   private final void clearRotation() {
      this.transform.m00 = 4096;
      this.transform.m11 = 4096;
      this.transform.m22 = 4096;
      this.transform.m10 = 0;
      this.transform.m01 = 0;
      this.transform.m20 = 0;
      this.transform.m02 = 0;
      this.transform.m12 = 0;
      this.transform.m21 = 0;
   }

   /**
    * Applies X, then multiplies by Y, then by Z. The first non-zero axis is set directly on
    * transform, and only later axes go through the scratch matrix. Zero angles are skipped, so all
    * zeros leaves the cleared rotation.
    */
   public final void setRotation(int rx, int ry, int rz) {
      this.clearRotation();
      boolean hasRotation = false;
      if (rx != 0) {
         this.transform.rotationX(rx);
         hasRotation = true;
      }

      // a pooled scratch matrix combines the rotations
      MatrixTransform scratch = Screen.obtainMatrix();
      AffineTrans temp;
      if (ry != 0) {
         if (hasRotation) {
            temp = scratch.transform;
            temp.setIdentity();
            temp.rotationY(ry);
            this.transform.mul(temp);
         } else {
            this.transform.rotationY(ry);
         }

         hasRotation = true;
      }

      if (rz != 0) {
         if (hasRotation) {
            temp = scratch.transform;
            temp.setIdentity();
            temp.rotationZ(rz);
            this.transform.mul(temp);
         } else {
            this.transform.rotationZ(rz);
         }
      }
      // Released whether or not it was used.
      Screen.releaseMatrix(scratch);
   }

   public final void getTranslation(FixedVector3D out) {
      out.x = this.transform.m03;
      out.y = this.transform.m13;
      out.z = this.transform.m23;
   }

   public final void setPosition(int x, int y, int z) {
      this.transform.m03 = x;
      this.transform.m13 = y;
      this.transform.m23 = z;
   }
}
