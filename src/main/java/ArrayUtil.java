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
    static int screenWidth = 240;
    static int screenHeight = 400;
    static int BASE_ROW = 0;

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
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    final void init() {
        MenuScreen.getInstance(this);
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

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
    }
}
