/*
 * Holds images by index, loading each the first time it is asked for. It first tries a PNG
 * resource named after the index. If that fails it cuts the image out of the packed "/image.dat"
 * file, and any error there just leaves the slot null. Drawing and clipping calls go to the
 * Graphics given by setGraphics, which must be called before any of them.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageBank {
	private Image[] images;
	private Graphics graphics = null;
	private DirectGraphics directGraphics = null;
	protected ImageBank(short numImages) {
		images = new Image[numImages];
	}
	
	public void loadImage(int index) {
		try {
			if (images[index] == null) {
				images[index] = Image.createImage("/"+index+".png");
			}
		} catch (Exception e) {
			try {
				DataInputStream stream = RecordStoreUtil.openResource("/image.dat");
				// The pack starts with a count n, then n+1 offsets. Image i is the bytes from
				// offset i to offset i+1, counted from the end of that table: with offsets 0, 100
				// and 250, image 1 is 150 bytes starting 100 bytes in.
				int[] imageLocations = new int[stream.readInt()+1];
				if (index < imageLocations.length-1) {
					for (int i = 0; i < imageLocations.length; i++) {
						imageLocations[i] = stream.readInt();
					}
					byte[] buffer = new byte[imageLocations[index+1] - imageLocations[index]];
					stream.skip(imageLocations[index]);
					stream.readFully(buffer);
					images[index] = Image.createImage(buffer, 0, buffer.length);
				}
				stream.close();
			} catch (Exception f) {
			}
		}
	}
	
	private Image getImage(int index) {
		// May still return null if both loading paths failed.
		if (images[index] == null) {
			loadImage(index);
		}
		return images[index];
	}
	
	public void setFrame(int frame) {
		
	}
	
	public void update() {
		
	}
	
	protected void setGraphics(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
	}
	
	public void drawImage(int index, int x, int y) {
		graphics.drawImage(getImage(index), x, y, 0);
	}
	
	public void drawImageClipped(int index, int clipX, int clipY, int width, int height, int drawX, int drawY) {
		setClip(clipX, clipY, width, height);
		// drawX and drawY are relative to the clip origin, so negative values pick a later part of
		// a larger image.
		drawImage(index, clipX+drawX, clipY+drawY);
	}
	
	public void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}
	
	public void setClip(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.clipRect(x, y, width, height);
	}
	
	public void setColorRgb(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}
	
	public void setColor(int color) {
		graphics.setColor(color);
	}
	
	public void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}
	
	public void drawRoundRect(int x, int y, int width, int height, int radius, int yRadius) {
		graphics.drawRoundRect(x, y, width, height, radius, yRadius);
	}
}
