package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The levels: their rows in the level table, building one (map, ground, route, scenery and the
 * race), its colour overlay and sun flare, and the player's progress kept in a RecordStore:
 * levels and cars unlocked, best places and times, and a race left unfinished.
 */
public final class LevelManager {
    /**
     * Level table: map (0 generated, n loads /maps/hn.bin and /maps/tn.bin), seed, hills, laps,
     * sky, surface, theme, marker column, overlay r, g, b, overlay shown, sun flare, speed level,
     * grip mask, throttle bias, route entry, scenery entry.
     */
    public static final int LEVEL_TABLE = 7;
    /**
     * Record name for the saved progress; the layout is set by saveProgress and read back by
     * loadProgress.
     */
    private static final String PROGRESS_STORE = "progress";

    public static Stage race;
    private static TerrainMap map;
    private static Terrain terrain;
    private static ObstacleChecker scenery;
    /**
     * Empty until loadAll, so levelCount is 0 before then.
     */
    private static LevelManager[] levels = new LevelManager[0];
    /**
     * These two defaults stay when no progress can be read: only level 0 and cars 0 and 1 are
     * open.
     */
    private static int levelsUnlocked = 1;
    private static int carsUnlocked = 2;
    /**
     * Null until loadAll. In both arrays 0 means the level has no result yet.
     */
    private static int[] bestPlace;
    private static int[] bestTime;
    /** Level of a race left unfinished, or -1. */
    private static int savedRace = -1;

    public final int id;
    public int overlayRed;
    public int overlayGreen;
    public int overlayBlue;
    public boolean showsOverlay;
    public boolean showsSunFlare;

    private LevelManager(int id) {
        this.id = id;
        overlayRed = value(8);
        overlayGreen = value(9);
        overlayBlue = value(10);
        showsOverlay = value(11) != 0;
        showsSunFlare = value(12) != 0;
    }

    private int value(int column) {
        return Assets.getElement(LEVEL_TABLE, id, column);
    }

    public static void init(TerrainMap levelMap, Terrain ground, ObstacleChecker obstacles) {
        map = levelMap;
        terrain = ground;
        scenery = obstacles;
    }

    /** Reads the level table and the saved progress. */
    public static void loadAll() {
        int count = Assets.getDimensions(LEVEL_TABLE);
        levels = new LevelManager[count];
        for (int i = 0; i < count; i++) {
            levels[i] = new LevelManager(i);
        }
        // The saved record holds two ints per level. A record that ends early stops loadProgress
        // partway, and the values already read are kept.
        bestPlace = new int[count];
        bestTime = new int[count];
        loadProgress();
    }

    public static int levelCount() {
        return levels.length;
    }

    public static LevelManager forLevel(int id) {
        return levels[id];
    }

    /**
     * Builds the level: its map (loaded, or generated from its seed), the ground over it, the
     * route's checkpoints, the scenery and the race. A level continued from itself keeps its map.
     */
    public final void load(LevelManager previous, boolean continuing) {
        // The map is rebuilt unless this same level is continued and the ground already has a map.
        if (previous != this || !continuing || terrain.map == null) {
            int source = value(0);
            if (source > 0) {
                map.loadHeights("/maps/h" + source + ".bin", 4096);
                map.loadTexture("/maps/t" + source + ".bin");
            } else {
                // Generated maps use the seed from column 1 and the hill count from column 2.
                map.setSize(64, value(1));
                map.addHills(value(2), 8f, 48f);
                map.generateTexture();
            }
            // Runs for loaded and generated maps alike.
            map.markUniformTiles();
        }
        terrain.setMap(map);
        terrain.skyType = value(4);
        terrain.surfaceType = value(5);
        terrain.terrainType = value(6);
        terrain.gridSize = value(7);
        PathNode.track = terrain;
        FenceStrip.terrain = terrain;
        // Runs before this route's nodes are spawned.
        PathNode.clearActive();
        int routeEntry = value(16);
        short[] cells = Assets.getShortArray(routeEntry);
        PathNode[] nodes = new PathNode[Assets.getDimensions(routeEntry)];
        for (int i = 0; i < nodes.length; i++) {
            // Cell to world: each cell is 2048 wide and the node goes at its centre. For example,
            // cell 3 gives 3 << 11 + 1024 = 7168.
            nodes[i] = PathNode.spawnAt((cells[i * 2] << 11) + 1024, (cells[i * 2 + 1] << 11) + 1024);
        }
        for (int i = 0; i < nodes.length; i++) {
            // The modulo closes the loop, so the last node heads toward the first.
            PathNode next = nodes[(i + 1) % nodes.length];
            // Across the route: a gate's two posts stand 4600 either way along its heading.
            nodes[i].heading = Screen.atan2(next.position.x - nodes[i].position.x, next.position.y - nodes[i].position.y) + 1024;
        }
        scenery.load(value(17), terrain);
        // Laps come from column 3; speed level, grip mask and throttle bias from columns 13 to 15.
        race = new Stage(id, new Path(nodes), value(3), value(13), value(14), value(15));
        // A race counts as unfinished from the moment it is built. It is saved now so a stop
        // mid-race offers it again.
        savedRace = id;
        saveProgress();
    }

    /** Records the player's finish: best place and time, and the next level opens. */
    public static void saveResult(int level, int place, int time) {
        // Since 0 means no result, the first finish is always stored.
        if (bestPlace[level] == 0 || place < bestPlace[level]) {
            bestPlace[level] = place;
        }
        if (bestTime[level] == 0 || time < bestTime[level]) {
            bestTime[level] = time;
        }
        // Finishing level L opens up to L + 1, capped at the level count. For example, finishing
        // level 2 of 5 sets 4, so levels 0 to 3 are open.
        levelsUnlocked = Math.min(levels.length, Math.max(levelsUnlocked, level + 2));
        // Each first place opens one more car, up to 5.
        if (place == 1 && carsUnlocked < 5) {
            carsUnlocked++;
        }
        // The race is over, so there is nothing to continue.
        savedRace = -1;
        saveProgress();
    }

    /** The race in progress is given up. */
    public static void abandonRace() {
        savedRace = -1;
        saveProgress();
    }

    public static boolean isUnlocked(int level) {
        return level < levelsUnlocked;
    }

    public static boolean isCarUnlocked(int car) {
        return car < carsUnlocked;
    }

    public static int bestPlace(int level) {
        return bestPlace[level];
    }

    public static int bestTime(int level) {
        return bestTime[level];
    }

    public static int savedLevel() {
        return savedRace;
    }

    public static void unlockAllLevels() {
        levelsUnlocked = levels.length;
        saveProgress();
    }

    public static void unlockAllVehicles() {
        carsUnlocked = 5;
        saveProgress();
    }

    /** First place on every level. */
    public static void unlockAllGold() {
        for (int i = 0; i < bestPlace.length; i++) {
            bestPlace[i] = 1;
        }
        saveProgress();
    }

    /** A race was left unfinished when the game last stopped. */
    public static boolean hasSaveData() {
        return savedRace >= 0;
    }

    /** The unfinished race is the one loaded now. */
    public static boolean isSaveCurrent() {
        // A race on the saved level that has not reached the finished phase.
        return race != null && race.level == savedRace && race.phase < Stage.PHASE_FINISHED;
    }

    private static void loadProgress() {
        try {
            DataInputStream in = Screen.loadRecord(PROGRESS_STORE);
            // Read order must match saveProgress exactly.
            levelsUnlocked = in.readInt();
            carsUnlocked = in.readInt();
            savedRace = in.readInt();
            for (int i = 0; i < bestPlace.length; i++) {
                bestPlace[i] = in.readInt();
                bestTime[i] = in.readInt();
            }
        } catch (Exception e) {
            // No progress yet: the first level and two cars are open.
        }
    }

    private static void saveProgress() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Three ints, then place and time per level. Five levels give 3 + 10 ints, which is 52
            // bytes.
            out.writeInt(levelsUnlocked);
            out.writeInt(carsUnlocked);
            out.writeInt(savedRace);
            for (int i = 0; i < bestPlace.length; i++) {
                out.writeInt(bestPlace[i]);
                out.writeInt(bestTime[i]);
            }
            Screen.saveRecord(PROGRESS_STORE, bytes.toByteArray());
        } catch (Exception e) {
            // A failed save is only printed; the progress stays in memory.
            e.printStackTrace();
        }
    }
}
