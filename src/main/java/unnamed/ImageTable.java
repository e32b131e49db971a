package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Resource paths of the models (.mbac is added), textures (.bmp is added) and images, by the ids
 * the code uses, and the image cache Assets fills.
 */
public final class ImageTable {
    /**
     * Ids are array indexes, so inserting or removing an entry shifts every later id; index 28 is
     * the arrow DirectionArrow draws. A null slot is an id with no model.
     */
    public static final String[] modelPaths = {
        "/m/rock", "/m/bush", "/m/barrel", "/m/crate", "/m/tyres", "/m/gate",
        "/m/car0", "/m/car1", "/m/car2", "/m/car3", "/m/car4",
        "/m/post0", "/m/post1", "/m/sign0", "/m/sign1",
        null, null, null, null, null, null, null, null, null, null, null,
        "/m/wheelL", "/m/wheelR", "/m/arrow", "/m/floor", "/m/wall"
    };

    /**
     * Texture 0 is the one FenceStrip loads.
     */
    public static final String[] texturePaths = {"/t/sprites", "/t/ground", "/t/detail"};

    /**
     * A null slot is an id with no image file; the cache below is sized from this array so indexes
     * match.
     */
    public static final String[] imagePaths = {
        "/i/menu.png", "/i/logo.png", "/i/arrows.png", null, null, null, null, null,
        "/i/dial.png", "/i/font.png", "/i/font2.png",
        "/i/splash0.png", "/i/splash1.png", "/i/splash2.png", "/i/splash2w.png",
        "/i/sky0a.png", "/i/sky0b.png", "/i/sky1a.png", "/i/sky1b.png", "/i/sky2a.png", "/i/sky2b.png",
        null, null, "/i/pause.png", "/i/ok.png", "/i/back.png",
        "/i/gauge.png", "/i/digits.png", "/i/radar.png", "/i/lap.png", "/i/time.png", "/i/place.png"
    };

    /** The image cache: Assets loads into this same array. */
    public static final Image[] images = new Image[imagePaths.length];
}
