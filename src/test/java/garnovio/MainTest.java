/*
 * Runs Main.ejecutar end to end against a live BiopolisDB. Synthetic plate folders are built in a
 * temporary directory, matching Tareas and Resultados rows are inserted, and the tests then check
 * estado and result columns, output files and console text. Each test that builds data uses its
 * own experiment, 11 to 15. The tarea helper clears that experiment's rows when it creates day 1,
 * plate 1. One connection is shared by all tests, opened before them and closed after them.
 */
package garnovio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Los trabajos a través de garnovio.Main, con las tareas en BiopolisDB (preparar_bd.sh).
 */
class MainTest {

    /**
     * A new directory is made for each test, so stored paths never collide between tests.
     */
    @TempDir
    Path dir;
    static Connection con;

    @BeforeAll
    static void conectar() throws Exception {
        // Uses the same property defaults as Main, so the tests read the database the program
        // writes.
        con = DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/BiopolisDB"),
                System.getProperty("db.usuario", "biopolis"), System.getProperty("db.clave", "biopolis"));
    }

    @AfterAll
    static void cerrar() throws Exception {
        con.close();
    }

    @Test
    void preprocesaYProcesaDosDias() throws Exception {
        String dia1 = tarea(11, 1, 1, 1, "capturada", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);
        String dia2 = tarea(11, 2, 1, 1, "capturada", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);

        // Only day 1 is preprocessed, so day 2 must remain capturada.
        assertEquals(0, Main.ejecutar(new String[]{"preprocesar", "11", "1"}));
        assertEquals("preprocesada", consulta("estado", dia1));
        assertEquals("capturada", consulta("estado", dia2));
        assertTrue(new File(dia1 + "resultado_preprocesamiento_inicial.bmp").exists());
        assertTrue(new File(dia1 + "resultado_preprocesamiento.bmp").exists());

        assertEquals(0, Main.ejecutar(new String[]{"preprocesar", "11", "2"}));
        // Procesar on day 2 pairs each plate with its day 1 task. The regex keeps only the text
        // inside CE_Automatic, which must hold two space-separated values.
        assertEquals(0, Main.ejecutar(new String[]{"procesar", "11", "2"}));
        String posiciones = Files.readString(Path.of(dia2 + "conteoAutomatic.xml")).replaceAll(".*<CE_Automatic>(.*)</CE_Automatic>.*", "$1");
        assertEquals(2, posiciones.trim().split(" ").length);
        assertTrue(new File(dia2 + "final.jpg").exists());
        assertEquals("procesada", consulta("estado", dia2));
        // CONCAT_WS joins vivos, muertos and modo with spaces, matching Main's join of Tareas and
        // Resultados.
        assertEquals("1 9 automatico", consulta("CONCAT_WS(' ', vivos, muertos, modo)", dia2));
        // Processing day 2 must leave day 1's state as it was.
        assertEquals("preprocesada", consulta("estado", dia1));
    }

    @Test
    void procesaPasoAPaso() throws Exception {
        tarea(12, 1, 1, 1, "capturada", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);
        String dia2 = tarea(12, 2, 1, 1, "capturada", PlacaSintetica.MOVIL, PlacaSintetica.QUIETO);
        assertEquals(0, Main.ejecutar(new String[]{"preprocesar", "12", "1"}));
        assertEquals(0, Main.ejecutar(new String[]{"preprocesar", "12", "2"}));

        InputStream entrada = System.in;
        // Sixty empty lines each advance a step. Once they run out, readLine returns null and
        // stepping ends. The finally block restores the real input.
        System.setIn(new ByteArrayInputStream("\n".repeat(60).getBytes()));
        try {
            assertEquals(0, Main.ejecutar(new String[]{"procesar", "12", "2", "paso"}));
        } finally {
            System.setIn(entrada);
        }
        // The views are saved in the folder of the last plate shown, day 2 here, and must keep the
        // synthetic plate's square size.
        for (String vista : new String[]{"vista_original.png", "vista_resultado.png"}) {
            BufferedImage imagen = ImageIO.read(new File(dia2 + vista));
            assertEquals(PlacaSintetica.LADO, imagen.getWidth());
            assertEquals(PlacaSintetica.LADO, imagen.getHeight());
        }
        assertEquals("procesada", consulta("estado", dia2));
        assertEquals("1", consulta("vivos", dia2));
    }

    @Test
    void placasYCondicionDejanLasDemasIntactas() throws Exception {
        String elegida = tarea(13, 1, 1, 1, "capturada", PlacaSintetica.QUIETO);
        // Sin imágenes: si se trataran, la tarea quedaría marcada igualmente.
        String otraCondicion = tarea(13, 1, 2, 2, "capturada");
        String otraPlaca = tarea(13, 1, 3, 1, "capturada");

        // placas=1,2 also admits plate 2, but condicion=1 excludes it. Plate 3 shares the
        // condition but is outside placas. Only plate 1 should change.
        assertEquals(0, Main.ejecutar(new String[]{"preprocesar", "13", "1", "placas=1,2", "condicion=1"}));
        assertEquals("preprocesada", consulta("estado", elegida));
        assertEquals("capturada", consulta("estado", otraCondicion));
        assertEquals("capturada", consulta("estado", otraPlaca));
        // An empty folder shows that nothing was written for the excluded plates.
        assertEquals(0, new File(otraCondicion).list().length);
        assertEquals(0, new File(otraPlaca).list().length);
    }

    @Test
    void cuadrantesDaElIndiceDeQuimiotaxis() throws Exception {
        // Each worm is {row, column, moving}. The first plate has two still worms and the second
        // has four. Plate 2 is even, so tarea names its images RASP02_, the camera Main.cuadrantes
        // picks for it.
        String enDos = tarea(14, 1, 1, 1, "capturada", new int[]{600, 600, 0}, new int[]{1300, 1300, 0});
        String enCuatro = tarea(14, 1, 2, 1, "capturada", new int[]{600, 600, 0}, new int[]{600, 1300, 0},
                new int[]{1300, 600, 0}, new int[]{1300, 1300, 0});

        assertEquals(0, Main.ejecutar(new String[]{"cuadrantes", "14", "1"}));
        assertTrue(Files.readString(Path.of(enDos + "qi.xml")).contains("<index>1.0</index>"));
        assertTrue(Files.readString(Path.of(enCuatro + "qi.xml")).contains("<index>0.0</index>"));
        assertTrue(new File(enDos + "resultado_cuadrantes.bmp").exists());
    }

    @Test
    void postprocesarRecorreLasTareas() throws Exception {
        // Tasks already procesada and without images. Only the final percentage is checked.
        tarea(15, 1, 1, 1, "procesada");
        tarea(15, 1, 2, 1, "procesada");
        assertTrue(salida(0, "postprocesar", "15", "1").contains("Postprocesado: 100%"));
    }

    @Test
    void unaOrdenErroneaMuestraElUso() throws Exception {
        // Empty arguments, an unknown order, a non-numeric id, a missing day, a non-numeric plate,
        // paso with cuadrantes and an unknown option must each return 1 and print the usage text
        // first.
        String[][] erroneas = {{}, {"contar", "1", "1"}, {"procesar", "uno", "1"}, {"procesar", "1"},
            {"procesar", "1", "1", "placas=a"}, {"cuadrantes", "1", "1", "paso"}, {"procesar", "1", "1", "otra"}};
        for (String[] args : erroneas) {
            assertTrue(salida(1, args).startsWith("Uso:"), String.join(" ", args));
        }
        // No rows for experiment 999 give exit code 1 and the no-tasks message.
        assertTrue(salida(1, "procesar", "999", "1").contains("No hay tareas"));
    }

    /**
     * Ejecuta Main, comprueba su código de salida y devuelve lo que escribió.
     */
    private static String salida(int codigo, String... args) throws Exception {
        // Output goes to an auto-flushing buffer. The finally block restores System.out even when
        // the exit-code assertion fails.
        PrintStream original = System.out;
        ByteArrayOutputStream escrito = new ByteArrayOutputStream();
        System.setOut(new PrintStream(escrito, true));
        try {
            assertEquals(codigo, Main.ejecutar(args));
        } finally {
            System.setOut(original);
        }
        return escrito.toString();
    }

    /**
     * Crea la carpeta de la placa con sus imágenes, si hay gusanos, y su fila en Tareas y en
     * Resultados. Devuelve su ruta. La primera tarea de un experimento borra las que dejaron
     * ejecuciones anteriores.
     */
    private String tarea(int experimento, int dia, int placa, int condicion, String estado, int[]... gusanos) throws Exception {
        // The layout is exp<N>/cond_<C>/dia<D>/placa<P>. The stored path ends in "/" so tests
        // append file names directly. The camera prefix follows the plate number's parity, as in
        // Main.
        Path carpeta = dir.resolve("exp" + experimento + "/cond_" + condicion + "/dia" + dia + "/placa" + placa);
        String ruta = carpeta + "/";
        if (gusanos.length > 0) {
            PlacaSintetica.escribir(carpeta, placa % 2 == 0 ? "RASP02_" : "RASP01_", gusanos);
        } else {
            Files.createDirectories(carpeta);
        }
        // Cleanup runs only for day 1, plate 1, so each test must create that task before its
        // others. Resultados rows are found through the join on Tareas, so they are deleted before
        // the Tareas rows.
        if (dia == 1 && placa == 1) {
            try (PreparedStatement pst = con.prepareStatement("DELETE BiopolisDB.Resultados FROM BiopolisDB.Resultados"
                    + " JOIN BiopolisDB.Tareas USING (idTareas) WHERE idExperimento=?")) {
                pst.setInt(1, experimento);
                pst.executeUpdate();
            }
            try (PreparedStatement pst = con.prepareStatement("DELETE FROM BiopolisDB.Tareas WHERE idExperimento=?")) {
                pst.setInt(1, experimento);
                pst.executeUpdate();
            }
        }
        // The generated idTareas is read back to create the matching Resultados row, which the
        // LEFT JOIN in consulta needs.
        try (PreparedStatement pst = con.prepareStatement("INSERT INTO BiopolisDB.Tareas (fechaYHora, rutaDeImágenes, usuarioDNI,"
                + " idExperimento, estado, numeroDeDia, idCondiciones, numeroDeProbeta) VALUES (NOW(), ?, '00000000A', ?, ?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            pst.setString(1, ruta);
            pst.setInt(2, experimento);
            pst.setString(3, estado);
            pst.setInt(4, dia);
            pst.setInt(5, condicion);
            pst.setInt(6, placa);
            pst.executeUpdate();
            try (ResultSet rs = pst.getGeneratedKeys(); PreparedStatement res = con.prepareStatement(
                    "INSERT INTO BiopolisDB.Resultados (idTareas) VALUES (?)")) {
                rs.next();
                res.setInt(1, rs.getInt(1));
                res.executeUpdate();
            }
        }
        return ruta;
    }

    /**
     * campo is inserted into the SQL text, so it can be an expression such as CONCAT_WS. The row
     * is found by its path, which is unique within each test's directory. The assertion fails when
     * no row exists.
     */
    private static String consulta(String campo, String ruta) throws Exception {
        try (PreparedStatement pst = con.prepareStatement("SELECT " + campo + " FROM BiopolisDB.Tareas"
                + " LEFT JOIN BiopolisDB.Resultados USING (idTareas) WHERE rutaDeImágenes=?")) {
            pst.setString(1, ruta);
            try (ResultSet rs = pst.executeQuery()) {
                assertTrue(rs.next());
                return rs.getString(1);
            }
        }
    }
}
