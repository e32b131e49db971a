package unnamed;

/**
 * The level's ground at run time over a Terrain2 map: each map cell is 2048 world units square,
 * heights are the map's unsigned bytes times 64, and the map wraps at its edges.
 */
public final class Terrain {
    /** Height and tile map of the level. */
    public Terrain2 map;
    /** Row of Ragdoll's grip table for this level's ground, 0..3. */
    public int surfaceType;
    /** Level theme: selects the scenery model variants. */
    public int terrainType;
    /** Column of the marker model table for this level. */
    public int gridSize;

    private int cornerHeight(int cellX, int cellZ) {
        int mask = map.size - 1;
        return (map.heights[(cellX & mask) + (cellZ & mask) * map.size] & 0xFF) << 6;
    }

    /** Ground height at x, z, interpolated between the four corners of its cell. */
    public final int heightAt(int x, int z) {
        int cellX = x >> 11;
        int cellZ = z >> 11;
        int fx = x & 2047;
        int fz = z & 2047;
        int h00 = cornerHeight(cellX, cellZ);
        int h10 = cornerHeight(cellX + 1, cellZ);
        int h01 = cornerHeight(cellX, cellZ + 1);
        int h11 = cornerHeight(cellX + 1, cellZ + 1);
        int near = h00 + ((h10 - h00) * fx >> 11);
        int far = h01 + ((h11 - h01) * fx >> 11);
        return near + ((far - near) * fz >> 11);
    }

    /** Unit surface normal (length 4096) of the cell under x, z; flat ground gives (0, 4096, 0). */
    public final void normalAt(int x, int z, FixedVector3D out) {
        int cellX = x >> 11;
        int cellZ = z >> 11;
        int h00 = cornerHeight(cellX, cellZ);
        int h10 = cornerHeight(cellX + 1, cellZ);
        int h01 = cornerHeight(cellX, cellZ + 1);
        int h11 = cornerHeight(cellX + 1, cellZ + 1);
        // Rise across the cell along x and z, averaged over its two edges.
        int riseX = (h10 - h00 + h11 - h01) >> 1;
        int riseZ = (h01 - h00 + h11 - h10) >> 1;
        out.set(-riseX, 2048, -riseZ);
        out.unit();
    }

    /** Lifts point to at least clearance above the ground under it. */
    public final void constrainTo(FixedVector3D point, int clearance) {
        int minY = heightAt(point.x, point.z) + clearance;
        if (point.y < minY) {
            point.y = minY;
        }
    }
}
