/*
 * A scenery marker that acts as a cylinder obstacle: its model is chosen by its mode and the
 * terrain grid size, and it reports a hit value of 4 when a creature touches its cylinder. Its
 * stored Y is 256 below the requested one. Rendering reuses one static matrix shared by all
 * markers and rebuilds it from identity on every call.
 */
package unnamed;

/**
 * State marker for scenery rendering (signposts, directions, gates).
 */
public final class Marker extends Cylinder implements Obstacle
{
    public short offsetY;
    public short halfSize;
    public short height;
    private byte mode;
    private byte enabled;
    private byte visible;
    private static final MatrixTransform sharedTransform = new MatrixTransform();

    /**
     * The model id comes from asset table 5, indexed by mode (0 or 1) and the terrain grid size.
     */
    private static int lookupFrame(int mode, int grid) {
        int frameIndex = Assets.getElement(5, mode, grid);
        return frameIndex;
    }

    /**
     * Unloads each model id listed in asset table 5, the same table lookupFrame reads for
     * rendering.
     */
    public static void unloadModels() {
        short[] frameIds = Assets.getShortArray(5);

        for (int i = 0; i < frameIds.length; i++) {
            Assets.unload(frameIds[i]);
        }
    }

    public Marker() {
        mode = 0;
    }

    /**
     * Set the marker's rendering mode (0 or 1; other values are ignored).
     */
    public final void setMode(int newMode) {
        // Out-of-range values keep the previous mode, so lookupFrame is only indexed with 0 or 1.
        if (newMode < 0 || newMode >= 2) {
            return;
        } else {
            mode = (byte)newMode;
        }
    }

    /**
     * Set marker position (Y is lowered by 256)
     */
    public final void setPosition(int x, int y, int z) {
        super.setPosition(x, y + -256, z);
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = (byte)(enabled ? 1 : 0);
    }

    public final boolean isEnabled() {
        // The flags are stored as bytes, and only exactly 1 counts as true.
        return enabled == 1;
    }

    public final void setVisible(boolean visible) {
        this.visible = (byte)(visible ? 1 : 0);
    }

    private boolean isVisible() {
        return visible == 1;
    }

    public final void render(Terrain terrain) {
        // The static matrix is shared by every marker, so it is reset before this marker's
        // translation, Y rotation (offsetY) and scale are applied.
        sharedTransform.resetIdentity();
        sharedTransform.setTranslation(super.position.x, super.position.y, super.position.z);
        sharedTransform.setRotation(0, offsetY, 0);
        sharedTransform.setScale(halfSize, height, halfSize);
        // The visible flag sets transparency for this draw only; it is reset afterwards so later
        // draws are not affected.
        Renderer.setTransparency(isVisible());
        Renderer.renderModel(lookupFrame(mode, terrain.gridSize), sharedTransform);
        Renderer.setTransparency(false);
    }

    public final int collide(Creature creature) {
        // Returns 4 on contact and 0 otherwise; Creature.scaleResult(204) is called only on a hit.
        int collision = creature.collideWithCylinder( this ) ? 4 : 0;
        if (collision != 0) {
            Creature.scaleResult(204);
        }
        return collision;
    }

    public final boolean isBlocking() {
        return true;
    }

    public final void update(Terrain terrain) {
        applyFrame();
    }
}
