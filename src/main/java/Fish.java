/**
 * A fish (or any sea creature) that wanders sideways.
 */
public class Fish extends Entity {

    String name;
    // pixels a frame, 0 = still
    public double speed;
    // a new wander's speed is up to speedFactor pixels a frame
    public double speedFactor = 1;
    // frames between two wanders
    public int wanderFrames;
    // x range to stay in, when wanderMax > wanderMin
    public int wanderMin;
    public int wanderMax;
    private int direction = 1;
    private int frames;

    public Fish(UnderwaterGame game, String imagePath, int width, int height,
            String name, boolean small) {
        super(game, imagePath, width, height);
        this.name = name;
        if (small) {
            // Small ones join the background sprites, the others the moving sprites.
            game.backgroundSprites.addElement(this);
        } else {
            game.movingSprites.addElement(this);
        }
    }

    public void update(int time) {
        // picks a new wander: a random direction and speed
        if (++frames >= wanderFrames) {
            frames = 0;
            direction = game.timer.random.nextBoolean() ? 1 : -1;
            // Speed falls in [0, speedFactor).
            speed = speedFactor * game.timer.random.nextDouble();
        }
        position.vx = direction * speed;
        super.update(time);

        // turns back at the bounds
        int min = 0;
        int max = game.mapWidth - width;
        if (wanderMax > wanderMin) {
            min = wanderMin;
            // Keeps the right edge inside: wanderMin 500, wanderMax 800, width 64 gives x from 500
            // to 736.
            max = wanderMax - width;
        }
        if (position.x < min) {
            position.x = min;
            direction = 1;
        } else if (position.x > max) {
            position.x = max;
            direction = -1;
        }
    }
}
