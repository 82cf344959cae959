package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Runs up to three gauges in order. Gauges are told apart only by their code, so every check of
 * which gauge is active compares currentCode with gaugeSequence.
 */
public class GameScene {

    /** Codes of the first two gauges; the third one is passed to the constructor. */
    public static final short[] GAUGE_CODES = {190, 230};

    /**
     * Key masks of the keys 1 to 5, one per level.
     * 10000 total progress equals a full gauge.
     */
    public static final int[] LEVEL_GAINS = {
        32, 64, 128, 256, 512
    };

    /** Vertical offset of the arrows below the level sprite, per level. */
    private static final short[] SPRITE_Y_OFFSETS = {
        50, 50, 34, 19, 8, -3, -12
    };

    // ------------------------------------------------------------------
    // Game state
    // ------------------------------------------------------------------

    /** The three gauge codes. */
    private short[] gaugeSequence = new short[3];

    /** Current gauge number shown on screen. */
    private short currentCode;

    /** Current point total (0..10000). */
    private short points = 0;

    /** Points lost per second in the current gauge. */
    private int depositRate;

    /** Drain not yet taken from points, in thousandths of a point. */
    private int drainCarry;

    /** Visual level (0..6): 0=empty, 6=full. */
    private int level = 0;

    /** First key pressed in the current gauge. */
    private int firstKey = 0;

    /** Time accumulator for phase transitions. */
    private long stateTimer = 0;

    /**
     * Phase of the game loop:
     *   0 = showing gauge code and prompt
     *   1 = deposit interaction loop
     *   2 = transition between gauges
     *   3 = finished
     */
    private int phase = 0;

    /** True once the current gauge deposits 10000 points. */
    private boolean gaugeDeposited;

    /** True while the overlay screen is shown. */
    private boolean paused = false;

    /** True when showing the second page of the overlay screen. */
    private boolean confirmingQuit = false;

    /** Frame counter (the first frames do not advance the timer). */
    private int frameCount = 0;

    /** Game finished flag. */
    private boolean finished = false;

    /** Result flag stored when the game finishes. */
    private boolean cleared = false;

    // ------------------------------------------------------------------
    // Displays and textures
    // ------------------------------------------------------------------

    private Sprite bottomStrip;    // bottom strip tile
    private Sprite arrowStrip;     // arrow indicator strip
    private Sprite overlayTile;    // overlay background tile
    private Sprite flagSprite;     // flag of the current player
    private Sprite digitSprite;    // digit sprite
    private Sprite levelSprite;    // level sprite
    private Sprite bgTile;         // background tile
    private Sprite bottomBorder;   // centered tile above the bottom strip
    private Sprite codeBox;        // box behind the gauge code
    private Sprite meterFrame;     // frame of the point meter
    private Banner firstPrompt;   // first prompt
    private Banner secondPrompt;  // second prompt
    private Banner pausePanel;    // first overlay page
    private Banner quitPanel;     // second overlay page

    /**
     * Creates the scene for three gauges; the code of the third
     * gauge is given.
     */
    public GameScene(int thirdCode) {
        // Drop keys still queued from the previous screen
        GameCanvas.clearKeyState();
        
        gaugeSequence[0] = GAUGE_CODES[0];
        gaugeSequence[1] = GAUGE_CODES[1];
        // The cast keeps the low 16 bits of thirdCode. If the value equals 190 or 230, the code
        // checks treat the third gauge as that earlier one, because they test gaugeSequence[0] and
        // [1] first.
        gaugeSequence[2] = (short) thirdCode;

        currentCode = gaugeSequence[0];
        // Must come after currentCode is set, since the rate depends on it. With code 190 at level
        // 0 the rate is 600 * 4 / 10 = 240 points per second.
        recalcDepositRate();

        bottomStrip = MemoryMatchCanvas.loadSprite((short) 2);
        digitSprite = MemoryMatchCanvas.loadSprite((short) 36);
        flagSprite = MemoryMatchCanvas.loadSprite((short) 35);
        levelSprite = MemoryMatchCanvas.loadSprite((short) 8);
        arrowStrip = MemoryMatchCanvas.loadSprite((short) 9);
        bgTile = MemoryMatchCanvas.loadSprite((short) 1);
        meterFrame = MemoryMatchCanvas.loadSprite((short) 5);
        bottomBorder = MemoryMatchCanvas.loadSprite((short) 3);
        codeBox = MemoryMatchCanvas.loadSprite((short) 4);

        // Show start prompt on first entry
        firstPrompt = new Banner();
        firstPrompt.set(true, 117);

        secondPrompt = new Banner();
        secondPrompt.set(false, -1);
        // secondPrompt is non-null only while the overlay is shown. pause creates it and
        // closing the overlay drops it, so the overlay key branch calls it without a null check.
        secondPrompt = null;

        overlayTile = MemoryMatchCanvas.loadSprite((short) 45);

        pausePanel = MemoryMatchCanvas.buildMessagePanel(146);
        quitPanel = MemoryMatchCanvas.buildTitlePanel();
    }

    // ------------------------------------------------------------------
    // Screen rendering
    // ------------------------------------------------------------------

    public void paint(Graphics g) {
        final int screenH = GameCanvas.getScreenHeight();
        final int screenW = GameCanvas.getScreenWidth();

        // 1) Background (repeated horizontal strip)
        for (int bx = 0; bx < screenW; bx += bgTile.width) {
            bgTile.setPosition(bx, 0);
            bgTile.paint(g);
        }

        // 2) Bottom strip tile (repeated at bottom)
        for (int bx = 0; bx < screenW; bx += bottomStrip.width) {
            bottomStrip.setPosition(bx, screenH - bottomStrip.height + 0);
            bottomStrip.paint(g);
        }

        // 3) Flag of the current player
        flagSprite.setFrame(MemoryMatchCanvas.currentFlag());
        // bottomStrip.y is read from here on, so the strip loop must run first each frame; its
        // last setPosition supplies the y that all later layout uses.
        flagSprite.setPosition((screenW - flagSprite.width) / 2, bottomStrip.y + 32);
        flagSprite.paint(g);

        // 4) Centered tile above the bottom strip
        bottomBorder.setPosition((screenW - bottomBorder.width) / 2, bottomStrip.y + 3);
        bottomBorder.paint(g);

        // 5) Gauge code, level sprite with arrows, point meter
        drawHud(g);
        drawLevelSprite(g);
        drawMeter(g);

        // 6) Dialogue text
        drawMessage(g);

        // 7) Full-screen dialog
        if (paused) {
            // The overlay is drawn after the scene but before the prompts, so the prompts stay
            // visible on top of it.
            drawPausePanel(g);
        }

        // 8) Prompts overlaid on scene
        if (phase != 3 && firstPrompt != null) {
            firstPrompt.paint(g);
        }
        if (phase != 3 && secondPrompt != null) {
            secondPrompt.paint(g);
        }
    }

    /** Draws the upper-left HUD (gauge container + current gauge number). */
    private void drawHud(Graphics g) {
        codeBox.setPosition(0, bottomStrip.y - codeBox.height);
        codeBox.paint(g);

        // Current gauge number (3 digits: H, T, U)
        digitSprite.setFrame(currentCode / 100);
        // Three digits are centred on the box: the hundreds digit sits one digit width left of
        // centre, the tens digit is centred and the units digit sits one width right. A code above
        // 999 would ask for digit frame 10 or more.
        digitSprite.setPosition(codeBox.x + (codeBox.width - 3 * digitSprite.width) / 2,
                codeBox.y + 12);
        digitSprite.paint(g);
        digitSprite.setFrame((currentCode % 100) / 10);
        digitSprite.setPosition(codeBox.x + (codeBox.width - digitSprite.width) / 2,
                codeBox.y + 12);
        digitSprite.paint(g);
        digitSprite.setFrame(currentCode % 10);
        digitSprite.setPosition(codeBox.x + (codeBox.width + digitSprite.width) / 2,
                codeBox.y + 12);
        digitSprite.paint(g);
    }

    /** Draws the level sprite and left/right arrow indicators. */
    private void drawLevelSprite(Graphics g) {

        // Sprite showing the current level
        levelSprite.setFrame(level);
        levelSprite.setPosition((GameCanvas.getScreenWidth() - levelSprite.width) / 2,
                bottomStrip.y + 15 - levelSprite.height);
        levelSprite.paint(g);

        // Number of arrow pairs depends on the current gauge
        int arrowPairs;
        if (currentCode == gaugeSequence[0]) {
            arrowPairs = 1;
        } else if (currentCode == gaugeSequence[1]) {
            arrowPairs = 2;
        } else {
            arrowPairs = 3;
        }

        // level indexes a 7-entry table, so it must stay within 0..6.
        int arrowY = levelSprite.y + SPRITE_Y_OFFSETS[level];

        // Pair i = 0 is the outermost. With arrowPairs 3 and arrow width w, the left arrows sit 2w,
        // 1.5w and w left of the sprite, and the right ones w, 0.5w and 0 past its right edge. The
        // multiply happens before the halving, so each offset rounds down only once.
        for (int i = 0; i < arrowPairs; i++) {
            // Left arrow column spread evenly
            int leftX = levelSprite.x - (arrowPairs + 1 - i) * arrowStrip.width / 2;
            arrowStrip.setFrame(0);
            arrowStrip.setPosition(leftX, arrowY);
            arrowStrip.paint(g);

            // Right arrow column
            int rightX = levelSprite.x + levelSprite.width
                    + (arrowPairs - 1 - i) * arrowStrip.width / 2;
            arrowStrip.setFrame(1);
            arrowStrip.setPosition(rightX, arrowY);
            arrowStrip.paint(g);
        }
    }

    /** Draws the vertical point gauge (right side). */
    private void drawMeter(Graphics g) {
        final int BAR_WIDTH = 11;
        final int BAR_MAX_PX = 95;  // inner height
        int barY = (GameCanvas.getScreenHeight() - meterFrame.height) / 2;

        // Current point fill (orange)
        int gaugeFill = points * BAR_MAX_PX / 10000;
        // The fill grows up from the bottom of the 95-pixel inner area. For example, 5000 points
        // give 5000 * 95 / 10000 = 47 pixels.
        g.setColor(255, 128, 0);
        g.fillRect(GameCanvas.getScreenWidth() - 26 + 3,
                barY + 3 + BAR_MAX_PX - gaugeFill, 4, gaugeFill);

        // Target threshold line (red)
        int thresholdPx = computeTarget();
        // This is computed even for -1, where it gives 0, but the line is drawn only when a
        // threshold exists and the gauge is not full. Level 3 gives 3200 * 95 / 10000 = 30 pixels
        // up.
        int targetPx = thresholdPx * BAR_MAX_PX / 10000;
        if (thresholdPx != -1 && points != 10000) {
            g.setColor(200, 0, 0);
            g.fillRect(GameCanvas.getScreenWidth() - 26 + 3,
                    barY + 3 + BAR_MAX_PX - targetPx, 4, 2);
        }

        // Bar container
        meterFrame.setPosition(GameCanvas.getScreenWidth() - 26, barY);
        meterFrame.paint(g);

        // Digit label next to the active segment (e.g. "3" for level 3)
        if (phase == 1) {
            int displayLevel = level > 0 ? level : 1;
            // 95 / 5 = 19 pixels per segment, one per entry of LEVEL_GAINS. The digit's top sits
            // SEGMENT_H * displayLevel plus half the spare height above the bar bottom, and level
            // 0 is labelled 1.
            final int SEGMENT_H = BAR_MAX_PX / LEVEL_GAINS.length;
            final int DIGIT_W = digitSprite.width;
            final int DIGIT_H = digitSprite.height;
            int labelX = GameCanvas.getScreenWidth() - 26 - DIGIT_W;
            int labelY = barY + 3 + BAR_MAX_PX
                    - (SEGMENT_H * displayLevel + (SEGMENT_H - DIGIT_H) / 2);
            digitSprite.setFrame(displayLevel);
            digitSprite.setPosition(labelX, labelY);
            digitSprite.paint(g);
        }
    }

    /** Draws centered dialogue messages for the current phase. */
    private void drawMessage(Graphics g) {
        if (paused) return;    // overlay screen draws its own content

        int msgCount1 = -1;  // primary message index
        int msgCount2 = -1;  // secondary message index (below primary)

        if (phase == 0) {
            // Gauge name
            if (currentCode == gaugeSequence[0]) {
                msgCount1 = 128;
            } else if (currentCode == gaugeSequence[1]) {
                msgCount1 = 129;
            } else {
                msgCount1 = 130;
            }
            // Write the 3 digits of the code into the numeric message
            int numOff = MemoryMatchCanvas.resourceOffset(35);
            // The numeric message is patched in place in the shared text buffer with ASCII digits
            // on every frame. This must happen before message 35 is measured and drawn below, and
            // it assumes a code of 0..999.
            GameCanvas.screenBuffer[numOff] = (byte) ('0' + currentCode / 100);
            GameCanvas.screenBuffer[numOff + 1] = (byte) ('0' + (currentCode % 100) / 10);
            GameCanvas.screenBuffer[numOff + 2] = (byte) ('0' + (currentCode % 10));
            msgCount2 = 35;
        } else if (phase == 2) {
            if (gaugeDeposited) {
                msgCount1 = 131;
            } else {
                msgCount1 = 132;
            }
        } else if (phase == 3) {
            msgCount1 = 119;
        }

        // Draw one or two lines of message text centered on screen.
        // When msgCount2 is set (the numeric code display), the primary
        // message is rendered directly above the numeric row.
        for (int i = 0; i < 2; i++) {
            int msg = (i == 0) ? msgCount1 : msgCount2;
            if (msg == -1) continue;

            int lineY;
            // A lone primary line is centred on one fifth of the screen height. With a second
            // line, the primary ends at that height and the numeric line starts one pixel below
            // it.
            if (i == 0 && msgCount2 == -1) {
                lineY = GameCanvas.getScreenHeight() / 5 - TextRenderer.glyphHeight(0) / 2;
            } else if (i == 0) {
                lineY = GameCanvas.getScreenHeight() / 5 - TextRenderer.glyphHeight(0);
            } else {
                lineY = GameCanvas.getScreenHeight() / 5 + 1;
            }

            TextRenderer.setFont(0);
            int textW = TextRenderer.measure(GameCanvas.screenBuffer,
                    MemoryMatchCanvas.resourceOffset(msg));
            int textX = (GameCanvas.getScreenWidth() - textW) / 2;
            // 4 | 16 is Graphics.LEFT | Graphics.TOP, so textX is the left edge of the centred
            // text.
            TextRenderer.drawText(g, GameCanvas.screenBuffer,
                    MemoryMatchCanvas.resourceOffset(msg),
                    textX, lineY, 0, 4 | 16);
        }
    }

    /** Draws the full-screen overlay dialog (first or second page). */
    private void drawPausePanel(Graphics g) {
        if (!paused) return;

        final int screenH = GameCanvas.getScreenHeight();
        final int screenW = GameCanvas.getScreenWidth();

        // Tiled background
        for (int bx = 0; bx < screenW; bx += overlayTile.width) {
            // This tiles the whole screen; partial tiles at the right and bottom edges fall
            // outside the clip that GameCanvas sets.
            for (int by = 0; by < screenH; by += overlayTile.height) {
                overlayTile.setPosition(bx, by);
                overlayTile.paint(g);
            }
        }

        if (confirmingQuit) {
            quitPanel.paint(g);
        } else {
            pausePanel.paint(g);
        }
    }

    // ------------------------------------------------------------------
    // Input handling
    // ------------------------------------------------------------------

    /**
     * Processes a zero-terminated batch of key codes.
     */
    public void handleKeys(int[] keys) {
        // The batch ends at the first 0. GameCanvas always keeps a 0 after the last stored key, so
        // the loop stops by index 16.
        for (int i = 0; keys[i] != 0; i++) {

            // Banner dialog input
            if (paused) {
                // While the overlay is shown, only the first key of a batch is handled; the return
                // below drops the rest.
                pausePanel.consumeKey(keys[i]);
                if (confirmingQuit) {
                    // 4194304 is the mask GameCanvas gives key code 21, and 16777216 and 8388608
                    // are accepted alongside it. On the second page these keys return to the first
                    // page. 2097152, the mask for key code 22, finishes with the result flag set.
                    if (keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608) {
                        confirmingQuit = false;
                        firstPrompt.set(true, 45);
                        secondPrompt.set(false, 62);
                    } else if (keys[i] == 2097152) {
                        finish(true);
                    }
                } else {
                    if (keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608) {
                        // Closing the overlay restores the in-game prompt and drops secondPrompt
                        // again.
                        paused = false;
                        firstPrompt.set(true, 117);
                        secondPrompt.set(false, -1);
                        secondPrompt = null;
                    } else if (keys[i] == 2097152) {
                        confirmingQuit = true;
                        firstPrompt.set(true, 48);
                        secondPrompt.set(false, 47);
                    }
                }
                return;
            }

            // Soft keys open the overlay during gameplay
            if ((keys[i] == 4194304 || keys[i] == 16777216 || keys[i] == 8388608) && phase != 3) {
                // This opens the overlay without skipping the rest of this iteration. A soft-key
                // mask matches no level key, so phase 1 ignores it, and later keys in the batch go
                // to the overlay branch.
                pause();
            }

            // Game input (in deposit interaction loop)
            if (phase == 1) {
                if (firstKey == 0) {
                    firstKey = keys[i];
                }

                // LEVEL_GAINS holds the masks GameCanvas builds for digit keys. Key '1' (code 49)
                // becomes 1 << (49 - 48 + 4) = 32, up to key '5' at 512. The key of the current
                // level adds points; at levels 0 and 1 that is key 1.
                int gain1 = LEVEL_GAINS[0];                     // key of level 1
                // gain0 is 0 below level 2. A batch never carries a 0 before its end, so the
                // second branch can only fire from level 2 on.
                int gain0 = (level > 1) ? LEVEL_GAINS[level - 2] : 0;
                int gainGauge = (level > 0) ? LEVEL_GAINS[level - 1] : gain1;

                if (keys[i] == gainGauge) {
                    // points is a short; 10000 + 300 still fits, and the clamp restores the
                    // 0..10000 range.
                    points += 300;
                    if (points > 10000) points = 10000;
                } else if (keys[i] == gain0) {
                    // The key of the level below adds up to half of 300, scaled by the remainder
                    // of (10000 - points) within 2000. At 3000 points the remainder is 7000 % 2000
                    // = 1000, so the boost is 300 * 1000 / 2000 / 2 = 75. At 4000 points the
                    // remainder is 0, so the boost is 0.
                    int boostBase = (10000 - points) % 2000;
                    int boost = 300 * boostBase / 2000 / 2;
                    points += boost;
                    if (points > 10000) points = 10000;
                }
            } else if (phase == 3) {
                // In phase 3, any key, soft keys included, finishes with the result flag cleared.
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
        // While the overlay is shown no time passes: frameCount, stateTimer and the point drain
        // all stand still.
        if (paused) return !finished;

        frameCount++;
        stateTimer += GameCanvas.frameMillis;

        // The first three frames count as zero time, because the first frameMillis covers the
        // whole gap since lastFrameTime was last set, capped at 200 ms.
        if (frameCount <= 3) stateTimer = 0;

        if (phase == 0) {
            // Phase 0: show gauge name briefly, then transition to deposit phase
            if (stateTimer > 2500) {
                phase = 1;
                stateTimer = 0;
            }
        } else if (phase == 1) {
            // Phase 1: deposit interaction loop
            if (points < 10000) {
                // The part of a point a frame drains is carried to the next frame, so the drain
                // keeps its rate however short the frames are: at 240 points per second, a 4 ms
                // frame leaves 960 of 1000 for the next one.
                drainCarry += depositRate * GameCanvas.frameMillis;
                points -= drainCarry / 1000;
                drainCarry %= 1000;
                if (points < 0) points = 0;
            }

            // Update gauge level (0..6)
            int newGauge;
            if (points == 0) {
                newGauge = 0;
            } else if (points >= 10000) {
                newGauge = 6;
                // Completing the gauge sets level to 6 in the same frame. The threshold check
                // below then compares 10000 with 9200 and does not fire.
                phase = 2;              // gauge complete, transition
                stateTimer = 0;
                gaugeDeposited = true;  // mark as success
            } else {
                // 1999 points give level 1, 2000 give level 2 and 9999 give level 5.
                newGauge = points * 5 / 10000 + 1;   // 1..5
            }

            // Level only rises here, so the threshold from computeTarget only climbs. Falling
            // points lower the level only through the loss below.
            if (newGauge > level) {
                if (newGauge > 1 && newGauge != 6) {
                    MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxSelect);
                } else if (newGauge == 6) {
                    MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxWin);
                }
                level = newGauge;
                recalcDepositRate();
            }

            // Check if points fell below the target threshold (lose)
            if (points < computeTarget()) {
                // Falling under the threshold loses the gauge. Everything resets, and phase 2
                // shows the failure message before phase 3.
                level = 0;
                points = 0;
                recalcDepositRate();
                gaugeDeposited = false;
                phase = 2;
                stateTimer = 0;
                MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxFlip);
            }
        } else if (phase == 2) {
            // Phase 2: wait then transition to next gauge
            if (stateTimer > 2500) {
                stateTimer = 0;
                if (!gaugeDeposited) {
                    phase = 3;          // lose, show finish
                } else {
                    phase = 0;
                    if (currentCode == gaugeSequence[0]) {
                        // Advance to gauge 2
                        currentCode = gaugeSequence[1];
                        gaugeDeposited = false;
                        level = 0;
                        points = 0;
                        firstKey = 0;
                        recalcDepositRate();
                    } else if (currentCode == gaugeSequence[1]) {
                        // Advance to gauge 3
                        currentCode = gaugeSequence[2];
                        gaugeDeposited = false;
                        level = 0;
                        points = 0;
                        firstKey = 0;
                        recalcDepositRate();
                    } else {
                        // All gauges cleared
                        phase = 3;
                    }
                }
            }
        }

        return !finished;
    }

    /**
     * Computes the minimum point threshold of the current level;
     * -1 when there is none. Formula: (level-1)*10000/5 - 800
     */
    private int computeTarget() {
        // Thresholds by level: none (-1) for levels 0 and 1, then 1200 for level 2, 3200 for 3,
        // 5200 for 4, 7200 for 5 and 9200 for 6. points never goes below 0, so -1 never causes a
        // loss.
        int threshold = (level - 1) * 10000 / 5 - 800;
        return threshold < 0 ? -1 : threshold;
    }

    /**
     * Recalculates deposit rate based on current gauge and level:
     *   rate = ((code - 190) * 1100 / 80 + 600) * (4 + level) / 10
     */
    private void recalcDepositRate() {
        // Codes 190 and 230 give bases of 600 and 40 * 1100 / 80 + 600 = 1150. Level 0 scales the
        // base by 4/10, giving 240 and 460 points per second; level 6 scales it by 10/10.
        int base = (currentCode - 190) * 1100 / 80 + 600;
        depositRate = base * (4 + level) / 10;
    }

    /** Ends the game and stores the result flag. */
    private void finish(boolean won) {
        // This only sets flags. update() returns false from then on, even while the overlay is
        // shown, which ends the canvas loop in the same frame.
        finished = true;
        cleared = won;
        if (firstPrompt != null) {
            firstPrompt.set(true, -1);
        }
        if (secondPrompt != null) {
            secondPrompt.set(false, -1);
        }
    }

    /** Returns the result flag stored when the game finished. */
    public boolean isSuccess() {
        return cleared;
    }

    /** Returns the code of the last gauge that was cleared, or 0. */
    public int previousCode() {
        if (gaugeDeposited)
            return currentCode;
        if (currentCode == gaugeSequence[0]) {
            return 0;
        } else if (currentCode == gaugeSequence[1]) {
            return gaugeSequence[0];
        } else if (currentCode == gaugeSequence[2]) {
            return gaugeSequence[1];
        }
        return 0;
    }

    /** Opens the overlay screen. */
    public void pause() {
        // Calling this again while the overlay is shown does nothing, so the prompts are not
        // reset.
        if (!paused) {
            paused = true;
            firstPrompt.set(true, 45);
            // Created here because closing the overlay set it to null.
            if (secondPrompt == null) secondPrompt = new Banner();
            secondPrompt.set(false, 62);
        }
    }
}
