package unnamed;

/**
 * Represents an object which can navigate forward, like an Iterator.
 *
 */
public interface Navigable
{
    /**
     * advances the navigation pointer by one place.
     */
    void advance();

    /**
     * the total number of positions that can be navigated.
     */
    int size();

    /**
     * Returns the current position of the navigation pointer.
     */
    int position();

    /**
     * returns true if there is more to navigate to.
     */
    boolean hasNext();

}
