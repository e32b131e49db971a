/*
 * Tracks boost charges and the timed bursts they buy, and draws a streaking trail behind the
 * ragdoll while a burst runs. The caller runs update once per frame. It turns fresh requests and
 * held input into bursts or queued reserve charges, lowers the timers, then hands off to
 * updateTrail to record positions and spawn particles. render later draws from that same state.
 * The trail buffers are static, so every instance shares one set of recorded points and particles,
 * built by the first constructor. Charges enter through tryActivateBoost and leave when a burst
 * starts or is queued.
 */
package unnamed;

public final class NitroTrail {
    /**
     * When set, starting a burst neither needs nor spends a charge.
     */
    public static boolean infinite = false;

    /**
     * Number of boost charges currently held.
     */
    public int boostCharges;

    private boolean wasActive;
    /**
     * Charges set aside by a request made while a burst is still running; each one starts the next
     * burst as soon as the timer runs out, and isBoosting stays true across the gap.
     */
    private int reserveCharges = 0;
    private int boostTimer = 0; // remaining milliseconds of the current boost burst
    private int cooldownTimer = 0; // counts down after tryActivateBoost grants a charge

    /**
     * Vertex buffer for up to five quads of twelve ints each: four corners of x, y, z.
     */
    private static int[] trailVertices;
    /**
     * Only allocated and never written, so copying it over trailVertices zeroes the mesh.
     */
    private static int[] savedTrailVertices;
    /**
     * Five quads of eight ints each: four u, v pairs.
     */
    private static int[] trailTexCoords;
    /**
     * Ring buffer of twenty recent ragdoll positions; trailWriteIndex is the next slot to fill.
     */
    private static FixedVector3D[] trailPoints;
    /**
     * Thirty particles of four ints each: x offset, y offset, speed, and progress back along the
     * trail in 0.12 fixed point.
     */
    private static int[] trailParticles;
    private static int trailCount, trailWriteIndex;
    private static int particleCount, particleWriteIndex, spawnTimer, spawnInterval;
    /**
     * Set once an idle trail has been reset, so the reset runs once per idle period instead of
     * every frame.
     */
    private static boolean trailCleared = false;

    public NitroTrail() {
        wasActive = false;
        boostCharges = 0;

        initTrail();
    }

    /**
     * Builds only while trailVertices is null, so later instances reuse the shared buffers.
     */
    private static void initTrail() {
        if (trailVertices == null) {
            final int TO_TRAIL = 20;

            // Rectangle that the texture coordinates are cut from: left, top, width, height.
            int u = Assets.getElement(1, 16, 0);
            int v = Assets.getElement(1, 16, 1);
            int w = Assets.getElement(1, 16, 2);
            int h = Assets.getElement(1, 16, 3);

            trailParticles = new int[120];

            trailPoints = new FixedVector3D[TO_TRAIL];

            for (int i = 0; i < TO_TRAIL; i++) {
                trailPoints[i] = new FixedVector3D(0, 0, 0);
            }

            trailCount = 0;
            trailWriteIndex = 0;
            particleCount = 0;
            particleWriteIndex = 0;

            trailVertices = new int[60];
            savedTrailVertices = new int[trailVertices.length];

            trailTexCoords = new int[40];
            // Quad i samples the i-th fifth of the rectangle along both axes; with w = h = 50,
            // quad 0 spans u..u+10 and v..v+10, quad 1 spans u+10..u+20 and v+10..v+20.
            for (int i = 0; i < 5; i++) {
                trailTexCoords[i * 2 * 4 + 0] = u + w * (i + 1) / 5;
                trailTexCoords[i * 2 * 4 + 1] = v + h * i / 5;
                trailTexCoords[i * 2 * 4 + 2] = u + w * i / 5;
                trailTexCoords[i * 2 * 4 + 3] = v + h * (i + 1) / 5;

                // The last two pairs combine the same u and v values the other way round, so the
                // four pairs cover all four corners of the cell.
                trailTexCoords[i * 2 * 4 + 4] = trailTexCoords[i * 2 * 4 + 0];
                trailTexCoords[i * 2 * 4 + 5] = trailTexCoords[i * 2 * 4 + 3];
                trailTexCoords[i * 2 * 4 + 6] = trailTexCoords[i * 2 * 4 + 2];
                trailTexCoords[i * 2 * 4 + 7] = trailTexCoords[i * 2 * 4 + 1];
            }
        }
    }

    /**
     * Adds one boost charge unless ten are already held.
     * 
     * @return true if a charge was added, false if ten charges are already held.
     */
    public final boolean tryActivateBoost() {
        if (boostCharges < 10) {
            boostCharges++;
            cooldownTimer = 1000;
            return true;
        }
        return false;
    }

    public final boolean update(boolean boostRequested, boolean boostHeld, int deltaTime, Ragdoll ragdoll) {
        boolean started = false;

        // With no fresh request, a queued reserve charge is moved back to boostCharges once the
        // burst ends and is spent straight away below, so queued bursts follow each other without
        // a gap.
        if (!boostRequested && reserveCharges > 0 && boostTimer <= 0) {
            reserveCharges--;
            boostCharges++;
            boostRequested = true;
        } else if (!boostRequested && boostHeld && (!isBoosting() || boostTimer < deltaTime << 1)) {
            boostRequested = true;
        }

        if (boostRequested) {
            // A new burst starts only once the previous one has run out; it lasts 1000 ms.
            if (boostTimer <= 0) {
                if (infinite || boostCharges > 0) {
                    if (!infinite) {
                        boostCharges--;
                    }
                    boostTimer = 1000;
                    started = true;
                    Screen.clearEffects();
                    Screen.triggerEffect(6, true);
                }
            } else if (boostCharges > 0) {
                reserveCharges++;
                boostCharges--;
            }
        }

        // The timers drop after the request logic, so a burst started this frame loses this
        // frame's time at once.
        if (boostTimer > 0) {
            boostTimer -= deltaTime;
        }

        if (cooldownTimer > 0) {
            cooldownTimer -= deltaTime;
        }

        // boostHeld, not boostRequested, decides whether an idle trail is reset.
        updateTrail(ragdoll, boostHeld);

        return started;
    }

    /**
     * While no burst runs, the trail is cleared once after boost is released and left frozen while
     * boost is still held.
     */
    private void updateTrail(Ragdoll ragdoll, boolean active) {
        if (!isBoosting()) {
            if (!trailCleared && !active) {
                particleCount = 0;
                trailCount = 0;
                trailWriteIndex = 0;

                System.arraycopy(savedTrailVertices, 0, trailVertices, 0, savedTrailVertices.length);

                for (int i = 0; i < trailPoints.length; i++) {
                    trailPoints[i].set(0, 0, 0);
                }

                trailCleared = true;
                return;
            }

            return;
        }

        // Marks the trail live so the next idle period resets it again.
        trailCleared = false;

        int spawnCount;

        // While spawnTimer is zero one point is recorded per update; otherwise one point is
        // recorded for each 100 ms the timer is ahead of boostTimer.
        if (spawnTimer == 0) {
            spawnCount = 1;
        } else {
            spawnCount = 0;
            while (spawnTimer > boostTimer) {
                spawnTimer -= 100;
                spawnCount++;
            }
        }

        for (int i = 0; i < spawnCount; i++) {
            FixedVector3D lastPosition = ragdoll.lastPosition;
            trailPoints[trailWriteIndex].copyFrom(lastPosition);
            trailWriteIndex++;
            // Wraps at 20, the trailPoints length; trailCount follows the highest write index
            // reached and serves as the ring size when rendering.
            if (trailWriteIndex >= 20) {
                trailWriteIndex = 0;
            }

            if (trailWriteIndex > trailCount) {
                trailCount = trailWriteIndex;
            }
        }

        int spawnCount2 = 0;
        // Same scheme for particles, with a 200 ms step.
        if (spawnInterval == 0) {
            spawnCount2 = 1;
        } else {
            while (spawnInterval > boostTimer) {
                spawnInterval -= 200;
                spawnCount2++;
            }
        }

        // Progress grows by the particle's speed of 1000 to 4000, so in 0.12 fixed point it slides
        // between a quarter and nearly one recorded point farther back per update.
        for (int i = 0; i < particleCount; i++) {
            trailParticles[i * 4 + 3] += trailParticles[i * 4 + 2];
        }

        for (int i = 0; i < spawnCount2; i++) {
            // A random angle over the full 0..4096 range gives a point on a circle of radius 250,
            // then each axis is jittered by up to 400 either way.
            int phi = Screen.randomRange(0, 4096);
            int offsetX = Screen.cos(phi) * 250 >> 12;
            int offsetY = Screen.sin(phi) * 250 >> 12;

            int base = particleWriteIndex * 4;
            trailParticles[base + 0] = offsetX + Screen.randomRange(-400, 400);
            trailParticles[base + 1] = offsetY + Screen.randomRange(-400, 400);
            trailParticles[base + 2] = Screen.randomRange(1000, 4000);
            trailParticles[base + 3] = 0;

            particleWriteIndex++;
            // Thirty slots; once full, the oldest particle is overwritten.
            if (particleWriteIndex >= 30) {
                particleWriteIndex = 0;
            }

            if (particleWriteIndex > particleCount) {
                particleCount = particleWriteIndex;
            }
        }
    }

    public final boolean isBoosting() {
        // A queued reserve counts as boosting even between bursts.
        return boostTimer > 0 || reserveCharges > 0;
    }

    /**
     * While boosting, both the value and its limit grow by 18/16: value 320 with limit 300 gives
     * min(360, 337) = 337. Otherwise value comes back unchanged and limit is ignored.
     */
    public final int scaleBySpeed(int value, int limit) {
        if (isBoosting()) {
            return Math.min(((value * 18) >> 4), ((limit * 18) >> 4));
        }
        return value;
    }

    public final void clearBoostTimer() {
        boostTimer = 0;
    }

    /**
     * Ends the burst and returns all queued charges, so isBoosting becomes false.
     */
    public final void convertReserve() {
        clearBoostTimer();
        boostCharges += reserveCharges;
        reserveCharges = 0;
    }

    public final void resetBoostCount() {
        boostCharges = 0;
    }

    public final void render(Ragdoll ragdoll, FollowCamera camera) {
        // Draws only while boosting and while ragdoll.updateSpeed() is above 30.
        if (isBoosting() && ragdoll.updateSpeed() > 30) {
            renderTrail(camera);
        }

        wasActive = isBoosting();
    }

    private static void renderTrail(FollowCamera camera) {
        Renderer.setTransparency(true);

        // At least three recorded points are needed before a direction is taken.
        if (trailCount > 2) {
            FixedVector3D oppositeDirection = Screen.obtainVector();
            FixedVector3D cameraPosition = Screen.obtainVectorCopy(camera.position);
            // Newest point and the one before it, wrapping over trailCount.
            int current = trailWriteIndex - 1;

            if (current < 0) {
                current += trailCount;
            }

            int previous = current - 1;

            if (previous < 0) {
                previous += trailCount;
            }

            oppositeDirection.copyFrom(trailPoints[current]);
            oppositeDirection.subtract(cameraPosition);
            Screen.releaseVector(cameraPosition);
            oppositeDirection.unit();

            FixedVector3D direction = Screen.obtainVectorCopy(trailPoints[previous]);
            direction.subtract(trailPoints[current]);
            direction.unit();

            // Perpendicular to both the trail direction and the view ray, so the strip's width
            // faces the camera; this one vector, taken from the newest segment, serves every quad.
            FixedVector3D crossProduct = Screen.obtainVector();
            crossProduct.cross(direction, oppositeDirection);
            crossProduct.scale(60);

            for (int i = 0; i < particleCount; i++) {
                // The whole part of progress is how many points back from the newest this
                // particle's strip starts; the strip has up to five segments and needs at least
                // two. Example: trailCount 12 and progress 3.5 give a start of 3 and min(5, 8) = 5
                // quads.
                int segmentCount = trailParticles[i * 4 + 3] >> 12;
                int maxSegmentCount;

                if ((maxSegmentCount = trailCount - segmentCount - 1) > 5) {
                    maxSegmentCount = 5;
                }

                if (maxSegmentCount > 1) {
                    int currentSegment;
                    // Start slot, stepped back from trailWriteIndex and wrapped over trailCount.
                    if ((currentSegment = trailWriteIndex - segmentCount - 1) < 0) {
                        currentSegment += trailCount;
                    }

                    // Build one quad per segment
                    for (int j = 0; j < maxSegmentCount; j++) {
                        int currentIndex = j * 12;
                        int particleX = trailParticles[i * 4 + 0];
                        int particleY = trailParticles[i * 4 + 1];

                        // The particle offsets move x and y only; z gets just the width vector.
                        trailVertices[currentIndex + 0] = trailPoints[currentSegment].x + crossProduct.x + particleX;
                        trailVertices[currentIndex + 1] = trailPoints[currentSegment].y + crossProduct.y + particleY;
                        trailVertices[currentIndex + 2] = trailPoints[currentSegment].z + crossProduct.z;
                        trailVertices[currentIndex + 9] = trailPoints[currentSegment].x - crossProduct.x + particleX;
                        trailVertices[currentIndex + 10] = trailPoints[currentSegment].y - crossProduct.y + particleY;
                        trailVertices[currentIndex + 11] = trailPoints[currentSegment].z - crossProduct.z;

                        // Steps to the older point for the far edge; the next quad starts there,
                        // so the quads join end to end.
                        if (--currentSegment < 0) {
                            currentSegment = trailCount - 1;
                        }

                        trailVertices[currentIndex + 3] = trailPoints[currentSegment].x + crossProduct.x + particleX;
                        trailVertices[currentIndex + 4] = trailPoints[currentSegment].y + crossProduct.y + particleY;
                        trailVertices[currentIndex + 5] = trailPoints[currentSegment].z + crossProduct.z;
                        trailVertices[currentIndex + 6] = trailPoints[currentSegment].x - crossProduct.x + particleX;
                        trailVertices[currentIndex + 7] = trailPoints[currentSegment].y - crossProduct.y + particleY;
                        trailVertices[currentIndex + 8] = trailPoints[currentSegment].z - crossProduct.z;
                    }

                    // Render the segment quads
                    Renderer.renderMesh(maxSegmentCount, trailVertices, null, trailTexCoords, 0, 0x40, null, -1);
                    // The same vertex array is refilled for the next particle, so each strip is
                    // drawn and flushed first.
                    Renderer.flush();
                }
            }

            Screen.releaseVector(crossProduct);
            Screen.releaseVector(direction);
            Screen.releaseVector(oppositeDirection);
        }
        Renderer.setTransparency(false);
    }

    /**
     * Moves every slot, used or not, by (dx, 0, dz), so the trail keeps its place when positions
     * are shifted by the same amount.
     */
    public static void shiftTrail(int dx, int dz) {
        for (int i = 0; i < trailPoints.length; i++) {
            trailPoints[i].add(dx, 0, dz);
        }
    }
}
