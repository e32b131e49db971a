/*
 * Stand-in for the phone's 3D API (no registry serves it): the renderer draws nothing, so the
 * values it is given are not kept.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light(Vector3D direction, int parallelIntensity, int ambientIntensity) {
    }

    public final void setParallelLightIntensity(int intensity) {
    }

    public final void setAmbientIntensity(int intensity) {
    }
}
