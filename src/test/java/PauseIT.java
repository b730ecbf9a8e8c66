/*
 * Pausing a race as a player does: hiding the MIDlet (the emulator's window minimised) and
 * showing it again brings up the pause menu, which resumes the race; the pause key opens it too,
 * with the in-race options and help, restart, quit to the menu and exit behind it; after a lost
 * race the retry prompt restarts it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseIT {
    Phone phone;

    @After
    public void quit() throws Exception {
        if (phone != null) {
            phone.quit();
        }
    }

    /** Moves the pause menu's cursor to the row with the arrow keys. */
    static Phone row(Phone phone, int row) throws Exception {
        phone.frames(2);
        while (((int[]) phone.get("cursors"))[0] != row) {
            phone.key(((int[]) phone.get("cursors"))[0] < row ? Phone.DOWN : Phone.UP);
        }
        return phone;
    }

    @Test
    public void hidingTheGamePausesTheRaceResumeGoesOnAndExitEndsTheGame() throws Exception {
        phone = RaceIT.toRace(RaceIT.toMainMenu(Phone.start()));
        MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
        access.pauseApp();
        int ticks = (Integer) phone.get("tickCount");
        Thread.sleep(500);
        assertEquals(ticks, phone.get("tickCount"));
        access.startApp();
        phone.waitFor(49, 10000);

        row(phone, 1).key(Phone.FIRE).waitFor(53, 10000);
        int segment = RaceIT.car(phone, "player", "trackPos");
        phone.frames(30);
        assertTrue(RaceIT.car(phone, "player", "trackPos") != segment);

        phone.key(Phone.SOFT_LEFT).waitFor(49, 10000);
        row(phone, 6).key(Phone.FIRE).waitFor(50, 10000);
        phone.frames(2);
        phone.key(Phone.DOWN).key(Phone.FIRE);
        SaveIT.waitUntilDestroyed(phone);
        phone = null;
    }

    @Test
    public void pauseMenuOptionsHelpRestartRetryAndQuitToTheMenu() throws Exception {
        phone = RaceIT.toRace(RaceIT.toMainMenu(Phone.start()));
        phone.key(Phone.SOFT_LEFT).waitFor(49, 10000);

        // The in-race options toggle the sound; back returns to the pause menu.
        Object sound = phone.get("soundEnabled");
        row(phone, 3).key(Phone.FIRE).waitFor(60, 10000);
        phone.frames(2);
        phone.key(Phone.FIRE);
        assertEquals(!(Boolean) sound, phone.get("soundEnabled"));
        phone.key(Phone.SOFT_RIGHT).waitFor(49, 10000);

        // The help pages turn and wrap; back returns to the pause menu.
        row(phone, 4).key(Phone.FIRE).waitFor(52, 10000);
        phone.frames(2);
        phone.key(Phone.LEFT);
        assertEquals(14, ((int[]) phone.get("cursors"))[1]);
        phone.key(Phone.SOFT_RIGHT).waitFor(49, 10000);

        // Restart asks first: no stays in the pause menu, yes starts the race again.
        row(phone, 2).key(Phone.FIRE).waitFor(50, 10000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(49, 10000);
        row(phone, 2).key(Phone.FIRE).waitFor(50, 10000);
        phone.frames(2);
        phone.key(Phone.DOWN).key(Phone.FIRE).waitFor(56, 10000).waitFor(53, 60000);

        // A lost race asks to retry, which starts it again.
        RaceIT.rivalAhead(phone, 3);
        RaceIT.finish(phone);
        phone.waitFor(51, 60000);
        phone.frames(2);
        phone.key(Phone.FIRE).waitFor(56, 10000).waitFor(53, 60000);

        // Quit to the menu, after a yes, ends the race at the main menu.
        phone.key(Phone.SOFT_LEFT).waitFor(49, 10000);
        row(phone, 5).key(Phone.FIRE).waitFor(50, 10000);
        phone.frames(2);
        phone.key(Phone.DOWN).key(Phone.FIRE).waitFor(47, 10000).waitFor(18, 60000);
    }
}
