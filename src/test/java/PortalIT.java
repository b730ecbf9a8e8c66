/*
 * The online portal (its client is the stand-in in stubs/), opened from the main menu's two
 * extra entries.
 */
import org.junit.Test;

public class PortalIT {
    @Test
    public void bothMenuExtrasOpenThePortalAndLeavingItReturnsToTheMainMenu() throws Exception {
        Phone phone = Phone.start().waitFor(16, 20000);
        phone.press(Phone.FIRE).waitFor(17, 10000);
        phone.press(Phone.FIRE).waitFor(18, 10000);
        // Down twice: the left entry, then the bottom one; confirm opens the portal (4 -> 6).
        phone.press(Phone.DOWN).press(Phone.DOWN).press(Phone.FIRE).waitFor(6, 5000);
        phone.press(Phone.SOFT_RIGHT).waitFor(18, 10000);
        // Up selects the left entry: the portal's default mode (10 -> 11), left by confirm.
        phone.press(Phone.UP).press(Phone.FIRE).waitFor(11, 5000);
        phone.press(Phone.FIRE).waitFor(18, 10000);
        phone.quit();
    }
}
