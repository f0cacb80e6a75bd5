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
