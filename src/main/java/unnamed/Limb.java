package unnamed;

/**
 * Verlet soft bone: independent position/anchor integration.
 * anchor holds the position from before the last step, so the next step's
 * velocity is taken from position - anchor.
 */
public final class Limb {
    public FixedVector3D position;
    /**
     * Restored by reset; never updated after construction.
     */
    private FixedVector3D initialPosition;  // initial position, restored by reset()
    private FixedVector3D anchor;   // position before the last step
    /** Pending correction added on the next update; cleared afterwards. */
    public FixedVector3D offset;

    private int kind;    // only kind 1 moves in update()
    public int radius;

    public int groundTime;

    public boolean grounded;

    // Scratch vector (shared, single-threaded)
    private static final FixedVector3D scratch = new FixedVector3D();

    public Limb(int kind, int x, int y, int z, int radius) {
        this.kind = kind;
        this.radius = radius;
        this.position = new FixedVector3D(x, y, z);
        this.initialPosition = new FixedVector3D(this.position);
        this.anchor = new FixedVector3D(this.position);
        this.offset = new FixedVector3D();
    }

    public Limb(Limb source) {
        // Copies only the current position and kind, so the copy's initial position is the
        // source's current one.
        this(source.kind, source.position.x, source.position.y, source.position.z, source.radius);
    }

    /** Reset to the initial position, clearing accumulated state. */
    public final void reset() {
        position.copyFrom(initialPosition);
        anchor.copyFrom(initialPosition);
        offset.set(0, 0, 0);
        grounded = false;
        groundTime = 0;
    }

    /** Ground constraint: snap above terrain, then on rising motion over a slope
     *  rework the motion relative to the anchor along the slope. */
    private final void constrainToTerrain(Terrain terrain) {
        int groundY = terrain.heightAt(position.x, position.z);
        // Contact is when the terrain rises above the bottom of the bone sphere.
        if (groundY > position.y - radius) {
            // Snap above terrain
            FixedVector3D normal = Screen.obtainVector();
            terrain.normalAt(position.x, position.z, normal);
            FixedVector3D normalProj = Screen.obtainVectorCopy(position);
            // Projects the vertical lift onto the surface normal, so the bone leaves along the
            // normal, not straight up.
            normalProj.y = groundY + radius;
            normalProj.subtract(position);
            int dot = normalProj.dot(normal);
            normalProj.copyFrom(normal);
            normalProj.scale(dot);
            position.add(normalProj);

            // Only on rising motion over a slope; flat ground has a zero horizontal normal, and
            // the divisions below would fail.
            if (position.y > anchor.y
                    && (normal.x != 0 || normal.z != 0)) {
                // Horizontal direction perpendicular to the slope's horizontal normal
                FixedVector3D velocity = normalProj;
                velocity.y = 0;
                // Divides by the larger horizontal component so the divisor is not zero and stays
                // large.
                if (Math.abs(normal.z) > Math.abs(normal.x)) {
                    velocity.x = 4096;
                    velocity.z = -((normal.x << 12) / normal.z);
                } else {
                    velocity.z = 4096;
                    velocity.x = -((normal.z << 12) / normal.x);
                }
                velocity.unit();
                // Position is made relative to the anchor for the rework and restored by the final
                // add.
                position.subtract(anchor);
                velocity.scale(velocity.dot(position));
                position.subtract(velocity);

                // Maps normal.y from [2048, 4096] to [0, 4096]; cubing it damps the motion across
                // the slope harder on steeper ground.
                int phase = normal.y - 2048 << 1;
                int lean = Screen.power(phase, 3);
                position.scale(lean);
                velocity.scale(4096 + (4096 - Screen.curve(normal.y)));
                position.add(velocity);
                position.add(anchor); // reconstruct
            }
            Screen.releaseVector(normalProj);
            Screen.releaseVector(normal);
        }
    }

    /**
     * Verlet integration with terrain constraint.
     *
     * @param collisionDelta  0 drops this step's motion
     * @param dt       4096-based factor applied to the velocity
     * @param terrain  heightfield for surface constraint (may be null)
     */
    public final void update(int collisionDelta, int dt, Terrain terrain) {
        if (kind == 1) {
            scratch.copyFrom(position);
            scratch.subtract(anchor);
            // dt scales velocity: 4096 keeps it, lower values damp it.
            scratch.scale(dt);
            scratch.add(offset);
            // The offset is also dropped, yet the anchor still advances, so the next step starts
            // from rest.
            if (collisionDelta == 0) scratch.set(0, 0, 0);
            anchor.copyFrom(position);
            position.add(scratch);
            if (terrain != null) {
                constrainToTerrain(terrain);
            }
            // Offsets are used once per step, and grounded is reset every step here.
            offset.set(0, 0, 0);
            grounded = false;
        }
    }

    /** Place the bone at a world-space position (resets anchor too). */
    public final void setPosition(FixedVector3D pos) {
        // Resetting anchor too drops any velocity.
        position.copyFrom(pos);
        anchor.copyFrom(pos);
    }

    /** Translate the bone by a world-space 3D delta (moves anchor too). */
    public final void translateBy(FixedVector3D delta) {
        translate(delta.x, delta.y, delta.z);
    }

    /** Translate XYZ (moves anchor too). */
    public final void translate(int dx, int dy, int dz) {
        // Moving both ends keeps the velocity, position minus anchor, as it was.
        position.add(dx, dy, dz);
        anchor.add(dx, dy, dz);
    }
}
