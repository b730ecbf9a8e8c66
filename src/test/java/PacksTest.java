/*
 * The resource packs /1 ... /9 that src/packs/PackBuilder.java writes into the build output,
 * read back from the class path. SoundBank's own reader cannot be used here: it opens a pack
 * with "".getClass().getResourceAsStream(name), which only MicroEmulator turns into a MIDlet
 * resource (on a plain JVM String's class finds nothing), so the container is read below the
 * way SoundBank reads it. Sprite entries go through the real Sprite.load.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

/**
 * Reads each numbered pack from the class path, splits it into entries with pack(), and checks
 * that the entries have the counts, layouts and sizes the game's readers depend on. pack() parses
 * a container made of a little-endian 32-bit entry count, one end offset per entry, and then the
 * payloads laid end to end. It asserts that each payload has a zero lead byte and that the last
 * entry ends the file. The tests decode the entries further: texts() for string tables, sprite()
 * through Sprite.load, ImageIO and MidiSystem for images and sounds, and offset walks for car and
 * race records. le16 and le32 are the shared little-endian readers.
 */
public class PacksTest {
    /** Entries of pack /p, payloads without the skipped lead byte, as SoundBank reads them. */
    static byte[][] pack(int p) throws Exception {
        byte[] all;
        try (InputStream in = PacksTest.class.getResourceAsStream("/" + p)) {
            assertNotNull("pack /" + p + " is on the class path", in);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the whole stream into memory; read returns -1 at the end of the stream, which
            // stops the loop.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            all = out.toByteArray();
        }
        // The header is n followed by n end offsets, so the payloads begin at data; for example, n
        // = 5 gives data = 4 + 20 = 24.
        int n = le32(all, 0);
        int data = 4 + 4 * n;
        byte[][] entries = new byte[n][];
        int start = 0;
        for (int i = 0; i < n; i++) {
            // Offsets count from data, and each entry ends where the next one starts, so entry i
            // spans data+start to data+end. Its first byte must be 0 and is dropped, which leaves
            // a payload of end - start - 1 bytes.
            int end = le32(all, 4 + 4 * i);
            assertTrue("/" + p + " entry " + i + " holds its lead byte", end - start >= 1);
            assertEquals("/" + p + " entry " + i + " lead byte", 0, all[data + start]);
            entries[i] = java.util.Arrays.copyOfRange(all, data + start + 1, data + end);
            start = end;
        }
        // Fails if bytes trail the last entry or if the last offset points short of the file's
        // end.
        assertEquals("/" + p + " ends with its last entry", all.length, data + start);
        return entries;
    }

    static int le32(byte[] b, int at) {
        // Low half first; the result is a signed int, so four 0xFF bytes read as -1.
        return le16(b, at) | le16(b, at + 2) << 16;
    }

    static int le16(byte[] b, int at) {
        // Each byte is masked with 0xFF so a negative Java byte adds 0..255; the bytes 0x00 0x10
        // give 4096.
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
    }

    /** A text section the way SoundBank.loadTexts reads it (language 0). */
    static String[] texts(byte[] e) {
        // Layout: a u16 count, then count u16 offsets measured from base, then each string as a u8
        // length followed by that many UTF-8 bytes. With count 3, base is 2 + 6 = 8.
        int count = le16(e, 0);
        int base = 2 + 2 * count;
        String[] texts = new String[count];
        for (int i = 0; i < count; i++) {
            int at = base + le16(e, 2 + 2 * i);
            texts[i] = new String(e, at + 1, e[at] & 0xFF, StandardCharsets.UTF_8);
        }
        return texts;
    }

    static Sprite sprite(byte[] data) {
        Sprite s = new Sprite();
        s.load(data, 0, 0, -1);
        return s;
    }

    @Test
    public void everyPackHasTheEntriesItsReadersIndex() throws Exception {
        // Indexed by pack number; slot 0 is unused because the packs start at /1.
        int[] counts = {0, 5, 6, 3, 31, 45, 12, 24, 1, 1};
        for (int p = 1; p <= 9; p++) {
            assertEquals("entries of /" + p, counts[p], pack(p).length);
        }
    }

    @Test
    public void tablesHoldTheSineAndFontMetrics() throws Exception {
        byte[][] t = pack(1);
        // The cast to short makes the bytes 00 F0 read as -4096. The table holds 2048 values that
        // run 4096, 0, -4096 at indices 0, 512 and 1024, so half a turn spans 1024 entries and
        // 4096 stands for 1.0.
        assertEquals(4096, (short) le16(t[0], 0));
        assertEquals(0, (short) le16(t[0], 2 * 512));
        assertEquals(-4096, (short) le16(t[0], 2 * 1024));
        assertEquals(2048 * 2, t[0].length);
        for (int f = 1; f <= 3; f++) {
            // Each of the three metric entries is exactly 8 bytes, and the u16 at offset 4 must be
            // positive.
            assertEquals(8, t[f].length);
            assertTrue("line height", le16(t[f], 4) > 0);
        }
    }

    @Test
    public void everyTextTheScreensShowIsThere() throws Exception {
        byte[][] t = pack(3);
        String[] menu = texts(t[0]);
        String[] race = texts(t[1]);
        String[] boot = texts(t[2]);
        assertTrue(menu.length >= 600 && race.length >= 600 && boot.length >= 6);
        assertEquals("EN", boot[1]);
        int[] menuIds = {0, 1, 2, 3, 6, 7, 8, 12, 13, 14, 15, 16, 17, 19, 20, 21, 22, 23, 24, 25,
            26, 27, 28, 29, 123, 124, 125, 126, 127, 128, 130, 131, 134, 135, 136, 137, 139, 140,
            142, 146, 147, 149, 150, 151, 152, 157, 158, 167, 168, 169, 170, 172, 173, 174, 175,
            176, 178, 180, 182, 183, 184, 185, 186, 189, 190, 191, 193, 194, 195, 196, 197, 201,
            202, 205, 206, 238, 246, 249, 254, 255, 262, 263, 291, 292, 306, 309, 312, 313, 321,
            325, 330, 335, 355, 361, 400, 407, 411, 441, 502, 509, 510, 514, 516, 522, 527, 528,
            538, 539, 540, 541, 542, 543, 544, 545, 551, 552, 553, 558, 559, 560};
        int[] raceIds = {3, 4, 5, 6, 7, 9, 10, 11, 13, 14, 16, 17, 18, 21, 22, 23, 51, 52, 53, 64,
            65, 111, 121, 124, 125, 126, 132, 137, 140, 148};
        // A text that begins with '#' counts as missing.
        for (int id : menuIds) {
            assertTrue("menu text " + id, !menu[id].startsWith("#"));
        }
        for (int id = 268; id <= 290; id++) {
            assertTrue("help page " + id, !menu[id].startsWith("#"));
        }
        for (int id : raceIds) {
            assertTrue("race text " + id, !race[id].startsWith("#"));
        }
        for (int id = 24; id <= 46; id++) {
            assertTrue("race help page " + id, !race[id].startsWith("#"));
        }
        assertEquals("¥RACING", menu[28]);
        assertTrue(menu[7].contains("%D"));
    }

    @Test
    public void spritesLoadWithTheFramesTheirCallersDraw() throws Exception {
        byte[][] ui = pack(4);
        byte[][] sprites = pack(5);
        for (int f = 0; f < 3; f++) {
            Sprite font = sprite(sprites[f]);
            assertEquals(f == 1 ? 3 : 2, font.paletteCount);
            // Every font must have 237 glyph frames, each with a nonzero width and height.
            for (int g = 0; g < 237; g++) {
                assertTrue(font.frameWidth(g) > 0 && font.frameHeight(g) > 0);
            }
        }
        for (int e = 3; e < 45; e++) {
            assertTrue("sprite " + e + " has frame 0", sprite(sprites[e]).frameWidth(0) > 0);
        }
        for (int car = 9; car <= 20; car++) {
            Sprite s = sprite(sprites[car]);
            assertTrue(s.paletteCount >= 4 && s.frameCount(7) == 2 && s.frameWidth(15) > 0);
        }
        for (int car = 30; car <= 40; car++) {
            assertTrue(sprite(sprites[car]).paletteCount >= 5);
        }
        assertEquals(4, sprite(sprites[3]).frameCount(20));
        // These bare calls assert nothing; the test fails only if the frame lookup throws.
        sprite(sprites[24]).frameWidth(92);
        Sprite menu = sprite(sprites[27]);
        assertTrue(menu.frameWidth(65) > 0 && menu.frameWidth(77) > 0);
        sprite(sprites[41]).frameWidth(23);
        assertTrue(sprite(sprites[43]).frameWidth(10) >= 150);
        sprite(sprites[43]).frameWidth(28);
        for (int e = 2; e <= 7; e++) {
            Sprite hud = sprite(ui[e]);
            assertTrue(hud.frameWidth(0) == 176 && hud.frameWidth(1) > 0);
        }
        for (int e = 23; e <= 30; e++) {
            sprite(ui[e]).frameWidth(e == 23 ? 1 : 2);
        }
        sprite(pack(9)[0]).frameWidth(0);
    }

    @Test
    public void imagesDecodeAtTheSizesTheGameReads() throws Exception {
        byte[][] ui = pack(4);
        for (int e : new int[] {0, 1, 8, 9, 10, 11, 12, 13, 22}) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(ui[e]));
            assertNotNull("/4 entry " + e + " is an image", image);
            // Entries 0 and 1 only have to decode; the size check applies from entry 8 on.
            if (e >= 8) {
                assertTrue(image.getWidth() >= 64 && image.getHeight() >= 16);
            }
        }
    }

    @Test
    public void everySoundIsAMidiFile() throws Exception {
        // getSequence throws InvalidMidiDataException on bytes that are not a MIDI file, so
        // parsing each entry is the check.
        for (byte[] sound : pack(7)) {
            assertNotNull(MidiSystem.getSequence(new ByteArrayInputStream(sound)));
        }
    }

    /** The car records end where the menu loader stops reading them. */
    @Test
    public void carRecordsEndWhereTheMenuLoaderStops() throws Exception {
        for (byte[] car : pack(6)) {
            // Walks past a 14-byte head, then a u8-counted list of u16 values plus 11 bytes, then
            // six u8-counted lists of 3-byte items, the colour list, 7 fixed bytes and one last
            // 3-byte-item list. The walk must land exactly on the end of the entry. For example, a
            // first count of 2 moves at from 14 to 14 + 1 + 4 + 11 = 30.
            int at = 14;
            at += 1 + 2 * (car[at] & 0xFF) + 11;
            for (int i = 0; i < 6; i++) {
                at += 1 + 3 * (car[at] & 0xFF);
            }
            int colours = car[at] & 0xFF;
            assertTrue("1..4 colours", colours >= 1 && colours <= 4);
            at += 1 + 3 * colours + 1 + 2 + 2 + 1 + 1;
            at += 1 + 3 * (car[at] & 0xFF);
            assertEquals(car.length, at);
        }
    }

    /** The race blob holds the speakers, 7 body and 28 head races and nothing after them. */
    @Test
    public void racesFillTheirEntry() throws Exception {
        byte[] r = pack(8)[0];
        // Speakers of 7 bytes each (u8 name, three u16), then the empty edge and face lists.
        int at = 1 + 7 * (r[0] & 0xFF) + 2;
        for (int kind = 0; kind < 2; kind++) {
            // There are two groups, 7 records and then 28, and each group is preceded by its u8
            // count.
            assertEquals(kind == 0 ? 7 : 28, r[at++] & 0xFF);
            for (int i = 0; i < (kind == 0 ? 7 : 28); i++) {
                // 22 stats: 14 of 2 bytes, 8 of 1; stat 7 (the mode bit) sits at byte 8.
                assertEquals("race " + i + " mode", 1, le16(r, at + 8));
                // Each record has 36 fixed bytes (14 × 2 + 8), followed by six u8-counted lists of
                // u16 values.
                at += 14 * 2 + 8;
                for (int list = 0; list < 6; list++) {
                    at += 1 + 2 * (r[at] & 0xFF);
                }
            }
        }
        // No bytes may follow the last head record.
        assertEquals(r.length, at);
    }
}
