public final class Polygon
{
	Polygon next;
	boolean visible;
	Vector3 vertexA;
	int[] uvA;
	Vector3 vertexB;
	int[] uvB;
	Vector3 vertexC;
	int[] uvC;
	int colour;
	
	Polygon()
	{
		this.visible = false;
	}
	
	final void set(final boolean visible, final int colour, final Vector3 vertexA, final int[] uvA, final Vector3 vertexB, final int[] uvB, final Vector3 vertexC, final int[] uvC) {
		this.next = null;
		this.visible = visible;
		this.colour = colour;
		this.vertexA = vertexA;
		this.uvA = uvA;
		this.vertexB = vertexB;
		this.uvB = uvB;
		this.vertexC = vertexC;
		this.uvC = uvC;
	}
}
