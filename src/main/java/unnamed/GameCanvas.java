/*
 * Runs the whole game on one canvas: start() launches a minimum-priority thread whose run() calls
 * initialize once and then loops tick, redraw and a frame sleep until running is cleared. The
 * field state picks the behaviour: 0 and 4 update and draw the menu session, 1 and 3 draw splash
 * art, and 2 and 5 simulate and render a race. During a race each tick runs updateControls, then
 * updateRace, then processRaceEvents, whose returned flags move state between race, menu and 5.
 * tick runs inside synchronized(this), and keyPressed, keyReleased and drawRace are synchronized
 * too, so key events from the event thread never interleave with a tick. The sky images, light
 * direction and overlay are static and shared.
 */
package unnamed;

import com.mascotcapsule.micro3d.v3.Vector3D;
import com.sellaza.Flatout3D.Flatout3D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
  implements Runnable
{
  /**
   * Created in initInput; draw returns early while it is null, so a paint before startup draws
   * nothing.
   */
  private RaceSession session;
  /**
   * One colour pair per sky type, indexed by terrain.skyType: the first fills the area above the
   * far sky layer and the second the area below the near layer.
   */
  public static final int[][] skyColors = { { -10845259, -15320832 }, { -16250880, -16777216 }, { -13018492, -4340002 } };

  private Thread thread;
  private DirectionalLighting light;
  /**
   * Negated and normalised into lightDirection by initLighting.
   */
  private static final FixedVector3D lightSource = new FixedVector3D(-2096, 2048, 0);

  public static final FixedVector3D lightDirection = new FixedVector3D();

  private FollowCamera camera;
  private LensFlare sunFlare;
  private RaceHud hud;
  /**
   * Each row is {image for the default splash, duration in the same units as the 75 per-frame
   * step, image for the alternate splash}. Row 0 is drawn while loading; showSplashScreens shows
   * rows from 1 on.
   */
  private int[][] splashScreens = { { 11, -1, 11 }, { 12, 2000, 12 }, { 13, 10000, 14 } };

  /**
   * Both indexes are -1 while nothing is shown; setSplash redraws only when one of them changes.
   */
  private int splashIndex;

  private int messageIndex;
  private LevelManager level;
  private static Image[] skyImages;
  /**
   * The map, terrain and obstacle checker are built once in the constructor and handed to
   * LevelManager.init in loadGame.
   */
  private final TerrainMap map;
  private final Terrain terrain;
  private final ObstacleChecker obstacles;
  private KeyInput keys;
  private Car playerCar;
  private int opponentCount;
  /**
   * Filled by restartFromLevel with raceCars[1] onward; raceCars[0] is the player.
   */
  private Car[] opponents;
  /**
   * All five cars, built by createCars; the player is always allCars[0] at creation.
   */
  private Car[] allCars;
  private Car[] raceCars;
  /**
   * Index into raceCars of the car the camera follows; event bit 0x2 advances it, wrapping to 0 at
   * carCount.
   */
  private int viewedCar;
  /**
   * Only the first carCount entries of raceCars are updated, collided and drawn; it is 1 until a
   * level is started.
   */
  private int carCount;
  private int state;
  /**
   * Set by pause and cleared by start; the intro and splash loops stop counting time while it is
   * set.
   */
  private boolean paused;
  /**
   * Set on restart, passed to camera.update for one frame, and cleared at the end of drawRace.
   */
  private boolean cameraReset;
  /**
   * Cleared by menu flag 0x4, which ends the run loop and hands control back to the midlet.
   */
  private boolean running;
  private boolean showPosition = false;
  /**
   * Player movement summed over frames since restartFromLevel, shown shifted right by 11 by the
   * position cheat. Each frame's delta is taken before recenterWorld, so world shifts are not
   * counted.
   */
  private int posX = 0;
  private int posZ = 0;
  public static boolean overlayActive = false;
  /**
   * -1 matches no sky index, so the first loadSky call always loads.
   */
  private static int loadedSky = -1;
  private static final ColorOverlay overlay = new ColorOverlay();
  public PathNode lastCheckpoint = null;

  /**
   * Only light setup runs here on the caller's thread; the heavy loading waits for initialize on
   * the game thread.
   */
  public GameCanvas()
  {
    super.setFullScreenMode(true);
    Assets.load();
    ParticleSystem.loadTemplates();
    Terrain.init();
    Billboard.initUvCoords();
    this.state = 0;
    this.cameraReset = false;
    this.map = new TerrainMap();
    this.terrain = new Terrain();
    this.obstacles = new ObstacleChecker();
    this.paused = false;
    this.running = true;
    this.splashIndex = -1;
    this.messageIndex = -1;
  }

  /**
   * Order matters here: the camera, hud and session must exist before registerRules hands them to
   * RaceRules, createCars must fill allCars before assignCars passes it to the session, and
   * LevelManager.init must precede loadAll. Each refreshLoading advances the loading bar and
   * repaints at once. The session comes from initInput, which runIntro runs before this method.
   */
  private void loadGame()
  {
    Assets.loadAllModels();
    refreshLoading();
    Assets.loadAllTextures();
    refreshLoading();
    Assets.loadAllImages();
    refreshLoading();

    Renderer.init();
    this.sunFlare = new LensFlare(Screen.screenWidth(), Screen.screenHeight());

    this.hud = new RaceHud();
    this.camera = new FollowCamera(Screen.screenWidth(), Screen.screenHeight());
    this.camera.setCameraPosition(4096, 2048, 4096);
    this.camera.setTarget(0, 0, 0);
    initLighting();
    refreshLoading();
    loadSky(0);
    preloadResources();
    ParticleSystem.initPool(0);
    createCars();
    assignCars();
    refreshLoading();
    registerRules();
    LevelManager.init(this.map, this.terrain, this.obstacles);
    LevelManager.loadAll();
    refreshLoading();
    initSystems();
    checkSavedGame();
    refreshLoading();
  }

  /**
   * Paints synchronously through redraw, so the progress change is on screen before the next
   * loading stage starts.
   */
  private void refreshLoading()
  {
    Screen.updateLoadingProgress();
    redraw();
  }

  private void initLighting()
  {
    new DirectionArrow();
    // Lighting points from the source toward the origin: lightSource (-2096, 2048, 0) becomes
    // (2096, -2048, 0) before it is normalised.
    GameCanvas.lightDirection.set(-GameCanvas.lightSource.x, -GameCanvas.lightSource.y, -GameCanvas.lightSource.z);
    GameCanvas.lightDirection.unit();
    this.light = new DirectionalLighting(GameCanvas.lightDirection, 4096, 1280);
    Renderer.setLight(this.light);
  }

  private static void loadSky(int sky)
  {
    // Loads only when the sky type changes or the image array is missing. For sky 1, resources 17
    // and 18 go into slots 15 and 16.
    if ((GameCanvas.loadedSky != sky) || (GameCanvas.skyImages == null))
    {
      if (GameCanvas.skyImages == null)
        GameCanvas.skyImages = new Image[2];
      try
      {
        // each sky uses two consecutive image resources, loaded into slots 15 and 16
        Assets.loadImage(15 + sky * 2, 15);
        Assets.loadImage(15 + sky * 2 + 1, 16);
        GameCanvas.skyImages[0] = Assets.getImage(15);
        GameCanvas.skyImages[1] = Assets.getImage(16);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
      // Set even if loading threw, so a failed sky is not retried until a different sky is
      // requested.
      GameCanvas.loadedSky = sky;
    }
  }

  private static void preloadResources()
  {
    try
    {
      Assets.getTexture(0);
      Assets.getTexture(0);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Builds the five cars once. Only the player takes part until restartFromLevel lets the race
   * setup refill raceCars.
   */
  private void createCars()
  {
    this.allCars = new Car[5];
    for (int index = 0; index < 5; index++)
    {
      this.allCars[index] = new Car(index);
    }
    this.opponents = new Car[3];
    this.raceCars = new Car[4];

    this.playerCar = this.allCars[0];

    this.raceCars[0] = this.playerCar;
    this.carCount = 1;
  }

  private void assignCars()
  {
    this.session.setCars(this.allCars);
  }

  private void initSystems()
  {
    FenceStrip.loadTexture();
    Marker.unloadModels();
    ParticleSystem.deactivateAll();
    PathNode.track = this.terrain;
    PathNode.initialize();
  }

  private void registerRules()
  {
    // One RaceRules instance receives all event ids 0 through 9.
    final RaceRules rules = new RaceRules(this.hud, this.session, this.terrain, this.camera);

    EventBus.register(0, rules);
    EventBus.register(1, rules);
    EventBus.register(2, rules);
    EventBus.register(3, rules);
    EventBus.register(4, rules);
    EventBus.register(5, rules);
    EventBus.register(6, rules);
    EventBus.register(7, rules);
    EventBus.register(8, rules);
    EventBus.register(9, rules);
  }

  /**
   * Returns whether saved settings existed. When none did, setting 2 is reset to 0 and runIntro
   * goes on to ask for an option.
   */
  private boolean loadSettings()
  {
    Screen.putSetting(5, Strings.defaultValue);
    boolean loaded = Screen.hasSavedSettings();
    if (!loaded)
    {
      Screen.putSetting(2, 0);
    }
    return loaded;
  }

  private void checkSavedGame()
  {
    // The continue menu opens only when a save exists and LevelManager reports it is not current.
    if (LevelManager.hasSaveData() && 
      (!LevelManager.isSaveCurrent()))
    {
      this.session.openContinueMenu();
    }
  }

  private void setState(int newState)
  {
    // Setting the same state again does nothing. Any change to a state other than 4 leaves the
    // menu; a change into 4 enters it.
    if (newState != this.state)
    {
      if (newState != 4)
        RaceSession.leaveMenu();
      else if (this.state != 4)
        this.session.enterMenu(true);
      this.state = newState;
    }
  }

  // Tiles a sky image horizontally, scrolled by the view angle.
  private static void drawSkyLayer(Graphics graphics, Image image, int angle, int top, int scale)
  {
    // A missing image draws nothing, which leaves the screen to the solid fills in drawSky.
    if (image == null)
      return;
    int screenWidth = Screen.screenWidth();
    int width = image.getWidth();
    // The offset grows with angle, image width and scale, divided by 4096; a result equal to
    // -width is moved to 0 so tiling starts at the left edge.
    int x = Screen.wrap(angle * width * scale >> 12, -width, 0);
    if (x == -width)
      x = 0;
    // At least one copy is drawn. With width 100, screen width 240 and x = -30, copies go at -30,
    // 70 and 170, and the loop stops at 270.
    do
    {
      // x and top place the image's top-left corner.
      graphics.drawImage(image, x, top, Graphics.TOP | Graphics.LEFT);
    }
    while ((x += width) < screenWidth);
  }

  /**
   * Places two sky layers by the view's vertical direction, scrolls them by heading, and fills the
   * screen above and below them with the sky's colours.
   */
  public static void drawSky(Graphics graphics, FixedVector3D direction, int sky)
  {
    loadSky(sky);
    int[] colors = skyColors[sky];
    int fillWidth = Screen.screenWidth();
    int height = Screen.screenHeight();
    // Horizons sit below mid-screen by an amount scaled from direction.y + 800, and the far layer
    // moves about 1.37 times as far (5600/4096). With height 320 and direction.y 0, the near
    // horizon is 160 + (800·160 >> 12) = 191 and the far horizon 160 + (1093·160 >> 12) = 202.
    int pitch = direction.y + 800;
    int farPitch = pitch * 5600 >> 12;
    int halfHeight = height >> 1;
    int nearHorizon = (pitch * halfHeight >> 12) + halfHeight;
    int farHorizon = (farPitch * halfHeight >> 12) + halfHeight;

    Image nearImage = skyImages[0];
    Image farImage = skyImages[1];
    int nearHeight = nearImage.getHeight();

    int farHeight = farImage.getHeight();

    // The near layer's top sits 3500/4096 of its height above its horizon, the far layer's top a
    // full height above its own; a 64-pixel near image at horizon 191 gets top 137.
    int nearTop = nearHorizon - (nearHeight * 3500 >> 12);

    int farTop = farHorizon - (farHeight * 4096 >> 12);

    // Layers are drawn only while the near layer still reaches below the screen top and the far
    // layer starts above the screen bottom.
    if ((nearTop > -nearHeight) && (farTop < height))
    {
      FixedVector3D flat = Screen.obtainVectorCopy(direction);
      flat.y = 0;
      flat.unit();
      // Heading comes from the direction flattened onto the ground plane. The far layer scrolls
      // with scale 6 and the near with 10, so the near layer moves faster and gives parallax.
      int heading = Screen.atan2(flat.x, flat.z);

      Screen.releaseVector(flat);
      int angle = Screen.clamp(heading, 0, 4096);
      drawSkyLayer(graphics, farImage, angle, farTop, 6);
      drawSkyLayer(graphics, nearImage, angle, nearTop, 10);
    }
    if (farTop > 0)
    {
      // The fill above the far layer is cut to the screen height if that layer starts below the
      // screen.
      int fillHeight = farTop > height ? height : farTop;
      graphics.setColor(colors[0]);
      graphics.fillRect(0, 0, fillWidth, fillHeight);
    }
    if (nearTop + nearHeight < height)
    {
      int groundTop = nearTop + nearHeight;
      // The ground fill runs from the near layer's bottom edge down to one row above
      // Screen.viewHeight.
      int groundHeight = Screen.viewHeight - groundTop - 1;
      graphics.setColor(colors[1]);
      graphics.fillRect(0, groundTop, fillWidth, groundHeight);
    }
  }

  // Shifts the whole world back once the camera leaves the central area.
  private void recenterWorld()
  {
    // dx and dz are what Screen.rangeExcess reports for the camera position against -half to
    // half-1 of the world. When either is nonzero, the race cars, particles, race objects,
    // obstacles, camera history and sparks all move by the same amounts, so their positions
    // relative to each other stay the same.
    Vector3D position = this.camera.position;
    int half = this.terrain.worldSize >> 1;
    int dx = Screen.rangeExcess(position.x, -half, half - 1);
    int dz = Screen.rangeExcess(position.z, -half, half - 1);
    if ((dx != 0) || (dz != 0))
    {
      for (int index = 0; index < this.carCount; index++)
      {
        this.raceCars[index].shift(dx, dz);
      }
      ParticleSystem.shiftPool(dx, dz);
      LevelManager.race.shift(dx, dz);
      this.obstacles.shift(dx, dz);
      this.camera.translateHistory(dx, dz);
      ParticleSystem.shiftSparks(dx, dz);
    }
  }

  /**
   * Runs four separate passes so every car tests obstacles, gates and other cars before any car
   * applies its changes: begin step, world checks, pair tests, then applyChanges for cars marked
   * dirty.
   */
  private void updateCollisions()
  {
    for (int index = 0; index < this.carCount; index++)
    {
      if (this.raceCars[index].active)
        this.raceCars[index].beginStep();
    }
    for (int index = 0; index < this.carCount; index++)
    {
      if (!this.raceCars[index].active)
        continue;
      this.raceCars[index].checkObstacles(this.obstacles);
      this.raceCars[index].checkTrack(PathNode.getActiveGates());
    }

    for (int index = 0; index < this.carCount; index++)
    {
      if (this.raceCars[index].isDisabled())
        continue;
      // Starting other at index + 1 tests each unordered pair once; with three cars the pairs are
      // (0,1), (0,2) and (1,2).
      for (int other = index + 1; other < this.carCount; other++)
      {
        if ((this.raceCars[index].active) && (this.raceCars[other].active) && (this.raceCars[index].collidesWith(this.raceCars[other])))
        {
          LevelManager.race.onCollision(this.raceCars[index], this.raceCars[other]);
        }
      }
    }

    for (int index = 0; index < this.carCount; index++)
    {
      if (!this.raceCars[index].dirty)
        continue;
      this.raceCars[index].applyChanges();
    }
  }

  /**
   * Synchronized with tick, so the cars and camera do not change in the middle of a frame.
   */
  private synchronized void drawRace(Graphics graphics)
  {
    int cameraState = this.camera.update(this.raceCars[this.viewedCar], this.terrain, this.cameraReset);

    // The view point sits two direction lengths behind the camera. distanceSq, the viewed car's
    // squared ground distance from it, is summed in long so large coordinates cannot overflow an
    // int.
    int viewX = this.camera.position.x - this.camera.getDirection().x * 2;
    int viewZ = this.camera.position.z - this.camera.getDirection().z * 2;
    int dx = this.raceCars[this.viewedCar].body.position.x - viewX;
    int dz = this.raceCars[this.viewedCar].body.position.z - viewZ;
    long distanceSq = (long) dx * dx + (long) dz * dz;
    // In race states the unused top and bottom bars are blacked out, and drawing and the camera
    // viewport are clipped to the view area.
    if ((this.state == 2) || (this.state == 5))
    {
      graphics.setColor(0);
      if (Screen.hasTopBar)
        graphics.fillRect(0, 0, Screen.screenWidth(), Screen.topBarHeight);
      if (Screen.hasBottomBar)
        graphics.fillRect(0, Screen.screenHeight() - Screen.bottomBarHeight, Screen.screenWidth(), Screen.bottomBarHeight);
      graphics.setClip(0, Screen.viewTop, Screen.screenWidth(), Screen.viewHeight + 1);
      this.camera.setViewport(0, Screen.viewTop, Screen.screenWidth(), Screen.viewHeight + 1);
    }
    drawSky(graphics, this.camera.getDirection(), this.terrain.skyType);
    Renderer.bind(graphics);
    // Renderer.release runs in finally and scene exceptions are dropped, so a failed scene still
    // releases the graphics and still draws the HUD.
    try
    {
      renderScene(cameraState, viewX, viewZ, distanceSq);
    }
    catch (Exception ignored)
    {
    }
    finally
    {
      Renderer.release(graphics);
    }

    this.hud.nitro = this.playerCar.controller.engine.boostCharges;
    LevelManager.race.drawHud(Screen.getGraphics());
    this.cameraReset = false;
  }

  private void drawOverlay()
  {
    overlay.setColor(this.level.overlayRed, this.level.overlayGreen, this.level.overlayBlue);
    overlay.visible = false;
    overlay.draw();
  }

  /**
   * Order matters: terrain, the first car pass, race objects and obstacles are flushed before the
   * second car pass, particles and race overlay are flushed again. The flare and colour overlay
   * are drawn only after that, so they land on top of the 3D scene.
   */
  private void renderScene(int cameraState, int viewX, int viewZ, long distanceSq)
  {
    Renderer.setScene(this.camera);
    this.light.setAmbientIntensity(1280);
    this.terrain.render(this.camera, 0, 0, viewX, viewZ, cameraState, true, this.obstacles);
    renderCars(true, viewX, viewZ, distanceSq);
    LevelManager.race.render(this.camera, this.raceCars[this.viewedCar], viewX, viewZ, distanceSq);
    this.obstacles.render(this.camera, viewX, viewZ, distanceSq);
    Renderer.flush();
    renderCars(false, viewX, viewZ, distanceSq);
    ParticleSystem.drawPool();
    ParticleSystem.flushTemporary();
    // Sparks are drawn only while the viewed car's updated speed is above 30.
    if (this.raceCars[this.viewedCar].body.updateSpeed() > 30)
      ParticleSystem.drawSparks();
    LevelManager.race.renderOverlay(this.camera, this.raceCars[this.viewedCar]);
    this.obstacles.finishRender();
    Renderer.flush();
    overlayActive = this.level.showsOverlay;

    if (shouldDrawSunFlare())
      this.sunFlare.draw(0);
    if (overlayActive)
      drawOverlay();
    updateWrongWay(cameraState);
  }

  /**
   * The flare shows only on levels that have one and never while the colour overlay is active.
   */
  private boolean shouldDrawSunFlare()
  {
    if (!overlayActive && this.level.showsSunFlare)
    {
      return true;
    }
    return false;
  }

  // Compares the player's distance to the previous checkpoint with the spacing between checkpoints.
  private void updateWrongWay(int cameraState)
  {
    Car car;
    // Uses raceCars[0], the player, even when the camera follows another car.
    FixedVector3D position = (car = this.raceCars[0]).body.position;
    PathNode next;
    PathNode previous;
    if (((next = LevelManager.race.getNextCheckpoint(car)) != null) && ((previous = LevelManager.race.getPreviousCheckpoint(car)) != null))
    {
      FixedVector3D nextPosition = Screen.obtainVector();

      next.getPosition(nextPosition);
      FixedVector3D previousPosition = Screen.obtainVector();

      previous.getPosition(previousPosition);
      // The wrong-way flag is true when the player is farther from the previous checkpoint than
      // 1.5 times (6144/4096) the previous-to-next spacing; with spacing 1000 the limit is 1500.
      // The last argument is true on the first frame a new next checkpoint appears.
      LevelManager.race.updateDirectionHint(cameraState, this.camera, Screen.distance(position, previousPosition) > Screen.distance(previousPosition, nextPosition) * 6144 >> 12, this.lastCheckpoint != next);
      Screen.releaseVector(previousPosition);
      Screen.releaseVector(nextPosition);
    }

    // Updated even when there is no next checkpoint, so a later checkpoint again counts as new.
    this.lastCheckpoint = next;
  }

  /**
   * Returns the fixed step of 75, or 0 in state 5; a zero step skips all input and respawn
   * handling, and updateRace then runs with step 0.
   */
  private int updateControls()
  {
    int step = 75;
    if (this.state == 5)
      step = 0;
    if (step != 0)
      for (int index = 0; index < this.carCount; index++)
      {
        Car car;
        if (!(car = this.raceCars[index]).active)
          continue;
        car.beginUpdate();
        if (!car.isDisabled()) {
          car.controller.update(75, this.keys);
        }
        car.applyInput();
        // A car respawns only when it asks to and has not finished. Respawning turns on the
        // camera's autoFollow; otherwise autoFollow is switched off once.
        if ((!car.wantsRespawn(this.keys)) || (LevelManager.race.getStatus(car).finished))
        {
          if (!this.camera.autoFollow)
            continue;
          this.camera.autoFollow = false;
        }
        else
        {
          FixedVector3D spawn = Screen.obtainVector();

          // spawn is filled by findRespawnPoint and goes back to the vector pool after use.
          car.respawn(spawn, LevelManager.race.findRespawnPoint(car, spawn));

          car.controller.engine.convertReserve();
          this.camera.autoFollow = true;
          Screen.releaseVector(spawn);
        }
      }

    return step;
  }

  /**
   * Reads event bits from the race update: 0x4 opens the menu, 0x8 moves to state 5, 0x10 to state
   * 2, and 0x2 cycles the viewed car. If several state bits are set, the last one checked wins. It
   * always returns true.
   */
  private boolean processRaceEvents(int step)
  {
    int events = LevelManager.race.update(step, this.keys);
    if ((events & 0x4) != 0)
      setState(4);
    if ((events & 0x8) != 0)
      setState(5);
    if ((events & 0x10) != 0)
      setState(2);
    if ((events & 0x2) != 0)
    {
      this.viewedCar += 1;
      if (this.viewedCar == this.carCount)
        this.viewedCar = 0;
    }
    return true;
  }

  private void updateRace(int step)
  {
    this.camera.adjustZoom(this.raceCars[this.viewedCar].getCameraTarget());
    ParticleSystem.updatePool(step);
    // The player's start position is taken before the cars move, so posX and posZ gain only this
    // frame's own movement.
    int startX = this.playerCar.body.position.x;
    int startZ = this.playerCar.body.position.z;
    for (int index = 0; index < this.carCount; index++)
      this.raceCars[index].update(step, this.terrain, this.camera);
    updateCollisions();

    this.obstacles.update(step);
    updateBodies();
    this.posX += this.playerCar.body.position.x - startX;
    this.posZ += this.playerCar.body.position.z - startZ;
    recenterWorld();
  }

  /**
   * Events are read after the simulation, so a state change they cause takes effect from the next
   * tick.
   */
  private void tickRace()
  {
    int step = updateControls();
    updateRace(step);
    processRaceEvents(step);
  }

  /**
   * Runs after collisions are applied, so contacts and axes reflect the final positions of the
   * frame.
   */
  private void updateBodies()
  {
    for (int index = 0; index < this.carCount; index++)
    {
      this.raceCars[index].body.updateContacts();
      this.raceCars[index].body.updateAxes();
    }
  }

  private void drawMenu()
  {
    this.session.draw(Screen.getGraphics());
  }

  /**
   * Clears the table entries and releases images 11 to 13 once the splash screens are done.
   */
  private static void releaseSplashImages()
  {
    ImageTable.images[11] = null; 
    Assets.releaseImage(11);

    ImageTable.images[12] = null; 
    Assets.releaseImage(12);

    ImageTable.images[13] = null; 
    Assets.releaseImage(13);
  }

  /**
   * The first pass skips the viewed car. The second pass draws it first, then the other cars.
   * Ambient light is raised to 2000 for cars and set back to the scene's 1280.
   */
  private void renderCars(boolean firstPass, int viewX, int viewZ, long distanceSq)
  {
    this.light.setAmbientIntensity(2000);
    if (!firstPass)
      this.raceCars[this.viewedCar].render(false, true, true);
    for (int index = 0; index < this.carCount; index++)
    {
      // prepareDraw runs for every car, the viewed one included, before the visibility cull.
      this.raceCars[index].prepareDraw();
      if (index == this.viewedCar)
        continue;
      FixedVector3D position = Screen.obtainVectorCopy(this.raceCars[index].body.position);
      // The culling test works on a pooled copy of the position, which is released right after the
      // test.
      boolean visible = ObstacleChecker.isVisible(this.camera, viewX, viewZ, position, false);

      Screen.releaseVector(position);
      if (!visible)
        continue;
      if (firstPass)
        this.raceCars[index].renderFirstPass(false, true, true, viewX, viewZ, distanceSq);
      else
        this.raceCars[index].renderSecondPass(false, true, true);
    }
    this.light.setAmbientIntensity(1280);
  }

  /**
   * The session is created and initialised before the font and its resources load;
   * Screen.finishStartup closes the sequence.
   */
  private void initInput()
  {
    Screen.startup();
    this.keys = new KeyInput();
    this.session = new RaceSession();
    this.session.init();
    BitmapFont.init();
    this.session.loadResources();
    Screen.finishStartup();
  }

  private void runIntro()
  {
    initInput();
    // With no saved settings: several options show a menu until handleInput returns flag 0x100,
    // one option selects the first available index from 0 to 4, and none selects 0.
    if (!loadSettings())
    {
      int options = Screen.optionCount();
      if (options > 1)
      {
        this.session.showOptionMenu();
        boolean chosen = false;
        while (!chosen)
        {
          if (!this.paused)
          {
            this.keys.update();
            int flags = handleInput();
            redraw();
            chosen = (flags & 0x100) != 0;
          }
          Screen.flush();
          Screen.sleepFrame();
        }
        this.session.hideOptionMenu();

      }
      else if (options == 1)
      {
        for (int index = 0; index < 5; index++)
        {
          if (!Screen.isOptionAvailable(index))
            continue;
          Screen.selectOption(index);

          break;
        }
      }
      else
      {
        Screen.selectOption(0);

      }

    }

    this.session.showSplash();

    // remaining falls by 75 on each unpaused frame and is passed to the splash. The loop ends only
    // when handleInput returns flag 0x200, not when remaining runs out.
    int remaining = 10000;
    boolean done = false;
    while (!done)
    {
      if (!this.paused)
      {
        this.keys.update();
        int flags = handleInput();
        this.session.updateSplash(remaining);
        redraw();
        done = (flags & 0x200) != 0;
        remaining -= 75;
      }
      Screen.flush();
      Screen.sleepFrame();
    }
    Screen.finishIntro();
    // State 1 is the loading state, in which key events are ignored and draw shows splash art with
    // progress.
    setState(1);
  }

  /**
   * Shows each splash row from 1 on until its time runs out or a key is pressed. Row 1 with 2000
   * lasts 27 unpaused frames, since 2000 - 27·75 = -25; row 2 with 10000 lasts 134 frames.
   */
  private void showSplashScreens()
  {
    int count = this.splashScreens.length;
    for (int splash = 1; splash < count; splash++)
    {
      // setSplash repaints once per screen; the wait loop itself does not redraw.
      setSplash(splash, 149);
      int remaining = this.splashScreens[splash][1];
      while (remaining >= 0)
      {
        if (!this.paused)
        {
          this.keys.update();
          if (this.keys.anyKeyPressed())
          {
            break;
          }
          remaining -= 75;
        }
        Screen.sleepFrame();
      }
    }
    releaseSplashImages();
  }

  public final void sizeChanged(int width, int height)
  {
  }

  private void setSplash(int splashIndex, int messageIndex)
  {
    if ((splashIndex != this.splashIndex) || (messageIndex != this.messageIndex))
    {
      this.splashIndex = splashIndex;
      this.messageIndex = messageIndex;
      redraw();
    }
  }

  private void drawSplash()
  {
    if (this.splashIndex != -1)
    {
      int[] splash;
      int column;
      if (Screen.useAlternateSplash())
      {
        splash = this.splashScreens[this.splashIndex];
        column = 2;
      }
      else
      {
        splash = this.splashScreens[this.splashIndex];
        column = 0;
      }
      Screen.drawSplashImage(splash[column]);
    }

    if (this.messageIndex != -1)
      Screen.drawCentered(Screen.messages[this.messageIndex], -16776961, Screen.screenHeight() - BitmapFont.getLineHeight() * 2);
  }

  /**
   * Runs the startup sequence only from state 0: intro, loading under splash row 0, the timed
   * splash screens, then the main menu in state 4. Loading exceptions are dropped and startup
   * still moves on to state 3.
   */
  private void initialize()
  {
    if (this.state == 0)
    {
      Screen.init(getWidth(), getHeight(), this);
      Screen.prepare();
      runIntro();
      setSplash(0, -1);

      try
      {
        Screen.preload();
        refreshLoading();
        loadGame();

        System.gc();
        refreshLoading();
        refreshLoading();
      }
      catch (Exception ignored)
      {
      }
      setState(3);

      showSplashScreens();
      setState(4);
      this.session.openMainMenu();
      this.session.setMenuVisible(true);
    }
  }

  /**
   * Draws nothing until the session exists. The state decides between the menu, splash art with or
   * without progress, or the race, and overlays and messages follow in every state.
   */
  private void draw(Graphics graphics)
  {
    if (this.session == null)
      return;

    Screen.setGraphics(graphics);
    switch (this.state)
    {
    case 0:
    case 4:
      drawMenu();
      break;
    case 1:
      drawSplash();
      Screen.drawProgress();
      break;
    case 2:
    case 5:
      drawRace(Screen.getGraphics());
      break;
    case 3:
      drawSplash();
      break;
    default:
      break;
    }

    Screen.drawOverlays();
    if (this.showPosition)
    {
      Screen.setColor(-20705);
      // Shifting right by 11 shows the accumulated position in units of 2048.
      Screen.drawText(0, 0, new StringBuffer().append("Pos ").append(this.posX >> 11).append(",").append(this.posZ >> 11).toString());

    }

    Screen.drawMessages();

    Screen.flush();
  }

  public final void paint(Graphics graphics)
  {
    draw(graphics);
  }

  /**
   * Race simulation runs only in states 2 and 5; the other states only take input.
   */
  private void tick()
  {
    this.keys.update();
    this.keys.clearPressed();
    handleCheats();

    handleInput();
    switch (this.state)
    {
    case 2:
    case 5:
      tickRace();
      break;
    default:
      break;
    }
  }

  /**
   * initialize runs only while running is still true from the constructor, and it does nothing
   * outside state 0. Tick exceptions are dropped so one bad frame does not end the loop. Clearing
   * thread on exit lets a later start() create a new thread.
   */
  public final void run()
  {
    if (this.running)
    {
      initialize();
    }
    this.running = true;
    while (this.running)
    {
      synchronized (this)
      {
        try
        {
          tick();
        }
        catch (Exception ignored)
        {
        }
      }
      redraw();
      Screen.sleepFrame();
    }
    Flatout3D.instance.showGame();
    this.thread = null;
  }

  /**
   * serviceRepaints waits until the paint has finished, so callers see the frame on screen before
   * they go on.
   */
  private void redraw()
  {
    repaint();
    serviceRepaints();
    Screen.frameCounter += 1;
  }

  /**
   * Each cheat that is handled is cleared after being read, so its toggle fires once per entry.
   */
  private void handleCheats()
  {
    if (KeyInput.isCheatEntered(0))
    {
      KeyInput.clearCheat(0);
      Screen.showMessage("FPS Counter");
      Screen.showFps = !Screen.showFps;
    }
    if (KeyInput.isCheatEntered(9))
    {
      KeyInput.clearCheat(9);
      Screen.showMessage("Dbg Checkpoints");

      PathNode.toggleDebug();
    }
    if (KeyInput.isCheatEntered(3))
    {
      KeyInput.clearCheat(3);
      Screen.showMessage("All levels");
      LevelManager.unlockAllLevels();
    }
    if (KeyInput.isCheatEntered(2))
    {
      KeyInput.clearCheat(2);
      Screen.showMessage("All vehicles");
      LevelManager.unlockAllVehicles();
    }
    if (KeyInput.isCheatEntered(4))
    {
      KeyInput.clearCheat(4);
      Screen.showMessage("All gold");
      LevelManager.unlockAllGold();
    }
    if (KeyInput.isCheatEntered(6))
    {
      KeyInput.clearCheat(6);
      NitroTrail.infinite = !NitroTrail.infinite;
      Screen.showMessage(new StringBuffer().append("Unlimited nitro ").append(NitroTrail.infinite ? "on" : "off").toString());
    }
    if (KeyInput.isCheatEntered(7))
    {
      KeyInput.clearCheat(7);
      RaceRules.autoWin = !RaceRules.autoWin;
      Screen.showMessage(new StringBuffer().append("Auto Win ").append(RaceRules.autoWin ? "on" : "off").toString());
    }
    if (KeyInput.isCheatEntered(5))
    {
      KeyInput.clearCheat(5);
      this.showPosition = (!this.showPosition);
      Screen.showMessage(new StringBuffer().append("Show pos ").append(this.showPosition ? "on" : "off").toString());
    }
    if (KeyInput.isCheatEntered(1))
    {
      Screen.showMessage("Win race");

    }

    if (KeyInput.isCheatEntered(8))
    {
      KeyInput.clearCheat(8);
      Screen.showMessage("1PL4Y          ");

    }
  }

  /**
   * Loads the level with the previous one passed in, lets the race set up raceCars and the camera,
   * and counts the non-null entries after index 0 as opponents. carCount covers only the first
   * opponentCount + 1 entries, so race setup is expected to fill raceCars from the front.
   */
  private void restartFromLevel(int levelId, boolean continuing)
  {
    this.camera.resetSpin();
    LevelManager previousLevel = this.level;
    this.level = LevelManager.forLevel(levelId);
    this.level.load(previousLevel, continuing);
    LevelManager.race.setup(this.session.carChoice, this.raceCars, this.allCars, this.terrain, this.camera);
    this.playerCar = this.raceCars[0];
    this.viewedCar = 0;
    this.opponentCount = 0;
    for (int index = 0; index < this.raceCars.length; index++)
    {
      if ((index <= 0) || (this.raceCars[index] == null))
        continue;
      this.opponentCount += 1;
      this.opponents[(index - 1)] = this.raceCars[index];
    }
    this.carCount = (this.opponentCount + 1);
    this.cameraReset = true;
    this.obstacles.reset();
    LevelManager.race.start();
    this.keys.reset();

    // The debug position starts from the player's spawn point.
    this.posX = this.playerCar.body.position.x;
    this.posZ = this.playerCar.body.position.z;
  }

  /**
   * Only a running race (state 2) is paused into the menu; state 5 and menus are left as they are.
   */
  private void pauseRace()
  {
    if (this.state == 2)
    {
      this.session.pause();
      setState(4);
    }
  }

  private void startRace()
  {
    setState(2);
    // Releases keys held in the menu so they do not carry into the race.
    this.keys.releaseAll();
  }

  /**
   * Applies the session's pending flags: 0x2 restarts the selected level and races, 0x20 starts
   * the race, 0x4 stops the run loop, 0x10 hides the menu and 0x80 shows it. Pending is reset
   * every call, and the flags are returned so runIntro can see 0x100 and 0x200.
   */
  private int updateMenu()
  {
    this.session.handleInput(this.keys);
    int result;
    if ((result = this.session.pending) != 0)
    {
      if ((result & 0x2) != 0)
      {
        restartFromLevel(this.session.selectedLevel, true);
        setState(2);
      }
      if ((result & 0x20) != 0)
        startRace();
      if ((result & 0x4) != 0)
        this.running = false;
      if ((result & 0x10) != 0)
        this.session.setMenuVisible(false);
      if ((result & 0x80) != 0)
        this.session.setMenuVisible(true);
    }
    this.session.resetPending();
    return result;
  }

  private int handleInput()
  {
    int result = 0;
    switch (this.state)
    {
    case 0:
    case 4:
      result = updateMenu();
      break;
    case 2:
      if (this.keys.isKeyPressed(KeyInput.PAUSE))
        pauseRace();
      break;
    case 5:
      // In state 5 the pause key returns to the race and restores the default HUD icons.
      if (this.keys.isKeyPressed(KeyInput.PAUSE))
      {
        setState(2);
        this.hud.showDefaultIcons();
      }
      break;
    default:
      break;
    }
    return result;
  }

  /**
   * Ignored during loading (state 1) and before keys exists; synchronized so it does not
   * interleave with tick.
   */
  public final synchronized void keyPressed(int keyCode)
  {
    if ((this.state == 1) || (this.keys == null))
      return;
    this.keys.keyDown(keyCode);
  }

  public final synchronized void keyReleased(int keyCode)
  {
    if ((this.state == 1) || (this.keys == null))
      return;
    this.keys.keyUp(keyCode);
  }

  public final void start()
  {
    // showNotify calls start again before the display reports the canvas as current, so the
    // first call is told by the thread it starts, not by the display.
    boolean first = this.thread == null;
    if (this.thread == null)
    {
      this.thread = new Thread(this);

      // The lowest priority leaves the event thread room for painting and keys.
      this.thread.setPriority(Thread.MIN_PRIORITY);

      this.thread.start();
    }
    if (first)
      Display.getDisplay(Screen.midlet).setCurrent(this);
    else
      Screen.resume();
    this.paused = false;
  }

  /**
   * Releasing keys stops keys held when play was interrupted from staying down.
   */
  private void pause()
  {
    this.paused = true;
    this.keys.releaseAll();
    Screen.pause();
  }

  public final void hideNotify()
  {
    // The race is put into the pause menu before the loop is paused, so it does not resume in
    // mid-race.
    pauseRace();
    pause();
  }

  public final void showNotify()
  {
    start();
  }
}
