/*
 * The rules Sprite's drawing and text measuring rest on, run through the real class on sprite
 * data written here in the format described at the top of Sprite.java. Drawing goes into a
 * mutable MIDP Image, which needs MicroEmulator's default device: setUpDevice installs it the
 * way MicroEmulator's own headless start does, with no window (java.awt.headless).
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Each test draws on a fresh 64x64 black image and reads the result back pixel by pixel; sheet and
 * font build their sprites from bytes written with Data.
 */
public class SpriteTest {
    private static final int BACKGROUND = 0x000000;
    private static final int RED = 0xFF0000;
    private static final int GREEN = 0x00FF00;
    private static final int BLUE = 0x0000FF;
    private static final int YELLOW = 0xFFFF00;
    /**
     * Colours are compared without alpha, since pixel masks it off.
     */
    private static final int WHITE = 0xFFFFFF;

    private Image image;
    private Graphics g;

    @BeforeClass
    public static void setUpDevice() throws Exception {
        DeviceFactory.setDevice(DeviceImpl.create(Phone.context(), SpriteTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
    }

    @Before
    public void clearCanvas() {
        // Called again inside tests to wipe the image between two drawings that are compared.
        image = Image.createImage(64, 64);
        g = image.getGraphics();
        g.setColor(BACKGROUND);
        g.fillRect(0, 0, 64, 64);
        // These limits are static on Sprite, so they are reset here or the values set by
        // drawStartAndDrawEndLimitTheText would carry into later tests.
        Sprite.drawStart = -1;
        Sprite.drawEnd = -1;
    }

    /**
     * Two palettes of three colours (0 transparent); module 0 is 3x1 (colours 1, 2, 0), module 1
     * is 1x1 (colour 1). Frame 0: module 0 at (0,0). Frame 1: module 0 at (1,2), module 1 at
     * (-3,-1). Frame 2: empty. Animation 0: frames 1, 0. Animation 1: frame 2.
     */
    private static Sprite sheet() {
        Data d = new Data();
        d.u8(2).u8(3);
        // Colours are 32-bit ARGB with full alpha; colour 0 is all zero.
        d.u32(0).u32(0xFF000000 | RED).u32(0xFF000000 | GREEN);
        d.u32(0).u32(0xFF000000 | BLUE).u32(0xFF000000 | YELLOW);
        d.u16(2);
        // Width, height, then one palette index per pixel, row by row.
        d.u16(3).u16(1).u8(1).u8(2).u8(0);
        d.u16(1).u16(1).u8(1);
        d.u16(3);
        d.u8(1).u16(0).u16(0).u16(0);
        // Negative offsets go in as 16-bit two's complement, so -3 is stored as 0xFFFD.
        d.u8(2).u16(0).u16(1).u16(2).u16(1).u16(-3).u16(-1);
        d.u8(0);
        d.u16(2);
        d.u8(2).u16(1).u16(0);
        d.u8(1).u16(2);
        Sprite sprite = new Sprite();
        sprite.load(d.bytes(), 0, 0, -1);
        return sprite;
    }

    /**
     * One palette, colour 1 white. Modules 2x3, 3x3 and 5x3; frame g is glyph g: frame 1 uses
     * module 1, frame 129 module 2, every other frame module 0. 'A' is glyph 1, 'B' glyph 2 and
     * 'Z' glyph 129 (stored as a negative byte, as GameCanvas does). Metrics: glyph gap 1, line
     * gap 2, line height 3, space width 4.
     */
    private static Sprite font() {
        Data d = new Data();
        d.u8(1).u8(2).u32(0).u32(0xFF000000 | WHITE);
        int[] widths = { 2, 3, 5 };
        d.u16(3);
        for (int m = 0; m < 3; m++) {
            d.u16(widths[m]).u16(3);
            for (int i = 0; i < widths[m] * 3; i++) {
                d.u8(1);
            }
        }
        d.u16(130);
        for (int f = 0; f < 130; f++) {
            d.u8(1).u16(f == 1 ? 1 : f == 129 ? 2 : 0).u16(0).u16(0);
        }
        d.u16(0);
        Sprite font = new Sprite();
        font.load(d.bytes(), 0, 0, -1);
        font.charMap = new short[300];
        font.charMap['A'] = (byte) 1;
        font.charMap['B'] = (byte) 2;
        font.charMap['Z'] = (byte) 129;
        font.metrics = new short[] { 1, 2, 3, 4 };
        return font;
    }

    @Test
    public void drawPlacesModulesAtTheirOffsetsInTheCurrentPalette() {
        Sprite sprite = sheet();
        // Frame 1 at (10,10): module 0 lands at (11,12) to (13,12) with its third pixel
        // transparent, and module 1 at (7,9), giving the box 7, 9, 13, 13.
        sprite.draw(g, 1, 10, 10, 0);
        assertEquals(RED, pixel(11, 12));
        assertEquals(GREEN, pixel(12, 12));
        assertEquals(BACKGROUND, pixel(13, 12));
        assertEquals(RED, pixel(7, 9));
        assertArrayEquals(new int[] { 7, 9, 13, 13 }, paintedBox());
        sprite.setPalette(1);
        sprite.draw(g, 1, 10, 10, 0);
        assertEquals(BLUE, pixel(11, 12));
        assertEquals(YELLOW, pixel(12, 12));
    }

    @Test
    public void flagsMirrorAboutXAndFlipAboutY() {
        Sprite sprite = sheet();
        // Mirroring moves a part at offset dx of width w to -dx-w: module 0 goes to x 6 to 8
        // reversed, so 7 is green and 8 red, and module 1 goes to x 12.
        sprite.draw(g, 1, 10, 10, 1);
        assertEquals(GREEN, pixel(7, 12));
        assertEquals(RED, pixel(8, 12));
        assertEquals(RED, pixel(12, 9));
        assertArrayEquals(new int[] { 7, 9, 13, 13 }, paintedBox());
        clearCanvas();
        // Flipping moves a part at dy of height h to -dy-h: module 0 goes to y 7 and module 1 to y
        // 10.
        sprite.draw(g, 1, 10, 10, 2);
        assertEquals(RED, pixel(11, 7));
        assertEquals(RED, pixel(7, 10));
        assertArrayEquals(new int[] { 7, 7, 13, 11 }, paintedBox());
    }

    @Test
    public void builtImagesDrawLikeRawDataAndOutliveIt() {
        Sprite built = sheet();
        built.buildImages(0, 0, -1, -1);
        built.buildImages(1, 0, -1, -1);
        // After freeData the built images are all that can be drawn, and they must match the raw
        // drawing for both palettes and all four flag values.
        built.freeData();
        Sprite raw = sheet();
        for (int palette = 0; palette < 2; palette++) {
            for (int flags = 0; flags < 4; flags++) {
                raw.setPalette(palette);
                raw.draw(g, 1, 20, 20, flags);
                int[] expected = pixels();
                clearCanvas();
                built.setPalette(palette);
                built.draw(g, 1, 20, 20, flags);
                assertArrayEquals("palette " + palette + " flags " + flags, expected, pixels());
                clearCanvas();
            }
        }
    }

    @Test
    public void missingImagesFallBackToPaletteZeroElseDrawNothing() {
        Sprite sprite = sheet();
        sprite.buildImages(0, 0, 0, -1);
        sprite.buildImages(7, 0, -1, -1);
        // Images built after freeData have no data to come from.
        sprite.freeData();
        sprite.buildImages(1, 0, -1, -1);
        sprite.setPalette(1);
        sprite.draw(g, 1, 10, 10, 0);
        assertEquals(RED, pixel(11, 12));
        // The box leaves out module 1 at (7,9): with palette 1 set, module 0 falls back to its
        // palette 0 image in red, and module 1, with no image in either palette, draws nothing.
        assertArrayEquals(new int[] { 11, 12, 13, 13 }, paintedBox());
    }

    @Test
    public void modulesOfTypeMinusOneAreNotDrawn() {
        Sprite sprite = sheet();
        sprite.moduleTypes[1] = -1;
        sprite.draw(g, 1, 10, 10, 0);
        // Only module 0's pixels remain, the same box as the fallback case.
        assertArrayEquals(new int[] { 11, 12, 13, 13 }, paintedBox());
    }

    @Test
    public void boundsAreTheUnionOfTheParts() {
        Sprite sprite = sheet();
        int[] box = new int[4];
        sprite.getBounds(box, 1, 10, 10, 0);
        // Bounds include transparent pixels, so module 0 reaches x 14 where the painted box ended
        // at 13.
        assertArrayEquals(new int[] { 7, 9, 14, 13 }, box);
        sprite.getBounds(box, 1, 10, 10, 3);
        // Flags 3 combine both moves: module 0 covers x 6 to 8 and y 7, and module 1 covers x 12
        // and y 10, giving 6, 7, 13, 11.
        assertArrayEquals(new int[] { 6, 7, 13, 11 }, box);
        sprite.getBounds(box, 2, 10, 10, 0);
        // An empty frame gives a zero-size box at the position.
        assertArrayEquals(new int[] { 10, 10, 10, 10 }, box);
        assertEquals(7, sprite.frameWidth(1));
        // Width 14 - 7 and height 13 - 9 from the flags 0 bounds.
        assertEquals(4, sprite.frameHeight(1));
    }

    @Test
    public void drawFrameDrawsTheAnimationsFrame() {
        Sprite sprite = sheet();
        assertEquals(2, sprite.frameCount(0));
        assertEquals(1, sprite.frameAt(0));
        // Animation 0's entry 1 is frame 0, so this must match drawing frame 0 directly.
        sprite.drawFrame(g, 0, 1, 10, 10, 0);
        int[] expected = pixels();
        clearCanvas();
        sprite.draw(g, 0, 10, 10, 0);
        assertArrayEquals(expected, pixels());
    }

    @Test
    public void textWidthIsGlyphWidthsPlusGapsAndSpaces() {
        Sprite font = font();
        // 'A' 3+1, space 4, 'B' 2+1, 'Z' (glyph 129) 5+1, '#' (unmapped: glyph 0) 2+1, and a
        // character past the map (glyph 0) 2+1.
        font.measureWord("xA BZ#\u0400", 1, 7);
        // The sum is 23, and drawText on the same text without the leading 'x' gives the same
        // width, so index 1 to 7 leaves out that 'x'.
        assertEquals(4 + 4 + 3 + 6 + 3 + 3, Sprite.wordWidth);
        font.drawText(g, "A BZ#\u0400", 0, 0, 0);
        assertEquals(Sprite.wordWidth, Sprite.lastTextWidth);
        // Painted width 22 is one less than the measured 23, because the last glyph's trailing gap
        // paints nothing.
        assertArrayEquals(new int[] { 0, 0, 22, 3 }, paintedBox());
    }

    @Test
    public void anchorsPlaceTheTextBlock() {
        Sprite font = font();
        // "A" measures 4 wide and 3 high; centring subtracts half, so x 50 - 2 = 48 and y 50 - 1 =
        // 49, while right and bottom subtract all of it, 46 and 47; painted right edges are one
        // short of the measured width.
        int[][] cases = {
            { 0, 50, 50, 53, 53 },
            { Graphics.LEFT | Graphics.TOP, 50, 50, 53, 53 },
            { Graphics.HCENTER | Graphics.VCENTER, 48, 49, 51, 52 },
            { Graphics.RIGHT | Graphics.BOTTOM, 46, 47, 49, 50 },
            { Graphics.HCENTER | Graphics.BOTTOM, 48, 47, 51, 50 },
            { Graphics.LEFT | Graphics.VCENTER, 50, 49, 53, 52 },
        };
        for (int i = 0; i < cases.length; i++) {
            clearCanvas();
            font.drawText(g, "A", 50, 50, cases[i][0]);
            assertArrayEquals("anchor " + cases[i][0],
                    new int[] { cases[i][1], cases[i][2], cases[i][3], cases[i][4] }, paintedBox());
        }
    }

    @Test
    public void eachLineIsAnchoredAndTheNextStartsOneLinePitchLower() {
        Sprite font = font();
        int height = font.measureText(g, "A\nAA", 30, 10, Graphics.HCENTER | Graphics.TOP);
        // Line height, line gap, line height.
        assertEquals(3 + 2 + 3, height);
        // The widest line, "AA", is 4 + 4.
        assertEquals(8, Sprite.lastTextWidth);
        assertArrayEquals(new int[] { 28, 10, 31, 13 }, paintedBox(0, 0, 64, 15));
        // The second line starts at y 10 + 3 + 2 = 15 and, 8 wide, is centred at x 26; (29,15) is
        // the gap after its first glyph.
        assertArrayEquals(new int[] { 26, 15, 33, 18 }, paintedBox(0, 15, 64, 49));
        assertEquals(BACKGROUND, pixel(29, 15));
    }

    @Test
    public void drawStartAndDrawEndLimitTheText() {
        Sprite font = font();
        Sprite.drawStart = 1;
        Sprite.drawEnd = 3;
        font.drawText(g, "ZAAZ", 0, 0, Graphics.LEFT | Graphics.TOP);
        assertEquals(8, Sprite.lastTextWidth);
        // Only the two A's are drawn, starting at x 0, and the painted edge stops one before the
        // measured 8.
        assertArrayEquals(new int[] { 0, 0, 7, 3 }, paintedBox());
    }

    @Test
    public void formatReplacesTheFirstToken() {
        assertEquals("PRICE: 250 $", Sprite.format("PRICE: %D $", "250"));
        assertEquals("LEVEL 2", Sprite.format("LEVEL %", "2"));
        // Text without a token comes back unchanged.
        assertEquals("NO TOKEN", Sprite.format("NO TOKEN", "7"));
    }

    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, so alpha is masked off to compare with the colour constants.
        return rgb[0] & 0xFFFFFF;
    }

    private int[] pixels() {
        int[] rgb = new int[64 * 64];
        image.getRGB(rgb, 0, 64, 0, 0, 64, 64);
        return rgb;
    }

    private int[] paintedBox() {
        return paintedBox(0, 0, 64, 64);
    }

    /** Left, top, right, bottom (exclusive) of the non-background pixels in the given area. */
    private int[] paintedBox(int x, int y, int width, int height) {
        // The box starts inverted, so an area with no painted pixel comes back as MAX, MAX, MIN,
        // MIN.
        int[] box = { Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };
        for (int row = y; row < y + height; row++) {
            for (int col = x; col < x + width; col++) {
                if (pixel(col, row) != BACKGROUND) {
                    box[0] = Math.min(box[0], col);
                    box[1] = Math.min(box[1], row);
                    box[2] = Math.max(box[2], col + 1);
                    box[3] = Math.max(box[3], row + 1);
                }
            }
        }
        return box;
    }

    /** Little-endian writer for test sprite data. */
    private static final class Data {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Data u8(int value) {
            out.write(value);
            return this;
        }

        Data u16(int value) {
            // Negative values keep their low 16 bits, so -1 is written FF FF.
            return u8(value & 0xFF).u8((value >> 8) & 0xFF);
        }

        Data u32(int value) {
            return u16(value).u16(value >>> 16);
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
