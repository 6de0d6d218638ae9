// Stand-in for the Fiji AnalyzeSkeleton plug-in, which no package registry reachable here serves:
// own code written from this project's callers, holding only the members they use.
package sc.fiji.analyzeSkeleton;

/**
 * A skeleton pixel: x is the column, y the row, z the slice (always 0 here).
 */
public class Point {
    public int x;
    public int y;
    public int z;

    public Point(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Point)) {
            return false;
        }
        Point p = (Point) o;
        return x == p.x && y == p.y && z == p.z;
    }

    @Override
    public int hashCode() {
        return (z * 31 + y) * 31 + x;
    }
}
