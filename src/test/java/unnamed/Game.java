package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import fensaro.OlympicsIndoor;

/**
 * Starts the MIDlet once in MicroEmulator without a window and drives it as a player would:
 * keys go to the canvas, time passes on the canvas's own frame loop.
 */
final class Game {
    static final int BACK = 21;
    static final int CONFIRM = 22;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private Game() {
    }

    /** Starts the MIDlet on the first call; later calls start the menus afresh. */
    static synchronized MemoryMatchCanvas start() {
        if (OlympicsIndoor.game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fensaro.OlympicsIndoor"});
        } else {
            // A fresh start of the program: the sound registry is empty again.
            set(null, SoundManager.class, "maxSounds", Integer.valueOf(-1));
            OlympicsIndoor.game.queueScreen(new MemoryMatchCanvas());
        }
        waitFor("the menus", () -> menu() != null && menu() == pending());
        return menu();
    }

    static MemoryMatchCanvas menu() {
        return (MemoryMatchCanvas) get(OlympicsIndoor.game, GameCanvas.class, "activeScreen");
    }

    private static Object pending() {
        return get(OlympicsIndoor.game, GameCanvas.class, "pendingScreen");
    }

    /** The Latin-1 text at offset in the text buffer, up to its ending 0. */
    static String text(int offset) {
        StringBuilder text = new StringBuilder();
        for (int i = offset; GameCanvas.screenBuffer[i] != 0; i++) {
            text.append((char) (GameCanvas.screenBuffer[i] & 255));
        }
        return text.toString();
    }

    /** The menus' current screen number. */
    static int screen() {
        return ((Short) get(menu(), MemoryMatchCanvas.class, "screenState")).intValue();
    }

    static Object field(String name) {
        return get(menu(), MemoryMatchCanvas.class, name);
    }

    static Object get(Object owner, Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object owner, Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, two frames apart, on the event thread as the device does. */
    static void press(int keyCode) {
        key(keyCode, true);
        pause(60);
        key(keyCode, false);
        pause(60);
    }

    static void key(final int keyCode, final boolean down) {
        Display.getDisplay(TextRenderer.getMidlet()).callSerially(new Runnable() {
            public void run() {
                if (down) {
                    OlympicsIndoor.game.keyPressed(keyCode);
                } else {
                    OlympicsIndoor.game.keyReleased(keyCode);
                }
            }
        });
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            press(keyCode);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void waitForScreen(int screen) {
        waitFor("screen " + screen, () -> screen() == screen);
    }

    /** What the canvas shows now, as ARGB pixels of the 176 x 204 play area. */
    static int[] shot() {
        Image image = Image.createImage(176, 204);
        OlympicsIndoor.game.paint(image.getGraphics());
        int[] pixels = new int[176 * 204];
        image.getRGB(pixels, 0, 176, 0, 0, 176, 204);
        return pixels;
    }
}
