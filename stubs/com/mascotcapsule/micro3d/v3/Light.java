/*
 * Stand-in for the phone's 3D API (no registry serves it): keeps the values it is given.
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    private Vector3D direction;
    private int parallelIntensity;
    private int ambientIntensity;

    public Light(Vector3D direction, int parallelIntensity, int ambientIntensity) {
        this.direction = direction;
        this.parallelIntensity = parallelIntensity;
        this.ambientIntensity = ambientIntensity;
    }

    public final void setParallelLightIntensity(int intensity) {
        parallelIntensity = intensity;
    }

    public final void setAmbientIntensity(int intensity) {
        ambientIntensity = intensity;
    }
}
