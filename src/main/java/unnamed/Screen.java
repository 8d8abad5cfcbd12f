package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Contract for a screen: load builds it once, then the loop calls tick and render each frame.
 */
public interface Screen {

	public void load();
	
	public void render(Graphics g);
	
	public void tick();
	
}
