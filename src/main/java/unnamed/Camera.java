package unnamed;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

/**
 * View that eases toward the tracked layer instead of jumping to it.
 */
public final class Camera extends View {

	public int smoothing;

	/** Accumulated horizontal pan position. */
	private int panX;

	/** Accumulated vertical pan position. */
	private int panY;

	/** Initializes the camera using the given dependencies. */
	public Camera(LayerManager manager, Layer layer, Location target,
			Size viewSize, Size mapSize) {		
		super(manager, layer, target, viewSize, mapSize);		
		smoothing = 4;
	}

	/**
	 * Larger scale gives slower easing; a scale of 0 throws ArithmeticException.
	 */
	public final void follow(int scale) {
		/* Calculate the panning coordinates. */
		panX += (layer.getX() - target.x - viewX) / scale;
		panY += (layer.getY() - target.y - viewY) / scale;

		/* Update the pixel coordinates. */		
		viewX = panX - target.x;
		viewY = panY - target.y;

		/* Force the coordinates into the map boundaries. */
		viewX = Math.min(Math.max(viewX, 0), mapSize.width);
		viewY = Math.min(Math.max(viewY, 0), mapSize.height);

		/* Apply the new viewport coordinates. */
		manager.setViewWindow(viewX, viewY, viewSize.width,
				viewSize.height);
	}

}
