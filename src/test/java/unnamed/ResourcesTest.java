/*
 * Checks the game's bundled resources after Game.start: sprite frame counts, the texts of all five
 * languages, the sizes of fixed entries, and the six sound slots with their MIDI files.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.sound.midi.MidiSystem;

import org.junit.Test;

public class ResourcesTest {

    /** Each loadSprite id with the frames its callers select. */
    private static final int[][] FRAMES = {
        {0, 1}, {1, 1}, {2, 1}, {3, 1}, {4, 1}, {5, 1}, {6, 1}, {7, 1}, {8, 7}, {9, 2}, {10, 1},
        {11, 3}, {12, 2}, {13, 1}, {14, 4}, {15, 10}, {16, 1}, {17, 2}, {18, 2}, {19, 4}, {20, 16},
        {21, 1}, {22, 4}, {23, 1}, {26, 1}, {27, 1}, {28, 1}, {29, 1}, {31, 1}, {32, 1}, {33, 1},
        {34, 1}, {35, 8}, {36, 10}, {37, 10}, {38, 10}, {43, 1}, {44, 3}, {45, 1}, {46, 1}, {47, 1},
        {48, 3}, {49, 3}, {50, 3}, {51, 1}, {52, 1}, {53, 1}, {54, 1},
    };

    @Test
    public void everySpriteLoadsWithItsFrames() {
        Game.start();
        for (int[] entry : FRAMES) {
            Sprite sprite = MemoryMatchCanvas.loadSprite((short) entry[0]);
            assertNotNull("sprite " + entry[0], sprite);
            javax.microedition.lcdui.Image image = MemoryMatchCanvas.loadImage((short) entry[0], null);
            assertNotNull("image of sprite " + entry[0], image);
            // Frames are counted as whole sprite cells across times whole cells down, so an image
            // 4 cells wide and 4 high gives 16, as id 20 expects; integer division drops any
            // partial edge cell.
            assertEquals("frames of sprite " + entry[0], entry[1],
                    image.getWidth() / sprite.width * (image.getHeight() / sprite.height));
        }
    }

    @Test
    public void everyTextOfEveryLanguageIsThereAndFixedEntriesKeepTheirSizes() {
        Game.start();
        byte[] buf = GameCanvas.screenBuffer;
        // The language index lives in the static stage field, so it is restored in finally to keep
        // later tests on their starting language.
        int saved = MemoryMatchCanvas.stage;
        try {
            for (int stage = 0; stage < 5; stage++) {
                MemoryMatchCanvas.stage = stage;
                for (int id = 0; id < 152; id++) {
                    int offset = MemoryMatchCanvas.resourceOffset(id);
                    // Each text must start with a nonzero byte, except id 37.
                    assertTrue("text " + id + " of language " + stage, id == 37 || buf[offset] != 0);
                    // Records (27..29) start with binary fields.
                    for (int i = offset; buf[i] != 0 && (id < 27 || id > 29); i++) {
                        TextRenderer.setFont(2);
                        // Each byte before the zero terminator must be a newline (10) or have
                        // positive width in font 2.
                        assertTrue("glyph " + (buf[i] & 255), buf[i] == 10 || TextRenderer.charWidth(buf[i]) > 0);
                    }
                    assertTrue("text " + id + " below the fonts' tables", offset < 19824);
                }
            }
        } finally {
            MemoryMatchCanvas.stage = saved;
        }
        for (int name = 13; name <= 16; name++) {
            // Names 13 to 16 sit 11 bytes apart, so name 15 starts at the offset of 13 plus 22.
            assertEquals(MemoryMatchCanvas.resourceOffset(13) + 11 * (name - 13), MemoryMatchCanvas.resourceOffset(name));
        }
        int[][] sizes = {{19, 9}, {26, 9}, {27, 15}, {28, 13}, {29, 13}, {30, 10}, {34, 3}, {35, 6}, {36, 6}};
        for (int[] size : sizes) {
            int offset = MemoryMatchCanvas.resourceOffset(size[0]);
            // Entries lie back to back and end in a zero, so the next offset minus this one, minus
            // that terminator, is the length.
            int length = MemoryMatchCanvas.resourceOffset(size[0] + 1) - offset - 1;
            // Ids 19 to 26 need at least their size, the others exactly it.
            assertTrue("size of entry " + size[0], size[0] >= 19 && size[0] <= 26 ? length >= size[1] : length == size[1]);
        }
    }

    @Test
    public void sixSoundsAreRegisteredFromValidMidiFiles() throws Exception {
        Game.start();
        int[] slots = {MemoryMatchCanvas.sfxSelect, MemoryMatchCanvas.sfxFlip, MemoryMatchCanvas.sfxMatch,
            MemoryMatchCanvas.sfxMiss, MemoryMatchCanvas.sfxWin, (Integer) Game.field("musicId")};
        for (int i = 0; i < slots.length; i++) {
            // The five effects and the music must hold slots 0 to 5 in this order.
            assertEquals(i, slots[i]);
        }
        String[] paths = {"/MU0.mid", "/SFX0.mid", "/SFX1.mid", "/SFX2.mid", "/SFX3.mid", "/SFX4.mid"};
        for (String path : paths) {
            // Each file must parse as a MIDI sequence with a positive tick length.
            assertTrue(path, MidiSystem.getSequence(getClass().getResource(path)).getTickLength() > 0);
        }
    }
}
