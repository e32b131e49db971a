package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Draws the sun's lens flare: a glare quad where the light stands on screen and five smaller quads
 * along the light's offset, in a separate viewport, all from one texture.
 */
public final class LensFlare
{
  /**
   * Static, so every instance shares it; draw overwrites all three slots.
   */
  private static final int[] lightPosition = { -4096, 0, 0 };
  private static boolean initialized = false;

  private static final int[] glareSize = { 0, 0, 0, 0, 0, 0, 0, 3 };
  /**
   * Static too: each constructor and each visible draw rewrites the sizes in slots 0 and 1.
   */
  private static final int[][] ghostSizes = { { 0, 0, 0, 0, 0, 0, 0, 3 }, { 0, 0, 0, 0, 0, 0, 0, 3 }, { 0, 0, 0, 0, 0, 0, 0, 3 } };
  private int[][] ghosts;
  private Viewport frustum;
  private FixedVector3D lightDirection;
  private FixedVector3D screenVector;

  /**
   * Fills slots 3 to 6 from a row of entry 1 as start and inclusive end: start 10 and size 8 gives
   * 10 to 17.
   */
  private static void setQuadBounds(int[] quad, int row)
  {
    quad[3] = Assets.getElement(1, row, 0);
    quad[4] = Assets.getElement(1, row, 1);
    quad[5] = (quad[3] + Assets.getElement(1, row, 2) - 1);
    quad[6] = (quad[4] + Assets.getElement(1, row, 3) - 1);
  }

  /**
   * The tables are static, so they are filled once for all instances. Sizes 0 and 1 share row 1.
   */
  private void initTables()   {
    if (!initialized) {
      setQuadBounds(glareSize, 0);
      setQuadBounds(ghostSizes[0], 1);
      setQuadBounds(ghostSizes[1], 1);
      setQuadBounds(ghostSizes[2], 2);

      initialized = true;
    }
  }

  public LensFlare(int width, int height) {
    initTables();

    // draw overwrites this from the light's direction.
    lightPosition[1] = (-(height >> 1));
    // With height 200, the extent is 140 and the three sizes are 28, 93 and 46.
    glareSize[0] = (glareSize[1] = height * 7 / 10);
    ghostSizes[0][0] = (ghostSizes[0][1] = glareSize[0] / 5);
    ghostSizes[1][0] = (ghostSizes[1][1] = glareSize[0] * 2 / 3);
    ghostSizes[2][0] = (ghostSizes[2][1] = glareSize[0] / 3);
    ghosts = new int[5][3];

    frustum = new Viewport(width, height, 1);

    // Width 240 and height 200 give the direction (-240, 100, 0).
    lightDirection = new FixedVector3D(-width, height >> 1, 0);
    screenVector = new FixedVector3D();
    new ColorOverlay();
  }

  public final void draw(int textureId) {
    FollowCamera camera = (FollowCamera)Renderer.getScene();
    MatrixTransform cameraMatrix = Screen.matrixFor(camera.getTransform());

    // Zeroing the position leaves only the camera's rotation to turn the direction.
    cameraMatrix.setPosition(0, 0, 0);
    FixedVector3D lightView = Screen.obtainVector();
    cameraMatrix.transformInto(lightDirection, lightView);
    lightPosition[0] = lightView.x;
    lightPosition[1] = lightView.y;
    lightPosition[2] = lightView.z;
    Screen.releaseVector(lightView);

    int i = glareSize[0] >> 1;
    int j = Math.abs(lightPosition[0]);

    // only drawn when the light lies in front and within the viewport
    boolean visible = (lightPosition[2] > 0) && (j - i < frustum.centerX) && (lightPosition[1] + i > -frustum.centerY);
    if (visible) {
      // Ghost positions and sizes are rebuilt only for a visible frame, before they are drawn.
      updateQuads(i, j);
    }

    if (visible)
    {
      Renderer.setScene(frustum);
      Renderer.setTransparency(true);
      Renderer.renderTextured(1, lightPosition, textureId, glareSize, 64);

      for (int m = 0; m < ghosts.length; m++) {
        Renderer.renderTextured(1, ghosts[m], textureId, ghostSizes[ghosts[m][2]], 64);
      }

      Renderer.flush();

      this.screenVector.set(lightPosition[0], lightPosition[1], lightPosition[2]);
      Vector3D screen = this.screenVector;
      Math.min(255, Math.abs(screen.x) + Math.abs(screen.y));

      Renderer.setTransparency(true);
      // The camera becomes the scene again after drawing in the flare viewport.
      Renderer.setScene(camera);
    }

    // The pooled matrix is returned whether or not anything was drawn.
    Screen.releaseMatrix(cameraMatrix);
  }

  private void updateQuads(int half, int offset) {
    int i = lightPosition[0];
    int j = lightPosition[1];
    // Quads come in mirrored pairs at a quarter and a half of the light offset, plus one at an
    // eighth. The third slot picks the ghostSizes row.
    ghosts[1][0] = -(ghosts[0][0] = i >> 2);
    ghosts[1][1] = -(ghosts[0][1] = j >> 2);
    ghosts[1][2] = (ghosts[0][2] = 0);

    ghosts[3][0] = -(ghosts[2][0] = i >> 1);
    ghosts[3][1] = -(ghosts[2][1] = j >> 1);
    ghosts[3][2] = (ghosts[2][2] = 2);

    ghosts[4][0] = (i >> 3);
    ghosts[4][1] = (j >> 3);
    ghosts[4][2] = 1;

    // Fraction of the viewport left in 1/4096 units, capped at 4096. With centerX 100, half 70 and
    // offset 120, k is 2048. The visibility test in draw keeps both factors positive.
    int k = (frustum.centerX + half - offset << 12) / frustum.centerX;
    if (k > 4096) k = 4096;
    int k2;
    // k2 scales k by the vertical room left, capped the same way.
    if ((k2 = k * (frustum.centerY + half + j) / frustum.centerY) > 4096) k2 = 4096;

    // At full scale the sizes are a quarter, the whole and half of the extent.
    ghostSizes[0][1] = ((ghostSizes[0][0] = glareSize[0] * k2 >> 14));
    ghostSizes[1][1] = ((ghostSizes[1][0] = glareSize[0] * k2 >> 12));
    ghostSizes[2][1] = ((ghostSizes[2][0] = glareSize[0] * k2 >> 13));
  }
}
