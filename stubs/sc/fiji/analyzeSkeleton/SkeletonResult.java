// Stand-in for the Fiji AnalyzeSkeleton plug-in, which no package registry reachable here serves:
// own code written from this project's callers, holding only the members they use.
package sc.fiji.analyzeSkeleton;

/**
 * The graphs found by AnalyzeSkeleton_.run, one per connected piece.
 */
public class SkeletonResult {
    private final Graph[] graph;

    public SkeletonResult(Graph[] graph) {
        this.graph = graph;
    }

    /**
     * Null when the skeleton has no vertex.
     */
    public Graph[] getGraph() {
        return graph;
    }
}
