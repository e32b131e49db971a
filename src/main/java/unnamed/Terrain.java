package unnamed;

import java.util.Random;

/**
 * The level's ground at run time over a TerrainMap: each map cell is 2048 world units square,
 * heights are the map's unsigned bytes times 64, and the map wraps at its edges. Each frame it
 * builds the visible ground around the view point into Renderer's banks: opaque quads of each
 * cell's base level (bank 0), blended transition quads (bank 1), and crossed-quad tufts on the
 * cells TerrainMap flagged, then draws them with renderTrack.
 */
public final class Terrain {
    /** Ints of one quad's texture coordinates: four corners of u, v. */
    public static int width;
    public static Random random;
    /** Texture jitter a tile row may get, by row and coordinate. */
    public static int[][] noiseTables;
    /** Texture coordinates of the 45 tile ids in the ground texture, 8 a tile. */
    private static int[] tileUvs;
    private static final int VIEW_CELLS = 14;
    private static final int MAX_TUFTS = 16;

    /** Width of the wrapping world: the map's size in world units. */
    public int worldSize;
    /** Sky of the level, 0..2. */
    public int skyType;
    public int quadCount;
    public int triangleCount;
    public int modelCount;
    private final int[][] tuftVertices = new int[MAX_TUFTS][24];
    private final int[][] tuftColors = new int[MAX_TUFTS][6];
    private static int[] tuftUvs;
    /** Height and tile map of the level. */
    public TerrainMap map;
    /** Row of Ragdoll's grip table for this level's ground, 0..3. */
    public int surfaceType;
    /** Level theme: selects the scenery model variants. */
    public int terrainType;
    /** Column of the marker model table for this level. */
    public int gridSize;

    /**
     * Wraps both cell coordinates with the mask, so map.size must be a power of two. A stored 0xFF
     * is read as 255 and gives 255 << 6 = 16320.
     */
    private int cornerHeight(int cellX, int cellZ) {
        int mask = map.size - 1;
        return (map.heights[(cellX & mask) + (cellZ & mask) * map.size] & 0xFF) << 6;
    }

    /** Ground height at x, z, interpolated between the four corners of its cell. */
    public final int heightAt(int x, int z) {
        // The arithmetic shift floors negative coordinates, so x = -1 lies in cell -1 and wraps to
        // the map's last column.
        int cellX = x >> 11;
        int cellZ = z >> 11;
        int fx = x & 2047;
        int fz = z & 2047;
        int h00 = cornerHeight(cellX, cellZ);
        int h10 = cornerHeight(cellX + 1, cellZ);
        int h01 = cornerHeight(cellX, cellZ + 1);
        int h11 = cornerHeight(cellX + 1, cellZ + 1);
        // Bilinear blend of the four corners. Example: h00 0, h10 2048 and fx 1024 give near 1024.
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
        // 2048 is the cell width, so the vector's slope matches the rise across one cell before it
        // is made unit length.
        out.set(-riseX, 2048, -riseZ);
        out.unit();
    }

    public static void init() {
        // Eight ints a quad: four corners of u, v.
        width = 8;
        random = new Random();
        noiseTables = new int[4][width];
        for (int row = 0; row < 4; row++) {
            for (int i = 0; i < width; i += 2) {
                // Shifts u by whole 32-texel cells, so a repeated tile shows another variant.
                noiseTables[row][i] = row << 5;
            }
        }
        tileUvs = new int[45 * width];
        for (int tile = 0; tile < 45; tile++) {
            // Tiles sit 8 to a texture row in 32-texel cells. Tile 10 gives u = 64, v = 32.
            int u = (tile & 7) << 5;
            int v = (tile >> 3) << 5;
            // Corners span 31 texels, so a quad never samples the neighbouring tile's cell.
            int[] corners = {u, v + 31, u + 31, v + 31, u + 31, v, u, v};
            System.arraycopy(corners, 0, tileUvs, tile * width, width);
        }
        // Two 32-texel tuft images side by side, with corners in the same order as tileUvs.
        tuftUvs = new int[] {0, 31, 31, 31, 31, 0, 0, 0, 32, 31, 63, 31, 63, 0, 32, 0};
    }

    /** Takes a level's map: its size sets the wrapping world's width. */
    public final void setMap(TerrainMap levelMap) {
        map = levelMap;
        // One map cell is 2048 units wide, so a 128-cell map gives a world of 262144.
        worldSize = levelMap.size << 11;
    }

    /**
     * Builds and draws the ground of the VIEW_CELLS square of cells around the view point.
     */
    public final void render(FollowCamera camera, int offsetX, int offsetZ, int viewX, int viewZ, int yaw, boolean detail, ObstacleChecker obstacles) {
        // Covers the view cell minus 7 through plus 6, so the view point sits just past the middle
        // of the 14 cells.
        int firstX = (viewX >> 11) - (VIEW_CELLS >> 1);
        int firstZ = (viewZ >> 11) - (VIEW_CELLS >> 1);
        int mask = map.size - 1;
        int opaque = 0;
        int blended = 0;
        // The counters restart each frame and double as write indexes into the banks.
        quadCount = 0;
        triangleCount = 0;
        modelCount = 0;
        for (int cz = firstZ; cz < firstZ + VIEW_CELLS; cz++) {
            for (int cx = firstX; cx < firstX + VIEW_CELLS; cx++) {
                int cell = (cx & mask) + (cz & mask) * map.size;
                int a = cell;
                int b = ((cx + 1) & mask) + (cz & mask) * map.size;
                int c = ((cx + 1) & mask) + ((cz + 1) & mask) * map.size;
                int d = (cx & mask) + ((cz + 1) & mask) * map.size;
                // Positions use the unwrapped cell number, so the ground continues past the map
                // edge while heights and tiles repeat through the mask.
                int x = (cx << 11) + offsetX;
                int z = (cz << 11) + offsetZ;
                int tile = map.tileTypes[cell] & 0xff;
                // Splits the id into level and shape. Tile 22 is level 1, shape 7.
                int level = tile / 15;
                // The opaque quad always uses the full tile of its level (shape 0 of that level's
                // block).
                Renderer.fillTerrainRow(0, triangleCount * width, tileUvs, level * 15 * width, 0, detail ? 1 : 0, cell & 3);
                opaque = Renderer.writeQuad(0, opaque, x, z, a, b, c, d, map.heights);
                triangleCount++;
                // Shape 0 is a full tile and needs no blend quad. At most 50 blended quads are
                // built a frame.
                if (tile % 15 != 0 && quadCount < 50) {
                    // The transition shape is blended over the base of the level above.
                    Renderer.copyRow(1, quadCount * width, tileUvs, tile * width);
                    blended = Renderer.writeQuad(1, blended, x, z, a, b, c, d, map.heights);
                    quadCount++;
                }
                if (detail && map.flags[cell] != 0 && modelCount < MAX_TUFTS) {
                    // The tuft stands at the cell centre, half of 2048 in from the corner.
                    buildTuft(modelCount++, x + 1024, z + 1024);
                }
            }
        }
        Renderer.renderTrack(this, null, 1, 2);
    }

    /** Two crossed upright quads on a flagged cell, shaded by height. */
    private void buildTuft(int index, int x, int z) {
        int y = heightAt(x, z);
        int[] v = tuftVertices[index];
        // Two quads 800 wide and 600 tall, one lying along x and one along z, both standing on the
        // ground height.
        int[] corners = {-400, 0, 0, 400, 0, 0, 400, 600, 0, -400, 600, 0, 0, 0, -400, 0, 0, 400, 0, 600, 400, 0, 600, -400};
        for (int i = 0; i < 24; i += 3) {
            v[i] = x + corners[i];
            v[i + 1] = y + corners[i + 1];
            v[i + 2] = z + corners[i + 2];
        }
        // Higher ground is lighter: y 8192 gives 128 + 64 = 192, and the value is capped at 255.
        int shade = Math.min(255, 128 + (y >> 7));
        for (int i = 0; i < 6; i++) {
            tuftColors[index][i] = shade << 16 | shade << 8 | shade;
        }
    }

    public final int[] getVertices(int index) {
        return tuftVertices[index];
    }

    public final int[] getColors(int index) {
        return tuftColors[index];
    }

    public final int[] getUvs() {
        return tuftUvs;
    }

    /** Lifts point to at least clearance above the ground under it. */
    public final void constrainTo(FixedVector3D point, int clearance) {
        int minY = heightAt(point.x, point.z) + clearance;
        if (point.y < minY) {
            point.y = minY;
        }
    }
}
