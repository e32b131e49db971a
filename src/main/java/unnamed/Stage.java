package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The race of a level: the cars and their standing (Racer), checkpoints passed in route order,
 * laps, places and time, the race's phases and their events, the HUD and radar, the wrong-way
 * hint, collisions between cars, respawn points, and what the computer drivers ask of it.
 */
public final class Stage {
    public static final int PHASE_START = 1;
    public static final int PHASE_RACE = 9;
    public static final int PHASE_FINISHED = 10;
    public static final int PHASE_OVER = 11;
    /** A car passes a checkpoint within this distance of it. */
    private static final int PASS_RADIUS = 6144;
    private static final int COUNTDOWN = 3000;
    /** Speed-level bias of the computer drivers, set per level. */
    private static int throttle;

    public final int level;
    public final Path route;
    private final int laps;
    private final int speedLevel;
    private final int gripMask;
    public int phase;
    private int time;
    private int countdown;
    private int finishedCount;
    private Racer[] racers = new Racer[0];
    private Terrain terrain;
    private final DirectionArrow hint = new DirectionArrow();
    private boolean offCourse;

    public Stage(int level, Path route, int laps, int speedLevel, int gripMask, int throttleBias) {
        this.level = level;
        this.route = route;
        this.laps = laps;
        this.speedLevel = speedLevel;
        this.gripMask = gripMask;
        // throttle is static, so the Stage built last sets it for every driver.
        throttle = throttleBias;
    }

    public static int getThrottle() {
        return throttle;
    }

    /**
     * The player's chosen car and the next three cars line up behind the start, facing the
     * first checkpoint; the computer cars get Chaser drivers.
     */
    public final void setup(int carChoice, Car[] raceCars, Car[] allCars, Terrain terrain, FollowCamera camera) {
        this.terrain = terrain;
        racers = new Racer[raceCars.length];
        for (int i = 0; i < raceCars.length; i++) {
            // The choice wraps around the car list. With 6 cars and choice 5, the race uses cars
            // 5, 0, 1 and 2.
            raceCars[i] = allCars[(carChoice + i) % allCars.length];
            racers[i] = new Racer(raceCars[i]);
        }
        FixedVector3D start = Screen.obtainVector();
        FixedVector3D next = Screen.obtainVector();
        route.nodeForward(0).getPosition(start);
        route.nodeForward(1).getPosition(next);
        // The grid faces from route node 0 toward node 1.
        int heading = Screen.atan2(next.x - start.x, next.z - start.z);
        for (int i = 0; i < raceCars.length; i++) {
            Car car = raceCars[i];
            car.controller = i == 0 ? new Actor(car, this, camera) : new Chaser(car, this, racers[0], racers[1], camera);
            // Two columns, 3000 apart across the track, rows 4000 apart behind the line.
            int back = 2000 + (i >> 1) * 4000;
            int side = (i & 1) == 0 ? -1500 : 1500;
            int x = start.x - (Screen.sin(heading) * back >> 12) + (Screen.cos(heading) * side >> 12);
            int z = start.z - (Screen.cos(heading) * back >> 12) - (Screen.sin(heading) * side >> 12);
            // next is reused as scratch once the heading is known; cars start 600 above the
            // ground.
            next.set(x, terrain.heightAt(x, z) + 600, z);
            // The body's forward axis is its x axis; a yaw of heading - 1024 turns it onto heading.
            car.placeAt(next, heading - 1024);
            car.active = true;
        }
        // Released latest first, as the pool requires.
        Screen.releaseVector(next);
        Screen.releaseVector(start);
    }

    public final void start() {
        phase = PHASE_START;
        countdown = COUNTDOWN;
        time = 0;
        finishedCount = 0;
        offCourse = false;
        PathNode.clearActive();
        activateGates();
        EventBus.post(RaceRules.START, racers[0].car);
    }

    public final int countdownSeconds() {
        // Rounds up: 3000 shows 3, 2001 shows 3, 1 shows 1.
        return (countdown + 999) / 1000;
    }

    /**
     * One step of the race. Returns the bits GameCanvas acts on: 0x8 freezes the race at the
     * player's finish, 0x4 goes to the menus with the results, 0x2 views the next car.
     */
    public final int update(int step, KeyInput keys) {
        switch (phase) {
            case PHASE_START:
                int before = countdownSeconds();
                countdown -= step;
                if (countdown <= 0) {
                    phase = PHASE_RACE;
                    EventBus.post(RaceRules.GO, racers[0].car);
                } else if (countdownSeconds() != before) {
                    // COUNTDOWN is posted once per change of the shown second.
                    EventBus.post(RaceRules.COUNTDOWN, racers[0].car);
                }
                return 0;
            case PHASE_RACE:
                time += step;
                ParticleSystem.decaySparks();
                if (KeyInput.isCheatEntered(1)) {
                    // The "win race" cheat: the player's remaining checkpoints count at once.
                    KeyInput.clearCheat(1);
                    Racer player = racers[0];
                    // Each pass moves one checkpoint, and a lap ends when next comes back to 1, so
                    // this loop ends once the last lap is done.
                    while (!player.finished) {
                        pass(player);
                    }
                }
                for (int i = 0; i < racers.length; i++) {
                    // Each racer counts at most one checkpoint a step.
                    advance(racers[i]);
                }
                rankPlaces();
                if (racers[0].finished) {
                    phase = PHASE_FINISHED;
                    return 0x8;
                }
                return 0;
            case PHASE_FINISHED:
                if (step == 0) {
                    return keys.isKeyPressed(KeyInput.RIGHT) ? 0x2 : 0;
                }
                phase = PHASE_OVER;
                EventBus.post(RaceRules.RESULTS, racers[0].car);
                return 0x4;
            default:
                return 0;
        }
    }

    /** Counts the racer's next checkpoint when its car comes within reach of it, in order. */
    private void advance(Racer racer) {
        if (racer.finished || route.count == 0) {
            return;
        }
        PathNode node = route.nodeForward(racer.next);
        FixedVector3D position = racer.car.body.position;
        int dx = node.position.x - position.x;
        // A route node keeps its ground position in x and y, so its y is compared with the car's
        // z.
        int dz = node.position.y - position.z;
        // Squared in long, because squares of world offsets can pass the int range.
        if ((long) dx * dx + (long) dz * dz <= (long) PASS_RADIUS * PASS_RADIUS) {
            pass(racer);
        }
    }

    /** The racer passes its next checkpoint: a lap at the start line, the finish after the last. */
    private void pass(Racer racer) {
        racer.progress++;
        // next wraps to 0 after the last node. Coming back to 1 means node 0, the start line, was
        // just passed, so that is where a lap counts.
        racer.next = (racer.next + 1) % route.count;
        if (racer == racers[0]) {
            activateGates();
        }
        if (racer.next != 1) {
            return;
        }
        racer.lap++;
        if (racer.lap < laps) {
            if (racer == racers[0]) {
                EventBus.post(RaceRules.LAP, racer.car);
            }
            return;
        }
        racer.finished = true;
        racer.time = time;
        // Finish places follow the order of finishing.
        racer.place = ++finishedCount;
        EventBus.post(racer == racers[0] ? RaceRules.FINISH : RaceRules.RIVAL_FINISH, racer.car);
    }

    /** Places of the racers still racing: more progress first, then nearer their next checkpoint. */
    private void rankPlaces() {
        for (int i = 0; i < racers.length; i++) {
            Racer a = racers[i];
            if (a.finished) {
                continue;
            }
            // Finished racers hold places 1..finishedCount, so racers still running rank after
            // them. Equal progress at equal distance leaves two racers on the same place.
            a.place = finishedCount + 1;
            for (int j = 0; j < racers.length; j++) {
                Racer b = racers[j];
                if (b != a && !b.finished && (b.progress > a.progress
                        || (b.progress == a.progress && distanceToNext(b) < distanceToNext(a)))) {
                    a.place++;
                }
            }
        }
    }

    private long distanceToNext(Racer racer) {
        PathNode node = route.nodeForward(racer.next);
        long dx = node.position.x - racer.car.body.position.x;
        long dz = node.position.y - racer.car.body.position.z;
        return dx * dx + dz * dz;
    }

    /** The gates of the player's next two checkpoints stand and collide. */
    private void activateGates() {
        for (int i = 0; i < route.count; i++) {
            route.nodeForward(i).setActive(false);
        }
        route.nodeForward(racers[0].next).setActive(true);
        route.nodeForward(racers[0].next + 1).setActive(true);
    }

    public final Racer getStatus(Car car) {
        for (int i = 0; i < racers.length; i++) {
            if (racers[i].car == car) {
                return racers[i];
            }
        }
        return null;
    }

    public final PathNode getNextCheckpoint(Car car) {
        Racer racer = getStatus(car);
        return racer == null ? null : route.nodeForward(racer.next);
    }

    public final PathNode getPreviousCheckpoint(Car car) {
        Racer racer = getStatus(car);
        return racer == null ? null : route.nodeForward(racer.next - 1);
    }

    /** The route node a computer driver steers for. */
    public final PathNode nodeFor(Car car) {
        return getNextCheckpoint(car);
    }

    /** The nearest other car within 15000 (Manhattan) of car, or null. */
    public final Car findNearby(Car car) {
        Car nearest = null;
        int best = 15000;
        for (int i = 0; i < racers.length; i++) {
            Car other = racers[i].car;
            // Manhattan distance, the car itself excluded by other != car.
            int d = Math.abs(other.body.position.x - car.body.position.x) + Math.abs(other.body.position.z - car.body.position.z);
            if (other != car && d < best) {
                best = d;
                nearest = other;
            }
        }
        return nearest;
    }

    /** Puts the previous checkpoint's place in out; returns the heading along the route there. */
    public final int findRespawnPoint(Car car, FixedVector3D out) {
        PathNode next = getNextCheckpoint(car);
        getPreviousCheckpoint(car).getPosition(out);
        // The same yaw offset as in setup: the body's forward x axis is turned onto the route
        // heading.
        return Screen.atan2(next.position.x - out.x, next.position.y - out.z) - 1024;
    }

    public final boolean isRaceRunning() {
        return phase == PHASE_RACE;
    }

    public final boolean isFinished() {
        return phase >= PHASE_FINISHED;
    }

    /** After the player's finish the others drive on while any of them is still racing. */
    public final boolean allowsCoasting() {
        return finishedCount < racers.length;
    }

    public final int getSpeedLevel() {
        return speedLevel;
    }

    /** Whether the turn limits the computer drivers' speed at this speed level. */
    public final boolean isOnGrip(int level) {
        // One bit per speed level: a mask of 5 holds levels 0 and 2.
        return (gripMask & 1 << level) != 0;
    }

    /** Loose ground: the computer drivers brake before their checkpoints. */
    public final boolean isSkidding() {
        return terrain.surfaceType >= 2;
    }

    /** Both cars lose an eighth of their speed in the crash. */
    public final void onCollision(Car a, Car b) {
        // For example, a speed of 800 drops to 700.
        a.controller.speed -= a.controller.speed >> 3;
        b.controller.speed -= b.controller.speed >> 3;
    }

    public final void shift(int dx, int dz) {
        // Route and nitro trail move by the same amount, so they stay in place relative to each
        // other.
        route.shift(dx, dz);
        NitroTrail.shiftTrail(dx, dz);
    }

    // ── Drawing ───────────────────────────────────────────────────────

    public final void render(FollowCamera camera, Car viewed, int viewX, int viewZ, long distanceSq) {
        for (int i = 0; i < route.count; i++) {
            route.nodeForward(i).update(true, viewX, viewZ, distanceSq);
        }
    }

    /** Checkpoints close to the view are drawn last, over the cars. */
    public final void renderOverlay(FollowCamera camera, Car viewed) {
        for (int i = 0; i < route.count; i++) {
            route.nodeForward(i).refresh(true);
        }
    }

    public final void drawHud(Graphics g) {
        Racer player = racers[0];
        Car car = player.car;
        RaceHud hud = RaceHud.instance;
        int speed = car.body.updateSpeed();
        hud.drawHud(speed, speed, 999, time, player.lap + 1, laps, player.place, racers.length,
                false, car.controller.engine.isBoosting(), car.controller.braking);
        ProjectedRadar radar = hud.hudState;
        radar.beginDraw(g, car);
        radar.drawPath(route, route.nodeForward(player.next), true);
        // Index 0 is the player, who is not shown as a point.
        for (int i = 1; i < racers.length; i++) {
            radar.drawPoint(racers[i].car.body.position);
        }
        radar.restoreClip();
    }

    /**
     * Off course, the arrow (model 28) turns toward the next checkpoint; a new checkpoint
     * releases its lock.
     */
    public final void updateDirectionHint(int cameraAngle, FollowCamera camera, boolean away, boolean changed) {
        // WRONG_WAY is posted only when the player turns off course, not on every step away.
        if (away && !offCourse) {
            EventBus.post(RaceRules.WRONG_WAY, racers[0].car);
        }
        offCourse = away;
        if (!away) {
            return;
        }
        PathNode next = getNextCheckpoint(racers[0].car);
        FixedVector3D position = racers[0].car.body.position;
        // The y component is 0, so the arrow turns only about the vertical.
        hint.setFacing(next.position.x - position.x, 0, next.position.y - position.z);
        hint.follow(cameraAngle, camera, true, changed);
    }
}
