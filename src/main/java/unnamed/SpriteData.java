/*
 * Groups an image with the width and height of the frames or tiles cut from it; MapLoader keeps
 * one per tile set.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class SpriteData {

    public int frameWidth,
     frameHeight;
    public Image image;

    public SpriteData(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }
}
