package unnamed;

/**
 * Runs child paths one after another, reporting the active child's position.
 */
public final class SequencePath implements Navigable {

	public Navigable[] children;
	
	private Navigable current;

	public Navigable active;
	
	public int x;
	
	public int y;
	
	private int index;
	
	public int count;
	
	public boolean done;
	
	private boolean allDone;
	
	public SequencePath(int count) {
		this.children = new Navigable[count];
		this.count = 0;
		this.index = 0;
		done = false;
		allDone = false;
	}

	public final void advance() {
		// count starts at 0 and is never raised here, so callers must set it after filling
		// children.
		if(count == 0) { 
			return; 
		}
		
		if(current == null) {
			current = children[index]; 
			active = current;
		}
		
		current.advance();
			
		x = current.getX();
		y = current.getY();
		
		/* Check to see if the current child path has finished,
		 * and if so, begin the child that follows it. If there
		 * are no more children, mark the sequence as finished. */
		done = current.isFinished();
		
		if(done) {
			
			active = current;
			
			if(index < (count - 1)) {
				current = children[++index];
				// The next child is advanced at once, so no frame repeats the finishing point.
				current.advance();
			} else {
				allDone = true;
				return;
			}
		} 
	}
		
	public final int getX() {
		return x;
	}
	
	public final int getY() {
		return y;
	}
	
	public final boolean isFinished() {
		return allDone;
	}
}
