/*
 * Simulates a box-shaped body as thirteen point masses tied by springs, hinges and bars, and draws
 * four parts plus a body model from them. Each applyPose first saves the current centre into
 * position, integrates points 7 down to 0 under a downward pull and a push along the target
 * vector, then runs two passes that clamp points 0 to 7 onto the terrain and solve constraints 0
 * to 17. updateAxes rebuilds the orientation from the top four points and writes their centre into
 * lastPosition, so the two fields differ by one step's motion, which hasMoved and updateSpeed
 * read. updateContacts reads the grounded flags a step leaves behind.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

public final class Ragdoll {
	/**
	 * Rows are indexed by terrain.surfaceType, so that value must be 0 to 3; column 0 scales the
	 * push vector and column 1 sets the weight of grounded points.
	 */
	private static final int[][] angleTable = {
			{ 2925, 6144 }, { 1950, 9420 }, { 1170, 12697 }, { 3413, 6144 } };
	/**
	 * Indices 0 to 3 are the top corners, 4 to 7 the lower side points, 8 a point above the
	 * centre, and 9 to 12 radius-zero points at the same start positions as 7, 6, 5, 4.
	 */
	public Limb[] points;
	private Joint[] constraints;
	private MatrixTransform workMatrix = new MatrixTransform();
	private MatrixTransform cameraMatrix = new MatrixTransform();
	public MatrixTransform worldMatrix = new MatrixTransform();
	public FixedVector3D position = new FixedVector3D();
	public FixedVector3D lastPosition = new FixedVector3D();
	public FixedVector3D axisX = new FixedVector3D();
	public FixedVector3D axisY = new FixedVector3D();
	public FixedVector3D axisZ = new FixedVector3D();
	/**
	 * Static, so all instances share it; it only holds values within a single renderPoints
	 * iteration.
	 */
	private static FixedVector3D tempVector = new FixedVector3D();
	private MatrixTransform offsetMatrix = new MatrixTransform();
	/**
	 * Public and static, so every instance overwrites it in drawParts and getTransform.
	 */
	public static MatrixTransform shiftMatrix = new MatrixTransform();
	/**
	 * Rotation about X applied to the body model in drawParts and getTransform.
	 */
	public int shift = 0;
	private int skinId;
	private static MatrixTransform scratchMatrix = new MatrixTransform();
	public boolean tippingForward;
	public boolean tippingBackward;
	public boolean airborne;
	public int averageClearance;
	private int size;
	private int styleIndex;
	/**
	 * Indexed by styleIndex, which must be 0 to 2; column 0 scales the push on points 6 and 7,
	 * column 1 the push on points 4 and 5.
	 */
	public static final int[][] limbOffsets = { { 7104, 2048 }, { 3072, 6144 },
			{ 4992, 5120 } };
	private int smoothedSpeed;

	public Ragdoll(int skinId, int depth, int height, int width, int stiffness,
			int baseY, int size, int styleIndex) {
		// Side offsets scale with size; for size 4096, sideY is 256 and sideZ is 180.
		int sideY = 256 * size >> 12;
		int sideZ = 180 * size >> 12;
		this.size = size;
		this.styleIndex = styleIndex;
		int radius = height >> 1;
		createPoints(width >> 1, baseY + sideY + radius, depth >> 1, radius,
				width >> 1, sideY, (depth >> 1) + sideZ, sideY);
		// Constraints hold references to the limbs, so points must be created first; updateAxes
		// then needs both to derive the frame and starting centre.
		createConstraints(stiffness);
		updateAxes();
		position.copyFrom(lastPosition);
		this.skinId = skinId;
		// Any exception while requesting the models is ignored, so construction still completes.
		try {
			Assets.getModel(26);
			Assets.getModel(27);
			Assets.getModel(skinId);
		} catch (Exception e) {
		}
		shift = 0;
	}

	private void createPoints(int halfWidth, int topY, int halfDepth,
			int radius, int sideX, int sideY, int sideZ, int sideRadius) {
		// The lower points use sideY both as height and as radius, so they rest exactly on flat
		// ground at y 0.
		points = new Limb[13];
		points[0] = new Limb(1, halfWidth, topY, halfDepth, radius);
		points[1] = new Limb(1, halfWidth, topY, -halfDepth, radius);
		points[2] = new Limb(1, -halfWidth, topY, halfDepth, radius);
		points[3] = new Limb(1, -halfWidth, topY, -halfDepth, radius);
		points[7] = new Limb(1, sideX, sideY, sideZ, sideRadius);
		points[6] = new Limb(1, sideX, sideY, -sideZ, sideRadius);
		points[5] = new Limb(1, -sideX, sideY, sideZ, sideRadius);
		points[4] = new Limb(1, -sideX, sideY, -sideZ, sideRadius);
		points[8] = new Limb(1, 0, topY + radius, 0, 0);
		points[12] = new Limb(0, sideX, sideY, sideZ, 0);
		points[11] = new Limb(0, sideX, sideY, -sideZ, 0);
		points[10] = new Limb(0, -sideX, sideY, sideZ, 0);
		points[9] = new Limb(0, -sideX, sideY, -sideZ, 0);
	}

	private void createConstraints(int stiffness) {
		// 0 to 5 brace the top rectangle including both diagonals, 6 to 9 tie each corner to a
		// lower point, 10 to 13 are hinges, 14 to 17 bars to points 9 to 12, and 18 to 21 springs
		// to point 8.
		constraints = new Joint[22];
		constraints[0] = Joint.createSpring(points[0], points[1], 4096);
		constraints[1] = Joint.createSpring(points[2], points[3], 4096);
		constraints[2] = Joint.createSpring(points[0], points[2], 4096);
		constraints[3] = Joint.createSpring(points[1], points[3], 4096);
		constraints[4] = Joint.createSpring(points[0], points[3], 4096);
		constraints[5] = Joint.createSpring(points[1], points[2], 4096);
		constraints[6] = Joint.createSpring(points[0], points[7], stiffness);
		constraints[8] = Joint.createSpring(points[2], points[5], stiffness);
		constraints[9] = Joint.createSpring(points[3], points[4], stiffness);
		constraints[7] = Joint.createSpring(points[1], points[6], stiffness);
		constraints[10] = Joint.createHinge(points[0], points[7], points[12],
				4096);
		constraints[11] = Joint.createHinge(points[1], points[6], points[11],
				4096);
		constraints[12] = Joint.createHinge(points[2], points[5], points[10],
				4096);
		constraints[13] = Joint.createHinge(points[3], points[4], points[9],
				4096);
		constraints[14] = Joint.createBar(points[0], points[12]);
		constraints[15] = Joint.createBar(points[1], points[11]);
		constraints[16] = Joint.createBar(points[2], points[10]);
		constraints[17] = Joint.createBar(points[3], points[9]);
		constraints[18] = Joint.createSpring(points[0], points[8], 4096);
		constraints[19] = Joint.createSpring(points[1], points[8], 4096);
		constraints[20] = Joint.createSpring(points[2], points[8], 4096);
		constraints[21] = Joint.createSpring(points[3], points[8], 4096);
	}

	public final void applyPose(int frame, Terrain terrain,
			FixedVector3D target, int height, int scale) {
		// Saves the previous centre before the step; updateAxes later overwrites lastPosition with
		// the new one.
		position.copyFrom(lastPosition);
		int angleIndex = 0;
		if (terrain != null) {
			angleIndex = terrain.surfaceType;
		}
		renderPoints(frame, target, height, angleIndex, scale, terrain);
		collideWithGround(terrain);
	}

	private void renderPoints(int frame, FixedVector3D base, int height,
			int angleIndex, int scale, Terrain terrain) {
		workMatrix.resetIdentity();
		workMatrix.setRotation(0, -height, 0);
		// Mutates the caller's vector in place; with surface 0 and scale 4096 the factor is 2925 *
		// 4096 >> 12 = 2925.
		base.scale(angleTable[angleIndex][0] * scale >> 12);
		// Runs from 7 down to 0, so lower points are updated before the top corners.
		for (int index = 7; index >= 0; index--) {
			Limb limb = points[index];
			int weight = 4032;
			if (limb.grounded) {
				// Grounded points get a weight from the table instead of 4032; with surface 0 and
				// scale 4096 that is 1024 * 6144 / 4096 = 1536, and a scale of 0 gives 0 rather
				// than dividing by zero.
				weight = scale == 0 ? 0 : Screen.clamp(1024
						* angleTable[angleIndex][1] / scale, 0, 4096);
				if (index >= 4 && index <= 7) {
					FixedVector3D target;
					int[] offsetRow;
					int offsetIndex;
					// Points 6 and 7 take the push rotated by -height about Y; points 4 and 5 take
					// it unrotated.
					if (index == 7 || index == 6) {
						workMatrix.transformInto(base, tempVector);
						target = tempVector;
						offsetRow = limbOffsets[styleIndex];
						offsetIndex = 0;
					} else {
						tempVector.copyFrom(base);
						target = tempVector;
						offsetRow = limbOffsets[styleIndex];
						offsetIndex = 1;
					}
					target.scale(offsetRow[offsetIndex]);
					limb.offset.add(tempVector);
				}
			}
			// constant downward pull
			limb.offset.subtract(0, 40, 0);
			limb.update(frame, weight, terrain);
		}
	}

	private void collideWithGround(Terrain terrain) {
		// Two passes let ground clamping and constraint solving settle against each other.
		for (int pass = 0; pass < 2; pass++) {
			for (int index = 0; index <= 7; index++) {
				Limb limb = points[index];
				int radius = limb.radius;
				if (terrain != null) {
					radius += terrain.heightAt(limb.position.x, limb.position.z);
				}
				// The floor is the limb radius plus the terrain height under it; points above it
				// store their clearance in groundTime.
				if (limb.position.y < radius) {
					limb.position.y = radius;
					limb.grounded = true;
				} else {
					limb.grounded = false;
					limb.groundTime = limb.position.y - radius;
				}
			}
			for (int index = 0; index <= 5; index++) {
				constraints[index].solve();
			}
			// Rebuilt right after the top rectangle is solved, so the bars below apply the
			// corrected orientation through cameraMatrix.
			updateAxes();
			for (int index = 6; index <= 9; index++) {
				constraints[index].solve();
			}
			for (int index = 14; index <= 17; index++) {
				constraints[index].apply(cameraMatrix);
			}
			for (int index = 10; index <= 13; index++) {
				constraints[index].solve();
			}
		}
	}

	public final boolean hasMoved() {
		return isMovedBeyond(0);
	}

	private boolean isMovedBeyond(int threshold) {
		if (Math.max(Math.max(
				Math.abs(position.x - lastPosition.x),
				Math.abs(position.y - lastPosition.y)),
				Math.abs(position.z - lastPosition.z)) > threshold) {
			return true;
		}
		return false;
	}

	public final int getHeading() {
		FixedVector3D heading;
		(heading = new FixedVector3D(axisZ)).y = 0;
		// Flattened onto the ground plane before normalising, so pitch and roll do not change the
		// heading; the sign of x picks which side the arc-cosine angle lies on.
		heading.unit();
		heading.negate();
		int angle = Screen.arcCos(heading.z);
		if (heading.x < 0) {
			angle = -angle;
		}
		return angle;
	}

	public final void updateContacts() {
		int lowGrounded = 0;
		for (int index = 0; index < 4; index++) {
			if (points[index].grounded) {
				lowGrounded++;
			}
		}
		averageClearance = 0;
		int highGrounded = 0;
		// Only limbs 4 to 7 add clearance, yet the sum is shifted right by 3, i.e. divided by 8.
		for (int index = 4; index < 8; index++) {
			if (points[index].grounded) {
				highGrounded++;
			}
			averageClearance += points[index].groundTime;
		}
		// Both flags can hold together; with two top and two lower points grounded each is true.
		tippingForward = highGrounded < 3 && lowGrounded > 1;
		tippingBackward = lowGrounded < 3 && highGrounded > 1;
		airborne = lowGrounded == 0 && highGrounded == 0;
		averageClearance >>= 3;
	}

	public final void updateAxes() {
		axisX.copyFrom(points[0].position);
		axisX.subtract(points[2].position);
		axisX.unit();
		axisZ.copyFrom(points[3].position);
		axisZ.subtract(points[2].position);
		// axisZ is re-derived as axisX cross axisY, so all three axes are mutually perpendicular
		// even if the body is skewed.
		axisY.cross(axisX, axisZ);
		axisY.unit();
		axisZ.cross(axisX, axisY);
		int[][] matrix;
		(matrix = cameraMatrix.getMatrix())[0][0] = axisX.x;
		matrix[0][1] = axisY.x;
		matrix[0][2] = axisZ.x;
		matrix[1][0] = axisX.y;
		matrix[1][1] = axisY.y;
		matrix[1][2] = axisZ.y;
		matrix[2][0] = axisX.z;
		matrix[2][1] = axisY.z;
		matrix[2][2] = axisZ.z;
		// cameraMatrix is set before column 3 is filled, worldMatrix only after the centre is
		// written there.
		cameraMatrix.setMatrix(matrix);
		// centre of the four top points
		lastPosition.copyFrom(points[0].position);
		lastPosition.add(points[2].position);
		lastPosition.add(points[3].position);
		lastPosition.add(points[1].position);
		lastPosition.x >>= 2;
		lastPosition.y >>= 2;
		lastPosition.z >>= 2;
		matrix[0][3] = lastPosition.x;
		matrix[1][3] = lastPosition.y;
		matrix[2][3] = lastPosition.z;
		worldMatrix.setMatrix(matrix);
	}

	private final void drawAt(int part, FixedVector3D pos,
			MatrixTransform offset, int scale) {
		scratchMatrix.resetIdentity();
		scratchMatrix.setTranslation(pos.x, pos.y, pos.z);
		// A scale of 0 or below, or exactly 4096, leaves the matrix unscaled; the body model
		// passes 0 for this reason.
		if (scale > 0 && scale != 4096) {
			scratchMatrix.setScale(scale, scale, scale);
		}
		scratchMatrix.multiplyBy(cameraMatrix);
		if (offset != null) {
			scratchMatrix.multiplyBy(offset);
		}
		Renderer.renderModel(part, scratchMatrix);
	}

	public final void draw(boolean flagA, boolean flagB, boolean flagC,
			boolean flagD, int height, int extra) {
		drawParts(height);
	}

	private void drawParts(int height) {
		offsetMatrix.resetIdentity();
		offsetMatrix.setRotation(0, -height, 0);
		// Only the parts at points 6 and 7 get the extra yaw of -height; the ones at 4 and 5
		// follow the body orientation alone.
		drawAt(26, points[6].position, offsetMatrix, size);
		drawAt(26, points[4].position, null, size);
		drawAt(27, points[7].position, offsetMatrix, size);
		drawAt(27, points[5].position, null, size);
		shiftMatrix.resetIdentity();
		shiftMatrix.setRotation(shift, 0, 0);
		drawAt(skinId, lastPosition, shiftMatrix, 0);
	}

	public final void getCenter(FixedVector3D center) {
		center.set(0, 0, 0);
		for (int index = 4; index < 8; index++) {
			center.add(points[index].position);
		}
		center.x >>= 2;
		center.z >>= 2;
		center.y >>= 2;
	}

	/**
	 * Every point and both centre fields move together, so hasMoved and updateSpeed see no motion
	 * from a teleport.
	 */
	public final void moveHorizontal(int dx, int dz) {
		if (dx == 0 && dz == 0) {
			return;
		}
		for (int index = 0; index < points.length; index++) {
			points[index].translate(dx, 0, dz);
		}
		lastPosition.x += dx;
		lastPosition.z += dz;
		position.x += dx;
		position.z += dz;
	}

	private void moveBy(int dx, int dy, int dz) {
		if (dx == 0 && dy == 0 && dz == 0) {
			return;
		}
		for (int index = 0; index < points.length; index++) {
			points[index].translate(dx, dy, dz);
		}
		lastPosition.x += dx;
		lastPosition.y += dy;
		lastPosition.z += dz;
		position.x += dx;
		position.y += dy;
		position.z += dz;
	}

	public final MatrixTransform getTransform() {
		shiftMatrix.setRotation(shift, 0, 0);
		// Returns the shared static scratchMatrix, which the next drawAt or getTransform call
		// overwrites, so callers must copy it if they keep it.
		scratchMatrix.copyFrom(worldMatrix);
		scratchMatrix.multiplyBy(shiftMatrix);
		return scratchMatrix;
	}

	public final void rotateAndPlace(int x, int y, int z, int yaw) {
		MatrixTransform rot;
		(rot = Screen.obtainMatrix()).resetIdentity();
		rot.setRotation(0, yaw, 0);
		Limb[] pts;
		for (int index = 0, count = (pts = points).length; index < count; index++) {
			pts[index].reset();
			// Each point is reset and its position rotated about the origin by yaw, before the
			// whole body is translated by moveBy.
			FixedVector3D transformed = rot.transformed(pts[index].position);
			pts[index].setPosition(transformed);
		}
		// The pooled matrix is released once the loop is done, before moveBy and updateAxes run.
		Screen.releaseMatrix(rot);
		moveBy(x, y, z);
		updateAxes();
		tippingForward = false;
	}

	public final void translateVector(FixedVector3D vector, int yaw) {
		rotateAndPlace(vector.x, vector.y, vector.z, yaw);
	}

	public final int updateSpeed() {
		if (position == null) {
			return 0;
		} else {
			FixedVector3D probe;
			(probe = Screen.obtainVectorCopy(position)).subtract(lastPosition);
			int projected = probe.dot(axisX);
			Screen.releaseVector(probe);
			int raw;
			int speed;
			// average with the previous value, clamped to 0..999
			if ((speed = (raw = Math.abs(projected) / 7) + smoothedSpeed >> 1) > 999) {
				speed = 999;
			} else if (speed < 5) {
				speed = 0;
			}
			smoothedSpeed = speed;
			return speed;
		}
	}
}
