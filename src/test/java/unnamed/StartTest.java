/*
 * Checks that the game starts on screen 0, moves through screen 1 to screen 3, and draws the
 * list's first item there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void titleThenSplashThenLanguageMenuWithItsFirstItemDrawn() {
        Game.start();
        assertEquals(0, Game.screen());
        Game.waitForScreen(1);
        Game.waitForScreen(3);
        Game.pause(100);
        Banner list = (Banner) Game.field("listWidget");
        int[] pixels = Game.shot();
        int white = 0;
        // Counts opaque white pixels in the 24 rows from the list's top, across 176 columns.
        for (int y = list.getTop(); y < list.getTop() + 24; y++) {
            for (int x = 0; x < 176; x++) {
                if (pixels[y * 176 + x] == 0xffffffff) {
                    white++;
                }
            }
        }
        assertTrue("letters of the first item", white > 50);
    }
}
