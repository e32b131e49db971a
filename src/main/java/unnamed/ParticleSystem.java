/*
 * Static particle manager that keeps each particle as an int slot in a 20-slot pool and a 2-slot
 * temporary pool, and keeps line sparks in their own table. loadTemplates and initPool must run
 * first, because spawning reads templates[kind][8] and the pool arrays. spawn, spawnInPool and
 * burst fill free pool slots, and updatePool advances them. drawPool turns transparency on, and
 * flushTemporary draws the temporary particles, turns it off and frees them, so these two run as a
 * pair. Sparks are counted down by decaySparks and drawn by drawSparks.
 */
package unnamed;

final public class ParticleSystem {
    
    public ParticleSystem() {}
    
    /**
     * Maps the asset variant column, which may only be 0 or 1, to template slot 7.
     */
    final private static int[] variantMap = new int[]{0, 3};
    /**
     * Indexed by asset column 6; the value goes into template slot 9, which drawParticle OR's with
     * 0x10.
     */
    final private static int[] speedTable = new int[]{16, 1, 32, 64, 96};
    /**
     * One 10-int row per kind. Slots 0–2 are rewritten at draw time, so every particle of a kind
     * shares them.
     */
    private static int[][] templates;
    private static int[] lastPos = new int[]{0, 0, 0};
    
    /**
     * The following values are indices into each 9-int particle slot, and slotSize is the slot
     * length.
     */
    private static int activeIndex = 0; // 1=alive 0=dead
    private static int posX = 1;
    private static int posY = 2;
    private static int posZ = 3;
    private static int velX = 4;
    private static int velY = 5;
    private static int velZ = 6;
    private static int timer = 7;
    private static int kind = 8;
    private static int slotSize = 9;
    private static int[][] pool = null;
    private static int[][] extraPool = null;
    private static int extraCount;  
    private static int renderMode;
    private static int spread = 200;

    /**
     * Each row holds a remaining-life count followed by the start and end x, y, z of a line.
     */
    private static int[][] sparks = new int[60][7];
    
    final public static void loadTemplates() {
        // Particle types
        int numTypes = Assets.getDimensions(2);
        int[] typeTable = Assets.getIntArray(2);

        templates = new int[numTypes][];

        for (int i = 0; i < numTypes; i++) {
            int[] type = templates[i] = new int[10];
            int idx = Assets.getRowSize(2) * i;

            // Column 3 selects a rectangle in asset table 1. Slots 3–6 keep its inclusive corners,
            // so x 10 with width 16 spans 10 to 25.
            int x = Assets.getElement(1, typeTable[idx + 3], 0);
            int y = Assets.getElement(1, typeTable[idx + 3], 1);
            int w = Assets.getElement(1, typeTable[idx + 3], 2);
            int h = Assets.getElement(1, typeTable[idx + 3], 3);
            type[0] = typeTable[idx + 0];
            type[1] = typeTable[idx + 1];
            type[2] = typeTable[idx + 2];
            type[3] = x;
            type[4] = y;
            type[5] = x + w - 1;
            type[6] = y + h - 1;
            type[7] = variantMap[typeTable[idx + 4]];
            // Slot 8 is the starting timer for pool spawns, and drawParticle subtracts the current
            // timer from it.
            type[8] = typeTable[idx + 5];
            type[9] = speedTable[typeTable[idx + 6]];
        }

        Assets.releaseArray(2);
    }
    
    /**
     * A null pos or vel is stored as zeros, so a call with nulls and zeros marks the slot dead.
     */
    private static void initParticle(int[] array, FixedVector3D pos, FixedVector3D vel, int kind, int flag, int timer) {
        setPosition(array, pos);
        setVelocity(array, vel);

        array[ParticleSystem.kind] = kind;
        array[activeIndex] = flag;
        array[ParticleSystem.timer] = timer;
    }

    private static void setPosition(int[] array, FixedVector3D pos) {
        if (pos == null) {
            array[posX] = 0;
            array[posY] = 0;
            array[posZ] = 0;
        } else {
            array[posX] = pos.x;
            array[posY] = pos.y;
            array[posZ] = pos.z;
        }
    }

    private static void setVelocity(int[] array, FixedVector3D vel) {
        if (vel == null) {
            array[velX] = 0;
            array[velY] = 0;
            array[velZ] = 0;
        } else {
            array[velX] = vel.x;
            array[velY] = vel.y;
            array[velZ] = vel.z;
        }
    }

    private static void applyVelocity(int[] array) {
        array[posX] += array[velX];
        array[posY] += array[velY];
        array[posZ] += array[velZ];
    }

    /**
     * Velocity is added once per call whenever dt is positive; it is not scaled by dt.
     */
    private static void updateParticle(int[] array, int dt) {
        if (array[activeIndex] == 0) {
            return;
        }

        if (dt > 0) {
            applyVelocity(array);
        }

        // Only a positive timer counts down, so temporary particles, which start at 0, never
        // expire here. Timer 500 with dt 100 lasts five calls and gains 500 in y, and then the
        // slot is zeroed.
        if (array[timer] > 0) {
            array[timer] -= dt;
            array[posY] += dt;
            if (array[timer] <= 0) {
                initParticle(array, (FixedVector3D) null, (FixedVector3D) null, 0, 0, 0);
            }
        }

        // Kind 7 becomes kind 4 once its timer drops below 300, for example at 250.
        if (array[kind] == 7 && array[timer] < 300) {
            array[kind] = 4;
        }
    }

    private static void deactivate(int[] array) {
        array[timer] = 0;
        array[activeIndex] = 0;
    }

    /**
     * Copies the position into the shared lastPos buffer and sets template slots 0–2 for the kind
     * just before rendering; kinds not listed keep their template as it is.
     */
    private static void drawParticle(int[] array) {
        if (renderMode == -1) return;
        if (array[activeIndex] == 0) return;

        lastPos[0] = array[posX];
        lastPos[1] = array[posY];
        lastPos[2] = array[posZ];
        int particleKind = array[kind];
        int[] template = templates[particleKind];

        // template[8] - timer is the time elapsed since a pool spawn, and the << 2 applies to that
        // difference: 600 - 400 gives 800.
        switch (particleKind) {
            case 4:
            case 6:
                template[2] = 2048;
                template[0] = template[8] - array[timer] << 2;
                template[1] = template[0];
                break;
            // Kinds 7 and 2 fall through into case 9, so they also advance slot 2 by 100 per draw,
            // wrapping to 0 past 4096; the count persists in the shared template.
            case 7:
            case 2:
                template[0] = template[8] - array[timer] + 300;
                template[1] = template[0];
            case 9:
                template[2] += 100;
                if (template[2] > 4096) {
                    template[2] = 0;
                }
                break;
            case 1:
                template[0] = 300 + (template[8] - array[timer] << 2);
                template[1] = template[0];
                break;
            // Kinds 3 and 5 fix slot 2 and then fall into case 0, where the size is timer * 2 and
            // shrinks as the timer runs down.
            case 3:
            case 5:
                template[2] = 2048;
            case 0:
                template[0] = array[timer] << 1;
                template[1] = template[0];
                break;
            // Java's % keeps the sign, so a negative x gives a value between -4095 and 0.
            case 13:
            case 12:
            case 11:
                template[2] = (lastPos[0] << 2) % 4096;
                break;
        }

        Renderer.renderTextured(1, lastPos, renderMode, template, template[9] | 0x10);
    }
    
    final public static void drawSparks() {
        if (sparks == null) return;
        for (int i = 0; i < sparks.length; i++) {
            int[] spark;
            if ((spark = sparks[i]) != null && spark[0] > 0) {
                Screen.drawLine(spark[1], spark[2], spark[3], spark[4], spark[5], spark[6], 50);
            }
        }
    }

    /**
     * Allocates only on the first call; later calls change nothing, including renderMode. Every
     * slot starts dead.
     */
    final public static void initPool(int renderMode) {
        if (pool == null) {
            ParticleSystem.renderMode = renderMode;
            pool = new int[20][slotSize];
            for (int i = 0; i < 20; i++) {
                initParticle(pool[i], (FixedVector3D) null, (FixedVector3D) null, 0, 0, 0);
            }

            extraPool = new int[2][slotSize];
            for (int i = 0; i < 2; i++) {
                initParticle(extraPool[i], (FixedVector3D) null, (FixedVector3D) null, 0, 0, 0);
            }
            extraCount = 0;
        }
    }
    
    /**
     * Takes at most two temporary particles per cycle, and further calls are dropped until
     * flushTemporary resets the count.
     */
    final public static void spawnTemporary(FixedVector3D pos, int kind) {
        if (extraCount >= 2) {
            return;
        }
        initParticle(extraPool[extraCount++], pos, (FixedVector3D) null, kind, 1, 0);
    }
    
    final public static void spawn(FixedVector3D pos, int kind) {
        spawnInPool(pos, (FixedVector3D) null, kind);
    }
    
    /**
     * Uses the first dead slot; when all 20 are alive the request is silently dropped. Components
     * are copied, so callers may reuse the vectors.
     */
    final public static void spawnInPool(FixedVector3D pos, FixedVector3D vel, int kind) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i][activeIndex] == 0) {
                initParticle(pool[i], pos, vel, kind, 1, templates[kind][8]);
                return;
            }
        }
    }  
    
    /**
     * Offsets each particle from pos by randomRange(-radius, radius) on each axis independently.
     * Only kinds 11–13 get a random velocity. The scratch vectors go back in reverse order of
     * obtaining.
     */
    final public static void burst(FixedVector3D pos, int radius, int count, int kind) {
        FixedVector3D particle = Screen.obtainVector();
        FixedVector3D velocity = Screen.obtainVector();
        int x = pos.x;
        int y = pos.y;
        int z = pos.z;
        
        for (int i = 0; i < count; i++) {
            particle.set(x + Screen.randomRange(-radius, radius), y + Screen.randomRange(-radius, radius), z + Screen.randomRange(-radius, radius));
            switch (kind) {
                case 11:
                case 12:
                case 13:
                    velocity.set(Screen.randomRange(-100, 100), Screen.randomRange(10, 100), Screen.randomRange(-100, 100));
                    break;
                default:         
                    velocity.set(0, 0, 0);
            }
            spawnInPool(particle, velocity, kind);
        }
        Screen.releaseVector(velocity);
        Screen.releaseVector(particle);
    }

    /**
     * Only alive slots of the main pool are updated; the temporary pool is not touched.
     */
    final public static void updatePool(int dt) {
        int[][] pool = ParticleSystem.pool;
        for (int i = 0; i < ParticleSystem.pool.length; i++) {
            if (pool[i][activeIndex] == 1) {
                ParticleSystem.updateParticle(
                        pool[i],
                        dt
                );
            }
        }
    }
    
    final public static void deactivateAll() {
        for (int i = 0; i < pool.length; i++) {
            deactivate(pool[i]);
        }
    }
    
    /**
     * Leaves transparency on for flushTemporary to turn off.
     */
    final public static void drawPool() {
        Renderer.setTransparency(true);
        for (int i = 0; i < ParticleSystem.pool.length; i++) {
            drawParticle(pool[i]);
        }
    }
    
    /**
     * Moves every slot, dead ones too; a dead slot is overwritten when it is next spawned into.
     */
    final public static void shiftPool(int diffX, int diffZ) {
        for (int i = 0; i < pool.length; i++) {
            pool[i][posX] += diffX;
            pool[i][posZ] += diffZ;
        }
    }
    
    final public static void flushTemporary() {
        for (int i = 0; i < extraCount; i++) {
            drawParticle(extraPool[i]);
        }
        Renderer.setTransparency(false);
        extraCount = 0;
    }

    final public static void clearSparks() {
        for (int i = 0; i < sparks.length; i++) {
            sparks[i][0] = 0;
        }
    }

    /**
     * A spawned spark starts at life 2, so it stays drawable through two decay calls.
     */
    final public static void decaySparks() {
        for (int i = 0; i < sparks.length; i++) {
            int[] spark;
            if ((spark = sparks[i])[0] > 0) {
                spark[0]--;
            }
        }
    }

    /**
     * Fills up to three free rows, or fewer if not enough are free. Each axis of both endpoints
     * gets its own jitter from randomRange(-spread, spread).
     */
    final public static void spawnSparks(FixedVector3D from, FixedVector3D to) {
        int toSpawn = 3;
        for (int i = 0; i < sparks.length; i++) {
            int spread1;
            int spread2;
            int spread3;
            int[] spark;
            if ((spark = sparks[i])[0] == 0) {
                spread1 = Screen.randomRange(-spread, spread);
                spread2 = Screen.randomRange(-spread, spread);
                spread3 = Screen.randomRange(-spread, spread);
                spark[0] = 2;
                spark[1] = from.x + Screen.randomRange(-spread, spread);
                spark[2] = from.y + Screen.randomRange(-spread, spread);
                spark[3] = from.z + Screen.randomRange(-spread, spread);
                spark[4] = to.x + spread1;
                spark[5] = to.y + spread2;
                spark[6] = to.z + spread3;
                toSpawn--;
                if (toSpawn == 0) {
                    return;
                }
            }
        }
    }

    final public static void shiftSparks(int diffX, int diffY) {
        for (int i = 0; i < sparks.length; i++) {
            // Both ends move with the world: x in slots 1 and 4, z in slots 3 and 6.
            sparks[i][1] += diffX;
            sparks[i][3] += diffY;
            sparks[i][4] += diffX;
            sparks[i][6] += diffY;
        }
    }
}
