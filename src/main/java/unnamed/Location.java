/*
 * Mutable pair of integer x and y coordinates, zero by default.
 */
package unnamed;

public final class Location {
    public int x;
    public int y;

    public Location() {
        this.y = 0;
        this.x = 0;
    }

    public Location(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
