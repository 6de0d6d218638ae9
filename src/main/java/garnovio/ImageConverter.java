package garnovio;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * Conversión entre BufferedImage y Mat de 8 bits: gris con un canal, color con tres en orden BGR.
 */
public class ImageConverter {

    /**
     * Copia una imagen TYPE_BYTE_GRAY o TYPE_3BYTE_BGR en reuse cuando tiene su tamaño y tipo, y si
     * no en un Mat nuevo.
     */
    public static Mat toMat(BufferedImage image, Mat reuse) {
        int tipo = image.getType() == BufferedImage.TYPE_BYTE_GRAY ? CvType.CV_8UC1 : CvType.CV_8UC3;
        Mat mat = reuse;
        if (mat == null || mat.rows() != image.getHeight() || mat.cols() != image.getWidth() || mat.type() != tipo) {
            mat = new Mat(image.getHeight(), image.getWidth(), tipo);
        }
        mat.put(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return mat;
    }

    /**
     * Un canal da TYPE_BYTE_GRAY y tres dan TYPE_3BYTE_BGR.
     */
    public static BufferedImage toBufferedImage(Mat mat) {
        int tipo = mat.channels() == 1 ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR;
        BufferedImage image = new BufferedImage(mat.cols(), mat.rows(), tipo);
        mat.get(0, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData());
        return image;
    }

    /**
     * Dibuja la imagen sobre una nueva del tipo pedido.
     */
    public static BufferedImage convert(BufferedImage image, int type) {
        BufferedImage nueva = new BufferedImage(image.getWidth(), image.getHeight(), type);
        Graphics2D g = nueva.createGraphics();
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return nueva;
    }
}
