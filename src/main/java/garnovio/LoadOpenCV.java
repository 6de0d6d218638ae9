package garnovio;

/**
 * Carga la libreria OpenCV
 *
 */
public class LoadOpenCV {
	
	
	/**
	 * Must run before any OpenCV call. A missing file throws UnsatisfiedLinkError.
	 */
	public static void loadOpenCV() {
		
		System.load("C:\\opencv\\build\\java\\x64\\opencv_java330.dll");
	}

}
