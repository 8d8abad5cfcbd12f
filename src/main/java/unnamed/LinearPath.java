package unnamed;

/**
 * Path stepping from start to end in the given number of steps, storing x,y pairs flat in points.
 */
public final class LinearPath implements Navigable {
	
	private int currentX;
	
	private int currentY;
	
	private int[] points;
	
	private int index;
	
	public int obstacleId;
	
	private boolean finished;
	
	public Navigable next;
	
	public LinearPath(int startX, int startY, int endX, int endY, int steps) {
		currentX = startX;
		currentY = startY;
		index = 0;
		obstacleId = 0;
		
		finished = false;
		
		// Zero steps finish at once and leave points null; advance then does nothing.
		if(steps == 0) {
			finished = true;
			return;
		}
		
		// Integer division may leave the last step short; the end point is appended to land
		// exactly.
		final int xStep = (endX == startX)? 0 : (endX - startX) / steps;
		final int yStep = (endY == startY)? 0 : (endY - startY) / steps;
		
		// steps pairs from the loop plus one final pair for the exact end point.
		points = new int[(steps << 1) + 2];
		
		for(int i = 0; i < steps; i++) {
			points[i << 1] = startX + (i * xStep);
			points[(i << 1) + 1] = startY + (i * yStep);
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
	
	public final int getX() {
		return currentX;
	}
	
	public final int getY() {
		return currentY;
	}
	
	public final boolean isFinished() {
		return finished;
	}
}
