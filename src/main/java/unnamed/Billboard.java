package unnamed;

/**
 * 3D Billboard quad renderer using billboard UV tiling and orientation.
 */
public final class Billboard {
    private static final int[] uvCoords;
    private int[] vertices;
    private int halfWidth;
    private int halfHeight;
    private MatrixTransform transform;
    private FixedVector3D forward;
    private FixedVector3D up;

    static {
        // Stays all zero until initUvCoords runs; drawing before then samples a single texel.
        uvCoords = new int[] { 0, 0, 0, 0, 0, 0, 0, 0 };
    }

    /**
     * Initialize UV mapping for billboard texture sampling.
     */
    public static void initUvCoords() {
        int u = Assets.getElement(1, 3, 0);
        int v = Assets.getElement(1, 3, 1);
        int width = Assets.getElement(1, 3, 2);
        int height = Assets.getElement(1, 3, 3);

        uvCoords[0] = u;
        // UV order is bottom-left, bottom-right, top-right, top-left; inclusive edges, hence the
        // -1.
        uvCoords[1] = (v + height) - 1;
        uvCoords[2] = (u + width) - 1;
        uvCoords[3] = (v + height) - 1;
        uvCoords[4] = (u + width) - 1;
        uvCoords[5] = v;
        uvCoords[6] = u;
        uvCoords[7] = v;
    }

    /**
     * Create a billboard quad of the given size (600 is added to the height).
     */
    public Billboard(int width, int height) {
        vertices = new int[12];
        forward = new FixedVector3D();
        up = new FixedVector3D();
        transform = new MatrixTransform();

        // The 600 extra height is added before halving, so halfHeight includes 300 of it.
        height += 600;
        halfWidth = width >> 1;
        halfHeight = height >> 1;
    }

    /**
     * Set quad vertices for given half dimensions (centered at origin).
     */
    private static final void setQuadVertices(int[] vertexBuffer, int halfWidth, int halfHeight) {
        // Only x and z are written; y stays 0 from the array allocation, so the quad lies in the
        // x-z plane.
        vertexBuffer[0] = -halfWidth;
        vertexBuffer[2] = -halfHeight;
        vertexBuffer[3] = halfWidth;
        vertexBuffer[5] = -halfHeight;
        vertexBuffer[6] = halfWidth;
        vertexBuffer[8] = halfHeight;
        vertexBuffer[9] = -halfWidth;
        vertexBuffer[11] = halfHeight;
    }

    /**
     * Set the billboard scale factor.
     * @param scaleFixed Scale in 4.12 fixed-point (4096 = 1.0x)
     */
    public final void setScale(int scaleFixed) {
        // Scale never grows the quad: values of 4096 and above use the full size.
        if (scaleFixed >= 4096) {
            setQuadVertices(vertices, halfWidth, halfHeight);
        } else {
            int scaledHalfWidth = (halfWidth * scaleFixed) >> 12;
            int scaledHalfHeight = (halfHeight * scaleFixed) >> 12;
            setQuadVertices(vertices, scaledHalfWidth, scaledHalfHeight);
        }
    }

    /**
     * Orient the billboard from a direction and an up vector, at the given altitude.
     */
    public final void orient(FixedVector3D position, MatrixTransform transformMatrix, int altitude, FixedVector3D up) {
        // Copies the parameter onto itself, which does nothing; the field this.up is set below
        // from cross products.
        up.copyFrom(up);
        // Two cross products build an orthonormal basis around up; both results are normalized.
        forward.cross(up, position);
        forward.unit();
        this.up.cross(up, forward);
        this.up.unit();
        
        transform.copyFrom(transformMatrix);
        int[][] matrix = transform.getMatrix();
        matrix[0][0] = -this.up.x;
        matrix[0][1] = up.x;
        matrix[0][2] = forward.x;
        matrix[1][0] = -this.up.y;
        matrix[1][1] = up.y;
        matrix[1][2] = forward.y;
        // Only y translation is overwritten; x and z come from the copied matrix.
        matrix[1][3] = altitude;
        matrix[2][0] = -this.up.z;
        matrix[2][1] = up.z;
        matrix[2][2] = forward.z;
        transform.setMatrix(matrix);
    }

    /**
     * Draw the billboard quad using a given texture sub-frame.
     */
    public final void draw(int subFrame) {
        Renderer.setTransparency(true);
        Renderer.renderMesh(1, vertices, null, uvCoords, subFrame, 96, transform, 0xffffffff);
        Renderer.setTransparency(false);
    }
}
