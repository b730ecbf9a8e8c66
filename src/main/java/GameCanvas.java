/*
 * Holds the game's shared state as static fields of a full-screen MIDP Canvas, and fills its fixed
 * lookup tables once when the class is loaded. Class initialization runs before the constructor
 * and before any static method is called. The constructor allocates the key buffers, calls
 * setState(1) and then resets the pending action fields. showNotify raises three flags whenever
 * the platform puts the canvas back on screen. pauseGame marks the game suspended, clears input and,
 * when SoundBank reports players, keeps or drops the sound to resume before stopping them all.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every field is static, so the constructor, the platform callbacks and the static pauseGame all
 * read and write the same single copy of this state, however many instances exist. The class also
 * implements Runnable, so an instance can be passed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] menuIds;
    /**
     * Differs from altMenuIds only in its first entry (123 here, 131 there); the other five ids
     * are the same and in the same order.
     */
    private static int[] mainMenuIds = new int[] { 123, 124, 125, 130, 147, 126 };
    private static int[] altMenuIds = new int[] { 131, 124, 125, 130, 147, 126 };
    private static int[] optionMenuIds;
    private static int[] pauseMenuIds;
    private static int[] raceOptionIds;
    private static int[] helpPageIds;
    private static int[] raceHelpPageIds;
    private static int[][] menuTree;
    private static byte[][] raceTypes;
    private static int[][] modeDefs;
    private static int[][] modeGoals;
    private static int[][] counterDefs;
    /**
     * Set in the static block to the row count of counterDefs, which is 10, and then used as the
     * size of counters, so it must be assigned before counters is allocated.
     */
    private static int counterCount;
    private static int[][][] stageGoals;
    static int[][] cupDefs;
    /**
     * Final and assigned once in the static block from the row count of cupDefs, giving 7. Both
     * raceStatus and the starting value of selectedCar depend on it.
     */
    static final int cupCount;
    /**
     * Final table of 11 rows with 7 ints each, assigned in the same expression that sets
     * carModelCount.
     */
    static final int[][] carModels;
    /**
     * Equals the row count of carModels, 11, and sizes both upgradeLevels and the outer
     * dimension of upgradeGrid.
     */
    private static int carModelCount;
    private static int[][] rankDefs;
    private static byte[][] raceCars;
    private static int[] themeColors;
    private static int[] coinRewards;
    private static int[] cheatKeys;
    private static boolean arrowsHidden;
    private static int lastKey;
    private static boolean careerRace;
    static Graphics graphics;
    private static long lastFrameTime;
    /**
     * Allocated with 20 entries in the constructor, like liveKeyBuffer, so both stay null until a
     * GameCanvas has been built.
     */
    static byte[] keyBuffer;
    private static byte[] liveKeyBuffer;
    private static byte[] portalKeyCommands;
    // Read by run's loop while another thread pauses and resumes: volatile, or the loop may
    // never see it cleared.
    static volatile boolean suspended;
    private static long paintTime;
    private static boolean runStarted;
    static int tickCount;
    static int frameDelta;
    private static long lastPaintTime;
    static long elapsedTime;
    static int screenId;
    private static int prevState;
    private static int nextState;
    private static int resumeState;
    private static byte subState;
    static boolean redrawPending;
    private static boolean resumePending;
    private static boolean justResumed;
    private static boolean repaintAll;
    private static boolean stateChanged;
    private static int timeStep;
    private static Graphics backBuffer;
    private static Image backgroundImage;
    private static boolean screenDirty;
    private static boolean canLeave;
    private static Graphics savedGraphics;
    private static int textLanguage;
    private static int languageId;
    private static int splashTime;
    private static Image logoImage;
    private static Image splashImage;
    private static Sprite dialogBox;
    private static Sprite menuLayer;
    private static Sprite[] iconSprites;
    private static byte[] loadingText;
    private static boolean initialized;
    private static int[] cursors;
    private static boolean animating;
    private static boolean allowInput;
    private static boolean[] dirty;
    private static int[] menuStack;
    private static int menuDepth;
    private static int menuNode;
    static byte[] raceSettings;
    static int gameMode;
    static int[] checkpointTimes;
    private static boolean raceWon;
    static boolean raceFinished;
    static int[] statValues;
    private static String creditsText;
    private static String appVersion;
    private static int creditsLinePos;
    private static int creditsTextId;
    private static int creditsScroll;
    private static boolean quickRace;
    private static int quickRaceCup;
    private static int[] categoryNameIds;
    private static int[] categoryIconFrames;
    private static byte[] partCounts;
    private static int[][] partNameIds;
    private static byte[][] dataRowsB;
    private static byte[][][] costTable;
    private static byte[] statWeights;
    private static int[] carStats;
    private static int[] previewStats;
    private static byte[][] carParts;
    private static byte[] previewParts;
    private static int[][] rowLimits;
    private static int[][] carColors;
    private static byte[] carExtraSpriteIds;
    private static short[][] carBaseStats;
    private static int[] labelWidths;
    private static byte menuItemCount;
    private static int firstVisibleItem;
    private static int visibleItemCount;
    private static boolean bottomItemSelected;
    private static boolean leftItemSelected;
    private static byte extraItemCursor;
    private static int[] bestScores;
    private static boolean metricUnits;
    private static boolean volumeOn;
    static boolean soundEnabled;
    static boolean musicEnabled;
    private static int tabCount;
    private static int slideStartTick;
    private static int completionPercent;
    private static int[] statCounts;
    private static byte[][] raceMedals;
    private static byte[][][] raceObjectivesMet;
    private static byte[] objectivesMet;
    private static int[][] raceRecords;
    private static int coins;
    private static int coinsSpent;
    private static int pursuitLevel;
    static int raceEarnings;
    static int energy;
    static int energyScale;
    private static int eventFlashTimer;
    private static int eventTextId;
    private static long finishTimer;
    static int eventFlags;
    private static int energyShown;
    private static int energyGain;
    private static int energyLoss;
    private static int prevGoldAmount;
    private static int revLevel;
    private static int revBase;
    static Sprite[] sprites;
    private static int[] pixelBuffer;
    private static byte[][] scaledOffsets;
    private static Image[][] scaledFrames;
    private static int floatingScoreSlot;
    private static int[] floatingScoreIds;
    private static int[] floatingScoreFades;
    private static boolean[] floatingScoreBonus;
    private static int comboPoints;
    private static int comboTimer;
    private static int comboHits;
    static int respawnDelay;
    private static Sprite[] fonts;
    static Sprite focusLayer;
    private static int takedowns;
    private static int slowMotionTimer;
    private static boolean slowMotion;
    private static short[] charMap;
    private static short[][] fontMetrics;
    private static byte[] hintText;
    private static String[] labelTexts;
    private static Sprite bonusSprite;
    private static int stage;
    private static int loadIndex;
    static int focalLength;
    private static int cameraElevation;
    static int cameraOffset;
    private static int cameraCurve;
    private static int cameraSlope;
    private static int cameraSegment;
    static int cameraSegmentPos;
    private static int cameraLateral;
    private static int cameraLift;
    static int curveSum;
    static int hillSum;
    static int cameraBlendTimer;
    static int horizonY;
    private static int selectedCup;
    private static int selectedRace;
    private static int[] trackMetrics;
    private static int[] roadTexturePixels;
    private static Image roadTextureImage;
    private static Sprite hud;
    private static int backdropX;
    private static int backdropBaseY;
    private static int backdropY;
    private static int backdropParallax;
    private static int cameraPitch;
    private static int cellHeight;
    private static int borderColor;
    private static int horizonColor;
    private static int fogColor;
    private static int fogStart;
    private static Image[] roadStrips;
    private static int groundColorEven;
    private static int groundColorOdd;
    static int roadHalfWidth;
    static int roadMargin;
    private static int speedLineColor;
    private static int speedLineAltColor;
    private static int backgroundColor;
    private static int fillColor;
    static byte laneCount;
    private static short[] stripLaneWidths;
    static int laneWidth;
    static int firstLaneX;
    static int openLaneCount;
    static int laneMask;
    static int trackLength;
    static int[] segmentCurves;
    static int[] segmentHills;
    static byte[] segmentFlags;
    static int rivalCount;
    static boolean trafficEnabled;
    static int trafficInterval;
    private static int modelCount;
    private static byte[] modelRecordCounts;
    private static short[][][] modelRecords;
    static short[][] barrierSpans;
    private static int slopeCount;
    private static int[] slopeWidths;
    private static int[][] slopeColors;
    private static byte[] slopeSides;
    static short[][] objectSprites;
    static short[][] objectHitSprites;
    static int[] objectHeights;
    static int[] objectWidths;
    private static int decorationCount;
    static byte[] decorationObjects;
    static short[] decorationX;
    static short[] segmentEvents;
    static byte[] segmentScenery;
    private static int[] segTrackIndex;
    static int[] segX;
    static int[] segDepth;
    static int[] segHeight;
    static int[] segStepX;
    static int[] segStepDepth;
    static int[] segStepHeight;
    private static int[] segScale;
    private static int[] segClipBottom;
    private static int[] segClipLeft;
    private static int[] segClipWidth;
    private static short[] frontSpriteCounts;
    private static Car[][] frontSprites;
    private static short[] backSpriteCounts;
    private static Car[][] backSprites;
    private static int clipBottom;
    static int[] segScreenX;
    private static int[] segScreenY;
    static int[] segScreenWidth;
    private static int buildingOffset;
    private static int buildingFrontShade;
    private static int buildingDarkShade;
    private static int buildingLightShade;
    private static int buildingCount;
    private static int[] buildingColors;
    private static short[] buildingWidths;
    private static short[] buildingHeights;
    private static int towerColorEven;
    private static int towerColorOdd;
    private static int towerEndColor;
    private static int towerPillarWidth;
    private static int towerBeamHeight;
    private static int towerBeamBottom;
    private static int wallColorEven;
    private static int wallColorOdd;
    private static int[] camXTable;
    private static int[] camYTable;
    private static int[] camZTable;
    private static int rivalSpriteSlot;
    private static int playerSpriteSlot;
    static Car player;
    static Car trafficCar;
    static boolean trafficSpawning;
    static int trafficTimer;
    static Car chaserCar;
    static int chaserTime;
    static Car helicopter;
    static Car rivalCar;
    static Car obstacleCar;
    private static Car secondObstacleCar;
    static Car[] pickups;
    static int rank;
    static int raceTime;
    private static String message;
    private static int inputCursor;
    static long penaltySeconds;
    static int[] counters;
    private static boolean dirtyFlag;
    static int pickupsCollected;
    private static int introTimer;
    private static int introStep;
    private static boolean beatStarted;
    private static int introBarTimer;
    private static int startTimer;
    static boolean busted;
    private static int bustTimer;
    private static int rivalHeadStart;
    static int lapCount;
    private static boolean bossSpawned;
    private static int[][] speedLines;
    private static int speedLineShift;
    private static int cheatStep;
    private static boolean cheatMode;
    private static int cheatTrack;
    static int frameCounter;
    static boolean driftAllowed;
    private static boolean lockInput;
    private static boolean firstMenuLoad;
    private static int[] infoPageFrames;
    private static int completionState;
    private static boolean fullRepaint;
    private static boolean resultSaved;
    private static boolean tutorialOffered;
    static boolean tutorialRace;
    static int tutorialStep;
    private static boolean tutorialRedraw;
    private static long tutorialStepStart;
    private static boolean gameStarted;
    private static int crashCount;
    private static boolean menuChanged;
    private static int[] bonusPercent;
    private static int[] clipPieces;
    private static int clipPieceCount;
    private static int textScrollY;
    private static int textScrollDelay;
    private static int lineCount;
    /**
     * Final, 16 strictly ascending values assigned in the static block, from 5 up to 50000.
     */
    static final int[] rewardAmounts;
    private static int lastPursuitLevel;
    private static int chaserTimer;
    private static int obstacleTimer;
    private static int helicopterTriggers;
    private static int[] charCodes;
    public static int trackId;
    private static boolean[] spritesNeeded;
    private static int shakeDuration;
    private static int shakeTimeLeft;
    private static int shakeDirX;
    private static int shakeDirY;
    private static int shakeSign;
    private static int shakeAmplitude;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int[] boostLines;
    private static int[][] boostLineSets;
    private static boolean fromMainMenu;
    private static int scrollPixels;
    private static int[] badgeX;
    private static int bonusTotal;
    private static boolean checkoutOpen;
    private static int scrollOffset;
    private static boolean customRace;
    private static int customMode;
    private static int customLocation;
    private static int inputDelta;
    private static int modeRowSlide;
    private static int menuSlideX;
    private static int locationRowSlide;
    private static int thirdRowSlide;
    private static boolean unlockListRedraw;
    private static int arrowState;
    private static int[] levelThresholds;
    private static int[][] medalPoints;
    private static int[][] medalPrizes;
    private static int[][] mode4Rewards;
    private static int[][] raceLevelScores;
    private static int[] carUnlockCups;
    private static byte[][] raceStatus;
    private static byte[] upgradeLevels;
    private static byte[][][] upgradeGrid;
    private static int[][] unlockLists;
    private static int unlockListKind;
    private static int unlockListIndex;
    private static int progressPoints;
    private static int pointsGained;
    private static int[][] resultCounters;
    private static boolean countersFilled;
    private static short[] scriptCodes;
    private static short[] speakerRecords;
    private static short[] scriptArgsB;
    private static short[] scriptArgsC;
    private static short[] finalRaceStats;
    private static short[][] finalRaceUnlocks;
    private static short[][][] finalRaceScripts;
    private static short[] raceStats;
    private static short[][] raceUnlocks;
    private static short[][][] raceScripts;
    private static int raceRecord;
    private static int scriptLayer;
    private static int selectedCar;
    private static int currentOpcode;
    private static int scriptPointer;
    private static short[] speakerIds;
    private static int lineTextId;
    private static int speakerNameId;
    private static boolean scriptFinished;
    private static short[] scriptCode;
    private static boolean scriptAdvancing;
    private static long lineTimeLeft;
    private static long lineDuration;
    private static boolean autoAdvance;
    private static boolean regularRace;

    static {
        int[] extraMenuIds = new int[] { 123, 124, 125, 130, 126, 134, 127 };
        int[] extraMenuIdsAlt = new int[] { 123, 124, 125, 126, 134, 335, 127 };
        // optionMenuIds, pauseMenuIds and raceOptionIds are plain id lists of 6, 7 and 3 entries that are
        // read by position.
        optionMenuIds = new int[] { 17, 16, 26, 127, 128, 27 };
        pauseMenuIds = new int[] { 5, 4, 9, 7, 6, 10, 11 };
        raceOptionIds = new int[] { 14, 13, 18 };
        // helpPageIds and raceHelpPageIds both hold 15 entries, so the same index is valid in either
        // array.
        helpPageIds = new int[] { 268, 269, 270, 271, 272, 273, 274, 275, 277, 283, 281, 279, 285, 287, 289 };
        raceHelpPageIds = new int[] { 24, 25, 26, 27, 28, 29, 30, 31, 33, 39, 41, 37, 35, 43, 45 };
        // 32 rows of unequal length, from 1 to 11 entries each. Several rows contain -1, so any
        // code that walks a row must cope with that value as well as with rows that have only a
        // first element.
        menuTree = new int[][] {
            { 18, 10, 1, 7, 3, 12, 22, 16, 9, 13 },
            { 30, 2, 1, 12, 17 },
            { 33, 2, 1, -1 },
            { 27, 2, 1, 4 },
            { 28, 2, 1, 12, 24 },
            { 34, 2, 1, 6, 12 },
            { 45 },
            { 41 },
            { 0 },
            { 20, 2, 1 },
            { 21, 2, 10 },
            { 22, 2, 10 },
            { 29, 2, 1, 17, 21, 0 },
            { 19, 10, 1, -1, 8 },
            { 23, 2, 1, 15 },
            { 24, 2, 1, 12, 17, 21 },
            { 25, 2, 10 },
            { 31, 2, 10, 18, 3 },
            { 32, 2, 10, -1 },
            { 35, 2, 10, 6 },
            { 42, 10, 10, 3 },
            { 43, 10, 10 },
            { 59, 2, 1, 7, 7, 7, 7, 7, 7, 7, 7 },
            { 61, 10, 10 },
            { 62, 10, 10 },
            { 63, 10, 1, 9 },
            { 4, 10, 10, 25 },
            { 6, 10, 10, 0 },
            { 18, 10, 1, 7, 20, 1, 9, 23, 10, 13 },
            { 11, 10, 1, 0 },
            { 10, 10, 1, 27 },
            { 18, 10, 1, 7, 20, 1, 16, 23, 28, 9, 13 }
        };
        int[] scoreSteps = new int[] { 0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000 };
        int[] timeBonuses = new int[] { 8000, 4000, 2000 };
        // Prize money of a race, by raceSettings[3].
        coinRewards = new int[] { 5000, 10000, 25000 };
        // Seven rows of five bytes, each value between 0 and 5.
        raceTypes = new byte[][] {
            { 0, 0, 3, 0, 0 },
            { 2, 1, 1, 1, 1 },
            { 4, 5, 4, 5, 1 },
            { 0, 3, 4, 5, 0 },
            { 5, 1, 2, 3, 3 },
            { 0, 0, 0, 0, 0 },
            { 4, 1, 3, 0, 0 }
        };
        // Eight rows of three ints. Every value in the third column (275 to 289) also appears in
        // helpPageIds.
        modeDefs = new int[][] {
            { 189, 10, 275 },
            { 190, 8, 277 },
            { 193, 5, 279 },
            { 191, 7, 281 },
            { 194, 11, 283 },
            { 195, 61, 285 },
            { 196, 63, 287 },
            { 197, 62, 289 }
        };
        // Eight rows of four ints, the same row count as modeDefs, so a row index that is valid
        // for one table is valid for the other.
        modeGoals = new int[][] {
            { 0, 0, 0, 0 },
            { 4, 5, 6, 180 },
            { 10000, 15000, 20000, 100000 },
            { 140000, 145000, 155000, 0 },
            { 0, 0, 0, 0 },
            { 30000, 60000, 120000, 0 },
            { 0, 0, 0, 0 },
            { 10, 8, 6, 180000 }
        };
        // counterDefs has 10 rows; the last repeats the first, {0, 531, 114}. In every row the
        // second column is exactly 417 more than the third, for example 528 − 111 = 417. Assigning
        // counterCount from the table's length here, ahead of the counters allocation further down,
        // keeps the two sizes in step.
        counterCount = (counterDefs = new int[][] {
            { 0, 531, 114 },
            { 1, 528, 111 },
            { 2, 529, 112 },
            { 3, 530, 113 },
            { 4, 532, 115 },
            { 5, 537, 120 },
            { 6, 538, 121 },
            { 7, 534, 117 },
            { 8, 536, 119 },
            { 0, 531, 114 }
        }).length;
        // Seven groups, each holding five goals of four ints, indexed as
        // stageGoals[group][goal][field].
        stageGoals = new int[][][] {
            {
                { 6, 0, 3, 3 },
                { 3, 7, 6, 2 },
                { 8, 7, 12, 2 },
                { 2, 5, 6, 230 },
                { 1, 7, 15, 3 }
            },
            {
                { 6, 0, 2, 4 },
                { 8, 2, 12, 8 },
                { 7, 8, 2, 14 },
                { 7, 4, 2, 2 },
                { 3, 5, 8, 250 }
            },
            {
                { 8, 7, 14, 2 },
                { 8, 7, 16, 3 },
                { 1, 5, 15, 280 },
                { 8, 7, 18, 3 },
                { 6, 2, 2, 10 }
            },
            {
                { 0, 8, 5, 20 },
                { 5, 2, 300, 10 },
                { 5, 1, 300, 10 },
                { 1, 8, 12, 30 },
                { 8, 0, 24, 3 }
            },
            {
                { 5, 1, 300, 12 },
                { 8, 7, 20, 3 },
                { 8, 0, 24, 5 },
                { 4, 8, 2, 20 },
                { 0, 7, 4, 3 }
            },
            {
                { 1, 8, 8, 20 },
                { 6, 7, 3, 2 },
                { 6, 7, 3, 3 },
                { 7, 4, 3, 1 },
                { 5, 1, 350, 10 }
            },
            {
                { 5, 1, 300, 10 },
                { 6, 1, 1, 10 },
                { 7, 0, 3, 4 },
                { 7, 8, 4, 28 },
                { 5, 7, 350, 3 }
            }
        };
        // cupCount becomes 7, the number of rows. The third column is -1 in every row.
        cupCount = (cupDefs = new int[][] {
            { 3, 175, -1, 167, 3 },
            { 1, 173, -1, 168, 6 },
            { 4, 176, -1, 169, 4 },
            { 0, 172, -1, 170, 5 },
            { 0, 178, -1, 170, 5 },
            { 5, 180, -1, 542, 4 },
            { 2, 174, -1, 543, 7 }
        }).length;
        // carModelCount becomes 11. In every row the second column is 0 and the third column equals 30
        // plus the first; for example, the row that starts with 8 has 38. The first column uses
        // each value from 0 to 10 exactly once.
        carModelCount = (carModels = new int[][] {
            { 0, 0, 30, 504, 35, 2, 0 },
            { 2, 0, 32, 505, 33, 2, 105000 },
            { 4, 0, 34, 506, 39, 0, 10000 },
            { 3, 0, 33, 507, -1, 0, 25000 },
            { 8, 0, 38, 541, -1, 0, 25000 },
            { 5, 0, 35, 502, 34, 0, 75000 },
            { 1, 0, 31, 503, 37, 0, 115000 },
            { 6, 0, 36, 539, -1, 0, 125000 },
            { 7, 0, 37, 540, -1, 0, 130000 },
            { 10, 0, 40, 509, -1, 0, 200000 },
            { 9, 0, 39, 508, -1, 0, 210000 }
        }).length;
        // Nine rows of three ints. Only the first and last rows hold -1 in the second column.
        rankDefs = new int[][] {
            { 313, -1, 0 },
            { 314, 2, 1 },
            { 315, 4, 3 },
            { 316, 6, 5 },
            { 317, 8, 7 },
            { 318, 10, 9 },
            { 319, 12, 11 },
            { 320, 15, 14 },
            { 321, -1, 13 }
        };
        // Seven rows of five bytes, the same shape as raceTypes, with values between 0 and 8.
        raceCars = new byte[][] {
            { 0, 0, 1, 1, 0 },
            { 2, 2, 3, 2, 3 },
            { 4, 5, 4, 5, 3 },
            { 5, 6, 4, 5, 5 },
            { 0, 3, 5, 6, 6 },
            { 0, 7, 7, 7, 0 },
            { 4, 2, 8, 7, 8 }
        };
        // Seven values, each of which fits in 24 bits, the packed RGB form that MIDP
        // Graphics.setColor(int) accepts. The fourth and fifth entries are equal.
        themeColors = new int[] { 8448248, 12905726, 10317205, 13237759, 13237759, 16753813, 12117216 };
        // Nine entries, all even, from 2 to 16.
        cheatKeys = new int[] { 8, 10, 2, 4, 4, 10, 8, 2, 16 };
        // Most of the resets in this run match the JVM defaults for their types. The exceptions
        // are screenDirty, firstMenuLoad and fullRepaint, which start as true, and slideStartTick, which starts at
        // -1.
        graphics = null;
        suspended = false;
        runStarted = false;
        tickCount = 0;
        frameDelta = 0;
        lastPaintTime = 0L;
        elapsedTime = 0L;
        screenDirty = true;
        canLeave = false;
        savedGraphics = null;
        languageId = 0;
        // Fixed at five slots and never resized here.
        checkpointTimes = new int[5];
        bottomItemSelected = false;
        leftItemSelected = false;
        extraItemCursor = 0;
        // Starts at -1 rather than 0, so a fresh state can be told apart from a cursor sitting on
        // the first column.
        slideStartTick = -1;
        objectivesMet = new byte[2];
        labelTexts = new String[2];
        // One counter per counterDefs row (10), sized through counterCount. This allocation only
        // works because counterCount was assigned earlier in this block.
        counters = new int[counterCount];
        dirtyFlag = false;
        pickupsCollected = 0;
        beatStarted = false;
        // Five pairs of ints, all starting at zero.
        speedLines = new int[5][2];
        speedLineShift = 0;
        cheatTrack = 0;
        lockInput = false;
        firstMenuLoad = true;
        // A permutation of 0 to 9: each value appears exactly once, so any index from 0 to 9 maps
        // to a distinct index in the same range.
        infoPageFrames = new int[] { 0, 5, 8, 3, 4, 7, 1, 2, 6, 9 };
        fullRepaint = true;
        resultSaved = false;
        tutorialOffered = false;
        tutorialRace = false;
        tutorialStep = 0;
        tutorialRedraw = false;
        gameStarted = false;
        menuChanged = false;
        // 54 ints, all starting at zero.
        clipPieces = new int[54];
        rewardAmounts = new int[] { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };
        helicopterTriggers = 0;
        // Unicode code points of the characters the bitmap font can draw
        charCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60, 62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 176, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225, 194, 226, 195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236, 205, 237, 206, 238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249, 218, 250, 219, 251, 220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280, 281, 262, 263, 321, 322, 323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283, 327, 328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076, 1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052, 1084, 1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092, 1061, 1093, 1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069, 1101, 1070, 1102, 1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211 };
        trackId = 0;
        spritesNeeded = null;
        screenOffsetX = 0;
        screenOffsetY = 0;
        // 27 values, which read as nine groups of three; every third value from the second onward
        // is -20 or -24.
        boostLines = new int[] { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15 };
        // Eight rows of ascending indices, with values from 0 to 8.
        boostLineSets = new int[][] {
            { 2, 5, 7, 8 },
            { 3, 4 },
            { 0, 6 },
            { 5, 8 },
            { 1, 2 },
            { 0, 8 },
            { 4, 5, 7, 8 },
            { 0, 1, 2, 3, 6 }
        };
        fromMainMenu = false;
        // One badge per garage menu row (MenuData.labels).
        badgeX = new int[MenuData.labels.length];
        bonusTotal = 0;
        checkoutOpen = false;
        customRace = false;
        modeRowSlide = 0;
        menuSlideX = 0;
        locationRowSlide = 0;
        thirdRowSlide = 0;
        unlockListRedraw = false;
        arrowState = 0;
        // 30 strictly ascending values from 0 to 2000. Each value in raceLevelScores is taken from this
        // list.
        levelThresholds = new int[] { 0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000 };
        int[] levelSteps = new int[] { 5, 10, 16, 22, 30 };
        // Ten rows, the same count as counterDefs. Each row of three values is descending, and rows
        // 5 to 9 are identical.
        medalPoints = new int[][] {
            { 30, 20, 10 },
            { 80, 60, 40 },
            { 40, 30, 20 },
            { 60, 40, 20 },
            { 50, 30, 20 },
            { 100, 80, 60 },
            { 100, 80, 60 },
            { 100, 80, 60 },
            { 100, 80, 60 },
            { 100, 80, 60 }
        };
        // Same shape as medalPoints, with ten descending triples; rows 5 to 9 are identical here
        // too.
        medalPrizes = new int[][] {
            { 45000, 30000, 15000 },
            { 120000, 90000, 60000 },
            { 60000, 45000, 30000 },
            { 90000, 60000, 30000 },
            { 50000, 30000, 20000 },
            { 200000, 150000, 90000 },
            { 200000, 150000, 90000 },
            { 200000, 150000, 90000 },
            { 200000, 150000, 90000 },
            { 200000, 150000, 90000 }
        };
        // Ten pairs. The first value steps through 60, 80 and 100 while the second steps through
        // 90000, 150000 and 200000, and both change at the same rows.
        mode4Rewards = new int[][] {
            { 60, 90000 },
            { 60, 90000 },
            { 80, 150000 },
            { 80, 150000 },
            { 80, 150000 },
            { 100, 200000 },
            { 100, 200000 },
            { 100, 200000 },
            { 100, 200000 },
            { 100, 200000 }
        };
        int[][] stepRewards = new int[][] {
            { 20, 30000 },
            { 20, 30000 },
            { 30, 45000 },
            { 0, 0 },
            { 30, 45000 },
            { 40, 60000 },
            { 40, 60000 },
            { 40, 60000 },
            { 40, 60000 },
            { 40, 60000 }
        };
        // Ten rows of five ascending values, each one also present in levelThresholds. For
        // example, row 0 (0, 10, 30, 100, 240) picks the 1st, 2nd, 3rd, 6th and 11th thresholds.
        // Rows 5 to 9 are identical.
        raceLevelScores = new int[][] {
            { 0, 10, 30, 100, 240 },
            { 220, 360, 530, 800, 1000 },
            { 50, 60, 190, 330, 440 },
            { 420, 560, 730, 1200, 1600 },
            { 125, 140, 300, 500, 620 },
            { 700, 900, 1400, 1800, 2000 },
            { 700, 900, 1400, 1800, 2000 },
            { 700, 900, 1400, 1800, 2000 },
            { 700, 900, 1400, 1800, 2000 },
            { 700, 900, 1400, 1800, 2000 }
        };
        // Eleven entries, the same as the row count of carModels, with values that never
        // decrease from 0 to 6.
        carUnlockCups = new int[] { 0, 0, 0, 0, 1, 1, 2, 4, 5, 6, 6 };
        // Depends on cupCount (7), which was assigned above, giving a 7 by 5 byte grid.
        raceStatus = new byte[cupCount][5];
        // upgradeLevels and upgradeGrid are sized from carModelCount (11), so these lines must stay
        // after the carModels assignment.
        upgradeLevels = new byte[carModelCount];
        upgradeGrid = new byte[carModelCount][8][4];
        raceRecord = 0;
        scriptLayer = 0;
        // Starts at cupCount, one past the last cupDefs row index (0 to 6), so it points at no car
        // until something assigns it.
        selectedCar = cupCount;
        // The -1 starting values for currentOpcode, lineTextId and speakerNameId mark them as
        // holding no selection yet, since -1 is never a valid array index.
        currentOpcode = -1;
        scriptPointer = 0;
        lineTextId = -1;
        speakerNameId = -1;
    }

    /**
     * Package-private constructor that builds the input buffers, sets the starting state and fixes
     * the action fields before switching the canvas to full-screen mode. Because all the fields it
     * touches are static, building a second instance replaces the key buffers and resets these
     * fields again.
     */
    GameCanvas() {
        // keyBuffer and liveKeyBuffer have the same length, 20, so a position in one always
        // matches the same position in the other.
        keyBuffer = new byte[20];
        liveKeyBuffer = new byte[20];
        // These assignments run after setState(1), so prevState, nextState and resumeState end
        // up at -1, and subState at 0, whatever that call left in them.
        setState(1);
        prevState = -1;
        nextState = -1;
        resumeState = -1;
        subState = 0;
        // This is the only place in the shown code where redrawPending is set, and every new instance
        // turns it back on.
        redrawPending = true;
        // Canvas.setFullScreenMode(true) asks the device to let the canvas cover the area normally
        // used for the title and soft-key labels, which can change the width and height the canvas
        // reports.
        setFullScreenMode(true);
    }

    /**
     * The platform calls this when the canvas leaves the screen. The body is empty, so no flag or
     * timer changes at that point.
     */
    public final void hideNotify() {
    }

    /**
     * The platform calls this each time the canvas becomes visible again. Setting screenDirty, fullRepaint
     * and repaintAll together lets later code treat the screen contents as stale after being
     * covered.
     */
    public final void showNotify() {
        screenDirty = true;
        fullRepaint = true;
        repaintAll = true;
    }

    /**
     * Marks the game suspended, resets input state and then prepares SoundBank's sound to resume. Because any
     * exception from the SoundBank calls is caught and dropped, this method always returns
     * normally, with suspended already true.
     */
    static void pauseGame() {
        suspended = true;
        // lastKey is set to 2 before clearKeys runs, so whatever clearKeys does to the key state,
        // lastKey starts from 2.
        lastKey = 2;
        clearKeys();

        // When SoundBank.hasPlayers() returns false, none of the sound calls run and nothing is stopped
        // happens.
        try {
            if (SoundBank.hasPlayers()) {
                // Branches on the first slot value. For example, a value of 5 is below 8, so
                // keepResumeSound runs; a value of 8 or more goes to dropResumeSound.
                if (SoundBank.soundState[0] < 8) {
                    SoundBank.keepResumeSound();
                } else {
                    SoundBank.dropResumeSound();
                }
                // Runs after either branch, so keeping and dropping both end with stopForPause before
                // pauseGame returns.
                SoundBank.stopForPause();
            }
        } catch (Exception e) {
        }
    }

    /*
     * Runs a canvas game loop and provides the low-level drawing and text helpers it uses. A thread in
     * run() keeps requesting repaints and holds each frame to at least 66 ms. Each paint() measures
     * the frame time, stores the frame's Graphics in the static graphics field, calls updateState,
     * and then publishes and ages the key counters that keyPressed and keyReleased maintain. State
     * changes go through the setState family, and stopGame ends the loop by making screenId negative.
     * The other helpers build pre-scaled sprite images, clip and fill triangles, wrap text to a width,
     * and draw or measure text with the fonts in the fonts array.
     */

    /**
     * Prepares a (re)start. Both timestamps come from one clock reading, so the first frameDelta
     * afterwards is close to zero. Data is loaded below state 49; at 53 and above, the store is
     * opened and closed only if data is already loaded. Any failure is swallowed so the start
     * always completes, and clearing suspended last lets run and paint resume frame work.
     */
    static void resumeGame() {
        redrawPending = true;
        resumePending = true;
        clearKeys();
        lastFrameTime = lastPaintTime = System.currentTimeMillis();
        try {
            if (screenId < 49) {
                SoundBank.resumeSound();
            } else if (screenId >= 53 && SoundBank.hasResumeSound()) {
                SoundBank.prepareResumeSound();
                SoundBank.cancelResumeSound();
            }
        } catch (Exception e) {
        }

        suspended = false;
    }

    /**
     * The run loop notices this at its next condition check and then destroys the app.
     */
    static void stopGame() {
        screenId = -1;
    }

    public final void run() {
        try {
            setCommandListener(null);
            runStarted = true;

            // While suspended is true, the loop keeps checking without painting until suspended is cleared
            // or screenId turns negative.
            while(screenId >= 0) {
                if (!suspended) {
                    // Frame pacing counts from before the repaint. For example, a paint taking 20
                    // ms is followed by about 46 ms of yielding, while a paint taking 100 ms gets
                    // no wait.
                    lastFrameTime = System.currentTimeMillis();
                    repaint();
                    serviceRepaints();

                    // hold each frame for at least 66 ms
                    while(System.currentTimeMillis() - lastFrameTime < 66L) {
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
        GloftFAF6.app.destroyApp(true);
    }

    public final void paint(Graphics g) {
        try {
            // Runs on every paint, with failures ignored.
            SoundBank.resumeSound();
        } catch (Exception e) {
        }

        // Frame work happens only after run has started and while suspended is false; otherwise
        // nothing is drawn.
        if (runStarted && !suspended) {
            justResumed = resumePending;
            resumePending = false;
            // For example, a previous frame at time 1000 and a current time of 1070 give
            // frameDelta 70. A five-second stall is capped to 819, which keeps time-based movement
            // bounded.
            frameDelta = (int)((paintTime = System.currentTimeMillis()) - lastPaintTime);
            lastPaintTime = paintTime;
            if (frameDelta > 819) {
                frameDelta = 819;
            }

            elapsedTime += frameDelta;
            tickCount++;

            try {
                // Stored statically so every draw helper writes to this frame's Graphics.
                graphics = g;
                updateState();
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
                keyBuffer[key] = liveKeyBuffer[key];
                if (liveKeyBuffer[key] != 0) {
                    // A value below -1 is a held key that another press displaced. It has just
                    // been published as negative and is now cleared, even if the key is still
                    // down.
                    if (liveKeyBuffer[key] < -1) {
                        liveKeyBuffer[key] = 0;
                    } else if (liveKeyBuffer[key] < 126) {
                        // -1 (fresh press) becomes 1, so the next frame sees the key as held.
                        // Positive counts rise by one per frame and stop at 126 because the test
                        // above fails from then on.
                        if (liveKeyBuffer[key] < 0) {
                            byte[] buffer = liveKeyBuffer;
                            buffer[key] = (byte)(-buffer[key]);
                        } else {
                            liveKeyBuffer[key]++;
                        }

                        // Buttons 18 and 19 never count as held: after the frame that publishes -1
                        // they drop straight to 0.
                        if (key >= 18) {
                            liveKeyBuffer[key] = 0;
                        }
                    }
                }
            }

            // If a state change happened during this frame, repaintAll is true throughout the
            // next frame.
            repaintAll = stateChanged;
            stateChanged = false;
        }

    }

    protected final void keyPressed(int keyCode) {
        byte button = keyToButton(keyCode);
        // A press while the counter is already positive is ignored, so an existing hold is not
        // restarted.
        if (liveKeyBuffer[button] <= 0) {
            // Each other held key has its count negated. It is published as negative on one more
            // frame and then cleared by paint, so at most one key counts as held.
            for(int other = 0; other < 20; ++other) {
                if (liveKeyBuffer[other] > 0 && button != other) {
                    byte[] buffer = liveKeyBuffer;
                    buffer[other] = (byte)(-buffer[other]);
                }
            }

            // -1 marks a press that paint has not yet published.
            liveKeyBuffer[button] = -1;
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
        if (liveKeyBuffer[button] >= -1) {
            liveKeyBuffer[button] = 0;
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
            keyBuffer[key] = 0;
            liveKeyBuffer[key] = 0;
        }

    }

    private static void setState(int state) {
        // Remembered so restorePrevState can return here.
        prevState = screenId;
        screenId = state;
        subState = 0;
        redrawPending = true;
        stateChanged = true;
        fullRepaint = true;
        // Entering state 14 or 46 also restarts loadIndex and stage.
        if (screenId == 14 || screenId == 46) {
            loadIndex = 0;
            stage = 0;
        }

    }

    /**
     * Unlike setState, leaves prevState and fullRepaint untouched, so restorePrevState still returns
     * to the state before the last full setState.
     */
    private static void setStateQuiet(int state) {
        screenId = state;
        subState = 0;
        redrawPending = true;
        stateChanged = true;
    }

    static void setStateWithNext(int state, int next) {
        setState(state);
        nextState = next;
    }

    private static void restoreNextState() {
        setState(nextState);
    }

    private static void restorePrevState() {
        setState(prevState);
    }

    /**
     * Allocates all per-session arrays and then resets the counters. carModelCount and cupCount must
     * already hold their sizes, since carParts and the bonus tables are sized from them.
     */
    private static void initLevel() {
        completionState = -1;
        Car.health = null;
        slowMotionTimer = 0;
        slowMotion = false;
        raceWon = false;
        raceFinished = true;
        sprites = new Sprite[45];
        fonts = new Sprite[3];
        // Sprite.scratch and pixelBuffer share one 11000-entry array. cacheScaledFrame reads width *
        // height entries from it, so a sprite's bounds area must not exceed 11000.
        pixelBuffer = Sprite.scratch = new int[11000];
        raceSettings = new byte[6];
        carParts = new byte[carModelCount][8];
        statValues = new int[22];
        cursors = new int[10];
        dirty = new boolean[10];
        menuStack = new int[10];
        animating = true;
        statCounts = new int[3];
        carStats = new int[5];
        textLanguage = -1;
        SoundBank.initPlayers();
        allowInput = false;
        soundEnabled = false;
        musicEnabled = false;
        raceMedals = new byte[cupCount][5];
        raceObjectivesMet = new byte[cupCount][5][2];
        raceRecords = new int[cupCount][5];
        // Must come after raceSettings and carParts are allocated, because resetCounters writes
        // into both.
        resetCounters();
        initialized = true;
    }

    private static void resetCounters() {
        coins = 0;
        progressPoints = 0;
        coinsSpent = 0;
        completionPercent = 0;
        // Slot 4 starts at -1, while the other five slots start at 0.
        raceSettings[4] = -1;
        raceSettings[1] = 0;
        raceSettings[2] = 0;
        raceSettings[0] = 0;
        raceSettings[3] = 0;
        raceSettings[5] = 0;
        gameStarted = false;

        for(int slot = 0; slot < carModelCount; ++slot) {
            for(int entry = 0; entry < 8; ++entry) {
                carParts[slot][entry] = 0;
            }
        }

        metricUnits = true;
        cheatStep = 0;
        cheatMode = false;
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
            stats[stat] = (stats[stat] * statWeights[stat] << 12) / 100;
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
     * drawFrame. The copies, plus two offsets per copy, go into scaledFrames and scaledOffsets under
     * slot.
     */
    private static void cacheScaledFrame(int slot, int spriteIndex, int frame, int offsetX, int offsetY, int steps) {
        int[] bounds = new int[4];
        sprites[spriteIndex].getBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        Image source;
        Graphics sourceGraphics = (source = Image.createImage(width, height)).getGraphics();
        // The fill colour is read back with getDisplayColor and masked to 24 bits, so the
        // comparison below matches the value the device actually stored. A host whose image
        // graphics lack getDisplayColor (MicroEmulator) stores the colour as given.
        int keyColor = 16711935;
        try {
            keyColor = sourceGraphics.getDisplayColor(16711935) & 16777215;
        } catch (RuntimeException e) {
        }
        sourceGraphics.setColor(16711935);
        sourceGraphics.fillRect(0, 0, width, height);
        sprites[spriteIndex].draw(sourceGraphics, frame, -left, -top, 0);
        // After this call, the loop reads pixelBuffer as rows that are width pixels wide.
        skewImage(source, pixelBuffer, 0, width, 0, 0, width, height);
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
                    if (((pixel = pixelBuffer[srcX + srcY * width]) & 16777215) == keyColor) {
                        pixel = 16711935;
                    }

                    pixels[col + row * scaledWidth] = pixel;
                }

                ++row;
            }
        }

        scaledOffsets[slot] = offsets;
        scaledFrames[slot] = scaled;
        System.gc();
    }

    static int drawFrame(int slot, int scale, int x, int y, int transform) {
        int count = (scaledFrames[slot]).length;
        if (scale > 4096) {
            scale = 4096;
        }

        int index;
        // Clamped scale picks a step. With 4 images, scale 4096 gives (16384 - 1) >> 12 = 3
        // (the full-size image), and 2048 gives 8191 >> 12 = 1.
        int pos = (index = count * scale - 1 >> 12) << 1;
        byte[] offsets = scaledOffsets[slot];
        int drawX = x + offsets[pos];
        int drawY = y + offsets[pos + 1];
        Image image = scaledFrames[slot][index];
        if (slot == 4) {
            // For slot 4, every fourth Car.obstacleSpawnCount on track 5 once player.lap is
            // positive, three copies are drawn 35 * (index + 1) pixels apart. With index 1, they
            // sit at drawX, drawX + 70 and drawX + 140.
            if(Car.obstacleSpawnCount % 4 == 0 && trackId == 5 && player.lap > 0) {
                for(int copy = 0; copy < 3; ++copy) {
                    Sprite.drawImage(graphics, image, image.getWidth(), image.getHeight(), Sprite.flipTransforms[transform], drawX + copy*35*(index+1), drawY);
                }
            } else {
                Sprite.drawImage(graphics, image, image.getWidth(), image.getHeight(), Sprite.flipTransforms[transform], drawX, drawY);
            }
        } else {
            Sprite.drawImage(graphics, image, image.getWidth(), image.getHeight(), Sprite.flipTransforms[transform], drawX, drawY);
        }

        // The chosen step index is returned to the caller.
        return index;
    }

    /**
     * Intersects the rectangle with the current clip and passes only the overlap to
     * Sprite.fillRect. Nothing is done when there is no overlap. For example, with a clip of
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

            Sprite.fillRect(graphics, x, y, width, height);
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
                    clipPieceCount = 0;
                    // clip horizontally first, then each resulting piece vertically
                    if (clipTriangle(x1, y1, x2, y2, x3, y3, 0, 175, false)) {
                        if (clipTriangle(y1, x1, y2, x2, y3, x3, 0, 220, true)) {
                            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
                        }
                    } else {
                        // Pieces 0 to clippedCount - 1 came from the horizontal pass. Vertical
                        // clipping of each one appends further pieces after them.
                        clippedCount = clipPieceCount;

                        for(int piece = 0; piece < clippedCount; ++piece) {
                            int px1 = clipPieces[read];
                            int py1 = clipPieces[read + 1];
                            int px2 = clipPieces[read + 2];
                            int py2 = clipPieces[read + 3];
                            int px3 = clipPieces[read + 4];
                            int py3 = clipPieces[read + 5];
                            read += 6;
                            // Pieces that fit vertically are filled here; the others leave their
                            // clipped parts at the end of clipPieces.
                            if (clipTriangle(py1, px1, py2, px2, py3, px3, 0, 220, true)) {
                                graphics.fillTriangle(px1, py1, px2, py2, px3, py3);
                            }
                        }
                    }

                    // pieces added by the vertical pass
                    for(int pos = clippedCount * 6; clippedCount < clipPieceCount; pos += 6) {
                        int px1 = clipPieces[pos];
                        int py1 = clipPieces[pos + 1];
                        int px2 = clipPieces[pos + 2];
                        int py2 = clipPieces[pos + 3];
                        int px3 = clipPieces[pos + 4];
                        int py3 = clipPieces[pos + 5];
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
        int pos = clipPieceCount * 6;
        if (swapAxes) {
            clipPieces[pos] = q1;
            clipPieces[pos + 1] = p1;
            clipPieces[pos + 2] = q2;
            clipPieces[pos + 3] = p2;
            clipPieces[pos + 4] = q3;
            clipPieces[pos + 5] = p3;
        } else {
            clipPieces[pos] = p1;
            clipPieces[pos + 1] = q1;
            clipPieces[pos + 2] = p2;
            clipPieces[pos + 3] = q2;
            clipPieces[pos + 4] = p3;
            clipPieces[pos + 5] = q3;
        }

        ++clipPieceCount;
    }

    // Returns true when the triangle lies inside [0, high) on the first axis;
    // otherwise stores the clipped pieces in clipPieces and returns false.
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
    private static int findLineBreak(String text, int font, int start, int maxWidth) {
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
                        // At the space that ends a word, measureWord is called for the word and width
                        // then grows by Sprite.wordWidth.
                        fonts[font].measureWord(text, wordStart, pos);
                        if ((width += Sprite.wordWidth) >= maxWidth) {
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

                // Each space between words adds metrics[3].
                if (text.charAt(pos) == ' ') {
                    width += fonts[font].metrics[3];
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
                fonts[font].measureWord(text, wordStart, pos);
                width += Sprite.wordWidth;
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
            if ((end = findLineBreak(text, font, start, maxWidth)) == start && text.charAt(end) != '\n') {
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
        fonts[font].drawText(graphics, SoundBank.getText(textId), x, y, anchor);
    }

    private static void drawCentredText(int textId, int x, int y) {
        // Always uses font 1 with anchor 3.
        fonts[1].drawText(graphics, SoundBank.getText(textId), x, y, 3);
    }

    private static void drawTextAt(String text, int font, int x, int y, int anchor) {
        fonts[font].drawText(graphics, text, x, y, anchor);
    }

    private static void drawTextTop(String text, int x, int y, int anchor) {
        fonts[0].drawText(graphics, text, x, y, anchor);
    }

    /**
     * A decoding failure draws nothing.
     */
    private static void drawUtf8Text(byte[] data, int x, int y, int anchor) {
        try {
            fonts[0].drawText(graphics, new String(data, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
        }
    }

    /**
     * Returns whatever measureText reports, or 0 if decoding fails.
     */
    private static int drawUtf8Width(byte[] data, int font, int x, int y, int anchor) {
        try {
            return fonts[font].measureText(graphics, new String(data, "UTF-8"), x, y, anchor);
        } catch (Exception e) {
            return 0;
        }
    }

    private static int drawTextWidth(String text, int font, int x, int y, int anchor) {
        return fonts[font].measureText(graphics, text, x, y, anchor);
    }

    /*
     * Holds the game's shared static state and the routines around it. It saves and loads progress as
     * one fixed-size record store record and resets progress to defaults. It turns gameplay events
     * into money, energy and combo rewards, shows one floating reward label, reads car stats from a
     * packed resource, and builds text panels. Almost every method reads or writes the static fields
     * directly, so their values carry over between calls and frames. The event chain runs from
     * onCarHit to applyEvent to awardPoints, and loadGame falls back to resetState and saveGame
     * when no usable record exists.
     */

	private static void drawScrollingText(String text, int startY, int height, int screenHeight, int xEnd) {
		Sprite.fillRect(graphics, startY, height, xEnd + 5, screenHeight);
		// The text is wrapped to width 155 and drawn shifted up by textScrollY, the current scroll
		// offset.
		drawTextWidth(wrapString(text, 0, 155), 0, 88, height + 1 - textScrollY, 17);
		// scroll only when the text is taller than the box
		if (screenHeight >= lineCount * (fonts[0].metrics[2] + fonts[0].metrics[1])) {
			textScrollY = 0;
		} else if (textScrollDelay <= 20) {
			textScrollDelay++;
		} else if (textScrollDelay > 20 && textScrollY <= lineCount * fonts[0].metrics[2] + (screenHeight >> 1)) {
			textScrollY++;
		} else if (textScrollY > lineCount * fonts[0].metrics[2] + (screenHeight >> 1)) {
			textScrollY = -screenHeight;
		}
	}

	private static boolean saveGame() throws RecordStoreException {
		byte[] tempSaveBuffer = new byte[SaveLayout.recordSize];
		RecordStore r = RecordStore.openRecordStore("F5", true);
		// Marker byte; loadGame restores fields only when byte 0 is 1.
		tempSaveBuffer[0] = 1;
		tempSaveBuffer[1] = (byte) textLanguage;
		tempSaveBuffer[2] = (byte) (metricUnits ? 1 : 0);
		tempSaveBuffer[5] = (byte) tabCount;
		tempSaveBuffer[3] = (byte) (soundEnabled ? 1 : 0);
		tempSaveBuffer[4] = (byte) (musicEnabled ? 1 : 0);
		tempSaveBuffer[SaveLayout.tutorialOfferedOffset] = (byte) (tutorialOffered ? 1 : 0);
		tempSaveBuffer[SaveLayout.gameStartedOffset] = (byte) (gameStarted ? 1 : 0);
		tempSaveBuffer[6] = (byte) (initialized ? 1 : 0);

		// Each raceMedals row takes 5 bytes from offset 7, e.g. row 2 fills bytes 17 to 21.
		for (int i = 0; i < raceMedals.length; i++) {
			System.arraycopy(raceMedals[i], 0, tempSaveBuffer, 7 + i * 5, 5);
		}

		for (int i = 0; i < raceObjectivesMet.length; i++) {
			for (int j = 0; j < raceObjectivesMet[i].length; j++) {
				// Two bytes are copied per entry and the row stride is twice the row length, so
				// every entry is taken to hold exactly two bytes.
				System.arraycopy(raceObjectivesMet[i][j], 0, tempSaveBuffer,
						SaveLayout.raceObjectivesMetOffset + (i * (raceObjectivesMet[i].length << 1) + j * raceObjectivesMet[i][j].length), 2);
			}
		}

		for (int i = 0; i < raceRecords.length; i++) {
			for (int j = 0; j < raceRecords[i].length; j++) {
				// Each score is four bytes, most significant first, at (i * raceRecords[i].length + j) * 4
				// past raceRecordsOffset, because + binds tighter than <<. For example, i=1 and j=2
				// with rows of 5 lands at offset +28.
				tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2)] = (byte) (raceRecords[i][j] >> 24);
				tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2) + 1] = (byte) (raceRecords[i][j] >>> 16);
				tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2) + 2] = (byte) (raceRecords[i][j] >>> 8);
				tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2) + 3] = (byte) raceRecords[i][j];
			}
		}

		for (int i = 0; i < carModelCount; i++) {
			System.arraycopy(carParts[i], 0, tempSaveBuffer, SaveLayout.carPartsOffset + (i << 3), 8);
		}

		for (int i = 0; i < carModelCount; i++) {
			for (int j = 0; j < 8; j++) {
				// Each slot takes 32 bytes (8 cells of 4), so cell j of slot i starts at
				// upgradeGridOffset + 4j + 32i; slot 1 cell 3 starts at +44.
				System.arraycopy(upgradeGrid[i][j], 0, tempSaveBuffer,
						SaveLayout.upgradeGridOffset + (j << 2) + (i << 3 << 2), 4);
			}
		}

		for (int i = 0; i < raceStatus.length; i++) {
			System.arraycopy(raceStatus[i], 0, tempSaveBuffer, SaveLayout.raceStatusOffset + i * raceStatus[i].length, raceStatus[i].length);
		}

		System.arraycopy(upgradeLevels, 0, tempSaveBuffer, SaveLayout.upgradeLevelsOffset, SaveLayout.upgradeLevelsLength);
		// These ints use the same four-byte, high-byte-first order as the scores, so loadGame
		// rebuilds them with matching shifts.
		tempSaveBuffer[SaveLayout.progressPointsOffset] = (byte) (progressPoints >> 24);
		tempSaveBuffer[SaveLayout.progressPointsOffset + 1] = (byte) (progressPoints >>> 16);
		tempSaveBuffer[SaveLayout.progressPointsOffset + 2] = (byte) (progressPoints >>> 8);
		tempSaveBuffer[SaveLayout.progressPointsOffset + 3] = (byte) (progressPoints);
		tempSaveBuffer[SaveLayout.coinsOffset] = (byte) (coins >> 24);
		tempSaveBuffer[SaveLayout.coinsOffset + 1] = (byte) (coins >>> 16);
		tempSaveBuffer[SaveLayout.coinsOffset + 2] = (byte) (coins >>> 8);
		tempSaveBuffer[SaveLayout.coinsOffset + 3] = (byte) (coins);
		tempSaveBuffer[SaveLayout.coinsSpentOffset] = (byte) (coinsSpent >> 24);
		tempSaveBuffer[SaveLayout.coinsSpentOffset + 1] = (byte) (coinsSpent >>> 16);
		tempSaveBuffer[SaveLayout.coinsSpentOffset + 2] = (byte) (coinsSpent >>> 8);
		tempSaveBuffer[SaveLayout.coinsSpentOffset + 3] = (byte) (coinsSpent);
		tempSaveBuffer[SaveLayout.completionPercentOffset] = (byte) (completionPercent >> 24);
		tempSaveBuffer[SaveLayout.completionPercentOffset + 1] = (byte) (completionPercent >>> 16);
		tempSaveBuffer[SaveLayout.completionPercentOffset + 2] = (byte) (completionPercent >>> 8);
		tempSaveBuffer[SaveLayout.completionPercentOffset + 3] = (byte) (completionPercent);
		System.arraycopy(raceSettings, 0, tempSaveBuffer, SaveLayout.raceSettingsOffset, 6);
		tempSaveBuffer[SaveLayout.completionStateOffset] = (byte) completionState;
		// Any existing record means record 1 is overwritten and the method returns true.
		if (r.getNumRecords() > 0) {
			r.setRecord(1, tempSaveBuffer, 0, tempSaveBuffer.length);
			r.closeRecordStore();
			return true;
		}
		// An empty store resets the in-memory state, appends a new record and returns false. The
		// buffer was filled before the reset, so the appended record holds the earlier values.
		resetState();
		r.addRecord(tempSaveBuffer, 0, tempSaveBuffer.length);
		r.closeRecordStore();
		return false;
	}

	private static boolean loadGame() throws RecordStoreException {
		RecordStore r = RecordStore.openRecordStore("F5", true);
		byte[] tempSaveBuffer = null;
		// Only record id 1 is ever read.
		if (r.getNumRecords() > 0) {
			tempSaveBuffer = r.getRecord(1);
		}
		r.closeRecordStore();
		// A missing record, or one of a different size, counts as no save and takes the
		// reset-and-save path below, returning false. A right-sized record whose first byte is not
		// 1 returns true and leaves state untouched.
		if (tempSaveBuffer != null && tempSaveBuffer.length == SaveLayout.recordSize) {
			if (tempSaveBuffer[0] == 1) {
				// Single bytes come back sign-extended, so a saved value above 127 reads as
				// negative.
				textLanguage = tempSaveBuffer[1];
				metricUnits = tempSaveBuffer[2] != 0;
				soundEnabled = tempSaveBuffer[3] != 0;
				musicEnabled = tempSaveBuffer[4] != 0;
				tutorialOffered = tempSaveBuffer[SaveLayout.tutorialOfferedOffset] != 0;
				gameStarted = tempSaveBuffer[SaveLayout.gameStartedOffset] != 0;
				if (!(!soundEnabled
						&& !musicEnabled)) {
					volumeOn = true;
				} else if (!soundEnabled && !musicEnabled) {
					volumeOn = true;
				}
				tabCount = tempSaveBuffer[5];
				initialized = tempSaveBuffer[6] != 0;
				for (int i = 0; i < raceMedals.length; i++) {
					System.arraycopy(tempSaveBuffer, 7 + i * 5, raceMedals[i], 0, 5);
				}

				for (int i = 0; i < raceObjectivesMet.length; i++) {
					for (int j = 0; j < raceObjectivesMet[i].length; j++) {
						System.arraycopy(tempSaveBuffer,
								SaveLayout.raceObjectivesMetOffset + (i * (raceObjectivesMet[i].length << 1) + j * raceObjectivesMet[i][j].length),
								raceObjectivesMet[i][j], 0, 2);
					}
				}

				for (int i = 0; i < raceRecords.length; i++) {
					for (int j = 0; j < raceRecords[i].length; j++) {
						// Each byte is masked with 0xFF before shifting so sign extension cannot
						// spill into higher bytes; the last mask binds before the ORs.
						raceRecords[i][j] = (tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2)] & 0xFF) << 24
								| (tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2) + 1] & 0xFF) << 16
								| (tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2) + 2] & 0xFF) << 8
								| tempSaveBuffer[SaveLayout.raceRecordsOffset + (i * raceRecords[i].length + j << 2) + 3] & 0xFF;
					}
				}

				for (int i = 0; i < carModelCount; i++) {
					System.arraycopy(tempSaveBuffer, SaveLayout.carPartsOffset + (i << 3), carParts[i], 0, 8);
				}

				for (int i = 0; i < carModelCount; i++) {
					for (int j = 0; j < 8; j++) {
						System.arraycopy(tempSaveBuffer, SaveLayout.upgradeGridOffset + (j << 2) + (i << 3 << 2), upgradeGrid[i][j], 0, 4);
					}
				}

				for (int i = 0; i < raceStatus.length; i++) {
					System.arraycopy(tempSaveBuffer, SaveLayout.raceStatusOffset + i * raceStatus[i].length, raceStatus[i], 0, raceStatus[i].length);
				}

				System.arraycopy(tempSaveBuffer, SaveLayout.upgradeLevelsOffset, upgradeLevels, 0, SaveLayout.upgradeLevelsLength);
				progressPoints = (tempSaveBuffer[SaveLayout.progressPointsOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.progressPointsOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.progressPointsOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.progressPointsOffset + 3] & 0xFF;
				coins = (tempSaveBuffer[SaveLayout.coinsOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.coinsOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.coinsOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.coinsOffset + 3] & 0xFF;
				coinsSpent = (tempSaveBuffer[SaveLayout.coinsSpentOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.coinsSpentOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.coinsSpentOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.coinsSpentOffset + 3] & 0xFF;
				completionPercent = (tempSaveBuffer[SaveLayout.completionPercentOffset] & 0xFF) << 24
						| (tempSaveBuffer[SaveLayout.completionPercentOffset + 1] & 0xFF) << 16
						| (tempSaveBuffer[SaveLayout.completionPercentOffset + 2] & 0xFF) << 8
						| tempSaveBuffer[SaveLayout.completionPercentOffset + 3] & 0xFF;
				System.arraycopy(tempSaveBuffer, SaveLayout.raceSettingsOffset, raceSettings, 0, 6);
				completionState = tempSaveBuffer[SaveLayout.completionStateOffset];
				// selectedCup is taken from the restored raceSettings[1] rather than from a byte of
				// its own.
				selectedCup = raceSettings[1];
			}
			return true;
		}
		resetState();
		saveGame();
		return false;
	}

	private static void resetState() {
		// The -1 here and the -1 entries below are what a fresh save stores.
		completionState = -1;
		progressPoints = 0;
		completionPercent = 0;
		coins = 0;
		coinsSpent = 0;
		selectedRace = 0;
		selectedCup = 0;
		regularRace = true;
		tutorialOffered = false;
		gameStarted = false;
		int i = 0;
		// The loop bounds come from raceMedals, so raceRecords and raceObjectivesMet need at least the
		// same row counts and row lengths.
		for (i = 0; i < raceMedals.length; i++) {
			for (int j = 0; j < raceMedals[i].length; j++) {
				raceMedals[i][j] = -1;
				raceRecords[i][j] = -1;
				raceObjectivesMet[i][j][0] = -1;
				raceObjectivesMet[i][j][1] = -1;
			}
		}
		for (i = 0; i < upgradeLevels.length; i++) {
			upgradeLevels[i] = (byte) carModels[i][5];
		}
		for (i = 0; i < raceStatus.length; i++) {
			for (int j = 0; j < raceStatus[i].length; j++) {
				raceStatus[i][j] = 0;
			}
		}
		for (i = 0; i < carModelCount; i++) {
			for (int j = 0; j < upgradeGrid[i].length; j++) {
				for (int k = 0; k < upgradeGrid[i][j].length; k++) {
					// In each slot, cells in row 0 or column 0 get 2 and the rest get 0. With 8
					// rows of 4 cells, that sets 11 cells to 2.
					if (j != 0 && k != 0) {
						upgradeGrid[i][j][k] = 0;
					} else {
						upgradeGrid[i][j][k] = 2;
					}
				}
			}
		}
		// raceStatus was cleared just above, so afterwards only this cell is 1.
		raceStatus[0][0] = 1;
	}

	/**
	 * Runs only while busted is false and then sets it, so repeat calls do nothing until
	 * something clears it. It records the player's xPos in cameraLateral, cancels car sound, puts
	 * the player in mode 1 and switches to state 54.
	 */
	static void bustPlayer() {
		if (!busted) {
			cameraLateral = player.xPos;
			busted = true;
			bustTimer = 14336;
			SoundBank.queueStopAll();
			player.mode = 1;
			setState(54);
		}
	}

	/**
	 * One frame of the busted sequence (state 54): the world keeps running while busted holds
	 * what the bust freezes. The simulation code tests busted for exactly this state: the
	 * helicopter stays where it is, no chaser spawns, the view shake pauses and bustPlayer does
	 * not start again.
	 */
	private static void updateBusted() {
		stepSimulation(timeStep);
	}

	private static void awardPoints(int rewardIndex, int pursuitPoints, int energyPoints, int statUpdateIndex, int countUpdateIndex, boolean bonusApplied) {
		int rewardAmount = rewardAmounts[rewardIndex];
		if (!tutorialRace) {
			pursuitLevel += pursuitPoints;
		}
		// Energy keeps growing in demo mode once tutorialStep reaches 27. The gain is energyPoints
		// * energyScale >> 12: 256 with energyScale 2048 gives 128, clamped to 4096.
		if (!tutorialRace || tutorialStep >= 27) {
			energy += (energyPoints * energyScale) >> 12;
		}
		if (energy > 4096) {
			energy = 4096;
		}
		eventFlags |= 1 << 19;
		if (gameMode != 3 && gameMode != 2 && gameMode != 7 && !tutorialRace) {
			eventFlags |= 4;
		}
		boolean helicopterActive = (trackId == 1 || trackId == 0 || trackId == 5) && gameMode != 2
				&& gameMode != 3 && helicopter.active;
		if (bonusApplied) {
			comboPoints += rewardAmount;
			comboHits++;
			comboTimer = 8192;
		} else {
			// When helicopterActive holds, a non-bonus reward reaches raceEarnings twice, here and again below;
			// a price of 50 adds 100 and also adds 50 to statValues[13].
			if (helicopterActive) {
				raceEarnings += rewardAmount;
				statValues[13] += rewardAmount;
			}
			eventFlags |= 64;
		}
		raceEarnings += rewardAmount;
		statValues[statUpdateIndex] += rewardAmount;
		// A negative index skips the counter, as event 2 passes -1.
		if (countUpdateIndex >= 0) {
			statValues[countUpdateIndex]++;
		}
	}

	static void queueFloatingScore(int index, boolean bonusApplied) {
		// The slot index wraps to 0 as soon as it reaches 1, so only slot 0 is used and each call
		// replaces the last label. Its fade value starts at 4096 for drawFloatingScore to count
		// down.
		floatingScoreIds[floatingScoreSlot] = index;
		floatingScoreFades[floatingScoreSlot] = 4096;
		floatingScoreBonus[floatingScoreSlot] = bonusApplied;
		if (++floatingScoreSlot == 1) {
			floatingScoreSlot = 0;
		}
	}

	static void drawFloatingScore(int startX, int startY) {
		for (int i = 0; i < 1; i++) {
			if (floatingScoreFades[i] > 0 || busted) {
				// The label rises as its fade value falls: 2048 left gives (4096-2048)*30/4096 =
				// 15 above startY, reaching 30 at zero. The value drops by timeStep on each draw.
				int progress = (4096 - floatingScoreFades[i]) * 30 / 4096;
				fonts[2].setPalette(0);
				// Id 16 shows the boost text instead of a price. In busted the label always
				// shows half of raceEarnings as a loss and keeps drawing after the value passes zero.
				if (!busted && floatingScoreIds[i] != 16) {
					drawTextAt("+$" + rewardAmounts[floatingScoreIds[i]], 2, startX, startY - progress, 17);
				} else if (!busted && floatingScoreIds[i] == 16) {
					drawTextAt("+Boost", 2, startX, startY - progress, 17);
				} else {
					drawTextAt("-$" + (raceEarnings / 2), 2, startX, startY - progress, 17);
				}
				floatingScoreFades[i] -= timeStep;
			}
		}
	}

	static void applyEvent(int eventCode) {
		// Codes 5, 9 and anything above 20 have no case, so they award nothing but still reach the
		// caps and cooldown check below.
		switch (eventCode) {
			case 0:
				awardPoints(2, 2, 10, 5, 6, false);
				break;
			case 1:
				awardPoints(3, 3, 20, 7, 8, false);
				break;
			case 2:
				awardPoints(1, 2, 25, 13, -1, false);
				break;
			case 3:
				// Awards only when player.speed exceeds 227555.
				if (player.speed > 227555) {
					awardPoints(3, 3, 512, 11, 12, false);
				}
				break;
			case 4:
				awardPoints(3, 1, 16, 9, 10, false);
				break;
			case 6:
				awardPoints(4, 2, 85, 3, 4, false);
				break;
			case 7:
			case 12:
				awardPoints(3, 5, 51, 3, 4, false);
				break;
			case 8:
			case 10:
			case 14:
				awardPoints(5, 5, 256, 3, 4, true);
				break;
			case 11:
				awardPoints(5, 5, 256, 3, 4, true);
				break;
			case 13:
				awardPoints(5, 5, 256, 3, 4, true);
				break;
			case 15:
				// Event 15 awards nothing, and with lap 2 or more it returns before the caps and
				// cooldown.
				if (player.lap >= 2) {
					return;
				}
				break;
			case 20:
				// Falls through, so event 20 also gets event 16's reward.
				bossSpawned = true;
			case 16:
				awardPoints(8, 15, 1536, 1, 2, true);
				break;
			case 17:
				awardPoints(9, 20, 2048, 1, 2, true);
				break;
			case 18:
				awardPoints(9, 20, 1536, 1, 2, true);
				break;
			case 19:
				awardPoints(8, 15, 768, 1, 2, true);
				break;
		}
		if (pursuitLevel > 100) {
			pursuitLevel = 100;
		}
		if (energy > 4096) {
			energy = 4096;
		}
		// Fires when eventFlashTimer has run out or code+72 is at least eventTextId, outside game modes 2, 3
		// and 7. After event 8 stores 80, event 7 (79) with eventFlashTimer left does nothing, while event 10
		// (82) fires and also sets flag 128. Event 17 stores 88, not 89.
		if ((eventFlashTimer <= 0 || eventCode + 72 >= eventTextId) && gameMode != 3 && gameMode != 2 && gameMode != 7) {
			if (eventFlashTimer > 0) {
				eventFlags |= 128;
			}
			eventFlags |= 1;
			if (eventCode == 17) {
				eventTextId = 88;
			} else {
				eventTextId = eventCode + 72;
			}
			eventFlashTimer = 16384;
		}
	}

	static void startSlowMotion() {
		slowMotionTimer = 12288;
		slowMotion = true;
	}

	/**
	 * With actionCode 0, kinds 3 and 1 give events 17 and 16 and count a kill only in game mode 1.
	 * Other codes map kind 2 to 7 and kind 3 to 11, and kind 1 to 10, or with actionCode 3 to 9 or
	 * 8 depending on whether player.mode is above 1.
	 */
	static void onCarHit(Car car, int actionCode) {
		if (actionCode == 0) {
			if (gameMode == 1) {
				if (car.kind == 3) {
					takedowns++;
				} else if (car.kind == 1) {
					takedowns++;
				}
			}
			if (car.kind == 3) {
				applyEvent(17);
			} else if (car.kind == 1) {
				applyEvent(16);
			}
		} else if (car.kind == 2) {
			applyEvent(7);
		} else if (car.kind == 1) {
			if (actionCode == 3) {
				if (player.mode > 1) {
					applyEvent(9);
				} else {
					applyEvent(8);
				}
			} else {
				applyEvent(10);
			}
		} else if (car.kind == 3) {
			applyEvent(11);
		}
	}

	private static int loadCarStats(int index, Car targetCar) {
		int result = -1;

		try {
			// Fields are read strictly in stream order, so the statements below must match the
			// resource layout field by field.
			SoundBank.openResource("/6");
			SoundBank.seekEntry(index);
			targetCar.respawn(0, 0, 0, 0);
			// The first byte is the return value; the second is read and dropped to keep the
			// stream position.
			result = SoundBank.readUnsignedByte();
			SoundBank.readUnsignedByte();
			// values are fixed point with 12 fractional bits
			targetCar.deceleration = SoundBank.readUnsignedShort() << 12;

			int value = SoundBank.readUnsignedShort();
			targetCar.acceleration = SoundBank.multiplyBy16(value);

			for (int i = 0; i < 4; i++) {
				value = SoundBank.readUnsignedShort();
				// Each speed becomes (v << 12) * 10 / 36, so 36 gives 40960.
				targetCar.speeds[i] = ((value << 12) * 10) / 36;
			}

			int thresholdCount = SoundBank.readUnsignedByte();
			// A leading 0 precedes the listed values, giving one more entry than the count read.
			targetCar.thresholds = new int[thresholdCount + 1];
			targetCar.thresholds[0] = 0;

			for (int i = 0; i < thresholdCount; i++) {
				value = SoundBank.readUnsignedShort();
				targetCar.thresholds[i + 1] = ((value << 12) * 10) / 36;
			}

			targetCar.sizes = new short[12];
			// Computed as (b * 10) << 12, then divided by 1000, so 100 gives 4096; sizes[3] is
			// never set and stays 0.
			value = (SoundBank.readUnsignedByte() * 10 << 12) / 1000;
			targetCar.sizes[0] = (short) value;
			value = (SoundBank.readUnsignedByte() * 10 << 12) / 1000;
			targetCar.sizes[1] = (short) value;
			targetCar.sizes[2] = (short) (SoundBank.readUnsignedByte() * 100);
			targetCar.turnRate = targetCar.sizes[2];
			targetCar.sizes[4] = (short) SoundBank.readUnsignedByte();
			targetCar.sizes[5] = (short) SoundBank.readUnsignedByte();
			targetCar.sizes[6] = (short) SoundBank.readUnsignedByte();
			targetCar.sizes[7] = (short) SoundBank.readUnsignedByte();
			targetCar.sizes[8] = (short) SoundBank.readUnsignedByte();
			int tmpCornerWidth = SoundBank.readUnsignedByte();
			targetCar.sizes[9] = (short) (tmpCornerWidth * 10);
			targetCar.sizes[10] = (short) SoundBank.readUnsignedByte();
			targetCar.sizes[11] = (short) SoundBank.readUnsignedByte();

			// Only a kind 0 car fills the shared static Car.flameLayouts. Other kinds skip the same
			// six groups of count*3 bytes so the level byte is still read in place.
			if (targetCar.kind == 0) {
				Car.flameLayouts = new byte[6][];
				for (int i = 0; i < 6; i++) {
					int flameCount = SoundBank.readUnsignedByte();
					Car.flameLayouts[i] = new byte[flameCount * 3];

					if (flameCount > 0) {
						SoundBank.readInto(Car.flameLayouts[i], flameCount * 3);
					}
				}
			} else {
				for (int i = 0; i < 6; i++) {
					SoundBank.skipBytes(SoundBank.readUnsignedByte() * 3);
				}
			}

			if (targetCar.kind == 0 && raceSettings[4] == 0) {
				applyBonus();
			}

			targetCar.level = (byte) SoundBank.readUnsignedByte();
		} catch (Exception e) {
		}
		return result;
	}

	private static void loadCharMap() {
		charMap = new short[8365];
		fontMetrics = new short[3][4];

		try {
			int length = charCodes.length;

			for (int i = 0; i < charMap.length; i++) {
				charMap[i] = 0;
			}

			for (int i = 0; i < length; i++) {
				// Maps each character code to its position in charCodes; codes not listed stay 0,
				// and code 187 is then forced to 25.
				charMap[charCodes[i]] = (byte) i;
			}

			charMap[187] = 25;

			for (int i = 0; i < 3; i++) {
				// No stream is opened here, so this reads records 1 to 3 of whatever SoundBank
				// has open, four values each; a failure leaves zeros.
				SoundBank.seekEntry(i + 1);

				for (int j = 0; j < 4; j++) {
					fontMetrics[i][j] = (short) SoundBank.readUnsignedShort();
				}
			}
		} catch (Exception e) {
		}
	}

	private static void loadFont(int resId, int regionIndex) {
		fonts[regionIndex] = new Sprite();
		fonts[regionIndex].load(SoundBank.readEntry(resId), 0, 0, -1);
		fonts[regionIndex].charMap = charMap;
		fonts[regionIndex].buildImages(0, 0, -1, -1);
		fonts[regionIndex].buildImages(1, 0, -1, -1);
		fonts[regionIndex].buildImages(0, 0, -1, -1);
		// Panels share charMap and take row regionIndex of fontMetrics as metrics, so loadCharMap
		// must run first and regionIndex must be 0 to 2. drawScrollingText reads metrics[1] and
		// [2] of panel 0 for line spacing.
		fonts[regionIndex].metrics = fontMetrics[regionIndex];
	}

	private static void clearPanel() {
		Sprite s = fonts[1];

		// The null checks let this run on panel 1 even if it was never built or was already
		// cleared.
		if (s != null) {
			if (s.images != null) {
				for (int i = 0; i < s.paletteCount; i++) {
					if (s.images[i] != null) {
						for (int j = 0; j < s.images[i].length; j++) {
							s.images[i][j] = null;
						}

						s.images[i] = null;
					}
				}
			}

			s.freeData();
		}
	}

    /*
     * Reads one track's description from a packed resource into static fields shared across the
     * canvas: colours, layout metrics, column geometry, scenery objects, animations, effects,
     * decorations and per-segment curve, pitch, flags, tiles and heights. loadTrack has to run before
     * loadObjectSprites, which walks the objectSprites and objectHitSprites arrays it builds and writes
     * into cache slots it sizes. A pass of loadObjectSprites without load only marks the needed sprite
     * ids; a pass with load caches each object's sprite and then clears it from the shared sprites
     * table. blendColor mixes two colours, and createSprite and loadSprite build Sprite instances from
     * resource entries, optionally decoding every frame up front.
     */

    /**
     * Reads the track description from resource "/2": tile list of the chosen variant,
     * layout metrics, colours (stored as RGB byte triples), objects, animations,
     * effects, decorations and the per-segment geometry.
     */
    private static void loadTrack(int trackIndex, int variant) {
        try {
            SoundBank.openResource("/2");
            // Each track is a separate record located by its index; every read after this line
            // follows a fixed order, so adding or removing a read shifts all later fields.
            SoundBank.seekEntry(trackIndex);
            int variantCount = SoundBank.readUnsignedByte();
            // Every variant is parsed so the reader stays aligned, but only the tiles of the
            // requested variant are stored; if variant is not below variantCount, segmentEvents
            // keeps its previous array.
            for (int v = 0; v < variantCount; v++) {
                // A count byte is followed by count groups of five units, which are passed over
                // unread.
                SoundBank.skipBytes(SoundBank.readUnsignedByte() * 5);
                int tileCount = SoundBank.readUnsignedShort();
                if (v == variant) {
                    segmentEvents = new short[tileCount];
                    for (int t = 0; t < tileCount; t++) {
                        short tile = (short) SoundBank.readUnsignedShort();
                        segmentEvents[t] = tile;
                    }
                } else {
                    // Other variants' tiles are passed over with tileCount << 1, two units per
                    // tile.
                    SoundBank.skipBytes(tileCount << 1);
                }
            }
            (trackMetrics = new int[7])[0] = SoundBank.readUnsignedByte();
            // Track 6 overrides the first metric with 12 no matter what the resource holds; the
            // read above still runs so the reader stays in step.
            if (!quickRace && raceSettings[1] == 6 || quickRace && quickRaceCup == 6) {
                trackMetrics[0] = 12;
            }
            trackMetrics[1] = SoundBank.readUnsignedByte();
            // Unused reads like this one consume a field so the following values line up.
            SoundBank.readUnsignedByte();
            backdropBaseY = 0 + SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            backdropParallax = SoundBank.readUnsignedByte();
            // Each colour is three successive reads packed as red << 16 | green << 8 | blue with
            // alpha forced to 0xff; for example 0x20, 0x40, 0x60 gives 0xFF204060. The same
            // pattern repeats for every colour below.
            cellHeight = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            borderColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            horizonColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            fogColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            fogStart = SoundBank.readUnsignedShort();
            trackMetrics[2] = SoundBank.readUnsignedByte();
            trackMetrics[3] = SoundBank.readUnsignedByte();
            // Same track 6 override as above, this time for metrics 2 and 3, applied after they
            // are read.
            if (!quickRace && raceSettings[1] == 6 || quickRace && quickRaceCup == 6) {
                trackMetrics[2] = 22;
                trackMetrics[3] = 22;
            }
            trackMetrics[4] = SoundBank.readUnsignedShort();
            trackMetrics[5] = SoundBank.readUnsignedShort();
            trackMetrics[6] = SoundBank.readUnsignedShort();
            groundColorEven = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            groundColorOdd = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            roadHalfWidth = SoundBank.readUnsignedShort();
            roadMargin = SoundBank.readUnsignedShort();
            speedLineColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            speedLineAltColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            // bits 4..6: number of columns, bits 0..3: mask of visible columns
            byte columnBits;
            // Example: a byte of 0x35 gives laneCount 3 and laneMask 5. A zero count makes the
            // division below throw, which ends loading through the catch block.
            laneCount = (byte) (((columnBits = (byte) SoundBank.readUnsignedByte()) & 0x70) >> 4);
            laneMask = (byte) (columnBits & 0xf);
            // Columns split twice roadHalfWidth evenly and are centred on zero. With roadHalfWidth 120 and
            // three columns, laneWidth is 240 / 3 = 80 and firstLaneX is -240 / 2 + 80 / 2 =
            // -80, so centres fall at -80, 0 and 80 when stepped by laneWidth.
            firstLaneX = -((laneWidth = (roadHalfWidth << 1) / laneCount) * laneCount) / 2 + laneWidth / 2;
            openLaneCount = 0;
            // Counts the set bits of laneMask below laneCount; mask 5 with three columns gives
            // 2 visible columns.
            for (int column = 0; column < laneCount; column++) {
                if ((laneMask >> column & 1) == 1) {
                    openLaneCount++;
                }
            }
            backgroundColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            fillColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            SoundBank.readUnsignedByte();
            towerColorEven = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            towerColorOdd = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            SoundBank.readUnsignedByte();
            towerEndColor = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            towerPillarWidth = SoundBank.readUnsignedShort();
            towerBeamHeight = SoundBank.readUnsignedShort();
            towerBeamBottom = SoundBank.readUnsignedShort();
            wallColorEven = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            wallColorOdd = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
            buildingOffset = SoundBank.readUnsignedShort();
            buildingFrontShade = SoundBank.readUnsignedByte();
            buildingDarkShade = SoundBank.readUnsignedByte();
            buildingLightShade = SoundBank.readUnsignedByte();
            // With no stripes the arrays are set to null, so arrays from an earlier track cannot
            // be mistaken for this one's.
            if ((buildingCount = SoundBank.readUnsignedByte()) != 0) {
                buildingColors = new int[buildingCount];
                buildingWidths = new short[buildingCount];
                buildingHeights = new short[buildingCount];
                for (int stripe = 0; stripe < buildingCount; stripe++) {
                    buildingColors[stripe] = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
                    buildingWidths[stripe] = (short) SoundBank.readUnsignedShort();
                    buildingHeights[stripe] = (short) SoundBank.readUnsignedShort();
                }
            } else {
                buildingColors = null;
                buildingWidths = null;
                buildingHeights = null;
            }
            int objectCount;
            if ((objectCount = SoundBank.readUnsignedShort()) > 0) {
                objectHeights = new int[objectCount];
                objectWidths = new int[objectCount];
                objectSprites = new short[objectCount][];
                objectHitSprites = new short[objectCount][];
                for (int obj = 0; obj < objectCount; obj++) {
                    // 255 marks an absent value
                    int spriteRaw;
                    // All four sprite and shadow bytes are read for every object, present or not,
                    // to keep the record size fixed.
                    int spriteId = (spriteRaw = SoundBank.readUnsignedByte()) == 255 ? -1 : spriteRaw;
                    int paramRaw;
                    int spriteParam = (paramRaw = SoundBank.readUnsignedByte()) == 255 ? -1 : paramRaw;
                    int shadowRaw;
                    int shadowId = (shadowRaw = SoundBank.readUnsignedByte()) == 255 ? -1 : shadowRaw;
                    int shadowParamRaw;
                    int shadowParam = (shadowParamRaw = SoundBank.readUnsignedByte()) == 255 ? -1 : shadowParamRaw;
                    // A sprite entry exists only when both id and parameter are present; otherwise
                    // objectSprites[obj] stays null and loadObjectSprites skips the object.
                    if (spriteId >= 0 && spriteParam >= 0) {
                        objectSprites[obj] = new short[2];
                        objectSprites[obj][0] = (short) spriteId;
                        objectSprites[obj][1] = (short) spriteParam;
                    }
                    if (shadowId >= 0 && shadowParam >= 0) {
                        objectHitSprites[obj] = new short[3];
                        objectHitSprites[obj][0] = (short) shadowId;
                        objectHitSprites[obj][1] = (short) shadowParam;
                        // The third shadow value always starts at 0 here.
                        objectHitSprites[obj][2] = 0;
                    }
                    objectHeights[obj] = SoundBank.readUnsignedShort();
                    objectWidths[obj] = SoundBank.readUnsignedShort();
                }
            }
            if ((modelCount = SoundBank.readUnsignedShort()) > 0) {
                modelRecordCounts = new byte[modelCount];
                modelRecords = new short[modelCount][][];
                barrierSpans = new short[modelCount][];
                for (int anim = 0; anim < modelCount; anim++) {
                    int pointCount;
                    // Points are stored flat, two values per point, so pointCount 3 gives six
                    // shorts; a count of 0 leaves barrierSpans[anim] null.
                    if ((pointCount = SoundBank.readUnsignedByte()) > 0) {
                        barrierSpans[anim] = new short[pointCount << 1];
                        for (int p = 0; p < barrierSpans[anim].length; p++) {
                            barrierSpans[anim][p] = (short) SoundBank.readUnsignedShort();
                        }
                    }
                    modelRecordCounts[anim] = (byte) SoundBank.readUnsignedByte();
                    modelRecords[anim] = new short[modelRecordCounts[anim]][];
                    for (int step = 0; step < modelRecordCounts[anim]; step++) {
                        // the step type decides how many values follow
                        byte stepType;
                        // Each row keeps the type at index 0 followed by its operands: type 0 has
                        // three byte-sized values, types 1 and 3 have four shorts, and type 2 has
                        // six shorts. Any other type reads nothing and leaves the row null.
                        if ((stepType = (byte) SoundBank.readUnsignedByte()) == 0) {
                            modelRecords[anim][step] = new short[4];
                            modelRecords[anim][step][0] = stepType;
                            modelRecords[anim][step][1] = (short) SoundBank.readUnsignedByte();
                            modelRecords[anim][step][2] = (short) SoundBank.readUnsignedByte();
                            modelRecords[anim][step][3] = (short) SoundBank.readUnsignedByte();
                        } else if (stepType == 1) {
                            modelRecords[anim][step] = new short[5];
                            modelRecords[anim][step][0] = stepType;
                            modelRecords[anim][step][1] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][2] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][3] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][4] = (short) SoundBank.readUnsignedShort();
                        } else if (stepType == 2) {
                            modelRecords[anim][step] = new short[7];
                            modelRecords[anim][step][0] = stepType;
                            modelRecords[anim][step][1] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][2] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][3] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][4] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][5] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][6] = (short) SoundBank.readUnsignedShort();
                        } else if (stepType == 3) {
                            modelRecords[anim][step] = new short[5];
                            modelRecords[anim][step][0] = stepType;
                            modelRecords[anim][step][1] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][2] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][3] = (short) SoundBank.readUnsignedShort();
                            modelRecords[anim][step][4] = (short) SoundBank.readUnsignedShort();
                        }
                    }
                }
            }
            if ((slopeCount = SoundBank.readUnsignedShort()) > 0) {
                slopeWidths = new int[slopeCount];
                slopeSides = new byte[slopeCount];
                // Every effect carries exactly two colours, decoded with the same RGB packing as
                // above.
                slopeColors = new int[slopeCount][2];
                for (int effect = 0; effect < slopeCount; effect++) {
                    slopeWidths[effect] = SoundBank.readUnsignedShort();
                    slopeSides[effect] = (byte) SoundBank.readUnsignedByte();
                    for (int color = 0; color < 2; color++) {
                        slopeColors[effect][color] = 0xff000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xff) << 8 | SoundBank.readUnsignedByte() & 0xff;
                    }
                }
            }
            if ((decorationCount = SoundBank.readUnsignedShort()) > 0) {
                decorationObjects = new byte[decorationCount];
                decorationX = new short[decorationCount];
                for (int deco = 0; deco < decorationCount; deco++) {
                    decorationObjects[deco] = (byte) SoundBank.readUnsignedByte();
                    // The object byte is looked up later by tiles with top nibble 4, which index
                    // this table through their low 11 bits.
                    decorationX[deco] = (short) SoundBank.readUnsignedShort();
                }
            }
            // Eight fresh two-element slots, all zero, are created on every track load.
            Race.slots = new int[8][];
            for (int slot = 0; slot < 8; slot++) {
                Race.slots[slot] = new int[2];
            }
            SoundBank.readUnsignedByte();
            // The segment count comes from the resource and sizes all per-segment arrays that
            // follow.
            segmentCurves = new int[trackLength = SoundBank.readUnsignedShort()];
            segmentHills = new int[trackLength];
            segmentFlags = new byte[trackLength];
            for (int seg = 0; seg < trackLength; seg++) {
                // packed: bits 11..15 curve, bits 6..10 pitch (signed 5-bit degrees), bits 0..5 flags
                int packed;
                int curve;
                // The 5-bit field is sign-extended: raw values 16 to 31 become -16 to -1.
                if ((curve = (packed = SoundBank.readUnsignedShort()) >> 11 & 0x1f) > 15) {
                    curve -= 32;
                }
                // Degrees are scaled to 2048 units per turn; for example raw 30 becomes -2 and (-2
                // << 11) / 360 truncates to -11, while 5 gives 10240 / 360 = 28.
                segmentCurves[seg] = (curve << 11) / 360;
                int pitch;
                if ((pitch = packed >> 6 & 0x1f) > 15) {
                    pitch -= 32;
                }
                // The pitch uses the same sign extension and scaling as the curve.
                segmentHills[seg] = (pitch << 11) / 360;
                // The low six bits are kept unchanged as segment flags.
                segmentFlags[seg] = (byte) (packed & 0x3f);
            }
            for (int seg = 0; seg < trackLength; seg++) {
                // The base tile is always read, to stay aligned, but it only replaces a zero entry
                // from the chosen variant, so non-zero variant tiles take priority. segmentEvents
                // needs at least trackLength entries, or the index throws and ends loading
                // through the catch block.
                short tile = (short) SoundBank.readUnsignedShort();
                if (segmentEvents[seg] == 0) {
                    segmentEvents[seg] = tile;
                }
                // 16384 is 0x4000, so this matches tiles whose top nibble is 4. The low 11 bits
                // pick a decoration entry, and the unsigned object byte found there picks the
                // object whose parameter is tested.
                if ((segmentEvents[seg] & 0xf000) == 16384) {
                    int objectIndex = decorationObjects[segmentEvents[seg] & 0x7ff] & 0xff;
                    short objectParam = objectSprites[objectIndex][1];
                    // In game mode 4, such tiles are cleared unless their object's parameter is 1.
                    if (gameMode == 4 && objectParam != 1) {
                        segmentEvents[seg] = 0;
                    }
                }
            }
            segmentScenery = new byte[trackLength];
            for (int seg = 0; seg < trackLength; seg++) {
                segmentScenery[seg] = (byte) SoundBank.readUnsignedByte();
            }
            // Eleven extra slots sit before the objects, matching the obj + 11 slot used by
            // loadObjectSprites.
            scaledFrames = new Image[objectCount + 11][];
            scaledOffsets = new byte[objectCount + 11][];
            // Modes 2, 3, 4 and 7 clear trafficEnabled; every other mode sets it.
            if (gameMode != 4 && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                trafficEnabled = true;
            } else {
                trafficEnabled = false;
            }
            trafficInterval = 0;
            (camXTable = new int[8])[0] = 280;
            camXTable[1] = 280;
            camXTable[2] = 260;
            camXTable[3] = 250;
            camXTable[4] = 0;
            camXTable[5] = 240;
            camXTable[6] = 230;
            camXTable[7] = 250;
            (camYTable = new int[8])[0] = 128;
            camYTable[1] = 128;
            camYTable[2] = 120;
            camYTable[3] = 115;
            camYTable[4] = 0;
            camYTable[5] = 110;
            camYTable[6] = 105;
            camYTable[7] = 115;
            (camZTable = new int[8])[0] = 0;
            camZTable[1] = 0;
            camZTable[2] = 10;
            camZTable[3] = 20;
            camZTable[4] = 0;
            camZTable[5] = 30;
            camZTable[6] = 40;
            camZTable[7] = 20;
            // Only the success path closes the reader. Any exception goes to the catch below,
            // which returns quietly and leaves every field assigned so far in place.
            SoundBank.closeResource();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * With load set, caches the object sprites and then drops them from the sprite
     * table; otherwise only marks the sprites the objects need.
     */
    private static void loadObjectSprites(boolean load) {
        // Object obj's sprite is cached into slot obj + 11 with the fixed final argument 4;
        // without load, only its sprite id and any shadow id are flagged in spritesNeeded.
        for (int obj = 0; obj < objectSprites.length; obj++) {
            if (objectSprites[obj] != null) {
                short spriteId = objectSprites[obj][0];
                short spriteParam = objectSprites[obj][1];
                if (load) {
                    cacheScaledFrame(obj + 11, spriteId, spriteParam, -1, -1, 4);
                } else {
                    spritesNeeded[spriteId] = true;
                }
                short shadowId;
                if (objectHitSprites[obj] != null && (shadowId = objectHitSprites[obj][0]) >= 0 && !load) {
                    spritesNeeded[shadowId] = true;
                }
            }
        }
        if (load) {
            // A second pass runs only after every object has been cached, so a sprite shared by
            // several objects is still present for each cacheScaledFrame call before it is cleared
            // here.
            for (int obj = 0; obj < objectSprites.length; obj++) {
                if (objectSprites[obj] != null) {
                    short spriteId = objectSprites[obj][0];
                    // track 5 keeps sprite 25
                    if (trackId != 5 || spriteId != 25) {
                        sprites[spriteId] = null;
                    }
                }
                Sprite shadow;
                // A shadow's first frame is decoded and its raw data released only while rawData
                // is still set, so a shadow shared by several objects is decoded once.
                if (objectHitSprites[obj] != null && (shadow = sprites[objectHitSprites[obj][0]]).rawData != null) {
                    shadow.buildImages(0, 0, -1, -1);
                    shadow.freeData();
                }
            }
        }
        // Requested after the references are dropped so that released sprite data can be
        // reclaimed.
        System.gc();
    }

    /** Mixes two opaque RGB colours; alpha 256 gives from, 0 gives to. */
    private static int blendColor(int from, int to, int alpha) {
        // The mask starts on the red channel and moves down eight bits per pass, through green to
        // blue.
        int channelMask = 16711680;
        // The result starts with alpha 0xff; the early returns below hand back their argument
        // unchanged, alpha included.
        int result = -16777216;
        if (alpha <= 0) {
            return to;
        }
        if (alpha >= 256) {
            return from;
        }
        for (; channelMask > 0; channelMask >>= 8) {
            // Example with alpha 128, from 0xFF0000 and to 0x0000FF: red gives 0x7F0000 and blue
            // 0x7F, for 0xFF7F007F. The red product can go past the int range, but the true sum
            // stays below 2^32, so the wrapped bits that the shift and mask keep are still exact.
            result |= (from & channelMask) * alpha + (to & channelMask) * (256 - alpha) >> 8 & channelMask;
        }
        return result;
    }

    private static Sprite createSprite(int id, boolean decode, int unused) {
        Sprite sprite;
        (sprite = new Sprite()).load(SoundBank.readEntry(id), 0, 0, -1);
        if (decode) {
            // With decode set, every frame is decoded at once and the raw data is then released;
            // otherwise frames are left for decoding later.
            for (int frame = 0; frame < sprite.paletteCount; frame++) {
                sprite.buildImages(frame, 0, -1, -1);
            }
            sprite.freeData();
        }
        return sprite;
    }

    private static void loadSprite(int id, boolean decode) {
        // Replaces whatever sprite was stored under this id, so the id doubles as the index into
        // sprites.
        sprites[id] = createSprite(id, decode, 0);
    }

    /*
     * Loads game data in numbered stages and later frees most of it again. runStage is called
     * repeatedly; each call does the work for the current value of stage, advances it, and returns
     * true only when stage 39 is reached. Most stages open one resource file through SoundBank, fill
     * static arrays from it, and close it, though files opened at stages 5 and 9 stay open across
     * later stages. Per-slot stages repeat by undoing the increment, with loadIndex as the slot
     * index. releaseMenuResources drops what loading built, except the current player's unit sprite and
     * sprite 27.
     */

	// Runs one step of the staged loading; returns true once all stages are done.
	private static boolean runStage() throws Exception {
		// A case that wants to run again decrements stage, so the shared stage++ at the end leaves
		// it unchanged for the next call.
		switch (stage) {
			case 1 : {
				SoundBank.openResource("/3");
				SoundBank.loadTexts(0, textLanguage);
				SoundBank.closeResource();
				break;
			}
			case 3 : {
				saveGame();
				if (backgroundImage == null) {
					// The 176x220 back image is created only once and reused on later loads.
					backBuffer = (backgroundImage = Image.createImage(176, 220)).getGraphics();
				}
				rowLimits = new int[carModelCount][8];
				carColors = new int[carModelCount][];
				carExtraSpriteIds = new byte[carModelCount];
				carBaseStats = new short[carModelCount][6];
				previewParts = new byte[8];
				previewStats = new int[5];
				bestScores = new int[carModelCount];
				SoundBank.openResource("/6");
				loadIndex = 0;
				break;
			}
			case 4 : {
				if (loadIndex < carModelCount) {
					int slot = loadIndex;
					// Each slot's record starts at the offset held in carModels[slot][0].
					SoundBank.seekEntry(carModels[slot][0]);
					bestScores[slot] = SoundBank.readUnsignedByte();
					SoundBank.skipBytes(13);
					// Skips a variable block of count*2+11 bytes, for example a count of 3 skips
					// 17 bytes.
					SoundBank.skipBytes((SoundBank.readUnsignedByte() << 1) + 11);
					int k = 0;
					while (k < 6) {
						// Skips six lists whose entries are 3 bytes each.
						SoundBank.skipBytes(SoundBank.readUnsignedByte() * 3);
						++k;
					}
					int count = SoundBank.readUnsignedByte();
					carColors[slot] = new int[count];
					int idx = 0;
					while (idx < count) {
						// Three bytes form an opaque RGB colour, for example 0x12, 0x34, 0x56 give
						// 0xFF123456.
						carColors[slot][idx] = 0xFF000000 | SoundBank.readUnsignedByte() << 16 | (SoundBank.readUnsignedByte() & 0xFF) << 8 | SoundBank.readUnsignedByte() & 0xFF;
						++idx;
					}
					carExtraSpriteIds[slot] = (byte) SoundBank.readUnsignedByte();
					carBaseStats[slot][0] = (short) SoundBank.readUnsignedShort();
					carBaseStats[slot][1] = (short) SoundBank.readUnsignedShort();
					carBaseStats[slot][2] = (short) SoundBank.readUnsignedByte();
					carBaseStats[slot][3] = (short) SoundBank.readUnsignedByte();
					int count2 = SoundBank.readUnsignedByte();
					for (int s3 = 0; s3 < count2; s3++) {
						// slot2 indexes an 8-entry row, so the data must keep it within 0 to 7.
						int slot2 = SoundBank.readUnsignedByte();
						rowLimits[slot][slot2] = SoundBank.readUnsignedShort();
					}
					for (int s3 = 0; s3 < 8; s3++) {
						rowLimits[slot][s3] |= 1;
					}
					// Entry 0 becomes a mask with one bit per colour, for example 3 colours give
					// 0b111 = 7.
					rowLimits[slot][0] = (1 << count) - 1;
					// Repeats stage 4 for the next slot; once every slot is read, the else path
					// closes the file and moves on.
					stage--;
					loadIndex++;
					break;
				}
				SoundBank.closeResource();
				break;
			}
			case 5 : {
				SoundBank.openResource("/9");
				if (menuLayer == null) {
					menuLayer = new Sprite();
					menuLayer = createSprite(0, false, 0);
				}
				SoundBank.closeResource();
				// This file stays open through stages 6 to 8 and is closed after the icon sprites
				// are built.
				SoundBank.openResource("/4");
				break;
			}
			case 6 : {
				if (dialogBox == null) {
					dialogBox = new Sprite();
					dialogBox = createSprite(23, false, 0);
				}
				dialogBox.buildImages(0, 0, -1, -1);
				dialogBox.freeData();
				break;
			}
			case 7 : {
				graphics.setColor(128);
				useBackBuffer();
				drawMenuBackground(false);
				restoreGraphics();
				break;
			}
			case 8 : {
				iconSprites = new Sprite[7];
				// Icon sprites come from indices 24 to 30.
				for (int i = 0; i < 7; i++) {
					iconSprites[i] = createSprite(i + 24, false, 0);
				}
				SoundBank.closeResource();
				break;
			}
			case 9 : {
				// Stays open for the sprite stages that follow and is closed at stage 25.
				SoundBank.openResource("/5");
				break;
			}
			case 12 : {
				fonts[1] = null;
				loadFont(1, 1);
				fonts[1].buildImages(1, 0, -1, -1);
				break;
			}
			case 13 : {
				loadFont(2, 2);
				break;
			}
			case 14 : {
				loadIndex = 0;
				break;
			}
			case 15 : {
				loadSprite(43, false);
				break;
			}
			case 16 : {
				if (loadIndex < carModelCount) {
					// A value of -1 marks a slot with no extra sprite to load.
					if (carExtraSpriteIds[loadIndex] != -1) {
						loadSprite(carExtraSpriteIds[loadIndex], false);
					}
					stage--;
					loadIndex++;
					break;
				}
				loadIndex = 0;
				break;
			}
			case 18 : {
				loadSprite(28, false);
				break;
			}
			case 19 : {
				loadSprite(27, true);
				break;
			}
			case 21 : {
				if (loadIndex < carModelCount) {
					// Loads each slot's unit sprite; after the last slot, the current player's
					// level entry is made ready.
					loadSprite(carModels[loadIndex][2], false);
					loadIndex++;
					stage--;
					break;
				}
				byte player;
				ensureFrameLoaded(player = raceSettings[0], carParts[player][0]);
				loadIndex = 0;
				break;
			}
			case 23 : {
				loadSprite(41, true);
				break;
			}
			case 25 : {
				loadSprite(42, true);
				SoundBank.closeResource();
				break;
			}
			case 31 : {
				// Runs only on the first load, because statWeights stays set afterwards.
				if (statWeights == null) {
					SoundBank.openResource("/1");
					SoundBank.seekEntry(4);
					statWeights = new byte[5];
					// statWeights[0] is left zero; the four bytes after offset 4 fill indices 1 to 4.
					int i = 1;
					while (i < 5) {
						statWeights[i] = (byte) SoundBank.readUnsignedByte();
						++i;
					}
					categoryNameIds = new int[8];
					categoryIconFrames = new int[8];
					partCounts = new byte[8];
					partNameIds = new int[8][];
					dataRowsB = new byte[8][];
					costTable = new byte[8][][];
					int k = 0;
					while (k < 8) {
						categoryNameIds[k] = SoundBank.readUnsignedShort();
						categoryIconFrames[k] = SoundBank.readUnsignedByte();
						partCounts[k] = (byte) SoundBank.readUnsignedByte();
						partNameIds[k] = new int[partCounts[k]];
						costTable[k] = new byte[partCounts[k]][5];
						dataRowsB[k] = new byte[partCounts[k]];
						// Segment 0 stores only its value, so dataRowsB[k][0] and every cost in
						// costTable[k][0] stay zero.
						partNameIds[k][0] = SoundBank.readUnsignedShort();
						int s3 = 1;
						while (s3 < partCounts[k]) {
							int packed = SoundBank.readUnsignedShort();
							// Low 12 bits give the value; the top bits give sign flags for the
							// four costs below.
							partNameIds[k][s3] = packed & 0xFFF;
							dataRowsB[k][s3] = (byte) SoundBank.readUnsignedByte();
							costTable[k][s3][0] = (byte) SoundBank.readUnsignedByte();
							// upper bits of the packed value hold the sign of each nibble below
							int flags = packed >> 12;
							int word = SoundBank.readUnsignedShort();
							int idx = 1;
							while (idx < 5) {
								// Cost idx comes from nibble idx-1 of word and is negated when
								// flag bit idx-1 is set, for example word 0x4321 with flags 0b0010
								// gives 1, -2, 3, 4.
								costTable[k][s3][idx] = (byte) (word >> (idx - 1 << 2) & 0xF);
								if ((flags >> idx - 1 & 1) != 0) {
									costTable[k][s3][idx] = (byte) (-costTable[k][s3][idx]);
								}
								++idx;
							}
							++s3;
						}
						++k;
					}
					bonusPercent = new int[5];
					int idx = 1;
					while (idx < 5) {
						for (int i3 = 0; i3 < 8; i3++) {
							// The search starts from segment 0, whose costs are zero, so a group
							// whose costs are all negative adds 0.
							byte best = costTable[i3][0][idx];
							for (int j3 = 1; j3 < partCounts[i3]; j3++) {
								if (best < costTable[i3][j3][idx]) {
									best = costTable[i3][j3][idx];
								}
							}
							bonusPercent[idx] += best;
						}
						++idx;
					}
					byte maxSegments = 0;
					for (int i3 = 0; i3 < 8; i3++) {
						if (maxSegments < partCounts[i3]) {
							maxSegments = partCounts[i3];
						}
					}
					// labelWidths is sized to the largest of these counts so any of their index
					// ranges fits in it.
					int max = Math.max(Math.max(Math.max(maxSegments, carModelCount), GameCanvas.cupCount), 8);
					menuItemCount = 0;
					labelWidths = new int[max];
					SoundBank.closeResource();
				}
				break;
			}
			case 32 : {
				// Errors from opening, seeking and closing this file are ignored.
				try {
					SoundBank.openResource("/8");
				} catch (Exception ex) {}
				try {
					SoundBank.seekEntry(0);
				} catch (Exception ex) {}
				// Each record holds 4 shorts: the first is read with readSafeByte, the rest with
				// readSafeValue; edges use 6 per record and faces 3.
				speakerRecords = new short[readSafeLength() << 2];
				int i = 0;
				while (i < speakerRecords.length) {
					if (i % 4 == 0) {
						speakerRecords[i] = (short) readSafeByte();
					} else {
						speakerRecords[i] = (short) readSafeValue();
					}
					++i;
				}
				scriptArgsB = new short[readSafeLength() * 6];
				i = 0;
				while (i < scriptArgsB.length) {
					if (i % 6 == 0) {
						scriptArgsB[i] = (short) readSafeByte();
					} else {
						scriptArgsB[i] = (short) readSafeValue();
					}
					++i;
				}
				scriptArgsC = new short[readSafeLength() * 3];
				i = 0;
				while (i < scriptArgsC.length) {
					if (i % 3 == 0) {
						scriptArgsC[i] = (short) readSafeByte();
					} else {
						scriptArgsC[i] = (short) readSafeValue();
					}
					++i;
				}
				int bodyCount;
				// Each body takes 22 shorts in finalRaceStats, plus its own parts array and 5 frame
				// arrays, all filled by loadBlocks.
				finalRaceStats = new short[(bodyCount = readSafeLength()) * 22];
				finalRaceUnlocks = new short[bodyCount][];
				finalRaceScripts = new short[bodyCount][5][];
				loadBlocks(bodyCount, finalRaceStats, finalRaceUnlocks, finalRaceScripts);
				int headCount;
				raceStats = new short[(headCount = readSafeLength()) * 22];
				raceUnlocks = new short[headCount][];
				raceScripts = new short[headCount][5][];
				loadBlocks(headCount, raceStats, raceUnlocks, raceScripts);
				try {
					SoundBank.closeResource();
				} catch (Exception ex) {}
				break;
			}
			case 33 : {
				SoundBank.openResource("/7");
				// releaseMenuResources unloads exactly this set of entries.
				SoundBank.createPlayer(0);
				SoundBank.createPlayer(22);
				SoundBank.createPlayer(23);
				SoundBank.createPlayer(21);
				SoundBank.createPlayer(20);
				SoundBank.createPlayer(8);
				SoundBank.createPlayer(9);
				SoundBank.closeResource();
				break;
			}
			case 34 : {
				SoundBank.prepareSound(0);
				drawVolumeBar();
				break;
			}
			case 39 : {
				// Returns before stage++, so stage stays at 39 and later calls keep returning
				// true.
				return true;
			}
		}
		stage++;
		return false;
	}

	/**
	 * Undoes most of the loading so the next load rebuilds it, while statWeights and the cost tables
	 * from stage 31 are kept.
	 */
	private static void releaseMenuResources() {
		backgroundImage = null;
		backBuffer = null;
		int skip = carModels[raceSettings[0]][2];
		for (int j = 0; j < 45; j++) {
			// Sprite 27 and the current player's unit sprite from carModels[raceSettings[0]][2] are kept;
			// all others from 0 to 44 are dropped.
			if (j != skip && j != 27) {
				sprites[j] = null;
			}
		}
		SoundBank.stopMusic();
		SoundBank.stopAll();
		SoundBank.freePlayer(0);
		SoundBank.freePlayer(22);
		SoundBank.freePlayer(23);
		SoundBank.freePlayer(21);
		SoundBank.freePlayer(20);
		SoundBank.freePlayer(8);
		SoundBank.freePlayer(9);
		previewStats = null;
		rowLimits = null;
		previewParts = null;
		bestScores = null;
		clearPanel();
		// iconSprites exists only once stage 8 has run, so it is checked for null.
		if (iconSprites != null) {
			for (int j = 0; j < iconSprites.length; j++) {
				iconSprites[j].freeData();
				iconSprites[j] = null;
			}
			iconSprites = null;
		}
		appVersion = null;
	}

    /*
     * Loads and unloads a race scene and a menu on a MIDP canvas, one step per call, and holds small
     * helpers for shifting the drawing origin. advanceRaceStage and advanceMenuStage both read the shared
     * static stage counter, do that step's work and then increment it; they return true only at their
     * last stage, so a caller must keep calling them until then. The race steps open SoundBank
     * resources, allocate scene arrays, build tinted strip images, flag the sprite slots the scene
     * needs and load them, then hand sprites to Car's static fields. unloadRace undoes this by
     * nulling the same fields, and every member is static state shared by all methods.
     */

    // Performs one loading step of the race per call; returns true once loading is complete.
    private static boolean advanceRaceStage() throws Exception {
        // This runs on every step, so the menu's dialog sprite and slot 23 are released no matter
        // which stage is current.
        if (dialogBox != null) {
            sprites[23] = null;
            dialogBox = null;
        }
        switch (stage) {
            case 1: {
                saveGame();
                // 45 flags, matching the 45 sprite slots that stage 14 scans.
                spritesNeeded = new boolean[45];
                SoundBank.openResource("/" + 3);
                SoundBank.loadTexts(1, textLanguage);
                resultCounters = new int[10][3];
                Car.health = new int[8][2];
                break;
            }
            case 2: {
                SoundBank.openResource("/" + 7);
                SoundBank.createPlayer(1);
                SoundBank.createPlayer(2);
                // The same quickRace test picks the chunk in unloadRace, so quickRace and quickRaceCup
                // must not change between loading and unloading.
                if (quickRace) {
                    SoundBank.createPlayer(cupDefs[quickRaceCup][4]);
                } else {
                    SoundBank.createPlayer(cupDefs[raceSettings[1]][4]);
                }
                for (int i = 8; i < 24; i++) {
                    SoundBank.createPlayer(i);
                }
                SoundBank.createPlayer(9);
                segTrackIndex = new int[6];
                segX = new int[7];
                segDepth = new int[7];
                segHeight = new int[7];
                segStepX = new int[6];
                segStepDepth = new int[6];
                segStepHeight = new int[6];
                segScale = new int[7];
                segClipBottom = new int[6];
                segClipLeft = new int[7];
                segClipWidth = new int[7];
                frontSpriteCounts = new short[6];
                frontSprites = new Car[6][10];
                backSpriteCounts = new short[6];
                backSprites = new Car[6][10];
                segScreenX = new int[7];
                segScreenY = new int[7];
                segScreenWidth = new int[7];
                break;
            }
            case 3: {
                // Variant choice: demo uses 4, quickRace uses 0, and otherwise raceSettings[2]. The
                // one exception is cup 6 with variant 4, which loads variant 5; for example
                // raceSettings[1] = 6 and raceSettings[2] = 4 gives loadTrack(cupDefs[6][0], 5).
                if ( tutorialRace) {
                    loadTrack(cupDefs[quickRaceCup][0], 4);
                } else if (quickRace) {
                    loadTrack(cupDefs[quickRaceCup][0], 0);
                } else {
                    if (raceSettings[1] == 6 && raceSettings[2] == 4) {
                        loadTrack(cupDefs[raceSettings[1]][0], 5);
                    } else {
                        loadTrack(cupDefs[raceSettings[1]][0], raceSettings[2]);
                    }
                }
                // Always taken from raceSettings[1], even when quickRace chose the cup; stages
                // 13, 16 and 24 test this value for 0, 1 and 5.
                trackId = cupDefs[raceSettings[1]][0];
                break;
            }
            case 4: {
                // Releases slot 27 and the unit's slot from carModels column 2, the same two slots
                // that unloadRace leaves in place.
                if (sprites[27] != null) {
                    sprites[27] = null;
                }
                int slot = carModels[raceSettings[0]][2];
                if (sprites[slot] != null) {
                    sprites[slot] = null;
                }
                break;
            }
            case 5: {
                SoundBank.openResource("/" + 4);
                (hud = new Sprite()).load(SoundBank.readEntry(trackMetrics[1]), 0, 0, (-1));
                hud.setPalette(0);
                hud.buildImages(0, 0, (-1), (-1));
                hud.freeData();
                // 1024 pixels is 16 source rows of 64 pixels, the layout that stage 7 reads back
                // with phaseIdx << 6.
                roadTexturePixels = new int[1024];
                roadStrips = new Image[52];
                loadIndex = 0;
                break;
            }
            case 6: {
                roadTextureImage = SoundBank.loadImage(trackMetrics[2]);
                break;
            }
            case 7: {
                // After the backdrop pixels are in roadTexturePixels, the image is dropped and a
                // collection is requested before the 52 strip images are allocated.
                skewImage(roadTextureImage, roadTexturePixels, 0, 64, 0, 0, 64, 16);
                roadTextureImage = null;
                System.gc();
                int[] pixels = roadTexturePixels;
                Image[] frames = roadStrips;
                int topColor = borderColor;
                int bottomColor = horizonColor;
                int lowBound = trackMetrics[5];
                int highBound = trackMetrics[6];
                int divisor = trackMetrics[4];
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
                    int[] rowBuf = pixelBuffer;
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
                    images[outIndex++] = Image.createRGBImage(pixelBuffer, size, 2, false);
                }
                break;
            }
            case 8: {
                stripLaneWidths = new short[52];
                for (int i = 0; i < 52; i++) {
                    if (roadStrips[i] != null) {
                        // laneCount must be nonzero; each width is stored divided by it.
                        stripLaneWidths[i] = ((short)(roadStrips[i].getWidth() / laneCount));
                    }
                }
                // The frame ids and source pixels were needed only by stages 5 to 7.
                trackMetrics = null;
                roadTexturePixels = null;
                break;
            }
            case 9: {
                SoundBank.closeResource();
                break;
            }
            case 10: {
                loadObjectSprites(false);
                break;
            }
            case 11: {
                // These flags, and the others set in stages 12 and 13, choose which sprite slots
                // stage 14 loads.
                spritesNeeded[3] = true;
                spritesNeeded[5] = true;
                spritesNeeded[4] = true;
                break;
            }
            case 12: {
                spritesNeeded[24] = true;
                spritesNeeded[41] = true;
                spritesNeeded[29] = true;
                spritesNeeded[26] = true;
                break;
            }
            case 13: {
                player = new Car(0);
                // loadCarStats returns the sprite slot it used; the player's slot is remembered
                // in playerSpriteSlot and flagged for loading.
                playerSpriteSlot = loadCarStats(carModels[raceSettings[0]][0], player);
                spritesNeeded[playerSpriteSlot] = true;
                pickups = new Car[2];
                for (int i = 0; i < 2; i++) {
                    pickups[i] = new Car(4);
                }
                // Modes 2, 3 and 7 get no traffic, rival, chaser or obstacle car. The helicopter instead
                // depends on track 0, 1 or 5 and excludes only modes 2 and 3.
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    spritesNeeded[7] = true;
                    (trafficCar = new Car(2)).sizes = new short[12];
                    trafficCar.sizes[6] = 120;
                    trafficCar.sizes[9] = 200;
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    rivalCar = new Car(1);
                    // When the player's slot is 18 or 19, the companion gets a random unit's
                    // sprite in its own slot. Otherwise it shares the player's slot and copies the
                    // player.
                    if (playerSpriteSlot == 18 || playerSpriteSlot == 19) {
                        rivalSpriteSlot = loadCarStats(carModels[SoundBank.randomRange(0, 8)][0], rivalCar);
                    } else {
                        rivalSpriteSlot = playerSpriteSlot;
                        rivalCar.copyFrom(player);
                    }
                    rivalCar.sizes[9] /= 2;
                    spritesNeeded[rivalSpriteSlot] = true;
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    chaserCar = new Car(3);
                    loadCarStats(11, chaserCar);
                    chaserCar.sizes[9] /= 2;
                    spritesNeeded[6] = true;
                }
                if ((trackId == 1 || trackId == 0 || trackId == 5) && gameMode != 2 && gameMode != 3) {
                    helicopter = new Car(5);
                    spritesNeeded[8] = true;
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    (obstacleCar = new Car(6)).sizes = new short[12];
                    obstacleCar.sizes[6] = 200;
                    obstacleCar.sizes[9] = 200;
                    spritesNeeded[21] = true;
                    if (trackId == 5) {
                        (secondObstacleCar = new Car(6)).sizes = new short[12];
                        secondObstacleCar.sizes[6] = 200;
                        secondObstacleCar.sizes[9] = 200;
                        spritesNeeded[25] = true;
                    }
                }
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    spritesNeeded[21] = true;
                    if (trackId == 5) {
                        spritesNeeded[25] = true;
                    }
                }
                // Slot 2 becomes fonts[2] in stage 17. Resource 5, opened here, stays open
                // through every repeat of stage 14.
                spritesNeeded[2] = true;
                loadIndex = 0;
                SoundBank.openResource("/" + 5);
                break;
            }
            case 14: {
                // Skips slots that are not flagged.
                while (loadIndex < 45 && !spritesNeeded[loadIndex]) {
                    loadIndex++;
                }
                if (loadIndex < 45) {
                    // Load one sprite per step and stay on this stage until all are loaded.
                    loadSprite(loadIndex, false);
                    loadIndex++;
                    // Cancels the stage++ at the end, so stage 14 repeats. With flags on 2, 3 and
                    // 4, three calls load them and the fourth finds none, closes the reader and
                    // moves on.
                    stage--;
                } else {
                    loadIndex = 0;
                    SoundBank.closeResource();
                }
                break;
            }
            case 15: {
                for (int i = 0; i < sprites[4].palettes[0].length; i++) {
                    // Palette entries with any bit set in the top byte are replaced by fillColor;
                    // entries whose top byte is 0 are kept.
                    if ((sprites[4].palettes[0][i] & ~0xffffff) != 0) {
                        sprites[4].palettes[0][i] = fillColor;
                    }
                }
                // Slot 6 was flagged in stage 13 under the same game-mode test; demo mode only
                // skips caching it here.
                if (!tutorialRace && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    sprites[6].buildImages(0, 0, (-1), (-1));
                    sprites[6].freeData();
                }
                sprites[3].buildImages(0, 0, (-1), (-1));
                sprites[3].freeData();
                sprites[5].buildImages(0, 0, (-1), (-1));
                sprites[5].freeData();
                sprites[4].buildImages(0, 0, (-1), (-1));
                sprites[4].freeData();
                break;
            }
            case 16: {
                // Same condition under which stage 13 created the helicopter and flagged slot 8.
                if ((trackId == 1 || trackId == 0 || trackId == 5) && gameMode != 2 && gameMode != 3) {
                    sprites[8].buildImages(0, 0, (-1), (-1));
                    sprites[8].freeData();
                }
                sprites[24].buildImages(0, 0, (-1), (-1));
                sprites[24].freeData();
                sprites[29].buildImages(0, 0, (-1), (-1));
                sprites[29].freeData();
                sprites[41].buildImages(0, 0, (-1), (-1));
                sprites[41].freeData();
                break;
            }
            case 17: {
                fonts[2] = sprites[2];
                fonts[2].charMap = charMap;
                fonts[2].metrics = fontMetrics[2];
                fonts[2].buildImages(0, 0, (-1), (-1));
                fonts[2].buildImages(1, 0, (-1), (-1));
                fonts[2].freeData();


                focusLayer = sprites[24];
                // Car's static sprite references point at slots loaded above; the player's slot
                // comes from playerSpriteSlot.
                Car.carSprites = sprites[playerSpriteSlot];
                Car.chaserSprites = sprites[6];
                Car.effectSprites = sprites[3];
                Car.flameSprites = sprites[5];
                Car.shadowSprites = sprites[4];
                Car.heliSprites = sprites[8];
                break;
            }
            case 18: {
                if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    int seq;
                    // Picks a companion variant different from the player's variant in carParts.
                    // For example, with 4 variants, a player on 3 and a draw of 3, the result is
                    // (3 + 1) % 4 = 0. variantCount must be positive.
                    if ((seq = SoundBank.randomRange(0, sprites[rivalSpriteSlot].paletteCount)) == carParts[raceSettings[0]][0]) {
                        seq = (seq + 1) % sprites[rivalSpriteSlot].paletteCount;
                    }
                    sprites[rivalSpriteSlot].setPalette(seq);
                    int frame1 = sprites[rivalSpriteSlot].frameAt(2);
                    // Cache entry 0 is built only outside demo mode; entry 1 is always built.
                    if (!tutorialRace) {
                        cacheScaledFrame(0, rivalSpriteSlot, frame1, (-1), (-1), 4);
                    }
                    int frame2 = sprites[rivalSpriteSlot].frameAt(1);
                    cacheScaledFrame(1, rivalSpriteSlot, frame2, (-1), (-1), 1);
                }
                loadIndex = 0;
                break;
            }
            case 20: {
                Sprite la = sprites[playerSpriteSlot];
                byte frame = carParts[raceSettings[0]][0];
                // The player's sprite is fixed to the unit's variant, and modules of type 1 with
                // flag 1 are switched off by setting type -1 before loading finishes.
                la.currentPalette = frame;
                la.buildImages(frame, 0, (-1), (-1));
                for (int i = 0; i < la.moduleCount; i++) {
                    if (la.moduleTypes[i] == 1 && la.moduleFlags[i] == 1) {
                        la.moduleTypes[i] = (-1);
                    }
                }
                la.freeData();
                break;
            }
            case 22: {
                if (!tutorialRace && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    // Slot 7 was flagged in stage 13 under the same game-mode test; once its
                    // frames are cached into entries 3 and 2, the sprite itself is dropped.
                    cacheScaledFrame(3, 7, 2, (-1), (-1), 3);
                    cacheScaledFrame(2, 7, 1, (-1), (-1), 3);
                    sprites[7] = null;
                }
                break;
            }
            case 23: {
                cacheScaledFrame(5, 4, 1, (-1), (-1), 4);
                loadObjectSprites(true);
                break;
            }
            case 24: {
                if (!tutorialRace && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                    Sprite la;
                    (la = sprites[21]).buildImages(0, 0, (-1), (-1));
                    la.freeData();
                    if (trackId == 5) {
                        Sprite la1;
                        (la1 = sprites[25]).buildImages(0, 0, (-1), (-1));
                        la1.freeData();
                    }
                    cacheScaledFrame(4, 21, 0, (-1), (-1), 3);
                    if (trackId == 5) {
                        cacheScaledFrame(10, 25, 0, (-1), (-1), 3);
                    }
                    // After caching, sprite 21 keeps the module images of its current animation
                    // only for modules 3 and 4.
                    for (int i = 0; i < la.moduleCount; i++) {
                        if (i < 3 || i > 4) {
                            la.images[la.currentPalette][i] = null;
                        }
                    }
                }
                break;
            }
            case 25: {
                int[] hits = carStats;
                Car lc = player;
                for (int i = 0; i < 4; i++) {
                    // Speeds 0 to 3 are scaled with mode 1 and the base speed with mode 3, both
                    // using carStats; Car.speedUnit takes the scaled base speed.
                    lc.speeds[i] = scaleValue(lc.speeds[i], 1, hits);
                }
                lc.acceleration = scaleValue(lc.acceleration, 3, hits);
                Car.speedUnit = lc.acceleration;
                break;
            }
            case 26: {
                floatingScoreIds = new int[1];
                floatingScoreFades = new int[1];
                floatingScoreBonus = new boolean[1];
                resetRace();
                break;
            }
            case 27: {
                // The flags are no longer needed once stage 14 has loaded the sprites.
                spritesNeeded = null;
                break;
            }
            case 28: {
                // Returns without advancing, so later calls keep returning true until the stage
                // counter is reset.
                return true;
            }
            // Stages with no case, such as 0, 19 and 21, do nothing and just advance.
            default: {
            }
        }
        stage++;
        return false;
    }

    /**
     * Releases what advanceRaceStage allocated. Car fields and nested arrays are tested for null
     * before their elements are cleared or released.
     */
    private static void unloadRace() {
        trackMetrics = null;
        // SoundBank.stopMusic is called only when sound is off and music is on.
        if (!soundEnabled && musicEnabled) {
            SoundBank.stopMusic();
        }
        SoundBank.stopAll();
        SoundBank.freePlayer(1);
        SoundBank.freePlayer(2);
        // Mirrors stage 2's choice, so it unloads the same entry chunk that was loaded.
        if (quickRace) {
            SoundBank.freePlayer(cupDefs[quickRaceCup][4]);
        } else {
            SoundBank.freePlayer(cupDefs[raceSettings[1]][4]);
        }
        for (int i = 8; i < 24; i++) {
            SoundBank.freePlayer(i);
        }
        SoundBank.freePlayer(9);
        segTrackIndex = null;
        segX = null;
        segDepth = null;
        segHeight = null;
        segStepX = null;
        segStepDepth = null;
        segStepHeight = null;
        segScale = null;
        segClipBottom = null;
        segClipLeft = null;
        segClipWidth = null;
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
        segScreenX = null;
        segScreenY = null;
        segScreenWidth = null;
        hud = null;
        segmentCurves = null;
        segmentHills = null;
        segmentFlags = null;
        buildingColors = null;
        buildingWidths = null;
        buildingHeights = null;
        objectHeights = null;
        objectWidths = null;
        stripLaneWidths = null;
        if (objectSprites != null) {
            for (int i = 0; i < objectSprites.length; i++) {
                objectSprites[i] = null;
            }
            objectSprites = null;
        }
        if (objectHitSprites != null) {
            for (int i = 0; i < objectHitSprites.length; i++) {
                objectHitSprites[i] = null;
            }
            objectHitSprites = null;
        }
        decorationObjects = null;
        decorationX = null;
        segmentEvents = null;
        segmentScenery = null;
        if (roadStrips != null) {
            for (int i = 0; i < roadStrips.length; i++) {
                roadStrips[i] = null;
            }
            roadStrips = null;
        }
        modelRecordCounts = null;
        barrierSpans = null;
        if (modelRecords != null) {
            for (int i = 0; i < modelRecords.length; i++) {
                if (modelRecords[i] != null) {
                    for (int j = 0; j < modelRecords[i].length; j++) {
                        modelRecords[i][j] = null;
                    }
                    modelRecords[i] = null;
                }
            }
            modelRecords = null;
        }
        camXTable = null;
        camYTable = null;
        camZTable = null;
        // Clearing Car's static references lets the level sprites be collected.
        Car.carSprites = null;
        Car.chaserSprites = null;
        Car.effectSprites = null;
        Car.flameSprites = null;
        Car.shadowSprites = null;
        Car.heliSprites = null;
        focusLayer = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (obstacleCar != null) {
            obstacleCar.release();
            obstacleCar = null;
        }
        if (secondObstacleCar != null) {
            secondObstacleCar.release();
            secondObstacleCar = null;
        }
        if (helicopter != null) {
            helicopter.release();
            helicopter = null;
        }
        if (chaserCar != null) {
            chaserCar.release();
            chaserCar = null;
        }
        if (trafficCar != null) {
            trafficCar.release();
            trafficCar = null;
        }
        if (rivalCar != null) {
            rivalCar.release();
            rivalCar = null;
        }
        if (pickups != null) {
            for (int i = 0; i < pickups.length; i++) {
                if (pickups[i] != null) {
                    pickups[i].release();
                    pickups[i] = null;
                }
            }
            pickups = null;
        }
        if (Car.health != null) {
            for (int i = 0; i < Car.health.length; i++) {
                Car.health[i] = null;
            }
            Car.health = null;
        }
        floatingScoreIds = null;
        floatingScoreFades = null;
        floatingScoreBonus = null;
        if (scaledOffsets != null) {
            for (int i = 0; i < scaledOffsets.length; i++) {
                scaledOffsets[i] = null;
            }
            scaledOffsets = null;
        }
        if (scaledFrames != null) {
            for (int i = 0; i < scaledFrames.length; i++) {
                scaledFrames[i] = null;
            }
            scaledFrames = null;
        }
        SoundBank.resetTexts();
        int keepIdx = carModels[raceSettings[0]][2];
        // Keeps only the unit's slot and slot 27, the same two that stage 4 cleared, and empties
        // the other slots from 0 to 44.
        for (int j = 0; j < 45; j++) {
            if (j != keepIdx && j != 27) {
                sprites[j] = null;
            }
        }
        slopeWidths = null;
        slopeSides = null;
        slopeColors = null;
        Car.flameLayouts = null;
        clearPanel();
        System.gc();
    }

    // Performs one loading step of the menu per call; returns true once loading is complete.
    private static boolean advanceMenuStage() throws Exception {
        // Requests a collection before every menu step.
        System.gc();
        switch (stage) {
            case 1: {
                SoundBank.openResource("/" + 3);
                // Section 0 is read here, where the race loader reads section 1, both with
                // textLanguage.
                SoundBank.loadTexts(0, textLanguage);
                SoundBank.closeResource();
                break;
            }
            case 3: {
                // This loader runs only for the first load after the start (to the sound prompt),
                // so the saved record is read here; runStage saves it on the later menu loads.
                loadGame();
                // The 176x220 back buffer is created once and reused by later menu loads.
                if (backgroundImage == null) {
                    backBuffer = (backgroundImage = Image.createImage(176, 220)).getGraphics();
                }
                break;
            }
            case 4: {
                SoundBank.openResource("/" + 9);
                menuLayer = new Sprite();
                // The menu sprite is built by createSprite while resource 9 is open.
                menuLayer = createSprite(0, false, 0);
                SoundBank.closeResource();
                break;
            }
            case 5: {
                SoundBank.openResource("/" + 4);
                break;
            }
            case 6: {
                // dialogBox must already be non-null here; this method never assigns it.
                dialogBox.buildImages(0, 0, (-1), (-1));
                dialogBox.setPalette(0);
                dialogBox.freeData();
                break;
            }
            case 9: {
                SoundBank.openResource("/" + 5);
                break;
            }
            case 10: {
                // Each button slot is emptied before loadFont fills it, and fonts[1] must be
                // set by loadFont before it is cached.
                fonts[0] = null;
                loadFont(0, 0);
                break;
            }
            case 12: {
                fonts[1] = null;
                loadFont(1, 1);
                fonts[1].buildImages(1, 0, (-1), (-1));
                fonts[1].buildImages(0, 0, (-1), (-1));
                fonts[1].freeData();
                break;
            }
            case 14: {
                // Slot 27 is one of the two slots that unloadRace keeps.
                loadSprite(27, true);
                break;
            }
            case 15: {
                loadSprite(41, true);
                break;
            }
            case 16: {
                SoundBank.closeResource();
                break;
            }
            case 17: {
                // Returns without advancing, so repeated calls keep reporting completion.
                return true;
            }
            // Stages 0, 2, 7, 8, 11 and 13 are idle steps that only advance.
            default: {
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
        // A new scroll is taken when none is active (shakeTimeLeft <= 0) or when its frame count is at
        // least the current one. For example, with shakeAmplitude 10, frames 5 is ignored and frames
        // 12 replaces it.
        if (shakeTimeLeft <= 0 || shakeAmplitude <= frames) {
            shakeDuration = cursorX;
            shakeDirX = cursorY;
            shakeDirY = speed;
            shakeAmplitude = frames;
            shakeSign = 1;
            // shakeTimeLeft also marks a scroll as active; resetScroll sets it back to 0.
            shakeTimeLeft = cursorX;
        }
    }

    private static void resetScroll() {
        shakeTimeLeft = 0;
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
        Sprite.setClip(graphics, x - screenOffsetX, y - screenOffsetY, w, h);
    }

    /*
     * Advances one frame of a race on a segmented, looping track, with all state kept in static fields
     * shared with the rendering side. stepSimulation(dt) runs in a fixed order: drift detection, the
     * player's and the other cars' movement, track events and hits, then the per-mode rank. It
     * then derives the horizon, smoothed speed, camera and screen offsets and the view shake. Last
     * come the timed spawns of rivals, obstacles and the helicopter, and mode-specific flags. Game
     * modes 2, 3 and 7 skip every car except the player.
     */

    private static void stepSimulation(int dt) {
        driftAllowed = false;
        // Drift is on only if the current segment curves and the next eight segments curve the
        // same way, because a zero or opposite-sign product stops the check. The index wraps
        // modulo trackLength, the segment count, so the check runs across the lap line.
        if (segmentCurves[player.trackPos] != 0) {
            boolean ok = true;
            int h;
            for (h = 1; h <= 8; h++) {
                if (segmentCurves[(player.trackPos + h) % trackLength]
                        * segmentCurves[player.trackPos] <= 0) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                driftAllowed = true;
            }
        }
        Car car = player;
        car.updatePhysics(dt);
        car.updateCrash(dt);
        // Only modes other than 2, 3 and 7 have an enemy, companion, bullet and boss car to
        // update.
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            trafficCar.updateTraffic(dt);
            trafficCar.updateCrash(dt);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            rivalCar.updateRival(dt);
            rivalCar.updateCrash(dt);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            chaserCar.updateChaser(dt);
            chaserCar.updateCrash(dt);
        }
        if (trackId == 1 || trackId == 0 || trackId == 5) {
            if (gameMode != 2 && gameMode != 3) {
                helicopter.updateHelicopter(dt);
            }
        }

        for (int i = 0; i < pickups.length; i++) {
            pickups[i].updatePickup(dt);
        }
        // Hits are tested only while the player has not finished, and only for active cars.
        player.scanTrackEvents();
        if (!player.crashed) {
            for (int i = 0; i < pickups.length; i++) {
                Car temp = pickups[i];
                if (temp.active)
                    temp.tryHit();
            }
            if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (rivalCar.active) {
                    rivalCar.scanTrackEvents();
                    rivalCar.tryHit();
                }
            }
            if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (trafficCar.active) {
                    trafficCar.tryHit();
                }
            }
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            obstacleCar.updateObstacle(dt);
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7 && !player.crashed) {
            if (chaserCar.active) {
                chaserCar.scanTrackEvents();
                chaserCar.tryHit();
            }
        }
        if (!raceFinished) {
            // In mode 4 the count is 1 while the companion is alive but inactive, and 0 once its
            // health is gone. While it is active, the count is 1 only when its distanceTo the player is
            // above -100.
            if (gameMode == 4 && !tutorialRace) {
                if (rivalCar.active) {
                    rank = 0;
                    if (rivalCar.distanceTo(player) > -100) {
                        rank++;
                    }
                } else if (rivalCar.getHealth() <= 0) {
                    rank = 0;
                } else {
                    rank = 1;
                }
            } else if (gameMode == 2) {
                // One step is lost each time raceTime reaches the next threshold: count 3 checks
                // index 0, count 2 checks index 1, and count 1 checks index 2. The guard keeps the
                // index within 0 to 2.
                if (rank > 0 && raceTime >= checkpointTimes[3 - rank]) {
                    rank--;
                    if (prevGoldAmount != rank) {
                        redrawPending = true;
                    }
                    if (rank < 0) {
                        rank = 0;
                    }
                }
            } else if (gameMode == 3) {
                // Total time is raceTime plus penaltySeconds in thousandths. The count is the first
                // index whose threshold the total does not exceed, or 3 if it reaches index 2.
                if (raceTime + penaltySeconds * 1000L < checkpointTimes[2]) {
                    for (int i = 0; i < 3; i++) {
                        int t = checkpointTimes[i];
                        if (raceTime + penaltySeconds * 1000L <= t) {
                            rank = i;
                            break;
                        }
                    }
                } else {
                    rank = 3;
                }
                if (prevGoldAmount != rank) {
                    redrawPending = true;
                }
            } else if (gameMode == 7) {
                if (rank > 0 && pickupsCollected >= checkpointTimes[3 - rank]) {
                    rank--;
                    if (prevGoldAmount != rank) {
                        redrawPending = true;
                    }
                    if (rank < 0) {
                        rank = 0;
                    }
                }
            } else {
                rank = rivalCar.counter;
                if (rivalCar.active && rivalCar.distanceTo(player) > -100) {
                    rank++;
                }
            }
        }
        // Flag 16 reports a changed count only in modes 0, 4, 5 and 6. The stored value is updated
        // in every mode.
        if (prevGoldAmount != rank) {
            if (gameMode != 1 && gameMode != 3 && gameMode != 2 && gameMode != 7) {
                eventFlags |= 16;
            }
            prevGoldAmount = rank;
        }
        horizonY = 132 + (cameraPitch >> 1); // 地平线（高度）
        // Fixed-point smoothing where 4096 is 1.0. With dt=100 the factor is 500, so cameraLift moves
        // about 12% of the way toward the player's height above the road, so the camera rises
        // with a jump. The clamp keeps it from overshooting.
        cameraLift += (player.height - cameraLift) * Math.min(Math.max(dt * 5, 0), 4096) >> 12;
        cameraSegment = player.trackPos;
        // Segments are 1024 units long. A negative offset means the camera point lies in the
        // previous segment, so it wraps by 1024 and cameraSegment steps back, wrapping to trackLength-1
        // before segment 0.
        cameraSegmentPos = player.yPos - (640 + cameraOffset);
        if (cameraSegmentPos < 0) {
            cameraSegmentPos += 1024;
            cameraSegment--;
            if (cameraSegment < 0)
                cameraSegment += trackLength;

            cameraCurve = -(segmentCurves[player.trackPos] * player.yPos) >> 10;
            cameraLateral = player.xPos;
            // segClipBottom has 2048 entries per turn, hence the mask, and values scaled by 4096, hence
            // the >>12. Indexing at 512 minus an angle reads a quarter turn ahead.
            cameraLateral -= SoundBank.sinTable[512 - cameraCurve & 2047] * 1024 >> 12;
            cameraLateral -= SoundBank.sinTable[512 - (cameraCurve + segmentCurves[player.trackPos]) & 2047]
                    * player.yPos >> 12;
        } else {
            cameraCurve = segmentCurves[player.trackPos] * (1024 - player.yPos) >> 10;
            cameraLateral = player.xPos;
            cameraLateral -= SoundBank.sinTable[512 - cameraCurve & 2047] * player.yPos >> 12;
        }
        // Same smoothing as cameraLift with a factor of dt*3, easing cameraSlope toward the heading of
        // the camera's segment.
        cameraSlope += (segmentHills[cameraSegment] - cameraSlope)
                * Math.min(Math.max(dt * 3, 0), 4096) >> 12; // 斜率
        backdropX = (curveSum + (segmentCurves[player.trackPos]
                * player.yPos >> 10))
                << 7;
        // The masked angle from 0 to 2047 is scaled into 0 to 175. For example 1024 gives
        // 176*1024>>11 = 88.
        backdropX = 176 * (backdropX / backdropParallax & 2047) >> 11;
        int pitchY = hillSum + (segmentHills[player.trackPos] * player.yPos >> 10);
        int shift = ((SoundBank.sinTable[512 - cameraSlope & 2047] << 13) / backdropParallax >> 12) + cameraPitch;
        backdropY = backdropBaseY + (pitchY << 2) / backdropParallax + shift + 34; // 屏幕Y坐标（远->近）
        if (!slowMotion && !busted && shakeTimeLeft > 0) {
            // The shake strength falls off linearly as shakeTimeLeft counts down by dt from shakeDuration. Once
            // it runs out, the view offset is reset to zero.
            int shake = (shakeTimeLeft * shakeAmplitude << 12) / shakeDuration;
            translateView((shakeDirX * shake >> 12) * shakeSign,
                    (shakeDirY * shake >> 12) * shakeSign); // 视角晃动

            shakeSign = -shakeSign;
            shakeTimeLeft -= dt;
            if (shakeTimeLeft <= 0)
                translateView(0, 0);
        }
        if (gameMode == 4 && !tutorialRace) {
            byte rate = raceSettings[3];
            if (!chaserCar.active) {
                chaserTimer += dt;
                // In mode 4 a rival appears after 20480 units of time without an active bullet
                // car, once pursuitLevel is at least 70.
                if (chaserTimer >= 20480 && pursuitLevel >= 70) {
                    Car.spawnChaser();
                    chaserTimer = 0;
                }
            }
            if (pursuitLevel >= 100) {
                // Obstacle time runs faster by raceSettings[3]+1. No obstacle spawns in the last 20
                // segments of the final lap.
                obstacleTimer += dt * (rate + 1);
                if (obstacleTimer >= 40960) {
                    if (player.lap < lapCount || player.trackPos <= trackLength - 20) {
                        Car.spawnObstacle();
                        obstacleTimer = 0;
                    }
                }
            }
            if (player.lap >= 2) {
                if (!rivalCar.active && !tutorialRace) {
                    trafficSpawning = trafficEnabled;
                }
            }
        } else if (gameMode == 0 || gameMode == 1 || gameMode == 5 || gameMode == 6) {
            // If pursuitLevel fell, lastPursuitLevel is lowered too, so a later rise crosses 70 or 100
            // again.
            if (lastPursuitLevel > pursuitLevel)
                lastPursuitLevel = pursuitLevel;

            if (pursuitLevel >= 70 && lastPursuitLevel < 70)
                Car.spawnChaser();

            if (pursuitLevel >= 100 && lastPursuitLevel < 100 && (trackId == 1 || trackId == 0 || trackId == 5)
                    && gameMode != 2 && gameMode != 3) {

                helicopterTriggers++;

                // On track 5 in mode 0, only every second crossing of 100 spawns the
                // helicopter.
                if (trackId != 5 || gameMode != 0 || helicopterTriggers % 2 == 0) {
                    Car.spawnHelicopter();
                }
            }
            if (pursuitLevel >= 100) {
                if (obstacleTimer >= 20480) {
                    if (player.lap < lapCount || player.trackPos <= trackLength - 20) {
                        Car.spawnObstacle();
                        obstacleTimer = 0;
                    }
                } else {
                    obstacleTimer += dt;
                }
            }
            // While a bullet car is active its timer stays at 0. A new rival comes 40960 units
            // after it leaves.
            if (pursuitLevel >= 100 && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                if (chaserCar.active) {
                    chaserTimer = 0;
                } else if (chaserTimer >= 40960) {
                    Car.spawnChaser();
                    chaserTimer = 0;
                } else {
                    chaserTimer += dt;
                }
            }
            lastPursuitLevel = pursuitLevel;
        }
        // The lap-2 transition is seen only on the step where lap first differs from prevLap.
        // The companion then starts beside the player at rivalHeadStart<<10 with the player's
        // velocity.
        if (gameMode == 4 && !tutorialRace && player.lap == 2 && player.lap != player.prevLap) {
            rivalCar.active = true;
            rivalCar.followCar(player, rivalHeadStart << 10);
            rivalCar.aiState = 2;
            rivalCar.speed = player.speed;
            trafficSpawning = false;
        }
        if (gameMode == 4 && !tutorialRace && !rivalCar.active && rivalCar.getHealth() > 0
                && player.trackPos % 50 == 0) {
            applyEvent(15);
        }
        if (gameMode == 5) {
            // Flag 32 marks each new lap in mode 5.
            if (player.lap != player.prevLap) {
                eventFlags |= 32;
            }
            checkpointTimes[3] = 0;
        }
    }

    /**
     * Keeps the chase camera on the height, focal length and pitch of the player's mode
     * (camXTable, camYTable, camZTable, which renderScene reads as cameraElevation, focalLength, cameraPitch):
     * when they differ and no blend runs, it starts the 6144-unit blend (cameraBlendTimer) that the race
     * frame applies after drawing. Car starts that blend itself on boost, brake and crash, but
     * respawn, the race start, the finish, applyBonus and bustPlayer set player.mode directly.
     * The camera's place on the track is set by stepSimulation; the blend runs on the frame step,
     * so dt is not needed here.
     */
    private static void updateCamera(int dt) {
        int mode = player.mode;
        if (cameraBlendTimer <= 0 && mode >= 0
                && (cameraElevation != camXTable[mode] || focalLength != camYTable[mode] || cameraPitch != camZTable[mode])) {
            cameraBlendTimer = 6144;
        }
    }

    /*
     * Renders one frame of a pseudo-3D road view onto the shared static Graphics in three passes. The
     * first pass walks six track segments from cameraSegment. It builds curvature and heading from
     * fixed-point sine lookups and projects each segment start into per-segment screen arrays; a zero
     * in segScale marks a point that was not projected. The second pass draws segments near to far:
     * walls, sloped edges, ground and two-line road strips. As it goes it shrinks a clip window so
     * farther geometry cannot paint over nearer geometry, and it saves that window for each segment.
     * The third pass goes far to near inside those saved windows, drawing towers, polygon models,
     * buildings, billboards and queued sprites, then overlays speed lines.
     */

  /**
   * Needs graphics set and every per-segment array at least 7 long, because index 6 is written
   * after both segment loops.
   */
  private static void renderScene()
  {
    int x = 0;
    int y = 0;
    int z = 0;

    int segIndex = cameraSegment;
    int angle = cameraCurve;
    // Angles index a 2048-entry cosine table (mask 0x7FF) scaled by 4096, so segClipBottom[512 - a &
    // 0x7FF] acts as the sine of a, since 512 is a quarter turn.
    int tmp = segmentHills[segIndex] - cameraSlope;

    // Start point relative to the camera: lateral offset from cameraLateral, depth from cameraSegmentPos,
    // height from cameraElevation.
    int x2 = -cameraLateral;
    int y2 = -cameraSegmentPos;
    int z2 = -cameraElevation;

    // Height the player has climbed inside its current segment, so the view follows the slope
    // smoothly. One full segment is 1024 units, hence the << 10 term added when the player is
    // already past cameraSegment.
    int rise = player.yPos * SoundBank.sinTable[512 - (segmentHills[player.trackPos] - cameraSlope) & 0x7FF] >> 12;

    if (player.trackPos != cameraSegment) {
      rise += SoundBank.sinTable[512 - (segmentHills[cameraSegment] - cameraSlope) & 0x7FF] << 10 >> 12;
    }
    // cameraLift is subtracted together with the climb to lower the starting height.
    z2 -= rise + cameraLift;

    // Full road width; the road runs from centre - roadHalfWidth to centre + roadHalfWidth.
    int dw = roadHalfWidth << 1;
    int dy = 0;
    int i;
    // project the six track segments ahead of the camera
    for (i = 0; i < 6; i++) {
      frontSpriteCounts[i] = 0;
      backSpriteCounts[i] = 0;

      // Direction of one step: lateral from the curvature angle, depth and height from the heading
      // relative to cameraSlope. Each is divided by 4 when applied, so a full-scale 4096 component
      // moves 1024 units.
      int dx = -SoundBank.sinTable[512 - angle & 0x7FF];
      dy = SoundBank.sinTable[angle & 0x7FF] * SoundBank.sinTable[tmp & 0x7FF] >> 12;
      int dz = SoundBank.sinTable[512 - tmp & 0x7FF];

      // The start of segment i is stored before stepping, so index i always describes the near end
      // of segment i.
      segTrackIndex[i] = segIndex;
      segX[i] = x2;
      segDepth[i] = y2;
      segHeight[i] = z2;
      segStepX[i] = dx;
      segStepDepth[i] = dy;
      segStepHeight[i] = dz;

      int x1 = x2 - roadHalfWidth;
      int y1 = y2;
      int z1 = z2;

      x2 += dx >> 2;
      y2 += dy >> 2;
      z2 += dz >> 2;

      x = x2 - roadHalfWidth;
      y = y2;
      z = z2;

      segScreenWidth[i] = 0;
      // Cleared first so that a segment whose far end is behind the near plane (depth below 500)
      // stays marked as not projected.
      segScale[i] = 0;

      if (y >= 500) {
        if (y1 < 500) {
          // clip the segment start to the near plane
          x1 += (x - x1) * (500 - y1) / (y - y1);
          z1 += (z - z1) * (500 - y1) / (y - y1);
          y1 = 500;
        }
        // Perspective scale in 4096ths. With focalLength 200 and depth 1000 the scale is 819, and x
        // -400 maps to 88 + (-400 * 819 >> 12) = 8, since 88 is the centre of the 176-pixel
        // screen.
        int coef = (focalLength << 12) / y1;

        // Height is measured from 100 units above the track, and larger height moves up the screen
        // from horizonY.
        int sy = horizonY - ((z1 - 100) * coef >> 12);
        int sx = 88 + (x1 * coef >> 12);
        int sw = dw * coef >> 12;

        // Rounds odd rows up to even (37 becomes 38, 36 stays 36), because the road strip loop
        // steps two rows at a time.
        sy++; sy &= -2;

        // Width is clamped to 22..430 so the strip image index (w - 22) >> 3 stays in range. A
        // narrow road is widened about its centre: width 10 shifts x by (10 - 22) >> 1 = -6.
        if (sw < 22) {
          sx += sw - 22 >> 1;
          sw = 22;
        } else if (sw > 430) {
          int d = sw - 430;
          // An over-wide road keeps its position relative to the camera: besides half the excess,
          // it shifts by the excess times cameraLateral over the road width.
          sx += (d >> 1) + d * cameraLateral / (roadHalfWidth << 1);
          sw = 430;
        }

        segScreenX[i] = sx;
        segScreenY[i] = sy;
        segScreenWidth[i] = sw;
        segScale[i] = coef;
      }

      segIndex++;
      if (segIndex >= trackLength)
        segIndex = 0;
      angle += segmentCurves[segIndex];
      tmp = segmentHills[segIndex] - cameraSlope;
    }
    // The far end of the sixth segment is projected separately, and only when it is past the near
    // plane and still heading away (dy > 0).
    segScreenWidth[i] = 0;
    segScale[i] = 0;

    if (y >= 500 && dy > 0) {
      int coef = (focalLength << 12) / y;
      int sy = horizonY - ((z - 100) * coef >> 12);
      int sx = 88 + (x * coef >> 12);
      int sw = dw * coef >> 12;
      sy++; sy &= -2;
      segX[i] = x2;
      segDepth[i] = y2;
      segHeight[i] = z2;
      if (sw < 22) {
        sx += sw - 22 >> 1;
        sw = 22;
      }

      segScreenX[i] = sx;
      segScreenY[i] = sy;
      segScreenWidth[i] = sw;
      segScale[i] = coef;
    }

    drawBackground();
    drawRegion(0, 0, 176, 220);
    // Frame 1 of hud is tiled across the 176-pixel width at steps of its own width; a 40-pixel
    // frame is drawn at x = 0, 40, 80, 120 and 160.
    int tileWidth = hud.frameWidth(1);

    hud.frameHeight(1);
    x = 0;
    graphics.setColor(themeColors[raceSettings[1]]);
    Sprite.fillRect(graphics, 0, 0, 176, 220);
    while (x < 176) {
      hud.draw(graphics, 1, x, 0, 0);
      x += tileWidth;
    }
    drawRegion(0, 0, 176, 220);

    int prevTypeLeft = 0;
    int prevTypeRight = 0;
    int ex1 = 0;
    int ex2 = 0;
    int edgeRun = 0;
    int drawLeftEdge = 0; int drawRightEdge = 0;
    int segIdx = cameraSegment;

    // The clip window starts as the whole play area. clipLeft and clipRight2 are its left and
    // right edges, clipRight its width and clipTop its top row, all shifted by screenOffsetX.
    clipBottom = 220;
    int clipTop = 220;
    int clipLeft = 0 - screenOffsetX;
    int clipRight = 176;
    int clipRight2 = clipLeft + 176;

    graphics.setColor(16711680);
    drawBackground();

    for (int seg = 0; seg < 6; seg++) {
      int patch = 0;
      int patchRoad = 0;

      // Only segments with both ends projected are drawn; the else branch still advances segIdx so
      // track indices stay in step with seg.
      if (segScreenWidth[seg] != 0 && segScreenWidth[seg + 1] != 0) {
        segClipBottom[seg] = clipTop;
        segClipLeft[seg] = clipLeft;
        segClipWidth[seg] = clipRight;

        int x12 = segScreenX[seg];
        int y12 = segScreenY[seg];
        int w12 = segScreenWidth[seg];
        int x22 = segScreenX[seg + 1];
        int y22 = segScreenY[seg + 1];
        int w22 = segScreenWidth[seg + 1];

        int type1 = segmentFlags[segIdx] >> 2 & 0x3;
        int type2 = segmentFlags[segIdx] >> 4 & 0x3;

        int roadX1;
        int roadX2;
        int roadW1;
        int roadW2;
        // No lanes cut: the road spans its full width. If the cuts reach laneCount lanes, the
        // road collapses to a zero-width line at its centre. Otherwise each side loses type steps
        // of width / laneCount: width 200, laneCount 4 and type1 1 give x + 50 and width 150.
        if (type1 <= 0 && type2 <= 0) {
          roadX1 = x12;
          roadX2 = x22;
          roadW1 = w12;
          roadW2 = w22;
        } else if (type1 + type2 >= laneCount) {
          roadX1 = x12 + (w12 >> 1);
          roadX2 = x22 + (w22 >> 1);
          roadW1 = 0;
          roadW2 = 0;
        } else {
          int stepX1 = w12 / laneCount;
          int stepX2 = w22 / laneCount;
          int shiftX1 = stepX1 * type1;
          int shiftX2 = stepX2 * type1;

          roadX1 = x12 + shiftX1;
          roadW1 = w12 - (shiftX1 + stepX1 * type2);
          roadX2 = x22 + shiftX2;
          roadW2 = w22 - (shiftX2 + stepX2 * type2);
        }

        // A change in lane layout breaks the current wall or edge run, so the next wall or edge
        // restarts from its own near end.
        if (type1 != prevTypeLeft || type2 != prevTypeRight) {
          edgeRun = 0;
        }

        prevTypeLeft = type1;
        prevTypeRight = type2;

        byte v3 = segmentScenery[segIdx];

        // 36 is the top row used by every fill and clip here, so a segment is drawn only when its
        // near end is at or below it and its far end is not below the screen.
        if (y12 >= 36 && y22 <= 220) {
          int depth;
          int fogAmount;
          if ((depth = segDepth[seg]) > fogStart) {
            // Fog rises linearly from 0 at fogStart to 256 at depth 6144. With fogStart 2048,
            // depth 4096 gives (2048 << 8) / 4096 = 128.
            fogAmount = (depth - fogStart << 8) / (6144 - fogStart);
          } else {
            fogAmount = 0;
          }

          // side walls beside the road
          if ((v3 & 0xC0) == 128) {
            // Wall sides are read from the flags only at the start of a run; later segments keep
            // the choice made there.
            if (edgeRun == 0) {
              drawLeftEdge = (v3 & 0x1) != 0 ? 1 : 0;
              drawRightEdge = (v3 & 0x2) != 0 ? 1 : 0;
            }

            // Colours alternate by segment parity to give a striped look.
            int clr = (segIdx & 0x1) == 0 ? wallColorEven : wallColorOdd;

            int color = blendColor(fogColor, clr, fogAmount);
            graphics.setColor(color);
            int bottom = clipBottom;

            if (drawLeftEdge != 0) {
              int lo;
              int hi;
              if (roadX1 < roadX2) {
                lo = roadX1;
                hi = roadX2;
              } else {
                lo = roadX2;
                hi = roadX1;
                if (roadX1 > clipLeft) {
                  // When the road moves left, this segment's saved window is narrowed to start at
                  // the wall's inner edge, so its sprites are clipped behind the wall.
                  segClipWidth[seg] += segClipLeft[seg] - hi;
                  segClipLeft[seg] = hi;
                }
              }

              if (hi > clipRight2) {
                hi = clipRight2;
              }

              if (hi > clipLeft) {
                // At the start of a run, or on the nearest segment, the wall extends to the
                // screen's left edge instead of starting at the road edge.
                if (edgeRun == 0 || seg == 0) {
                  lo = 0 - screenOffsetX;
                }
                if (lo < clipLeft) {
                  lo = clipLeft;
                }
                graphics.fillRect(lo, 36, hi - lo, bottom - 36);

                // The remaining window now starts at the wall's inner edge; the width shrinks by
                // the same amount to keep the right edge fixed.
                clipRight += clipLeft - hi;
                clipLeft = hi;
              }
              patch = 1;
            }

            if (drawRightEdge != 0) {
              int hi = roadX1 + roadW1;
              int lo;
              if ((lo = roadX2 + roadW2) > hi) {
                int swap = hi;
                hi = lo;
                lo = swap;
                if (swap < clipRight2) {
                  segClipWidth[seg] = lo - segClipLeft[seg];
                }
              }

              if (lo < clipLeft) {
                lo = clipLeft;
              }

              if (lo < clipRight2) {
                if (edgeRun == 0 || seg == 0) {
                  hi = 176 - screenOffsetX;
                }
                if (hi > clipRight2) {
                  hi = clipRight2;
                }
                graphics.fillRect(lo, 36, hi - lo, bottom - 36);

                // The window's width is cut so it ends at the right wall's inner edge.
                clipRight = lo - clipLeft;
              }
              patchRoad = 1;
            }

            edgeRun = 1;
          }

          // Right edge recomputed after any wall changes so the following fills use the narrowed
          // window.
          clipRight2 = clipLeft + clipRight;

          // The far end is lower on screen than the near end, as past a crest: nothing is filled,
          // but the clip top drops to the near end for this segment's sprites.
          if (y12 < y22) {
            if (y12 < clipTop) {
              clipTop = y12 + 1;
            }
            segClipBottom[seg] = clipTop;
          } else if (y12 >= y22) {
            int py = y12;

            // The bottom row starts at the near end but is kept above rows already filled by
            // nearer segments and inside the screen.
            if (y12 >= clipBottom)
              py = clipBottom - 2;
            else if (py >= 220) {
              py = 218;
            }

            if (y22 < 36) {
              y22 = 36;
            }
            if (py >= y22 && segClipWidth[seg] > 0) {
              // Ground colour alternates by segment parity, and is passed with horizonColor and the fog
              // amount to blendColor.
              int colorIndex = (segIdx & 0x1) == 0 ? groundColorEven : groundColorOdd;

              int groundColor = blendColor(horizonColor, colorIndex, fogAmount);

              // sloped road edges
              if ((v3 & 0xC0) == 64) {
                int idx = v3 & 0xF;
                int clrIdx = slopeColors[idx][segIdx & 0x1];
                int colorEdge = blendColor(fogColor, clrIdx, fogAmount);

                // slopeWidths gives the edge's world width, projected with this segment's and the
                // next segment's scale.
                int sc = slopeWidths[idx];
                int lastScale = segScale[seg + 1];

                // On the first segment of a run the near-end x of each edge is computed;
                // afterwards ex1 and ex2 carry the previous far-end x forward, so consecutive edge
                // pieces join.
                if (edgeRun == 0) {
                  drawLeftEdge = 0;
                  drawRightEdge = 0;
                  byte edgeCode = slopeSides[idx];

                  int edgeW = sc * segScale[seg] >> 12;

                  if ((edgeCode & 0x1) != 0) {
                    ex1 = roadX1 - edgeW;
                    drawLeftEdge = 1;
                  }

                  if ((edgeCode & 0x2) != 0) {
                    ex2 = roadX1 + roadW1 + edgeW;
                    drawRightEdge = 1;
                  }

                  edgeRun = 1;
                }

                int w = sc * lastScale >> 12;
                int leftLimit = 0;

                if (drawLeftEdge != 0) {
                  int xOld = ex1;
                  int xNew = roadX2 - w;
                  ex1 = xNew;
                  int yCut = y12;
                  int cornerX;
                  int cornerY;
                  int farX;

                  // When the edge moves right toward the road, a near end left of the clip is cut
                  // where the edge crosses clipLeft, and yCut is the row found by interpolating
                  // between the two ends.
                  if (xNew > xOld) {
                    if (xOld < clipLeft) {
                      yCut = y22 + (y12 - y22) * (clipLeft - xNew) / (xOld - xNew) + 1;
                      xOld = clipLeft;
                    }
                    cornerX = xOld;
                    cornerY = y22;
                    farX = xNew;
                  } else {
                    if (xNew < clipLeft) {
                      xNew = clipLeft;
                    }
                    cornerX = xNew;
                    cornerY = y12;
                    farX = xOld;
                  }

                  int max;
                  // Ground fill runs up to 4 pixels past the road's left edge so no gap shows
                  // under the road strip images.
                  if ((max = Math.max(roadX1 + 4, roadX2 + 4)) > clipLeft) {
                    if (max > farX) {
                      graphics.setColor(groundColor);
                      Sprite.fillRect(graphics, cornerX, y22, max - cornerX, y12 - y22);
                    }
                    graphics.setColor(colorEdge);

                    if (farX > clipLeft) {
                      Sprite.fillTriangle(graphics, xOld, yCut, xNew, y22, cornerX, cornerY);
                    }

                    if (cornerX > clipLeft) {
                      Sprite.fillRect(graphics, clipLeft, y22, cornerX - clipLeft, y12 - y22);
                    }
                  }

                  patch = 1;
                  // Stops the right-hand ground fill from reaching back over the left side.
                  leftLimit = Math.max(roadX1, roadX2);
                }

                if (drawRightEdge != 0) {
                  int xOld = ex2;
                  int xNew = roadX2 + roadW2 + w;
                  ex2 = xNew;
                  int yCut = y12;
                  int cornerX;
                  int farX;
                  int cornerY;

                  if (xNew < xOld) {
                    if (xOld > clipRight2) {
                      yCut = y22 + (y12 - y22) * (clipRight2 - xNew) / (xOld - xNew) + 1;
                      xOld = clipRight2;
                    }
                    cornerX = xOld;
                    farX = xNew;
                    cornerY = y22;
                  } else {
                    if (xNew > clipRight2) {
                      xNew = clipRight2;
                    }
                    cornerX = xNew;
                    farX = xOld;
                    cornerY = y12;
                  }

                  int min;
                  if ((min = Math.min(roadX1 + roadW1 - 4, roadX2 + roadW2 - 4)) < clipRight2) {
                    if (min < farX) {
                      graphics.setColor(groundColor);
                      if (min < leftLimit) {
                        min = leftLimit;
                      }
                      Sprite.fillRect(graphics, min, y22, cornerX - min, y12 - y22);
                    }
                    graphics.setColor(colorEdge);

                    if (farX < clipRight2) {
                      Sprite.fillTriangle(graphics, xOld, yCut, xNew, y22, cornerX, cornerY);
                    }

                    if (cornerX < clipRight2) {
                      Sprite.fillRect(graphics, cornerX, y22, clipRight2 - cornerX, y12 - y22);
                    }
                  }
                  patchRoad = 1;
                }
              }

              // Sides without a sloped edge or wall get plain ground from the clip edge to 4
              // pixels under the road.
              if (patch == 0) {
                int min = Math.min(Math.max(roadX1, roadX2) + 4, clipRight2);

                if (clipLeft < min) {
                  graphics.setColor(groundColor);
                  Sprite.fillRect(graphics, clipLeft, y22, min - clipLeft, y12 - y22);
                }
              }

              if (patchRoad == 0) {
                int max = Math.max(Math.min(roadX1 + roadW1, roadX2 + roadW2) - 4, clipLeft);

                if (clipRight2 > max) {
                  graphics.setColor(groundColor);
                  Sprite.fillRect(graphics, max, y22, clipRight2 - max, y12 - y22);
                }
              }

              // Road x and width steps per row in 16.16 fixed point. Here y22 <= y12, so the
              // divisor is at most -1 and never zero.
              int dtx = (x22 - x12 << 16) / (y22 - y12 - 1);
              int dtw = (w22 - w12 << 16) / (y22 - y12 - 1);

              int tx = (x12 << 16) + (py - y12) * dtx;
              int tw = (w12 << 16) + (py - y12) * dtw;
              int stepX = dtx << 1;
              int stepW = dtw << 1;

              // road surface, drawn bottom-up two lines at a time
              if (type1 + type2 < laneCount) {
                Image[] images = roadStrips;

                while (py >= y22) {
                  // Each row picks the strip image for its width and centres it on the
                  // interpolated road.
                  int rowW = tw >> 16;
                  int frame = rowW - 22 >> 3;
                  int width = images[frame].getWidth();
                  int rowX = (tx >> 16) - (width - rowW >> 1);
                  int cut = stripLaneWidths[frame] * type1;
                  int drawX = rowX + cut;
                  int drawW = width - (cut + stripLaneWidths[frame] * type2);

                  int over;
                  // Clipping changes drawX and cut together, so drawX - cut stays equal to rowX;
                  // the image is always placed at rowX, and the clipped width only decides whether
                  // anything is visible.
                  if ((over = drawX - segClipLeft[seg]) < 0) {
                    drawW += over;
                    cut -= over;
                    drawX = segClipLeft[seg];
                  }

                  if ((over = segClipLeft[seg] + segClipWidth[seg] - (drawX + drawW)) < 0) {
                    drawW += over;
                  }

                  if (drawW > 0) {
                    Sprite.drawImage(graphics, images[frame], drawX - cut, py);
                  }

                  py -= 2;
                  tx -= stepX;
                  tw -= stepW;
                }
                // py has already stepped past the last drawn row, so + 2 records that row as the
                // new lowest free row; a collapsed road instead frees everything below its far
                // end.
                clipBottom = py + 2;
              } else {
                clipBottom = y22;
              }
            }
          }
        }
        segIdx++;
        if (segIdx >= trackLength) {
          segIdx = 0;
        }

        // Bit 0x20 ends the run after this segment, so the next one re-reads its wall or edge
        // flags.
        if ((v3 & 0x20) != 0) {
          edgeRun = 0;
        }

        // Both sides of each end share the same scale and height, so each quad below is a flat
        // band across the track.
        int s11 = segScale[seg]; int s12 = segScale[seg]; int s21 = segScale[seg + 1]; int s22 = segScale[seg + 1];

        int zA1 = segHeight[seg]; int zA2 = segHeight[seg];
        int zB1 = segHeight[seg + 1]; int zB2 = segHeight[seg + 1];

        int sy11 = horizonY - ((zA1 - 100) * s11 >> 12) + 1;
        int sy12 = horizonY - ((zA2 - 100) * s12 >> 12) + 1;
        int sy21 = horizonY - ((zB1 - 100) * s21 >> 12) + 1;
        int sy22 = horizonY - ((zB2 - 100) * s22 >> 12) + 1;

        // centre line on every other segment
        if (segIdx % 2 == 0) {
          int lx1 = -50 + segX[seg];
          int rx1 = 50 + segX[seg];
          int lx2 = -50 + segX[seg + 1];
          int rx2 = 50 + segX[seg + 1];

          int tx11 = 88 + (lx1 * s11 >> 12);
          int tx12 = 88 + (rx1 * s12 >> 12);
          int tx21 = 88 + (lx2 * s21 >> 12);
          int tx22 = 88 + (rx2 * s22 >> 12);

          graphics.setColor(16777215);

          // Quads are drawn only when the far end is above the near end on screen.
          if (sy21 < sy11 && sy22 < sy12) {
            drawTriangle(tx11, sy11, tx12, sy12, tx21, sy21);
            drawTriangle(tx12, sy12, tx21, sy21, tx22, sy22);
          }
        }

        // Two white stripes outside the road on each side, each 120 units wide, at offsets built
        // from 430, half of roadHalfWidth and 50.
        int xa1 = -430 - (roadHalfWidth >> 1) - 160 + segX[seg] - 50;
        int xa2 = -430 - (roadHalfWidth >> 1) - 40 + segX[seg] - 50;
        int xb1 = -430 - (roadHalfWidth >> 1) - 160 + segX[seg + 1] - 50;
        int xb2 = -430 - (roadHalfWidth >> 1) - 40 + segX[seg + 1] - 50;

        xa1 = 88 + (xa1 * s11 >> 12);
        xa2 = 88 + (xa2 * s12 >> 12);
        xb1 = 88 + (xb1 * s21 >> 12);
        xb2 = 88 + (xb2 * s22 >> 12);

        graphics.setColor(16777215);

        if (sy21 < sy11 && sy22 < sy12) {
          drawTriangle(xa1, sy11, xa2, sy12, xb1, sy21);
          drawTriangle(xa2, sy12, xb1, sy21, xb2, sy22);
        }

        int x11 = 430 + (roadHalfWidth >> 1) + 40 + segX[seg] - -50;
        int x12b = 430 + (roadHalfWidth >> 1) + 160 + segX[seg] - -50;
        int x21 = 430 + (roadHalfWidth >> 1) + 40 + segX[seg + 1] - -50;
        int x22b = 430 + (roadHalfWidth >> 1) + 160 + segX[seg + 1] - -50;

        x11 = 88 + (x11 * s11 >> 12);
        x12b = 88 + (x12b * s12 >> 12);
        x21 = 88 + (x21 * s21 >> 12);
        x22b = 88 + (x22b * s22 >> 12);

        if (sy21 < sy11 && sy22 < sy12) {
          drawTriangle(x11, sy11, x12b, sy12, x21, sy21);
          drawTriangle(x12b, sy12, x21, sy21, x22b, sy22);
        }
      } else {
        segIdx++;
        if (segIdx >= trackLength)
          segIdx = 0;
      }
    }

    // The window left after the nearest-first pass bounds the backdrop drawn next.
    segClipLeft[6] = clipLeft;
    segClipWidth[6] = clipRight;
    drawBackground();

    // The backdrop height is the height of hud frame 0. It is cut so its bottom does not pass
    // clipBottom, the top of the road drawn so far.
    int edgeIndex = hud.frameHeight(0);
    int widthIndex;
    if ((widthIndex = backdropY + edgeIndex) == 200) {
      widthIndex = 275;
    }

    if (widthIndex > clipBottom) {
      edgeIndex = clipBottom - backdropY;
      widthIndex = clipBottom;
    }

    if (segClipWidth[6] > 0) {
      if (edgeIndex > 0) {
        int dx1;
        int dy1;
        // Frame 0 is drawn twice, at backdropX and 176 pixels to its left, each clipped to its own
        // part of the remaining window, so a horizontally scrolling backdrop wraps seamlessly.
        if (screenOffsetX + 176 < segClipLeft[6]) {
          dx1 = segClipLeft[6];
          dy1 = 0;
        } else {
          dx1 = Math.max(segClipLeft[6], backdropX - screenOffsetX);
          dy1 = Math.min(segClipLeft[6] + segClipWidth[6], screenOffsetX + 176) - dx1;
        }

        Sprite.setClip(graphics, dx1, backdropY, dy1, edgeIndex);

        if (dy1 > 0) {
          hud.draw(graphics, 0, backdropX - screenOffsetX, backdropY, 0);
        }

        if (backdropX - screenOffsetX < segClipLeft[6]) {
          dx1 = segClipLeft[6];
          dy1 = 0;
        } else {
          dx1 = Math.max(segClipLeft[6], -screenOffsetX);
          dy1 = Math.min(segClipLeft[6] + segClipWidth[6], backdropX - screenOffsetX) - dx1;
        }

        Sprite.setClip(graphics, dx1, backdropY, dy1, edgeIndex);

        if (dy1 > 0) {
          hud.draw(graphics, 0, -176 + backdropX - screenOffsetX, backdropY, 0);
        }

        Sprite.setClip(graphics, segClipLeft[6], 36, segClipWidth[6], 184);
      }

      // Rows between the backdrop's bottom and the drawn road are filled with horizonColor.
      if (widthIndex < clipBottom) {
        graphics.setColor(horizonColor);
        Sprite.fillRect(graphics, 0 - screenOffsetX, widthIndex, 176, clipBottom - widthIndex);
      }
    }

    // Sprites are queued before the far-to-near pass; in game modes 2, 3 and 7 only the pickups and
    // the player are queued.
    if (!busted) {
      for (int j = 0; j < pickups.length; j++) {
        addToSegment(pickups[j]);
      }
    }

    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      addToSegment(obstacleCar);
    }
    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      addToSegment(trafficCar);
    }
    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      addToSegment(rivalCar);
    }
    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
      addToSegment(chaserCar);
    }
    addToSegment(player);

    int cellW = 0;
    int cellH = 0;
    int cellStepX = 0;
    int cellStepY = 0;

    // Lateral drift of the road centre over three segments, used to bend the speed lines toward
    // the curve.
    speedLineShift = (segX[3] - segX[0]) / 10;

    // roadside objects and sprites, far to near
    for (int seg = 5; seg >= 0; seg--) {
      drawBackground();
      Sprite.setClip(graphics, segClipLeft[seg], 36, segClipWidth[seg], segClipBottom[seg] - 36);

      int segId = segTrackIndex[seg];
      int px = segX[seg];
      int depth = segDepth[seg];
      int zz = segHeight[seg];
      int scale = segScale[seg];

      int fogAmount;
      if (depth > fogStart) {
        fogAmount = (depth - fogStart << 8) / (6144 - fogStart);
      } else {
        fogAmount = 0;
      }

      if ((trackId == 1 || trackId == 0 || trackId == 5)
          && gameMode != 2 && gameMode != 3 && helicopter.active && seg == 4) {
        helicopter.drawHelicopter();
      }

      byte kind;
      if ((kind = segmentScenery[segId]) != 0 && (kind & 0xC0) == 192) {
        int sx0;
        int sx1;
        int road0;
        // On the nearest segment a tower spans the whole screen from row 36; otherwise it spans
        // the projected road, with its beam bottom at towerBeamBottom above the track.
        if (seg == 0) {
          sx0 = 0 - screenOffsetX;
          sx1 = 176 - screenOffsetX;
          road0 = 36;
        } else {
          sx1 = (sx0 = segScreenX[seg]) + segScreenWidth[seg];
          road0 = horizonY - ((zz + towerBeamBottom) * scale >> 12);
        }

        if ((segmentScenery[(segId + trackLength - 1) % trackLength] & 0xC0) == 192
            && (segmentScenery[(segId + 1) % trackLength] & 0xC0) == 192) {
          // Pillar width is the road width times towerPillarWidth over 1024: a 100-pixel road with
          // towerPillarWidth 256 gives 25-pixel pillars. The two pillars stand outside the road and the
          // beam joins them above it.
          int towerSize = (sx1 - sx0) * towerPillarWidth >> 10;
          int towerBase = segScreenY[seg];
          int towerTop = road0 - (towerBase - road0) * towerBeamHeight / towerBeamBottom;
          int towerColor;
          // Inside a run of towers the colours alternate by parity and skip fog; a lone tower uses
          // towerEndColor with fog.
          if ((segId & 0x1) == 0) {
            towerColor = towerColorEven;
          } else {
            towerColor = towerColorOdd;
          }

          graphics.setColor(towerColor);
          drawClipped(sx0 - towerSize, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx1, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx0, towerTop, sx1 - sx0, road0 - towerTop);
        } else {
          int towerSize = (sx1 - sx0) * towerPillarWidth >> 10;
          int towerBase = segScreenY[seg];
          int towerTop = road0 - (towerBase - road0) * towerBeamHeight / towerBeamBottom;
          int towerColor = towerEndColor;

          if (fogAmount > 0) {
            towerColor = blendColor(fogColor, towerColor, fogAmount);
          }

          graphics.setColor(towerColor);
          drawClipped(sx0 - towerSize, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx1, towerTop, towerSize, towerBase - towerTop);
          drawClipped(sx0, towerTop, sx1 - sx0, road0 - towerTop);
        }
      }

      short obj;
      // Objects are drawn only beyond depth 500, which also keeps the billboard scale division
      // below from dividing by zero.
      if ((obj = segmentEvents[segId]) != 0 && depth > 500) {
        // polygon model made of colour, box, triangle and line records
        if ((obj & 0xF000) == 12288 && seg != 0 && seg < 15) {
          int mirror = (obj & 0x800) != 0 ? 1 : 0;
          int polyIndex = obj & 0x7FF;
          int clr = 0;

          for (int idx = 0; idx < modelRecordCounts[polyIndex]; idx++) {
            short[] pd;
            if ((pd = modelRecords[polyIndex][idx])[0] == 0) {
              // Record type 0 sets the colour from three bytes, pd[1] red, pd[2] green and pd[3]
              // blue, and applies fog.
              clr = pd[3] + (pd[2] << 8) + (pd[1] << 16);

              if (fogAmount != 0) {
                clr = blendColor(fogColor, clr, fogAmount);
              }
            } else if (pd[0] == 1) {
              int xRight;
              int xLeft;
              if (mirror != 0) {
                // Record type 1 is a box offset from the road centre; mirroring negates its x
                // offset and grows it leftward.
                xLeft = (xRight = -pd[1] + px) - pd[3];
              } else {
                xRight = (xLeft = pd[1] + px) + pd[3];
              }

              int zLow;
              int zHigh = (zLow = pd[2] + zz) + pd[4];

              int left = 88 + (xLeft * scale >> 12);
              int right = 88 + (xRight * scale >> 12);
              int top = horizonY - ((zHigh - 100) * scale >> 12);
              int bottom = horizonY - ((zLow - 100) * scale >> 12);

              graphics.setColor(clr);
              drawClipped(left, top, right - left, bottom - top);
            } else if (pd[0] == 2) {
              // For triangles and lines, the bits of each height word above bit 13 add a segment
              // offset, letting a model reach across segments. The low 13 bits are the height
              // above that segment.
              int s1 = seg + (pd[2] >> 14);
              int s2 = seg + (pd[4] >> 14);
              int s3 = seg + (pd[6] >> 14);

              if (s1 <= 6 && s2 <= 6 && s3 <= 6) {
                int scale1 = segScale[s1];
                int scale2 = segScale[s2];
                int scale3 = segScale[s3];

                if (scale1 != 0 && scale2 != 0 && scale3 != 0) {
                  int vz1 = (pd[2] & 0x1FFF) + segHeight[s1];
                  int vz2 = (pd[4] & 0x1FFF) + segHeight[s2];
                  int vz3 = (pd[6] & 0x1FFF) + segHeight[s3];

                  int vx1;
                  int vx2;
                  int vx3;
                  if (mirror != 0) {
                    vx1 = -pd[1] + segX[s1];
                    vx2 = -pd[3] + segX[s2];
                    vx3 = -pd[5] + segX[s3];
                  } else {
                    vx1 = pd[1] + segX[s1];
                    vx2 = pd[3] + segX[s2];
                    vx3 = pd[5] + segX[s3];
                  }

                  int tx1 = 88 + (vx1 * scale1 >> 12);
                  int tx2 = 88 + (vx2 * scale2 >> 12);
                  int tx3 = 88 + (vx3 * scale3 >> 12);

                  int ty1 = horizonY - ((vz1 - 100) * scale1 >> 12);
                  int ty2 = horizonY - ((vz2 - 100) * scale2 >> 12);
                  int ty3 = horizonY - ((vz3 - 100) * scale3 >> 12);

                  graphics.setColor(clr);
                  drawTriangle(tx1, ty1, tx2, ty2, tx3, ty3);
                }
              }
            } else if (pd[0] == 3) {
              int s1 = seg + (pd[2] >> 14);
              int s2 = seg + (pd[4] >> 14);

              if (s1 <= 6 && s2 <= 6) {
                int scale1 = segScale[s1];
                int scale2 = segScale[s2];

                if (scale1 != 0 && scale2 != 0) {
                  int vz1 = (pd[2] & 0x1FFF) + segHeight[s1];
                  int vz2 = (pd[4] & 0x1FFF) + segHeight[s2];

                  int vx1;
                  int vx2;
                  if (mirror != 0) {
                    vx1 = -pd[1] + segX[s1];
                    vx2 = -pd[3] + segX[s2];
                  } else {
                    vx1 = pd[1] + segX[s1];
                    vx2 = pd[3] + segX[s2];
                  }

                  int tx1 = 88 + (vx1 * scale1 >> 12);
                  int tx2 = 88 + (vx2 * scale2 >> 12);
                  int ty1 = horizonY - ((vz1 - 100) * scale1 >> 12);
                  int ty2 = horizonY - ((vz2 - 100) * scale2 >> 12);

                  graphics.setColor(clr);
                  Sprite.drawLine(graphics, tx1, ty1, tx2, ty2);
                }
              }
            }
          }
        }

        // building with a grid of windows and a shaded side wall. Buildings read the next
        // segment's projection, so they are skipped on the farthest segment; the sprites queued
        // there are still drawn.
        if ((obj & 0xF000) == 8192 && seg < 5) {
          int mirror = (obj & 0x800) != 0 ? 1 : 0;
          int polyIndex = obj & 0x7FF;

          // The building stands roadHalfWidth + buildingOffset beyond the road centre; mirroring moves it to
          // the same distance on the left.
          int near = roadHalfWidth + buildingOffset;
          short span = buildingWidths[polyIndex];
          if (mirror != 0) {
            near = -near - span;
          }
          int far = near + span;

          int x11 = 88 + ((px + near) * scale >> 12);
          int x12 = 88 + ((px + far) * scale >> 12);
          int y11 = horizonY - ((zz + buildingHeights[polyIndex] - 100) * scale >> 12);
          int y12 = horizonY - ((zz - 100) * scale >> 12);

          int s7 = segScale[seg + 1];
          int zd = segHeight[seg + 1];
          int y21 = horizonY - ((zd + buildingHeights[polyIndex] - 100) * s7 >> 12);
          int y22 = horizonY - ((zd - 100) * s7 >> 12);

          int clr = blendColor(buildingColors[polyIndex], 0, buildingFrontShade);

          if (fogAmount != 0) {
            clr = blendColor(fogColor, clr, fogAmount);
          }

          graphics.setColor(clr);
          drawClipped(x11, y11, x12 - x11, y12 - y11);

          // One window column per 400 units of width and one row per 600 of height. A 60-pixel
          // face with 3 columns gives 20-pixel cells with 10-pixel windows inset by 5.
          int cx = buildingWidths[polyIndex] / 400;
          int cy = buildingHeights[polyIndex] / 600;

          if (cx != 0) {
            cellW = (cellStepX = (x12 - x11) / cx) >> 1;
          }
          if (cy != 0) {
            cellH = (cellStepY = (y12 - y11) / cy) >> 1;
          }

          int windowColor = blendColor(3782655, 0, buildingFrontShade);

          if (fogAmount != 0) {
            windowColor = blendColor(fogColor, windowColor, fogAmount);
          }

          graphics.setColor(windowColor);

          if (cx != 0 && cy != 0) {
            for (int col = 0; col < cx; col++) {
              for (int row = 0; row < cy; row++) {
                drawClipped(x11 + cellStepX * col + (cellStepX >> 2), y11 + cellStepY * row + (cellStepY >> 2), cellW, cellH);
              }
            }
          }

          int nextFar = 88 + ((segX[seg + 1] + far) * s7 >> 12);
          int nextNear = 88 + ((segX[seg + 1] + near) * s7 >> 12);

          // If the next segment's far edge projects right of this face, the right side wall is
          // visible and uses white with buildingLightShade; otherwise the left wall is drawn using black
          // with buildingDarkShade.
          if (nextFar > x12) {
            int g1 = blendColor(buildingColors[polyIndex], 16777215, buildingLightShade);

            if (fogAmount != 0) {
              g1 = blendColor(fogColor, g1, fogAmount);
            }

            graphics.setColor(g1);
            drawTriangle(x12, y11, nextFar, y21, x12, y12);
            drawTriangle(nextFar, y21, x12, y12, nextFar, y22);
          } else {
            int g1 = blendColor(buildingColors[polyIndex], 0, buildingDarkShade);

            if (fogAmount != 0) {
              g1 = blendColor(fogColor, g1, fogAmount);
            }

            graphics.setColor(g1);
            drawTriangle(nextNear, y21, x11, y11, nextNear, y22);
            drawTriangle(x11, y11, nextNear, y22, x11, y12);
          }
        }

        // scaled billboard
        if ((obj & 0xF000) == 4096) {
          int mirror = (obj & 0x800) != 0 ? 1 : 0;
          int polyIndex = obj & 0x7FF;
          short cel = decorationX[polyIndex];
          int frm = decorationObjects[polyIndex] & 0xFF;
          int objX = cel + px;
          int objZ = objectHeights[frm] + zz;

          // Billboard size is 4096 at most, shrinking with depth: cameraOffset 0 and depth 1280
          // give 2048.
          drawFrame(frm + 11, Math.min(4096, (640 + cameraOffset << 12) / depth), 88 + (objX * scale >> 12),
              horizonY - (objZ * scale >> 12), mirror != 0 ? 1 : 0);
        }
      }

      if (seg <= 12) {
        Car[] lcs = backSprites[seg];
        short bc2 = backSpriteCounts[seg];

        // Sprites queued for this segment draw their back list first, then their front list on
        // top.
        for (int j = 0; j < bc2; j++) {
          lcs[j].drawShadow();
        }
        Car[] lcs1 = frontSprites[seg];
        short fc = frontSpriteCounts[seg];

        for (int j = 0; j < fc; j++) {
          lcs1[j].draw();
        }
      }

      // The marker and the effects drawn by helicopter show only on tracks 0, 1 and 5 outside
      // game modes 2 and 3; the marker is drawn on segment 4 and the effects on segment 0.
      if ((trackId == 1 || trackId == 0 || trackId == 5)
          && gameMode != 2 && gameMode != 3 && helicopter.active && seg == 0) {
        helicopter.drawHelicopterAttack();
      }
    }

    drawBackground();

    if (!busted && player.mode > 1) {
      drawBackground();
      Sprite.setClip(graphics, 1 - screenOffsetX, 37 - screenOffsetY, 174, 182);

      for (int rd = 0; rd < 5; rd++) {
        // Five radial lines from (88, 120 + cameraPitch), starting 20 units out and reaching a radius
        // set by speedLines and cameraPitch; their far ends shift by speedLineShift to follow the
        // curve.
        int v4 = SoundBank.sinTable[512 - speedLines[rd][0] & 0x7FF] << 4;
        int v5 = SoundBank.sinTable[speedLines[rd][0] & 0x7FF] << 4;
        int dzz = (60 - cameraPitch + speedLines[rd][1]) / 10;

        // Angles from 624 to 1416 of the 2048-step circle use speedLineColor; the rest use speedLineAltColor.
        if (speedLines[rd][0] >= 624 && speedLines[rd][0] <= 1416)
          graphics.setColor(speedLineColor);
        else {
          graphics.setColor(speedLineAltColor);
        }

        Sprite.drawLine(graphics,
            88 + (v4 * 20 >> 12),
            120 + cameraPitch + (v5 * 20 >> 12),
            88 + speedLineShift + (v4 * dzz >> 12),
            120 + cameraPitch + (v5 * dzz >> 12));
      }

      if (player.mode > 2) {
        // The pattern changes every two frames and cycles through eight lists.
        int dp = frameCounter >> 1 & 0x7;

        int[] lineIndices = boostLineSets[dp];

        for (int k = 0; k < lineIndices.length; k++) {
          int idx = lineIndices[k] * 3;

          int startX = boostLines[idx] + player.screenX - player.lane * 15;
          int startY = boostLines[idx + 1] + player.screenY;
          int endY = 220 - boostLines[idx + 2];
          int endX;
          // Lines starting on row 125 stay vertical, which also avoids dividing by zero.
          if (startY == 125) {
            endX = startX;
          } else {
            // extend the line away from the vanishing point
            endX = 88 - ((88 - startX << 12) / (125 - startY) * (125 - endY) >> 12);
          }

          graphics.setColor(14600869);
          graphics.drawLine(startX, startY, endX, endY);
        }
      }
    }
  }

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

    // Sorts the car into the draw list of its segment, farthest first.
    private static void addToSegment(Car car) {
        // Inactive cars never enter any list.
        if (!car.active) {
            return;
        }
        int dist;
        // Distance ahead of the nearest visible segment, wrapped around the lap: with trackLength
        // 40, car.trackPos 1 and segTrackIndex[0] 38, dist is -37 + 40 = 3.
        if ((dist = car.trackPos - segTrackIndex[0]) < 0) {
            dist += trackLength;
        }
        // Distances 0 to 4 are always candidates; distance 5 only while the car's offset is still
        // below the camera offset, and car.project must also accept the distance.
        if ((dist < 5 || dist == 5 && car.yPos < cameraSegmentPos) && car.project(dist)) {
            int count = frontSpriteCounts[dist];
            Car[] cars = frontSprites[dist];
            int slot = 0;
            // A full list leaves the car out of the draw list, but the rival list below is still
            // updated.
            if (count < cars.length) {
                // Skips past every car whose offset is at least the new one, so equal offsets keep
                // the earlier car first; e.g. offsets 900, 500, 200 and a new car at 600 give slot
                // 1.
                for (; slot < count && cars[slot].yPos >= car.yPos; slot++) {}
                // Shifts the tail one place right, from the end down to slot, so the list becomes
                // 900, 600, 500, 200.
                for (; count > slot; count--) {
                    cars[count] = cars[count - 1];
                }
                cars[slot] = car;
                frontSpriteCounts[dist]++;
            }
            // Types 0 and 4 are recorded again in the rival list whether or not the draw list had
            // room.
            if (car.kind == 0 || car.kind == 4) {
                backSprites[dist][backSpriteCounts[dist]] = car;
                backSpriteCounts[dist]++;
            }
        }
    }

    /**
     * Puts every race variable back to its start value for the current gameMode and track, then
     * applies per-mode starting positions and laps.
     */
    private static void resetRace() {
        objectivesMet[0] = -1;
        objectivesMet[1] = -1;
        focalLength = 128;
        cameraElevation = 1080;
        cameraPitch = 0;
        raceWon = false;
        raceFinished = false;
        canLeave = false;
        resultSaved = false;
        unlockListKind = 0;
        for (int i = 0; i < 2; i++) {
            pickups[i].active = false;
        }
        // Modes 2, 3 and 7 keep the pickup, bonus, police and hazard cars and Car.obstacleSpawnCount from
        // the previous run; the other modes switch them off.
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            trafficCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            rivalCar.active = false;
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            chaserCar.active = false;
        }
        // The escort car is only cleared for car types 0, 1 and 5 outside modes 2 and 3.
        if ((trackId == 1 || trackId == 0 || trackId == 5) && gameMode != 2 && gameMode != 3) {
            helicopter.active = false;
        }
        helicopterTriggers = 0;
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            obstacleCar.active = false;
            Car.obstacleSpawnCount = 0;
        }
        player.respawn(0, 1, -3072, 0);
        player.speed = 0;
        player.lateralSpeed = 0;
        player.active = true;
        Car.hitFlashTimer = 0;
        Car.skidSprite = -1;
        cameraCurve = 0;
        cameraSlope = 0;
        cameraSegment = player.trackPos;
        // The camera sits 640 offset units behind the player, in the same lane.
        cameraSegmentPos = player.yPos - 640;
        cameraLateral = player.xPos;
        curveSum = 0;
        hillSum = 0;
        // The camera trails the player; step back one segment when the offset wraps.
        if (cameraSegmentPos < 0) {
            // Example: a player offset of 300 gives -340, which becomes 684 on the previous
            // segment; segment 0 wraps to trackLength - 1.
            cameraSegmentPos += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += trackLength;
            }
        }
        backdropX = 0;
        horizonY = 132;
        pursuitLevel = 0;
        Car.rumbleTimer = 4096;
        Car.sparkTimer = 4096;
        // Fixed point with 12 fractional bits: the spec mostly cancels, so acceleration is about
        // 4096 * 4096 / (4096 + tuning[4]), e.g. 4096 when tuning[4] is 0 and 2048 when it is
        // 4096; the spec must be nonzero because it also forms the divisor.
        short spec = carBaseStats[raceSettings[0]][3];
        energyScale = (spec << 12) / (spec + (spec * carStats[4] >> 12));
        energy = 1024;
        raceEarnings = 0;
        introTimer = 0;
        introStep = 0;
        if (tutorialRace) {
            tutorialStep = 0;
        }
        introBarTimer = 0;
        busted = false;
        cameraLateral = player.xPos;
        takedowns = 0;
        eventTextId = -1;
        eventFlashTimer = 0;
        // Demo runs always start with traffic off; otherwise the stored default applies.
        if (!tutorialRace) {
            trafficSpawning = trafficEnabled;
        } else {
            trafficSpawning = false;
        }
        trafficTimer = 16384;
        // Each of the 7 parts starts with current and maximum health both at 20.
        for (int i = 0; i < 7; i++) {
            Car.health[i][1] = 20;
            Car.health[i][0] = Car.health[i][1];
        }
        if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
            Car.initRival();
        }
        // Mode 4 races one opponent, mode 3 none, modes 2 and 7 three, and all other modes
        // rivalCount.
        if (gameMode == 4) {
            rank = 1;
        } else if (gameMode == 3) {
            rank = 0;
        } else if (gameMode != 2 && gameMode != 7) {
            rank = rivalCount;
        } else {
            rank = 3;
        }
        // resetSpawnTimers runs before the timers and lap times below are cleared, so those values
        // always end at zero whatever it set.
        resetSpawnTimers();
        finishTimer = 0L;
        for (int i = 0; i < statValues.length; i++) {
            statValues[i] = 0;
        }
        player.lap = 0;
        Car.gear = 1;
        // Modes 1, 2, 3 and 7 restart the player on the last segment with lap -1, so the lap count
        // only reaches 0 later; mode 6 instead starts a 100-tick delay.
        if (gameMode == 4 && !tutorialRace) {
            rivalHeadStart = 20;
        } else if (gameMode == 3) {
            player.respawn(0, trackLength - 1, -7168, 0);
            player.speed = 68266;
            penaltySeconds = 0L;
            player.lap = -1;
        } else if (gameMode == 2) {
            player.respawn(0, trackLength - 1, -7168, 0);
            player.speed = 68266;
            message = "";
            inputCursor = 0;
            player.lap = -1;
        } else if (gameMode == 1) {
            player.respawn(0, trackLength - 1, -7168, 0);
            player.speed = 68266;
            player.lap = -1;
        } else if (gameMode == 6) {
            pursuitLevel = 100;
            dirtyFlag = false;
        } else if (gameMode == 7) {
            pickupsCollected = 0;
            player.respawn(0, trackLength - 1, -7168, 0);
            player.speed = 68266;
            player.lap = -1;
        }
        raceTime = 0;
        checkpointTimes[4] = 0;
        floatingScoreSlot = 0;
        for (int i = 0; i < 1; i++) {
            floatingScoreFades[i] = 0;
        }
        comboPoints = 0;
        comboTimer = 0;
        comboHits = 0;
        backdropY = backdropBaseY + 34;
        backdropX = 0;
        Car.clearEffect();
        slowMotionTimer = 0;
        slowMotion = false;
        eventFlags = 0;
        // All energy bar markers start at the energy set above.
        energyShown = energy;
        energyLoss = energy;
        energyGain = energy;
        prevGoldAmount = rank;
        revBase = 1024;
        cameraOffset = 0;
        resetHud();
        frameCounter = 0;
        cameraBlendTimer = 0;
        cameraLift = 0;
        Car.brakeGlow = 0;
        Car.boostTimer = 0;
        bossSpawned = false;
        driftAllowed = false;
        // Any recorded replay rows are released and the table dropped, so a new race starts
        // without replay data.
        if (unlockLists != null) {
            for (int i = 0; i < unlockLists.length; i++) {
                unlockLists[i] = null;
            }
            unlockLists = null;
        }
    }

    /**
     * Restarts the spawn timers that stepSimulation carries from frame to frame: the chaser timer
     * (chaserTimer), the obstacle timer (obstacleTimer) and the combo level last seen (lastPursuitLevel),
     * whose rises past 70 and 100 spawn the chaser and the helicopter. Nothing else resets them,
     * so a new race would otherwise start with the last race's timers.
     */
    private static void resetSpawnTimers() {
        chaserTimer = 0;
        obstacleTimer = 0;
        lastPursuitLevel = 0;
    }

    /**
     * Empties the shown energy and its loss marker while the gain marker stays on the starting
     * energy, so step 4 of the intro (state 56) fills the bar up to it.
     */
    private static void resetHud() {
        energyShown = 0;
        energyLoss = 0;
    }

    /**
     * Clears the race statistics (statValues: money and counts per event kind) that the results
     * screen tallies, before race select or the start of a race.
     */
    private static void resetRaceStats() {
        for (int i = 0; i < statValues.length; i++) {
            statValues[i] = 0;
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
        animating = true;
    }

    /**
     * Opens the child stored in column item + 3 of the current node, or goes back when that column
     * is -1; menuNode is still the parent while setState runs and only changes afterwards.
     */
    private static void selectMenuItem(int item) {
        int child;
        if ((child = menuTree[menuNode][item + 3]) == -1) {
            goBack();
            return;
        }
        int menuId = menuTree[child][0];
        menuStack[menuDepth] = menuNode;
        setState(menuId);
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
            setState(menuId);
            menuNode = child;
            menuDepth++;
            return;
        }
        menuStack[menuDepth] = menuNode;
        setStateQuiet(menuId);
        menuNode = child;
    }

    private static void goBack() {
        // At depth 0 nothing happens, so the root menu cannot be left this way.
        if (menuDepth > 0) {
            menuDepth--;
            menuNode = menuStack[menuDepth];
            animating = true;
            setState(menuTree[menuNode][0]);
        }
    }

    // Moves the cursor of a menu and plays the matching sounds; returns true when the item is confirmed.
    private static boolean handleMenuInput(int slot, int itemCount, int prevKey, int nextKey, boolean wrap) {
        // Confirmation needs both menuChanged and one of keys 15, 18 or 6; it returns true before
        // any cursor movement is handled.
        if (animating && (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0)) {
            if (allowInput) {
                // Exceptions from sound playback are swallowed so a sound failure never blocks
                // navigation.
                try {
                    // Screens 20 and 60 play sound 0 or 1 when the cursor is on item 1 and music
                    // is on; the remaining branches choose sound 8, 9 or 21 by screen and by the
                    // owned or flagged state of the upgrade under the cursor.
                    if (cursors[slot] == 1 && musicEnabled && (screenId == 20 || screenId == 60)) {
                        if (screenId == 20) {
                            SoundBank.queuePlay(0);
                        } else if (screenId == 60) {
                            SoundBank.queuePlay(1);
                        }
                    } else if (screenId != 20 && screenId != 60 || cursors[slot] != 0 || !soundEnabled) {
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            if (screenId != 19 && screenId != 36 && screenId != 50 || cursors[slot] != 0) {
                                if (screenId != 27 && screenId != 29 && screenId != 32 && screenId != 20 && screenId != 60 && screenId != 62
                                        && screenId != 51) {
                                    SoundBank.queuePlay(8);
                                } else if (screenId != 20 && screenId != 60 || cursors[slot] == 1) {
                                    if (upgradeLevels[cursors[menuDepth]] == 0 && screenId == 29) {
                                        SoundBank.queuePlay(21);
                                    } else if (upgradeLevels[cursors[menuDepth]] != 0 && screenId == 29) {
                                        SoundBank.queuePlay(8);
                                    } else if (raceStatus[cursors[menuDepth]][0] != 0 && screenId != 20 && screenId != 60 && screenId != 62 && screenId != 51) {
                                        SoundBank.queuePlay(8);
                                    } else if (raceStatus[cursors[menuDepth]][0] == 0 && screenId != 20 && screenId != 60 && screenId != 62 && screenId != 51) {
                                        SoundBank.queuePlay(21);
                                    }
                                } else {
                                    SoundBank.queuePlay(8);
                                }
                            } else {
                                SoundBank.queuePlay(9);
                            }
                        }
                    } else {
                        SoundBank.queuePlay(8);
                    }
                } catch (Exception e) {}
            }
            return true;
        }
        // Key 19 only plays a sound here; it moves no cursor and never makes the method return
        // true.
        if (keyBuffer[19] < 0) {
            try {
                if (!SoundBank.isSoundPlaying() && soundEnabled && (screenId != 50 && screenId != 19 && screenId != 36 && screenId != 60 && screenId != 61 && screenId != 51
                        || screenId == 20 && !musicEnabled)) {
                    SoundBank.queuePlay(9);
                }
            } catch (Exception e) {}
        }
        // Moving up by keys 11 or 3 is only read when the caller passes 11 or 3 as prevKey;
        // without wrap the cursor stays at 0, with wrap it jumps to itemCount - 1 (3 items: 0
        // becomes 2).
        if ((prevKey == 11 || prevKey == 3) && (keyBuffer[11] < 0 || keyBuffer[3] < 0)) {
            try {
                if (soundEnabled && !SoundBank.isSoundPlaying() && (screenId != 29 && screenId != 32 || screenId == 29 && carColors[cursors[menuDepth]].length > 1
                        || screenId == 32 && bonusTotal != 0 || screenId == 32 && bonusTotal == 0 && carColors[raceSettings[0]].length > 1)) {
                    SoundBank.queuePlay(21);
                }
            } catch (Exception e) {}
            if (cursors[slot] == 0) {
                if (wrap) {
                    cursors[slot] = itemCount - 1;
                }
            } else {
                cursors[slot] = cursors[slot] - 1;
            }
            screenDirty = true;
            dirty[slot] = true;
        }
        // Keys 13 and 5 move the cursor the same way but mark the slot dirty only when it actually
        // moved or wrapping is on, and they do not set screenDirty.
        if ((prevKey == 13 || prevKey == 5) && (keyBuffer[13] < 0 || keyBuffer[5] < 0)) {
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
                if (soundEnabled && !SoundBank.isSoundPlaying() && (before > cursors[slot] || screenId == 28 && raceStatus[raceSettings[1]][1] != 0 || screenId == 31)) {
                    SoundBank.queuePlay(21);
                }
            } catch (Exception e) {}
        }
        // Moving down by keys 12 or 9 wraps the last item to 0 only with wrap; otherwise the
        // cursor stays on the last item.
        if ((nextKey == 12 || nextKey == 9) && (keyBuffer[12] < 0 || keyBuffer[9] < 0)) {
            try {
                if (soundEnabled && !SoundBank.isSoundPlaying() && (screenId != 29 && screenId != 32 || screenId == 29 && carColors[cursors[menuDepth]].length > 1
                        || screenId == 32 && bonusTotal != 0 || screenId == 32 && bonusTotal == 0 && carColors[raceSettings[0]].length > 1)) {
                    SoundBank.queuePlay(21);
                }
            } catch (Exception e) {}
            if (cursors[slot] == itemCount - 1) {
                if (wrap) {
                    cursors[slot] = 0;
                }
            } else {
                cursors[slot] = cursors[slot] + 1;
            }
            screenDirty = true;
            dirty[slot] = true;
        }
        // Like the branch above, but dirty is set only on a real move or with wrap, and the sound
        // also depends on whether the cursor rose.
        if ((nextKey == 14 || nextKey == 7) && (keyBuffer[14] < 0 || keyBuffer[7] < 0)) {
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
                if (soundEnabled && !SoundBank.isSoundPlaying() && (before < cursors[slot] || screenId == 28 && raceStatus[raceSettings[1]][1] != 0 || screenId == 31)) {
                    SoundBank.queuePlay(21);
                }
            } catch (Exception e) {}
        }
        // On screen 27 the highlighted item is copied into both upgrade selections on every call,
        // even without a key press.
        if (screenId == 27) {
            selectedCar = selectedCup = cursors[menuDepth];
        }
        return false;
    }

    private static void drawMenuBackground(boolean withOverlay) {
        // With overlay, the overlay sprite first takes the background's current frame; screens 17
        // and 18 draw centred at 88, 110, and 18 also shows the selected car.
        if (withOverlay) {
            menuLayer.setPalette(dialogBox.getPalette());
            if (screenId == 17) {
                menuLayer.draw(graphics, 0, 88, 110, 0);
                return;
            }
            if (screenId == 18) {
                dialogBox.draw(graphics, 1, 88, 110, 0);
                byte car = raceSettings[0];
                int spriteIndex = carModels[car][2];
                sprites[spriteIndex].setPalette(carParts[car][0]);
                sprites[spriteIndex].draw(graphics, 0, 128, 182, 0);
                return;
            }
            dialogBox.draw(graphics, 0, 0, 0, 0);
            return;
        }
        // Screen 16 uses a solid fill over the full 176 by 220 area with two one-pixel lines at y
        // 95 and 155 instead of the background sprite.
        if (screenId == 16) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            graphics.setColor(16009481);
            graphics.fillRect(0, 95, 176, 1);
            graphics.fillRect(0, 155, 176, 1);
            return;
        }
        dialogBox.draw(graphics, 0, 88, 110, 0);
    }

    /**
     * Returns true only when a confirm key (15, 18 or 6) is pressed for option 0, 1 or 2; each
     * change is saved with saveSettings, and switching music off also stops the playing sound.
     */
    private static boolean toggleOption(int option) {
        boolean toggled = false;
        if (option == 0) {
            if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0) {
                soundEnabled = !soundEnabled;
                saveSettings();
                toggled = true;
            }
        } else if (option == 1) {
            if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0) {
                musicEnabled = !musicEnabled;
                saveSettings();
                toggled = true;
                if (!musicEnabled) {
                    SoundBank.queueStopAll();
                }
            }
        } else if (option == 2 && (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0)) {
            metricUnits = !metricUnits;
            toggled = true;
            saveSettings();
        }
        return toggled;
    }

    /**
     * Persists the sound, music and units choices (soundEnabled, musicEnabled, metricUnits). They are
     * bytes 3, 4 and 2 of the one record saveGame writes, so the whole record is saved; a storage
     * failure is ignored, like the other saves made outside the loaders.
     */
    private static void saveSettings() {
        try {
            saveGame();
        } catch (Exception ignored) {
        }
    }

    /**
     * Must be paired with restoreGraphics and not nested: a second call would overwrite
     * savedGraphics with the buffer and lose the screen target.
     */
    private static void useBackBuffer() {
        savedGraphics = graphics;
        graphics = backBuffer;
    }

    private static void restoreGraphics() {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    private static void drawBackBuffer() {
        // Anchor 0 places the image by its top-left corner, copying the whole buffer over the
        // screen.
        graphics.drawImage(backgroundImage, 0, 0, 0);
    }

    /**
     * Returns true only when the frame was missing and a load was started; an already loaded frame
     * is left alone.
     */
    private static boolean ensureFrameLoaded(int car, int frame) {
        boolean loaded = false;
        Sprite sprite;
        if ((sprite = sprites[carModels[car][2]]).images == null || sprite.images[frame] == null || sprite.images[frame][0] == null) {
            sprite.buildImages(frame, 0, 0, -1);
            loaded = true;
        }
        return loaded;
    }

    private static void releaseFrames(int car) {
        Sprite sprite;
        if ((sprite = sprites[carModels[car][2]]).images == null) {
            return;
        }
        // The bound is inclusive, so upgradeLevels[car].length + 1 frames have their first image
        // dropped.
        for (int i = 0; i <= carColors[car].length; i++) {
            if (sprite.images[i] != null) {
                sprite.images[i][0] = null;
            }
        }
    }

    // Two-item question screen; the static part is drawn into the back buffer only when it changes.
    private static boolean updateConfirmMenu(int slot) {
        // The question and soft keys are redrawn into the back buffer only when the slot is dirty
        // or redrawPending is set, and redrawPending also puts the cursor back on item 0.
        if (dirty[slot] || redrawPending) {
            if (redrawPending) {
                cursors[slot] = 0;
            }
            redrawPending = false;
            dirty[slot] = false;
            useBackBuffer();
            drawRegion(0, 0, 176, 220);
            drawMenuBackground(false);
            String question;
            // Screens 36 and 61 each have their own question text; every other screen uses text 6,
            // wrapped to 156 pixels.
            if (screenId == 36) {
                question = wrapString(SoundBank.getText(202), 1, 156);
            } else if (screenId == 61) {
                question = wrapString(SoundBank.getText(3), 1, 156);
            } else {
                question = wrapString(SoundBank.getText(6), 1, 156);
            }
            fonts[1].setPalette(1);
            drawTextAt(question, 1, 88, 57, 17);
            drawSoftKeys(null, SoundBank.getText(1));
            restoreGraphics();
            drawRegion(0, 0, 176, 220);
            dirty[slot] = false;
        }
        // Runs every call: the cached background is copied, then both items are drawn live so the
        // highlight follows the cursor.
        drawBackBuffer();
        for (int i = 0; i < 2; i++) {
            if (cursors[slot] == i) {
                fonts[1].setPalette(0);
                // The highlight sits at 124 - cursor * 18, i.e. 124 for item 0 and 106 for item 1,
                // matching the item rows at 122 and 104.
                sprites[27].draw(graphics, 47, 88, 122 - cursors[slot] * 18 + 2, 0);
            } else {
                fonts[1].setPalette(1);
            }
            drawFontText(i == 1 ? 15 : 14, 1, 88, 122 + 18 * -i, 3);
        }
        // Two items with wrap on, so keys 11 and 12 each flip between them.
        return handleMenuInput(slot, 2, 11, 12, true);
    }

    private static void drawLoadingScreen() {
        drawRegion(0, 0, 176, 220);
        graphics.setColor(16777215);
        if (dialogBox != null) {
            drawMenuBackground(false);
        }
        // The framed box appears on screens 46, 15 and 45, and on screen 14 only when entered from
        // screen 47.
        if (screenId == 46 || screenId == 15 || screenId == 14 && prevState == 47 || screenId == 45) {
            drawPanel(0, 30, 176, 110, 1);
        }
        if (screenId != 46 && screenId != 15 && screenId != 45) {
            fonts[0].setPalette(0);
            if (hintText != null) {
                drawUtf8Width(hintText, 0, 88, 84, 3);
            }
        } else {
            fonts[0].setPalette(0);
            if (!tutorialRace) {
                // Title and description ids come in pairs per game mode: title 276 + 2 * mode and
                // description 275 + 2 * mode, e.g. mode 3 uses 282 and 281; demo mode uses 292 and
                // 291.
                drawFontText(276 + (gameMode << 1), 0, 88, 10, 17);
            } else {
                drawFontText(292, 0, 88, 10, 17);
            }
            fonts[0].setPalette(0);
            fonts[0].setPalette(0);
            byte[] text;
            if (!tutorialRace) {
                text = encodeWrapUtf8(SoundBank.getTextBytes(275 + (gameMode << 1)), 0, 166);
            } else {
                text = encodeWrapUtf8(SoundBank.getTextBytes(291), 0, 166);
            }
            drawUtf8Width(text, 0, 88, 84, 3);
            byte car = raceSettings[0];
            int spriteIndex = carModels[car][2];
            sprites[spriteIndex].setPalette(carParts[car][0]);
            sprites[spriteIndex].draw(graphics, 0, 128, 182, 0);
        }
        drawFooter();
        byte car = raceSettings[0];
        int spriteIndex = carModels[car][2];
        // Coming from screen 47 the selected car is drawn at 128, 182 as well.
        if (prevState == 47) {
            sprites[spriteIndex].setPalette(carParts[car][0]);
            sprites[spriteIndex].draw(graphics, 0, 128, 182, 0);
        }
        drawFooter();
    }

    private static void drawFooter() {
        fonts[0].setPalette(0);
        drawUtf8Text(loadingText, 75, 201, 40);
    }

    private static void drawProgressBar(int done, int total) {
        // Width scales to the 176-pixel screen: 3 of 8 steps give 66 pixels; nothing is drawn
        // while done is 0 or below, and total must be nonzero.
        if (done > 0) {
            graphics.setColor(16744192);
            drawClipped(0, 204, done * 176 / total, 8);
        }
    }

    private static void loadHint() {
        hintText = null;
        // Picks a text id from SoundBank.randomRange between 249 and 255 and wraps it to 166 pixels;
        // demo mode then replaces it with text 291.
        hintText = encodeWrapUtf8(SoundBank.getTextBytes(SoundBank.randomRange(249, 255)), 0, 166);
        if (tutorialRace) {
            hintText = encodeWrapUtf8(SoundBank.getTextBytes(291), 0, 166);
        }
    }

    private static void buildUpgradeTexts() {
        labelTexts[0] = null;
        labelTexts[1] = null;
        byte group = raceSettings[1];
        int index = raceSettings[2];
        // On screen 28 the texts follow the highlighted row instead of the stored selection[2].
        if (screenId == 28) {
            index = cursors[menuDepth];
        }
        labelTexts[0] = SoundBank.getText(counterDefs[stageGoals[group][index][0]][1]);
        labelTexts[1] = SoundBank.getText(counterDefs[stageGoals[group][index][1]][1]);
        // Option row 5 gets text 21 or 22 appended, depending on metricUnits.
        if (stageGoals[group][index][0] == 5) {
            int textId = metricUnits ? 21 : 22;
            labelTexts[0] = new StringBuffer().append(labelTexts[0]).append(" ").append(SoundBank.getText(textId)).toString();
        }
        if (stageGoals[group][index][1] == 5) {
            int textId = metricUnits ? 21 : 22;
            labelTexts[1] = new StringBuffer().append(labelTexts[1]).append(" ").append(SoundBank.getText(textId)).toString();
        }
        // Inserts the option's numbers from entries 2 and 3 into the two texts as decimal strings.
        for (int i = 0; i < 2; i++) {
            labelTexts[i] = Sprite.format(labelTexts[i], Integer.toString(stageGoals[group][index][i + 2]));
        }
    }

    /**
     * Unlike toggleOption, this sets the flag without calling saveSettings.
     */
    private static void enableOption() {
        metricUnits = true;
    }

    /*
     * Draws the game's menu screens and their shared pieces: framed dialogs, tiled panels, yes/no
     * prompts, soft-key icons and cursors. The screens are the main menu, a category list, a stats
     * page, an upgrade shop and an inventory carousel. All state is static. Each screen method runs
     * once per frame. When repaintAll or dirty[menuDepth] is set, it rebuilds its static layer
     * between useBackBuffer and restoreGraphics. It then calls drawBackBuffer, overlays blinking cursors,
     * reads keyBuffer through handleMenuInput, and finally either descends into the chosen entry or calls
     * goBack when key 19 is down.
     */

    /**
     * title is the title text. String 140 gets only the header strip with no text drawn on it,
     * and null gets no header at all. withPanels adds the coin count (or string 559 on screen 28)
     * at x 95, y 210, plus the screen-specific panels.
     */
    private static void drawDialog(String title, String labels1, String labels2, boolean withPanels) {
        drawMenuBackground(false);
        if (title != null && title.equals(SoundBank.getText(140))) {
            sprites[27].draw(graphics, 53, 0, 0, 0);
        } else if (title != null) {
            sprites[27].draw(graphics, 53, 0, 0, 0);
            GameCanvas.fonts[1].setPalette(1);
            drawTextAt(title, 1, 5, 8, 6);
        }

        if (screenId != 59) {
            drawSoftKeys(labels1, labels2);
        }

        if (withPanels) {
            // Screens 59, 62, 28 and 27 do not show the coin count.
            if (screenId != 59 && screenId != 62 && screenId != 28 && screenId != 27) {
                drawTextAt(formatCount(coins), 0, 95, 210, 17);
            } else if (screenId == 28) {
                drawTextAt(SoundBank.getText(559), 0, 95, 210, 17);
            }

            if (screenId == 31) {
                sprites[27].draw(graphics, 48, 88, 28, 0);
                drawPanel(0, 85, 176, 58, 1);
            } else if (screenId == 29) {
                sprites[27].draw(graphics, 77, 34, 20, 0);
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
                sprites[27].draw(graphics, 65, x, y, 0);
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
        GameCanvas.fonts[0].setPalette(0);
        drawTextWidth(s, 0, 88, screenMiddle - 73, 17);
        int btnCanX = screenMiddle + panelSize - 105;
        int cursorX = btnCanX - 2;
        GameCanvas.fonts[0].setPalette(0);

        if (buttonState == 0) {
            drawFontText(15, 0, 88, btnCanX, 17);
            btnCanX += 12;
            drawFontText(14, 0, 88, btnCanX, 17);
            // Each side step moves the cursor by the 12-pixel gap between the two labels.
            cursorX += (lastKey - 1) * 12;
        } else if (buttonState == 1) {
            drawFontText(0, 0, 88, btnCanX, 17);
        }

        sprites[41].draw(graphics, 15, 55, cursorX, 0);

        if (keyBuffer[19] < 0 && screenId != 32) {
            try {
                if (!SoundBank.isSoundPlaying() && soundEnabled) {
                    SoundBank.queuePlay(9);
                }
            } catch (Exception ignored) {
            }

            arrowsHidden = false;
            return 2;
        }
        if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0) {
            arrowsHidden = false;
            try {
                if (buttonState == 1) {
                    if (!SoundBank.isSoundPlaying() && soundEnabled) {
                        SoundBank.queuePlay(8);
                    }
                    // In the single-button mode, confirming never yields 1, so callers that act on
                    // a return of 1 do nothing here.
                    return 2;
                }

                if (!SoundBank.isSoundPlaying() && soundEnabled) {
                    if (screenId == 32) {
                        SoundBank.queuePlay(lastKey == 1 ? 23 : 9);
                    } else {
                        SoundBank.queuePlay(lastKey == 1 ? 8 : 9);
                    }
                }
                // Either path that closes the prompt clears arrowsHidden, so the upgrade screen
                // leaves its prompt mode on the next frame.
                return lastKey;
            } catch (Exception ignored) {
                // A failed sound still closes the prompt with the chosen side.
                return buttonState == 1 ? 2 : lastKey;
            }
        }
        if ((buttonState == 0 && (keyBuffer[11] < 0 || keyBuffer[3] < 0) || keyBuffer[12] < 0 || keyBuffer[9] < 0)) {
            try {
                if (!SoundBank.isSoundPlaying() && soundEnabled) {
                    SoundBank.queuePlay(21);
                }
            } catch (Exception ignored) {
            }
            lastKey = 3 - lastKey;
        }

        return 0;
    }

    /**
     * A negative string id leaves that soft key empty. Any exception while fetching the strings
     * skips drawing both keys.
     */
    private static void drawLabelsPair(int labels, int labels2) {
        try {
            drawSoftKeys(labels < 0 ? null : SoundBank.getText(labels), labels2 < 0 ? null : SoundBank.getText(labels2));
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
        fonts[0].setPalette(0);
        if (labels != null) {
            if (!(screenId == 43 || screenId == 44)) {
                if (screenId == 18) {
                    sprites[41].draw(graphics, 21, 166, 219, 0);
                } else {
                    sprites[41].draw(graphics, 13, 166, 219, 0);
                }
            } else {
                sprites[41].draw(graphics, 20, 166, 219, 0);
            }
        }
        if (labels2 != null) {
            sprites[41].draw(graphics, 12, 10, 219, 0);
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
        sprites[41].draw(graphics, base + (frame << 2), x, y, 0);
    }

    private static void updateGarageMenu() {
        if (repaintAll) {
            // Entering the main menu always resets the highlight to the first of its two options.
            cursors[menuDepth] = 0;
        }
        if (repaintAll || dirty[menuDepth]) {
            useBackBuffer();
            if (repaintAll) {
                drawDialog(SoundBank.getText(139), SoundBank.getText(2), SoundBank.getText(1), false);
                sprites[28].draw(graphics, 0, 0, 25, 0);
                byte currentUnit = raceSettings[0];
                // Column 2 of carModels picks which sprite draws the current unit, and its palette
                // comes from the unit's first carParts entry.
                int spriteId = carModels[currentUnit][2];
                sprites[spriteId].setPalette(carParts[currentUnit][0]);
                sprites[spriteId].draw(graphics, 0, 130, 65, 0);
            }
            boolean[] boolarray = dirty;
            int n = menuDepth;
            dirty[menuDepth] = false;
            boolarray[n] = false;
            restoreGraphics();
        }
        drawBackBuffer();
        int y = 115;
        for (int i = 0; i < 2; i++) {
            if (cursors[menuDepth] == i) {
                sprites[27].draw(graphics, 47, 90, y, 0);
            }
            fonts[1].setPalette(0);
            drawFontText(MenuData.labels[i], 1, 60, y, 6);
            y += 21;
        }
        // Keys 11 and 12 move through 2 options. When handleMenuInput reports a selection, the chosen
        // index picks which child to descend into.
        if (handleMenuInput(menuDepth, 2, 11, 12, true)) {
            selectMenuItem(cursors[menuDepth]);
        }
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void updatePreRaceMenu() {
        byte carId = raceSettings[0];
        if (repaintAll) {
            // Returning from the inventory (prevState 28) puts the highlight on the last row,
            // which is the entry that led there.
            if (prevState == 28) {
                cursors[menuDepth] = MenuData.labels.length - 1;
            } else {
                cursors[menuDepth] = 0;
            }
        }
        if (repaintAll || dirty[menuDepth]) {
            useBackBuffer();
            if (repaintAll) {
                for (int i = 0; i < 3; i++) {
                    badgeX[i] = -1;
                }

                // Row 0 gets a badge if any upgradeLevels entry after index 0 is 1. Row 1 gets one if
                // any item after index 0, in any category of the current unit, is purchasable
                // (state 1).
                for (int i = 1; i < upgradeLevels.length; i++) {
                    if (upgradeLevels[i] == 1) {
                        badgeX[0] = 0;
                        break;
                    }
                }

                for (int i = 0; i < upgradeGrid[carId].length; i++) {
                    for (int j = 1; j < upgradeGrid[carId][i].length; j++) {
                        if (upgradeGrid[carId][i][j] == 1) {
                            badgeX[1] = 0;
                            break;
                        }
                    }
                }

                drawDialog(SoundBank.getText(137), SoundBank.getText(2), SoundBank.getText(1), true);
                sprites[28].draw(graphics, 0, 0, 20, 0);
                int n = carModels[carId][2];
                sprites[n].setPalette(carParts[carId][0]);
                sprites[n].draw(graphics, 0, 130, 65, 0);
            }
            int rowY = 89;
            for (int i = 0; i < MenuData.labels.length; i++) {
                sprites[27].draw(graphics, MenuData.icons[i], 10 + i * 5, rowY - 7, 0);
                rowY += 21;
            }
            boolean[] boolarray = dirty;
            int n = menuDepth;
            dirty[menuDepth] = false;
            boolarray[n] = false;
            restoreGraphics();
        }
        drawBackBuffer();
        int y = 89;
        for (int i = 0; i < MenuData.labels.length; i++) {
            int j = 1;
            if (cursors[menuDepth] == i) {
                j = 0;
                sprites[27].draw(graphics, 47, 90 + i * 5, y, 0);
            }
            fonts[1].setPalette(j);
            drawFontText(MenuData.labels[i], 1, 55 + i * 5, y, 6);
            if (badgeX[i] == 0) {
                // The pending badge is placed 4 pixels after the label's rendered width, which is
                // only known after drawFontText. Example: row 1 with a 40-pixel label gives 55 + 5
                // + 40 + 4 = 104.
                badgeX[i] = 55 + i * 5 + Sprite.lastTextWidth + 4;
            }
            y += 21;
        }

        for (int i = 0; i < MenuData.labels.length; i++) {
            // Badges blink, showing for 5 of every 10 ticks.
            if (badgeX[i] > 0 && tickCount % 10 < 5) {
                sprites[27].draw(graphics, 33 + languageId, badgeX[i], 89 + i * 21 - 4, 0);
            }
        }
        if (handleMenuInput(menuDepth, MenuData.labels.length, 11, 12, true)) {
            // Column sel + 3 of the current node is the child node. A child whose first value is
            // 43 switches straight to state 43 at depth 1 and node 3 instead of descending.
            if (menuTree[menuTree[menuNode][cursors[menuDepth] + 3]][0] == 43) {
                menuDepth = 1;
                setState(43);
                menuNode = 3;
            } else {
                selectMenuItem(cursors[menuDepth]);
            }
        }
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    private static void drawStatsScreen() {
        // The tallies and the whole page are built only on the first frame. Later frames just
        // redraw the cached layer and wait for the back key.
        if (repaintAll) {
            for (int i = 0; i < statCounts.length; i++) {
                statCounts[i] = 0;
            }

            // statCounts[0] is the number of raceMedals rows whose first entry is set (not -1).
            // statCounts[1] is the number of set entries in the other columns. statCounts[2] is the number
            // of upgradeLevels entries equal to 2.
            for (int i = 0; i < raceMedals.length; i++) {
                if (raceMedals[i][0] != -1) {
                    statCounts[0]++;
                }
                for (int j = 1; j < raceMedals[i].length; j++) {
                    if (raceMedals[i][j] != -1) {
                        statCounts[1]++;
                    }
                }
            }

            for (int i = 0; i < upgradeLevels.length; i++) {
                if (upgradeLevels[i] == 2) {
                    statCounts[2]++;
                }
            }

            useBackBuffer();
            drawDialog(SoundBank.getText(147), SoundBank.getText(2), null, false);
            drawPanel(0, 55, 176, 110, 1);
            GameCanvas.fonts[0].setPalette(0);
            int y = 80;
            for (int i = 0; i < 3; i++) {
                drawTextAt(SoundBank.getText(LabelIds.statLabels[i]), 0, 125, y, 24);
                String s = String.valueOf(statCounts[i]);
                if (i == 1) {
                    s = String.valueOf(statCounts[0] + statCounts[1]);
                }
                // Row 0 shows statCounts[0] out of 7, row 1 shows statCounts[0] + statCounts[1] out of 35, and
                // row 2 shows statCounts[2] out of 11. Example: 3 first entries and 5 others display
                // "3/7" and "8/35".
                s = i == 2 ? new StringBuffer().append(s).append("/11").toString() : (i == 0 ? new StringBuffer().append(s).append("/7").toString() : new StringBuffer().append(s).append("/35").toString());
                drawTextAt(s, 0, 130, y - 1, 20);
                y += 15;
            }
            restoreGraphics();
        }

        drawBackBuffer();

        if (keyBuffer[19] < 0) {
            if (!SoundBank.isSoundPlaying() && soundEnabled) {
                SoundBank.queuePlay(9);
            }
            setState(18);
        }
    }

    /**
     * bonusTotal is the category opened from the inventory, and partCounts[bonusTotal] is its item
     * count. Category 0 is a list of colour swatches; every other category is a text list with
     * prices. The stat bars compare the unit's saved gear (carParts) with the previewed gear
     * (previewParts).
     */
    private static void drawUpgradeScreen() throws Exception {
        byte carId = raceSettings[0];
        int optionHeight = 35;
        byte itemCount = partCounts[bonusTotal];
        drawScrollList(bonusTotal);
        if (dirty[menuDepth] || repaintAll) {
            // On entry the highlight starts on the unit's current choice. The exception is the
            // purchase prompt, which keeps the current highlight.
            if (repaintAll && !arrowsHidden) {
                cursors[menuDepth] = carParts[carId][bonusTotal];
            }
            graphics.setColor(16777215);
            if (bonusTotal == 0) {
                drawPanel(0, 25, 176, 55, 0);
                for (int i = 0; i < carColors[carId].length; i++) {
                    if (i == cursors[menuDepth]) {
                        graphics.setColor(5560319);
                        // The highlight rectangle is 2 pixels larger on each side than the swatch
                        // drawn over it, leaving a frame.
                        Sprite.fillRect(graphics, 21, optionHeight - 2, 104, 11);
                    }
                    graphics.setColor(carColors[carId][i]);
                    Sprite.fillRect(graphics, 23, optionHeight, 100, 7);
                    optionHeight += 11;
                }
            } else {
                for (int i = 0; i < itemCount; i++) {
                    if (carParts[carId][bonusTotal] == i) {
                        fonts[0].setPalette(1);
                    } else {
                        fonts[0].setPalette(0);
                    }
                    // Item 0 always uses string 238. Item i uses string partNameIds[bonusTotal][i] +
                    // i.
                    String s = i == 0 ? SoundBank.getText(238) : SoundBank.getText(partNameIds[bonusTotal][i] + i);
                    drawTextAt(s, 0, 19, optionHeight, 20);
                    if (upgradeGrid[carId][bonusTotal][i] == 1) {
                        // Stored costs are in thousands, so a cost of 3 is shown and charged as
                        // 3000.
                        drawTextAt(formatCount(costTable[bonusTotal][i][0] * 1000), 0, 173, optionHeight, 24);
                    }
                    optionHeight += 11;
                }
            }
            restoreGraphics();
            dirty[menuDepth] = false;
        }
        drawBackBuffer();

        short[] statArray = carBaseStats[raceSettings[0]];
        // previewStats receives the stats with the previewed gear, and carStats receives them with
        // the saved gear. The bar shows both values, and the value text is drawn again when they
        // differ.
        computeStats(previewStats, previewParts);
        computeStats(carStats, carParts[raceSettings[0]]);
        int y = 90;
        for (int i = 0; i < 4; i++) {
            fonts[0].setPalette(0);
            int oldValue = scaleValue(statArray[i], (i+1), carStats);
            int newValue = scaleValue(statArray[i], (i+1), previewStats);
            drawStatBar(oldValue, newValue, i, 67, y);
            if (i == 0) {
                int timeStringId = metricUnits ? 21 : 22;
                // Without metricUnits, the first stat is converted by 1000/1609 in integer
                // arithmetic. Example: 1609 becomes 1000, and 100 becomes 62.
                int value = metricUnits ? newValue : newValue * 1000 / 1609;
                drawTextTop(new StringBuffer().append(value).append(" ").append(SoundBank.getText(timeStringId)).toString(), 120, y, 20);
                if (oldValue != newValue) {
                    GameCanvas.fonts[0].setPalette(0);
                    drawTextTop(new StringBuffer().append(value).append("").toString(), 120, y, 20);
                }
            } else if (i == 2) {
                // The third stat is stored in tenths, so 123 prints as 12.3. The other stats are
                // stored in hundredths, so 1234 prints as 12.34.
                String value = new StringBuffer().append(newValue / 10).append(".").append(newValue % 10).toString();
                drawTextTop(new StringBuffer().append(value).append(" ").append(SoundBank.getText(i + 22)).toString(), 120, y, 20);
                if (oldValue != newValue) {
                    GameCanvas.fonts[0].setPalette(0);
                    drawTextTop(value, 120, y, 20);
                }
            } else {
                String value = new StringBuffer().append(newValue / 100).append(".").append(newValue % 100 < 10 ? "0" : "").append(newValue % 100).toString();
                drawTextTop(new StringBuffer().append(value).append(" ").append(SoundBank.getText(i + 22)).toString(), 120, y, 20);
                if (oldValue != newValue) {
                    fonts[0].setPalette(0);
                    drawTextTop(new StringBuffer().append(value).append("").toString(), 120, y, 20);
                }
            }
            y += 14;
        }

        // Purchase prompt mode. Without enough coins it shows string 12 as a one-button notice.
        // Otherwise it shows string 7 with the price in a two-button prompt, where a return of 1
        // (first button) buys.
        if (arrowsHidden) {
            drawSoftKeys(null, SoundBank.getText(1));
            String message = "";
            int dialogMode = 1;
            int slot = cursors[menuDepth];
            int price = costTable[bonusTotal][slot][0] * 1000;

            if (upgradeGrid[carId][bonusTotal][slot] == 1) {
                if (coins < price) {
                    message = SoundBank.getText(12);
                } else {
                    message = Sprite.format(SoundBank.getText(7), Integer.toString(price));
                    dialogMode = 0;
                }
            }

            if (drawConfirm(wrapString(message, 0, 150), dialogMode, 97, 66) == 1) {
                try {
                    // The purchase marks the item as owned (2), moves the price from coins into
                    // coinsSpent, makes it the unit's saved choice and saves. dirty forces the list
                    // to redraw without its price.
                    upgradeGrid[carId][bonusTotal][slot] = 2;
                    coins -= price;
                    coinsSpent += price;
                    dirty[menuDepth] = true;
                    checkoutOpen = true;
                    carParts[carId][bonusTotal] = (byte) cursors[menuDepth];
                    saveGame();
                } catch (Exception ignored) {
                }
            }
            // Returning early keeps list navigation and the back key inactive while the prompt is
            // open.
            return;
        }

        // Items still in state 0 get no select soft key.
        if (upgradeGrid[carId][bonusTotal][cursors[menuDepth]] == 0) {
            drawSoftKeys(SoundBank.getText(2), null);
        } else {
            drawSoftKeys(SoundBank.getText(2), SoundBank.getText(1));
        }

        for (int i = 0; i < itemCount; i++) {
            // This works out to 36 + 11 * i, matching the 11-pixel row pitch of the list.
            int optionY = 33 + i * 11 - 2 + 5;

            if (cursors[menuDepth] == i) {
                int cursorOffset = tickCount % 10 < 5 ? 0 : -2;
                sprites[41].draw(graphics, 15, cursorOffset + 8, optionY, 0);
            }

            // Outside category 0, non-default items in state 0 carry icon 15 at the right edge.
            // Purchasable items carry a blinking badge.
            if (i > 0 && bonusTotal > 0) {
                if (upgradeGrid[carId][bonusTotal][i] == 0) {
                    sprites[27].draw(graphics, 15, 153, optionY, 0);
                } else if (upgradeGrid[carId][bonusTotal][i] == 1 && tickCount % 10 < 5) {
                    sprites[27].draw(graphics, 33 + languageId, 98, optionY, 0);
                }
            }

            if (upgradeGrid[carId][bonusTotal][cursors[menuDepth]] == 0) {
                drawRegion(0, 205, 0, 15);
                drawMenuBackground(false);
                drawRegion(0, 0, 176, 220);
            }
        }

        int optionCount = partCounts[bonusTotal];
        if (bonusTotal == 0) {
            // Category 0 is navigated over its swatch count rather than partCounts.
            optionCount = carColors[carId].length;
        }

        if (handleMenuInput(menuDepth, optionCount, 11, 12, true)) {
            // Selecting a purchasable item opens the prompt with side 2, so the second button is
            // highlighted first. Any other item not in state 0 becomes the saved choice at once,
            // and the screen descends and saves.
            if (bonusTotal != 0 && cursors[menuDepth] > 0 && upgradeGrid[carId][bonusTotal][cursors[menuDepth]] == 1) {
                if (!SoundBank.isSoundPlaying() && soundEnabled) {
                    SoundBank.queuePlay(8);
                }
                arrowsHidden = true;
                lastKey = 2;
            } else if (upgradeGrid[carId][bonusTotal][cursors[menuDepth]] != 0) {
                carParts[carId][bonusTotal] = (byte) cursors[menuDepth];
                selectMenuItem(0);
                saveGame();
            }
        }

        // While any navigation key is down, the highlighted option is copied into previewParts, so the
        // stat bars preview it.
        if (keyBuffer[11] < 0 || keyBuffer[3] < 0 || keyBuffer[12] < 0 || keyBuffer[9] < 0) {
            previewParts[bonusTotal] = (byte) cursors[menuDepth];
        }

        if (keyBuffer[19] < 0) {
            // Backing out moves the highlight back to the saved choice.
            cursors[menuDepth] = carParts[carId][bonusTotal];
            goBack();
        }
    }

    /**
     * A horizontal carousel over categoryIconFrames.length categories. It is driven by keys 13 and 14 and
     * animated by scrollOffset.
     */
    private static void updateTuningMenu() {
        if (repaintAll) {
            if (prevState == 24) {
                cursors[menuDepth] = 0;
            } else {
                // Coming back from a category reopens on that category. Entering from the action
                // with id 24 starts at the first one.
                cursors[menuDepth] = bonusTotal;
            }
            byte index = raceSettings[0];
            // Copying all 8 saved slots into previewParts throws away any preview left by the upgrade
            // screen.
            for (int i = 0; i < 8; i++) {
                previewParts[i] = carParts[index][i];
            }
        }
        drawScrollList(cursors[menuDepth]);
        byte index = raceSettings[0];
        if (handleMenuInput(menuDepth, categoryIconFrames.length, 13, 14, true)) {
            // An index equal to categoryIconFrames.length descends into child 1 with category 0. Any other
            // index opens that category through child 0.
            if (cursors[menuDepth] != categoryIconFrames.length) {
                bonusTotal = cursors[menuDepth];
                selectMenuItem(0);
            } else {
                bonusTotal = 0;
                selectMenuItem(1);
            }
        }
        if (keyBuffer[13] < 0 || keyBuffer[5] < 0) {
            // Each step starts the slide 32 pixels off and resets the preview for the current slot
            // and its neighbour, wrapping over 8 slots. Example: key 13 at slot 7 also resets slot
            // 0, and key 14 at slot 0 also resets slot 7.
            scrollOffset = -32;
            if (cursors[menuDepth] != categoryIconFrames.length) {
                int num1 = cursors[menuDepth];
                int num2 = (num1 + 1) % 8;
                previewParts[num1] = carParts[index][num1];
                previewParts[num2] = carParts[index][num2];
            }
        } else if (keyBuffer[14] < 0 || keyBuffer[7] < 0) {
            scrollOffset = 32;
            if (cursors[menuDepth] != categoryIconFrames.length) {
                int num1 = cursors[menuDepth];
                int num2 = (num1 + 8 - 1) % 8;
                previewParts[num1] = carParts[index][num1];
                previewParts[num2] = carParts[index][num2];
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
        if (keyBuffer[19] < 0) {
            goBack();
            // prevState 28 tells the category list to highlight this entry on return. When
            // fromMainMenu is set, 18 is stored instead.
            if (fromMainMenu) {
                prevState = 18;
            } else {
                prevState = 28;
            }
        }
    }

    /*
     * Draws and drives three menu screens of a game on a Java ME Canvas, with all state held in static
     * fields shared across calls. drawScrollList paints a four-row stats panel, using drawStatBar
     * for each bar, above a wrapping strip of five slots. updateRaceSelect paints a row of five entries
     * for one group, some locked, and turns a confirm into a stage choice. updateCustomRace paints
     * three rows of choices and moves focus and values with keys, or picks random values. Each screen
     * keys off repaintAll and the per-level dirty flags: when set, the panel is redrawn inside
     * useBackBuffer/restoreGraphics and the flag is cleared, so later frames repaint only the changing
     * parts. keyBuffer entries below zero count as presses.
     */
    /**
     * Draws the stats screen. The full panel of four labelled rows is drawn only on a forced
     * redraw, the unit sprite when its level is dirty, and the strip of five slots centred on
     * centre, an index into categoryIconFrames and categoryNameIds.
     */
    private static void drawScrollList(final int centre) {
        final byte levelIndex = GameCanvas.raceSettings[0];
        // Without a forced redraw the panel from an earlier frame is kept and only the strip below
        // is refreshed.
        if (GameCanvas.repaintAll || GameCanvas.checkoutOpen) {
            useBackBuffer();
            final int scrollOffset = 0;
            GameCanvas.scrollOffset = scrollOffset;
            // Screen 31 shows both soft key labels; screen 32 shows the title with none.
            if (GameCanvas.screenId == 31) {
                drawDialog(SoundBank.getText(142), SoundBank.getText(2), SoundBank.getText(1), true);
            }
            else {
                drawDialog(SoundBank.getText(142), null, null, true);
            }
            final short[] bounds = GameCanvas.carBaseStats[GameCanvas.raceSettings[0]];
            // Both arrays are passed to computeStats before the row loop reads them through
            // scaleValue, so this order must stay.
            computeStats(GameCanvas.previewStats, GameCanvas.previewParts);
            computeStats(GameCanvas.carStats, GameCanvas.carParts[GameCanvas.raceSettings[0]]);
            // Rows sit 14 px apart from y 90, so the four rows land at 90, 104, 118 and 132.
            int rowY = 90;
            for (int row = 0; row < 4; ++row) {
                GameCanvas.fonts[0].setPalette(0);
                int labelId = LabelIds.carStatLabels[row];
                // Row 2 takes label 186 in place of its table label when metricUnits is off.
                if (row == 2 && !GameCanvas.metricUnits) {
                    labelId = 186;
                }
                // Variant 1 puts a space before the colon.
                if (GameCanvas.languageId == 1) {
                    drawTextTop(String.valueOf(SoundBank.getText(labelId)) + " :", 65, rowY, 24);
                }
                else {
                    drawTextTop(String.valueOf(SoundBank.getText(labelId)) + ":", 65, rowY, 24);
                }
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 16, 67, rowY, 0);
                // Bars and numbers appear only on screen 31; screen 32 shows labels and frames
                // alone.
                if (GameCanvas.screenId == 31) {
                    // The same bound and row number scale both arrays, so hitVal and colVal are
                    // comparable and the bar shows the change between them.
                    final int hitVal = scaleValue(bounds[row], row + 1, GameCanvas.carStats);
                    final int colVal = scaleValue(bounds[row], row + 1, GameCanvas.previewStats);
                    drawStatBar(hitVal, colVal, row, 67, rowY);
                    if (row == 0) {
                        // metricUnits picks both the unit string, 21 or 22, and whether the
                        // value is converted.
                        final int unitKey = GameCanvas.metricUnits ? 21 : 22;
                        // Without metricUnits the value is scaled by 1000/1609 in integer steps: 3218
                        // gives 2000, and anything below 2 gives 0.
                        final int displayVal = GameCanvas.metricUnits ? colVal : (colVal * 1000 / 1609);
                        drawTextTop(String.valueOf(displayVal) + " " + SoundBank.getText(unitKey), 120, rowY, 20);
                        if (hitVal != colVal) {
                            GameCanvas.fonts[0].setPalette(0);
                            drawTextTop(String.valueOf(colVal) + "", 120, rowY, 20);
                        }
                    }
                    else if (row == 2) {
                        // Row 2 shows one decimal place: 57 becomes "5.7".
                        final String valueText = String.valueOf(colVal / 10) + "." + (colVal % 10);
                        // The unit string is row + 22, so row 2 uses string 24.
                        drawTextTop(String.valueOf(valueText) + " " + SoundBank.getText(row + 22), 120, rowY, 20);
                        if (hitVal != colVal) {
                            GameCanvas.fonts[0].setPalette(0);
                            drawTextTop(valueText, 120, rowY, 20);
                        }
                    }
                    else {
                        // Rows 1 and 3 divide by 100 for two decimal places: 1234 becomes "12.34".
                        final String valueText = String.valueOf(colVal / 100) + "." + (colVal % 100 < 10 ? "0" : "") + (colVal % 100);
                        drawTextTop(String.valueOf(valueText) + " " + SoundBank.getText(row + 22), 120, rowY, 20);
                        if (hitVal != colVal) {
                            GameCanvas.fonts[0].setPalette(0);
                            drawTextTop(String.valueOf(colVal) + "", 120, rowY, 20);
                        }
                    }
                }
                rowY += 14;
            }
            restoreGraphics();
        }
        // The unit sprite, chosen by carModels[levelIndex][2] and shown at frame previewParts[0], is
        // redrawn on a full redraw or when screen 32 marks this level dirty.
        if ((GameCanvas.dirty[GameCanvas.menuDepth] && GameCanvas.screenId == 32) || GameCanvas.repaintAll) {
            useBackBuffer();
            final int spriteId = GameCanvas.carModels[levelIndex][2];
            GameCanvas.sprites[spriteId].setPalette(GameCanvas.previewParts[0]);
            GameCanvas.sprites[spriteId].draw(GameCanvas.graphics, 0, 110, 183, 0);
            restoreGraphics();
        }
        if (GameCanvas.screenId == 32 && (GameCanvas.dirty[GameCanvas.menuDepth] || GameCanvas.repaintAll)) {
            useBackBuffer();
        }
        else {
            // In every case that does not take the branch above, the background is restored before
            // the strip is drawn.
            drawBackBuffer();
        }
        // The strip covers positions centre-2 to centre+2; slot x starts at 18 and steps 32, so
        // the five slots sit at 18, 50, 82, 114 and 146.
        if (GameCanvas.screenId != 32 || GameCanvas.repaintAll || GameCanvas.checkoutOpen) {
            final int count = GameCanvas.categoryIconFrames.length;
            int slotX = 18 + GameCanvas.scrollOffset;
            final int start;
            int pos = start = centre - 2;
            while (pos < start + 5) {
                // Adding count before the modulo wraps negative positions: with count 6 and centre
                // 0, positions -2..2 map to 4, 5, 0, 1, 2.
                final int idx = (count + pos) % count;
                if (GameCanvas.screenId == 31) {
                    final int xOff = GameCanvas.categoryIconFrames[idx];
                    // The middle slot, which is centre itself, uses the next frame after its
                    // categoryIconFrames value to mark it.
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
                        for (int col = 1; col < GameCanvas.upgradeGrid[levelIndex][idx].length; ++col) {
                            if (GameCanvas.upgradeGrid[levelIndex][idx][col] == 1 && GameCanvas.tickCount % 10 < 5 && GameCanvas.screenId == 31) {
                                GameCanvas.sprites[27].draw(GameCanvas.graphics, 33 + GameCanvas.languageId, slotX + 2, 22, 0);
                                break;
                            }
                        }
                    }
                }
                slotX += 32;
                ++pos;
            }
            GameCanvas.fonts[2].setPalette(0);
            if (GameCanvas.screenId == 31) {
                // The centre entry's name comes from categoryNameIds, with cursor arrows at x 14 and 164
                // unless arrowsHidden is set.
                drawTextAt(SoundBank.getText(GameCanvas.categoryNameIds[centre]), 0, 95, 70, 17);
                drawCursor(false, 14, 68, !GameCanvas.arrowsHidden, -1);
                drawCursor(true, 164, 68, !GameCanvas.arrowsHidden, -1);
            }
        }
        // checkoutOpen is always cleared, so a forced redraw happens once; the level's dirty flag
        // is cleared only on screen 31.
        final boolean cleared = false;
        GameCanvas.checkoutOpen = cleared;
        if (GameCanvas.screenId == 31) {
            GameCanvas.dirty[GameCanvas.menuDepth] = cleared;
        }
    }

    private static void drawStatBar(final int valA, final int valB, final int index, final int x, final int y) {
        // full is the stat bound raised by bonusPercent times header as a percentage: bound 200,
        // percent 10, header 2 gives 200*120/100 = 240. It is the divisor below, so it must not be
        // 0.
        final int full = GameCanvas.carBaseStats[GameCanvas.raceSettings[0]][index] * (100 + GameCanvas.bonusPercent[index + 1] * GameCanvas.statWeights[index + 1]) / 100;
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
    private static void updateRaceSelect() {
        GameCanvas.arrowsHidden = false;
        GameCanvas.fromMainMenu = false;
        // The cell selection in cursors[2] is copied into raceSettings[2] on every call.
        if (GameCanvas.raceSettings[2] != GameCanvas.cursors[2]) {
            GameCanvas.raceSettings[2] = (byte)GameCanvas.cursors[2];
        }
        GameCanvas.menuChanged = true;
        if (GameCanvas.repaintAll) {
            // After one of these five actions, a forced redraw jumps to the last unlocked entry;
            // any other action resets the cursor to 0.
            if (GameCanvas.prevState == 37 || GameCanvas.prevState == 39 || GameCanvas.prevState == 44 || GameCanvas.prevState == 43 || GameCanvas.prevState == 41) {
                // select the last unlocked row, then the last unlocked entry in it
                final int[] rowTarget = GameCanvas.cursors;
                final int rowSlot = 1;
                int lastRow = 0;
                search:
                for (int i = 0; i < GameCanvas.raceStatus.length; ++i) {
                    for (int j = 0; j < GameCanvas.raceStatus[i].length; ++j) {
                        if (GameCanvas.raceStatus[i][j] == 0) {
                            lastRow = ((j == 0) ? (i - 1) : i);
                            break search;
                        }
                        if (GameCanvas.raceStatus.length - 1 == i && GameCanvas.raceStatus[i].length - 1 == j) {
                            lastRow = i;
                            break search;
                        }
                    }
                }
                rowTarget[rowSlot] = lastRow;
                final int[] colTarget = GameCanvas.cursors;
                final int colSlot = 2;
                int lastCol = 0;
                // Picks the index before the first zero in that row, except that a nonzero column
                // 4 gives 4 at once. [1,1,1,0,0] gives 2.
                for (int k = 0; k < GameCanvas.raceStatus[GameCanvas.cursors[1]].length; ++k) {
                    if (GameCanvas.raceStatus[GameCanvas.cursors[1]][k] == 0) {
                        lastCol = k - 1;
                        break;
                    }
                    if (GameCanvas.raceStatus[GameCanvas.cursors[1]][4] != 0) {
                        lastCol = 4;
                        break;
                    }
                }
                colTarget[colSlot] = lastCol;
                // The row becomes both the stored group and selectedCup, which the drawing below
                // uses as its row index.
                GameCanvas.raceSettings[1] = (byte)GameCanvas.cursors[1];
                GameCanvas.selectedCup = GameCanvas.cursors[1];
            }
            else {
                GameCanvas.cursors[GameCanvas.menuDepth] = 0;
            }
        }
        final int cell = GameCanvas.cursors[GameCanvas.menuDepth];
        final byte group = GameCanvas.raceSettings[1];
        // The panel title, name, colour, icon, damage frame and description all come from the
        // parent choice at cursors[menuDepth - 1], so menuDepth must be at least 1 here.
        if (GameCanvas.repaintAll || GameCanvas.dirty[GameCanvas.menuDepth]) {
            useBackBuffer();
            drawDialog(SoundBank.getText(140), SoundBank.getText(2), SoundBank.getText(1), true);
            GameCanvas.fonts[0].setPalette(1);
            drawFontText(355 + GameCanvas.cursors[GameCanvas.menuDepth - 1], 0, 5, 8, 6);
            GameCanvas.graphics.setColor(GameCanvas.themeColors[GameCanvas.cursors[GameCanvas.menuDepth - 1]]);
            GameCanvas.iconSprites[mapImageIndex(GameCanvas.cursors[GameCanvas.menuDepth - 1])].draw(GameCanvas.graphics, 0, 97, 95, 0);
            // The damage frame is looked up twice: raceTypes gives the type of the parent and
            // cell, and infoPageFrames maps that type to a frame of sprite 43.
            GameCanvas.sprites[43].draw(GameCanvas.graphics, GameCanvas.infoPageFrames[GameCanvas.raceTypes[GameCanvas.cursors[GameCanvas.menuDepth - 1]][GameCanvas.cursors[GameCanvas.menuDepth]]], 10, 58, 0);
            GameCanvas.fonts[0].setPalette(0);
            drawTextAt(wrapString(SoundBank.getText(GameCanvas.cupDefs[GameCanvas.cursors[GameCanvas.menuDepth - 1]][3]), 0, 176), 0, 88, 145, 3);
            drawRegion(0, 0, 176, 220);
            GameCanvas.dirty[GameCanvas.menuDepth] = false;
            restoreGraphics();
        }
        drawBackBuffer();
        // Despite its name, yTop is the x position. Slots start at x 16 and step twice the width
        // of frame 4 minus 5.
        int yTop = -12;
        GameCanvas.sprites[27].draw(GameCanvas.graphics, 48, 88, 32, 0);
        for (int slot = 0; slot < 5; ++slot) {
            final int iconIdx = mapImageIndex(getStageValue(GameCanvas.selectedCup, slot, 7, slot != 4));
            final int iconSprite = GameCanvas.modeDefs[iconIdx][1];
            if (cell == slot && GameCanvas.raceStatus[group][slot] != 0) {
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
            if (GameCanvas.raceStatus[group][slot] == 0) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 64, yTop + 18, 30, 0);
            }
            yTop += (GameCanvas.sprites[27].frameWidth(4) << 1) - 5;
        }
        // Cells whose board value is 1 get a marker that blinks every 5 ticks.
        int xTop = -12;
        for (int k2 = 0; k2 < 5; ++k2) {
            if (GameCanvas.raceStatus[group][k2] == 1 && GameCanvas.tickCount % 10 < 5) {
                int shift = 0;
                final int overflow;
                // When the marker would extend past x 176, it is moved left by the overflow: an
                // overflow of 8 draws it 8 px further left.
                if ((overflow = xTop + 25 + GameCanvas.sprites[27].frameWidth(33 + GameCanvas.languageId) - 176) > 0) {
                    shift = overflow;
                }
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 33 + GameCanvas.languageId, xTop + 25 - shift, 25, 0);
            }
            xTop += (GameCanvas.sprites[27].frameWidth(4) << 1) - 5;
        }
        final int iconIdx = mapImageIndex(getStageValue(GameCanvas.selectedCup, cell, 7, cell != 4));
        // A locked cell shows string 201 in place of its name.
        final int iconSprite2 = (GameCanvas.raceStatus[group][cell] == 0) ? 201 : GameCanvas.modeDefs[iconIdx][0];
        GameCanvas.fonts[0].setPalette(0);
        drawFontText(iconSprite2, 0, 88, 67, 17);
        buildUpgradeTexts();
        int textY = 165;
        // Two label lines are drawn at y 165 and 180, each with a toggle frame: frame 0 when
        // raceObjectivesMet for this group, cell and line is 1, frame 1 otherwise.
        for (int line = 0; line < 2; ++line) {
            drawTextAt(wrapString(GameCanvas.labelTexts[line], 0, 176), 0, 88, textY, 3);
            if (GameCanvas.raceObjectivesMet[group][GameCanvas.cursors[GameCanvas.menuDepth]][line] == 1) {
                GameCanvas.sprites[42].draw(GameCanvas.graphics, 0, 164, textY + 6, 0);
            }
            else {
                GameCanvas.sprites[42].draw(GameCanvas.graphics, 1, 164, textY + 6, 0);
            }
            textY += 15;
        }
        // Locked cells, and every cell on screen 35, show string 255 plus the level that
        // levelForScore gives for the cell's cost.
        if (GameCanvas.raceStatus[group][cell] == 0 || GameCanvas.screenId == 35) {
            final String label = String.valueOf(SoundBank.getText(255)) + levelForScore(GameCanvas.raceLevelScores[group][cell]);
            GameCanvas.fonts[0].setPalette(0);
            GameCanvas.fonts[0].setPalette(0);
            drawTextWidth(wrapString(label, 0, 110), 0, 118, 120, 17);
        }
        int effectX = 121;
        // Three indicators sit at x 121, 136 and 151. A value of 0 lights all three with frame 0,
        // 1 lights the first two, 2 lights the first one, and -1 or any other value lights none.
        if (GameCanvas.raceMedals[group][cell] != -1) {
            for (byte bonus = 0; bonus < 3; ++bonus) {
                if (GameCanvas.raceMedals[group][cell] == 0) {
                    GameCanvas.sprites[42].draw(GameCanvas.graphics, 0, effectX, 135, 0);
                }
                else if (GameCanvas.raceMedals[group][cell] == 1 && bonus < 2) {
                    GameCanvas.sprites[42].draw(GameCanvas.graphics, 0, effectX, 135, 0);
                }
                else if (GameCanvas.raceMedals[group][cell] == 2 && bonus < 1) {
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
        final int sel = countUnlockedRaces(GameCanvas.selectedCup);
        // The choice is kept only when handleMenuInput reports it and the cell at
        // cursors[menuDepth] in the selectedCup row is unlocked.
        if (handleMenuInput(GameCanvas.menuDepth, sel, 13, 14, true) && GameCanvas.raceStatus[GameCanvas.selectedCup][GameCanvas.cursors[GameCanvas.menuDepth]] != 0) {
            GameCanvas.selectedRace = GameCanvas.cursors[GameCanvas.menuDepth];
            // Cells 0 to 3 set regularRace; cell 4 clears it.
            if (GameCanvas.cursors[GameCanvas.menuDepth] < 4) {
                GameCanvas.regularRace = true;
            }
            else {
                GameCanvas.regularRace = false;
            }
            // The chosen cell and its type are stored in raceSettings before selectMenuItem and
            // selectStage run.
            GameCanvas.raceSettings[2] = (byte)GameCanvas.selectedRace;
            GameCanvas.raceSettings[4] = GameCanvas.raceTypes[GameCanvas.cursors[GameCanvas.menuDepth - 1]][GameCanvas.cursors[GameCanvas.menuDepth]];
            nextMenu(0, true);
            selectStage(GameCanvas.selectedCup, GameCanvas.selectedRace, GameCanvas.regularRace);
        }
        // Key 1 plays sound 8 when no sound is playing and sound is on, then descends one level.
        if (GameCanvas.keyBuffer[1] < 0) {
            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) {
                SoundBank.queuePlay(8);
            }
            selectMenuItem(1);
        }
        if (GameCanvas.keyBuffer[19] < 0) {
            goBack();
        }
    }

    /**
     * Runs a three-row picker focused by the cursor on rows 1..3. Row 1 cycles modeDefs values 0..7,
     * row 2 cycles cups from cupDefs and skips index 4, and row 3 cycles values 0..5. Confirm
     * descends only when the shown group is unlocked.
     */
    private static void updateCustomRace() {
        GameCanvas.careerRace = false;
        GameCanvas.customRace = true;
        int sel1 = 0;
        int sel2 = 0;
        int r1 = 0;
        int r2 = 0;
        int r3 = 0;
        int maxRow = 0;
        // On a forced redraw, random defaults are picked for the three rows. maxRow is the row
        // before the first one whose first byte is 0, or 0 if none is.
        if (GameCanvas.repaintAll) {
            r1 = SoundBank.randomRange(0, 6);
            r3 = SoundBank.randomRange(0, 8);
            for (int row = 0; row < GameCanvas.raceStatus.length; ++row) {
                if (GameCanvas.raceStatus[row][0] == 0) {
                    maxRow = row - 1;
                    break;
                }
            }
            // Re-rolls until the group is not 4, matching the skip of entry 4 in the key handling
            // below.
            while ((r2 = SoundBank.randomRange(0, maxRow)) == 4) {}
        }
        // Without a forced redraw or a dirty level only a repaint is done: the whole screen once
        // after fullRepaint, otherwise the area below y 25.
        if (!GameCanvas.repaintAll && !GameCanvas.dirty[GameCanvas.menuDepth]) {
            if (GameCanvas.fullRepaint) {
                drawRegion(0, 0, 176, 220);
                GameCanvas.fullRepaint = false;
            }
            else {
                drawRegion(0, 25, 175, 195);
            }
        }
        else {
            GameCanvas.cursors[GameCanvas.menuDepth] = 0;
            // visibleItemCount becomes the number of active items, capped at 5.
            if (GameCanvas.menuIds.length > 5) {
                GameCanvas.visibleItemCount = 5;
            }
            else {
                GameCanvas.visibleItemCount = GameCanvas.menuIds.length;
            }
            GameCanvas.subState = 0;
            useBackBuffer();
            drawDialog(SoundBank.getText(130), SoundBank.getText(2), SoundBank.getText(1), true);
            drawRegion(0, 0, 176, 220);
            GameCanvas.fonts[1].setPalette(0);
            GameCanvas.dirty[GameCanvas.menuDepth] = false;
            restoreGraphics();
            GameCanvas.screenDirty = true;
            drawRegion(0, 0, 176, 220);
            // The random picks are applied after the dialog: r3 to row 1, r2 to row 2 and r1 to
            // row 3.
            if (GameCanvas.repaintAll) {
                GameCanvas.cursors[1] = r3;
                GameCanvas.cursors[2] = r2;
                GameCanvas.cursors[3] = r1;
            }
        }
        // All three offsets are zeroed and screenDirty is set, so the picker body below draws on every
        // call with no offset.
        GameCanvas.modeRowSlide = 0;
        GameCanvas.screenDirty = true;
        GameCanvas.modeRowSlide = 0;
        GameCanvas.screenDirty = true;
        GameCanvas.locationRowSlide = 0;
        GameCanvas.screenDirty = true;
        GameCanvas.locationRowSlide = 0;
        GameCanvas.screenDirty = true;
        GameCanvas.thirdRowSlide = 0;
        GameCanvas.screenDirty = true;
        GameCanvas.thirdRowSlide = 0;
        GameCanvas.screenDirty = true;
        GameCanvas.screenDirty = true;
        // The group is captured before this frame's keys move it, so the lock checks and confirm
        // at the end use the value on screen.
        final int sel2Index = GameCanvas.cursors[2];
        if (GameCanvas.screenDirty) {
            drawBackBuffer();
            int yA = 29 + GameCanvas.modeRowSlide;
            final int first = GameCanvas.cursors[1];
            GameCanvas.sprites[27].draw(GameCanvas.graphics, 48, 88, 33, 0);
            // Three icons are drawn at x 29, 85 and 141, showing items first-1, first and first+1,
            // with wrap. With 8 items and first 0, they are items 7, 0 and 1.
            for (int k = first; k < first + 3; ++k) {
                if (k - 1 < 0) {
                    sel1 = GameCanvas.modeDefs[GameCanvas.modeDefs.length - 1][1];
                }
                else if (k + 1 > GameCanvas.modeDefs.length + 1) {
                    sel1 = GameCanvas.modeDefs[0][1];
                }
                else {
                    sel1 = GameCanvas.modeDefs[k - 1][1];
                }
                GameCanvas.sprites[27].draw(GameCanvas.graphics, sel1, yA, 27, 0);
                yA += 56;
            }
            drawCursor(false, 13, 40, !GameCanvas.arrowsHidden, -1);
            drawCursor(true, 163, 40, !GameCanvas.arrowsHidden, -1);
            // The name sits 10 px below the height of the last drawn icon frame.
            drawFontText(GameCanvas.modeDefs[GameCanvas.cursors[1]][0], 0, 88, 27 + GameCanvas.sprites[27].frameHeight(sel1) + 10, 17);
            // The focus marker is drawn at yA-112, which is 197-112 = 85, the middle slot, when
            // this row has focus.
            if (GameCanvas.modeRowSlide == 0 && GameCanvas.menuDepth == 1) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 4, yA - 112, 27, 0);
            }
            int yB = 29 + GameCanvas.locationRowSlide;
            final int first2 = GameCanvas.cursors[2];
            GameCanvas.sprites[27].draw(GameCanvas.graphics, 48, 88, 98, 0);
            for (int l = first2; l < first2 + 3; ++l) {
                if (l - 1 < 0) {
                    sel2 = GameCanvas.cupDefs.length - 1;
                }
                else if (l + 1 > GameCanvas.cupDefs.length + 1) {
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
                GameCanvas.iconSprites[mapImageIndex(sel2)].draw(GameCanvas.graphics, 2, yB, 92, 0);
                // Groups whose first board byte is not above 0 get the frame-64 lock overlay.
                if (GameCanvas.raceStatus[sel2][0] <= 0) {
                    GameCanvas.sprites[27].draw(GameCanvas.graphics, 64, yB, 92, 0);
                }
                yB += 56;
            }
            drawCursor(false, 13, 105, !GameCanvas.arrowsHidden, -1);
            drawCursor(true, 163, 105, !GameCanvas.arrowsHidden, -1);
            if (GameCanvas.locationRowSlide == 0 && GameCanvas.menuDepth == 2) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 4, yA - 112, 92, 0);
            }
            // A locked group shows string 201 and only the first soft key label, so the confirm
            // label disappears.
            if (GameCanvas.raceStatus[sel2Index][0] <= 0) {
                drawFontText(201, 0, 88, 92 + GameCanvas.iconSprites[mapImageIndex(sel2)].frameHeight(2) + 10, 17);
                drawSoftKeys(SoundBank.getText(2), null);
            }
            else {
                drawSoftKeys(SoundBank.getText(2), SoundBank.getText(1));
                drawFontText(GameCanvas.cupDefs[GameCanvas.cursors[2]][3], 0, 88, 92 + GameCanvas.iconSprites[mapImageIndex(sel2)].frameHeight(2) + 10, 17);
            }
            int yC = 29 + GameCanvas.thirdRowSlide;
            final int first3 = GameCanvas.cursors[3];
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
            if (GameCanvas.thirdRowSlide == 0 && GameCanvas.menuDepth == 3) {
                GameCanvas.sprites[27].draw(GameCanvas.graphics, 4, yA - 112, 157, 0);
            }
            drawFontText(325 + GameCanvas.cursors[3], 0, 88, 157 + GameCanvas.iconSprites[mapImageIndex(sel2)].frameHeight(2) + 10, 17);
            drawFontText(560, 0, 88, 211, 17);
            // Keys are checked in priority order. Keys 13 or 5 step the focused row back, else 14
            // or 7 step it forward, else 11 or 3 move focus up above row 1, else 12 or 9 move
            // focus down below row 3. Each move plays sound 21 when no sound is playing and sound
            // is on.
            if (GameCanvas.keyBuffer[13] >= 0 && GameCanvas.keyBuffer[5] >= 0) {
                if (GameCanvas.keyBuffer[14] >= 0 && GameCanvas.keyBuffer[7] >= 0) {
                    if ((GameCanvas.keyBuffer[11] >= 0 && GameCanvas.keyBuffer[3] >= 0) || GameCanvas.menuDepth <= 1) {
                        if ((GameCanvas.keyBuffer[12] < 0 || GameCanvas.keyBuffer[9] < 0) && GameCanvas.menuDepth < 3) {
                            if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled && GameCanvas.menuDepth <= 2) {
                                SoundBank.queuePlay(21);
                            }
                            ++GameCanvas.menuDepth;
                        }
                    }
                    else {
                        if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled && GameCanvas.menuDepth >= 0) {
                            SoundBank.queuePlay(21);
                        }
                        --GameCanvas.menuDepth;
                    }
                }
                else {
                    if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) {
                        SoundBank.queuePlay(21);
                    }
                    // Forward steps wrap row 1 from 7 to 0, row 2 from the last entry to 0, and
                    // row 3 from 5 to 0. Row 2 steps over 4, so 3 goes to 5.
                    if (GameCanvas.menuDepth == 1) {
                        GameCanvas.modeRowSlide = 32;
                        if (GameCanvas.cursors[1] >= 7) {
                            GameCanvas.cursors[1] = 0;
                        }
                        else {
                            GameCanvas.cursors[1] += 1;
                        }
                    }
                    else if (GameCanvas.menuDepth == 2) {
                        GameCanvas.locationRowSlide = 32;
                        if (GameCanvas.cursors[2] >= GameCanvas.cupDefs.length - 1) {
                            GameCanvas.cursors[2] = 0;
                        }
                        else {
                            GameCanvas.cursors[2] += 1;
                        }
                        if (GameCanvas.cursors[2] == 4) {
                            GameCanvas.cursors[2] += 1;
                        }
                    }
                    else {
                        GameCanvas.thirdRowSlide = 32;
                        if (GameCanvas.cursors[3] >= 5) {
                            GameCanvas.cursors[3] = 0;
                        }
                        else {
                            GameCanvas.cursors[3] += 1;
                        }
                    }
                    GameCanvas.screenDirty = true;
                }
            }
            else {
                if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) {
                    SoundBank.queuePlay(21);
                }
                if (GameCanvas.menuDepth == 1) {
                    GameCanvas.modeRowSlide = -32;
                    // Backward steps wrap 0 to 7, 0 to the last entry and 0 to 5. Row 2 steps over
                    // 4 downward, so 5 goes to 3.
                    if (GameCanvas.cursors[1] < 8 && GameCanvas.cursors[1] > 0) {
                        GameCanvas.cursors[1] -= 1;
                    }
                    else if (GameCanvas.cursors[1] == 0) {
                        GameCanvas.cursors[1] = 7;
                    }
                }
                else if (GameCanvas.menuDepth == 2) {
                    GameCanvas.locationRowSlide = -32;
                    if (GameCanvas.cursors[2] <= GameCanvas.cupDefs.length - 1 && GameCanvas.cursors[2] > 0) {
                        GameCanvas.cursors[2] -= 1;
                    }
                    else if (GameCanvas.cursors[2] == 0) {
                        GameCanvas.cursors[2] = GameCanvas.cupDefs.length - 1;
                    }
                    if (GameCanvas.cursors[2] == 4) {
                        GameCanvas.cursors[2] -= 1;
                    }
                }
                else {
                    GameCanvas.thirdRowSlide = -32;
                    if (GameCanvas.cursors[3] <= 6 && GameCanvas.cursors[3] > 0) {
                        GameCanvas.cursors[3] -= 1;
                    }
                    else if (GameCanvas.cursors[3] == 0) {
                        GameCanvas.cursors[3] = 5;
                    }
                }
                GameCanvas.screenDirty = true;
            }
            // Key 19 plays sound 9, resets focus to row 1 if it is deeper, clears customRace and
            // goes back.
            if (GameCanvas.keyBuffer[19] < 0) {
                if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) {
                    SoundBank.queuePlay(9);
                }
                if (GameCanvas.menuDepth > 1) {
                    GameCanvas.menuDepth = 1;
                }
                GameCanvas.customRace = false;
                goBack();
            }
            // Confirm keys 15, 18 and 6 play sound 8 only for an unlocked group; the descend
            // itself happens at the end.
            if ((GameCanvas.keyBuffer[15] < 0 || GameCanvas.keyBuffer[18] < 0 || GameCanvas.keyBuffer[6] < 0) && !SoundBank.isSoundPlaying() && GameCanvas.soundEnabled && GameCanvas.raceStatus[sel2Index][0] > 0) {
                SoundBank.queuePlay(8);
            }
            // Key 1 picks random values for all three rows. The group is re-drawn until it is
            // unlocked, so at least one group in range must be unlocked or the loop does not end.
            if (GameCanvas.keyBuffer[1] < 0) {
                if (!SoundBank.isSoundPlaying() && GameCanvas.soundEnabled) {
                    SoundBank.queuePlay(8);
                }
                GameCanvas.customMode = SoundBank.randomRange(0, 7);
                for (GameCanvas.customLocation = SoundBank.randomRange(0, 6); GameCanvas.raceStatus[GameCanvas.customLocation][0] <= 0; GameCanvas.customLocation = SoundBank.randomRange(0, 6)) {}
                GameCanvas.inputDelta = SoundBank.randomRange(0, 4);
                GameCanvas.cursors[1] = GameCanvas.customMode;
                GameCanvas.cursors[2] = GameCanvas.customLocation;
                GameCanvas.cursors[3] = GameCanvas.inputDelta;
            }
        }
        // The current picks are copied into customMode, customLocation and raceSettings[4] on every call, with
        // or without a key.
        GameCanvas.customMode = GameCanvas.cursors[1];
        GameCanvas.customLocation = GameCanvas.cursors[2];
        GameCanvas.raceSettings[4] = (byte)GameCanvas.cursors[3];
        // Confirm descends with the row-1 value, only when the group captured before this frame's
        // keys is unlocked.
        if ((GameCanvas.keyBuffer[6] < 0 || GameCanvas.keyBuffer[15] < 0 || GameCanvas.keyBuffer[18] < 0) && GameCanvas.raceStatus[sel2Index][0] > 0) {
            selectMenuItem(GameCanvas.cursors[1]);
        }
    }

    /*
     * Runs the per-frame update-and-draw routines for a shop, an info viewer, a level selector and the
     * main menu, plus helpers that format times and money amounts. All of them share static state:
     * `cursors` and `dirty` are indexed by the current `menuDepth`, `keyBuffer` holds this frame's
     * keys, and `raceSettings` carries choices between screens. Each routine repaints its static panel
     * between `useBackBuffer` and `restoreGraphics` only on entry (`repaintAll`) or when a redraw flag
     * is set. It then draws the animated layer and cursors every frame, reads input, and leaves
     * through `selectMenuItem`, `goBack` or `setState`.
     */

    /**
     * Each frame this redraws the shop panel when needed, slides and draws the selected item, and
     * then handles either the purchase confirmation or navigation among items and colors.
     */
    private static void updateShopScreen() throws Exception {
        // Coming from a level, the item is taken from `raceCars` for the stored cup and race.
        // It is remembered in `raceSettings[0]` unless it is still only purchasable.
        if (menuChanged) {
            cursors[menuDepth] = raceCars[raceSettings[1]][raceSettings[2]];
            cursors[menuDepth + 1] = carParts[cursors[menuDepth]][0];
            if (upgradeLevels[cursors[menuDepth]] != 1) {
                raceSettings[0] = (byte) cursors[menuDepth];
            }
        }
        int item = cursors[menuDepth];
        // The panel is not repainted while the confirmation is open, so the dialog drawn over it
        // stays intact; `checkoutOpen` forces one repaint after a purchase.
        if ((repaintAll || dirty[menuDepth] || checkoutOpen) && !arrowsHidden) {
            if (checkoutOpen) {
                checkoutOpen = false;
            }
            if (repaintAll && !menuChanged) {
                cursors[menuDepth] = raceSettings[0];
                cursors[menuDepth + 1] = carParts[cursors[menuDepth]][0];
                scrollPixels = 0;
                item = cursors[menuDepth];
            }
            menuChanged = false;
            int variant = 0;
            // Locked items always load and show variant 0; any other status uses the chosen color
            // variant.
            if (upgradeLevels[cursors[menuDepth]] != 0) {
                variant = cursors[menuDepth + 1];
            }
            ensureFrameLoaded(item, variant);
            useBackBuffer();
            drawDialog(SoundBank.getText(139), SoundBank.getText(2), upgradeLevels[item] == 0 ? null : SoundBank.getText(1), true);
            short stats[] = carBaseStats[cursors[menuDepth]];
            fonts[1].setPalette(0);
            drawTextWidth(wrapString(SoundBank.getText(carModels[cursors[menuDepth]][3]), 1, 170), 1, 95, 45, 3);
            fonts[0].setPalette(0);
            if (upgradeLevels[item] == 0) {
                // The unlock text id is offset by the unlock level, so level 3 gives string 519.
                int unlockTextId = 516 + carUnlockCups[item];
                fonts[0].setPalette(0);
                String text = Sprite.format(SoundBank.getText(8), SoundBank.getText(unlockTextId));
                drawTextWidth(wrapString(text, 0, 110), 0, 88, 65, 17);
            } else {
                // Both stat arrays are filled from the car's parts before the four rows read
                // them.
                computeStats(previewStats, carParts[cursors[menuDepth]]);
                computeStats(carStats, carParts[cursors[menuDepth]]);
                int rowY = 62;
                for (int statIndex = 0; statIndex < 4; statIndex++) {
                    int labelId = LabelIds.carStatLabels[statIndex];
                    // Stat row 2 swaps to label 186 when metric units are off.
                    if (statIndex == 2 && !metricUnits) {
                        labelId = 186;
                    }
                    if (languageId == 1) {
                        drawTextTop((new StringBuffer()).append(SoundBank.getText(labelId)).append(" :").toString(), 88, rowY, 24);
                    } else {
                        drawTextTop((new StringBuffer()).append(SoundBank.getText(labelId)).append(":").toString(), 88, rowY, 24);
                    }
                    int value = scaleValue(stats[statIndex], statIndex + 1, previewStats);
                    if (statIndex == 0) {
                        int unitTextId = metricUnits ? 21 : 22;
                        // convert to imperial units
                        if (!metricUnits) {
                            // Integer scaling truncates, so 200 becomes 200 * 153 / 250 = 122.
                            value = (value * 153) / 250;
                        }
                        String valueText = (new StringBuffer()).append("").append(value).append(" ").append(SoundBank.getText(unitTextId)).toString();
                        drawTextTop(valueText, 98, rowY, 20);
                    } else if (statIndex == 2) {
                        // The stored value has one implied decimal, so 57 prints as "5.7".
                        String valueText = (new StringBuffer()).append(value / 10).append(".").append(value % 10).toString();
                        drawTextTop((new StringBuffer()).append(valueText).append(" ").append(SoundBank.getText(statIndex + 22)).toString(), 98, rowY, 20);
                    } else {
                        // The value has two implied decimals, and a leading zero pads the
                        // fraction: 305 gives "3.05" and 7 gives "0.07".
                        String valueText = (new StringBuffer()).append(value / 100).append(".").append(value % 100 < 10 ? "0" : "").append(value % 100).toString();
                        drawTextTop((new StringBuffer()).append(valueText).append(" ").append(SoundBank.getText(statIndex + 22)).toString(), 98, rowY, 20);
                    }
                    rowY += 9;
                }
                // Items that are not purchasable (only owned ones reach this branch) get the extra
                // note 544 under the stats.
                if (upgradeLevels[cursors[menuDepth]] != 1) {
                    drawFontText(544, 0, 110, 140, 3);
                }
            }
            dirty[menuDepth] = false;
            restoreGraphics();
        }
        dirty[menuDepth + 1] = false;
        drawBackBuffer();
        // Item 0 gets only the right arrow and item 10 only the left, so no arrow points past
        // either end of the list.
        if (item == 0) {
            drawCursor(true, 164, 75, !arrowsHidden, -1);
        } else if (item == 10) {
            drawCursor(false, 14, 75, !arrowsHidden, -1);
        } else {
            drawCursor(false, 14, 75, !arrowsHidden, -1);
            drawCursor(true, 164, 75, !arrowsHidden, -1);
        }
        int itemX = 128 + scrollPixels;
        int current = cursors[menuDepth];
        int spriteIndex = carModels[current][2];
        int frame = 0;
        if (upgradeLevels[current] != 0) {
            frame = cursors[menuDepth + 1];
        }
        sprites[spriteIndex].setPalette(frame);
        sprites[spriteIndex].draw(graphics, 0, itemX, 182, 0);
        // With `scrollPixels` set to 116, the offsets run 96, 76, 56, 36, 16 and then clamp from -4
        // to 0, so the slide lasts six frames.
        if (scrollPixels < 0) {
            scrollPixels += 20;
            if (scrollPixels > 0) {
                scrollPixels = 0;
            }
        } else if (scrollPixels > 0) {
            scrollPixels -= 20;
            if (scrollPixels < 0) {
                scrollPixels = 0;
            }
        }
        // The status footer waits until the slide has finished, so it never draws over a moving
        // sprite.
        if (scrollPixels == 0) {
            if (upgradeLevels[cursors[menuDepth]] == 0) {
                fonts[2].setPalette(0);
                drawTextAt(SoundBank.getText(201), 2, 88, 135, 17);
            } else if (upgradeLevels[cursors[menuDepth]] == 1) {
                // The hint shows for 10 of every 15 frames and the badge for 5 of every 10, which
                // makes them blink at different rates.
                if (tickCount % 15 < 10 && !arrowsHidden) {
                    fonts[0].setPalette(0);
                    drawTextWidth(wrapString(SoundBank.getText(306), 0, 176), 0, 88, 200, 17);
                }
                fonts[0].setPalette(0);
                drawTextAt(new StringBuffer().append("$ ").append(carModels[cursors[menuDepth]][6]).toString(), 0, 88, 135, 17);
                if (tickCount % 10 < 5) {
                    sprites[27].draw(graphics, 33 + languageId, 20, 110, 0);
                }
            } else {
                graphics.setColor(4605510);
                Sprite.fillRect(graphics, 11, 134, 16, 64);
                int swatchY = 150;
                // One 8-pixel swatch is drawn per color, 12 pixels apart, and a larger square sits
                // behind the current variant. `swatchY` ends below the last swatch, where the
                // lower arrow goes.
                for (int colorIndex = 0; colorIndex < carColors[cursors[menuDepth]].length; colorIndex++) {
                    if (colorIndex == cursors[menuDepth + 1]) {
                        graphics.setColor(5560319);
                        graphics.fillRect(13, swatchY - 2, 12, 12);
                    }
                    graphics.setColor(carColors[cursors[menuDepth]][colorIndex]);
                    graphics.fillRect(15, swatchY, 8, 8);
                    swatchY += 12;
                }
                if (carColors[cursors[menuDepth]].length > 1) {
                    sprites[41].draw(graphics, 22, 16, 136, 0);
                    sprites[41].draw(graphics, 23, 16, swatchY, 0);
                }
            }
        }
        if (arrowsHidden) {
            int selected = cursors[menuDepth];
            int price = carModels[selected][6];
            String message = Sprite.format(SoundBank.getText(7), Integer.toString(price));
            int messageFont = 0;
            // When money is below the price, the message becomes string 12, wrapped, in font 1.
            if (coins < price) {
                message = wrapString(SoundBank.getText(12), 0, 150);
                messageFont = 1;
            }
            // A result of 1 from `drawConfirm` commits the purchase: the item becomes owned, the
            // price moves from `coins` to `coinsSpent`, and the game is saved. Any exception from
            // that block is swallowed.
            if (drawConfirm(message, messageFont, 115, 80) == 1) {
                try {
                    upgradeLevels[selected] = 2;
                    coins -= price;
                    coinsSpent += price;
                    saveGame();
                    checkoutOpen = true;
                } catch (Exception ignored) {
                }
                raceSettings[0] = (byte) cursors[menuDepth];
            }
        } else {
            // Accept does nothing on a locked item. On a purchasable item it plays sound 8 if
            // nothing is playing and opens the confirmation; on an owned item it stores the item
            // and variant, saves, and descends according to the screen id (18 goes to 2, 28 goes
            // to 1).
            if (handleMenuInput(menuDepth, carModels.length, 13, 14, false) && upgradeLevels[cursors[menuDepth]] != 0) {
                if (upgradeLevels[cursors[menuDepth]] == 1) {
                    if (!SoundBank.isSoundPlaying() && soundEnabled) {
                        SoundBank.queuePlay(8);
                    }
                    arrowsHidden = true;
                    lastKey = 2;
                } else {
                    raceSettings[0] = (byte) cursors[menuDepth];
                    carParts[cursors[menuDepth]][0] = (byte) cursors[menuDepth + 1];
                    saveGame();
                    if (prevState == 18) {
                        selectMenuItem(2);
                    } else if (prevState == 28) {
                        selectMenuItem(1);
                    }
                }
            } else if (scrollPixels == 0 && upgradeLevels[cursors[menuDepth]] == 2 && handleMenuInput(menuDepth + 1, carColors[cursors[menuDepth]].length, 11, 12, true)) {
                carParts[cursors[menuDepth]][0] = (byte) cursors[menuDepth + 1];
                saveGame();
            }
            // A new item restarts the slide and restores that item's saved variant.
            if (dirty[menuDepth]) {
                scrollPixels = 116;
                cursors[menuDepth + 1] = carParts[cursors[menuDepth]][0];
            }
            // Sprites for the old item are released before the new variant is loaded, which keeps
            // only one item's sprite set in memory.
            if (dirty[menuDepth] || dirty[menuDepth + 1]) {
                releaseFrames(item);
                if (dirty[menuDepth + 1]) {
                    ensureFrameLoaded(item, cursors[menuDepth + 1]);
                }
                if (upgradeLevels[cursors[menuDepth]] == 2) {
                    raceSettings[0] = (byte) cursors[menuDepth];
                }
            }
            if (keyBuffer[19] < 0) {
                releaseFrames(item);
                goBack();
            }
            // Key 1 on an owned item stores the current variant and descends to entry 0.
            if (keyBuffer[1] < 0 && upgradeLevels[cursors[menuDepth]] == 2) {
                if (!SoundBank.isSoundPlaying() && soundEnabled) {
                    SoundBank.queuePlay(8);
                }
                carParts[item][0] = (byte) cursors[menuDepth + 1];
                selectMenuItem(0);
            }
        }
    }

    /**
     * Shows one of six info pages with a picture, a title and a description. Left and right keys
     * page through them with wrap-around, and the last page viewed is kept in `cursors[menuDepth]`.
     */
    private static void updateInfoScreen() {
        if (repaintAll) {
            // On entry, the page index is looked up from the two selections above this depth.
            cursors[menuDepth] = raceTypes[cursors[menuDepth - 2]][cursors[menuDepth - 1]];
        }
        if (repaintAll || dirty[menuDepth]) {
            useBackBuffer();
            // Any exception from the dialog frame is swallowed, so the picture and texts below
            // still draw.
            try {
                drawDialog(SoundBank.getText(552), SoundBank.getText(2), null, true);
            } catch (Exception ignored) {
            }
            fonts[0].setPalette(1);
            sprites[43].draw(graphics, infoPageFrames[cursors[menuDepth]], 68, 58, 0);
            fonts[0].setPalette(0);
            // The title and the description use parallel string ranges starting at 325 and 553,
            // offset by the page index.
            drawTextAt(wrapString(SoundBank.getText(325 + cursors[menuDepth]), 0, 176), 0, 88, 146, 3);
            drawTextWidth(wrapString(SoundBank.getText(553 + cursors[menuDepth]), 0, 176), 0, 88, 174, 3);
            drawRegion(0, 0, 176, 220);
            dirty[menuDepth] = false;
            restoreGraphics();
        }
        drawBackBuffer();
        drawCursor(false, 14, 75, !arrowsHidden, -1);
        drawCursor(true, 164, 75, !arrowsHidden, -1);
        if (handleMenuInput(menuDepth, 6, 13, 14, true)) {
            stage = cursors[menuDepth];
        }
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    /**
     * Lets the player browse levels, locked or not, and choose an unlocked one. The choice is
     * stored in `raceSettings[1]` before descending.
     */
    private static void updateCupSelect() {
        // Without unlocked levels this screen is never drawn; control moves to state 61 at once.
        if (!tutorialOffered) {
            setState(61);
            return;
        }
        fromMainMenu = false;
        resetScroll();
        // Here `redraw[depth + 1]` means the panel needs a repaint, while `redraw[depth]` means
        // the level changed and resets the description scroll.
        if (repaintAll || dirty[menuDepth + 1]) {
            if (repaintAll) {
                dirty[menuDepth] = true;
                cursors[menuDepth] = raceSettings[1];
            }
            useBackBuffer();
            drawDialog(SoundBank.getText(516 + cursors[menuDepth]), SoundBank.getText(2), raceStatus[cursors[menuDepth]][0] == 0 ? null : SoundBank.getText(1), true);
            sprites[27].draw(graphics, 48, 88, 32, 0);
            iconSprites[mapImageIndex(cursors[menuDepth])].draw(graphics, 1, 0, 28, 0);
            // A level whose first stage status is 0 is shown as locked. It gets no accept label
            // and no scrolling text, and it cannot be chosen.
            if (raceStatus[cursors[menuDepth]][0] == 0) {
                fonts[1].setPalette(0);
                drawFontText(201, 0, 88, 145, 3);
                fonts[0].setPalette(0);
                fonts[0].setPalette(0);
            }
            fonts[0].setPalette(0);
            drawTextAt(wrapString(SoundBank.getText(cupDefs[cursors[menuDepth]][3]), 0, 176), 0, 88, 120, 3);
            fonts[0].setPalette(0);
            restoreGraphics();
            dirty[menuDepth + 1] = false;
        }
        if (dirty[menuDepth]) {
            textScrollY = textScrollDelay = 0;
        }
        dirty[menuDepth] = false;
        drawBackBuffer();
        int levelIndex;
        // Level 0 shows only the right arrow and level 6 only the left.
        if ((levelIndex = cursors[menuDepth]) == 0) {
            drawCursor(true, 144, 82, true, 1);
        } else if (levelIndex == 6) {
            drawCursor(false, 34, 82, true, 1);
        } else {
            drawCursor(false, 34, 82, true, 1);
            drawCursor(true, 144, 82, true, 1);
        }
        fonts[0].setPalette(0);
        drawTextAt(wrapString(SoundBank.getText(355 + cursors[menuDepth]), 0, 100), 0, 88, 88, 3);
        if (raceStatus[cursors[menuDepth]][0] != 0) {
            drawScrollingText(SoundBank.getText(545 + cursors[menuDepth]), 0, 130, 55, 170);
        }
        if (handleMenuInput(menuDepth, cupDefs.length, 13, 14, false) && raceStatus[cursors[menuDepth]][0] != 0) {
            raceSettings[1] = (byte) cursors[menuDepth];
            selectMenuItem(0);
        }
        // Any directional key requests a panel repaint for the next frame and asks for garbage
        // collection, since changing levels swaps in new sprite art.
        if (keyBuffer[13] < 0 || keyBuffer[5] < 0 || keyBuffer[14] < 0 || keyBuffer[7] < 0) {
            dirty[menuDepth + 1] = true;
            System.gc();
        }
        if (keyBuffer[19] < 0) {
            goBack();
        }
    }

    /**
     * Each frame this tracks the cheat sequence, animates and draws the three-icon menu and its
     * optional extra entries, and routes keys among menu navigation, the extras and back.
     */
    private static void updateMainMenu() {
        menuChanged = false;
        fromMainMenu = true;
        customRace = false;
        tutorialRace = false;
        if (!gameStarted) {
            regularRace = true;
        }
        // cheat code: advance on the expected key, restart on any other key
        if (keyBuffer[cheatKeys[cheatStep]] < 0) {
            cheatStep++;
        } else {
            for (int key = 1; key < 20; key++) {
                if (keyBuffer[key] >= 0) {
                    continue;
                }
                cheatStep = 0;
                break;
            }
        }
        // Completing the sequence toggles cheat mode, so entering it again turns the mode off.
        if (cheatStep == cheatKeys.length) {
            cheatStep = 0;
            cheatMode = !cheatMode;
        }
        if (cheatMode) {
            if (keyBuffer[2] < 0) {
                // Key 2 cycles `cheatTrack` through 0 to 9.
                cheatTrack = ++cheatTrack % 10;
            }
            // unlock all items, levels and stages
            if (keyBuffer[4] < 0) {
                coins = 99999999;
                redrawPending = true;
                // Only locked items from index 1 up to `length - 3` are changed, so item 0 and the
                // last two items keep their status.
                for (int itemIndex = 1; itemIndex < upgradeLevels.length - 2; itemIndex++) {
                    if (upgradeLevels[itemIndex] == 0) {
                        upgradeLevels[itemIndex] = 2;
                    }
                }
                for (int level = 0; level < raceStatus.length; level++) {
                    for (int stage = 0; stage < raceStatus[level].length; stage++) {
                        if (raceStatus[level][stage] == 0 && level != raceStatus.length - 1 || stage != raceStatus[level].length - 1) {
                            raceStatus[level][stage] = 2;
                        }
                    }
                }
                for (int group = 0; group < carModelCount; group++) {
                    for (int stage = 0; stage < upgradeGrid[group].length; stage++) {
                        // Slot 0 of each stage is skipped; only locked slots from 1 upward become
                        // 2.
                        for (int slot = 1; slot < upgradeGrid[group][stage].length; slot++) {
                            if (upgradeGrid[group][stage][slot] == 0) {
                                upgradeGrid[group][stage][slot] = 2;
                            }
                        }

                    }
                }
            }
        }
        if (!gameStarted) {
            menuIds = mainMenuIds;
        } else {
            menuIds = altMenuIds;
        }
        if (repaintAll) {
            quickRace = false;
            firstVisibleItem = 0;
            // At most five entries are visible at once; the six-entry lists therefore show five.
            if (menuIds.length > 5) {
                visibleItemCount = 5;
            } else {
                visibleItemCount = menuIds.length;
            }
            resetMenu(0);
            subState = 0;
            useBackBuffer();
            drawRegion(0, 0, 176, 220);
            drawMenuBackground(true);
            drawSoftKeys(SoundBank.getText(157), SoundBank.getText(158));
            fonts[1].setPalette(0);
            dirty[menuDepth] = false;
            restoreGraphics();
            screenDirty = true;
            drawRegion(0, 0, 176, 220);
        } else {
            // After a full refresh, later frames redraw only the region from y 60 down.
            if (fullRepaint) {
                drawRegion(0, 0, 176, 220);
                fullRepaint = false;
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
                screenDirty = true;
            }
            screenDirty = true;
        } else if (menuSlideX < 0) {
            menuSlideX += 10;
            if (menuSlideX > 0) {
                menuSlideX = 0;
                screenDirty = true;
            }
            screenDirty = true;
        }
        if (arrowState > 0) {
            arrowState -= 5;
            if (arrowState < 0) {
                arrowState = 0;
                screenDirty = true;
            }
            screenDirty = true;
        } else if (arrowState < 0) {
            arrowState += 5;
            if (arrowState > 0) {
                arrowState = 0;
                screenDirty = true;
            }
            screenDirty = true;
        }
        if (screenDirty) {
            drawBackBuffer();
            int iconX = 29 + menuSlideX;
            int iconY = 92 - arrowState;
            int index;
            // The three icons start at the current selection and step up and to the right by 45
            // and 12 pixels.
            for (index = cursors[0]; index < cursors[0] + 3; index++) {
                sprites[27].draw(graphics, index + 67, iconX, iconY, 0);
                iconX += 45;
                iconY -= 12;
            }
            // After the loop `iconX` is 164 and `iconY` is 56, so the marker lands at 74, 80,
            // which is the middle icon's position when no slide is active.
            if (menuSlideX == 0 && !bottomItemSelected && !leftItemSelected) {
                sprites[27].draw(graphics, 75, iconX - 90, iconY + 24, 0);
            }
            for (index = firstVisibleItem; index < firstVisibleItem + visibleItemCount; index++) {
                fonts[1].setPalette(0);
                if (menuIds[index] == 134 || menuIds[index] == 135 || menuIds[index] == 335) {
                    fonts[1].setPalette(2);
                }
            }
            drawCentredText(menuIds[cursors[0]], 78, iconY + 85);
            // Scroll arrows appear only when entries are hidden; the up arrow is dropped at entry
            // 0 and the down arrow at entry 5.
            if (visibleItemCount < menuIds.length) {
                if (cursors[menuDepth] != 0) {
                    sprites[41].draw(graphics, 18, 10, 121, 0);
                }
                if (cursors[menuDepth] != 5) {
                    sprites[41].draw(graphics, 19, 156, 82, 0);
                }
            }
            screenDirty = false;
            if (MenuExtras.hasBottomItem()) {
                if (bottomItemSelected) {
                    graphics.setColor(16009481);
                    graphics.fillRect(25, 207, 125, 13);
                }
                fonts[1].setPalette(1);
                drawFontText(134, 1, 88, 216, 33);
            }
            if (MenuExtras.hasLeftItem()) {
                if (leftItemSelected) {
                    graphics.setColor(16009481);
                    graphics.fillRect(0, 179, 65, 13);
                }
                fonts[1].setPalette(1);
                drawFontText(335, 1, 30, 190, 33);
            }
        }
        // The extras capture input while selected, so normal navigation and accept run only when
        // neither is selected.
        if (!bottomItemSelected && !leftItemSelected && handleMenuInput(0, menuIds.length, 13, 14, true)) {
            selectMenuItem(cursors[0]);
        }
        if (bottomItemSelected && (keyBuffer[6] < 0 || keyBuffer[15] < 0 || keyBuffer[18] < 0)) {
            setState(4);
        }
        if (leftItemSelected && (keyBuffer[6] < 0 || keyBuffer[15] < 0 || keyBuffer[18] < 0)) {
            setState(10);
        }
        // True when key 13 or 5 is pressed and no extra is selected. The slide is cancelled, the
        // scroll window follows the selection, and the last entry wraps to 0.
        if (!(keyBuffer[13] >= 0 && keyBuffer[5] >= 0 || bottomItemSelected || leftItemSelected)) {
            menuSlideX = 0;
            arrowState = 0;
            if (cursors[0] < firstVisibleItem && firstVisibleItem > 0) {
                firstVisibleItem--;
            }
            if (cursors[0] == menuIds.length - 1) {
                cursors[0] = 0;
            }
            screenDirty = true;
        } else if (!(keyBuffer[14] >= 0 && keyBuffer[7] >= 0 || bottomItemSelected || leftItemSelected)) {
            menuSlideX = 0;
            arrowState = 0;
            if (cursors[0] >= firstVisibleItem + visibleItemCount && firstVisibleItem + visibleItemCount < menuIds.length) {
                firstVisibleItem++;
            }
            if (cursors[0] == 0) {
                cursors[0] = menuIds.length - 1;
            }
            screenDirty = true;
        } else if (keyBuffer[19] < 0) {
            selectMenuItem(6);
        } else if (keyBuffer[11] >= 0 && keyBuffer[3] >= 0) {
            // Keys 12 or 9 step down into the extras: the cursor moves from 0 to 1 to 2 and stops
            // at 2, selecting the left entry and then the bottom one. Without a left entry, it
            // selects the bottom entry directly.
            if (keyBuffer[12] < 0 || keyBuffer[9] < 0) {
                if (MenuExtras.hasLeftItem()) {
                    extraItemCursor = extraItemCursor <= 1 ? ++extraItemCursor : 2;
                    if (MenuExtras.hasLeftItem() && extraItemCursor == 1) {
                        leftItemSelected = true;
                        screenDirty = true;
                    }
                    if (MenuExtras.hasBottomItem() && extraItemCursor == 2) {
                        bottomItemSelected = true;
                        leftItemSelected = false;
                        screenDirty = true;
                    }
                } else if (MenuExtras.hasBottomItem()) {
                    bottomItemSelected = true;
                    screenDirty = true;
                }
            }
        } else if (MenuExtras.hasLeftItem()) {
            extraItemCursor--;
            if (extraItemCursor < 1) {
                extraItemCursor = 0;
            }
            if (extraItemCursor == 0) {
                bottomItemSelected = leftItemSelected = false;
                screenDirty = true;
            }
            if (MenuExtras.hasLeftItem() && extraItemCursor == 1) {
                leftItemSelected = true;
                bottomItemSelected = false;
                screenDirty = true;
            }
            if (MenuExtras.hasBottomItem() && extraItemCursor == 2) {
                bottomItemSelected = false;
                screenDirty = true;
            }
        } else if (MenuExtras.hasBottomItem()) {
            bottomItemSelected = false;
            screenDirty = true;
        }
        drawSoftKeys(null, SoundBank.getText(1));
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

    /*
     * Runs several per-frame screens of a game canvas: a result screen with slot indicators and two
     * labelled status lines, a reward list paged one entry at a time, a pause dialog and a warning
     * dialog, plus the per-frame race update. All state lives in static fields shared by these
     * methods. Each screen method is meant to be called every frame: it draws its fixed dialog only
     * while repaintAll (or another redraw flag) is set, repaints the changing parts, then polls
     * keyBuffer, treating a negative entry as a press. Screens are left through setState or
     * advanceGameState, which picks the next state from completionState, completionPercent and the board
     * contents. updateFrame runs the timers by timeStep, steps the simulation and camera, then eases
     * the displayed speed values before rendering.
     */

    // ===================================================================================================================
    // Main screen
    // ===================================================================================================================
    private static void updateResultsScreen() {
        // The map position from raceSettings selects the per-cell record in raceObjectivesMet that the
        // lane loop below updates.
        byte row = raceSettings[1];
        byte col = raceSettings[2];
        // First frame: reset counters and draw the dialog
        if (repaintAll) {
            if (soundEnabled && !SoundBank.isSoundPlaying() && raceWon)
                SoundBank.queuePlay(22);
            countersFilled = true;
            resultCounters[0][0] = 0;
            // Row 0 only has its counter cleared and keeps its old target, and row 9 is not
            // touched here at all.
            for (int k = 1; k <= 8; k++) {
                resultCounters[k][0] = 0;
                resultCounters[k][1] = statValues[rankDefs[k][2]];
            }
            // The objective lines of the race just run; a career started from the main menu
            // reaches the race without race select, which builds them otherwise.
            buildUpgradeTexts();
            useBackBuffer();
            drawDialog(SoundBank.getText(146), null, SoundBank.getText(0), false);
            int textId = 263, textY = 45;
            if (raceWon) {
                textId = 262;
                fonts[1].setPalette(0);
                // The bonus round adds a line whose string id is rank plus 309 (rank 2
                // gives id 311) and moves the main text up from y 45 to y 37 to make room.
                drawFontText(rank + 309, 1, 88, 56, 17);
                textY = 37;
            }
            fonts[1].setPalette(0);
            drawTextAt(SoundBank.getText(textId), 1, 88, textY, 17);
            restoreGraphics();
        }
        drawBackBuffer();
        fonts[1].setPalette(0);
        drawTextAt(SoundBank.getText(205), 1, 10, 132, 20);
        fonts[1].setPalette(0);
        drawTextAt(formatCount(raceEarnings), 1, 171, 132, 24);
        // Three slot indicators
        int slotX = 73;
        // Outside game mode 6 with dirtyFlag set, rank lights the rightmost slots: 0 lights
        // none, 1 lights only slot 2, 2 lights slots 1 and 2, and 3 or more lights all three; in
        // mode 6 with dirtyFlag all three are lit. The slots sit at x 73, 88 and 103.
        for (int slot = 0; slot < 3; slot++) {
            boolean active;
            if (rank == 0 && (gameMode != 6 || !dirtyFlag))
                active = false;
            else if (rank == 1 && slot < 2 && (gameMode != 6 || !dirtyFlag))
                active = false;
            else if (rank == 2 && slot < 1 && (gameMode != 6 || !dirtyFlag))
                active = false;
            else
                active = true;
            if (active)
                sprites[42].draw(graphics, 1, slotX, 87, 0);
            else
                sprites[42].draw(graphics, 0, slotX, 87, 0);
            slotX += 15;
        }
        // Two label lines with their status sprites
        for (int lane = 0; lane < 2; lane++) {
            // Lane 0 puts its text at y 120 and its sprite at y 127, and lane 1 puts them at y 100
            // and y 107, so each lane sits 20 pixels above the one before it.
            drawTextAt(labelTexts[lane], 0, 5, 130 - (20 * (lane + 1) - 10), 20);
            if (objectivesMet[lane] == 1)
                sprites[42].draw(graphics, 1, 164, 127 - (20 * (lane + 1) - 20), 0);
            else
                sprites[42].draw(graphics, 0, 164, 127 - (20 * (lane + 1) - 20), 0);
            // Only a value below 1 is replaced, so once a cell has stored a 1 or more for a lane,
            // later frames never lower it from here.
            if (raceObjectivesMet[row][col][lane] < 1)
                raceObjectivesMet[row][col][lane] = objectivesMet[lane];
        }
        byte index = raceSettings[0];
        // Column 2 of carModels picks the sprite and column 0 of carParts picks its frame for the
        // unit index stored in raceSettings[0].
        int spriteId = carModels[index][2];
        sprites[spriteId].setPalette(carParts[index][0]);
        sprites[spriteId].draw(graphics, 0, 128, 182, 0);
        // Keys 15, 18 and 6 all act as confirm here and on the other screens below.
        if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0) {
            if (!SoundBank.isSoundPlaying() && soundEnabled && !raceWon)
                SoundBank.queuePlay(8);
            if (countersFilled) {
                // The objective ticks this screen copied into raceObjectivesMet are saved before leaving;
                // nothing else saves before the next race loads.
                try {
                    saveGame();
                } catch (Exception ignored) {
                }
                // In the bonus round, unlockListIndex is reset to 0 so the reward list starts at its
                // first entry, and unlockListKind starts at 1 after a completed run or at 0 otherwise.
                if (raceWon) {
                	unlockListIndex = 0;
                	if (regularRace) {
                		unlockListKind = 1;
                		unlockNewRaces();
                	} else {
                		unlockListKind = 0;
                		unlockNewItems();
                	}
                } else {
                    if (musicEnabled && screenId == 18) {
                        SoundBank.queueStopAll();
                        SoundBank.queuePlay(0);
                    }
                    // Outside the bonus round the map cell is stored in cursors before the
                    // switch to state 28.
                    cursors[0] = 1;
                    cursors[1] = raceSettings[1];
                    cursors[2] = raceSettings[2];
                    menuDepth = 2;
                    menuNode = 4;
                    resetRaceStats();
                    setState(28);
                }
                if (careerRace) {
                    // A stage index past the last line, for example raceRecord 3 with scriptLayer
                    // 3, ends the run: the bonus round goes to state 39 and otherwise
                    // advanceGameState chooses the next state.
                    if (raceRecord > scriptLayer - 1) {
                        if (raceWon) {
                            if (soundEnabled) SoundBank.queuePlay(20);
                        	setState(39);
                        	unlockListIndex = 0;
                        } else {
                        	advanceGameState();
                        }
                        return;
                    } else {
                        if (raceWon) {
                            if (soundEnabled) SoundBank.queuePlay(20);
                            setState(39);
                        	unlockListIndex = 0;
                            return;
                        }
                    }
                }
            } else {
                // Copy each target value into its current counter
                for (int j = 0; j < 10; j++)
                	resultCounters[j][0] = resultCounters[j][1];
                // With countersFilled false, the first confirm only makes every counter jump to its
                // target; because of the flag set next, a later confirm takes the branch above.
                countersFilled = true;
            }
        }
    }

    // ===================================================================================================================
    // Item list screen
    // ===================================================================================================================
    
    private static void updateUnlockList() {
        // With no reward lists at all the screen is skipped at once.
        if (unlockLists == null) {
            advanceGameState();
            return;
        }
        // An empty mode moves on to the next mode, and unlockListRedraw forces the dialog to be redrawn on
        // the following frame; an empty mode 4 leaves the screen instead.
        if (unlockLists[unlockListKind] == null) {
            if (unlockListKind == 4) {
                advanceGameState();
                return;
            }
            unlockListKind++;
            unlockListIndex = 0;
            unlockListRedraw = true;
            return;
        }
 
        if (repaintAll || unlockListRedraw) {
            unlockListRedraw = false;
            useBackBuffer();
            drawDialog(SoundBank.getText(246), null, SoundBank.getText(158), false);
            fonts[1].setPalette(0);
            restoreGraphics();
        }
 
        drawBackBuffer();
 
        // Draw the selected entry and count all valid entries
        String title = null, subtitle = null;
        int x = 0, y = 0, lineSpacing = 0;
        int spriteIndex = 0, groundColorEven = 0;
        int spriteX = 0, spriteY = 0;
        int visible = 0, total = 0;
 
        // The window is one entry wide, so only the entry at index unlockListIndex is drawn and visible
        // is still 0 when its layout is computed, while total counts every entry up to the -1
        // marker.
        for (int k = 0; k < unlockLists[unlockListKind].length; k++) {
            if (unlockLists[unlockListKind][k] == -1) break;
            if (k >= unlockListIndex && k < unlockListIndex + 1) {
                // Entries pack a group index in the high 16 bits and an item index in the low 16 bits
                int group = unlockLists[unlockListKind][k] >> 16;
                // For example, 0x00030005 gives group 3 and item 5.
                int item  = unlockLists[unlockListKind][k] & 0xffff;
                // Mode 0 shows an entry name, a wrapped description whose text id is the item plus
                // 355 at y 135, and a centred icon.
                if (unlockListKind == 0) {
                    title = SoundBank.getText(cupDefs[item][1]);
                     spriteIndex = item;
                     groundColorEven = 0;
                     x = 88; y = 70; lineSpacing = 17;
                     spriteX = 0; spriteY = 85;
                    drawTextAt(wrapString(SoundBank.getText(item + 355), 1, 176), 1, 88, 135, 3);
                } else if (unlockListKind == 1) {
                    // Because visible is 0 here, the title sits at y 78, the subtitle 54 pixels
                    // lower at y 132, and the sprite at y 85.
                    title = SoundBank.getText(cupDefs[group][1]);
                    subtitle = SoundBank.getText(modeDefs[item][0]);
                    x = 88;
                    y = 78 + visible * 68;
                    lineSpacing = 3;
                     spriteIndex = 27;
                    groundColorEven = modeDefs[item][1];
                     spriteX = 83;
                    spriteY = y + 7;
                } else if (unlockListKind == 2) {
                    // In mode 2 the unit sprite is painted 68 pixels above spriteY, at y 119.
                    title = SoundBank.getText(carModels[item][3]);
                    x = 88; y = 70; lineSpacing = 17;
                     spriteIndex = carModels[item][2];
                    groundColorEven = 0;
                     spriteX = 88;
                    spriteY = 187;
                } else if (unlockListKind == 3) {
                    title = SoundBank.getText(categoryNameIds[group]);
                    // The subtitle string id is the value in partNameIds for the group and item plus
                    // the item index itself.
                    subtitle = SoundBank.getText(partNameIds[group][item] + item);
                    x = 88;
                    y = 73 + visible * 68;
                    lineSpacing = 3;
                     spriteIndex = 27;
                    groundColorEven = categoryIconFrames[group];
                     spriteX = 81;
                    spriteY = y + 10;
                }
                fonts[1].setPalette(0);
                drawTextWidth(wrapString(title, 1, 173), 1, x, y, lineSpacing);
                if (subtitle != null) drawTextWidth(wrapString(subtitle, 1, 173), 1, x, y + 54, lineSpacing);
                // The region is set to 176 by 220 for the text, narrowed to 176 by 208 around
                // sprite painting, and set back to 176 by 220 afterwards.
                drawRegion(0, 0, 176, 220);
                if (unlockListKind == 0) {
                    iconSprites[mapImageIndex(spriteIndex)].setPalette(0);
                    int iconWidth = iconSprites[mapImageIndex(spriteIndex)].frameWidth(0);
                    // Half the icon width is taken off x 88 to centre it: a frame 40 pixels wide
                    // is drawn from x 68.
                    iconSprites[mapImageIndex(spriteIndex)].draw(graphics, 0, 88 - (iconWidth >> 1), spriteY, 0);
                } else if (unlockListKind == 2) {
                    drawRegion(0, 0, 176, 208);
                    sprites[spriteIndex].draw(graphics, groundColorEven, spriteX, spriteY - 68, 0);
                } else {
                    drawRegion(0, 0, 176, 208);
                    sprites[spriteIndex].draw(graphics, groundColorEven, spriteX, spriteY, 0);
                }
                drawRegion(0, 0, 176, 220);
                visible++;
            }
            total++;
        }
 
        // Scroll arrows
        if (unlockListIndex > 0) {
            sprites[41].draw(graphics, 0, 15, 110, 1);
        }
        if (unlockListIndex + 1 < total) {
            sprites[41].draw(graphics, 0, 161, 110, 0);
        }
 
        // Confirm moves to the next reward mode at its first entry. Empty modes are skipped by the
        // checks at the top on the next frame, and confirm in mode 4 leaves the screen.
        if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0) {
            if (!SoundBank.isSoundPlaying() && soundEnabled) SoundBank.queuePlay(8);
            if (unlockListKind == 4) {
                advanceGameState();
            } else {
                unlockListKind++;
                unlockListIndex = 0;
            }
        }
        // Scroll between entries
        if (keyBuffer[13] >= 0 && keyBuffer[5] >= 0) {
            if ((keyBuffer[14] < 0 || keyBuffer[7] < 0) && unlockListIndex + 1 < total) {
                if (!SoundBank.isSoundPlaying() && soundEnabled) SoundBank.queuePlay(21);
                unlockListIndex++;
            }
        } else if (unlockListIndex > 0) {
            if (!SoundBank.isSoundPlaying() && soundEnabled) SoundBank.queuePlay(21);
            unlockListIndex--;
        }
    }

    private static void updateFrame() {
        // The race counts as finished once the lap number passes lapCount; until then
        // raceTime grows by frameDelta each frame unless the player's mode is -1.
        raceFinished = (player.lap > lapCount);
         if (!raceFinished) {
            if (player.mode != -1)
                raceTime += frameDelta;
        }

        if (startTimer >= 0)
        	startTimer -= timeStep;

        // While the boost timer runs and the race is not over, the step passed to the simulation
        // and camera is cut to a third (300 becomes 100), though the timer itself counted down by
        // the full step. When the timer runs out, redrawPending is true only until the end of this
        // method.
        if (slowMotionTimer > 0) {
        	slowMotionTimer -= timeStep;
            if (slowMotionTimer > 0 && !raceFinished) {
            	timeStep /= 3;
                slowMotion = true;
            } else {
                slowMotionTimer = 0;
                redrawPending = true;
                slowMotion = false;
            }
        }

        if (cameraOffset > 0) {
            // The offset shrinks by 200 per 4096 units of step, so a step of 2048 removes 100, and
            // it never goes below zero.
            cameraOffset -= (200 * timeStep) >> 12;
            if (cameraOffset < 0)
            	cameraOffset = 0;
        }

        stepSimulation(timeStep);
        updateCamera(timeStep);

        initRandomTable();

        if (raceFinished) {
            energyShown = energy;
            energyGain  = energy;
            energyLoss  = energy;
        } else {
            // energyGain climbs towards energyShown by step times gap over remaining boost time,
            // so it closes the gap as the timer ends: a gap of 600, step 100 and timer 300 add
            // 200.
            if (slowMotion || Car.boostTimer > 0) {
                energyShown = energy;
                if (slowMotion) {
                    int diff = energyShown - energyGain;
                    if (diff > 0) energyGain += (timeStep * diff) / slowMotionTimer;
                    if (energyGain > energyShown) energyGain = energyShown;
                } else
                    energyGain = energyShown;
                if (Car.boostTimer > 0) {
                    int diff = energyLoss - energyShown;
                    if (diff > 0) {
                        // With a gap of 300, Car.boostTimer 1200 and step 400, slope is 1024 and
                        // energyLoss drops by 100, then it is clamped so it never falls below
                        // energyShown.
                        int slope = (diff << 12) / Car.boostTimer;   // 20.12 fixed point
                        energyLoss -= (slope * timeStep) >> 12;
                    }
                    if (energyLoss < energyShown) energyLoss = energyShown;
                } else
                    energyLoss = energyShown;
            } else {
                // With no easing active, a change in energy updates energyShown first and
                // energyGain follows on the next frame, while energyLoss follows at once.
                if (energyShown != energy) energyShown = energy;
                else                 energyGain = energyShown;
                energyLoss = energyShown;
            }
        }

        renderScene();

        drawHud();

        // Ease the camera towards the table values for the player's mode
        if (cameraBlendTimer > 0) {
            cameraBlendTimer -= timeStep;
            if (cameraBlendTimer < 0) cameraBlendTimer = 0;
            // Each value moves towards the table value for the player's mode, keeping the share
            // cameraBlendTimer/6144 of its remaining distance: table 100, current 400 and timer 3072
            // give 250, and a timer of 0 lands exactly on the table value.
            cameraElevation = camXTable[player.mode] + (cameraElevation - camXTable[player.mode]) * cameraBlendTimer / 6144;
            focalLength = camYTable[player.mode] + (focalLength - camYTable[player.mode]) * cameraBlendTimer / 6144;
            cameraPitch = camZTable[player.mode] + (cameraPitch - camZTable[player.mode]) * cameraBlendTimer / 6144;
        }

        if (raceFinished) {
            // After the finish, the bonus round is only entered in game mode 4 with rank 0,
            // which also sets tutorialStep.
            raceWon = false;
            if (gameMode == 4)
                raceWon = rank == 0;
            drawBackground();
            if (raceWon) {
                tutorialStep = 0x25;
            }
        }
        
        // Clearing the flag here limits a boost ending to the single frame in which it happened.
        redrawPending = false;
    }

    /**
     * Paints the race HUD into the top 36 rows that renderScene leaves to it, and leaves the clip
     * on the whole screen, as the menus drawn over the race expect. Font 2 shows: on the left the
     * place (rank of rivalCount + 1; not in the tutorial), or the collected count against
     * goals[0] in mode 1, or the stunt points in mode 7; in the middle the clock of the mode
     * (none in modes 0 and 6, goals[4] in mode 2, with the penalty seconds in mode 3, the time left
     * of the interval in mode 5); on the right the lap while lapCount is below 99; then the money
     * won and the speed in the unit chosen in the options. Under them are the energy bar (the
     * shown value, then in white the part still being gained and in red the part just spent) and
     * the combo meter (0 to 100; not in the tutorial nor in modes 2, 3 and 7), which during the
     * intro is the rev gauge with the boost-start window of state 56 marked. While an event's
     * flash runs in the race, its text eventTextId (event code + 72) shows under the band.
     */
    private static void drawHud() {
        drawRegion(0, 0, 176, 220);
        fonts[2].setPalette(0);
        String score = null;
        if (gameMode == 1) {
            score = takedowns + "/" + checkpointTimes[0];
        } else if (gameMode == 7) {
            score = Integer.toString(pickupsCollected);
        } else if (gameMode != 2 && gameMode != 3 && !tutorialRace) {
            score = (rank + 1) + "/" + (rivalCount + 1);
        }
        if (score != null) {
            drawTextAt(score, 2, 3, 3, 20);
        }
        if (gameMode != 0 && gameMode != 6) {
            long time = raceTime;
            if (gameMode == 2) {
                time = checkpointTimes[4];
            } else if (gameMode == 3) {
                time += penaltySeconds * 1000L;
            } else if (gameMode == 5) {
                time = Math.max(0, checkpointTimes[0] - raceTime);
            }
            drawTextAt(formatTime(time, 11), 2, 88, 3, 17);
        }
        if (lapCount < 99) {
            drawTextAt(Math.max(1, Math.min(player.lap, lapCount)) + "/" + lapCount, 2, 173, 3, 24);
        }
        drawTextAt(formatCount(raceEarnings), 2, 3, 16, 20);
        drawTextAt(toDisplaySpeed(player.speed) + " " + SoundBank.getText(metricUnits ? 52 : 53), 2, 173, 16, 24);
        // Energy runs from 0 to 4096 over 82 pixels.
        graphics.setColor(0);
        drawClipped(3, 30, 82, 4);
        graphics.setColor(16744192);
        drawClipped(3, 30, (energyShown < energyGain ? energyShown : energyGain) * 82 >> 12, 4);
        if (energyShown > energyGain) {
            graphics.setColor(16777215);
            drawClipped(3 + (energyGain * 82 >> 12), 30, (energyShown - energyGain) * 82 >> 12, 4);
        }
        if (energyLoss > energyShown) {
            graphics.setColor(16711680);
            drawClipped(3 + (energyShown * 82 >> 12), 30, (energyLoss - energyShown) * 82 >> 12, 4);
        }
        graphics.setColor(0);
        drawClipped(91, 30, 82, 4);
        if (screenId == 56) {
            // The rev rises from revBase towards 1792; a third to two thirds above it starts in
            // mode 7.
            graphics.setColor(16777215);
            drawClipped(91, 30, (revLevel - revBase) * 82 / revBase, 4);
            graphics.setColor(65280);
            drawClipped(91 + 82 / 3, 30, 1, 4);
            drawClipped(91 + 164 / 3, 30, 1, 4);
        } else if (!tutorialRace && gameMode != 2 && gameMode != 3 && gameMode != 7) {
            graphics.setColor(255);
            drawClipped(91, 30, pursuitLevel * 82 / 100, 4);
        }
        if (eventFlashTimer > 0 && screenId == 53) {
            drawFontText(eventTextId, 2, 88, 40, 17);
        }
    }

    private static void drawDialogBox(int textId) {
        // The box is filled with the box size but outlined with the border size, and currentPalette on
        // fonts[0] is set to 0 before each text so both lines are drawn the same way.
        graphics.setColor(0x727272);
        graphics.fillRoundRect(LayoutConsts.boxX, LayoutConsts.boxY, LayoutConsts.boxWidth, LayoutConsts.boxHeight, 6, 6);
        graphics.setColor(0xF44909);
        graphics.drawRoundRect(LayoutConsts.boxX, LayoutConsts.boxY, LayoutConsts.borderWidth, LayoutConsts.borderHeight, 6, 6);

        fonts[0].currentPalette = 0;
        drawTextAt(wrapString(SoundBank.getText(textId), 0, LayoutConsts.textWidth),
                0, LayoutConsts.textX, LayoutConsts.textY, 0x3);
        fonts[0].currentPalette = 0;
        // The second text, string 149, is wrapped 20 pixels wider than the first and drawn at its
        // own y.
        drawTextAt(wrapString(SoundBank.getText(149), 0, LayoutConsts.textWidth + 20),
                0, LayoutConsts.textX, LayoutConsts.promptY, 0x3);
    }

    private static void advanceGameState() {
        if ((completionState == -2) || (completionState == -1)) {
            // When completionPercent has reached 100, it is capped at 100 and completionState becomes 1.
            if (completionPercent >= 100) {
                completionState = 1;
                completionPercent = 100;
            } else if (completionState == -1) {
                // Count filled cells row by row
                int filled = 0;
                int rowsDone = 0;
                // The scan stops a row at its first cell holding 0 or 1, and goes on to the next
                // row only if every row so far began with 2 or every cell so far was counted; on a
                // 3 by 4 board filled == 12 means the whole board.
                for (int row = 0; row < raceStatus.length; row++) {
                    if (raceStatus[row][0] == 2) rowsDone++;
                    for (int col = 0; col < raceStatus[row].length; col++) {
                        if ((raceStatus[row][col] == 0) || (raceStatus[row][col] == 1)) break;
                        filled++;
                    }
                    if (rowsDone == row + 1 || filled == (row + 1) * raceStatus[row].length) continue;
                    break;
                }
                // Only a full board in the bonus round selects completionState 0.
                if (raceWon && (filled == raceStatus.length * raceStatus[0].length))
                    completionState = 0;
            }
        }
        // States 0 and 1 go to state 40 once; setting 2 means the next call goes on to the script
        // and state 44.
        if ((completionState >= 0) && (completionState < 2)) {
            setState(40);
            completionState = 2;
            return;
        }
        if (regularRace) {
            loadScript(selectedCup, 4, regularRace);
            SoundBank.queueStopAll();
            if (!SoundBank.isSoundPlaying() && musicEnabled)
            	SoundBank.queuePlay(0);
            setState(44);
            return;
        }
        // Both paths load the script from selectedCup with 4, stop the sound, restart sound 0 when
        // musicEnabled is set and sound is not off, and then go to state 44.
        loadScript(selectedCup, 4, regularRace);
        SoundBank.queueStopAll();
        if (!SoundBank.isSoundPlaying() && musicEnabled)
        	SoundBank.queuePlay(0);
        setState(44);
    }

    private static void drawCompletionNotice() {
        // The dialog is drawn only while repaintAll is set, but confirm is checked every frame
        // and leads to state 22.
        if (repaintAll) {
            drawDialog(SoundBank.getText(246), null, SoundBank.getText(0), false);
            Sprite.setClip(graphics, 0, 0, 176, 220);
            fonts[0].setPalette(0);
            drawTextAt(wrapString(SoundBank.getText(510), 0, 166), 0, 88, 110, 0x3);
        }
        if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0)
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
        // Besides repaintAll, the justResumed and redrawPending flags also make the dialog redraw, and
        // confirm leads to state 4.
        if (repaintAll || justResumed || redrawPending) {
        	drawDialog(null, null, SoundBank.getText(0), false);

            graphics.setClip(0, 0, 176, 220);
            fonts[1].setPalette(0);
            drawTextAt(wrapString(SoundBank.getText(527), 1, 166), 1, 88, 110, 0x3);

        }
        if (keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0)
            setState(4);
    }

    /*
     * Runs the game's per-frame state machine. updateState turns the last frame's duration into a
     * fixed-point step where 4096 is one second, handles pausing, and then branches on the static
     * state field. The branches cover boot loading, the splash screens, the menus, the online portal,
     * the race intro countdown, the live race, crash and respawn, the pause and retry prompts and a
     * scripted tutorial. Every value is kept in static fields shared with the helper methods, so each
     * frame builds on counters and flags left by earlier frames, such as subState, stage,
     * stateChanged, redrawPending and the dirty flags. Screens change through setState,
     * setStateWithNext and restoreNextState. Drawing targets the 176x220 area either directly
     * through graphics or through a cached off-screen buffer.
     */
    // Runs one frame of the current state machine step.
    private static void updateState() throws Exception {
        int counter = 0;
        int offset = 0;
        // A frame after the game was hidden uses a fixed step of 273, about 1/15 second. This
        // stops time that passed while hidden from arriving as one huge step.
        if (justResumed) {
            timeStep = 273;
        } else {
            // Milliseconds to 1/4096 seconds: a 50 ms frame gives (50 << 12) / 1000 = 204.
            timeStep = (frameDelta << 12) / 1000;
        }
        // States 53 to 58 are race states. Hiding the game or a negative key slot 18 stops and
        // pauses all sound before anything else happens.
        if (screenId >= 53 && screenId < 59 && (justResumed || keyBuffer[18] < 0)) {
            SoundBank.queueStopAll();
            SoundBank.stopAll();
            // Unless the race is already won, stores the interrupted state in resumeState and
            // opens the pause menu 49. With sound on, it also plays sound 8.
            if (screenId != 60 && !raceWon) {
                if (soundEnabled) {
                    SoundBank.queueStopAll();
                    SoundBank.queuePlay(8);
                }
                resumeState = screenId;
                setState(49);
            }
            // Clears the keys so the press that paused does not also act on the pause menu in the
            // same frame.
            clearKeys();
        }
        switch (screenId) {
            // Boot sequence over several frames: clear the screen and start sound, then sync save
            // data, then wait until the sound is silent, then move to state -1.
            case 0:
                if (subState == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    // Sound setup runs only while soundState[0] is below 8.
                    if (SoundBank.soundState[0] < 8) {
                        SoundBank.initPlayers();
                    }
                    subState++;
                    break;
                }
                if (subState == 1) {
                    saveGame();
                    subState++;
                    break;
                }
                if (subState == 2) {
                    if (!SoundBank.isSoundPlaying()) {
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
                Sprite.fillRect(graphics, 0, 0, 176, 220);
                if (subState == 1) {
                    initLevel();
                    SoundBank.openResource("/4");
                    logoImage = SoundBank.loadImage(0);
                    splashImage = SoundBank.loadImage(1);
                    dialogBox = new Sprite();
                    dialogBox = createSprite(23, false, 0);
                    // The pack is closed once its three assets are read, because later steps open
                    // other packs.
                    SoundBank.closeResource();
                    // Resets the splash clock so the timed sequence in stage 13 starts at the
                    // logo.
                    splashTime = 0;
                    setState(2);
                }
                subState++;
                break;
            case 2:
                // One loading job runs per frame, so no single frame blocks for long. Packs are
                // opened and closed around the jobs that read them, and steps 10 and 11 do
                // nothing.
                switch (stage) {
                    case 1:
                        {
                            // Sets up the online portal with the application instance, its display
                            // and the screen width 176.
                            OnlinePortal.init(GloftFAF6.app, GloftFAF6.display, 176);
                            break;
                        }
                    case 2:
                        {
                            SoundBank.openResource("/1");
                            break;
                        }
                    case 3:
                        SoundBank.loadSineTable(0);
                        break;
                    case 4:
                        // Track data is read while pack /1 is still open. The pack is closed right
                        // after.
                        loadCharMap();
                        SoundBank.closeResource();
                        break;
                    case 5:
                        {
                            SoundBank.openResource("/3");
                            break;
                        }
                    case 6:
                        SoundBank.loadTexts(2, 0);
                        // String 1 of the loaded string pack decides the language. Language 8
                        // later changes how the portal opens.
                        languageId = indexOfLanguage(SoundBank.getText(1));
                        SoundBank.closeResource();
                        break;
                    case 7:
                        // Creates the off-screen buffer used by cached menu screens and by the
                        // credits.
                        backBuffer = (backgroundImage = Image.createImage(176, 220)).getGraphics();
                        break;
                    case 8:
                        {
                            SoundBank.openResource("/5");
                            break;
                        }
                    case 9:
                        // Font 0 is turned into images and its raw data freed, so only the images
                        // stay in memory.
                        loadFont(0, 0);
                        fonts[0].buildImages(0, 0, -1, -1);
                        fonts[0].freeData();
                        break;
                    case 12:
                        (bonusSprite = createSprite(44, false, 0)).buildImages(0, 0, -1, -1);
                        bonusSprite.freeData();
                        break;
                    default:
                        break;
                }
                // Steps up to 12 only advance the counter after their job; step 13 runs the splash
                // below.
                if (stage <= 12) {
                    stage++;
                    break;
                }
                if (stage == 13) {
                    drawRegion(0, 0, 176, 220);
                    graphics.setColor(0);
                    drawClipped(0, 0, 176, 220);
                    // The splash shows four stages by elapsed time: the logo up to 12288, the
                    // splash image up to 24576, strings 2 to 4 joined up to 36864, and text 5
                    // after that.
                    if (splashTime > 36864) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawUtf8Width(encodeWrapUtf8(SoundBank.getTextBytes(5), 0, 166), 0, 88, 99, 3);
                    } else if (splashTime > 24576) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawTextAt(wrapString(new StringBuffer().append(SoundBank.getText(2))
                                .append(SoundBank.getText(3)).append(SoundBank.getText(4)).toString(), 0, 166),
                                0, 88, 99, 3);
                    } else if (splashTime > 12288) {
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
                    if ((splashTime += timeStep) > 49152) {
                        stage++;
                    }
                    break;
                }
                // After the splash, loads text block 0, opens pack /7, loads sound data 8 and asks
                // the loading screen 14 to continue to the sound prompt 16. The splash images are
                // dropped.
                if (splashTime > 49152) {
                    textLanguage = 0;
                    loadingText = SoundBank.getTextBytes(0 + textLanguage);
                    SoundBank.openResource("/7");
                    SoundBank.createPlayer(8);
                    setStateWithNext(14, 16);
                    logoImage = null;
                    splashImage = null;
                }
                break;
            case 4:
            // Portal entry from state 4 or 10: builds the key table, frees menu resources, opens
            // the portal and moves on to 6 or 11.
            case 10:
                {
                    (portalKeyCommands = new byte[20])[0] = 0;
                    portalKeyCommands[11] = 21;
                    portalKeyCommands[12] = 32;
                    portalKeyCommands[13] = 23;
                    portalKeyCommands[14] = 24;
                    portalKeyCommands[15] = 25;
                    portalKeyCommands[3] = 21;
                    portalKeyCommands[5] = 23;
                    portalKeyCommands[6] = 25;
                    portalKeyCommands[7] = 24;
                    portalKeyCommands[9] = 32;
                    portalKeyCommands[16] = 0;
                    portalKeyCommands[18] = 25;
                    portalKeyCommands[19] = 26;
                    String portalTitle = SoundBank.getText(136);
                    releaseMenuResources();
                    int followState = 0;
                    if (screenId == 4) {
                        // Language 8 opens the portal with an empty title instead of string 136.
                        if (languageId == 8) {
                            OnlinePortal.open("");
                        } else {
                            OnlinePortal.open(portalTitle);
                        }
                        followState = 6;
                    } else if (screenId == 10) {
                        OnlinePortal.openDefault();
                        followState = 11;
                    }
                    setState(followState);
                    break;
                }
            case 6:
            case 11:
                {
                    if (screenId == 6) {
                        initialized = false;
                    }
                    byte command = 0;
                    // Scans every slot; a later pressed slot overrides an earlier one, and with
                    // nothing pressed the command stays 0.
                    for (int key = 0; key != portalKeyCommands.length; key++) {
                        if (keyBuffer[key] < 0) {
                            command = portalKeyCommands[key];
                        }
                    }
                    OnlinePortal.paint(graphics);
                    if (OnlinePortal.handleKey(command)) {
                        portalKeyCommands = null;
                        setStateWithNext(14, 18);
                    }
                    break;
                }
            case 9:
                drawWarningScreen();
                break;
            case 14:
                {
                    // When coming back from race cleanup 47, the track's loading art and sprite 27
                    // may be missing, so both are read again from pack /5. Any failure is ignored
                    // and the screen continues.
                    int spriteId = carModels[raceSettings[0]][2];
                    if (prevState == 47 && (sprites[spriteId] == null || sprites[27] == null)) {
                        try {
                            SoundBank.openResource("/5");
                            loadSprite(27, false);
                            loadSprite(spriteId, false);
                            SoundBank.closeResource();
                        } catch (Exception ignored) {}
                    }
                    // After hiding or a state change, the background is drawn again, because the
                    // screen content may be lost.
                    if (justResumed || redrawPending) {
                        drawLoadingScreen();
                    }
                    // The first frame draws the background and jumps straight to subState 2; no
                    // frame runs with subState 1.
                    if (subState == 0) {
                        drawLoadingScreen();
                        subState = 2;
                        break;
                    }
                    if (subState == 2) {
                        // Draws progress from stage each frame, with 39 as the other argument.
                        drawProgressBar(stage, 39);
                        // With firstMenuLoad set, the screen waits for advanceMenuStage instead of
                        // runStage and starts no music.
                        if (firstMenuLoad) {
                            if (advanceMenuStage()) {
                                clearKeys();
                                restoreNextState();
                            }
                            break;
                        }
                        if (runStage()) {
                            // Menu music 0 starts only when the next state is 17 or 18 and music
                            // is on.
                            if (nextState != 37 && (nextState == 18 || nextState == 17) && musicEnabled) {
                                SoundBank.queuePlay(0);
                            }
                            // Soft-key labels are turned on for every target except the sound
                            // prompt 16.
                            if (nextState != 16) {
                                allowInput = true;
                            }
                            clearKeys();
                            restoreNextState();
                        }
                    }
                    break;
                }
            case 15:
                // Waits until no sound plays, stopping it first when soundState[0] is 0. Then it
                // frees menu resources and applies the pending state.
                if (subState == 1) {
                    releaseMenuResources();
                    restoreNextState();
                    break;
                }
                if (SoundBank.soundState[0] == 0 && SoundBank.isSoundPlaying()) {
                    SoundBank.queueStopAll();
                }
                if (!SoundBank.isSoundPlaying()) {
                    subState++;
                }
                break;
            case 16:
                // The sound prompt starts with item 1 selected on entry and after hiding.
                if (repaintAll || justResumed) {
                    cursors[0] = 1;
                }
                if (screenDirty) {
                    graphics.setClip(0, 0, 176, 220);
                    drawMenuBackground(false);
                    fonts[1].setPalette(0);
                    drawUtf8Width(encodeWrapUtf8(SoundBank.getTextBytes(13), 1, 176), 1, 88, 80, 3);
                    // The highlight sits 30 pixels higher for each item above the bottom one: item
                    // 1 is at 140 - 30 + 2 = 112.
                    sprites[27].draw(graphics, 47, 88, 140 + cursors[0] * -30 + 2, 0);
                    for (int item = 0; item < 2; item++) {
                        int itemY = 140 + item * -30;
                        fonts[1].setPalette(0);
                        drawCentredText(item + 14, 88, itemY);
                    }
                    drawLabelsPair(-1, 1);
                    screenDirty = false;
                }
                // Confirming item 1 turns both sound and music on and any other item turns both
                // off. The choice is saved and the title prompt 17 follows without the alternate
                // transition.
                if (handleMenuInput(0, 2, 11, 12, true)) {
                    soundEnabled = cursors[0] == 1;
                    musicEnabled = cursors[0] == 1;
                    volumeOn = true;
                    saveSettings();
                    allowInput = true;
                    setStateWithNext(14, 17);
                    firstMenuLoad = false;
                    // The confirm sound plays only when slot 15, 18 or 6 was negative, item 1 was
                    // chosen, sound is on and nothing is playing.
                    if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0 || cursors[0] != 1
                            || SoundBank.isSoundPlaying() || !soundEnabled) {
                        break;
                    }
                    SoundBank.queuePlay(8);
                }
                break;
            case 17:
                if (redrawPending) {
                    redrawPending = false;
                }
                drawRegion(0, 0, 176, 220);
                drawMenuBackground(true);
                // The "press a key" text blinks with elapsedTime. Any negative slot 6 or 15 starts
                // sound 8 if allowed and opens the main menu 18.
                if ((elapsedTime & 0x1ffL) < 255L) {
                    fonts[0].setPalette(0);
                    drawUtf8Width(encodeWrapUtf8(SoundBank.getTextBytes(514), 0, 166), 0, 88, 149, 33);
                }
                if (keyBuffer[6] >= 0 && keyBuffer[15] >= 0) {
                    break;
                }
                if (!SoundBank.isSoundPlaying() && soundEnabled) {
                    SoundBank.queuePlay(8);
                }
                setState(18);
                break;
            case 18:
                updateMainMenu();
                break;
            case 19:
                // A level-1 confirm dialog; the chosen entry goes to selectMenuItem.
                if (updateConfirmMenu(1)) {
                    selectMenuItem(cursors[1]);
                }
                break;
            case 20:
                // On entry, draws the static parts of the options screen into the buffer once.
                // After that only the rows are repainted, over a copy of that buffer.
                if (repaintAll) {
                    cursors[1] = 0;
                    // The row count comes from the table; without gameStarted the last row is
                    // hidden.
                    menuItemCount = (byte) optionMenuIds.length;
                    if (!gameStarted) {
                        menuItemCount--;
                    }
                    useBackBuffer();
                    drawRegion(0, 0, 176, 220);
                    drawMenuBackground(false);
                    sprites[27].draw(graphics, 53, 0, 0, 0);
                    fonts[1].setPalette(1);
                    drawFontText(126, 1, 5, 10, 6);
                    drawPanel(0, 65, 176, 125, 0);
                    drawSoftKeys(SoundBank.getText(2), SoundBank.getText(1));
                    restoreGraphics();
                    redrawPending = false;
                    dirty[1] = true;
                    drawBackBuffer();
                    screenDirty = true;
                }
                if (screenDirty) {
                    drawBackBuffer();
                    // Rows sit 18 pixels apart from y 80. Each label's width plus font spacing is
                    // stored so its value text can follow it.
                    for (int item = 0; item < menuItemCount; item++) {
                        fonts[1].setPalette(0);
                        if (cursors[1] == item) {
                            sprites[27].draw(graphics, 47, 88, 80 + item * 18, 0);
                        }
                        drawFontText(optionMenuIds[item], 1, 55, 80 + item * 18, 6);
                        labelWidths[item] = Sprite.lastTextWidth + fonts[1].metrics[3];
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
                            drawTextWidth(new StringBuffer().append(" ").append(SoundBank.getText(valueTextId)).toString(),
                                    1, 55 + labelWidths[item], 80 + item * 18, 6);
                        }
                    }
                    screenDirty = false;
                }
                // The row hint decides whether the list must be repainted next frame.
                screenDirty = dirty[1] = toggleOption(cursors[1]);
                // Confirming row 3 opens help 21, row 4 opens credits 22 and row 5 opens the reset
                // confirm 36. Earlier rows lead to no state change here.
                if (handleMenuInput(1, menuItemCount, 11, 12, true)) {
                    if (cursors[1] == 5) {
                        setState(36);
                    }
                    switch (cursors[1]) {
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
                if (keyBuffer[19] < 0) {
                    if (musicEnabled && !SoundBank.isSoundPlaying()) {
                        SoundBank.queuePlay(0);
                    }
                    goBack();
                }
                break;
            case 21:
                {
                    // On entering help, returns to page 0, forces a repaint and clears
                    // redrawPending.
                    if (redrawPending) {
                        if (repaintAll) {
                            cursors[0] = 0;
                        }
                        dirty[0] = true;
                        redrawPending = false;
                        drawRegion(0, 0, 176, 220);
                        animating = false;
                    }
                    // Renders the current page into the buffer only when it changes, then copies
                    // the buffer every frame.
                    if (dirty[0]) {
                        useBackBuffer();
                        drawRegion(0, 0, 176, 220);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 176, 220);
                        drawDialog(null, SoundBank.getText(2), null, false);
                        fonts[1].setPalette(0);
                        drawFontText(127, 1, 88, 10, 17);
                        if (cursors[0] > 6) {
                            fonts[0].setPalette(0);
                            drawUtf8Text(SoundBank.getTextBytes(helpPageIds[cursors[0]] + 1), 88, 40, 17);
                        }
                        fonts[0].setPalette(0);
                        // Page text is wrapped to 110 pixels and centred at y 110.
                        drawUtf8Width(encodeWrapUtf8(SoundBank.getTextBytes(helpPageIds[cursors[0]]), 0, 110), 0, 88, 110, 3);
                        fonts[0].setPalette(0);
                        // Page counter "n/total": page index 2 shows "3/" followed by the page
                        // count.
                        drawTextWidth(new StringBuffer().append("").append(cursors[0] + 1).append("/")
                                .append(helpPageIds.length).toString(), 0, 88, 210, 17);
                        restoreGraphics();
                        dirty[0] = false;
                    }
                    drawBackBuffer();
                    // The left arrow is hidden on the first page and the right arrow on the last.
                    if (cursors[0] != 0) {
                        drawCursor(false, 15, 110, true, -1);
                    }
                    if (cursors[0] != helpPageIds.length - 1) {
                        drawCursor(true, 161, 110, true, -1);
                    }
                    // Key slots 13 and 14 move between pages through the shared menu input
                    // handler.
                    handleMenuInput(0, helpPageIds.length, 13, 14, false);
                    // Back marks the return from help and goes to the options screen 20.
                    if (keyBuffer[19] < 0) {
                        animating = true;
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            SoundBank.queuePlay(9);
                        }
                        setState(20);
                    }
                    break;
                }
            case 22:
                {
                    if (!SoundBank.isSoundPlaying() && musicEnabled) {
                        SoundBank.queuePlay(0);
                    }
                    // Draws the credits frame on a state change. On real entry it also clears the
                    // buffer, starts at text 28 and reads the version from the MIDlet-Version
                    // property, falling back to "0.0.0".
                    if (redrawPending) {
                        drawRegion(0, 0, 176, 220);
                        graphics.setColor(0);
                        drawClipped(0, 0, 176, 220);
                        drawSoftKeys(SoundBank.getText(2), null);
                        fonts[1].setPalette(0);
                        drawFontText(128, 1, 88, 10, 17);
                        redrawPending = false;
                        if (repaintAll) {
                            useBackBuffer();
                            drawRegion(0, 0, 176, 220);
                            graphics.setColor(0);
                            drawClipped(0, 0, 176, 220);
                            restoreGraphics();
                            creditsScroll = -1;
                            creditsTextId = 28;
                            creditsLinePos = 0;
                            creditsText = SoundBank.getText(creditsTextId);
                            if ((appVersion = GloftFAF6.app.getAppProperty("MIDlet-Version")) == null
                                    || appVersion.length() == 0) {
                                appVersion = "0.0.0";
                            }
                        }
                    }
                    // The scroll position cycles through 0 to 203, twelve rows of 17 pixels. It
                    // moves one pixel per frame, or five when slot 12, 9 or 6 is held.
                    int scroll;
                    if (liveKeyBuffer[12] <= 0 && liveKeyBuffer[9] <= 0 && liveKeyBuffer[6] <= 0) {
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
                        if (creditsLinePos >= creditsText.length()) {
                            if (++creditsTextId <= 121) {
                                creditsText = null;
                                String line = SoundBank.getText(creditsTextId);
                                if (creditsTextId == 29) {
                                    line = new StringBuffer().append(line).append(appVersion).toString();
                                }
                                creditsText = line;
                                creditsLinePos = 0;
                            } else if (creditsTextId > 133) {
                                creditsScroll = -1;
                                creditsTextId = 28;
                                creditsLinePos = 0;
                                creditsText = SoundBank.getText(creditsTextId);
                            }
                        }
                        useBackBuffer();
                        int rowY = row * 17;
                        drawClipped(0, rowY, 176, 17);
                        if (creditsText.length() != 0 && creditsTextId <= 121) {
                            int start;
                            // Leading spaces are skipped, so a wrapped line does not start
                            // indented.
                            for (start = creditsLinePos; start < creditsText.length() && creditsText.charAt(start) == ' '; start++) {}
                            // Finds the end of a piece that fits 146 pixels. drawStart and drawEnd
                            // limit drawText to that substring.
                            creditsLinePos = findLineBreak(creditsText, 0, start, 146);
                            Sprite.drawStart = start;
                            Sprite.drawEnd = creditsLinePos;
                            if (creditsTextId >= 110 && creditsTextId != 120) {
                                if (creditsLinePos < creditsText.length()) {
                                    if (creditsText.length() != 0 && creditsText.charAt(start) == '\u00a5') {
                                        fonts[0].setPalette(1);
                                        arrowState = 1;
                                        Sprite.drawStart++;
                                    } else if (creditsText.length() != 0 && creditsText.charAt(start) == '\u00a3') {
                                        fonts[0].setPalette(0);
                                        arrowState = 0;
                                        Sprite.drawStart++;
                                    } else {
                                        fonts[0].setPalette(arrowState);
                                    }
                                }
                            } else if (creditsText.charAt(0) == '\u00a5') {
                                fonts[0].setPalette(1);
                                fonts[0].setPalette(1);
                                if (Sprite.drawStart == 0) {
                                    Sprite.drawStart++;
                                }
                            } else {
                                fonts[0].setPalette(0);
                            }
                            drawTextWidth(creditsText, 0, 88, rowY + fonts[0].metrics[1], 17);
                            // Resets the substring limits so later drawText calls draw whole
                            // strings.
                            Sprite.drawStart = -1;
                            Sprite.drawEnd = -1;
                            // Steps past the break character so the next piece starts after it.
                            creditsLinePos++;
                        }
                        restoreGraphics();
                    }
                    creditsScroll = scroll;
                    // The 204-row ring is shown in a 161-pixel window from y 30 to 191. The top
                    // clip shows rows scroll+43 to 203 and the bottom clip rows 0 to scroll, so
                    // new rows enter at the bottom. For example, scroll 100 shows rows 143 to 203
                    // and then 0 to 99.
                    if (scroll < 161) {
                        drawRegion(0, 30, 176, 161 - scroll);
                        graphics.drawImage(backgroundImage, 0, 30 - scroll - 43, 0);
                    }
                    int visible = Math.min(scroll, 161);
                    drawRegion(0, 191 - visible, 176, visible);
                    graphics.drawImage(backgroundImage, 0, 191 - scroll, 0);
                    drawSoftKeys(SoundBank.getText(2), null);
                    // Back releases the version string. Coming from the download menu 40, it
                    // returns to the portal menu 9 when the portal has content or updates and to
                    // the main menu otherwise. From anywhere else it returns to the options
                    // screen.
                    if (keyBuffer[19] < 0) {
                        appVersion = null;
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            SoundBank.queuePlay(9);
                        }
                        if (prevState == 40) {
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
                updatePreRaceMenu();
                break;
            case 25:
                drawStatsScreen();
                break;
            case 27:
                updateCupSelect();
                break;
            case 28:
                updateRaceSelect();
                break;
            case 29:
                updateShopScreen();
                break;
            case 30:
                updateGarageMenu();
                break;
            case 31:
                updateTuningMenu();
                break;
            case 32:
                drawUpgradeScreen();
                break;
            case 36:
                // Confirming reset (item 1) stops the game, resets the selections and progress,
                // saves both data and settings and shows the notice 63; the other choice returns
                // to options.
                if (updateConfirmMenu(2)) {
                    if (cursors[2] == 1) {
                        stopGame();
                        // The selections (car, cup, race, parts), the units and cheat mode go
                        // back to their first-run values too, so none points at a car or part
                        // that resetState takes away.
                        resetCounters();
                        resetState();
                        saveGame();
                        saveSettings();
                        setState(63);
                        break;
                    }
                    setState(20);
                }
                break;
            case 37:
                updateResultsScreen();
                break;
            case 39:
                updateUnlockList();
                break;
            case 40:
                drawCompletionNotice();
                break;
            case 41:
                // Sets up a race. Challenge mode without a custom race restores the cup and race
                // cursors and goes to race select 28. Neither challenge nor custom goes to the
                // dialog state 43. Otherwise a quick race starts.
                if (gameStarted && !customRace) {
                    cursors[0] = 1;
                    cursors[1] = raceSettings[1];
                    cursors[2] = raceSettings[2];
                    menuStack[1] = 3;
                    tutorialOffered = true;
                    menuDepth = 2;
                    menuNode = 4;
                    resetRaceStats();
                    setState(28);
                    break;
                }
                if (!gameStarted && !customRace) {
                    setState(43);
                    break;
                }
                quickRace = true;
                gameStarted = true;
                // menuItemCount is reused here as the count of challenge entries that may be
                // picked.
                menuItemCount = 0;
                if (!customRace) {
                    for (int entry = 0; entry < raceStatus.length; entry++) {
                        if (raceStatus[entry][0] != 0) {
                            menuItemCount++;
                        }
                    }
                    // Picks an available entry at random: remaining starts at random(0, count) +
                    // 1, and the walk stops one index past the chosen entry. With entries 0, 2 and
                    // 5 available and remaining 2, the walk stops at 3, so track 2 is chosen.
                    int remaining = SoundBank.randomRange(0, menuItemCount) + 1;
                    int entryIndex = 0;
                    while (remaining > 0) {
                        if (raceStatus[entryIndex][0] != 0) {
                            remaining--;
                        }
                        entryIndex++;
                    }
                    // With cheats on, the fixed cheatTrack replaces the random pick.
                    if (!cheatMode) {
                        quickRaceCup = (byte) (entryIndex - 1);
                    } else {
                        quickRaceCup = cheatTrack;
                    }
                    gameMode = 0;
                } else {
                    gameMode = customMode;
                    quickRaceCup = customLocation;
                }
                // Quick races default to 7 targets and 3 laps before going to race start 45.
                rivalCount = 7;
                lapCount = 3;
                setState(45);
                break;
            case 42:
                // The first visit sets up challenge 0 from its settings and prepares its intro,
                // then enters dialog 43. The return skips this frame's tickCount increment.
                if (!anyItemOwned()) {
                    gameMode = lowestSetBit(getStageValue(0, 0, 7, false));
                    raceSettings[2] = 0;
                    selectStage(0, 0, true);
                    careerRace = false;
                    selectedCup = 0;
                    regularRace = true;
                    // Menu node 20 {42, .., 3}: node 42 is replaced by its child, cup select
                    // 27 (node 3), and race select 28 (node 4) is pushed on top, so the dialog
                    // and the race come back to race select with cup select under it.
                    nextMenu(0, false);
                    nextMenu(0, true);
                    setStateQuiet(43);
                    return;
                }
                // With progress, node 42 just gives way to cup select 27.
                nextMenu(0, false);
                break;
            case 43:
                // On a state change, marks the challenge status at the start of its dialog and
                // stops sound when soundState[0] is 0.
                if (redrawPending) {
                    if (scriptPointer == 0) {
                        loadScript(selectedCup, 0, regularRace);
                    }
                    if (SoundBank.isSoundPlaying() && SoundBank.soundState[0] == 0) {
                        SoundBank.queueStopAll();
                    }
                    redrawPending = false;
                }
                if (gameStarted) {
                    updateScript();
                }
                // Each advance plays sound 8 if slot 19 was negative and sound 21 otherwise, when
                // sound is on and free. Sound errors are ignored. The index then moves past the
                // length-prefixed entry.
                if (checkScriptInterrupt()) {
                    try {
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            if (keyBuffer[19] < 0) {
                                SoundBank.queuePlay(8);
                            } else {
                                SoundBank.queuePlay(21);
                            }
                        }
                    } catch (Exception ignored) {}
                    scriptPointer += scriptCode[scriptPointer] + 1;
                }
                // When the dialog ends, or outside challenge mode, waits for silence in 15 and
                // then starts the race in 45, marking status 2.
                if (isScriptDone() || !gameStarted) {
                    tutorialOffered = true;
                    setStateWithNext(15, 45);
                    loadScript(selectedCup, 2, regularRace);
                }
                // Marks the current stage as 2 on every frame spent in this state.
                raceStatus[selectedCup][selectedRace] = 2;
                break;
            case 44:
                // A dialog that returns to race select 28 when done, restoring the cup and race
                // cursors at menu depth 2 and resetting the dialog index.
                updateScript();
                if (checkScriptInterrupt()) {
                    try {
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            if (keyBuffer[19] < 0) {
                                SoundBank.queuePlay(8);
                            } else {
                                SoundBank.queuePlay(21);
                            }
                        }
                    } catch (Exception ignored) {}
                    scriptPointer += scriptCode[scriptPointer] + 1;
                }
                if (isScriptDone()) {
                    menuDepth = 2;
                    menuNode = 4;
                    cursors[menuDepth] = raceSettings[2];
                    cursors[menuDepth - 1] = raceSettings[1];
                    scriptPointer = 0;
                    setState(28);
                }
                break;
            case 45:
                // Race start: clears the crash count, cycles raceSettings[5] through 0, 1 and 2,
                // and for custom races copies the mode's goals. Custom mode 7 gets 99 laps so laps
                // never end it.
                crashCount = 0;
                gameStarted = true;
                if (SoundBank.soundState[0] != 0) {
                    SoundBank.isSoundPlaying();
                }
                raceSettings[5] = (byte) ((raceSettings[5] + 1) % 3);
                if (customRace) {
                    checkpointTimes[0] = modeGoals[gameMode][0];
                    checkpointTimes[1] = modeGoals[gameMode][1];
                    checkpointTimes[2] = modeGoals[gameMode][2];
                    checkpointTimes[3] = modeGoals[gameMode][3];
                    if (gameMode == 7) {
                        lapCount = 99;
                    }
                }
                // Statistics are cleared and the hint taken before the loading state 46. The 15
                // step in between waits for silence first.
                resetRaceStats();
                // The hint for the loading screen 14 after the race is taken now, while the menu
                // texts are still loaded: the race loader replaces them and unloadRace drops
                // them, and drawLoadingScreen shows it when screen 14 follows cleanup 47.
                loadHint();
                loadIndex = 0;
                setStateWithNext(15, 46);
                break;
            case 46:
                // On the first loading frame, creates the buffer again if a previous race released
                // it and paints the loading background into it once.
                if (subState == 0) {
                    if (loadIndex == 0) {
                        if (backgroundImage == null) {
                            backBuffer = (backgroundImage = Image.createImage(176, 220)).getGraphics();
                        }
                        useBackBuffer();
                        drawLoadingScreen();
                        drawBackBuffer();
                        subState++;
                        loadIndex = 0;
                    }
                    break;
                }
                // Copies the cached background and draws progress with 28 every frame until
                // loading finishes.
                drawBackBuffer();
                drawProgressBar(stage, 28);
                // Once loaded, frees the loading sprite and the buffer, clears race statistics and
                // starts the tutorial 58 with music 3, or the intro 56.
                if (advanceRaceStage()) {
                    dialogBox = null;
                    backgroundImage = null;
                    backBuffer = null;
                    for (int stat = 0; stat < counters.length; stat++) {
                        counters[stat] = 0;
                    }
                    if (tutorialRace) {
                        if (!SoundBank.isSoundPlaying() && musicEnabled) {
                            SoundBank.queuePlay(3);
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
                if (SoundBank.soundState[0] == 1 || SoundBank.soundState[0] == 1) {
                    SoundBank.queueStopAll();
                }
                if (dialogBox == null) {
                    SoundBank.openResource("/4");
                    dialogBox = new Sprite();
                    (dialogBox = createSprite(23, false, 0)).buildImages(0, 0, -1, -1);
                    dialogBox.freeData();
                    SoundBank.closeResource();
                }
                // After the sound ends, unloads the track and picks the next screen through the
                // loading screen 14.
                if (subState == 1) {
                    unloadRace();
                    // A finished career race that is not quick goes to the career menu 37. If it
                    // was the tutorial, career 0 starts instead and the cup select 27 opens.
                    if (raceFinished && !quickRace && careerRace) {
                        if (tutorialRace) {
                            tutorialRace = false;
                            resetMenu(0);
                            menuDepth = 1;
                            menuNode = 3;
                            setStateWithNext(14, 27);
                            break;
                        }
                        setStateWithNext(14, 37);
                        break;
                    }
                    // Otherwise returns to the main menu with the menu history reset to the top
                    // level.
                    setStateWithNext(14, 18);
                    menuDepth = 0;
                    menuNode = 0;
                    menuStack[0] = 0;
                    break;
                }
                if (!SoundBank.isSoundPlaying()) {
                    subState++;
                }
                break;
            case 48:
                {
                    // Resuming while hidden sends an unwon race back to the pause menu.
                    if (justResumed && !raceWon) {
                        setState(49);
                        clearKeys();
                        break;
                    }
                    // Inside the first 1000 units of a finish, the finish jingle is prepared and
                    // started again, because the pause stopped it.
                    if (finishTimer > 0L && finishTimer < 1000L) {
                        SoundBank.prepareSound(raceWon ? 1 : 2);
                    }
                    // Stays true unless an attempt to play returns false; the race resumes once
                    // the jingle is running or is not needed.
                    boolean soundStarted = true;
                    if (!SoundBank.isSoundPlaying() && finishTimer > 0L && finishTimer < 1000L && musicEnabled) {
                        soundStarted = SoundBank.queuePlay(raceWon ? 1 : 2);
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
                // In-race confirm dialog. cursors[0] holds the pause item being confirmed and
                // cursors[1] starts on option 0.
                if (redrawPending) {
                    renderScene();
                    drawHud();
                    drawRegion(0, 0, 176, 220);
                    cursors[1] = 0;
                    dirty[1] = true;
                    redrawPending = false;
                }
                if (dirty[1]) {
                    drawRegion(0, 0, 176, 220);
                    // drawMenuFrame returns the top y; the title for item 5, 6 or 2 sits 30 pixels
                    // above the body.
                    int lineY = drawMenuFrame(4, 0, 2, 1);
                    lineY += 17;
                    if (cursors[0] == 5 || cursors[0] == 6 || cursors[0] == 2) {
                        fonts[0].setPalette(0);
                        drawFontText(pauseMenuIds[cursors[0]], 0, 88, lineY - 30, 3);
                    }
                    lineY += 18;
                    fonts[0].setPalette(0);
                    drawFontText(21, 0, 88, lineY, 3);
                    lineY += 18;
                    for (int option = 0; option < 2; option++) {
                        if (option == cursors[1]) {
                            sprites[41].draw(graphics, 17, 10, lineY - 8 + option * 18, 0);
                        }
                        fonts[0].setPalette(0);
                        drawFontText(option == 0 ? 22 : 23, 0, 88, lineY + 18 * option, 3);
                    }
                    dirty[1] = false;
                }
                // Soft keys hide while the restart confirm has option 1 highlighted.
                if (cursors[0] == 2 && cursors[1] != 0) {
                    allowInput = false;
                } else {
                    allowInput = true;
                }
                if (handleMenuInput(1, 2, 11, 12, true)) {
                    allowInput = true;
                    // Option 0 returns to the pause menu unless the race is won. Otherwise item 5
                    // goes to cleanup 47, item 6 to state 0 and item 2 restarts the race.
                    if (cursors[1] == 0 && !raceWon) {
                        setState(49);
                        break;
                    }
                    raceWon = false;
                    raceFinished = false;
                    if (cursors[0] == 5) {
                        setState(47);
                        break;
                    }
                    if (cursors[0] == 6) {
                        setState(0);
                        break;
                    }
                    if (cursors[0] == 2) {
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(8);
                        }
                        for (int stat = 0; stat < counters.length; stat++) {
                            counters[stat] = 0;
                        }
                        // Mode 5 reloads its target count from challenge value 10 and resets
                        // goals[3] after the restart.
                        if (gameMode == 5) {
                            rivalCount = getStageValue(selectedCup, selectedRace, 10, regularRace);
                        }
                        resetRace();
                        if (tutorialRace) {
                            if (musicEnabled) {
                                SoundBank.queuePlay(3);
                            }
                            setState(58);
                        } else {
                            crashCount = 0;
                            setState(56);
                        }
                        if (gameMode == 5) {
                            checkpointTimes[3] = 0;
                        }
                    }
                }
                break;
            case 51:
                // Retry prompt after a lost race, starting with option 1 selected and drawing over
                // the last race frame.
                if (redrawPending) {
                    renderScene();
                    drawHud();
                    cursors[1] = 1;
                    dirty[1] = true;
                    redrawPending = false;
                }
                if (dirty[1]) {
                    drawRegion(0, 0, 176, 220);
                    int lineY = drawMenuFrame(3, 0, -1, 1);
                    lineY += 17;
                    graphics.fillRect(0, 200, 176, 20);
                    sprites[41].draw(graphics, 12, 10, 219, 0);
                    drawUtf8Width(encodeWrapUtf8(SoundBank.getTextBytes(51), 2, 176), 0, 88, lineY, 3);
                    lineY += 18;
                    for (int option = 0; option < 2; option++) {
                        if (option == cursors[1]) {
                            sprites[41].draw(graphics, 17, 10, lineY + 6 - 8 + option * 18, 0);
                        }
                        fonts[0].setPalette(0);
                        drawFontText(option == 0 ? 22 : 23, 0, 88, lineY + 18 * option + 6, 3);
                    }
                    dirty[1] = false;
                }
                allowInput = cursors[1] == 0;
                // Continues only when the menu confirms or slot 18 is negative. Option 0 leaves
                // through cleanup 47, option 1 restarts the race.
                if (!handleMenuInput(1, 2, 11, 12, true) && keyBuffer[18] >= 0) {
                    break;
                }
                allowInput = true;
                if (cursors[1] == 0) {
                    if (SoundBank.soundState[0] == 2 && soundEnabled) {
                        SoundBank.queueStopAll();
                    }
                    if (soundEnabled) {
                        SoundBank.queuePlay(9);
                    }
                    setState(47);
                    break;
                }
                if (SoundBank.soundState[0] == 2 && soundEnabled) {
                    SoundBank.queueStopAll();
                }
                if (soundEnabled) {
                    SoundBank.queuePlay(8);
                }
                if (gameMode == 5) {
                    rivalCount = getStageValue(selectedCup, selectedRace, 10, regularRace);
                }
                if (gameMode == 6) {
                    crashCount = 0;
                }
                for (int stat = 0; stat < counters.length; stat++) {
                    counters[stat] = 0;
                }
                crashCount = 0;
                resetRace();
                setState(56);
                if (gameMode == 5) {
                    checkpointTimes[3] = 0;
                }
                break;
            case 52:
                {
                    // In-race help redraws its panel on entry or page change, with page headings
                    // drawn for pages past index 6.
                    if (redrawPending) {
                        if (repaintAll) {
                            cursors[1] = 0;
                        }
                        renderScene();
                        drawHud();
                        dirty[1] = true;
                        redrawPending = false;
                    }
                    if (dirty[1]) {
                        graphics.setColor(7500402);
                        graphics.fillRect(0, 0, 176, 220);
                        graphics.setColor(0);
                        drawClipped(0, 40, 176, 140);
                        graphics.setColor(16009481);
                        drawClipped(0, 40, 176, 1);
                        drawClipped(0, 180, 176, 1);
                        if (busted) {
                            drawClipped(0, 197, 176, 23);
                        }
                        drawLabelsPair(2, -1);
                        fonts[0].setPalette(0);
                        drawFontText(pauseMenuIds[cursors[0]], 2, 88, 25, 3);
                        if (cursors[1] > 6) {
                            fonts[0].setPalette(0);
                            drawUtf8Text(SoundBank.getTextBytes(raceHelpPageIds[cursors[1]] + 1), 88, 45, 17);
                        }
                        fonts[0].setPalette(0);
                        drawUtf8Width(encodeWrapUtf8(SoundBank.getTextBytes(raceHelpPageIds[cursors[1]]), 0, 136), 0, 88, 112, 3);
                        fonts[0].setPalette(0);
                        drawTextWidth(new StringBuffer().append("").append(cursors[1] + 1).append("/")
                                .append(raceHelpPageIds.length).toString(), 0, 88, 210, 17);
                        dirty[1] = false;
                    }
                    // phase runs from -3 to 2, so offsetX cycles through 3, 2, 1, 0, 1, 2 and the
                    // arrows wobble by up to three pixels.
                    int phase = tickCount % 6 - 3;
                    int arrowHeight = sprites[41].frameHeight(15);
                    int arrowWidth = sprites[41].frameWidth(15);
                    int offsetX = phase > 0 ? phase : -phase;
                    graphics.setColor(0);
                    // The strips behind the arrows are cleared every frame because the page itself
                    // is not redrawn.
                    graphics.fillRect(0, 110 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[41].draw(graphics, 15, 14 - offsetX, 110, 1);
                    graphics.fillRect(176 - (arrowWidth << 1) + 2, 110 - arrowHeight, arrowWidth << 1, arrowHeight * 3);
                    sprites[41].draw(graphics, 15, offsetX + 162, 110, 0);
                    // Slot 13 or 5 goes to the previous page and wraps to the last. Slot 14 or 7
                    // goes to the next page and wraps to the first.
                    if (keyBuffer[13] < 0 || keyBuffer[5] < 0) {
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            SoundBank.queuePlay(21);
                        }
                        cursors[1]--;
                        if (cursors[1] < 0) {
                            cursors[1] = raceHelpPageIds.length - 1;
                        }
                        dirty[1] = true;
                    }
                    if (keyBuffer[14] < 0 || keyBuffer[7] < 0) {
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            SoundBank.queuePlay(21);
                        }
                        cursors[1]++;
                        if (cursors[1] > raceHelpPageIds.length - 1) {
                            cursors[1] = 0;
                        }
                        dirty[1] = true;
                    }
                    if (keyBuffer[19] < 0) {
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            SoundBank.queuePlay(9);
                        }
                        restorePrevState();
                    }
                    break;
                }
            case 53:
                {
                    // With cheats on, slot 10 ends the race with rank 0 or a random rank 0 to 2,
                    // depending on mode. Slot 8 forces failing values such as rank 4, rank 1 in
                    // mode 4 or zero collected. In mode 6 slot 8 leaves the lap at lapCount.
                    if (cheatMode) {
                        if (keyBuffer[10] < 0) {
                            player.lap = lapCount + 1;
                            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                if (gameMode == 4) {
                                    rank = 0;
                                } else if (gameMode == 1) {
                                    rank = 0;
                                    takedowns = checkpointTimes[SoundBank.randomRange(0, 3)];
                                } else if (gameMode == 5) {
                                    rank = 0;
                                } else if (gameMode == 6) {
                                    dirtyFlag = false;
                                } else if (gameMode == 7) {
                                    rank = (byte) SoundBank.randomRange(0, 3);
                                }
                            } else {
                                rank = (byte) SoundBank.randomRange(0, 3);
                            }
                        }
                        if (keyBuffer[8] < 0) {
                            player.lap = lapCount + 1;
                            if (gameMode != 0 && gameMode != 3 && gameMode != 2) {
                                if (gameMode == 4) {
                                    rank = 1;
                                } else if (gameMode == 1) {
                                    takedowns = 0;
                                } else if (gameMode == 5) {
                                    rank = rivalCount - player.lap + 3 + 100;
                                } else if (gameMode == 6) {
                                    player.lap = lapCount;
                                    dirtyFlag = true;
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
                    if (!(raceFinished = player.lap > lapCount || slowMotionTimer <= 0 && bossSpawned
                            || gameMode == 1 && (takedowns >= checkpointTimes[2] || raceTime / 1000 > checkpointTimes[3])
                            || gameMode == 5 && raceTime > checkpointTimes[0] && (rank > rivalCount - 1 || rank == 0 && rivalCount == 1)
                            || gameMode == 6 && crashCount > 5
                            || gameMode == 7 && raceTime > checkpointTimes[3] || gameMode == 7 && pickupsCollected >= checkpointTimes[0]
                            || gameMode == 2 && checkpointTimes[4] >= checkpointTimes[3]
                            || gameMode == 2 && raceTime >= checkpointTimes[2])) {
                        playPendingSound();
                    }
                    // Clocks stop at the finish and while player.mode is -1. Modes 1, 3, 4 and 7
                    // add to raceTime; mode 5 measures intervals; mode 2 adds to goals[4]; modes 0
                    // and 6 add nothing here.
                    if (!raceFinished && player.mode != -1) {
                        if (gameMode != 3 && gameMode != 4 && gameMode != 1 && gameMode != 7) {
                            if (gameMode == 5) {
                                // Each time a mode-5 interval of goals[0] ms passes, one target is
                                // removed, goals[4] counts the step and the interval restarts.
                                if (raceTime > checkpointTimes[0]) {
                                    checkpointTimes[4]++;
                                    raceTime = 0;
                                    rivalCount--;
                                    redrawPending = true;
                                }
                                raceTime += frameDelta;
                            } else if (gameMode == 2) {
                                checkpointTimes[4] += frameDelta;
                            }
                        } else {
                            raceTime += frameDelta;
                        }
                    }
                    if (startTimer >= 0) {
                        startTimer -= timeStep;
                    }
                    // During slow motion the rest of this frame uses a third of the step, for
                    // example 204 becomes 68. When the timer runs out, or at the finish, the
                    // normal step returns.
                    if (slowMotionTimer > 0) {
                        if ((slowMotionTimer -= timeStep) > 0 && !raceFinished) {
                            timeStep /= 3;
                            slowMotion = true;
                        } else {
                            slowMotionTimer = 0;
                            redrawPending = true;
                            slowMotion = false;
                        }
                    }
                    // When the combo timer runs out, pays the difference between the chosen
                    // threshold and comboPoints. For example, if comboPoints is 70 and the first
                    // entry not below it is 100, points rise by 30, or by 130 when doubled.
                    if (comboTimer > 0 && (comboTimer -= timeStep) <= 0) {
                        int tier = 0;
                        boolean doubled;
                        // The payout doubles only on tracks 0, 1 and 5, outside modes 2 and 3,
                        // while the helicopter is active.
                        if (trackId != 1 && trackId != 0 && trackId != 5 || gameMode == 2 || gameMode == 3) {
                            doubled = false;
                        } else {
                            doubled = helicopter.active;
                        }
                        for (; comboPoints > rewardAmounts[tier] && tier < rewardAmounts.length - 1; tier++) {}
                        raceEarnings += rewardAmounts[tier] - comboPoints;
                        statValues[13] += rewardAmounts[tier] - comboPoints;
                        if (doubled) {
                            raceEarnings += rewardAmounts[tier];
                            statValues[13] += rewardAmounts[tier];
                        }
                        eventFlags |= 0x40;
                        queueFloatingScore(tier, doubled);
                        comboHits = 0;
                        comboPoints = 0;
                    }
                    // Outside slow motion, the end of a flash sets 0x80 and clears bit 0 of
                    // eventFlags.
                    if (!slowMotion && eventFlashTimer > 0 && (eventFlashTimer -= timeStep) <= 0) {
                        eventFlags = (eventFlags |= 0x80) & ~1;
                    }
                    // Shake drops by 200 per second; with a step of 204, that is 200 * 204 >> 12 =
                    // 9 per frame, and it never goes below 0.
                    if (cameraOffset > 0 && (cameraOffset -= 200 * timeStep >> 12) < 0) {
                        cameraOffset = 0;
                    }
                    byte cupIndex = raceSettings[1];
                    byte raceIndex = raceSettings[2];
                    // Objective 1 reads the statistic named by the table. Statistic 8 is turned
                    // from ms to seconds, and statistic 5 is scaled by 1609/1000 when not metric,
                    // so 10 becomes 16.
                    int firstValue = counters[stageGoals[cupIndex][raceIndex][0]];
                    if (stageGoals[cupIndex][raceIndex][0] == 8) {
                        firstValue /= 1000;
                    }
                    if (stageGoals[cupIndex][raceIndex][0] == 5 && !metricUnits) {
                        firstValue = firstValue * 1609 / 1000;
                    }
                    // Statistic 6 counts as met only at the finish and only at or below its
                    // threshold; any other statistic is met once it reaches its threshold. The
                    // flag changes only from -1 to 1.
                    if (stageGoals[cupIndex][raceIndex][0] != 6) {
                        if (firstValue >= stageGoals[cupIndex][raceIndex][2] && objectivesMet[0] == -1) {
                            objectivesMet[0] = 1;
                        }
                    } else if (firstValue <= stageGoals[cupIndex][raceIndex][2] && raceFinished && objectivesMet[0] == -1) {
                        objectivesMet[0] = 1;
                    }
                    // The second objective follows the same rules with threshold entry 3.
                    int secondValue = counters[stageGoals[cupIndex][raceIndex][1]];
                    if (stageGoals[cupIndex][raceIndex][1] == 8) {
                        secondValue /= 1000;
                    }
                    if (stageGoals[cupIndex][raceIndex][1] == 5 && !metricUnits) {
                        secondValue = secondValue * 1609 / 1000;
                    }
                    if (stageGoals[cupIndex][raceIndex][1] != 6) {
                        if (secondValue >= stageGoals[cupIndex][raceIndex][3] && objectivesMet[1] == -1) {
                            objectivesMet[1] = 1;
                        }
                    } else if (secondValue <= stageGoals[cupIndex][raceIndex][3] && raceFinished && objectivesMet[1] == -1) {
                        objectivesMet[1] = 1;
                    }
                    // The world, the camera and the effects update before this frame's drawing.
                    stepSimulation(timeStep);
                    updateCamera(timeStep);
                    initRandomTable();
                    // At the finish, all three bar values snap to energy so no animation is left.
                    if (raceFinished) {
                        energyShown = energy;
                        energyGain = energy;
                        energyLoss = energy;
                    } else if (!slowMotion && Car.boostTimer <= 0) {
                        if (energyShown != energy) {
                            energyShown = energy;
                        } else {
                            energyGain = energyShown;
                        }
                        // The damage marker drains by ten times the frames since the hit, so the
                        // drain speeds up. Three frames after damage it drops 30 in that frame.
                        // When it reaches the shown value, Car.boostEndTime resets to -1.
                        if (energyLoss > energyShown) {
                            int elapsed = tickCount - Car.boostEndTime;
                            energyLoss -= elapsed * 10;
                        } else {
                            Car.boostEndTime = -1;
                            energyLoss = energyShown;
                        }
                    } else {
                        energyShown = energy;
                        if (slowMotion) {
                            int gap;
                            // In slow motion the gain marker closes gap * step / slowMotionTimer
                            // per frame, so it meets the shown value about when slow motion ends.
                            if ((gap = energyShown - energyGain) > 0) {
                                energyGain += timeStep * gap / slowMotionTimer;
                            }
                            if (energyGain > energyShown) {
                                energyGain = energyShown;
                            }
                        } else {
                            energyGain = energyShown;
                        }
                        // During damage the loss marker drains linearly so it meets the shown
                        // value when Car.boostTimer expires. A gap of 1024 over a Car.boostTimer of 2048
                        // gives a rate of 2048, so a 204-unit step drains 102.
                        if (Car.boostTimer > 0) {
                            int gap;
                            if ((gap = energyLoss - energyShown) > 0) {
                                int rate = (gap << 12) / Car.boostTimer;
                                energyLoss -= rate * timeStep >> 12;
                            }
                            if (energyLoss < energyShown) {
                                energyLoss = energyShown;
                            }
                        } else if (energyLoss > energyShown) {
                            int elapsed = tickCount - Car.boostEndTime;
                            energyLoss -= elapsed * 10;
                        } else {
                            Car.boostEndTime = -1;
                            energyLoss = energyShown;
                        }
                    }
                    renderScene();
                    drawHud();
                    // Camera distance, height and pitch move linearly to the targets for
                    // player.mode. cameraBlendTimer / 6144 is the share of the old gap still
                    // left, so 3072 leaves half.
                    if (cameraBlendTimer > 0) {
                        if ((cameraBlendTimer -= timeStep) < 0) {
                            cameraBlendTimer = 0;
                        }
                        int targetDistance;
                        cameraElevation = (targetDistance = camXTable[player.mode])
                                + (cameraElevation - targetDistance) * cameraBlendTimer / 6144;
                        int targetHeight;
                        focalLength = (targetHeight = camYTable[player.mode])
                                + (focalLength - targetHeight) * cameraBlendTimer / 6144;
                        int targetPitch;
                        cameraPitch = (targetPitch = camZTable[player.mode])
                                + (cameraPitch - targetPitch) * cameraBlendTimer / 6144;
                    }
                    // Win rules: mode 4 needs rank 0, mode 0 rank 2 or better, modes 2, 3 and 5
                    // rank under 3, mode 1 at least goals[0] collected, mode 6 fewer than 6
                    // crashes and mode 7 at least goals[2] stunt points.
                    if (raceFinished) {
                        raceWon = false;
                        if (gameMode == 4) {
                            raceWon = rank == 0;
                        } else if (gameMode == 1) {
                            raceWon = takedowns >= checkpointTimes[0];
                        } else if (gameMode == 0) {
                            raceWon = rank <= 2;
                        } else if (gameMode == 3) {
                            // In mode 3 penalty seconds are added to the time once and then cleared.
                            raceTime = (int) (raceTime + penaltySeconds * 1000L);
                            penaltySeconds = 0L;
                            raceWon = rank < 3;
                        } else if (gameMode == 2) {
                            raceWon = rank < 3;
                        } else if (gameMode == 5) {
                            raceWon = rank < 3;
                        } else if (gameMode == 6) {
                            raceWon = crashCount < 6;
                        } else if (gameMode == 7) {
                            raceWon = pickupsCollected >= checkpointTimes[2];
                        }
                        drawBackground();
                        if (raceWon) {
                            // The medal defaults to rank. Modes 1 and 7 take it from the three
                            // goal levels. Mode 6 gives 0 under 2 crashes, 1 under 4 and 2
                            // otherwise.
                            int medal = rank;
                            if (gameMode == 1) {
                                if (takedowns >= checkpointTimes[2]) {
                                    medal = 0;
                                } else if (takedowns >= checkpointTimes[1]) {
                                    medal = 1;
                                } else if (takedowns >= checkpointTimes[0]) {
                                    medal = 2;
                                }
                            } else if (gameMode == 7) {
                                if (pickupsCollected >= checkpointTimes[0]) {
                                    medal = 0;
                                } else if (pickupsCollected >= checkpointTimes[1]) {
                                    medal = 1;
                                } else if (pickupsCollected >= checkpointTimes[2]) {
                                    medal = 2;
                                }
                            } else if (gameMode == 6 && (medal = crashCount < 2 ? 0 : crashCount < 4 ? 1 : 2) > 2) {
                                medal = 2;
                            }
                            // Medal frames run backwards from 12: medal 0 draws frame 12 and medal
                            // 2 frame 10. Modes other than 0 and 5 also draw frame 90 + medal.
                            focusLayer.draw(graphics, 10 + (2 - medal), 88, 113, 0);
                            if (gameMode == 4 || gameMode == 2 || gameMode == 3 || gameMode == 7 || gameMode == 1
                                    || gameMode == 6) {
                                focusLayer.draw(graphics, medal + 90, 88, 148, 0);
                            }
                            if ((liveKeyBuffer[6] < 0 || liveKeyBuffer[15] < 0) && !SoundBank.isSoundPlaying() && soundEnabled) {
                                SoundBank.queuePlay(8);
                            }
                        }
                        if (raceWon) {
                            fonts[0].setPalette(0);
                            drawFontText(64, 0, 88, 50, 3);
                            // Two sprites slide in 15 pixels per frame from the left and right
                            // edges, counted from the first winning frame.
                            if (slideStartTick < 0) {
                                slideStartTick = tickCount;
                            }
                            sprites[41].draw(graphics, 8, (tickCount - slideStartTick) * 15, 100, 0);
                            sprites[41].draw(graphics, 10, 176 - (tickCount - slideStartTick) * 15, 100, 0);
                        }
                        // The first finished frame, with finishTimer still 0, starts the win or
                        // lose jingle when music is on.
                        if (finishTimer == 0L && musicEnabled) {
                            SoundBank.queuePlay(raceWon ? 1 : 2);
                        }
                        if (finishTimer > 1000L) {
                            if (raceWon) {
                                if (tickCount % 16 < 8) {
                                    fonts[0].setPalette(0);
                                    drawTextAt(SoundBank.getText(65), 0, 88, 170, 17);
                                }
                                // A win saves its result once for non-quick races. Modes 0, 3, 4,
                                // 5 and 7 keep the lowest time, mode 2 the highest time and mode 1
                                // the most collected; -1 means no record yet.
                                if (!quickRace && !resultSaved) {
                                    byte recordCup = raceSettings[1];
                                    byte recordRace = raceSettings[2];
                                    if (gameMode != 0 && gameMode != 3 && gameMode != 5 && gameMode != 7 && gameMode != 4) {
                                        if (gameMode == 2) {
                                            if (raceRecords[recordCup][recordRace] == -1
                                                    || raceTime > raceRecords[recordCup][recordRace]) {
                                                raceRecords[recordCup][recordRace] = raceTime;
                                            }
                                        } else if (gameMode == 1 && (raceRecords[recordCup][recordRace] == -1
                                                || takedowns > raceRecords[recordCup][recordRace])) {
                                            raceRecords[recordCup][recordRace] = takedowns;
                                        }
                                    } else if (raceRecords[recordCup][recordRace] == -1
                                            || raceTime < raceRecords[recordCup][recordRace]) {
                                        raceRecords[recordCup][recordRace] = raceTime;
                                    }
                                    // Mode 4 pays double prize money, so a prize of 500 pays 1000,
                                    // and stores that amount in resultCounters[9][1].
                                    if (gameMode == 4) {
                                        raceEarnings += coinRewards[raceSettings[3]] << 1;
                                        resultCounters[9][1] = coinRewards[raceSettings[3]] << 1;
                                    } else if (gameMode == 1) {
                                        // Modes 1 and 7 turn their score into rank 0, 1 or 2 so
                                        // the medal table can store it.
                                        if (takedowns >= checkpointTimes[2]) {
                                            rank = 0;
                                        } else if (takedowns >= checkpointTimes[1]) {
                                            rank = 1;
                                        } else if (takedowns >= checkpointTimes[0]) {
                                            rank = 2;
                                        }
                                    } else if (gameMode == 0) {
                                        if (rank < 3) {}
                                    } else if (gameMode == 7) {
                                        if (pickupsCollected >= checkpointTimes[0]) {
                                            rank = 0;
                                        } else if (pickupsCollected >= checkpointTimes[1]) {
                                            rank = 1;
                                        } else if (pickupsCollected >= checkpointTimes[2]) {
                                            rank = 2;
                                        }
                                    }
                                    statValues[16] = raceEarnings;
                                    // The first win of a race counts toward completionPercent. Later
                                    // wins keep only the better, lower rank.
                                    if (raceMedals[recordCup][recordRace] == -1) {
                                        completionPercent++;
                                        raceMedals[recordCup][recordRace] = (byte) rank;
                                    } else if (raceMedals[recordCup][recordRace] > (byte) rank) {
                                        raceMedals[recordCup][recordRace] = (byte) rank;
                                    }
                                    // The total score is capped at 99999999 before totals are
                                    // updated and saved.
                                    if (coins > 99999999) {
                                        coins = 99999999;
                                    }
                                    updateProgress();
                                    saveGame();
                                    resultSaved = true;
                                }
                                // The result stays until slot 15 or 6 is negative. Then the jingle
                                // is stopped, the win animation reset and cleanup 47 follows.
                                if (keyBuffer[15] >= 0 && keyBuffer[6] >= 0) {
                                    break;
                                }
                                if (SoundBank.soundState[0] == 1) {
                                    SoundBank.queueStopAll();
                                }
                                slideStartTick = -1;
                                setState(47);
                                break;
                            }
                            // A loss goes to the retry prompt 51 once the timer passes 1000.
                            setState(51);
                            break;
                        }
                        // The finish timer stops growing once the result is handled, because both
                        // outcomes leave the state first.
                        finishTimer += timeStep;
                    }
                    redrawPending = false;
                    if ((tickCount & 7) == 0) {}
                    break;
                }
            case 54:
                updateBusted();
                renderScene();
                drawHud();
                // When the crash timer runs out, clears effects and, for car types 0, 1 and 5
                // outside modes 2 and 3, resets traffic. It counts the crash and respawns through
                // the black screen 57 back to 53.
                if ((bustTimer -= timeStep) <= 0) {
                    keyBuffer[15] = 0;
                    pursuitLevel = 0;
                    Car.clearEffect();
                    if ((trackId == 1 || trackId == 0 || trackId == 5) && gameMode != 2 && gameMode != 3) {
                        Car.removeHelicopter();
                    }
                    obstacleCar.active = false;
                    busted = false;
                    crashCount++;
                    respawnDelay = 819;
                    setStateWithNext(57, 53);
                    // With raceSettings[4] set to 2, a crash costs one point (applyBonus)
                    // instead of half of them.
                    if (raceSettings[4] == 2) {
                        applyBonus();
                        break;
                    }
                    // Otherwise half the points are lost, rounded down: 7 points lose 3. The loss
                    // is also logged in statistics 14 and 15.
                    int lost = raceEarnings / 2;
                    raceEarnings -= lost;
                    statValues[14] -= lost;
                    statValues[15]++;
                }
                break;
            case 56:
                {
                    // The intro clock runs only from step 3; earlier steps just set up. Every
                    // intro frame forces startTimer to 0 and the player's speed to 200.
                    if (introStep >= 3) {
                        introTimer += timeStep;
                    }
                    Car.updateEffect(timeStep);
                    int hudFrame = -1;
                    int introSound = -1;
                    startTimer = 0;
                    player.speed = 200;
                    switch (introStep) {
                        case 0:
                            startTimer = 0;
                            introStep++;
                            revLevel = 1024;
                            break;
                        case 1:
                            if (!soundEnabled && musicEnabled) {
                                SoundBank.queueStopAll();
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
                                cameraElevation = 280;
                                int progress;
                                if ((progress = (introTimer << 12) / 6144) > 4096) {
                                    progress = 4096;
                                }
                                int remainingPart = 4096 - progress;
                                if ((cameraElevation += (remainingPart * remainingPart >> 12) * 800 >> 12) < 280) {
                                    cameraElevation = 280;
                                }
                                if (player.mode != -1) {
                                    player.mode = 0;
                                }
                                if (introTimer > 6144) {
                                    // With raceSettings[4] set to 3, the race starts with a full
                                    // energy bar (applyBonus), which step 4 fills.
                                    if (raceSettings[4] == 3) {
                                        applyBonus();
                                    }
                                    introTimer = 0;
                                    introStep++;
                                }
                                break;
                            }
                        case 4:
                            cameraElevation = 280;
                            // Fills the energy bar at half the step rate while introBarTimer,
                            // which also grows at half rate, stays under 3276. That takes about
                            // 1.6 seconds.
                            if (introBarTimer < 3276) {
                                if (energyShown < energyGain) {
                                    introTimer = 0;
                                    if ((energyShown += timeStep >> 1) > energyGain) {
                                        energyShown = energyGain;
                                    }
                                    energyLoss = energyShown;
                                }
                                introBarTimer += timeStep >> 1;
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
                            if (!beatStarted) {
                                introSound = 10;
                                beatStarted = true;
                            }
                            cameraElevation = 280;
                            hudFrame = 10;
                            if (introTimer > 2867) {
                                introTimer = 0;
                                introStep++;
                                beatStarted = false;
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
                            cameraElevation = 280;
                            if (!beatStarted) {
                                introSound = 10;
                                beatStarted = true;
                            }
                            hudFrame = 11;
                            if (introTimer > 2867) {
                                introTimer = 0;
                                introStep++;
                                beatStarted = false;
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
                            if (player.mode != -1) {
                                player.mode = 1;
                            }
                            if (!beatStarted) {
                                introSound = 10;
                                beatStarted = true;
                            }
                            hudFrame = 12;
                            if (introTimer > 2867) {
                                beatStarted = false;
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
                            if (!beatStarted) {
                                introSound = 11;
                                beatStarted = true;
                            }
                            if (introTimer > 2867) {
                                beatStarted = false;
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
                                    player.targetSpeed = 0;
                                }
                                startTimer = 3000;
                                int zoomDelta;
                                // If the revving raised revLevel by more than a third and at most
                                // two thirds of revBase, the player starts in camera mode 7 with
                                // animation 7.
                                if ((zoomDelta = revLevel - revBase) > revBase / 3 && zoomDelta <= (revBase << 1) / 3) {
                                    player.mode = 7;
                                    player.setMode(7);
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
                        stepSimulation(timeStep);
                    }
                    renderScene();
                    drawHud();
                    drawBackground();
                    if (hudFrame != -1 && player.mode != -1) {
                        focusLayer.draw(graphics, hudFrame, 88, 110, 0);
                    }
                    // An intro sound first stops whatever plays, then starts if sound is on.
                    if (introSound != -1) {
                        SoundBank.queueStopAll();
                        if (soundEnabled && !SoundBank.isSoundPlaying()) {
                            SoundBank.queuePlay(introSound);
                        }
                    }
                    // With no key slot 15, 11, 6 or 3 set, the zoom eases toward 1024. Each frame
                    // covers min(step × 3, 4096) / 4096 of the gap, so a 204 step closes 612/4096,
                    // about 15 %.
                    if (keyBuffer[15] <= 0 && keyBuffer[11] <= 0 && keyBuffer[6] <= 0 && keyBuffer[3] <= 0) {
                        revLevel += Math.min(Math.max(timeStep * 3, 0), 4096) * (1024 - revLevel) >> 12;
                        break;
                    }
                    // Pressing revs the player and eases the zoom toward 1792. Effect 18 plays
                    // only on a slot whose value is exactly 1.
                    if (keyBuffer[15] == 1 || keyBuffer[11] == 1 || keyBuffer[6] == 1 || keyBuffer[3] == 1) {
                        Car.startEffect(18, 4096, 10);
                    }
                    player.updateBobTimer(timeStep);
                    revLevel += Math.min(Math.max(timeStep * 3, 0), 4096) * (1792 - revLevel) >> 12;
                    break;
                }
            case 57:
                graphics.setColor(0);
                drawRegion(0, 0, 176, 220);
                graphics.fillRect(0, 0, 176, 220);
                // Respawns once respawnDelay drops below zero: the player is placed at its stored
                // lap, node and offset, then moved forward while the node's type bits are 0x8000.
                if ((respawnDelay -= timeStep) < 0) {
                    player.respawn(player.lap, player.trackPos, player.yPos, 0);
                    while ((segmentEvents[player.trackPos] & 0xf000) == 32768) {
                        player.advanceTrack(1024);
                    }
                    // Speed is kept, and the crash, air and damage flags are cleared so the car
                    // drives on at once.
                    cameraLift = player.speed;
                    player.crashed = false;
                    player.hit = false;
                    player.animTimer = 0;
                    Car.boostTimer = 0;
                    Car.skidSprite = -1;
                    Car.clearEffect();
                    // Outside modes 2, 3 and 7, an active follower is placed at the player's
                    // position with offset 5120 and all its motion is cleared.
                    if (gameMode != 2 && gameMode != 3 && gameMode != 7 && rivalCar.active) {
                        rivalCar.respawn(player.lap, player.trackPos, player.yPos, 5120);
                        rivalCar.targetSpeed = 0;
                        rivalCar.speed = 0;
                        rivalCar.aiState = 0;
                        rivalCar.resetHealth();
                    }
                    // In mode 4, a crash before lap 2 adds 30 to rivalHeadStart and calls
                    // applyEvent(15).
                    if (gameMode == 4 && player.lap < 2) {
                        rivalHeadStart += 30;
                        applyEvent(15);
                    }
                    if (gameMode != 2 && gameMode != 3 && gameMode != 7) {
                        trafficCar.active = false;
                    }
                    // Grants 16384 units, four seconds, of protection and clears keys so a held
                    // press does not carry over.
                    trafficTimer = 16384;
                    clearKeys();
                    if (tutorialRace) {
                        if (!SoundBank.isSoundPlaying() && musicEnabled) {
                            SoundBank.queuePlay(3);
                        }
                        setState(58);
                        break;
                    }
                    // Outside the tutorial, returns to the state queued by the crash, normally the
                    // race 53.
                    restoreNextState();
                }
                break;
            case 58:
                // The tutorial holds the camera at 280 before step 8. Entering or resuming forces
                // the current text to draw again.
                if (tutorialStep < 8 || repaintAll) {
                    cameraElevation = 280;
                }
                if (repaintAll || justResumed) {
                    tutorialRedraw = true;
                }
                switch (tutorialStep) {
                    // Text steps draw their message once and wait for slot 15, 18 or 6. Driving
                    // steps run the race for a set time. Some checks skip the reminder step that
                    // follows by adding 2, otherwise the reminder steps back to retry.
                    case 0:
                        if (tutorialRedraw) {
                            renderScene();
                            drawDialogBox(124);
                            tutorialRedraw = false;
                        }
                        drawHud();
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 1:
                        if (tutorialRedraw) {
                            renderScene();
                            drawDialogBox(125);
                            tutorialRedraw = false;
                        }
                        drawHud();
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 2:
                        updateFrame();
                        // This driving step lasts 8 seconds of wall-clock time, measured with
                        // System.currentTimeMillis.
                        if (System.currentTimeMillis() - tutorialStepStart > 8000L) {
                            tutorialStep++;
                            tutorialRedraw = true;
                        }
                        break;
                    case 3:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(126);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 4:
                        updateFrame();
                        if (System.currentTimeMillis() - tutorialStepStart > 5000L) {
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
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 8:
                        updateFrame();
                        if (System.currentTimeMillis() - tutorialStepStart > 5000L) {
                            tutorialStep++;
                        }
                        break;
                    case 9:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(132);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 10:
                        updateFrame();
                        // Releasing the throttle within 5 seconds skips to step 12. Otherwise,
                        // after 5 seconds, step 11 shows a reminder and returns to step 10.
                        if (player.targetSpeed == 0 && System.currentTimeMillis() - tutorialStepStart < 5000L) {
                            tutorialStep += 2;
                            break;
                        }
                        if (System.currentTimeMillis() - tutorialStepStart > 5000L) {
                            tutorialStep++;
                        }
                        break;
                    case 11:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(133);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep--;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 12:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(134);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 13:
                        updateFrame();
                        if (System.currentTimeMillis() - tutorialStepStart > 7000L) {
                            tutorialStep++;
                        }
                        break;
                    case 14:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(135);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 15:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(136);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 16:
                        updateFrame();
                        // Reaching 5000 ms on statistic 8 within 8 seconds skips to step 18.
                        // Otherwise reminder 17 sends the player back to step 16.
                        if (counters[8] >= 5000 && System.currentTimeMillis() - tutorialStepStart < 8000L) {
                            tutorialStep += 2;
                            break;
                        }
                        if (System.currentTimeMillis() - tutorialStepStart > 8000L) {
                            tutorialStep++;
                        }
                        break;
                    case 17:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(146);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep--;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 18:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(137);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 19:
                        tutorialStep++;
                        break;
                    case 20:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                        }
                        tutorialStep++;
                        break;
                    case 21:
                        updateFrame();
                        if (System.currentTimeMillis() - tutorialStepStart > 7000L) {
                            tutorialStep++;
                        }
                        break;
                    case 22:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(140);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 23:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(141);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 24:
                        updateFrame();
                        // A press within 5 seconds skips to step 26. If none comes, reminder 25
                        // repeats step 24.
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0
                                || System.currentTimeMillis() - tutorialStepStart >= 5000L) {
                            if (System.currentTimeMillis() - tutorialStepStart > 5000L) {
                                tutorialStep++;
                            }
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep += 2;
                        tutorialStepStart = System.currentTimeMillis();
                        break;
                    case 25:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(147);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep--;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 26:
                        updateFrame();
                        if (System.currentTimeMillis() - tutorialStepStart > 5000L) {
                            tutorialStep++;
                        }
                        break;
                    case 27:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(142);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 28:
                        updateFrame();
                        // Full energy, 4096, within 6 seconds skips to step 30. Otherwise reminder
                        // 29 repeats step 28.
                        if (energy == 4096 && System.currentTimeMillis() - tutorialStepStart < 6000L) {
                            tutorialStep += 2;
                            break;
                        }
                        if (System.currentTimeMillis() - tutorialStepStart > 6000L) {
                            tutorialStep++;
                        }
                        break;
                    case 29:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(142);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep--;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 30:
                        tutorialStep++;
                        tutorialRedraw = true;
                        break;
                    case 31:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(143);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 32:
                        updateFrame();
                        // A press within 6 seconds skips to step 34. If none comes, reminder 33
                        // repeats step 32.
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0
                                || System.currentTimeMillis() - tutorialStepStart >= 6000L) {
                            if (System.currentTimeMillis() - tutorialStepStart > 6000L) {
                                tutorialStep++;
                            }
                            break;
                        }
                        tutorialStep += 2;
                        tutorialRedraw = true;
                        break;
                    case 33:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(143);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep--;
                        tutorialStepStart = System.currentTimeMillis();
                        tutorialRedraw = true;
                        break;
                    case 34:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(144);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        tutorialStep++;
                        break;
                    case 35:
                        updateFrame();
                        // Waits until the damage timer has run out before the last message.
                        if (Car.boostTimer <= 0) {
                            tutorialStep++;
                            tutorialRedraw = true;
                        }
                        break;
                    case 36:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(145);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        // Ends the tutorial as a finished race. Cleanup runs through 47 with 28 as
                        // the next state, and state 47 then starts the career.
                        raceFinished = true;
                        setStateWithNext(47, 28);
                        break;
                    case 37:
                        if (tutorialRedraw) {
                            renderScene();
                            drawHud();
                            drawDialogBox(148);
                            tutorialRedraw = false;
                        }
                        if (keyBuffer[15] >= 0 && keyBuffer[18] >= 0 && keyBuffer[6] >= 0) {
                            break;
                        }
                        if (!SoundBank.isSoundPlaying() && soundEnabled) {
                            SoundBank.queuePlay(21);
                        }
                        raceFinished = true;
                        setState(47);
                        break;
                    default:
                        break;
                }
                break;
            case 59:
                updateCustomRace();
                break;
            case 60:
                updateRaceOptions();
                break;
            case 61:
                // Tutorial offer: item 1 starts the tutorial race through 41, and the other choice
                // saves and opens the cup select 27 in challenge mode.
                if (updateConfirmMenu(1)) {
                    if (cursors[1] == 1) {
                        tutorialRace = true;
                        tutorialOffered = true;
                        setState(41);
                        break;
                    }
                    tutorialOffered = true;
                    saveGame();
                    gameStarted = true;
                    setState(27);
                }
                break;
            case 62:
                updateInfoScreen();
                break;
            case 63:
                // Reset notice: drawn into the buffer once. Slot 18 returns to the options screen.
                if (repaintAll || redrawPending) {
                    useBackBuffer();
                    drawRegion(0, 0, 176, 220);
                    drawMenuBackground(false);
                    sprites[27].draw(graphics, 53, 0, 0, 0);
                    fonts[1].setPalette(1);
                    drawFontText(126, 1, 5, 10, 6);
                    drawPanel(0, 65, 176, 125, 0);
                    fonts[1].setPalette(0);
                    drawFontText(206, 1, 88, 110, 3);
                    drawSoftKeys(null, SoundBank.getText(1));
                    restoreGraphics();
                    redrawPending = false;
                    drawBackBuffer();
                }
                if (keyBuffer[18] < 0) {
                    if (soundEnabled && !SoundBank.isSoundPlaying()) {
                        SoundBank.queuePlay(8);
                    }
                    setState(20);
                }
                break;
            default:
                break;
        }
        // Counts finished updates. State 42's first frame returns before reaching it.
        frameCounter++;
    }

    /*
     * Runs the game's menus, post-run progress and scripted dialog on an MIDP Canvas, keeping all
     * state in static fields that every static method reads and writes. Menu screens share one
     * pattern: a repaint request in redrawPending or dirty[0] redraws the title and rows, handleMenuInput moves
     * the selection held in cursors and reports activation, and setState switches to another
     * screen. After a run, updateProgress adds earnings to coins, unlocks cost-gated cells, advances
     * progressPoints and then updates either the shop table or the unlock flags; each unlock is logged
     * through recordEvent. Stage data loaded by loadBlocks feeds loadScript, which installs a record
     * script that updateScript and checkScriptInterrupt step through frame by frame.
     */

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
     * Runs a seven-row menu: repaint it when asked, let handleMenuInput move the selection and react
     * to activation or to the back key.
     */
    private static void updatePauseMenu() {
        if (redrawPending) {
            // On entry from another screen under these conditions the selection and its previous
            // copy are both reset to row 0.
            if (justResumed || repaintAll || stateChanged) {
                cursors[1] = 0;
                cursors[0] = 0;
                repaintAll = true;
            }
            dirty[0] = true;
        }
        if (redrawPending || dirty[0]) {
            // && binds tighter than ||, so the backdrop is redrawn when justResumed is set, or when
            // repaintAll is set and prevState is at least 52.
            if (justResumed || repaintAll && prevState >= 52) {
                renderScene();
                drawHud();
            }
            drawRegion(0, 0, 176, 220);
            fonts[0].setPalette(0);
            // Title and rows hang off this base: with a base of 40 the title is drawn at 27 and
            // the rows at 75, 93 and so on down to 183, 18 pixels apart.
            int rowY = drawMenuFrame(7, 0, 2, 1);
            rowY += 17;
            fonts[0].setPalette(0);
            drawFontText(3, 0, 88, rowY - 30, 3);
            fonts[0].setPalette(0);
            rowY += 18;
            for (int i = 0; i < 7; i++) {
                drawMenuItem(rowY, i);
                rowY += 18;
            }
            // Clearing both requests makes the full repaint happen once, until another caller sets
            // one of them again.
            redrawPending = false;
            dirty[0] = false;
        }
        allowInput = cursors[0] != 1;
        // Saves the selection before handleMenuInput can change it, so index 1 holds the row from
        // before this step.
        cursors[1] = cursors[0];
        if (handleMenuInput(0, pauseMenuIds.length, 11, 12, true)) {
            switch(cursors[0]) {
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
                    if (!SoundBank.isSoundPlaying() && soundEnabled) {
                        SoundBank.queuePlay(8);
                    }
                    if (musicEnabled && !soundEnabled) {
                        SoundBank.queuePlay(cupDefs[raceSettings[1]][4]);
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
        if (keyBuffer[19] < 0) {
            if (musicEnabled && !soundEnabled) {
                SoundBank.queuePlay(cupDefs[raceSettings[1]][4]);
            }
            setState(48);
        }
    }

    /**
     * Runs a three-row options screen whose rows toggle state through toggleOption, with the same
     * repaint, selection and back-key handling as the main menu.
     */
    private static void updateRaceOptions() {
        int lineCount = 0;
        int l = 0;
        if (redrawPending) {
            if (justResumed || repaintAll || stateChanged) {
                cursors[1] = 0;
                cursors[0] = 0;
                repaintAll = true;
            }
            dirty[0] = true;
        }
        if (redrawPending || dirty[0]) {
            if (justResumed || repaintAll && prevState >= 52) {
                renderScene();
                drawHud();
            }
            drawRegion(0, 0, 176, 220);
            fonts[0].setPalette(0);
            int rowY = drawMenuFrame(3, 0, 2, 1);
            rowY += 17;
            fonts[0].setPalette(0);
            drawFontText(7, 0, 88, rowY - 30, 3);
            fonts[0].setPalette(0);
            rowY += 18;
            for (int i = 0; i < 3; i++) {
                drawMenuItem(rowY, i);
                rowY += 18;
            }
            redrawPending = false;
            dirty[0] = false;
        }
        // The toggle result is stored as the repaint request, so the screen redraws whenever
        // toggleOption reports true.
        if (cursors[0] == 0) {
            dirty[0] = toggleOption(0);
            // Both branches set volumeOn, so it becomes true whenever row 0 or row 1 is
            // highlighted, whatever the sound and ads flags.
            if (!soundEnabled && !musicEnabled) {
                if (!soundEnabled && !musicEnabled) {
                    volumeOn = true;
                }
            } else {
                volumeOn = true;
            }
        } else if (cursors[0] == 1) {
            dirty[0] = toggleOption(1);
            if (!soundEnabled && !musicEnabled) {
                if (!soundEnabled && !musicEnabled) {
                    volumeOn = true;
                }
            } else {
                volumeOn = true;
            }
        } else if (cursors[0] == 2) {
            dirty[0] = toggleOption(2);
        }
        cursors[1] = cursors[0];
        if (handleMenuInput(0, raceOptionIds.length, 11, 12, true)) {
            switch(cursors[0]) {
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
        if (keyBuffer[19] < 0 && !raceWon) {
            setState(49);
            if (SoundBank.isSoundPlaying()) {
                SoundBank.queueStopAll();
            }
            if (!SoundBank.isSoundPlaying() && soundEnabled) {
                SoundBank.queuePlay(9);
            }
        }
    }

    /**
     * Draws the box of an in-race menu over the race picture, and the soft-key bar with the two
     * labels as drawLabelsPair takes them (a negative id leaves that key empty). The box always
     * spans y 10 to 200, just above the bar, so a menu opened from the pause menu (options, a
     * confirm) covers it whole. Returns the base y that centres a title and the given number of
     * rows: callers put the title at base - 13 and the rows from base + 35, 18 pixels apart; with
     * 7 rows the base is 40. The box is filled with fillColor and edged with the orange lines of
     * the in-race help page.
     */
    private static int drawMenuFrame(int rows, int fillColor, int labels, int labels2) {
        int base = 103 - 9 * rows;
        graphics.setColor(fillColor);
        drawClipped(0, 10, 176, 190);
        graphics.setColor(16009481);
        drawClipped(0, 10, 176, 1);
        drawClipped(0, 199, 176, 1);
        // The bar is left black and so is the colour, which the retry prompt fills the bar with
        // again before drawing its own key.
        graphics.setColor(0);
        drawClipped(0, 200, 176, 20);
        drawLabelsPair(labels, labels2);
        return base;
    }

    /**
     * Draws one row: a marker left of the highlighted row, then its label from raceOptionIds on screen
     * 60 or from pauseMenuIds elsewhere.
     */
    private static void drawMenuItem(int rowY, int slot) {
        if (cursors[0] == slot) {
            sprites[41].draw(graphics, 17, 10, rowY - 8, 0);
        }
        fonts[0].setPalette(0);
        int num = -1;
        // On screen 60 rows 0 to 2 get a state word chosen by soundEnabled, musicEnabled and
        // metricUnits; every other row keeps num at -1 and draws its label alone.
        if (screenId == 60) {
            if (slot == 0) {
                num = soundEnabled ? 17 : 16;
            }
            if (slot == 1) {
                num = musicEnabled ? 17 : 16;
            } else if (slot == 2) {
                num = metricUnits ? 52 : 53;
            }
        }
        if (num == -1) {
            if (screenId == 60) {
                drawFontText(raceOptionIds[slot], 0, 88, rowY, 3);
            } else {
                drawFontText(pauseMenuIds[slot], 0, 88, rowY, 3);
            }
        } else if (screenId == 60) {
            // Joins the label text and the state text with a single space.
            drawTextAt(SoundBank.getText(raceOptionIds[slot]) + " " + SoundBank.getText(num), 0, 88, rowY, 3);
        } else {
            drawTextAt(SoundBank.getText(pauseMenuIds[slot]) + " " + SoundBank.getText(num), 0, 88, rowY, 3);
        }
    }

    private static void drawVolumeBar() {
        // Passes 100 when volumeOn is set and 0 otherwise.
        SoundBank.setVolume(0, volumeOn ? 100 : 0);
    }

    // Reads the image into the buffer, then shifts each row so rows are o pixels apart.
    private static void skewImage(Image image, int[] pixels, int i, int o, int w, int h, int vertSkew, int horizSkew) {
        // vertSkew is the width read and the packed row stride, horizSkew the number of rows;
        // pixels must hold at least o times horizSkew entries.
        image.getRGB(pixels, 0, vertSkew, 0, 0, vertSkew, horizSkew);
        int skew = o - vertSkew;
        int shift = skew * horizSkew;
        if (shift == 0) return;
        // Rows move bottom-up, because each target lies at a higher index than its source and a
        // top-down pass would overwrite rows not yet moved; with width 4, stride 6 and 3 rows, row
        // 2 moves from 8 to 12 and row 1 from 4 to 6, and each vacated cell is cleared.
        for (int row = horizSkew - 1; row >= 0; row--) {
            shift -= skew;
            int rowStart = row * vertSkew;
            for (int column = 0; column < vertSkew; column++) {
                pixels[rowStart + shift + column] = pixels[rowStart + column];
                pixels[rowStart + column] = 0;
            }
        }
    }

    /**
     * Plays at most once, because canLeave stays true after the first call that passes the check;
     * any exception from the player is ignored.
     */
    private static void playPendingSound() {
        try {
            if (!canLeave && !SoundBank.isSoundPlaying() && !raceFinished) {
                canLeave = true;
                // With quickRace the track comes from the quickRaceCup entry, otherwise from the
                // entry selected in raceSettings[1]; both play only when musicEnabled is set.
                if (quickRace) {
                    if (musicEnabled) {
                        SoundBank.queuePlay(cupDefs[quickRaceCup][4]);
                    }
                } else if (musicEnabled) {
                    SoundBank.queuePlay(cupDefs[raceSettings[1]][4]);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks this run's increment from the tables by mode and rank (0 to 2); when no branch
     * matches, the value left from the previous run is added again.
     */
    private static void updateProgress() {
        if (gameMode == 4 && rank == 0) {
            resultCounters[0][1] = mode4Rewards[raceSettings[1]][1];
        } else if (gameMode == 2 && rank < 3) {
            int slot;
            if ((slot = rank) >= 0) {
                resultCounters[0][1] = medalPrizes[gameMode][slot];
            }
        } else if (rank < 3) {
            resultCounters[0][1] = medalPrizes[gameMode][rank];
        }
        raceEarnings += resultCounters[0][1];
        // Adds the increment to raceEarnings and that to coins; the comparison total also includes
        // coinsSpent.
        long costRow = (coins += raceEarnings) + coinsSpent;
        // Row 0 and column 0 are skipped; with a stored cost of 5, a total of 60000 unlocks the
        // cell because 60000 is at least 50000. Only slot 0 unlocks are logged (kind 3, row in the
        // high 16 bits, column in the low) and counted in completionPercent.
        for (int slot = 0; slot < carModelCount; slot++) {
            for (int row = 1; row < upgradeGrid[slot].length; row++) {
                for (int col = 1; col < upgradeGrid[slot][row].length; col++) {
                    if (costRow >= costTable[row][col][0] * 10000 && upgradeGrid[slot][row][col] == 0) {
                        upgradeGrid[slot][row][col] = 1;
                        if (slot == 0) {
                            recordEvent(3, (row << 16) + col);
                            completionPercent++;
                        }
                    }
                }
            }
        }
        pointsGained = 0;
        // The bonus bar grows only during a bonus round with careerRace set and stops exactly at
        // levelThresholds[29], the cap.
        if (raceWon && careerRace && progressPoints < levelThresholds[29]) {
            if (gameMode == 4) {
                if (rank == 0) {
                    pointsGained = mode4Rewards[raceSettings[1]][0];
                }
            } else if (gameMode == 2) {
                pointsGained = medalPoints[gameMode][rank];
            } else if (rank < 3) {
                pointsGained = medalPoints[gameMode][rank];
            }
            if ((progressPoints += pointsGained) >= levelThresholds[29]) {
                progressPoints = levelThresholds[29];
            }
        }
        // In a bonus round the idle counter resets and the reward goes either to the shop table or
        // to the unlock flags, as recorded in unlockListKind.
        if (raceWon) {
            unlockListIndex = 0;
            if (regularRace) {
                unlockListKind = 1;
                unlockNewRaces();
                return;
            }
            unlockListKind = 0;
            unlockNewItems();
        }
    }

    /**
     * Applies the effect chosen by raceSettings[4]. Type 2 moves one unit from statValues[14] to
     * statValues[15]; type 5 takes a quarter off speed (100 becomes 75); type 0 raises base speed
     * and the four speeds by a tenth with integer division (95 becomes 104).
     */
    static void applyBonus() {
        if (raceSettings[4] == 3) {
            energyGain = 4096;
            energy = 4096;
            return;
        }
        if (raceSettings[4] == 2) {
            raceEarnings--;
            statValues[14]--;
            statValues[15]++;
            return;
        }
        if (raceSettings[4] == 4) {
            // Only raises the mode, so repeated calls start the scroll once.
            if (player.mode < 2) {
                player.mode = 2;
                cameraOffset = 100;
                startScroll(6144, 0, 1, 2);
            }
        } else if (raceSettings[4] == 5) {
            player.speed -= player.speed >> 2;
        } else if (raceSettings[4] == 0) {
            player.acceleration += player.acceleration / 10;
            for (int i = 0; i < 4; i++) player.speeds[i] += player.speeds[i] / 10;
        }
    }

    /**
     * True when any item row has a nonzero entry in column 1.
     */
    private static boolean anyItemOwned() {
        for (int i = 0; i < raceStatus.length; i++) if (raceStatus[i][1] != 0) return true;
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
        if ((items = finalRaceUnlocks[raceRecord]) != null) {
            for (int i = 0; i < items.length; i++) {
                short id = items[i];
                if (raceStatus[id][0] == 0) {
                    raceStatus[id][0] = 1;
                    recordEvent(0, id);
                    unlocked = id;
                    if (id != 4) {
                        // The search stops with unit one below the first free flag and the
                        // pre-increment lands on it: with flags {1,1,0,0} p is 2, unit becomes 1
                        // and index 2 is set; ids below 3 also set index 3. Each flag is logged as
                        // kind 2 and adds 4 to completionPercent.
                        for (int p = 0; p < upgradeLevels.length; p++) if (upgradeLevels[p] == 0) {
                            unit = p - 1;
                            break;
                        }
                        upgradeLevels[++unit] = 1;
                        recordEvent(2, unit);
                        completionPercent += 4;
                        if (id < 3) {
                            upgradeLevels[++unit] = 1;
                            recordEvent(2, unit);
                            completionPercent += 4;
                        }
                    }
                }
            }
        } else if (raceRecord == 6 && upgradeLevels[upgradeLevels.length - 2] == 0 && upgradeLevels[upgradeLevels.length - 1] == 0) {
            // The log is dropped first, so afterwards it holds only the two final flags set here.
            unlockLists = null;
            upgradeLevels[unit = upgradeLevels.length - 2] = 1;
            recordEvent(2, unit);
            completionPercent += 4;
            upgradeLevels[unit = upgradeLevels.length - 1] = 1;
            recordEvent(2, unit);
            completionPercent += 4;
        }
        // Row 0 is always left in state 2 with column 1 set, whatever else was unlocked.
        raceStatus[0][0] = 2;
        if (raceStatus[0][1] == 0) {
            raceStatus[0][1] = 1;
        }
        return unlocked;
    }

    /**
     * Counts the nonzero entries in one item row.
     */
    private static int countUnlockedRaces(int cup) {
        int count = 0;
        for (int k = 0; k < raceStatus[cup].length; k++) if (raceStatus[cup][k] != 0) count++;
        return count;
    }

    /**
     * Marks purchases for the current reward. For raceSettings[2] == 3 the list comes from
     * finalRaceUnlocks and the column is always 4; otherwise the column is the spec minus selectedCup
     * times 4, so spec 9 with selectedCup 2 lands in column 1.
     */
    private static void unlockNewRaces() {
        if (raceSettings[2] == 3) {
            scriptCodes = finalRaceUnlocks[selectedCup];
        } else {
            scriptCodes = raceUnlocks[raceRecord];
        }
        int type = selectedCup;
        if (scriptCodes != null) {
            for (int i = 0; i < scriptCodes.length; i++) {
                int slot;
                if (raceSettings[2] != 3) slot = scriptCodes[i] - (selectedCup << 2); else slot = 4;
                if (raceStatus[type][slot] == 0) {
                    raceStatus[type][slot] = 1;
                    int level;
                    // The logged level is the lowest set bit of stat 7 of the matching record,
                    // packed under the type in the high 16 bits.
                    if (raceSettings[2] == 3) level = lowestSetBit(getStatValue(scriptCodes[i] - 1, 7)); else level = lowestSetBit(getItemStat(scriptCodes[i], 7));
                    recordEvent(1, (type << 16) + level);
                }
            }
        } else if (selectedCup == 6 && raceStatus[type][4] == 0) {
            raceStatus[type][4] = 1;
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
        if (unlockLists == null) unlockLists = new int[5][];
        if (unlockLists[kind] == null) {
            unlockLists[kind] = new int[10];
            for (int i = 0; i < unlockLists[kind].length; i++) unlockLists[kind][i] = -1;
        }
        for (int i = 0; i < unlockLists[kind].length; i++) if (unlockLists[kind][i] == -1) {
            unlockLists[kind][i] = value;
            return;
        }
    }

    /**
     * Reads count blocks from SoundBank: 22 stat values, an optional extras list, then five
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
     * Field j of record i in the 22-wide finalRaceStats array.
     */
    private static int getStatValue(int i, int j) {
        return finalRaceStats[i * 22 + j];
    }

    /**
     * Field statKind of record itemType in the 22-wide raceStats array.
     */
    private static int getItemStat(int itemType, int statKind) {
        return raceStats[itemType * 22 + statKind];
    }

    private static void updateScript() {
        if (scriptCode == null) {
            scriptFinished = true;
        } else {
            int p = scriptPointer;
            int replay = -1;
            // For scriptLayer 2, scans forward for opcode 9 records; when the player's lap and
            // track position equal the two values stored at scriptPointer+2 and scriptPointer+3, execution
            // jumps past the found record. The jump only moves forward.
            if (scriptLayer == 2) {
                while (p < scriptCode.length) {
                    currentOpcode = scriptCode[p + 1];
                    p += scriptCode[p] + 1;
                    if (currentOpcode != 9) continue;
                    short lap = scriptCode[scriptPointer + 2];
                    short pos = scriptCode[scriptPointer + 3];
                    if (player.lap == lap && player.trackPos == pos) {
                        replay = p;
                        break;
                    }
                }
                if (replay > scriptPointer) scriptPointer = replay;
            }
            // Runs records until opcode 9 or until a record clears scriptAdvancing. Opcode 2 loads the
            // speaker ids, opcode 8 sets the line duration, where zero turns auto-advance off.
            while (scriptPointer < scriptCode.length && scriptAdvancing && (currentOpcode = scriptCode[scriptPointer + 1]) != 9) {
                switch(currentOpcode) {
                    case 2: 
                        speakerIds = new short[scriptCode[scriptPointer] - 1];
                        System.arraycopy(scriptCode, scriptPointer + 2, speakerIds, 0, scriptCode[scriptPointer] - 1);
                        break;
                    case 3: 
                        // Opcode 3 shows one line: it starts the countdown from the opcode 8
                        // duration, picks the text and the name entry, and stops the loop.
                        lineTimeLeft = lineDuration;
                        lineTextId = scriptCode[scriptPointer + 4];
                        short id = speakerIds[scriptCode[scriptPointer + 2]];
                        speakerNameId = speakerRecords[id << 2];
                        scriptAdvancing = false;
                        break;
                    case 8: 
                        lineTimeLeft = scriptCode[scriptPointer + 2];
                        lineDuration = scriptCode[scriptPointer + 2];
                        if (lineTimeLeft == 0L) {
                            autoAdvance = false;
                            break;
                        }
                        autoAdvance = true;
                        break;
                    default: 
                        break;
                }
                // The pointer advances only while execution continues, so a shown line keeps
                // scriptPointer on its own record.
                if (scriptAdvancing) scriptPointer += scriptCode[scriptPointer] + 1;
            }
        }
        // The dialog is drawn only while a line is counting down and fullRepaint is set; the second
        // speaker is drawn at the right edge only when it differs from the first.
        if (lineTimeLeft >= 0L && fullRepaint) {
            int fontW = sprites[43].frameWidth(10);
            drawMenuBackground(false);
            int portraitHeight = sprites[43].frameHeight(speakerIds[0]);
            sprites[43].draw(graphics, speakerIds[0], 10, 110 - portraitHeight - 5, 0);
            if (speakerIds[0] != speakerIds[1]) {
                portraitHeight = sprites[43].frameHeight(speakerIds[1]);
                sprites[43].draw(graphics, speakerIds[1], 166, 110 - portraitHeight - 5, 1);
            }
            drawPanel(0, 95, 176, 110, 0);
            fonts[0].setPalette(0);
            drawFontText(speakerNameId, 0, 88, 105, 3);
            fonts[0].setPalette(0);
            drawSoftKeys(SoundBank.getText(157), SoundBank.getText(158));
            String wrappedString = wrapString(SoundBank.getText(lineTextId), 0, fontW);
            // With more than seven lines the text is drawn in a scrolling box, otherwise as one
            // centered block.
            if (lineCount > 7) drawScrollingText(wrappedString, 9, 112, 83, 158); else drawTextWidth(wrappedString, 0, 88, 160, 3);
        }
    }

    /**
     * Installs the script for a stage and script layer and resets the interpreter so no line is shown.
     * Head scripts are indexed stage times 4 plus selectedRace.
     */
    private static void loadScript(int stageIndex, int layer, boolean isHeads) {
        short[] code;
        if (!isHeads) {
            code = finalRaceScripts[stageIndex][layer];
        } else {
            int idx = (stageIndex << 2) + selectedRace;
            code = raceScripts[idx][layer];
        }
        scriptCode = code;
        scriptLayer = layer;
        scriptPointer = 0;
        currentOpcode = 0;
        scriptFinished = false;
        scriptAdvancing = true;
        lineTimeLeft = -1L;
        lineDuration = 0L;
        autoAdvance = false;
        if (!customRace) careerRace = true; else careerRace = false;
        // The mode is the lowest set bit of stat 7, and stats 12 to 15 give the checkpoint times.
        gameMode = lowestSetBit(getStageValue(stageIndex, selectedRace, 7, isHeads));
        checkpointTimes[0] = getStageValue(stageIndex, selectedRace, 12, isHeads);
        checkpointTimes[1] = getStageValue(stageIndex, selectedRace, 13, isHeads);
        checkpointTimes[2] = getStageValue(stageIndex, selectedRace, 14, isHeads);
        checkpointTimes[3] = getStageValue(stageIndex, selectedRace, 15, isHeads);
        // Timed modes store seconds and are scaled to milliseconds, so 45 becomes 45000; mode 7
        // scales only the fourth time.
        if (gameMode == 2 || gameMode == 3 || gameMode == 5) {
            checkpointTimes[0] *= 1000;
            checkpointTimes[1] *= 1000;
            checkpointTimes[2] *= 1000;
        }
        if (gameMode == 3 || gameMode == 2 || gameMode == 5 || gameMode == 7) checkpointTimes[3] *= 1000;
        rivalCount = getStageValue(stageIndex, selectedRace, 10, isHeads);
        // The value is discarded; for body stages the call still writes raceRecord.
        getStageValue(stageIndex, selectedRace, 8, isHeads);
        lapCount = getStageValue(stageIndex, selectedRace, 4, isHeads);
        if (tutorialRace || gameMode == 5) lapCount = 100;
    }

    /**
     * Body stages use i directly; head stages combine both indexes as i times 4 plus j.
     */
    private static void selectStage(int i, int j, boolean flag) {
        if (!flag) raceRecord = i; else raceRecord = (i << 2) + j;
    }

    /**
     * Reading a body stat also records that stage as raceRecord.
     */
    private static int getStageValue(int stage, int type, int stat, boolean isHeads) {
        if (!isHeads) {
            raceRecord = stage;
            return getStatValue(stage, stat);
        }
        return getItemStat((stage << 2) + type, stat);
    }

    /**
     * No script counts as done. The back key aborts: it hides the line, marks the script finished
     * and requests a menu repaint through redrawPending.
     */
    private static boolean isScriptDone() {
        if (scriptCode == null) return true;
        if (keyBuffer[19] < 0) {
            lineTimeLeft = -1L;
            scriptFinished = true;
            redrawPending = true;
            return true;
        }
        return scriptFinished;
    }

    /**
     * Returns true when the line on screen should be dismissed, either by a key while auto-advance
     * is off or by the countdown running out.
     */
    private static boolean checkScriptInterrupt() {
        if (scriptCode == null) return false;
        if ((keyBuffer[19] < 0 || keyBuffer[15] < 0 || keyBuffer[18] < 0 || keyBuffer[6] < 0 || keyBuffer[18] < 0) && !autoAdvance) {
            fullRepaint = true;
            textScrollDelay = 0;
            textScrollY = 0;
            // On the last record a key finishes the script; otherwise, while a line is shown, the
            // key hides it and resumes execution.
            if (scriptPointer + scriptCode[scriptPointer] + 1 > scriptCode.length - 1) {
                scriptFinished = true;
                scriptAdvancing = true;
                lineTimeLeft = -1L;
            } else if (currentOpcode == 3) {
                lineTimeLeft = -1L;
                scriptAdvancing = true;
                return true;
            }
        }
        if (autoAdvance && lineTimeLeft < 0L) {
            scriptAdvancing = true;
            lineTimeLeft = -1L;
            fullRepaint = true;
            textScrollDelay = 0;
            textScrollY = 0;
            return true;
        }
        // Counts down by the frame time only while a line is shown with auto-advance on.
        if (autoAdvance && currentOpcode == 3) lineTimeLeft -= frameDelta;
        return false;
    }

    /**
     * Any read failure, including end of data, becomes -1; readSafeLength and readSafeValue follow
     * the same rule.
     */
    private static int readSafeByte() {
        try {
            return SoundBank.readUnsignedByte();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readSafeLength() {
        try {
            return SoundBank.readUnsignedByte();
        } catch (Exception e) {
            return -1;
        }
    }

    private static int readSafeValue() {
        try {
            return SoundBank.readUnsignedShort();
        } catch (Exception e) {
            return -1;
        }
    }

    // Interprets the low byte as a two's complement value.
    private static int readSignedByte() {
        // 0xF0 gives -((0x0F)+1) = -16 and 0x05 stays 5; a failed read of -1 yields -1.
        int flipped;
        if (((flipped = readSafeByte()) & 0x80) >> 7 == 1) flipped = -((~flipped & 0x7f) + 1); else flipped &= 0x7f;
        return flipped;
    }

    /**
     * Fills five rows with a random pair from SoundBank.randomRange, using the bounds 0 to 2048 and
     * 0 to 50.
     */
    private static void initRandomTable() {
        for (int i = 0; i < 5; i++) {
            speedLines[i][0] = SoundBank.randomRange(0, 2048);
            speedLines[i][1] = SoundBank.randomRange(0, 50);
        }
    }

    /**
     * Scales by 3.6 with metricUnits or by 2.237 otherwise, then divides by 4096 through the shift:
     * 4096 maps to 3 or 2. Inputs should stay below about 960000 in magnitude so the product fits
     * in an int.
     */
    static final int toDisplaySpeed(int value) {
        if (value == 0) return 0;
        int result;
        if (metricUnits) result = value * 36 / 10 >> 12; else result = value * 2237 / 1000 >> 12;
        return result;
    }
}
