/**
 * A waypoint of an actor's path on the map, in pixels.
 */
public final class Point {

    /**
     * Plain mutable fields; two Points with the same x and y are not equal.
     */
    int x;
    int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
