/*
 * Parses a sprite byte stream into frame sizes, solid-color frames, subframe groups, animation
 * records, palettes and compressed pixel data, then turns frames into images and draws them, and
 * reuses groups as font glyphs to lay out and draw text. load reads the stream section by section
 * according to header flag bits, and can build images at once through prepareFrame. prepareFrame
 * and the draw code decode pixels with decodePixels, which maps compressed indices through
 * palettes[currentPalette] into the shared static scratchBuffer. Drawing an animation step goes
 * from the step record to its group, then to each subframe record, then to a frame image or a
 * solid rectangle, with direction bits flipping the offsets at each level. Static fields are
 * shared by every instance: the scratch buffer, the text range and reveal state, the line breaks
 * and the bank image cache. initBanks must run before selectBank, and selectBank before allocBank,
 * before any bank is used.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameSet {
	/**
	 * -1 draws without the bank cache. selectBank sets it.
	 */
	public int bankIndex = -1;
	/**
	 * Entries per palette in the packed format. A stored 0 means 256.
	 */
	private int paletteSize;

	/**
	 * Copies out of the shared static scratch buffer, which is dropped right after. The result is
	 * therefore an independent w*h array; a 16x8 frame gives 128 ints. Frame frameIdx must still
	 * have pixels and a palette loaded, because the copy is unconditional.
	 */
	public final int[] decodeFrame(int frameIdx) {
		// The & 255 reads the byte as unsigned, so a stored -1 gives 255.
		int w = frameWidths[frameIdx] & 255;
		int h = frameHeights[frameIdx] & 255;
		int[] pixels = new int[w * h];

		// decodePixels writes into this buffer and returns it, so frames over 5120 pixels decode
		// to null and the arraycopy would fail.
		if (scratchBuffer == null)
			scratchBuffer = new int[5120];
		System.arraycopy(decodePixels(frameIdx), 0, pixels, 0, w * h);
		scratchBuffer = null;
		System.gc();
		return pixels;
	}

	/**
	 * Base of this sprite's block of image indices inside its bank. selectBank reserves the block.
	 */
	public int spriteOffset;

	// PNG chunk tags
	private static byte[] PLTE = {80, 76, 84, 69};

	private static byte[] tRNS = {116, 82, 78, 83};

	/**
	 * currentPalette * frameCount, so each palette sequence has its own run of cached images.
	 */
	public int frameOffset;
	/**
	 * Shared by all instances. decodePixels returns this array itself, so the next decode
	 * overwrites any earlier result.
	 */
	public static int[] scratchBuffer;
	/**
	 * Palette sequence used by decodePixels and drawing. It also indexes frameImages.
	 */
	public int currentPalette;
	/**
	 * Per-frame source position in 16 bits, present only when header flag 32 is set.
	 */
	public short[] frameX;
	public short[] frameY;
	/**
	 * Byte-sized source positions, present when header flag 2 is set. With flag 0x80000000, smallY
	 * holds two bytes per frame, low byte first.
	 */
	public byte[] smallX;
	public byte[] smallY;
	/**
	 * Read unsigned. A width of 255 or 254 marks a solid frame, and its height byte then indexes
	 * the solid arrays.
	 */
	public byte[] frameWidths;
	public byte[] frameHeights;
	/**
	 * Solid frames' sizes and ARGB colors. The arrays are fixed at 150 entries and filled in file
	 * order.
	 */
	public byte[] solidWidths;
	public byte[] solidHeights;
	public int[] solidColors;
	public int solidCount;
	/**
	 * Subframe count per group. groupStarts holds each group's first subframe record, and
	 * groupOffsets holds each group's first 4-byte groupInfo entry.
	 */
	public byte[] groupCounts;
	public short[] groupStarts;
	public short[] groupOffsets;
	public byte[] groupInfo;
	/**
	 * Pixel codec id read by load and switched on in decodePixels.
	 */
	public short compression;
	/**
	 * Per-frame compressed data stored back to back, with pixelOffsets giving each frame's start.
	 * In the packed format it instead holds one encoded image whose palette bytes prepareFrame
	 * patches.
	 */
	public byte[] pixelData;
	public int[] pixelOffsets;
	public int[][] palettes;
	/**
	 * Built images, indexed [palette sequence][frame]. The packed format keeps one image per
	 * sequence.
	 */
	public Image[][] frameImages;
	/**
	 * Packed format only: palette and transparency chunk bytes for each sequence, stored back to
	 * back.
	 */
	private byte[] rawImages;
	public int frameCount;
	/**
	 * Number of palettes, also the first dimension of frameImages.
	 */
	public int sequenceCount;
	public boolean alphaMode;
	/**
	 * Header flags plus option bits 0x40000000 and 0x4000000 set by load. flags keeps the header
	 * value unchanged.
	 */
	public int frameFlags;
	private int flags;
	/**
	 * Set when any palette entry is not fully opaque. It is passed to createRGBImage and drawRGB.
	 */
	public boolean hasTransparency;
	/**
	 * Header flag 0x400: subframe records take 6 bytes with 16-bit offsets instead of 4 bytes.
	 */
	public boolean longIndices;
	/**
	 * Subframe records: frame index, x offset, y offset, flags. In the short form the offsets are
	 * signed bytes.
	 */
	public byte[] subframeData;
	public int lineSpacing;
	public int charSpacing;
	/**
	 * prepareFrame applies effects only to frames up to this index, or to all frames when it is
	 * -1. The starting value -2 matches no frame.
	 */
	private static int rangeLimit = -2;
	private static int alphaValue;
	/**
	 * Bit 1 selects alpha fill and bit 2 alpha swap; otherwise the gradient is used. Bit 1024
	 * skips building frames outside rangeLimit.
	 */
	private static int drawFlags = 0;
	private static int gradientEnd;
	private static int gradientStart;
	private static int gradientScale;
	/**
	 * Compression 25840 only: the low codeShift bits of a code byte index the palette, and the
	 * higher bits hold a run count.
	 */
	public int codeMask;
	public int codeShift;
	/**
	 * Animations: extraFlags holds each one's step count, and extraStarts its first record in
	 * extraRecords. Each record is 5 bytes: group low byte, duration, dx, dy, and flags, whose low
	 * 4 bits are a transform and whose top 2 bits extend the group index.
	 */
	public byte[] extraFlags;
	public short[] extraStarts;
	public byte[] extraRecords;
	/**
	 * Results of measureText and drawWrappedText, passed back through static fields.
	 */
	public static int textWidth;
	public static int textHeight;
	public static int wrappedHeight;
	public static int lineCount;

	/**
	 * Character range read by measureText and drawString. -1 means the start or the end of the
	 * string.
	 */
	public static int rangeStart = -1;
	public static int rangeEnd = -1;
	/**
	 * Reveal cap on the characters drawn. -1 draws everything, and resetReveal starts it at 0.
	 */
	private static int revealLimit = -1;
	/**
	 * Line that holds the reveal position, and how many lines may stay above it before earlier
	 * lines scroll away.
	 */
	public static int activeLine;
	public static int scrollWindow = 3;
	public static boolean revealEnabled;
	/**
	 * Index of the character that ends each wrapped line. The last entry equals the text length.
	 * Capacity is 150.
	 */
	public static int[] lineBreaks;
	/**
	 * Bank cache, one entry per bank. Images are indexed by spriteOffset + frameOffset + frame.
	 * cacheCursors is the next free index, cacheSlots is a ring of cached indices of size
	 * cacheCapacity, and cacheNext is the next ring slot to evict.
	 */
	public static Image[][] cacheImages;
	public static int[] cacheCursors;
	public static short[][] cacheSlots;
	public static int[] cacheCapacity;
	public static int[] cacheNext;

	/**
	 * Maps direction bits to Sprite transform constants: 0 gives none, 1 (horizontal mirror) gives
	 * TRANS_MIRROR, 2 (vertical flip) gives TRANS_MIRROR_ROT180, and 3 gives TRANS_ROT180.
	 */
	public static final int[] transformOrder = {
		0, 2, 1, 3, 5, 7, 4, 6
	};
	public static int[] crcTable = new int[256];

	/**
	 * Besides resetting spacing and the bank, it fills the static table with the standard CRC-32
	 * entries. Each construction rewrites the same values.
	 */
	public FrameSet() {
		lineSpacing = 0;
		charSpacing = 0;
		bankIndex = -1;
		int i = 0;
		// Outer loop over the 256 table entries. The inner loop shifts 8 times, XORing the
		// polynomial whenever the low bit is 1.
		do {
			if (i >= 256)
				return;
			int j = i;
			int k = 8;
			do {
				if (k <= 0) {
					crcTable[i] = j;
					i++;
					break;
				}
				if ((j & 1) == 1)
					j = j >>> 1 ^ 0xedb88320;
				else
					j >>>= 1;
				k--;
			} while (true);
		} while (true);
	}

	/**
	 * Packed format: a 16-bit little-endian length and that many image bytes, then the sequence
	 * count, the palette size, and each sequence's two chunk blocks. With paletteSize 16, plteSize
	 * is 52 and trnsSize 20, so each sequence takes 72 bytes.
	 */
	private void loadPackedFrames(byte[] data, int offset) {
		// The short cast followed by & 0xffff gives an unsigned length of up to 65535.
		int packedSize = (short) ((data[offset++] & 255) + ((data[offset++] & 255) << 8)) & 0xffff;
		pixelData = new byte[packedSize];
		System.arraycopy(data, offset, pixelData, 0, packedSize);
		offset += packedSize;
		sequenceCount = data[offset++] & 255;
		paletteSize = data[offset++] & 255;
		if (paletteSize == 0)
			paletteSize = 256;
		int plteSize = paletteSize * 3 + 4;
		int trnsSize = paletteSize + 4;
		rawImages = new byte[sequenceCount * (plteSize + trnsSize)];
		System.arraycopy(data, offset, rawImages, 0, sequenceCount * (plteSize + trnsSize));
	}

	/**
	 * options: bit 2 adds a leading mode byte, 8 or 32 force alphaMode, and 4 keeps raw palettes
	 * and pixel data. loadMode picks the one palette sequence to expand and build, or all of them
	 * when negative. Exceptions are recorded and not rethrown, so a bad stream leaves the fields
	 * partly filled.
	 */
	public final void load(byte[] srcData, int offset, int loadMode, int options) {
		try {
			System.gc();
			boolean isPackedFormat = (options & 2) != 0;
	
			alphaMode = false;

			// Check for mode flag (only if bit 1 is set)
			if (isPackedFormat) {
				int mode = srcData[offset++] & 255;
				alphaMode = (mode == 1);
			}

			if ((options & 8) != 0 || (options & 32) != 0)
				alphaMode = true;

			// The 16-bit version is little-endian, like every multi-byte field in the stream.
			short version = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
			if (version != 991)
				Assert.check(false, "ERROR: Invalid BSprite version !");
			// Read flags as 32-bit
			int flags = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8) | ((srcData[offset++] & 255) << 16) | ((srcData[offset++] & 255) << 24);
			this.flags = flags;
			frameFlags = flags;
			if ((options & 16) != 0)
				frameFlags |= 0x40000000;
			if ((options & 32) != 0)
				frameFlags |= 0x4000000;
			
			// Subframe records carry 16-bit offsets
			longIndices = (flags & 0x400) != 0;
			
			// Parse regular frame data if bit 0 set
			if ((flags & 0x1) != 0) {
				frameCount = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8);
				// No frames: returns before the group, animation and palette sections are read.
				if (frameCount <= 0) {
					System.gc();
					return;
				}
				if (frameCount > 0) {
					if ((flags & 0x2) != 0) {
						smallX = new byte[frameCount];
						if ((flags & 0x80000000) != 0)
							smallY = new byte[frameCount << 1];
						else
							smallY = new byte[frameCount];
					}
					if ((this.flags & 32) != 0) {
						frameX = new short[frameCount];
						frameY = new short[frameCount];
					}
					frameWidths = new byte[frameCount];
					frameHeights = new byte[frameCount];
					for (int i = 0; i < frameCount; i++) {
						// Solid frame: marker byte, then B, G, R, A bytes and a width and height
						// byte. The height slot stores the solid index.
						if ((srcData[offset] & 255) == 255 || (srcData[offset] & 255) == 254) {
							frameWidths[i] = srcData[offset++];
							frameHeights[i] = (byte) solidCount;
							if (solidCount == 0) {
								solidWidths = new byte[150];
								solidHeights = new byte[150];
								solidColors = new int[150];
							}
							int blue = srcData[offset++] & 255;
							int green = srcData[offset++] & 255;
							int red = srcData[offset++] & 255;
							int alpha = srcData[offset++] & 255;
							// The bytes are read in blue, green, red, alpha order and packed as
							// ARGB.
							solidColors[solidCount] = alpha << 24 | red << 16 | green << 8 | blue;
							solidWidths[solidCount] = srcData[offset++];
							solidHeights[solidCount] = srcData[offset++];
							solidCount++;
						} else {
							// Source position fields come before the width and height for image
							// frames.
							if ((flags & 0x2) != 0) {
								smallX[i] = srcData[offset++];
								if ((flags & 0x80000000) != 0) {
									smallY[i << 1] = srcData[offset++];
									smallY[(i << 1) + 1] = srcData[offset++];
								} else {
									smallY[i] = srcData[offset++];
								}
							}
							if ((this.flags & 32) != 0) {
								frameX[i] = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
								frameY[i] = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
							}
							frameWidths[i] = srcData[offset++];
							frameHeights[i] = srcData[offset++];
						}
					}
				}
			}

			// Parse group data if bit 8 set
			if ((flags & 256) != 0) {
				int nSubframes = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8);
				if (nSubframes > 0) {
					if (longIndices) {
						subframeData = new byte[nSubframes * 6];
					} else {
						subframeData = new byte[nSubframes << 2];
					}
					System.arraycopy(srcData, offset, subframeData, 0, subframeData.length);
					offset += subframeData.length;
				}
				// Flag 32768 adds the groupInfo table (4 bytes per entry) and one info count byte
				// per group.
				if ((flags & 32768) != 0) {
					short nInfo = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
					int infoLen = nInfo << 2;
					groupInfo = new byte[infoLen];
					for (int i = 0; i < infoLen; i++)
						groupInfo[i] = srcData[offset++];
				}
				int nGroups = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8);
				if (nGroups > 0) {
					groupCounts = new byte[nGroups];
					groupStarts = new short[nGroups];
					// Running sum of the per-group info counts. With counts 1 and 2, groupOffsets
					// becomes 0, 1, 3.
					short cumOffset = 0;
					if ((flags & 32768) != 0)
						groupOffsets = new short[nGroups + 1];
					if ((flags & 32768) != 0)
						groupOffsets[0] = 0;
					for (int i = 0; i < nGroups; i++) {
						groupCounts[i] = srcData[offset++];
						groupStarts[i] = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
						if ((flags & 32768) != 0)
							cumOffset += srcData[offset++];
						if ((flags & 32768) != 0)
							groupOffsets[i + 1] = cumOffset;
					}
				}
			}

			// Parse extras data if bit 16 set
			if ((flags & 65536) != 0) {
				int nRecords = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8);
				if (nRecords > 0) {
					extraRecords = new byte[nRecords * 5];
					System.arraycopy(srcData, offset, extraRecords, 0, extraRecords.length);
					offset += extraRecords.length;
				}
				int nAnims = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8);
				if (nAnims > 0) {
					extraFlags = new byte[nAnims];
					extraStarts = new short[nAnims];
					for (int i = 0; i < nAnims; i++) {
						extraFlags[i] = srcData[offset++];
						extraStarts[i] = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
					}
				}
			}

			// Parse packed PNG format
			if ((flags & 536870912) != 0) {
				loadPackedFrames(srcData, offset);
				return;
			}

			// Parse enhanced format if bit 24 set
			if ((flags & 0x1000000) != 0) {
				// The signature selects the palette color encoding for every sequence.
				short signature = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
				sequenceCount = srcData[offset++] & 255;
				int nColors = srcData[offset++] & 255;
				if (nColors == 0)
					nColors = 256;
				palettes = new int[sequenceCount][];
				for (int s = 0; s < sequenceCount; s++) {
					palettes[s] = new int[nColors];
					// ARGB 4444 entries are expanded by repeating each nibble. 0xF80F becomes
					// 0xFF8800FF.
					if (signature == 17476) {
						// ARGB 4444 format
						for (int i = 0; i < nColors; i++)
						{
							int color = srcData[offset++] & 0xFF;
							int high = srcData[offset++] & 0xFF;
							color = color + (high << 8);
							if ((color & 0xF000) != 0xF000)
								hasTransparency = true;								
							// alphaMode keeps the raw 16-bit value. Otherwise all sequences are
							// expanded when loadMode is negative, or only sequence loadMode;
							// others stay raw under option 4.
							if (alphaMode)
								palettes[s][i] = color & 0xFFFF;
							else if (loadMode < 0)
								palettes[s][i] = ((color & 0xF000) << 16) | ((color & 0xF000) << 12) | ((color & 0xF00) << 12) | ((color & 0xF00) << 8) | ((color & 0xF0) << 8) | ((color & 0xF0) << 4) | ((color & 0xF) << 4) | (color & 0xF);
							else if (s == loadMode)
								palettes[s][i] = ((color & 0xF000) << 16) | ((color & 0xF000) << 12) | ((color & 0xF00) << 12) | ((color & 0xF00) << 8) | ((color & 0xF0) << 8) | ((color & 0xF0) << 4) | ((color & 0xF) << 4) | (color & 0xF);
							else if ((options & 4) != 0)
								palettes[s][i] = color & 0xffff;
							else
								palettes[s] = null;
						}
					} else if (signature == 25861) {
						// RGB 565 format, 0xF81F is transparent
						for (int i = 0; i < nColors; i++) {
							int val = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8);
							int alpha = -16777216;
							if (val == 63519) {
								alpha = 0;
								hasTransparency = true;
							}
							// Each channel's bits are shifted to the top of its byte, leaving the
							// low bits zero. Pure red 0xF800 becomes 0xFFF80000.
							palettes[s][i] = alpha | ((val & 63488) << 8) | ((val & 2016) << 5) | ((val & 31) << 3);
						}
					} else if (signature == -30584) {
						// ARGB 8888 format
						for (int i = 0; i < nColors; i++) {
							int argb = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8) | ((srcData[offset++] & 255) << 16) | ((srcData[offset++] & 255) << 24);
							if ((argb & -16777216) != -16777216)
								hasTransparency = true;
							palettes[s][i] = argb;
						}
					} else if (signature == 21781) {
						// ARGB 1555 format
						for (int i = 0; i < nColors; i++) {
							int val = srcData[offset++] & 255 | ((srcData[offset++] & 255) << 8);
							int alpha = -16777216;
							// A clear bit 15 makes the entry fully transparent. The 5-bit channels
							// are shifted into the top of each byte.
							if ((val & 32768) != 32768) {
								alpha = 0;
								hasTransparency = true;
							}
							palettes[s][i] = alpha | ((val & 31744) << 9) | ((val & 992) << 6) | ((val & 31) << 3);
						}
					}
				}
				// read compression method
				compression = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
				// codeShift is the bit count of nColors - 1. With 16 colors, p1 = 15 loops 4
				// times, giving codeShift 4 and codeMask 15.
				if (compression == 25840) {
					int p1 = nColors - 1;
					codeMask = 1;
					codeShift = 0;
					while (p1 != 0) {
						p1 >>= 1;
						codeMask <<= 1;
						codeShift++;
					}
					codeMask--;
				}
				// The first pass only sums the frame lengths to size pixelData and record offsets.
				// The second pass copies the data.
				if (frameCount > 0) {
					pixelOffsets = new int[frameCount];
					int totalSize = 0;
					int tempOffset = offset;
					for (int i = 0; i < frameCount; i++) {
						short frameLen = (short) ((srcData[tempOffset++] & 255) + ((srcData[tempOffset++] & 255) << 8));
						pixelOffsets[i] = totalSize;
						tempOffset += frameLen;
						totalSize += frameLen;
					}
					pixelData = new byte[totalSize];
					for (int i = 0; i < frameCount; i++) {
						short frameLen = (short) ((srcData[offset++] & 255) + ((srcData[offset++] & 255) << 8));
						System.arraycopy(srcData, offset, pixelData, pixelOffsets[i], frameLen);
						offset += frameLen;
					}
				}
				// Images are built now unless alphaMode or option 32 is set. Without option 4 the
				// pixels and palettes are dropped afterwards, so later decodes return null and
				// only the built images remain.
				if (!alphaMode && (options & 32) == 0) {
					if (scratchBuffer == null)
						scratchBuffer = new int[5120];
					if (loadMode < 0) {
						for (int s = 0; s < sequenceCount; s++)
							prepareFrame(s, 0, -1, -1);
					} else {
						prepareFrame(loadMode, 0, -1, -1);
					}
					if ((options & 4) == 0)
						unloadPixels();
				}
				System.gc();
				return;
			}
			System.gc();
		} catch (Exception e) {
			ErrorRecorder.record(e, "ASprite.Load()");
		}
	}

	/**
	 * Built frameImages survive, but decodePixels returns null from now on.
	 */
	public final void unloadPixels() {
		pixelData = null;
		pixelOffsets = null;
		palettes = null;
		scratchBuffer = null;
		System.gc();
	}

	/**
	 * Sets the alpha of every pixel that has any alpha to alphaValue. Fully transparent pixels
	 * stay transparent.
	 */
	private static void applyAlphaFill(int[] p) {
		int len = p.length;
		for (int i = 0; i < len; i++)
			if ((p[i] & 0xff000000) != 0)
				p[i] = (p[i] & 0xffffff) | alphaValue << 24;
	}

	/**
	 * Rows are written with curAlpha. After each row in the last threshold rows, alpha grows by
	 * step; otherwise it resets to 0. With h = 16, gradientScale 256, start 0 and end 255, diff is
	 * 4096, threshold 16 and step 15, so rows get alpha 0, 15, 30 and so on.
	 */
	private void applyGradientAlpha(int frameIndex, int[] pixels) {
		int w = frameWidths[frameIndex] & 65535;
		int h = frameHeights[frameIndex] & 65535;
		int curAlpha = gradientStart;
		int diff = h * gradientScale;
		int step = ((gradientEnd - gradientStart) << 8) / diff;
		int threshold = diff >> 8;
		int idx = 0;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				if ((pixels[idx] & 0xff000000) != 0 || curAlpha == 0)
					pixels[idx] = (pixels[idx] & 0xffffff) | curAlpha << 24;
				idx++;
			}
			if (y >= h - threshold)
				curAlpha += step;
			else
				curAlpha = 0;
		}
	}

	private static void applyAlphaSwap(int[] p) {
		int len = p.length;
		for (int i = 0; i < len; i++) {
			int alpha = p[i] & 0xff000000;
			int rgb = p[i] & 0x00ffffff;
			if (alpha != 0)
				p[i] = alphaValue | rgb << 24;
		}
	}

	/**
	 * Builds images for frames startFrame..endFrame of palette sequence seqIdx. An endFrame of -1
	 * means the last frame. The packed format instead builds one image for the whole sequence.
	 */
	public final void prepareFrame(int seqIdx, int startFrame, int endFrame, int srcSeqIdx) {
		if (frameCount == 0)
			return;
		if (endFrame == -1)
			endFrame = frameCount - 1;
		if (frameImages == null)
			frameImages = new Image[sequenceCount][];
		if ((flags & 0x20000000) != 0) { // packed
			if (frameImages[seqIdx] == null)
				frameImages[seqIdx] = new Image[1];
			int plteSize = paletteSize * 3 + 4;
			int trnsSize = paletteSize + 4;
			// The sequence's palette and transparency chunk bytes overwrite fixed positions in
			// pixelData, and the image is then decoded from the patched bytes.
			System.arraycopy(rawImages, seqIdx * (plteSize + trnsSize), pixelData, 41, plteSize);
			System.arraycopy(rawImages, seqIdx * (plteSize + trnsSize) + plteSize, pixelData, 41 + plteSize + 8, trnsSize);
			frameImages[seqIdx][0] = Image.createImage(pixelData, 0, pixelData.length);
			return;
		}

		if (frameImages[seqIdx] == null)
			frameImages[seqIdx] = new Image[frameCount];
		// The frames become the same Image objects as sequence srcSeqIdx. That sequence must
		// already be built.
		if (srcSeqIdx >= 0) {
			// share the images of another palette sequence
			for (int i = startFrame; i <= endFrame; i++)
				frameImages[seqIdx][i] = frameImages[srcSeqIdx][i];
			System.gc();
			return;
		}
		int saveCurrent = currentPalette;
		// decodePixels reads palettes[currentPalette], so it is switched to seqIdx and restored
		// afterwards. Frames already built are skipped.
		currentPalette = seqIdx;
		System.gc();
		Runtime.getRuntime().freeMemory();
		for (int i = startFrame; i <= endFrame; i += 1) {
			if (frameImages[seqIdx][i] == null) {
				int width = frameWidths[i] & 0xff;
				int height = frameHeights[i] & 0xff;
				if (width != 0xff && width != 0xfe) // solid-color frames have no image
					if ((width > 0) && (height > 0) && (width > 0) && (height > 0)) {
						int[] pixels = decodePixels(i);
						if (pixels == null)
							continue;

						// apply effects
						if ((i <= rangeLimit) || (rangeLimit == -1)) {
							if ((drawFlags & 1) != 0)
								applyAlphaFill(pixels);
							else if ((drawFlags & 2) != 0)
								applyAlphaSwap(pixels);
							else
								applyGradientAlpha(i, pixels);
						} else {
							if ((drawFlags & 1024) != 0)
								continue;
						}
						// One pixel that is not fully opaque is enough to build the image with
						// alpha. The scan stops there.
						boolean hasAlpha = false;
						int totalPixels = width * height;
						for (int x = 0; x < totalPixels; x++) {
							if ((pixels[x] & 0xff000000) != 0xff000000) {
								hasAlpha = true;
								break;
							}
						}
						frameImages[seqIdx][i] = Image.createRGBImage(pixels, width, height, hasAlpha);
					}
			}
		}
		System.gc();
		currentPalette = saveCurrent;
		System.gc();
	}

	/**
	 * Drops the parsed tables and images. Solid arrays, source positions and the static caches are
	 * kept.
	 */
	public final void releaseAll() {
		palettes = null;
		pixelData = null;
		pixelOffsets = null;
		frameImages = null;
		frameWidths = null;
		frameHeights = null;
		groupCounts = null;
		groupStarts = null;
		groupOffsets = null;
		groupInfo = null;
		subframeData = null;
		extraFlags = null;
		extraStarts = null;
		extraRecords = null;
		System.gc();
	}

	/**
	 * Reads the group's info entry and needs flag 32768 data. Text code uses this and getGroupWidth
	 * together as the glyph advance.
	 */
	public final int getGroupX(int i) {
		return groupInfo[groupOffsets[i] << 2];
	}

	/**
	 * Third byte of the group's first info entry, read unsigned. getGroupX reads the first byte
	 * signed.
	 */
	public final int getGroupWidth(int i) {
		return groupInfo[(groupOffsets[i] << 2) + 2] & 0xff;
	}

	/**
	 * Fourth byte of the info entry. Text code uses group 0's value as the line height.
	 */
	private int getGroupHeight(int i) {
		return groupInfo[(groupOffsets[i] << 2) + 3] & 0xff;
	}

	/**
	 * + binds tighter than <<, so the short form computes (groupStarts[i] + j) * 4. Start 3 and j
	 * = 1 give 16. Only the low byte of the frame index is used.
	 */
	public final int getSubframeWidth(int i, int j) {
		int pos;
		if (longIndices)
			pos = (groupStarts[i] + j) * 6;
		else
			pos = groupStarts[i] + j << 2;
		int frameIdx = subframeData[pos] & 0xff;
		return frameWidths[frameIdx] & 0xff;
	}

	/**
	 * Byte 1 of the step's 5-byte record, read unsigned.
	 */
	public final int getFrameDuration(int anim, int step) {
		int pos = (extraStarts[anim] + step) * 5;
		return extraRecords[pos + 1] & 0xff;
	}

	public final int getFrameCount(int anim) {
		return extraFlags[anim] & 0xff;
	}

	/**
	 * A 10-bit group index: the low byte plus the top two bits of the flags byte as bits 8 and 9.
	 * Flags 0x40 adds 256.
	 */
	public final int getFrameValue(int anim, int step) {
		int pos = (extraStarts[anim] + step) * 5;
		int groupIdx = extraRecords[pos] & 255;
		groupIdx |= (extraRecords[pos + 4] & 0xc0) << 2;
		return groupIdx;
	}

	/**
	 * Adds the record offset normally and subtracts it when dir bit 0 (value 1) mirrors
	 * horizontally.
	 */
	private int adjustX(int anim, int step, int x, int mode) {
		int offset = 0;
		int pos = (extraStarts[anim] + step) * 5;
		if ((mode & 1) != 0)
			offset += extraRecords[pos + 2];
		else
			offset -= extraRecords[pos + 2];
		return x - offset;
	}

	/**
	 * Same as adjustX, on the y axis, with dir bit 1 mirroring vertically.
	 */
	private int adjustY(int anim, int step, int y, int mode) {
		int offset = 0;
		int pos = (extraStarts[anim] + step) * 5;
		if ((mode & 2) != 0)
			offset += extraRecords[pos + 3];
		else
			offset -= extraRecords[pos + 3];
		return y - offset;
	}

	/**
	 * The step's low 4 flag bits are XORed into dir, so a flip in the record combines with the
	 * caller's flip.
	 */
	public final void drawFrame(Graphics graphics, int anim, int step, int x, int y, int dir, int sx, int sy) {
		int pos = (extraStarts[anim] + step) * 5;
		int groupIdx = extraRecords[pos] & 255;
		groupIdx |= (extraRecords[pos + 4] & 0xc0) << 2;
		drawGroup(graphics, groupIdx, adjustX(anim, step, x, dir), adjustY(anim, step, y, dir), dir ^ (extraRecords[pos + 4] & 0xf), sx, sy);
	}

	/**
	 * Subframes are drawn in record order, so later ones paint over earlier ones.
	 */
	public final void drawGroup(Graphics graphics, int groupIdx, int x, int y, int dir, int sx, int sy) {
		int subframeCount = groupCounts[groupIdx] & 0xff;
		for (int subOffset = 0; subOffset < subframeCount; subOffset++)
			drawNode(graphics, groupIdx, subOffset, x, y, dir, sx, sy);
	}

	/**
	 * Draws one subframe record. Flag 16 makes the index refer to a nested group that is drawn
	 * recursively; otherwise it refers to a frame. Either way the index gets 2 high bits from the
	 * flags byte.
	 */
	final void drawNode(Graphics graphics, int groupIdx, int subOffset, int x, int y, int dir, int sx, int sy) {
		int i;
		int flags;
		if (longIndices) {
			i = (groupStarts[groupIdx] + subOffset) * 6;
			flags = subframeData[i + 5] & 0xff;
		} else {
			i = groupStarts[groupIdx] + subOffset << 2;
			flags = subframeData[i + 3] & 0xff;
		}
		int frameIdx = subframeData[i] & 0xff;
		frameIdx |= (flags & 0xc0) << 2;
		int cx, cy;
		if (longIndices) {
			if ((dir & 1) != 0)
				cx = x - ((subframeData[i + 1] & 0xff) + (subframeData[i + 2] << 8));
			else
				cx = x + ((subframeData[i + 1] & 0xff) + (subframeData[i + 2] << 8));
			if ((dir & 2) != 0)
				cy = y - ((subframeData[i + 3] & 0xff) + (subframeData[i + 4] << 8));
			else
				cy = y + ((subframeData[i + 3] & 0xff) + (subframeData[i + 4] << 8));
		} else {
			if ((dir & 1) != 0)
				cx = x - subframeData[i + 1];
			else
				cx = x + subframeData[i + 1];
			if ((dir & 2) != 0)
				cy = y - subframeData[i + 2];
			else
				cy = y + subframeData[i + 2];
		}
		// Direction bits compose down the tree by XOR with each record's low 4 flag bits.
		if ((flags & 16) != 0)
			drawGroup(graphics, frameIdx, cx, cy, dir ^ (flags & 0xf), sx, sy);
		else {
			int w = frameWidths[frameIdx] & 0xff;
			int h = frameHeights[frameIdx] & 0xff;
			if (w == 255 || w == 254) {
				w = solidWidths[h] & 0xff;
				h = solidHeights[h] & 0xff;
			}
			// Under a mirror the frame's own size is subtracted, so it covers the mirrored area.
			// With x 100, dx 5 and w 10, the result is 85..95, the mirror of 105..115.
			if ((dir & 1) != 0)
				cx -= w;
			if ((dir & 2) != 0)
				cy -= h;
			drawFrame(graphics, frameIdx, cx, cy, dir ^ (flags & 0xf));
		}
	}

	/**
	 * Draws one frame at x, y. The packed format uses a region of the sheet image. Otherwise it
	 * uses a bank cache image, a prebuilt image, or pixels decoded and drawn directly. Solid
	 * frames become a rectangle.
	 */
	private void drawFrame(Graphics graphics, int frameIdx, int x, int y, int dir) {
		if (ArrayUtil.skipDrawing)
			return;
		int clipX = graphics.getClipX();
		int clipY = graphics.getClipY();
		int clipWidth = graphics.getClipWidth();
		int clipHeight = graphics.getClipHeight();
		int w = 0, h = 0;
		if ((frameFlags & 1) != 0) {
			w = frameWidths[frameIdx] & 0xff;
			h = frameHeights[frameIdx] & 0xff;
			if ((w <= 0) || (h <= 0))
				return;
		}

		if (w != 0xff && w != 0xfe) {
			// Packed format: the sheet image is built on first use, and the frame is cut from it
			// at its stored source position.
			if ((flags & 0x20000000) != 0) {
				if ((frameImages == null) || (frameImages[currentPalette] == null) || (frameImages[currentPalette][0] == null))
					prepareFrame(currentPalette, 0, -1, -1);
				int srcX;
				int srcY;
				if ((flags & 2) != 0) {
					srcX = smallX[frameIdx] & 0xff;
					if ((flags & 0x80000000) != 0)
						srcY = (smallY[frameIdx << 1] & 0xff) | ((smallY[(frameIdx << 1) + 1] & 0xff) << 8);
					else
						srcY = smallY[frameIdx] & 0xff;
				} else if ((flags & 32) != 0) {
					srcX = frameX[frameIdx];
					srcY = frameY[frameIdx];
				} else {
					srcX = 0;
					srcY = 0;
				}

				// Anchor 0 places the region's top-left corner at x, y. All 3 direction bits are
				// mapped here.
				graphics.drawRegion(frameImages[currentPalette][0], srcX, srcY, w, h, transformOrder[dir & 7], x, y, 0);
				return;
			}
			// skip frames outside the clip rectangle
			if (x + w < clipX || y + h < clipY || x >= clipX + clipWidth || y >= clipY + clipHeight)
				return;
			Image image = null;

			if (bankIndex >= 0) {
				Image[] cacheImgs = cacheImages[bankIndex];
				int imgIdx = frameIdx + spriteOffset + frameOffset;
				// The ring evicts the image held by the next slot, so at most cacheCapacity images
				// stay cached. With capacity 3, slots are reused in the order 0, 1, 2, 0.
				if (cacheImgs[imgIdx] == null) {
					// Any Throwable, including running out of memory, leaves the cached image
					// null, so the frame falls through to direct drawing below. The small buffer
					// is dropped either way, and that drawing allocates a full one.
					try {
						// evict the image held by the next slot of the bank
						int slotIdx = cacheNext[bankIndex];
						short lastIdx = cacheSlots[bankIndex][slotIdx];
						if (lastIdx >= 0)
							cacheImgs[lastIdx] = null;
						if (slotIdx >= (cacheCapacity[bankIndex] - 1))
							cacheNext[bankIndex] = 0;
						else
							cacheNext[bankIndex] = slotIdx + 1;
						// With no buffer held, this smaller one makes frames over 1024 pixels
						// decode to null here (32x32 fits, 33x32 does not); the drawing below
						// then draws them.
						if (scratchBuffer == null)
							scratchBuffer = new int[1024];
						cacheImgs[imgIdx] = Image.createRGBImage(decodePixels(frameIdx), w, h, hasTransparency);
						cacheSlots[bankIndex][slotIdx] = (short) imgIdx;
					} catch (Throwable throwable) {
					} finally {
						scratchBuffer = null;
						System.gc();
					}
				}
				image = cacheImgs[imgIdx];
			} else if ((frameFlags & 0x1000000) != 0) {
				if ((frameImages != null) && (currentPalette < frameImages.length) && (frameImages[currentPalette] != null))
					image = (frameImages[currentPalette])[frameIdx];
			} else if ((frameFlags & 0x20000000) != 0) {
				if ((image = frameImages[0][currentPalette]) == null)
					return;
			} else
				return;
			// Without an image, the frame is decoded and drawn with drawRGB, which ignores dir.
			// Option 32 (frameFlags 0x4000000) skips the frame instead.
			if (image == null) {
				if ((frameFlags & 0x4000000) != 0)
					return;
				int pixels[] = decodePixels(frameIdx);
				if (pixels == null) {
					return;
				}
				graphics.drawRGB(pixels, 0, w, x, y, w, h, hasTransparency);
				return;
			}

			int srcX = 0;
			int srcY = 0;
			int rotationMode = 0;
			if (((frameFlags & 0x20000000) != 0) && ((frameFlags & 2) != 0)) {
				srcX = smallX[frameIdx] & 0xff;
				if ((frameFlags & 0x80000000) != 0)
					srcY = (smallY[frameIdx << 1] & 0xff) | ((smallY[(frameIdx << 1) + 1] & 0xff) << 8);
				else
					srcY = smallY[frameIdx] & 0xff;
			}
			// Only dir bits 0 and 1 are used here: horizontal mirror gives transform 2, vertical
			// flip 1, and both 3.
			if ((dir & 1) != 0) {
				if ((dir & 2) != 0)
					graphics.drawRegion(image, srcX, srcY, w, h, 3, x, y, 0);
				else
					graphics.drawRegion(image, srcX, srcY, w, h, 2, x, y, 0);
			} else if ((dir & 2) != 0)
				graphics.drawRegion(image, srcX, srcY, w, h, 1, x, y, 0);
			else
				graphics.drawRegion(image, srcX, srcY, w, h, rotationMode, x, y, 0);
		} else {
			// For solid frames h holds the solid index. Marker 255 draws an outline, and drawRect
			// covers one pixel more in each direction; 254 fills the rectangle.
			int solidW = solidWidths[h] & 0xff;
			int solidH = solidHeights[h] & 0xff;
			if (x + solidW >= clipX && y + solidH >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
				graphics.setColor(solidColors[h]);
				if (w == 0xff)
					graphics.drawRect(x, y, solidW, solidH);
				else
					graphics.fillRect(x, y, solidW, solidH);
			}
		}
	}

	/**
	 * Fills buf with the palette indices of module (w*h entries, row stride w) and returns it: the
	 * pixels are decoded through an identity palette in place of the current one.
	 */
	public final int[] decodeImage(int module, int n, int[] buf, boolean b) {
		// The current palette and the scratch buffer are swapped for an identity palette and buf,
		// then both are restored. A buf shorter than w*h makes decodePixels return null, and buf
		// is returned unchanged.
		int[] palette = palettes[currentPalette];
		int[] scratch = scratchBuffer;
		int[] identity = new int[256];
		for (int i = 0; i < 256; i++)
			identity[i] = i;
		palettes[currentPalette] = identity;
		scratchBuffer = buf;
		decodePixels(module);
		palettes[currentPalette] = palette;
		scratchBuffer = scratch;
		return buf;
	}

	private int[] decodePixels(int frameIdx) {
		if (pixelData == null || pixelOffsets == null) {
			return null;
		}
		int w = frameWidths[frameIdx] & 0xff;
		int h = frameHeights[frameIdx] & 0xff;
		if (w == 0xff || w == 0xfe)
			return null;
		// Returns null for solid frames, frames larger than the scratch buffer, unloaded pixels or
		// a missing palette, and callers skip the frame. A missing scratchBuffer is allocated here.
		if (scratchBuffer == null)
			scratchBuffer = new int[5120];
		if (w * h > scratchBuffer.length)
			return null;

		int[] img = scratchBuffer;
		// Callers set currentPalette before decoding.
		int[] pal = palettes[currentPalette];
		if (pal == null)
			return null;
		byte[] srcData = pixelData;
		int srcOffset = pixelOffsets[frameIdx];
		int pixelCount = w * h;
		int curPos = 0;
		// Each byte holds a palette index and a count, and count + 1 pixels are written. With
		// codeShift 4, byte 0x35 writes palette entry 5 four times.
		if (compression == 25840) {
			while (curPos < pixelCount) {
				int b = srcData[srcOffset++] & 255;
				int color = pal[b & codeMask];
				int count = b >> codeShift;
				do {
					if (count-- < 0)
						break;
					img[curPos++] = color;
				} while (true);
			}
		} else if (compression == 10225) {
			// high bit set: run of one color, else a single palette index
			int color, cur;
			while (curPos < pixelCount) {
				cur = srcData[srcOffset++] & 255;
				// Byte 0x83 followed by 0x07 writes palette entry 7 three times. Bytes up to 127
				// are palette indices themselves.
				if (cur > 127) {
					color = pal[srcData[srcOffset++] & 255];
					cur -= 128;
					do {
						if (cur-- <= 0)
							break;
						img[curPos++] = color;
					} while (true);
				} else
					img[curPos++] = pal[cur];
			}
		} else if (compression == 22258) {
			int color, cur;
			while (curPos < pixelCount) {
				cur = srcData[srcOffset++] & 255;
				// This codec works the other way: a high-bit byte is followed by byte - 128
				// literal indices, and a byte up to 127 is a run count followed by one index. 0x82
				// a b writes a then b; 0x05 c writes c five times.
				if (cur > 127) {
					cur -= 128;
					do {
						if (cur-- <= 0)
							break;
						img[curPos++] = pal[srcData[srcOffset++] & 255];
					} while (true);
				} else {
					color = pal[srcData[srcOffset++] & 255];
					do {
						if (cur-- <= 0)
							break;
						img[curPos++] = color;
					} while (true);
				}
			}
		} else if (compression == 5632) {
			// Two 4-bit palette indices per byte, high nibble first.
			while (curPos < pixelCount) {
				img[curPos++] = pal[(srcData[srcOffset] >> 4) & 0x0F];
				img[curPos++] = pal[srcData[srcOffset] & 0x0F];
				srcOffset++;
			}
		} else if (compression == 1024) {
			while (curPos < pixelCount) {
				// read 4 pixels at once (2 bits each)
				img[curPos++] = pal[(srcData[srcOffset] >> 6) & 0x03];
				img[curPos++] = pal[(srcData[srcOffset] >> 4) & 0x03];
				img[curPos++] = pal[(srcData[srcOffset] >> 2) & 0x03];
				img[curPos++] = pal[(srcData[srcOffset] >> 0) & 0x03];
				srcOffset++;
			}
		} else if (compression == 512) {
			while (curPos < pixelCount) {
				// read 8 pixels at once
				img[curPos++] = pal[(srcData[srcOffset] >> 7) & 0x01];
				img[curPos++] = pal[(srcData[srcOffset] >> 6) & 0x01];
				img[curPos++] = pal[(srcData[srcOffset] >> 5) & 0x01];
				img[curPos++] = pal[(srcData[srcOffset] >> 4) & 0x01];
				img[curPos++] = pal[(srcData[srcOffset] >> 3) & 0x01];
				img[curPos++] = pal[(srcData[srcOffset] >> 2) & 0x01];
				img[curPos++] = pal[(srcData[srcOffset] >> 1) & 0x01];
				img[curPos++] = pal[(srcData[srcOffset] >> 0) & 0x01];
				srcOffset++;
			}
		} else if (compression == 22018) {
			// One palette index per byte, with no compression.
			while (curPos < pixelCount) {
				img[curPos++] = pal[srcData[srcOffset++] & 0xff];
			}
		}
		return img;
	}

	/** The length of animation anim: the sum of its step durations. */
	public final int getFrameTicks(int anim) {
		int ticks = 0;
		// Sums durations from the last step down. Durations 2, 3 and 5 give 10.
		for (int step = getFrameCount(anim); --step >= 0;)
			ticks += getFrameDuration(anim, step);
		return ticks;
	}

	/**
	 * Sequences at or past sequenceCount wrap to 0. frameOffset keys the bank cache per palette;
	 * with 40 frames, sequence 2 gives 80.
	 */
	public final void setFrame(int i) {
		currentPalette = i;
		if (currentPalette >= sequenceCount)
			currentPalette = 0;
		frameOffset = currentPalette * frameCount;
	}

	/**
	 * Maps a character code to a glyph group index. Lowercase folds to uppercase in each range.
	 * ASCII 'A' becomes 33 and Cyrillic 1040 becomes 98. Codes of 32 or less fail an ignored check
	 * and are returned unchanged.
	 */
	public static final int toFontIndex(int c) {
		// These characters map to fixed glyph slots before the range rules below.
		if (c == 161) c = '@';
		else if (c == 286) c = 'b';
		else if (c == 304) c = 'c';
		else if (c == 350) c = 'd';
		else if (c == 260) c = 'e';
		else if (c == 262) c = 'f';
		else if (c == 280) c = 'g';
		else if (c == 321) c = 'h';
		else if (c == 323) c = 'i';
		else if (c == 346) c = 'j';
		else if (c == 377) c = 'k';
		else if (c == 379) c = 'l';
		else if (c == 176) c = 'm';
		else if (c == 186) c = 'n';
		else if (c == 170) c = 'o';
		else {
			// Cyrillic: lowercase 1072..1103 folds to uppercase, and the result is offset from
			// 1040 to start at 98.
			if (c >= 1040) {
				if (c >= 1072 && c <= 1103)
					c -= 32;
				c = (c - 1040) + 98;
			} else if (c >= 191) {
				if (c >= 224 && c <= 255)
					c -= 32;
				c = (c - 191) + 65;
			} else if (c > 32) {
				if (c >= 97 && c <= 122)
					c -= 32;
				c -= 32;
			} else
				Assert.check(false, "Error: Character encode out of rage!!! c="+c);
		}
		return c;
	}

	/**
	 * Advances x per glyph by offset + width + charSpacing and per space by group 0's width +
	 * charSpacing. Each '|' closes a line, keeping the widest in textWidth and adding one line
	 * height plus lineSpacing. '^' skips its digit. Honors rangeStart and rangeEnd.
	 */
	public final void measureText(String str) {
		int ch;
		int x = 0;
		textWidth = 0;
		textHeight = getGroupHeight(0);
		int startPos = rangeStart >= 0 ? rangeStart : 0;
		int endPos = rangeEnd >= 0 ? rangeEnd : str.length();
		for (int i = startPos; i < endPos; i++) {
			ch = str.charAt(i);
			if (ch == ' ')
				x += getGroupWidth(0) + charSpacing;
			else if (ch == '|') {
				if (x > textWidth)
					textWidth = x;
				x = 0;
				textHeight += getGroupHeight(0) + lineSpacing;
			} else if (ch == '^')
				i++;
			else {
				ch = toFontIndex(ch);
				x += getGroupX(ch) + charSpacing + getGroupWidth(ch);
			}
		}
		if (x > textWidth)
			textWidth = x;
	}

	// Reveal character by character animation controller
	public static void resetReveal() {
		revealLimit = 0;
	}

	/**
	 * Draws the text from the anchor in mode. The first y line shifts by subframeData[2], the y
	 * offset byte of the first subframe record.
	 */
	public final void drawString(Graphics graphics, String text, int x, int y, int mode) {
		char ch;
		y -= subframeData[2];
		int xp = x, yp = y;
		// 0x2b is HCENTER|VCENTER|RIGHT|BOTTOM. Only those anchors need the measured size; LEFT
		// and TOP draw at x, y.
		if ((mode & 0x2b) != 0) {
			measureText(text);
			if ((mode & Graphics.RIGHT) != 0)
				xp -= textWidth;
			else if ((mode & Graphics.HCENTER) != 0)
				xp -= textWidth >> 1;
			if ((mode & Graphics.BOTTOM) != 0)
				yp -= textHeight;
			else if ((mode & Graphics.VCENTER) != 0)
				yp -= textHeight >> 1;
		}
		x = xp;
		y = yp;
		int startPos = rangeStart >= 0 ? rangeStart : 0;
		int endPos = rangeEnd >= 0 ? rangeEnd : text.length();
		// A revealLimit of 0 draws nothing. Each draw of a whole string, or of a wrapped text,
		// reveals one more character.
		if (revealEnabled) {
			if (revealLimit >= 0)
				endPos = endPos > revealLimit ? revealLimit : endPos;
			// A narrowed range, as drawWrappedText sets, does not advance the reveal here; the
			// wrapped draw advances it once per call.
			if (revealLimit >= 0 && rangeStart < 0)
				revealLimit++;
		}
		for (int i = startPos; i < endPos; i++) {
			ch = text.charAt(i);
			if (ch == ' ') {
				xp += getGroupWidth(0) + charSpacing;
			} else {
				if (ch == '|') {
					xp = x;
					yp += getGroupHeight(0) + lineSpacing;
				} else {
					if (ch == '^') {
						i++;
						// '^' must be followed by a digit. It switches the palette sequence, and the
						// bank cache offset with it, and leaves currentPalette changed after the
						// call.
						setFrame(text.charAt(i) - '0');
					} else {
						ch = (char) toFontIndex(ch);
						// Glyphs are drawn as groups with direction 0, so text is never flipped.
						drawGroup(graphics, ch, xp, yp, 0, 0, 0);
						xp += getGroupX(ch) + charSpacing + getGroupWidth(ch);
					}
				}
			}
		}
	}

	/**
	 * Computes line breaks and height, and draws the lines when drawMode is 0. The break pass is
	 * skipped when the layout is cached and unchanged; then lineBreaks, lineCount and
	 * wrappedHeight from the previous call are reused.
	 */
	private int drawWrappedText(Graphics graphics, String text, int x, int y, int maxWidth, int alignMode, int drawMode) {
		int textLength = text.length();
		if (lineBreaks == null)
			lineBreaks = new int[150];
		int lineHeight = lineSpacing + getGroupHeight(0);
		if (ArrayUtil.textLayoutChanged || (!ArrayUtil.textLayoutCached)) {
			int curLineWidth = 0;
			int breakCount = 0;
			// line width up to the last space
			int lineStart = 0;
			int i = 0;

			for (; i < textLength; i++) {
				char ch = text.charAt(i);
				// A space is a candidate break. The width before it is remembered in lineStart,
				// and its index is stored without closing the line.
				if (ch == ' ') {
					lineStart = curLineWidth;
					lineBreaks[breakCount] = i;
					curLineWidth += getGroupWidth(0) + charSpacing;
					continue;
				}
				if (ch == '|') {
					lineStart = curLineWidth = 0;
					lineBreaks[breakCount++] = i;
					continue;
				}
				if (ch == '^')
					i++;
				else {
					int fontSprite = toFontIndex(ch);
					curLineWidth += getGroupWidth(fontSprite) + charSpacing + getGroupX(fontSprite);
					// Overflow closes the line at the last recorded space. The width carried to
					// the new line drops the part before that space.
					if (curLineWidth > maxWidth) {
						curLineWidth -= lineStart + charSpacing;
						lineStart = 0;
						breakCount++;
					}
				}
			}
			// The final break at the text length closes the last line.
			lineBreaks[breakCount++] = textLength;
			lineCount = breakCount;
			// Spacing is not added after the last line. 3 lines of height 10 with spacing 2 give 3
			// * 12 - 2 = 34.
			wrappedHeight = lineHeight * lineCount - lineSpacing;
			if (ArrayUtil.textLayoutCached) {
				ArrayUtil.cachedLineCount = lineCount;
				ArrayUtil.cachedTextHeight = wrappedHeight;
			}
		}
		if (drawMode == 0) {
			if ((alignMode & Graphics.VCENTER) != 0)
				y -= wrappedHeight >> 1;
			else if ((alignMode & Graphics.BOTTOM) != 0)
				y -= wrappedHeight;
			for (int i = 0; i < lineCount; i++) {
				// Each line is drawn by narrowing the static range and skipping the break
				// character. The range resets to -1 afterwards so later drawString calls see whole
				// strings.
				rangeStart = i > 0 ? lineBreaks[i - 1] + 1 : 0;
				rangeEnd = lineBreaks[i];
				int lineOffset;
				int lineY = y + i * lineHeight;
				lineOffset = lineY + lineHeight;
				// Lines wholly above y 0, or starting at 320 or below, are not drawn.
				if (lineOffset > 0 && lineY < 320) {
					if (revealEnabled) {
						if (revealLimit >= rangeStart && revealLimit <= rangeEnd)
							activeLine = i;
						if (activeLine >= scrollWindow) {
							lineOffset = activeLine - scrollWindow;
							if (i < lineOffset)
								continue;
							lineY -= lineHeight * lineOffset;
						}
					}
					// 0xd keeps HCENTER|LEFT|RIGHT and 0x10 forces TOP, because vertical alignment
					// was already applied to the whole block.
					drawString(graphics, text, x, lineY, (alignMode & 0xd) | 0x10);
				}
			}
			rangeStart = rangeEnd = -1;
			if (revealEnabled && revealLimit >= 0)
				revealLimit++;
		}
		// When caching is on, the break array is kept for later calls that skip the break pass.
		if (!ArrayUtil.textLayoutCached)
			lineBreaks = null;
		return wrappedHeight;
	}

	public final void drawTextLayout(Graphics graphics, String text, int x, int y, int maxWidth, int alignMode) {
		drawWrappedText(graphics, text, x, y, maxWidth, alignMode, 0);
	}

	public final int measureWrapped(String text, int maxWidth) {
		// drawMode 1 only measures, so graphics is never used.
		return drawWrappedText(null, text, 0, 0, maxWidth, Graphics.TOP | Graphics.LEFT, 1);
	}

	/**
	 * Reserves a block of sequenceCount * frameCount image indices in bank i by advancing its
	 * cursor. Two sprites with 80 images each get offsets 0 and 80. Each call reserves again, and
	 * a negative i turns caching off.
	 */
	public final void selectBank(int i) {
		bankIndex = i;
		if (i >= 0) {
			spriteOffset = cacheCursors[i];
			cacheCursors[i] += sequenceCount * frameCount;
			frameOffset = currentPalette * frameCount;
		}
	}

	/**
	 * Creates i empty banks. selectBank and allocBank index these arrays.
	 */
	public static void initBanks(int i) {
		cacheImages = new Image[i][];
		cacheCursors = new int[i];
		cacheSlots = new short[i][];
		cacheCapacity = new int[i];
		cacheNext = new int[i];
	}

	/**
	 * Empties cached images, marks every ring slot -1 (no image) and restarts the ring.
	 * clearReservations also drops the arrays and resets the cursor.
	 */
	public static void resetBank(int i, boolean clearReservations) {
		if (cacheImages[i] != null) {
			for (int j = 0; j < cacheImages[i].length; j++)
				cacheImages[i][j] = null;
		}
		if (cacheSlots[i] != null) {
			for (int k = 0; k < cacheSlots[i].length; k++)
				cacheSlots[i][k] = -1;
		}
		cacheNext[i] = 0;
		if (clearReservations) {
			cacheImages[i] = null;
			cacheCursors[i] = 0;
			cacheSlots[i] = null;
			cacheCapacity[i] = 0;
		}
	}

	/**
	 * A capacity of 0 or less gives one ring slot per reserved image, so nothing is evicted. The
	 * image array is sized by the reservations made so far, so every selectBank for the bank must
	 * come first.
	 */
	public static void allocBank(int i, int capacity) {
		if (capacity > 0)
			cacheCapacity[i] = capacity;
		else
			cacheCapacity[i] = cacheCursors[i];
		capacity = cacheCapacity[i];
		cacheSlots[i] = new short[capacity];
		cacheImages[i] = new Image[cacheCursors[i]];
		resetBank(i, false);
	}
}
