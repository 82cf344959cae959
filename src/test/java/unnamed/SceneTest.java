package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.lcdui.Display;

import org.junit.Test;

import fensaro.OlympicsIndoor;

public class SceneTest {

    /** From the README's start: one player, the fourth event, through rules and matchup. */
    private static Scene startDiving() {
        Game.start();
        Game.waitForScreen(3);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(4);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(7);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(8);
        Game.press(50, Game.CONFIRM);
        Game.waitForScreen(9);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(10);
        Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.CONFIRM);
        Game.waitForScreen(11);
        Game.press(Game.CONFIRM);
        Game.waitForScreen(12);
        Game.press(Game.CONFIRM);
        Game.waitFor("the diving event", () -> Game.field("diving") != null);
        return (Scene) Game.field("diving");
    }

    private static int intOf(Scene scene, String name) {
        return ((Number) Game.get(scene, Scene.class, name)).intValue();
    }

    private static void waitForPhase(Scene scene, int phase) {
        Game.waitFor("phase " + phase, () -> intOf(scene, "phase") == phase);
    }

    /**
     * Presses a key on the first frame that shows when to: the check and the key events run on
     * the display's event thread between the game's frames, as a player reacting to each frame
     * would, so a busy machine cannot make the press late.
     */
    private static void pressWhen(String what, Game.Condition when, int keyCode) {
        Display display = Display.getDisplay(TextRenderer.getMidlet());
        AtomicBoolean pressed = new AtomicBoolean();
        AtomicBoolean stop = new AtomicBoolean();
        display.callSerially(new Runnable() {
            @Override
            public void run() {
                if (when.holds()) {
                    OlympicsIndoor.game.keyPressed(keyCode);
                    pressed.set(true);
                } else if (!stop.get()) {
                    display.callSerially(this);
                }
            }
        });
        try {
            Game.waitFor(what, pressed::get);
        } finally {
            stop.set(true);
        }
        Game.pause(60);
        display.callSerially(() -> OlympicsIndoor.game.keyReleased(keyCode));
        Game.pause(60);
    }

    private static int record() {
        int entry = MemoryMatchCanvas.resourceOffset(29);
        return TextRenderer.readShort(GameCanvas.screenBuffer, entry + 1);
    }

    @Test
    public void fourthEventPlayedByKeysRecordsItsTotalAsTheNewRecord() {
        Scene scene = startDiving();
        assertEquals(4033, record());
        for (int dive = 0; dive < Scene.DIVES; dive++) {
            waitForPhase(scene, 1);
            // Jump when the meter nears its top, as a player watching it would.
            pressWhen("a high meter", () -> intOf(scene, "power") >= 975, Game.FIRE);
            assertTrue("jumped", (Boolean) Game.get(scene, Scene.class, "jumped"));
            // Open out early in the clean-entry zone, on the frame nearest to it, leaving the rest
            // of the zone for a frame that comes late.
            int open = Scene.FLIGHT_MS - Scene.ENTRY_BEST - Scene.ENTRY_ZONE / 2;
            pressWhen("the water",
                    () -> intOf(scene, "stateTimer") + GameCanvas.frameMillis / 2 >= open, '5');
            waitForPhase(scene, 2);
        }
        waitForPhase(scene, 3);
        int total = scene.getResult();
        // The left soft key is "any key" here: it finishes instead of pausing.
        Game.press(Game.BACK);
        Game.waitFor("the event's end", () -> Game.screen() == 14 || Game.screen() == 15);
        assertFalse(scene.isSuccess());
        assertTrue("a near-perfect run beats the record: " + total, total > 4033);
        // A total above the record leads to the new-record screen before the results board.
        assertEquals(14, Game.screen());
        assertEquals("the only player's result", total, ((int[]) Game.field("cardScores"))[0]);
        assertEquals(total, record());
        Game.press(Game.CONFIRM);
        Game.waitForScreen(15);
    }

    @Test
    public void leftSoftKeyPausesAndResumesAndThePanelsSecondPageQuitsWithoutAResult() {
        Scene scene = startDiving();
        Game.press(Game.BACK);
        assertTrue("paused", (Boolean) Game.get(scene, Scene.class, "paused"));
        int frozen = intOf(scene, "stateTimer");
        Game.pause(150);
        assertEquals("no time passes while paused", frozen, intOf(scene, "stateTimer"));
        Game.press(Game.BACK);
        assertFalse("resumed", (Boolean) Game.get(scene, Scene.class, "paused"));
        Game.waitFor("time to run again", () -> intOf(scene, "stateTimer") > frozen);

        Game.press(Game.BACK, Game.CONFIRM);
        assertTrue("second page", (Boolean) Game.get(scene, Scene.class, "quitPage"));
        Game.press(Game.BACK);
        assertFalse("back to the first page", (Boolean) Game.get(scene, Scene.class, "quitPage"));
        assertTrue("still paused", (Boolean) Game.get(scene, Scene.class, "paused"));
        Game.press(Game.CONFIRM, Game.CONFIRM);
        Game.waitForScreen(4);
        assertNull(Game.field("diving"));
        assertTrue(scene.isSuccess());
        assertEquals(4033, record());
    }

    @Test
    public void diveScoringRules() {
        // The entry earns 1000 in a zone around its best moment, less the further outside it.
        int zoneEnd = Scene.ENTRY_BEST + Scene.ENTRY_ZONE;
        assertEquals(400 + 1000, Scene.scoreDive(800, Scene.ENTRY_BEST - Scene.ENTRY_ZONE));
        assertEquals(400 + 1000, Scene.scoreDive(800, zoneEnd));
        assertEquals(400 + 900, Scene.scoreDive(800, Scene.ENTRY_BEST - Scene.ENTRY_ZONE - 13));
        assertEquals(400 + 900, Scene.scoreDive(800, zoneEnd + 13));
        assertEquals("as the diver touches the water", 400 + 384, Scene.scoreDive(800, 0));
        assertEquals(400 + 7, Scene.scoreDive(800, zoneEnd + Scene.ENTRY_WINDOW - 1));
        assertEquals("far too early", 400, Scene.scoreDive(800, zoneEnd + Scene.ENTRY_WINDOW));
        assertEquals("never opened out", 400, Scene.scoreDive(800, -1));
        assertEquals(0, Scene.scoreDive(0, -1));
        // The meter rises to 1000 in one sweep, falls back in the next, and starts again.
        assertEquals(500, Scene.meterPower(250, 500));
        assertEquals(1000, Scene.meterPower(500, 500));
        assertEquals(500, Scene.meterPower(750, 500));
        assertEquals(0, Scene.meterPower(1000, 500));
        assertEquals(300, Scene.meterPower(1360, 800));
    }
}
