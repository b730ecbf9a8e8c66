/*
 * A sprite sheet: palettes, modules (rectangles of palette indices), frames made of modules,
 * animations made of frames, and the images built from them. A sheet whose frames are glyphs is
 * a font: GameCanvas gives it the shared character map and four metrics, and it draws and
 * measures text. The static side holds the Graphics helpers the game draws through, the flip
 * table, the shared pixel buffer, and the fields that carry text widths and substring limits.
 *
 * Sprite data, as load reads it from a pack entry (the payload that SoundBank.readEntry returns,
 * read from the offset given to load). Multi-byte numbers are little-endian, like the packs:
 *
 *   u8   P                 palette count, 1..255
 *   u8   C                 colours per palette, 1..255
 *   P x C x u32            palette p, colour c: 0xAARRGGBB, alpha 0 transparent, 0xFF opaque.
 *                          0xFF00FF is the game's key colour for cached frames, so no opaque
 *                          colour may be 0xFF00FF. The image table has P rows, indexed by
 *                          callers with a car's colour, so P must cover every colour used.
 *   u16  M                 module count, 1..65535
 *   M x {
 *       u16  w, u16 h      module size, both >= 1
 *       w*h x u8           colour indices (< C), row by row from the top-left pixel
 *   }
 *   u16  F                 frame count
 *   F x {
 *       u8   K             part count (0 = an empty frame, 0 x 0)
 *       K x {
 *           u16 module
 *           s16 dx, s16 dy top-left of the module relative to the point the frame is drawn at
 *       }
 *   }
 *   u16  A                 animation count (0 allowed)
 *   A x {
 *       u8   L             frames in the animation, >= 1
 *       L x u16 frame      frame indices
 *   }
 *
 * A frame's box is the union of its parts. Drawn with flag bit 0 (mirror) a part goes to
 * x - dx - w and is mirrored; with bit 1 (flip) it goes to y - dy - h and is flipped.
 *
 * Fonts use the same data: frame g is glyph g, and the character map (set by GameCanvas, not
 * stored here) turns a character c into glyph charMap[c] & 0xFF. A glyph advances the pen by its
 * frame width plus metrics[0]; a space advances it by metrics[3]; a newline moves down by
 * metrics[2] + metrics[1]. The metrics (gap, line gap, line height, space width) are set by
 * GameCanvas too.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {
    /**
     * Flip flags (bit 0 mirror, bit 1 flip) to lcdui.game.Sprite transforms: none, TRANS_MIRROR,
     * TRANS_MIRROR_ROT180 (a vertical flip) and TRANS_ROT180 (both).
     */
    static final int[] flipTransforms = new int[] {
        javax.microedition.lcdui.game.Sprite.TRANS_NONE,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
        javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
        javax.microedition.lcdui.game.Sprite.TRANS_ROT180
    };
    /**
     * Pixel buffer shared with GameCanvas, which sets and overwrites it. It is used only within a
     * call, and never replaced: a call that finds it null or too small allocates its own.
     */
    static int[] scratch;
    /** Width of the text measured by the last measureWord. */
    static int wordWidth;
    /** Width of the widest line drawn by the last drawText or measureText. */
    static int lastTextWidth;
    /** When >= 0, drawText and measureText start at this character instead of 0. */
    static int drawStart = -1;
    /** When >= 0, drawText and measureText stop before this character instead of the end. */
    static int drawEnd = -1;

    /** ARGB colours, [palette][colour]; read whenever images are built or raw data drawn. */
    int[][] palettes;
    /** Number of palettes, for callers that loop over them. */
    int paletteCount;
    /** Palette used by the draw calls. */
    int currentPalette;
    /** Module images, [palette][module]; null where not built. */
    Image[][] images;
    /** Colour indices of each module, [module][pixel]; null once freed. */
    byte[][] rawData;
    int moduleCount;
    /** Per-module type and flag, zero when loaded; a module of type -1 is not drawn. */
    byte[] moduleTypes;
    byte[] moduleFlags;
    /** Character code to glyph (frame) index, masked with 0xFF. */
    short[] charMap;
    /** Font metrics: glyph gap, line gap, line height, space width. */
    short[] metrics;

    private int[] moduleWidths;
    private int[] moduleHeights;
    /** Parts of each frame: module, dx, dy, three ints a part. */
    private int[][] frameParts;
    private int[][] animations;
    /** Bounds buffer for frameWidth and frameHeight. */
    private final int[] box = new int[4];
    /** Read position in the data during load. */
    private int position;

    void load(byte[] data, int offset, int unused1, int unused2) {
        position = offset;
        int count = readByte(data);
        int colours = readByte(data);
        palettes = new int[count][colours];
        for (int p = 0; p < count; p++) {
            for (int c = 0; c < colours; c++) {
                palettes[p][c] = readShort(data) | (readShort(data) << 16);
            }
        }
        paletteCount = count;
        currentPalette = 0;
        images = new Image[count][];
        moduleCount = readShort(data);
        moduleWidths = new int[moduleCount];
        moduleHeights = new int[moduleCount];
        rawData = new byte[moduleCount][];
        moduleTypes = new byte[moduleCount];
        moduleFlags = new byte[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            int width = moduleWidths[m] = readShort(data);
            int height = moduleHeights[m] = readShort(data);
            rawData[m] = new byte[width * height];
            System.arraycopy(data, position, rawData[m], 0, width * height);
            position += width * height;
        }
        frameParts = new int[readShort(data)][];
        for (int f = 0; f < frameParts.length; f++) {
            int[] parts = frameParts[f] = new int[readByte(data) * 3];
            for (int i = 0; i < parts.length; i += 3) {
                parts[i] = readShort(data);
                parts[i + 1] = (short) readShort(data);
                parts[i + 2] = (short) readShort(data);
            }
        }
        animations = new int[readShort(data)][];
        for (int a = 0; a < animations.length; a++) {
            int[] frames = animations[a] = new int[readByte(data)];
            for (int i = 0; i < frames.length; i++) {
                frames[i] = readShort(data);
            }
        }
    }

    private int readByte(byte[] data) {
        return data[position++] & 0xff;
    }

    private int readShort(byte[] data) {
        return readByte(data) | (readByte(data) << 8);
    }

    /**
     * Builds the images of modules firstModule..lastModule (-1: the last one) in the given
     * palette. Nothing is built once the raw data is freed, or for a palette the data lacks.
     */
    void buildImages(int palette, int firstModule, int lastModule, int unused) {
        if (rawData == null || palette < 0 || palette >= palettes.length) {
            return;
        }
        if (lastModule < 0) {
            lastModule = moduleCount - 1;
        }
        if (images[palette] == null) {
            images[palette] = new Image[moduleCount];
        }
        for (int m = firstModule; m <= lastModule; m++) {
            images[palette][m] = Image.createRGBImage(decode(m, palette, 0), moduleWidths[m],
                    moduleHeights[m], true);
        }
    }

    /** Drops the raw data; built images stay. */
    void freeData() {
        rawData = null;
    }

    void setPalette(int palette) {
        currentPalette = palette;
    }

    int getPalette() {
        return currentPalette;
    }

    /**
     * Draws a frame with its origin at (x, y) in the current palette. Each module comes from its
     * built image, else from the raw data, else from palette 0's image; with none it is skipped.
     * Flag bit 0 mirrors the frame about x, bit 1 flips it about y.
     */
    void draw(Graphics g, int frame, int x, int y, int flags) {
        int[] parts = frameParts[frame];
        // A palette the data lacks draws in palette 0.
        int palette = currentPalette >= 0 && currentPalette < palettes.length ? currentPalette : 0;
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            if (moduleTypes[m] == -1) {
                continue;
            }
            int width = moduleWidths[m];
            int height = moduleHeights[m];
            int left = (flags & 1) != 0 ? x - parts[i + 1] - width : x + parts[i + 1];
            int top = (flags & 2) != 0 ? y - parts[i + 2] - height : y + parts[i + 2];
            Image image = moduleImage(palette, m);
            if (image == null && rawData != null) {
                // A phone's drawRGB clips to the clip area; MicroEmulator's throws for pixels
                // outside the surface, so only the part inside the clip is passed.
                int clipLeft = Math.max(left, g.getClipX());
                int clipTop = Math.max(top, g.getClipY());
                int clipWidth = Math.min(left + width, g.getClipX() + g.getClipWidth()) - clipLeft;
                int clipHeight = Math.min(top + height, g.getClipY() + g.getClipHeight()) - clipTop;
                if (clipWidth > 0 && clipHeight > 0) {
                    g.drawRGB(decode(m, palette, flags), (clipTop - top) * width + clipLeft - left, width,
                            clipLeft, clipTop, clipWidth, clipHeight, true);
                }
                continue;
            }
            if (image == null) {
                image = moduleImage(0, m);
            }
            if (image != null) {
                g.drawRegion(image, 0, 0, width, height, flipTransforms[flags & 3], left, top,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private Image moduleImage(int palette, int module) {
        if (images == null || palette < 0 || palette >= images.length || images[palette] == null) {
            return null;
        }
        return images[palette][module];
    }

    /** Colour values of one module, mirrored or flipped by flags, in a buffer w*h long or more. */
    private int[] decode(int module, int palette, int flags) {
        int width = moduleWidths[module];
        int height = moduleHeights[module];
        int[] argb = scratch;
        if (argb == null || argb.length < width * height) {
            argb = new int[width * height];
        }
        byte[] pixels = rawData[module];
        int[] colours = palettes[palette];
        for (int row = 0; row < height; row++) {
            int target = ((flags & 2) != 0 ? height - 1 - row : row) * width;
            for (int col = 0; col < width; col++) {
                int colour = colours[pixels[row * width + col] & 0xff];
                argb[target + ((flags & 1) != 0 ? width - 1 - col : col)] = colour;
            }
        }
        return argb;
    }

    /** Draws frame index of animation anim. */
    void drawFrame(Graphics g, int anim, int index, int x, int y, int flags) {
        draw(g, animations[anim][index], x, y, flags);
    }

    int frameCount(int anim) {
        return animations[anim].length;
    }

    /** The first frame of animation anim. */
    int frameAt(int anim) {
        return animations[anim][0];
    }

    int frameWidth(int frame) {
        getBounds(box, frame, 0, 0, 0);
        return box[2] - box[0];
    }

    int frameHeight(int frame) {
        getBounds(box, frame, 0, 0, 0);
        return box[3] - box[1];
    }

    /** Stores left, top, right, bottom of the frame drawn at (x, y) with flags; (x, y) if empty. */
    void getBounds(int[] out, int frame, int x, int y, int flags) {
        int[] parts = frameParts[frame];
        out[0] = out[2] = x;
        out[1] = out[3] = y;
        for (int i = 0; i < parts.length; i += 3) {
            int width = moduleWidths[parts[i]];
            int height = moduleHeights[parts[i]];
            int left = (flags & 1) != 0 ? x - parts[i + 1] - width : x + parts[i + 1];
            int top = (flags & 2) != 0 ? y - parts[i + 2] - height : y + parts[i + 2];
            if (i == 0 || left < out[0]) {
                out[0] = left;
            }
            if (i == 0 || top < out[1]) {
                out[1] = top;
            }
            if (i == 0 || left + width > out[2]) {
                out[2] = left + width;
            }
            if (i == 0 || top + height > out[3]) {
                out[3] = top + height;
            }
        }
    }

    /** Draws text; see paintText. */
    void drawText(Graphics g, String text, int x, int y, int anchor) {
        paintText(g, text, x, y, anchor);
    }

    /** Draws text like drawText and returns its height. */
    int measureText(Graphics g, String text, int x, int y, int anchor) {
        return paintText(g, text, x, y, anchor);
    }

    /** Sets wordWidth to the width of text[start, end). */
    void measureWord(String text, int start, int end) {
        wordWidth = lineWidth(text, start, end);
    }

    /**
     * Draws the characters drawStart..drawEnd of text (all of it where these are -1), line by
     * line. The anchor places each line horizontally (LEFT, HCENTER, RIGHT; 0 is LEFT) and the
     * whole block vertically (TOP, VCENTER, BOTTOM; 0 is TOP). Sets lastTextWidth to the widest
     * line and returns the block height: lines * lineHeight + (lines - 1) * lineGap.
     */
    private int paintText(Graphics g, String text, int x, int y, int anchor) {
        int start = drawStart >= 0 ? drawStart : 0;
        int end = drawEnd >= 0 && drawEnd < text.length() ? drawEnd : text.length();
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        int height = lines * metrics[2] + (lines - 1) * metrics[1];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        lastTextWidth = 0;
        int lineStart = start;
        for (int i = start; i <= end; i++) {
            if (i < end && text.charAt(i) != '\n') {
                continue;
            }
            int width = lineWidth(text, lineStart, i);
            if (width > lastTextWidth) {
                lastTextWidth = width;
            }
            int penX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                penX -= width >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                penX -= width;
            }
            for (int j = lineStart; j < i; j++) {
                char c = text.charAt(j);
                if (c == ' ') {
                    penX += metrics[3];
                } else {
                    int glyph = glyph(c);
                    draw(g, glyph, penX, y, 0);
                    penX += frameWidth(glyph) + metrics[0];
                }
            }
            y += metrics[2] + metrics[1];
            lineStart = i + 1;
        }
        return height;
    }

    /** Width of text[start, end), which holds no newline. */
    private int lineWidth(String text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            width += c == ' ' ? metrics[3] : frameWidth(glyph(c)) + metrics[0];
        }
        return width;
    }

    private int glyph(char c) {
        return c < charMap.length ? charMap[c] & 0xff : 0;
    }

    static void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x, y, width, height);
    }

    static void setClip(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    /** Draws the top-left width x height of image, transformed, with its top-left at (x, y). */
    static void drawImage(Graphics g, Image image, int width, int height, int transform, int x,
            int y) {
        g.drawRegion(image, 0, 0, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void drawImage(Graphics g, Image image, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Puts arg in place of the first '%' and the character after it (e.g. "%d", "%s"); a
     * template without '%' comes back unchanged.
     */
    static String format(String template, String arg) {
        int at = template.indexOf('%');
        if (at < 0) {
            return template;
        }
        return new StringBuffer(template.substring(0, at)).append(arg)
                .append(template.substring(Math.min(at + 2, template.length()))).toString();
    }
}
