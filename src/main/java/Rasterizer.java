/*
 * Software renderer that draws textured triangles, filled rectangles, row-copied and
 * run-length-coded images and scaled palette sprites into one static ARGB int array, then hands
 * that array to ArrayUtil for display. Nearly all state is static and is set up by the
 * constructor, so a Rasterizer must be constructed before any static method runs, and constructing
 * a second one replaces the buffer, clip and matrices for every caller. Every drawing routine
 * clips against the bounds that setClip derives. Geometry goes through updateTransform (view and
 * projection * view), then transformBy or commitTransform (the per-object matrix), then
 * transformPoints. renderFaces walks a face list and fills each face with the mesh's texture,
 * using 16.16 fixed-point edge walking and the reciprocal table built at construction.
 */
import javax.microedition.lcdui.Graphics;

public final class Rasterizer
{

	/**
	 * Row-major colour buffer of bufferWidth * bufferHeight ints, where pixel (x, y) sits at y *
	 * bufferWidth + x. Every draw method writes here, and paint and flush pass it on to ArrayUtil.
	 */
	private static int[] pixels = null;

	static int bufferWidth;

	static int bufferHeight;

	/**
	 * Clip rectangle after clamping to the buffer. flush re-applies these values to
	 * ArrayUtil.clipTarget.
	 */
	private static int clipX;

	private static int clipY;

	private static int clipWidth;

	private static int clipHeight;

	/**
	 * Bounds tested by every draw method. The minimum is inclusive and the maximum exclusive, so a
	 * clip at x 10 with width 30 gives minX 10 and maxX 40.
	 */
	private static int minX;

	private static int maxX;

	static int minY;

	static int maxY;

	/**
	 * The same x bounds as minX and maxX, shifted left by 16 into 16.16 fixed point.
	 */
	static int minXFixed;

	static int maxXFixed;

	/**
	 * Texture of the mesh now being drawn. renderFaces sets it, and rasterizeFace reads its
	 * indices, palettes, frame and shifts from it, so it has to be set before any face is filled.
	 */
	private static Renderer texture;

	/**
	 * Created once in the constructor. updateTransform multiplies it with view to rebuild
	 * combined, and computeViewport uses it alone to project.
	 */
	private static Matrix4 projection;

	private static Matrix4 view;

	/**
	 * Matrix that transformPoints and transformPoint apply. It holds combined times a per-object
	 * matrix after transformBy, or a plain copy of combined after commitTransform.
	 */
	private static Matrix4 transform;

	/**
	 * projection * view, rebuilt by each updateTransform call and read by transformBy and
	 * commitTransform.
	 */
	static Matrix4 combined;

	/**
	 * Scratch vectors and matrix for computeViewport. Being static, they are shared by every call,
	 * so two overlapping calls would overwrite each other's intermediate values.
	 */
	private static Vector3 tmpA = new Vector3();

	private static Vector3 tmpB = new Vector3();

	private static Vector3 tmpC = new Vector3();

	private static Vector3 tmpD = new Vector3();

	private static Vector3 tmpE = new Vector3();

	private static Matrix4 tmpMatrix = new Matrix4();

	/**
	 * Sprite size in pixels (scaleX, scaleY) and its top-left corner (originX, originY).
	 * computeViewport writes them and drawSprite reads them straight afterwards.
	 */
	static int scaleX;

	static int scaleY;

	static int originX;

	static int originY;

	/**
	 * Source rectangle ends chosen by drawSprite, inclusive at both ends. An end may be smaller
	 * than its start when the sprite is mirrored.
	 */
	private static int startX;

	private static int endX;

	private static int startY;

	private static int endY;

	// 16.16 fixed-point reciprocals of 0..511 (entry 0 is 0)
	private static int[] reciprocals;

	/**
	 * View size used only to derive centerX and centerY. It always equals the buffer size passed
	 * to the constructor.
	 */
	private int viewWidth;

	private int viewHeight;

	/**
	 * Screen centre, half the view size rounded down. Projections and computeViewport place their
	 * results around it.
	 */
	private static int centerX;

	private static int centerY;

	/**
	 * Builds the renderer at ArrayUtil's default buffer size.
	 */
	Rasterizer()
	{
		this(ArrayUtil.DEFAULT_WIDTH, ArrayUtil.DEFAULT_HEIGHT);
	}

	/**
	 * Sets up the shared static state in order: it allocates the buffer, fills the reciprocal
	 * table, computes the centre and creates the four matrices. It then gives projection a
	 * perspective setup and sets the clip to the whole buffer without touching ArrayUtil's clip
	 * target.
	 */
	Rasterizer(int width, int height)
	{
		bufferWidth = width;
		bufferHeight = height;
		pixels = new int[bufferWidth * bufferHeight];

		initReciprocals();

		viewHeight = height;
		viewWidth = width;
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;

		projection = new Matrix4();
		view = new Matrix4();
		transform = new Matrix4();
		combined = new Matrix4();

		projection.reset();
		// The float cast keeps the aspect ratio fractional. A 240 x 320 buffer gives 0.75 here,
		// where integer division would give 0.
		projection.setPerspective(45.0f, (float) bufferWidth / bufferHeight, 10f, 40000f);
		setClip(0, 0, width, height, false);
	}

	/**
	 * Drops the buffer and the matrices. Any later draw or transform call dereferences null and
	 * throws until a new Rasterizer is constructed. The reciprocal table and the scratch vectors
	 * are kept.
	 */
	public final void release()
	{
		projection = null;
		view = null;
		transform = null;
		combined = null;
		pixels = null;
	}

	/**
	 * Clears ArrayUtil.cachedBuffer first, then gives ArrayUtil.blitImage the whole buffer with
	 * its own stride, width and height, placed at 0, 0.
	 */
	final void paint(Graphics graphics, int width, int height, boolean flag)
	{
		ArrayUtil.cachedBuffer = null;
		ArrayUtil.blitImage(graphics, pixels, 0, bufferWidth, 0, 0, bufferWidth, bufferHeight, false, true, 0, -1);
	}

	/**
	 * Passes the buffer to ArrayUtil.flushPixels, then sets ArrayUtil.clipTarget's clip back to
	 * the clamped clip rectangle held here.
	 */
	static void flush()
	{
		ArrayUtil.flushPixels(pixels, bufferWidth, bufferHeight, 0);

		ArrayUtil.setClipRect(ArrayUtil.clipTarget, clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Fills a rectangle with one colour after clamping it to the clip bounds. A rectangle wholly
	 * outside ends with a width or height of zero or less and draws nothing. With bounds 0..240, x
	 * -5 and width 20 become x 0 and width 15.
	 */
	static void fillRect(int color, int x, int y, int width, int height)
	{
		if (x < minX)
		{
			width -= minX - x;
			x = minX;
		}
		if (x + width >= maxX)
		{
			width = maxX - x;
		}
		if (y < minY)
		{
			height -= minY - y;
			y = minY;
		}
		if (y + height >= maxY)
		{
			height = maxY - y;
		}
		if (width <= 0 || height <= 0)
		{
			return;
		}
		// The index starts one before the first pixel because the inner loop pre-increments it.
		// lineOffset then jumps from the last pixel written on one row to one before the first
		// pixel of the next row.
		int bufferIndex = y * bufferWidth + x;
		int lineOffset = bufferWidth - width;
		for (bufferIndex--; --height >= 0;)
		{
			int widthIndex = width;
			for (; --widthIndex >= 0;)
			{
				pixels[++bufferIndex] = color;
			}

			bufferIndex += lineOffset;
		}

	}

	/**
	 * Stores a clip rectangle clamped to the buffer and derives the min and max bounds that every
	 * draw method tests. On a 240-wide buffer, x -10 with width 300 becomes clipX 0 and width 290,
	 * and the right-edge check then cuts it to 240. When alsoClipTarget is set, ArrayUtil's target
	 * receives the unclamped arguments instead.
	 */
	static void setClip(int x, int y, int width, int height, boolean alsoClipTarget)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		if (clipX < 0)
		{
			clipWidth += clipX;
			clipX = 0;
		}
		if (clipX + clipWidth >= bufferWidth)
		{
			clipWidth = bufferWidth - clipX;
		}
		if (clipY < 0)
		{
			clipHeight += clipY;
			clipY = 0;
		}
		if (clipY + clipHeight >= bufferHeight)
		{
			clipHeight = bufferHeight - clipY;
		}
		minX = clipX;
		maxX = clipX + clipWidth;
		minY = clipY;
		maxY = clipY + clipHeight;
		minXFixed = minX << 16;
		maxXFixed = maxX << 16;
		if (alsoClipTarget)
		{
			ArrayUtil.setClipRect(ArrayUtil.clipTarget, x, y, width, height);
		}
	}

	// 0 = outside the clip area, 1 = fully inside, 2 = partially inside
	static int classifyRect(int x1, int y1, int x2, int y2)
	{
		if (x1 >= maxX || x2 < minX || y1 >= maxY || y2 < minY)
		{
			return 0;
		}
		return x1 < minX || x2 > maxX || y1 < minY || y2 > maxY ? 2 : 1;
	}

	/**
	 * Fills one triangle by walking its left and right edges a row at a time, stepping x and
	 * texture coordinates along each edge and then across each row. x values and texture
	 * coordinates are 16.16 fixed point, and y values are whole rows. Vertices must be sorted so
	 * that y1 <= y2 <= y3, because y differences index the reciprocal table directly, and a
	 * negative difference or one of 512 or more throws. The clipped flag selects loops that test
	 * every row and span against the bounds.
	 */
	private static void rasterizeFace(Polygon poly)
	{
		int x1 = poly.vertA.x;
		int y1 = poly.vertA.y;
		int[] uvA = poly.uvA;
		int x2 = poly.vertB.x;
		int y2 = poly.vertB.y;
		int uvB[] = poly.uvB;
		int x3 = poly.vertC.x;
		int y3 = poly.vertC.y;
		int uvC[] = poly.uvC;
		int screenX = 0;
		// Palette-indexed texture: each byte of indices selects a colour from the palette of the
		// texture's current frame.
		byte _tex[] = texture.indices;
		int _texPal[] = texture.palettes[texture.currentFrame];
		// Texture width and height given as power-of-two shifts. A shift of 6 means 64 texels.
		int texShiftX = texture.widthShift;
		int texShiftY = texture.heightShift;
		int uvA0 = uvA[0];
		int uvA1 = uvA[1];
		int uvB0 = uvB[0];
		int uvB1 = uvB[1];
		int uvC0 = uvC[0];
		int uvC1 = uvC[1];
		// Reciprocals of the three edge heights (A to B, A to C, B to C), which turn per-row steps
		// into multiplications: step = delta * reciprocal >> 16. For x going from 10 << 16 to 20
		// << 16 over 4 rows, reciprocals[4] = 16384 (0.25), which gives 163840, or 2.5 pixels per
		// row.
		int dxReciprocalTop = reciprocals[y2 - y1];
		int dxReciprocalMid = reciprocals[y3 - y1];
		int dxReciprocalBottom = reciprocals[y3 - y2];
		// Starts one row above A because each clipped loop pre-increments screenY before testing
		// it.
		int screenY = y1 - 1;
		// Flat top: A and B share the top row, and both edges run down to C.
		if (y1 == y2)
		{
			// All three vertices lie on one row, so there is no area to fill.
			if (y3 == y1)
			{
				return;
			}
			// The do-while loops below run scanLines + 1 times, so rows y1 through y3 inclusive
			// are drawn.
			int scanLines = y3 - y2;
			int screenXLeft;
			int dxLeft;
			int uvLeft0;
			int uvLeft1;
			int duLeft;
			int dvLeft;
			int screenXRight;
			int dxRight;
			int uvRight0;
			int uvRight1;
			int duRight;
			int dvRight;
			// The vertex with the smaller x on the shared top row starts the left edge.
			if (x1 < x2)
			{
				screenXLeft = x1;
				// The left x step along A to C is the x difference times the reciprocal of that
				// edge's height.
				dxLeft = (int) ((long) (x3 - x1) * dxReciprocalMid >> 16);
				uvLeft0 = uvA0;
				uvLeft1 = uvA1;
				// Texture coordinate steps along the same edge, so the left end of each row
				// carries coordinates moving from A's toward C's.
				duLeft = (int) ((long) (uvC0 - uvLeft0) * dxReciprocalMid >> 16);
				dvLeft = (int) ((long) (uvC1 - uvLeft1) * dxReciprocalMid >> 16);
				screenXRight = x2;
				dxRight = (int) ((long) (x3 - x2) * dxReciprocalBottom >> 16);
				uvRight0 = uvB0;
				uvRight1 = uvB1;
				duRight = (int) ((long) (uvC0 - uvRight0) * dxReciprocalMid >> 16);
				dvRight = (int) ((long) (uvC1 - uvRight1) * dxReciprocalMid >> 16);
			} else
			{
				// B is left of A, or at the same x, so the two edges swap roles.
				screenXLeft = x2;
				dxLeft = (int) ((long) (x3 - x2) * dxReciprocalBottom >> 16);
				uvLeft0 = uvB0;
				uvLeft1 = uvB1;
				duLeft = (int) ((long) (uvC0 - uvLeft0) * dxReciprocalMid >> 16);
				dvLeft = (int) ((long) (uvC1 - uvLeft1) * dxReciprocalMid >> 16);
				screenXRight = x1;
				dxRight = (int) ((long) (x3 - x1) * dxReciprocalMid >> 16);
				uvRight0 = uvA0;
				uvRight1 = uvA1;
				duRight = (int) ((long) (uvC0 - uvRight0) * dxReciprocalMid >> 16);
				dvRight = (int) ((long) (uvC1 - uvRight1) * dxReciprocalMid >> 16);
			}
			// Offset of the current row in the buffer, advanced by bufferWidth after every row.
			int bufferOffset = y1 * bufferWidth;
			// Clipped faces take loops that check each row and span against the bounds. The other
			// loops write with no checks, so such faces have to lie within the bounds.
			if (poly.clipped)
			{
				if (texture.alphaBlend)
				{
					do
					{
						// A row at or past maxY ends the whole face, because every later row is
						// lower still.
						if (++screenY >= maxY)
						{
							return;
						}
						int scanLineWidth;
						// Rows above minY are not drawn, but the edge values below still advance
						// so that they stay in step with screenY.
						if (screenY >= minY)
						{
							// The span covers pixels from the left edge's whole part up to, but
							// not including, the right edge's whole part. Left 10.7 and right 15.2
							// give a start of 10 and a width of 5, which draws pixels 10 to 14.
							scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
							// Spans lying wholly right of the bounds or wholly left of them are
							// dropped.
							if (screenX >= maxX || screenX + scanLineWidth < minX)
							{
								scanLineWidth = -1;
							}
						} else
						{
							scanLineWidth = -1;
						}
						// -1 marks a row with nothing to draw. A width of 0 passes this test but
						// the pixel loop then runs no passes.
						if (scanLineWidth >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							// Per-pixel texture step across the row. Using width + 1 keeps the
							// table index at 1 or more, since entry 0 holds 0, and it caps a span
							// at 510 pixels.
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							// Left clip: skip clipDelta pixels and advance the texture coordinates
							// by as many steps, so the visible part keeps the same mapping.
							if (screenX < minX)
							{
								int clipDelta = minX - screenX;
								screenX = minX;
								scanLineWidth -= clipDelta;
								tu += du * clipDelta;
								tv += dv * clipDelta;
							}
							// Right clip: the span stops at maxX.
							if (screenX + scanLineWidth >= maxX)
							{
								scanLineWidth = maxX - screenX;
							}
							// Buffer index of the first visible pixel in this row.
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							int texRGB;
							int destRGB;
							int alpha;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								// Keeping only the low 16 bits wraps the coordinate, so the
								// texture tiles, and the shift scales it to a column. With shift
								// 6, tu 0x8000 (0.5) gives 0x8000 >> 10 = 32, the middle of 64
								// columns.
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								// Row-major texel index: the row shifted by the width shift, plus
								// the column.
								texelIndex = (texV << texShiftX) + texU;
								texRGB = _texPal[_tex[texelIndex]];
								destRGB = pixels[bufferIndex];
								// Texel alpha from 0 to 255, taken from the top byte of the
								// palette colour.
								alpha = texRGB >>> 24;
								// blend red/blue and green separately by the texel's alpha
								destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
								// The blended pixel is always stored fully opaque. With alpha 128,
								// destination red 0 and texel red 200, red becomes 0 + (200 * 128
								// >> 8) = 100.
								pixels[bufferIndex] = 0xff000000 | destRGB;
								tu += du;
								tv += dv;
							}

						}
						// Both edges step down one row after every row, whether or not it was
						// drawn.
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				} else
				{
					// The same clipped walk as the loop above, but texels are copied straight from
					// the palette, alpha byte included, with no blending.
					do
					{
						if (++screenY >= maxY)
						{
							return;
						}
						int scanLineWidth;
						if (screenY >= minY)
						{
							scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
							if (screenX >= maxX || screenX + scanLineWidth < minX)
							{
								scanLineWidth = -1;
							}
						} else
						{
							scanLineWidth = -1;
						}
						if (scanLineWidth >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							if (screenX < minX)
							{
								int clipDelta = minX - screenX;
								screenX = minX;
								scanLineWidth -= clipDelta;
								tu += du * clipDelta;
								tv += dv * clipDelta;
							}
							if (screenX + scanLineWidth >= maxX)
							{
								scanLineWidth = maxX - screenX;
							}
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								texelIndex = (texV << texShiftX) + texU;
								pixels[bufferIndex] = _texPal[_tex[texelIndex]];
								tu += du;
								tv += dv;
							}

						}
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				}
			} else
			{
				// Unclipped loops: there are no row or span tests, and every row from the top
				// vertex down is written.
				if (texture.alphaBlend)
				{
					do
					{
						int scanLineWidth;
						// A negative width, from edges crossing through rounding, skips the row.
						if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							int texRGB;
							int destRGB;
							int alpha;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								texelIndex = (texV << texShiftX) + texU;
								texRGB = _texPal[_tex[texelIndex]];
								destRGB = pixels[bufferIndex];
								alpha = texRGB >>> 24;
								destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
								pixels[bufferIndex] = 0xff000000 | destRGB;
								tu += du;
								tv += dv;
							}

						}
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				} else
				{
					// Unclipped and unblended: one palette lookup per pixel, with no tests beyond
					// the width check.
					do
					{
						int scanLineWidth;
						if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								texelIndex = (texV << texShiftX) + texU;
								pixels[bufferIndex] = _texPal[_tex[texelIndex]];
								tu += du;
								tv += dv;
							}

						}
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				}
			}
		} else if (y2 == y3)
		{
			// Flat bottom: B and C share the bottom row, and both edges start at A. The do-while
			// loops again draw y3 - y1 + 1 rows.
			int scanLines = y3 - y1;
			int screenXLeft;
			int dxLeft;
			int uvLeft0;
			int uvLeft1;
			int duLeft;
			int dvLeft;
			int screenXRight;
			int dxRight;
			int uvRight0;
			int uvRight1;
			int duRight;
			int dvRight;
			// When C lies left of B, A to C becomes the left edge and A to B the right one. Both
			// edges start from A's x and texture coordinates.
			if (x3 < x2)
			{
				screenXLeft = x1;
				dxLeft = (int) ((long) (x3 - x1) * dxReciprocalMid >> 16);
				uvLeft0 = uvA0;
				uvLeft1 = uvA1;
				duLeft = (int) ((long) (uvC0 - uvLeft0) * dxReciprocalMid >> 16);
				dvLeft = (int) ((long) (uvC1 - uvLeft1) * dxReciprocalMid >> 16);
				screenXRight = x1;
				dxRight = (int) ((long) (x2 - x1) * dxReciprocalTop >> 16);
				uvRight0 = uvA0;
				uvRight1 = uvA1;
				duRight = (int) ((long) (uvB0 - uvRight0) * dxReciprocalTop >> 16);
				dvRight = (int) ((long) (uvB1 - uvRight1) * dxReciprocalTop >> 16);
			} else
			{
				// Otherwise A to B is the left edge and A to C the right one.
				screenXLeft = x1;
				dxLeft = (int) ((long) (x2 - x1) * dxReciprocalTop >> 16);
				uvLeft0 = uvA0;
				uvLeft1 = uvA1;
				duLeft = (int) ((long) (uvB0 - uvLeft0) * dxReciprocalTop >> 16);
				dvLeft = (int) ((long) (uvB1 - uvLeft1) * dxReciprocalTop >> 16);
				screenXRight = x1;
				dxRight = (int) ((long) (x3 - x1) * dxReciprocalMid >> 16);
				uvRight0 = uvA0;
				uvRight1 = uvA1;
				duRight = (int) ((long) (uvC0 - uvRight0) * dxReciprocalMid >> 16);
				dvRight = (int) ((long) (uvC1 - uvRight1) * dxReciprocalMid >> 16);
			}
			int bufferOffset = y1 * bufferWidth;
			// The same six loop variants as in the flat-top case follow. Only the edge setup above
			// differs.
			if (poly.clipped)
			{
				if (texture.alphaBlend)
				{
					do
					{
						if (++screenY >= maxY)
						{
							return;
						}
						int scanLineWidth;
						if (screenY >= minY)
						{
							scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
							if (screenX >= maxX || screenX + scanLineWidth < minX)
							{
								scanLineWidth = -1;
							}
						} else
						{
							scanLineWidth = -1;
						}
						if (scanLineWidth >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							if (screenX < minX)
							{
								int clipDelta = minX - screenX;
								screenX = minX;
								scanLineWidth -= clipDelta;
								tu += du * clipDelta;
								tv += dv * clipDelta;
							}
							if (screenX + scanLineWidth >= maxX)
							{
								scanLineWidth = maxX - screenX;
							}
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							int texRGB;
							int destRGB;
							int alpha;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								texelIndex = (texV << texShiftX) + texU;
								texRGB = _texPal[_tex[texelIndex]];
								destRGB = pixels[bufferIndex];
								alpha = texRGB >>> 24;
								destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
								pixels[bufferIndex] = 0xff000000 | destRGB;
								tu += du;
								tv += dv;
							}

						}
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				} else
				{
					do
					{
						if (++screenY >= maxY)
						{
							return;
						}
						int scanLineWidth;
						if (screenY >= minY)
						{
							scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
							if (screenX >= maxX || screenX + scanLineWidth < minX)
							{
								scanLineWidth = -1;
							}
						} else
						{
							scanLineWidth = -1;
						}
						if (scanLineWidth >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							if (screenX < minX)
							{
								int clipDelta = minX - screenX;
								screenX = minX;
								scanLineWidth -= clipDelta;
								tu += du * clipDelta;
								tv += dv * clipDelta;
							}
							if (screenX + scanLineWidth >= maxX)
							{
								scanLineWidth = maxX - screenX;
							}
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								texelIndex = (texV << texShiftX) + texU;
								pixels[bufferIndex] = _texPal[_tex[texelIndex]];
								tu += du;
								tv += dv;
							}

						}
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				}
			} else
			{
				if (texture.alphaBlend)
				{
					do
					{
						int scanLineWidth;
						if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							int texRGB;
							int destRGB;
							int alpha;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								texelIndex = (texV << texShiftX) + texU;
								texRGB = _texPal[_tex[texelIndex]];
								destRGB = pixels[bufferIndex];
								alpha = texRGB >>> 24;
								destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
								pixels[bufferIndex] = 0xff000000 | destRGB;
								tu += du;
								tv += dv;
							}

						}
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				} else
				{
					do
					{
						int scanLineWidth;
						if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
						{
							int tu = uvLeft0;
							int tv = uvLeft1;
							int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
							int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
							int bufferIndex = bufferOffset + screenX;
							int texU;
							int texV;
							int texelIndex;
							for (; --scanLineWidth >= 0; bufferIndex++)
							{
								texU = (tu & 0xffff) >> 16 - texShiftX;
								texV = (tv & 0xffff) >> 16 - texShiftY;
								texelIndex = (texV << texShiftX) + texU;
								pixels[bufferIndex] = _texPal[_tex[texelIndex]];
								tu += du;
								tv += dv;
							}

						}
						screenXLeft += dxLeft;
						uvLeft0 += duLeft;
						uvLeft1 += dvLeft;
						screenXRight += dxRight;
						uvRight0 += duRight;
						uvRight1 += dvRight;
						bufferOffset += bufferWidth;
					} while (--scanLines >= 0);
				}
			}
		} else
		{
			// General case: per-row x steps along the long edge A to C and along the two short
			// edges, A to B and B to C.
			int dxTC = (int) ((long) (x3 - x1) * dxReciprocalMid >> 16);
			int dxTB = (int) ((long) (x2 - x1) * dxReciprocalTop >> 16);
			int dxBC = (int) ((long) (x3 - x2) * dxReciprocalBottom >> 16);
			int screenXLeft;
			int dxLeft;
			int uvLeft0;
			int uvLeft1;
			int duLeft;
			int dvLeft;
			int screenXRight;
			int dxRight;
			int uvRight0;
			int uvRight1;
			int duRight;
			int dvRight;
			// A larger A-to-B slope puts B right of the long edge, so A to C is the left edge and
			// the right edge bends at B. For A (0,0), B (10,5) and C (2,10), dxTB is 2.0 and dxTC
			// is 0.2, which takes this branch.
			if (dxTB > dxTC)
			{
				screenXLeft = x1;
				dxLeft = dxTC;
				uvLeft0 = uvA0;
				uvLeft1 = uvA1;
				duLeft = (int) ((long) (uvC0 - uvLeft0) * dxReciprocalMid >> 16);
				dvLeft = (int) ((long) (uvC1 - uvLeft1) * dxReciprocalMid >> 16);
				// Both edges start at A's x and A's texture coordinates.
				screenXRight = x1;
				dxRight = dxTB;
				uvRight0 = uvA0;
				uvRight1 = uvA1;
				duRight = (int) ((long) (uvB0 - uvRight0) * dxReciprocalTop >> 16);
				dvRight = (int) ((long) (uvB1 - uvRight1) * dxReciprocalTop >> 16);
				// Upper half: the while loops run y2 - y1 times, covering rows y1 to y2 - 1, so
				// row y2 is left to the lower half.
				int scanLines = y2 - y1;
				int bufferOffset = y1 * bufferWidth;
				if (poly.clipped)
				{
					if (texture.alphaBlend)
					{
						while (--scanLines >= 0)
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					} else
					{
						while (--scanLines >= 0)
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					}
				} else
				{
					if (texture.alphaBlend)
					{
						while (--scanLines >= 0)
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					} else
					{
						while (--scanLines >= 0)
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					}
				}
				// lower half: the left edge continues, the right edge now runs from B to C
				screenXRight = x2;
				dxRight = dxBC;
				uvRight0 = uvB0;
				uvRight1 = uvB1;
				// New right edge: its texture steps run along B to C over the lower height.
				duRight = (int) ((long) (uvC0 - uvRight0) * dxReciprocalBottom >> 16);
				dvRight = (int) ((long) (uvC1 - uvRight1) * dxReciprocalBottom >> 16);
				// Lower half: the do-while loops run y3 - y2 + 1 times, covering rows y2 to y3.
				// screenY, bufferOffset and the left edge carry on from where the upper half
				// stopped.
				scanLines = y3 - y2;
				if (poly.clipped)
				{
					if (texture.alphaBlend)
					{
						// The do-while form draws the row of C as well.
						do
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					} else
					{
						do
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					}
				} else
				{
					if (texture.alphaBlend)
					{
						do
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					} else
					{
						do
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					}
				}
			} else
			{
				// B lies left of the long edge, or on it, so A to B is the left edge and A to C
				// the right one.
				screenXLeft = x1;
				dxLeft = dxTB;
				uvLeft0 = uvA0;
				uvLeft1 = uvA1;
				duLeft = (int) ((long) (uvB0 - uvLeft0) * dxReciprocalTop >> 16);
				dvLeft = (int) ((long) (uvB1 - uvLeft1) * dxReciprocalTop >> 16);
				screenXRight = x1;
				dxRight = dxTC;
				uvRight0 = uvA0;
				uvRight1 = uvA1;
				duRight = (int) ((long) (uvC0 - uvRight0) * dxReciprocalMid >> 16);
				dvRight = (int) ((long) (uvC1 - uvRight1) * dxReciprocalMid >> 16);
				// Upper half as in the other branch: y2 - y1 rows starting at y1.
				int scanLines = y2 - y1;
				int bufferOffset = y1 * bufferWidth;
				if (poly.clipped)
				{
					if (texture.alphaBlend)
					{
						while (--scanLines >= 0)
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					} else
					{
						while (--scanLines >= 0)
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					}
				} else
				{
					if (texture.alphaBlend)
					{
						while (--scanLines >= 0)
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					} else
					{
						while (--scanLines >= 0)
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						}
					}
				}
				// lower half: the right edge continues, the left edge now runs from B to C
				screenXLeft = x2;
				dxLeft = dxBC;
				uvLeft0 = uvB0;
				uvLeft1 = uvB1;
				// New left edge: its texture steps run along B to C over the lower height.
				duLeft = (int) ((long) (uvC0 - uvLeft0) * dxReciprocalBottom >> 16);
				dvLeft = (int) ((long) (uvC1 - uvLeft1) * dxReciprocalBottom >> 16);
				// Lower half: y3 - y2 + 1 rows, continuing from the right edge, row offset and
				// screenY left by the upper half.
				scanLines = y3 - y2;
				if (poly.clipped)
				{
					if (texture.alphaBlend)
					{
						do
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					} else
					{
						do
						{
							if (++screenY >= maxY)
							{
								return;
							}
							int scanLineWidth;
							if (screenY >= minY)
							{
								scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16);
								if (screenX >= maxX || screenX + scanLineWidth < minX)
								{
									scanLineWidth = -1;
								}
							} else
							{
								scanLineWidth = -1;
							}
							if (scanLineWidth >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								if (screenX < minX)
								{
									int clipDelta = minX - screenX;
									screenX = minX;
									scanLineWidth -= clipDelta;
									tu += du * clipDelta;
									tv += dv * clipDelta;
								}
								if (screenX + scanLineWidth >= maxX)
								{
									scanLineWidth = maxX - screenX;
								}
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					}
				} else
				{
					if (texture.alphaBlend)
					{
						do
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								int texRGB;
								int destRGB;
								int alpha;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									texRGB = _texPal[_tex[texelIndex]];
									destRGB = pixels[bufferIndex];
									alpha = texRGB >>> 24;
									destRGB = ((destRGB & 0xff00ff) + (((texRGB & 0xff00ff) - (destRGB & 0xff00ff)) * alpha >> 8) & 0xff00ff) | ((destRGB & 0xff00) + (((texRGB & 0xff00) - (destRGB & 0xff00)) * alpha >> 8) & 0xff00);
									pixels[bufferIndex] = 0xff000000 | destRGB;
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					} else
					{
						do
						{
							int scanLineWidth;
							if ((scanLineWidth = (screenXRight >> 16) - (screenX = screenXLeft >> 16)) >= 0)
							{
								int tu = uvLeft0;
								int tv = uvLeft1;
								int du = (int) ((long) (uvRight0 - tu) * reciprocals[scanLineWidth + 1] >> 16);
								int dv = (int) ((long) (uvRight1 - tv) * reciprocals[scanLineWidth + 1] >> 16);
								int bufferIndex = bufferOffset + screenX;
								int texU;
								int texV;
								int texelIndex;
								for (; --scanLineWidth >= 0; bufferIndex++)
								{
									texU = (tu & 0xffff) >> 16 - texShiftX;
									texV = (tv & 0xffff) >> 16 - texShiftY;
									texelIndex = (texV << texShiftX) + texU;
									pixels[bufferIndex] = _texPal[_tex[texelIndex]];
									tu += du;
									tv += dv;
								}

							}
							screenXLeft += dxLeft;
							uvLeft0 += duLeft;
							uvLeft1 += dvLeft;
							screenXRight += dxRight;
							uvRight0 += duRight;
							uvRight1 += dvRight;
							bufferOffset += bufferWidth;
						} while (--scanLines >= 0);
					}
				}
			}
		}
	}

	/**
	 * Copies a width x height block of ints from sbuffer to dx, dy, clipped to the bounds. Source
	 * rows are stride ints apart, starting at soffset. A null source draws nothing.
	 */
	static void blitRegion(int[] sbuffer, int soffset, int stride, int dx, int dy, int width, int height, boolean flagA, boolean flagB)
	{
		if (sbuffer == null)
		{
			return;
		}
		if (dx < minX)
		{
			width -= minX - dx;
			soffset = minX - dx;
			dx = minX;
		}
		if (dx + width > maxX)
		{
			width = maxX - dx;
		}
		if (dy < minY)
		{
			height -= minY - dy;
			// Top clip skips whole source rows, each one stride long.
			soffset += stride * (minY - dy);
			dy = minY;
		}
		if (dy + height > maxY)
		{
			height = maxY - dy;
		}
		// Both counts are positive past this point, which the do-while loops below need, because
		// they run their body before testing.
		if (width <= 0 || height <= 0)
		{
			return;
		}
		int copyWidth = width;
		int sourceGap = stride - copyWidth;
		int screenGap = bufferWidth - copyWidth;
		// Both indices start one before their first pixel because the copy loop pre-increments
		// them.
		int screenIdx = dy * bufferWidth + dx - 1;
		soffset--;
		do
		{
			int columnsCopied = copyWidth;
			do
			{
				pixels[++screenIdx] = sbuffer[++soffset];
			} while (--columnsCopied > 0);
			// The gaps skip from the end of one copied row to one before the start of the next, in
			// the buffer and in the source alike.
			screenIdx += screenGap;
			soffset += sourceGap;
		} while (--height > 0);
	}

	/**
	 * Works like blitRegion, but each source row is split into runs. The top byte of a run's first
	 * pixel says whether the run is drawn and how long it is. Drawn pixels get alpha forced to
	 * 0xff, and skipped runs leave the buffer as it was.
	 */
	static void blitRegionAlpha(int[] sbuffer, int soffset, int stride, int dx, int dy, int width, int height)
	{
		if (sbuffer == null)
		{
			return;
		}
		if (dx < minX)
		{
			width -= minX - dx;
			soffset = minX - dx;
			dx = minX;
		}
		if (dx + width > maxX)
		{
			width = maxX - dx;
		}
		if (dy < minY)
		{
			height -= minY - dy;
			soffset += stride * (minY - dy);
			dy = minY;
		}
		if (dy + height > maxY)
		{
			height = maxY - dy;
		}
		if (width <= 0 || height <= 0)
		{
			return;
		}
		int copyWidth = width;
		int sourceGap = stride - copyWidth;
		int screenGap = bufferWidth - copyWidth;
		int screenIdx = dy * bufferWidth + dx - 1;
		soffset--;
		do
		{
			int columnsCopied = copyWidth;
			do
			{
				// A run header is read only at this point, so the run lengths decide where the
				// next header sits in the source.
				int pixelValue = sbuffer[++soffset];
				screenIdx++;

				// top byte of a run's first pixel: 0x40 flag = opaque run, low 6 bits = run length
				int header = pixelValue >> 24;
				int controlByte = header & 0xc0;
				// A run is cut at the columns still left in the row. Header 0x45 means an opaque
				// run of 5. With 10 columns left, copyCount is 5, columnsCopied drops to 6, and
				// the loop test then takes it to 5.
				int copyCount = columnsCopied < (header & 0x3f) ? columnsCopied : header & 0x3f;
				// Subtracts one less than the run length because the loop condition takes off the
				// last one.
				columnsCopied -= copyCount - 1;

				// Only control bits 01 draw. The values 00, 10 and 11 all skip the run.
				if (controlByte == 0x40)
				{
					pixels[screenIdx] = 0xff000000 | pixelValue;
					// The run's first pixel is already written, and the rest of the run follows it
					// in the source.
					while (--copyCount > 0)
					{
						pixels[++screenIdx] = 0xff000000 | sbuffer[++soffset];
					}
				} else
				{
					// Skips the rest of the run in both the source and the buffer, since its first
					// pixel was consumed above.
					soffset += --copyCount;
					screenIdx += copyCount;
				}
			} while (--columnsCopied > 0);
			// The next row starts after the gap, once exactly copyWidth columns of runs have been
			// consumed.
			screenIdx += screenGap;
			soffset += sourceGap;
		} while (--height > 0);
	}

	/**
	 * Stores a copy of the given view matrix and rebuilds combined = projection * view. Call it
	 * before transformBy or commitTransform, because both read combined.
	 */
	static void updateTransform(Matrix4 matrix)
	{
		view.copyFrom(matrix);

		combined.setMultiply(projection, view);
	}

	/**
	 * transform = combined * matrix, which places an object with the given model matrix.
	 */
	static void transformBy(Matrix4 matrix)
	{
		transform.setMultiply(combined, matrix);
	}

	/**
	 * For points already in world space: transform becomes combined with no model matrix.
	 */
	static void commitTransform()
	{
		transform.copyFrom(combined);
	}

	/**
	 * Projects the points through the current transform, passing the screen centre along.
	 * transformBy or commitTransform must have set transform first.
	 */
	static void transformPoints(Vector3 points[], Vector3 result[])
	{
		transform.projectPoints(points, result, centerX, centerY);
	}

	/**
	 * Single-point form of transformPoints, with the same transform and the same centre.
	 */
	static void transformPoint(Vector3 point, Vector3 result)
	{
		transform.projectPoint(point, result, centerX, centerY);
	}

	/**
	 * Draws a scaled palette sprite. It works out the source rectangle, gets the screen size and
	 * position from computeViewport, then steps through texels in 16.16 per screen pixel and skips
	 * colours whose alpha byte is 0. Nothing is drawn when either end of the source rectangle
	 * falls outside the sprite.
	 */
	final void drawSprite(Sprite tile, Matrix4 matrix)
	{
		int sx = tile.srcX;
		int sy = tile.srcY;
		int sw = tile.clipWidth;
		int sh = tile.clipHeight;
		int wrapWidth = tile.width;
		int wrapHeight = tile.height;
		// A negative start wraps by the sprite width. A negative size mirrors the sprite, and a
		// mirrored rectangle starting at 0 begins at the last column instead. Width 16, srcX 0 and
		// clipWidth -16 give startX 15 and endX 0.
		if (sx < 0)
		{
			sx += wrapWidth;
		} else
		if (sw < 0 && sx == 0)
		{
			sx = sx + wrapWidth - 1;
		}
		boolean visible;
		startX = sx;
		// The end is inclusive: one less than start + size, or one more when the size is negative.
		// Start 4 with size 8 gives end 11.
		endX = (sx + sw) - (sw >= 0 ? 1 : -1);
		// Both ends must lie in 0 to wrapWidth - 1 for the sprite to be drawn at all.
		if (startX < 0 || startX >= wrapWidth || endX < 0 || endX >= wrapWidth)
		{
			visible = false;
		} else
		{
			if (sy < 0)
			{
				sy += wrapHeight;
			} else
			if (sh < 0 && sy == 0)
			{
				sy = sy + wrapHeight - 1;
			}
			startY = sy;
			endY = (sy + sh) - (sh >= 0 ? 1 : -1);
			if (startY < 0 || startY >= wrapHeight || endY < 0 || endY >= wrapHeight)
			{
				visible = false;
			} else
			{
				visible = true;
			}
		}
		if (visible)
		{
			computeViewport(matrix);
			// Below 32768 texels the row offset width * row << 16 stays under 2^31, at most 32767
			// * 65536, so int arithmetic is enough. Larger sprites use long.
			if (tile.width * tile.height < 32768)
			{
				int x = originX;
				int w = scaleX;
				int y = originY;
				int h = scaleY;
				int u = startX << 16;
				int v = startY << 16;
				// Texel step per screen pixel. A scaleX or scaleY of 0 makes this division throw
				// ArithmeticException. startX 0, endX 15 and a width of 30 pixels give du = (15 <<
				// 16) / 30 = 32768, which is half a texel per pixel.
				int du = ((endX - startX) << 16) / w;
				int dv = ((endY - startY) << 16) / h;
				// Leading columns and rows cut off by the clip advance u and v by the same number
				// of steps.
				if (x < minX)
				{
					int clipDelta = minX - x;
					w -= clipDelta;
					u += clipDelta * du;
					x = minX;
				}
				if (x + w >= maxX)
				{
					w = maxX - x;
				}
				if (y < minY)
				{
					int clipDelta = minY - y;
					v += clipDelta * dv;
					h -= clipDelta;
					y = minY;
				}
				if (y + h >= maxY)
				{
					h = maxY - y;
				}
				if (w <= 0 || h <= 0)
				{
					return;
				}
				// Palette picked by frameIndex, and the byte array of palette indices it is
				// applied to.
				int pal[] = tile.frames[tile.frameIndex];
				byte txt[] = tile.pixels;
				for (; --h >= 0; y++)
				{
					int dstIdx = y * bufferWidth + x;
					// Fixed-point index of the row's first texel: the texel row times the width,
					// shifted up 16, plus u. Adding du then moves along the row, and >> 16 gives
					// the array index.
					int idx = (tile.width * (v >> 16) << 16) + u;
					int wx = w;
					for (; --wx >= 0; dstIdx++)
					{
						int color;
						// Palette colours with a zero alpha byte are transparent and leave the
						// buffer untouched. All others are written as they are, with no blending.
						if ((color = pal[txt[idx >> 16]]) >> 24 != 0)
						{
							pixels[dstIdx] = color;
						}
						idx += du;
					}

					// v moves down one step per screen row, and each row recomputes its start
					// index from it.
					v += dv;
				}

			} else
			{
				int x = originX;
				int w = scaleX;
				int y = originY;
				int h = scaleY;
				// The same drawing in long arithmetic, for sprites of 32768 texels or more.
				long u = (long) startX << 16;
				long v = (long) startY << 16;
				long du = ((long) endX - startX << 16) / w;
				long dv = ((long) endY - startY << 16) / h;
				if (x < minX)
				{
					int delta = minX - x;
					w -= delta;
					u += delta * du;
					x = minX;
				}
				if (x + w >= maxX)
				{
					w = maxX - x;
				}
				if (y < minY)
				{
					int delta = minY - y;
					v += delta * dv;
					h -= delta;
					y = minY;
				}
				if (y + h >= maxY)
				{
					h = maxY - y;
				}
				if (w <= 0 || h <= 0)
				{
					return;
				}
				int pal[] = tile.frames[tile.frameIndex];
				byte txt[] = tile.pixels;
				for (; --h >= 0; y++)
				{
					int dstIdx = y * bufferWidth + x;
					// The long product keeps width * row << 16 from overflowing on large sprites,
					// and the index is cast back to int only after >> 16.
					long idx = ((long) tile.width * (int) (v >> 16) << 16) + u;
					int wx = w;
					for (; --wx >= 0; dstIdx++)
					{
						int color;
						if ((color = pal[txt[(int) (idx >> 16)]]) >> 24 != 0)
						{
							pixels[dstIdx] = color;
						}
						idx += du;
					}

					v += dv;
				}

			}
		}
	}

	/**
	 * Works out where an object with model matrix matrix lands on screen. It transforms the model
	 * origin and the unit X and Y axes (1 << 16 being 1.0) by view * matrix to get the object's
	 * length along each axis. It then projects the origin, and the origin offset by each length,
	 * and turns the projected distances into a pixel size (scaleX, scaleY) and a top-left corner
	 * (originX, originY) centred on the projected origin.
	 */
	static void computeViewport(Matrix4 matrix)
	{
		// Uses view alone, not combined, so the axis lengths are measured before projection.
		tmpMatrix.setMultiply(view, matrix);

		tmpD.set(0, 0, 0);
		tmpMatrix.transformVector(tmpD, tmpA);

		// tmpA keeps the view-space origin, with its w, for projecting later. tmpC gets the
		// dehomogenized copy, used as the reference point for the axis lengths.
		tmpC.copyWithW(tmpA);
		tmpC.dehomogenize();

		// Unit X axis in 16.16. Its distance from the transformed origin is the object's
		// view-space width.
		tmpD.set(1 << 16, 0, 0);
		tmpMatrix.transformVector(tmpD, tmpE);
		tmpE.dehomogenize();
		tmpE.subtract(tmpC);
		int extentX = tmpE.length();

		tmpD.set(0, 1 << 16, 0);
		tmpMatrix.transformVector(tmpD, tmpE);
		tmpE.dehomogenize();
		tmpE.subtract(tmpC);
		int extentY = tmpE.length();

		// Projects the view-space origin, and tmpC becomes its projected position.
		projection.transformVector(tmpA, tmpB);

		tmpC.copyWithW(tmpB);
		tmpC.dehomogenize();

		// Offsets the view-space origin by the X length, projects it and measures how far it
		// moved. That distance is the projected width.
		tmpD.copyWithW(tmpA);
		tmpD.x += extentX;

		projection.transformVector(tmpD, tmpE);
		tmpE.dehomogenize();
		tmpE.subtract(tmpC);
		extentX = tmpE.length();

		// The same measurement along Y gives the projected height.
		tmpD.copyWithW(tmpA);
		tmpD.y += extentY;

		projection.transformVector(tmpD, tmpE);
		tmpE.dehomogenize();
		tmpE.subtract(tmpC);
		extentY = tmpE.length();

		// Screen centre in 16.16, plus half a pixel.
		int cx = (centerX << 16) + 32768;
		int cy = (centerY << 16) + 32768;
		// Projected lengths are scaled by half the screen size. A projected length of 2.0 (2 <<
		// 16) with centerX 120 gives 15728640, which becomes 240 pixels after rounding below.
		scaleX = centerX * extentX;
		scaleY = centerY * extentY;
		// The corner is the projected centre minus half the size. y is subtracted from the centre,
		// so a larger projected y moves the sprite up the screen.
		originX = tmpC.x * centerX + cx - (scaleX >> 1);
		originY = (cy - tmpC.y * centerY) - (scaleY >> 1);

		// Adding 32768 before >> 16 rounds each 16.16 result to the nearest whole pixel.
		originX = originX + 32768 >> 16;
		originY = originY + 32768 >> 16;
		scaleX = scaleX + 32768 >> 16;
		scaleY = scaleY + 32768 >> 16;
	}

	/**
	 * Takes the mesh's renderer as the texture for rasterizeFace and fills each face of the linked
	 * list in order. A null list draws nothing. There is no depth test, so later faces overwrite
	 * earlier ones wherever they overlap.
	 */
	static void renderFaces(WorldMesh mesh, Polygon facelist)
	{
		texture = mesh.renderer;
		for (; facelist != null; facelist = facelist.next)
		{
			rasterizeFace(facelist);
		}

	}

	/**
	 * Fills 512 entries. 2^32 / index >> 16 equals 65536 / index in 16.16, and index 3 gives
	 * 1431655765 >> 16 = 21845, about 0.333.
	 */
	private static void initReciprocals()
	{
		reciprocals = new int[512];
		// 2^32 as a long, so the division keeps 32 fraction bits before the shift drops 16 of
		// them.
		long one = 4294967296L;
		reciprocals[0] = 0;
		for (int index = 1; index < 512; index++)
		{
			reciprocals[index] = (int) (one / index >> 16);
		}

	}

}
