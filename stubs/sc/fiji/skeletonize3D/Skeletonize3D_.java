// Stand-in for the Fiji Skeletonize3D plug-in, which no package registry reachable here serves:
// own code written from this project's callers, holding only the members they use.
package sc.fiji.skeletonize3D;

import ij.ImagePlus;
import ij.plugin.filter.PlugInFilter;
import ij.process.ImageProcessor;

/**
 * Thins the nonzero pixels of an 8-bit image in place to 8-connected lines one pixel wide, valued
 * 255, with 0 elsewhere: Zhang-Suen thinning, then the removal of corner pixels whose neighbours
 * stay connected without them.
 */
public class Skeletonize3D_ implements PlugInFilter {

    public int setup(String arg, ImagePlus imp) {
        return DOES_8G;
    }

    public void run(ImageProcessor ip) {
        int w = ip.getWidth();
        int h = ip.getHeight();
        boolean[][] img = new boolean[h + 2][w + 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                img[y + 1][x + 1] = ip.get(x, y) != 0;
            }
        }
        boolean cambio = true;
        while (cambio) {
            cambio = adelgazar(img, w, h, 0) | adelgazar(img, w, h, 1);
        }
        for (int y = 1; y <= h; y++) {
            for (int x = 1; x <= w; x++) {
                if (img[y][x] && esEsquina(img, y, x)) {
                    img[y][x] = false;
                }
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                ip.set(x, y, img[y + 1][x + 1] ? 255 : 0);
            }
        }
    }

    /**
     * One Zhang-Suen sub-iteration; returns whether any pixel was removed.
     */
    private static boolean adelgazar(boolean[][] img, int w, int h, int paso) {
        java.util.List<int[]> borrar = new java.util.ArrayList<>();
        for (int y = 1; y <= h; y++) {
            for (int x = 1; x <= w; x++) {
                if (!img[y][x]) {
                    continue;
                }
                boolean[] p = vecinos(img, y, x);
                int b = 0;
                int a = 0;
                for (int i = 0; i < 8; i++) {
                    if (p[i]) {
                        b++;
                    }
                    if (!p[i] && p[(i + 1) % 8]) {
                        a++;
                    }
                }
                // p[0] N, p[2] E, p[4] S, p[6] W
                boolean c = paso == 0 ? !(p[0] && p[2] && p[4]) && !(p[2] && p[4] && p[6])
                        : !(p[0] && p[2] && p[6]) && !(p[0] && p[4] && p[6]);
                if (b >= 2 && b <= 6 && a == 1 && c) {
                    borrar.add(new int[]{y, x});
                }
            }
        }
        for (int[] q : borrar) {
            img[q[0]][q[1]] = false;
        }
        return !borrar.isEmpty();
    }

    /**
     * A pixel with a background 4-neighbour and at least two neighbours that are all one
     * 8-connected group: removing it keeps the line connected and one pixel wide.
     */
    private static boolean esEsquina(boolean[][] img, int y, int x) {
        boolean[] p = vecinos(img, y, x);
        int n = 0;
        for (boolean v : p) {
            if (v) {
                n++;
            }
        }
        if (n < 2 || (p[0] && p[2] && p[4] && p[6])) {
            return false;
        }
        // Groups in the ring: a run of set pixels starts after an unset one, and two edge
        // neighbours with an unset corner between them still touch each other.
        int grupos = 0;
        for (int i = 0; i < 8; i++) {
            if (p[i] && !p[(i + 7) % 8]) {
                grupos++;
            }
        }
        for (int i = 0; i < 8; i += 2) {
            if (p[i] && !p[(i + 1) % 8] && p[(i + 2) % 8]) {
                grupos--;
            }
        }
        return grupos == 1;
    }

    /**
     * The eight neighbours clockwise from north.
     */
    private static boolean[] vecinos(boolean[][] img, int y, int x) {
        return new boolean[]{img[y - 1][x], img[y - 1][x + 1], img[y][x + 1], img[y + 1][x + 1],
            img[y + 1][x], img[y + 1][x - 1], img[y][x - 1], img[y - 1][x - 1]};
    }
}
