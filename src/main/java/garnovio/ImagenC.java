package garnovio;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/**
 * Lectura y escritura de las imágenes de la placa. Un fichero .cmpr guarda en crudo los niveles de
 * gris de los píxeles del círculo de la placa de una imagen cuadrada, fila a fila, en el mismo orden
 * en que los recorre OpenCV_Engine.clasificarPixeles.
 */
public class ImagenC {

    /**
     * Lee el fichero en circulo, que debe tener el tamaño del círculo, y lo devuelve. Un fichero
     * ilegible lanza UncheckedIOException.
     */
    public static byte[] leerImagen(String ruta, byte[] circulo) {
        try (InputStream in = new FileInputStream(ruta)) {
            in.readNBytes(circulo, 0, circulo.length);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return circulo;
    }

    /**
     * Coloca los píxeles del círculo en una imagen gris de width x height, con fondo 0. En la fila
     * j la semicuerda es cx = floor(s), con s = sqrt(r² - (r - j)²), empieza en xs = floor(r - s) y
     * su píxel i va al índice j * width + xs - 1 + i, como en clasificarPixeles.
     */
    public static BufferedImage descomprimirGray(byte[] circulo, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        int r = width / 2;
        int t = 0;
        for (int j = 0; j < height; j++) {
            double s = Math.sqrt(Math.pow(r, 2) - Math.pow(r - j, 2));
            int xs = (int) Math.floor(r - s);
            int cx = (int) Math.floor(s);
            int inicio = j * width + xs - 1;
            for (int i = 0; i < 2 * cx; i++) {
                pixels[inicio + i] = circulo[t++];
            }
        }
        return image;
    }

    /**
     * Guarda la imagen en formato BMP.
     */
    public static void guardarImagen(BufferedImage image, String ruta) throws IOException {
        if (!ImageIO.write(image, "bmp", new File(ruta))) {
            throw new IOException("No se puede guardar como BMP: " + ruta);
        }
    }
}
