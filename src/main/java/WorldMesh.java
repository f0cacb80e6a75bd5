/**
 * Parses a little-endian binary mesh into integer vertices, clamped texture coordinates, triangle
 * indices and one normal per triangle, then renders it through Rasterizer using a camera matrix
 * shared by all instances. load must run before render or computeBounds, because it fills the
 * per-mesh arrays and grows static scratch pools (transformedVertices, clipped, nodePool) to the
 * largest mesh loaded so far. render transforms the vertices into that scratch and marks
 * off-screen vertices. It then culls triangles by winding, drops those wholly off screen, and
 * links the rest by descending depth before handing the list to Rasterizer.renderFaces. release
 * clears only the per-mesh arrays; the static pools and camera stay for the next mesh.
 */
public final class WorldMesh {
	private Vector3[] vertices;
	private Vector3[] faceNormals;
	private int[][] uvs;
	private short[] indices;
	private int triangleCount;
	/**
	 * 0 disables culling, 1 drops triangles whose screen cross product is non-negative, 2 drops
	 * those whose cross product is non-positive.
	 */
	private int cullMode;
	Renderer renderer;
	private int frame;
	private int[][] lightmap;
	/**
	 * Static read cursor into the byte array passed to load, so two loads running at the same time
	 * would share one position.
	 */
	private static int readPos;

	int x, y, z;

	short extentX;
	short extentZ;
	short extentY;

	private static Matrix4 camera = new Matrix4();

	private static Polygon head;
	private static Polygon cursor;
	private static Polygon pending;
	/**
	 * Nodes are taken in order by render and reused on every frame; nodeCount is how many are in
	 * use.
	 */
	private static Polygon[] nodePool;
	private static int nodeCount;

	private static int vertexPoolSize = 0;
	private static int nodePoolSize = 0;

	/**
	 * Eight corners of the axis-aligned box; index bit 0 picks max X, bit 1 max Y and bit 2 max Z.
	 */
	private Vector3[] boundsCorners = null;
	private static Vector3[] projectedCorners = null;
	private static Vector3[] transformedVertices;
	private static boolean[] clipped;

	WorldMesh(int unused) {
		this.renderer = null;
		this.frame = 0;
		this.lightmap = null;
		this.cullMode = 0;
	}

	public final void load(byte[] data, Renderer renderer) {
		// skip the two-byte header
		readPos = 2;
		this.renderer = renderer;
		float[] offset;
		(offset = new float[3])[0] = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 100.0F;

		offset[1] = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 100.0F;

		offset[2] = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 100.0F;

		// The position offsets and the scale are little-endian float bits multiplied by 100; each
		// vertex becomes (short)(raw * scale + offset), so raw 10 with scale 2.0 and offset 5
		// gives 25.
		float scale = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 100.0F;

		int count;
		this.vertices = new Vector3[count = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8)];
		int minX = 999999;
		int maxX = -999999;
		int minY = 999999;
		int maxY = -999999;
		int minZ = 999999;
		int maxZ = -999999;

		for (int i = 0; i < count; ++i) {
			short rawX = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
			short rawY;
			rawY = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
			short rawZ;
			rawZ = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
			short vx = (short)(rawX * scale + offset[0]);
			short vy = (short)(rawY * scale + offset[1]);
			short vz = (short)(rawZ * scale + offset[2]);
			if(vx < minX) minX = vx;

			if(vx > maxX) maxX = vx;

			if(vy < minY) minY = vy;

			if(vy > maxY) maxY = vy;

			if(vz < minZ) minZ = vz;

			if(vz > maxZ) maxZ = vz;

			this.vertices[i] = new Vector3();
			// Coordinates are held times 65536 while face normals are computed, and are shifted
			// back to plain integers once the triangles are built.
			this.vertices[i].x = vx << 16;
			this.vertices[i].y = vy << 16;
			this.vertices[i].z = vz << 16;
		}

		// Extents are the box sizes in plain units, taken before the bounds are scaled like the
		// vertices.
		this.extentX = (short)(maxX - minX);
		this.extentY = (short)(maxY - minY);
		this.extentZ = (short)(maxZ - minZ);
		maxZ <<= 16;
		minZ <<= 16;
		maxY <<= 16;
		minY <<= 16;
		maxX <<= 16;
		minX <<= 16;
		this.boundsCorners = new Vector3[8];

		for (int i = 8; --i >= 0; this.boundsCorners[i] = new Vector3()) {
		}

		this.boundsCorners[0].set(minX, minY, minZ);
		this.boundsCorners[1].set(maxX, minY, minZ);
		this.boundsCorners[2].set(minX, maxY, minZ);
		this.boundsCorners[3].set(maxX, maxY, minZ);
		this.boundsCorners[4].set(minX, minY, maxZ);
		this.boundsCorners[5].set(maxX, minY, maxZ);
		this.boundsCorners[6].set(minX, maxY, maxZ);
		this.boundsCorners[7].set(maxX, maxY, maxZ);
		if (projectedCorners == null) {
			projectedCorners = new Vector3[8];

			for (int i = 8; --i >= 0; projectedCorners[i] = new Vector3()) {
			}

		}

		(offset = new float[3])[0] = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 1000.0F;

		offset[1] = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 1000.0F;

		offset[2] = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 1000.0F;

		// The texture block uses the same float layout as the positions, but with a factor of 1000
		// instead of 100.
		scale = Float.intBitsToFloat(
			(data[readPos++] & 255) +
			((data[readPos++] & 255) << 8) +
			((data[readPos++] & 255) << 16) +
			((data[readPos++] & 255) << 24)
		) * 1000.0F;

		this.uvs = new int[count = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8)][2];
		int maxUv = 65535;

		for (int i = 0; i < count; ++i) {
			short rawU = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
			short u = (short)(rawU * scale + offset[0]);
			short rawV = (short)((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
			short v = (short)(rawV * scale + offset[1]);
			// (u << 16) / 1000 maps a value of 1000 to 65536, so u = 500 gives 32768; results are
			// clamped to 0..65535, so u = 1000 ends up at 65535.
			this.uvs[i][0] = (u << 16) / 1000;
			this.uvs[i][0] = this.uvs[i][0] < 0 ? 0 : (this.uvs[i][0] > maxUv ? maxUv : this.uvs[i][0]);
			this.uvs[i][1] = (v << 16) / 1000;
			this.uvs[i][1] = this.uvs[i][1] < 0 ? 0 : (this.uvs[i][1] > maxUv ? maxUv : this.uvs[i][1]);
		}

		// optional block of three 16-bit values per entry, not used here
		if ((data[readPos++] & 255) != 0) {
			// Each entry is three 16-bit values, so the count is doubled for bytes and then
			// tripled; 4 entries skip 24 bytes.
			int skipCount = ((data[readPos++] & 255) + ((data[readPos++] & 255) << 8));
			skipCount <<= 1;
			readPos += skipCount * 3;
		}

		int[] indexList = new int[count = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8)];

		for (int i = 0; i < count; ++i) {
			indexList[i] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
		}

		// A polygon with n indices contributes n - 2 triangles, so sizes 5 and 4 reserve 3 + 2 = 5
		// triangles.
		int polygonCount = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
		this.triangleCount = 0;
		int[] polygonSizes = new int[polygonCount];

		for (int i = 0; i < polygonCount; ++i) {
			polygonSizes[i] = (data[readPos++] & 255) + ((data[readPos++] & 255) << 8);
			this.triangleCount += polygonSizes[i] - 2;
		}

		this.indices = new short[this.triangleCount * 3];
		this.faceNormals = new Vector3[this.triangleCount];
		short[][] polygons = new short[polygonCount][];
		short[] indexOut = this.indices;
		int triangle = 0;
		int written = 0;
		// readIndex walks indexList across all polygons in order, so polygon sizes must sum to no
		// more than the index count.
		int readIndex = 0;

		for (int p = 0; p < polygonCount; ++p) {
			count = polygonSizes[p];
			polygons[p] = new short[count];

			for (int k = 0; k < count; ++k) {
				polygons[p][k] = (short)indexList[readIndex++];
			}

			// polygons are triangle strips, so every second triangle has its winding flipped
			int flipped = 0;

			for (int t = 0; t < count - 2; ++t) {
				Vector3 v0 = this.vertices[polygons[p][t]];
				Vector3 v1 = this.vertices[polygons[p][t + 1]];
				Vector3 v2 = this.vertices[polygons[p][t + 2]];
				this.faceNormals[triangle] = new Vector3();
				this.faceNormals[triangle].setNormal(v0, v1, v2);
				// The flag is toggled before the write below, so triangle t = 0 is written as t,
				// t+1, t+2 and t = 1 is written as t+1, t, t+2 with its normal negated.
				if (flipped != 0) {
					flipped = 0;
					this.faceNormals[triangle].negate();
				} else {
					flipped = 1;
				}

				this.faceNormals[triangle].normalize();
				// A zero normal after normalizing marks a degenerate triangle. It is not counted,
				// and because triangle does not advance, its normal slot is overwritten by the
				// next triangle.
				if (this.faceNormals[triangle].x == 0 && this.faceNormals[triangle].y == 0 && this.faceNormals[triangle].z == 0) {
					--this.triangleCount;
				} else {
					++triangle;
					if (flipped != 0) {
						indexOut[written++] = polygons[p][t];
						indexOut[written++] = polygons[p][t + 1];
						indexOut[written++] = polygons[p][t + 2];
					} else {
						indexOut[written++] = polygons[p][t + 1];
						indexOut[written++] = polygons[p][t];
						indexOut[written++] = polygons[p][t + 2];
					}
				}
			}
		}

		// drop the space reserved for degenerate triangles
		if (this.faceNormals.length != this.triangleCount) {
			// Kept triangles were written contiguously from the start, so copying the first
			// triangleCount entries is enough.
			try {
				short[] compacted = new short[this.triangleCount * 3];
				ArrayUtil.arraycopy(this.indices, 0, compacted, 0, this.triangleCount * 3);
				Vector3[] kept = new Vector3[this.triangleCount];

				for (int i = 0; i < this.triangleCount; ++i) {
					kept[i] = this.faceNormals[i];
				}

				this.indices = compacted;
				this.faceNormals = kept;
			} catch (Exception e) {
			}
		}

		for (int i = 0; i < this.vertices.length; ++i) {
			this.vertices[i].x = this.vertices[i].x >> 16;
			this.vertices[i].y = this.vertices[i].y >> 16;
			this.vertices[i].z = this.vertices[i].z >> 16;
		}

		int corner = 8;

		while (--corner >= 0) {
			this.boundsCorners[corner].x = this.boundsCorners[corner].x >> 16;
			this.boundsCorners[corner].y = this.boundsCorners[corner].y >> 16;
			this.boundsCorners[corner].z = this.boundsCorners[corner].z >> 16;
		}

		int vertexCount = this.vertices.length;
		int faceCount = this.triangleCount;
		// The scratch pools only grow, so after a large mesh a smaller one reuses the larger
		// arrays.
		if (vertexPoolSize < vertexCount) {
			vertexPoolSize = vertexCount;
			clipped = new boolean[vertexCount];
			transformedVertices = new Vector3[vertexCount];
			int i = vertexCount;

			while (--i >= 0) {
				transformedVertices[i] = new Vector3();
			}
		}

		if (nodePoolSize < faceCount) {
			nodePoolSize = faceCount;
			nodePool = new Polygon[faceCount];
			int i = faceCount;

			while (--i >= 0) {
				nodePool[i] = new Polygon();
			}
		}
	}

	public final void release() {
		int i;
		if(this.vertices != null) {
			for(i = 0; i < this.vertices.length; ++i) {
				this.vertices[i] = null;
			}

			this.vertices = null;
		}

		if(this.uvs != null) {
			for(i = 0; i < this.uvs.length; ++i) {
				this.uvs[i] = null;
			}

			this.uvs = null;
		}

		this.indices = null;
		if(this.faceNormals != null) {
			for(i = 0; i < this.faceNormals.length; ++i) {
				this.faceNormals[i] = null;
			}

			this.faceNormals = null;
		}

	}

	final void setVariant(int frame) {
		this.frame = frame;
	}

	final void setMode(int cullMode) {
		this.cullMode = cullMode;
	}

	public static void copyCameraTo(Matrix4 target) {
		target.copyFrom(camera);
	}

	public static void setViewMatrix(Matrix4 source) {
		camera.copyFrom(source);
	}

	public static void setCameraView(int x, int y, int z, Frustum rotation) {
		camera.translate(x, y, z);
		camera.setRotation(rotation);
	}

	/**
	 * Any clipMode other than 1 tests each transformed vertex against the Rasterizer screen
	 * bounds. Mode 1 clears every clipped flag without testing.
	 */
	final void render(int clipMode) {
		Rasterizer.transformBy(camera);
		Rasterizer.transformPoints(this.vertices, transformedVertices);
		if (clipMode == 1) {
			// This loop covers the whole pool length, which can be larger than this mesh's vertex
			// count.
			int n = clipped.length;

			while (--n >= 0) {
				clipped[n] = false;
			}
		} else {
			int minX = Rasterizer.minXFixed;
			int maxX = Rasterizer.maxXFixed;
			int minY = Rasterizer.minY;
			int maxY = Rasterizer.maxY;
			int n = clipped.length;

			// mark every vertex that lies outside the screen rectangle
			while (--n >= 0) {
				int vx = transformedVertices[n].x;
				if (vx >= minX && vx < maxX) {
					int vy = transformedVertices[n].y;
					if (vy >= minY && vy < maxY) {
						clipped[n] = false;
						continue;
					}

					clipped[n] = true;
					continue;
				}

				clipped[n] = true;
			}
		}

		// Triangles are visited from the last index triple to the first, walking position down by
		// 3.
		int position = this.triangleCount * 3;
		short[] indices = this.indices;
		int[][] uvs = this.uvs;
		nodeCount = 0;
		int remaining = this.triangleCount;

		while (--remaining >= 0) {
			position -= 3;
			short i0 = indices[position];
			Vector3 v0 = transformedVertices[i0];
			short i1 = indices[position + 1];
			Vector3 v1 = transformedVertices[i1];
			short i2 = indices[position + 2];
			Vector3 v2 = transformedVertices[i2];
			if (this.cullMode != 0) {
				// This is the z component of (v0 - v1) × (v0 - v2) in screen space. For v0 =
				// (0,0), v1 = (10,0) and v2 = (0,10) it is 100, so mode 2 keeps the triangle and
				// mode 1 drops it.
				long cross = (long)(v0.x - v1.x) * (v0.y - v2.y) - (long)(v0.y - v1.y) * (v0.x - v2.x);
				if (this.cullMode == 2 ? cross <= 0L : this.cullMode == 1 && cross >= 0L) {
					continue;
				}
			}

			// A node is claimed before the visibility test so that setup can run. It is given back
			// below by decrementing nodeCount, which works because it is always the most recently
			// claimed node.
			Polygon polygon = nodePool[nodeCount++];
			int vertexW = v0.w;
			int[] uv0 = uvs[i0];
			int[] uv1 = uvs[i1];
			int[] uv2 = uvs[i2];

			// pass the corners sorted by ascending y
			if (v0.y <= v1.y) {
				if (v1.y <= v2.y) {
					polygon.setup(false, vertexW, v0, uv0, v1, uv1, v2, uv2);
				} else if (v0.y <= v2.y) {
					polygon.setup(false, vertexW, v0, uv0, v2, uv2, v1, uv1);
				} else {
					polygon.setup(false, vertexW, v2, uv2, v0, uv0, v1, uv1);
				}
			} else if (v2.y >= v0.y) {
				polygon.setup(false, vertexW, v1, uv1, v0, uv0, v2, uv2);
			} else if (v2.y <= v1.y) {
				polygon.setup(false, vertexW, v2, uv2, v1, uv1, v0, uv0);
			} else {
				polygon.setup(false, vertexW, v1, uv1, v2, uv2, v0, uv0);
			}

			if (!clipped[i0] && !clipped[i1] && !clipped[i2]) {
				polygon.clipped = false;
				continue;
			}

			polygon.clipped = true;
			// Only triangles whose three corners are all outside the screen are tested for
			// removal, since a triangle with every corner outside can still cross the screen.
			if (clipped[i0] && clipped[i1] && clipped[i2]) {
				Vector3 anchor = polygon.vertA;
				Vector3 second = polygon.vertB;
				Vector3 third = polygon.vertC;
				int offscreen;
				// The triangle is dropped when this range test fails, when its y span from anchor
				// to third misses the rows between minY and maxY, or when the min and max x of its
				// corners lie wholly left or right of the fixed-point x range.
				if (anchor.y >= 0 && third.y < 512) {
					if (third.y < Rasterizer.minY) {
						offscreen = 1;
					} else if (anchor.y >= Rasterizer.maxY) {
						offscreen = 1;
					} else {
						int left;
						int right = left = anchor.x;
						if (second.x < left) {
							left = second.x;
						} else {
							right = second.x;
						}

						if (third.x < left) {
							left = third.x;
						} else if (right < third.x) {
							right = third.x;
						}

						offscreen = right < Rasterizer.minXFixed ? 1 : left >= Rasterizer.maxXFixed ? 1 : 0;
					}
				} else {
					offscreen = 1;
				}

				// the triangle is entirely off screen, give its node back
				if (offscreen != 0) {
					--nodeCount;
				}
			}
		}

		// build a list of the polygons sorted by descending depth
		if (nodeCount == 0) {
			head = null;
		} else {
			// Insertion sort into a singly linked list: a node with strictly greater depth goes in
			// front, and a node of equal depth goes after the existing ones.
			head = nodePool[nodeCount - 1];
			int n = nodeCount - 1;

			while (--n >= 0) {
				pending = nodePool[n];
				if (pending.depth > head.depth) {
					pending.next = head;
					head = pending;
					continue;
				}

				cursor = head;

				while (true) {
					if (cursor.next == null) {
						cursor.next = pending;
						break;
					}

					if (pending.depth > cursor.next.depth) {
						pending.next = cursor.next;
						cursor.next = pending;
						break;
					}

					cursor = cursor.next;
				}
			}
		}

		// The variant set by setVariant is pushed to the renderer right before the faces are
		// drawn.
		this.renderer.setCurrentFrame(this.frame);
		Rasterizer.renderFaces(this, head);
	}

	/**
	 * Writes the screen rectangle of the transformed bounding box into bounds[0..3] as minX, minY,
	 * maxX, maxY; the max values are exclusive.
	 */
	final void computeBounds(int[] bounds) {
		int minX = 999999;
		int minY = 999999;
		int maxX = -999999;
		int maxY = -999999;
		Rasterizer.transformBy(camera);
		Rasterizer.transformPoints(this.boundsCorners, projectedCorners);
		int i = 8;

		while (--i >= 0) {
			// Transformed x is 16.16 fixed point and is shifted down to pixels, while y is already
			// an integer.
			int currentX = projectedCorners[i].x >> 16;
			int currentY = projectedCorners[i].y;
			if (minX > currentX) {
				minX = currentX;
			}

			if(maxX < currentX) {
				maxX = currentX;
			}

			if (minY > currentY) {
				minY = currentY;
			}

			if(maxY < currentY) {
				maxY = currentY;
			}
		}

		// The increments make the max edges exclusive, so a box covering column 10 alone gives
		// 10..11.
		++maxX;
		++maxY;
		bounds[0] = minX;
		bounds[1] = minY;
		bounds[2] = maxX;
		bounds[3] = maxY;
	}
}
