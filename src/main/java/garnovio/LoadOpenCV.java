package garnovio;

/**
 * Carga la libreria OpenCV
 *
 */
public class LoadOpenCV {
	
	
	/**
	 * Must run before any OpenCV call. Loads the native library that the org.openpnp:opencv jar
	 * carries for this system and processor, and fails on a platform the jar lacks.
	 */
	public static void loadOpenCV() {
		
		nu.pattern.OpenCV.loadLocally();
	}

}
