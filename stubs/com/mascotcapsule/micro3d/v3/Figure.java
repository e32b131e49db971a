/*
 * Stand-in for the phone's 3D API (no registry serves it): opens the named model resource and
 * fails when it is missing; it parses nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Figure {
    public Figure(String name) throws IOException {
        InputStream in = Figure.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new IOException("missing model " + name);
        }
        in.close();
    }
}
