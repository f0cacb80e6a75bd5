/**
 * Keeps an image decoded into palette indices inside a buffer padded to a power-of-two width and
 * height, with widthShift and heightShift holding the exponents, plus a table of per-frame
 * palettes. The table starts empty, and loadFrame fills entries one at a time; setCurrentFrame
 * selects among them.
 */
public final class Renderer {
    byte[] indices;
    private int tileWidth;
    private int tileHeight;
    int widthShift;
    int heightShift;
    /**
     * One palette per frame; entries stay null until loadFrame fills them.
     */
    int[][] palettes;
    /**
     * Stays -1 until setCurrentFrame picks a valid frame.
     */
    int currentFrame;
    boolean alphaBlend;
    
    /* Temporary storage for decoded palette indices. */
    private static int[] tempData;
    
    
    Renderer(FrameSet source, int resourceId, int frameCount) {
        alphaBlend = source.hasTransparency;
        currentFrame = -1;
        widthShift = log2Ceil(source.frameWidths[resourceId] & 0xff);
        tileWidth = (1 << widthShift);
        heightShift = log2Ceil(source.frameHeights[resourceId] & 0xff);
        tileHeight = (1 << heightShift);
        loadIndices(source, resourceId, frameCount);
        palettes = new int[frameCount][];
        
    }

    public final void release() {
        indices = null;
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            palettes = null;
        }
    }
    
    
    
    
    /**
     * Returns the smallest exponent from 1 to 14 whose power of two holds value: 100 gives 7, that
     * is 128; 1 and 2 give 1; anything over 16384 gives -1.
     */
    private static int log2Ceil(int value) {
        for (int bit = 1; bit < 15; bit++) {
            if (value <= (1 << bit)) {
                return bit;
            }
        }
        
        return -1;
    }
    
    
    
    /**
     * The buffer is sized from the padded dimensions rather than the image size, and each decoded
     * index is narrowed to a byte.
     */
    private void loadIndices(FrameSet source, int resourceId, int frameCount) {
        tempData = new int[tileWidth * tileHeight];
        tempData = source.decodeImage(resourceId, frameCount, tempData, false);
        indices = new byte[tileWidth * tileHeight];
        int pixelIndex = 0;

        for (int remaining = tempData.length; --remaining >= 0; ++pixelIndex) {
            indices[pixelIndex] = (byte)tempData[pixelIndex];
        }

        tempData = null;
    }
    

    
    /**
     * Puts the source's palette paletteIndex (ARGB once loaded) into slot frame.
     */
    final void loadFrame(FrameSet source, int paletteIndex, int frame) {
        this.palettes[frame] = source.palettes[paletteIndex];
        
    }
    
    public final void setCurrentFrame(int frame) {
        // Out-of-range frames are ignored.
        if (frame < 0 || frame >= this.palettes.length) {
            return;
        }

        this.currentFrame = frame;
    }
}
