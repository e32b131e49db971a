/*
 * Tests the body physics the cars use: Limb Verlet steps and lifting onto terrain, Joint springs,
 * hinges and bars, Creature contact, Cylinder posts, and capsule sweeps. Each test builds small
 * bodies, steps or solves them once, and checks positions against numbers worked out by hand. The
 * flatGround helper is shared with the other tests, which stand stages on it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Limb, Joint, Creature and CollisionHelper: the rules the car bodies rest on. */
public class PhysicsTest {

    /**
     * Fills 16 height bytes with one value to make level ground; the other tests reuse it.
     */
    static Terrain flatGround(int height) {
        TerrainMap map = new TerrainMap();
        map.setSize(4, 1);
        for (int i = 0; i < 16; i++) {
            map.heights[i] = (byte) height;
        }
        Terrain terrain = new Terrain();
        terrain.setMap(map);
        return terrain;
    }

    @Test
    public void limbVerletStepKeepsVelocityScaledByDtAndDropsItOnZeroDelta() {
        // From rest at 0, moving to 100 makes a velocity of 100. A step with dt 4096 adds all of
        // it (200), and dt 2048 adds half (250).
        Limb limb = new Limb(1, 0, 0, 0, 10);
        limb.position.x = 100;
        limb.update(1, 4096, null);
        assertEquals(200, limb.position.x);
        limb.update(1, 2048, null);
        assertEquals(250, limb.position.x);
        // A step with 0 moves nothing and drops the offset and the stored motion, so the next full
        // step stays at 250.
        limb.offset.set(0, 7, 0);
        limb.update(0, 4096, null);
        assertEquals(250, limb.position.x);
        assertEquals(0, limb.position.y);
        limb.update(1, 4096, null);
        assertEquals("motion dropped, next step starts at rest", 250, limb.position.x);

        // First argument 0 makes a fixed limb that a step leaves in place.
        Limb fixed = new Limb(0, 5, 5, 5, 10);
        fixed.position.x = 100;
        fixed.update(1, 4096, null);
        assertEquals(100, fixed.position.x);
    }

    @Test
    public void limbIsLiftedOntoTheGround() {
        Terrain ground = flatGround(10);
        Limb limb = new Limb(1, 3000, 0, 3000, 100);
        limb.update(1, 4096, ground);
        // Height byte 10 gives ground at 640, and the limb rests its radius of 100 above it.
        assertEquals(640 + 100, limb.position.y);
        Limb above = new Limb(1, 3000, 5000, 3000, 100);
        above.update(1, 4096, ground);
        assertEquals(5000, above.position.y);
    }

    @Test
    public void springsRestoreRestLengthAndLeversPullHalfTheOffset() {
        Limb a = new Limb(1, 0, 0, 0, 0);
        Limb b = new Limb(1, 1000, 0, 0, 0);
        Joint spring = Joint.createSpring(a, b, 4096);
        b.position.x = 1200;
        // Stiffness 4096 removes the whole 200 stretch, moving each end 100.
        spring.solve();
        assertEquals(1000, b.position.x - a.position.x, 2);
        assertEquals(100, a.position.x, 2);

        Joint soft = Joint.createSpring(a, b, 1024);
        b.position.x += 100;
        soft.solve();
        int gap = b.position.x - a.position.x;
        assertTrue("soft spring corrects part of a small stretch: " + gap, gap > 1000 && gap < 1100);
        // Under 256 apart, its quarter length squared rounds to zero.
        b.position.x = a.position.x + 200;
        Joint shortSpring = Joint.createSpring(a, b, 2048);
        b.position.x += 100;
        shortSpring.solve();
        assertEquals(200, b.position.x - a.position.x, 2);

        Limb p = new Limb(1, 0, 0, 0, 0);
        Limb q = new Limb(1, 0, 0, 0, 0);
        Limb r = new Limb(0, 0, 400, 0, 0);
        // With stiffness 4096 the hinge moves p and q apart by half the fixed limb's 400 offset:
        // to -200 and 200.
        Joint.createHinge(p, q, r, 4096).solve();
        assertEquals(-200, p.position.y);
        assertEquals(200, q.position.y);

        Limb c = new Limb(1, 0, 0, 0, 0);
        Limb d = new Limb(0, 0, -300, 0, 0);
        Joint bar = Joint.createBar(c, d);
        c.position.set(50, 60, 70);
        MatrixTransform turn = new MatrixTransform();
        turn.setRotation(0, 0, 2048);
        // A half turn of 2048 about z flips d's -300 offset to +300 from c, giving x 50 and y 360.
        bar.apply(turn);
        assertEquals(50, d.position.x, 1);
        assertEquals(360, d.position.y, 1);
    }

    private static Creature body(int x, int z, int tag, Limb limb) {
        Creature creature = new Creature(1);
        creature.setSegment(0, limb);
        creature.tag = tag;
        // Moved twice to one spot so the body starts from there with no pending move.
        creature.moveTo(new FixedVector3D(x, 0, z));
        creature.moveTo(new FixedVector3D(x, 0, z));
        return creature;
    }

    @Test
    public void bodiesInContactArePushedApart() {
        Limb left = new Limb(1, 0, 0, 0, 0);
        Limb right = new Limb(1, 150, 0, 0, 0);
        Creature a = body(0, 0, 100, left);
        Creature b = body(150, 0, 100, right);
        // Tags of 100 act as radii: 150 apart overlaps, while the 200 apart below only touches and
        // gives no contact.
        int[] result = a.checkContact(b);
        assertTrue(Creature.hasResult(result));
        assertTrue(a.resolveContact(b, result));
        assertTrue(left.offset.x < 0);
        assertTrue(right.offset.x > 0);
        // The two pushes are equal and opposite, within 1.
        assertEquals(-left.offset.x, right.offset.x, 1);
        // However short the gap, the contact point lies one radius out from the larger body.
        assertTrue(Creature.hasResult(a.checkContact(body(1, 1, 50, new Limb(1, 0, 0, 0, 0)))));
        FixedVector3D point = new FixedVector3D();
        Creature.loadResultPoint(point);
        assertEquals(100, Screen.distance(point, a.position), 2);

        Creature far = body(200, 0, 100, new Limb(1, 0, 0, 0, 0));
        assertFalse("touching exactly is no contact", Creature.hasResult(a.checkContact(far)));
        assertFalse(a.collideWithBody(far, true));
        assertTrue(a.collideWithBody(b, true));
    }

    @Test
    public void cylinderPushesSidewaysWithinItsHeight() {
        Cylinder post = new Cylinder();
        post.radius = 100;
        post.height = 1000;
        post.setPosition(0, 0, 0);
        Limb limb = new Limb(1, 0, 0, 0, 0);
        Creature creature = body(150, 0, 100, limb);
        // Post radius 100 plus body 100 overlaps at 150, so the push is straight out along x with
        // no z.
        assertTrue(creature.collideWithCylinder(post));
        assertTrue(limb.offset.x > 0);
        assertEquals(0, limb.offset.z);

        // At height 1200 the body is above the 1000-high post and is not pushed.
        creature.moveTo(new FixedVector3D(150, 1200, 0));
        assertFalse("above the post", creature.collideWithCylinder(post));
    }

    @Test
    public void capsuleSweepStopsAMoveThroughAWallAndKeepsTheSlide() {
        Limb limb = new Limb(1, 0, 0, 0, 0);
        Creature creature = body(0, 0, 100, limb);
        creature.moveTo(new FixedVector3D(300, 0, 1000));
        FixedVector3D wallStart = new FixedVector3D(-2000, 0, 500);
        FixedVector3D wallEnd = new FixedVector3D(2000, 0, 500);
        // The move from z 0 to 1000 crosses the wall at z 500 and is stopped; x keeps the 300
        // slide.
        assertTrue(creature.collideWithCapsule(wallStart, wallEnd, 2000, true));
        // The move restarts from the previous place with the part into the wall taken out.
        assertEquals(0, creature.position.z, 2);
        assertEquals(300, creature.position.x, 2);
        assertEquals(-1000, limb.position.z, 2);

        Creature clear = body(0, 0, 100, new Limb(1, 0, 0, 0, 0));
        clear.moveTo(new FixedVector3D(0, 0, 300));
        // A move to z 300 stops short of the wall and is kept whole.
        assertFalse(clear.collideWithCapsule(wallStart, wallEnd, 2000, true));
        assertEquals(300, clear.position.z);
    }
}
