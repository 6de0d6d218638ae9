/*
 * Reads an order, an experiment id and a day from the command line, loads that day's rows from
 * Tareas and hands them to OpenCV_Engine in one of four ways. The arguments are checked first, and
 * any parse failure prints the usage text and returns 1. For procesar, each task is paired with
 * the same plate's most recent earlier day, and a plate with no earlier day is dropped.
 * Preprocesar and procesar without paso build one engine per plate. With paso, a single engine
 * runs on its own thread and is stepped from standard input. Postprocesar and cuadrantes run one
 * engine over all tasks. ejecutar returns the exit code instead of exiting, so tests can call it
 * directly.
 */
package garnovio;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;

import garnovio.OpenCV_Engine.Operacion;

/**
 * Arranque por línea de órdenes: lee de BiopolisDB las tareas de un día de un experimento y las
 * pasa por OpenCV_Engine. La conexión se toma de las propiedades db.url, db.usuario y db.clave.
 */
public class Main {

    private static final String USO = "Uso: garnovio.Main preprocesar|procesar|postprocesar|cuadrantes"
            + " <idExperimento> <numeroDeDia> [paso] [placas=N,M...] [condicion=C]";
    /**
     * The query ends in "AND ", so each caller appends the rest of the WHERE clause. Its first
     * placeholder is always idExperimento. The column order must match the positional reads in
     * leerTareas.
     */
    private static final String CONSULTA = "SELECT idTareas, fechaYHora, rutaDeImágenes, parametrosProcesamiento,"
            + " usuarioDNI, idExperimento, estado, numeroDeDia, idCondiciones, numeroDeProbeta"
            + " FROM BiopolisDB.Tareas WHERE idExperimento=? AND ";
    private static final Logger logger = Logger.getLogger("garnovio");

    public static void main(String[] args) throws Exception {
        System.exit(ejecutar(args));
    }

    /**
     * Returns 0 on success and 1 for a usage error or a day with no tasks. Database and engine
     * exceptions propagate to the caller.
     */
    static int ejecutar(String[] args) throws Exception {
        List<String> ordenes = List.of("preprocesar", "procesar", "postprocesar", "cuadrantes");
        int idExperimento;
        int numeroDeDia;
        boolean paso = false;
        List<Integer> placas = null;
        String condicion = null;
        try {
            // Integer.parseInt throws NumberFormatException, a subclass of
            // IllegalArgumentException. A non-numeric id, day or plate number therefore lands in
            // the same catch and prints the usage text.
            if (args.length < 3 || !ordenes.contains(args[0])) {
                throw new IllegalArgumentException();
            }
            idExperimento = Integer.parseInt(args[1]);
            numeroDeDia = Integer.parseInt(args[2]);
            for (int i = 3; i < args.length; i++) {
                // paso is accepted only for preprocesar and procesar, at indices 0 and 1. For
                // postprocesar or cuadrantes it falls through to the final else and becomes a
                // usage error.
                if (args[i].equals("paso") && ordenes.indexOf(args[0]) < 2) {
                    paso = true;
                } else if (args[i].startsWith("placas=")) {
                    // A repeated placas= replaces the earlier list. For example, "placas=1,2"
                    // gives [1, 2]. "placas=" alone splits to one empty string, which fails to
                    // parse and prints the usage text.
                    placas = new ArrayList<>();
                    for (String placa : args[i].substring(7).split(",")) {
                        placas.add(Integer.parseInt(placa));
                    }
                } else if (args[i].startsWith("condicion=")) {
                    // Cuts off the ten characters of "condicion=". If the option is repeated, the
                    // last one wins.
                    condicion = args[i].substring(10);
                } else {
                    throw new IllegalArgumentException();
                }
            }
        } catch (IllegalArgumentException ex) {
            System.out.println(USO);
            return 1;
        }
        // cuadrantes usa el motor de preprocesado, que reserva los búferes de las imágenes.
        Operacion modo = new Operacion[]{Operacion.Preprocesar, Operacion.Procesar, Operacion.Postprocesar,
            Operacion.Preprocesar}[ordenes.indexOf(args[0])];

        // OpenCV is loaded only after the arguments are valid, so usage errors never need the
        // native library.
        LoadOpenCV.loadOpenCV();
        // Each property falls back to the local default when it is not set. try-with-resources
        // closes the connection on every return, including the early ones.
        try (Connection con = DriverManager.getConnection(
                System.getProperty("db.url", "jdbc:mariadb://localhost:3306/BiopolisDB"),
                System.getProperty("db.usuario", "biopolis"), System.getProperty("db.clave", "biopolis"))) {
            // The two values fill the experiment and day placeholders in that order.
            List<Tarea> tareas = leerTareas(con, "numeroDeDia=? ORDER BY numeroDeProbeta", idExperimento, numeroDeDia);
            if (tareas.isEmpty()) {
                System.out.println("No hay tareas del experimento " + idExperimento + " en el día " + numeroDeDia);
                return 1;
            }
            // Cada tarea se empareja con la de la misma placa del último día anterior.
            List<Tarea> anteriores = new ArrayList<>();
            if (modo == Operacion.Procesar) {
                for (Iterator<Tarea> it = tareas.iterator(); it.hasNext();) {
                    Tarea tarea = it.next();
                    // The values bind in order: experiment, plate, day. For plate 3 on day 5 this
                    // returns plate 3's task with the highest day below 5, which is day 4, or day
                    // 2 if there is no day 4.
                    List<Tarea> anterior = leerTareas(con, "numeroDeProbeta=? AND numeroDeDia<? ORDER BY numeroDeDia DESC LIMIT 1",
                            idExperimento, tarea.getNumeroDeProbeta(), numeroDeDia);
                    if (anterior.isEmpty()) {
                        System.out.println("La placa " + tarea.getNumeroDeProbeta() + " no tiene día anterior");
                        // Removing the task keeps tareas and anteriores the same length, so the
                        // nth task stays paired with the nth previous task.
                        it.remove();
                    } else {
                        anteriores.add(anterior.get(0));
                    }
                }
            }

            // Preprocesar and procesar without paso go plate by plate. Past this point the run is
            // paso, postprocesar or cuadrantes.
            if (ordenes.indexOf(args[0]) < 2 && !paso) {
                porPlacas(con, modo, tareas, anteriores, condicion, placas);
                return 0;
            }

            OpenCV_Engine motor = crearMotor(con, modo, tareas, anteriores, condicion, placas);
            if (paso) {
                return pasoAPaso(motor);
            }
            // porcentaje is a fraction, so 1.0 prints as "100%".
            if (modo == Operacion.Postprocesar) {
                motor.call();
                System.out.printf("Postprocesado: %.0f%%%n", motor.porcentaje * 100);
                return 0;
            }
            // The only case left is cuadrantes, whose engine was built in Preprocesar mode.
            cuadrantes(motor);
            return 0;
        }
    }

    /**
     * Una placa cada vez, para que actualizarTarea marque cada una con su resultado. Una tarea que
     * el motor salta, por estar en otro estado, no se marca.
     */
    private static void porPlacas(Connection con, Operacion modo, List<Tarea> tareas, List<Tarea> anteriores,
            String condicion, List<Integer> placas) throws Exception {
        // Each selected plate gets a fresh engine built on the full lists and then narrowed to
        // that one plate. The plate filter is applied by the check below, so crearMotor receives
        // null for it.
        for (Tarea tarea : tareas) {
            if (placas != null && !placas.contains(tarea.getNumeroDeProbeta())) {
                continue;
            }
            OpenCV_Engine motor = crearMotor(con, modo, tareas, anteriores, condicion, null);
            motor.limitarPlacas(tarea.getNumeroDeProbeta());
            List<ResHilo> resultados = motor.call();
            Tarea hecha = motor.getTar();
            // The task is marked only when the engine returned one, raised no error, and the task
            // was still in the mode's input state: capturada for preprocesar, preprocesada for
            // procesar.
            if (hecha != null && !motor.error
                    && hecha.getEstado().equals(modo == Operacion.Procesar ? "preprocesada" : "capturada")) {
                motor.actualizarTarea();
            }
            for (ResHilo res : resultados) {
                System.out.printf("Placa %d: vivos %d, trayectorias %d, movimiento %.1f, dispersión %.1f%n",
                        tarea.getNumeroDeProbeta(), res.getVivos(), res.getNumeroTrayectorias(),
                        res.getCantitatMoviment(), res.getDispersion());
            }
        }
    }

    /**
     * Índice de quimiotaxis de cada placa, con la cámara que el motor elige por el número de placa.
     */
    private static void cuadrantes(OpenCV_Engine motor) throws IOException {
        for (Tarea tarea : motor.getRutaImagenes()) {
            motor.rutaRaiz = tarea.getRutaDeImagenes();
            // The plate number is read from the second-to-last character of the path. For
            // ".../placa2/" that is 2, which is even, so the RASP02_ images are used.
            int placa = Character.getNumericValue(motor.rutaRaiz.charAt(motor.rutaRaiz.length() - 2));
            if (motor.segmentar_imagenes(placa % 2 == 0 ? "RASP02_" : "RASP01_")) {
                motor.contar_cuadrantes();
            } else {
                System.out.println("No hay imágenes en " + motor.rutaRaiz);
            }
            // The region polygon is released after every plate, whether or not images were found.
            motor.poligono_interes.release();
        }
    }

    /**
     * Procesar takes the previous tasks through its constructor. Other modes use the shorter
     * constructor and then set the mode and the previous list, which is empty outside procesar.
     * Filters are applied only when given.
     */
    private static OpenCV_Engine crearMotor(Connection con, Operacion modo, List<Tarea> tareas, List<Tarea> anteriores,
            String condicion, List<Integer> placas) {
        OpenCV_Engine motor;
        if (modo == Operacion.Procesar) {
            motor = new OpenCV_Engine("procesar", tareas, anteriores, con, logger);
        } else {
            motor = new OpenCV_Engine(modo.name(), tareas, con, logger);
            motor.setModo(modo);
            motor.setRutaImagenesAnt(anteriores);
        }
        if (condicion != null) {
            motor.limitarCondiciones(condicion);
        }
        if (placas != null) {
            motor.limitarPlacas(placas);
        }
        return motor;
    }

    /**
     * Ejecuta el motor en su hilo y lo avanza con las órdenes de la entrada: línea vacía o s, paso
     * siguiente; a, paso anterior; q o fin de la entrada, terminar.
     */
    private static int pasoAPaso(OpenCV_Engine motor) throws Exception {
        // modoAvanzado is set before the thread starts. The thread is a daemon, so an engine still
        // waiting does not keep the JVM alive after this method returns.
        motor.modoAvanzado = true;
        Thread hilo = new Thread(motor, "motor");
        hilo.setDaemon(true);
        hilo.start();
        BufferedReader entrada = new BufferedReader(new InputStreamReader(System.in));
        // Counts the waits already seen, so each turn waits for a new wait and not one it has
        // already handled.
        long esperas = 0;
        while (true) {
            esperas = esperarPaso(hilo, esperas);
            if (!hilo.isAlive()) {
                System.out.println("Fin de la ejecución paso a paso");
                return 0;
            }
            System.out.printf("Paso %d, imagen %d, %s, progreso %.0f%%%n", motor.getPasoEjecucion(), motor.getNimagen(),
                    motor.getRutaImagen(), motor.porcentaje * 100);
            // The views are written into the current plate folder and overwritten at each step.
            guardarVista(motor.getImJavaOrig(), motor.rutaRaiz + File.separator + "vista_original.png");
            guardarVista(motor.getImJavaResultado(), motor.rutaRaiz + File.separator + "vista_resultado.png");
            // In preprocesar every step updates the task. In procesar only step 2 does.
            if (motor.getModo() == Operacion.Preprocesar || motor.getPasoEjecucion() == 2) {
                motor.actualizarTarea();
            }
            // End of input returns null and stops the loop, leaving the daemon thread behind. Any
            // other line, including an empty one or s, advances a step.
            String orden = entrada.readLine();
            if (orden == null || orden.trim().equals("q")) {
                return 0;
            } else if (orden.trim().equals("a")) {
                motor.prevPasoEjecucion();
            } else {
                motor.nextPasoEjecucion();
            }
        }
    }

    /**
     * Espera a que el hilo del motor vuelva a esperar en su cerrojo, o termine, para que ningún
     * notify se pierda. Devuelve las esperas que lleva el hilo.
     */
    private static long esperarPaso(Thread hilo, long esperas) throws InterruptedException {
        // Polls every 20 ms. It returns once the thread is WAITING on a plain Object monitor with
        // a wait count above the last one seen. For example, with a last count of 3, the next wait
        // raises it to 4 and 4 is returned. If the thread ends, the old count is returned
        // unchanged.
        while (hilo.isAlive()) {
            ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(hilo.getId());
            if (info != null && info.getThreadState() == Thread.State.WAITING && info.getWaitedCount() > esperas
                    && info.getLockInfo() != null && info.getLockInfo().getClassName().equals("java.lang.Object")) {
                return info.getWaitedCount();
            }
            Thread.sleep(20);
        }
        return esperas;
    }

    /**
     * A null image writes nothing. The boolean from ImageIO.write is ignored.
     */
    private static void guardarVista(Image imagen, String ruta) throws IOException {
        if (imagen != null) {
            ImageIO.write(SwingFXUtils.fromFXImage(imagen, null), "png", new File(ruta));
        }
    }

    /**
     * condicion is appended after CONSULTA's "AND ". valores bind to placeholders 1, 2 and so on
     * in order, and columns are read by position in the SELECT order.
     */
    private static List<Tarea> leerTareas(Connection con, String condicion, int... valores) throws Exception {
        List<Tarea> tareas = new ArrayList<>();
        try (PreparedStatement pst = con.prepareStatement(CONSULTA + condicion)) {
            for (int i = 0; i < valores.length; i++) {
                pst.setInt(i + 1, valores[i]);
            }
            try (ResultSet rs = pst.executeQuery()) {
                while (rs.next()) {
                    tareas.add(new Tarea(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                            rs.getInt(6), rs.getString(7), rs.getInt(8), rs.getInt(9), rs.getInt(10)));
                }
            }
        }
        return tareas;
    }
}
