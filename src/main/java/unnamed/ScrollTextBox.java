/*
 * Shows a block of text in a tiled layer of columns by rows character cells, with up and down
 * arrow sprites. The constructor loads the arrow strip, builds the sprites and the layer, adds
 * them to this manager and splits the text into lines once through splitLines and findLineEnd.
 * While show has set the box active, render fills the grid from the stored lines starting at
 * scrollPos; scrollUp and scrollDown only move scrollPos within bounds.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;

public final class ScrollTextBox extends LayerManager {

	private String text;

	private int charsPerLine;

	private int columns;

	private int rows;

	private Sheet tileset;

	private TiledLayer textLayer;

	private Vector lines;

	private int scrollPos;

	private Sprite upArrow;

	private Sprite downArrow;
	
	private int screenHeight;

	private boolean active;

	public ScrollTextBox(Sheet tileset, String text, int columns, int rows, 
			int screenHeight) {
		
		Image arrowImage = null;
		try {
			arrowImage = Image.createImage("/arrow.png");
		} catch(IOException IOE) {}
		
		this.screenHeight = screenHeight;
		// The arrow image holds three equal frames side by side; render uses frame 0 as idle,
		// frame 1 for the up arrow and frame 2 for the down arrow.
		upArrow = new Sprite(arrowImage, arrowImage.getWidth() / 3,
				arrowImage.getHeight());
		upArrow.setFrame(0);
		downArrow = new Sprite(arrowImage, arrowImage.getWidth() / 3,
				arrowImage.getHeight());
		downArrow.setFrame(0);

		lines = new Vector();
		scrollPos = 0;

		textLayer = new TiledLayer(columns, rows, tileset.image,
				tileset.tileWidth, tileset.tileHeight);

		// LayerManager draws earlier-appended layers on top, so both arrows are painted over the
		// text.
		append(upArrow);
		append(downArrow);
		append(textLayer);

		this.tileset = tileset;
		this.columns = columns;
		this.rows = rows;
		this.text = new String();

		charsPerLine = text.length();
		if (text.length() > charsPerLine) {
			this.text = text.substring(0, charsPerLine);
		} else {
			this.text = text;
		}
		splitLines();
	}

	private void splitLines() {
		int startPos, lineLength, endPos, end;
		String line;
		startPos = 0;
		endPos = 0;
		end = text.length();
		line = new String();
		lineLength = 0;

		// Each pass takes at most columns characters, and the next line starts where findLineEnd
		// stopped.
		while (startPos < end) {
			if (((startPos + columns) <= end))
				lineLength = columns;
			else
				lineLength = end - startPos;
			endPos = findLineEnd(startPos, lineLength + startPos);
			line = text.substring(startPos, endPos);
			lines.addElement(line);

			startPos = endPos;
		}
	}

	/**
	 * Returns the end of a line: just after a newline, two characters past a carriage return, or
	 * at the last space before the width limit. With columns 10 and "hello world again", index 9
	 * is not a space, so the scan walks back to the space at index 5 and returns 6, giving "hello
	 * ".
	 */
	private int findLineEnd(int startPos, int endPos) {
		int pos = startPos;
		int end = text.length();
		for (int i = pos; i < endPos; i++) {
			if (text.charAt(i) == '\r') {
				return i + 2;
			} else if (text.charAt(i) == '\n') {
				return i + 1;
			} else if (i == endPos - 1) {
				if (text.charAt(i) == ' ' || i == end - 1) {
					return i + 1;
				}
			} else {
				continue;
			}
			/* Walk back to the last space so words are not split. */
			while (text.charAt(i) != ' ' && i > 0)
				i--;
			if (i <= pos)
				return endPos;
			else
				return i + 1;
		}
		return endPos;
	}

	public final void render(Graphics g) {
		super.paint(g, 0, 0);
		
		if (active) {
			if (!upArrow.isVisible() || !downArrow.isVisible()) {
				upArrow.setVisible(true);
				downArrow.setVisible(true);
			}
			
			textLayer.setPosition(
					(columns + 1) * tileset.tileWidth / 9,
					rows * tileset.tileHeight / 3);
			
			// Every cell is set to 0, which is empty, so characters left from a previous scroll
			// position are cleared.
			for (int i = 0; i < columns; i++) {
				for (int j = 0; j < rows; j++) {
					textLayer.setCell(i, j, 0);
				}
			}
			
			for (int i = scrollPos, j = 0; i < lines.size() && j < rows; i++, j++) {
				String temp = (String) lines.elementAt(i);
				for (int k = 0; k < temp.length(); k++) {
					if (temp.charAt(k) == '\n' || temp.charAt(k) == '\r')
						continue;
					else {
						// A character maps to the tile at its offset from the space character plus
						// one, so ' ' uses tile 1 and 'A' (65) uses tile 34.
						textLayer.setCell(k, j, (temp.charAt(k) - ' ') + 1);
					}
				}
			}
			
			/*** BEGIN ARROW CODE ***/

			upArrow.setPosition((columns * tileset.tileWidth - upArrow.getWidth()) / 2,
					5 * upArrow.getHeight());
			
			downArrow.setPosition((columns * tileset.tileWidth - upArrow.getWidth()) / 2,
					screenHeight - 3 * upArrow.getHeight());
	        
	        // The up arrow turns to frame 1 only when lines exist above the visible window.
	        if (scrollPos > 0) {
				upArrow.setFrame(1);
			} else {
				upArrow.setFrame(0);
			}
			
			// With 8 lines, 5 rows and scrollPos 2, 8 - 2 = 6 > 5, so the down arrow shows frame
			// 2.
			if ((lines.size() > rows) && ((lines.size() - scrollPos) > rows)) {
				downArrow.setFrame(2);
			} else {
				downArrow.setFrame(0);
			}

		} else if (!active && (downArrow.isVisible() || upArrow.isVisible())){
			upArrow.setVisible(false);
			downArrow.setVisible(false);
		}

	}

	public final void scrollDown() {
		// Scrolling down stops once the last line sits in the bottom row.
		if ((lines.size() - scrollPos) > rows)
			scrollPos++;		
	}

	/**
	 * Scrolling up stops at the first line.
	 */
	public final void scrollUp() {		
		scrollPos--;
		if (scrollPos <= 0)
			scrollPos = 0;

	}

	public final void show() {
		active = true;
		textLayer.setVisible(true);
	}
    
}
