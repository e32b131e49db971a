/*
 * Loads a packed table of int, short and byte arrays from one resource and serves them by entry
 * id. It also lazily caches models, textures and images by index into ImageTable's path lists.
 * load() must run first: it reads three counts, sizes the per-entry tables, then reads each entry
 * in turn through readArrayEntry, which appends to the matching typed store. Getters map an entry
 * id to its typed array through entryType and entryIndex, checking the type first. Model, texture
 * and image getters build an item on its first request and keep it until it is released or
 * unloaded.
 */
package unnamed;

import com.sellaza.Flatout3D.Flatout3D;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class Assets
{
  private static int[][] intArrays;
  private static short[][] shortArrays;
  private static byte[][] byteArrays;
  /**
   * Next free slot in each typed store; they advance only while load runs.
   */
  private static int intArrayCount;
  private static int shortArrayCount;
  private static int byteArrayCount;
  private static int entryCount;
  /**
   * Parallel tables indexed by entry id in file order: entryType is 0 for int, 1 for short and 2
   * for byte, and entryIndex is the slot in the matching typed store.
   */
  private static byte[] entryType;
  private static short[] entryIndex;
  /**
   * Row size is elements per row and dimensions is the row count; element (row, col) sits at row *
   * rowSize + col.
   */
  private static short[] entryRowSize;
  private static short[] entryDimensions;

  private static ModelHolder[] models;
  private static BmpTexture[] textures;
  private static Image[] images;

  public static void load()
  {
    DataInputStream stream = openResource("/data.bin");
    try
    {
      short numInts = stream.readShort();
      short numShorts = stream.readShort();
      short numBytes = stream.readShort();
      // The three header counts split the entries by type, so their sum is the total entry count
      // and each table gets one slot per entry.
      entryType = new byte[numInts + numShorts + numBytes];
      entryIndex = new short[numInts + numShorts + numBytes];
      entryRowSize = new short[numInts + numShorts + numBytes];
      entryDimensions = new short[numInts + numShorts + numBytes];
      intArrays = new int[numInts][];
      shortArrays = new short[numShorts][];
      byteArrays = new byte[numBytes][];
      // Counters restart at zero so a repeated load refills every store from slot 0.
      entryCount = (intArrayCount = shortArrayCount = byteArrayCount = 0);
      // Entries are read strictly in file order, and an entry's id is its position in this loop.
      for (int i = 0; i < numInts + numShorts + numBytes; i++) {
        // entry header: layout, an int and a byte that are skipped, then the element type
        byte layout = stream.readByte();
        stream.readInt();
        stream.readByte();
        readArrayEntry(stream, layout, stream.readByte());
      }
    }
    catch (Exception e) {
      // Errors are logged, not rethrown, so load still finishes and sets up the caches below.
      System.err.println("ERROR> error readin the arrays data file" + e.getMessage());
    }
    finally {
      try {
        stream.close();
      }
      catch (Exception e) {
      }
    }

    // Model and texture caches are sized to their path lists and start empty; images is the same
    // array object as ImageTable.images, so slots filled here are visible through either name.
    models = new ModelHolder[ImageTable.modelPaths.length];
    textures = new BmpTexture[ImageTable.texturePaths.length];
    images = ImageTable.images;
  }

  /**
   * Records one entry at slot entryCount: an optional row count, the row size, then rows * rowSize
   * elements; elementType 105 fills the int store, 104 the short store and 98 the byte store.
   */
  private static void readArrayEntry(DataInputStream stream, int layout, byte elementType) {
    try {
      // layout 2 stores a row count; everything else is a single row
      short rows = layout == 2 ? stream.readShort() : 1;

      short rowSize = stream.readShort();
      entryRowSize[entryCount] = rowSize;

      entryDimensions[entryCount] = rows;
      switch (elementType) {
      case 105:
        entryType[entryCount] = 0;
        entryIndex[entryCount] = (short)intArrayCount;
        // Storage is flat; 3 rows of size 4 allocate and read 12 ints.
        intArrays[intArrayCount] = new int[rowSize * rows];

        for (int j = 0; j < rowSize * rows; j++)
          intArrays[intArrayCount][j] = stream.readInt();
        intArrayCount += 1;

        break;
      case 104:
        entryType[entryCount] = 1;
        entryIndex[entryCount] = (short)shortArrayCount;
        shortArrays[shortArrayCount] = new short[rowSize * rows];

        for (int k = 0; k < rowSize * rows; k++) {
          shortArrays[shortArrayCount][k] = stream.readShort();
        }
        shortArrayCount += 1;

        break;
      case 98:
        entryType[entryCount] = 2;
        entryIndex[entryCount] = (short)byteArrayCount;
        byteArrays[byteArrayCount] = new byte[rowSize * rows];

        for (int m = 0; m < rowSize * rows; m++)
          byteArrays[byteArrayCount][m] = stream.readByte();
        byteArrayCount += 1;
      }

      // entryCount advances even when elementType matches no case; such an entry keeps type 0 and
      // index 0, and none of its elements are read.
      entryCount += 1;
    } catch (Exception e) {
      // After a read error entryCount is not advanced, so the next entry is written into this same
      // slot.
      System.err.println("ERROR> error readin the arrays data file" + e.getMessage());
    }
  }

  private static final DataInputStream openResource(String path) {
    // The path is resolved through the main application class's getResourceAsStream, so a leading
    // '/' means the root of the class path.
    InputStream input = Flatout3D.instance.getClass().getResourceAsStream(path);

    return new DataInputStream(input);
  }

  public static int getRowSize(int id) {
    return entryRowSize[id];
  }

  /**
   * Returns the row count, which is 1 for any layout other than 2.
   */
  public static int getDimensions(int id) {
    return entryDimensions[id];
  }

  public static int[] getIntArray(int id) {
    if (entryType[id] != 0) {
      throw new IllegalArgumentException("ERROR> trying to access an int array which isn't an int array");
    }

    return intArrays[entryIndex[id]];
  }

  public static short[] getShortArray(int id)
  {
    if (entryType[id] != 1) {
      throw new IllegalArgumentException("ERROR> trying to access an short array which isn't an short array");
    }

    return shortArrays[entryIndex[id]];
  }

  private static byte[] getByteArray(int id)
  {
    if (entryType[id] != 2) {
      throw new IllegalArgumentException("ERROR> trying to access an byte array which isn't an byte array");
    }

    return byteArrays[entryIndex[id]];
  }

  private static int getIntElement(int id, int row, int col) {
    int[] values = getIntArray(id);
    // The flat index is row * rowSize + col; with rowSize 4, (1, 2) reads element 6.
    if ((entryDimensions[id] == 1) && (row > 0)) {
      throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
    }
    return values[(row * entryRowSize[id] + col)];
  }

  public static short getShortElement(int id, int row, int col) {
    short[] values = getShortArray(id);
    if ((entryDimensions[id] == 1) && (row > 0)) {
      throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
    }
    return values[(row * entryRowSize[id] + col)];
  }

  private static byte getByteElement(int id, int row, int col) {
    byte[] values = getByteArray(id);
    if ((entryDimensions[id] == 1) && (row > 0)) {
      throw new IllegalArgumentException("ERROR> you are trying to access a single dimension array as multi dimension array");
    }
    return values[(row * entryRowSize[id] + col)];
  }

  /**
   * Widens any entry type to int by dispatching on entryType; short and byte values keep their
   * sign.
   */
  public static int getElement(int id, int row, int col) {
    if (entryType[id] == 0)
      return getIntElement(id, row, col);
    if (entryType[id] == 1)
      return getShortElement(id, row, col);
    if (entryType[id] == 2) {
      return getByteElement(id, row, col);
    }
    throw new IllegalArgumentException("ERROR> illegal array type");
  }

  /**
   * Drops the typed array so it can be collected; the entry's type, size and index stay, so a
   * later typed get returns null.
   */
  public static void releaseArray(int id) {
    if (entryType[id] == 0)
      intArrays[entryIndex[id]] = null;
    else if (entryType[id] == 1)
      shortArrays[entryIndex[id]] = null;
    else if (entryType[id] == 2)
      byteArrays[entryIndex[id]] = null;
    else {
      throw new IllegalArgumentException("ERROR> illegal array type");
    }
    System.gc();
  }

  public static ModelHolder getModel(int id) {
    // Out-of-range ids log and return null.
    if ((id < 0) || (id >= ImageTable.modelPaths.length)) {
      System.out.println("ERROR> Invalid modelID");
      return null;
    }
    // If the constructor throws, the slot stays null, null is returned and the next call tries
    // again.
    if (models[id] == null) {
      try {
        models[id] = new ModelHolder(ImageTable.modelPaths[id]);
      }
      catch (Exception e) {}
    }
    return models[id];
  }

  /**
   * Drops a cached model, so the next getModel loads it again.
   */
  public static void unload(int id) {
    if ((id >= 0) && (id < ImageTable.modelPaths.length)) {
      models[id] = null;
    }
  }

  public static void loadAllModels() {
    String[] paths = ImageTable.modelPaths;
    // Preloads every model with a non-null path; failures are ignored and leave their slots null
    // for getModel to retry.
    for (int i = 0; i < ImageTable.modelPaths.length; i++)
      if ((models[i] == null) && (paths[i] != null)) {
        try
        {
          models[i] = new ModelHolder(paths[i]);
        }
        catch (Exception e) {}
      }
  }

  public static BmpTexture getTexture(int id) {
    // An empty path marks an unused texture id.
    if ((id < 0) || (id >= ImageTable.texturePaths.length) || (ImageTable.texturePaths[id].length() <= 0)) {
      System.out.println("ERROR> Invalid textureID");
      return null;
    }
    if (textures[id] == null) {
      try {
        // Reads element id of row 0 of entry 4 and discards it; if that read throws, the trace is
        // printed and the texture is not built.
        getElement(4, 0, id);
        textures[id] = new BmpTexture(ImageTable.texturePaths[id]);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return textures[id];
  }

  public static void loadAllTextures() {
    for (int i = 0; i < ImageTable.texturePaths.length; i++)
      if ((textures[i] == null) && (ImageTable.texturePaths[i] != null) && (ImageTable.texturePaths[i].length() > 0)) {
        try
        {
          getElement(4, 0, i);
          textures[i] = new BmpTexture(ImageTable.texturePaths[i]);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
  }

  public static Image getImage(int id)
  {
    if ((id < 0) || (id >= ImageTable.imagePaths.length)) {
      System.out.println("ERROR> Invalid imageID");
      return null;
    }
    // The image lands in the array shared with ImageTable.images.
    if (images[id] == null) {
      try {
        images[id] = Image.createImage(ImageTable.imagePaths[id]);
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
    return images[id];
  }

  public static void releaseImage(int id) {
    if ((id < 0) || (id >= ImageTable.imagePaths.length)) {
      System.out.println("ERROR> Invalid imageID");
      return;
    }
    // The garbage collector is run only when an image was actually dropped.
    if (images[id] != null) {
      images[id] = null;
      System.gc();
    }
  }

  public static void loadAllImages()
  {
    // Ids 17 to 20 are skipped here and stay empty until getImage or loadImage fills them.
    for (int i = 0; i < ImageTable.imagePaths.length; i++)
      if ((images[i] == null) && (ImageTable.imagePaths[i] != null) && (
        (i <= 16) || (i > 20)))
        try {
          images[i] = Image.createImage(ImageTable.imagePaths[i]);
        }
        catch (Exception e)
        {
        }
  }

  /**
   * Loads the image at sourceId's path into targetId's slot, replacing whatever is there; both ids
   * must be valid indexes, and a failed createImage leaves the slot unchanged.
   */
  public static void loadImage(int sourceId, int targetId)
  {
    if (ImageTable.imagePaths[sourceId] != null)
      try {
        images[targetId] = Image.createImage(ImageTable.imagePaths[sourceId]);
      }
      catch (Exception e)
      {
      }
  }
}
