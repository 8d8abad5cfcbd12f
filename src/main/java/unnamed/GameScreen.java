/*
 * Builds the in-game display and the end-of-level and final result screens from one tile sheet,
 * one background image and the shared font sheet. The constructor creates and places every panel,
 * label and the progress bar, often relative to the screen size or to layers placed just before,
 * so the order of its steps matters. The summary labels are stacked with a running y value. After
 * construction the other methods only change text, visibility, values or flags; nothing here
 * draws.
 */
package unnamed;

import branotec.BranoTec;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public final class GameScreen extends Drawable {

	public CheckerLayer overlay;

	public BitmapText completeLabel;
	
	public BitmapText scoreLabel;

	public BitmapText scoreValue;

	public BitmapText timeScoreLabel;

	public BitmapText timeScoreValue;

	public BitmapText totalLabel;

	public BitmapText totalValue;

	public BitmapText pressKeyLabel;
	
	public BitmapText finalMessageLabel;
	
	public BitmapText finalScoreLabel;

	public BitmapText newHighScoreLabel;
	
	public BitmapText multiplierText;
	
	public BitmapText timeText;
	
	public BitmapText scoreText;
	
	public TiledLayer leftPanel;

	public TiledLayer rightPanel;
	
	public TiledLayer comboIcon;

	public TiledLayer bottomBar;
	
	public TiledLayer buttonBoard;

	public TiledLayer keypad;

	public TiledLayer menuBoard;

	public TiledLayer overlayLayer;

	public TiledLayer spareKeypad;

	public Image backgroundImage;
	
	public ProgressBar progressBar;
	
	public int backgroundX;
	
	public int backgroundY;	
	
	public int rightEdge;
	
	public int rightX;
	
	public int centerX;
	
	public int bottomEdge;
	
	public int bottomRowY;
	
	public int centerY;
	
	public int lives;

	public int rating;	
	
	public int scrollSpeed;
		
	public int mode;
	
	public boolean running;
	
	public GameScreen(Image background, Image tiles, int tileWidth, int tileHeight) {
		// Screen size is read first because almost every position below is centred or anchored
		// against width and height.
		width = BranoTec.getScreenManager().getWidth();
		height = BranoTec.getScreenManager().getHeight();
		lives = 3;
		mode = 0;
		rating = 0;

		/* Initialize the progress bar. */
		progressBar = new ProgressBar(
				(tileWidth * 190) / 100, tileHeight / 4); 
		// The constructor arguments above give 1.9 tile widths by a quarter tile height; 16-pixel
		// tiles give (16*190)/100 = 30 by 16/4 = 4.
		progressBar.setSize(tileWidth, tileHeight / 5);
		// With a maximum of 100, the value written by setHealth reads as a percentage.
		progressBar.maximum = 100;
		progressBar.value = 0;
		progressBar.barColor = 0xff0000;
		progressBar.width = 60;
		progressBar.height = 60;
		progressBar.vertical = false;
		progressBar.reversed = false;


		/* Initialize the left panel tileLayer. */
		leftPanel = new TiledLayer(3, 1,
				tiles, tileWidth, tileHeight);
		// TiledLayer tile indices start at 1, with 0 meaning an empty cell, so these cells show
		// sheet tiles 1, 4 and 5.
		leftPanel.setPosition(0, 0);
		leftPanel.setCell(0, 0, 1);
		leftPanel.setCell(1, 0, 4);
		leftPanel.setCell(2, 0, 5);

		/* Initialize the right panel tileLayer. */
		rightPanel = new TiledLayer(3, 1, 
				tiles, tileWidth, tileHeight);
		// Subtracting the panel's own three-tile width anchors it flush to the right screen edge.
		rightPanel.setPosition(width - rightPanel.getWidth(), 0);
		rightPanel.setCell(0, 0, 6);
		rightPanel.setCell(1, 0, 7);
		rightPanel.setCell(2, 0, 7);

		// Created before the combo icon is placed because its width is part of the centring sum.
		multiplierText = new BitmapText(BranoTec.fontSheet, "x0");
		multiplierText.setVisible(false);
		
		/* Initializes the combo icon. */
		comboIcon = new TiledLayer(2, 1, tiles, tileWidth, tileHeight);
		comboIcon.setCell(0, 0, 53);
		comboIcon.setCell(1, 0, 54);
		// Stays hidden until showCombo; hideCombo hides it again.
		comboIcon.setVisible(false);
		// The icon and the multiplier text are centred as one group; for width 240, a 32-pixel
		// icon and 16-pixel text, x = (240-32-16)/2 = 96, and y is twice the icon height.
		comboIcon.setPosition(
				(width - comboIcon.getWidth() - multiplierText.width) / 2,
			(comboIcon.getHeight() << 1));
		
		// The text sits just right of the icon and is centred vertically against the icon's
		// height.
		multiplierText.setPosition(
				comboIcon.getX() + comboIcon.getWidth(),
				comboIcon.getY() + (comboIcon.getHeight() - multiplierText.height) / 2); 

		
		/* Initialize the bottom-bar tileLayer. */
		bottomBar = new TiledLayer(3, 1, 
				tiles, tileWidth, tileHeight);
		// Anchored so the bar's bottom edge meets the screen's bottom edge.
		bottomBar.setPosition(0, height - bottomBar.getHeight());
		bottomBar.setCell(0, 0, 8);
		bottomBar.setCell(1, 0, 9);
		bottomBar.setCell(2, 0, 10);

		/* Initialize the action display. */
		buttonBoard = new TiledLayer(6, 2, 
				tiles, tileWidth, tileHeight);
		buttonBoard.setPosition(
				(width - buttonBoard.getWidth()) / 2, 
				(height - buttonBoard.getHeight()) / 2);		
		buttonBoard.setCell(0, 0, 19);   // Upper-row piece
		buttonBoard.setCell(1, 0, 20);   // Upper-row piece
		buttonBoard.setCell(2, 0, 21);   // Upper-row piece
		buttonBoard.setCell(3, 0, 22);   // Upper-row piece
		buttonBoard.setCell(4, 0, 23);   // Upper-row piece
		buttonBoard.setCell(5, 0, 24);   // Upper-row piece
		buttonBoard.setCell(0, 1, 37);   // Lower-row piece
		buttonBoard.setCell(1, 1, 38);   // Lower-row piece
		buttonBoard.setCell(2, 1, 39);   // Lower-row piece
		buttonBoard.setCell(3, 1, 40);   // Lower-row piece
		buttonBoard.setCell(4, 1, 41);   // Lower-row piece
		buttonBoard.setCell(5, 1, 42);   // Lower-row piece

		/* Initialize the keypad display. */
		keypad = new TiledLayer(4, 2, 
				tiles, tileWidth, tileHeight);
		keypad.setPosition(
				(width - keypad.getWidth()) / 2, 
				(height - keypad.getHeight()) / 2);
		keypad.setCell(0, 0, 25);   // Upper-row piece
		keypad.setCell(1, 0, 26);   // Upper-row piece
		keypad.setCell(2, 0, 27);   // Upper-row piece
		keypad.setCell(3, 0, 28);   // Upper-row piece
		keypad.setCell(0, 1, 43);   // Lower-row piece
		keypad.setCell(1, 1, 44);   // Lower-row piece
		keypad.setCell(2, 1, 45);   // Lower-row piece
		keypad.setCell(3, 1, 46);   // Lower-row piece

		/* Initialize the spare keypad display. */
		spareKeypad = new TiledLayer(4, 2, 
				tiles, tileWidth, tileHeight);
		// No cells are set, so every cell stays 0 and the layer shows nothing until cells are
		// filled.
		spareKeypad.setPosition(
				(width - spareKeypad.getWidth()) / 2, 
				(height - spareKeypad.getHeight()) / 2);
	

		timeText = new BitmapText(BranoTec.fontSheet, "00:00");
		// x is four sixths of the text width; y subtracts the text height rounded down to a
		// multiple of five, so a 12-pixel height puts the text 10 pixels above the bottom.
		timeText.setPosition(
				(timeText.width / 6) << 2, 
				height - ((timeText.height / 5) * 5));
		
		scoreText = new BitmapText(BranoTec.fontSheet, "000000");
		// The right margin is about a ninth of the text width; y is height minus ten ninths of it,
		// so a 9-pixel height gives 9 - 10 = -1.
		scoreText.setPosition(
				width - ((scoreText.width * 10) / 9),
				scoreText.height - ((scoreText.height * 10) / 9));
		
		// Negative two percent of the width; a 240-pixel screen gives -((240*2)/100) = -4.
		scrollSpeed = -((width << 1) / 100);
		
		/* Initialize the limit member variables. */				
		rightEdge = width - (width / 20) - (width / 20);
		// With width 240 and height 320, width/20 = 12, so rightEdge = 216, bottomEdge = 306,
		// rightX = 228, centerX = 222 and centerY = 312.
		bottomEdge = height - (width / 20) - 2;
		rightX = rightEdge + (width / 20);
		bottomRowY = bottomEdge;
		centerX = rightEdge + (width / 20) / 2;
		centerY = bottomEdge + (width / 20) / 2;

		overlay = new CheckerLayer(
				BranoTec.fontSheet.tileWidth * 20,
				BranoTec.fontSheet.tileHeight * 7,
				0xff000000);

		// Centres the result overlay on screen; the summary labels below are placed inside it.
		int x = (width - overlay.getWidth()) / 2;
		int y = (height - overlay.getHeight()) / 2;
		overlay.setPosition(x, y);

		completeLabel = new BitmapText(
				BranoTec.fontSheet, Messages.getMessage("complete"));
		x = (width - completeLabel.width) / 2;
		// y starts half a label height below the overlay top and is advanced for each later row.
		y = overlay.getY() + (completeLabel.height / 2);
		completeLabel.setPosition(x, y);

		scoreLabel = new BitmapText(
				BranoTec.fontSheet, Messages.getMessage("score"));
		// Labels start one font tile in from the overlay's left edge.
		x = overlay.getX() + BranoTec.fontSheet.tileWidth; 		
		// Leaves one and a half label heights between the title and the first row.
		y += scoreLabel.height + (scoreLabel.height / 2);
		scoreLabel.setPosition(x, y);

		// Value texts end one font tile before the overlay's right edge.
		x = overlay.getX() + overlay.getWidth() -
		BranoTec.fontSheet.tileWidth;
		// The six-digit placeholder gives the width used to right-align it; setSummaryValue keeps
		// that right edge when the text changes.
		scoreValue = new BitmapText(BranoTec.fontSheet, "000000");		
		scoreValue.setPosition(x - scoreValue.width, y);

		timeScoreLabel = new BitmapText(BranoTec.fontSheet, 
				Messages.getMessage("timeScore"));
		// The time-score row follows the score row directly, one label height lower.
		y += timeScoreLabel.height;
		x = overlay.getX() + BranoTec.fontSheet.tileWidth;
		timeScoreLabel.setPosition(x, y);

		x = overlay.getX() + overlay.getWidth() -
		BranoTec.fontSheet.tileWidth;
		timeScoreValue = new BitmapText(BranoTec.fontSheet, "000000");		
		timeScoreValue.setPosition(x - timeScoreValue.width, y);				

		totalLabel = new BitmapText(BranoTec.fontSheet, 
				Messages.getMessage("total"));
		// The total row gets an extra third of a line of space to set it apart.
		y += totalLabel.height + (totalLabel.height / 3);
		x = overlay.getX() + BranoTec.fontSheet.tileWidth;
		totalLabel.setPosition(x, y);

		totalValue = new BitmapText(BranoTec.fontSheet, "000000");
		x = overlay.getX() + overlay.getWidth() -
		BranoTec.fontSheet.tileWidth;
		totalValue.setPosition(x - totalValue.width, y);

		pressKeyLabel = new BitmapText(BranoTec.fontSheet, 
				Messages.getMessage("pressKey"));
		x = (width - pressKeyLabel.width) / 2;
		// The prompt is centred horizontally under the total row with the same extra third-line
		// gap.
		y += pressKeyLabel.height + (pressKeyLabel.height / 3);
		pressKeyLabel.setPosition(x, y);

		menuBoard = new TiledLayer(6, 2, 
				tiles, tileWidth, tileHeight);
		menuBoard.setPosition(
				(width - menuBoard.getWidth()) / 2, 
				(height - menuBoard.getHeight()) / 2);		
		menuBoard.setCell(0, 0, 67);   // Upper-row piece
		menuBoard.setCell(1, 0, 68);   // Upper-row piece
		menuBoard.setCell(2, 0, 69);   // Upper-row piece
		menuBoard.setCell(3, 0, 70);   // Upper-row piece
		menuBoard.setCell(4, 0, 71);   // Upper-row piece
		menuBoard.setCell(5, 0, 72);   // Upper-row piece
		menuBoard.setCell(0, 1, 85);   // Lower-row piece
		menuBoard.setCell(1, 1, 86);   // Lower-row piece
		menuBoard.setCell(2, 1, 87);   // Lower-row piece
		menuBoard.setCell(3, 1, 88);   // Lower-row piece
		menuBoard.setCell(4, 1, 89);   // Lower-row piece
		menuBoard.setCell(5, 1, 90);   // Lower-row piece

		backgroundImage = background;
		// Horizontally centred; vertically it takes one third of the free space, so height 320 and
		// a 200-pixel image give y = 40.
		backgroundX = (width - backgroundImage.getWidth()) / 2;
		backgroundY = (height - backgroundImage.getHeight()) / 3;

		finalMessageLabel = new BitmapText(BranoTec.fontSheet, Messages.getMessage("finalMessage"));
		// The final-game message is centred on the screen independently of the overlay.
		finalMessageLabel.setPosition(	(width - finalMessageLabel.width) / 2,
				(height - finalMessageLabel.height) / 2);

		finalScoreLabel = new BitmapText(BranoTec.fontSheet, Messages.getMessage("finalScore"));
		finalScoreLabel.setPosition((width - finalScoreLabel.width) / 2,
				finalMessageLabel.y + finalMessageLabel.height);

		newHighScoreLabel = new BitmapText(BranoTec.fontSheet, Messages.getMessage("newHighScore"));
		// One blank line the height of the final score label, plus half of its own height,
		// separates the high-score notice from the final score.
		newHighScoreLabel.setPosition((width - newHighScoreLabel.width) / 2,
				finalScoreLabel.y + finalScoreLabel.height + finalScoreLabel.height + newHighScoreLabel.height / 2);

	}

	/**
	 * Clears the rating and the running flag; any current overlay layer is recentred before its
	 * reference is dropped, so a later reset leaves it alone until a new one is assigned.
	 */
	public final void reset() {
		rating = 0;
		running = false;
		
		if(overlayLayer != null) {

			overlayLayer.setPosition(
					(width - overlayLayer.getWidth()) / 2, 
					(height - overlayLayer.getHeight()) / 2);
		}
		overlayLayer = null;
	}
		
	public final void setLives(int count) {
		lives = count;
	}

	/**
	 * Count 3 shows "x3"; the position is not recomputed, so the text keeps the x set in the
	 * constructor.
	 */
	public final void showCombo(int count) {
		multiplierText.setText("x" + count);
		comboIcon.setVisible(true);
		multiplierText.setVisible(true);
	}

	public final void hideCombo() {
		comboIcon.setVisible(false);
		multiplierText.setVisible(false);
	}
	
	/**
	 * Converts seconds to mm:ss with zero padding; 125 gives 2 minutes and 5 seconds, shown as
	 * "02:05".
	 */
	public final void setTime(int count) {
		final int minutes = count / 60;
		final int seconds = count % 60;
		final StringBuffer text = new StringBuffer(5);
		
		if(minutes < 10) {
			text.append('0');
		}
		
		text.append(minutes).append(':');
		
		if(seconds < 10) {
			text.append('0');
		}
		
		text.append(seconds);
		
		timeText.setText(text.toString());
	}
	
	/**
	 * Pads with leading zeros to six characters, so 4200 shows as "004200"; longer numbers are
	 * shown unchanged.
	 */
	public final void setScore(int score) {
		final StringBuffer text = new StringBuffer(6);
		
		text.append(score);
		
		while(text.length() < 6) {
			text.insert(0, '0');
		}
		
		scoreText.setText(text.toString());
	}
	
	public final void setHealth(int value) {
		// Health is shown as the progress bar's value.
		progressBar.value = value;
	}

	public final void setTimeScore(int value) {		
		setSummaryValue(timeScoreValue, value);
	}

	public final void setTotal(int total) {
		setSummaryValue(totalValue, total);
	}

	/**
	 * Sets a summary value, kept right-aligned where the six-digit text put it.
	 */
	public final void setSummaryValue(BitmapText text, int value) {
		// The right edge is taken before setText changes the width; for x = 100 and width 48 it is
		// 148, and a new 16-pixel text is then placed at x = 132.
		int right = text.x + text.width;
		text.setText(Integer.toString(value));
		text.setPosition(right - text.width, text.y);
	}
}
