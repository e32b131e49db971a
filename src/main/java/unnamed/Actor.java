package unnamed;

/**
 * The driver of a Car: throttle (speed), steering, braking and coasting, and the nitro engine.
 * This class drives from the keys for the player; Chaser drives the computer racers.
 */
public class Actor {
    /** Speed gained a frame when no key is held falls by this much. */
    private static final int ROLL_OFF = 8;
    /**
     * Speed lost each frame while the brake key is held.
     */
    private static final int BRAKE = 36;

    public Car entity;
    public Stage stage;
    public Path route;
    public int speed;
    /** Steering, -400 (left) to 400 (right). */
    public int steer;
    public boolean braking;
    /** The driver adds speed (Chaser sets it while it drives the car on, and clears it to brake). */
    public boolean coasting;
    public NitroTrail engine;

    public Actor(Car car, Stage stage, FollowCamera camera) {
        this.entity = car;
        this.stage = stage;
        this.route = stage != null ? stage.route : null;
        this.engine = new NitroTrail();
    }

    public void update(int dt, KeyInput keys) {
        // With no stage, a race not running, or this car finished, every input stays off and the
        // speed rolls off to zero.
        boolean driving = stage != null && stage.isRaceRunning() && !stage.getStatus(entity).finished;
        engine.update(driving && keys.isKeyPressed(KeyInput.FIRE), driving && keys.isKeyDown(KeyInput.FIRE), dt, entity.body);
        braking = driving && keys.isKeyDown(KeyInput.DOWN);
        coasting = driving && keys.isKeyDown(KeyInput.UP);
        int maxSpeed = engine.scaleBySpeed(entity.getSpeed(), entity.getSpeed());
        if (braking) {
            speed -= BRAKE;
        } else if (coasting) {
            speed += engine.scaleBySpeed(entity.getSpeedInput(), maxSpeed);
        } else {
            speed -= ROLL_OFF;
        }
        // Speed stays between 0 and the cap, so braking never drives the car backwards.
        speed = Screen.clamp(speed, 0, maxSpeed);
        // Steering is reset every frame; left wins when both keys are held.
        steer = 0;
        if (driving && keys.isKeyDown(KeyInput.LEFT)) {
            steer = -400;
        } else if (driving && keys.isKeyDown(KeyInput.RIGHT)) {
            steer = 400;
        }
    }
}
