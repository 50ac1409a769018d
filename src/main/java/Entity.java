import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Base of the game objects: a position in the world and a sprite of the
 * object's image.
 */
public class Entity {

    UnderwaterGame game;
    Position position = new Position();
    int width;
    int height;
    private Sprite sprite;

    public Entity(UnderwaterGame game, String imagePath, int width, int height) {
        this.game = game;
        this.width = width;
        this.height = height;
        try {
            // The image is cut into width by height frames; a failed load becomes an unchecked
            // exception naming the path.
            sprite = new Sprite(Image.createImage(imagePath), width, height);
        } catch (IOException e) {
            throw new RuntimeException("Resim y\u00fcklenemedi. " + imagePath + ": " + e);
        }
    }

    public Position getPosition() {
        return position;
    }

    /**
     * Returns the sprite, moved to the current position.
     */
    Sprite getSprite() {
        // Collisions and painting go through here, so both see the position truncated to whole
        // pixels.
        sprite.setPosition((int) position.x, (int) position.y);
        return sprite;
    }

    /**
     * Moves the object by its speed.
     */
    public void update(int time) {
        // Speed is pixels a frame; time plays no part.
        position.x += position.vx;
        position.y += position.vy;
    }

    /**
     * Paints the object; the graphics are already translated by the camera.
     */
    public void paint(Graphics g) {
        getSprite().paint(g);
    }
}
