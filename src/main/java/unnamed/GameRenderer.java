package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameRenderer implements Screen {
    public final void update() {}

    public final void render(Graphics g) {
        // Runs once per frame while installed. It updates the previous scene, makes it current
        // again, and then resets the previous scene to the default.
        GameScreen2.getPreviousScene().update();
        GameScreen2.setCurrentScene(GameScreen2.getPreviousScene());
        GameScreen2.setPreviousScene(GameScreen2.getDefaultScene());
    }

    public final void hide() {}
}
