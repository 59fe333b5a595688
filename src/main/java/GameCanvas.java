/*
 * Runs a side-scrolling platform game on a full-screen canvas. The run thread shows the splash and
 * title screens, then switches between the pause menu, the main menu and a fixed-rate game loop
 * that paints, reads the last key and updates the world. A level record fills the collision grid,
 * whose tile codes serve both for drawing and for solid-ground tests. Entities are int[18] records
 * kept either in the 13 fixed slots of entities (slot 0 is the player) or in three EntityNode
 * lists, with per-type constants in entityDefs, while particles and shots live in a 100-slot ring.
 * Key callbacks only record lastKey or forward to GameUtil screens; non-zero gameState values make
 * updateGame run blocking sequences such as death, level exit and messages.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() is the Runnable body that owns the game loop. Key callbacks arrive on the event thread and
 * only write lastKey and a few flags.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Runs run(); the constructor creates it and initView starts it once the view size is known.
     */
    Thread mainThread;
    /**
     * Milliseconds spent in the last update (mathTime) and the last paint (paintTime), measured in
     * run and printed by paint when showTimings is set.
     */
    long mathTime;
    long paintTime;
    long frameStartTime;
    long frameEndTime;
    /**
     * Timestamps from run: frameStart before painting, frameStartTime after painting, frameEndTime
     * after updating. Their differences give paintTime, mathTime and the sleep that pads a frame
     * to frameDelay.
     */
    long frameStart;
    /**
     * Target frame length in milliseconds, 80 from the constructor; it is also the step of the
     * blocking animations in updateGame and run.
     */
    long frameDelay;
    boolean showTimings;

    /**
     * Screen size in pixels and in whole 20-pixel cells, plus the screen centre. initView sets the
     * pixel values and setWorldSize sets the cell counts.
     */
    int viewCellsY;
    int viewHeight;
    int viewCellsX;
    int viewCenterX;
    int viewCenterY;
    int viewWidth;
    /**
     * Set by initView when the runtime's total memory is under 300000 bytes; loadLevelData then
     * keeps the tile remap table from the "ccl" resource instead of replacing it with the identity
     * mapping.
     */
    boolean lowMemory;
    /**
     * Tile images cut from the l0 to l2 sheets by loadTiles, indexed by tile code. A null entry
     * for a used code means a composite tile that drawTile draws from two parts.
     */
    Image[] spriteImages;
    /**
     * Score per pickup: entries 0 and 1 for types 16 and 17, 2 to 4 for the three type 18
     * subtypes, and 5 for type 21.
     */
    static final int[] bonusValues = {5, 1, 90, 50, 30, 50};

    /**
     * HUD geometry from initView. The top bar's three boxes hold coins, score and lives,
     * itemSlotWidth sizes each box of the sliding item panel, and healthBarMax is the gauge length
     * in pixels.
     */
    int topBarLeftWidth;
    int topBarHeight;
    int topBarMidWidth;
    int topBarRightWidth;
    int itemSlotWidth;
    int itemSlotHalf;
    int panelHeight;
    int healthBarMax;

    /**
     * World size in pixels and in cells, from setWorldSize; every cell is 20 by 20 pixels.
     */
    int worldHeight;
    int worldRows;
    int worldCols;
    int worldWidth;

    /**
     * cameraX and cameraY are the world coordinates of the view's left and bottom edges. cameraCol
     * to cameraColEnd and cameraRow to cameraRowEnd are the tile ranges paint draws, end excluded,
     * and the offsets are the screen position of the first tile drawn.
     */
    int cameraX;
    int cameraOffsetX;
    int cameraY;
    int cameraOffsetY;
    int cameraCol;
    int cameraColEnd;
    int cameraRow;
    int cameraRowEnd;
    /**
     * Stripe colours for drawGaugeStripes. The light set fills the whole health gauge and the dark
     * set is drawn over it from healthBarFill down, so the dark part shows the remaining health.
     */
    static final int[] gaugeColorsDark = {34274, 4633599, 22964, 13101311};
    static final int[] gaugeColorsLight = {9013899, 13027530, 6711401, 15658992};

    /**
     * Fixed entity slots: slot 0 is the player and slots 1 to 12 hold ground enemies, with type -1
     * marking a free slot. Field layout, shared with the list entities: 0 type, 1 and 2 world x
     * and y (y grows upward), 3 health, 5 path position or pending-hit flag, 6 idle animation, 7
     * facing (+1 or -1), 8 vertical speed or per-type state, 9 ground y (-1 while airborne) or a
     * counter, 10 and 11 cell column and row, 12 animation, 13 and 14 first and last frame, 15
     * frame or sub-state, 16 frame delay, 17 tick counter.
     */
    int[][] entities;
    /**
     * Per-slot times in milliseconds. For slot 0 it is the time of the last shot; for enemies it
     * is the deadline of the current walk or rest and the time of the last attack.
     */
    long[] entityTimers;
    /**
     * Per-type constants indexed by entity type; initEntityTypes fills them, and its comments give
     * the column meanings.
     */
    int[][] entityDefs;
    /**
     * Movement scripts made of (dx, dy) byte pairs; followPath applies one pair per call.
     */
    byte[][] paths;
    /**
     * Horizontal camera anchors measured from the view's left edge, and vertical ones measured
     * from its bottom edge, all set by initView for updateCamera.
     */
    int camMinX;
    int camMaxX;
    int standHeight;
    int lookDownHeight;
    /**
     * Per-effect-type parameters. Columns 0 and 1 scale an effect's horizontal and vertical speed.
     * Row 0 also holds shot damage (2), the firing cooldown in ms (6) and the starting coin count
     * (7).
     */
    int[][] effectConfig;
    /**
     * playSound ignores sound ids at or above this value, and playSoundEffect uses it as the id of
     * the looping sound.
     */
    static int soundLimit = 14;

    /**
     * When inMenu is set, paint and keyPressed switch to the full-screen phases chosen by
     * menuPhase: 0 splash, 1 logo slide, 2 and 3 title, 7 to 11 messages. slideY is the sliding
     * logo's top edge.
     */
    boolean inMenu;
    byte menuPhase;
    byte slideY;
    boolean menuActive;
    /**
     * Level numbers run from 1 to 10. maxLevel is the furthest level reached and is saved together
     * with bestScore and bestLives.
     */
    byte currentLevel;
    byte maxLevel;
    byte bestLives;
    /**
     * Pause menu table passed to GameUtil.openMenu; showPauseMenu writes the sound and vibration
     * option values into rows 4 and 3 before each use.
     */
    byte[][] menuItems;
    /**
     * Marks which tile images loadTiles must build for the current level; loadLevelData fills it
     * and drops it after loading.
     */
    boolean[] spriteLoaded;
    /**
     * Message box state for paint: box size, text, colour and the text's left edge. showMessage
     * starts it and updateGame grows it.
     */
    int textWidth;
    int textHeight;
    String textMessage;
    int textColor;
    int textX;
    int menuX;
    int menuY;
    int menuWidth;
    int menuHeight;
    int menuBoxWidth;
    int menuBoxX;

    /**
     * Key state shared with the event thread; lastKey is the last accepted key code or 0. If
     * handleKey has already seen the key (keyHandled), a release clears lastKey at once. Otherwise
     * keyReleasedFlag is set and run clears lastKey after the next handleKey, so a tap shorter
     * than a frame still acts once.
     */
    int lastKey;
    boolean keyHandled;
    boolean keyReleasedFlag;
    /**
     * Sound switch read by the static sound helpers; the title-screen key, the options record and
     * both menus set it.
     */
    static boolean soundOn;
    /**
     * Main menu table from the "dm" resource; showMainMenu writes option values and level entries
     * into it before opening the menu.
     */
    byte[][] menuLayout;

    /**
     * The current level's 1404-byte record, kept only while the level loads. Bytes 0 and 1 are the
     * world's columns and rows minus one, 2 the background number, 3 to 5 the background colour,
     * and 9 and 10 the player's start cell. Then come 244 three-byte entity entries from offset 12
     * and 220 three-byte tile blocks from offset 744.
     */
    byte[] levelData;
    /**
     * Six rows per sprite from the "cu" table: source x and y, width, height, horizontal draw
     * offset, and the height above the anchor point. spriteImageIndex picks the unit sheet that
     * holds each sprite.
     */
    byte[][] spriteInfo;
    /**
     * Tile rectangle table from the "cc" resource, six bytes per tile, kept only while
     * loadLevelData runs.
     */
    byte[] spriteData;
    byte[] spriteImageIndex;
    /**
     * The sheet loadTiles is cutting from; it is cleared after each sheet.
     */
    Image tileImage;
    /**
     * Title and loading images. They are released when a level starts and reloaded for the menus
     * and the loading screen.
     */
    Image logoImage1;
    Image logoImage2;
    Image logoSlideImage;
    /**
     * Unit sheets u0 to u16 in slots 0 to 16, with the same references again in slots 17 to 33,
     * which drawSprite uses when drawing mirrored.
     */
    Image[] unitImages;
    /**
     * Draw offsets for each tile image; for composite tiles these two tables hold the two part
     * tile codes instead.
     */
    byte[] spriteOffsetX;
    byte[] spriteOffsetY;

    /**
     * gameActive keeps run's game loop going. playing turns false after a fatal hit, which stops
     * enemy updates and further damage. showingScreen routes keys and painting to a GameUtil text
     * screen.
     */
    boolean gameActive;
    boolean playing;
    boolean showingScreen;
    /**
     * Lives and coins shown on the HUD, together with their text forms; addCoins caps coinCount at
     * 99.
     */
    byte livesCount;
    /**
     * Cheat switches, copied from GameUtil.cheatFlags after the text screen opened from the main
     * menu.
     */
    boolean infiniteLives;
    byte coinCount;
    String coinText;
    boolean allLevelsUnlocked;
    boolean fullMapDefault;
    /**
     * False on alternate frames while invulnTimer runs, which makes the player blink.
     */
    boolean playerVisible;
    /**
     * While this is set, paint draws the loading screen and key presses are ignored.
     */
    boolean loadingFlag;
    /**
     * Parallax position of the background image: backgroundX is its left offset and backgroundY is
     * the screen y of its bottom edge.
     */
    int backgroundX;
    int backgroundY;
    /**
     * World position of the exit entity (type 14), used for the off-screen hint arrows.
     */
    int exitX;
    int exitY;
    /**
     * Score and its four-digit text. bestScore is the score recorded on first reaching maxLevel
     * and is restored when that level is replayed.
     */
    String scoreText;
    int score;
    int bestScore;

    /**
     * Splash or text-screen picture; menuPhase 0 also draws it.
     */
    Image loadingImage;
    Image backgroundImage;
    /**
     * Colour from level bytes 3 to 5. It fills the sky when no background image loaded and fills
     * the back of opaque tiles.
     */
    int backgroundColor;
    /**
     * For each animation frame, rows 0 to 5 list up to six sprites drawn in order and row 6 holds
     * the tallest sprite's height; loadFrames fills it.
     */
    short[][] frameSprites;
    /**
     * Tile code per cell, indexed [row][column] with row 0 at the bottom of the world. isSolid
     * treats codes 1 to 96 as solid, and paint draws every code.
     */
    short[][] collision;
    /**
     * Marks which unit sheets loadLevelData must load; it is used only during loading.
     */
    boolean[] unitLoaded;
    boolean exitRequested;
    String livesText;
    /**
     * Each list is headed by a sentinel node with null data. spawnEntity routes types 2, 4, 6 and
     * 13 to frontLayer, types 8 to 10 to backLayer, and every type above 10 except 13 to fxLayer.
     */
    EntityNode frontLayer;
    EntityNode backLayer = new EntityNode(null);
    /**
     * The fxLayer node the player stands on (a spring, bubble or sinking platform), or null.
     */
    EntityNode platform;
    EntityNode fxLayer = new EntityNode(null);
    /**
     * 0 on the ground, 1 during a jump (applyGravity keeps moving the player the way it faces), 2
     * falling.
     */
    byte playerState;
    /**
     * Blink counters that updateGame decrements once per frame; paint hides the matching HUD
     * element on odd values.
     */
    byte coinFlashTimer;
    int hurtFlashTimer;
    byte scoreFlashTimer;
    byte livesFlashTimer;
    /**
     * Pixels at the top of the health gauge not covered by the dark stripes, computed by
     * hurtPlayer.
     */
    int healthBarFill;
    /**
     * 0 is normal play. Other values name a sequence that updateGame runs once stateTimer expires:
     * 1 restart the level, 2 death, 3 next level, 4 end screen, 5 level complete, 10 message box
     * followed by nextState.
     */
    int gameState;
    int stateTimer;
    int nextState;
    boolean vibraOn;
    /**
     * Graphics detail from 0 to 3. Below 2 no background image is loaded, at 1 or less most tiles
     * are opaque, at 0 or 2 sparkle particles are dropped, and above 1 composite tiles load their
     * second part.
     */
    byte detailLevel;
    /**
     * Bubble trail: every three seconds the player emits bubbles for bubbleTimer frames.
     */
    long nextBubbleTime;
    byte bubbleTimer;
    /**
     * Frames of invulnerability left after a hit; hurtPlayer sets it to 30.
     */
    byte invulnTimer;
    /**
     * Extra lift left for the current jump, which jump spends while the up key is held.
     */
    int jumpCharge;
    /**
     * Horizontal push of the last slippery tile, written by isSlippery and applied by
     * applyGravity.
     */
    int slideDir;
    /**
     * Set while the down key is held; the camera then keeps the player lookDownHeight above the
     * view's bottom.
     */
    boolean lookingDown;
    /**
     * Free map browsing: run skips updateGame and the direction keys scroll the camera.
     */
    boolean showFullMap;
    byte itemFlashTimer;
    /**
     * showingMenu asks run to open the pause menu. pauseDrawn tells paint that the world under the
     * menu is already drawn, so later repaints draw only the menu.
     */
    boolean showingMenu;
    boolean pauseDrawn;
    /**
     * Half-size of the area around the player box within which entities are updated; initView sets
     * it to the screen size.
     */
    int fullWidth;
    int fullHeight;
    /**
     * Text tables from "tt": group 0 holds screen labels, 1 main menu labels, 2 pause menu labels
     * built by initEntityTypes, and 3 messages.
     */
    String[][] texts;
    /**
     * Hint arrows point toward the exit once all items are collected; hintPhase alternates between
     * 0 and 1 to jiggle them by a pixel.
     */
    boolean hintLeft;
    boolean hintRight;
    boolean hintUp;
    boolean hintDown;
    byte hintPhase;
    /**
     * Item panel contents with the newest item in the highest used index; drawItemPanel draws
     * index 0 rightmost.
     */
    byte[] collectedItems;
    byte itemsShown;
    /**
     * Item panel slide: slideVelocity halves each frame and moves panelY, slideDeadline is when a
     * shown panel starts sliding out, and itemSlots is how many boxes fit.
     */
    int slideVelocity;
    int panelX;
    int panelY;
    byte itemSlots;
    long slideDeadline;
    /**
     * Items placed in the level and items collected so far; the exit works once they are equal.
     */
    byte itemCount;
    byte collectedCount;
    /**
     * Animation step of the low-health icon, from 0 to 3.
     */
    int hudAnimFrame;
    /**
     * Ring of 100 particle and shot records. Field 0 is the type (-1 when free), 1 and 2 the
     * position, 3 and 4 the velocity, 5 and 6 the last cell, and 12 the colour or size.
     * effectIndex is the next slot to write.
     */
    int[][] effects;
    byte effectIndex;

    public GameCanvas() {
        frontLayer = new EntityNode(null);
        frameDelay = 80L;
        hintPhase = 1;
        infiniteLives = false;
        allLevelsUnlocked = false;
        fullMapDefault = false;
        detailLevel = 3;
        // Pause menu layout for GameUtil.openMenu; showPauseMenu rewrites some entries before each
        // use.
        menuItems = new byte[][]{{0, -1, 6, 0, 1, 4, 3, 2, 5, 6},
                {1, 3, 1},
                {1, 4, 1},
                {2, 2, 0, 1, 8, 9},
                {2, 2, 0, 1, 6, 7},
                {1, 5, 1},
                {1, 2, 1},
        };
        lastKey = 0;
        slideDir = 0;
        // The thread is created here but started by initView, after the view size is known.
        mainThread = new Thread(this);
    }

    /**
     * Player upkeep before physics each frame: blinking, bubble trail, exit hints and the
     * animation state machine. Returns false only while a walk is being wound down, and updateGame
     * then skips applyGravity for that frame.
     */
    private final boolean updatePlayer() {
        int[] player = entities[0];
        int anim = player[12];
        int lastFrame = player[14];
        int frame = player[15];
        if (invulnTimer > 0) {
            --invulnTimer;
            playerVisible = !playerVisible;
        } else {
            playerVisible = true;
        }

        // While bubbleTimer runs, one bubble per frame rises from near the top of the player's box
        // (y plus its top extent).
        if (bubbleTimer > 0) {
            --bubbleTimer;
            spawnParticles(3, player[1] - 1 + GameUtil.randomBits(2), player[2] + entityDefs[0][6], 0, 5, 2 + GameUtil.randomBits(2));
        } else if (nextBubbleTime < System.currentTimeMillis()) {
            nextBubbleTime = System.currentTimeMillis() + 3000L;
            bubbleTimer = 10;
        }

        // Hints are cleared every frame and raised again only once every item is collected and the
        // exit lies outside the view.
        hintDown = false;
        hintUp = false;
        hintRight = false;
        hintLeft = false;
        if (collectedCount == itemCount) {
            hintPhase = (byte) (1 - hintPhase);
            if (exitX < cameraX) {
                hintLeft = true;
            } else if (exitX > cameraX + viewWidth) {
                hintRight = true;
            }

            // World y grows upward, so an exit below cameraY lies under the view and gets the down
            // arrow.
            if (exitY < cameraY) {
                hintDown = true;
            } else if (exitY > cameraY + viewHeight) {
                hintUp = true;
            }
        }

        // Player animations: 1 walk, 2 fire, 3 fall, 4 hurt, 5 jump, 6 look down; 0 (stand) needs
        // nothing here.
        switch (anim) {
            case 1:
                // With no key held on the ground, a walk is wound down: the frame jumps to the
                // last walk frame, that frame is held to its end, then the player stands. Gravity
                // is skipped on the frames that return false.
                if (lastKey == 0 && playerState == 0) {
                    if (frame < lastFrame) {
                        player[15] = lastFrame;
                        return false;
                    }

                    if (frame != lastFrame || player[17] != player[16]) {
                        animateEntity(player, 1);
                        return false;
                    }

                    setEntityAnim(player, 0, 0);
                }

                return true;
            case 2:
                // The shot leaves on the second-to-last firing frame at tick 0, costs one coin and
                // flies the way the player faces (field 7).
                if (player[15] == player[14] - 1 && player[17] == 0) {
                    spawnParticles(0, player[1], player[2] + 20, player[7], 1, 0);
                    addCoins(-1);
                    playSound(4);
                }

                if (!animateEntity(player, 2)) {
                    setEntityAnim(player, 0, 0);
                }
                break;
            case 3:
                if (!animateEntity(player, 3)) {
                    setEntityAnim(player, 3, 0);
                }
                break;
            case 4:
                // When the hurt animation ends, the player stands if on the ground; otherwise it
                // falls with its ground height cleared.
                if (!animateEntity(player, 4)) {
                    if (playerState == 0) {
                        setEntityAnim(player, 0, 0);
                        break;
                    }

                    playerState = 2;
                    player[9] = -1;
                    setEntityAnim(player, 3, 0);
                }
                break;
            case 5:
                // A jump is cut short when falling with downward speed, or, while rising, when the
                // up key is no longer held after the second jump frame. Setting jumpCharge to 0
                // stops any further lift.
                if (playerState == 2 && player[8] < 0 || playerState == 1 && lastKey != -1 && lastKey != '2' && player[15] > player[13] + 1) {
                    setEntityAnim(player, 3, 0);
                    jumpCharge = 0;
                    break;
                }

                if (!animateEntity(player, 5)) {
                    setEntityAnim(player, 5, 0);
                }
                break;
            case 6:
                // Looking down lasts until keyReleased clears lookingDown.
                if (!lookingDown) {
                    setEntityAnim(player, 0, 0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Returns a byte as 0 to 255, e.g. -1 gives 255; the resource tables store cells, codes and
     * colour parts this way.
     */
    private static int toUnsigned(byte value) {
        if (value >= 0) {
            return value;
        }
        return 256 + value;
    }

    /**
     * Moves the camera toward the player, by at most maxStepX and maxStepY pixels, then clamps it
     * to the world. Vertically the player is kept standHeight above the bottom of the view, or
     * lookDownHeight while looking down. Horizontally the player is kept camMinX from the left edge
     * when facing right and camMaxX from it when facing left. Returns true when nothing moved, so
     * tile and parallax values are recomputed only after a change.
     */
    private final boolean updateCamera(int maxStepX, int maxStepY) {
        boolean unchanged = true;
        int oldCameraY = this.cameraY;
        int oldCameraX = this.cameraX;
        int targetOffsetY = this.lookingDown ? this.lookDownHeight : this.standHeight;
        // Player's height above the view's bottom edge and distance from its left edge.
        int offsetY = this.entities[0][2] - this.cameraY;
        int offsetX = this.entities[0][1] - this.cameraX;
        if (offsetY >= targetOffsetY) {
            if (offsetY - targetOffsetY > maxStepY) {
                this.cameraY += maxStepY;
            } else {
                this.cameraY += offsetY - targetOffsetY;
            }
        } else if (targetOffsetY - offsetY > maxStepY) {
            this.cameraY -= maxStepY;
        } else {
            this.cameraY -= targetOffsetY - offsetY;
        }

        // Field 7 above zero means facing right. With camMaxX at viewWidth - 40 (88 on a 128-pixel
        // view), more of the view lies ahead of the player either way.
        if (this.entities[0][7] > 0) {
            if (offsetX <= this.camMinX) {
                if (this.camMinX - offsetX > maxStepX) {
                    this.cameraX -= maxStepX;
                } else {
                    this.cameraX -= this.camMinX - offsetX;
                }
            } else if (offsetX - this.camMinX > maxStepX) {
                this.cameraX += maxStepX;
            } else {
                this.cameraX += offsetX - this.camMinX;
            }
        } else if (offsetX >= this.camMaxX) {
            if (offsetX - this.camMaxX > maxStepX) {
                this.cameraX += maxStepX;
            } else {
                this.cameraX += offsetX - this.camMaxX;
            }
        } else if (this.camMaxX - offsetX > maxStepX) {
            this.cameraX -= maxStepX;
        } else {
            this.cameraX -= this.camMaxX - offsetX;
        }

        // The right edge is clamped first, so a world narrower than the view ends with the camera
        // at 0.
        if (this.cameraX + this.viewWidth >= this.worldWidth) {
            this.cameraX = this.worldWidth - this.viewWidth;
        }

        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        if (this.cameraY + this.viewHeight >= this.worldHeight) {
            this.cameraY = this.worldHeight - this.viewHeight;
        }

        if (this.cameraY < 0) {
            this.cameraY = 0;
        }

        if (oldCameraX != this.cameraX) {
            // Example: cameraX 45 gives column 2 and cameraOffsetX -5, so the first column starts
            // 5 pixels off screen; the two extra columns cover partial cells at both ends.
            this.cameraCol = this.cameraX / 20;
            this.cameraColEnd = this.cameraCol + this.viewCellsX + 2;
            if (this.cameraColEnd > this.worldCols) {
                this.cameraColEnd = this.worldCols;
            }

            this.cameraOffsetX = this.cameraCol * 20 - this.cameraX;
            if (this.backgroundImage != null) {
                // Parallax spreads the image's overhang over the camera's range. E.g. world 400,
                // view 128 and image 200 wide: cameraX 272 gives 272 * 72 / 272 = 72, putting the
                // image's right edge on the view's right edge.
                this.backgroundX = this.cameraX * (this.backgroundImage.getWidth() - this.viewWidth) / (this.worldWidth - this.viewWidth);
            }

            unchanged = false;
        }

        if (oldCameraY != this.cameraY) {
            this.cameraRow = this.cameraY / 20;
            this.cameraRowEnd = this.cameraRow + this.viewCellsY + 2;
            // Screen y of the top of the highest drawn row. E.g. a 128-pixel-high view with
            // cameraY 30 and 6 cells draws rows 1 to 8; the top of row 8 is at world y 180, which
            // is screen y 128 - 180 + 30 = -22.
            this.cameraOffsetY = this.viewHeight - this.cameraRowEnd * 20 + this.cameraY;
            if (this.backgroundImage != null) {
                // Background y is its bottom edge, because paint anchors it with BOTTOM | LEFT.
                this.backgroundY = this.viewHeight + this.cameraY * (this.backgroundImage.getHeight() - this.viewHeight) / (this.worldHeight - this.viewHeight);
            }

            unchanged = false;
        }

        return unchanged;
    }

    /**
     * Tests a shot's box against one entity. On overlap the target loses effectConfig[0][2]
     * health. Returns 0 for a miss, 1 for a hit and 2 for a kill; a kill sets the target's type to
     * -1.
     */
    private final byte collideEntity(int left, int right, int top, int bottom, int[] target) {
        int type = target[0];
        int x = target[1];
        int y = target[2];
        // The target's box runs def[4] left and def[5] right of x, and def[7] below and def[6]
        // above y.
        if (rectsOverlap(left, right, top, bottom, x - this.entityDefs[type][4], x + this.entityDefs[type][5], y + this.entityDefs[type][6], y - this.entityDefs[type][7])) {
            target[3] -= this.effectConfig[0][2];
            // A kill is marked by a burst of six particles, a hit by three.
            spawnBurst(target[3] <= 0 ? 6 : 3, 4, x - 16, y, 2, 3, 5, 0, 2, 2);
            if (target[3] <= 0) {
                target[0] = -1;
                playSound(7);
                return 2;
            } else {
                playSound(5);
                return 1;
            }
        } else {
            return 0;
        }
    }

    /**
     * Builds frameSprites from the "ca" table of 105 frames, six bytes each, one sprite code per
     * layer. It reads spriteInfo, so loadTileInfo must run first.
     */
    private final void loadFrames() {
        byte[] data = GameUtil.readResource("ca", 0, 630);
        frameSprites = new short[7][226];

        int offset = 0;
        for (int frame = 0; frame < 105; ++frame) {
            byte maxHeight = 0;

            for (int layer = 0; layer < 6; ++layer) {
                short sprite;
                // Zero-sized sprites are left as 0. A 0 ends a frame's layer list in
                // drawAnimatedEntity, and a 0 in layer 0 makes animateEntity skip the frame.
                if ((sprite = (short) toUnsigned(data[offset])) > 0 && spriteInfo[2][sprite] != 0 && spriteInfo[3][sprite] != 0) {
                    frameSprites[layer][frame] = sprite;
                    if (spriteInfo[5][sprite] > maxHeight) {
                        maxHeight = spriteInfo[5][sprite];
                    }
                }

                ++offset;
            }

            // The tallest layer's height becomes the entity's top extent whenever
            // drawAnimatedEntity shows this frame.
            frameSprites[6][frame] = (short) maxHeight;
        }

        GameUtil.advanceProgress(1);
    }

    /**
     * At detail 2 or more, loads the level's background picture as an opaque copy, falling back to
     * bk0.png. If that also fails at detail 3, detail drops to 1, which also makes most tiles
     * opaque.
     */
    private final void loadBackground() {
        if (detailLevel >= 2) {
            try {
                backgroundImage = loadImage("/bk" + levelData[2] + ".png");
            } catch (Exception e) {
                backgroundImage = null;
                tileImage = null;

                try {
                    backgroundImage = loadImage("/bk0.png");
                } catch (Exception e1) {
                    if (detailLevel == 3) {
                        detailLevel = 1;
                    }
                }
            }
        }

        tileImage = null;
        GameUtil.advanceProgress(10);
    }

    /**
     * Fills the common fields of a new entity from its type's defaults. The y given is the top of
     * the spawn cell, so the entity is placed 20 pixels lower, in the row below, with that height
     * as its ground.
     */
    private final void initEntity(int[] entity, int type, int x, int y) {
        entity[0] = type;
        entity[1] = x;
        entity[2] = y - 20;
        entity[3] = this.entityDefs[type][3];
        entity[4] = this.entityDefs[type][8];
        entity[9] = entity[2];
        entity[10] = x / 20;
        entity[11] = y / 20 - 1;
        int path;
        // A path value over 255 is cut to a byte: 256 selects path 0, and followPath also treats
        // such values as looping.
        if ((path = this.entityDefs[type][9]) > 255) {
            path = (byte) path;
        }

        if (path >= 0) {
            // Starts at an even offset taken from a random number modulo the path's pair count, so
            // entities on the same path move out of step.
            entity[5] = GameUtil.randomBits(31) % (this.paths[path].length >> 1) << 1;
        }

        // Horizontal direction, vertical speed and field 6 start at zero; callers set the
        // direction afterwards.
        entity[8] = 0;
        entity[7] = 0;
        entity[6] = 0;
    }

    /**
     * Copies a region of source into a new mutable image, painting fillColor first so transparent
     * source pixels take that colour. E.g. x 20 and y 0 draw source at (-20, 0), which moves its
     * column 20 to the result's left edge.
     */
    private static Image cropWithFill(Image source, int x, int y, int width, int height, int fillColor) {
        Image result = Image.createImage(width, height);
        Graphics graphics = result.getGraphics();
        graphics.setColor(fillColor);
        graphics.fillRect(0, 0, width, height);
        graphics.drawImage(source, -x, -y, Graphics.TOP | Graphics.LEFT);
        return result;
    }

    /**
     * Loads a resource image and returns an opaque copy with a black fill behind it.
     */
    private final Image loadImage(String path) throws Exception {
        Image source = Image.createImage(path);
        return cropWithFill(source, 0, 0, source.getWidth(), source.getHeight(), 0);
    }

    /**
     * Sets the world size, recomputes the view's cell counts and allocates an empty collision
     * grid, one worldCols-long row per world row.
     */
    private final void setWorldSize(int cols, int rows) {
        worldCols = cols;
        worldRows = rows;
        worldWidth = worldCols * 20;
        worldHeight = worldRows * 20;
        viewCellsX = viewWidth / 20;
        viewCellsY = viewHeight / 20;
        collision = new short[worldRows][];

        for (int i = 0; i < worldRows; ++i) {
            collision[i] = new short[worldCols];
        }

        GameUtil.advanceProgress(1);
    }

    /**
     * Cuts tile images 1 to 155 from sheets l0, l1 and l2 in turn. loadTiles decides on each pass
     * which tiles come from the current sheet, so the passes must run in this order; a missing
     * sheet only skips its pass.
     */
    private final void loadSprites() {
        tileImage = null;
        spriteImages = new Image[156];
        spriteOffsetX = new byte[156];
        spriteOffsetY = new byte[156];

        for (byte sheet = 0; sheet <= 2; ++sheet) {
            try {
                tileImage = Image.createImage("/l" + Integer.toString(sheet) + ".png");
            } catch (IOException e) {
                tileImage = null;
            }

            loadTiles(1, 155);
            tileImage = null;
        }
    }

    /**
     * Reads 226 six-byte records from "cu" into spriteInfo and spriteImageIndex; loadFrames,
     * drawIcon and drawSprite all depend on it.
     */
    private final void loadTileInfo() {
        byte[] tileInfoData = GameUtil.readResource("cu", 0, 1356);
        byte imageIndex = 0;
        spriteInfo = new byte[6][226];
        spriteImageIndex = new byte[226];
        unitImages = new Image[34];
        int tileInfoOffset = 0;

        for (int tileIndex = 0; tileIndex < 226; ++tileIndex) {
            int dataOffset = tileInfoOffset;
            // A record starting with two -1 bytes is a marker. If its third byte is also -1, the
            // first four fields are copied from the record whose number is the fourth byte (6
            // bytes per record); otherwise the third byte becomes the sheet index for this and
            // later records.
            if (tileInfoData[tileInfoOffset] == -1 && tileInfoData[tileInfoOffset + 1] == -1) {
                if (tileInfoData[tileInfoOffset + 2] == -1) {
                    dataOffset = toUnsigned(tileInfoData[tileInfoOffset + 3]) * 6;
                } else {
                    imageIndex = tileInfoData[tileInfoOffset + 2];
                }
            }

            spriteInfo[0][tileIndex] = tileInfoData[dataOffset++];
            spriteInfo[1][tileIndex] = tileInfoData[dataOffset++];
            spriteInfo[2][tileIndex] = tileInfoData[dataOffset++];
            spriteInfo[3][tileIndex] = tileInfoData[dataOffset];
            // The last two fields always come from the record's own bytes 4 and 5, even when the
            // rectangle is shared.
            spriteInfo[4][tileIndex] = tileInfoData[tileInfoOffset + 4];
            spriteInfo[5][tileIndex] = tileInfoData[tileInfoOffset + 5];
            spriteImageIndex[tileIndex] = imageIndex;
            tileInfoOffset += 6;
        }

        GameUtil.advanceProgress(1);
    }

    /**
     * Drops per-level data so that a new level or the menu can load into free memory. The layer
     * lists are emptied but kept, since their sentinel heads are reused.
     */
    private void releaseResources() {
        frameSprites = null;
        collision = null;
        unitImages = null;
        spriteImages = null;
        spriteInfo = null;
        spriteImageIndex = null;
        spriteOffsetY = null;
        spriteOffsetX = null;
        effects = null;
        entities = null;
        entityTimers = null;
        backgroundImage = null;
        platform = null;
        backLayer.clear();
        frontLayer.clear();
        fxLayer.clear();
    }

    /**
     * One frame of game logic. In state 0 it updates the HUD timers, the player, the camera, the
     * entities and the effects. In other states it counts stateTimer down and then runs a blocking
     * sequence that paints and waits by itself before returning to run.
     */
    private final void updateGame() {
        if (gameState == 0) {
            // Item panel slide: a velocity of 36 halves each frame (18, 9, 4, 2, 1), lifting the
            // panel 34 pixels. At rest it waits three seconds, then a velocity of -36 lowers it
            // the same way until panelY is back at viewHeight.
            if (slideVelocity != 0) {
                slideVelocity /= 2;
                panelY -= slideVelocity;
                if (slideVelocity == 0) {
                    slideDeadline = System.currentTimeMillis() + 3000L;
                }
            } else if (slideDeadline < System.currentTimeMillis() && panelY < viewHeight) {
                slideVelocity = -panelHeight;
            }

            if (itemFlashTimer > 0) {
                --itemFlashTimer;
            }

            if (coinFlashTimer > 0) {
                --coinFlashTimer;
            }

            if (hurtFlashTimer > 0) {
                --hurtFlashTimer;
            }

            if (scoreFlashTimer > 0) {
                --scoreFlashTimer;
            }

            if (livesFlashTimer > 0) {
                --livesFlashTimer;
            }

            // Gravity runs after the player's animation step, and the camera then follows by at
            // most 20 pixels per axis per frame.
            if (updatePlayer()) {
                applyGravity(0);
            }

            updateCamera(20, 20);
            // After a fatal hit the enemies freeze while the death state runs.
            if (playing) {
                updateEntities();
            }

            updateEffects();
            return;
        }

        int[] player = entities[0];
        // A state entered with stateTimer at 0 or 1 runs on the next frame.
        --stateTimer;
        if (stateTimer <= 0) {
            switch (gameState) {
                case 1:
                    // Restart reloads only the level record and keeps the loaded images.
                    GameUtil.loadingText = texts[0][5];
                    loadingFlag = true;
                    refresh();
                    startLevel(true);
                    stateTimer = 0;
                    gameState = 0;
                    return;
                case 2: {
                    lastKey = 0;
                    playSound(13);
                    // Death: after the dying animation, the player is lowered 2 pixels a frame to
                    // the nearest solid row below, trailing bubbles. A key ends it after 1.5
                    // seconds; otherwise it ends after 5 seconds.
                    int cellX = player[10];
                    int cellY = player[11];
                    player[7] = 1;
                    if (cellY >= 0) {
                        // Rows grow upward, so decrementing searches downward for the floor under
                        // the player.
                        while (cellY > 0 && !isSolid(cellY, cellX)) {
                            --cellY;
                        }

                        // E.g. a player in row 6 above a floor in row 3 sinks (6 - 3) * 20 = 60
                        // pixels over 30 frames.
                        int riseDistance = (player[11] - cellY) * 20;
                        long skipAllowedTime = System.currentTimeMillis() + 1500L;
                        long endTime = skipAllowedTime + 3500L;
                        GameUtil.startFrameTimer();

                        // The dying animation (10) plays to its end, one painted frame at a time.
                        while (animateEntity(player, 10)) {
                            refresh();
                            GameUtil.waitFrame(frameDelay);
                        }

                        do {
                            spawnParticles(3, player[1] - 16 + GameUtil.randomBits(5), player[2] + 10, 0, 3 + GameUtil.randomBits(2), 2 + GameUtil.randomBits(2));
                            if (riseDistance > 0) {
                                player[2] -= 2;
                                riseDistance -= 2;
                                updateCamera(20, 20);
                            }

                            refresh();
                            updateEffects();
                            GameUtil.waitFrame(frameDelay);
                            // Keys pressed before the 1.5-second mark are discarded, so a key
                            // still held from play does not skip the sequence.
                            if (lastKey != 0) {
                                if (System.currentTimeMillis() > skipAllowedTime) {
                                    break;
                                }

                                lastKey = 0;
                            }
                        } while (System.currentTimeMillis() <= endTime);
                    }

                    // The message is followed by state 1, which restarts the level.
                    showMessage(texts[3][0], 5271224, 1);
                    return;
                }
                case 3:
                    nextLevel();
                    return;
                case 4:
                    releaseResources();
                    showingScreen = true;
                    // End of game: the "t0" text screen runs on this thread, then run returns to
                    // the main menu because gameActive is now false.
                    if (loadingImage == null) {
                        try {
                            loadingImage = Image.createImage("/lo.png");
                        } catch (Exception ignored) {
                        }
                    }

                    GameUtil.openTextScreen("t0", 1000, 0, 0, viewWidth, viewHeight, true, 15473, 5271224, 8176383, loadingImage, null);
                    GameUtil.runTextScreen(true);
                    GameUtil.closeTextScreen();
                    showingScreen = false;
                    menuActive = true;
                    gameActive = false;
                    return;
                case 5: {
                    // Level complete: the player walks back and forth under the message in the
                    // centre of the view while pickups fall past, until a key is pressed.
                    setEntityAnim(player, 1, 0);
                    int savedX = player[1];
                    int savedY = player[2];
                    // The player's real position is saved here and restored after the loop.
                    player[1] = this.cameraX + this.viewCenterX;
                    player[2] = this.cameraY + this.viewCenterY + GameUtil.fontHeight + 3;
                    this.fxLayer.clear();

                    // Frees every effect so that only the celebration particles show.
                    for (int index = 0; index < 100; ++index) {
                        this.effects[index][0] = -1;
                    }

                    this.textMessage = this.texts[3][1];
                    this.textColor = 5271224;
                    this.textWidth = GameUtil.stringWidth(this.textMessage) + 30;
                    // The text is centred on viewCenterX, and the box is 30 pixels wider than the
                    // text.
                    this.textX = this.viewCenterX - (this.textWidth - 30 >> 1);
                    this.textHeight = GameUtil.fontHeight + 20;
                    this.inMenu = true;
                    this.menuPhase = 11;
                    byte particleDelay = 0;
                    long pauseUntil = 0L;
                    boolean walking = true;
                    // The walk turns 15 pixels inside each end of the box and pauses one second at
                    // each turn.
                    int minX = player[1] - (this.textWidth >> 1) + 15;
                    int maxX = player[1] + (this.textWidth >> 1) - 15;
                    this.lastKey = 0;
                    GameUtil.startFrameTimer();

                    while (this.lastKey == 0) {
                        refresh();
                        if (walking || pauseUntil < System.currentTimeMillis()) {
                            walking = true;
                            player[1] += 2 * player[7];
                            if (player[1] >= minX && player[1] <= maxX) {
                                animateEntity(player, 1);
                            } else {
                                player[7] = -player[7];
                                walking = false;
                                pauseUntil = System.currentTimeMillis() + 1000L;
                                setEntityAnim(player, 0, 0);
                            }
                        }

                        EntityNode node;
                        if ((node = this.fxLayer.next) != null) {
                            EntityNode previous = this.fxLayer;
                            for (; node != null; node = node.next) {
                                // Pickups fall 3 pixels a frame and are unlinked once below the
                                // view. Stepping node back to previous keeps the loop on the node
                                // after the removed one.
                                if ((node.data[2] -= 3) < this.cameraY) {
                                    node = previous;
                                    previous.removeNext();
                                }

                                // Coin types 16 and 17 cycle frames 0 to 3, one step every other
                                // frame.
                                if ((node.data[0] == 16 || node.data[0] == 17) && ++node.data[17] > 1) {
                                    node.data[17] = 0;
                                    if (++node.data[15] > 3) {
                                        node.data[15] = 0;
                                    }
                                }

                                // particleDelay is shared by all falling pickups, so a bubble is
                                // emitted at every third node visited.
                                if (--particleDelay <= 0) {
                                    spawnParticles(3, node.data[1] + GameUtil.randomBits(4), node.data[2] + 10 + GameUtil.randomBits(3), 0, 3 + GameUtil.randomBits(2), 3 + GameUtil.randomBits(1));
                                    particleDelay = 2;
                                }

                                previous = node;
                            }
                        }

                        // A new pickup starts at the top of the view once the list is empty or its
                        // first node has fallen 30 pixels.
                        if (this.fxLayer.next == null || this.fxLayer.next.data[2] < this.cameraY + this.viewHeight - 30) {
                            int roll = GameUtil.randomBits(31) % 100;
                            // Of 100 roll values, below 50 gives type 16, 50 to 69 gives type 17,
                            // and the rest give one of types 18 to 20, stored as type 18 with the
                            // subtype in field 15.
                            int type = roll < 50 ? 16 : roll < 70 ? 17 : 18 + GameUtil.randomBits(31) % 3;
                            int[] spawned;
                            if ((spawned = spawnEntity(type, this.cameraX + GameUtil.randomBits(31) % this.viewWidth, this.cameraY + this.viewHeight)) != null && type > 17) {
                                spawned[0] = 18;
                                spawned[15] = type - 18;
                            }
                        }

                        this.updateEffects();
                        GameUtil.waitFrame(this.frameDelay);
                    }

                    player[1] = savedX;
                    player[2] = savedY;
                    this.fxLayer.clear();
                    this.lastKey = 0;
                    this.inMenu = false;
                    this.nextLevel();
                    return;
                }
                case 10:
                    // Message box: it grows by 20 by 10 pixels over three frames (menuPhase 7 to
                    // 9), is then sized to the text, and waits for a key. keyPressed accepts that
                    // key because inMenu stays set in state 10.
                    this.inMenu = true;
                    GameUtil.startFrameTimer();

                    for (this.menuPhase = 7; this.menuPhase < 10; ++this.menuPhase) {
                        this.refresh();
                        GameUtil.waitFrame(this.frameDelay);
                        this.textWidth += 20;
                        this.textHeight += 10;
                    }

                    // E.g. text 60 pixels wide on a 128-pixel view gives textX 34 and a width of
                    // (64 - 34 + 15) * 2 = 90.
                    this.textWidth = this.viewCenterX - this.textX + 15 << 1;
                    this.textHeight = GameUtil.fontHeight + 30;
                    this.refresh();
                    this.lastKey = 0;

                    // Waits frame by frame until keyPressed stores a key.
                    while (this.lastKey == 0) {
                        GameUtil.waitFrame(this.frameDelay);
                    }

                    this.textMessage = null;
                    this.inMenu = false;
                    this.menuPhase = 0;
                    // Continues with the state that was passed to showMessage.
                    this.gameState = this.nextState;
                    this.lastKey = 0;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Left-pads with zeros to length, e.g. (7, 4) gives "0007"; longer numbers are returned
     * unchanged.
     */
    private static String padNumber(int value, int length) {
        String text = Integer.toString(value);
        while (text.length() < length) {
            text = new StringBuffer().append('0').append(text).toString();
        }

        return text;
    }

    /**
     * Reads the screen size, derives the view and HUD geometry, shows the canvas and, last, starts
     * the main thread, after every size exists.
     */
    public final void initView() {
        viewWidth = getWidth();
        viewCenterX = viewWidth >> 1;
        viewHeight = getHeight();
        viewCenterY = viewHeight >> 1;
        camMinX = 40;
        camMaxX = viewWidth - 40;
        // Player height above the view's bottom: 8 when the view is under 110 pixels high, 16
        // under 128, otherwise 36. Looking down raises it to the view height minus 48 (up to 128)
        // or minus 64.
        standHeight = viewHeight < 128 ? (viewHeight < 110 ? 8 : 16) : 36;
        lookDownHeight = viewHeight <= 128 ? viewHeight - 48 : viewHeight - 64;
        fullWidth = viewWidth;
        fullHeight = viewHeight;
        GameUtil.init(this, this.viewWidth, this.viewHeight);
        // The top bar boxes fit two coin digits, four score digits and one lives digit plus their
        // icons; the bar is at least 21 pixels high.
        this.topBarLeftWidth = GameUtil.stringWidth("00") + 18;
        this.topBarHeight = GameUtil.fontHeight + 6;
        if (this.topBarHeight < 21) {
            this.topBarHeight = 21;
        }

        this.topBarMidWidth = GameUtil.stringWidth("0000") + 21;
        this.topBarRightWidth = GameUtil.stringWidth("0") + 25;
        this.itemSlotWidth = 31;
        this.itemSlotHalf = this.itemSlotWidth >> 1;
        this.panelHeight = 36;
        this.healthBarMax = this.panelHeight - 11;
        // The runtime's total heap size, not its free memory, decides lowMemory.
        this.lowMemory = Runtime.getRuntime().totalMemory() < 300000L;

        Display.getDisplay(GameMidlet.midlet).setCurrent(this);
        this.mainThread.start();
    }

    /**
     * Returns the widest string's pixel width, or 0 for an empty array.
     */
    private static int maxTextWidth(String[] lines) {
        int maxWidth = 0;

        for (int index = lines.length - 1; index >= 0; --index) {
            int width = GameUtil.stringWidth(lines[index]);
            if (maxWidth < width) {
                maxWidth = width;
            }
        }

        return maxWidth;
    }

    /**
     * Cell column of the point offset pixels right of entity index's x, by integer division; e.g.
     * x 45 and offset 11 give column 2.
     */
    private final int cellXAt(int index, int offset) {
        return (this.entities[index][1] + offset) / 20;
    }

    /**
     * Cell row of the point offset pixels above entity index's y.
     */
    private final int cellYAt(int index, int offset) {
        return (this.entities[index][2] + offset) / 20;
    }

    /**
     * Vertical physics for an airborne entity (field 9 negative); grounded entities return at
     * once. It moves by the vertical speed, adds the type's gravity (-1 for the player), caps
     * upward speed at 20, then lands the entity or bumps its head.
     */
    private final void applyGravity(int index) {
        int[] entity = this.entities[index];
        if (entity[9] >= 0) {
            return;
        }
        // During a jump the player keeps moving the way it faces.
        if (index == 0 && playerState == 1) {
            moveEntityHoriz(index, entity[7] < 0);
        }
        int type = entity[0];
        int oldY = entity[2];
        int cellX = entity[10];
        int oldRow = entity[11];
        // Position changes before speed, so a jump at speed 8 climbs 8, then 7, then 6 pixels, and
        // so on.
        entity[2] += entity[8];
        entity[8] += this.entityDefs[type][11];
        if (entity[8] > 20) {
            entity[8] = 20;
        }
        updateCellY(index);
        // Falling or level: every row from the old one down to the new one is checked, so a fast
        // fall cannot pass through a floor.
        if (oldY >= entity[2]) {
            int newRow;
            // Falling below row 0 starts the death state, unless infiniteLives is set, as it is
            // during level setup.
            if ((newRow = entity[11]) < 0 && !this.infiniteLives) {
                gameState = 2;
                return;
            }
            for (int row = oldRow; row >= newRow; --row) {
                int groundY;
                // The surface of a solid cell is 12 pixels above its bottom; the entity lands once
                // it has reached or passed that height.
                if (isSolid(row, cellX) && (groundY = row * 20 + 12) >= entity[2]) {
                    entity[9] = groundY;
                    entity[2] = groundY;
                    entity[8] = 0;
                    updateCellY(index);
                    if (index == 0) {
                        // A slippery tile shoves the player 2 pixels sideways and keeps it
                        // falling, so it slides off the edge.
                        if (isSlippery(row, cellX)) {
                            entity[1] += slideDir;
                            entity[9] = -1;
                            updateCellX(index);
                            playerState = 2;
                            if (entity[12] != 3) {
                                setEntityAnim(entity, 3, 0);
                            }
                        } else if (playerState != 0) {
                            playerState = 0;
                            setEntityAnim(entities[index], 0, 0);
                            // After a landing, if a solid cell in the row above the feet touches
                            // the player's left or right edge, the player is pushed out by that
                            // side's extent.
                            if (entity[11] + 1 < worldRows) {
                                cellX = cellXAt(0, -this.entityDefs[0][4]);
                                int rightCol = cellXAt(0, this.entityDefs[0][5]);
                                if (cellX >= 0 && isSolid(entity[11] + 1, cellX)) {
                                    entity[1] += this.entityDefs[0][4];
                                }

                                if (rightCol < worldCols && isSolid(entity[11] + 1, rightCol)) {
                                    entity[1] -= this.entityDefs[0][5];
                                }

                                updateCellX(0);
                            }
                        }
                    }
                }
            }

            return;
        }
        // Rising: only the player checks its head. Above the top row its speed is zeroed; in a
        // solid cell its head is placed one pixel under that cell and the speed drops by one more.
        if (type == 0) {
            int headRow;
            if ((headRow = cellYAt(index, this.entityDefs[type][6])) >= worldRows) {
                entity[8] = 0;
                return;
            }
            if (isSolid(headRow, cellX)) {
                entity[2] = headRow * 20 - this.entityDefs[type][6] - 1;
                --entity[8];
                updateCellY(index);
            }
        }
    }

    /**
     * Builds the menu geometry, the pause menu labels, the per-type entity table, the single path
     * and the effect parameters; it needs texts and the view size.
     */
    private void initEntityTypes() {
        menuLayout = GameUtil.readTable("dm", 146);
        menuBoxWidth = maxTextWidth(texts[1]) + 44;
        if (menuBoxWidth > viewWidth) {
            menuBoxWidth = viewWidth - 10;
        }

        menuBoxX = viewWidth - menuBoxWidth >> 1;

        // Pause labels 0 to 3 are copied from main menu labels 0, 1, 2 and 4, and labels 6 to 13
        // from main menu labels 10 to 17.
        this.texts[2][0] = this.texts[1][0];
        this.texts[2][1] = this.texts[1][1];
        this.texts[2][2] = this.texts[1][2];
        this.texts[2][3] = this.texts[1][4];

        for (int index = 10; index <= 17; ++index) {
            this.texts[2][index - 4] = this.texts[1][index];
        }

        this.menuWidth = maxTextWidth(this.texts[2]) + 44;
        if (this.menuWidth > this.viewWidth) {
            this.menuWidth = this.viewWidth - 10;
        }

        this.menuX = this.viewWidth - this.menuWidth >> 1;
        // One line per pause menu row plus one, shrunk if needed so a line for the soft-key label
        // still fits.
        this.menuHeight = (GameUtil.lineHeight() + 4) * (this.menuItems.length + 1);
        if (this.menuHeight + GameUtil.lineHeight() + 8 > this.viewHeight) {
            this.menuHeight = this.viewHeight - GameUtil.lineHeight() - 8;
        }

        this.menuY = this.viewHeight - this.menuHeight - GameUtil.lineHeight() - 6 >> 1;
        // Columns: 0 horizontal step, 1 vertical step, 3 full health, 4 and 5 extents left and
        // right of x, 6 and 7 extents above and below y, 8 contact damage, 9 path (-1 none, 256
        // looping path 0), 10 jump or lift speed, vertical step period or maximum sink depth, 11
        // gravity per frame. Column 6 of animated types is overwritten by drawAnimatedEntity.
        this.entityDefs = new int[36][];
        this.entityDefs[0] = new int[]{5, 12, 0, 100, 11, 11, 40, 0, 5, -1, 8, -1};
        this.entityDefs[1] = new int[]{1, 0, 1, 10, 10, 10, 20, 0, 5, -1, 9, -1};
        this.entityDefs[2] = new int[]{1, 1, 0, 20, 10, 10, 10, 10, 20, -1, -1, 0};
        this.entityDefs[3] = new int[]{0, 0, 0, 40, 30, 30, 40, 0, 25, -1, 9, -1};
        this.entityDefs[4] = new int[]{3, 1, 0, 40, 27, 27, 5, 10, 25, -1, -1, 0};
        this.entityDefs[5] = new int[]{0, 0, 0, 30, 35, 35, 50, 0, 10, -1, 9, -1};
        this.entityDefs[6] = new int[]{2, 1, 0, 50, 20, 20, 10, 10, 30, -1, -1, 0};
        // Types 8, 9 and 10 share one array. showMainMenu changes its speed and step period, and
        // loadLevelEntities puts them back.
        this.entityDefs[10] = this.entityDefs[9] = this.entityDefs[8] = new int[]{2, 1, 0, 100, 10, 10, 9, 9, 0, -1, -1, 0};
        this.entityDefs[11] = new int[]{0, 0, 0, 100, 0, 40, 0, 20, 0, -1, 0, 0};
        this.entityDefs[12] = new int[]{0, 0, 0, 100, 14, 14, 20, 0, 0, 256, 14, 0};
        this.entityDefs[13] = new int[]{1, 1, 0, 20, 23, 23, 23, 23, 50, 256, 5, 0};
        this.entityDefs[14] = new int[]{0, 0, 0, 100, 24, 24, 24, 24, 0, 256, 0, 0};
        this.entityDefs[15] = new int[]{0, 1, 0, 100, 12, 12, 35, 0, 0, -1, 0, 0};
        // types 16 to 30 share one definition
        int[] collectibleDef = new int[]{0, 0, 0, 100, 0, 16, 30, 0, 0, 256, 0, 0};
        // Writing a field of the shared array changes it for all of these types at once.
        for (int type = 16; type <= 30; ++type) {
            this.entityDefs[type] = collectibleDef;
        }
        // Type 21 is given its own array after the shared loop.
        this.entityDefs[21] = new int[]{0, 0, 0, 100, 0, 20, 40, 0, 0, -1, 0, 0};
        this.entityDefs[31] = new int[]{0, -5, 0, 100, 4, 4, 4, 4, 20, -1, 0, 0};
        this.entityDefs[32] = new int[]{0, 0, 0, 100, 0, 35, 32, 0, 0, 256, 40, 0};
        this.entityDefs[33] = new int[]{0, 0, 0, 100, 0, 48, 20, 0, 0, 256, 0, 0};
        this.entityDefs[35] = this.entityDefs[34] = new int[]{0, 0, 0, 100, 0, 20, 10, 0, 10, -1, 0, 0};
        this.paths = new byte[4][];
        // Path 0 is nine (dx, dy) pairs: still, still, up 1, still, up 1, still, down 1, still,
        // down 1. A follower therefore bobs 2 pixels and is back at its start every nine frames.
        this.paths[0] = new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, -1, 0, 0, 0, -1};
        this.effectConfig = new int[6][8];
        // Shots: speed scales 8 and 5, 10 damage, 500 ms between shots and 8 starting coins;
        // screens 130 pixels wide or narrower use a horizontal scale of 6.
        this.effectConfig[0] = new int[]{8, 5, 10, this.viewWidth, this.viewHeight, 0, 500, 8};
        if (this.viewWidth <= 130) {
            this.effectConfig[0][0] = 6;
            this.effectConfig[0][1] = 5;
        }

        this.effectConfig[1] = new int[]{1, 1, 0, this.viewWidth, this.viewHeight, 0, 0, 0};
        // Effect types 2 to 5 share one row, with no horizontal speed and the vertical speed taken
        // as given.
        this.effectConfig[5] = this.effectConfig[4] = this.effectConfig[3] = this.effectConfig[2] = new int[]{0, 1, 0, this.viewWidth, this.viewHeight, 0, 0, 0};
    }

    /**
     * True for cells whose collision value is 1 to 96, which movement code treats as solid.
     * When the index is out of range, the exception path makes
     * any column inside the valid rows count as true, so the left and right world edges act as
     * walls while rows above or below do not.
     */
    private final boolean isSolid(int row, int col) {
        try {
            short tile = this.collision[row][col];
            return tile >= 1 && tile <= 96;
        } catch (Exception e) {
            return row >= 0 && row < this.worldRows;
        }
    }

    /**
     * Tiles 83 to 96 make the player slide off the edge. Tiles below 90 push right by 2 and the
     * rest push left by 2. The push value is left in slideDir for applyGravity to apply.
     */
    private final boolean isSlippery(int row, int col) {
        try {
            short tile;
            if ((tile = this.collision[row][col]) >= 83 && tile <= 96) {
                this.slideDir = tile < 90 ? 2 : -2;
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on the event thread and only records or forwards the key; every game reaction happens
     * on the main thread.
     */
    protected final void keyPressed(int keyCode) {
        if (inMenu) {
            // On the title screen and in messages only these keys count. Any of them ends the
            // title loop and the level-complete loop (inMenu becomes false) but keeps inMenu set
            // in state 10, whose own loop watches lastKey.
            if (menuPhase >= 2) {
                switch (keyCode) {
                    case -7:
                    case -6:
                    case -5:
                    case -4:
                    case -3:
                    case '#':
                    case '4':
                    case '5':
                    case '6':
                    case '*':
                        inMenu = this.gameState == 10;
                        lastKey = keyCode;
                        keyHandled = false;
                        break;
                    default:
                        break;
                }
            }

        } else if (this.loadingFlag) {
        } else if (this.showingScreen) {
            GameUtil.textKeyPressed(keyCode);
        } else if (!this.menuActive && !this.showingMenu) {
            // During play the key is stored for handleKey, with keyHandled false marking it
            // unseen.
            lastKey = keyCode;
            this.keyHandled = false;
        } else {
            GameUtil.menuKeyPressed(keyCode);
        }
    }

    /**
     * Ignored while loading. During play, releasing any key also ends looking down.
     */
    protected final void keyReleased(int keyCode) {
        if (!this.loadingFlag) {
            if (this.showingScreen) {
                GameUtil.textKeyReleased();
            } else {
                if (!this.menuActive && !this.showingMenu) {
                    if (this.keyHandled) {
                        lastKey = 0;
                    } else {
                        this.keyReleasedFlag = true;
                    }

                    this.lookingDown = false;
                } else {
                    GameUtil.menuKeyReleased();
                }

            }
        }
    }

    /**
     * Resets the player, HUD, camera and entities from levelData and the filled collision grid.
     * startLevel calls it alone to restart a level, and loadLevelData calls it during a full load.
     */
    private final void loadLevelEntities() {
        for (int slot = 1; slot < 13; ++slot) {
            this.entities[slot][0] = -1;
        }

        int[] player = this.entities[0];
        player[0] = 0;
        // Start cell from bytes 9 and 10, with the row counted from the top of the world; x is
        // placed so the player's left edge meets the cell's left edge.
        player[1] = toUnsigned(this.levelData[9]) * 20 + this.entityDefs[0][4];
        player[2] = this.worldHeight - toUnsigned(this.levelData[10]) * 20;
        player[3] = this.entityDefs[0][3];
        player[4] = 0;
        player[5] = 0;
        player[6] = 0;
        player[7] = 1;
        player[8] = 0;
        player[9] = -1;
        player[10] = player[1] / 20;
        player[11] = player[2] / 20;
        platform = null;
        this.lookingDown = false;
        playerVisible = true;
        this.playing = true;
        this.showFullMap = this.fullMapDefault;
        this.scoreFlashTimer = 0;
        this.bubbleTimer = 0;
        this.invulnTimer = 0;
        this.livesFlashTimer = 0;
        this.effectIndex = 0;
        this.collectedCount = 0;
        this.itemsShown = 0;
        this.itemSlots = 0;
        this.itemCount = 0;
        this.panelX = this.viewWidth;
        this.panelY = this.viewHeight;
        this.slideDeadline = 0L;
        this.slideVelocity = 0;
        this.hudAnimFrame = 0;
        this.hurtFlashTimer = 0;
        this.healthBarFill = 0;
        this.coinCount = (byte) this.effectConfig[0][7];
        this.livesCount = 1;
        // Replaying the furthest level starts from the score saved on first reaching it; other
        // levels start from 0.
        if (this.currentLevel == this.maxLevel) {
            this.score = this.bestScore;
        } else {
            this.score = 0;
        }

        // The player starts in the fall state and settles on the ground in the first frames.
        playerState = 2;
        // Zero amounts only refresh the HUD texts and the health gauge.
        addScore(0);
        addCoins(0);
        hurtPlayer(0);
        setEntityAnim(this.entities[0], 3, 0);
        // Setting -1 makes updateCamera see a change on both axes, and steps as large as the world
        // let the camera reach its target in one call.
        this.cameraX = -1;
        this.cameraY = -1;
        this.cameraRow = 0;
        this.cameraCol = 0;
        this.backgroundX = 0;
        this.backgroundY = this.viewHeight;
        updateCamera(this.worldWidth, this.worldHeight);

        // Each tile with code 136, 137 or 138 spawns a hazard entity (type 34) on its cell.
        for (int row = 0; row < this.worldRows; ++row) {
            for (int col = 0; col < this.worldCols; ++col) {
                short tile;
                if ((tile = this.collision[row][col]) == 136 || tile == 137 || tile == 138) {
                    spawnEntity(34, col * 20, (row + 1) * 20);
                }
            }
        }

        GameUtil.advanceProgress(1);
        int entry = 1;
        int offset = 12;
        // Entries 1 to 244, three bytes each: column, row counted from the top, type. A type of 0
        // or below marks an empty entry.
        while (entry < 245) {
            byte type;
            if ((type = this.levelData[offset + 2]) > 0) {
                int[] spawned = this.spawnEntity(type, toUnsigned(this.levelData[offset]) * 20, this.worldHeight - toUnsigned(this.levelData[offset + 1]) * 20);
                switch (type) {
                    case 3:
                    case 5: {
                        int leftCol;
                        int rightCol = leftCol = spawned[10];
                        int row = spawned[11];

                        // Types 3 and 5 face away from the nearer wall in their row and shift 10
                        // pixels toward it.
                        while (!isSolid(row, leftCol)) {
                            --leftCol;
                        }

                        while (!isSolid(row, rightCol)) {
                            ++rightCol;
                        }
                        if (rightCol - spawned[10] < spawned[10] - leftCol) {
                            spawned[1] += 10;
                            spawned[7] = -1;
                            break;
                        }
                        spawned[1] -= 10;
                        spawned[7] = 1;
                        break;
                    }
                    case 11:
                        // Type 11 moves up one cell, and type 12 moves one cell right.
                        spawned[2] += 20;
                        ++spawned[11];
                        break;
                    case 12:
                        spawned[1] += 20;
                        ++spawned[10];
                        break;
                    case 13:
                        // Random horizontal and vertical directions.
                        spawned[7] = (GameUtil.randomBits(1) << 1) - 1;
                        spawned[8] = (GameUtil.randomBits(1) << 1) - 1;
                        break;
                    case 14:
                        this.exitX = spawned[1];
                        this.exitY = spawned[2];
                        break;
                    case 15:
                        // Type 15 entries become bubble sources (type 35) whose bubbles pop 100
                        // pixels above the source.
                        spawned[0] = 35;
                        spawned[9] += 100;
                        break;
                    case 18:
                    case 19:
                    case 20:
                        // Types 18 to 20 become type 18 with subtype 0 to 2 in field 15.
                        spawned[0] = 18;
                        spawned[15] = type - 18;
                        break;
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        // Items 22 to 27 become type 22 with subtype 1 to 6. Every item counts
                        // toward itemCount, but itemSlots grows only while another box fits: on a
                        // 128-pixel screen 31 * 3 = 93 is under 113 and allows 3 boxes, while 124
                        // is not.
                        if (type == 26 || type == 27) {
                            spawned[1] += 10;
                        }

                        spawned[0] = 22;
                        spawned[15] = type - 21;
                        ++this.itemCount;
                        if ((this.itemSlots + 1) * this.itemSlotWidth < this.viewWidth - 15) {
                            ++this.itemSlots;
                        }
                        break;
                    case 32:
                    case 33: {
                        int row = spawned[11];
                        int height = 0;

                        // Sinking platforms measure the free space below them in 20-pixel steps,
                        // up to the type's limit of 40, and keep it as their maximum sink depth in
                        // field 8; field 9 is the current depth.
                        for (; height < this.entityDefs[32][10] && !isSolid(row - 1, spawned[10]); row--, height += 20) {
                        }

                        if (height < this.entityDefs[32][10]) {
                            spawned[8] = height;
                        } else {
                            spawned[8] = this.entityDefs[32][10];
                        }

                        spawned[9] = 0;
                        break;
                    }
                    default:
                        break;
                }
            }

            ++entry;
            offset += 3;
        }

        GameUtil.advanceProgress(1);
        this.collectedItems = new byte[this.itemSlots];
        boolean savedInfiniteLives = this.infiniteLives;
        // Enemy types 1 and 3 are dropped onto the ground with a speed of minus the world height,
        // so a single applyGravity call scans down to their floor. infiniteLives is forced on so
        // that a missing floor does not start the death state.
        this.infiniteLives = true;

        for (int slot = 0; slot < 13; ++slot) {
            if (this.entities[slot][0] == 1 || this.entities[slot][0] == 3) {
                this.entities[slot][8] = -this.worldHeight;
                this.entities[slot][9] = -1;
                this.applyGravity(slot);
            }
        }

        this.infiniteLives = savedInfiniteLives;
        GameUtil.advanceProgress(1);
        // The effect ring is allocated here with every slot free.
        this.effects = new int[100][];
        for (int index = 0; index < 100; ++index) {
            this.effects[index] = new int[18];
            this.effects[index][0] = -1;
        }

        // Restores the type 8 speed and timer after showMainMenu changed them for the menu
        // flyers. The same array is shared by types 9 and 10.
        this.entityDefs[8][0] = 2;
        this.entityDefs[8][10] = 0;
    }

    /**
     * restart true reloads only the level record and resets the entities. false runs the full load
     * behind GameUtil's loading screen and frees the logo images first. Either way gameActive is
     * set so that run's game loop runs.
     */
    private final void startLevel(boolean restart) {
        loadingFlag = true;
        fxLayer.clear();
        backLayer.clear();
        frontLayer.clear();
        if (restart) {
            levelData = GameUtil.readResource("ll", (currentLevel - 1) * 1404, 1404);
            loadLevelEntities();
            levelData = null;
            loadingFlag = false;
            gameActive = true;
        } else {
            GameUtil.showLoading(657, 3461845, 10, viewHeight - 25, viewWidth - 20, 15, logoImage1, logoSlideImage, new StringBuffer().append(texts[0][4]).append(Integer.toString(currentLevel)).toString());
            loadingImage = null;
            logoSlideImage = null;
            logoImage2 = null;
            logoImage1 = null;
            loadLevelData();
            GameUtil.hideLoading();
            playSound(3);
            gameActive = true;
            loadingFlag = false;
        }
    }

    /**
     * Full level load in dependency order: record, background, world grid from the tile blocks,
     * tile images, sprite table, unit sheets, entities, then frames. Each stage reports to
     * GameUtil's progress bar.
     */
    private final void loadLevelData() {
        levelData = GameUtil.readResource("ll", (currentLevel - 1) * 1404, 1404);
        GameUtil.advanceProgress(1);
        backgroundColor = (toUnsigned(levelData[3]) << 16) + (toUnsigned(levelData[4]) << 8) + toUnsigned(levelData[5]);
        loadBackground();
        unitLoaded = new boolean[17];
        // Unit sheets 0, 7 and 16 are loaded in every level. Entry types below 16 add their own
        // sheet, and types 32 and 33 need tiles 139 to 143.
        unitLoaded[16] = unitLoaded[7] = unitLoaded[0] = true;
        spriteLoaded = new boolean[156];

        int entry = 1;
        int offset = 12;
        while (entry < 245) {
            byte type;
            if ((type = levelData[offset + 2]) < 16) {
                unitLoaded[type] = true;
            } else {
                switch (type) {
                    case 32:
                        spriteLoaded[140] = spriteLoaded[139] = true;
                        break;
                    case 33:
                        spriteLoaded[143] = spriteLoaded[142] = spriteLoaded[141] = true;
                        break;
                    default:
                        break;
                }
            }

            ++entry;
            offset += 3;
        }

        GameUtil.advanceProgress(1);
        setWorldSize(toUnsigned(levelData[0]) + 1, toUnsigned(levelData[1]) + 1);
        byte[] blockPatterns = GameUtil.readResource("obg", 0, 3950);
        GameUtil.advanceProgress(1);
        spriteData = GameUtil.readResource("cc", 0, 936);
        byte[] spriteMap = GameUtil.readResource("ccl", 0, 156);
        // With enough memory tile codes map to themselves; otherwise the "ccl" table remaps them.
        if (!lowMemory) {
            for (int index = 0; index < 156; ++index) {
                spriteMap[index] = (byte) index;
            }
        }

        GameUtil.advanceProgress(1);
        int blockOffset = 744;

        // Each block entry is column, row counted from the top, and pattern number. Pattern p is
        // 25 bytes at (p - 1) * 25 in "obg", a 5 by 5 tile stamp written downward and rightward.
        // Cells already set are kept, so earlier blocks win, and cells outside the world are
        // skipped.
        for (int block = 0; block < 220; ++block) {
            byte blockX = levelData[blockOffset];
            byte blockY = levelData[blockOffset + 1];
            int pattern;
            if ((pattern = toUnsigned(levelData[blockOffset + 2])) != 0) {
                int patternStart = (pattern - 1) * 25;
                int topRow = this.worldRows - blockY - 1;

                for (int dy = 0; dy < 5; ++dy) {
                    int row = topRow - dy;
                    int patternRow = patternStart + dy * 5;
                    if (row >= 0 && row < this.worldRows) {
                        for (int dx = 0; dx < 5; ++dx) {
                            int col;
                            if ((col = blockX + dx) >= 0 && col < this.worldCols && this.collision[row][col] == 0) {
                                int tile = toUnsigned(spriteMap[toUnsigned(blockPatterns[patternRow + dx])]);
                                this.collision[row][col] = (short) tile;
                                this.spriteLoaded[tile] = true;
                                // Composite tiles also need their two part sprites. The second
                                // part is loaded for them only when the detail level is above 1.
                                if (tile >= 67 && tile <= 83 || tile >= 146 && tile <= 155) {
                                    int partOffset = tile * 6 + 2;
                                    this.spriteLoaded[toUnsigned(spriteMap[toUnsigned(this.spriteData[partOffset++])])] = true;
                                    this.spriteLoaded[toUnsigned(spriteMap[toUnsigned(this.spriteData[partOffset])])] |= this.detailLevel > 1;
                                }
                            }
                        }
                    }
                }
            }

            blockOffset += 3;
        }

        GameUtil.advanceProgress(1);
        // loadTiles reads spriteData and spriteLoaded, so they can only be dropped after it.
        loadSprites();
        spriteData = null;
        spriteLoaded = null;
        loadTileInfo();
        // Fixed load order for the unit sheets; a skipped sheet still advances the progress bar by
        // the same 10.
        byte[] unitOrder = new byte[]{0, 3, 16, 2, 6, 4, 5, 1, 15, 14, 13, 7, 11, 12, 8, 9, 10};

        for (int index = 0; index < 17; ++index) {
            if (unitLoaded[unitOrder[index]]) {
                loadUnitImage(unitOrder[index]);
            } else {
                GameUtil.advanceProgress(10);
            }
        }

        unitLoaded = null;
        entities = new int[13][18];
        entityTimers = new long[13];
        // The entity setup needs the collision grid and entityDefs, both ready at this point.
        loadLevelEntities();
        levelData = null;
        loadFrames();
        GameUtil.loadComplete();
        GameUtil.advanceProgress(1);
    }

    /**
     * Cuts the needed tiles first to last from tileImage, six spriteData bytes per tile. Source x
     * with 128 added means a tile in the second sheet: it loses 128 and waits for the next pass.
     * Source y with 128 added means the third sheet: the 128 moves into x, so the tile is cut two
     * passes later. Both values 255 mark a composite tile, whose two part codes go into the offset
     * tables.
     */
    private void loadTiles(int first, int last) {
        if (spriteData != null && tileImage != null) {
            int offset = first * 6;
            boolean opaque = this.detailLevel <= 1;

            for (int sprite = first; sprite <= last; ++sprite) {
                if (spriteImages[sprite] == null && spriteLoaded[sprite]) {
                    int srcX = toUnsigned(this.spriteData[offset]);
                    int srcY = toUnsigned(this.spriteData[offset + 1]);
                    int width = toUnsigned(this.spriteData[offset + 2]);
                    int height = toUnsigned(this.spriteData[offset + 3]);
                    if (srcX == 255 && srcY == 255) {
                        spriteOffsetX[sprite] = (byte) width;
                        spriteOffsetY[sprite] = (byte) height;
                    } else if (srcX >= 128 && srcY < 128) {
                        this.spriteData[offset] = (byte) (srcX - 128);
                    } else if (srcX < 128 && srcY >= 128) {
                        this.spriteData[offset] = (byte) (this.spriteData[offset] + 128);
                        this.spriteData[offset + 1] = (byte) (srcY - 128);
                    } else {
                        spriteOffsetX[sprite] = this.spriteData[offset + 4];
                        spriteOffsetY[sprite] = this.spriteData[offset + 5];
                        if (width > 0 && height > 0) {
                            // At detail 1 or less, most tiles become opaque copies filled with the
                            // level colour; tiles 109 to 116 and 139 and up, and every tile at
                            // higher detail, get a DirectUtils image instead.
                            if (opaque && (sprite < 109 || sprite > 116 && sprite < 139)) {
                                spriteImages[sprite] = cropWithFill(this.tileImage, srcX, srcY, width, height, this.backgroundColor);
                            } else {
                                spriteImages[sprite] = DirectUtils.createImage(width, height, 16777215);
                            }

                            Graphics graphics = spriteImages[sprite].getGraphics();
                            graphics.drawImage(tileImage, -srcX, -srcY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            spriteImages[sprite] = null;
                        }
                    }
                }

                // Progress advances once per tile code, whether or not it was loaded.
                GameUtil.advanceProgress(1);
                offset += 6;
            }
        }
    }

    /**
     * Loads /u<unit>.png once and stores the same reference in slot unit + 17 for mirrored
     * drawing. A failed load leaves both slots null, and drawSprite then skips that sheet's
     * sprites.
     */
    private final void loadUnitImage(int unit) {
        if (unitImages[unit] == null) {
            try {
                unitImages[unit] = Image.createImage(new StringBuffer().append("/u").append(unit).append(".png").toString());
            } catch (Exception e) {
                unitImages[unit] = null;
            }
        }

        unitImages[unit + 17] = unitImages[unit];
        GameUtil.advanceProgress(10);
    }

    /**
     * One step of a background animation. Flyers in backLayer turn at the world's top and bottom
     * and sometimes reverse at random, all entities update, and a rising bubble (type 15) is added
     * at the bottom once the first fxLayer node has climbed past 40 pixels.
     */
    public final void tick() {
        if (this.backLayer.next != null) {
            for (EntityNode node = this.backLayer.next; node != null; node = node.next) {
                if (node.data[2] < 0 || node.data[2] > this.worldHeight) {
                    node.data[8] = -node.data[8];
                }

                if (GameUtil.randomBits(7) < 1) {
                    node.data[7] = -node.data[7];
                }

                if (GameUtil.randomBits(7) < 1) {
                    node.data[8] = -node.data[8];
                }
            }
        }

        this.updateEntities();
        if (this.fxLayer.next == null || this.fxLayer.next.data[2] > 40) {
            int[] bubble = this.spawnEntity(15, 40 + this.viewCenterX + GameUtil.randomBits(32) % this.viewCenterX, 0);
            // The bubble is 36 pixels wide minus a random amount and 3 pixels taller than wide;
            // field 9 is the height where it pops.
            int size = 36 - GameUtil.randomBits(31) % 10;
            bubble[13] = size;
            bubble[14] = size + 3;
            bubble[9] = this.viewCenterY + GameUtil.randomBits(31) % this.viewCenterY;
        }
    }

    /**
     * Draws the three entity lists back to front, without tiles or HUD.
     */
    public final void drawWorld(Graphics graphics) {
        drawLayer(graphics, this.backLayer);
        drawLayer(graphics, this.frontLayer);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        drawLayer(graphics, this.fxLayer);
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    private final void lookDown() {
        setEntityAnim(this.entities[0], 6, 0);
        this.lookingDown = true;
    }

    /**
     * Updates every entity against the player's box, which is computed once at the start: fxLayer
     * pickups and platforms first, then backLayer flyers, frontLayer hazards, and finally the
     * ground enemies in slots 1 to 12.
     */
    private final void updateEntities() {
        int[] player = this.entities[0];
        int playerLeft = player[1] - this.entityDefs[0][4];
        int playerRight = player[1] + this.entityDefs[0][5];
        int playerTop = player[2] + this.entityDefs[0][6];
        int playerBottom = player[2] - this.entityDefs[0][7];

        if (this.fxLayer.next != null) {
            EntityNode node = this.fxLayer.next;
            EntityNode previous = this.fxLayer;
            for (; node != null; node = node.next) {
                int[] data = node.data;
                int type = data[0];
                if (type >= 0) {
                    int[] def = this.entityDefs[type];
                    // Only fxLayer entities within a screen's width and height of the player box
                    // are updated.
                    if (rectsOverlap(data[1], data[1], data[2], data[2], playerLeft - this.fullWidth, playerRight + this.fullWidth, playerTop + this.fullHeight, playerBottom - this.fullHeight)) {
                        if (def[9] >= 0) {
                            this.followPath(data, def);
                        }

                        int x = data[1];
                        int y = data[2];
                        int left = x - def[4];
                        int right = x + def[5];
                        int top = y + def[6];
                        int bottom = y - def[7];
                        boolean remove = false;
                        boolean touching = rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom);
                        switch (type) {
                            case 11:
                                // Dripping source: every eighth frame it steps through frames 0 to
                                // 2, releasing a type 31 drop as it leaves frame 1.
                                if (++data[17] > 7) {
                                    data[17] = 0;
                                    if (data[15] == 1) {
                                        data[16] = 0;
                                        int[] drop = this.spawnEntity(31, x + 23, y - 10);
                                        drop[1]--;
                                    }

                                    if (++data[15] > 2) {
                                        data[15] = 0;
                                    }
                                }
                                break;
                            case 12:
                                // Platforms test the player's foot point against a 20-pixel strip
                                // below their top edge. Landing needs the player to be falling and
                                // on no other platform.
                                if (rectsOverlap(left, right, top, top - 20, player[1], player[1], player[2], player[2])) {
                                    if (platform == node) {
                                        if (playerState == 0) {
                                            this.setPlayerY(y + 12);
                                        }
                                        break;
                                    }

                                    if (platform == null && player[8] < 0) {
                                        platform = node;
                                        // A spring stores its lift (14) as the next jump speed.
                                        // Frame 1 shows it pressed, and frame 2 is the release,
                                        // shown for three frames after the player leaves.
                                        this.jumpCharge = def[10];
                                        data[15] = 1;
                                        this.setPlayerY(y + 12);
                                    }
                                    break;
                                }

                                if (data[15] == 2) {
                                    if (++data[17] > 2) {
                                        data[17] = 0;
                                        data[15] = 0;
                                    }
                                } else {
                                    data[15] = 0;
                                }

                                if (platform == node) {
                                    this.leavePlatform();
                                    data[15] = 2;
                                }
                                break;
                            case 14:
                                // The exit works only once every item is collected, and only when
                                // entered while moving upward; it then starts state 5.
                                if (collectedCount == itemCount) {
                                    if (touching && player[8] > 0) {
                                        playSound(12);
                                        this.gameState = 5;
                                    }

                                    if (++data[12] == 2) {
                                        this.spawnParticles(4, data[1] - 20 + GameUtil.randomBits(5), data[2] - 60 + GameUtil.randomBits(4), 0, 4, 4 + GameUtil.randomBits(3));
                                        data[12] = 0;
                                    }
                                }
                                break;
                            case 15:
                                // Bubble sub-states: 0 to 2 are resting or ridden, 4 and 5 are the
                                // pop, after which it is removed; a player riding it drops off.
                                if (data[15] > 3) {
                                    if (++data[15] > 5) {
                                        remove = true;
                                        if (platform == node) {
                                            platform = null;
                                            this.leavePlatform();
                                        }
                                    }
                                    break;
                                }

                                // Rises by the type's vertical step and pops at the top of the
                                // world or at its limit in field 9.
                                data[2] += this.entityDefs[type][1];
                                if (data[2] > this.worldHeight || data[2] > data[9]) {
                                    data[15] = 4;
                                }

                                if (rectsOverlap(left, right, top, top - 20, player[1], player[1], player[2], player[2])) {
                                    if (platform == node) {
                                        if (data[15] < 2) {
                                            ++data[15];
                                        }

                                        if (playerState == 0) {
                                            // While riding, the player's feet follow the bubble's
                                            // top; field 14 is the bubble's height.
                                            this.setPlayerY(data[2] + data[14] - 12);
                                        }
                                        break;
                                    }

                                    if (platform == null && player[8] < 0) {
                                        platform = node;
                                        this.jumpCharge = this.entityDefs[0][10];
                                        this.setPlayerY(data[2] + data[14] - 5);
                                    }
                                    break;
                                }

                                if (platform == node) {
                                    this.leavePlatform();
                                    data[15] = 0;
                                }
                                break;
                            case 16:
                            case 17:
                                if (data[15] == 0 || data[15] == 2) {
                                    this.spawnParticles(2, x + GameUtil.randomBits(4), y + 10 + GameUtil.randomBits(3), 0, 3 + GameUtil.randomBits(2), type == 16 ? 16776960 : 16777215);
                                }

                                // Coin frames cycle 0 to 3, sparkling on frames 0 and 2.
                                if (++data[15] > 3) {
                                    data[15] = 0;
                                }

                                if (touching) {
                                    this.addScore(bonusValues[type - 16]);
                                    if (type == 16) {
                                        playSound(1);
                                    }
                                    remove = true;
                                }
                                break;
                            case 18:
                                if (touching) {
                                    // Subtypes 0 to 2 score 90, 50 and 30.
                                    this.addScore(bonusValues[2 + data[15]]);
                                    playSound(1);
                                    remove = true;
                                }

                                if (++data[17] > 1) {
                                    data[17] = 0;
                                    this.spawnParticles(2, x + GameUtil.randomBits(4), y + 10 + GameUtil.randomBits(3), 0, 2 + GameUtil.randomBits(2), data[15] == 0 ? 4695544 : (data[15] == 1 ? 16660771 : 5176213));
                                }
                                break;
                            case 21:
                                if (++data[17] > 1) {
                                    data[17] = 0;
                                    this.spawnParticles(2, x + GameUtil.randomBits(4), y + 30, 0, 3 + GameUtil.randomBits(2), 16776960);
                                }

                                if (touching) {
                                    this.addScore(bonusValues[5]);
                                    playSound(1);
                                    remove = true;
                                }
                                break;
                            case 22:
                                if (touching) {
                                    this.collectItem((byte) data[15]);
                                    playSound(2);
                                    remove = true;
                                    this.spawnBurst(10, 2, x - 8, y, 3, 16776960, 5, 5, 2, 0);
                                }
                                break;
                            case 28:
                                if (++data[17] > 1) {
                                    data[17] = 0;
                                    this.spawnParticles(3, x + GameUtil.randomBits(4), y + 20, 0, 3 + GameUtil.randomBits(2), 2 + GameUtil.randomBits(2));
                                }

                                if (touching) {
                                    // Adds the full health value; hurtPlayer caps the result at
                                    // the maximum.
                                    this.hurtPlayer(this.entityDefs[0][3]);
                                    playSound(3);
                                    remove = true;
                                }
                                break;
                            case 29:
                                if (touching) {
                                    // Extra life, capped at 9.
                                    if (livesCount < 9) {
                                        livesCount++;
                                    }

                                    this.hurtPlayer(0);
                                    playSound(3);
                                    livesFlashTimer = 10;
                                    remove = true;
                                }
                                break;
                            case 30:
                                if (touching) {
                                    // Adds 20 coins; addCoins caps the total at 99.
                                    this.addCoins(20);
                                    coinFlashTimer = 10;
                                    remove = true;
                                }
                                break;
                            case 31:
                                if (touching) {
                                    this.hurtPlayer(-def[8]);
                                }

                                // Drops fall by their vertical step (-5) and splash into four
                                // particles at the first solid cell.
                                data[2] += def[1];
                                data[11] = data[2] / 20;
                                if (this.isSolid(data[11], data[10])) {
                                    int splashY = (data[11] + 1) * 20;
                                    this.spawnParticles(1, x, splashY, -2, GameUtil.randomBits(2), 0);
                                    this.spawnParticles(1, x, splashY, 2, GameUtil.randomBits(2), 0);
                                    this.spawnParticles(1, x, splashY, -1, GameUtil.randomBits(2), 0);
                                    this.spawnParticles(1, x, splashY, 1, GameUtil.randomBits(2), 0);
                                    remove = true;
                                }
                                break;
                            case 32:
                            case 33:
                                if (rectsOverlap(left, right, top, top - 20, player[1], player[1], player[2], player[2])) {
                                    if (platform == node) {
                                        // While ridden it sinks 3 pixels a frame until field 9
                                        // reaches its depth in field 8, and it rises again 3
                                        // pixels a frame once the player leaves.
                                        if (data[9] < data[8]) {
                                            data[2] -= 3;
                                            data[9] += 3;
                                        }

                                        if (playerState == 0) {
                                            this.setPlayerY(data[2] + def[6] - 4);
                                        }

                                        if (type == 33) {
                                            // Type 33 also pushes the player 1 pixel a frame
                                            // toward its nearer end.
                                            int push = player[1] < data[1] + (this.entityDefs[type][5] >> 1) ? -1 : 1;
                                            player[1] += push;
                                            this.updateCellX(0);
                                            this.animateEntity(player, 3);
                                        }
                                        break;
                                    }

                                    if (platform == null && player[8] < 0) {
                                        platform = node;
                                        this.jumpCharge = this.entityDefs[0][10];
                                        this.setPlayerY(data[2] + def[6] - 4);
                                    }
                                    break;
                                }

                                if (platform == node) {
                                    this.leavePlatform();
                                }

                                if (data[9] > 0) {
                                    data[9] -= 3;
                                    data[2] += 3;
                                }
                                break;
                            case 34:
                                if (touching) {
                                    this.hurtPlayer(-def[8]);
                                }

                                this.spawnParticles(2, x + 2 + GameUtil.randomBits(4), y + 4 + GameUtil.randomBits(4), 0, 2, 16777215);
                                break;
                            case 35:
                                if (++data[12] == 2) {
                                    this.spawnParticles(4, data[1] + 8 + GameUtil.randomBits(4), data[2] + GameUtil.randomBits(4), 0, 4, 4 + GameUtil.randomBits(3));
                                    data[12] = 0;
                                }

                                // A bubble source emits a new bubble every 45 frames (45 steps of
                                // the bubble type's step of 1), passing on its own pop height.
                                data[13] += this.entityDefs[15][1];
                                if (data[13] >= 45) {
                                    int[] bubble = this.spawnEntity(15, data[1] + GameUtil.randomBits(5), data[2] + 20 + GameUtil.randomBits(3));
                                    int size = 36 - GameUtil.randomBits(31) % 10;
                                    bubble[13] = size;
                                    bubble[14] = size + 3;
                                    bubble[9] = data[9];
                                    data[13] = 0;
                                }
                                break;
                            default:
                                break;
                        }

                        // Unlinking after stepping node back to previous lets the loop continue
                        // with the node after the removed one.
                        if (remove) {
                            node = previous;
                            previous.removeNext();
                        }
                    }
                }
                previous = node;
            }
        }

        if (this.backLayer.next != null) {
            for (EntityNode node = this.backLayer.next; node != null; node = node.next) {
                // Flyers move every frame, wherever they are.
                moveFlyer(node.data, node.data[7] < 0);
            }
        }

        if (frontLayer.next != null) {
            EntityNode node = frontLayer.next;
            EntityNode previous = frontLayer;

            for (; node != null; node = node.next) {
                int type = node.data[0];
                int[] def = entityDefs[type];
                int x = node.data[1];
                int y = node.data[2];
                int left = x - def[4];
                int right = x + def[5];
                int top = y + def[6];
                int bottom = y - def[7];
                if (type == 13) {
                    // Type 13 follows its path and is used up by its first touch.
                    followPath(node.data, def);
                    if (rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom)) {
                        hurtPlayer(-def[8]);
                        playSound(11);
                        spawnBurst(5, 4, x - 16, y - 16, 2, 3, 5, 5, 2, 2);
                        node = previous;
                        previous.removeNext();
                    }
                } else {
                    if (type == 2) {
                        // Type 2 opens (animation 2) while the player is within 30 pixels and
                        // closes again afterwards, unless it is turning (animation 7).
                        if (node.data[12] != 7 && rectsOverlap(left - 30, right + 30, top + 30, bottom - 30, playerLeft, playerRight, playerTop, playerBottom)) {
                            if (node.data[12] != 2) {
                                setEntityAnim(node.data, 2, 0);
                            }
                        } else if (node.data[12] == 2) {
                            setEntityAnim(node.data, 1, 0);
                        }
                    }

                    if (rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom)) {
                        // Contact damage is attempted every frame; the sounds play only when the
                        // hit can land.
                        if (invulnTimer == 0) {
                            if (type == 4) {
                                playSound(9);
                            } else if (type == 6) {
                                playSound(10);
                            }
                        }

                        hurtPlayer(-def[8]);
                    }

                    moveFlyer(node.data, node.data[7] < 0);
                }

                previous = node;
            }
        }

        for (int slot = 1; slot < 13; ++slot) {
            // Only grounded enemies within a screen of the player are updated.
            if (entities[slot][0] > 0 && entities[slot][9] >= 0) {
                int[] enemy = entities[slot];
                int type = enemy[0];
                int[] def = this.entityDefs[type];
                int x = enemy[1];
                int y = enemy[2];
                if (rectsOverlap(x, x, y, y, playerLeft - this.fullWidth, playerRight + this.fullWidth, playerTop + this.fullHeight, playerBottom - this.fullHeight)) {
                    int left = x - def[4];
                    int right = x + def[5];
                    int top = y + def[6];
                    int bottom = y - def[7];
                    int wasWalking = enemy[4];
                    int direction = enemy[7];
                    int anim = enemy[12];
                    // Type 5 is dangerous only on its front half.
                    if (type == 5) {
                        if (direction < 0) {
                            right = x;
                        } else {
                            left = x;
                        }
                    }

                    if (rectsOverlap(left, right, top, bottom, playerLeft, playerRight, playerTop, playerBottom)) {
                        // Landing on a type 1 enemy while falling kills it and bounces the player
                        // upward with speed 2.
                        if (type == 1 && playerState != 0 && player[8] < 0) {
                            enemy[0] = -1;
                            player[8] = 2;
                            spawnBurst(6, 4, x - 16, y, 2, 3, 5, 0, 2, 2);
                            playSound(7);
                            stopMusic();
                            continue;
                        }

                        if (invulnTimer == 0 && type > 1) {
                            playSound(8);
                        }

                        this.hurtPlayer(-def[8]);
                    }

                    boolean inRange = false;
                    boolean walking = false;
                    long now = System.currentTimeMillis();
                    long elapsed = now - this.entityTimers[slot];
                    switch (type) {
                        case 1:
                            if (anim != 9 && anim != 8) {
                                // A player within 15 pixels in front stops a type 1 enemy; a
                                // walking one plays animation 8 first.
                                if (inRange = direction > 0 ? rectsOverlap(x, right + 15, top, bottom, playerLeft, playerRight, playerTop, playerBottom)
                                        : rectsOverlap(left - 15, x, top, bottom, playerLeft, playerRight, playerTop, playerBottom)) {
                                    if (anim == 1) {
                                        anim = 8;
                                    }

                                    enemy[6] = 0;
                                    break;
                                }

                                // walking holds while health is left and: for a resting enemy,
                                // once its timer has passed; for a walking one, until its timer
                                // passes. Starting plays animation 9 for one frame and then walks
                                // for 2 seconds plus a random amount; stopping plays animation 8
                                // and rests for 1 second plus a random amount.
                                walking = enemy[3] > 0 && (enemy[9] >= 0 & ((wasWalking == 0) ^ (elapsed <= 0L)));
                                enemy[4] = walking ? 1 : 0;
                                if (wasWalking == 0 && walking) {
                                    anim = 9;
                                    enemy[6] = 1;
                                    walking = false;
                                    this.entityTimers[slot] = now + 2000L + GameUtil.randomBits(11);
                                }

                                if (wasWalking != 0 && !walking) {
                                    anim = 8;
                                    enemy[6] = 0;
                                    this.entityTimers[slot] = now + 1000L + GameUtil.randomBits(11);
                                }

                                // While walking it sometimes turns round at random.
                                if (walking && GameUtil.randomBits(7) < 2) {
                                    enemy[7] = -direction;
                                }
                            }
                            break;
                        case 3:
                        case 5:
                            // Types 3 and 5 attack within 20 pixels in front, and otherwise play
                            // animation 1.
                            inRange = direction > 0 ? rectsOverlap(x, right + 20, top, bottom, playerLeft, playerRight, playerTop, playerBottom)
                                    : rectsOverlap(left - 20, x, top, bottom, playerLeft, playerRight, playerTop, playerBottom);

                            if (anim != 2) {
                                anim = 1;
                            }
                            break;
                        default:
                            break;
                    }

                    if (anim != 2) {
                        if (walking) {
                            this.moveEntityHoriz(slot, enemy[7] < 0);
                        } else if (!this.animateEntity(enemy, anim)) {
                            setEntityAnim(enemy, enemy[6], 0);
                        }

                        // A new attack starts at most every 2 seconds; field 5 marks that its hit
                        // is still pending.
                        if (inRange && now - this.entityTimers[slot] > 2000L) {
                            this.entityTimers[slot] = now;
                            setEntityAnim(enemy, 2, 0);
                            enemy[5] = 1;
                            if (this.invulnTimer == 0 && type > 1) {
                                playSound(8);
                            }
                        }
                    } else {
                        // The pending hit lands once, after the attack animation's first frame, if
                        // the player is still in range.
                        if (inRange && enemy[5] != 0 && enemy[15] > enemy[13]) {
                            this.hurtPlayer(-def[8]);
                            enemy[5] = 0;
                        }

                        if (!this.animateEntity(enemy, 2)) {
                            if (type == 1) {
                                setEntityAnim(enemy, 8, 0);
                                enemy[6] = 0;
                            } else {
                                setEntityAnim(enemy, 1, 0);
                            }
                        }
                    }

                    // moveEntityHoriz marks a blocked or floorless step with field 9 = -1. Here
                    // the ground height is restored, and a walking enemy turns and steps back, so
                    // it stays on its ledge.
                    if (enemy[9] < 0) {
                        enemy[9] = enemy[2];
                        if (walking) {
                            enemy[7] = -direction;
                            this.moveEntityHoriz(slot, -direction < 0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves each live effect by its velocity and frees it when the velocity is zero or it leaves
     * the world. Shots hit enemies, types 0 and 1 bounce off solid cells, and every type loses 1
     * of vertical speed per frame. E.g. a bubble with vertical speed 3 rises 3, 2 and 1 pixels and
     * is freed on the fourth frame.
     */
    private final void updateEffects() {
        for (int i = 0; i < 100; ++i) {
            int[] effect = this.effects[i];
            int type = effect[0];
            if (type >= 0) {
                int velX = effect[3];
                int newX = effect[1] + velX;
                int velY = effect[4];
                int newY = effect[2] + velY;
                if ((velX == 0 && velY == 0)
                        || newX < 0 || newX >= this.worldWidth
                        || newY < 0 || newY >= this.worldHeight) {
                    effect[0] = -1;
                } else {
                    if (type == 0) {
                        this.spawnParticles(3, effect[1], effect[2], velX, 3, 1 + GameUtil.randomBits(2));
                        int minX, maxX;
                        int minY, maxY;
                        // The shot's swept box from its old to its new position is tested, so a
                        // fast shot cannot skip over a thin enemy.
                        if (velX > 0) {
                            minX = effect[1];
                            maxX = newX;
                        } else {
                            maxX = effect[1];
                            minX = newX;
                        }
                        if (velY > 0) {
                            minY = effect[2];
                            maxY = newY;
                        } else {
                            maxY = effect[2];
                            minY = newY;
                        }

                        for (int slot = 1; slot < 13; ++slot) {
                            if (this.entities[slot][0] > 0
                                    && this.collideEntity(minX, maxX, minY, maxY, this.entities[slot]) > 0) {
                                effect[0] = -1;
                                break;
                            }
                        }

                        // A killed frontLayer entity is unlinked here; killed slot enemies were
                        // already marked free by collideEntity.
                        if (effect[0] >= 0 && this.frontLayer.next != null) {
                            for (EntityNode layerScan = this.frontLayer; layerScan.next != null; layerScan = layerScan.next) {
                                byte hitResult;
                                if ((hitResult = this.collideEntity(minX, maxX, minY, maxY, layerScan.next.data)) > 0) {
                                    if (hitResult == 2) {
                                        layerScan.removeNext();
                                    }
                                    effect[0] = -1;
                                    break;
                                }
                            }
                        }

                        if (effect[0] < 0) {
                            continue;
                        }
                    }

                    velY--;
                    if (type < 2) {
                        int newCellX = newX / 20;
                        int newCellY = newY / 20;
                        if (this.isSolid(newCellY, newCellX)) {
                            // The bounce depends on the side entered, judged from the last cell in
                            // fields 5 and 6. A vertical entry reflects and halves the vertical
                            // speed and halves the horizontal one, a horizontal entry does the
                            // reverse, and a diagonal entry reflects both; the effect is put back
                            // at the cell's edge. E.g. speeds (8, -3) entering the next column
                            // become (-4, -1).
                            if (newCellX == effect[5] && newCellY != effect[6]) {
                                newY = (velY > 0) ? (newCellY * 20) : (effect[6] * 20 - 1);
                                newCellY = effect[6];
                                velX /= 2;
                                velY = -velY / 2;
                            } else if (newCellX != effect[5] && newCellY == effect[6]) {
                                newX = (velX > 0) ? (newCellX * 20) : (effect[5] * 20 - 1);
                                newCellX = effect[5];
                                velX = -velX / 2;
                                velY /= 2;
                            } else if (newCellX != effect[5] && newCellY != effect[6]) {
                                newX = (velX > 0) ? (newCellX * 20) : (effect[5] * 20 - 1);
                                newY = (velY > 0) ? (newCellY * 20) : (effect[6] * 20 - 1);
                                newCellX = effect[5];
                                newCellY = effect[6];
                                velX = -velX / 2;
                                velY = -velY / 2;
                            }
                        }
                        effect[5] = newCellX;
                        effect[6] = newCellY;
                    }

                    effect[1] = newX;
                    effect[2] = newY;
                    effect[3] = velX;
                    effect[4] = velY;
                }
            }
        }
    }

    /**
     * Moves a flying entity. A direction mismatch only turns it this frame. At a wall two cells
     * ahead, types below 8 play turning animation 7 and others reverse at once; it also bounces
     * vertically off solid cells above or below.
     */
    private final void moveFlyer(int[] e, boolean facingLeft) {
        if (!(facingLeft ^ e[7] > 0)) {
            e[7] = -e[7];
            return;
        }
        if (e[12] == 7) {
            if (animateEntity(e, 7)) {
                return;
            }
            e[7] = -e[7];
            setEntityAnim(e, 1, 0);
        }
        int type = e[0];
        int dirH = e[7];
        int dirV = e[8];
        int cx = e[10];
        int cy = e[11];
        if (isSolid(cy, cx + dirH + dirH)) {
            if (type < 8) {
                setEntityAnim(e, 7, 0);
                return;
            }
            e[7] = -e[7];
            dirH = -dirH;
        }
        if (isSolid(cy + dirV, cx)) {
            e[8] = -e[8];
            dirV = -dirV;
        }
        e[1] += dirH * entityDefs[type][0];
        e[10] = e[1] / 20;
        // Vertical steps wait on a countdown in field 9: it is reloaded from def[10] when
        // negative, and a step is taken when a decrement reaches 0. With 3 the step comes on the
        // third frame after a reload and the next reload two frames later, so once every five
        // frames.
        if (e[9] < 0) {
            e[9] = entityDefs[type][10];
        } else if (--e[9] == 0) {
            e[2] += dirV * entityDefs[type][1];
            e[11] = e[2] / 20;
        }
        animateEntity(e, e[12]);
    }

    /**
     * One horizontal step for slot i at the type's speed; a turn uses up the whole step. World
     * edges, walls ahead and missing floor stop the step: enemies get field 9 = -1 as a signal for
     * updateEntities, and the player starts falling where the floor is missing.
     */
    private final void moveEntityHoriz(int i, boolean movingLeft) {
        int[] e = entities[i];
        if (!(movingLeft ^ e[7] > 0)) {
            e[7] = -e[7];
            return;
        }
        int type = e[0];
        int oldX = e[1];
        int speed = entityDefs[type][0];
        if (e[9] >= 0) {
            animateEntity(entities[i], 1);
        }
        if (movingLeft) {
            // At a world edge the entity is pinned just inside it.
            if (e[1] - speed - entityDefs[type][4] < 0) {
                e[1] = entityDefs[type][4] + 1;
                updateCellX(i);
                if (i > 0) {
                    e[9] = -1;
                }
                return;
            }
            e[1] -= speed;
        } else {
            if (e[1] + speed + entityDefs[type][5] - 1 >= worldWidth) {
                e[1] = worldWidth - entityDefs[type][5] - 1;
                updateCellX(i);
                if (i > 0) {
                    e[9] = -1;
                }
                return;
            }
            e[1] += speed;
        }
        updateCellX(i);
        int frontX = movingLeft ? cellXAt(i, -entityDefs[type][4]) : cellXAt(i, entityDefs[type][5]);
        // The player needs floor under its own column, enemies under their leading edge, so
        // enemies stop before a drop.
        int cx = (i == 0) ? e[10] : frontX;
        int upperCy = cellYAt(i, entityDefs[type][6]);
        int lowerCy = e[11];
        // Any solid cell from head height down to the row above the feet in the leading column
        // counts as a wall, and the step is undone.
        int j = upperCy;
        while (j > lowerCy && !isSolid(j, frontX)) {
            --j;
        }
        if (j > lowerCy) {
            e[1] = oldX;
            e[9] = -1;
            updateCellX(i);
            return;
        }
        if (isSolid(lowerCy, cx) && e[8] <= 0) {
            int landY;
            // An airborne entity that moves over floor in its own row settles on it at once, and
            // the player lands.
            if (e[9] < 0 && (landY = lowerCy * 20 + 12) < e[2]) {
                if (i == 0) {
                    if (e[12] != 1) {
                        setEntityAnim(entities[i], 0, 0);
                    }
                    playerState = 0;
                }
                e[2] = e[9] = landY;
                updateCellY(i);
            }
            return;
        }
        if (i > 0) {
            e[1] = oldX;
            updateCellX(i);
        } else if (platform == null) {
            if (playerState == 0) {
                playerState = 2;
                setEntityAnim(entities[0], 3, 0);
            }
        } else {
            return;
        }
        e[9] = -1;
    }

    /**
     * Free scrolling for the full-map view: moves and clamps the camera and recomputes the tile
     * ranges as updateCamera does, without touching the background offsets.
     */
    private final void scrollCamera(int dx, int dy) {
        cameraX += dx;
        cameraY += dy;
        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;
        if (cameraX + viewWidth >= worldWidth) {
            cameraX = worldWidth - viewWidth;
        }
        if (cameraY + viewHeight >= worldHeight) {
            cameraY = worldHeight - viewHeight;
        }
        cameraCol = cameraX / 20;
        cameraColEnd = cameraCol + viewCellsX + 2;
        if (cameraColEnd > worldCols) {
            cameraColEnd = worldCols;
        }
        cameraOffsetX = cameraCol * 20 - cameraX;
        cameraRow = cameraY / 20;
        cameraRowEnd = cameraRow + viewCellsY + 2;
        cameraOffsetY = viewHeight - cameraRowEnd * 20 + cameraY;
    }

    /**
     * Applies the next (dx, dy) pair and advances the position by 2; paths flagged above 255 wrap
     * back to the start after the last pair.
     */
    private final void followPath(int[] e, int[] def) {
        int dataIdx = def[9];
        int pathIndex;
        if ((pathIndex = e[5]) >= 0) {
            if (dataIdx > 255) {
                dataIdx = (byte) dataIdx;
            }
            e[1] += paths[dataIdx][pathIndex];
            e[2] += paths[dataIdx][pathIndex + 1];
            pathIndex += 2;
            // paths marked above 255 loop back to their start
            if (pathIndex >= paths[dataIdx].length && def[9] > 255) {
                pathIndex = 0;
            }
            e[5] = pathIndex;
        }
    }

    /**
     * Called every frame the up key is held. Leaving a spring starts a state-2 jump at the
     * spring's lift; other platforms start a state-1 jump whose charge is 25 minus the lift. A
     * ground jump starts at speed 8 with charge 17. While the jump animation runs, each frame the
     * speed drops below 4 it is topped back up to 4 from the charge, giving about 17 extra frames
     * of 4-pixel climbing.
     */
    private final void jump() {
        if (platform != null) {
            entities[0][8] = jumpCharge;
            entities[0][9] = -1;
            if (platform.data[0] == 12) {
                playerState = 2;
                platform.data[15] = 2;
            } else {
                jumpCharge = 25 - jumpCharge;
                playerState = 1;
                platform.data[15] = 0;
            }
            setEntityAnim(entities[0], 5, 0);
            platform = null;
        }
        if (entities[0][12] != 5) {
            if (playerState == 0 && entities[0][9] >= 0) {
                entities[0][9] = -1;
                entities[0][8] = entityDefs[0][10];
                playerState = 1;
                jumpCharge = 25 - entities[0][8];
                setEntityAnim(entities[0], 5, 0);
                return;
            }
            return;
        }
        if (jumpCharge > 0) {
            if (entities[0][8] < 4) {
                jumpCharge -= 4 - entities[0][8];
                entities[0][8] = 4;
            }
        } else {
            setEntityAnim(entities[0], 3, 0);
        }
    }

    /**
     * Creates an entity and places it by type: types above 10 except 13 in a new array in fxLayer,
     * 8 to 10 in backLayer, 2, 4, 6 and 13 in frontLayer, and the rest in the first free slot of
     * entities, returning null when all 12 are taken. All but the fxLayer types are moved 10
     * pixels right and face left.
     */
    private final int[] spawnEntity(int type, int x, int y) {
        int[] e;
        if (type > 10 && type != 13) {
            e = new int[18];
            initEntity(e, type, x, y);
            EntityNode.add(e, this.fxLayer);
            return e;
        }
        if (type != 2 && type != 4 && type != 6 && type != 13) {
            if (type >= 8) {
                e = new int[18];
                initEntity(e, type, x + 10, y);
                e[7] = -1;
                e[8] = -1;
                e[9] = entityDefs[type][10];
                setEntityAnim(e, 1, 0);
                EntityNode.add(e, this.backLayer);
                return e;
            }
            for (int i = 1; i < 13; ++i) {
                if (entities[i][0] == -1) {
                    e = entities[i];
                    initEntity(e, type, x + 10, y);
                    e[7] = -1;
                    e[9] = e[2];
                    setEntityAnim(e, 0, 0);
                    this.entityTimers[i] = 0L;
                    return e;
                }
            }
            return null;
        }
        e = new int[18];
        initEntity(e, type, x + 10, y);
        e[7] = -1;
        e[9] = e[2];
        setEntityAnim(e, 1, 0);
        EntityNode.add(e, this.frontLayer);
        return e;
    }

    /**
     * Queues a message box: state 10 runs on the next frame starting from a 20 by 10 box, and then
     * play continues with followingState.
     */
    private final void showMessage(String message, int color, int followingState) {
        this.gameState = 10;
        this.stateTimer = 1;
        this.nextState = followingState;
        this.textMessage = message;
        this.textColor = color;
        this.textWidth = 20;
        this.textHeight = 10;
        this.textX = this.viewCenterX - (GameUtil.stringWidth(this.textMessage) >> 1);
    }

    /**
     * Advances an animation by one tick and returns false only when a non-looping animation has
     * finished. Asking for another animation switches to it and returns true, except from the hurt
     * animation 4, which must finish first. Each frame is held for delay + 1 ticks, e.g. two calls
     * with delay 1. Animations 1, 3 and 5 loop, and frames with no sprite in layer 0 are skipped.
     */
    private final boolean animateEntity(int[] entity, int anim) {
        int current;
        if ((current = entity[12]) != anim) {
            if (current != 4) {
                setEntityAnim(entity, anim, 0);
            }

            return true;
        }

        ++entity[17];
        if (entity[17] > entity[16]) {
            if (entity[15] >= entity[14]) {
                if (current != 1 && current != 5 && current != 3) {
                    // Holding the counter at the delay makes every later call return false at
                    // once.
                    entity[17] = entity[16];
                    return false;
                }

                entity[15] = entity[13];
                entity[17] = 0;
                return true;
            }

            ++entity[15];
            entity[17] = 0;
        }

        int frame = entity[15];
        int lastFrame = entity[14];

        for (; this.frameSprites[0][frame] == 0 && frame < lastFrame; ++frame) {
        }

        if (frame >= lastFrame && this.frameSprites[0][frame] == 0) {
            if (current != 1 && current != 5 && current != 3) {
                return false;
            }

            entity[15] = entity[13];
            entity[17] = 0;
            return true;
        }

        entity[15] = frame;
        return true;
    }

    /**
     * Advances to the next of 10 levels; first arrival at a level records the score and lives for
     * the save. After level 10 the final message leads to the end screen (state 4).
     */
    private final void nextLevel() {
        if (currentLevel < 10) {
            currentLevel++;
            if (maxLevel < currentLevel) {
                maxLevel = currentLevel;
                bestScore = score;
                bestLives = livesCount;
            }

            releaseResources();
            if (logoImage1 == null) {
                try {
                    logoImage1 = Image.createImage("/or.png");
                } catch (Exception ignored) {
                }
            }

            if (logoSlideImage == null) {
                try {
                    logoSlideImage = Image.createImage("/or_f.png");
                } catch (Exception ignored) {
                }
            }

            startLevel(false);
            stateTimer = 0;
            gameState = 0;
            return;
        }

        showMessage(texts[3][2], 5271224, 4);
    }

    /**
     * Draws one of three things: a full-screen phase when inMenu is set, a GameUtil screen
     * (loading, text or menu), or the game view. Exceptions are caught and printed, so one failed
     * frame does not end painting.
     */
    public final void paint(Graphics graphics) {
        try {
            if (inMenu) {
                switch (menuPhase) {
                    case 0:
                        graphics.setColor(16777215);
                        graphics.fillRect(0, 0, viewWidth, viewHeight);
                        graphics.drawImage(loadingImage, viewCenterX, viewCenterY, Graphics.HCENTER | Graphics.VCENTER);
                        return;
                    case 1:
                        graphics.setColor(15473);
                        graphics.fillRect(0, 0, viewWidth, viewHeight);
                        if (logoImage1 != null) {
                            graphics.drawImage(logoImage1, viewCenterX, viewCenterY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (logoSlideImage != null) {
                            graphics.drawImage(logoSlideImage, viewCenterX, slideY, Graphics.TOP | Graphics.HCENTER);
                        }
                        return;
                    case 2:
                    case 3: {
                        graphics.setColor(15473);
                        graphics.fillRect(0, 0, viewWidth, viewHeight);
                        if (logoImage1 != null) {
                            graphics.drawImage(logoImage1, viewCenterX, viewCenterY, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        if (logoSlideImage != null) {
                            graphics.drawImage(logoSlideImage, viewCenterX, slideY, Graphics.TOP | Graphics.HCENTER);
                        }
                        int halfWidth = GameUtil.stringWidth(texts[0][0]) + 10 >> 1;
                        int boxHeight = GameUtil.lineHeight() + 10;
                        if (menuPhase == 2) {
                            // The prompt box shows only in phase 2, and run alternates phases 2
                            // and 3 to blink it; both soft-key labels show in either phase.
                            GameUtil.drawBox(graphics, viewCenterX - halfWidth, viewCenterY - boxHeight, halfWidth << 1, boxHeight << 1, 5271224);
                            GameUtil.drawString(graphics, texts[0][0], viewCenterX, viewCenterY - 3, Graphics.BOTTOM | Graphics.HCENTER);
                            GameUtil.drawString(graphics, texts[0][1], viewCenterX, viewCenterY, Graphics.TOP | Graphics.HCENTER);
                        }
                        boxHeight -= 5;
                        int leftWidth = GameUtil.stringWidth(texts[0][2]);
                        GameUtil.drawBox(graphics, 0, viewHeight - boxHeight, leftWidth + 8, boxHeight, 5271224);
                        GameUtil.drawString(graphics, texts[0][2], 4, viewHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        int rightWidth = GameUtil.stringWidth(texts[0][3]);
                        GameUtil.drawBox(graphics, viewWidth - rightWidth - 8, viewHeight - boxHeight, rightWidth + 8, boxHeight, 5271224);
                        GameUtil.drawString(graphics, texts[0][3], viewWidth - rightWidth - 4, viewHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        return;
                    }
                    case 7:
                    case 8:
                    case 9:
                        GameUtil.drawBox(graphics, viewCenterX - (textWidth >> 1), viewCenterY - (textHeight >> 1), textWidth, textHeight, textColor);
                        return;
                    case 10:
                    case 11: {
                        graphics.setColor(64);
                        if (menuPhase == 10) {
                            for (int line = viewHeight + viewWidth; line >= 0; line -= 2) {
                                graphics.drawLine(0, line, line, 0);
                            }
                        } else {
                            graphics.setColor(15473);
                            graphics.fillRect(0, 0, viewWidth, viewHeight);
                            drawLayer(graphics, fxLayer);
                            graphics.setClip(0, 0, viewWidth, viewHeight);
                            for (int index = 99; index >= 0; index--) {
                                if (effects[index][0] >= 0) {
                                    drawEffect(graphics, index);
                                }
                            }
                        }
                        drawAnimatedEntity(graphics, entities[0]);
                        graphics.setClip(0, 0, viewWidth, viewHeight);
                        GameUtil.drawBox(graphics, viewCenterX - (textWidth >> 1), viewCenterY - (textHeight >> 1), textWidth, textHeight, textColor);
                        GameUtil.drawString(graphics, textMessage, textX, viewCenterY - (GameUtil.fontHeight >> 1), Graphics.TOP | Graphics.LEFT);
                        int labelWidth = GameUtil.stringWidth(texts[0][7]);
                        int boxHeight = GameUtil.lineHeight() + 5;
                        GameUtil.drawBox(graphics, viewWidth - labelWidth - 8, viewHeight - boxHeight, labelWidth + 8, boxHeight, 5271224);
                        GameUtil.drawString(graphics, texts[0][7], viewWidth - labelWidth - 4, viewHeight - 4, Graphics.BOTTOM | Graphics.LEFT);
                        return;
                    }
                    default:
                        return;
                }
            }
            if (loadingFlag) {
                GameUtil.drawLoading(graphics);
                return;
            }
            if (showingScreen) {
                GameUtil.drawTextScreen(graphics);
                return;
            }
            // pauseDrawn skips the world, so repaints under the pause menu redraw only the menu.
            if (!menuActive && !pauseDrawn) {
                int tileX = this.cameraOffsetX;
                int tileY = this.cameraOffsetY;
                int rowStartX = tileX;
                // Draw order is background, backLayer, tiles, fxLayer, player, slot enemies,
                // frontLayer, effects, then HUD. The clip is reset after sprite drawing because
                // drawSprite leaves a clip set.
                graphics.setClip(0, 0, viewWidth, viewHeight);
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, -backgroundX, backgroundY, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    graphics.setColor(backgroundColor);
                    graphics.fillRect(0, 0, viewWidth, viewHeight);
                }
                drawLayer(graphics, backLayer);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                // Tiles are drawn top row first, since rows grow upward while screen y grows
                // downward.
                int row = cameraRowEnd - 1;
                while (row >= cameraRow) {
                    if (row < worldRows && row >= 0) {
                        int col = this.cameraCol;
                        while (col < cameraColEnd) {
                            drawTile(graphics, collision[row][col], tileX, tileY);
                            col++;
                            tileX += 20;
                        }
                        tileX = rowStartX;
                    }
                    row--;
                    tileY += 20;
                }
                drawLayer(graphics, fxLayer);
                if (playerVisible) {
                    drawAnimatedEntity(graphics, entities[0]);
                }
                for (int slot = 12; slot > 0; slot--) {
                    if (entities[slot][0] >= 0) {
                        drawEntity(graphics, entities[slot]);
                    }
                }
                drawLayer(graphics, frontLayer);
                graphics.setClip(0, 0, viewWidth, viewHeight);
                for (int index = 99; index >= 0; index--) {
                    if (effects[index][0] >= 0) {
                        drawEffect(graphics, index);
                    }
                }
                // The first paint with the pause menu draws it over the world and sets pauseDrawn.
                if (showingMenu) {
                    GameUtil.drawMenu(graphics);
                    pauseDrawn = true;
                    return;
                }
                graphics.setColor(14942001);
                if (hintRight) {
                    GameUtil.drawArrowH(graphics, viewWidth - 7 - hintPhase, viewCenterY, 11, 1);
                } else if (hintLeft) {
                    GameUtil.drawArrowH(graphics, 7 + hintPhase, viewCenterY, 11, -1);
                }
                if (hintDown) {
                    GameUtil.drawArrowV(graphics, viewCenterX, viewHeight - 7 - hintPhase, 11, 1);
                } else if (hintUp) {
                    GameUtil.drawArrowV(graphics, viewCenterX, topBarHeight + 7 + hintPhase, 11, -1);
                }
                GameUtil.drawPanel(graphics, 0, 0, topBarLeftWidth, topBarHeight);
                // Each HUD item is hidden on odd flash timer values, so it blinks for a few frames
                // after a change.
                if (coinFlashTimer % 2 == 0) {
                    drawIcon(graphics, 189, 2, 3);
                    GameUtil.drawString(graphics, coinText, 15, 3 + GameUtil.textOffsetY, Graphics.LEFT | Graphics.VCENTER);
                }
                GameUtil.drawPanel(graphics, topBarLeftWidth, 0, topBarMidWidth, topBarHeight);
                if (scoreFlashTimer % 2 == 0) {
                    drawIcon(graphics, 169, topBarLeftWidth + 2, 2);
                    GameUtil.drawString(graphics, scoreText, topBarLeftWidth + 18, 3 + GameUtil.textOffsetY, Graphics.LEFT | Graphics.VCENTER);
                }
                GameUtil.drawPanel(graphics, viewWidth - topBarRightWidth, 0, topBarRightWidth, topBarHeight);
                drawIcon(graphics, 185, viewWidth - topBarRightWidth + 2, 2);
                if (livesFlashTimer % 2 == 0) {
                    GameUtil.drawString(graphics, livesText, viewWidth - topBarRightWidth + 22, 3 + GameUtil.textOffsetY, Graphics.LEFT | Graphics.VCENTER);
                }
                if (panelY < viewHeight) {
                    drawItemPanel(graphics);
                }
                // The health gauge blinks while hurtFlashTimer runs.
                if (hurtFlashTimer % 2 == 0) {
                    drawHealthBar(graphics, 2, viewHeight - panelHeight - 2);
                }
                if (showFullMap) {
                    graphics.setColor(16711680);
                    graphics.drawRect(0, 0, viewWidth - 1, viewHeight - 1);
                }
                if (showTimings) {
                    graphics.setColor(255, 255, 255);
                    GameUtil.drawString(graphics, new StringBuffer().append("Math=").append(Long.toString(mathTime)).toString(), 0, viewHeight - 40, Graphics.TOP | Graphics.LEFT);
                    GameUtil.drawString(graphics, new StringBuffer().append("Paint=").append(Long.toString(paintTime)).toString(), 0, viewHeight - 30, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            GameUtil.drawMenu(graphics);
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("Paint Error ").append(e).toString());
        }
    }

    /**
     * Health gauge: an icon, then a gauge healthBarMax pixels long whose dark stripes show the
     * remaining health from the bottom. E.g. with max 25 and health 40 of 100, healthBarFill is 25
     * - 40 * 25 / 100 = 15, leaving 10 dark pixels. Below 15 health the bottom icon alternates.
     */
    private final void drawHealthBar(Graphics graphics, int x, int y) {
        drawIcon(graphics, 186, x, y);
        y += 8;
        int bottom = y + healthBarMax - 1;
        graphics.setColor(0);
        graphics.drawLine(x, y, x, bottom);
        graphics.drawLine(x + 10, y, x + 10, bottom);
        drawGaugeStripes(graphics, x, y, bottom, gaugeColorsLight);
        drawGaugeStripes(graphics, x, y + healthBarFill, bottom, gaugeColorsDark);
        if (entities[0][3] < 15) {
            // hudAnimFrame 0 to 3 gives icons 187, 187, 188, 188.
            drawIcon(graphics, 187 + (hudAnimFrame >> 1), x, bottom + 1);
            if (++hudAnimFrame > 3) {
                hudAnimFrame = 0;
            }
            return;
        }
        drawIcon(graphics, 188, x, bottom + 1);
    }

    /**
     * Fills columns 1 to 9 between the black borders at columns 0 and 10, using four colours.
     */
    private static void drawGaugeStripes(Graphics graphics, int x, int top, int bottom, int[] colors) {
        graphics.setColor(colors[0]);
        graphics.drawLine(x + 1, top, x + 1, bottom);
        graphics.drawLine(x + 4, top, x + 4, bottom);
        graphics.drawLine(x + 9, top, x + 9, bottom);
        graphics.setColor(colors[1]);
        graphics.drawLine(x + 5, top, x + 5, bottom);
        graphics.drawLine(x + 6, top, x + 6, bottom);
        graphics.drawLine(x + 8, top, x + 8, bottom);
        graphics.setColor(colors[2]);
        graphics.drawLine(x + 2, top, x + 2, bottom);
        graphics.drawLine(x + 3, top, x + 3, bottom);
        graphics.setColor(colors[3]);
        graphics.drawLine(x + 7, top, x + 7, bottom);
    }

    /**
     * Ellipse outline centred on (x, y), with one highlight pixel up and to the left of centre.
     */
    private static void drawBubble(Graphics graphics, int x, int y, int width, int height) {
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        int shineX = x - (halfWidth >> 1) - 1;
        int shineY = y - (halfHeight >> 1);
        graphics.setColor(11520480);
        graphics.drawArc(x - halfWidth, y - halfHeight, halfWidth + halfWidth - 1, halfHeight + halfHeight - 1, 0, 360);
        graphics.setColor(13290443);
        graphics.drawLine(shineX, shineY, shineX, shineY);
    }

    /**
     * Large bubble whose bottom edge is at y: the two sprites inside are drawn first, the front
     * one shifted by the offsets and the other mirrored horizontally, then three nested ellipse
     * outlines.
     */
    private final void drawFloatingBubble(Graphics graphics, int x, int y, int width, int height, int offsetX, int offsetY, int frontSprite, int backSprite) {
        int left = x - (width >> 1);
        int top = y - height - 1;
        drawSprite(graphics, frontSprite, x + offsetX, y + offsetY, false);
        drawSprite(graphics, backSprite, x - offsetX, y, false);
        graphics.setClip(0, 0, viewWidth, viewHeight);
        graphics.setColor(6980225);
        graphics.drawArc(left, top, width, height, 0, 360);
        graphics.setColor(2774354);
        graphics.drawArc(left + 2, top + 2, width - 4, height - 4, 0, 360);
        graphics.setColor(16777215);
        graphics.drawArc(left + 1, top + 1, width - 2, height - 2, 0, 360);
    }

    /**
     * Draws one entity if its extents reach into the view, with 20 pixels of horizontal margin.
     * World y grows upward, so screen y is viewHeight - y + cameraY. Types below 11 use their
     * animation frames; others use fixed sprites chosen by field 15.
     */
    private final void drawEntity(Graphics graphics, int[] entity) {
        int type = entity[0];
        int x = entity[1];
        int y = entity[2];
        if (type >= 0 && x + entityDefs[type][5] >= cameraX - 20 && x - entityDefs[type][4] <= cameraX + viewWidth + 20) {
            int screenX = x - cameraX - entityDefs[type][4];
            int screenY = viewHeight - y + cameraY;
            if (y + entityDefs[type][6] >= cameraY && y - entityDefs[type][7] <= cameraY + viewHeight) {
                if (type < 11) {
                    drawAnimatedEntity(graphics, entity);
                    return;
                }
                graphics.setClip(0, 0, viewWidth, viewHeight);
                switch (type) {
                    case 11:
                        drawSprite(graphics, 153, screenX, screenY, false);
                        drawSprite(graphics, 154 + entity[15], screenX, screenY, false);
                        return;
                    case 12:
                        drawSprite(graphics, 158 + entity[15], screenX, screenY, false);
                        return;
                    case 13:
                        drawSprite(graphics, 162, screenX, screenY, false);
                        return;
                    case 14:
                        drawSprite(graphics, 164, screenX, screenY, false);
                        return;
                    case 15: {
                        int centerX = x - cameraX;
                        // Smaller bubbles pull their sprites inward: a width of 30 gives an offset
                        // of (36 - 30) >> 1 = 3.
                        int offsetX = entity[13] < 35 ? 36 - entity[13] >> 1 : 0;
                        int offsetY = entity[14] < 39 ? 39 - entity[14] >> 1 : 0;
                        // Sub-states 1 and 2 draw a squashed bubble while it is ridden, 3 draws
                        // nothing, and 4 and 5 are the pop.
                        switch (entity[15]) {
                            case 0:
                                drawFloatingBubble(graphics, centerX, screenY, entity[13], entity[14], offsetX, offsetY, 193, 194);
                                break;
                            case 1:
                                drawFloatingBubble(graphics, centerX, screenY, entity[13], entity[14] - 4, offsetX, offsetY, 195, 196);
                                break;
                            case 2:
                                drawFloatingBubble(graphics, centerX, screenY, entity[13] + 4, entity[14] - (entity[14] >> 2), offsetX, offsetY, 197, 198);
                                break;
                            case 4:
                                drawSprite(graphics, 199, screenX, screenY, false);
                                break;
                            case 5:
                                drawSprite(graphics, 200, screenX, screenY, false);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    case 16:
                    case 17:
                        // Frames 0 to 3 map to sprite offsets 0, 1, 2, 1.
                        drawSprite(graphics, 166 + (type - 16) * 3 + (entity[15] > 2 ? 1 : entity[15]), screenX, screenY, false);
                        return;
                    case 18:
                        drawSprite(graphics, 172 + entity[15], screenX, screenY, false);
                        return;
                    case 21:
                        drawSprite(graphics, 175, screenX, screenY, false);
                        return;
                    case 22:
                        drawSprite(graphics, 175 + entity[15], screenX, screenY, false);
                        // Items 5 and 6 get a second overlay sprite.
                        if (entity[15] >= 5) {
                            drawSprite(graphics, 177 + entity[15], screenX, screenY, false);
                            return;
                        }
                        break;
                    case 28:
                        drawSprite(graphics, 184, screenX, screenY, false);
                        return;
                    case 29:
                        drawSprite(graphics, 185, screenX, screenY, false);
                        return;
                    case 30:
                        drawSprite(graphics, 189, screenX, screenY, false);
                        return;
                    case 31:
                        drawSprite(graphics, 190, screenX, screenY, false);
                        return;
                    case 32:
                        drawTile(graphics, 139, screenX, screenY);
                        drawTile(graphics, 140, screenX, screenY);
                        return;
                    case 33:
                        drawTile(graphics, 141, screenX, screenY);
                        drawTile(graphics, 142, screenX, screenY);
                        drawTile(graphics, 143, screenX, screenY);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Draws every node after the sentinel head.
     */
    private final void drawLayer(Graphics graphics, EntityNode list) {
        EntityNode node;
        if ((node = list.next) != null) {
            for (; node != null; node = node.next) {
                drawEntity(graphics, node.data);
            }
        }
    }

    /**
     * Draws one effect at its screen position, skipping any more than 20 pixels outside the view.
     * Field 12 is the colour for sparkles and the size for bubbles. Exceptions are swallowed.
     */
    private final void drawEffect(Graphics graphics, int index) {
        try {
            int[] effect = effects[index];
            int type = effect[0];
            int x = effect[1] - cameraX;
            int y = viewHeight - effect[2] + cameraY;
            int value = effect[12];
            if (x < -20 || x > viewWidth + 20 || y < -20 || y > viewHeight + 20) {
                return;
            }
            switch (type) {
                case 0:
                    drawIcon(graphics, 191, x, y);
                    break;
                case 1:
                    graphics.setColor(6356816);
                    graphics.fillArc(x - 2, y - 2, 4, 4, 0, 360);
                    graphics.setColor(3638061);
                    graphics.drawLine(x, y + 1, x + 1, y + 1);
                    break;
                case 2:
                    drawSparkle(graphics, x, y, value, value - 6316128);
                    break;
                case 3:
                    drawBubble(graphics, x, y, value, value);
                    break;
                case 4:
                    drawBubble(graphics, x, y, value - 2, value - 2);
                    drawBubble(graphics, x + value, y - value, value, value);
                    drawBubble(graphics, x - value, y - value - value, value + 2, value + 2);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws a tile code at the cell's screen position plus its offsets; code 0 is empty.
     */
    private final void drawTile(Graphics graphics, int tile, int x, int y) {
        if (tile != 0) {
            if (spriteImages[tile] != null) {
                graphics.drawImage(spriteImages[tile], x + spriteOffsetX[tile], y + spriteOffsetY[tile], Graphics.TOP | Graphics.LEFT);
                return;
            }
            // a composite tile stores its two part indexes in the offset tables
            int firstPart = toUnsigned(spriteOffsetX[tile]);
            int secondPart = toUnsigned(spriteOffsetY[tile]);
            if (spriteImages[firstPart] != null) {
                graphics.drawImage(spriteImages[firstPart], x + spriteOffsetX[firstPart], y + spriteOffsetY[firstPart], Graphics.TOP | Graphics.LEFT);
            }
            if (spriteImages[secondPart] != null) {
                graphics.drawImage(spriteImages[secondPart], x + spriteOffsetX[secondPart], y + spriteOffsetY[secondPart], Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Three-pixel plus sign whose centre pixel has its own colour.
     */
    private static void drawSparkle(Graphics graphics, int x, int y, int color, int centerColor) {
        graphics.setColor(color);
        graphics.drawLine(x - 1, y, x + 1, y);
        graphics.drawLine(x, y - 1, x, y + 1);
        graphics.setColor(centerColor);
        graphics.drawLine(x, y, x, y);
    }

    /**
     * Draws itemSlots boxes leftward from panelX, with index 0 rightmost; the newest item blinks
     * while itemFlashTimer is odd.
     */
    private final void drawItemPanel(Graphics graphics) {
        int slot = 0;
        int slotX = panelX - itemSlotWidth;
        while (slot < itemSlots) {
            GameUtil.drawPanel(graphics, slotX, panelY - 2, itemSlotWidth, panelHeight);
            byte item;
            if ((item = collectedItems[slot]) > 0 && (slot < itemsShown - 1 || slot == itemsShown - 1 && itemFlashTimer % 2 == 0)) {
                drawSprite(graphics, 175 + item, slotX + itemSlotHalf - 8, panelY + panelHeight, false);
                if (item >= 5) {
                    drawSprite(graphics, 177 + item, slotX + itemSlotHalf - 8, panelY + panelHeight, false);
                }
                graphics.setClip(0, 0, viewWidth, viewHeight);
            }
            slot++;
            slotX -= itemSlotWidth;
        }
    }

    /**
     * Draws the current frame's sprites in layer order, mirrored when facing left, then sets the
     * type's top extent to this frame's height, so hit boxes track the frame drawn last.
     */
    private final void drawAnimatedEntity(Graphics graphics, int[] entity) {
        int frame = entity[15];
        int type = entity[0];
        boolean flipped = entity[7] < 0;
        int x = entity[1] - cameraX;
        int y = viewHeight - entity[2] + cameraY;
        short sprite;
        for (int layer = 0; layer < 6 && (sprite = frameSprites[layer][frame]) != 0; layer++) {
            drawSprite(graphics, sprite, x, y, flipped);
        }
        entityDefs[type][6] = frameSprites[6][frame];
    }

    /**
     * Draws a sprite from its unit sheet by clipping to its rectangle, never mirrored, then resets
     * the clip to the view.
     */
    public final void drawIcon(Graphics graphics, int sprite, int x, int y) {
        graphics.setClip(x, y, spriteInfo[2][sprite], spriteInfo[3][sprite]);
        graphics.drawImage(unitImages[spriteImageIndex[sprite]], x - spriteInfo[0][sprite], y - spriteInfo[1][sprite], Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }

    /**
     * Draws one sprite from a sheet by clipping. When flipped it uses the mirrored sheet 17 slots
     * later and mirrors srcX within it.
     */
    private final void drawSprite(Graphics graphics, int sprite, int x, int y, boolean flipped) {
        byte width = spriteInfo[2][sprite];
        byte height = spriteInfo[3][sprite];
        byte image = spriteImageIndex[sprite];
        if (width != 0 && height != 0 && unitImages[image] != null) {
            int srcX = spriteInfo[0][sprite];
            byte srcY = spriteInfo[1][sprite];
            int transform = 0;
            int drawX;
            if (flipped) {
                // mirrored copies are stored 17 slots later
                image += 17;
                // DirectGraphics flips the whole sheet, so the sprite's column moves from srcX to
                // the sheet width minus srcX minus the sprite width.
                srcX = unitImages[image].getWidth() - srcX - width;
                // The draw offset is mirrored around x as well.
                drawX = x - (width + spriteInfo[4][sprite]);
                transform = DirectGraphics.FLIP_HORIZONTAL;
            } else {
                drawX = x + spriteInfo[4][sprite];
            }
            int drawY = y - spriteInfo[5][sprite];
            graphics.setClip(drawX, drawY, width, height);
            DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
            directGraphics.drawImage(unitImages[image], drawX - srcX, drawY - srcY, Graphics.TOP | Graphics.LEFT, transform);
        }
    }

    /**
     * Inclusive box test with top >= bottom, since y grows upward. True when a left or right edge
     * of one box lies inside the other's horizontal span while a top or bottom edge lies inside
     * its vertical span, checked both ways. Callers pass a zero-size box to test a point.
     */
    private static boolean rectsOverlap(int left1, int right1, int top1, int bottom1, int left2, int right2, int top2, int bottom2) {
        if (left1 >= left2 && left1 <= right2 || right1 >= left2 && right1 <= right2) {
            if (top1 >= bottom2 && top1 <= top2) {
                return true;
            }

            if (bottom1 >= bottom2 && bottom1 <= top2) {
                return true;
            }
        }

        if (left2 >= left1 && left2 <= right1 || right2 >= left1 && right2 <= right1) {
            if (top2 >= bottom1 && top2 <= top1) {
                return true;
            }

            if (bottom2 >= bottom1 && bottom2 <= top1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Loads progress and settings from the "OPT" record, writing defaults first if it cannot be
     * opened. Fields are read in the reverse of saveOptions' write order, so the two methods must
     * change together.
     */
    private void loadOptions() {
        currentLevel = 1;
        maxLevel = 1;
        if (!GameUtil.openRecord("OPT", 7)) {
            soundOn = true;
            vibraOn = true;
            detailLevel = 3;
            saveOptions();
            GameUtil.openRecord("OPT", 7);
        }

        bestScore = GameUtil.readInt(bestScore);
        this.bestLives = GameUtil.readByte(this.bestLives);
        detailLevel = GameUtil.readByte(detailLevel);
        vibraOn = GameUtil.readBoolean();
        soundOn = GameUtil.readBoolean();
        maxLevel = GameUtil.readByte(maxLevel);
        GameUtil.closeRecord();
    }

    /**
     * Writes progress and settings to "OPT" in the order that loadOptions reads backward.
     */
    private void saveOptions() {
        GameUtil.beginRecord(7);
        GameUtil.writeBytes(GameUtil.byteToBytes(maxLevel));
        GameUtil.writeBytes(GameUtil.booleanToBytes(soundOn));
        GameUtil.writeBytes(GameUtil.booleanToBytes(vibraOn));
        GameUtil.writeBytes(GameUtil.byteToBytes(detailLevel));
        GameUtil.writeBytes(GameUtil.byteToBytes(bestLives));
        GameUtil.writeBytes(GameUtil.intToBytes(bestScore));
        GameUtil.saveRecord("OPT");
        GameUtil.closeRecord();
    }

    /**
     * Main thread: loads texts and tables, shows the splash screens and the title, then loops
     * between the pause menu, the main menu and the game loop until an exit is requested. Each
     * game frame paints, handles input, updates, and sleeps out the rest of frameDelay.
     */
    public final void run() {
        inMenu = false;
        pauseDrawn = false;
        exitRequested = false;
        gameActive = false;
        showingScreen = false;
        showingMenu = false;
        menuActive = false;
        texts = GameUtil.loadTexts("tt", 1000);
        // Without texts the menus cannot run, so the app exits.
        if (texts == null) {
            GameMidlet.exit();
        }
        initEntityTypes();
        loadOptions();
        inMenu = true;
        menuPhase = 0;

        try {
            // The first splash comes from the compressed "lz" resource; if it cannot be shown, the
            // app exits.
            byte[] logoData = GameUtil.decompress(GameUtil.readResource("lz", 0, 4000));
            loadingImage = Image.createImage(logoData, 0, logoData.length);
            refresh();
            Thread.sleep(3000L);
        } catch (Exception e) {
            GameMidlet.exit();
            return;
        }

        loadingImage = null;
        try {
            loadingImage = Image.createImage("/lp.png");
            refresh();
            Thread.sleep(1700L);
        } catch (Exception ignored) {
        }

        loadingImage = null;

        try {
            logoImage1 = loadImage("/or.png");
        } catch (Exception e) {
            logoImage1 = null;
        }

        try {
            logoSlideImage = Image.createImage("/or_f.png");
        } catch (Exception e) {
            logoSlideImage = null;
        }

        if (logoSlideImage != null) {
            try {
                menuPhase = 1;
                // The logo slide starts centred and moves up 10 pixels a frame until its top is at
                // 2 or above.
                slideY = (byte) (viewCenterY - (logoSlideImage.getHeight() >> 1));
                refresh();
                Thread.sleep(1000L);

                while (slideY > 2) {
                    refresh();
                    slideY -= 10;
                    Thread.sleep(frameDelay);
                }
            } catch (Exception ignored) {
            }
        }

        menuPhase = 2;
        slideY = 2;
        this.lastKey = 0;
        // keyHandled being true makes a key release clear lastKey right away.
        this.keyHandled = true;

        // Title loop: keyPressed ends it by clearing inMenu. Phase 2 shows the prompt for a
        // second, and phase 3 hides it for 0.2 seconds.
        while (this.inMenu) {
            refresh();
            menuPhase = (byte) (5 - menuPhase);
            if (menuPhase == 2) {
                try {
                    Thread.sleep(200L);
                    continue;
                } catch (Exception e) {
                    continue;
                }
            }

            try {
                Thread.sleep(1000L);
            } catch (Exception ignored) {
            }
        }

        // The answering key sets sound: keys -7, '#', -4 and '6' turn it off, and any other key
        // turns it on.
        if (this.lastKey != -7 && this.lastKey != '#' && this.lastKey != -4 && this.lastKey != '6') {
            soundOn = true;
        } else {
            soundOn = false;
        }

        this.lastKey = 0;
        this.keyHandled = true;
        this.menuActive = true;

        do {
            if (this.showingMenu) {
                this.showPauseMenu();
            }

            if (this.menuActive) {
                this.showMainMenu();
            }

            while (this.gameActive) {
                GameUtil.startFrameTimer();
                this.frameStart = System.currentTimeMillis();
                refresh();
                this.frameStartTime = System.currentTimeMillis();
                this.paintTime = this.frameStartTime - this.frameStart;
                this.handleKey();
                // A key released before handleKey saw it is cleared only now, after it has acted
                // once.
                if (this.keyReleasedFlag) {
                    this.lastKey = 0;
                    this.keyReleasedFlag = false;
                }

                // The full-map view freezes the game.
                if (!this.showFullMap) {
                    this.updateGame();
                }

                this.frameEndTime = System.currentTimeMillis();
                this.mathTime = this.frameEndTime - this.frameStartTime;
                // Sleeps the rest of the frame when paint and update together took less than
                // frameDelay.
                if (this.frameEndTime - this.frameStart < this.frameDelay) {
                    try {
                        Thread.sleep(this.frameDelay - this.frameEndTime + this.frameStart);
                    } catch (Exception ignored) {
                    }
                }

                GameUtil.waitFrame(this.frameDelay);
            }
        } while (!this.exitRequested);

        closeAudio();
        GameMidlet.exit();
    }

    /**
     * Draws the world once without the menu, then runs the pause menu on this thread. Resume is
     * the default; choice 2 restarts the level, 5 saves and returns to the main menu, and 6 saves
     * and exits.
     */
    private void showPauseMenu() {
        pauseDrawn = false;
        showingMenu = false;
        refresh();
        showingMenu = true;
        menuItems[0][3] = 0;
        menuItems[4][2] = (byte) (soundOn ? 0 : 1);
        menuItems[3][2] = (byte) (vibraOn ? 0 : 1);
        int[] cursorFrames = new int[]{166, 167, 168, 167};
        GameUtil.openMenu(menuItems, texts[2], menuX, menuY, menuWidth, menuHeight, GameUtil.lineHeight() + 4, 0, 14942001, 5271224, null, null, null, cursorFrames, true);
        boolean running = true;

        byte choice;
        while (running) {
            choice = GameUtil.runMenu();
            // The options are read back after every menu result.
            soundOn = GameUtil.optionValue(4) == 0;
            vibraOn = GameUtil.optionValue(3) == 0;
            running = false;
            switch (choice) {
                case -1:
                case 1:
                default:
                    this.gameActive = true;
                    break;
                case 2:
                    GameUtil.loadingText = this.texts[0][5];
                    this.loadingFlag = true;
                    this.refresh();
                    this.startLevel(true);
                    break;
                case 5:
                    GameUtil.loadingText = this.texts[0][6];
                    this.loadingFlag = true;
                    this.refresh();
                    this.saveOptions();
                    this.gameActive = false;
                    this.loadingFlag = false;
                    menuActive = true;
                    break;
                case 6:
                    GameUtil.loadingText = this.texts[0][6];
                    this.loadingFlag = true;
                    this.refresh();
                    this.saveOptions();
                    this.gameActive = false;
                    this.loadingFlag = false;
                    exitRequested = true;
                    break;
            }
        }

        GameUtil.closeMenu();
        this.showingMenu = false;
        this.pauseDrawn = false;
        playSound(3);
        this.lastKey = 0;
    }

    /**
     * Main menu with flyers animating behind it. It empties the world to a grid just wider than
     * the screen, loads the flyer and bubble sheets and the frames, spawns 3, 6 or 12 flyers by
     * screen width, then runs GameUtil's menu until a choice starts a level or exits.
     */
    private void showMainMenu() {
        menuActive = true;
        releaseResources();
        if (soundOn) {
            playSoundEffect(soundLimit, true);
        }
        setWorldSize(viewWidth / 20 + 5, viewHeight / 20 + 1);
        loadTileInfo();
        loadUnitImage(8);
        loadUnitImage(9);
        loadUnitImage(10);
        loadUnitImage(16);
        loadUnitImage(15);
        loadFrames();
        this.entities = new int[13][18];
        this.cameraX = 40;
        this.cameraY = 10;
        int count = this.viewWidth <= 128 ? 3 : (this.viewWidth <= 176 ? 6 : 12);
        for (int index = count - 1; index >= 0; --index) {
            int[] flyer = this.spawnEntity(8 + index % 3, this.viewCenterX + GameUtil.randomBits(32) % this.viewCenterX, this.viewCenterY + GameUtil.randomBits(32) % this.viewCenterY);
            setEntityAnim(flyer, 1, 0);
            flyer[7] = GameUtil.randomBits(7) < 64 ? 1 : -1;
            flyer[8] = GameUtil.randomBits(7) < 64 ? 1 : -1;
        }

        // Menu flyers use speed 1 and a vertical step every fifth frame; loadLevelEntities puts
        // the shared type 8 values back.
        this.entityDefs[8][0] = 1;
        this.entityDefs[8][10] = 3;
        int[] cursorFrames = new int[]{166, 167, 168, 167};
        if (this.logoImage1 == null) {
            try {
                this.logoImage1 = this.loadImage("/or.png");
            } catch (Exception ignored) {
            }
        }

        if (this.logoImage2 == null) {
            try {
                this.logoImage2 = this.loadImage("/or1.png");
            } catch (Exception ignored) {
            }
        }

        if (this.loadingImage == null) {
            try {
                this.loadingImage = Image.createImage("/lo.png");
            } catch (Exception ignored) {
            }
        }

        if (this.logoSlideImage == null) {
            try {
                this.logoSlideImage = Image.createImage("/or_f.png");
            } catch (Exception ignored) {
            }
        }

        int menuTop = this.logoSlideImage != null ? this.logoSlideImage.getHeight() + 5 : 8;
        int menuBoxHeight;
        // If less than two lines fit under the logo, the menu moves to the top of the screen.
        if ((menuBoxHeight = this.viewHeight - menuTop - GameUtil.lineHeight() - 10) < GameUtil.lineHeight() << 1) {
            menuTop = 5;
            menuBoxHeight = this.viewHeight - GameUtil.lineHeight() - 15;
        }

        String[] label = this.texts[1];
        if (allLevelsUnlocked) {
            maxLevel = 10;
        }

        // Continue and level selection are enabled only past level 1, and entries 16 onward enable
        // levels 1 to maxLevel. Option values hold 0 for on.
        menuLayout[0][3] = (byte) (maxLevel > 1 ? 1 : 0);
        menuLayout[8][2] = (byte) (maxLevel > 1 ? 1 : 0);
        menuLayout[4][2] = (byte) (soundOn ? 0 : 1);
        menuLayout[5][2] = (byte) (vibraOn ? 0 : 1);
        menuLayout[6][1] = 4;
        menuLayout[6][2] = this.detailLevel;
        menuLayout[3][2] = this.maxLevel;
        if (this.maxLevel > 1) {
            menuLayout[9][3] = 1;
            menuLayout[3][3] = 0;

            for (int level = 1; level <= this.maxLevel; ++level) {
                menuLayout[15 + level][2] = 1;
            }
        } else {
            menuLayout[9][3] = 0;
        }

        GameUtil.openMenu(this.menuLayout, label, this.menuBoxX, menuTop, this.menuBoxWidth, menuBoxHeight, GameUtil.lineHeight() + 4, 0, 14942001, -2136956673, this.logoImage1, this.logoImage2, this.logoSlideImage, cursorFrames, false);

        while (true) {
            if (!this.menuActive) {
                GameUtil.closeMenu();
                this.loadingImage = null;
                this.logoSlideImage = null;
                this.logoImage2 = null;
                this.logoImage1 = null;
                return;
            }

            byte menuResult = GameUtil.runMenu();
            soundOn = GameUtil.optionValue(4) == 0;
            this.vibraOn = GameUtil.optionValue(5) == 0;
            this.detailLevel = GameUtil.optionValue(6);
            // Results 16 to 25 pick levels 1 to 10, and all of them go to the start-level case.
            if (menuResult >= 16 && menuResult <= 25) {
                this.currentLevel = (byte) (menuResult - 15);
                menuResult = 16;
            }

            switch (menuResult) {
                // 8 continues at maxLevel, 11 and 12 show text screens (12 also reads the cheat
                // flags), 14 starts a new game from level 1 with progress reset, and any other
                // result saves and exits.
                case 8:
                    GameUtil.closeMenu();
                    this.currentLevel = this.maxLevel;
                    this.startLevel(false);
                    this.menuActive = false;
                    break;
                case 11:
                    this.showingScreen = true;
                    GameUtil.openTextScreen("t1", 1000, 0, 0, this.viewWidth, this.viewHeight, true, 15473, 5271224, 8176383, this.loadingImage, null);
                    GameUtil.runTextScreen(false);
                    GameUtil.closeTextScreen();
                    this.showingScreen = false;
                    break;
                case 12:
                    this.showingScreen = true;
                    GameUtil.openTextScreen("t0", 1000, 0, 0, this.viewWidth, this.viewHeight, true, 15473, 5271224, 8176383, this.loadingImage, null);
                    GameUtil.runTextScreen(false);
                    this.infiniteLives = GameUtil.cheatFlags[0];
                    this.allLevelsUnlocked = GameUtil.cheatFlags[1];
                    this.fullMapDefault = GameUtil.cheatFlags[2];
                    if (this.allLevelsUnlocked) {
                        this.maxLevel = 10;
                        // The open menu's table in GameUtil.activeMenu is updated directly,
                        // enabling all ten level entries.
                        GameUtil.activeMenu[9][3] = 1;
                        GameUtil.activeMenu[3][2] = 10;
                        GameUtil.activeMenu[3][3] = 0;

                        for (int level = 1; level <= this.maxLevel; ++level) {
                            GameUtil.activeMenu[15 + level][2] = 1;
                        }
                    }

                    GameUtil.closeTextScreen();
                    this.showingScreen = false;
                    break;
                case 14:
                    GameUtil.closeMenu();
                    this.maxLevel = 1;
                    this.currentLevel = 1;
                    this.bestLives = 1;
                    this.bestScore = 0;
                    this.startLevel(false);
                    this.menuActive = false;
                    break;
                case 16:
                    GameUtil.closeMenu();
                    this.startLevel(false);
                    this.menuActive = false;
                    break;
                default:
                    this.saveOptions();
                    this.gameActive = false;
                    this.menuActive = false;
                    this.exitRequested = true;
                    break;
            }
        }
    }

    /**
     * Repaints and waits until paint has run, so callers on the main thread draw synchronously.
     */
    public final void refresh() {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Adds coins (negative amounts spend them), caps the total at 99 and rebuilds the two-digit
     * text.
     */
    private final void addCoins(int amount) {
        coinCount += amount;
        if (this.coinCount > 99) {
            this.coinCount = 99;
        }

        this.coinText = padNumber(this.coinCount, 2);
    }

    /**
     * Sets up an animation's frame range and timing and resets its tick counter. It does not check
     * that the range contains drawable frames; animateEntity handles empty frames.
     */
    private static void setEntityAnim(int[] entity, int anim, int startOffset) {
        int type = entity[0];
        int first = 0;
        int last = 0;
        int delay = 1;
        // Frame numbers are offset per type: the player at 0, types 1 to 7 at 10 + 10 * type (type
        // 3 at 40), and types 8 and up at 57 + 4 * type (type 8 at 89).
        int base = type == 0 ? 0 : (type < 8 ? 10 + type * 10 : 57 + type * 4);
        switch (anim) {
            case 0:
                first = 0;
                last = 0;
                break;
            case 1:
                first = 1;
                last = 4;
                break;
            case 2:
                first = 5;
                last = 9;
                delay = type == 5 ? 2 : 1;
                break;
            case 3:
                first = 10;
                last = 11;
                break;
            case 4:
                first = 12;
                last = 14;
                delay = 2;
                break;
            case 5:
                first = 15;
                last = 18;
                break;
            case 6:
                first = 19;
                last = 19;
                break;
            case 7:
                // Turning frames sit at absolute frame 78 + type, e.g. 81 for type 3 (base 40,
                // first 38).
                first = 78 + type - base;
                last = first + 1;
                break;
            case 8:
                first = 66;
                last = 67;
                break;
            case 9:
                first = 68;
                last = 69;
                break;
            case 10:
                // Animation 10 is the player's dying frames, 102 to 104.
                first = 102;
                last = 104;
                delay = 3;
                break;
            default:
                break;
        }

        entity[12] = anim;
        entity[13] = base + first;
        entity[14] = base + last;
        // startOffset skips initial frames, e.g. 1 for the hurt animation.
        entity[15] = base + first + startOffset;
        entity[16] = delay;
        entity[17] = 0;
    }

    /**
     * Writes one effect into the ring at effectIndex, overwriting whatever was there, then
     * advances the index. Sparkles (type 2) are skipped at detail 0 and 2.
     */
    private final void spawnParticles(int type, int x, int y, int speedX, int speedY, int value) {
        if (type != 2 || this.detailLevel != 2 && this.detailLevel != 0) {
            int[] effect = this.effects[this.effectIndex];
            effect[0] = type;
            effect[1] = x;
            effect[2] = y;
            // Velocity is the caller's speed scaled by the per-type factors in effectConfig. For
            // example, type 3 scales horizontal speed by 1 while type 0 scales it by 8, or by 6 on
            // screens 130 pixels wide or narrower.
            effect[3] = this.effectConfig[type][0] * speedX;
            effect[4] = this.effectConfig[type][1] * speedY;
            if (type < 2) {
                // Only the bouncing types 0 and 1 need their starting column.
                effect[5] = x / 20;
            }

            effect[6] = y / 20;
            effect[13] = 0;
            effect[11] = 0;
            effect[10] = 0;
            effect[12] = value;
            ++this.effectIndex;
            if (this.effectIndex >= 100) {
                this.effectIndex = 0;
            }

            // slots holding shots are not reused
            while (this.effects[this.effectIndex][0] == 0) {
                ++this.effectIndex;
                if (this.effectIndex >= 100) {
                    this.effectIndex = 0;
                }
            }
        }
    }

    /**
     * Spawns count effects of one type. Each gets extra offset, speed and value from randomBits
     * with the given widths, and none has horizontal speed.
     */
    private final void spawnBurst(int count, int type, int x, int y, int speed, int value, int spreadX, int spreadY, int speedSpread, int valueSpread) {
        for (int i = count - 1; i >= 0; --i) {
            this.spawnParticles(type, x + GameUtil.randomBits(spreadX), y + GameUtil.randomBits(spreadY), 0, speed + GameUtil.randomBits(speedSpread), value + GameUtil.randomBits(valueSpread));
        }
    }

    /**
     * Positive amounts heal up to full health, negative amounts damage unless invulnerable, and 0
     * only refreshes the gauge and the lives text. Does nothing after a fatal hit. Returns whether
     * any life is left.
     */
    private final boolean hurtPlayer(int amount) {
        if (!playing) {
            return false;
        }
        if (amount > 0) {
            this.entities[0][3] += amount;
            if (this.entities[0][3] > this.entityDefs[0][3]) {
                this.entities[0][3] = this.entityDefs[0][3];
            }
            this.hurtFlashTimer = 5;
        } else if (amount < 0 && this.invulnTimer == 0) {
            entities[0][3] += amount;
            // An airborne hit knocks the player into the fall state, with upward speed 3 unless it
            // was already rising.
            if (playerState != 0) {
                playerState = 2;
                if (this.entities[0][8] <= 0) {
                    this.entities[0][8] = 3;
                }

                entities[0][9] = -1;
            }

            // A fatal hit restores full health for the next try and, without infinite lives, costs
            // a life and starts the death state.
            if (this.entities[0][3] <= 0) {
                this.entities[0][3] = this.entityDefs[0][3];
                if (!this.infiniteLives) {
                    --this.livesCount;
                    this.gameState = 2;
                    this.playing = false;
                }
            } else {
                // A hit that is not fatal gives 30 frames of invulnerability and starts the hurt
                // animation from its second frame.
                this.invulnTimer = 30;
                setEntityAnim(entities[0], 4, 1);
            }

            playSound(7);
            stopMusic();
            this.hurtFlashTimer = 5;
        }

        // Integer arithmetic: full health gives 0, so the whole gauge is dark.
        this.healthBarFill = this.healthBarMax - this.entities[0][3] * this.healthBarMax / this.entityDefs[0][3];
        this.livesText = Integer.toString(this.livesCount);
        return this.livesCount > 0;
    }

    /**
     * Adds points, caps the score at 9999 to fit four digits and flashes it.
     */
    private final void addScore(int amount) {
        this.scoreFlashTimer = 10;
        this.score += amount;
        if (this.score > 9999) {
            this.score = 9999;
        }

        this.scoreText = padNumber(this.score, 4);
    }

    /**
     * Cell column from x; call it after every change of x so tile tests use the right cell.
     */
    private final void updateCellX(int index) {
        this.entities[index][10] = this.entities[index][1] / 20;
    }

    /**
     * Cell row from y; call it after every change of y.
     */
    private final void updateCellY(int index) {
        this.entities[index][11] = this.entities[index][2] / 20;
    }

    /**
     * Records a collected item on the panel and slides the panel in. When there are more items
     * than boxes, one box is kept free for the final item by dropping the oldest: with 3 boxes and
     * 5 items it shows [1], [1,2], [2,3], [3,4] and finally [3,4,5].
     */
    private final void collectItem(byte item) {
        ++this.collectedCount;
        if (this.itemSlots < this.itemCount && this.itemsShown == this.itemSlots - 1 && this.collectedCount != this.itemCount) {
            --this.itemsShown;

            for (int slot = 0; slot < this.itemsShown; ++slot) {
                this.collectedItems[slot] = this.collectedItems[slot + 1];
            }
        }

        this.collectedItems[this.itemsShown++] = item;
        this.itemFlashTimer = 10;
        // A hidden panel slides in, a panel already up gets a new hide deadline, and a panel
        // sliding out jumps back to hidden and slides in again.
        if (this.slideVelocity == 0) {
            if (this.panelY >= this.viewHeight) {
                this.slideVelocity = this.panelHeight;
            } else {
                this.slideDeadline = System.currentTimeMillis() + 3000L;
            }
        } else if (this.slideVelocity < 0) {
            this.panelY = this.viewHeight;
            this.slideVelocity = this.panelHeight;
        }
    }

    /**
     * Plays a one-shot sound unless its id is at or above soundLimit.
     */
    private static void playSound(int soundId) {
        if (soundId >= soundLimit) {
            return;
        }
        playSoundEffect(soundId, false);
    }

    private static void closeAudio() {
        SoundManager.release();
    }

    public static void stopAudioLoop() {
        SoundManager.stopLoop();
    }

    /**
     * Creates SoundManager's player on first use; a looping request plays id soundLimit.
     */
    public static final void playSoundEffect(int soundId, boolean loop) {
        if (soundOn) {
            if (SoundManager.player == null) {
                SoundManager.init(GameMidlet.context);
            }
            if (loop) {
                soundId = soundLimit;
            }

            SoundManager.play(soundId);
        }
    }

    /**
     * Acts on lastKey once per frame on the main thread. Movement and jump keys are left in
     * lastKey, so holding them repeats every frame; one-shot keys clear it.
     */
    private final void handleKey() {
        this.keyHandled = true;
        int anim = entities[0][12];
        switch (lastKey) {
            case -7:
            case '#':
                // Pause works only during normal play; run opens the pause menu once the game loop
                // ends.
                if (this.gameState == 0) {
                    showingMenu = true;
                    pauseDrawn = false;
                    this.gameActive = false;
                    lastKey = 0;
                    return;
                }
                break;
            case -6:
            case -5:
            case '5': {
                // The fire key first leaves the full-map view and refits the camera.
                if (showFullMap) {
                    showFullMap = false;
                    updateCamera(this.worldWidth, this.worldHeight);
                    lastKey = 0;
                    return;
                }

                lastKey = 0;
                long now = System.currentTimeMillis();
                // Firing needs standing still, coins and a cooldown of effectConfig[0][6] ms.
                if (anim != 2 && playerState == 0 && this.playing && coinCount > 0 && now - this.entityTimers[0] > this.effectConfig[0][6]) {
                    this.entityTimers[0] = now;
                    setEntityAnim(entities[0], 2, 0);
                    lastKey = 0;
                }

                // With no coins, the coin counter blinks instead.
                if (coinCount == 0) {
                    coinFlashTimer = 10;
                }
                break;
            }
            case -4:
            case '6':
                if (showFullMap) {
                    this.scrollCamera(15, 0);
                    return;
                }

                // During a jump the horizontal key counts only against the facing, which turns the
                // player; applyGravity already carries it forward.
                if (anim != 2 && (playerState != 1 || this.playerState == 1 && this.entities[0][7] < 0)) {
                    this.moveEntityHoriz(0, false);
                    return;
                }
                break;
            case -3:
            case '4':
                if (this.showFullMap) {
                    this.scrollCamera(-15, 0);
                    return;
                }

                if (anim != 2 && (playerState != 1 || this.playerState == 1 && this.entities[0][7] > 0)) {
                    this.moveEntityHoriz(0, true);
                    return;
                }
                break;
            case -2:
            case '8':
                if (this.showFullMap) {
                    this.scrollCamera(0, -15);
                    return;
                }

                if (this.playing && playerState == 0 && anim != 2) {
                    this.lookDown();
                    return;
                }
                break;
            case -1:
            case '2':
                if (this.showFullMap) {
                    scrollCamera(0, 15);
                    return;
                }

                if (this.playing && anim != 2) {
                    // lastKey stays set, so jump is called on every held frame and keeps adding
                    // lift.
                    this.jump();
                }
                return;
            case '*':
                this.showFullMap = !this.showFullMap;
                updateCamera(this.worldWidth, this.worldHeight);
                this.lastKey = 0;
                return;
            case '0':
                // Shows the item panel if it is hidden and at rest.
                if (this.slideVelocity == 0 && this.panelY >= this.viewHeight) {
                    this.slideVelocity = this.panelHeight;
                }

                this.lastKey = 0;
                return;
            case '1':
                if (this.showFullMap) {
                    this.scrollCamera(-15, 15);
                    return;
                }
                break;
            case '3':
                if (this.showFullMap) {
                    this.scrollCamera(15, 15);
                    return;
                }
                break;
            case '7':
                if (this.showFullMap) {
                    this.scrollCamera(-15, -15);
                    return;
                }
                break;
            case '9':
                if (this.showFullMap) {
                    this.scrollCamera(15, -15);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Puts the player on a surface at height y: vertical speed 0, ground height y, and standing if
     * it was airborne.
     */
    private final void setPlayerY(int y) {
        int[] player = this.entities[0];
        if (player[2] != y) {
            player[2] = y;
            this.updateCellY(0);
        }

        player[8] = 0;
        player[9] = player[2];
        if (this.playerState != 0) {
            this.playerState = 0;
            setEntityAnim(player, 0, 0);
        }
    }

    /**
     * Drops the player from its platform into the fall state.
     */
    private final void leavePlatform() {
        platform = null;
        entities[0][9] = -1;
        this.playerState = 2;
        setEntityAnim(this.entities[0], 3, 0);
    }

    private static void stopMusic() {
        SoundManager.stopMusic();
    }
}
