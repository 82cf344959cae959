package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One element of a menu screen or of a pause panel. A set method picks what it is: a softkey
 * label, a filled rectangle, a text, an image, a wrapped text box, a list, a table, a number
 * wheel, a name field, or (after clear) a container of other banners.
 *
 * Texts are read from a byte buffer, usually GameCanvas.screenBuffer at the offset of a text id,
 * and drawn with TextRenderer. Keys arrive as masks: UP 1, DOWN 2, LEFT 4, RIGHT 8, digit d is
 * 1 << (d + 4), '*' 16384. consumeKey returns true when the element used the key.
 *
 * A list or table keeps its scroll as the offset of its first row from its top, so it is 0 or
 * less: -24 means one 24-pixel row has gone up out of view. setScroll moves the rows across.
 */
public class Banner {
    private static final int RECT = 1;
    private static final int TEXT = 2;
    private static final int BOX = 3;
    private static final int IMAGE = 4;
    private static final int LIST = 5;
    private static final int TABLE = 6;
    private static final int WHEEL = 7;
    private static final int INPUT = 8;
    private static final int GROUP = 9;

    private static final int UP = 1;
    private static final int DOWN = 2;
    private static final int LEFT = 4;
    private static final int RIGHT = 8;
    private static final int DIGIT_2 = 64;
    private static final int DIGIT_8 = 4096;
    private static final int STAR = 16384;

    /** Room left and right of the widest list item. */
    private static final int PAD = 4;
    /** Height of the triangles that show more content above or below. */
    private static final int MARK = 4;
    private static final int BAR_COLOR = 0x3c64b4;
    private static final int MARK_COLOR = 0xffffff;
    /** A held direction repeats after REPEAT_DELAY ms, then every REPEAT_STEP ms. */
    private static final long REPEAT_DELAY = 400;
    private static final long REPEAT_STEP = 120;
    /** A second press of the same digit within this many ms changes the last letter. */
    private static final long MULTITAP = 1000;
    private static final String[] KEYPAD = {
        " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9"
    };

    /** Images by loadSprite id, shared by every banner until releaseImages. */
    private static Sprite[] sprites = new Sprite[56];
    private static int heldDirection;
    private static long heldSince;
    private static long lastRepeat;

    /** Selected row of a list. */
    public int index;

    private int kind;
    private boolean enabled = true;
    // Top left corner; for a table, x is the origin of the column offsets.
    private int x;
    private int y;
    private int width;
    private int height;
    // What shift added, kept when a list or table places the banner as a cell.
    private int shiftX;
    private int shiftY;
    private int color;
    private int font;
    private byte[] buf;
    private int offset = -1;
    private boolean centred;
    private Sprite sprite;
    private int frame;
    // Wrapped lines of a text box.
    private int[] lineStarts;
    private int[] lineLengths;
    private int lineCount;
    private int firstLine;
    private int wrapWidth;
    // List rows, table columns (each a Vector of cells) or container children.
    private Vector items;
    // Per table column: xOffset << 1, plus 1 when its cells are centred on it.
    private int[] columns;
    private int rowHeight;
    private int scroll;
    // How far the rows are moved across (setScroll).
    private int pan;
    // Number wheel.
    private int value;
    private int min;
    private int max;
    private int step;
    // Name field.
    private int maxLength;
    private int lastDigit = -1;
    private int taps;
    private long lastTap;

    /**
     * Softkey label: text id in the bottom left (left) or bottom right corner, in font 1,
     * centred in the 11 pixels below the menus. -1 shows nothing.
     */
    public void set(boolean left, int id) {
        setText(GameCanvas.screenBuffer, id < 0 ? -1 : MemoryMatchCanvas.resourceOffset(id), 1, 0, 0);
        int band = Math.max(getHeight(), 11);
        x = left ? 2 : GameCanvas.getScreenWidth() - 2 - getWidth();
        y = GameCanvas.getScreenHeight() - band + (band - getHeight()) / 2;
    }

    /** Fills the whole screen. */
    public void set(int r, int g, int b) {
        set(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight(), r, g, b);
    }

    /** Filled rectangle. */
    public void set(int x, int y, int w, int h, int r, int g, int b) {
        reset(RECT, x, y);
        width = w;
        height = h;
        color = r << 16 | g << 8 | b;
    }

    /** Text id in font; byte 10 in it starts a new line. */
    public void set(int id, int font, int x, int y) {
        setText(GameCanvas.screenBuffer, id < 0 ? -1 : MemoryMatchCanvas.resourceOffset(id), font, x, y);
    }

    /** Text at offset in buf, read each time it is drawn, so the caller may change it. */
    public void set(byte[] buf, int offset, int font, int x, int y) {
        setText(buf, offset, font, x, y);
    }

    /** Frame of the image loadSprite gives for spriteId. */
    public void set(short spriteId, int frame, int x, int y) {
        reset(IMAGE, x, y);
        this.frame = frame;
        if (spriteId >= 0 && spriteId < sprites.length) {
            if (sprites[spriteId] == null) {
                sprites[spriteId] = MemoryMatchCanvas.loadSprite(spriteId);
            }
            sprite = sprites[spriteId];
        }
    }

    /** Text id wrapped into a w x h box, lines starting at the left. */
    public void set(int id, int font, int x, int y, int w, int h) {
        set(id, font, x, y, w, h, false);
    }

    /**
     * Text id wrapped at spaces into a w x h box, each line centred in w when centred is set.
     * When it has more lines than fit, UP and DOWN scroll it a line at a time.
     */
    public void set(int id, int font, int x, int y, int w, int h, boolean centred) {
        reset(BOX, x, y);
        width = w;
        height = h;
        this.font = font;
        this.centred = centred;
        buf = GameCanvas.screenBuffer;
        offset = id < 0 ? -1 : MemoryMatchCanvas.resourceOffset(id);
        wrapWidth = w;
        wrap();
        if (lineCount > visibleLines()) {
            // Leaves room for the scroll marks at the right.
            wrapWidth = w - 2 * MARK - 3;
            wrap();
        }
    }

    /**
     * List of banners, one per row of rowHeight, at most height high, each centred in the
     * list's width (or at its left when centred is false). The selected row has a bar behind it;
     * UP, DOWN and digits 2 and 8 move it, and the list scrolls to keep it in view.
     */
    public void set(Vector items, int x, int y, int rowHeight, int height, boolean centred) {
        reset(LIST, x, y);
        this.items = items;
        this.rowHeight = rowHeight;
        this.height = height;
        this.centred = centred;
    }

    /** Selects row index of a list and scrolls it into view. */
    public void set(int index) {
        if (kind == LIST && items.size() > 0) {
            this.index = Math.max(0, Math.min(index, items.size() - 1));
            reveal();
        }
    }

    public int getIndex() {
        return index;
    }

    /** How far the rows of a list or table are moved across, in pixels. */
    public int getScroll() {
        return pan;
    }

    public void setScroll(int pan) {
        this.pan = pan;
    }

    /**
     * Table: x is the origin the columns' offsets count from, y its top, h the height its rows
     * are clipped to. w is the width the caller plans for; the table's own width is that of its
     * columns.
     */
    public void set(int x, int y, int w, int h, int rowHeight) {
        reset(TABLE, x, y);
        height = h;
        this.rowHeight = rowHeight;
        items = new Vector();
        columns = new int[0];
    }

    /**
     * Adds a table column: cell n goes in row n, centred on xOffset or starting at it, and
     * centred in the row's height. A cell may appear in several rows.
     */
    public void set(Vector cells, int xOffset, boolean centred) {
        int[] grown = new int[columns.length + 1];
        System.arraycopy(columns, 0, grown, 0, columns.length);
        grown[columns.length] = xOffset << 1 | (centred ? 1 : 0);
        columns = grown;
        items.addElement(cells);
    }

    /**
     * Number wheel showing value in font, its digits written at offset in buf. UP and DOWN
     * (digits 2 and 8) change it by step within min..max.
     */
    public void set(int font, byte[] buf, int offset, int x, int y, int value, int min, int max, int step) {
        reset(WHEEL, x, y);
        this.font = font;
        this.buf = buf;
        this.offset = offset;
        this.value = value;
        this.min = min;
        this.max = max;
        this.step = step;
        writeValue();
        TextRenderer.setFont(font);
        width = TextRenderer.measure(buf, offset) + 2;
        height = TextRenderer.glyphHeight(font) + 2 * MARK + 2;
    }

    public int getChoice() {
        return value;
    }

    /**
     * Name field editing up to maxLength bytes in place at offset in buf, on a box of colour r, g,
     * b at x, y as wide as the screen leaves between x and the same margin at the right. Digits
     * type letters as on a phone keypad: a second press within a second changes the last letter,
     * another key or a pause keeps it. '*' or LEFT deletes the last letter, RIGHT keeps the one
     * being chosen. The bytes after the name up to maxLength are kept 0.
     */
    public void setInput(int font, byte[] buf, int offset, int maxLength, int r, int g, int b, int x, int y) {
        reset(INPUT, x, y);
        this.font = font;
        this.buf = buf;
        this.offset = offset;
        this.maxLength = maxLength;
        color = r << 16 | g << 8 | b;
        for (int i = nameLength(); i < maxLength; i++) {
            buf[offset + i] = 0;
        }
        TextRenderer.setFont(font);
        width = Math.max(GameCanvas.getScreenWidth() - 2 * x, maxLength * TextRenderer.charWidth('W') + 6);
        height = TextRenderer.glyphHeight(font) + 4;
    }

    /** Makes this an empty container. */
    public void clear() {
        reset(GROUP, 0, 0);
        items = new Vector();
    }

    public void add(Banner child) {
        items.addElement(child);
    }

    /** A disabled banner takes no keys. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Holds the direction of the D-pad (or digit 2 or 8) while it is down; 0, 0 on release.
     * tick repeats it.
     */
    public static void handlePointer(int dx, int dy) {
        if (dy != heldDirection) {
            heldDirection = dy;
            heldSince = System.currentTimeMillis();
            lastRepeat = heldSince;
        }
    }

    /** Drops the images, so the next set loads them again. */
    public static void releaseImages() {
        sprites = new Sprite[56];
    }

    /** Called each frame: a direction held long enough acts as UP or DOWN again. */
    public void tick() {
        long now = System.currentTimeMillis();
        if (heldDirection != 0 && now - heldSince >= REPEAT_DELAY && now - lastRepeat >= REPEAT_STEP) {
            lastRepeat = now;
            consumeKey(heldDirection < 0 ? UP : DOWN);
        }
    }

    /**
     * Offers key to the element. A container hands it to its children, the last added first,
     * until one uses it; a table offers it to its cells before scrolling.
     */
    public boolean consumeKey(int key) {
        if (!enabled) {
            return false;
        }
        int direction = key == UP || key == DIGIT_2 ? -1 : key == DOWN || key == DIGIT_8 ? 1 : 0;
        switch (kind) {
            case GROUP:
                for (int i = items.size() - 1; i >= 0; i--) {
                    if (((Banner) items.elementAt(i)).consumeKey(key)) {
                        return true;
                    }
                }
                return false;
            case BOX: {
                int next = firstLine + direction;
                if (direction == 0 || next < 0 || next > lineCount - visibleLines()) {
                    return false;
                }
                firstLine = next;
                return true;
            }
            case LIST: {
                int next = index + direction;
                if (direction == 0 || next < 0 || next >= items.size()) {
                    return false;
                }
                index = next;
                reveal();
                return true;
            }
            case TABLE: {
                for (int column = 0; column < items.size(); column++) {
                    Vector cells = (Vector) items.elementAt(column);
                    for (int row = 0; row < cells.size(); row++) {
                        if (((Banner) cells.elementAt(row)).consumeKey(key)) {
                            return true;
                        }
                    }
                }
                int next = Math.max(minScroll(), Math.min(scroll - direction * rowHeight, 0));
                if (next == scroll) {
                    return false;
                }
                scroll = next;
                return true;
            }
            case WHEEL: {
                int next = value - direction * step;
                if (direction == 0 || next < min || next > max) {
                    return false;
                }
                value = next;
                writeValue();
                return true;
            }
            case INPUT:
                return type(key);
            default:
                return false;
        }
    }

    public void paint(Graphics g) {
        switch (kind) {
            case RECT:
                g.setColor(color);
                g.fillRect(x, y, width, height);
                break;
            case TEXT:
                if (offset >= 0) {
                    TextRenderer.drawText(g, buf, offset, x + getWidth() / 2, y, font, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            case IMAGE:
                if (sprite != null) {
                    sprite.setFrame(frame);
                    sprite.setPosition(x, y);
                    sprite.paint(g);
                }
                break;
            case BOX:
                paintBox(g);
                break;
            case LIST:
            case TABLE:
                paintRows(g);
                break;
            case WHEEL: {
                int centre = x + width / 2;
                g.setColor(MARK_COLOR);
                if (value < max) {
                    mark(g, centre, y, true);
                }
                if (value > min) {
                    mark(g, centre, y + height - MARK, false);
                }
                TextRenderer.drawText(g, buf, offset, centre, y + MARK + 1, font, Graphics.TOP | Graphics.HCENTER);
                break;
            }
            case INPUT:
                paintInput(g);
                break;
            case GROUP:
                for (int i = 0; i < items.size(); i++) {
                    ((Banner) items.elementAt(i)).paint(g);
                }
                break;
            default:
                break;
        }
    }

    /** Centres the banner across left..right. */
    public void setPosition(int left, int right) {
        move((left + right - getWidth()) / 2 - getLeft(), 0);
    }

    /** Centres the banner down top..bottom. */
    public void moveTo(int top, int bottom) {
        move(0, (top + bottom - getHeight()) / 2 - getTop());
    }

    /** Puts the top left corner at x, y; -1 keeps that axis. */
    public void setOffset(int x, int y) {
        move(x == -1 ? 0 : x - getLeft(), y == -1 ? 0 : y - getTop());
    }

    /** Moves the banner, also where a list or table places it as a cell. */
    public void shift(int dx, int dy) {
        move(dx, dy);
        shiftX += dx;
        shiftY += dy;
    }

    public int getWidth() {
        switch (kind) {
            case TEXT:
                if (offset < 0) {
                    return 0;
                }
                TextRenderer.setFont(font);
                return TextRenderer.measure(buf, offset);
            case IMAGE:
                return sprite == null ? 0 : sprite.width;
            case LIST: {
                int widest = 0;
                for (int i = 0; i < items.size(); i++) {
                    widest = Math.max(widest, ((Banner) items.elementAt(i)).getWidth());
                }
                return widest + 2 * PAD;
            }
            case TABLE:
                return columnEdge(true) - columnEdge(false);
            case GROUP:
                return groupEdge(2) - groupEdge(0);
            default:
                return width;
        }
    }

    public int getHeight() {
        switch (kind) {
            case TEXT: {
                if (offset < 0) {
                    return 0;
                }
                return TextRenderer.lineCount(buf, offset) * TextRenderer.glyphHeight(font);
            }
            case IMAGE:
                return sprite == null ? 0 : sprite.height;
            case LIST:
                return Math.min(height, items.size() * rowHeight);
            case GROUP:
                return groupEdge(3) - groupEdge(1);
            default:
                return height;
        }
    }

    public int getTop() {
        return kind == GROUP ? groupEdge(1) : y;
    }

    private int getLeft() {
        switch (kind) {
            case TABLE:
                return x + columnEdge(false);
            case GROUP:
                return groupEdge(0);
            default:
                return x;
        }
    }

    private void reset(int kind, int x, int y) {
        this.kind = kind;
        this.x = x;
        this.y = y;
        shiftX = 0;
        shiftY = 0;
        scroll = 0;
        pan = 0;
        index = 0;
        sprite = null;
    }

    private void setText(byte[] buf, int offset, int font, int x, int y) {
        reset(TEXT, x, y);
        this.buf = buf;
        this.offset = offset;
        this.font = font;
    }

    private void move(int dx, int dy) {
        if (kind == GROUP) {
            for (int i = 0; i < items.size(); i++) {
                ((Banner) items.elementAt(i)).move(dx, dy);
            }
        } else {
            x += dx;
            y += dy;
        }
    }

    /** Puts a cell's top left corner at left, top, plus what shift gave it. */
    private void place(int left, int top) {
        move(left + shiftX - getLeft(), top + shiftY - getTop());
    }

    /** Left (or right) edge of a table's columns, relative to its origin. */
    private int columnEdge(boolean right) {
        int edge = 0;
        for (int column = 0; column < columns.length; column++) {
            Vector cells = (Vector) items.elementAt(column);
            int widest = 0;
            for (int row = 0; row < cells.size(); row++) {
                widest = Math.max(widest, ((Banner) cells.elementAt(row)).getWidth());
            }
            int left = (columns[column] >> 1) - ((columns[column] & 1) != 0 ? widest / 2 : 0);
            int side = right ? left + widest : left;
            if (column == 0 || (right ? side > edge : side < edge)) {
                edge = side;
            }
        }
        return edge;
    }

    /** Edge of a container's children: 0 left, 1 top, 2 right, 3 bottom. */
    private int groupEdge(int side) {
        int edge = 0;
        for (int i = 0; i < items.size(); i++) {
            Banner child = (Banner) items.elementAt(i);
            int childEdge = side == 0 ? child.getLeft() : side == 1 ? child.getTop()
                    : side == 2 ? child.getLeft() + child.getWidth() : child.getTop() + child.getHeight();
            if (i == 0 || (side < 2 ? childEdge < edge : childEdge > edge)) {
                edge = childEdge;
            }
        }
        return edge;
    }

    /** Rows of a list or table. */
    private int rowCount() {
        if (kind == LIST) {
            return items.size();
        }
        int rows = 0;
        if (kind == TABLE) {
            for (int column = 0; column < items.size(); column++) {
                rows = Math.max(rows, ((Vector) items.elementAt(column)).size());
            }
        }
        return rows;
    }

    private int minScroll() {
        return Math.min(0, getHeight() - rowCount() * rowHeight);
    }

    /** Scrolls a list so the selected row is in view. */
    private void reveal() {
        int top = index * rowHeight + scroll;
        if (top < 0) {
            scroll = -index * rowHeight;
        } else if (top + rowHeight > getHeight()) {
            scroll = getHeight() - (index + 1) * rowHeight;
        }
    }

    private void paintRows(Graphics g) {
        int viewHeight = getHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(clipX, y, clipWidth, viewHeight);
        int listWidth = kind == LIST ? getWidth() : 0;
        int columnCount = kind == LIST ? 1 : items.size();
        for (int column = 0; column < columnCount; column++) {
            Vector cells = kind == LIST ? items : (Vector) items.elementAt(column);
            for (int row = 0; row < cells.size(); row++) {
                int top = y + scroll + row * rowHeight;
                if (top + rowHeight <= y || top >= y + viewHeight) {
                    continue;
                }
                Banner cell = (Banner) cells.elementAt(row);
                int left;
                if (kind == LIST) {
                    if (row == index) {
                        g.setColor(BAR_COLOR);
                        g.fillRect(x + pan, top + 1, listWidth, rowHeight - 2);
                    }
                    left = pan + (centred ? x + (listWidth - cell.getWidth()) / 2 : x + PAD);
                } else {
                    left = x + pan + (columns[column] >> 1);
                    if ((columns[column] & 1) != 0) {
                        left -= cell.getWidth() / 2;
                    }
                }
                cell.place(left, top + (rowHeight - cell.getHeight()) / 2);
                cell.paint(g);
            }
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int markX = kind == LIST ? x + listWidth + MARK + 1 : GameCanvas.getScreenWidth() - MARK - 2;
        g.setColor(MARK_COLOR);
        if (scroll < 0) {
            mark(g, markX, y, true);
        }
        if (scroll > minScroll()) {
            mark(g, markX, y + viewHeight - MARK, false);
        }
    }

    /** Splits the text into lines no wider than wrapWidth, breaking at spaces where it can. */
    private void wrap() {
        lineCount = 0;
        firstLine = 0;
        if (offset < 0) {
            return;
        }
        // The first pass counts the lines, the second stores them.
        for (int pass = 0; pass < 2; pass++) {
            if (pass == 1) {
                lineStarts = new int[lineCount];
                lineLengths = new int[lineCount];
                lineCount = 0;
            }
            TextRenderer.setFont(font);
            int i = offset;
            boolean last = false;
            while (!last) {
                int start = i;
                int lineWidth = 0;
                int space = -1;
                while (buf[i] != 0 && buf[i] != 10) {
                    if (buf[i] == ' ') {
                        space = i;
                    }
                    lineWidth += TextRenderer.charWidth(buf[i]);
                    if (lineWidth > wrapWidth && i > start) {
                        break;
                    }
                    i++;
                }
                int end = i;
                last = buf[i] == 0;
                if (buf[i] == 10 || buf[i] == ' ') {
                    i++;
                } else if (!last && space > start) {
                    end = space;
                    i = space + 1;
                }
                if (pass == 1) {
                    lineStarts[lineCount] = start;
                    lineLengths[lineCount] = end - start;
                }
                lineCount++;
            }
        }
    }

    private int visibleLines() {
        int lineHeight = TextRenderer.glyphHeight(font);
        return lineHeight > 0 ? Math.max(1, height / lineHeight) : lineCount;
    }

    private void paintBox(Graphics g) {
        int lineHeight = TextRenderer.glyphHeight(font);
        int visible = visibleLines();
        for (int i = 0; i < visible && firstLine + i < lineCount; i++) {
            int line = firstLine + i;
            int left = x;
            if (centred) {
                TextRenderer.setFont(font);
                left += (wrapWidth - TextRenderer.width(buf, lineStarts[line], lineLengths[line])) / 2;
            }
            TextRenderer.drawChars(g, buf, lineStarts[line], lineLengths[line], left, y + i * lineHeight, font);
        }
        g.setColor(MARK_COLOR);
        if (firstLine > 0) {
            mark(g, x + width - MARK - 1, y, true);
        }
        if (firstLine + visible < lineCount) {
            mark(g, x + width - MARK - 1, y + height - MARK, false);
        }
    }

    /** Triangle MARK high centred on centreX, pointing up or down, its top at top. */
    private static void mark(Graphics g, int centreX, int top, boolean up) {
        int base = up ? top + MARK : top;
        g.fillTriangle(centreX - MARK, base, centreX + MARK, base, centreX, up ? top : top + MARK);
    }

    private void writeValue() {
        TextRenderer.writeNumber(buf, offset, value);
    }

    private int nameLength() {
        int length = 0;
        while (length < maxLength && buf[offset + length] != 0) {
            length++;
        }
        return length;
    }

    /** Name field keys; every digit is used, so digit 5 does not also confirm the screen. */
    private boolean type(int key) {
        int length = nameLength();
        if (key == STAR || key == LEFT) {
            if (length > 0) {
                buf[offset + length - 1] = 0;
            }
            lastDigit = -1;
            return true;
        }
        if (key == RIGHT) {
            lastDigit = -1;
            return true;
        }
        int digit = 0;
        while (digit < 10 && key != 1 << (digit + 4)) {
            digit++;
        }
        if (digit == 10) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (digit == lastDigit && now - lastTap < MULTITAP && length > 0) {
            // Same key again: the last letter moves on to the next one on the key.
            taps++;
            length--;
        } else if (length < maxLength) {
            taps = 0;
        } else {
            lastDigit = -1;
            return true;
        }
        String letters = KEYPAD[digit];
        char c = letters.charAt(taps % letters.length());
        // Capitals start the name and each word.
        if (length > 0 && buf[offset + length - 1] != ' ') {
            c = Character.toLowerCase(c);
        }
        buf[offset + length] = (byte) c;
        lastDigit = digit;
        lastTap = now;
        return true;
    }

    private void paintInput(Graphics g) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
        g.setColor(MARK_COLOR);
        g.drawRect(x, y, width - 1, height - 1);
        int length = nameLength();
        TextRenderer.drawChars(g, buf, offset, length, x + 3, y + 2, font);
        TextRenderer.setFont(font);
        int textWidth = TextRenderer.width(buf, offset, length);
        long now = System.currentTimeMillis();
        if (lastDigit >= 0 && now - lastTap < MULTITAP && length > 0) {
            // Underlines the letter a second press would still change.
            int letterWidth = TextRenderer.charWidth(buf[offset + length - 1]);
            g.fillRect(x + 3 + textWidth - letterWidth, y + height - 2, letterWidth, 1);
        } else if (now / 400 % 2 == 0) {
            g.fillRect(x + 3 + textWidth, y + 2, 1, height - 4);
        }
    }
}
