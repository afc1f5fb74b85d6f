/*
 * Runs the game on its own thread: run() loads fonts, strings and interface images, then loops
 * over loadLevel, an optional wait for a key, and an inner loop that handles pending input, checks
 * whether the level is over and calls update() about every 88 ms. update() moves objects, scrolls
 * the camera, ticks the blink timers, bullets and explosion effects, and paints synchronously
 * through repaint() and serviceRepaints(). Game state lives in parallel int arrays indexed by slot
 * (objects, bullets, effects) and in two tile grids, cellTypes for terrain and occupancy for
 * static objects. Key callbacks only record lastKey and a few flags, which the game thread reads
 * on its next pass. paint() draws the loading bar, a splash, the menu screen or the game frame
 * with the menu, results and HUD layered on top. loadLevel must run before update, because it
 * allocates objects, bullets and occupancy.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main gameplay canvas: level loading, object simulation, rendering and the in-game menu.
public final class GameScreen extends GameCanvasBase implements Runnable {
    int screenHeight;
    int centerY;
    int hashKey;
    int screenWidth;
    int centerX;
    int dataOffset;
    /**
     * Text tables loaded from the "st" resource in run(), indexed by group and then entry: group 1
     * holds loading messages, group 2 the pause-menu labels, group 3 the result titles and group
     * 15 the result row labels.
     */
    static String[][] strings;
    int effectCount;
    Image footerImage;
    int drawCycle;
    int pulseCounter;
    int bottomBlue;
    /**
     * When false, level-specific images and raw data are released between levels and reloaded when
     * needed, and markUsedSheets limits loading to the sheets a level uses. When true, everything
     * stays in memory.
     */
    static boolean keepResources = false;
    int topBlue;
    boolean outlineOrthogonal;
    boolean outlineEnabled;
    /**
     * Animation cells loaded from "ca": each entry is a run of (x offset, y offset, part id) byte
     * triples, or null when a frame has no parts.
     */
    byte[][] cellRecords;
    /**
     * Sprite table from "cc2", stored as spriteRecords[field][sprite]. Rows 0 and 1 are the source
     * position in the sheet (unsigned), 2 and 3 the size, 4 and 5 the draw offset, 6 the value
     * getCellType reads, 7 an alternate tile used while blinking, 8 the flag that probeCollision
     * turns into climb codes, and 10 the sheet index, where 128 and above selects overlayImages.
     */
    short[][] spriteRecords;
    /**
     * Half of each sprite's width (row 0) and height (row 1), filled in loadSpriteRecords.
     */
    byte[][] spriteHalfSize;
    boolean chainActive;
    boolean running;
    int climbFrameCount;
    int climbStart;
    int menuItemCount;
    int menuSelection;
    boolean menuOpen;
    /**
     * Set by drawFrame and cleared at the end of drawMenu, so the outlined menu text is drawn only
     * on a menu paint that follows a full game frame.
     */
    boolean fullRedraw;
    /**
     * Selects the image-based loading screen. run() and drawBackground clear it when the ground
     * images cannot be used, and drawProgressBar then falls back to the plain block bar.
     */
    static boolean imagesLoaded;
    /**
     * Part table from "cu2", frameTable[part][field]: 0 and 1 are the source position, 2 and 3 the
     * size, 4 and 5 the offset, 6 the image index and 7 flag bits (1 weapon, 2 chain anchor, 4 and
     * 8 horizontal and vertical chain fill). A record of all zero bytes is stored as null.
     */
    short[][] frameTable;
    int menuTextWidth;
    /**
     * Ranges from 0 to difficultyMax and wraps in navigateMenu. The menu row that shows it is
     * hidden while difficultyMax is below 1.
     */
    static byte difficulty;
    static byte difficultyMax;
    boolean switchTouched;
    boolean prevSwitchTouched;
    int extraSteps;
    boolean clampCameraY;
    String[] statusTexts;
    /**
     * Result counters kept alongside statusTexts: index 3 holds attempts, 4 enemies killed and 5
     * collectibles taken. loadLevel clears indices 2 and up.
     */
    int[] stats;
    Image bannerLeft;
    Image bannerMid;
    Image bannerRight;
    Image resultBackground;
    boolean quit;
    boolean resultScreen = false;
    boolean slideDone = false;
    boolean bannerDone = false;
    boolean clipPending;
    /**
     * Pixel offset for the result screen, advanced 16 per paint. It first times the reveal of the
     * text and is then reused as the banner's slide-in distance.
     */
    int slideOffset;
    long healthPickupTime;
    int bgBlue;
    int bgGreen;
    int bgRed;
    TextRenderer altFont;
    boolean gameComplete;
    /**
     * Height of the play area below topOffset. The code shown always sets it to the full screen
     * height.
     */
    int visibleHeight;
    boolean gameActive;
    int bottomGreen;
    /**
     * Lets the up and down keys move the player directly, without jumping, climbing or gravity for
     * slot 0.
     */
    static boolean freeMove;
    static boolean godMode;
    boolean jumpBlocked;
    long lastHeavyAmmoTime;
    long lastAmmoTime;
    int topGreen;
    /**
     * When true, sprite sheets are copied onto an opaque image filled with the level background
     * colour before use.
     */
    static boolean flattenImages;
    Image edgeImage;
    Image tileEdgeImage;
    Image edgeImageFlipped;
    Image groundTile;
    Image groundEnd;
    Image groundStrip;
    int jumpFrameCount;
    int jumpStart;
    boolean confirmPending;
    boolean cancelPending;
    static boolean deviceChecked;
    static boolean fullCanvasAvailable;
    static boolean volumeControlAvailable;
    int lastKey;
    int deathFrameCount;
    int hurtFrameCount;
    int deathStart;
    int hurtStartFrame;
    int cellPartCount;
    int debugMulLimit;
    boolean keyIdle;
    boolean keyReleasePending;
    int levelImageCount;
    int entityCount;
    int blockCount;
    int spriteCount;
    /**
     * Incremented by every loadLevel call. checkLevelComplete reports it as the attempt count and
     * resets it after a win.
     */
    static int levelAttempts;
    static int musicSound;
    static byte stateFlag;
    int loadProgress;
    /**
     * Cycles 0 to 3 every 128 ms while loading or waiting for a key; updateAnimPhase is its only
     * writer.
     */
    byte animPhase;
    static int pageSize;
    static int lookAhead;
    static int maxLevelCap;
    int loadedLevel;
    long elapsedTime;
    int progressTotal;
    /**
     * Tile index for each map cell, cellTypes[column][row], one cell larger than the map size in
     * each direction. The bytes are read as unsigned 0 to 255.
     */
    byte[][] cellTypes;
    /**
     * Explosion slots, effects[field][slot]: 0 is the base frame (0 when free), 1 and 2 the world
     * position, 5 the current frame, 6 the frame count, 7 the tick counter, 8 the ticks per frame
     * and 9 the remaining loops.
     */
    int[][] effects;
    /**
     * The current level's bytes: [0] and [1] are the map width and height in tiles minus one, [2]
     * the tileset, [3..5] and [6..8] the top and bottom colours, then entityCount (column, row,
     * type) triples, then blockCount (x, y, block) triples.
     */
    byte[] levelData;
    /**
     * Object slots, objects[field][slot]. Slot 0 is the player, moving objects use slots below
     * maxObjects and static ones the slots after. Fields: 0 type (negative when inactive), 1 and 2
     * world x and y of a 20-pixel box, 3 jump step, 4 facing (positive means left), 5 animation
     * frame, 6 and 7 horizontal and vertical speed, 8 and 9 last recorded position, 10 width, 11
     * height, 12 health, 13 speed, 14 climb speed, 15 animation tick, 18 visible-frame counter or
     * draw stamp, 19 grounded flag, 20 and 21 tile column and row, 22 probe code, 24 half width.
     */
    int[][] objects;
    /**
     * Bullet slots, bullets[field][slot]: 0 owner type (0 when free), 1 and 2 the centre, 3 and 4
     * the velocity, 5 and 6 the size, 7 the hit state, 9 damage, 10 owner type, 11 and 12 half
     * size, 13 owner slot, 14 age in moves, 15 latched target slot plus one, 16 the countdown
     * before the trail line is drawn.
     */
    int[][] bullets;
    /**
     * For each map cell, the slot plus one of the static object covering it, or 0 for none. It is
     * stored in bytes, so readers add 256 to negative values.
     */
    byte[][] occupancy;
    /**
     * Built on the first jump as (dx, dy, frame) triples; updateJump consumes one triple per call.
     */
    int[] jumpPattern;
    /**
     * Ammo counters in itemCounts[0]: index 0 is filled by type 10 pickups and index 1 by type 9,
     * each capped at 9. fireObject spends one of the selected kind per shot.
     */
    byte[][] itemCounts;
    static boolean subScreenActive;
    MenuScreen menuScreen;
    static boolean allowReturn;
    int walkFrameCount;
    int walkStart;
    boolean ignoreDistance;
    int viewRangeX;
    int viewRangeY;
    byte[] blockData;
    /**
     * Object type definitions from "mua", objectDefs[field][type - 1]. Field 0 is the base cell
     * frame, 1 and 2 the size, 3 and 4 the speeds, 5 health, 7 to 24 the animation ranges, 25 and
     * 27 the spawn offsets, and 26 flag bits (0x80 static, 0x40 no gravity, 0x10 bobbing, 2
     * explosive, 1 fires while idle).
     */
    byte[][] objectDefs;
    int jumpPatternLength;
    private Random random;
    /**
     * Tile indices at or above this value never swap to their blink alternate in drawTiles.
     */
    int specialImageBase;
    byte attackMode;
    static String storeTag;
    /**
     * When true, each tile sprite gets its own pre-cut image in levelImages, and drawTiles draws
     * from that array instead of clipping sheets.
     */
    static boolean compatCopy;
    static boolean saveEnabled;
    static boolean hideVibration;
    int loadedTileset;
    /**
     * Moving objects occupy slots 0 to maxObjects - 1. Static objects use the slots from
     * maxObjects up to maxObjectsWithExtra - 1; loadLevel recounts both values.
     */
    int maxObjects;
    int maxObjectsWithExtra;
    Image[] levelImages;
    Image[] spriteImages;
    int blockWidth;
    int blockHeight;
    boolean onLadder;
    boolean moveOk;
    long lastAttackTime;
    long nextBlinkTime;
    int loadedObjectType;
    long frameTime;
    /**
     * Makes the next paint show only the splash or the loading message; requestFullRedraw sets it
     * and paint clears it.
     */
    boolean needFullRedraw;
    static int frameCount;
    int scrollMargin;
    int bulletSlots;
    int bottomRed;
    boolean levelComplete;
    /**
     * Turns true once a level is running. paint draws the game frame only while it is set, and
     * spawnObject and updateGravity use it to tell level setup apart from play.
     */
    boolean needRedraw;
    /**
     * Toggled by two timers: updateObjects sets it every 510 ms and updateStateTimer, run from
     * drawFrame, every 155 ms. Idle animations step on it.
     */
    boolean slowTick;
    boolean drawingProgress;
    boolean progressPhase;
    int topRed;
    boolean settingsDirty;
    boolean pauseMode;
    int scrollDir;
    static boolean dropLogo = false;
    int collectiblesLeft;
    long lastCollectTime;
    int initialKey;
    int standFrameCount;
    int standStart;
    static boolean skipInit;
    long lastDamageTime;
    static boolean initializing;
    boolean splashPending;
    long lastSpawnTime;
    Thread gameThread;
    long startTime;
    long slideStart;
    long lastAnimTime;
    boolean blinkFlag;
    /**
     * Marks, for the 16 overlay sheets, which ones the current level uses. It exists only between
     * markUsedSheets and the end of loadOverlayImages; null means load all.
     */
    boolean[] neededSheets;
    int spriteOffsetX;
    Image[] overlayImages;
    /**
     * When 0 or above, forces every object to draw this cell frame. The debug keys cycle it, and
     * -1 turns it off.
     */
    int debugMultiplier;
    /**
     * Raised once per objects pass of drawTiles and stamped into objects[18] of static objects, so
     * an object covering several cells is handled once per frame.
     */
    int drawCounter;
    long lastMoveTime;
    int attackFrameCount;
    int secondAttackFrameCount;
    int attackStart;
    int secondAttackStart;
    byte[] rawLevel;
    /**
     * Camera shake radius in pixels. deactivateBullet sets it for heavy hits and applyShake lowers
     * it every 333 ms.
     */
    int shakeAmount;
    long lastShakeTime;
    boolean blinkOn;
    boolean flashOn;
    boolean pulseOn;
    boolean slowPulseOn;
    int flashFrame;
    boolean waitingForKey;
    int itemSlotCount;
    int progressBarWidth;
    int progressValue;
    int lastProgress;
    boolean levelClear = false;
    long lastStepTime;
    long lastFastStepTime;
    long lastBlinkTime;
    long lastFlashTime;
    long lastPulseTime;
    long lastSlowPulseTime;
    long flashTime;
    int moveSpeed;
    int tilesAcross;
    int columnsVisible;
    int mapWidthTiles;
    int worldWidth;
    int cameraX;
    int prevCameraX;
    int maxCameraX;
    int progressX;
    int hudY;
    int topOffset;
    /**
     * Bobbing offset for the HUD health icon, cycled by updateBlinkState through -1, 1 and 0.
     */
    int blinkState;
    int tilesDown;
    int rowsVisible;
    int mapHeightTiles;
    int worldHeight;
    /**
     * Height of the black bars that close toward the screen edges after a level loads; drawFade
     * reduces it by 32 per frame.
     */
    int fadeAmount;
    int cameraY;
    int maxCameraY;
    static boolean extraFlag;
    boolean recentlyHit;

    static {
        stateFlag = 0;
        imagesLoaded = true;
        hideVibration = true;
        skipInit = false;
        allowReturn = true;
        difficultyMax = 0;
        extraFlag = true;
        flattenImages = false;
        // compatCopy starts out equal to flattenImages. loadSpriteImages also clears it whenever
        // flattenImages is false.
        compatCopy = flattenImages;
        saveEnabled = true;
        pageSize = 32;
        storeTag = "AES2";
        musicSound = 10;
        freeMove = false;
        godMode = false;
        difficulty = difficultyMax;
        frameCount = 0;
        maxLevelCap = 8;
        levelAttempts = 0;
        subScreenActive = false;
        initializing = true;
        lookAhead = 0;
        deviceChecked = true;
        fullCanvasAvailable = false;
        volumeControlAvailable = false;
    }

    /**
     * Derives the view geometry from the canvas size with 20-pixel tiles. A 176 x 208 screen, for
     * example, gives 8 by 10 whole tiles and tilesAcross 9 and tilesDown 11 to cover the partial
     * edges. Most other fields are defaults that loadLevel and loadObjectType later replace.
     */
    public GameScreen() {
        gameComplete = false;
        quit = false;
        mapWidthTiles = 10;
        mapHeightTiles = 10;
        worldWidth = 0;
        worldHeight = 0;
        menuOpen = false;
        outlineEnabled = false;
        outlineOrthogonal = true;
        pauseMode = false;
        topOffset = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        visibleHeight = screenHeight;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        columnsVisible = screenWidth / 20;
        rowsVisible = visibleHeight / 20;
        tilesAcross = columnsVisible + 1;
        tilesDown = rowsVisible + 1;
        cameraX = 0;
        cameraY = 0;
        maxCameraX = worldWidth;
        maxCameraY = worldHeight;
        bgRed = 0;
        bgGreen = 100;
        bgBlue = 255;
        maxObjects = 25;
        // Allows 60 static slots after the moving ones until loadLevel recounts both limits from
        // the level data.
        maxObjectsWithExtra = maxObjects + 60;
        bulletSlots = 15;
        random = new Random();
        progressTotal = 1000;
        progressX = 0;
        progressBarWidth = screenWidth - 2 * progressX;
        progressValue = 0;
        lastProgress = 0;
        loadProgress = 0;
        cellPartCount = 8;
        debugMulLimit = 35;
        specialImageBase = 128;
        // 128 + 5 + 32 = 165. loadSpriteRecords replaces this with the real record count.
        spriteCount = specialImageBase + 5 + 32;
        levelImageCount = 12;
        blinkFlag = false;
        debugMultiplier = -1;
        chainActive = false;
        spriteOffsetX = 0;
        drawCycle = 0;
        blinkState = 0;
        blinkOn = false;
        lastBlinkTime = 0L;
        pulseOn = false;
        lastPulseTime = 0L;
        slowPulseOn = false;
        lastSlowPulseTime = 0L;
        hudY = 0;
        menuSelection = 0;
        menuItemCount = 7;
        menuTextWidth = 0;
        fullRedraw = true;
        slideStart = 0L;
        slideOffset = 0;
        statusTexts = new String[]{"", "", "", "", "", ""};
        stats = new int[statusTexts.length];
        clipPending = true;
        splashPending = false;
        drawingProgress = false;
        needRedraw = false;
        needFullRedraw = false;
        shakeAmount = 0;
        initialKey = 52;
        prevCameraX = 0;
        scrollDir = 1;
        clampCameraY = true;
        onLadder = false;
        frameTime = 0L;
        lastMoveTime = 0L;
        gameActive = false;
        running = false;
        waitingForKey = false;
        loadedTileset = -1;
        loadedLevel = -1;
        collectiblesLeft = 0;
        pulseCounter = 0;
        blockWidth = 4;
        blockHeight = 5;
        blockCount = 200;
        dataOffset = 9;
        entityCount = 70;
        topRed = 0;
        topGreen = 255;
        topBlue = 0;
        bottomRed = 255;
        bottomGreen = 0;
        bottomBlue = 0;
        attackMode = 0;
        itemSlotCount = 3;
        itemCounts = new byte[1][itemSlotCount + 1];
        jumpBlocked = false;
        standStart = 0;
        standFrameCount = 0;
        walkStart = 1;
        walkFrameCount = 4;
        jumpStart = 5;
        jumpFrameCount = 7;
        climbStart = 6;
        climbFrameCount = 4;
        attackStart = 12;
        attackFrameCount = 4;
        secondAttackStart = 12;
        secondAttackFrameCount = 4;
        deathStart = 17;
        deathFrameCount = 4;
        hurtStartFrame = 21;
        hurtFrameCount = 2;
        loadedObjectType = 0;
        viewRangeX = 277;
        viewRangeY = 277;
        ignoreDistance = false;
        lastAttackTime = 0L;
        lastDamageTime = 0L;
        recentlyHit = false;
        moveOk = true;
        scrollMargin = 20;
        moveSpeed = 2;
        // Extra camera steps scrollCamera may take per frame, half a screen measured in tiles; 176
        // / 2 / 20 = 4.
        extraSteps = screenWidth / 2 / 20;
        hashKey = 35;
        cancelPending = false;
        confirmPending = false;
        lastKey = 0;
        keyIdle = true;
        keyReleasePending = false;
        levelComplete = false;
        settingsDirty = true;
        effectCount = 22;
        initializing = true;
        visibleHeight = screenHeight;
        // MenuScreen lays out its own screens with these shared static sizes.
        MenuScreen.canvasWidth = screenWidth;
        MenuScreen.canvasHeight = screenHeight;
        // The thread is only created here; start() must run before the game loop begins.
        gameThread = new Thread(this);
    }

    /**
     * One game tick on the game thread: simulate, place the camera, paint synchronously, advance
     * the timers, then sleep so the tick lasts at least 88 ms.
     */
    private void update() {
        long startMillis = System.currentTimeMillis();
        try {
            // Counts spriteRecords[5][57] down by 2 per tick while it is positive. If the records
            // are not loaded yet, the exception is swallowed.
            if (spriteRecords[5][57] > 0) {
                spriteRecords[5][57] -= 2;
            }
        } catch (Exception ex) {}

        boolean gameRunning;
        // Simulation runs while the game is active, and also behind the menu screen on the level-0
        // attract screen. The order matters: objects move first, the camera follows, checkBounds
        // keeps the player inside the margins, and only then is the player tested against static
        // objects.
        if ((gameRunning = gameActive && (!subScreenActive || GameState.level < 1))) {
            switchTouched = false;
            updateObjects();
            scrollCamera();
            checkBounds();
            checkCollisions(0);
            // Sound 8 plays only on the tick when the player first touches a switch, not while the
            // contact lasts.
            if (switchTouched != prevSwitchTouched) {
                prevSwitchTouched = switchTouched;
                if (switchTouched) {
                    playSoundEffect(8);
                }
            }
            try {
                boolean climbing;
                // When the climb state changes, the player's x is rounded to the nearest tile
                // column. For example, x 47 becomes (47 + 10) / 20 * 20 = 40.
                if ((climbing = isOnLadder(0)) != onLadder) {
                    if (climbing) objects[1][0] = (objects[1][0] + 10) / 20 * 20;
                    onLadder = climbing;
                }
            } catch (Exception ex) {}
        }
        // Outside real levels the camera drifts back and forth on its own.
        if (GameState.level < 1 && objects[0][0] != 1) {
            // Restoring prevCameraX throws away whatever scrollCamera and checkBounds did this
            // tick, so the attract camera just drifts by scrollDir and stays at the bottom of the
            // map.
            cameraX = prevCameraX;
            cameraX = cameraX + scrollDir;
            cameraY = maxCameraY + lookAhead;
        }
        // Hitting either camera limit reverses scrollDir, which makes the attract camera bounce
        // between the map edges.
        if (cameraX < 0) {
            cameraX = 0;
            scrollDir = 1;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
            scrollDir = -1;
        }
        if (cameraY < 0) cameraY = 0;
        // updateGravity clears clampCameraY when the player falls below the world, which lets the
        // camera follow past maxCameraY.
        if (clampCameraY && cameraY > maxCameraY) cameraY = maxCameraY;
        prevCameraX = cameraX;
        // The shake is added after clamping, so it can move the camera up to shakeAmount - 1
        // pixels past the limits for this frame.
        applyShake();
        repaint();
        serviceRepaints();

        // Update timers.
        updateBlinkTimer();
        updatePulseTimer();
        updateSlowPulse();
        updateBlinkState();
        if (resultScreen) updateFlash();
        // Flips every tick; drawHud uses it to hide the health bar on every other frame while the
        // player is recently hit.
        blinkFlag = !blinkFlag;

        if (gameRunning) {
            try {
                for (int i = 0; i < maxObjects; i++) updateEnemyState(i);
            } catch (Exception ex) {}
            try {
                // Frame 23 is the hit pose set by onBulletHit. Clearing it here makes the pose
                // last a single tick.
                if (objects[5][0] == 23) objects[5][0] = 0;
            } catch (Exception ex) {}
            updateBullets();
            updateEffects();
        }
        long nowMillis;
        long elapsed = (nowMillis = System.currentTimeMillis()) - startMillis;
        frameTime = elapsed;
        // An 88 ms budget gives roughly 11 ticks per second; a tick that already took longer does
        // not sleep.
        long frameBudget = 88L;
        if (elapsed < frameBudget) {
            try {
                Thread.sleep(frameBudget - elapsed);
            } catch (Exception ex) {}
        }
    }

    /**
     * Each live effect advances one frame every effects[8] ticks and deals area damage once, when
     * it reaches half its frame count. After effects[6] frames it starts another loop, and it is
     * freed when the loop count reaches 0. With spawnEffect's values (5 frames, 2 ticks per frame,
     * 1 loop), damage lands on frame 2, at the 4th tick, and the effect ends after 10 ticks.
     */
    private final void updateEffects() {
        if (effects == null) return;
        for (int i = 0; i < effectCount; i++) {
            if (effects[0][i] <= 0) continue;
            effects[7][i]++;
            if (effects[7][i] < effects[8][i]) continue;
            effects[7][i] = 0;
            effects[5][i]++;
            if (effects[5][i] == effects[6][i] >> 1) {
                applyAreaDamage(-1, effects[1][i], effects[2][i]);
            }
            if (effects[5][i] >= effects[6][i]) {
                effects[5][i] = 0;
                effects[3][i] = 0;
                effects[4][i] = 0;
                effects[9][i]--;
                if (effects[9][i] <= 0) effects[0][i] = 0;
            }
        }
    }

    private static int unsigned(byte value) {
        // Reads a stored byte as 0 to 255; for example, -1 becomes 255.
        return value < 0 ? 256 + value : value;
    }

    /**
     * Moves the camera in moveSpeed steps until the player sits about a quarter of the screen
     * behind the direction it faces. On a 176-pixel screen the target screen x is 44 when facing
     * right and 176 - 44 - 20 = 112 when facing left. A gap of no more than moveSpeed + 1 counts
     * as close enough, which stops the camera jittering. Horizontal steps are capped at the
     * player's speed / 2 + 1 + extraSteps; vertical steps at 2 per tick, so vertical catch-up is
     * slower.
     */
    private final void scrollCamera() {
        int step = moveSpeed + 1;
        int targetX = screenWidth >> 2;
        if (objects[4][0] > 0) {
            targetX = screenWidth - targetX - 20;
        }
        int dx = objects[1][0] - cameraX;
        int maxSteps = objects[13][0] / moveSpeed + 1 + extraSteps;
        for (int steps = 0; Math.abs(dx - targetX) > step && steps < maxSteps; dx = objects[1][0] - cameraX, steps++) {
            // Moving the camera left raises the player's screen x, so this closes a gap in which
            // the player sits left of the target.
            if (dx < targetX) moveLeftStep();
            else moveRightStep();
        }
        int quarter = visibleHeight >> 2;
        int targetY = visibleHeight - quarter - 20;
        // While the down key (56) is the last key, the target moves to the upper quarter, so the
        // camera shows more of what is below the player.
        if (lastKey == 56) targetY = quarter;
        int dy = objects[2][0] - cameraY;
        for (int steps = 0; Math.abs(dy - targetY) > step && steps < 2; dy = objects[2][0] - cameraY, steps++) {
            if (dy < targetY) moveUpStep();
            else moveDownStep();
        }
    }

    private final boolean isOnLadder(int i) {
        // Only code 6000 counts: probeCollision gives that when the tile below is flagged and
        // either the tile above is flagged too or the object is at least 5 pixels into its cell.
        if (objects[22][i] == 6000) return true;
        return false;
    }

    /**
     * Draws the pause menu box centred in the play area. The text width is measured once and
     * cached in menuTextWidth. The rows for difficulty (3) and vibration (2) are left out when
     * hidden, and the box height counts only the visible rows.
     */
    private final void drawMenu(Graphics graphics) {
        int length = strings[2].length;
        if (menuTextWidth <= 0) {
            for (int i = 0; i < length; i++) {
                int width;
                if ((width = MenuScreen.textRenderer.measure(strings[2][i])) > menuTextWidth) {
                    menuTextWidth = width;
                }
            }
        }
        int rowH = MenuScreen.textRenderer.lineHeight() + 3;
        int itemCount = menuItemCount;
        if (difficultyMax < 1) itemCount--;
        if (hideVibration) itemCount--;
        int boxH = rowH * itemCount;
        int boxW = menuTextWidth;
        int boxX = (screenWidth - boxW) / 2;
        // If the rows do not fit the play area, each row is drawn 1 pixel shorter.
        if (boxH >= visibleHeight) {
            boxH = (rowH = MenuScreen.textRenderer.lineHeight() + 2) * itemCount;
        }
        int boxY = topOffset + (visibleHeight - boxH) / 2;
        graphics.setFont(MenuScreen.menuFont);
        graphics.setClip(0, topOffset, screenWidth, visibleHeight);
        int color = graphics.getColor();
        graphics.setColor(126, 63, 0);
        // The fill and the two borders extend 7 pixels beyond the text on every side, with the
        // black outer border 1 pixel further out.
        graphics.fillRect(boxX - 7, boxY - 7, boxW + 7 + 7, boxH + 7 + 7);
        graphics.setColor(255, 252, 0);
        graphics.drawRect(boxX - 7, boxY - 7, boxW + 7 + 7 - 1, boxH + 7 + 7 - 1);
        graphics.setColor(0);
        graphics.drawRect(boxX - 7 - 1, boxY - 7 - 1, boxW + 7 + 7 - 1 + 2, boxH + 7 + 7 - 1 + 2);
        int edgeX = boxX - 7;
        int edgeY = boxY - 7;
        int edgeW = boxW + 7 + 7;
        int edgeH = boxH + 7 + 7;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (footerImage != null) {
            // footerImage is anchored at the top-left with x at screenWidth minus half its width,
            // so only its left half shows at the right edge.
            graphics.drawImage(footerImage, screenWidth - (footerImage.getWidth() >> 1), topOffset + visibleHeight - footerImage.getHeight(), 20);
        }
        for (int row = 0; row < menuItemCount; row++) {
            if ((row == 3 && difficultyMax < 1) || (row == 2 && hideVibration)) continue;
            int stringIndex = row;
            String suffix = "";
            // When sound or vibration is off, the label comes from the end of group 2: the last
            // entry for sound and the one before it for vibration.
            if (row == 1 && !GameState.soundOn) stringIndex = length - 1;
            if (row == 2 && !GameState.vibrateOn) stringIndex = length - 2;
            if (row == 3) suffix = new StringBuffer().append("").append(difficulty).toString();
            graphics.setColor(0);
            String label = new StringBuffer().append(strings[2][stringIndex]).append(suffix).toString();
            // Before the main text, the label is drawn in black at each of the 8 neighbouring
            // pixel offsets, or only the 4 orthogonal ones when outlineOrthogonal is set, to give
            // it an outline. This happens only on the first menu paint after a full frame.
            if (fullRedraw && outlineEnabled) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx == 0 && dy == 0) continue;
                        if (!outlineOrthogonal || dx == 0 || dy == 0) {
                            MenuScreen.textRenderer.draw(graphics, label, boxX + dx, boxY + dy, 20);
                        }
                    }
                }
            }
            if (row == menuSelection) {
                graphics.setColor(0, 12, 245);
                graphics.fillRect(boxX - 7, boxY - 1, boxW + 7 + 7, rowH - 1);
                graphics.setColor(201, 127, 11);
                graphics.drawRect(boxX - 7, boxY - 2, boxW + 7 + 7 - 1, rowH);
            }
            graphics.setColor(MenuScreen.textColor);
            MenuScreen.textRenderer.draw(graphics, label, boxX, boxY, 20);
            boxY += rowH;
        }
        if (edgeImage != null) {
            // The outer loop runs exactly twice, at the box's left and right edges, tiling
            // tileEdgeImage down each side.
            for (int x = edgeX; x <= edgeX + edgeW; x += edgeW) {
                for (int y = edgeY; y < edgeY + edgeH; y += tileEdgeImage.getHeight()) {
                    graphics.setClip(0, y, screenWidth, edgeY + edgeH - y);
                    graphics.drawImage(tileEdgeImage, x, y, 17);
                }
            }
            // Each corner image is clipped so that only its half outside the box shows: the upper
            // half above the top edge and the lower half below the bottom edge.
            graphics.setClip(0, edgeY - (edgeImage.getHeight() >> 1), screenWidth, edgeImage.getHeight() >> 1);
            graphics.drawImage(edgeImage, edgeX, edgeY - (edgeImage.getHeight() >> 1), 17);
            graphics.drawImage(edgeImageFlipped, edgeX + edgeW, edgeY - (edgeImage.getHeight() >> 1), 17);
            graphics.setClip(0, edgeY + edgeH, screenWidth, edgeImage.getHeight() >> 1);
            graphics.drawImage(edgeImage, edgeX, edgeY + edgeH - (edgeImage.getHeight() >> 1), 17);
            graphics.drawImage(edgeImageFlipped, edgeX + edgeW, edgeY + edgeH - (edgeImage.getHeight() >> 1), 17);
        }
        graphics.setColor(color);
        fullRedraw = false;
    }

    private final void resetPulse() {
        pulseCounter = 0;
    }

    /**
     * Starts an explosion at a world position in the first free slot of the lazily allocated
     * effects table. The sound plays only within about a screen of the player.
     */
    private final void spawnEffect(int x, int y) {
        if (Math.abs(x - objects[1][0]) < screenWidth + 20 &&
            Math.abs(y - objects[2][0]) < screenHeight + 20) {
            playSoundEffect(1);
        }
        if (effects == null) effects = new int[10][effectCount];
        byte slot = 0;
        while (slot < effectCount && effects[0][slot] > 0) slot++;
        // Clears every field of the slot first, so leftover counters from a previous explosion
        // cannot carry over.
        for (int k = 0; k < effects.length; k++) effects[k][slot] = 0;
        // Frame 176 in frameTable is the first of the explosion's frames; drawEffect adds the
        // current frame number to it.
        effects[0][slot] = 176;
        effects[1][slot] = x;
        effects[2][slot] = y;
        effects[6][slot] = 5;
        effects[8][slot] = 2;
        effects[9][slot] = 1;
    }

    /**
     * Parses "ca" once into fixed records of cellPartCount (x, y, part) triples, 24 bytes each.
     */
    private final void loadCellRecords() {
        if (cellRecords != null) return;
        int recordSize = cellPartCount * 3;
        byte[] raw;
        int count = (raw = GameState.resourceStore.load("ca", -1)).length / recordSize;
        cellRecords = new byte[count][];
        int pos = 0;
        for (int t = 0; t < count; t++) {
            byte[] rec = new byte[recordSize];
            for (int k = 0; k < recordSize; k++) {
                rec[k] = raw[pos];
                pos++;
            }
            int k;
            for (k = 0; k < recordSize; k += 3) {
                // The record's length becomes the offset of its first all-zero triple. If a later
                // triple has a non-zero part byte, the length instead becomes the offset of the
                // last such triple. With triple 2 empty and triple 4 holding a part, for example,
                // k goes from 6 to 12 and 12 bytes (triples 0 to 3) are kept. A record with no
                // empty triple keeps all 24 bytes.
                if (rec[k] == 0 && rec[k + 1] == 0 && rec[k + 2] == 0) {
                    for (int m = k; m < recordSize; m += 3) {
                        if (rec[m + 2] != 0) k = m;
                    }
                    break;
                }
                rec[k] = (byte) passThrough(rec[k]);
                rec[k + 1] = (byte) passThroughTwo(rec[k + 1]);
            }
            // A first triple that is all zero gives a null frame, which drawObjectCells treats as
            // missing.
            if (k > 0) {
                cellRecords[t] = new byte[k];
                System.arraycopy(rec, 0, cellRecords[t], 0, k);
            } else {
                cellRecords[t] = null;
            }
        }
    }

    /**
     * Parses "cc2" into 11 rows of per-sprite fields, with 2 spare columns.
     */
    private final void loadSpriteRecords() {
        // The early return happens only when spriteRecords is set and spriteHalfSize is null. This
        // method sets both, so every later call parses "cc2" again.
        if (spriteRecords != null && spriteHalfSize == null) return;
        byte[] raw = GameState.resourceStore.load("cc2", -1);
        this.spriteCount = raw.length / 11;
        int count = this.spriteCount;
        spriteRecords = new short[11][count + 2];
        spriteHalfSize = new byte[2][count + 2];
        int pos = 0;
        for (int n = 0; n < count; n++) {
            for (int f = 0; f < 11; f++) {
                spriteRecords[f][n] = raw[pos];
                pos++;
            }
            // Source coordinates, the blink alternate and the sheet index are unsigned, so values
            // 128 to 255 survive. The other rows stay signed, -128 to 127.
            if (spriteRecords[0][n] < 0) spriteRecords[0][n] += 256;
            if (spriteRecords[1][n] < 0) spriteRecords[1][n] += 256;
            if (spriteRecords[7][n] < 0) spriteRecords[7][n] += 256;
            if (spriteRecords[10][n] < 0) spriteRecords[10][n] += 256;
            spriteHalfSize[0][n] = (byte) (spriteRecords[2][n] / 2);
            spriteHalfSize[1][n] = (byte) (spriteRecords[3][n] / 2);
            spriteRecords[4][n] = (short) passThrough(spriteRecords[4][n]);
            spriteRecords[5][n] = (short) passThrough(spriteRecords[5][n]);
        }
    }

    /**
     * Parses "cu2" into frameTable once, after making sure the cell records are loaded.
     */
    private final void loadFrameTable() {
        loadCellRecords();
        if (frameTable != null) return;
        byte[] raw;
        int count = (raw = GameState.resourceStore.load("cu2", -1)).length / 8;
        frameTable = new short[count][8];
        int pos = 0;
        for (int n = 0; n < count; n++) {
            boolean used = false;
            for (int f = 0; f < 8; f++) {
                frameTable[n][f] = raw[pos];
                if (raw[pos] != 0) used = true;
                pos++;
            }
            // Source position and image index are read as unsigned; size, offsets and flags stay
            // signed bytes.
            if (frameTable[n][0] < 0) frameTable[n][0] += 256;
            if (frameTable[n][1] < 0) frameTable[n][1] += 256;
            frameTable[n][4] = (short) passThrough(frameTable[n][4]);
            frameTable[n][5] = (short) passThroughTwo(frameTable[n][5]);
            if (frameTable[n][6] < 0) frameTable[n][6] += 256;
            if (!used) frameTable[n] = null;
        }
    }

    /**
     * Resets the loading bar. The plain bar is sized to whole 7-pixel cells: a 176-pixel screen
     * gives 168, centred with progressX 4. The image bar uses the full width minus the ground end
     * piece, so that piece can travel to the right edge.
     */
    private final void initProgress() {
        progressPhase = false;
        for (int x = 0; x <= screenWidth - 7; x += 7) progressBarWidth = x;
        progressX = (screenWidth - progressBarWidth) / 2;
        if (imagesLoaded) {
            progressX = 0;
            progressBarWidth = screenWidth;
        }
        if (groundEnd != null) {
            progressBarWidth = screenWidth - groundEnd.getWidth();
        }
        lastProgress = -100;
        progressValue = 0;
        loadProgress = 0;
        int extra = 0;
        // The total counts one tick per sprite when sprite sheets still need loading, plus 720 for
        // the overlay sheets (16 sheets at 45 ticks each in loadOverlayImages). It is 0 when both
        // are cached, a case loadLevel handles.
        if (spriteImages == null) extra = 0 + spriteCount;
        if (overlayImages == null) extra = extra + 720;
        progressTotal = extra;
        if (splashPending) {
            repaint();
            serviceRepaints();
        }
        loadProgress = 0;
    }

    /**
     * Parses "mua" once into objectDefs[field][type - 1], 28 bytes per object type.
     */
    private final void loadObjectDefs() {
        if (objectDefs != null) return;
        byte[] raw;
        int count = (raw = GameState.resourceStore.load("mua", -1)).length / 28;
        objectDefs = new byte[28][count];
        int pos = 0;
        for (int n = 0; n < count; n++) {
            for (int f = 0; f < 28; f++) {
                objectDefs[f][n] = raw[pos];
                pos++;
            }
            objectDefs[1][n] = (byte) passThrough(objectDefs[1][n]);
            objectDefs[2][n] = (byte) passThroughTwo(objectDefs[2][n]);
            objectDefs[25][n] = (byte) passThrough(objectDefs[25][n]);
            objectDefs[27][n] = (byte) passThroughTwo(objectDefs[27][n]);
        }
    }

    /**
     * Loads the 12 "/l" sprite sheets and spends spriteCount progress ticks while doing so. Sheets
     * 8 to 11 are always loaded. Sheets 0 to 7 are loaded only for the current tileset unless
     * keepResources is set.
     */
    private final void loadSpriteImages() {
        loadSpriteRecords();
        if (!flattenImages) compatCopy = false;
        byte tileset = levelData[2];
        int length = spriteRecords[0].length;
        // This check comes after loadSpriteRecords, so the records are reparsed even when the
        // sheets are already in memory.
        if (spriteImages != null) return;
        if (levelImages != null) levelImages = null;
        if (spriteImages == null) spriteImages = new Image[levelImageCount];
        if (compatCopy) levelImages = new Image[length];
        int perImage = spriteCount / spriteImages.length;
        int progress = 0;
        for (int img = 0; img < spriteImages.length; img++) {
            if (img < 8) {
                // Only the sheets of the current tileset are loaded unless everything is kept.
                if (keepResources || tileset == (img - 1) / 3) {
                    try {
                        Image image = GameState.loadImage(new StringBuffer().append("/l").append(img).append(".png").toString());
                        // In this mode every sprite on the sheet gets its own opaque image the
                        // size of the sprite, painted with the sheet shifted by the sprite's
                        // source position. Each sprite handled counts as one progress tick.
                        if (compatCopy) {
                            for (int s = 0; s < length; s++) {
                                if (spriteRecords[10][s] == img) {
                                    if (image != null && levelImages[s] == null && spriteRecords[2][s] != 0 && spriteRecords[3][s] != 0) {
                                        levelImages[s] = Image.createImage(spriteRecords[2][s], spriteRecords[3][s]);
                                        Graphics graphics;
                                        (graphics = levelImages[s].getGraphics()).setColor(bgRed, bgGreen, bgBlue);
                                        graphics.fillRect(0, 0, spriteRecords[2][s], spriteRecords[3][s]);
                                        graphics.drawImage(image, -spriteRecords[0][s], -spriteRecords[1][s], 20);
                                    }
                                    progress++;
                                    advanceProgress();
                                }
                            }
                        } else if (spriteImages[img] == null) {
                            if (!flattenImages) {
                                spriteImages[img] = image;
                            } else {
                                spriteImages[img] = Image.createImage(image.getWidth(), image.getHeight());
                                Graphics graphics;
                                (graphics = spriteImages[img].getGraphics()).setColor(bgRed, bgGreen, bgBlue);
                                graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
                                graphics.drawImage(image, 0, 0, 20);
                            }
                        }
                        // Short sleeps between sheets give the UI thread time to show the progress
                        // bar.
                        Thread.sleep(7L);
                    } catch (Exception ex) {}
                }
            } else {
                try {
                    if (spriteImages[img] == null) {
                        spriteImages[img] = GameState.loadImage(new StringBuffer().append("/l").append(img).append(".png").toString());
                    }
                } catch (Exception ex) {}
            }
            // Sheets handled by the per-sprite copy have already counted their ticks. All others
            // add an equal share here: spriteCount / 12 ticks per sheet.
            if (!compatCopy || img >= 8) {
                for (int k = 0; k < perImage; k++) {
                    progress++;
                    advanceProgress();
                }
            }
        }
        // Any ticks left over, from integer division or skipped sheets, are added here so the bar
        // reaches spriteCount.
        for (int k = progress; k < spriteCount; k++) {
            advanceProgress();
        }
    }

    /**
     * Loads the 16 "/u" overlay sheets into slots 0 to 15 and puts mirrored copies of the first
     * eight in slots 16 to 23, for drawSpriteFrame's mirrored parts.
     */
    private final void loadOverlayImages() {
        loadFrameTable();
        if (overlayImages != null) return;
        overlayImages = new Image[32];
        for (int i = 0; i < 16; i++) {
            Image image = null;
            boolean needed = true;
            // Sheets that markUsedSheets did not mark are left null and never loaded.
            if (neededSheets != null && !neededSheets[i]) needed = false;
            if (needed) {
                try {
                    image = GameState.loadImage(new StringBuffer().append("/u").append(i).append(".png").toString());
                } catch (Exception ex) {}
            }
            try {
                overlayImages[i] = image;
                // Mirrored copies of the first eight sheets.
                if (i < 8) {
                    // Transform 2 is the MIDP mirror transform. If the sheet failed to load, the
                    // exception is swallowed and the mirror slot stays null.
                    overlayImages[i + 16] = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), 2);
                }
            } catch (Exception ex) {}
            // Each sheet adds 45 ticks whether or not it was loaded, so the bar always advances
            // 720 in total.
            for (int k = 0; k < 45; k++) {
                advanceProgress();
            }
        }
        try {
            Thread.sleep(7L);
        } catch (Exception ex) {}
    }

    // Marks which sprite sheets the level needs and replaces objects whose sheets are missing.
    private final void markUsedSheets() {
        // With keepResources every sheet gets loaded anyway, so neededSheets stays null and the
        // level keeps its original types.
        if (keepResources) return;
        neededSheets = new boolean[16];
        boolean[] missing = new boolean[16];
        for (int i = 0; i < missing.length; i++) {
            // A sheet counts as missing when the resource store holds nothing under "u" plus its
            // number.
            if (GameState.resourceStore.size(new StringBuffer().append("u").append(i).toString()) <= 0) {
                missing[i] = true;
            }
        }
        boolean noExtraSheet = GameState.resourceStore.size("l8") <= 0;
        // The cursor walks the entity triples that follow the 9-byte header. The two increments
        // skip column and row, leaving the cursor on the type byte.
        int cursor = dataOffset;
        try {
            for (int n = 0; n < entityCount; n++) {
                cursor++;
                cursor++;
                int type = levelData[cursor];
                boolean retry = false;
                boolean replace = false;
                if (type > 0) {
                    int frame;
                    if ((frame = objectDefs[0][type - 1]) < 0) frame += 256;
                    // Inspects every part of the type's base cell frame and marks its sheet as
                    // needed. A part whose entry is null or has zero width, or whose sheet is
                    // missing, makes the entity need a replacement; so does sheet 136 when there
                    // is no "l8" resource. Sheet numbers of 16 or more throw when indexing
                    // neededSheets, and the catch skips to the next part.
                    for (int k = 0; k < cellRecords[frame].length; k += 3) {
                        int part;
                        if ((part = cellRecords[frame][2 + k]) < 0) part = -part;
                        if (part > 0) {
                            try {
                                if (frameTable[part - 1] == null) replace = true;
                                if (frameTable[part - 1][2] == 0) replace = true;
                                short sheet;
                                if ((sheet = frameTable[part - 1][6]) == 136 && noExtraSheet) replace = true;
                                neededSheets[sheet] = true;
                                if (missing[sheet]) replace = true;
                            } catch (Exception ex) {}
                        }
                    }
                    if (replace) {
                        // Types 1 to 5 fall back to type 4, and types 12 and 14 to 11 and 13. Each
                        // replacement is checked again by stepping n and the cursor back one
                        // triple. Any other type is removed by writing 0.
                        if (type < 6) {
                            type = 4;
                            retry = true;
                        } else {
                            switch (type) {
                                case 12:
                                case 14:
                                    type--;
                                    retry = true;
                                    break;
                                default:
                                    type = 0;
                                    break;
                            }
                        }
                        levelData[cursor] = (byte) type;
                    }
                }
                cursor++;
                if (retry) {
                    n--;
                    cursor -= 3;
                }
            }
        } catch (Exception ex) {}
        // Sheets 1 and 6 are always loaded, whatever the entities use.
        neededSheets[1] = true;
        neededSheets[6] = true;
    }

    /**
     * Climbing down works only with code 6000 or 2000, both of which mean the tile below is
     * flagged. The object moves down by its climb speed.
     */
    private final boolean tryClimbDown(int i) {
        if (objects[22][i] != 6000 && objects[22][i] != 2000) return false;
        objects[2][i] = objects[2][i] + objects[14][i];
        advanceClimbFrame(i);
        return true;
    }

    private final void prepareClip(Graphics graphics) {
        if (clipPending) clipPending = false;
        graphics.setClip(0, topOffset, screenWidth, visibleHeight);
    }

    /**
     * Draws the result screen over the frozen game frame. The first call sets things up: it loads
     * the background, or a 1 x 1 placeholder, and for a finished game it turns slots 1 and up into
     * drifting particles. Each paint then advances a two-stage animation. The text rows appear
     * once slideOffset reaches 64. After 9 paints (16 x 9 = 144 > 140) the slide is done and the
     * banner slides in from the right by 16 pixels per paint until bannerDone.
     */
    private final void drawResults(Graphics graphics) {
        graphics.setClip(0, topOffset, this.screenWidth, visibleHeight);
        try {
            if (resultBackground == null) {
                if (GameState.resourceStore.size("or2") > 0) {
                    if (!keepResources) overlayImages = null;
                    resultBackground = GameState.loadImage("/or2.png");
                } else {
                    resultBackground = Image.createImage(1, 1);
                }
                slideOffset = 0;
                if (gameComplete) {
                    for (int i = 1; i < objects[0].length; i++) {
                        objects[0][i] = 0;
                        objects[1][i] = Math.abs(random.nextInt() % this.screenWidth);
                        objects[2][i] = Math.abs(random.nextInt() % visibleHeight);
                        // random.nextInt() % 10 lies between -9 and 9, so the shift gives x speeds
                        // from -5 to 4. The y speed is always 2 to 11.
                        objects[13][i] = random.nextInt() % 10 >> 1;
                        objects[14][i] = 2 + Math.abs(random.nextInt() % 10);
                    }
                }
            }
            graphics.setColor(0);
            if (!gameComplete) {
                try {
                    // After a loss the player is redrawn in frame 28, after a win in frame 0.
                    objects[0][0] = 1;
                    objects[5][0] = 28;
                    if (levelClear) objects[5][0] = 0;
                    drawObject(graphics, 0);
                } catch (Exception ex) {}
            }
            int width = this.screenWidth;
            int lineH = MenuScreen.textRenderer.lineHeight();
            int gap = 1 + (lineH >> 3);
            int rowH = lineH + gap;
            int rows = statusTexts.length;
            int boxH;
            // The box holds one row per status text plus one extra row, minus the gaps. With a
            // 12-pixel line, gap = 1 + 12 / 8 = 2 and rowH = 14, so 6 rows give 14 x 6 - 2 + 14 -
            // 2 = 94. A box taller than the screen is cut to the number of whole rows that fit.
            if ((boxH = rowH * rows - gap + rowH - gap) > screenHeight) {
                rows = (boxH = screenHeight) / rowH;
            }
            graphics.setClip(0, 0, this.screenWidth, screenHeight);
            int boxY = (screenHeight - boxH) >> 1;
            if (needRedraw) {
                if (resultBackground != null && resultBackground.getWidth() > 1) {
                    graphics.drawImage(resultBackground, centerX, centerY, 3);
                }
                fillColorRect(graphics, 0, boxY, width, boxH, 0);
            }
            int labelWidth = 0;
            // Label widths from row 1 on set the column, centred as a block; row 0 is the centred
            // title.
            for (int row = 1; row < rows; row++) {
                int w = MenuScreen.textRenderer.measure(new StringBuffer().append(strings[15][row]).append(statusTexts[row]).toString());
                if (labelWidth < w) labelWidth = w;
            }
            int columnWidth = labelWidth + MenuScreen.textRenderer.measure(" :");
            int columnX = (this.screenWidth - columnWidth) >> 1;
            int row = 0;
            int textY = boxY + ((rowH - gap) >> 1);
            int titleIndex = 0;
            // The title is strings[3][0] after a loss, [1] after a cleared level and [2] when the
            // whole game is complete.
            if (levelClear) {
                titleIndex = 1;
                if (gameComplete) titleIndex++;
            }
            String label = strings[3][titleIndex];
            int textX = (this.screenWidth - MenuScreen.textRenderer.measure(label)) >> 1;
            if (slideOffset >= 64 || slideDone) {
                try {
                    while (row < rows) {
                        MenuScreen.textRenderer.draw(graphics, label, textX, textY, 20);
                        // Anchor 24 is TOP | RIGHT, so each value is right-aligned at the mirror
                        // position of its label.
                        MenuScreen.textRenderer.draw(graphics, statusTexts[row], this.screenWidth - textX, textY, 24);
                        // Reading past the end of group 15 throws, and the catch ends the row loop
                        // as well.
                        label = strings[15][++row];
                        textY += rowH;
                        textX = columnX;
                    }
                } catch (Exception ex) {}
            }
            needRedraw = true;
            if (!slideDone) {
                slideOffset += 16;
                if (slideOffset > 140) {
                    slideStart = System.currentTimeMillis();
                    slideDone = true;
                    needRedraw = true;
                    slideOffset = 0;
                    // Starting the banner offset at minus the left image's width keeps it fully
                    // off screen until it has slid in by that much.
                    if (bannerLeft != null) slideOffset = -bannerLeft.getWidth();
                }
            } else if (bannerLeft != null && bannerLeft.getHeight() < (screenHeight - boxH) >> 1) {
                int bannerY = screenHeight - ((screenHeight - boxH) >> 2) - 1;
                int minY = screenHeight - bannerLeft.getHeight();
                if (bannerY < minY) bannerY = minY;
                if (slideOffset < bannerRight.getWidth()) slideOffset += 16;
                if (slideOffset > bannerRight.getWidth()) slideOffset = bannerRight.getWidth();
                // The banner finishing its slide sets bannerDone, which lets the result keys work
                // in handlePlayerInput.
                if (slideOffset >= bannerRight.getWidth()) bannerDone = true;
                int bannerX = this.screenWidth - slideOffset;
                graphics.drawImage(bannerLeft, bannerX, bannerY, 10);
                if (flashOn && slideOffset >= bannerRight.getWidth()) {
                    graphics.drawImage(bannerMid, bannerX, bannerY, 10);
                }
                graphics.drawImage(bannerRight, bannerX + 1, bannerY, 6);
                MenuScreen.textRenderer.draw(graphics, strings[15][6], bannerX - (bannerMid.getWidth() >> 1), bannerY, 3);
            }
            if (gameComplete) {
                // Each particle is drawn with sprite 166 and wraps around the play area on both
                // axes.
                for (int i = 1; i < 20; i++) {
                    if (objects[0][i] == 0 && (objects[13][i] != 0 || objects[14][i] != 0)) {
                        drawSprite(graphics, 166, objects[1][i], objects[2][i] + topOffset);
                        objects[1][i] += objects[13][i];
                        objects[2][i] += objects[14][i];
                        if (objects[2][i] < 0) objects[2][i] += visibleHeight;
                        if (objects[2][i] > visibleHeight) objects[2][i] -= visibleHeight;
                        if (objects[1][i] < 0) objects[1][i] += this.screenWidth;
                        if (objects[1][i] > this.screenWidth) objects[1][i] -= this.screenWidth;
                    }
                }
            }
        } catch (Exception ex) {}
    }

    private static void fillColorRect(Graphics graphics, int x, int y, int width, int height, int color) {
        try {
            graphics.setColor(color);
            graphics.fillRect(x, y, width, height);
        } catch (Exception ex) {}
    }

    static void resetSubScreen() {
        subScreenActive = false;
    }

    /**
     * Makes this canvas current and starts the game thread. A Java Thread cannot be started twice,
     * so this must run only once.
     */
    final void start() {
        Display.getDisplay(AppMain.midlet).setCurrent(this);
        running = true;
        gameThread.start();
    }

    public final void hideNotify() {
        super.hideNotify();
    }

    /**
     * Converts 0 to 255 into a signed byte; for example, 200 becomes -56.
     */
    private static byte toSignedByte(int value) {
        int v = value;
        if (value > 127) v = value - 256;
        return (byte) v;
    }

    /**
     * Turns raw key codes into the game's codes. 21 and 22 are the two soft keys, 1, 2, 5 and 6
     * the directions and 20 fire, for keys that are not digits, '*' or '#'. The first call also
     * probes, once, for vendor-specific classes that change the soft-key codes.
     */
    private static int mapKey(int key) {
        int original = key;
        switch (key) {
            case -203:
            case -22:
            case -7:
            case -4:
            case 22:
                key = 22;
                break;
            case -202:
            case -21:
            case -6:
            case -1:
            case 21:
                key = 21;
                break;
            default:
                break;
        }
        // Detect device-specific soft key layouts once.
        if (deviceChecked) {
            deviceChecked = false;
            try {
                Class.forName("com.siemens.mp.media.control.VolumeControl");
                volumeControlAvailable = true;
            } catch (Exception ex) {}
            try {
                Class.forName("com.nokia.mid.ui.FullCanvas");
                fullCanvasAvailable = true;
            } catch (Exception ex) {}
            try {
                Class.forName("com.samsung.util.AudioClip");
                fullCanvasAvailable = true;
            } catch (Exception ex) {}
        }
        // On the matching devices these codes return at once, before the game-action lookup below
        // can change them.
        if (volumeControlAvailable) {
            if (original == -1) return 21;
            if (original == -4) return 22;
        }
        if (fullCanvasAvailable) {
            if (original == -6) return 21;
            if (original == -7) return 22;
        }
        // Digits (48 to 57), '*' (42) and '#' (35) keep their codes. Anything else goes through
        // the Canvas game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, and FIRE 8 becomes 20.
        if ((key != 42 & key != 35) && (key < 48 || key > 57)) {
            switch (AppMain.gameScreen.getGameAction(original)) {
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 2;
                    break;
                case 5:
                    key = 5;
                    break;
                case 6:
                    key = 6;
                    break;
                case 8:
                    key = 20;
                    break;
                default:
                    break;
            }
        }
        return key;
    }

    /**
     * Runs on the UI thread and only records the key for the game thread. Directions become the
     * keypad digits 2, 4, 6 and 8 (codes 50, 52, 54, 56), fire and the left soft key become 5
     * (53), and the right soft key becomes hashKey.
     */
    protected final void KEYPRESSED(int keyCode) {
        int key = mapKey(keyCode);
        if (subScreenActive) {
            menuScreen.handleKey(key);
            return;
        }
        if (key == 1) key = 50;
        if (key == 6) key = 56;
        if (key == 2) key = 52;
        if (key == 5) key = 54;
        if (key == 21 || key == 20) key = 53;
        if (key == 22) key = hashKey;
        boolean idle = !gameActive;
        // Menu-type keys ('*', '#', '0', fire on the idle screen, or any key while the menu is
        // open) set confirmPending, and the rest set cancelPending. run() processes input when
        // either flag is set.
        if (key == 53 && idle || key == 42 || key == hashKey || key == 48 || menuOpen) {
            confirmPending = true;
            cancelPending = false;
        } else {
            cancelPending = true;
            confirmPending = false;
        }
        keyIdle = false;
        lastKey = key;
    }

    /**
     * If the game thread has already handled the press (keyIdle), the key is cleared at once.
     * Otherwise clearing waits until after the next processInput, so a quick tap between ticks
     * still acts once.
     */
    protected final void KEYRELEASED(int keyCode) {
        if (subScreenActive) {
            menuScreen.handleKeyRelease();
            return;
        }
        if (keyIdle) {
            lastKey = 0;
            return;
        }
        keyReleasePending = true;
    }

    /**
     * Menu keys: 2 moves up, 8 moves down, and 4, 5 or 6 act on the selected row. Hidden rows are
     * skipped in the direction of travel, and the selection wraps at both ends.
     */
    private final void navigateMenu() {
        gameActive = false;
        switch (lastKey) {
            case 50:
                menuSelection--;
                // Row 3 is checked before row 2 going up, so from row 4 with both hidden the
                // selection lands on row 1.
                if (menuSelection == 3 && difficultyMax < 1) menuSelection--;
                if (menuSelection == 2 && hideVibration) menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = menuItemCount - 1;
                    return;
                }
                break;
            case 52:
            case 53:
            case 54:
                settingsDirty = true;
                switch (menuSelection) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        GameState.soundOn = !GameState.soundOn;
                        if (!GameState.soundOn) {
                            stopSounds();
                        }
                        saveGame();
                        break;
                    case 2:
                        GameState.vibrateOn = !GameState.vibrateOn;
                        saveGame();
                        break;
                    case 3:
                        difficulty++;
                        // The left key moves difficulty down by one: it is incremented and then
                        // reduced by 2. Values outside 0 to difficultyMax wrap to the other end.
                        if (lastKey == 52) difficulty -= 2;
                        if (difficulty > difficultyMax) difficulty = 0;
                        if (difficulty < 0) difficulty = difficultyMax;
                        saveGame();
                        break;
                    case 4:
                        // Save slot 0 means no checkpoint. The level then restarts from
                        // GameState.level.
                        GameState.saveSlot = 0;
                        saveGame();
                        restartLevel();
                        menuOpen = false;
                        break;
                    case 5:
                        saveCheckpoint();
                        levelComplete = false;
                        menuOpen = false;
                        gameActive = true;
                        openMenuScreen();
                        break;
                    case 6:
                        saveCheckpoint();
                        // Ending the run loop makes run() save, release the sounds and quit the
                        // application.
                        running = false;
                        return;
                    default:
                        break;
                }
                needRedraw = true;
                break;
            case 56:
                menuSelection++;
                if (menuSelection == 2 && hideVibration) menuSelection++;
                if (menuSelection == 3 && difficultyMax < 1) menuSelection++;
                if (menuSelection >= menuItemCount) {
                    menuSelection = 0;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Applies lastKey once per handled press, in priority order: debug keys, the result screen,
     * pause and menu toggles, then player movement. Setting keyIdle tells KEYRELEASED that the
     * press has been consumed.
     */
    private final void handlePlayerInput() {
        keyIdle = true;
        if (MenuScreen.debugOverlay) {
            if (lastKey == 55 && gameActive) {
                // Debug: key 7 drops a type 6 object at the player's column from the top of the
                // world.
                spawnObject(6, objects[1][0], 0);
                lastKey = 0;
            }
            if (lastKey == 49) {
                lastKey = 0;
                debugMultiplier++;
                if (debugMultiplier >= debugMulLimit) {
                    debugMultiplier = 0;
                }
                System.out.println(new StringBuffer().append("mul=").append(debugMultiplier).toString());
            }
            if (lastKey == 51) {
                lastKey = 0;
                debugMultiplier = -1;
            }
        }
        if (resultScreen) {
            // After the banner, fire or '#' either goes to the menu screen, for a finished game
            // with credits mode on, or calls restartLevel. That loads GameState.level, which was
            // already advanced after a win.
            if (bannerDone && (lastKey == 53 || lastKey == hashKey)) {
                if (levelClear) {
                    if (!levelComplete) {
                        openMenuScreen();
                        MenuScreen.creditsMode = gameComplete;
                        return;
                    }
                    restartLevel();
                } else {
                    restartLevel();
                }
            }
            return;
        }
        // '*' toggles pause, fire leaves pause, and '#' leaves pause or else toggles the menu.
        if (lastKey == 42) pauseMode = !pauseMode;
        if (pauseMode && lastKey == 53) pauseMode = false;
        if (lastKey == hashKey) {
            if (pauseMode) {
                pauseMode = false;
                return;
            }
            menuOpen = !menuOpen;
        }
        if (menuOpen) {
            navigateMenu();
            return;
        }
        needRedraw = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;
        switch (lastKey) {
            case 50:
                up = true;
                break;
            case 52:
                left = true;
                break;
            case 53:
                fire = true;
                break;
            case 54:
                right = true;
                break;
            case 56:
                down = true;
                break;
            default:
                break;
        }
        switch (lastKey) {
            // Keys 1, 3, 7 and 9 give diagonal moves.
            case 49:
                left = true;
                up = true;
                break;
            case 51:
                right = true;
                up = true;
                break;
            case 55:
                left = true;
                down = true;
                break;
            case 57:
                right = true;
                down = true;
                break;
            default:
                break;
        }
        // Free camera look.
        if (pauseMode) {
            if (left) cameraX -= 10;
            if (right) cameraX += 10;
            if (up) cameraY -= 10;
            if (down) cameraY += 10;
            return;
        }
        if (objects == null) return;
        loadObjectType(0);
        // The player moves only while alive, not dying (frame below deathStart) and with non-zero
        // health.
        if (objects[0][0] > 0 && objects[5][0] < deathStart && objects[12][0] != 0) {
            if (left) {
                objects[4][0] = 1;
                moveLeft(0);
            }
            if (right) {
                objects[4][0] = 0;
                moveRight(0);
            }
            if (freeMove) {
                if (up) objects[2][0] = objects[2][0] - objects[13][0];
                if (down) {
                    objects[8][0] = -1;
                    objects[5][0] = jumpStart;
                    objects[2][0] = objects[2][0] + objects[13][0];
                }
            } else {
                // Up first tries to climb. Otherwise the player jumps if standing on ground, and
                // the key is cleared on release so holding it does not start another jump.
                if (up && !tryClimbUp(0) && updateGrounded(0)) {
                    updateJump(0);
                    keyReleasePending = true;
                }
                if (down && !tryClimbDown(0)) {
                    // Setting the recorded x to -1 makes updateObject treat the player as having
                    // moved, so it does not replace the crouch frame with the idle animation.
                    objects[8][0] = -1;
                    if (objects[5][0] < attackStart) objects[5][0] = 2;
                    loadObjectType(0);
                }
            }
            if (fire && objects[5][0] < attackStart) {
                attackMode = 0;
                objects[8][0] = -1;
                objects[5][0] = attackStart;
                playSoundEffect(0);
            }
        }
        // Key 0 selects the heavy attack (attackMode 1) even while the player's other controls are
        // locked.
        if (lastKey == 48 && objects[5][0] < attackStart) {
            attackMode = 1;
            objects[8][0] = -1;
            objects[5][0] = attackStart;
            playSoundEffect(0);
        }
    }

    private final void processInput() {
        // Keys held past their release (keyReleasePending) are cleared only after being applied
        // once here.
        handlePlayerInput();
        if (keyReleasePending) {
            lastKey = 0;
            keyReleasePending = false;
        }
    }

    private static int passThrough(int value) {
        return value;
    }

    private static int passThroughTwo(int value) {
        return value;
    }

    // Keeps the player inside the scroll margins of the view.
    private final void checkBounds() {
        int margin = this.scrollMargin;
        int rightEdge = screenWidth - this.scrollMargin;
        int left;
        int right = (left = objects[1][0] - cameraX) + 20;
        for (int n = 0; (left < margin || right > rightEdge) && n < 20; right = (left = objects[1][0] - cameraX) + 20, n++) {
            if (left < margin) moveLeftStep();
            if (right > rightEdge) moveRightStep();
        }
        int bottomEdge = visibleHeight - 20;
        int top;
        int bottom = (top = objects[2][0] - cameraY) + 20;
        for (int n = 0; (top < 20 || bottom > bottomEdge) && n < 20; bottom = (top = objects[2][0] - cameraY) + 20, n++) {
            if (top < 20) moveUpStep();
            if (bottom > bottomEdge) moveDownStep();
        }
    }

    // Moves a bullet that belongs to the owner's type onto a sprite part.
    private final void moveBulletToPart(int owner, int part, int offX, int offY, int extra) {
        // The part position arrives in screen coordinates; adding the camera turns it into world
        // coordinates.
        int worldX = offX + cameraX;
        int worldY = offY + cameraY;
        int ownerId = objects[0][owner];
        for (int b = 0; b < bulletSlots; b++) {
            // The first bullet whose owner type equals this object's type is moved, so objects of
            // the same type share that lookup. Slot 0 never moves bullets here.
            if (owner > 0 && bullets[10][b] == ownerId) {
                bullets[1][b] = worldX;
                bullets[2][b] = worldY;
                bullets[14][b] = 0;
                short size = frameTable[part - 1][2];
                int life;
                // The hit box takes the part's size. The extra value adjusts the height, which is
                // kept at least 1, and the stored centre is offset by half the size.
                if ((life = frameTable[part - 1][3] + extra) < 1) life = 1;
                bullets[5][b] = size;
                bullets[6][b] = life;
                bullets[11][b] = size >> 1;
                bullets[12][b] = life >> 1;
                bullets[1][b] = worldX + bullets[11][b];
                bullets[2][b] = worldY + bullets[12][b];
                return;
            }
        }
    }

    /**
     * Always reports success, so loadLevel always places the level's entities.
     */
    private static boolean loadSavedState() {
        GameState.reset();
        return true;
    }

    /**
     * Advances every used moving slot for one tick. The player's kills are registered first, then
     * jump steps, then AI for other slots, and gravity runs only for objects near the player or
     * otherwise exempt from the distance check. Objects placed above the world (negative y) do not
     * fall: every 3.5 s they spawn a new object of their own type at their column.
     */
    private final void updateObjects() {
        boolean spawnEnemy = false;
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) > lastSpawnTime + 3500L) {
            lastSpawnTime = nowMillis;
            spawnEnemy = true;
        }
        slowTick = false;
        if (nowMillis > lastStepTime + 510L) {
            lastStepTime = nowMillis;
            slowTick = true;
        }
        int playerX = objects[1][0];
        int playerY = objects[2][0];
        int firstIndex = 0;
        // With freeMove the player's slot is left out of gravity.
        if (freeMove) firstIndex = 1;
        for (int i = 0; i < maxObjects; i++) {
            if (objects[0][i] != 0) {
                loadObjectType(i);
                // Objects whose health reached 0 during the last tick start their death sequence
                // here.
                if (objects[12][i] <= 0 && objects[0][i] > 0 && objects[5][i] < deathStart) {
                    killEntity(i, false);
                }
                if (objects[0][i] > 0) {
                    if (objects[3][i] > 0) {
                        if (!isOnLadder(i)) {
                            updateJump(i);
                        } else {
                            objects[3][i] = 0;
                        }
                    }
                    if (i > 0) updateEnemyAi(i);
                }
                if (objects[3][i] <= 0 && i >= firstIndex &&
                    (Math.abs(objects[1][i] - playerX) < viewRangeX &&
                     Math.abs(objects[2][i] - playerY) < viewRangeY ||
                     ignoreDistance || !isGrounded(i) || objects[18][i] > 0 || GameState.level < 1)) {
                    if (objects[2][i] < 0) {
                        if (spawnEnemy) spawnObject(objects[0][i], objects[1][i], 0);
                    } else {
                        updateGravity(i);
                    }
                }
                // Idle and landing animations run for every used slot, whether or not gravity was
                // applied.
                updateObject(i);
            }
        }
        // Called for its side effect: it clears recentlyHit once 2300 ms have passed.
        isRecentlyHit(false);
    }

    /**
     * Prepares GameState.level for play. It resets the screen state and parses the level's bytes
     * from the shared level data when needed. It then rebuilds the grids and object tables,
     * releases images when the tileset changes, loads the definitions and images with a progress
     * bar, places the entities, and sets up the intro wait and the fade.
     */
    private void loadLevel() {
        levelAttempts++;
        boolean levelChanged = GameState.level != loadedLevel;
        // The AI and gravity range is always at least a screen plus 10 pixels.
        if (viewRangeX < screenWidth + 10) viewRangeX = screenWidth + 10;
        if (viewRangeY < screenHeight + 10) viewRangeY = screenHeight + 10;
        loadProgress = 0;
        progressValue = 0;
        clampCameraY = true;
        levelComplete = false;
        settingsDirty = true;
        resultScreen = false;
        slideDone = false;
        bannerDone = false;
        levelClear = false;
        gameComplete = false;
        resultBackground = null;
        neededSheets = null;
        needRedraw = false;
        menuOpen = false;
        if (stats != null) {
            for (int i = 2; i < stats.length; i++) stats[i] = 0;
        }
        if (statusTexts != null) {
            for (int i = 2; i < stats.length; i++) statusTexts[i] = ":00";
        }
        needRedraw = false;
        visibleHeight = screenHeight;
        topOffset = 0;
        columnsVisible = screenWidth / 20;
        rowsVisible = visibleHeight / 20;
        tilesAcross = columnsVisible;
        tilesDown = rowsVisible;
        // A partial tile at the edge needs one more column or row: 176 / 20 = 8 tiles cover 160
        // pixels, so 9 are drawn.
        if (columnsVisible * 20 < screenWidth) tilesAcross = columnsVisible + 1;
        if (rowsVisible * 20 < visibleHeight) tilesDown = rowsVisible + 1;
        loadSpriteRecords();
        if (levelChanged || levelData == null || cellTypes == null || occupancy == null) {
            if (!keepResources) overlayImages = null;
            levelData = null;
            byte first = 0;
            int attempts = 0;
            if (rawLevel == null) {
                // Retries until the level data starts with a non-zero byte, making up to 99
                // attempts 17 ms apart. Each attempt loads "ll" first and falls back to "lm" when
                // its first byte is not positive.
                for (; first == 0 && ++attempts < 100; first = rawLevel[0]) {
                    rawLevel = GameState.resourceStore.load("ll", -1);
                    try {
                        Thread.sleep(17L);
                    } catch (Exception ex) {}
                    if (rawLevel[0] > 0) break;
                    rawLevel = GameState.resourceStore.load("lm", -1);
                }
            }
            // Levels are separated by runs of zero triples; find the current one.
            int levelLength = 1024;
            int levelIndex;
            if ((levelIndex = GameState.level - 1) < 0) levelIndex = 0;
            int levelStart = 0;
            int currentIndex = 0;
            boolean inSpawns = false;
            boolean gapSeen = false;
            int sectionStart = 0;
            for (int k = 0; k < rawLevel.length; k += 3) {
                // A zero triple at least dataOffset bytes into the level marks a gap. The next
                // non-zero triple starts a new section: the block list after the entities, or the
                // next level after the blocks. For level 1 with four entity triples ending at byte
                // 21, one zero triple and blocks from byte 24, entityCount = (24 - 0 - 9) / 3 = 5.
                // The zero triple is counted, and initEntities skips it because its type is 0.
                if (rawLevel[k] == 0 && rawLevel[k + 1] == 0 && rawLevel[k + 2] == 0) {
                    if (k - sectionStart >= dataOffset) gapSeen = true;
                } else if (gapSeen) {
                    if (inSpawns) {
                        if (currentIndex == levelIndex) levelLength = k - levelStart;
                        inSpawns = false;
                        if (++currentIndex == levelIndex) levelStart = k;
                        sectionStart = k;
                    } else {
                        if (currentIndex == levelIndex) entityCount = (k - levelStart - dataOffset) / 3;
                        inSpawns = true;
                    }
                    gapSeen = false;
                }
            }
            // If the wanted level is still current at the end, it is the last one: its length runs
            // to the end of the data and maxLevelCap becomes the number of levels found.
            if (currentIndex == levelIndex) {
                levelLength = rawLevel.length - levelStart;
                currentIndex++;
                maxLevelCap = currentIndex;
            }
            loadObjectDefs();
            maxObjectsWithExtra = entityCount + 2;
            // Slot 0 is reserved for the player; each entity of a non-static type (flag 0x80
            // clear) adds one moving slot.
            maxObjects = 1;
            int cursor = levelStart + dataOffset;
            for (int k = 0; k < entityCount; k++) {
                try {
                    if (rawLevel[cursor + 2] > 0 && (objectDefs[26][rawLevel[cursor + 2] - 1] & 0x80) == 0) {
                        maxObjects++;
                    }
                } catch (Exception ex) {}
                cursor += 3;
            }
            // What remains after the header and the entity triples is the block triples; a 9-byte
            // header is 3 triples.
            blockCount = levelLength / 3 - entityCount - dataOffset / 3;
            levelData = new byte[levelLength];
            for (int k = 0; k < levelLength; k++) {
                levelData[k] = rawLevel[levelStart];
                levelStart++;
            }
            if (!keepResources) rawLevel = null;
            mapWidthTiles = unsigned(levelData[0]);
            mapHeightTiles = unsigned(levelData[1]);
            topRed = unsigned(levelData[3]);
            topGreen = unsigned(levelData[4]);
            topBlue = unsigned(levelData[5]);
            bottomRed = unsigned(levelData[6]);
            bottomGreen = unsigned(levelData[7]);
            bottomBlue = unsigned(levelData[8]);
            try {
                // The background colour is the average of the top and bottom colours; for example,
                // 0 and 255 give 127.
                bgRed = (topRed + bottomRed) / 2;
                bgGreen = (topGreen + bottomGreen) / 2;
                bgBlue = (topBlue + bottomBlue) / 2;
            } catch (Exception ex) {}
            // The world has one more tile than the stored size, which matches the size of the grid
            // arrays.
            worldWidth = (mapWidthTiles + 1) * 20;
            worldHeight = (mapHeightTiles + 1) * 20;
            maxCameraX = worldWidth - screenWidth;
            maxCameraY = worldHeight - visibleHeight;
            cellTypes = new byte[mapWidthTiles + 1][mapHeightTiles + 1];
            if (loadedTileset != levelData[2]) blockData = null;
            loadLevelBlocks();
        }
        // Occupancy, objects and bullets are rebuilt on every load, including restarts of the same
        // level.
        occupancy = new byte[mapWidthTiles + 1][mapHeightTiles + 1];
        objects = new int[25][maxObjectsWithExtra + 1];
        bullets = new int[18][bulletSlots + 1];
        // A new tileset releases all images and shows the splash while they load again.
        if (!keepResources && loadedTileset != levelData[2]) {
            spriteImages = null;
            levelImages = null;
            if (!keepResources) overlayImages = null;
            System.gc();
            try {
                Thread.sleep(33L);
            } catch (Exception ex) {}
            splashPending = true;
        } else {
            requestFullRedraw();
        }
        if (GameState.level != loadedLevel && !keepResources) overlayImages = null;
        if (spriteImages == null) overlayImages = null;
        loadedTileset = levelData[2];
        loadSpriteRecords();
        initProgress();
        loadFrameTable();
        loadCellRecords();
        loadObjectDefs();
        markUsedSheets();
        itemCounts = new byte[1][itemSlotCount + 1];
        collectiblesLeft = 0;
        if (GameState.level < 1) {
            initEntities();
        } else if (loadSavedState()) {
            initEntities();
        }
        for (int k = 0; k < maxObjectsWithExtra; k++) {
            if (objects[0][k] == 7) collectiblesLeft++;
        }
        // The camera starts on the player's position; the next update clamps it to the map.
        cameraX = objects[1][0];
        cameraY = objects[2][0];
        if (!keepResources) blockData = null;
        loadSpriteImages();
        try {
            Thread.sleep(7L);
        } catch (Exception ex) {}
        loadOverlayImages();
        neededSheets = null;
        try {
            Thread.sleep(7L);
        } catch (Exception ex) {}
        // If nothing had to load, the bar is given the screen width as its total and the intro
        // wait is forced, so the level still gets an intro screen.
        if (progressTotal <= 0) {
            loadProgress = 0;
            progressTotal = screenWidth;
            levelChanged = true;
        }
        // Fills the rest of the bar so it always ends full.
        while (loadProgress < progressTotal) {
            advanceProgress();
        }
        if (footerImage == null) {
            try {
                footerImage = GameState.loadImage("/ar.png");
            } catch (Exception ex) {}
        }
        startTime = System.currentTimeMillis();
        // The completion check waits about one second more after the start.
        lastMoveTime = startTime + 999L;
        loadedLevel = GameState.level;
        if (!subScreenActive && levelChanged) {
            waitingForKey = true;
        } else {
            needRedraw = true;
        }
        // The black bars start at half the screen height each and close in over the next frames.
        fadeAmount = centerY;
    }

    /**
     * Returns the collision value (spriteRecords row 6) of the tile in a cell. It returns 0 for
     * cells outside the grid, because the exception is caught. A non-zero value means solid, and
     * probeCollision adds value - 1 pixels to the cell's top to get the surface.
     */
    private final byte getCellType(int col, int row) {
        byte type = 0;
        try {
            int tile;
            if ((tile = cellTypes[col][row]) < 0) tile += 256;
            type = (byte) spriteRecords[6][tile];
        } catch (Exception ex) {}
        return type;
    }

    /**
     * Hands control to MenuScreen. run() and paint() switch to it once subScreenActive is set.
     * Unless the menu continues the current game, the game stops and the level goes to 0, the
     * attract level.
     */
    private final void openMenuScreen() {
        menuOpen = false;
        topOffset = 0;
        visibleHeight = screenHeight;
        resultBackground = null;
        if (!keepResources) overlayImages = null;
        if (settingsDirty) saveGame();
        if (!MenuScreen.continueGame && allowReturn) {
            gameActive = false;
            GameState.level = 0;
        }
        if (menuScreen == null) {
            menuScreen = new MenuScreen(this);
        } else {
            MenuScreen.attach(this);
        }
        subScreenActive = true;
    }

    /**
     * The three toggles run at 233, 333 and 433 ms, so effects tied to them blink at different
     * rates.
     */
    private final void updateBlinkTimer() {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) < lastBlinkTime + 233L) return;
        lastBlinkTime = nowMillis;
        blinkOn = !blinkOn;
    }

    private final void updatePulseTimer() {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) < lastPulseTime + 333L) return;
        lastPulseTime = nowMillis;
        pulseOn = !pulseOn;
    }

    private final void updateSlowPulse() {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) < lastSlowPulseTime + 433L) return;
        lastSlowPulseTime = nowMillis;
        slowPulseOn = !slowPulseOn;
    }

    /**
     * flashFrame cycles 0 to 6 on every call, and flashOn flips at most once every 88 ms.
     */
    private final void updateFlash() {
        long nowMillis = System.currentTimeMillis();
        flashTime = nowMillis;
        flashFrame++;
        if (flashFrame > 6) flashFrame = 0;
        if (nowMillis >= lastFlashTime + 88L) {
            lastFlashTime = nowMillis;
            flashOn = !flashOn;
        }
    }

    /**
     * Cycles blinkState through -1, 1 and 0, holding each of the first two for 77 ms. The 0 state
     * lasts the player's health times 10 ms, so health 50 rests for 500 ms: the HUD icon bobs
     * faster as health drops.
     */
    private final void updateBlinkState() {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) > nextBlinkTime) {
            long delay = 77L;
            switch (blinkState) {
                case -1:
                    blinkState = 1;
                    break;
                case 1:
                    blinkState = 0;
                    delay = 1000L;
                    if (objects != null) delay = objects[12][0] * 10;
                    break;
                default:
                    blinkState = -1;
                    break;
            }
            nextBlinkTime = nowMillis + delay;
        }
    }

    private final void updateAnimPhase() {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) - lastAnimTime < 128L) return;
        lastAnimTime = nowMillis;
        animPhase++;
        if (animPhase > 3) animPhase = 0;
    }

    /**
     * Steps through the walk frames and wraps; with walkStart 1 and 4 frames the sequence is 1, 2,
     * 3, 4, 1. A frame outside the range restarts at walkStart, and attack or later frames are
     * left alone.
     */
    private final void advanceWalkFrame(int i) {
        if (isOnLadder(i)) {
            advanceClimbFrame(i);
            return;
        }
        int frame = objects[5][i];
        frame++;
        if (frame < walkStart) frame = walkStart;
        if (frame >= walkStart + walkFrameCount) frame = walkStart;
        if (objects[5][i] < attackStart) objects[5][i] = frame;
    }

    private final void advanceClimbFrame(int i) {
        int frame = objects[5][i];
        frame++;
        if (frame < climbStart || frame >= climbStart + climbFrameCount) frame = climbStart;
        if (objects[5][i] < attackStart) objects[5][i] = frame;
    }

    /**
     * Runs an object's idle behaviour. An object whose position matches its last recorded one is
     * standing: on a ladder it holds a climb frame, after a jump it plays out the landing frames,
     * and otherwise it loops its stand animation and may fire. A moved object only records its new
     * position, so idle behaviour starts on the first tick it stays still.
     */
    private final void updateObject(int i) {
        // Frame 2 is the player's crouch pose, which this method must not overwrite.
        if (i == 0 && objects[5][i] == 2) return;
        if (objects[0][i] > 0) {
            loadObjectType(i);
            if (objects[5][i] < attackStart && objects[12][i] != 0) {
                if (objects[3][i] <= 0 && objects[1][i] == objects[8][i] && objects[2][i] == objects[9][i]) {
                    if (isGrounded(i)) {
                        if (isOnLadder(i) && i < maxObjects) {
                            if (objects[5][i] < climbStart) objects[5][i] = climbStart;
                            if (objects[5][i] >= climbStart + climbFrameCount && objects[5][i] < attackStart) {
                                objects[5][i] = climbStart;
                            }
                            if (objects[3][i] > 0) objects[3][i] = 0;
                            return;
                        }
                        if (objects[5][i] >= jumpStart && objects[5][i] < jumpStart + jumpFrameCount - 1) {
                            objects[5][i]++;
                        } else {
                            if (objects[5][i] >= standStart && objects[5][i] < standStart + standFrameCount) {
                                // Most idle animations advance on slowTick; type 16 advances every
                                // call. Type 7 stays on its frame half of the time.
                                if (slowTick || objects[0][i] == 16) {
                                    objects[5][i]++;
                                    if (objects[0][i] == 7 && randomPercent() < 50) objects[5][i]--;
                                }
                                if (objects[5][i] >= standStart + standFrameCount) objects[5][i] = standStart;
                                // Type 22's hit box height depends on its idle frame: 45 from
                                // frame 2 on, else 25.
                                if (objects[0][i] == 22) {
                                    if (objects[5][i] >= 2) {
                                        objects[11][i] = 45;
                                    } else {
                                        objects[11][i] = 25;
                                    }
                                }
                            } else {
                                objects[5][i] = standStart;
                            }
                            if (objects[0][i] > 0 && (objectDefs[26][objects[0][i] - 1] & 1) != 0) {
                                fireObject(i, true);
                            }
                            switch (objects[0][i]) {
                                case 16:
                                    fireObject(i, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    objects[8][i] = objects[1][i];
                    objects[9][i] = objects[2][i];
                }
            }
            if (objects[0][i] == 20) checkObjectCollision(i, 0);
        }
    }

    private final void updateStateTimer() {
        long nowMillis = System.currentTimeMillis();
        slowTick = false;
        if (nowMillis > lastFastStepTime + 155L) {
            lastFastStepTime = nowMillis;
            slowTick = true;
        }
    }

    /**
     * Moves an object horizontally by up to distance pixels and returns the signed distance moved.
     * It advances in steps of 4, or 2 for the player, and tests each step with canMoveTo at a
     * look-ahead point getStepSize pixels beyond the object. For the player a 5-pixel move goes 2,
     * 2, then 1, the last step shrinking to fit. When a multi-pixel step is blocked it falls back
     * to 1-pixel steps, and a blocked 1-pixel step ends the move.
     */
    private final int moveHorizontal(int i, int distance) {
        if (distance == 0) return 0;
        int remaining = distance;
        int maxStep = 4;
        if (i == 0) maxStep = 2;
        int absDistance = distance;
        if (distance < 0) absDistance = -absDistance;
        if (maxStep > absDistance) maxStep = absDistance;
        int stepSize = maxStep;
        int offset = getStepSize(i);
        int moved = 0;
        if (remaining < 0) {
            maxStep = -maxStep;
            remaining = -remaining;
            offset = -offset;
        }
        for (int k = 0; k < remaining; k += stepSize) {
            if (stepSize > 1 && k > remaining - stepSize) {
                stepSize = 1;
                if (maxStep < 0) maxStep = -1;
                else maxStep = 1;
            }
            if (canMoveTo(i, objects[1][i] + offset + maxStep, objects[2][i])) {
                objects[1][i] += maxStep;
                moved += maxStep;
            } else {
                if (stepSize <= 1) return moved;
                k -= stepSize;
                stepSize = 1;
                if (maxStep < 0) maxStep = -1;
                else maxStep = 1;
            }
        }
        return moved;
    }

    private final void moveLeft(int i) {
        // The movement actually made is stored as the horizontal speed, which updateGravity reuses
        // as air drift.
        int moved = moveHorizontal(i, -objects[13][i]);
        objects[4][i] = 1;
        objects[6][i] = moved;
        advanceWalkFrame(i);
    }

    private final void moveRight(int i) {
        int moved = moveHorizontal(i, objects[13][i]);
        objects[4][i] = 0;
        objects[6][i] = moved;
        advanceWalkFrame(i);
    }

    /**
     * Walks enemies of types 1 to 5 toward a player who is within 40 pixels vertically. It tries
     * attacks, turns around when the player is more than 30 pixels behind, and turns when blocked.
     * In the attract level the camera position stands in for the player.
     */
    private final void updateEnemyAi(int i) {
        int playerX = objects[1][0];
        int playerY = objects[2][0];
        if (GameState.level < 1) {
            playerX = cameraX;
            playerY = cameraY;
        }
        loadObjectType(i);
        if (objects[0][i] < 6 && objects[0][i] > 0 && objects[5][i] < attackStart &&
            (Math.abs(objects[1][i] - playerX) < viewRangeX &&
             Math.abs(objects[2][i] - playerY) < viewRangeY ||
             ignoreDistance || objects[18][i] > 0 || GameState.level < 1)) {
            boolean acted = false;
            boolean charge = false;
            boolean inRange = false;
            if (objects[0][0] > 0) {
                // After the sign flip, a positive dist means the player is ahead in the facing
                // direction; for an enemy facing left, for example, dist = enemy x - player x.
                int dist = objects[1][i] - playerX;
                int vert = objects[2][i] - playerY;
                if (objects[4][i] <= 0) dist = -dist;
                if (Math.abs(vert) < 40) {
                    if (dist <= screenWidth) {
                        // Beyond 20 pixels ahead the enemy keeps walking. From 11 to 20 it stops
                        // but counts as in range. An attack is tried, 53% of the time, only while
                        // the enemy has been visible (objects[18] above 0).
                        if (dist > 10) {
                            if (dist > 20) {
                                if (objects[4][i] > 0) moveLeft(i);
                                else moveRight(i);
                                acted = true;
                                if (dist > 40 && objects[0][i] == 104) charge = true;
                            }
                            inRange = true;
                            if (objects[18][i] > 0 && randomPercent() < 53) {
                                tryAttack(i, charge);
                            }
                        } else {
                            // A player 10 pixels ahead or less, or behind, does not stop the walk;
                            // only the check below turns the enemy.
                            if (objects[4][i] > 0) moveLeft(i);
                            else moveRight(i);
                            acted = true;
                        }
                    }
                    if (-dist > 30) {
                        objects[4][i]++;
                        if (objects[4][i] > 1) objects[4][i] = 0;
                        objects[6][i] = -objects[6][i];
                        acted = false;
                    }
                }
            }
            // Type 5 keeps walking whenever it is grounded and either has already moved or is out
            // of range.
            if (objects[0][i] == 5 && isGrounded(i) && (acted || !inRange)) {
                if (objects[4][i] > 0) moveLeft(i);
                else moveRight(i);
                acted = true;
            }
            // Turn around when blocked.
            if (!inRange && acted && objects[8][i] == objects[1][i] &&
                objects[9][i] == objects[2][i] && isGrounded(i)) {
                objects[4][i]++;
                if (objects[4][i] > 1) objects[4][i] = 0;
                objects[6][i] = -objects[6][i];
                if (objects[4][i] > 0) moveLeft(i);
                else moveRight(i);
            }
        }
        isRecentlyHit(false);
    }

    /**
     * Stamps the level's block triples into cellTypes. Tileset 0 stores block numbers offset by 1
     * and other tilesets by 87; value 90 in tileset 1, for example, selects block 3. Value 0
     * places nothing, and an exception stops the loop quietly.
     */
    private final void loadLevelBlocks() {
        int index = dataOffset + entityCount * 3;
        try {
            for (int n = 0; n < blockCount; n++) {
                byte blockX = levelData[index];
                index++;
                byte blockY = levelData[index];
                index++;
                int value = unsigned(levelData[index]);
                index++;
                if (levelData[2] > 0) {
                    if (value > 0) loadBlock(value - 87, blockX, blockY);
                } else if (value > 0) {
                    loadBlock(value - 1, blockX, blockY);
                }
            }
        } catch (Exception ex) {}
    }

    private final boolean isFacingRight(int i) {
        // Row 4 at 0 or below means facing right; moveLeft sets it to 1.
        if (objects[4][i] <= 0) return true;
        return false;
    }

    /**
     * Draws exactly one kind of screen per call: the splash or loading message, the menu screen on
     * its own, the loading bar, or the game frame with the pause menu, results, footer and debug
     * timing layered over it. The menu screen drawn over an active game comes last, outside the
     * main try.
     */
    public final void paint(Graphics graphics) {
        if (initializing) return;
        try {
            // A full redraw request shows only the splash (or the loading message when images are
            // off) and returns, so the game frame waits for the next paint.
            if (needFullRedraw) {
                if (imagesLoaded) {
                    splashPending = true;
                } else {
                    try {
                        MenuScreen.drawMessage(graphics, strings[1][5], false);
                    } catch (Exception ex) {}
                }
            }
            if (splashPending) {
                try {
                    MenuScreen.drawSplash(graphics);
                } catch (Exception ex) {}
            }
            if (needFullRedraw || splashPending) {
                needFullRedraw = false;
                splashPending = false;
                return;
            }
            if (subScreenActive && !gameActive) {
                try {
                    menuScreen.draw(graphics);
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            if (quit) return;
            if (drawingProgress) {
                drawProgressBar(graphics, true);
                return;
            }
            // The game frame is redrawn only while needRedraw is set. Menu and result overlays are
            // drawn over whatever the canvas already holds.
            if (needRedraw) drawFrame(graphics);
            if (menuOpen) drawMenu(graphics);
            if (resultScreen) drawResults(graphics);
            if (slideDone) prepareClip(graphics);
            if (bannerDone) drawFooter(graphics);
            if (MenuScreen.debugOverlay) {
                MenuScreen.textRenderer.draw(graphics, new StringBuffer().append("").append(frameTime).toString(), 1,
                    screenHeight - 1 - MenuScreen.textRenderer.lineHeight(), 20);
            }
        } catch (Exception ex) {}
        if (subScreenActive && gameActive) {
            try {
                menuScreen.draw(graphics);
            } catch (Exception ex) {}
        }
    }

    // Returns {y, groundY, column, row, collisionType} for a position.
    private final int[] probeCollision(int x, int y) {
        // The ground column uses the object's centre, (x + 10) / 20. If the cell at the object's
        // row is not solid, the probe drops one row and lowers the reference height by 20, and it
        // can drop once more. groundY = row * 20 + surface - height, where surface is cellValue -
        // 1, or 40 when no solid cell was found. For y = 45 (row 2) over an empty cell with a
        // solid value 5 below it: height 0 and surface 4 give groundY 44, so the 20-pixel box
        // rests 4 pixels into row 3.
        int[] result;
        (result = new int[5])[1] = 1;
        try {
            int col = (x + 10) / 20;
            int row = y / 20;
            result[2] = col;
            result[3] = row;
            int rem = y - row * 20;
            int groundTileType = 0;
            int height = 20;
            int rowProbe = row;
            int rowBelow = row;
            int belowTileType = 0;
            int aboveTileType = 0;
            if (row > 0 && row - 1 <= mapHeightTiles) {
                aboveTileType = cellTypes[col][row - 1];
            }
            if (rowProbe <= mapHeightTiles) {
                if (getCellType(col, rowProbe) <= 0) {
                    rowProbe++;
                    rowBelow++;
                    height -= 20;
                }
                try {
                    belowTileType = cellTypes[col][rowBelow];
                } catch (Exception ex) {}
            }
            if (rowProbe <= mapHeightTiles && getCellType(col, rowProbe) <= 0) {
                rowProbe++;
                height -= 20;
            }
            byte cellValue = 0;
            if (rowProbe <= mapHeightTiles) {
                cellValue = getCellType(col, rowProbe);
                groundTileType = cellTypes[col][rowProbe];
            }
            if (belowTileType < 0) belowTileType += 256;
            if (aboveTileType < 0) aboveTileType += 256;
            if (groundTileType < 0) groundTileType += 256;
            int surface = cellValue - 1;
            if (cellValue <= 0) surface = 40;
            jumpBlocked = false;
            result[4] = groundTileType;
            int groundY = row * 20 + surface - height;
            // Climb codes: 2000 when the tile in the reference row below is flagged in row 8.
            // Adding 4000 gives 4000 when only the tile above is flagged. It gives 6000 when the
            // tile below is flagged and either the tile above is flagged too or the object is at
            // least 5 pixels into its cell.
            if (spriteRecords[8][belowTileType] == 1) result[4] = 2000;
            if (spriteRecords[8][aboveTileType] == 1 || result[4] == 2000 && rem >= 5) {
                if (result[4] < 2000) result[4] = 0;
                result[4] += 4000;
            }
            result[0] = y;
            result[1] = groundY;
        } catch (Exception ex) {}
        return result;
    }

    private final int[] probeAtObject(int i) {
        return probeCollision(objects[1][i], objects[2][i]);
    }

    /**
     * Frees a bullet slot. Bullets dealing 100 or more damage explode on their first deactivation,
     * through spawnEffect, and shake the camera with radius 4.
     */
    private final void deactivateBullet(int i) {
        if (bullets[7][i] <= 0) {
            bullets[7][i] = 1;
            if (bullets[9][i] >= 100) {
                spawnEffect(bullets[1][i], bullets[2][i]);
                shakeAmount = 4;
            }
        }
        bullets[0][i] = 0;
    }

    /**
     * Paints synchronously with needFullRedraw set, so the splash appears before the caller
     * continues.
     */
    private void requestFullRedraw() {
        needFullRedraw = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Advances one bullet. If it is inside the world (with 20 pixels of slack) and within 40
     * pixels of the screen, it checks for hits; otherwise it is removed. It then moves by its
     * velocity and is removed when it enters a solid tile or when it is stationary and older than
     * 2 moves.
     */
    private final void updateBullet(int i) {
        int x = bullets[1][i];
        int y = bullets[2][i];
        int screenX = x - cameraX;
        int screenY = y - cameraY;
        if (bullets[7][i] < 0 && bullets[8][i] >= 3) bullets[7][i]++;
        if (x >= -20 && x <= worldWidth && y > -20 && y <= worldHeight &&
            screenX >= -40 && screenX <= screenWidth + 40 && screenY >= -40 && screenY <= screenHeight + 40) {
            checkBulletHits(i);
            bullets[8][i] |= 2;
        } else {
            deactivateBullet(i);
        }
        bullets[16][i]--;
        if (bullets[0][i] > 0 && bullets[7][i] <= 0) {
            bullets[1][i] += bullets[3][i];
            bullets[2][i] += bullets[4][i];
            try {
                if (bullets[3][i] > 0) {
                    // The solid-tile test uses the front edge: the centre when moving right,
                    // centre minus half the width when moving left.
                    if (getCellType(bullets[1][i] / 20, bullets[2][i] / 20) != 0) deactivateBullet(i);
                } else if (getCellType((bullets[1][i] - (bullets[5][i] >> 1)) / 20, bullets[2][i] / 20) != 0) {
                    deactivateBullet(i);
                }
                // Drawing without a target refreshes parts attached to the owner.
                drawObject(null, bullets[13][i]);
            } catch (Exception ex) {}
            // A stationary melee hit box is removed after its third move, so it lasts only a few
            // ticks.
            bullets[14][i]++;
            if (bullets[3][i] == 0 && bullets[4][i] == 0 && bullets[14][i] > 2) {
                deactivateBullet(i);
            }
        }
    }

    /**
     * Runs every live bullet. A slot in the hit state (row 7 above 0) only counts up and is freed
     * once the count passes 3.
     */
    private final void updateBullets() {
        for (int i = 0; i < bulletSlots; i++) {
            if (bullets[0][i] <= 0) continue;
            if (bullets[7][i] <= 0) {
                updateBullet(i);
            } else {
                bullets[7][i]++;
                if (bullets[7][i] > 3) bullets[0][i] = 0;
            }
        }
    }

    /**
     * Applies damage to a target, optionally through a bullet. Static objects take damage only if
     * they are explosive or of type 22, 7 or 16, and a dying target simply absorbs the bullet. A
     * target whose health drops to 0 is killed here only if it is static; moving ones die in
     * updateObjects on the next tick.
     */
    private final void onBulletHit(int bulletIndex, int target, int damage) {
        loadObjectType(target);
        int push = 0;
        if (target >= maxObjects && !isExplosive(target) && objects[0][target] != 22 &&
            objects[0][target] != 7 && objects[0][target] != 16) {
            return;
        }
        if (objects[5][target] >= deathStart) {
            if (bulletIndex >= 0) deactivateBullet(bulletIndex);
            return;
        }
        if (bulletIndex >= 0) {
            boolean consume = true;
            int owner = bullets[13][bulletIndex];
            // Bullets of a type 104 owner in frame 15 or later deal no damage. From frame 21 on
            // they pull the target toward the bullet, nudge it 5 pixels in the owner's facing
            // direction, and latch it in row 15 so later checks hit it directly.
            if (bullets[10][bulletIndex] == 104 && objects[5][bullets[13][bulletIndex]] >= 15) {
                if (objects[5][owner] >= 21) {
                    if (Math.abs(bullets[1][bulletIndex] - (objects[1][owner] + 10)) <
                        Math.abs(objects[1][target] - objects[1][owner])) {
                        objects[1][target] = bullets[1][bulletIndex] - 10;
                    }
                    if (isFacingRight(bullets[13][bulletIndex])) {
                        objects[1][target] -= 5;
                    } else {
                        objects[1][target] += 5;
                    }
                    bullets[15][bulletIndex] = target + 1;
                }
                return;
            }
            // Type 16 bullets ignore grounded targets while the owner is in frames 0 to 4. Later
            // frames lift a target that is below the bullet up to the bullet; otherwise the target
            // is latched and the bullet stays alive.
            if (bullets[10][bulletIndex] == 16) {
                if (objects[5][owner] < 5) {
                    if (isGrounded(target)) return;
                } else if (bullets[2][bulletIndex] < objects[2][target]) {
                    objects[2][target] = bullets[2][bulletIndex];
                    objects[1][target] = bullets[1][bulletIndex] - 10;
                    return;
                }
                bullets[15][bulletIndex] = target + 1;
                consume = false;
            }
            // A hit bullet snaps to the target's bottom centre, and the trail countdown is set to
            // -1 so no line is drawn for it.
            bullets[1][bulletIndex] = objects[1][target] + 10;
            bullets[2][bulletIndex] = objects[2][target] + 20 - 1;
            bullets[16][bulletIndex] = -1;
            if (target == 0 && objects[5][target] < attackStart) {
                objects[5][target] = 23;
                objects[9][target] = objects[2][target] - 1;
            }
            if (consume) {
                if (objects[0][target] < 6) {
                    // Pushback is a quarter of the bullet's x speed: a speed of 20 moves the
                    // target 5 pixels.
                    push = bullets[3][bulletIndex] >> 1;
                    moveHorizontal(target, push >> 1);
                }
                deactivateBullet(bulletIndex);
            }
        }
        if (target == 0 && godMode) return;
        objects[12][target] -= damage;
        // Heavy hits (over 3 damage) on a type 1 object that is not on a ladder drop a type 31
        // object at its nearest tile column.
        if (objects[0][target] == 1 && damage > 3 && !isOnLadder(target)) {
            spawnObject(31, (objects[1][target] + 10) / 20 * 20, objects[2][target]);
        }
        if (objects[12][target] <= 0) {
            moveHorizontal(target, push >> 1);
            if (target >= maxObjects) {
                killEntity(target, false);
            }
            return;
        }
        // Hits of 10 or more on the player start the 2300 ms period during which checkBulletHits
        // skips the player.
        if (target == 0 && damage >= 10) {
            lastDamageTime = System.currentTimeMillis();
            recentlyHit = true;
        }
    }

    private final void damageObject(int bulletIndex, int target) {
        onBulletHit(bulletIndex, target, bullets[9][bulletIndex]);
    }

    private final void restartLevel() {
        // Forces the music index before loading, whatever index was asked for.
        playSound(musicSound, true);
        loadLevel();
    }

    /**
     * Draws the game frame in layers: terrain, static objects from the occupancy grid, moving
     * objects, bullets, explosions, HUD, pause border, then the fade bars.
     */
    private final void drawFrame(Graphics graphics) {
        fullRedraw = true;
        if (menuOpen) needRedraw = false;
        graphics.setClip(0, topOffset, screenWidth, visibleHeight);
        graphics.setColor(0);
        // This resets slowTick on its own 155 ms timer, which then drives the idle animations of
        // the static objects updated in drawTiles.
        updateStateTimer();
        drawTiles(graphics, true, false);
        drawTiles(graphics, false, true);
        drawObjects(graphics);
        drawBullets(graphics);
        drawEffects(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (!resultScreen) {
            drawHud(graphics);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (pauseMode) {
            graphics.setColor(255, 255, 10);
            graphics.drawRect(0, topOffset, screenWidth - 1, visibleHeight - 1);
        }
        drawFade(graphics);
    }

    /**
     * Walks the visible tiles, one extra on every side, in one of two passes. The terrain pass
     * draws tiles, black outside the map and background colour for empty cells. The objects pass
     * draws the static object in each occupied cell. Tile positions come from the camera split
     * into whole tiles plus a pixel offset.
     */
    private final void drawTiles(Graphics graphics, boolean drawTerrain, boolean drawObjs) {
        int color = graphics.getColor();
        int tilesAcross = this.tilesAcross;
        int tilesDown = this.tilesDown;
        int tileX = cameraX / 20;
        int tileY = cameraY / 20;
        int offX = cameraX - tileX * 20;
        int offY = cameraY - tileY * 20;
        int mapW = mapWidthTiles;
        int mapH = mapHeightTiles;
        int startX = -20 - offX;
        int startY = -20 - offY + topOffset;
        if (drawObjs) drawCounter++;
        for (int r = -1; r <= tilesDown; r++) {
            int cx = startX;
            for (int c = -1; c <= tilesAcross; c++) {
                int mx = c + tileX;
                int my = r + tileY;
                if (mx < 0 || mx > mapW || my < 0 || my > mapH) {
                    if (drawTerrain) {
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        graphics.setColor(0);
                        graphics.fillRect(cx, startY, 20, 20);
                    }
                } else {
                    if (drawTerrain) {
                        int tile;
                        if ((tile = cellTypes[mx][my]) < 0) tile += 256;
                        // Animated tiles swap to their alternate sprite while blinking.
                        if (blinkOn && tile < specialImageBase && spriteRecords[7][tile] != 0) {
                            tile = spriteRecords[7][tile];
                        }
                        if (tile != 0) {
                            if (compatCopy) {
                                try {
                                    graphics.drawImage(levelImages[tile], cx + spriteRecords[4][tile], startY + spriteRecords[5][tile], 20);
                                } catch (Exception ex) {}
                            } else {
                                drawSprite(graphics, tile, cx, startY);
                            }
                        } else {
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(bgRed, bgGreen, bgBlue);
                            graphics.fillRect(cx, startY, 20, 20);
                        }
                    }
                    if (drawObjs) {
                        int objIdx;
                        if ((objIdx = occupancy[mx][my]) < 0) objIdx += 256;
                        // The draw stamp ensures an object covering several cells is updated and
                        // drawn once per frame. Static objects get their animation and idle update
                        // here, during painting.
                        if (--objIdx >= 0 && objects[0][objIdx] != 0 && objects[18][objIdx] != drawCounter) {
                            updateEnemyState(objIdx);
                            updateObject(objIdx);
                            drawObject(graphics, objIdx);
                            objects[18][objIdx] = drawCounter;
                        }
                    }
                }
                cx += 20;
            }
            startY += 20;
        }
        graphics.setColor(color);
    }

    /**
     * About every 1777 ms, decides whether the level is over. The player must be alive with no
     * collectibles left and no enemies (types 1 to 5) alive for a win, and a dead player is a
     * loss. It then builds the result texts, opens the result screen, updates the level counters
     * and saves.
     */
    private final void checkLevelComplete() {
        if (MenuScreen.debugOverlay) return;
        long nowMillis;
        // killEntity resets lastMoveTime, which pushes the check back 1777 ms so a death animation
        // can play first.
        if ((nowMillis = System.currentTimeMillis()) - lastMoveTime >= 1777L &&
            !menuOpen && !resultScreen && !quit) {
            lastMoveTime = nowMillis;
            int playerAlive = 0;
            int enemyAlive = 0;
            for (int i = 0; i < maxObjects; i++) {
                if (objects[0][i] > 0 && objects[0][i] < 6 && objects[12][i] > 0) {
                    if (i == 0) playerAlive++;
                    else enemyAlive++;
                }
            }
            if (playerAlive > 0 && collectiblesLeft > 0) return;
            if (!levelClear) {
                // Once levelClear is set it stays set, so a cleared level cannot turn into a loss
                // afterwards.
                if (playerAlive > 0 && enemyAlive > 0) return;
                levelClear = playerAlive > 0;
            }
            elapsedTime = nowMillis - startTime;
            long totalSec;
            // For example, 125000 ms elapsed gives 125 s, 2 minutes and 5 seconds, shown as
            // "2:05".
            int minutes = (int) ((totalSec = elapsedTime / 1000L) / 60L);
            int seconds = (int) (totalSec % 60L);
            String minStr = new StringBuffer().append("").append(minutes).toString();
            String secStr = new StringBuffer().append("").append(seconds).toString();
            if (seconds < 10) secStr = new StringBuffer().append("0").append(secStr).toString();
            statusTexts[2] = new StringBuffer().append(minStr).append(":").append(secStr).toString();
            String killStr = new StringBuffer().append("").append(stats[4]).toString();
            if (stats[4] < 10) killStr = new StringBuffer().append("0").append(killStr).toString();
            statusTexts[4] = new StringBuffer().append(":").append(killStr).toString();
            String collectStr = new StringBuffer().append("").append(stats[5]).toString();
            if (stats[5] < 10) collectStr = new StringBuffer().append("0").append(collectStr).toString();
            statusTexts[5] = new StringBuffer().append(":").append(collectStr).toString();
            if (levelAttempts < 1) levelAttempts = 1;
            stats[3] = levelAttempts;
            String attStr = new StringBuffer().append("").append(stats[3]).toString();
            if (stats[3] < 10) attStr = new StringBuffer().append("0").append(attStr).toString();
            statusTexts[3] = new StringBuffer().append(":").append(attStr).toString();
            menuOpen = false;
            resultScreen = true;
            if (levelClear) {
                levelAttempts = 0;
                GameState.dirty = true;
                playSoundEffect(3);
                // GameState.level moves on only when saveEnabled. Beyond maxLevelCap the game is
                // complete: the level returns to 1 and the checkpoint and bonus are cleared.
                if (saveEnabled) GameState.level++;
                if (GameState.level > GameState.maxLevel) GameState.maxLevel = GameState.level;
                if (GameState.maxLevel > maxLevelCap) {
                    GameState.maxLevel = maxLevelCap;
                    GameState.level = GameState.maxLevel;
                    GameState.saveSlot = 0;
                    GameState.level = 1;
                    GameState.bonus = 0;
                    gameComplete = true;
                    levelComplete = false;
                } else {
                    gameComplete = false;
                    levelComplete = true;
                }
            } else {
                playSoundEffect(4);
                // After a loss levelComplete is also set, so the result key restarts the same
                // level.
                levelComplete = true;
            }
            settingsDirty = true;
            saveGame();
        }
    }

    private final void drawEffect(Graphics graphics, int i) {
        try {
            if (resultScreen || effects[0][i] <= 0) return;
            // The displayed frame is the base frame (176) plus the current step. Drawing it plain
            // and mirrored gives a symmetric explosion.
            int frame = effects[0][i] + effects[5][i];
            int sx = effects[1][i] - cameraX;
            int sy = effects[2][i] - cameraY;
            drawSpriteFrame(graphics, frame, sx, sy, false);
            drawSpriteFrame(graphics, frame, sx, sy, true);
        } catch (Exception ex) {}
    }

    /**
     * Draws the HUD from frameTable parts: a health panel at the top left with a bobbing icon and
     * a bar, and at the bottom left a collectible counter followed by up to two ammo counters.
     * Each panel is assembled from parts 158 or 159, 161 and 162, placed using their sizes from
     * frameTable.
     */
    private final void drawHud(Graphics graphics) {
        long nowMillis = System.currentTimeMillis();
        int topY = hudY + 3;
        drawSpriteFrame(graphics, 159, 3, topY + frameTable[159][3] + frameTable[161][3], false);
        drawSpriteFrame(graphics, 161, 3 + (frameTable[159][2] >> 1) - (frameTable[161][2] >> 1), topY + frameTable[161][3], false);
        drawSpriteFrame(graphics, 162, 3 + frameTable[159][2], topY + frameTable[161][3] + (frameTable[159][3] >> 1) + (frameTable[162][3] >> 1), false);
        int iconX = 3 + frameTable[159][2];
        drawSprite(graphics, 166, iconX, topY + blinkState);
        int barX = iconX + spriteRecords[2][166] + 2;
        // The bar runs from just after the icon to two-thirds of the screen width. On a 176-pixel
        // screen it ends at 118, and health 50 fills half of that span.
        int barEnd = screenWidth - screenWidth / 3;
        int barY = topY;
        int barW = barEnd - barX;
        int hp;
        if ((hp = objects[12][0]) < 0) hp = 0;
        if (hp > 100) hp = 100;
        int fill = hp * barW / 100;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        boolean showBar = objects[12][0] > 0;
        if (!resultScreen && recentlyHit && blinkFlag) showBar = false;
        // After a health pickup the bar blinks with blinkOn for 1333 ms.
        if (showBar && (nowMillis - healthPickupTime > 1333L || blinkOn)) {
            graphics.setColor(16711680);
            graphics.fillRect(barX, barY, fill, 5);
            graphics.setColor(0);
            graphics.drawRect(barX, barY, barW, 5);
        }
        int bottomY = screenHeight - 3 - frameTable[158][3] - frameTable[161][3];
        int itemX = 3;
        // The collectible panel stays visible while any remain and for 1999 ms after the last one
        // is taken. During that window the number blinks.
        if (collectiblesLeft > 0 || nowMillis - lastCollectTime < 1999L) {
            drawSpriteFrame(graphics, 158, 3, bottomY + frameTable[158][3] + frameTable[161][3], false);
            drawSpriteFrame(graphics, 161, 3 + (frameTable[158][2] >> 1) - (frameTable[161][2] >> 1), bottomY + frameTable[161][3], false);
            drawSpriteFrame(graphics, 162, 3 + frameTable[158][2], bottomY + frameTable[161][3] + (frameTable[158][3] >> 1) + (frameTable[162][3] >> 1), false);
            if ((collectiblesLeft > 0 || nowMillis - lastCollectTime < 1999L && blinkOn) &&
                (blinkOn || nowMillis - lastCollectTime >= 1999L)) {
                MenuScreen.textRenderer.draw(graphics, new StringBuffer().append("").append(collectiblesLeft).toString(),
                    3 + (frameTable[158][2] - MenuScreen.textRenderer.measure(new StringBuffer().append("").append(collectiblesLeft).toString()) >> 1) + 1,
                    bottomY + frameTable[161][3] + (frameTable[158][3] >> 1) - (MenuScreen.textRenderer.lineHeight() >> 1), 20);
                drawSprite(graphics, 250, 3 + frameTable[158][2], bottomY + frameTable[161][3] - spriteRecords[3][250]);
            }
            itemX = 3 + (frameTable[158][2] + frameTable[162][2] + 2);
        }
        int itemIdx = 0;
        int iconId = 171;
        long lastTime = lastAmmoTime;
        // Two passes: ammo slot 0 with icon 171 and its pickup time, then slot 1 with icon 177.
        // Each shown panel shifts the next one right.
        for (int n = 0; n < 2; n++) {
            if (itemCounts[0][itemIdx] > 0) {
                drawSpriteFrame(graphics, 158, itemX, bottomY + frameTable[158][3] + frameTable[161][3], false);
                drawSpriteFrame(graphics, 161, itemX + (frameTable[158][2] >> 1) - (frameTable[161][2] >> 1), bottomY + frameTable[161][3], false);
                drawSpriteFrame(graphics, 162, itemX + frameTable[158][2], bottomY + frameTable[161][3] + (frameTable[158][3] >> 1) + (frameTable[162][3] >> 1), false);
                if (itemCounts[0][itemIdx] > 0 && (nowMillis - lastTime > 1333L || blinkOn)) {
                    MenuScreen.textRenderer.draw(graphics, new StringBuffer().append("").append(itemCounts[0][itemIdx]).toString(),
                        itemX + (frameTable[158][2] - MenuScreen.textRenderer.measure(new StringBuffer().append("").append(itemCounts[0][itemIdx]).toString()) >> 1) + 1,
                        bottomY + frameTable[161][3] + (frameTable[158][3] >> 1) - (MenuScreen.textRenderer.lineHeight() >> 1), 20);
                    drawSprite(graphics, iconId, itemX + frameTable[158][2], bottomY + frameTable[161][3] - spriteRecords[3][iconId]);
                }
                itemX += frameTable[158][2] + frameTable[162][2] + 2;
            }
            lastTime = lastHeavyAmmoTime;
            iconId = 177;
            itemIdx++;
        }
    }

    /**
     * Counts one loading tick. It repaints only when the bar has grown by 4 pixels or the last
     * tick arrives: with a total of 880 ticks over 176 pixels, that is about one paint per 20
     * ticks.
     */
    private final void advanceProgress() {
        if (imagesLoaded) updateAnimPhase();
        try {
            progressValue = loadProgress * progressBarWidth / progressTotal;
            if (progressValue >= lastProgress + 4 || loadProgress >= progressTotal - 1) {
                drawingProgress = true;
                repaint();
                serviceRepaints();
                drawingProgress = false;
                try {
                    Thread.sleep(1L);
                } catch (Exception ex) {}
                lastProgress = progressValue;
            }
            if (loadProgress < progressTotal) loadProgress++;
        } catch (Exception ex) {}
    }

    /**
     * Draws the plain loading bar: a black strip with green 5 x 5 squares every 8 pixels up to the
     * progress value. The last square alternates between two styles on each paint.
     */
    final void drawProgressBar(Graphics graphics, boolean flag) {
        if (imagesLoaded) {
            drawBackground(graphics, flag);
            return;
        }
        int barY = screenHeight - this.progressX - 7 - 3;
        graphics.setColor(0);
        graphics.fillRect(this.progressX, barY, progressBarWidth, 8);
        int filledEnd = progressValue + this.progressX - 8;
        graphics.setColor(13, 144, 0);
        int filledX;
        for (filledX = this.progressX; filledX < filledEnd; filledX += 8) {
            graphics.fillRect(filledX + 1, barY + 1, 5, 5);
        }
        if (progressPhase) {
            graphics.setColor(1572608);
            graphics.fillRect(filledX, barY, 7, 7);
        } else {
            graphics.fillRect(filledX + 1, barY + 1, 5, 5);
        }
        progressPhase = !progressPhase;
    }

    /**
     * Draws the image loading screen. A black band at the bottom, tall enough for the ground
     * images or filling the space under the logo, gets a strip along each edge. Ground tiles run
     * up to an end piece placed at progressValue, so the end piece moves right as loading
     * proceeds. Any failure, such as groundEnd being null, clears imagesLoaded so later loading
     * uses the plain bar.
     */
    private final void drawBackground(Graphics graphics, boolean flag) {
        try {
            if (flag && keepResources && MenuScreen.logoImage != null) {
                graphics.drawImage(MenuScreen.logoImage, centerX, 0, 17);
            }
        } catch (Exception ex) {}
        try {
            int logoH = screenHeight;
            boolean hasLogo = false;
            try {
                logoH = MenuScreen.logoImage.getHeight();
                hasLogo = true;
            } catch (Exception ex) {}
            int border = 2;
            if (groundStrip != null) border = 2 + groundStrip.getHeight();
            int bandH = groundEnd.getHeight() + border + border;
            if (screenHeight - logoH > bandH) bandH = screenHeight - logoH;
            int bandY = screenHeight - bandH;
            graphics.setColor(0);
            graphics.fillRect(0, bandY, screenWidth, bandH);
            if (groundStrip != null) {
                for (int x = 0; x < screenWidth; x += groundStrip.getWidth()) {
                    graphics.drawImage(groundStrip, x, bandY, 20);
                }
                for (int x = 0; x < screenWidth; x += groundStrip.getWidth()) {
                    graphics.drawImage(groundStrip, x, screenHeight - 1, 36);
                }
            }
            int midY = bandY + (bandH >> 1);
            for (int x = this.progressValue; x >= 0; x -= groundTile.getWidth()) {
                graphics.drawImage(groundTile, x, midY, 10);
            }
            graphics.drawImage(groundEnd, this.progressValue, midY, 6);
            for (int x = this.progressValue + groundEnd.getWidth(); x < screenWidth; x += groundTile.getWidth()) {
                graphics.drawImage(groundTile, x, midY, 6);
            }
            if (loadProgress < progressTotal && hasLogo) {
                MenuScreen.textRenderer.draw(graphics, strings[1][0],
                    centerX - (MenuScreen.textRenderer.measure(strings[1][0]) >> 1),
                    screenHeight - bandH - MenuScreen.textRenderer.lineHeight(), 20);
            }
        } catch (Exception ex) {
            imagesLoaded = false;
        }
    }

    /**
     * Draws one sprite by clipping to its rectangle and drawing the whole sheet shifted by the
     * sprite's source position. The clip is cut at the right and bottom screen edges. Sheet
     * indices of 128 and above draw from overlayImages.
     */
    private final void drawSprite(Graphics graphics, int sprite, int x, int y) {
        try {
            int drawX = x + spriteRecords[4][sprite];
            int drawY = y + spriteRecords[5][sprite];
            if (spriteRecords[2][sprite] > 0 && spriteRecords[3][sprite] > 0) {
                if (drawX < screenWidth && drawY < screenHeight) {
                    int clipW = spriteRecords[2][sprite];
                    int clipH = spriteRecords[3][sprite];
                    if (clipW > screenWidth - drawX) clipW = screenWidth - drawX;
                    if (clipH > screenHeight - drawY) clipH = screenHeight - drawY;
                    graphics.setClip(drawX, drawY, clipW, clipH);
                    if (spriteRecords[10][sprite] >= 128) {
                        graphics.drawImage(overlayImages[spriteRecords[10][sprite] - 128], drawX - spriteRecords[0][sprite], drawY - spriteRecords[1][sprite], 20);
                        return;
                    }
                    graphics.drawImage(spriteImages[spriteRecords[10][sprite]], drawX - spriteRecords[0][sprite], drawY - spriteRecords[1][sprite], 20);
                }
                return;
            }
            // A sprite without its own size is made of two other sprites.
            if (spriteRecords[2][sprite] == 0 && spriteRecords[3][sprite] == 0 &&
                spriteRecords[0][sprite] != 0 && spriteRecords[1][sprite] != 0) {
                drawSprite(graphics, spriteRecords[0][sprite], drawX, drawY);
                drawSprite(graphics, spriteRecords[1][sprite], drawX, drawY);
            }
        } catch (Exception ex) {}
    }

    /**
     * Black bars from the top and bottom shrink 32 pixels per frame. With centerY 104 they are
     * drawn at 104, 72, 40 and 8 pixels, then stop.
     */
    private final void drawFade(Graphics graphics) {
        if (fadeAmount <= 0) return;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, fadeAmount);
        graphics.fillRect(0, screenHeight - fadeAmount, screenWidth, fadeAmount);
        fadeAmount -= 32;
    }

    /**
     * Draws one part from frameTable, with its offset row 5 as the bottom edge. Mirroring negates
     * the x offset, anchors the part by its right edge, measures the source x from the right of
     * the sheet, and draws from the mirrored copy 16 slots later. Image indices of 128 and above
     * draw unmirrored from spriteImages. Parts fully off screen are skipped.
     */
    private final void drawSpriteFrame(Graphics graphics, int index, int x, int y, boolean mirrored) {
        try {
            if (frameTable[index] == null) return;
            int imageIndex = frameTable[index][6];
            int anchor = 4;
            int offX = frameTable[index][4] + spriteOffsetX;
            int flipAdd = 0;
            if (mirrored) {
                offX = -offX;
                anchor = 8;
                flipAdd = 16;
            }
            int drawX = x + offX;
            int baseY = y + frameTable[index][5];
            if (frameTable[index][2] == 0 || frameTable[index][3] == 0) return;
            int drawY = baseY - frameTable[index][3];
            if (anchor == 8) drawX -= frameTable[index][2];
            int clipW = frameTable[index][2];
            int clipH = frameTable[index][3];
            if (drawX + clipW < 0 || drawY + clipH < 0 || drawX >= screenWidth || drawY >= screenHeight) return;
            if (clipW > screenWidth - drawX) clipW = screenWidth - drawX;
            if (clipH > screenHeight - drawY) clipH = screenHeight - drawY;
            graphics.setClip(drawX, drawY, clipW, clipH);
            int anchorX = frameTable[index][0];
            if (imageIndex >= 128) {
                imageIndex -= 128;
                graphics.drawImage(spriteImages[imageIndex], drawX - anchorX, drawY - frameTable[index][1], 20);
                return;
            }
            if (mirrored) {
                anchorX = overlayImages[imageIndex].getWidth() - frameTable[index][0] - frameTable[index][2];
            }
            graphics.drawImage(overlayImages[imageIndex + flipAdd], drawX - anchorX, drawY - frameTable[index][1], 20);
        } catch (Exception ex) {}
    }

    /**
     * Draws one object as the parts listed in its cell frame, which is the type's base frame plus
     * the object's current frame; a missing frame falls back to the stand frame. With a null
     * Graphics every draw throws inside drawSpriteFrame's own try, but the weapon step still runs,
     * which is how updateBullet keeps attached bullets on their owner.
     */
    private final void drawObjectCells(Graphics graphics, int objIndex, int baseX, int baseY) {
        int lastSpriteRef = 0;
        int lastSpriteX = 0;
        int lastSpriteY = 0;
        short chainStep = 2;
        chainActive = false;
        if (objIndex == 0 && subScreenActive) return;
        try {
            int type;
            if ((type = objects[0][objIndex]) == 0) return;
            int frame = objects[5][objIndex];
            if (type < 0) type = -type;
            int defIndex = type - 1;
            // Flag 0x10 makes the object bob: it is drawn 1 pixel higher, or 1 pixel lower while
            // blinkOn.
            if ((objectDefs[26][defIndex] & 0x10) != 0) {
                baseY--;
                if (blinkOn) baseY += 2;
            }
            if (debugMultiplier >= 0) frame = debugMultiplier;
            int cellX = baseX + 10;
            int cellY = baseY + 20;
            int baseFrame;
            if ((baseFrame = objectDefs[0][defIndex]) < 0) baseFrame += 256;
            int cellFrame = baseFrame + frame;
            if (cellRecords[cellFrame] == null && frame >= 0) {
                frame = objectDefs[7][defIndex];
                cellFrame = baseFrame + frame;
            }
            if (cellRecords[cellFrame] == null) return;
            boolean facing = isFacingRight(objIndex);
            // Types 6 and up are never drawn flipped.
            if (type >= 6) facing = false;
            for (int k = 0; k < cellRecords[cellFrame].length; k += 3) {
                boolean flipped = facing;
                int partX = cellRecords[cellFrame][0 + k];
                int partId;
                // A negative part byte flips that single part for types 1, 6 and 7. For other
                // types it is read as an unsigned part number from 128 to 255.
                if ((partId = cellRecords[cellFrame][2 + k]) < 0) {
                    if (type != 1 && type != 6 && type != 7) {
                        partId += 256;
                    } else {
                        partId = -partId;
                        flipped = !flipped;
                    }
                }
                if (flipped) partX = -partX;
                if (partId > 0) {
                    drawSpriteFrame(graphics, partId - 1, cellX + partX, cellY + cellRecords[cellFrame][1 + k], flipped);
                    short flags = frameTable[partId - 1][7];
                    boolean isWeaponPart = (flags & 1) > 0;
                    boolean hasChain = (flags & 2) > 0;
                    boolean hasRepeatX = (flags & 4) > 0;
                    boolean hasRepeatY = (flags & 8) > 0;
                    // Fill the gap to the chain start horizontally.
                    if (chainActive && hasRepeatX) {
                        int edgeX;
                        if ((edgeX = cellX + partX) < lastSpriteX) {
                            int runX;
                            if ((runX = edgeX + frameTable[partId - 1][2]) < lastSpriteX) {
                                for (int rx = runX; rx < lastSpriteX; rx += chainStep) {
                                    drawSpriteFrame(graphics, lastSpriteRef - 1, rx, lastSpriteY, flipped);
                                }
                            }
                        } else {
                            int runX;
                            if ((runX = edgeX - frameTable[partId - 1][2]) > lastSpriteX) {
                                for (int rx = runX; rx > lastSpriteX; rx -= chainStep) {
                                    drawSpriteFrame(graphics, lastSpriteRef - 1, rx, lastSpriteY, flipped);
                                }
                            }
                        }
                    }
                    // Fill the gap to the chain start vertically.
                    int repeatY;
                    // A part with flag 8 fills the vertical gap down from the anchor with copies
                    // spaced by the anchor part's height. One more copy covers a partial gap at
                    // the end.
                    if (chainActive && hasRepeatY && (repeatY = cellY + cellRecords[cellFrame][1 + k] - frameTable[partId - 1][3]) > lastSpriteY) {
                        int ry;
                        for (ry = lastSpriteY; ry <= repeatY; ry += frameTable[lastSpriteRef - 1][3]) {
                            drawSpriteFrame(graphics, lastSpriteRef - 1, lastSpriteX, ry, flipped);
                        }
                        if (ry - repeatY < frameTable[lastSpriteRef - 1][3]) {
                            drawSpriteFrame(graphics, lastSpriteRef - 1, lastSpriteX, ry, flipped);
                        }
                    }
                    // A weapon part moves the owner's bullet onto its top-left corner,
                    // facing-adjusted. Type 104 raises it 5 pixels more in its second attack
                    // frames.
                    if (isWeaponPart) {
                        int slideX = cellX + partX;
                        int spriteOffset = this.spriteOffsetX;
                        if (flipped) {
                            slideX -= frameTable[partId - 1][2];
                            spriteOffset = -spriteOffset;
                        }
                        int extraY = 0;
                        if (partId == 1 && type == 104 && frame >= secondAttackStart) {
                            extraY = -5;
                        }
                        moveBulletToPart(objIndex, partId, slideX + spriteOffset,
                            cellY + cellRecords[cellFrame][1 + k] - frameTable[partId - 1][3], extraY);
                    }
                    if (hasChain) {
                        chainActive = true;
                        lastSpriteRef = partId;
                        lastSpriteX = cellX + partX;
                        lastSpriteY = cellY + cellRecords[cellFrame][1 + k];
                        chainStep = frameTable[lastSpriteRef - 1][2];
                    }
                }
            }
        } catch (Exception ex) {}
    }

    private final void drawObject(Graphics graphics, int i) {
        // Converts world to screen coordinates; the part offsets are then added from the cell
        // frame's own origin.
        drawObjectCells(graphics, i, objects[1][i] - cameraX, objects[2][i] - cameraY + topOffset);
    }

    private int randomPercent() {
        // Returns 0 to 99; Math.abs of a remainder by 100 never reaches 100.
        return Math.abs(random.nextInt() % 100);
    }

    static final int unsignedPair(byte hi, byte lo) {
        // Big-endian unsigned pair; for example, bytes 1 and -1 give 256 + 255 = 511.
        return 256 * unsigned(hi) + unsigned(lo);
    }

    static final byte[] shortToBytes(int value) {
        // Big-endian two-byte form; for example, -2 becomes 65534, stored as bytes -1 and -2.
        if (value < 0) value = 65536 + value;
        byte[] bytes = new byte[2];
        int hi = value / 256;
        int lo = value - 256 * hi;
        bytes[0] = toSignedByte(hi);
        bytes[1] = toSignedByte(lo);
        return bytes;
    }

    static final int signedPair(byte hi, byte lo) {
        int value;
        // Reads a big-endian signed 16-bit value; for example, bytes -1 and -2 give 65534 - 65536
        // = -2.
        if ((value = 256 * unsigned(hi) + unsigned(lo)) > 32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * The game thread. It loads fonts, strings and interface images, opens either the menu screen
     * or the splash, then loops until running is cleared or quit is set. Each outer pass loads or
     * resumes a level, waits for a key on the intro screen and runs ticks until the level needs
     * reloading. On exit it saves the game and quits the application.
     */
    public final void run() {
        if (MenuScreen.textRenderer == null) {
            MenuScreen.initFonts();
        }
        if (GameState.resourceStore.size("cf2") > 0 && GameState.resourceStore.size("fnt2") > 0) {
            // The second font is used only when both of its resources exist; otherwise both names
            // refer to the same renderer.
            altFont = TextRenderer.load("2", "2");
        } else {
            altFont = MenuScreen.textRenderer;
        }
        if (screenWidth <= 132) {
            MenuScreen.textRenderer.spacing = 0;
            altFont.spacing = 0;
        }
        try {
            strings = GameState.resourceStore.loadStrings("st");
        } catch (Exception ex) {}
        GameState.reset();
        MenuScreen.attach(this);
        if (skipInit) subScreenActive = false;
        if (hideVibration) GameState.vibrateOn = false;
        try {
            MenuScreen.logoImage = GameState.loadImage("/il0.png");
        } catch (Exception ex) {}
        try {
            // Without both ground images the image loading screen cannot be drawn, so the plain
            // bar is used.
            groundEnd = GameState.loadImage("/il2.png");
            groundTile = GameState.loadImage("/il1.png");
        } catch (Exception ex) {
            imagesLoaded = false;
        }
        try {
            groundStrip = GameState.loadImage("/il3.png");
        } catch (Exception ex) {}
        if (dropLogo || !keepResources) MenuScreen.logoImage = null;
        // paint draws nothing until this point.
        initializing = false;
        try {
            Thread.sleep(33L);
        } catch (Exception ex) {}
        try {
            bannerLeft = GameState.loadImage("/el0.png");
            bannerMid = GameState.loadImage("/el1.png");
            bannerRight = GameState.loadImage("/el2.png");
        } catch (Exception ex) {
            bannerLeft = null;
            bannerMid = null;
            bannerRight = null;
        }
        try {
            edgeImage = GameState.loadImage("/icm0.png");
            tileEdgeImage = GameState.loadImage("/icm1.png");
            edgeImageFlipped = Image.createImage(edgeImage, 0, 0, edgeImage.getWidth(), edgeImage.getHeight(), 2);
        } catch (Exception ex) {
            edgeImage = null;
            tileEdgeImage = null;
            edgeImageFlipped = null;
        }
        gameActive = false;
        if (subScreenActive) {
            // settingsDirty is held false while the menu opens, so opening it at start-up does not
            // save.
            settingsDirty = false;
            openMenuScreen();
            settingsDirty = true;
            menuScreen.tick();
        } else {
            splashPending = true;
        }
        boolean wasSubScreen = subScreenActive;
        while (running) {
            // Resuming an active game on the level already loaded only redraws; anything else
            // reloads.
            if (gameActive && GameState.level >= 1 && GameState.level == loadedLevel) {
                requestFullRedraw();
            } else {
                loadLevel();
            }
            lastKey = 0;
            // Wait for a key on the level intro screen.
            while (waitingForKey) {
                updateAnimPhase();
                if (lastKey != 0) waitingForKey = false;
                drawingProgress = true;
                repaint();
                serviceRepaints();
                drawingProgress = false;
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {}
                lastMoveTime = System.currentTimeMillis() + 1000L;
            }
            needRedraw = true;
            lastKey = 0;
            keyIdle = true;
            keyReleasePending = false;
            while (running) {
                // While the menu screen is active it gets every pass, with no game ticks or sleep.
                if (subScreenActive) {
                    requestFullRedraw();
                    wasSubScreen = subScreenActive;
                    menuScreen.tick();
                    continue;
                }
                // Returning from the menu screen breaks out, so the outer loop can decide whether
                // to resume or reload.
                if (subScreenActive != wasSubScreen) {
                    wasSubScreen = subScreenActive;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {}
                // Input is handled only when a key is waiting and a press has set one of the
                // pending flags.
                if (lastKey != 0 && (confirmPending || cancelPending)) {
                    processInput();
                    confirmPending = false;
                }
                if (subScreenActive) continue;
                checkLevelComplete();
                // The simulation runs only with no menu, pause, quit or result screen in progress.
                gameActive = !(menuOpen || pauseMode || quit || resultScreen || slideDone || bannerDone);
                if (slideDone) {
                    gameActive = false;
                    // If the banner never finishes sliding (for example, with no banner images),
                    // it is marked done 777 ms after the slide.
                    if (!bannerDone && System.currentTimeMillis() > slideStart + 777L) {
                        bannerDone = true;
                    }
                }
                if (quit || waitingForKey) break;
                update();
            }
            if (quit) break;
        }
        splashPending = false;
        requestFullRedraw();
        try {
            Thread.sleep(7L);
        } catch (Exception ex) {}
        GameState.dirty = true;
        GameState.save();
        releaseSounds();
        AppMain.quit();
    }

    /**
     * Writes a checkpoint: byte 8 of the save data becomes slot 1 and byte 9 the current level,
     * then GameState saves.
     */
    private void saveCheckpoint() {
        settingsDirty = false;
        byte[] data = GameState.saveData;
        GameState.saveSlot = 1;
        data[8] = (byte) GameState.saveSlot;
        data[9] = (byte) GameState.level;
        GameState.saveData = data;
        GameState.save();
    }

    private void saveGame() {
        settingsDirty = false;
        GameState.save();
    }

    /**
     * Clears the moving slots and spawns each entity triple from the level data at its tile
     * position, 20 pixels per tile. Type 0 triples, including gap triples, are skipped.
     */
    private final void initEntities() {
        resetPulse();
        int cursor = dataOffset;
        for (int i = 0; i < maxObjects; i++) objects[0][i] = 0;
        for (int i = 0; i < entityCount; i++) {
            try {
                int column = unsigned(levelData[cursor]);
                cursor++;
                int row = levelData[cursor];
                cursor++;
                int type = unsigned(levelData[cursor]);
                cursor++;
                // Row bytes from -3 to -1 stay negative, so an object can start above the map as a
                // spawner for updateObjects. Lower values wrap to 0 to 255: -100, for example,
                // becomes 156.
                if (row < -3) row += 256;
                if (type > 0) {
                    spawnObject(type, column * 20, row * 20);
                }
            } catch (Exception ex) {}
        }
    }

    /**
     * Copies one block of blockWidth x blockHeight cell values (4 x 5), row by row, into cellTypes
     * at the given cell. The block data is loaded from "obg" plus the tileset on first use. Block
     * 2 uses bytes 40 to 59. Zero bytes leave the existing cell unchanged, and cells outside the
     * grid are skipped.
     */
    private final void loadBlock(int blockIndex, int blockX, int blockY) {
        int blockSize = blockWidth * blockHeight;
        try {
            if (blockData == null) {
                blockData = GameState.resourceStore.load(new StringBuffer().append("obg").append(levelData[2]).toString(), -1);
            }
            int pos = blockIndex * blockSize;
            for (int row = blockY; row < blockY + blockHeight; row++) {
                for (int col = blockX; col < blockX + blockWidth; col++) {
                    byte value = blockData[pos];
                    try {
                        if (value != 0) cellTypes[col][row] = value;
                    } catch (Exception ex) {}
                    pos++;
                }
            }
        } catch (Exception ex) {}
    }

    /**
     * Loads a type's animation ranges into the shared fields. Every method that reads standStart,
     * attackStart or the other ranges for an object calls this first. The result is cached by type
     * alone, so the frame-dependent adjustments below run only when the cached type changes.
     */
    private final void loadObjectType(int i) {
        loadObjectDefs();
        int type;
        if ((type = objects[0][i]) < 0) type = -type;
        if (loadedObjectType == type) return;
        int defIndex;
        if ((defIndex = type - 1) < 0) return;
        standStart = objectDefs[7][defIndex];
        standFrameCount = objectDefs[8][defIndex];
        walkStart = objectDefs[9][defIndex];
        walkFrameCount = objectDefs[10][defIndex];
        jumpStart = objectDefs[13][defIndex];
        jumpFrameCount = objectDefs[14][defIndex];
        climbStart = objectDefs[15][defIndex];
        climbFrameCount = objectDefs[16][defIndex];
        attackStart = objectDefs[17][defIndex];
        attackFrameCount = objectDefs[18][defIndex];
        secondAttackStart = objectDefs[19][defIndex];
        secondAttackFrameCount = objectDefs[20][defIndex];
        deathStart = objectDefs[21][defIndex];
        deathFrameCount = objectDefs[22][defIndex];
        hurtStartFrame = objectDefs[23][defIndex];
        hurtFrameCount = objectDefs[24][defIndex];
        loadedObjectType = type;
        if (type == 1) {
            // A type 1 object is 42 pixels tall. In frame 2 or frames 19 to 20 it uses a 23-pixel
            // height, stands in frame 2 and attacks with its second attack frames.
            objects[11][0] = 42;
            if (objects[5][0] == 2 || objects[5][0] >= 19 && objects[5][0] <= 20) {
                attackStart = secondAttackStart;
                standStart = 2;
                standFrameCount = 1;
                objects[11][0] = 23;
            }
        }
        if (type == 22 && objects[5][i] == 1 && randomPercent() < 57) {
            standFrameCount = 2;
        }
    }

    public final void showNotify() {
        super.showNotify();
        if (menuOpen) {
            needRedraw = true;
        }
        repaint();
    }

    public static final void playSound(int index, boolean force) {
        // In the attract level only music plays. Calls without force never play the music index or
        // higher, and a forced call always plays the music index.
        if (GameState.level < 1 && index < musicSound) return;
        if (!force && index >= musicSound) return;
        if (GameState.soundOn) {
            // The first sound sets up the player. A full redraw first shows the splash, with
            // subScreenActive cleared for that paint and then restored.
            if (PauseMenu.player == null) {
                boolean savedSub = subScreenActive;
                subScreenActive = false;
                AppMain.gameScreen.requestFullRedraw();
                subScreenActive = savedSub;
                PauseMenu.init(AppMain.gameScreen);
            }
            if (force) index = musicSound;
            PauseMenu.play(index);
        }
    }

    private static void playSoundEffect(int index) {
        playSound(index, false);
    }

    private static void releaseSounds() {
        PauseMenu.releaseAll();
    }

    public static void stopSounds() {
        PauseMenu.stopAll();
    }

    /**
     * Tests the object against the static objects occupying the cell below its tile and its own
     * tile, in that order.
     */
    private final void checkCollisions(int i) {
        try {
            int cx = objects[20][i];
            int cy = objects[21][i] + 1;
            for (int k = 0; k < 2; k++) {
                int occ;
                if ((occ = occupancy[cx][cy]) < 0) occ += 256;
                if (--occ >= 0 && objects[0][occ] > 0) checkObjectCollision(occ, i);
                cy--;
            }
        } catch (Exception ex) {}
    }

    /**
     * Tests a bullet against the moving objects, then against the static object in its cell. A
     * latched target is damaged directly with no overlap test.
     */
    private final void checkBulletHits(int bulletIndex) {
        if (bullets[15][bulletIndex] > 0) {
            damageObject(bulletIndex, bullets[15][bulletIndex] - 1);
            return;
        }
        int left = bullets[1][bulletIndex] - bullets[11][bulletIndex];
        int top = bullets[2][bulletIndex] - bullets[12][bulletIndex];
        int right = left + bullets[5][bulletIndex];
        int bottom = top + bullets[6][bulletIndex];
        boolean last = false;
        for (int i = 0; i <= maxObjects; i++) {
            // After the moving objects, check the static object in the bullet's cell.
            if (i == maxObjects) {
                // At the end of the moving slots the static object in the bullet's cell is
                // checked. Solid terrain and a switch (type 20) still in frame 0 or below stop the
                // bullet. Otherwise i becomes that object's slot for one last test.
                try {
                    int col = bullets[1][bulletIndex] / 20;
                    int row = bullets[2][bulletIndex] / 20;
                    if (getCellType(col, row) != 0) {
                        deactivateBullet(bulletIndex);
                        return;
                    }
                    if ((i = occupancy[col][row]) < 0) i += 256;
                    if (--i >= 0 && objects[0][i] == 20 && objects[5][i] <= 0) {
                        deactivateBullet(bulletIndex);
                        return;
                    }
                    if (i < 0 || objects[0][i] <= 0) return;
                    last = true;
                } catch (Exception ex) {
                    return;
                }
            }
            if (objects[0][i] > 0) {
                int objLeft = objects[1][i] + 10 - objects[24][i];
                int objTop = objects[2][i] + 20 - objects[11][i];
                int objRight = objLeft + objects[10][i];
                int objBottom = objTop + objects[11][i];
                // The boxes must overlap, and type 1 objects are hit only by bullets of other
                // owner types, the others only by type 1 bullets. The owner is never hit, and
                // neither is the player while recentlyHit is set.
                if (left < objRight && right > objLeft && top < objBottom && bottom > objTop
                        && (objects[0][i] == 1 && bullets[10][bulletIndex] != 1 || objects[0][i] != 1 && bullets[10][bulletIndex] == 1)
                        && i != bullets[13][bulletIndex]
                        && (i != 0 || !recentlyHit)) {
                    damageObject(bulletIndex, i);
                }
            }
            if (last) return;
        }
    }

    private final void drawFooter(Graphics graphics) {
        // The footer is drawn only when there are no banner images to close the result screen.
        if (footerImage != null && bannerLeft == null) {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(footerImage, -(footerImage.getWidth() >> 1), screenHeight - footerImage.getHeight(), 20);
        }
    }

    /**
     * Starts an object's removal. Collectibles lower the count, explosive objects fire their drop
     * shot, and non-moving types are removed at once (type 6) or made inactive by negating the
     * type. Moving types get their death frame, or the hurt frame when hurt is true; they count as
     * a kill for enemies, and the player's death triggers notifyDeath.
     */
    private final void killEntity(int i, boolean hurt) {
        loadObjectType(i);
        if (i > 0 && objects[0][i] < 6) {
            playSoundEffect(9);
        }
        if (objects[0][i] == 7) {
            collectiblesLeft--;
            if (collectiblesLeft < 0) collectiblesLeft = 0;
        }
        if (isExplosive(i)) {
            fireObject(i, false);
        }
        if (objects[0][i] >= 6 && objects[0][i] != 22) {
            if (objects[0][i] == 6) {
                objects[0][i] = 0;
                return;
            }
            objects[0][i] = -objects[0][i];
            // A frame of -1 marks the inactive object; type 16 keeps its frame.
            if (objects[0][i] != -16) objects[5][i] = -1;
            return;
        }
        if (objects[5][i] < deathStart) {
            if (objects[0][i] < 6 && i > 0 && stats != null) stats[4]++;
            objects[5][i] = deathStart;
            if (hurt) objects[5][i] = hurtStartFrame;
            // Resetting lastMoveTime delays the completion check by 1777 ms so the death animation
            // is seen.
            lastMoveTime = System.currentTimeMillis();
            objects[23][i] = 0;
            if (i == 0) objects[23][i] = 3;
            if (i == 0) {
                notifyDeath();
                return;
            }
            playSoundEffect(5);
        }
    }

    /**
     * Steps the attack, second attack, death and hurt sequences. Attack frames get 6 ticks per
     * call and advance every call; death and hurt get 1 tick and advance every second call. Both
     * attacks fire on their third frame (start + 2) and return to standing at the end. A finished
     * death or hurt sequence negates the type to make the object inactive and steps back to the
     * final frame; type 22 explodes instead.
     */
    private final void updateEnemyState(int i) {
        if (objects[0][i] > 0) {
            loadObjectType(i);
            boolean attacking = objects[5][i] >= attackStart && objects[5][i] < attackStart + attackFrameCount;
            boolean secondAttacking = !attacking && objects[5][i] >= secondAttackStart && objects[5][i] < secondAttackStart + secondAttackFrameCount;
            boolean dying = objects[5][i] >= deathStart && objects[5][i] < deathStart + deathFrameCount;
            boolean hurt = !dying && objects[5][i] >= hurtStartFrame && objects[5][i] < hurtStartFrame + hurtFrameCount;
            if (attacking || secondAttacking || dying || hurt) {
                objects[15][i]++;
                if (!dying && !hurt) objects[15][i] += 5;
                if (objects[15][i] < 2) return;
                objects[15][i] = 0;
                objects[5][i]++;
                if (attacking && objects[5][i] == attackStart + 2) fireObject(i, false);
                if (secondAttacking && objects[5][i] == secondAttackStart + 2) fireObject(i, true);
                if (attacking && objects[5][i] == attackStart + attackFrameCount) objects[5][i] = standStart;
                if (secondAttacking && objects[5][i] == secondAttackStart + secondAttackFrameCount) objects[5][i] = standStart;
                if (dying && objects[5][i] == deathStart + deathFrameCount) {
                    if (objects[0][i] == 22) {
                        fireObject(i, false);
                        objects[5][i] = -1;
                        objects[0][i] = -22;
                        return;
                    }
                    objects[0][i] = -objects[0][i];
                    objects[5][i]--;
                }
                if (hurt && objects[5][i] == hurtStartFrame + hurtFrameCount) {
                    objects[0][i] = -objects[0][i];
                    objects[5][i]--;
                }
            }
        }
    }

    /**
     * Places a new object of a type in the first free slot. The player uses slot 0, other moving
     * types slots 1 to maxObjects - 1, and static types the slots after. Nothing happens when no
     * slot is free or the type's flag byte is 255. Objects placed during level setup are pushed
     * out of solid ground and dropped until they land. Static objects then claim their cells in
     * occupancy, and the spawn is undone if the centre cell is already taken.
     */
    private final void spawnObject(int type, int x, int y) {
        loadObjectDefs();
        if (type == 6 && needRedraw && Math.abs(x - objects[1][0]) < screenWidth) {
            playSoundEffect(7);
        }
        int defIndex = type - 1;
        if (objectDefs[26][defIndex] == 255 || objectDefs[26][defIndex] == -1) return;
        byte width = objectDefs[1][defIndex];
        byte height = objectDefs[2][defIndex];
        byte speed = objectDefs[3][defIndex];
        byte climbSpeed = objectDefs[4][defIndex];
        byte health = objectDefs[5][defIndex];
        // x is shifted so the object's width is centred on the 20-pixel box, and y so that its
        // height ends at the box's foot. The definition's offsets are added after that.
        int spawnX = x + ((width >> 1) - 10);
        int spawnY = y + (height - 20);
        int endX = spawnX + objectDefs[25][defIndex];
        int endY = spawnY + objectDefs[27][defIndex];
        int startSlot = 0;
        if (type > 1) startSlot = 1;
        int limit = maxObjects;
        boolean isStatic = false;
        // Static objects live after the moving ones and are registered in the occupancy grid.
        if ((objectDefs[26][defIndex] & 0x80) != 0) {
            startSlot = maxObjects;
            limit = maxObjectsWithExtra;
            isStatic = true;
        }
        for (int slot = startSlot; slot < limit; slot++) {
            if (objects[0][slot] != 0 || (type != 1 && slot == 0)) continue;
            for (int f = 0; f < objects.length; f++) objects[f][slot] = 0;
            objects[0][slot] = type;
            objects[1][slot] = endX;
            objects[2][slot] = endY;
            if (slot > 0 && slot < maxObjects && randomPercent() < 50 && !resultScreen) {
                objects[4][slot] = 1;
            }
            objects[10][slot] = width;
            objects[11][slot] = height;
            objects[12][slot] = health;
            objects[13][slot] = speed;
            objects[14][slot] = climbSpeed;
            objects[24][slot] = width / 2;
            loadObjectType(slot);
            if ((!needRedraw || type == 31) && endY >= 0) {
                byte groundY;
                // Unless flag 0x40 is set, an object starting inside a solid cell is lifted above
                // that cell's surface before gravity runs.
                if ((objectDefs[26][defIndex] & 0x40) == 0 && (groundY = getCellType((endX + 10) / 20, (endY + 20 - 1) / 20)) > 0) {
                    int surface = groundY + (endY - 1);
                    if (endY + 20 >= surface) endY = surface - 20 - 2;
                    objects[2][slot] = endY;
                }
                // Up to 100 gravity steps let the object fall onto the ground before the first
                // frame.
                for (int attempt = 0; attempt < 100; attempt++) {
                    updateGravity(slot);
                    if (isGrounded(slot)) break;
                }
            }
            objects[5][slot] = 0;
            if (isStatic) {
                int cx = objects[1][slot];
                int cy = objects[2][slot];
                int tileX = (cx + 10) / 20;
                int tileY = (cy + 20 - 1) / 20;
                int spanW = 1;
                int spanH = 1;
                // Objects 40 pixels or wider cover their centre cell plus width / 20 cells to each
                // side: a 60-pixel object covers columns tileX - 2 to tileX + 2.
                if (width >= 40) {
                    spanW = 3;
                    spanH = width / 20;
                }
                try {
                    if (type == 31) {
                        spanW = 1;
                        spanH = 1;
                    }
                    if (occupancy[tileX][tileY] != 0) {
                        objects[0][slot] = 0;
                        return;
                    }
                } catch (Exception ex) {}
                for (int dxi = 0; dxi < spanH; dxi++) {
                    for (int dyi = 0; dyi < spanW; dyi++) {
                        int ox = tileX;
                        int oy = tileY;
                        if (dyi == 1) ox = tileX - dxi;
                        if (dyi == 2) ox = tileX + dxi;
                        try {
                            if (occupancy[ox][oy] == 0 || (dyi == 0 && dxi == 0)) {
                                try {
                                    occupancy[ox][oy] = (byte) (slot + 1);
                                } catch (Exception ex) {}
                            }
                        } catch (Exception ex) {}
                        // Type 16 also covers the two cells below its tile.
                        if (type == 16) {
                            try {
                                occupancy[ox][oy + 1] = (byte) (slot + 1);
                            } catch (Exception ex) {}
                            try {
                                occupancy[ox][oy + 2] = (byte) (slot + 1);
                            } catch (Exception ex) {}
                        }
                        // Tall objects also cover free cells above: a height of 50 adds two cells,
                        // as 30 and 10 remain after taking 20 twice.
                        if (height > 20) {
                            int rem = height;
                            while (true) {
                                rem -= 20;
                                if (rem <= 0) break;
                                oy--;
                                try {
                                    if (occupancy[ox][oy] == 0) occupancy[ox][oy] = (byte) (slot + 1);
                                } catch (Exception ex) {}
                            }
                        }
                    }
                }
                return;
            }
            return;
        }
    }

    /**
     * Applies a touched item's effect to a collector and removes the item. Types 6 and below are
     * ignored. Health adds 50 up to 100 and is refused at full health. Heavy ammo adds 2 and ammo
     * 9, both capped at 9 and for the player only. Types 12, 14 and 18 hurt a grounded collector
     * for 1 and stay in place.
     */
    private final void applyPickup(int item, int collector) {
        if (objects[0][item] <= 6) return;
        long nowMillis = System.currentTimeMillis();
        switch (objects[0][item]) {
            case 7:
                collectiblesLeft--;
                if (collectiblesLeft < 0) collectiblesLeft = 0;
                lastCollectTime = nowMillis;
                stats[5]++;
                break;
            case 8:
                if (objects[12][collector] >= 100) return;
                objects[12][collector] += 50;
                if (objects[12][collector] > 100) objects[12][collector] = 100;
                if (collector == 0) healthPickupTime = nowMillis;
                playSoundEffect(2);
                break;
            case 9:
                if (collector > 0) return;
                itemCounts[0][1] += 2;
                if (itemCounts[0][1] > 9) itemCounts[0][1] = 9;
                lastHeavyAmmoTime = nowMillis;
                playSoundEffect(6);
                break;
            case 10:
                if (collector > 0) return;
                itemCounts[0][0] += 9;
                if (itemCounts[0][0] > 9) itemCounts[0][0] = 9;
                lastAmmoTime = nowMillis;
                playSoundEffect(6);
                break;
            case 12:
            case 14:
            case 18:
                // Hazards skip the player while the post-hit protection lasts.
                if (isGrounded(collector) && (collector != 0 || !recentlyHit)) {
                    onBulletHit(-1, collector, 1);
                }
                return;
            case 20:
                return;
            default:
                return;
        }
        objects[0][item] = 0;
        try {
            int col = objects[1][item] / 20;
            int row = objects[2][item] / 20;
            // The occupancy entries at the item's cell and the cell below are cleared only if they
            // still point at this item.
            if (unsigned(occupancy[col][row]) == item + 1) occupancy[col][row] = 0;
            if (unsigned(occupancy[col][row + 1]) == item + 1) occupancy[col][row + 1] = 0;
        } catch (Exception ex) {}
    }

    /**
     * Resolves overlap of mover j with object i, both measured as boxes whose foot is 20 pixels
     * below y. The player picks items up on contact. A switch (type 20) is pressed by the player
     * and reported through switchTouched, and blocks other movers until pressed. Type 33 is solid
     * and pushes the mover back out.
     */
    private final void checkObjectCollision(int i, int j) {
        int moverLeft = objects[1][j] + 10 - objects[24][j];
        int moverTop = objects[2][j] + 20 - objects[11][j];
        int moverRight = moverLeft + objects[10][j];
        int moverBottom = moverTop + objects[11][j];
        if (i == j) return;
        if (objects[0][i] > 0) {
            int objLeft = objects[1][i] + 10 - objects[24][i];
            int objTop = objects[2][i] + 20 - objects[11][i];
            int objRight = objLeft + objects[10][i];
            int objBottom = objTop + objects[11][i];
            if (moverLeft < objRight && moverRight > objLeft && moverTop < objBottom && moverBottom > objTop) {
                if (j == 0) applyPickup(i, j);
                if (objects[0][i] >= 6) {
                    switch (objects[0][i]) {
                        case 20:
                            if (objects[5][i] > 0) {
                                if (j == 0) {
                                    switchTouched = true;
                                    return;
                                }
                                return;
                            }
                            if (j == 0) {
                                objects[5][i] = 1;
                                switchTouched = true;
                                return;
                            }
                            break;
                        case 33:
                            break;
                        default:
                            return;
                    }
                    // Solid object: push the mover back out.
                    int newX;
                    // The mover is placed on the side it came from: just left of the object when
                    // facing right, just right of it when facing left.
                    if (isFacingRight(j)) {
                        newX = objLeft - objects[10][j];
                    } else {
                        newX = objRight;
                    }
                    objects[1][j] = newX - 10 + objects[24][j];
                    // moveOk is cleared when the pushed mover ends up on the far side for its
                    // facing; canMoveTo then rejects the move.
                    if (isFacingRight(j) ^ objects[1][j] > objects[1][i]) {
                        moveOk = false;
                    }
                }
            }
        }
    }

    /**
     * Advances one step of the fixed jump curve, using one (dx, dy, frame) triple per call. The
     * steps rise 12, 6 and 3 pixels while moving 12 pixels forward each, mirrored when facing
     * left; after the fourth triple the step returns to 0 and gravity takes over. The pattern
     * stores jumpStart as it was on the first jump.
     */
    private final void updateJump(int i) {
        if (jumpPattern == null) {
            jumpPattern = new int[]{
                0, 0, jumpStart, 12, -12, jumpStart + 1,
                12, -6, jumpStart + 2, 12, -3, jumpStart + 3
            };
            jumpPatternLength = jumpPattern.length;
        }
        int step;
        // A new jump clears the grounded flag.
        if ((step = objects[3][i]) == 0) objects[19][i] = 0;
        try {
            int dx = jumpPattern[step];
            step++;
            int dy = jumpPattern[step];
            if (objects[4][i] > 0) dx = -dx;
            moveHorizontal(i, dx);
            objects[6][i] = dx;
            objects[2][i] += dy;
            // y stays at least 1, so a jump cannot reach the negative rows that mark spawners.
            if (objects[2][i] < 1) objects[2][i] = 1;
            objects[7][i] = dy;
            step++;
            if (objects[5][i] < attackStart) {
                objects[5][i] = jumpPattern[step];
                if (objects[5][i] >= jumpStart + jumpFrameCount) {
                    objects[5][i] = jumpStart + jumpFrameCount - 1;
                }
            }
            step++;
        } catch (Exception ex) {}
        if (step >= jumpPatternLength) {
            step = 0;
            objects[16][i] = 0;
        }
        objects[3][i] = step;
    }

    private final boolean tryClimbUp(int i) {
        // Climbing up works only with code 6000 or 4000, both meaning the tile above is flagged.
        if (objects[22][i] != 6000 && objects[22][i] != 4000) return false;
        objects[2][i] = objects[2][i] - objects[14][i];
        advanceClimbFrame(i);
        return true;
    }

    /**
     * Applies one tick of falling. A grounded object gets its speeds reset to 10, and a
     * non-gravity type (flag 0x40) is marked grounded in mid-air. Otherwise it falls one pixel at
     * a time for as many pixels as its speed, at most 30, and the stored speed grows by 2 per
     * call. It keeps drifting sideways at its stored speed.
     */
    private final void updateGravity(int i) {
        if (updateGrounded(i)) {
            objects[6][i] = 10;
            objects[7][i] = 10;
            return;
        }
        if (objects[0][i] > 0 && (objectDefs[26][objects[0][i] - 1] & 0x40) != 0) {
            objects[19][i] = 1;
            return;
        }
        int absVel = Math.abs(objects[7][i]);
        int steps = absVel;
        if (absVel <= 0) steps = 1;
        objects[7][i] = steps + 2;
        if (steps > 30) steps = 30;
        int s;
        for (s = 0; s < steps; s++) {
            if (!updateGrounded(i)) {
                objects[2][i]++;
            } else {
                if (objects[5][i] < attackStart) {
                    objects[5][i] = jumpStart + jumpFrameCount - 2;
                }
                // Falling damage.
                int damage;
                // Landing with a stored speed of 20 or more during play deals (speed - 22) x 14
                // damage; a speed of 26, for example, gives 56.
                if (needRedraw && objects[7][i] >= 20 &&
                    (damage = (objects[7][i] - 2 - 20) * 14) > 0) {
                    onBulletHit(-1, i, damage);
                }
            }
        }
        if (s == steps - 1) jumpBlocked = false;
        int vx = objects[6][i];
        if (!jumpBlocked) vx = moveHorizontal(i, vx);
        objects[6][i] = vx;
        if (objects[0][i] < 6 && s > 0 && (!jumpBlocked || i == 0) &&
            objects[5][i] < attackStart) {
            if (objects[5][i] >= jumpStart &&
                objects[5][i] < jumpStart + jumpFrameCount - 3) {
                objects[5][i]++;
            } else if (objects[5][i] < jumpStart) {
                objects[5][i] = jumpStart + 3;
            }
        }
        if (objects[0][i] >= 6) {
            if (objects[0][i] == 6) {
                // Type 6 alternates frames 1 and 2 while falling and rests in frame 0. It fires
                // when it is grounded after a call that used at least 20 fall steps.
                if (isGrounded(i) && steps >= 20) fireObject(i, false);
                if (objects[5][i] == 1) objects[5][i] = 2;
                else objects[5][i] = 1;
                if (isGrounded(i)) objects[5][i] = 0;
            } else {
                objects[5][i] = 0;
            }
        }
        // Falling out of the world sets health to 0 at the bottom edge. For the player it also
        // lets the camera follow below the map.
        if (objects[2][i] > worldHeight) {
            objects[2][i] = worldHeight;
            objects[6][i] = 0;
            objects[12][i] = 0;
            if (objects[5][i] < deathStart) {
                lastMoveTime = System.currentTimeMillis();
            }
            if (i == 0) clampCameraY = false;
        }
    }

    private final boolean isExplosiveType(int type) {
        try {
            // Flag bit 2 of the definition marks an explosive type; invalid types report false.
            if ((objectDefs[26][type - 1] & 2) == 0) return false;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private final boolean isExplosive(int i) {
        return isExplosiveType(objects[0][i]);
    }

    /**
     * Probes the ground under an object and records its tile and probe code. An object within 3
     * pixels of the ground snaps to it and counts as grounded: y 43 over groundY 44 becomes 44.
     * Climb codes (except for dying objects and type 31) treat the current height as ground, so
     * climbers hang in place; code 4000 does so only while the object is moving up.
     */
    private final boolean updateGrounded(int i) {
        int[] probe = probeAtObject(i);
        try {
            if (probe[4] >= 2000 && objects[5][i] < deathStart && objects[0][i] != 31) {
                if (probe[4] == 6000 || probe[4] == 2000) probe[1] = probe[0];
                if (objects[2][i] < objects[9][i] && probe[4] == 4000) probe[1] = probe[0];
            }
        } catch (Exception ex) {}
        boolean ok;
        if (!(ok = probe[0] == probe[1]) && Math.abs(probe[0] - probe[1]) < 3) {
            objects[2][i] += probe[1] - probe[0];
            ok = true;
        }
        try {
            objects[20][i] = probe[2];
            objects[21][i] = probe[3];
            objects[22][i] = probe[4];
        } catch (Exception ex) {}
        if (ok) objects[19][i] = 1;
        else objects[19][i] = 0;
        return ok;
    }

    private final boolean isGrounded(int i) {
        if (objects[19][i] > 0) return true;
        return false;
    }

    /**
     * Tells whether an object may occupy (x, y). Its 20-pixel box must stay inside the world.
     * Rises of up to 10 pixels are allowed and lift the object at once; higher rises block.
     * Grounded non-player walkers are also stopped by drops deeper than 10 pixels, except at climb
     * codes. Static obstacles are then checked with the object moved there for a moment.
     */
    private final boolean canMoveTo(int i, int x, int y) {
        boolean ok = false;
        boolean canStep = i > 0;
        if (canStep) {
            if (objects[3][i] > 0) canStep = false;
            if (!isGrounded(i)) canStep = false;
        }
        if (x >= 0 && x + 20 <= worldWidth) {
            ok = true;
            int oldY = objects[2][i];
            int[] res;
            if ((res = probeCollision(x, y))[1] < oldY || canStep && res[1] > oldY) {
                if (Math.abs(oldY - res[1]) <= 10) {
                    if (res[1] < oldY) objects[2][i] = res[1];
                } else {
                    ok = false;
                }
            }
            if (canStep && !ok && res[4] >= 2000) ok = true;
            if (ok) {
                // savedY is read after a step-up lift, so the lift stays when the position is
                // restored.
                int savedX = objects[1][i];
                int savedY = objects[2][i];
                int savedCol = objects[20][i];
                int savedRow = objects[21][i];
                objects[1][i] = x;
                objects[2][i] = y;
                objects[20][i] = res[2];
                objects[21][i] = res[3];
                ok = applyMove(i);
                objects[1][i] = savedX;
                objects[2][i] = savedY;
                objects[20][i] = savedCol;
                objects[21][i] = savedRow;
            }
        }
        return ok;
    }

    /**
     * Runs collision against static objects and reports whether any of them refused the move.
     */
    private final boolean applyMove(int i) {
        moveOk = true;
        checkCollisions(i);
        return moveOk;
    }

    static void notifyDeath() {
        if (GameState.deathNoticeOn) {
            try {
                PauseMenu.vibrate();
            } catch (Exception ex) {}
        }
    }

    /**
     * Fires a shot for an object. Default damage is 10; the player spends ammo for 50 (mode 0) or
     * 100 (mode 1), type 5 deals 50 and type 104 deals 20. Types 1 and 103 fire at speed 20;
     * others create a stationary hit box in front of them. Explosive objects and type 22 instead
     * drop a 120-damage shot at their feet, which explodes at once.
     */
    private final void fireObject(int i, boolean low) {
        int type = objects[0][i];
        int damage = 10;
        if (i == 0) {
            if (attackMode == 1 && itemCounts[0][attackMode] > 0) {
                damage = 100;
                itemCounts[0][attackMode]--;
            }
            if (attackMode == 0 && itemCounts[0][attackMode] > 0) {
                damage = 50;
                itemCounts[0][attackMode]--;
                // A shot that spends light ammo also clears the held key, so holding fire does not
                // keep firing.
                lastKey = 0;
                keyReleasePending = false;
            }
        }
        if (type == 5) damage = 50;
        if (type == 104) damage = 20;
        int bulletX = objects[1][i] + 10;
        int bulletY = objects[2][i] - 10 - 2;
        // A player shorter than 40 pixels (the 23-pixel crouch) always fires low, 10 pixels
        // further down.
        if (i == 0 && objects[11][i] < 40) low = true;
        if (i == 0 && low) {
            bulletY += 10;
            if (damage == 50) bulletY--;
        }
        if (i == 0 && !low && damage == 50) bulletY++;
        int velX = 20;
        if (type > 1 && type != 103) velX = 0;
        int offsetX = (objects[10][i] >> 1) + 5;
        boolean dropped = false;
        if (!low && (isExplosive(i) || objects[0][i] == 22)) {
            damage = 120;
            offsetX = 0;
            bulletY = objects[2][i] + 20 - 2;
            dropped = true;
        }
        if (objects[4][i] > 0) {
            offsetX = -offsetX;
            velX = -velX;
        }
        int slots = bulletSlots;
        // Objects other than the player may use only the first half of the slots, 0 to 6 of 15.
        if (i > 0) slots = bulletSlots >> 1;
        int slot = 0;
        while (slot < slots) {
            // Moving and dropped shots need a free slot; a stationary hit box may overwrite its
            // owner's own slot.
            if (bullets[0][slot] > 0 && (velX != 0 || dropped || bullets[13][slot] != i)) {
                slot++;
                continue;
            }
            bullets[0][slot] = type;
            bullets[1][slot] = bulletX + offsetX;
            bullets[2][slot] = bulletY;
            bullets[3][slot] = velX;
            bullets[4][slot] = 0;
            bullets[5][slot] = 10;
            bullets[6][slot] = 10;
            bullets[7][slot] = 0;
            bullets[8][slot] = 0;
            bullets[9][slot] = damage;
            bullets[10][slot] = type;
            bullets[11][slot] = 5;
            bullets[12][slot] = 5;
            bullets[13][slot] = i;
            bullets[14][slot] = 0;
            bullets[15][slot] = 0;
            // The trail line appears after a random delay of up to 99 x tilesAcross / 150 moves.
            bullets[16][slot] = randomPercent() * tilesAcross / 150;
            if (dropped) {
                deactivateBullet(slot);
                if (objects[0][i] == 22) objects[0][i] = -objects[0][i];
                return;
            }
            break;
        }
    }

    private final void drawEffects(Graphics graphics) {
        if (effects != null) {
            for (int i = 0; i < effectCount; i++) {
                if (effects[0][i] > 0) drawEffect(graphics, i);
            }
        }
    }

    private final void drawBullets(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(16776960);
        for (int i = 0; i < bulletSlots; i++) {
            if (bullets[0][i] == 1 && bullets[9][i] >= 100) {
                drawSpriteFrame(graphics, 182, bullets[1][i] - cameraX, bullets[2][i] - cameraY + (frameTable[182][3] >> 1), bullets[3][i] < 0);
            } else if (bullets[0][i] == 1 && bullets[9][i] >= 50) {
                drawSpriteFrame(graphics, 182, bullets[1][i] - cameraX, bullets[2][i] - cameraY + (frameTable[182][3] >> 1), bullets[3][i] < 0);
            } else if (bullets[0][i] > 0 && bullets[16][i] == 0 &&
                       (bullets[10][i] == 1 || bullets[10][i] == 103)) {
                int x1 = bullets[1][i] - cameraX;
                int y1 = bullets[2][i] - cameraY;
                graphics.drawLine(x1, y1, x1 + 10, y1);
            }
        }
    }

    private final void drawObjects(Graphics graphics) {
        // Drawn in reverse slot order, so the player in slot 0 is drawn on top. Objects within 40
        // pixels of the screen, or 60 for type 104 in its large frames, are drawn. Their visible
        // counter rises to 100 and drops to 0 when they leave the screen, and AI uses it to tell
        // whether they are on screen.
        for (int i = maxObjects - 1; i >= 0; i--) {
            if (objects[0][i] != 0) {
                int x = objects[1][i] - cameraX;
                int y = objects[2][i] - cameraY + topOffset;
                int centerXPos = x + 10;
                int footY = y + 20;
                int margin = 40;
                if (objects[0][i] == 104 && objects[5][i] >= 15) margin = 60;
                if (centerXPos >= -margin && centerXPos <= screenWidth + margin &&
                    footY >= -20 && footY <= visibleHeight + topOffset + objects[11][i] + 10) {
                    drawObject(graphics, i);
                    if (objects[18][i] < 100) objects[18][i]++;
                } else {
                    objects[18][i] = 0;
                }
            }
        }
        drawCycle++;
        if (drawCycle > 2) drawCycle = 0;
    }

    /**
     * Returns how far ahead canMoveTo probes: 9 pixels for the player, half width plus 20 for
     * other objects, and 1 on probe code 1000.
     */
    private final int getStepSize(int i) {
        int step = 9;
        if (i > 0) step = objects[24][i] + 20;
        if (objects[22][i] == 1000) step = 1;
        return step;
    }

    /**
     * Starts an attack if the 850 ms cooldown has passed. The cooldown is shared by every enemy,
     * since lastAttackTime is a single field. Except for type 2, the tiles along the enemy's row
     * up to the player's column must all be non-solid.
     */
    private final boolean tryAttack(int i, boolean charge) {
        long nowMillis;
        if ((nowMillis = System.currentTimeMillis()) < lastAttackTime + 850L) return false;
        lastAttackTime = nowMillis;
        int col = objects[20][i];
        int row = objects[21][i];
        int targetCol = objects[20][0];
        // Only attack with a clear line to the player.
        if (objects[0][i] != 2 && col != targetCol) {
            int step = 1;
            if (targetCol < col) step = -1;
            for (int c = col; c != targetCol; c += step) {
                if (getCellType(c, row) != 0) return false;
            }
        }
        objects[8][i] = -1;
        objects[5][i] = attackStart;
        if (charge) objects[5][i] = secondAttackStart;
        return true;
    }

    private final void applyShake() {
        // Each tick adds a random offset between -(shakeAmount - 1) and shakeAmount - 1 per axis.
        // The radius drops by 1 every 333 ms, so a shake of 4 fades out in about 1.3 s.
        if (shakeAmount <= 0) return;
        long nowMillis = System.currentTimeMillis();
        cameraX += random.nextInt() % shakeAmount;
        cameraY += random.nextInt() % shakeAmount;
        if (nowMillis > lastShakeTime + 333L) {
            lastShakeTime = nowMillis;
            shakeAmount--;
        }
    }

    /**
     * Damages every moving object within 40 pixels on both axes, based on the larger of the two
     * distances: 70 x (40 - d) / 40 gives 70 at the centre, 35 at 20 pixels and nothing at 40.
     */
    private final void applyAreaDamage(int source, int x, int y) {
        for (int i = 0; i < maxObjects; i++) {
            if (objects[0][i] > 0) {
                int dx = Math.abs(objects[1][i] - x);
                int dy = Math.abs(objects[2][i] - y);
                if (dx <= 40 && dy <= 40) {
                    if (dx < dy) dx = dy;
                    int amount;
                    if ((amount = 70 * (40 - dx) / 40) > 0) {
                        onBulletHit(source, i, amount);
                    }
                }
            }
        }
    }

    private final void moveDownStep() {
        cameraY += moveSpeed;
    }

    private final void moveLeftStep() {
        cameraX -= moveSpeed;
    }

    private final void moveRightStep() {
        cameraX += moveSpeed;
    }

    private final void moveUpStep() {
        cameraY -= moveSpeed;
    }

    private final boolean isRecentlyHit(boolean ignore) {
        // Ends the protection once 2300 ms have passed since the last heavy hit. Passing true
        // skips the check and returns false.
        if (recentlyHit && !ignore) {
            long nowMillis;
            if ((nowMillis = System.currentTimeMillis()) < lastDamageTime + 2300L) return true;
            recentlyHit = false;
        }
        return false;
    }
}
