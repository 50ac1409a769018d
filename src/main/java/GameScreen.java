import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game's canvas: runs the game loop and hands its offscreen buffer to
 * the game.
 */
public class GameScreen extends GameCanvas implements Runnable {

    UnderwaterGame game;
    /**
     * Written by stop() from another thread and read by the loop, so it must be volatile.
     */
    private volatile boolean running;

    public GameScreen() {
        // key events suppressed: the game reads getKeyStates()
        super(true);
        game = new UnderwaterGame(this);
    }

    /**
     * Returns the offscreen buffer's Graphics; flushGraphics() shows it.
     */
    public Graphics getBufferGraphics() {
        return getGraphics();
    }

    /**
     * Starts the game thread.
     */
    public void start() {
        running = true;
        new Thread(this).start();
    }

    /**
     * Stops the game thread after its current frame.
     */
    public void stop() {
        running = false;
    }

    public void run() {
        // Checked only between frames, so stop() takes effect after the current one.
        while (running) {
            game.update();
        }
    }
}
