/**
 * Holds one triangle as three vertices, each paired with an int array, plus a clipped flag, a
 * depth and a next link; setup refills a reused instance and clears next.
 */
public final class Polygon
{
	Polygon next;
	boolean clipped;
	Vector3 vertA;
	int[] uvA;
	Vector3 vertB;
	int[] uvB;
	Vector3 vertC;
	int[] uvC;
	int depth;
	
	Polygon()
	{
		this.clipped = false;
	}
	
	final void setup(final boolean clipped, final int depth, final Vector3 vertA, final int[] uvA, final Vector3 vertB, final int[] uvB, final Vector3 vertC, final int[] uvC) {
		this.next = null;
		this.clipped = clipped;
		this.depth = depth;
		this.vertA = vertA;
		this.uvA = uvA;
		this.vertB = vertB;
		this.uvB = uvB;
		this.vertC = vertC;
		this.uvC = uvC;
	}
}
