package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Holds the MIDlet and the canvas, reads and writes the shared byte buffer, and draws the texts
 * it holds with three bitmap fonts. A text is a run of Latin-1 bytes ending at 0; byte 10 breaks
 * the line.
 *
 * A font image is a grid of 16 x 14 equal cells holding characters 32 to 255, row by row.
 * copyImage measures each glyph and writes the font's table into the buffer: the cell height,
 * then one width per character.
 */
public class TextRenderer {
    public static GameCanvas canvas;
    public static Random random = new Random();

    private static MIDlet midlet;
    private static final Image[] fontImages = new Image[3];
    private static final int[] fontTables = new int[3];
    private static byte[] fontBuffer;
    private static int currentFont;

    public static void init(MIDlet owner) {
        midlet = owner;
    }

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static void attach(GameCanvas owner) {
        canvas = owner;
    }

    /**
     * Seeds the shared random generator. The count of resource slots the canvas asks for needs no
     * room here, since each loader keeps its own.
     */
    public static void initResources(int count) {
        random = new Random(System.currentTimeMillis());
    }

    /** Clears the play area before the screen paints over it. */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0);
        g.fillRect(x, y, w, h);
    }

    /**
     * Reads a resource into buf. With index set the resource is a text file of lines "id=text",
     * in rising id order, "\n" standing for byte 10 and lines starting with '#' left out. The
     * table of the texts' offsets (a short per id) starts at 0, the texts follow it, each ending
     * at 0. Returns the number of bytes used, or -1 if the resource is missing.
     */
    public static int loadFile(String path, byte[] buf, boolean index) {
        byte[] data = readResource(path);
        if (data == null) {
            return -1;
        }
        if (!index) {
            System.arraycopy(data, 0, buf, 0, Math.min(data.length, buf.length));
            return data.length;
        }
        int lineStart = 0;
        int last = -1;
        int out = 2 * (highestId(data) + 1);
        while (lineStart < data.length) {
            int lineEnd = lineStart;
            while (lineEnd < data.length && data[lineEnd] != '\n') {
                lineEnd++;
            }
            int end = lineEnd > lineStart && data[lineEnd - 1] == '\r' ? lineEnd - 1 : lineEnd;
            if (end > lineStart && data[lineStart] != '#') {
                int i = lineStart;
                int id = 0;
                while (data[i] != '=') {
                    id = id * 10 + data[i++] - '0';
                }
                // Ids a file leaves out read the text of the next id.
                for (last++; last <= id; last++) {
                    writeShort(buf, 2 * last, (short) out);
                }
                last = id;
                for (i++; i < end; i++) {
                    if (data[i] == '\\' && i + 1 < end && data[i + 1] == 'n') {
                        buf[out++] = 10;
                        i++;
                    } else {
                        buf[out++] = data[i];
                    }
                }
                buf[out++] = 0;
            }
            lineStart = lineEnd + 1;
        }
        return out;
    }

    private static int highestId(byte[] data) {
        int highest = -1;
        for (int lineStart = 0; lineStart < data.length; ) {
            int id = 0;
            int i = lineStart;
            if (data[i] != '#' && data[i] != '\n' && data[i] != '\r') {
                while (data[i] != '=') {
                    id = id * 10 + data[i++] - '0';
                }
                highest = Math.max(highest, id);
            }
            while (i < data.length && data[i] != '\n') {
                i++;
            }
            lineStart = i + 1;
        }
        return highest;
    }

    private static byte[] readResource(String path) {
        InputStream in = TextRenderer.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            byte[] data = new byte[4096];
            int length = 0;
            for (int n; (n = in.read(data, length, data.length - length)) > 0; ) {
                length += n;
                if (length == data.length) {
                    byte[] larger = new byte[data.length * 2];
                    System.arraycopy(data, 0, larger, 0, length);
                    data = larger;
                }
            }
            in.close();
            byte[] result = new byte[length];
            System.arraycopy(data, 0, result, 0, length);
            return result;
        } catch (IOException e) {
            return null;
        }
    }

    /** Offset of text id, read from the table at tableOffset. */
    public static int lookupOffset(byte[] buf, int tableOffset, int id) {
        return readShort(buf, tableOffset + 2 * id) & 0xffff;
    }

    public static int readByte(byte[] buf, int offset) {
        return buf[offset];
    }

    public static short readShort(byte[] buf, int offset) {
        return (short) ((buf[offset] & 255) << 8 | buf[offset + 1] & 255);
    }

    public static void writeShort(byte[] buf, int offset, short value) {
        buf[offset] = (byte) (value >> 8);
        buf[offset + 1] = (byte) value;
    }

    /**
     * Takes fontImage as font number font and writes its table at tableOffset: the cell height,
     * then the width of each character 32..255 (the glyph's last column holding a pixel, plus one
     * for spacing; a space is a third of the cell).
     */
    public static void copyImage(Image fontImage, byte[] buf, int tableOffset, int font) {
        fontImages[font] = fontImage;
        fontTables[font] = tableOffset;
        fontBuffer = buf;
        if (fontImage == null) {
            return;
        }
        int cellWidth = fontImage.getWidth() / 16;
        int cellHeight = fontImage.getHeight() / 14;
        int[] pixels = new int[cellWidth * cellHeight];
        buf[tableOffset] = (byte) cellHeight;
        for (int c = 0; c < 224; c++) {
            fontImage.getRGB(pixels, 0, cellWidth, c % 16 * cellWidth, c / 16 * cellHeight, cellWidth, cellHeight);
            int width = 0;
            for (int i = 0; i < pixels.length; i++) {
                if ((pixels[i] >>> 24) > 127) {
                    width = Math.max(width, i % cellWidth + 1);
                }
            }
            buf[tableOffset + 1 + c] = (byte) (width == 0 ? cellWidth / 3 : width + 1);
        }
    }

    public static void setFont(int font) {
        currentFont = font;
    }

    public static int glyphHeight(int font) {
        return fontBuffer == null ? 0 : fontBuffer[fontTables[font]];
    }

    /** Width of one character in the current font. */
    public static int charWidth(int c) {
        c &= 255;
        return c < 32 || fontBuffer == null ? 0 : fontBuffer[fontTables[currentFont] + 1 + c - 32];
    }

    /** Width in the current font of the widest line of the text at offset. */
    public static int measure(byte[] buf, int offset) {
        int widest = 0;
        int width = 0;
        for (int i = offset; buf[i] != 0; i++) {
            if (buf[i] == 10) {
                width = 0;
            } else {
                width += charWidth(buf[i]);
                widest = Math.max(widest, width);
            }
        }
        return widest;
    }

    /** Width in the current font of length bytes from offset, on one line. */
    public static int width(byte[] buf, int offset, int length) {
        int width = 0;
        for (int i = offset; i < offset + length; i++) {
            width += charWidth(buf[i]);
        }
        return width;
    }

    /** Number of lines of the text at offset: one more than its line breaks. */
    public static int lineCount(byte[] buf, int offset) {
        int lines = 1;
        for (int i = offset; buf[i] != 0; i++) {
            if (buf[i] == 10) {
                lines++;
            }
        }
        return lines;
    }

    /** Writes value in decimal digits at offset, ending at 0. */
    public static void writeNumber(byte[] buf, int offset, int value) {
        String text = Integer.toString(value);
        for (int i = 0; i < text.length(); i++) {
            buf[offset + i] = (byte) text.charAt(i);
        }
        buf[offset + text.length()] = 0;
    }

    /**
     * Draws the text at offset with font, each line anchored at x by the horizontal part of
     * anchor (LEFT, HCENTER or RIGHT), the block at y by its vertical part (TOP, VCENTER or
     * BOTTOM).
     */
    public static void drawText(Graphics g, byte[] buf, int offset, int x, int y, int font, int anchor) {
        setFont(font);
        int height = lineCount(buf, offset) * glyphHeight(font);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        int start = offset;
        while (true) {
            int end = start;
            while (buf[end] != 0 && buf[end] != 10) {
                end++;
            }
            int width = width(buf, start, end - start);
            int lineX = x;
            if ((anchor & Graphics.RIGHT) != 0) {
                lineX -= width;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                lineX -= width / 2;
            }
            drawChars(g, buf, start, end - start, lineX, y, font);
            if (buf[end] == 0) {
                return;
            }
            start = end + 1;
            y += glyphHeight(font);
        }
    }

    /** Draws length bytes from offset on one line, the left top corner at x, y. */
    public static void drawChars(Graphics g, byte[] buf, int offset, int length, int x, int y, int font) {
        Image image = fontImages[font];
        if (image == null) {
            return;
        }
        setFont(font);
        int cellWidth = image.getWidth() / 16;
        int cellHeight = image.getHeight() / 14;
        for (int i = offset; i < offset + length; i++) {
            int c = (buf[i] & 255) - 32;
            if (c >= 0) {
                g.drawRegion(image, c % 16 * cellWidth, c / 16 * cellHeight, cellWidth, cellHeight, 0, x, y,
                        Graphics.TOP | Graphics.LEFT);
                x += charWidth(buf[i]);
            }
        }
    }
}
