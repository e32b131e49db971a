/*
 * Stand-in for the phone's 3D API (no registry serves it): keeps the values it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    private Light light;
    private boolean transparency;

    public final void setLight(Light light) {
        this.light = light;
    }

    public final void setTransparency(boolean enabled) {
        transparency = enabled;
    }
}
