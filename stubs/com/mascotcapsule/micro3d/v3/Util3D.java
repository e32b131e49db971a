/*
 * Stand-in for the phone's 3D API (no registry serves it): only the members the game calls.
 */
package com.mascotcapsule.micro3d.v3;

public class Util3D {
    /** Integer square root; negative input gives 0. */
    public static final int sqrt(int value) {
        return value <= 0 ? 0 : (int) Math.sqrt((double) value);
    }
}
