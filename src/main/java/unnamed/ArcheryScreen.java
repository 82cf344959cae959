/*
 * A two-sided rally game driven each frame by a host: update advances a state machine (STANDBY,
 * PLAYING, POINT, then back to STANDBY, or GAME_OVER and then GAME_VERIFY) by
 * GameCanvas.frameMillis, handleKeys reacts to the pressed keys, and paint draws the current
 * state. The ball flies in a straight line from an origin to a target over range milliseconds, and
 * an opponent marker (aimer) glides and plays swing frames to return it. The ended flag shows a
 * pause overlay and freezes update, and finished makes update return false so the host can leave
 * the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ArcheryScreen {

    private short topLimit;
    private short bottomLimit;
    private short state = 0;
    /**
     * Alternate key codes for moving left and right; the constructor replaces them on some
     * platforms.
     */
    private int keyLeftAlt = 256;
    private int keyRightAlt = 1024;
    private int elapsed = 0;
    private int animTimer = 0;
    /**
     * Counts milliseconds in POINT and GAME_OVER and is reset to 0 whenever a point is scored; it
     * drives the marker's glide to the centre and the 2000 ms delays.
     */
    private long stateTimer = 0;

    /**
     * targetIndex, targetX, destY and the origin describe the current flight; returning is true
     * while the ball travels up toward topLimit.
     */
    private short targetIndex;
    private short targetX;
    private short destY;
    private short originX;
    private short originY;
    private boolean returning;

    private short arrowX;
    /**
     * 0 means the marker is centred, 1 means it is playing sequenceA (left half), and 2 means it
     * is playing sequenceB (right half).
     */
    private short side = sideCenter;
    private short markerStartX;
    private boolean fresh;
    private int travelTicks;
    /**
     * Flight time in milliseconds; the ball position is interpolated by elapsed / range, and each
     * return adds aimAngle to it with a floor of 250.
     */
    private short range;
    /**
     * Index into targetXs for the player's bottom column.
     */
    private short playerColumn = 3;
    private short lastTarget = 1;
    /**
     * In STANDBY this is serve power, from 0 to 1800; in PLAYING, updateAim recomputes it from the
     * flight's progress (-500 to 60).
     */
    private int aimAngle = 0;
    private int aimRemainder = 0;
    private boolean aimIncreasing = true;
    private boolean inputLatched = false;
    private boolean lastScoreWasLeft;
    private int stateTick = 0;
    private int score1 = 0;
    private int score2 = 0;
    private boolean ended = false;
    private boolean inResultPanel = false;
    private int startupFrames = 0;
    private boolean finished = false;
    private boolean playerWon = false;

    private Sprite floor;
    private Sprite aimer;
    private Sprite ball;
    private Sprite ballShadow;
    private Sprite player;
    private Sprite digit;
    private Sprite levelLabel;
    private Sprite background;
    private Sprite modeIcon;
    private Sprite powerGauge;
    private Sprite scoreboard;
    private Sprite overlayTile;

    private Banner panelNormal;
    private Banner panelAlternate;
    private Banner messageBanner;
    private Banner promptBanner;

    /**
     * GAME_OVER is 3 and GAME_VERIFY is 4; GAME_VERIFY hides the banners and waits for any key.
     */
    private static final int STANDBY = 0;
    private static final int PLAYING = 1;
    private static final int POINT = 2;
    private static final int GAME_VERIFY = 4;
    private static final int GAME_OVER = 3;
    private static final short sideLeft = 1;

    private static final short sideCenter = 0;
    /**
     * Indexed by marker frame (0 to 2) to line the aimer sprite up with a column; sequenceA and
     * sequenceB are the swing frame orders for each half.
     */
    private static final short[] offsetsLeft = { 15, 15, 36 };
    private static final short[] offsetsRight = { 29, 29, 49 };
    private static final short[] sequenceA = { 2, 0, 1 };
    private static final short[] sequenceB = { 1, 0, 2 };
    /**
     * startXs are the top columns that the upward ball aims at, and targetXs are the bottom
     * columns that the player occupies.
     */
    private static final short[] startXs = { 35, 60, 105, 135 };
    private static final short[] targetXs = { 15, 60, 110, 163 };
    /**
     * Offset of modeIcon from the aimer, one row per aimer frame.
     */
    private static final short[][] markerOffsets = { { 15, -9 }, { 16, -10 }, { 40, -7 } };
    private static final int[] bitFlags = { 32, 64, 512, 1024 };
    private static final int[] stepValues = { 1, 2, 5, 6 };

    /**
     * speed becomes travelTicks: how many milliseconds of flight the opponent marker needs before
     * it can return the ball.
     */
    public ArcheryScreen(int speed) {
        GameCanvas.clearKeyState();

        String platform = System.getProperty("microedition.platform");
        if (platform != null && platform.startsWith("Nokia7600")) {
            keyLeftAlt = 512;
            keyRightAlt = 16;
        }
        if (platform != null && platform.startsWith("Nokia3650")) {
            keyLeftAlt = 64;
            keyRightAlt = 8192;
        }

        travelTicks = speed;
        // The court spans 104 pixels; for example, a 208-pixel-high screen gives topLimit 60 and
        // bottomLimit 164.
        topLimit = ((short) (GameCanvas.getScreenHeight() - 148));
        bottomLimit = ((short) (GameCanvas.getScreenHeight() - 44));
        aimer = MemoryMatchCanvas.loadSprite((short) 11);
        ball = MemoryMatchCanvas.loadSprite((short) 12);
        ballShadow = MemoryMatchCanvas.loadSprite((short) 13);
        player = MemoryMatchCanvas.loadSprite((short) 14);
        levelLabel = MemoryMatchCanvas.loadSprite((short) 35);
        floor = MemoryMatchCanvas.loadSprite((short) 10);
        background = MemoryMatchCanvas.loadSprite((short) 0);
        powerGauge = MemoryMatchCanvas.loadSprite((short) 5);
        digit = MemoryMatchCanvas.loadSprite((short) 37);
        scoreboard = MemoryMatchCanvas.loadSprite((short) 47);

        switch (MemoryMatchCanvas.opponentFlag()) {
            case 0:
            case 1:
            case 5:
                modeIcon = MemoryMatchCanvas.loadSprite((short) 50);
                break;
            case 2:
            case 6:
            case 7:
                modeIcon = MemoryMatchCanvas.loadSprite((short) 48);
                break;
            case 3:
            case 4:
                modeIcon = MemoryMatchCanvas.loadSprite((short) 49);
                break;
        }

        aimer.setFrame(0);
        animTimer = 0;
        // The marker starts horizontally centred and standing on the floor; markerStartX records
        // that position as the start of its next glide.
        aimer.setPosition((GameCanvas.getScreenWidth() - aimer.width) / 2,
                GameCanvas.getScreenHeight() - floor.height - aimer.height + 0 + 0);
        markerStartX = (short) aimer.x;

        // Prepares the first upward ball so that paint and update have a valid flight from the
        // first frame.
        resetBall();

        messageBanner = new Banner();
        messageBanner.set(true, 117);
        promptBanner = new Banner();
        promptBanner.set(false, -1);
        // promptBanner stays null until pause creates it, and it is non-null whenever ended is
        // true, which handleKeys relies on.
        promptBanner = null;
        
        overlayTile = MemoryMatchCanvas.loadSprite((short) 45);
        panelNormal = MemoryMatchCanvas.buildMessagePanel(144);
        panelAlternate = MemoryMatchCanvas.buildTitlePanel();
    }

    public void paint(Graphics graphics) {
        int height = GameCanvas.getScreenHeight();
        int width = GameCanvas.getScreenWidth();
        // Tiles the background across the full width, one sprite width at a time.
        for(int i = 0; i < width; i += background.width) {
        	background.setPosition(i, 0);
        	background.paint(graphics);
        }
        scoreboard.setPosition(((width - scoreboard.width) / 2), -10);
        scoreboard.paint(graphics);
        drawScores(graphics);
        aimer.paint(graphics);
        int frame = aimer.getFrame();
        modeIcon.setFrame(frame);
        // modeIcon copies the aimer's frame and follows it at that frame's offset.
        modeIcon.setPosition(aimer.x + markerOffsets[frame][0], aimer.y + markerOffsets[frame][1]);
        modeIcon.paint(graphics);
        floor.setFrame(0);
        floor.setPosition(0, height - floor.height + 0);
        floor.paint(graphics);
        // The ball and its shadow appear only during a rally.
        if (state == PLAYING) {
            ballShadow.paint(graphics);
            ball.paint(graphics);
        }
        drawPlayer(graphics);
        drawMessages(graphics);
        drawPowerGauge(graphics);
        if (ended) {
            drawOverlay(graphics);
        }
        // The banners are hidden in GAME_VERIFY.
        if (state != GAME_VERIFY && messageBanner != null) {
            messageBanner.paint(graphics);
        }
        if (state != GAME_VERIFY && promptBanner != null) {
            promptBanner.paint(graphics);
        }

    }

    private void drawPlayer(Graphics graphics) {
        // After a point or at the end, the player is centred with half the sprite below the screen
        // edge.
        if (state == POINT || state == GAME_VERIFY) {
            player.setFrame(1);
            player.setPosition((GameCanvas.getScreenWidth() - player.width) / 2,
                    GameCanvas.getScreenHeight() - player.height / 2);
        } else if (state == STANDBY && isPlayerTurn()) {
            player.setFrame(2);
            player.setPosition((targetXs[3] - (player.width / 2)),
                    GameCanvas.getScreenHeight() - player.height);
        } else if (state == PLAYING) {
            int dy = 0;
            if (!returning) {
                if (playerColumn >= 2) {
                    player.setFrame(2);
                } else {
                    player.setFrame(0);
                }
                // horizontalTime uses the same formula as updateAim, so dy measures how far the
                // flight has moved on since the player's last move. With range 3000 and aimAngle
                // -500, it is -1 at elapsed 0 and 20 pixels at elapsed 3000.
                int horizontalTime = -((range - elapsed) * 600 / range - 60);
                dy = (aimAngle - horizontalTime) * 20 / -540;
            } else {
                if (playerColumn >= 2) {
                    player.setFrame(3);
                } else {
                    player.setFrame(1);
                }
                // During the first 150 ms of an upward flight, the player is drawn 10 pixels
                // higher.
                if (elapsed < 150) {
                    dy = -10;
                }
            }
            // playerColumn indexes targetXs here, so the key handling keeps it within 0 to 3.
            player.setPosition((targetXs[playerColumn] - (player.width / 2)),
                    GameCanvas.getScreenHeight() - player.height + dy);
        }
        player.paint(graphics);
    }

    private void drawScores(Graphics graphics) {
        // Scores of 10 or more are drawn as two digit frames; update ends the game at 99 at the
        // latest, so two digits are enough.
        if (score1 >= 10) {
            digit.setFrame(score1 / 10);
            digit.setPosition(0, 0);
            digit.paint(graphics);
            digit.setFrame(score1 % 10);
            digit.setPosition(digit.width, 0);
            digit.paint(graphics);
        } else {
            digit.setFrame(score1);
            digit.setPosition(0, 0);
            digit.paint(graphics);
        }
        // The label frames come from currentFlag on the left and opponentFlag on the right.
        levelLabel.setFrame(MemoryMatchCanvas.currentFlag());
        levelLabel.setPosition(digit.width * 2, 0);
        levelLabel.paint(graphics);
        if (score2 >= 10) {
            digit.setFrame(score2 / 10);
            digit.setPosition(GameCanvas.getScreenWidth() - 2 * digit.width, 0);
            digit.paint(graphics);
            digit.setFrame(score2 % 10);
            digit.setPosition(GameCanvas.getScreenWidth() - digit.width, 0);
            digit.paint(graphics);
        } else {
            digit.setFrame(score2);
            digit.setPosition(GameCanvas.getScreenWidth() - digit.width, 0);
            digit.paint(graphics);
        }
        levelLabel.setFrame(MemoryMatchCanvas.opponentFlag());
        levelLabel.setPosition(GameCanvas.getScreenWidth() - digit.width * 2 - levelLabel.width, 0);
        levelLabel.paint(graphics);
    }

    private void drawPowerGauge(Graphics graphics) {
        if (state == STANDBY && isPlayerTurn()) {
            int gaugeHeight = powerGauge.height;
            int gaugeWidth = 11;
            int y = (GameCanvas.getScreenHeight() - gaugeHeight) / 2;
            // fill bar is 95 pixels tall at full power (1800)
            int fillHeight = aimAngle * 95 / 1800;
            int insetX = 3;
            int insetY = 3;
            graphics.setColor(255, 128, 0);
            // The bar grows upward from the bottom of a 95-pixel well inset by 3 pixels; for
            // example, power 900 gives a fill 47 pixels high.
            graphics.fillRect(GameCanvas.getScreenWidth() - 26 + insetX, y + insetY + 95 - fillHeight, 4, fillHeight);
            powerGauge.setPosition(GameCanvas.getScreenWidth() - 26, y);
            powerGauge.paint(graphics);
        }
    }

    private void drawMessages(Graphics graphics) {
        if (ended) {
            return;
        }
        // Only the first two slots are drawn; -1 means the slot is empty.
        int[] messages = { -1, -1, -1 };
        if (state == STANDBY) {
            if (isPlayerTurn()) {
                messages[0] = 120;
                if (MemoryMatchCanvas.stage == 2 || MemoryMatchCanvas.stage == 1) {
                    messages[1] = 121;
                }
            } else {
                messages[0] = 122;
            }
        } else if (state == POINT) {
            if (lastScoreWasLeft) {
                messages[0] = 124;
            } else {
                messages[0] = 125;
            }
        } else if (state == GAME_OVER) {
            if (score1 > score2) {
                messages[0] = 126;
            } else {
                messages[0] = 127;
            }
        } else if (state == GAME_VERIFY) {
            if (score1 > score2) {
                messages[0] = 126;
            } else {
                messages[0] = 127;
            }
            messages[1] = 119;
        }
        for (int i = 0; i < 2; ++i) {
            if (messages[i] != -1) {
                int y;
                if (i == 0) {
                    // The first line sits two glyph heights above centre, and the second line
                    // starts at mid-screen.
                    y = (GameCanvas.getScreenHeight() - TextRenderer.glyphHeight(0) * 2) / 2;
                } else {
                    y = GameCanvas.getScreenHeight() / 2;
                }
                TextRenderer.setFont(0);
                int w = TextRenderer.measure(GameCanvas.screenBuffer,
                        MemoryMatchCanvas.resourceOffset(messages[i]));
                // The anchor 4 | 0x10 is Graphics.LEFT | TOP, so x is measured to centre the text.
                TextRenderer.drawText(graphics, GameCanvas.screenBuffer,
                        MemoryMatchCanvas.resourceOffset(messages[i]),
                        (GameCanvas.getScreenWidth() - w) / 2, y, 0, 4 | 0x10);
            }
        }
    }

    private void drawOverlay(Graphics graphics) {
        if (ended) {
            int height = GameCanvas.getScreenHeight();
            int width = GameCanvas.getScreenWidth();
            // Covers the whole screen with overlayTile before drawing one of the two panels on
            // top.
            for(int i = 0; i < width; i += overlayTile.width) {
	            for(int j = 0; j < height; j += overlayTile.height) {
		            overlayTile.setPosition(i, j);
		            overlayTile.paint(graphics);
	            }
            }
            if (inResultPanel) {
            	panelAlternate.paint(graphics);
            } else {
            	panelNormal.paint(graphics);
            }
        }
    }

    public void handleKeys(int[] pressedKeys) {
        // The key array ends at the first zero entry.
        for (int i = 0; pressedKeys[i] != 0; ++i) {
            // While paused, every key is also passed to panelNormal, and only the first key in the
            // array is handled before returning.
            if (ended) {
                panelNormal.consumeKey(pressedKeys[i]);
                if (inResultPanel) {
                    // In the result panel, the three pause codes go back to the pause banners, and
                    // 2097152 finishes the screen with playerWon set to true.
                    if (pressedKeys[i] == 4194304
                            || pressedKeys[i] == 16777216
                            || pressedKeys[i] == 8388608) {
                        inResultPanel = false;
                        messageBanner.set(true, 45);
                        promptBanner.set(false, 62);
                    } else if (pressedKeys[i] == 2097152) {
                        finish(true);
                    }
                } else if (pressedKeys[i] == 4194304
                        || pressedKeys[i] == 16777216
                        || pressedKeys[i] == 8388608) {
                    // Resuming clears ended and drops promptBanner, so pause must create it again.
                    ended = false;
                    messageBanner.set(true, 117);
                    promptBanner.set(false, -1);
                    promptBanner = null;
                } else if (pressedKeys[i] == 2097152) {
                    inResultPanel = true;
                    messageBanner.set(true, 48);
                    promptBanner.set(false, 47);
                }
                return;
            }
            // The same three codes pause play in any state except GAME_VERIFY, and the loop then
            // goes on to the state checks for the same key.
            if ((pressedKeys[i] == 4194304
                    || pressedKeys[i] == 16777216
                    || pressedKeys[i] == 8388608)
                    && state != GAME_VERIFY) {
                pause();
            }
            if (state == STANDBY && isPlayerTurn()) {
                // Serving replaces the default range with 3000 - aimAngle: full power (1800) gives
                // a 1200 ms flight, and zero power gives 3000 ms.
                if (pressedKeys[i] == 512
                        || pressedKeys[i] == 65536) {
                    resetBall();
                    range = (short) (3000 - aimAngle);
                    state = PLAYING;
                    stateTick = 0;
                    inputLatched = false;
                    playerColumn = 3;
                }
            } else if (state == PLAYING) {
                // Moves are clamped to columns 0 to 3, and updateAim runs only while the ball is
                // coming down.
                if (pressedKeys[i] == 4
                        || pressedKeys[i] == keyLeftAlt) {
                    if (playerColumn > 0) {
                        --playerColumn;
                        inputLatched = false;
                        if (!returning) {
                            updateAim();
                        }
                    }
                } else if ((pressedKeys[i] == 8
                        || pressedKeys[i] == keyRightAlt)
                        && playerColumn < 3) {
                    ++playerColumn;
                    inputLatched = false;
                    if (!returning) {
                        updateAim();
                    }
                }
            } else if (state == GAME_VERIFY) {
                // In GAME_VERIFY, any key ends the screen with playerWon set to false.
                finish(false);
            }
        }
    }

    /**
     * aimAngle rises as the flight goes on. With range 2000 it is -240 at elapsed 1000 and 60 at
     * elapsed 2000; at elapsed 0 it would be -540, so it is clamped to -500. It is later added to
     * range, so an early move shortens the next flight.
     */
    private void updateAim() {
        aimAngle = -((range - elapsed) * 600 / range - 60);
        aimAngle = Math.max(aimAngle, -500);
    }

    public boolean update() {
        // While paused, nothing advances.
        if (ended) {
            return !finished;
        }
        ++startupFrames;
        // For the first three frames, the ball and power state are reset before any input or
        // timing takes effect.
        if (startupFrames < 4) {
            resetBall();
            aimAngle = 0;
            aimRemainder = 0;
            aimIncreasing = true;
            return !finished;
        }
        // stateTick is only read for the opponent's 2000 ms serve delay.
        stateTick += GameCanvas.frameMillis;
        if (state == STANDBY) {
            if (isPlayerTurn()) {
                // power swings between 0 and 1800 every 500 ms, keeping the division remainder
                if (aimIncreasing) {
                    // With frameMillis 33, the first step is 59400 / 500 = 118 with remainder 400,
                    // and the next is (59400 + 400) / 500 = 119, so the leftover fraction is not
                    // lost.
                    aimAngle += (1800 * GameCanvas.frameMillis + aimRemainder) / 500;
                } else {
                    aimAngle -= (1800 * GameCanvas.frameMillis + aimRemainder) / 500;
                }
                aimRemainder = (1800 * GameCanvas.frameMillis + aimRemainder) % 500;
                if (aimAngle > 1800) {
                    aimAngle = 1800;
                    aimIncreasing = false;
                } else if (aimAngle < 0) {
                    aimAngle = 0;
                    aimIncreasing = true;
                }
            } else if (stateTick > 2000) {
                state = PLAYING;
                stateTick = 0;
                ball.setPosition(startXs[0], topLimit);
                originX = startXs[0];
                originY = (topLimit);
                playerColumn = 2;
                do {
                    // nextInt() % 4 lies in -3 to 3, so abs gives 0 to 3. The serve never lands on
                    // column 2, which is where playerColumn was just placed.
                    targetIndex = (short) Math.abs(TextRenderer.random.nextInt() % 4);
                } while (targetIndex == playerColumn);
                targetX = targetXs[targetIndex];
                destY = (bottomLimit);
                elapsed = 0;
                updateAim();
                returning = false;
                fresh = true;
                range = (short) (3000 - Math.abs(TextRenderer.random.nextInt() % 150) - 450);
                arrowX = startXs[0];
                // Starting at sequenceA[1] skips the frame that waits for the ball to reach
                // topLimit.
                setMarker(sequenceA[1], arrowX, true);
                side = sideLeft;
            }
        } else if (state == PLAYING) {
            elapsed += GameCanvas.frameMillis;
            moveBall();
            updateShadow();
            updateMarker();
        } else if (state == POINT) {
            stateTimer += GameCanvas.frameMillis;
            updateMarker();
            // After 2000 ms the marker has reached the centre; if the opponent serves next, it
            // takes the first left swing frame at startXs[0].
            if (stateTimer >= 2000) {
                markerStartX = (short) aimer.x;
                state = STANDBY;
                stateTick = 0;
                if (!isPlayerTurn()) {
                    setMarker(sequenceA[0], startXs[0], true);
                }
            }
        } else if (state == GAME_OVER) {
            stateTimer += GameCanvas.frameMillis;
        }
        // The game ends at 11 or more with a lead of 2 or more (11 to 9 or 12 to 10, but not 11 to
        // 10), or when either score reaches 99. The check repeats every frame, so the state passes
        // through GAME_OVER each frame and goes straight on to GAME_VERIFY once stateTimer exceeds
        // 2000.
        if (score1 >= 11 && score1 - score2 >= 2
                || score2 >= 11 && score2 - score1 >= 2 || score1 >= 99
                || score2 >= 99) {
            state = GAME_OVER;
            stateTick = 0;
        }
        if (state == GAME_OVER && stateTimer > 2000) {
            state = GAME_VERIFY;
            stateTick = 0;
        }
        return !finished;
    }

    private void updateMarker() {
        animTimer += GameCanvas.frameMillis;
        // While the ball rises, the centred marker glides linearly to the column under targetX
        // over travelTicks; for example, a start of 70, a destination of 90, travelTicks 1000 and
        // elapsed 500 give x = 80.
        if (side == sideCenter && returning && elapsed < travelTicks) {
            lastTarget = (short) targetIndex;
            int destX;
            if (targetX < GameCanvas.getScreenWidth() / 2) {
                destX = targetX - offsetsLeft[0];
            } else {
                destX = targetX - offsetsRight[0];
            }
            int currentX = (destX - markerStartX) * elapsed / travelTicks + markerStartX;
            aimer.setPosition(currentX, GameCanvas.getScreenHeight() - floor.height - aimer.height + 0 + 0);
        }
        // During POINT, the marker glides back to the centre over 2000 ms.
        if (state == POINT) {
            int destX = (GameCanvas.getScreenWidth() - aimer.width) / 2;
            int currentX = (int) ((destX - markerStartX) * stateTimer / 2000) + markerStartX;
            aimer.setPosition(currentX, GameCanvas.getScreenHeight() - floor.height - aimer.height + 0 + 0);
        }
        // Every 100 ms or more, the swing advances. On arrival the side is chosen by screen half
        // and the first frame is set, then frames 1 and 2 of the sequence follow, and finally the
        // marker returns to frame 0 at the centre.
        if (animTimer >= 100) {
            if (side == sideCenter && returning && targetX < GameCanvas.getScreenWidth() / 2
                    && elapsed >= travelTicks) {
                side = sideLeft;
                arrowX = targetX;
                setMarker(sequenceA[0], arrowX, true);
                updateAim();
            } else if (side == sideCenter && returning && targetX >= GameCanvas.getScreenWidth() / 2
                    && elapsed >= travelTicks) {
                side = 2;
                arrowX = targetX;
                setMarker(sequenceB[0], arrowX, false);
                updateAim();
            } else if (side == sideLeft && aimer.getFrame() == sequenceA[1]) {
                setMarker(sequenceA[2], arrowX, true);
            } else if (side == sideLeft && aimer.getFrame() == sequenceA[2]) {
                side = sideCenter;
                setMarker((short) 0, arrowX, true);
            } else if (side == 2 && aimer.getFrame() == sequenceB[1]) {
                setMarker(sequenceB[2], arrowX, false);
            } else if (side == 2 && aimer.getFrame() == sequenceB[2]) {
                side = sideCenter;
                setMarker((short) 0, arrowX, false);
            }
        }
        // The first swing frame is held until the ball reaches topLimit.
        if (side == sideLeft && aimer.getFrame() == sequenceA[0] && ball.y <= topLimit) {
            setMarker(sequenceA[1], arrowX, true);
        } else if (side == 2 && aimer.getFrame() == sequenceB[0] && ball.y <= topLimit) {
            setMarker(sequenceB[1], arrowX, false);
        }
    }

    /**
     * markerFrame must be 0 to 2 to index the offset tables. The step also resets animTimer and
     * records the new x as the next glide start.
     */
    private void setMarker(short markerFrame, short markerXPos, boolean leftPosition) {
        aimer.setFrame(markerFrame);
        short offset;
        if (leftPosition) {
            offset = offsetsLeft[markerFrame];
        } else {
            offset = offsetsRight[markerFrame];
        }
        aimer.setPosition(markerXPos - offset, GameCanvas.getScreenHeight() - floor.height - aimer.height + 0 + 0);
        animTimer = 0;
        markerStartX = (short) aimer.x;
    }

    private void moveBall() {
        // Straight-line interpolation. For example, originX 163, targetX 60, range 3000 and
        // elapsed 1500 give 163 + (-103 * 1500 / 3000) = 163 - 51 = 112.
        ball.setPosition((targetX - originX) * elapsed / range + originX,
                (destY - originY) * elapsed / range + originY);
        // An upward ball past topLimit is sent back only if the flight lasted longer than
        // travelTicks and the marker has reached a side. Otherwise score1 gains the point.
        if (returning && ball.y < topLimit) {
            if (elapsed > travelTicks && side != sideCenter) {
                originX = (short) ball.x;
                originY = (short) ball.y;
                // The rebound aims at any bottom column except the one the player stands in.
                do {
                    targetIndex = (short) Math.abs(TextRenderer.random.nextInt() % 4);
                } while (playerColumn == targetIndex);
                targetX = (targetXs[targetIndex]);
                destY = (bottomLimit);
                elapsed = 0;
                returning = false;
                fresh = false;
                range += aimAngle;
                if (range < 250) {
                    range = 250;
                }
                updateAim();
            } else {
                ++score1;
                lastScoreWasLeft = true;
                state = POINT;
                stateTick = 0;
                stateTimer = 0;
                MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxSelect);
                aimer.setFrame(0);
                animTimer = 0;
                markerStartX = (short) aimer.x;
            }
        } else if (!returning && ball.y > bottomLimit) {
            // A downward ball is returned only when playerColumn matches the
            // landing column. Otherwise score2 gains the point.
            if (playerColumn == targetIndex && !inputLatched) {
                originX = (short) ball.x;
                originY = (short) ball.y;
                do {
                    targetIndex = (short) Math.abs(TextRenderer.random.nextInt() % 4);
                } while (targetIndex == lastTarget);
                targetX = (startXs[targetIndex]);
                destY = (topLimit);
                elapsed = 0;
                returning = true;
                fresh = false;
                range += aimAngle;
                if (range < 250) {
                    range = 250;
                }
            } else {
                ++score2;
                lastScoreWasLeft = false;
                state = POINT;
                stateTick = 0;
                stateTimer = 0;
                MemoryMatchCanvas.playSound(MemoryMatchCanvas.sfxFlip);
                aimer.setFrame(0);
                animTimer = 0;
                markerStartX = (short) aimer.x;
            }
        }
        // Frame 1 while the ball is in the upper half of the court and frame 0 in the lower half;
        // the result is clamped because the ball can pass the limits.
        int frame = (bottomLimit - ball.y) * 2 / (bottomLimit - topLimit);
        if (frame < 0) {
            frame = 0;
        } else if (frame > 1) {
            frame = 1;
        }
        ball.setFrame(frame);
    }

    private void updateShadow() {
        // shadowExtra runs from 0 to 17 pixels. It is 0 where the ball bounces, and 17
        // at each end and at the middle of the court.
        int span = (bottomLimit - topLimit) / 4;
        int quarter1 = (bottomLimit - topLimit) / 4 + topLimit;
        int quarter2 = (bottomLimit - topLimit) / 2 + topLimit;
        int quarter3 = (bottomLimit - topLimit) * 3 / 4 + topLimit;
        int shadowExtra;
        // A fresh ball bounces at both quarter points. A returned ball bounces once, near the
        // top when going up and near the bottom when going down.
        if (fresh) {
            if (ball.y < quarter1) {
                // For example, with a 104-pixel court, span is 26: at topLimit this gives (26 - 0)
                // * 17 / 26 = 17, and at quarter1 it gives 0.
                shadowExtra = (span - (ball.y - topLimit)) * 17 / span;
            } else if (ball.y < quarter2) {
                shadowExtra = (ball.y - quarter1) * 17 / span;
            } else if (ball.y < quarter3) {
                shadowExtra = (span - (ball.y - quarter2)) * 17 / span;
            } else {
                shadowExtra = (ball.y - quarter3) * 17 / span;
            }
        } else if (returning) {
            if (ball.y < quarter1) {
                shadowExtra = (span - (ball.y - topLimit)) * 17 / span;
            } else {
                shadowExtra = (ball.y - quarter1) * 17 / (span * 3);
            }
        } else if (ball.y < quarter3) {
            shadowExtra = (span * 3 - (ball.y - topLimit)) * 17 / (span * 3);
        } else {
            shadowExtra = (ball.y - quarter3) * 17 / span;
        }
        ballShadow.setPosition(ball.x, ball.y + shadowExtra + 3);
    }

    /**
     * Each rally starts from the player's column at bottomLimit, heading up to any start column
     * except lastTarget.
     */
    private void resetBall() {
        ball.setPosition(targetXs[3], bottomLimit);
        originX = targetXs[3];
        originY = bottomLimit;
        do {
            targetIndex = (short) Math.abs(TextRenderer.random.nextInt() % 4);
        } while (targetIndex == lastTarget);
        targetX = startXs[targetIndex];
        destY = topLimit;
        elapsed = 0;
        returning = true;
        fresh = true;
        // This default range stands until the player serves and replaces it with 3000 - aimAngle.
        range = 3000;
    }

    // serve alternates every two points, and every point once both reach 10
    private boolean isPlayerTurn() {
        // For example, 1 to 0 gives (1 / 2) & 1 = 0, so it is the player's serve, and 2 to 0 gives
        // 1, so it is the opponent's. At 10 to 10 the sum 20 is even, so the player serves, and 11
        // to 10 goes to the opponent.
        if (score1 >= 10 && score2 >= 10) {
            return (score1 + score2 & 1) == 0;
        }
        return ((score1 + score2) / 2 & 1) == 0;
    }

    private void finish(boolean play) {
        // Once finished is set, update returns false; both banners are cleared with -1.
        finished = true;
        playerWon = play;
        if (messageBanner != null) {
            messageBanner.set(true, -1);
        }
        if (promptBanner != null) {
            promptBanner.set(false, -1);
        }
    }

    public boolean isPlayerWon() {
        return playerWon;
    }

    // first score in the high 16 bits, second score in the low 16 bits
    public int packScores() {
        // For example, scores 11 and 7 pack to (11 << 16) | 7 = 720903.
        return ((score1 & 65535) << 16) | (score2 & 65535);
    }

    public void pause() {
        // A second pause while already paused does nothing; promptBanner is created again here
        // because resuming sets it to null.
        if (!ended) {
            ended = true;
            messageBanner.set(true, 45);
            if (promptBanner == null) {
            	promptBanner = new Banner();
            }
            promptBanner.set(false, 62);
        }
    }
}
