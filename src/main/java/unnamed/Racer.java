package unnamed;

/**
 * One car's standing in the race: checkpoints passed in order (progress), laps, place and time.
 */
public final class Racer {
    public final Car car;
    /** Checkpoints passed in order since the start, over all laps. */
    public int progress;
    /** Index in the route of the checkpoint to pass next. */
    public int next;
    public int lap;
    public int place;
    /** Race time in milliseconds, frozen at the finish. */
    public int time;
    public boolean finished;

    public Racer(Car car) {
        this.car = car;
        // The race starts on node 0, the start line, so node 1 is passed next.
        next = 1;
        place = 1;
    }
}
