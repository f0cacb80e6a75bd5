import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class SceneTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void laneIsDrawnInPerspective() throws Exception {
        int[] screen = Phone.screen();
        int lane = 0xcc9955;
        // wide near the camera, narrow far down the lane, the background beside it
        assertEquals(lane, Phone.pixel(screen, 10, 360));
        assertEquals(lane, Phone.pixel(screen, 120, 170));
        assertEquals(ArrayUtil.BACKGROUND, Phone.pixel(screen, 60, 170));
        assertEquals(ArrayUtil.BACKGROUND, Phone.pixel(screen, 120, 100));
    }
}
