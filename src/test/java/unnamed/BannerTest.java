/*
 * Drives the running game through the Game test helper and checks Banner behaviour: a list moved
 * by arrows and digits with key repeat, a multi-tap name field, a number wheel built directly, and
 * scrolling help text compared by screenshots. Each test starts the game, waits for a screen
 * number, then presses keys and reads widget state, the shared screen buffer or pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class BannerTest {

    private static Banner list() {
        return (Banner) Game.field("listWidget");
    }

    private static void toLanguageMenu() {
        Game.start();
        Game.waitForScreen(3);
    }

    @Test
    public void listMovesWithArrowsAndDigitsStopsAtItsEndsAndRepeatsAHeldKey() {
        toLanguageMenu();
        // From index 0, DOWN and the digit 8 each move one step.
        Game.press(Game.DOWN, '8');
        assertEquals(2, list().getIndex());
        Game.press(Game.UP);
        assertEquals(1, list().getIndex());
        Game.press('2', Game.UP);
        assertEquals(0, list().getIndex());
        // A key the list can't use at its end goes on to the menu, which leaves the screen as is.
        Game.press(Game.UP);
        assertEquals(3, Game.screen());
        assertEquals(0, list().getIndex());
        Game.key(Game.DOWN, true);
        // Holding DOWN repeats the step; the next press staying at 4 shows the list ends there.
        Game.pause(1200);
        Game.key(Game.DOWN, false);
        Game.pause(100);
        assertEquals("a held key runs to the end", 4, list().getIndex());
        Game.press(Game.DOWN);
        assertEquals(4, list().getIndex());
        Game.press(Game.UP, Game.UP, Game.UP, Game.UP);
    }

    @Test
    public void nameFieldTypesByMultiTapDeletesAndRefusesAnEmptyName() {
        toLanguageMenu();
        Game.press(Game.CONFIRM);
        Game.waitForScreen(4);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(7);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(8);
        // Where the typed name starts in GameCanvas.screenBuffer.
        int offset = (Integer) Game.field("recordOffset");
        byte[] buf = GameCanvas.screenBuffer;
        Game.press(Game.CONFIRM);
        assertEquals("an empty name is refused", 8, Game.screen());
        Game.press('4', '4', '4');
        // The pause settles the third tap of 4 as 'I'; a different key commits a pending letter at
        // once, as 6 6 then 2 2 show.
        Game.pause(1100);
        Game.press('6', '6', '2', '2');
        assertEquals("Inb", new String(buf, offset, 3));
        Game.press('*');
        assertEquals("In", new String(buf, offset, 2));
        assertEquals(0, buf[offset + 2]);
        Game.press('*', '*');
        assertEquals(0, buf[offset]);
        Game.press(Game.CONFIRM);
        assertEquals(8, Game.screen());
        // Two taps of 5 give a capital 'K', being the first letter.
        Game.press('5', '5');
        Game.press(Game.CONFIRM);
        Game.waitForScreen(9);
        assertEquals('K', buf[offset]);
        assertEquals(0, buf[offset + 1]);
    }

    @Test
    public void numberWheelStaysInItsRangeAndWritesItsDigits() {
        Game.start();
        int offset = MemoryMatchCanvas.resourceOffset(34);
        Banner wheel = new Banner();
        // The asserts below show a start at 250, a range of 231 to 270, key 1 stepping up and key
        // 2 down.
        wheel.set(0, GameCanvas.screenBuffer, offset, 0, 0, 250, 231, 270, 1);
        assertTrue(wheel.consumeKey(1));
        assertEquals(251, wheel.getChoice());
        // Thirty steps from 251 would pass 270, so they stop at the top.
        for (int i = 0; i < 30; i++) {
            wheel.consumeKey(1);
        }
        assertEquals(270, wheel.getChoice());
        assertFalse("no step past the top", wheel.consumeKey(1));
        for (int i = 0; i < 50; i++) {
            wheel.consumeKey(2);
        }
        assertEquals(231, wheel.getChoice());
        // The wheel writes its value as digits ending at 0 at the given offset.
        assertEquals("231", new String(GameCanvas.screenBuffer, offset, 3));
        assertEquals(0, GameCanvas.screenBuffer[offset + 3]);
    }

    @Test
    public void helpTextWrapsInsideTheScreenAndScrolls() {
        toLanguageMenu();
        Game.press(Game.CONFIRM);
        Game.waitForScreen(4);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.CONFIRM);
        Game.waitForScreen(18);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(19);
        // Lets the help screen paint before the first screenshot.
        Game.pause(100);
        int[] first = Game.shot();
        Game.press(Game.DOWN);
        // DOWN scrolls the text, and UP brings back the exact first picture.
        assertFalse("the text moved", Arrays.equals(first, Game.shot()));
        Game.press(Game.UP);
        assertTrue("and back", Arrays.equals(first, Game.shot()));
        Game.press(Game.BACK);
        Game.waitForScreen(18);
    }
}
