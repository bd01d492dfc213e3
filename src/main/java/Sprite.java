/**
 * Bundles a sheet number with an x/y offset and a width and height as public ints; the constructor
 * sets all five, and any code can change them afterwards.
 */
public class Sprite {
	public int sheet = 0;
	public int offsetX = 0;
	public int offsetY = 0;
	public int width = 0;
	public int height = 0;
	public Sprite(int sheet, int offsetX, int offsetY, int width, int height) {
		this.sheet = sheet;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.width = width;
		this.height = height;
	}
}
