package unnamed;

/**
 * A link between two points of a physics body. It can act as a rigid bar, a spring, or a lever.
 */
public final class Joint {
    
    /**
     * Shared scratch vectors, so joints must not be solved from several threads at once.
     */
    private static final FixedVector3D scratchA = new FixedVector3D();
    private static final FixedVector3D scratchB = new FixedVector3D();

    private Limb pointA;  // First endpoint
    private Limb pointB;  // Second endpoint
    private Limb pointC;  // Bar: source point / Lever: reference point
    private Limb pointD;  // Bar: point moved by apply()

    private int stiffness;
    private int jointKind;      // 0 = bar, 1 = spring, 2 = lever
    private int fullLength;     // Target rest length of a spring
    private int quarterLength;     // Deviation below which the stiffness curve applies
    private int springK;        // Coefficient of the quadratic stiffness term

    /**
     * Creates a rigid bar.
     * Copies of the endpoints keep the rest offset; apply() places d at c plus the transformed offset.
     */
    public static final Joint createBar(Limb a, Limb b) {
        Joint bar = new Joint(0);
        bar.pointA = new Limb(a);
        bar.pointB = new Limb(b);
        bar.pointC = a;
        bar.pointD = b;
        return bar;
    }

    /**
     * Creates a spring whose rest length is the current distance between the two points.
     *
     * @param a         First point.
     * @param b         Second point.
     * @param stiffness Base stiffness multiplier (scaled by 1/4096).
     */
    public static final Joint createSpring(Limb a, Limb b, int stiffness) {
        Joint spring = new Joint(1);
        spring.pointA = a;
        spring.pointB = b;
        scratchB.copyFrom(b.position);
        scratchB.subtract(a.position);
        spring.fullLength = scratchB.length();
        spring.quarterLength = spring.fullLength >> 2;
        // This is chosen so that the factor stiffness + springK * dev² / 4096 reaches 4096 (full
        // correction) when the deviation equals quarterLength. Below a quarterLength of 64 the
        // square rounds to zero, and so does the curve's term, so 1 stands in for it.
        spring.springK = ((4096 - stiffness) << 12) / Math.max(spring.quarterLength * spring.quarterLength >> 12, 1);
        spring.stiffness = stiffness;
        return spring;
    }

    /**
     * Creates a lever that pulls points a and b by half the offset from b to c.
     *
     * @param a         First moved point.
     * @param b         Second moved point.
     * @param c         Reference point.
     * @param stiffness Stored stiffness value.
     */
    public static final Joint createHinge(Limb a, Limb b, Limb c, int stiffness) {
        Joint lever = new Joint(2);
        lever.pointA = a;
        lever.pointB = b;
        lever.pointC = c;
        lever.stiffness = stiffness;
        return lever;
    }

    private Joint(int type) {
        this.jointKind = type;
        this.pointA = null;
        this.pointB = null;
        this.pointC = null;
        this.pointD = null;
        this.stiffness = 0;
        this.fullLength = 0;
        this.quarterLength = 0;
        this.springK = 0;
    }

    /**
     * Only bars do anything here; springs and levers ignore it.
     */
    public final void apply(MatrixTransform transform) {
        switch (jointKind) {
            case 0:
                scratchA.copyFrom(pointB.position);
                scratchA.subtract(pointA.position);

                FixedVector3D offset = Screen.obtainVector();

                transform.transformInto(scratchA, offset);

                pointD.position.copyFrom(pointC.position);
                pointD.position.add(offset);

                Screen.releaseVector(offset);
                break;
        }
    }

    /**
     * Spring joint solver. Moves both endpoints toward the rest length, each by half the correction.
     */
    private final void solveSpring() {
        FixedVector3D posA = this.pointA.position;
        FixedVector3D posB = this.pointB.position;

        scratchA.copyFrom(posB);
        scratchA.subtract(posA);

        int currentLength = scratchA.length();

        // Skips the case where no correction is needed and avoids dividing by zero for coincident
        // points.
        if (currentLength == fullLength || currentLength == 0) {
            return;
        }

        // Calculate the correction ratio in 0.12 fixed-point format
        int diff = currentLength - fullLength;
        // The relative error in 12-bit fixed point. With length 120 and rest length 100, it is 20
        // * 4096 / 120 = 682.
        int correction = (diff << 12) / currentLength;

        // Small deviations on a soft spring are damped by the curve. Large ones, or stiffness 4096
        // or more, get the full correction.
        if (stiffness < 4096 && Math.abs(diff) < quarterLength) {
            // Scale the correction by a quadratic curve of the deviation
            correction = (correction * (stiffness + (springK * (diff * diff >> 12) >> 12))) >> 12;
        }

        // Split the correction evenly across both objects
        scratchA.scale(correction >> 1);

        posA.add(scratchA);
        posB.subtract(scratchA);
    }

    /**
     * Lever solver. Moves A back and B forward by half the offset from B to C.
     */
    private final void solveHinge() {
        FixedVector3D posA = this.pointA.position;
        FixedVector3D posB = this.pointB.position;
        FixedVector3D posC = this.pointC.position;

        scratchA.copyFrom(posC);
        scratchA.subtract(posB);
        // 0x800 is one half in 12-bit fixed point.
        scratchA.scale(0x800);
        posA.subtract(scratchA);
        posB.add(scratchA);
    }

    public final void solve() {
        switch (jointKind) {
            case 1:
                solveSpring();
                break;
            case 2:
                solveHinge();
                break;
        }
    }
}
