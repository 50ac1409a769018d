/*
 * Runs an underwater diving game on a MIDP canvas. The constructor loads the wave image and
 * creates the diver, the timer and four sprite vectors, and update() is then called repeatedly to
 * step a five-state machine: reset, level selection, level load, play and level advance. Level
 * loading rebuilds the tile map and fills the world with bubbles, fish and items, which are placed
 * through the column scans findTopY and findBottomY; these scans must run only after surfaceY and
 * tileMap are set. Each play frame reads the keys, nudges the diver's velocity, updates the sprite
 * vectors, renders through a camera translation and sleeps to hold the frame rate. Reaching
 * targetScore advances to the next of eight levels.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Main game class: owns the level data (tile map, background, static items and
 * enemies), the Diver, the sprite vectors and the game loop.
 */
public final class UnderwaterGame implements PlayerListener {

    // screen dimensions
    int screenWidth;
    /**
     * Screen size in pixels, read once from the canvas at construction. render clears the screen
     * and tiles the wave image across exactly this area.
     */
    int screenHeight;
    // size of map ( for scrolling )
    int mapWidth;
    /**
     * World size in pixels. mapHeight adds surfaceY and waterImageHalfHeight to the tile map's own
     * height, because the map is placed that far down. Example: surfaceY 200, a 32-pixel wave
     * image (half 16) and a 480-pixel map give 696. Random placement uses these values as
     * exclusive upper bounds.
     */
    int mapHeight;
    // current scrolling position
    int cameraX;
    /**
     * Camera offset in world pixels. render translates by its negation, so a point at world
     * (cameraX, cameraY) lands at the screen's top-left. This class only resets the offset to 0,
     * in loadLevel.
     */
    int cameraY;
    /**
     * Solid terrain of the current level. findTopY, findBottomY and spawnRandomFish treat a cell
     * value of 0 as open water and any other value as solid. The map stays null until the first
     * loadLevel.
     */
    TiledLayer tileMap;
    // game state values
    private int state;
    /**
     * Counts calls spent in the current state. The selection screen uses it as a 20-call key
     * debounce.
     */
    private int stateFrames;
    /**
     * Level number from 1 to 8. It is chosen on the selection screen and incremented in state 4.
     */
    private int level;
    /**
     * The tile map's top edge sits waterImageHalfHeight below this line.
     */
    private int surfaceY; // Y position of water surface in the level
    int score;
    /**
     * Score that ends the level. update compares score against it after every play frame.
     */
    int targetScore;
    private String statusText;
    // wave effect
    int waterImageHalfHeight;
    public double waterDrag = 0.8;
    private Image waterImage;
    // miscellaneous
    private Font font;
    private String messageText, subMessageText;
    /**
     * Frames left to show the message. render draws the message and decrements this count, and
     * state 4 waits until it reaches 0.
     */
    private int messageFrames;
    private GameScreen canvas;
    /**
     * Supplies the shared random generator used for all placement, plus the frame timing behind
     * the play loop's sleep.
     */
    GameTimer timer;
    // game objects
    Diver diver;
    /**
     * foregroundSprites, backgroundSprites and movingSprites are updated each play frame and
     * painted by render, where paint order decides layering. items is only emptied here, by
     * loadLevel.
     */
    Vector foregroundSprites;
    Vector backgroundSprites;
    Vector items;
    Vector movingSprites;

    /**
     * Reads the screen size, creates the timer and diver and loads the wave image. Level data is
     * loaded later, in state 2 of update, so tileMap stays null until then.
     */
    public UnderwaterGame(GameScreen canvas) {
        this.canvas = canvas;
        screenHeight = canvas.getHeight();
        screenWidth = canvas.getWidth();
        timer = new GameTimer();
        // loads the diver
        diver = new Diver(this);

        // loads the wave image
        try {
            // A missing or unreadable image aborts construction with an unchecked exception
            // wrapping the IOException. Every level's vertical offsets and render depend on this
            // image.
            waterImage = Image.createImage("/agua.png");
        } catch (IOException e) {
            throw new RuntimeException("Resim y\u00fcklenemedi. /agua.png: " + e);
        }
        // Integer division, so a 33-pixel image gives 16.
        waterImageHalfHeight = waterImage.getHeight() / 2;

        // loads default settings
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        movingSprites = new Vector();
        items = new Vector();
        foregroundSprites = new Vector();
        backgroundSprites = new Vector();
        // Starting in state 0 with level 1 means the first update frees memory and the selection
        // screen then opens at level 1.
        state = 0;
        stateFrames = 0;
        level = 1;
        statusText = null;
    }

    /**
     * Clears the previous level and loads the current one: its tile map, the
     * diver's starting position, bubbles, fish and items.
     */
    private void loadLevel() {
        // The diver's sprites reference is dropped and every vector is emptied before System.gc.
        // This lets the previous level's objects be collected before the new level's images are
        // loaded.
        diver.sprites = null;
        backgroundSprites.removeAllElements();
        foregroundSprites.removeAllElements();
        movingSprites.removeAllElements();
        items.removeAllElements();
        System.gc();
        // Every case follows the same order: set targetScore and surfaceY, load the map, place it
        // at surfaceY + waterImageHalfHeight, derive the map size, reset the camera, place the
        // diver, then populate. surfaceY and tileMap must be set before any findTopY or
        // findBottomY call, since both read them. A level outside 1 to 8 matches no case and
        // leaves tileMap unchanged.
        switch (level) {
            case 1:
                targetScore = 300;
                surfaceY = 200;

                // loads map 1
                tileMap = MapLoader.load("/mapas/Mapa1.map", "/mapas/Tiles.png", 16);

                // Shifting the map down leaves open water above it. findTopY, findBottomY and
                // spawnRandomFish add or remove this same offset when converting between world y
                // and map rows.
                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                Position p = diver.getPosition();
                p.x = 100;
                // World y 0 is the top of the wave image, so the diver starts halfway down that
                // image.
                p.y = waterImageHalfHeight; // under water surface

                for (int i = 0; i < 5; i++) {
                    Entity bubble = new Bubble(this);
                    p = bubble.getPosition();
                    // The bound mapWidth - bubble.width keeps the whole bubble inside the map
                    // horizontally. The bound must be positive, or nextInt throws
                    // IllegalArgumentException.
                    p.x = timer.random.nextInt(mapWidth - bubble.width);
                    // The floor is sampled under the bubble's centre, and the bubble is raised by
                    // 85% of its height, so its bottom 15% overlaps the first solid tile. Example:
                    // floor at 296 and height 20 give y 279.
                    p.y = findTopY((int) p.x + bubble.width / 2)
                            - bubble.height * 0.85;
                }

                for (int i = 0; i < 30; i++) {
                    // Thirty small fish are placed at random open spots; spawnRandomFish does the
                    // sampling.
                    spawnRandomFish();
                }

                Fish fish = new Fish(this,
                        "/pezverde.png",
                        32, 16,
                        "Green fish",
                        false);
                p = fish.getPosition();
                p.x = 618;
                p.y = 322;
                fish.speed = 0;
                fish.wanderFrames = 500;

                fish = new Fish(this,
                        "/pezazul.png",
                        64, 16,
                        "Shark",
                        false);
                p = fish.getPosition();
                p.x = 550;
                p.y = 122;
                fish.speed = 0;
                fish.speedFactor = 1;
                fish.wanderFrames = 250;
                fish.wanderMin = 500;
                fish.wanderMax = 800;

                Item item = new Item(this,
                        "/anfora.png",
                        16, 16,
                        "jewel",
                        100, 10);
                p = item.getPosition();
                p.x = 615;
                // findTopY gives the top of the first solid tile in column x, so subtracting the
                // item height rests the item's bottom edge on that tile. Example: with 16-pixel
                // cells, x 615 falls in column 38.
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/anfora.png",
                        16, 16,
                        "jewel",
                        100, 10);
                p = item.getPosition();
                p.x = 355;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/anfora.png",
                        16, 16,
                        "jewel",
                        100, 10);
                p = item.getPosition();
                p.x = 745;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;
                break;
            case 2:
                targetScore = 30000;
                surfaceY = 300;

                // loads map 2
                tileMap = MapLoader.load("/mapas/Barco.map", "/mapas/Tiles.png", 16);

                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                p = diver.getPosition();
                p.x = 100;
                p.y = waterImageHalfHeight; // under water surface

                for (int i = 0; i < 5; i++) {
                    Entity bubble = new Bubble(this);
                    p = bubble.getPosition();
                    p.x = timer.random.nextInt(mapWidth - bubble.width);
                    p.y = findTopY((int) p.x + bubble.width / 2)
                            - bubble.height * 0.85;
                }

                for (int i = 0; i < 30; i++) {
                    spawnRandomFish();
                }

                fish = new Fish(this,
                        "/pezverde.png",
                        32, 16,
                        "Green fish",
                        false);
                p = fish.getPosition();
                p.x = 650;
                p.y = 350;
                fish.speed = 0.5;
                fish.speedFactor = 1;
                fish.wanderFrames = 250;
                fish.wanderMin = 600;
                fish.wanderMax = 785;

                fish = new Fish(this,
                        "/pezazul.png",
                        64, 16,
                        "Blue fish",
                        false);
                p = fish.getPosition();
                p.x = 750;
                p.y = 260;
                fish.speed = 0.5;
                fish.speedFactor = 2;
                fish.wanderFrames = 250;
                fish.wanderMin = 600;
                fish.wanderMax = 900;

                fish = new Fish(this,
                        "/pezazul.png",
                        64, 16,
                        "Blue fish",
                        false);
                p = fish.getPosition();
                p.x = 600;
                p.y = 150;
                fish.speed = 0.5;
                fish.speedFactor = 2;
                fish.wanderFrames = 250;
                fish.wanderMin = 400;
                fish.wanderMax = 700;

                item = new Item(this,
                        "/calavera.png",
                        8, 8,
                        "Poisonous fish",
                        0, 1);
                p = item.getPosition();
                p.x = 110;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/calavera.png",
                        8, 8,
                        "Poisonous fish",
                        0, 1);
                p = item.getPosition();
                p.x = 875;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/hueso.png",
                        8, 4,
                        "Bottleneck",
                        0, 1);
                p = item.getPosition();
                p.x = 544;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/lingoteoro.png",
                        8, 4,
                        "Emerald",
                        10000, 10);
                p = item.getPosition();
                p.x = 664;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/lingoteoro.png",
                        8, 4,
                        "Emerald",
                        10000, 10);
                p = item.getPosition();
                p.x = 710;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/lingoteoro.png",
                        8, 4,
                        "Emerald",
                        10000, 10);
                p = item.getPosition();
                p.x = 843;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;
                break;
            case 3:
                targetScore = 10000;
                surfaceY = 250;

                // loads map 3
                tileMap = MapLoader.load("/mapas/Cueva.map", "/mapas/Tiles.png", 16);

                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                p = diver.getPosition();
                p.x = 100;
                p.y = waterImageHalfHeight; // under water surface

                for (int i = 0; i < 5; i++) {
                    Entity bubble = new Bubble(this);
                    p = bubble.getPosition();
                    p.x = timer.random.nextInt(mapWidth - bubble.width);
                    p.y = findTopY((int) p.x + bubble.width / 2)
                            - bubble.height * 0.85;
                }

                for (int i = 0; i < 10; i++) {
                    spawnRandomFish();
                }

                fish = new Fish(this,
                        "/pezverde.png",
                        32, 16,
                        "Green fish",
                        false);
                p = fish.getPosition();
                p.x = 300;
                p.y = 525;
                fish.speed = 0;
                fish.speedFactor = 0.5;
                fish.wanderFrames = 250;
                fish.wanderMin = 190;
                fish.wanderMax = 800;

                fish = new Fish(this,
                        "/pezazul.png",
                        64, 16,
                        "Blue fish",
                        false);
                p = fish.getPosition();
                p.x = 250;
                p.y = 280;
                fish.speed = 0.5;
                fish.speedFactor = 1.5;
                fish.wanderFrames = 250;
                fish.wanderMin = 50;
                fish.wanderMax = 350;

                fish = new Fish(this,
                        "/pezazul.png",
                        64, 16,
                        "Blue fish",
                        false);
                p = fish.getPosition();
                p.x = 300;
                p.y = 114;
                fish.speed = 0.5;
                fish.speedFactor = 2;
                fish.wanderFrames = 250;
                fish.wanderMin = 80;
                fish.wanderMax = 450;

                item = new Item(this,
                        "/calavera.png",
                        8, 8,
                        "Poisonous fish",
                        0, 1);
                p = item.getPosition();
                p.x = 110;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/calavera.png",
                        8, 8,
                        "Poisonous fish",
                        0, 1);
                p = item.getPosition();
                p.x = 875;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/hueso.png",
                        8, 4,
                        "Bottleneck",
                        0, 1);
                p = item.getPosition();
                p.x = 544;
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/perla.png",
                        6, 6,
                        "Pearl",
                        10000, 1);
                p = item.getPosition();
                p.x = 375;
                // This item uses a fixed y of 600 instead of a floor lookup, so its height does
                // not follow the map layout.
                p.y = 600;
                item.grounded = true;
                break;
            case 4:
                targetScore = 110000;
                surfaceY = 300;

                // loads map 4
                tileMap = MapLoader.load("/mapas/Gruta.map", "/mapas/Tiles.png", 16);

                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                p = diver.getPosition();
                p.x = 100;
                p.y = waterImageHalfHeight; // under water surface

                for (int i = 0; i < 5; i++) {
                    Entity bubble = new Bubble(this);
                    p = bubble.getPosition();
                    p.x = timer.random.nextInt(mapWidth - bubble.width);
                    p.y = findTopY((int) p.x + bubble.width / 2)
                            - bubble.height * 0.85;
                }

                for (int i = 0; i < 30; i++) {
                    spawnRandomFish();
                }

                fish = new Fish(this,
                        "/pezverde.png",
                        32, 16,
                        "Green fish",
                        false);
                p = fish.getPosition();
                p.x = 300;
                p.y = 350;
                fish.speed = 0;
                fish.speedFactor = 0.5;
                fish.wanderFrames = 150;
                fish.wanderMin = 190;
                fish.wanderMax = 350;

                fish = new Fish(this,
                        "/pezazul.png",
                        64, 16,
                        "Blue fish",
                        false);
                p = fish.getPosition();
                p.x = 250;
                p.y = 550;
                fish.speed = 0.5;
                fish.speedFactor = 1.5;
                fish.wanderFrames = 150;
                fish.wanderMin = 50;
                fish.wanderMax = 350;

                fish = new Fish(this,
                        "/pulpo.png",
                        32, 32,
                        "Octopus",
                        false);
                p = fish.getPosition();
                p.x = 250;
                p.y = 650;
                fish.speed = 2;
                fish.speedFactor = 1;
                fish.wanderFrames = 150;
                fish.wanderMin = 50;
                fish.wanderMax = 400;

                fish = new Fish(this,
                        "/pulpo.png",
                        32, 32,
                        "Octopus",
                        false);
                p = fish.getPosition();
                p.x = 350;
                p.y = 800;
                fish.speed = 2;
                fish.speedFactor = 1;
                fish.wanderFrames = 150;
                fish.wanderMin = 50;
                fish.wanderMax = 400;

                fish = new Fish(this,
                        "/pulpo.png",
                        32, 32,
                        "Octopus",
                        false);
                p = fish.getPosition();
                p.x = 150;
                p.y = 900;
                fish.speed = 2;
                fish.speedFactor = 1;
                fish.wanderFrames = 150;
                fish.wanderMin = 50;
                fish.wanderMax = 400;

                item = new Item(this,
                        "/calavera.png",
                        8, 8,
                        "a skull",
                        0, 1);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                // Level 4 places its items with findBottomY, which scans each column upward from
                // the last row instead of downward from the first. Items therefore settle near the
                // lowest solid tile even where solid cells sit higher up in the same column.
                p.y = findBottomY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/calavera.png",
                        8, 8,
                        "Dangerous fish",
                        0, 1);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                p.y = findBottomY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/hueso.png",
                        8, 4,
                        "Bottleneck",
                        0, 1);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                p.y = findBottomY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/hueso.png",
                        8, 4,
                        "Bottleneck",
                        0, 1);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                p.y = findBottomY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/cofreoro.png",
                        16, 16,
                        "Gold treasure",
                        50000, 50);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                p.y = findBottomY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/cofreplata.png",
                        16, 16,
                        "Silver treasure",
                        30000, 50);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                p.y = findBottomY((int) p.x) - item.height;
                item.grounded = true;

                item = new Item(this,
                        "/cofreplata.png",
                        16, 16,
                        "Silver treasure",
                        30000, 50);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                p.y = findBottomY((int) p.x) - item.height;
                item.grounded = true;
                break;
            case 5:
                targetScore = 120000;
                surfaceY = 200;

                // loads map 5
                tileMap = MapLoader.load("/mapas/Arrecife.map", "/mapas/Tiles.png", 16);

                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                p = diver.getPosition();
                p.x = 100;
                p.y = waterImageHalfHeight; // under water surface


                for (int i = 0; i < 30; i++) {
                    spawnRandomFish();
                }

                for (int i = 0; i < 6; i++) {
                    fish = new Fish(this,
                            "/tiburon.png",
                            128, 32,
                            "White shark",
                            false);
                    p = fish.getPosition();
                    p.x = timer.random.nextInt(mapWidth - fish.width);
                    // Sharks get y in [0, surfaceY - fish.height), entirely above the tile map's
                    // top edge. With surfaceY 200 and height 32, that is 0 to 167.
                    p.y = timer.random.nextInt(surfaceY - fish.height);
                    fish.speed = 0.8;
                    fish.speedFactor = 1.5;
                    fish.wanderFrames = 450;
                }

                for (int i = 0; i < 12; i++) {
                    item = new Item(this,
                            "/perla.png",
                            6, 6,
                            "Pearl",
                            10000, 1);
                    p = item.getPosition();
                    p.x = timer.random.nextInt(mapWidth - item.width);
                    p.y = findTopY((int) p.x) - item.height;
                    item.grounded = true;
                }

                for (int i = 0; i < 6; i++) {
                    item = new Item(this,
                            "/gema.png",
                            6, 5,
                            "Emeral",
                            20000, 1);
                    p = item.getPosition();
                    p.x = timer.random.nextInt(mapWidth - item.width);
                    p.y = findTopY((int) p.x) - item.height;
                    item.grounded = true;
                }
                break;
            case 6:
                targetScore = 1000000;
                surfaceY = 1300;

                // loads map 6
                tileMap = MapLoader.load("/mapas/Llanura.map", "/mapas/Tiles.png", 16);

                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                p = diver.getPosition();
                // Level 6 starts the diver at a random x across the whole width rather than at a
                // fixed column.
                p.x = timer.random.nextInt(mapWidth - diver.width);
                p.y = waterImageHalfHeight; // under water surface

                for (int i = 0; i < 30; i++) {
                    spawnRandomFish();
                }

                for (int i = 0; i < 30; i++) {
                    fish = new Fish(this, "/pezabisal.png", 15, 15, "piranha bal\u0131\u011f\u0131 ", true);
                    int x = timer.random.nextInt(mapWidth - fish.width);
                    p = fish.getPosition();
                    p.x = x;
                    // Each piranha is first rested on the floor top of its column, then lifted by
                    // a further 0 to 89 pixels from nextInt(90).
                    p.y = findTopY(x) - fish.height
                            - timer.random.nextInt(90);
                    fish.speed = 0.4;
                    fish.speedFactor = 0.1;
                    // nextDouble is below 1, so 150 times it truncates to 0..149, and wanderFrames
                    // ends up between 30 and 179.
                    fish.wanderFrames = (int) (150 * timer.random.nextDouble()) + 30;
                }

                for (int i = 0; i < 15; i++) {
                    fish = new Fish(this,
                            "/calamar.png",
                            128, 32,
                            "Jellyfish",
                            false);
                    p = fish.getPosition();
                    p.x = timer.random.nextInt(mapWidth - fish.width);
                    // y lies in [surfaceY/2, surfaceY - fish.height). With surfaceY 1300 and
                    // height 32, that is 650 to 1267, the lower half of the open water above the
                    // map.
                    p.y = timer.random.nextInt(surfaceY / 2 - fish.height) + surfaceY / 2;
                    fish.speed = 0.8;
                    fish.speedFactor = 1.5;
                    fish.wanderFrames = 450;
                }

                item = new Item(this,
                        "/rubi.png",
                        6, 5,
                        "Diamond",
                        1000000, 1);
                p = item.getPosition();
                p.x = timer.random.nextInt(mapWidth - item.width);
                p.y = findTopY((int) p.x) - item.height;
                item.grounded = true;
                break;
            case 7:
                targetScore = 10;
                surfaceY = 80;

                // loads map 7
                tileMap = MapLoader.load("/mapas/Laguna.map", "/mapas/Tiles.png", 16);

                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                p = diver.getPosition();
                // Level 7 starts the diver at the horizontal middle of the map.
                p.x = mapWidth / 2;
                p.y = waterImageHalfHeight; // under water surface

                for (int i = 0; i < 5; i++) {
                    Entity bubble = new Bubble(this);
                    p = bubble.getPosition();
                    p.x = timer.random.nextInt(mapWidth - bubble.width);
                    p.y = findTopY((int) p.x + bubble.width / 2)
                            - bubble.height * 0.85;
                }

                for (int i = 0; i < 15; i++) {
                    spawnRandomFish();
                }

                for (int i = 0; i < 5; i++) {
                    item = new Item(this,
                            "/calavera.png",
                            8, 8,
                            "Dangerous fish",
                            1, 1);
                    p = item.getPosition();
                    // x is drawn from [diver.width/2, mapWidth - item.width - diver.width/2).
                    // Example: mapWidth 480, item 8 and diver 32 give nextInt(440) + 16, that is
                    // 16 to 455.
                    p.x = timer.random.nextInt(mapWidth - item.width - diver.width) + diver.width / 2;
                    p.y = findTopY((int) p.x) - item.height;
                    item.grounded = true;
                }

                for (int i = 0; i < 5; i++) {
                    item = new Item(this,
                            "/hueso.png",
                            8, 4,
                            "Bottleneck",
                            1, 1);
                    p = item.getPosition();
                    p.x = timer.random.nextInt(mapWidth - item.width - diver.width) + diver.width / 2;
                    p.y = findTopY((int) p.x) - item.height;
                    item.grounded = true;
                }
                break;
            case 8:
                targetScore = 2500000;
                surfaceY = 200;

                // loads map 8
                tileMap = MapLoader.load("/mapas/Mapa2.map", "/mapas/Tiles.png", 16);

                tileMap.setPosition(0, surfaceY + waterImageHalfHeight);
                // updates map size
                mapWidth = tileMap.getWidth();
                mapHeight = tileMap.getHeight() + surfaceY + waterImageHalfHeight;
                // scroll to start
                cameraX = 0;
                cameraY = 0;
                // place diver starting position
                p = diver.getPosition();
                p.x = 200;
                p.y = waterImageHalfHeight; // under water surface

                for (int i = 0; i < 5; i++) {
                    Entity bubble = new Bubble(this);
                    p = bubble.getPosition();
                    p.x = timer.random.nextInt(mapWidth - bubble.width);
                    p.y = findTopY((int) p.x + bubble.width / 2)
                            - bubble.height * 0.85;
                }

                for (int i = 0; i < 30; i++) {
                    spawnRandomFish();
                }

                for (int i = 0; i < 8; i++) {
                    fish = new Fish(this,
                            "/pezazul.png",
                            64, 16,
                            "Blue fish",
                            false);
                    p = fish.getPosition();
                    p.x = timer.random.nextInt(mapWidth - fish.width);
                    // Unlike other levels, these fish may land anywhere within the full world
                    // height, above or below the top of the map.
                    p.y = timer.random.nextInt(mapHeight - fish.height);
                    fish.speed = 0.5;
                    fish.speedFactor = 2;
                    fish.wanderFrames = 350;
                }

                for (int i = 0; i < 12; i++) {
                    fish = new Fish(this,
                            "/cangrejo.png",
                            25, 22,
                            "Crab",
                            false);
                    p = fish.getPosition();
                    p.x = timer.random.nextInt(mapWidth - fish.width);
                    // Crabs rest on the floor the same way items do and start with speed 0.
                    p.y = findTopY((int) p.x) - fish.height;
                    fish.speed = 0;
                    fish.speedFactor = 1.2;
                    fish.wanderFrames = 250;
                }

                for (int i = 0; i < 5; i++) {
                    item = new Item(this,
                            "/esmeralda.png",
                            6, 5,
                            "Esmeralda",
                            500000, 1);
                    p = item.getPosition();
                    p.x = timer.random.nextInt(mapWidth - item.width);
                    p.y = findTopY((int) p.x) - item.height;
                    item.grounded = true;
                }
                break;
        }

        // resets level variables
        score = 0;

        // A 4000 ms banner showing the level number and target; showMessage converts the time into
        // frames.
        showMessage("Level " + level, "Target: " + targetScore + " points", 4000);
    } //loadLevel()

    /**
     * Runs one step of the game's state machine.
     */
    public final void update() {
        // Each call performs one step of the current state and returns, so the caller must keep
        // calling update. States 0 and 2 draw nothing.
        switch (state) {
            // start: free memory and go to level selection
            case 0:
                System.gc();
                // State 0 is also where the game returns after the last level, so the selection
                // screen reappears.
                state = 1;
                stateFrames = 0;
                return;

            // select level screen
            case 1:
                // g is declared here and reused by state 4. The selection screen redraws its whole
                // frame on every call.
                Graphics g = canvas.getBufferGraphics();
                g.setColor(0x50);
                g.fillRect(0, 0, screenWidth, screenHeight);

                g.setColor(0xffffff);
                Font f = g.getFont();
                g.drawString("Select a level with up ",
                        screenWidth / 2, screenHeight / 2 - f.getHeight(),
                        Graphics.HCENTER | Graphics.TOP);
                g.drawString("and down buttons then press 5",
                        screenWidth / 2, screenHeight / 2,
                        Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xff0000);
                g.drawString("Level " + level,
                        screenWidth / 2, screenHeight / 2 + f.getHeight(),
                        Graphics.HCENTER | Graphics.TOP);
                canvas.flushGraphics();

                // get user input
                int keyStates = canvas.getKeyStates();
                // Keys act only once stateFrames has reached 20, and each accepted up or down
                // resets it, so a held key steps the level once every 20 calls. Level is clamped
                // to 1..8: down at 1 stays at 1, and up at 8 stays at 8.
                if (stateFrames >= 20 && (keyStates & GameScreen.DOWN_PRESSED) != 0) {
                    level = Math.max(1, level - 1);
                    stateFrames = 0;
                }
                if (stateFrames >= 20 && (keyStates & GameScreen.UP_PRESSED) != 0) {
                    level = Math.min(8, level + 1);
                    stateFrames = 0;
                }
                // Fire switches to state 2 without resetting stateFrames; state 2 resets it after
                // loading.
                if (stateFrames >= 20 && (keyStates & GameScreen.FIRE_PRESSED) != 0) {
                    state = 2;
                }
                stateFrames++;
                // The cap keeps the counter from growing while the screen sits idle; the debounce
                // test only needs it to reach 20.
                if (stateFrames > 20) {
                    stateFrames = 20;
                }
                try {
                    // A 2 ms sleep yields the processor between selection frames. An interruption
                    // is ignored.
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
                return;

            // load the level
            case 2:
                // Loading runs in its own call, and play begins on the next update with
                // stateFrames at 0.
                loadLevel();
                state = 3;
                stateFrames = 0;
                return;

            // game in progress
            case 3:

                // handle user input
                // get user input: one read a frame, as each read clears the latched key presses
                keyStates = canvas.getKeyStates();
                // Each held direction adds 0.03 to the diver's velocity per frame, so opposite
                // directions pressed together cancel. Example: holding right for 10 frames raises
                // vx by 0.3 through this code.
                if (keyStates != 0) {
                    Position pos = diver.getPosition();
                    if ((keyStates & GameScreen.LEFT_PRESSED) != 0) {
                        pos.vx -= 0.03;
                    }
                    if ((keyStates & GameScreen.RIGHT_PRESSED) != 0) {
                        pos.vx += 0.03;
                    }
                    if ((keyStates & GameScreen.UP_PRESSED) != 0) {
                        pos.vy -= 0.03;
                    }
                    if ((keyStates & GameScreen.DOWN_PRESSED) != 0) {
                        pos.vy += 0.03;
                    }
                    if ((keyStates & GameScreen.FIRE_PRESSED) != 0) {
                        diver.fire();
                    }
                }
                // update the diver and all sprites
                diver.update(0);
                GameTimer.updateAll(foregroundSprites, 0);
                GameTimer.updateAll(backgroundSprites, 0);
                GameTimer.updateAll(movingSprites, 0);
                // render screen
                render();
                // update the state
                if (score >= targetScore) {
                    state = 4;
                }
                // sleep a bit to avoid games running too fast
                timer.tick();
                // The sleep is FRAME_MILLIS minus timer.elapsed(): with FRAME_MILLIS 40 and an
                // elapsed 25, it sleeps 15 ms. When elapsed reaches FRAME_MILLIS, no sleep happens
                // and nothing is made up later.
                long sleep = GameTimer.FRAME_MILLIS - timer.elapsed();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep);
                    } catch (InterruptedException e) {
                    }
                }
                return;

            // next level
            case 4:
                // While the message still has frames left, this state only renders, which counts
                // the message down without updating any sprite. The scene therefore holds still
                // until the message ends.
                if (messageFrames > 0) {
                    render();
                    return;
                }
                // Going past level 8 ends the game. Otherwise state 2 loads the new level on the
                // next call.
                level++;
                if (level > 8) {
                    // game complete
                    g = canvas.getBufferGraphics();
                    g.setColor(0xffffff);
                    g.drawString(":( The last level",
                            0,                 // x
                            screenHeight / 2,  // y
                            0);
                    canvas.flushGraphics();
                    // Level returns to 1, so the selection screen starts again from the first
                    // level.
                    level = 1;
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                    }
                    // back to level selection
                    state = 0;
                    return;
                }
                // load next level
                state = 2;
                stateFrames = 0;
                return;
        }
    } // update()

    /**
     * Renders the entire scene to the offscreen buffer and flushes it to the
     * screen.
     */
    private void render() {
        Graphics g = canvas.getBufferGraphics();
        // draw background color
        g.setColor(0x50);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // draw wave background
        if (cameraY < waterImage.getHeight()) {
            // tile the wave image across the screen
            int waterImageOffsetX = (screenWidth - 1) / waterImage.getWidth();
            while (waterImageOffsetX >= 0) {
                g.drawImage(waterImage,
                        waterImage.getWidth() * waterImageOffsetX,
                        -cameraY,
                        Graphics.TOP | Graphics.LEFT);
                waterImageOffsetX--;
            }
        }

        // draw scene using camera position
        g.translate(-cameraX, -cameraY);
        // Paint order sets the layering: diver first, then moving and background sprites, then the
        // tile map over them, then foreground sprites on top. Anything painted later can cover the
        // diver.
        diver.render(g);

        // draw all sprites
        GameTimer.paintAll(movingSprites, g);
        GameTimer.paintAll(backgroundSprites, g);
        tileMap.paint(g);
        GameTimer.paintAll(foregroundSprites, g);

        // Undoing the translation before the message keeps the text fixed on screen wherever the
        // camera is.
        g.translate(cameraX, cameraY);

        // render any message
        g.setFont(font);
        g.setColor(0xffffff);
        if (messageFrames > 0) {
            g.drawString(messageText,
                    screenWidth / 2, 20,
                    Graphics.HCENTER | Graphics.TOP);
            if (subMessageText != null) {
                g.drawString(subMessageText,
                        screenWidth / 2, 20 + font.getHeight(),
                        Graphics.HCENTER | Graphics.TOP);
            }
            // messageFrames counts rendered frames, so message time passes only while render runs,
            // which is in states 3 and 4.
            messageFrames--;
        }

        // flush scene to screen
        canvas.flushGraphics();
    } // render()

    /**
     * Displays a message for a period of time.
     */
    public final void showMessage(String message, String subMessage, int length) {
        messageText = message;
        subMessageText = subMessage;
        // Converts milliseconds to frames with integer division, with a minimum of 1. Example:
        // 4000 ms at a FRAME_MILLIS of 40 gives 100 frames, and 10 ms gives 0, which is raised to
        // 1.
        messageFrames = Math.max(1, length / GameTimer.FRAME_MILLIS);
    } //showMessage()

    /**
     * Releases a player once it has stopped or reached the end of its media.
     */
    public final void playerUpdate
            (Player player, String event, Object eventData) {
        // Other events, such as STARTED, are ignored. deallocate releases the player's acquired
        // resources, and a later start reacquires them.
        if (event.equals(PlayerListener.STOPPED) || event.equals(PlayerListener.END_OF_MEDIA)) {
            player.deallocate();
        }
    } //playerUpdate()

    /**
     * Returns the y of the first solid tile from the top of the column at x,
     * or -1 if x is outside the map.
     */
    private int findTopY(int x) {
        // Before the first loadLevel there is no map, so -1 is returned.
        if (tileMap == null) {
            return -1;
        }
        // The column comes from integer division, so a negative x from -15 to -1 truncates to
        // column 0 and passes the range check.
        int tileX = x / tileMap.getCellWidth();
        if (tileX < 0 || tileX >= tileMap.getColumns()) {
            return -1;
        }
        // Scans down from row 0 to the first non-zero cell. If the whole column is 0, tileY ends
        // at getRows(), and the result is the map's bottom edge.
        int tileY = 0;
        while (tileY < tileMap.getRows()
                && tileMap.getCell(tileX, tileY) == 0) {
            tileY++;
        }
        // Converts the row to world y by adding the map's vertical offset. Example: cell height
        // 16, first solid cell in row 5, surfaceY 200 and half-height 16 give 5*16 + 200 + 16 =
        // 296.
        return tileY * tileMap.getCellHeight() + surfaceY + waterImageHalfHeight;
    }

    /**
     * Returns the y of the row above the lowest solid tile in the column at x,
     * or -1 if x is outside the map.
     */
    private int findBottomY(int x) {
        if (tileMap == null) {
            return -1;
        }
        int tileX = x / tileMap.getCellWidth();
        if (tileX < 0 || tileX >= tileMap.getColumns()) {
            return -1;
        }
        // Scans up from the last row to the lowest non-zero cell. The loop stops at row 0 without
        // testing it, so an empty column ends at 0.
        int tileY = tileMap.getRows() - 1;
        while (tileY > 0
                && tileMap.getCell(tileX, tileY) == 0) {
            tileY--;
        }
        // Steps one row up, so the result is the top of the cell above that tile; max keeps row 0
        // from becoming -1. Example: lowest solid at row 27, cell 16 and offset 216 give 26*16 +
        // 216 = 632.
        tileY = Math.max(0, tileY - 1);
        return tileY * tileMap.getCellHeight() + surfaceY + waterImageHalfHeight;
    }

    /**
     * Creates a random small fish at a free spot in the water.
     */
    private Fish spawnRandomFish() {
        String imgPath;
        String name;
        int width;
        int height;
        // rnd runs from 0 to 99. Values 0-39 and 40-79 pick the two 12x5 images (40% each), 80-89
        // the 12x12 one (10%) and 90-99 the 10x15 one (10%).
        int rnd = timer.random.nextInt(100);
        if (rnd < 40) {
            imgPath = "/pececito1.png";
            name = "k\u00fc\u00e7\u00fck bir bal\u0131k";
            width = 12;
            height = 5;
        } else if (rnd < 80) {
            imgPath = "/pececito2.png";
            name = "k\u00fc\u00e7\u00fck bir bal\u0131k";
            width = 12;
            height = 5;
        } else if (rnd < 90) {
            imgPath = "/gamba.png";
            name = "karides";
            width = 12;
            height = 12;
        } else {
            imgPath = "/medusa.png";
            name = "ahtapot bal\u0131\u011f\u0131";
            width = 10;
            height = 15;
        }
        // The last argument is true for these random fish and for level 6's piranhas, and false
        // for every other fish created in loadLevel.
        Fish fish = new Fish(this, imgPath, width, height, name, true);

        int x = 0;
        int y = 0;
        boolean ok = false;

        // retry until the spot is above the surface line or on an empty tile
        while (!ok) {
            // Both bounds keep the fish's whole box inside the world, but only its top-left corner
            // is checked against the tiles.
            x = timer.random.nextInt(mapWidth - fish.width);
            y = timer.random.nextInt(mapHeight - fish.height);

            // The tile map starts at surfaceY + waterImageHalfHeight, so anything above it is open
            // water.
            if (y < surfaceY + waterImageHalfHeight) {
                // Sampling repeats until one spot passes. A spot in the open band above the map
                // passes without any tile lookup.
                ok = true;
            } else {

                // The column is clamped into the grid the same way as the row below.
                int tileX = Math.max(0, Math.min(x / tileMap.getCellWidth(), tileMap.getColumns() - 1));
                // Tile lookup takes the map offset off the world y, and clamps both indices into
                // the grid, so y past the last row reads the last row.
                int tileY = Math.max(0, Math.min((y - surfaceY - waterImageHalfHeight)
                        / tileMap.getCellHeight(), tileMap.getRows() - 1));

                // Example: surfaceY 200, half-height 16 and cell height 16 turn y 300 into row
                // (300 - 216) / 16 = 5. The spot is kept only if that cell is 0.
                if (tileMap.getCell(tileX, tileY) == 0) {
                    ok = true;
                }
            }
        }

        Position pos = fish.getPosition();
        pos.x = x;
        pos.y = y;


        // Every random fish gets speed 0.2, a speedFactor in [0.2, 0.7) and wanderFrames between
        // 30 and 179.
        fish.speed = 0.2;
        fish.speedFactor = 0.2 + timer.random.nextDouble() * 0.5;
        fish.wanderFrames = (int) (150 * timer.random.nextDouble()) + 30;

        return fish;
    }
}
