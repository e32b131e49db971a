package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The computer driver's rules: its speed cap, slowing when it may not drive, and the stuck turn. */
public class ChaserTest {

    private static Chaser chaser(int speedLevel, int gripMask) throws Exception {
        Game.boot();
        Terrain flat = PhysicsTest.flatGround(0);
        PathNode.track = flat;
        PathNode[] nodes = {PathNode.spawnAt(1024, 1024), PathNode.spawnAt(1024, 200000), PathNode.spawnAt(1024, 400000)};
        Stage stage = new Stage(0, new Path(nodes), 3, speedLevel, gripMask, 0);
        Car[] all = new Car[5];
        for (int i = 0; i < 5; i++) {
            all[i] = new Car(i);
        }
        stage.setup(0, new Car[4], all, flat, null);
        stage.phase = Stage.PHASE_RACE;
        return (Chaser) all[1].controller;
    }

    private static int field(Chaser chaser, String name) throws Exception {
        java.lang.reflect.Field f = Chaser.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(chaser);
    }

    @Test
    public void speedRisesToTheCapOfItsSpeedLevelAndFallsWhenItMayNotDrive() throws Exception {
        Chaser chaser = chaser(2, 0);
        KeyInput keys = new KeyInput();
        for (int i = 0; i < 200; i++) {
            chaser.update(75, keys);
        }
        assertEquals(chaser.entity.getSpeed() * 3328 >> 12, chaser.speed);
        assertFalse(chaser.braking);
        chaser.steer = 300;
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
        Chaser chaser = chaser(4, 1 << 4);
        Car car = chaser.entity;
        FixedVector3D place = new FixedVector3D(car.body.position);
        // Facing across the route: the next checkpoint lies square to one side.
        car.placeAt(place, -2048);
        KeyInput keys = new KeyInput();
        for (int i = 0; i < 200; i++) {
            chaser.update(75, keys);
        }
        assertEquals(512, chaser.speed);
        assertEquals(400, Math.abs(chaser.steer));
        assertTrue(car.getSpeed() * 4224 >> 12 > 512);
    }

    @Test
    public void aCarStuckWhileAcceleratingTurnsAsideForAWhile() throws Exception {
        Chaser chaser = chaser(1, 0);
        Car car = chaser.entity;
        KeyInput keys = new KeyInput();
        car.accelerating = true;
        car.stateFlags |= 4;
        for (int i = 0; i < 6; i++) {
            chaser.update(75, keys);
        }
        assertEquals(0, field(chaser, "turnDirection"));
        chaser.update(75, keys);
        int direction = field(chaser, "turnDirection");
        assertTrue(direction == 1 || direction == -1);
        for (int i = 0; i < 13; i++) {
            chaser.update(75, keys);
        }
        assertEquals("kept while stuck", direction, field(chaser, "turnDirection"));
        chaser.update(75, keys);
        assertEquals("dropped past 60", 0, field(chaser, "turnDirection"));
    }
}
