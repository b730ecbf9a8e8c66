/*
 * The MIDlet started in MicroEmulator without a window: boot, loading, splash, the sound prompt,
 * the title and the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartIT {
    @Test
    public void bootsThroughTheSoundPromptAndTitleToTheMainMenu() throws Exception {
        Phone phone = Phone.start().waitFor(16, 20000);
        phone.press(Phone.FIRE).waitFor(17, 10000);
        assertEquals(Boolean.TRUE, phone.get("soundEnabled"));
        phone.press(Phone.FIRE).waitFor(18, 10000);
        phone.quit();
    }
}
