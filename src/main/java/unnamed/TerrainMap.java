/*
 * Builds a square, edge-wrapping heightmap and per-tile texture ids, either from resource files or
 * procedurally. Heights come from loadHeights, which also calls setSize, or from addHills after
 * setSize has been called. Tile ids come from loadTexture's type map or from generateTexture's
 * height-range types, and either map goes through computeTileIndices, which turns each tile's four
 * corner minima into an id of shape plus 15 times the base type. markUniformTiles reads those ids
 * afterwards. All randomness comes from one private generator seeded by setSize, so the same seed
 * and call order reproduce the same terrain.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Heightmap terrain generator, loader, and tile material classifier.
 */
public final class TerrainMap {
    /**
     * Row-major per-cell arrays indexed x + z * size; heights and tile ids are read back as
     * unsigned values with & 0xff.
     */
    public byte[] heights;
    public byte[] tileTypes;
    public byte[] flags;
    public int size;
    /**
     * sizeMask wraps a coordinate into 0..size-1 with an AND, which only holds for power-of-two
     * sizes: with size 128, (0 - 1) & 127 = 127.
     */
    private int sizeMask;
    /**
     * State of the linear congruential generator, set by setSize and advanced by nextSeed.
     */
    private int seed;

    /**
     * The arrays are sized once for a 128×128 map; setSize only changes how much of them is used,
     * so size must not exceed 128.
     */
    public TerrainMap() {
        tileTypes = new byte[128 * 128];
        heights = new byte[128 * 128];
        flags = new byte[128 * 128];
    }

    /**
     * Loads a height map from a resource file.
     */
    public final void loadHeights(String path, int scale) {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
            // The first byte stores the size minus one, so 127 gives a 128-wide map; loadTexture
            // reads its header the same way.
            int mapSize = dataInputStream.read() + 1;
            dataInputStream.read(); // discard secondary dimension byte
            // Loading heights also resets the seed to a fixed value, so later random steps such as
            // markUniformTiles repeat from load to load.
            setSize(mapSize, 2603);
            
            for (int z = 0; z < mapSize; z++) {
                for (int y = 0; y < mapSize; y++) {
                    int idx = z * mapSize + y;
                    // scale is 4.12 fixed point: byte 200 with scale 2048 gives 100, and results
                    // above 255 wrap when stored as a byte.
                    int h = dataInputStream.read() * scale >> 12;
                    heights[idx] = (byte)h;
                }
            }
            dataInputStream.close();
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        System.gc();
    }

    /**
     * Loads an explicit texture map from a resource file.
     */
    public final void loadTexture(String path) {
        try {
            DataInputStream dataInputStream = new DataInputStream(getClass().getResourceAsStream(path));
            int mapSize = dataInputStream.read() + 1;
            dataInputStream.read(); // discard secondary dimension byte
            
            // The size from loadHeights (or setSize) must already be set; on a mismatch tileTypes
            // is left unchanged.
            if (mapSize != size) {
                System.out.println("ERROR> Texture size doesn't match heightmap size");
                dataInputStream.close();
                return;
            }
            
            byte[] textureData = new byte[mapSize * mapSize];
            
            for (int z = 0; z < mapSize; z++) {
                for (int y = 0; y < mapSize; y++) {
                    textureData[z * mapSize + y] = (byte)dataInputStream.read();
                }
            }
            dataInputStream.close();
            // The texture bytes are treated as terrain types, the same input generateTexture
            // builds, so both paths share the corner-blending logic.
            computeTileIndices(textureData);
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
        System.gc();
    }

    /**
     * Sets terrain dimensions and initializes generation seed.
     */
    public final void setSize(int newSize, int newSeed) {
        this.size = newSize;
        this.seed = newSeed;
        sizeMask = newSize - 1;
    }

    /**
     * Randomly flags tiles of type 15 whose left, upper-left and upper neighbours share that type.
     */
    public final void markUniformTiles() {
        // Clears the whole 128×128 array, not just size × size, so no flag is left over from a
        // larger earlier map.
        for (int i = 0; i < flags.length; i++) {
            flags[i] = 0;
        }
        
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int v0 = tileTypes[x + z * size] & 0xff;
                
                // 15 is the id computeTileIndices gives a tile whose four corner minima all equal
                // 1.
                if (v0 != 15) {
                    continue; // Only tiles of type 15 are considered
                }
                
                // These are the left, upper-left and upper neighbours, wrapped through sizeMask so
                // that x = 0 reads column size - 1.
                int v1 = tileTypes[((x - 1) & sizeMask) + z * size] & 0xff;
                int v2 = tileTypes[((x - 1) & sizeMask) + ((z - 1) & sizeMask) * size] & 0xff;
                int v3 = tileTypes[x + ((z - 1) & sizeMask) * size] & 0xff;
                
                // A tile that passes the neighbour test is still flagged only when
                // nextRandomBelow(7) returns 0, about one time in seven.
                if (v0 != v1 || v1 != v2 || v2 != v3 || nextRandomBelow(7) != 0) {
                    continue;
                }
                
                flags[x + z * size] = 1;
            }
        }
    }

    /**
     * Builds fallback blend tile ids from height differences.
     */
    public final void generateTexture() {
        // Each cell gets type 0, 1 or 2 from the spread of its four corner heights: itself and the
        // cells to the right, below and below-right, wrapping at the edges.
        byte[] terrainTypes = new byte[size * size];
        Screen.sleep(10000L);
        
        int height00;
        int height01;
        int height11;
        int height10;
        
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                height00 = heights[x + z * size] & 0xff;
                height01 = heights[((x + 1) & sizeMask) + z * size] & 0xff;
                height11 = heights[((x + 1) & sizeMask) + ((z + 1) & sizeMask) * size] & 0xff;
                height10 = heights[x + ((z + 1) & sizeMask) * size] & 0xff;
                
                int heightRange = Screen.max4(height00, height01, height11, height10) - Screen.min4(height00, height01, height11, height10);
                
                // Example: corner heights 10, 12, 30 and 14 span 20, which is above 15, so the
                // type is 2; a span of 6 gives 1, and 5 or less gives 0.
                byte terrainType = (heightRange > 15) ? (byte)2 : (heightRange > 5 ? (byte)1 : (byte)0);
                terrainTypes[x + z * size] = terrainType;
            }
        }
        computeTileIndices(terrainTypes);
        System.gc();
    }

    /**
     * Computes tile ids from a terrain type map.
     */
    private void computeTileIndices(byte[] terrainTypeMap) {
        // Each corner value is the lowest type among the four tiles meeting at that corner. Equal
        // corners give base times 15; otherwise a shape from 1 to 14 names the lowest corners, and
        // that lowest value is the base, so base b uses ids 15b to 15b+14.
        int currentType;
        
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                currentType = terrainTypeMap[x + z * size] & 0xff;
                
                // A type-0 tile always gets id 0, whatever its neighbours hold.
                if (currentType == 0) {
                    tileTypes[x + z * size] = 0; // Flat tile
                } else {
                    // Lowest type around each corner of the tile, wrapping at the map edges
                    int upLeftMin = Math.min(currentType, terrainTypeMap[((x + (size - 1)) & sizeMask) + ((z + (size - 1)) & sizeMask) * size]);
                    byte upType = terrainTypeMap[x + ((z + (size - 1)) & sizeMask) * size];
                    // (x + size - 1) & sizeMask steps one tile back with wrapping, the same as (x
                    // - 1) & sizeMask.
                    int topLeftPartial = Math.min(upLeftMin, upType);
                    int topRightPartial = Math.min(Math.min(currentType, upType), terrainTypeMap[((x + 1) & sizeMask) + ((z + (size - 1)) & sizeMask) * size]);
                    byte rightType = terrainTypeMap[((x + 1) & sizeMask) + z * size];
                    int topRight = Math.min(topRightPartial, rightType);
                    int bottomRightPartial = Math.min(Math.min(currentType, rightType), terrainTypeMap[((x + 1) & sizeMask) + ((z + 1) & sizeMask) * size]);
                    byte downType = terrainTypeMap[x + ((z + 1) & sizeMask) * size];
                    int downMin = Math.min(currentType, downType);
                    int bottomRight = Math.min(bottomRightPartial, downType);
                    int bottomLeftPartial = Math.min(downMin, terrainTypeMap[((x + (size - 1)) & sizeMask) + ((z + 1) & sizeMask) * size]);
                    byte leftType = terrainTypeMap[((x + (size - 1)) & sizeMask) + z * size];
                    int topLeft = Math.min(topLeftPartial, leftType);
                    int bottomLeft = Math.min(bottomLeftPartial, leftType);
                    
                    // When all four corners are equal the tile is plain: corners of 1 give id 15
                    // and corners of 2 give id 30.
                    if (topLeft == topRight && topLeft == bottomRight && topLeft == bottomLeft) {
                        tileTypes[x + z * size] = (byte)(topLeft * 15);
                    } else {
                        currentType = 0;
                        // The scan finds the lowest corner no greater than 2 and counts how often
                        // it occurs. A lower corner restarts the count at 1, an equal one adds 1,
                        // and corners above 2 are never counted.
                        int lowestContrast = 2;
                        int risingEdgeCount = 0;
                        
                        if (topLeft <= lowestContrast) {
                            risingEdgeCount = (topLeft == lowestContrast) ? (risingEdgeCount + 1) : 1;
                            lowestContrast = topLeft;
                        }
                        
                        if (topRight <= lowestContrast) {
                            risingEdgeCount = (topRight == lowestContrast) ? (risingEdgeCount + 1) : 1;
                            lowestContrast = topRight;
                        }
                        
                        if (bottomRight <= lowestContrast) {
                            risingEdgeCount = (bottomRight == lowestContrast) ? (risingEdgeCount + 1) : 1;
                            lowestContrast = bottomRight;
                        }
                        
                        if (bottomLeft <= lowestContrast) {
                            risingEdgeCount = (bottomLeft == lowestContrast) ? (risingEdgeCount + 1) : 1;
                            lowestContrast = bottomLeft;
                        }
                        
                        // Example: corners TL 1, TR 2, BR 2 and BL 1 give a lowest value of 1
                        // counted twice, so the shape is 8 and the id is 8 + 15 = 23.
                        if (risingEdgeCount == 1) {
                            if (topLeft == lowestContrast) {
                                currentType = 1; // Top-left corner
                            } else if (topRight == lowestContrast) {
                                currentType = 2; // Top-right corner
                            } else if (bottomRight == lowestContrast) {
                                currentType = 3; // Bottom-right corner
                            } else if (bottomLeft == lowestContrast) {
                                currentType = 4; // Bottom-left corner
                            }
                        } else if (risingEdgeCount == 2) {
                            if (topLeft == lowestContrast && topRight == lowestContrast) {
                                currentType = 5; // Top
                            } else if (topRight == lowestContrast && bottomRight == lowestContrast) {
                                currentType = 6; // Right
                            } else if (bottomRight == lowestContrast && bottomLeft == lowestContrast) {
                                currentType = 7; // Bottom
                            } else if (bottomLeft == lowestContrast && topLeft == lowestContrast) {
                                currentType = 8; // Left
                            } else if (topLeft == lowestContrast && bottomRight == lowestContrast) {
                                currentType = 9; // TL-BR edge
                            } else if (topRight == lowestContrast && bottomLeft == lowestContrast) {
                                currentType = 10; // TR-BL diagonal edge
                            }
                        } else if (risingEdgeCount == 3) {
                            // With three lowest corners, the shape names the single higher corner.
                            if (bottomRight != lowestContrast) {
                                currentType = 11; // Bottom-right is higher
                            } else if (bottomLeft != lowestContrast) {
                                currentType = 12; // Bottom-left is higher
                            } else if (topLeft != lowestContrast) {
                                currentType = 13; // Top-left is higher
                            } else if (topRight != lowestContrast) {
                                currentType = 14; // Top-right is higher
                            }
                        }
                        tileTypes[x + z * size] = (byte)(currentType + lowestContrast * 15);
                    }
                }
            }
        }
    }

    /**
     * Adds randomized hills and smooth normalizes terrain contrast.
     */
    public final void addHills(int hillCount, float baseHeight, float heightVariance) {
        // Starts from a flat map; setSize must already have set size and seed.
        for (int i = 0; i < size * size; i++) {
            heights[i] = 0;
        }
        
        for (int h = 0; h < hillCount; h++) {
            // Each hill is a random line through two points, and every cell strictly on its
            // positive side is raised, so the hills are straight-edged steps that overlap.
            int startX = nextRandomBelow(size);
            int startZ = nextRandomBelow(size);
            int endX = nextRandomBelow(size);
            int endZ = nextRandomBelow(size);
            
            int deltaX = endX - startX;
            int deltaZ = endZ - startZ;
            // Hill height falls linearly from heightVariance toward baseHeight: with 4 hills, base
            // 2 and variance 10, hill 0 adds 10 and hill 3 adds 4.
            int hillHeight = (int)(baseHeight + (heightVariance - baseHeight) * ((float)(hillCount - h) / hillCount));
            
            for (int z = 0; z < size; z++) {
                for (int y = 0; y < size; y++) {
                    // This cross product of the line direction and the cell offset gives the side
                    // by its sign; y serves as the x coordinate here.
                    int distanceFromLine = deltaX * (z - startZ) - deltaZ * (y - startX);
                    
                    if (distanceFromLine > 0) {
                        int currentHeight = heights[y + z * size] & 0xff;
                        int newHeight = currentHeight + hillHeight;
                        // Clamping stops the byte store from wrapping a tall cell around to a low
                        // height.
                        if (newHeight > 255) {
                            newHeight = 255;
                        }
                        heights[y + z * size] = (byte)newHeight;
                    }
                }
            }
            
            // Smooth the terrain every 8 hills
            if ((h & 7) == 7) {
                // (h & 7) == 7 is true after hills 7, 15, 23 and so on, so fewer than 8 hills get
                // no smoothing.
                blendNoise(16, 0.15f);
                blurWrap(0.3f);
            }
        }
        // The final remap spreads the heights over 0..255, whatever the hills added up to.
        stretchContrast(4);
    }

    /**
     * Blends heightmap values towards random noise while clamping to byte range.
     */
    private void blendNoise(int maxNoise, float weight) {
        for (int i = 0; i < size * size; i++) {
            int currentValue = heights[i] & 0xff;
            // nextRandomBelow(16) gives 0..16, so the noise spans -8..8.
            int noise = nextRandomBelow(maxNoise) - (maxNoise >> 1);
            // The old value is also scaled by 1 - weight, so each pass lowers heights: weight
            // 0.15, height 200 and noise 8 give 171.
            int newValue = (int)(weight * noise + (1.0f - weight) * currentValue);
            
            if (newValue < 0) {
                newValue = 0;
            } else if (newValue > 255) {
                newValue = 255;
            }
            heights[i] = (byte)newValue;
        }
    }

    /**
     * Blurs the terrain with wrapped neighborhood averaging.
     */
    private void blurWrap(float weight) {
        int lastValue;
        
        // Horizontal blur
        for (int z = 0; z < size; z++) {
            // Each row's filter starts from that row's last cell, so the blur wraps across the
            // left edge.
            lastValue = heights[(size - 1) + z * size] & 0xff;
            for (int y = 0; y < size; y++) {
                int currentValue = heights[y + z * size] & 0xff;
                int newValue = (int)(weight * lastValue + (1.0f - weight) * currentValue);
                heights[y + z * size] = (byte)newValue;
                // The blurred value feeds the next cell, giving a smoothing that trails to the
                // right: weight 0.3, previous 100 and current 200 give 170.
                lastValue = newValue;
            }
        }
        
        // Vertical blur
        for (int x = 0; x < size; x++) {
            // The same pass runs down each column, wrapping from the bottom row, on the heights
            // already blurred by row.
            lastValue = heights[x + (size - 1) * size] & 0xff;
            for (int z = 0; z < size; z++) {
                int currentValue = heights[x + z * size] & 0xff;
                int newValue = (int)(weight * lastValue + (1.0f - weight) * currentValue);
                heights[x + z * size] = (byte)newValue;
                lastValue = newValue;
            }
        }
    }

    /**
     * Remaps terrain contrast to utilize the full byte range with a slight lift.
     */
    private void stretchContrast(int liftAmount) {
        int minHeight = 255;
        int maxHeight = 0;
        int totalCells = size * size;
        
        for (int i = 0; i < totalCells; i++) {
            int currentHeight = heights[i] & 0xff;
            if (currentHeight < minHeight) {
                minHeight = currentHeight;
            }
            if (currentHeight > maxHeight) {
                maxHeight = currentHeight;
            }
        }
        
        // Heights at or below the minimum plus liftAmount map to 0, and the maximum maps to 255:
        // min 10, max 200 and lift 4 give a scale of 255/186, so 200 becomes 255 and 14 or less
        // becomes 0.
        int adjustedMinimum = minHeight + liftAmount;
        float scale = 255.0f / (maxHeight - adjustedMinimum);
        
        for (int i = 0; i < totalCells; i++) {
            int currentHeight = heights[i] & 0xff;
            int newHeight = (int)((currentHeight - adjustedMinimum) * scale);
            
            // Only the low side is clamped, since no height exceeds maxHeight.
            if (newHeight < 0) {
                newHeight = 0;
            }
            heights[i] = (byte)newHeight;
        }
    }

    /**
     * Returns a pseudo-random integer from 0 to range.
     */
    private int nextRandomBelow(int range) {
        // Scales the 31-bit seed to 0..range, where range itself occurs only when the seed equals
        // 2147483647; for example, seed 1,000,000,000 with range 7 gives 3.
        return (int)((long)nextSeed() * range / 2147483647L);
    }

    /**
     * Advances a simple linear congruential generator.
     */
    private int nextSeed() {
        // A linear congruential step done in 64-bit arithmetic and masked to 31 bits, so the seed
        // stays non-negative.
        seed = (int)((seed * 1103515245L + 12345L) & 2147483647L);
        return seed;
    }
}
