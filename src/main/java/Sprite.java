/**
 * Holds a decoded image as palette indices plus one palette per frame, and paints it through
 * ArrayUtil.spriteRenderer. Placement goes through one static transform shared by all sprites:
 * setPosition or setAltPosition sets it relative to the origin from setMesh, and draw or getBounds
 * must follow before another sprite changes it. setFrame chooses the palette, and setAlternate
 * expresses mirroring as a negative clip height.
 */
public final class Sprite {
    int[][] frames; 
    /**
     * Stays -1 until setFrame picks a valid entry.
     */
    int frameIndex;
    
    /** Palette-indexed pixel data. */
    byte[] pixels;
    
    int width;
    int height;
    
    
    /** Transformation used when painting. */
    private static Matrix4 transform = new Matrix4();

    private static int[] tempPixels;
    
    /** Origin in 16.16 fixed point. */
    private int originX;
    private int originY;
    private int originZ;
    
    /** Source rectangle. */
    int srcX;
    int srcY;
    int clipWidth;
    int clipHeight;
    
    
    Sprite() {}
    
    
    /**
     * Decodes image resourceId into pixels, then takes palette i of the source (ARGB) for each
     * frame i from 0 to frameCount-1.
     */
    Sprite(FrameSet source, int resourceId, int frameCount) {
        this.frameIndex = -1;
        this.width = source.frameWidths[resourceId] & 0xff;
        this.height = source.frameHeights[resourceId] & 0xff;
        this.loadPixels(source, resourceId, frameCount);
        
        this.frames = new int[frameCount][];
        

        for (int i = 0; i < frameCount; i++) {
            this.frames[i] = source.palettes[i];
        }
        
        
        this.resetSourceRect(0, 0, this.width, this.height);
        // Drops the static decode buffer so it does not hold memory between loads.
        tempPixels = null;
    }
    
    public final void release() {
        pixels = null;
        if (this.frames != null) {
            for (int i = 0; i < this.frames.length; i++) {
                this.frames[i] = null;
            }
            this.frames = null;
        }
    }
    
    /**
     * decodeImage fills palette indices as ints; each one is narrowed to a byte, which keeps the
     * low 8 bits, so indices from 128 to 255 are stored as negative bytes.
     */
    private void loadPixels(FrameSet source, int resourceId, int frameCount) {
        tempPixels = new int[this.width * this.height];
        tempPixels = source.decodeImage(resourceId, frameCount, tempPixels, false);
        pixels = new byte[this.width * this.height];
        int pixelIndex = 0;
        int remaining = tempPixels.length;
        
        while(--remaining >= 0) {
            pixels[pixelIndex] = (byte) tempPixels[pixelIndex];
            ++pixelIndex;
        }
        
        tempPixels = null;
    }
    
    
    /**
     * Out-of-range frames are ignored, and the previous frame stays.
     */
    public final void setFrame(int frame) {
        if (frame >= 0 && frame < this.frames.length) {
            this.frameIndex = frame;
        }
    }
    
    public final void setMesh(WorldMesh mesh) {
        // Shifting by 16 turns whole mesh coordinates into 16.16 fixed point.
        this.originX = mesh.x << 16;
        this.originY = mesh.y << 16;
        this.originZ = mesh.z << 16;
    }
    
    public final void setPosition(int x, int y, int z) {
        // The position is relative to the origin; the shared transform is overwritten, so draw
        // before positioning another sprite.
        transform.setTranslation(x, y, z);
        transform.translate(originX, originY, originZ);
    }
    
    public final void setAltPosition(int x, int y, int z) {
        // 65536 is 1.0 in 16.16, so scale is unit size with the z axis negated.
        transform.setTranslation(x, y, z);
        transform.translate(originX, originY, originZ);
        transform.scale(65536, 65536, -65536);
    }
    
    private void resetSourceRect(int x, int y, int w, int h) {
        srcX = 0;
        srcY = 0;
        clipWidth = w;
        clipHeight = h;
    }
    

    public final void setAlternate(boolean mirror) {
        if (mirror) {
            this.resetSourceRect(0, 0, width, -height);
        } else {
            this.resetSourceRect(0, 0, width, height);
        }
    }
    
    public final void draw() {
        ArrayUtil.spriteRenderer.drawSprite(this, transform);
    }
    
    /**
     * Fills bounds as left, top, right and bottom from the viewport computed for the shared
     * transform.
     */
    final void getBounds(int[] bounds) {
        
        Rasterizer.computeViewport(transform);
        bounds[0] = Rasterizer.originX;
        bounds[1] = Rasterizer.originY;
        bounds[2] = Rasterizer.originX + Rasterizer.scaleX;
        bounds[3] = Rasterizer.originY + Rasterizer.scaleY;
        
    }
}
