import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads images from the jar and draws one region of a strip.
 */
public final class ImageLoader {

	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("load image " + path + " error" + e);
			return null;
		}
	}

	/**
	 * Shows the width x height region at (srcX, srcY) of image at (destX, destY): the clip is the
	 * destination rectangle and the image is drawn shifted back by the source offset.
	 */
	public static void drawClipped(Graphics g, Image image, int srcX, int srcY,
			int width, int height, int destX, int destY) {
		g.setClip(destX, destY, width, height);
		g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
	}
}
