/*
 * Wraps one static Graphics3D and Effect3D for drawing figures, textured primitives and terrain.
 * init must run first, after Terrain.width is set, since it sizes the terrain UV buffers from it;
 * setScene must supply a Viewport before renderModel or renderMesh, which read its layout and
 * transform. A frame binds a Graphics, issues render calls, then flushes and releases. Terrain
 * rows go into two buffer banks, bank 1 the B set and any other value the A set, which renderTrack
 * then draws.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.AffineTrans;
import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.FigureLayout;
import com.mascotcapsule.micro3d.v3.Graphics3D;

import javax.microedition.lcdui.Graphics;

public final class Renderer {
	
	private static final int[] singleIndex = { 0 };
	private static final int[] zeroColors = { 0, 0, 0 };
	private static final int[] zeroNormals = { 0, 0, 0 };
	/**
	 * Scratch for renderModel, reused on every call.
	 */
	private static final AffineTrans tempTransform = new AffineTrans();
	private static final AffineTrans mirror = new AffineTrans();
	private static boolean flipped;
	
	private static Graphics3D graphics3D;
	private static FigureLayout layout;
	private static Effect3D effect;
	private static Viewport scene;
	private static DirectionalLighting light;
	private static int[] vertexBufferA;
	private static int[] uvBufferA;
	private static int[] colorBufferA;
	private static int[] vertexBufferB;
	private static int[] uvBufferB;
	private static int[] colorBufferB;

	static {
		new FixedVector3D();
		// Sets the x scale entry to -4096, which is -1.0 in the library's fixed point, so
		// multiplying by mirror reverses x.
		mirror.m00 = -4096;
	}

	/**
	 * While set, models are drawn mirrored in their own x axis.
	 */
	public static final void setFlipped(boolean enabled) {
		flipped = enabled;
	}

	public static void init() {
		graphics3D = new Graphics3D();
		effect = new Effect3D();
		allocateBuffers();
	}

	public static final void bind(Graphics graphics) {
		graphics3D.bind(graphics);
	}

	public static final void setTransparency(boolean enabled) {
		effect.setTransparency(enabled);
	}

	public static final void setScene(Viewport viewport) {
		layout = viewport.layout;
		scene = viewport;
	}

	public static final Viewport getScene() {
		return scene;
	}

	public static final void setLight(DirectionalLighting lighting) {
		effect.setLight(lighting != null ? lighting.light : null);
		light = lighting;
	}

	public static final DirectionalLighting getLight() {
		return light;
	}

	public static final void renderModel(int modelId, MatrixTransform transform) {
		ModelHolder model = Assets.getModel(modelId);
		// Without a transform the figure is drawn with the layout as it stands.
		if (transform == null) {
			graphics3D.renderFigure(model.figure, 0, 0, layout, effect);
			return;
		}
		AffineTrans current = scene.getTransform().transform;
		AffineTrans combined;
		(combined = tempTransform).set(current);
		combined.mul(transform.transform);
		if (flipped)
			combined.mul(mirror);
		layout.setAffineTrans(combined);
		graphics3D.renderFigure(model.figure, 0, 0, layout, effect);
		layout.setAffineTrans(current);
	}

	public static final void renderTextured(int count, int[] indices, int textureId, int[] uvs, int extraFlags) {
		int flags = 0x5001000 | extraFlags;
		BmpTexture bitmap = Assets.getTexture(textureId);
		graphics3D.renderPrimitives(bitmap.texture, 0, 0, layout, effect, flags, count, indices, zeroColors, uvs, singleIndex);
	}

	public static final void renderMesh(int count, int[] vertices, int[] colors, int[] uvs, int textureId, int flags, MatrixTransform transform, int textureSlot) {
		// The scene transform is swapped only for this call and restored at the end; the combined
		// matrix is a new object, so saved itself is never changed.
		MatrixTransform saved = getScene().getTransform();
		if (transform != null) {
			MatrixTransform combined;
			(combined = new MatrixTransform()).copyFrom(saved);
			combined.multiplyBy(transform);
			getScene().setTransform(combined);
		}
		int lightFlags = 0;
		if (colors != null) {
			int colorFlag;
			// Colour mode follows array length: 72 colours for 72 vertex ints selects 768, 18 (a
			// quarter) selects 512, and any other length adds no colour bits.
			if (colors.length == vertices.length) {
				colorFlag = 768;
				lightFlags = colorFlag;
			} else if (colors.length == vertices.length >> 2) {
				colorFlag = 512;
				lightFlags = colorFlag;
			}
		}
		int uvFlag = 12288;
		// Without UVs the texture coordinate bits are cleared and zeroNormals is passed in their
		// place.
		if (uvs == null)
			uvFlag = 0;
		int baseFlags = 67108864 | flags | uvFlag | lightFlags;
		if (textureSlot != -1) {
			// Draws a single primitive using the given slot.
			int singleFlags = 67109888 | flags;
			BmpTexture bitmap = Assets.getTexture(textureId);
			// singleIndex is a shared static, so it keeps this slot until the next call overwrites
			// it.
			singleIndex[0] = textureSlot;
			graphics3D.renderPrimitives(bitmap.texture, 0, 0, layout, effect, singleFlags, 1, vertices, zeroColors, zeroNormals, singleIndex);
		} else {
			BmpTexture bitmap = Assets.getTexture(textureId);
			// A missing texture is passed as null on this path.
			graphics3D.renderPrimitives(bitmap != null ? bitmap.texture : null, 0, 0, layout, effect, baseFlags, count, vertices, colors != null ? colors : zeroColors, uvs != null ? uvs : zeroNormals, singleIndex);
		}
		if (transform != null) {
			getScene().setTransform(saved);
		}
	}

	public static final void flush() {
		graphics3D.flush();
	}

	public static final void release(Graphics graphics) {
		graphics3D.release(graphics);
	}

	public static void renderTrack(Terrain track, MatrixTransform transform, int textureA, int textureB) {
		setTransparency(true);
		// The B bank draws first, transparent with flag 32, then the A bank opaquely, then each
		// terrain model as two primitives with textureB.
		renderMesh(track.quadCount, vertexBufferB, colorBufferB, uvBufferB, textureA, 32, transform, -1);
		setTransparency(false);
		renderMesh(track.triangleCount, vertexBufferA, colorBufferA, uvBufferA, textureA, 0, transform, -1);
		for (int i = 0; i < track.modelCount; i++) {
			renderMesh(2, track.getVertices(i), track.getColors(i), track.getUvs(), textureB, 16, transform, -1);
		}
	}

	private static void allocateBuffers() {
		vertexBufferB = new int[600];
		// UV buffer sizes grow with Terrain.width as read at init time.
		uvBufferB = new int[50 * Terrain.width];
		colorBufferB = new int[600];
		vertexBufferA = new int[2400];
		colorBufferA = new int[2400];
		uvBufferA = new int[200 * Terrain.width];
	}

	public static final void fillTerrainRow(int bank, int dstOffset, int[] source, int srcOffset, int column, int noiseMask, int noiseRow) {
		int[] target = bank == 1 ? uvBufferB : uvBufferA;
		// Reads width entries from column onward and wraps to 0, rotating the row: width 4 and
		// column 2 read offsets +2, +3, +0, +1. With a positive noiseMask each entry also gains a
		// masked random value times that column's noise weight.
		for (int x = 0; x < Terrain.width; x++) {
			target[dstOffset + x] = source[srcOffset + column];
			if (noiseMask > 0)
				target[dstOffset + x] += (Terrain.random.nextInt() & noiseMask) * Terrain.noiseTables[noiseRow][column];
			if (++column == Terrain.width)
				column = 0;
		}
	}

	public static final void copyRow(int bank, int dstOffset, int[] source, int srcOffset) {
		// Plain copy of one row into the chosen bank, with no rotation or noise.
		System.arraycopy(source, srcOffset, bank == 1 ? uvBufferB : uvBufferA, dstOffset, Terrain.width);
	}

	public static final int writeQuad(int bank, int index, int x, int z, int heightA, int heightB, int heightC, int heightD, byte[] heights) {
		int[] dst = bank == 1 ? vertexBufferB : vertexBufferA;
		// Writes the corners of a 2048-square cell as (x, z), (x+2048, z), (x+2048, z+2048), (x,
		// z+2048), each height an unsigned byte shifted left 6 (255 becomes 16320), and returns
		// the index 12 ints on.
		dst[index++] = x;
		dst[index++] = (heights[heightA] & 0xFF) << 6;
		dst[index++] = z;
		dst[index++] = x + 2048;
		dst[index++] = (heights[heightB] & 0xFF) << 6;
		dst[index++] = z;
		dst[index++] = x + 2048;
		dst[index++] = (heights[heightC] & 0xFF) << 6;
		dst[index++] = z + 2048;
		dst[index++] = x;
		dst[index++] = (heights[heightD] & 0xFF) << 6;
		dst[index++] = z + 2048;
		return index;
	}
}
