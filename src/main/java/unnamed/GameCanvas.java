/*
 * Drives a full-screen game loop on a MIDP canvas: paint schedules run through callSerially, and
 * run swaps in any queued Screen, measures the frame time, passes the collected key input to the
 * screen, updates it and requests the next repaint. keyToMask turns each key event into a bit
 * mask. The mask is added to a zero-terminated static batch and merged into pressed, released and
 * changed masks. Once per frame, flushKeys drains those masks, turns digit keys 2, 4, 6 and 8 into
 * directions, and reports the D-pad as a step of -1, 0 or 1 on each axis. A screen must be queued
 * before the first run, since flushKeys and update use it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {
    private static int screenWidth;
    private static int screenHeight;

    private Screen activeScreen;
    private Screen pendingScreen;

    // Status flags
    private int flags = 0;
    /**
     * flags holds 1 while running, 2 while suspended and 4 once finished, with the paused, hidden
     * and focus bits above these; update runs only when flags is exactly 1.
     */
    private final int pausedBit = (1 << 4);
    private final int hiddenBit = (1 << 5);
    private final int focusBit = (1 << 6);
    private final int leftKeyBit = 1;
    private final int rightKeyBit = 2;
    private final int buttonMask = 19;

    private final int upKeyBit = (1 << 2);
    /**
     * dpadMask covers UP 1, DOWN 2, LEFT 4 and RIGHT 8 from keyToMask; gameMask 5440 is bits 6, 8,
     * 10 and 12, the masks of digits 2, 4, 6 and 8.
     */
    public int dpadMask = 15;
    public int gameMask = 5440;

    public static byte[] screenBuffer;
    public static int frameMillis;
    public static long lastFrameTime;
    
     /**
      * Holds up to 16 key masks followed by a 0 terminator, hence 17 slots; keyCount is the next
      * write index.
      */
     private static int[] keyBuffer;  

    private static short keyCount;

    private Screen screenListener;

    private int heldKeys;
    /**
     * Pressed and released build up between flushes, and changed marks the bits flushKeys still
     * has to report.
     */
    private int pressedKeys;
    private int releasedKeys;
    private int changedKeys;

    public GameCanvas() {
        TextRenderer.canvas = this;
        setFullScreenMode(true);
        initGame();
    }

    private void initGame() {
        resetKeys();
        flags = 1;
        screenWidth = 176;
        screenHeight = 204;
        TextRenderer.attach(this);
        TextRenderer.initResources(35);
    }

    protected void showNotify() {
    	if (activeScreen != null) {
	        activeScreen.onShow();
	    }
    }

    protected void hideNotify() {
    	if (activeScreen != null) {
	        activeScreen.onHide();
    	}
    }

    /**
     * Sets the focus state flags based on whether focus has been gained or lost
     */
    public void setFocusState(boolean suspend, boolean bit) {
        // Suspension has two separate causes, one bit each. Entering it from running replaces
        // flags with 2 and notifies the screen once; resuming waits until both bits are cleared.
        if (suspend) {
            if ((flags & 2) == 0) {
                flags = 2;
                if (activeScreen != null)
                    activeScreen.onFocusChanged(true);
            }
            flags |= (bit) ? focusBit : hiddenBit;
        } else if ((flags & 2) != 0) {
            flags &= (bit) ? ~focusBit : ~hiddenBit;
            if ((flags & (hiddenBit | focusBit)) == 0) {
                flags = 1;
                if (activeScreen != null)
                    activeScreen.onFocusChanged(false);
            }
        }
    }

    /**
     * Handles key presses
     */
    protected void keyPressed(int key) {
        int action = 0;

        try {
            // getGameAction throws for an invalid key code; action then stays 0, and keyToMask
            // maps by key code alone.
            action = this.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }

        this.onKeyDown(key, action);
    }

    protected void keyReleased(int key) {
        int action = 0;

        try {
            action = this.getGameAction(key);
        } catch (IllegalArgumentException e) {
        }

        this.onKeyUp(key, action);
    }

    public void queueScreen(Screen screen) {
        pendingScreen = screen;
    }

    public void run() {
        // While the paused bit is set, the swap waits and the new screen stays pending. The old
        // screen is disposed and dropped before the collection, so its memory can be reclaimed
        // before the new one loads.
        if ((activeScreen != pendingScreen) && ((flags & pausedBit) == 0)) {
            if (activeScreen != null) {
                activeScreen.onDispose();
                activeScreen = null;
            }

            System.gc();

            activeScreen = pendingScreen;

            activeScreen.onLoad();

            setScreen(activeScreen);
        }
        // Frame time is kept within 0..200 ms: a 350 ms gap counts as 200, and a clock step
        // backwards counts as 0.
        final long oldtime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();

        // Record elapsed time
        frameMillis = Math.max((int) (lastFrameTime - oldtime), 0);

        // If more than 200 ms elapse, use 200 ms
        frameMillis = Math.min(frameMillis, 200);

        // Keys are dispatched before the batch is reset, so keys that arrive later wait for the
        // next frame.
        flushKeys();
        clearKeys();

        boolean state = true;
        if (flags == 1)
            state = activeScreen.update();

        // A false update ends the MIDlet and sets flags to 4, which stops further updates.
        if (!state) {
            flags = 4;
            TextRenderer.getMidlet().notifyDestroyed();
        }

        repaint();
    }

    protected synchronized void paint(Graphics g) {
        try {
            // The gray fill reaches 20 px past the logical screen; the clip then narrows to the
            // screen size for the frame and the active screen.
            g.setClip(0, 0, screenWidth + 20, screenHeight + 20);
            g.setColor(5592405);
            g.fillRect(0, 0, screenWidth + 20, screenHeight + 20);
            g.setClip(0, 0, screenWidth, screenHeight);
            TextRenderer.drawFrame(g, 0, 0, screenWidth, screenHeight);
            if (activeScreen != null)
            	activeScreen.paint(g);

        } finally {
            // Queuing run in finally keeps the loop alive even when painting throws. run ends with
            // repaint, so the two form the frame loop.
            Display.getDisplay(TextRenderer.getMidlet()).callSerially(this);
        }
    }

    public static int getScreenWidth(){
        return screenWidth;
    }
    public static int getScreenHeight(){
        return screenHeight;
    }

    public static void allocateBuffer(int size){
        screenBuffer = new byte[size];
        System.gc();
    }

    /**
     * The argument is ignored; both getters return the same shared buffer.
     */
    public static byte[] getBuffer(int arg) {
        return screenBuffer;
    }
	
    public static byte[] getScreenBuffer() {
        return screenBuffer;
    }

    public void resetKeys() {
        // Allocates a new array, while clearKeys only rewrites the terminator and clearKeyState
        // zeroes the existing one.
        keyBuffer = new int[17];
        keyBuffer[0] = 0;
        keyCount = 0;
    }

    public void clearKeys() {
        keyBuffer[0] = 0;
        keyCount = 0;
    }

    /** Resets the key buffer and clears any accumulated key state. */
    public static void clearKeyState() {
        for (int i = 0; i < 17; i++) keyBuffer[i] = 0;
        keyCount = 0;
    }	

    public void setScreen(Screen listener) {
        screenListener = listener;
    }

    /**
     * Records a key press
     */
    public final void onKeyDown(int key, int action) {
        // Past 16 entries the key is left out of the batch but still merged into the masks below.
        key = keyToMask(action, key);
        if (keyCount < 16) {
            keyBuffer[keyCount] = key;
            keyBuffer[keyCount + 1] = 0;
            ++keyCount;
        }

        heldKeys |= key;
        pressedKeys |= key;
        changedKeys |= key;
    }

    /**
     * Records a key release
     */
    public void onKeyUp(int key, int action) {
        key = keyToMask(action, key);
        heldKeys &= ~key;
        releasedKeys |= key;
        changedKeys |= key;
    }
    
    /**
     * Dispatches held/pressed/released key events and handles D-pad state
     */
    public void flushKeys() {
        screenListener.onKeys(keyBuffer);

        // Digit keys 2, 4, 6 and 8 move from their own bits to direction bits here. The batch
        // given to onKeys above still holds the raw masks.
        int pressedKeys = changedKeys & gameMask;

        if (pressedKeys != 0) {
            int firstPressed = 0;

            // Walks bits from 0 upward, and digit is the bit index minus 4. Digit 2 gives 1 << 1/6
            // = UP, 8 gives 1 << 7/6 = DOWN, 4 gives 1 << (2 + 0) = LEFT and 6 gives 1 << (2 +
            // 2/2) = RIGHT.
            for (int keyCode = pressedKeys; keyCode != 0; ++firstPressed) {
                int bitAtCurrentPos = 1 << firstPressed & keyCode;
                if (bitAtCurrentPos != 0) {
                    // Number keys also act as directions
                    int digit = firstPressed - 4;
                    int dirBits = 0;
                    if (digit != 2 && digit != 8) {
                        dirBits |= 1 << 2 + (digit - 1) % 3 / 2;
                    }

                    if (digit != 4 && digit != 6) {
                        dirBits |= 1 << (digit - 1) / 6;
                    }

                    int pressedMask = bitAtCurrentPos & this.pressedKeys;
                    int releasedMask = bitAtCurrentPos & this.releasedKeys;

                    if (pressedMask != 0) {
                        this.pressedKeys |= dirBits;
                        this.pressedKeys &= ~bitAtCurrentPos;
                    } else {
                        this.releasedKeys |= dirBits;
                        this.releasedKeys &= ~bitAtCurrentPos;
                    }

                    // A digit both pressed and released since the last flush reports only its
                    // press now. Its changed and released bits stay, so the release becomes a
                    // direction release on the next flush.
                    int clearMask = ~(pressedMask & releasedMask) & bitAtCurrentPos;
                    this.changedKeys |= dirBits;
                    this.changedKeys &= ~clearMask;
                    keyCode &= ~bitAtCurrentPos;
                }
            }
        }
        
        if ((this.changedKeys & dpadMask) != 0) {
            pressedKeys = this.pressedKeys & dpadMask;
            int releasedDpad = this.releasedKeys & dpadMask;
            // Bits 2..3 hold LEFT 1 or RIGHT 2, so dx is -1 or 1 for one side and 0 for none or
            // both; dy works the same way with UP and DOWN.
            int horizontal = pressedKeys >> 2 & 3;
            int vertical = pressedKeys & 3;
            int dx = horizontal % 3 == 0 ? 0 : 2 * horizontal - 3;
            int dy = vertical % 3 == 0 ? 0 : 2 * vertical - 3;
            // Only bits both pressed and released stay in the released and changed masks, so their
            // release is handled next frame.
            int clearMask = ~(pressedKeys & releasedDpad) & dpadMask;
            screenListener.onPointerMoved(dx, dy);
            this.pressedKeys &= ~dpadMask;
            this.releasedKeys &= ~clearMask;
            this.changedKeys &= ~clearMask;
        }

        pressedKeys = this.pressedKeys & ~(dpadMask | gameMask);
        int releasedKeysLocal = this.releasedKeys & ~(dpadMask | gameMask);

        // Each remaining bit gets its press callback before its release callback, so a quick tap
        // produces both in one flush; the scan stops once no such changed bit remains.
        for (int i = 0; i < 32 && (this.changedKeys & ~(dpadMask | gameMask)) != 0; ++i) {
            int bit = 1 << i;
            if ((pressedKeys & bit) != 0) {
                screenListener.onVisibilityChanged(bit, true);
                this.pressedKeys &= ~bit;
            }

            if ((releasedKeysLocal & bit) != 0) {
                screenListener.onVisibilityChanged(bit, false);
                this.releasedKeys &= ~bit;
            }

            this.changedKeys &= ~bit;
        }

    }
    
    private final int keyToMask(int action, int keyCode) {
        // Digit codes are matched before the game action, so '5' (53) yields 1 << 9 = 512 even
        // where the device also maps it to FIRE; '*' and '#' take bits 14 and 15.
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << keyCode - 48 + 4;
        } else if (keyCode == 42) {
            return 16384;
        } else if (keyCode == 35) {
            return 32768;
        } else {
            switch(action) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            default:
                switch(keyCode) {
                case 21:
                    return 4194304;
                case 22:
                    return 2097152;
                default:
                    // Game actions 8 to 12 (FIRE and GAME_A to GAME_D) map to bits 16 to 20, so
                    // FIRE gives 65536; anything else maps to 0.
                    return action >= 8 && action <= 12 ? 1 << action + 8 : 0;
                }
            }
        }
    }
}
