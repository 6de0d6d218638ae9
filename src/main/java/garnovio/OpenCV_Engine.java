/*
 * Counts live, moving objects on circular plate images by running one of three stages over a list
 * of Tarea entries as a JavaFX Task, with run() and call() both dispatching on modo. The
 * preprocessing stage loads a stack of thresholded frames per plate and colours every pixel inside
 * the plate circle by its dark/bright history. It then prunes and grows the red candidates and
 * saves resultado_preprocesamiento.bmp. The processing stage reads that image for today and the
 * previous day and classifies red trajectories. It then walks the frames, skeletonising dark blobs
 * and deciding which are alive, fuses the histories into a ResHilo, and writes final.jpg and
 * conteoAutomatic.xml. In modoAvanzado each step ends with the worker waiting on lockObj while
 * nextPasoEjecucion and prevPasoEjecucion move the iterators and counters and notify it; buffers,
 * Mats, histories and poligono_interes are fields reused from plate to plate and released between
 * stages.
 */
package garnovio;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class OpenCV_Engine extends Task<List<ResHilo>> {

    /**
     * Static, so each constructor that receives a logger replaces it for every instance; catch
     * blocks log both here and to the class-named logger.
     */
    public static Logger logger;
    public static final boolean modoTraza = false;

    /**
     * Colours are packed 0xRRGGBB values with no alpha, matching what getRGB returns once
     * complementario is added; setRGB on a TYPE_INT_RGB image ignores the alpha byte, so they can
     * be written directly.
     */
    private static final int rojo = 0xFF0000; //Rojo completo
    private static final int verde = 0x00FF00; //verde completo
    private static final int azul = 0x0000FF; //azul completo
    private static final int blanco = 0xFFFFFF; //blanco completo
    private static final int negro = 0x000000; //negro completo
    private static final int gris = 0x808080; //gris completo
    /**
     * getRGB on these images reports alpha 0xFF, so red comes back as 0xFFFF0000, which is -65536
     * as an int; adding 0x01000000 (16777216) overflows the top byte to zero and gives 16711680,
     * exactly rojo.
     */
    private static final int complementario = 0x01000000; //se suma a getRGB para descartar el canal alfa

    //radioDilatacion
    private static int radioDilatacion = 40;

    //Resolución de la imagen
    private static final int height = 1944;
    /**
     * Frames are square, so code that mixes getHeight with getWidth, or builds Mats as width by
     * width, relies on the two being equal; the classification loops centre the plate circle at
     * 972 with radius 972, half of this size.
     */
    private static final int width = 1944;

    //Nivel para pasar a blanco y negro
    private static byte umbralBlack = 48-15;

    private static final int nivelmediominimo = 45;

    //Tamaño mínimo del elegans
    private static final int perimeter_min = 30;

    //Tamaño máximo del elegans
    private static final int perimeter_max = 1000;

    //Tamaño mínimo de los objetos considerados elegans dentro de la zona de interés
    private static final int area_min_inROI = 20;

    //Tamaño máximo de los objetos considerados elegans dentro de la zona de interés
    private static final int area_max_inROI = 240;

    /**
     * A skeleton candidate is kept only if its darkest interior skeleton pixel is below 20 and the
     * mean over those pixels is below 27 in the grey frame; otherwise it is painted into the
     * contamination image.
     */
    private static final int oscuridad_maxima = 20;
    private static final int oscuridad_media_maxima = 27;
    /**
     * Margin in pixels added on every side of a blob's bounding box to build the window registered
     * against the previous day's segmentation, clipped to 0 at the top and left and to the image
     * size at the far edges.
     */
    private static final int incSize = 76;

    //Distancia máxima de unión de dos clusters
    private static final int distMaximaEntreCentroides = 40;

    //Conexion DB
    Connection DB_Connection;

    //Modelo de operación
    private Operacion modo; //Pretratado, tratamiento o postratamiento

    //Lista de rutas con imagenes a tratar
    private List<Tarea> rutaImagenes;

    //Lista de rutas con imagenes anteriores a tratar
    private List<Tarea> rutaImagenesAnt;

    //Resultados
    private List<Integer> resultadoVivos;

    //Variables de progreso y control del hilo
    public volatile double porcentaje; //Porcentaje de progreso
    /**
     * Ejecucion while a step runs, Pausado while the step-mode worker waits, Terminado to end the
     * stage loops; the UI thread and the worker both read and write it.
     */
    public volatile Estado estado; //Estado de la ejecución
    /**
     * 0 in the preprocessing constructors, so every forward step moves to another task; 2 for
     * processing, giving steps 0 (trajectories), 1 (frames) and 2 (fusion and output).
     */
    private int pasosEjecucionMaximos; //Define el máximo de pasos cara a ejecución manual
    /**
     * Cleared by procesarImagen when the plate looks contaminated or Utils.Continuar reports
     * enough history, which stops procesarImagenes and makes nextPasoEjecucion leave step 1.
     */
    private boolean continuar = true;
    /**
     * Chooses step-by-step execution with waits on lockObj in the stage loops, and also turns on
     * building the JavaFX preview images.
     */
    public volatile boolean modoAvanzado; //Modo avanzado de visionado
    private volatile int pasoEjecucion; //paso actual de la ejecución
    /**
     * Zero-based frame index; frame files are numbered nImagen + 1, so index 0 reads the file
     * ending 000001.cmpr.
     */
    private volatile int nImagen; //imagen actual del paso 1 tratamiento de imagenes
    /**
     * Moved both by the worker's stage loop and by nextPasoEjecucion/prevPasoEjecucion from the UI
     * side before they notify; reset and the limitar methods replace it.
     */
    private ListIterator<Tarea> iterTareas = null;
    private ListIterator<Tarea> iterTareasAnt = null;

    /**
     * Volatile because the worker writes these previews and the UI thread reads them through the
     * getters.
     */
    private volatile Image imJavaOrig; //para la visualización
    private volatile Image imJavaResultado; //para la visualización
    private volatile String rutaImagenActual; //Ruta imagen actual para la visualización
    /**
     * Per-plate folder, concatenated directly with the camera prefix for frame names and with
     * File.separator for result files; its second-to-last character picks the camera.
     */
    public volatile String rutaRaiz; //ruta con imagenes actuales establecidad por el iterator
    public volatile String rutaRaizAnt; //ruta con imagenes anteriores establecidad por el iterator
    private Tarea tar; //Tarea 
    private Tarea tarAnt; //Tarea anterior
    /**
     * Monitor used only for the step-mode handshake: the worker waits on it after each step and
     * nextPasoEjecucion/prevPasoEjecucion notify it.
     */
    private final Object lockObj = new Object();

    /**
     * One row per frame holding the grey bytes read by ImagenC.leerImagen; the two preprocessing
     * constructors allocate it with nTotalImagenes rows at construction time.
     */
    private byte[][] vectorI; //Buffer donde guardar las imagenes
    /**
     * Parallel to vectorI: true where that frame's pixel was below the frame's dark threshold.
     */
    private boolean[][] vectorIb; //Buffer donde guardar las imagenes blanco y negro

    /**
     * Defaults to 30; clasificarTrayectorias sets 16 when no trajectory touches the region and 30
     * otherwise, which also changes how many frame rows the classification loops read.
     */
    public volatile int nTotalImagenes = 30; //número total de imagenes por cada placa

    //Buffers del tamaño del círculo de la placa
    private byte[] circuloI = new byte[2966132]; //Buffer interno donde leer la imagen y trabajar con ella        
    /**
     * Scratch mask with the same layout as circuloI; segmentation and trajectory code set bright
     * pixels to 0xFF while procesarImagen sets dark pixels to 0xFF, so its meaning depends on the
     * last writer.
     */
    private byte[] circuloImBW = new byte[2966132]; //Buffer interno donde realizar los cambios del preprocesado
    /**
     * Trajectories from clasificarTrayectorias with tipo 1 inside the region, 2 outside and 3
     * crossing the border; each entry is released and the list cleared before the next plate.
     */
    private List<Trayectoria> historico1 = new ArrayList<>(); //trayectorias
    /**
     * Region of interest that supplies the inside, wall and quadrant tests plus maskIn;
     * segmentar_imagenes rebuilds it only while isEmpty() is true, and clasificarTrayectorias
     * always rebuilds it.
     */
    public PoligonoInteres poligono_interes = new PoligonoInteres();
    
    /**
     * The plate is flagged when the larger of the area ratio and 0.4 × nBlobs / 4000 (used only
     * above 4000 blobs) exceeds 0.4; 5000 blobs give 0.5 and flag the plate even with a small area
     * ratio.
     */
    private static final double ratioMaxContaminacion = 0.4;
    private static final int nMaximoBlobs = 4000;

    /**
     * History length passed to Utils.Continuar and Utils.FusionaHistoricos; 15 when trajectories
     * show motion, 8 when not, set together with nTotalImagenes.
     */
    private volatile int minimaHistoria = 15;

    private int numCeVivos = 0;
    /**
     * Set from clasificarTrayectorias' return value and read by procesarImagen when deciding to
     * stop; that method's own local of the same name shadows it.
     */
    private boolean hay_movimiento = true;
    /**
     * Passed to Utils.FusionaHistoricos; procesarImagen sets it true each frame and false when the
     * plate is judged contaminated or motionless without live candidates.
     */
    private boolean filtrar_fusion = true;
    /**
     * Results appended per plate by first-day preprocessing and by processing; call() returns this
     * list.
     */
    private List<ResHilo> hiloResultados = new LinkedList<ResHilo>(); //Lista de resultados por placa
    /**
     * Live candidates of the current frame only: filled in procesarImagen, fed to
     * Utils.ActualizaHistorico, then released and cleared at the end of that frame.
     */
    private List<Celegans> CelegansVivos = new ArrayList<>(); //Lista para guardar los elegans formados por las skeletons
    /**
     * Today's and the previous day's segmentation as BGR Mats, plus the trajectory drawing; loaded
     * by clasificarTrayectorias and released during result output.
     */
    private Mat imRes_filtrado = null;
    private Mat imRes_filtrado_ant = null;
    private Mat TrayectoriesResultImg = null;

    /**
     * Clusters of live candidates across frames, matched by centroid distance up to
     * distMaximaEntreCentroides.
     */
    private List<Trayectoria> historico2 = new ArrayList<>(); //clusteres
    /**
     * Set by catch blocks; the stage carries on after it is set rather than stopping.
     */
    public boolean error = false; //true si ocurre algún error no esperado, false si no

    //Variables usadas para la segmentación de imagenes
    private Mat imgContaminacion = null;
    /**
     * imBW_Mat and img_Mat are passed back to ImageConverter.toMat as targets, holding the latest
     * binary mask and grey frame.
     */
    private Mat imBW_Mat = null;
    private Mat img_Mat = null;
    /**
     * Step-mode preview canvases, created on the first analysed frame and released in step 2.
     */
    private Mat imgCelegans = null;
    private Mat imgBGR_Mat = null;
    /**
     * Single Scalar reused for every draw; each call site overwrites all three channels, in OpenCV
     * BGR order, before drawing, so (0,0,255) is red.
     */
    private Scalar colorNew = null;

    /**
     * Preprocessing engine: starts paused at the first task and allocates two nTotalImagenes ×
     * 2966132 buffers up front, one of bytes and one of booleans.
     */
    public OpenCV_Engine(String name, List<Tarea> rutaImagenes,
            Connection DB_Connection, Logger logger) {

        //Modelo escogido        
        this.rutaImagenes = rutaImagenes;
        this.modo = Operacion.Preprocesar;
        this.porcentaje = 0;
        this.estado = Estado.Pausado;
        this.modoAvanzado = false;
        this.pasoEjecucion = 0;
        this.nImagen = 0;
        this.iterTareas = rutaImagenes.listIterator();
        this.rutaImagenActual = "";
        this.colorNew = new Scalar(0, 0, 0);
        vectorI = new byte[nTotalImagenes][2966132];
        vectorIb = new boolean[nTotalImagenes][2966132];
        this.pasosEjecucionMaximos = 0;
        this.DB_Connection = DB_Connection;
        OpenCV_Engine.logger = logger;
    }

    /**
     * Same preprocessing defaults without an iterator, database connection or logger; reset()
     * builds the iterators once the task lists have been set.
     */
    public OpenCV_Engine() {

        //Modelo escogido        
        this.rutaImagenes = rutaImagenes;
        this.modo = Operacion.Preprocesar;
        this.porcentaje = 0;
        this.estado = Estado.Pausado;
        this.modoAvanzado = false;
        this.pasoEjecucion = 0;
        this.nImagen = 0;
        this.rutaImagenActual = "";
        this.colorNew = new Scalar(0, 0, 0);
        vectorI = new byte[nTotalImagenes][2966132];
        vectorIb = new boolean[nTotalImagenes][2966132];
        this.pasosEjecucionMaximos = 0;
    }

    /**
     * Processing engine: today's and the previous day's lists are walked by two iterators that
     * advance together, so entry k of each list is treated as the same plate on consecutive days;
     * processing reads frames directly, so no frame stack is allocated.
     */
    public OpenCV_Engine(String name, List<Tarea> rutaImagenes,
            List<Tarea> rutaImagenesAnt, Connection DB_Connection, Logger logger) {

        this.rutaImagenes = rutaImagenes;
        this.rutaImagenesAnt = rutaImagenesAnt;
        this.modo = Operacion.Procesar;
        this.porcentaje = 0;
        this.estado = Estado.Pausado;
        this.modoAvanzado = false;
        this.pasoEjecucion = 0;
        this.nImagen = 0;
        this.iterTareas = rutaImagenes.listIterator();
        this.iterTareasAnt = rutaImagenesAnt.listIterator();
        this.rutaImagenActual = "";
        this.colorNew = new Scalar(0, 0, 0);
        this.pasosEjecucionMaximos = 2;
        this.DB_Connection = DB_Connection;
        OpenCV_Engine.logger = logger;
    }

    /**
     * Loads frames 1..nTotalImagenes of one plate into vectorI and vectorIb, returning true when
     * at least one file exists. With frames 1 and 2 missing and 3 present, copiar is set at index
     * 0, row 1 copies row 0, and reading index 2 overwrites rows 0 and 1 with frame 3.
     */
    public boolean segmentar_imagenes(String camara) {

        //Inicializacion de la variable con la ruta de la imagen
        rutaImagenActual = "";
        boolean copiar = false;
        boolean imgExist = false;

        System.out.println("Preprocessing V7: " + rutaRaiz);

        for (int ii = 0; ii < nTotalImagenes; ii++) {

            nImagen = ii;
            // Index 6 with camera RASP01_ gives rutaRaiz + "RASP01_000007.cmpr".
            rutaImagenActual = rutaRaiz + camara
                    + String.format("%06d", ii + 1) + ".cmpr";

            //busca la ruta donde se encuentran las imagenes
            File archivoImagen = new File(rutaImagenActual);

            //en caso de que exista existe
            if (archivoImagen.exists()) {
                imgExist = true;
                //Leer bufferI1 con el circuloI de la imagen
                circuloI = ImagenC.leerImagen(rutaImagenActual, circuloI);

                // The threshold follows the frame's histogram peak, so darker or brighter
                // exposures keep the same offset below the peak, 15 with the default umbralBlack.
                byte peak = Utils.getHistogramPeak(circuloI);
                int error_umbral = 48 - peak;

                // Built once per plate from the first existing frame, using a mask where pixels at
                // or above the threshold are 0xFF.
                if (poligono_interes.isEmpty()) {
                    for (int j = 0; j < circuloI.length; j++) {
                        if ((0xFF & circuloI[j]) >= umbralBlack - error_umbral) {
                            circuloImBW[j] = (byte) 0xFF;
                        } else {
                            circuloImBW[j] = (byte) 0x00;
                        }
                    }
                    BufferedImage imBW_BufferedImage = ImagenC.descomprimirGray(circuloImBW, width, height);
                    imBW_Mat = ImageConverter.toMat(imBW_BufferedImage, imBW_Mat);
                    poligono_interes.CalcularFrom(imBW_Mat);
                }

                //guarda la imagen y marca como negros los píxeles con valor menor al umbral
                for (int j = 0; j < circuloI.length; j++) {
                    // Copies the frame because circuloI is overwritten by the next read; true in
                    // vectorIb marks a dark pixel.
                    vectorI[nImagen][j] = circuloI[j];
                    vectorIb[nImagen][j] = (0xFF & circuloI[j]) < umbralBlack - error_umbral;
                }

                //rellena las imagenes iniciales que faltaban con la primera imagen existente
                if (copiar) {
                    // Back-fills rows 0..nImagen-1 once, after which copiar is cleared so later
                    // frames are not copied back.
                    for (int zz = 0; zz < nImagen; zz++) {
                        for (int jj = 0; jj < vectorI[nImagen].length; jj++) {
                            vectorI[zz][jj] = vectorI[nImagen][jj];
                            vectorIb[zz][jj] = vectorIb[nImagen][jj];
                        }

                    }
                    copiar = false;
                }
            } else {
                // A missing frame after the first repeats the previous row, so it lengthens the
                // current run without adding a transition.
                if (nImagen > 0) {
                    for (int jj = 0; jj < vectorI[nImagen].length; jj++) {
                        vectorI[nImagen][jj] = vectorI[nImagen - 1][jj];
                        vectorIb[nImagen][jj] = vectorIb[nImagen - 1][jj];
                    }
                } else {
                    // A missing first frame leaves the rows as they are until the first existing
                    // frame back-fills them.
                    copiar = true;
                }
            }
        }

        return imgExist;
    }

    /**
     * Colours each pixel of the inscribed circle from its history over nTotalImagenes frames:
     * never dark is white; always dark is green inside the region, black when the grey range is
     * under 10 and blue otherwise; a short dark period is red; anything else blue. Pixels outside
     * the circle are 0, and the image is saved as resultado_preprocesamiento_inicial.bmp and
     * returned for filtrar.
     */
    public BufferedImage clasificarPixeles() throws IOException {

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] imagePixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        //Recorrido del círculo de la placa
        int x0 = 972;
        int y0 = 972;
        int r = 972;
        // r2 = 972² = 944784.
        int r2 = (int) Math.pow(r, 2);

        int t_image = 0;

        int NUM = y0 - r;
        if (NUM < 0) {
            NUM = 0;
        }
        // i1 is the next flat output index still to be zero-filled; it starts at 0 because y0 - r
        // is 0.
        int i1 = NUM * width;
        // Holds the row in x and the column in y, the convention every region test in this class
        // receives.
        Point pixel = new Point();

        for (int j = 0; j < height; j++) {
            //line = j
            pixel.x = j;
            // sqrt(r² - (r - j)²) is the half-chord of row j and the span is 2*cx pixels wide; row
            // 0 gives an empty span, row 972 gives xs = 0 and a 1944-pixel span.
            int xs = (int) Math.floor(x0 - Math.abs(Math.sqrt(r2 - Math.pow(r - j, 2))));
            int cx = (int) Math.floor(Math.abs(Math.sqrt(r2 - Math.pow(r - j, 2))));

            // NUM is the flat index of the row start, N1 the next row start, XN and Xc the span's
            // flat bounds.
            NUM = j * width;
            int N1 = NUM + width;
            int XN = NUM + xs;
            int Xc = XN + 2 * cx;

            int i;
            // Zero-fills the gap from where the previous row's fill stopped up to the span start.
            for (i = i1; i < XN; i++) {
                imagePixels[i] = 0;
            }

            // Span pixels are written from flat index XN - 1, one left of XN, through Xc - 2, and
            // col = xs - 1 + i.
            i1 = XN - 1;
            for (i = 0; i < (Xc - XN); i++) {
                //y=x-line
                int col = i1 + i - NUM;
                pixel.y = col;
                int num_blacks = 0;
                // t_image advances once per span pixel, so the frame rows are consumed in this
                // scan's row-by-row order; any change to the span arithmetic shifts every later
                // pixel.
                boolean valAnt = vectorIb[0][t_image];
                int maximoVal = 0;
                int minimoVal = 255;

                // Run-length scan of the dark/bright history: serie counts the current run and is
                // closed into seriesBlacks (dark runs) or seriesWhites when the value flips.
                List<Integer> seriesBlacks = new ArrayList<>();
                List<Integer> seriesWhites = new ArrayList<>();
                int longitudMaxBlacks = 0;
                int longitudMaxWhites = 0;
                int serie = 0;

                // The same pass tracks the grey minimum and maximum over all frames and the number
                // of dark frames.
                for (int ii = 0; ii < nTotalImagenes; ii++) {
                    if (vectorIb[ii][t_image] != valAnt) {
                        if (valAnt) {
                            seriesBlacks.add(serie);

                            if (serie > longitudMaxBlacks) {
                                longitudMaxBlacks = serie;
                            }
                        } else {
                            seriesWhites.add(serie);

                            if (serie > longitudMaxWhites) {
                                longitudMaxWhites = serie;
                            }
                        }
                        serie = 1;
                        valAnt = vectorIb[ii][t_image];
                    } else {
                        serie++;
                    }
                    if ((0xFF & vectorI[ii][t_image]) > maximoVal) {
                        maximoVal = (0xFF & vectorI[ii][t_image]);
                    }
                    if ((0xFF & vectorI[ii][t_image]) < minimoVal) {
                        minimoVal = (0xFF & vectorI[ii][t_image]);
                    }
                    if (vectorIb[ii][t_image]) {
                        num_blacks++;
                    }
                }
                // Closes the last run, which the loop itself never closes.
                if (valAnt) {
                    seriesBlacks.add(serie);

                    if (serie > longitudMaxBlacks) {
                        longitudMaxBlacks = serie;
                    }
                } else {
                    seriesWhites.add(serie);

                    if (serie > longitudMaxWhites) {
                        longitudMaxWhites = serie;
                    }
                }
                int rangoDinamico = maximoVal - minimoVal;
                // chi is the number of transitions. With 30 frames of 10 bright, 5 dark, 15 bright
                // the runs are 10, 5, 15, chi = 2, longest dark 5 and longest bright 15, so with a
                // grey range above 14 the pixel is red.
                int chi = seriesBlacks.size() + seriesWhites.size() - 1;

                //Clasificar el tipo de pixel
                if (num_blacks
                        == 0) {
                    //Blanco completo
                    imagePixels[i1 + i] = blanco;
                } else if (num_blacks
                        == nTotalImagenes) {
                    //verde, dentro de la zona de intereses
                    if (poligono_interes.pixelIn(pixel)) {
                        // Always-dark pixels inside the region are green, which filtrar's flood
                        // fill may later turn red.
                        imagePixels[i1 + i] = verde;
                    } //negro si apenas varía la intensidad, azul en otro caso
                    else if (rangoDinamico
                            < 10) {
                        // Always-dark pixels outside the region with grey range under 10 are
                        // black; filtrar's wall-zone fill can take them.
                        imagePixels[i1 + i] = negro;
                    } else {
                        imagePixels[i1 + i] = azul;
                    }
                } //- Posible elegans, caracterizado por el numero de transiciones y el hecho de las transiciones son largas menos de 3 saltos y la diferencia de intensidad es alta
                else if (chi < 3 && longitudMaxBlacks >= 3 && longitudMaxWhites > 5 && rangoDinamico > 14) {
                    //rojo
                    imagePixels[i1 + i] = rojo;
                } else {
                    // Everything else, including pixels with many transitions or short dark runs,
                    // is blue.
                    imagePixels[i1 + i] = azul;
                }

                t_image++;
            }

            // Moves i1 to Xc - 1, so the trailing fill starts on the last span pixel and runs to
            // the row end.
            i1 = i1 + Xc - XN;

            for (i = i1; i < N1; i++) {
                imagePixels[i] = 0;
            }
            // The next row's leading fill starts at this row's last pixel.
            i1 = N1 - 1;

        }

        // The JavaFX preview is built only in step mode.
        if (modoAvanzado) {
            imJavaOrig = SwingFXUtils.toFXImage(image, null); //Pasa la imagen a un formato para la interfaz javafx        
        }
        ImagenC.guardarImagen(image, rutaRaiz + File.separator + "resultado_preprocesamiento_inicial.bmp");

        return image; //devuelve la imagen clasificada
    }

    /**
     * Repeats clasificarPixeles' scan but splits pixels by poligono_interes.getQ: pixels in a
     * quadrant that are always dark or red candidates get the quadrant colour and are counted in
     * cont_q, other quadrant pixels are grey, and negative quadrants are black. The index from the
     * four counts goes to qi.xml and the image to resultado_cuadrantes.bmp.
     */
    public BufferedImage contar_cuadrantes() throws IOException {

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] imagePixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        //Recorrido del círculo de la placa

        long[] cont_q = new long[]{0, 0, 0, 0};
        // cont_q_T counts every pixel each quadrant owns and is used only for the printed area
        // check.
        long[] cont_q_T = new long[]{0, 0, 0, 0};

        int x0 = 972;
        int y0 = 972;
        int r = 972;
        int r2 = (int) Math.pow(r, 2);

        int t_image = 0;

        int NUM = y0 - r;
        if (NUM < 0) {
            NUM = 0;
        }
        int i1 = NUM * width;
        Point pixel = new Point();

        for (int j = 0; j < height; j++) {
            //line = j
            pixel.x = j;
            int xs = (int) Math.floor(x0 - Math.abs(Math.sqrt(r2 - Math.pow(r - j, 2))));
            int cx = (int) Math.floor(Math.abs(Math.sqrt(r2 - Math.pow(r - j, 2))));

            NUM = j * width;
            int N1 = NUM + width;
            int XN = NUM + xs;
            int Xc = XN + 2 * cx;
            int i;
            for (i = i1; i < XN; i++) {
                imagePixels[i] = 0;
            }

            i1 = XN - 1;
            for (i = 0; i < (Xc - XN); i++) {
                //y=x-line
                int col = i1 + i - NUM;
                pixel.y = col;
                int num_blacks = 0;
                boolean valAnt = vectorIb[0][t_image];
                int maximoVal = 0;
                int minimoVal = 255;

                List<Integer> seriesBlacks = new ArrayList<>();
                List<Integer> seriesWhites = new ArrayList<>();
                int longitudMaxBlacks = 0;
                int longitudMaxWhites = 0;
                int serie = 0;

                for (int ii = 0; ii < nTotalImagenes; ii++) {
                    if (vectorIb[ii][t_image] != valAnt) {
                        if (valAnt) {
                            seriesBlacks.add(serie);

                            if (serie > longitudMaxBlacks) {
                                longitudMaxBlacks = serie;
                            }
                        } else {
                            seriesWhites.add(serie);

                            if (serie > longitudMaxWhites) {
                                longitudMaxWhites = serie;
                            }
                        }
                        serie = 1;
                        valAnt = vectorIb[ii][t_image];
                    } else {
                        serie++;
                    }
                    if ((0xFF & vectorI[ii][t_image]) > maximoVal) {
                        maximoVal = (0xFF & vectorI[ii][t_image]);
                    }
                    if ((0xFF & vectorI[ii][t_image]) < minimoVal) {
                        minimoVal = (0xFF & vectorI[ii][t_image]);
                    }
                    if (vectorIb[ii][t_image]) {
                        num_blacks++;
                    }
                }
                if (valAnt) {
                    seriesBlacks.add(serie);

                    if (serie > longitudMaxBlacks) {
                        longitudMaxBlacks = serie;
                    }
                } else {
                    seriesWhites.add(serie);

                    if (serie > longitudMaxWhites) {
                        longitudMaxWhites = serie;
                    }
                }
                int rangoDinamico = maximoVal - minimoVal;
                int chi = seriesBlacks.size() + seriesWhites.size() - 1;

                //Clasificar el tipo de pixel
                int cuadrante = poligono_interes.getQ(pixel);

                // A negative quadrant marks a pixel outside every quadrant.
                if (cuadrante >= 0) {
                    cont_q_T[cuadrante] += 1;
                    if (num_blacks == 0) {
                        imagePixels[i1 + i] = gris;
                    } else if (num_blacks == nTotalImagenes) {

                        // Quadrant colours: 0 green, 1 red, 2 blue, 3 white.
                        switch (cuadrante) {
                            case 0:
                                imagePixels[i1 + i] = verde;
                                cont_q[cuadrante] += 1;
                                break;
                            case 1:
                                imagePixels[i1 + i] = rojo;
                                cont_q[cuadrante] += 1;
                                break;
                            case 2:
                                imagePixels[i1 + i] = azul;
                                cont_q[cuadrante] += 1;
                                break;
                            case 3:
                                imagePixels[i1 + i] = blanco;
                                cont_q[cuadrante] += 1;
                                break;
                            default:
                                imagePixels[i1 + i] = 0;
                                break;
                        }
                    } //- Posible elegans, caracterizado por el numero de transiciones y el hecho de las transiciones son largas menos de 3 saltos y la diferencia de intensidad es alta
                    else if (chi < 3 && longitudMaxBlacks >= 3 && longitudMaxWhites > 5 && rangoDinamico > 14) {
                        switch (cuadrante) {
                            case 0:
                                imagePixels[i1 + i] = verde;
                                cont_q[cuadrante] += 1;
                                break;
                            case 1:
                                imagePixels[i1 + i] = rojo;
                                cont_q[cuadrante] += 1;
                                break;
                            case 2:
                                imagePixels[i1 + i] = azul;
                                cont_q[cuadrante] += 1;
                                break;
                            case 3:
                                imagePixels[i1 + i] = blanco;
                                cont_q[cuadrante] += 1;
                                break;
                            default:
                                imagePixels[i1 + i] = 0;
                                break;
                        }
                    } else {
                        imagePixels[i1 + i] = gris;

                    }
                } else {
                    imagePixels[i1 + i] = negro;
                }
                t_image++;
            }

            i1 = i1 + Xc - XN;

            for (i = i1; i < N1; i++) {
                imagePixels[i] = 0;
            }
            i1 = N1 - 1;

        }

        if (modoAvanzado) {
            imJavaOrig = SwingFXUtils.toFXImage(image, null); //Pasa la imagen a un formato para la interfaz javafx        
        }

        double total_cont_q = 0;
        for (long a : cont_q) {
            total_cont_q += a;
        }

        // indice = (q0 + q3 - q1 - q2) / sum, between -1 and 1; counts 100, 50, 50, 100 give (200
        // - 100) / 300 = 0.333. With no counted pixels the division is 0 / 0.0 and yields NaN.
        double indice = (cont_q[0] + cont_q[3] - cont_q[1] - cont_q[2]) / total_cont_q;
        double total_q = 0;
        for (int c = 0; c < 4; c++) {
            System.out.printf("contadores %d: %f %f\n", c, (double) cont_q[c], (double) cont_q_T[c]);
            total_q += cont_q_T[c];
        }
        System.out.printf("area Total: %f - %f\n", poligono_interes.area, total_q);
        System.out.printf("---------------->indice: %f\n", indice);
        // An existing qi.xml is removed first, so the existence check that follows passes and a
        // new file is written.
        File tmpFile = new File(rutaRaiz + File.separator + "qi.xml");
        if (tmpFile.exists()) {
            tmpFile.delete();
        }
        String xmlFilePath = rutaRaiz + File.separator + "qi.xml";
        File fp = new File(xmlFilePath);
        if (!fp.exists()) {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                // building the root element zone
                Element root = document.createElement("quimiotaxis");
                document.appendChild(root);
                //Guardar el indice
                Element index = document.createElement("index");
                root.appendChild(index);
                // Output is <quimiotaxis><index>value</index></quimiotaxis>, the double formatted
                // by String.valueOf.
                index.setTextContent(String.valueOf(indice));

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                try {
                    Transformer transformer = transformerFactory.newTransformer();
                    DOMSource domSource = new DOMSource(document);
                    StreamResult streamResult = new StreamResult(fp);
                    try {
                        transformer.transform(domSource, streamResult);
                    } catch (TransformerException ex) {
                        Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                        logger.log(Level.SEVERE, null, ex);
                    }
                } catch (TransformerConfigurationException ex) {
                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                    logger.log(Level.SEVERE, null, ex);
                }
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                logger.log(Level.SEVERE, null, ex);
            }
        }
        ImagenC.guardarImagen(image, rutaRaiz + File.separator + "resultado_cuadrantes.bmp");

        return image; //devuelve la imagen clasificada
    }

    /**
     * Cleans the classified image in place, then grows red areas. Pass 1 turns red pixels touching
     * white or black in the 8-neighbourhood blue; pass 2 turns red pixels with no red neighbour
     * blue, and wall pixels with at most two red neighbours too; pass 3 flood-fills from the
     * remaining red pixels into green and nearby blue pixels inside the region and into black or
     * blue in the wall zone, saving resultado_preprocesamiento.bmp.
     */
    public void filtrar(BufferedImage image) throws IOException {
        Point pixel = new Point();
        // Pass 1 reads image and writes image_new; pass 2 reads image_new and writes back into
        // image, so each pass sees the complete result of the one before.
        BufferedImage image_new = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        //Los rojos con algún vecino blanco o negro pasan a azul
        for (int x = 1; x < image.getHeight() - 1; x++) {
            for (int y = 1; y < image.getWidth() - 1; y++) {
                // In the first two passes x is the BufferedImage column and y the row; the
                // one-pixel border is skipped so every neighbour index stays inside the image.
                if ((image.getRGB(x, y) + complementario) == rojo) {
                    if ((image.getRGB(x - 1, y - 1) + complementario) == blanco || (image.getRGB(x - 1, y - 1) + complementario) == negro
                            || (image.getRGB(x - 1, y) + complementario) == blanco || (image.getRGB(x - 1, y) + complementario) == negro
                            || (image.getRGB(x - 1, y + 1) + complementario) == blanco || (image.getRGB(x - 1, y + 1) + complementario) == negro
                            || (image.getRGB(x, y - 1) + complementario) == blanco || (image.getRGB(x, y - 1) + complementario) == negro
                            || (image.getRGB(x, y + 1) + complementario) == blanco || (image.getRGB(x, y + 1) + complementario) == negro
                            || (image.getRGB(x + 1, y - 1) + complementario) == blanco || (image.getRGB(x + 1, y - 1) + complementario) == negro
                            || (image.getRGB(x + 1, y) + complementario) == blanco || (image.getRGB(x + 1, y) + complementario) == negro
                            || (image.getRGB(x + 1, y + 1) + complementario) == blanco || (image.getRGB(x + 1, y + 1) + complementario) == negro) {
                        image_new.setRGB(x, y, azul);
                    } else {
                        image_new.setRGB(x, y, (image.getRGB(x, y) + complementario));
                    }
                } else {
                    image_new.setRGB(x, y, (image.getRGB(x, y) + complementario));
                }

            }
        }
        //Elimina los rojos aislados
        for (int x = 1; x < image_new.getHeight() - 1; x++) {
            // pixel.y gets the column and pixel.x the row, keeping the region tests' row-in-x
            // convention.
            pixel.y = x;
            for (int y = 1; y < image_new.getWidth() - 1; y++) {
                if ((image_new.getRGB(x, y) + complementario) == rojo) {
                    pixel.x = y;
                    int vecinos_rojos = 0;
                    if ((image_new.getRGB(x - 1, y - 1) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    if ((image_new.getRGB(x - 1, y) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    if ((image_new.getRGB(x - 1, y + 1) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    if ((image_new.getRGB(x, y - 1) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    if ((image_new.getRGB(x, y + 1) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    if ((image_new.getRGB(x + 1, y - 1) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    if ((image_new.getRGB(x + 1, y) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    if ((image_new.getRGB(x + 1, y + 1) + complementario) == rojo) {
                        vecinos_rojos++;
                    }
                    // A red pixel with zero red neighbours becomes blue in image_new before the
                    // write-back, so it ends blue in image in every zone.
                    if (vecinos_rojos == 0) {
                        image_new.setRGB(x, y, azul);
                    }
                    // Wall pixels are pruned harder: one with 2 red neighbours is removed, one
                    // with 3 stays red.
                    if (((vecinos_rojos == 0) && (poligono_interes.pixelIn(pixel)))
                            || ((vecinos_rojos <= 2) && (poligono_interes.pixelInParedes(pixel)))) {
                        image.setRGB(x, y, azul);
                    } else {
                        image.setRGB(x, y, (image_new.getRGB(x, y) + complementario));
                    }

                } else {
                    image.setRGB(x, y, (image_new.getRGB(x, y) + complementario));
                }

            }
        }
        // coordinateList is the work queue; coordinateList_ini keeps every red pixel left after
        // pruning as the reference set for distance limits.
        ArrayList<Point> coordinateList = new ArrayList<>();
        ArrayList<Point> coordinateList_ini = new ArrayList<>();
        // Indexed with the same x, y as getRGB, using width × height, which works because the
        // image is square; true marks a pixel the fill may still recolour.
        boolean[][] pixelesNoTratados = new boolean[width][height];

        //Los píxeles rojos son las semillas del relleno; el resto del interior queda pendiente de tratar
        for (int xx = 0; xx < image.getHeight(); xx++) {
            pixel.y = xx;
            for (int yy = 0; yy < image.getWidth(); yy++) {
                pixel.x = yy;
                // Border pixels are marked treated so the fill, which reads x ± 1 and y ± 1, never
                // steps outside the image.
                if ((xx == 0) || (xx == image.getHeight() - 1) || (yy == 0) || (yy == image.getWidth() - 1)) {
                    pixelesNoTratados[xx][yy] = false;

                } else if ((image.getRGB(xx, yy) + complementario) == rojo) {
                    // Only red pixels inside the region or walls seed the fill, but every red
                    // pixel counts toward distances.
                    if (poligono_interes.pixelIn(pixel)) {
                        coordinateList.add(new Point(xx, yy));
                    } else if (poligono_interes.pixelInParedes(pixel)) {
                        coordinateList.add(new Point(xx, yy));
                    }
                    coordinateList_ini.add(new Point(xx, yy));
                    pixelesNoTratados[xx][yy] = false;
                } else {
                    pixelesNoTratados[xx][yy] = true;
                }
                // Copies image into image_new; the fill below reads and writes image only.
                image_new.setRGB(xx, yy, image.getRGB(xx, yy) + complementario);
            }
        }

        //Realizar el algoritmo de flood fill sobre los 8 vecinos
        while (coordinateList.size() > 0) {
            // Taking from the front gives breadth-first order; each recoloured neighbour is marked
            // treated before being queued, so no pixel enters twice.
            int x = coordinateList.get(0).x;
            int y = coordinateList.get(0).y;
            pixel.y = x;
            pixel.x = y;
            coordinateList.remove(0);
            // Pixels outside both the region and the wall zone are dequeued without spreading.
            if (poligono_interes.pixelIn(pixel)) {
                // The distance is measured once for the popped pixel, not per neighbour; green
                // neighbours always join, blue ones only while that distance is under
                // radioDilatacion * 3.
                double minDist = Utils.getMinDist(x, y, coordinateList_ini);
                if ((pixelesNoTratados[x - 1][y - 1])
                        && ((image.getRGB(x - 1, y - 1) + complementario) == verde
                        || (((image.getRGB(x - 1, y - 1) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x - 1, y - 1, rojo);
                    pixelesNoTratados[x - 1][y - 1] = false;
                    coordinateList.add(new Point(x - 1, y - 1));
                }
                if ((pixelesNoTratados[x - 1][y])
                        && ((image.getRGB(x - 1, y) + complementario) == verde
                        || (((image.getRGB(x - 1, y) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x - 1, y, rojo);
                    pixelesNoTratados[x - 1][y] = false;
                    coordinateList.add(new Point(x - 1, y));
                }
                if ((pixelesNoTratados[x - 1][y + 1])
                        && ((image.getRGB(x - 1, y + 1) + complementario) == verde
                        || (((image.getRGB(x - 1, y + 1) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x - 1, y + 1, rojo);
                    pixelesNoTratados[x - 1][y + 1] = false;
                    coordinateList.add(new Point(x - 1, y + 1));
                }
                if ((pixelesNoTratados[x][y - 1])
                        && ((image.getRGB(x, y - 1) + complementario) == verde
                        || (((image.getRGB(x, y - 1) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x, y - 1, rojo);
                    pixelesNoTratados[x][y - 1] = false;
                    coordinateList.add(new Point(x, y - 1));
                }
                if ((pixelesNoTratados[x][y + 1])
                        && ((image.getRGB(x, y + 1) + complementario) == verde
                        || (((image.getRGB(x, y + 1) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x, y + 1, rojo);
                    pixelesNoTratados[x][y + 1] = false;
                    coordinateList.add(new Point(x, y + 1));
                }
                if ((pixelesNoTratados[x + 1][y - 1])
                        && ((image.getRGB(x + 1, y - 1) + complementario) == verde
                        || (((image.getRGB(x + 1, y - 1) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x + 1, y - 1, rojo);
                    pixelesNoTratados[x + 1][y - 1] = false;
                    coordinateList.add(new Point(x + 1, y - 1));
                }
                if ((pixelesNoTratados[x + 1][y])
                        && ((image.getRGB(x + 1, y) + complementario) == verde
                        || (((image.getRGB(x + 1, y) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x + 1, y, rojo);
                    pixelesNoTratados[x + 1][y] = false;
                    coordinateList.add(new Point(x + 1, y));
                }
                if ((pixelesNoTratados[x + 1][y + 1])
                        && ((image.getRGB(x + 1, y + 1) + complementario) == verde
                        || (((image.getRGB(x + 1, y + 1) + complementario) == azul) && (minDist < radioDilatacion * 3)))) {
                    image.setRGB(x + 1, y + 1, rojo);
                    pixelesNoTratados[x + 1][y + 1] = false;
                    coordinateList.add(new Point(x + 1, y + 1));
                }
            } else if (poligono_interes.pixelInParedes(pixel)) {

                // In the wall zone nothing grows unless the popped pixel is within radioDilatacion
                // of an original red pixel; then black or blue neighbours join.
                double minDist = Utils.getMinDist(x, y, coordinateList_ini);
                if (minDist < radioDilatacion) {
                    if ((pixelesNoTratados[x - 1][y - 1])
                            && (((image.getRGB(x - 1, y - 1) + complementario) == negro)
                            || ((image.getRGB(x - 1, y - 1) + complementario) == azul))) {
                        image.setRGB(x - 1, y - 1, rojo);
                        pixelesNoTratados[x - 1][y - 1] = false;
                        coordinateList.add(new Point(x - 1, y - 1));
                    }
                    if ((pixelesNoTratados[x - 1][y])
                            && (((image.getRGB(x - 1, y) + complementario) == negro)
                            || ((image.getRGB(x - 1, y) + complementario) == azul))) {
                        image.setRGB(x - 1, y, rojo);
                        pixelesNoTratados[x - 1][y] = false;
                        coordinateList.add(new Point(x - 1, y));
                    }
                    if ((pixelesNoTratados[x - 1][y + 1])
                            && (((image.getRGB(x - 1, y + 1) + complementario) == negro)
                            || ((image.getRGB(x - 1, y + 1) + complementario) == azul))) {
                        image.setRGB(x - 1, y + 1, rojo);
                        pixelesNoTratados[x - 1][y + 1] = false;
                        coordinateList.add(new Point(x - 1, y + 1));
                    }
                    if ((pixelesNoTratados[x][y - 1])
                            && (((image.getRGB(x, y - 1) + complementario) == negro)
                            || ((image.getRGB(x, y - 1) + complementario) == azul))) {
                        image.setRGB(x, y - 1, rojo);
                        pixelesNoTratados[x][y - 1] = false;
                        coordinateList.add(new Point(x, y - 1));
                    }
                    if ((pixelesNoTratados[x][y + 1])
                            && (((image.getRGB(x, y + 1) + complementario) == negro)
                            || ((image.getRGB(x, y + 1) + complementario) == azul))) {
                        image.setRGB(x, y + 1, rojo);
                        pixelesNoTratados[x][y + 1] = false;
                        coordinateList.add(new Point(x, y + 1));
                    }
                    if ((pixelesNoTratados[x + 1][y - 1])
                            && (((image.getRGB(x + 1, y - 1) + complementario) == negro)
                            || ((image.getRGB(x + 1, y - 1) + complementario) == azul))) {
                        image.setRGB(x + 1, y - 1, rojo);
                        pixelesNoTratados[x + 1][y - 1] = false;
                        coordinateList.add(new Point(x + 1, y - 1));
                    }
                    if ((pixelesNoTratados[x + 1][y])
                            && (((image.getRGB(x + 1, y) + complementario) == negro)
                            || ((image.getRGB(x + 1, y) + complementario) == azul))) {
                        image.setRGB(x + 1, y, rojo);
                        pixelesNoTratados[x + 1][y] = false;
                        coordinateList.add(new Point(x + 1, y));
                    }
                    if ((pixelesNoTratados[x + 1][y + 1])
                            && (((image.getRGB(x + 1, y + 1) + complementario) == negro)
                            || ((image.getRGB(x + 1, y + 1) + complementario) == azul))) {
                        image.setRGB(x + 1, y + 1, rojo);
                        pixelesNoTratados[x + 1][y + 1] = false;
                        coordinateList.add(new Point(x + 1, y + 1));
                    }
                }
            }

        }

        if (modoAvanzado) {
            imJavaResultado = SwingFXUtils.toFXImage(image, null); //Pasa la imagen a un formato para la interfaz javafx        
        }

        ImagenC.guardarImagen(image, rutaRaiz + File.separator + "resultado_preprocesamiento.bmp");

        // Releases the region's OpenCV data once this plate's preprocessing is done.
        poligono_interes.release();
    }

    /**
     * Loads the preprocessing result, and after the first day the previous day's too, rebuilds the
     * region from the first frame with bright pixels, and turns red areas into trajectories
     * classified as inside, outside or border. Returns true when any inside or border trajectory
     * exists and sets nTotalImagenes and minimaHistoria for the frame pass; on the first day it
     * also appends a ResHilo of trajectory displacement and dispersion.
     */
    public boolean clasificarTrayectorias(String camara, boolean esPrimerDia) throws IOException {

        System.out.println("Processing V7: " + rutaRaiz);

        // Local flag shadowing the field; only the return value reaches it.
        boolean hay_movimiento = false;
        if (!esPrimerDia) {
            //A partir del día 2 se usa la imagen de segmentación del día anterior, con el nombre "resultado_preprocesamiento.bmp"            
            File tmpAntFile = new File(rutaRaizAnt + File.separator + "resultado_filtrado_nuevo_Java.bmp");

            // A file under resultado_filtrado_nuevo_Java.bmp is renamed to the standard name
            // before reading, so either name works.
            if (tmpAntFile.exists()) {

                tmpAntFile.renameTo(new File(rutaRaizAnt + File.separator + "resultado_preprocesamiento.bmp"));
            }

            File nameAnt_filtrado = new File(rutaRaizAnt + File.separator + "resultado_preprocesamiento.bmp");
            BufferedImage image = ImageIO.read(nameAnt_filtrado);
            BufferedImage imageBGR_filtrada = ImageConverter.convert(image, BufferedImage.TYPE_3BYTE_BGR);
            imRes_filtrado_ant = ImageConverter.toMat(imageBGR_filtrada, imRes_filtrado_ant);

        }

        File tmpFile = new File(rutaRaiz + File.separator + "resultado_filtrado_nuevo_Java.bmp");
        if (tmpFile.exists()) {

            tmpFile.renameTo(new File(rutaRaiz + File.separator + "resultado_preprocesamiento.bmp"));
        }

        File name_filtrado = new File(rutaRaiz + File.separator + "resultado_preprocesamiento.bmp");
        BufferedImage image = ImageIO.read(name_filtrado);
        BufferedImage imageBGR_filtrada = ImageConverter.convert(image, BufferedImage.TYPE_3BYTE_BGR);
        imRes_filtrado = ImageConverter.toMat(imageBGR_filtrada, imRes_filtrado);

        // Scans from index 0 until a frame has a pixel at or above its threshold; nImagen is left
        // on that frame, where procesarImagenes later starts. If none qualifies, nImagen ends at
        // nTotalImagenes and the region comes from circuloImBW as last written.
        boolean isZeros = true;
        nImagen = 0;
        while (isZeros && (nImagen < nTotalImagenes)) {

            rutaImagenActual = rutaRaiz + camara + String.format("%06d", nImagen + 1) + ".cmpr";

            File archivoImagen = new File(rutaImagenActual);
            if (archivoImagen.exists()) {

                circuloI = ImagenC.leerImagen(rutaImagenActual, circuloI);

                byte peak = Utils.getHistogramPeak(circuloI);
                int error_umbral = 48 - peak;

                //Se filtra la imagen para que se quede con valores blancos
                if (peak > 0) {
                    // Frames whose histogram peak is not positive are not thresholded and count as
                    // blank.
                    for (int j = 0; j < circuloI.length; j++) {
                        if ((0xFF & circuloI[j]) >= umbralBlack - error_umbral) {
                            circuloImBW[j] = (byte) 0xFF;
                            isZeros = false;
                        } else {
                            circuloImBW[j] = (byte) 0x00;
                        }
                    }
                }
            }
            if (isZeros) {
                nImagen++;
            }
        }

        // Same mask and region construction as in segmentar_imagenes, but rebuilt unconditionally.
        BufferedImage imBW_BufferedImage = ImagenC.descomprimirGray(circuloImBW, width, height);
        imBW_Mat = ImageConverter.toMat(imBW_BufferedImage, imBW_Mat);
        poligono_interes.CalcularFrom(imBW_Mat);

        // RETR_EXTERNAL keeps only outer boundaries of red areas, and CHAIN_APPROX_SIMPLE
        // compresses straight runs, so the point count is not the perimeter.
        Mat rojos = Utils.extractRojos(imRes_filtrado);
        List<MatOfPoint> contoursTrayec = new ArrayList<>();
        Mat temporal = new Mat();
        Imgproc.findContours(rojos, contoursTrayec, temporal, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);

        temporal.release();
        temporal = null;
        rojos.release();
        rojos = null;
        Point pixel = new Point(0, 0);
        int contadorTrayFuera = 0;

        ResHilo results = new ResHilo();
        for (int c = 0; c < contoursTrayec.size(); c++) {

            Trayectoria tray = new Trayectoria(contoursTrayec.get(c));
            int dentro = 0;
            int fuera = 0;

            // Contours with fewer than 30 points are ignored entirely.
            int cantidadpixeles = tray.trayectoriaContour.height();
            if (cantidadpixeles >= 30) {
                for (int p = 0; p < cantidadpixeles; p++) {
                    double[] pixel_vector = tray.trayectoriaContour.get(p, 0);
                    // Contour points come back as (column, row) and are swapped into pixel for the
                    // row-in-x region test.
                    pixel.x = (int) pixel_vector[1];
                    pixel.y = (int) pixel_vector[0];
                    if (poligono_interes.pixelIn(pixel)) {
                        dentro++;
                    } else {
                        fuera++;
                    }
                }

                //Trayectorias dentro
                if (dentro == cantidadpixeles) {
                    // Fully inside: tipo 1, and it counts as motion.
                    tray.tipo = 1;
                    historico1.add(tray);
                    hay_movimiento = true;
                } //Trayectorias fuera
                else if (fuera == cantidadpixeles) {
                    // Fully outside: only the first three are kept, as tipo 2, and they do not
                    // count as motion.
                    contadorTrayFuera++;
                    if (contadorTrayFuera < 4) {
                        tray.tipo = 2;
                        historico1.add(tray);
                    }

                } //Trayectorias en el borde            
                else {
                    // Partly inside: tipo 3, and it counts as motion.
                    tray.tipo = 3;
                    historico1.add(tray);
                    hay_movimiento = true;
                }
                // Contours dropped as the fourth or later outside trajectory are still passed to
                // results on the first day, with tipo not set by this method.
                if (esPrimerDia) {
                    results.addTrayectoria(tray.getDesplazamientoTray1(), tray.getDispersionTray1(), tray.tipo);
                }
            }
        }
        if (esPrimerDia) {
            hiloResultados.add(results);
        }

        // The trajectory drawing built here is what procesarImagen copies into imgCelegans, so in
        // step mode this must run before any frame.
        if (modoAvanzado) {
            TrayectoriesResultImg = Mat.zeros(imBW_Mat.size(), CvType.CV_8UC3);
            // BGR colours: region outline red, tipo 1 green, tipo 2 red with thickness 2, others
            // yellow.
            colorNew.val[0] = 0;
            colorNew.val[1] = 0;
            colorNew.val[2] = 255;
            Imgproc.polylines(TrayectoriesResultImg, poligono_interes.contour_list, true,
                    colorNew);

            for (int i = 0; i < historico1.size(); i++) {

                MatOfPoint tray = historico1.get(i).trayectoriaContour;
                List<MatOfPoint> lista = new ArrayList<>();
                lista.add(tray);
                switch (historico1.get(i).tipo) {
                    case 1:
                        // Dentro de la zona de interés - verde
                        colorNew.val[0] = 0;
                        colorNew.val[1] = 255;
                        colorNew.val[2] = 0;

                        Imgproc.drawContours(TrayectoriesResultImg, lista, 0, colorNew, 1);
                        break;
                    case 2:
                        // Fuera de la zona de interés - rojo                        
                        colorNew.val[0] = 0;
                        colorNew.val[1] = 0;
                        colorNew.val[2] = 255;

                        Imgproc.drawContours(TrayectoriesResultImg, lista, 0, colorNew, 2);
                        break;
                    default:
                        // Otro movimiento - amarillo
                        colorNew.val[0] = 0;
                        colorNew.val[1] = 255;
                        colorNew.val[2] = 255;
                        Imgproc.drawContours(TrayectoriesResultImg, lista, 0, colorNew, 1);
                        break;

                }

            }
            imJavaOrig = SwingFXUtils.toFXImage(imageBGR_filtrada, null);
            imJavaResultado = SwingFXUtils.toFXImage(ImageConverter.toBufferedImage(TrayectoriesResultImg), null);

        }

        //Limpieza de memoria RAM
        for (int i = 0; i < contoursTrayec.size(); i++) {
            // Releases the contour Mats found above once they are drawn.
            contoursTrayec.get(i).release();
            contoursTrayec.set(i, null);
        }
        contoursTrayec.clear();

        // Without motion the frame pass reads 16 frames and needs a history of 8; with motion, 30
        // and 15.
        if (!hay_movimiento) {
            nTotalImagenes = 16;
            minimaHistoria = 8;
        } else {
            nTotalImagenes = 30;
            minimaHistoria = 15;
        }

        return hay_movimiento;
    }

    /**
     * Processes frames from the current nImagen, skipping missing files, until nTotalImagenes is
     * reached or procesarImagen clears continuar; nImagen then sits one past the last frame
     * handled.
     */
    public void procesarImagenes(String camara) throws IOException {
        while ((nImagen < nTotalImagenes) && continuar) {
            rutaImagenActual = rutaRaiz + camara + String.format("%06d", nImagen + 1) + ".cmpr";
            File archivoImagen = new File(rutaImagenActual);
            if (archivoImagen.exists()) {
                procesarImagen(camara);
            }
            nImagen++;
        }
    }

    /**
     * Analyses frame nImagen + 1: blobs of area between 20 and 240 inside the region go to
     * skeleton. A dark enough candidate is alive if its skeleton crosses red in today's
     * segmentation, or, after ECC registration of a window against the previous day, if its middle
     * lands on moved pixels or the window rotated; then contamination, historico2 and continuar
     * are updated.
     */
    public void procesarImagen(String camara) throws IOException {

        rutaImagenActual = rutaRaiz + camara + String.format("%06d", nImagen + 1) + ".cmpr";
        // Any earlier CSV for this frame is deleted before analysis.
        String res_path = rutaRaiz + camara + String.format("%06d", nImagen + 1) + "_res.csv";
        ResultadosFile res = null;
        File archivo = new File(res_path);
        if (archivo.exists()) {
            archivo.delete();
        }

        List<MatOfPoint> contours = new ArrayList<>();
        List<MatOfPoint> final_contours = new ArrayList<>();

        circuloI = ImagenC.leerImagen(rutaImagenActual, circuloI);

        byte peak = Utils.getHistogramPeak(circuloI);
        int error_umbral = 48 - peak;

        //Los píxeles por debajo del umbral pasan a blanco
        for (int j = 0; j < circuloI.length; j++) {
            // Polarity is the reverse of preprocessing: dark pixels become 0xFF so findContours
            // traces the dark objects.
            if ((0xFF & circuloI[j]) < umbralBlack - error_umbral) {
                circuloImBW[j] = (byte) 0xFF;
            } else {
                circuloImBW[j] = (byte) 0x00;
            }
        }
        BufferedImage img_BufferedImage = ImagenC.descomprimirGray(circuloI, width, height);
        img_Mat = ImageConverter.toMat(img_BufferedImage, img_Mat);

        BufferedImage imBW_BufferedImage = ImagenC.descomprimirGray(circuloImBW, width, height);
        imBW_Mat = ImageConverter.toMat(imBW_BufferedImage, imBW_Mat);

        // Step mode restarts imgCelegans from the trajectory drawing each frame and builds a
        // three-channel copy of the grey frame for annotation.
        if (modoAvanzado) {
            if (imgCelegans == null) {
                imgCelegans = Mat.zeros(width, width, CvType.CV_8UC3);
            }
            TrayectoriesResultImg.copyTo(imgCelegans);
            if (imgBGR_Mat == null) {
                imgBGR_Mat = Mat.zeros(img_Mat.size(), CvType.CV_8UC3);
            }
            List<Mat> listaBGR = new ArrayList<>();
            listaBGR.add(img_Mat);
            listaBGR.add(img_Mat);
            listaBGR.add(img_Mat);
            Core.merge(listaBGR, imgBGR_Mat);
        }
        // The AND with maskIn writes into the clone, leaving imBW_Mat unmasked.
        Mat imBW_Mat_aux = imBW_Mat.clone();
        Mat mat_aux = new Mat();

        //Solo se buscan contornos dentro de la zona de interés
        Core.bitwise_and(imBW_Mat_aux, poligono_interes.maskIn, imBW_Mat_aux);
        // RETR_LIST with CHAIN_APPROX_NONE keeps every boundary pixel.
        Imgproc.findContours(imBW_Mat_aux, contours, mat_aux, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_NONE);
        imBW_Mat_aux.release();
        imBW_Mat_aux = null;
        mat_aux.release();
        mat_aux = null;

        // nBlobs counts every contour, holes included, and feeds the blob-count contamination
        // ratio.
        int nBlobs = contours.size();
        int currentPosition;

        // Single-channel canvas reused per blob: cleared to black, then the current contour filled
        // white, so its crop holds only that blob.
        Mat imgContour = Mat.zeros(imBW_Mat.height(), imBW_Mat.width(), CvType.CV_8UC1);
        Rect boundingbox = null;
        Rect boundingbox_subImg = null;
        Rect boundingbox_subImg1 = null;
        List<Celegans> posiblesElegans = new ArrayList<>();
        double areaTotal = 0;
        MatOfPoint contour = null;

        for (currentPosition = 0; currentPosition < nBlobs; currentPosition++) {
            contour = contours.get(currentPosition);
            double area = 0;
            // A MatOfPoint is N rows by 1 column, so alto_c = N - 1 and ancho_c = 0; area is
            // computed only for N of at least 3, and smaller contours count as area 0.
            int alto_c = (int) contour.size().height - 1;
            int ancho_c = (int) contour.size().width - 1;

            if (ancho_c + alto_c > 1) {
                area = Imgproc.contourArea(contour);
            }

            // Every blob in the region adds to areaTotal whatever its size, for the area
            // contamination ratio.
            areaTotal += area;

            if ((area > area_min_inROI) && (area < area_max_inROI)) {
                //BLOB SIMPLE
                boundingbox = Imgproc.boundingRect(contour);

                // Clears the canvas to black before filling the current blob white.
                colorNew.val[0] = 0;
                colorNew.val[1] = 0;
                colorNew.val[2] = 0;
                imgContour.setTo(colorNew);
                colorNew.val[0] = 255;
                colorNew.val[1] = 255;
                colorNew.val[2] = 255;

                Imgproc.drawContours(imgContour, contours, currentPosition, colorNew, -1);

                // The box grows by one pixel on each side so the skeleton sees a black margin
                // around the blob.
                boundingbox_subImg = new Rect(boundingbox.x - 1, boundingbox.y - 1, boundingbox.width + 2, boundingbox.height + 2);
                Mat subImgBW = imgContour.submat(boundingbox_subImg);
                Mat subImg = img_Mat.submat(boundingbox_subImg);

                // skeleton receives the cropped mask with the unexpanded box and the contour;
                // candidate skeleton points are indexed in that crop.
                skeleton skel = new skeleton(subImgBW, boundingbox, contour, res, false);
                // get skeleton
                posiblesElegans = skel.getPosiblesElegans();
                // A blob yielding no candidates is drawn into the contamination image instead.
                if (posiblesElegans.size() > 0) {
                    for (int pe = 0; pe < posiblesElegans.size(); pe++) {
                        Celegans posibleElegan = posiblesElegans.get(pe);
                        // Darkest and mean grey over the skeleton, reading the grey crop with the
                        // point's x as row.
                        int oscuridad = 255;
                        double oscuridad_media = 0;
                        // Endpoints are skipped and the mean divides by size - 2 to match.
                        for (int ind = 1; ind < (posibleElegan.final_skeleton.size() - 1); ind++) {
                            double[] color = subImg.get(posibleElegan.final_skeleton.get(ind).x, posibleElegan.final_skeleton.get(ind).y);
                            if (color[0] < oscuridad) {
                                oscuridad = (int) color[0];
                            }
                            oscuridad_media += color[0];
                        }
                        oscuridad_media /= posibleElegan.final_skeleton.size() - 2;

                        // Darkest 15 with mean 22 passes; darkest 15 with mean 30 fails and the
                        // blob goes to contamination.
                        if ((oscuridad < oscuridad_maxima) && (oscuridad_media < oscuridad_media_maxima)) {

                            //Comprueba si el esqueleto pasa por una trayectoria de movimiento
                            int enMovimiento = 0;
                            // Interior skeleton points, converted to image coordinates, are tested
                            // against pure red (B 0, G 0, R 255) in today's segmentation; one hit
                            // is enough.
                            for (int ind = 1; ind < (posibleElegan.final_skeleton.size() - 1); ind++) {
                                Point pixel = posibleElegan.toImgCoordinates(posibleElegan.final_skeleton.get(ind));
                                double[] color = imRes_filtrado.get(pixel.x, pixel.y);
                                if ((color[0] == 0) && (color[1] == 0) && (color[2] == 255)) {
                                    enMovimiento = 1;
                                    break;
                                }
                            }
                            if (enMovimiento == 0) {

                                //Registro de la subimagen contra la segmentación del día anterior
                                int x_ini = Math.max(boundingbox.x - incSize, 0);
                                // A box at x = 30 with width 20 gives x_ini = max(30 - 76, 0) = 0
                                // and size_x = min(20 + 152, width - 0) = 172.
                                int y_ini = Math.max(boundingbox.y - incSize, 0);
                                int size_x = Math.min(boundingbox.width + incSize * 2, imRes_filtrado.width() - x_ini);
                                int size_y = Math.min(boundingbox.height + incSize * 2, imRes_filtrado.height() - y_ini);
                                boundingbox_subImg1 = new Rect(x_ini, y_ini, size_x, size_y);

                                // Fixed side: today's segmentation in the window, masked by the
                                // region, reduced to blue and green areas, with
                                // selectCentralContour choosing the reference contour.
                                SubImg imResG_fixed = new SubImg(imRes_filtrado.submat(boundingbox_subImg1), poligono_interes.maskIn.submat(boundingbox_subImg1));
                                imResG_fixed.extractAzulesyVerdes();
                                imResG_fixed.getContours();
                                imResG_fixed.selectCentralContour(area);
                                imResG_fixed.drawSelectedContours();

                                // Moving side: the previous day's window, where matchContour pairs
                                // a contour with today's selection; distancia_minima > 0 gates the
                                // registration.
                                SubImg imResG_moving = new SubImg(imRes_filtrado_ant.submat(boundingbox_subImg1), poligono_interes.maskIn.submat(boundingbox_subImg1));
                                imResG_moving.extractAzulesyVerdes();
                                imResG_moving.getContours();
                                //Empareja en la imagen anterior el contorno mas parecido al de la imagen actual
                                imResG_moving.matchContour(imResG_fixed.selected_contours, area);
                                imResG_moving.drawSelectedContours();
                                if (imResG_moving.distancia_minima > 0) {
                                    Mat warp_matrix = imResG_moving.warp_matrix;
                                    try {
                                        // ECC estimates a Euclidean warp between the fixed and
                                        // moving images into warp_matrix; any exception in this
                                        // block marks the candidate alive.
                                        Video.findTransformECC(imResG_fixed.img, imResG_moving.img, warp_matrix, Video.MOTION_EUCLIDEAN);
                                        Mat imRes_moving_filtrado_ant = imRes_filtrado_ant.submat(boundingbox_subImg1);
                                        Mat imRes_moving_filtrado_ant_Registered = Mat.zeros(imRes_moving_filtrado_ant.size(), imRes_moving_filtrado_ant.type());
                                        colorNew.val[0] = 255;
                                        colorNew.val[1] = 255;
                                        colorNew.val[2] = 255;
                                        // WARP_INVERSE_MAP aligns the previous day's window onto
                                        // today's; uncovered border is filled white (255,255,255).
                                        Imgproc.warpAffine(imRes_moving_filtrado_ant, imRes_moving_filtrado_ant_Registered, warp_matrix,
                                                imRes_moving_filtrado_ant.size(), Imgproc.INTER_LINEAR + Imgproc.WARP_INVERSE_MAP, Core.BORDER_CONSTANT, colorNew);
                                        skeleton skel_moving = new skeleton(imResG_moving.img, boundingbox_subImg1,
                                                imResG_moving.contours.get(0), res, false);
                                        // Trims mas_largo_mitad points from each end and tests
                                        // only the middle of the skeleton, and only when it is
                                        // longer than twice that.
                                        int mas_largo_mitad = posibleElegan.getMas_largo_mitad(skel_moving);
                                        int enMovimientoCont = 0;
                                        if (posibleElegan.final_skeleton.size() > mas_largo_mitad * 2) {
                                            for (int ind = mas_largo_mitad; ind < posibleElegan.final_skeleton.size() - mas_largo_mitad; ind++) {
                                                // dx and dy move a point from the candidate's crop
                                                // (box minus one pixel) into the window; the point's
                                                // x takes the row offset dy. A box at (40, 50) with
                                                // window at (0, 0) gives dx = 39 and dy = 49.
                                                int dx = posibleElegan.boundingbox.x - boundingbox_subImg1.x - 1;
                                                int dy = posibleElegan.boundingbox.y - boundingbox_subImg1.y - 1;
                                                Point pixel_original = posibleElegan.final_skeleton.get(ind);
                                                Point pixel = new Point(pixel_original.x + dy, pixel_original.y + dx);
                                                double[] color = imRes_moving_filtrado_ant_Registered.get(pixel.x, pixel.y);
                                                // A middle point counts when its red channel is 255
                                                // in the registered previous image; white pixels,
                                                // including the warp border, have red 255 too.
                                                if (color[2] == 255) {
                                                    enMovimientoCont++;
                                                }
                                            }
                                        }
                                        // For a Euclidean warp element (0,1) is -sin θ, so a
                                        // magnitude above 0.5 means a rotation above 30 degrees.
                                        double rotacion = Math.abs(warp_matrix.get(0, 1)[0]);
                                        // For a circular contour rotation is not used as evidence.
                                        if (imResG_moving.circularidad) {
                                            rotacion = 0;
                                        }
                                        // Either evidence suffices: one moved middle point or a
                                        // large rotation.
                                        if (enMovimientoCont > 0 || rotacion > 0.5) {
                                            posibleElegan.vivo = true;
                                        }
                                        imRes_moving_filtrado_ant.release();
                                        imRes_moving_filtrado_ant = null;
                                        imRes_moving_filtrado_ant_Registered.release();
                                        imRes_moving_filtrado_ant_Registered = null;
                                        skel_moving.release();
                                    } catch (Exception e) {
                                        posibleElegan.vivo = true;
                                    }
                                }
                                imResG_fixed.release();
                                imResG_moving.release();
                            } else {
                                // A skeleton already crossing a trajectory is alive without
                                // registration.
                                posibleElegan.vivo = true;
                            }
                            // Live candidates get curvature computed and stay in CelegansVivos
                            // until the end of this frame; step mode fills the blob red and draws
                            // the candidate on both previews.
                            if (posibleElegan.vivo) {
                                posibleElegan.getCurvatura();
                                CelegansVivos.add(posibleElegan);
                                if (modoAvanzado) {
                                    final_contours.add(contour);
                                    colorNew.val[0] = 0;
                                    colorNew.val[1] = 0;
                                    colorNew.val[2] = 255;
                                    Imgproc.drawContours(imgCelegans, final_contours, final_contours.size() - 1, colorNew, -1);
                                    posibleElegan.draw(imgCelegans);
                                    posibleElegan.draw(imgBGR_Mat);
                                }
                            } else if (modoAvanzado) {
                                colorNew.val[0] = 255;
                                colorNew.val[1] = 0;
                                colorNew.val[2] = 255;
                                // In step mode, dark candidates that showed no movement are filled
                                // magenta.
                                Imgproc.drawContours(imgCelegans, contours, currentPosition, colorNew, -1);
                            }
                        } else {
                            // Candidates failing the darkness test are painted white into
                            // imgContaminacion, which fusion later receives.
                            colorNew.val[0] = 255;
                            colorNew.val[1] = 255;
                            colorNew.val[2] = 255;
                            Imgproc.drawContours(imgContaminacion, contours, currentPosition, colorNew, -1);
                            if (modoAvanzado) {
                                colorNew.val[0] = 255;
                                colorNew.val[1] = 0;
                                colorNew.val[2] = 0;
                                Imgproc.drawContours(imgCelegans, contours, currentPosition, colorNew, -1);
                            }
                        }
                    }
                    // Candidates not alive are released now; live ones are released with
                    // CelegansVivos at the end of the frame.
                    skel.release();
                    for (int i = 0; i < posiblesElegans.size(); i++) {
                        if (!posiblesElegans.get(i).vivo) {
                            posiblesElegans.get(i).release();
                        }
                    }
                } else {
                    colorNew.val[0] = 255;
                    colorNew.val[1] = 255;
                    colorNew.val[2] = 255;

                    Imgproc.drawContours(imgContaminacion, contours, currentPosition, colorNew, -1);
                    if (modoAvanzado) {
                        colorNew.val[0] = 255;
                        colorNew.val[1] = 0;
                        colorNew.val[2] = 0;
                        Imgproc.drawContours(imgCelegans, contours, currentPosition, colorNew, -1);
                    }

                }
            } else if (area < area_max_inROI) {
                // Reached only for area of 20 or less; blobs of 240 or more are only counted in
                // areaTotal.
                colorNew.val[0] = 255;
                colorNew.val[1] = 255;
                colorNew.val[2] = 255;

                Imgproc.drawContours(imgContaminacion, contours, currentPosition, colorNew, -1);

                if (modoAvanzado) {
                    colorNew.val[0] = 255;
                    colorNew.val[1] = 0;
                    colorNew.val[2] = 0;
                    Imgproc.drawContours(imgCelegans, contours, currentPosition, colorNew, -1);
                }
            }

        }
        // Reset every frame, so only the latest frame's contamination decision reaches fusion.
        filtrar_fusion = true;

        // A region of zero area makes the ratio 1, which exceeds 0.4 and flags the plate.
        double ratioContaminacion_area = 0;
        if (poligono_interes.area > 0.0) {
            ratioContaminacion_area = areaTotal / poligono_interes.area;
        } else {
            ratioContaminacion_area = 1;
        }

        double ratioContaminacion_nBlobs = 0;
        if (nBlobs > nMaximoBlobs) {
            ratioContaminacion_nBlobs = ratioMaxContaminacion * nBlobs / nMaximoBlobs;
        }

        // The larger ratio decides: areaTotal 60000 over a region of 2,000,000 gives 0.03, and
        // 3000 blobs give a count ratio of 0, so the plate is clean.
        double ratioContaminacion = 0;
        if (ratioContaminacion_area > ratioContaminacion_nBlobs) {
            ratioContaminacion = ratioContaminacion_area;
        } else {
            ratioContaminacion = ratioContaminacion_nBlobs;
        }

        boolean placa_contaminada = false;

        if (ratioContaminacion > ratioMaxContaminacion) {
            placa_contaminada = true;
        }

        // Stops a plate that is contaminated, or that had no trajectory motion and no live
        // candidate in this frame; historico2 is then not updated.
        if (((!hay_movimiento) && (CelegansVivos.size() == 0)) || placa_contaminada) {
            //contaminada
            continuar = false;
            filtrar_fusion = false;
        } else {
            // Otherwise the frame's live candidates join historico2 and Utils.Continuar decides
            // from the frame index and history whether more frames are needed.
            historico2 = Utils.ActualizaHistorico(nImagen, historico2, CelegansVivos, distMaximaEntreCentroides);

            //decide si tiene que continuar o si ya se tienen suficientes imagenes para generar el resultado.
            continuar = Utils.Continuar(nTotalImagenes, nImagen, historico2, minimaHistoria);

        }

        // Overlay text is "history size-live count", drawn on both previews.
        if (modoAvanzado) {

            colorNew.val[0] = 0;
            colorNew.val[1] = 0;
            colorNew.val[2] = 255;
            Imgproc.polylines(imgCelegans, poligono_interes.contour_list, true, colorNew);
            Imgproc.polylines(imgBGR_Mat, poligono_interes.contour_list, true, colorNew);
            StringBuilder sb = new StringBuilder();
            sb.append(historico2.size());
            sb.append("-");
            sb.append(CelegansVivos.size());
            colorNew.val[0] = 255;
            colorNew.val[1] = 255;
            colorNew.val[2] = 255;
            Imgproc.putText(imgBGR_Mat, sb.toString(), new org.opencv.core.Point(50, 70), Imgproc.FONT_HERSHEY_PLAIN, 4.0, colorNew, 3);
            Imgproc.putText(imgCelegans, sb.toString(), new org.opencv.core.Point(50, 70), Imgproc.FONT_HERSHEY_PLAIN, 4.0, colorNew, 3);
            imJavaOrig = SwingFXUtils.toFXImage(ImageConverter.toBufferedImage(imgBGR_Mat), null); //Pasa la imagen a un formato para la interfaz javafx        
            BufferedImage im = ImageConverter.toBufferedImage(imgCelegans);
            imJavaResultado = SwingFXUtils.toFXImage(im, null); //Pasa la imagen a un formato para la interfaz javafx                                   
        }

        // Releases the frame's live candidates, contours and canvas so the next frame starts
        // empty.
        for (int i = 0; i < CelegansVivos.size(); i++) {
            CelegansVivos.get(i).release();
        }
        CelegansVivos.clear();
        //Limpiar por si acaso
        for (int i = 0; i < contours.size(); i++) {
            contours.get(i).release();
            contours.set(i, null);
        }
        contours.clear();
        for (int i = 0; i < final_contours.size(); i++) {
            final_contours.get(i).release();
            final_contours.set(i, null);
        }
        final_contours.clear();

        imgContour.release();
        imgContour = null;
        boundingbox = null;
        boundingbox_subImg = null;
        boundingbox_subImg1 = null;
    }

    /**
     * Runs preprocessing over the tasks. Step mode handles one capturada task per loop turn and
     * waits for nextPasoEjecucion or prevPasoEjecucion to pick the task and wake it; automatic
     * mode walks every task while estado stays Ejecucion. First-day plates also get trajectory
     * results.
     */
    public void preprocesar() {
        double tamany = rutaImagenes.size();
        int contador = 0;
        if (modoAvanzado) {//PASO A PASO
            if (iterTareas.hasNext()) {
                tar = iterTareas.next();
                rutaRaiz = tar.getRutaDeImagenes();
            }

            // The loop ends only when estado becomes Terminado, set by nextPasoEjecucion at the
            // end of the list or by an interrupt during the wait.
            while (estado != Estado.Terminado) {
                estado = Estado.Ejecucion;

                //Estas líneas saltan a la siguiente ruta si la ruta no está en estado "capturada"
                while (!(tar.getEstado().equals("capturada")) && iterTareas.hasNext()) {
                    // Skips ahead over tasks not in state capturada.
                    tar = iterTareas.next();
                    rutaRaiz = tar.getRutaDeImagenes();
                }

                try {

                    //Se pregunta por qué cámara es, la que tiene número acabando en par es una cámara, y la que acaba en impar es la otra.
                    int placa = Character.getNumericValue(rutaRaiz.charAt(rutaRaiz.length() - 2));
                    // The camera prefix comes from the second-to-last character of rutaRaiz: a
                    // path ending in "7/" is odd and uses RASP01_, even digits use RASP02_.
                    String camara;
                    if (placa % 2 == 0) {
                        camara = "RASP02_";
                    } else {
                        camara = "RASP01_";
                    }

                    // False when no frame file exists; the task then produces nothing but the
                    // worker still waits.
                    if (segmentar_imagenes(camara)) {

                        BufferedImage image = clasificarPixeles();

                        filtrar(image);

                        // Deletes resultado_nuevo_Java.bmp and resultado_filtrado_nuevo_Java.bmp
                        // if present, so clasificarTrayectorias reads the file filtrar just saved
                        // instead of renaming the latter into its place.
                        File tmpFile = new File(rutaRaiz + File.separator + "resultado_nuevo_Java.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "resultado_filtrado_nuevo_Java.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }

                        // Frees the mask Mat and region before trajectory classification rebuilds
                        // both.
                        imBW_Mat.release();
                        imBW_Mat = null;
                        poligono_interes.release();

                        // Day 1 has no previous day, so trajectories are classified here and their
                        // results stored; historico1 is emptied because no frame pass follows.
                        if (tar.getNumeroDeDia() == 1) {
                            clasificarTrayectorias(camara, true);
                            poligono_interes.release();
                            //Limpieza de memoria RAM
                            for (int i = 0; i < historico1.size(); i++) {
                                historico1.get(i).release();
                                historico1.set(i, null);
                            }
                            historico1.clear();

                        }
                        estado = Estado.Pausado;
                        // nextIndex() - 1 is the current task's index; with 4 tasks and the second
                        // current, progress is 1 / 4 = 0.25.
                        contador = iterTareas.nextIndex() - 1;
                        porcentaje = contador / tamany;
                    } else {
                        System.out.println("Error: There is no image.\n");
                    }

                    // Blocks the worker until a step method calls notify.
                    synchronized (lockObj) {
                        try {
                            lockObj.wait(); //Se pausa hasta que se llame a notify
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            estado = Estado.Terminado;
                        }
                    }
                } catch (IOException ex) {
                    // An IOException marks error instead of ending the loop.
                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                    logger.log(Level.SEVERE, null, ex);
                    error = true;
                }
            }

        } else { //AUTOMATICO            
            // estado must already be Ejecucion, as run() and call() set it; any other value set
            // from outside stops after the current task.
            while (iterTareas.hasNext() && estado == Estado.Ejecucion) {
                tar = iterTareas.next(); //Cogemos la siguiente tarea

                //obtiene la ruta de la tarea rutaDeImagenes
                rutaRaiz = tar.getRutaDeImagenes();
                // Only capturada tasks count toward progress, so with 4 tasks of which 3 are
                // capturada the final value is 0.75.
                if (tar.getEstado().equals("capturada")) {
                    int placa = Character.getNumericValue(rutaRaiz.charAt(rutaRaiz.length() - 2));
                    String camara;
                    if (placa % 2 == 0) {
                        camara = "RASP02_";
                    } else {
                        camara = "RASP01_";
                    }
                    try {
                        if (segmentar_imagenes(camara)) {
                            BufferedImage image = clasificarPixeles(); //Esta variable devuelve la imagen clasificada.
                            filtrar(image);
                            File tmpFile = new File(rutaRaiz + File.separator + "resultado_nuevo_Java.bmp");
                            if (tmpFile.exists()) {
                                tmpFile.delete(); //si existe el archivo lo borra
                            }
                            tmpFile = new File(rutaRaiz + File.separator + "resultado_filtrado_nuevo_Java.bmp");
                            if (tmpFile.exists()) {
                                tmpFile.delete(); //si existe el archivo lo borra
                            }

                            imBW_Mat.release();
                            imBW_Mat = null;
                            poligono_interes.release();

                            if (tar.getNumeroDeDia() == 1) {
                                clasificarTrayectorias(camara, true);
                                poligono_interes.release();
                                //Limpieza de memoria RAM
                                for (int i = 0; i < historico1.size(); i++) {
                                    historico1.get(i).release();
                                    historico1.set(i, null);
                                }
                                historico1.clear();

                            }
                        }
                    } catch (IOException ex) {
                        Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                        error = true;
                        logger.log(Level.SEVERE, null, ex);
                    }
                    contador++;
                    porcentaje = contador / tamany;
                }
            }
            estado = Estado.Terminado;
        }
    }

    /**
     * Processing over paired task lists. Step mode runs one step per turn chosen by pasoEjecucion:
     * classify trajectories, analyse one frame, or fuse and write results; automatic mode runs all
     * three for each task.
     */
    public void procesar() throws InterruptedException {
        double tamany = rutaImagenes.size();
        int contador = 0;
        if (modoAvanzado) {//PASO A PASO

            // With no task left estado becomes Terminado and the loop never starts.
            if (iterTareas.hasNext()) {
                tar = iterTareas.next();
                rutaRaiz = tar.getRutaDeImagenes();
            } else {

                estado = Estado.Terminado;
            }

            // Reads the previous day's folder without storing tarAnt.
            if (iterTareasAnt.hasNext()) {
                rutaRaizAnt = iterTareasAnt.next().getRutaDeImagenes();
            }

            while (estado != Estado.Terminado) {
                estado = Estado.Ejecucion;
                //Estas líneas saltan a la siguiente ruta si la ruta no está ya preprocesada
                if (nImagen == 0 && pasoEjecucion == 0) {
                    // Skipping happens only at the start of a plate, frame 0 of step 0, and
                    // advances both iterators together so the pairing holds.
                    while (!(tar.getEstado().equals("preprocesada")) && iterTareas.hasNext() && iterTareasAnt.hasNext()) {
                        tar = iterTareas.next();
                        rutaRaiz = tar.getRutaDeImagenes();
                        tarAnt = iterTareasAnt.next();
                        rutaRaizAnt = tarAnt.getRutaDeImagenes();
                    }
                }
                try {

                    //Se pregunta por qué cámara es, la que tiene número acabando en par es una cámara, y la que acaba en impar es la otra.
                    int placa = Character.getNumericValue(rutaRaiz.charAt(rutaRaiz.length() - 2));
                    String camara;
                    if (placa % 2 == 0) {
                        camara = "RASP02_";
                    } else {
                        camara = "RASP01_";
                    }

                    // pasoEjecucion and nImagen are changed by nextPasoEjecucion/prevPasoEjecucion
                    // between turns.
                    switch (pasoEjecucion) {
                        case 0:
                            // Step 0 loads segmentations, builds the region and trajectories, and
                            // allocates a blank contamination image for the frames.
                            hay_movimiento = clasificarTrayectorias(camara, false);
                            imgContaminacion = Mat.zeros(width, height, CvType.CV_8UC1);
                            continuar = true;
                            break;
                        case 1:
                            // Step 1 moves nImagen forward over missing files and analyses the
                            // first existing frame; past the last frame it only clears continuar.
                            boolean next_image = true;
                            //busca si existe la imagen para dibujar
                            while ((nImagen < nTotalImagenes) && next_image) {
                                rutaImagenActual = rutaRaiz + camara + String.format("%06d", nImagen + 1) + ".cmpr";
                                File archivoImagen = new File(rutaImagenActual);
                                if (archivoImagen.exists()) {
                                    next_image = false;
                                } else {
                                    nImagen++;
                                }
                            }
                            if (nImagen < nTotalImagenes) {
                                procesarImagen(camara);
                            } else {
                                continuar = false;
                            }
                            break;
                        case 2:
                            // Step 2 frees the previous-day image and the trajectory drawing, then
                            // fuses historico1 and historico2 into results.
                            imRes_filtrado_ant.release();
                            imRes_filtrado_ant = null;
                            TrayectoriesResultImg.release();
                            TrayectoriesResultImg = null;
                            poligono_interes.release();

                            ResHilo results = Utils.FusionaHistoricos(filtrar_fusion, historico1, historico2, minimaHistoria, imgContaminacion);

                            List<Point> posiciones = results.getListPosiciones();
                            imgContaminacion.release();
                            imgContaminacion = null;
                            // Each position gets a circle of radius 20; points carry the row in x,
                            // so OpenCV receives (y, x).
                            numCeVivos = posiciones.size();
                            //Pintamos los resultados
                            colorNew.val[0] = 255;
                            colorNew.val[1] = 0;
                            colorNew.val[2] = 255;
                            for (int i = 0; i < numCeVivos; i++) {
                                org.opencv.core.Point pos = new org.opencv.core.Point(posiciones.get(i).y, posiciones.get(i).x);
                                Imgproc.circle(imRes_filtrado, pos, 20, colorNew, 2);
                                // Only positions that also have movement data get a dispersion
                                // circle and three text lines, movement, dispersion and tipo,
                                // spaced 11 pixels apart.
                                if (i < results.getListCantitatMoviment().size()) {
                                    Imgproc.circle(imRes_filtrado, pos, results.getListDispersion().get(i).intValue(), colorNew, 2);
                                    pos.x += 21;
                                    Imgproc.putText(imRes_filtrado, String.format("%.0f", results.getListCantitatMoviment().get(i)),
                                            pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                                    pos.y += 11;
                                    Imgproc.putText(imRes_filtrado, String.format("%.0f", results.getListDispersion().get(i)),
                                            pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                                    pos.y += 11;
                                    Imgproc.putText(imRes_filtrado, results.getListTipo().get(i).toString(),
                                            pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                                }
                            }
                            colorNew.val[0] = 255;
                            colorNew.val[1] = 255;
                            colorNew.val[2] = 255;
                            // The live count is printed at the top-left before the image is saved
                            // as final.jpg.
                            Imgproc.putText(imRes_filtrado, String.valueOf(numCeVivos), new org.opencv.core.Point(50, 70), Imgproc.FONT_HERSHEY_PLAIN, 4.0, colorNew, 3);
                            Imgcodecs.imwrite(rutaRaiz + File.separator + "final.jpg", imRes_filtrado);
                            imRes_filtrado.release();
                            imRes_filtrado = null;
                            File tmpFile = new File(rutaRaiz + File.separator + "conteoAutomatic.xml");
                            if (tmpFile.exists()) {
                                tmpFile.delete(); //si existe el archivo lo borra
                            }

                            //Fichero XML con las posiciones detectadas, para contrastarlo contra el conteo real            
                            String xmlFilePath = rutaRaiz + File.separator + "conteoAutomatic.xml";
                            File fp = new File(xmlFilePath);
                            if (!fp.exists()) {
                                DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                                try {
                                    DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                                    Document document = documentBuilder.newDocument();
                                    // building the root element zone
                                    Element root = document.createElement("opencv_storage");
                                    document.appendChild(root);
                                    Element CE_Automatic = document.createElement("CE_Automatic");
                                    root.appendChild(CE_Automatic);
                                    // Text is a leading space then "column row " per position:
                                    // (row 10, column 20) and (row 30, column 40) give " 20 10 40
                                    // 30 ".
                                    StringBuilder vectorPuntos = new StringBuilder();
                                    vectorPuntos.append(" ");
                                    if (numCeVivos > 0) {
                                        for (int i = 0; i < numCeVivos; i++) {
                                            vectorPuntos.append(posiciones.get(i).y);
                                            vectorPuntos.append(" ");
                                            vectorPuntos.append(posiciones.get(i).x);
                                            vectorPuntos.append(" ");
                                        }
                                    }
                                    CE_Automatic.setTextContent(vectorPuntos.toString());
                                    TransformerFactory transformerFactory = TransformerFactory.newInstance();
                                    try {
                                        Transformer transformer = transformerFactory.newTransformer();
                                        DOMSource domSource = new DOMSource(document);
                                        StreamResult streamResult = new StreamResult(fp);
                                        try {
                                            transformer.transform(domSource, streamResult);
                                        } catch (TransformerException ex) {
                                            Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                                            logger.log(Level.SEVERE, null, ex);
                                        }
                                    } catch (TransformerConfigurationException ex) {
                                        Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                                        logger.log(Level.SEVERE, null, ex);
                                    }
                                } catch (ParserConfigurationException ex) {
                                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                                    logger.log(Level.SEVERE, null, ex);
                                }
                            }

                            //Loguear la información
                            System.out.print(rutaRaiz + " -> ");
                            System.out.printf("Number of alive C.elegans: %d\n", numCeVivos);
                            hiloResultados.add(results);
                            img_Mat.release();
                            img_Mat = null;
                            imBW_Mat.release();
                            imBW_Mat = null;
                            imgCelegans.release();
                            imgCelegans = null;
                            imgBGR_Mat.release();
                            imgBGR_Mat = null;

                            //eliminación de folios de memoria RAM
                            for (int i = 0; i < historico1.size(); i++) {
                                historico1.get(i).release();
                                historico1.set(i, null);
                            }
                            historico1.clear();
                            for (int i = 0; i < historico2.size(); i++) {
                                historico2.get(i).release();
                                historico2.set(i, null);
                            }
                            historico2.clear();
                            break;
                        default:

                            break;
                    }

                    // Progress uses the current task index, as in preprocessing.
                    estado = Estado.Pausado;
                    contador = iterTareas.nextIndex() - 1;
                    porcentaje = contador / tamany;

                    // An interrupt during the wait marks error and ends the loop.
                    synchronized (lockObj) {
                        try {
                            lockObj.wait(); //Se pausa hasta que se llame a notify
                        } catch (InterruptedException e) {
                            Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, e);
                            logger.log(Level.SEVERE, null, e);
                            error = true;
                            Thread.currentThread().interrupt();
                            estado = Estado.Terminado;
                        }
                    }
                } catch (IOException ex) {
                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                    logger.log(Level.SEVERE, null, ex);
                    error = true;
                }

            }

        } else { //AUTOMATICO
            // Both iterators advance once per turn whatever the task state, so rutaImagenesAnt
            // must be aligned with rutaImagenes and at least as long.
            while (iterTareas.hasNext() && estado == Estado.Ejecucion) {
                tar = iterTareas.next(); //Cogemos la siguiente tarea
                //obtiene la ruta de la tarea rutaDeImagenes
                rutaRaiz = tar.getRutaDeImagenes();
                tarAnt = iterTareasAnt.next(); //Cogemos la siguiente tarea
                rutaRaizAnt = tarAnt.getRutaDeImagenes();

                try {
                    // Only preprocesada tasks are processed; others still count toward progress.
                    if (tar.getEstado().equals("preprocesada")) {
                        int placa = Character.getNumericValue(rutaRaiz.charAt(rutaRaiz.length() - 2));
                        String camara;
                        if (placa % 2 == 0) {
                            camara = "RASP02_";
                        } else {
                            camara = "RASP01_";
                        }

                        // Step 0, step 1 over all frames and step 2 run in one go.
                        hay_movimiento = clasificarTrayectorias(camara, false);
                        continuar = true;
                        imgContaminacion = Mat.zeros(width, height, CvType.CV_8UC1);
                        procesarImagenes(camara);
                        imRes_filtrado_ant.release();
                        imRes_filtrado_ant = null;
                        poligono_interes.release();
                        //POSTPROCESAMIENTO
                        ResHilo results = Utils.FusionaHistoricos(filtrar_fusion, historico1, historico2, minimaHistoria, imgContaminacion);
                        List<Point> posiciones = results.getListPosiciones();
                        imgContaminacion.release();
                        imgContaminacion = null;
                        numCeVivos = posiciones.size();

                        //Pintamos los resultados
                        colorNew.val[0] = 255;
                        colorNew.val[1] = 0;
                        colorNew.val[2] = 255;
                        for (int i = 0; i < numCeVivos; i++) {
                            org.opencv.core.Point pos = new org.opencv.core.Point(posiciones.get(i).y, posiciones.get(i).x);
                            Imgproc.circle(imRes_filtrado, pos, 20, colorNew, 2);
                            if (i < results.getListCantitatMoviment().size()) {
                                Imgproc.circle(imRes_filtrado, pos, results.getListDispersion().get(i).intValue(), colorNew, 2);
                                pos.x += 21;
                                Imgproc.putText(imRes_filtrado, String.format("%.0f", results.getListCantitatMoviment().get(i)),
                                        pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                                pos.y += 11;
                                Imgproc.putText(imRes_filtrado, String.format("%.0f", results.getListDispersion().get(i)),
                                        pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                                pos.y += 11;
                                Imgproc.putText(imRes_filtrado, results.getListTipo().get(i).toString(),
                                        pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                            }
                        }
                        colorNew.val[0] = 255;
                        colorNew.val[1] = 255;
                        colorNew.val[2] = 255;
                        Imgproc.putText(imRes_filtrado, String.valueOf(numCeVivos), new org.opencv.core.Point(50, 70), Imgproc.FONT_HERSHEY_PLAIN, 4.0, colorNew, 3);
                        Imgcodecs.imwrite(rutaRaiz + File.separator + "final.jpg", imRes_filtrado);
                        imRes_filtrado.release();
                        imRes_filtrado = null;
                        File tmpFile = new File(rutaRaiz + File.separator + "conteoAutomatic.xml");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }

                        //Fichero XML con las posiciones detectadas, para contrastarlo contra el conteo real            
                        String xmlFilePath = rutaRaiz + File.separator + "conteoAutomatic.xml";
                        File fp = new File(xmlFilePath);
                        if (!fp.exists()) {
                            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
                            try {
                                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                                Document document = documentBuilder.newDocument();
                                // building the root element zone
                                Element root = document.createElement("opencv_storage");
                                document.appendChild(root);
                                Element CE_Automatic = document.createElement("CE_Automatic");
                                root.appendChild(CE_Automatic);
                                StringBuilder vectorPuntos = new StringBuilder();
                                vectorPuntos.append(" ");
                                if (numCeVivos > 0) {
                                    for (int i = 0; i < numCeVivos; i++) {
                                        vectorPuntos.append(posiciones.get(i).y);
                                        vectorPuntos.append(" ");
                                        vectorPuntos.append(posiciones.get(i).x);
                                        vectorPuntos.append(" ");
                                    }
                                }
                                CE_Automatic.setTextContent(vectorPuntos.toString());
                                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                                try {
                                    Transformer transformer = transformerFactory.newTransformer();
                                    DOMSource domSource = new DOMSource(document);
                                    StreamResult streamResult = new StreamResult(fp);
                                    try {
                                        transformer.transform(domSource, streamResult);
                                    } catch (TransformerException ex) {
                                        Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                                        logger.log(Level.SEVERE, null, ex);
                                    }
                                } catch (TransformerConfigurationException ex) {
                                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                                    logger.log(Level.SEVERE, null, ex);
                                }
                            } catch (ParserConfigurationException ex) {
                                Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                                logger.log(Level.SEVERE, null, ex);
                            }
                        }

                        //Loguear la información
                        System.out.print(rutaRaiz + " -> ");
                        System.out.printf("Number of alive C.elegans: %d\n", numCeVivos);
                        hiloResultados.add(results);
                        img_Mat.release();
                        img_Mat = null;
                        imBW_Mat.release();
                        imBW_Mat = null;

                        // Deletes intermediate images left in the plate folder under these names.
                        tmpFile = new File(rutaRaiz + File.separator + "gusano.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "gusanoBW.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "contaminacion.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "original.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "segmentacion.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "skeletonPts.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "TrayectoriesResultImg_Java.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "subimg_movil.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "subimg_fija.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "subimg_ant_reg.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "subimg_ori.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }
                        tmpFile = new File(rutaRaiz + File.separator + "subimg_ant_ori.bmp");
                        if (tmpFile.exists()) {
                            tmpFile.delete(); //si existe el archivo lo borra
                        }

                        //eliminación de folios de memoria RAM
                        for (int i = 0; i < historico1.size(); i++) {
                            // Releases every trajectory and cluster so the next plate starts with
                            // empty histories.
                            historico1.get(i).release();
                            historico1.set(i, null);
                        }
                        historico1.clear();

                        for (int i = 0; i < historico2.size(); i++) {
                            historico2.get(i).release();
                            historico2.set(i, null);
                        }
                        historico2.clear();

                    }
                } catch (IOException ex) {
                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, "Excepción en el hilo: ", ex);
                    error = true;
                    logger.log(Level.SEVERE, null, ex);
                }
                // Progress counts every task, processed or not.
                contador++;
                porcentaje = contador / tamany;
            }
            estado = Estado.Terminado;
        }
    }

    /**
     * Runs the full processing of the current plate with rutaRaiz and rutaRaizAnt as already set,
     * without touching the iterators; output names are joined to rutaRaiz without File.separator,
     * unlike procesar.
     */
    public void procesar_fusionar(String camara, boolean esPrimerDia) throws IOException {
        hay_movimiento = clasificarTrayectorias(camara, false);
        continuar = true;
        imgContaminacion = Mat.zeros(width, height, CvType.CV_8UC1);
        procesarImagenes(camara);
        imRes_filtrado_ant.release();
        imRes_filtrado_ant = null;
        poligono_interes.release();
        //POSTPROCESAMIENTO
        ResHilo results = Utils.FusionaHistoricos(filtrar_fusion, historico1, historico2, minimaHistoria, imgContaminacion);
        List<Point> posiciones = results.getListPosiciones();
        imgContaminacion.release();
        imgContaminacion = null;
        numCeVivos = posiciones.size();
        //Pintamos los resultados
        colorNew.val[0] = 255;
        colorNew.val[1] = 0;
        colorNew.val[2] = 255;
        for (int i = 0; i < numCeVivos; i++) {
            org.opencv.core.Point pos = new org.opencv.core.Point(posiciones.get(i).y, posiciones.get(i).x);
            Imgproc.circle(imRes_filtrado, pos, 20, colorNew, 2);
            if (i < results.getListCantitatMoviment().size()) {
                Imgproc.circle(imRes_filtrado, pos, results.getListDispersion().get(i).intValue(), colorNew, 2);
                pos.x += 21;
                Imgproc.putText(imRes_filtrado, String.format("%.0f", results.getListCantitatMoviment().get(i)),
                        pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                pos.y += 11;
                Imgproc.putText(imRes_filtrado, String.format("%.0f", results.getListDispersion().get(i)),
                        pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
                pos.y += 11;
                Imgproc.putText(imRes_filtrado, results.getListTipo().get(i).toString(),
                        pos, Imgproc.FONT_HERSHEY_PLAIN, 1.0, colorNew, 1);
            }
        }
        colorNew.val[0] = 255;
        colorNew.val[1] = 255;
        colorNew.val[2] = 255;
        Imgproc.putText(imRes_filtrado, String.valueOf(numCeVivos), new org.opencv.core.Point(50, 70), Imgproc.FONT_HERSHEY_PLAIN, 4.0, colorNew, 3);
        Imgcodecs.imwrite(rutaRaiz + "final.jpg", imRes_filtrado);
        imRes_filtrado.release();
        imRes_filtrado = null;
        File tmpFile = new File(rutaRaiz + "conteoAutomatic.xml");
        if (tmpFile.exists()) {
            tmpFile.delete(); //si existe el archivo lo borra
        }

        //Fichero XML con las posiciones detectadas, para contrastarlo contra el conteo real            
        String xmlFilePath = rutaRaiz + "conteoAutomatic.xml";
        File fp = new File(xmlFilePath);
        if (!fp.exists()) {
            DocumentBuilderFactory documentFactory = DocumentBuilderFactory.newInstance();
            try {
                DocumentBuilder documentBuilder = documentFactory.newDocumentBuilder();
                Document document = documentBuilder.newDocument();
                // building the root element zone
                Element root = document.createElement("opencv_storage");
                document.appendChild(root);
                Element CE_Automatic = document.createElement("CE_Automatic");
                root.appendChild(CE_Automatic);
                StringBuilder vectorPuntos = new StringBuilder();
                vectorPuntos.append(" ");
                if (numCeVivos > 0) {
                    for (int i = 0; i < numCeVivos; i++) {
                        vectorPuntos.append(posiciones.get(i).y);
                        vectorPuntos.append(" ");
                        vectorPuntos.append(posiciones.get(i).x);
                        vectorPuntos.append(" ");
                    }
                }
                CE_Automatic.setTextContent(vectorPuntos.toString());
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                try {
                    Transformer transformer = transformerFactory.newTransformer();
                    DOMSource domSource = new DOMSource(document);
                    StreamResult streamResult = new StreamResult(fp);
                    try {
                        transformer.transform(domSource, streamResult);
                    } catch (TransformerException ex) {
                        Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                        logger.log(Level.SEVERE, null, ex);
                    }
                } catch (TransformerConfigurationException ex) {
                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                    logger.log(Level.SEVERE, null, ex);
                }
            } catch (ParserConfigurationException ex) {
                Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                logger.log(Level.SEVERE, null, ex);
            }
        }

        //Loguear la información
        System.out.print(rutaRaiz + " -> ");
        System.out.printf("Number of alive C.elegans: %d\n", numCeVivos);
        hiloResultados.add(results);
        img_Mat.release();
        img_Mat = null;
        imBW_Mat.release();
        imBW_Mat = null;
        //eliminación de folios de memoria RAM
        for (int i = 0; i < historico1.size(); i++) {
            historico1.get(i).release();
            historico1.set(i, null);
        }
        historico1.clear();
        for (int i = 0; i < historico2.size(); i++) {
            historico2.get(i).release();
            historico2.set(i, null);
        }
        historico2.clear();
    }

    /**
     * Walks the tasks, setting rutaRaiz, deriving the camera prefix and updating progress, with
     * the same waiting handshake as the other stages in step mode; no image work is done.
     */
    public void postprocesar() {

        double tamany = rutaImagenes.size();
        int contador = 0;

        if (modoAvanzado) {
            if (iterTareas.hasNext()) {
                rutaRaiz = iterTareas.next().getRutaDeImagenes();
            }

            while (estado != Estado.Terminado) {
                estado = Estado.Ejecucion;
                // In step mode nextPasoEjecucion has already advanced rutaRaiz; the loop ends when
                // the iterator has nothing left.
                if (iterTareas.hasNext()) {
                    int placa = Character.getNumericValue(rutaRaiz.charAt(rutaRaiz
                            .length() - 2));
                    String camara;
                    if (placa % 2 == 0) {
                        camara = "RASP02_";
                    } else {
                        camara = "RASP01_";
                    }

                    estado = Estado.Pausado;
                    contador = iterTareas.nextIndex() - 1;
                    porcentaje = contador / tamany;

                    synchronized (lockObj) {
                        try {
                            lockObj.wait();
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            estado = Estado.Terminado;
                        }
                    }
                } else {
                    estado = Estado.Terminado;
                }
            }
        } else {

            while (iterTareas.hasNext() && estado == Estado.Ejecucion) {
                rutaRaiz = iterTareas.next().getRutaDeImagenes();

                int placa = Character.getNumericValue(rutaRaiz.charAt(rutaRaiz
                        .length() - 2));
                String camara;
                if (placa % 2 == 0) {
                    camara = "RASP02_";
                } else {
                    camara = "RASP01_";
                }

                contador++;
                porcentaje = contador / tamany;
            }
            estado = Estado.Terminado;

        }
    }

    /**
     * Runs the stage for modo; liberarMemoria then nulls the buffers, histories and colorNew, so
     * the instance must not run again.
     */
    @Override
    public void run() {
        estado = Estado.Ejecucion;
        switch (modo) {
            case Preprocesar:
                preprocesar();
                break;
            case Procesar:
                try {
                    procesar();
                } catch (InterruptedException ex) {
                    error = true;
                }
                break;
            default:
                postprocesar();
        }
        liberarMemoria();
    }

    /**
     * Task entry point: runs the stage and returns the ResHilo list; unlike run() it frees only
     * the four pixel buffers and leaves the histories in place.
     */
    @Override
    public List<ResHilo> call() throws Exception {
        estado = Estado.Ejecucion;
        switch (modo) {
            case Preprocesar:
                preprocesar();
                break;
            case Procesar:
                try {
                    procesar();
                } catch (InterruptedException ex) {
                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                    logger.log(Level.SEVERE, null, ex);
                }
                break;
            default:
                postprocesar();
        }
        this.vectorI = null;
        this.vectorIb = null;
        this.circuloI = null;
        this.circuloImBW = null;
        return hiloResultados;
    }

    public Operacion getModo() {
        return modo;
    }

    public void setModo(Operacion modo) {
        this.modo = modo;
    }

    public List<Tarea> getRutaImagenes() {
        return rutaImagenes;
    }

    public void setRutaImagenes(List<Tarea> rutaImagenes) {
        this.rutaImagenes = rutaImagenes;
    }

    public List<Tarea> getRutaImagenesAnt() {
        return rutaImagenesAnt;
    }

    public void setRutaImagenesAnt(List<Tarea> rutaImagenesAnt) {
        this.rutaImagenesAnt = rutaImagenesAnt;
    }

    public List<Integer> getResultadoVivos() {
        return resultadoVivos;
    }

    public void setResultadoVivos(List<Integer> resultadoVivos) {
        this.resultadoVivos = resultadoVivos;
    }

    public Image getImJavaOrig() {
        return imJavaOrig;
    }

    public Image getImJavaResultado() {
        return imJavaResultado;
    }

    public int getPasoEjecucion() {
        return pasoEjecucion;
    }

    public int getNimagen() {
        return nImagen;
    }

    public String getRutaImagen() {
        return rutaImagenActual;
    }

    public byte getUmbralBlack() {
        return umbralBlack;
    }

    /**
     * Static, so the new threshold applies to every engine.
     */
    public void setUmbralBlack(byte umbralBlack) {
        OpenCV_Engine.umbralBlack = umbralBlack;
    }

    public int getRadioDilatacion() {
        return radioDilatacion;
    }

    /**
     * Static as well, shared by every engine.
     */
    public void setRadioDilatacion(int radioDilatacion) {
        OpenCV_Engine.radioDilatacion = radioDilatacion;
    }

    /**
     * Sets the step without waking the worker.
     */
    public void PasoEjecucion(int pasoEjecucion) {
        this.pasoEjecucion = pasoEjecucion;
    }

    public Tarea getTar() {
        return tar;
    }

    public int getNumCeVivos() {
        return numCeVivos;
    }
    
        
    public List<ResHilo> getResHilo() {
        return hiloResultados;
    }

    /**
     * In Preprocesar every call moves to the next task, since pasosEjecucionMaximos is 0. In
     * Procesar, step 1 advances one frame while continuar is true and frames remain. After step 2
     * both task lists advance, and estado becomes Terminado when either runs out. In Postprocesar
     * every call moves to the next task.
     */
    public void nextPasoEjecucion() {
        // Marks the run active before the worker wakes, so the UI sees Ejecucion during the step.
        estado = Estado.Ejecucion;
        if (modo.equals(Operacion.Preprocesar)) {
            /*si el # del paso actual es menor que los pasos maximos
            se incrementa el paso de ejecución
            sino se pasa al siguiente iterator
             */
            if (pasoEjecucion < pasosEjecucionMaximos) {
                // Not reached while pasoEjecucion stays at 0, since the maximum here is 0.
                pasoEjecucion++;
            } else {
                if (iterTareas.hasNext()) { //hasNext true si tiene siguiente 
                    tar = iterTareas.next(); //tareas siguiente                    
                    rutaRaiz = tar.getRutaDeImagenes();
                } else {
                    estado = Estado.Terminado;
                }
                pasoEjecucion = 0;
            }
        }
        if (modo.equals(Operacion.Procesar)) {
            if (pasoEjecucion < pasosEjecucionMaximos) {
                // Within step 1 the frame advances first: with 30 frames nImagen 28 becomes 29; at
                // 29, or once continuar is false, the step becomes 2 and nImagen resets to 0.
                if (nImagen < (nTotalImagenes - 1) && pasoEjecucion == 1 && continuar) {
                    nImagen++;
                } else {
                    pasoEjecucion++;
                    nImagen = 0;
                }
            } else {
                // After step 2 both lists advance and the step and frame reset; running out of
                // either ends the run.
                if (iterTareas.hasNext()) {
                    tar = iterTareas.next();
                    rutaRaiz = tar.getRutaDeImagenes();
                } else {
                    estado = Estado.Terminado;
                }
                if (iterTareasAnt.hasNext()) {
                    tarAnt = iterTareasAnt.next();
                    rutaRaizAnt = tarAnt.getRutaDeImagenes();
                } else {
                    estado = Estado.Terminado;
                }
                pasoEjecucion = 0;
                nImagen = 0;
            }
        }
        // Postprocessing only advances to the next task.
        if (modo.equals(Operacion.Postprocesar) && iterTareas.hasNext()) {
            rutaRaiz = iterTareas.next().getRutaDeImagenes();
        }
        // Wakes the worker waiting in the stage loop; a notify with no thread waiting has no
        // effect.
        synchronized (lockObj) {
            lockObj.notify(); //reanuda el proceso
        }
    }

    /**
     * Mirror of nextPasoEjecucion: steps back a frame within step 1, then a step, and at step 0
     * moves the iterators back.
     */
    public void prevPasoEjecucion() {
        if (modo.equals(Operacion.Preprocesar)) {
            if (pasoEjecucion > 0) {
                pasoEjecucion--;
            } else {
                // ListIterator.previous() right after next() returns the same element, so the
                // first backward move reselects the current task.
                if (iterTareas.hasPrevious()) { //hasPrevious true si tiene un elemento anterior
                    tar = iterTareas.previous(); //tarea anterior
                    rutaRaiz = tar.getRutaDeImagenes();
                }
            }
        }
        if (modo.equals(Operacion.Procesar)) {
            if (pasoEjecucion > 0) {
                if (nImagen > 0 && pasoEjecucion == 1) {
                    nImagen--;
                } else {
                    pasoEjecucion--;
                    nImagen = 0;
                }
            } else {
                // The previous-day iterator moves back only together with today's, keeping the
                // pair.
                if (iterTareas.hasPrevious()) {
                    tar = iterTareas.previous();
                    rutaRaiz = tar.getRutaDeImagenes();
                    if (iterTareasAnt.hasPrevious()) {
                        tarAnt = iterTareasAnt.previous();
                        rutaRaizAnt = tarAnt.getRutaDeImagenes();
                    }
                }
            }
        }
        // Sets Ejecucion even when nothing moved and wakes the worker to rerun the current step.
        estado = Estado.Ejecucion; //pasa el estado a ejecucion
        synchronized (lockObj) {
            lockObj.notify(); //reanuda el proceso
        }
    }

    /**
     * Returns to the start without waking the worker; new iterators are created over the current
     * lists.
     */
    public void reset() {
        porcentaje = 0;
        estado = Estado.Pausado;
        pasoEjecucion = 0;
        nImagen = 0;

        if (rutaImagenes != null) {
            iterTareas = rutaImagenes.listIterator();
        }

        if (rutaImagenesAnt != null) {
            iterTareasAnt = rutaImagenesAnt.listIterator();
        }
    }

    /**
     * Writes the plate's new state for rutaRaiz to the Tareas table, and in processing also its
     * live and dead counts.
     */
    public void actualizarTarea() {
        //Conexión base de datos para añadir el resultado añadido a la base de datos
        PreparedStatement pst = null;
        String resultado = null;

        //actualizar estado tarea
        try {
            // The row is matched by its image path, so rutaRaiz must equal the stored path
            // exactly.
            pst = DB_Connection.prepareStatement("UPDATE BiopolisDB.Tareas SET estado=? where rutaDeImágenes=?");
            if (modo.equals(Operacion.Preprocesar)) {
                resultado = "preprocesada";
            } else {
                resultado = "procesada";
            }

            pst.setString(1, resultado);
            pst.setString(2, rutaRaiz);
            pst.executeUpdate();
            System.out.println("Guardada placa " + resultado + " en base de datos");

        } catch (SQLException ex) {
            Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
            error = true;
        } finally {
            try {
                if (pst != null) {
                    pst.close();
                }
            } catch (SQLException ex) {
                Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                error = true;
            }
        }
        //actualizar vivos y muertos de la placa
        if (modo.equals(Operacion.Procesar)) {
            try {
                int vivosPlacas = numCeVivos;
                // Dead count assumes 10 starting specimens: 7 alive gives 3 dead, and more than 10
                // alive gives a negative count.
                int vivosIniciales = 10;
                pst = DB_Connection.prepareStatement("UPDATE BiopolisDB.Resultados, BiopolisDB.Tareas SET vivos=?, muertos =?, modo='automatico' where BiopolisDB.Tareas.idTareas=BiopolisDB.Resultados.idTareas AND rutaDeImágenes=?");
                pst.setInt(1, vivosPlacas);
                pst.setInt(2, vivosIniciales - vivosPlacas);
                pst.setString(3, rutaRaiz);
                pst.executeUpdate();
            } catch (SQLException ex) {
                Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                logger.log(Level.SEVERE, null, ex);
                error = true;
            } finally {
                try {
                    if (pst != null) {
                        pst.close();
                    }
                } catch (SQLException ex) {
                    Logger.getLogger(OpenCV_Engine.class.getName()).log(Level.SEVERE, null, ex);
                    error = true;
                    logger.log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Keeps only tasks whose probeta number is in placas, in both lists, and restarts both
     * iterators; removal happens on a copy while the original is iterated, so the loop never
     * changes the list it walks.
     */
    public void limitarPlacas(List<Integer> placas) {
        LinkedList<Tarea> temp = new LinkedList<>();
        temp.addAll(rutaImagenes);
        for (Tarea tarea : rutaImagenes) {
            if (!placas.contains(tarea.getNumeroDeProbeta())) {
                temp.remove(tarea);
            }
        }
        rutaImagenes = temp;

        temp = new LinkedList<>();
        temp.addAll(rutaImagenesAnt);
        for (Tarea tarea : rutaImagenesAnt) {
            if (!placas.contains(tarea.getNumeroDeProbeta())) {
                temp.remove(tarea);
            }
        }
        rutaImagenesAnt = temp;

        iterTareas = rutaImagenes.listIterator();
        iterTareasAnt = rutaImagenesAnt.listIterator();
    }

    /**
     * Single-number form; the previous-day list is filtered and its iterator restarted only in
     * processing mode.
     */
    public void limitarPlacas(int placas) {
        LinkedList<Tarea> temp = new LinkedList<>();
        temp.addAll(rutaImagenes);
        for (Tarea tarea : rutaImagenes) {
            if (placas != tarea.getNumeroDeProbeta()) {
                temp.remove(tarea);
            }
        }
        rutaImagenes = temp;
        iterTareas = rutaImagenes.listIterator();

        temp = new LinkedList<>();
        if (modo == Operacion.Procesar) {
            temp.addAll(rutaImagenesAnt);
            for (Tarea tarea : rutaImagenesAnt) {
                if (placas != tarea.getNumeroDeProbeta()) {
                    temp.remove(tarea);
                }
            }
            rutaImagenesAnt = temp;
            iterTareasAnt = rutaImagenesAnt.listIterator();
        }
    }

    /**
     * Keeps tasks whose condition name matches case-insensitively; the previous-day list is
     * filtered only in processing mode.
     */
    public void limitarCondiciones(String condicion) {
        LinkedList<Tarea> temp = new LinkedList<>();
        temp.addAll(rutaImagenes);
        for (Tarea tarea : rutaImagenes) {
            if (!condicion.equalsIgnoreCase(tarea.getNombreCondiciones())) {
                temp.remove(tarea);
            }
        }
        rutaImagenes = temp;
        iterTareas = rutaImagenes.listIterator();

        if (modo == Operacion.Procesar) {
            temp = new LinkedList<>();
            temp.addAll(rutaImagenesAnt);
            for (Tarea tarea : rutaImagenesAnt) {
                if (!condicion.equalsIgnoreCase(tarea.getNombreCondiciones())) {
                    temp.remove(tarea);
                }
            }
            rutaImagenesAnt = temp;
            iterTareasAnt = rutaImagenesAnt.listIterator();
        }
    }

    /**
     * After this the buffers, histories and colorNew are null, and any stage method called again
     * would fail on them.
     */
    public void liberarMemoria() {
        this.vectorI = null;
        this.vectorIb = null;
        this.circuloI = null;
        this.circuloImBW = null;
        this.historico1 = null;
        this.historico2 = null;
        this.colorNew = null;
    }

    /**
     * Selects which stage run() and call() execute.
     */
    public enum Operacion {

        Preprocesar, Procesar, Postprocesar
    }

    /**
     * Pausado after a step in step mode, Ejecucion while working, Terminado ends the stage loops.
     */
    public enum Estado {

        Pausado, Ejecucion, Terminado
    }
}
