/*
 * Runs the game's menus, post-run progress and scripted dialog on an MIDP Canvas, keeping all
 * state in static fields that every static method reads and writes. Menu screens share one
 * pattern: a repaint request in cheatOn or dirty[0] redraws the title and rows, processInput moves
 * the selection held in optionValues and reports activation, and setState switches to another
 * screen. After a run, updateProgress adds earnings to coins, unlocks cost-gated cells, advances
 * bonusProgress and then updates either the shop table or the unlock flags; each unlock is logged
 * through recordEvent. Stage data loaded by loadBlocks feeds loadScript, which installs a record
 * script that updateScript and checkScriptInterrupt step through frame by frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] menuKeyCodes;
    private static int[] horizonOffsets;
    private static int[] frameIds;
    /**
     * Only declared here; no method shown reads or writes it.
     */
    private static int[][][] tileGrid;
    private static int[][] entryNames;
    static final int[][] unitTable;
    private static int slotCount;
    private static boolean needsRedraw;
    static Graphics graphics;
    /**
     * Entries are tested for negative values; a negative entry at index 19 leaves the current menu
     * or aborts a running script.
     */
    static byte[] keyStates;
    private static byte[] bufferBytes;
    private static byte[] bufferRaw;
    static int tickCount;
    static int frameDelta;
    static long elapsedTicks;
    static int screenId;
    private static int lastAction;
    static boolean cheatOn;
    private static boolean exiting;
    private static boolean needsRedraw2;
    private static boolean inputLocked;
    private static Graphics backBuffer;
    private static Image backgroundImage;
    private static boolean canLeave;
    private static Graphics backBuffer2;
    private static byte[] byteFlags;
    /**
     * Index 0 holds the highlighted menu row and index 1 the row from before the latest input
     * step, so the two can be compared after processInput moves the selection.
     */
    private static int[] optionValues;
    private static boolean allowInput;
    /**
     * Index 0 requests a full menu repaint on the next update; index 1 is set when an options row
     * is activated.
     */
    private static boolean[] dirty;
    static byte[] playerState;
    static int gameMode;
    private static int[] checkpointTimes;
    private static boolean isBonusRound;
    static boolean connected;
    static int[] statValues;
    private static String statusText;
    private static int bannerSpeed;
    private static int bannerAlpha;
    private static boolean hasUpdate;
    private static int activeItem;
    /**
     * Only declared here; no method shown uses it.
     */
    private static byte[] saveData;
    private static int[][] dataRowsA;
    /**
     * Indexed [row][col][0]; the stored cost is multiplied by 10000 before it is compared with the
     * running total in updateProgress.
     */
    private static byte[][][] costTable;
    private static byte[][] levelData;
    private static int menuIndex;
    private static int bonusTimer2;
    private static boolean hasBonus;
    private static boolean isPurchase;
    static boolean soundEnabled;
    private static boolean adsDisabled;
    private static int animFrame;
    private static int cursorCol;
    private static int bonusTimer;
    private static byte[][] bonusLevels;
    private static int coins;
    private static int counterC;
    static int cameraX2;
    static int energy;
    private static int powerLevel;
    static Sprite[] sprites;
    private static Sprite[] buttons;
    static int cameraOffset;
    private static int blinkTimer;
    private static int flashTimer;
    static int bestTime;
    static Car player;
    static int goldAmount;
    static int finishDistance;
    /**
     * Five rows of two values, filled by initRandomTable.
     */
    private static int[][] gridCells;
    private static boolean isActive;
    static boolean demoMode;
    private static int lastMouseY;
    private static int dragStartX;
    private static int lineCount;
    private static boolean isLocked;
    private static int[] levelThresholds;
    private static int[][] bonusValues;
    private static int[][] baseValues;
    private static int[][] stepValues;
    /**
     * One row per item type: column 0 is the unlock state (1 unlocked, 2 for row 0 after
     * unlockNewItems), and the other columns are purchase flags set by updateShop.
     */
    private static byte[][] board;
    /**
     * Linear unlock flags that unlockNewItems fills from the first zero entry upward, one or two
     * at a time.
     */
    private static byte[] flagMap;
    /**
     * Per-slot grid of 0/1 flags; a cell flips to 1 once the total in updateProgress reaches its
     * cost and never flips back in the code here.
     */
    private static byte[][][] cellData;
    /**
     * Five event lists of ten slots each, created lazily by recordEvent; -1 marks a free slot and
     * the whole array can be dropped to restart logging.
     */
    private static int[][] cachedLevels;
    private static int rewardMode;
    private static int idleTicks;
    private static int bonusProgress;
    private static int bonusDelta;
    private static int[][] boostTable;
    private static short[] activeSpecs;
    private static short[] lookupSpecs;
    /**
     * Flat stat records of 22 shorts each, read through getStatValue; headData uses the same
     * layout through getItemStat.
     */
    private static short[] bodyData;
    private static short[][] bodyParts;
    private static short[][][] bodyFrames;
    private static short[] headData;
    private static short[][] headParts;
    private static short[][][] headFrames;
    private static int currentStage;
    private static int cursorCol2;
    private static int scriptOpcode;
    /**
     * Offset of the current record in jumpTable; every record is laid out as a length, an opcode
     * and arguments, and the next record starts at offset plus length plus one.
     */
    private static int loopPtr;
    private static short[] dialogIds;
    private static int dialogIndex;
    private static int dialogAnim;
    private static boolean scriptFinished;
    /**
     * Script currently run by updateScript, installed by loadScript; null means no script, which
     * counts as already finished.
     */
    private static short[] jumpTable;
    private static boolean fogEnabled;
    /**
     * Countdown for the dialog line on screen; a negative value means no line is shown.
     */
    private static long lastSaveMillis;
    private static long lastLoadMillis;
    private static boolean audioReady;
    private static boolean shopRewardMode;

    /**
     * Returns the index of the code in the table, or 0 when no entry matches, so any unknown code
     * falls back to the first entry; name must not be null, because equals is called on it.
     */
    private static int indexOfLanguage(String name) {
        String[] langs = { "EN", "FR", "GE", "SP", "IT", "BR", "PT", "TR", "RU", "PL", "SC" };
        if (name == "SP") name = "ES";
        for (int i = 0; i < langs.length; i++) {
            if (name.equals(langs[i])) return i;
        }
        return 0;
    }

    /**
     * Runs a seven-row menu: repaint it when asked, let processInput move the selection and react
     * to activation or to the back key.
     */
    private static void updateMainMenu2() {
        if (cheatOn) {
            // On entry from another screen under these conditions the selection and its previous
            // copy are both reset to row 0.
            if (exiting || needsRedraw2 || inputLocked) {
                optionValues[1] = 0;
                optionValues[0] = 0;
                needsRedraw2 = true;
            }
            dirty[0] = true;
        }
        if (cheatOn || dirty[0]) {
            // && binds tighter than ||, so the backdrop is redrawn when exiting is set, or when
            // needsRedraw2 is set and lastAction is at least 52.
            if (exiting || needsRedraw2 && lastAction >= 52) {
                renderScene();
                drawBackdrop();
            }
            gameFlags(0, 0, 176, 220);
            buttons[0].setFrame(0);
            // Title and rows hang off this base: with a base of 40 the title is drawn at 27 and
            // the rows at 75, 93 and so on down to 183, 18 pixels apart.
            int rowY = calc(7, 0, 2, 1);
            rowY += 17;
            buttons[0].setFrame(0);
            drawFontText(3, 1, 88, rowY - 30, 3);
            buttons[0].setFrame(0);
            rowY += 18;
            for (int i = 0; i < 7; i++) {
                drawMenuItem(rowY, i);
                rowY += 18;
            }
            // Clearing both requests makes the full repaint happen once, until another caller sets
            // one of them again.
            cheatOn = false;
            dirty[0] = false;
        }
        allowInput = optionValues[0] != 1;
        // Saves the selection before processInput can change it, so index 1 holds the row from
        // before this step.
        optionValues[1] = optionValues[0];
        if (processInput(0, horizonOffsets.length, 11, 12, true)) {
            switch(optionValues[0]) {
                case 0: 
                    // The loader runs on its own thread while this update blocks for one second.
                    new Thread(new SplashLoader()).start();
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                    }
                    break;
                case 1: 
                    // Starts track 8 only when nothing is playing and sound is on.
                    if (!DataReader.isPlaying() && soundEnabled) {
                        DataReader.play(8);
                    }
                    if (adsDisabled && !soundEnabled) {
                        DataReader.play(entryNames[playerState[1]][4]);
                    }
                    setState(48);
                    break;
                case 2: 
                    setState(50);
                    break;
                case 3: 
                    setState(60);
                    break;
                case 4: 
                    setState(52);
                    break;
                case 5: 
                    setState(50);
                    break;
                case 6: 
                    setState(50);
                    break;
                default: 
                    break;
            }
        }
        // Back behaves like row 1, including replaying the selected entry's track when ads are
        // disabled and sound is off.
        if (keyStates[19] < 0) {
            if (adsDisabled && !soundEnabled) {
                DataReader.play(entryNames[playerState[1]][4]);
            }
            setState(48);
        }
    }

    /**
     * Runs a three-row options screen whose rows toggle state through toggleOption, with the same
     * repaint, selection and back-key handling as the main menu.
     */
    private static void updateIntro() {
        int lineCount = 0;
        int l = 0;
        if (cheatOn) {
            if (exiting || needsRedraw2 || inputLocked) {
                optionValues[1] = 0;
                optionValues[0] = 0;
                needsRedraw2 = true;
            }
            dirty[0] = true;
        }
        if (cheatOn || dirty[0]) {
            if (exiting || needsRedraw2 && lastAction >= 52) {
                renderScene();
                drawBackdrop();
            }
            gameFlags(0, 0, 176, 220);
            buttons[0].setFrame(0);
            int rowY = calc(3, 0, 2, 1);
            rowY += 17;
            buttons[0].setFrame(0);
            drawFontText(7, 0, 88, rowY - 30, 3);
            buttons[0].setFrame(0);
            rowY += 18;
            for (int i = 0; i < 3; i++) {
                drawMenuItem(rowY, i);
                rowY += 18;
            }
            cheatOn = false;
            dirty[0] = false;
        }
        // The toggle result is stored as the repaint request, so the screen redraws whenever
        // toggleOption reports true.
        if (optionValues[0] == 0) {
            dirty[0] = toggleOption(0);
            // Both branches set isPurchase, so it becomes true whenever row 0 or row 1 is
            // highlighted, whatever the sound and ads flags.
            if (!soundEnabled && !adsDisabled) {
                if (!soundEnabled && !adsDisabled) {
                    isPurchase = true;
                }
            } else {
                isPurchase = true;
            }
        } else if (optionValues[0] == 1) {
            dirty[0] = toggleOption(1);
            if (!soundEnabled && !adsDisabled) {
                if (!soundEnabled && !adsDisabled) {
                    isPurchase = true;
                }
            } else {
                isPurchase = true;
            }
        } else if (optionValues[0] == 2) {
            dirty[0] = toggleOption(2);
        }
        optionValues[1] = optionValues[0];
        if (processInput(0, frameIds.length, 11, 12, true)) {
            switch(optionValues[0]) {
                case 0: 
                case 1: 
                case 2: 
                    dirty[1] = true;
                    break;
                default: 
                    break;
            }
        }
        // Back is ignored during a bonus round; otherwise the current track is stopped before
        // track 9 starts, so two tracks never overlap.
        if (keyStates[19] < 0 && !isBonusRound) {
            setState(49);
            if (DataReader.isPlaying()) {
                DataReader.stop();
            }
            if (!DataReader.isPlaying() && soundEnabled) {
                DataReader.play(9);
            }
        }
    }

    /**
     * Draws one row: a marker left of the highlighted row, then its label from frameIds on screen
     * 60 or from horizonOffsets elsewhere.
     */
    private static void drawMenuItem(int rowY, int slot) {
        if (optionValues[0] == slot) {
            sprites[41].draw(graphics, 17, 10, rowY - 8, 0);
        }
        buttons[0].setFrame(0);
        int num = -1;
        // On screen 60 rows 0 to 2 get a state word chosen by soundEnabled, adsDisabled and
        // hasBonus; every other row keeps num at -1 and draws its label alone.
        if (screenId == 60) {
            if (slot == 0) {
                num = soundEnabled ? 17 : 16;
            }
            if (slot == 1) {
                num = adsDisabled ? 17 : 16;
            } else if (slot == 2) {
                num = hasBonus ? 52 : 53;
            }
        }
        if (num == -1) {
            if (screenId == 60) {
                drawFontText(frameIds[slot], 0, 88, rowY, 3);
            } else {
                drawFontText(horizonOffsets[slot], 0, 88, rowY, 3);
            }
        } else if (screenId == 60) {
            // Joins the label text and the state text with a single space.
            drawTextAt(DataReader.getText(frameIds[slot]) + " " + DataReader.getText(num), 0, 88, rowY, 3);
        } else {
            drawTextAt(DataReader.getText(horizonOffsets[slot]) + " " + DataReader.getText(num), 0, 88, rowY, 3);
        }
    }

    private static void drawVolumeBar() {
        // Passes 100 when isPurchase is set and 0 otherwise.
        DataReader.setFlag(0, isPurchase ? 100 : 0);
    }

    // Reads the image into the buffer, then shifts each row so rows are o pixels apart.
    private static void skewImage(Image image, int[] pixels, int i, int o, int w, int h, int vertSkew, int horizSkew) {
        // vertSkew is the width read and the packed row stride, horizSkew the number of rows;
        // pixels must hold at least o times horizSkew entries.
        image.getRGB(pixels, 0, vertSkew, 0, 0, vertSkew, horizSkew);
        int skew = o - vertSkew;
        int array_shift = skew * horizSkew;
        if (array_shift == 0) return;
        // Rows move bottom-up, because each target lies at a higher index than its source and a
        // top-down pass would overwrite rows not yet moved; with width 4, stride 6 and 3 rows, row
        // 2 moves from 8 to 12 and row 1 from 4 to 6, and each vacated cell is cleared.
        for (int rnd_line = horizSkew - 1; rnd_line >= 0; rnd_line--) {
            array_shift -= skew;
            int linestart = rnd_line * vertSkew;
            for (int column = 0; column < vertSkew; column++) {
                pixels[linestart + array_shift + column] = pixels[linestart + column];
                pixels[linestart + column] = 0;
            }
        }
    }

    /**
     * Plays at most once, because canLeave stays true after the first call that passes the check;
     * any exception from the player is ignored.
     */
    private static void playPendingSound() {
        try {
            if (!canLeave && !DataReader.isPlaying() && !connected) {
                canLeave = true;
                // With hasUpdate the track comes from the activeItem entry, otherwise from the
                // entry selected in playerState[1]; both play only when adsDisabled is set.
                if (hasUpdate) {
                    if (adsDisabled) {
                        DataReader.play(entryNames[activeItem][4]);
                    }
                } else if (adsDisabled) {
                    DataReader.play(entryNames[playerState[1]][4]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks this run's increment from the tables by mode and goldAmount (0 to 2); when no branch
     * matches, the value left from the previous run is added again.
     */
    private static void updateProgress() {
        if (gameMode == 4 && goldAmount == 0) {
            boostTable[0][1] = stepValues[playerState[1]][1];
        } else if (gameMode == 2 && goldAmount < 3) {
            int slot;
            if ((slot = goldAmount) >= 0) {
                boostTable[0][1] = baseValues[gameMode][slot];
            }
        } else if (goldAmount < 3) {
            boostTable[0][1] = baseValues[gameMode][goldAmount];
        }
        cameraX2 += boostTable[0][1];
        // Adds the increment to cameraX2 and that to coins; the comparison total also includes
        // counterC.
        long costRow = (coins += cameraX2) + counterC;
        // Row 0 and column 0 are skipped; with a stored cost of 5, a total of 60000 unlocks the
        // cell because 60000 is at least 50000. Only slot 0 unlocks are logged (kind 3, row in the
        // high 16 bits, column in the low) and counted in bonusTimer.
        for (int slot = 0; slot < slotCount; slot++) {
            for (int row = 1; row < cellData[slot].length; row++) {
                for (int col = 1; col < cellData[slot][row].length; col++) {
                    if (costRow >= costTable[row][col][0] * 10000 && cellData[slot][row][col] == 0) {
                        cellData[slot][row][col] = 1;
                        if (slot == 0) {
                            recordEvent(3, (row << 16) + col);
                            bonusTimer++;
                        }
                    }
                }
            }
        }
        int skinId = bonusProgress;
        bonusDelta = 0;
        // The bonus bar grows only during a bonus round with needsRedraw set and stops exactly at
        // levelThresholds[29], the cap.
        if (isBonusRound && needsRedraw && skinId < levelThresholds[29]) {
            if (gameMode == 4) {
                if (goldAmount == 0) {
                    bonusDelta = stepValues[playerState[1]][0];
                }
            } else if (gameMode == 2) {
                int i = goldAmount;
                bonusDelta = bonusValues[gameMode][i];
            } else if (goldAmount < 3) {
                bonusDelta = bonusValues[gameMode][goldAmount];
            }
            if ((bonusProgress += bonusDelta) >= levelThresholds[29]) {
                bonusProgress = levelThresholds[29];
            }
        }
        // In a bonus round the idle counter resets and the reward goes either to the shop table or
        // to the unlock flags, as recorded in rewardMode.
        if (isBonusRound) {
            idleTicks = 0;
            if (shopRewardMode) {
                rewardMode = 1;
                updateShop();
                return;
            }
            rewardMode = 0;
            unlockNewItems();
        }
    }

    /**
     * Applies the effect chosen by playerState[4]. Type 2 moves one unit from statValues[14] to
     * statValues[15]; type 5 takes a quarter off speed (100 becomes 75); type 0 raises base speed
     * and the four speeds by a tenth with integer division (95 becomes 104).
     */
    static void applyBonus() {
        if (playerState[4] == 3) {
            powerLevel = 4096;
            energy = 4096;
            return;
        }
        if (playerState[4] == 2) {
            cameraX2--;
            statValues[14]--;
            statValues[15]++;
            return;
        }
        if (playerState[4] == 4) {
            // Only raises the mode, so repeated calls start the scroll once.
            if (player.mode < 2) {
                player.mode = 2;
                cameraOffset = 100;
                startScroll(6144, 0, 1, 2);
            }
        } else if (playerState[4] == 5) {
            player.speed -= player.speed >> 2;
        } else if (playerState[4] == 0) {
            player.baseSpeed += player.baseSpeed / 10;
            for (int i = 0; i < 4; i++) player.speeds[i] += player.speeds[i] / 10;
        }
    }

    /**
     * True when any item row has a nonzero entry in column 1.
     */
    private static boolean anyItemOwned() {
        for (int i = 0; i < board.length; i++) if (board[i][1] != 0) return true;
        return false;
    }

    /**
     * Unlocks every still-locked item listed for the current stage and logs each one as kind 0;
     * returns the last id unlocked, or -1 when none.
     */
    private static int unlockNewItems() {
        short unlocked = -1;
        int unit = 0;
        short[] items;
        int stage = currentStage;
        if ((items = bodyParts[stage]) != null) {
            for (int i = 0; i < items.length; i++) {
                short id = items[i];
                if (board[id][0] == 0) {
                    board[id][0] = 1;
                    recordEvent(0, id);
                    unlocked = id;
                    if (id != 4) {
                        // The search stops with unit one below the first free flag and the
                        // pre-increment lands on it: with flags {1,1,0,0} p is 2, unit becomes 1
                        // and index 2 is set; ids below 3 also set index 3. Each flag is logged as
                        // kind 2 and adds 4 to bonusTimer.
                        for (int p = 0; p < flagMap.length; p++) if (flagMap[p] == 0) {
                            unit = p - 1;
                            break;
                        }
                        flagMap[++unit] = 1;
                        recordEvent(2, unit);
                        bonusTimer += 4;
                        if (id < 3) {
                            flagMap[++unit] = 1;
                            recordEvent(2, unit);
                            bonusTimer += 4;
                        }
                    }
                }
            }
        } else if (currentStage == 6 && flagMap[flagMap.length - 2] == 0 && flagMap[flagMap.length - 1] == 0) {
            // The log is dropped first, so afterwards it holds only the two final flags set here.
            cachedLevels = null;
            flagMap[unit = flagMap.length - 2] = 1;
            recordEvent(2, unit);
            bonusTimer += 4;
            flagMap[unit = flagMap.length - 1] = 1;
            recordEvent(2, unit);
            bonusTimer += 4;
        }
        // Row 0 is always left in state 2 with column 1 set, whatever else was unlocked.
        board[0][0] = 2;
        if (board[0][1] == 0) {
            board[0][1] = 1;
        }
        return unlocked;
    }

    /**
     * Counts the nonzero entries in one item row.
     */
    private static int countOwned(int unit) {
        int count = 0;
        for (int k = 0; k < board[unit].length; k++) if (board[unit][k] != 0) count++;
        return count;
    }

    /**
     * Marks purchases for the current reward. For playerState[2] == 3 the list comes from
     * bodyParts and the column is always 4; otherwise the column is the spec minus blinkTimer
     * times 4, so spec 9 with blinkTimer 2 lands in column 1.
     */
    private static void updateShop() {
        if (playerState[2] == 3) {
            activeSpecs = bodyParts[blinkTimer];
        } else {
            activeSpecs = headParts[currentStage];
        }
        int type = blinkTimer;
        if (activeSpecs != null) {
            for (int i = 0; i < activeSpecs.length; i++) {
                int slot;
                if (playerState[2] != 3) slot = activeSpecs[i] - (blinkTimer << 2); else slot = 4;
                if (board[type][slot] == 0) {
                    board[type][slot] = 1;
                    int level;
                    // The logged level is the lowest set bit of stat 7 of the matching record,
                    // packed under the type in the high 16 bits.
                    if (playerState[2] == 3) level = lowestSetBit(getStatValue(activeSpecs[i] - 1, 7)); else level = lowestSetBit(getItemStat(activeSpecs[i], 7));
                    recordEvent(1, (type << 16) + level);
                }
            }
        } else if (blinkTimer == 6 && board[type][4] == 0) {
            board[type][4] = 1;
            recordEvent(1, (type << 16) + 5);
        }
    }

    /**
     * Returns the first index 1 to 29 whose threshold exceeds the points, or 30 when none does;
     * with thresholds 100, 250, 500 at indexes 1 to 3, 300 points give 3.
     */
    private static int levelForScore(int points) {
        int level = 30;
        for (int i = 1; i < 30; i++) if (points < levelThresholds[i]) {
            level = i;
            break;
        }
        return level;
    }

    /**
     * Stores the value in the first free slot of list kind (0 to 4); when all ten slots are taken
     * the value is dropped.
     */
    private static void recordEvent(int kind, int value) {
        if (cachedLevels == null) cachedLevels = new int[5][];
        if (cachedLevels[kind] == null) {
            cachedLevels[kind] = new int[10];
            for (int i = 0; i < cachedLevels[kind].length; i++) cachedLevels[kind][i] = -1;
        }
        for (int i = 0; i < cachedLevels[kind].length; i++) if (cachedLevels[kind][i] == -1) {
            cachedLevels[kind][i] = value;
            return;
        }
    }

    /**
     * Reads count blocks from DataReader: 22 stat values, an optional extras list, then five
     * layers of signed 16-bit values. flat must hold count times 22 entries, and extras and every
     * grid[blk] must already exist.
     */
    private static void loadBlocks(int count, short[] flat, short[][] extras, short[][][] grid) {
        for (int blk = 0; blk < count; blk++) {
            for (int col = 0; col < 22; col++) {
                // Columns 0, 7, 9, 11 and 12 to 21 are read as full values, the rest as signed
                // bytes; col is always below 22, so the remainder equals col.
                if (col % 22 == 0 || col % 22 == 7 || col % 22 == 9 || col % 22 == 11 || col % 22 >= 12) flat[col + blk * 22] = (short)readSafeValue(); else flat[col + blk * 22] = (short)readSignedByte();
            }
            int extraCount;
            // A failed read returns -1 and a length of zero or below leaves the entry unset.
            if ((extraCount = readSafeLength()) > 0) {
                extras[blk] = new short[extraCount];
                for (int k = 0; k < extraCount; k++) {
                    extras[blk][k] = (short)readSafeValue();
                }
            }
            for (int layer = 0; layer < 5; ++layer) {
                int innerCount;
                if ((innerCount = readSafeLength()) > 0) grid[blk][layer] = new short[innerCount];
                for (int k = 0; k < innerCount; ++k) {
                    short[] arr = grid[blk][layer];
                    int idx = k;
                    int raw;
                    int signed;
                    // Two's complement on 16 bits: raw 0xFFFE gives -((1)+1) = -2, while raw
                    // 0x0005 stays 5.
                    if (((raw = readSafeValue()) & 0x8000) >> 15 == 1) signed = -((~raw & 0x7fff) + 1); else signed = raw & 0x7fff;
                    arr[idx] = (short) signed;
                }
            }
        }
    }

    /**
     * Field j of record i in the 22-wide bodyData array.
     */
    private static int getStatValue(int i, int j) {
        return bodyData[i * 22 + j];
    }

    /**
     * Field statKind of record itemType in the 22-wide headData array.
     */
    private static int getItemStat(int itemType, int statKind) {
        return headData[itemType * 22 + statKind];
    }

    private static void updateScript() {
        if (jumpTable == null) {
            scriptFinished = true;
        } else {
            int p = loopPtr;
            int replay = -1;
            // For cursorCol2 2, scans forward for opcode 9 records; when the player's lap and
            // track position equal the two values stored at loopPtr+2 and loopPtr+3, execution
            // jumps past the found record. The jump only moves forward.
            if (cursorCol2 == 2) {
                while (p < jumpTable.length) {
                    scriptOpcode = jumpTable[p + 1];
                    p += jumpTable[p] + 1;
                    if (scriptOpcode != 9) continue;
                    short lap = jumpTable[loopPtr + 2];
                    short pos = jumpTable[loopPtr + 3];
                    if (player.lapNo == lap && player.trackPos == pos) {
                        replay = p;
                        break;
                    }
                }
                if (replay > loopPtr) loopPtr = replay;
            }
            // Runs records until opcode 9 or until a record clears fogEnabled. Opcode 2 loads the
            // speaker ids, opcode 8 sets the line duration, where zero turns auto-advance off.
            while (loopPtr < jumpTable.length && fogEnabled && (scriptOpcode = jumpTable[loopPtr + 1]) != 9) {
                switch(scriptOpcode) {
                    case 2: 
                        dialogIds = new short[jumpTable[loopPtr] - 1];
                        System.arraycopy(jumpTable, loopPtr + 2, dialogIds, 0, jumpTable[loopPtr] - 1);
                        break;
                    case 3: 
                        // Opcode 3 shows one line: it starts the countdown from the opcode 8
                        // duration, picks the text and the name entry, and stops the loop.
                        lastSaveMillis = lastLoadMillis;
                        dialogIndex = jumpTable[loopPtr + 4];
                        short id = dialogIds[jumpTable[loopPtr + 2]];
                        dialogAnim = lookupSpecs[id << 2];
                        fogEnabled = false;
                        break;
                    case 8: 
                        lastSaveMillis = jumpTable[loopPtr + 2];
                        lastLoadMillis = jumpTable[loopPtr + 2];
                        if (lastSaveMillis == 0L) {
                            audioReady = false;
                            break;
                        }
                        audioReady = true;
                        break;
                    default: 
                        break;
                }
                // The pointer advances only while execution continues, so a shown line keeps
                // loopPtr on its own record.
                if (fogEnabled) loopPtr += jumpTable[loopPtr] + 1;
            }
        }
        // The dialog is drawn only while a line is counting down and isActive is set; the second
        // speaker is drawn at the right edge only when it differs from the first.
        if (lastSaveMillis >= 0L && isActive) {
            int fontW = sprites[43].frameWidth(10);
            drawScreen(false);
            int id_lines = sprites[43].frameHeight(dialogIds[0]);
            sprites[43].draw(graphics, dialogIds[0], 10, 110 - id_lines - 5, 0);
            if (dialogIds[0] != dialogIds[1]) {
                id_lines = sprites[43].frameHeight(dialogIds[1]);
                sprites[43].draw(graphics, dialogIds[1], 166, 110 - id_lines - 5, 1);
            }
            drawPanel(0, 95, 176, 110, 0);
            buttons[0].setFrame(0);
            drawFontText(dialogAnim, 0, 88, 105, 3);
            buttons[0].setFrame(0);
            drawSoftKeys(DataReader.getText(157), DataReader.getText(158));
            String wrappedString = wrapString(DataReader.getText(dialogIndex), 0, fontW);
            // With more than seven lines the text is drawn in a scrolling box, otherwise as one
            // centered block.
            if (lineCount > 7) drawScrollingText(wrappedString, 9, 112, 83, 158); else drawTextWidth(wrappedString, 0, 88, 160, 3);
        }
    }

    /**
     * Installs the script for a stage and car type and resets the interpreter so no line is shown.
     * Head scripts are indexed stage times 4 plus flashTimer.
     */
    private static void loadScript(int stageIndex, int carType, boolean isHeads) {
        short[] code;
        if (!isHeads) {
            code = bodyFrames[stageIndex][carType];
        } else {
            int idx = (stageIndex << 2) + flashTimer;
            code = headFrames[idx][carType];
        }
        jumpTable = code;
        cursorCol2 = carType;
        loopPtr = 0;
        scriptOpcode = 0;
        scriptFinished = false;
        fogEnabled = true;
        lastSaveMillis = -1L;
        lastLoadMillis = 0L;
        audioReady = false;
        if (!isLocked) needsRedraw = true; else needsRedraw = false;
        // The mode is the lowest set bit of stat 7, and stats 12 to 15 give the checkpoint times.
        gameMode = lowestSetBit(getStageValue(stageIndex, flashTimer, 7, isHeads));
        checkpointTimes[0] = getStageValue(stageIndex, flashTimer, 12, isHeads);
        checkpointTimes[1] = getStageValue(stageIndex, flashTimer, 13, isHeads);
        checkpointTimes[2] = getStageValue(stageIndex, flashTimer, 14, isHeads);
        checkpointTimes[3] = getStageValue(stageIndex, flashTimer, 15, isHeads);
        // Timed modes store seconds and are scaled to milliseconds, so 45 becomes 45000; mode 7
        // scales only the fourth time.
        if (gameMode == 2 || gameMode == 3 || gameMode == 5) {
            checkpointTimes[0] *= 1000;
            checkpointTimes[1] *= 1000;
            checkpointTimes[2] *= 1000;
        }
        if (gameMode == 3 || gameMode == 2 || gameMode == 5 || gameMode == 7) checkpointTimes[3] *= 1000;
        bestTime = getStageValue(stageIndex, flashTimer, 10, isHeads);
        // The value is discarded; for body stages the call still writes currentStage.
        getStageValue(stageIndex, flashTimer, 8, isHeads);
        finishDistance = getStageValue(stageIndex, flashTimer, 4, isHeads);
        if (demoMode || gameMode == 5) finishDistance = 100;
    }

    /**
     * Body stages use i directly; head stages combine both indexes as i times 4 plus j.
     */
    private static void selectStage(int i, int j, boolean flag) {
        if (!flag) currentStage = i; else currentStage = (i << 2) + j;
    }

    /**
     * Reading a body stat also records that stage as currentStage.
     */
    private static int getStageValue(int stage, int type, int stat, boolean isHeads) {
        if (!isHeads) {
            currentStage = stage;
            return getStatValue(stage, stat);
        }
        return getItemStat((stage << 2) + type, stat);
    }

    /**
     * No script counts as done. The back key aborts: it hides the line, marks the script finished
     * and requests a menu repaint through cheatOn.
     */
    private static boolean isScriptDone() {
        if (jumpTable == null) return true;
        if (keyStates[19] < 0) {
            lastSaveMillis = -1L;
            scriptFinished = true;
            cheatOn = true;
            return true;
        }
        return scriptFinished;
    }

    /**
     * Returns true when the line on screen should be dismissed, either by a key while auto-advance
     * is off or by the countdown running out.
     */
    private static boolean checkScriptInterrupt() {
        if (jumpTable == null) return false;
        if ((keyStates[19] < 0 || keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0 || keyStates[18] < 0) && !audioReady) {
            isActive = true;
            dragStartX = 0;
            lastMouseY = 0;
            // On the last record a key finishes the script; otherwise, while a line is shown, the
            // key hides it and resumes execution.
            if (loopPtr + jumpTable[loopPtr] + 1 > jumpTable.length - 1) {
                scriptFinished = true;
                fogEnabled = true;
                lastSaveMillis = -1L;
            } else if (scriptOpcode == 3) {
                lastSaveMillis = -1L;
                fogEnabled = true;
                return true;
            }
        }
        if (audioReady && lastSaveMillis < 0L) {
            fogEnabled = true;
            lastSaveMillis = -1L;
            isActive = true;
            dragStartX = 0;
            lastMouseY = 0;
            return true;
        }
        // Counts down by the frame time only while a line is shown with auto-advance on.
        if (audioReady && scriptOpcode == 3) lastSaveMillis -= frameDelta;
        return false;
    }

    /**
     * Any read failure, including end of data, becomes -1; readSafeLength and readSafeValue follow
     * the same rule.
     */
    private static int readSafeInt() {
        try {
            return DataReader.readInt();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readSafeLength() {
        try {
            return DataReader.readLength();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readSafeValue() {
        try {
            return DataReader.readValue();
        } catch (Exception e) {
            return -1;
        }
    }

    // Interprets the low byte as a two's complement value.
    private static int readSignedByte() {
        // 0xF0 gives -((0x0F)+1) = -16 and 0x05 stays 5; a failed read of -1 yields -1.
        int flipped;
        if (((flipped = readSafeInt()) & 0x80) >> 7 == 1) flipped = -((~flipped & 0x7f) + 1); else flipped &= 0x7f;
        return flipped;
    }

    /**
     * Fills five rows with a random pair from DataReader.randomInt, using the bounds 0 to 2048 and
     * 0 to 50.
     */
    private static void initRandomTable() {
        for (int i = 0; i < 5; i++) {
            gridCells[i][0] = DataReader.randomInt(0, 2048);
            gridCells[i][1] = DataReader.randomInt(0, 50);
        }
    }

    /**
     * Scales by 3.6 with hasBonus or by 2.237 otherwise, then divides by 4096 through the shift:
     * 4096 maps to 3 or 2. Inputs should stay below about 960000 in magnitude so the product fits
     * in an int.
     */
    static final int scaleToScreen(int value) {
        if (value == 0) return 0;
        int result;
        if (hasBonus) result = value * 36 / 10 >> 12; else result = value * 2237 / 1000 >> 12;
        return result;
    }
}
