/*
 * Tests the computer driver on a flat stage whose three-node path runs straight up the z axis. The
 * chaser helper builds the stage, and each test then drives the controller of car 1 through
 * update(75, keys). The checks cover its speed cap, braking when it may not drive, slowing near a
 * checkpoint on loose ground, and the turn it takes when stuck. Private controller fields are read
 * by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The computer driver's rules: its speed cap, slowing when it may not drive, and the stuck turn. */
public class ChaserTest {

    /**
     * Builds a fresh stage each call, so tests never share controller state, although Game.boot
     * and PathNode.track are static and stay set between tests.
     */
    private static Chaser chaser(int speedLevel, int gripMask) throws Exception {
        Game.boot();
        Terrain flat = PhysicsTest.flatGround(0);
        // Set before the nodes are spawned and the stage is set up, so those steps already see the
        // flat terrain.
        PathNode.track = flat;
        PathNode[] nodes = {PathNode.spawnAt(1024, 1024), PathNode.spawnAt(1024, 200000), PathNode.spawnAt(1024, 400000)};
        Stage stage = new Stage(0, new Path(nodes), 3, speedLevel, gripMask, 0);
        // Five cars are made and handed to setup with an empty four-slot array; the test relies on
        // car 1 getting a Chaser controller.
        Car[] all = new Car[5];
        for (int i = 0; i < 5; i++) {
            all[i] = new Car(i);
        }
        stage.setup(0, new Car[4], all, flat, null);
        // Set after setup so the controller starts in the racing phase rather than whatever phase
        // setup leaves.
        stage.phase = Stage.PHASE_RACE;
        return (Chaser) all[1].controller;
    }

    /**
     * Throws if the name is missing or the field is not an int, which fails the test instead of
     * reading a wrong value.
     */
    private static int field(Chaser chaser, String name) throws Exception {
        java.lang.reflect.Field f = Chaser.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(chaser);
    }

    @Test
    public void speedRisesToTheCapOfItsSpeedLevelAndFallsWhenItMayNotDrive() throws Exception {
        Chaser chaser = chaser(2, 0);
        KeyInput keys = new KeyInput();
        // 200 frames of 75 are enough to reach a steady speed, so the check below sees the cap and
        // not the climb.
        for (int i = 0; i < 200; i++) {
            chaser.update(75, keys);
        }
        // Speed level 2 caps speed at 3328/4096 of the car's own top speed; a top speed of 4096
        // would give 3328.
        assertEquals(chaser.entity.getSpeed() * 3328 >> 12, chaser.speed);
        assertFalse(chaser.braking);
        chaser.steer = 300;
        // In the start phase the car may not drive: each frame takes 24 off the speed and steering
        // falls 200 toward straight, so 300 becomes 100 and then 0.
        chaser.stage.phase = Stage.PHASE_START;
        int speed = chaser.speed;
        chaser.update(75, keys);
        assertTrue(chaser.braking);
        assertEquals(speed - 24, chaser.speed);
        assertEquals(100, chaser.steer);
        chaser.update(75, keys);
        assertEquals("steering snaps to straight", 0, chaser.steer);
    }

    @Test
    public void onGripLevelsATargetOffToTheSideLimitsTheSpeed() throws Exception {
        // Grip mask 1<<4 sets bit 4, the same number as the speed level, which turns on the
        // side-target speed limit.
        Chaser chaser = chaser(4, 1 << 4);
        Car car = chaser.entity;
        FixedVector3D place = new FixedVector3D(car.body.position);
        // Facing across the route: the next checkpoint lies square to one side.
        car.placeAt(place, -2048);
        KeyInput keys = new KeyInput();
        for (int i = 0; i < 200; i++) {
            chaser.update(75, keys);
        }
        // With the checkpoint square to one side, speed is held at 512 and steering at full lock
        // of 400. This is below the level-4 cap of getSpeed()*4224>>12, which the last assert
        // proves is higher.
        assertEquals(512, chaser.speed);
        assertEquals(400, Math.abs(chaser.steer));
        assertTrue(car.getSpeed() * 4224 >> 12 > 512);
    }

    @Test
    public void closeToItsCheckpointOnLooseGroundItSlowsAndBrakes() throws Exception {
        Chaser chaser = chaser(4, 1 << 4);
        // Surface type 2 is set on the shared track after setup, for the next update to read.
        PathNode.track.surfaceType = 2;
        // 3000 short of the second node at z 200000.
        FixedVector3D place = new FixedVector3D(1024, 0, 197000);
        chaser.entity.placeAt(place, 0);
        chaser.speed = 512;
        chaser.update(75, new KeyInput());
        assertTrue(chaser.braking);
        // One frame from 512 takes 15 plus 36 off, leaving 461, and sets braking.
        assertEquals(512 - 15 - 36, chaser.speed);
    }

    /** Frames of the race loop's driving step for a computer car held in place by scenery. */
    private static void drive(Chaser chaser, KeyInput keys, int frames) {
        for (int i = 0; i < frames; i++) {
            chaser.entity.beginUpdate();
            chaser.update(75, keys);
            chaser.entity.applyInput();
            // Flag bit 4 is set after each frame, the scenery hold the drive helper's comment
            // names, so the next frame sees the car held.
            chaser.entity.stateFlags |= 4;
        }
    }

    @Test
    public void aCarStuckWhileAcceleratingTurnsAsideForAWhileThenRespawns() throws Exception {
        // Timeline: frame 1 accelerates, frames 2 to 7 keep turnDirection 0, frame 8 picks +1 or
        // -1. That side holds through frame 21 and is dropped on frame 22. Respawn is not yet
        // wanted then, but is after 20 more frames.
        Chaser chaser = chaser(1, 0);
        Car car = chaser.entity;
        KeyInput keys = new KeyInput();
        drive(chaser, keys, 1);
        assertTrue("driving on", car.accelerating);
        drive(chaser, keys, 6);
        assertEquals(0, field(chaser, "turnDirection"));
        drive(chaser, keys, 1);
        int direction = field(chaser, "turnDirection");
        assertTrue(direction == 1 || direction == -1);
        drive(chaser, keys, 13);
        assertEquals("kept while stuck", direction, field(chaser, "turnDirection"));
        drive(chaser, keys, 1);
        assertEquals("dropped past 60", 0, field(chaser, "turnDirection"));
        assertFalse(car.wantsRespawn(keys));
        drive(chaser, keys, 20);
        assertTrue("stuck too long", car.wantsRespawn(keys));
    }
}
