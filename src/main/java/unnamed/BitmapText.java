/*
 * Draws one line of text from a font strip, one fixed-width glyph per character, starting at the
 * position inherited from Drawable.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapText extends Drawable {

    private Image fontImage;
    private char[] chars;
    private int charWidth,
     length;

    public BitmapText(Sheet sheet, String text) {
        visible = true;
        fontImage = sheet.image;
        charWidth = sheet.tileWidth;
        height = sheet.tileHeight;
        setText(text);
    }

    public final void setText(String text) {
        chars = text.toCharArray();
        length = text.length();
        width = length * charWidth;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        int drawX = x;
        for (int i = 0; i < length; i++) {
            // Glyphs sit in one row in character order starting at space. 'A' (65) minus 32 is 33,
            // so with 8-pixel glyphs the source x is 264.
            g.drawRegion(fontImage, (chars[i] - ' ') * charWidth, 0, charWidth, height, Sprite.TRANS_NONE, drawX, y, 0);
            drawX += charWidth;
        }
    }
}
