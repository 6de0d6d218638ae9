// Stand-in for the Fiji AnalyzeSkeleton plug-in, which no package registry reachable here serves:
// own code written from this project's callers, holding only the members they use.
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

/**
 * An end pixel, or a cluster of touching junction pixels, with the edges that leave it.
 */
public class Vertex {
    private final ArrayList<Point> points = new ArrayList<>();
    private final ArrayList<Edge> branches = new ArrayList<>();

    public ArrayList<Point> getPoints() {
        return points;
    }

    public ArrayList<Edge> getBranches() {
        return branches;
    }
}
