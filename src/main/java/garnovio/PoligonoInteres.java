/*
 * Finds the largest white region in a binary image, takes its convex hull as the region of
 * interest, and builds two 1944×1944 masks: maskIn, the filled hull, and maskParedes, a band just
 * outside it. CalcularFrom must run before pixelIn or pixelInParedes, which read those masks. getQ
 * classifies pixels by quadrant around the region's centroid (cx, cy). Pixels are java.awt.Point
 * with x as row and y as column, and release() frees the masks and hulls and marks the polygon
 * empty again.
 */
package garnovio;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;

public class PoligonoInteres {

	/**
	 * Side of the square kernel that grows maskIn into the wall band, so the band reaches about 57
	 * pixels beyond the hull.
	 */
	private int radio_zonaParedes = 115;

	public int radio_min = 30;
	public int radio_max = 800;
	public int size_erode = 19;
	public int size_dilate = 10;
	public double area = 0;
	/**
	 * Centroid row and column; 972 is kept until CalcularFrom finds a contour.
	 */
	public int cx = 972;
	public int cy = 972;

	public int margen = 0;

	public List<MatOfPoint> contour_list = new ArrayList<MatOfPoint>();

	public Mat maskIn = null;
	public Mat maskParedes = null;

	private boolean poligonoisEmpty = true;

	/**
	 * Maps the indices returned by convexHull back to contour points, in hull order.
	 */
	private static MatOfPoint hull2Points(MatOfInt hull, MatOfPoint contour) {

		List<Point> puntos_contorno = contour.toList();

		List<Point> hull_puntos = new ArrayList<Point>();
		List<Integer> indexes = hull.toList();
		for (Integer index : indexes) {
			hull_puntos.add(puntos_contorno.get(index));
		}

		MatOfPoint puntos = new MatOfPoint();
		puntos.fromList(hull_puntos);

		for (int i = 0; i < hull_puntos.size(); i++) {
			hull_puntos.set(i, null);
		}

		for (int i = 0; i < puntos_contorno.size(); i++) {
			puntos_contorno.set(i, null);
		}

		return puntos;
	}

	/**
	 * Changes imBW_Mat in place: erosion with a 19×19 square removes small white specks, then a
	 * 10×10 dilation partly regrows what remains. Each call appends a hull to contour_list, but
	 * maskIn is drawn from index 0, so only the first hull since the last release() shapes the
	 * masks.
	 */
	public void CalcularFrom(Mat imBW_Mat) {

		// Erosión y dilatación de imBW_Mat para eliminar ruido
		Mat element_erode = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(size_erode, size_erode));
		Imgproc.erode(imBW_Mat, imBW_Mat, element_erode);
		element_erode.release();
		element_erode = null;

		Mat element_dilate = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(size_dilate, size_dilate));
		Imgproc.dilate(imBW_Mat, imBW_Mat, element_dilate);
		element_dilate.release();
		element_dilate = null;

		List<MatOfPoint> contours_blancos = new ArrayList<MatOfPoint>();
		Mat mat_aux = new Mat();
		Imgproc.findContours(imBW_Mat, contours_blancos, mat_aux, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
		mat_aux.release();
		mat_aux = null;

		double area_contour_blanco_maxima = 0;
		int i_maxima = 0;
		MatOfPoint contour_blanco = null;

		// Strictly greater keeps the first of equal areas; i_maxima starts at 0, so if every
		// contour has area 0 the first one is still chosen.
		for (int i = 0; i < contours_blancos.size(); i++) {
			contour_blanco = contours_blancos.get(i);
			double area_contour_blanco = Imgproc.contourArea(contour_blanco);
			if (area_contour_blanco > area_contour_blanco_maxima) {
				area_contour_blanco_maxima = area_contour_blanco;
				i_maxima = i;
			}
		}

		this.area = area_contour_blanco_maxima;

		// False only when no contour was found; then nothing is added and the polygon stays empty.
		if (i_maxima < contours_blancos.size()) {

			contour_blanco = contours_blancos.get(i_maxima);

			Moments p = Imgproc.moments(contour_blanco);

			// m10/m00 is the mean column and m01/m00 the mean row, so cy gets the column and cx
			// the row, matching the row-first pixel convention.
			cy = (int) (p.get_m10() / p.get_m00());
			cx = (int) (p.get_m01() / p.get_m00());

			MatOfInt hull_indices = new MatOfInt();
			Imgproc.convexHull(contour_blanco, hull_indices);

			MatOfPoint poligono_interes_contour = hull2Points(hull_indices, contour_blanco);
			hull_indices.release();
			hull_indices = null;
			this.contour_list.add(poligono_interes_contour);
			poligonoisEmpty = false;
		}

		// Crear máscara para el area de interes (interior)
		maskIn = Mat.zeros(1944, 1944, CvType.CV_8UC1);
		// Thickness −1 fills the hull.
		Imgproc.drawContours(maskIn, contour_list, 0, new Scalar(255, 255, 255), -1);

		// Crear máscara para la zona de las paredes (exterior)
		maskParedes = Mat.zeros(1944, 1944, CvType.CV_8UC1);
		Mat element = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(radio_zonaParedes, radio_zonaParedes));
		Imgproc.dilate(maskIn, maskParedes, element);
		// The dilated mask minus the original leaves only the ring outside the hull.
		Core.absdiff(maskParedes, maskIn, maskParedes);
		element.release();
		element = null;

		// VACIA VECTOR DE MatOfPoints
		for (int i = 0; i < contours_blancos.size(); i++) {
			contours_blancos.get(i).release();
			contours_blancos.set(i, null);
		}
	}

	public void release() {
		for (int i=0; i<contour_list.size(); i++) {
			contour_list.get(i).release();
			contour_list.set(i, null);
		}
		contour_list.clear();
		if (maskIn!=null) {
			maskIn.release();
			maskIn = null;
		}
		if (maskParedes!=null) {
			maskParedes.release();
			maskParedes = null;
		}
		
		poligonoisEmpty = true;
	}
	
	public boolean pixelIn(java.awt.Point pixel) {
		boolean isIn = false;

		// Pixels outside 0 to 1943 on either axis return false without reading the mask; maskIn is
		// read at (row = x, column = y).
		if ((pixel.x >= 0) && (pixel.x < 1944) && (pixel.y >= 0) && (pixel.y < 1944)) {
			double dentro;
			dentro = maskIn.get(pixel.x, pixel.y)[0];
			if (dentro == 255) {
				isIn = true;
			}
		}
		return isIn;
	}

	/**
	 * Returns 0 to 3 for the quadrant around (cx, cy) when the pixel lies between radio_min and
	 * radio_max from it, else −1; pixels within margen of either centre line also give −1. With cx
	 * = cy = 972 and margen 0, pixel (900, 1000) is about 77 away, with x below and y above the
	 * centre, so q = 1.
	 */
	public int getQ(java.awt.Point pixel) {
		int q = -1;

		double radio = Math.sqrt((pixel.x - cx) * (pixel.x - cx) + (pixel.y - cy) * (pixel.y - cy));

		if ((radio >= radio_min) && (radio <= radio_max)) {
			if ((pixel.x < (cx - margen)) && (pixel.y < (cy - margen))) {
				q = 0;
			} else if ((pixel.x < (cx - margen)) && (pixel.y > (cy + margen))) {
				q = 1;
			} else if ((pixel.x > (cx + margen)) && (pixel.y < (cy - margen))) {
				q = 2;
			} else if ((pixel.x > (cx + margen)) && (pixel.y > (cy + margen))) {
				q = 3;
			} else {
				q = -1;
			}
		}
		return q;
	}
	
	public boolean pixelInParedes(java.awt.Point pixel) {
		boolean isInParedes = false;

		if ((pixel.x >= 0) && (pixel.x < 1944) && (pixel.y >= 0) && (pixel.y < 1944)) {
			double dentro;
			dentro = maskParedes.get(pixel.x, pixel.y)[0];
			if (dentro == 255) {
				isInParedes = true;
			}
		}
		return isInParedes;
	}

	/**
	 * True until CalcularFrom finds a contour, and again after release().
	 */
	public boolean isEmpty() {
		return poligonoisEmpty;
	}

}
