/*
 * Runs the per-frame update-and-draw routines for a shop, an info viewer, a level selector and the
 * main menu, plus helpers that format times and money amounts. All of them share static state:
 * `selection` and `redraw` are indexed by the current menu `depth`, `keyStates` holds this frame's
 * keys, and `savedChoices` carries choices between screens. Each routine repaints its static panel
 * between `pushGraphics` and `popGraphics` only on entry (`screenEntered`) or when a redraw flag
 * is set. It then draws the animated layer and cursors every frame, reads input, and leaves
 * through `descend`, `goBack` or `setState`.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Each main menu list holds string ids; the two lists differ only in their first entry, and
     * `updateMainMenu` picks the alternate one while `gameInProgress` is set.
     */
    private static int[] menuItems, mainMenuItems = new int[] { 123, 124, 125, 130, 147, 126 }, mainMenuItemsAlt = new int[] { 131, 124, 125, 130, 147, 126 };
    private static int[] scratchValues;
    private static int[] extraValues;
    private static byte[][] infoIndexTable;
    private static int[][][] groupTable;
    private static int[][] levelData;
    static final int BASE_COUNT;
    static final int[][] itemData;
    private static int unlockGroupCount;
    private static byte[][] itemByLevel;
    private static int[] markerValues;
    /**
     * Key indices that must be pressed in order on the main menu; `cheatProgress` counts how many
     * have matched so far.
     */
    private static int[] cheatSequence;
    /**
     * While set, the shop skips repainting its panel and takes input from the confirmation box
     * instead of normal navigation.
     */
    private static boolean confirmingPurchase;
    private static int dialogMode;
    static Graphics graphics;
    /**
     * Per-key state indexed by key id; every routine here treats a negative entry as the key
     * having been triggered this frame.
     */
    static byte[] keyStates;
    static boolean stateFlag;
    static int frameCount, counter;
    static long timestamp;
    private static int screenId, screenParam, screenTimer;
    private static byte menuAnimStep;
    static boolean cheatUsed;
    private static boolean screenEntered;
    private static Image bufferImage;
    private static boolean menuDirty;
    private static int language;
    private static Sprite[] levelSprites;
    private static byte[] flags;
    /**
     * Cursor position per menu depth; the shop uses `selection[depth]` for the item and
     * `selection[depth + 1]` for its color variant.
     */
    private static int[] selection;
    /**
     * Per-depth repaint flags; a set flag at a depth is read as that depth's choice having
     * changed, or as its panel needing a repaint.
     */
    private static boolean[] redraw;
    private static int depth;
    /**
     * Choices kept across screens: index 0 is the last shop item, index 1 the chosen level, and
     * index 2 is used with index 1 to look up an item in `itemByLevel`.
     */
    static byte[] savedChoices;
    static int[] intValues;
    private static boolean menuFlag;
    private static int[] paletteValues;
    private static byte[] byteValues;
    private static int[] baseBonuses, statBonuses;
    private static byte[][] itemConfig;
    private static int[][] itemColors;
    private static short[][] blockMap;
    private static int menuScroll, menuVisible;
    private static boolean bottomItemSelected, leftItemSelected;
    /**
     * Position among the extra main-menu entries, from 0 (none) through 1 (left entry) to 2
     * (bottom entry).
     */
    private static byte extraCursor;
    private static boolean metricUnits;
    static boolean soundEnabled;
    private static int money;
    private static int moneySpent;
    static Sprite[] sprites;
    private static Sprite[] fonts;
    private static int infoSelection;
    private static int cheatProgress;
    private static boolean cheatActive, purchaseDone;
    private static int cheatCounter;
    private static int[] infoFrames;
    private static boolean fullRedraw, levelsUnlocked;
    static boolean gameActive;
    private static boolean gameInProgress, shopFromLevel;
    private static int descScroll, descScrollTimer;
    private static boolean inMainMenu;
    /**
     * Horizontal offset of the shop item sprite; it is set to 116 when the item changes and moves
     * 20 pixels per frame back to 0.
     */
    private static int itemSlide;
    private static boolean pendingStart;
    /**
     * Offsets of the main-menu icon row; each frame moves them toward zero, X by 10 and Y by 5.
     */
    private static int menuSlideX, menuSlideY;
    private static int[] itemUnlockLevel;
    private static byte[][] levelStatus;
    /**
     * Per-item state: 0 shows an unlock requirement, 1 shows a price and offers a purchase, and 2
     * (set by a completed purchase) allows choosing a color variant.
     */
    private static byte[] itemStatus;
    private static byte[][][] stageStatus;
    private static boolean newGame;

    /**
     * Each frame this redraws the shop panel when needed, slides and draws the selected item, and
     * then handles either the purchase confirmation or navigation among items and colors.
     */
    private static void updateShopScreen() {
        // Coming from a level, the item is taken from `itemByLevel` for the stored level and slot.
        // It is remembered in `savedChoices[0]` unless it is still only purchasable.
        if (shopFromLevel) {
            selection[depth] = itemByLevel[savedChoices[1]][savedChoices[2]];
            selection[depth + 1] = itemConfig[selection[depth]][0];
            if (itemStatus[selection[depth]] != 1) {
                savedChoices[0] = (byte) selection[depth];
            }
        }
        int item = selection[depth];
        // The panel is not repainted while the confirmation is open, so the dialog drawn over it
        // stays intact; `purchaseDone` forces one repaint after a purchase.
        if ((screenEntered || redraw[depth] || purchaseDone) && !confirmingPurchase) {
            if (purchaseDone) {
                purchaseDone = false;
            }
            if (screenEntered && !shopFromLevel) {
                selection[depth] = savedChoices[0];
                selection[depth + 1] = itemConfig[selection[depth]][0];
                itemSlide = 0;
                item = selection[depth];
            }
            shopFromLevel = false;
            int variant = 0;
            // Locked items always load and show variant 0; any other status uses the chosen color
            // variant.
            if (itemStatus[selection[depth]] != 0) {
                variant = selection[depth + 1];
            }
            ensureLoaded(item, variant);
            pushGraphics();
            drawDialog(DataReader.getString(139), DataReader.getString(2), itemStatus[item] == 0 ? null : DataReader.getString(1), true);
            short stats[] = blockMap[selection[depth]];
            fonts[1].setFrame(0);
            drawTextWidth(wrapString(DataReader.getString(itemData[selection[depth]][3]), 1, 170), 1, 95, 45, 3);
            fonts[0].setFrame(0);
            if (itemStatus[item] == 0) {
                // The unlock text id is offset by the unlock level, so level 3 gives string 519.
                int unlockTextId = 516 + itemUnlockLevel[item];
                fonts[0].setFrame(0);
                String text = Sprite.joinText(DataReader.getString(8), DataReader.getString(unlockTextId));
                drawTextWidth(wrapString(text, 0, 110), 0, 88, 65, 17);
            } else {
                // Both bonus arrays are filled from the item's config before `scaleStat` reads
                // `statBonuses` for the four rows.
                fillBonuses(statBonuses, itemConfig[selection[depth]]);
                fillBonuses(baseBonuses, itemConfig[selection[depth]]);
                int rowY = 62;
                for (int statIndex = 0; statIndex < 4; statIndex++) {
                    int labelId = LabelIds.statLabels[statIndex];
                    // Stat row 2 swaps to label 186 when metric units are off.
                    if (statIndex == 2 && !metricUnits) {
                        labelId = 186;
                    }
                    if (language == 1) {
                        drawTextTop((new StringBuffer()).append(DataReader.getString(labelId)).append(" :").toString(), 88, rowY, 24);
                    } else {
                        drawTextTop((new StringBuffer()).append(DataReader.getString(labelId)).append(":").toString(), 88, rowY, 24);
                    }
                    int value = scaleStat(stats[statIndex], statIndex + 1, statBonuses);
                    if (statIndex == 0) {
                        int unitTextId = metricUnits ? 21 : 22;
                        // convert to imperial units
                        if (!metricUnits) {
                            // Integer scaling truncates, so 200 becomes 200 * 153 / 250 = 122.
                            value = (value * 153) / 250;
                        }
                        String valueText = (new StringBuffer()).append("").append(value).append(" ").append(DataReader.getString(unitTextId)).toString();
                        drawTextTop(valueText, 98, rowY, 20);
                    } else if (statIndex == 2) {
                        // The stored value has one implied decimal, so 57 prints as "5.7".
                        String valueText = (new StringBuffer()).append(value / 10).append(".").append(value % 10).toString();
                        drawTextTop((new StringBuffer()).append(valueText).append(" ").append(DataReader.getString(statIndex + 22)).toString(), 98, rowY, 20);
                    } else {
                        // The value has two implied decimals, and a leading zero pads the
                        // fraction: 305 gives "3.05" and 7 gives "0.07".
                        String valueText = (new StringBuffer()).append(value / 100).append(".").append(value % 100 < 10 ? "0" : "").append(value % 100).toString();
                        drawTextTop((new StringBuffer()).append(valueText).append(" ").append(DataReader.getString(statIndex + 22)).toString(), 98, rowY, 20);
                    }
                    rowY += 9;
                }
                // Items that are not purchasable (only owned ones reach this branch) get the extra
                // note 544 under the stats.
                if (itemStatus[selection[depth]] != 1) {
                    drawFontText(544, 0, 110, 140, 3);
                }
            }
            redraw[depth] = false;
            popGraphics();
        }
        redraw[depth + 1] = false;
        drawBackground2();
        // Item 0 gets only the right arrow and item 10 only the left, so no arrow points past
        // either end of the list.
        if (item == 0) {
            drawCursor(true, 164, 75, !confirmingPurchase, -1);
        } else if (item == 10) {
            drawCursor(false, 14, 75, !confirmingPurchase, -1);
        } else {
            drawCursor(false, 14, 75, !confirmingPurchase, -1);
            drawCursor(true, 164, 75, !confirmingPurchase, -1);
        }
        int itemX = 128 + itemSlide;
        int current = selection[depth];
        int spriteIndex = itemData[current][2];
        int frame = 0;
        if (itemStatus[current] != 0) {
            frame = selection[depth + 1];
        }
        sprites[spriteIndex].setFrame(frame);
        sprites[spriteIndex].draw(graphics, 0, itemX, 182, 0);
        // With `itemSlide` set to 116, the offsets run 96, 76, 56, 36, 16 and then clamp from -4
        // to 0, so the slide lasts six frames.
        if (itemSlide < 0) {
            itemSlide += 20;
            if (itemSlide > 0) {
                itemSlide = 0;
            }
        } else if (itemSlide > 0) {
            itemSlide -= 20;
            if (itemSlide < 0) {
                itemSlide = 0;
            }
        }
        // The status footer waits until the slide has finished, so it never draws over a moving
        // sprite.
        if (itemSlide == 0) {
            if (itemStatus[selection[depth]] == 0) {
                fonts[2].setFrame(0);
                drawTextAt(DataReader.getString(201), 2, 88, 135, 17);
            } else if (itemStatus[selection[depth]] == 1) {
                // The hint shows for 10 of every 15 frames and the badge for 5 of every 10, which
                // makes them blink at different rates.
                if (frameCount % 15 < 10 && !confirmingPurchase) {
                    fonts[0].setFrame(0);
                    drawTextWidth(wrapString(DataReader.getString(306), 0, 176), 0, 88, 200, 17);
                }
                fonts[0].setFrame(0);
                drawTextAt(new StringBuffer().append("$ ").append(itemData[selection[depth]][6]).toString(), 0, 88, 135, 17);
                if (frameCount % 10 < 5) {
                    sprites[27].draw(graphics, 33 + language, 20, 110, 0);
                }
            } else {
                graphics.setColor(4605510);
                Sprite.drawBox(graphics, 11, 134, 16, 64);
                int swatchY = 150;
                // One 8-pixel swatch is drawn per color, 12 pixels apart, and a larger square sits
                // behind the current variant. `swatchY` ends below the last swatch, where the
                // lower arrow goes.
                for (int colorIndex = 0; colorIndex < itemColors[selection[depth]].length; colorIndex++) {
                    if (colorIndex == selection[depth + 1]) {
                        graphics.setColor(5560319);
                        graphics.fillRect(13, swatchY - 2, 12, 12);
                    }
                    graphics.setColor(itemColors[selection[depth]][colorIndex]);
                    graphics.fillRect(15, swatchY, 8, 8);
                    swatchY += 12;
                }
                if (itemColors[selection[depth]].length > 1) {
                    sprites[41].draw(graphics, 22, 16, 136, 0);
                    sprites[41].draw(graphics, 23, 16, swatchY, 0);
                }
            }
        }
        if (confirmingPurchase) {
            int selected = selection[depth];
            int price = itemData[selected][6];
            String message = Sprite.joinText(DataReader.getString(7), Integer.toString(price));
            int messageFont = 0;
            // When money is below the price, the message becomes string 12, wrapped, in font 1.
            if (money < price) {
                message = wrapString(DataReader.getString(12), 0, 150);
                messageFont = 1;
            }
            // A result of 1 from `drawConfirm` commits the purchase: the item becomes owned, the
            // price moves from `money` to `moneySpent`, and the game is saved. Any exception from
            // that block is swallowed.
            if (drawConfirm(message, messageFont, 115, 80) == 1) {
                try {
                    itemStatus[selected] = 2;
                    money -= price;
                    moneySpent += price;
                    saveGame();
                    purchaseDone = true;
                } catch (Exception ignored) {
                }
                savedChoices[0] = (byte) selection[depth];
            }
        } else {
            // Accept does nothing on a locked item. On a purchasable item it plays sound 8 if
            // nothing is playing and opens the confirmation; on an owned item it stores the item
            // and variant, saves, and descends according to the screen id (18 goes to 2, 28 goes
            // to 1).
            if (processInput(depth, itemData.length, 13, 14, false) && itemStatus[selection[depth]] != 0) {
                if (itemStatus[selection[depth]] == 1) {
                    if (!DataReader.isPlaying() && soundEnabled) {
                        DataReader.playSound(8);
                    }
                    confirmingPurchase = true;
                    dialogMode = 2;
                } else {
                    savedChoices[0] = (byte) selection[depth];
                    itemConfig[selection[depth]][0] = (byte) selection[depth + 1];
                    saveGame();
                    if (screenId == 18) {
                        descend(2);
                    } else if (screenId == 28) {
                        descend(1);
                    }
                }
            } else if (itemSlide == 0 && itemStatus[selection[depth]] == 2 && processInput(depth + 1, itemColors[selection[depth]].length, 11, 12, true)) {
                itemConfig[selection[depth]][0] = (byte) selection[depth + 1];
                saveGame();
            }
            // A new item restarts the slide and restores that item's saved variant.
            if (redraw[depth]) {
                itemSlide = 116;
                selection[depth + 1] = itemConfig[selection[depth]][0];
            }
            // Sprites for the old item are released before the new variant is loaded, which keeps
            // only one item's sprite set in memory.
            if (redraw[depth] || redraw[depth + 1]) {
                unloadSprites(item);
                if (redraw[depth + 1]) {
                    ensureLoaded(item, selection[depth + 1]);
                }
                if (itemStatus[selection[depth]] == 2) {
                    savedChoices[0] = (byte) selection[depth];
                }
            }
            if (keyStates[19] < 0) {
                unloadSprites(item);
                goBack();
            }
            // Key 1 on an owned item stores the current variant and descends to entry 0.
            if (keyStates[1] < 0 && itemStatus[selection[depth]] == 2) {
                if (!DataReader.isPlaying() && soundEnabled) {
                    DataReader.playSound(8);
                }
                itemConfig[item][0] = (byte) selection[depth + 1];
                descend(0);
            }
        }
    }

    /**
     * Shows one of six info pages with a picture, a title and a description. Left and right keys
     * page through them with wrap-around, and the last page viewed is kept in `infoSelection`.
     */
    private static void updateInfoScreen() {
        if (screenEntered) {
            // On entry, the page index is looked up from the two selections above this depth.
            selection[depth] = infoIndexTable[selection[depth - 2]][selection[depth - 1]];
        }
        if (screenEntered || redraw[depth]) {
            pushGraphics();
            // Any exception from the dialog frame is swallowed, so the picture and texts below
            // still draw.
            try {
                drawDialog(DataReader.getString(552), DataReader.getString(2), null, true);
            } catch (Exception ignored) {
            }
            fonts[0].setFrame(1);
            sprites[43].draw(graphics, infoFrames[selection[depth]], 68, 58, 0);
            fonts[0].setFrame(0);
            // The title and the description use parallel string ranges starting at 325 and 553,
            // offset by the page index.
            drawTextAt(wrapString(DataReader.getString(325 + selection[depth]), 0, 176), 0, 88, 146, 3);
            drawTextWidth(wrapString(DataReader.getString(553 + selection[depth]), 0, 176), 0, 88, 174, 3);
            drawRegion(0, 0, 176, 220);
            redraw[depth] = false;
            popGraphics();
        }
        drawBackground2();
        drawCursor(false, 14, 75, !confirmingPurchase, -1);
        drawCursor(true, 164, 75, !confirmingPurchase, -1);
        if (processInput(depth, 6, 13, 14, true)) {
            infoSelection = selection[depth];
        }
        if (keyStates[19] < 0) {
            goBack();
        }
    }

    /**
     * Lets the player browse levels, locked or not, and choose an unlocked one. The choice is
     * stored in `savedChoices[1]` before descending.
     */
    private static void updateLevelSelect() {
        // Without unlocked levels this screen is never drawn; control moves to state 61 at once.
        if (!levelsUnlocked) {
            setState(61);
            return;
        }
        inMainMenu = false;
        prepareFrame();
        // Here `redraw[depth + 1]` means the panel needs a repaint, while `redraw[depth]` means
        // the level changed and resets the description scroll.
        if (screenEntered || redraw[depth + 1]) {
            if (screenEntered) {
                redraw[depth] = true;
                selection[depth] = savedChoices[1];
            }
            pushGraphics();
            drawDialog(DataReader.getString(516 + selection[depth]), DataReader.getString(2), levelStatus[selection[depth]][0] == 0 ? null : DataReader.getString(1), true);
            sprites[27].draw(graphics, 48, 88, 32, 0);
            levelSprites[spriteIndexFor(selection[depth])].draw(graphics, 1, 0, 28, 0);
            // A level whose first stage status is 0 is shown as locked. It gets no accept label
            // and no scrolling text, and it cannot be chosen.
            if (levelStatus[selection[depth]][0] == 0) {
                fonts[1].setFrame(0);
                drawFontText(201, 0, 88, 145, 3);
                fonts[0].setFrame(0);
                fonts[0].setFrame(0);
            }
            fonts[0].setFrame(0);
            drawTextAt(wrapString(DataReader.getString(levelData[selection[depth]][3]), 0, 176), 0, 88, 120, 3);
            fonts[0].setFrame(0);
            popGraphics();
            redraw[depth + 1] = false;
        }
        if (redraw[depth]) {
            descScroll = descScrollTimer = 0;
        }
        redraw[depth] = false;
        drawBackground2();
        int levelIndex;
        // Level 0 shows only the right arrow and level 6 only the left.
        if ((levelIndex = selection[depth]) == 0) {
            drawCursor(true, 144, 82, true, 1);
        } else if (levelIndex == 6) {
            drawCursor(false, 34, 82, true, 1);
        } else {
            drawCursor(false, 34, 82, true, 1);
            drawCursor(true, 144, 82, true, 1);
        }
        fonts[0].setFrame(0);
        drawTextAt(wrapString(DataReader.getText(355 + selection[depth]), 0, 100), 0, 88, 88, 3);
        if (levelStatus[selection[depth]][0] != 0) {
            drawScrollingText(DataReader.getString(545 + selection[depth]), 0, 130, 55, 170);
        }
        if (processInput(depth, levelData.length, 13, 14, false) && levelStatus[selection[depth]][0] != 0) {
            savedChoices[1] = (byte) selection[depth];
            descend(0);
        }
        // Any directional key requests a panel repaint for the next frame and asks for garbage
        // collection, since changing levels swaps in new sprite art.
        if (keyStates[13] < 0 || keyStates[5] < 0 || keyStates[14] < 0 || keyStates[7] < 0) {
            redraw[depth + 1] = true;
            System.gc();
        }
        if (keyStates[19] < 0) {
            goBack();
        }
    }

    /**
     * Each frame this tracks the cheat sequence, animates and draws the three-icon menu and its
     * optional extra entries, and routes keys among menu navigation, the extras and back.
     */
    private static void updateMainMenu() {
        shopFromLevel = false;
        inMainMenu = true;
        pendingStart = false;
        gameActive = false;
        if (!gameInProgress) {
            newGame = true;
        }
        // cheat code: advance on the expected key, restart on any other key
        if (keyStates[cheatSequence[cheatProgress]] < 0) {
            cheatProgress++;
        } else {
            for (int key = 1; key < 20; key++) {
                if (keyStates[key] >= 0) {
                    continue;
                }
                cheatProgress = 0;
                break;
            }
        }
        // Completing the sequence toggles cheat mode, so entering it again turns the mode off.
        if (cheatProgress == cheatSequence.length) {
            cheatProgress = 0;
            cheatActive = !cheatActive;
        }
        if (cheatActive) {
            if (keyStates[2] < 0) {
                // Key 2 cycles `cheatCounter` through 0 to 9.
                cheatCounter = ++cheatCounter % 10;
            }
            // unlock all items, levels and stages
            if (keyStates[4] < 0) {
                money = 99999999;
                cheatUsed = true;
                // Only locked items from index 1 up to `length - 3` are changed, so item 0 and the
                // last two items keep their status.
                for (int itemIndex = 1; itemIndex < itemStatus.length - 2; itemIndex++) {
                    if (itemStatus[itemIndex] == 0) {
                        itemStatus[itemIndex] = 2;
                    }
                }
                for (int level = 0; level < levelStatus.length; level++) {
                    for (int stage = 0; stage < levelStatus[level].length; stage++) {
                        if (levelStatus[level][stage] == 0 && level != levelStatus.length - 1 || stage != levelStatus[level].length - 1) {
                            levelStatus[level][stage] = 2;
                        }
                    }
                }
                for (int group = 0; group < unlockGroupCount; group++) {
                    for (int stage = 0; stage < stageStatus[group].length; stage++) {
                        // Slot 0 of each stage is skipped; only locked slots from 1 upward become
                        // 2.
                        for (int slot = 1; slot < stageStatus[group][stage].length; slot++) {
                            if (stageStatus[group][stage][slot] == 0) {
                                stageStatus[group][stage][slot] = 2;
                            }
                        }

                    }
                }
            }
        }
        if (!gameInProgress) {
            menuItems = mainMenuItems;
        } else {
            menuItems = mainMenuItemsAlt;
        }
        if (screenEntered) {
            menuFlag = false;
            menuScroll = 0;
            // At most five entries are visible at once; the six-entry lists therefore show five.
            if (menuItems.length > 5) {
                menuVisible = 5;
            } else {
                menuVisible = menuItems.length;
            }
            resetSelection(0);
            menuAnimStep = 0;
            pushGraphics();
            drawRegion(0, 0, 176, 220);
            drawMenuBackground(true);
            drawSoftKeys(DataReader.getString(157), DataReader.getString(158));
            fonts[1].setFrame(0);
            redraw[depth] = false;
            popGraphics();
            menuDirty = true;
            drawRegion(0, 0, 176, 220);
        } else {
            // After a full refresh, later frames redraw only the region from y 60 down.
            if (fullRedraw) {
                drawRegion(0, 0, 176, 220);
                fullRedraw = false;
            } else {
                drawRegion(0, 60, 175, 160);
            }
        }
        // Each nonzero step marks the menu dirty, so the icons are redrawn on every frame of the
        // slide.
        if (menuSlideX > 0) {
            menuSlideX -= 10;
            if (menuSlideX < 0) {
                menuSlideX = 0;
                menuDirty = true;
            }
            menuDirty = true;
        } else if (menuSlideX < 0) {
            menuSlideX += 10;
            if (menuSlideX > 0) {
                menuSlideX = 0;
                menuDirty = true;
            }
            menuDirty = true;
        }
        if (menuSlideY > 0) {
            menuSlideY -= 5;
            if (menuSlideY < 0) {
                menuSlideY = 0;
                menuDirty = true;
            }
            menuDirty = true;
        } else if (menuSlideY < 0) {
            menuSlideY += 5;
            if (menuSlideY > 0) {
                menuSlideY = 0;
                menuDirty = true;
            }
            menuDirty = true;
        }
        if (menuDirty) {
            drawBackground2();
            int iconX = 29 + menuSlideX;
            int iconY = 92 - menuSlideY;
            int index;
            // The three icons start at the current selection and step up and to the right by 45
            // and 12 pixels.
            for (index = selection[0]; index < selection[0] + 3; index++) {
                sprites[27].draw(graphics, index + 67, iconX, iconY, 0);
                iconX += 45;
                iconY -= 12;
            }
            // After the loop `iconX` is 164 and `iconY` is 56, so the marker lands at 74, 80,
            // which is the middle icon's position when no slide is active.
            if (menuSlideX == 0 && !bottomItemSelected && !leftItemSelected) {
                sprites[27].draw(graphics, 75, iconX - 90, iconY + 24, 0);
            }
            for (index = menuScroll; index < menuScroll + menuVisible; index++) {
                fonts[1].setFrame(0);
                if (menuItems[index] == 134 || menuItems[index] == 135 || menuItems[index] == 335) {
                    fonts[1].setFrame(2);
                }
            }
            drawHudText(menuItems[selection[0]], 78, iconY + 85);
            // Scroll arrows appear only when entries are hidden; the up arrow is dropped at entry
            // 0 and the down arrow at entry 5.
            if (menuVisible < menuItems.length) {
                if (selection[depth] != 0) {
                    sprites[41].draw(graphics, 18, 10, 121, 0);
                }
                if (selection[depth] != 5) {
                    sprites[41].draw(graphics, 19, 156, 82, 0);
                }
            }
            menuDirty = false;
            if (MenuExtras.hasBottomItem()) {
                if (bottomItemSelected) {
                    graphics.setColor(16009481);
                    graphics.fillRect(25, 207, 125, 13);
                }
                fonts[1].setFrame(1);
                drawFontText(134, 1, 88, 216, 33);
            }
            if (MenuExtras.hasLeftItem()) {
                if (leftItemSelected) {
                    graphics.setColor(16009481);
                    graphics.fillRect(0, 179, 65, 13);
                }
                fonts[1].setFrame(1);
                drawFontText(335, 1, 30, 190, 33);
            }
        }
        // The extras capture input while selected, so normal navigation and accept run only when
        // neither is selected.
        if (!bottomItemSelected && !leftItemSelected && processInput(0, menuItems.length, 13, 14, true)) {
            descend(selection[0]);
        }
        if (bottomItemSelected && (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0)) {
            setState(4);
        }
        if (leftItemSelected && (keyStates[6] < 0 || keyStates[15] < 0 || keyStates[18] < 0)) {
            setState(10);
        }
        // True when key 13 or 5 is pressed and no extra is selected. The slide is cancelled, the
        // scroll window follows the selection, and the last entry wraps to 0.
        if (!(keyStates[13] >= 0 && keyStates[5] >= 0 || bottomItemSelected || leftItemSelected)) {
            menuSlideX = 0;
            menuSlideY = 0;
            if (selection[0] < menuScroll && menuScroll > 0) {
                menuScroll--;
            }
            if (selection[0] == menuItems.length - 1) {
                selection[0] = 0;
            }
            menuDirty = true;
        } else if (!(keyStates[14] >= 0 && keyStates[7] >= 0 || bottomItemSelected || leftItemSelected)) {
            menuSlideX = 0;
            menuSlideY = 0;
            if (selection[0] >= menuScroll + menuVisible && menuScroll + menuVisible < menuItems.length) {
                menuScroll++;
            }
            if (selection[0] == 0) {
                selection[0] = menuItems.length - 1;
            }
            menuDirty = true;
        } else if (keyStates[19] < 0) {
            descend(6);
        } else if (keyStates[11] >= 0 && keyStates[3] >= 0) {
            // Keys 12 or 9 step down into the extras: the cursor moves from 0 to 1 to 2 and stops
            // at 2, selecting the left entry and then the bottom one. Without a left entry, it
            // selects the bottom entry directly.
            if (keyStates[12] < 0 || keyStates[9] < 0) {
                if (MenuExtras.hasLeftItem()) {
                    extraCursor = extraCursor <= 1 ? ++extraCursor : 2;
                    if (MenuExtras.hasLeftItem() && extraCursor == 1) {
                        leftItemSelected = true;
                        menuDirty = true;
                    }
                    if (MenuExtras.hasBottomItem() && extraCursor == 2) {
                        bottomItemSelected = true;
                        leftItemSelected = false;
                        menuDirty = true;
                    }
                } else if (MenuExtras.hasBottomItem()) {
                    bottomItemSelected = true;
                    menuDirty = true;
                }
            }
        } else if (MenuExtras.hasLeftItem()) {
            extraCursor--;
            if (extraCursor < 1) {
                extraCursor = 0;
            }
            if (extraCursor == 0) {
                bottomItemSelected = leftItemSelected = false;
                menuDirty = true;
            }
            if (MenuExtras.hasLeftItem() && extraCursor == 1) {
                leftItemSelected = true;
                bottomItemSelected = false;
                menuDirty = true;
            }
            if (MenuExtras.hasBottomItem() && extraCursor == 2) {
                bottomItemSelected = false;
                menuDirty = true;
            }
        } else if (MenuExtras.hasBottomItem()) {
            bottomItemSelected = false;
            menuDirty = true;
        }
        drawSoftKeys(null, DataReader.getString(1));
    }

    /**
     * Builds a time string from milliseconds according to bit flags: 1 adds minutes, 2 adds
     * seconds, and one fraction is chosen with 4 taking precedence over 8, then 16. For example,
     * 83456 with flags 7 gives "01:23.456", with flags 10 gives "83.45", and with format 0 gives
     * "83456".
     */
    private static String formatTime(long time, int format) {

        int minutes = (int) (time / 60000L);
        int seconds = (int) ((time % 60000L) / 1000L);
        int totalSeconds = (int) (time / 1000L);
        // These totals truncate the time to `int` before dividing; they are used only when the
        // seconds flag is absent.
        int totalHundredths = (int) time / 10;
        int totalTenths = (int) time / 100;
        int millis = (int) (time % 1000L);
        int hundredths = millis / 10;
        int tenths = millis / 100;
        String text = "";
        if (format == 0) {
            text = (new StringBuffer()).append(text).append(time).toString();
        } else {
            if ((format & 1) != 0) {
                text = (new StringBuffer()).append(text).append(minutes < 10 ? "0" : "").append(minutes).toString();
            }
            if ((format & 2) != 0) {
                if ((format & 1) != 0) {
                    text = (new StringBuffer()).append(text).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                } else {
                    // Without the minutes flag, seconds are not wrapped at 60, and this replaces
                    // the text instead of appending to it.
                    text = (new StringBuffer()).append("").append(totalSeconds).toString();
                }
            }
            if ((format & 4) != 0) {
                if ((format & 2) != 0) {
                    text = (new StringBuffer()).append(text).append(".").append(millis < 10 ? "00" : millis < 100 ? "0" : "").append(millis).toString();
                } else {
                    // A fraction flag without the seconds flag discards the earlier text and
                    // prints a single total in that unit.
                    text = (new StringBuffer()).append("").append(time).toString();
                }
            } else if ((format & 8) != 0) {
                if ((format & 2) != 0) {
                    text = (new StringBuffer()).append(text).append(".").append(hundredths < 10 ? "0" : "").append(hundredths).toString();
                } else {
                    text = (new StringBuffer()).append("").append(totalHundredths).toString();
                }
            } else if ((format & 0x10) != 0) {
                if ((format & 2) != 0) {
                    text = (new StringBuffer()).append(text).append(".").append(tenths).toString();
                } else {
                    text = (new StringBuffer()).append("").append(totalTenths).toString();
                }
            }
        }
        return text;
    }

    // formats an amount as "$ 1,234,567" with thousands separators
    private static String formatCount(int value) {
        String sign = value >= 0 ? " " : " -";
        int magnitude = Math.abs(value);
        String digits = "";
        int rest = magnitude;
        int digitCount = 0;
        // Digits are prepended from the right, and a comma goes before every third one. The first
        // digit never gets a comma, because then `rest` still equals `magnitude`.
        for (; rest >= 10; digitCount++) {
            int digit = rest % 10;
            digits = (new StringBuffer()).append(digit).append(digitCount % 3 != 0 || rest == magnitude ? "" : ",").append(digits).toString();
            rest /= 10;
        }

        // The loop leaves the leading digit in `rest`, and the same comma rule applies to it. For
        // 1234567 the loop builds "234,567" with `digitCount` at 6, giving "$ 1,234,567"; for 1000
        // it gives "$ 1,000", and for 5 it gives "$ 5".
        return (new StringBuffer()).append("$").append(sign).append(rest).append(digitCount % 3 != 0 || rest == magnitude ? "" : ",").append(digits).toString();
    }
}
