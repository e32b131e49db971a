/*
 * Stand-in for the phone's 3D API (no registry serves it): the renderer draws nothing, so the
 * values it is given are not kept.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public final void setLight(Light light) {
    }

    public final void setTransparency(boolean enabled) {
    }
}
