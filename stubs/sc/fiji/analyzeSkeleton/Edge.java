// Stand-in for the Fiji AnalyzeSkeleton plug-in, which no package registry reachable here serves:
// own code written from this project's callers, holding only the members they use.
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

/**
 * The path between two vertices: its slab pixels in order from V1 to V2, and its length along the
 * path.
 */
public class Edge {
    private final Vertex v1;
    private final Vertex v2;
    private final ArrayList<Point> slabs;
    private final double length;

    public Edge(Vertex v1, Vertex v2, ArrayList<Point> slabs, double length) {
        this.v1 = v1;
        this.v2 = v2;
        this.slabs = slabs;
        this.length = length;
    }

    public Vertex getV1() {
        return v1;
    }

    public Vertex getV2() {
        return v2;
    }

    public ArrayList<Point> getSlabs() {
        return slabs;
    }

    public double getLength() {
        return length;
    }
}
