/*
 * Resolves overlaps between a sphere-shaped body (radius tag, centred on position) and three kinds
 * of obstacle: other bodies, upright cylinders, and a segment swept in the XZ plane. It then moves
 * the body's limbs to undo the overlap. Sphere tests first reject with Screen.approxDistance and
 * only then compare exact squared distances. Pushes either go into each limb's pending offset,
 * which Limb.update adds on its next step, or move limbs and neighbors at once through
 * translateBy. Each check marks the shared static result buffer invalid and then fills it, so the
 * buffer holds only the latest call's result. checkContact must run just before resolveContact,
 * because resolveContact reuses both that buffer and the separation vector left in scratchA.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

/**
 * Body made of limb segments that collides as a sphere of radius {@code tag}
 * around its position. Keeps {@code previousPosition} to know how far it moved.
 */
public final class Creature extends Locator {
    /** Result buffer layout (9 ints):
     *  [0]=combined radius, [1]=dist², [2]=slot/valid, [3-5]=contact pt, [6-8]=normal */

    private Limb[] segments;
    /**
     * Bound for every limb loop, fixed by the constructor; all slots must be filled through
     * setSegment before any push or update loop reaches them.
     */
    private int segmentCount;

    /**
     * Share of each push this body takes, with 4096 as one; slideAlong and copyPositionsTo both
     * scale corrections by it.
     */
    private int weight;
    /**
     * Bodies dragged along by applyOffsetToAll; an entry equal to this body is skipped, and
     * entries must be non-null.
     */
    public Creature[] neighbors;

    // Scratch vectors (shared, single-threaded)
    private static final FixedVector3D scratchA = new FixedVector3D();  // collision direction
    private static final FixedVector3D scratchB = new FixedVector3D();  // correction vector
    /**
     * Position before the last moveTo; collideWithCapsule sweeps from here to position.
     */
    private FixedVector3D previousPosition;

    /**
     * Only bits 0 to 2 are read here: a detached body ignores queued corrections, and an anchored
     * neighbor has its limbs moved by applyOffsetToAll.
     */
    public int stateFlags; // bit0=pinned, bit1=anchored, bit2=detached

    // Shared result buffer
    private static int[] resultBuffer = new int[9];

    public Creature(int boneCount) {
        this.segments = new Limb[boneCount];
        this.segmentCount = boneCount;
        this.weight = 4096;
        this.previousPosition = new FixedVector3D();
        this.stateFlags = 0;
        this.neighbors = null;
    }

    // ── Setup ─────────────────────────────────────────────────────────

    public final void moveTo(FixedVector3D pos) {
        // Saving the old position first lets the next capsule sweep cover exactly this move.
        previousPosition.copyFrom(this.position);
        setPosition(pos);
    }

    public final void translate(int dx, int dz) {
        // Shifting both positions by the same XZ amount leaves the swept displacement, and
        // saveState's result, unchanged.
        previousPosition.add(dx, 0, dz);
        this.position.add(dx, 0, dz);
    }

    public final void setSegment(int i, Limb limb) {
        // Indices at or past segmentCount are ignored.
        if (i < segmentCount) segments[i] = limb;
    }

    // ── State flags ───────────────────────────────────────────────────

    public final boolean isPinned() {
        return (stateFlags & 1) != 0;
    }

    private boolean isAnchored() {
        return (stateFlags & 2) != 0;
    }

    private boolean isDetached() {
        return (stateFlags & 4) != 0;
    }

    // ── Body-body collision ───────────────────────────────────────────

    /** Push this body out of another body along the scratchA direction. */
    private boolean slideAlong(int distSq, int minSep, boolean doPush) {
        int dist = Screen.sqrt(distSq);
        int invTotalWeight = weight << 1;   // twice the own weight
        if (invTotalWeight == 0) return false;
        int ratio = dist * invTotalWeight >> 12;  // 4096 scale
        if (ratio == 0) return false;
        // With weight 4096, dist 100 and minSep 150: ratio is 200, (50 << 12) / 200 = 1024, and
        // the factor 500/4096 cuts it to 125.
        int overlap = ((minSep - dist) << 12) / ratio * 500 >> 12;

        // The slot records scratchA's length before it is scaled; scratchB keeps the scaled
        // direction before the weight is applied.
        setResultSlot(scratchA.length());
        scratchA.scale(overlap);
        scratchB.copyFrom(scratchA);
        scratchA.scale(weight);
        if (doPush) copyPositionsTo(scratchA);
        // Returns true even when doPush is false, so callers learn of the overlap and get the slot
        // while the limbs stay unchanged.
        return true;
    }

    public final boolean collideWithBody(Locator other, boolean doPush) {
        // Marking the buffer invalid first means every early return reports no hit.
        setResultValid(false);
        if (this.position == null || other.position == null) return false;
        boolean didPush = false;
        int minSep = tag + other.tag;

        if (Screen.approxDistance(this.position, other.position) < minSep) {
            scratchA.copyFrom(this.position);
            scratchA.subtract(other.position);
            int distSq = scratchA.lengthSquared();
            if (distSq < minSep * minSep) {
                didPush = slideAlong(distSq, minSep, doPush);
            }
        }
        return didPush;
    }

    // ── Creature-creature contact (sphere-only) ───────────────────────

    public final int[] checkContact(Creature other) {
        setResultValid(false);
        if (this.position == null || other.position == null) return resultBuffer;
        // Fills [0] combined radius, [1] squared distance and [2] 0 on contact or -1 otherwise.
        resultBuffer[0] = tag + other.tag;
        if (Screen.approxDistance(this.position, other.position) < resultBuffer[0]) {
            scratchA.copyFrom(this.position);
            scratchA.subtract(other.position);
            resultBuffer[1] = scratchA.lengthSquared();
            if (resultBuffer[1] < resultBuffer[0] * resultBuffer[0]) {
                setResultValid(true);
                FixedVector3D dir = Screen.obtainVectorCopy(scratchA);
                dir.unit();
                // The contact point lies on the surface of the sphere with the larger tag, facing
                // the other one; ties use other. Example: this tag 30 at x 0, other tag 50 at x 60
                // gives point x 10. scratchA keeps this minus other for resolveContact.
                Locator heavy = other;
                if (other.tag < tag) {
                    heavy = this;
                    dir.negate();
                }
                dir.scale(heavy.tag);
                dir.add(heavy.position);
                storeResultPoint(dir);
                Screen.releaseVector(dir);
            }
        }
        return resultBuffer;
    }

    /** Impulse resolution using contact buffer from checkContact. */
    public final boolean resolveContact(Creature other, int[] bb) {
        int totalWeight = weight + other.weight;
        if (totalWeight == 0) return false;

        int dist = Screen.sqrt(bb[1]);
        int ratio = dist * totalWeight >> 12;
        if (ratio == 0) return false;
        // Shift binds looser than minus, so this is (bb[0] - dist) << 12; with both weights 4096,
        // bb[0] 150 and dist 100 it gives 1024, halved to 512, shrinking scratchA's length of 100
        // to 12.
        int impulse = ((bb[0] - dist << 12) / ratio) >> 1;

        scratchA.scale(impulse);
        scratchB.copyFrom(scratchA);
        scratchB.negate();
        // A detached body's copyPositionsTo does nothing, so the other side takes a doubled push
        // instead.
        if (isDetached()) scratchB.scale(8192);
        if (other.isDetached()) scratchA.scale(8192);
        // Overwrites the 0 marker with the push length, so hasResult stays true.
        bb[2] = scratchA.length();  // slot = total impulse length

        copyPositionsTo(scratchA);
        other.copyPositionsTo(scratchB);
        return true;
    }

    // ── Segment corrections and cylinder collision ────────────────────

    /** Scale the correction by the weight and add it to every segment's offset. */
    public final void copyPositionsTo(FixedVector3D correction) {
        if (isDetached()) return;
        // Scales the caller's vector in place; offsets are applied and cleared only by the next
        // Limb.update.
        correction.scale(weight);
        for (int i = 0; i < segmentCount; i++) {
            segments[i].offset.add(correction);
        }
    }

    /** Radial push-out from a cylinder. */
    private boolean pushOutOfCylinder(Cylinder cyl, int distSq, int minSep, int dx, int dz) {
        int combinedWeight = weight + Cylinder.getWeight();
        if (combinedWeight == 0) return false;
        int dist = Screen.sqrt(distSq);
        int denom = dist * combinedWeight >> 12;
        if (denom == 0) return false;
        // With combined weight 8192, dist 100 and minSep 150: denom 200, overlap 1024, so the push
        // is a quarter of (dx, dz), length 25.
        int overlap = ((minSep - dist) << 12) / denom;
        scratchA.set(dx * overlap >> 12, 0, dz * overlap >> 12);
        setResultSlot(scratchA.length());
        copyPositionsTo(scratchA);
        return true;
    }

    public final boolean collideWithCylinder(Cylinder m) {
        setResultValid(false);
        Vector3D mPos = m.position;
        // Height check
        if (this.position.y + this.tag < mPos.y) return false;
        if (this.position.y - this.tag >= mPos.y + m.height) return false;
        // Horizontal distance
        int minSep = this.tag + m.radius;
        if (Screen.approxDistance2D(this.position.x, this.position.z, mPos.x, mPos.z) < minSep) {
            int dx = this.position.x - mPos.x;
            int dz = this.position.z - mPos.z;
            int distSq = dx * dx + dz * dz;
            if (distSq < minSep * minSep) {
                return pushOutOfCylinder(m, distSq, minSep, dx, dz);
            }
        }
        return false;
    }

    public final boolean collideWithCapsule(FixedVector3D p1, FixedVector3D p2, int radius, boolean doPush) {
        setResultValid(false);

        // Quick XZ horizontal distance check
        if (Screen.approxDistance2D(this.position.x, this.position.z, p1.x, p1.z)
                > 4096) {
            return false;
        }

        // Y-axis check: creature too far above the segment's mid height
        int segTopY = (p1.y + p2.y) >> 1;
        if (this.position.y > segTopY + radius + tag) {
            return false;
        }

        FixedVector3D savedPos = Screen.obtainVectorCopy(this.position);
        Vec2 contactPt = Screen.obtainVec2();
        Vec2 segP1 = Screen.obtainVec2Of(p1.x, p1.z);
        Vec2 segP2 = Screen.obtainVec2Of(p2.x, p2.z);
        Vec2 prevCenter = Screen.obtainVec2Of(previousPosition.x, previousPosition.z);
        Vec2 currCenter = Screen.obtainVec2Of(this.position.x, this.position.z);

        boolean didPush = false;
        // The sweep runs in XZ with the body's own tag as circle radius; the radius argument only
        // feeds the height test. alpha is the fraction, 0 to 4096, of the move at first contact,
        // or -1.
        int alpha = CollisionHelper.solveContact(contactPt, prevCenter, currCenter, tag, segP1, segP2);
        if (alpha != -1) {
            FixedVector3D trajectory = Screen.obtainVectorCopy(this.position);
            trajectory.subtract(previousPosition);

            // Puts the body where contact began, e.g. alpha 2048 sets it halfway from
            // previousPosition to its position on entry.
            CollisionHelper.setScaledOffset(this.position, previousPosition, trajectory, alpha);
            setResultPoint(contactPt.x, this.position.y, contactPt.y);

            // Horizontal normal pointing from the contact point to the body's center.
            FixedVector3D normal = Screen.obtainVectorOf(this.position.x, 0, this.position.z);
            normal.subtract(contactPt.x, 0, contactPt.y);
            if (normal.lengthSquared() == 0) {
                // Center on the edge — use segment perpendicular
                Vec2 edgeDir = Screen.obtainVec2Copy(segP2);
                edgeDir.subtract(segP1);
                edgeDir.perpendicular();
                normal.set(edgeDir.x, 0, edgeDir.y);
                Screen.releaseVec2(edgeDir);
            }
            normal.unit();
            storeResultNormal(normal);

            // Push the body out along the contact normal
            if (doPush) {
                this.position.copyFrom(previousPosition);
                // At alpha 0 the body already touched at the start of the move, so it is placed a
                // tag's length out from the contact point along the normal.
                if (alpha == 0) {
                    this.position.copyFrom(normal);
                    this.position.scale(this.tag);
                    this.position.add(resultBuffer[3], resultBuffer[4], resultBuffer[5]);
                }
                // A move into the surface keeps only its part along the surface (trajectory minus
                // its component on the normal); a move away keeps the whole trajectory.
                if (trajectory.dot(normal) < 0) {
                    FixedVector3D flat = Screen.obtainVectorCopy(normal);
                    flat.scale(-flat.dot(trajectory));
                    flat.add(trajectory);
                    this.position.add(flat);
                    Screen.releaseVector(flat);
                } else {
                    this.position.add(trajectory);
                }

                trajectory.copyFrom(this.position);
                // Measured from savedPos, the position on entry, so limbs and neighbors get
                // exactly the body's net shift.
                trajectory.subtract(savedPos);
                applyOffsetToAll(trajectory);
            }
            Screen.releaseVector(normal);
            Screen.releaseVector(trajectory);

            didPush = true;
            setResultValid(true);
        }

        // Each vector obtained above is released here, in reverse order of obtaining.
        Screen.releaseVec2(currCenter);
        Screen.releaseVec2(prevCenter);
        Screen.releaseVec2(segP2);
        Screen.releaseVec2(segP1);
        Screen.releaseVec2(contactPt);
        Screen.releaseVector(savedPos);

        return didPush;
    }

    /** Apply a 3D offset to all segments and neighbors. */
    private void applyOffsetToAll(FixedVector3D offset) {
        for (int i = 0; i < segmentCount; i++) {
            // translateBy moves position and anchor together, so the shift adds no Verlet
            // velocity.
            segments[i].translateBy(offset);
        }
        if (neighbors != null) {
            for (int i = 0; i < neighbors.length; i++) {
                if (neighbors[i] == this) continue;
                Creature neighbor = neighbors[i];
                // Only anchored neighbors have their limbs moved; every other neighbor has only
                // its position shifted.
                if (neighbor.isAnchored()) {
                    for (int j = 0; j < neighbor.segmentCount; j++) {
                        neighbor.segments[j].translateBy(offset);
                    }
                }
                neighbor.position.add(offset);
            }
        }
    }

    // ── State query ───────────────────────────────────────────────────

    /** Writes the displacement from previousPosition to the current position into out. */
    public final void saveState(FixedVector3D out) {
        out.copyFrom(this.position);
        out.subtract(previousPosition);
    }

    // ── Result buffer accessors ───────────────────────────────────────

    public static int[] getResultBuffer() { return resultBuffer; }
    /**
     * -1 means no result; the 0 marker and any slot length count as a result.
     */
    public static boolean hasResult(int[] bb) { return bb[2] != -1; }

    private static void setResultValid(boolean valid) { resultBuffer[2] = valid ? 0 : -1; }
    private static void setResultSlot(int v) { resultBuffer[2] = v; }

    /** Scale the contact slot by a 4096-based ratio. */
    public static void scaleResult(int ratio) {
        // Example: slot 200 with ratio 2048 becomes 100.
        resultBuffer[2] *= ratio;
        resultBuffer[2] >>= 12;
    }

    private static void setResultPoint(int x, int y, int z) {
        resultBuffer[3] = x; resultBuffer[4] = y; resultBuffer[5] = z;
    }

    private static void storeResultPoint(FixedVector3D p) {
        setResultPoint(p.x, p.y, p.z);
    }

    public static void loadResultPoint(FixedVector3D out) {
        out.x = resultBuffer[3]; out.y = resultBuffer[4]; out.z = resultBuffer[5];
    }

    private static void setResultNormal(int x, int y, int z) {
        resultBuffer[6] = x; resultBuffer[7] = y; resultBuffer[8] = z;
    }

    private static void storeResultNormal(FixedVector3D n) {
        setResultNormal(n.x, n.y, n.z);
    }
}
