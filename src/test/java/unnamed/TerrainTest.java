/*
 * Builds a small TerrainMap by hand to check Terrain's height, normal and clamping queries, and
 * loads a type map resource to check TerrainMap's tile classification, including a resource that
 * does not match the map's size.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Terrain's ground queries over a TerrainMap, and TerrainMap's tile classification. */
public class TerrainTest {

    /**
     * Each row holds the bytes 0, 64, 128, 192 by column, so the ground rises along x only and
     * every row is the same.
     */
    private static Terrain slope() {
        TerrainMap map = new TerrainMap();
        map.setSize(4, 1);
        for (int z = 0; z < 4; z++) {
            for (int x = 0; x < 4; x++) {
                map.heights[x + z * 4] = (byte) (x * 64);
            }
        }
        Terrain terrain = new Terrain();
        terrain.map = map;
        return terrain;
    }

    @Test
    public void heightsInterpolateAndWrap() {
        Terrain terrain = slope();
        // One column spans 2048 units and a byte of 64 reads as 64 * 64 = 4096.
        assertEquals(64 * 64, terrain.heightAt(2048, 0));
        // 3072 is halfway between columns 1 (4096) and 2 (8192), giving 6144; z does not matter
        // since all rows match.
        assertEquals(64 * 64 + 2048, terrain.heightAt(3072, 1000));
        assertEquals(3 * 64 * 64, terrain.heightAt(3 * 2048, 0));
        // Past the last column the map wraps back to height 0.
        assertEquals(3 * 64 * 64 / 2, terrain.heightAt(3 * 2048 + 1024, 0));
        // Four columns of 2048 in x or z is one full wrap, so the height repeats.
        assertEquals(terrain.heightAt(1500, 700), terrain.heightAt(1500 + 4 * 2048, 700 - 4 * 2048));

        FixedVector3D point = new FixedVector3D(2048, 100, 0);
        // A point below the ground plus 50 is lifted to 4096 + 50; a point above it is left alone.
        terrain.constrainTo(point, 50);
        assertEquals(64 * 64 + 50, point.y);
        point.y = 9000;
        terrain.constrainTo(point, 50);
        assertEquals(9000, point.y);
    }

    @Test
    public void normalsLeanAwayFromTheRise() {
        Terrain terrain = slope();
        FixedVector3D normal = new FixedVector3D();
        terrain.normalAt(2100, 100, normal);
        assertTrue(normal.x < 0);
        assertEquals(0, normal.z);
        assertEquals(4096, normal.length(), 8);
        // The ground rises 4096 over 2048 units, a gradient of 2, so the unit normal points along
        // (-2, 1, 0).
        assertEquals(-2 * normal.y, normal.x, 4);

        // Zeroing entries 1 and 5 makes all four corners of the first cell 0, so its normal is
        // straight up.
        terrain.map.heights[1] = 0;
        terrain.map.heights[5] = 0;
        terrain.normalAt(100, 100, normal);
        assertEquals(0, normal.x);
        assertEquals(4096, normal.y);
    }

    @Test
    public void tilesAreClassifiedFromTheirCorners() {
        // /types4.bin: a 4x4 type map with a 2x2 block of type 1 at (1,1)..(2,2).
        TerrainMap map = new TerrainMap();
        map.setSize(4, 1);
        map.loadTexture("/types4.bin");
        assertEquals(0, map.tileTypes[0]);
        assertEquals("only the bottom-right corner is high", 11, map.tileTypes[1 + 4]);
        assertEquals("only the top-left corner is high", 13, map.tileTypes[2 + 2 * 4]);
        assertEquals("only the top-right corner is high", 14, map.tileTypes[1 + 2 * 4]);

        TerrainMap wrongSize = new TerrainMap();
        wrongSize.setSize(8, 1);
        // The 4x4 resource loaded into an 8x8 map leaves tile (1, 1) at type 0.
        wrongSize.loadTexture("/types4.bin");
        assertEquals(0, wrongSize.tileTypes[1 + 8]);
    }
}
