/*
 * Keeps a chase camera behind a car. Each update picks a camera point from the car's pose, the
 * look keys and RaceRules.mode, then either snaps position and target there or writes them into
 * four-sample ring buffers whose averages become the smoothed values. Direction and view matrix
 * are computed lazily: setters and pushes only raise directionDirty or matrixDirty, and
 * getDirection or getTransform recompute on demand. Zoom moves distance, which feeds the
 * perspective, together with pitchLevel, which sets how far behind and above the car computeChase
 * places the camera.
 */
package unnamed;

public final class FollowCamera extends Viewport {
   public static final int DEFAULT_DISTANCE = Screen.sin(1000);
   /**
    * Shared by all instances; starts at DEFAULT_DISTANCE and is rewritten by adjustZoom whenever
    * distance actually changes.
    */
   public static int currentDistance;
   private MatrixTransform viewMatrix;
   public FixedVector3D position;
   private FixedVector3D direction;
   private FixedVector3D up;
   private FixedVector3D target;
   private boolean directionDirty;
   private boolean matrixDirty;
   /**
    * Kept between 512 and 700 by adjustZoom, passed as the last setPerspective argument, and read
    * by computeZoomAlpha.
    */
   private int distance;
   private int previousDistance;
   private int height;
   private int maxDistance;
   /**
    * Ranges from 15 to 17; scaleByLevel multiplies by it over 16, so 15 pulls the chase point in
    * slightly and 17 pushes it out.
    */
   private int pitchLevel;
   /**
    * Four-slot rings: positionIndex and targetIndex pick the slot to overwrite, and the average of
    * all four slots becomes position or target.
    */
   private FixedVector3D[] positionHistory;
   private int positionIndex;
   private FixedVector3D[] targetHistory;
   private int targetIndex;
   /**
    * Look state from the previous update, used by updateFollow to report the update on which a
    * look key is released.
    */
   private boolean wasFollowing;
   public boolean rotating;
   /**
    * Starts at 32768 and decays on each mode-2 update; resetSpin restores it.
    */
   private int speed;
   /**
    * Extra camera height in mode 5, growing by 20 per update until resetSpin clears it.
    */
   private int lift;
   /**
    * When set, update snaps position and target instead of smoothing them.
    */
   public boolean autoFollow;

   public FollowCamera(int width, int h) {
      super(width, h, 0);
      this.speed = 0;
      this.lift = 0;
      this.autoFollow = false;
      this.matrixDirty = true;
      this.position = new FixedVector3D();
      this.target = new FixedVector3D();
      this.up = new FixedVector3D(Screen.UP_VECTOR);
      this.direction = new FixedVector3D(Screen.FORWARD_VECTOR);
      this.viewMatrix = new MatrixTransform();
      this.setTransform(this.viewMatrix);
      this.distance = 512;
      this.height = 64;
      this.maxDistance = 32767;
      this.pitchLevel = 15;
      this.positionHistory = new FixedVector3D[4];
      this.positionIndex = 0;
      this.targetHistory = new FixedVector3D[4];
      this.targetIndex = 0;

      for (int i = 0; i < 4; i++) {
         this.positionHistory[i] = new FixedVector3D();
         this.targetHistory[i] = new FixedVector3D();
      }

      this.speed = 32768;
      this.wasFollowing = false;
      this.rotating = false;
   }

   /**
    * Steps distance by 20 and pitchLevel by 2 toward their limits, then clamps. For example,
    * distance 692 zoomed in becomes 712 and is clamped to 700. The perspective and currentDistance
    * are refreshed only when distance changed, so repeated calls at a limit do nothing more.
    */
   public final void adjustZoom(boolean zoomIn) {
      this.previousDistance = this.distance;
      if (zoomIn) {
         if (this.distance < 700) {
            this.distance += 20;
         }

         if (this.pitchLevel < 17) {
            this.pitchLevel += 2;
         }
      } else {
         if (this.distance > 512) {
            this.distance -= 20;
         }

         if (this.pitchLevel > 15) {
            this.pitchLevel -= 2;
         }
      }

      this.distance = Math.min(700, Math.max(this.distance, 512));
      this.pitchLevel = Math.min(17, Math.max(this.pitchLevel, 15));
      if (this.previousDistance != this.distance) {
         this.setPerspective(this.height, this.maxDistance, this.distance);
         currentDistance = Screen.sin(this.distance);
      }
   }

   /**
    * Blends linearly from 100 at distance 512 to alpha at 700, across the 188-unit range. For
    * alpha 40 at distance 606, delta is 60 and (94*60)/188 is 30, giving 70.
    */
   public final int computeZoomAlpha(int alpha) {
      if (this.distance == 512) {
         return 100;
      } else {
         int delta = 100 - alpha;
         return alpha + (delta - ((this.distance - 512) * delta) / 188);
      }
   }

   /**
    * Multiplies by pitchLevel/16. For example, 3000 at level 15 gives 45000>>4 = 2812, and at
    * level 17 gives 3187.
    */
   private int scaleByLevel(int value) {
      return (value * this.pitchLevel) >> 4;
   }

   /**
    * Recomputes the unit vector from position to target only after setTarget or pushTarget has
    * raised directionDirty.
    */
   private final void updateDirection() {
      if (this.directionDirty) {
         this.directionDirty = false;
         this.direction.set(
            this.target.x - this.position.x, this.target.y - this.position.y, this.target.z - this.position.z
         );
         this.direction.unit();
      }
   }

   /**
    * Direction is refreshed first because lookAt reads it. The matrix is rebuilt in place in
    * viewMatrix, the object handed to setTransform in the constructor, and only when a position
    * change has raised matrixDirty.
    */
   public final MatrixTransform getTransform() {
      this.updateDirection();
      if (this.matrixDirty) {
         this.matrixDirty = false;
         this.viewMatrix.resetIdentity();
         this.viewMatrix.lookAt(this.position, this.direction, this.up);
      }

      return super.getTransform();
   }

   public final FixedVector3D getDirection() {
      this.updateDirection();
      return this.direction;
   }

   /**
    * Passes the current direction, pivot and out to Screen.rotateAround, and returns the camera's
    * own direction rather than out.
    */
   public final FixedVector3D rotateDirection(FixedVector3D out, FixedVector3D pivot) {
      Screen.rotateAround(this.getDirection(), pivot, out);
      return this.getDirection();
   }

   /**
    * Filling every history slot makes the next average start exactly at this point, so a snap
    * carries no blend from earlier samples.
    */
   public final void setCameraPosition(int x, int y, int z) {
      this.position.set(x, y, z);

      for (int i = 0; i < 4; i++) {
         this.positionHistory[i].set(x, y, z);
      }

      this.matrixDirty = true;
   }

   private void setPositionFrom(FixedVector3D pos) {
      this.setCameraPosition(pos.x, pos.y, pos.z);
   }

   /**
    * Like setCameraPosition, this overwrites all four target samples so smoothing restarts from
    * here.
    */
   public final void setTarget(int x, int y, int z) {
      this.target.set(x, y, z);

      for (int i = 0; i < 4; i++) {
         this.targetHistory[i].set(x, y, z);
      }

      this.directionDirty = true;
   }

   /**
    * Shifts the stored samples on x and z only. It leaves y, the current position and target, and
    * the dirty flags unchanged, so the shift appears with the next pushed average.
    */
   public final void translateHistory(int dx, int dz) {
      for (int i = 0; i < 4; i++) {
         this.positionHistory[i].x += dx;
         this.positionHistory[i].z += dz;
         this.targetHistory[i].x += dx;
         this.targetHistory[i].z += dz;
      }
   }

   // the camera position is the average of the last four samples
   private void pushPosition(int x, int y, int z) {
      // The slot is written before the index wraps, so positionIndex always names the oldest
      // sample.
      this.positionHistory[this.positionIndex++].set(x, y, z);
      if (this.positionIndex >= 4) {
         this.positionIndex = 0;
      }

      this.position.set(0, 0, 0);

      for (int i = 0; i < 4; i++) {
         this.position.add(this.positionHistory[i]);
      }

      // Divides the four-sample sum by four.
      this.position.shiftDown(2);
      this.matrixDirty = true;
   }

   /**
    * Returns the slot that pushTarget will treat as the newest sample; callers write and adjust it
    * before calling pushTarget.
    */
   private final FixedVector3D currentTarget() {
      return this.targetHistory[this.targetIndex];
   }

   /**
    * Unlike pushPosition, the sample is written beforehand through currentTarget; only then does
    * the index advance and all four slots get averaged into target.
    */
   private final void pushTarget() {
      this.targetIndex++;
      if (this.targetIndex >= 4) {
         this.targetIndex = 0;
      }

      this.target.set(0, 0, 0);

      for (int i = 0; i < 4; i++) {
         this.target.add(this.targetHistory[i]);
      }

      this.target.shiftDown(2);
      this.directionDirty = true;
   }

   private void pushTargetPoint(int x, int y, int z) {
      this.currentTarget().set(x, y, z);
      this.pushTarget();
   }

   /**
    * Fills out with a horizontal unit vector from the car's body axes: axisX normally, axisX
    * reversed and scaled by 12000 for LOOK_BACK, or axisZ scaled by 12000 and negated for
    * LOOK_LEFT. It returns true on every update while a look key is held, and on the single update
    * after release.
    */
   private boolean updateFollow(Car entity, FixedVector3D out) {
      this.rotating = KeyInput.isKeyDown(KeyInput.LOOK_LEFT) || KeyInput.isKeyDown(KeyInput.LOOK_RIGHT);
      boolean updated = false;
      if (!this.rotating) {
         out.copyFrom(entity.body.axisX);
         // Zeroing y before unit keeps the offset flat even when the car is tilted.
         out.y = 0;
         out.unit();
         if (KeyInput.isKeyDown(KeyInput.LOOK_BACK)) {
            out.negate();
            out.scale(12000);
            this.rotating = true;
            updated = true;
         }
      } else {
         out.copyFrom(entity.body.axisZ);
         out.y = 0;
         out.unit();
         out.scale(12000);
         if (KeyInput.isKeyDown(KeyInput.LOOK_LEFT)) {
            out.negate();
         }

         this.rotating = true;
         updated = true;
      }

      if (this.rotating) {
         if (this.wasFollowing) {
            return updated;
         }

         this.wasFollowing = true;
         updated = true;
      } else if (this.wasFollowing) {
         this.wasFollowing = false;
         updated = true;
      }

      return updated;
   }

   public final void resetSpin() {
      this.lift = 0;
      this.speed = 32768;
   }

   /**
    * Runs once per frame. RaceRules.mode chooses between smoothed chasing (1), snapping with a
    * decaying push-out (2) and a camera that climbs by lift each update (5); other modes leave
    * position and target unchanged. The three pooled vectors are released before the yaw of the
    * current direction is returned.
    */
   public final int update(Car entity, Terrain terrain, boolean forceAnchor) {
      int mode = RaceRules.mode;
      FixedVector3D entityPos = Screen.obtainVector();
      entity.body.getCenter(entityPos);
      FixedVector3D offset = Screen.obtainVector();
      FixedVector3D camPos = Screen.obtainVector();
      boolean rotated = this.updateFollow(entity, offset);
      // Any of these forces a snap through setPositionFrom and setTarget, which also refill both
      // histories.
      boolean anchored = this.autoFollow || forceAnchor || rotated;
      switch (mode) {
         case 1: {
            this.computeChase(camPos, entityPos, offset, terrain);
            // When Screen.isNearGround is true, the camera drops by 1024 in every mode.
            if (Screen.isNearGround()) {
               camPos.y -= 1024;
            }

            // computeChase has already used the unscaled offset; the scaled one only places the
            // target.
            offset.scale(3000);
            if (anchored) {
               this.setPositionFrom(camPos);
               this.setTarget(
                  entityPos.x + offset.x, terrain.heightAt(entityPos.x + offset.x, entityPos.z + offset.z), entityPos.z + offset.z
               );
            } else {
               this.pushPosition(camPos.x, camPos.y, camPos.z);
               int extraX = 0;
               int extraZ = 0;
               // Sideways lead: extraX and extraZ are the offset turned a quarter turn in the x-z
               // plane, times twice the controller speed over 4096. For example, offset.x 4096,
               // offset.z 0 and speed 100 give extraX 0 and extraZ 200.
               int sa = entity.controller.speed << 1;
               if (sa != 0) {
                  extraX = (-offset.z * sa) >> 12;
                  extraZ = (offset.x * sa) >> 12;
               }

               this.currentTarget().set(entityPos.x + offset.x + extraX, entityPos.y, entityPos.z + offset.z + extraZ);
               // The raw sample is adjusted against the terrain and by limitOffset against the
               // smoothed position before pushTarget averages it in.
               terrain.constrainTo(this.currentTarget(), 0);
               limitOffset(this.position, this.currentTarget(), entityPos, 256);
               this.pushTarget();
            }
            break;
         }

         case 2: {
            // Decays by 3500/4096 per update, for example 32768 to 28000, so the factor 4096 +
            // speed shrinks toward 4096.
            this.speed = (this.speed * 3500) >> 12;
            offset.scale(4096 + this.speed);
            this.computeChase(camPos, entityPos, offset, terrain);
            if (Screen.isNearGround()) {
               camPos.y -= 1024;
            }

            this.setPositionFrom(camPos);
            offset.scale(3000);
            this.setTarget(
               entityPos.x + offset.x, terrain.heightAt(entityPos.x + offset.x, entityPos.z + offset.z), entityPos.z + offset.z
            );
            break;
         }

         case 5: {
            // Lift is added after computeChase, so the terrain height is still sampled at the
            // chase point itself.
            this.lift += 20;
            this.computeChase(camPos, entityPos, offset, terrain);
            camPos.y += this.lift;
            if (Screen.isNearGround()) {
               camPos.y -= 1024;
            }

            this.pushPosition(camPos.x, camPos.y, camPos.z);
            this.pushTargetPoint(entityPos.x, terrain.heightAt(entityPos.x, entityPos.z), entityPos.z);
         }
      }

      Screen.releaseVector(camPos);
      Screen.releaseVector(offset);
      Screen.releaseVector(entityPos);
      return this.getYawAngle();
   }

   // pulls the offset point back towards the anchor when the angle seen from the origin grows too wide
   private static void limitOffset(FixedVector3D origin, FixedVector3D offset, FixedVector3D anchor, int maxAngle) {
      int angle = maxAngle;
      FixedVector3D ab = Screen.obtainVectorCopy(anchor);
      ab.subtract(origin);
      int lenAB = ab.length();
      FixedVector3D bc = Screen.obtainVectorCopy(offset);
      bc.subtract(anchor);
      int lenBC = bc.length();
      int dot = bc.dot(ab);
      int cosTheta = -((dot << 12) / ((lenAB * lenBC) >> 12));
      int cosSq = (cosTheta * cosTheta) >> 12;
      // Clamping keeps 4096 - cosSq from going negative before the square root.
      if (cosSq > 4096) {
         cosSq = 4096;
      }

      int sinTheta = Screen.sqrt((4096 - cosSq) << 12);
      int cosSum = Screen.cos(2048 - angle) * cosTheta - sinTheta * Screen.sin(2048 - angle);
      int cosSumInt = cosSum >> 12;
      if (cosSumInt > 100) {
         int angleLimit = (Screen.cos(angle) * lenAB) >> 12;
         int maxLen = (angleLimit << 12) / cosSumInt;
         // Only shortens; an offset already within maxLen is left as it is.
         if (lenBC > maxLen) {
            offset.copyFrom(bc);
            offset.unit();
            offset.scale(maxLen);
            offset.add(anchor);
         }
      }

      Screen.releaseVector(bc);
      Screen.releaseVector(ab);
   }

   /**
    * Places the point behind carPos by forward scaled by pitchLevel/16, and above the terrain
    * height there by scaleByLevel(3000), for example 2812 at level 15.
    */
   private final void computeChase(FixedVector3D out, FixedVector3D carPos, FixedVector3D forward, Terrain terrain) {
      int x = carPos.x - this.scaleByLevel(forward.x);
      int z = carPos.z - this.scaleByLevel(forward.z);
      out.set(x, terrain.heightAt(x, z) + this.scaleByLevel(3000), z);
   }

   /**
    * Flattens the direction to the x-z plane, takes arcTan of -z, and negates the angle when the
    * direction points toward negative x.
    */
   private final int getYawAngle() {
      FixedVector3D dir = Screen.obtainVector();
      dir.copyFrom(this.getDirection());
      dir.y = 0;
      dir.unit();
      int z = -dir.z;
      int angle;
      if (dir.x < 0) {
         angle = -Screen.arcTan(z);
      } else {
         angle = Screen.arcTan(z);
      }

      Screen.releaseVector(dir);
      return angle;
   }

   static {
      currentDistance = DEFAULT_DISTANCE;
   }
}
