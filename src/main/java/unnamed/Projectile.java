/*
 * A throwable or bouncing track object whose model is chosen from asset table 0 by type and by
 * terrain-dependent column, and whose per-model constants come from table 3. It sits still until
 * collide() hits a creature. It then either explodes at once or is launched, and update() applies
 * gravity, rotation and ground bounces until it settles or its bounce count runs out. render()
 * draws it with the shared scratch matrix, and reset() puts it back at its rest position and
 * clears its motion so the track can be replayed.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Projectile implements Obstacle {

    private static int lookupModel(int type, int variant) {
        return Assets.getElement(0, type, variant);
    }

    public static void unloadModels() {
        // Every model found in the table is unloaded. An exception ends the loop quietly, so the
        // models after the failing one stay loaded.
        int rows = Assets.getDimensions(0);
        int cols = Assets.getRowSize(0);
        try {
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int idx;
                    // Cells of -1 are empty and are skipped.
                    if ((idx = lookupModel(r, c)) != -1) {
                        Assets.unload(idx);
                    }
                }
            }
        } catch (Exception _ex) {
        }
    }

    private Locator body;
    private FixedVector3D velocity;
    private FixedVector3D angularVelocity;
    private MatrixTransform matrix;
    private int modelType;
    private byte modelVariant;
    private int offsetY;
    /** Number of ground bounces left before exploding; 0 explodes on the first hit. */
    private int fuseTimer;
    /** When set, the model is aligned to the terrain normal. */
    private boolean spin;
    /** Yaw about the Y axis. */
    private short angle;
    private FixedVector3D restPosition;
    private boolean active;
    private boolean finished;
    private byte mirrored;
    private byte enabled;

    /** Resolves the model for the current terrain, falling back to the first variant. */
    public final int getModelId() {
        int g = PathNode.track.terrainType;
        int id;
        // The column is terrainType * 2 + variant: terrain 3 with variant 1 reads column 7, and if
        // that cell is -1 the variant is reset to 0 and column 6 is tried. The reset persists, so
        // later lookups and explode() use the fallback directly.
        if ((id = Assets.getElement(0, modelType, g * 2 + modelVariant)) == -1) {
            modelVariant = 0;
            if ((id = Assets.getElement(0, modelType, g * 2 + modelVariant)) == -1) {
                throw new IllegalArgumentException("ERROR> illegal model for model type");
            }
        }
        return id;
    }

    /**
     * The y argument only matters when wind is false. When wind is true, spawnY comes from the
     * terrain height.
     */
    private Projectile(int x, int y, int z, int type, boolean wind) {
        body = new Locator();
        matrix = new MatrixTransform();
        matrix.resetIdentity();
        velocity = new FixedVector3D();
        angularVelocity = new FixedVector3D();
        restPosition = new FixedVector3D();
        modelType = type;
        modelVariant = (byte) Screen.randomRange(0, 1);
        int lift = 0;
        int mi = getModelId();

        int spawnY = y;
        if (wind) {
            Terrain t = PathNode.track;
            // Column 0 of the model's table-3 row is the body's height above the ground. The same
            // value becomes body.tag below.
            lift = Assets.getElement(3, mi, 0);
            spawnY = t.heightAt(x, z);
            // types 1 and 2 keep the lift on the body only, others rest lifted as well
            if (type != 1 && type != 2) {
                spawnY += lift;
                lift = 0;
            }
        }
        body.position.set(x, spawnY + lift, z);
        body.tag = Assets.getElement(3, mi, 0);
        // For types 1 and 2, restPosition stays at ground level while the body is lifted. For
        // other types both sit at ground + lift, because lift is folded into spawnY.
        restPosition.set(x, spawnY, z);

        active = false;
        finished = false;
        fuseTimer = Assets.getElement(3, mi, 1);
        spin = false;
        angle = 0;

        int col10 = Assets.getElement(3, mi, 10);
        // When column 10 is set, render() draws the model body.tag lower, so its origin meets the
        // ground instead of floating at the body centre.
        offsetY = col10 != 0 ? -body.tag : 0;
    }

    /**
     * Always builds with wind true, so the spawn height follows the terrain at (x, z).
     */
    public Projectile(int x, int z, int type, int angle, boolean spin, Terrain terrain) {
        this(x, 0, z, type, true);
        this.spin = spin;
        this.angle = (short) angle;
        updateOrientation(spin, terrain);
    }

    public final void setAngle(int a) {
        this.angle = (short) a;
        updateOrientation(spin, PathNode.track);
    }

    /**
     * When wind is false, the orientation is pure yaw. Otherwise a terrain basis is built with
     * fwd, up and right (the fixed Z axis at 4096) as its columns, and the yaw is multiplied in
     * after it. The early return comes before any pooled vector is obtained, so nothing needs
     * releasing on that path.
     */
    private void updateOrientation(boolean wind, Terrain t) {
        matrix.resetIdentity();
        matrix.setRotation(0, angle, 0);
        Vector3D pos = body.position;
        if (!wind) {
            return;
        }
        FixedVector3D up = Screen.obtainVector();
        t.normalAt(pos.x, pos.z, up);
        FixedVector3D right = Screen.obtainVectorOf(0, 0, 4096);
        FixedVector3D fwd = Screen.obtainVector();
        Screen.crossInto(right, up, fwd);
        MatrixTransform tmp = Screen.obtainMatrix();
        int[][] m = tmp.getMatrix();
        m[0][0] = fwd.x;
        m[0][1] = up.x;
        m[0][2] = right.x;
        m[1][0] = fwd.y;
        m[1][1] = up.y;
        m[1][2] = right.y;
        m[2][0] = fwd.z;
        m[2][1] = up.z;
        m[2][2] = right.z;
        tmp.setMatrix(m);
        tmp.multiplyBy(matrix);
        // Every pooled vector and matrix taken above is handed back to Screen before returning.
        matrix.copyFrom(tmp);
        Screen.releaseMatrix(tmp);
        Screen.releaseVector(fwd);
        Screen.releaseVector(right);
        Screen.releaseVector(up);
    }

    public final void translate(int dx, int dz) {
        body.position.x += dx;
        body.position.z += dz;
    }

    public final boolean isBlocking() {
        return false;
    }

    public final int collide(Creature target) {
        if (finished) {
            return 0;
        }
        int result = 0;
        // A finished projectile never reaches here. The result is 8 on a hit and 0 otherwise.
        if (target.collideWithBody(body, false)) {
            Creature.scaleResult(204);
            // The creature writes its vector into velocity, and that vector's length sets the
            // bounce speed.
            target.saveState(velocity);
            int speed = velocity.length();

            FixedVector3D dir = Screen.obtainVectorCopy(body.position);
            dir.subtract(target.position);
            dir.unit();
            // The bounce direction runs from the creature to the projectile with length speed *
            // 4500 >> 12, about 1.1 times: a speed of 1000 gives 1098.
            dir.scale(speed * 4500 >> 12);

            FixedVector3D impulse = Screen.obtainVectorCopy(dir);
            impulse.negate();
            impulse.scale(2000);

            applySpread(impulse, target);
            // The opposite, reshaped impulse is what pushes the creature back.
            target.copyPositionsTo(impulse);
            Screen.releaseVector(impulse);

            result = 8;
            // With no bounces left the projectile explodes on contact. Otherwise it flies off
            // along dir with a random spin of 0 to 50 per axis.
            if (fuseTimer == 0) {
                explode();
            } else {
                velocity.copyFrom(dir);
                angularVelocity.set(Screen.randomRange(0, 50), Screen.randomRange(0, 50), Screen.randomRange(0, 50));
                active = true;
            }

            ParticleSystem.spawn(body.position, 1);

            Screen.releaseVector(dir);
        }
        return result;
    }

    /**
     * Splits out into the creature's reversed heading, a horizontal perpendicular and their cross
     * product. Each component is then scaled by table-3 columns 8, 6 and 7 over 4096: for example,
     * c6 = 2048 halves the sideways push and 4096 keeps it.
     */
    private void applySpread(FixedVector3D out, Creature target) {
        int mi = getModelId();
        FixedVector3D fwd = Screen.obtainVector();
        target.saveState(fwd);
        fwd.unit();
        fwd.negate();
        FixedVector3D right = Screen.obtainVectorOf(fwd.z, 0, -fwd.x);
        right.unit();
        FixedVector3D up = Screen.obtainVectorCopy(fwd);
        up.cross(fwd, right);

        int c6 = Assets.getElement(3, mi, 6);
        right.scale(out.dot(right) * c6 >> 12);
        int c7 = Assets.getElement(3, mi, 7);
        up.scale(out.dot(up) * c7 >> 12);
        int c8 = Assets.getElement(3, mi, 8);
        fwd.scale(out.dot(fwd) * c8 >> 12);

        out.copyFrom(right);
        out.add(up);
        out.add(fwd);

        Screen.releaseVector(up);
        Screen.releaseVector(right);
        Screen.releaseVector(fwd);
    }

    public final FixedVector3D getPosition() {
        return body.position;
    }

    public final boolean isEnabled() {
        return enabled != 0;
    }

    public final void update(Terrain t) {
        if (!active) {
            return;
        }
        int g = 40;
        // Gravity of 40 is applied per tick, before the velocity is damped by scale(4000) and
        // added to the position.
        velocity.y -= g;
        FixedVector3D pos = body.position;
        velocity.scale(4000);
        pos.add(velocity);

        MatrixTransform.IDENTITY.resetIdentity();
        int mi = getModelId();
        int col9 = Assets.getElement(3, mi, 9);
        // Column 9 picks the tumble axis: 0 for X, 1 for Y, 2 for Z, 3 for all three. Any other
        // value leaves the orientation unchanged. IDENTITY is a shared scratch matrix, so it is
        // reset before use.
        switch (col9) {
            case 0:
                MatrixTransform.IDENTITY.setRotation(angularVelocity.x, 0, 0);
                break;
            case 1:
                MatrixTransform.IDENTITY.setRotation(0, angularVelocity.y, 0);
                break;
            case 2:
                MatrixTransform.IDENTITY.setRotation(0, 0, angularVelocity.z);
                break;
            case 3:
                MatrixTransform.IDENTITY.setRotation(angularVelocity.x, angularVelocity.y, angularVelocity.z);
                break;
            default:
                break;
        }
        matrix.multiplyBy(MatrixTransform.IDENTITY);
        {
            int h = t.heightAt(pos.x, pos.z);
            // Contact means the body centre minus its height has dropped below the terrain.
            if (pos.y - body.tag < h) {
                int[][] m = matrix.getMatrix();
                FixedVector3D pup = Screen.obtainVectorOf(m[0][0], m[0][1], m[0][2]);
                FixedVector3D n = Screen.obtainVector();
                t.normalAt(pos.x, pos.z, n);
                // lying flat when the model's first axis is nearly perpendicular to the ground normal
                boolean flat = Math.abs(n.dot(pup)) < 300;
                Screen.releaseVector(n);
                Screen.releaseVector(pup);
                // It comes to rest only when slow and lying flat. A lengthSquared under 800 means
                // a speed of about 28 or less (28² = 784). Stopping this way returns before
                // tickTimer, so settling uses up no bounce.
                if (velocity.lengthSquared() < 800 && flat) {
                    velocity.set(0, 0, 0);
                    angularVelocity.set(0, 0, 0);

                    active = false;
                    return;
                }
                pos.y = t.heightAt(pos.x, pos.z) + body.tag;

                FixedVector3D normal = Screen.obtainVector();
                t.normalAt(pos.x, pos.z, normal);
                // Reflects the velocity about the ground normal, v − 2(v·n)n, and then damps it by
                // 3000.
                normal.scale(velocity.dot(normal) << 1);
                velocity.subtract(normal);
                velocity.scale(3000);

                angularVelocity.set(Screen.randomRange(0, 50), Screen.randomRange(0, 50), Screen.randomRange(0, 50));

                Screen.releaseVector(normal);
                tickTimer();
            }
        }
    }

    /**
     * A fuse of 0 never counts down here, so such a projectile only explodes in collide().
     */
    private final void tickTimer() {
        if (fuseTimer > 0) {
            fuseTimer--;
            if (fuseTimer == 0) {
                explode();
            }
        }
    }

    private void explode() {
        int pidx = 0;
        int pcount = 0;
        int mi = Assets.getElement(0, modelType, PathNode.track.terrainType * 2 + modelVariant);
        int c2 = Assets.getElement(3, mi, 2);
        int c3 = Assets.getElement(3, mi, 3);
        // Particles are skipped when column 2 is -1 or column 3 is not positive. finished is still
        // set either way.
        if (c2 != -1 && c3 > 0) {
            ParticleSystem.burst(body.position, body.tag, c3, c2);
        }
        active = false;
        // Once finished, collide() and render() both return early until reset() clears the flag.
        finished = true;
    }

    public final void render(Terrain t) {
        if (finished) {
            return;
        }
        int idx = lookupModel(modelType, t.terrainType * 2 + modelVariant);
        Vector3D pos = body.position;
        MatrixTransform.IDENTITY.resetIdentity();
        // The translation is applied first and the stored orientation is multiplied in after it,
        // so the model is rotated about its own origin and then placed.
        MatrixTransform.IDENTITY.setTranslation(pos.x, pos.y + offsetY, pos.z);
        MatrixTransform.IDENTITY.multiplyBy(matrix);
        Renderer.setFlipped(isMirrored());
        Renderer.renderModel(idx, MatrixTransform.IDENTITY);
        // Flipping is cleared again so later renders are not mirrored.
        Renderer.setFlipped(false);
    }

    public final void reset(Terrain t) {
        body.setPosition(restPosition);
        velocity.set(0, 0, 0);
        angularVelocity.set(0, 0, 0);
        // The orientation is recomputed against the given terrain, because update() may have
        // tumbled the matrix.
        updateOrientation(spin, t);
        active = false;
        finished = false;
    }

    public final void setFlipped(boolean f) {
        mirrored = (byte) (f ? 1 : 0);
    }

    private boolean isMirrored() {
        return mirrored == 1;
    }

    public final void setEnabled(boolean e) {
        enabled = (byte) (e ? 1 : 0);
    }
}
