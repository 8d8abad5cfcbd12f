/*
 * Stand-in for the host's TiledLayer (MicroEmulator 2.0.4), whose setStaticTileSet checks the
 * sizes against the old image and never keeps the new one. Put ahead of the host's jar on the
 * class path, it replaces that class. It holds only the members that the game and the host's
 * LayerManager call; animated tiles are not supported.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TiledLayer extends Layer {

    private final int columns;
    private final int rows;
    private final int[][] cells;
    private Image image;
    private int tileWidth;
    private int tileHeight;
    private int tileCount;

    public TiledLayer(int columns, int rows, Image image, int tileWidth, int tileHeight) {
        super(0, 0, columns * tileWidth, rows * tileHeight, true);
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException();
        }
        this.columns = columns;
        this.rows = rows;
        cells = new int[rows][columns];
        setStaticTileSet(image, tileWidth, tileHeight);
    }

    /**
     * Cuts the image into tiles numbered from 1, left to right and then top to bottom. The cells
     * are kept when the new set has at least as many tiles as the old one, else they are cleared.
     */
    public void setStaticTileSet(Image image, int tileWidth, int tileHeight) {
        if (tileWidth < 1 || tileHeight < 1 || image.getWidth() % tileWidth != 0
                || image.getHeight() % tileHeight != 0) {
            throw new IllegalArgumentException();
        }
        int count = (image.getWidth() / tileWidth) * (image.getHeight() / tileHeight);
        if (count < tileCount) {
            fillCells(0, 0, columns, rows, 0);
        }
        this.image = image;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        tileCount = count;
        setSize(columns * tileWidth, rows * tileHeight);
    }

    public void setCell(int column, int row, int tileIndex) {
        if (tileIndex < 0 || tileIndex > tileCount) {
            throw new IndexOutOfBoundsException("tile " + tileIndex);
        }
        cells[row][column] = tileIndex;
    }

    public void fillCells(int column, int row, int numColumns, int numRows, int tileIndex) {
        if (column < 0 || row < 0 || numColumns < 0 || numRows < 0
                || column + numColumns > columns || row + numRows > rows) {
            throw new IndexOutOfBoundsException();
        }
        for (int r = row; r < row + numRows; r++) {
            for (int c = column; c < column + numColumns; c++) {
                setCell(c, r, tileIndex);
            }
        }
    }

    public final void paint(Graphics g) {
        if (!isVisible()) {
            return;
        }
        int perRow = image.getWidth() / tileWidth;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int tile = cells[r][c] - 1;
                if (tile >= 0) {
                    g.drawRegion(image, (tile % perRow) * tileWidth, (tile / perRow) * tileHeight,
                            tileWidth, tileHeight, Sprite.TRANS_NONE,
                            getX() + c * tileWidth, getY() + r * tileHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
}
