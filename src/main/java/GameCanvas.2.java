/*
 * Runs a canvas game loop and provides the low-level drawing and text helpers it uses. A thread in
 * run() keeps requesting repaints and holds each frame to at least 66 ms. Each paint() measures
 * the frame time, stores the frame's Graphics in the static graphics field, calls runStateMachine,
 * and then publishes and ages the key counters that keyPressed and keyReleased maintain. State
 * changes go through the setState family, and stopGame ends the loop by making screenId negative.
 * The other helpers build pre-scaled sprite images, clip and fill triangles, wrap text to a width,
 * and draw or measure text with the fonts in buttons.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[][][] tileGrid;
    static final int cellCount;
    static final int[][] unitTable;
    private static int slotCount;
    private static boolean needsRedraw;
    /**
     * Graphics of the frame being painted. paint sets it before runStateMachine, and every draw
     * helper here writes through it, so those helpers only have an effect during a paint.
     */
    static Graphics graphics;
    private static long frameStartTime;
    /**
     * Per-frame copy of the key counters, indexed by keyToButton numbers. A key reads -1 on the
     * frame it goes down, then 1, 2 and upward while held, and a negative count on the one frame
     * after another key displaces it.
     */
    static byte[] keyStates;
    /**
     * Live key counters, written by the key callbacks and aged once per paint.
     */
    private static byte[] bufferBytes;
    /**
     * While true, run stops requesting repaints and paint skips all frame work. startGame2 clears
     * it.
     */
    static boolean ready;
    private static long elapsedMillis;
    /**
     * Set once run starts its loop; paint does no frame work before that.
     */
    private static boolean busy;
    static int tickCount;
    /**
     * Milliseconds since the previous frame, capped at 819 by paint.
     */
    static int frameDelta;
    /**
     * Time of the previous frame, used to derive frameDelta.
     */
    private static long bonusTimer3;
    /**
     * Running sum of all capped frame deltas.
     */
    static long elapsedTicks;
    /**
     * Current state; any negative value ends the run loop.
     */
    static int screenId;
    /**
     * State that was current before the last setState call; restorePrevState returns to it.
     */
    private static int lastAction;
    /**
     * Target state for restoreNextState, stored by setStateWithNext.
     */
    private static int nextState;
    private static byte currentLevel2;
    static boolean cheatOn;
    private static boolean firstFrame;
    /**
     * True only during the first frame painted after startGame2.
     */
    private static boolean exiting;
    private static boolean needsRedraw2;
    /**
     * Set by setState and setStateQuiet, and cleared at the end of every paint after its value is
     * copied into needsRedraw2.
     */
    private static boolean inputLocked;
    private static int difficulty2;
    private static byte[] byteFlags;
    private static boolean initialized;
    private static int[] optionValues;
    private static boolean animating;
    private static boolean allowInput;
    private static boolean[] dirty;
    private static int[] menuCursors;
    static byte[] playerState;
    private static boolean isBonusRound;
    static boolean connected;
    static int[] statValues;
    private static int bannerFrame;
    private static byte[] saveData;
    /**
     * Indexed by part, then by the choice made for that part, then by stat; computeStats sums
     * these values.
     */
    private static byte[][][] costTable;
    /**
     * Per-stat percentage weights applied by computeStats.
     */
    private static byte[] header;
    private static int[] hitPoints;
    private static byte[][] levelData;
    private static boolean hasBonus;
    static boolean soundEnabled;
    private static boolean adsDisabled;
    private static int bonusTimer2;
    private static int[] counts;
    private static byte[][] bonusLevels;
    private static byte[][][] animFrames;
    private static int[][] bestScores2;
    private static int coins;
    private static int counterC;
    static Sprite[] sprites;
    /**
     * The same array as Sprite.scratch; loadSprite reads the rendered sprite pixels from it.
     */
    private static int[] buttonIdsA;
    /**
     * Per slot, two draw offsets for each scale step, written by loadSprite.
     */
    private static byte[][] bitmapRows;
    /**
     * Per slot, images ordered from smallest to full size, written by loadSprite and selected by
     * drawFrame.
     */
    private static Image[][] iconGrid;
    /**
     * Font sprites used by the text helpers.
     */
    private static Sprite[] buttons;
    private static int boostTimer;
    private static boolean introDone;
    private static int stage;
    private static int fadeCounter;
    static Car player;
    private static int animFrame2;
    private static boolean blinkPhase;
    private static int dragOffset;
    private static boolean isActive;
    private static boolean isFirstRun;
    /**
     * Flat list of clipped triangle pieces, six ints per piece in x1, y1, x2, y2, x3, y3 order.
     */
    private static int[] triangleBuf;
    /**
     * Holds the number of pieces currently in triangleBuf. addTriangle writes at lastMouseX * 6
     * and then increments it.
     */
    private static int lastMouseX;
    /**
     * Number of lines produced by the last wrapString call.
     */
    private static int lineCount;
    public static int difficulty;
    private static int bonusProgress;

    /**
     * Prepares a (re)start. Both timestamps come from one clock reading, so the first frameDelta
     * afterwards is close to zero. Data is loaded below state 49; at 53 and above, the store is
     * opened and closed only if data is already loaded. Any failure is swallowed so the start
     * always completes, and clearing ready last lets run and paint resume frame work.
     */
    static void startGame2() {
        cheatOn = true;
        firstFrame = true;
        clearKeys();
        frameStartTime = bonusTimer3 = System.currentTimeMillis();
        try {
            if (screenId < 49) {
                DataReader.load();
            } else if (screenId >= 53 && DataReader.isLoaded()) {
                DataReader.openStore();
                DataReader.closeStore();
            }
        } catch (Exception e) {
        }

        ready = false;
    }

    /**
     * The run loop notices this at its next condition check and then destroys the app.
     */
    static void stopGame() {
        screenId = -1;
    }

    public final void run() {
        try {
            ((Displayable)this).setCommandListener(null);
            busy = true;

            // While ready is true, the loop keeps checking without painting until ready is cleared
            // or screenId turns negative.
            while(screenId >= 0) {
                if (!ready) {
                    // Frame pacing counts from before the repaint. For example, a paint taking 20
                    // ms is followed by about 46 ms of yielding, while a paint taking 100 ms gets
                    // no wait.
                    frameStartTime = System.currentTimeMillis();
                    ((Canvas)this).repaint();
                    ((Canvas)this).serviceRepaints();

                    // hold each frame for at least 66 ms
                    while(System.currentTimeMillis() - frameStartTime < 66L) {
                        Thread.yield();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop. The exception text is drawn in two pieces, followed by
            // its message, through the last stored graphics, and the app is then destroyed.
            graphics.setColor(16711680);
            String head = e.toString().substring(0, 15);
            String tail = e.toString().substring(16, e.toString().length() - 1);
            graphics.drawString(head, 0, 40, 0);
            graphics.drawString(tail, 0, 60, 0);
            graphics.drawString(e.getMessage(), 0, 80, 0);
        }

        // Reached both after stopGame and after an exception.
        GloftFAF6.instance.destroyApp(true);
    }

    public final void paint(Graphics g) {
        try {
            // Runs on every paint, with failures ignored.
            DataReader.load();
        } catch (Exception e) {
        }

        // Frame work happens only after run has started and while ready is false; otherwise
        // nothing is drawn.
        if (busy && !ready) {
            exiting = firstFrame;
            firstFrame = false;
            // For example, a previous frame at time 1000 and a current time of 1070 give
            // frameDelta 70. A five-second stall is capped to 819, which keeps time-based movement
            // bounded.
            frameDelta = (int)((elapsedMillis = System.currentTimeMillis()) - bonusTimer3);
            bonusTimer3 = elapsedMillis;
            if (frameDelta > 819) {
                frameDelta = 819;
            }

            elapsedTicks += (long)frameDelta;
            tickCount++;

            try {
                // Stored statically so every draw helper writes to this frame's Graphics.
                graphics = g;
                runStateMachine();
            } catch (Exception e) {
                graphics.setColor(16711680);
                String head = e.toString().substring(0, 15);
                String tail = e.toString().substring(16, e.toString().length() - 1);
                graphics.drawString(head, 0, 40, 0);
                graphics.drawString(tail, 0, 60, 0);
            }

            // publish the key counters for this frame, then age them
            for(int key = 0; key < 20; ++key) {
                // The counter is published first and aged after, so game code sees each value for
                // exactly one frame.
                keyStates[key] = bufferBytes[key];
                if (bufferBytes[key] != 0) {
                    // A value below -1 is a held key that another press displaced. It has just
                    // been published as negative and is now cleared, even if the key is still
                    // down.
                    if (bufferBytes[key] < -1) {
                        bufferBytes[key] = 0;
                    } else if (bufferBytes[key] < 126) {
                        // -1 (fresh press) becomes 1, so the next frame sees the key as held.
                        // Positive counts rise by one per frame and stop at 126 because the test
                        // above fails from then on.
                        if (bufferBytes[key] < 0) {
                            byte[] buffer = bufferBytes;
                            buffer[key] = (byte)(-buffer[key]);
                        } else {
                            bufferBytes[key]++;
                        }

                        // Buttons 18 and 19 never count as held: after the frame that publishes -1
                        // they drop straight to 0.
                        if (key >= 18) {
                            bufferBytes[key] = 0;
                        }
                    }
                }
            }

            // If a state change happened during this frame, needsRedraw2 is true throughout the
            // next frame.
            needsRedraw2 = inputLocked;
            inputLocked = false;
        }

    }

    protected final void keyPressed(int keyCode) {
        byte button = keyToButton(keyCode);
        // A press while the counter is already positive is ignored, so an existing hold is not
        // restarted.
        if (bufferBytes[button] <= 0) {
            // Each other held key has its count negated. It is published as negative on one more
            // frame and then cleared by paint, so at most one key counts as held.
            for(int other = 0; other < 20; ++other) {
                if (bufferBytes[other] > 0 && button != other) {
                    byte[] buffer = bufferBytes;
                    buffer[other] = (byte)(-buffer[other]);
                }
            }

            // -1 marks a press that paint has not yet published.
            bufferBytes[button] = -1;
        }
    }

    /**
     * Repeat events are ignored; hold duration comes from the counters that paint ages.
     */
    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        byte button = keyToButton(keyCode);
        // Displaced counters (below -1) are left for paint to publish and clear. -1, 0 and
        // positive counts reset at once.
        if (bufferBytes[button] >= -1) {
            bufferBytes[button] = 0;
        }

    }

    /**
     * Maps by absolute key code. '0' to '9' (48 to 57) give 1 to 10, '*' gives 16, '#' gives 17,
     * codes 1 to 5 give 11 to 15, and 6 and 7 give 18 and 19. Every other code gives 0, so all
     * unmapped keys share counter 0.
     */
    private static byte keyToButton(int keyCode) {
        byte button = 0;
        switch(Math.abs(keyCode)) {
            case 1:
                button = 11;
                break;
            case 2:
                button = 12;
                break;
            case 3:
                button = 13;
                break;
            case 4:
                button = 14;
                break;
            case 5:
                button = 15;
                break;
            case 6:
                button = 18;
                break;
            case 7:
                button = 19;
                break;
            case 35:
                button = 17;
                break;
            case 42:
                button = 16;
                break;
            case 48:
                button = 1;
                break;
            case 49:
                button = 2;
                break;
            case 50:
                button = 3;
                break;
            case 51:
                button = 4;
                break;
            case 52:
                button = 5;
                break;
            case 53:
                button = 6;
                break;
            case 54:
                button = 7;
                break;
            case 55:
                button = 8;
                break;
            case 56:
                button = 9;
                break;
            case 57:
                button = 10;
        }

        return button;
    }

    /**
     * Empties both the published and the live counters, so no press from before a start carries
     * over.
     */
    private static void clearKeys() {
        for(int key = 0; key < 20; ++key) {
            keyStates[key] = 0;
            bufferBytes[key] = 0;
        }

    }

    private static void setState(int state) {
        // Remembered so restorePrevState can return here.
        lastAction = screenId;
        screenId = state;
        currentLevel2 = 0;
        cheatOn = true;
        inputLocked = true;
        isActive = true;
        // Entering state 14 or 46 also restarts fadeCounter and stage.
        if (screenId == 14 || screenId == 46) {
            fadeCounter = 0;
            stage = 0;
        }

    }

    /**
     * Unlike setState, leaves lastAction and isActive untouched, so restorePrevState still returns
     * to the state before the last full setState.
     */
    private static void setStateQuiet(int state) {
        screenId = state;
        currentLevel2 = 0;
        cheatOn = true;
        inputLocked = true;
    }

    static void setStateWithNext(int state, int next) {
        setState(state);
        nextState = next;
    }

    private static void restoreNextState() {
        setState(nextState);
    }

    private static void restorePrevState() {
        setState(lastAction);
    }

    /**
     * Allocates all per-session arrays and then resets the counters. slotCount and cellCount must
     * already hold their sizes, since levelData and the bonus tables are sized from them.
     */
    private static void initLevel() {
        dragOffset = -1;
        Car.health = null;
        boostTimer = 0;
        introDone = false;
        isBonusRound = false;
        connected = true;
        sprites = new Sprite[45];
        buttons = new Sprite[3];
        // Sprite.scratch and buttonIdsA share one 11000-entry array. loadSprite reads width *
        // height entries from it, so a sprite's bounds area must not exceed 11000.
        buttonIdsA = Sprite.scratch = new int[11000];
        playerState = new byte[6];
        levelData = new byte[slotCount][8];
        statValues = new int[22];
        optionValues = new int[10];
        dirty = new boolean[10];
        menuCursors = new int[10];
        animating = true;
        counts = new int[3];
        hitPoints = new int[5];
        difficulty2 = -1;
        DataReader.reset(24);
        allowInput = false;
        soundEnabled = false;
        adsDisabled = false;
        bonusLevels = new byte[cellCount][5];
        animFrames = new byte[cellCount][5][2];
        bestScores2 = new int[cellCount][5];
        // Must come after playerState and levelData are allocated, because resetCounters writes
        // into both.
        resetCounters();
        initialized = true;
    }

    private static void resetCounters() {
        coins = 0;
        bonusProgress = 0;
        counterC = 0;
        bonusTimer2 = 0;
        // Slot 4 starts at -1, while the other five slots start at 0.
        playerState[4] = -1;
        playerState[1] = 0;
        playerState[2] = 0;
        playerState[0] = 0;
        playerState[3] = 0;
        playerState[5] = 0;
        isFirstRun = false;

        for(int slot = 0; slot < slotCount; ++slot) {
            for(int entry = 0; entry < 8; ++entry) {
                levelData[slot][entry] = 0;
            }
        }

        hasBonus = true;
        animFrame2 = 0;
        blinkPhase = false;
    }

    /**
     * stats needs at least five entries. parts supplies one choice index per part for the eight
     * parts, and each index selects a row of costTable.
     */
    private static void computeStats(int[] stats, byte[] parts) {
        for(int stat = 0; stat < 5; ++stat) {
            stats[stat] = 0;
        }

        for(int part = 0; part < 8; ++part) {
            for(int stat = 0; stat < 5; ++stat) {
                stats[stat] += costTable[part][parts[part]][stat];
            }
        }

        // scale to 12-bit fixed point percentages
        for(int stat = 0; stat < 5; ++stat) {
            // Multiplication runs before the shift. For example, a sum of 10 with weight 50 gives
            // (500 << 12) / 100 = 20480, which is 5.0 in units of 4096.
            stats[stat] = (stats[stat] * header[stat] << 12) / 100;
        }

    }

    private static int scaleValue(int value, int stat, int[] stats) {
        int factor = stats[stat];
        if (stat == 3) {
            factor = -factor;
        }

        // For example, value 100 with factor 2048 (0.5) gives 100 + 50 = 150. For stat 3 the
        // factor is negated, giving 100 - 50 = 50.
        value += value * factor >> 12;
        return value;
    }

    /**
     * Renders one sprite frame and stores steps nearest-neighbour scaled copies of it for
     * drawFrame. The copies, plus two offsets per copy, go into iconGrid and bitmapRows under
     * slot.
     */
    private static void loadSprite(int slot, int spriteIndex, int frame, int offsetX, int offsetY, int steps) {
        int[] bounds = new int[4];
        sprites[spriteIndex].getBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        Image source;
        Graphics sourceGraphics = (source = Image.createImage(width, height)).getGraphics();
        // The fill colour is read back with getDisplayColor and masked to 24 bits, so the
        // comparison below matches the value the device actually stored.
        int keyColor = sourceGraphics.getDisplayColor(16711935) & 16777215;
        sourceGraphics.setColor(16711935);
        sourceGraphics.fillRect(0, 0, width, height);
        sprites[spriteIndex].paintAt(sourceGraphics, frame, -left, -top, 0);
        // After this call, the loop reads buttonIdsA as rows that are width pixels wide.
        skewImage(source, buttonIdsA, 0, width, 0, 0, width, height);
        System.gc();
        // Sized for the full-size step; smaller steps fill only the front of the array.
        int[] pixels = new int[width * height];
        byte[] offsets = new byte[steps << 1];
        Image[] scaled = new Image[steps];
        int step = 0;

        // build one pre-scaled copy per step, from small to full size
        while(step < steps) {
            // For example, with steps 4, step 0 gives 4096 / 4 = 1024 (a quarter) and step 3 gives
            // 4096 (full size). A 40-pixel-wide sprite is then 10 pixels wide at step 0.
            int scale = step + 1 << 12;
            scale /= steps;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }

            if (scaledHeight < 1) {
                scaledHeight = 1;
            }

            // Offsets are stored as bytes, so scaled bounds must stay within -128..127. The left
            // offset rounds down, and the negate-shift-negate form makes the top offset round up.
            offsets[step << 1] = (byte)(bounds[0] * scale >> 12);
            offsets[(step << 1) + 1] = (byte)(-(-bounds[1] * scale >> 12));
            int row = 0;

            while(true) {
                if (row >= scaledHeight) {
                    scaled[step] = Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
                    ++step;
                    break;
                }

                for(int col = 0; col < scaledWidth; ++col) {
                    // Samples about the centre. With scaledWidth 10, scale 1024 and width 40,
                    // column 0 reads source x 0 and column 9 reads (4 << 12) / 1024 + 20 = 36.
                    int srcX = (col - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (row - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }

                    if (srcX >= width) {
                        srcX = width - 1;
                    }

                    if (srcY < 0) {
                        srcY = 0;
                    }

                    if (srcY >= height) {
                        srcY = height - 1;
                    }

                    // the key colour becomes fully transparent
                    int pixel;
                    // The alpha byte is masked off before the comparison. The replacement value
                    // has a zero alpha byte, which createRGBImage with processAlpha true treats as
                    // transparent.
                    if (((pixel = buttonIdsA[srcX + srcY * width]) & 16777215) == keyColor) {
                        pixel = 16711935;
                    }

                    pixels[col + row * scaledWidth] = pixel;
                }

                ++row;
            }
        }

        bitmapRows[slot] = offsets;
        iconGrid[slot] = scaled;
        System.gc();
    }

    static int drawFrame(int slot, int progress, int x, int y, int transform) {
        int count = (iconGrid[slot]).length;
        if (progress > 4096) {
            progress = 4096;
        }

        int index;
        // Clamped progress picks a step. With 4 images, progress 4096 gives (16384 - 1) >> 12 = 3
        // (the full-size image), and 2048 gives 8191 >> 12 = 1.
        int pos = (index = count * progress - 1 >> 12) << 1;
        byte[] offsets = bitmapRows[slot];
        int drawX = x + offsets[pos];
        int drawY = y + offsets[pos + 1];
        Image image = iconGrid[slot][index];
        if (slot == 4) {
            // For slot 4, every fourth Car.frameCount at difficulty 5 once player.lapNo is
            // positive, three copies are drawn 35 * (index + 1) pixels apart. With index 1, they
            // sit at drawX, drawX + 70 and drawX + 140.
            if(Car.frameCount % 4 == 0 && difficulty == 5 && player.lapNo > 0) {
                for(int copy = 0; copy < 3; ++copy) {
                    Sprite.drawImage(graphics, image, image.getWidth(), image.getHeight(), Sprite.clipTable[transform], drawX + copy*35*(index+1), drawY);
                }
            } else {
                Sprite.drawImage(graphics, image, image.getWidth(), image.getHeight(), Sprite.clipTable[transform], drawX, drawY);
            }
        } else {
            Sprite.drawImage(graphics, image, image.getWidth(), image.getHeight(), Sprite.clipTable[transform], drawX, drawY);
        }

        // The chosen step index is returned to the caller.
        return index;
    }

    /**
     * Intersects the rectangle with the current clip and passes only the overlap to
     * Sprite.clipRect. Nothing is done when there is no overlap. For example, with a clip of
     * 0..176, x -10 and width 30 become x 0 and width 20.
     */
    private static void drawClipped(int x, int y, int width, int height) {
        int clipX;
        int clipRight = (clipX = graphics.getClipX()) + graphics.getClipWidth();
        int clipY;
        int clipBottom = (clipY = graphics.getClipY()) + graphics.getClipHeight();
        if (x < clipRight && x + width >= clipX && y < clipBottom && y + height >= clipY) {
            if (x < clipX) {
                int cut = clipX - x;
                x += cut;
                width -= cut;
            }

            if (x + width >= clipRight) {
                width -= x + width - clipRight;
            }

            if (y < clipY) {
                int cut = clipY - y;
                y += cut;
                height -= cut;
            }

            if (y + height >= clipBottom) {
                height -= y + height - clipBottom;
            }

            Sprite.clipRect(graphics, x, y, width, height);
        }
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // A triangle is rejected only when no y lies in 1..219 and no x lies in 1..175, or when
        // all three x or all three y are equal.
        if ((y1 > 0 && y1 < 220 || y2 > 0 && y2 < 220 || y3 > 0 && y3 < 220 || x1 > 0 && x1 < 176 || x2 > 0 && x2 < 176 || x3 > 0 && x3 < 176) && (x1 != x2 || x2 != x3) && (y1 != y2 || y2 != y3)) {
            // When two vertices lie within 2 pixels of each other on both axes, three lines are
            // drawn toward the third vertex instead of a thin fill.
            if (x1 - x2 <= 2 && x2 - x1 <= 2 && y1 - y2 <= 2 && y2 - y1 <= 2) {
                graphics.drawLine(x1, y1, x3, y3);
                graphics.drawLine(x2, y2, x3, y3);
                graphics.drawLine(x1 + x2 >> 1, y1 + y2 >> 1, x3, y3);
            } else {
                if (x3 - x2 <= 2 && x2 - x3 <= 2 && y3 - y2 <= 2 && y2 - y3 <= 2) {
                    graphics.drawLine(x3, y3, x1, y1);
                    graphics.drawLine(x2, y2, x1, y1);
                    graphics.drawLine(x2 + x3 >> 1, y2 + y3 >> 1, x1, y1);
                    return;
                }

                if (x3 - x1 <= 2 && x1 - x3 <= 2 && y3 - y1 <= 2 && y1 - y3 <= 2) {
                    graphics.drawLine(x3, y3, x2, y2);
                    graphics.drawLine(x1, y1, x2, y2);
                    graphics.drawLine(x1 + x3 >> 1, y1 + y3 >> 1, x2, y2);
                } else {
                    int clippedCount = 0;
                    int read = 0;
                    // Starts a fresh piece list for this triangle.
                    lastMouseX = 0;
                    // clip horizontally first, then each resulting piece vertically
                    if (clipTriangle(x1, y1, x2, y2, x3, y3, 0, 175, false)) {
                        if (clipTriangle(y1, x1, y2, x2, y3, x3, 0, 220, true)) {
                            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                        }
                    } else {
                        // Pieces 0 to clippedCount - 1 came from the horizontal pass. Vertical
                        // clipping of each one appends further pieces after them.
                        clippedCount = lastMouseX;

                        for(int piece = 0; piece < clippedCount; ++piece) {
                            int px1 = triangleBuf[read];
                            int py1 = triangleBuf[read + 1];
                            int px2 = triangleBuf[read + 2];
                            int py2 = triangleBuf[read + 3];
                            int px3 = triangleBuf[read + 4];
                            int py3 = triangleBuf[read + 5];
                            read += 6;
                            // Pieces that fit vertically are filled here; the others leave their
                            // clipped parts at the end of triangleBuf.
                            if (clipTriangle(py1, px1, py2, px2, py3, px3, 0, 220, true)) {
                                graphics.fillTriangle(px1, py1, px2, py2, px3, py3);
                            }
                        }
                    }

                    // pieces added by the vertical pass
                    for(int pos = clippedCount * 6; clippedCount < lastMouseX; pos += 6) {
                        int px1 = triangleBuf[pos];
                        int py1 = triangleBuf[pos + 1];
                        int px2 = triangleBuf[pos + 2];
                        int py2 = triangleBuf[pos + 3];
                        int px3 = triangleBuf[pos + 4];
                        int py3 = triangleBuf[pos + 5];
                        ++clippedCount;
                        graphics.fillTriangle(px1, py1, px2, py2, px3, py3);
                    }

                }
            }
        }
    }

    private static void addTriangle(int p1, int q1, int p2, int q2, int p3, int q3, boolean swapAxes) {
        // With swapAxes, each pair is written back as (q, p). This lets the vertical pass take y
        // as its first axis and still store pieces in x, y order.
        int pos = lastMouseX * 6;
        if (swapAxes) {
            triangleBuf[pos] = q1;
            triangleBuf[pos + 1] = p1;
            triangleBuf[pos + 2] = q2;
            triangleBuf[pos + 3] = p2;
            triangleBuf[pos + 4] = q3;
            triangleBuf[pos + 5] = p3;
        } else {
            triangleBuf[pos] = p1;
            triangleBuf[pos + 1] = q1;
            triangleBuf[pos + 2] = p2;
            triangleBuf[pos + 3] = q2;
            triangleBuf[pos + 4] = p3;
            triangleBuf[pos + 5] = q3;
        }

        ++lastMouseX;
    }

    // Returns true when the triangle lies inside [0, high) on the first axis;
    // otherwise stores the clipped pieces in triangleBuf and returns false.
    private static boolean clipTriangle(int p1, int q1, int p2, int q2, int p3, int q3, int low, int high, boolean swapAxes) {
        // When any vertex lies outside, the three swaps sort the vertices so that p1 >= p2 >= p3,
        // each q moving with its p.
        if ((p1 < 0 || p2 < 0 || p3 < 0 || p1 >= high || p2 >= high || p3 >= high) ? true : false) {
            int swap;
            if (p3 > p2) {
                swap = p3;
                p3 = p2;
                p2 = swap;
                swap = q3;
                q3 = q2;
                q2 = swap;
            }

            if (p2 > p1) {
                swap = p2;
                p2 = p1;
                p1 = swap;
                swap = q2;
                q2 = q1;
                q1 = swap;
            }

            if (p3 > p2) {
                swap = p3;
                p3 = p2;
                p2 = swap;
                swap = q3;
                q3 = q2;
                q2 = swap;
            }

            // After sorting, p1 < 0 or p3 >= high means every vertex lies on one outside side, and
            // p1 == p3 means there is no extent. No piece is added, so the caller draws nothing.
            if (p1 == p3 || p1 < 0 || p3 >= high) {
                return false;
            }

            // These are crossings of the edges with p = 0, found by linear interpolation. For
            // example, q1 0 at p1 200 and q3 100 at p3 -50 give edge13Low = 100 * (-200) / (-250)
            // = 80.
            int edge12Low = -1;
            int edge13Low = -1;
            int edge23Low = -1;
            if (p3 < 0) {
                edge13Low = q1 + (q3 - q1) * (0 - p1) / (p3 - p1);
                if (p2 < 0) {
                    edge12Low = q1 + (q2 - q1) * (0 - p1) / (p2 - p1);
                } else {
                    edge23Low = q2 + (q3 - q2) * (0 - p2) / (p3 - p2);
                }
            }

            int edge12High = -1;
            int edge13High = -1;
            int edge23High = -1;
            // These are crossings with p = high - 1, computed only when the top vertex is above
            // the range.
            if (p1 >= high) {
                edge13High = q1 + (q3 - q1) * (high - p1 - 1) / (p3 - p1);
                if (p2 >= high) {
                    edge23High = q2 + (q3 - q2) * (high - 1 - p2) / (p3 - p2);
                } else {
                    edge12High = q1 + (q2 - q1) * (high - 1 - p1) / (p2 - p1);
                }
            }

            // When both sides are clipped, the remaining shape is cut into two triangles if p2 is
            // also outside, or three if p2 is inside.
            if (p3 < 0) {
                if (p1 >= high) {
                    if (p2 < 0) {
                        addTriangle(0, edge12Low, 0, edge13Low, high, edge12High, swapAxes);
                        addTriangle(high, edge13High, 0, edge13Low, high, edge12High, swapAxes);
                    } else if (p2 >= high) {
                        addTriangle(0, edge23Low, 0, edge13Low, high, edge23High, swapAxes);
                        addTriangle(0, edge13Low, high, edge13High, high, edge23High, swapAxes);
                    } else {
                        addTriangle(p2, q2, 0, edge23Low, high, edge12High, swapAxes);
                        addTriangle(0, edge23Low, 0, edge13Low, high, edge12High, swapAxes);
                        addTriangle(0, edge13Low, high, edge13High, high, edge12High, swapAxes);
                    }
                } else if (p2 < 0) {
                    addTriangle(0, edge12Low, 0, edge13Low, p1, q1, swapAxes);
                } else {
                    addTriangle(0, edge23Low, 0, edge13Low, p1, q1, swapAxes);
                    addTriangle(0, edge23Low, p2, q2, p1, q1, swapAxes);
                }
            } else if (p1 >= high) {
                if (p2 >= high) {
                    addTriangle(high, edge23High, high, edge13High, p3, q3, swapAxes);
                } else {
                    addTriangle(high, edge13High, high, edge12High, p3, q3, swapAxes);
                    addTriangle(high, edge12High, p2, q2, p3, q3, swapAxes);
                }
            }

            return false;
        } else {
            return true;
        }
    }

    // Returns the position at which the line starting at start should break.
    private static int measureLines(String text, int font, int start, int maxWidth) {
        // Measures from start word by word. For example, if "AB CD" fits and "AB CD EF" does not,
        // the result is the space before EF. If even the first word overflows, the break falls
        // right after that word.
        int pos = start;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        int breakPos = start;
        int wordStart = start;

        while(width < maxWidth) {
            if (pos != length && text.charAt(pos) != '\n') {
                if (inWord) {
                    if (text.charAt(pos) == ' ') {
                        // At the space that ends a word, addWord is called for the word and width
                        // then grows by Sprite.spacing.
                        buttons[font].addWord(text, wordStart, pos);
                        if ((width += Sprite.spacing) >= maxWidth) {
                            if (breakPos == start) {
                                breakPos = pos;
                            }

                            return breakPos;
                        }

                        breakPos = pos;
                        inWord = false;
                        continue;
                    }

                    ++pos;
                    continue;
                }

                // Each space between words adds advance[3].
                if (text.charAt(pos) == ' ') {
                    width += buttons[font].advance[3];
                    ++pos;
                    continue;
                }

                wordStart = pos;
                inWord = true;
                continue;
            }

            // At the end of the text or at a newline, any pending word is measured. The line
            // breaks here if it fits or if no earlier break exists.
            if (inWord) {
                buttons[font].addWord(text, wordStart, pos);
                width += Sprite.spacing;
            }

            if (width < maxWidth || breakPos == start) {
                breakPos = pos;
            }

            return breakPos;
        }

        return breakPos;
    }

    /**
     * Decodes UTF-8, wraps, and re-encodes; any failure returns null.
     */
    private static byte[] encodeWrapUtf8(byte[] data, int font, int maxWidth) {
        try {
            return wrapString(new String(data, "UTF-8"), font, maxWidth).getBytes("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String wrapString(String text, int font, int maxWidth) {
        // Uppercasing before measuring means widths are taken on the same text that is returned.
        text = text.toUpperCase();
        int start = 0;
        int length = text.length();
        lineCount = 0;

        String wrapped = new String(text);
        while(start < length) {
            int end;
            // When no break is found and the character there is not a newline, the rest of the
            // text becomes one line.
            if ((end = measureLines(text, font, start, maxWidth)) == start && text.charAt(end) != '\n') {
                end = length;
            }

            if (end < length) {
                // The break character (a space or a newline) is replaced by '\n'. The length is
                // unchanged, so positions measured on text stay valid in wrapped.
                wrapped = wrapped.substring(0, end) + '\n' + wrapped.substring(end + 1);
            }

            start = end + 1;
            ++lineCount;
        }

        return wrapped;
    }

    private static void drawFontText(int textId, int font, int x, int y, int anchor) {
        buttons[font].drawText(graphics, DataReader.getText(textId), x, y, anchor);
    }

    private static void drawHudText(int textId, int x, int y) {
        // Always uses font 1 with anchor 3.
        buttons[1].drawText(graphics, DataReader.getText(textId), x, y, 3);
    }

    private static void drawTextAt(String text, int font, int x, int y, int anchor) {
        buttons[font].drawText(graphics, text, x, y, anchor);
    }

    private static void drawTextTop(String text, int x, int y, int anchor) {
        buttons[0].drawText(graphics, text, x, y, anchor);
    }

    /**
     * A decoding failure draws nothing.
     */
    private static void drawUtf8Text(byte[] data, int x, int y, int anchor) {
        try {
            buttons[0].drawText(graphics, new String(data, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
        }
    }

    /**
     * Returns whatever measureText reports, or 0 if decoding fails.
     */
    private static int drawUtf8Width(byte[] data, int font, int x, int y, int anchor) {
        try {
            return buttons[font].measureText(graphics, new String(data, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int drawTextWidth(String text, int font, int x, int y, int anchor) {
        return buttons[font].measureText(graphics, text, x, y, anchor);
    }
}
