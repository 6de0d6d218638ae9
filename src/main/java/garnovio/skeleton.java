/*
 * Turns a binary blob mask into a skeleton graph and searches it for paths of an expected length
 * and width in an elongated blob. The constructor skeletonizes the mask with Fiji's
 * Skeletonize3D_, analyses it with AnalyzeSkeleton_, and fills shared lists: the ordered edge
 * pixels of the first graph, their widths from a distance transform of the mask, and the end,
 * branch and branch-neighbour pixels found by counting 8-neighbours. getPosiblesElegans then
 * builds candidate paths from one, two or three edges, chosen by the edge count, and getCeleganOk
 * scores each one. That score uses the expected length, a width range and the elongation of the
 * blob's contour. Points keep the row in x and the column in y throughout.
 */
package garnovio;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Rect;
import org.opencv.core.RotatedRect;
import org.opencv.imgproc.Imgproc;

import sc.fiji.analyzeSkeleton.AnalyzeSkeleton_;
import sc.fiji.analyzeSkeleton.Edge;
import sc.fiji.analyzeSkeleton.Graph;
import sc.fiji.analyzeSkeleton.SkeletonResult;
import sc.fiji.analyzeSkeleton.Vertex;
import sc.fiji.skeletonize3D.Skeletonize3D_;

/**
 * Each instance analyses one blob, and the constructor does all the skeleton work, so the lists
 * below are filled before any public method runs. getCeleganOk reads total_skeleton and anchuras
 * as parallel lists. Methods also write the fields longitud_residuo and circularidad, so a result
 * depends on the last call that set them.
 */
public class skeleton {
   /**
    * Exclusive upper bound on the doubled distance-transform value at a path pixel. With
    * diametroMinimo it makes getCeleganOk accept widths strictly between 1.2 and 4.7 pixels.
    */
   public static final double diametroMaximo = 4.7;
   /**
    * Also exclusive, so a pixel whose width is exactly 1.2 is rejected.
    */
   public static final double diametroMinimo = 1.2;
   /**
    * Minimum run of consecutive in-width pixels. getCeleganOk needs strictly more than this, so a
    * run of 10 fails and a run of 11 passes.
    */
   public static final int cantidadPtosMinima = 10;
   /**
    * Expected path length in pixels, and every residue below is measured against it. For example,
    * a length of 60 gives a residue of 13 and a length of 30 gives -17.
    */
   public int length_spected = 47;
   /**
    * Tolerance on the residue. With the expected 47, isOklongitud_residuo accepts lengths 22 to
    * 72, and isEnoughlongitud_residuo accepts anything from 22 up.
    */
   public int length_spected_error_maximo = 25;
   /**
    * Region of the blob in the full image. toImgCoordinates adds its y to rows and its x to
    * columns.
    */
   public Rect boundingbox = null;
   /**
    * Outline of the blob, read only by the minimum-area rectangle in getCeleganOk. It must stay
    * valid until candidates are scored, and release frees it.
    */
   MatOfPoint contour = null;
   /**
    * Skeletonized mask, read back from the ImageJ image after Skeletonize3D_ has run. The
    * 8-neighbour scans treat pixels equal to 255 as skeleton.
    */
   public Mat BWskel = null;

   /**
    * Graph analysis output. Only its first graph, graph[0], is read by the methods here.
    */
   public SkeletonResult skelResult;
   /**
    * Pixels of every edge of graph[0] in edge order, each edge written as V1, its slabs, then V2.
    * A vertex shared by several edges appears once per edge.
    */
   public List<Point> total_skeleton = new ArrayList<Point>();
   /**
    * Width at each entry of total_skeleton, under the same index. getCeleganOk finds a point's
    * width by looking up its index with getIndex.
    */
   public List<Double> anchuras = new ArrayList<Double>();
   /**
    * Interior skeleton pixels as (row, col). endPts holds those with exactly one set 8-neighbour,
    * and branchPts those with more than two.
    */
   public List<Point> endPts = new ArrayList<Point>();
   public List<Point> branchPts = new ArrayList<Point>();
   /**
    * Non-end, non-branch neighbours of each branch pixel, stored as one flat list plus a count per
    * branch pixel.
    */
   public branchNeighbourgPtsClass branchNeighbourgs = new branchNeighbourgPtsClass();
   /**
    * Last residue set by setlongitud_residuo. The two residue checks read this field instead of
    * taking a length argument.
    */
   public int longitud_residuo = 0;
   /**
    * Short side over long side of the contour's minimum-area rectangle, from near 0 for a thin
    * strip to 1 for a square. It starts at 1 and is overwritten by each getCeleganOk call that
    * passes the length test.
    */
   public double circularidad = 1;
   /**
    * Trace output. It is written only when modoTraza is set, one key and value per
    * escribeResultados call.
    */
   ResultadosFile res;
   boolean modoTraza;


// ----------------------------------------------------------------------   
   public skeleton(Mat imgBW, Rect roi, MatOfPoint contorno, ResultadosFile _res, boolean _modoTraza){
      // The order of the calls below matters. getTotalSkeletonPts needs skelResult,
      // getBranchNeighbourgPts needs the end and branch lists from the scan before it, and
      // getAnchurasPts pairs its widths with total_skeleton. Widths are measured on imgBW, not on
      // BWskel, because a skeleton pixel's distance to the background only describes the blob's
      // thickness in the filled mask.
      this.boundingbox = roi;
      this.contour = contorno;

      // Skeletonize3D_ and AnalyzeSkeleton_ work on ImageJ images, so the mask is wrapped in an
      // ImagePlus. The skeleton is computed in place on that image's processor.
      ImagePlus subImgBWPlus = new ImagePlus("subImgBWPlus", ImageConverter.toBufferedImage(imgBW));
      ImageProcessor skelProc = subImgBWPlus.getProcessor();

      Skeletonize3D_ skel = new Skeletonize3D_();
      
      skel.setup("", subImgBWPlus);
      skel.run(skelProc);

      
      // BWskel is read back after skeletonization, so it holds the thinned pixels that the
      // neighbour scans count.
      BWskel = ImageConverter.toMat( subImgBWPlus.getBufferedImage(), BWskel );
            
      AnalyzeSkeleton_ analyseSkel = new AnalyzeSkeleton_();
      
      analyseSkel.setup("analyseSkel", subImgBWPlus);
      // Runs the graph analysis on the same ImagePlus, which is now skeletonized. Its graph
      // supplies the edges, vertices, slab lists and edge lengths used by every candidate builder.
      skelResult = analyseSkel.run(AnalyzeSkeleton_.NONE, false, false, subImgBWPlus, true, false);

      getTotalSkeletonPts();
      getSkeletonEndBranchPts(BWskel);
      this.getBranchNeighbourgPts(BWskel, branchPts, endPts);
      getAnchurasPts(imgBW, total_skeleton);
      
      // res and modoTraza are read only by getPosiblesElegans, so setting them after the analysis
      // is enough.
      this.res = _res;  
      modoTraza = _modoTraza;
   }    


   // ------------------------------------------------------
   public void release(){
      // Frees the native memory of contour and BWskel and nulls them, so a second call does
      // nothing more. contour is the Mat passed to the constructor, so the caller's object is
      // released too. getCeleganOk reads contour once a length passes, so candidate scoring must
      // happen before this runs.
      if (boundingbox != null) 
         boundingbox = null;
      if (contour != null){
         contour.release();
         contour = null;
      }
      if (BWskel != null){
         BWskel.release();
         BWskel = null;
      }
   }        


    // ------------------------------------------------------
    public List<Double> getAnchurasPts(Mat img, List<Point> total_skeleton2) {
         this.anchuras.clear();
         // distanceTransform gives each nonzero pixel of img its Euclidean distance to the nearest
         // zero pixel, as a 32-bit float. With a 3x3 mask the distance is approximated.
         Mat dist = Mat.zeros(img.size(), CvType.CV_32FC1 );
         Imgproc.distanceTransform(img, dist, Imgproc.CV_DIST_L2, 3);
         
         // La anchura en cada punto del esqueleto es el doble de su distancia al fondo.
         for(int i=0; i<total_skeleton2.size(); i++) {
            Point pt = total_skeleton2.get(i);
            // Points keep the row in x and the column in y, so get(pt.x, pt.y) reads (row, col).
            // For example, a pixel at distance 1.5 yields a width of 3.0.
            double[] distance = dist.get(pt.x, pt.y);
            anchuras.add( distance[0] * 2 );
         }      
         
         // The distance image is needed only here, so its native memory is freed before returning.
         dist.release();
         dist = null;      
         return this.anchuras;
      }   


    // ------------------------------------------------------
    public void getSkeletonEndBranchPts(Mat img) {
         // Both lists are cleared first, so a repeated call replaces them rather than extending
         // them.
         this.endPts.clear();
         this.branchPts.clear();
         // Rows and columns start at 1 and stop one short of the edge, so every 3x3 window stays
         // inside the Mat. As a result, skeleton pixels on the outer frame are never classified.
         for(int row=1; row<img.rows()-1; row++){
            for(int col=1; col<img.cols()-1; col++){
               // double[] A0 -> da 0 => en negro, da 255 => en blanco
               double[] A0 = img.get(row, col);
               // Only set pixels are classified. The value is compared with exactly 255, so img
               // must be a single-channel mask with 255 as foreground.
               if (A0[0] == 255) {
                  double[] A4 = img.get(row-1, col-1);  //--> [A4, A3, A2]
                  double[] A3 = img.get(row-1, col);    //--> [A5, ?, A1] 
                  double[] A2 = img.get(row-1, col+1);  //--> [A6, A7, A8]
                  double[] A5 = img.get(row, col-1);
                  double[] A1 = img.get(row, col+1);   
                  double[] A6 = img.get(row+1, col-1);
                  double[] A7 = img.get(row+1, col);   
                  double[] A8 = img.get(row+1, col+1);
                  
                  // sigma counts the set pixels among the eight neighbours: 2 along a plain line,
                  // 1 at a tip, and 3 or more where strokes meet. An isolated pixel, with 0, lands
                  // in neither list.
                  int sigma = 0;
                  if (A1[0] == 255) { sigma++; }
                  if (A2[0] == 255) { sigma++; }
                  if (A3[0] == 255) { sigma++; }
                  if (A4[0] == 255) { sigma++; }
                  if (A5[0] == 255) { sigma++; }
                  if (A6[0] == 255) { sigma++; }
                  if (A7[0] == 255) { sigma++; }
                  if (A8[0] == 255) { sigma++; }
                  
                  if (sigma == 1){
                     this.endPts.add( new Point(row, col) );
                  }
                  // One junction can mark several adjacent pixels as branch points, because a
                  // pixel next to the junction may also see three set neighbours.
                  if (sigma > 2){
                     this.branchPts.add( new Point(row, col) );
                  }
               }
            }  
         }         
         return;
      }   


   
     // ------------------------------------------------------
    public List<Point> getTotalSkeletonPts() {
    	// Only graph[0] is walked. When the graph array is null, the list stays empty.
    	Graph[] graph = skelResult.getGraph();
      this.total_skeleton.clear();
      if (graph != null){
      	// Edges are read in the order the library stores them. Each edge is written V1, slabs, V2,
      	// so a vertex shared by two edges is added twice.
      	Iterator<Edge> it = graph[0].getEdges().iterator();
         
         while (it.hasNext()) {
            Edge edge = it.next();
            // A vertex can hold several pixels, and only its first is used. The library point's y
            // is the row and its x the column, hence the swap into Point(row, col).
            sc.fiji.analyzeSkeleton.Point pt = edge.getV1().getPoints().get(0);
            this.total_skeleton.add(new Point(pt.y, pt.x));
            ArrayList<sc.fiji.analyzeSkeleton.Point> pts = edge.getSlabs();
            for (int i = 0; i < pts.size(); i++) {
               pt = pts.get(i);
               this.total_skeleton.add(new Point(pt.y, pt.x));
            }
            pt = edge.getV2().getPoints().get(0);
            this.total_skeleton.add(new Point(pt.y, pt.x));
         }
      }      
      return this.total_skeleton;
    }   


   

   // ------------------------------------------------------
    public List<Point> getEndPts(Mat img) {
      // Uses the same 8-neighbour count as getSkeletonEndBranchPts but keeps only tips, those with
      // exactly one neighbour. It replaces endPts and leaves branchPts untouched.
      this.endPts.clear();
         for(int row=1; row<img.rows()-1; row++){
            for(int col=1; col<img.cols()-1; col++){
               // double[] A0 -> da 0 => en negro, da 255 => en blanco
               double[] A0 = img.get(row, col);
               if (A0[0] == 255) {
                  double[] A4 = img.get(row-1, col-1);  //--> [A4, A3, A2]
                  double[] A3 = img.get(row-1, col);    //--> [A5, ?, A1] 
                  double[] A2 = img.get(row-1, col+1);  //--> [A6, A7, A8]
                  double[] A5 = img.get(row, col-1);
                  double[] A1 = img.get(row, col+1);   
                  double[] A6 = img.get(row+1, col-1);
                  double[] A7 = img.get(row+1, col);   
                  double[] A8 = img.get(row+1, col+1);
                  
                  int sigma = 0;
                  if (A1[0] == 255) { sigma++; }
                  if (A2[0] == 255) { sigma++; }
                  if (A3[0] == 255) { sigma++; }
                  if (A4[0] == 255) { sigma++; }
                  if (A5[0] == 255) { sigma++; }
                  if (A6[0] == 255) { sigma++; }
                  if (A7[0] == 255) { sigma++; }
                  if (A8[0] == 255) { sigma++; }
                  
                  if (sigma == 1){
                     this.endPts.add( new Point(row, col) );
                  }
               }
            }  
         }         
         return this.endPts;
      }   


   

    // ------------------------------------------------------
    public List<Point> getBranchPts(Mat img) {
      // Uses the same scan but keeps only pixels with three or more set neighbours. endPts is left
      // as it was.
      this.branchPts.clear();
         for(int row=1; row<img.rows()-1; row++){
            for(int col=1; col<img.cols()-1; col++){
               double[] A0 = img.get(row, col);
               if (A0[0] == 255) {
                  double[] A4 = img.get(row-1, col-1);
                  double[] A3 = img.get(row-1, col); 
                  double[] A2 = img.get(row-1, col+1); 
                  double[] A5 = img.get(row, col-1);
                  double[] A1 = img.get(row, col+1);   
                  double[] A6 = img.get(row+1, col-1);
                  double[] A7 = img.get(row+1, col);   
                  double[] A8 = img.get(row+1, col+1);
                  
                  int sigma = 0;
                  if (A1[0] == 255) { sigma++; }
                  if (A2[0] == 255) { sigma++; }
                  if (A3[0] == 255) { sigma++; }
                  if (A4[0] == 255) { sigma++; }
                  if (A5[0] == 255) { sigma++; }
                  if (A6[0] == 255) { sigma++; }
                  if (A7[0] == 255) { sigma++; }
                  if (A8[0] == 255) { sigma++; }
                  
                  if (sigma > 2){
                     this.branchPts.add( new Point(row, col) );
                  }
               }
            }  
         }         
         return this.branchPts;
      }   
    
      
      
    // ------------------------------------------------------
    public branchNeighbourgPtsClass getBranchNeighbourgPts(Mat img, List<Point> branchPts, List<Point> endPts) {
      // Both output lists are cleared together so NBranchNeighbourgPts stays index-aligned with
      // branchPts. Entry i is how many consecutive points of the flat list belong to branch pixel
      // i.
      this.branchNeighbourgs.branchNeighbourgPts.clear();
      this.branchNeighbourgs.NBranchNeighbourgPts.clear();
      
      for(int i=0; i<branchPts.size(); i++) {
         Point branchPt = branchPts.get(i);

         // getNeighbourgPts reads the 3x3 window without bounds checks. Branch pixels from the
         // interior scan keep that window inside img.
         List<Point> firstNeighbourgPts = getNeighbourgPts(branchPt, img);

         int neighbourgsAdded = 0;
         for(int ii=0; ii<firstNeighbourgPts.size(); ii++) {
            Point neighbourgPt = firstNeighbourgPts.get(ii);
            // contains uses Point.equals on (row, col), so each test is a linear search over the
            // list. A neighbour shared by two branch pixels is added once for each of them.
            if (!endPts.contains(neighbourgPt)){
               if (!branchPts.contains(neighbourgPt)){
                  this.branchNeighbourgs.branchNeighbourgPts.add( new Point(neighbourgPt) );
                  neighbourgsAdded++;
               }
            }
         }
         // Example: a branch pixel has set neighbours to its left, right and below, and the left
         // one is an end point. It adds two points to the flat list and records 2.
         this.branchNeighbourgs.NBranchNeighbourgPts.add(neighbourgsAdded);
      }   
         
      return this.branchNeighbourgs;
   }   
    
   /**
    * Returns the set 8-neighbours of pt as (row, col), in the order right, upper right, up, upper
    * left, left, lower left, down, lower right. pt must not lie on the border of img, because the
    * window bounds are not checked.
    */
   private List<Point> getNeighbourgPts(Point pt, Mat img) {
      List<Point> neighbourgPts = new ArrayList<Point>();
      
      int row = pt.x;
      int col = pt.y;
      // (x,y)  = [row, col]
      
      double[] A4 = img.get(row-1, col-1);  //--> [A4, A3, A2]
      double[] A3 = img.get(row-1, col);    //--> [A5, ?, A1] 
      double[] A2 = img.get(row-1, col+1);  //--> [A6, A7, A8]
      double[] A5 = img.get(row, col-1);
      double[] A1 = img.get(row, col+1);   
      double[] A6 = img.get(row+1, col-1);
      double[] A7 = img.get(row+1, col);   
      double[] A8 = img.get(row+1, col+1);
      
      if (A1[0] == 255) { neighbourgPts.add(new Point(row, col+1)); }
      if (A2[0] == 255) { neighbourgPts.add(new Point(row-1, col+1)); }
      if (A3[0] == 255) { neighbourgPts.add(new Point(row-1, col)); }
      if (A4[0] == 255) { neighbourgPts.add(new Point(row-1, col-1)); }
      if (A5[0] == 255) { neighbourgPts.add(new Point(row, col-1)); }
      if (A6[0] == 255) { neighbourgPts.add(new Point(row+1, col-1)); }
      if (A7[0] == 255) { neighbourgPts.add(new Point(row+1, col)); }
      if (A8[0] == 255) { neighbourgPts.add(new Point(row+1, col+1)); }
            
      return neighbourgPts;
   }   
   

    // ------------------------------------------------------
    public Mat showPts(Mat img, List<Point> endPts, List<Point> branchPts, List<Point> branchNeighbourgPts) {
         // Canales: azul, verde, rojo para cada punto.
         Mat imgPts = Mat.zeros(img.size(), CvType.CV_8UC3);
         
         // PONER TODO EL ESQUELETO EN BLANCO
         byte[] color = new byte[3];
         // Builds a BGR picture for inspection: every interior set pixel of img in white, then end
         // points in red, branch points in blue and branch neighbours in green. Later layers
         // overwrite earlier ones, so a point in several lists takes the colour of the last loop
         // that reaches it. put copies the values, so refilling the byte array does not change
         // pixels already written.
         color[0] = (byte)255; // azul
         color[1] = (byte)255; // verde
         color[2] = (byte)255; // rojo
         // The white layer skips the outer frame of rows and columns, as the point scans do.
         for(int row=1; row<img.rows()-1; row++){
            for(int col=1; col<img.cols()-1; col++){
               // double[] A0 -> da 0 => en negro, da 255 => en blanco
               double[] A0 = img.get(row, col);
               if (A0[0] == 255) {
                  imgPts.put(row, col, color);
               }
            }  
         }         
         
         // ---------------------------------------------------------------------
         // PONER EN ROJO LOS PUNTOS FINALES
         color[0] = (byte)0; // azul
         color[1] = (byte)0; // verde
         color[2] = (byte)255; // rojo
         // Point x is the row and y the column, so put(row, col) places each marker on its own
         // pixel.
         for(int i=0; i<endPts.size(); i++) {
            int row = endPts.get(i).x;
            int col = endPts.get(i).y;
            imgPts.put(row, col, color);
         }  
         
         // ---------------------------------------------------------------------
         // PONER EN AZUL LOS PUNTOS DE RAMIFICACIÓN
         color[0] = (byte)255; // azul
         color[1] = (byte)0; // verde
         color[2] = (byte)0; // rojo
         for(int i=0; i<branchPts.size(); i++) {
            int row = branchPts.get(i).x;
            int col = branchPts.get(i).y;
            imgPts.put(row, col, color);
         }  
         
         // PONER EN VERDE LOS PUNTOS CONTIGUOS A LOS DE RAMIFICACIÓN
         color[0] = (byte)0; // azul
         color[1] = (byte)255; // verde
         color[2] = (byte)0; // rojo
         for(int i=0; i<branchNeighbourgPts.size(); i++) {
            int row = branchNeighbourgPts.get(i).x;
            int col = branchNeighbourgPts.get(i).y;
            imgPts.put(row, col, color);
         }  
         

         // The caller owns the returned Mat and must release it.
         return imgPts;
      }   
    
    
     
    public int getResiduo(Edge edge){
         // Example: an edge with 50 slabs spans 52 pixels, giving a residue of 52 - 47 = 5. A
         // negative residue means the path is shorter than expected.
         int npixeles = edge.getSlabs().size() + 2;  // +2 por los extremos. 
         int residuo = npixeles - this.length_spected;
         return residuo;
    }
    public int getResiduo(List<Point> new_skeleton){
         int npixeles = new_skeleton.size();
         int residuo = npixeles - this.length_spected;
         return residuo;
    }
    /**
     * Takes a pixel count that already includes any joint pixels, as in the five-edge case, where
     * 2, 3 or 4 are added to slab sums.
     */
    public int getResiduo(int npixeles){
         int residuo = npixeles - this.length_spected;
         return residuo;
    }
  
    
    /**
     * Turns one edge into an ordered (row, col) list running from V1 through the slabs to V2. The
     * result has the slab count plus two points.
     */
    public List<Point> skeletonFromEdge(Edge edge){
         List<Point> new_skeleton = new ArrayList<Point>();
         sc.fiji.analyzeSkeleton.Point ptV1 = edge.getV1().getPoints().get(0);
         sc.fiji.analyzeSkeleton.Point ptV2 = edge.getV2().getPoints().get(0);
         new_skeleton.add(new Point(ptV1.y, ptV1.x));

         ArrayList<sc.fiji.analyzeSkeleton.Point> pts = edge.getSlabs();
         for (int i = 0; i < pts.size(); i++) {
            sc.fiji.analyzeSkeleton.Point pt = pts.get(i);
            new_skeleton.add(new Point(pt.y, pt.x));
         }
         new_skeleton.add(new Point(ptV2.y, ptV2.x));
         return new_skeleton;              
    }  
    
    /**
     * Appends skeleton2 at skeleton1's last point. It goes forward if skeleton2 starts there and
     * reversed if it ends there, and in both cases the shared point is skipped so it is not
     * repeated. If neither end matches, the result is just a copy of skeleton1's points.
     */
    private List<Point> Concatenar(List<Point> skeleton1, List<Point> skeleton2){
         List<Point> new_skeleton = new ArrayList<Point>();
         
         // The sentinels (-1,-1) and (-2,-2) differ from each other and from any pixel position,
         // so an empty list never matches the other list's ends.
         Point finSkeleton1 = new Point(-1,-1);
         if (skeleton1.size() > 0){
         	finSkeleton1 = skeleton1.get(0);
            if(skeleton1.size()-1 > 0){
         	   finSkeleton1 = skeleton1.get(skeleton1.size()-1);
            }
         }         
         Point iniSkeleton2 = new Point(-2,-2);
         Point finSkeleton2 = new Point(-2,-2);
         if (skeleton2.size() > 0){
         	iniSkeleton2 = skeleton2.get(0);
         	finSkeleton2 = skeleton2.get(0);
            if(skeleton2.size()-1 > 0){
         	   finSkeleton2 = skeleton2.get(skeleton2.size()-1);
            }
          }            
         
                  
         // 1) Añadir primero los puntos del skeleton1
         for(int i=0; i < skeleton1.size(); i++){
            new_skeleton.add(skeleton1.get(i));
         }
      
         // 2) Y a continuación, según si el finSkel1 == iniSkel2  o finSkel1 == finSkel2
         if(finSkeleton1.equals(iniSkeleton2)){
            // Starts at index 1 so the joint point, already last in the result, is not written
            // twice.
            for(int i=1; i < skeleton2.size(); i++){
                  new_skeleton.add(skeleton2.get(i));
            }
         }  
      
         if(finSkeleton1.equals(finSkeleton2)){
            // Walks backwards from the second-to-last point. For example, skeleton2 = [c, b, a],
            // with a as the shared point, adds b and then c.
            for(int i=skeleton2.size()-2; i >=0; i--){
                  new_skeleton.add(skeleton2.get(i));
            }
         }         

         return new_skeleton;
    }
    // ----------------------------------------------------------------------
    private List<Point> skeletonFrom3Edges(Edge edgeIni, Edge edgeMed, Edge edgeFin){
         // edgeIni and edgeMed are joined first at their shared vertex, which leaves edgeMed's far
         // vertex last. Concatenar then attaches edgeFin at that point. If edgeIni and edgeMed
         // share no vertex, the pair is empty and so is the result, and most callers turn that
         // into a length of 0.
         List<Point> new_skeleton1 = skeletonFromEdges(edgeIni, edgeMed);
         List<Point> new_skeleton2 = skeletonFromEdge(edgeFin);
         List<Point> new_skeleton = Concatenar(new_skeleton1, new_skeleton2);
         return new_skeleton;
    }
    
    
    // ------------------------------------------------------
    public List<Point> skeletonFromEdges(Edge edgeIni, Edge edgeFin){
         // Joins two edges that share a vertex into one path, with the shared vertex written once
         // in the middle. The four cases cover which end of each edge is shared, and a slab list
         // is reversed when its edge is walked from V2 to V1. The code treats slabs as ordered
         // from V1 to V2. The first matching case wins, and with no shared vertex the list is
         // empty. Example: 10 and 20 slabs give 1 + 10 + 1 + 20 + 1 = 33 points.
         List<Point> new_skeleton = new ArrayList<Point>();
         sc.fiji.analyzeSkeleton.Point ptIniV1 = edgeIni.getV1().getPoints().get(0);
         sc.fiji.analyzeSkeleton.Point ptIniV2 = edgeIni.getV2().getPoints().get(0);
         sc.fiji.analyzeSkeleton.Point ptFinV1 = edgeFin.getV1().getPoints().get(0);
         sc.fiji.analyzeSkeleton.Point ptFinV2 = edgeFin.getV2().getPoints().get(0);
         ArrayList<sc.fiji.analyzeSkeleton.Point> pts;
         sc.fiji.analyzeSkeleton.Point pt;
         
         // edgeIni ends where edgeFin starts, so both are walked forward.
         if (ptIniV2.equals(ptFinV1)){
            new_skeleton.add(new Point(ptIniV1.y, ptIniV1.x));
            pts = edgeIni.getSlabs();
            for (int i = 0; i < pts.size(); i++) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV1.y, ptFinV1.x));
            pts = edgeFin.getSlabs();
            for (int i = 0; i < pts.size(); i++) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV2.y, ptFinV2.x));
         }
         else if (ptIniV2.equals(ptFinV2)){
            // Both edges end at the same vertex, so edgeIni runs forward and edgeFin backwards
            // from V2 to V1.
            new_skeleton.add(new Point(ptIniV1.y, ptIniV1.x));
            pts = edgeIni.getSlabs();
            for (int i = 0; i < pts.size(); i++) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV2.y, ptFinV2.x));
            pts = edgeFin.getSlabs();
            for (int i = pts.size()-1; i > -1; i--) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV1.y, ptFinV1.x));
         }
         else if (ptIniV1.equals(ptFinV1)){
            // Both edges start at the same vertex, so edgeIni is reversed to reach the shared V1,
            // and edgeFin then runs forward.
            new_skeleton.add(new Point(ptIniV2.y, ptIniV2.x));
            pts = edgeIni.getSlabs();
            for (int i = pts.size()-1; i > -1; i--) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV1.y, ptFinV1.x));
            pts = edgeFin.getSlabs();
            for (int i = 0; i < pts.size(); i++) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV2.y, ptFinV2.x));
         }
         else if(ptIniV1.equals(ptFinV2)){
            // edgeIni starts where edgeFin ends, so both are walked backwards.
            new_skeleton.add(new Point(ptIniV2.y, ptIniV2.x));
            pts = edgeIni.getSlabs();
            for (int i = pts.size()-1; i > -1; i--) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV2.y, ptFinV2.x));
            pts = edgeFin.getSlabs();
            for (int i = pts.size()-1; i > -1; i--) {
               pt = pts.get(i);
               new_skeleton.add(new Point(pt.y, pt.x));
            }
            new_skeleton.add(new Point(ptFinV1.y, ptFinV1.x));
         }
         
              
         return new_skeleton;
    }
    
    
    
   // ------------------------------------------------------
    public void setlongitud_residuo(int length){        
         // Callers truncate the length to int before passing it. For example, 47.9 becomes 47 and
         // gives a residue of 0.
         this.longitud_residuo = length- length_spected;
    }
      
    public boolean isEnoughlongitud_residuo(){        
        boolean isEnough = false;
        // With the expected 47 and tolerance 25, this holds for lengths of 22 and above, with no
        // upper limit.
        if (this.longitud_residuo >= -(length_spected_error_maximo))
           isEnough = true;
        
        return isEnough;
    }  
      
    public boolean isOklongitud_residuo(){
        boolean isOk = false;
        // Accepts residues from -25 to 25, that is lengths 22 to 72. For example, a length of 80
        // gives 33 and fails, while 30 gives -17 and passes.
        if ( (Math.abs(this.longitud_residuo) <= length_spected_error_maximo) )
           isOk = true;

        return isOk;
    }  
      
      
      
    // ------------------------------------------------------
    public Celegans getCeleganOk(List<Point> new_skeleton, double longitud){
        // A Celegans is returned whether or not it passes, and isOK is only ever set to true in
        // this method. Callers release the ones they reject. The length test uses the longitud
        // argument, while the width run, end points and centre come from the pixel list.
        Celegans posibleCelegans = new Celegans(this);
        
        int npixeles = new_skeleton.size();
        // Sets the shared longitud_residuo field, which the test on the next line reads.
        setlongitud_residuo((int)longitud);
        // Where a caller sets the length to 0 for an empty pixel list, the residue of -47 fails
        // here. That keeps the get(0) calls below from running on an empty list.
        if (isOklongitud_residuo()){
           
            // Circularidad a partir del rectángulo mínimo que contiene el contorno.
            MatOfPoint2f myPts = new MatOfPoint2f();
            // minAreaRect needs floating-point points, so the integer contour is converted to
            // CV_32FC2 first.
            contour.convertTo(myPts, CvType.CV_32FC2);
            RotatedRect rect = Imgproc.minAreaRect(myPts);
            
            // Rectángulo más pequeño posible
            double height = rect.size.height;
            double width  = rect.size.width;
            // Example: a 40 by 8 rectangle gives 0.2 and equal sides give 1. If both sides are 0,
            // the field keeps its earlier value.
            if (height > width){
               circularidad = width / height;
            }
            else if (width > 0) {
               circularidad = height / width;
            }
            
            // The temporary point Mat is freed here, but the contour itself is kept for later
            // calls.
            myPts.release(); myPts = null;    
            rect = null;
            // *************************************************
                                  
                                  
            int cantidadPtosAnchuraOk = 0;
            // The loop finds the longest run of consecutive pixels whose width is in range. A
            // point only adds to the run when the one before it also passed. So a run that starts
            // after a failing pixel counts one less than its length, while a run from the first
            // pixel counts in full.
            int cantidadPtosAnchuraOk_maxima = 0;
            boolean anterior_OK = true;
            for(int p=0; p<npixeles; p++){
               // Extract values for FINAL CHECK and save if correct.
               int ind = getIndex(new_skeleton.get(p));
               // getIndex returns the first matching entry of total_skeleton. A repeated vertex
               // pixel has the same width at every copy, so the first match is enough. A point
               // missing from total_skeleton yields total_skeleton.size() as the index.
               double diametro = this.anchuras.get(ind);
               // Worked example with widths 2, 3, 5, 2, 2, 2. The first two count 2, and the 5
               // fails, stores a maximum of 2 and resets. The next 2 is not counted because the
               // previous pixel failed. The last two count 2, so the maximum stays 2.
               if( (diametroMinimo < diametro) && (diametro < diametroMaximo) ){
                  if(anterior_OK) cantidadPtosAnchuraOk++; // si en el punto anterior se ha contado y éste, además, cumple el criterio de diámetro, sumo 1...
                  posibleCelegans.final_anchuras.add( diametro );
                  anterior_OK = true;
               }else{
                  anterior_OK = false;
                  // A 0 is stored for a failing pixel so final_anchuras stays index-aligned with
                  // final_skeleton.
                  posibleCelegans.final_anchuras.add( 0. );
                  if(cantidadPtosAnchuraOk > cantidadPtosAnchuraOk_maxima)    cantidadPtosAnchuraOk_maxima = cantidadPtosAnchuraOk; // ... SINO, guardo el máximo (seguido de Ok) y pongo 0 para continuar..
                  cantidadPtosAnchuraOk = 0; // y pongo a 0, pues ha fallado el criterio.
               }
               // Each point is copied so the candidate does not share Point objects with the
               // caller's list.
               posibleCelegans.final_skeleton.add( new Point(new_skeleton.get(p)) );
            }
            // The last run is not closed by a failure inside the loop, so it is compared here.
            if(cantidadPtosAnchuraOk > cantidadPtosAnchuraOk_maxima){
               cantidadPtosAnchuraOk_maxima = cantidadPtosAnchuraOk; // cojo el máximo de las diferentes series de cantidadPtosAnchuraOk (no de la suma global)
            }
               
            // *************************************************
            // CHECKS
            posibleCelegans.final_endPts.add( new Point(new_skeleton.get(0)) );         
            // End points are the first and last path pixels. The centre is the pixel at index
            // npixeles/2, for example index 25 of 51 points.
            posibleCelegans.final_endPts.add( new Point(new_skeleton.get(npixeles-1)) ); 
            posibleCelegans.final_centroide = new Point( new_skeleton.get(npixeles/2) );

            // Both tests must pass: more than cantidadPtosMinima consecutive in-width pixels, and
            // a rectangle ratio of at most 0.8. A ratio of 0.8 means the long side is at least
            // 1.25 times the short side.
            if ( (cantidadPtosAnchuraOk_maxima > cantidadPtosMinima) && (circularidad <= 0.8) ){
               posibleCelegans.isOK = true;
               posibleCelegans.cantidadPtosAnchuraOk = cantidadPtosAnchuraOk_maxima;
            }
        }
        
        
        return posibleCelegans;
    }
   
 
   // --------------------------------------------------------------------------------------------------
   private int getIndex(Point pInd){
      // Linear search that stops at the first equal point. It returns that index, or the list size
      // when nothing matches.
      int ind = 0;
      boolean fin = false;
      while((!fin) && (ind < this.total_skeleton.size())){
         Point p = this.total_skeleton.get(ind);
         if (p.equals(pInd)){
            fin = true;
         }
         else 
            ind++;
      }
      
      return ind;
   }
   
   
   
   
   
    
   // ----------------------------------------------------------------------
   public List<Celegans> getPosiblesElegans() {        
      //  COMPROBAR DISTINTOS ENDPOINTS EN SKELETON PUES AL UNIRSE DOS GUSANOS
      //  O ESTANDO JUNTO A LA FRONTERA DE LA IMAGEN SE PUEDE CONFUNDIR CON SI
      //  FUERAN DOS
      List<Celegans> posiblesElegans = new ArrayList<Celegans>();
      
      // Rejects the blob unless it has one to four tip pixels, then sums the graph edge lengths
      // for a coarse length test and builds candidates by edge count. For two to four edges,
      // several groupings are tried, each filling its own list and its mean accepted length. The
      // option with the largest mean is returned, and the Celegans objects of the other options
      // are released. For five edges, only the trio around a central edge is tried.
      if (modoTraza){
	      String s = Integer.toString(endPts.size());
	      res.escribeResultados("endPts", s);      	
      }
      // Zero or more than four tip pixels returns an empty list at once, after tracing a 0.
      if( (this.endPts.size() == 0) ||  (this.endPts.size() > 4) ){
      	 if (modoTraza) res.escribeResultados("C.Elegans", "0");
          return posiblesElegans;
      }
    	   
    	// Only the first graph is used, as in getTotalSkeletonPts.
    	Graph[] graph = skelResult.getGraph();
      
      int nEdges = graph[0].getEdges().size();
      double longitudEsqueletoTotal = 0;
      // npixeles[e] holds the slab count of edge e without its two vertices. The five-edge case
      // adds the joint pixels back.
      int[] npixeles = new int[nEdges];
      for (int e = 0; e < nEdges; e++) {
         npixeles[e] = graph[0].getEdges().get(e).getSlabs().size();
         // getLength is the library's measured edge length, so the total can differ from a pixel
         // count. This sum drives the coarse test and the single-edge case.
         longitudEsqueletoTotal = longitudEsqueletoTotal + graph[0].getEdges().get(e).getLength();
      }

      if (modoTraza){
	      String s = String.format("%.2f",longitudEsqueletoTotal);
	      // String.format follows the default locale, which may use a decimal comma, so the
	      // separator is forced to a dot.
	      s = s.replace(',', '.');
	      res.escribeResultados("longitudEsqueletoTotal", s);      	
      }
      // *********************************************************************************
      // Check inicial por longitud:
      setlongitud_residuo((int)longitudEsqueletoTotal); 
      // Coarse filter: a total length below 22, a residue under -25, tries nothing and traces a 0.
      if (isEnoughlongitud_residuo()){        
         // *********************************************************************************
         double[] longitudesMedias = new double[6];
         // Holds one mean accepted length per option, indexed like listaOfposiblesElegans_aux. An
         // option with no accepted candidate keeps 0. If every mean is 0, option 0 is chosen and
         // its list is empty.
         longitudesMedias[0] = 0;
         longitudesMedias[1] = 0;
         longitudesMedias[2] = 0;
         longitudesMedias[3] = 0;
         longitudesMedias[4] = 0;
         longitudesMedias[5] = 0;    

         List<Celegans> posiblesElegans_aux;
         // Holds each option's candidate list in option order, so ind_maximo selects a list by the
         // same index as longitudesMedias.
         List<List<Celegans>> listaOfposiblesElegans_aux = new ArrayList<List<Celegans>>();
         Celegans posibleCelegans;
         
         List<Point> new_skeleton;
         double longitud;
         
         int ind_maximo = 0;
         
         
         ArrayList<Vertex> listaVertices = graph[0].getVertices();
         Vertex vertice;
         
         ArrayList<Edge> ramas;
         // Collects vertices from which more than one branch leaves, the junctions of graph[0].
         ArrayList<Vertex> listaJuntas = new ArrayList<Vertex>();
         for(int indVertex=0; indVertex<listaVertices.size(); indVertex++){
            vertice = listaVertices.get(indVertex);
            ramas = vertice.getBranches();
            if (ramas.size() > 1)
               listaJuntas.add(vertice);
         }
         
         // ------------------------------------------------------------------------------------------         
         // Analizar candidatos en función del N.Edges:
         // Para cada caso hay que comprobar todas las opciones: por Edge solo, por contiguos, ... 
         // ------------------------------------------------------------------------------------------     
         // 1) 1 Esqueleto: un gusano sin tocar a ninguno
         // 2) 2 Esqueletos: un gusano sin tocar a ninguno (o tocándose)
         // 3) 3 Esqueletos: uno sin tocar a ninguno y el resto tocándose
         // 4) 4 o 5 Esqueletos: combinaciones alrededor de la rama central
         // ------------------------------------------------------------------------------------------
         if (modoTraza){
	         String s = Integer.toString(nEdges);
	         res.escribeResultados("nEdges", s);      	
         }
         		
         // Edge counts of 0 or above 5 fall to the default case and yield no candidates.
         switch(nEdges){
            case 1:
               // With a single edge, exactly two tips means an open path. Its length is the whole
               // skeleton length computed above.
               if (this.endPts.size() == 2) { 
               // **********************
               // Buscando gusano en un solo esqueleto
                  // Opción 1:     "--->" --> 1 elegans        
                  new_skeleton = skeletonFromEdge(graph[0].getEdges().get(0));
                  posibleCelegans = getCeleganOk(new_skeleton, longitudEsqueletoTotal);
                  if (posibleCelegans.isOK){
                     posibleCelegans.final_longitud = longitudEsqueletoTotal;
                     posiblesElegans.add(posibleCelegans);
                  }
                  else{
                     posibleCelegans.release();
                  }             
                           
               }
               break;
               
               
            case 2:
               // **********************
               // Buscando gusanos en 2 esqueletos SEPARADOS
               for (int ind = 0; ind < 2; ind++) {
                  // A fresh list per option, so releasing the losing options does not touch the
                  // winner.
                  posiblesElegans_aux = new ArrayList<Celegans>();
                  // ind only selects which grouping to try, so each option runs once, in order.
                  switch (ind) {
                     case 0:
                      // Opción 1: 2 --- 2 --> cada uno por separado 1 elegans.
                        for (int e = 0; e < nEdges; e++) {
                           new_skeleton = skeletonFromEdge(graph[0].getEdges().get(e));
                           longitud = graph[0].getEdges().get(e).getLength();

                           // Each edge is scored alone with its own library length, and every
                           // accepted edge adds to option 0's sum.
                           posibleCelegans = getCeleganOk(new_skeleton, longitud);
                           if (posibleCelegans.isOK){
                              posibleCelegans.final_longitud = longitud;
                              posiblesElegans_aux.add(posibleCelegans);
                              longitudesMedias[0] = longitudesMedias[0] + longitud;
                           }
                           else {
                              posibleCelegans.release();
                           }
                        }
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[0] = longitudesMedias[0] / posiblesElegans_aux.size();
                     // The option's list is stored even when empty, so option indices stay aligned
                     // with the means.
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                  
                     case 1:
                     // Opción 2: 2 + 2 --> Comprobar juntando los 2 si UN gusano
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(0), graph[0].getEdges().get(1));
                        // The two edges are joined at their shared vertex, and the length is the
                        // sum of both edge lengths.
                        longitud = graph[0].getEdges().get(0).getLength() + graph[0].getEdges().get(1).getLength();

                        posibleCelegans = getCeleganOk(new_skeleton, longitud);
                        if (posibleCelegans.isOK){
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[1] = longitudesMedias[1] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                  listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     default:
                        System.out.println("Error: este caso no es posible.");
                     break;
                  }
               }
               // Escoger el que mejor longitud tenga: media de todos los elegans no vacíos
               ind_maximo = 0;
               // Strict > keeps the lower index on ties. For example, means of 45 and 45 choose
               // option 0, while 45 and 90 choose the joined path.
               for (int i=1; i<2; i++){
                  if (longitudesMedias[i] > longitudesMedias[ind_maximo])
                     ind_maximo = i;
               }
               posiblesElegans = listaOfposiblesElegans_aux.get(ind_maximo);
               // Every candidate in a losing list is released, and the winning list is returned as
               // it is.
               for (int i=0; i<listaOfposiblesElegans_aux.size(); i++){
                  if (i != ind_maximo){
                     List<Celegans> lista = listaOfposiblesElegans_aux.get(i);
                        for (int j=0; j<lista.size(); j++){
                            lista.get(j).release();
                        }
                  }
               }               
               break;   
               
               
            // Three edges: option 0 scores each edge alone. Options 1 to 3 each pair one edge
            // alone with the other two joined, once for each edge as the lone one.
            case 3:
               // **********************
               // Buscando gusanos en 2 esqueletos SEPARADOS y 1 esqueletos TOCÁNDOSE
               for (int ind = 0; ind < 4; ind++) {
                  posiblesElegans_aux = new ArrayList<Celegans>();
                  switch (ind) {
                     case 0:
                      // Opción 1:         -->  cada edge por separado 1 elegans.
                        for (int e = 0; e < nEdges; e++) {
                           new_skeleton = skeletonFromEdge(graph[0].getEdges().get(e));
                           longitud = graph[0].getEdges().get(e).getLength();

                           posibleCelegans = getCeleganOk(new_skeleton, longitud);
                           if (posibleCelegans.isOK){
                              posibleCelegans.final_longitud = longitud;
                              posiblesElegans_aux.add(posibleCelegans);
                              longitudesMedias[0] = longitudesMedias[0] + longitud;
                           }
                           else {
                              posibleCelegans.release();
                           }
                        }
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[0] = longitudesMedias[0] / posiblesElegans_aux.size();
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                  
                     case 1:
                     // Opción 2:     --> 1 elegans en 0, o --> 1 elegans en (1, 2)        
                        // 2.1) 0
                        new_skeleton = skeletonFromEdge(graph[0].getEdges().get(0));
                        // Option 1 is edge 0 alone, then edges 1 and 2 joined. Both can be
                        // accepted, and the mean is taken over those that are.
                        longitud = graph[0].getEdges().get(0).getLength();

                        posibleCelegans = getCeleganOk(new_skeleton, longitud);
                        if (posibleCelegans.isOK){
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[1] = longitudesMedias[1] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        // 2.2) 1,2 - Comprobación
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(1), graph[0].getEdges().get(2));
                        longitud = graph[0].getEdges().get(1).getLength() + graph[0].getEdges().get(2).getLength();
                        
                        // An empty path means the two edges share no vertex. Setting the length to
                        // 0 makes the length check fail for it.
                        if (new_skeleton.size() == 0)
                           longitud = 0;
                        
                                                
                        posibleCelegans = getCeleganOk(new_skeleton, longitud);
                        if (posibleCelegans.isOK) {
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[1] = longitudesMedias[1] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[1] = longitudesMedias[1] / posiblesElegans_aux.size();
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     
                     case 2:
                     // Opción 3:         --> 1 elegans en 1, o --> 1 elegans en (0, 2)        
                        // 2.1) 1
                        new_skeleton = skeletonFromEdge(graph[0].getEdges().get(1));
                        // Option 2 is the same scheme with edge 1 alone and edges 0 and 2 joined.
                        longitud = graph[0].getEdges().get(1).getLength();

                        posibleCelegans = getCeleganOk(new_skeleton, longitud);
                        if (posibleCelegans.isOK){
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[2] = longitudesMedias[2] + longitud;
                        }                        
                        else {
                           posibleCelegans.release();
                        }
                        
                        // 2.2) 0,2 - Comprobación                                                
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(0), graph[0].getEdges().get(2));
                        longitud = graph[0].getEdges().get(0).getLength() + graph[0].getEdges().get(2).getLength();
                        if (new_skeleton.size() == 0)
                           longitud = 0;
                        
                        posibleCelegans = getCeleganOk(new_skeleton, longitud);
                        if (posibleCelegans.isOK){
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[2] = longitudesMedias[2] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[2] = longitudesMedias[2] / posiblesElegans_aux.size();
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     
                     case 3:
                     // Opción 4:         --> 1 elegans en 2, o --> 1 elegans en (0, 1)        
                        // 2.1) 2
                        new_skeleton = skeletonFromEdge(graph[0].getEdges().get(2));
                        // Option 3 is the same scheme with edge 2 alone and edges 0 and 1 joined.
                        longitud = graph[0].getEdges().get(2).getLength();

                        posibleCelegans = getCeleganOk(new_skeleton, longitud);
                        if (posibleCelegans.isOK){
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[3] = longitudesMedias[3] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        
                        // 2.2) 0,1 - Comprobación                        
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(0), graph[0].getEdges().get(1));
                        longitud = graph[0].getEdges().get(0).getLength() + graph[0].getEdges().get(1).getLength();
                        if (new_skeleton.size() == 0)
                           longitud = 0;
                        
                        posibleCelegans = getCeleganOk(new_skeleton, longitud);
                        if (posibleCelegans.isOK) {
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[3] = longitudesMedias[3] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[3] = longitudesMedias[3] / posiblesElegans_aux.size();
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     default:
                        System.out.println("Error: este caso no es posible.");
                     break;
                  }
               }
               // Escoger el que mejor longitud tenga: media de todos los elegans no vacíos
               ind_maximo = 0;
               // Makes the same choice as with two edges, over four options.
               for (int i=1; i<4; i++){
                  if (longitudesMedias[i] > longitudesMedias[ind_maximo])
                     ind_maximo = i;
               }
               posiblesElegans = listaOfposiblesElegans_aux.get(ind_maximo);
               for (int i=0; i<listaOfposiblesElegans_aux.size(); i++){
                  if (i != ind_maximo){
                     List<Celegans> lista = listaOfposiblesElegans_aux.get(i);
                        for (int j=0; j<lista.size(); j++){
                            lista.get(j).release();
                        }
                  }
               }   
               break;   
               
               
            // Four edges: option 0 scores each edge alone, and options 1 to 3 cover the three ways
            // to split the edges into two joined pairs. Options 4 and 5 need two distinct central
            // edges. Each tries one central edge alone plus the other three joined through the
            // other central edge.
            case 4:
               // 1º una rama central, 2 del medio hacia un lado y otras 2 del medio hacia el otro
               // **********************
               // Buscando gusanos en 2 esqueletos JUNTOS uno a cada lado de la rama principal
               for (int ind = 0; ind < 6; ind++) {
                  posiblesElegans_aux = new ArrayList<Celegans>();
                  switch (ind) {
                     case 0:
                      // Opción 1: 4 por separado 4 --- 4 --> Comprobación
                        for (int e = 0; e < nEdges; e++) {
                           new_skeleton = skeletonFromEdge(graph[0].getEdges().get(e));
                           longitud = graph[0].getEdges().get(e).getLength();

                           posibleCelegans = getCeleganOk(new_skeleton, longitud);
                           if (posibleCelegans.isOK){
                              posibleCelegans.final_longitud = longitud;
                              posiblesElegans_aux.add(posibleCelegans);
                              longitudesMedias[0] = longitudesMedias[0] + longitud;
                           }
                           else {
                              posibleCelegans.release();
                           }
                        }
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0) {
                           longitudesMedias[0] = longitudesMedias[0] / posiblesElegans_aux.size();
                        }
                        listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                  
                  case 1:
                     // Opción 2: (0+1 --> 1 elegans) + (2+3 --> 2 elegans)
                        // 2.1) 0+1
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(0), graph[0].getEdges().get(1));
                        // Options 1 to 3 score two pairs each, and the mean is taken over the
                        // accepted ones among them.
                        longitud = graph[0].getEdges().get(0).getLength() + graph[0].getEdges().get(1).getLength();

                        if (new_skeleton.size() == 0)
                           longitud = 0;
                        
                        posibleCelegans = getCeleganOk(new_skeleton, longitud);   
                        if (posibleCelegans.isOK) {
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[1] = longitudesMedias[1] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        // 2.2) 2+3
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(2), graph[0].getEdges().get(3));
                        longitud = graph[0].getEdges().get(2).getLength() + graph[0].getEdges().get(3).getLength();
                        if (new_skeleton.size() == 0)
                           longitud = 0;                        

                        posibleCelegans = getCeleganOk(new_skeleton, longitud);   
                        if (posibleCelegans.isOK) {
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[1] = longitudesMedias[1] + longitud;
                        }         
                        else {
                           posibleCelegans.release();
                        }
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[1] = longitudesMedias[1] / posiblesElegans_aux.size();
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     
                  case 2:
                     // Opción 3: (0+2 --> 1 elegans) + (1+3 --> 2 elegans)
                        // 3.1) 0+2
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(0), graph[0].getEdges().get(2));
                        longitud = graph[0].getEdges().get(0).getLength() + graph[0].getEdges().get(2).getLength();
                        if (new_skeleton.size() == 0)
                           longitud = 0;                        

                        posibleCelegans = getCeleganOk(new_skeleton, longitud); 
                        if (posibleCelegans.isOK) {
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[2] = longitudesMedias[2] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        // 3.2) 1+3: 
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(1), graph[0].getEdges().get(3));
                        longitud = graph[0].getEdges().get(1).getLength() + graph[0].getEdges().get(3).getLength();   
                        if (new_skeleton.size() == 0)
                           longitud = 0;                        

                        posibleCelegans = getCeleganOk(new_skeleton, longitud); 
                        if (posibleCelegans.isOK) {
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[2] = longitudesMedias[2] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[2] = longitudesMedias[2] / posiblesElegans_aux.size();
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;      
                     
                  
                  case 3:
                     // Opción 4: (0+3 --> 1 elegans) + (1+2 --> 2 elegans)
                        // 4.1) 0+3
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(0), graph[0].getEdges().get(3));
                        longitud = graph[0].getEdges().get(0).getLength() + graph[0].getEdges().get(3).getLength();
                        if (new_skeleton.size() == 0)
                           longitud = 0;                        

                        posibleCelegans = getCeleganOk(new_skeleton, longitud); 
                        if (posibleCelegans.isOK){
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[3] = longitudesMedias[3] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        // 4.2) 1+2:
                        new_skeleton = skeletonFromEdges(graph[0].getEdges().get(1), graph[0].getEdges().get(2));
                        longitud = graph[0].getEdges().get(1).getLength() + graph[0].getEdges().get(2).getLength(); 
                        if (new_skeleton.size() == 0)
                           longitud = 0;                        

                        posibleCelegans = getCeleganOk(new_skeleton, longitud); 
                        if (posibleCelegans.isOK) {
                           posibleCelegans.final_longitud = longitud;
                           posiblesElegans_aux.add(posibleCelegans);
                           longitudesMedias[3] = longitudesMedias[3] + longitud;
                        }
                        else {
                           posibleCelegans.release();
                        }
                        // Calculamos la media de longitudes.
                        if (posiblesElegans_aux.size()> 0)
                           longitudesMedias[3] = longitudesMedias[3] / posiblesElegans_aux.size();
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     
                  case 4:
                     // Opción 5: última rama central sola + las otras 3 edges unidas (con la primera rama central en medio)
                        int indPrimerEdgeCentral = getPrimerEdgeCentral(graph[0].getEdges());   
                        // getPrimerEdgeCentral returns the first, and getEdgeCentral the last,
                        // edge whose two vertices are both branch pixels. Options 4 and 5 run only
                        // when these differ.
                        int indLastEdgeCentral = getEdgeCentral(graph[0].getEdges());
                        if ( (indLastEdgeCentral > -1) && (indPrimerEdgeCentral != indLastEdgeCentral) ){ // Si hay dos Edges centrales distintas
                           
                           // 1.- Rama central
                           new_skeleton = skeletonFromEdge(graph[0].getEdges().get(indLastEdgeCentral));
                           longitud = graph[0].getEdges().get(indLastEdgeCentral).getLength();
                           if (new_skeleton.size() == 0)
                              longitud = 0;                        
      
                           posibleCelegans = getCeleganOk(new_skeleton, longitud);
                           if (posibleCelegans.isOK){
                              posibleCelegans.final_longitud = longitud;
                              posiblesElegans_aux.add(posibleCelegans);
                              longitudesMedias[4] = longitudesMedias[4] + longitud;
                           }
                           else {
                              posibleCelegans.release();
                           }                              
      
                           // 2.- 3: Conexión entre los otros 3 edges que no sean la Edge central:
                           Edge edge_central = graph[0].getEdges().get(indPrimerEdgeCentral);
                              // Picks the two non-central indices among 0 to 3: indIni is the
                              // first and indFin the last. For example, central edges 1 and 2 give
                              // indIni 0 and indFin 3.
                              int indIni = 0;
                              int indFin = 0;
                              boolean asignado = false;
                              for (int i = 0; i < 4; i++) {
                                 if( (i != indPrimerEdgeCentral) && (i != indLastEdgeCentral) && (!asignado) ){
                                    indIni = i;
                                    asignado = true;
                                 }
                                 if( (i != indPrimerEdgeCentral) && (i != indLastEdgeCentral) && (indIni != i) ){
                                    indFin = i;
                                 }
                              }
                           Edge edgeIni = graph[0].getEdges().get(indIni);
                           Edge edgeFin = graph[0].getEdges().get(indFin);
                           
                           // edge_central goes in the middle, so the path runs edgeIni, then the
                           // first central edge, then edgeFin. An empty result means the three
                           // edges do not chain.
                           new_skeleton = skeletonFrom3Edges(edgeIni, edge_central, edgeFin);   
                           longitud = edgeIni.getLength() + edge_central.getLength() + edgeFin.getLength();
                           if (new_skeleton.size() == 0)
                              longitud = 0;                        
   
                           posibleCelegans = getCeleganOk(new_skeleton, longitud);
                           if (posibleCelegans.isOK) {
                              posibleCelegans.final_longitud = longitud;
                              posiblesElegans_aux.add(posibleCelegans);
                              longitudesMedias[4] = longitudesMedias[4] + longitud; 
                           }
                           else {
                              posibleCelegans.release();
                           }
                           // Calculamos la media de longitudes.
                           if (posiblesElegans_aux.size()> 0)
                              longitudesMedias[4] = longitudesMedias[4] / posiblesElegans_aux.size();
                        }
                     // The list is added even when empty, so each option keeps its index in
                     // listaOfposiblesElegans_aux in step with longitudesMedias.
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     
                  case 5:
                     // Opción 6: primera rama central sola + las otras 3 edges unidas (con la última rama central en medio)
                        indPrimerEdgeCentral = getPrimerEdgeCentral(graph[0].getEdges());
                        indLastEdgeCentral = getEdgeCentral(graph[0].getEdges());
                        // Mirror of option 4, with the roles of the first and last central edges
                        // swapped.
                        if ( (indLastEdgeCentral > -1) && (indPrimerEdgeCentral != indLastEdgeCentral) ){ // Si hay dos Edges centrales distintas
                           
                           // 1.- Rama central
                           new_skeleton = skeletonFromEdge(graph[0].getEdges().get(indPrimerEdgeCentral));
                           longitud = graph[0].getEdges().get(indPrimerEdgeCentral).getLength();
                           if (new_skeleton.size() == 0)
                              longitud = 0;                        
      
                           posibleCelegans = getCeleganOk(new_skeleton, longitud);
                           if (posibleCelegans.isOK) {
                              posibleCelegans.final_longitud = longitud;
                              posiblesElegans_aux.add(posibleCelegans);
                              longitudesMedias[5] = longitudesMedias[5] + longitud;
                           }
                           else {
                              posibleCelegans.release();
                           }                              
      
                           // 2.- 3: Conexión entre los otros 3 edges que no sean la Edge central:
                           Edge edge_central = graph[0].getEdges().get(indLastEdgeCentral);
                              // Same selection of the two remaining indices as in option 4.
                              int indIni = 0;
                              int indFin = 0;
                              boolean asignado = false;
                              for (int i = 0; i < 4; i++) {
                                 if( (i != indPrimerEdgeCentral) && (i != indLastEdgeCentral) && (!asignado) ){
                                    indIni = i;
                                    asignado = true;
                                 }
                                 if( (i != indPrimerEdgeCentral) && (i != indLastEdgeCentral) && (indIni != i) ){
                                    indFin = i;
                                 }
                              }
                           Edge edgeIni = graph[0].getEdges().get(indIni);
                           Edge edgeFin = graph[0].getEdges().get(indFin);
                           new_skeleton = skeletonFrom3Edges(edgeIni, edge_central, edgeFin);   
                           longitud = edgeIni.getLength() + edge_central.getLength() + edgeFin.getLength();
                           if (new_skeleton.size() == 0)
                              longitud = 0;
   
                           posibleCelegans = getCeleganOk(new_skeleton, longitud);
                           if (posibleCelegans.isOK){
                              posibleCelegans.final_longitud = longitud;
                              posiblesElegans_aux.add(posibleCelegans);
                              longitudesMedias[5] = longitudesMedias[5] + longitud; 
                           }
                           else {
                              posibleCelegans.release();
                           }
                           // Calculamos la media de longitudes.
                           if (posiblesElegans_aux.size()> 0)
                              longitudesMedias[5] = longitudesMedias[5] / posiblesElegans_aux.size();
                        }
                     listaOfposiblesElegans_aux.add(posiblesElegans_aux);   
                     break;
                     
                     default:
                        System.out.println("Error: este caso no es posible.");
                     break;
                  }
               }
               // Escoger el que mejor longitud tenga: media de todos los elegans no vacíos
               ind_maximo = 0;
               // Makes the same choice again, over six options. Options 4 and 5 keep a mean of 0
               // when they are skipped.
               for (int i=1; i<6; i++) {
                  if (longitudesMedias[i] > longitudesMedias[ind_maximo])
                     ind_maximo = i;
               }
               posiblesElegans = listaOfposiblesElegans_aux.get(ind_maximo);
               for (int i=0; i<listaOfposiblesElegans_aux.size(); i++) {
                  if (i != ind_maximo) {
                     List<Celegans> lista = listaOfposiblesElegans_aux.get(i);
                        for (int j=0; j<lista.size(); j++) {
                            lista.get(j).release();
                        }
                  }
               }   
               break;      
               
               
            // Five edges: only one candidate is tried, a trio containing the last central edge
            // whose pixel count lies closest to the expected length.
            case 5:
               // 1ª rama central y todas las demás unidas a los extremos
               // **********************
               // Buscando un gusano en el trío de edges (con la rama central) cuya longitud más se acerque a la esperada
               int indEdgeCentral = getEdgeCentral(graph[0].getEdges());
               // Without a central edge, nothing is tried.
               if (indEdgeCentral > -1){
                  
                  // conexiones[i][j] is -1 for edges with no shared vertex, and otherwise their
                  // summed slab counts.
                  int[][] conexiones = getConexiones(graph[0].getEdges());

                  // Se calcula el residuo respecto a la longitud esperada (length_spected) de
                  // cada edge, de cada pareja conectada y de cada trío con la rama central.
                  
                  int[][] residuosParejas = new int[nEdges][nEdges];
                  // 9999 marks combinations not evaluated, and any real residue here is lower. The
                  // arrays are nEdges cubed, here 5 by 5 by 5.
                  int[][][] residuosTrios = new int[nEdges][nEdges][nEdges];
                  for (int ii = 0; ii < nEdges; ii++) {
                     for (int jj = 0; jj < nEdges; jj++) {
                        residuosParejas[ii][jj] = 9999;
                        for (int kk = 0; kk < nEdges; kk++) {
                           residuosTrios[ii][jj][kk] = 9999;
                        }
                     }
                  }
                  
                  int indMinimoIndividual = -1;
                  int minimoIndividual = 9999;
                  int minimoParejas = 9999;
                  int[] indMinimoPareja = new int[2]; 
                     indMinimoPareja[0] = -1;
                     indMinimoPareja[1] = -1;
                  int minimoTrios = 9999;
                  int[] indMinimoTrio = new int[3];
                     indMinimoTrio[0] = -1;
                     indMinimoTrio[1] = -1;
                     indMinimoTrio[2] = -1;
               
                  // One pass over i and j evaluates single edges and pairs, and the innermost loop
                  // evaluates trios.
                  for (int i = 0; i < nEdges; i++) {
                     // *************************************************************
                     // INDIVIDUALES
                        residuosParejas[i][i] = Math.abs( getResiduo(npixeles[i]+2) );   // si hay un trozo suelto, de ahí puede salir bien un gusano
                        // A single edge's residue counts its two vertices. For example, 40 slabs
                        // give |42 - 47| = 5.
                        if (residuosParejas[i][i] < minimoIndividual){
                           minimoIndividual = residuosParejas[i][i];
                           indMinimoIndividual = i;
                        }

                     // *************************************************************
                     // PAREJAS
                     for (int j = 0; j < nEdges; j++) {
                        // Pairs are scored only for edges that share a vertex. For example, 20 and
                        // 22 slabs give |45 - 47| = 2.
                        if ( conexiones[i][j] != -1 ){ // tiene que estar ya conectados
                           residuosParejas[i][j] = Math.abs( getResiduo(npixeles[i] + npixeles[j] + 3)); // +3 son los dos puntos extremos más el salto prox. borde.
                           if (residuosParejas[i][j] < minimoParejas){
                              minimoParejas = residuosParejas[i][j];
                              indMinimoPareja[0] = i;
                              indMinimoPareja[1] = j;
                           }
                        }

                        // *************************************************************
                        // TRIOS
                        for (int k = 0; k < nEdges; k++) {
                           // Solo se consideran tríos en los que uno es el indEdgeCentral
                           // y los otros dos no están conectados entre sí.
                           if( ((i == indEdgeCentral) && (conexiones[j][k] == -1)) || ((j == indEdgeCentral) && (conexiones[i][k] == -1)) || ((k == indEdgeCentral) && (conexiones[i][j] == -1)) ){
                              // A trio qualifies when one index is the central edge and the other
                              // two share no vertex. Its residue uses the three slab counts plus
                              // 4, so 10, 15 and 18 slabs give |47 - 47| = 0. On ties, strict <
                              // keeps the first trio found in i, j, k order.
                              residuosTrios[i][j][k] = Math.abs( getResiduo(npixeles[i] + npixeles[j] + npixeles[k] + 4)); // +4 = 3 conexiones + 1
                              if (residuosTrios[i][j][k] < minimoTrios){
                                 minimoTrios = residuosTrios[i][j][k];
                                 indMinimoTrio[0] = i;
                                 indMinimoTrio[1] = j;
                                 indMinimoTrio[2] = k;
                              }
                           }
                        }
                     }
                  }
   
                  // *****************************
                  // Unión del mejor trío con la rama central en medio
                  if(indMinimoTrio[0] != -1){
                     // indMinimoTrio[0] stays -1 only when no trio qualified, and then nothing is
                     // tried.
                     int indIni = -1;
                     int indMed = -1;                           
                     int indFin = -1;
                     // Reorders the trio so the central edge is the middle argument of
                     // skeletonFrom3Edges. The checks run in order, so a later match overrides an
                     // earlier one.
                     if (indMinimoTrio[1] == indEdgeCentral) {
                        indIni = indMinimoTrio[0];
                        indMed = indMinimoTrio[1];                           
                        indFin = indMinimoTrio[2];
                     }   
                     if (indMinimoTrio[0] == indEdgeCentral) {
                        indIni = indMinimoTrio[1];
                        indMed = indMinimoTrio[0];                           
                        indFin = indMinimoTrio[2];
                     }   
                     if (indMinimoTrio[2] == indEdgeCentral) {
                        indIni = indMinimoTrio[0];
                        indMed = indMinimoTrio[2];                           
                        indFin = indMinimoTrio[1];
                     }         
                     new_skeleton = skeletonFrom3Edges(graph[0].getEdges().get(indIni), graph[0].getEdges().get(indMed), graph[0].getEdges().get(indFin));
                     
                     // The accepted length is the sum of the three library lengths, not the pixel
                     // count used to rank the trio.
                     longitud = graph[0].getEdges().get(indIni).getLength() 
                              + graph[0].getEdges().get(indMed).getLength() 
                              + graph[0].getEdges().get(indFin).getLength();                        
                     if (new_skeleton.size() == 0)
                        longitud = 0;

                     // Only this one trio is scored. An accepted candidate is added, and break
                     // leaves the switch.
                     posibleCelegans = getCeleganOk(new_skeleton, longitud);   
                     if (posibleCelegans.isOK) {
                        posibleCelegans.final_longitud = longitud;
                        posiblesElegans.add(posibleCelegans);
                        break;         
                     }
                     else {
                        posibleCelegans.release();
                     }
                  }                  
               }
               break;
               
                  
            default:
               break;
         }
         // The count found closes the trace row, as the "0" of the rejections does.
         if (modoTraza) res.escribeResultados("C.Elegans", Integer.toString(posiblesElegans.size()));
      }
      else{
	      // A blob failing the coarse length test traces 0 and returns the empty list.
	      if (modoTraza) res.escribeResultados("C.Elegans", "0");      	
      }
      
      // The list holds only candidates whose isOK was set, and the caller owns them.
      return posiblesElegans;
   }
    
   /**
    * Maps a (row, col) point of the sub-image to the full image by adding the box's y to the row
    * and its x to the column, minus 1 each. For example, (10, 20) with box x = 100 and y = 50
    * gives (59, 119).
    */
   public Point toImgCoordinates(Point pSubImg) {
         Point pImg = new Point(pSubImg.x + boundingbox.y - 1, pSubImg.y + boundingbox.x - 1);
         return pImg;
      }
      
      

   // ------------------------------------------------------
   private int getNposiblesCelegans(int npixeles) {
        throw new UnsupportedOperationException("Not supported yet.");
   }
   
   // ------------------------------------------------------   
   private int getEdgeCentral(ArrayList<Edge> edges){
      // Scans all edges and keeps the index of the last one whose two vertices differ and both
      // match a branch pixel, or -1 if none does. Only the first pixel of each vertex is compared.
      int indEdge = -1;
      for (int i = 0; i < edges.size(); i++) {
         Edge edge = edges.get(i);

         sc.fiji.analyzeSkeleton.Point ptV1 = edge.getV1().getPoints().get(0);
         sc.fiji.analyzeSkeleton.Point ptV2 = edge.getV2().getPoints().get(0);

         // An edge whose two vertices share the same first pixel closes on itself and is never
         // chosen.
         if (!ptV1.equals(ptV2)){

            boolean ptV1isBranch = false;
            boolean ptV2isBranch = false;
            for (int j = 0; j < branchPts.size(); j++) {
               // branchPts hold (row, col) while library points hold the column in x and the row
               // in y. So the pair is swapped and z is set to 0 before comparing.
               sc.fiji.analyzeSkeleton.Point branch1 = new sc.fiji.analyzeSkeleton.Point(branchPts.get(j).y, branchPts.get(j).x, 0);
               if (ptV1.equals(branch1)) {
                  ptV1isBranch = true;
               }
               if (ptV2.equals(branch1)) {
                  ptV2isBranch = true;
               }
            }

            if ( ptV1isBranch && ptV2isBranch ){
               indEdge = i;
            }                  
         }
      }
      return indEdge;
   }
    
   // ------------------------------------------------------   
   private int getPrimerEdgeCentral(ArrayList<Edge> edges){
      // Uses the same test as getEdgeCentral but returns the first matching index at once.
      // Together the two methods give the first and last central edges, which are equal when only
      // one exists.
      int indEdge = -1;
      for (int i = 0; i < edges.size(); i++) {
         Edge edge = edges.get(i);

         sc.fiji.analyzeSkeleton.Point ptV1 = edge.getV1().getPoints().get(0);
         sc.fiji.analyzeSkeleton.Point ptV2 = edge.getV2().getPoints().get(0);

         if (!ptV1.equals(ptV2)){

            boolean ptV1isBranch = false;
            boolean ptV2isBranch = false;
            for (int j = 0; j < branchPts.size(); j++) {
               sc.fiji.analyzeSkeleton.Point branch1 = new sc.fiji.analyzeSkeleton.Point(branchPts.get(j).y, branchPts.get(j).x, 0);
               if (ptV1.equals(branch1)) {
                  ptV1isBranch = true;
               }
               if (ptV2.equals(branch1)) {
                  ptV2isBranch = true;
               }
            }

            if ( ptV1isBranch && ptV2isBranch ){
               indEdge = i;
               return indEdge;
            }                  
         }
      }
      return indEdge;
   }
    
    
    
   // ------------------------------------------------------
   private int[][] getConexiones(ArrayList<Edge> edges){
      // Builds a symmetric matrix with one row and column per edge. The diagonal holds each edge's
      // slab count. An off-diagonal entry is -1 when the two edges share no vertex pixel, and
      // otherwise their summed slab counts. Only the first pixel of each vertex is compared.
      sc.fiji.analyzeSkeleton.Point ptIniV1;
      sc.fiji.analyzeSkeleton.Point ptIniV2;
      sc.fiji.analyzeSkeleton.Point ptFinV1;
      sc.fiji.analyzeSkeleton.Point ptFinV2;
      
      int nEdges = edges.size();
      int[][] conexiones = new int[nEdges][nEdges];
      
      for (int i = 0; i < nEdges; i++) {
         Edge edgeIni = edges.get(i);
         conexiones[i][i] = edgeIni.getSlabs().size();

         ptIniV1 = edgeIni.getV1().getPoints().get(0);
         ptIniV2 = edgeIni.getV2().getPoints().get(0);

         // j starts after i and both [i][j] and [j][i] are written, so each pair is compared once.
         for (int j = i+1; j < nEdges; j++) {
            Edge edgeFin = edges.get(j);

            ptFinV1 = edgeFin.getV1().getPoints().get(0);
            ptFinV2 = edgeFin.getV2().getPoints().get(0);

            if ( (!ptIniV1.equals(ptFinV1)) && (!ptIniV1.equals(ptFinV2)) && (!ptIniV2.equals(ptFinV1)) && (!ptIniV2.equals(ptFinV2)) ) {
               conexiones[i][j] = -1;
               conexiones[j][i] = -1;
            }
            else {
               // Example: edges with 12 and 30 slabs that share a vertex get 42 in both cells.
               conexiones[i][j] = edgeIni.getSlabs().size() + edgeFin.getSlabs().size();
               conexiones[j][i] = conexiones[i][j];
            }                  
         }
      }
      
      return conexiones;
   }

}
