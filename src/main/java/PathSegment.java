/**
 * A route made of points.
 */
public class PathSegment {

    /*
     * the x and y coordinates of the segment's points
     */
    int[] xs = null, ys = null;

    /**
     * True if the points are aligned horizontally.
     */
    boolean horizontal = false;

    /**
     * Heading in 256 units: 0 = up, 64 = right, 128 = down, 192 = left.
     * Used by {@link MonsterManager}.
     */
    int direction = 0;

    /**
     * Creates a two-point line.
     */
    PathSegment(int x0, int y0, int x1, int y1) {
        xs = new int[2];
        ys = new int[2];

        setPoint(0, x0, y0);
        setPoint(1, x1, y1);

        // check which way the route is pointing
        if (y0 == y1) {
            horizontal = true;
        }

        // Equal y makes a segment horizontal even when both points coincide, which gives direction
        // 64. Any other segment counts as vertical, with direction taken from y alone.
        if (horizontal) {
            if (x1 < x0) {
                direction = 192;
            } // to the left
            else {
                direction = 64;
            } // to the right
        } else {
            if (y1 < y0) {
                direction = 0;
            } // up
            else {
                direction = 128;
            } // down
        }
    }

    /**
     * Creates a path segment of n points.
     */
    PathSegment(int points) {
        // Leaves horizontal false and direction 0; the points are filled in through setPoint.
        xs = new int[points];
        ys = new int[points];
    }

    void setPoint(int index, int x, int y) {
        xs[index] = x;
        ys[index] = y;
    }

}
