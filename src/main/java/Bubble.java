/**
 * A bubble that rises from the seabed to the surface, again and again.
 */
public class Bubble extends Entity {

    // the seabed depth it rises from, taken on the first update
    private double startY = -1;

    public Bubble(UnderwaterGame game) {
        super(game, "/burbuja.png", 8, 8);
        position.vy = -1;
        game.foregroundSprites.addElement(this);
    }

    public void update(int time) {
        // -1 marks the depth as not yet taken, so the position given after construction is the one
        // kept.
        if (startY < 0) {
            startY = position.y;
        }
        super.update(time);
        // starts again from the seabed when it reaches the surface
        if (position.y <= game.waterImageHalfHeight) {
            position.y = startY;
        }
    }
}
