/*
 * Stand-in for the phone's 3D API (no registry serves it): opens the named texture resource and
 * fails when it is missing; it parses nothing.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;
import java.io.InputStream;

public class Texture {
    public Texture(String name, boolean forModel) throws IOException {
        InputStream in = Texture.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
        if (in == null) {
            throw new IOException("missing texture " + name);
        }
        in.close();
    }
}
