/*
 * Draws a horizontal bar whose filled length is value divided by maximum, scaled to the width. An
 * optional background fill and an optional black border come with it. Callers set the public
 * fields and position, then call render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Drawable {
    public int backgroundColor;
    public int barColor;
    public int maximum;
    public int value;
    public boolean bordered;
    public boolean backgroundFilled;
    public boolean vertical;
    public boolean reversed;

    public ProgressBar(int width, int height) {
        this.width = width;
        this.height = height;
        bordered = true;
        backgroundFilled = true;
    }

    public final void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void render(Graphics g) {
        if (backgroundFilled) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        // 16.16 fixed-point ratio of value to maximum, scaled to the bar width
        int ratio = (int) ((((long) value << 32) / maximum) >> 16);
        // For value 25, maximum 100 and width 80, the ratio is 16384 and the chunk is 16384 * 80
        // >> 16 = 20 pixels. maximum must be nonzero, since a long division by zero throws
        // ArithmeticException.
        int chunk = (int) ((long) ratio * width >> 16);
        if (bordered) {
            g.setColor(0);
            // drawRect spans width + 1 pixels, so the fill below starts one pixel inside the
            // border.
            g.drawRect(x, y, width, height);
            g.setColor(barColor);
            g.fillRect(x + 1, y + 1, chunk - 1, height - 1);
        } else {
            g.setColor(barColor);
            g.fillRect(x, y, chunk, height);
        }
    }
}
