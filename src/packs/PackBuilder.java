/*
 * Builds the resource packs /1 ... /9 that the game reads from the jar's root, from the plain
 * text sources beside this file. Run by Maven at generate-resources (see pom.xml):
 *
 *     java src/packs/PackBuilder.java <source dir> <output dir>
 *
 * Pack layout (SoundBank.openResource): int32 LE entry count N, N int32 LE end offsets of the
 * entries (counted from the start of the data), then the data. SoundBank skips the first byte
 * of every entry, so each entry here is a 0 byte followed by its payload.
 *
 *   /1  entry 0: wave table, 2048 x int16 LE, round(4096 * cos(2 pi i / 2048)) (sineLookup's
 *       mirrors and the road renderer read it as a cosine); entries 1..3:
 *       metrics of fonts 0..2 (font.txt); entry 4: stat weights and tuning categories
 *       (upgrades.txt)
 *   /2  tracks (tracks.txt, fields in TRACK)
 *   /3  text sections: entry 0 menu, 1 race, 2 boot (texts-*.txt)
 *   /4  PNG images (images.txt) and sprites (sprites.txt); entries listed in neither are empty
 *   /5  sprites: fonts (font.txt) and placeholder art (sprites.txt)
 *   /6  car records (cars.txt, fields in CAR)
 *   /7  one MIDI file per sound id (sounds.txt)
 *   /8  entry 0: the races (races.txt, fields in RACE)
 *   /9  entry 0: the title screen sprite (sprites.txt)
 *
 * Multi-byte numbers are little-endian, like SoundBank's readers.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Each pack is built in memory and written whole; every source error goes through check, which
 * throws IllegalArgumentException with the file, section or entry in its message. The first error
 * stops the build, so a failed run never reaches the packs that main writes after it.
 */
public final class PackBuilder {
    /*
     * Field lists, in the order the game reads them: "<type> <name>". Types: u8, s8, u16, s16,
     * rgb (three bytes r, g, b, written as RRGGBB), pad (a 0 byte, no value); T*N for N values
     * of T; list8:T,T,... and list16:T,T,... for a u8 or u16 count followed by that many records
     * of those types. Track fields variants, segments, tiles and scenery are written by track().
     */

    /** A track (/2 entry), as GameCanvas's track loader reads it. */
    static final String[] TRACK = {
        "variants variants", "u8 layout0", "u8 hudSprite", "pad", "u8 backdropY", "pad",
        "u8 backdropScale", "rgb background", "pad*3", "rgb wideStripTint",
        "rgb narrowStripTint", "rgb fogColour", "u16 fogStart", "u8 stripImage", "u8 layout3",
        "u16 stripPhase", "u16 lowerTintWidth", "u16 upperTintWidth", "rgb groundEven",
        "rgb groundOdd", "pad*3", "u16 roadHalfWidth", "u16 hudY", "rgb hudColour",
        "rgb hudAltColour", "u8 lanes", "rgb selectedColour", "rgb shadowColour", "pad",
        "rgb roadColour", "pad*3", "rgb roadEdgeColour", "pad*3", "rgb laneColour",
        "u16 towerWidth", "u16 towerTop", "u16 towerScale", "rgb wallEven", "rgb wallOdd",
        "u16 buildingDistance", "u8*3 buildingShade", "list8:rgb,u16,u16 buildings",
        "list16:u8,u8,u8,u8,u16,u16 objects", "u16 models", "list16:u16,u8,rgb,rgb edges",
        "list16:u8,u16 decorations", "pad", "segments segments", "tiles tiles",
        "scenery scenery",
    };

    /** A car record (/6 entry): the race loader reads it up to the colours, the menu all of it. */
    static final String[] CAR = {
        "u8 raceSprite", "pad", "u16 frame", "u16 acceleration", "u16*4 speeds",
        "list8:u16 gears", "u8 steerRate", "u8 steerDamp", "u8 turnRate", "u8*5 widths",
        "u8 length", "u8 size10", "u8 size11", "list8:s8,s8,u8 flames0",
        "list8:s8,s8,u8 flames1", "list8:s8,s8,u8 flames2", "list8:s8,s8,u8 flames3",
        "list8:s8,s8,u8 flames4", "list8:s8,s8,u8 flames5", "list8:rgb colours",
        "u8 menuSprite", "u16 topSpeed", "u16 stat1", "u8 stat2", "u8 stat3",
        "list8:u8,u16 masks",
    };

    /*
     * A race (a block of /8 entry 0), as loadBlocks reads it: 22 stats (columns 0, 7, 9, 11 and
     * 12..21 read with readSafeValue, the rest with readSignedByte), the unlock list and five
     * script layers (counts read with readSafeLength). Assumed widths: readSafeValue 2 bytes,
     * readSignedByte 1 byte, readSafeLength and readCount 1 byte (list8).
     */
    static final String[] RACE = {
        "u16 stat0", "s8*6 stats1to6", "u16 mode", "s8 stat8", "u16 stat9", "s8 target",
        "u16 stat11", "u16*4 medalTimes", "u16*6 stats16to21", "list8:u16 unlocks",
        "list8:s16 script0", "list8:s16 script1", "list8:s16 script2", "list8:s16 script3",
        "list8:s16 script4",
    };

    /** Texts for ids that no source file names; every section has at least this many ids. */
    static final int TEXT_IDS = 600;

    /**
     * Takes two arguments, the source and output directories. The steps run in a fixed order: the
     * font is parsed first, then art gathers packs 4, 5 and 9, and only then are the packs
     * written, in the order 1 to 9.
     */
    public static void main(String[] args) throws Exception {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        // Must come before art, because "font" lines in sprites.txt turn into font sprites through
        // this object.
        Font font = new Font(src.resolve("font.txt"));
        Map<Integer, TreeMap<Integer, byte[]>> art = art(src, font);

        List<byte[]> tables = new ArrayList<>();
        tables.add(sineTable());
        // Entries 1 to 3 of pack /1 hold the metrics of fonts 0 to 2 as u16 values. The Font
        // constructor has already checked that each font has exactly four, so each entry is 8
        // bytes.
        for (int f = 0; f < 3; f++) {
            Out o = new Out("font " + f + " metrics");
            for (int v : font.metrics.get(f)) {
                o.u16(v);
            }
            tables.add(o.toByteArray());
        }
        tables.add(upgrades(src.resolve("upgrades.txt")));
        write(out, 1, tables);
        write(out, 2, records(src.resolve("tracks.txt"), "track", TRACK));
        Map<Integer, String> menu = texts(src.resolve("texts-menu.txt"));
        // The race section starts as a copy of the menu texts, and texts-race.txt is laid over it,
        // so a race text replaces a menu text with the same id. The boot section uses only its own
        // file.
        Map<Integer, String> race = new TreeMap<>(menu);
        race.putAll(texts(src.resolve("texts-race.txt")));
        write(out, 3, List.of(textSection(menu), textSection(race),
                textSection(texts(src.resolve("texts-boot.txt")))));
        // Each of packs 4, 5 and 9 needs at least one entry from sprites.txt or images.txt,
        // because entries asks the map for its last key.
        write(out, 4, entries(art.get(4)));
        write(out, 5, entries(art.get(5)));
        write(out, 6, records(src.resolve("cars.txt"), "car", CAR));
        write(out, 7, sounds(src.resolve("sounds.txt")));
        // Pack /8 has a single entry, which holds every race.
        write(out, 8, List.of(races(src.resolve("races.txt"))));
        write(out, 9, entries(art.get(9)));
    }

    // ---- container ------------------------------------------------------------------------

    static void write(Path dir, int pack, List<byte[]> payloads) throws IOException {
        // The header is the entry count followed by cumulative end offsets, and each entry counts
        // one extra byte for its leading zero. For example, payloads of 3 and 5 bytes give count
        // 2, ends 4 and 10, and then the bytes 0, p1, 0, p2. The file is named with the bare pack
        // number.
        Out o = new Out("pack /" + pack);
        o.u32(payloads.size());
        int end = 0;
        for (byte[] p : payloads) {
            end += 1 + p.length;
            o.u32(end);
        }
        for (byte[] p : payloads) {
            // This is the leading 0 byte that the reader skips before each payload.
            o.write(0);
            o.write(p, 0, p.length);
        }
        Files.write(dir.resolve(Integer.toString(pack)), o.toByteArray());
    }

    /** Entries 0..highest; an entry no source gives is empty. */
    static List<byte[]> entries(TreeMap<Integer, byte[]> byEntry) {
        List<byte[]> list = new ArrayList<>();
        // Gaps become empty entries, so keys {0, 2} give the list [entry 0, empty, entry 2]. The
        // loop runs up to the highest key.
        for (int i = 0; i <= byEntry.lastKey(); i++) {
            list.add(byEntry.getOrDefault(i, new byte[0]));
        }
        return list;
    }

    // ---- /1 -------------------------------------------------------------------------------

    static byte[] sineTable() {
        Out o = new Out("sine table");
        for (int i = 0; i < 2048; i++) {
            // The values run from 4096 (i = 0) through 0 (i = 512) to -4096 (i = 1024). A negative
            // value is stored as two's complement, so -4096 becomes the bytes 00 F0. The table is
            // 2048 values, 4096 bytes.
            o.u16((int) Math.round(4096 * Math.cos(2 * Math.PI * i / 2048)));
        }
        return o.toByteArray();
    }

    /**
     * Reads weights, category and item lines, where numbers may be decimal or 0x hex. The weights
     * are written the moment their line is read, and the categories only after the loop, so the
     * weights bytes always come first, whatever the line order.
     */
    static byte[] upgrades(Path file) throws IOException {
        Out o = new Out(file.getFileName().toString());
        List<int[]> categories = new ArrayList<>();
        List<List<int[]>> items = new ArrayList<>();
        for (String[] line : lines(file)) {
            int[] v = numbers(line, 1);
            switch (line[0]) {
                case "weights":
                    check(v.length == 4, "weights needs four values");
                    for (int w : v) {
                        o.u8(w);
                    }
                    break;
                case "category":
                    check(v.length == 3, "category needs: name text, icon frame, item 0 value");
                    categories.add(v);
                    items.add(new ArrayList<>());
                    break;
                case "item":
                    // An item belongs to the most recent category line above it, so an item line
                    // before any category is rejected.
                    check(v.length == 5 && !items.isEmpty(), "item needs a category and "
                            + "label base, signs, extra, price, effects");
                    items.get(items.size() - 1).add(v);
                    break;
                default:
                    throw new IllegalArgumentException("upgrades.txt: unknown line " + line[0]);
            }
        }
        // Needs exactly eight categories with three items each. Each category is written as u16
        // name text, u8 icon, u8 count, u16 item-0 value, then three items of u16 packed label, u8
        // extra, u8 price and u16 effects.
        check(categories.size() == 8, "upgrades.txt needs eight categories");
        for (int k = 0; k < 8; k++) {
            int[] c = categories.get(k);
            List<int[]> list = items.get(k);
            check(list.size() == 3, "category " + k + " needs items 1..3");
            o.u16(c[0]);
            o.u8(c[1]);
            // The count written is 4, because item 0 is the category's own value and is not one of
            // the listed items.
            o.u8(list.size() + 1);
            o.u16(c[2]);
            for (int[] item : list) {
                check(item[0] < 0x1000 && item[1] < 16, "label base or signs out of range");
                // The label base goes in the low 12 bits and the signs in the top 4. For example,
                // base 300 with signs 2 gives 300 | 8192 = 8492.
                o.u16(item[0] | item[1] << 12);
                o.u8(item[2]);
                o.u8(item[3]);
                o.u16(item[4]);
            }
        }
        return o.toByteArray();
    }

    // ---- /3 -------------------------------------------------------------------------------

    /** id TAB text lines; '#' starts a comment line. Texts are upper-cased. */
    static Map<Integer, String> texts(Path file) throws IOException {
        // The TreeMap keeps ids sorted. Upper-casing with Locale.ROOT gives the same result on any
        // build machine, whatever its default locale. The text is everything after the first tab,
        // kept as written.
        Map<Integer, String> texts = new TreeMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int tab = line.indexOf('\t');
            // Requiring the tab past position 0 rules out a line with an empty id.
            check(tab > 0, file.getFileName() + ": no tab in: " + line);
            int id = Integer.parseInt(line.substring(0, tab).trim());
            // put returns the earlier text for the id, so a non-null result means the id appears
            // twice in the file.
            check(texts.put(id, line.substring(tab + 1).toUpperCase(Locale.ROOT)) == null,
                    file.getFileName() + ": id " + id + " twice");
        }
        return texts;
    }

    /** u16 count, u16 offsets (from the end of the offsets), then u8 length + UTF-8 each. */
    static byte[] textSection(Map<Integer, String> texts) {
        // There are always at least TEXT_IDS slots, or more when a higher id is given. The cast
        // holds for the maps main passes, which are TreeMaps. An empty map has no last key and
        // throws.
        int count = Math.max(TEXT_IDS, ((TreeMap<Integer, String>) texts).lastKey() + 1);
        Out o = new Out("text section");
        Out data = new Out("text section");
        o.u16(count);
        for (int id = 0; id < count; id++) {
            // An id without a text gets a visible placeholder, so id 42 becomes "#42".
            byte[] text = texts.getOrDefault(id, "#" + id).getBytes(StandardCharsets.UTF_8);
            // The length is stored in a single byte, so a text may use at most 255 bytes of UTF-8.
            // An accented letter takes two of them.
            check(text.length <= 255, "text " + id + " is longer than 255 bytes");
            // Offsets count from the start of the text data. For example, a first text "OK" is at
            // offset 0 and takes bytes 2, 'O', 'K', so the next text is at offset 3.
            o.u16(data.size());
            data.u8(text.length);
            data.write(text, 0, text.length);
        }
        // The section size is 2 + 2 × count bytes plus the text data.
        o.write(data.toByteArray(), 0, data.size());
        return o.toByteArray();
    }

    // ---- /4, /5, /9: sprites and images ----------------------------------------------------

    static Map<Integer, TreeMap<Integer, byte[]>> art(Path src, Font font) throws IOException {
        // Only pack numbers 4, 5 and 9 have a map, so a source line naming any other pack finds
        // none.
        Map<Integer, TreeMap<Integer, byte[]>> packs = new HashMap<>();
        for (int p : new int[] {4, 5, 9}) {
            packs.put(p, new TreeMap<>());
        }
        Map<String, SpriteSpec> sprites = new LinkedHashMap<>();
        for (String[] l : lines(src.resolve("sprites.txt"))) {
            // Sprite line columns: the pack, the entry, the frame count, the animations as AxL, a
            // default frame spec in columns 5 to 7, and then one hex colour per palette from
            // column 8.
            String key = l[1] + " " + l[2];
            if (l[0].equals("sprite")) {
                SpriteSpec s = new SpriteSpec();
                s.frames = Integer.parseInt(l[3]);
                int[] anims = pair(l[4], "x");
                s.anims = anims[0];
                s.animLength = anims[1];
                s.colours = new int[l.length - 8];
                for (int i = 8; i < l.length; i++) {
                    // The colour is parsed as a long and cast to int, so an eight-digit colour
                    // with alpha, such as FF112233, keeps all 32 bits instead of overflowing
                    // Integer.parseInt.
                    s.colours[i - 8] = (int) Long.parseLong(l[i], 16);
                }
                // Every frame starts as a copy of the default spec. "frame" lines then replace
                // single frames by index, so they must follow their sprite line, and their index
                // must be below the frame count.
                for (int f = 0; f < s.frames; f++) {
                    s.frameSpecs.add(frameSpec(l, 5));
                }
                check(sprites.put(key, s) == null, "sprite " + key + " twice");
            } else if (l[0].equals("frame")) {
                SpriteSpec s = sprites.get(key);
                check(s != null, "frame before its sprite: " + key);
                s.frameSpecs.set(Integer.parseInt(l[3]), frameSpec(l, 4));
            } else if (l[0].equals("font")) {
                // Font sprites go into their pack at once. A sprite line later aimed at the same
                // pack and entry fails the duplicate check when the sprites are built.
                packs.get(Integer.parseInt(l[1])).put(Integer.parseInt(l[2]),
                        font.sprite(Integer.parseInt(l[3])));
            } else {
                throw new IllegalArgumentException("sprites.txt: unknown line " + l[0]);
            }
        }
        // Sprites are built only after every line has been read, so frame overrides from any later
        // line apply. The LinkedHashMap builds them in file order.
        for (Map.Entry<String, SpriteSpec> e : sprites.entrySet()) {
            String[] key = e.getKey().split(" ");
            check(packs.get(Integer.parseInt(key[0])).put(Integer.parseInt(key[1]),
                    e.getValue().build()) == null, "entry " + e.getKey() + " twice");
        }
        for (String[] l : lines(src.resolve("images.txt"))) {
            // Image line columns: the pack, the entry, WxH, a top colour in hex and an optional
            // bottom colour. Without a bottom colour the image is a single colour.
            int[] size = pair(l[2], "x");
            int top = Integer.parseInt(l[3], 16);
            int bottom = l.length > 4 ? Integer.parseInt(l[4], 16) : top;
            check(packs.get(Integer.parseInt(l[0])).put(Integer.parseInt(l[1]),
                    png(size[0], size[1], top, bottom)) == null, "entry " + l[1] + " twice");
        }
        return packs;
    }

    /** <w>x<h> <dx>,<dy> <ink|clear> from column at. */
    static int[] frameSpec(String[] l, int at) {
        // Returns w, h, dx, dy and a fill flag, which is 1 for ink and 0 for clear (the
        // transparent colour 0).
        int[] size = pair(l[at], "x");
        int[] origin = pair(l[at + 1], ",");
        check(l[at + 2].equals("ink") || l[at + 2].equals("clear"), "fill is ink or clear");
        return new int[] {size[0], size[1], origin[0], origin[1], l[at + 2].equals("ink") ? 1 : 0};
    }

    /**
     * Placeholder art described by one line: a frame count, an animation grid, one palette per
     * listed colour, and per-frame rectangles.
     */
    static final class SpriteSpec {
        int frames;
        int anims;
        int animLength;
        int[] colours;
        /** w, h, dx, dy, ink per frame. */
        List<int[]> frameSpecs = new ArrayList<>();

        /** One module per distinct size and fill, in order of first use; one part per frame. */
        byte[] build() {
            // Modules are shared by frames with the same "w h fill" key. For example, frames 8x8
            // ink, 8x8 ink and 4x4 clear use modules 0, 0 and 1. Each frame becomes a single part
            // at its dx, dy.
            List<String> modules = new ArrayList<>();
            List<int[]> parts = new ArrayList<>();
            for (int[] f : frameSpecs) {
                String m = f[0] + " " + f[1] + " " + f[4];
                if (!modules.contains(m)) {
                    modules.add(m);
                }
                parts.add(new int[] {modules.indexOf(m), f[2], f[3]});
            }
            List<byte[]> pixels = new ArrayList<>();
            List<int[]> sizes = new ArrayList<>();
            for (String m : modules) {
                String[] p = m.split(" ");
                int w = Integer.parseInt(p[0]);
                int h = Integer.parseInt(p[1]);
                byte[] px = new byte[w * h];
                // Every pixel of a module is the same palette index: 1 (the palette's colour) for
                // ink, or 0 (transparent) for clear.
                java.util.Arrays.fill(px, (byte) Integer.parseInt(p[2]));
                pixels.add(px);
                sizes.add(new int[] {w, h});
            }
            List<int[]> animations = new ArrayList<>();
            for (int a = 0; a < anims; a++) {
                int[] frames = new int[animLength];
                for (int k = 0; k < animLength; k++) {
                    // Frames are handed out in turn and wrap at the frame count. For example, 3
                    // frames and animations 2x2 give [0, 1] and [2, 0].
                    frames[k] = (a * animLength + k) % this.frames;
                }
                animations.add(frames);
            }
            return sprite(colours, sizes, pixels, parts, animations);
        }
    }

    /**
     * Sprite data (Sprite.java): P palettes of two colours (transparent, then the palette's
     * colour), modules, one-part frames, animations.
     */
    static byte[] sprite(int[] inks, List<int[]> sizes, List<byte[]> pixels, List<int[]> frames,
            List<int[]> animations) {
        // Writes exactly the layout that Sprite.load reads. The colour count is fixed at two, and
        // there is one palette per ink, up to 255.
        Out o = new Out("sprite");
        check(inks.length >= 1 && inks.length <= 255, "a sprite needs 1..255 palettes");
        o.u8(inks.length);
        o.u8(2);
        for (int ink : inks) {
            // Rejects the key colour unless it is fully transparent. An ink written without an
            // alpha byte, such as FF0000, has alpha 0 and so draws as transparent; opaque inks
            // need FF in front.
            check((ink & 0xFFFFFF) != 0xFF00FF || (ink >>> 24) == 0, "0xFF00FF is the key colour");
            // Colour 0 of every palette is 0, which is transparent black.
            o.u32(0);
            o.u32(ink);
        }
        o.u16(sizes.size());
        for (int m = 0; m < sizes.size(); m++) {
            check(sizes.get(m)[0] >= 1 && sizes.get(m)[1] >= 1, "a module is at least 1x1");
            o.u16(sizes.get(m)[0]);
            o.u16(sizes.get(m)[1]);
            // The pixel bytes are w × h palette indices, row by row, with no length prefix; the
            // reader takes the count from w and h.
            o.write(pixels.get(m), 0, pixels.get(m).length);
        }
        o.u16(frames.size());
        for (int[] f : frames) {
            // Every frame has exactly one part. Its dx and dy pass through u16, so negative
            // offsets are stored as two's complement, and Sprite.load reads them back as signed.
            o.u8(1);
            o.u16(f[0]);
            o.u16(f[1]);
            o.u16(f[2]);
        }
        o.u16(animations.size());
        for (int[] a : animations) {
            // The frame count of an animation must fit in a byte, which u8 checks.
            o.u8(a.length);
            for (int f : a) {
                o.u16(f);
            }
        }
        return o.toByteArray();
    }

    /** font.txt: the glyph order, metrics, palettes and glyph bitmaps. */
    static final class Font {
        int[] order;
        Map<Integer, int[]> metrics = new HashMap<>();
        Map<Integer, int[]> palettes = new HashMap<>();
        Map<Integer, String[]> glyphs = new HashMap<>();
        Map<Integer, Integer> aliases = new HashMap<>();

        /**
         * After a "glyph" line, the lines made only of '.' and '#' are its rows, and any other
         * line ends the glyph. A row such as "###" outside a glyph is taken as a comment.
         */
        Font(Path file) throws IOException {
            List<String> rows = null;
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                line = line.trim();
                if (rows != null && line.matches("[.#]+")) {
                    rows.add(line);
                    continue;
                }
                rows = null;
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] l = line.split("\\s+");
                switch (l[0]) {
                    case "order":
                        order = numbers(l, 1);
                        break;
                    case "metrics":
                        metrics.put(Integer.parseInt(l[1]), numbers(l, 2));
                        break;
                    case "palettes":
                        int[] inks = new int[l.length - 2];
                        for (int i = 2; i < l.length; i++) {
                            inks[i - 2] = (int) Long.parseLong(l[i], 16);
                        }
                        palettes.put(Integer.parseInt(l[1]), inks);
                        break;
                    case "alias":
                        // An alias points one character at another character's bitmap. Only one
                        // step is taken, so aliases do not chain.
                        aliases.put(l[1].codePointAt(0), l[2].codePointAt(0));
                        break;
                    case "glyph":
                        rows = new ArrayList<>();
                        // The glyph is keyed by the first code point of its name. A second glyph
                        // line for the same character replaces the earlier rows. glyphRows is an
                        // instance field, so it is set before this constructor body runs, even
                        // though it is declared below.
                        glyphRows.put(l[1].codePointAt(0), rows);
                        break;
                    default:
                        throw new IllegalArgumentException("font.txt: unknown line " + line);
                }
            }
            // Every glyph must have at least one row, and all its rows the same width, so its
            // bitmap is a full rectangle.
            for (Map.Entry<Integer, List<String>> e : glyphRows.entrySet()) {
                String[] r = e.getValue().toArray(new String[0]);
                String name = new String(Character.toChars(e.getKey()));
                check(r.length > 0, "glyph " + name + " has no rows");
                for (String row : r) {
                    check(row.length() == r[0].length(), "glyph " + name + ": rows differ");
                }
                glyphs.put(e.getKey(), r);
            }
            // Fonts 0 to 2 must each have exactly four metrics, matching the 8-byte metric entries
            // that main writes.
            for (int f = 0; f < 3; f++) {
                check(metrics.containsKey(f) && metrics.get(f).length == 4,
                        "font.txt: font " + f + " needs four metrics");
            }
        }

        private final Map<Integer, List<String>> glyphRows = new LinkedHashMap<>();

        /** The bitmap drawn for a character: its glyph, its alias, its base letter, or a box. */
        String[] glyph(int c) {
            if (aliases.containsKey(c)) {
                c = aliases.get(c);
            }
            if (glyphs.containsKey(c)) {
                return glyphs.get(c);
            }
            String base = Normalizer.normalize(new String(Character.toChars(c)),
                    Normalizer.Form.NFD).replaceAll("\\p{M}", "").toUpperCase(Locale.ROOT);
            // The base must be a single character. 'ß' upper-cases to "SS", so it falls through to
            // the 5x7 box, as does any character with no glyph at all.
            if (base.length() == 1 && glyphs.containsKey(base.codePointAt(0))) {
                return glyphs.get(base.codePointAt(0));
            }
            return new String[] {"#####", "#...#", "#...#", "#...#", "#...#", "#...#", "#####"};
        }

        /** Font sprite: glyph g (frame g, module g) draws the character order[g]. */
        byte[] sprite(int font) {
            check(palettes.containsKey(font) && metrics.containsKey(font), "font " + font
                    + " needs palettes and metrics");
            List<int[]> sizes = new ArrayList<>();
            List<byte[]> pixels = new ArrayList<>();
            List<int[]> frames = new ArrayList<>();
            for (int g = 0; g < order.length; g++) {
                String[] rows = glyph(order[g]);
                // The width is taken from the first row, since the rows of a glyph are all the
                // same length; the fallback box is 5 wide.
                int w = rows[0].length();
                byte[] px = new byte[w * rows.length];
                for (int y = 0; y < rows.length; y++) {
                    for (int x = 0; x < w; x++) {
                        px[y * w + x] = (byte) (rows[y].charAt(x) == '#' ? 1 : 0);
                    }
                }
                sizes.add(new int[] {w, rows.length});
                pixels.add(px);
                frames.add(new int[] {g, 0, 0});
            }
            return PackBuilder.sprite(palettes.get(font), sizes, pixels, frames,
                    List.of(new int[] {0}));
        }
    }

    /**
     * The top h / 2 rows use the top colour and the rest the bottom colour, so h = 5 gives 2 top
     * rows and 3 bottom ones. TYPE_INT_RGB ignores any alpha in the colours.
     */
    static byte[] png(int w, int h, int top, int bottom) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, y < h / 2 ? top : bottom);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    // ---- /7 -------------------------------------------------------------------------------

    /** A format-0 MIDI file per sound id: one note of the given length, then end of track. */
    static List<byte[]> sounds(Path file) throws IOException {
        TreeMap<Integer, byte[]> sounds = new TreeMap<>();
        for (String[] l : lines(file)) {
            int[] v = numbers(l, 0);
            int note = v[1];
            int ticks = v[2];
            // The length must fit in two 7-bit groups, so at most 16383 ticks. For example, 200 is
            // written as 0x81 0x48, which is 1 × 128 + 72.
            check(ticks > 0 && ticks < 16384 && note < 128, "note or length out of range");
            byte[] track = {
                0, (byte) 0x90, (byte) note, 100,
                // The length is the note-off's delta time, a two-byte variable-length number.
                (byte) (0x80 | ticks >> 7), (byte) (ticks & 0x7F), (byte) 0x80, (byte) note, 0,
                0, (byte) 0xFF, 0x2F, 0,
            };
            Out o = new Out("sound " + v[0]);
            o.write("MThd".getBytes(StandardCharsets.US_ASCII), 0, 4);
            // The MIDI header is big-endian, as the MIDI format requires: 6 bytes long, format 0,
            // one track, 96 ticks per quarter note.
            o.be32(6);
            o.be16(0);
            o.be16(1);
            o.be16(96);
            o.write("MTrk".getBytes(StandardCharsets.US_ASCII), 0, 4);
            o.be32(track.length);
            o.write(track, 0, track.length);
            check(sounds.put(v[0], o.toByteArray()) == null, "sound " + v[0] + " twice");
        }
        // Since duplicate ids are refused, a count equal to the highest id + 1 means the ids run
        // from 0 with no gap.
        check(sounds.size() == sounds.lastKey() + 1, "sounds.txt must give every id from 0 up");
        return entries(sounds);
    }

    // ---- /2, /6, /8: records from field lists ----------------------------------------------

    /** Sections "[<kind> N]" of file, each over [default], as entries 0..highest N. */
    static List<byte[]> records(Path file, String kind, String[] fields) throws IOException {
        Map<String, Map<String, String>> ini = ini(file);
        int count = 0;
        for (String section : ini.keySet()) {
            if (section.startsWith(kind + " ")) {
                count = Math.max(count, Integer.parseInt(section.substring(kind.length() + 1)) + 1);
            }
        }
        List<byte[]> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add(record(ini, kind + " " + i, fields));
        }
        return list;
    }

    static byte[] record(Map<String, Map<String, String>> ini, String section, String[] fields) {
        // Section values override [default] key by key, so shared fields can be given once.
        Map<String, String> values = new HashMap<>(ini.getOrDefault("default", Map.of()));
        values.putAll(ini.getOrDefault(section, Map.of()));
        Out o = new Out(section);
        for (String field : fields) {
            String[] f = field.split(" ");
            String type = f[0];
            String name = f.length > 1 ? f[1] : null;
            // The composite track fields are written by trackField, from the curves, hills, flags,
            // tiles and scenery keys.
            if (type.equals("variants") || type.equals("segments") || type.equals("tiles")
                    || type.equals("scenery")) {
                trackField(o, type, values, section);
                continue;
            }
            // "u16*4" means four u16 values, and "pad*3" writes three zero bytes.
            int n = 1;
            if (type.contains("*")) {
                n = Integer.parseInt(type.substring(type.indexOf('*') + 1));
                type = type.substring(0, type.indexOf('*'));
            }
            if (type.equals("pad")) {
                for (int i = 0; i < n; i++) {
                    o.u8(0);
                }
                continue;
            }
            check(values.containsKey(name), section + ": no value for " + name);
            String[] tokens = tokens(values.get(name));
            if (type.startsWith("list")) {
                // The record types repeat in cycle. For example, "list8:s8,s8,u8" with six tokens
                // writes count 2, then s8 s8 u8 s8 s8 u8.
                String[] types = type.substring(type.indexOf(':') + 1).split(",");
                check(tokens.length % types.length == 0, section + ": " + name + " needs "
                        + types.length + " values a record");
                int records = tokens.length / types.length;
                if (type.startsWith("list8:")) {
                    o.u8(records);
                } else {
                    o.u16(records);
                }
                for (int i = 0; i < tokens.length; i++) {
                    value(o, types[i % types.length], tokens[i]);
                }
            } else {
                check(tokens.length == n, section + ": " + name + " needs " + n + " values");
                for (String t : tokens) {
                    value(o, type, t);
                }
            }
        }
        return o.toByteArray();
    }

    /**
     * The signed and unsigned types go through the same writer. Out accepts both ranges, and which
     * one the number means is up to the game's reader.
     */
    static void value(Out o, String type, String token) {
        switch (type) {
            case "u8":
            case "s8":
                o.u8(number(token));
                break;
            case "u16":
            case "s16":
                o.u16(number(token));
                break;
            case "rgb":
                // The rgb token is plain hex without 0x. For example, FF8000 is written as the
                // bytes FF, 80, 00.
                int rgb = Integer.parseInt(token, 16);
                o.u8(rgb >> 16 & 0xFF);
                o.u8(rgb >> 8 & 0xFF);
                o.u8(rgb & 0xFF);
                break;
            default:
                throw new IllegalArgumentException("unknown type " + type);
        }
    }

    /**
     * The road: curves, hills and flags give each segment's curve and pitch (signed degrees,
     * -16..15) and flags (0..63); the segment count is the number of curves.
     */
    static void trackField(Out o, String type, Map<String, String> values, String section) {
        // The curves key sets the segment count, and every other per-segment list must match its
        // length.
        int[] curves = numbers(tokens(values.get("curves")), 0);
        int segments = curves.length;
        switch (type) {
            case "variants":
                // Each variant v: no 5-byte records, then one tile per segment, from "tiles<v>" if
                // given (0: the base tile).
                int variants = number(values.get("variants"));
                // Layout: a u8 variant count, then for each variant a 0 byte (no 5-byte records),
                // a u16 segment count and a u16 tile per segment. The tiles are all 0 when
                // "tiles<v>" is absent.
                o.u8(variants);
                for (int v = 0; v < variants; v++) {
                    o.u8(0);
                    o.u16(segments);
                    int[] tiles = values.containsKey("tiles" + v)
                            ? perSegment(values, "tiles" + v, segments, section) : new int[segments];
                    for (int s = 0; s < segments; s++) {
                        o.u16(tiles[s]);
                    }
                }
                break;
            case "segments":
                int[] hills = perSegment(values, "hills", segments, section);
                int[] flags = perSegment(values, "flags", segments, section);
                o.u16(segments);
                for (int s = 0; s < segments; s++) {
                    check(curves[s] >= -16 && curves[s] <= 15 && hills[s] >= -16 && hills[s] <= 15
                            && flags[s] >= 0 && flags[s] < 64, section + ": segment " + s);
                    // Packs the curve into bits 15 to 11, the hill into bits 10 to 6 and the flags
                    // into bits 5 to 0. For example, curve -2, hill 3, flags 5 gives 30 << 11 | 3
                    // << 6 | 5 = 0xF0C5.
                    o.u16((curves[s] & 31) << 11 | (hills[s] & 31) << 6 | flags[s]);
                }
                break;
            case "tiles":
                for (int t : perSegment(values, "tiles", segments, section)) {
                    o.u16(t);
                }
                break;
            default:
                // The remaining type, scenery, is written as one byte per segment, where tiles
                // uses two bytes per segment.
                for (int t : perSegment(values, "scenery", segments, section)) {
                    o.u8(t);
                }
                break;
        }
    }

    /**
     * The key must exist and give exactly one value per segment; the N*V shorthand counts as N
     * values.
     */
    static int[] perSegment(Map<String, String> values, String name, int segments,
            String section) {
        check(values.containsKey(name), section + ": no value for " + name);
        int[] v = numbers(tokens(values.get(name)), 0);
        check(v.length == segments, section + ": " + name + " needs one value per segment ("
                + segments + ")");
        return v;
    }

    /** /8 entry 0: speaker list ([pack] speakers), empty edge and face lists, then the races. */
    static byte[] races(Path file) throws IOException {
        Map<String, Map<String, String>> ini = ini(file);
        Map<String, String> counts = ini.get("pack");
        check(counts != null, "races.txt needs a [pack] section");
        Out o = new Out("races");
        // The dialog speakers (name text id and three values each), then no edges or faces.
        byte[] speakers = record(ini, "pack", new String[] {"list8:u8,u16,u16,u16 speakers"});
        o.write(speakers, 0, speakers.length);
        // The two zero bytes are the empty edge and face lists.
        o.u8(0);
        o.u8(0);
        for (String kind : new String[] {"body", "head"}) {
            int n = number(counts.get(kind));
            // Each count must fit in one byte, which u8 checks.
            o.u8(n);
            for (int i = 0; i < n; i++) {
                byte[] r = record(ini, kind + " " + i, RACE);
                o.write(r, 0, r.length);
            }
        }
        return o.toByteArray();
    }

    // ---- plain-text helpers ------------------------------------------------------------

    /** [section] headers and "key value..." lines; '#' starts a comment. */
    static Map<String, Map<String, String>> ini(Path file) throws IOException {
        // Everything after '#' on a line is removed, so a value cannot contain '#'. A repeated key
        // within a section keeps its last value, and a repeated section is rejected.
        Map<String, Map<String, String>> ini = new LinkedHashMap<>();
        Map<String, String> current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("[")) {
                String name = line.substring(1, line.indexOf(']')).trim();
                check(!ini.containsKey(name), file.getFileName() + ": [" + name + "] twice");
                ini.put(name, current = new LinkedHashMap<>());
                continue;
            }
            check(current != null, file.getFileName() + ": a value before any section");
            String[] kv = line.split("\\s+", 2);
            // The first word is the key and the rest of the line is its value. A key on its own
            // gets an empty value.
            current.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return ini;
    }

    /** Lines split at white space, without '#' comments and empty lines. */
    static List<String[]> lines(Path file) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) {
                lines.add(line.split("\\s+"));
            }
        }
        return lines;
    }

    /** White-space separated values, N*V standing for N copies of V. */
    static String[] tokens(String text) {
        List<String> list = new ArrayList<>();
        for (String t : text.trim().split("\\s+")) {
            if (t.isEmpty()) {
                continue;
            }
            int star = t.indexOf('*');
            if (star > 0) {
                for (int i = Integer.parseInt(t.substring(0, star)); i > 0; i--) {
                    list.add(t.substring(star + 1));
                }
            } else {
                list.add(t);
            }
        }
        return list.toArray(new String[0]);
    }

    /**
     * Skips the first "from" tokens, such as a line's keyword, and parses the rest.
     */
    static int[] numbers(String[] tokens, int from) {
        int[] v = new int[tokens.length - from];
        for (int i = from; i < tokens.length; i++) {
            v[i - from] = number(tokens[i]);
        }
        return v;
    }

    /**
     * Accepts decimal, which may be negative, or 0x hex; for example, "0x1F" gives 31.
     */
    static int number(String token) {
        return token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16)
                : Integer.parseInt(token);
    }

    /**
     * The separator is passed to split as a regular expression; "x" and "," match themselves. For
     * example, "16x8" gives {16, 8}.
     */
    static int[] pair(String token, String separator) {
        String[] p = token.split(separator);
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    static void check(boolean ok, String message) {
        if (!ok) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Little-endian writer that refuses values that do not fit. */
    static final class Out extends ByteArrayOutputStream {
        final String what;

        Out(String what) {
            this.what = what;
        }

        void u8(int v) {
            // Both byte ranges are accepted, so -1 and 255 are both written as 0xFF.
            check(v >= -128 && v <= 255, what + ": " + v + " does not fit in a byte");
            write(v & 0xFF);
        }

        void u16(int v) {
            // Both 16-bit ranges are accepted, so -2 is written as FE FF.
            check(v >= -32768 && v <= 65535, what + ": " + v + " does not fit in 16 bits");
            write(v & 0xFF);
            write(v >> 8 & 0xFF);
        }

        /**
         * Masking and the unsigned shift keep both halves in 0..65535, so any int is accepted. For
         * example, 0x12345678 is written as 78 56 34 12.
         */
        void u32(int v) {
            u16(v & 0xFFFF);
            u16(v >>> 16);
        }

        /**
         * There is no range check here; only the low 16 bits are written, high byte first, for the
         * MIDI header.
         */
        void be16(int v) {
            write(v >> 8 & 0xFF);
            write(v & 0xFF);
        }

        void be32(int v) {
            // Big-endian, high half first, so 6 is written as 00 00 00 06.
            be16(v >>> 16);
            be16(v & 0xFFFF);
        }
    }
}
