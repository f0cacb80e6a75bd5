/*
 * Plays the started game through its screen and keypad in the fixed order of the test names, each
 * test going on from the subState, rack and ball count the one before it left in ArrayUtil. The
 * early tests sample pixels of the lane and check that a centre press reaches the canvas as key 5.
 * The middle tests throw balls through aiming (subState 5), power (6), rolling (8), replay (10)
 * and result (0), checking the pins, the pin diagram and the clip starts SilentMixer counts. The
 * last tests check how a replay ends, that aiming stops at its limits, and that a frame sheet
 * loaded with option 8 still draws.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The started game, played in order through its screen: each test goes on from where the last one left it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static final int LANE = 0xcc9955;
    static final int FALLEN_PIN = 0xcccccc;
    /**
     * Static because JUnit makes a new instance for each test; c stores the ball's x after its
     * gutter throw, and d compares against it.
     */
    static int gutterX;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void a_laneIsDrawnInPerspective() throws Exception {
        int[] screen = Phone.screen();
        // wide near the camera, narrow far down the lane, the background beside it
        assertEquals(LANE, Phone.pixel(screen, 10, 360));
        assertEquals(LANE, Phone.pixel(screen, 120, 170));
        assertEquals(ArrayUtil.BACKGROUND, Phone.pixel(screen, 60, 170));
        assertEquals(ArrayUtil.BACKGROUND, Phone.pixel(screen, 120, 100));
    }

    @Test
    public void b_tapOnKeyFiveReachesTheCanvas() throws Exception {
        // Screen 25 with subState 5 is the aiming state the game must be in right after start,
        // before any tap.
        assertEquals(25, ArrayUtil.screen);
        assertEquals(5, ArrayUtil.subState);
        // subState 5 gives '5' on release at (70, 320, 100, 80): keyPressed(53) confirms the aim
        Phone.tap(120, 340);
        Phone.waitFor(() -> ArrayUtil.subState == 6);
        // subState 6 holds '5' over the screen while the pointer is down
        Phone.frames(2);
        // While the pointer is held, bit KEY_5 stays set in keysHeld, and releasing clears it;
        // only then does the throw go on to subState 8.
        Phone.display().pointerPressed(120, 200);
        Phone.waitFor(() -> (ArrayUtil.keysHeld & ArrayUtil.KEY_5) != 0);
        Phone.display().pointerReleased(120, 200);
        Phone.waitFor(() -> (ArrayUtil.keysHeld & ArrayUtil.KEY_5) == 0);
        Phone.waitFor(() -> ArrayUtil.subState == 8);
    }

    @Test
    public void c_throwSteeredIntoTheGutterLeavesAllTenStanding() throws Exception {
        // freshRack keeps throwing into the gutter until a new rack waits for its first ball, so
        // this test starts with all ten pins up.
        Phone.freshRack();
        Phone.throwBall(60);
        Phone.showResult();
        for (int i = 1; i <= 10; i++) {
            // State 1 is what every pin has on a new rack, as e checks, so no pin was touched.
            assertEquals(1, ArrayUtil.landers[i].state);
        }
        assertEquals(0, ArrayUtil.knocked);
        // Body 0 is the ball and bodies 1 to 10 are the pins.
        gutterX = ArrayUtil.landers[0].bodyPos.x;
        assertTrue(gutterX < -ArrayUtil.LANE_HALF);
    }

    @Test
    public void d_straightThrowLeavesPinsLyingAndFallen() throws Exception {
        // This is the second ball of the frame c began, with all ten still standing.
        Phone.nextBall();
        Phone.throwBall(0);
        Phone.showResult();
        int lying = 0;
        for (int i = 1; i <= 10; i++) {
            Lander pin = ArrayUtil.landers[i];
            // Each pin is untouched (1), lying (8 with fallen set) or in state 64, which f shows a
            // fallen pin has once the first ball's pins are taken away.
            assertTrue(pin.state == 1 || pin.state == 8 || pin.state == 64);
            if (pin.fallen && pin.state == 8) {
                lying++;
            }
        }
        assertTrue(ArrayUtil.knocked >= 5);
        assertTrue(lying > 0);
        assertTrue(ArrayUtil.landers[0].bodyPos.x > gutterX);
        int[] screen = Phone.screen();
        boolean fallenShown = false;
        for (int p : screen) {
            fallenShown |= (p & 0xffffff) == FALLEN_PIN;
        }
        assertTrue(fallenShown);
    }

    @Test
    public void e_diagramShowsThePinsAndTheLabelRisesAndGoes() throws Exception {
        // After the second ball of a frame comes a new rack
        Phone.nextBall();
        // c and d were the two balls of a frame, so the count wraps back to 0.
        assertEquals(0, ArrayUtil.ballInFrame);
        for (int i = 1; i <= 10; i++) {
            assertTrue(ArrayUtil.landers[i].state == 1 && !ArrayUtil.landers[i].fallen);
        }
        Phone.throwBall(0);
        Phone.showResult();
        assertTrue(Ship.buckets[0] != null);
        Phone.waitFor(() -> Ship.buckets[0] == null);
        int[] screen = Phone.screen();
        for (int i = 1; i <= 10; i++) {
            // deltas holds two values per pin, its row and its place in that row; a pin in row 3
            // at place 0 is sampled at DIAGRAM_X - 15 and DIAGRAM_Y - 27, places being 10 pixels
            // apart and each row shifted half a step.
            int row = ArrayUtil.deltas[2 * i - 2];
            int x = ArrayUtil.DIAGRAM_X + (2 * ArrayUtil.deltas[2 * i - 1] - row) * 5;
            int y = ArrayUtil.DIAGRAM_Y - row * 9;
            assertEquals(ArrayUtil.landers[i].fallen ? 0xff2222 : 0xffffff, Phone.pixel(screen, x, y));
        }
    }

    @Test
    public void f_throwStartsTheBallSoundUnlessMuted() throws Exception {
        assertTrue(Marker.isLoaded(18) && Marker.isLoaded(19) && Marker.isLoaded(20));
        // After the first ball the fallen pins are taken away and the standing ones stay
        Phone.nextBall();
        assertEquals(1, ArrayUtil.ballInFrame);
        for (int i = 1; i <= 10; i++) {
            // Only pins that fell are in state 64, while standing pins keep their state.
            assertEquals(ArrayUtil.landers[i].fallen, ArrayUtil.landers[i].state == 64);
        }
        SilentMixer.started = 0;
        Phone.throwBall(0);
        Phone.showResult();
        assertTrue(SilentMixer.started > 0);

        // The flag is cleared again before the assertion, so a failure here does not leave the
        // tests after it muted.
        ArrayUtil.soundMuted = true;
        Phone.nextBall();
        SilentMixer.started = 0;
        Phone.throwBall(0);
        Phone.showResult();
        ArrayUtil.soundMuted = false;
        assertEquals(0, SilentMixer.started);
    }

    @Test
    public void g_replayMovesTheBodiesAgainAndEndsAsTheThrowDid() throws Exception {
        Phone.freshRack();
        Phone.throwBall(0);
        int ballY = ArrayUtil.landers[0].bodyPos.y;
        Phone.frames(10);
        // Ten frames into the replay the game is still in subState 10 and the ball has moved, so
        // the replay really moves the bodies.
        assertTrue(ArrayUtil.subState == 10 && ArrayUtil.landers[0].bodyPos.y != ballY);
        Phone.waitFor(() -> ArrayUtil.subState == 0);
        assertEndsAsRecorded();
    }

    @Test
    public void h_fiveSkipsTheReplay() throws Exception {
        Phone.nextBall();
        Phone.throwBall(0);
        int frames = ArrayUtil.recorded;
        Phone.tap(120, 200);
        assertEquals(0, ArrayUtil.subState);
        // A replay left to run reaches about twice the recorded frame count, so a smaller tick
        // shows it was cut short.
        assertTrue(ArrayUtil.replayTick < 2 * frames - 2);
        assertEndsAsRecorded();
    }

    /** Every body stands where the last recorded frame of the throw left it. */
    static void assertEndsAsRecorded() {
        for (int i = 0; i < ArrayUtil.landers.length; i++) {
            // Records are laid out frame by frame and body by body; with 50 recorded frames, body
            // 3 is read from 49 * FRAME_RECORD + 3 * RECORD, with x, y, z at offsets 0 to 2 and
            // state at offset 10.
            int at = (ArrayUtil.recorded - 1) * ArrayUtil.FRAME_RECORD + i * ArrayUtil.RECORD;
            Lander body = ArrayUtil.landers[i];
            assertEquals(ArrayUtil.replay[at], body.bodyPos.x);
            assertEquals(ArrayUtil.replay[at + 1], body.bodyPos.y);
            assertEquals(ArrayUtil.replay[at + 2], body.bodyPos.z);
            assertEquals(ArrayUtil.replay[at + 10], body.state);
        }
    }

    @Test
    public void i_keysFourAndSixMoveTheBallAcrossTheLane() throws Exception {
        Phone.nextBall();
        Phone.frames(2);
        Phone.display().pointerPressed(180, 250);
        // The wait needs the exact value AIM_LIMIT, so holding key 6 must stop the ball there
        // rather than pass it.
        Phone.waitFor(() -> ArrayUtil.landers[0].bodyPos.x == ArrayUtil.AIM_LIMIT);
        Phone.display().pointerReleased(180, 250);
        Phone.display().pointerPressed(60, 250);
        Phone.waitFor(() -> ArrayUtil.landers[0].bodyPos.x == -ArrayUtil.AIM_LIMIT);
        Phone.display().pointerReleased(60, 250);
        // Moving the aim starts no throw.
        assertEquals(5, ArrayUtil.subState);
    }

    @Test
    public void j_sheetKeptUndecodedDrawsItsFramesFromThePixels() throws Exception {
        // Option 8 builds no images at load: each draw decodes the frame into the shared buffer
        ArrayUtil.openArchive("sheets");
        FrameSet sheet = new FrameSet();
        sheet.load(ArrayUtil.readResource(12), 0, -1, 8);
        Image image = Image.createImage(20, 20);
        sheet.drawGroup(image.getGraphics(), 0, 5, 5, 0, 0, 0);
        int[] rgb = new int[20 * 20];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        int drawn = 0;
        for (int p : rgb) {
            // A new mutable MIDP image starts white, so any pixel that is not white was drawn by
            // the sheet.
            drawn += (p & 0xffffff) != 0xffffff ? 1 : 0;
        }
        assertTrue(drawn > 0);
    }
}
