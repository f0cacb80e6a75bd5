import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TouchTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void tapOnKeyFiveReachesTheCanvas() throws Exception {
        assertEquals(25, ArrayUtil.screen);
        assertEquals(5, ArrayUtil.subState);
        // subState 5 gives '5' on release at (70, 320, 100, 80): keyPressed(53) confirms the aim
        Phone.tap(120, 340);
        Phone.waitFor(() -> ArrayUtil.subState == 6);
        // subState 6 holds '5' over the screen while the pointer is down
        Phone.display().pointerPressed(120, 200);
        Phone.waitFor(() -> (ArrayUtil.keysHeld & 1 << 5) != 0);
        Phone.display().pointerReleased(120, 200);
        Phone.waitFor(() -> (ArrayUtil.keysHeld & 1 << 5) == 0);
    }
}
