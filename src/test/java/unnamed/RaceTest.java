/*
 * Runs the race end to end in the headless game through the Game helper. Each test starts with
 * Game.startRace, which returns four cars with the player's at index 0, and five of the six then
 * wait for Game.waitForGo before reading or driving. Private fields and methods are reached by
 * reflection through Game.get and Game.call. Direct edits of positions are made while holding
 * Game.canvas's monitor, since the race keeps running on its own thread during the test.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The race end to end in the headless game: start, driving, opponents, progress and finish. */
public class RaceTest {

    @Test(timeout = 60000)
    public void levelChoiceStartsARaceWithFourCarsAtTheStart() throws Exception {
        // Level 0 is the race started here; before the go signal the mode is 2 and isRaceRunning
        // is false, and after it the mode becomes 1.
        Car[] cars = Game.startRace();
        Stage race = LevelManager.race;
        assertEquals(0, race.level);
        assertEquals("the camera eases in", 2, RaceRules.mode);
        assertSame(cars[0], Game.get(Game.canvas, "playerCar"));
        FixedVector3D start = new FixedVector3D();
        // Node 0 going forward is the start node, and each of the four cars must be active and
        // within 12000 units of it.
        race.route.nodeForward(0).getPosition(start);
        for (int i = 0; i < 4; i++) {
            assertTrue(cars[i].active);
            // Only the player's car at index 0 has an Actor controller; cars 1 to 3 are driven by
            // Chaser.
            assertEquals(i == 0 ? Actor.class : Chaser.class, cars[i].controller.getClass());
            assertTrue("near the start", Screen.distance(cars[i].body.position, start) < 12000);
        }
        assertFalse(race.isRaceRunning());
        Game.waitForGo();
        assertEquals("then it follows", 1, RaceRules.mode);
    }

    @Test(timeout = 60000)
    public void theThrottleDrivesTheCarForwardAndTheKeysSteerIt() throws Exception {
        Car car = Game.startRace()[0];
        Game.waitForGo();
        // The car's axisX is copied at the go signal as its facing, so later turns are measured
        // against this heading.
        FixedVector3D forward = new FixedVector3D(car.body.axisX);
        int heading = Screen.atan2(forward.x, forward.z);
        // GameCanvas adds up the player's motion apart from the world's recentring.
        int x = ((Integer) Game.get(Game.canvas, "posX")).intValue();
        int z = ((Integer) Game.get(Game.canvas, "posZ")).intValue();
        // Key -1 is the throttle: after 1.5 s the speed must exceed 100 and the motion projected
        // on the old facing must exceed 4000.
        Game.canvas.keyPressed(-1);
        Thread.sleep(1500);
        FixedVector3D moved = new FixedVector3D(((Integer) Game.get(Game.canvas, "posX")).intValue() - x, 0,
                ((Integer) Game.get(Game.canvas, "posZ")).intValue() - z);
        assertTrue("speed " + car.controller.speed, car.controller.speed > 100);
        assertTrue("moved forward " + moved.dot(forward), moved.dot(forward) > 4000);
        Game.canvas.keyPressed(-4);
        Thread.sleep(600);
        Game.canvas.keyReleased(-4);
        Game.canvas.keyReleased(-1);
        // wrapAngle keeps the heading difference correct across the wrap at one turn, and a right
        // turn with key -4 shows as a drop of more than 100 units.
        int turned = Screen.wrapAngle(Screen.atan2(car.body.axisX.x, car.body.axisX.z) - heading);
        assertTrue("turned right: " + turned, turned < -100);
        FollowCamera camera = (FollowCamera) Game.get(Game.canvas, "camera");
        // Holding '0' sets the follow camera rotating to look back.
        Game.canvas.keyPressed('0');
        Thread.sleep(300);
        assertTrue("looks back", camera.rotating);
        Game.canvas.keyReleased('0');
    }

    @Test(timeout = 60000)
    public void theWorldRecentresWhenTheCameraNearsItsEdge() throws Exception {
        Car[] cars = Game.startRace();
        Terrain terrain = PathNode.track;
        FollowCamera camera = (FollowCamera) Game.get(Game.canvas, "camera");
        // The camera is put 100 units past half the world size, so recenterWorld shifts the world
        // by one worldSize along x: a car at x ends at x - worldSize.
        int half = terrain.worldSize >> 1;
        synchronized (Game.canvas) {
            int x = cars[1].body.position.x;
            int nodeX = LevelManager.race.route.nodeForward(0).position.x;
            int height = terrain.heightAt(cars[1].body.position.x, cars[1].body.position.z);
            ParticleSystem.clearSparks();
            // One spark is spawned so its stored row can be read back by reflection; indices 1 and
            // 4 are compared as the x of its two ends.
            ParticleSystem.spawnSparks(new FixedVector3D(1000, 0, 0), new FixedVector3D(1000, 0, 0));
            java.lang.reflect.Field sparks = ParticleSystem.class.getDeclaredField("sparks");
            sparks.setAccessible(true);
            int[] spark = ((int[][]) sparks.get(null))[0];
            camera.position.x = half + 100;
            ObstacleChecker obstacles = (ObstacleChecker) Game.get(Game.canvas, "obstacles");
            Obstacle[] scenery = (Obstacle[]) Game.get(obstacles, "actors");
            FenceStrip strip = (FenceStrip) scenery[1];
            int stripX = strip.getPosition().x;
            Game.call(Game.canvas, "recenterWorld");
            // An obstacle update after the shift must not pull the fence strip back to where it
            // was.
            obstacles.update(75);
            assertEquals("a strip stays moved", stripX - terrain.worldSize, strip.getPosition().x);
            assertTrue("a spark's two ends move together", spark[1] < -100000 && Math.abs(spark[1] - spark[4]) <= 400);
            assertEquals(x - terrain.worldSize, cars[1].body.position.x);
            assertEquals(nodeX - terrain.worldSize, LevelManager.race.route.nodeForward(0).position.x);
            // The ground repeats with a period of worldSize, so the shifted car stands at the same
            // height.
            assertEquals("the ground repeats", height, terrain.heightAt(cars[1].body.position.x, cars[1].body.position.z));
            // With the camera at x 0 it is well inside the half size, so a second recentre moves
            // nothing.
            camera.position.x = 0;
            x = cars[1].body.position.x;
            Game.call(Game.canvas, "recenterWorld");
            assertEquals("inside, nothing moves", x, cars[1].body.position.x);
        }
    }

    @Test(timeout = 60000)
    public void computerCarsRaceTheRoute() throws Exception {
        final Car[] cars = Game.startRace();
        Game.waitForGo();
        // Cars that touch while driving on turn aside for a while, so the pack takes its time.
        Game.waitFor("each computer car to pass two checkpoints", new Game.Check() {
            public boolean ok() {
                boolean all = true;
                for (int i = 1; i < 4; i++) {
                    all &= LevelManager.race.getStatus(cars[i]).progress >= 2;
                }
                return all;
            }
        }, 16000);
    }

    @Test(timeout = 60000)
    public void checkpointsCountInOrderAndLapsAndPlacesFollow() throws Exception {
        Car car = Game.startRace()[0];
        Game.waitForGo();
        Stage race = LevelManager.race;
        Racer me = race.getStatus(car);
        // The active gate's two posts stand on either side of the route.
        Vec2 gate = race.route.nodeForward(1).position;
        Vec2 next = race.route.nodeForward(2).position;
        Cylinder[] posts = (Cylinder[]) Game.get(race.route.nodeForward(1), "posts");
        double[] side = new double[2];
        for (int i = 0; i < 2; i++) {
            // A cross product divided by the length of gate to next gives each post's signed
            // distance from that line, with Vec2.y as the world z; opposite signs mean opposite
            // sides.
            side[i] = ((double) (posts[i].position.x - gate.x) * (next.y - gate.y) - (double) (posts[i].position.z - gate.y) * (next.x - gate.x))
                    / Math.hypot(next.x - gate.x, next.y - gate.y);
        }
        assertTrue("posts on either side: " + side[0] + " " + side[1], side[0] * side[1] < 0 && Math.abs(side[0]) > 4000 && Math.abs(side[1]) > 4000);
        // At the start the next checkpoint is node 1 and the previous is node 0.
        assertSame(race.route.nodeForward(1), race.getNextCheckpoint(car));
        assertSame(race.route.nodeForward(0), race.getPreviousCheckpoint(car));
        // A checkpoint out of order does not count.
        FixedVector3D far = new FixedVector3D();
        race.route.nodeForward(4).getPosition(far);
        synchronized (Game.canvas) {
            // Jumping straight to node 4 skips nodes 1 to 3, so progress must stay 0.
            car.placeAt(far, 0);
        }
        Thread.sleep(300);
        assertEquals(0, me.progress);
        // Driving through route.count checkpoints makes one lap, which sets lap to 1 and, with the
        // player first, place to 1.
        for (int i = 0; i < race.route.count; i++) {
            Game.driveToNextCheckpoint(car);
        }
        assertEquals(race.route.count, me.progress);
        assertEquals(1, me.lap);
        assertEquals("ahead of every computer car", 1, me.place);
        assertTrue("the race time runs", Game.get(race, "time") instanceof Integer && ((Integer) Game.get(race, "time")).intValue() > 0);
        // A node moving towards its destination, one way and then the other.
        PathNode node = PathNode.spawnAt(0, 0);
        java.lang.reflect.Field active = PathNode.class.getDeclaredField("active");
        active.setAccessible(true);
        // The node's active field is a byte set to 1 by reflection, as isApproaching is only
        // tested on an active node.
        active.setByte(node, (byte) 1);
        Vec2 destination = new Vec2();
        destination.set(5000, 0);
        node.setDestination(destination);
        // From a node at the origin and a destination at x 5000, a motion of +100 along x points
        // towards it and -100 away.
        assertTrue(node.isApproaching(100, 0));
        assertFalse(node.isApproaching(-100, 0));
    }

    @Test(timeout = 90000)
    public void finishingShowsTheResultsAndOpensTheNextLevel() throws Exception {
        Car car = Game.startRace()[0];
        Game.waitForGo();
        Racer me = LevelManager.race.getStatus(car);
        // The whole race is driven checkpoint by checkpoint until finished, which is why this test
        // has a longer timeout.
        while (!me.finished) {
            Game.driveToNextCheckpoint(car);
        }
        // State 5 is the finish, where the camera mode is also 5, level 1 is unlocked and level
        // 0's best place is 1.
        Game.waitFor("the finish", new Game.Check() { public boolean ok() throws Exception { return Game.state() == 5; } }, 3000);
        assertEquals("the camera lifts", 5, RaceRules.mode);
        assertTrue(LevelManager.isUnlocked(1));
        assertEquals(1, LevelManager.bestPlace(0));
        assertFalse("no unfinished race is kept", LevelManager.hasSaveData());
        // Key -7 leads from the finish to state 4, the results; key -5 then returns to the main
        // menu.
        Game.press(-7);
        Game.waitFor("the results", new Game.Check() { public boolean ok() throws Exception { return Game.state() == 4; } }, 3000);
        assertEquals(RaceSession.RESULTS, Game.session.current);
        Game.press(-5);
        assertEquals(RaceSession.MAIN, Game.session.current);
    }
}
