import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundBank implements Runnable {
    private static byte[] buffer;
    private static InputStream stream;
    private static String resourceName;
    private static int entryCount;
    private static int[] entryOffsets;
    private static int dataOffset;
    private static int[] entrySizes;
    private static int position;
    private static Random random;
    static short[] sinTable;
    private static int textCount;
    private static byte[][] texts;
    private static Player[] players;
    // [0]: the sound id last queued to play; ids below 8 are music and jingles.
    static int[] soundState = new int[1];
    // The music to start again when the game is shown after being hidden; -1 for none.
    private static int resumeId = -1;
    private static int command;
    private static long lastTick;

    static boolean openResource(final String name) throws IOException {
        // Compared by reference, so only the identical String object counts as already open.
        if (name == resourceName) {
            return true;
        }
        if (stream != null) {
            stream.close();
        }
        resourceName = name;
        stream = name.getClass().getResourceAsStream(name);
        position = 0; // reset position
        // The resource begins with a little-endian entry count followed by one end offset per
        // entry; offsets are relative to the first byte after this header.
        entryCount = readInt();
        dataOffset = 4;
        if (entryOffsets != null) {
            entryOffsets = null;
        }
        entryOffsets = new int[entryCount + 1];
        if (entrySizes != null) {
            entrySizes = null;
        }
        entrySizes = new int[entryCount];
        entryOffsets[0] = 0;
        for (int i = 0; i < entryCount; i++) {
            entryOffsets[i + 1] = readInt();
            dataOffset += 4;
            // Each entry's first byte is skipped by seekEntry, so the payload size is the gap
            // between consecutive offsets minus one.
            entrySizes[i] = entryOffsets[i + 1] - entryOffsets[i] - 1;
        }
        return true;
    }

    static void seekEntry(final int entryIndex) throws IOException {
        // Absolute stream position of the entry; the header is dataOffset bytes long (4 plus 4 per
        // entry).
        int offset = entryOffsets[entryIndex] + dataOffset;
        if (position == offset) {
            // Already at the entry start: only the leading byte is consumed, matching the path
            // below.
            readRawByte();
            return;
        }
        // The stream cannot move backwards, so seeking to an earlier entry reopens the resource
        // and skips forward from zero.
        if (position > offset) {
            stream.close();
            stream = resourceName.getClass().getResourceAsStream(resourceName);
            position = 0;
        } else {
            offset -= position; // compute relative offset
        }
        skipBytes(offset);
        readRawByte();
    }

    static void skipBytes(final int length) throws IOException {
        if (buffer == null) {
            buffer = new byte[256];
        }
        int remaining = length;
        int read;
        // read may give fewer bytes than asked for, so position and remaining follow the count it
        // returns, up to the end of the stream.
        while (remaining > 0 && (read = stream.read(buffer, 0, Math.min(remaining, 256))) > 0) {
            position += read;
            remaining -= read;
        }
    }

    static void closeResource() throws IOException {
        if (resourceName != null) {
            if (stream != null) {
                stream.close();
                stream = null;
            }
            // Position -1 never equals a real offset, so the next seek after reopening starts from
            // a fresh stream.
            position = -1;
            resourceName = null;
        }
    }

    static int readRawByte() throws IOException {
        final int value;
        // At end of stream -1 is returned and position is left unchanged.
        if ((value = stream.read()) >= 0) {
            ++position;
        }
        return value;
    }

    static int readInto(final byte[] buffer, final int length) throws IOException {
        // Fills buffer[0 .. length), reading again while the stream gives fewer bytes and has more.
        int bytesRead = 0;
        for (int read; bytesRead < length && (read = stream.read(buffer, bytesRead, length - bytesRead)) > 0;) {
            bytesRead += read;
        }
        position += bytesRead;
        return bytesRead;
    }

    static byte[] readEntry(final int entryIndex) {
        try {
            if (entryIndex < 0 || entryIndex >= entryCount) {
                return null;
            }
            byte[] data = null;
            seekEntry(entryIndex);
            data = new byte[entrySizes[entryIndex]];
            readInto(data, data.length);
            return data;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    static int readUnsignedByte() throws IOException {
        return readRawByte() & 0xff;
    }

    static int readUnsignedShort() throws IOException {
        // Little-endian: the first byte read is the low byte, e.g. bytes 0x34, 0x12 give 0x1234.
        return (readRawByte() & 0xff) | ((readRawByte() & 0xff) << 8);
    }

    static int readInt() throws IOException {
        return (readRawByte() & 0xff) | ((readRawByte() & 0xff) << 8)
                | ((readRawByte() & 0xff) << 16)
                | ((readRawByte() & 0xff) << 24);
    }

    static Image loadImage(final int index) {
        byte[] data = null;
        return Image.createImage(data = readEntry(index), 0, data.length);
    }

    static void loadSineTable(final int entry) throws IOException {
        seekEntry(entry);
        if (sinTable != null) {
            sinTable = null;
        }
        // The whole period is read (callers index sinTable[angle & 2047]); 4096 is 1.0.
        sinTable = new short[2048];
        for (int i = 0; i < 2048; i++) {
            sinTable[i] = (short) ((readRawByte() & 0xff) | ((readRawByte() & 0xff) << 8));
        }
        random = new Random(System.currentTimeMillis());
    }

    static int multiplyBy16(final int value) {
        return value << 4;
    }

    static int randomRange(final int min, final int max) {
        if (max == min) {
            return max;
        }
        int value;
        if ((value = random.nextInt()) < 0) {
            value = -value;
        }
        // nextInt can return Integer.MIN_VALUE, whose negation stays negative; the result lies in
        // [min, max) otherwise.
        return min + (value % (max - min));
    }

    static int sineLookup(int angle) {
        if (angle < 0) {
            angle = -angle;
        }
        // One full period is 2048 steps; e.g. angle 2100 reduces to 52.
        final int reduced = angle & 0x7ff;
        if (reduced <= 512) {
            return sinTable[reduced];
        }
        if (reduced < 1024) {
            // Second quarter mirrors the first and negates, e.g. 700 reads -sinTable[324].
            return -sinTable[1024 - reduced];
        }
        if (reduced <= 1536) {
            return -sinTable[reduced - 1024];
        }
        return sinTable[2048 - reduced];
    }

    static void loadTexts(final int section, final int language) throws IOException {
        resetTexts();
        // The entry is the section: 0 the menus, 1 the race, 2 the boot texts.
        seekEntry(section);
        textCount = 0;
        texts = null;
        textCount = readUnsignedShort();
        final int[] offsets = new int[textCount + 1];
        // The offset tables for each language are stored back to back, two bytes per text; this
        // skips the tables before the chosen language.
        skipBytes(language * textCount << 1);
        for (int i = 0; i < textCount; i++) {
            offsets[i] = readUnsignedShort();
        }
        // Skips the tables after the chosen one; with language 0 this is zero bytes, so the layout
        // assumes at most one table follows.
        skipBytes((1 - language - 1) * textCount << 1);
        if (texts != null) {
            texts = null;
        }
        texts = new byte[textCount][];
        int currentOffset = 0;
        for (int j = 0; j < textCount; j++) {
            // Texts are read in stored order; skipping from the end of the previous text assumes
            // offsets are ascending.
            skipBytes(offsets[j] - currentOffset);
            // Each text is a one-byte length (0..255) followed by that many UTF-8 bytes.
            final int length = readRawByte() & 0xff;
            if (texts[j] != null) {
                texts[j] = null;
            }
            texts[j] = new byte[length];
            final int bytesRead = stream.read(texts[j]);
            position += bytesRead;
            currentOffset = offsets[j] + length + 1;
        }
    }

    static void resetTexts() {
        textCount = 0;
        texts = null;
    }

    static byte[] getTextBytes(final int index) {
        return texts[index];
    }

    static String getText(final int index) {
        try {
            return new String(texts[index], "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public final void run() {
        while (true) {
            lastTick = System.currentTimeMillis();
            // The command word packs the action in bits 8..15 and the player index in the low
            // byte, e.g. 256 + 7 plays player 7.
            final int cmd = command >> 8 & 0xff;
            final int arg = command & 0xff;
            switch (cmd) {
                case 1: // PLAY
                    // Cleared before acting so a command queued meanwhile is not lost after this
                    // one, only overwritten if it arrives first.
                    command = 0;
                    if (arg >= 0 && players[arg] != null && !isPlaying(arg)) {
                        try {
                            stopAll();
                            players[arg].start();
                        } catch (Exception e) {
                        }
                    }
                    break;

                case 2: // STOP_PLAYER
                    command = 0;
                    stopPlayer(arg);
                    break;

                case 3: // STOP_ALL
                    command = 0;
                    stopAll();
                    break;
            }
            // Busy-yields until about 62 ms have passed since the tick started, giving roughly 16
            // command checks per second.
            while (System.currentTimeMillis() - lastTick < 62L) {
                Thread.yield();
            }
        }
    }

    static void initPlayers() {
        if (players != null) {
            players = null;
        }
        // Indices 0..7 hold music and 8..23 effects, matching stopMusic and stopEffects.
        players = new Player[24];
        for (int i = 0; i < players.length; i++) {
            players[i] = null;
        }
        new Thread(new SoundBank()).start();
    }

    static void createPlayer(final int index) {
        if (index < 0 || players[index] != null) {
            return;
        }
        if (players[index] == null) {
            try {
                // The player is built from the resource entry with the same index, so sound ids
                // double as entry indices.
                players[index] = Manager.createPlayer(new ByteArrayInputStream(readEntry(index)), "audio/midi");
                players[index].realize();
                players[index].prefetch();
            } catch (Exception e) {
            }
        }
    }

    static boolean queuePlay(final int soundId) {
        // While the music player of the race cup's track is running, only ids 4 and 5 may be queued.
        if (isPlaying(1 + GameCanvas.cupDefs[GameCanvas.raceSettings[1]][0]) && soundId != 4 && soundId != 5) {
            return false;
        }
        // These effect ids are dropped whenever any of players 0..5 is running.
        final boolean dependentEffect = soundId == 13 || soundId == 12 || soundId == 11 || soundId == 6 ||
                soundId == 7 || soundId == 9 || soundId == 8;
        boolean shouldBlock = false;
        if (dependentEffect && (isPlaying(0) || isPlaying(4) || isPlaying(5) ||
                isPlaying(1) || isPlaying(2) || isPlaying(3))) {
            shouldBlock = true;
        }
        if (shouldBlock) {
            return false;
        }
        // An id is queued only if its category is switched on in the options: sound for ids 8
        // and up, music (musicEnabled) for ids below 8, as the canvas counts them (a pause keeps
        // ids below 8 as music; the race music of two cups is 6 and 7).
        final boolean effectsBlocked = !GameCanvas.soundEnabled && soundId >= 8;
        final boolean musicBlocked = !GameCanvas.musicEnabled && soundId < 8;
        if (!effectsBlocked && !musicBlocked) {
            command = 256 + soundId; // PLAY
            soundState[0] = soundId;
            return true;
        }
        return false;
    }

    static void queueStopPlayer(final int index) {
        command = 512 + index; // STOP_PLAYER
    }

    private static void stopPlayer(final int index) {
        try {
            if (index < 0 || index >= 24) {
                return;
            }
            if (players[index] == null) {
                return;
            }
            players[index].stop();
            players[index].deallocate();
        } catch (Exception e) {
        }
    }

    static boolean isPlaying(final int index) {
        if (index == -1 || players == null || players[index] == null) {
            return false;
        }
        if (players[index].getState() == Player.STARTED) {
            return true;
        }
        return false;
    }

    static boolean isSoundPlaying() {
        for (int i = 0; i < 24; i++) {
            if (isPlaying(i)) {
                return true;
            }
        }
        return false;
    }

    // Stops and frees the player of a sound id; createPlayer can build it again.
    static void freePlayer(final int index) {
        stopPlayer(index);
        if (players[index] != null) {
            players[index].close();
            players[index] = null;
        }
    }

    // Realizes and prefetches a sound's player again after a stop has deallocated it.
    static void prepareSound(final int index) {
        try {
            players[index].prefetch();
        } catch (Exception e) {
        }
    }

    // Sets the volume (0..100) of a sound's player.
    static void setVolume(final int index, final int level) {
        try {
            ((VolumeControl) players[index].getControl("VolumeControl")).setLevel(level);
        } catch (Exception e) {
        }
    }

    // Pause and resume (GameCanvas.pauseGame and resumeGame): whether the players exist; music
    // that was playing is kept to start again (keepResumeSound), an effect is not (dropResumeSound);
    // stopForPause stops everything at once.
    static boolean hasPlayers() {
        return players != null;
    }

    static void keepResumeSound() {
        resumeId = soundState[0];
    }

    static void dropResumeSound() {
        resumeId = -1;
    }

    static void stopForPause() {
        stopAll();
    }

    static boolean hasResumeSound() {
        return resumeId >= 0;
    }

    // Starts the kept music again; called on every frame, it does nothing once that is done.
    static void resumeSound() {
        if (resumeId >= 0) {
            queuePlay(resumeId);
            resumeId = -1;
        }
    }

    // In a race the kept music only gets its player ready: the pause menu restarts it.
    static void prepareResumeSound() {
        prepareSound(resumeId);
    }

    static void cancelResumeSound() {
        resumeId = -1;
    }

    static void queueStopAll() {
        command = 768; // STOP_ALL
    }

    static void stopAll() {
        for (int i = 0; i < 24; i++) {
            stopPlayer(i);
        }
    }

    static void stopMusic() {
        for (int i = 0; i <= 7; i++) {
            stopPlayer(i);
        }
    }

    static void stopEffects() {
        for (int i = 8; i < 24; i++) {
            stopPlayer(i);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable escape a method that declares none; the
        // return type only allows "throw sneakyThrow(t)".
        throw (T) thrown;
    }
}
