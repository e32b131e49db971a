package unnamed;

/**
 * The scenery of a level, from its scenery table (rows of kind, cell x, cell z, parameter):
 * kind 0 a Marker post (parameter: its mode), 1 a FenceStrip (parameter: its direction, 8 and
 * up for the player-only strips), 2 a Projectile object (parameter: its type). It updates, draws,
 * shifts and resets them, and tests cars against them.
 */
public final class ObstacleChecker {
    /** Scenery further than this from the view point is not drawn. */
    private static final int VIEW_RANGE = 40000;

    /**
     * Empty until load, so update, collide and shift do nothing before then.
     */
    private Obstacle[] actors = new Obstacle[0];
    private Terrain terrain;
    private FollowCamera viewCamera;
    private int viewX;
    private int viewZ;

    public final void load(int entry, Terrain ground) {
        terrain = ground;
        short[] rows = Assets.getShortArray(entry);
        int stride = Assets.getRowSize(entry);
        actors = new Obstacle[Assets.getDimensions(entry)];
        for (int i = 0; i < actors.length; i++) {
            int kind = rows[i * stride];
            // Uses the same cell-to-world mapping as the route's nodes: a cell's centre is cell <<
            // 11 + 1024.
            int x = (rows[i * stride + 1] << 11) + 1024;
            int z = (rows[i * stride + 2] << 11) + 1024;
            int param = rows[i * stride + 3];
            // Every piece starts on the ground height at its cell centre.
            int y = ground.heightAt(x, z);
            if (kind == 0) {
                Marker marker = new Marker();
                marker.setMode(param);
                marker.setPosition(x, y, z);
                marker.halfSize = 4096;
                marker.height = 4096;
                marker.radius = 300;
                ((Cylinder) marker).height = 2000;
                marker.setEnabled(true);
                // Mode 0 posts are enabled but not drawn.
                marker.setVisible(param != 0);
                actors[i] = marker;
            } else if (kind == 1) {
                // The low three bits give the direction, and 8 or more makes the strip
                // player-only. For example, 10 gives direction 2, player-only.
                FenceStrip strip = new FenceStrip((byte) (param & 7), param >= 8);
                strip.setPosition(x, y, z);
                actors[i] = strip;
            } else {
                // Spreads a per-object value over 0 to 4095 by index; for example, i = 7 gives
                // 4900 & 4095 = 804. The flag alternates between even and odd indices.
                Projectile object = new Projectile(x, z, param, (i * 700) & 4095, (i & 1) == 0, ground);
                object.setEnabled(true);
                actors[i] = object;
            }
        }
    }

    public final void update(int step) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].update(terrain);
        }
    }

    /**
     * Tests the car against each piece of scenery until a blocking one stops it; smashing an
     * object is an event. True when anything was hit.
     */
    public final boolean collide(Car car) {
        boolean hit = false;
        for (int i = 0; i < actors.length; i++) {
            int code = actors[i].collide(car.creature);
            if (code == 0) {
                continue;
            }
            hit = true;
            // Codes 8 and 6 post SMASH, which RaceRules answers by trying the car's boost.
            if (code == 8 || code == 6) {
                EventBus.post(RaceRules.SMASH, car);
            }
            // Scenery after a blocking hit is not tested for this car this frame.
            if (actors[i].isBlocking()) {
                break;
            }
        }
        return hit;
    }

    /** Draws the solid scenery near the view; the see-through strips wait for finishRender. */
    public final void render(FollowCamera camera, int viewX, int viewZ, long distanceSq) {
        viewCamera = camera;
        this.viewX = viewX;
        this.viewZ = viewZ;
        for (int i = 0; i < actors.length; i++) {
            // FenceStrips are left for finishRender, which reuses the camera and view point stored
            // here, so render must come first.
            if (!(actors[i] instanceof FenceStrip) && isVisible(camera, viewX, viewZ, position(actors[i]), false)) {
                actors[i].render(terrain);
            }
        }
    }

    public final void finishRender() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] instanceof FenceStrip && isVisible(viewCamera, viewX, viewZ, position(actors[i]), false)) {
                actors[i].render(terrain);
            }
        }
    }

    private static FixedVector3D position(Obstacle actor) {
        if (actor instanceof Marker) {
            return ((Marker) actor).position;
        }
        // Anything that is neither a Marker nor a Projectile is cast to FenceStrip. A new Obstacle
        // type would throw here.
        return actor instanceof Projectile ? ((Projectile) actor).getPosition() : ((FenceStrip) actor).getPosition();
    }

    public final void shift(int dx, int dz) {
        for (int i = 0; i < actors.length; i++) {
            actors[i].translate(dx, dz);
            if (actors[i] instanceof FenceStrip) {
                // A strip goes back to its last setPosition each update: that place moves too.
                FixedVector3D p = ((FenceStrip) actors[i]).getPosition();
                ((FenceStrip) actors[i]).setPosition(p.x, p.y, p.z);
            }
        }
    }

    /** Objects knocked about in the last race stand again. */
    public final void reset() {
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] instanceof Projectile) {
                ((Projectile) actors[i]).reset(terrain);
            }
        }
    }

    /**
     * Whether a place is worth drawing: within range of the view point and, unless anyDirection,
     * not behind the camera.
     */
    public static boolean isVisible(FollowCamera camera, int viewX, int viewZ, FixedVector3D position, boolean anyDirection) {
        int dx = position.x - viewX;
        int dz = position.z - viewZ;
        // The range check is a square per axis, not a circle, so corners reach about 56600.
        if (Math.abs(dx) > VIEW_RANGE || Math.abs(dz) > VIEW_RANGE) {
            return false;
        }
        FixedVector3D direction = camera.getDirection();
        // Long products keep dx times a direction component from overflowing int. A place exactly
        // beside the camera (dot product 0) counts as visible.
        return anyDirection || (long) dx * direction.x + (long) dz * direction.z >= 0;
    }
}
