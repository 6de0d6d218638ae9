/*
 * Holds one detected worm's contour, bounding box and skeleton measurements, and compares it with
 * trajectory contours, other worms and warped skeletons. Skeleton, end and centroid points are
 * stored in bounding-box coordinates with x as row and y as column. toImgCoordinates shifts them
 * into full-image coordinates for the contour, mask and drawing steps, which then swap x and y
 * because OpenCV points are (column, row); distSkeletons instead applies the box offsets itself.
 * Each OpenCV Mat made for a test is released before the method returns.
 */
package garnovio;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

public class Celegans {

   public MatOfPoint  contour = null;
   /**
    * Only x, y, width and height are copied in; in toImgCoordinates x offsets image columns and y
    * offsets image rows.
    */
   public Rect  boundingbox = new Rect();
   /**
    * Points in bounding-box coordinates, x as row and y as column; java.awt.Point, so coordinates
    * are ints.
    */
   public List<Point> final_skeleton = new ArrayList<Point>();		
   public List<Double> final_anchuras = new ArrayList<Double>();    
   public int cantidadPtosAnchuraOk = 0;
   public List<Point> final_endPts = new ArrayList<Point>();			// Puntos extremos del esqueleto
   public Point  final_centroide = new Point();
   /**
    * Skeleton length used as the denominator in getCurvatura; neither constructor sets it.
    */
   public double final_longitud = 0.0;
   public boolean isOK = false;
   
   public boolean vivo = false;

	/**
	 * Copies the contour into a new MatOfPoint and copies the four bounding-box fields; the
	 * skeleton lists and measurements start empty or zero.
	 */
	public Celegans(skeleton skel_in) {
		this.contour = new MatOfPoint(skel_in.contour);
		this.boundingbox.x = skel_in.boundingbox.x;
		this.boundingbox.y = skel_in.boundingbox.y;
		this.boundingbox.height = skel_in.boundingbox.height;
		this.boundingbox.width = skel_in.boundingbox.width;

	}

	/**
	 * The new lists hold the same Point objects as ce's lists, so changing a point through one
	 * worm changes it in the other, while the centroid is copied by value. final_longitud, isOK
	 * and cantidadPtosAnchuraOk keep their defaults.
	 */
	public Celegans(Celegans ce) {
		this.contour = new MatOfPoint(ce.contour);
		this.boundingbox.x = ce.boundingbox.x;
		this.boundingbox.y = ce.boundingbox.y;
		this.boundingbox.height = ce.boundingbox.height;
		this.boundingbox.width = ce.boundingbox.width;

		for (int i = 0; i < ce.final_skeleton.size(); i++) {
			this.final_skeleton.add(ce.final_skeleton.get(i));
		}
		
		for (int i = 0; i < ce.final_anchuras.size(); i++) {
			this.final_anchuras.add(ce.final_anchuras.get(i));
		}
		
		for (int i = 0; i < ce.final_endPts.size(); i++) {
			this.final_endPts.add(ce.final_endPts.get(i));
		}
		
		this.final_centroide.x = ce.final_centroide.x;
		this.final_centroide.y = ce.final_centroide.y;
		
		this.vivo = ce.vivo;
	}
	
	/**
	 * Afterwards boundingbox is null, so toImgCoordinates, distSkeletons and every method built on
	 * them throw NullPointerException; call this only when the worm is no longer used.
	 */
	public void release() {
		if (contour != null) {
			contour.release();
			contour = null;
		}

		if (boundingbox != null) {
			boundingbox = null;
		}		
	}
	
	/**
	 * Percentage by which the skeleton length exceeds the straight end-to-end distance: with
	 * final_longitud 100 and end points 80 apart, (100 − 80) × 100 / 100 = 20. Returns 0 unless
	 * there are exactly two end points.
	 */
	public double getCurvatura() {
		double curvatura = 0;
		if (final_endPts.size() == 2) {
			Point ptIni = final_endPts.get(0);						
			Point ptFin = final_endPts.get(1);
			
			double distanciaEndPts = ptIni.distance(ptFin);
			curvatura = (final_longitud - distanciaEndPts) * 100.0 / final_longitud;	
		}
		return curvatura;
	}

	/**
	 * Row x gets boundingbox.y and column y gets boundingbox.x, both minus one. With box x = 100,
	 * y = 50, point (10, 20) becomes (59, 119): row 59, column 119.
	 */
	public Point toImgCoordinates(Point pSubImg){
		Point pImg = new Point(pSubImg.x + boundingbox.y - 1, pSubImg.y + boundingbox.x - 1);	
		
		return pImg;
	}


	/**
	 * True only when the centroid lies strictly inside the contour; a centroid on the edge gives 0
	 * and counts as outside.
	 */
	public boolean perteneceElegansTrayectoria(MatOfPoint trayectoriaContour) {
		boolean pertenece = false;
		MatOfPoint2f myPts = new MatOfPoint2f();
		trayectoriaContour.convertTo(myPts, CvType.CV_32FC2);

		Point pixel = toImgCoordinates(new Point(final_centroide.x, final_centroide.y));

		// OpenCV points are (column, row), hence pixel.y before pixel.x.
		if (Imgproc.pointPolygonTest(myPts, new org.opencv.core.Point(pixel.y, pixel.x), false) > 0) {
			pertenece = true;
		}

		myPts.release();
		myPts = null;
		
		return pertenece;
	}
	
	
	/**
	 * With measureDist false, pointPolygonTest returns only +1 inside, 0 on the edge and −1
	 * outside, so this is a sign, not a pixel distance.
	 */
	public double distanciaElegansTrayectoria(MatOfPoint trayectoriaContour) {
		MatOfPoint2f myPts = new MatOfPoint2f();
		trayectoriaContour.convertTo(myPts, CvType.CV_32FC2);

		Point pixel = toImgCoordinates(new Point(final_centroide.x, final_centroide.y));

		double distancia = Imgproc.pointPolygonTest(myPts, new org.opencv.core.Point(pixel.y, pixel.x), false);

		myPts.release();
		myPts = null;
		
		return distancia;
	}
	
	/**
	 * Returns the smallest Euclidean distance between the two skeletons in image coordinates, or,
	 * when some points of this skeleton lie strictly inside ce's contour, minus their count (three
	 * points inside gives −3). If either skeleton is empty and none are inside, the starting value
	 * 1944 is returned.
	 */
	public double getDistancia(Celegans ce) {
		double distancia;
		double distancia_min = 1944;

		// Distancia mínima entre puntos de los skeletons
		List<Point> skeleton1 = this.getImgCoordinatesEsqueleto();
		List<Point> skeleton2 = ce.getImgCoordinatesEsqueleto();
		
		for (int i = 0; i < skeleton1.size(); i++) {
			Point pixel1 = skeleton1.get(i);
			for (int j = 0; j < skeleton2.size(); j++) {
				Point pixel2 = skeleton2.get(j);
				int diffx = pixel1.x - pixel2.x;
				int diffy = pixel1.y - pixel2.y;
				distancia = Math.sqrt(diffx * diffx + diffy * diffy);
				if (distancia < distancia_min) {
					distancia_min = distancia;
				}
			}
		}

		// ce's contour is tested as given, so it must be in full-image coordinates with x as
		// column.
		MatOfPoint contorno2 = ce.contour;

		MatOfPoint2f myPts = new MatOfPoint2f();
		contorno2.convertTo(myPts, CvType.CV_32FC2);

		double distancia_max = -1944;
		org.opencv.core.Point pixel;
		List<org.opencv.core.Point> ptosDentro = new ArrayList<org.opencv.core.Point>();

		for (int i = 0; i < skeleton1.size(); i++) {
			Point pixel1 = skeleton1.get(i);
			pixel = new org.opencv.core.Point(pixel1.y, pixel1.x);
			distancia = Imgproc.pointPolygonTest(myPts, pixel, false);
			if (distancia > 0) {
				ptosDentro.add(pixel);
			}
			if (distancia > distancia_max) {
				distancia_max = distancia;
			}
			pixel = null;
		}
		// Si hay puntos del esqueleto dentro del otro contorno, la distancia es negativa
		if (ptosDentro.size() > 0) {
			distancia_min = -ptosDentro.size();
		}

		myPts.release();
		myPts = null;
		
		return distancia_min;
	}
	
	/**
	 * Builds a new list on each call; final_skeleton itself stays in bounding-box coordinates.
	 */
	public List<Point> getImgCoordinatesEsqueleto() {
		
		List<Point> ImgCoordinatesFinalSkeleton = new ArrayList<Point>();
		
		for (int i = 0; i < final_skeleton.size(); i++) {
			Point ptoIMG = toImgCoordinates(final_skeleton.get(i));
			ImgCoordinatesFinalSkeleton.add(ptoIMG);
		}
		
		return ImgCoordinatesFinalSkeleton;
	}
	
	/**
	 * Stops at the first skeleton point strictly inside the contour; an empty skeleton returns
	 * false.
	 */
	public boolean isInContour(MatOfPoint trayectoriaContour) {
		double distancia;
		boolean dentro = false;
		
		List<Point> skeleton1 = this.getImgCoordinatesEsqueleto();

		MatOfPoint2f myPts = new MatOfPoint2f();
		trayectoriaContour.convertTo(myPts, CvType.CV_32FC2);

		Point pixel1 = null;
		org.opencv.core.Point pixel;

		for (int i = 0; i < skeleton1.size(); i++) {
			pixel1 = skeleton1.get(i);
			pixel = new org.opencv.core.Point(pixel1.y, pixel1.x);
			distancia = Imgproc.pointPolygonTest(myPts, pixel, false);
			if (distancia > 0) {
				dentro = true;
				break;
			}
		}
		
		myPts.release();
		myPts = null;
		
		return dentro;
	}

	
	/**
	 * Counts skeleton pixels whose first channel in imgContaminacion is 255, reading at (row,
	 * column), and returns true if at least one pixel is not 255. An empty skeleton gives 0 < 0
	 * and returns false.
	 */
	public boolean arePixelsNotContaminated(MatOfPoint trayectoriaContour, Mat imgContaminacion) {
		int contaminados = 0;
		List<Point> skeleton1 = this.getImgCoordinatesEsqueleto();

		MatOfPoint2f myPts = new MatOfPoint2f();
		trayectoriaContour.convertTo(myPts, CvType.CV_32FC2);

		for (int i = 0; i < skeleton1.size(); i++) {
			Point pixel1 = skeleton1.get(i);
			double color[];
			color = imgContaminacion.get(pixel1.x, pixel1.y);
			if (color[0] == 255) {
				contaminados++;
			}
		}

		myPts.release();
		myPts = null;
		
		boolean hayPixelesNoContaminados = false;
		
		if (contaminados < skeleton1.size()) {
			hayPixelesNoContaminados = true;
		}
		
		return hayPixelesNoContaminados;
	}
	
	/**
	 * Each put writes three bytes per pixel: skeleton pixels become all 255, then end points (255,
	 * 0, 0), overwriting the skeleton where they meet. The centroid gets a circle of radius 4 and
	 * thickness 2 in Scalar(0, 255, 0) plus a default marker in Scalar(255, 0, 0).
	 */
	public void draw(Mat img) {
		Point skelPtI;
		int row, col;
		byte[] color = new byte[3];

		color[0] = (byte) 255;
		color[1] = (byte) 255;
		color[2] = (byte) 255;

		for (int i = 0; i < final_skeleton.size(); i++) {
			skelPtI = toImgCoordinates(this.final_skeleton.get(i));
			row = skelPtI.x;
			col = skelPtI.y;
			img.put(row, col, color);

		}

		color[0] = (byte) 255;
		color[1] = (byte) 0;
		color[2] = (byte) 0;

		for (int i = 0; i < final_endPts.size(); i++) {
			Point endPtI = toImgCoordinates(this.final_endPts.get(i));
			row = endPtI.x;
			col = endPtI.y;
			img.put(row, col, color);
		}

		// Representación gráfica del centroide
		Point centroidI = toImgCoordinates(final_centroide);
		int thickness = 2;
		int radius = 4;
		org.opencv.core.Point centroidI_ = new org.opencv.core.Point(centroidI.y, centroidI.x);
		Scalar colorVerde = new Scalar(0, 255, 0);
		Imgproc.circle(img, centroidI_, radius, colorVerde, thickness);
		colorVerde = null;

		Scalar colorAzul = new Scalar(255, 0, 0);
		Imgproc.drawMarker(img, centroidI_, colorAzul);
		colorAzul = null;

		centroidI_ = null;
	}

	

	/**
	 * Half, rounded up, of how many points this skeleton has beyond skel_moving's: 45 against 40
	 * gives mas_largo −5 and (1 + 5) / 2 = 3. Returns 0 when this skeleton is not longer.
	 */
	public int getMas_largo_mitad(skeleton skel_moving) {

		int longitud_skeleton_anterior = skel_moving.total_skeleton.size();

		int mas_largo = longitud_skeleton_anterior - final_skeleton.size();

		int mas_largo_mitad = 0;
		if (mas_largo < 0) {
			mas_largo_mitad = (1 - mas_largo) / 2;
		}

		return mas_largo_mitad;
	}

	
	/**
	 * Sums, over the skeleton with mas_largo_mitad points trimmed from each end, the distance from
	 * each warped point to the nearest point of skel_moving.total_skeleton. warp_matrix is read as
	 * a 2×3 affine matrix. When trimming would leave no points, returns 1000.
	 */
	public double distSkeletons(skeleton skel_moving, Mat warp_matrix, int mas_largo_mitad) {

		double distancia_minima = 10000;
		double distancia = 0;

		if (final_skeleton.size() > (mas_largo_mitad * 2)) {

			int ind;

			// With 45 points and mas_largo_mitad 3, ind runs from 3 to 41.
			for (ind = mas_largo_mitad; ind < final_skeleton.size() - mas_largo_mitad; ind++) {

				// Offset between the two boxes; dy is added to x (row) and dx to y (column),
				// matching the axis swap in toImgCoordinates.
				int dx = (this.boundingbox.x - skel_moving.boundingbox.x) - 1;
				int dy = (this.boundingbox.y - skel_moving.boundingbox.y) - 1;

				Point pixel_original = final_skeleton.get(ind);

				int x1 = pixel_original.x + dy;
				int y1 = pixel_original.y + dx;

				// Transformación del punto con la matriz de warp
				double x = warp_matrix.get(0, 0)[0] * x1 + warp_matrix.get(0, 1)[0] * y1 + warp_matrix.get(0, 2)[0];
				double y = warp_matrix.get(1, 0)[0] * x1 + warp_matrix.get(1, 1)[0] * y1 + warp_matrix.get(1, 2)[0];

				// Adding 0.5 before the int cast rounds non-negative coordinates to the nearest
				// pixel.
				Point pixel = new Point((int) (x + 0.5), (int) (y + 0.5));

				// Reset for each point; if total_skeleton is empty it stays 10000 and that is
				// added.
				distancia_minima = 10000;

				for (int ind2 = 0; ind2 < skel_moving.total_skeleton.size(); ind2++) {
					Point pixel2 = skel_moving.total_skeleton.get(ind2);
					int difx = pixel.x - pixel2.x;
					int dify = pixel.y - pixel2.y;
					double distancia_actual = Math.sqrt(difx * difx + dify * dify);
					if (distancia_actual < distancia_minima) {
						distancia_minima = distancia_actual;
					}
				}

				// A match on the same or an edge-adjacent pixel (distance 0 or 1) adds nothing; a
				// diagonal neighbour, about 1.41, is added.
				if (distancia_minima > 1) {
					distancia += distancia_minima;
				}

			}
		} else {
			distancia = 1000;
		}
		return distancia;
	}
	
}
