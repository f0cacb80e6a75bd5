import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game's MIDlet once in MicroEmulator, as README's start command does, and taps its screen: pointer
 * and key events go through the display, which hands them to the canvas on MicroEmulator's event thread.
 */
final class Phone {
    private static boolean started;

    static synchronized void start() throws Exception {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "400",
                    "--appclassloader", "system", "GloftLBOW"});
        }
        waitFor(() -> GloftLBOW.game != null && GloftLBOW.game.isShown());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftLBOW.instance).getDisplayAccess();
    }

    /**
     * Presses and releases the pointer at a point of the 240 x 400 portrait screen, once the touch
     * layer has laid out the current phase (a new layout drops the pointer).
     */
    static void tap(int x, int y) throws Exception {
        frames(2);
        display().pointerPressed(x, y);
        frames(2);
        display().pointerReleased(x, y);
        frames(2);
    }

    /**
     * What the screen shows: the game loop is held while the current screen paints into an image, on
     * MicroEmulator's event thread after the repaints already queued, so that no other paint runs beside it.
     */
    static int[] screen() throws Exception {
        ArrayUtil.pause();
        frames(2);
        Image image = Image.createImage(240, 400);
        CountDownLatch painted = new CountDownLatch(1);
        display().getDisplay().callSerially(() -> {
            try {
                display().paint(image.getGraphics());
            } finally {
                painted.countDown();
            }
        });
        if (!painted.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("the screen was not painted");
        }
        GloftLBOW.game.resume();
        int[] rgb = new int[240 * 400];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 400);
        return rgb;
    }

    static int pixel(int[] screen, int x, int y) {
        return screen[y * 240 + x] & 0xffffff;
    }

    /**
     * Throws a full-speed ball, holding the pointer at (steerX, 250) while it rolls (60 is on key 4,
     * 180 on key 6, 0 steers not), until its replay begins.
     */
    static void throwBall(int steerX) throws Exception {
        tap(120, 340);
        waitFor(() -> ArrayUtil.subState == 6);
        frames(2);
        display().pointerPressed(120, 200);
        waitFor(() -> ArrayUtil.power == ArrayUtil.FULL_POWER);
        display().pointerReleased(120, 200);
        waitFor(() -> ArrayUtil.subState == 8);
        if (steerX != 0) {
            frames(2);
            display().pointerPressed(steerX, 250);
        }
        waitFor(() -> ArrayUtil.subState == 10);
        if (steerX != 0) {
            display().pointerReleased(steerX, 250);
        }
    }

    /** Goes on from the result to the next ball. */
    static void nextBall() throws Exception {
        tap(120, 200);
        waitFor(() -> ArrayUtil.subState == 5);
    }

    /** Skips the replay with the keypad's 5: the result shows. */
    static void showResult() throws Exception {
        display().keyPressed(53);
        waitFor(() -> ArrayUtil.subState == 0);
        display().keyReleased(53);
    }

    /** Plays on, into the gutter, until a new rack waits for its first ball. */
    static void freshRack() throws Exception {
        while (true) {
            waitFor(() -> ArrayUtil.subState == 0 || ArrayUtil.subState == 5 || ArrayUtil.subState == 10);
            if (ArrayUtil.subState == 10) {
                showResult();
            } else if (ArrayUtil.subState == 0) {
                nextBall();
            } else if (ArrayUtil.ballInFrame == 0 && ArrayUtil.stage > 0) {
                return;
            } else {
                throwBall(60);
            }
        }
    }

    static void frames(int n) throws InterruptedException {
        Thread.sleep(n * ArrayUtil.frameTime + 20);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder b = new StringBuilder("timed out in subState " + ArrayUtil.subState + ", states");
                for (Lander body : ArrayUtil.landers) {
                    b.append(' ').append(body.state);
                }
                throw new AssertionError(b.toString());
            }
            Thread.sleep(10);
        }
    }
}
