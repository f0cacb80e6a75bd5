import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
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
    private static Thread thread;
    private final GloftLBOW midlet;
    private final Display display;

    static int frameTime = 40;
    static Graphics graphics;
    static int screenWidth = 240;
    static int screenHeight = 400;
    static int BASE_ROW = 0;
    static int scale = 1;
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

    static Graphics sheetTarget;
    static Graphics textTarget;
    static FrameSet[] spriteTable = new FrameSet[17];
    static FrameSet[] fonts = new FrameSet[3];
    static int[][] effectParams = new int[12][3];
    static int stateFlags;
    static int drawPass;
    static boolean dirty;
    static int mode;
    static int subMode;

    // The 3-D scene: the renderer, the sprite sheets, the meshes (lane, pin, ball) and the camera
    static Rasterizer spriteRenderer;
    static FrameSet[] frameSets = new FrameSet[18];
    /** The sheets there are: 0 the textures (raw pixels kept), 12 the marker, 17 the diagram's pin icon. */
    private static final int[] SHEETS = {0, 12, 17};
    static Marker marker;
    static int markerColor;
    static int[] colorTable = {1};
    static int colorIndex;
    static int selectedIndex;
    static final int DIAGRAM_X = 205;
    static final int DIAGRAM_Y = 50;
    static final int LABEL_COLOUR = 0xffff00;
    static WorldMesh[] models = new WorldMesh[3];
    static Sprite ballSprite;
    private static final Matrix4 view = new Matrix4();
    private static final Matrix4 place = new Matrix4();
    static final int BACKGROUND = 0x101830;
    // Lane tiles: cm long, and drawn from this far ahead of the camera on
    static final int TILE_LENGTH = 30;
    static final int NEAREST_TILE = 110;
    static final int LANE_END = (int) (Track.baseY * 100L >> 16);
    static final int HEAD_PIN = (int) ((Track.baseY - Track.offsetY) * 100L >> 16);
    static int cameraEyeY = -150;

    // Projections of level objects and HUD points (2-D: level and HUD points are screen points)
    static int[][] cameraMatrix = new int[1][4];
    static int cameraX;
    static int cameraY;
    static int cameraZ;
    static int resultX;
    static int resultY;
    static int hudX;
    static int hudY;
    static int rangeStart = 0;
    static int rangeEnd = 1;
    static int valueMin = 0;
    static int valueMax = 1;
    static int outMin;
    static int outMax;
    static int mapMin;
    static int mapMax;
    private static final Random random = new Random();

    // The bodies: the ball (0) and ten pins (1-10), their display handles, the rack's places
    static Lander[] landers = new Lander[11];
    static Ship[] ships = new Ship[11];
    static Ship[] spriteStore = ships;
    /** Row and place in the row of pins 1-10. */
    static int[] deltas = {0, 0, 1, 0, 1, 1, 2, 0, 2, 1, 2, 2, 3, 0, 3, 1, 3, 2, 3, 3};
    private static final int[] bounds = new int[4];
    private static final int[] order = new int[11];
    private static final Matrix4 identity = new Matrix4();
    static int interpolate;
    static int syncValue;

    // The throw: aim across the lane, power from the time 5 is held, steering while it rolls
    static int stage;
    static int ballInFrame;
    static int aimX;
    static int power;
    static int knocked;
    static int pendingTurns;
    static int turnStepA = 1;
    static int turnStepB = 2;
    static final int AIM_STEP = 1310;
    static final int FULL_POWER = 25;
    static final int SPEED_MIN = 196608;
    static final int SPEED_MAX = 524288;
    static final int TURN = 64;
    static final int STEPS_PER_FRAME = 2;

    // The contact step, 16.16 metres, kilograms and seconds
    static final int DT = 1048;
    static final int BALL_MASS = 7 << 16;
    static final int PIN_MASS = 98304;
    static final int GRAVITY = 642908;
    static final int LANE_HALF = 35782;
    static final int GUTTER = 7700;
    /** How far from the middle of the lane the ball can be placed. */
    static final int AIM_LIMIT = LANE_HALF - 7340;
    /** What recordContact logs for a contact with the lane: the bodies are 0-10. */
    static final int LANE = 11;
    static final int FLOOR_BOUNCE = 13107;
    static final int BALL_BOUNCE = 19661;
    static final int PIN_BOUNCE = 19661;
    static final int FRICTION = 39322;
    static final int REST_SPEED = 32768;
    /** A body this close to the lane (1 mm) rests on it. */
    static final int TOUCHING = 66;
    /** States of a body that moves: woken (2), moving (4), free (16), 32. */
    static final int MOVING = 0x36;
    private static final Vector3 point = new Vector3();
    private static final Vector3 normal = new Vector3();
    private static final Vector3 armA = new Vector3();
    private static final Vector3 armB = new Vector3();
    private static final Vector3 relative = new Vector3();
    private static final Vector3 scratch = new Vector3();
    private static final Vector3 spin = new Vector3();

    // The record of a throw for its replay: per frame, Lander.saveState of every body
    static final int RECORD = 11;
    static final int FRAME_RECORD = 11 * RECORD;
    static final int REPLAY_FRAMES = 750;
    static int[] replay = new int[REPLAY_FRAMES * FRAME_RECORD];
    static int recorded;
    static int replayTick;

    // Sound: the ball rolling (18-20), on channel 0
    private static final int[] SOUNDS = {18, 19, 20};
    static int soundVolume = 100;
    static boolean soundMuted;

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
        load();
        setFullScreenMode(true);
        display.setCurrent(this);
    }

    final void init() {
        MenuScreen.getInstance(this);
        resume();
    }

    /** Loads the sounds, sheets and meshes from the archives and sets up the ball and the rack. */
    private static void load() {
        Marker.init(1);
        for (int i = 0; i < SOUNDS.length; i++) {
            try {
                Marker.loadSound("sounds", SOUNDS[i], true);
            } catch (Exception e) {
                // No player for it here (no sound device): Marker keeps the bytes and tries again on play
                ErrorRecorder.record(e, "ArrayUtil.load");
            }
        }
        spriteRenderer = new Rasterizer();
        try {
            openArchive("sheets");
            for (int k = 0; k < SHEETS.length; k++) {
                int i = SHEETS[k];
                frameSets[i] = new FrameSet();
                frameSets[i].load(readResource(i), 0, -1, i == 0 ? 4 : 0);
            }
            openArchive("models");
            for (int i = 0; i < models.length; i++) {
                models[i] = new WorldMesh(0);
                models[i].load(readResource(i), new Renderer(frameSets[0], 0, i == 1 ? 2 : 1));
            }
        } catch (IOException e) {
            ErrorRecorder.record(e, "ArrayUtil.load");
        }
        // Texture palettes: lane; pin standing, pin down; ball
        models[0].renderer.loadFrame(frameSets[0], 0, 0);
        models[1].renderer.loadFrame(frameSets[0], 1, 0);
        models[1].renderer.loadFrame(frameSets[0], 2, 1);
        models[2].renderer.loadFrame(frameSets[0], 3, 0);
        ballSprite = new Sprite(frameSets[0], 0, 4);
        ballSprite.setFrame(3);
        identity.reset();
        marker = new Marker();
        marker.setSource(frameSets[12]);

        Matrix4 inertia = new Matrix4();
        Matrix4 inverseInertia = new Matrix4();
        for (int i = 0; i < landers.length; i++) {
            Lander body = new Lander(i == 0 ? 0 : 1);
            if (i > 0) {
                body.setup(PIN_MASS, 0, inertia, inverseInertia);
            }
            body.setMass(i == 0 ? BALL_MASS : PIN_MASS);
            body.init(i);
            body.setSprites(new WorldMesh[] {models[i == 0 ? 2 : 1]});
            body.placeAtStart();
            landers[i] = body;
            if (i > 0) {
                // The pin's place on the diagram: rows of 1-2-3-4 up from the head pin
                int row = deltas[2 * i - 2];
                body.setDiagramX(DIAGRAM_X + (2 * deltas[2 * i - 1] - row) * 5 << 16);
                body.setDiagramY(DIAGRAM_Y - row * 9 << 16);
            }
        }
    }

    final void resume() {
        display.setCurrent(this);
        Marker.resume();
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    static void pause() {
        thread = null;
        Marker.stopSound(0);
    }

    public final void run() {
        MenuScreen menu = MenuScreen.getInstance(this);
        while (state != -1 && thread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            menu.update();
            play();
            Ship.updateAll();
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
    static void clearHeldKeys() {
        keysHeld = 0;
    }

    static final int KEY_4 = 1 << 4;
    static final int KEY_5 = 1 << 5;
    static final int KEY_6 = 1 << 6;

    private static int keyBit(int keyCode) {
        switch (keyCode) {
            case KEY_POUND:
                return 1 << 10;
            case KEY_STAR:
                return 1 << 11;
            case -6:
                return 1 << 12;
            case -7:
                return 1 << 13;
            default:
                return keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 ? 1 << keyCode - KEY_NUM0 : 0;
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
        MenuScreen.getInstance(this).pressAt(y, DEFAULT_WIDTH - x);
    }

    protected final void pointerReleased(int x, int y) {
        MenuScreen.getInstance(this).releaseAt(y, DEFAULT_WIDTH - x);
    }

    protected final void pointerDragged(int x, int y) {
        MenuScreen.getInstance(this).dragAt(y, DEFAULT_WIDTH - x);
    }

    /** One frame of the throw on the keys that the touch layer or the keypad gave since the last frame. */
    private static void play() {
        int hit = keysHit;
        keysHit = 0;
        Lander ball = landers[0];
        switch (subState) {
            case 5:
                // Aim: 4 and 6 move the ball across the lane, 5 confirms
                if ((keysHeld & KEY_4) != 0) {
                    aimX = Math.max(aimX - AIM_STEP, -AIM_LIMIT);
                }
                if ((keysHeld & KEY_6) != 0) {
                    aimX = Math.min(aimX + AIM_STEP, AIM_LIMIT);
                }
                ball.bodyPos.x = aimX;
                if ((hit & KEY_5) != 0) {
                    power = 0;
                    subState = 6;
                }
                break;
            case 6:
                // Power: the longer 5 is held, the faster the ball leaves on its release
                if ((keysHeld & KEY_5) != 0) {
                    power = Math.min(power + 1, FULL_POWER);
                } else if (power > 0) {
                    ball.velocity.y = SPEED_MIN + (SPEED_MAX - SPEED_MIN) * power / FULL_POWER;
                    subState = 8;
                }
                break;
            case 8:
                // Rolling: 4 and 6 held steer the ball, until it has left and every pin rests
                if ((keysHeld & KEY_4) != 0) {
                    pendingTurns = -TURN;
                }
                if ((keysHeld & KEY_6) != 0) {
                    pendingTurns = TURN;
                }
                for (int i = 0; i < STEPS_PER_FRAME; i++) {
                    stepBodies();
                }
                ball.setPosition(ball.bodyPos.x, ball.bodyPos.y, ball.bodyPos.z);
                // Every body's state goes into the record of the throw, a frame at a time; once the
                // record is full its last frame follows the throw, so that it ends as the throw did
                int at = Math.min(recorded, REPLAY_FRAMES - 1) * FRAME_RECORD;
                recorded = at / FRAME_RECORD + 1;
                for (int i = 0; i < landers.length; i++) {
                    at = landers[i].saveState(replay, at);
                }
                if (ball.state == 64 && atRest()) {
                    replayTick = 0;
                    interpolate = 1;
                    subState = 10;
                }
                break;
            case 10:
                // Replay at half speed: each recorded frame, then the blend of it and the next; 5 skips
                if ((hit & KEY_5) != 0 || replayTick >= 2 * recorded - 2) {
                    showResult();
                    break;
                }
                for (int i = 0; i < landers.length; i++) {
                    int from = replayTick / 2 * FRAME_RECORD + i * RECORD;
                    landers[i].loadState(replay, from, 0, (replayTick & 1) != 0 ? from + FRAME_RECORD : 0);
                }
                followBall();
                replayTick++;
                break;
            case 0:
                // Result: 5 goes on to the next ball
                if ((hit & KEY_5) != 0) {
                    nextBall();
                }
                break;
        }
    }

    /** The bodies as the throw left them (its last recorded frame), the pins down, the label. */
    private static void showResult() {
        interpolate = 0;
        for (int i = 0, at = (recorded - 1) * FRAME_RECORD; i < landers.length; i++) {
            at = landers[i].loadState(replay, at, 0, 0);
        }
        followBall();
        countFallen();
        Ship.createText(LABEL_COLOUR, 0, 120, 150, 0, -40, 0, 0, String.valueOf(knocked));
        subState = 0;
    }

    private static boolean atRest() {
        for (int i = 1; i < landers.length; i++) {
            if ((landers[i].state & MOVING) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Marks the pins that this ball knocked down; knocked counts them. */
    private static void countFallen() {
        knocked = 0;
        for (int i = 1; i < landers.length; i++) {
            Lander pin = landers[i];
            if (!pin.fallen && !pin.isStanding()) {
                pin.fallen = true;
                knocked++;
            }
        }
    }

    /** Fallen pins are taken away after the first ball; a new rack comes after the second or a strike. */
    private static void nextBall() {
        boolean strike = true;
        for (int i = 1; i < landers.length; i++) {
            strike &= landers[i].fallen;
        }
        if (ballInFrame == 0 && !strike) {
            ballInFrame = 1;
            for (int i = 1; i < landers.length; i++) {
                if (landers[i].fallen) {
                    landers[i].state = 64;
                }
            }
        } else {
            ballInFrame = 0;
            stage++;
            for (int i = 1; i < landers.length; i++) {
                landers[i].fallen = false;
                landers[i].placeAtStart();
            }
        }
        aimX = 0;
        pendingTurns = 0;
        recorded = 0;
        landers[0].placeAtStart();
        followBall();
        subState = 5;
    }

    /** Points the camera at the ball where it was put: the ball tells of its moves only once drawn. */
    private static void followBall() {
        updateLocation(0, (int) (landers[0].bodyPos.y * 100L >> 16), 0);
    }

    /**
     * One step of the bodies in motion: gravity, contacts with the lane and with each other, then each
     * body's own update. A contact wakes a resting pin through recordContact.
     */
    private static void stepBodies() {
        for (int i = 0; i < landers.length; i++) {
            Lander body = landers[i];
            if ((body.state & MOVING) != 0) {
                body.force.z -= (int) ((long) body.mass * GRAVITY >> 16);
                body.updateMatrices();
                touchLane(body);
            }
        }
        for (int i = 0; i < landers.length; i++) {
            for (int j = i + 1; j < landers.length; j++) {
                if (((landers[i].state | landers[j].state) & MOVING) != 0 && ((landers[i].state | landers[j].state) & 64) == 0) {
                    touchBodies(i, j);
                }
            }
        }
        for (int i = 0; i < landers.length; i++) {
            if ((landers[i].state & MOVING) != 0) {
                landers[i].update();
            }
        }
    }

    private static void touchLane(Lander body) {
        if (body.type == 0 && Math.abs(body.bodyPos.x) >= LANE_HALF && body.bodyPos.y <= Track.baseY) {
            // The gutter holds the ball to its middle
            body.bodyPos.x = body.bodyPos.x > 0 ? LANE_HALF + GUTTER : -LANE_HALF - GUTTER;
            body.velocity.x = 0;
        }
        int lift = 0;
        for (int k = 0; k < body.bodies.length; k++) {
            Vector3 centre = body.bodies[k];
            int depth = body.radii[k] - centre.z;
            if (centre.y <= Track.baseY && depth > -TOUCHING) {
                point.set(centre.x, centre.y, 0);
                lift = Math.max(lift, depth);
                touch(body, null, FLOOR_BOUNCE);
                body.recordContact(LANE, true);
            }
        }
        if ((body.state & 7) != 0 && body.baseRim != null) {
            for (int k = 0; k < body.baseRim.length; k++) {
                Vector3 base = body.baseRim[k];
                if (base.y <= Track.baseY && base.z < TOUCHING) {
                    point.copy(base);
                    lift = Math.max(lift, -base.z);
                    touch(body, null, FLOOR_BOUNCE);
                    body.recordContact(LANE, true);
                }
            }
        }
        body.bodyPos.z += lift;
    }

    private static void touchBodies(int first, int second) {
        Lander a = landers[first];
        Lander b = landers[second];
        for (int i = 0; i < a.bodies.length; i++) {
            for (int j = 0; j < b.bodies.length; j++) {
                normal.setDifference(a.bodies[i], b.bodies[j]);
                int reach = a.radii[i] + b.radii[j];
                long distanceSquared = normal.lengthSquared();
                if (distanceSquared < (long) reach * reach >> 16 && distanceSquared > 0) {
                    int distance = normal.length();
                    normal.scale((int) ((1L << 32) / distance));
                    point.copy(b.bodies[j]);
                    point.addScaled(normal, b.radii[j]);
                    touch(a, b, a.type == 0 ? BALL_BOUNCE : PIN_BOUNCE);
                    int moveA = (int) ((long) (reach - distance) * a.inverseMass / (a.inverseMass + b.inverseMass));
                    a.bodyPos.addScaled(normal, moveA);
                    b.bodyPos.addScaled(normal, moveA - (reach - distance));
                    a.recordContact(second, true);
                    b.recordContact(first, true);
                }
            }
        }
    }

    /**
     * A contact at point: the bodies are pushed apart along normal (from b to a; up for the lane) by
     * an impulse on velocity and angularVelocity, through each body's inverseMass and
     * worldInverseInertia, with friction across it.
     */
    private static void touch(Lander a, Lander b, int bounce) {
        if (b == null) {
            normal.set(0, 0, 65536);
        }
        armA.setDifference(point, a.bodyPos);
        pointVelocity(a, armA, relative);
        long share = a.inverseMass + turning(a, armA, normal);
        if (b != null) {
            armB.setDifference(point, b.bodyPos);
            pointVelocity(b, armB, scratch);
            relative.subtract(scratch);
            share += b.inverseMass + turning(b, armB, normal);
        }
        int along = relative.dot(normal);
        if (along < 0) {
            // Slow contacts rest rather than bounce
            int impulse = (int) ((65536L + (along < -REST_SPEED ? bounce : 0)) * -along / share);
            push(a, armA, normal, impulse);
            if (b != null) {
                push(b, armB, normal, -impulse);
            }
            // Friction: against the sliding of the two surfaces, at most FRICTION times the push
            relative.addScaled(normal, -along);
            int slide = relative.length();
            if (slide > 0) {
                relative.scale((int) (-(1L << 32) / slide));
                long slideShare = a.inverseMass + turning(a, armA, relative) + (b != null ? b.inverseMass + turning(b, armB, relative) : 0);
                int friction = (int) Math.min((long) impulse * FRICTION >> 16, ((long) slide << 16) / slideShare);
                push(a, armA, relative, friction);
                if (b != null) {
                    push(b, armB, relative, -friction);
                }
            }
        }
    }

    /** Velocity of the point of body at arm from its centre at the end of this step, gravity included. */
    private static void pointVelocity(Lander body, Vector3 arm, Vector3 out) {
        body.computeVectors();
        out.setCross(body.angularVelocity, arm);
        out.addScaled(body.outPos, DT);
    }

    /** How much an impulse along direction at arm goes into turning the body rather than moving it. */
    private static long turning(Lander body, Vector3 arm, Vector3 direction) {
        scratch.setCross(arm, direction);
        spin.multiplyMatrix(body.worldInverseInertia, scratch);
        scratch.setCross(spin, arm);
        return scratch.dot(direction);
    }

    private static void push(Lander body, Vector3 arm, Vector3 direction, int impulse) {
        body.velocity.addScaled(direction, (int) ((long) impulse * body.inverseMass >> 16));
        scratch.setCross(arm, direction);
        scratch.scale(impulse);
        spin.multiplyMatrix(body.worldInverseInertia, scratch);
        body.angularVelocity.add(spin);
    }

    /** Looks down the lane from cameraEyeY (cm), 90 cm above it and pitched 10 degrees down. */
    private static void lookDownLane() {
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
        sheetTarget = g;
        textTarget = g;
        clipTarget = g;
        Rasterizer.fillRect(BACKGROUND, 0, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
        lookDownLane();
        for (int y = 0; y < LANE_END; y += TILE_LENGTH) {
            if (y >= cameraEyeY + NEAREST_TILE) {
                place.setTranslation(0, y << 16, 0);
                WorldMesh.setViewMatrix(place);
                models[0].render(2);
            }
        }
        // The bodies far to near: the mirrored pass, then those past the pit's edge, then the others
        for (int i = 0; i < landers.length; i++) {
            int j = i;
            for (; j > 0 && landers[order[j - 1]].bodyPos.y < landers[i].bodyPos.y; j--) {
                order[j] = order[j - 1];
            }
            order[j] = i;
            WorldMesh.setViewMatrix(identity);
            landers[i].apply(bounds);
        }
        for (int i = 0; i < landers.length; i++) {
            landers[order[i]].drawBody(true);
        }
        for (drawPass = 1; drawPass >= 0; drawPass--) {
            for (int i = 0; i < landers.length; i++) {
                landers[order[i]].drawBody(false);
            }
        }
        spriteRenderer.paint(g, DEFAULT_WIDTH, DEFAULT_HEIGHT, false);
        // The pin diagram, its markers and the scene's objects and labels
        for (int i = 1; i < landers.length; i++) {
            landers[i].drawSprites();
            landers[i].draw();
        }
        Ship.paintAll();
    }

    /** Where the ball is, in whole cm, each time it moves: the camera follows it down to the pins. */
    static void updateLocation(int x, int y, int z) {
        cameraEyeY = Math.max(-150, Math.min(y - 250, HEAD_PIN - 200));
    }

    static void setEffect(int id) {
        playEffect(id, soundVolume, false);
    }

    static void playEffect(int id, int volume, boolean loop) {
        Marker.playEffect(0, id, volume, 0, 0);
    }

    static void activateEffect(int index, boolean on) {
        stateFlags |= 1 << index;
    }

    /** A level position on the screen: levels are laid out in screen coordinates. */
    static void placeCamera(int x, int y, int z, int mode) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }

    static void trackPosition(int x, int y, int z) {
        resultX = x;
        resultY = y;
    }

    /** A HUD point on the screen. */
    static void setHudPoint(int x, int y, int z) {
        hudX = x;
        hudY = y;
    }

    /** Whole units to 16.16, and back. */
    static int toFixed(int value) {
        return value << 16;
    }

    static int fromFixed(int value) {
        return value >> 16;
    }

    /** value clamped to low..high, counted from low. */
    static int mapValue(int value, int low, int high) {
        return Math.max(low, Math.min(value, high)) - low;
    }

    static int randomIndex(int low, int high) {
        return low + random.nextInt(high - low);
    }

    /** The game's data constants: it has no table, so each is 0. */
    static int lookup(int id) {
        return 0;
    }

    /** acc becomes the rectangle {left, top, right, bottom} that holds acc and r. */
    static void mergeBounds(int[] acc, int[] r) {
        acc[0] = Math.min(acc[0], r[0]);
        acc[1] = Math.min(acc[1], r[1]);
        acc[2] = Math.max(acc[2], r[2]);
        acc[3] = Math.max(acc[3], r[3]);
    }

    /** The steering angle of pendingTurns turns. */
    static int computeTurn(int turns, int stepA, int stepB) {
        return turns * stepA / stepB;
    }

    /** An angle in angleScale units in degrees, 16.16. */
    static int toDegrees(int angle) {
        return (int) (((long) angle * 360 << 16) / angleScale);
    }

    /** Draws text in the colour given, centred across the box at its top. */
    static void drawText(String text, int x, int y, int width, int height, int a, int b, int colour, int c, boolean d) {
        graphics.setColor(colour);
        graphics.drawString(text, x + width / 2, y, Graphics.TOP | Graphics.HCENTER);
    }

    static String getString(int id) {
        return "";
    }

    static int sqrt(long n) {
        return (int) Math.sqrt(n);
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
