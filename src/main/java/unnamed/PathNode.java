/*
 * Models a point on the ground plane, where Vec2.y is world z and height comes from the shared
 * Terrain in track. Nodes come from spawn or spawnAt, can drift for a while after steer through
 * repeated move calls, and join a two-slot static registry through setActive, which also builds or
 * drops their two collision cylinders. Each frame, update uses the camera distance either to draw
 * the node at once or to mark it so a later refresh draws it. Unit hexagon tables, built once by
 * initialize, are scaled per node into one shared scratch buffer for a translucent column.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;

import java.util.Random;

public final class PathNode {
	
	/**
	 * Shared by every node, so seedRandom makes the angle jitter in steer and spawn repeatable
	 * across all of them.
	 */
	private static Random random = new Random();
	public static Terrain track;
	private static int[] baseVertices = null;
	private static int[] textureCoordsBase = null;
	private static int[] textureCoordsTop = null;
	private static int[] textureCoordsSide = null;
	/**
	 * Scratch of 72 ints (6 quads of 4 vertices of x, y, z), rewritten by each updateVertices call
	 * and drawn straight after, so nodes never keep their own copy.
	 */
	private static int[] projectedVertices = null;
	
	/**
	 * Shared by renderBody and updatePosts; each use resets it to identity first.
	 */
	private static final MatrixTransform transform = new MatrixTransform();
	private static boolean debugShown = false;
	public Vec2 position;
	private Vec2 previousPosition;
	private Vec2 destination;
	/**
	 * Set to 1 by update when a near node is deferred; refresh draws it and clears it back to 0.
	 */
	private byte proximity;
	private short wobbleAngle = 0;
	private short wobbleSpeed = 200;
	public int heading;
	private byte active;
	
	private Cylinder[] posts;
	
	/**
	 * Holds at most two registered nodes, kept by setActive; a null slot is free.
	 */
	private static PathNode[] activeGates = new PathNode[2];
	
	private int driftTimer;
	private Vec2 velocity;
	
	private static MatrixTransform sharedTransform = null;

	public PathNode() {
		position = new Vec2();
		previousPosition = new Vec2();
		destination = new Vec2();
		heading = -1;
		posts = new Cylinder[2];
		velocity = new Vec2();
	}

	public static void seedRandom(int seed) {
		random.setSeed(seed);
	}

	public final void setDestination(Vec2 target) {
		destination.copyFrom(target);
	}

	/**
	 * True when no destination is set, when the node is inactive, or when moving by (x, y) gets
	 * strictly closer to the destination.
	 */
	public final boolean isApproaching(int x, int y) {
		if (destination.isEqualTo(Vec2.ZERO))
			return true;
		if (!isActive())
			return true;
		// The probe comes from a pool, so the result is stored first and the probe is released
		// before returning.
		Vec2 probe = Screen.obtainVec2Copy(position);
		probe.translate(x, y);
		boolean approaching = (probe.distanceSquared(destination) < position.distanceSquared(destination));
		Screen.releaseVec2(probe);
		return approaching;
	}

	private static final int writeVertex(int[] buf, int index, int x, int y, int z) {
		buf[index++] = x;
		buf[index++] = y;
		buf[index++] = z;
		return index;
	}

	private static final int writeUv(int[] buf, int index, int u, int v) {
		buf[index++] = u;
		buf[index++] = v;
		return index;
	}

	// Builds the six side quads of a hexagonal column and their texture coordinates.
	private static final void initTables() {
		// Arrays are built only while null, so repeated initialize calls keep the same tables.
		if (projectedVertices == null) {
			projectedVertices = new int[72];
		}
		if (baseVertices == null) {
			baseVertices = new int[projectedVertices.length];
			textureCoordsBase = new int[48];
			textureCoordsSide = new int[48];
			textureCoordsTop = new int[48];
			int angle = 0;
			int vertexIndex = 0;
			int uvIndex = 0;
			// Each side writes four vertices, bottom, top, next top, next bottom, with matching
			// UVs in all three UV tables; the 6000 height and unit radius are later scaled by
			// updateVertices.
			for (int side = 0; side < 6; side++) {
				int unitX1 = Screen.cos(angle);
				int unitZ1 = Screen.sin(angle);
				int vertexAfter1 = writeVertex(baseVertices, vertexIndex, unitX1, 0, unitZ1);
				writeUv(textureCoordsBase, uvIndex, 80, 63);
				writeUv(textureCoordsSide, uvIndex, 88, 63);
				int uvAfter1 = writeUv(textureCoordsTop, uvIndex, 88, 63);
				int vertexAfter2 = writeVertex(baseVertices, vertexAfter1, unitX1, 6000, unitZ1);
				writeUv(textureCoordsBase, uvAfter1, 80, 28);
				writeUv(textureCoordsSide, uvAfter1, 88, 28);
				int uvAfter2 = writeUv(textureCoordsTop, uvAfter1, 88, 28);
				int nextAngle = angle + 682;
				// The last side ends at angle 0, so the sixth quad finishes on the first quad's
				// starting edge and the ring closes.
				if (side == 5) {
					nextAngle = 0;
				}
				int unitX2 = Screen.cos(nextAngle);
				int unitZ2 = Screen.sin(nextAngle);
				int vertexAfter3 = writeVertex(baseVertices, vertexAfter2, unitX2, 6000, unitZ2);
				writeUv(textureCoordsBase, uvAfter2, 87, 28);
				writeUv(textureCoordsSide, uvAfter2, 95, 28);
				int uvAfter3 = writeUv(textureCoordsTop, uvAfter2, 95, 28);
				vertexIndex = writeVertex(baseVertices, vertexAfter3, unitX2, 0, unitZ2);
				writeUv(textureCoordsBase, uvAfter3, 87, 63);
				writeUv(textureCoordsSide, uvAfter3, 95, 63);
				uvIndex = writeUv(textureCoordsTop, uvAfter3, 95, 63);
				angle += 682;
			}
		}
	}

	public static void initialize() {
		initTables();
		// Requests model 5, the one renderBody draws, ahead of its first use.
		Assets.getModel(5);
	}

	public final void steer(int baseAngle) {
		// The angle is randomised around baseAngle by Screen.randomInt(random, 1024) less 512.
		int angle = baseAngle + Screen.randomInt(random, 1024) - 512;
		// Shifting by 2 makes each move a quarter of the unit vector, so a unit value of 4096
		// gives 1024 per move; with steps of 50 the timer allows 70 moves.
		driftTimer = 3500;
		velocity.x = Screen.cos(angle) >> 2;
		velocity.y = Screen.sin(angle) >> 2;
	}

	public final void move(int step) {
		if (driftTimer > 0) {
			// The timer is tested before it is reduced, so the last move may take it below zero
			// and still applies velocity.
			driftTimer -= step;
			position.add(velocity);
		}
	}

	public final void setPosition(int x, int y) {
		position.x = x;
		position.y = y;
	}

	public static final PathNode spawn(Vec2 origin, Vec2 direction, int distance, boolean jitter) {
		// The angle is rebuilt from direction.x by arcCos and the sign of y, so direction should
		// be a unit vector in Screen.cos's fixed point; direction is then overwritten with the
		// final, possibly jittered, heading.
		int angle = Screen.arcCos(direction.x);
		if (direction.y < 0)
			angle = -angle;
		if (jitter)
			angle += Screen.randomInt(random, 1024) - 512;
		direction.x = Screen.cos(angle);
		direction.y = Screen.sin(angle);
		PathNode node = new PathNode();
		// Drops 12 bits after scaling: direction (4096, 0) with distance 8000 puts the node 8000
		// along x from origin.
		node.position.x = origin.x + (direction.x * distance >> 12);
		node.position.y = origin.y + (direction.y * distance >> 12);
		// previousPosition starts at the spawn point, which is where restorePosition returns.
		node.previousPosition.copyFrom(node.position);
		return node;
	}

	public static final PathNode spawnAt(int x, int y) {
		PathNode node = new PathNode();
		node.position.set(x, y);
		node.previousPosition.copyFrom(node.position);
		return node;
	}

	/**
	 * Lifts the stored 2D point into 3D, using Vec2.y as z and the terrain height at that point as
	 * y.
	 */
	public final void getPreviousPosition(FixedVector3D out) {
		int x = previousPosition.x;
		int z = previousPosition.y;
		((com.mascotcapsule.micro3d.v3.Vector3D) out).set(x, track.heightAt(x, z), z);
	}

	public final void getPosition(FixedVector3D out) {
		int x = position.x;
		int z = position.y;
		((com.mascotcapsule.micro3d.v3.Vector3D) out).set(x, track.heightAt(x, z), z);
	}

	private void renderBody() {
		transform.resetIdentity();
		transform.setTranslation(position.x, track.heightAt(position.x, position.y), position.y);
		// Yaw is heading offset by 2048, applied on top of the translation on the shared
		// transform.
		transform.setRotation(0, heading + 2048, 0);
		Renderer.setTransparency(false);
		Renderer.renderModel(5, transform);
	}

	private void updatePosts(boolean visible) {
		if (visible) {
			// Cylinders are built on the first visible call; hiding drops them, so a later show
			// builds new ones.
			if (posts[0] == null) {
				for (int i = 0; i < 2; i++) {
					posts[i] = new Cylinder();
					posts[i].radius = 1000;
					posts[i].height = 3000;
				}
			}
			// The posts sit 4600 ahead of and behind the centre along local z, turned by the same
			// heading as the body, then moved to the node position at the ground height of its
			// centre.
			FixedVector3D topPoint = Screen.obtainVectorOf(0, 0, -4600);
			FixedVector3D bottomPoint = Screen.obtainVectorOf(0, 0, 4600);
			transform.resetIdentity();
			transform.setRotation(0, heading + 2048, 0);
			int groundY = track.heightAt(position.x, position.y);
			Vector3D topResult, bottomResult;
			FixedVector3D tmp = transform.transformed(topPoint);
			topResult = tmp;
			tmp.add(position.x, groundY, position.y);
			tmp = transform.transformed(bottomPoint);
			bottomResult = tmp;
			tmp.add(position.x, groundY, position.y);
			posts[0].setPosition(topResult.x, topResult.y, topResult.z);
			posts[1].setPosition(bottomResult.x, bottomResult.y, bottomResult.z);
			Screen.releaseVector(bottomPoint);
			Screen.releaseVector(topPoint);
		} else {
			posts[0] = null;
			posts[1] = null;
		}
	}

	public final boolean checkCollision(Creature creature) {
		// Returns on the first post that leaves a result in Creature's shared buffer, so that
		// buffer is read right after each collision call.
		for (int i = 0; i < posts.length; i++) {
			creature.collideWithCylinder(posts[i]);
			if (Creature.hasResult(Creature.getResultBuffer())) {
				return true;
			}
		}
		return false;
	}

	public final void setActive(boolean enabled) {
		active = (byte) (enabled ? 1 : 0);
		updatePosts(enabled);
		// Finds this node's slot and the first free slot in one pass; enabling twice adds no
		// second entry and disabling an unregistered node changes nothing.
		int index = -1;
		int freeSlot = -1;
		for (int slot = 0; slot < 2; slot++) {
			if (activeGates[slot] == this)
				index = slot;
			if (activeGates[slot] == null && freeSlot == -1)
				freeSlot = slot;
		}
		if (enabled && index == -1) {
			activeGates[freeSlot] = this;
		}
		if (!enabled && index != -1) {
			activeGates[index] = null;
		}
	}

	public final boolean isActive() {
		if (active == 1)
			return true;
		return false;
	}

	private void updateVertices(int scale, boolean wobble, int wobbleAmount) {
		// With scale 1000 a top vertex at 6000 becomes 6000*1000>>12 = 1464, and the lift below
		// adds 500 plus wobbleAmount 500, giving 2464; bottom vertices, whose base y is 0, end at
		// 500.
		for (int i = 0; i < projectedVertices.length; i++) {
			projectedVertices[i] = baseVertices[i] * scale >> 12;
		}
		if (wobble) {
			int sign = -1;
			// Each step of 6 covers two vertices, i and i+3; the sign flips per step, so top
			// vertices alternately rise and sink by wobbleAmount.
			for (int i = 0; i < projectedVertices.length; i += 6) {
				sign = -sign;
				projectedVertices[i + 1] += 500 + sign * (baseVertices[i + 1] == 0 ? 0 : wobbleAmount);
				projectedVertices[i + 4] += 500 + sign * (baseVertices[i + 4] == 0 ? 0 : wobbleAmount);
			}
		} else {
			for (int i = 0; i < projectedVertices.length; i += 6) {
				projectedVertices[i + 1] += 500 + (baseVertices[i + 1] == 0 ? 0 : wobbleAmount);
				projectedVertices[i + 4] += 500 + (baseVertices[i + 4] == 0 ? 0 : wobbleAmount);
			}
		}
		// With a shared transform the vertices stay local and the transform carries position and
		// height; otherwise each vertex is moved into world space below.
		if (sharedTransform != null) {
			sharedTransform.resetIdentity();
			sharedTransform.setTranslation(position.x, track.heightAt(position.x, position.y), position.y);
		} else {
			// Place the vertices in world space, following the terrain height.
			for (int i = 0; i < projectedVertices.length; i += 6) {
				projectedVertices[i] += position.x;
				projectedVertices[i + 2] += position.y;
				// Height is sampled at each vertex's own world x and z, after the offset, so every
				// corner sits on the ground beneath it.
				projectedVertices[i + 1] += track.heightAt(projectedVertices[i], projectedVertices[i + 2]);
				projectedVertices[i + 3] += position.x;
				projectedVertices[i + 5] += position.y;
				projectedVertices[i + 4] += track.heightAt(projectedVertices[i + 3], projectedVertices[i + 5]);
			}
		}
	}

	/**
	 * The debug column is as wide as the gate cylinders while they exist.
	 */
	private int getPostRadius() {
		return posts[0] != null ? posts[0].radius : 1000;
	}

	public static void toggleDebug() {
		debugShown = !debugShown;
	}

	public static boolean debugShown() {
		return debugShown;
	}

	private void updateAndDraw(boolean topFace, int scale, boolean wobble, int wobbleAmount) {
		// A scale of zero or less skips both the vertex update and the draw.
		if (scale > 0) {
			updateVertices(scale, wobble, wobbleAmount);
			renderVertices(topFace);
		}
	}

	private void drawDebugColumn(boolean visible) {
		if (debugShown && visible) {
			updateAndDraw(false, getPostRadius(), false, 500);
		}
	}

	private static void renderVertices(boolean topFace) {
		Renderer.setTransparency(true);
		// Transparency is on only for this mesh and turned off again so later draws are opaque.
		Renderer.renderMesh(6, projectedVertices, null, topFace ? textureCoordsTop : textureCoordsBase, 0, 64, sharedTransform, -1);
		Renderer.setTransparency(false);
	}

	public final void refresh(boolean draw) {
		// Draws only nodes that update deferred, and only once, since the flag is cleared before
		// drawing.
		if (proximity == 0)
			return;
		proximity = 0;
		drawDebugColumn(draw);
		if (isActive()) {
			renderBody();
		}
	}

	public final void update(boolean draw, int camX, int camZ, long threshold) {
		if (track == null)
			return;
		if (!isActive()) {
			// Inactive nodes swing wobbleAngle between -1000 and 1000: at speed 200 it reaches
			// 1000 after five steps, is clamped, and the speed changes sign.
			wobbleAngle += wobbleSpeed;
			if (wobbleAngle >= 1000) {
				wobbleAngle = 1000;
				wobbleSpeed = (short) -wobbleSpeed;
			} else if (wobbleAngle <= -1000) {
				wobbleAngle = -1000;
				wobbleSpeed = (short) -wobbleSpeed;
			}
		}
		// The squares are taken in long because a difference above 46340 would overflow an int
		// square.
		long dx = position.x - camX;
		long dz = position.y - camZ;
		long distSq = dx * dx + dz * dz;
		proximity = 0;
		// Nodes farther than 32768 (1073741824 is 32768 squared) are neither drawn nor marked;
		// nearer ones draw now when the squared distance exceeds 268435456 (16384 squared) by more
		// than threshold, and the rest wait for refresh.
		if (distSq < 1073741824L) {
			if (distSq - 268435456L > threshold) {
				drawDebugColumn(draw);
				if (isActive()) {
					renderBody();
				}
			} else {
				proximity = 1;
			}
		}
	}

	public final void translate(int dx, int dz) {
		position.x += dx;
		position.y += dz;
		// Posts move with the node so collisions stay in step; previousPosition is untouched, so
		// restorePosition still undoes the move.
		if (posts[0] != null) {
			posts[0].translate(dx, dz);
			posts[1].translate(dx, dz);
		}
	}

	public final void restorePosition() {
		position.copyFrom(previousPosition);
	}

	public static final void clearActive() {
		for (int i = 0; i < 2; i++) {
			activeGates[i] = null;
		}
	}

	public static final PathNode[] getActiveGates() {
		// Returns the live array rather than a copy, so callers see later setActive changes.
		return activeGates;
	}
}
