import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The diver: swims with the keys, picks up items and scores them at the
 * surface.
 */
public class Diver extends Entity {

    // what the diver carries; null means nothing
    Vector sprites;

    public Diver(UnderwaterGame game) {
        super(game, "/buzo.png", 32, 16);
    }

    public void update(int time) {
        Position p = position;
        // the water bleeds speed: waterDrag is kept per second, at 20 frames a second
        double keep = 1 - (1 - game.waterDrag) / 20;
        p.vx *= keep;
        p.vy *= keep;
        // carried items ride along and their weight pulls the diver down
        if (sprites != null) {
            for (int i = 0; i < sprites.size(); i++) {
                // Each unit of weight adds 0.0001 a frame: a load of weight 30 adds 0.003.
                p.vy += ((Item) sprites.elementAt(i)).weight * 0.0001;
            }
        }

        // moves one axis at a time, undoing a move into rock or out of the world
        p.x += p.vx;
        if (blocked()) {
            p.x -= p.vx;
            p.vx = 0;
        }
        // Tried apart from x, so hitting a wall stops only that axis and the diver slides along
        // it.
        p.y += p.vy;
        if (blocked()) {
            p.y -= p.vy;
            p.vy = 0;
        }

        if (sprites != null) {
            // Backwards, as a scored item is removed at i during the pass.
            for (int i = sprites.size() - 1; i >= 0; i--) {
                Item item = (Item) sprites.elementAt(i);
                // Centred under the diver, bottoms aligned: a 16-wide item sits 8 pixels in from
                // the diver's 32.
                item.position.x = p.x + (width - item.width) / 2;
                item.position.y = p.y + height - item.height;
                // scores the load at the surface
                if (p.y <= game.waterImageHalfHeight) {
                    game.score += item.value;
                    game.showMessage(item.name, "+" + item.value + " points", 2000);
                    game.items.removeElement(item);
                    game.backgroundSprites.removeElement(item);
                    sprites.removeElementAt(i);
                }
            }
        }

        // keeps the diver centred on the screen, within the world
        game.cameraX = Math.max(0, Math.min((int) p.x + width / 2 - game.screenWidth / 2,
                game.mapWidth - game.screenWidth));
        game.cameraY = Math.max(0, Math.min((int) p.y + height / 2 - game.screenHeight / 2,
                game.mapHeight - game.screenHeight));
    }

    private boolean blocked() {
        Position p = position;
        return p.x < 0 || p.y < 0
                || p.x + width > game.mapWidth || p.y + height > game.mapHeight
                || getSprite().collidesWith(game.tileMap, false);
    }

    /**
     * Picks up every grounded item that the diver touches.
     */
    public void fire() {
        boolean picked = false;
        for (int i = 0; i < game.items.size(); i++) {
            Item item = (Item) game.items.elementAt(i);
            // Only grounded items, so a carried one is never added twice.
            if (item.grounded && getSprite().collidesWith(item.getSprite(), false)) {
                item.grounded = false;
                if (sprites == null) {
                    sprites = new Vector();
                }
                sprites.addElement(item);
                picked = true;
            }
        }
        if (picked) {
            // a new player each time: the game deallocates it when it ends
            try {
                Player player = Manager.createPlayer(
                        getClass().getResourceAsStream("/recoger.wav"), "audio/x-wav");
                player.addPlayerListener(game);
                player.start();
            } catch (Exception e) {
                // no sound on this phone: the game plays on silent
            }
        }
    }

    public void render(Graphics g) {
        paint(g);
    }
}
