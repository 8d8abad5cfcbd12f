package unnamed;

import javax.microedition.lcdui.Graphics;

final class GameRenderer implements Screen {
    public final void load() {}

    public final void render(Graphics g) {
        // Runs once per frame while installed. It loads the previous scene, makes it current
        // again, and then resets the previous scene to the default.
        ScreenManager.getPreviousScene().load();
        ScreenManager.setCurrentScene(ScreenManager.getPreviousScene());
        ScreenManager.setPreviousScene(ScreenManager.getDefaultScene());
    }

    public final void tick() {}
}
