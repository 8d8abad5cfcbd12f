package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen driven by an update and render loop.
 */
public interface Screen {

	public void update();
	
	public void render(Graphics g);
	
	public void hide();
	
}
