package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class CheckerLayer extends TiledLayer {
    private int color, columns, rows;
    private Image tileImage;

    public CheckerLayer(int columns, int rows, int color) {
        // The 1x1 image is only there to satisfy the constructor. buildTiles replaces it with the
        // real tile set.
        super(1, rows, Image.createImage(1, 1), 1, 1);
        this.columns = columns;
        this.rows = rows;
        this.color = color;
        buildTiles();
    }
    
    private void buildTiles() {
        // Builds two tiles, each columns pixels wide, laid out side by side in one strip. The
        // second tile's pixel pattern is the first one's, inverted.
        int[] pixels = new int[columns << 1];
        for (int i = 0; i < columns; i++) {
            pixels[i] = (i % 2 == 0) ? color : 0;
        }
        for (int i = columns; i < pixels.length; i++) {
            pixels[i] = ((i - columns) % 2 == 1) ? color : 0;
        }
        tileImage = Image.createRGBImage(pixels, pixels.length, 1, true);
        setStaticTileSet(tileImage, columns, 1);
        for (int y = 0; y < rows; y++) {
            // Rows alternate between tile 1 and tile 2, giving the checker pattern.
            setCell(0, y, y % 2 + 1);
        }
    }
}
