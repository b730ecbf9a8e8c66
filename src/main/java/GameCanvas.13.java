/*
 * Runs several per-frame screens of a game canvas: a result screen with slot indicators and two
 * labelled status lines, a reward list paged one entry at a time, a pause dialog and a warning
 * dialog, plus the per-frame race update. All state lives in static fields shared by these
 * methods. Each screen method is meant to be called every frame: it draws its fixed dialog only
 * while needsRedraw2 (or another redraw flag) is set, repaints the changing parts, then polls
 * keyStates, treating a negative entry as a press. Screens are left through setState or
 * advanceGameState, which picks the next state from dragOffset, bonusTimer2 and the board
 * contents. updateFrame runs the timers by fadeStep, steps the simulation and camera, then eases
 * the displayed speed values before rendering.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] colorCodes = {0x83, 0x7C, 0x7D, 0x82, 0x93, 0x7E};
    private static int[] menuKeyCodes;
    private static int[] horizonOffsets;
    private static int[] colBuffer;
    private static int[][] iconFrames;
    private static int[][][] tileGrid;
    private static int[][] entryNames;
    static final int[][] unitTable;
    private static int[][] itemSlots;
    private static int[] palette;
    private static int[] yCoords;
    private static boolean needsRedraw;
    static Graphics graphics;
    static byte[] keyStates;
    static int frameDelta;
    static int screenId;
    static boolean cheatOn;
    private static boolean exiting;
    private static boolean needsRedraw2;
    private static int fadeStep;
    private static int difficulty2;
    private static int fadeRate;
    private static int fadeProgress;
    private static Sprite[] iconSprites;
    private static int[] stageInfo;
    private static int currentLevel;
    private static int currentNode;
    static byte[] playerState;
    static int gameMode;
    private static boolean isBonusRound;
    static boolean connected;
    static int[] statValues;
    private static String statusText;
    private static int[] nameIds;
    private static int[] costsB;
    private static byte[] saveData;
    private static int[][] dataRowsA;
    private static byte[][] levelData;
    static boolean soundEnabled;
    private static boolean adsDisabled;
    private static int animFrame;
    private static int bonusTimer2;
    private static byte[][][] animFrames;
    private static byte[] boundaryFlags;
    static int cameraX2;
    static int energy;
    private static int speedCurrent;
    private static int powerLevel;
    private static int bulletCount;
    static Sprite[] sprites;
    private static Sprite[] buttons;
    private static int boostTimer;
    private static boolean introDone;
    private static String[] labelTexts;
    static int cameraY;
    private static int cameraX;
    static int cameraOffset;
    static int flashTimer2;
    private static int blinkTimer;
    private static int cameraZ;
    private static int[] speedTable;
    private static int[] camYTable;
    private static int[] camZTable;
    static Car player;
    static int goldAmount;
    static int distance;
    private static boolean dirtyFlag;
    private static int cooldown;
    static int finishDistance;
    /**
     * Used as a small state code by advanceGameState: -2 or -1 mean undecided, 0 or 1 send the
     * game to state 40 once, and 2 means that step has been taken.
     */
    private static int dragOffset;
    static int levelTimer;
    private static boolean inCombat;
    private static byte[][] board;
    /**
     * One list of packed entries per reward mode, read by drawListScreen for rewardMode 0 to 4;
     * each list ends at the first -1, and a null list makes that mode be skipped.
     */
    private static int[][] cachedLevels;
    private static int rewardMode;
    /**
     * In drawListScreen this is the index of the entry on screen, kept between 0 and the entry
     * count minus one by the scroll keys.
     */
    private static int idleTicks;
    /**
     * Each row holds a current counter in column 0 and a target in column 1; drawMainScreen loads
     * targets for rows 1 to 8 and copies all ten rows, so the table needs at least ten rows.
     */
    private static int[][] boostTable;
    private static boolean isInitialized;
    private static int currentStage;
    private static int lineCount2;
    private static boolean completed;

    // ===================================================================================================================
    // Main screen
    // ===================================================================================================================
    private static void drawMainScreen() {
        // The map position from playerState selects the per-cell record in animFrames that the
        // lane loop below updates.
        byte row = playerState[1];
        byte col = playerState[2];
        // First frame: reset counters and draw the dialog
        if (needsRedraw2) {
            if (soundEnabled && !DataReader.isSoundOff() && isBonusRound)
                DataReader.playSound(22);
            isInitialized = true;
            boostTable[0][0] = 0;
            // Row 0 only has its counter cleared and keeps its old target, and row 9 is not
            // touched here at all.
            for (int k = 1; k <= 8; k++) {
                boostTable[k][0] = 0;
                boostTable[k][1] = statValues[itemSlots[k][2]];
            }
            pushGraphics();
            drawDialog(DataReader.getString(146), null, DataReader.getString(0), false);
            int textId = 263, textY = 45;
            if (isBonusRound) {
                textId = 262;
                int gold = goldAmount;
                buttons[1].setFrame(0);
                // The bonus round adds a line whose string id is goldAmount plus 309 (goldAmount 2
                // gives id 311) and moves the main text up from y 45 to y 37 to make room.
                drawFontText(gold + 309, 1, 88, 56, 17);
                textY = 37;
            }
            buttons[1].setFrame(0);
            drawTextAt(DataReader.getString(textId), 1, 88, textY, 17);
            popGraphics();
        }
        drawBackground2();
        buttons[1].setFrame(0);
        drawTextAt(DataReader.getString(205), 1, 10, 132, 20);
        buttons[1].setFrame(0);
        drawTextAt(formatCount(cameraX2), 1, 171, 132, 24);
        // Three slot indicators
        int slotX = 73;
        // Outside game mode 6 with dirtyFlag set, goldAmount lights the rightmost slots: 0 lights
        // none, 1 lights only slot 2, 2 lights slots 1 and 2, and 3 or more lights all three; in
        // mode 6 with dirtyFlag all three are lit. The slots sit at x 73, 88 and 103.
        for (int slot = 0; slot < 3; slot++) {
            boolean active;
            if (goldAmount == 0 && (gameMode != 6 || !dirtyFlag))
                active = false;
            else if (goldAmount == 1 && slot < 2 && (gameMode != 6 || !dirtyFlag))
                active = false;
            else if (goldAmount == 2 && slot < 1 && (gameMode != 6 || !dirtyFlag))
                active = false;
            else
                active = true;
            if (active)
                sprites[42].paint(graphics, 1, slotX, 87, 0);
            else
                sprites[42].paint(graphics, 0, slotX, 87, 0);
            slotX += 15;
        }
        // Two label lines with their status sprites
        for (int lane = 0; lane < 2; lane++) {
            // Lane 0 puts its text at y 120 and its sprite at y 127, and lane 1 puts them at y 100
            // and y 107, so each lane sits 20 pixels above the one before it.
            drawTextAt(labelTexts[lane], 0, 5, 130 - (20 * (lane + 1) - 10), 20);
            if (boundaryFlags[lane] == 1)
                sprites[42].paint(graphics, 1, 164, 127 - (20 * (lane + 1) - 20), 0);
            else
                sprites[42].paint(graphics, 0, 164, 127 - (20 * (lane + 1) - 20), 0);
            // Only a value below 1 is replaced, so once a cell has stored a 1 or more for a lane,
            // later frames never lower it from here.
            if (animFrames[row][col][lane] < 1)
                animFrames[row][col][lane] = boundaryFlags[lane];
        }
        byte index = playerState[0];
        // Column 2 of unitTable picks the sprite and column 0 of levelData picks its frame for the
        // unit index stored in playerState[0].
        int spriteId = unitTable[index][2];
        sprites[spriteId].setFrame(levelData[index][0]);
        sprites[spriteId].paint(graphics, 0, 128, 182, 0);
        // Keys 15, 18 and 6 all act as confirm here and on the other screens below.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (!DataReader.isSoundOff() && soundEnabled && !isBonusRound)
                DataReader.playSound(8);
            if (isInitialized) {
                handleCancel();
                // In the bonus round, idleTicks is reset to 0 so the reward list starts at its
                // first entry, and rewardMode starts at 1 after a completed run or at 0 otherwise.
                if (isBonusRound) {
                	idleTicks = 0;
                	if (completed) {
                		rewardMode = 1;
                		updateShop();
                	} else {
                		rewardMode = 0;
                		unlockNewItems();
                	}
                } else {
                    if (adsDisabled && screenId == 18) {
                        DataReader.stopSound();
                        DataReader.playSound(0);
                    }
                    // Outside the bonus round the map cell is stored in stageInfo before the
                    // switch to state 28.
                    stageInfo[0] = 1;
                    stageInfo[1] = playerState[1];
                    stageInfo[2] = playerState[2];
                    currentLevel = 2;
                    currentNode = 4;
                    resetState();
                    setState(28);
                }
                if (needsRedraw) {
                    // A stage index past the last line, for example currentStage 3 with lineCount2
                    // 3, ends the run: the bonus round goes to state 39 and otherwise
                    // advanceGameState chooses the next state.
                    if (currentStage > lineCount2 - 1) {
                        if (isBonusRound) {
                            if (soundEnabled) DataReader.playSound(20);
                        	setState(39);
                        	idleTicks = 0;
                        } else {
                        	advanceGameState();
                        }
                        return;
                    } else {
                        if (isBonusRound) {
                            if (soundEnabled) DataReader.playSound(20);
                            setState(39);
                        	idleTicks = 0;
                            return;
                        }
                    }
                }
            } else {
                // Copy each target value into its current counter
                for (int j = 0; j < 10; j++)
                	boostTable[j][0] = boostTable[j][1];
                // With isInitialized false, the first confirm only makes every counter jump to its
                // target; because of the flag set next, a later confirm takes the branch above.
                isInitialized = true;
            }
        }
    }

    // ===================================================================================================================
    // Item list screen
    // ===================================================================================================================
    
    private static void drawListScreen() {
        // With no reward lists at all the screen is skipped at once.
        if (cachedLevels == null) {
            advanceGameState();
            return;
        }
        // An empty mode moves on to the next mode, and inCombat forces the dialog to be redrawn on
        // the following frame; an empty mode 4 leaves the screen instead.
        if (cachedLevels[rewardMode] == null) {
            if (rewardMode == 4) {
                advanceGameState();
                return;
            }
            rewardMode++;
            idleTicks = 0;
            inCombat = true;
            return;
        }
 
        if (needsRedraw2 || inCombat) {
            inCombat = false;
            pushGraphics();
            drawDialog(DataReader.getString(246), null, DataReader.getString(158), false);
            buttons[1].setFrame(0);
            popGraphics();
        }
 
        drawBackground2();
 
        // Draw the selected entry and count all valid entries
        String title = null, subtitle = null;
        int x = 0, y = 0, lineSpacing = 0;
        int spriteIndex = 0, frameIndex = 0;
        int spriteX = 0, spriteY = 0;
        int visible = 0, total = 0;
 
        // The window is one entry wide, so only the entry at index idleTicks is drawn and visible
        // is still 0 when its layout is computed, while total counts every entry up to the -1
        // marker.
        for (int k = 0; k < cachedLevels[rewardMode].length; k++) {
            if (cachedLevels[rewardMode][k] == -1) break;
            if (k >= idleTicks && k < idleTicks + 1) {
                // Entries pack a group index in the high 16 bits and an item index in the low 16 bits
                int group = cachedLevels[rewardMode][k] >> 16;
                // For example, 0x00030005 gives group 3 and item 5.
                int item  = cachedLevels[rewardMode][k] & 0xffff;
                // Mode 0 shows an entry name, a wrapped description whose text id is the item plus
                // 355 at y 135, and a centred icon.
                if (rewardMode == 0) {
                    title = DataReader.getString(entryNames[item][1]);
                     spriteIndex = item;
                     frameIndex = 0;
                     x = 88; y = 70; lineSpacing = 17;
                     spriteX = 0; spriteY = 85;
                    drawTextAt(wrapString(DataReader.getText(item + 355), 1, 176), 1, 88, 135, 3);
                } else if (rewardMode == 1) {
                    // Because visible is 0 here, the title sits at y 78, the subtitle 54 pixels
                    // lower at y 132, and the sprite at y 85.
                    title = DataReader.getString(entryNames[group][1]);
                    subtitle = DataReader.getString(iconFrames[item][0]);
                    x = 88;
                    y = 78 + visible * 68;
                    lineSpacing = 3;
                     spriteIndex = 27;
                    frameIndex = iconFrames[item][1];
                     spriteX = 83;
                    spriteY = y + 7;
                } else if (rewardMode == 2) {
                    // In mode 2 the unit sprite is painted 68 pixels above spriteY, at y 119.
                    title = DataReader.getString(unitTable[item][3]);
                    x = 88; y = 70; lineSpacing = 17;
                     spriteIndex = unitTable[item][2];
                    frameIndex = 0;
                     spriteX = 88;
                    spriteY = 187;
                } else if (rewardMode == 3) {
                    title = DataReader.getString(nameIds[group]);
                    // The subtitle string id is the value in dataRowsA for the group and item plus
                    // the item index itself.
                    subtitle = DataReader.getString(dataRowsA[group][item] + item);
                    x = 88;
                    y = 73 + visible * 68;
                    lineSpacing = 3;
                     spriteIndex = 27;
                    frameIndex = costsB[group];
                     spriteX = 81;
                    spriteY = y + 10;
                }
                buttons[1].setFrame(0);
                drawTextWidth(wrapString(title, 1, 173), 1, x, y, lineSpacing);
                if (subtitle != null) drawTextWidth(wrapString(subtitle, 1, 173), 1, x, y + 54, lineSpacing);
                // The region is set to 176 by 220 for the text, narrowed to 176 by 208 around
                // sprite painting, and set back to 176 by 220 afterwards.
                drawRegion(0, 0, 176, 220);
                if (rewardMode == 0) {
                    iconSprites[mapImageIndex(spriteIndex)].setFrame(0);
                    int iconWidth = iconSprites[mapImageIndex(spriteIndex)].frameWidth(0);
                    // Half the icon width is taken off x 88 to centre it: a frame 40 pixels wide
                    // is drawn from x 68.
                    iconSprites[mapImageIndex(spriteIndex)].paint(graphics, 0, 88 - (iconWidth >> 1), spriteY, 0);
                } else if (rewardMode == 2) {
                    drawRegion(0, 0, 176, 208);
                    sprites[spriteIndex].paint(graphics, frameIndex, spriteX, spriteY - 68, 0);
                } else {
                    drawRegion(0, 0, 176, 208);
                    sprites[spriteIndex].paint(graphics, frameIndex, spriteX, spriteY, 0);
                }
                drawRegion(0, 0, 176, 220);
                visible++;
            }
            total++;
        }
 
        // Scroll arrows
        if (idleTicks > 0) {
            sprites[41].paint(graphics, 0, 15, 110, 1);
        }
        if (idleTicks + 1 < total) {
            sprites[41].paint(graphics, 0, 161, 110, 0);
        }
 
        // Confirm moves to the next reward mode at its first entry. Empty modes are skipped by the
        // checks at the top on the next frame, and confirm in mode 4 leaves the screen.
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
            if (!DataReader.isSoundOff() && soundEnabled) DataReader.playSound(8);
            if (rewardMode == 4) {
                advanceGameState();
            } else {
                rewardMode++;
                idleTicks = 0;
            }
        }
        // Scroll between entries
        if (keyStates[13] >= 0 && keyStates[5] >= 0) {
            if ((keyStates[14] < 0 || keyStates[7] < 0) && idleTicks + 1 < total) {
                if (!DataReader.isSoundOff() && soundEnabled) DataReader.playSound(21);
                idleTicks++;
            }
        } else if (idleTicks > 0) {
            if (!DataReader.isSoundOff() && soundEnabled) DataReader.playSound(21);
            idleTicks--;
        }
    }

    private static void updateFrame() {
        // The race counts as finished once the lap number passes finishDistance; until then
        // distance grows by frameDelta each frame unless the player's mode is -1.
        connected = (player.lapNo > finishDistance);
         if (!connected) {
            if (player.mode != -1)
                distance += frameDelta;
        }

        if (cooldown >= 0)
        	cooldown -= fadeStep;

        // While the boost timer runs and the race is not over, the step passed to the simulation
        // and camera is cut to a third (300 becomes 100), though the timer itself counted down by
        // the full step. When the timer runs out, cheatOn is true only until the end of this
        // method.
        if (boostTimer > 0) {
        	boostTimer -= fadeStep;
            if (boostTimer > 0 && !connected) {
            	fadeStep /= 3;
                introDone = true;
            } else {
                boostTimer = 0;
                cheatOn = true;
                introDone = false;
            }
        }

        if (cameraOffset > 0) {
            // The offset shrinks by 200 per 4096 units of step, so a step of 2048 removes 100, and
            // it never goes below zero.
            cameraOffset -= (200 * fadeStep) >> 12;
            if (cameraOffset < 0)
            	cameraOffset = 0;
        }

        stepSimulation(fadeStep);
        updateCamera(fadeStep);

        initRandomTable();

        if (connected) {
            speedCurrent = energy;
            powerLevel  = energy;
            bulletCount  = energy;
        } else {
            // powerLevel climbs towards speedCurrent by step times gap over remaining boost time,
            // so it closes the gap as the timer ends: a gap of 600, step 100 and timer 300 add
            // 200.
            if (introDone || Car.jumpTimer > 0) {
                speedCurrent = energy;
                if (introDone) {
                    int diff = speedCurrent - powerLevel;
                    if (diff > 0) powerLevel += (fadeStep * diff) / boostTimer;
                    if (powerLevel > speedCurrent) powerLevel = speedCurrent;
                } else
                    powerLevel = speedCurrent;
                if (Car.jumpTimer > 0) {
                    int diff = bulletCount - speedCurrent;
                    if (diff > 0) {
                        // With a gap of 300, jumpTimer 1200 and step 400, slope is 1024 and
                        // bulletCount drops by 100, then it is clamped so it never falls below
                        // speedCurrent.
                        int slope = (diff << 12) / Car.jumpTimer;   // 20.12 fixed point
                        bulletCount -= (slope * fadeStep) >> 12;
                    }
                    if (bulletCount < speedCurrent) bulletCount = speedCurrent;
                } else
                    bulletCount = speedCurrent;
            } else {
                // With no easing active, a change in energy updates speedCurrent first and
                // powerLevel follows on the next frame, while bulletCount follows at once.
                if (speedCurrent != energy) speedCurrent = energy;
                else                 powerLevel = speedCurrent;
                bulletCount = speedCurrent;
            }
        }

        renderScene();

        updateSpeed();

        // Ease the camera towards the table values for the player's mode
        if (flashTimer2 > 0) {
            flashTimer2 -= fadeStep;
            if (flashTimer2 < 0) flashTimer2 = 0;
            // Each value moves towards the table value for the player's mode, keeping the share
            // flashTimer2/6144 of its remaining distance: table 100, current 400 and timer 3072
            // give 250, and a timer of 0 lands exactly on the table value.
            cameraX = speedTable[player.mode] + (cameraX - speedTable[player.mode]) * flashTimer2 / 6144;
            cameraY = camYTable[player.mode] + (cameraY - camYTable[player.mode]) * flashTimer2 / 6144;
            cameraZ = camZTable[player.mode] + (cameraZ - camZTable[player.mode]) * flashTimer2 / 6144;
        }

        if (connected) {
            // After the finish, the bonus round is only entered in game mode 4 with goldAmount 0,
            // which also sets levelTimer.
            isBonusRound = false;
            if (gameMode == 4)
                isBonusRound = goldAmount == 0;
            drawBackground();
            if (isBonusRound) {
                levelTimer = 0x25;
            }
        }
        
        // Clearing the flag here limits a boost ending to the single frame in which it happened.
        cheatOn = false;
    }

    private static void drawDialogBox(int textId) {
        // The box is filled with the box size but outlined with the border size, and frameCount on
        // buttons[0] is set to 0 before each text so both lines are drawn the same way.
        graphics.setColor(0x727272);
        graphics.fillRoundRect(LayoutConsts.boxX, LayoutConsts.boxY, LayoutConsts.boxWidth, LayoutConsts.boxHeight, 6, 6);
        graphics.setColor(0xF44909);
        graphics.drawRoundRect(LayoutConsts.boxX, LayoutConsts.boxY, LayoutConsts.borderWidth, LayoutConsts.borderHeight, 6, 6);

        buttons[0].frameCount = 0;
        drawTextAt(wrapString(DataReader.getText(textId), 0, LayoutConsts.textWidth),
                0, LayoutConsts.textX, LayoutConsts.textY, 0x3);
        buttons[0].frameCount = 0;
        // The second text, string 149, is wrapped 20 pixels wider than the first and drawn at its
        // own y.
        drawTextAt(wrapString(DataReader.getText(149), 0, LayoutConsts.textWidth + 20),
                0, LayoutConsts.textX, LayoutConsts.textY2, 0x3);
    }

    private static void advanceGameState() {
        if ((dragOffset == -2) || (dragOffset == -1)) {
            // When bonusTimer2 has reached 100, it is capped at 100 and dragOffset becomes 1.
            if (bonusTimer2 >= 100) {
                dragOffset = 1;
                bonusTimer2 = 100;
            } else if (dragOffset == -1) {
                // Count filled cells row by row
                int filled = 0;
                int rowsDone = 0;
                // The scan stops a row at its first cell holding 0 or 1, and goes on to the next
                // row only if every row so far began with 2 or every cell so far was counted; on a
                // 3 by 4 board filled == 12 means the whole board.
                for (int row = 0; row < board.length; row++) {
                    if (board[row][0] == 2) rowsDone++;
                    for (int col = 0; col < board[row].length; col++) {
                        if ((board[row][col] == 0) || (board[row][col] == 1)) break;
                        filled++;
                    }
                    if (rowsDone == row + 1 || filled == (row + 1) * board[row].length) continue;
                    break;
                }
                // Only a full board in the bonus round selects dragOffset 0.
                if (isBonusRound && (filled == board.length * board[0].length))
                    dragOffset = 0;
            }
        }
        // States 0 and 1 go to state 40 once; setting 2 means the next call goes on to the script
        // and state 44.
        if ((dragOffset >= 0) && (dragOffset < 2)) {
            setState(40);
            dragOffset = 2;
            return;
        }
        if (completed) {
            loadScript(blinkTimer, 4, completed);
            DataReader.stopSound();
            if (!DataReader.isSoundOff() && adsDisabled)
            	DataReader.playSound(0);
            setState(44);
            return;
        }
        // Both paths load the script from blinkTimer with 4, stop the sound, restart sound 0 when
        // adsDisabled is set and sound is not off, and then go to state 44.
        loadScript(blinkTimer, 4, completed);
        DataReader.stopSound();
        if (!DataReader.isSoundOff() && adsDisabled)
        	DataReader.playSound(0);
        setState(44);
    }

    private static void drawPauseScreen() {
        // The dialog is drawn only while needsRedraw2 is set, but confirm is checked every frame
        // and leads to state 22.
        if (needsRedraw2) {
            drawDialog(DataReader.getString(246), null, DataReader.getString(0), false);
            Sprite.clipRegion(graphics, 0, 0, 176, 220);
            buttons[0].setFrame(0);
            drawTextAt(wrapString(DataReader.getText(510), 0, 166), 0, 88, 110, 0x3);
        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
            setState(22);
    }

    // Maps an entry index to its icon sprite index
    private static int mapImageIndex(int index) {
        // For example, 1 maps to 1 and 7 to 7 through the default, while 3 and 4 both map to 0.
        switch (index) {
            case 0: return 3;
            case 2: return 4;
            case 3:
            case 4: return 0;
            case 5: return 6;
            case 6: return 2;
            default: return index;
        }
    }

    private static void drawWarningScreen() {
        // Besides needsRedraw2, the exiting and cheatOn flags also make the dialog redraw, and
        // confirm leads to state 4.
        if (needsRedraw2 || exiting || cheatOn) {
        	drawDialog(null, null, DataReader.getString(0), false);

            graphics.setClip(0, 0, 176, 220);
            buttons[1].setFrame(0);
            drawTextAt(wrapString(DataReader.getText(527), 1, 166), 1, 88, 110, 0x3);

        }
        if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)
            setState(4);
    }
}
