/*
 * Music and effects through SoundBank's MMAPI players in MicroEmulator: the sounds the options
 * queue are played, and music switched off stops and stays off. MicroEmulator's MIDI players need
 * an audio output (Java Sound's default mixer); on a machine without a sound card, ALSA's null
 * device gives one: failsafe sets ALSA_CONFIG_PATH to src/test/alsa-null.conf (pom.xml).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundIT {
    static Object bank(Phone phone, String field) throws Exception {
        java.lang.reflect.Field f = phone.canvasClass.getClassLoader().loadClass("SoundBank").getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    static Player player(Phone phone, int id) throws Exception {
        return ((Player[]) bank(phone, "players"))[id];
    }

    /**
     * Whether the sound's player plays within the time: started, and its sequencer's position
     * moving. (Without an audio output MicroEmulator's player has no sequencer: it reports
     * STARTED at once, at media time 0, and never ends.)
     */
    static boolean playingWithin(Phone phone, int id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Player player = player(phone, id);
            if (player.getState() == Player.STARTED && player.getMediaTime() > 0) {
                return true;
            }
            Thread.sleep(5);
        }
        return false;
    }

    /** Whether the sound plays to its end within the time: MicroEmulator then closes its player. */
    static boolean endedWithin(Phone phone, int id, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (player(phone, id).getState() != Player.CLOSED) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(5);
        }
        return true;
    }

    static boolean queuePlay(Phone phone, int id) throws Exception {
        Method m = phone.canvasClass.getClassLoader().loadClass("SoundBank").getDeclaredMethod("queuePlay", int.class);
        m.setAccessible(true);
        return (Boolean) m.invoke(null, id);
    }

    @Test
    public void theOptionsPlayAnEffectAndTheMusicAndMusicOffStopsItAndKeepsItOff() throws Exception {
        Phone phone = Phone.start().waitFor(16, 30000);
        // No at the sound prompt: sound and music off, so the menus start no music.
        phone.press(Phone.DOWN).press(Phone.FIRE).waitFor(17, 20000);
        phone.press(Phone.FIRE).waitFor(18, 20000);
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals(Player.PREFETCHED, player(phone, 0).getState());
        phone.press(Phone.FIRE).waitFor(20, 10000);

        // Sound on: the confirm effect 8 is queued and played.
        phone.press(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("soundEnabled"));
        assertTrue("effect 8 played to its end", endedWithin(phone, 8, 5000));
        // Music on: the menu music 0 is queued and played.
        phone.press(Phone.DOWN).press(Phone.FIRE);
        assertEquals(Boolean.TRUE, phone.get("musicEnabled"));
        assertTrue("music 0 playing", playingWithin(phone, 0, 5000));
        assertEquals(0, ((int[]) bank(phone, "soundState"))[0]);

        // Music off: the music (ten seconds long) stops at once, and no music is queued after it,
        // the race music of every cup included, while effects still are.
        phone.press(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("musicEnabled"));
        long end = System.currentTimeMillis() + 3000;
        while (player(phone, 0).getState() == Player.STARTED && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        // Stopped and freed before its end (which would have closed it).
        assertEquals(Player.REALIZED, player(phone, 0).getState());
        phone.press(Phone.SOFT_RIGHT).waitFor(18, 10000);
        Thread.sleep(500);
        assertEquals(Player.REALIZED, player(phone, 0).getState());
        for (int id = 0; id < 8; id++) {
            assertFalse("music " + id + " queued", queuePlay(phone, id));
        }
        assertTrue(queuePlay(phone, 9));
        phone.quit();
        SaveIT.waitUntilDestroyed(phone);
    }
}
