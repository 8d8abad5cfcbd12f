package unnamed;

/**
 * Path stepping from start to end in speed steps, storing x,y pairs flat in points.
 */
public final class LinearPath implements Navigable {
	
	private int currentX;
	
	private int currentY;
	
	private int[] points;
	
	private int index;
	
	public int count;
	
	private boolean finished;
	
	public Navigable next;
	
	public LinearPath(int startX, int startY, int endX, int endY, int speed) {
		currentX = startX;
		currentY = startY;
		index = 0;
		count = 0;
		
		finished = false;
		
		// A speed of 0 finishes at once and leaves points null; advance then does nothing.
		if(speed == 0) {
			finished = true;
			return;
		}
		
		// Integer division may leave the last step short; the end point is appended to land
		// exactly.
		final int xSpeed = (endX == startX)? 0 : (endX - startX) / speed;
		final int ySpeed = (endY == startY)? 0 : (endY - startY) / speed;
		
		// speed pairs from the loop plus one final pair for the exact end point.
		points = new int[(speed << 1) + 2];
		
		for(int i = 0; i < speed; i++) {
			points[i << 1] = startX + (i * xSpeed);
			points[(i << 1) + 1] = startY + (i * ySpeed);
		}
		
		points[points.length - 1] = endY;
		points[points.length - 2] = endX;
	}
	
	public final void advance() {
		if(!finished) {
			currentX = points[index];
			currentY = points[index + 1];

			index += 2;
			finished = (index >= points.length);
		}
	}
	
	/**
	 * size returns the current x and position the current y.
	 */
	public final int size() {
		return currentX;
	}
	
	public final int position() {
		return currentY;
	}
	
	/**
	 * True once the path is finished, not while points remain.
	 */
	public final boolean hasNext() {
		return finished;
	}
}
