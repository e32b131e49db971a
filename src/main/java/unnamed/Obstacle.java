package unnamed;

/**
 * A piece of a level's scenery that ObstacleChecker updates, draws, shifts and tests cars
 * against: Marker posts, FenceStrip fences and Projectile objects.
 */
public interface Obstacle {
    /** One frame of its own motion over the level's ground. */
    void update(Terrain terrain);

    /**
     * ObstacleChecker draws FenceStrips after all other scenery, in finishRender.
     */
    void render(Terrain terrain);

    /** Tests a car's body against it; 0 is no hit, otherwise the hit's code. */
    int collide(Creature creature);

    /** True when a hit stops the car, so no further scenery is tested for it this frame. */
    boolean isBlocking();

    /** Moves it with the world when the world is recentred. */
    void translate(int dx, int dz);
}
