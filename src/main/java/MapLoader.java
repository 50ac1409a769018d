import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Loads a level map into a TiledLayer.
 */
public class MapLoader {

    /**
     * Reads a map resource: its first line holds the columns and rows, then
     * one line a row, one character a cell: 0 water, 1-9 a tile of the tiles
     * image cut into tileSize squares.
     */
    public static TiledLayer load(String mapPath, String tilesPath, int tileSize) {
        // A missing resource gives null, checked here so the error names the map.
        InputStream in = MapLoader.class.getResourceAsStream(mapPath);
        if (in == null) {
            throw new RuntimeException("Harita y\u00fcklenemedi. " + mapPath);
        }
        try {
            Image tiles = Image.createImage(tilesPath);
            StringBuffer text = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                // Carriage returns are dropped, so maps with CRLF line ends parse alike.
                if (c != '\r') {
                    text.append((char) c);
                }
            }
            in.close();
            String s = text.toString();
            int end = s.indexOf('\n');
            String size = s.substring(0, end).trim();
            int space = size.indexOf(' ');
            // One space between the two numbers: "64 20" gives 64 columns, 20 rows.
            int columns = Integer.parseInt(size.substring(0, space));
            int rows = Integer.parseInt(size.substring(space + 1).trim());

            TiledLayer map = new TiledLayer(columns, rows, tiles, tileSize, tileSize);
            for (int row = 0; row < rows; row++) {
                int start = end + 1;
                for (int column = 0; column < columns; column++) {
                    // A digit becomes its tile index, 0 being empty; each row needs at least
                    // columns characters.
                    map.setCell(column, row, s.charAt(start + column) - '0');
                }
                end = s.indexOf('\n', start);
            }
            return map;
        } catch (IOException e) {
            throw new RuntimeException("Harita y\u00fcklenemedi. " + mapPath + ", " + tilesPath + ": " + e);
        }
    }
}
