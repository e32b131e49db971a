package unnamed;

import com.mascotcapsule.micro3d.v3.FigureLayout;

/**
 * Represents a render target with an associated 3D camera/projection.
 */
public class Viewport {
    /**
     * The micro3d layout that takes the projection, center and camera transform.
     */
    public FigureLayout layout;
    private MatrixTransform transform;  
    public int centerX;
    public int centerY;
    /**
     * 1 selects parallel projection; any other value selects a fixed perspective.
     */
    public int mode;

    /**
     * @param width Viewport width in pixels.
     * @param height Viewport height in pixels.
     * @param mode Projection mode: 1 = parallel, other = perspective.
     */
    public Viewport(int width, int height, int mode) {
        this.mode = mode;
        layout = new FigureLayout();

        if (mode == 1) {
            layout.setParallelSize(width, height);
        } else {
            // Perspective ignores width and height; only the center depends on the size.
            layout.setPerspective(64, 32767, 512);
        }

        centerX = width >> 1;
        centerY = height >> 1;
        layout.setCenter(centerX, centerY);
    }

    /**
     * Sets the screen rectangle for the viewport and updates projection center.
     */
    public final void setViewport(int x, int y, int width, int height) {
        if (mode == 1) {
            layout.setParallelSize(width, height);
        } else {
            layout.setPerspective(64, 32767, 512);
        }
        // Center is offset by the rectangle's origin, unlike the constructor, which assumes an
        // origin of 0,0.
        centerX = (width >> 1) + x;
        centerY = (height >> 1) + y;
        layout.setCenter(centerX, centerY);
    }

    /**
     * Sets perspective projection parameters.
     */
    public final void setPerspective(int fieldOfView, int near, int far) {
        layout.setPerspective(fieldOfView, near, far);
    }

    /**
     * Sets camera transform for this viewport.
     */
    public final void setTransform(MatrixTransform matrixTransform) {
        layout.setAffineTrans(matrixTransform.transform);
        // The wrapper is kept so callers can restore it later; the layout itself only holds the
        // raw affine.
        transform = matrixTransform;
    }

    public MatrixTransform getTransform() {
        return transform;
    }
}
