package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs three platform dives in order. Each dive is scored from two key presses: the take-off,
 * timed against a swinging power meter, and the entry, timed against the water. The dive points
 * add up to the result.
 */
public class Scene {

    /** Number of dives in one run. */
    public static final int DIVES = 3;

    /** Milliseconds the power meter takes to swing from 0 to 1000, per dive. */
    private static final short[] SWEEP_MS = {
        800, 650, 500
    };

    /** Milliseconds from take-off to the moment the diver reaches the water. */
    public static final int FLIGHT_MS = 1200;

    /** Middle of the clean entry: this many milliseconds before the water. */
    public static final int ENTRY_BEST = 100;

    /** An entry key at most this many milliseconds either side of ENTRY_BEST earns 1000. */
    public static final int ENTRY_ZONE = 20;

    /** Milliseconds beyond the full-mark zone over which the entry points fall to nothing. */
    public static final int ENTRY_WINDOW = 130;

    /** Key masks that jump and open out: digit 5 (1 << 9) and FIRE. */
    private static final int KEY_FIVE = 512;
    private static final int KEY_FIRE = 65536;

    /** Rows of the platform and the water inside their images. */
    private static final int DECK_Y = 12;
    private static final int SURFACE_Y = 10;

    // ------------------------------------------------------------------
    // Game state
    // ------------------------------------------------------------------

    /** Dive being played (0..2). */
    private int dive = 0;

    /** Points of the last finished dive. */
    private short divePoints;

    /** Sum of the finished dives. */
    private short total = 0;

    /** Take-off power (0..1000) read from the meter when the diver jumped. */
    private int power = 0;

    /** Time the meter has been swinging in the current dive. */
    private int meterTime = 0;

    /** True once the diver has left the platform. */
    private boolean jumped = false;

    /** Flight time when the entry key came, or -1 while it has not. */
    private int openTime = -1;

    /** True when the last dive's entry earned at least half of its points. */
    private boolean cleanEntry;

    /** Time accumulator for phase transitions. */
    private long stateTimer = 0;

    /**
     * Phase of the game loop:
     *   0 = showing the dive number
     *   1 = on the platform and in the air
     *   2 = showing the dive's points
     *   3 = showing the total, waiting for any key
     */
    private int phase = 0;

    /** True while the pause panel is shown. */
    private boolean paused = false;

    /** True when showing the second page of the pause panel. */
    private boolean quitPage = false;

    /** Frame counter (the first frames do not advance the timer). */
    private int frameCount = 0;

    /** Game finished flag. */
    private boolean finished = false;

    /** True when the player quit from the pause panel. */
    private boolean playerQuit = false;

    // ------------------------------------------------------------------
    // Displays and textures
    // ------------------------------------------------------------------

    private Sprite digits;         // digits 0..9 of the score panel
    private Sprite pool;           // pool strip at the bottom
    private Sprite diver;          // 0 stand, 1 tuck, 2 straight entry, 3 splash
    private Sprite scorePanel;     // box behind the total
    private Sprite tower;          // platform tower on the left
    private Sprite meterFrame;     // frame of the power meter
    private Sprite overlayTile;    // background tile of the pause panel
    private Banner leftSoftkey;
    private Banner rightSoftkey;   // only while the panel is shown
    private Banner rulesPanel;     // first panel page
    private Banner quitPanel;      // second panel page

    /** Creates the event with its first dive about to be announced. */
    public Scene() {
        // Drop keys still queued from the previous screen
        GameCanvas.clearKeyState();

        digits = MemoryMatchCanvas.loadSprite((short) 15);
        pool = MemoryMatchCanvas.loadSprite((short) 21);
        diver = MemoryMatchCanvas.loadSprite((short) 22);
        scorePanel = MemoryMatchCanvas.loadSprite((short) 23);
        tower = MemoryMatchCanvas.loadSprite((short) 46);
        meterFrame = MemoryMatchCanvas.loadSprite((short) 5);
        overlayTile = MemoryMatchCanvas.loadSprite((short) 45);

        leftSoftkey = new Banner();
        leftSoftkey.set(true, 117);
        // Non-null only while the panel is shown, as in the other events.
        rightSoftkey = null;

        rulesPanel = MemoryMatchCanvas.buildMessagePanel(150);
        quitPanel = MemoryMatchCanvas.buildTitlePanel();

        resetDive();
    }

    // ------------------------------------------------------------------
    // Scoring
    // ------------------------------------------------------------------

    /**
     * Points of one dive: half the take-off power, plus up to 1000 for an entry key pressed just
     * before the water: 1000 within ENTRY_ZONE of ENTRY_BEST, falling to nothing ENTRY_WINDOW
     * further either side. entryError is how many milliseconds early the key came, -1 when it
     * never came. For example, power 800 and an entry 50 ms early give 400 + (130 - 30) * 1000 /
     * 130 = 1169; an entry as the diver touches the water (0) earns 384, and one 250 ms or more
     * early nothing. A player whose presses stray by about 0.1 s totals near 2950; strays of
     * 20 ms beat the 4033 record.
     */
    public static int scoreDive(int power, int entryError) {
        int points = power / 2;
        int off = Math.max(Math.abs(entryError - ENTRY_BEST) - ENTRY_ZONE, 0);
        if (entryError >= 0 && off < ENTRY_WINDOW) {
            points += (ENTRY_WINDOW - off) * 1000 / ENTRY_WINDOW;
        }
        return points;
    }

    /**
     * Meter reading after time milliseconds: it rises from 0 to 1000 in sweep milliseconds, falls
     * back in as many, and so on. With sweep 500, time 250 gives 500 and time 750 gives 500 too.
     */
    public static int meterPower(int time, int sweep) {
        int t = time % (2 * sweep);
        if (t > sweep) {
            t = 2 * sweep - t;
        }
        return t * 1000 / sweep;
    }

    /** Puts the diver back on the platform for the next dive. */
    private void resetDive() {
        jumped = false;
        openTime = -1;
        power = 0;
        meterTime = 0;
        diver.setFrame(0);
        placeDiver(0);
    }

    /**
     * Places the diver at the given flight time. Time 0 is the standing spot at the platform's
     * edge; at FLIGHT_MS the bottom of the frame touches the water. On the way a parabola lifts
     * the diver by up to 10 + power * 15 / 1000 pixels at half time.
     */
    private void placeDiver(int t) {
        int screenH = GameCanvas.getScreenHeight();
        int x0 = tower.width - diver.width;
        int y0 = screenH - tower.height + DECK_Y - diver.height;
        int x1 = x0 + 40 + power * 30 / 1000;
        int y1 = screenH - pool.height + SURFACE_Y - diver.height;
        int lift = 10 + power * 15 / 1000;
        // t * t stays below 1.5 million and the lift term below 40 million, so ints suffice.
        int y = y0 + (y1 - y0) * t * t / (FLIGHT_MS * FLIGHT_MS)
                - lift * 4 * t * (FLIGHT_MS - t) / (FLIGHT_MS * FLIGHT_MS);
        diver.setPosition(x0 + (x1 - x0) * t / FLIGHT_MS, y);
    }

    // ------------------------------------------------------------------
    // Screen rendering
    // ------------------------------------------------------------------

    public void drawScene(Graphics g) {
        final int screenH = GameCanvas.getScreenHeight();
        final int screenW = GameCanvas.getScreenWidth();

        // 1) Sky, then the pool strip along the bottom
        g.setColor(120, 190, 255);
        g.fillRect(0, 0, screenW, screenH - pool.height);
        pool.setPosition(0, screenH - pool.height);
        pool.paint(g);

        // 2) Tower standing on the left, and the diver
        tower.setPosition(0, screenH - tower.height);
        tower.paint(g);
        diver.paint(g);

        // 3) Total of the finished dives
        drawScore(g);

        // 4) Power meter while the diver waits on the platform
        if (phase == 1 && !jumped) {
            drawMeter(g);
        }

        // 5) Dialogue text
        drawMessage(g);

        // 6) Pause panel
        if (paused) {
            drawPanel(g);
        }

        // 7) Prompts on top
        if (phase != 3 && leftSoftkey != null) {
            leftSoftkey.paint(g);
        }
        if (phase != 3 && rightSoftkey != null) {
            rightSoftkey.paint(g);
        }
    }

    /** Draws the score panel in the top right corner with the total right-aligned in it. */
    private void drawScore(Graphics g) {
        scorePanel.setPosition(GameCanvas.getScreenWidth() - scorePanel.width, 0);
        scorePanel.paint(g);

        // total stays within 0..4500, so four digits suffice; leading zeros are left out.
        int value = total;
        int x = scorePanel.x + scorePanel.width - 4 - digits.width;
        int y = scorePanel.y + (scorePanel.height - digits.height) / 2;
        do {
            digits.setFrame(value % 10);
            digits.setPosition(x, y);
            digits.paint(g);
            value /= 10;
            x -= digits.width;
        } while (value > 0);
    }

    /** Draws the vertical power meter (right side), filled to the current reading. */
    private void drawMeter(Graphics g) {
        final int BAR_MAX_PX = 95;  // inner height
        int barY = (GameCanvas.getScreenHeight() - meterFrame.height) / 2;
        // Power 500 gives 47 pixels, growing up from the bottom of the inner area.
        // The frame goes first and the fill over its inner area, so an opaque frame image does
        // not hide the reading the player times the jump by.
        int fill = power * BAR_MAX_PX / 1000;
        meterFrame.setPosition(GameCanvas.getScreenWidth() - 26, barY);
        meterFrame.paint(g);
        g.setColor(255, 128, 0);
        g.fillRect(GameCanvas.getScreenWidth() - 26 + 3, barY + 3 + BAR_MAX_PX - fill, 4, fill);
    }

    /** Draws up to three centered lines of text for the current phase. */
    private void drawMessage(Graphics g) {
        if (paused) return;    // the panel draws its own content

        int[] lines = {-1, -1, -1};
        if (phase == 0) {
            // "Dive", then its number
            lines[0] = 133;
            writeNumber(dive + 1);
            lines[1] = 19;
        } else if (phase == 2) {
            lines[0] = cleanEntry ? 134 : 141;
            writeNumber(divePoints);
            lines[1] = 19;
        } else if (phase == 3) {
            lines[0] = 142;
            writeNumber(total);
            lines[1] = 19;
            lines[2] = 119;
        }

        int count = 0;
        while (count < 3 && lines[count] != -1) count++;

        // The block of lines is centred on one fifth of the screen height.
        int lineH = TextRenderer.glyphHeight(0) + 1;
        int lineY = GameCanvas.getScreenHeight() / 5 - count * lineH / 2;
        TextRenderer.setFont(0);
        for (int i = 0; i < count; i++) {
            int offset = MemoryMatchCanvas.resourceOffset(lines[i]);
            int textW = TextRenderer.measure(GameCanvas.screenBuffer, offset);
            TextRenderer.drawText(g, GameCanvas.screenBuffer, offset,
                    (GameCanvas.getScreenWidth() - textW) / 2, lineY + i * lineH, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Writes value as ASCII digits, ending with 0, into scratch entry 19. The entry holds at least
     * 9 bytes and a value here has at most 4 digits.
     */
    private static void writeNumber(int value) {
        TextRenderer.writeNumber(GameCanvas.screenBuffer, MemoryMatchCanvas.resourceOffset(19), value);
    }

    /** Draws the full-screen pause panel (first or second page). */
    private void drawPanel(Graphics g) {
        final int screenH = GameCanvas.getScreenHeight();
        final int screenW = GameCanvas.getScreenWidth();

        // Tiled background
        for (int bx = 0; bx < screenW; bx += overlayTile.width) {
            for (int by = 0; by < screenH; by += overlayTile.height) {
                overlayTile.setPosition(bx, by);
                overlayTile.paint(g);
            }
        }

        if (quitPage) {
            quitPanel.paint(g);
        } else {
            rulesPanel.paint(g);
        }
    }

    // ------------------------------------------------------------------
    // Input handling
    // ------------------------------------------------------------------

    /**
     * Processes a zero-terminated batch of key codes.
     */
    public void handleKeys(int[] keys) {
        for (int i = 0; keys[i] != 0; i++) {
            boolean back = keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608;

            // Pause panel input; only the first key of a batch is handled
            if (paused) {
                rulesPanel.consumeKey(keys[i]);
                if (quitPage) {
                    // Back returns to the first page, confirm quits.
                    if (back) {
                        quitPage = false;
                        leftSoftkey.set(true, 45);
                        rightSoftkey.set(false, 62);
                    } else if (keys[i] == 2097152) {
                        finish(true);
                    }
                } else {
                    if (back) {
                        paused = false;
                        leftSoftkey.set(true, 117);
                        rightSoftkey.set(false, -1);
                        rightSoftkey = null;
                    } else if (keys[i] == 2097152) {
                        quitPage = true;
                        leftSoftkey.set(true, 48);
                        rightSoftkey.set(false, 47);
                    }
                }
                return;
            }

            // Soft keys open the panel during play
            if (back && phase != 3) {
                pause();
            }

            if (phase == 1 && (keys[i] == KEY_FIVE || keys[i] == KEY_FIRE)) {
                if (!jumped) {
                    // Take-off: the meter stops at the reading last drawn.
                    jumped = true;
                    stateTimer = 0;
                    diver.setFrame(1);
                    MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxSelect);
                } else if (openTime < 0) {
                    // Keys arrive before update() adds this frame's time, so stateTimer is the
                    // flight time of the diver on screen.
                    openTime = (int) stateTimer;
                    diver.setFrame(2);
                    MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxFlip);
                }
            } else if (phase == 3) {
                // Any key, soft keys included, finishes the event.
                finish(false);
            }
        }
    }

    // ------------------------------------------------------------------
    // Game loop
    // ------------------------------------------------------------------

    /**
     * Advances the game by one frame.
     * Returns false once the game is finished.
     */
    public boolean update() {
        // No time passes while the panel is shown.
        if (paused) return !finished;

        frameCount++;
        stateTimer += GameCanvas.frameMillis;

        // The first frames count as zero time; the first frameMillis covers the load.
        if (frameCount <= 3) stateTimer = 0;

        if (phase == 0) {
            if (stateTimer > 2000) {
                phase = 1;
                stateTimer = 0;
            }
        } else if (phase == 1) {
            if (!jumped) {
                meterTime += GameCanvas.frameMillis;
                power = meterPower(meterTime, SWEEP_MS[dive]);
            } else if (stateTimer >= FLIGHT_MS) {
                // In the water: score the dive
                int entryError = openTime < 0 ? -1 : FLIGHT_MS - openTime;
                int points = scoreDive(power, entryError);
                cleanEntry = points - power / 2 >= 500;
                divePoints = (short) points;
                total += points;
                placeDiver(FLIGHT_MS);
                diver.setFrame(3);
                MemoryMatchCanvas.playSound(cleanEntry
                        ? MemoryMatchCanvas.sfxMatch : MemoryMatchCanvas.sfxMiss);
                phase = 2;
                stateTimer = 0;
            } else {
                placeDiver((int) stateTimer);
            }
        } else if (phase == 2) {
            if (stateTimer > 2500) {
                stateTimer = 0;
                if (dive + 1 < DIVES) {
                    dive++;
                    resetDive();
                    phase = 0;
                } else {
                    phase = 3;
                    // A total above the event record (entry 29: flag, short, name) earns a fanfare.
                    int record = TextRenderer.readShort(GameCanvas.screenBuffer,
                            MemoryMatchCanvas.resourceOffset(29) + 1);
                    if (total > record) {
                        MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxWin);
                    }
                }
            }
        }

        return !finished;
    }

    /** Ends the game, noting whether the player quit from the pause panel. */
    private void finish(boolean quit) {
        finished = true;
        playerQuit = quit;
        if (leftSoftkey != null) {
            leftSoftkey.set(true, -1);
        }
        if (rightSoftkey != null) {
            rightSoftkey.set(false, -1);
        }
    }

    /** Returns true when the player quit from the pause panel. */
    public boolean isSuccess() {
        return playerQuit;
    }

    /** Returns the sum of the finished dives (0..4500); higher is better. */
    public int getResult() {
        return total;
    }

    /** Opens the pause panel. */
    public void pause() {
        // Calling this again while the panel is shown does nothing.
        if (!paused) {
            paused = true;
            leftSoftkey.set(true, 45);
            if (rightSoftkey == null) rightSoftkey = new Banner();
            rightSoftkey.set(false, 62);
        }
    }
}
