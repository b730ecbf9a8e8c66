/*
 * Draws the game's menu screens and their shared pieces: framed dialogs, tiled panels, yes/no
 * prompts, soft-key icons and cursors. The screens are the main menu, a category list, a stats
 * page, an upgrade shop and an inventory carousel. All state is static. Each screen method runs
 * once per frame. When needsRedraw2 or dirty[currentLevel] is set, it rebuilds its static layer
 * between pushGraphics and popGraphics. It then calls drawBackground2, overlays blinking cursors,
 * reads keyStates through processInput, and finally either descends into the chosen entry or calls
 * goBack when key 19 is down.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] itemIds;
    private static int[] colBuffer;
    private static int[][] actionTable;
    private static int[][][] tileGrid;
    static final int cellCount;
    static final int[][] unitTable;
    private static int[] palette;
    private static int[] yCoords;
    private static boolean arrowsHidden;
    /**
     * Choice highlighted in the yes/no prompt, 1 for the first button and 2 for the second; it is
     * flipped with 3 - side, so it always stays 1 or 2.
     */
    private static int side;
    static Graphics graphics;
    /**
     * A negative entry means that key is being pressed in the current frame; every input check
     * here tests for < 0.
     */
    static byte[] keyStates;
    static boolean ready;
    static int tickCount;
    static long elapsedTicks;
    static int screenId;
    /**
     * Set when leaving a screen and read on entry to the next. Value 28 makes the category list
     * preselect its last entry, and value 24 makes the inventory start at entry 0.
     */
    private static int lastAction;
    private static boolean needsRedraw2;
    private static Image backgroundImage;
    private static int frameIndex;
    private static byte[] byteFlags;
    /**
     * Selected entry of each menu depth, indexed by currentLevel.
     */
    private static int[] optionValues;
    /**
     * Per-depth flag that forces the cached layer of that menu to be rebuilt on the next frame.
     */
    private static boolean[] dirty;
    private static int currentLevel;
    private static int currentNode;
    static byte[] playerState;
    static int[] statValues;
    private static int[] costsB;
    private static byte[] saveData;
    private static int[][] dataRowsA;
    private static byte[][][] costTable;
    private static int[] hitPoints;
    private static int[] colLimits;
    private static byte[][] levelData;
    private static byte[] equipped;
    private static int[][] colorGroups;
    private static short[][] frameBounds;
    private static int[] scoreValues;
    private static int[] bestScores;
    private static boolean hasBonus;
    static boolean soundEnabled;
    private static int[] counts;
    private static byte[][] bonusLevels;
    private static int coins;
    private static int counterC;
    static Sprite[] sprites;
    private static Sprite[] buttons;
    private static boolean exitRequested;
    /**
     * Per-row badge state in the category list: -1 means no badge, 0 means show a badge once the
     * label width is known, and a positive value is the badge's x position.
     */
    private static int[] markers;
    private static int bonusTotal;
    /**
     * Indexed by unit, then category, then item. In the shown code, 0 cannot be chosen, 1 shows a
     * price and opens the purchase prompt, and 2 is written after a purchase.
     */
    private static boolean checkoutOpen;
    private static int scrollOffset;
    private static byte[] flagMap;
    private static byte[][][] cellData;

    /**
     * buttons1 is the title text. String 140 gets only the header strip with no text drawn on it,
     * and null gets no header at all. withPanels adds the coin count (or string 559 on screen 28)
     * at x 95, y 210, plus the screen-specific panels.
     */
    private static void drawDialog(String buttons1, String labels1, String labels2, boolean withPanels) {
        drawScreen(false);
        if (buttons1 != null && buttons1.equals(DataReader.getString(140))) {
            sprites[27].drawFrame(graphics, 53, 0, 0, 0);
        } else if (buttons1 != null) {
            sprites[27].drawFrame(graphics, 53, 0, 0, 0);
            GameCanvas.buttons[1].setPalette(1);
            drawTextAt(buttons1, 1, 5, 8, 6);
        }

        if (screenId != 59) {
            drawSoftKeys(labels1, labels2);
        }

        if (withPanels) {
            // Screens 59, 62, 28 and 27 do not show the coin count.
            if (screenId != 59 && screenId != 62 && screenId != 28 && screenId != 27) {
                drawTextAt(formatCount(coins), 0, 95, 210, 17);
            } else if (screenId == 28) {
                drawTextAt(DataReader.getString(559), 0, 95, 210, 17);
            }

            if (screenId == 31) {
                sprites[27].drawFrame(graphics, 48, 88, 28, 0);
                drawPanel(0, 85, 176, 58, 1);
            } else if (screenId == 29) {
                sprites[27].drawFrame(graphics, 77, 34, 20, 0);
                drawPanel(0, 20, 176, 110, 1);
            } else if (screenId == 32) {
                drawPanel(0, 25, 176, 55, 1);
                drawPanel(0, 85, 176, 55, 1);
            } else if (screenId == 27) {
                drawPanel(0, 113, 176, 80, 0);
            } else if (screenId == 62) {
                drawPanel(0, 138, 176, 65, 0);
            } else if (screenId != 59) {
                drawPanel(0, 138, 176, 55, 0);
            }
        }

        // Screens 39 and 37 always get their panel, even when withPanels is false.
        if (screenId == 39) {
            drawPanel(0, 63, 176, 85, 0);
        } else if (screenId == 37) {
            drawPanel(0, 33, 176, 113, 0);
        }
    }

    /**
     * Only buttonState 0 lays a solid fill under the band first; otherwise the tiles cover
     * whatever was there. The panel always spans the full 176-pixel width.
     */
    private static void drawPanel(int bgColor, int startY, int width, int height, int buttonState) {
        if (buttonState == 0) {
            graphics.setColor(7500402);
            Sprite.fillRect(graphics, 0, startY, 176, height);
        }
        // The region call with the band's bounds comes before tiling, and the full 176 by 220 call
        // comes after. Together they bracket the tile loop, because the last row and column of
        // frame-65 tiles can run past the band.
        drawRegion(0, startY, 176, height);
        int cornerWidth = sprites[27].frameWidth(65);
        int cornerHeight = sprites[27].frameHeight(65);
        for (int y = startY; y < startY + height; y += cornerHeight) {
            for (int x = 0; x < 176; x += cornerWidth) {
                sprites[27].drawFrame(graphics, 65, x, y, 0);
            }
        }
        drawRegion(0, 0, 176, 220);
        graphics.setColor(16009481);
        // Two 2-pixel lines mark the band's top edge and the line just below its bottom edge.
        Sprite.fillRect(graphics, 0, startY, 176, 2);
        Sprite.fillRect(graphics, 0, startY + height, 176, 2);
    }

    // Returns 0 while the dialog stays open, otherwise the answer it was closed with
    private static int drawConfirm(String s, int buttonState, int screenMiddle, int panelSize) {
        // buttonState 0 shows two choices, and key 12 or 9 always toggles side; keys 11 and 3
        // toggle it only in this mode. buttonState 1 shows one choice and returns 2 on confirm.
        // Key 19 (except on screen 32) also returns 2. Keys 15, 18 and 6 return side. Example with
        // screenMiddle 97 and panelSize 66: btnCanX is 58, so the cursor sits at 56 for side 1 and
        // 68 for side 2.
        if (screenId == 32) {
            drawPanel(0, 20, 176, 60, 0);
        } else if (screenId == 29) {
            drawPanel(0, 20, 176, 125, 1);
        }
        GameCanvas.buttons[0].setPalette(0);
        drawTextWidth(s, 0, 88, screenMiddle - 73, 17);
        int btnCanX = screenMiddle + panelSize - 105;
        int cursorX = btnCanX - 2;
        GameCanvas.buttons[0].setPalette(0);

        if (buttonState == 0) {
            drawFontText(15, 0, 88, btnCanX, 17);
            btnCanX += 12;
            drawFontText(14, 0, 88, btnCanX, 17);
            // Each side step moves the cursor by the 12-pixel gap between the two labels.
            cursorX += (side - 1) * 12;
        } else if (buttonState == 1) {
            drawFontText(0, 0, 88, btnCanX, 17);
        }

        sprites[41].drawFrame(graphics, 15, 55, cursorX, 0);

        if (keyStates[19] < 0 && screenId != 32) {
            try {
                if (!DataReader.isPlaying() && soundEnabled) {
                    DataReader.playSound(9);
                }
            } catch (Exception ignored) {
            }

            arrowsHidden = false;
            return 2;
        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            arrowsHidden = false;
            try {
                if (buttonState == 1) {
                    if (!DataReader.isPlaying() && soundEnabled) {
                        DataReader.playSound(8);
                    }
                    // In the single-button mode, confirming never yields 1, so callers that act on
                    // a return of 1 do nothing here.
                    return 2;
                }

                if (!DataReader.isPlaying() && soundEnabled) {
                    if (screenId == 32) {
                        DataReader.playSound(side == 1 ? 23 : 9);
                    } else {
                        DataReader.playSound(side == 1 ? 8 : 9);
                    }
                }
                // Either path that closes the prompt clears arrowsHidden, so the upgrade screen
                // leaves its prompt mode on the next frame.
                return side;
            } catch (Exception ignored) {
            }
        }
        if ((buttonState == 0 && (keyStates[11] < 0 || keyStates[3] < 0) || keyStates[12] < 0 || keyStates[9] < 0)) {
            try {
                if (!DataReader.isPlaying() && soundEnabled) {
                    DataReader.playSound(21);
                }
            } catch (Exception ignored) {
            }
            side = 3 - side;
        }

        return 0;
    }

    /**
     * A negative string id leaves that soft key empty. Any exception while fetching the strings
     * skips drawing both keys.
     */
    private static void drawLabelsPair(int labels, int labels2) {
        try {
            drawSoftKeys(labels < 0 ? null : DataReader.getString(labels), labels2 < 0 ? null : DataReader.getString(labels2));
        } catch (Exception e) {
            return;
        }
    }

    private static void drawTitles(String labels, String labels2) {
        drawSoftKeys(labels, labels2);
    }

    /**
     * The first label is drawn as an icon at x 166 and the second at x 10, both on row 219. Only
     * the icon frame is chosen from the screen: 20 on screens 43 and 44, 21 on screen 18, and 13
     * elsewhere. The label text is not drawn.
     */
    private static void drawSoftKeys(String labels, String labels2) {
        buttons[0].setPalette(0);
        if (labels != null) {
            if (!(screenId == 43 || screenId == 44)) {
                if (screenId == 18) {
                    sprites[41].drawFrame(graphics, 21, 166, 219, 0);
                } else {
                    sprites[41].drawFrame(graphics, 13, 166, 219, 0);
                }
            } else {
                sprites[41].drawFrame(graphics, 20, 166, 219, 0);
            }
        }
        if (labels2 != null) {
            sprites[41].drawFrame(graphics, 12, 10, 219, 0);
        }
    }

    /**
     * Large cursors start at frame 6 and small ones at frame 4. With animate set, the frame
     * alternates every 4 ticks. Each step of frame moves to the next group of four frames.
     * Example: small, animated, tickCount 5, frame 1 gives 5 + 4 = frame 9.
     */
    private static void drawCursor(boolean small, int x, int y, boolean animate, int frame) {
        int base = small ? 4 : 6;
        if (animate) {
            base = (tickCount % 8) < 4 ? 6 : 7;
            if (small) {
                base = (tickCount % 8) < 4 ? 4 : 5;
            }
        }
        sprites[41].drawFrame(graphics, base + (frame << 2), x, y, 0);
    }

    private static void drawMainMenu() {
        if (needsRedraw2) {
            // Entering the main menu always resets the highlight to the first of its two options.
            optionValues[currentLevel] = 0;
        }
        if (needsRedraw2 || dirty[currentLevel]) {
            pushGraphics();
            if (needsRedraw2) {
                drawDialog(DataReader.getString(139), DataReader.getString(2), DataReader.getString(1), false);
                sprites[28].drawFrame(graphics, 0, 0, 25, 0);
                byte currentUnit = playerState[0];
                // Column 2 of unitTable picks which sprite draws the current unit, and its palette
                // comes from the unit's first levelData entry.
                int bipedId = unitTable[currentUnit][2];
                sprites[bipedId].setPalette(levelData[currentUnit][0]);
                sprites[bipedId].drawFrame(graphics, 0, 130, 65, 0);
            }
            boolean[] boolarray = dirty;
            int n = currentLevel;
            dirty[currentLevel] = false;
            boolarray[n] = false;
            popGraphics();
        }
        drawBackground2();
        int y = 115;
        for (int i = 0; i < 2; i++) {
            if (optionValues[currentLevel] == i) {
                sprites[27].drawFrame(graphics, 47, 90, y, 0);
            }
            buttons[1].setPalette(0);
            drawFontText(MenuData.labels[i], 1, 60, y, 6);
            y += 21;
        }
        // Keys 11 and 12 move through 2 options. When processInput reports a selection, the chosen
        // index picks which child to descend into.
        if (processInput(currentLevel, 2, 11, 12, true)) {
            descend(optionValues[currentLevel]);
        }
        if (keyStates[19] < 0) {
            goBack();
        }
    }

    private static void drawLevelSelect() {
        byte bipedId = playerState[0];
        if (needsRedraw2) {
            // Returning from the inventory (lastAction 28) puts the highlight on the last row,
            // which is the entry that led there.
            if (lastAction == 28) {
                optionValues[currentLevel] = MenuData.labels.length - 1;
            } else {
                optionValues[currentLevel] = 0;
            }
        }
        if (needsRedraw2 || dirty[currentLevel]) {
            pushGraphics();
            if (needsRedraw2) {
                for (int i = 0; i < 3; i++) {
                    markers[i] = -1;
                }

                // Row 0 gets a badge if any flagMap entry after index 0 is 1. Row 1 gets one if
                // any item after index 0, in any category of the current unit, is purchasable
                // (state 1).
                for (int i = 1; i < flagMap.length; i++) {
                    if (flagMap[i] == 1) {
                        markers[0] = 0;
                        break;
                    }
                }

                for (int i = 0; i < cellData[bipedId].length; i++) {
                    for (int j = 1; j < cellData[bipedId][i].length; j++) {
                        if (cellData[bipedId][i][j] == 1) {
                            markers[1] = 0;
                            break;
                        }
                    }
                }

                drawDialog(DataReader.getString(137), DataReader.getString(2), DataReader.getString(1), true);
                sprites[28].drawFrame(graphics, 0, 0, 20, 0);
                int n = unitTable[bipedId][2];
                sprites[n].setPalette(levelData[bipedId][0]);
                sprites[n].drawFrame(graphics, 0, 130, 65, 0);
            }
            int stringWrapped2Y = 89;
            for (int i = 0; i < MenuData.labels.length; i++) {
                sprites[27].drawFrame(graphics, MenuData.icons[i], 10 + i * 5, stringWrapped2Y - 7, 0);
                stringWrapped2Y += 21;
            }
            boolean[] boolarray = dirty;
            int n = currentLevel;
            dirty[currentLevel] = false;
            boolarray[n] = false;
            popGraphics();
        }
        drawBackground2();
        int y = 89;
        for (int i = 0; i < MenuData.labels.length; i++) {
            int j = 1;
            if (optionValues[currentLevel] == i) {
                j = 0;
                sprites[27].drawFrame(graphics, 47, 90 + i * 5, y, 0);
            }
            buttons[1].setPalette(j);
            drawFontText(MenuData.labels[i], 1, 55 + i * 5, y, 6);
            if (markers[i] == 0) {
                // The pending badge is placed 4 pixels after the label's rendered width, which is
                // only known after drawFontText. Example: row 1 with a 40-pixel label gives 55 + 5
                // + 40 + 4 = 104.
                markers[i] = 55 + i * 5 + Sprite.lastTextWidth + 4;
            }
            y += 21;
        }

        for (int i = 0; i < MenuData.labels.length; i++) {
            // Badges blink, showing for 5 of every 10 ticks.
            if (markers[i] > 0 && tickCount % 10 < 5) {
                sprites[27].drawFrame(graphics, 33 + frameIndex, markers[i], 89 + i * 21 - 4, 0);
            }
        }
        if (processInput(currentLevel, MenuData.labels.length, 11, 12, true)) {
            // Column sel + 3 of the current node is the child node. A child whose first value is
            // 43 switches straight to state 43 at depth 1 and node 3 instead of descending.
            if (actionTable[actionTable[currentNode][optionValues[currentLevel] + 3]][0] == 43) {
                currentLevel = 1;
                setState(43);
                currentNode = 3;
            } else {
                descend(optionValues[currentLevel]);
            }
        }
        if (keyStates[19] < 0) {
            goBack();
        }
    }

    private static void drawStatsScreen() {
        // The tallies and the whole page are built only on the first frame. Later frames just
        // redraw the cached layer and wait for the back key.
        if (needsRedraw2) {
            for (int i = 0; i < counts.length; i++) {
                counts[i] = 0;
            }

            // counts[0] is the number of bonusLevels rows whose first entry is set (not -1).
            // counts[1] is the number of set entries in the other columns. counts[2] is the number
            // of flagMap entries equal to 2.
            for (int i = 0; i < bonusLevels.length; i++) {
                if (bonusLevels[i][0] != -1) {
                    counts[0]++;
                }
                for (int j = 1; j < bonusLevels[i].length; j++) {
                    if (bonusLevels[i][j] != -1) {
                        counts[1]++;
                    }
                }
            }

            for (int i = 0; i < flagMap.length; i++) {
                if (flagMap[i] == 2) {
                    counts[2]++;
                }
            }

            pushGraphics();
            drawDialog(DataReader.getString(147), DataReader.getString(2), null, false);
            drawPanel(0, 55, 176, 110, 1);
            GameCanvas.buttons[0].setPalette(0);
            int y = 80;
            for (int i = 0; i < 3; i++) {
                drawTextAt(DataReader.getString(LabelIds.statLabels[i]), 0, 125, y, 24);
                String s = String.valueOf(counts[i]);
                if (i == 1) {
                    s = String.valueOf(counts[0] + counts[1]);
                }
                // Row 0 shows counts[0] out of 7, row 1 shows counts[0] + counts[1] out of 35, and
                // row 2 shows counts[2] out of 11. Example: 3 first entries and 5 others display
                // "3/7" and "8/35".
                s = i == 2 ? new StringBuffer().append(s).append("/11").toString() : (i == 0 ? new StringBuffer().append(s).append("/7").toString() : new StringBuffer().append(s).append("/35").toString());
                drawTextAt(s, 0, 130, y - 1, 20);
                y += 15;
            }
            popGraphics();
        }

        drawBackground2();

        if (keyStates[19] < 0) {
            if (!DataReader.isPlaying() && soundEnabled) {
                DataReader.playSound(9);
            }
            setState(18);
        }
    }

    /**
     * bonusTotal is the category opened from the inventory, and saveData[bonusTotal] is its item
     * count. Category 0 is a list of colour swatches; every other category is a text list with
     * prices. The stat bars compare the unit's saved gear (levelData) with the previewed gear
     * (equipped).
     */
    private static void drawUpgradeScreen() {
        byte bipedId = playerState[0];
        int optionHeight = 35;
        byte itemCount = saveData[bonusTotal];
        drawScrollList(bonusTotal);
        if (dirty[currentLevel] || needsRedraw2) {
            // On entry the highlight starts on the unit's current choice. The exception is the
            // purchase prompt, which keeps the current highlight.
            if (needsRedraw2 && !arrowsHidden) {
                optionValues[currentLevel] = levelData[bipedId][bonusTotal];
            }
            graphics.setColor(16777215);
            if (bonusTotal == 0) {
                drawPanel(0, 25, 176, 55, 0);
                for (int i = 0; i < colorGroups[bipedId].length; i++) {
                    if (i == optionValues[currentLevel]) {
                        graphics.setColor(5560319);
                        // The highlight rectangle is 2 pixels larger on each side than the swatch
                        // drawn over it, leaving a frame.
                        Sprite.fillRect(graphics, 21, optionHeight - 2, 104, 11);
                    }
                    graphics.setColor(colorGroups[bipedId][i]);
                    Sprite.fillRect(graphics, 23, optionHeight, 100, 7);
                    optionHeight += 11;
                }
            } else {
                for (int i = 0; i < itemCount; i++) {
                    if (levelData[bipedId][bonusTotal] == i) {
                        buttons[0].setPalette(1);
                    } else {
                        buttons[0].setPalette(0);
                    }
                    // Item 0 always uses string 238. Item i uses string dataRowsA[bonusTotal][i] +
                    // i.
                    String s = i == 0 ? DataReader.getString(238) : DataReader.getString(dataRowsA[bonusTotal][i] + i);
                    drawTextAt(s, 0, 19, optionHeight, 20);
                    if (cellData[bipedId][bonusTotal][i] == 1) {
                        // Stored costs are in thousands, so a cost of 3 is shown and charged as
                        // 3000.
                        drawTextAt(formatCount(costTable[bonusTotal][i][0] * 1000), 0, 173, optionHeight, 24);
                    }
                    optionHeight += 11;
                }
            }
            popGraphics();
            dirty[currentLevel] = false;
        }
        drawBackground2();

        short[] statArray = frameBounds[playerState[0]];
        // colLimits receives the stats with the previewed gear, and hitPoints receives them with
        // the saved gear. The bar shows both values, and the value text is drawn again when they
        // differ.
        computeStats(colLimits, equipped);
        computeStats(hitPoints, levelData[playerState[0]]);
        int y = 90;
        for (int i = 0; i < 4; i++) {
            buttons[0].setPalette(0);
            int oldValue = scaleValue(statArray[i], (i+1), hitPoints);
            int newValue = scaleValue(statArray[i], (i+1), colLimits);
            drawProgressBar(oldValue, newValue, i, 67, y);
            if (i == 0) {
                int timeStringId = hasBonus ? 21 : 22;
                // Without hasBonus, the first stat is converted by 1000/1609 in integer
                // arithmetic. Example: 1609 becomes 1000, and 100 becomes 62.
                int value = hasBonus ? newValue : (int) (newValue * 1000 / 1609);
                drawTextTop(new StringBuffer().append(value).append(" ").append(DataReader.getString(timeStringId)).toString(), 120, y, 20);
                if (oldValue != newValue) {
                    GameCanvas.buttons[0].setPalette(0);
                    drawTextTop(new StringBuffer().append(value).append("").toString(), 120, y, 20);
                }
            } else if (i == 2) {
                // The third stat is stored in tenths, so 123 prints as 12.3. The other stats are
                // stored in hundredths, so 1234 prints as 12.34.
                String value = new StringBuffer().append(newValue / 10).append(".").append(newValue % 10).toString();
                drawTextTop(new StringBuffer().append(value).append(" ").append(DataReader.getString(i + 22)).toString(), 120, y, 20);
                if (oldValue != newValue) {
                    GameCanvas.buttons[0].setPalette(0);
                    drawTextTop(value, 120, y, 20);
                }
            } else {
                String value = new StringBuffer().append(newValue / 100).append(".").append(newValue % 100).toString();
                drawTextTop(new StringBuffer().append(value).append(" ").append(DataReader.getString(i + 22)).toString(), 120, y, 20);
                if (oldValue != newValue) {
                    buttons[0].setPalette(0);
                    drawTextTop(new StringBuffer().append(value).append("").toString(), 120, y, 20);
                }
            }
            y += 14;
        }

        // Purchase prompt mode. Without enough coins it shows string 12 as a one-button notice.
        // Otherwise it shows string 7 with the price in a two-button prompt, where a return of 1
        // (first button) buys.
        if (arrowsHidden) {
            drawSoftKeys(null, DataReader.getString(1));
            String message = "";
            int dialogMode = 1;
            int slot = optionValues[currentLevel];
            int price = costTable[bonusTotal][slot][0] * 1000;

            if (cellData[bipedId][bonusTotal][slot] == 1) {
                if (coins < price) {
                    message = DataReader.getString(12);
                } else {
                    message = Sprite.format(DataReader.getString(7), Integer.toString(price));
                    dialogMode = 0;
                }
            }

            if (drawConfirm(wrapString(message, 0, 150), dialogMode, 97, 66) == 1) {
                try {
                    // The purchase marks the item as owned (2), moves the price from coins into
                    // counterC, makes it the unit's saved choice and saves. dirty forces the list
                    // to redraw without its price.
                    cellData[bipedId][bonusTotal][slot] = 2;
                    coins -= price;
                    counterC += price;
                    dirty[currentLevel] = true;
                    checkoutOpen = true;
                    levelData[bipedId][bonusTotal] = (byte) optionValues[currentLevel];
                    saveGame();
                } catch (Exception ignored) {
                }
            }
            // Returning early keeps list navigation and the back key inactive while the prompt is
            // open.
            return;
        }

        // Items still in state 0 get no select soft key.
        if (cellData[bipedId][bonusTotal][optionValues[currentLevel]] == 0) {
            drawSoftKeys(DataReader.getString(2), null);
        } else {
            drawSoftKeys(DataReader.getString(2), DataReader.getString(1));
        }

        for (int i = 0; i < itemCount; i++) {
            // This works out to 36 + 11 * i, matching the 11-pixel row pitch of the list.
            int optionY = 33 + i * 11 - 2 + 5;

            if (optionValues[currentLevel] == i) {
                int cursorOffset = tickCount % 10 < 5 ? 0 : -2;
                sprites[41].drawFrame(graphics, 15, cursorOffset + 8, optionY, 0);
            }

            // Outside category 0, non-default items in state 0 carry icon 15 at the right edge.
            // Purchasable items carry a blinking badge.
            if (i > 0 && bonusTotal > 0) {
                if (cellData[bipedId][bonusTotal][i] == 0) {
                    sprites[27].drawFrame(graphics, 15, 153, optionY, 0);
                } else if (cellData[bipedId][bonusTotal][i] == 1 && tickCount % 10 < 5) {
                    sprites[27].drawFrame(graphics, 33 + frameIndex, 98, optionY, 0);
                }
            }

            if (cellData[bipedId][bonusTotal][optionValues[currentLevel]] == 0) {
                drawRegion(0, 205, 0, 15);
                drawScreen(false);
                drawRegion(0, 0, 176, 220);
            }
        }

        int optionCount = saveData[bonusTotal];
        if (bonusTotal == 0) {
            // Category 0 is navigated over its swatch count rather than saveData.
            optionCount = colorGroups[bipedId].length;
        }

        if (processInput(currentLevel, optionCount, 11, 12, true)) {
            // Selecting a purchasable item opens the prompt with side 2, so the second button is
            // highlighted first. Any other item not in state 0 becomes the saved choice at once,
            // and the screen descends and saves.
            if (bonusTotal != 0 && optionValues[currentLevel] > 0 && cellData[bipedId][bonusTotal][optionValues[currentLevel]] == 1) {
                if (!DataReader.isPlaying() && soundEnabled) {
                    DataReader.playSound(8);
                }
                arrowsHidden = true;
                side = 2;
            } else if (cellData[bipedId][bonusTotal][optionValues[currentLevel]] != 0) {
                levelData[bipedId][bonusTotal] = (byte) optionValues[currentLevel];
                descend(0);
                saveGame();
            }
        }

        // While any navigation key is down, the highlighted option is copied into equipped, so the
        // stat bars preview it.
        if (keyStates[11] < 0 || keyStates[3] < 0 || keyStates[12] < 0 || keyStates[9] < 0) {
            equipped[bonusTotal] = (byte) optionValues[currentLevel];
        }

        if (keyStates[19] < 0) {
            // Backing out moves the highlight back to the saved choice.
            optionValues[currentLevel] = levelData[bipedId][bonusTotal];
            goBack();
        }
    }

    /**
     * A horizontal carousel over costsB.length categories. It is driven by keys 13 and 14 and
     * animated by scrollOffset.
     */
    private static void drawInventory() {
        if (needsRedraw2) {
            if (lastAction == 24) {
                optionValues[currentLevel] = 0;
            } else {
                // Coming back from a category reopens on that category. Entering from the action
                // with id 24 starts at the first one.
                optionValues[currentLevel] = bonusTotal;
            }
            byte index = playerState[0];
            // Copying all 8 saved slots into equipped throws away any preview left by the upgrade
            // screen.
            for (int i = 0; i < 8; i++) {
                equipped[i] = levelData[index][i];
            }
        }
        drawScrollList(optionValues[currentLevel]);
        byte index = playerState[0];
        if (processInput(currentLevel, costsB.length, 13, 14, true)) {
            // An index equal to costsB.length descends into child 1 with category 0. Any other
            // index opens that category through child 0.
            if (optionValues[currentLevel] != costsB.length) {
                bonusTotal = optionValues[currentLevel];
                descend(0);
            } else {
                bonusTotal = 0;
                descend(1);
            }
        }
        if (keyStates[13] < 0 || keyStates[5] < 0) {
            // Each step starts the slide 32 pixels off and resets the preview for the current slot
            // and its neighbour, wrapping over 8 slots. Example: key 13 at slot 7 also resets slot
            // 0, and key 14 at slot 0 also resets slot 7.
            scrollOffset = -32;
            if (optionValues[currentLevel] != costsB.length) {
                int num1 = optionValues[currentLevel];
                int num2 = (num1 + 1) % 8;
                equipped[num1] = levelData[index][num1];
                equipped[num2] = levelData[index][num2];
            }
        } else if (keyStates[14] < 0 || keyStates[7] < 0) {
            scrollOffset = 32;
            if (optionValues[currentLevel] != costsB.length) {
                int num1 = optionValues[currentLevel];
                int num2 = (num1 + 8 - 1) % 8;
                equipped[num1] = levelData[index][num1];
                equipped[num2] = levelData[index][num2];
            }
        }
        // The offset eases back by 10 per frame and is clamped at 0. Example: 32, 22, 12, 2, 0.
        if (scrollOffset > 0) {
            scrollOffset -= 10;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        } else if (scrollOffset < 0) {
            scrollOffset += 10;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        if (keyStates[19] < 0) {
            goBack();
            // lastAction 28 tells the category list to highlight this entry on return. When
            // exitRequested is set, 18 is stored instead.
            if (exitRequested) {
                lastAction = 18;
            } else {
                lastAction = 28;
            }
        }
    }
}
