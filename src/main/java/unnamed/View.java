package unnamed;

import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;

/**
 * Base viewport holding the layer to follow, its offset and the view and map sizes; subclasses
 * move viewX and viewY.
 */
public class View {

	/** Specifies the size of the map. */
	protected Size mapSize;

	/** Specifies the size of the viewport. */
	protected Size viewSize;

	/** Specifies the offset of the tracked layer. */
	protected Location target;

	/** The layer followed by the viewport. */
	protected Layer layer;

	/** Graphics manager. */
	protected LayerManager manager;
	
	/** The horizontal viewport location. */
	protected int viewX;

	/** The vertical viewport location. */
	protected int viewY;
	
	/* Initializes the view using the given dependencies. */
	public View(LayerManager manager, Layer layer,
			Location target, Size viewSize, Size mapSize) {

		// The size and location objects are stored by reference, so later changes to them affect
		// the view.
		this.mapSize = mapSize;
		this.viewSize = viewSize;
		this.layer = layer;
		this.target = target;
		this.manager = manager;
	}

	/* Sets the horizontal position of the viewport. */
	public final void setViewX(int value) {
		viewX = value;
	}

	/* Returns the horizontal position of the viewport. */
	public final int getViewX() {
		return viewX;
	}

	/* Sets the vertical position of the viewport. */
	public final void setViewY(int value) {
		viewY = value;
	}

	/* Sets the horizontal offset of the tracked layer. */
	public final void setOffsetX(int value) {
		target.x = value;
	}

	/* Sets the vertical offset of the tracked layer. */
	public final void setOffsetY(int value) {
		target.y = value;
	}

}
