/*
 * Holds the position, size and visibility shared by on-screen items; subclasses do the painting.
 */
package unnamed;

public abstract class Drawable {

    public int width,
     height,
     x,
     y;
    protected boolean visible;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }
}
