/*
 * Tests race parts through the shared game the Game helper boots: HUD drawing, nitro, the
 * wrong-way hint, car contact, thrown objects, particles with the shadow, and respawn. Some tests
 * run a real race and wait on the game thread with sleeps, and change its state only while holding
 * the canvas lock. Others build single objects on the flat ground PhysicsTest makes and step them
 * by hand. Private fields and static pools are read by reflection.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The parts of a race: HUD and radar, nitro, wrong-way hint, collisions, effects and respawn. */
public class PartsTest {

    /**
     * Counts pixels whose RGB equals rgb exactly, with alpha masked off, across the whole image.
     */
    private static int countPixels(Image image, int rgb) {
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == rgb) {
                count++;
            }
        }
        return count;
    }

    @Test(timeout = 60000)
    public void theHudShowsTheNeedleTheNitroGaugeAndTheRadarUnderTheSky() throws Exception {
        Game.startRace();
        Image frame = Image.createImage(240, 320);
        RaceHud hud = RaceHud.instance;
        synchronized (Game.canvas) {
            Screen.setGraphics(frame.getGraphics());
            // Nitro 0 with a reset gauge gives the empty gauge, whose grey pixels are the baseline
            // for the filled check.
            hud.nitro = 0;
            hud.resetNitro();
            LevelManager.race.drawHud(frame.getGraphics());
            int emptyGauge = countPixels(frame, 0x636363);
            assertTrue("the red needle", countPixels(frame, 0xff0000) > 0);
            assertTrue("the radar's player mark", countPixels(frame, 0x0000ff) > 0);
            hud.nitro = 10;
            // The gauge fills over repeated draws, so 40 frames are drawn, each on a black clear,
            // before counting.
            for (int i = 0; i < 40; i++) {
                frame.getGraphics().setColor(0);
                frame.getGraphics().fillRect(0, 0, 240, 320);
                LevelManager.race.drawHud(frame.getGraphics());
            }
            assertTrue("the gauge fills with the charges " + emptyGauge + " " + countPixels(frame, 0x636363), countPixels(frame, 0x636363) < emptyGauge / 2);
            Image box = Image.createImage(240, 320);
            new ProjectedRadar().drawIndicator(box.getGraphics(), 100, 100);
            int[] mark = new int[1];
            // A marker drawn at 100,100 is expected to be blue at 118,118, the middle of its box.
            box.getRGB(mark, 0, 1, 118, 118, 1, 1);
            assertEquals("a marker in the middle of its box", 0x0000ff, mark[0] & 0xffffff);
            // Switched to a landscape screen only for the sky and back to portrait before the
            // checks, so later drawing keeps the 240 by 320 layout.
            Screen.init(320, 240, Game.canvas);
            Image wide = Image.createImage(320, 240);
            // A new Graphics draws in black, so a non-zero top pixel shows the sky drew over the
            // fill.
            wide.getGraphics().fillRect(0, 0, 320, 240);
            GameCanvas.drawSky(wide.getGraphics(), new FixedVector3D(0, 0, 4096), 0);
            Screen.init(240, 320, Game.canvas);
            int[] top = new int[320];
            wide.getRGB(top, 0, 320, 0, 0, 320, 1);
            assertTrue("the sky's colour", (top[0] & 0xffffff) != 0);
            assertEquals("the sky's colour across a screen wider than tall", top[0], top[319]);
        }
    }

    @Test(timeout = 60000)
    public void theNitroKeyBurstsACharge() throws Exception {
        Car[] cars = Game.startRace();
        Car car = cars[0];
        synchronized (Game.canvas) {
            for (int i = 1; i < 4; i++) {
                // The other cars are turned off so none can bump the player and spoil the speed
                // check.
                cars[i].active = false;
            }
        }
        Game.waitForGo();
        NitroTrail engine = car.controller.engine;
        // Up is held for 3.5 s to build speed before the burst.
        Game.canvas.keyPressed(-1);
        Thread.sleep(3500);
        engine.boostCharges = 2;
        Game.canvas.keyPressed('5');
        // One press of 5 spends a charge, 2 becoming 1, and the HUD gauge follows it.
        Game.canvas.keyReleased('5');
        Thread.sleep(300);
        assertTrue(engine.isBoosting());
        assertEquals(1, engine.boostCharges);
        assertEquals("the HUD gauge shows the charges", 1, RaceHud.instance.nitro);
        Thread.sleep(400);
        // During the burst the controller's speed passes the car's own top speed.
        assertTrue("boosted past its top speed: " + car.controller.speed, car.controller.speed > car.getSpeed());
        Game.canvas.keyReleased(-1);
    }

    @Test
    public void aBurstLastsASecondAndQueuedChargesChainWithoutAGap() throws Exception {
        Game.boot();
        Ragdoll body = new Car(0).body;
        NitroTrail engine = new NitroTrail();
        // update returns true only on the frame a burst starts, and with no charges none starts.
        assertFalse("no charge, no burst", engine.update(true, false, 75, body));
        for (int i = 0; i < 11; i++) {
            engine.tryActivateBoost();
        }
        // Eleven adds stop at ten charges.
        assertEquals("ten at most", 10, engine.boostCharges);
        assertTrue(engine.update(true, false, 75, body));
        assertEquals(9, engine.boostCharges);
        // A press during a burst returns false but takes a charge at once, 9 becoming 8, and
        // queues it.
        assertFalse("a second press queues", engine.update(true, false, 75, body));
        assertEquals(8, engine.boostCharges);
        int frames = 0;
        while (!engine.update(false, false, 75, body)) {
            frames++;
            assertTrue(engine.isBoosting());
        }
        // Counting the starting frame, the first burst lasts 13 updates of 75 ms; the queued one
        // starts on the next update without a gap.
        assertEquals("the queued charge starts as the first ends", 12, frames);
        assertEquals(8, engine.boostCharges);
        assertEquals(180, engine.scaleBySpeed(160, 200));
        engine.update(true, false, 75, body);
        // The press just before queues another charge; convertReserve ends the burst, and the
        // count is back at 8.
        engine.convertReserve();
        assertFalse(engine.isBoosting());
        assertEquals("a respawn keeps the queued charge", 8, engine.boostCharges);
        NitroTrail.infinite = true;
        engine.update(true, false, 75, body);
        NitroTrail.infinite = false;
        assertEquals("the cheat spends none", 8, engine.boostCharges);
    }

    @Test(timeout = 60000)
    public void offCourseTheArrowPointsToTheNextCheckpoint() throws Exception {
        Car car = Game.startRace()[0];
        Stage race = LevelManager.race;
        FixedVector3D far = new FixedVector3D();
        // The node halfway round the route is placed far from the next checkpoint.
        race.route.nodeForward(race.route.count / 2).getPosition(far);
        synchronized (Game.canvas) {
            car.placeAt(far, 0);
            ((FollowCamera) Game.get(Game.canvas, "camera")).autoFollow = true;
        }
        Thread.sleep(500);
        assertTrue((Boolean) Game.get(race, "offCourse"));
        java.lang.reflect.Field message = Screen.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals(Screen.messages[Strings.WRONG_WAY], message.get(null));
    }

    /**
     * Counts spark slots whose first entry is above zero.
     */
    private static int liveSparks() throws Exception {
        java.lang.reflect.Field f = ParticleSystem.class.getDeclaredField("sparks");
        f.setAccessible(true);
        int[][] sparks = (int[][]) f.get(null);
        int count = 0;
        for (int i = 0; i < sparks.length; i++) {
            count += sparks[i][0] > 0 ? 1 : 0;
        }
        return count;
    }

    @Test(timeout = 60000)
    public void carsThatTouchArePushedApartWithSparks() throws Exception {
        Car[] cars = Game.startRace();
        FixedVector3D place = new FixedVector3D(cars[0].body.position);
        synchronized (Game.canvas) {
            // Sparks are cleared first, so any counted come from this contact.
            ParticleSystem.clearSparks();
            // Car 1 is put 600 to the side of car 0; after 400 ms they are expected more than 1200
            // apart.
            place.x += 600;
            cars[1].placeAt(place, 0);
            cars[0].controller.speed = 400;
        }
        Thread.sleep(400);
        assertTrue("pushed apart", Screen.distance(cars[0].body.position, cars[1].body.position) > 1200);
        assertTrue("sparks", liveSparks() > 0);
        assertTrue("the crash costs speed", cars[0].controller.speed < 400);
    }

    @Test
    public void objectsHitFlyBounceAndBurstAndPostsPushBack() throws Exception {
        Game.boot();
        Terrain flat = PhysicsTest.flatGround(0);
        PathNode.track = flat;
        Projectile object = new Projectile(4000, 4000, 0, 0, false, flat);
        Creature body = new Creature(1);
        Limb limb = new Limb(1, 0, 0, 0, 0);
        body.setSegment(0, limb);
        body.tag = 900;
        // Two moves make a body travelling 1100 in x toward the object, which the hit needs.
        body.moveTo(new FixedVector3D(2500, 400, 4000));
        body.moveTo(new FixedVector3D(3600, 400, 4000));
        // The hit returns 8, and the body's limb is pushed back toward negative x.
        assertEquals(8, object.collide(body));
        assertTrue("the car is pushed back", limb.offset.x < 0);
        // Each landing bounces it and uses a step of its fuse; the last one bursts it.
        assertEquals(2, Game.get(object, "fuseTimer"));
        // One update uses a step of the fuse, 2 becoming 1.
        object.update(flat);
        assertEquals(1, Game.get(object, "fuseTimer"));
        for (int i = 0; i < 200; i++) {
            object.update(flat);
        }
        assertTrue("it flew off", object.getPosition().x > 4500);
        assertEquals(Boolean.TRUE, Game.get(object, "finished"));
        synchronized (Game.canvas) {
            // The tumble on all three axes turns IDENTITY itself: a quarter turn on x after one on z.
            MatrixTransform.IDENTITY.setRotation(1024, 0, 1024);
            FixedVector3D turned = MatrixTransform.IDENTITY.transformed(new FixedVector3D(4096, 0, 0));
            assertEquals(4096, turned.z, 2);
        }

        // A gentle knock lands it slowly and lying flat: it comes to rest whole.
        Projectile crate = new Projectile(4000, 8000, 3, 0, false, flat);
        body.moveTo(new FixedVector3D(3080, 350, 8000));
        body.moveTo(new FixedVector3D(3100, 350, 8000));
        assertEquals(8, crate.collide(body));
        for (int i = 0; i < 50; i++) {
            crate.update(flat);
        }
        assertEquals(Boolean.FALSE, Game.get(crate, "active"));
        assertEquals(Boolean.FALSE, Game.get(crate, "finished"));
        // After 50 updates the crate stops, stays whole and rests within 40 of 350.
        assertEquals("resting on the ground", 350, crate.getPosition().y, 40);

        Marker post = new Marker();
        post.setPosition(0, 0, 0);
        post.radius = 300;
        ((Cylinder) post).height = 2000;
        Creature car = new Creature(1);
        Limb wheel = new Limb(1, 0, 0, 0, 0);
        car.setSegment(0, wheel);
        car.tag = 900;
        car.moveTo(new FixedVector3D(1000, 0, 0));
        // Contact with the post returns 4 and pushes the wheel away from it, toward positive x.
        assertEquals(4, post.collide(car));
        assertTrue(wheel.offset.x > 0);
        assertTrue("a post blocks", post.isBlocking());
    }

    @Test(timeout = 60000)
    public void effectsLiveTheirTimeAndTheShadowLiesOnTheGround() throws Exception {
        Car car = Game.startRace()[0];
        synchronized (Game.canvas) {
            // The pool is emptied first, so exactly the three burst particles are counted.
            ParticleSystem.deactivateAll();
            ParticleSystem.burst(car.body.position, 500, 3, 1);
            car.prepareDraw();
        }
        java.lang.reflect.Field pool = ParticleSystem.class.getDeclaredField("pool");
        pool.setAccessible(true);
        int[][] particles = (int[][]) pool.get(null);
        int alive = 0;
        for (int i = 0; i < particles.length; i++) {
            // Each particle's first slot is its live count, so the sum is the number alive.
            alive += particles[i][0];
        }
        assertEquals(3, alive);
        Thread.sleep(2000);
        alive = 0;
        for (int i = 0; i < particles.length; i++) {
            alive += particles[i][0];
        }
        assertEquals("gone after their life", 0, alive);
        MatrixTransform shadow = (MatrixTransform) Game.get(Game.get(car, "shadow"), "transform");
        FixedVector3D center = new FixedVector3D();
        car.body.getCenter(center);
        // The shadow's y translation should sit 16 above the ground under the car's centre, within
        // 64.
        assertEquals(PathNode.track.heightAt(center.x, center.z) + 16, shadow.transform.m13, 64);
        assertEquals("level 1 has no colour overlay", false, GameCanvas.overlayActive);
    }

    @Test(timeout = 60000)
    public void theRespawnKeyPutsTheCarBackOnTheRouteFacingAlongIt() throws Exception {
        Car car = Game.startRace()[0];
        Game.waitForGo();
        Stage race = LevelManager.race;
        Game.driveToNextCheckpoint(car);
        FixedVector3D off = new FixedVector3D(car.body.position);
        // 9000 off to the side and turned, so respawn has to move the car and turn it back.
        off.x += 9000;
        synchronized (Game.canvas) {
            car.placeAt(off, 512);
            car.controller.engine.boostCharges = 3;
        }
        // The star key respawns: within 2500 of the previous checkpoint, facing within 300 of the
        // direction from it to the next.
        Game.press('*');
        FixedVector3D previous = new FixedVector3D();
        race.getPreviousCheckpoint(car).getPosition(previous);
        FixedVector3D next = new FixedVector3D();
        race.getNextCheckpoint(car).getPosition(next);
        assertTrue("back at the checkpoint", Screen.distance(previous, car.body.position) < 2500);
        int along = Screen.atan2(next.x - previous.x, next.z - previous.z);
        int facing = Screen.atan2(car.body.axisX.x, car.body.axisX.z);
        assertTrue("facing along the route: " + Screen.wrapAngle(facing - along), Math.abs(Screen.wrapAngle(facing - along)) < 300);
        // Respawn keeps the three charges but leaves no burst running.
        assertEquals("its charges kept", 3, car.controller.engine.boostCharges);
        assertFalse(car.controller.engine.isBoosting());
    }
}
