/*
 * A strip obstacle runs from a position to an anchor placed 2048 units away along one of eight
 * grid directions chosen by kind. The anchor's height comes from the shared static terrain, which
 * must be set before snapToGrid or update runs. render draws a quad between the two ends, 2000
 * units tall, using corner coordinates from one row of short entry 1. collide tests a creature
 * against the capsule between the ends and returns 6 on a hit. A player strip that is hit bursts
 * particles and hides until the next update.
 */
package unnamed;

public final class FenceStrip
  implements Obstacle
{
  public static Terrain terrain;
  private FixedVector3D position = new FixedVector3D();
  private FixedVector3D anchor;
  private FixedVector3D lastPosition = new FixedVector3D();
  private byte kind;
  private boolean isPlayer;
  private boolean hidden;
  private byte steering;
  private byte boosting;
  /**
   * Shared buffers that every render overwrites: four vertices of three coordinates each, and four
   * coordinate pairs.
   */
  private static int[] vertices = new int[12];

  private static int[] indices = new int[8];

  private static BmpTexture texture;
  /**
   * Static scratch vectors shared by all strips; render and collide keep no values in them across
   * calls.
   */
  private static final FixedVector3D scratchA = new FixedVector3D();
  private static final FixedVector3D scratchB = new FixedVector3D();
  private static final FixedVector3D scratchC = new FixedVector3D();

  private static final MatrixTransform transform = new MatrixTransform();

  public FenceStrip(byte kind, boolean isPlayer) {
    anchor = new FixedVector3D();

    this.kind = kind;
    this.isPlayer = isPlayer;

    hidden = false;
  }

  public final void setPosition(int x, int y, int z) {
    position.set(x, y, z);

    // update later restores position from lastPosition, undoing any translate calls made since.
    lastPosition.copyFrom(position);
  }

  public final FixedVector3D getPosition() {
    return position;
  }

  public static void loadTexture() {
    if (texture == null)
      texture = Assets.getTexture(0);
  }

  public final void setSteering(boolean enabled)
  {
    steering = ((byte)(enabled ? 1 : 0));
  }

  public final boolean isSteering() {
    return steering == 1;
  }
  public final void setBoosting(boolean enabled) { boosting = ((byte)(enabled ? 1 : 0)); }

  /**
   * Moves both ends horizontally without sampling the terrain again; lastPosition is left as it
   * was.
   */
  public final void translate(int dx, int dz) {
    position.x += dx;
    position.z += dz;

    anchor.x += dx;
    anchor.z += dz;
  }

  /**
   * Returns the strip to its set position, rebuilds the anchor and makes a hidden player strip
   * visible again.
   */
  public final void update(Terrain currentTerrain)
  {
    position.copyFrom(lastPosition);
    snapToGrid();

    hidden = false;
  }

  public final void snapToGrid()
  {
    anchor.copyFrom(position);

    // Kinds 0 to 7 step the anchor by 2048 along +z, +x, +x+z, +x-z, -z, -x, -x-z and -x+z; kind 3
    // from (0, y, 0) gives (2048, h, -2048). Any other kind leaves the anchor on the position.
    switch (kind) {
    case 0:
      anchor.z += 2048;
      break;
    case 1:
      anchor.x += 2048;
      break;
    case 2:
      anchor.x += 2048;
      anchor.z += 2048;
      break;
    case 3:
      anchor.x += 2048;
      anchor.z -= 2048;
      break;
    case 4:
      anchor.z -= 2048;
      break;
    case 5:
      anchor.x -= 2048;
      break;
    case 6:
      anchor.x -= 2048;
      anchor.z -= 2048;
      break;
    case 7:
      anchor.x -= 2048;
      anchor.z += 2048;
    }

    // Only the anchor follows the terrain; the position keeps its own y.
    anchor.y = terrain.heightAt(anchor.x, anchor.z);
  }

  public final void render(Terrain currentTerrain) {
    if (isPlayer && hidden) {
      return;
    }

    // midpoint between position and anchor
    scratchA.copyFrom(anchor);
    scratchA.add(position);
    scratchA.x >>= 1;
    scratchA.y >>= 1;
    scratchA.z >>= 1;

    // The quad is placed at the midpoint; with position x 0 and anchor x 2048, the translation is
    // 1024 and the vertex x offsets are -1024 and 1024.
    transform.resetIdentity();
    transform.setTranslation(scratchA.x, scratchA.y, scratchA.z);
    scratchB.copyFrom(position);
    scratchB.subtract(scratchA);
    scratchC.copyFrom(anchor);
    scratchC.subtract(scratchA);

    // Vertex order is position base, position top, anchor top, anchor base, with each top 2000
    // above its base.
    vertices[0] = scratchB.x;
    vertices[1] = scratchB.y;
    vertices[2] = scratchB.z;
    vertices[3] = scratchB.x;
    vertices[4] = (scratchB.y + 2000);
    vertices[5] = scratchB.z;
    vertices[6] = scratchC.x;
    vertices[7] = (scratchC.y + 2000);
    vertices[8] = scratchC.z;
    vertices[9] = scratchC.x;
    vertices[10] = scratchC.y;
    vertices[11] = scratchC.z;

    // Player strips use row 10 of short entry 1 and others use row 9; each row's start and extent
    // values give the corners, with the far edge inclusive at start + extent - 1.
    short[] coords = Assets.getShortArray(1);
    if (isPlayer) {
      int m = Assets.getRowSize(1) * 10;
      indices[0] = coords[(m + 0)];
      indices[1] = (coords[(m + 1)] + coords[(m + 3)] - 1);
      indices[2] = coords[(m + 0)];
      indices[3] = coords[(m + 1)];
      indices[4] = (coords[(m + 0)] + coords[(m + 2)] - 1);
      indices[5] = coords[(m + 1)];
      indices[6] = (coords[(m + 0)] + coords[(m + 2)] - 1);
      indices[7] = (coords[(m + 1)] + coords[(m + 3)] - 1);
    } else {
      int i = Assets.getRowSize(1) * 9;
      indices[0] = (coords[(i + 0)] - 0);
      indices[1] = (coords[(i + 1)] + coords[(i + 3)] - 1);
      indices[2] = (coords[(i + 0)] - 0);
      indices[3] = coords[(i + 1)];
      indices[4] = (coords[(i + 0)] - 0 + coords[(i + 2)] - 1);
      indices[5] = coords[(i + 1)];
      indices[6] = (coords[(i + 0)] - 0 + coords[(i + 2)] - 1);
      indices[7] = (coords[(i + 1)] + coords[(i + 3)] - 1);
    }
    // Boosting passes 48 instead of 16 to renderMesh.
    int j = this.boosting == 1 ? 48 : 16;

    Renderer.setTransparency(true);
    Renderer.renderMesh(1, vertices, null, indices, 0, j, transform, -1);
    Renderer.setTransparency(false);
  }

  public final int collide(Creature creature)
  {
    if ((isPlayer) && (hidden)) {
      return 0;
    }

    // The creature's tag is scaled by 6800/4096 for this test only and then restored; a tag of
    // 1000 becomes 1660.
    int i = creature.tag;
    creature.tag = (i * 6800 >> 12);
    // A hit yields 6 and a miss 0; the last argument is true for non-player strips.
    int j = creature.collideWithCapsule(position, anchor, 2000, !isPlayer) ? 6 : 0;

    creature.tag = i;

    // Once hit, a player strip bursts particles 1000 above its midpoint and hides, so it neither
    // draws nor collides until update.
    if ((isPlayer) && (j != 0)) {
      scratchA.copyFrom(anchor);
      scratchA.add(position);
      scratchA.x >>= 1;
      scratchA.y >>= 1;
      scratchA.z >>= 1;
      scratchA.y += 1000;
      ParticleSystem.burst(scratchA, 2000, 2, 9);

      hidden = true;
    }

    if (j != 0) {
      // Every hit, from either kind of strip, calls scaleResult(64).
      Creature.scaleResult(64);
    }

    return j;
  }

  public final boolean isBlocking() {
    return false;
  }
}
