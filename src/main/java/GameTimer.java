import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Paces the game frames and updates and paints vectors of entities.
 */
public class GameTimer {

    // frame length that update() paces to, in milliseconds
    static final int FRAME_MILLIS = 50;

    public Random random = new Random();
    // when the pause after the last frame ends, and how long the last frame took
    private long frameStart;
    private long elapsed;

    /**
     * Ends a frame: measures the time it took since the pause after the
     * previous frame.
     */
    public void tick() {
        long now = System.currentTimeMillis();
        elapsed = now - frameStart;
        // The next frame starts once FRAME_MILLIS have passed: a 30 ms frame leaves a 20 ms pause,
        // a 70 ms one none.
        frameStart = now + Math.max(0, FRAME_MILLIS - elapsed);
    }

    /**
     * Returns how long the last ticked frame took, in milliseconds.
     */
    public long elapsed() {
        return elapsed;
    }

    /**
     * Updates every entity of the vector. Goes backwards, so an entity may
     * leave the vector during the pass.
     */
    public static void updateAll(Vector entities, int time) {
        for (int i = entities.size() - 1; i >= 0; i--) {
            // An update may remove several entities, so i can exceed the size.
            if (i < entities.size()) {
                ((Entity) entities.elementAt(i)).update(time);
            }
        }
    }

    /**
     * Paints every entity of the vector.
     */
    public static void paintAll(Vector entities, Graphics g) {
        // Vector order is paint order: later entities cover earlier ones.
        for (int i = 0; i < entities.size(); i++) {
            ((Entity) entities.elementAt(i)).paint(g);
        }
    }
}
