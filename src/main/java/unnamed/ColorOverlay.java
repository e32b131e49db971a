package unnamed;

/**
 * The level's colour overlay: a square quad drawn over the view in one colour.
 */
public final class ColorOverlay {
    /**
     * Four corners of x,y,z, forming a square from -4096 to 4096 with z fixed at 64.
     */
    private int[] vertices;
    private int color;
    private MatrixTransform transform;
    public boolean visible;

    /**
     * Initializes a default square overlay quad and its transform.
     */
    public ColorOverlay() {
        // Twelve ints: four corners of x, y and z, in drawing order.
        vertices = new int[12];
        vertices[0] = -4096;
        vertices[1] = -4096;
        vertices[2] = 64;
        vertices[3] = -4096;
        vertices[4] = 4096;
        vertices[5] = 64;
        vertices[6] = 4096;
        vertices[7] = 4096;
        vertices[8] = 64;
        vertices[9] = 4096;
        vertices[10] = -4096;
        vertices[11] = 64;
        
        // Half-alpha grey until setColor replaces it with an opaque color.
        color = 0x80808080;
        
        transform = new MatrixTransform();
        // The offsets are read once, here; later changes to Screen's offsets do not move the
        // overlay.
        transform.setTranslation(Screen.offsetX, Screen.offsetY, Screen.offsetZ);
        
        visible = true;
    }

    /**
     * Sets opaque overlay color from RGB components.
     */
    public final void setColor(int red, int green, int blue) {
        // Each component must be 0 to 255; a larger value spills into the next channel's bits.
        color = 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Draws the overlay polygon into the current viewport.
     */
    public final void draw() {
        // Saves the camera transform so it can be restored after drawing the overlay with its own
        // transform.
        MatrixTransform originalTransform = Renderer.getScene().getTransform();
        Renderer.getScene().setTransform(transform);
        // Rebinding makes the overlay's own transform take effect for the mesh below.
        Renderer.setScene(Renderer.getScene());
        Renderer.setTransparency(true);
        // Visibility only switches the draw mode value (64 or 96); the overlay is drawn either way.
        Renderer.renderMesh(1, vertices, null, null, 0, visible ? 64 : 96, null, color);
        // Flushed while transparency is still on, so the quad is drawn transparent.
        Renderer.flush();
        Renderer.setTransparency(false);
        Renderer.getScene().setTransform(originalTransform);
        // Rebinding is needed for the restored transform to take effect on later draws.
        Renderer.setScene(Renderer.getScene());
    }
}
