package unnamed;

/**
 * Race events by id, 0..9, each handed to the rules registered for it.
 */
public final class EventBus {
    private static final RaceRules[] handlers = new RaceRules[10];

    public static void register(int id, RaceRules handler) {
        // id must be 0 to 9; a second register for the same id replaces the first.
        handlers[id] = handler;
    }

    /** Hands event id about car to its rules; an event nobody registered is dropped. */
    public static void post(int id, Car car) {
        if (handlers[id] != null) {
            handlers[id].handle(id, car);
        }
    }
}
