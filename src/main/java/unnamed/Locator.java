/*
 * Holds a position copied in by value, plus an integer tag.
 */
package unnamed;

public class Locator {

    public FixedVector3D position;
    public int tag;

    public Locator() {
        position = new FixedVector3D();
        tag = 0;
    }

    final public void setPosition(FixedVector3D pos) {
        position.copyFrom(pos);
    }
}
