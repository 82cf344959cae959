/*
 * Runs the game's menus and tournament as a state machine. Each show method rebuilds a Banner
 * scene through beginScreen and sets screenState, and handleKey routes confirm and back keys by
 * that state. Starting an event sets phase to 1; paint then shows a loading label and frees the
 * menu, and update builds one of four sub-screens that takes over update, paint and keys until it
 * ends. update then stores the result, fills the other competitors through generateResults, checks
 * the record tables and shows results. saveState and loadState copy the same fields, in the same
 * order, between memory, a 216-byte buffer and the record store.
 */
package unnamed;

import fensaro.OlympicsIndoor;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Runs the menus, the per-mode rounds, the record tables and saving, and hands play to one
 * sub-screen at a time. The per-slot arrays always hold 8 competitors: slots below playerCount are
 * players who entered a name, the rest are filled by assignComputerFlags. In modes 0 and 2 a card score
 * packs two 16-bit halves with the slot's own points in the upper half. In modes 1 and 3 it is a
 * plain int. Integer.MIN_VALUE means the slot has no result yet.
 */
public final class MemoryMatchCanvas implements Screen {
    /**
     * Text id of slot 0's label. playerTextId(slot, false) adds the slot, so slot 2 reads entry
     * 83.
     */
    private static final int PLAYER_LABEL_BASE = 81;
    /**
     * Text id of flag 0's country name. countryNameId adds the flag index, so flag 5 reads entry
     * 54.
     */
    private static final int COUNTRY_NAME_BASE = 49;
    /**
     * Text id of slot 0's editable name. saveState and loadState reach every player's name from
     * this entry, stepping 11 bytes per player.
     */
    private static final int PLAYER_NAME_BASE = 13;

    /**
     * Round of the current event. moveCursor moves it by one when the last active player has had a
     * turn, and clamps it to 3, which marks the event as finished.
     */
    private static int round;
    /**
     * Set by the settings menu: false for option 0, true for option 1. It turns on the fixed
     * sequence of four events, the medals and the per-round difficulty chosen in update.
     */
    private static boolean hardMode;
    /**
     * Index picked on screen 3. resourceOffset adds stage * 112 to every text id above 39, so this
     * selects one block of texts. It is saved first in the save layout.
     */
    public static int stage;
    /**
     * Filled by showCountryPicker: maps each list row to the flag index it shows, because flags
     * already taken by earlier players are left out of the list.
     */
    private int[] sortedSlots;
    /**
     * Event index 0 to 3, used to pick the sub-screen, the result format and the record table.
     * stepMode can make it -1 once the last event is done.
     */
    private int mode;
    /**
     * Buffer offset of the name entry being edited on screen 8. hasEnteredName and handleKey test
     * its first byte to see whether a name was typed.
     */
    private int recordOffset;
    /**
     * When true, showCompletion and showResults do not set pendingPhase to 1, so re-showing a
     * screen does not start another save pass.
     */
    private boolean skipRedraw;
    public static boolean soundOn = true;
    /**
     * Slot whose turn it is, from 0 to playerCount - 1, or -1 once no active player is left in the
     * round. It is shared with the sub-screens through currentFlag and opponentFlag.
     */
    private static int cursor;
    private int[] cardScores;
    private boolean exitRequested = false;
    /**
     * Slot that showResults found taking the medal record in mode 3, or -1. showSettings resets
     * it. Screens 15 and 17 use it to insert the score table before the summary.
     */
    private int selectedCard;
    /**
     * Second transition flag next to phase. At 1, paint draws label 106 and sets it to 2. At 2,
     * update saves and clears it. onKeys ignores input while it is non-zero.
     */
    private int pendingPhase;
    /**
     * Images by sprite id. loadSprite's highest id is 54, which fits in the 56 entries.
     * resetImages drops the whole array to free memory between screens.
     */
    private static Image[] imageCache = new Image[56];
    /**
     * Last key handled by the menu, kept public so other classes can read it.
     */
    public static int lastKeyCode = -1;
    /**
     * Medal counts per slot, one byte each: medal 0 in bits 16 to 23, medal 1 in bits 8 to 15,
     * medal 2 in bits 0 to 7. bumpRank writes these and scoreOf weights them.
     */
    private int[] cardRanks;
    /**
     * Flag index per slot, or -1 while a player has not picked one. The country picker and
     * assignComputerFlags keep the flags distinct across the 8 slots.
     */
    private static int[] cardIds;
    /**
     * The four sub-screens. update creates at most one of them per turn when phase reaches 2. It
     * is cleared when its update returns false, and while it is set it receives paint, keys, pause
     * and resume.
     */
    private GameScene weightlifting;
    private Scene diving;
    private ArcheryScreen tableTennis;
    private SequenceDuelScreen fencing;
    /**
     * Menu to return to when the quit prompt is cancelled: 3 for the list screen, 4 for settings.
     */
    private int previousScreen;
    /**
     * List of the current screen whose index handleKey reads on confirm. Each screen with a list
     * replaces it.
     */
    private Banner listWidget;
    private static int screenWidth;
    private static int screenHeight;
    private Banner scene;
    private static int playerCount;
    /**
     * One bit per slot for competitors still taking part in the event. showTurnPrompt sets it at
     * the start of an event, and buildBracket and buildResultTable clear bits of those knocked
     * out.
     */
    private static int revealMask;
    private Random random;
    /**
     * Whether a finished turn is waiting to be shown or continued. It is saved with the state, and
     * it decides the back path and left softkey of the results screen.
     */
    private boolean canContinue;
    /**
     * Time of the first menu tick on screens 0 and 1, or -1 before it. update compares
     * lastFrameTime with it to advance after 2000 ms.
     */
    private long lastTick = -1L;
    /**
     * Final-round pairings, written by buildBracket in round 1. Bytes 3 and 2 hold the winners of
     * the two semifinals, who meet for medals 0 and 1. Bytes 1 and 0 hold the losers, who meet for
     * medal 2.
     */
    private static int packedPairs;
    /**
     * Passed to SoundManager.allocate before the five effects and the music are registered.
     */
    private static int soundBankId = 6;
    /**
     * Softkey overlays drawn over screens 3 and 8. paint creates them lazily, and key handlers
     * null them so they are rebuilt.
     */
    private Banner overlayBack;
    private Banner overlayFront;
    /**
     * Set when a turn ended with the sub-screen reporting won, or when an event starts in hard
     * mode. It picks the left softkey and whether back leads to settings.
     */
    private boolean roundOver;
    /**
     * Current menu screen, 0 to 22, set only through beginScreen or loadState. handleKey and paint
     * switch on it.
     */
    private short screenState;
    /**
     * Argument of the last showCompletion. On confirm, screen 14 passes it to showResults as
     * fresh.
     */
    private boolean showHint;
    /**
     * At 1, paint draws label 105 and then frees the menu and moves to 2. At 2, update creates the
     * sub-screen for mode and returns to 0.
     */
    private int phase;
    /**
     * Value picked on the weight wheel of screen 13. update passes it to the mode 1 sub-screen.
     */
    private int menuChoice;
    /**
     * Set when a turn's result has been recorded, cleared when the flags are assigned. It sends
     * back on screens 10 and 11 to settings or the summary instead of the picker.
     */
    private boolean pendingReveal;
    /**
     * Round at which the current event began. showTurnPrompt sets it, and generateResults
     * multiplies stepBonus by round - startRound.
     */
    private int startRound;
    /**
     * Snapshot of the save layout. saveState fills it, loadState parses it, and only the record
     * store write copies it out.
     */
    private byte[] saveBuffer;
    private int saveOffset;
    public static int sfxSelect;
    public static int sfxFlip;
    public static int sfxMatch;
    public static int sfxMiss;
    public static int sfxWin;
    /**
     * revealMask as it was when the results screen was built. Back handlers restore it because
     * buildBracket and buildResultTable clear bits while laying out.
     */
    private int savedMask;
    private int musicId;

    /**
     * Loads every resource and ends on the title screen, so the object is ready for update and
     * paint once constructed.
     */
    public MemoryMatchCanvas() {
        this.loadResources();
    }

    private void loadResources() {
        // The shared text buffer is allocated and filled from menu.bin only once. Later instances
        // reuse it, and with it any records or names written into it.
        if (GameCanvas.screenBuffer == null) {
            GameCanvas.allocateBuffer(20686);
            TextRenderer.loadFile("/menu.bin", GameCanvas.screenBuffer, true);
        }

        byte[] fontBuffer = GameCanvas.getBuffer(0);
        // Clears the image cache before the three font images are copied into the buffer at fixed
        // offsets with font indices 0, 2 and 1.
        resetImages();
        TextRenderer.copyImage(loadImage((short) 39, "/F1.png"), fontBuffer, 19824, 0);
        TextRenderer.copyImage(loadImage((short) 41, "/F7.png"), fontBuffer, 20364, 2);
        TextRenderer.copyImage(loadImage((short) 40, "/F6.png"), fontBuffer, 20049, 1);
        loadSounds();
        // playerCount 0 means no players are set up. A card id of -1 means that slot has not chosen
        // a flag yet.
        playerCount = 0;
        // Seeded from the clock, so computer results and flag shuffles differ between runs.
        this.random = new Random(System.currentTimeMillis());
        this.cardScores = new int[8];
        this.cardRanks = new int[8];
        cardIds = new int[8];
        this.sortedSlots = new int[8];

        for (int slot = 0; slot < 8; ++slot) {
            cardIds[slot] = -1;
        }

        this.phase = 0;
        stage = 0;
        this.pendingPhase = 0;
        // Screen size is cached in statics because buildMessagePanel and buildTitlePanel, which
        // are static, lay out with it too.
        screenHeight = GameCanvas.getScreenHeight();
        screenWidth = GameCanvas.getScreenWidth();
        this.canContinue = false;
        // Seeds the three record tables with default flags and values. Each table has a flag byte
        // at its start and a short at offset 1, and the medal table a second short at offset 3. A
        // later loadState replaces them from the save.
        int medalRecord = resourceOffset(27);
        int event2Record = resourceOffset(28);
        int event4Record = resourceOffset(29);
        TextRenderer.writeShort(GameCanvas.screenBuffer, medalRecord + 1, (short) 1);
        TextRenderer.writeShort(GameCanvas.screenBuffer, medalRecord + 1 + 2, (short) 1);
        TextRenderer.writeShort(GameCanvas.screenBuffer, event2Record + 1, (short) 265);
        TextRenderer.writeShort(GameCanvas.screenBuffer, event4Record + 1, (short) 4033);
        GameCanvas.screenBuffer[medalRecord] = 4;
        GameCanvas.screenBuffer[event2Record] = 6;
        GameCanvas.screenBuffer[event4Record] = 2;
        // 216 is the largest size saveState can fill, reached with 4 players, and the length
        // written to the record store.
        this.saveBuffer = new byte[216];
        this.showTitle();
    }

    private void loadSounds() {
        // Each path is registered once with the same arguments. The ids returned go into the
        // public statics that sub-screens pass to playSound, and the music id stays private.
        String musicPath = new String("/MU0");
        String selectPath = new String("/SFX0");
        String flipPath = new String("/SFX1");
        String matchPath = new String("/SFX2");
        String missPath = new String("/SFX3");
        String winPath = new String("/SFX4");
        SoundManager.allocate(soundBankId);
        sfxSelect = SoundManager.register(selectPath, 0, 1, true);
        sfxFlip = SoundManager.register(flipPath, 0, 1, true);
        sfxMatch = SoundManager.register(matchPath, 0, 1, true);
        sfxMiss = SoundManager.register(missPath, 0, 1, true);
        sfxWin = SoundManager.register(winPath, 0, 1, true);
        this.musicId = SoundManager.register(musicPath, 0, 1, true);
    }

    /**
     * Called every frame and returns false once exit was requested, after saving. It handles, in
     * order: creating a sub-screen, running the active one or the menu, a pending save, the end of
     * a turn, then exit.
     */
    public boolean update() {
        // phase 2 is reached only after paint has drawn the loading label and released the menu.
        // Only one sub-screen is built, chosen by mode.
        if (this.phase == 2) {
            int setting = 0;
            switch (this.mode) {
                case 0:
                    // In hard mode the setting depends on the round. Mode 0 in round 2 gets 550,
                    // while outside hard mode it is always 600. Rounds past 2 leave setting at 0.
                    if (!hardMode) {
                        setting = 600;
                    } else {
                        switch (round) {
                            case 0:
                                setting = 650;
                                break;
                            case 1:
                                setting = 600;
                                break;
                            case 2:
                                setting = 550;
                                break;
                            default:
                                break;
                        }
                    }
                    this.tableTennis = new ArcheryScreen(setting);
                    controlMusic(-1);
                    break;
                case 1:
                    this.weightlifting = new GameScene(this.menuChoice);
                    controlMusic(-1);
                    break;
                case 2:
                    // Mode 2 setting rises with the round in hard mode, from 2 in round 0 to 4 in
                    // round 2. Outside hard mode it is fixed at 3.
                    if (!hardMode) {
                        setting = 3;
                    } else {
                        switch (round) {
                            case 0:
                                setting = 2;
                                break;
                            case 1:
                                setting = 3;
                                break;
                            case 2:
                                setting = 4;
                                break;
                            default:
                                break;
                        }
                    }
                    this.fencing = new SequenceDuelScreen(setting);
                    controlMusic(-1);
                    break;
                case 3:
                    this.diving = new Scene();
                    controlMusic(-1);
                    break;
                default:
                    break;
            }

            // Returning phase to 0 ensures the sub-screen is built once. onKeys and paint go back
            // to normal routing.
            this.roundOver = false;
            this.phase = 0;
        }

        boolean finished = false;
        boolean won = false;
        int result = -1;
        // Only the first non-null sub-screen is polled. When its update returns false the result
        // and won flag are taken, the reference dropped and the music released.
        if (this.weightlifting != null) {
            if (!this.weightlifting.update()) {
                won = this.weightlifting.isSuccess();
                result = this.weightlifting.previousCode();
                finished = true;
                this.weightlifting = null;
                controlMusic(-1);
            }
        } else if (this.tableTennis != null) {
            if (!this.tableTennis.update()) {
                won = this.tableTennis.isPlayerWon();
                result = this.tableTennis.packScores();
                finished = true;
                this.tableTennis = null;
                controlMusic(-1);
            }
        } else if (this.fencing != null) {
            if (!this.fencing.update()) {
                won = this.fencing.isWon();
                result = this.fencing.packScores();
                finished = true;
                this.fencing = null;
                controlMusic(-1);
            }
        } else if (this.diving != null) {
            if (!this.diving.update()) {
                won = this.diving.isSuccess();
                result = this.diving.getResult();
                finished = true;
                this.diving = null;
                controlMusic(-1);
            }
        } else if (this.phase == 0 && this.pendingPhase == 0) {
            this.scene.tick();
            // On the first tick of screen 1 the stored save is loaded into memory and copied back
            // into saveBuffer. If no store exists, loadState returns before touching state.
            // screenState is reset because loadState overwrites it.
            if (this.screenState == 1 && this.lastTick == -1L) {
                this.loadState(true);
                this.saveState(false, false);
                this.screenState = 1;
            }

            // Screens 0 and 1 advance by themselves 2000 ms after their first tick, as a confirm
            // key would. The show methods reset lastTick to -1, so each screen waits its own 2000
            // ms.
            if (this.lastTick == -1L) {
                this.lastTick = GameCanvas.lastFrameTime;
            } else if (this.screenState == 0 && GameCanvas.lastFrameTime - this.lastTick > 2000L) {
                this.showStartScreen();
            } else if (this.screenState == 1 && GameCanvas.lastFrameTime - this.lastTick > 2000L) {
                this.showLanguageMenu();
                this.listWidget.set(stage);
            }
        }

        // Reached on the update after paint drew label 106. Outside hard mode only the record
        // tables are refreshed in the snapshot before it is written, so no game state is stored.
        // skipRedraw stops the next screen from triggering another save.
        if (this.pendingPhase == 2) {
            this.saveState(true, !hardMode);
            this.skipRedraw = true;
            this.pendingPhase = 0;
        }

        if (finished) {
            // A won report ends the turn without storing a result and returns to settings, with
            // the cursor on the mode's row.
            if (won) {
                this.roundOver = true;
                if (hardMode) {
                    this.canContinue = false;
                }

                this.showSettings();
                this.listWidget.set(hardMode ? 1 : 0);
            } else {
                // A finished turn: the player's result goes into the cursor's slot and the rest is
                // simulated.
                boolean paired = this.mode == 0 || this.mode == 2;
                this.pendingReveal = true;
                this.canContinue = false;
                // Store this player's result, then let simulateResults fill in the results
                // of the slots still open.
                this.cardScores[cursor] = result;
                this.simulateResults();
                if (hardMode && paired) {
                    // the partner gets the same result with both halves swapped
                    this.cardScores[findPartnerIndex()] = this.cardScores[cursor] << 16 | this.cardScores[cursor] >>> 16;
                }

                // Modes 0 and 2 have no record table, so checkRecord returns false for every slot
                // and this stays false.
                boolean newRecord = false;

                // checkRecord raises the record as it goes, so each slot is compared with the
                // record an earlier slot may already have raised. newRecord reflects only the slot
                // holding the record at the end.
                for (int slot = 0; slot < 8; ++slot) {
                    if (this.checkRecord(slot, false)) {
                        newRecord = slot < playerCount;
                    }
                }

                // The next screen sets pendingPhase to 1 in hard mode, so the new results are
                // saved once.
                this.skipRedraw = false;
                if (newRecord) {
                    // A human slot beating the record gets the completion screen first, and its
                    // confirm continues to the results.
                    this.showCompletion(true);
                } else {
                    this.showResults(true);
                }
            }

            // Frees images the sub-screen loaded before the menu screens load their own.
            resetImages();
        }

        if (this.exitRequested) {
            // The snapshot is reloaded before the final save, so the store gets the state of the
            // last save point and not unsaved menu changes.
            this.loadState(false);
            this.saveState(true, false);
            SoundManager.stop(this.musicId);
            return false;
        }

        return true;
    }

    @Override
    public void paint(Graphics g) {
        // A running sub-screen paints alone. The order here differs from update's, but only one is
        // set at a time in the paths shown.
        if (this.fencing != null) {
            this.fencing.paint(g);
        } else if (this.tableTennis != null) {
            this.tableTennis.paint(g);
        } else if (this.weightlifting != null) {
            this.weightlifting.paint(g);
        } else if (this.diving != null) {
            this.diving.drawScene(g);
        } else {
            // While a transition is in its second step the scene may already be released by
            // releaseScreens, so nothing is drawn.
            if (this.phase == 2 || this.pendingPhase == 2) {
                return;
            }
            this.scene.paint(g);
            // Draws the loading label centred, on a box two pixels taller on each side with a
            // one-pixel border, over the last menu frame.
            if (this.phase == 1 || this.pendingPhase == 1) {
                Banner label = new Banner();
                if (this.phase == 1) {
                    label.set(105, 0, 0, 0);
                } else {
                    label.set(106, 0, 0, 0);
                }

                label.setPosition(0, screenWidth);
                label.moveTo(0, screenHeight);
                Banner shadow = new Banner();
                shadow.set(-1, label.getTop() - 2, screenWidth + 2, label.getHeight() + 4, 0, 0, 86);
                shadow.paint(g);
                Banner box = new Banner();
                box.set(0, label.getTop() - 1, screenWidth, label.getHeight() + 2, 0, 7, 82);
                box.paint(g);
                label.paint(g);
                // The release happens after the label is drawn, so that frame stays on screen
                // while update builds the sub-screen. pendingPhase goes to 2 instead, so update
                // saves on the next call.
                if (this.phase == 1) {
                    this.releaseScreens();
                    this.phase = 2;
                } else {
                    this.pendingPhase = 2;
                }
            }

            // Screen 3 keeps stage in step with the highlighted row and recreates its two softkey
            // overlays after onKeys dropped them.
            if (this.screenState == 3) {
                if (this.overlayFront == null) {
                    stage = this.listWidget.getIndex();
                    this.overlayFront = new Banner();
                    this.overlayFront.set(false, 42);
                    this.overlayBack = new Banner();
                    this.overlayBack.set(true, 62);
                }

                this.overlayFront.paint(g);
                this.overlayBack.paint(g);
            } else if (this.screenState == 8) {
                // Softkey 46 appears on screen 8 only while the name is non-empty. Clearing the
                // name sets the softkey to -1 and drops the overlay.
                if (this.hasEnteredName()) {
                    if (this.overlayFront == null) {
                        this.overlayFront = new Banner();
                        this.overlayFront.set(false, 46);
                    }

                    this.overlayFront.paint(g);
                } else {
                    if (this.overlayFront != null) {
                        this.overlayFront.set(false, -1);
                    }
                    this.overlayFront = null;
                }
            }
        }
    }

    private boolean hasEnteredName() {
        // Non-zero first byte means at least one character was typed in the name entry being
        // edited.
        return this.screenState == 8 && TextRenderer.readByte(GameCanvas.screenBuffer, this.recordOffset) != 0;
    }

    @Override
    public void paintOverlay(Graphics graphics, Sprite sprite) {
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onDispose() {
    }

    @Override
    public void onHide() {
        // Pauses the active sub-screen, or stops the menu music when none runs.
        OlympicsIndoor.game.setFocusState(true, true);
        if (this.fencing != null) {
            this.fencing.pause();
        } else if (this.tableTennis != null) {
            this.tableTennis.pause();
        } else if (this.weightlifting != null) {
            this.weightlifting.pause();
        } else if (this.diving != null) {
            this.diving.pause();
        } else {
            SoundManager.stop(this.musicId);
        }
    }

    @Override
    public void onShow() {
        // Mirrors onHide. A running sub-screen gets the same pause call, while the menu restarts
        // its music.
        OlympicsIndoor.game.setFocusState(false, true);
        if (this.fencing != null) {
            this.fencing.pause();
        } else if (this.tableTennis != null) {
            this.tableTennis.pause();
        } else if (this.weightlifting != null) {
            this.weightlifting.pause();
        } else if (this.diving != null) {
            this.diving.pause();
        } else {
            SoundManager.play(this.musicId, 1);
        }
    }

    @Override
    public void onFocusChanged(boolean focused) {
    }

    @Override
    public void onPointerMoved(int x, int y) {
        // Pointer input goes to the Banner class only while a menu scene exists. It is dropped
        // during sub-screens and transitions.
        if (this.scene != null) {
            Banner.handlePointer(x, y);
        }
    }

    @Override
    public void onVisibilityChanged(int state, boolean visible) {
    }

    @Override
    public void onKeys(int[] keys) {
        // Keys are dropped while a loading label or save is pending, so a second confirm cannot
        // start another transition.
        if (this.phase != 0 || this.pendingPhase != 0) {
            return;
        }
        if (this.fencing != null) {
            this.fencing.handleKeys(keys);
        } else if (this.tableTennis != null) {
            this.tableTennis.handleKeys(keys);
        } else if (this.weightlifting != null) {
            this.weightlifting.handleKeys(keys);
        } else if (this.diving != null) {
            this.diving.handleKeys(keys);
        } else {
            // The key array ends at the first 0 or at its length. Each key is offered to the scene
            // first, and handleKey sees only keys the scene did not consume.
            for (int index = 0; index < keys.length && keys[index] != 0; ++index) {
                if (this.scene == null || this.scene.consumeKey(keys[index])) {
                    // On screen 3 consumed keys 1 and 2 drop both overlays, so paint rebuilds them
                    // with the new index.
                    if (this.screenState == 3 && (keys[index] == 1 || keys[index] == 2)) {
                        this.overlayFront = null;
                        this.overlayBack = null;
                    }
                } else {
                    this.handleKey(keys[index]);
                }
            }
        }
    }

    private void handleKey(int keyCode) {
        // Sorts the key into confirm, back or neither by its code. A key that counts as confirm is
        // never tested for back.
        boolean confirm =
                keyCode == 65536 || keyCode == 512 || keyCode == 2097152 || keyCode == 2097152;
        boolean back = false;
        if (!confirm) {
            back = keyCode == 4194304 || keyCode == 16777216 || keyCode == 8388608 || keyCode == 4194304;
        }

        lastKeyCode = keyCode;

        // Each case is one screen. Most confirms build the next screen through a show method and
        // most backs build the previous one, restoring the list index where one was highlighted.
        switch (this.screenState) {
            case 0:
                if (confirm) {
                    this.showStartScreen();
                }
                break;
            case 1:
                // Confirm or the 2000 ms timer in update leads to the list on screen 3 with the
                // saved stage highlighted. Back requests exit, which update carries out after
                // saving.
                if (confirm) {
                    this.showLanguageMenu();
                    this.listWidget.set(stage);
                } else if (back) {
                    this.exitRequested = true;
                }
                break;
            case 2:
                if (confirm) {
                    this.exitRequested = true;
                } else if (back) {
                    // The highlighted row of the quit prompt's list is kept and set again on the
                    // screen it returns to.
                    int selection = this.listWidget.getIndex();
                    if (this.previousScreen == 3) {
                        this.showLanguageMenu();
                    } else {
                        this.showSettings();
                    }

                    this.listWidget.set(selection);
                }
                break;
            case 3:
                if (confirm) {
                    stage = this.listWidget.getIndex();
                    // The new stage and the record tables are stored in saveBuffer without writing
                    // the store. The music starts here only when sound is on.
                    this.saveState(false, true);
                    this.showSettings();
                    if (soundOn) {
                        SoundManager.enable();
                        SoundManager.play(this.musicId, 1);
                    }
                } else if (back) {
                    stage = this.listWidget.getIndex();
                    this.showQuitPrompt();
                } else if (keyCode == 2 || keyCode == 4096 || keyCode == 1 || keyCode == 64) {
                    stage = this.listWidget.getIndex();
                }
                break;
            case 4:
                if (confirm) {
                    switch (this.listWidget.getIndex()) {
                        case 0:
                            // Option 0 starts a free game: count, names and flags, then the event
                            // menu.
                            hardMode = false;
                            this.showPlayerCountMenu();
                            break;
                        case 1:
                            hardMode = true;
                            // Reloads the last snapshot. A non-zero playerCount there means earlier
                            // players can be continued.
                            this.loadState(false);
                            if (playerCount == 0) {
                                this.clearRanks();
                                this.showPlayerCountMenu();
                            } else {
                                this.showContinuePrompt();
                            }
                            break;
                        case 2:
                            this.showScores();
                            break;
                        case 3: {
                            // Toggles sound by reloading the snapshot, changing only the sound
                            // flag and storing it back. Live state is replaced by the snapshot
                            // here.
                            boolean soundToggled = !soundOn;
                            this.loadState(false);
                            soundOn = soundToggled;
                            this.saveState(false, false);
                            if (soundOn) {
                                SoundManager.enable();
                                SoundManager.play(this.musicId, 1);
                            } else {
                                SoundManager.disable();
                                SoundManager.stop(this.musicId);
                            }

                            // Settings is rebuilt so the row shows the new sound text. Index and
                            // scroll are restored and corrected by half the width change, so the
                            // list does not jump. Example: scroll 10 staying 10 with width 80
                            // becoming 70 gives 10 - 10 + 5 = 5.
                            int savedIndex = this.listWidget.index;
                            int savedScroll = this.listWidget.getScroll();
                            int savedWidth = this.listWidget.getWidth();
                            this.showSettings();
                            this.listWidget.set(3);
                            this.listWidget.index = savedIndex;
                            this.listWidget.setScroll(savedScroll - this.listWidget.getScroll() + (savedWidth - this.listWidget.getWidth()) / 2);
                            break;
                        }
                        case 4:
                            this.showInformationMenu();
                            break;
                        case 5:
                            this.showQuitPrompt();
                            break;
                        default:
                            break;
                    }
                } else if (back) {
                    this.showQuitPrompt();
                }
                break;
            case 5:
                if (back) {
                    this.showSettings();
                    this.listWidget.set(2);
                }
                break;
            case 6:
                if (confirm) {
                    // Restoring the snapshot also restores screenState. The inner switch continues
                    // from the saved screen, not from screen 6.
                    this.loadState(false);
                    if (this.listWidget.getIndex() == 0) {
                        switch (this.screenState) {
                            case 11:
                                this.roundOver = true;
                                this.showRoundStart();
                                break;
                            case 14:
                                this.showCompletion(true);
                                break;
                            // Saved on the results screen: does what confirm on screen 15 would,
                            // with roundOver set so back leads to settings.
                            case 15:
                                this.roundOver = true;
                                this.moveCursor(true);
                                if (round == 3) {
                                    this.mode = this.stepMode(true);
                                    if (this.mode == -1) {
                                        this.showSummary();
                                    } else {
                                        round = 0;
                                        cursor = 0;
                                        this.showRoundStart();
                                    }
                                } else if (cursor == -1) {
                                    this.clearActiveResults();
                                    this.simulateResults();
                                    this.showResults(true);
                                } else {
                                    this.showTurnPrompt();
                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Option 1 discards the saved game: medal counts are cleared and a new
                        // count of players is asked for.
                        this.clearRanks();
                        this.showPlayerCountMenu();
                    }
                } else if (back) {
                    this.showSettings();
                    this.listWidget.set(1);
                }
                break;
            case 7:
                if (confirm) {
                    // Row 0 means 1 player, so the count is 1 to 4.
                    int players = this.listWidget.getIndex() + 1;
                    if (players > playerCount) {
                        // New slots get -1, so the picker has no stale flag to preselect. Slots
                        // kept from before keep their flag as the preselection.
                        for (int slot = playerCount; slot < players; ++slot) {
                            cardIds[slot] = -1;
                        }
                    }

                    playerCount = players;
                    cursor = 0;
                    this.showNameEntry();
                } else if (back) {
                    if (hardMode) {
                        this.loadState(false);
                        if (playerCount == 0) {
                            this.showSettings();
                            this.listWidget.set(1);
                        } else {
                            this.showContinuePrompt();
                        }
                    } else {
                        this.showSettings();
                        this.listWidget.set(0);
                    }
                }
                break;
            case 8:
                if (confirm) {
                    // Confirm is ignored until the name has at least one character.
                    if (TextRenderer.readByte(GameCanvas.screenBuffer, this.recordOffset) != 0) {
                        this.overlayFront = null;
                        this.showCountryPicker();
                    }
                } else if (back) {
                    this.overlayFront = null;
                    // Back from the first name returns to the count menu. Otherwise it returns to
                    // the previous player's flag picker.
                    if (cursor == 0) {
                        this.showPlayerCountMenu();
                    } else {
                        --cursor;
                        this.showCountryPicker();
                    }
                }
                break;
            case 9:
                if (confirm) {
                    // The row is mapped through sortedSlots, since rows skip flags taken by
                    // earlier players. Example: player 0 took flag 3, so for player 1 row 3 is
                    // flag 4.
                    int chosen = this.sortedSlots[this.listWidget.getIndex()];
                    cardIds[cursor++] = chosen;
                    // Once the last player has a flag, the computer slots get the rest. Hard mode
                    // goes straight to event 0 round 0 and saves through pendingPhase. A free game
                    // shows the event menu.
                    if (cursor == playerCount) {
                        this.assignComputerFlags();
                        this.pendingReveal = false;
                        if (hardMode) {
                            cursor = 0;
                            round = 0;
                            this.mode = 0;
                            this.roundOver = true;
                            this.showRoundStart();
                            this.pendingPhase = 1;
                        } else {
                            this.showEventMenu();
                        }
                    } else {
                        this.showNameEntry();
                    }
                } else if (back) {
                    this.showNameEntry();
                }
                break;
            case 10:
                if (confirm) {
                    // The chosen event starts from round 0 with the first player, and medal counts
                    // are cleared for it.
                    this.mode = this.listWidget.getIndex();
                    this.clearRanks();
                    cursor = 0;
                    round = 0;
                    this.showRoundStart();
                    this.overlayFront = null;
                } else if (back) {
                    // After a played turn, back leads to settings. Otherwise it returns to the
                    // last player's flag picker, since showEventMenu is reached with cursor at
                    // playerCount.
                    if (this.pendingReveal) {
                        this.showSettings();
                    } else {
                        --cursor;
                        this.showCountryPicker();
                        this.overlayFront = null;
                    }
                }
                break;
            case 11:
                if (confirm) {
                    this.showTurnPrompt();
                } else if (back) {
                    if (hardMode) {
                        // In hard mode back walks back through the sequence. After a turn it goes
                        // to the previous event's summary, at round 3. At the start of the game it
                        // goes to settings, and otherwise to the last player's picker.
                        if (this.pendingReveal) {
                            this.mode = this.stepMode(false);
                            round = 3;
                            this.showSummary();
                        } else if (this.roundOver) {
                            this.showSettings();
                            this.listWidget.set(1);
                        } else {
                            cursor = playerCount - 1;
                            this.showCountryPicker();
                        }
                    } else {
                        // cursor = playerCount makes the back path of case 10 (--cursor) land on the
                        // last player.
                        cursor = playerCount;
                        this.showEventMenu();
                        this.listWidget.set(this.mode);
                    }
                }
                break;
            case 12:
                if (confirm) {
                    // Mode 1 asks for a value on the weight wheel first. The other modes start the
                    // loading transition at once.
                    if (this.mode == 1) {
                        this.showWeightPicker();
                    } else {
                        this.phase = 1;
                    }
                } else if (back) {
                    // showTurnPrompt may have reset revealMask at the start of a mode, so the
                    // board's snapshot is restored. If nothing was played since the mode started,
                    // go back to its round start.
                    revealMask = this.savedMask;
                    if (round == this.startRound && cursor == 0) {
                        round = 0;
                        this.showRoundStart();
                    } else {
                        this.moveCursor(false);
                        this.showResults(false);
                    }
                }
                break;
            case 13:
                if (confirm) {
                    // The wheel value is kept for update, which passes it to the mode 1
                    // sub-screen.
                    this.menuChoice = this.listWidget.getChoice();
                    this.phase = 1;
                } else if (back) {
                    this.showTurnPrompt();
                }
                break;
            case 14:
                if (confirm) {
                    // After a record, showHint true shows the results as new, so medals are
                    // counted and a save is triggered. With showHint false the screen is shown
                    // again without either.
                    this.skipRedraw = !this.showHint;
                    this.showResults(this.showHint);
                } else if (back) {
                    this.showSettings();
                    this.listWidget.set(hardMode ? 1 : 0);
                }
                break;
            case 15:
                if (confirm) {
                    // Moves to the next active player. When none is left, moveCursor also moves
                    // the round. round 3 means the event is over.
                    this.moveCursor(true);
                    if (round == 3) {
                        if (hardMode) {
                            // selectedCard is set by showResults when a player took the medal record
                            // in mode 3. That record is shown before the summary.
                            if (this.selectedCard != -1 && this.mode == 3) {
                                this.showScoreTable();
                            } else {
                                this.showSummary();
                            }
                        } else {
                            cursor = playerCount;
                            this.showEventMenu();
                            this.listWidget.set(this.mode);
                        }
                    } else if (cursor == -1) {
                        // cursor -1 means no player took part this round, so every active slot is
                        // cleared and simulated, then shown as a new result.
                        this.clearActiveResults();
                        this.simulateResults();
                        this.showResults(true);
                    } else {
                        this.showTurnPrompt();
                    }
                } else if (back) {
                    // Back returns to settings unless a completion is pending. In hard mode a
                    // round that has ended also goes to settings.
                    if (!this.canContinue || this.roundOver && hardMode) {
                        this.showSettings();
                        this.listWidget.set(hardMode ? 1 : 0);
                    } else {
                        this.showCompletion(false);
                    }
                }
                break;
            case 16:
                if (confirm) {
                    this.showSummary();
                } else if (back) {
                    // Back restores the board as it was when the results were built and steps the
                    // cursor back before showing them again.
                    revealMask = this.savedMask;
                    this.moveCursor(false);
                    this.showResults(false);
                }
                break;
            case 17:
                if (confirm) {
                    // Confirm moves to the next event in hard mode. Past the last event stepMode
                    // returns -1 and the final ranking list is shown.
                    this.mode = this.stepMode(true);
                    if (this.mode == -1) {
                        this.showResultsList();
                    } else {
                        round = 0;
                        cursor = 0;
                        this.showRoundStart();
                    }
                } else if (back) {
                    if (this.roundOver) {
                        this.showSettings();
                        this.listWidget.set(1);
                    } else if (this.selectedCard != -1 && this.mode == 3) {
                        this.showScoreTable();
                    } else {
                        // Otherwise back returns to the previous results, undoing the eliminations
                        // made by building them.
                        revealMask = this.savedMask;
                        this.moveCursor(false);
                        this.showResults(false);
                    }
                }
                break;
            case 18:
                if (confirm) {
                    switch (this.listWidget.getIndex()) {
                        case 0:
                            this.showHelp();
                            break;
                        case 1:
                            this.showAbout();
                            break;
                        default:
                            break;
                    }
                } else if (back) {
                    this.showSettings();
                    this.listWidget.set(4);
                }
                break;
            case 19:
                if (back) {
                    // Undoes the byte patch made by showHelp.
                    this.joinHelpTexts(false);
                    this.showInformationMenu();
                    this.listWidget.set(0);
                }
                break;
            case 20:
                if (back) {
                    this.showInformationMenu();
                    this.listWidget.set(1);
                }
                break;
            case 21:
                if (confirm) {
                    this.showButtonRow();
                } else if (back) {
                    // Back from the final list shows the summary of the last event, mode 3.
                    this.mode = 3;
                    this.showSummary();
                }
                break;
            case 22:
                if (confirm) {
                    this.showSettings();
                    this.listWidget.set(1);
                } else if (back) {
                    this.showResultsList();
                }
                break;
            default:
                break;
        }
    }

    private void showTitle() {
        // Resetting lastTick makes update restart its 2000 ms timer from this screen's first tick.
        this.lastTick = -1L;
        this.beginScreen((short) 0, -1, -1);
        Banner logo = new Banner();
        logo.set((short) 28, 0, -1, -1);
        logo.setPosition(0, screenWidth);
        logo.moveTo(0, screenHeight);
        this.scene.add(logo);
    }

    private void showStartScreen() {
        this.lastTick = -1L;
        this.beginScreen((short) 1, 62, -1);
        Banner splash = new Banner();
        splash.set((short) 29, 0, 0, 0);
        splash.moveTo(0, GameCanvas.getScreenHeight());
        this.scene.add(splash);
    }

    private void showQuitPrompt() {
        this.beginScreen((short) 2, 48, 47);
        Banner text = new Banner();
        // Text 63 is wrapped to two lines of font 0 and centred on the screen.
        text.set(63, 0, -1, -1, screenWidth, TextRenderer.glyphHeight(0) * 2, true);
        text.setPosition(0, screenWidth);
        text.moveTo(0, screenHeight);
        this.scene.add(text);
    }

    private void showLanguageMenu() {
        // The list holds text entries 0 to 4, one row per possible stage value, and stays the
        // screen's list for handleKey.
        this.beginScreen((short) 3, -1, -1);
        this.previousScreen = 3;
        int top = 10;
        Vector items = new Vector(5);

        for (int index = 0; index < 5; ++index) {
            Banner item = new Banner();
            item.set(index, 0, 0, 0);
            items.addElement(item);
        }

        this.listWidget = new Banner();
        this.listWidget.set(items, 18, -1, 24, screenHeight - top - 11, true);
        this.listWidget.moveTo(top, screenHeight - 11);
        this.scene.add(this.listWidget);
    }

    private void showSettings() {
        // Leaving for settings ends any record display and overlay, and restarts the music. It
        // does not check soundOn, unlike the other callers of play.
        this.selectedCard = -1;
        this.overlayFront = null;
        this.overlayBack = null;
        SoundManager.play(this.musicId, 1);
        this.beginScreen((short) 4, 62, 42);
        this.previousScreen = 4;
        int top = 10;
        Banner title = new Banner();
        title.set(64, 0, 5, top, screenWidth, TextRenderer.glyphHeight(0));
        this.scene.add(title);
        top += title.getHeight();
        Vector items = new Vector(6);
        Banner item = new Banner();
        item.set(65, 0, 0, 0);
        items.addElement(item);
        item = new Banner();
        item.set(66, 0, 0, 0);
        items.addElement(item);
        item = new Banner();
        item.set(73, 0, 0, 0);
        items.addElement(item);
        item = new Banner();
        // The fourth row shows text 67 or 68 depending on soundOn, so toggling sound rebuilds this
        // screen.
        if (soundOn) {
            item.set(67, 0, 0, 0);
        } else {
            item.set(68, 0, 0, 0);
        }

        items.addElement(item);
        item = new Banner();
        item.set(69, 0, 0, 0);
        items.addElement(item);
        item = new Banner();
        item.set(62, 0, 0, 0);
        items.addElement(item);
        this.listWidget = new Banner();
        this.listWidget.set(items, 18, -1, 24, screenHeight - top - 11 + 5, true);
        this.listWidget.moveTo(top - 2, screenHeight - 11);
        this.scene.add(this.listWidget);
    }

    private void showScores() {
        // Builds a three-column table from the record tables: names at column 0, flags at -60,
        // values at 60. Spacer rows line the columns up with the title rows.
        this.beginScreen((short) 5, 41, -1);
        int top = 10;
        Banner title = new Banner();
        title.set(73, 0, -1, top);
        title.setPosition(0, screenWidth);
        this.scene.add(title);
        top += title.getHeight();
        Banner spacer = new Banner();
        spacer.set(37, 0, 0, 0);
        int medalRecord = resourceOffset(27);
        int event2Record = resourceOffset(28);
        int event4Record = resourceOffset(29);
        Banner table = new Banner();
        int tableHeight = Math.min(138, screenHeight - top - 11);
        table.set(0, top, screenWidth, tableHeight, 23);
        Vector names = new Vector(6);
        Banner cell = new Banner();
        cell.set(66, 0, 0, 0);
        names.addElement(cell);
        cell = new Banner();
        // Record names are read in place from the buffer: at offset 5 in the medal table and
        // offset 3 in the event tables, as checkRecord writes them.
        cell.set(GameCanvas.screenBuffer, medalRecord + 5, 2, 0, 0);
        names.addElement(cell);
        cell = new Banner();
        cell.set(59, 0, 0, 0);
        names.addElement(cell);
        cell = new Banner();
        cell.set(GameCanvas.screenBuffer, event2Record + 3, 2, 0, 0);
        names.addElement(cell);
        cell = new Banner();
        cell.set(61, 0, 0, 0);
        names.addElement(cell);
        cell = new Banner();
        cell.set(GameCanvas.screenBuffer, event4Record + 3, 2, 0, 0);
        names.addElement(cell);
        table.set(names, 0, true);
        Vector icons = new Vector(6);
        icons.addElement(spacer);
        cell = new Banner();
        cell.set((short) 35, GameCanvas.screenBuffer[medalRecord], 0, 0);
        icons.addElement(cell);
        icons.addElement(spacer);
        cell = new Banner();
        cell.set((short) 35, GameCanvas.screenBuffer[event2Record], 0, 0);
        icons.addElement(cell);
        icons.addElement(spacer);
        cell = new Banner();
        cell.set((short) 35, GameCanvas.screenBuffer[event4Record], 0, 0);
        icons.addElement(cell);
        table.set(icons, -60, true);
        Vector scores = new Vector(6);
        scores.addElement(spacer);
        int medalOffset = resourceOffset(27);
        // The medal record's two shorts make one int in cardRanks' layout. Medal 0 is then byte (2
        // - 0) * 8 = bits 16 to 23, and medal 2 is bits 0 to 7.
        int medals = TextRenderer.readShort(GameCanvas.screenBuffer, medalOffset + 1) << 16 | TextRenderer.readShort(GameCanvas.screenBuffer, medalOffset + 1 + 2) & 0xffff;
        Banner medalRow = new Banner();
        medalRow.set(-1, -1, screenWidth, 34, 17);

        for (int medal = 0; medal < 3; ++medal) {
            Vector column = new Vector(2);
            Banner medalIcon = new Banner();
            medalIcon.set((short) 44, medal, 0, 0);
            column.addElement(medalIcon);
            Banner count = new Banner();
            String countText = Integer.toString(medals >> (2 - medal << 3) & 0xff);
            String text = new String(countText);
            // Each count is written as digits followed by a zero byte into entry 26, 3 bytes per
            // medal, and the label reads that text.
            int textOffset = resourceOffset(26) + 3 * medal;
            GameCanvas.screenBuffer[textOffset + text.length()] = 0;

            for (int charIndex = text.length() - 1; charIndex >= 0; --charIndex) {
                GameCanvas.screenBuffer[textOffset + charIndex] = (byte) text.charAt(charIndex);
            }

            count.set(GameCanvas.screenBuffer, textOffset, 2, 0, 0);
            column.addElement(count);
            medalRow.set(column, medal * 12, true);
        }

        scores.addElement(medalRow);
        scores.addElement(spacer);
        // cardScores[0] and [1] and mode are used as scratch so buildScoreLabel formats the record
        // values as plain ints. This leaves mode at 3 and overwrites those two scores.
        this.cardScores[0] = TextRenderer.readShort(GameCanvas.screenBuffer, event2Record + 1);
        this.mode = 1;
        scores.addElement(this.buildScoreLabel(0));
        scores.addElement(spacer);
        this.cardScores[1] = TextRenderer.readShort(GameCanvas.screenBuffer, event4Record + 1);
        this.mode = 3;
        scores.addElement(this.buildScoreLabel(1));
        table.set(scores, 60, true);
        table.setPosition(0, screenWidth);
        table.moveTo(top, screenHeight - 11);
        this.scene.add(table);
    }

    private void showContinuePrompt() {
        // Two options, continue and start again. The first option's text depends on whether the
        // saved game has anything left to play.
        this.beginScreen((short) 6, 41, 42);
        int top = 10;
        Banner title = new Banner();
        title.set(66, 0, -1, top);
        title.setPosition(0, screenWidth);
        this.scene.add(title);
        top += title.getHeight();
        Vector items = new Vector(1);

        for (int index = 0; index < 2; ++index) {
            Banner item = new Banner();
            int textId;
            if (index == 0) {
                // Loads the snapshot and moves one step forward to test whether the event sequence
                // is done. This changes cursor, round and mode, so confirm on screen 6 reloads the
                // snapshot before acting. screenState is reset because loadState overwrites it.
                this.loadState(false);
                this.screenState = 6;
                this.moveCursor(true);
                this.mode = this.stepMode(true);
                if (round == 3 && this.mode == -1) {
                    textId = 77;
                } else {
                    textId = 75;
                }
            } else {
                textId = 76;
            }
            item.set(textId, 0, 0, 0);
            items.addElement(item);
        }

        this.listWidget = new Banner();
        this.listWidget.set(items, 18, -1, 24, screenHeight - top - 11, true);
        this.listWidget.moveTo(top, screenHeight - 11);
        this.scene.add(this.listWidget);
    }

    private void showPlayerCountMenu() {
        this.beginScreen((short) 7, 41, 42);
        int top = 10;
        Banner title = new Banner();
        title.set(79, 0, 5, top, 80, TextRenderer.glyphHeight(0) * 2);
        this.scene.add(title);
        top += title.getHeight();
        int count = 4;
        Vector items = new Vector(count);

        for (int index = 0; index < count; ++index) {
            Banner item = new Banner();
            item.set(this.numberTextId(index), 0, 0, 0);
            items.addElement(item);
        }

        this.listWidget = new Banner();
        this.listWidget.set(items, -1, -1, 24, screenHeight - top - 11 + 5, true);
        this.listWidget.setPosition(87, 157);
        this.listWidget.moveTo(top - 2, screenHeight - 11);
        // Highlights the current count when players exist, so back from the name entry keeps the
        // earlier choice.
        if (playerCount != 0) {
            this.listWidget.set(playerCount - 1);
        }

        this.scene.add(this.listWidget);
    }

    private void showNameEntry() {
        int height = GameCanvas.getScreenHeight();
        this.beginScreen((short) 8, 41, -1);
        Banner title = new Banner();
        title.set(80, 0, 5, 10);
        this.scene.add(title);
        Banner label = new Banner();
        Banner nameField = new Banner();
        // The name field edits up to 10 bytes in place, the same length checkRecord and
        // saveState copy.
        this.recordOffset = resourceOffset(this.playerTextId(cursor, true));
        label.set(this.playerTextId(cursor, false), 0, 25, (height >> 1) - TextRenderer.glyphHeight(0) * 2);
        // A first byte of 124 is replaced by 0, so the field starts empty instead of showing it.
        if (GameCanvas.screenBuffer[this.recordOffset] == 124) {
            GameCanvas.screenBuffer[this.recordOffset] = 0;
        }

        // Binds the input field to the name bytes in place, so typing changes the buffer that the
        // labels, records and save read.
        nameField.setInput(0, GameCanvas.screenBuffer, this.recordOffset, 10, 83, 2, 55, 25, (height >> 1) - 3);
        this.scene.add(label);
        this.scene.add(nameField);
    }

    private void showCountryPicker() {
        this.beginScreen((short) 9, 41, 42);
        int top = 10;
        Banner title = new Banner();
        if (stage == 2) {
            title.set(87, 0, 0, top);
            title.setPosition(0, screenWidth);
        } else {
            title.set(87, 0, 5, top, 60, TextRenderer.glyphHeight(0) * 2, true);
        }

        this.scene.add(title);
        top += title.getHeight();
        Banner label = new Banner();
        Banner nameLabel = new Banner();
        label.set(this.playerTextId(cursor, false), 0, 5, 60);
        nameLabel.set(this.playerTextId(cursor, true), 0, 5, 80);
        this.scene.add(label);
        this.scene.add(nameLabel);
        Vector flags = new Vector(8);
        int selected = 0;
        int count = 0;

        // Lists only flags not taken by players before the cursor, in index order. A flag the
        // current player already holds is preselected.
        for (int flag = 0; flag < 8; ++flag) {
            boolean taken = false;

            for (int player = 0; player < cursor; ++player) {
                if (cardIds[player] == flag) {
                    taken = true;
                }
            }

            if (!taken) {
                Banner flagIcon = new Banner();
                flagIcon.set((short) 35, flag, 0, 0);
                flags.addElement(flagIcon);
                if (cardIds[cursor] == flag) {
                    selected = count;
                }

                this.sortedSlots[count++] = flag;
            }
        }

        this.listWidget = new Banner();
        int rowHeight = 23;
        rowHeight -= 2;
        int listHeight = rowHeight * 7 + 12;
        // Outside stage 2 the list starts at the top and fills the screen height, and the title
        // wraps in a narrow column beside it.
        if (stage != 2) {
            top = 8;
            listHeight = screenHeight - top - 11;
        }

        this.listWidget.set(flags, -1, -1, rowHeight, listHeight, true);
        this.listWidget.setPosition(87, 157);
        this.listWidget.moveTo(top, screenHeight - 11);
        this.listWidget.set(selected);
        this.scene.add(this.listWidget);
    }

    private void showEventMenu() {
        int leftSoftkey = 41;
        // Left softkey 44 after a played turn, 41 otherwise, matching where back leads on this
        // screen.
        if (this.pendingReveal) {
            leftSoftkey = 44;
        }

        this.beginScreen((short) 10, leftSoftkey, 43);
        int top = 10;
        Banner title = new Banner();
        if (stage == 2) {
            title.set(88, 0, 5, top, screenWidth, TextRenderer.glyphHeight(0) * 2, true);
        } else {
            title.set(88, 0, 5, top, 60, TextRenderer.glyphHeight(0) * 3, true);
        }

        this.scene.add(title);
        top += title.getHeight();
        Vector items = new Vector(4);
        Banner item = null;

        for (int index = 0; index < 4; ++index) {
            item = new Banner();
            item.set(this.eventIconId(index), 0, 0, 0);
            items.addElement(item);
        }

        this.listWidget = new Banner();
        if (stage == 2) {
            // With stage 2 the list shows three rows under the title. Otherwise it covers the
            // screen from the top.
            int rowHeight = item.getHeight() + 5;
            this.listWidget.set(items, -1, -1, rowHeight, rowHeight * 3 + 14, false);
        } else {
            this.listWidget.set(items, -1, -1, item.getHeight() + 5, screenHeight - 11 + 1, false);
            top = 0;
        }

        this.listWidget.moveTo(top, screenHeight - 11);
        this.listWidget.setPosition(87, 157);
        this.scene.add(this.listWidget);
    }

    private void showRoundStart() {
        // Shows the event icon and name, then its rules text. The left softkey is 44 when back in
        // hard mode leads to settings.
        this.beginScreen((short) 11, this.roundOver && hardMode ? 44 : 41, 43);
        int top = 0;
        int left = 0;
        Banner icon = new Banner();
        icon.set(this.eventIconId(this.mode), 0, left, top);
        this.scene.add(icon);
        int textLeft = left + icon.getWidth();
        int textTop = top + icon.getHeight();
        Banner title = new Banner();
        title.set(this.eventNameId(this.mode), 0, 0, 0);
        title.setPosition(textLeft, screenWidth);
        title.moveTo(0, textTop);
        this.scene.add(title);
        Banner rules = new Banner();
        int textId = -1;
        int rulesHeight = screenHeight - textTop - 11 + 5;
        // Each event has a rules text, 144 to 150 in steps of two. showHelp joins those same
        // entries into its help text.
        switch (this.mode) {
            case 0:
                textId = 144;
                break;
            case 1:
                textId = 146;
                break;
            case 2:
                textId = 148;
                break;
            case 3:
                textId = 150;
                break;
            default:
                break;
        }

        rules.set(textId, 2, 1, textTop + 5, screenWidth - 2, rulesHeight, true);
        rules.moveTo(textTop, screenHeight - 11 + 5);
        this.scene.add(rules);
    }

    private void showTurnPrompt() {
        int bottom = screenHeight - 11;
        boolean paired = this.mode == 0 || this.mode == 2;
        // Runs once per event, before the first player's first turn, and sets which slots take
        // part and the starting round.
        if (round == 0 && cursor == 0) {
            // start of an event: mark every competitor that takes part
            if (hardMode) {
                revealMask = 255;
            } else {
                revealMask = 0;
                // Sets one bit for each player, so 3 players give binary 111, which is 7.
                for (int remaining = playerCount; remaining > 0; --remaining) {
                    revealMask <<= 1;
                    revealMask |= 1;
                }
            }

            // With one player in hardMode, modes other than 1 run the knockout from round 0, and
            // mode 3 from round 1. Everything else goes straight to round 2. startRound keeps
            // the starting round for the stepBonus term in generateResults.
            if (this.mode != 1 && hardMode && playerCount <= 1) {
                if (this.mode == 3) {
                    round = 1;
                }
            } else {
                round = 2;
            }

            this.startRound = round;
        }

        this.beginScreen((short) 12, 41, 43);
        int top = 10;
        Banner title = new Banner();
        TextRenderer.setFont(0);
        title.set(this.eventNameId(this.mode), 0, -1, top);
        title.setPosition(0, screenWidth);
        this.scene.add(title);
        top += title.getHeight() * 2;
        Banner roundLabel = new Banner();
        int labelParam = 0;
        // Round labels apply in hard mode. A single player in mode 3 gets label 90 on the first
        // turn of the event.
        if (hardMode) {
            if (playerCount == 1 && this.mode == 3 && this.startRound == round) {
                roundLabel.set(90, labelParam, 0, 0);
            } else {
                switch (round) {
                    case 0:
                        roundLabel.set(91, labelParam, 0, 0);
                        break;
                    case 1:
                        roundLabel.set(92, labelParam, 0, 0);
                        break;
                    case 2:
                        roundLabel.set(93, labelParam, 0, 0);
                        break;
                    default:
                        break;
                }
            }
        } else if (playerCount > 1) {
            roundLabel.set(107, labelParam, 0, 0);
        } else {
            roundLabel.set(65, labelParam, 0, 0);
        }

        roundLabel.setOffset(-1, top);
        roundLabel.setPosition(0, screenWidth);
        this.scene.add(roundLabel);
        top += roundLabel.getHeight();
        // Events 1 and 3 show their record holder at the bottom: flag, name and value from entry
        // 28 or 29. The match box is then placed between the round label and that record.
        if (!paired) {
            Banner record = new Banner();
            record.set(0, 0, screenWidth, 23, 23);
            Vector recordNames = new Vector(1);
            Banner recordName = new Banner();
            int best;
            if (this.mode == 1) {
                best = resourceOffset(28);
            } else {
                best = resourceOffset(29);
            }

            recordName.set(GameCanvas.screenBuffer, best + 3, 2, 0, 0);
            recordNames.addElement(recordName);
            record.set(recordNames, 0, true);
            Vector recordIcons = new Vector(1);
            Banner recordIcon = new Banner();
            recordIcon.set((short) 35, GameCanvas.screenBuffer[best], 0, 0);
            recordIcons.addElement(recordIcon);
            record.set(recordIcons, -60, true);
            Vector recordScores = new Vector(1);
            // The record value is formatted through cardScores[0], which is restored after, so the
            // live result of slot 0 is kept.
            int savedScore = this.cardScores[0];
            this.cardScores[0] = TextRenderer.readShort(GameCanvas.screenBuffer, best + 1) & 0xffff;
            Banner recordScore = this.buildScoreLabel(0);
            this.cardScores[0] = savedScore;
            recordScores.addElement(recordScore);
            record.set(recordScores, 60, true);
            record.setPosition(0, screenWidth);
            int recordTop = bottom - record.getHeight();
            record.setOffset(-1, recordTop);
            this.scene.add(record);
            Banner recordTitle = new Banner();
            recordTitle.set(72, 0, 0, 0);
            recordTitle.setPosition(0, screenWidth);
            bottom = recordTop - recordTitle.getHeight();
            recordTitle.setOffset(-1, bottom);
            this.scene.add(recordTitle);
        }

        Banner match = new Banner();
        if (paired) {
            match.set(-1, -1, screenWidth, 69, 23);
        } else {
            match.set(-1, -1, screenWidth, 23, 23);
        }

        Vector icons = new Vector(paired ? 3 : 1);
        Banner flag = new Banner();
        flag.set((short) 35, cardIds[cursor], 0, 0);
        int flagWidth = flag.getWidth();
        icons.addElement(flag);
        Vector names = new Vector(paired ? 3 : 1);
        Banner name = new Banner();
        name.set(this.playerTextId(cursor, true), 2, 0, 0);
        names.addElement(name);
        // Paired events add a second row for the opponent, found by findPartnerIndex.
        if (paired) {
            Banner medals = new Banner();
            // In the single-player final the middle column shows what is at stake. Players in the
            // first pair of packedPairs play for medals 0 and 1, the others for medal 2.
            if (round == 2 && hardMode && playerCount == 1) {
                Vector firstMedals = new Vector(1);
                Vector secondMedals = null;
                Banner medal = new Banner();
                if ((packedPairs >> 24 & 0xff) == cursor || (packedPairs >> 16 & 0xff) == cursor) {
                    medal.set((short) 44, 0, 0, 0);
                    medal.shift(0, 1);
                    firstMedals.addElement(medal);
                    secondMedals = new Vector(1);
                    medal = new Banner();
                    medal.set((short) 44, 1, 0, 0);
                    medal.shift(0, 1);
                    secondMedals.addElement(medal);
                } else {
                    medal.set((short) 44, 2, 0, 0);
                    medal.shift(0, 1);
                    firstMedals.addElement(medal);
                }

                medals.set(-1, -1, screenWidth, medal.getHeight(), medal.getHeight());
                medals.set(firstMedals, 0, false);
                if (secondMedals != null) {
                    medals.set(secondMedals, medal.getWidth() + 1, false);
                }
            } else {
                medals.set(37, 2, 0, 0);
            }

            icons.addElement(medals);
            Banner versus = new Banner();
            versus.set(57, 2, 0, 0);
            names.addElement(versus);
            Banner partnerFlag = new Banner();
            int partner = cardIds[findPartnerIndex()];
            partnerFlag.set((short) 35, partner, 0, 0);
            icons.addElement(partnerFlag);
            Banner partnerName = new Banner();
            partnerName.set(this.countryNameId(partner), 2, 0, 0);
            names.addElement(partnerName);
        }

        match.set(icons, flagWidth / 2, true);
        match.set(names, 80, true);
        match.setPosition(0, screenWidth);
        match.moveTo(top, bottom);
        this.scene.add(match);
    }

    private void showWeightPicker() {
        this.beginScreen((short) 13, 41, 43);
        int top = 10;
        top += 40;
        Banner title = new Banner();
        TextRenderer.setFont(0);
        title.set(89, 0, -1, top, screenWidth * 3 / 4, TextRenderer.glyphHeight(0) * 3, true);
        title.setPosition(0, screenWidth);
        this.scene.add(title);
        int pickerTop = top + title.getHeight();
        Banner picker = new Banner();
        Vector wheel = new Vector(1);
        this.listWidget = new Banner();
        // The wheel edits a value stored at entry 34. The four numbers passed with it set how the
        // wheel is built.
        this.listWidget.set(0, GameCanvas.screenBuffer, resourceOffset(34), -1, -1, 250, 231, 270, 1);
        wheel.addElement(this.listWidget);
        picker.set(-1, -1, screenWidth, this.listWidget.getHeight(), this.listWidget.getHeight());
        picker.set(wheel, 0, true);
        Vector hint = new Vector(1);
        Banner arrow = new Banner();
        arrow.set(33, 0, -1, -1);
        hint.addElement(arrow);
        picker.set(hint, this.listWidget.getWidth() / 2 + 3, false);
        picker.setPosition(0, screenWidth);
        picker.moveTo(pickerTop, screenHeight - 11);
        this.scene.add(picker);
    }

    private void showCompletion(boolean showHint) {
        // canContinue is set so back on the results offers this screen again.
        this.showHint = showHint;
        this.canContinue = true;
        this.beginScreen((short) 14, 44, 43);
        Banner panel = new Banner();
        panel.set(-1, -1, screenWidth, 69, 23);
        Vector rows = new Vector(3);
        Banner header = new Banner();
        header.set(96, 0, 0, 0);
        rows.addElement(header);
        Banner subHeader = new Banner();
        subHeader.set(74, 0, 0, 0);
        rows.addElement(subHeader);
        Banner entry = new Banner();
        entry.set(-1, -1, screenWidth, 23, 23);
        Vector icons = new Vector(1);
        Banner flag = new Banner();
        flag.set((short) 35, cardIds[cursor], 0, -1);
        icons.addElement(flag);
        Vector names = new Vector(1);
        names.addElement(this.buildNameLabel(cursor));
        Vector scores = new Vector(1);
        scores.addElement(this.buildScoreLabel(cursor));
        entry.set(names, 0, true);
        entry.set(icons, -60, true);
        entry.set(scores, 60, true);
        rows.addElement(entry);
        panel.set(rows, 0, true);
        panel.setPosition(0, screenWidth);
        panel.moveTo(0, screenHeight - 11);
        this.scene.add(panel);
        // A new record shown for the first time triggers the save pass through pendingPhase.
        if (showHint && !this.skipRedraw) {
            this.pendingPhase = 1;
        }
    }

    private void showResults(boolean fresh) {
        // fresh marks a new result: roundOver is cleared, and the layout builders count medals and
        // eliminate slots.
        if (fresh) {
            this.roundOver = false;
        }

        int leftSoftkey = 44;
        // Left softkey 41 means back leads to the completion screen, otherwise 44 for settings.
        if (this.canContinue && (!this.roundOver || !hardMode)) {
            leftSoftkey = 41;
        }

        this.beginScreen((short) 15, leftSoftkey, 43);
        // Taken before the layout is built, because building it clears bits of eliminated slots.
        this.savedMask = revealMask;
        int top = 10;
        Banner title = new Banner();
        title.set(94, 0, 0, top, screenWidth, TextRenderer.glyphHeight(0) * 2, true);
        this.scene.add(title);
        top += title.getHeight();
        // A single player in a paired hard-mode event plays a knockout, shown as a bracket. Every
        // other case is a ranked table.
        if (playerCount == 1 && (this.mode == 0 || this.mode == 2) && hardMode) {
            Banner layout = this.buildBracket(fresh, top);
            this.scene.add(layout);
        } else {
            Banner layout = this.buildResultTable(fresh, top);
            this.scene.add(layout);
        }

        // When the final round of mode 3 ends, each player's medal total is checked against the
        // medal record. The last player to beat it is kept in selectedCard.
        if (fresh && round == 2 && this.findNextPlayer(true) == -1 && hardMode && this.mode == 3) {
            for (int slot = 0; slot < playerCount; ++slot) {
                if (this.checkRecord(slot, true)) {
                    this.selectedCard = slot;
                }
            }
        }

        // Hard mode saves after each results screen, unless it was only shown again.
        if (hardMode && !this.skipRedraw) {
            this.pendingPhase = 1;
        }
    }

    private void showScoreTable() {
        // Shows the medal counts of selectedCard under the three medal icons. It is used when that
        // slot set the medal record.
        this.beginScreen((short) 16, 41, 43);
        Banner table = new Banner();
        table.set(-1, -1, screenWidth, 69, 23);
        Vector headers = new Vector(3);
        Banner header = new Banner();
        header.set(74, 0, 0, 0);
        headers.addElement(header);
        Banner blank = new Banner();
        blank.set(37, 2, 0, 0);
        headers.addElement(blank);
        headers.addElement(blank);
        table.set(headers, 0, false);
        Vector icons = new Vector(3);
        icons.addElement(blank);
        icons.addElement(blank);
        Banner flag = new Banner();
        flag.set((short) 35, cardIds[this.selectedCard], 0, 0);
        icons.addElement(flag);
        table.set(icons, 0, false);
        Vector names = new Vector(3);
        names.addElement(blank);
        names.addElement(blank);
        Banner name = new Banner();
        name.set(this.playerTextId(this.selectedCard, true), 2, 0, 0);
        names.addElement(name);
        table.set(names, 80, true);

        for (int medal = 0; medal < 3; ++medal) {
            Vector column = new Vector(3);
            Banner medalIcon = new Banner();
            medalIcon.set((short) 44, medal, 0, 0);
            column.addElement(blank);
            column.addElement(medalIcon);
            Banner count = new Banner();
            // Medal n is byte 16 - 8n of the slot's ranks, so medal 1 reads bits 8 to 15.
            int value = this.cardRanks[this.selectedCard] >> 16 - (medal << 3) & 0xff;
            // Counts are written as text into the slot's score entry, 3 bytes per medal, which
            // replaces the score text buildScoreLabel wrote there.
            int textOffset = resourceOffset(this.scoreTextId(this.selectedCard)) + medal * 3;
            String text = new String(Integer.toString(value));
            GameCanvas.screenBuffer[textOffset + text.length()] = 0;

            for (int charIndex = text.length() - 1; charIndex >= 0; --charIndex) {
                GameCanvas.screenBuffer[textOffset + charIndex] = (byte) text.charAt(charIndex);
            }

            count.set(GameCanvas.screenBuffer, textOffset, 2, 0, 0);
            column.addElement(count);
            table.set(column, 132 + medal * 12, true);
        }

        table.setPosition(0, screenWidth);
        table.moveTo(0, screenHeight - 11);
        header.setPosition(0, screenWidth);
        this.scene.add(table);
    }

    private void showSummary() {
        int leftSoftkey = 41;
        if (this.roundOver) {
            leftSoftkey = 44;
        }

        this.beginScreen((short) 17, leftSoftkey, 43);
        int top = 10;
        Banner title = new Banner();
        title.set(95, 0, 0, top, screenWidth, TextRenderer.glyphHeight(0) * 2, true);
        this.scene.add(title);
        top += title.getHeight();
        top += 2;
        // Ranks all 8 slots by weighted medal count, from sortedByRank.
        int[] order = this.sortedByRank();
        Banner medal = null;

        for (int medalIndex = 0; medalIndex < 3; ++medalIndex) {
            medal = new Banner();
            medal.set((short) 44, medalIndex, -1, -1);
            // Each medal icon is centred over its 12-pixel column, which starts at 132.
            medal.setOffset(132 + 12 * medalIndex + 6 - medal.getWidth() / 2, top);
            this.scene.add(medal);
        }

        int listTop = top + medal.getHeight();
        Banner table = new Banner();
        int rowHeight = 23;
        rowHeight--;
        table.set(6, listTop, screenWidth, screenHeight - listTop - 11, rowHeight);
        Vector icons = new Vector(8);

        for (int row = 0; row < 8; ++row) {
            Banner flag = new Banner();
            flag.set((short) 35, cardIds[order[row]], 0, 0);
            icons.addElement(flag);
        }

        table.set(icons, 0, false);
        Vector names = new Vector(8);

        for (int row = 0; row < 8; ++row) {
            int slot = order[row];
            Banner name = new Banner();
            // Players show their typed name, computer slots the country name of their flag.
            name.set(slot < playerCount ? this.playerTextId(slot, true) : this.countryNameId(cardIds[slot]), 2, 0, 0);
            names.addElement(name);
        }

        table.set(names, 80, true);

        for (int medalIndex = 0; medalIndex < 3; ++medalIndex) {
            Vector column = new Vector(8);

            for (int row = 0; row < 8; ++row) {
                int slot = order[row];
                Banner count = new Banner();
                int value = this.cardRanks[slot] >> 16 - (medalIndex << 3) & 0xff;
                int textOffset = resourceOffset(this.scoreTextId(slot)) + medalIndex * 3;
                String text = new String(Integer.toString(value));
                GameCanvas.screenBuffer[textOffset + text.length()] = 0;

                for (int charIndex = text.length() - 1; charIndex >= 0; --charIndex) {
                    GameCanvas.screenBuffer[textOffset + charIndex] = (byte) text.charAt(charIndex);
                }

                count.set(GameCanvas.screenBuffer, textOffset, 2, 0, 0);
                column.addElement(count);
            }

            table.set(column, 132 + medalIndex * 12, true);
        }

        table.setScroll(2);
        this.scene.add(table);
    }

    private void showResultsList() {
        // Final ranking: a few lines of text, then one row per player with the place text for
        // their rank.
        int top = 10;
        int rows = 0;
        this.beginScreen((short) 21, 41, 43);
        int[] order = this.sortedByRank();

        int place;
        // place becomes the rank of the best player: the number of computer slots ahead of them.
        for (place = 0; place < 8 && order[place] >= playerCount; ++place) {
        }

        Vector items = new Vector(5);
        // The first line appears when several players played, or when the best player finished in
        // the top three.
        if (place < 3 || playerCount > 1) {
            Banner item = new Banner();
            item.set(96, 0, 0, 0);
            items.addElement(item);
            ++rows;
        }

        if (playerCount > 1) {
            Banner item = new Banner();
            item.set(102, 0, 0, 0);
            items.addElement(item);
            ++rows;
            Banner next = new Banner();
            next.set(103, 0, 0, 0);
            items.addElement(next);
            ++rows;
        } else {
            Banner placeLabel = new Banner();
            placeLabel.set(108 + place, 0, 0, 0);
            Banner line = new Banner();
            line.set(97, 0, 0, 0);
            items.addElement(line);
            ++rows;
            if (stage == 0 || stage == 3) {
                items.addElement(placeLabel);
                ++rows;
            }

            line = new Banner();
            line.set(98, 0, 0, 0);
            items.addElement(line);
            ++rows;
            if (stage == 1) {
                items.addElement(placeLabel);
                ++rows;
            }

            line = new Banner();
            line.set(99, 0, 0, 0);
            items.addElement(line);
            ++rows;
            if (stage == 2) {
                items.addElement(placeLabel);
                ++rows;
            }

            line = new Banner();
            line.set(100, 0, 0, 0);
            items.addElement(line);
            ++rows;
            if (stage == 1) {
                line = new Banner();
                line.set(101, 0, 0, 0);
                items.addElement(line);
                ++rows;
            }

            if (stage == 4) {
                items.addElement(placeLabel);
                ++rows;
            }
        }

        int remaining = playerCount;
        int rank = 0;
        // Walks the order and skips computer slots, so players are listed best first with their
        // overall rank. Place text 5 + rank is the same numbering numberTextId gives.
        while (remaining-- > 0) {
            for (; order[rank] >= playerCount; ++rank) {
            }

            int slot = order[rank];
            Banner entry = new Banner();
            entry.set(0, 0, screenWidth, 23, 23);
            Vector places = new Vector(1);
            Vector icons = new Vector(1);
            Vector names = new Vector(1);
            Banner flag = new Banner();
            flag.set((short) 35, cardIds[slot], 0, 0);
            icons.addElement(flag);
            Banner name = new Banner();
            name.set(this.playerTextId(slot, true), 2, 0, 0);
            names.addElement(name);
            Banner placeName = new Banner();
            placeName.set(5 + rank, 2, 0, 0);
            places.addElement(placeName);
            entry.set(icons, -70, false);
            entry.set(names, 0, true);
            entry.set(places, 60, true);
            items.addElement(entry);
            ++rows;
            ++rank;
        }

        Banner list = new Banner();
        // The list shows as many 23-pixel rows as fit under the title, or all rows when fewer.
        int visibleRows = Math.min((screenHeight - top - 11) / 23, rows);
        list.set(-1, -1, screenWidth, 23 * visibleRows, 23);
        list.set(items, 0, true);
        list.setPosition(0, screenWidth);
        list.moveTo(top, screenHeight - 11);
        this.scene.add(list);
    }

    private void showButtonRow() {
        int lineHeight = TextRenderer.glyphHeight(0);
        // Lays out sprites 51 to 54 as a 2 by 2 grid under three lines of text 104, with equal
        // gaps.
        this.beginScreen((short) 22, 41, 44);
        Banner text = new Banner();
        int left = 5;
        text.set(104, 0, 0, 0, screenWidth, lineHeight * 13, true);
        text.moveTo(left, screenHeight - 11);
        text.setPosition(0, screenWidth);
        this.scene.add(text);
        int top = text.getTop() + lineHeight * 3;
        Banner topLeft = new Banner();
        Banner topRight = new Banner();
        Banner bottomLeft = new Banner();
        Banner bottomRight = new Banner();
        topLeft.set((short) 51, 0, -1, -1);
        topRight.set((short) 52, 0, -1, -1);
        bottomLeft.set((short) 53, 0, -1, -1);
        bottomRight.set((short) 54, 0, -1, -1);
        // The spare width is split into three equal gaps. Two 33-pixel sprites on a 176-pixel
        // screen give (176 - 66) / 3 = 36.
        int topGap = (screenWidth - topLeft.getWidth() - topRight.getWidth()) / 3;
        int bottomGap = (screenWidth - bottomLeft.getWidth() - bottomRight.getWidth()) / 3;
        int leftGap = (lineHeight * 8 - topLeft.getHeight() - bottomLeft.getHeight()) / 3;
        int rightGap = (lineHeight * 8 - topRight.getHeight() - bottomRight.getHeight()) / 3;
        topLeft.setOffset(topGap, top + leftGap);
        topRight.setOffset(topGap * 2 + topLeft.getWidth(), top + rightGap);
        bottomLeft.setOffset(bottomGap, top + leftGap * 2 + topLeft.getHeight());
        bottomRight.setOffset(bottomGap * 2 + bottomLeft.getWidth(), top + leftGap * 2 + topLeft.getHeight());
        this.scene.add(topLeft);
        this.scene.add(topRight);
        this.scene.add(bottomLeft);
        this.scene.add(bottomRight);
    }

    private void showInformationMenu() {
        // Two options: help on screen 19 and text 151 on screen 20.
        this.beginScreen((short) 18, 41, 42);
        int top = 10;
        Banner title = new Banner();
        title.set(69, 0, -1, top);
        title.setPosition(0, screenWidth);
        this.scene.add(title);
        top += title.getHeight();
        Vector items = new Vector(2);

        for (int index = 0; index < 2; ++index) {
            Banner item = new Banner();
            item.set(index == 0 ? 70 : 71, 0, 0, 0);
            items.addElement(item);
        }

        this.listWidget = new Banner();
        this.listWidget.set(items, 18, -1, 24, screenHeight - top - 11, true);
        this.listWidget.moveTo(top, screenHeight - 11);
        this.scene.add(this.listWidget);
    }

    private void showHelp() {
        this.beginScreen((short) 19, 41, -1);
        int top = 10;
        Banner title = new Banner();
        title.set(70, 0, -1, top);
        title.setPosition(0, screenWidth);
        this.scene.add(title);
        top += title.getHeight();
        // Joins the rules texts after entry 143 so the body shows them as one text. Back on screen
        // 19 undoes part of this.
        this.joinHelpTexts(true);
        Banner body = new Banner();
        body.set(143, 2, 1, top + 5, screenWidth - 2, screenHeight - top - 11 - 1, true);
        this.scene.add(body);
    }

    private void showAbout() {
        this.beginScreen((short) 20, 41, -1);
        int top = 10;
        Banner title = new Banner();
        title.set(71, 0, -1, top);
        title.setPosition(0, screenWidth);
        this.scene.add(title);
        top += title.getHeight();
        Banner body = new Banner();
        body.set(151, 2, 1, top + 5, screenWidth - 2, screenHeight - top - 11 - 4, true);
        this.scene.add(body);
    }

    private void beginScreen(short state, int leftSoftkey, int rightSoftkey) {
        // Clears held keys so a key that opened this screen does not act on it. The new scene
        // replaces the old one, so widgets kept in fields from a former screen are no longer
        // drawn.
        GameCanvas.clearKeyState();
        this.screenState = state;
        this.scene = new Banner();
        this.scene.clear();
        Banner element;
        // Screens 0 and 1 get a colour fill, every other screen sprite 26 as background. Both
        // softkeys are added last so they draw over the content.
        if (state == 0) {
            element = new Banner();
            element.set(255, 255, 255);
            this.scene.add(element);
        } else if (state == 1) {
            element = new Banner();
            element.set(255, 255, 255);
            this.scene.add(element);
        } else {
            element = new Banner();
            element.set((short) 26, 0, 0, 0);
            this.scene.add(element);
        }

        element = new Banner();
        element.set(true, leftSoftkey);
        this.scene.add(element);
        element = new Banner();
        element.set(false, rightSoftkey);
        this.scene.add(element);
    }

    private Banner buildResultTable(boolean fresh, int top) {
        int[] order = new int[8];
        int[] keys = new int[8];

        // Builds sort keys. In modes 1 and 3 the key is the score itself.
        for (int slot = 7; slot >= 0; --slot) {
            int score = this.cardScores[slot];
            if (this.mode == 0 || this.mode == 2) {
                // sort paired results by the difference of both halves
                score = score & 0xffff | (score >>> 16 & 0xffff) - (score & 0xffff) << 16;
            }

            keys[slot] = score;
            order[slot] = slot;
        }

        // Sorted highest key first. Integer.MIN_VALUE slots sort last and are skipped below.
        this.sortIndices(order, keys);
        Banner grid = new Banner();
        int rowHeight = 23;
        rowHeight--;
        grid.set(screenWidth / 2, -1, screenWidth, 7 * rowHeight, rowHeight);
        grid.moveTo(top, screenHeight - 11);
        Vector ranks = new Vector(8);
        Vector icons = new Vector(8);
        Vector names = new Vector(8);
        Vector scores = new Vector(8);
        int rank = 0;
        int medals = 0;
        int lastMedalRank = 0;

        for (int row = 0; row < 8; ++row) {
            int slot = order[row];
            // Equal scores share a rank. Scores 10, 9, 9 and 8 give ranks 0, 1, 1 and 2.
            if (row != 0 && this.cardScores[order[row]] != this.cardScores[order[row - 1]]) {
                ++rank;
            }

            if (this.cardScores[slot] != Integer.MIN_VALUE) {
                // Once every player has had their turn, slots ranked 4 or worse leave the event.
                if (rank >= 4 && this.findNextPlayer(true) == -1) {
                    revealMask &= ~(1 << slot);
                }

                Banner rankLabel = new Banner();
                // Medals go only after the last turn of round 2 in hard mode, to ranks 0 to 2. A
                // tie with the last medal rank also gets one. With ranks 0, 1, 1 and 2 the medal
                // count is 3 by the fourth row, so rank 2 gets a number.
                if (rank >= 0 && rank < 3 && this.findNextPlayer(true) == -1 && round == 2 && hardMode && (medals < 3 || rank == lastMedalRank)) {
                    // Counting medals only on a fresh show keeps repeated views from adding them
                    // again.
                    if (fresh) {
                        this.bumpRank(slot, rank);
                    }

                    lastMedalRank = rank;
                    ++medals;
                    rankLabel.set((short) 44, rank, 0, 0);
                } else {
                    rankLabel.set(this.numberTextId(rank), 2, 0, 0);
                }

                ranks.addElement(rankLabel);
                Banner flag = new Banner();
                flag.set((short) 35, cardIds[slot], 0, 0);
                icons.addElement(flag);
                names.addElement(this.buildNameLabel(slot));
                scores.addElement(this.buildScoreLabel(slot));
            }
        }

        grid.set(names, 0, true);
        grid.set(icons, -60, true);
        grid.set(ranks, -80, true);
        grid.set(scores, 62, true);
        // The grid shows 7 rows at a time and scrolls to start at 8.
        grid.setScroll(8);
        return grid;
    }

    private Banner buildBracket(boolean fresh, int top) {
        // Builds the knockout for a single player in two columns. The left shows this round's
        // matches with scores, the right the next stage or the medals.
        int slot = -1;
        Banner blank = new Banner();
        blank.set(37, 2, 0, 0);
        Banner flag = null;
        Vector icons = new Vector();
        Vector names = new Vector();
        int second = -1;
        int flagWidth = 0;
        // In the final both matches come from packedPairs: first the match for medals 0 and 1,
        // then the one for medal 2.
        if (round == 2) {
            for (int pair = 0; pair < 2; ++pair) {
                int first;
                int other;
                if (pair == 0) {
                    first = packedPairs >> 24;
                    other = packedPairs >> 16 & 0xff;
                } else {
                    names.addElement(blank);
                    icons.addElement(blank);
                    first = packedPairs >> 8 & 0xff;
                    other = packedPairs & 0xff;
                }

                names.addElement(this.buildNameLabel(first));
                Banner firstFlag = new Banner();
                firstFlag.set((short) 35, cardIds[first], 0, 0);
                if (pair == 0) {
                    // The first flag in the bracket is set as disabled. The round 0 and 1 branch
                    // does the same with its first flag.
                    firstFlag.setEnabled(false);
                }

                icons.addElement(firstFlag);
                names.addElement(this.buildScoreLabel(first));
                icons.addElement(blank);
                names.addElement(this.buildNameLabel(other));
                flag = new Banner();
                flag.set((short) 35, cardIds[other], 0, 0);
                icons.addElement(flag);
            }

            flagWidth = flag.getWidth();
        } else {
            // round 0 has 4 matches from the 8 active slots, round 1 has 2. Each match is the next
            // two set bits of revealMask after the previous match.
            int pairsLeft = 4 >> round;
            while (pairsLeft > 0) {
                int first;
                for (first = second + 1; first < 8 && (revealMask >> first & 1) == 0; ++first) {
                }

                for (second = first + 1; second < 8 && (revealMask >> second & 1) == 0; ++second) {
                }

                // Scores are read from the first slot of the match: upper half its points, lower
                // half its opponent's.
                int homeScore = this.cardScores[first] >> 16 & 0xffff;
                int awayScore = this.cardScores[first] & 0xffff;
                // Semifinal pairings are stored winner first. Match 1 fills bytes 3 and 1, match 2
                // bytes 2 and 0, so winners meet in bytes 3 and 2 and losers in bytes 1 and 0. A
                // tie counts as a win for the second slot.
                if (round == 1) {
                    // remember the pairings (winner first) for the final round
                    if (pairsLeft == 2) {
                        packedPairs = 0;
                    }

                    if (homeScore > awayScore) {
                        if (pairsLeft == 2) {
                            packedPairs |= (first & 0xff) << 24;
                            packedPairs |= (second & 0xff) << 8;
                        } else {
                            packedPairs |= (first & 0xff) << 16;
                            packedPairs |= second & 0xff;
                        }
                    } else if (pairsLeft == 2) {
                        packedPairs |= (second & 0xff) << 24;
                        packedPairs |= (first & 0xff) << 8;
                    } else {
                        packedPairs |= (second & 0xff) << 16;
                        packedPairs |= first & 0xff;
                    }
                }

                slot = 0;
                for (int column = 0; column < 3; ++column) {
                    if (column == 1) {
                        flag = this.buildScoreLabel(first);
                        names.addElement(flag);
                        icons.addElement(blank);
                    } else {
                        if (column == 0) {
                            slot = first;
                        } else {
                            slot = second;
                        }

                        names.addElement(this.buildNameLabel(slot));
                        flag = new Banner();
                        flag.set((short) 35, cardIds[slot], 0, 0);
                        if (column == 0 && pairsLeft == 4 >> round) {
                            flag.setEnabled(false);
                        }

                        icons.addElement(flag);
                    }
                }

                flagWidth = flag.getWidth();
                // Round 0 drops the loser from revealMask, so the next round and the right column
                // see only winners.
                if (round == 0) {
                    if (homeScore > awayScore) {
                        revealMask &= ~(1 << second);
                    } else {
                        revealMask &= ~(1 << first);
                    }
                }

                if (--pairsLeft > 0) {
                    names.addElement(blank);
                    icons.addElement(blank);
                }
            }
        }

        Banner layout = new Banner();
        top += 5;
        // The height is 17 pixels per row, limited to the space above the softkeys.
        int height = Math.min(names.size() * 17, screenHeight - top - 11);
        if (round != 0) {
            height += 2;
        }

        layout.set(0, top, screenWidth, height, 17);
        layout.set(icons, 1, false);
        layout.set(names, 1 + flagWidth + 27, true);
        int column = 1 + flagWidth + 55;
        Vector resultNames = new Vector();
        Vector resultIcons = new Vector();
        Vector finalNames = null;
        Vector finalIcons = null;
        // Final: each match's winner is found from its first slot's score halves. The first match
        // gives medals 0 and 1, the second medal 2.
        if (round == 2) {
            int gold = -1;
            int silver = -1;
            int bronze = -1;

            for (int pair = 0; pair < 2; ++pair) {
                if (pair == 0) {
                    slot = packedPairs >> 24;
                } else {
                    slot = packedPairs >> 8 & 0xff;
                }

                int homeScore = this.cardScores[slot] >> 16 & 0xffff;
                int awayScore = this.cardScores[slot] & 0xffff;
                if (pair == 0) {
                    if (homeScore > awayScore) {
                        gold = slot;
                        silver = packedPairs >> 16 & 0xff;
                    } else {
                        gold = packedPairs >> 16 & 0xff;
                        silver = slot;
                    }
                } else if (homeScore > awayScore) {
                    bronze = packedPairs >> 8 & 0xff;
                } else {
                    bronze = packedPairs & 0xff;
                }
            }

            // Medals are counted once, on a fresh show in hard mode.
            if (fresh && hardMode) {
                this.bumpRank(gold, 0);
                this.bumpRank(silver, 1);
                this.bumpRank(bronze, 2);
            }

            for (int medal = 0; medal < 3; ++medal) {
                switch (medal) {
                    case 0:
                        slot = gold;
                        break;
                    case 1:
                        slot = silver;
                        break;
                    case 2:
                        resultIcons.addElement(blank);
                        resultNames.addElement(blank);
                        slot = bronze;
                        break;
                    default:
                        break;
                }

                Banner winnerFlag = new Banner();
                winnerFlag.set((short) 35, cardIds[slot], 0, 0);
                if (medal == 0) {
                    winnerFlag.setEnabled(false);
                }

                resultIcons.addElement(winnerFlag);
                Banner medalIcon = new Banner();
                medalIcon.set((short) 44, medal, 0, 0);
                resultNames.addElement(medalIcon);
                resultIcons.addElement(blank);
                resultNames.addElement(this.buildNameLabel(slot));
            }
        } else if (round == 1) {
            new Banner().set(57, 2, 0, 0);
            finalNames = new Vector();
            finalIcons = new Vector();

            for (int pair = 0; pair < 2; ++pair) {
                int first;
                int other;
                Vector nameColumn;
                Vector iconColumn;
                if (pair == 0) {
                    first = packedPairs >> 24;
                    other = packedPairs >> 16 & 0xff;
                    nameColumn = resultNames;
                    iconColumn = resultIcons;
                } else {
                    resultNames.addElement(blank);
                    resultIcons.addElement(this.buildCenterLabel(false));
                    first = packedPairs >> 8 & 0xff;
                    other = packedPairs & 0xff;
                    nameColumn = finalNames;
                    iconColumn = finalIcons;
                }

                for (int side = 0; side < 2; ++side) {
                    int current;
                    if (side == 0) {
                        current = first;
                        nameColumn.addElement(blank);
                        iconColumn.addElement(blank);
                        nameColumn.addElement(blank);
                        if (pair == 0) {
                            iconColumn.addElement(this.buildCenterLabel(true));
                        } else {
                            iconColumn.addElement(blank);
                        }
                    } else {
                        current = other;
                        if (pair == 0) {
                            Banner medals = new Banner();
                            medals.set(0, 0, screenWidth, 20, 20);
                            Vector goldColumn = new Vector(1);
                            Banner goldIcon = new Banner();
                            goldIcon.set((short) 44, 0, 0, 0);
                            goldColumn.addElement(goldIcon);
                            medals.set(goldColumn, 0, true);
                            Vector silverColumn = new Vector(1);
                            Banner silverIcon = new Banner();
                            silverIcon.set((short) 44, 1, 0, 0);
                            silverColumn.addElement(silverIcon);
                            medals.set(silverColumn, silverIcon.getWidth() + 1, true);
                            nameColumn.addElement(medals);
                        } else {
                            Banner bronzeIcon = new Banner();
                            bronzeIcon.set((short) 44, 2, 0, 0);
                            nameColumn.addElement(bronzeIcon);
                        }

                        iconColumn.addElement(blank);
                    }

                    nameColumn.addElement(this.buildNameLabel(current));
                    Banner currentFlag = new Banner();
                    currentFlag.set((short) 35, cardIds[current], 0, 0);
                    iconColumn.addElement(currentFlag);
                }
            }
        } else {
            // Round 0: the right side lists the two semifinals among the slots still in revealMask
            // after this round's eliminations. Each takes 7 rows with connectors and a versus
            // label in the middle.
            Banner versus = new Banner();
            versus.set(57, 2, 0, 0);
            int pairEnd = -1;
            int pairsLeft = 2 >> round;
            while (pairsLeft > 0) {
                int pairStart;
                for (pairStart = pairEnd + 1; pairStart < 8 && (revealMask >> pairStart & 1) == 0; ++pairStart) {
                }

                for (pairEnd = pairStart + 1; pairEnd < 8 && (revealMask >> pairEnd & 1) == 0; ++pairEnd) {
                }

                for (int row = 0; row < 7; ++row) {
                    switch (row) {
                        // Cases fall through: row 0 picks the first slot and is laid out like a
                        // blank row, and row 4 picks the second slot and is laid out like row 2.
                        case 0:
                            slot = pairStart;
                        case 1:
                        case 3:
                        case 5:
                        case 6: {
                            Banner nameCell = blank;
                            Banner iconCell = blank;
                            if (row != 1 && row != 5) {
                                if (row == 3) {
                                    nameCell = versus;
                                }
                            } else {
                                iconCell = this.buildCenterLabel(row == 1);
                            }

                            resultNames.addElement(nameCell);
                            resultIcons.addElement(iconCell);
                            break;
                        }
                        case 4:
                            slot = pairEnd;
                        case 2: {
                            resultNames.addElement(this.buildNameLabel(slot));
                            Banner rowFlag = new Banner();
                            rowFlag.set((short) 35, cardIds[slot], 0, 0);
                            resultIcons.addElement(rowFlag);
                            break;
                        }
                        default:
                            break;
                    }
                }

                if (--pairsLeft > 0) {
                    resultNames.addElement(blank);
                    resultIcons.addElement(blank);
                }
            }
        }

        layout.set(resultIcons, column, false);
        layout.set(resultNames, column + flagWidth + 27, true);
        int nextColumn = column + (flagWidth + 55);
        if (finalNames != null && finalIcons != null) {
            layout.set(finalIcons, nextColumn, false);
            layout.set(finalNames, nextColumn + flagWidth + 27, true);
        }

        layout.moveTo(top, screenHeight - 11);
        // The semifinal layout is scrolled further because it has an extra column.
        if (round == 1) {
            layout.setScroll(-40);
        } else {
            layout.setScroll(-3);
        }

        return layout;
    }

    private Banner buildCenterLabel(boolean up) {
        // Draws a bracket connector: a 1 by 7 vertical line moved 4 pixels up or down, and a 22 by
        // 1 horizontal line.
        Banner arrow = new Banner();
        arrow.set(0, 0, screenWidth, 17, 17);

        for (int part = 0; part < 2; ++part) {
            Vector layer = new Vector(1);
            Banner line = new Banner();
            if (part == 0) {
                line.set(0, 0, 1, 7, 255, 255, 255);
                line.shift(16, 4 * (up ? 1 : -1));
            } else {
                line.set(0, 0, 22, 1, 255, 255, 255);
                line.shift(-5, 0);
            }

            layer.addElement(line);
            arrow.set(layer, 0, false);
        }

        return arrow;
    }

    private Banner buildNameLabel(int slot) {
        Banner face = new Banner();
        // Players show their typed name, computer slots the country name of their flag.
        face.set(slot < playerCount ? this.playerTextId(slot, true) : this.countryNameId(cardIds[slot]), 2, 0, 0);
        return face;
    }

    private Banner buildScoreLabel(int slot) {
        Banner label = new Banner();
        // Paired scores print the slot's own points first: 0x000B0007 prints as 11 - 7. Modes 1
        // and 3 print the int as is.
        int score = this.cardScores[slot];
        String text;
        if (this.mode != 1 && this.mode != 3) {
            StringBuffer buffer = new StringBuffer();
            int home = score >>> 16 & 0xffff;
            int away = score & 0xffff;
            buffer.append(Integer.toString(home));
            buffer.append(" - ");
            buffer.append(Integer.toString(away));
            text = new String(buffer);
        } else {
            text = new String(Integer.toString(score));
        }

        // The text is written into this slot's score entry with a closing zero byte, and the label
        // refers to that entry. Each slot has its own buffer space, since scoreTextId adds the
        // slot.
        int textOffset = resourceOffset(this.scoreTextId(slot));
        GameCanvas.screenBuffer[textOffset + text.length()] = 0;

        for (int charIndex = text.length() - 1; charIndex >= 0; --charIndex) {
            GameCanvas.screenBuffer[textOffset + charIndex] = (byte) text.charAt(charIndex);
        }

        label.set(this.scoreTextId(slot), 2, 0, 0);
        return label;
    }

    private int[] sortedByRank() {
        int[] order = new int[8];
        int[] keys = new int[8];

        for (int slot = 7; slot >= 0; --slot) {
            // Keys put the weighted medal total in the top byte, so more weight always sorts
            // first.
            keys[slot] = this.scoreOf(this.cardRanks[slot]);
            order[slot] = slot;
        }

        this.sortIndices(order, keys);
        return order;
    }

    private void joinHelpTexts(boolean enable) {
        // Changes the byte just before each rules entry, so one text reads on into the next.
        byte[] buffer = GameCanvas.screenBuffer;
        if (enable) {
            // The value 10 replaces the zero byte that ends the text before it, so entries 143 to
            // 150 read as one.
            buffer[resourceOffset(144) - 1] = 10;
            buffer[resourceOffset(145) - 1] = 10;
            buffer[resourceOffset(146) - 1] = 10;
            buffer[resourceOffset(147) - 1] = 10;
            buffer[resourceOffset(148) - 1] = 10;
            buffer[resourceOffset(149) - 1] = 10;
            buffer[resourceOffset(150) - 1] = 10;
        } else {
            // Puts back the zero byte before entries 145, 147 and 149 only.
            buffer[resourceOffset(145) - 1] = 0;
            buffer[resourceOffset(147) - 1] = 0;
            buffer[resourceOffset(149) - 1] = 0;
        }
    }

    private boolean checkRecord(int slot, boolean medals) {
        short high = -1;
        short low = -1;
        int record;
        boolean better;
        int nameOffset;
        // Medal table: entry 27 holds a flag byte, the packed counts as two shorts at 1 and 3, and
        // a name at 5. A slot wins it by a higher weighted total.
        if (medals) {
            record = resourceOffset(27);
            int best = this.scoreOf(TextRenderer.readShort(GameCanvas.screenBuffer, record + 1) << 16 | TextRenderer.readShort(GameCanvas.screenBuffer, record + 1 + 2) & 0xffff);
            int ranks = this.cardRanks[slot];
            better = this.scoreOf(ranks) > best;
            if (better) {
                high = (short) (ranks >>> 16);
                low = (short) (ranks & 0xffff);
            }

            nameOffset = 5;
        } else {
            // Event tables for modes 1 and 3 hold a flag byte, a short value at 1 and a name at 3.
            // Paired modes have no table.
            switch (this.mode) {
                case 1:
                    record = resourceOffset(28);
                    break;
                case 3:
                    record = resourceOffset(29);
                    break;
                default:
                    return false;
            }

            short best = TextRenderer.readShort(GameCanvas.screenBuffer, record + 1);
            // The score is compared as a short, the same width it is stored in.
            high = (short) this.cardScores[slot];
            better = high > best;
            nameOffset = 3;
        }

        // A better result replaces the flag, value and 10 name bytes. Players copy their typed
        // name and computer slots copy entry 30.
        if (better) {
            GameCanvas.screenBuffer[record] = (byte) cardIds[slot];
            TextRenderer.writeShort(GameCanvas.screenBuffer, record + 1, high);
            // low stays -1 for event tables, so their table is written with one short only.
            if (low != -1) {
                TextRenderer.writeShort(GameCanvas.screenBuffer, record + 1 + 2, low);
            }

            int source = resourceOffset(30);
            if (slot < playerCount) {
                source = resourceOffset(this.playerTextId(slot, true));
            }

            for (int index = 0; index < 10; ++index) {
                GameCanvas.screenBuffer[record + index + nameOffset] = GameCanvas.screenBuffer[source + index];
            }

            return true;
        }

        return false;
    }

    private int scoreOf(int ranks) {
        // Weighs medal 0 by 3, medal 1 by 2 and medal 2 by 1, and puts that total into the top
        // byte above the counts for tie-breaks. Counts 1, 2 and 0 give 3 + 4 + 0 = 7, so the
        // result is 7 << 24 | 0x010200.
        return (ranks >> 16 & 0xff) * 3 + (ranks >> 7 & 0xfe) + (ranks & 0xff) << 24 | ranks;
    }

    private void sortIndices(int[] order, int[] keys) {
        // Each pass moves the highest remaining key to order[pass - 1]... from the back: the key
        // at pass is swapped forward whenever it beats one before it. The result is in descending
        // key order, but equal keys keep no fixed order.
        for (int pass = order.length - 1; pass > 0; --pass) {
            for (int i = pass - 1; i >= 0; --i) {
                if (keys[order[pass]] > keys[order[i]]) {
                    // Swap indices based on corresponding scores
                    int temp = order[pass];
                    order[pass] = order[i];
                    order[i] = temp;
                }
            }
        }
    }

    private void assignComputerFlags() {
        int total = 8;
        // Computer slots get the free flags from 7 downwards. With players on flags 7 and 3, slots
        // 2 to 7 get 6, 5, 4, 2, 1 and 0.
        int candidate = 7;

        int slot;
        for (slot = playerCount; slot < total; ++slot) {
            while (candidate >= 0) {
                boolean used = false;

                for (int other = slot - 1; other >= 0; --other) {
                    if (cardIds[other] == candidate) {
                        used = true;
                        break;
                    }
                }

                if (!used) {
                    cardIds[slot] = candidate--;
                    break;
                }

                --candidate;
            }
        }

        int computerCount = total - playerCount;

        // Then each computer slot is swapped with a random computer slot, so the flag order among
        // computers is mixed.
        for (slot = playerCount; slot < 8; ++slot) {
            // The remainder lies strictly between -computerCount and computerCount, so the offset
            // is 0 to computerCount - 1. computerCount is at least 4 because playerCount is at most
            // 4.
            int offset = Math.abs(this.random.nextInt() % computerCount);
            int swap = cardIds[slot];
            cardIds[slot] = cardIds[playerCount + offset];
            cardIds[playerCount + offset] = swap;
        }
    }

    private void bumpRank(int slot, int medal) {
        int ranks = this.cardRanks[slot];
        int shift = 16 - (medal << 3);
        // Adds one to the medal's byte and keeps the other bytes: the constant shifted right by 16
        // - shift clears just that byte. For medal 1, shift is 8 and the mask becomes 0xFFFF00FF.
        this.cardRanks[slot] = (ranks >> shift & 0xff) + 1 << shift | ranks & -16711681 >> 16 - shift;
    }

    private void clearRanks() {
        for (int slot = 0; slot < 8; ++slot) {
            this.cardRanks[slot] = 0;
        }
    }

    public static int resourceOffset(int id) {
        // Ids up to 39 are shared. Higher ids are moved into the block for the current stage, so
        // with stage 1 id 64 reads entry 176.
        if (id > 39) {
            id += stage * 112;
        }

        return TextRenderer.lookupOffset(GameCanvas.screenBuffer, 0, id);
    }

    /**
     * Text of the number shown for rank index, 5 + index. showResultsList uses the same numbering
     * for places.
     */
    private int numberTextId(int index) {
        return 5 + index;
    }

    private int playerTextId(int slot, boolean nameEntry) {
        return nameEntry ? PLAYER_NAME_BASE + slot : PLAYER_LABEL_BASE + slot;
    }

    private int scoreTextId(int slot) {
        return 19 + slot;
    }

    private int countryNameId(int flag) {
        return COUNTRY_NAME_BASE + flag;
    }

    private int eventNameId(int event) {
        return 58 + event;
    }

    private short eventIconId(int index) {
        return (short) (31 + index);
    }

    private static int findPartnerIndex() {
        // In the single-player final, the partner is the other slot of the cursor's pair in
        // packedPairs, or -1 when the cursor is in neither.
        if (round == 2 && hardMode && playerCount == 1) {
            int firstHome = packedPairs >> 24 & 0xff;
            int firstAway = packedPairs >> 16 & 0xff;
            int secondHome = packedPairs >> 8 & 0xff;
            int secondAway = packedPairs & 0xff;
            if (firstHome == cursor) {
                return firstAway;
            } else if (firstAway == cursor) {
                return firstHome;
            } else if (secondHome == cursor) {
                return secondAway;
            } else {
                return secondAway == cursor ? secondHome : -1;
            }
        } else if (hardMode && playerCount <= 1) {
            for (int slot = cursor + playerCount; slot < 8; ++slot) {
                if ((revealMask >>> slot & 1) != 0) {
                    return slot;
                }
            }

            return -1;
        } else {
            // With several players each slot meets the slot 4 away: 1 meets 5 and 6 meets 2.
            return (cursor + 4) % 8;
        }
    }

    private void simulateResults() {
        // Each event has its own numbers for generateResults. Only mode 3 gives stepBonus, so its
        // values rise with each round after the first.
        switch (this.mode) {
            case 0:
                this.generateResults(0, 0, 11);
                break;
            case 1:
                this.generateResults(0, 246, 19);
                break;
            case 2:
                this.generateResults(0, 0, 10);
                break;
            case 3:
                this.generateResults(1066, 2567, 400);
                break;
            default:
                break;
        }
    }

    /**
     * Fills results for slots that have not played. A positive value means the first slot passed
     * to setResult wins.
     */
    private void generateResults(int stepBonus, int base, int spread) {
        // True when no active slot lies below the cursor, so the cursor is the first to play this
        // round. All other results are then cleared before any are filled. With the cursor at 0
        // this always holds.
        if (revealMask >>> cursor << cursor == revealMask) {
            for (int slot = 0; slot < 8; ++slot) {
                if (slot != cursor) {
                    this.cardScores[slot] = Integer.MIN_VALUE;
                }
            }
        }

        if (spread == 0) {
            spread = 1;
        }

        boolean paired = this.mode == 0 || this.mode == 2;
        // Single player in a paired event: outside hard mode no other result is made. In hard mode
        // every match of the round gets a score.
        if (playerCount <= 1 && paired) {
            if (!hardMode) {
                return;
            }

            int pairsLeft = 4 >> round;
            if (round == 2) {
                pairsLeft = 2;
            }

            int second = -1;
            int scan = -1;
            for (; pairsLeft > 0; --pairsLeft) {
                int first;
                // Before the final, matches are the next two set bits of revealMask. The final
                // takes them from packedPairs, last pair first.
                if (round != 2 || !hardMode) {
                    first = -1;
                    while (++scan < 8) {
                        if ((revealMask >> scan & 1) != 0) {
                            if (first == -1) {
                                first = scan;
                                continue;
                            }

                            second = scan;
                            break;
                        }
                    }
                } else {
                    int pair = packedPairs >>> (pairsLeft - 1 << 4) & 0xffff;
                    first = pair >> 8 & 0xff;
                    second = pair & 0xff;
                }

                // The player's opponent gets the player's score with halves swapped, so both rows
                // show the same match.
                if (first == cursor) {
                    this.cardScores[second] = (this.cardScores[first] & 0xffff) << 16 | this.cardScores[first] >>> 16;
                } else if (second == cursor) {
                    this.cardScores[first] = (this.cardScores[second] & 0xffff) << 16 | this.cardScores[second] >>> 16;
                } else {
                    // rand % spread lies strictly between -spread and spread, so a value in mode 0
                    // with base 0 is -10 to 10 before clamping.
                    int value = stepBonus * (round - this.startRound) + base + this.random.nextInt() % spread;
                    boolean flip = this.random.nextInt() % 4 > 0;
                    // Which slot comes first, and so wins on a positive value, depends on flip and
                    // on whether one of them has flag 0.
                    if (cardIds[second] == 0 && flip || cardIds[first] == 0 && !flip) {
                        this.setResult(value, first, second);
                    } else {
                        this.setResult(value, second, first);
                    }
                }
            }
        } else {
            int mask = revealMask;
            int activeHumans = 0;
            int active = 0;
            int counted = 0;
            // Counts active slots overall, and also among the first playerCount slots as
            // activeHumans.
            while (counted < 8) {
                active += mask & 1;
                mask >>>= 1;
                ++counted;
                if (counted == playerCount) {
                    activeHumans = active;
                }
            }

            int toAssign;
            if (cursor != -1) {
                // Spreads the computer results over the players' turns. With 8 active and 2
                // players, the first turn fills (1 * 8 / 2) - 1 = 3 slots, and the second fills
                // the remaining 3 of its quota of 6.
                toAssign = (cursor + 1) * active / activeHumans - (cursor + 1);
            } else {
                // cursor -1 means no player is left, so all active slots may be filled.
                toAssign = active;
            }

            // Paired events with several players fill two slots per result, so half as many
            // results are needed.
            if (playerCount > 1 && paired) {
                toAssign >>>= 1;
            }

            for (int slot = 0; slot < 8 && toAssign > 0; ++slot) {
                // Inactive slots get no result, and results already set are kept.
                if ((revealMask >> slot & 1) == 0) {
                    this.cardScores[slot] = Integer.MIN_VALUE;
                } else if (this.cardScores[slot] == Integer.MIN_VALUE && slot >= playerCount) {
                    int slotBase = base;
                    int slotSpread = spread;
                    // Flag 0 gets half the spread, with the base raised by it. Base 246 and spread
                    // 19 become 255 and 9.
                    if (cardIds[slot] == 0) {
                        slotSpread >>= 1;
                        slotBase += slotSpread;
                    }

                    int value = stepBonus * (round - this.startRound) + slotBase + this.random.nextInt() % slotSpread;
                    if (playerCount != 1 && paired) {
                        // Slots 0 to 3 meet the slot 4 above them, and one result fills both.
                        // Slots 4 to 7 are filled only as partners.
                        if (slot < 4) {
                            boolean flip = this.random.nextInt() % 4 > 0;
                            if (cardIds[slot + 4] == 0 && flip || cardIds[slot] == 0 && !flip) {
                                this.setResult(value, slot + 4, slot);
                            } else {
                                this.setResult(value, slot, slot + 4);
                            }

                            --toAssign;
                        }
                    } else {
                        this.setResult(value, slot, -1);
                        --toAssign;
                    }
                }
            }
        }
    }

    private void setResult(int value, int slot, int partner) {
        if (this.mode != 0 && this.mode != 2) {
            if (this.mode == 1) {
                // In mode 1 a value of 227 becomes 0, and 228 or 229 becomes 190.
                if (value == 227) {
                    value = 0;
                } else if (value >= 228 && value <= 229) {
                    value = 190;
                }
            }

            this.cardScores[slot] = value;
        } else {
            int home;
            int away;
            // Both sides start at the winning score: 11 in mode 0, 10 in mode 2. The margin then
            // lowers one side.
            if (this.mode == 0) {
                home = 11;
                away = 11;
            } else {
                home = 10;
                away = 10;
            }

            int margin = this.clampValue(value, home);
            // A positive margin lowers home, and the slot gets away << 16 | home. So value 4 in
            // mode 0 gives the slot 11 to 7 and its partner 7 to 11. Value -3 gives 8 to 11.
            if (margin > 0) {
                home = away - margin;
            } else {
                away = home + margin;
            }

            int result = away << 16 | home;
            int mirrored = home << 16 | away;
            this.cardScores[slot] = result;
            if (partner != -1) {
                this.cardScores[partner] = mirrored;
            }
        }
    }

    private int clampValue(int value, int limit) {
        // A value of 0 becomes 1, so no match is drawn. Other values are limited to plus or minus
        // limit.
        if (value == 0) {
            value = 1;
        } else if (value > limit) {
            value = limit;
        } else if (value < -limit) {
            value = -limit;
        }

        return value;
    }

    private void clearActiveResults() {
        // Clears the result of every active slot so simulateResults fills the whole round.
        for (int slot = 0; slot < 8; ++slot) {
            if ((revealMask >> slot & 1) != 0) {
                this.cardScores[slot] = Integer.MIN_VALUE;
            }
        }
    }

    private void moveCursor(boolean forward) {
        // Steps to the next active player. If there is none, it wraps to the first active player
        // and moves the round. With players 0 and 1 active and the cursor on 1, moving forward
        // gives cursor 0 and the next round.
        boolean hadCursor = cursor != -1;
        cursor = this.findNextPlayer(forward);
        if (cursor == -1) {
            // When the cursor was already -1, it stays -1 and only the round changes.
            if (hadCursor) {
                cursor = this.findFirstPlayer(forward);
            }

            round += forward ? 1 : -1;
            // Moving back from round 0 or forward past 3 lands on 3.
            if (round == -1 || round > 3) {
                round = 3;
            }
        }
    }

    private int findNextPlayer(boolean forward) {
        // Only player slots below playerCount are searched, and only active ones. Computer slots
        // never get the cursor.
        if (cursor == -1) {
            return -1;
        } else {
            int slot;
            if (forward) {
                for (slot = cursor + 1; slot < playerCount; ++slot) {
                    if ((revealMask >>> slot & 1) != 0) {
                        return slot;
                    }
                }
            } else {
                for (slot = cursor - 1; slot >= 0; --slot) {
                    if ((revealMask >>> slot & 1) != 0) {
                        return slot;
                    }
                }
            }

            return -1;
        }
    }

    private int findFirstPlayer(boolean forward) {
        // First active player from the start, or from the end when not forward. It is -1 when no
        // player is active.
        int found = -1;
        int slot;
        if (forward) {
            for (slot = 0; slot < playerCount; ++slot) {
                if ((revealMask >>> slot & 1) != 0) {
                    found = slot;
                    break;
                }
            }

            if (slot == playerCount) {
                return -1;
            }
        } else {
            for (slot = playerCount - 1; slot >= 0; --slot) {
                if ((revealMask >>> slot & 1) != 0) {
                    found = slot;
                    break;
                }
            }

            if (slot < 0) {
                return -1;
            }
        }

        return found;
    }

    private int stepMode(boolean forward) {
        // Outside hard mode there is no next event. In hard mode modes run 0 to 3, and stepping
        // past either end gives -1.
        if (this.mode == -1 || !hardMode) {
            return -1;
        } else {
            int next = forward ? this.mode + 1 : this.mode - 1;
            return next >= 0 && next < 4 ? next : -1;
        }
    }

    public static void resetImages() {
        // Replaces the whole cache so all cached images can be collected, then asks for a
        // collection.
        imageCache = new Image[56];
        System.gc();
    }

    private void releaseScreens() {
        // Frees the menu and its images just before a sub-screen is built, as paint does in phase
        // 1.
        this.scene = null;
        this.listWidget = null;
        Banner.releaseImages();
        resetImages();
    }

    public static Sprite loadSprite(short id) {
        // The id is also the cache index. The two numbers are passed to Sprite with the image, and
        // an id not listed gives null.
        switch (id) {
            case 0:
                return new Sprite(loadImage(id, "/O18.png"), 92, 143);
            case 1:
                return new Sprite(loadImage(id, "/B3.png"), 20, 141);
            case 2:
                return new Sprite(loadImage(id, "/O20.png"), 59, 79);
            case 3:
                return new Sprite(loadImage(id, "/O22.png"), 143, 23);
            case 4:
                return new Sprite(loadImage(id, "/O1.png"), 87, 84);
            case 5:
                return new Sprite(loadImage(id, "/O16.png"), 11, 101);
            case 6:
                return new Sprite(loadImage(id, "/O13.png"), 20, 50);
            case 7:
                return new Sprite(loadImage(id, "/O15.png"), 31, 45);
            case 8:
                return new Sprite(loadImage(id, "/S5.png"), 49, 86);
            case 9:
                return new Sprite(loadImage(id, "/O24.png"), 10, 33);
            case 10:
                return new Sprite(loadImage(id, "/O21.png"), 176, 128);
            case 11:
                return new Sprite(loadImage(id, "/S4.png"), 82, 53);
            case 12:
                return new Sprite(loadImage(id, "/O25.png"), 6, 6);
            case 13:
                return new Sprite(loadImage(id, "/O26.png"), 7, 5);
            case 14:
                return new Sprite(loadImage(id, "/S3.png"), 51, 42);
            case 15:
                return new Sprite(loadImage(id, "/F3.png"), 13, 18);
            case 16:
                return new Sprite(loadImage(id, "/O19.png"), 10, 59);
            case 17:
                return new Sprite(loadImage(id, "/O17.png"), 8, 13);
            case 18:
                return new Sprite(loadImage(id, "/O12.png"), 8, 13);
            case 19:
                return new Sprite(loadImage(id, "/S12.png"), 59, 64);
            case 20:
                return new Sprite(loadImage(id, "/S13.png"), 27, 18);
            case 21:
                return new Sprite(loadImage(id, "/O23.png"), 176, 79);
            case 22:
                return new Sprite(loadImage(id, "/S8.png"), 24, 70);
            case 23:
                return new Sprite(loadImage(id, "/O28.png"), 90, 23);
            case 26:
                return new Sprite(loadImage(id, "/M3.png"), 176, 208);
            case 27:
                return new Sprite(loadImage(id, "/M2.png"), 24, 31);
            case 28:
                return new Sprite(loadImage(id, "/M35.png"), 171, 50);
            case 29:
                return new Sprite(loadImage(id, "/M1.png"), 176, 145);
            case 31:
                return new Sprite(loadImage(id, "/M10.png"), 33, 34);
            case 32:
                return new Sprite(loadImage(id, "/M11.png"), 33, 34);
            case 33:
                return new Sprite(loadImage(id, "/M9.png"), 33, 34);
            case 34:
                return new Sprite(loadImage(id, "/M12.png"), 33, 34);
            case 35:
                return new Sprite(loadImage(id, "/M16.png"), 32, 20);
            case 36:
                return new Sprite(loadImage(id, "/F2.png"), 13, 19);
            case 37:
                return new Sprite(loadImage(id, "/F5.png"), 13, 19);
            case 38:
                return new Sprite(loadImage(id, "/F4.png"), 13, 19);
            case 43:
                return new Sprite(loadImage(id, "/M29.png"), 7, 7);
            case 44:
                return new Sprite(loadImage(id, "/M30.png"), 8, 16);
            case 45:
                return new Sprite(loadImage(id, "/O43.png"), 16, 16);
            case 46:
                return new Sprite(loadImage(id, "/O45.png"), 56, 146);
            case 47:
                return new Sprite(loadImage(id, "/O44.png"), 51, 49);
            case 48:
                return new Sprite(loadImage(id, "/S14.png"), 26, 25);
            case 49:
                return new Sprite(loadImage(id, "/S15.png"), 26, 25);
            case 50:
                return new Sprite(loadImage(id, "/S16.png"), 26, 25);
            case 51:
                return new Sprite(loadImage(id, "/M25.png"), 33, 34);
            case 52:
                return new Sprite(loadImage(id, "/M27.png"), 33, 34);
            case 53:
                return new Sprite(loadImage(id, "/M26.png"), 33, 34);
            case 54:
                return new Sprite(loadImage(id, "/M28.png"), 33, 34);
            default:
                return null;
        }
    }

    public static Image loadImage(short index, String path) {
        // Each index is loaded once. If loading fails the entry stays null and null is returned,
        // so the next call tries again.
        if (imageCache[index] == null) {
            try {
                imageCache[index] = Image.createImage(path);
            } catch (IOException e) {
            }
        }

        return imageCache[index];
    }

    /**
     * Fills saveBuffer, and also writes it to the record store when persist is set. The layout is:
     * stage (4 bytes), entry 27 (15), entries 28 and 29 interleaved byte by byte (26). The rest
     * is: two flags, screenState, 8 × (card id, score, ranks), the two masks and playerCount (159
     * bytes so far), 10 name bytes per player, four ints and one flag. With 4 players that is
     * exactly 216. With recordsOnly only the first 45 bytes change and the rest keeps its previous
     * contents. loadState must read in the same order.
     */
    private void saveState(boolean persist, boolean recordsOnly) {
        // Writing starts at 0 each time, so every save lays the fields out from the start of the
        // buffer.
        this.saveOffset = 0;
        this.writeInt(stage);

        int index;
        for (index = 0; index < 15; ++index) {
            this.saveBuffer[this.saveOffset++] = GameCanvas.screenBuffer[resourceOffset(27) + index];
        }

        // Event tables 28 and 29 are stored one byte each in turn, 13 bytes of each.
        for (index = 0; index < 13; ++index) {
            this.saveBuffer[this.saveOffset++] = GameCanvas.screenBuffer[resourceOffset(28) + index];
            this.saveBuffer[this.saveOffset++] = GameCanvas.screenBuffer[resourceOffset(29) + index];
        }

        // recordsOnly stops after the records and keeps the rest of the buffer as it was.
        if (!recordsOnly) {
            this.saveBuffer[this.saveOffset++] = (byte) (this.canContinue ? 1 : 0);
            this.saveBuffer[this.saveOffset++] = (byte) (soundOn ? 1 : 0);
            this.writeInt(this.screenState);

            for (index = 0; index < 8; ++index) {
                this.writeInt(cardIds[index]);
                this.writeInt(this.cardScores[index]);
                this.writeInt(this.cardRanks[index]);
            }

            this.writeInt(revealMask);
            this.writeInt(this.savedMask);
            this.writeInt(playerCount);

            // Names are read 11 bytes apart starting at entry 13, the same entries playerTextId
            // addresses per slot.
            for (index = 0; index < playerCount; ++index) {
                for (int charIndex = 0; charIndex < 10; ++charIndex) {
                    this.saveBuffer[this.saveOffset++] = GameCanvas.screenBuffer[resourceOffset(PLAYER_NAME_BASE) + 11 * index + charIndex];
                }
            }

            this.writeInt(cursor);
            this.writeInt(this.mode);
            this.writeInt(round);
            this.writeInt(packedPairs);
            this.saveBuffer[this.saveOffset++] = (byte) (this.pendingReveal ? 1 : 0);
        }

        // The store is deleted and created again with a single record, so the data is record 1,
        // the id loadState reads. Errors are ignored, and the save then does not reach the store.
        if (persist) {
            try {
                RecordStore.deleteRecordStore("IndoorGames");
            } catch (RecordStoreNotFoundException e) {
            } catch (Exception e) {
            }

            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("IndoorGames", true);
                store.addRecord(this.saveBuffer, 0, 216);
            } catch (RecordStoreFullException e) {
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                } catch (Exception e) {
                }
            }
        }
    }

    private void writeInt(int value) {
        // Little-endian: 0x01020304 is written as bytes 4, 3, 2, 1, the order readInt reads.
        this.saveBuffer[this.saveOffset++] = (byte) (value & 255);
        this.saveBuffer[this.saveOffset++] = (byte) (value >> 8 & 255);
        this.saveBuffer[this.saveOffset++] = (byte) (value >> 16 & 255);
        this.saveBuffer[this.saveOffset++] = (byte) (value >> 24 & 255);
    }

    private boolean loadState(boolean fromStore) {
        // Reads record 1 into saveBuffer. A missing store returns false with nothing changed.
        // Other errors delete the store, and the buffer is then read as it is.
        if (fromStore) {
            RecordStore store = null;

            try {
                try {
                    store = RecordStore.openRecordStore("IndoorGames", false);
                    store.getRecord(1, this.saveBuffer, 0);
                } finally {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                }
            } catch (RecordStoreNotFoundException e) {
                return false;
            } catch (RecordStoreFullException e) {
            } catch (Exception e) {
                try {
                    RecordStore.deleteRecordStore("IndoorGames");
                } catch (RecordStoreException e1) {
                }
            }
        }

        this.saveOffset = 0;
        // Parses the buffer in saveState's order. Every field is read, including those a
        // recordsOnly save left unchanged.
        stage = (short) this.readInt();

        int index;
        for (index = 0; index < 15; ++index) {
            GameCanvas.screenBuffer[resourceOffset(27) + index] = this.saveBuffer[this.saveOffset++];
        }

        for (index = 0; index < 13; ++index) {
            GameCanvas.screenBuffer[resourceOffset(28) + index] = this.saveBuffer[this.saveOffset++];
            GameCanvas.screenBuffer[resourceOffset(29) + index] = this.saveBuffer[this.saveOffset++];
        }

        this.canContinue = this.saveBuffer[this.saveOffset++] == 1;
        soundOn = this.saveBuffer[this.saveOffset++] == 1;
        this.screenState = (short) this.readInt();

        for (index = 0; index < 8; ++index) {
            cardIds[index] = this.readInt();
            this.cardScores[index] = this.readInt();
            this.cardRanks[index] = this.readInt();
        }

        revealMask = this.readInt();
        this.savedMask = this.readInt();
        playerCount = this.readInt();

        // Names are read for the playerCount just loaded, matching how many saveState wrote.
        for (index = 0; index < playerCount; ++index) {
            for (int charIndex = 0; charIndex < 10; ++charIndex) {
                GameCanvas.screenBuffer[resourceOffset(PLAYER_NAME_BASE) + 11 * index + charIndex] = this.saveBuffer[this.saveOffset++];
            }
        }

        cursor = this.readInt();
        this.mode = this.readInt();
        round = this.readInt();
        packedPairs = this.readInt();
        this.pendingReveal = this.saveBuffer[this.saveOffset++] == 1;
        return true;
    }

    private int readInt() {
        // Joins four bytes, low byte first, into an int, so bytes 4, 3, 2, 1 give 0x01020304.
        int value = (((this.saveBuffer[this.saveOffset + 3] & 255) << 8 | this.saveBuffer[this.saveOffset + 2] & 255) << 8 | this.saveBuffer[this.saveOffset + 1] & 255) << 8 | this.saveBuffer[this.saveOffset] & 255;
        this.saveOffset += 4;
        return value;
    }

    /**
     * Builds a message panel for other screens: a header box at one fifth of the height with text
     * 117, and a box from two fifths with textId wrapped inside it.
     */
    public static Banner buildMessagePanel(int textId) {
        Banner panel = new Banner();
        panel.clear();
        Banner element = new Banner();
        // On a 208-pixel screen the header is centred on row 41, and the body box starts at 81 and
        // is 86 pixels tall.
        element.set(0, screenHeight / 5 - TextRenderer.glyphHeight(0) / 2, screenWidth, TextRenderer.glyphHeight(0), 0, 0, 64);
        panel.add(element);
        element = new Banner();
        TextRenderer.setFont(0);
        element.set(117, 0, -1, screenHeight / 5 - TextRenderer.glyphHeight(0) / 2);
        element.setPosition(0, screenWidth);
        panel.add(element);
        element = new Banner();
        element.set(0, screenHeight * 2 / 5 - 2, screenWidth, screenHeight * 2 / 5 + 3, 0, 0, 64);
        panel.add(element);
        int padding = 4;
        element = new Banner();
        element.set(textId, 2, 5, screenHeight * 2 / 5 + padding, screenWidth - 10, screenHeight * 2 / 5 - 8);
        panel.add(element);
        return panel;
    }

    public static Banner buildTitlePanel() {
        // Builds a title panel: a box of one line height, and text 118 centred on the screen.
        Banner panel = new Banner();
        panel.clear();
        Banner element = new Banner();
        element.set(0, 0, screenWidth, TextRenderer.glyphHeight(0), 0, 0, 64);
        element.moveTo(0, screenHeight);
        panel.add(element);
        element = new Banner();
        TextRenderer.setFont(0);
        element.set(118, 0, -1, -1);
        element.setPosition(0, screenWidth);
        element.moveTo(0, screenHeight);
        panel.add(element);
        return panel;
    }

    public static int currentFlag() {
        // Flag of the current player, for sub-screens.
        return cardIds[cursor];
    }

    public static int opponentFlag() {
        // Flag of the cursor's opponent, found by findPartnerIndex with the current round, mode
        // and mask.
        return cardIds[findPartnerIndex()];
    }

    public static void playSound(int soundId) {
        // Effects play only while sound is enabled.
        if (SoundManager.enabled) {
            SoundManager.play(soundId, 0);
        }
    }

    public static void controlMusic(int slot) {
        // -1 releases every sound, any other value only that slot. update calls it with -1
        // whenever a sub-screen starts or ends.
        if (slot == -1) {
            SoundManager.releaseAll();
        } else {
            SoundManager.releaseSlot(slot);
        }
    }
}
