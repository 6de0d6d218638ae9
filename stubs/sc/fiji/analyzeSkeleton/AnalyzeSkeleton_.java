// Stand-in for the Fiji AnalyzeSkeleton plug-in, which no package registry reachable here serves:
// own code written from this project's callers, holding only the members they use.
package sc.fiji.analyzeSkeleton;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the graph of a skeleton of 255-valued pixels. Vertices are end pixels (fewer than two
 * neighbours) and clusters of touching junction pixels (more than two); edges are the paths of
 * slab pixels (exactly two neighbours) between them. Only the unpruned analysis is offered.
 */
public class AnalyzeSkeleton_ {

    public static final int NONE = 0;

    private static final int[] DX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] DY = {-1, -1, 0, 1, 1, 1, 0, -1};

    private ImagePlus imp;
    private boolean[][] esqueleto;
    private int w;
    private int h;

    public int setup(String arg, ImagePlus imp) {
        this.imp = imp;
        return PlugInFilter.DOES_8G;
    }

    /**
     * Analyses the image given to setup. Returns one graph per connected piece that holds a
     * vertex, in the raster order of each piece's first pixel; the graph array is null when no
     * piece has one.
     */
    public SkeletonResult run(int pruneIndex, boolean pruneEnds, boolean shortPath, ImagePlus origIP,
            boolean silent, boolean verbose) {
        ImageProcessor ip = imp.getProcessor();
        w = ip.getWidth();
        h = ip.getHeight();
        esqueleto = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                esqueleto[y][x] = ip.get(x, y) == 255;
            }
        }

        // Connected pieces, in raster order.
        int[][] pieza = new int[h][w];
        int nPiezas = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (esqueleto[y][x] && pieza[y][x] == 0) {
                    inundar(x, y, pieza, ++nPiezas, false);
                }
            }
        }

        // Vertices: each end pixel alone, each group of touching junction pixels together.
        Vertex[][] verticeDe = new Vertex[h][w];
        List<List<Vertex>> verticesPorPieza = new ArrayList<>();
        for (int i = 0; i <= nPiezas; i++) {
            verticesPorPieza.add(new ArrayList<>());
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (!esqueleto[y][x] || verticeDe[y][x] != null || vecinos(x, y) == 2) {
                    continue;
                }
                Vertex v = new Vertex();
                if (vecinos(x, y) < 2) {
                    v.getPoints().add(new Point(x, y, 0));
                } else {
                    v.getPoints().addAll(inundar(x, y, new int[h][w], 1, true));
                }
                for (Point p : v.getPoints()) {
                    verticeDe[p.y][p.x] = v;
                }
                verticesPorPieza.get(pieza[y][x]).add(v);
            }
        }

        // Edges: from every vertex pixel, follow each untraced slab path to the vertex it reaches.
        boolean[][] recorrido = new boolean[h][w];
        List<Graph> grafos = new ArrayList<>();
        for (int n = 1; n <= nPiezas; n++) {
            if (verticesPorPieza.get(n).isEmpty()) {
                continue;
            }
            Graph g = new Graph();
            g.getVertices().addAll(verticesPorPieza.get(n));
            for (Vertex v : g.getVertices()) {
                for (Point p : v.getPoints()) {
                    for (int d = 0; d < 8; d++) {
                        int x = p.x + DX[d];
                        int y = p.y + DY[d];
                        if (!dentro(x, y) || !esqueleto[y][x] || verticeDe[y][x] == v) {
                            continue;
                        }
                        ArrayList<Point> slabs = new ArrayList<>();
                        double longitud = Math.hypot(DX[d], DY[d]);
                        if (verticeDe[y][x] != null ? unidos(v, verticeDe[y][x]) : recorrido[y][x]) {
                            continue;
                        }
                        int xAnt = p.x;
                        int yAnt = p.y;
                        while (verticeDe[y][x] == null) {
                            recorrido[y][x] = true;
                            slabs.add(new Point(x, y, 0));
                            int xSig = -1;
                            int ySig = -1;
                            for (int e = 0; e < 8; e++) {
                                int xv = x + DX[e];
                                int yv = y + DY[e];
                                if (dentro(xv, yv) && esqueleto[yv][xv] && !(xv == xAnt && yv == yAnt)
                                        && (verticeDe[yv][xv] != null || !recorrido[yv][xv])) {
                                    xSig = xv;
                                    ySig = yv;
                                }
                            }
                            if (xSig < 0) {
                                break;
                            }
                            longitud += Math.hypot(xSig - x, ySig - y);
                            xAnt = x;
                            yAnt = y;
                            x = xSig;
                            y = ySig;
                        }
                        if (verticeDe[y][x] == null) {
                            continue;
                        }
                        Edge edge = new Edge(v, verticeDe[y][x], slabs, longitud);
                        g.getEdges().add(edge);
                        v.getBranches().add(edge);
                        if (verticeDe[y][x] != v) {
                            verticeDe[y][x].getBranches().add(edge);
                        }
                    }
                }
            }
            grafos.add(g);
        }
        return new SkeletonResult(grafos.isEmpty() ? null : grafos.toArray(new Graph[0]));
    }

    /**
     * Whether two touching vertices already have their edge without slabs.
     */
    private static boolean unidos(Vertex a, Vertex b) {
        for (Edge e : a.getBranches()) {
            if (e.getSlabs().isEmpty() && (e.getV1() == b || e.getV2() == b)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The 8-connected skeleton pixels reached from (x, y); with soloUniones, only junction pixels.
     */
    private List<Point> inundar(int x0, int y0, int[][] marca, int valor, boolean soloUniones) {
        List<Point> puntos = new ArrayList<>();
        ArrayDeque<Point> cola = new ArrayDeque<>();
        marca[y0][x0] = valor;
        cola.add(new Point(x0, y0, 0));
        while (!cola.isEmpty()) {
            Point p = cola.poll();
            puntos.add(p);
            for (int d = 0; d < 8; d++) {
                int x = p.x + DX[d];
                int y = p.y + DY[d];
                if (dentro(x, y) && esqueleto[y][x] && marca[y][x] == 0 && (!soloUniones || vecinos(x, y) > 2)) {
                    marca[y][x] = valor;
                    cola.add(new Point(x, y, 0));
                }
            }
        }
        return puntos;
    }

    private int vecinos(int x, int y) {
        int n = 0;
        for (int d = 0; d < 8; d++) {
            if (dentro(x + DX[d], y + DY[d]) && esqueleto[y + DY[d]][x + DX[d]]) {
                n++;
            }
        }
        return n;
    }

    private boolean dentro(int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h;
    }
}
