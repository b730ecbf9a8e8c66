/*
 * Draws and drives three menu screens of a game on a Java ME Canvas, with all state held in static
 * fields shared across calls. drawScrollList paints a four-row stats panel, using drawProgressBar
 * for each bar, above a wrapping strip of five slots. updateSelection paints a row of five entries
 * for one group, some locked, and turns a confirm into a stage choice. updateMenuInput paints
 * three rows of choices and moves focus and values with keys, or picks random values. Each screen
 * keys off needsRedraw2 and the per-level dirty flags: when set, the panel is redrawn inside
 * pushGraphics/popGraphics and the flag is cleared, so later frames repaint only the changing
 * parts. keyStates entries below zero count as presses.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Every field and method is static, so all canvases share one set of menu state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] activeItems;
    private static int[] itemIds;
    private static int[] colBuffer;
    private static byte[][] cellTypes;
    private static int[][] iconFrames;
    private static int cursorIndex;
    private static int[][][] tileGrid;
    private static int[][] entryNames;
    /**
     * Number of cells; read by code outside these methods.
     */
    static final int cellCount;
    static final int[][] unitTable;
    private static int slotCount;
    private static int[] palette;
    private static int[] yCoords;
    private static boolean arrowsHidden;
    private static boolean needsRedraw;
    static Graphics graphics;
    /**
     * Per-key input states indexed by key number; a negative entry is handled as a press in every
     * check here.
     */
    static byte[] keyStates;
    static int tickCount;
    static int frameDelta;
    /**
     * Current screen number; 31 and 32 are two forms of the stats screen, and 35 forces the
     * requirement label in updateSelection.
     */
    static int screenId;
    private static int lastAction;
    private static byte currentLevel2;
    /**
     * Forces a full redraw and, in updateSelection and updateMenuInput, a reset or random choice
     * of the selection.
     */
    private static boolean needsRedraw2;
    /**
     * Set on every updateMenuInput call before the body is tested, so that body always draws.
     */
    private static boolean dirty2;
    private static int variant;
    private static Sprite[] iconSprites;
    private static byte[] byteFlags;
    /**
     * Selection values indexed by currentLevel; slots 1, 2 and 3 hold the three rows of
     * updateMenuInput, and slot currentLevel-1 is the parent choice in updateSelection.
     */
    private static int[] optionValues;
    /**
     * Per-level flag that asks for the panel of that level to be redrawn once.
     */
    private static boolean[] dirty;
    /**
     * Focused level or row; also indexes optionValues and dirty, and stays between 1 and 3 in
     * updateMenuInput.
     */
    private static int currentLevel;
    /**
     * Shared game choices: [0] level index, [1] group, [2] chosen cell, [4] cell type or third-row
     * value.
     */
    static byte[] playerState;
    static int gameMode;
    private static int[] bufferA;
    private static int[] costsB;
    private static byte[] saveData;
    private static byte[] header;
    private static int[] hitPoints;
    private static int[] colLimits;
    private static byte[][] levelData;
    private static byte[] equipped;
    /**
     * Per-level base values for the four stats; each bar is measured against one of these.
     */
    private static short[][] frameBounds;
    private static int bonusTimer;
    private static boolean hasBonus;
    static boolean soundEnabled;
    private static byte[][] bonusLevels;
    private static byte[][][] animFrames;
    static Sprite[] sprites;
    private static Sprite[] buttons;
    private static String[] labelTexts;
    /**
     * Holds a group index, not a time: updateSelection reads it as the row of board to show.
     */
    private static int blinkTimer;
    private static int flashTimer;
    private static int[] damageTable;
    private static boolean isActive;
    private static boolean menuChanged;
    private static int[] bonusPercent;
    private static boolean exitRequested;
    /**
     * Forces the stats panel to redraw once; drawScrollList clears it at the end of every call.
     */
    private static boolean checkoutOpen;
    /**
     * Extra x offset of the slot strip; drawScrollList sets it to 0 on a full redraw.
     */
    private static int scrollOffset;
    private static boolean isLocked;
    private static int inputX;
    private static int inputY;
    private static int inputDelta;
    /**
     * The three row offsets of updateMenuInput; key handling sets them to 32 or -32, but each call
     * zeroes them before drawing.
     */
    private static int mapOffsetX;
    private static int mapWidth;
    private static int mapHeight;
    private static int[][] costTable3;
    /**
     * Lock table: a zero marks a locked entry, and a row whose first byte is not above 0 counts as
     * a locked group.
     */
    private static byte[][] board;
    private static byte[][][] cellData;
    /**
     * True when the chosen cell is below 4.
     */
    private static boolean completed;

    /**
     * Draws the stats screen. The full panel of four labelled rows is drawn only on a forced
     * redraw, the unit sprite when its level is dirty, and the strip of five slots centred on
     * centre, an index into costsB and bufferA.
     */
    private static void drawScrollList(final int centre) {
        final byte levelIndex = GameCanvas.playerState[0];
        // Without a forced redraw the panel from an earlier frame is kept and only the strip below
        // is refreshed.
        if (GameCanvas.needsRedraw2 || GameCanvas.checkoutOpen) {
            pushGraphics();
            final int scrollOffset = 0;
            GameCanvas.scrollOffset = scrollOffset;
            // Screen 31 shows both soft key labels; screen 32 shows the title with none.
            if (GameCanvas.screenId == 31) {
                drawDialog(DataReader.getString(142), DataReader.getString(2), DataReader.getString(1), true);
            }
            else {
                drawDialog(DataReader.getString(142), null, null, true);
            }
            final short[] bounds = GameCanvas.frameBounds[GameCanvas.playerState[0]];
            // Both arrays are passed to computeStats before the row loop reads them through
            // scaleValue, so this order must stay.
            computeStats(GameCanvas.colLimits, GameCanvas.equipped);
            computeStats(GameCanvas.hitPoints, GameCanvas.levelData[GameCanvas.playerState[0]]);
            // Rows sit 14 px apart from y 90, so the four rows land at 90, 104, 118 and 132.
            int rowY = 90;
            for (int row = 0; row < 4; ++row) {
                GameCanvas.buttons[0].setFrame(0);
                int labelId = LabelIds.ids[row];
                // Row 2 takes label 186 in place of its table label when there is no bonus.
                if (row == 2 && !GameCanvas.hasBonus) {
                    labelId = 186;
                }
                // Variant 1 puts a space before the colon.
                if (GameCanvas.variant == 1) {
                    drawTextTop(String.valueOf(DataReader.getString(labelId)) + " :", 65, rowY, 24);
                }
                else {
                    drawTextTop(String.valueOf(DataReader.getString(labelId)) + ":", 65, rowY, 24);
                }
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 16, 67, rowY, 0);
                // Bars and numbers appear only on screen 31; screen 32 shows labels and frames
                // alone.
                if (GameCanvas.screenId == 31) {
                    // The same bound and row number scale both arrays, so hitVal and colVal are
                    // comparable and the bar shows the change between them.
                    final int hitVal = scaleValue(bounds[row], row + 1, GameCanvas.hitPoints);
                    final int colVal = scaleValue(bounds[row], row + 1, GameCanvas.colLimits);
                    drawProgressBar(hitVal, colVal, row, 67, rowY);
                    if (row == 0) {
                        // The bonus state picks both the unit string, 21 or 22, and whether the
                        // value is converted.
                        final int unitKey = GameCanvas.hasBonus ? 21 : 22;
                        // Without a bonus the value is scaled by 1000/1609 in integer steps: 3218
                        // gives 2000, and anything below 2 gives 0.
                        final int displayVal = GameCanvas.hasBonus ? colVal : (colVal * 1000 / 1609);
                        drawTextTop(String.valueOf(displayVal) + " " + DataReader.getString(unitKey), 120, rowY, 20);
                        if (hitVal != colVal) {
                            GameCanvas.buttons[0].setFrame(0);
                            drawTextTop(String.valueOf(colVal) + "", 120, rowY, 20);
                        }
                    }
                    else if (row == 2) {
                        // Row 2 shows one decimal place: 57 becomes "5.7".
                        final String valueText = String.valueOf(colVal / 10) + "." + (colVal % 10);
                        // The unit string is row + 22, so row 2 uses string 24.
                        drawTextTop(String.valueOf(valueText) + " " + DataReader.getString(row + 22), 120, rowY, 20);
                        if (hitVal != colVal) {
                            GameCanvas.buttons[0].setFrame(0);
                            drawTextTop(valueText, 120, rowY, 20);
                        }
                    }
                    else {
                        // Rows 1 and 3 divide by 100 for two decimal places: 1234 becomes "12.34".
                        final String valueText = String.valueOf(colVal / 100) + "." + (colVal % 100);
                        drawTextTop(String.valueOf(valueText) + " " + DataReader.getString(row + 22), 120, rowY, 20);
                        if (hitVal != colVal) {
                            GameCanvas.buttons[0].setFrame(0);
                            drawTextTop(String.valueOf(colVal) + "", 120, rowY, 20);
                        }
                    }
                }
                rowY += 14;
            }
            popGraphics();
        }
        // The unit sprite, chosen by unitTable[levelIndex][2] and shown at frame equipped[0], is
        // redrawn on a full redraw or when screen 32 marks this level dirty.
        if ((GameCanvas.dirty[GameCanvas.currentLevel] && GameCanvas.screenId == 32) || GameCanvas.needsRedraw2) {
            pushGraphics();
            final int spriteId = GameCanvas.unitTable[levelIndex][2];
            GameCanvas.sprites[spriteId].setFrame(GameCanvas.equipped[0]);
            GameCanvas.sprites[spriteId].draw(GameCanvas.graphics, 0, 110, 183, 0);
            popGraphics();
        }
        if (GameCanvas.screenId == 32 && (GameCanvas.dirty[GameCanvas.currentLevel] || GameCanvas.needsRedraw2)) {
            pushGraphics();
        }
        else {
            // In every case that does not take the branch above, the background is restored before
            // the strip is drawn.
            drawBackground2();
        }
        // The strip covers positions centre-2 to centre+2; slot x starts at 18 and steps 32, so
        // the five slots sit at 18, 50, 82, 114 and 146.
        if (GameCanvas.screenId != 32 || GameCanvas.needsRedraw2 || GameCanvas.checkoutOpen) {
            final int count = GameCanvas.costsB.length;
            int slotX = 18 + GameCanvas.scrollOffset;
            final int start;
            int pos = start = centre - 2;
            while (pos < start + 5) {
                // Adding count before the modulo wraps negative positions: with count 6 and centre
                // 0, positions -2..2 map to 4, 5, 0, 1, 2.
                final int idx = (count + pos) % count;
                if (GameCanvas.screenId == 31) {
                    final int xOff = GameCanvas.costsB[idx];
                    // The middle slot, which is centre itself, uses the next frame after its
                    // costsB value to mark it.
                    if (pos == start + 2) {
                        GameCanvas.sprites[27].draw(GameCanvas.graphics, xOff + 1, slotX, 25, 0);
                    }
                    else {
                        GameCanvas.sprites[27].draw(GameCanvas.graphics, xOff, slotX, 25, 0);
                    }
                    // Slot 0 never gets a marker. For others, the first column from 1 with value 1
                    // shows a marker that is on for 5 ticks and off for 5, and the break draws it
                    // once.
                    if (idx >= 1) {
                        for (int col = 1; col < GameCanvas.cellData[levelIndex][idx].length; ++col) {
                            if (GameCanvas.cellData[levelIndex][idx][col] == 1 && GameCanvas.tickCount % 10 < 5 && GameCanvas.screenId == 31) {
                                GameCanvas.sprites[27].draw(GameCanvas.graphics, 33 + GameCanvas.variant, slotX + 2, 22, 0);
                                break;
                            }
                        }
                    }
                }
                slotX += 32;
                ++pos;
            }
            GameCanvas.buttons[2].setFrame(0);
            if (GameCanvas.screenId == 31) {
                // The centre entry's name comes from bufferA, with cursor arrows at x 14 and 164
                // unless arrowsHidden is set.
                drawTextAt(DataReader.getString(GameCanvas.bufferA[centre]), 0, 95, 70, 17);
                drawCursor(false, 14, 68, !GameCanvas.arrowsHidden, -1);
                drawCursor(true, 164, 68, !GameCanvas.arrowsHidden, -1);
            }
        }
        // checkoutOpen is always cleared, so a forced redraw happens once; the level's dirty flag
        // is cleared only on screen 31.
        final boolean cleared = false;
        GameCanvas.checkoutOpen = cleared;
        if (GameCanvas.screenId == 31) {
            GameCanvas.dirty[GameCanvas.currentLevel] = cleared;
        }
    }

    private static void drawProgressBar(final int valA, final int valB, final int index, final int x, final int y) {
        // full is the stat bound raised by bonusPercent times header as a percentage: bound 200,
        // percent 10, header 2 gives 200*120/100 = 240. It is the divisor below, so it must not be
        // 0.
        final int full = GameCanvas.frameBounds[GameCanvas.playerState[0]][index] * (100 + GameCanvas.bonusPercent[index + 1] * GameCanvas.header[index + 1]) / 100;
        int fillA;
        int fillB;
        int fillColor;
        // The fills are put in order so the segment always runs from the smaller to the larger.
        // The colour is 0x00C800 when the value rises and 0xFF0000 when it falls. Row 2 is
        // measured as full minus the value, which swaps both the direction and the colours.
        if (valA < valB) {
            // Example with full 240, row 0, valA 120 and valB 180: fillA = 41*120/240 = 20 and
            // fillB = 7380/240 = 30, so green runs from x 87 to 97 and grey from 97 to 108.
            fillA = 41 * ((index == 2) ? (full - valA) : valA) / full;
            fillB = 41 * ((index == 2) ? (full - valB) : valB) / full;
            fillColor = ((index == 2) ? 16711680 : 51200);
        }
        else {
            fillA = 41 * ((index == 2) ? (full - valB) : valB) / full;
            fillB = 41 * ((index == 2) ? (full - valA) : valA) / full;
            fillColor = ((index == 2) ? 51200 : 16711680);
        }
        final int xA = fillA + 67;
        final int xB = fillB + 67;
        // t runs 2..4 and d runs 2, 1, 0, so each lower line starts one pixel further left and the
        // bar edge slants.
        for (int t = 2; t < 5; ++t) {
            final int d = 4 - t;
            // The light grey 0xF0F0F0 remainder is drawn only while the larger fill ends short of
            // x 108.
            if (xB < 108) {
                GameCanvas.graphics.setColor(15790320);
                Sprite.drawLine(GameCanvas.graphics, xB + d, y + t, d + 108, y + t);
            }
            // The inverted row 2 fills only when fillB < fillA, the others only when fillA <
            // fillB; equal values draw no coloured segment.
            if (index == 2) {
                if (fillB < fillA) {
                    GameCanvas.graphics.setColor(fillColor);
                    Sprite.drawLine(GameCanvas.graphics, xA + d, y + t, xB + d, y + t);
                }
            }
            else if (fillA < fillB) {
                GameCanvas.graphics.setColor(fillColor);
                Sprite.drawLine(GameCanvas.graphics, xA + d, y + t, xB + d, y + t);
            }
        }
    }

    /**
     * Runs the entry screen for one group: five cells in a row, each locked where
     * board[group][slot] is 0, with blinking highlight, lock overlays, labels and three
     * indicators. A confirm on an unlocked cell stores the choice and starts the stage.
     */
    private static void updateSelection() {
        GameCanvas.arrowsHidden = false;
        GameCanvas.exitRequested = false;
        // The cell selection in optionValues[2] is copied into playerState[2] on every call.
        if (GameCanvas.playerState[2] != GameCanvas.optionValues[2]) {
            GameCanvas.playerState[2] = (byte)GameCanvas.optionValues[2];
        }
        GameCanvas.menuChanged = true;
        if (GameCanvas.needsRedraw2) {
            // After one of these five actions, a forced redraw jumps to the last unlocked entry;
            // any other action resets the cursor to 0.
            if (GameCanvas.lastAction == 37 || GameCanvas.lastAction == 39 || GameCanvas.lastAction == 44 || GameCanvas.lastAction == 43 || GameCanvas.lastAction == 41) {
                // select the last unlocked row, then the last unlocked entry in it
                final int[] rowTarget = GameCanvas.optionValues;
                final int rowSlot = 1;
                int lastRow = 0;
                search:
                for (int i = 0; i < GameCanvas.board.length; ++i) {
                    for (int j = 0; j < GameCanvas.board[i].length; ++j) {
                        if (GameCanvas.board[i][j] == 0) {
                            lastRow = ((j == 0) ? (i - 1) : i);
                            break search;
                        }
                        if (GameCanvas.board.length - 1 == i && GameCanvas.board[i].length - 1 == j) {
                            lastRow = i;
                            break search;
                        }
                    }
                }
                rowTarget[rowSlot] = lastRow;
                final int[] colTarget = GameCanvas.optionValues;
                final int colSlot = 2;
                int lastCol = 0;
                // Picks the index before the first zero in that row, except that a nonzero column
                // 4 gives 4 at once. [1,1,1,0,0] gives 2.
                for (int k = 0; k < GameCanvas.board[GameCanvas.optionValues[1]].length; ++k) {
                    if (GameCanvas.board[GameCanvas.optionValues[1]][k] == 0) {
                        lastCol = k - 1;
                        break;
                    }
                    if (GameCanvas.board[GameCanvas.optionValues[1]][4] != 0) {
                        lastCol = 4;
                        break;
                    }
                }
                colTarget[colSlot] = lastCol;
                // The row becomes both the stored group and blinkTimer, which the drawing below
                // uses as its row index.
                GameCanvas.playerState[1] = (byte)GameCanvas.optionValues[1];
                GameCanvas.blinkTimer = GameCanvas.optionValues[1];
            }
            else {
                GameCanvas.optionValues[GameCanvas.currentLevel] = 0;
            }
        }
        final int cell = GameCanvas.optionValues[GameCanvas.currentLevel];
        final byte group = GameCanvas.playerState[1];
        // The panel title, name, colour, icon, damage frame and description all come from the
        // parent choice at optionValues[currentLevel-1], so currentLevel must be at least 1 here.
        if (GameCanvas.needsRedraw2 || GameCanvas.dirty[GameCanvas.currentLevel]) {
            pushGraphics();
            drawDialog(DataReader.getString(140), DataReader.getString(2), DataReader.getString(1), true);
            GameCanvas.buttons[0].setFrame(1);
            drawFontText(355 + GameCanvas.optionValues[GameCanvas.currentLevel - 1], 0, 5, 8, 6);
            GameCanvas.graphics.setColor(LayoutConsts.colors[styleIndex(GameCanvas.optionValues[GameCanvas.currentLevel - 1])]);
            GameCanvas.iconSprites[styleIndex(GameCanvas.optionValues[GameCanvas.currentLevel - 1])].drawAt(GameCanvas.graphics, 0, 97, 95, 0);
            // The damage frame is looked up twice: cellTypes gives the type of the parent and
            // cell, and damageTable maps that type to a frame of sprite 43.
            GameCanvas.sprites[43].draw(GameCanvas.graphics, GameCanvas.damageTable[GameCanvas.cellTypes[GameCanvas.optionValues[GameCanvas.currentLevel - 1]][GameCanvas.optionValues[GameCanvas.currentLevel]]], 10, 58, 0);
            GameCanvas.buttons[0].setFrame(0);
            drawTextAt(wrapString(DataReader.getString(GameCanvas.entryNames[GameCanvas.optionValues[GameCanvas.currentLevel - 1]][3]), 0, 176), 0, 88, 145, 3);
            drawRegion(0, 0, 176, 220);
            GameCanvas.dirty[GameCanvas.currentLevel] = false;
            popGraphics();
        }
        drawBackground2();
        // Despite its name, yTop is the x position. Slots start at x 16 and step twice the width
        // of frame 4 minus 5.
        int yTop = -12;
        GameCanvas.sprites[27].draw(GameCanvas.graphics, 48, 88, 32, 0);
        for (int slot = 0; slot < 5; ++slot) {
            final int iconIdx = mapImageIndex(getStageValue(GameCanvas.blinkTimer, slot, 7, slot != 4));
            final int iconSprite = GameCanvas.iconFrames[iconIdx][1];
            if (cell == slot && GameCanvas.board[group][slot] != 0) {
                // The selected unlocked cell blinks between frames 4 and 54 every 6 ticks.
                if (GameCanvas.tickCount % 12 < 6) {
                    GameCanvas.sprites[27].draw(GameCanvas.graphics, 4, yTop + 28, 25, 0);
                }
                else {
                    GameCanvas.sprites[27].draw(GameCanvas.graphics, 54, yTop + 28, 25, 0);
                }
            }
            GameCanvas.sprites[27].draw(GameCanvas.graphics, iconSprite, yTop + 28, 25, 0);
            // Locked cells get a frame-64 overlay 10 px left of the icon and 5 px lower.
            if (GameCanvas.board[group][slot] == 0) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 64, yTop + 18, 30, 0);
            }
            yTop += (GameCanvas.sprites[27].frameWidth(4) << 1) - 5;
        }
        // Cells whose board value is 1 get a marker that blinks every 5 ticks.
        int xTop = -12;
        for (int k2 = 0; k2 < 5; ++k2) {
            if (GameCanvas.board[group][k2] == 1 && GameCanvas.tickCount % 10 < 5) {
                int shift = 0;
                final int overflow;
                // When the marker would extend past x 176, it is moved left by the overflow: an
                // overflow of 8 draws it 8 px further left.
                if ((overflow = xTop + 25 + GameCanvas.sprites[27].frameWidth(33 + GameCanvas.variant) - 176) > 0) {
                    shift = overflow;
                }
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 33 + GameCanvas.variant, xTop + 25 - shift, 25, 0);
            }
            xTop += (GameCanvas.sprites[27].frameWidth(4) << 1) - 5;
        }
        final int iconIdx = mapImageIndex(getStageValue(GameCanvas.blinkTimer, cell, 7, cell != 4));
        // A locked cell shows string 201 in place of its name.
        final int iconSprite2 = (GameCanvas.board[group][cell] == 0) ? 201 : GameCanvas.iconFrames[iconIdx][0];
        GameCanvas.buttons[0].setFrame(0);
        drawFontText(iconSprite2, 0, 88, 67, 17);
        int textY = 165;
        // Two label lines are drawn at y 165 and 180, each with a toggle frame: frame 0 when
        // animFrames for this group, cell and line is 1, frame 1 otherwise.
        for (int line = 0; line < 2; ++line) {
            drawTextAt(wrapString(GameCanvas.labelTexts[line], 0, 176), 0, 88, textY, 3);
            if (GameCanvas.animFrames[group][GameCanvas.optionValues[GameCanvas.currentLevel]][line] == 1) {
                GameCanvas.sprites[42].draw(GameCanvas.graphics, 0, 164, textY + 6, 0);
            }
            else {
                GameCanvas.sprites[42].draw(GameCanvas.graphics, 1, 164, textY + 6, 0);
            }
            textY += 15;
        }
        // Locked cells, and every cell on screen 35, show string 255 plus the level that
        // levelForScore gives for the cell's cost.
        if (GameCanvas.board[group][cell] == 0 || GameCanvas.screenId == 35) {
            final String label = String.valueOf(DataReader.getString(255)) + levelForScore(GameCanvas.costTable3[group][cell]);
            GameCanvas.buttons[0].setFrame(0);
            GameCanvas.buttons[0].setFrame(0);
            drawTextWidth(wrapString(label, 0, 110), 0, 118, 120, 17);
        }
        int effectX = 121;
        // Three indicators sit at x 121, 136 and 151. A value of 0 lights all three with frame 0,
        // 1 lights the first two, 2 lights the first one, and -1 or any other value lights none.
        if (GameCanvas.bonusLevels[group][cell] != -1) {
            for (byte bonus = 0; bonus < 3; ++bonus) {
                if (GameCanvas.bonusLevels[group][cell] == 0) {
                    GameCanvas.sprites[42].draw(GameCanvas.graphics, 0, effectX, 135, 0);
                }
                else if (GameCanvas.bonusLevels[group][cell] == 1 && bonus < 2) {
                    GameCanvas.sprites[42].draw(GameCanvas.graphics, 0, effectX, 135, 0);
                }
                else if (GameCanvas.bonusLevels[group][cell] == 2 && bonus < 1) {
                    GameCanvas.sprites[42].draw(GameCanvas.graphics, 0, effectX, 135, 0);
                }
                else {
                    GameCanvas.sprites[42].draw(GameCanvas.graphics, 1, effectX, 135, 0);
                }
                effectX += 15;
            }
        }
        else {
            for (int l = 0; l < 3; ++l) {
                GameCanvas.sprites[42].draw(GameCanvas.graphics, 1, effectX, 135, 0);
                effectX += 15;
            }
        }
        updateLabels();
        final int sel = countOwned(GameCanvas.blinkTimer);
        // The choice is kept only when processInput reports it and the cell at
        // optionValues[currentLevel] in the blinkTimer row is unlocked.
        if (processInput(GameCanvas.currentLevel, sel, 13, 14, true) && GameCanvas.board[GameCanvas.blinkTimer][GameCanvas.optionValues[GameCanvas.currentLevel]] != 0) {
            GameCanvas.flashTimer = GameCanvas.optionValues[GameCanvas.currentLevel];
            // Cells 0 to 3 set completed; cell 4 clears it.
            if (GameCanvas.optionValues[GameCanvas.currentLevel] < 4) {
                GameCanvas.completed = true;
            }
            else {
                GameCanvas.completed = false;
            }
            // The chosen cell and its type are stored in playerState before navigate and
            // selectStage run.
            GameCanvas.playerState[2] = (byte)GameCanvas.flashTimer;
            GameCanvas.playerState[4] = GameCanvas.cellTypes[GameCanvas.optionValues[GameCanvas.currentLevel - 1]][GameCanvas.optionValues[GameCanvas.currentLevel]];
            navigate(0, true);
            selectStage(GameCanvas.blinkTimer, GameCanvas.flashTimer, GameCanvas.completed);
        }
        // Key 1 plays sound 8 when no sound is playing and sound is on, then descends one level.
        if (GameCanvas.keyStates[1] < 0) {
            if (!DataReader.isSoundPlaying() && GameCanvas.soundEnabled) {
                DataReader.playSound(8);
            }
            descend(1);
        }
        if (GameCanvas.keyStates[19] < 0) {
            goBack();
        }
    }

    /**
     * Runs a three-row picker focused by currentLevel 1..3. Row 1 cycles iconFrames values 0..7,
     * row 2 cycles groups from entryNames and skips index 4, and row 3 cycles values 0..5. Confirm
     * descends only when the shown group is unlocked.
     */
    private static void updateMenuInput() {
        GameCanvas.needsRedraw = false;
        GameCanvas.isLocked = true;
        int sel1 = 0;
        int sel2 = 0;
        int r1 = 0;
        int r2 = 0;
        int res3 = 0;
        int maxRow = 0;
        // On a forced redraw, random defaults are picked for the three rows. maxRow is the row
        // before the first one whose first byte is 0, or 0 if none is.
        if (GameCanvas.needsRedraw2) {
            r1 = DataReader.nextRandom(0, 6);
            res3 = DataReader.nextRandom(0, 8);
            for (int row = 0; row < GameCanvas.board.length; ++row) {
                if (GameCanvas.board[row][0] == 0) {
                    maxRow = row - 1;
                    break;
                }
            }
            // Re-rolls until the group is not 4, matching the skip of entry 4 in the key handling
            // below.
            while ((r2 = DataReader.nextRandom(0, maxRow)) == 4) {}
        }
        // Without a forced redraw or a dirty level only a repaint is done: the whole screen once
        // after isActive, otherwise the area below y 25.
        if (!GameCanvas.needsRedraw2 && !GameCanvas.dirty[GameCanvas.currentLevel]) {
            if (GameCanvas.isActive) {
                drawRegion(0, 0, 176, 220);
                GameCanvas.isActive = false;
            }
            else {
                drawRegion(0, 25, 175, 195);
            }
        }
        else {
            GameCanvas.optionValues[GameCanvas.currentLevel] = 0;
            // bonusTimer becomes the number of active items, capped at 5.
            if (GameCanvas.activeItems.length > 5) {
                GameCanvas.bonusTimer = 5;
            }
            else {
                GameCanvas.bonusTimer = GameCanvas.activeItems.length;
            }
            GameCanvas.currentLevel2 = 0;
            pushGraphics();
            drawDialog(DataReader.getString(130), DataReader.getString(2), DataReader.getString(1), true);
            drawRegion(0, 0, 176, 220);
            GameCanvas.buttons[1].setFrame(0);
            GameCanvas.dirty[GameCanvas.currentLevel] = false;
            popGraphics();
            GameCanvas.dirty2 = true;
            drawRegion(0, 0, 176, 220);
            // The random picks are applied after the dialog: res3 to row 1, r2 to row 2 and r1 to
            // row 3.
            if (GameCanvas.needsRedraw2) {
                GameCanvas.optionValues[1] = res3;
                GameCanvas.optionValues[2] = r2;
                GameCanvas.optionValues[3] = r1;
            }
        }
        // All three offsets are zeroed and dirty2 is set, so the picker body below draws on every
        // call with no offset.
        GameCanvas.mapOffsetX = 0;
        GameCanvas.dirty2 = true;
        GameCanvas.mapOffsetX = 0;
        GameCanvas.dirty2 = true;
        GameCanvas.mapWidth = 0;
        GameCanvas.dirty2 = true;
        GameCanvas.mapWidth = 0;
        GameCanvas.dirty2 = true;
        GameCanvas.mapHeight = 0;
        GameCanvas.dirty2 = true;
        GameCanvas.mapHeight = 0;
        GameCanvas.dirty2 = true;
        GameCanvas.dirty2 = true;
        // The group is captured before this frame's keys move it, so the lock checks and confirm
        // at the end use the value on screen.
        final int sel2Index = GameCanvas.optionValues[2];
        if (GameCanvas.dirty2) {
            drawBackground2();
            int yA = 29 + GameCanvas.mapOffsetX;
            final int first = GameCanvas.optionValues[1];
            GameCanvas.sprites[27].draw(GameCanvas.graphics, 48, 88, 33, 0);
            // Three icons are drawn at x 29, 85 and 141, showing items first-1, first and first+1,
            // with wrap. With 8 items and first 0, they are items 7, 0 and 1.
            for (int k = first; k < first + 3; ++k) {
                if (k - 1 < 0) {
                    sel1 = GameCanvas.iconFrames[GameCanvas.iconFrames.length - 1][1];
                }
                else if (k + 1 > GameCanvas.iconFrames.length + 1) {
                    sel1 = GameCanvas.iconFrames[0][1];
                }
                else {
                    sel1 = GameCanvas.iconFrames[k - 1][1];
                }
                GameCanvas.sprites[27].draw(GameCanvas.graphics, sel1, yA, 27, 0);
                yA += 56;
            }
            drawCursor(false, 13, 40, !GameCanvas.arrowsHidden, -1);
            drawCursor(true, 163, 40, !GameCanvas.arrowsHidden, -1);
            // The name sits 10 px below the height of the last drawn icon frame.
            drawFontText(GameCanvas.iconFrames[GameCanvas.optionValues[1]][0], 0, 88, 27 + GameCanvas.sprites[27].frameHeight(sel1) + 10, 17);
            // The focus marker is drawn at yA-112, which is 197-112 = 85, the middle slot, when
            // this row has focus.
            if (GameCanvas.mapOffsetX == 0 && GameCanvas.currentLevel == 1) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 4, yA - 112, 27, 0);
            }
            int yB = 29 + GameCanvas.mapWidth;
            final int first2 = GameCanvas.optionValues[2];
            GameCanvas.sprites[27].draw(GameCanvas.graphics, 48, 88, 98, 0);
            for (int l = first2; l < first2 + 3; ++l) {
                if (l - 1 < 0) {
                    sel2 = GameCanvas.entryNames.length - 1;
                }
                else if (l + 1 > GameCanvas.entryNames.length + 1) {
                    sel2 = 0;
                }
                else {
                    sel2 = l - 1;
                }
                // At l 5, sel2 is moved up by one to skip entry 4: first2 3 shows entries 2, 3 and
                // 5.
                if (l == 5 && first2 != 5) {
                    ++sel2;
                }
                GameCanvas.iconSprites[styleIndex(sel2)].draw(GameCanvas.graphics, 2, yB, 92, 0);
                // Groups whose first board byte is not above 0 get the frame-64 lock overlay.
                if (GameCanvas.board[sel2][0] <= 0) {
                    GameCanvas.sprites[27].draw(GameCanvas.graphics, 64, yB, 92, 0);
                }
                yB += 56;
            }
            drawCursor(false, 13, 105, !GameCanvas.arrowsHidden, -1);
            drawCursor(true, 163, 105, !GameCanvas.arrowsHidden, -1);
            if (GameCanvas.mapWidth == 0 && GameCanvas.currentLevel == 2) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 4, yA - 112, 92, 0);
            }
            // A locked group shows string 201 and only the first soft key label, so the confirm
            // label disappears.
            if (GameCanvas.board[sel2Index][0] <= 0) {
                drawFontText(201, 0, 88, 92 + GameCanvas.iconSprites[styleIndex(sel2)].frameHeight(2) + 10, 17);
                drawSoftKeys(DataReader.getString(2), null);
            }
            else {
                drawSoftKeys(DataReader.getString(2), DataReader.getString(1));
                drawFontText(GameCanvas.entryNames[GameCanvas.optionValues[2]][3], 0, 88, 92 + GameCanvas.iconSprites[styleIndex(sel2)].frameHeight(2) + 10, 17);
            }
            int yC = 29 + GameCanvas.mapHeight;
            final int first3 = GameCanvas.optionValues[3];
            GameCanvas.sprites[27].draw(GameCanvas.graphics, 48, 88, 163, 0);
            // Row 3 shows frames 22 plus the slot, with slots above 6 mapped to 23: first3 5 shows
            // frames 27, 28 and 23.
            for (int slot = first3, visible = 3; slot < first3 + visible; ++slot) {
                int frame;
                if ((frame = slot + 22) - 22 > 6) {
                    frame = 23;
                }
                else if (frame < 0) {
                    frame = 28;
                }
                GameCanvas.sprites[43].draw(GameCanvas.graphics, frame, yC, 157, 0);
                yC += 56;
            }
            drawCursor(false, 13, 170, !GameCanvas.arrowsHidden, -1);
            drawCursor(true, 163, 170, !GameCanvas.arrowsHidden, -1);
            if (GameCanvas.mapHeight == 0 && GameCanvas.currentLevel == 3) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 4, yA - 112, 157, 0);
            }
            drawFontText(325 + GameCanvas.optionValues[3], 0, 88, 157 + GameCanvas.iconSprites[styleIndex(sel2)].frameHeight(2) + 10, 17);
            drawFontText(560, 0, 88, 211, 17);
            // Keys are checked in priority order. Keys 13 or 5 step the focused row back, else 14
            // or 7 step it forward, else 11 or 3 move focus up above row 1, else 12 or 9 move
            // focus down below row 3. Each move plays sound 21 when no sound is playing and sound
            // is on.
            if (GameCanvas.keyStates[13] >= 0 && GameCanvas.keyStates[5] >= 0) {
                if (GameCanvas.keyStates[14] >= 0 && GameCanvas.keyStates[7] >= 0) {
                    if ((GameCanvas.keyStates[11] >= 0 && GameCanvas.keyStates[3] >= 0) || GameCanvas.currentLevel <= 1) {
                        if ((GameCanvas.keyStates[12] < 0 || GameCanvas.keyStates[9] < 0) && GameCanvas.currentLevel < 3) {
                            if (!DataReader.isSoundPlaying() && GameCanvas.soundEnabled && GameCanvas.currentLevel <= 2) {
                                DataReader.playSound(21);
                            }
                            ++GameCanvas.currentLevel;
                        }
                    }
                    else {
                        if (!DataReader.isSoundPlaying() && GameCanvas.soundEnabled && GameCanvas.currentLevel >= 0) {
                            DataReader.playSound(21);
                        }
                        --GameCanvas.currentLevel;
                    }
                }
                else {
                    if (!DataReader.isSoundPlaying() && GameCanvas.soundEnabled) {
                        DataReader.playSound(21);
                    }
                    // Forward steps wrap row 1 from 7 to 0, row 2 from the last entry to 0, and
                    // row 3 from 5 to 0. Row 2 steps over 4, so 3 goes to 5.
                    if (GameCanvas.currentLevel == 1) {
                        GameCanvas.mapOffsetX = 32;
                        if (GameCanvas.optionValues[1] >= 7) {
                            GameCanvas.optionValues[1] = 0;
                        }
                        else {
                            final int[] values = GameCanvas.optionValues;
                            values[1] += 1;
                        }
                    }
                    else if (GameCanvas.currentLevel == 2) {
                        GameCanvas.mapWidth = 32;
                        if (GameCanvas.optionValues[2] >= GameCanvas.entryNames.length - 1) {
                            GameCanvas.optionValues[2] = 0;
                        }
                        else {
                            final int[] values = GameCanvas.optionValues;
                            values[2] += 1;
                        }
                        if (GameCanvas.optionValues[2] == 4) {
                            final int[] values = GameCanvas.optionValues;
                            values[2] += 1;
                        }
                    }
                    else {
                        GameCanvas.mapHeight = 32;
                        if (GameCanvas.optionValues[3] >= 5) {
                            GameCanvas.optionValues[3] = 0;
                        }
                        else {
                            final int[] values = GameCanvas.optionValues;
                            values[3] += 1;
                        }
                    }
                    GameCanvas.dirty2 = true;
                }
            }
            else {
                if (!DataReader.isSoundPlaying() && GameCanvas.soundEnabled) {
                    DataReader.playSound(21);
                }
                if (GameCanvas.currentLevel == 1) {
                    GameCanvas.mapOffsetX = -32;
                    // Backward steps wrap 0 to 7, 0 to the last entry and 0 to 5. Row 2 steps over
                    // 4 downward, so 5 goes to 3.
                    if (GameCanvas.optionValues[1] < 8 && GameCanvas.optionValues[1] > 0) {
                        final int[] values = GameCanvas.optionValues;
                        values[1] -= 1;
                    }
                    else if (GameCanvas.optionValues[1] == 0) {
                        GameCanvas.optionValues[1] = 7;
                    }
                }
                else if (GameCanvas.currentLevel == 2) {
                    GameCanvas.mapWidth = -32;
                    if (GameCanvas.optionValues[2] <= GameCanvas.entryNames.length - 1 && GameCanvas.optionValues[2] > 0) {
                        final int[] values = GameCanvas.optionValues;
                        values[2] -= 1;
                    }
                    else if (GameCanvas.optionValues[2] == 0) {
                        GameCanvas.optionValues[2] = GameCanvas.entryNames.length - 1;
                    }
                    if (GameCanvas.optionValues[2] == 4) {
                        final int[] values = GameCanvas.optionValues;
                        values[2] -= 1;
                    }
                }
                else {
                    GameCanvas.mapHeight = -32;
                    if (GameCanvas.optionValues[3] <= 6 && GameCanvas.optionValues[3] > 0) {
                        final int[] values = GameCanvas.optionValues;
                        values[3] -= 1;
                    }
                    else if (GameCanvas.optionValues[3] == 0) {
                        GameCanvas.optionValues[3] = 5;
                    }
                }
                GameCanvas.dirty2 = true;
            }
            // Key 19 plays sound 9, resets focus to row 1 if it is deeper, clears isLocked and
            // goes back.
            if (GameCanvas.keyStates[19] < 0) {
                if (!DataReader.isSoundPlaying() && GameCanvas.soundEnabled) {
                    DataReader.playSound(9);
                }
                if (GameCanvas.currentLevel > 1) {
                    GameCanvas.currentLevel = 1;
                }
                GameCanvas.isLocked = false;
                goBack();
            }
            // Confirm keys 15, 18 and 6 play sound 8 only for an unlocked group; the descend
            // itself happens at the end.
            if ((GameCanvas.keyStates[15] < 0 || GameCanvas.keyStates[18] < 0 || GameCanvas.keyStates[6] < 0) && !DataReader.isSoundPlaying() && GameCanvas.soundEnabled && GameCanvas.board[sel2Index][0] > 0) {
                DataReader.playSound(8);
            }
            // Key 1 picks random values for all three rows. The group is re-drawn until it is
            // unlocked, so at least one group in range must be unlocked or the loop does not end.
            if (GameCanvas.keyStates[1] < 0) {
                if (!DataReader.isSoundPlaying() && GameCanvas.soundEnabled) {
                    DataReader.playSound(8);
                }
                GameCanvas.inputX = DataReader.nextRandom(0, 7);
                for (GameCanvas.inputY = DataReader.nextRandom(0, 6); GameCanvas.board[GameCanvas.inputY][0] <= 0; GameCanvas.inputY = DataReader.nextRandom(0, 6)) {}
                GameCanvas.inputDelta = DataReader.nextRandom(0, 4);
                GameCanvas.optionValues[1] = GameCanvas.inputX;
                GameCanvas.optionValues[2] = GameCanvas.inputY;
                GameCanvas.optionValues[3] = GameCanvas.inputDelta;
            }
        }
        // The current picks are copied into inputX, inputY and playerState[4] on every call, with
        // or without a key.
        GameCanvas.inputX = GameCanvas.optionValues[1];
        GameCanvas.inputY = GameCanvas.optionValues[2];
        GameCanvas.playerState[4] = (byte)GameCanvas.optionValues[3];
        // Confirm descends with the row-1 value, only when the group captured before this frame's
        // keys is unlocked.
        if ((GameCanvas.keyStates[6] < 0 || GameCanvas.keyStates[15] < 0 || GameCanvas.keyStates[18] < 0) && GameCanvas.board[sel2Index][0] > 0) {
            descend(GameCanvas.optionValues[1]);
        }
    }
}
