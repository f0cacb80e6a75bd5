import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts the game's MIDlet once in MicroEmulator, as README's start command does, and taps its screen. */
final class Phone {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "400",
                    "--appclassloader", "system", "GloftLBOW"});
        }
        waitFor(() -> ArrayUtil.instance != null && ArrayUtil.instance.isShown());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftLBOW.instance).getDisplayAccess();
    }

    /** Presses and releases the pointer at a point of the 240 x 400 portrait screen. */
    static void tap(int x, int y) throws Exception {
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    /** What the screen shows: the game loop is held while the current screen paints into an image. */
    static int[] screen() throws Exception {
        ArrayUtil.pause();
        frames(2);
        Image image = Image.createImage(240, 400);
        display().paint(image.getGraphics());
        GloftLBOW.game.resume();
        int[] rgb = new int[240 * 400];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 400);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 240 + x] & 0xffffff;
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * ArrayUtil.frameTime + 20);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }
}
