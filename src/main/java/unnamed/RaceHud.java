/*
 * Draws the race overlay each frame. It covers a nitro arc gauge with an animated flame sprite, a
 * speedometer with a needle and a three-digit readout, top-row panels for lap, elapsed time and
 * place, and two corner icons. drawHud fetches the Graphics once and calls the parts in painting
 * order, so later images cover earlier ones. The needle and the gauge ease toward their targets by
 * fixed steps per draw, kept in displayedSpeed and displayedNitro, so their motion depends on
 * drawHud running every frame. All digits are frames of sprite 27, one frame per digit value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceHud {

    /**
     * Set by the first constructed instance only; later instances leave it as is.
     */
    public static RaceHud instance;

    /** Nitro level; 10 fills the gauge. */
    public int nitro;

    /**
     * Needle position, eased toward computeNeedleAngle's result by up to 50 per draw.
     */
    private int displayedSpeed = 0;
    /**
     * Gauge fill in percent, 0 to 100, eased by 3 per draw toward nitro * 10.
     */
    private int displayedNitro = 0;

    public ProjectedRadar hudState;

    private Graphics graphics;

    private int leftIconId;
    private int rightIconId;

    public RaceHud() {
        if (instance == null) {
            instance = this;
        }

        hudState = new ProjectedRadar();

        nitro = 0;
        displayedNitro = getNitroTarget();
    }

    public final void drawHud(int nitro, int speedDisplay, int allowedSpeed, long elapsedTime, int currentLap, int requiredLaps, int place, int totalRacers, boolean autoShift, boolean shiftUpRequest, boolean shiftDownRequest) {
        graphics = Screen.getGraphics();

        // The gauge goes down first, so the frame image is painted over it.
        drawGauge(false);
        // The three digits show drawHud's first argument, while the needle follows speedDisplay
        // against allowedSpeed; the nitro field that drives the gauge is not changed here.
        drawHudFrame(nitro, speedDisplay, allowedSpeed, autoShift, shiftUpRequest, shiftDownRequest);
        drawLapCounter(currentLap, requiredLaps);
        drawElapsedTime((int) elapsedTime);
        drawIcons();
        drawPlacePair(place, totalRacers);
    }

    /**
     * Empties the gauge at once; updateGauge then refills it by 3 percent per draw up to the
     * target.
     */
    public final void resetNitro() {
        displayedNitro = 0;
    }

    private void drawHudFrame(int speed, int needleSpeed, int maximumSpeed, boolean autoShift, boolean shiftDown, boolean shiftUp) {
        int top = Screen.bottomY - 46 + 15;
        Screen.drawImage(Assets.getImage(8), Screen.screenWidth() - 32, top, 3);
        drawNeedle(needleSpeed, maximumSpeed, autoShift, shiftDown, shiftUp);
        drawSpeedDigits(speed);
    }

    private void drawGauge(boolean global) {
        updateGauge(global);

        if (!global) {
            // reset the clip to the full screen
            graphics.setClip(0, 0, Screen.screenWidth(), Screen.screenHeight());

            // MIDP setColor ignores the top byte, so this is plain gray. The arc starts at -3
            // degrees and covers the empty part: 233 degrees at 0 percent, none at 100, and 233 -
            // 93 = 140 at 40 percent.
            Screen.getGraphics().setColor(0xFF636363);
            int left = Screen.screenWidth() - 62;
            int top = Screen.bottomY - 73 + 15;
            int w = 58;
            int h = w; // circular
            Screen.getGraphics().fillArc(left, top, w, h, -3, 233 - ((displayedNitro * 233) / 100));
        }
    }

    /**
     * Hundreds, tens and ones as frames of the ten-frame digit sprite; 247 shows 2, 4, 7.
     */
    private static void drawSpeedDigits(int speed) {
        int width = Assets.getImage(27).getWidth() + 1;
        int y = Screen.bottomY - 34 + 15;

        Screen.drawFrame(Assets.getImage(27), Screen.screenWidth() - 30 + (width * 0), y, 0, speed / 100, 10);
        int speedRemainder = speed - ((speed / 100) * 100);
        Screen.drawFrame(Assets.getImage(27), Screen.screenWidth() - 30 + (width * 1), y, 0, speedRemainder / 10, 10);
        speedRemainder -= (speedRemainder / 10) * 10;
        Screen.drawFrame(Assets.getImage(27), Screen.screenWidth() - 30 + (width * 2), y, 0, speedRemainder, 10);
    }

    private static int computeNeedleAngle(int speed, int maximumSpeed, boolean autoShift, boolean shiftDown, boolean shiftUp) {
        int absoluteSpeed = Math.min(speed < 0 ? -speed : speed, maximumSpeed);

        // Sawtooth that rises with speed and restarts every maximumSpeed / 3 + 1, scaled by 3 *
        // 3276 / 4096, about 2.4. With maximumSpeed 300, speed 50 gives 119. Above 100 the value
        // is halved and added to 100, so speed 150 gives 49 * 9828 >> 12 = 117, then 158.
        int gear = (absoluteSpeed % (maximumSpeed / 3 + 1)) * 3 * 3276 >> 12;

        if (gear == 0) {
            gear = 1;
        }

        if (absoluteSpeed > maximumSpeed / 3) {
            gear = maximumSpeed / 3 + gear / 2;
        }

        // autoShift or shiftUp pins the target at maximumSpeed; shiftDown, checked last, overrides
        // both with 25.
        if (autoShift || shiftUp) {
            gear = maximumSpeed;
        }

        if (shiftDown) {
            gear = 25;
        }

        int minimum, maximum, width;

        // Within 50 of maximumSpeed the result is random between gear - 30 and gear + 30;
        // otherwise both bounds are gear.
        if (absoluteSpeed >= maximumSpeed - 50) {
            minimum = gear - 30;
            maximum = gear;
            width = 30;
        } else {
            minimum = gear - 0;
            maximum = gear;
            width = 0;
        }

        // near the top speed the needle jitters randomly
        return Screen.randomRange(minimum, maximum + width);
    }

    private void drawNeedle(int speed, int maximumSpeed, boolean autoShift, boolean shiftDown, boolean shiftUp) {
        int gear = computeNeedleAngle(speed, maximumSpeed, autoShift, shiftDown, shiftUp);

        // Moves by at most 50 per draw, so going from 0 to 300 takes six draws.
        if (displayedSpeed > gear) {
            displayedSpeed = Math.max(displayedSpeed - 50, gear);
        } else if (displayedSpeed < gear) {
            displayedSpeed = Math.min(displayedSpeed + 50, gear);
        }

        // displayedSpeed stores the angle of the needle dial
        int angle = 1592 + displayedSpeed * 2504 / maximumSpeed;

        int sin = Screen.sin(angle);
        int cos = Screen.cos(angle);

        int centerX = Screen.screenWidth() - 30 - 2;
        int centerY = Screen.bottomY - 34 - 9 + 15;

        // x uses the sine and y the cosine, each shifted right by 8 to set the needle's length.
        int endX = centerX + (sin >> 8);
        int endY = centerY + (cos >> 8);

        graphics.setColor(0xFFFF0000);
        graphics.drawLine(centerX, centerY, endX, endY);
    }

    private int getNitroTarget() {
        // A nitro of 10 gives 100 percent; larger values are clamped in updateGauge.
        return (nitro * 100) / 10;
    }

    private void updateGauge(boolean global) {
        int target = getNitroTarget();

        if (displayedNitro > target) {
            displayedNitro = Math.max(displayedNitro - 3, target);
        } else if (displayedNitro < target) {
            displayedNitro = Math.min(displayedNitro + 3, target);
        }

        if (displayedNitro > 100) {
            displayedNitro = 100;
        } else if (displayedNitro < 0) {
            displayedNitro = 0;
        }

        // An empty gauge draws no flame sprite and leaves the clip alone.
        if (displayedNitro == 0) {
            return;
        }

        int frame = 0;
        // Cycles through frames 0, 1, 2 of sprite 26.
        frame = (Screen.frameCounter % 3) / 1;

        if (global) {
            int width = Assets.getImage(26).getWidth();
            // Anchor 3 is HCENTER | VCENTER, so the sprite is centred on its x; the clip starts at
            // its left edge and keeps displayedNitro percent of its width.
            graphics.setClip(Screen.screenWidth() - 32 - (width >> 1), 0, displayedNitro * width / 100, Screen.screenHeight());
        }

        Screen.drawFrame(Assets.getImage(26), Screen.screenWidth() - 32, Screen.bottomY - 48 + 15, 3, frame, 3);

        // reset the clip to the full screen
        graphics.setClip(0, 0, Screen.screenWidth(), Screen.screenHeight());
    }

    private static void drawPlacePair(int place, int totalRacers) {
        int imageWidth = Assets.getImage(27).getWidth();
        int centerX = Screen.screenWidth() >> 1;
        // Place panel to the right of centre, then place and total as single-digit frames.
        Screen.drawImage(Assets.getImage(31), centerX - (Assets.getImage(31).getWidth() >> 1) + 71, 1, 0);

        Screen.drawFrame(Assets.getImage(27), centerX + 73 - imageWidth, 4, 0, place, 10);

        Screen.drawFrame(Assets.getImage(27), centerX + 73 + (imageWidth >> 1), 4, 0, totalRacers, 10);
    }

    private static void drawElapsedTime(int elapsedTime) {
        // Negative times show as zero and minutes stop at 99. Example: 83456 ms gives 83 seconds
        // and 45 hundredths, then 1 minute and 23 seconds.
        long elapsed = elapsedTime < 0 ? 0 : elapsedTime;
        int seconds = (int) (elapsed / 1000);
        int hundredths = (int) (elapsed - (seconds * 1000)) / 10;
        int minutes = seconds / 60;
        seconds -= minutes * 60;
        if (minutes > 99) {
            minutes = 99;
        }

        int spriteWidth = Assets.getImage(27).getWidth();
        int centerX = Screen.screenWidth() >> 1;
        Screen.drawImage(Assets.getImage(30), centerX - (Assets.getImage(30).getWidth() >> 1), 0, 0);

        Screen.drawFrame(Assets.getImage(27), centerX - 25 - (spriteWidth >> 1), 3, 0, minutes / 10, 10);
        Screen.drawFrame(Assets.getImage(27), centerX - 25 + (spriteWidth >> 1), 3, 0, minutes - ((minutes / 10) * 10), 10);

        Screen.drawFrame(Assets.getImage(27), centerX - 4 - (spriteWidth >> 1), 3, 0, seconds / 10, 10);
        Screen.drawFrame(Assets.getImage(27), centerX - 4 + (spriteWidth >> 1), 3, 0, seconds - ((seconds / 10) * 10), 10);

        Screen.drawFrame(Assets.getImage(27), centerX + 16 - (spriteWidth >> 1), 3, 0, hundredths / 10, 10);
        Screen.drawFrame(Assets.getImage(27), centerX + 16 + (spriteWidth >> 1), 3, 0, hundredths - ((hundredths / 10) * 10), 10);
    }

    private static void drawLapCounter(int currentLap, int totalLaps) {
        // With no laps nothing is drawn; more than nine would need two digits, so it throws; lap 0
        // is shown as 1.
        if (totalLaps == 0) {
            return;
        }
        if (totalLaps > 9) {
            throw new IllegalArgumentException("More than 9 laps not supported.");
        }
        if (currentLap == 0) {
            currentLap = 1;
        }

        Image image = Assets.getImage(27);
        int imageWidth = image.getWidth();

        int centerX = Screen.screenWidth() >> 1;
        Screen.drawImage(Assets.getImage(29), centerX - (Assets.getImage(29).getWidth() >> 1) - 72, 1, 0);

        Screen.drawFrame(image, centerX - 70 - imageWidth, 4, 0, currentLap, 10);

        Screen.drawFrame(image, centerX - 70 + (imageWidth >> 1), 4, 0, totalLaps, 10);
    }

    public final void showDefaultIcons() {
        // Icon 23 in the left slot, right slot empty.
        setIcons(23, -1);
    }

    public final void setIcons(int left, int right) {
        leftIconId = left;
        rightIconId = right;
    }

    private void drawIcons() {
        // Ids of 0 or below hide a slot. The left icon sits in the bottom-right corner unless the
        // screen is mirrored, which swaps the sides; anchor 20 is TOP | LEFT.
        if (leftIconId > 0) {
            Image image = Assets.getImage(leftIconId);
            Screen.drawImage(image, Screen.isMirrored() ? 1 : Screen.screenWidth() - image.getWidth() - 1, Screen.screenHeight() - image.getHeight() - 1, 20);
        }

        if (rightIconId > 0) {
            Image image = Assets.getImage(rightIconId);
            Screen.drawImage(image, Screen.isMirrored() ? Screen.screenWidth() - image.getWidth() - 1 : 1, Screen.screenHeight() - image.getHeight() - 1, 20);
        }
    }
}
