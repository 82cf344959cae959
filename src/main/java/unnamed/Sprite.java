/*
 * Keeps one image cut into equal frames and a screen position, and paints the chosen frame's
 * region there; setFrame and setPosition only store what paint reads.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image cut into frames of equal size, running left to right, then down.
 */
public class Sprite {
    public int x;
    public int y;
    /** Frame width. */
    public int width;
    /** Frame height. */
    public int height;

    private final Image image;
    private int frame;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.width = frameWidth;
        this.height = frameHeight;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public int getFrame() {
        return frame;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        if (image == null) {
            return;
        }
        // At least one column, so a frame wider than the image still divides: a 64-wide image with
        // 16-wide frames has 4 columns, putting frame 5 at 16, 16.
        int columns = Math.max(image.getWidth() / width, 1);
        int sourceX = frame % columns * width;
        int sourceY = frame / columns * height;
        if (sourceX + width > image.getWidth() || sourceY + height > image.getHeight()) {
            return;
        }
        g.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
