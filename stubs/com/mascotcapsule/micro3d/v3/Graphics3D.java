/*
 * Stand-in for the phone's 3D renderer (no registry serves it): binds to a Graphics and draws
 * nothing.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public final void bind(Graphics graphics) {
    }

    public final void release(Graphics graphics) {
    }

    public final void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public final void renderPrimitives(Texture texture, int x, int y, FigureLayout layout, Effect3D effect,
            int command, int count, int[] vertices, int[] normals, int[] textureCoords, int[] colors) {
    }

    public final void flush() {
    }
}
