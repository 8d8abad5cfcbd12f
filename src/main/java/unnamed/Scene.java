/*
 * Shows a loading label and progress bar while it loads, one per tick, the images the next screen
 * needs, then builds that screen and hands it to the ScreenManager. The id picks both: 1 to 3 lead
 * to MenuScreen with start state 1, 21 or 24, and 20 to 28 lead to GameScene levels 1 to 9 and are
 * stored with setLevelScene. load() sets the locale, layout and resource list and must run before
 * tick() or render().
 */
package unnamed;

import branotec.BranoTec;

import javax.microedition.lcdui.Graphics;

public final class Scene implements Screen {
    private int screenWidth;
    private int screenHeight;
    private int screenId;
    private long startTime;
    private long elapsedTime;

    private Screen nextScreen;
    private BitmapText loadingLabel;
    private ProgressBar progressBar;
    private String[] resourcePaths;

    private Sheet font = BranoTec.fontSheet;

    public Scene(int id) {
        screenId = id;
    }

    public final void load() {
        Messages.initLocale(BranoTec.getLocale());

        BranoTec.getScreenManager().backgroundColor = 0x00FFFFFF;
        screenWidth = BranoTec.getScreenManager().getWidth();
        screenHeight = BranoTec.getScreenManager().getHeight();

        // Width is two thirds of the screen; height is 10 times the integer ratio of height to
        // width, e.g. 176 by 208 gives 116 by 10, and a screen wider than tall gives 0.
        progressBar = new ProgressBar(
            ((screenWidth / 3) << 1),
            ((screenHeight / screenWidth) * 10)
        );
        // The bar's top sits five bar heights above the bottom, e.g. y 158 on a 208-pixel screen.
        progressBar.setPosition(
            (screenWidth - progressBar.width) / 2,
            screenHeight - progressBar.height * 5
        );
        progressBar.backgroundColor = 0x00FFFFFF;
        progressBar.barColor = 0xFF0000;

        loadingLabel = new BitmapText(font, Messages.getMessage("loading"));

        // The label sits (height / 3) × 4 above the bar, e.g. 12 pixels for a 9-pixel label.
        loadingLabel.setPosition(
            (screenWidth - loadingLabel.width) / 2,
            progressBar.y - ((loadingLabel.height / 3) << 2)
        );

        switch (screenId) {
            case 1:
                resourcePaths = new String[] {
                    "/ziqx.png", "/fundo.png", "/logo.png"
                };
                break;
            case 2:
            case 3:
                resourcePaths = new String[] { "/fundo.png", "/logo.png" };
                break;
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
                // Remembers the level id so the menu's Continue entry can return here.
                BranoTec.setLevelScene(screenId);

                // The first two entries come from Messages, so their paths follow the locale;
                // tick() loads only entries ending in ".png".
                resourcePaths = new String[] {
                    Messages.getMessage("interface"),
                    Messages.getMessage("congratz"),
                    "/traceur.png"
                };
                break;
        }

        // One step more than the path count: three paths give maximum 4, and the last step fills
        // when the next screen is built.
        progressBar.maximum = resourcePaths.length + 1;
        progressBar.value = 0;

        // Empties the image cache before loading. Images loaded in tick() then sit in the fresh
        // cache for the next screen's loadImage calls.
        ImageLoader.clearCache();
        System.gc();
    }

    public final void render(Graphics g) {
        loadingLabel.paint(g);
        progressBar.render(g);
    }

    public final void tick() {
		// Each tick loads the path at index value, then advances the bar by one.
		if (resourcePaths.length > progressBar.value) {
            if (resourcePaths[progressBar.value].endsWith(".png")) {
    			ImageLoader.loadImage(resourcePaths[progressBar.value]);
            }
			progressBar.value++;
		} else if (nextScreen == null) {
            switch (screenId) {
                case 1:
                    nextScreen = new MenuScreen(1);
                    break;
                case 2:
                    nextScreen = new MenuScreen(21);
                    break;
                case 3:
                    nextScreen = new MenuScreen(24);
                    break;
                case 20:
                    nextScreen = new GameScene(1);
                    break;
                case 21:
                    nextScreen = new GameScene(2);
                    break;
                case 22:
                    nextScreen = new GameScene(3);
                    break;
                case 23:
                    nextScreen = new GameScene(4);
                    break;
                case 24:
                    nextScreen = new GameScene(5);
                    break;
                case 25:
                    nextScreen = new GameScene(6);
                    break;
                case 26:
                    nextScreen = new GameScene(7);
                    break;
                case 27:
                    nextScreen = new GameScene(8);
                    break;
                case 28:
                    nextScreen = new GameScene(9);
                    break;
            }

            progressBar.value = progressBar.maximum;
            startTime = System.currentTimeMillis();
        } else {
            elapsedTime = System.currentTimeMillis() - startTime;

            // More than 200 ms after building, the new screen replaces this one, with a collection
            // request on each side of the swap.
            if (elapsedTime > 200) {
                System.gc();
                BranoTec.getScreenManager().setScene(nextScreen);
                System.gc();
            }
        }

        // Requests a redraw on every tick so the bar shows progress.
        ScreenManager.requestUpdate();
    }
}
