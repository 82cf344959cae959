package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What GameCanvas runs: one screen at a time gets the frames, the paints and the keys.
 */
public interface Screen {

    /** One frame; false ends the MIDlet. */
    boolean update();

    void paint(Graphics g);

    void paintOverlay(Graphics g, Sprite sprite);

    /** The screen becomes the active one. */
    void onLoad();

    /** The screen is replaced by another. */
    void onDispose();

    void onHide();

    void onShow();

    void onFocusChanged(boolean focused);

    /** The held D-pad direction, each axis -1, 0 or 1; 0, 0 on release. */
    void onPointerMoved(int dx, int dy);

    /** A key outside the D-pad and digits 2, 4, 6, 8 went down (true) or up (false). */
    void onVisibilityChanged(int key, boolean down);

    /** The keys of this frame as masks, ending at the first 0. */
    void onKeys(int[] keys);
}
