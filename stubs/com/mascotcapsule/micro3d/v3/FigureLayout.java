/*
 * Stand-in for the phone's 3D API (no registry serves it): keeps the values it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    private AffineTrans affine;
    private int parallelWidth, parallelHeight;
    private int angle, near, far;
    private int centerX, centerY;

    public final void setAffineTrans(AffineTrans trans) {
        affine = trans;
    }

    public final void setParallelSize(int width, int height) {
        parallelWidth = width;
        parallelHeight = height;
    }

    public final void setPerspective(int angle, int near, int far) {
        this.angle = angle;
        this.near = near;
        this.far = far;
    }

    public final void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }
}
