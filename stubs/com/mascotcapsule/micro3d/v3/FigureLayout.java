/*
 * Stand-in for the phone's 3D API (no registry serves it): the renderer draws nothing, so the
 * values it is given are not kept.
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public final void setAffineTrans(AffineTrans trans) {
    }

    public final void setParallelSize(int width, int height) {
    }

    public final void setPerspective(int angle, int near, int far) {
    }

    public final void setCenter(int x, int y) {
    }
}
