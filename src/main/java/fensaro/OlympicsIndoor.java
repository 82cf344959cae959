/*
 * Entry point for the MIDlet. The constructor sets up TextRenderer. The first startApp creates the
 * shared GameCanvas, queues a MemoryMatchCanvas as its first screen, shows the canvas and passes
 * it to callSerially. Later startApp calls and pauseApp only change the canvas's focus state.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.MemoryMatchCanvas;
import unnamed.TextRenderer;

public final class OlympicsIndoor extends MIDlet {

    public static GameCanvas game;

    public OlympicsIndoor() {
        TextRenderer.init(this);
    }

    @Override
    protected void startApp() {
        if (game == null) {
            game = new GameCanvas();
            MemoryMatchCanvas menu = new MemoryMatchCanvas();
            game.queueScreen(menu);
            Display.getDisplay(this).setCurrent(game);
            Display.getDisplay(this).callSerially(game);
        } else {
            game.setFocusState(false, true);
        }
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }

    @Override
    protected void pauseApp() {
        game.setFocusState(true, true);
    }
}
