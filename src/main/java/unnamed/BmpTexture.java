/*
 * Wraps a MascotCapsule texture loaded from the given name plus ".bmp".
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Texture;

public final class BmpTexture {
    
    public Texture texture;
      
    public BmpTexture(String bmpFile) throws Exception {
        this.texture = new Texture(bmpFile + ".bmp", true);
    }
}
