// Stand-in for the Fiji AnalyzeSkeleton plug-in, which no package registry reachable here serves:
// own code written from this project's callers, holding only the members they use.
package sc.fiji.analyzeSkeleton;

import java.util.ArrayList;

/**
 * The vertices and edges of one connected piece of a skeleton.
 */
public class Graph {
    private final ArrayList<Vertex> vertices = new ArrayList<>();
    private final ArrayList<Edge> edges = new ArrayList<>();

    public ArrayList<Vertex> getVertices() {
        return vertices;
    }

    public ArrayList<Edge> getEdges() {
        return edges;
    }
}
