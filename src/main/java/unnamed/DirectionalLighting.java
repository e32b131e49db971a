/*
 * Wraps a micro3d Light built from a direction, a parallel intensity and an ambient intensity, and
 * changes either intensity later on that same Light object.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Light;

public final class DirectionalLighting {
   public Light light;

   public DirectionalLighting(FixedVector3D direction, int parallelIntensity, int ambientIntensity) {
      this.light = new Light(direction, parallelIntensity, ambientIntensity);
   }

   public final void setParallelIntensity(int intensity) {
      this.light.setParallelLightIntensity(intensity);
   }

   public final void setAmbientIntensity(int intensity) {
      this.light.setAmbientIntensity(intensity);
   }
}
