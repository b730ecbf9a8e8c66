/*
 * Geometry of the tutorial's message box on the 176x220 race screen: the filled box, its outline
 * (one pixel less each way, since drawRoundRect covers width + 1 by height + 1 pixels), and the
 * centre point and wrap width of the message; the "press a key" line sits near the box bottom.
 */
final class LayoutConsts {
    static final int boxX = 4;
    static final int boxY = 60;
    static final int boxWidth = 168;
    static final int boxHeight = 100;
    static final int borderWidth = boxWidth - 1;
    static final int borderHeight = boxHeight - 1;
    static final int textX = 88;
    static final int textY = 100;
    static final int promptY = 148;
    static final int textWidth = 140;
}
