/*
 * Splits an image into equal-width tiles in a single row; each tile is the full image height.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sheet {
	
	public int tileWidth = 0;
	
	public int tileHeight = 0;
	
	public int padding = 2;
	
	Image image;
	
	public Sheet(Image image) {
		this.image = image;
		tileWidth = image.getWidth() / 222;
		tileHeight = image.getHeight();
	}
}
