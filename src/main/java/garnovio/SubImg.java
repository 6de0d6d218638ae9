/*
 * Segments one colour image and picks out a single blob for frame-to-frame tracking. The
 * constructor keeps a BGR image and a mask and allocates img, a blank single-channel image of the
 * same size. extractAzulesyVerdes writes into img the blue or green pixels not masked out by red,
 * and getContours collects the outlines of img into contours. On a first frame
 * selectCentralContour picks the outline around the image centre; on later frames matchContour
 * picks the outline most like the previous frame's choice and stores the shift in warp_matrix.
 * drawSelectedContours then redraws img as that filled shape for Compara and ComparaConBGR, and
 * release frees every Mat, including the two passed in.
 */
package garnovio;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class SubImg {
    public int cantidadPixeles = 0;
    /**
     * image and maskIn are the caller's Mats held by reference; release() releases them, so the
     * caller must not use them afterwards.
     */
    public Mat image = null;
    public Mat img = null;
    public Mat maskIn = null;
    int rows = 0;
    int cols = 0;
    // Contours:
    List<MatOfPoint> contours = new ArrayList<>();
    // Contours selected as best candidates for the C.elegans:
    List<MatOfPoint> selected_contours = new ArrayList<>();
    double area = 0;
    //Warp matrix with the translation from the previous contour to the current one
    Mat warp_matrix = Mat.eye(2, 3, CvType.CV_32F);
    //Circular or not?
    boolean circularidad = false;
    //Match contour quality
    double distancia_minima = 1000;
    Scalar colorNew = new Scalar(0, 0, 0);
    
    public SubImg(Mat image_, Mat maskIn_) {
        image = image_;
        rows = image.rows();
        cols = image.cols();
        maskIn = maskIn_;
        img = Mat.zeros(rows, cols, CvType.CV_8U);
    }
    
    public void extractAzulesyVerdes() {
        List<Mat> listaBGR = new ArrayList<Mat>();
        // With OpenCV's usual BGR order, index 0 is blue, 1 green and 2 red.
        Core.split(image, listaBGR);
        
        // Per byte, img = (B AND NOT R) OR (G AND NOT R): B=255,G=0,R=0 gives 255 while
        // B=255,G=0,R=255 gives 0. The result need not be binary, since B=200,R=0 gives 200.
        Core.bitwise_not(listaBGR.get(2), listaBGR.get(2));
        Core.bitwise_and(listaBGR.get(2), listaBGR.get(0), listaBGR.get(0));
        Core.bitwise_and(listaBGR.get(2), listaBGR.get(1), listaBGR.get(1));
        Core.bitwise_or(listaBGR.get(0), listaBGR.get(1), img);
        // maskIn must be 8-bit, single channel and the same size; zero mask pixels clear img.
        Core.bitwise_and(img, maskIn, img);
        
        listaBGR.get(0).release();
        listaBGR.set(0, null);
        listaBGR.get(1).release();
        listaBGR.set(1, null);
        listaBGR.get(2).release();
        listaBGR.set(2, null);
    }
    
    public void getContours() {
        Mat mat_aux = new Mat();
        // RETR_LIST returns inner and outer outlines without hierarchy, and any nonzero pixel
        // counts as foreground. Results are appended, so a second call duplicates entries.
        Imgproc.findContours(img, contours, mat_aux, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
        mat_aux.release();
        mat_aux = null;
    }

    public void selectCentralContour(double area_min) {
        MatOfPoint contour = null;
        double distancia;
        Point pixel_central = new Point(cols / 2, rows / 2);
        // Local variable, separate from the field of the same name. Starting at 1000 also rejects
        // any contour more than 1000 px from the centre.
        double distancia_minima = 1000;
        int i_minima = 0;
        boolean encontrado = false;
        for (int i=0; i<contours.size(); i++) {
            contour = contours.get(i);
            double area = Imgproc.contourArea(contour);
            MatOfPoint2f myPts = new MatOfPoint2f();
            contour.convertTo(myPts, CvType.CV_32FC2);
            // The signed distance is positive inside and negative outside, so after negation a
            // centre 5 px inside gives -5 and one 3 px outside gives 3. The smallest value wins,
            // and ties keep the earlier index.
            distancia = -Imgproc.pointPolygonTest(myPts, pixel_central, true);
            if ((distancia < distancia_minima) && (area >= area_min)) {
                distancia_minima = distancia;
                i_minima = i;
                encontrado = true;
            }
            myPts.release();
            myPts = null;
        }
        pixel_central = null;
        // The winner is kept only if the centre lies inside it or at most 20 px outside, and its
        // closed perimeter is under 200 px; otherwise selected_contours stays unchanged.
        if (encontrado && (distancia_minima <= 20)) {
            MatOfPoint2f NewContour = new MatOfPoint2f(contours.get(i_minima).toArray());
            double perimeter = Imgproc.arcLength(NewContour, true);
            NewContour.release();
            NewContour = null;
            if (perimeter < 200) {
                this.area = Imgproc.contourArea(contours.get(i_minima));
                selected_contours.add(contours.get(i_minima));
            }
        }
    }
    
    public void matchContour(List<MatOfPoint> selected_contours_ant, double area_min) {
        // Ends as 0 with no previous contour, 1000 when no candidate passes, else the best score.
        distancia_minima = 0;
        boolean encontrado = false;
        if (selected_contours_ant.size() > 0) {
            // Inicia la comparación con el contorno anterior:
            distancia_minima = 1000;
            double distancia;
            // Only the first previous contour is compared. cy_ant holds the bounding-box centre's
            // x and cx_ant its y, both truncated by integer division.
            Rect boundingbox_ant = Imgproc.boundingRect(selected_contours_ant.get(0));
            double cy_ant = boundingbox_ant.x + boundingbox_ant.width / 2;
            double cx_ant = boundingbox_ant.y + boundingbox_ant.height / 2;
            double area_ant = Imgproc.contourArea(selected_contours_ant.get(0));
            MatOfPoint2f myPts_ant = new MatOfPoint2f();
            selected_contours_ant.get(0).convertTo(myPts_ant, CvType.CV_32FC2);
            double perimeter_ant = Imgproc.arcLength(myPts_ant, true);
            RotatedRect rect_ant = Imgproc.minAreaRect(myPts_ant);
            double height_ant = rect_ant.size.height;
            double width_ant = rect_ant.size.width;
            // Compacidad is min-area-rectangle area over contour area. Circularidad is the short
            // side over the long side, 1.0 for equal sides, including both zero.
            double compacidad_ant = height_ant * width_ant / area_ant;
            double circularidad_ant = 1.0;
            if (height_ant > width_ant) circularidad_ant = width_ant/height_ant;
            else if (width_ant > 0) circularidad_ant = height_ant/width_ant;
            boundingbox_ant = null;
            myPts_ant.release();
            myPts_ant = null;
            rect_ant = null;
            MatOfPoint contour = null;
            int i_minima = 0;
            double area_diff;
            double perimeter_diff;
            double compacidad_diff;
            double circularidad_diff;
            for (int i=0; i<contours.size(); i++) {
                contour = contours.get(i);
                double area_act = Imgproc.contourArea(contour);
                // A previous area of 400 allows candidates from area_min up to just under 800.
                if ((area_act >= area_min) && (area_act < 2*area_ant)) {
                    MatOfPoint2f myPts = new MatOfPoint2f();
                    contour.convertTo(myPts, CvType.CV_32FC2);
                    double perimeter = Imgproc.arcLength(myPts, true);
                    RotatedRect rect = Imgproc.minAreaRect(myPts);
                    double height = rect.size.height;
                    double width = rect.size.width;
                    double compacidad = height * width / area_act;
                    double circularidad_act = 1.0;
                    if (height > width) circularidad_act = width/height;
                    else if (width > 0) circularidad_act = height/width;

                    // Areas 400 and 300 give sqrt(100)/2 = 5, perimeters 100 and 94 give 2,
                    // circularities 0.5 and 0.4 give 2, and equal compactness gives 0, so
                    // distancia = sqrt(33) ≈ 5.74.
                    area_diff = Math.sqrt(Math.abs(area_ant - area_act)) / 2;
                    perimeter_diff = (perimeter_ant - perimeter) / 3;
                    compacidad_diff = compacidad_ant - compacidad;
                    circularidad_diff = 20 * (circularidad_ant - circularidad_act);
                    distancia = Math.sqrt((area_diff * area_diff) + (perimeter_diff * perimeter_diff) + (circularidad_diff * circularidad_diff) + (compacidad_diff * compacidad_diff));
                    
                    if (distancia < distancia_minima) {
                        distancia_minima = distancia;
                        i_minima = i;
                        encontrado = true;
                        // Set with each new best, so after the loop it describes the chosen pair:
                        // true if either side ratio exceeds 0.8.
                        if ((circularidad_ant > 0.8) || (circularidad_act > 0.8)) {
                            circularidad = true;
                        }
                        else {
                            circularidad = false;
                        }
                    }
                    myPts.release();
                    myPts = null;
                    rect = null;
                }    
            }
            if (encontrado) {
                Rect boundingbox = null;
                selected_contours.add(contours.get(i_minima));
                area = Imgproc.contourArea(contours.get(i_minima));
                boundingbox = Imgproc.boundingRect(contours.get(i_minima));
                double cy = boundingbox.x + boundingbox.width / 2;
                double cx = boundingbox.y + boundingbox.height / 2;
                // Only the translation column changes: row 0 takes the x shift and row 1 the y
                // shift of the bounding-box centre. With no match, warp_matrix keeps its earlier
                // values.
                warp_matrix.put(0, 2, cy - cy_ant); //updating translation parameters x and y
                warp_matrix.put(1, 2, cx - cx_ant);
                boundingbox = null;
            }
        }
    }
    
    public void drawSelectedContours() {
        colorNew.val[0] = 0;
        colorNew.val[1] = 0;
        colorNew.val[2] = 0;
        img.setTo(colorNew);
        colorNew.val[0] = 255;
        colorNew.val[1] = 255;
        colorNew.val[2] = 255;
        // Index 0 with thickness -1 fills only the first selected contour; img has one channel, so
        // only the first Scalar value is used.
        Imgproc.drawContours(img, selected_contours, 0, colorNew, -1);
    }
    
    public void release() {
        // Entries of selected_contours are the same objects taken from contours. Afterwards image,
        // maskIn, img and warp_matrix are null, so no other method may be called.
        for (int i=0; i<contours.size(); i++) {
            contours.get(i).release();
            contours.set(i, null);
        }
        for (int i=0; i<selected_contours.size(); i++) {
            selected_contours.get(i).release();
            selected_contours.set(i, null);
        }
        if (image != null) {
            image.release();
            image = null;
        }
        if (maskIn != null) {
            maskIn.release();
            maskIn = null;
        }
        if (img != null) {
            img.release();
            img = null;
        }
        if (warp_matrix != null) {
            warp_matrix.release();
            warp_matrix = null;
        }
        colorNew = null;
    }
    
    public int Compara(Mat image) {
        int diferencia = 0;
        // Loops over the argument's size, so it must be no larger than img; it counts pixels whose
        // first channel differs.
        for (int i=0; i<image.rows(); i++) {
            for (int j=0; j<image.cols(); j++) {
                double []p1 = image.get(i, j);
                double []p2 = img.get(i, j);
                if (p1[0] != p2[0]) {
                    diferencia++;
                }
            }
        }
        return diferencia;
    }
    
    public int ComparaConBGR(Mat image) {
        int diferencia = 0;
        for (int i=0; i<image.rows(); i++) {
            for (int j=0; j<image.cols(); j++) {
                double []p1 = image.get(i, j);
                double []p2 = img.get(i, j);
                // Counts pixels white in img whose third channel in the argument (red under BGR
                // order) is 255; the argument needs at least three channels.
                if (p2[0]==255 && p1[2]==255) {
                    diferencia++;
                }
            }
        }
        return diferencia;
    }
}
