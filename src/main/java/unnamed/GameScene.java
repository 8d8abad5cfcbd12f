/*
 * Runs one level: the player sprite follows the map's chain of SequencePath objects, and the
 * obstacle id of each finished path segment picks an animation, a scoring window or a branch to
 * another path. tick drives an integer state machine: 0 setup, 1 intro, 2 play, 3 rewind, 4
 * replay, 5 pause menu, 6 level summary, 7 game over and 8 final screen. render then draws the
 * scene for whatever state tick left. load must run before the first tick, because it builds the
 * sprite, HUD, layers, map, camera and music that every state uses. Score and run total are kept
 * here, pushed to the HUD, and saved through BranoTec, which load reads back for levels after the
 * first.
 */
package unnamed;

import branotec.BranoTec;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameScene implements Screen {
	/**
	 * Game Screen controller
	 */
	private int state = 0x00;
	/**
	 * Game Screen controller store
	 */
	private int previousState = state;
	/**
	 * Game HUD controller
	 */
	private GameScreen hud;
	/**
	 * Background music player
	 */
	private Player music;
	
	/**
	 * Gets the player sprite first and is then handed to MapLoader and Camera; drawScene paints it
	 * whole from the origin each frame.
	 */
	private LayerManager layers;
	/**
	 * Game player
	 */
	private PlayerSprite playerSprite;
	/**
	 * Camera controller
	 */
	private Camera camera;
	/**
	 * Map controller
	 */
	private MapLoader level;
	/**
	 * Pause menu buttons
	 */
	private BitmapText resumeButton;

	/**
	 * Middle entry of the pause menu; selection 1 calls exitGame.
	 */
	private BitmapText titleButton;

	/**
	 * Bottom entry; selection 2 stops and releases the music and calls BranoTec.quit.
	 */
	private BitmapText exitButton;
	/**
	 * Pause menu background
	 */
	private CheckerLayer fadeOverlay;
	/**
	 * Player automatic movement
	 */
	private SequencePath currentWaypoint;
	/**
	 * Sequence animation names
	 */
	private static String[] animationNames = {
		"speedvault",
		"kingkong",
		"climbing1",
		"climbing2",
		"climbing3",
		"jumping1",
		"jumping2",
		"jumping3",
		"rolling1",
		"rolling2",
		"rolling3",
		"rolling4",
		"hanging",
		"jumpbox1",
		"jumpbox2",
		"jumpbox3",
		"jumpbox4",
		"awning1",
		"awning2",
		"awning3",
		"jumpbuilding1",
		"jumpbuilding2",
		"jumpbuilding3",
		"jumpbuilding4",
		"frontflip1",
		"frontflip2",
		"frontflip3",
		"hangingon",
		"red",
		"yellow",
		"green"
	};
	/**
	 * Sequence animation identifiers
	 */
	private static int[] animationIds = {
		1,
		2,
		3,
		4,
		5,
		6,
		7,
		8,
		9,
		10,
		11,
		12,
		13,
		14,
		15,
		16,
		17,
		18,
		19,
		20,
		21,
		22,
		23,
		24,
		25,
		26,
		27,
		28,
		100,
		101,
		102
	};
	/**
	 * Device screen's width
	 */
	private int screenWidth;
	/**
	 * Device screen's height
	 */
	private int screenHeight;
	/**
	 * Constant screen's update controller
	 */
	private int timingUnit = 10;
	/**
	 * Screen's frame counter
	 */
	private int frameCounter;
	/**
	 * In-Game score
	 */
	private int score;
	/**
	 * Current level
	 */
	private int levelIndex;
	/**
	 * Elapsed time shown on the HUD
	 */
	private int hudStep;
	/**
	 * Time bonus of the current level
	 */
	private int targetScore;
	/**
	 * Temporary points
	 */
	private int displayedScore;
	/**
	 * Run total points
	 */
	private int runTotal;
	/**
	 * Pause menu width
	 */
	private int menuWidth;
	/**
	 * Pause menu height
	 */
	private int menuHeight;
	/**
	 * Pause menu option
	 */
	private int menuSelection;
	/**
	 * Pause menu spacing
	 */
	private int menuSpacing;
	/**
	 * Player jump animation identifier
	 */
	private int lastObstacleId;
	/**
	 * Player combos counter
	 */
	private int comboCount = 0;
	/**
	 * Current jump timing rating
	 */
	private int jumpKind = 1;
	/**
	 * Player position history array index
	 */
	private int historyIndex = 0;
	/**
	 * Player position history array size
	 */
	private int historyCount = 0;
	/**
	 * Number of positions rewound
	 */
	private int rewindCount = 0;
	/**
	 * Player automatic movement status controller
	 */
	private int runPhase = 0x00;
	/**
	 * Player position X array history
	 */
	private int[] historyX = new int[4];
	/**
	 * Player position Y array history
	 */
	private int[] historyY = new int[4];
	/**
	 * Player movement jump control
	 */
	private boolean jumpDone = false;
	/**
	 * Player rewinding movement control
	 */
	private boolean rewinding = false;
	/**
	 * Player climbing animation control
	 */
	private boolean climbedOnce = false;
	/**
	 * Flash the screen on the next render
	 */
	private boolean flashScreen = false;
	/**
	 * GameScene constructor
	 * @param levelId Level ID to start the game
	 */
	public GameScene(int levelId) {
		// Only stores the index; nothing is built until load runs.
		levelIndex = levelId;
	}
	/**
	 * Loads the current level and resets the scene
	 */
	public final void load() {
		// load also runs between levels, so a collection is requested before the next level's
		// images and map are loaded.
		System.gc();
		BranoTec.getScreenManager().backgroundColor = 0x9CD6FF;
		screenWidth = BranoTec.getScreenManager().getWidth();
		screenHeight = BranoTec.getScreenManager().getHeight();
		Image image = ImageLoader.loadImage("/traceur.png");
		// The sheet holds 43 frames side by side, so a frame is the image width divided by 43 and
		// the full image height.
		playerSprite = new PlayerSprite(image, image.getWidth() / 43,
			image.getHeight());
		// Throughout this class, mode 5 goes with standing and running, and mode 3 with each
		// obstacle move.
		playerSprite.mode = 5;
		playerSprite.setSequence("standing");
		// Reference pixel at half width and two thirds of the height. Division binds tighter than
		// the shift, so a 48 pixel frame gives 48 / 3 = 16, shifted once to 32. Several move
		// endings restore this same point.
		playerSprite.defineReferencePixel(playerSprite.getWidth() / 2,
			playerSprite.getHeight() / 3 << 1);
		// Starts one and a half frame heights above the screen bottom; the first path advance
		// below replaces this position.
		playerSprite.setPosition(playerSprite.getWidth() / 2,
			screenHeight - (playerSprite.getHeight() * 15) / 10);
		// Level 1 starts a run with a zero saved score; later levels pick up the total saved when
		// the previous summary finished counting.
		if (levelIndex == 0x01) {
			BranoTec.setScore(0x00);
		} else {
			runTotal = BranoTec.getScore();
		}
		// The HUD is built once and reused across levels, and showHighScoreForm nulls it so a
		// later load rebuilds it. A reused HUD goes back to the in-play mode with time zeroed.
		if (hud == null) {
			Image background = ImageLoader.loadImage(Messages.getMessage("congratz"));
			Image tiles = ImageLoader.loadImage(Messages.getMessage("interface"));
			// The interface sheet is cut into 18 columns and 5 rows of tiles.
			hud = new GameScreen(
				background, tiles,
				tiles.getWidth() / 18, tiles.getHeight() / 5);
		} else {
			hud.mode = 0x00;
			hud.setTime(0x00);
		}
		hud.setScore(runTotal);
		resumeButton = new BitmapText(BranoTec.fontSheet, Messages.getMessage("resume"));
		titleButton = new BitmapText(BranoTec.fontSheet, Messages.getMessage("titlemenu"));
		exitButton = new BitmapText(BranoTec.fontSheet, Messages.getMessage("exit"));
		// The three labels are centred and stacked one label height apart. With a screen height of
		// 320 and a label height of 20, resume sits at 130, title at 150 and exit at 170.
		resumeButton.setPosition(
			(screenWidth - resumeButton.width) / 2,
			(screenHeight - resumeButton.height * 3) / 2);
		titleButton.setPosition(
			(screenWidth - titleButton.width) / 2,
			(screenHeight - titleButton.height) / 2);
		exitButton.setPosition(
			(screenWidth - exitButton.width) / 2,
			(screenHeight + exitButton.height) / 2);
		titleButton.setVisible(false);
		resumeButton.setVisible(false);
		exitButton.setVisible(false);
		// The panel is as wide as the wider of the resume and title labels, plus the font padding
		// on each side.
		menuWidth = Math.max(resumeButton.width, titleButton.width) +
			(BranoTec.fontSheet.padding << 1);
		// In the example above this is 170 - 130 + 20 = 60, so each of the three highlight rows is
		// 20 tall.
		menuHeight = (exitButton.y - resumeButton.y) + titleButton.height;
		menuSpacing = menuHeight / 3;
		Messages.reset();
		// A new manager on each load holds only this level's layers, with the sprite appended
		// first.
		layers = new LayerManager();
		layers.append(playerSprite);
		// Full-screen overlay painted under the pause menu; it stays hidden until pause.
		fadeOverlay = new CheckerLayer(screenWidth, screenHeight,
			0xFF000000);
		fadeOverlay.setVisible(false);
		// The loader is created on the first load and reused afterwards with the new layer
		// manager. Only indices 1 to 9 select a map resource.
		if (level == null) {
			switch(levelIndex) {
				case 1:
				level = new MapLoader(layers,
					"/m1", animationNames, animationIds);
					break;
				case 2:
				level = new MapLoader(layers,
					"/m2", animationNames, animationIds);
					break;
				case 3:
				level = new MapLoader(layers,
					"/m3", animationNames, animationIds);
					break;
				case 4:
				level = new MapLoader(layers,
					"/m4", animationNames, animationIds);
					break;
				case 5:
				level = new MapLoader(layers,
					"/m5", animationNames, animationIds);
					break;
				case 6:
				level = new MapLoader(layers,
					"/m6", animationNames, animationIds);
					break;
				case 7:
				level = new MapLoader(layers,
					"/m7", animationNames, animationIds);
					break;
				case 8:
				level = new MapLoader(layers,
					"/m8", animationNames, animationIds);
					break;
				case 9:
				level = new MapLoader(layers,
					"/m9", animationNames, animationIds);
					break;
			}
		} else {
			level.layerManager = layers;
			switch(levelIndex) {
				case 1:
					level.setMap("/m1");
					break;
				case 2:
					level.setMap("/m2");
					break;
				case 3:
					level.setMap("/m3");
					break;
				case 4:
					level.setMap("/m4");
					break;
				case 5:
					level.setMap("/m5");
					break;
				case 6:
					level.setMap("/m6");
					break;
				case 7:
					level.setMap("/m7");
					break;
				case 8:
					level.setMap("/m8");
					break;
				case 9:
					level.setMap("/m9");
					break;
			}
		}
		// The first path of the map is taken as the starting path.
		currentWaypoint = (SequencePath)level.waypoints.elementAt(0);
		// The last Size is the map size less one screen in each direction, with two more pixels
		// off the height; Camera receives it as its range.
		camera = new Camera(layers, playerSprite, new Location(
			playerSprite.getX(), playerSprite.getY()),
			new Size(screenWidth, screenHeight), new Size(
			level.mapWidth - screenWidth, level.mapHeight - screenHeight - 2));
		// One advance gives the first path a current point to place the sprite on. The camera
		// offset then comes from the sprite's new corner, and follow(1) is applied before the
		// first draw.
		currentWaypoint.advance();
		playerSprite.setRefPixelPosition(currentWaypoint.x, currentWaypoint.y);
		camera.setOffsetX(-playerSprite.getX() + playerSprite.getWidth());
		camera.setOffsetY(-playerSprite.getY() + playerSprite.getHeight());
		camera.follow(0x01);
		level.updateScroll(camera);
		// Loops the level track, where -1 is the MMAPI value for repeating without end; playback
		// itself starts in state 0 of tick.
		playMusic("/jogo.mid", -1);
	}
	/**
	 * GameScene render method
	 * @param graphics Current render Graphics
	 */
	public final void render(Graphics graphics) {
		// Every state draws the scene; state 5 also paints the dark overlay and the menu panel
		// over it.
		switch(state) {
			case 0x00:
			case 0x01:
			case 0x02:
			case 0x03:
			case 0x04:
			case 0x06:
			case 0x07:
			case 0x08:
				drawScene(graphics);
				break;
			case 0x05:
				drawScene(graphics);
				fadeOverlay.paint(graphics);
				int menuX = (screenWidth - menuWidth) / 2;
				int menuY = (screenHeight - menuHeight) / 2;
				graphics.setColor(0x0683DF);
				graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
				graphics.setColor(0x96D0FC);
				// Highlight band: with menuSpacing 20 and selection 2, it starts 40 below the
				// panel top.
				graphics.fillRect(menuX, menuY + (menuSpacing * menuSelection), menuWidth, menuSpacing);
				graphics.drawRect(menuX, menuY, menuWidth, menuHeight);
				resumeButton.paint(graphics);
				titleButton.paint(graphics);
				exitButton.paint(graphics);
				break;
		}
		// Set by some obstacle moves; it covers one rendered frame in white and is cleared at
		// once.
		if (flashScreen) {
			graphics.setColor(0xFFFFFF);
			graphics.fillRect(0x00, 0x00, screenWidth, screenHeight);
			flashScreen = false;
		}
	}
	/**
	 * Advances the scene by one frame
	 */
	public final void tick() {
		switch(state) {
			case 0x00:
				// Fresh level: counters are zeroed and runPhase is armed so the end-of-level check
				// can run, then the intro begins.
				frameCounter = 0x00;
				score = 0x00;
				targetScore = 0x00;
				// The tally starts one step below zero, so it also runs to a zero time bonus.
				displayedScore = -0x03;
				runPhase = 0x01;
				startMusic();
				state = 0x01;
				break;
			case 0x01:
				// The intro lasts twice timingUnit, which is 20 frames. The button board shows
				// from frame 2 to 15 and the keypad from 16 to 19. Then frameCounter is reset so
				// it counts play time.
				if (frameCounter < (timingUnit << 1)) {
					if (frameCounter > (timingUnit * 3) / 2) {
						hud.overlayLayer = hud.keypad;
					} else if (frameCounter > timingUnit / 10) {
						hud.overlayLayer = hud.buttonBoard;
					}
					playerSprite.updateFrame();
					frameCounter++;
				} else {
					frameCounter = 0x00;
					hud.reset();
					playerSprite.setSequence("running");
					playerSprite.mode = 5;
					state = 0x02;
				}
				break;
			case 0x02:
				// A key in this mask pauses, but the rest of the play logic still runs for this
				// frame.
				if ((ScreenManager.pressedKeys & 0x90000) != 0) {
					pause();
				}
				// A press takes the HUD's current rating only when none is held (jumpKind 1).
				// Later presses before the obstacle resolves keep that first rating.
				if ((ScreenManager.pressedKeys & 0x4020) != 0) {
					if (jumpKind == 0x01) {
						jumpKind = hud.rating;
					}
					// Rating 2 adds 100 and rating 3 adds 200. Each rating-3 press also counts a
					// combo, and from the second one on it adds 100 more, so three such presses in
					// a row give 200, 300 and 300.
					switch(jumpKind) {
						case 0x01:
							hud.reset();
							break;
						case 0x02:
							score += 0x64;
							hud.reset();
							break;
						case 0x03:
							score += 0xC8;
							hud.reset();
							comboCount++;
							if (comboCount > 0x01) {
								score += 0x64;
								hud.showCombo(comboCount);
							}
							break;
						// Any rating outside 1 to 3 falls back to 1.
						default:
							jumpKind = 0x01;
							hud.reset();
							break;
					}
					// The HUD shows this level's score on top of the total carried from earlier
					// levels.
					hud.setScore(score + runTotal);
					// jumpDone stops the next rating marker (ids 100 to 102) from replacing the
					// keypad shown.
					jumpDone = true;
				}
				// End-of-level check, gated by level.scrollable and an armed runPhase. At 1 it
				// becomes -1 if the sprite is running, or 0 otherwise. If it is -1 on the next
				// frame, the summary starts. The frame returns in both cases, so the sprite does
				// not move while the check runs.
				if (level.scrollable && runPhase != 0x00) {
					if (runPhase == 0x01) {
						runPhase = (playerSprite.currentSequence.equals("running")) ? -1 : 0;
					} else {
						// Time bonus is the score less three points per HUD time step, never below
						// zero: a score of 600 at step 150 gives 150.
						targetScore = Math.max(score - (hudStep * 3), 0x00);
						hud.setSummaryValue(hud.scoreValue, score + runTotal);
						hud.setTimeScore(targetScore);
						hud.setTotal(runTotal);
						hud.mode = 0x01;
						fadeOverlay = null;
						playerSprite.setSequence("running");
						playerSprite.mode = 5;
						playerSprite.updateFrame();
						state = 0x06;
					}
					return;
				} else {
					updateHud();
				}
				// Moves made of several parts: when one part reaches its last frame, the next part
				// or running begins.
				if (playerSprite.currentSequence.equals("climbing1")) {
					if (playerSprite.getFrame() == (
						playerSprite.getFrameSequenceLength() - 0x01)) {
						playerSprite.setSequence("climbing2");
						playerSprite.mode = 3;
					}
				} else if (playerSprite.currentSequence.equals("climbing3")) {
					if (playerSprite.getFrame() == (
						playerSprite.getFrameSequenceLength() - 0x01)) {
						// After climbing3 from obstacle 24 (0x18), the path moves to the next
						// entry in the map's list before it advances.
						if (lastObstacleId == 0x18) {
							currentWaypoint = (SequencePath)level.waypoints.elementAt(
								level.waypoints.indexOf(currentWaypoint) + 0x01);
						}
						playerSprite.setSequence("running");
						playerSprite.mode = 5;
						// Puts the reference pixel back at half width and two thirds of the
						// height, where climbing3 had moved it.
						playerSprite.defineReferencePixel(
							playerSprite.getWidth() / 2,
							playerSprite.getHeight() / 3 << 1);
						currentWaypoint.advance();
					}
				} else if (playerSprite.currentSequence.equals("rolling4")) {
					if (playerSprite.getFrame() == (
						playerSprite.getFrameSequenceLength() - 0x01)) {
						playerSprite.setSequence("running");
						playerSprite.mode = 5;
						currentWaypoint.advance();
					}
				} else if (playerSprite.currentSequence.equals("hanging")) {
					if (playerSprite.getFrame() == (
						playerSprite.getFrameSequenceLength() - 0x01)) {
						playerSprite.setSequence("hangingoff");
						playerSprite.mode = 3;
					}
				} else {
					// Normal movement. While rewinding is set, the path is neither advanced nor
					// recorded. Otherwise each frame stores the sprite's position before it moves
					// into a 4-slot ring, with historyIndex at the slot to write next.
					if (!rewinding) {
						currentWaypoint.advance();
						historyX[historyIndex] = playerSprite.getX();
						historyY[historyIndex] = playerSprite.getY();
						// After six recorded frames historyIndex is 2, and historyCount stays
						// capped at 4.
						historyIndex = (historyIndex + 0x01) % 0x04;
						if (historyCount < 0x04) {
							historyCount++;
						}
					}
					if (currentWaypoint.done) {
						// The finished segment's obstacle id selects the move, and matches an id in
						// animationIds.
						lastObstacleId = ((LinearPath)currentWaypoint.active).obstacleId;
						switch(lastObstacleId) {
							case 0x01:
								playerSprite.setSequence("speedvault");
								playerSprite.mode = 3;
								applyJumpEffect();
								finishMove();
								break;
							case 0x02:
								playerSprite.setSequence("kingkong");
								playerSprite.mode = 3;
								applyJumpEffect();
								finishMove();
								break;
							case 0x03:
								// Obstacle 3: with no earlier climb and no rating held, the climb
								// is skipped by taking the path linked after this segment.
								// Otherwise the climb plays and is judged by finishMove.
								if (!climbedOnce && jumpKind == 0x01) {
									SequencePath next = (SequencePath)
										((LinearPath)currentWaypoint.active).next;
									if (next != null) {
										currentWaypoint = next;
										currentWaypoint.advance();
									}
								} else {
									playerSprite.setSequence("climbing1");
									playerSprite.mode = 3;
									climbedOnce = true;
									applyJumpEffect();
									finishMove();
								}
								break;
							case 0x05:
								playerSprite.setSequence("climbing3");
								playerSprite.mode = 3;
								// The climb-up animation is drawn from a point three fifths across
								// and a quarter down the frame.
								playerSprite.defineReferencePixel(
									playerSprite.getWidth() / 5 * 3,
									playerSprite.getHeight() / 4);
								break;
							case 0x06:
								playerSprite.setSequence("jumping1");
								playerSprite.mode = 3;
								flashScreen = true;
								applyJumpEffect();
								// Clearing jumpKind and jumpDone at the end of a sequence lets the
								// next press take a fresh rating.
								jumpKind = 0x01;
								jumpDone = false;
								break;
							case 0x07:
								playerSprite.setSequence("jumping2");
								playerSprite.mode = 3;
								flashScreen = true;
								break;
							case 0x08:
								playerSprite.setSequence("jumping3");
								playerSprite.mode = 3;
								flashScreen = true;
								jumpKind = 0x01;
								jumpDone = false;
								break;
							case 0x09:
								playerSprite.setSequence("rolling1");
								playerSprite.mode = 3;
								flashScreen = true;
								break;
							case 0x0A:
								playerSprite.setSequence("rolling2");
								playerSprite.mode = 3;
								flashScreen = true;
								break;
							case 0x0B:
								playerSprite.setSequence("rolling3");
								playerSprite.mode = 3;
								flashScreen = true;
								break;
							case 0x0C: {
								playerSprite.setSequence("rolling4");
								playerSprite.mode = 3;
								jumpKind = 0x01;
								jumpDone = false;
								// rolling4 moves straight onto the next linked path; the rolling4
								// handler above resumes running when the animation ends.
								SequencePath next = (SequencePath)
									((LinearPath)currentWaypoint.active).next;
								if (next != null) {
									currentWaypoint = next;
									currentWaypoint.advance();
								}
								break;
							}
							case 0x0D:
								playerSprite.setSequence("hanging");
								playerSprite.mode = 3;
								// The hang is drawn from a point a third across and a fifth down
								// the frame.
								playerSprite.defineReferencePixel(
									playerSprite.getWidth() / 3,
									playerSprite.getHeight() / 5);
								break;
							case 0x0E:
								playerSprite.setSequence("jumping1");
								playerSprite.mode = 3;
								applyJumpEffect();
								finishMove();
								break;
							case 0x0F:
								playerSprite.setSequence("jumpbox2");
								playerSprite.mode = 3;
								break;
							case 0x10:
								playerSprite.setSequence("jumping2");
								playerSprite.mode = 3;
								break;
							case 0x11:
								playerSprite.setSequence("jumping3");
								playerSprite.mode = 3;
								jumpKind = 0x01;
								jumpDone = false;
								break;
							case 0x12:
								playerSprite.setSequence("jumping1");
								playerSprite.mode = 3;
								applyJumpEffect();
								jumpKind = 0x01;
								jumpDone = false;
								// Clearing climbedOnce lets a later obstacle 3 be skipped again
								// when no rating is held.
								climbedOnce = false;
								break;
							case 0x13:
								playerSprite.setSequence("jumping2");
								playerSprite.mode = 3;
								break;
							case 0x14:
								playerSprite.setSequence("jumping3");
								playerSprite.mode = 3;
								jumpKind = 0x01;
								jumpDone = false;
								break;
							case 0x15:
								// Obstacle 21: with no rating held, the path jumps two entries
								// ahead in the map's list; with a rating, it jumps one.
								if (jumpKind == 0x01) {
									currentWaypoint = (SequencePath)level.waypoints.elementAt(
										level.waypoints.indexOf(currentWaypoint) + 0x02);
								} else {
									currentWaypoint = (SequencePath)level.waypoints.elementAt(
										level.waypoints.indexOf(currentWaypoint) + 0x01);
								}
								currentWaypoint.advance();
								playerSprite.setSequence("jumping1");
								playerSprite.mode = 3;
								hud.reset();
								break;
							case 0x16:
								playerSprite.setSequence("jumping2");
								playerSprite.mode = 3;
								break;
							case 0x17:
								playerSprite.setSequence("jumping3");
								playerSprite.mode = 3;
								break;
							case 0x18:
								// Obstacle 24: with no rating held the player climbs up with
								// climbing3. Otherwise the path skips two entries ahead and
								// running continues. Either way the jump feedback shows and
								// climbedOnce is set.
								if (jumpKind == 0x01) {
									playerSprite.setSequence("climbing3");
									playerSprite.mode = 3;
									playerSprite.defineReferencePixel(
										playerSprite.getWidth() / 5 * 3,
										playerSprite.getHeight() / 4);
								} else {
									currentWaypoint = (SequencePath)level.waypoints.elementAt(
										level.waypoints.indexOf(currentWaypoint) + 0x02);
									currentWaypoint.advance();
									playerSprite.setSequence("running");
									playerSprite.mode = 5;
								}
								applyJumpEffect();
								jumpKind = 0x01;
								jumpDone = false;
								climbedOnce = true;
								break;
							case 0x19:
								playerSprite.setSequence("frontflip1");
								playerSprite.mode = 3;
								// The frontflip parts call follow with 1, as load does, instead of
								// the camera's smoothing value.
								camera.follow(0x01);
								break;
							case 0x1A:
								playerSprite.setSequence("frontflip2");
								playerSprite.mode = 3;
								camera.follow(0x01);
								break;
							case 0x1B:
								playerSprite.setSequence("frontflip3");
								playerSprite.mode = 3;
								camera.follow(0x01);
								jumpKind = 0x01;
								jumpDone = false;
								break;
							case 0x1C:
								playerSprite.setSequence("hangingon");
								playerSprite.mode = 3;
								break;
							// Ids 100, 101 and 102 pair with the last three names in
							// animationNames, and set the rating the next press takes to 1, 2 or
							// 3. If no press has been made yet, a matching tile pattern is shown
							// on the spare keypad.
							case 0x64:
								hud.reset();
								if (!jumpDone) {
									hud.rating = 0x01;
									hud.spareKeypad.setCell(0, 0, 0x00);
									hud.spareKeypad.setCell(1, 0, 0x11);
									hud.spareKeypad.setCell(2, 0, 0x12);
									hud.spareKeypad.setCell(3, 0, 0x00);
									hud.spareKeypad.setCell(0, 1, 0x00);
									hud.spareKeypad.setCell(1, 1, 0x23);
									hud.spareKeypad.setCell(2, 1, 0x24);
									hud.spareKeypad.setCell(3, 1, 0x00);
									hud.overlayLayer = hud.spareKeypad;
								}
								// After jumping3, the reference pixel goes back to half width and
								// two thirds of the height before running resumes.
								if (playerSprite.currentSequence.equals("jumping3")) {
									playerSprite.defineReferencePixel(
										playerSprite.getWidth() / 2,
										playerSprite.getHeight() / 3 << 1);
								}
								playerSprite.setSequence("running");
								playerSprite.mode = 5;
								// Markers 100 and 101 end any combo; marker 102 keeps it.
								hud.hideCombo();
								comboCount = 0x00;
								break;
							case 0x65:
								hud.reset();
								if (!jumpDone) {
									hud.rating = 0x02;
									hud.spareKeypad.setCell(0, 0, 0x00);
									hud.spareKeypad.setCell(1, 0, 0x0B);
									hud.spareKeypad.setCell(2, 0, 0x0C);
									hud.spareKeypad.setCell(3, 0, 0x00);
									hud.spareKeypad.setCell(0, 1, 0x00);
									hud.spareKeypad.setCell(1, 1, 0x1D);
									hud.spareKeypad.setCell(2, 1, 0x1E);
									hud.spareKeypad.setCell(3, 1, 0x00);
									hud.overlayLayer = hud.spareKeypad;
								}
								if (playerSprite.currentSequence.equals("jumping3")) {
									playerSprite.defineReferencePixel(
										playerSprite.getWidth() / 2,
										playerSprite.getHeight() / 3 << 1);
								}
								playerSprite.setSequence("running");
								playerSprite.mode = 5;
								hud.hideCombo();
								comboCount = 0x00;
								break;
							case 0x66:
								hud.reset();
								if (!jumpDone) {
									hud.rating = 0x03;
									hud.spareKeypad.setCell(0, 0, 0x0D);
									hud.spareKeypad.setCell(1, 0, 0x0E);
									hud.spareKeypad.setCell(2, 0, 0x0F);
									hud.spareKeypad.setCell(3, 0, 0x10);
									hud.spareKeypad.setCell(0, 1, 0x1F);
									hud.spareKeypad.setCell(1, 1, 0x20);
									hud.spareKeypad.setCell(2, 1, 0x21);
									hud.spareKeypad.setCell(3, 1, 0x22);
									hud.overlayLayer = hud.spareKeypad;
								}
								if (playerSprite.currentSequence.equals("jumping3")) {
									playerSprite.defineReferencePixel(
										playerSprite.getWidth() / 2,
										playerSprite.getHeight() / 3 << 1);
								}
								playerSprite.setSequence("running");
								playerSprite.mode = 5;
								break;
							// Any other id ends the current move. Running resumes, the HUD is
							// reset, and the path linked after this segment is taken. runPhase is
							// armed again so the end-of-level check runs.
							default: {
								if (playerSprite.currentSequence.equals("jumping3")) {
									playerSprite.defineReferencePixel(
										playerSprite.getWidth() / 2,
										playerSprite.getHeight() / 3 << 1);
								}
								playerSprite.setSequence("running");
								playerSprite.mode = 5;
								hud.reset();
								hud.hideCombo();
								SequencePath next = (SequencePath)
									((LinearPath)currentWaypoint.active).next;
								if (next != null) {
									currentWaypoint = next;
									currentWaypoint.advance();
								}
								runPhase = 0x01;
								jumpKind = 0x01;
								jumpDone = false;
								break;
							}
						}
					}
				}
				// Whichever branch ran, the sprite follows the current path point; a newly entered
				// path provides the point from its first advance.
				playerSprite.setRefPixelPosition(
					currentWaypoint.x, currentWaypoint.y);
				playerSprite.updateFrame();
				break;
			// Rewind after a failed move: each frame steps historyIndex back one slot and puts the
			// sprite there, until one entry remains. With six frames recorded (index 2, count 4)
			// it visits slots 1, 0 and 3, leaving count 1 and rewindCount 3.
			case 0x03:
				if ((ScreenManager.pressedKeys & 0x90000) != 0) {
					pause();
				}
				if (historyCount > 0x01) {
					updateHud();
					if (--historyIndex < 0x00) {
						historyIndex = 0x03;
					}
					historyCount--;
					rewindCount++;
					playerSprite.setPosition(
						historyX[historyIndex],
						historyY[historyIndex]);
				} else if (hud.progressBar.value <= 0x00) {
					if (hud.lives == 0x01) {
						hud.mode = 0x02;
						stopMusic();
						releaseMusic();
						playMusic("/over.mid", 0x01);
						startMusic();
						state = 0x07;
					} else {
						hud.setLives(hud.lives - 0x01);
						hud.setHealth(hud.progressBar.maximum);
					}
				} else {
					playerSprite.setSequence("running");
					playerSprite.mode = 5;
					state = 0x04;
				}
				playerSprite.updateFrame();
				break;
			// Replays forward until rewindCount is 1; in the example, slots 0 and 1 are visited.
			// Play then resumes with rewinding set, which stops path advance and recording and
			// makes applyJumpEffect do nothing until finishMove clears the flag.
			case 0x04:
				if ((ScreenManager.pressedKeys & 0x90000) != 0) {
					pause();
				}
				if (rewindCount > 0x01) {
					updateHud();
					historyIndex = (historyIndex + 0x01) % 0x04;
					historyCount++;
					rewindCount--;
					playerSprite.setPosition(
						historyX[historyIndex],
						historyY[historyIndex]);
				} else {
					rewinding = true;
					state = 0x02;
				}
				playerSprite.updateFrame();
				break;
			// Pause menu: the pause mask resumes, the action mask runs the highlighted entry, and
			// repeated keys move the highlight up or down, wrapping between 0 and 2.
			case 0x05:
				if ((ScreenManager.pressedKeys & 0x90000) != 0) {
					resumeGame();
				}
				if ((ScreenManager.pressedKeys & 0x4020) != 0) {
					switch(menuSelection) {
						case 0x00:
							resumeGame();
							break;
						case 0x01:
							exitGame();
							break;
						case 0x02:
							stopMusic();
							releaseMusic();
							BranoTec.quit();
							break;
					}
				}
				if ((ScreenManager.repeatedKeys & 0x404) != 0) {
					menuSelection--;
					if (menuSelection < 0x00) {
						menuSelection = 0x02;
					}
				}
				if ((ScreenManager.repeatedKeys & 0x900) != 0) {
					menuSelection++;
					if (menuSelection > 0x02) {
						menuSelection = 0x00;
					}
				}
				break;
			// Level summary: the time bonus counts up by three each frame while the player keeps
			// moving along the paths. A press during the count sets it to three below the target,
			// so this frame's increment lands on the target and adds the totals. A press after the
			// count moves on.
			case 0x06:
				if (ScreenManager.pressedKeys != 0) {
					if (displayedScore < targetScore) {
						displayedScore = targetScore - 3;
					} else {
						// Levels below 6 load the next one and store its scene id, 20 plus the
						// current index, e.g. leaving level 3 stores 23. The final screen follows
						// level 6.
						if (levelIndex < 0x06) {
							BranoTec.setLevelScene(0x14 + levelIndex++);
							state = 0x00;
							load();
						} else {
							stopMusic();
							releaseMusic();
							playMusic("/congratz.mid", 0x01);
							startMusic();
							hud.mode = 0x03;
							hud.overlay = new CheckerLayer(
								hud.width, hud.height,
								0xFF000000);
							hud.totalValue.setPosition(
								(hud.width - hud.totalValue.width) / 2,
								hud.finalScoreLabel.y +
									hud.finalScoreLabel.height);
							hud.newHighScoreLabel.setVisible(BranoTec.isNewRecord());
							state = 0x08;
						}
					}
				}
				// Counting from -3 in steps of 3 toward a bonus of 10 gives 0, 3, 6, 9 and 12,
				// which is clamped to 10. Only then are score and bonus added to runTotal, once,
				// and saved through BranoTec.
				if (displayedScore != targetScore) {
					displayedScore += 3;
					hud.setTimeScore(displayedScore);
					if (displayedScore >= targetScore) {
						displayedScore = targetScore;
						runTotal += score + targetScore;
						hud.setTimeScore(targetScore);
						hud.setTotal(runTotal);
						BranoTec.setScore(runTotal);
					}
				}
				currentWaypoint.advance();
				playerSprite.setRefPixelPosition(
						currentWaypoint.x, currentWaypoint.y);
				// Taking linked paths keeps the player running through the summary.
				if (currentWaypoint.done) {
					SequencePath next = (SequencePath)
						((LinearPath)currentWaypoint.active).next;
					if (next != null) {
						currentWaypoint = next;
						currentWaypoint.advance();
					}
				}
				playerSprite.updateFrame();
				break;
			case 0x07:
				if (ScreenManager.pressedKeys != 0) {
					// A new record goes to the high score form; otherwise the level scene and saved
					// score are reset before leaving to level selection.
					if (BranoTec.isNewRecord()) {
						showHighScoreForm();
					} else {
						BranoTec.setLevelScene(0x14);
						BranoTec.setScore(0x00);
						exitGame();
					}
				}
				// The game-over board waits for any key while the sprite keeps animating.
				playerSprite.updateFrame();
				break;
			// Final screen: any key leaves exactly as game over does, while the player keeps
			// moving along the current path.
			case 0x08:
				if (ScreenManager.pressedKeys != 0) {
					if (BranoTec.isNewRecord()) {
						showHighScoreForm();
					} else {
						BranoTec.setLevelScene(0x14);
						BranoTec.setScore(0x00);
						exitGame();
					}
				}
				playerSprite.updateFrame();
				currentWaypoint.advance();
				playerSprite.setRefPixelPosition(
					currentWaypoint.x, currentWaypoint.y);
				break;
		}
	}
	/**
	 * Draw scene objects to Graphics
	 * @param graphics Current render Graphics
	 */
	private void drawScene(Graphics graphics) {
		// The camera follows with its own smoothing on each draw, and the level scroll is updated
		// from it before the layers are painted.
		camera.follow(camera.smoothing);
		level.updateScroll(camera);
		layers.paint(graphics, 0x00, 0x00);
		// hud.mode picks the overlay: 0 is the in-play HUD, 1 the level summary, 2 the game-over
		// board and 3 the final screen.
		switch(hud.mode) {
			case 0x00:
				if (hud.overlayLayer != null) {
					// The overlay only moves here, by scrollSpeed per drawn frame while
					// hud.running is set, so its motion follows render calls, not ticks.
					if (hud.running) {
						hud.overlayLayer.move(0x00, hud.scrollSpeed);
					}
					hud.overlayLayer.paint(graphics);
				}
				hud.leftPanel.paint(graphics);
				hud.rightPanel.paint(graphics);
				hud.bottomBar.paint(graphics);
				hud.comboIcon.paint(graphics);
				hud.multiplierText.paint(graphics);
				hud.timeText.paint(graphics);
				hud.scoreText.paint(graphics);
				hud.progressBar.render(graphics);
				// A black triangle, offset by a couple of pixels, is drawn first as a shadow under
				// the white one.
				graphics.setColor(0x000000);
				graphics.fillTriangle(
					hud.rightEdge - 0x02, hud.bottomEdge - 0x01,
					hud.rightX + 0x02, hud.bottomRowY - 0x01,
					hud.centerX, hud.centerY + 0x02);
				graphics.setColor(0xFFFFFF);
				graphics.fillTriangle(
					hud.rightEdge, hud.bottomEdge,
					hud.rightX, hud.bottomRowY,
					hud.centerX, hud.centerY);
				break;
			case 0x01:
				hud.overlay.paint(graphics);
				hud.completeLabel.paint(graphics);
				graphics.setColor(0xFFFFFF);
				// The dotted stroke stays set for the two separator lines that follow.
				graphics.setStrokeStyle(Graphics.DOTTED);
				graphics.drawLine(
					hud.scoreLabel.x, hud.scoreLabel.y,
					hud.overlay.getWidth(), hud.scoreLabel.y);
				hud.scoreLabel.paint(graphics);
				hud.scoreValue.paint(graphics);
				hud.timeScoreLabel.paint(graphics);
				hud.timeScoreValue.paint(graphics);
				graphics.drawLine(
					hud.totalLabel.x, hud.totalLabel.y,
					hud.overlay.getWidth(), hud.totalLabel.y);
				hud.totalLabel.paint(graphics);
				hud.totalValue.paint(graphics);
				hud.pressKeyLabel.paint(graphics);
				break;
			case 0x02:
				hud.menuBoard.paint(graphics);
				break;
			case 0x03:
				hud.overlay.paint(graphics);
				// An anchor of 0 is treated by MIDP as top-left.
				graphics.drawImage(hud.backgroundImage,
					hud.backgroundX, hud.backgroundY, 0x00);
				hud.finalMessageLabel.paint(graphics);
				hud.finalScoreLabel.paint(graphics);
				hud.totalValue.paint(graphics);
				hud.newHighScoreLabel.paint(graphics);
				break;
		}
	}
	/**
	 * Player jump effect
	 */
	private void applyJumpEffect() {
		// Does nothing while rewinding. Otherwise it resets the HUD and sets to 0 a block 4 cells
		// wide and 2 high at the keypad's origin. It then writes a two-cell pair for jumpKind 1, 2
		// or 3 and makes the keypad the scrolling overlay. Other jumpKind values leave the HUD
		// just reset.
		if (rewinding) {
			return;
		}
		hud.reset();
		switch(jumpKind) {
			case 0x01:
				hud.running = true;
				hud.spareKeypad.fillCells(0x00, 0x00, 0x04, 0x02, 0x00);
				hud.spareKeypad.setCell(1, 1, 0x2F);
				hud.spareKeypad.setCell(2, 1, 0x30);
				hud.overlayLayer = hud.spareKeypad;
				break;
			case 0x02:
				hud.running = true;
				hud.spareKeypad.fillCells(0x00, 0x00, 0x04, 0x02, 0x00);
				hud.spareKeypad.setCell(1, 1, 0x31);
				hud.spareKeypad.setCell(2, 1, 0x32);
				hud.overlayLayer = hud.spareKeypad;
				break;
			case 0x03:
				hud.running = true;
				hud.spareKeypad.fillCells(0x00, 0x00, 0x04, 0x02, 0x00);
				hud.spareKeypad.setCell(1, 1, 0x33);
				hud.spareKeypad.setCell(2, 1, 0x34);
				hud.overlayLayer = hud.spareKeypad;
				break;
		}
	}
	/**
	 * Manages player movement after an obstacle is overcome
	 */
	private void finishMove() {
		// A held rating, or a retry after rewinding, counts as clearing the obstacle and empties
		// the position history. With no rating the move fails: 10 health is lost, the combo ends,
		// and state 3 rewinds over the recorded positions.
		if (jumpKind != 0x01 || rewinding) {
			historyCount = 0x00;
			rewindCount = 0x00;
			historyIndex = 0x00;
			rewinding = false;
		} else {
			hud.setHealth(hud.progressBar.value - 0x0A);
			hud.hideCombo();
			playerSprite.setSequence("slamming");
			playerSprite.mode = 3;
			comboCount = 0x00;
			state = 0x03;
		}
		// Either way, the next press starts from no rating.
		jumpKind = 0x01;
		jumpDone = false;
	}
	/**
	 * Exit the current level to select a new one
	 */
	private void exitGame() {
		// The scene is detached first. Then music is stopped and released, and the pause menu
		// objects are dropped before scene 2 is shown.
		BranoTec.getScreenManager().setScene(null);
		stopMusic();
		releaseMusic();
		resumeButton = null;
		titleButton = null;
		exitButton = null;
		fadeOverlay = null;
		System.gc();
		BranoTec.showScene(0x02);
	}
	/**
	 * Exit the current level to load HighScoreForm
	 */
	private void showHighScoreForm() {
		stopMusic();
		releaseMusic();
		BranoTec.getScreenManager().popScene();
		// Dropping the HUD makes a later load build a new one; the form then becomes the current
		// displayable.
		hud = null;
		Display display = Display.getDisplay(BranoTec.getInstance());
		HighScoreForm form = new HighScoreForm();
		display.setCurrent(form);
	}
	/**
	 * Resume level
	 */
	private void resumeGame() {
		// Restores the state saved by pause; music restarts only if a player exists.
		startMusic();
		resumeButton.setVisible(false);
		titleButton.setVisible(false);
		exitButton.setVisible(false);
		fadeOverlay.setVisible(false);
		state = previousState;
	}
	/**
	 * Pause the current level
	 */
	public final void pause() {
		// Public so it can be called from outside tick. stop leaves the player allocated, so
		// startMusic can continue the track.
		stopMusic();
		resumeButton.setVisible(true);
		titleButton.setVisible(true);
		exitButton.setVisible(true);
		fadeOverlay.setVisible(true);
		// The state is saved so resume returns to where play stopped; a second pause keeps it.
		if (state != 0x05) {
			previousState = state;
		}
		state = 0x05;
	}
	/**
	 * Updates HUD
	 */
	private void updateHud() {
		// Post-increment: with frameCounter at 25 the HUD shows 2 and the counter moves to 26, so
		// time rises one step every 10 counted frames.
		hudStep = frameCounter++ / 0x0A;
		hud.setTime(hudStep);
	}
	/**
	 * Play music
	 * @param uri Music location
	 * @param loops Number of repetitions
	 */
	private void playMusic(String uri, int loops) {
		// Returns unchanged when sound is off or a player already exists, so callers stop and
		// release the old player before asking for a new track.
		if (!BranoTec.isSoundEnabled()) {
			return;
		}
		if (music != null) {
			return;
		}
		try {
			// Exceptions from creating or prefetching are swallowed. If creation fails, music
			// stays null and the later start, stop and release calls skip it.
			music = Manager.createPlayer(
				ImageLoader.openResource(uri), "audio/midi");
			if (music != null) {
				// The loop count is only set on a player that is not playing.
				if (music.getState() != Player.STARTED) {
					music.setLoopCount(loops);
				}
				music.prefetch();
			}
		} catch (Exception ex) {
			return;
		}
	}
	/**
	 * Start music
	 */
	private void startMusic() {
		try {
			if (music != null && music.getState() != Player.STARTED) {
				music.start();
			}
		} catch (Exception ex) {
			return;
		}
	}
	/**
	 * Stop music
	 */
	private void stopMusic() {
		try {
			if (music != null && music.getState() == Player.STARTED) {
				music.stop();
			}
		} catch (Exception ex) {
			return;
		}
	}
	/**
	 * Release Player music and memory allocation
	 */
	private void releaseMusic() {
		try {
			if (music != null) {
				// deallocate then close frees the player; clearing the field lets playMusic create
				// a new one.
				music.deallocate();
				music.close();
				music = null;
			}
		} catch (Exception ex) {
			return;
		}
	}
}
