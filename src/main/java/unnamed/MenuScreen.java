/*
 * Runs the title flow in one object: a sound prompt, a splash animation, a logo and menu that
 * slide into place, then the main menu and its sub-screens, with the state field choosing what
 * tick() and render() do. load() builds every label, sprite, menu and text box from Messages and
 * the screen size, then places them for the starting state; it runs again after a language change
 * to rebuild the texts. One MIDI Player is shared through startMidi, playMidi, stopMidi and
 * releaseMidi. Leaving for a game or quitting stops and frees that player and drops screen objects
 * through clearScreens before BranoTec takes over.
 */
package unnamed;

import branotec.BranoTec;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Menu flow as a state machine: 1 asks about sound, 2 plays the splash, 3 slides the logo and main
 * menu into place, 21 is the idle main menu, 22 high scores, 23 instructions, 24 options, 25 sound
 * choice, 26 language choice, 27 about. load() builds everything, tick() takes input and
 * advances one step per call, and render() draws the current state.
 */
public final class MenuScreen implements Screen {
    /**
     * Default start state; the constructor overwrites it with the value Scene passes, which is 1,
     * 21 or 24.
     */
    private int state = 1;

    // Labels
    private BitmapText score1Label;
    private BitmapText score1Value;
    private BitmapText score2Label;
    private BitmapText score2Value;
    private BitmapText score3Label;
    private BitmapText score3Value;
    private BitmapText score4Label;
    private BitmapText score4Value;
	private BitmapText score5Label;
    private BitmapText score5Value;
    private BitmapText noItem;
    private BitmapText yesItem;
    private BitmapText backItem;
    private BitmapText soundsLabel;
    private BitmapText highscoreItem;
    private BitmapText instructionsItem;
    private BitmapText optionsItem;
    private BitmapText soundsItem;
    private BitmapText languageItem;
    private BitmapText aboutItem;

    // TextBoxes
    private ScrollTextBox instructionsText;
    private ScrollTextBox aboutText;

    // Sprites and Menus
    private Sprite splashSprite;
    private Sprite logoSprite;
    private Sprite arrowUpSprite;
    private Sprite arrowDownSprite;
    private ScrollMenu mainMenu;
    private ScrollMenu optionsMenu;
    private ScrollMenu soundMenu;
    private ScrollMenu languageMenu;

    // Layers and Background
    private CheckerLayer background;
    /**
     * Holds the last image loaded by load(), which reuses the field for each sprite sheet and
     * leaves fundo.png in it for render() to scroll.
     */
    private Image backgroundImage;
    /**
     * Null while no player exists; startMidi builds one only when this is null, and releaseMidi
     * sets it back to null.
     */
    private Player midiPlayer;

    // Screen dimensions
    private int screenWidth;
    private int screenHeight;
    /**
     * Height of each half of fundo.png: render() draws the top half fixed and scrolls the bottom
     * half.
     */
    private int backgroundHalfHeight;
    /**
     * Width of the leading piece of the scrolled strip in render(); 0 means restart at the full
     * image width.
     */
    private int scrollOffset;

    // Animation
    private int frameCounter = 0;
    /**
     * Tick count used as a delay twice: state 2 holds the last splash frame until frameCounter
     * reaches it, and state 3 waits for it again before anything slides.
     */
    private int frameLimit = 20;
    /**
     * Resting x of the main menu, 5 pixels in from the right edge; the menu starts at screenWidth
     * and slides here.
     */
    private int menuX;
    /**
     * Resting y of the logo, a tenth of the height left beside the logo, e.g. (208 - 58) / 10 = 15
     * on a 208-pixel screen with a 58-pixel logo.
     */
    private int logoY;
    /**
     * Counts ticks from 0 to 3 for the arrow bobbing in state 21.
     */
    private int arrowTick;

    /**
     * Scene passes 1 for a first start, 21 to land on the main menu and 24 to land on the options
     * screen; the white background set here turns black once the splash ends.
     */
    public MenuScreen(int initialState) {
        state = initialState;
        BranoTec.getScreenManager().backgroundColor = 0x00FFFFFF;
    }

    /**
     * tick() and render() use the objects built here, so this must run first; calling it again
     * replaces them all with texts from the current locale.
     */
    public final void load() {
        screenWidth = BranoTec.getScreenManager().getWidth();
        screenHeight = BranoTec.getScreenManager().getHeight();

        // With softLeftKey 0 the label gets the hint "(#)" appended; the yes and no labels in the
        // final switch do the same with "(*)" and "(#)".
        if (ScreenManager.softLeftKey != 0) {
            backItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("back"));
        } else {
            backItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("back") + "(#)");
        }
        // Right-aligned with a margin of one twentieth of the screen width, on the bottom edge;
        // hidden until a sub-screen opens.
        backItem.setPosition(
            screenWidth - (backItem.width + (screenWidth / 20)),
            screenHeight - backItem.height
        );
        backItem.setVisible(false);

        // Each of the six sub-screen titles is centred horizontally at y 5.
        highscoreItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("highscore"));
        highscoreItem.setPosition((screenWidth - highscoreItem.width) / 2, 5);

        instructionsItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("instructions"));
        instructionsItem.setPosition((screenWidth - instructionsItem.width) / 2, 5);

        optionsItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("options"));
        optionsItem.setPosition((screenWidth - optionsItem.width) / 2, 5);

        soundsItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("sounds"));
        soundsItem.setPosition((screenWidth - soundsItem.width) / 2, 5);

        languageItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("language"));
        languageItem.setPosition((screenWidth - languageItem.width) / 2, 5);

        aboutItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("about"));
        aboutItem.setPosition((screenWidth - aboutItem.width) / 2, 5);

        // Only a first start (state 1) plays the splash, so only then is ziqx.png needed.
        if (state == 1) {
            backgroundImage = ImageLoader.loadImage("/ziqx.png");
            // ziqx.png holds 9 splash frames side by side. tick() in state 2 steps through them up
            // to frame 8, the last.
            splashSprite = new Sprite(backgroundImage, backgroundImage.getWidth() / 9, backgroundImage.getHeight());
            splashSprite.setPosition(
                (screenWidth - splashSprite.getWidth()) / 2,
                (screenHeight - splashSprite.getHeight()) / 2
            );
        }

        // The logo starts vertically centred; state 3 moves it up to logoY, while states 21 and 24
        // snap it there in the final switch.
        backgroundImage = ImageLoader.loadImage("/logo.png");
        logoSprite = new Sprite(backgroundImage, backgroundImage.getWidth(), backgroundImage.getHeight());
        logoSprite.setPosition(
            (screenWidth - logoSprite.getWidth()) / 2,
            (screenHeight - logoSprite.getHeight()) / 2
        );
        logoY = (screenHeight - logoSprite.getHeight()) / 10;

        backgroundImage = ImageLoader.loadImage("/arrow.png");
        // arrow.png is three frames wide; the up arrow shows frame 1 and the down arrow frame 2 of
        // the same sheet.
        arrowUpSprite = new Sprite(backgroundImage, backgroundImage.getWidth() / 3, backgroundImage.getHeight());
        arrowUpSprite.setFrameSequence(new int[] { 0, 1, 2 });
        arrowUpSprite.setFrame(1);
        arrowUpSprite.setVisible(false);

        arrowDownSprite = new Sprite(backgroundImage, backgroundImage.getWidth() / 3, backgroundImage.getHeight());
        arrowDownSprite.setFrameSequence(new int[] { 0, 1, 2 });
        arrowDownSprite.setFrame(2);
        arrowDownSprite.setVisible(false);

        // fundo.png must be loaded last so that backgroundImage holds the scrolled background when
        // render() runs.
        backgroundImage = ImageLoader.loadImage("/fundo.png");
        backgroundHalfHeight = backgroundImage.getHeight() / 2;

        // Rows that fit below the logo, one line of tile height plus 2 per row, minus one; e.g. a
        // 208-pixel screen, 58-pixel logo and tile height 8 give 150 / 10 - 1 = 14. All four menus
        // share this count.
        int menuRows = (screenHeight - logoSprite.getHeight()) / (BranoTec.fontSheet.tileHeight + 2) - 1;

        mainMenu = new ScrollMenu(BranoTec.fontSheet, menuRows);
        mainMenu.addItem(Messages.getMessage("continue"));
        mainMenu.addItem(Messages.getMessage("newgame"));
        mainMenu.addItem(Messages.getMessage("highscore"));
        mainMenu.addItem(Messages.getMessage("instructions"));
        mainMenu.addItem(Messages.getMessage("options"));
        mainMenu.addItem(Messages.getMessage("about"));
        mainMenu.addItem(Messages.getMessage("exit"));
        // x = screenWidth puts the menu just past the right edge so state 3 can slide it in; y
        // keeps its bottom on the screen's bottom edge.
        mainMenu.setPosition(screenWidth, screenHeight - mainMenu.height);
        mainMenu.select(0);
        mainMenu.color = 0x004080;

		menuX = screenWidth - mainMenu.width - 5;

        // Both arrows sit left of the resting menu position: the up arrow one arrow height below
        // the menu top, the down arrow two arrow heights above the menu bottom.
        arrowUpSprite.setPosition(
            menuX - arrowUpSprite.getWidth(),
            mainMenu.y + arrowUpSprite.getHeight()
        );
        arrowDownSprite.setPosition(
            menuX - arrowUpSprite.getWidth(),
            mainMenu.y + mainMenu.height - arrowDownSprite.getHeight() - arrowDownSprite.getHeight()
        );

        // Seven or more rows show all seven main menu items at once.
        if (menuRows >= 7) {
            arrowUpSprite.setVisible(false);
            arrowDownSprite.setVisible(false);
        }

		// The three smaller menus are centred on screen, each starting on item 0.
		optionsMenu = new ScrollMenu(BranoTec.fontSheet, menuRows);
        optionsMenu.addItem(Messages.getMessage("sounds"));
        optionsMenu.addItem(Messages.getMessage("language"));
        optionsMenu.setPosition(
            (screenWidth - optionsMenu.width) / 2,
            (screenHeight - optionsMenu.height) / 2
        );
        optionsMenu.select(0);
        optionsMenu.color = 0x004080;

		soundMenu = new ScrollMenu(BranoTec.fontSheet, menuRows);
        soundMenu.addItem(Messages.getMessage("yes"));
        soundMenu.addItem(Messages.getMessage("no"));
        soundMenu.setPosition(
            (screenWidth - soundMenu.width) / 2,
            (screenHeight - soundMenu.height) / 2
        );
        soundMenu.select(0);
        soundMenu.color = 0x004080;

		languageMenu = new ScrollMenu(BranoTec.fontSheet, menuRows);
        languageMenu.addItem(Messages.getMessage("portuguese"));
        languageMenu.addItem(Messages.getMessage("english"));
        languageMenu.setPosition(
            (screenWidth - languageMenu.width) / 2,
            (screenHeight - languageMenu.height) / 2
        );
        languageMenu.select(0);
        languageMenu.color = 0x004080;

        // Full-screen layer painted first on every sub-screen, states 22 to 27, over the scrolled
        // background.
        background = new CheckerLayer(screenWidth, screenHeight, 0xFF000000);
        background.setPosition(0, 0);

        // Sized in tiles, two columns narrower and four rows shorter than the screen; e.g. 176
        // pixels wide with 8-pixel tiles gives 20 columns.
        instructionsText = new ScrollTextBox(
            BranoTec.fontSheet,
            Messages.getMessage("textInstructions"),
            (screenWidth / BranoTec.fontSheet.tileWidth) - 2,
            (screenHeight / BranoTec.fontSheet.tileHeight) - 4,
            screenHeight
        );
        instructionsText.show();

        aboutText = new ScrollTextBox(
            BranoTec.fontSheet,
            Messages.getMessage("textAbout"),
            (screenWidth / BranoTec.fontSheet.tileWidth) - 2,
            (screenHeight / BranoTec.fontSheet.tileHeight) - 4,
            screenHeight
        );
        aboutText.show();

        // Five ranks are read, indices 0 to 4; a rank whose score is 0 shows "_____" in place of a
        // name.
        int[] highScores = BranoTec.getScores();
        String[] playerNames = BranoTec.getNames();

        score1Label = new BitmapText(
            BranoTec.fontSheet,
            "1. " + (highScores[0] == 0 ? "_____" : playerNames[0])
        );
        // Ten text rows are centred vertically: each value sits one row below its label and the
        // next label one row below that value, e.g. height 208 and row height 10 put the first
        // label at y 54.
        score1Label.setPosition(5, (screenHeight - (score1Label.height * 10)) / 2);
        score1Value = new BitmapText(BranoTec.fontSheet, String.valueOf(highScores[0]));
        // Values are right-aligned 5 pixels in from the right edge.
        score1Value.setPosition(
            screenWidth - score1Value.width - 5,
            score1Label.y + score1Value.height
        );

        score2Label = new BitmapText(
            BranoTec.fontSheet,
            "2. " + (highScores[1] == 0 ? "_____" : playerNames[1])
        );
        score2Label.setPosition(5, score1Value.y + score2Label.height);
        score2Value = new BitmapText(BranoTec.fontSheet, String.valueOf(highScores[1]));
        score2Value.setPosition(
            screenWidth - score2Value.width - 5,
            score2Label.y + score2Value.height
        );

        score3Label = new BitmapText(
            BranoTec.fontSheet,
            "3. " + (highScores[2] == 0 ? "_____" : playerNames[2])
        );
        score3Label.setPosition(5, score2Value.y + score3Label.height);
        score3Value = new BitmapText(BranoTec.fontSheet, String.valueOf(highScores[2]));
        score3Value.setPosition(
            screenWidth - score3Value.width - 5,
            score3Label.y + score3Value.height
        );

        score4Label = new BitmapText(
            BranoTec.fontSheet,
            "4. " + (highScores[3] == 0 ? "_____" : playerNames[3])
        );
        score4Label.setPosition(5, score3Value.y + score4Label.height);
        score4Value = new BitmapText(BranoTec.fontSheet, String.valueOf(highScores[3]));
        score4Value.setPosition(
            screenWidth - score4Value.width - 5,
            score4Label.y + score4Value.height
        );

		score5Label = new BitmapText(
            BranoTec.fontSheet,
            "5. " + (highScores[4] == 0 ? "_____" : playerNames[4])
        );
        score5Label.setPosition(5, score4Value.y + score5Label.height);
        score5Value = new BitmapText(BranoTec.fontSheet, String.valueOf(highScores[4]));
        score5Value.setPosition(
            screenWidth - score5Value.width - 5,
            score5Label.y + score5Value.height
        );

        // State 1 builds the sound prompt; 21 and 24 skip the slide, so the logo and menu are
        // snapped to their resting places here.
        switch (state) {
            case 1:
                if (ScreenManager.softLeftKey != 0) {
                    yesItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("yes"));
                    noItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("no"));
                } else {
                    yesItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("yes") + "(*)");
                    noItem = new BitmapText(BranoTec.fontSheet, Messages.getMessage("no") + "(#)");
                }

                // Yes sits bottom-left and no bottom-right, each one twentieth of the screen width
                // in from its edge.
                yesItem.setPosition((screenWidth / 20), screenHeight - yesItem.height);
                noItem.setPosition(
                    screenWidth - (noItem.width + (screenWidth / 20)),
                    screenHeight - noItem.height
                );

                soundsLabel = new BitmapText(BranoTec.fontSheet, Messages.getMessage("sounds"));
                soundsLabel.setPosition(
                    (screenWidth - soundsLabel.width) / 2,
                    (screenHeight - soundsLabel.height) / 2
                );
                break;
            case 21:
                // Music starts here only when sound is on and no player exists yet; in every other
                // case the sound menu preselects its second item, "no".
                if (BranoTec.isSoundEnabled() && midiPlayer == null) {
                    startMidi();
                    playMidi();
                } else {
                    soundMenu.select(1);
                }
                logoSprite.setPosition(logoSprite.getX(), logoY);
                mainMenu.setPosition(menuX, mainMenu.y);
                break;
            case 24:
                // startMidi returns at once when a player already exists. Entering options this
                // way also shows the back label immediately.
                if (BranoTec.isSoundEnabled()) {
                    startMidi();
                    playMidi();
                } else {
                    soundMenu.select(1);
                }
                logoSprite.setPosition(logoSprite.getX(), logoY);
                mainMenu.setPosition(menuX, mainMenu.y);
                backItem.setVisible(true);
                break;
        }

        Messages.reset();
    }

    /**
     * Every state above 2 first draws the background: the top half of fundo.png fixed, and the
     * bottom half as a strip that moves one pixel left per frame and wraps around.
     */
    public final void render(Graphics g) {
        if (state > 2) {
            if (scrollOffset == 0) {
                scrollOffset = backgroundImage.getWidth();
            }

            g.drawRegion(
                backgroundImage,
                0, 0,
                backgroundImage.getWidth(),
                backgroundHalfHeight,
                Sprite.TRANS_NONE, 0, 0, 0
            );
            // These two calls draw the bottom strip rotated: e.g. width 176 and scrollOffset 170
            // copy source x 6 to 175 to screen x 0, then source x 0 to 5 to screen x 170.
            g.drawRegion(
                backgroundImage,
                backgroundImage.getWidth() - scrollOffset,
                backgroundHalfHeight,
                scrollOffset,
                backgroundHalfHeight,
                Sprite.TRANS_NONE,
                0,
                backgroundHalfHeight,
                0
            );
            g.drawRegion(
                backgroundImage,
                0,
                backgroundHalfHeight,
                backgroundImage.getWidth() - scrollOffset,
                backgroundHalfHeight,
                Sprite.TRANS_NONE, scrollOffset, backgroundHalfHeight, 0
            );
            // One pixel per frame; once this reaches 0 the next frame resets it to the full width,
            // closing one loop.
            scrollOffset--;
        }

        switch (state) {
            case 1:
                soundsLabel.paint(g);
                yesItem.paint(g);
                noItem.paint(g);
                break;
            case 2:
                splashSprite.paint(g);
                break;
            case 3:
                logoSprite.paint(g);
                mainMenu.render(g);
                break;
            case 21:
                logoSprite.paint(g);
                mainMenu.render(g);

                arrowUpSprite.paint(g);
                arrowDownSprite.paint(g);

                // The menu colour flips between two blues on every drawn frame, so the menu
                // flickers while shown; states 24, 25 and 26 run the same toggle.
                if (mainMenu.color == 0x004080) {
                    mainMenu.color = 0x0065CA;
                } else {
                    mainMenu.color = 0x004080;
                }
                break;
            case 22:
                background.paint(g);

                highscoreItem.paint(g);

                score1Label.paint(g);
                score1Value.paint(g);
                score2Label.paint(g);
                score2Value.paint(g);
                score3Label.paint(g);
                score3Value.paint(g);
                score4Label.paint(g);
                score4Value.paint(g);
				score5Label.paint(g);
                score5Value.paint(g);

                backItem.paint(g);
                break;
            case 23:
                background.paint(g);

                instructionsItem.paint(g);

                instructionsText.render(g);

                backItem.paint(g);
                break;
            case 24:
                background.paint(g);

                optionsItem.paint(g);

                optionsMenu.render(g);
			    
				backItem.paint(g);

			    if (optionsMenu.color == 0x004080) {
                    optionsMenu.color = 0x0065CA;
                } else {
                    optionsMenu.color = 0x004080;
                }
                break;
            case 25:
                background.paint(g);

                soundsItem.paint(g);

                soundMenu.render(g);

                backItem.paint(g);

                if (soundMenu.color == 0x004080) {
                    soundMenu.color = 0x0065CA;
                } else {
                    soundMenu.color = 0x004080;
                }
                break;
            case 26:
                background.paint(g);

                languageItem.paint(g);

                languageMenu.render(g);

                backItem.paint(g);

                if (languageMenu.color == 0x004080) {
                    languageMenu.color = 0x0065CA;
                } else {
                    languageMenu.color = 0x004080;
                }
                break;
            case 27:
                background.paint(g);

                aboutItem.paint(g);
                aboutText.render(g);

                backItem.paint(g);
                break;
        }
    }

    /**
     * Reads the key masks kept by ScreenManager: pressedKeys for one-shot actions, repeatedKeys
     * for menu moves and heldKeys for scrolling. Across states 0x90000 acts as back or no, 0x4020
     * selects, 0x404 moves up and 0x900 moves down.
     */
    public final void tick() {
        switch (state) {
            case 1:
                // Answering no turns sound off and preselects "no" in the sound menu; both answers
                // drop the prompt labels, which no later state paints.
                if ((ScreenManager.pressedKeys & 0x90000) != 0) {
                    yesItem = null;
                    noItem = null;
                    soundsLabel = null;
                    soundMenu.select(1);
                    BranoTec.setSoundEnabled(false);
                    state = 2;
                } else if ((ScreenManager.pressedKeys & 0x48000) != 0) {
                    yesItem = null;
                    noItem = null;
                    soundsLabel = null;
                    // startMidi only prefetches; the music starts when the splash ends.
                    startMidi();
                    BranoTec.setSoundEnabled(true);
                    state = 2;
                }
                break;
            case 2:
                // Frames advance one per tick up to frame 8, then the last frame holds until
                // frameCounter equals frameLimit: frames change on ticks 1 to 8, the counter reads
                // 20 on tick 21, and the screen then moves to state 3.
                if (splashSprite.getFrame() < 8) {
                    splashSprite.nextFrame();
                } else if (frameCounter == frameLimit) {
                    splashSprite = null;
                    // From here the background is black, and frameCounter restarts so state 3
                    // counts its own delay.
                    BranoTec.getScreenManager().backgroundColor = 0x00000000;
                    frameCounter = 0;
                    playMidi();
                    state = 3;
                }
                frameCounter++;
                break;
            case 3:
                int deltaY;
                int deltaMenuX;
                // Nothing moves until frameCounter reaches frameLimit again, about 20 ticks after
                // the splash.
                if (frameCounter >= frameLimit) {
                    // The logo closes half its remaining gap per tick and stops once the halved
                    // gap truncates to 0: from y 75 towards logoY 15 it goes 45, 30, 23, 19, 17,
                    // 16 and rests one pixel off. The menu then slides in the same way.
                    deltaY = (logoY - logoSprite.getY()) / 2;
                    if (deltaY != 0) {
                        logoSprite.move(0, deltaY);
                    } else {
                        deltaMenuX = (menuX - mainMenu.x) / 2;
                        if (deltaMenuX != 0) {
							// A selection ends the slide at once, so the menu is in place when a
							// sub-screen returns to state 21.
							if ((ScreenManager.pressedKeys & 0x4020) != 0) {
								mainMenu.setPosition(menuX, mainMenu.y);
								handleMenuSelection();
								return;
							} 

                            // The selection can already move while the menu slides in.
                            if ((ScreenManager.repeatedKeys & 0x404) != 0) {
                                mainMenu.selectPrevious();
                            }

                            if ((ScreenManager.repeatedKeys & 0x900) != 0) {
                                mainMenu.selectNext();
                            }

                            mainMenu.setPosition(mainMenu.x + deltaMenuX, mainMenu.y);
                        } else {
                            // Reached once the gap is below 2 pixels. load() sets exact
                            // positions when states 21 or 24 are entered from outside.
                            state = 21;
                        }
                    }
                }
                frameCounter++;
                break;
            case 21:
                // handleMenuSelection may switch state, hand off to another scene or quit.
                if ((ScreenManager.pressedKeys & 0x4020) != 0) {
						handleMenuSelection();
                }

                if ((ScreenManager.repeatedKeys & 0x404) != 0) {
                    mainMenu.selectPrevious();
                }

                if ((ScreenManager.repeatedKeys & 0x900) != 0) {
                    mainMenu.selectNext();
                }

                // Visibility is recomputed every tick, overriding what load() set. The down
                // arrow shows while the last visible index is below 6, the index of the last main
                // menu item.
                arrowUpSprite.setVisible(mainMenu.firstVisible > 0);
                arrowDownSprite.setVisible(Math.min(mainMenu.visibleEnd, mainMenu.itemCount) - 1 < 6);

                // Arrows bob in a three-tick cycle: each tick moves them one pixel apart, and when
                // arrowTick reaches 3 they move back three, so their offsets run -1, -2, 0.
                arrowUpSprite.move(0, -1);
                arrowDownSprite.move(0, 1);

                arrowTick++;
                if (arrowTick % 4 == 3) {
                    arrowUpSprite.move(0, 3);
                    arrowDownSprite.move(0, -3);
                    arrowTick = 0;
                }
                break;
            case 22:
                // Back hides the back label and returns to the idle main menu; states 23 and 27 do
                // the same.
                if ((ScreenManager.pressedKeys & 0x90000) != 0) {
                    backItem.setVisible(false);
                    state = 21;
                }
                break;
            case 23:
                if ((ScreenManager.pressedKeys & 0x90000) != 0) {
                    backItem.setVisible(false);
                    state = 21;
                }
                // heldKeys makes the text scroll on every tick the key stays down.
                if ((ScreenManager.heldKeys & 0x404) != 0) {
                    instructionsText.scrollUp();
                }
                if ((ScreenManager.heldKeys & 0x900) != 0) {
                    instructionsText.scrollDown();
                }
                break;
            case 24:
                if ((ScreenManager.pressedKeys & 0x90000) != 0) {
                    backItem.setVisible(false);
                    state = 21;
                }
				// Back and select are both checked, so select decides the state when both arrive
				// on one tick. Item 0 opens the sound choice, any other item the language choice.
				if ((ScreenManager.pressedKeys & 0x4020) != 0) {
					if (optionsMenu.selected == 0) {
						state = 25;
					} else {
						state = 26;
					}
				} 
                if ((ScreenManager.repeatedKeys & 0x404) != 0) {
                    optionsMenu.selectPrevious();
                }
                if ((ScreenManager.repeatedKeys & 0x900) != 0) {
                    optionsMenu.selectNext();
                }
                break;
			case 25:
                // Back returns to options without changing the setting; the back label stays
                // visible there.
                if ((ScreenManager.pressedKeys & 0x90000) != 0) {
                    state = 24;
                }
				if ((ScreenManager.pressedKeys & 0x4020) != 0) {
	                // Item 0 is "yes". Turning sound on builds and starts the player if needed;
	                // turning it off stops and frees it, so the next start reopens menu.mid.
	                BranoTec.setSoundEnabled(soundMenu.selected == 0);
					if (BranoTec.isSoundEnabled()) {
						startMidi();
						playMidi();
					} else {
						stopMidi();
						releaseMidi();
					}
					state = 24;
				} 
                if ((ScreenManager.repeatedKeys & 0x404) != 0) {
                    soundMenu.selectPrevious();
                }
                if ((ScreenManager.repeatedKeys & 0x900) != 0) {
                    soundMenu.selectNext();
                }
                break;
			case 26:
                // Back returns to options without changing the locale.
                if ((ScreenManager.pressedKeys & 0x90000) != 0) {
                    state = 24;
                }
				if ((ScreenManager.pressedKeys & 0x4020) != 0) {
					if (languageMenu.selected == 0) {
						BranoTec.setLocale("pt");
					} else {
						BranoTec.setLocale(""); // English is the default locale
					}
					// The state must be 24 before load(), so that its final switch places the
					// logo and menu and shows backItem. load() rebuilds every text in the new
					// locale.
					state = 24;
					load();
					// Asks the VM to collect the objects the rebuild replaced.
					System.gc();
				}
                if ((ScreenManager.repeatedKeys & 0x404) != 0) {
                    languageMenu.selectPrevious();
                }
                if ((ScreenManager.repeatedKeys & 0x900) != 0) {
                    languageMenu.selectNext();
                }
                break;
			case 27:
                if ((ScreenManager.pressedKeys & 0x90000) != 0) {
                    backItem.setVisible(false);
                    state = 21;
                }
                if ((ScreenManager.heldKeys & 0x404) != 0) {
                    aboutText.scrollUp();
                }
                if ((ScreenManager.heldKeys & 0x900) != 0) {
                    aboutText.scrollDown();
                }
                break;
        }
    }

	/**
	 * Indices follow the item order added in load(). Entries that leave the menu stop and free
	 * the music and drop screen objects before changing scene.
	 */
	private void handleMenuSelection() {
	    switch (mainMenu.selected) {
            case 0:
				stopMidi();
				releaseMidi();
				clearScreens();
                // Continue reopens the scene id that Scene saved through setLevelScene. New game
                // uses 20, which Scene maps to GameScene(1).
                BranoTec.showScene(BranoTec.getLevelScene());
                break;
            case 1:
				stopMidi();
				releaseMidi();
				clearScreens();
                BranoTec.showScene(20);
                break;
            case 2:
                // The four sub-screen entries show the back label and only switch state; the music
                // keeps playing.
                backItem.setVisible(true);
                state = 22;
                break;
            case 3:
                backItem.setVisible(true);
                state = 23;
                break;
            case 4:
                backItem.setVisible(true);
                state = 24;
                break;
            case 5:
                backItem.setVisible(true);
                state = 27;
                break;
            case 6:
                // Exit frees the same resources as the two game entries before BranoTec.quit().
                stopMidi();
				releaseMidi();
				clearScreens();
                BranoTec.quit();
                break;
        }
	}

    /**
     * Builds the player only when none exists, from the cached menu.mid stream, and prefetches it
     * without starting it. Exceptions are swallowed: if createPlayer fails the field stays null,
     * so playMidi and stopMidi then do nothing.
     */
    private void startMidi() {
        if (midiPlayer != null) {
            return;
        }
        try {
            midiPlayer = Manager.createPlayer(
                ImageLoader.openResource("/menu.mid"),
                "audio/midi"
            );
            if (midiPlayer != null) {
                // setLoopCount(-1) loops without end and is not allowed on a started player.
                if (midiPlayer.getState() != Player.STARTED) {
                    midiPlayer.setLoopCount(-1);
                }
                midiPlayer.prefetch();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Starts the player unless it is missing or already started; errors are ignored.
     */
    private void playMidi() {
        try {
            if (midiPlayer != null && midiPlayer.getState() != Player.STARTED) {
                midiPlayer.start();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops only a started player, so a second call or a missing player does nothing.
     */
    private void stopMidi() {
        try {
            if (midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
                midiPlayer.stop();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Evicting the cached stream first makes the next startMidi open menu.mid afresh instead of
     * getting the same cached stream again; the null field then lets startMidi build a new player.
     */
    private void releaseMidi() {
        try {
            if  (midiPlayer != null) {
				ImageLoader.evict("/menu.mid");
                midiPlayer.deallocate();
                midiPlayer.close();
                midiPlayer = null;
            }
        } catch (Exception e) {
        }
    }

	/**
	 * Drops this screen's references to its labels, text boxes, several menus, sprites and the
	 * background image so they can be collected before the next scene, then blocks the calling
	 * thread for 500 ms.
	 */
	private void clearScreens() {
		// Set variables to null
		score1Label = null;
        score1Value = null;
        score2Label = null;
        score2Value = null;
        score3Label = null;
        score3Value = null;
        score4Label = null;
        score4Value = null;
        score5Label = null;
        score5Value = null;
        yesItem = null;
        noItem = null;
        backItem = null;
        soundsLabel = null;
        highscoreItem = null;
        instructionsItem = null;
        optionsItem = null;
        soundsItem = null;
        languageItem = null;
        aboutItem = null;
        instructionsText = null;
        aboutText = null;
        splashSprite = null;
        logoSprite = null;
        optionsMenu = null;
        soundMenu = null;
		languageMenu = null;
        background = null;
        backgroundImage = null;

		try {
			// An interrupt only ends the pause early.
			Thread.sleep(500);
		} catch (InterruptedException e) {}
	}
}
