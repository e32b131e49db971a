package unnamed;

/**
 * Chaser - a computer-controlled racer.
 * 
 * Each frame it aims at the route node the stage gives for its car, steers towards that
 * target and limits its speed by the stage's speed level and by the progress of the
 * player and the rival.
 * 
 * When it keeps accelerating without getting away from one spot, it starts steering
 * sideways in a random direction for a while.
 */
public final class Chaser extends Actor
{
	// ====== ACCELERATION TABLE ======
	// Per-speed-level multiplier for the maximum speed (column 0 is used).
	// fixed point 12 (4096 = 1.0)
    private static final int[][] SPEED_TABLE = {
        {2048, 2048}, {3072, 2048}, {3328, 3072},
        {3648, 3584}, {4224, 4608}
    };
    
    // Target position the car steers towards, updated every frame by update()
    private FixedVector3D position;
    
    // The player vehicle
    private Racer player;
    
    // The rival vehicle
    private Racer rival;
    
    // === TWIST ===
    // turnCounter: build-up of frames spent accelerating near one spot
    // turnDirection: sideways steering (0 = none, otherwise 1 or -1)
    private int turnCounter;
    /**
     * Only ever 0, 1 or -1; once set it stays until turnCounter drops below zero or passes 60, so
     * the random pick happens once per episode.
     */
    private int turnDirection;

    // === STEER STATE ===
    // Position where the current turn count started
    private FixedVector3D steerTracker;

    // forward, targetDirection: temporary vectors for the dot product calculation
    private static FixedVector3D forward;
    /**
     * Shared by every Chaser; safe only because update() runs for one car at a time and uses them
     * within the same call.
     */
    private static FixedVector3D targetDirection;

    static {
        forward = new FixedVector3D();
        targetDirection = new FixedVector3D();
    }
    
    
    /**
     * Chaser constructor.
     * 
     * @param car Car
     * @param stage Stage
     * @param player Racer (player car)
     * @param rival Racer (rival car)
     * @param cam follow camera
     */
    public Chaser( Car car , Stage stage , Racer player , Racer rival , FollowCamera cam )
    {
        super( car , stage , cam );
        this.position = new FixedVector3D();
        this.player = player;
        this.rival = rival;
        this.turnCounter = 0;
        this.turnDirection = 0;
        this.steerTracker = new FixedVector3D();
    }
    
    
    /**
     * Updates the sideways turn state.
     * 
     * While the car accelerates with state flag 4 set, turnCounter grows as long as the car
     * stays within range of the point where counting started. Otherwise it decays and the
     * turn direction is cleared when it reaches zero.
     * Above 20 a random direction is picked (once), above 60 the turn is switched off.
     */
    private void updateTurn() {
        if (entity.accelerating && (entity.stateFlags & 4) != 0) {
            // Squared distance, so 18000 compares against a radius of about 134 units.
            int distanceFromLastTack = steerTracker.distanceSquared(entity.body.position);
            if (turnCounter == 0) {
                // First frame of an episode records the anchor point; later frames count only
                // while the car stays near it.
                turnCounter = turnCounter + 3;
                steerTracker.copyFrom(entity.body.position);
            } else if (distanceFromLastTack < 18000) { // Only increase if we haven't moved much
                turnCounter = turnCounter + 3;
            }
        } else {
            // Not accelerating: calm down
            turnCounter = turnCounter - 1;
            // Counter only hits below zero from the decay branch, so the direction is cleared one
            // frame after the counter has fully decayed.
            if (turnCounter < 0) {
                turnCounter = 0;
                turnDirection = 0;
            }
        }
        
        if (turnCounter > 20) { // Threshold for panic
            // Between 21 and 60 a direction is chosen once and kept; above 60 the sideways steer
            // is dropped, but the counter keeps growing while the car stays stuck, so it stays off
            // until decay brings it back into range.
            turnDirection = turnCounter > 60 ? 0 : (
                turnDirection != 0 ? turnDirection : (
                    Screen.nextRandom() & 1) == 0 ? 1 : -1
            );
        }
    }
    
    
    /**
     * Slows the car down and straightens the steering while the stage does not let it
     * drive or there is no route node for it.
     * 
     * @return true if the rest of the update is skipped
     */
    private boolean handleLostRoad() {
        // Stops when the race is not running, unless it has finished and the stage allows
        // coasting; a missing route node always stops the car, which also keeps update() from
        // dereferencing a null node.
        if (!stage.isRaceRunning() && (!stage.isFinished() || !stage.allowsCoasting()) || stage.nodeFor(entity) == null) {
            braking = true;
            // Decelerates by 24 per frame and clamps at zero rather than going negative.
            if (speed > 0 && (speed -= 24) < 0) {
                speed = 0;
            }
            // Moves steer 200 towards zero per frame from either side; stepping past zero snaps it
            // to exactly zero.
            if (steer > 0 ? (steer -= 200) < 0 : steer < 0 && (steer += 200) > 0) {
                steer = 0;
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Called every frame to update Chaser AI logic.
     * 
     * Update order:
     * 1. updateTurn: update the sideways turn state
     * 2. if the car may not drive: decelerate and stop
     * 3. Take the target position from the route node
     * 4. Steer toward the target
     * 5. Calculate speed
     */
    public final void update( int dt , KeyInput frameCtx)
    {
    	// Check for panic turn
        this.updateTurn();

        // If lost, stop
        if (handleLostRoad()) {
            return;
        }

        // Determine target direction
        PathNode targetNode = stage.nodeFor(entity); // Get the route control point we're at
        position.x = targetNode.position.x; // Update target position (fixed-point X)
        // The 2-D node point stores the ground axis in y, so it goes into the 3-D z component.
        position.z = targetNode.position.y; // (Y is the 2-D track coordinate, renamed Z in 3-D)

        // In stage phase 9, move the target away from a nearby car
        if (this.stage.phase == 9) {
            Car chasedCar = stage.findNearby(entity);
            if (chasedCar != null) {
                // Manhattan distance between the nearby car and the target
                int deltaX = chasedCar.body.position.x - position.x;
                int deltaZ = chasedCar.body.position.z - position.z;
                int maxRange = 15000;
                // Manhattan distance capped at 15000, so influence never goes below zero. Example:
                // a distance of 7500 gives (15000-7500)*4096/15000 = 2048, half strength.
                int clampedManhattan = Math.min(maxRange, Math.abs(deltaX) + Math.abs(deltaZ));
                
                // The closer the car, the further the target is pushed away from it
                int influence = (maxRange - clampedManhattan) * 4096 / maxRange; // 0.0 to 1.0
                // The long cast keeps influence * delta from overflowing int; at full influence
                // the target is moved by the whole delta.
                position.x = (int)(position.x - ((long)influence * deltaX >> 12));
                position.z = (int)(position.z - ((long)influence * deltaZ >> 12));
            }
        }

        // Calculate steering direction (vector to target)
        forward.set(position.x, 0, position.z);
        forward.subtract(entity.body.position); // Direction = target - current
        if (turnDirection != 0) {
            // Rotate 90 degrees if we're in "panic turn" mode
            int i = forward.x;
            // (x, z) -> (-z, x) rotates the aim a quarter turn, to the side turnDirection's sign
            // gives.
            forward.x = -forward.z * turnDirection;
            forward.z = i * turnDirection;
        }
        
        // forward is normalized inside angleToTarget, so later code reads a unit-length vector.
        int turnAmount = angleToTarget();
        
        // Apply steering
        setTurnRate(turnAmount);
        
        // Calculate speed
        this.updateSpeed(turnAmount);
    }
    
    
    /**
     * Checks whether the car is far from the route offset and the player's progress
     * is greater than the rival's.
     * 
     * @return True if the speed should follow the progress difference
     */
    private boolean isRivalAhead() {
        // Speed follows the progress gap only while the car is more than 50000 units from the
        // route offset.
        int distanceAlongRoad = Screen.distance(route.offset, entity.body.position);
        return distanceAlongRoad > 50000 &&
               this.rival != null &&
               this.player.progress > this.rival.progress;
    }
    
    
    /**
     * Calculate the angle to the target direction.
     * 
     * Steps:
     * 1. Direction to target is stored in 'forward'
     * 2. Get the car's facing direction vector
     * 3. Normalize both
     * 4. Dot product gives us the cosine of the angle
     * 
     * @return Cosine of angle (closeness to 1 = pointing at target)
     */
    private int angleToTarget() {
        // Normalize direction vector to target
        forward.y = 0;
        // y is zeroed first so only the ground-plane direction counts.
        forward.unit();
        
        // Extract and normalize car's forward direction
        targetDirection.copyFrom(entity.body.axisZ);
        targetDirection.y = 0;
        targetDirection.unit();
        
        // Dot product = cos(angle between forward and target)
        return forward.dot(targetDirection);
    }
    
    
    /**
     * Apply steering toward the target.
     * 
     * @param deviation dot product from angleToTarget, clamped to -400..400
     */
    private void setTurnRate(int deviation) {
        // The raw dot product is in 4096 = 1.0 fixed point; only the -400..400 slice reaches
        // steer.
        steer = Screen.clamp(deviation, -400, 400);
    }
    
    
    /**
     * Calculate max speed, which depends on the progress difference and our speed level.
     * 
     * @return Max speed in "speed units"
     */
    private int computeMaxSpeed() {
        // Used as a row index into SPEED_TABLE, so it must be 0..4.
        int mode = this.stage.getSpeedLevel();
        int speedCap = entity.getSpeed();
        int accelerationBoost = Stage.getThrottle();
        
        // Use the progress difference between rival and player instead
        if (isRivalAhead()) {
            // A positive gap means the rival trails the player; clamping to ±64 bounds the boost.
            accelerationBoost = Screen.clamp(rival.progress - player.progress, -64, 64);
        }
        
        // Adjust the speed by the boost, scaled differently for positive and negative values
        if (accelerationBoost > 0) {
            // Positive boost adds at most 64 * (cap/32) / 512 = cap/256. Example: cap 4096 and
            // boost 64 give 4096 + 64*128/512 = 4112.
            speedCap = speedCap + (accelerationBoost * (speedCap >> 5) >> 9);
        } else {
            // Negative boost removes up to 64 * 0.9cap / 512, about 11% of the cap, so slowing
            // down acts far more strongly than speeding up.
            speedCap = speedCap + (accelerationBoost * (speedCap * 9 / 10) >> 9);
        }
        
        // Apply speed-level multiplier (fixed point 12)
        return speedCap * SPEED_TABLE[mode][0] >> 12;
    }
    
    
    /**
     * Apply AI speed control: accelerate, brake or coast based on turn and rivalry.
     * 
     * - Calculate max_speed based on progress difference
     * - If the stage flags the speed level: also limit by turn angle
     * - Accelerate toward max_speed
     * - Brake when the stage asks for it
     * 
     * @param cosAngle Cosine of angle to target (closeness)
     */
    private void updateSpeed( int cosAngle )
    {
        // Ground distance to the target, by its larger axis (forward is normalized by now)
        int distanceToTarget = Screen.approxDistance2D(position.x, position.z, entity.body.position.x, entity.body.position.z);

        int speedLevel = this.stage.getSpeedLevel();
        int maxSpeed = computeMaxSpeed();
        
        // Set default flags
        coasting = true;
        braking = false;

        // Accelerate toward max_speed
        speed += entity.getSpeedInput();
        
        // Limit speed by turn angle when the stage flags this speed level
        boolean isSkidding = this.stage.isOnGrip(speedLevel);
        if (isSkidding) {
            // The cap drops as the target moves off-axis, but never below 512; aimed straight at
            // it (|cos| = 4096) the turn limit is 512.
            maxSpeed = Screen.clamp(maxSpeed, 0, Math.max(704 * (4096 - Math.abs(cosAngle)) >> 12, 512));
        }
        
        // Clamp to valid range
        speed = Screen.clamp(speed, 0, maxSpeed);
        
        // Decelerate further for a short direction vector
        if (isSkidding && distanceToTarget < 4000 && speed > 176) {
            // Extra slowdown applies only above speed 176, and the result is clamped again so it
            // cannot go below zero.
            speed -= 15;
            speed = Screen.clamp(speed, 0, maxSpeed);
        }
        
        // Check if we should brake
        applyBrake(distanceToTarget, maxSpeed);
    }
    
    
    /**
     * Runs after the speed clamp, so braking subtracts on top of the normal limit and overrides
     * the coasting flag.
     */
    private void applyBrake(int dist, int maxspeed) {
    	// Brake when the stage asks for it and the direction vector is short
        if (this.stage.isSkidding() && dist < 4000) {
            coasting = false;
            braking = true;
            speed -= 36;
            speed = Screen.clamp( speed , 0 , maxspeed );
        }
    }
}
