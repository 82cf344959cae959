/*
 * Drives the one shared MIDlet through the Game helpers and checks the menu jobs and the
 * tournament rules behind them. Each keyed test first calls Game.start, passes the title and
 * splash, picks a list entry and then steps from screen to screen with confirm and back, waiting
 * on screen numbers. The rules tests build a separate MemoryMatchCanvas, set its private fields by
 * reflection and call its private rules directly. Tests share the MIDlet, the static screenBuffer,
 * MemoryMatchCanvas's static fields and the in-memory record store, so each keyed test must
 * restart the menus before it presses anything.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

import fensaro.OlympicsIndoor;

/**
 * The menu jobs driven by keys from the start, then the tournament rules they rest on, called on
 * a menu of their own.
 */
public class MenuJobsTest {
    /**
     * Marks a slot of cardScores that has no result yet, as the asserts on unplayed slots read it.
     */
    private static final int MIN = Integer.MIN_VALUE;

    @AfterClass
    public static void forgetSavedGame() throws Exception {
        // The memory record store lives as long as the JVM: later classes start without a save.
        try {
            // A run that never saved has no store, so RecordStoreNotFoundException is swallowed.
            RecordStore.deleteRecordStore("IndoorGames");
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
        }
    }

    @Test
    public void tournamentOfTwoPlayersPlaysTableTennisIntoResultsAndMedals() {
        // Leaves the menus on screen 4 with entry 0 taken on the language list of screen 3.
        settings();
        newTournament(2);
        String first = enterPlayer(0);
        String second = enterPlayer(1);
        assertNotEquals(first, second);
        // Screen 11 comes only once both players have a name and a flag.
        Game.waitForScreen(11);
        to(Game.CONFIRM, 12);
        playTableTennis(11, 0);
        int[] scores = (int[]) Game.field("cardScores");
        // A table tennis result packs the slot's own points in the high 16 bits and the opponent's
        // in the low ones, so 11 to 0 is 11 << 16.
        assertEquals(11 << 16, scores[0]);
        // The partner of player 1 is slot 4, given the mirrored result.
        assertEquals(11, scores[4]);
        to(Game.CONFIRM, 12);
        playTableTennis(9, 11);
        // The second player lost 9 to 11, which packs as 0x9000B.
        assertEquals(9 << 16 | 11, scores[1]);
        // Both player matches fill in the computer matches too, so no slot is still MIN.
        for (int slot = 0; slot < 8; slot++) {
            assertNotEquals("result of slot " + slot, MIN, scores[slot]);
        }
        int[] ranks = (int[]) Game.field("cardRanks");
        // A rank word counts gold from bit 16, silver in bits 8 to 15 and bronze in bits 0 to 7,
        // so 0x010000 is one gold.
        assertEquals("gold for 11 - 0", 0x010000, ranks[0]);
        assertEquals(0, ranks[1]);
        // The counts are small, so adding the words gives per-medal totals without a carry between
        // the bytes.
        int sum = 0;
        for (int slot = 0; slot < 8; slot++) {
            sum += ranks[slot];
        }
        // Computers with equal results share a place, so silver may be shared and bronze left out.
        assertEquals("one gold", 1, sum >> 16);
        // Silver and bronze together number at least two, whether silver is shared or bronze is
        // given.
        assertTrue(Integer.toHexString(sum), (sum >> 8 & 0xff) + (sum & 0xff) >= 2);
        to(Game.CONFIRM, 17);
    }

    @Test
    public void tournamentSavedAfterAQuarterFinalIsContinuedAfterARestart() {
        settings();
        newTournament(1);
        String name = enterPlayer(0);
        Game.waitForScreen(11);
        to(Game.CONFIRM, 12);
        playTableTennis(11, 3);
        // pendingPhase back at 0 with skipRedraw set is taken as the save having finished.
        Game.waitFor("the save", () -> ((Integer) Game.field("pendingPhase")) == 0 && ((Boolean) Game.field("skipRedraw")));
        // revealMask holds one bit for each slot still in the bracket.
        int mask = (Integer) stat("revealMask");
        assertEquals("four winners left", 4, Integer.bitCount(mask));
        assertTrue("the player won", (mask & 1) != 0);
        // The arrays are copied because the restart below reloads the same canvas state.
        int[] saved = ((int[]) Game.field("cardScores")).clone();
        int[] flags = ((int[]) stat("cardIds")).clone();
        // Overwriting the name's first byte makes the later name check prove the name came back
        // from the store.
        GameCanvas.screenBuffer[MemoryMatchCanvas.resourceOffset(13)] = 124;

        settings();
        select(1);
        // Screen 6 appears because a save exists, and its entry 0 continues the save.
        to(Game.CONFIRM, 6);
        assertEquals("offers to continue", 0, list().getIndex());
        to(Game.CONFIRM, 12);
        assertEquals(name, text(13));
        assertEquals(1, ((Integer) stat("playerCount")).intValue());
        assertTrue(Arrays.equals(flags, (int[]) stat("cardIds")));
        assertTrue(Arrays.equals(saved, (int[]) Game.field("cardScores")));
        assertEquals(mask, ((Integer) stat("revealMask")).intValue());
        // Round 1 follows the saved quarter-final round 0.
        assertEquals("semi-final next", 1, ((Integer) stat("round")).intValue());
    }

    @Test
    public void recordsTableShowsTheRecordsAndMedals() {
        settings();
        byte[] buffer = GameCanvas.screenBuffer;
        int medals = MemoryMatchCanvas.resourceOffset(27);
        // Gold 2 goes at +1, and silver 1 and bronze 3 go as the high and low bytes of the short
        // at +3, the layout checkRecord is shown to write below.
        buffer[medals] = 3;
        TextRenderer.writeShort(buffer, medals + 1, (short) 2);
        TextRenderer.writeShort(buffer, medals + 3, (short) 0x0103);
        int lifting = MemoryMatchCanvas.resourceOffset(28);
        // The lifting and diving records are shorts one byte past their resource start; the table
        // shows them as texts 19 and 20.
        TextRenderer.writeShort(buffer, lifting + 1, (short) 271);
        int diving = MemoryMatchCanvas.resourceOffset(29);
        TextRenderer.writeShort(buffer, diving + 1, (short) 4100);
        select(2);
        to(Game.CONFIRM, 5);
        assertEquals("271", text(19));
        assertEquals("4100", text(20));
        int counts = MemoryMatchCanvas.resourceOffset(26);
        // The three medal counts are shown three bytes apart: gold, then silver, then bronze.
        assertEquals("2", Game.text(counts));
        assertEquals("1", Game.text(counts + 3));
        assertEquals("3", Game.text(counts + 6));
        // Back returns to the main list with the cursor still on the records entry.
        to(Game.BACK, 4);
        assertEquals(2, list().getIndex());
    }

    @Test
    public void soundItemTurnsSoundOffAndOnAgain() {
        settings();
        select(3);
        assertTrue(MemoryMatchCanvas.soundOn);
        // The music's player is looked up by this id in SoundManager.midiPlayers.
        int music = (Integer) Game.field("musicId");
        Game.press(Game.CONFIRM);
        Game.waitFor("sound off", () -> !MemoryMatchCanvas.soundOn);
        assertFalse(SoundManager.enabled);
        // Turning sound off stops the playing music, not just later sounds.
        assertNotEquals(Player.STARTED, player(music).getState());
        assertEquals(3, list().getIndex());
        Game.press(Game.CONFIRM);
        Game.waitFor("sound on", () -> MemoryMatchCanvas.soundOn);
        assertTrue(SoundManager.enabled);
        assertEquals(Player.STARTED, player(music).getState());
        // Toggling sound keeps the menus on screen 4.
        assertEquals(4, Game.screen());
    }

    @Test
    public void hidingTheGameStopsItsMusicAndFramesUntilItIsShownAgain() {
        settings();
        int music = (Integer) Game.field("musicId");
        assertEquals(Player.STARTED, player(music).getState());
        // Hiding the canvas alone, with no key pressed, must stop the music.
        shown(false);
        assertNotEquals(Player.STARTED, player(music).getState());
        shown(true);
        assertEquals(Player.STARTED, player(music).getState());
    }

    @Test
    public void helpScrollsItsTextAndAboutFollows() {
        settings();
        select(4);
        // Entry 4 leads to screen 18, and confirming there opens screen 19, whose text the DOWN
        // key scrolls.
        to(Game.CONFIRM, 18);
        to(Game.CONFIRM, 19);
        // Waits for a frame to draw the text before the first shot.
        Game.pause(100);
        int[] before = Game.shot();
        Game.press(Game.DOWN);
        Game.pause(100);
        assertFalse("the text moved up", Arrays.equals(before, Game.shot()));
        to(Game.BACK, 18);
        // The byte before resource 145 must be 0 again once the help text is left.
        assertEquals("rules texts apart again", 0, GameCanvas.screenBuffer[MemoryMatchCanvas.resourceOffset(145) - 1]);
        select(1);
        // Entry 1 of screen 18 opens screen 20, and back returns to 18.
        to(Game.CONFIRM, 20);
        to(Game.BACK, 18);
    }

    @Test
    public void exitAsksThenEndsTheMidletKeepingTheLanguage() {
        Game.start();
        skipTitles();
        // Chooses language entry 2 so that its return after the restart can be checked.
        select(2);
        to(Game.CONFIRM, 4);
        select(5);
        // Entry 5 asks first on screen 2, and back cancels to the list with the cursor still on
        // exit.
        to(Game.CONFIRM, 2);
        to(Game.BACK, 4);
        assertEquals(5, list().getIndex());
        to(Game.CONFIRM, 2);
        MemoryMatchCanvas menu = Game.menu();
        // Frames stop calling update, so this menu's last update is the one called here: the
        // MIDlet, shared by every test, stays alive.
        OlympicsIndoor.game.setFocusState(true, true);
        try {
            // The exit flag is set by the key handling, so the confirm is pressed again until it
            // shows.
            pressUntil(Game.CONFIRM, () -> (Boolean) get(menu, "exitRequested"));
            assertTrue((Boolean) get(menu, "exitRequested"));
            // update returning false is what tells the MIDlet to end.
            assertFalse("the MIDlet is to end", menu.update());
            Game.start();
        } finally {
            // Restores the focus state even when an assert fails, so later tests still get frames.
            OlympicsIndoor.game.setFocusState(false, true);
        }
        skipTitles();
        assertEquals("the language chosen before", 2, list().getIndex());
        // Leaves entry 0 chosen, as the other tests choose.
        select(0);
    }

    @Test
    public void pairingAndBracket() {
        MemoryMatchCanvas rules = rules();
        set(rules, "hardMode", true);
        // Several players: slots 0..3 face 4..7.
        set(rules, "playerCount", 2);
        set(rules, "round", 2);
        set(rules, "cursor", 1);
        // With several players, slot 1 faces slot 1 + 4 = 5.
        assertEquals(5, call(rules, "findPartnerIndex"));
        // One player, early rounds: the next slot still in the bracket.
        set(rules, "playerCount", 1);
        set(rules, "round", 1);
        set(rules, "cursor", 0);
        set(rules, "revealMask", 0xA5);
        // 0xA5 keeps slots 0, 2, 5 and 7, so the next slot after 0 still in the bracket is 2.
        assertEquals(2, call(rules, "findPartnerIndex"));
        // One player, last round: the final from bytes 3 and 2, the bronze match from 1 and 0.
        set(rules, "round", 2);
        set(rules, "packedPairs", 0x00050207);
        // 0x00050207 puts the final as slots 0 and 5 in bytes 3 and 2, so slot 0 meets 5.
        assertEquals(5, call(rules, "findPartnerIndex"));
        set(rules, "packedPairs", 0x02050007);
        // Here the final is 2 against 5 and the bronze match 0 against 7, so slot 0 meets 7.
        assertEquals(7, call(rules, "findPartnerIndex"));

        // Quarter-finals: losers leave the bracket; semi-finals: winners first in packedPairs.
        set(rules, "mode", 0);
        int[] scores = (int[]) get(rules, "cardScores");
        // Quarter-finals pair neighbouring slots; the winners of 0-1, 2-3, 4-5 and 6-7 are slots
        // 0, 3, 4 and 7.
        int[] quarter = {11 << 16 | 4, 4 << 16 | 11, 3 << 16 | 11, 11 << 16 | 3, 11 << 16 | 9, 9 << 16 | 11, 8 << 16 | 11, 11 << 16 | 8};
        System.arraycopy(quarter, 0, scores, 0, 8);
        set(rules, "round", 0);
        set(rules, "revealMask", 0xFF);
        call(rules, "buildBracket", true, 20);
        assertEquals(1 << 0 | 1 << 3 | 1 << 4 | 1 << 7, get(rules, "revealMask"));
        // Slot 0 losing 5 to 11 and slot 4 winning 11 to 2 give the final 3 against 4 in the top
        // bytes and the bronze match 0 against 7 below.
        scores[0] = 5 << 16 | 11;
        scores[4] = 11 << 16 | 2;
        set(rules, "round", 1);
        call(rules, "buildBracket", true, 20);
        assertEquals(3 << 24 | 4 << 16 | 0 << 8 | 7, get(rules, "packedPairs"));

        // The computer slots take every flag the players left, each once.
        set(rules, "playerCount", 2);
        int[] flags = (int[]) get(rules, "cardIds");
        // The two players hold flags 7 and 3, so the six computers must get 0, 1, 2, 4, 5 and 6 in
        // some order.
        flags[0] = 7;
        flags[1] = 3;
        call(rules, "assignComputerFlags");
        int[] computers = Arrays.copyOfRange(flags, 2, 8);
        Arrays.sort(computers);
        assertTrue(Arrays.toString(flags), Arrays.equals(new int[] {0, 1, 2, 4, 5, 6}, computers));
    }

    @Test
    public void computerResults() {
        MemoryMatchCanvas rules = rules();
        int[] scores = (int[]) get(rules, "cardScores");
        int[] flags = (int[]) get(rules, "cardIds");
        for (int slot = 0; slot < 8; slot++) {
            // Slot 7 holds flag 0, the flag with the higher lower bound.
            flags[slot] = 7 - slot;
        }
        set(rules, "hardMode", true);
        set(rules, "revealMask", 0xFF);
        set(rules, "playerCount", 2);
        set(rules, "round", 2);
        // The same setup is checked twenty times, so the range asserts hold over many calls.
        for (int run = 0; run < 20; run++) {
            // Diving, two players: each player's turn adds half the computer results, one round
            // on from the start adds 1066.
            set(rules, "mode", 3);
            set(rules, "startRound", 1);
            for (int player = 0; player < 2; player++) {
                set(rules, "cursor", player);
                scores[player] = 3000;
                call(rules, "simulateResults");
                int given = 0;
                for (int slot = 2; slot < 8; slot++) {
                    if (scores[slot] != MIN) {
                        given++;
                        // A flag-0 slot must land between 2568 + 1066 = 3634 and 2966 + 1066 =
                        // 4032; any other flag between 3234 and 4032.
                        int low = flags[slot] == 0 ? 2568 : 2168;
                        assertTrue(slot + ": " + scores[slot], scores[slot] >= low + 1066 && scores[slot] <= 2966 + 1066);
                    }
                }
                // Three computer slots get a result per player turn: 3 after the first, 6 after
                // the second.
                assertEquals(3 * (player + 1), given);
            }
            // Table tennis, two players: computer pairs 2-6 and 3-7 get mirrored scores that one
            // side wins with 11.
            set(rules, "mode", 0);
            set(rules, "startRound", 2);
            for (int player = 0; player < 2; player++) {
                set(rules, "cursor", player);
                scores[player] = 11 << 16 | 5;
                call(rules, "simulateResults");
                // Slot 3's pair is filled only on the second player's turn.
                assertEquals("pair 3-7 after player 2", player == 0, scores[3] == MIN);
            }
            for (int slot = 2; slot < 4; slot++) {
                int score = scores[slot];
                // Swapping the halves mirrors a result: 0x000B0007 in slot 2 means 0x0007000B in
                // slot 6.
                assertEquals(score << 16 | score >>> 16, scores[slot + 4]);
                // Exactly one side of each computer match reaches 11.
                assertTrue(Integer.toHexString(score), (score >>> 16 == 11) != ((score & 0xffff) == 11));
            }
            // One player in the quarter-finals: every match is played, the player's one mirrored.
            set(rules, "playerCount", 1);
            set(rules, "round", 0);
            set(rules, "startRound", 0);
            set(rules, "cursor", 0);
            scores[0] = 11 << 16 | 7;
            call(rules, "simulateResults");
            // The player's 11 to 7 in slot 0 is mirrored into the opponent in slot 1.
            assertEquals(7 << 16 | 11, scores[1]);
            for (int slot = 2; slot < 8; slot += 2) {
                assertEquals(scores[slot] << 16 | scores[slot] >>> 16, scores[slot + 1]);
            }
            set(rules, "playerCount", 2);
            set(rules, "round", 2);
        }
    }

    @Test
    public void rankingAndMedalCounting() {
        MemoryMatchCanvas rules = rules();
        int[] ranks = (int[]) get(rules, "cardRanks");
        ranks[0] = 0x00020103;
        // The second argument picks the medal: 1 adds a silver, 0 a gold.
        call(rules, "bumpRank", 0, 1);
        assertEquals(0x00020203, ranks[0]);
        call(rules, "bumpRank", 0, 0);
        assertEquals(0x00030203, ranks[0]);
        // Gold 3, silver 2, bronze 1 in the top byte, the counts below.
        assertEquals(0x0B020103, call(rules, "scoreOf", 0x00020103));
        ranks[0] = 0;
        ranks[1] = 0x000200;
        ranks[2] = 0x010000;
        ranks[3] = 0x000101;
        ranks[7] = 0x000001;
        int[] order = Arrays.copyOf((int[]) call(rules, "sortedByRank"), 4);
        // scoreOf weighs slot 1 at 4, slots 2 and 3 at 3 and slot 7 at 1; slot 2 comes before 3 by
        // its gold in the lower bits.
        assertTrue(Arrays.toString(order), Arrays.equals(new int[] {1, 2, 3, 7}, order));

        // The medal record goes to more weighted medals, a computer under entry 30's name.
        int record = MemoryMatchCanvas.resourceOffset(27);
        // Two silver weigh 2 + 2 = 4, and that must not take the record.
        assertFalse("gold and bronze equal two silver", (Boolean) call(rules, "checkRecord", 1, true));
        ranks[4] = 0x010100;
        // One gold and one silver weigh 5 and take the record, writing gold 1 and then silver and
        // bronze 0x0100.
        assertTrue((Boolean) call(rules, "checkRecord", 4, true));
        assertEquals(1, TextRenderer.readShort(GameCanvas.screenBuffer, record + 1));
        assertEquals(0x0100, TextRenderer.readShort(GameCanvas.screenBuffer, record + 3));
        // Only the prefix is compared, since the stored text may run past entry 30's length.
        assertEquals(text(30), Game.text(record + 5).substring(0, text(30).length()));

        // Final round board, no player left to play: equal scores share a medal.
        Arrays.fill(ranks, 0);
        int[] scores = (int[]) get(rules, "cardScores");
        int[] final4 = {900, 900, 850, 800, MIN, MIN, MIN, MIN};
        System.arraycopy(final4, 0, scores, 0, 8);
        set(rules, "hardMode", true);
        set(rules, "mode", 3);
        set(rules, "playerCount", 1);
        set(rules, "cursor", -1);
        set(rules, "round", 2);
        set(rules, "revealMask", 0x0F);
        // 900 and 900 share gold, 850 then gets silver, and the fourth slot gets no medal.
        call(rules, "buildResultTable", true, 20);
        assertTrue(Arrays.toString(ranks), Arrays.equals(new int[] {0x010000, 0x010000, 0x000100, 0, 0, 0, 0, 0}, ranks));
        // With false the table is only shown, so no medal is added a second time.
        call(rules, "buildResultTable", false, 20);
        assertEquals("shown again, counted once", 0x010000, ranks[0]);

        // Qualification: the four best go on, nobody gets a medal.
        int[] qualification = {500, 800, 300, 700, 100, 600, 200, 400};
        System.arraycopy(qualification, 0, scores, 0, 8);
        Arrays.fill(ranks, 0);
        set(rules, "round", 1);
        set(rules, "revealMask", 0xFF);
        // The four best, 800, 700, 600 and 500, are in slots 1, 3, 5 and 0.
        call(rules, "buildResultTable", true, 20);
        assertEquals(1 << 1 | 1 << 3 | 1 << 5 | 1 << 0, get(rules, "revealMask"));
        assertTrue(Arrays.equals(new int[8], ranks));
    }

    /** A menu of its own for the rules, made once the running one is past the splash. */
    private static MemoryMatchCanvas rules() {
        // The running menu is left on the language list so its frames don't change the shared
        // statics under the tests.
        Game.start();
        skipTitles();
        select(0);
        // The new canvas is not passed to queueScreen, unlike in Game.start.
        return new MemoryMatchCanvas();
    }

    private static Banner list() {
        return (Banner) Game.field("listWidget");
    }

    /**
     * Reads a static field of MemoryMatchCanvas, so no owner is given.
     */
    private static Object stat(String name) {
        return Game.get(null, MemoryMatchCanvas.class, name);
    }

    /**
     * getDeclaredField uses the owner's own class, so a field declared only in a superclass is not
     * found.
     */
    private static Object get(Object owner, String name) {
        return Game.get(owner, owner.getClass(), name);
    }

    private static void set(Object owner, String name, Object value) {
        Game.set(owner, owner.getClass(), name, value);
    }

    /** Calls the private rule of that name taking as many arguments. */
    private static Object call(MemoryMatchCanvas owner, String name, Object... args) {
        // Takes the first declared method with that name and arity; among same-arity overloads the
        // pick is unspecified, since getDeclaredMethods returns no fixed order.
        for (Method method : MemoryMatchCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                try {
                    // Boxed arguments are unboxed by invoke to the rule's primitive parameters.
                    return method.invoke(owner, args);
                } catch (InvocationTargetException e) {
                    // Reports the rule's own exception rather than the reflection wrapper.
                    throw new AssertionError(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // No declared method matches that name and argument count.
        throw new AssertionError(name);
    }

    private static String text(int id) {
        return Game.text(MemoryMatchCanvas.resourceOffset(id));
    }

    /** The device shows or hides the canvas; only a shown canvas runs the screen's frames. */
    private static void shown(boolean shown) {
        // Runs on the event thread, where the device delivers show and hide.
        Display.getDisplay(TextRenderer.getMidlet()).callSerially(() -> {
            if (shown) {
                OlympicsIndoor.game.showNotify();
            } else {
                OlympicsIndoor.game.hideNotify();
            }
        });
        // GameCanvas.flags reads 1 while shown and anything else while hidden.
        Game.waitFor(shown ? "shown" : "hidden",
                () -> shown == (1 == (Integer) Game.get(OlympicsIndoor.game, GameCanvas.class, "flags")));
    }

    private static Player player(int id) {
        // midiPlayers is a static array, indexed by the sound id.
        return (Player) ((Object[]) Game.get(null, SoundManager.class, "midiPlayers"))[id];
    }

    /** Presses key and waits until done holds. */
    private static void pressUntil(int key, Game.Condition done) {
        Game.press(key);
        Game.waitFor("key " + key, done);
    }

    private static void to(int key, int screen) {
        int from = Game.screen();
        // Waits first for any change, so a screen passed on the way doesn't end the wait too
        // early.
        pressUntil(key, () -> Game.screen() != from);
        Game.waitForScreen(screen);
        // The frame that changed the screen clears the key buffer once its keys are read.
        Game.pause(50);
    }

    private static void select(int index) {
        // The direction is worked out again for each press, with at most eight presses; from 0 to
        // 3 that is three DOWN presses.
        for (int attempt = 0; attempt < 8 && list().getIndex() != index; attempt++) {
            int from = list().getIndex();
            Game.press(from < index ? Game.DOWN : Game.UP);
            Game.waitFor("the list", () -> list().getIndex() != from);
        }
        assertEquals(index, list().getIndex());
    }

    /** Title and splash each give way to the confirm key; the splash reads the store first. */
    private static void skipTitles() {
        to(Game.CONFIRM, 1);
        // lastTick stays -1 until the splash has read the store.
        Game.waitFor("the store read", () -> ((Long) Game.field("lastTick")) != -1L);
        to(Game.CONFIRM, 3);
    }

    private static void settings() {
        Game.start();
        skipTitles();
        select(0);
        to(Game.CONFIRM, 4);
    }

    private static void newTournament(int players) {
        select(1);
        pressUntil(Game.CONFIRM, () -> Game.screen() != 4);
        // Screen 6 appears only when a save exists; its entry 1 starts afresh on screen 7.
        if (Game.screen() == 6) {
            select(1);
            to(Game.CONFIRM, 7);
        }
        Game.waitForScreen(7);
        Game.pause(50);
        // The player-count list starts at one player, so entry players - 1 picks the count.
        select(players - 1);
        to(Game.CONFIRM, 8);
    }

    /** Types a name with the keypad (2 then 3), then takes the first free flag. */
    private static String enterPlayer(int slot) {
        Game.waitForScreen(8);
        Game.pause(50);
        // The characters '2' and '3' are the keypad key codes.
        Game.press('2', '3');
        String name = text(13 + slot);
        assertTrue(name.length() > 0);
        to(Game.CONFIRM, 9);
        // The next screen after taking a flag is either the next player's name or the board.
        pressUntil(Game.CONFIRM, () -> Game.screen() != 9);
        return name;
    }

    /** Starts the table tennis match, lets it end at mine to theirs, and waits for the board. */
    private static void playTableTennis(int mine, int theirs) {
        pressUntil(Game.CONFIRM, () -> Game.field("tableTennis") != null);
        Object match = Game.field("tableTennis");
        // The rally itself is not played: the score is set and the match ends by its own rules.
        set(match, "score1", mine);
        set(match, "score2", theirs);
        // State 4 is taken as the end of the match.
        Game.waitFor("the end of the match", () -> ((Short) get(match, "state")) == 4);
        // FIRE leaves the finished match for the results board, screen 15.
        pressUntil(Game.FIRE, () -> Game.screen() == 15);
        Game.waitForScreen(15);
    }
}
