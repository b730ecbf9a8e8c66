/*
 * Stand-in for the client of the online portal (the game's online content and updates service),
 * whose server cannot be had here. It keeps only the members the game calls: it draws a plain
 * screen with the title the portal was opened with, says that no content is available, and
 * reports done when the confirm or back command arrives, so the game returns to its menu. It
 * never has content or updates.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class OnlinePortal {
    /** Command codes the canvas sends for the confirm keys (fire, left soft) and back (right soft). */
    private static final byte CONFIRM = 25;
    private static final byte BACK = 26;

    private static int width = 176;
    private static String title = "";

    static void init(MIDlet midlet, Display display, int screenWidth) {
        width = screenWidth;
    }

    static void open(String portalTitle) {
        title = portalTitle;
    }

    static void openDefault() {
        open("");
    }

    static boolean hasContent() {
        return false;
    }

    static boolean hasUpdates() {
        return false;
    }

    static void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, 220);
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, width / 2, 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("No content available", width / 2, 100, Graphics.TOP | Graphics.HCENTER);
        g.drawString("Back", width - 2, 218, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Returns whether the portal is done: true on confirm or back. */
    static boolean handleKey(byte command) {
        return command == CONFIRM || command == BACK;
    }
}
