/*
 * Turns each race event passed to handle into its effects on the camera mode, the HUD, the
 * on-screen messages, the car's boost and the saved progress. START and RESPAWN reset the camera's
 * spin, FINISH saves the player's place and time through LevelManager, and RESULTS hands the
 * player's Racer to RaceSession's results menu. The static mode is overwritten by several events,
 * so the last one handled decides the camera mode.
 */
package unnamed;

/**
 * Reacts to the race's events (EventBus): the camera mode, the HUD's icons, messages, nitro
 * charges for smashed scenery, and the results that go to the menus and saved progress.
 */
public final class RaceRules {
    /**
     * Event codes handle switches on; any other value does nothing.
     */
    public static final int START = 0;
    public static final int GO = 1;
    public static final int LAP = 2;
    public static final int FINISH = 3;
    public static final int RIVAL_FINISH = 4;
    public static final int WRONG_WAY = 5;
    public static final int SMASH = 6;
    public static final int RESPAWN = 7;
    public static final int COUNTDOWN = 8;
    public static final int RESULTS = 9;

    /** Camera mode FollowCamera reads: 1 follows, 2 eases in, 5 lifts away. */
    public static int mode = 1;
    /** Cheat: the player's finish always counts as first place. */
    public static boolean autoWin = false;

    private final RaceHud hud;
    private final RaceSession session;
    private final FollowCamera camera;

    public RaceRules(RaceHud hud, RaceSession session, Terrain terrain, FollowCamera camera) {
        this.hud = hud;
        this.session = session;
        this.camera = camera;
    }

    /**
     * stage is read from LevelManager.race on every call, and COUNTDOWN, LAP, FINISH and RESULTS
     * dereference it, so those events need a loaded race.
     */
    public final void handle(int event, Car car) {
        Stage stage = LevelManager.race;
        switch (event) {
            case START:
                mode = 2;
                camera.resetSpin();
                hud.resetNitro();
                hud.showDefaultIcons();
                break;
            case GO:
                mode = 1;
                Screen.showMessage(Screen.messages[Strings.GO]);
                break;
            case COUNTDOWN:
                Screen.showMessage(String.valueOf(stage.countdownSeconds()));
                break;
            case LAP:
                // The stored lap is shown one higher, so a stored 0 reads as lap 1.
                Screen.showMessage(Screen.messages[Strings.LAP] + " " + (stage.getStatus(car).lap + 1));
                break;
            case WRONG_WAY:
                Screen.showMessage(Screen.messages[Strings.WRONG_WAY]);
                break;
            case SMASH:
                car.controller.engine.tryActivateBoost();
                break;
            case RESPAWN:
                camera.resetSpin();
                break;
            case FINISH:
                mode = 5;
                camera.resetSpin();
                hud.setIcons(24, -1);
                Racer racer = stage.getStatus(car);
                // The place is overwritten before it is saved, so the saved result records first
                // place.
                if (autoWin) {
                    racer.place = 1;
                }
                LevelManager.saveResult(stage.level, racer.place, racer.time);
                break;
            case RIVAL_FINISH:
                // The car's index picks its name, so for this event car is the car that finished,
                // not the player's.
                Screen.showMessage(Screen.messages[Strings.CAR_NAMES + car.index] + " " + Screen.messages[Strings.FINISHED]);
                break;
            case RESULTS:
                // Back to the follow mode so the camera leaves the lifted finish view under the
                // results.
                mode = 1;
                session.showResults(stage.getStatus(car));
                break;
        }
    }
}
