/*
 * Loads and unloads a race scene and a menu on a MIDP canvas, one step per call, and holds small
 * helpers for shifting the drawing origin. advanceStage and advanceMenuStage both read the shared
 * static stage counter, do that step's work and then increment it; they return true only at their
 * last stage, so a caller must keep calling them until then. The race steps open DataReader
 * resources, allocate scene arrays, build tinted strip images, flag the sprite slots the scene
 * needs and load them, then hand sprites to Car's static fields. unloadLevel undoes this by
 * nulling the same fields, and every member is static state shared by all methods.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] activeItems;
    private static int[] itemsA = { 123, 124, 125, 130, 147, 126 };
    private static int[] colorCodes = { 131, 124, 125, 130, 147, 126 };
    private static int[] frameIds;
    /**
     * Row index is the chosen entry; column 0 is passed to loadLevel as the level id and column 4
     * is the chunk loaded in stage 2 and unloaded in unloadLevel.
     */
    private static int[][] entryNames;
    /**
     * Indexed by playerState[0]; column 0 is the sprite id given to loadCarSprite for the player,
     * and column 2 is a sprite slot that stage 4 clears and unloadLevel keeps.
     */
    static final int[][] unitTable;
    static Graphics graphics;
    static boolean ready;
    private static long elapsedMillis;
    static int tickCount;
    private static long bonusTimer3;
    private static boolean exiting;
    private static Graphics backBuffer;
    private static Image backgroundImage;
    private static int difficulty2;
    private static Sprite dialogBox;
    private static Sprite menuLayer;
    /**
     * Element 0 selects the unitTable and levelData row, element 1 selects the entryNames row, and
     * element 2 is the level variant passed to loadLevel.
     */
    static byte[] playerState;
    static int gameMode;
    private static boolean hasUpdate;
    private static int activeItem;
    private static byte[] saveData;
    private static int[] hitPoints;
    private static byte[][] levelData;
    static boolean soundEnabled;
    private static boolean adsDisabled;
    /**
     * Sprite slots 0 to 44; stage 14 fills the flagged ones and unloadLevel empties all but two.
     */
    static Sprite[] sprites;
    private static int[] buttonIdsA;
    private static byte[][] bitmapRows;
    private static Image[][] iconGrid;
    private static int[] buttonIdsB;
    private static int[] buttonIdsC;
    private static boolean[] buttonEnabled;
    private static Sprite[] buttons;
    static Sprite focusLayer;
    private static short[] charMap;
    private static short[][] ammoTable;
    /**
     * Step counter shared by advanceStage and advanceMenuStage; each loader raises it by one per
     * call.
     */
    private static int stage;
    /**
     * Besides its name, advanceStage reuses this as the cursor over sprite slots in stage 14 and
     * resets it to 0 around that use.
     */
    private static int fadeCounter;
    /**
     * Read in stages 5 to 7: element 1 is the HUD data id, element 2 the backdrop image id,
     * element 4 the phase divisor, and elements 5 and 6 the widths where tinting starts.
     */
    private static int[] hitFrames;
    private static int[] missFrames;
    private static Image backdropImage;
    private static Sprite hud;
    private static int borderColor;
    private static int gridTop;
    /**
     * One 2-row strip per width 22, 30, ..., 430, which gives (430 - 22) / 8 + 1 = 52 images.
     */
    private static Image[] frameImages;
    private static int fillColor;
    static byte activeMode;
    private static short[] frameWidths;
    static int[] curvatureDeltas;
    static int[] headingTable;
    static byte[] mapData;
    private static byte[] compressedData;
    private static short[][][] animShorts;
    static short[][] groupRects;
    private static int[] indexBuffer;
    private static int[][] edgeTable;
    private static byte[] byteBufferC;
    static short[][] meshData;
    static short[][] normalData;
    static int[] colorTable;
    static int[] columnsB;
    static byte[] packedBytes;
    static short[] shortsA;
    static short[] frameTable;
    static byte[] extraData;
    private static int[] posX;
    static int[] posY;
    static int[] sceneScratchC;
    static int[] sceneScratchD;
    static int[] accel;
    static int[] angleTable;
    static int[] sceneScratchG;
    private static int[] cosTable;
    private static int[] sceneScratchI;
    private static int[] heightTable;
    private static int[] offsetX;
    private static short[] frontSpriteCounts;
    private static Car[][] frontSprites;
    private static short[] backSpriteCounts;
    private static Car[][] backSprites;
    static int[] indexTable;
    private static int[] layerOrderB;
    static int[] layerOrderC;
    private static int[] cellOffsets;
    private static short[] cellIdsA;
    private static short[] cellIdsB;
    private static int[] speedTable;
    private static int[] camYTable;
    private static int[] camZTable;
    /**
     * bannerY and bannerX hold the sprite slot numbers returned by loadCarSprite for the companion
     * and the player.
     */
    private static int bannerY;
    private static int bannerX;
    static Car player;
    static Car enemyObj;
    static Car bulletSprite;
    static Car camera;
    static Car companionSprite;
    static Car bossSprite;
    private static Car bossSprite2;
    static Car[] actors;
    static boolean demoMode;
    public static int difficulty;
    /**
     * One flag per sprite slot 0 to 44; a true entry means stage 14 loads that slot, not that a
     * tile is blocked.
     */
    private static boolean[] tileBlocked;
    private static int focusX;
    private static int focusY;
    private static int anchorX;
    private static int anchorY;
    private static int cursorBlink;
    private static int cursorFrame;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int[][] boostTable;

    // Performs one loading step of the race per call; returns true once loading is complete.
    private static boolean advanceStage() {
        // This runs on every step, so the menu's dialog sprite and slot 23 are released no matter
        // which stage is current.
        if (dialogBox != null) {
            sprites[23] = null;
            dialogBox = null;
        }
        switch (stage) {
            case 1-> {
                saveGame();
                // 45 flags, matching the 45 sprite slots that stage 14 scans.
                tileBlocked = new boolean[45];
                DataReader.open("/" + 3);
                DataReader.loadSection(1, difficulty2);
                boostTable = new int[10][3];
            }
            case 2-> {
                DataReader.open("/" + 7);
                DataReader.loadChunk(1);
                DataReader.loadChunk(2);
                // The same hasUpdate test picks the chunk in unloadLevel, so hasUpdate and
                // activeItem must not change between loading and unloading.
                if (hasUpdate) {
                    DataReader.loadChunk(entryNames[activeItem][4]);
                } else {
                    DataReader.loadChunk(entryNames[playerState[1]][4]);
                }
                for (int i = 8; i < 24; i++) {
                    DataReader.loadChunk(i);
                }
                DataReader.loadChunk(9);
                posX = new int[6];
                posY = new int[7];
                sceneScratchC = new int[7];
                sceneScratchD = new int[7];
                accel = new int[6];
                angleTable = new int[6];
                sceneScratchG = new int[6];
                cosTable = new int[7];
                sceneScratchI = new int[6];
                heightTable = new int[7];
                offsetX = new int[7];
                frontSpriteCounts = new short[6];
                frontSprites = new Car[6][10];
                backSpriteCounts = new short[6];
                backSprites = new Car[6][10];
                indexTable = new int[7];
                layerOrderB = new int[7];
                layerOrderC = new int[7];
            }
            case 3-> {
                // Variant choice: demo uses 4, hasUpdate uses 0, and otherwise playerState[2]. The
                // one exception is entry 6 with variant 4, which loads variant 5; for example
                // playerState[1] = 6 and playerState[2] = 4 gives loadLevel(entryNames[6][0], 5).
                if ( demoMode) {
                    loadLevel(entryNames[activeItem][0], 4);
                } else if (hasUpdate) {
                    loadLevel(entryNames[activeItem][0], 0);
                } else {
                    if (playerState[1] == 6 && playerState[2] == 4) {
                        loadLevel(entryNames[playerState[1]][0], 5);
                    } else {
                        loadLevel(entryNames[playerState[1]][0], playerState[2]);
                    }
                }
                // Always taken from playerState[1], even when activeItem chose the level; stages
                // 13, 16 and 24 test this value for 0, 1 and 5.
                difficulty = entryNames[playerState[1]][0];
            }
            case 4-> {
                // Releases slot 27 and the unit's slot from unitTable column 2, the same two slots
                // that unloadLevel leaves in place.
                if (sprites[27] != null) {
                    sprites[27] = null;
                }
                int slot = unitTable[playerState[0]][2];
                if (sprites[slot] != null) {
                    sprites[slot] = null;
                }
            }
            case 5-> {
                DataReader.open("/" + 4);
                (hud = new Sprite()).load(DataReader.readData(hitFrames[1]), 0, 0, (-1));
                hud.setAnimation(0);
                hud.cacheAnimation(0, 0, (-1), (-1));
                hud.finishLoading();
                // 1024 pixels is 16 source rows of 64 pixels, the layout that stage 7 reads back
                // with phaseIdx << 6.
                missFrames = new int[1024];
                frameImages = new Image[52];
                fadeCounter = 0;
            }
            case 6-> {
                backdropImage = DataReader.readImage(hitFrames[2]);
            }
            case 7-> {
                // After the backdrop pixels are in missFrames, the image is dropped and a
                // collection is requested before the 52 strip images are allocated.
                skewImage(backdropImage, missFrames, 0, 64, 0, 0, 64, 16);
                backdropImage = null;
                System.gc();
                int[] pixels = missFrames;
                Image[] frames = frameImages;
                int topColor = borderColor;
                int bottomColor = gridTop;
                int lowBound = hitFrames[5];
                int highBound = hitFrames[6];
                int divisor = hitFrames[4];
                int upper = highBound;
                int lower = lowBound;
                int lowerColor = bottomColor;
                int upperColor = topColor;
                Image[] images = frames;
                int[] pixelsCopy = pixels;
                int outIndex = 0;
                // Builds one 2-row strip image per width, tinted towards the edge colors.
                for (int size = 22; size <= 430; size += 8) {
                    int blendAmount = 0;
                    int tintColor = 0;
                    // Tint weight out of 256, growing toward the outer widths. For example, with
                    // upper = 300 and size = 366 it is (66 << 8) / 130 = 129, and it reaches 256
                    // at size 430. The lower branch mirrors this, reaching 256 at 22. Widths
                    // strictly between lower and upper keep blend 0. upper must not be 430 and
                    // lower must not be 22, or the division is by zero.
                    if (size >= upper) {
                        blendAmount = (size - upper << 8) / (430 - upper);
                        tintColor = upperColor;
                    } else if (size <= lower) {
                        blendAmount = (size - lower << 8) / (22 - lower);
                        tintColor = lowerColor;

                    }
                    // Integer math, evaluated left to right, gives the starting source row from 0
                    // to 15. For example, size 22 with divisor 100 gives 256000 / 22 = 11636,
                    // times 15 is 174540, divided by 100 is 1745, and 1745 % 16 = 1. The divisor
                    // must be nonzero.
                    int phase = 256000 / size * 15 / divisor % 16;
                    // Row buffer for both rows of the strip, so it must hold at least 2 * 430 =
                    // 860 ints.
                    int[] rowBuf = buttonIdsA;
                    int blend = blendAmount;
                    int tint = tintColor;
                    int phaseStart = phase;
                    int width = size;
                    int[] out = rowBuf;
                    int[] src = pixelsCopy;
                    // 8.8 fixed-point step: across width / 2 columns the position advances about
                    // 32768 / 2 = 16384, which is 64 << 8. Half the strip therefore spans the full
                    // 64-pixel source row.
                    int step = 32768 / width;
                    for (int row = 0; row < 2; row++) {
                        int phaseIdx;
                        // Wraps phaseStart + row into 0 to 15, so row 1 of phase 15 reads source
                        // row 0.
                        for (phaseIdx = phaseStart + row; phaseIdx >= 16; phaseIdx -= 16) {
                        }
                        // Start of the chosen 64-pixel row, shifted into the same 8.8 fixed point
                        // as pos.
                        int pos = phaseIdx << 6 << 8;
                        int rowStart = row * width;
                        for (int col = 0; col < width >> 1; col++) {
                            int px = src[pos >> 8];
                            // Interpolates with the next pixel using the fraction pos & 255,
                            // except at a row's last pixel, so it never reads into the following
                            // row.
                            if (((pos >> 8) + 1) % 64 != 0) {
                                px = blendColor(src[(pos >> 8) + 1], px, pos & 255);
                            }
                            int mixed = blendColor(tint, px, blend);
                            out[rowStart + col] = mixed;
                            // Mirrors each sample to column width - 1 - col. Every width is 22 +
                            // 8k, which is even, so the two halves cover the row exactly.
                            out[(rowStart + (width - col)) - 1] = mixed;
                            pos += step;
                        }
                    }
                    images[outIndex++] = Image.createRGBImage(buttonIdsA, size, 2, false);
                }
            }
            case 8-> {
                frameWidths = new short[52];
                for (int i = 0; i < 52; i++) {
                    if (frameImages[i] != null) {
                        // activeMode must be nonzero; each width is stored divided by it.
                        frameWidths[i] = ((short)(frameImages[i].getWidth() / ((int)activeMode)));
                    }
                }
                // The frame ids and source pixels were needed only by stages 5 to 7.
                hitFrames = null;
                missFrames = null;
            }
            case 9-> {
                DataReader.close();
            }
            case 10-> {
                refreshSprites(false);
            }
            case 11-> {
                // These flags, and the others set in stages 12 and 13, choose which sprite slots
                // stage 14 loads.
                tileBlocked[3] = true;
                tileBlocked[5] = true;
                tileBlocked[4] = true;
            }
            case 12-> {
                tileBlocked[24] = true;
                tileBlocked[41] = true;
                tileBlocked[29] = true;
                tileBlocked[26] = true;
            }
            case 13-> {
                player = new Car(0);
                // loadCarSprite returns the sprite slot it used; the player's slot is remembered
                // in bannerX and flagged for loading.
                int bannerSlot = bannerX = loadCarSprite(unitTable[playerState[0]][0], player);
                tileBlocked[bannerSlot] = true;
                actors = new Car[2];
                for (int i = 0; i < 2; i++) {
                    actors[i] = new Car(4);
                }
                // Modes 2, 3 and 7 get no enemy, companion, bullet or boss. The camera instead
                // depends on difficulty 0, 1 or 5 and excludes only modes 2 and 3.
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    tileBlocked[7] = true;
                    (enemyObj = new Car(2)).sizes = new short[12];
                    enemyObj.sizes[6] = 120;
                    enemyObj.sizes[9] = 200;
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    companionSprite = new Car(1);
                    // When the player's slot is 18 or 19, the companion gets a random unit's
                    // sprite in its own slot. Otherwise it shares the player's slot and copies the
                    // player.
                    if (bannerX == 18 || bannerX == 19) {
                        bannerY = loadCarSprite(unitTable[DataReader.random(0, 8)][0], companionSprite);
                    } else {
                        bannerY = bannerX;
                        companionSprite.copyFrom(player);
                    }
                    companionSprite.sizes[9] /= 2;
                    int bannerSlotY = bannerY;
                    tileBlocked[bannerSlotY] = true;
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    bulletSprite = new Car(3);
                    loadCarSprite(11, bulletSprite);
                    bulletSprite.sizes[9] /= 2;
                    tileBlocked[6] = true;
                }
                if ((difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2 && gameMode != 3) {
                    camera = new Car(5);
                    tileBlocked[8] = true;
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    (bossSprite = new Car(6)).sizes = new short[12];
                    bossSprite.sizes[6] = 200;
                    bossSprite.sizes[9] = 200;
                    tileBlocked[21] = true;
                    if (difficulty == 5) {
                        (bossSprite2 = new Car(6)).sizes = new short[12];
                        bossSprite2.sizes[6] = 200;
                        bossSprite2.sizes[9] = 200;
                        tileBlocked[25] = true;
                    }
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    tileBlocked[21] = true;
                    if (difficulty == 5) {
                        tileBlocked[25] = true;
                    }
                }
                // Slot 2 becomes buttons[2] in stage 17. Resource 5, opened here, stays open
                // through every repeat of stage 14.
                tileBlocked[2] = true;
                fadeCounter = 0;
                DataReader.open("/" + 5);
            }
            case 14-> {
                // Skips slots that are not flagged.
                while (fadeCounter < 45 && !tileBlocked[fadeCounter]) {
                    fadeCounter++;
                }
                if (fadeCounter < 45) {
                    // Load one sprite per step and stay on this stage until all are loaded.
                    loadSprite(fadeCounter, false);
                    fadeCounter++;
                    // Cancels the stage++ at the end, so stage 14 repeats. With flags on 2, 3 and
                    // 4, three calls load them and the fourth finds none, closes the reader and
                    // moves on.
                    stage--;
                } else {
                    fadeCounter = 0;
                    DataReader.close();
                }
            }
            case 15-> {
                for (int i = 0; i < sprites[4].palettes[0].length; i++) {
                    // Palette entries with any bit set in the top byte are replaced by fillColor;
                    // entries whose top byte is 0 are kept.
                    if ((sprites[4].palettes[0][i] & ~0xffffff) != 0) {
                        sprites[4].palettes[0][i] = fillColor;
                    }
                }
                // Slot 6 was flagged in stage 13 under the same game-mode test; demo mode only
                // skips caching it here.
                if (!demoMode && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    sprites[6].cacheAnimation(0, 0, (-1), (-1));
                    sprites[6].finishLoading();
                }
                sprites[3].cacheAnimation(0, 0, (-1), (-1));
                sprites[3].finishLoading();
                sprites[5].cacheAnimation(0, 0, (-1), (-1));
                sprites[5].finishLoading();
                sprites[4].cacheAnimation(0, 0, (-1), (-1));
                sprites[4].finishLoading();
            }
            case 16-> {
                // Same condition under which stage 13 created the camera and flagged slot 8.
                if ((difficulty == 1 || difficulty == 0 || difficulty == 5) && gameMode != 2 && gameMode != 3) {
                    sprites[8].cacheAnimation(0, 0, (-1), (-1));
                    sprites[8].finishLoading();
                }
                sprites[24].cacheAnimation(0, 0, (-1), (-1));
                sprites[24].finishLoading();
                sprites[29].cacheAnimation(0, 0, (-1), (-1));
                sprites[29].finishLoading();
                sprites[41].cacheAnimation(0, 0, (-1), (-1));
                sprites[41].finishLoading();
            }
            case 17-> {
                buttons[2] = sprites[2];
                buttons[2].charMap = charMap;
                buttons[2].lookupTable = ammoTable[2];
                buttons[2].cacheAnimation(0, 0, (-1), (-1));
                buttons[2].cacheAnimation(1, 0, (-1), (-1));
                buttons[2].finishLoading();


                focusLayer = sprites[24];
                // Car's static sprite references point at slots loaded above; the player's slot
                // comes from bannerX.
                Car.mainSprite = sprites[bannerX];
                Car.altSprite = sprites[6];
                Car.effectSprite = sprites[3];
                Car.puffSprite = sprites[5];
                Car.shadowSprite = sprites[4];
                Car.markSprite = sprites[8];
            }
            case 18-> {
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    int seq;
                    // Picks a companion variant different from the player's variant in levelData.
                    // For example, with 4 variants, a player on 3 and a draw of 3, the result is
                    // (3 + 1) % 4 = 0. variantCount must be positive.
                    if ((seq = DataReader.random(0, companionSprite.variantCount)) == levelData[playerState[0]][0]) {
                        seq = (seq + 1) % companionSprite.variantCount;
                    }
                    sprites[bannerY].setAnimation(seq);
                    int frame1 = sprites[bannerY].frameAt(2);
                    // Cache entry 0 is built only outside demo mode; entry 1 is always built.
                    if (!demoMode) {
                        cacheFrame(0, bannerY, frame1, (-1), (-1), 4);
                    }
                    int frame2 = sprites[bannerY].frameAt(1);
                    cacheFrame(1, bannerY, frame2, (-1), (-1), 1);
                }
                fadeCounter = 0;
            }
            case 20-> {
                Sprite la = sprites[bannerX];
                byte frame = levelData[playerState[0]][0];
                // The player's sprite is fixed to the unit's variant, and modules of type 1 with
                // flag 1 are switched off by setting type -1 before loading finishes.
                la.currentAnim = frame;
                la.cacheAnimation(frame, 0, (-1), (-1));
                for (int i = 0; i < la.moduleCount; i++) {
                    if (la.moduleTypes[i] == 1 && la.moduleFlags[i] == 1) {
                        la.moduleTypes[i] = (-1);
                    }
                }
                la.finishLoading();
            }
            case 22-> {
                if (!demoMode && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    // Slot 7 was flagged in stage 13 under the same game-mode test; once its
                    // frames are cached into entries 3 and 2, the sprite itself is dropped.
                    cacheFrame(3, 7, 2, (-1), (-1), 3);
                    cacheFrame(2, 7, 1, (-1), (-1), 3);
                    sprites[7] = null;
                }
            }
            case 23-> {
                cacheFrame(5, 4, 1, (-1), (-1), 4);
                refreshSprites(true);
            }
            case 24-> {
                if (!demoMode && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    Sprite la;
                    (la = sprites[21]).cacheAnimation(0, 0, (-1), (-1));
                    la.finishLoading();
                    if (difficulty == 5) {
                        Sprite la1;
                        (la1 = sprites[25]).cacheAnimation(0, 0, (-1), (-1));
                        la1.finishLoading();
                    }
                    cacheFrame(4, 21, 0, (-1), (-1), 3);
                    if (difficulty == 5) {
                        cacheFrame(10, 25, 0, (-1), (-1), 3);
                    }
                    // After caching, sprite 21 keeps the module images of its current animation
                    // only for modules 3 and 4.
                    for (int i = 0; i < la.moduleCount; i++) {
                        if (i < 3 || i > 4) {
                            la.moduleImages[la.currentAnim][i] = null;
                        }
                    }
                }
            }
            case 25-> {
                Car carRef = player;
                int[] hits = hitPoints;
                Car lc = carRef;
                for (int i = 0; i < 4; i++) {
                    // Speeds 0 to 3 are scaled with mode 1 and the base speed with mode 3, both
                    // using hitPoints; Car.speedUnit takes the scaled base speed.
                    lc.speeds[i] = scaleValue(lc.speeds[i], 1, hits);
                }
                lc.baseSpeed = scaleValue(lc.baseSpeed, 3, hits);
                Car.speedUnit = lc.baseSpeed;
            }
            case 26-> {
                buttonIdsB = new int[1];
                buttonIdsC = new int[1];
                buttonEnabled = new boolean[1];
                resetState2();
            }
            case 27-> {
                // The flags are no longer needed once stage 14 has loaded the sprites.
                tileBlocked = null;
            }
            case 28-> {
                // Returns without advancing, so later calls keep returning true until the stage
                // counter is reset.
                return true;
            }
            // Stages with no case, such as 0, 19 and 21, do nothing and just advance.
            default -> {
            }
        }
        stage++;
        return false;
    }

    /**
     * Releases what advanceStage allocated. Car fields and nested arrays are tested for null
     * before their elements are cleared or released.
     */
    private static void unloadLevel() {
        hitFrames = null;
        // DataReader.reset is called only when sound is off and ads are disabled.
        if (!soundEnabled && adsDisabled) {
            DataReader.reset();
        }
        DataReader.unloadAllChunks();
        DataReader.unloadChunk(1);
        DataReader.unloadChunk(2);
        // Mirrors stage 2's choice, so it unloads the same entry chunk that was loaded.
        if (hasUpdate) {
            DataReader.unloadChunk(entryNames[activeItem][4]);
        } else {
            DataReader.unloadChunk(entryNames[playerState[1]][4]);
        }
        for (int i = 8; i < 24; i++) {
            DataReader.unloadChunk(i);
        }
        DataReader.unloadChunk(9);
        posX = null;
        posY = null;
        sceneScratchC = null;
        sceneScratchD = null;
        accel = null;
        angleTable = null;
        sceneScratchG = null;
        cosTable = null;
        sceneScratchI = null;
        heightTable = null;
        offsetX = null;
        frontSpriteCounts = null;
        backSpriteCounts = null;
        if (frontSprites != null) {
            // Inner rows are cleared before the outer array is dropped.
            for (int i = 0; i < frontSprites.length; i++) {
                frontSprites[i] = null;
            }
            frontSprites = null;
        }
        if (backSprites != null) {
            for (int i = 0; i < backSprites.length; i++) {
                backSprites[i] = null;
            }
            backSprites = null;
        }
        indexTable = null;
        layerOrderB = null;
        layerOrderC = null;
        hud = null;
        curvatureDeltas = null;
        headingTable = null;
        mapData = null;
        cellOffsets = null;
        cellIdsA = null;
        cellIdsB = null;
        colorTable = null;
        columnsB = null;
        frameWidths = null;
        if (meshData != null) {
            for (int i = 0; i < meshData.length; i++) {
                meshData[i] = null;
            }
            meshData = null;
        }
        if (normalData != null) {
            for (int i = 0; i < normalData.length; i++) {
                normalData[i] = null;
            }
            normalData = null;
        }
        packedBytes = null;
        shortsA = null;
        frameTable = null;
        extraData = null;
        if (frameImages != null) {
            for (int i = 0; i < frameImages.length; i++) {
                frameImages[i] = null;
            }
            frameImages = null;
        }
        compressedData = null;
        groupRects = null;
        if (animShorts != null) {
            for (int i = 0; i < animShorts.length; i++) {
                if (animShorts[i] != null) {
                    for (int j = 0; j < animShorts[i].length; j++) {
                        animShorts[i][j] = null;
                    }
                    animShorts[i] = null;
                }
            }
            animShorts = null;
        }
        speedTable = null;
        camYTable = null;
        camZTable = null;
        // Clearing Car's static references lets the level sprites be collected.
        Car.mainSprite = null;
        Car.altSprite = null;
        Car.effectSprite = null;
        Car.puffSprite = null;
        Car.shadowSprite = null;
        Car.markSprite = null;
        focusLayer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (bossSprite != null) {
            bossSprite.release();
            bossSprite = null;
        }
        if (camera != null) {
            camera.release();
            camera = null;
        }
        if (bulletSprite != null) {
            bulletSprite.release();
            bulletSprite = null;
        }
        if (enemyObj != null) {
            enemyObj.release();
            enemyObj = null;
        }
        if (companionSprite != null) {
            companionSprite.release();
            companionSprite = null;
        }
        if (actors != null) {
            for (int i = 0; i < actors.length; i++) {
                if (actors[i] != null) {
                    actors[i].release();
                    actors[i] = null;
                }
            }
            actors = null;
        }
        if (Car.health != null) {
            for (int i = 0; i < Car.health.length; i++) {
                Car.health[i] = null;
            }
            Car.health = null;
        }
        buttonIdsB = null;
        buttonIdsC = null;
        buttonEnabled = null;
        if (bitmapRows != null) {
            for (int i = 0; i < bitmapRows.length; i++) {
                bitmapRows[i] = null;
            }
            bitmapRows = null;
        }
        if (iconGrid != null) {
            for (int i = 0; i < iconGrid.length; i++) {
                iconGrid[i] = null;
            }
            iconGrid = null;
        }
        DataReader.cleanup();
        byte type = playerState[0];
        int keepIdx = unitTable[type][2];
        // Keeps only the unit's slot and slot 27, the same two that stage 4 cleared, and empties
        // the other slots from 0 to 44.
        for (int j = 0; j < 45; j++) {
            if (j != keepIdx && j != 27) {
                sprites[j] = null;
            }
        }
        indexBuffer = null;
        byteBufferC = null;
        edgeTable = null;
        Car.sharedData = null;
        clearPanel();
        System.gc();
    }

    // Performs one loading step of the menu per call; returns true once loading is complete.
    private static boolean advanceMenuStage() {
        // Requests a collection before every menu step.
        System.gc();
        switch (stage) {
            case 1-> {
                DataReader.open("/" + 3);
                // Section 0 is read here, where the race loader reads section 1, both with
                // difficulty2.
                DataReader.loadSection(0, difficulty2);
                DataReader.close();
            }
            case 3-> {
                saveGame();
                // The 176x220 back buffer is created once and reused by later menu loads.
                if (backgroundImage == null) {
                    backBuffer = (backgroundImage = Image.createImage(176, 220)).getGraphics();
                }
            }
            case 4-> {
                DataReader.open("/" + 9);
                menuLayer = new Sprite();
                // The menu sprite is built by initMenu while resource 9 is open.
                menuLayer = initMenu(0, false, 0);
                DataReader.close();
            }
            case 5-> {
                DataReader.open("/" + 4);
            }
            case 6-> {
                // dialogBox must already be non-null here; this method never assigns it.
                dialogBox.cacheAnimation(0, 0, (-1), (-1));
                dialogBox.setAnimation(0);
                dialogBox.finishLoading();
            }
            case 9-> {
                DataReader.open("/" + 5);
            }
            case 10-> {
                // Each button slot is emptied before initPanel fills it, and buttons[1] must be
                // set by initPanel before it is cached.
                buttons[0] = null;
                initPanel(0, 0);
            }
            case 12-> {
                buttons[1] = null;
                initPanel(1, 1);
                buttons[1].cacheAnimation(1, 0, (-1), (-1));
                buttons[1].cacheAnimation(0, 0, (-1), (-1));
                buttons[1].finishLoading();
            }
            case 14-> {
                // Slot 27 is one of the two slots that unloadLevel keeps.
                loadSprite(27, true);
            }
            case 15-> {
                loadSprite(41, true);
            }
            case 16-> {
                DataReader.close();
            }
            case 17-> {
                // Returns without advancing, so repeated calls keep reporting completion.
                return true;
            }
            // Stages 0, 2, 7, 8, 11 and 13 are idle steps that only advance.
            default -> {
            }
        }
        stage++;
        return false;
    }

    /**
     * Returns the index 0 to 7 of the lowest set bit in the low byte, or -1 if none is set. For
     * example, mask 20 (binary 10100) gives 2, and 256 gives -1.
     */
    private static int lowestSetBit(int mask) {
        for (int bit = 0; bit < 8; bit++) {
            if ((1 << bit & mask) != 0) {
                return bit;
            }
        }
        return (-1);
    }

    static void startScroll(int cursorX, int cursorY, int speed, int frames) {
        // A new scroll is taken when none is active (focusY <= 0) or when its frame count is at
        // least the current one. For example, with cursorFrame 10, frames 5 is ignored and frames
        // 12 replaces it.
        if (focusY <= 0 || cursorFrame <= frames) {
            focusX = cursorX;
            anchorX = cursorY;
            anchorY = speed;
            cursorFrame = frames;
            cursorBlink = 1;
            // focusY also marks a scroll as active; resetScroll sets it back to 0.
            focusY = cursorX;
        }
    }

    private static void resetScroll() {
        focusY = 0;
        translateView(0, 0);
    }

    private static void translateView(int newX, int newY) {
        // Graphics.translate adds to the current origin, so passing the difference moves the
        // origin to exactly (newX, newY). For example, an offset of 3 and newX of 10 translates by
        // 7.
        graphics.translate(newX - screenOffsetX, newY - screenOffsetY);
        screenOffsetX = newX;
        screenOffsetY = newY;
    }

    private static void drawBackground() {
        // Covers the screen below its top 36 rows: 36 + 184 = 220.
        drawRegion(0, 36, 176, 184);
    }

    private static void drawRegion(int x, int y, int w, int h) {
        // Subtracting the current offset cancels the translation, so x and y are screen
        // coordinates whatever translateView last set.
        Sprite.drawArea(graphics, x - screenOffsetX, y - screenOffsetY, w, h);
    }
}
