/*
 * Runs the game's per-frame state machine. updateState turns the last frame's duration into a
 * fixed-point step where 4096 is one second, handles pausing, and then branches on the static
 * state field. The branches cover boot loading, the splash screens, the menus, the online portal,
 * the race intro countdown, the live race, crash and respawn, the pause and retry prompts and a
 * scripted tutorial. Every value is kept in static fields shared with the helper methods, so each
 * frame builds on counters and flags left by earlier frames, such as subState, loadStep,
 * stateChanged, stateEntered and the dirty flags. Screens change through setState,
 * setStateAfterLoading and applyNextState. Drawing targets the 176x220 area either directly
 * through graphics or through a cached off-screen buffer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A Canvas that also implements Runnable. All of its fields are static, so the frame loop and
 * every helper share one copy of the game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] valueTable;
    /**
     * Text ids for the main menu entries.
     */
    private static int[] menuTextIds = {123, 124, 125, 130, 147, 126};
    /**
     * Matches menuTextIds except for the first id (131 instead of 123), so switching tables
     * changes only the first entry's label.
     */
    private static int[] altMenuTextIds = {131, 124, 125, 130, 147, 126};
    /**
     * Text ids for the options screen rows. Its length sets the row count, and the last row is
     * left out when challengeMode is off.
     */
    private static int[] optionItems;
    /**
     * Title text ids indexed by menuCursor[0]. The in-race confirm screen and the in-race help
     * screen use them as headings.
     */
    private static int[] pauseTitles;
    private static int[] extraItems;
    /**
     * Text ids for the help pages shown in state 21. For pages past index 6, the id one above the
     * page's id holds an extra heading line.
     */
    private static int[] helpPages;
    /**
     * Text ids for the in-race help pages shown in state 52. It follows the same rule: pages past
     * index 6 also draw the heading stored at id + 1.
     */
    private static int[] raceHelpPages;
    private static int[][] layoutTable;
    /**
     * Goal values per gameMode. Entries 0 to 3 are copied into goals when a custom race starts.
     */
    private static int[][] modeGoals;
    private static int storedIndex;
    /**
     * Objective definitions indexed by cup and then race. Entries 0 and 1 are indices into
     * raceStats, and entries 2 and 3 are the matching thresholds checked every race frame.
     */
    private static int[][][] raceObjectives;
    /**
     * Per-track data indexed by raceSettings[0]. Column 2 gives the sprites slot that the loading
     * screen needs for that track.
     */
    static final int[][] trackInfo;
    private static int storedCount;
    private static byte[][] byteTable;
    private static int[] scratchValues;
    private static int[] scratchOffsets;
    private static int storedLength;
    /**
     * Together with raceFinished and !quickRace, decides whether race cleanup returns to the
     * career menu instead of the main menu.
     */
    private static boolean careerRace;
    /**
     * The Graphics that the current frame draws into. The helpers draw through it too.
     */
    static Graphics graphics;
    private static long frameStartTime;
    /**
     * Per-key-slot input state. The code acts when an entry is negative, and the intro also checks
     * for the value 1. Slot 19 acts as back on menus, and slot 18 pauses a race.
     */
    static byte[] keyStates;
    /**
     * A second per-slot key array. Positive entries for slots 12, 9 or 6 speed up the credits
     * scroll, and negative entries for slots 6 or 15 play a sound on the win screen.
     */
    private static byte[] keysHeld;
    /**
     * Maps key slots to command codes for the online portal. It is built fresh on entry to states
     * 4 or 10 and set to null when the portal closes.
     */
    private static byte[] keyCommandMap;
    static boolean pendingFlag;
    private static long elapsedTotal;
    private static boolean loadPending;
    /**
     * Frame counter. It drives the blinking, the arrow wobble, the win animation and the
     * energy-bar drain rates.
     */
    static int frameCount;
    /**
     * Duration of the last frame in milliseconds. It becomes deltaTime, and race timers add it
     * directly.
     */
    static int frameMillis;
    private static long lastTickTime;
    /**
     * Clock whose low nine bits time blinking prompts: the text shows while (blinkClock & 0x1ff)
     * is under 255, a little under half of each 512-unit cycle.
     */
    static long blinkClock;
    /**
     * Id of the current screen or mode. Every frame, updateState branches on it.
     */
    static int state;
    private static int previousState;
    private static int nextState;
    /**
     * The race state to go back to after pausing. It is stored when a race is interrupted, and
     * state 48 returns to it.
     */
    private static int resumeState;
    /**
     * Step counter inside a state. Each state gives its values its own meaning, for example 0 then
     * 2 on the loading screen.
     */
    private static byte subState;
    /**
     * Set when a screen must redraw its static parts. Screens draw once and then clear it. The
     * race sets it to force HUD changes.
     */
    static boolean stateChanged;
    private static boolean menuDirty;
    /**
     * Set for a frame after the game was hidden. That frame uses a fixed step and pauses any race.
     */
    private static boolean wasHidden;
    private static boolean stateEntered;
    /**
     * Length of the current frame in 1/4096 of a second. Slow motion divides it by three in the
     * middle of the race frame.
     */
    private static int deltaTime;
    /**
     * Graphics of bufferImage. Screens paint static content into it once and then copy it each
     * frame.
     */
    private static Graphics bufferGraphics;
    /**
     * Off-screen image of 176x220. The credits use it as a 204-row ring of text lines. It is
     * released after a race finishes loading and created again when needed.
     */
    private static Image bufferImage;
    private static boolean redrawMenu;
    private static int textOffset;
    /**
     * Language code parsed from a string in a string pack. The value 8 opens the portal with an
     * empty title.
     */
    private static int languageId;
    /**
     * Elapsed splash time in 1/4096 seconds. Each 12288 step, three seconds, switches to the next
     * splash picture.
     */
    private static int splashTimer;
    private static Image logoImage;
    private static Image splashImage;
    private static SpriteSheet loadingSprite;
    private static byte[] textData;
    private static boolean portalActive;
    /**
     * Current selection for each menu depth. Screens use indices 0 to 2 for their own lists or
     * pages.
     */
    private static int[] menuCursor;
    private static boolean returningFromHelp;
    private static boolean showSoftKeys;
    /**
     * Redraw flags per menu depth. They are set when the list or page content changes and cleared
     * once it is painted.
     */
    private static boolean[] menuDirtyFlags;
    private static int[] menuHistory;
    private static int menuDepth;
    private static int menuDepthMax;
    /**
     * Race setup bytes: [0] track, [1] cup, [2] race within the cup, [3] prize index and [4] a
     * setting that ends the race early when 2 or 3. Entry [5] cycles through 0, 1 and 2 each time
     * a race starts.
     */
    static byte[] raceSettings;
    /**
     * Race type from 0 to 7. It selects the finish test, the timers, the win rule, the medal rule
     * and how records are stored.
     */
    static int gameMode;
    /**
     * Per-race targets whose meaning depends on gameMode. Entry 4 is a running counter in modes 2
     * and 5.
     */
    private static int[] goals;
    private static boolean raceWon;
    static boolean raceFinished;
    /**
     * Running statistics. [13] gets combo payouts, [14] loses crash penalties, [15] counts crash
     * penalties and [16] stores the points at the end of a saved win.
     */
    static int[] statistics;
    private static String creditsLine;
    private static String versionString;
    private static int creditsPos;
    private static int creditsTextId;
    private static int creditsScroll;
    /**
     * Set for randomly chosen races. While it is set, records and medals are not saved and the
     * career route is skipped after the race.
     */
    private static boolean quickRace;
    private static int selectedTrack;
    private static int[] colorTable;
    private static int[] offsetTable;
    private static byte[] byteBuffer;
    private static int[][] pairTable;
    private static int[] positionTable;
    private static int[] sizeTable;
    private static int[] itemWidths;
    private static byte menuItemCount;
    private static int zoneIndex;
    private static int zoneCount;
    private static int[] historyTable;
    /**
     * When false, distance statistic 5 is scaled by 1609/1000 before it is compared with its
     * objective threshold.
     */
    private static boolean metricUnits;
    private static boolean soundChosen;
    static boolean soundEnabled;
    private static boolean musicEnabled;
    private static int winAnimStart;
    private static int racesCompleted;
    private static int[] itemTable;
    /**
     * Best medal rank per cup and race. -1 means the race was never won, and a lower value
     * replaces a higher one.
     */
    private static byte[][] raceMedals;
    /**
     * Two objective latches: -1 while unmet, 1 once met during the current race.
     */
    private static byte[] objectiveFlags;
    /**
     * Best result per cup and race. -1 means no record yet, and depending on mode it holds a time
     * or a collected count.
     */
    private static int[][] raceRecords;
    private static int totalScore;
    private static int crashCounter;
    static int points;
    /**
     * Player energy. The tutorial treats 4096 as full.
     */
    static int energy;
    private static int flashTimer;
    /**
     * Time since the race finished, in 1/4096 seconds. At 0 the finish jingle starts, and past
     * 1000, about a quarter second, the result is handled.
     */
    private static long finishTimer;
    /**
     * Bit flags for this frame's events. 0x40 marks a combo payout, 0x80 marks the end of a flash
     * and 0x40000 marks the race start.
     */
    static int eventFlags;
    /**
     * The energy bar's displayed value. energyGain and energyLoss trail it to animate gains and
     * damage.
     */
    private static int energyShown;
    private static int energyGain;
    private static int energyLoss;
    private static int cameraZoom;
    private static int zoomBase;
    static SpriteSheet[] sprites;
    private static int comboPoints;
    private static int comboTimer;
    private static int comboCount;
    /**
     * Black-screen time before a respawn. It is set to 819, about 0.2 seconds.
     */
    static int respawnDelay;
    private static SpriteSheet[] fonts;
    static SpriteSheet hudSprite;
    private static int collected;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static SpriteSheet menuSprite;
    /**
     * Boot loading step. Steps 1 to 12 each run one job per frame, and step 13 plays the timed
     * splash.
     */
    private static int loadStep;
    private static int loadCounter;
    static int cameraHeight;
    private static int cameraDistance;
    /**
     * Camera shake strength. It decays by 200 units per second of frame time.
     */
    static int shakeAmount;
    private static int respawnSpeed;
    /**
     * Time left in a camera transition. 6144, 1.5 seconds, is a full blend from the old view to
     * the target view.
     */
    static int cameraBlend;
    private static int challengeIndex;
    private static int challengeStage;
    private static int cameraPitch;
    static int targetsLeft;
    /**
     * Packed track nodes. The top four bits hold a node type, and respawn skips nodes whose type
     * bits equal 0x8000.
     */
    static short[] trackNodes;
    /**
     * Camera distance, height and pitch targets, each array indexed by player.cameraMode.
     */
    private static int[] viewDistances;
    private static int[] viewHeights;
    private static int[] viewPitches;
    static Car player;
    static Car rival;
    /**
     * Time after a respawn during which the player is protected. It is set to 16384, four seconds.
     */
    static int invulnerableTimer;
    static Car companion;
    static Car follower;
    static Car escort;
    static int rank;
    /**
     * Race time in milliseconds. In mode 5 it instead measures the current elimination interval.
     */
    static int raceTime;
    static long bonusSeconds;
    /**
     * Per-race statistics used by the objectives. They are cleared at start and restart; index 8
     * is in milliseconds and index 5 is a distance.
     */
    static int[] raceStats;
    private static boolean bonusGranted;
    static int stuntScore;
    private static int introTimer;
    private static int introStep;
    private static boolean introSoundPlayed;
    private static int introBarTimer;
    private static int startTimer;
    static boolean showHint;
    private static int crashTimer;
    private static int penaltySeconds;
    /**
     * Laps to complete. The race finishes once player.lap is greater than this value.
     */
    static int lapCount;
    private static boolean timeLimited;
    private static boolean cheatsEnabled;
    private static int cheatTrack;
    static int tickCount;
    private static boolean altTransition;
    /**
     * Makes sure a win's records and medals are saved only once, even though the result screen
     * runs for many frames.
     */
    private static boolean resultsSaved;
    private static boolean fromMenu;
    static boolean tutorialMode;
    static int tutorialStep;
    private static boolean tutorialRedraw;
    private static long tutorialStepTime;
    private static boolean challengeMode;
    private static int crashCount;
    /**
     * Combo payout levels. Payout picks the first entry that is not below comboPoints, or the last
     * entry.
     */
    static final int[] comboThresholds;
    public static int carType;
    private static boolean customRace;
    private static int customMode;
    private static int customTrack;
    private static int creditsPalette;
    /**
     * Per-challenge state. A nonzero [0] marks an entry that a random race may pick, and stage
     * entries are set to 2 while their dialog runs.
     */
    private static byte[][] challengeStates;
    private static int[][] bonusTable;
    private static int dialogIndex;
    /**
     * Dialog script. Each entry starts with its length, so moving to the next entry adds that
     * length plus one to dialogIndex.
     */
    private static short[] dialogData;
    private static boolean challengeFlag;

    // Runs one frame of the current state machine step.
    private static void updateState() {
        int counter = 0;
        int offset = 0;
        // A frame after the game was hidden uses a fixed step of 273, about 1/15 second. This
        // stops time that passed while hidden from arriving as one huge step.
        if (wasHidden) {
            deltaTime = 273;
        } else {
            // Milliseconds to 1/4096 seconds: a 50 ms frame gives (50 << 12) / 1000 = 204.
            deltaTime = (frameMillis << 12) / 1000;
        }
        // States 53 to 58 are race states. Hiding the game or a negative key slot 18 stops and
        // pauses all sound before anything else happens.
        if (state >= 53 && state < 59 && (wasHidden || keyStates[18] < 0)) {
            DataReader.stopSound();
            DataReader.pauseSounds();
            // Unless the race is already won, stores the interrupted state in resumeState and
            // opens the pause menu 49. With sound on, it also plays sound 8.
            if (state != 60 && !raceWon) {
                if (soundEnabled) {
                    DataReader.stopSound();
                    DataReader.playSound(8);
                }
                resumeState = state;
                setState(49);
            }
            // Clears the keys so the press that paused does not also act on the pause menu in the
            // same frame.
            clearKeys();
        }
        switch (state) {
            // Boot sequence over several frames: clear the screen and start sound, then sync save
            // data, then wait until the sound is silent, then move to state -1.
            case 0:
                if (subState == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    // Sound setup runs only while soundState[0] is below 8.
                    if (DataReader.soundState[0] < 8) {
                        DataReader.initSound();
                    }
                    subState++;
                    break;
                }
                if (subState == 1) {
                    syncSaveData();
                    subState++;
                    break;
                }
                if (subState == 2) {
                    if (!DataReader.isSoundPlaying()) {
                        subState++;
                    }
                    break;
                }
                setState(-1);
                break;
            // Clears the screen every frame. When subState is 1, it sets up the display and reads
            // the logo, splash image and loading sprite from pack /4 before state 2.
            case 1:
                graphics.setColor(0);
                SpriteSheet.fillBackground(graphics, 0, 0, 176, 220);
                if (subState == 1) {
                    initDisplay();
                    DataReader.openPack("/4");
                    logoImage = DataReader.loadImage(0);
                    splashImage = DataReader.loadImage(1);
                    loadingSprite = new SpriteSheet();
                    loadingSprite = createSprite(23, false, 0);
                    // The pack is closed once its three assets are read, because later steps open
                    // other packs.
                    DataReader.closePack();
                    // Resets the splash clock so the timed sequence in loadStep 13 starts at the
                    // logo.
                    splashTimer = 0;
                    setState(2);
                }
                subState++;
                break;
            case 2:
                // One loading job runs per frame, so no single frame blocks for long. Packs are
                // opened and closed around the jobs that read them, and steps 10 and 11 do
                // nothing.
                switch (loadStep) {
                    case 1:
                        {
                            // Sets up the online portal with the application instance, its display
                            // and the screen width 176.
                            OnlinePortal.init(GloftFAF6.instance, GloftFAF6.display, 176);
                            initPortal();
                            break;
                        }
                    case 2:
                        {
                            DataReader.openPack("/1");
                            break;
                        }
                    case 3:
                        DataReader.loadSoundBank(0);
                        break;
                    case 4:
                        // Track data is read while pack /1 is still open. The pack is closed right
                        // after.
                        loadTrackData();
                        DataReader.closePack();
                        break;
                    case 5:
                        {
                            DataReader.openPack("/3");
                            break;
                        }
                    case 6:
                        DataReader.loadStringPack(2);
                        // String 1 of the loaded string pack decides the language. Language 8
                        // later changes how the portal opens.
                        languageId = parseLanguage(DataReader.getString(1));
                        DataReader.closePack();
                        break;
                    case 7:
                        // Creates the off-screen buffer used by cached menu screens and by the
                        // credits.
                        bufferGraphics = (bufferImage = Image.createImage(176, 220)).getGraphics();
                        break;
                    case 8:
                        {
                            DataReader.openPack("/5");
                            break;
                        }
                    case 9:
                        // Font 0 is turned into images and its raw data freed, so only the images
                        // stay in memory.
                        loadFonts(0, 0);
                        fonts[0].buildImages(0, 0, -1, -1);
                        fonts[0].freeData();
                        break;
                    case 12:
                        (menuSprite = createSprite(44, false, 0)).buildImages(0, 0, -1, -1);
                        menuSprite.freeData();
                        break;
                    default:
                        break;
                }
                // Steps up to 12 only advance the counter after their job; step 13 runs the splash
                // below.
                if (loadStep <= 12) {
                    loadStep++;
                    break;
                }
                if (loadStep == 13) {
                    setClip(0, 0, 176, 220);
                    graphics.setColor(0);
                    fillArea(0, 0, 176, 220);
                    // The splash shows four stages by elapsed time: the logo up to 12288, the
                    // splash image up to 24576, strings 2 to 4 joined up to 36864, and text 5
                    // after that.
                    if (splashTimer > 36864) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawText(wrapText(DataReader.getTextBytes(5), 0, 166), 0, 88, 99, 3);
                    } else if (splashTimer > 24576) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawOutlinedText(wrapString(new StringBuffer().append(DataReader.getString(2))
                                .append(DataReader.getString(3)).append(DataReader.getString(4)).toString(), 0, 166),
                                0, 88, 99, 3);
                    } else if (splashTimer > 12288) {
                        // Centres the image; subtraction binds tighter than the shift, so a
                        // 100-pixel-wide image lands at (176 - 100) >> 1 = 38. Anchor 20 is
                        // TOP|LEFT in MIDP Graphics.
                        graphics.drawImage(splashImage, 176 - splashImage.getWidth() >> 1,
                                220 - splashImage.getHeight() >> 1, 20);
                    } else {
                        graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1,
                                220 - logoImage.getHeight() >> 1, 20);
                    }
                    // Time is added before the test, so the stage after text 5 starts on the first
                    // frame past 49152, twelve seconds.
                    if ((splashTimer += deltaTime) > 49152) {
                        loadStep++;
                    }
                    break;
                }
                // After the splash, loads text block 0, opens pack /7, loads sound data 8 and asks
                // the loading screen 14 to continue to the sound prompt 16. The splash images are
                // dropped.
                if (splashTimer > 49152) {
                    textOffset = 0;
                    textData = DataReader.getTextBytes(0 + textOffset);
                    DataReader.openPack("/7");
                    DataReader.loadSoundData(8);
                    setStateAfterLoading(14, 16);
                    logoImage = null;
                    splashImage = null;
                }
                break;
            case 4:
            // Portal entry from state 4 or 10: builds the key table, frees menu resources, opens
            // the portal and moves on to 6 or 11.
            case 10:
                {
                    (keyCommandMap = new byte[20])[0] = 0;
                    keyCommandMap[11] = 21;
                    keyCommandMap[12] = 32;
                    keyCommandMap[13] = 23;
                    keyCommandMap[14] = 24;
                    keyCommandMap[15] = 25;
                    keyCommandMap[3] = 21;
                    keyCommandMap[5] = 23;
                    keyCommandMap[6] = 25;
                    keyCommandMap[7] = 24;
                    keyCommandMap[9] = 32;
                    keyCommandMap[16] = 0;
                    keyCommandMap[18] = 25;
                    keyCommandMap[19] = 26;
                    String portalTitle = DataReader.getString(136);
                    freeMenuResources();
                    int followState = 0;
                    if (state == 4) {
                        // Language 8 opens the portal with an empty title instead of string 136.
                        if (languageId == 8) {
                            OnlinePortal.open("");
                        } else {
                            OnlinePortal.open(portalTitle);
                        }
                        followState = 6;
                    } else if (state == 10) {
                        OnlinePortal.openDefault();
                        followState = 11;
                    }
                    setState(followState);
                    break;
                }
            case 6:
            case 11:
                {
                    if (state == 6) {
                        portalActive = false;
                    }
                    byte command = 0;
                    // Scans every slot; a later pressed slot overrides an earlier one, and with
                    // nothing pressed the command stays 0.
                    for (int key = 0; key != keyCommandMap.length; key++) {
                        if (keyStates[key] < 0) {
                            command = keyCommandMap[key];
                        }
                    }
                    OnlinePortal.paint(graphics);
                    if (OnlinePortal.handleKey(command)) {
                        keyCommandMap = null;
                        setStateAfterLoading(14, 18);
                    }
                    break;
                }
            case 9:
                updateOnlineMenu();
                break;
            case 14:
                {
                    // When coming back from race cleanup 47, the track's loading art and sprite 27
                    // may be missing, so both are read again from pack /5. Any failure is ignored
                    // and the screen continues.
                    byte track = raceSettings[0];
                    int spriteId = trackInfo[track][2];
                    if (previousState == 47 && (sprites[spriteId] == null || sprites[27] == null)) {
                        try {
                            DataReader.openPack("/5");
                            loadSprite(27, false);
                            loadSprite(spriteId, false);
                            DataReader.closePack();
                        } catch (Exception ignored) {}
                    }
                    // After hiding or a state change, the background is drawn again, because the
                    // screen content may be lost.
                    if (wasHidden || stateChanged) {
                        drawLoadingBackground();
                    }
                    // The first frame draws the background and jumps straight to subState 2; no
                    // frame runs with subState 1.
                    if (subState == 0) {
                        drawLoadingBackground();
                        subState = 2;
                        break;
                    }
                    if (subState == 2) {
                        // Draws progress from loadStep each frame, with 39 as the other argument.
                        drawLoadingScreen(loadStep, 39);
                        // With altTransition set, the screen waits for isTransitionDone instead of
                        // isLoadingDone and starts no music.
                        if (altTransition) {
                            if (isTransitionDone()) {
                                clearKeys();
                                applyNextState();
                            }
                            break;
                        }
                        if (isLoadingDone()) {
                            // Menu music 0 starts only when the next state is 17 or 18 and music
                            // is on.
                            if (nextState != 37 && (nextState == 18 || nextState == 17) && musicEnabled) {
                                DataReader.playSound(0);
                            }
                            // Soft-key labels are turned on for every target except the sound
                            // prompt 16.
                            if (nextState != 16) {
                                showSoftKeys = true;
                            }
                            clearKeys();
                            applyNextState();
                        }
                    }
                    break;
                }
            case 15:
                // Waits until no sound plays, stopping it first when soundState[0] is 0. Then it
                // frees menu resources and applies the pending state.
                if (subState == 1) {
                    freeMenuResources();
                    applyNextState();
                    break;
                }
                if (DataReader.soundState[0] == 0 && DataReader.isSoundPlaying()) {
                    DataReader.stopSound();
                }
                if (!DataReader.isSoundPlaying()) {
                    subState++;
                }
                break;
            case 16:
                // The sound prompt starts with item 1 selected on entry and after hiding.
                if (stateEntered || wasHidden) {
                    menuCursor[0] = 1;
                }
                if (redrawMenu) {
                    graphics.setClip(0, 0, 176, 220);
                    drawMenuBackground(false);
                    fonts[1].setPalette(0);
                    drawText(wrapText(DataReader.getTextBytes(13), 1, 176), 1, 88, 80, 3);
                    // The highlight sits 30 pixels higher for each item above the bottom one: item
                    // 1 is at 140 - 30 + 2 = 112.
                    sprites[27].paintFrame(graphics, 47, 88, 140 + menuCursor[0] * -30 + 2, 0);
                    for (int item = 0; item < 2; item++) {
                        int itemY = 140 + item * -30;
                        fonts[1].setPalette(0);
                        drawMenuItem(item + 14, 88, itemY);
                    }
                    drawSoftKeyIcons(-1, 1);
                    redrawMenu = false;
                }
                // Confirming item 1 turns both sound and music on and any other item turns both
                // off. The choice is saved and the title prompt 17 follows without the alternate
                // transition.
                if (handleMenuInput(0, 2, 11, 12, true)) {
                    soundEnabled = menuCursor[0] == 1;
                    musicEnabled = menuCursor[0] == 1;
                    soundChosen = true;
                    saveSettings();
                    showSoftKeys = true;
                    setStateAfterLoading(14, 17);
                    altTransition = false;
                    // The confirm sound plays only when slot 15, 18 or 6 was negative, item 1 was
                    // chosen, sound is on and nothing is playing.
                    if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0 || menuCursor[0] != 1
                            || DataReader.isSoundPlaying() || !soundEnabled) {
                        break;
                    }
                    DataReader.playSound(8);
                }
                break;
            case 17:
                if (stateChanged) {
                    stateChanged = false;
                }
                setClip(0, 0, 176, 220);
                drawMenuBackground(true);
                // The "press a key" text blinks with blinkClock. Any negative slot 6 or 15 starts
                // sound 8 if allowed and opens the main menu 18.
                if ((blinkClock & 0x1ffL) < 255L) {
                    fonts[0].setPalette(0);
                    drawText(wrapText(DataReader.getTextBytes(514), 0, 166), 0, 88, 149, 33);
                }
                if (keyStates[6] >= 0 && keyStates[15] >= 0) {
                    break;
                }
                if (!DataReader.isSoundPlaying() && soundEnabled) {
                    DataReader.playSound(8);
                }
                setState(18);
                break;
            case 18:
                updateMainMenu();
                break;
            case 19:
                // A level-1 confirm dialog; the chosen entry goes to applyConfirmChoice.
                if (handleConfirm(1)) {
                    applyConfirmChoice(menuCursor[1]);
                }
                break;
            case 20:
                // On entry, draws the static parts of the options screen into the buffer once.
                // After that only the rows are repainted, over a copy of that buffer.
                if (stateEntered) {
                    menuCursor[1] = 0;
                    // The row count comes from the table; without challengeMode the last row is
                    // hidden.
                    menuItemCount = (byte) optionItems.length;
                    if (!challengeMode) {
                        menuItemCount--;
                    }
                    beginBufferDraw();
                    setClip(0, 0, 176, 220);
                    drawMenuBackground(false);
                    sprites[27].paintFrame(graphics, 53, 0, 0, 0);
                    fonts[1].setPalette(1);
                    drawTextId(126, 1, 5, 10, 6);
                    drawPanel(0, 65, 176, 125, 0);
                    drawSoftKeys(DataReader.getString(2), DataReader.getString(1));
                    endBufferDraw();
                    stateChanged = false;
                    menuDirtyFlags[1] = true;
                    drawBuffer();
                    redrawMenu = true;
                }
                if (redrawMenu) {
                    drawBuffer();
                    // Rows sit 18 pixels apart from y 80. Each label's width plus font spacing is
                    // stored so its value text can follow it.
                    for (int item = 0; item < menuItemCount; item++) {
                        fonts[1].setPalette(0);
                        if (menuCursor[1] == item) {
                            sprites[27].paintFrame(graphics, 47, 88, 80 + item * 18, 0);
                        }
                        drawTextId(optionItems[item], 1, 55, 80 + item * 18, 6);
                        itemWidths[item] = SpriteSheet.lastTextWidth + fonts[1].metrics[3];
                    }
                    for (int item = 0; item < menuItemCount; item++) {
                        fonts[1].setPalette(0);
                        int valueTextId = -1;
                        // Rows 0 to 2 show a value: sound and music use text 19 or 20, units use
                        // 21 or 22. Later rows show none.
                        if (item == 0) {
                            valueTextId = soundEnabled ? 19 : 20;
                        } else if (item == 1) {
                            valueTextId = musicEnabled ? 19 : 20;
                        } else if (item == 2) {
                            valueTextId = metricUnits ? 21 : 22;
                        }
                        if (valueTextId != -1) {
                            drawText(new StringBuffer().append(" ").append(DataReader.getString(valueTextId)).toString(),
                                    1, 55 + itemWidths[item], 80 + item * 18, 6);
                        }
                    }
                    redrawMenu = false;
                }
                // The row hint decides whether the list must be repainted next frame.
                redrawMenu = menuDirtyFlags[1] = updateItemHint(menuCursor[1]);
                // Confirming row 3 opens help 21, row 4 opens credits 22 and row 5 opens the reset
                // confirm 36. Earlier rows lead to no state change here.
                if (handleMenuInput(1, menuItemCount, 11, 12, true)) {
                    if (menuCursor[1] == 5) {
                        setState(36);
                    }
                    switch (menuCursor[1]) {
                        case 3:
                            setState(21);
                            break;
                        case 4:
                            setState(22);
                            break;
                        case 5:
                            setState(36);
                            break;
                        default:
                            break;
                    }
                }
                // Back restarts menu music if it stopped and leaves the options screen.
                if (keyStates[19] < 0) {
                    if (musicEnabled && !DataReader.isSoundPlaying()) {
                        DataReader.playSound(0);
                    }
                    leaveOptions();
                }
                break;
            case 21:
                {
                    // On entering help, returns to page 0, forces a repaint and clears
                    // returningFromHelp.
                    if (stateChanged) {
                        if (stateEntered) {
                            menuCursor[0] = 0;
                        }
                        menuDirtyFlags[0] = true;
                        stateChanged = false;
                        setClip(0, 0, 176, 220);
                        returningFromHelp = false;
                    }
                    // Renders the current page into the buffer only when it changes, then copies
                    // the buffer every frame.
                    if (menuDirtyFlags[0]) {
                        beginBufferDraw();
                        setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawTitleBar(null, DataReader.getString(2), null, false);
                        fonts[1].setPalette(0);
                        drawTextId(127, 1, 88, 10, 17);
                        if (menuCursor[0] > 6) {
                            fonts[0].setPalette(0);
                            drawTextLine(DataReader.getTextBytes(helpPages[menuCursor[0]] + 1), 88, 40, 17);
                        }
                        fonts[0].setPalette(0);
                        // Page text is wrapped to 110 pixels and centred at y 110.
                        drawText(wrapText(DataReader.getTextBytes(helpPages[menuCursor[0]]), 0, 110), 0, 88, 110, 3);
                        fonts[0].setPalette(0);
                        // Page counter "n/total": page index 2 shows "3/" followed by the page
                        // count.
                        drawText(new StringBuffer().append("").append(menuCursor[0] + 1).append("/")
                                .append(helpPages.length).toString(), 0, 88, 210, 17);
                        endBufferDraw();
                        menuDirtyFlags[0] = false;
                    }
                    drawBuffer();
                    // The left arrow is hidden on the first page and the right arrow on the last.
                    if (menuCursor[0] != 0) {
                        drawArrow(false, 15, 110, true, -1);
                    }
                    if (menuCursor[0] != helpPages.length - 1) {
                        drawArrow(true, 161, 110, true, -1);
                    }
                    // Key slots 13 and 14 move between pages through the shared menu input
                    // handler.
                    handleMenuInput(0, helpPages.length, 13, 14, false);
                    // Back marks the return from help and goes to the options screen 20.
                    if (keyStates[19] < 0) {
                        returningFromHelp = true;
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            DataReader.playSound(9);
                        }
                        setState(20);
                    }
                    break;
                }
            case 22:
                {
                    if (!DataReader.isSoundPlaying() && musicEnabled) {
                        DataReader.playSound(0);
                    }
                    // Draws the credits frame on a state change. On real entry it also clears the
                    // buffer, starts at text 28 and reads the version from the MIDlet-Version
                    // property, falling back to "0.0.0".
                    if (stateChanged) {
                        setClip(0, 0, 176, 220);
                        graphics.setColor(0);
                        fillArea(0, 0, 176, 220);
                        drawSoftKeys(DataReader.getString(2), null);
                        fonts[1].setPalette(0);
                        drawTextId(128, 1, 88, 10, 17);
                        stateChanged = false;
                        if (stateEntered) {
                            beginBufferDraw();
                            setClip(0, 0, 176, 220);
                            graphics.setColor(0);
                            fillArea(0, 0, 176, 220);
                            endBufferDraw();
                            creditsScroll = -1;
                            creditsTextId = 28;
                            creditsPos = 0;
                            creditsLine = DataReader.getString(creditsTextId);
                            if ((versionString = ((MIDlet) GloftFAF6.instance).getAppProperty("MIDlet-Version")) == null
                                    || versionString.length() == 0) {
                                versionString = "0.0.0";
                            }
                        }
                    }
                    // The scroll position cycles through 0 to 203, twelve rows of 17 pixels. It
                    // moves one pixel per frame, or five when slot 12, 9 or 6 is held.
                    int scroll;
                    if (keysHeld[12] <= 0 && keysHeld[9] <= 0 && keysHeld[6] <= 0) {
                        scroll = (creditsScroll + 1) % 204;
                    } else {
                        scroll = (creditsScroll + 5) % 204;
                    }
                    // A new row is rendered only when the scroll crosses a 17-pixel boundary, for
                    // example from 16 to 17 (row 0 to row 1).
                    int row = scroll / 17;
                    if (creditsScroll / 17 != row) {
                        // When the current string is used up, the next id is loaded. Ids 28 to 121
                        // are shown, with the version added to id 29.
                        if (creditsPos >= creditsLine.length()) {
                            if (++creditsTextId <= 121) {
                                creditsLine = null;
                                String line = DataReader.getString(creditsTextId);
                                if (creditsTextId == 29) {
                                    line = new StringBuffer().append(line).append(versionString).toString();
                                }
                                creditsLine = line;
                                creditsPos = 0;
                            } else if (creditsTextId > 133) {
                                creditsScroll = -1;
                                creditsTextId = 28;
                                creditsPos = 0;
                                creditsLine = DataReader.getString(creditsTextId);
                            }
                        }
                        beginBufferDraw();
                        int rowY = row * 17;
                        fillArea(0, rowY, 176, 17);
                        if (creditsLine.length() != 0 && creditsTextId <= 121) {
                            int start;
                            // Leading spaces are skipped, so a wrapped line does not start
                            // indented.
                            for (start = creditsPos; start < creditsLine.length() && creditsLine.charAt(start) == ' '; start++) {}
                            // Finds the end of a piece that fits 146 pixels. drawStart and drawEnd
                            // limit drawText to that substring.
                            creditsPos = findLineBreak(creditsLine, 0, start, 146);
                            SpriteSheet.drawStart = start;
                            SpriteSheet.drawEnd = creditsPos;
                            if (creditsTextId >= 110 && creditsTextId != 120) {
                                if (creditsPos < creditsLine.length()) {
                                    if (creditsLine.length() != 0 && creditsLine.charAt(start) == '\u00a5') {
                                        fonts[0].setPalette(1);
                                        creditsPalette = 1;
                                        SpriteSheet.drawStart++;
                                    } else if (creditsLine.length() != 0 && creditsLine.charAt(start) == '\u00a3') {
                                        fonts[0].setPalette(0);
                                        creditsPalette = 0;
                                        SpriteSheet.drawStart++;
                                    } else {
                                        fonts[0].setPalette(creditsPalette);
                                    }
                                }
                            } else if (creditsLine.charAt(0) == '\u00a5') {
                                fonts[0].setPalette(1);
                                fonts[0].setPalette(1);
                                if (SpriteSheet.drawStart == 0) {
                                    SpriteSheet.drawStart++;
                                }
                            } else {
                                fonts[0].setPalette(0);
                            }
                            drawText(creditsLine, 0, 88, rowY + fonts[0].metrics[1], 17);
                            // Resets the substring limits so later drawText calls draw whole
                            // strings.
                            SpriteSheet.drawStart = -1;
                            SpriteSheet.drawEnd = -1;
                            // Steps past the break character so the next piece starts after it.
                            creditsPos++;
                        }
                        endBufferDraw();
                    }
                    creditsScroll = scroll;
                    // The 204-row ring is shown in a 161-pixel window from y 30 to 191. The top
                    // clip shows rows scroll+43 to 203 and the bottom clip rows 0 to scroll, so
                    // new rows enter at the bottom. For example, scroll 100 shows rows 143 to 203
                    // and then 0 to 99.
                    if (scroll < 161) {
                        setClip(0, 30, 176, 161 - scroll);
                        graphics.drawImage(bufferImage, 0, 30 - scroll - 43, 0);
                    }
                    int visible = Math.min(scroll, 161);
                    setClip(0, 191 - visible, 176, visible);
                    graphics.drawImage(bufferImage, 0, 191 - scroll, 0);
                    drawSoftKeys(DataReader.getString(2), null);
                    // Back releases the version string. Coming from the download menu 40, it
                    // returns to the portal menu 9 when the portal has content or updates and to
                    // the main menu otherwise. From anywhere else it returns to the options
                    // screen.
                    if (keyStates[19] < 0) {
                        versionString = null;
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            DataReader.playSound(9);
                        }
                        if (previousState == 40) {
                            if (!OnlinePortal.hasContent() && !OnlinePortal.hasUpdates()) {
                                setState(18);
                                break;
                            }
                            setState(9);
                            break;
                        }
                        setState(20);
                    }
                    break;
                }
            // The car, track, cup, race, upgrade, records, stats and achievement screens each run
            // in their own update method.
            case 24:
                updateCarSelect();
                break;
            case 25:
                updateTrackSelect();
                break;
            case 27:
                updateCupSelect();
                break;
            case 28:
                updateRaceSelect();
                break;
            case 29:
                updateUpgradeMenu();
                break;
            case 30:
                updateRecordsMenu();
                break;
            case 31:
                updateStatsMenu();
                break;
            case 32:
                updateAchievementsMenu();
                break;
            case 36:
                // Confirming reset (item 1) stops the game, unloads the race, resets progress,
                // saves both data and settings and shows the notice 63; the other choice returns
                // to options.
                if (handleConfirm(2)) {
                    if (menuCursor[2] == 1) {
                        stopGame();
                        unloadRace();
                        resetProgress();
                        syncSaveData();
                        saveSettings();
                        setState(63);
                        break;
                    }
                    setState(20);
                }
                break;
            case 37:
                updateCareerMenu();
                break;
            case 39:
                updateChallengeSelect();
                break;
            case 40:
                updateDownloadMenu();
                break;
            case 41:
                // Sets up a race. Challenge mode without a custom race restores the cup and race
                // cursors and goes to race select 28. Neither challenge nor custom goes to the
                // dialog state 43. Otherwise a quick race starts.
                if (challengeMode && !customRace) {
                    menuCursor[0] = 1;
                    menuCursor[1] = raceSettings[1];
                    menuCursor[2] = raceSettings[2];
                    menuHistory[1] = 3;
                    fromMenu = true;
                    menuDepth = 2;
                    menuDepthMax = 4;
                    resetRaceStats();
                    setState(28);
                    break;
                }
                if (!challengeMode && !customRace) {
                    setState(43);
                    break;
                }
                quickRace = true;
                challengeMode = true;
                // menuItemCount is reused here as the count of challenge entries that may be
                // picked.
                menuItemCount = 0;
                if (!customRace) {
                    for (int entry = 0; entry < challengeStates.length; entry++) {
                        if (challengeStates[entry][0] != 0) {
                            menuItemCount++;
                        }
                    }
                    // Picks an available entry at random: remaining starts at random(0, count) +
                    // 1, and the walk stops one index past the chosen entry. With entries 0, 2 and
                    // 5 available and remaining 2, the walk stops at 3, so track 2 is chosen.
                    int remaining = DataReader.random(0, menuItemCount) + 1;
                    int entryIndex = 0;
                    while (remaining > 0) {
                        if (challengeStates[entryIndex][0] != 0) {
                            remaining--;
                        }
                        entryIndex++;
                    }
                    // With cheats on, the fixed cheatTrack replaces the random pick.
                    if (!cheatsEnabled) {
                        selectedTrack = (byte) (entryIndex - 1);
                    } else {
                        selectedTrack = cheatTrack;
                    }
                    gameMode = 0;
                } else {
                    gameMode = customMode;
                    selectedTrack = customTrack;
                }
                // Quick races default to 7 targets and 3 laps before going to race start 45.
                targetsLeft = 7;
                lapCount = 3;
                setState(45);
                break;
            case 42:
                // The first visit sets up challenge 0 from its settings and prepares its intro,
                // then enters dialog 43. The return skips this frame's tickCount increment.
                if (!isChallengeLoaded()) {
                    gameMode = modeForChallenge(getChallengeValue(0, 0, 7, false));
                    raceSettings[2] = 0;
                    setupChallenge(0, 0, true);
                    careerRace = false;
                    challengeIndex = 0;
                    challengeFlag = true;
                    updateChallengeIntro(0, false);
                    updateChallengeIntro(0, true);
                    enterState(43);
                    return;
                }
                updateChallengeIntro(0, false);
                break;
            case 43:
                // On a state change, marks the challenge status at the start of its dialog and
                // stops sound when soundState[0] is 0.
                if (stateChanged) {
                    if (dialogIndex == 0) {
                        setChallengeStatus(challengeIndex, 0, challengeFlag);
                    }
                    if (DataReader.isSoundPlaying() && DataReader.soundState[0] == 0) {
                        DataReader.stopSound();
                    }
                    stateChanged = false;
                }
                if (challengeMode) {
                    updateDialog();
                }
                // Each advance plays sound 8 if slot 19 was negative and sound 21 otherwise, when
                // sound is on and free. Sound errors are ignored. The index then moves past the
                // length-prefixed entry.
                if (isDialogAdvanced()) {
                    try {
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            if (keyStates[19] < 0) {
                                DataReader.playSound(8);
                            } else {
                                DataReader.playSound(21);
                            }
                        }
                    } catch (Exception ignored) {}
                    dialogIndex += dialogData[dialogIndex] + 1;
                }
                // When the dialog ends, or outside challenge mode, waits for silence in 15 and
                // then starts the race in 45, marking status 2.
                if (dialogFinished() || !challengeMode) {
                    fromMenu = true;
                    setStateAfterLoading(15, 45);
                    setChallengeStatus(challengeIndex, 2, challengeFlag);
                }
                // Marks the current stage as 2 on every frame spent in this state.
                challengeStates[challengeIndex][challengeStage] = 2;
                break;
            case 44:
                // A dialog that returns to race select 28 when done, restoring the cup and race
                // cursors at menu depth 2 and resetting the dialog index.
                updateDialog();
                if (isDialogAdvanced()) {
                    try {
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            if (keyStates[19] < 0) {
                                DataReader.playSound(8);
                            } else {
                                DataReader.playSound(21);
                            }
                        }
                    } catch (Exception ignored) {}
                    dialogIndex += dialogData[dialogIndex] + 1;
                }
                if (dialogFinished()) {
                    menuDepth = 2;
                    menuDepthMax = 4;
                    menuCursor[menuDepth] = raceSettings[2];
                    menuCursor[menuDepth - 1] = raceSettings[1];
                    dialogIndex = 0;
                    setState(28);
                }
                break;
            case 45:
                // Race start: clears the crash count, cycles raceSettings[5] through 0, 1 and 2,
                // and for custom races copies the mode's goals. Custom mode 7 gets 99 laps so laps
                // never end it.
                crashCount = 0;
                challengeMode = true;
                if (DataReader.soundState[0] != 0) {
                    DataReader.isSoundPlaying();
                }
                raceSettings[5] = (byte) ((raceSettings[5] + 1) % 3);
                if (customRace) {
                    goals[0] = modeGoals[gameMode][0];
                    goals[1] = modeGoals[gameMode][1];
                    goals[2] = modeGoals[gameMode][2];
                    goals[3] = modeGoals[gameMode][3];
                    if (gameMode == 7) {
                        lapCount = 99;
                    }
                }
                // Statistics and the race are set up before the loading state 46. The 15 step in
                // between waits for silence first.
                resetRaceStats();
                initRace();
                loadCounter = 0;
                setStateAfterLoading(15, 46);
                break;
            case 46:
                // On the first loading frame, creates the buffer again if a previous race released
                // it and paints the loading background into it once.
                if (subState == 0) {
                    if (loadCounter == 0) {
                        if (bufferImage == null) {
                            bufferGraphics = (bufferImage = Image.createImage(176, 220)).getGraphics();
                        }
                        beginBufferDraw();
                        drawLoadingBackground();
                        drawBuffer();
                        subState++;
                        loadCounter = 0;
                    }
                    break;
                }
                // Copies the cached background and draws progress with 28 every frame until
                // loading finishes.
                drawBuffer();
                drawLoadingScreen(loadStep, 28);
                // Once loaded, frees the loading sprite and the buffer, clears race statistics and
                // starts the tutorial 58 with music 3, or the intro 56.
                if (isLoadingFinished()) {
                    loadingSprite = null;
                    bufferImage = null;
                    bufferGraphics = null;
                    for (int stat = 0; stat < raceStats.length; stat++) {
                        raceStats[stat] = 0;
                    }
                    if (tutorialMode) {
                        if (!DataReader.isSoundPlaying() && musicEnabled) {
                            DataReader.playSound(3);
                        }
                        setState(58);
                        break;
                    }
                    setState(56);
                }
                break;
            // Race cleanup: stops sound when soundState[0] is 1 and rebuilds the loading sprite
            // from pack /4 if it was freed.
            case 47:
                if (DataReader.soundState[0] == 1 || DataReader.soundState[0] == 1) {
                    DataReader.stopSound();
                }
                if (loadingSprite == null) {
                    DataReader.openPack("/4");
                    loadingSprite = new SpriteSheet();
                    (loadingSprite = createSprite(23, false, 0)).buildImages(0, 0, -1, -1);
                    loadingSprite.freeData();
                    DataReader.closePack();
                }
                // After the sound ends, unloads the track and picks the next screen through the
                // loading screen 14.
                if (subState == 1) {
                    unloadTrack();
                    // A finished career race that is not quick goes to the career menu 37. If it
                    // was the tutorial, career 0 starts instead and the cup select 27 opens.
                    if (raceFinished && !quickRace && careerRace) {
                        if (tutorialMode) {
                            tutorialMode = false;
                            startCareer(0);
                            menuDepth = 1;
                            menuDepthMax = 3;
                            setStateAfterLoading(14, 27);
                            break;
                        }
                        setStateAfterLoading(14, 37);
                        break;
                    }
                    // Otherwise returns to the main menu with the menu history reset to the top
                    // level.
                    setStateAfterLoading(14, 18);
                    menuDepth = 0;
                    menuDepthMax = 0;
                    menuHistory[0] = 0;
                    break;
                }
                if (!DataReader.isSoundPlaying()) {
                    subState++;
                }
                break;
            case 48:
                {
                    // Resuming while hidden sends an unwon race back to the pause menu.
                    if (wasHidden && !raceWon) {
                        setState(49);
                        clearKeys();
                        break;
                    }
                    // Inside the first 1000 units of a finish, the finish jingle is prepared and
                    // started again, because the pause stopped it.
                    if (finishTimer > 0L && finishTimer < 1000L) {
                        DataReader.prepareSound(raceWon ? 1 : 2);
                    }
                    // Stays true unless an attempt to play returns false; the race resumes once
                    // the jingle is running or is not needed.
                    boolean soundStarted = true;
                    if (!DataReader.isSoundPlaying() && finishTimer > 0L && finishTimer < 1000L && musicEnabled) {
                        soundStarted = DataReader.playSound(raceWon ? 1 : 2);
                    }
                    if (soundStarted) {
                        setState(resumeState);
                        clearKeys();
                    }
                    break;
                }
            case 49:
                updatePauseMenu();
                break;
            case 50:
                // In-race confirm dialog. menuCursor[0] holds the pause item being confirmed and
                // menuCursor[1] starts on option 0.
                if (stateChanged) {
                    drawScene();
                    drawHud();
                    setClip(0, 0, 176, 220);
                    menuCursor[1] = 0;
                    menuDirtyFlags[1] = true;
                    stateChanged = false;
                }
                if (menuDirtyFlags[1]) {
                    setClip(0, 0, 176, 220);
                    // drawMenuFrame returns the top y; the title for item 5, 6 or 2 sits 30 pixels
                    // above the body.
                    int lineY = drawMenuFrame(4, 0, 2, 1);
                    lineY += 17;
                    if (menuCursor[0] == 5 || menuCursor[0] == 6 || menuCursor[0] == 2) {
                        fonts[0].setPalette(0);
                        drawTextId(pauseTitles[menuCursor[0]], 0, 88, lineY - 30, 3);
                    }
                    lineY += 18;
                    fonts[0].setPalette(0);
                    drawTextId(21, 0, 88, lineY, 3);
                    lineY += 18;
                    for (int option = 0; option < 2; option++) {
                        if (option == menuCursor[1]) {
                            sprites[41].paintFrame(graphics, 17, 10, lineY - 8 + option * 18, 0);
                        }
                        fonts[0].setPalette(0);
                        drawTextId(option == 0 ? 22 : 23, 0, 88, lineY + 18 * option, 3);
                    }
                    menuDirtyFlags[1] = false;
                }
                // Soft keys hide while the restart confirm has option 1 highlighted.
                if (menuCursor[0] == 2 && menuCursor[1] != 0) {
                    showSoftKeys = false;
                } else {
                    showSoftKeys = true;
                }
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    showSoftKeys = true;
                    // Option 0 returns to the pause menu unless the race is won. Otherwise item 5
                    // goes to cleanup 47, item 6 to state 0 and item 2 restarts the race.
                    if (menuCursor[1] == 0 && !raceWon) {
                        setState(49);
                        break;
                    }
                    raceWon = false;
                    raceFinished = false;
                    if (menuCursor[0] == 5) {
                        setState(47);
                        break;
                    }
                    if (menuCursor[0] == 6) {
                        setState(0);
                        break;
                    }
                    if (menuCursor[0] == 2) {
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(8);
                        }
                        for (int stat = 0; stat < raceStats.length; stat++) {
                            raceStats[stat] = 0;
                        }
                        // Mode 5 reloads its target count from challenge value 10 and resets
                        // goals[3] after the restart.
                        if (gameMode == 5) {
                            targetsLeft = getChallengeValue(challengeIndex, challengeStage, 10, challengeFlag);
                        }
                        restartRace();
                        if (tutorialMode) {
                            if (musicEnabled) {
                                DataReader.playSound(3);
                            }
                            setState(58);
                        } else {
                            crashCount = 0;
                            setState(56);
                        }
                        if (gameMode == 5) {
                            goals[3] = 0;
                        }
                    }
                }
                break;
            case 51:
                // Retry prompt after a lost race, starting with option 1 selected and drawing over
                // the last race frame.
                if (stateChanged) {
                    drawScene();
                    drawHud();
                    menuCursor[1] = 1;
                    menuDirtyFlags[1] = true;
                    stateChanged = false;
                }
                if (menuDirtyFlags[1]) {
                    setClip(0, 0, 176, 220);
                    int lineY = drawMenuFrame(3, 0, -1, 1);
                    lineY += 17;
                    graphics.fillRect(0, 200, 176, 20);
                    sprites[41].paintFrame(graphics, 12, 10, 219, 0);
                    drawText(wrapText(DataReader.getTextBytes(51), 2, 176), 0, 88, lineY, 3);
                    lineY += 18;
                    for (int option = 0; option < 2; option++) {
                        if (option == menuCursor[1]) {
                            sprites[41].paintFrame(graphics, 17, 10, lineY + 6 - 8 + option * 18, 0);
                        }
                        fonts[0].setPalette(0);
                        drawTextId(option == 0 ? 22 : 23, 0, 88, lineY + 18 * option + 6, 3);
                    }
                    menuDirtyFlags[1] = false;
                }
                showSoftKeys = menuCursor[1] == 0;
                // Continues only when the menu confirms or slot 18 is negative. Option 0 leaves
                // through cleanup 47, option 1 restarts the race.
                if (!handleMenuInput(1, 2, 11, 12, true) && keyStates[18] >= 0) {
                    break;
                }
                showSoftKeys = true;
                if (menuCursor[1] == 0) {
                    if (DataReader.soundState[0] == 2 && soundEnabled) {
                        DataReader.stopSound();
                    }
                    if (soundEnabled) {
                        DataReader.playSound(9);
                    }
                    setState(47);
                    break;
                }
                if (DataReader.soundState[0] == 2 && soundEnabled) {
                    DataReader.stopSound();
                }
                if (soundEnabled) {
                    DataReader.playSound(8);
                }
                if (gameMode == 5) {
                    targetsLeft = getChallengeValue(challengeIndex, challengeStage, 10, challengeFlag);
                }
                if (gameMode == 6) {
                    crashCount = 0;
                }
                for (int stat = 0; stat < raceStats.length; stat++) {
                    raceStats[stat] = 0;
                }
                crashCount = 0;
                restartRace();
                setState(56);
                if (gameMode == 5) {
                    goals[3] = 0;
                }
                break;
            case 52:
                {
                    // In-race help redraws its panel on entry or page change, with page headings
                    // drawn for pages past index 6.
                    if (stateChanged) {
                        if (stateEntered) {
                            menuCursor[1] = 0;
                        }
                        drawScene();
                        drawHud();
                        menuDirtyFlags[1] = true;
                        stateChanged = false;
                    }
                    if (menuDirtyFlags[1]) {
                        graphics.setColor(7500402);
                        graphics.fillRect(0, 0, 176, 220);
                        graphics.setColor(0);
                        fillArea(0, 40, 176, 140);
                        graphics.setColor(16009481);
                        fillArea(0, 40, 176, 1);
                        fillArea(0, 180, 176, 1);
                        if (showHint) {
                            fillArea(0, 197, 176, 23);
                        }
                        drawSoftKeyIcons(2, -1);
                        fonts[0].setPalette(0);
                        drawTextId(pauseTitles[menuCursor[0]], 2, 88, 25, 3);
                        if (menuCursor[1] > 6) {
                            fonts[0].setPalette(0);
                            drawTextLine(DataReader.getTextBytes(raceHelpPages[menuCursor[1]] + 1), 88, 45, 17);
                        }
                        fonts[0].setPalette(0);
                        drawText(wrapText(DataReader.getTextBytes(raceHelpPages[menuCursor[1]]), 0, 136), 0, 88, 112, 3);
                        fonts[0].setPalette(0);
                        drawText(new StringBuffer().append("").append(menuCursor[1] + 1).append("/")
                                .append(raceHelpPages.length).toString(), 0, 88, 210, 17);
                        menuDirtyFlags[1] = false;
                    }
                    // phase runs from -3 to 2, so offsetX cycles through 3, 2, 1, 0, 1, 2 and the
                    // arrows wobble by up to three pixels.
                    int phase = frameCount % 6 - 3;
                    int arrowHeight = sprites[41].getFrameHeight(15);
                    int arrowWidth = sprites[41].getFrameWidth(15);
                    int offsetX = phase > 0 ? phase : -phase;
                    graphics.setColor(0);
                    // The strips behind the arrows are cleared every frame because the page itself
                    // is not redrawn.
                    graphics.fillRect(0, 110 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[41].paintFrame(graphics, 15, 14 - offsetX, 110, 1);
                    graphics.fillRect(176 - (arrowWidth << 1) + 2, 110 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[41].paintFrame(graphics, 15, offsetX + 162, 110, 0);
                    // Slot 13 or 5 goes to the previous page and wraps to the last. Slot 14 or 7
                    // goes to the next page and wraps to the first.
                    if (keyStates[13] < 0 || keyStates[5] < 0) {
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            DataReader.playSound(21);
                        }
                        menuCursor[1]--;
                        if (menuCursor[1] < 0) {
                            menuCursor[1] = raceHelpPages.length - 1;
                        }
                        menuDirtyFlags[1] = true;
                    }
                    if (keyStates[14] < 0 || keyStates[7] < 0) {
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            DataReader.playSound(21);
                        }
                        menuCursor[1]++;
                        if (menuCursor[1] > raceHelpPages.length - 1) {
                            menuCursor[1] = 0;
                        }
                        menuDirtyFlags[1] = true;
                    }
                    if (keyStates[19] < 0) {
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            DataReader.playSound(9);
                        }
                        closeRaceHelp();
                    }
                    break;
                }
            case 53:
                {
                    // With cheats on, slot 10 ends the race with rank 0 or a random rank 0 to 2,
                    // depending on mode. Slot 8 forces failing values such as rank 4, rank 1 in
                    // mode 4 or zero collected. In mode 6 slot 8 leaves the lap at lapCount.
                    if (cheatsEnabled) {
                        if (keyStates[10] < 0) {
                            player.lap = lapCount + 1;
                            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                if (gameMode == 4) {
                                    rank = 0;
                                } else if (gameMode == 1) {
                                    rank = 0;
                                    collected = goals[DataReader.random(0, 3)];
                                } else if (gameMode == 5) {
                                    rank = 0;
                                } else if (gameMode == 6) {
                                    bonusGranted = false;
                                } else if (gameMode == 7) {
                                    rank = (byte) DataReader.random(0, 3);
                                }
                            } else {
                                rank = (byte) DataReader.random(0, 3);
                            }
                        }
                        if (keyStates[8] < 0) {
                            player.lap = lapCount + 1;
                            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                if (gameMode == 4) {
                                    rank = 1;
                                } else if (gameMode == 1) {
                                    collected = 0;
                                } else if (gameMode == 5) {
                                    rank = targetsLeft - player.lap + 3 + 100;
                                } else if (gameMode == 6) {
                                    player.lap = lapCount;
                                    bonusGranted = true;
                                } else if (gameMode == 7) {
                                    rank = 4;
                                }
                            } else {
                                rank = 4;
                            }
                        }
                    }
                    // The race ends when any test holds: lap past lapCount; slowMotionTimer at 0
                    // in a time-limited race; mode 1 collecting goals[2] or passing goals[3]
                    // seconds; mode 5 past goals[0] ms with rank beyond the targets; mode 6 over
                    // five crashes; mode 7 past goals[3] time or reaching goals[0] stunt points;
                    // mode 2 with goals[4] reaching goals[3] or time reaching goals[2].
                    if (!(raceFinished = player.lap > lapCount || slowMotionTimer <= 0 && timeLimited
                            || gameMode == 1 && (collected >= goals[2] || raceTime / 1000 > goals[3])
                            || gameMode == 5 && raceTime > goals[0] && (rank > targetsLeft - 1 || rank == 0 && targetsLeft == 1)
                            || gameMode == 6 && crashCount > 5
                            || gameMode == 7 && raceTime > goals[3] || gameMode == 7 && stuntScore >= goals[0]
                            || gameMode == 2 && goals[4] >= goals[3]
                            || gameMode == 2 && raceTime >= goals[2])) {
                        updateRaceLogic();
                    }
                    // Clocks stop at the finish and while cameraMode is -1. Modes 1, 3, 4 and 7
                    // add to raceTime; mode 5 measures intervals; mode 2 adds to goals[4]; modes 0
                    // and 6 add nothing here.
                    if (!raceFinished && player.cameraMode != -1) {
                        if (gameMode != 3 && gameMode != 4 && gameMode != 1 && gameMode != 7) {
                            if (gameMode == 5) {
                                // Each time a mode-5 interval of goals[0] ms passes, one target is
                                // removed, goals[4] counts the step and the interval restarts.
                                if (raceTime > goals[0]) {
                                    goals[4]++;
                                    raceTime = 0;
                                    targetsLeft--;
                                    stateChanged = true;
                                }
                                raceTime += frameMillis;
                            } else if (gameMode == 2) {
                                goals[4] += frameMillis;
                            }
                        } else {
                            raceTime += frameMillis;
                        }
                    }
                    if (startTimer >= 0) {
                        startTimer -= deltaTime;
                    }
                    // During slow motion the rest of this frame uses a third of the step, for
                    // example 204 becomes 68. When the timer runs out, or at the finish, the
                    // normal step returns.
                    if (slowMotionTimer > 0) {
                        if ((slowMotionTimer -= deltaTime) > 0 && !raceFinished) {
                            deltaTime /= 3;
                            slowMotion = true;
                        } else {
                            slowMotionTimer = 0;
                            stateChanged = true;
                            slowMotion = false;
                        }
                    }
                    // When the combo timer runs out, pays the difference between the chosen
                    // threshold and comboPoints. For example, if comboPoints is 70 and the first
                    // entry not below it is 100, points rise by 30, or by 130 when doubled.
                    if (comboTimer > 0 && (comboTimer -= deltaTime) <= 0) {
                        int tier = 0;
                        boolean doubled;
                        // The payout doubles only for car types 0, 1 and 5, outside modes 2 and 3,
                        // while the companion is active.
                        if (carType != 1 && carType != 0 && carType != 5 || gameMode == 2 || gameMode == 3) {
                            doubled = false;
                        } else {
                            doubled = companion.active;
                        }
                        for (; comboPoints > comboThresholds[tier] && tier < comboThresholds.length - 1; tier++) {}
                        points += comboThresholds[tier] - comboPoints;
                        statistics[13] += comboThresholds[tier] - comboPoints;
                        if (doubled) {
                            points += comboThresholds[tier];
                            statistics[13] += comboThresholds[tier];
                        }
                        eventFlags |= 0x40;
                        awardCombo(tier, doubled);
                        comboCount = 0;
                        comboPoints = 0;
                    }
                    // Outside slow motion, the end of a flash sets 0x80 and clears bit 0 of
                    // eventFlags.
                    if (!slowMotion && flashTimer > 0 && (flashTimer -= deltaTime) <= 0) {
                        eventFlags = (eventFlags |= 0x80) & ~1;
                    }
                    // Shake drops by 200 per second; with a step of 204, that is 200 * 204 >> 12 =
                    // 9 per frame, and it never goes below 0.
                    if (shakeAmount > 0 && (shakeAmount -= 200 * deltaTime >> 12) < 0) {
                        shakeAmount = 0;
                    }
                    byte cupIndex = raceSettings[1];
                    byte raceIndex = raceSettings[2];
                    // Objective 1 reads the statistic named by the table. Statistic 8 is turned
                    // from ms to seconds, and statistic 5 is scaled by 1609/1000 when not metric,
                    // so 10 becomes 16.
                    int firstValue = raceStats[raceObjectives[cupIndex][raceIndex][0]];
                    if (raceObjectives[cupIndex][raceIndex][0] == 8) {
                        firstValue /= 1000;
                    }
                    if (raceObjectives[cupIndex][raceIndex][0] == 5 && !metricUnits) {
                        firstValue = firstValue * 1609 / 1000;
                    }
                    // Statistic 6 counts as met only at the finish and only at or below its
                    // threshold; any other statistic is met once it reaches its threshold. The
                    // flag changes only from -1 to 1.
                    if (raceObjectives[cupIndex][raceIndex][0] != 6) {
                        if (firstValue >= raceObjectives[cupIndex][raceIndex][2] && objectiveFlags[0] == -1) {
                            objectiveFlags[0] = 1;
                        }
                    } else if (firstValue <= raceObjectives[cupIndex][raceIndex][2] && raceFinished && objectiveFlags[0] == -1) {
                        objectiveFlags[0] = 1;
                    }
                    // The second objective follows the same rules with threshold entry 3.
                    int secondValue = raceStats[raceObjectives[cupIndex][raceIndex][1]];
                    if (raceObjectives[cupIndex][raceIndex][1] == 8) {
                        secondValue /= 1000;
                    }
                    if (raceObjectives[cupIndex][raceIndex][1] == 5 && !metricUnits) {
                        secondValue = secondValue * 1609 / 1000;
                    }
                    if (raceObjectives[cupIndex][raceIndex][1] != 6) {
                        if (secondValue >= raceObjectives[cupIndex][raceIndex][3] && objectiveFlags[1] == -1) {
                            objectiveFlags[1] = 1;
                        }
                    } else if (secondValue <= raceObjectives[cupIndex][raceIndex][3] && raceFinished && objectiveFlags[1] == -1) {
                        objectiveFlags[1] = 1;
                    }
                    // The world, the camera and the effects update before this frame's drawing.
                    updateRace(deltaTime);
                    updateCamera(deltaTime);
                    updateEffects();
                    // At the finish, all three bar values snap to energy so no animation is left.
                    if (raceFinished) {
                        energyShown = energy;
                        energyGain = energy;
                        energyLoss = energy;
                    } else if (!slowMotion && Car.damageTimer <= 0) {
                        if (energyShown != energy) {
                            energyShown = energy;
                        } else {
                            energyGain = energyShown;
                        }
                        // The damage marker drains by ten times the frames since the hit, so the
                        // drain speeds up. Three frames after damage it drops 30 in that frame.
                        // When it reaches the shown value, damageFrame resets to -1.
                        if (energyLoss > energyShown) {
                            int elapsed = frameCount - Car.damageFrame;
                            energyLoss -= elapsed * 10;
                        } else {
                            Car.damageFrame = -1;
                            energyLoss = energyShown;
                        }
                    } else {
                        energyShown = energy;
                        if (slowMotion) {
                            int gap;
                            // In slow motion the gain marker closes gap * step / slowMotionTimer
                            // per frame, so it meets the shown value about when slow motion ends.
                            if ((gap = energyShown - energyGain) > 0) {
                                energyGain += deltaTime * gap / slowMotionTimer;
                            }
                            if (energyGain > energyShown) {
                                energyGain = energyShown;
                            }
                        } else {
                            energyGain = energyShown;
                        }
                        // During damage the loss marker drains linearly so it meets the shown
                        // value when damageTimer expires. A gap of 1024 over a damageTimer of 2048
                        // gives a rate of 2048, so a 204-unit step drains 102.
                        if (Car.damageTimer > 0) {
                            int gap;
                            if ((gap = energyLoss - energyShown) > 0) {
                                int rate = (gap << 12) / Car.damageTimer;
                                energyLoss -= rate * deltaTime >> 12;
                            }
                            if (energyLoss < energyShown) {
                                energyLoss = energyShown;
                            }
                        } else if (energyLoss > energyShown) {
                            int elapsed = frameCount - Car.damageFrame;
                            energyLoss -= elapsed * 10;
                        } else {
                            Car.damageFrame = -1;
                            energyLoss = energyShown;
                        }
                    }
                    drawScene();
                    drawHud();
                    // Camera distance, height and pitch move linearly to the targets for
                    // player.cameraMode. cameraBlend / 6144 is the share of the old gap still
                    // left, so 3072 leaves half.
                    if (cameraBlend > 0) {
                        if ((cameraBlend -= deltaTime) < 0) {
                            cameraBlend = 0;
                        }
                        int targetDistance;
                        cameraDistance = (targetDistance = viewDistances[player.cameraMode])
                                + (cameraDistance - targetDistance) * cameraBlend / 6144;
                        int targetHeight;
                        cameraHeight = (targetHeight = viewHeights[player.cameraMode])
                                + (cameraHeight - targetHeight) * cameraBlend / 6144;
                        int targetPitch;
                        cameraPitch = (targetPitch = viewPitches[player.cameraMode])
                                + (cameraPitch - targetPitch) * cameraBlend / 6144;
                    }
                    // Win rules: mode 4 needs rank 0, mode 0 rank 2 or better, modes 2, 3 and 5
                    // rank under 3, mode 1 at least goals[0] collected, mode 6 fewer than 6
                    // crashes and mode 7 at least goals[2] stunt points.
                    if (raceFinished) {
                        raceWon = false;
                        if (gameMode == 4) {
                            raceWon = rank == 0;
                        } else if (gameMode == 1) {
                            raceWon = collected >= goals[0];
                        } else if (gameMode == 0) {
                            raceWon = rank <= 2;
                        } else if (gameMode == 3) {
                            // In mode 3 bonus seconds are added to the time once and then cleared.
                            raceTime = (int) (raceTime + bonusSeconds * 1000L);
                            bonusSeconds = 0L;
                            raceWon = rank < 3;
                        } else if (gameMode == 2) {
                            raceWon = rank < 3;
                        } else if (gameMode == 5) {
                            raceWon = rank < 3;
                        } else if (gameMode == 6) {
                            raceWon = crashCount < 6;
                        } else if (gameMode == 7) {
                            raceWon = stuntScore >= goals[2];
                        }
                        drawRaceOverlay();
                        if (raceWon) {
                            // The medal defaults to rank. Modes 1 and 7 take it from the three
                            // goal levels. Mode 6 gives 0 under 2 crashes, 1 under 4 and 2
                            // otherwise.
                            int medal = rank;
                            if (gameMode == 1) {
                                if (collected >= goals[2]) {
                                    medal = 0;
                                } else if (collected >= goals[1]) {
                                    medal = 1;
                                } else if (collected >= goals[0]) {
                                    medal = 2;
                                }
                            } else if (gameMode == 7) {
                                if (stuntScore >= goals[0]) {
                                    medal = 0;
                                } else if (stuntScore >= goals[1]) {
                                    medal = 1;
                                } else if (stuntScore >= goals[2]) {
                                    medal = 2;
                                }
                            } else if (gameMode == 6 && (medal = crashCount < 2 ? 0 : crashCount < 4 ? 1 : 2) > 2) {
                                medal = 2;
                            }
                            // Medal frames run backwards from 12: medal 0 draws frame 12 and medal
                            // 2 frame 10. Modes other than 0 and 5 also draw frame 90 + medal.
                            hudSprite.paintFrame(graphics, 10 + (2 - medal), 88, 113, 0);
                            if (gameMode == 4 || gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 1
                                    || gameMode == 6) {
                                hudSprite.paintFrame(graphics, medal + 90, 88, 148, 0);
                            }
                            if ((keysHeld[6] < 0 || keysHeld[15] < 0) && !DataReader.isSoundPlaying() && soundEnabled) {
                                DataReader.playSound(8);
                            }
                        }
                        if (raceWon) {
                            fonts[0].setPalette(0);
                            drawTextId(64, 0, 88, 50, 3);
                            // Two sprites slide in 15 pixels per frame from the left and right
                            // edges, counted from the first winning frame.
                            if (winAnimStart < 0) {
                                winAnimStart = frameCount;
                            }
                            sprites[41].paintFrame(graphics, 8, (frameCount - winAnimStart) * 15, 100, 0);
                            sprites[41].paintFrame(graphics, 10, 176 - (frameCount - winAnimStart) * 15, 100, 0);
                        }
                        // The first finished frame, with finishTimer still 0, starts the win or
                        // lose jingle when music is on.
                        if (finishTimer == 0L && musicEnabled) {
                            DataReader.playSound(raceWon ? 1 : 2);
                        }
                        if (finishTimer > 1000L) {
                            if (raceWon) {
                                if (frameCount % 16 < 8) {
                                    fonts[0].setPalette(0);
                                    drawOutlinedText(DataReader.getString(65), 0, 88, 170, 17);
                                }
                                // A win saves its result once for non-quick races. Modes 0, 3, 4,
                                // 5 and 7 keep the lowest time, mode 2 the highest time and mode 1
                                // the most collected; -1 means no record yet.
                                if (!quickRace && !resultsSaved) {
                                    byte recordCup = raceSettings[1];
                                    byte recordRace = raceSettings[2];
                                    if (gameMode != 0 && gameMode != 3 && gameMode != 5 && gameMode != 7 && gameMode != 4) {
                                        if (gameMode == 2) {
                                            if (raceRecords[recordCup][recordRace] == -1
                                                    || raceTime > raceRecords[recordCup][recordRace]) {
                                                raceRecords[recordCup][recordRace] = raceTime;
                                            }
                                        } else if (gameMode == 1 && (raceRecords[recordCup][recordRace] == -1
                                                || collected > raceRecords[recordCup][recordRace])) {
                                            raceRecords[recordCup][recordRace] = collected;
                                        }
                                    } else if (raceRecords[recordCup][recordRace] == -1
                                            || raceTime < raceRecords[recordCup][recordRace]) {
                                        raceRecords[recordCup][recordRace] = raceTime;
                                    }
                                    // Mode 4 pays double prize money, so a prize of 500 pays 1000,
                                    // and stores that amount in bonusTable[9][1].
                                    if (gameMode == 4) {
                                        points += RaceData.prizeMoney[raceSettings[3]] << 1;
                                        bonusTable[9][1] = RaceData.prizeMoney[raceSettings[3]] << 1;
                                    } else if (gameMode == 1) {
                                        // Modes 1 and 7 turn their score into rank 0, 1 or 2 so
                                        // the medal table can store it.
                                        if (collected >= goals[2]) {
                                            rank = 0;
                                        } else if (collected >= goals[1]) {
                                            rank = 1;
                                        } else if (collected >= goals[0]) {
                                            rank = 2;
                                        }
                                    } else if (gameMode == 0) {
                                        if (rank < 3) {}
                                    } else if (gameMode == 7) {
                                        if (stuntScore >= goals[0]) {
                                            rank = 0;
                                        } else if (stuntScore >= goals[1]) {
                                            rank = 1;
                                        } else if (stuntScore >= goals[2]) {
                                            rank = 2;
                                        }
                                    }
                                    statistics[16] = points;
                                    // The first win of a race counts toward racesCompleted. Later
                                    // wins keep only the better, lower rank.
                                    if (raceMedals[recordCup][recordRace] == -1) {
                                        racesCompleted++;
                                        raceMedals[recordCup][recordRace] = (byte) rank;
                                    } else if (raceMedals[recordCup][recordRace] > (byte) rank) {
                                        raceMedals[recordCup][recordRace] = (byte) rank;
                                    }
                                    // The total score is capped at 99999999 before totals are
                                    // updated and saved.
                                    if (totalScore > 99999999) {
                                        totalScore = 99999999;
                                    }
                                    updateTotals();
                                    syncSaveData();
                                    resultsSaved = true;
                                }
                                // The result stays until slot 15 or 6 is negative. Then the jingle
                                // is stopped, the win animation reset and cleanup 47 follows.
                                if (keyStates[15] >= 0 && keyStates[6] >= 0) {
                                    break;
                                }
                                if (DataReader.soundState[0] == 1) {
                                    DataReader.stopSound();
                                }
                                winAnimStart = -1;
                                setState(47);
                                break;
                            }
                            // A loss goes to the retry prompt 51 once the timer passes 1000.
                            setState(51);
                            break;
                        }
                        // The finish timer stops growing once the result is handled, because both
                        // outcomes leave the state first.
                        finishTimer += (long) deltaTime;
                    }
                    stateChanged = false;
                    if ((frameCount & 7) == 0) {}
                    break;
                }
            case 54:
                updateCrash();
                drawScene();
                drawHud();
                // When the crash timer runs out, clears effects and, for car types 0, 1 and 5
                // outside modes 2 and 3, resets traffic. It counts the crash and respawns through
                // the black screen 57 back to 53.
                if ((crashTimer -= deltaTime) <= 0) {
                    keyStates[15] = 0;
                    crashCounter = 0;
                    Car.clearEffects();
                    if ((carType == 1 || carType == 0 || carType == 5) && gameMode != 2 && gameMode != 3) {
                        Car.resetTraffic();
                    }
                    escort.active = false;
                    showHint = false;
                    crashCount++;
                    respawnDelay = 819;
                    setStateAfterLoading(57, 53);
                    // With raceSettings[4] set to 2, a crash ends the race instead of costing
                    // points.
                    if (raceSettings[4] == 2) {
                        endRace();
                        break;
                    }
                    // Otherwise half the points are lost, rounded down: 7 points lose 3. The loss
                    // is also logged in statistics 14 and 15.
                    int lost = points / 2;
                    points -= lost;
                    statistics[14] -= lost;
                    statistics[15]++;
                }
                break;
            case 56:
                {
                    // The intro clock runs only from step 3; earlier steps just set up. Every
                    // intro frame forces startTimer to 0 and the player's speed to 200.
                    if (introStep >= 3) {
                        introTimer += deltaTime;
                    }
                    Car.updateAll(deltaTime);
                    int hudFrame = -1;
                    int introSound = -1;
                    startTimer = 0;
                    player.speed = 200;
                    switch (introStep) {
                        case 0:
                            startTimer = 0;
                            introStep++;
                            cameraZoom = 1024;
                            break;
                        case 1:
                            if (!soundEnabled && musicEnabled) {
                                DataReader.stopSound();
                            }
                            introStep++;
                            break;
                        case 2:
                            introStep++;
                            introTimer = 0;
                            break;
                        // Camera fly-in over 6144 units (1.5 s): distance = 280 + (1 - progress)²
                        // × 800. Halfway, with progress 2048, the gap is 2048, squared >> 12 gives
                        // 1024, and 1024 * 800 >> 12 = 200, so the distance is 480.
                        case 3:
                            {
                                cameraDistance = 280;
                                int progress;
                                if ((progress = (introTimer << 12) / 6144) > 4096) {
                                    progress = 4096;
                                }
                                int remainingPart = 4096 - progress;
                                if ((cameraDistance += (remainingPart * remainingPart >> 12) * 800 >> 12) < 280) {
                                    cameraDistance = 280;
                                }
                                if (player.cameraMode != -1) {
                                    player.cameraMode = 0;
                                }
                                if (introTimer > 6144) {
                                    // With raceSettings[4] set to 3, the race ends right after the
                                    // fly-in.
                                    if (raceSettings[4] == 3) {
                                        endRace();
                                    }
                                    introTimer = 0;
                                    introStep++;
                                }
                                break;
                            }
                        case 4:
                            cameraDistance = 280;
                            // Fills the energy bar at half the step rate while introBarTimer,
                            // which also grows at half rate, stays under 3276. That takes about
                            // 1.6 seconds.
                            if (introBarTimer < 3276) {
                                if (energyShown < energyGain) {
                                    introTimer = 0;
                                    if ((energyShown += deltaTime >> 1) > energyGain) {
                                        energyShown = energyGain;
                                    }
                                    energyLoss = energyShown;
                                }
                                introBarTimer += deltaTime >> 1;
                                break;
                            }
                            // After a further 2867 units, about 0.7 s, modes 1, 2, 3 and 7 skip
                            // the countdown by jumping to step 15.
                            if (introTimer > 2867) {
                                introTimer = 0;
                                if (gameMode != 2 && gameMode != 3 && gameMode != 1 && gameMode != 7) {
                                    introStep++;
                                } else {
                                    introStep = 15;
                                }
                            }
                            break;
                        case 5:
                            introStep++;
                            break;
                        case 6:
                            // Each countdown beat shows hudFrame 10, 11 or 12 with sound 10 for
                            // about 0.7 s. Steps 6 and 10 add two when they expire, so steps 7 and
                            // 11 are never reached.
                            if (!introSoundPlayed) {
                                introSound = 10;
                                introSoundPlayed = true;
                            }
                            cameraDistance = 280;
                            hudFrame = 10;
                            if (introTimer > 2867) {
                                introTimer = 0;
                                introStep++;
                                introSoundPlayed = false;
                                hudFrame = 10;
                                introStep++;
                            }
                            break;
                        case 7:
                            hudFrame = 10;
                            introStep++;
                            break;
                        case 8:
                            hudFrame = 10;
                            introStep++;
                            break;
                        case 9:
                            introStep++;
                            break;
                        case 10:
                            cameraDistance = 280;
                            if (!introSoundPlayed) {
                                introSound = 10;
                                introSoundPlayed = true;
                            }
                            hudFrame = 11;
                            if (introTimer > 2867) {
                                introTimer = 0;
                                introStep++;
                                introSoundPlayed = false;
                                hudFrame = 11;
                                introStep++;
                            }
                            break;
                        case 11:
                            hudFrame = 11;
                            introStep++;
                            break;
                        case 12:
                            hudFrame = 11;
                            introStep++;
                            break;
                        case 13:
                            introStep++;
                            break;
                        case 14:
                            if (player.cameraMode != -1) {
                                player.cameraMode = 1;
                            }
                            if (!introSoundPlayed) {
                                introSound = 10;
                                introSoundPlayed = true;
                            }
                            hudFrame = 12;
                            if (introTimer > 2867) {
                                introSoundPlayed = false;
                                introTimer = 0;
                                introStep++;
                                hudFrame = -1;
                            }
                            break;
                        case 15:
                            hudFrame = 12;
                            introStep++;
                            break;
                        case 16:
                            hudFrame = 12;
                            introStep++;
                            break;
                        case 17:
                            introStep++;
                            break;
                        case 18:
                            // The last beat plays sound 11 instead of 10 and shows no HUD frame.
                            if (!introSoundPlayed) {
                                introSound = 11;
                                introSoundPlayed = true;
                            }
                            if (introTimer > 2867) {
                                introSoundPlayed = false;
                                introTimer = 0;
                                introStep++;
                                hudFrame = -1;
                            }
                            break;
                        case 19:
                            {
                                // The race starts: modes 4, 0 and 5 release the throttle and
                                // startTimer is set to 3000.
                                if (gameMode == 4 || gameMode == 0 || gameMode == 5) {
                                    player.throttle = 0;
                                }
                                startTimer = 3000;
                                int zoomDelta;
                                // If the revving raised the zoom by more than a third and at most
                                // two thirds of zoomBase, the player starts in camera mode 7 with
                                // animation 7.
                                if ((zoomDelta = cameraZoom - zoomBase) > zoomBase / 3 && zoomDelta <= (zoomBase << 1) / 3) {
                                    player.cameraMode = 7;
                                    player.setAnimation(7);
                                }
                                hudFrame = -1;
                                setState(53);
                                eventFlags |= 0x40000;
                                introStep++;
                                break;
                            }
                        default:
                            break;
                    }
                    // Modes 1, 2, 3 and 7 run the race update during the intro; these are also the
                    // modes that skip the countdown.
                    if (gameMode == 2 || gameMode == 3 || gameMode == 1 || gameMode == 7) {
                        updateRace(deltaTime);
                    }
                    drawScene();
                    drawHud();
                    drawRaceOverlay();
                    if (hudFrame != -1 && player.cameraMode != -1) {
                        hudSprite.paintFrame(graphics, hudFrame, 88, 110, 0);
                    }
                    // An intro sound first stops whatever plays, then starts if sound is on.
                    if (introSound != -1) {
                        DataReader.stopSound();
                        if (soundEnabled && !DataReader.isSoundPlaying()) {
                            DataReader.playSound(introSound);
                        }
                    }
                    // With no key slot 15, 11, 6 or 3 set, the zoom eases toward 1024. Each frame
                    // covers min(step × 3, 4096) / 4096 of the gap, so a 204 step closes 612/4096,
                    // about 15 %.
                    if (keyStates[15] <= 0 && keyStates[11] <= 0 && keyStates[6] <= 0 && keyStates[3] <= 0) {
                        cameraZoom += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1024 - cameraZoom) >> 12;
                        break;
                    }
                    // Pressing revs the player and eases the zoom toward 1792. Effect 18 plays
                    // only on a slot whose value is exactly 1.
                    if (keyStates[15] == 1 || keyStates[11] == 1 || keyStates[6] == 1 || keyStates[3] == 1) {
                        Car.playEffect(18, 4096, 10);
                    }
                    player.rev(deltaTime);
                    cameraZoom += Math.min(Math.max(deltaTime * 3, 0), 4096) * (1792 - cameraZoom) >> 12;
                    break;
                }
            case 57:
                graphics.setColor(0);
                setClip(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                // Respawns once respawnDelay drops below zero: the player is placed at its stored
                // lap, node and offset, then moved forward while the node's type bits are 0x8000.
                if ((respawnDelay -= deltaTime) < 0) {
                    player.placeAt(player.lap, player.node, player.offset, 0);
                    while ((trackNodes[player.node] & 0xf000) == 32768) {
                        player.advance(1024);
                    }
                    // Speed is kept, and the crash, air and damage flags are cleared so the car
                    // drives on at once.
                    respawnSpeed = player.speed;
                    player.crashed = false;
                    player.airborne = false;
                    player.airTime = 0;
                    Car.damageTimer = 0;
                    Car.targetCar = -1;
                    Car.resetAll();
                    // Outside modes 2, 3 and 7, an active follower is placed at the player's
                    // position with offset 5120 and all its motion is cleared.
                    if (gameMode != 2 && gameMode != 3 && gameMode != 7 && follower.active) {
                        follower.placeAt(player.lap, player.node, player.offset, 5120);
                        follower.throttle = 0;
                        follower.speed = 0;
                        follower.boost = 0;
                        follower.reset();
                    }
                    // In mode 4, a crash before lap 2 adds 30 penalty seconds and calls
                    // addPenalty(15).
                    if (gameMode == 4 && player.lap < 2) {
                        penaltySeconds += 30;
                        addPenalty(15);
                    }
                    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                        rival.active = false;
                    }
                    // Grants 16384 units, four seconds, of protection and clears keys so a held
                    // press does not carry over.
                    invulnerableTimer = 16384;
                    clearKeys();
                    if (tutorialMode) {
                        if (!DataReader.isSoundPlaying() && musicEnabled) {
                            DataReader.playSound(3);
                        }
                        setState(58);
                        break;
                    }
                    // Outside the tutorial, returns to the state queued by the crash, normally the
                    // race 53.
                    applyNextState();
                }
                break;
            case 58:
                // The tutorial holds the camera at 280 before step 8. Entering or resuming forces
                // the current text to draw again.
                if (tutorialStep < 8 || stateEntered) {
                    cameraDistance = 280;
                }
                if (stateEntered || wasHidden) {
                    tutorialRedraw = true;
                }
                switch (tutorialStep) {
                    // Text steps draw their message once and wait for slot 15, 18 or 6. Driving
                    // steps run the race for a set time. Some checks skip the reminder step that
                    // follows by adding 2, otherwise the reminder steps back to retry.
                    case 0:
                        if (tutorialRedraw) {
                            drawScene();
                            showTutorialText(124);
                            tutorialRedraw = false;
                        }
                        drawHud();
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 1:
                        if (tutorialRedraw) {
                            drawScene();
                            showTutorialText(125);
                            tutorialRedraw = false;
                        }
                        drawHud();
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 2:
                        updateTutorialRace();
                        // This driving step lasts 8 seconds of wall-clock time, measured with
                        // System.currentTimeMillis.
                        if (System.currentTimeMillis() - tutorialStepTime > 8000L) {
                            tutorialStep++;
                            tutorialRedraw = true;
                        }
                        break;
                    case 3:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(126);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 4:
                        updateTutorialRace();
                        if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                            tutorialStep++;
                            tutorialRedraw = true;
                        }
                        break;
                    case 5:
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 6:
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 7:
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 8:
                        updateTutorialRace();
                        if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                            tutorialStep++;
                        }
                        break;
                    case 9:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(132);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 10:
                        updateTutorialRace();
                        // Releasing the throttle within 5 seconds skips to step 12. Otherwise,
                        // after 5 seconds, step 11 shows a reminder and returns to step 10.
                        if (player.throttle == 0 && System.currentTimeMillis() - tutorialStepTime < 5000L) {
                            tutorialStep += 2;
                            break;
                        }
                        if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                            tutorialStep++;
                        }
                        break;
                    case 11:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(133);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep--;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 12:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(134);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 13:
                        updateTutorialRace();
                        if (System.currentTimeMillis() - tutorialStepTime > 7000L) {
                            tutorialStep++;
                        }
                        break;
                    case 14:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(135);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 15:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(136);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 16:
                        updateTutorialRace();
                        // Reaching 5000 ms on statistic 8 within 8 seconds skips to step 18.
                        // Otherwise reminder 17 sends the player back to step 16.
                        if (raceStats[8] >= 5000 && System.currentTimeMillis() - tutorialStepTime < 8000L) {
                            tutorialStep += 2;
                            break;
                        }
                        if (System.currentTimeMillis() - tutorialStepTime > 8000L) {
                            tutorialStep++;
                        }
                        break;
                    case 17:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(146);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep--;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 18:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(137);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 19:
                        tutorialStep++;
                        break;
                    case 20:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                        }
                        tutorialStep++;
                        break;
                    case 21:
                        updateTutorialRace();
                        if (System.currentTimeMillis() - tutorialStepTime > 7000L) {
                            tutorialStep++;
                        }
                        break;
                    case 22:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(140);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 23:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(141);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 24:
                        updateTutorialRace();
                        // A press within 5 seconds skips to step 26. If none comes, reminder 25
                        // repeats step 24.
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                                || System.currentTimeMillis() - tutorialStepTime >= 5000L) {
                            if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep += 2;
                        tutorialStepTime = System.currentTimeMillis();
                        break;
                    case 25:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(147);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep--;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 26:
                        updateTutorialRace();
                        if (System.currentTimeMillis() - tutorialStepTime > 5000L) {
                            tutorialStep++;
                        }
                        break;
                    case 27:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(142);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 28:
                        updateTutorialRace();
                        // Full energy, 4096, within 6 seconds skips to step 30. Otherwise reminder
                        // 29 repeats step 28.
                        if (energy == 4096 && System.currentTimeMillis() - tutorialStepTime < 6000L) {
                            tutorialStep += 2;
                            break;
                        }
                        if (System.currentTimeMillis() - tutorialStepTime > 6000L) {
                            tutorialStep++;
                        }
                        break;
                    case 29:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(142);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep--;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 30:
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 31:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(143);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 32:
                        updateTutorialRace();
                        // A press within 6 seconds skips to step 34. If none comes, reminder 33
                        // repeats step 32.
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0
                                || System.currentTimeMillis() - tutorialStepTime >= 6000L) {
                            if (System.currentTimeMillis() - tutorialStepTime > 6000L) {
                                tutorialStep++;
                            }
                            break;
                        }
                        tutorialStep += 2;
                        tutorialRedraw = true;
                        break;
                    case 33:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(143);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep--;
                        tutorialStepTime = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 34:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(144);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        tutorialStep++;
                        break;
                    case 35:
                        updateTutorialRace();
                        // Waits until the damage timer has run out before the last message.
                        if (Car.damageTimer <= 0) {
                            tutorialStep++;
                            tutorialRedraw = true;
                        }
                        break;
                    case 36:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(145);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        // Ends the tutorial as a finished race. Cleanup runs through 47 with 28 as
                        // the next state, and state 47 then starts the career.
                        raceFinished = true;
                        setStateAfterLoading(47, 28);
                        break;
                    case 37:
                        if (tutorialRedraw) {
                            drawScene();
                            drawHud();
                            showTutorialText(148);
                            tutorialRedraw = false;
                        }
                        if (keyStates[15] >= 0 && keyStates[18] >= 0 && keyStates[6] >= 0) {
                            break;
                        }
                        if (!DataReader.isSoundPlaying() && soundEnabled) {
                            DataReader.playSound(21);
                        }
                        raceFinished = true;
                        setState(47);
                        break;
                    default:
                        break;
                }
                break;
            case 59:
                updateLanguageMenu();
                break;
            case 60:
                updateTutorialMenu();
                break;
            case 61:
                // Tutorial offer: item 1 starts the tutorial race through 41, and the other choice
                // saves and opens the cup select 27 in challenge mode.
                if (handleConfirm(1)) {
                    if (menuCursor[1] == 1) {
                        tutorialMode = true;
                        fromMenu = true;
                        setState(41);
                        break;
                    }
                    fromMenu = true;
                    syncSaveData();
                    challengeMode = true;
                    setState(27);
                }
                break;
            case 62:
                updateModeSelect();
                break;
            case 63:
                // Reset notice: drawn into the buffer once. Slot 18 returns to the options screen.
                if (stateEntered || stateChanged) {
                    beginBufferDraw();
                    setClip(0, 0, 176, 220);
                    drawMenuBackground(false);
                    sprites[27].paintFrame(graphics, 53, 0, 0, 0);
                    fonts[1].setPalette(1);
                    drawTextId(126, 1, 5, 10, 6);
                    drawPanel(0, 65, 176, 125, 0);
                    fonts[1].setPalette(0);
                    drawTextId(206, 1, 88, 110, 3);
                    drawSoftKeys(null, DataReader.getString(1));
                    endBufferDraw();
                    stateChanged = false;
                    drawBuffer();
                }
                if (keyStates[18] < 0) {
                    if (soundEnabled && !DataReader.isSoundPlaying()) {
                        DataReader.playSound(8);
                    }
                    setState(20);
                }
                break;
            default:
                break;
        }
        // Counts finished updates. State 42's first frame returns before reaching it.
        tickCount++;
    }
}
