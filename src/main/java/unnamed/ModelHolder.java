package unnamed;

import com.mascotcapsule.micro3d.v3.Figure;

/**
 * Wrapper for a loaded 3D model figure.
 */
public final class ModelHolder {
    public Figure figure;

    /**
     * Loads a .mbac model figure from path name prefix.
     */
    public ModelHolder(String name) throws Exception {
        // The .mbac extension is appended here, so callers pass the name without it.
        figure = new Figure(name + ".mbac");
    }
}
