package unnamed;

/**
 * One racer: the Ragdoll body over the ground, its driver (controller, an Actor with its nitro
 * engine), a collision Creature over the body's moving limbs, and a blob shadow. Its model, size,
 * top speed and acceleration come from row index of the car table.
 */
public final class Car {
    /** Data table of the cars: skin model, depth, height, width, stiffness, base y, size, style, top speed, acceleration. */
    public static final int CAR_TABLE = 6;
    /** Frames a car spends ghosted (no input, no contacts) after a respawn. */
    private static final int RESPAWN_FRAMES = 10;
    /** Frames upside down or stuck before a car asks to be put back. */
    private static final int STUCK_FRAMES = 40;

    /**
     * Row of the car table that gives this car its model, sizes, top speed and acceleration.
     */
    public final int index;
    public Ragdoll body;
    public Actor controller;
    public Creature creature;
    private Billboard shadow;
    public boolean active;
    /** Contacts this step left changes to apply. */
    public boolean dirty;
    public boolean accelerating;
    /** Bit 4: the car touched scenery, a gate or another car this step. */
    public int stateFlags;
    private int topSpeed;
    private int acceleration;
    private int steerAngle;
    private int thrust;
    /**
     * While above zero the car counts as disabled and cannot ask for another respawn.
     */
    private int respawnFrames;
    /**
     * Frames stuck in a row; any frame that is not stuck sets it back to zero.
     */
    private int stuckFrames;
    private boolean highlighted;
    private final FixedVector3D contact = new FixedVector3D();
    private final FixedVector3D center = new FixedVector3D();

    public Car(int index) {
        this.index = index;
        int t = CAR_TABLE;
        body = new Ragdoll(Assets.getElement(t, index, 0), Assets.getElement(t, index, 1), Assets.getElement(t, index, 2),
                Assets.getElement(t, index, 3), Assets.getElement(t, index, 4), Assets.getElement(t, index, 5),
                Assets.getElement(t, index, 6), Assets.getElement(t, index, 7));
        topSpeed = Assets.getElement(t, index, 8);
        acceleration = Assets.getElement(t, index, 9);
        // One segment per body point, so the body must have at least 8 points.
        creature = new Creature(8);
        for (int i = 0; i < 8; i++) {
            creature.setSegment(i, body.points[i]);
        }
        // The collision tag is half of column 3, the same column that gives the shadow its first
        // size.
        creature.tag = Assets.getElement(t, index, 3) >> 1;
        shadow = new Billboard(Assets.getElement(t, index, 3), Assets.getElement(t, index, 1));
        // With no stage this Actor never counts as driving, so the car takes no input until its
        // controller has a stage.
        controller = new Actor(this, null, null);
    }

    /** Top speed in the drivers' speed units. */
    public final int getSpeed() {
        return topSpeed;
    }

    /** Speed gained a frame on full throttle. */
    public final int getSpeedInput() {
        return acceleration;
    }

    /** Places the car at position facing angle, at rest. */
    public final void placeAt(FixedVector3D position, int angle) {
        body.translateVector(position, angle);
        body.getCenter(center);
        creature.moveTo(center);
        creature.moveTo(center);
        controller.speed = 0;
        steerAngle = 0;
        thrust = 0;
        stuckFrames = 0;
    }

    public final void respawn(FixedVector3D position, int angle) {
        // The caller's vector is raised by 500 in place before the car is put there.
        position.y += 500;
        placeAt(position, angle);
        respawnFrames = RESPAWN_FRAMES;
        // Posted after placing, so handlers see the car at its new spot; with no handler for the
        // id nothing happens.
        EventBus.post(RaceRules.RESPAWN, this);
    }

    public final boolean isDisabled() {
        return !active || respawnFrames > 0;
    }

    /** Counts the frames the car has spent upside down or blocked while accelerating. */
    public final void beginUpdate() {
        if (respawnFrames > 0) {
            respawnFrames--;
        }
        // Stuck means the body's up axis points down, or the car is touching something while
        // accelerating and updateSpeed is under 5.
        boolean stuck = body.axisY.y < 0 || (accelerating && (stateFlags & 4) != 0 && body.updateSpeed() < 5);
        // One free frame restarts the count, so being stuck only asks for a respawn after more
        // than 40 frames in a row.
        stuckFrames = stuck ? stuckFrames + 1 : 0;
    }

    /** The player's respawn key, or being stuck too long. */
    public final boolean wantsRespawn(KeyInput keys) {
        if (respawnFrames > 0) {
            return false;
        }
        // Only a controller of exactly class Actor reads the respawn key; a subclass respawns only
        // by being stuck.
        return stuckFrames > STUCK_FRAMES || (controller.getClass() == Actor.class && keys.isKeyPressed(KeyInput.RESPAWN));
    }

    /** Turns the driver's throttle and steering into the body's drive for this step. */
    public final void applyInput() {
        // Accelerating needs the throttle with no brake; the brake wins when both are held.
        accelerating = controller.coasting && !controller.braking;
        steerAngle = controller.steer;
        // Thrust is twice the driver's speed: speed 150 gives 300.
        thrust = controller.speed << 1;
    }

    /** Widens the camera's view while the nitro burns. */
    public final boolean getCameraTarget() {
        return controller.engine.isBoosting();
    }

    public final void update(int step, Terrain terrain, FollowCamera camera) {
        // An inactive car or a zero step leaves the body untouched.
        if (!active || step == 0) {
            return;
        }
        // The drive pushes along the body's forward axis in proportion to the throttle; the wheels
        // grip at full scale while the car is driven, and a car with no throttle is held still.
        FixedVector3D drive = Screen.obtainVectorCopy(body.axisX);
        drive.scale(thrust);
        body.applyPose(1, terrain, drive, steerAngle, thrust > 0 ? 4096 : 0);
        Screen.releaseVector(drive);
    }

    // ── Contacts ──────────────────────────────────────────────────────

    public final void beginStep() {
        stateFlags &= ~4;
        body.getCenter(center);
        creature.moveTo(center);
    }

    public final void checkObstacles(ObstacleChecker obstacles) {
        if (obstacles.collide(this)) {
            touched();
        }
    }

    public final void checkTrack(PathNode[] gates) {
        for (int i = 0; i < gates.length; i++) {
            if (gates[i] != null && gates[i].checkCollision(creature)) {
                touched();
            }
        }
    }

    public final boolean collidesWith(Car other) {
        int[] result = creature.checkContact(other.creature);
        if (!Creature.hasResult(result)) {
            return false;
        }
        creature.resolveContact(other.creature, result);
        // touched first puts the contact at the body centre; the meeting point below then
        // overwrites it, so this order must stay.
        touched();
        // The point where the two bodies meet.
        Creature.loadResultPoint(contact);
        // The other car is flagged too, but its contact point is left as it was.
        other.stateFlags |= 4;
        other.dirty = true;
        return true;
    }

    /** Sparks of a scraped post, strip or gate fly from the car's own body. */
    private void touched() {
        stateFlags |= 4;
        dirty = true;
        body.getCenter(contact);
    }

    /** Sparks fly from the last contact of the step. */
    public final void applyChanges() {
        dirty = false;
        ParticleSystem.spawnSparks(contact, body.position);
    }

    public final void shift(int dx, int dz) {
        body.moveHorizontal(dx, dz);
        creature.translate(dx, dz);
        // The contact point moves with the car, so sparks still come from the same place on it.
        contact.add(dx, 0, dz);
    }

    // ── Drawing ───────────────────────────────────────────────────────

    /** Lays the blob shadow on the ground under the car. */
    public final void prepareDraw() {
        body.getCenter(center);
        Terrain terrain = PathNode.track;
        FixedVector3D up = Screen.obtainVector();
        terrain.normalAt(center.x, center.z, up);
        shadow.setScale(4096);
        // The shadow sits 16 above the ground height at the car's centre, turned to the ground's
        // normal there.
        shadow.orient(body.axisX, body.worldMatrix, terrain.heightAt(center.x, center.z) + 16, up);
        Screen.releaseVector(up);
    }

    public final void renderFirstPass(boolean mirrored, boolean withShadow, boolean withBody, int viewX, int viewZ, long distanceSq) {
        if (withShadow) {
            shadow.draw(0);
        }
        if (withBody) {
            body.draw(mirrored, withShadow, withBody, highlighted, steerAngle, 0);
        }
    }

    public final void renderSecondPass(boolean mirrored, boolean withShadow, boolean withTrail) {
        if (withTrail) {
            // The scene must be a FollowCamera here or the cast throws.
            controller.engine.render(body, (FollowCamera) Renderer.getScene());
        }
    }

    public final void render(boolean mirrored, boolean withShadow, boolean withBody) {
        renderFirstPass(mirrored, withShadow, withBody, 0, 0, 0);
        // The body flag also decides whether the nitro trail is drawn.
        renderSecondPass(mirrored, withShadow, withBody);
    }

    /** The preview's idle motion: the body rocks on its springs. */
    public final void step(int delta) {
        // Shifting right by 6 divides the sine by 64: a sine of 4096 gives a shift of 64.
        body.shift = Screen.sin(Screen.frameCounter * delta) >> 6;
    }

    /** Draws the car as the chosen one in the preview. */
    public final void setHighlighted(boolean on) {
        highlighted = on;
        // Draws the car at once with the new flag as well as storing it.
        body.draw(false, false, true, on, 0, 0);
    }
}
