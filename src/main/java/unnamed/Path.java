package unnamed;

/**
 * The route of a level: its checkpoints as PathNodes in driving order, closing into a loop.
 */
public final class Path {
    private final PathNode[] nodes;
    public final int count;
    /** The start line, which moves with the world. */
    public final FixedVector3D offset = new FixedVector3D();

    public Path(PathNode[] nodes) {
        this.nodes = nodes;
        count = nodes.length;
        if (count > 0) {
            nodes[0].getPosition(offset);
        }
    }

    public final int indexOf(PathNode node) {
        for (int i = 0; i < count; i++) {
            if (nodes[i] == node) {
                return i;
            }
        }
        return -1;
    }

    /** The node i steps along the loop from the start; null on an empty route. */
    public final PathNode nodeForward(int i) {
        // The double modulo maps negatives into range. For example, i = -1 with count 5 gives (-1
        // % 5 + 5) % 5 = 4.
        return count == 0 ? null : nodes[(i % count + count) % count];
    }

    /** The node i steps back along the loop from the start; null on an empty route. */
    public final PathNode nodeBackward(int i) {
        return nodeForward(-i);
    }

    public final void shift(int dx, int dz) {
        for (int i = 0; i < count; i++) {
            nodes[i].translate(dx, dz);
        }
        offset.add(dx, 0, dz);
    }
}
