/*
 * Drives the whole indoor-events program by keys and checks each event's rules by stepping its
 * screen object directly. Private reflection helpers read and write the events' private fields and
 * call their methods. Screen checks compare a screenshot with glyphs or sprite frames rendered
 * from the same text buffer and images, and look() must come before any textShown call, because
 * textShown renders from the copy that look() keeps in seen. The menu tests walk numbered menu
 * screens with go() and enter(). The rules tests build an ArcheryScreen, GameScene or
 * SequenceDuelScreen inside still() and alternate keys() batches with frame() calls, and every
 * test first reaches the settings through toSettings(), so tests can share one running program.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import fensaro.OlympicsIndoor;

/**
 * The three written events: table tennis (mode 0, ArcheryScreen), weightlifting (mode 1,
 * GameScene) and fencing (mode 2, SequenceDuelScreen).
 *
 * The first tests follow each event as a new player would: from the settings through single
 * event, one player, name, flag, event, rules and matchup into the event, played by keys to its
 * result on the results board, with a pause on the way; and out of each event again through the
 * pause panel. The table tennis and fencing games take about a minute each: the quickest result
 * their rules allow is mostly lost points, and every point waits on the events' own clocks (the
 * serve, the flight, two seconds of showing the point; the bout's lead-in of 2.75 seconds).
 *
 * The rules tests build their own event screens and step them frame by frame while the program
 * waits on its menu: they hold the canvas's lock, so its frame loop stands still and
 * GameCanvas.frameMillis is the frame time the test sets.
 */
public class EventsTest {

    // Key masks as GameCanvas hands them to the events.
    private static final int M_LEFT = 4;
    private static final int M_RIGHT = 8;
    /**
     * FIRE and CONFIRM are handed to the events alongside the digit keys; boutUnderWay sends both
     * to show that neither starts a bout.
     */
    private static final int M_FIRE = 65536;
    /**
     * Used as the "any key" at the end of the lifts and of a bout, to show that even the pause key
     * ends a finished event.
     */
    private static final int M_PAUSE = 4194304;
    private static final int M_CONFIRM = 2097152;

    /**
     * Mask of number key d is bit d + 4: digit(1) is 32, digit(5) is 512 and digit(9) is 8192.
     * Digits 0 to 9 take bits 4 to 13, clear of the left and right bits 2 and 3 and of the higher
     * FIRE, CONFIRM and PAUSE bits.
     */
    private static int digit(int d) {
        return 1 << (d + 4);
    }

    // ---------------------------------------------------------------- reflection

    private static Object of(Object owner, String name) {
        // Looks the field up on the owner's runtime class, so the events are always read through
        // their own concrete type.
        return Game.get(owner, owner.getClass(), name);
    }

    private static int num(Object owner, String name) {
        // Unboxing through Number reads short, byte and int fields alike as int. The serve test
        // stores state as a short, and it still reads back here as an int.
        return ((Number) of(owner, name)).intValue();
    }

    private static boolean flag(Object owner, String name) {
        // The cast throws ClassCastException if the field does not hold a Boolean, which surfaces
        // as a test error instead of a wrong reading.
        return (Boolean) of(owner, name);
    }

    private static void set(Object owner, String name, Object value) {
        // The value goes in boxed exactly as the caller wrote it; callers match the field's type
        // themselves, as the serve test does with (short) STANDBY.
        Game.set(owner, owner.getClass(), name, value);
    }

    private static Object call(Object owner, String name) {
        try {
            // Only no-argument methods declared on the runtime class itself are found this way;
            // update and isPlayerTurn are called through here.
            Method method = owner.getClass().getDeclaredMethod(name);
            // Lifts Java's access check so that non-public methods can be invoked from the test.
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (ReflectiveOperationException e) {
            // Every reflective failure, including an exception thrown inside the invoked method
            // (wrapped as InvocationTargetException), becomes an AssertionError, so callers need
            // not declare checked exceptions.
            throw new AssertionError(e);
        }
    }

    private static Object menuStatic(String name) {
        // A null owner stands for a static field of MemoryMatchCanvas, such as cardIds.
        return Game.get(null, MemoryMatchCanvas.class, name);
    }

    // ---------------------------------------------------------------- driving the program

    /** Presses and releases a key quickly, so that several fit in one flight of the ball. */
    private static void tap(int keyCode) {
        // Each tap takes about 30 ms in all. Releasing the key before returning makes the next tap
        // a fresh press rather than a key that is still held.
        Game.key(keyCode, true);
        Game.pause(15);
        Game.key(keyCode, false);
        Game.pause(15);
    }

    /** Presses key and waits until what holds. */
    private static void pressUntil(int key, String what, Game.Condition condition) {
        // Exactly one press is made before waiting, so the condition must be one that a single
        // press brings about.
        Game.press(key);
        Game.waitFor(what, condition);
    }

    /** Waits up to ms for what; false if it did not come. */
    private static boolean within(int ms, Game.Condition condition) {
        // Polls every 3 ms. A condition that already holds returns true at once; with ms 300, one
        // that never holds returns false a little after 300 ms.
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Game.pause(3);
        }
        return true;
    }

    /** On menu screen from, presses key until the menus show screen to. */
    private static void go(int key, int from, int to) {
        // Waiting for the from screen first makes sure the key lands on that screen and not on the
        // one before it.
        Game.waitForScreen(from);
        Game.pause(100);
        // The condition compares the screen number with to, so a press that is swallowed while the
        // menu changes is followed by another.
        pressUntil(key, "screen " + from + " to " + to, () -> Game.screen() == to);
        // The pause after arrival keeps this step apart from the press of the next go call.
        Game.pause(100);
    }

    /** Starts the program if it has not run yet and brings the menus to the settings. */
    private static void toSettings() {
        // With no game object there is nothing to bring back, so the program is started; otherwise
        // the program left behind by an earlier test is steered back to the settings.
        if (OlympicsIndoor.game == null) {
            Game.start();
        }
        // Screens below 3 are only waited out and never pressed; from screen 3 on, the loop below
        // steers by key.
        Game.waitFor("the language menu", () -> Game.screen() >= 3);
        // At most 12 attempts, each of which either quits a running event or presses one menu key.
        // The assert after the loop fails if the settings, screen 4, were not reached within them.
        for (int tries = 0; tries < 12 && Game.screen() != 4; tries++) {
            Object event = runningEvent();
            Game.pause(100);
            // The running event is looked up before the pause, and it decides which key path this
            // attempt takes.
            if (event != null) {
                // An event left running: out through its pause panel.
                Game.press(Game.BACK);
                // On the pause panel the first CONFIRM raises the quit question and the second
                // answers Yes, the same path that the pause-panel test walks and checks.
                Game.press(Game.CONFIRM);
                Game.press(Game.CONFIRM);
            } else {
                // Screen 3 moves forward with CONFIRM; any other screen steps back with BACK
                // toward the settings.
                Game.press(Game.screen() == 3 ? Game.CONFIRM : Game.BACK);
            }
            // 300 ms lets the pressed screen change before screen() is read again at the top of
            // the loop.
            Game.pause(300);
        }
        assertEquals("settings", 4, Game.screen());
    }

    private static Object runningEvent() {
        // The three event fields are checked in this order and the first non-null one is returned;
        // null means that no event is running.
        for (String name : new String[] {"tableTennis", "weightlifting", "fencing"}) {
            if (Game.field(name) != null) {
                return Game.field(name);
            }
        }
        return null;
    }

    /**
     * The path of a new player from the settings into an event: single event, one player, the
     * name "A" (key 2 once), the first flag, the event, its rules, its matchup and for
     * weightlifting the weight of the third lift.
     */
    private static Object enter(int mode, String eventField, int thirdWeight) {
        toSettings();
        // Brings the settings list up to its first item, the single event, one press at a time.
        // Each press waits for the index to fall by one, so a press is never lost or counted
        // twice.
        while (((Banner) Game.field("listWidget")).getIndex() > 0) {
            int next = ((Banner) Game.field("listWidget")).getIndex() - 1;
            pressUntil(Game.UP, "settings item " + next, () -> ((Banner) Game.field("listWidget")).getIndex() == next);
        }
        // Screen 4 is the settings; each go below confirms the current choice and lands on the
        // next numbered screen, with the name typed on screen 8 and the event chosen on screen 10.
        go(Game.CONFIRM, 4, 7);
        go(Game.CONFIRM, 7, 8);
        // A name kept from before is deleted with LEFT; key 2 once types A.
        int nameOffset = MemoryMatchCanvas.resourceOffset(13);
        while (GameCanvas.screenBuffer[nameOffset] != 0) {
            // The length is captured before each press, so the wait checks that this particular
            // press shortened the name.
            int length = Game.text(nameOffset).length();
            pressUntil(Game.LEFT, "a letter deleted", () -> Game.text(nameOffset).length() < length);
        }
        pressUntil('2', "a letter in the name", () -> GameCanvas.screenBuffer[nameOffset] != 0);
        assertEquals("A", Game.text(nameOffset));
        go(Game.CONFIRM, 8, 9);
        go(Game.CONFIRM, 9, 10);
        // mode counts DOWN presses from the first event: 0 stays on table tennis, 1 moves to
        // weightlifting and 2 to fencing. next is a fresh local so that the lambda captures an
        // effectively final value.
        for (int i = 0; i < mode; i++) {
            int next = i + 1;
            pressUntil(Game.DOWN, "event " + next,
                    () -> ((Banner) Game.field("listWidget")).getIndex() == next);
        }
        go(Game.CONFIRM, 10, 11);
        go(Game.CONFIRM, 11, 12);
        // Weightlifting takes one more screen, 13: a wheel for the weight of the third lift,
        // reached from the matchup.
        if (mode == 1) {
            go(Game.CONFIRM, 12, 13);
            Banner wheel = (Banner) Game.field("listWidget");
            assertEquals("the wheel starts at", 250, wheel.getChoice());
            // From 250 each UP raises the choice by one, so 270 takes 20 waited presses. The other
            // events pass 0 and the pause-panel test passes 250, neither of which needs a press.
            while (wheel.getChoice() < thirdWeight) {
                int next = wheel.getChoice() + 1;
                pressUntil(Game.UP, "weight " + next, () -> wheel.getChoice() == next);
            }
            // The wheel writes its weight as digits into text 34, and the shot must show it in
            // font 0.
            assertEquals(String.valueOf(thirdWeight), Game.text(MemoryMatchCanvas.resourceOffset(34)));
            assertTrue("the wheel shows the weight", textShown(look(), MemoryMatchCanvas.resourceOffset(34), 0));
        }
        Game.pause(100);
        // The event's field becomes non-null once the event has started, and that object is handed
        // back for the test to read.
        pressUntil(Game.CONFIRM, "the event", () -> Game.field(eventField) != null);
        return Game.field(eventField);
    }

    // ---------------------------------------------------------------- looking at the screen

    /** The text buffer as it was when the last look was taken. */
    private static byte[] seen;

    /**
     * What the canvas shows now, together with the texts it was drawn from: the events write
     * their clock and weights into the text buffer while they paint.
     */
    private static int[] look() {
        // The shot and the buffer copy are taken under the game's lock, the lock that painting
        // waits for, so both belong to the same painted frame.
        synchronized (OlympicsIndoor.game) {
            int[] shot = Game.shot();
            // clone makes a copy, so the text that textShown renders later is the text of this
            // shot even if the event rewrites the buffer meanwhile.
            seen = GameCanvas.screenBuffer.clone();
            return shot;
        }
    }

    /**
     * Offset of a text id in screenBuffer; used for the messages and the soft-key labels.
     */
    private static int id(int textId) {
        return MemoryMatchCanvas.resourceOffset(textId);
    }

    /**
     * True when the text at offset, drawn in font, appears anywhere on the shot: every pixel
     * its glyphs set on a black ground has that colour on the screen.
     */
    private static boolean textShown(int[] shot, int offset, int font) {
        int width;
        int height;
        int[] pixels;
        // Rendering runs under the game's lock because setFont changes the shared renderer's font,
        // which the painting frames also use.
        synchronized (OlympicsIndoor.game) {
            TextRenderer.setFont(font);
            // The 16 extra columns are spare space; the search below is bounded by the rightmost
            // set pixel, not by this width.
            width = TextRenderer.measure(seen, offset) + 16;
            height = TextRenderer.glyphHeight(font);
            Image image = Image.createImage(width, height);
            Graphics g = image.getGraphics();
            // A black ground means every pixel that is not black afterwards was set by a glyph.
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            TextRenderer.drawText(g, seen, offset, 0, 0, font, Graphics.TOP | Graphics.LEFT);
            pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        }
        // Collects the index of each non-black pixel of the rendering, ignoring alpha, along with
        // the rightmost column any of them reaches. Only these pixels are compared, so the gaps
        // between glyphs match whatever the screen shows.
        int count = 0;
        int[] points = new int[pixels.length];
        int right = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) != 0) {
                points[count++] = i;
                right = Math.max(right, i % width);
            }
        }
        // A rendering with ten or fewer set pixels could match almost anywhere, so it fails here
        // instead of passing by chance.
        assertTrue("text at " + offset + " has glyphs", count > 10);
        // The screen is 176 by 204. Every offset at which the rendering's height and rightmost set
        // column still fit is tried; a 12-row font, for example, is tried at y from 0 to 192.
        for (int y = 0; y + height <= 204; y++) {
            for (int x = 0; x + right < 176; x++) {
                int i = 0;
                // The pixel at index p of the rendering lies at row p / width and column p %
                // width, and is checked at (x + column, y + row) on the shot, stopping at the
                // first mismatch. With width 40, p 85 is row 2, column 5.
                while (i < count && shot[(y + points[i] / width) * 176 + x + points[i] % width] == pixels[points[i]]) {
                    i++;
                }
                // Every set pixel matched at this offset, so the text counts as shown.
                if (i == count) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean messageShown(int[] shot, int textId) {
        return textShown(shot, id(textId), 0);
    }

    /** Share of the pixels of frame of sprite, drawn at x, y, that the shot shows. */
    private static double drawn(int[] shot, Sprite sprite, int frame, int x, int y) {
        Image image = (Image) of(sprite, "image");
        // Frames are laid out in a grid across the image, and frame f sits at column f % columns
        // and row f / columns. A 40-pixel-wide image of 8-pixel frames has 5 columns, so frame 7
        // starts at (16, height). The max of 1 treats an image narrower than one frame as a single
        // column.
        int columns = Math.max(image.getWidth() / sprite.width, 1);
        int[] source = new int[sprite.width * sprite.height];
        image.getRGB(source, 0, sprite.width, frame % columns * sprite.width, frame / columns * sprite.height,
                sprite.width, sprite.height);
        int total = 0;
        int same = 0;
        for (int j = 0; j < sprite.height; j++) {
            for (int i = 0; i < sprite.width; i++) {
                int sx = x + i;
                int sy = y + j;
                // Source pixels that fall off the 176 by 204 screen, or that are not fully opaque,
                // are left out, so clipped parts and transparent edges neither match nor miss.
                if (sx < 0 || sy < 0 || sx >= 176 || sy >= 204 || (source[j * sprite.width + i] >>> 24) != 255) {
                    continue;
                }
                total++;
                if (shot[sy * 176 + sx] == source[j * sprite.width + i]) {
                    same++;
                }
            }
        }
        // A frame that is wholly off screen or wholly transparent gives 0, which fails any
        // assertDrawn instead of dividing by zero.
        return total == 0 ? 0 : (double) same / total;
    }

    private static void assertDrawn(String what, int[] shot, Object event, String sprite, int frame, int x, int y) {
        // The default threshold: more than 90 percent of the counted pixels must match.
        assertDrawn(what, 0.9, shot, event, sprite, frame, x, y);
    }

    /** At least share of the sprite's frame is on the screen where it was drawn. */
    private static void assertDrawn(String what, double share, int[] shot, Object event, String sprite, int frame,
            int x, int y) {
        double shown = drawn(shot, (Sprite) of(event, sprite), frame, x, y);
        // The share must be exceeded strictly; 0.6 is passed for flags that another sprite may
        // partly cover.
        assertTrue(what + " drawn (" + shown + ")", shown > share);
    }

    /** A one- or two-digit number drawn with digit sprites as the events draw scores. */
    private static void assertNumber(String what, int[] shot, Object event, String sprite, int value, int x, int y) {
        Sprite digits = (Sprite) of(event, sprite);
        // One digit is drawn as frame value at x. Two digits are drawn as tens at x and units one
        // digit width to the right, so 12 is frame 1 at x and frame 2 at x + width.
        if (value < 10) {
            assertDrawn(what + " " + value, shot, event, sprite, value, x, y);
        } else {
            assertDrawn(what + " " + value, shot, event, sprite, value / 10, x, y);
            assertDrawn(what + " " + value, shot, event, sprite, value % 10, x + digits.width, y);
        }
    }

    // ---------------------------------------------------------------- stepping an event by hand

    interface Body {
        /**
         * Works like Runnable but may throw checked exceptions, so the test bodies can call
         * reflection and frames without catching.
         */
        void run() throws Exception;
    }

    /** Runs body while the program's frame loop stands still. */
    private static void still(Body body) throws Exception {
        // Returning to the settings first leaves the program on its menu, with no event of its own
        // running while the body steps its own event screens.
        toSettings();
        synchronized (OlympicsIndoor.game) {
            // A frame already under way ends; the next one waits for the lock in paint.
            Game.pause(100);
            // The body runs on the test thread while the lock is held; its event screens advance
            // only through frame() calls.
            body.run();
        }
    }

    /** One frame of ms milliseconds; false once the event has finished. */
    private static boolean frame(Object event, int ms) {
        // update reads its frame time from the static frameMillis, so it is set before every call.
        // A value of 0 advances the event's state with no time passing, which the lift tests use
        // to apply keys without draining.
        GameCanvas.frameMillis = ms;
        return (Boolean) call(event, "update");
    }

    private static void frames(Object event, int ms, int count) {
        // count frames of ms each: 100 frames of 20 ms are two seconds of the event's time.
        for (int i = 0; i < count; i++) {
            frame(event, ms);
        }
    }

    /** The keys of one frame, as the canvas hands them over. */
    private static void keys(Object event, int... masks) {
        // A batch has 17 slots; the masks fill its start and the rest stay 0, and more than 17
        // masks would throw. Each mask is one press, so keys(tt, M_LEFT, digit(4)) hands two left
        // moves to a single frame.
        int[] batch = new int[17];
        System.arraycopy(masks, 0, batch, 0, masks.length);
        try {
            Method method = event.getClass().getDeclaredMethod("handleKeys", int[].class);
            // The array is cast to Object so that invoke takes it as the single argument of
            // handleKeys.
            method.invoke(event, (Object) batch);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    // ================================================================ table tennis

    private static final int STANDBY = 0;
    /**
     * Values of the table tennis state field. The rules tests read state < GAME_OVER as "play goes
     * on".
     */
    private static final int PLAYING = 1;
    private static final int POINT = 2;
    private static final int GAME_OVER = 3;
    private static final int GAME_VERIFY = 4;

    /** The serve rule of the rules text: it changes every 2 points, and every point from 10 all. */
    private static boolean playerServes(int score1, int score2) {
        // Worked cases: at 3-1, played is 4 and 4 % 4 is 0, so the player serves; at 2-1, 3 % 4 is
        // 3, so the opponent serves. From 10 all, the parity alone decides: 10-10 is the player's
        // serve and 11-10 the opponent's. 10-9 still counts in fours, and 19 % 4 is 3, so the
        // opponent serves.
        int played = score1 + score2;
        if (score1 >= 10 && score2 >= 10) {
            return played % 2 == 0;
        }
        return played % 4 < 2;
    }

    private static void assertTableTennisScreen(Object tt, int[] shot) {
        int s1 = num(tt, "score1");
        int s2 = num(tt, "score2");
        Sprite digit = (Sprite) of(tt, "digit");
        Sprite label = (Sprite) of(tt, "levelLabel");
        // The player's score starts at the left edge. The opponent's is right-aligned so that its
        // last digit ends at x 176, one or two digit widths in.
        assertNumber("player's score", shot, tt, "digit", s1, 0, 0);
        assertNumber("opponent's score", shot, tt, "digit", s2, 176 - (s2 < 10 ? 1 : 2) * digit.width, 0);
        // The opponent's marker may stand over the lower part of a flag.
        assertDrawn("player's flag", 0.6, shot, tt, "levelLabel", MemoryMatchCanvas.currentFlag(), 2 * digit.width, 0);
        // The opponent's flag mirrors the player's: its right edge lies two digit widths in from
        // the right edge of the screen.
        assertDrawn("opponent's flag", 0.6, shot, tt, "levelLabel", MemoryMatchCanvas.opponentFlag(),
                176 - 2 * digit.width - label.width, 0);
    }

    @Test
    public void tableTennisIsPlayedFromTheMenuToTheResultsBoard() {
        Object tt = enter(0, "tableTennis", 0);
        assertTrue(tt instanceof ArcheryScreen);
        // Four startup frames are taken as the serve being ready; the rules tests step four 20 ms
        // frames to reach the same point.
        Game.waitFor("the serve", () -> num(tt, "startupFrames") >= 4);

        // 0-0: the player serves, the power bar swings.
        int[] shot;
        // Holding the lock pins the state, the turn and the sprite position to the frame in the
        // shot; look() takes the same lock again, which Java monitors allow.
        synchronized (OlympicsIndoor.game) {
            shot = look();
            assertEquals(STANDBY, num(tt, "state"));
            assertTrue((Boolean) call(tt, "isPlayerTurn"));
            Sprite player = (Sprite) of(tt, "player");
            // Frame 2 of the player sprite is checked at the sprite's own position.
            assertDrawn("the player, ready to serve", shot, tt, "player", 2, player.x, player.y);
        }
        assertTrue("Press 5 to serve", messageShown(shot, 120));
        assertTrue("the Pause soft key", textShown(shot, id(117), 1));
        assertTableTennisScreen(tt, shot);

        // The left soft key pauses: nothing moves until it is pressed again.
        pressUntil(Game.BACK, "the pause", () -> flag(tt, "ended"));
        Game.pause(100);
        shot = look();
        assertTrue("the pause panel", messageShown(shot, 117));
        assertTrue("the Resume soft key", textShown(shot, id(45), 1));
        // The power bar's angle and the state clock are sampled before and after 400 ms of pause;
        // both must be unchanged.
        int power = num(tt, "aimAngle");
        int tick = num(tt, "stateTick");
        Game.pause(400);
        assertEquals("the power bar stands still", power, num(tt, "aimAngle"));
        assertEquals(tick, num(tt, "stateTick"));
        // In table tennis the pause is kept in the field named ended, so both the pause and the
        // resume are detected through it.
        pressUntil(Game.BACK, "the resume", () -> !flag(tt, "ended"));
        // A change in aimAngle after the resume proves that frames run again before the prompt is
        // looked for.
        Game.waitFor("the power bar", () -> num(tt, "aimAngle") != power);
        assertTrue("Press 5 to serve again", messageShown(look(), 120));

        // The game: the player plays properly until winning a point, then lets every ball go.
        long start = System.currentTimeMillis();
        int lastState = -1;
        int serves = 0;
        int moves = 0;
        // trying stays true until the player wins a point or has lost three; after that the player
        // serves but never returns, so the opponent takes the remaining points and the game ends
        // sooner.
        boolean trying = true;
        int lost = 0;
        // Loops until the program no longer holds this game in its tableTennis field, which
        // happens once the game has been left.
        while (Game.field("tableTennis") == tt) {
            assertTrue("the game ends in time", System.currentTimeMillis() - start < 150000);
            int state = num(tt, "state");
            int s1 = num(tt, "score1");
            int s2 = num(tt, "score2");
            // The screen is checked once per state change, on the first poll after it.
            if (state != lastState) {
                shot = look();
                if (state == STANDBY) {
                    boolean player = (Boolean) call(tt, "isPlayerTurn");
                    // Each serve of the played game is checked against the rule helper, so the
                    // serve rule is tested on a real run as well as in the rules test.
                    assertEquals("serve at " + s1 + "-" + s2, playerServes(s1, s2), player);
                    assertTrue("serve message at " + s1 + "-" + s2, messageShown(shot, player ? 120 : 122));
                } else if (state == POINT) {
                    boolean mine = flag(tt, "lastScoreWasLeft");
                    assertTrue("point message", messageShown(shot, mine ? 124 : 125));
                    if (trying && mine) {
                        trying = false;
                    } else if (trying && ++lost == 3) {
                        trying = false;
                    }
                } else if (state == GAME_OVER || state == GAME_VERIFY) {
                    assertTrue("result message", messageShown(shot, s1 > s2 ? 126 : 127));
                }
                // Scores and flags are checked at serves and points; the end states show the
                // result message instead.
                if (state == STANDBY || state == POINT) {
                    assertTableTennisScreen(tt, shot);
                }
                lastState = state;
            }
            // The player's serve is taken here whether or not trying is still set, since the game
            // cannot go on until the player serves.
            if (state == STANDBY && (Boolean) call(tt, "isPlayerTurn")) {
                // Serve when the power bar is high, with 5 and FIRE in turn.
                if (num(tt, "aimAngle") > 1650) {
                    // Presses only above the angle threshold, so several polls may pass with no
                    // press; serves alternates between 5 and FIRE so that both serve keys are
                    // used.
                    Game.press(serves++ % 2 == 0 ? '5' : Game.FIRE);
                }
            } else if (state == PLAYING && trying && !flag(tt, "returning")) {
                // Stand where the ball lands: LEFT / 4 and RIGHT / 6 in turn.
                int column = num(tt, "playerColumn");
                int target = num(tt, "targetIndex");
                // column and target are read once per poll. The tap alternates arrows and number
                // keys by the parity of moves, and a move counts only if within() sees the column
                // change, so a tap lost to timing is simply tried again on a later poll.
                if (column != target) {
                    tap(column < target ? (moves % 2 == 0 ? Game.RIGHT : '6') : (moves % 2 == 0 ? Game.LEFT : '4'));
                    if (within(300, () -> num(tt, "playerColumn") != column)) {
                        moves++;
                    }
                }
            } else if (state == GAME_VERIFY) {
                // After the result has been shown, the game waits for any key; 5 is pressed and
                // the pause keeps the next poll from pressing again at once.
                assertTrue("Press any key", messageShown(shot, 119));
                Game.press('5');
                Game.pause(100);
            }
            Game.pause(3);
        }
        // How long the game took is printed together with the final score.
        long took = System.currentTimeMillis() - start;
        int s1 = num(tt, "score1");
        int s2 = num(tt, "score2");
        System.out.println("table tennis " + s1 + "-" + s2 + " in " + took + " ms");
        assertTrue("the player moved by keys", moves > 0);
        assertTrue("the player won a point", s1 >= 1);
        // A finished game needs the higher score at 11 or more and a gap of at least 2, such as
        // 3-11 or 10-12.
        assertTrue("a game to 11 with a lead of 2", Math.max(s1, s2) >= 11 && Math.abs(s1 - s2) >= 2);
        // A game played to its end reports isPlayerWon false, as the rules test of the ending
        // asserts for every score.
        assertFalse(((ArcheryScreen) tt).isPlayerWon());

        // The result on the results board.
        Game.waitForScreen(15);
        // The results board is screen 15; the pause lets it fill in its texts before they are
        // read.
        Game.pause(200);
        int[] scores = (int[]) Game.field("cardScores");
        // The board stores the player's score in the high 16 bits and the opponent's in the low
        // 16: 3-11 is 3 << 16 | 11, which is 196619.
        assertEquals("the recorded result", s1 << 16 | s2, scores[0]);
        assertEquals(s1 + " - " + s2, Game.text(MemoryMatchCanvas.resourceOffset(19)));
        shot = look();
        assertTrue("Results", messageShown(shot, 94));
        assertTrue("the score on the board", textShown(shot, MemoryMatchCanvas.resourceOffset(19), 2));
    }

    @Test
    public void rallyServeChangesEveryTwoPointsAndEveryPointFromTenAll() throws Exception {
        still(() -> {
            // Four 20 ms frames bring a new game to the point where the serve can be set up by
            // hand.
            ArcheryScreen tt = new ArcheryScreen(600);
            frames(tt, 20, 4);
            int[][] cases = {
                {0, 0}, {1, 0}, {0, 1}, {1, 1}, {2, 1}, {0, 3}, {2, 2}, {5, 0}, {3, 3}, {7, 2},
                {5, 5}, {9, 9}, {10, 9}, {9, 10}, {10, 8}, {10, 10}, {11, 10}, {10, 11}, {11, 11}, {12, 11}, {13, 13},
            };
            // Expected results of playerServes for each case, in the same order; the rule helper
            // itself is checked against them before the event is.
            boolean[] expected = {
                true, true, true, false, false, false, true, true, false, true,
                false, false, false, false, false, true, false, false, true, false, true,
            };
            for (int c = 0; c < cases.length; c++) {
                // Each case restarts the serve with forced scores, state STANDBY and a zero state
                // clock.
                String at = cases[c][0] + "-" + cases[c][1];
                set(tt, "score1", cases[c][0]);
                set(tt, "score2", cases[c][1]);
                set(tt, "state", (short) STANDBY);
                set(tt, "stateTick", 0);
                assertEquals("rule at " + at, expected[c], playerServes(cases[c][0], cases[c][1]));
                int waited = 0;
                // Frames run until the state leaves STANDBY or three seconds pass; the player's
                // serve stays in STANDBY because it waits for a key.
                while (num(tt, "state") == STANDBY && waited < 3000) {
                    frame(tt, 20);
                    waited += 20;
                }
                if (expected[c]) {
                    // The player's serve waits for 5 or FIRE, and the ball goes up.
                    assertEquals("the player serves at " + at, STANDBY, num(tt, "state"));
                    // Even cases serve with key 5 and odd cases with FIRE, so both serve keys are
                    // covered.
                    keys(tt, c % 2 == 0 ? digit(5) : M_FIRE);
                    assertEquals(PLAYING, num(tt, "state"));
                    assertTrue("up to the opponent", flag(tt, "returning"));
                } else {
                    // The opponent serves after two seconds, down to the player.
                    assertEquals("the opponent serves at " + at, PLAYING, num(tt, "state"));
                    // The opponent serves on the first 20 ms frame past two seconds: the loop
                    // stops with waited at 2020, inside the allowed range of 2000 exclusive to
                    // 2040.
                    assertTrue("after 2 s at " + at, waited > 2000 && waited <= 2040);
                    assertFalse("down to the player", flag(tt, "returning"));
                }
            }
        });
    }

    @Test
    public void rallyIsWonByTwoPointsAtElevenOrMore() throws Exception {
        still(() -> {
            // Scores in ended meet the rule of 11 and a lead of 2; those in going miss it by one
            // condition or the other, such as 10-9 or 12-11.
            int[][] ended = {{11, 0}, {0, 11}, {11, 9}, {9, 11}, {12, 10}, {10, 12}, {15, 13}, {13, 15}};
            int[][] going = {{10, 0}, {10, 9}, {11, 10}, {10, 11}, {12, 11}, {11, 12}, {14, 13}, {10, 10}};
            for (int[] score : going) {
                ArcheryScreen tt = new ArcheryScreen(600);
                frames(tt, 20, 4);
                set(tt, "score1", score[0]);
                set(tt, "score2", score[1]);
                // 150 frames of 20 ms is three seconds of play from the forced score, time enough
                // for a serve but not for a point to change the outcome of the check.
                frames(tt, 20, 150);
                assertTrue("play goes on at " + score[0] + "-" + score[1], num(tt, "state") < GAME_OVER);
            }
            for (int[] score : ended) {
                String at = score[0] + "-" + score[1];
                ArcheryScreen tt = new ArcheryScreen(600);
                frames(tt, 20, 4);
                set(tt, "score1", score[0]);
                set(tt, "score2", score[1]);
                // The first frame after the forced score already ends the game, while update still
                // returns true.
                assertTrue(frame(tt, 20));
                assertEquals("game over at " + at, GAME_OVER, num(tt, "state"));
                // Two seconds of the result, then any key ends the game with its score.
                keys(tt, digit(5));
                // A key during the first part of GAME_OVER is ignored: the next frame still runs
                // and the state does not move on.
                assertTrue("keys wait for the result", frame(tt, 20));
                // 100 more frames, two seconds in all, reach GAME_VERIFY, where a key ends the
                // game and update returns false.
                frames(tt, 20, 100);
                assertEquals(GAME_VERIFY, num(tt, "state"));
                keys(tt, digit(5));
                assertFalse("the game ends at " + at, frame(tt, 20));
                assertFalse("a finished game is no quit", tt.isPlayerWon());
                // packScores uses the same layout as the results board: 11-9 is 11 << 16 | 9.
                assertEquals(score[0] << 16 | score[1], tt.packScores());
            }
        });
    }

    @Test
    public void rallyBallGoesBackOnlyWhereThePlayerStands() throws Exception {
        still(() -> {
            for (int round = 0; round < 8; round++) {
                // Even rounds move the player under the ball; odd rounds leave the player
                // standing, so the opponent scores.
                boolean move = round % 2 == 0;
                ArcheryScreen tt = new ArcheryScreen(600);
                frames(tt, 20, 4);
                // 1-1: the opponent serves.
                set(tt, "score1", 1);
                set(tt, "score2", 1);
                // At 1-1 played is 2 and 2 % 4 is 2, so the opponent serves; frames run until the
                // serve leaves STANDBY.
                while (num(tt, "state") == STANDBY) {
                    frame(tt, 20);
                }
                int target = num(tt, "targetIndex");
                assertEquals("the player stands in column 2", 2, num(tt, "playerColumn"));
                assertTrue("the serve lands elsewhere", target != 2);
                if (move) {
                    // LEFT / 4 and RIGHT / 6 move a column at a time, never off the table.
                    keys(tt, M_LEFT, digit(4), M_LEFT, digit(4));
                    // Two lefts from column 2 reach 0; the two more in the batch are ignored at
                    // the edge.
                    assertEquals(0, num(tt, "playerColumn"));
                    keys(tt, M_RIGHT, digit(6), M_RIGHT, digit(6), M_RIGHT);
                    // From 0, five right moves stop at column 3, the last column.
                    assertEquals(3, num(tt, "playerColumn"));
                    // Then left moves, by arrow in rounds 0 and 4 and by key 4 in rounds 2 and 6,
                    // down to the landing column.
                    while (num(tt, "playerColumn") > target) {
                        keys(tt, round % 4 == 0 ? M_LEFT : digit(4));
                    }
                }
                int waited = 0;
                // Frames run until the ball is returned, a point ends play, or five seconds pass.
                while (num(tt, "state") == PLAYING && !flag(tt, "returning") && waited < 5000) {
                    frame(tt, 20);
                    waited += 20;
                }
                // Standing in the landing column returns the ball without a point; standing
                // elsewhere gives the point to the opponent, 1-2.
                if (move) {
                    assertEquals("returned, no point", PLAYING, num(tt, "state"));
                    assertTrue("the ball goes back up", flag(tt, "returning"));
                    assertEquals(1, num(tt, "score1"));
                    assertEquals(1, num(tt, "score2"));
                } else {
                    assertEquals("the opponent's point", POINT, num(tt, "state"));
                    assertFalse(flag(tt, "lastScoreWasLeft"));
                    assertEquals(1, num(tt, "score1"));
                    assertEquals(2, num(tt, "score2"));
                    // The point is shown for two seconds, then the next serve.
                    frames(tt, 20, 99);
                    // After 99 more frames the point is still shown; two more frames, 101 of 20 ms
                    // in all, bring the next serve.
                    assertEquals(POINT, num(tt, "state"));
                    frames(tt, 20, 2);
                    assertEquals(STANDBY, num(tt, "state"));
                }
            }
        });
    }

    // ================================================================ weightlifting

    private static final int LIFT_NAME = 0;
    /**
     * Values of the weightlifting phase field.
     */
    private static final int LIFTING = 1;
    private static final int LIFT_DONE = 2;
    private static final int LIFTS_OVER = 3;

    private static void assertLiftScreen(Object wl, int[] shot) {
        int code = num(wl, "currentCode");
        Sprite codeBox = (Sprite) of(wl, "codeBox");
        Sprite digits = (Sprite) of(wl, "digitSprite");
        // Three digits are centred in codeBox, one digit width apart: the hundreds start at (box
        // width - 3 digit widths) / 2, the tens at (box width - 1 digit width) / 2 and the units
        // at (box width + 1 digit width) / 2. A 60-pixel box with 10-pixel digits puts them at 15,
        // 25 and 35.
        int x = codeBox.x + (codeBox.width - 3 * digits.width) / 2;
        int y = codeBox.y + 12;
        assertDrawn("hundreds of " + code, shot, wl, "digitSprite", code / 100, x, y);
        assertDrawn("tens of " + code, shot, wl, "digitSprite", code / 10 % 10, codeBox.x + (codeBox.width - digits.width) / 2, y);
        assertDrawn("units of " + code, shot, wl, "digitSprite", code % 10, codeBox.x + (codeBox.width + digits.width) / 2, y);
        Sprite flagSprite = (Sprite) of(wl, "flagSprite");
        assertDrawn("the player's flag", shot, wl, "flagSprite", MemoryMatchCanvas.currentFlag(), flagSprite.x, flagSprite.y);
    }

    @Test
    public void weightliftingIsLiftedFromTheMenuToANewRecord() {
        // 270 is chosen as the third lift, so that a full run ends on a weight above the stored
        // record.
        Object wl = enter(1, "weightlifting", 270);
        assertTrue(wl instanceof GameScene);
        // Record entry at text 28: its first byte is the flag, bytes 1 and 2 are read as a short
        // weight, and from byte 3 on is the holder's name, as the checks after the lifts read it.
        int record = MemoryMatchCanvas.resourceOffset(28);
        int before = TextRenderer.readShort(GameCanvas.screenBuffer, record + 1);
        assertTrue("the record to beat (" + before + ") is below 270", before < 270);

        long start = System.currentTimeMillis();
        int lastPhase = -1;
        int lastLevel = -1;
        int lastCode = -1;
        boolean paused = false;
        int presses = 0;
        int[] shot;
        while (Game.field("weightlifting") == wl) {
            assertTrue("the lifts end in time", System.currentTimeMillis() - start < 90000);
            int phase = num(wl, "phase");
            int level = num(wl, "level");
            int code = num(wl, "currentCode");
            // The screen is checked once per new phase or new weight.
            if (phase != lastPhase || code != lastCode) {
                shot = look();
                if (phase == LIFT_NAME) {
                    // The three lifts weigh 190, 230 and the chosen third, here 270; lift index 0,
                    // 1 or 2 picks the name texts 128, 129 and 130.
                    int lift = code == 190 ? 0 : code == 230 ? 1 : 2;
                    assertEquals(new int[] {190, 230, 270}[lift], code);
                    assertTrue("lift name", messageShown(shot, 128 + lift));
                    // Text 35 is rewritten with the weight followed by " kg" for each lift.
                    assertEquals(code + " kg", Game.text(MemoryMatchCanvas.resourceOffset(35)));
                    assertTrue("the weight", messageShown(shot, 35));
                } else if (phase == LIFT_DONE) {
                    assertTrue("Good lift!", messageShown(shot, 131));
                } else if (phase == LIFTS_OVER) {
                    assertTrue("Press any key", messageShown(shot, 119));
                }
                if (phase == LIFT_NAME) {
                    // Later the bar's arrows climb over the weight's last digit.
                    assertLiftScreen(wl, shot);
                }
                lastPhase = phase;
                lastCode = code;
            }
            // Checks once per new level while lifting; the frame number and position are read
            // under the lock, so they match the shot.
            if (phase == LIFTING && level != lastLevel) {
                // The key of the level is shown beside the bar, 1 at levels 0 and 1.
                Sprite digits = (Sprite) of(wl, "digitSprite");
                int frame;
                int x;
                int y;
                synchronized (OlympicsIndoor.game) {
                    shot = look();
                    frame = digits.getFrame();
                    x = digits.x;
                    y = digits.y;
                }
                // Levels 0 and 1 both show key 1, so level 0 shows 1 and level 4 shows 4.
                int shown = Math.max(level, 1);
                // Re-read after the shot: if the level or phase moved on meanwhile, the check is
                // skipped. Levels from 6 on are not checked.
                if (level < 6 && num(wl, "level") == level && num(wl, "phase") == LIFTING) {
                    assertEquals(shown, frame);
                    assertDrawn("key " + shown + " beside the bar", shot, wl, "digitSprite", shown, x, y);
                }
                lastLevel = level;
            }
            // Pauses once, at level 3, while the bar is draining, so a stop in the drain is
            // visible.
            if (phase == LIFTING && level == 3 && !paused) {
                // The left soft key pauses: the bar stands still until it is pressed again.
                pressUntil(Game.BACK, "the pause", () -> flag(wl, "paused"));
                Game.pause(100);
                shot = look();
                assertTrue("the pause panel", messageShown(shot, 117));
                // points drains while lifting, so a value unchanged over 500 ms shows that the
                // pause holds, and a drop after the resume shows that it has let go.
                int points = num(wl, "points");
                Game.pause(500);
                assertEquals("the bar stands still", points, num(wl, "points"));
                pressUntil(Game.BACK, "the resume", () -> !flag(wl, "paused"));
                Game.waitFor("the bar drains again", () -> num(wl, "points") < points);
                paused = true;
            } else if (phase == LIFTING && level < 6) {
                // '0' plus n is the character of digit n, so levels 0 and 1 press '1' and level 4
                // presses '4'.
                Game.press('0' + Math.max(level, 1));
                presses++;
            } else if (phase == LIFTS_OVER) {
                Game.press('5');
                Game.pause(100);
            } else {
                // Between lifts and during their names nothing is pressed, only polled.
                Game.pause(5);
            }
        }
        long took = System.currentTimeMillis() - start;
        System.out.println("weightlifting: three lifts with " + presses + " presses in " + took + " ms");
        assertTrue(paused);
        // After three good lifts gaugeDeposited is set and previousCode holds the last weight
        // lifted.
        assertTrue("all three lifts", flag(wl, "gaugeDeposited"));
        assertEquals(270, ((GameScene) wl).previousCode());

        // 270 beats the record: the new record replaces the record entry, then the board.
        Game.waitForScreen(14);
        // Screen 14, the new record, comes before the results board.
        Game.pause(200);
        shot = look();
        assertTrue("New record!", messageShown(shot, 74));
        // The record's flag byte must equal the first entry of the menu's cardIds, the player's
        // card.
        int[] cardIds = (int[]) menuStatic("cardIds");
        assertEquals("the record's flag", cardIds[0], GameCanvas.screenBuffer[record]);
        assertEquals("the record's weight", 270, TextRenderer.readShort(GameCanvas.screenBuffer, record + 1));
        // The holder's name is the "A" typed in enter.
        assertEquals("the record's holder", "A", Game.text(record + 3));
        assertEquals("270", Game.text(MemoryMatchCanvas.resourceOffset(19)));
        assertTrue("the weight on the record", textShown(shot, MemoryMatchCanvas.resourceOffset(19), 2));
        // CONFIRM moves from the record to the results board, screen 15.
        go(Game.CONFIRM, 14, 15);
        int[] scores = (int[]) Game.field("cardScores");
        assertEquals("the recorded result", 270, scores[0]);
        shot = look();
        assertTrue("Results", messageShown(shot, 94));
        assertTrue("the weight on the board", textShown(shot, MemoryMatchCanvas.resourceOffset(19), 2));

        // The records of the settings show the new one.
        toSettings();
        // Two DOWN presses reach the third settings item, which opens the records on screen 5.
        pressUntil(Game.DOWN, "records", () -> ((Banner) Game.field("listWidget")).getIndex() == 1);
        pressUntil(Game.DOWN, "records", () -> ((Banner) Game.field("listWidget")).getIndex() == 2);
        go(Game.CONFIRM, 4, 5);
        shot = look();
        // The records screen writes the weight into text 19, the same text that the board uses.
        assertEquals("270", Game.text(MemoryMatchCanvas.resourceOffset(19)));
        assertTrue("270 among the records", textShown(shot, MemoryMatchCanvas.resourceOffset(19), 2));
        go(Game.BACK, 5, 4);
    }

    private static GameScene liftUnderWay(int third) {
        // third is the third lift's weight.
        GameScene wl = new GameScene(third);
        // Three frames start the first lift, named.
        frames(wl, 20, 3);
        assertEquals(LIFT_NAME, num(wl, "phase"));
        // After 128 frames of 20 ms, 2560 ms, the lift is still being named; the 129th frame
        // starts the lifting.
        frames(wl, 20, 125);
        assertEquals("the lift is named for 2.5 s", LIFT_NAME, num(wl, "phase"));
        frame(wl, 20);
        assertEquals(LIFTING, num(wl, "phase"));
        return wl;
    }

    @Test
    public void liftLevelsRiseWithTheKeyOfTheLevel() throws Exception {
        still(() -> {
            GameScene wl = liftUnderWay(250);
            // Drain rates for levels 0 to 6, in points per second: 240 plus 60 per level.
            int[] rates = {240, 300, 360, 420, 480, 540, 600};
            assertEquals(rates[0], num(wl, "depositRate"));
            // Levels 0 and 1 take key 1; another key adds nothing.
            keys(wl, digit(2), digit(3), M_FIRE, digit(5));
            // Keys 2, 3, FIRE and 5 add nothing at level 0; only one press of 1 adds 300.
            assertEquals(0, num(wl, "points"));
            keys(wl, digit(1));
            assertEquals(300, num(wl, "points"));
            // A 0 ms frame applies the level change without draining any points.
            frame(wl, 0);
            assertEquals(1, num(wl, "level"));
            for (int level = 1; level < 6; level++) {
                int points = num(wl, "points");
                // The key of the level adds 300, the key of the level below a smaller boost,
                // the key above nothing.
                keys(wl, digit(level + 1));
                // The key above the level leaves points unchanged.
                assertEquals("key above at level " + level, points, num(wl, "points"));
                if (level > 1) {
                    keys(wl, digit(level - 1));
                    // The key below adds half of 300 scaled by the position of points within its
                    // 2000-point band, counted down from 10000. At 4300 points, (10000 - 4300) %
                    // 2000 is 1700, 300 * 1700 / 2000 is 255, and half of that is 127.
                    int boost = 300 * ((10000 - points) % 2000) / 2000 / 2;
                    assertEquals("key below at level " + level, points + boost, num(wl, "points"));
                    points += boost;
                }
                // Presses the level's key and steps a 0 ms frame until the level changes, so
                // points rise in steps of 300 with no drain.
                while (num(wl, "level") == level) {
                    keys(wl, digit(level));
                    frame(wl, 0);
                }
                int reached = num(wl, "level");
                int now = num(wl, "points");
                // Below level 6 the level follows points in bands of 2000: 4000 points gives 4000
                // * 5 / 10000 + 1 = 3. Level 6 is checked separately.
                assertEquals("level at " + now, reached == 6 ? 6 : now * 5 / 10000 + 1, reached);
                assertEquals("one level at a time", level + 1, reached);
                assertEquals("the drain rises with the level", rates[reached], num(wl, "depositRate"));
            }
            // A full bar is a good lift; the second one comes after 2.5 s.
            assertEquals(10000, num(wl, "points"));
            // The full bar of 10000 ends the lift as good.
            assertEquals(LIFT_DONE, num(wl, "phase"));
            assertTrue(flag(wl, "gaugeDeposited"));
            // 126 frames of 20 ms, 2520 ms, later the second lift, 230, is named with level and
            // points back at 0.
            frames(wl, 20, 126);
            assertEquals(LIFT_NAME, num(wl, "phase"));
            assertEquals(230, num(wl, "currentCode"));
            assertEquals("the first lift stands", 190, wl.previousCode());
            assertEquals(0, num(wl, "level"));
            assertEquals(0, num(wl, "points"));
        });
    }

    @Test
    public void liftFailsWhenTheBarFallsBelowTheLineOfItsLevel() throws Exception {
        still(() -> {
            // Levels 0 and 1 have no line: an empty bar does not fail.
            GameScene wl = liftUnderWay(250);
            // Two presses of 1 in one batch, then a 0 ms frame, reach level 1.
            keys(wl, digit(1), digit(1));
            frame(wl, 0);
            assertEquals(1, num(wl, "level"));
            // 100 frames of 50 ms are five seconds, which at up to 300 points a second drains more
            // than the two presses added, so points rest at 0 without failing the lift.
            frames(wl, 50, 100);
            assertEquals(0, num(wl, "points"));
            assertEquals(LIFTING, num(wl, "phase"));
            assertEquals("levels do not fall with the bar", 1, num(wl, "level"));

            for (int level = 2; level <= 5; level++) {
                wl = liftUnderWay(250);
                // Climbs to the test level by pressing each level's key with 0 ms frames, so no
                // points drain on the way.
                for (int l = 1; l < level; l++) {
                    while (num(wl, "level") <= l) {
                        keys(wl, digit(Math.max(num(wl, "level"), 1)));
                        frame(wl, 0);
                    }
                }
                assertEquals(level, num(wl, "level"));
                // The fail line of level L is (L - 1) * 2000 - 800: 1200 at level 2, 3200 at 3,
                // 5200 at 4 and 7200 at 5.
                int line = (level - 1) * 2000 - 800;
                int rate = num(wl, "depositRate");
                int points = num(wl, "points");
                assertTrue(points >= line);
                // Without keys the bar drains at the level's rate, and the lift fails the frame it
                // falls below the line.
                int ms = 0;
                while (num(wl, "phase") == LIFTING) {
                    int before = num(wl, "points");
                    frame(wl, 50);
                    ms += 50;
                    if (num(wl, "phase") == LIFTING) {
                        assertEquals("level " + level + " stays", level, num(wl, "level"));
                        assertTrue("still above the line", num(wl, "points") >= line);
                        // Each 50 ms frame drains rate * 50 / 1000 points, within 1: at 360 points
                        // a second that is 18.
                        assertEquals("drain per 50 ms", rate * 50 / 1000, before - num(wl, "points"), 1);
                    }
                    assertTrue(ms < 20000);
                }
                int expected = (points - line) * 1000 / rate;
                assertTrue("fails after " + ms + " ms, about " + expected, Math.abs(ms - expected) <= 100);
                assertEquals(LIFT_DONE, num(wl, "phase"));
                assertFalse("no lift", flag(wl, "gaugeDeposited"));
                // A failed lift clears points and level and leaves gaugeDeposited false.
                assertEquals(0, num(wl, "points"));
                assertEquals(0, num(wl, "level"));
                // No lift is shown for 2.5 s, then any key ends the lifts with nothing lifted.
                frames(wl, 20, 126);
                // A failed lift ends all the lifts: after 2520 ms the phase is LIFTS_OVER instead
                // of the next lift being named.
                assertEquals(LIFTS_OVER, num(wl, "phase"));
                keys(wl, M_PAUSE);
                assertFalse("any key, the left soft key too, ends it", frame(wl, 20));
                assertFalse(wl.isSuccess());
                // Nothing was lifted, so previousCode is 0.
                assertEquals(0, wl.previousCode());
            }
        });
    }

    @Test
    public void liftDrainKeepsItsRateInShortFrames() throws Exception {
        still(() -> {
            GameScene wl = liftUnderWay(250);
            // Climbs to level 3 with 0 ms frames, where the rate is 420.
            while (num(wl, "level") < 3) {
                keys(wl, digit(Math.max(num(wl, "level"), 1)));
                frame(wl, 0);
            }
            assertEquals(420, num(wl, "depositRate"));
            int points = num(wl, "points");
            // MicroEmulator runs frames of 0 or 1 ms: a second of them drains 420 points, as one
            // frame of a second would.
            for (int i = 0; i < 2000; i++) {
                // 1000 frames of 0 ms and 1000 of 1 ms add up to one second. Taken one frame at a
                // time, 420 * 1 / 1000 is 0 in integer arithmetic, so exactly 420 drained shows
                // that parts of a point add up across frames.
                frame(wl, i % 2);
            }
            assertEquals(points - 420, num(wl, "points"));
        });
    }

    // ================================================================ fencing

    private static final int WAITING = 0;
    /**
     * Values of the fencing state field, from waiting for 5 up to the final any-key prompt.
     */
    private static final int EN_GARDE = 1;
    private static final int FENCE = 2;
    private static final int BOUT = 3;
    private static final int TOUCH = 4;
    private static final int BOUT_OVER = 5;
    private static final int ANY_KEY = 6;

    private static void assertFencingScreen(Object f, int[] shot) {
        int[] scores = (int[]) of(f, "scores");
        Sprite box = (Sprite) of(f, "messageBox");
        Sprite panel = (Sprite) of(f, "panel");
        Sprite digits = (Sprite) of(f, "digits");
        // The scores sit 20 pixels plus one digit height above messageBox, centred on panels at
        // either end of the box. One digit starts half a digit width left of its centre; two
        // digits start a full width left.
        int y = box.y - 20 - digits.height;
        int[] centres = {box.x + panel.width / 2, box.x + box.width - panel.width / 2};
        for (int side = 0; side < 2; side++) {
            int value = scores[side];
            int x = value < 10 ? centres[side] - digits.width / 2 : centres[side] - digits.width;
            assertNumber(side == 0 ? "player's score" : "opponent's score", shot, f, "digits", value, x, y);
        }
        Sprite footer = (Sprite) of(f, "footer");
        Sprite card = (Sprite) of(f, "card");
        Sprite label = (Sprite) of(f, "label");
        // The flags sit 32 pixels below the top of the footer: the player's at x 28, the
        // opponent's right-aligned to 88 plus the card width.
        assertDrawn("player's flag", shot, f, "label", MemoryMatchCanvas.currentFlag(), 28, footer.y + 32);
        assertDrawn("opponent's flag", shot, f, "label", MemoryMatchCanvas.opponentFlag(),
                88 + card.width - label.width, footer.y + 32);
        // Text 36 is the clock, which the event writes while it paints.
        assertTrue("the clock", textShown(shot, MemoryMatchCanvas.resourceOffset(36), 0));
    }

    private static int clockTenths() {
        // The clock text reads as m:ss.t, with the digits at characters 0, 2, 3 and 5; 2:58.4
        // gives 2 * 600 + 5 * 100 + 8 * 10 + 4 = 1784 tenths, and 3:00.0 gives 1800.
        String clock = Game.text(MemoryMatchCanvas.resourceOffset(36));
        return (clock.charAt(0) - '0') * 600 + (clock.charAt(2) - '0') * 100 + (clock.charAt(3) - '0') * 10
                + clock.charAt(5) - '0';
    }

    @Test
    public void fencingIsFoughtFromTheMenuToTheResultsBoard() {
        Object f = enter(2, "fencing", 0);
        assertTrue(f instanceof SequenceDuelScreen);
        Game.pause(100);
        int[] shot = look();
        // A new bout waits with a full clock of 3:00.0.
        assertEquals(WAITING, num(f, "state"));
        assertTrue("Press 5 to start", messageShown(shot, 139));
        assertEquals("3:00.0", Game.text(MemoryMatchCanvas.resourceOffset(36)));
        assertFencingScreen(f, shot);
        // Only 5 starts the bout.
        Game.press(Game.FIRE);
        // FIRE and 3 are both pressed and the state is checked after 200 ms.
        Game.press('3');
        Game.pause(200);
        assertEquals(WAITING, num(f, "state"));
        pressUntil('5', "the bout", () -> num(f, "state") != WAITING);

        long start = System.currentTimeMillis();
        // last holds the round already answered, so each round gets one tap; trying stops once the
        // player has scored a touch, after which no key is pressed in play.
        String last = "";
        int lastState = -1;
        boolean paused = false;
        boolean trying = true;
        int attacks = 0;
        int parries = 0;
        // shown counts the rounds whose key icon was checked on screen.
        int shown = 0;
        while (Game.field("fencing") == f) {
            assertTrue("the bout ends in time", System.currentTimeMillis() - start < 150000);
            int state = num(f, "state");
            // The scores are copied so that this poll works on fixed values.
            int[] scores = ((int[]) of(f, "scores")).clone();
            boolean left = flag(f, "leftTurn");
            int sequence = num(f, "sequenceIndex");
            if (state != lastState) {
                shot = look();
                if (state == EN_GARDE) {
                    assertTrue("En garde!", messageShown(shot, 38));
                } else if (state == FENCE) {
                    assertTrue("Fence!", messageShown(shot, 135));
                } else if (state == TOUCH) {
                    boolean mine = flag(f, "lastWasLeft");
                    assertTrue("touch message", messageShown(shot, mine ? 136 : 137));
                    if (mine) {
                        trying = false;
                    }
                } else if (state == BOUT_OVER || state == ANY_KEY) {
                    assertTrue("result message", messageShown(shot, scores[0] > scores[1] ? 126 : 127));
                }
                // The any-key prompt is checked for its message only, not for scores, flags or
                // clock.
                if (state != ANY_KEY) {
                    assertFencingScreen(f, shot);
                }
                lastState = state;
            }
            // Pauses once, after more than a second of bout time, so that the clock has visibly
            // moved; in fencing the pause is kept in the field named gameOver.
            if (state == BOUT && !paused && num(f, "elapsedMs") > 1000) {
                // The left soft key pauses: the clock stands still until it is pressed again.
                pressUntil(Game.BACK, "the pause", () -> flag(f, "gameOver"));
                Game.pause(100);
                shot = look();
                assertTrue("the pause panel", messageShown(shot, 117));
                int clock = num(f, "elapsedMs");
                Game.pause(500);
                assertEquals("the clock stands still", clock, num(f, "elapsedMs"));
                pressUntil(Game.BACK, "the resume", () -> !flag(f, "gameOver"));
                Game.waitFor("the clock runs again", () -> num(f, "elapsedMs") > clock);
                // Fewer than 1800 tenths shows that the displayed clock counts down from 3:00.0.
                assertTrue("the clock counts down", clockTenths() < 1800);
                paused = true;
            } else if (state == BOUT && trying && !flag(f, "mistake")) {
                // A round is identified by turn, key index, round length and both scores; a new
                // string means a new round to answer.
                String round = left + " " + sequence + " " + num(f, "roundLength") + " " + scores[0] + scores[1];
                // The player's attack needs a key until responded is set, and the opponent's
                // attack needs one until parried is set.
                boolean attack = left && !flag(f, "responded");
                boolean parry = !left && !flag(f, "parried");
                if (!round.equals(last) && (attack || parry)) {
                    // The key shown: on an attack the right one (3, 6, 9), on the opponent's
                    // attack the left one (1, 4, 7).
                    int key = ((int[]) of(f, attack ? "rightKeyIndex" : "leftKeyIndex"))[sequence];
                    // The icon on the side of the key to press; its frame number is the key's
                    // digit.
                    Sprite icon = (Sprite) of(f, attack ? "rightIcon" : "leftIcon");
                    int iconFrame;
                    int iconX;
                    int iconY;
                    synchronized (OlympicsIndoor.game) {
                        shot = look();
                        iconFrame = icon.getFrame();
                        iconX = icon.x;
                        iconY = icon.y;
                    }
                    // Recomputed after the shot: if the round or state moved on meanwhile, the
                    // icon check is skipped, but the key is still tapped.
                    String now = flag(f, "leftTurn") + " " + num(f, "sequenceIndex") + " " + num(f, "roundLength") + " "
                            + ((int[]) of(f, "scores"))[0] + ((int[]) of(f, "scores"))[1];
                    if (now.equals(round) && num(f, "state") == BOUT) {
                        assertEquals("the key shown", key, iconFrame);
                        assertDrawn((attack ? "attack" : "parry") + " key " + key, shot, f,
                                attack ? "rightIcon" : "leftIcon", key, iconX, iconY);
                        shown++;
                    }
                    // The digit key of the shown frame, so frame 6 taps '6'.
                    tap('0' + key);
                    if (attack) {
                        attacks++;
                    } else {
                        parries++;
                    }
                    last = round;
                }
            } else if (state == ANY_KEY) {
                assertTrue("Press any key", messageShown(shot, 119));
                Game.press('5');
                Game.pause(100);
            }
            Game.pause(3);
        }
        long took = System.currentTimeMillis() - start;
        int[] scores = (int[]) of(f, "scores");
        System.out.println("fencing " + scores[0] + "-" + scores[1] + " in " + took + " ms, " + attacks
                + " attacks, " + parries + " parries");
        assertTrue(paused);
        assertTrue("keys shown", shown > 0);
        assertTrue("the player touched", scores[0] >= 1);
        // The leader must end on exactly 10 touches.
        assertTrue("10 touches", Math.max(scores[0], scores[1]) == 10);
        assertFalse(((SequenceDuelScreen) f).isWon());

        Game.waitForScreen(15);
        Game.pause(200);
        int[] cardScores = (int[]) Game.field("cardScores");
        // The same packing as table tennis: the player's touches in the high 16 bits.
        assertEquals("the recorded result", scores[0] << 16 | scores[1], cardScores[0]);
        assertEquals(scores[0] + " - " + scores[1], Game.text(MemoryMatchCanvas.resourceOffset(19)));
        shot = look();
        assertTrue("Results", messageShown(shot, 94));
        assertTrue("the score on the board", textShown(shot, MemoryMatchCanvas.resourceOffset(19), 2));
    }

    /** A bout past its lead-in: state 3, the first round about to start. */
    private static SequenceDuelScreen boutUnderWay() {
        SequenceDuelScreen f = new SequenceDuelScreen(3);
        // FIRE, 3 and CONFIRM in one batch, followed by a frame, leave the bout waiting.
        keys(f, M_FIRE, digit(3), M_CONFIRM);
        frame(f, 20);
        assertEquals("only 5 starts", WAITING, num(f, "state"));
        keys(f, digit(5));
        assertEquals(EN_GARDE, num(f, "state"));
        // 100 frames of 20 ms, 2000 ms, are still En garde; two more reach Fence, and 38 more
        // bring the bout at 2800 ms after the 5.
        frames(f, 20, 100);
        assertEquals(EN_GARDE, num(f, "state"));
        frames(f, 20, 2);
        assertEquals(FENCE, num(f, "state"));
        frames(f, 20, 38);
        assertEquals(BOUT, num(f, "state"));
        // elapsedMs is still 0 at the bout's start, so the lead-in is not counted on the clock.
        assertEquals("the clock waits for the bout", 0, num(f, "elapsedMs"));
        return f;
    }

    /** Sets up the next round: whose attack, which keys, and whether the attack is parried. */
    private static void round(SequenceDuelScreen f, boolean attack, int sequence, boolean parried) {
        set(f, "leftTurn", attack);
        set(f, "sequenceIndex", sequence);
        set(f, "parried", parried);
        set(f, "responded", false);
        set(f, "mistake", false);
        set(f, "roundTimer", 0);
    }

    /** Runs the round out; true when it ended in a touch. */
    private static boolean roundEnds(SequenceDuelScreen f) {
        int length = num(f, "roundLength");
        // Steps length / 20 - 1 frames, 74 for a round of 1500 ms, and checks that the round is
        // still on; the next frame ends it.
        frames(f, 20, length / 20 - 1);
        assertEquals("the round runs " + length + " ms", BOUT, num(f, "state"));
        int[] before = ((int[]) of(f, "scores")).clone();
        frames(f, 20, 1);
        int[] after = (int[]) of(f, "scores");
        // A touch shows as a rise in the sum of the two scores.
        return after[0] + after[1] > before[0] + before[1];
    }

    /** After a touch: two seconds of it, then the lead-in again. */
    private static void nextRound(SequenceDuelScreen f) {
        assertEquals(TOUCH, num(f, "state"));
        int clock = num(f, "elapsedMs");
        // 101 frames, 2020 ms, show the touch, and 140 more, 2800 ms, repeat the lead-in.
        frames(f, 20, 101);
        assertEquals(EN_GARDE, num(f, "state"));
        frames(f, 20, 140);
        assertEquals(BOUT, num(f, "state"));
        // elapsedMs must stay within 20 ms of its value at the touch.
        assertEquals("the clock runs only in the bout", clock, num(f, "elapsedMs"), 20);
    }

    @Test
    public void duelTouchesScoreAsTheRulesSay() throws Exception {
        still(() -> {
            // Key digits for sequence indexes 0 to 2: left for parries, right for attacks.
            int[] left = {1, 4, 7};
            int[] right = {3, 6, 9};
            for (int sequence = 0; sequence < 3; sequence++) {
                SequenceDuelScreen f = boutUnderWay();
                int[] scores = (int[]) of(f, "scores");

                // An attack: the first press of the key shown on the right scores at the round's end.
                round(f, true, sequence, false);
                // The right key first and then a left key: the first press sets responded, and the
                // touch for the player stands.
                keys(f, digit(right[sequence]), digit(left[sequence]));
                assertTrue(flag(f, "responded"));
                assertTrue("a touch for the player", roundEnds(f));
                assertArrayEquals(new int[] {1, 0}, scores);
                assertTrue(flag(f, "lastWasLeft"));
                nextRound(f);

                // A wrong key first locks the attack out.
                round(f, true, sequence, false);
                // A left key on an attack sets mistake; the right key afterwards does not score.
                keys(f, digit(left[sequence]));
                keys(f, digit(right[sequence]));
                assertTrue(flag(f, "mistake"));
                assertFalse("no touch", roundEnds(f));
                assertFalse("the attack passes to the opponent", flag(f, "leftTurn"));

                // No key on an attack: no touch either.
                round(f, true, sequence, false);
                assertFalse("no touch", roundEnds(f));

                // A parried attack scores nothing and the next round is 100 ms shorter.
                round(f, true, sequence, true);
                // The attack is answered with the right key, but parried is set, so no touch is
                // scored.
                keys(f, digit(right[sequence]));
                assertFalse("parried", roundEnds(f));
                // From 1500, a parried attack makes the next round 1400.
                assertEquals(1400, num(f, "roundLength"));

                // The opponent's attack: the key shown on the left parries, the round is shorter.
                round(f, false, sequence, false);
                // The left key on the opponent's attack parries, and the round after it is 100 ms
                // shorter again.
                keys(f, digit(left[sequence]), digit(left[sequence]));
                assertFalse("parried", roundEnds(f));
                assertEquals(1300, num(f, "roundLength"));

                // An unparried attack is a touch for the opponent, and the rounds are 1.5 s again.
                round(f, false, sequence, false);
                assertTrue("a touch for the opponent", roundEnds(f));
                assertArrayEquals(new int[] {1, 1}, scores);
                assertFalse(flag(f, "lastWasLeft"));
                // A touch puts the round length back to 1500.
                assertEquals(1500, num(f, "roundLength"));
                nextRound(f);

                // A wrong parry is a touch for the opponent too.
                round(f, false, sequence, false);
                // A right key first on the opponent's attack is a mistake, and the left key after
                // it does not save the round.
                keys(f, digit(right[sequence]), digit(left[sequence]));
                assertTrue(flag(f, "mistake"));
                assertTrue("a touch for the opponent", roundEnds(f));
                assertArrayEquals(new int[] {1, 2}, scores);
                nextRound(f);
            }
        });
    }

    @Test
    public void duelEndsAtTenTouches() throws Exception {
        still(() -> {
            for (int side = 0; side < 2; side++) {
                SequenceDuelScreen f = boutUnderWay();
                int[] scores = (int[]) of(f, "scores");
                // Side 0 starts at 9-7 and the player attacks with 6, the right key of sequence 1;
                // side 1 starts at 4-9 and the opponent's attack goes unanswered.
                scores[0] = side == 0 ? 9 : 4;
                scores[1] = side == 0 ? 7 : 9;
                if (side == 0) {
                    round(f, true, 1, false);
                    keys(f, digit(6));
                } else {
                    round(f, false, 1, false);
                }
                assertTrue(roundEnds(f));
                assertEquals("ten touches end the bout", BOUT_OVER, num(f, "state"));
                // The result is shown for 100 frames, then two more bring the any-key prompt,
                // where M_PAUSE ends the bout.
                frames(f, 20, 100);
                assertEquals(BOUT_OVER, num(f, "state"));
                frames(f, 20, 2);
                assertEquals(ANY_KEY, num(f, "state"));
                keys(f, M_PAUSE);
                assertFalse("any key, the left soft key too, ends it", frame(f, 20));
                assertFalse(f.isWon());
                // For side 0 the packed score is 10 << 16 | 7, which is 655367.
                assertEquals(scores[0] << 16 | scores[1], f.packScores());
            }
        });
    }

    @Test
    public void duelClockEndsTheBoutAfterThreeMinutesUnlessTied() throws Exception {
        still(() -> {
            // Three minutes of rounds in play: the lead then wins.
            SequenceDuelScreen f = boutUnderWay();
            int[] scores = (int[]) of(f, "scores");
            scores[0] = 3;
            scores[1] = 2;
            int ms = 0;
            while (num(f, "state") == BOUT) {
                // The player parries every attack and makes none, so no touch ends the bout
                // before the clock.
                set(f, "parried", !flag(f, "leftTurn"));
                // 50 ms frames, each counted in ms.
                frame(f, 50);
                ms += 50;
                assertTrue(ms < 200000);
            }
            // 3601 frames of 50 ms run to 180050, while elapsedMs stops at exactly 180000.
            assertEquals("the clock ends the bout", 180050, ms);
            assertEquals(BOUT_OVER, num(f, "state"));
            assertEquals(180000, num(f, "elapsedMs"));
            assertArrayEquals(new int[] {3, 2}, scores);
            // 101 frames of the result, then the any-key prompt.
            frames(f, 20, 101);
            assertEquals(ANY_KEY, num(f, "state"));

            // Tied at three minutes, the bout goes on to the next touch.
            f = boutUnderWay();
            scores = (int[]) of(f, "scores");
            scores[0] = 2;
            scores[1] = 2;
            set(f, "elapsedMs", 179900);
            // From 179900, a parried attack of the player's and ten 20 ms frames reach 180000 with
            // the scores level.
            round(f, true, 0, true);
            frames(f, 20, 10);
            assertEquals(180000, num(f, "elapsedMs"));
            assertEquals("tied: the bout goes on", BOUT, num(f, "state"));
            // An unanswered attack of the opponent's with sequence 2 gives 2-3.
            round(f, false, 2, false);
            assertTrue("a touch", roundEnds(f));
            assertArrayEquals(new int[] {2, 3}, scores);
            assertEquals(TOUCH, num(f, "state"));
            // After the touch and the lead-in, 241 frames, the bout is over.
            frames(f, 20, 101 + 140);
            assertEquals("the touch ends the bout", BOUT_OVER, num(f, "state"));
        });
    }

    @Test
    public void duelRoundsStayPlayableThroughALongRunOfParries() throws Exception {
        still(() -> {
            SequenceDuelScreen f = boutUnderWay();
            int[] left = {1, 4, 7};
            // Every attack of the player is parried and the player parries every attack: each
            // round is 100 ms shorter than the one before, down to a floor.
            int last = num(f, "roundLength");
            // Even rounds are parried attacks of the player's; odd rounds are attacks of the
            // opponent's, parried with the left key of r % 3.
            for (int r = 0; r < 40; r++) {
                boolean attack = r % 2 == 0;
                round(f, attack, r % 3, attack);
                if (!attack) {
                    keys(f, digit(left[r % 3]));
                }
                int ms = 0;
                // ms == 0 forces at least one frame, since round() sets roundTimer to 0.
                while (num(f, "roundTimer") > 0 || ms == 0) {
                    frame(f, 20);
                    ms += 20;
                    // 1600 ms is the longest round, 1500, plus some frame steps.
                    assertTrue("the round ends", ms <= 1600);
                }
                int length = num(f, "roundLength");
                assertEquals("no touch", BOUT, num(f, "state"));
                // From 1500, fourteen rounds reach 100, and the rounds after that stay at 100.
                assertTrue("rounds shorten to a floor of 100 ms: " + length, length == Math.max(last - 100, 100));
                last = length;
                // The cards of the next round are drawn from the round's progress.
                int[] cards = (int[]) of(f, "shownCards");
                // Both shown cards stay from 0 to 10 at every round length, down to the floor.
                assertTrue(cards[0] >= 0 && cards[0] <= 10 && cards[1] >= 0 && cards[1] <= 10);
            }
            assertEquals(100, last);
        });
    }

    // ================================================================ pause panel

    @Test
    public void eachEventQuitsFromThePausePanelToTheSettings() {
        // For each event: its field, the flag of its pause panel and the flag of its quit
        // question.
        String[] fields = {"tableTennis", "weightlifting", "fencing"};
        String[] paused = {"ended", "paused", "gameOver"};
        String[] secondPage = {"inResultPanel", "confirmingQuit", "confirming"};
        for (int mode = 0; mode < 3; mode++) {
            // 250 matters only to weightlifting, where it is the wheel's starting weight, so no UP
            // presses are needed.
            Object event = enter(mode, fields[mode], 250);
            String pausedFlag = paused[mode];
            String pageFlag = secondPage[mode];
            // Waits 300 ms before BACK is pressed.
            Game.pause(300);
            pressUntil(Game.BACK, "the pause panel", () -> flag(event, pausedFlag));
            Game.pause(100);
            int[] shot = look();
            assertTrue("Pause", messageShown(shot, 117));
            // The right soft key asks whether to quit; No goes back to the panel.
            pressUntil(Game.CONFIRM, "the quit question", () -> flag(event, pageFlag));
            Game.pause(100);
            shot = look();
            assertTrue("Quit this event?", messageShown(shot, 118));
            // On the question the soft keys are No on one side and Yes on the other, in font 1.
            assertTrue("the No soft key", textShown(shot, id(48), 1));
            assertTrue("the Yes soft key", textShown(shot, id(47), 1));
            // BACK answers No: the question closes and the pause panel stays.
            pressUntil(Game.BACK, "No", () -> !flag(event, pageFlag));
            assertTrue("still paused", flag(event, pausedFlag));
            pressUntil(Game.CONFIRM, "the quit question", () -> flag(event, pageFlag));
            // Yes leaves the event for the settings, with no result.
            String field = fields[mode];
            // Asked again, CONFIRM answers Yes and the event field clears.
            pressUntil(Game.CONFIRM, "the settings", () -> Game.field(field) == null);
            Game.waitForScreen(4);
            assertNull(runningEvent());
            // The settings come back with the first item highlighted, so the next enter needs no
            // UP presses.
            assertEquals("single event highlighted", 0, ((Banner) Game.field("listWidget")).getIndex());
        }
    }
}
