/*
 * Reads one track's description from a packed resource into static fields shared across the
 * canvas: colours, layout metrics, column geometry, scenery objects, animations, effects,
 * decorations and per-segment curve, pitch, flags, tiles and heights. loadTrack has to run before
 * loadObjectSprites, which walks the objectSprites and objectShadows arrays it builds and writes
 * into cache slots it sizes. A pass of loadObjectSprites without load only marks the needed sprite
 * ids; a pass with load caches each object's sprite and then clears it from the shared sprites
 * table. blendColor mixes two colours, and createSprite and loadSprite build Sprite instances from
 * resource entries, optionally decoding every frame up front.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static boolean active;
    /**
     * When customRace is false, element 1 selects the track that loadTrack checks for value 6;
     * otherwise customTrack is used for that check.
     */
    static byte[] raceSetup;
    static int gameMode;
    private static boolean customRace;
    private static int customTrack;
    private static byte[] scratch;
    /**
     * Indexed by sprite id; loadSprite replaces entries and loadObjectSprites with load set clears
     * them.
     */
    static Sprite[] sprites;
    private static byte[][] spriteData;
    /**
     * Sized objectCount + 11 by loadTrack, so object obj can use slot obj + 11 without colliding
     * with the first eleven slots.
     */
    private static Image[][] spriteImages;
    private static int[] layoutMetrics;
    private static int headerOffset;
    private static int headerHeight;
    private static int backgroundColor;
    private static int panelColor;
    private static int panelBorderColor;
    private static int panelShadowColor;
    private static int panelWidth;
    private static int textColor;
    private static int textShadowColor;
    static int areaWidth;
    static int areaHeight;
    private static int highlightColor;
    private static int highlightBorderColor;
    private static int selectedColor;
    private static int selectedBorderColor;
    static byte columnCount;
    static int columnWidth;
    static int columnOrigin;
    static int visibleColumns;
    /**
     * Bit n set means column n counts toward visibleColumns; only the low four bits are kept.
     */
    static int columnMask;
    static int segmentCount;
    /**
     * Angles are scaled so that 360 degrees maps to 2048 units; see the decode in loadTrack.
     */
    static int[] segmentCurve;
    static int[] segmentPitch;
    static byte[] segmentFlags;
    static boolean standardMode;
    static int sceneryCursor;
    private static int animationCount;
    private static byte[] animationStepCounts;
    private static short[][][] animationSteps;
    static short[][] animationPoints;
    private static int effectCount;
    private static int[] effectIds;
    private static int[][] effectColors;
    private static byte[] effectTypes;
    static short[][] objectSprites;
    static short[][] objectShadows;
    static int[] objectX;
    static int[] objectY;
    private static int decorationCount;
    static byte[] decorationObjects;
    static short[] decorationOffsets;
    /**
     * Holds the chosen variant's tiles, and any zero entry is filled from the base list while
     * loading; tiles with top nibble 4 index decorationObjects through their low 11 bits.
     */
    static short[] segmentTiles;
    static byte[] segmentHeights;
    private static int fogDistance;
    private static int fogStart;
    private static int fogStep;
    private static int fogLevels;
    private static int stripeCount;
    private static int[] stripeColors;
    private static short[] stripeStarts;
    private static short[] stripeEnds;
    private static int roadColor;
    private static int roadEdgeColor;
    private static int laneColor;
    private static int laneLength;
    private static int laneSpacing;
    private static int laneWidth;
    private static int kerbColor;
    private static int kerbAltColor;
    private static int[] cameraDistances;
    private static int[] cameraHeights;
    private static int[] cameraTilts;
    public static int stage;
    /**
     * Indexed by sprite id and set by loadObjectSprites(false); it must already be allocated, with
     * room for every sprite and shadow id, before that call.
     */
    private static boolean[] spriteNeeded;

    /**
     * Reads the track description from resource "/2": tile list of the chosen variant,
     * layout metrics, colours (stored as RGB byte triples), objects, animations,
     * effects, decorations and the per-segment geometry.
     */
    private static void loadTrack(int trackIndex, int variant) {
        try {
            ResourceReader.open("/2");
            // Each track is a separate record located by its index; every read after this line
            // follows a fixed order, so adding or removing a read shifts all later fields.
            ResourceReader.seek(trackIndex);
            int variantCount = ResourceReader.readByte();
            // Every variant is parsed so the reader stays aligned, but only the tiles of the
            // requested variant are stored; if variant is not below variantCount, segmentTiles
            // keeps its previous array.
            for (int v = 0; v < variantCount; v++) {
                // A count byte is followed by count groups of five units, which are passed over
                // unread.
                ResourceReader.skip(ResourceReader.readByte() * 5);
                int tileCount = ResourceReader.readShort();
                if (v == variant) {
                    segmentTiles = new short[tileCount];
                    for (int t = 0; t < tileCount; t++) {
                        short tile = (short) ResourceReader.readShort();
                        segmentTiles[t] = tile;
                    }
                } else {
                    // Other variants' tiles are passed over with tileCount << 1, two units per
                    // tile.
                    ResourceReader.skip(tileCount << 1);
                }
            }
            (layoutMetrics = new int[7])[0] = ResourceReader.readByte();
            // Track 6 overrides the first metric with 12 no matter what the resource holds; the
            // read above still runs so the reader stays in step.
            if (!customRace && raceSetup[1] == 6 || customRace && customTrack == 6) {
                layoutMetrics[0] = 12;
            }
            layoutMetrics[1] = ResourceReader.readByte();
            // Unused reads like this one consume a field so the following values line up.
            ResourceReader.readByte();
            headerOffset = 0 + ResourceReader.readByte();
            ResourceReader.readByte();
            headerHeight = ResourceReader.readByte();
            // Each colour is three successive reads packed as red << 16 | green << 8 | blue with
            // alpha forced to 0xff; for example 0x20, 0x40, 0x60 gives 0xFF204060. The same
            // pattern repeats for every colour below.
            backgroundColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            panelColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            panelBorderColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            panelShadowColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            panelWidth = ResourceReader.readShort();
            layoutMetrics[2] = ResourceReader.readByte();
            layoutMetrics[3] = ResourceReader.readByte();
            // Same track 6 override as above, this time for metrics 2 and 3, applied after they
            // are read.
            if (!customRace && raceSetup[1] == 6 || customRace && customTrack == 6) {
                layoutMetrics[2] = 22;
                layoutMetrics[3] = 22;
            }
            layoutMetrics[4] = ResourceReader.readShort();
            layoutMetrics[5] = ResourceReader.readShort();
            layoutMetrics[6] = ResourceReader.readShort();
            textColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            textShadowColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            areaWidth = ResourceReader.readShort();
            areaHeight = ResourceReader.readShort();
            highlightColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            highlightBorderColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            // bits 4..6: number of columns, bits 0..3: mask of visible columns
            byte columnBits;
            // Example: a byte of 0x35 gives columnCount 3 and columnMask 5. A zero count makes the
            // division below throw, which ends loading through the catch block.
            columnCount = (byte) (((columnBits = (byte) ResourceReader.readByte()) & 0x70) >> 4);
            columnMask = (byte) (columnBits & 0xf);
            // Columns split twice areaWidth evenly and are centred on zero. With areaWidth 120 and
            // three columns, columnWidth is 240 / 3 = 80 and columnOrigin is -240 / 2 + 80 / 2 =
            // -80, so centres fall at -80, 0 and 80 when stepped by columnWidth.
            columnOrigin = -((columnWidth = (areaWidth << 1) / columnCount) * columnCount) / 2 + columnWidth / 2;
            visibleColumns = 0;
            // Counts the set bits of columnMask below columnCount; mask 5 with three columns gives
            // 2 visible columns.
            for (int column = 0; column < columnCount; column++) {
                if ((columnMask >> column & 1) == 1) {
                    visibleColumns++;
                }
            }
            selectedColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            selectedBorderColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            ResourceReader.readByte();
            roadColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            roadEdgeColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            ResourceReader.readByte();
            ResourceReader.readByte();
            ResourceReader.readByte();
            laneColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            laneLength = ResourceReader.readShort();
            laneSpacing = ResourceReader.readShort();
            laneWidth = ResourceReader.readShort();
            kerbColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            kerbAltColor = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
            fogDistance = ResourceReader.readShort();
            fogStart = ResourceReader.readByte();
            fogStep = ResourceReader.readByte();
            fogLevels = ResourceReader.readByte();
            // With no stripes the arrays are set to null, so arrays from an earlier track cannot
            // be mistaken for this one's.
            if ((stripeCount = ResourceReader.readByte()) != 0) {
                stripeColors = new int[stripeCount];
                stripeStarts = new short[stripeCount];
                stripeEnds = new short[stripeCount];
                for (int stripe = 0; stripe < stripeCount; stripe++) {
                    stripeColors[stripe] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
                    stripeStarts[stripe] = (short) ResourceReader.readShort();
                    stripeEnds[stripe] = (short) ResourceReader.readShort();
                }
            } else {
                stripeColors = null;
                stripeStarts = null;
                stripeEnds = null;
            }
            int objectCount;
            if ((objectCount = ResourceReader.readShort()) > 0) {
                objectX = new int[objectCount];
                objectY = new int[objectCount];
                objectSprites = new short[objectCount][];
                objectShadows = new short[objectCount][];
                for (int obj = 0; obj < objectCount; obj++) {
                    // 255 marks an absent value
                    int spriteRaw;
                    // All four sprite and shadow bytes are read for every object, present or not,
                    // to keep the record size fixed.
                    int spriteId = (spriteRaw = ResourceReader.readByte()) == 255 ? -1 : spriteRaw;
                    int paramRaw;
                    int spriteParam = (paramRaw = ResourceReader.readByte()) == 255 ? -1 : paramRaw;
                    int shadowRaw;
                    int shadowId = (shadowRaw = ResourceReader.readByte()) == 255 ? -1 : shadowRaw;
                    int shadowParamRaw;
                    int shadowParam = (shadowParamRaw = ResourceReader.readByte()) == 255 ? -1 : shadowParamRaw;
                    // A sprite entry exists only when both id and parameter are present; otherwise
                    // objectSprites[obj] stays null and loadObjectSprites skips the object.
                    if (spriteId >= 0 && spriteParam >= 0) {
                        objectSprites[obj] = new short[2];
                        objectSprites[obj][0] = (short) spriteId;
                        objectSprites[obj][1] = (short) spriteParam;
                    }
                    if (shadowId >= 0 && shadowParam >= 0) {
                        objectShadows[obj] = new short[3];
                        objectShadows[obj][0] = (short) shadowId;
                        objectShadows[obj][1] = (short) shadowParam;
                        // The third shadow value always starts at 0 here.
                        objectShadows[obj][2] = 0;
                    }
                    objectX[obj] = ResourceReader.readShort();
                    objectY[obj] = ResourceReader.readShort();
                }
            }
            if ((animationCount = ResourceReader.readShort()) > 0) {
                animationStepCounts = new byte[animationCount];
                animationSteps = new short[animationCount][][];
                animationPoints = new short[animationCount][];
                for (int anim = 0; anim < animationCount; anim++) {
                    int pointCount;
                    // Points are stored flat, two values per point, so pointCount 3 gives six
                    // shorts; a count of 0 leaves animationPoints[anim] null.
                    if ((pointCount = ResourceReader.readByte()) > 0) {
                        animationPoints[anim] = new short[pointCount << 1];
                        for (int p = 0; p < animationPoints[anim].length; p++) {
                            animationPoints[anim][p] = (short) ResourceReader.readShort();
                        }
                    }
                    animationStepCounts[anim] = (byte) ResourceReader.readByte();
                    animationSteps[anim] = new short[animationStepCounts[anim]][];
                    for (int step = 0; step < animationStepCounts[anim]; step++) {
                        // the step type decides how many values follow
                        byte stepType;
                        // Each row keeps the type at index 0 followed by its operands: type 0 has
                        // three byte-sized values, types 1 and 3 have four shorts, and type 2 has
                        // six shorts. Any other type reads nothing and leaves the row null.
                        if ((stepType = (byte) ResourceReader.readByte()) == 0) {
                            animationSteps[anim][step] = new short[4];
                            animationSteps[anim][step][0] = (short) stepType;
                            animationSteps[anim][step][1] = (short) ResourceReader.readByte();
                            animationSteps[anim][step][2] = (short) ResourceReader.readByte();
                            animationSteps[anim][step][3] = (short) ResourceReader.readByte();
                        } else if (stepType == 1) {
                            animationSteps[anim][step] = new short[5];
                            animationSteps[anim][step][0] = (short) stepType;
                            animationSteps[anim][step][1] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][2] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][3] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][4] = (short) ResourceReader.readShort();
                        } else if (stepType == 2) {
                            animationSteps[anim][step] = new short[7];
                            animationSteps[anim][step][0] = (short) stepType;
                            animationSteps[anim][step][1] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][2] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][3] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][4] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][5] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][6] = (short) ResourceReader.readShort();
                        } else if (stepType == 3) {
                            animationSteps[anim][step] = new short[5];
                            animationSteps[anim][step][0] = (short) stepType;
                            animationSteps[anim][step][1] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][2] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][3] = (short) ResourceReader.readShort();
                            animationSteps[anim][step][4] = (short) ResourceReader.readShort();
                        }
                    }
                }
            }
            if ((effectCount = ResourceReader.readShort()) > 0) {
                effectIds = new int[effectCount];
                effectTypes = new byte[effectCount];
                // Every effect carries exactly two colours, decoded with the same RGB packing as
                // above.
                effectColors = new int[effectCount][2];
                for (int effect = 0; effect < effectCount; effect++) {
                    effectIds[effect] = ResourceReader.readShort();
                    effectTypes[effect] = (byte) ResourceReader.readByte();
                    for (int color = 0; color < 2; color++) {
                        effectColors[effect][color] = 0xff000000 | ResourceReader.readByte() << 16 | (ResourceReader.readByte() & 0xff) << 8 | ResourceReader.readByte() & 0xff;
                    }
                }
            }
            if ((decorationCount = ResourceReader.readShort()) > 0) {
                decorationObjects = new byte[decorationCount];
                decorationOffsets = new short[decorationCount];
                for (int deco = 0; deco < decorationCount; deco++) {
                    decorationObjects[deco] = (byte) ResourceReader.readByte();
                    // The object byte is looked up later by tiles with top nibble 4, which index
                    // this table through their low 11 bits.
                    decorationOffsets[deco] = (short) ResourceReader.readShort();
                }
            }
            // Eight fresh two-element slots, all zero, are created on every track load.
            Race.slots = new int[8][];
            for (int slot = 0; slot < 8; slot++) {
                Race.slots[slot] = new int[2];
            }
            ResourceReader.readByte();
            // The segment count comes from the resource and sizes all per-segment arrays that
            // follow.
            segmentCurve = new int[segmentCount = ResourceReader.readShort()];
            segmentPitch = new int[segmentCount];
            segmentFlags = new byte[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                // packed: bits 11..15 curve, bits 6..10 pitch (signed 5-bit degrees), bits 0..5 flags
                int packed;
                int curve;
                // The 5-bit field is sign-extended: raw values 16 to 31 become -16 to -1.
                if ((curve = (packed = ResourceReader.readShort()) >> 11 & 0x1f) > 15) {
                    curve -= 32;
                }
                // Degrees are scaled to 2048 units per turn; for example raw 30 becomes -2 and (-2
                // << 11) / 360 truncates to -11, while 5 gives 10240 / 360 = 28.
                segmentCurve[seg] = (curve << 11) / 360;
                int pitch;
                if ((pitch = packed >> 6 & 0x1f) > 15) {
                    pitch -= 32;
                }
                // The pitch uses the same sign extension and scaling as the curve.
                segmentPitch[seg] = (pitch << 11) / 360;
                // The low six bits are kept unchanged as segment flags.
                segmentFlags[seg] = (byte) (packed & 0x3f);
            }
            for (int seg = 0; seg < segmentCount; seg++) {
                // The base tile is always read, to stay aligned, but it only replaces a zero entry
                // from the chosen variant, so non-zero variant tiles take priority. segmentTiles
                // needs at least segmentCount entries, or the index throws and ends loading
                // through the catch block.
                short tile = (short) ResourceReader.readShort();
                if (segmentTiles[seg] == 0) {
                    segmentTiles[seg] = tile;
                }
                // 16384 is 0x4000, so this matches tiles whose top nibble is 4. The low 11 bits
                // pick a decoration entry, and the unsigned object byte found there picks the
                // object whose parameter is tested.
                if ((segmentTiles[seg] & 0xf000) == 16384) {
                    int objectIndex = decorationObjects[segmentTiles[seg] & 0x7ff] & 0xff;
                    short objectParam = objectSprites[objectIndex][1];
                    // In game mode 4, such tiles are cleared unless their object's parameter is 1.
                    if (gameMode == 4 && objectParam != 1) {
                        segmentTiles[seg] = 0;
                    }
                }
            }
            segmentHeights = new byte[segmentCount];
            for (int seg = 0; seg < segmentCount; seg++) {
                segmentHeights[seg] = (byte) ResourceReader.readByte();
            }
            // Eleven extra slots sit before the objects, matching the obj + 11 slot used by
            // loadObjectSprites.
            spriteImages = new Image[objectCount + 11][];
            spriteData = new byte[objectCount + 11][];
            // Modes 2, 3, 4 and 7 clear standardMode; every other mode sets it.
            if (gameMode != 4 && gameMode != 2 && gameMode != 3 && gameMode != 7) {
                standardMode = true;
            } else {
                standardMode = false;
            }
            sceneryCursor = 0;
            (cameraDistances = new int[8])[0] = 280;
            cameraDistances[1] = 280;
            cameraDistances[2] = 260;
            cameraDistances[3] = 250;
            cameraDistances[4] = 0;
            cameraDistances[5] = 240;
            cameraDistances[6] = 230;
            cameraDistances[7] = 250;
            (cameraHeights = new int[8])[0] = 128;
            cameraHeights[1] = 128;
            cameraHeights[2] = 120;
            cameraHeights[3] = 115;
            cameraHeights[4] = 0;
            cameraHeights[5] = 110;
            cameraHeights[6] = 105;
            cameraHeights[7] = 115;
            (cameraTilts = new int[8])[0] = 0;
            cameraTilts[1] = 0;
            cameraTilts[2] = 10;
            cameraTilts[3] = 20;
            cameraTilts[4] = 0;
            cameraTilts[5] = 30;
            cameraTilts[6] = 40;
            cameraTilts[7] = 20;
            // Only the success path closes the reader. Any exception goes to the catch below,
            // which returns quietly and leaves every field assigned so far in place.
            ResourceReader.close();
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
        // without load, only its sprite id and any shadow id are flagged in spriteNeeded.
        for (int obj = 0; obj < objectSprites.length; obj++) {
            if (objectSprites[obj] != null) {
                short spriteId = objectSprites[obj][0];
                short spriteParam = objectSprites[obj][1];
                if (load) {
                    cacheSprite(obj + 11, spriteId, spriteParam, -1, -1, 4);
                } else {
                    spriteNeeded[spriteId] = true;
                }
                short shadowId;
                if (objectShadows[obj] != null && (shadowId = objectShadows[obj][0]) >= 0 && !load) {
                    spriteNeeded[shadowId] = true;
                }
            }
        }
        if (load) {
            // A second pass runs only after every object has been cached, so a sprite shared by
            // several objects is still present for each cacheSprite call before it is cleared
            // here.
            for (int obj = 0; obj < objectSprites.length; obj++) {
                if (objectSprites[obj] != null) {
                    short spriteId = objectSprites[obj][0];
                    // stage 5 keeps sprite 25
                    if (stage != 5 || spriteId != 25) {
                        sprites[spriteId] = null;
                    }
                }
                Sprite shadow;
                // A shadow's first frame is decoded and its raw data released only while rawData
                // is still set, so a shadow shared by several objects is decoded once.
                if (objectShadows[obj] != null && (shadow = sprites[objectShadows[obj][0]]).rawData != null) {
                    shadow.decodeFrame(0, 0, -1, -1);
                    shadow.releaseRawData();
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
        (sprite = new Sprite()).load(ResourceReader.readEntry(id), 0, 0, -1);
        if (decode) {
            // With decode set, every frame is decoded at once and the raw data is then released;
            // otherwise frames are left for decoding later.
            for (int frame = 0; frame < sprite.frameCount; frame++) {
                sprite.decodeFrame(frame, 0, -1, -1);
            }
            sprite.releaseRawData();
        }
        return sprite;
    }

    private static void loadSprite(int id, boolean decode) {
        // Replaces whatever sprite was stored under this id, so the id doubles as the index into
        // sprites.
        sprites[id] = createSprite(id, decode, 0);
    }
}
