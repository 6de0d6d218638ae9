/*
 * Static helpers that track detections across an image sequence and summarise the result.
 * ActualizaHistorico builds a distance matrix from each new detection to the last entry of each
 * trajectory, and findAnteriores pairs them greedily; matched detections extend a trajectory and
 * the rest start new ones. FusionaHistoricos merges two trajectory lists into a ResHilo, using
 * findTraysDentroDeContorno to claim second-list trajectories inside first-list contours. Both
 * trajectory lists are changed in place, so their state carries from call to call.
 */
package garnovio;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;

public class Utils {
		/**
		 * Returns the smallest Euclidean distance from (x,y) to any listed point, capped at 2750,
		 * which is also the result for an empty list; e.g. (0,0) against [(3,4)] gives 5.
		 */
		public static double getMinDist(int x, int y, ArrayList<Point> coordinateList_ini) {
			double minDist=2750;
			for(int i=0;i<coordinateList_ini.size();i++) {
				int dx= x - coordinateList_ini.get(i).x;
				int dy= y - coordinateList_ini.get(i).y;
				double dist=Math.sqrt(dx*dx+dy*dy);
				if(dist < minDist) {
					minDist=dist;
				}
			}
			return minDist;
		}

		/**
		 * Expects an 8-bit, three-channel BGR image; each output byte is (~B & ~G & R) bit by bit,
		 * so (0,0,255) gives 255, white gives 0 and (0,0,200) gives 200.
		 */
		public static Mat extractRojos(Mat image) {
			// Mascara: B y G invertidos combinados con R
			Mat rojos=Mat.zeros(image.rows(), image.cols(), CvType.CV_8U);
			List<Mat> listaBGR =new ArrayList<>();
			Core.split(image, listaBGR);
			Core.bitwise_not(listaBGR.get(0), listaBGR.get(0));
			Core.bitwise_not(listaBGR.get(1), listaBGR.get(1));
			Core.bitwise_and(listaBGR.get(0), listaBGR.get(1), rojos);
			Core.bitwise_and(listaBGR.get(2),rojos,rojos);
			listaBGR.get(0).release();listaBGR.set(0,null);//para liberar memoria
			listaBGR.get(1).release();listaBGR.set(1,null);
			listaBGR.get(2).release();listaBGR.set(2,null);
			return rojos;
		}
		
		/**
		 * Marks with 255 only pixels whose three channels are all exactly 255, reading one pixel
		 * at a time.
		 */
		private static Mat extractBlancos(Mat image) {
			Mat blancos= Mat.zeros(image.rows(), image.cols(), CvType.CV_8U);
			for (int i=0;i<image.rows();i++) {
				for (int j = 0; j < image.cols(); j++) {
					double[] bgr = image.get(i, j);
					if(bgr[0]==255 &&bgr[1]==255 &&bgr[2]==255) {
						blancos.put(i, j, 255);
					}
				}
			}
			return blancos;
		}
		
//		MIRAR SI CONTINUAR PARA MEJORAR RENDIMIENTO
		public static boolean Continuar(int nTotalImagenes, int nImagen, List<Trayectoria> historico, int minimaHistoria) {
			// Returns false only when fewer than minimaHistoria images remain and every trajectory
			// either already reached minimaHistoria or could not reach it even if seen in all
			// remaining images; e.g. 10 images, nImagen 7, minimaHistoria 5 leaves 2, so
			// secuencia_actual 2 (2+2=4) is counted but 3 (3+2=5) keeps processing going. An empty
			// list with few images left also gives false.
			boolean continuar=true;
			int contador=0;
			// nImagen is zero-based, so this counts the images after the current one.
			int imagenes_pendientes=nTotalImagenes-(nImagen+1);//Si incrementamos la variable, la usamos directamente, pero no la persistimos
			if(imagenes_pendientes<minimaHistoria) {
				for (int i = 0; i < historico.size(); i++) {
					Trayectoria tray = historico.get(i);
					if (tray.secuencia_maxima>=minimaHistoria) {
						contador++;
					}else {
						int posible_secuencia=tray.secuencia_actual+imagenes_pendientes;
						if (posible_secuencia<minimaHistoria) {
							contador++;
						}
					}
				}
				if(contador==historico.size()) {
					continuar=false;
				}
			}
			return continuar;
		}

		/**
		 * Returns the same list it was given, with detections appended to matched trajectories or
		 * added as new tipo-0 trajectories.
		 */
		public static List<Trayectoria> ActualizaHistorico(int nImagen, List<Trayectoria> historico
				, List<Celegans> celegansVivos, int distMaximaEntreCentroides) {

				int [] indicesHistorico=new int[celegansVivos.size()];
				int height = celegansVivos.size();
				int width = historico.size();
				double[][] matrizDistancias = new double[height][width];
				// Kept as a separate copy because findAnteriores overwrites the matrix it
				// receives; the untouched one supplies the real distance read below.
				double[][] matrizDistancias_original = new double[height][width];
				if(historico.size()>0) {
					for (int i = 0; i < celegansVivos.size(); i++) {
						Celegans ce=celegansVivos.get(i);
						for (int j = 0; j < historico.size(); j++) {
							Trayectoria tray=historico.get(j);
							if(tray.trayectoriaCelegans.size()>0) {
								Celegans ce_last=tray.trayectoriaCelegans.get(tray.trayectoriaCelegans.size()-1);
								double distancia = ce.getDistancia(ce_last);
								matrizDistancias[i][j]=distancia;
								matrizDistancias_original[i][j]=distancia;
							}else {
								// Equal to findAnteriores' threshold, which accepts only strictly
								// smaller values, so an empty trajectory is never matched.
								matrizDistancias[i][j]=1944;
								matrizDistancias_original[i][j]=1944;
							}
						}
					}
					// Computed before any trajectory is added, so trajectories created in this
					// loop cannot be matched by later detections in the same call.
					indicesHistorico=findAnteriores(matrizDistancias_original, height, width);
					for (int i = 0; i < celegansVivos.size(); i++) {
						Celegans ce = celegansVivos.get(i);
						int j=indicesHistorico[i];
						if(j==-1) {
							Trayectoria tray = new Trayectoria(ce.contour);//no hay anteriores, creo uno y para ello pongo el contorno
							tray.tipo = 0;
							tray.trayectoriaCelegans.add(new Celegans(ce));
							tray.ActualizaSecuencias(nImagen);
							historico.add(tray);
						}else {
							double dist = matrizDistancias[i][j];//avanzar normalmente por el historico de puntos
							// Strict comparison: a distance equal to the limit starts a new
							// trajectory instead.
							if (dist< distMaximaEntreCentroides) {
								Trayectoria tray = historico.get(j);
								tray.trayectoriaCelegans.add(new Celegans(ce));
								tray.ActualizaSecuencias(nImagen);
							} else {
								Trayectoria tray = new Trayectoria(ce.contour);//no hay anteriores, creo uno y para ello pongo el contorno
								tray.tipo = 0;
								tray.trayectoriaCelegans.add(new Celegans(ce));
								tray.ActualizaSecuencias(nImagen);
								historico.add(tray);
							}
						}
					}
				}else {
					for (int i = 0; i < celegansVivos.size(); i++) {
						indicesHistorico[i]=-1;
						Celegans ce = celegansVivos.get(i);
						Trayectoria tray =new Trayectoria(ce.contour);//no hay anteriores, creo uno y para ello pongo el contorno
						tray.tipo = 0;
						tray.trayectoriaCelegans.add(new Celegans(ce));
						tray.ActualizaSecuencias(nImagen);
						historico.add(tray);
					}
				}
			
			
			
			return historico;
		}
		/**
		 * Greedy matching: each pass takes the smallest remaining entry below 1944 (first in row
		 * order on ties), records row to column, then sets that row and column to 1944 so each is
		 * used once. For [[5,2],[1,9]] it picks (1,0) then (0,1), giving [1,0]. Rows left
		 * unmatched stay -1. The argument matrix is overwritten.
		 */
		public static int[] findAnteriores(double[][] matrizDistancias, int height, int width) {
			int [] relacion=new int [height];
			for (int i=0;i<height;i++) {
				relacion[i]=-1;
			}
			for (int ii = 0; ii < height; ii++) {
				int iMinDists = -1, jMinDists = -1;
				double minDists = 1944;
				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						double dist = matrizDistancias[i][j];
						if (dist < minDists) {
							minDists = dist;
							iMinDists = i;
							jMinDists = j;
						}
					}
				}
				// Nothing below the threshold remains, so this pass assigns nothing.
				if(iMinDists>-1) {
					for (int j = 0; j < width; j++) {
						matrizDistancias[iMinDists][j] = 1944;
					}
					for (int i = 0; i < height; i++) {
						matrizDistancias[i][jMinDists]=1944;
					}
					relacion[iMinDists]=jMinDists;
				}
			}
			return relacion;
		}
		
		/**
		 * Types 1 and 3 look for second-list trajectories inside their contour and add one record
		 * per match with that type, or one record of their own when none matches; other types add
		 * a record with code 2.
		 */
		public static ResHilo FusionaHistoricos(boolean filtrar_fusion,
				List<Trayectoria> historico1, List<Trayectoria> historico2, int minimaHistoria, Mat imgContaminacion) {
			ResHilo results=new ResHilo();
			List<Point> posiciones = results.getListPosiciones(); 
			List<Trayectoria> trays2;
			for (int i = 0; i < historico1.size(); i++) {
				Trayectoria tray1=historico1.get(i);
				switch(tray1.tipo) {
				case 1:
					trays2=findTraysDentroDeContorno(historico2,tray1.trayectoriaContour, imgContaminacion,minimaHistoria);
					if(trays2.size()>0) {
						for (int j = 0; j < trays2.size(); j++) {
							Trayectoria Tray_act = trays2.get(j);
							posiciones.add(Tray_act.getLast_Position());
							results.addTrayectoria(tray1.getDesplazamientoTray1(trays2,j),Tray_act.getDispersionTray2(),1);
						}
					}else {
						// MatOfPoint stores x then y, so the Point gets the contour's y as its x
						// and x as its y, the (row, column) order QuitaParedes also passes to
						// pixelIn.
						double []pixel_vector=tray1.trayectoriaContour.get(0,0);
						Point pixel=new Point((int)pixel_vector[1],(int)pixel_vector[0]);
						posiciones.add(pixel);
						results.addTrayectoria(tray1.getDesplazamientoTray1(),tray1.getDispersionTray1(),1);
					}
					break;
				case 3:
					trays2=findTraysDentroDeContorno(historico2,tray1.trayectoriaContour, imgContaminacion,minimaHistoria);
					if(trays2.size()>0) {
						for (int j = 0; j < trays2.size(); j++) {
							Trayectoria Tray_act = trays2.get(j);
							posiciones.add(Tray_act.getLast_Position());
							results.addTrayectoria(tray1.getDesplazamientoTray1(trays2,j),Tray_act.getDispersionTray2(),3);
						}
					}else {
						double []pixel_vector=tray1.trayectoriaContour.get(0,0);
						Point pixel=new Point((int)pixel_vector[1],(int)pixel_vector[0]);
						posiciones.add(pixel);
						results.addTrayectoria(tray1.getDesplazamientoTray1(),tray1.getDispersionTray1(),3);
					}
					break;
				default://Otras trayectorias, se añaden directamente
					double []pixel_vector=tray1.trayectoriaContour.get(0,0);
					Point pixel=new Point((int)pixel_vector[1],(int)pixel_vector[0]);
					posiciones.add(pixel);
					results.addTrayectoria(tray1.getDesplazamientoTray1(),tray1.getDispersionTray1(),2);
					break;	
				}
			}
			// Must run after the loop above: findTraysDentroDeContorno sets tipo to 1 on the
			// trajectories it claims, so only unclaimed tipo-0 ones with a long enough run are
			// added here.
			if(filtrar_fusion) {
				for (int i = 0; i < historico2.size(); i++) {
					Trayectoria tray2=historico2.get(i);
					switch(tray2.tipo) {
					case 0:
						int max_deteccionImagenesContinuas=tray2.secuencia_maxima;
						if(max_deteccionImagenesContinuas>=minimaHistoria) {
							posiciones.add(tray2.getLast_Position());
							results.addTrayectoria(tray2.getDesplazamientoTray2(),tray2.getDispersionTray2(),1);
						}
						break;
					default:
						break;	
					}
				}
			}
			// Each record added a position, so this counts the records.
			results.setVivos(posiciones.size());
			return results;
		} 
		
		/**
		 * A trajectory qualifies when all its detections lie inside the contour on uncontaminated
		 * pixels and it has more than 2, or when at least one does and it has minimaHistoria or
		 * more; with minimaHistoria 5, three detections all inside qualify, two do not.
		 */
		public static List<Trayectoria> findTraysDentroDeContorno(List<Trayectoria> historico2, MatOfPoint trayectoriaContour, Mat imgContaminacion, int minimaHistoria) {
			List<Trayectoria> trays2= new ArrayList<>();
			for (int i = 0; i < historico2.size(); i++) {
				Trayectoria tray2=historico2.get(i);
					int dentro=0;//cuento cuantas coordenadas del contorno hijo están dentro del contorno
					//Intersect
					for (int j = 0; j < tray2.trayectoriaCelegans.size(); j++) {
						Celegans ce = tray2.trayectoriaCelegans.get(j);
						if(ce.isInContour(trayectoriaContour) 
								&& ce.arePixelsNotContaminated(trayectoriaContour,imgContaminacion)) {
							dentro++;
						}
					}
					if((dentro == tray2.trayectoriaCelegans.size()&& tray2.trayectoriaCelegans.size()>2) || (dentro > 0 && tray2.trayectoriaCelegans.size()>=minimaHistoria)) {
						// Type and contour are set on every qualifying trajectory, even one
						// coincidenImagenes then keeps out of the result.
						tray2.tipo = 1;
						// Cloned so each claimed trajectory holds its own contour data.
						tray2.trayectoriaContour = new MatOfPoint(trayectoriaContour.clone());
						if (tray2.coincidenImagenes(trays2)) {
							trays2.add(tray2);
						}
					}
				}
			return trays2;
		}

		/**
		 * Returns a copy with every pixel outside the polygon painted white; the input is left as
		 * is, and the three-value colour assumes a three-channel image.
		 */
		static Mat QuitaParedes(Mat img, PoligonoInteres poligono_interes) {		
			Mat imgSinParedes= img.clone();
			double[] color=new double[3];
			color[0]=255;color[1]=255;color[2]=255;
			for (int i = 0; i < imgSinParedes.rows(); i++) {
				for (int j= 0;j < imgSinParedes.cols(); j++) {
					if(!poligono_interes.pixelIn(new Point(i, j))){
						imgSinParedes.put(i, j, color);
					}
				}
			}
			return imgSinParedes;
		}
		/**
		 * Returns the most frequent byte value from 1 to 255, skipping 0, with ties going to the
		 * lowest value; e.g. [0,0,0,7,7] gives 7, and an input without nonzero bytes gives 0.
		 */
		static byte getHistogramPeak(byte[] circuloI) {
			byte peak=0;
			long hist[]=new long[256];
			for (int i = 0; i < circuloI.length; i++) {
				// Masking with 0xff maps Java's signed bytes to bins 0 to 255, so -1 counts as
				// 255.
				hist[0xff & circuloI[i]] = hist[0xff & circuloI[i]] + 1;
			}
			long maxim=0;
			for (int i = 1; i < 256; i++) {
				if (hist[i] > maxim) {
					maxim = hist[i];
					peak = (byte)i;
				}
			}
			return peak;
		}
		
}
