package garnovio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Las reglas en que se apoyan los trabajos: emparejamiento, parada, secuencias, traza y la
 * aceptación de un esqueleto como C. elegans.
 */
class ReglasTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void cargar() {
        LoadOpenCV.loadOpenCV();
    }

    @Test
    void findAnterioresEmparejaPrimeroLaMenorDistancia() {
        double[][] distancias = {{1, 2}, {2, 100}, {1944, 1944}};
        // Voraz: la fila 0 se queda la columna 0 aunque [1, 0] sumaría menos; 1944 no empareja.
        assertArrayEquals(new int[]{0, 1, -1}, Utils.findAnteriores(distancias, 3, 2));
    }

    @Test
    void continuarParaCuandoNingunaTrayectoriaPuedeCambiar() {
        Trayectoria completa = trayectoria(0, 1, 2, 3, 4);
        Trayectoria corta = trayectoria(6);
        List<Trayectoria> historico = new ArrayList<>(List.of(completa, corta));
        // Quedan 10 - 8 = 2 imágenes: la corta llega como mucho a 3, menos que 5.
        assertFalse(Utils.Continuar(10, 7, historico, 5));
        // Quedan 4: la corta aún puede llegar a 5.
        assertTrue(Utils.Continuar(10, 5, historico, 5));
        // Quedan tantas imágenes como la historia mínima: se sigue siempre.
        assertTrue(Utils.Continuar(10, 4, new ArrayList<>(), 5));
        assertFalse(Utils.Continuar(10, 7, new ArrayList<>(), 5));
    }

    @Test
    void actualizaSecuenciasCuentaImagenesSeguidas() {
        Trayectoria tray = trayectoria(3, 4, 5);
        assertEquals(3, tray.secuencia_actual);
        tray.ActualizaSecuencias(7);
        assertEquals(1, tray.secuencia_actual);
        tray.ActualizaSecuencias(8);
        assertEquals(2, tray.secuencia_actual);
        assertEquals(3, tray.secuencia_maxima);
    }

    @Test
    void resultadosFileDejaVaciasLasColumnasSaltadas() throws Exception {
        String ruta = dir.resolve("res.csv").toString();
        ResultadosFile res = new ResultadosFile(true, ruta, List.of("a", "b", "c"));
        res.escribeResultados("a", "1");
        res.escribeResultados("c", "3");
        res.escribeResultados("b", "2");
        res.escribeResultados("a", "9");
        res.escribeResultados("x", "7");
        res.escribeResultados("c", "4");
        assertEquals(ruta + "\na;b;c;\n1;;3;\n;2;4;\n", Files.readString(Path.of(ruta)));

        String sinTraza = dir.resolve("sin.csv").toString();
        new ResultadosFile(false, sinTraza, List.of("a")).escribeResultados("a", "1");
        assertFalse(Files.exists(Path.of(sinTraza)));
    }

    @Test
    void getCeleganOkAceptaUnGusanoYRechazaLoQueNoLoEs() {
        skeleton gusano = esqueleto(rectangulos(new int[]{20, 40, 45, 3}), null, false);
        assertTrue(gusano.getCeleganOk(gusano.total_skeleton, longitud(gusano)).isOK);
        // Demasiado largo: 100 se pasa de 47 en más de 25.
        assertFalse(gusano.getCeleganOk(gusano.total_skeleton, 100).isOK);

        // Demasiado ancho: ningún punto del esqueleto tiene una anchura menor de 4.7.
        skeleton grueso = esqueleto(rectangulos(new int[]{20, 40, 45, 7}), null, false);
        assertFalse(grueso.getCeleganOk(grueso.total_skeleton, longitud(grueso)).isOK);

        // Una L de brazos iguales cabe en un cuadrado: circularidad mayor de 0.8.
        skeleton ele = esqueleto(rectangulos(new int[]{20, 40, 25, 3}, new int[]{20, 40, 3, 25}), null, false);
        Celegans enL = ele.getCeleganOk(ele.total_skeleton, longitud(ele));
        assertFalse(enL.isOK);
        assertTrue(ele.circularidad > 0.8);
    }

    @Test
    void elCentroideSeBuscaEnLaTrayectoriaPorFilaYColumna() {
        // El centroide queda en la fila 71, columna 42.
        skeleton gusano = esqueleto(rectangulos(new int[]{20, 70, 45, 3}), null, false);
        Celegans ce = gusano.getCeleganOk(gusano.total_skeleton, longitud(gusano));
        // Columnas 30 a 55 y filas 65 a 78: la fila 42, columna 71 cae fuera.
        MatOfPoint trayectoria = new MatOfPoint(new Point(30, 65), new Point(55, 65), new Point(55, 78), new Point(30, 78));
        assertTrue(ce.perteneceElegansTrayectoria(trayectoria));
        assertEquals(1, ce.distanciaElegansTrayectoria(trayectoria));
    }

    @Test
    void laTrazaDelEsqueletoEscribeSusColumnas() throws Exception {
        String ruta = dir.resolve("traza.csv").toString();
        ResultadosFile res = new ResultadosFile(true, ruta, List.of("endPts", "longitudEsqueletoTotal", "nEdges", "C.Elegans"));
        skeleton gusano = esqueleto(rectangulos(new int[]{20, 40, 45, 3}), res, true);
        assertEquals(1, gusano.getPosiblesElegans().size());
        String[] fila = Files.readAllLines(Path.of(ruta)).get(2).split(";");
        assertEquals("2", fila[0]);
        assertTrue(Double.parseDouble(fila[1]) > 22);
        assertEquals("1", fila[2]);
        assertEquals("1", fila[3]);
    }

    @Test
    void nombreDeCondicionEsElCaracterTrasCond() {
        Tarea tarea = new Tarea(1, null, "/datos/exp/cond_3/dia1/placa1/", null, null, 1, "capturada", 1, 3, 1);
        assertEquals("3", tarea.getNombreCondiciones());
    }

    private static Trayectoria trayectoria(int... imagenes) {
        Trayectoria tray = new Trayectoria(new MatOfPoint(new Point(0, 0), new Point(1, 1)));
        for (int imagen : imagenes) {
            tray.ActualizaSecuencias(imagen);
        }
        return tray;
    }

    /**
     * Rectángulos blancos {columna, fila, ancho, alto} sobre fondo negro.
     */
    private static Mat rectangulos(int[]... rects) {
        Mat img = Mat.zeros(100, 100, CvType.CV_8UC1);
        for (int[] r : rects) {
            Imgproc.rectangle(img, new Point(r[0], r[1]), new Point(r[0] + r[2] - 1, r[1] + r[3] - 1), new Scalar(255), -1);
        }
        return img;
    }

    /**
     * El esqueleto del blob como lo construye procesarImagen: su caja con un píxel de margen.
     */
    private static skeleton esqueleto(Mat img, ResultadosFile res, boolean traza) {
        List<MatOfPoint> contornos = new ArrayList<>();
        Imgproc.findContours(img.clone(), contornos, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
        Rect caja = Imgproc.boundingRect(contornos.get(0));
        Rect conMargen = new Rect(caja.x - 1, caja.y - 1, caja.width + 2, caja.height + 2);
        return new skeleton(img.submat(conMargen), caja, contornos.get(0), res, traza);
    }

    private static double longitud(skeleton s) {
        double total = 0;
        for (sc.fiji.analyzeSkeleton.Edge edge : s.skelResult.getGraph()[0].getEdges()) {
            total += edge.getLength();
        }
        return total;
    }
}
