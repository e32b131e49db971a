package unnamed;

/**
 * Upright collision cylinder standing on its position: bodies are pushed out of it sideways
 * (Creature.collideWithCylinder) while they overlap its height.
 */
public class Cylinder {
    /**
     * The base point; applyFrame resets its y to the ground height.
     */
    public FixedVector3D position;
    public int radius;
    public int height;

    public Cylinder() {
        position = new FixedVector3D();
    }

    /** Weight a cylinder shares a push with; equal to a body's own full weight. */
    public static int getWeight() {
        return 4096;
    }

    public void setPosition(int x, int y, int z) {
        position.set(x, y, z);
    }

    /**
     * Moves only sideways; the height comes back from the ground at the next applyFrame.
     */
    public final void translate(int dx, int dz) {
        position.add(dx, 0, dz);
    }

    /** Keeps the cylinder standing on the level's ground under it for this frame. */
    public final void applyFrame() {
        // Needs PathNode.track set first.
        position.y = PathNode.track.heightAt(position.x, position.z);
    }
}
