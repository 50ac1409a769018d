/*
 * Builds the game screen on the first startApp only, shows it and starts its game thread;
 * destroyApp stops that thread after its current frame.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the underwater game.
 */
public class UnderwaterMIDlet extends MIDlet {

    GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stop();
        }
    }
}
