/*
 * Runs the game's screens on a MIDP Canvas, keeping all race, menu and drawing state in static
 * fields that every method reads and writes directly. Before a race, resetRace puts the player,
 * camera, timers and mode-specific cars back to their start, and addToSegment builds per-distance
 * draw lists of cars ordered by track offset. Menus walk the menuTree graph: selectMenuItem,
 * nextMenu and goBack keep menuNode, menuStack and menuDepth in step, while handleMenuInput moves
 * the per-slot cursors and reports confirmation. Drawing goes through the shared graphics field,
 * which useBackBuffer and restoreGraphics swap with an off-screen buffer so static menu parts are
 * drawn once and then copied each frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly every field and method is static, so this state is shared by every instance of the
 * canvas.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] screenTextIds = {123, 124, 125, 130, 147, 126};
    private static int[] curveTable;
    private static int[] slopeTable;
    private static int[] widthTable;
    /**
     * Each row is one menu node: column 0 is the menu id passed to openMenu, and columns from 3 on
     * hold child node indexes, where -1 means the item leads back.
     */
    private static int[][] menuTree;
    private static int[][] upgradeInfo;
    /**
     * Indexed by group, then option index; entries 0 and 1 pick rows of upgradeInfo (whose column
     * 1 is a text id), and entries 2 and 3 are the numbers formatted into those two texts.
     */
    private static int[][][] upgradeOptions;
    /**
     * Column 2 of each car row is the index into sprites of that car's sprite.
     */
    static final int[][] carDefs;
    private static int[] offsetsX;
    private static int[] offsetsY;
    /**
     * The drawing target for all draw helpers; it points at the back buffer between useBackBuffer
     * and restoreGraphics.
     */
    static Graphics graphics;
    /**
     * The code treats a negative entry as a pressed key.
     */
    static byte[] keyStates;
    static boolean repaintNeeded;
    static int screen;
    private static int previousScreen;
    private static byte loadStep;
    static boolean resetCursor;
    private static Graphics bufferGraphics;
    private static Image bufferImage;
    private static boolean cursorMoved;
    private static boolean finished;
    /**
     * Holds the screen Graphics while drawing is redirected to the back buffer; null at other
     * times.
     */
    private static Graphics savedGraphics;
    private static Sprite backgroundSprite;
    private static Sprite overlaySprite;
    private static byte[] footerText;
    /**
     * One cursor per menu slot; menus mostly pass menuDepth as the slot, so each depth level keeps
     * its own cursor.
     */
    private static int[] cursors;
    private static boolean menuChanged;
    private static boolean menuSoundsOn;
    /**
     * Per-slot flag forcing the static part of a menu to be redrawn into the back buffer on the
     * next update.
     */
    private static boolean[] dirty;
    /**
     * menuStack[d] holds the node to return to when leaving depth d + 1.
     */
    private static int[] menuStack;
    private static int menuDepth;
    private static int menuNode;
    static byte[] selection;
    static int gameMode;
    private static int[] counters;
    private static boolean crashed;
    static boolean boosting;
    static int[] lapTimes;
    private static int scrollPos;
    private static int[] colorsLight;
    private static int[] colorsDark;
    private static byte[] levelBytes;
    private static int[] tuning;
    private static byte[][] carFrames;
    private static int[][] upgradeLevels;
    private static short[][] carSpecs;
    private static boolean optionEnabled;
    static boolean soundOn;
    private static boolean musicOn;
    private static int menuTimer;
    private static byte[] lastKeys;
    private static int startDelay;
    static int speed;
    static int maxSpeed;
    static int acceleration;
    private static int steerTimer;
    private static int targetLane;
    private static long raceTime;
    static int distance;
    private static int topSpeed;
    private static int lastTopSpeed;
    private static int cruiseSpeed;
    private static int opponentsLeft;
    private static int zoom;
    static Sprite[] sprites;
    private static int hitTimer;
    private static int[] itemCounts;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static Sprite[] fonts;
    private static int nitroTimer;
    private static int flashTimer;
    private static boolean flashOn;
    private static byte[] hintText;
    private static String[] upgradeTexts;
    static int horizonY;
    private static int roadWidth;
    static int score;
    private static int curveX;
    private static int curveY;
    private static int cameraSegment;
    static int cameraOffset;
    private static int cameraLane;
    private static int comboTimer;
    static int cameraDX;
    static int cameraDY;
    static int bonusScore;
    static int horizonLine;
    private static int selectedUpgrade;
    private static int roadOffset;
    private static int hudTop;
    private static int hudBottom;
    private static int warningTimer;
    static int segmentCount;
    static int rivalCount;
    static boolean trafficDefault;
    /**
     * Entry 0 is the nearest segment in view; car distances are measured from it, wrapping around
     * segmentCount.
     */
    private static int[] visibleSegments;
    private static short[] segmentCarCounts;
    /**
     * Draw lists per segment distance from the camera, each kept sorted by descending offset with
     * its count in segmentCarCounts.
     */
    private static Car[][] segmentCars;
    private static short[] segmentRivalCounts;
    /**
     * Cars of type 0 or 4 at each distance, counted by segmentRivalCounts.
     */
    private static Car[][] segmentRivals;
    static Car player;
    static Car pickupCar;
    static boolean trafficOn;
    static int fuel;
    static Car policeCar;
    static Car escortCar;
    static Car bonusCar;
    static Car hazardCar;
    static Car[] effectCars;
    static int opponentCount;
    static int position;
    private static String inputText;
    private static int inputLength;
    static long elapsedTime;
    private static boolean countdownDone;
    static int checkpoint;
    private static int lapCount;
    private static int bestLap;
    private static int lapTimer;
    static boolean lapFinished;
    private static int timeLeft;
    private static boolean slowMotion;
    static int bonus;
    static boolean raceWon;
    private static boolean inTunnel;
    static boolean demoMode;
    static int demoStep;
    private static int heliTimer;
    public static int carType;
    private static int upgradeSlot;
    private static byte[][] ownedUpgrades;
    private static byte[] upgradeFlags;
    private static int[][] replayData;
    private static int replayIndex;
    private static int chosenUpgrade;

    // Sorts the car into the draw list of its segment, farthest first.
    private static void addToSegment(Car car) {
        // Inactive cars never enter any list.
        if (!car.active) {
            return;
        }
        int dist;
        // Distance ahead of the nearest visible segment, wrapped around the lap: with segmentCount
        // 40, car.segment 1 and visibleSegments[0] 38, dist is -37 + 40 = 3.
        if ((dist = car.segment - visibleSegments[0]) < 0) {
            dist += segmentCount;
        }
        // Distances 0 to 4 are always candidates; distance 5 only while the car's offset is still
        // below the camera offset, and car.isDrawnAt must also accept the distance.
        if ((dist < 5 || dist == 5 && car.offset < cameraOffset) && car.isDrawnAt(dist)) {
            int count = segmentCarCounts[dist];
            Car[] cars = segmentCars[dist];
            int slot = 0;
            // A full list leaves the car out of the draw list, but the rival list below is still
            // updated.
            if (count < cars.length) {
                // Skips past every car whose offset is at least the new one, so equal offsets keep
                // the earlier car first; e.g. offsets 900, 500, 200 and a new car at 600 give slot
                // 1.
                for (; slot < count && cars[slot].offset >= car.offset; slot++) {}
                // Shifts the tail one place right, from the end down to slot, so the list becomes
                // 900, 600, 500, 200.
                for (; count > slot; count--) {
                    cars[count] = cars[count - 1];
                }
                cars[slot] = car;
                segmentCarCounts[dist]++;
            }
            // Types 0 and 4 are recorded again in the rival list whether or not the draw list had
            // room.
            if (car.type == 0 || car.type == 4) {
                segmentRivals[dist][segmentRivalCounts[dist]] = car;
                segmentRivalCounts[dist]++;
            }
        }
    }

    /**
     * Puts every race variable back to its start value for the current gameMode and carType, then
     * applies per-mode starting positions and laps.
     */
    private static void resetRace() {
        lastKeys[0] = -1;
        lastKeys[1] = -1;
        horizonY = 128;
        roadWidth = 1080;
        warningTimer = 0;
        crashed = false;
        boosting = false;
        finished = false;
        inTunnel = false;
        replayIndex = 0;
        for (int i = 0; i < 2; i++) {
            effectCars[i].active = false;
        }
        // Modes 2, 3 and 7 keep the pickup, bonus, police and hazard cars and Car.pickupCount from
        // the previous run; the other modes switch them off.
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            pickupCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            bonusCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            policeCar.active = false;
        }
        // The escort car is only cleared for car types 0, 1 and 5 outside modes 2 and 3.
        if ((carType == 1 || carType == 0 || carType == 5) && gameMode != 2 && gameMode != 3) {
            escortCar.active = false;
        }
        heliTimer = 0;
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            hazardCar.active = false;
            Car.pickupCount = 0;
        }
        player.place(0, 1, -3072, 0);
        player.velocity = 0;
        player.sideVelocity = 0;
        player.active = true;
        Car.hitCount = 0;
        Car.lastHitIndex = -1;
        curveX = 0;
        curveY = 0;
        cameraSegment = player.segment;
        // The camera sits 640 offset units behind the player, in the same lane.
        cameraOffset = player.offset - 640;
        cameraLane = player.lateral;
        cameraDX = 0;
        cameraDY = 0;
        // The camera trails the player; step back one segment when the offset wraps.
        if (cameraOffset < 0) {
            // Example: a player offset of 300 gives -340, which becomes 684 on the previous
            // segment; segment 0 wraps to segmentCount - 1.
            cameraOffset += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
        }
        roadOffset = 0;
        horizonLine = 132;
        startDelay = 0;
        Car.scaleX = 4096;
        Car.scaleY = 4096;
        // Fixed point with 12 fractional bits: the spec mostly cancels, so acceleration is about
        // 4096 * 4096 / (4096 + tuning[4]), e.g. 4096 when tuning[4] is 0 and 2048 when it is
        // 4096; the spec must be nonzero because it also forms the divisor.
        short spec = carSpecs[selection[0]][3];
        acceleration = (spec << 12) / (spec + (spec * tuning[4] >> 12));
        maxSpeed = 1024;
        speed = 0;
        lapCount = 0;
        bestLap = 0;
        if (demoMode) {
            demoStep = 0;
        }
        lapTimer = 0;
        lapFinished = false;
        cameraLane = player.lateral;
        nitroTimer = 0;
        targetLane = -1;
        steerTimer = 0;
        // Demo runs always start with traffic off; otherwise the stored default applies.
        if (!demoMode) {
            trafficOn = trafficDefault;
        } else {
            trafficOn = false;
        }
        fuel = 16384;
        // Each of the 7 parts starts with current and maximum health both at 20.
        for (int i = 0; i < 7; i++) {
            Car.partHealth[i][1] = 20;
            Car.partHealth[i][0] = Car.partHealth[i][1];
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            Car.resetOpponents();
        }
        // Mode 4 races one opponent, mode 3 none, modes 2 and 7 three, and all other modes
        // rivalCount.
        if (gameMode == 4) {
            opponentCount = 1;
        } else if (gameMode == 3) {
            opponentCount = 0;
        } else if (gameMode != 2 && gameMode != 7) {
            opponentCount = rivalCount;
        } else {
            opponentCount = 3;
        }
        // initRaceState runs before the timers and lap times below are cleared, so those values
        // always end at zero whatever it set.
        initRaceState();
        raceTime = 0L;
        for (int i = 0; i < lapTimes.length; i++) {
            lapTimes[i] = 0;
        }
        player.lap = 0;
        Car.gear = 1;
        // Modes 1, 2, 3 and 7 restart the player on the last segment with lap -1, so the lap count
        // only reaches 0 later; mode 6 instead starts a 100-tick delay.
        if (gameMode == 4 && !demoMode) {
            timeLeft = 20;
        } else if (gameMode == 3) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.startDistance = 68266;
            elapsedTime = 0L;
            player.lap = -1;
        } else if (gameMode == 2) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.startDistance = 68266;
            inputText = "";
            inputLength = 0;
            player.lap = -1;
        } else if (gameMode == 1) {
            player.place(0, segmentCount - 1, -7168, 0);
            player.startDistance = 68266;
            player.lap = -1;
        } else if (gameMode == 6) {
            startDelay = 100;
            countdownDone = false;
        } else if (gameMode == 7) {
            checkpoint = 0;
            player.place(0, segmentCount - 1, -7168, 0);
            player.startDistance = 68266;
            player.lap = -1;
        }
        position = 0;
        counters[4] = 0;
        hitTimer = 0;
        for (int i = 0; i < 1; i++) {
            itemCounts[i] = 0;
        }
        shakeX = 0;
        shakeY = 0;
        shakeTimer = 0;
        hudBottom = hudTop + 34;
        roadOffset = 0;
        Car.resetEffects();
        flashTimer = 0;
        flashOn = false;
        distance = 0;
        // All speed trackers start at the maxSpeed of 1024 set above.
        topSpeed = maxSpeed;
        cruiseSpeed = maxSpeed;
        lastTopSpeed = maxSpeed;
        opponentsLeft = opponentCount;
        zoom = 1024;
        score = 0;
        resetHud();
        bonus = 0;
        bonusScore = 0;
        comboTimer = 0;
        Car.collisionTimer = 0;
        Car.boostTimer = 0;
        slowMotion = false;
        raceWon = false;
        // Any recorded replay rows are released and the table dropped, so a new race starts
        // without replay data.
        if (replayData != null) {
            for (int i = 0; i < replayData.length; i++) {
                replayData[i] = null;
            }
            replayData = null;
        }
    }

    /**
     * Clears the cursors and dirty flags of all 10 slots and returns to the root node at depth 0;
     * the argument is ignored.
     */
    private static void resetMenu(int unused) {
        for (int i = 0; i < 10; i++) {
            cursors[i] = 0;
            dirty[i] = false;
        }
        menuDepth = 0;
        menuNode = 0;
        menuChanged = true;
    }

    /**
     * Opens the child stored in column item + 3 of the current node, or goes back when that column
     * is -1; menuNode is still the parent while openMenu runs and only changes afterwards.
     */
    private static void selectMenuItem(int item) {
        int child;
        if ((child = menuTree[menuNode][item + 3]) == -1) {
            goBack();
            return;
        }
        int menuId = menuTree[child][0];
        menuStack[menuDepth] = menuNode;
        openMenu(menuId);
        menuNode = child;
        menuDepth++;
    }

    /**
     * Follows the first child of the current node; with push false the menu is replaced without
     * raising menuDepth, so the stack slot written here is overwritten by the next push and goBack
     * skips the replaced node.
     */
    private static void nextMenu(int unused, boolean push) {
        int child;
        if ((child = menuTree[menuNode][3]) == -1) {
            goBack();
            return;
        }
        int menuId = menuTree[child][0];
        if (push) {
            menuStack[menuDepth] = menuNode;
            openMenu(menuId);
            menuNode = child;
            menuDepth++;
            return;
        }
        menuStack[menuDepth] = menuNode;
        replaceMenu(menuId);
        menuNode = child;
    }

    private static void goBack() {
        // At depth 0 nothing happens, so the root menu cannot be left this way.
        if (menuDepth > 0) {
            menuDepth--;
            menuNode = menuStack[menuDepth];
            menuChanged = true;
            openMenu(menuTree[menuNode][0]);
        }
    }

    // Moves the cursor of a menu and plays the matching sounds; returns true when the item is confirmed.
    private static boolean handleMenuInput(int slot, int itemCount, int prevKey, int nextKey, boolean wrap) {
        // Confirmation needs both menuChanged and one of keys 15, 18 or 6; it returns true before
        // any cursor movement is handled.
        if (menuChanged && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            if (menuSoundsOn) {
                // Exceptions from sound playback are swallowed so a sound failure never blocks
                // navigation.
                try {
                    // Screens 20 and 60 play sound 0 or 1 when the cursor is on item 1 and music
                    // is on; the remaining branches choose sound 8, 9 or 21 by screen and by the
                    // owned or flagged state of the upgrade under the cursor.
                    if (cursors[slot] == 1 && musicOn && (screen == 20 || screen == 60)) {
                        if (screen == 20) {
                            GameUtil.playSound(0);
                        } else if (screen == 60) {
                            GameUtil.playSound(1);
                        }
                    } else if (screen != 20 && screen != 60 || cursors[slot] != 0 || !soundOn) {
                        if (!GameUtil.isSoundPlaying() && soundOn) {
                            if (screen != 19 && screen != 36 && screen != 50 || cursors[slot] != 0) {
                                if (screen != 27 && screen != 29 && screen != 32 && screen != 20 && screen != 60 && screen != 62
                                        && screen != 51) {
                                    GameUtil.playSound(8);
                                } else if (screen != 20 && screen != 60 || cursors[slot] == 1) {
                                    if (upgradeFlags[cursors[menuDepth]] == 0 && screen == 29) {
                                        GameUtil.playSound(21);
                                    } else if (upgradeFlags[cursors[menuDepth]] != 0 && screen == 29) {
                                        GameUtil.playSound(8);
                                    } else if (ownedUpgrades[cursors[menuDepth]][0] != 0 && screen != 20 && screen != 60 && screen != 62 && screen != 51) {
                                        GameUtil.playSound(8);
                                    } else if (ownedUpgrades[cursors[menuDepth]][0] == 0 && screen != 20 && screen != 60 && screen != 62 && screen != 51) {
                                        GameUtil.playSound(21);
                                    }
                                } else {
                                    GameUtil.playSound(8);
                                }
                            } else {
                                GameUtil.playSound(9);
                            }
                        }
                    } else {
                        GameUtil.playSound(8);
                    }
                } catch (Exception e) {}
            }
            return true;
        }
        // Key 19 only plays a sound here; it moves no cursor and never makes the method return
        // true.
        if (keyStates[19] < 0) {
            try {
                if (!GameUtil.isSoundPlaying() && soundOn && (screen != 50 && screen != 19 && screen != 36 && screen != 60 && screen != 61 && screen != 51
                        || screen == 20 && !musicOn)) {
                    GameUtil.playSound(9);
                }
            } catch (Exception e) {}
        }
        // Moving up by keys 11 or 3 is only read when the caller passes 11 or 3 as prevKey;
        // without wrap the cursor stays at 0, with wrap it jumps to itemCount - 1 (3 items: 0
        // becomes 2).
        if ((prevKey == 11 || prevKey == 3) && (keyStates[11] < 0 || keyStates[3] < 0)) {
            try {
                if (soundOn && !GameUtil.isSoundPlaying() && (screen != 29 && screen != 32 || screen == 29 && upgradeLevels[cursors[menuDepth]].length > 1
                        || screen == 32 && upgradeSlot != 0 || screen == 32 && upgradeSlot == 0 && upgradeLevels[selection[0]].length > 1)) {
                    GameUtil.playSound(21);
                }
            } catch (Exception e) {}
            if (cursors[slot] == 0) {
                if (wrap) {
                    cursors[slot] = itemCount - 1;
                }
            } else {
                cursors[slot] = cursors[slot] - 1;
            }
            cursorMoved = true;
            dirty[slot] = true;
        }
        // Keys 13 and 5 move the cursor the same way but mark the slot dirty only when it actually
        // moved or wrapping is on, and they do not set cursorMoved.
        if ((prevKey == 13 || prevKey == 5) && (keyStates[13] < 0 || keyStates[5] < 0)) {
            int before = cursors[slot];
            if (cursors[slot] == 0) {
                if (wrap) {
                    cursors[slot] = itemCount - 1;
                }
            } else {
                cursors[slot] = cursors[slot] - 1;
            }
            if (!wrap && before != cursors[slot]) {
                dirty[slot] = true;
            } else if (wrap) {
                dirty[slot] = true;
            }
            try {
                if (soundOn && !GameUtil.isSoundPlaying() && (before > cursors[slot] || screen == 28 && ownedUpgrades[selection[1]][1] != 0 || screen == 31)) {
                    GameUtil.playSound(21);
                }
            } catch (Exception e) {}
        }
        // Moving down by keys 12 or 9 wraps the last item to 0 only with wrap; otherwise the
        // cursor stays on the last item.
        if ((nextKey == 12 || nextKey == 9) && (keyStates[12] < 0 || keyStates[9] < 0)) {
            try {
                if (soundOn && !GameUtil.isSoundPlaying() && (screen != 29 && screen != 32 || screen == 29 && upgradeLevels[cursors[menuDepth]].length > 1
                        || screen == 32 && upgradeSlot != 0 || screen == 32 && upgradeSlot == 0 && upgradeLevels[selection[0]].length > 1)) {
                    GameUtil.playSound(21);
                }
            } catch (Exception e) {}
            if (cursors[slot] == itemCount - 1) {
                if (wrap) {
                    cursors[slot] = 0;
                }
            } else {
                cursors[slot] = cursors[slot] + 1;
            }
            cursorMoved = true;
            dirty[slot] = true;
        }
        // Like the branch above, but dirty is set only on a real move or with wrap, and the sound
        // also depends on whether the cursor rose.
        if ((nextKey == 14 || nextKey == 7) && (keyStates[14] < 0 || keyStates[7] < 0)) {
            int before = cursors[slot];
            if (cursors[slot] == itemCount - 1) {
                if (wrap) {
                    cursors[slot] = 0;
                }
            } else {
                cursors[slot] = cursors[slot] + 1;
            }
            if (!wrap && before != cursors[slot]) {
                dirty[slot] = true;
            } else if (wrap) {
                dirty[slot] = true;
            }
            try {
                if (soundOn && !GameUtil.isSoundPlaying() && (before < cursors[slot] || screen == 28 && ownedUpgrades[selection[1]][1] != 0 || screen == 31)) {
                    GameUtil.playSound(21);
                }
            } catch (Exception e) {}
        }
        // On screen 27 the highlighted item is copied into both upgrade selections on every call,
        // even without a key press.
        if (screen == 27) {
            chosenUpgrade = selectedUpgrade = cursors[menuDepth];
        }
        return false;
    }

    private static void drawMenuBackground(boolean withOverlay) {
        // With overlay, the overlay sprite first takes the background's current frame; screens 17
        // and 18 draw centred at 88, 110, and 18 also shows the selected car.
        if (withOverlay) {
            overlaySprite.setFrame(backgroundSprite.getFrame());
            if (screen == 17) {
                overlaySprite.paint(graphics, 0, 88, 110, 0);
                return;
            }
            if (screen == 18) {
                backgroundSprite.paint(graphics, 1, 88, 110, 0);
                byte car = selection[0];
                int spriteIndex = carDefs[car][2];
                sprites[spriteIndex].setFrame(carFrames[car][0]);
                sprites[spriteIndex].paint(graphics, 0, 128, 182, 0);
                return;
            }
            backgroundSprite.paint(graphics, 0, 0, 0, 0);
            return;
        }
        // Screen 16 uses a solid fill over the full 176 by 220 area with two one-pixel lines at y
        // 95 and 155 instead of the background sprite.
        if (screen == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(16009481);
            graphics.fillRect(0, 95, 176, 1);
            graphics.fillRect(0, 155, 176, 1);
            return;
        }
        backgroundSprite.paint(graphics, 0, 88, 110, 0);
    }

    /**
     * Returns true only when a confirm key (15, 18 or 6) is pressed for option 0, 1 or 2; sound
     * and music are saved with saveOptions, option 2 with persistSettings, and switching music off
     * also stops the playing sound.
     */
    private static boolean toggleOption(int option) {
        boolean toggled = false;
        if (option == 0) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                soundOn = !soundOn;
                saveOptions();
                toggled = true;
            }
        } else if (option == 1) {
            if (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0) {
                musicOn = !musicOn;
                saveOptions();
                toggled = true;
                if (!musicOn) {
                    GameUtil.stopSound();
                }
            }
        } else if (option == 2 && (keyStates[15] < 0 || keyStates[18] < 0 || keyStates[6] < 0)) {
            optionEnabled = !optionEnabled;
            toggled = true;
            persistSettings();
        }
        return toggled;
    }

    /**
     * Must be paired with restoreGraphics and not nested: a second call would overwrite
     * savedGraphics with the buffer and lose the screen target.
     */
    private static void useBackBuffer() {
        savedGraphics = graphics;
        graphics = bufferGraphics;
    }

    private static void restoreGraphics() {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBackBuffer() {
        // Anchor 0 places the image by its top-left corner, copying the whole buffer over the
        // screen.
        graphics.drawImage(bufferImage, 0, 0, 0);
    }

    /**
     * Returns true only when the frame was missing and a load was started; an already loaded frame
     * is left alone.
     */
    private static boolean ensureFrameLoaded(int car, int frame) {
        boolean loaded = false;
        Sprite sprite;
        if ((sprite = sprites[carDefs[car][2]]).frames == null || sprite.frames[frame] == null || sprite.frames[frame][0] == null) {
            sprite.load(frame, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void releaseFrames(int car) {
        Sprite sprite;
        if ((sprite = sprites[carDefs[car][2]]).frames == null) {
            return;
        }
        // The bound is inclusive, so upgradeLevels[car].length + 1 frames have their first image
        // dropped.
        for (int i = 0; i <= upgradeLevels[car].length; i++) {
            if (sprite.frames[i] != null) {
                sprite.frames[i][0] = null;
            }
        }
    }

    // Two-item question screen; the static part is drawn into the back buffer only when it changes.
    private static boolean updateConfirmMenu(int slot) {
        // The question and soft keys are redrawn into the back buffer only when the slot is dirty
        // or resetCursor is set, and resetCursor also puts the cursor back on item 0.
        if (dirty[slot] || resetCursor) {
            if (resetCursor) {
                cursors[slot] = 0;
            }
            resetCursor = false;
            dirty[slot] = false;
            useBackBuffer();
            setClipArea(0, 0, 176, 220);
            drawMenuBackground(false);
            String question;
            // Screens 36 and 61 each have their own question text; every other screen uses text 6,
            // wrapped to 156 pixels.
            if (screen == 36) {
                question = wrapText(GameUtil.getText(202), 1, 156);
            } else if (screen == 61) {
                question = wrapText(GameUtil.getText(3), 1, 156);
            } else {
                question = wrapText(GameUtil.getText(6), 1, 156);
            }
            fonts[1].setFrame(1);
            drawString(question, 1, 88, 57, 17);
            drawSoftKeys(null, GameUtil.getText(1));
            restoreGraphics();
            setClipArea(0, 0, 176, 220);
            dirty[slot] = false;
        }
        // Runs every call: the cached background is copied, then both items are drawn live so the
        // highlight follows the cursor.
        drawBackBuffer();
        for (int i = 0; i < 2; i++) {
            if (cursors[slot] == i) {
                fonts[1].setFrame(0);
                // The highlight sits at 124 - cursor * 18, i.e. 124 for item 0 and 106 for item 1,
                // matching the item rows at 122 and 104.
                sprites[27].paint(graphics, 47, 88, 122 - cursors[slot] * 18 + 2, 0);
            } else {
                fonts[1].setFrame(1);
            }
            drawTextId(i == 1 ? 15 : 14, 1, 88, 122 + 18 * -i, 3);
        }
        // Two items with wrap on, so keys 11 and 12 each flip between them.
        return handleMenuInput(slot, 2, 11, 12, true);
    }

    private static void drawInfoScreen() {
        setClipArea(0, 0, 176, 220);
        graphics.setColor(16777215);
        if (backgroundSprite != null) {
            drawMenuBackground(false);
        }
        // The framed box appears on screens 46, 15 and 45, and on screen 14 only when entered from
        // screen 47.
        if (screen == 46 || screen == 15 || screen == 14 && previousScreen == 47 || screen == 45) {
            fillBox(0, 30, 176, 110, 1);
        }
        if (screen != 46 && screen != 15 && screen != 45) {
            fonts[0].setFrame(0);
            if (hintText != null) {
                drawBytes(hintText, 0, 88, 84, 3);
            }
        } else {
            fonts[0].setFrame(0);
            if (!demoMode) {
                // Title and description ids come in pairs per game mode: title 276 + 2 * mode and
                // description 275 + 2 * mode, e.g. mode 3 uses 282 and 281; demo mode uses 292 and
                // 291.
                drawTextId(276 + (gameMode << 1), 0, 88, 10, 17);
            } else {
                drawTextId(292, 0, 88, 10, 17);
            }
            fonts[0].setFrame(0);
            fonts[0].setFrame(0);
            byte[] text;
            if (!demoMode) {
                text = wrapBytes(GameUtil.getTextBytes(275 + (gameMode << 1)), 0, 166);
            } else {
                text = wrapBytes(GameUtil.getTextBytes(291), 0, 166);
            }
            drawBytes(text, 0, 88, 84, 3);
            byte car = selection[0];
            int spriteIndex = carDefs[car][2];
            sprites[spriteIndex].setFrame(carFrames[car][0]);
            sprites[spriteIndex].paint(graphics, 0, 128, 182, 0);
        }
        drawFooter();
        byte car = selection[0];
        int spriteIndex = carDefs[car][2];
        // Coming from screen 47 the selected car is drawn at 128, 182 as well.
        if (previousScreen == 47) {
            sprites[spriteIndex].setFrame(carFrames[car][0]);
            sprites[spriteIndex].paint(graphics, 0, 128, 182, 0);
        }
        drawFooter();
    }

    private static void drawFooter() {
        fonts[0].setFrame(0);
        drawBytesAt(footerText, 75, 201, 40);
    }

    private static void drawProgressBar(int done, int total) {
        // Width scales to the 176-pixel screen: 3 of 8 steps give 66 pixels; nothing is drawn
        // while done is 0 or below, and total must be nonzero.
        if (done > 0) {
            graphics.setColor(16744192);
            fillArea(0, 204, done * 176 / total, 8);
        }
    }

    private static void loadHint() {
        hintText = null;
        // Picks a text id from GameUtil.random between 249 and 255 and wraps it to 166 pixels;
        // demo mode then replaces it with text 291.
        hintText = wrapBytes(GameUtil.getTextBytes(GameUtil.random(249, 255)), 0, 166);
        if (demoMode) {
            hintText = wrapBytes(GameUtil.getTextBytes(291), 0, 166);
        }
    }

    private static void buildUpgradeTexts() {
        upgradeTexts[0] = null;
        upgradeTexts[1] = null;
        byte group = selection[1];
        int index = selection[2];
        // On screen 28 the texts follow the highlighted row instead of the stored selection[2].
        if (screen == 28) {
            index = cursors[menuDepth];
        }
        upgradeTexts[0] = GameUtil.getText(upgradeInfo[upgradeOptions[group][index][0]][1]);
        upgradeTexts[1] = GameUtil.getText(upgradeInfo[upgradeOptions[group][index][1]][1]);
        // Option row 5 gets text 21 or 22 appended, depending on optionEnabled.
        if (upgradeOptions[group][index][0] == 5) {
            int textId = optionEnabled ? 21 : 22;
            upgradeTexts[0] = new StringBuffer().append(upgradeTexts[0]).append(" ").append(GameUtil.getText(textId)).toString();
        }
        if (upgradeOptions[group][index][1] == 5) {
            int textId = optionEnabled ? 21 : 22;
            upgradeTexts[1] = new StringBuffer().append(upgradeTexts[1]).append(" ").append(GameUtil.getText(textId)).toString();
        }
        // Inserts the option's numbers from entries 2 and 3 into the two texts as decimal strings.
        for (int i = 0; i < 2; i++) {
            upgradeTexts[i] = Sprite.format(upgradeTexts[i], Integer.toString(upgradeOptions[group][index][i + 2]));
        }
    }

    /**
     * Unlike toggleOption, this sets the flag without calling persistSettings.
     */
    private static void enableOption() {
        optionEnabled = true;
    }
}
