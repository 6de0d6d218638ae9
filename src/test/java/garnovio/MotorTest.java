package garnovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
    static List<ResHilo> resultados;

    @BeforeAll
    static void preprocesarDosDias() throws Exception {
        LoadOpenCV.loadOpenCV();
        dia1 = PlacaSintetica.escribir(dir.resolve("cond_1/dia1/placa1"), "RASP01_", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);
        dia2 = PlacaSintetica.escribir(dir.resolve("cond_1/dia2/placa1"), "RASP01_", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);
        List<Tarea> tareas = new ArrayList<>();
        tareas.add(new Tarea(1, null, dia1, null, null, 1, "capturada", 1, 1, 1));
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
    void procesarFusionarCuentaComoProcesar() throws Exception {
        OpenCV_Engine motor = new OpenCV_Engine("fusionar", new ArrayList<>(), new ArrayList<>(), null, Logger.getLogger("garnovio"));
        motor.rutaRaiz = dia2;
        motor.rutaRaizAnt = dia1;
        motor.procesar_fusionar("RASP01_", false);
        assertEquals(1, motor.getNumCeVivos());
        assertTrue(new File(dia2 + "conteoAutomatic.xml").exists());
    }
}
