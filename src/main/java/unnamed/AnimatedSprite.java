/*
 * Extends the MIDP sprite with named frame sequences and a mode-driven frame step. addSequence
 * stores a sequence under a name and switches to it, setSequence switches again later, and
 * updateFrame is called once per tick. The reference pixel is kept here as a plain offset from the
 * sprite's top-left corner.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite extends Sprite {

    private Hashtable sequences;
    public String currentSequence;
    private int refX = 0,
     refY = 0;
    public int mode = 3;
    private boolean forward = true;

    public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        super(image, frameWidth, frameHeight);
        sequences = new Hashtable();
    }

    /**
     * Mode 4 plays forward to the last frame, then back to frame 0, and repeats, so 3 frames give
     * 0,1,2,1,0,1. Mode 5 calls nextFrame at the last frame, which wraps to 0. Any other mode,
     * such as the default 3, stops on the last frame.
     */
    public final void updateFrame() {
        if (getFrame() == getFrameSequenceLength() - 1) {
            if (mode != 5) {
                if (mode == 4) {
                    forward = false;
                    prevFrame();
                    return;
                }
                return;
            }
        } else if (mode != 5 && mode == 4) {
            if (getFrame() == 0) {
                forward = true;
            }

            if (!forward) {
                prevFrame();
                return;
            }

        }

        nextFrame();
    }

    public final void addSequence(String sequence, int[] frames) {
        sequences.put(sequence, frames);
        setSequence(sequence);
    }

    public final void setSequence(String str) {
        int[] sequence = (int[]) sequences.get(str);
        setFrameSequence(sequence);
        currentSequence = str;
    }

    public void defineReferencePixel(int x, int y) {
        refX = x;
        refY = y;
    }

    public void setRefPixelPosition(int x, int y) {
        setPosition(x - refX, y - refY);
    }

    public int getRefPixelX() {
        return getX() + refX;
    }

    public int getRefPixelY() {
        return getY() + refY;
    }
}
