package garnovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * El motor sobre una placa sintética de dos días, sin base de datos.
 */
class MotorTest {

    @TempDir
    static Path dir;
    static String dia1;
    static String dia2;
    static String estrecha;
    static List<ResHilo> resultados;

    @BeforeAll
    static void preprocesarDosDias() throws Exception {
        LoadOpenCV.loadOpenCV();
        dia1 = PlacaSintetica.escribir(dir.resolve("cond_1/dia1/placa1"), "RASP01_", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);
        dia2 = PlacaSintetica.escribir(dir.resolve("cond_1/dia2/placa1"), "RASP01_", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);
        // Agar en un disco de radio 750: su zona de interés es menor que la de la placa 1.
        estrecha = PlacaSintetica.escribir(dir.resolve("cond_1/dia2/placa2"), "RASP02_", 750);
        List<Tarea> tareas = new ArrayList<>();
        tareas.add(new Tarea(1, null, dia1, null, null, 1, "capturada", 1, 1, 1));
        tareas.add(new Tarea(3, null, estrecha, null, null, 1, "capturada", 2, 1, 2));
        tareas.add(new Tarea(2, null, dia2, null, null, 1, "capturada", 2, 1, 1));
        resultados = new OpenCV_Engine("motor", tareas, null, Logger.getLogger("garnovio")).call();
    }

    @Test
    void preprocesarMarcaElRastroEnRojoYElQuietoEnVerde() throws Exception {
        BufferedImage imagen = ImageIO.read(new File(dia1 + "resultado_preprocesamiento.bmp"));
        // El móvil pasa por la fila 616, columnas 721 a 765, en las imágenes 14 a 16.
        assertEquals(0xFF0000, imagen.getRGB(743, 616) & 0xFFFFFF);
        assertEquals(0x00FF00, imagen.getRGB(1222, 1301) & 0xFFFFFF);
        assertEquals(0xFFFFFF, imagen.getRGB(972, 972) & 0xFFFFFF);
        assertEquals(1, resultados.size());
        assertEquals(List.of(1), resultados.get(0).getListTipo());

        // La placa que sigue a la del día 1 se segmenta con su propia zona de interés: la pared
        // oscura a 808 píxeles del centro queda fuera, en negro, y no dentro, en verde.
        assertEquals(0x000000, ImageIO.read(new File(estrecha + "resultado_preprocesamiento.bmp")).getRGB(1780, 972) & 0xFFFFFF);

        // El gusano móvil de la primera imagen ocupa las filas 600 a 602 y las columnas 700 a 744.
        BufferedImage primera = ImagenC.descomprimirGray(ImagenC.leerImagen(dia1 + "RASP01_000001.cmpr", new byte[2966132]),
                PlacaSintetica.LADO, PlacaSintetica.LADO);
        assertEquals(10, primera.getRaster().getSample(700, 600, 0));
        assertEquals(10, primera.getRaster().getSample(744, 602, 0));
        assertEquals(60, primera.getRaster().getSample(699, 600, 0));
        assertEquals(60, primera.getRaster().getSample(745, 602, 0));
        assertEquals(60, primera.getRaster().getSample(700, 599, 0));
        assertEquals(60, primera.getRaster().getSample(700, 603, 0));
    }

    @Test
    void postprocesarPasoAPasoTerminaTrasLaUltimaTarea() throws Exception {
        List<Tarea> tareas = new ArrayList<>(List.of(new Tarea(1, null, dia1, null, null, 1, "procesada", 1, 1, 1),
                new Tarea(2, null, dia2, null, null, 1, "procesada", 2, 1, 1)));
        OpenCV_Engine motor = new OpenCV_Engine("postprocesar", tareas, new ArrayList<>(), null, Logger.getLogger("garnovio"));
        motor.setModo(OpenCV_Engine.Operacion.Postprocesar);
        motor.modoAvanzado = true;
        Thread hilo = new Thread(motor);
        hilo.setDaemon(true);
        hilo.start();
        for (int i = 0; i < 50 && hilo.isAlive(); i++) {
            motor.nextPasoEjecucion();
            hilo.join(100);
        }
        assertFalse(hilo.isAlive());
    }

    @Test
    void procesarFusionarCuentaComoProcesar() throws Exception {
        OpenCV_Engine motor = new OpenCV_Engine("fusionar", new ArrayList<>(), new ArrayList<>(), null, Logger.getLogger("garnovio"));
        motor.rutaRaiz = dia2;
        motor.rutaRaizAnt = dia1;
        motor.procesar_fusionar("RASP01_", false);
        assertEquals(1, motor.getNumCeVivos());
        assertTrue(new File(dia2 + "conteoAutomatic.xml").exists());
    }
}
