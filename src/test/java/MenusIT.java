/*
 * The menus as a player meets them: boot, splash, the sound prompt, the title and the main menu
 * with each of its screens; options, help, credits, reset progress and statistics. Then the
 * rules they rest on: where a menu cursor wraps, and where the options sit in the saved record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusIT {
    /** Boots, takes the sound prompt's first choice (yes) and leaves the title for the main menu. */
    static Phone toMainMenu(Phone phone) throws Exception {
        phone.waitFor(16, 90000);
        phone.key(Phone.FIRE).waitFor(17, 30000);
        phone.key(Phone.FIRE).waitFor(18, 30000);
        phone.frames(2);
        return phone;
    }

    /** From the main menu: steps right to the entry and confirms it. */
    static Phone open(Phone phone, int entry, int state) throws Exception {
        for (int i = 0; i < entry; i++) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE).waitFor(state, 20000);
        phone.frames(2);
        return phone;
    }

    static Phone back(Phone phone, int state) throws Exception {
        phone.key(Phone.SOFT_RIGHT).waitFor(state, 20000);
        phone.frames(2);
        return phone;
    }

    static int cursor(Phone phone, int slot) throws Exception {
        return ((int[]) phone.get("cursors"))[slot];
    }

    static byte[] record(Phone phone) throws Exception {
        RecordStore store = phone.store.openRecordStore("F5", false);
        return store.getRecord(1);
    }

    /** From the main menu: back, the quit question, yes; state 0 saves and the MIDlet ends. */
    static void quitByMenu(Phone phone) throws Exception {
        phone.key(Phone.SOFT_RIGHT).waitFor(19, 20000);
        phone.frames(2);
        phone.key(Phone.UP).key(Phone.FIRE).waitFor(-1, 20000);
        Thread.sleep(500);
    }

    @Test
    public void soundPromptSetsSoundAndMusicAndTheMainMenuQuits() throws Exception {
        Phone phone = Phone.start().waitFor(16, 90000);
        // The loading screens' footer label, from the boot texts.
        assertEquals("LOADING", new String((byte[]) phone.get("loadingText"), "UTF-8"));
        phone.frames(2);
        assertEquals("yes is offered first", 1, cursor(phone, 0));
        phone.key(Phone.DOWN).key(Phone.FIRE).waitFor(17, 30000);
        assertEquals(Boolean.FALSE, phone.get("soundEnabled"));
        assertEquals(Boolean.FALSE, phone.get("musicEnabled"));
        phone.key(Phone.FIRE).waitFor(18, 30000);
        phone.frames(2);
        // Back asks; no (the first choice) returns, yes quits.
        phone.key(Phone.SOFT_RIGHT).waitFor(19, 20000);
        phone.frames(2);
        assertEquals(0, cursor(phone, 1));
        phone.key(Phone.FIRE).waitFor(18, 20000);
        quitByMenu(phone);
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(phone.midlet));

        // The prompt comes again on the next start; yes turns both on.
        phone = Phone.start(phone.store).waitFor(16, 90000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(17, 30000);
        assertEquals(Boolean.TRUE, phone.get("soundEnabled"));
        assertEquals(Boolean.TRUE, phone.get("musicEnabled"));
        phone.quit();
    }

    @Test
    public void mainMenuEntriesReachTheirScreens() throws Exception {
        Phone phone = toMainMenu(Phone.start());
        back(open(phone, 5, 20), 18);      // options
        back(open(phone, 4, 25), 18);      // statistics
        back(open(phone, 2, 29), 18);      // garage: car dealer
        // Cups: with no career yet the tutorial is offered; no starts the career at cup select.
        open(phone, 1, 61);
        phone.key(Phone.FIRE).waitFor(27, 20000);
        back(phone, 18);
        // The first entry (now "continue") goes through the race set-up 41 to race select.
        assertEquals(131, ((int[]) phone.get("menuIds"))[0]);
        open(phone, 0, 28);
        back(back(phone, 27), 18);
        open(phone, 3, 59);                // quick race
        phone.quit();
    }

    @Test
    public void optionsToggleAndSaveHelpTurnsPagesCreditsShowTheVersion() throws Exception {
        Phone phone = open(toMainMenu(Phone.start()), 5, 20);
        phone.key(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("soundEnabled"));
        assertEquals(0, record(phone)[3]);
        phone.key(Phone.DOWN).key(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("musicEnabled"));
        assertEquals(0, record(phone)[4]);
        boolean metric = (Boolean) phone.get("metricUnits");
        phone.key(Phone.DOWN).key(Phone.FIRE);
        assertEquals(!metric, phone.get("metricUnits"));
        assertEquals(metric ? 0 : 1, record(phone)[2]);

        // Help: right and left turn the pages; back returns to the options.
        phone.key(Phone.DOWN).key(Phone.FIRE).waitFor(21, 20000);
        phone.frames(2);
        assertEquals(0, cursor(phone, 0));
        phone.key(Phone.RIGHT).key(Phone.RIGHT);
        assertEquals(2, cursor(phone, 0));
        phone.key(Phone.LEFT);
        assertEquals(1, cursor(phone, 0));
        back(phone, 20);

        // Credits (the row after help) scroll, and the version line carries the MIDlet-Version.
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN);
        phone.key(Phone.FIRE).waitFor(22, 20000);
        for (int frame = 0; frame < 200 && (Integer) phone.get("creditsTextId") < 29; frame++) {
            phone.frames(1);
        }
        assertEquals("VERSION 1.0.0", phone.get("creditsText"));
        phone.frames(60);
        assertTrue("the credits scroll on", (Integer) phone.get("creditsTextId") > 29);
        back(phone, 20);
        phone.quit();
    }

    @Test
    public void statisticsCountTheSavedProgressAndResetClearsIt() throws Exception {
        Phone phone = toMainMenu(Phone.start());
        // Start the career (no tutorial), so the options offer the reset.
        open(phone, 1, 61);
        phone.key(Phone.FIRE).waitFor(27, 20000);
        back(phone, 18);
        // Progress: cup 0's five races and cup 3's first race have results, and car 5 is owned.
        byte[][] results = (byte[][]) phone.get("raceMedals");
        for (int race = 0; race < 5; race++) {
            results[0][race] = 1;
        }
        results[3][0] = 2;
        ((byte[]) phone.get("upgradeLevels"))[5] = 2;
        quitByMenu(phone);

        phone = toMainMenu(Phone.start(phone.store));
        open(phone, 4, 25);
        // Cups won 2/7, races won 2 + 4 = 6/35, cars owned 3/11 (two are owned from the start).
        assertArrayEquals(new int[] {2, 4, 3}, (int[]) phone.get("statCounts"));
        back(phone, 18);

        // Options: up from the first row wraps to the last, the reset; it asks first, and no keeps
        // the progress.
        open(phone, 5, 20);
        phone.key(Phone.UP).key(Phone.FIRE).waitFor(36, 20000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(20, 20000);
        assertEquals(1, ((byte[][]) phone.get("raceMedals"))[0][0]);
        phone.frames(2);
        phone.key(Phone.UP).key(Phone.FIRE).waitFor(36, 20000);
        phone.frames(2);
        phone.key(Phone.UP).key(Phone.FIRE).waitFor(63, 20000);
        phone.frames(2);
        assertEquals(Boolean.FALSE, phone.get("gameStarted"));
        phone.key(Phone.SOFT_LEFT).waitFor(20, 20000);
        back(phone, 18);
        open(phone, 4, 25);
        assertArrayEquals(new int[] {0, 0, 2}, (int[]) phone.get("statCounts"));
        phone.quit();
    }

    @Test
    public void listsWrapButTheMainMenuAndHelpStopAtTheirEnds() throws Exception {
        Phone phone = Phone.start().waitFor(16, 90000);
        phone.frames(2);
        // The sound prompt's two choices wrap.
        phone.key(Phone.UP);
        assertEquals(0, cursor(phone, 0));
        phone.key(Phone.UP);
        assertEquals(1, cursor(phone, 0));
        phone.key(Phone.FIRE).waitFor(17, 30000);
        phone.key(Phone.FIRE).waitFor(18, 30000);
        phone.frames(2);
        // The main menu's carousel stops at its first and last entries.
        phone.key(Phone.LEFT);
        assertEquals(0, cursor(phone, 0));
        for (int i = 0; i < 6; i++) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(5, cursor(phone, 0));
        phone.key(Phone.FIRE).waitFor(20, 20000);
        phone.frames(2);
        // The options wrap over their five rows while the reset row is hidden.
        phone.key(Phone.UP);
        assertEquals(4, cursor(phone, 1));
        phone.key(Phone.DOWN);
        assertEquals(0, cursor(phone, 1));
        // Help stops at its first and last pages.
        phone.key(Phone.DOWN).key(Phone.DOWN).key(Phone.DOWN).key(Phone.FIRE).waitFor(21, 20000);
        phone.frames(2);
        phone.key(Phone.LEFT);
        assertEquals(0, cursor(phone, 0));
        for (int i = 0; i < 15; i++) {
            phone.key(Phone.RIGHT);
        }
        assertEquals(14, cursor(phone, 0));
        phone.quit();
    }

    @Test
    public void optionsAreBytes2To4OfTheSavedRecordAndEachToggleWritesOnlyItsOwn() throws Exception {
        Phone phone = open(toMainMenu(Phone.start()), 5, 20);
        // Sound is byte 3, music byte 4, units byte 2; a toggle changes its byte and no other.
        int[] rowsToBytes = {3, 4, 2};
        for (int row = 0; row < 3; row++) {
            byte[] before = record(phone);
            phone.key(Phone.FIRE);
            byte[] after = record(phone);
            for (int i = 0; i < before.length; i++) {
                if (i == rowsToBytes[row]) {
                    assertEquals("byte " + i, 1 - before[i], after[i]);
                } else {
                    assertEquals("byte " + i + " after toggling row " + row, before[i], after[i]);
                }
            }
            phone.key(Phone.DOWN);
        }
        // The next start reads them back from the same bytes: sound off, music on, units
        // toggled once.
        RecordStore store = phone.store.openRecordStore("F5", false);
        byte[] saved = store.getRecord(1);
        saved[2] = 1;
        saved[3] = 0;
        saved[4] = 1;
        store.setRecord(1, saved, 0, saved.length);
        phone.quit();
        phone = Phone.start(phone.store).waitFor(16, 90000);
        assertEquals(Boolean.TRUE, phone.get("metricUnits"));
        assertEquals(Boolean.FALSE, phone.get("soundEnabled"));
        assertEquals(Boolean.TRUE, phone.get("musicEnabled"));
        phone.quit();
    }
}
