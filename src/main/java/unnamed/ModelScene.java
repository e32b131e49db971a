/*
 * Shows the selected car while the camera sways sideways between x = -1460 and 1460, always aimed
 * at one fixed point. select places a car and resets the camera; drawFrame then advances the sway,
 * steps the car, and draws the sky, two fixed models and the car into a horizontal band. models
 * must be filled and select called before drawFrame, because selected starts at -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ModelScene {
    private Viewport viewport;
    private MatrixTransform cameraNode;
    private MatrixTransform targetNode;
    private DirectionalLighting light;
    public Car[] models;
    /**
     * -1 sways left, 1 sways right.
     */
    private int turnDirection = -1;
    private static final FixedVector3D defaultOffset = new FixedVector3D(550, 1000, 100);
    private FixedVector3D cameraPos = new FixedVector3D(500, 1700, 5500);
    private FixedVector3D lookAt = new FixedVector3D(0, -1250, -4096);
    /**
     * Holds the point the camera aims at, set once as cameraPos plus lookAt scaled by 8192.
     */
    private FixedVector3D upVector = new FixedVector3D();
    public int selected;

    public ModelScene() {
        new MatrixTransform();
        this.upVector.copyFrom(this.lookAt);
        this.upVector.scale(8192);
        this.upVector.add(this.cameraPos);
        this.targetNode = new MatrixTransform();
        this.updateCamera();
        this.viewport = new Viewport(Screen.screenWidth(), Screen.screenHeight(), 0);
        this.cameraNode = new MatrixTransform();
        this.viewport.setTransform(this.cameraNode);
        this.light = new DirectionalLighting(new FixedVector3D(0, 0, 4096), 4096, 700);
        this.lookAt.unit();
        this.selected = -1;
    }

    /**
     * Takes the direction from the camera to the aim point, then puts the camera back on that line
     * at the scaled distance 8192, so sideways steps keep the distance constant.
     */
    private void updateCamera() {
        this.lookAt.copyFrom(this.upVector);
        this.lookAt.subtract(this.cameraPos);
        this.lookAt.unit();
        this.cameraPos.copyFrom(this.lookAt);
        this.cameraPos.scale(-8192);
        this.cameraPos.add(this.upVector);
        this.targetNode.lookAt(this.cameraPos, this.lookAt, Screen.UP_VECTOR);
    }

    /**
     * For a wrapped value of 0: (0 + 4096) >> 1 = 2048, times 3/4 gives 1536, plus 1024 gives
     * 2560, and 2560 * 20 >> 12 is a step of 12.
     */
    private int computeStep() {
        int j = this.cameraPos.x * 5745 >> 12;
        j = Screen.wrapAngle(j);
        j += 4096;
        j = j >> 1;
        j = j * 3 / 4;
        j += 1024;
        j = j * 20 >> 12;
        return j;
    }

    private boolean stepRight() {
        if (this.cameraPos.x < 1460) {
            this.cameraPos.x += this.computeStep();
            return true;
        }
        return false;
    }

    private boolean stepLeft() {
        if (this.cameraPos.x > -1460) {
            this.cameraPos.x -= this.computeStep();
            return true;
        }
        return false;
    }

    public final void setViewport(int x, int y, int width, int height) {
        this.viewport.setViewport(x, y, width, height);
    }

    public final void drawFrame(int delta, Graphics g, int top, int height) {
        this.advance(delta);
        this.drawScene(g, top, height);
    }

    private void advance(int delta) {
        // At the left limit the direction flips, and the camera steps right in that same frame.
        if (this.turnDirection < 0) {
            int movedLeft = this.stepLeft() ? 1 : 0;
            if (movedLeft == 0) {
                this.turnDirection = 1;
            }
        }
        if (this.turnDirection > 0) {
            int movedRight = this.stepRight() ? 1 : 0;
            if (movedRight == 0) {
                // At the right limit the camera takes one step left at once, then flips direction.
                this.stepLeft();
                this.turnDirection = -1;
            }
        }
        this.models[this.selected].step(delta);
        this.updateCamera();
        this.cameraNode.copyFrom(this.targetNode);
    }
    private void drawScene(Graphics g, int top, int horizonHeight) {
        g.setClip(0, top, Screen.screenWidth(), horizonHeight);
        this.setViewport(0, top, Screen.screenWidth(), horizonHeight);
        FixedVector3D horizonDir = Screen.obtainVectorCopy(this.lookAt);
        // Setting y to 300 and renormalising fixes the sky's pitch but keeps the camera's heading.
        horizonDir.y = 300;
        horizonDir.unit();
        GameCanvas.drawSky(g, horizonDir, 0);
        Screen.releaseVector(horizonDir);
        this.light.setParallelIntensity(4096);
        Renderer.setLight(this.light);
        Renderer.bind(g);
        Renderer.setScene(this.viewport);
        this.cameraNode.copyFrom(this.targetNode);
        Renderer.setTransparency(true);
        Renderer.renderModel(29, null);
        Renderer.flush();
        Renderer.renderModel(30, null);
        Renderer.flush();
        this.models[this.selected].setHighlighted(true);
        Renderer.flush();
        Renderer.release(g);
        g.setClip(0, 0, Screen.screenWidth(), Screen.screenHeight());
    }

    private void resetCamera(Car entity) { 
        // Restores the starting position; the aim point is kept, and the next advance recomputes
        // the view.
        this.cameraPos.set(500, 1700, 5500);
        entity.placeAt(defaultOffset, -1024);
        this.cameraNode.copyFrom(this.targetNode);
    }

    public final void select(int index) {
        this.selected = index;
        Car entity = this.models[this.selected];
        // Particles from the previous car are cleared before the new car is placed.
        ParticleSystem.clearSparks();
        ParticleSystem.deactivateAll();
        this.resetCamera(entity);
    }
}
