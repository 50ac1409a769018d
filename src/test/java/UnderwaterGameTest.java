/*
 * Plays the game in MicroEmulator's headless mode, mostly by calling update() frame by frame on
 * the test's own thread while keys are recorded through the emulator's GameCanvas key access.
 * Reflection helpers read and write private fields such as state, level, canvas and messageFrames,
 * so a test can jump straight into a level or past a wait. play() builds a fresh GameScreen, sets
 * a level and state 2, and runs one update; the tests then check the loaded map, items, fish and
 * bubbles. startEmulator runs once before all tests and registers one MIDlet as current for every
 * test.
 */
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

/**
 * Plays the game through its own classes in MicroEmulator's headless mode.
 */
public class UnderwaterGameTest {

    static UnderwaterMIDlet midlet;

    @BeforeClass
    public static void startEmulator() {
        Headless.main(new String[0]);
        midlet = new UnderwaterMIDlet();
        MIDletBridge.setCurrentMIDlet(midlet);
    }

    /**
     * Reads only fields declared by the object's own class, not inherited ones; an int comes back
     * boxed, hence the Integer comparisons below.
     */
    static Object get(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Writes a declared field; an int field takes a boxed Integer.
     */
    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static void frames(UnderwaterGame game, int n) {
        for (int i = 0; i < n; i++) {
            game.update();
        }
    }

    /** Holds a key (a game action) down for n frames. */
    static void hold(GameScreen screen, int action, int n) {
        // The key stays recorded as pressed through all n frames and is released only after them.
        MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyPressed(screen, action);
        frames(screen.game, n);
        MIDletBridge.getGameCanvasKeyAccess(screen).recordKeyReleased(screen, action);
    }

    /** A new game with the given level loaded and in play. */
    static UnderwaterGame play(int level) throws Exception {
        // The screen's thread is never started, so only the test's update calls advance this game.
        UnderwaterGame game = new GameScreen().game;
        set(game, "level", new Integer(level));
        set(game, "state", new Integer(2));
        // With state 2 this one update loads the chosen level; the tests then expect state 3 while
        // playing.
        game.update();
        return game;
    }

    @Test
    public void startShowsTheScreenAndReachesLevelSelection() throws Exception {
        midlet.startApp();
        GameScreen screen = midlet.screen;
        // Display.setCurrent is carried out later, on MicroEmulator's event thread
        for (int i = 0; i < 500 && (get(screen.game, "state").equals(new Integer(0))
                || Display.getDisplay(midlet).getCurrent() != screen); i++) {
            // Polls every 20 ms, up to 500 times (about 10 s), until the game leaves state 0 and
            // the screen has become current.
            Thread.sleep(20);
        }
        assertSame(screen, Display.getDisplay(midlet).getCurrent());
        assertEquals(new Integer(1), get(screen.game, "state"));
        // Stops the real game thread that startApp started.
        midlet.destroyApp(true);
    }

    @Test
    public void upAndDownPickALevelAndFireStartsIt() throws Exception {
        GameScreen screen = new GameScreen();
        UnderwaterGame game = screen.game;
        // 22 frames of UP must move the level one step, from 1 to 2; 60 frames of DOWN then bring
        // it back to 1, and 200 frames of UP must stop at 8.
        hold(screen, Canvas.UP, 1 + 21);
        assertEquals(new Integer(2), get(game, "level"));
        hold(screen, Canvas.DOWN, 60);
        assertEquals(new Integer(1), get(game, "level"));
        hold(screen, Canvas.UP, 200);
        assertEquals(new Integer(8), get(game, "level"));
        // FIRE on level selection must start play: state 3 with a map loaded.
        hold(screen, Canvas.FIRE, 22);
        assertEquals(new Integer(3), get(game, "state"));
        assertNotNull(game.tileMap);
    }

    @Test
    public void everyLevelLoadsAPlayableMap() throws Exception {
        // Each of the 8 levels must keep its items in water, hold enough value to reach
        // targetScore and have no water closed off from the top row.
        for (int level = 1; level <= 8; level++) {
            UnderwaterGame game = play(level);
            TiledLayer map = game.tileMap;
            assertEquals(1024, game.mapWidth);
            int total = 0;
            for (int i = 0; i < game.items.size(); i++) {
                Item item = (Item) game.items.elementAt(i);
                total += item.value;
                // its bottom left corner lies in water, where findTopY and findBottomY put it
                int y = (int) item.getPosition().y + item.height - 1 - map.getY();
                assertTrue("level " + level + " item in rock",
                        y < 0 || map.getCell((int) item.getPosition().x / 16, y / 16) == 0);
            }
            assertTrue("level " + level + " target out of reach", total >= game.targetScore);
            // every water cell is joined to the open water above the map
            boolean[][] seen = new boolean[map.getColumns()][map.getRows()];
            // Flood fill from every top-row cell, using the vector as a stack of {column, row}
            // pairs; cells out of range, already seen or rock are dropped when popped.
            Vector open = new Vector();
            for (int c = 0; c < map.getColumns(); c++) {
                open.addElement(new int[] {c, 0});
            }
            while (!open.isEmpty()) {
                int[] cell = (int[]) open.lastElement();
                open.removeElementAt(open.size() - 1);
                int c = cell[0];
                int r = cell[1];
                if (c >= 0 && r >= 0 && c < map.getColumns() && r < map.getRows()
                        && !seen[c][r] && map.getCell(c, r) == 0) {
                    seen[c][r] = true;
                    open.addElement(new int[] {c + 1, r});
                    open.addElement(new int[] {c - 1, r});
                    open.addElement(new int[] {c, r + 1});
                    open.addElement(new int[] {c, r - 1});
                }
            }
            // A water cell the fill didn't reach is a pocket not joined to the top row.
            for (int c = 0; c < map.getColumns(); c++) {
                for (int r = 0; r < map.getRows(); r++) {
                    assertTrue("level " + level + " closed cell", seen[c][r] || map.getCell(c, r) != 0);
                }
            }
        }
    }

    @Test
    public void smallFishSpawnInWater() throws Exception {
        // Plays each level five times, 40 games in all, to check several spawns.
        for (int i = 0; i < 40; i++) {
            UnderwaterGame game = play(i % 8 + 1);
            for (int f = 0; f < game.backgroundSprites.size(); f++) {
                if (game.backgroundSprites.elementAt(f) instanceof Fish) {
                    Position p = ((Fish) game.backgroundSprites.elementAt(f)).getPosition();
                    // Only the fish's top left corner is checked, against 16-pixel cells.
                    int y = (int) p.y - game.tileMap.getY();
                    assertTrue("level " + (i % 8 + 1) + " fish in rock",
                            y < 0 || game.tileMap.getCell((int) p.x / 16, y / 16) == 0);
                }
            }
        }
    }

    @Test
    public void missingMapIsNamed() {
        try {
            // No such resource: load must throw with the path in its message.
            MapLoader.load("/mapas/Nada.map", "/mapas/Tiles.png", 16);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().indexOf("/mapas/Nada.map") >= 0);
        }
    }

    @Test
    public void diverSwimsWithDragWithinRockAndWorld() throws Exception {
        UnderwaterGame game = play(1);
        // canvas is a private field of the game holding its GameScreen.
        GameScreen screen = (GameScreen) get(game, "canvas");
        Position p = game.diver.getPosition();
        // a held key adds 0.03 a frame, the water keeps 0.99: 2.97 is the top speed
        p.vx = 2.97;
        // At top speed one frame of RIGHT keeps vx, (2.97 + 0.03) * 0.99 = 2.97, and moves x from
        // 100 to 102.97.
        hold(screen, Canvas.RIGHT, 1);
        assertEquals(2.97, p.vx, 1e-9);
        assertEquals(102.97, p.x, 1e-9);
        // the host reports a key once more on the read after its release
        frames(game, 2);
        // Of the two extra frames only the second acts without the key, so vx shrinks once by
        // 0.99.
        assertEquals(2.97 * 0.99, p.vx, 1e-9);
        // the camera keeps the diver centred, clamped to the world
        p.x = 500;
        frames(game, 1);
        // At x 500 the camera is inside its limits: cameraX is 500 + 16 minus half the screen
        // width, while cameraY stays clamped at 0.
        assertEquals((int) p.x + 16 - game.screenWidth / 2, game.cameraX);
        assertEquals(0, game.cameraY);

        // the floor of columns 6-10 is row 16: y 220 + 16 * 16
        p.x = 100;
        // The diver's bottom is at 459 + 16 = 475, just above the floor at 476; moving 3 down
        // would overlap rock, so the move is undone and vy zeroed.
        p.y = 476 - 16 - 1;
        p.vx = 0;
        p.vy = 3;
        game.diver.update(0);
        assertEquals(459, p.y, 1e-9);
        assertEquals(0, p.vy, 0);
        // The right edge is at 991 + 32 = 1023, one pixel inside the world; a move of 3 would
        // leave it, so it is undone.
        p.x = 1024 - 32 - 1;
        p.y = 100;
        p.vx = 3;
        game.diver.update(0);
        assertEquals(1024 - 32 - 1, p.x, 1e-9);
        assertEquals(0, p.vx, 0);
        // The same update moves the camera, now clamped to its right limit.
        assertEquals(game.mapWidth - game.screenWidth, game.cameraX);
    }

    @Test
    public void itemsTakenToTheSurfaceScoreAndTheLevelsGoOn() throws Exception {
        UnderwaterGame game = play(1);
        GameScreen screen = (GameScreen) get(game, "canvas");
        Position p = game.diver.getPosition();
        // A copy, since scoring removes items from game.items during the loop.
        Vector items = (Vector) game.items.clone();
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            p.x = item.getPosition().x;
            // Lines the diver's bottom up with the item's bottom so their sprites overlap when
            // FIRE picks up.
            p.y = item.getPosition().y + item.height - 16;
            hold(screen, Canvas.FIRE, 1);
            assertFalse(item.grounded);
        }
        // Level 1 has three items, all now carried.
        assertEquals(3, game.diver.sprites.size());
        // the load weighs the diver down
        p.vy = 0;
        game.diver.update(0);
        // vy starts at 0, so drag leaves it and only the weights, 30 in all, add 30 * 0.0001.
        assertEquals(30 * 0.0001, p.vy, 1e-9);
        // One pixel above the surface line, so the next frame scores the whole load: 300 points,
        // no items left, and state 4.
        p.y = game.waterImageHalfHeight - 1;
        frames(game, 1);
        assertEquals(300, game.score);
        assertEquals(0, game.items.size());
        assertEquals(new Integer(4), get(game, "state"));
        // After 50 frames the next level is loaded and in play.
        frames(game, 50);
        assertEquals(new Integer(2), get(game, "level"));
        assertEquals(new Integer(3), get(game, "state"));

        set(game, "level", new Integer(8));
        // On the last level, reaching targetScore must end the game.
        game.score = game.targetScore;
        frames(game, 1);
        set(game, "messageFrames", new Integer(0));
        // With messageFrames cleared the final message ends at once, and the game must return to
        // state 0 at level 1.
        frames(game, 1);
        assertEquals(new Integer(1), get(game, "level"));
        assertEquals(new Integer(0), get(game, "state"));
    }

    @Test
    public void pickingUpPlaysTheSoundToItsEnd() throws Exception {
        UnderwaterGame game = play(1);
        Item item = (Item) game.items.elementAt(0);
        Position p = game.diver.getPosition();
        p.x = item.getPosition().x;
        p.y = item.getPosition().y + item.height - 16;
        // MIDletBridge's private players list grows by one for the player fire() created.
        Field f = MIDletBridge.class.getDeclaredField("players");
        f.setAccessible(true);
        List players = (List) f.get(null);
        int before = players.size();
        game.diver.fire();
        assertEquals(before + 1, players.size());
        Player player = (Player) players.get(before);
        // vListeners is the emulator player's listener list; the game must be in it.
        assertTrue(((Vector) get(player, "vListeners")).contains(game));
        final String[] event = new String[1];
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player player, String e, Object data) {
                event[0] = e;
            }
        });
        // Waits up to about 10 s; the first event this late listener hears must be END_OF_MEDIA.
        for (int i = 0; i < 500 && event[0] == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(PlayerListener.END_OF_MEDIA, event[0]);
    }

    @Test
    public void fishTurnBackAtTheirBounds() throws Exception {
        UnderwaterGame game = play(1);
        // The bounds below expect index 1 of movingSprites to wander between x 500 and 800 and the
        // first background fish to roam the whole 1024-pixel map.
        Fish shark = (Fish) game.movingSprites.elementAt(1);
        Fish small = (Fish) game.backgroundSprites.elementAt(0);
        Fish[] fish = {shark, small};
        int[][] bounds = {{500, 800 - 64}, {0, 1024 - small.width}};
        for (int f = 0; f < 2; f++) {
            // Speed 7 and 10000 wander frames keep the same speed through all 500 updates, so each
            // fish must reach both bounds: max is the upper bound minus the width, 800 - 64 or
            // 1024 - width.
            fish[f].speed = 7;
            fish[f].wanderFrames = 10000;
            double min = 10000;
            double max = -1;
            for (int i = 0; i < 500; i++) {
                fish[f].update(0);
                min = Math.min(min, fish[f].getPosition().x);
                max = Math.max(max, fish[f].getPosition().x);
            }
            assertEquals(bounds[f][0], min, 0);
            assertEquals(bounds[f][1], max, 0);
        }
    }

    @Test
    public void bubblesRiseAndStartAgain() throws Exception {
        UnderwaterGame game = play(1);
        // The bubble's first update records its start y before moving.
        Bubble bubble = (Bubble) game.foregroundSprites.elementAt(0);
        double start = bubble.getPosition().y;
        bubble.update(0);
        // Its speed of -1 a frame lifts it exactly one pixel.
        assertEquals(start - 1, bubble.getPosition().y, 1e-9);
        boolean again = false;
        for (int i = 0; i < 1000 && !again; i++) {
            bubble.update(0);
            // At the surface it is sent back to exactly its start y, which must happen within 1000
            // updates.
            again = bubble.getPosition().y == start;
        }
        assertTrue(again);
    }
}
