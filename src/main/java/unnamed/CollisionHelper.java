package unnamed;

public final class CollisionHelper {

    // Sweeps a circle of the given radius from center along travel against the line
    // through p1 with direction p2. Returns the ratio (0, 4096) of travel at the hit,
    // 0 if the circle already touches the line, -1 if there is no hit.
    private static int sweepAgainstLine(Vec2 outPoint, Vec2 center, Vec2 travel, int radius, Vec2 p1, Vec2 p2) {
        // Returns 0 without writing the hit point beyond what measureDistance left in outPoint.
        int t = 0;
        if (isWithinRadius(outPoint, center, radius, p1, p2)) {
            // already inside the radius
            return 0;
        }
        
        Vec2 pBefore = Screen.obtainVec2();
        computeOffsetPoint(pBefore, center, radius, p1, p2);
        // A parallel move yields -1 from projectRatio, which the range check turns into no hit.
        t = (int) projectRatio(pBefore, travel, p1, p2);
        
        // Both ends are exclusive: a hit exactly at the start or end of the move counts as none.
        if (t <= 0 || t >= 4096) {
            t = -1;
        } else if (outPoint != null) {
            setScaledPoint(outPoint, pBefore, travel, t);
        }
        
        Screen.releaseVec2(pBefore);
        return t;
    }

    // Continuous segment casting
    // Returns the ratio [0 to 4096] if it hits, -1 if not.
    public static int solveContact(Vec2 outPoint, Vec2 center1, Vec2 center2, int radius, Vec2 segStart, Vec2 segEnd) {
        int ratio;
        Vec2 segDir = Screen.obtainVec2Copy(segEnd);
        segDir.subtract(segStart);
        Vec2 travel = Screen.obtainVec2Copy(center2);
        travel.subtract(center1);
        
        ratio = sweepAgainstLine(outPoint, center1, travel, radius, segStart, segDir);
        
        if (ratio != -1) {
            // outPoint must be non-null here, though sweepAgainstLine allows null.
            int s = classifyPoint(outPoint, segStart, segEnd);
            if (s != 0) {
                // Hit lies beyond an end of the segment: test against that end point
                Vec2 bestPoint = s == 2 ? segStart : segEnd;
                // travel is reused as the reversed move direction for the end-cap test; it is
                // released as travel afterwards.
                travel.negate();
                ratio = computeHitDistance(outPoint, center1, radius, bestPoint, travel);
            }
        }
        
        Screen.releaseVec2(travel);
        Screen.releaseVec2(segDir);
        return ratio;
    }

    /** Screen.abs(val), negated when sign is negative. */
    public static final int applySign(int val, int sign) {
        if (sign < 0) {
            return -Screen.abs(val);
        } else {
            return Screen.abs(val);
        }
    }

    // 0 when p lies between travel and origin along the segment, 1 past origin's end, 2 before travel.
    private static int classifyPoint(Vec2 origin, Vec2 travel, Vec2 p) {
        // Uses static scratch pads, so this is not reentrant or usable from more than one thread.
        Vec2 tempDir = scratchPoints[0];
        tempDir.copyFrom(p);
        tempDir.subtract(travel);
        
        Vec2 tempOrigin = scratchPoints[1];
        tempOrigin.copyFrom(origin);
        tempOrigin.subtract(travel);

        // The order matters: the start side is tested first, and the end side only if that passes.
        if (tempDir.dot(tempOrigin) > 0) {
            tempDir.negate();
            tempOrigin.copyFrom(origin);
            tempOrigin.subtract(p);
            if (tempDir.dot(tempOrigin) > 0) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }

    private static long projectRatio(Vec2 origin, Vec2 travel, Vec2 p1, Vec2 p2) {
        Vec2 diff = Screen.obtainVec2Copy(p1);
        diff.subtract(origin);
        
        Vec2 perp = Screen.obtainVec2Copy(p2);
        perp.perpendicular();
        
        long denom = travel.dot(perp);
        if (denom == 0) {
            Screen.releaseVec2(perp);
            Screen.releaseVec2(diff);
            return -1;
        }
        
        long numerator = diff.dot(perp);
        // Ratio in 4096 units; the shift is done in long so large dot products do not overflow.
        long ratio = (numerator << 12) / denom;

        Screen.releaseVec2(perp);
        Screen.releaseVec2(diff);
        return ratio;
    }

    private static long measureDistance(Vec2 outPoint, Vec2 center, Vec2 p1, Vec2 p2) {
        long segLen2 = p2.lengthSquared();
        // A zero-length segment gives -1, which isWithinRadius reads as not touching.
        if (segLen2 == 0) return -1;

        // Screen.tempVec2 is also used by isOnSameSide, so the two must not overlap in use.
        Vec2 p2copy = Screen.tempVec2;
        p2copy.copyFrom(p2);
        p2copy.perpendicular();
        
        Vec2 diff = Screen.obtainVec2Copy(p1);
        diff.subtract(center);
        
        long dot_dp1_p2 = diff.dot(p2copy);
        // Also a squared length divides a 12-bit-shifted product, keeping the result in 4096
        // scale.
        long ratio = (dot_dp1_p2 << 12) / segLen2;
        
        outPoint.copyFrom(p2copy);
        outPoint.scale((int)ratio);
        long distance = outPoint.lengthSquared();
        outPoint.add(center);
        
        Screen.releaseVec2(diff);
        return distance;
    }

    private static void computeOffsetPoint(Vec2 outPoint, Vec2 center, int radius, Vec2 p1, Vec2 p2) {
        Vec2 work = outPoint;
        
        work.copyFrom(p2);
        work.perpendicular();
        work.normalize();
        
        // Chooses the side of the circle facing the line, so the offset point is the first to
        // touch it.
        if (isOnSameSide(center, p1, work)) {
            work.negate();
        }
        work.scale(radius);
        work.add(center);
    }

    private static boolean isWithinRadius(Vec2 outPoint, Vec2 center, int radius, Vec2 p1, Vec2 p2) {
        int distance = (int)measureDistance(outPoint, center, p1, p2);
        if (distance != -1) {
            // Both values are in 4096 fixed point; the shift keeps the squared radius in the same
            // scale as the distance.
            int radiusSquare = (int) ((long) radius * radius >> 12); // equiv to multiply(radius, radius)
            if (distance < radiusSquare) return true;
        }
        return false;
    }

    /** Distance along direction p2 from origin at which the circle around p1 is reached, or -1. */
    private static int computeHitDistance(Vec2 outPoint, Vec2 origin, int radius, Vec2 p1, Vec2 p2) {
        int distance = -1;
        // Screen.workVec2 is shared, so its contents do not last past this call.
        Vec2 diff = Screen.workVec2;
        diff.copyFrom(p1);
        diff.subtract(origin);
        
        long dotProduct = diff.dot(p2);
        long radiusSquare = ((long) radius * radius) >> 12;
        long length = diff.dot(diff);
        
        long dis = length - radiusSquare;
        // Runs only when inside the circle or moving toward it; otherwise the result stays -1.
        if (dis <= 0 || dotProduct <= 0) {
            long calculated = ((dotProduct * dotProduct) >> 12) - dis;
            // Clamped so the cast to int for sqrtFixed cannot wrap.
            if (calculated > 0x7FFFFFFFL) calculated = 0x7FFFFFFFL;
            if (calculated >= 0) {
                distance = (int)-dotProduct - Screen.sqrtFixed((int)calculated);
                // A negative distance is clamped to 0 and outPoint is left as it was.
                if (distance < 0) {
                    distance = 0;
                } else if (distance > 4096) {
                    // Reached only after the move ends: no hit.
                    distance = -1;
                } else {
                    outPoint.copyFrom(p2);
                    outPoint.scale(distance);
                    outPoint.add(p1);
                }
            }
        }
        return distance;
    }

    private static void setScaledPoint(Vec2 outPoint, Vec2 origin, Vec2 direction, int t) {
        outPoint.copyFrom(direction);
        outPoint.scale(t);
        outPoint.add(origin);
    }

    public static void setScaledOffset(FixedVector3D outPosition, FixedVector3D origin, FixedVector3D direction, int t) {
        outPosition.copyFrom(direction);
        outPosition.scale(t);
        outPosition.add(origin);
    }

    /** True when (a - b) points the same way as pt (positive dot product). */
    private static boolean isOnSameSide(Vec2 a, Vec2 b, Vec2 pt) {
        Screen.tempVec2.copyFrom(a);
        Screen.tempVec2.subtract(b);
        if (Screen.tempVec2.dot(pt) > 0) return true;
        return false;
    }

    // Internal scratch pad for operations avoiding allocation
    private static final Vec2[] scratchPoints = {
        new Vec2(),
        new Vec2(), 
        new Vec2()
    };
}
