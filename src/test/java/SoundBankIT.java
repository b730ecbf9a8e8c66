/*
 * SoundBank's pack reader, texts, random numbers and sine table, on a pack made here. SoundBank
 * opens packs with "".getClass().getResourceAsStream, which only MicroEmulator serves (from the
 * MIDlet jar), so the pack goes into a copy of the game jar and SoundBank is the one MicroEmulator
 * loaded from it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tests share one started phone and the SoundBank class it loaded, and each test opens the
 * pack resource "/t" itself and closes it again before the next.
 */
public class SoundBankIT {
    private static Phone phone;
    /**
     * Loaded through the MIDlet's class loader, so its static reader state and tables belong to
     * the running game's SoundBank; its members are reached by reflection.
     */
    private static Class<?> bank;

    /** A pack: entry count, end offsets, then each entry as a skipped lead byte and its payload. */
    static byte[] pack(byte[]... entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, entries.length, 4);
        int end = 0;
        for (byte[] e : entries) {
            // End offsets are cumulative and count each entry's lead byte, measured from the end
            // of the header; entries of 3 and 5 bytes give ends 4 and 10.
            le(out, end += 1 + e.length, 4);
        }
        for (byte[] e : entries) {
            out.write(0);
            out.write(e, 0, e.length);
        }
        return out.toByteArray();
    }

    static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // ByteArrayOutputStream.write(int) keeps only the low eight bits, so shifting alone
            // suffices; 0x1234 in two bytes gives 0x34, 0x12, and -4096 gives 0x00, 0xF0.
            out.write(value >> 8 * i);
        }
    }

    /** A text section: count, one offset per text, then each text as a length and its bytes. */
    static byte[] texts(String... texts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        le(out, texts.length, 2);
        // Offsets count from the end of the offset table, each text taking one length byte more
        // than its characters, so "zero", "one" give offsets 0 and 5.
        int offset = 0;
        for (String t : texts) {
            le(out, offset, 2);
            offset += 1 + t.length();
        }
        for (String t : texts) {
            out.write(t.length());
            // Writing t.length() bytes matches the length byte only for one-byte characters, so
            // texts here must be short single-byte strings.
            out.write(t.getBytes(), 0, t.length());
        }
        return out.toByteArray();
    }

    @BeforeClass
    public static void startOnAJarWithATestPack() throws Exception {
        ByteArrayOutputStream sine = new ByteArrayOutputStream();
        for (int i = 0; i < 2048; i++) {
            // One period in 2048 samples scaled by 4096: sample 512 is 4096, and sample 256 rounds
            // 4096 times sin 45 degrees, 2896.3, to 2896.
            le(sine, (int) Math.round(4096 * Math.sin(2 * Math.PI * i / 2048)), 2);
        }
        // Entries 0 and 1 are text sections, entry 2 is a byte 7, the short 0x1234 stored
        // little-endian and bytes 1, 2, 3, and entry 3 is the 4096-byte sine table.
        byte[] testPack = pack(texts("zero", "one"), texts("race", "lap"),
                new byte[] { 7, 0x34, 0x12, 1, 2, 3 }, sine.toByteArray());
        String game = System.getProperty("midlet.jar", "target/game.jar");
        File jar = File.createTempFile("game", ".jar");
        jar.deleteOnExit();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(game));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            byte[] buffer = new byte[8192];
            for (ZipEntry e; (e = in.getNextEntry()) != null;) {
                // Each entry is copied under its name alone, so ZipOutputStream works out the
                // sizes and checksums of the new jar itself.
                out.putNextEntry(new ZipEntry(e.getName()));
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
            }
            // Stored at the jar's root, where openResource("/t") reaches it.
            out.putNextEntry(new ZipEntry("t"));
            out.write(testPack);
        }
        System.setProperty("midlet.jar", jar.getPath());
        try {
            // At the sound prompt the game reads no pack, so the tests have SoundBank to themselves.
            phone = Phone.start().waitFor(16, 20000);
        } finally {
            // The property goes back even if starting fails, so later starts in this JVM use the
            // unmodified jar.
            System.setProperty("midlet.jar", game);
        }
        bank = phone.midlet.getClass().getClassLoader().loadClass("SoundBank");
    }

    @AfterClass
    public static void quit() throws Exception {
        phone.quit();
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : bank.getDeclaredMethods()) {
            // Only the name and argument count are matched, so overloads with equal counts would
            // pick whichever getDeclaredMethods lists first; invoke with a null target reaches
            // static methods only.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void seeksForwardAndBackAndReadsEntriesLittleEndian() throws Exception {
        call("openResource", "/t");
        call("seekEntry", 2);
        assertEquals(7, call("readUnsignedByte"));
        // The bytes 0x34, 0x12 read little-endian give 0x1234.
        assertEquals(0x1234, call("readUnsignedShort"));
        byte[] three = new byte[3];
        call("readInto", three, 3);
        assertArrayEquals(new byte[] { 1, 2, 3 }, three);
        // Back to an earlier entry: the reader starts the pack again.
        call("seekEntry", 0);
        // Entry 0 starts with its text count, 2.
        assertEquals(2, call("readUnsignedShort"));
        // readEntry gives the entry's payload without its lead byte.
        assertArrayEquals(new byte[] { 7, 0x34, 0x12, 1, 2, 3 }, (byte[]) call("readEntry", 2));
        // The pack has entries 0 to 3, so entry 4 gives null.
        assertNull(call("readEntry", 4));
        call("closeResource");
    }

    @Test
    public void seeksAndReadsRightWhenTheStreamGivesFewerBytesThanAskedFor() throws Exception {
        call("openResource", "/t");
        java.lang.reflect.Field stream = bank.getDeclaredField("stream");
        stream.setAccessible(true);
        // Every bulk read now gives at most one byte, so the reader must loop until it has what it
        // asked for; the single-byte read() is left as it was.
        stream.set(null, new FilterInputStream((InputStream) stream.get(null)) {
            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        });
        call("seekEntry", 2);
        assertEquals(7, call("readUnsignedByte"));
        byte[] sine = (byte[]) call("readEntry", 3);
        // sin 90 degrees is 4096, high byte 0x10 at entry 512.
        assertEquals(0x10, sine[1025]);
        call("closeResource");
    }

    @Test
    public void readsTheTextSectionAskedFor() throws Exception {
        call("openResource", "/t");
        call("loadTexts", 1, 0);
        call("closeResource");
        // The texts stay available after closeResource.
        assertEquals("race", call("getText", 0));
        assertEquals("lap", new String((byte[]) call("getTextBytes", 1)));
    }

    @Test
    public void sineTableHasTheWholePeriodAndRandomStaysInItsRange() throws Exception {
        call("openResource", "/t");
        call("loadSineTable", 3);
        call("closeResource");
        java.lang.reflect.Field table = bank.getDeclaredField("sinTable");
        table.setAccessible(true);
        short[] sine = (short[]) table.get(null);
        assertEquals(0, sine[0]);
        assertEquals(4096, sine[512]);
        assertEquals(-4096, sine[1536]);
        assertEquals(2896, sine[256]);
        for (int i = 0; i < 200; i++) {
        int r = (Integer) call("randomRange", 5, 9);
        // The range includes its lower bound and excludes its upper bound, so only 5 to 8 may
        // appear.
        assertTrue(r >= 5 && r < 9);
        }
        // Equal bounds give the bound itself.
        assertEquals(4, call("randomRange", 4, 4));
    }
}
