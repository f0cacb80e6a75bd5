import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and its game loop: shared state, the throw on screen 25, and the utilities that the
 * other classes call.
 */
final class ArrayUtil extends Canvas implements Runnable {
    // Life cycle: state -1 ends the loop
    static int state;
    static ArrayUtil instance;
    private static Thread thread;
    private final GloftLBOW midlet;
    private final Display display;

    static int frameTime = 40;
    static Graphics graphics;
    static int screenWidth = 240;
    static int screenHeight = 400;
    static int BASE_ROW = 0;
    static final int DEFAULT_WIDTH = 240;
    static final int DEFAULT_HEIGHT = 400;

    // Fixed point: 16.16 values, angleScale angle units in a turn, angleRange in a quarter turn
    static int angleScale = 4096;
    static int angleRange = angleScale / 4;
    static int dotLimit = 256;

    // Resources: an archive is a folder of the jar, its entry id the file "id.type"
    private static final String[] RESOURCE_TYPES = {"bin", "wav"};
    private static String archive;
    static int resourceType;

    // Drawing
    static Graphics clipTarget;
    static Object cachedBuffer;
    static boolean skipDrawing;
    static boolean textLayoutCached;
    static boolean textLayoutChanged;
    static int cachedLineCount;
    static int cachedTextHeight;

    // The 3-D scene: the renderer, the sprite sheets, the meshes (lane, pin, ball) and the camera
    static Rasterizer spriteRenderer;
    static FrameSet[] meshes = new FrameSet[18];
    static WorldMesh[] models = new WorldMesh[3];
    private static final Matrix4 view = new Matrix4();
    private static final Matrix4 place = new Matrix4();
    static final int BACKGROUND = 0x101830;
    // Lane tiles: cm long, and drawn from this far ahead of the camera on
    static final int TILE_LENGTH = 30;
    static final int NEAREST_TILE = 110;
    static final int LANE_END = 1916;
    static int cameraEyeY = -150;

    // Keys: one bit per key, '0'-'9', '#', '*', left and right soft key
    static int keysHeld;
    static int keysHit;

    // Touch-layer state: the screen shown and its phase
    static int screen = 25;
    static int subState = 5;
    static boolean muted;

    // Touch-layer state of the screens that the game does not show
    static int difficulty;
    static boolean selectionChanged;
    static int[] levelFlags = new int[100];
    static int pendingIndex = -1;
    static boolean hasSavedGame;
    static int cursorX;
    static int cursorY;
    static int prevCursorX;
    static int prevCursorY;
    static boolean extended;
    static boolean hasContinue;
    static int bonusActive;
    static int bonusValue;
    static int pendingAction;
    static boolean gameOver;
    static boolean paused;
    static int track;
    static int selectedSlot = -1;
    static int autoMode;
    static int[][] slotAvailable = new int[30][1];

    ArrayUtil(GloftLBOW midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        instance = this;
        load();
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    final void init() {
        MenuScreen.getInstance(this);
        resume();
    }

    /** Loads the sheets and meshes from the archives. */
    private static void load() {
        spriteRenderer = new Rasterizer();
        try {
            openArchive("sheets");
            meshes[0] = new FrameSet();
            meshes[0].load(readResource(0), 0, -1, 4);
            openArchive("models");
            for (int i = 0; i < models.length; i++) {
                models[i] = new WorldMesh(0);
                models[i].load(readResource(i), new Renderer(meshes[0], 0, 1));
                models[i].renderer.loadFrame(meshes[0], i, 0);
            }
        } catch (IOException e) {
            ErrorRecorder.record(e, "ArrayUtil.load");
        }
    }

    final void resume() {
        display.setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    static void pause() {
        thread = null;
    }

    public final void run() {
        MenuScreen menu = MenuScreen.getInstance(this);
        while (state != -1 && thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            menu.update();
            handleKeys();
            repaint();
            serviceRepaints();
            long left = frameTime - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 1 ? left : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /** The layout of the touch layer is rebuilt: no key stays held across it. */
    static void resetPuzzle() {
        keysHeld = 0;
    }

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case 35:
                return 1 << 10;
            case 42:
                return 1 << 11;
            case -6:
                return 1 << 12;
            case -7:
                return 1 << 13;
            default:
                return keyCode >= 48 && keyCode <= 57 ? 1 << keyCode - 48 : 0;
        }
    }

    public final void keyPressed(int keyCode) {
        keysHeld |= keyBit(keyCode);
        keysHit |= keyBit(keyCode);
    }

    public final void keyReleased(int keyCode) {
        keysHeld &= ~keyBit(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        MenuScreen.getInstance(this).pressAt(y, 240 - x);
    }

    protected final void pointerReleased(int x, int y) {
        MenuScreen.getInstance(this).releaseAt(y, 240 - x);
    }

    protected final void pointerDragged(int x, int y) {
        MenuScreen.getInstance(this).dragAt(y, 240 - x);
    }

    /** One frame of game logic on the keys the touch layer or the keypad gave since the last frame. */
    private static void handleKeys() {
        int hit = keysHit;
        keysHit = 0;
        if (screen == 25 && subState == 5 && (hit & 1 << 5) != 0) {
            subState = 6;
        }
    }

    /** Looks down the lane from cameraEyeY (cm), 90 cm above it and pitched 10 degrees down. */
    private static void placeCamera() {
        int pitch = 10 * angleScale / 360;
        long s = sinScaled(pitch);
        long c = sinScaled(angleRange - pitch);
        long y = (long) cameraEyeY << 16;
        long z = 90L << 16;
        view.setFromArray(new int[] {
            65536, 0, 0, 0,
            0, (int) s, (int) c, (int) (-(s * y + c * z) >> 16),
            0, (int) -c, (int) s, (int) ((c * y - s * z) >> 16),
            0, 0, 0, 65536});
        Rasterizer.updateTransform(view);
    }

    protected final void paint(Graphics g) {
        graphics = g;
        clipTarget = g;
        Rasterizer.fillRect(BACKGROUND, 0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        placeCamera();
        for (int y = 0; y < LANE_END; y += TILE_LENGTH) {
            if (y >= cameraEyeY + NEAREST_TILE) {
                place.setTranslation(0, y << 16, 0);
                WorldMesh.setViewMatrix(place);
                models[0].render(2);
            }
        }
        spriteRenderer.paint(g, DEFAULT_WIDTH, DEFAULT_HEIGHT, false);
    }

    static int sqrt(long n) {
        return (int) Math.sqrt((double) n);
    }

    /** Sine of an angle in angleScale units, 16.16. */
    static int sinScaled(int angle) {
        return (int) (Math.sin(angle * 2 * Math.PI / angleScale) * 65536);
    }

    /** Arc cosine of a dot product with 8 fraction bits, in units where angleScale is half a turn. */
    static int acosFixed(int dot) {
        return (int) (Math.acos(dot / 256.0) * angleScale / Math.PI);
    }

    static void arraycopy(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    static void setClipRect(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
    }

    static void blitImage(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height,
            boolean processAlpha, boolean opaque, int anchor, int transform) {
        g.drawRGB(rgb, offset, scanLength, x, y, width, height, processAlpha);
    }

    static void flushPixels(int[] rgb, int width, int height, int anchor) {
        blitImage(clipTarget, rgb, 0, width, 0, 0, width, height, false, true, anchor, -1);
    }

    static void openArchive(String name) {
        archive = name;
    }

    /** The bytes of entry id of the open archive, null where there is none; resourceType tells its type. */
    static byte[] readResource(int id) throws IOException {
        for (resourceType = 0; resourceType < RESOURCE_TYPES.length; resourceType++) {
            InputStream in = ArrayUtil.class.getResourceAsStream("/" + archive + "/" + id + "." + RESOURCE_TYPES[resourceType]);
            if (in != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0;) {
                    out.write(buffer, 0, n);
                }
                in.close();
                return out.toByteArray();
            }
        }
        return null;
    }

    static String getContentType(int type) {
        return type == 1 ? "audio/x-wav" : "application/octet-stream";
    }
}
