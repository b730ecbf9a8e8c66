/*
 * Holds the game's shared state as static fields of a full-screen MIDP Canvas, and fills its fixed
 * lookup tables once when the class is loaded. Class initialization runs before the constructor
 * and before any static method is called. The constructor allocates the key buffers, calls
 * setState(1) and then resets the pending action fields. showNotify raises three flags whenever
 * the platform puts the canvas back on screen. startGame marks the game ready, clears input and,
 * when DataReader reports data, either resets or loads its slots before flushing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so the constructor, the platform callbacks and the static startGame all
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
    private static int[] subMenuIds;
    private static int[] optionIds;
    private static int[] confirmIds;
    private static int[] itemTextIds;
    private static int[] itemIconIds;
    private static int[][] screenLayouts;
    private static byte[][] layoutFlags;
    private static int[][] itemDefs;
    private static int[][] itemParams;
    private static int[][] trackDefs;
    /**
     * Set in the static block to the row count of trackDefs, which is 10, and then used as the
     * size of counters, so it must be assigned before counters is allocated.
     */
    private static int cursorIndex;
    private static int[][][] stageGoals;
    static int[][] carDefs;
    /**
     * Final and assigned once in the static block from the row count of carDefs, giving 7. Both
     * carUpgrades and the starting value of selectedCar depend on it.
     */
    static final int carCount;
    /**
     * Final table of 11 rows with 7 ints each, assigned in the same expression that sets
     * slotCount.
     */
    static final int[][] upgradeDefs;
    /**
     * Equals the row count of upgradeDefs, 11, and sizes both upgradeLevels and the outer
     * dimension of upgradeGrid.
     */
    private static int slotCount;
    private static int[][] rankDefs;
    private static byte[][] rankFlags;
    private static int[] themeColors;
    private static int[] stepSizes;
    private static boolean arrowsHidden;
    private static int lastKey;
    private static boolean needsRedraw;
    static Graphics graphics;
    private static long lastFrameTime;
    /**
     * Allocated with 20 entries in the constructor, like prevKeyBuffer, so both stay null until a
     * GameCanvas has been built.
     */
    static byte[] keyBuffer;
    private static byte[] prevKeyBuffer;
    private static byte[] keyFlags;
    static boolean ready;
    private static long pauseTime;
    private static boolean busy;
    static int tickCount;
    static int frameDelta;
    private static long bonusTimer3;
    static long elapsedTime;
    static int screenId;
    private static int lastAction;
    private static int nextState;
    private static int confirmPending;
    private static byte currentLevel2;
    static boolean cheatOn;
    private static boolean firstFrame;
    private static boolean exiting;
    private static boolean repaintAll;
    private static boolean paused;
    private static int fadeStep;
    private static Graphics backBuffer;
    private static Image backgroundImage;
    private static boolean dirty2;
    private static boolean canLeave;
    private static Graphics overlayGraphics;
    private static int difficulty2;
    private static int rowCursor;
    private static int fadeProgress;
    private static Image buttonImage;
    private static Image iconImage;
    private static Sprite dialogBox;
    private static Sprite menuLayer;
    private static Sprite[] iconSprites;
    private static byte[] byteFlags;
    private static boolean initialized;
    private static int[] loadSteps;
    private static boolean animating;
    private static boolean allowInput;
    private static boolean[] dirty;
    private static int[] menuCursors;
    private static int menuTop;
    private static int menuBottom;
    static byte[] settings;
    static int optionValue;
    static int[] checkpointTimes;
    private static boolean isBonusRound;
    static boolean connected;
    static int[] statValues;
    private static String statusText;
    private static String appVersion;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static boolean hasUpdate;
    private static int lineHeight;
    private static int[] glyphWidths;
    private static int[] glyphOffsets;
    private static byte[] saveData;
    private static int[][] dataRowsA;
    private static byte[][] dataRowsB;
    private static byte[][][] costTable;
    private static byte[] levelFlags;
    private static int[] hitPoints;
    private static int[] colLimits;
    private static byte[][] levelData;
    private static byte[] equipped;
    private static int[][] rowLimits;
    private static int[][] colorGroups;
    private static byte[] fileBytes;
    private static short[][] frameBounds;
    private static int[] scoreValues;
    private static byte cursor;
    private static int menuIndex;
    private static int bonusTimer;
    private static boolean soundMuted;
    private static boolean subPanelOpen2;
    private static byte activeTab;
    private static int[] bestScores;
    private static boolean hasBonus;
    private static boolean isPurchase;
    static boolean soundEnabled;
    private static boolean adsDisabled;
    private static int tabCount;
    private static int cursorCol;
    private static int cursorRow;
    private static int[] counts;
    private static byte[][] bonusLevels;
    private static byte[][][] bonusGrid;
    private static byte[] boundaryFlags;
    private static int[][] bestScores2;
    private static int coins;
    private static int coinsShown;
    private static int comboCount;
    static int gridStartX;
    static int energy;
    static int maxEnergy;
    private static int ammo;
    private static int cooldownB;
    private static long elapsedMillis2;
    static int stateFlags;
    private static int speedCurrent;
    private static int powerLevel;
    private static int bulletCount;
    private static int enemyCount;
    private static int cameraZoom;
    private static int baseAngle;
    static Sprite[] sprites;
    private static int[] buttonIdsA;
    private static byte[][] bitmapRows;
    private static Image[][] iconGrid;
    private static int iconCount;
    private static int[] buttonIdsB;
    private static int[] buttonIdsC;
    private static boolean[] buttonEnabled;
    private static int distanceTravel;
    private static int brakeTimer;
    private static int hitCount;
    static int selectedSlot;
    private static Sprite[] buttons;
    static Sprite focusLayer;
    private static int kills;
    private static int boostTimer;
    private static boolean introDone;
    private static short[] charMap;
    private static short[][] ammoTable;
    private static byte[] byteBufferB;
    private static String[] labelTexts;
    private static Sprite bonusSprite;
    private static int stage;
    private static int fadeCounter;
    static int cameraY;
    private static int cameraX;
    static int cameraOffset;
    private static int expGain;
    private static int engineAngle;
    private static int dropCount;
    static int cameraX3;
    private static int heightValue;
    private static int bgTick;
    static int spinAngle;
    static int spinSpeed;
    static int tiltAngle;
    static int horizonY;
    private static int blinkTimer;
    private static int flashTimer;
    private static int[] hitFrames;
    private static int[] missFrames;
    private static Image backdropImage;
    private static Sprite hud;
    private static int dialogX;
    private static int baseY;
    private static int dialogCols;
    private static int baseX;
    private static int cameraZ;
    private static int cellHeight;
    private static int borderColor;
    private static int gridTop;
    private static int fogColor;
    private static int fogStart;
    private static Image[] frameImages;
    private static int frameIndex;
    private static int frameDelay;
    static int carWidth;
    static int hudY;
    private static int hudColor;
    private static int hudAltColor;
    private static int backgroundColor;
    private static int fillColor;
    static byte roadType;
    private static short[] frameWidths;
    static int roadLength;
    static int segmentCount;
    static int segmentIndex;
    static int segmentOffset;
    static int segmentPosition;
    static int[] segmentCurves;
    static int[] segmentHills;
    static byte[] mapData;
    static int bestTime;
    static boolean hasExtendedSprites;
    static int frameIndex2;
    private static int dirtyCount;
    private static byte[] compressedData;
    private static short[][][] spriteFrames;
    static short[][] spriteRects;
    private static int pointCount;
    private static int[] indexBuffer;
    private static int[][] edgeTable;
    private static byte[] byteBufferC;
    static short[][] trackPoints;
    static short[][] trackWidths;
    static int[] pointX;
    static int[] pointY;
    private static int frameTileCount;
    static byte[] tileTypes;
    static short[] shortsA;
    static short[] shortsB;
    static byte[] extraData;
    private static int[] posX;
    static int[] posY;
    static int[] posZ;
    static int[] speed;
    static int[] accel;
    static int[] angleTable;
    static int[] laneTable;
    private static int[] cosTable;
    private static int[] sinTable;
    private static int[] heightTable;
    private static int[] offsetX;
    private static short[] frontSpriteCounts;
    private static Entity[][] frontSprites;
    private static short[] backSpriteCounts;
    private static Entity[][] backSprites;
    private static int clipBottom;
    static int[] indexTable;
    private static int[] layerOrderB;
    static int[] layerOrderC;
    private static int animCount;
    private static int paletteSize;
    private static int shadeLevel;
    private static int fadeLevel;
    private static int paletteLength;
    private static int[] cellOffsets;
    private static short[] cellIdsA;
    private static short[] cellIdsB;
    private static int colorA;
    private static int colorB;
    private static int colorC;
    private static int colCount;
    private static int offsetY;
    private static int offsetX2;
    private static int colorD;
    private static int colorE;
    private static int[] speedTable;
    private static int[] camYTable;
    private static int[] camZTable;
    private static int bannerY;
    private static int bannerX;
    static Entity player;
    static Entity enemyObj;
    static boolean hasPrimary;
    static int cameraHeight;
    static Entity bulletSprite;
    static int secondaryCount;
    static Entity camera;
    static Entity companionSprite;
    static Entity bossSprite;
    private static Entity bossSprite2;
    static Entity[] actors;
    static int goldAmount;
    static int distance;
    private static String message;
    private static int inputCursor;
    static long startTime;
    static int[] counters;
    private static boolean dirtyFlag;
    static int bonus;
    private static int hitCount2;
    private static int hintLevel;
    private static boolean isWaiting;
    private static int coinCount;
    private static int cooldown;
    static boolean debugMode;
    private static int countdown;
    private static int bonusPoints;
    static int finishDistance;
    private static boolean bossSpawned;
    private static int[][] gridCells;
    private static int hitCount3;
    private static int animFrame2;
    private static boolean blinkPhase;
    private static int comboCount2;
    static int frameCounter;
    static boolean driftActive;
    private static boolean lockInput;
    private static boolean autoRepeat;
    private static int[] damageTable;
    private static int dragOffset;
    private static boolean isActive;
    private static boolean gameOver;
    private static boolean hasRecord;
    static boolean demoMode;
    static int levelTimer;
    private static boolean bossAlive;
    private static long pauseStart;
    private static boolean isFirstRun;
    private static int resumeDelay;
    private static boolean menuChanged;
    private static int[] bonusPercent;
    private static int[] keyState;
    private static int lastMouseX;
    private static int lastMouseY;
    private static int dragStartX;
    private static int lineCount;
    /**
     * Final, 16 strictly ascending values assigned in the static block, from 5 up to 50000.
     */
    static final int[] priceSteps;
    private static int pageCount;
    private static int boostTimer2;
    private static int crashTimer;
    private static int bonusCounter;
    private static int[] charCodes;
    public static int difficulty;
    private static boolean[] tileBlocked;
    private static int focusX;
    private static int focusY;
    private static int anchorX;
    private static int anchorY;
    private static int cursorBlink;
    private static int cursorFrame;
    private static int screenOffsetX;
    private static int screenOffsetY;
    private static int[] animOffsets;
    private static int[][] pathNodes;
    private static boolean exitRequested;
    private static int scrollPixels;
    private static int[] markers;
    private static int bonusTotal;
    private static boolean checkoutOpen;
    private static int scrollOffset;
    private static boolean isLocked;
    private static int inputX;
    private static int inputY;
    private static int inputDelta;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean inCombat;
    private static int arrowState;
    private static int[] levelThresholds;
    private static int[][] bonusValues;
    private static int[][] baseValues;
    private static int[][] stepValues;
    private static int[][] costTable3;
    private static int[] rankTable;
    private static byte[][] carUpgrades;
    private static byte[] upgradeLevels;
    private static byte[][][] upgradeGrid;
    private static int[][] lapTimes;
    private static int currentStage;
    private static int cursorCol2;
    private static int lineCount2;
    private static int scriptOpcode;
    private static int[][] loopStack;
    private static boolean scriptRunning;
    private static short[] scriptCodes;
    private static short[] scriptArgsA;
    private static short[] scriptArgsB;
    private static short[] scriptArgsC;
    private static short[] scriptArgsD;
    private static short[][] scriptTables;
    private static short[][][] scriptPages;
    private static short[] eventCodes;
    private static short[][] eventTables;
    private static short[][][] eventPages;
    private static int scriptPos;
    private static int scriptLength;
    private static int selectedCar;
    private static int selectedTrack;
    private static int scriptTimer;
    private static short[] dialogIds;
    private static int dialogIndex;
    private static int dialogAnim;
    private static boolean scriptFinished;
    private static short[] jumpTable;
    private static boolean fogEnabled;
    private static long lastSaveMillis;
    private static long lastLoadMillis;
    private static boolean audioReady;
    private static boolean completed;

    static {
        int[] extraMenuIds = new int[] { 123, 124, 125, 130, 126, 134, 127 };
        int[] extraMenuIdsAlt = new int[] { 123, 124, 125, 126, 134, 335, 127 };
        // subMenuIds, optionIds and confirmIds are plain id lists of 6, 7 and 3 entries that are
        // read by position.
        subMenuIds = new int[] { 17, 16, 26, 127, 128, 27 };
        optionIds = new int[] { 5, 4, 9, 7, 6, 10, 11 };
        confirmIds = new int[] { 14, 13, 18 };
        // itemTextIds and itemIconIds both hold 15 entries, so the same index is valid in either
        // array.
        itemTextIds = new int[] { 268, 269, 270, 271, 272, 273, 274, 275, 277, 283, 281, 279, 285, 287, 289 };
        itemIconIds = new int[] { 24, 25, 26, 27, 28, 29, 30, 31, 33, 39, 41, 37, 35, 43, 45 };
        // 32 rows of unequal length, from 1 to 11 entries each. Several rows contain -1, so any
        // code that walks a row must cope with that value as well as with rows that have only a
        // first element.
        screenLayouts = new int[][] {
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
        int[] coinRewards = new int[] { 5000, 10000, 25000 };
        // Seven rows of five bytes, each value between 0 and 5.
        layoutFlags = new byte[][] {
            { 0, 0, 3, 0, 0 },
            { 2, 1, 1, 1, 1 },
            { 4, 5, 4, 5, 1 },
            { 0, 3, 4, 5, 0 },
            { 5, 1, 2, 3, 3 },
            { 0, 0, 0, 0, 0 },
            { 4, 1, 3, 0, 0 }
        };
        // Eight rows of three ints. Every value in the third column (275 to 289) also appears in
        // itemTextIds.
        itemDefs = new int[][] {
            { 189, 10, 275 },
            { 190, 8, 277 },
            { 193, 5, 279 },
            { 191, 7, 281 },
            { 194, 11, 283 },
            { 195, 61, 285 },
            { 196, 63, 287 },
            { 197, 62, 289 }
        };
        // Eight rows of four ints, the same row count as itemDefs, so a row index that is valid
        // for one table is valid for the other.
        itemParams = new int[][] {
            { 0, 0, 0, 0 },
            { 4, 5, 6, 180 },
            { 10000, 15000, 20000, 100000 },
            { 140000, 145000, 155000, 0 },
            { 0, 0, 0, 0 },
            { 30000, 60000, 120000, 0 },
            { 0, 0, 0, 0 },
            { 10, 8, 6, 180000 }
        };
        // trackDefs has 10 rows; the last repeats the first, {0, 531, 114}. In every row the
        // second column is exactly 417 more than the third, for example 528 − 111 = 417. Assigning
        // cursorIndex from the table's length here, ahead of the counters allocation further down,
        // keeps the two sizes in step.
        cursorIndex = (trackDefs = new int[][] {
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
        // carCount becomes 7, the number of rows. The third column is -1 in every row.
        carCount = (carDefs = new int[][] {
            { 3, 175, -1, 167, 3 },
            { 1, 173, -1, 168, 6 },
            { 4, 176, -1, 169, 4 },
            { 0, 172, -1, 170, 5 },
            { 0, 178, -1, 170, 5 },
            { 5, 180, -1, 542, 4 },
            { 2, 174, -1, 543, 7 }
        }).length;
        // slotCount becomes 11. In every row the second column is 0 and the third column equals 30
        // plus the first; for example, the row that starts with 8 has 38. The first column uses
        // each value from 0 to 10 exactly once.
        slotCount = (upgradeDefs = new int[][] {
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
        // Seven rows of five bytes, the same shape as layoutFlags, with values between 0 and 8.
        rankFlags = new byte[][] {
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
        stepSizes = new int[] { 8, 10, 2, 4, 4, 10, 8, 2, 16 };
        // Most of the resets in this run match the JVM defaults for their types. The exceptions
        // are dirty2, autoRepeat and isActive, which start as true, and cursorCol, which starts at
        // -1.
        graphics = null;
        ready = false;
        busy = false;
        tickCount = 0;
        frameDelta = 0;
        bonusTimer3 = 0L;
        elapsedTime = 0L;
        dirty2 = true;
        canLeave = false;
        overlayGraphics = null;
        rowCursor = 0;
        // Fixed at five slots and never resized here.
        checkpointTimes = new int[5];
        soundMuted = false;
        subPanelOpen2 = false;
        activeTab = 0;
        // Starts at -1 rather than 0, so a fresh state can be told apart from a cursor sitting on
        // the first column.
        cursorCol = -1;
        boundaryFlags = new byte[2];
        labelTexts = new String[2];
        // One counter per trackDefs row (10), sized through cursorIndex. This allocation only
        // works because cursorIndex was assigned earlier in this block.
        counters = new int[cursorIndex];
        dirtyFlag = false;
        bonus = 0;
        isWaiting = false;
        // Five pairs of ints, all starting at zero.
        gridCells = new int[5][2];
        hitCount3 = 0;
        comboCount2 = 0;
        lockInput = false;
        autoRepeat = true;
        // A permutation of 0 to 9: each value appears exactly once, so any index from 0 to 9 maps
        // to a distinct index in the same range.
        damageTable = new int[] { 0, 5, 8, 3, 4, 7, 1, 2, 6, 9 };
        isActive = true;
        gameOver = false;
        hasRecord = false;
        demoMode = false;
        levelTimer = 0;
        bossAlive = false;
        isFirstRun = false;
        menuChanged = false;
        // 54 ints, all starting at zero.
        keyState = new int[54];
        priceSteps = new int[] { 5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000 };
        bonusCounter = 0;
        // Unicode code points of the characters the bitmap font can draw
        charCodes = new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60, 62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 176, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225, 194, 226, 195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236, 205, 237, 206, 238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249, 218, 250, 219, 251, 220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280, 281, 262, 263, 321, 322, 323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283, 327, 328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076, 1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052, 1084, 1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092, 1061, 1093, 1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069, 1101, 1070, 1102, 1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211 };
        difficulty = 0;
        tileBlocked = null;
        screenOffsetX = 0;
        screenOffsetY = 0;
        // 27 values, which read as nine groups of three; every third value from the second onward
        // is -20 or -24.
        animOffsets = new int[] { -15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15 };
        // Eight rows of ascending indices, with values from 0 to 8.
        pathNodes = new int[][] {
            { 2, 5, 7, 8 },
            { 3, 4 },
            { 0, 6 },
            { 5, 8 },
            { 1, 2 },
            { 0, 8 },
            { 4, 5, 7, 8 },
            { 0, 1, 2, 3, 6 }
        };
        exitRequested = false;
        // Sized from MenuData.entries, so this line triggers MenuData's own class initialization,
        // and that class's table must already be filled by the time GameCanvas finishes loading.
        markers = new int[MenuData.entries.length];
        bonusTotal = 0;
        checkoutOpen = false;
        isLocked = false;
        mapOffsetX = 0;
        mapOffsetY = 0;
        mapWidth = 0;
        mapHeight = 0;
        inCombat = false;
        arrowState = 0;
        // 30 strictly ascending values from 0 to 2000. Each value in costTable3 is taken from this
        // list.
        levelThresholds = new int[] { 0, 10, 30, 50, 60, 100, 125, 140, 190, 220, 240, 300, 330, 360, 420, 440, 500, 530, 560, 620, 700, 730, 800, 900, 1000, 1200, 1400, 1600, 1800, 2000 };
        int[] levelSteps = new int[] { 5, 10, 16, 22, 30 };
        // Ten rows, the same count as trackDefs. Each row of three values is descending, and rows
        // 5 to 9 are identical.
        bonusValues = new int[][] {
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
        // Same shape as bonusValues, with ten descending triples; rows 5 to 9 are identical here
        // too.
        baseValues = new int[][] {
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
        stepValues = new int[][] {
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
        costTable3 = new int[][] {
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
        // Eleven entries, the same as the row count of upgradeDefs, with values that never
        // decrease from 0 to 6.
        rankTable = new int[] { 0, 0, 0, 0, 1, 1, 2, 4, 5, 6, 6 };
        // Depends on carCount (7), which was assigned above, giving a 7 by 5 byte grid.
        carUpgrades = new byte[carCount][5];
        // upgradeLevels and upgradeGrid are sized from slotCount (11), so these lines must stay
        // after the upgradeDefs assignment.
        upgradeLevels = new byte[slotCount];
        upgradeGrid = new byte[slotCount][8][4];
        scriptPos = 0;
        scriptLength = 0;
        // Starts at carCount, one past the last carDefs row index (0 to 6), so it points at no car
        // until something assigns it.
        selectedCar = carCount;
        // The -1 starting values for selectedTrack, dialogIndex and dialogAnim mark them as
        // holding no selection yet, since -1 is never a valid array index.
        selectedTrack = -1;
        scriptTimer = 0;
        dialogIndex = -1;
        dialogAnim = -1;
    }

    /**
     * Package-private constructor that builds the input buffers, sets the starting state and fixes
     * the action fields before switching the canvas to full-screen mode. Because all the fields it
     * touches are static, building a second instance replaces the key buffers and resets these
     * fields again.
     */
    GameCanvas() {
        // keyBuffer and prevKeyBuffer have the same length, 20, so a position in one always
        // matches the same position in the other.
        keyBuffer = new byte[20];
        prevKeyBuffer = new byte[20];
        // These assignments run after setState(1), so lastAction, nextState and confirmPending end
        // up at -1, and currentLevel2 at 0, whatever that call left in them.
        setState(1);
        lastAction = -1;
        nextState = -1;
        confirmPending = -1;
        currentLevel2 = 0;
        // This is the only place in the shown code where cheatOn is set, and every new instance
        // turns it back on.
        cheatOn = true;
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
     * The platform calls this each time the canvas becomes visible again. Setting dirty2, isActive
     * and repaintAll together lets later code treat the screen contents as stale after being
     * covered.
     */
    public final void showNotify() {
        dirty2 = true;
        isActive = true;
        repaintAll = true;
    }

    /**
     * Marks the game ready, resets input state and then prepares DataReader's slots. Because any
     * exception from the DataReader calls is caught and dropped, this method always returns
     * normally, with ready already true.
     */
    static void startGame() {
        ready = true;
        // lastKey is set to 2 before clearKeys runs, so whatever clearKeys does to the key state,
        // lastKey starts from 2.
        lastKey = 2;
        clearKeys();

        // When DataReader.hasData() returns false, none of the slot calls run and no flush
        // happens.
        try {
            if (DataReader.hasData()) {
                // Branches on the first slot value. For example, a value of 5 is below 8, so
                // resetSlots runs; a value of 8 or more goes to loadSlots.
                if (DataReader.slots[0] < 8) {
                    DataReader.resetSlots();
                } else {
                    DataReader.loadSlots();
                }
                // Runs after either branch, so a reset and a load both end with a flush before
                // startGame returns.
                DataReader.flush();
            }
        } catch (Exception e) {
        }
    }

}
