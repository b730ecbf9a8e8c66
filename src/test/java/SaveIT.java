/*
 * Progress and settings in the RecordStore "F5": a player's changes are saved, the game quits,
 * and the next start reads them back (its first load reads the record); the record's layout
 * (SaveLayout) round-trips every value, and a missing or wrong-sized record gives the defaults.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveIT {
    static void keys(Phone phone, String keys) throws Exception {
        for (char c : keys.toCharArray()) {
            phone.press(c);
        }
    }

    /** Waits until MicroEmulator has destroyed the MIDlet that ended (its threads, its players). */
    static void waitUntilDestroyed(Phone phone) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (MIDletBridge.getMIDletContext(phone.midlet) != null) {
            assertTrue("MIDlet not destroyed", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Object call(Phone phone, String method) throws Exception {
        Method m = phone.canvasClass.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("F5", false);
        assertEquals(1, store.getNumRecords());
        return store.getRecord(1);
    }

    static int intAt(byte[] r, int offset) {
        return (r[offset] & 0xFF) << 24 | (r[offset + 1] & 0xFF) << 16 | (r[offset + 2] & 0xFF) << 8 | r[offset + 3] & 0xFF;
    }

    /** The progress the record holds, as one comparable string. */
    static String progress(Phone phone) throws Exception {
        StringBuilder s = new StringBuilder();
        for (String f : new String[] { "coins", "coinsSpent", "progressPoints", "completionPercent", "completionState", "tutorialOffered",
                "gameStarted", "metricUnits", "textLanguage", "tabCount", "initialized" }) {
            s.append(f).append('=').append(phone.get(f)).append(' ');
        }
        for (String f : new String[] { "raceMedals", "raceObjectivesMet", "raceRecords", "carParts", "upgradeGrid",
                "raceStatus", "upgradeLevels", "raceSettings" }) {
            s.append(f).append('=').append(java.util.Arrays.deepToString(new Object[] { phone.get(f) })).append(' ');
        }
        return s.toString();
    }

    @Test
    public void progressAndSettingsComeBackAfterQuittingAndStartingAgain() throws Exception {
        Phone phone = Phone.start().waitFor(16, 30000);
        phone.press(Phone.FIRE).waitFor(17, 20000);
        phone.press(Phone.FIRE).waitFor(18, 20000);
        assertEquals(0, phone.get("coins"));
        // Options (the last of the six items): units and music switched.
        for (int i = 0; i < 5; i++) {
            phone.press(Phone.RIGHT);
        }
        phone.press(Phone.FIRE).waitFor(20, 10000);
        phone.press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE);
        phone.press(Phone.UP).press(Phone.FIRE);
        assertEquals(Boolean.FALSE, phone.get("metricUnits"));
        assertEquals(Boolean.FALSE, phone.get("musicEnabled"));
        phone.press(Phone.SOFT_RIGHT).waitFor(18, 10000);
        // The main menu's cheat, then '3': money, cars, cups and races, parts, saved by nothing
        // but the quit.
        keys(phone, "79133971*3");
        assertEquals(99999999, phone.get("coins"));
        // Back to the quit question, yes: the game saves and ends.
        phone.press(Phone.SOFT_RIGHT).waitFor(19, 10000);
        String saved = progress(phone);
        phone.press(Phone.UP).press(Phone.FIRE).waitFor(-1, 10000);
        waitUntilDestroyed(phone);

        // Started again: by the sound prompt the saved progress and settings are back; the
        // prompt's own choice then sets sound and music.
        phone = Phone.start(phone.store).waitFor(16, 30000);
        assertEquals(saved, progress(phone));
        assertEquals(Boolean.FALSE, phone.get("musicEnabled"));
        phone.press(Phone.DOWN).press(Phone.FIRE).waitFor(17, 20000);
        assertEquals(Boolean.FALSE, phone.get("soundEnabled"));
        assertEquals(99999999, phone.get("coins"));
        phone.quit();
        waitUntilDestroyed(phone);
    }

    @Test
    public void theRecordHoldsEveryValueAtItsOffsetAndAMissingOrWrongSizedRecordGivesTheDefaults() throws Exception {
        Phone phone = Phone.start().waitFor(16, 30000);
        // No record before this start: the loader saved the defaults as the one record.
        byte[] r = record();
        assertEquals(SaveLayout.recordSize, r.length);
        assertEquals(1, r[0]);
        assertEquals(0, intAt(r, SaveLayout.coinsOffset));
        assertEquals(-1, r[7]);
        assertEquals(-1, r[SaveLayout.raceObjectivesMetOffset]);
        assertEquals(-1, intAt(r, SaveLayout.raceRecordsOffset));
        assertEquals(1, r[SaveLayout.raceStatusOffset]);
        assertEquals(2, r[SaveLayout.upgradeLevelsOffset]);
        assertEquals(2, r[SaveLayout.upgradeGridOffset]);
        assertEquals(-1, r[SaveLayout.completionStateOffset]);
        String defaults = progress(phone);
        byte[] settings0 = ((byte[]) phone.get("raceSettings")).clone();

        // Every value of every block distinct, saved, the last one of each block at its offset.
        byte[][] bonusLevels = (byte[][]) phone.get("raceMedals");
        byte[][][] bonusGrid = (byte[][][]) phone.get("raceObjectivesMet");
        int[][] bestScores2 = (int[][]) phone.get("raceRecords");
        byte[][] levelData = (byte[][]) phone.get("carParts");
        byte[][][] upgradeGrid = (byte[][][]) phone.get("upgradeGrid");
        byte[][] carUpgrades = (byte[][]) phone.get("raceStatus");
        byte[] upgradeLevels = (byte[]) phone.get("upgradeLevels");
        byte[] settings = (byte[]) phone.get("raceSettings");
        int n = 0;
        for (int i = 0; i < 7; i++) {
            for (int j = 0; j < 5; j++) {
                bonusLevels[i][j] = (byte) ++n;
                bonusGrid[i][j][0] = (byte) ++n;
                bonusGrid[i][j][1] = (byte) ++n;
                bestScores2[i][j] = 1000000 * ++n;
                carUpgrades[i][j] = (byte) ++n;
            }
        }
        for (int i = 0; i < 11; i++) {
            for (int j = 0; j < 8; j++) {
                levelData[i][j] = (byte) ++n;
                for (int k = 0; k < 4; k++) {
                    upgradeGrid[i][j][k] = (byte) ++n;
                }
            }
            upgradeLevels[i] = (byte) ++n;
        }
        for (int i = 0; i < 6; i++) {
            settings[i] = (byte) ++n;
        }
        phone.set("coins", 123456789);
        phone.set("coinsSpent", 23456789);
        phone.set("progressPoints", 34567);
        phone.set("completionPercent", 35);
        phone.set("completionState", 6);
        phone.set("tutorialOffered", true);
        phone.set("gameStarted", true);
        phone.set("metricUnits", !(Boolean) phone.get("metricUnits"));
        phone.set("tabCount", 3);
        assertTrue((Boolean) call(phone, "saveGame"));
        String progress = progress(phone);
        r = record();
        assertEquals(SaveLayout.recordSize, r.length);
        assertEquals(1, r[SaveLayout.tutorialOfferedOffset]);
        assertEquals(1, r[SaveLayout.gameStartedOffset]);
        assertEquals(bonusLevels[6][4], r[SaveLayout.tutorialOfferedOffset - 1]);
        assertEquals(bonusGrid[6][4][1], r[SaveLayout.raceRecordsOffset - 1]);
        assertEquals(bestScores2[6][4], intAt(r, SaveLayout.carPartsOffset - 4));
        assertEquals(levelData[10][7], r[SaveLayout.upgradeGridOffset - 1]);
        assertEquals(upgradeGrid[10][7][3], r[SaveLayout.raceStatusOffset - 1]);
        assertEquals(carUpgrades[6][4], r[SaveLayout.upgradeLevelsOffset - 1]);
        assertEquals(upgradeLevels[10], r[SaveLayout.progressPointsOffset - 1]);
        assertEquals(34567, intAt(r, SaveLayout.progressPointsOffset));
        assertEquals(123456789, intAt(r, SaveLayout.coinsOffset));
        assertEquals(23456789, intAt(r, SaveLayout.coinsSpentOffset));
        assertEquals(35, intAt(r, SaveLayout.completionPercentOffset));
        assertEquals(settings[5], r[SaveLayout.completionStateOffset - 1]);
        assertEquals(6, r[SaveLayout.recordSize - 1]);

        // Cleared in memory, then read back whole.
        call(phone, "resetState");
        for (int i = 0; i < 11; i++) {
            java.util.Arrays.fill(levelData[i], (byte) 0);
        }
        java.util.Arrays.fill(settings, (byte) 0);
        assertTrue((Boolean) call(phone, "loadGame"));
        assertEquals(progress, progress(phone));
        assertEquals((int) settings[1], phone.get("selectedCup"));

        // A record of another size counts as none: the progress goes back to the defaults, which
        // are saved in full (the choices and settings that resetState keeps are put back here).
        RecordStore store = RecordStore.openRecordStore("F5", false);
        store.setRecord(1, new byte[SaveLayout.recordSize - 1], 0, SaveLayout.recordSize - 1);
        phone.set("metricUnits", !(Boolean) phone.get("metricUnits"));
        phone.set("tabCount", 0);
        for (int i = 0; i < 11; i++) {
            java.util.Arrays.fill(levelData[i], (byte) 0);
        }
        System.arraycopy(settings0, 0, settings, 0, 6);
        assertFalse((Boolean) call(phone, "loadGame"));
        assertEquals(defaults, progress(phone));
        assertEquals(SaveLayout.recordSize, record().length);
        assertArrayEquals(new byte[] { 0, 0, 0, 0 }, java.util.Arrays.copyOfRange(record(), SaveLayout.coinsOffset, SaveLayout.coinsOffset + 4));
        phone.quit();
        waitUntilDestroyed(phone);
    }
}
