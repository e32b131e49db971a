/*
 * Checks Screen's static fixed-point helpers on exact values, that its random range includes both
 * ends, and that its pools return the most recently released object first, reset.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Screen's fixed-point math (4096 = 1.0, 4096 = one turn), random range and pools. */
public class ScreenTest {

    @Test
    public void fixedPointMath() {
        // A quarter turn, 1024, gives sin 1.0, and a full turn, 4096, gives cos 1.0.
        assertEquals(4096, Screen.sin(1024));
        assertEquals(4096, Screen.cos(4096));
        assertEquals(1024, Screen.arcCos(0));
        // An input past -1.0 still gives a half turn, 2048.
        assertEquals(2048, Screen.arcCos(-5000));
        assertEquals(1024, Screen.atan2(4096, 0));
        // The arguments go as atan2(x, z): (-100, 100) is an eighth turn below zero, which comes
        // back as 4096 - 512 = 3584.
        assertEquals("the sky's heading with x < 0", 3584, Screen.atan2(-100, 100));
        assertEquals(2048, Screen.atan2(0, -7));
        // 16384 is 4.0, whose square root 2.0 is 8192; likewise 0.5 squared, power(2048, 2), is
        // 0.25, 1024.
        assertEquals(8192, Screen.sqrtFixed(16384));
        assertEquals(1024, Screen.power(2048, 2));
        assertEquals(640, Screen.curve(1024));
        assertEquals(7, Screen.clamp(99, 0, 7));
        // The differences (3, 5, 3) give an approximate distance of 5.
        assertEquals(5, Screen.approxDistance(new FixedVector3D(1, 2, 3), new FixedVector3D(-2, 7, 0)));
    }

    @Test
    public void randomRangeIncludesBothEnds() {
        boolean low = false, high = false;
        // Two hundred draws from three values make it very unlikely that either end goes unseen by
        // chance.
        for (int i = 0; i < 200; i++) {
            int value = Screen.randomRange(3, 5);
            assertTrue(value >= 3 && value <= 5);
            low |= value == 3;
            high |= value == 5;
        }
        assertTrue(low && high);
    }

    @Test
    public void poolsHandBackTheSameObjectsInReverseOrder() {
        FixedVector3D a = Screen.obtainVectorOf(1, 2, 3);
        FixedVector3D b = Screen.obtainVectorCopy(a);
        assertNotSame(a, b);
        assertEquals(3, b.z);
        // b is released before a, so the next obtain must hand back a, with x reset from 1 to 0.
        Screen.releaseVector(b);
        Screen.releaseVector(a);
        FixedVector3D again = Screen.obtainVector();
        assertSame(a, again);
        assertEquals(0, again.x);
        Screen.releaseVector(again);

        Vec2 p = Screen.obtainVec2Of(5, 6);
        Vec2 q = Screen.obtainVec2Copy(p);
        assertEquals(6, q.y);
        Screen.releaseVec2(q);
        Screen.releaseVec2(p);
        assertSame(p, Screen.obtainVec2());
        Screen.releaseVec2(p);

        MatrixTransform m = Screen.obtainMatrix();
        m.setTranslation(1, 2, 3);
        Screen.releaseMatrix(m);
        MatrixTransform n = Screen.obtainMatrix();
        assertSame(m, n);
        // A matrix taken again from the pool has its translation cleared.
        assertEquals(0, n.transform.m03);
        Screen.releaseMatrix(n);
    }
}
