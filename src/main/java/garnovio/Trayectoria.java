package garnovio;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.imgproc.Imgproc;

/**
 * A trajectory contour with the frames where it was seen and the worms tracked along it.
 * Displacements from centroids are scaled by 30 per centroid, while those from the contour are not
 * scaled.
 */
public class Trayectoria {
    // Contorno de la trayectoria en coordenadas de imagen:
    public MatOfPoint trayectoriaContour;
    // Tipo de trayectoria:
    public int tipo = 0;
    // Contorno de la trayectoria en coordenadas de imagen, en coma flotante:
    public MatOfPoint2f trayectoriaContour_f;
    // Vector de imágenes para las que se conoce que la trayectoria existe:
    public List<Integer> imagenes = new ArrayList<Integer>();
    // Lista de trayectoriaCelegans extraídas:
    public List<Celegans> trayectoriaCelegans = new ArrayList<Celegans>();
    // Máxima secuencia de imágenes consecutivas con la trayectoria en el tiempo:
    public int secuencia_maxima = 0;
    public int secuencia_actual = 0;
    
    // Constructora:
    public Trayectoria(MatOfPoint contourTrayec) {
        trayectoriaContour = new MatOfPoint(contourTrayec);
        trayectoriaContour_f = new MatOfPoint2f();
        // convertTo keeps the two channels, so the result is CV_32FC2 as MatOfPoint2f expects.
        trayectoriaContour.convertTo(trayectoriaContour_f, CvType.CV_32F);
    }
    
    /**
     * Returns the last worm centroid in image coordinates. With no worms it returns the first
     * contour point, whose first component becomes y and second becomes x, as in
     * getDispersionTray1, so the contour must then be non-empty.
     */
    public Point getLast_Position() {
        Celegans last_Celegans;
        Point pixel;
        if (trayectoriaCelegans.size() > 0) {
            last_Celegans = trayectoriaCelegans.get(trayectoriaCelegans.size() - 1);
            pixel = last_Celegans.toImgCoordinates(last_Celegans.final_centroide);
        }
        else {
            double [] pixel_vector = trayectoriaContour.get(0, 0);
            pixel = new Point((int)pixel_vector[1], (int)pixel_vector[0]);
        }
        return pixel;
    }
    
    /**
     * trayectoriaContour and trayectoriaContour_f are nulled here, so the contour methods cannot be
     * called afterwards.
     */
    public void release() {
        trayectoriaContour.release();
        trayectoriaContour = null;
        trayectoriaContour_f.release();
        trayectoriaContour_f = null;
        for (int i=0; i<trayectoriaCelegans.size(); i++) {
            trayectoriaCelegans.get(i).release();
            trayectoriaCelegans.set(i, null);
        }
    }
    
    // Actualiza las secuencias de una trayectoria con una nueva imagen:
    public void ActualizaSecuencias(int nImagen) {
        // Compares only with the last recorded image, so frames must come in ascending order.
        // After 3 and 4, adding 5 makes the current run 3. Adding 7 resets it to 1, and so does
        // repeating 4. The first image always starts a run of 1.
        int siguienteImagen = -1;
        if (imagenes.size() > 0) {
            siguienteImagen = imagenes.get(imagenes.size() - 1) + 1;
        }
        if (siguienteImagen == nImagen) secuencia_actual++;
        else secuencia_actual = 1;
        if (secuencia_actual > secuencia_maxima) secuencia_maxima = secuencia_actual;
        imagenes.add(nImagen);
    }
    
    // Curvatura máxima extraída de todos los centroides:
    public double getMaximaCurvatura() {
        // Stays 0 when there are no worms or every curvature is 0 or below.
        double maximaCurvatura = 0;
        for (int i=0; i<trayectoriaCelegans.size(); i++) {
            double curvatura = trayectoriaCelegans.get(i).getCurvatura();
            if (curvatura > maximaCurvatura) {
                maximaCurvatura = curvatura;
            }
        }
        return maximaCurvatura;
    }
    
    // Máximo desplazamiento entre dos centroides:
    public double getMaximoDesplazamiento() {
        double maximoDesplazamiento = 0;
        Point pt1, pt2;
        // Uses final_centroide as stored, without the toImgCoordinates call the other methods
        // make. It compares every pair, about n²/2 distances.
        for (int i=0; i<trayectoriaCelegans.size(); i++) {
            pt1 = trayectoriaCelegans.get(i).final_centroide;
            for (int j=i+1; j<trayectoriaCelegans.size(); j++) {
                pt2 = trayectoriaCelegans.get(j).final_centroide;
                double desplazamiento = pt1.distance(pt2);
                if (desplazamiento > maximoDesplazamiento) maximoDesplazamiento = desplazamiento;
            }
        }
        return maximoDesplazamiento;
    }
    
    // Desplazamiento para una trayectoria con centroides (media por imagen, escalada por 30):
    public double getDesplazamientoTray2() {
        Point pt_ant, pt_act;
        double desplazamiento = 0;
        if (trayectoriaCelegans.size() > 0) {
            Celegans first_Celegans = trayectoriaCelegans.get(0);
            pt_ant = first_Celegans.toImgCoordinates(first_Celegans.final_centroide);
            Celegans act_Celegans;
            for (int i=1; i<trayectoriaCelegans.size(); i++) {
                act_Celegans = trayectoriaCelegans.get(i);
                pt_act = act_Celegans.toImgCoordinates(act_Celegans.final_centroide);
                desplazamiento += pt_ant.distance(pt_act);
                pt_ant.x = pt_act.x; pt_ant.y = pt_act.y;
            }
            // The sum of step lengths is divided by the number of centroids, not steps, then times
            // 30. Centroids at (0,0), (3,4), (6,8) give 10/3*30 = 100. A single centroid gives 0.
            desplazamiento = 30*(desplazamiento / trayectoriaCelegans.size());
        }
        return desplazamiento;
    }
    
    // Desplazamiento para una trayectoria SIN centroides: la mitad de la longitud del contorno cerrado
    public double getDesplazamientoTray1() {
        // A closed contour around a thin path runs along it and back, so half the perimeter counts
        // the path once.
        double desplazamientoTotal = Imgproc.arcLength(trayectoriaContour_f, true) / 2;
        return desplazamientoTotal;
    }
    
    // Desplazamiento de la tray2 de posición index, más la parte que le corresponde del desplazamiento
    // de la trayectoria SIN centroides que no explican las tray2:
    public double getDesplazamientoTray1(List<Trayectoria> trays2, int index) {
        // Takes the half perimeter minus all tray2 displacements and splits a positive remainder
        // evenly, adding one share to tray2 index. A half perimeter of 100 with tray2s of 30 and
        // 20 and index 0 gives 30 + 50/2 = 55. No tray2s gives 0, and an index out of range gets
        // only the share.
        double desplazamientoTray1 = Imgproc.arcLength(trayectoriaContour_f, true) / 2;
        double desplazamientoIndex = 0;
        if (trays2.size() > 0) {
            Trayectoria tray2_ant;
            for (int j=0; j<trays2.size(); j++) {
                tray2_ant = trays2.get(j);
                // Guarda el desplazamiento de la tray2 que se está procesando en este momento:
                if (j==index) {
                    desplazamientoIndex = tray2_ant.getDesplazamientoTray2();
                    desplazamientoTray1 -= desplazamientoIndex;
                }
                else desplazamientoTray1 -= tray2_ant.getDesplazamientoTray2();
            }
            if (desplazamientoTray1 > 0) desplazamientoIndex += desplazamientoTray1 / trays2.size();
        }
        return desplazamientoIndex;
    }
    
    // Dispersion total para una trayectoria 2. Es el máximo desplazamiento de los centroides respecto al primero
    public double getDispersionTray2() {
        double dispersion = 0;
        if (trayectoriaCelegans.size() > 0) {
            Celegans first_Celegans = trayectoriaCelegans.get(0);
            Point first_pixel;
            first_pixel = first_Celegans.toImgCoordinates(first_Celegans.final_centroide);
            Celegans act_Celegans;
            for (int j=1; j<trayectoriaCelegans.size(); j++) {
                act_Celegans = trayectoriaCelegans.get(j);
                Point act_pixel = act_Celegans.toImgCoordinates(act_Celegans.final_centroide);
                double desplazamiento = first_pixel.distance(act_pixel);
                if (desplazamiento > dispersion) dispersion = desplazamiento;
            }
            // Largest distance from the first centroid, divided by the centroid count and times
            // 30. A farthest point 10 px away among 3 centroids gives 100.
            dispersion = 30*(dispersion / trayectoriaCelegans.size());
        }
        return dispersion;
    }
    
    // Dispersion total para una trayectoria1. Es el desplazamiento máximo entre dos puntos del contorno
    public double getDispersionTray1() {
        double dispersion = 0;
        Point first_pixel = new Point(0, 0);
        Point act_pixel = new Point(0, 0);
        // Checks every pair of contour points, with coordinates cut to int. A contour with fewer
        // than two points gives 0.
        for (int i=0; i<trayectoriaContour.height()-1; i++) {
            double [] first_pixel_vector = trayectoriaContour.get(i, 0);
            first_pixel.x = (int)first_pixel_vector[1];
            first_pixel.y = (int)first_pixel_vector[0];
            for (int j=i+1; j<trayectoriaContour.height(); j++) {
                double [] pixel_vector = trayectoriaContour.get(j, 0);
                act_pixel.x = (int)pixel_vector[1];
                act_pixel.y = (int)pixel_vector[0];
                double desplazamiento = first_pixel.distance(act_pixel);
                if (desplazamiento > dispersion) dispersion = desplazamiento;
            }
        }
        return dispersion;
    }
    
    // Determina si alguna imagen de la trayectoria aparece en todas las tray2 del vector
    boolean coincidenImagenes(List<Trayectoria> trays2) {
        // For each own image, counts the tray2s that contain it, and the break keeps one count per
        // tray2. The result is true when some image appears in all tray2s. An empty trays2 gives
        // true, even with no images.
        boolean coinciden = false;
        int contadorMaximo = 0;
        int [] contadorImagenesCoincidentes = new int[imagenes.size()];
        for (int i1=0; i1<imagenes.size(); i1++) {
            int imagen1 = imagenes.get(i1);
            contadorImagenesCoincidentes[i1] = 0;
            for (int j=0; j<trays2.size(); j++) {
                Trayectoria tray2_ant = trays2.get(j);
                for (int i2=0; i2<tray2_ant.imagenes.size(); i2++) {
                    int imagen2 = tray2_ant.imagenes.get(i2);
                    if (imagen1 == imagen2) {
                        contadorImagenesCoincidentes[i1]++;
                        break;
                    }
                }
            }
            if (contadorImagenesCoincidentes[i1] > contadorMaximo) {
                contadorMaximo = contadorImagenesCoincidentes[i1];
            }
        }
        if (contadorMaximo == trays2.size()) {
            coinciden = true;
        }
        return coinciden;
    }
}
