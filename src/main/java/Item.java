/**
 * Treasure or junk lying on the seabed that the diver can pick up.
 */
public class Item extends Entity {

    String name;
    int value;
    int weight;
    // true while it lies free to be picked up
    public boolean grounded;

    public Item(UnderwaterGame game, String imagePath, int width, int height,
            String name, int value, int weight) {
        super(game, imagePath, width, height);
        this.name = name;
        this.value = value;
        this.weight = weight;
        // Listed both as a pickable item and as a background sprite; scoring removes it from both.
        game.items.addElement(this);
        game.backgroundSprites.addElement(this);
    }
}
