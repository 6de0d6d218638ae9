package garnovio;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Escribe las 30 imágenes .cmpr de una placa sintética: agar gris 60 en un disco de radio 850 u otro,
 * pared gris 20 fuera, y gusanos de 3 x 45 píxeles gris 10. Es el inverso de
 * ImagenC.descomprimirGray.
 */
class PlacaSintetica {

    static final int LADO = 1944;
    // Un gusano que se mueve y otro quieto, lejos uno de otro.
    static final int[] MOVIL = {600, 700, 1};
    static final int[] QUIETO = {1300, 1200, 0};
    // Avance irregular de columnas de un gusano móvil, uno por imagen; avanza además una fila.
    private static final int[] PASOS = {0, 2, 3, 1, 1, 0, 3, 2, 2, 1, 0, 3, 1, 2, 0, 3, 3, 1, 2, 0, 1, 3, 0, 2, 1, 1, 3, 0, 2, 3};

    /**
     * Cada gusano es {fila, columna, móvil}, con móvil 1 para el que se mueve. Devuelve la ruta
     * de la carpeta con separador final.
     */
    static String escribir(Path carpeta, String camara, int[]... gusanos) throws IOException {
        return escribir(carpeta, camara, 850, gusanos);
    }

    /**
     * La misma placa con el agar en un disco de radio dado.
     */
    static String escribir(Path carpeta, String camara, int radio, int[]... gusanos) throws IOException {
        Files.createDirectories(carpeta);
        byte[] circulo = new byte[2966132];
        for (int n = 0; n < 30; n++) {
            int[][] posiciones = new int[gusanos.length][];
            for (int g = 0; g < gusanos.length; g++) {
                int columna = gusanos[g][1];
                for (int k = 0; k < n && gusanos[g][2] == 1; k++) {
                    columna += PASOS[k];
                }
                posiciones[g] = new int[]{gusanos[g][0] + gusanos[g][2] * n, columna};
            }
            int t = 0;
            for (int j = 0; j < LADO; j++) {
                double s = Math.sqrt(Math.pow(LADO / 2, 2) - Math.pow(LADO / 2 - j, 2));
                int inicio = j * LADO + (int) Math.floor(LADO / 2 - s) - 1;
                for (int i = 0; i < 2 * (int) Math.floor(s); i++) {
                    circulo[t++] = (byte) valor(posiciones, radio, (inicio + i) / LADO, (inicio + i) % LADO);
                }
            }
            Files.write(carpeta.resolve(camara + String.format("%06d", n + 1) + ".cmpr"), circulo);
        }
        return carpeta.toString() + "/";
    }

    private static int valor(int[][] posiciones, int radio, int fila, int columna) {
        for (int[] p : posiciones) {
            if (fila >= p[0] && fila < p[0] + 3 && columna >= p[1] && columna < p[1] + 45) {
                return 10;
            }
        }
        int df = fila - LADO / 2;
        int dc = columna - LADO / 2;
        return df * df + dc * dc <= radio * radio ? 60 : 20;
    }
}
