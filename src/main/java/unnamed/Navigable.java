package unnamed;

/**
 * A path that moves forward one point at a time and reports the point it is on.
 */
public interface Navigable
{
    /**
     * advances the navigation pointer by one place.
     */
    void advance();

    /**
     * Returns the x of the current point.
     */
    int getX();

    /**
     * Returns the y of the current point.
     */
    int getY();

    /**
     * Returns true once the path has reached its end.
     */
    boolean isFinished();

}
