/*
 * Each frame, follow() turns the target direction from setFacing into a heading relative to the
 * given angle, eases the arrow's yaw toward it and places model 28 above and behind the camera. It
 * draws while locked or while the camera rotates. The lock is set when the relative angle wraps
 * negative, or when forceLock is passed, but only while the camera is not rotating; only reset
 * clears it.
 */
package unnamed;

/**
 * Draws the direction arrow (model 28) under its own light at a pose derived from the follow
 * camera.
 */
public final class DirectionArrow
{
  private FixedVector3D facing;
  private MatrixTransform transform;
  private int yaw;
  public boolean enabled;
  private int height;
  private int distance;
  /**
   * Shared by all arrows as the direction of the arrow's own light.
   */
  private static final FixedVector3D cameraOffset = new FixedVector3D(4096, 0, 4096);

  private static final DirectionalLighting lightSource = new DirectionalLighting(cameraOffset, 16777216, 1400);
  private boolean locked = false;

  public DirectionArrow() {
    facing = new FixedVector3D();

    this.height = 409;

    this.distance = 1228;
    // On widescreen, height becomes 1409 and distance 5324.
    if (Screen.isWidescreen()) {
      this.height += 1000;
      this.distance += 4096;
    }

    transform = new MatrixTransform();
    // Requests model 28 once so it is cached before the first render.
    Assets.getModel(28);

    this.yaw = 0;
    this.enabled = true;
  }

  public final void setFacing(int x, int y, int z) {
    facing.set(x, y, z);
  }

  public final void follow(int angle, FollowCamera camera, boolean forceLock, boolean reset) {
    // reset clears the lock even when the arrow is disabled.
    if (reset) { locked = false; }
    if (!enabled) return;

    facing.unit();
    int i = angle - Screen.atan2(facing.x, -facing.z);
    if (((Screen.wrapAngle(i) < 0) || (forceLock)) && 
      (!camera.rotating)) {
      locked = true;
    }

    if ((!locked) && (!camera.rotating)) return;

    // Each call moves the yaw by a third of the clamped gap: a gap of 900 turns it by 300, and
    // both the gap and the result stay within ±2048.
    int j = Screen.clamp(i - this.yaw, -2048, 2048);
    this.yaw += j / 3;
    this.yaw = Screen.clamp(this.yaw, -2048, 2048);
    FixedVector3D eye = Screen.obtainVectorCopy(camera.position);
    FixedVector3D up = Screen.obtainVector();
    FixedVector3D scratch = Screen.obtainVector();
    FixedVector3D back = Screen.obtainVectorCopy(camera.rotateDirection(scratch, up));
    int pitch = Screen.angleFromY(back.y);

    up.scale(this.height);
    eye.add(up);
    int dist = this.distance;
    int zoom;
    // A zoom other than 100 scales the distance as a percentage; at 80, 1228 becomes 982.
    if ((zoom = camera.computeZoomAlpha(72)) != 100) {
      dist = this.distance * zoom / 100;
    }
    back.scale(dist);
    eye.add(back);

    transform.resetIdentity();
    transform.setTranslation(eye.x, eye.y, eye.z);

    // The shared IDENTITY matrix serves as scratch, first for the pitch rotation and then for the
    // yaw, each multiplied onto transform.
    MatrixTransform.IDENTITY.resetIdentity();
    MatrixTransform.IDENTITY.setRotation(3072 + pitch, 0, 0);
    transform.setRotation(0, 2048 - angle, 0);

    transform.multiplyBy(MatrixTransform.IDENTITY);
    MatrixTransform.IDENTITY.setRotation(0, this.yaw, 0);
    transform.multiplyBy(MatrixTransform.IDENTITY);

    Screen.releaseVector(back);
    Screen.releaseVector(scratch);
    Screen.releaseVector(up);
    Screen.releaseVector(eye);

    Renderer.setTransparency(false);
    // The renderer's light is swapped only around this model and restored after the flush.
    DirectionalLighting previousLight = Renderer.getLight();
    Renderer.setLight(lightSource);
    Renderer.renderModel(28, transform);
    Renderer.flush();
    Renderer.setLight(previousLight);

    Renderer.setTransparency(false);
  }
}
