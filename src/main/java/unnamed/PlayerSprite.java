/*
 * Gives each player action a name bound to an ordered list of frame indices from the sprite sheet,
 * so other code can pick an animation by name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
*	 Player sprite for BranoTec, with its named animation sequences.
*/
public final class PlayerSprite extends AnimatedSprite
{

	public PlayerSprite(Image image, int frameWidth, int frameHeight)
	{
		super(image, frameWidth, frameHeight);
		addSequence("waiting", new int[]{33,34});
		addSequence("standing", new int[]{35});
		addSequence("running", new int[]{0,1,2,3});
		// Sequences share frames: 27 ends both falloff and hanging and alone makes up hangingoff,
		// so changing that frame alters all three animations.
		addSequence("falloff", new int[]{16,24,27});
		addSequence("speedvault", new int[]{4,5,6,7,8});
		addSequence("kingkong",  new int[]{4,9,10,29,8});
		addSequence("climbing1", new int[]{19,19,19});
		addSequence("climbing2", new int[]{20,21});
		addSequence("climbing3", new int[]{21,22,22,23,24,24});
		addSequence("jumping1", new int[]{11});
		addSequence("jumping2", new int[]{12});
		addSequence("jumping3", new int[]{13});
		addSequence("rolling1", new int[]{14});
		addSequence("rolling2", new int[]{15});
		addSequence("rolling3", new int[]{16});
		addSequence("rolling4", new int[]{17});
		addSequence("hanging", new int[]{25,26,27});
		addSequence("hangingoff", new int[]{27});
		addSequence("hangingon", new int[]{25});
		// jumpbox2 lists frame 0 three times before 11, so the start pose fills three entries of
		// the sequence.
		addSequence("jumpbox2", new int[]{0,0,0,11});
		addSequence("awning1", new int[]{2,2});
		addSequence("frontflip1", new int[]{30});
		addSequence("frontflip2", new int[]{31});
		addSequence("frontflip3", new int[]{32});
		addSequence("slamming", new int[]{38,39,40,41,42,28});
	}

}
