/**
 * Mutable integer point; the two-argument constructor leaves z at 0.
 */
public class Point3D {
	public int x = 0;
	public int y = 0;
	public int z = 0;
	public Point3D(int x, int y) {
		this.x = x;
		this.y = y;
	}
	public Point3D(int x, int y, int z) {
		this(x,y);
		this.z = z;
	}
}
