/**
 * Position and speed of a game object, in world pixels.
 */
public class Position {

    // top left corner
    public double x;
    public double y;
    // pixels a frame
    public double vx;
    /**
     * Doubles let speeds below a pixel a frame add up.
     */
    public double vy;
}
