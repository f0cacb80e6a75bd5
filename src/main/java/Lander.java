/**
 * Simulates and draws one rigid body in 16.16 fixed point (65536 is 1.0): type 0 is a single
 * sphere, and type 1 is five spheres spaced along a tilting axis with an eight-point base ring.
 * update applies force to velocity and then to position, advances the orientation from angular
 * velocity, damps motion, and moves the single-bit state (1, 2, 4, 8, 16, 64) that recordContact
 * also drives. Statics such as ballInPit, up, axis, minDist, maxDist and baseRimOffsets are shared
 * by every instance and built once by initStatics. Call init before the HUD methods, setSprites
 * before apply, and apply before drawBody, because apply fills vals and mainMatrix for drawBody.
 * saveState and loadState move an 11-int record, and writeBuffer and readBuffer move a 4-int HUD
 * record.
 */
public final class Lander {
    /**
     * Set by setPosition as 100 times the argument and zeroed by reset; drawBody compares it with
     * lastPos to decide when to report a new location.
     */
    private int posX;
    private int posY;
    private int posZ;
    private int lastPosX;
    private int lastPosY;
    private int lastPosZ;
    /**
     * Single-bit state: placeAtStart gives 1 (type 1) or 16 (type 0), a first contact gives 2 and
     * then 4, rest gives 8, and dropping below a z limit gives 64; masks such as 0x7 test several
     * states at once.
     */
    int state;
    /**
     * Copied from state by loadState before the new value is read, and made equal to it when
     * ArrayUtil.interpolate is 0.
     */
    int prevState;
    private Matrix4 rotA;
    private Matrix4 rotB;
    int mass;
    /**
     * Reciprocal of mass in 16.16, computed by setMass or passed in through setup.
     */
    int inverseMass;
    private Matrix4 inertia;
    private Matrix4 inverseInertia;
    /**
     * Rotation times inverseInertia times the transposed rotation, rebuilt by updateMatrices.
     */
    Matrix4 worldInverseInertia;
    Vector3 bodyPos;
    private Vector3 targetPos;
    private Matrix4 rotation;
    /**
     * Four-component x, y, z, w orientation that update integrates and normalizes;
     * inverseOrientation holds its conjugate for turning body-space vectors into the axis and rim.
     */
    private Frustum orientation;
    private Frustum inverseOrientation;
    private Frustum orientationRate;
    Vector3 velocity;
    Vector3 angularVelocity;
    Vector3 force;
    Vector3 outPos;
    Vector3 outVel;
    /**
     * Shared by all instances: set when the type 0 body falls below z -10492 and cleared when a
     * type 0 body is placed; while set, any body with more than one hit in a step is damped.
     */
    private static boolean ballInPit;
    int frameCount;
    int totalMass;
    /**
     * Collision sphere centres; for type 0 the single entry is bodyPos itself, so it moves with
     * the body without copying.
     */
    Vector3[] bodies;
    int[] radii;
    Vector3[] baseRim;
    private int stepsLeft;
    private int timer;
    /**
     * Absolute dot of the tilted axis with up, from the previous and current updateAxis calls;
     * update detects an upward crossing of maxDist by comparing the two.
     */
    private int prevDist;
    private int curDist;
    private static int minDist;
    private static int maxDist;
    private static Vector3 up;
    private static Vector3 axis;
    private static Vector3[] baseRimOffsets;
    /**
     * Signed distances along the axis from bodyPos to each type 1 sphere centre, scaled by the
     * axis in updateBodies.
     */
    private static int[] offsets = {
        -6685, -1901, 4260, 8454, 13042
    };
    /**
     * Sphere radii, matched by index to offsets.
     */
    private static int[] pinRadii = {
        3145, 3932, 2293, 1769, 1966
    };
    /**
     * Ids from recordContact for the current step; contactCount restarts at 0 after each update,
     * so a step may record at most 40 contacts.
     */
    byte[] contacts;
    int contactCount;
    /**
     * hits counts contacts flagged true in this step; countdown is the number of such steps to
     * wait before damping while ballInPit is set.
     */
    private int hits;
    private int countdown;
    private WorldMesh sprite;
    private WorldMesh[] sprites;
    /**
     * Screen bounds filled by computeBounds in apply; drawBody reads altVals instead on the
     * mirrored pass, and pendingVals exists only for type 0.
     */
    private int[] vals;
    private int[] altVals;
    private int[] pendingVals;
    /**
     * Latest classifyRect result, shared by all instances and passed to render.
     */
    private static int lastTestResult;
    private Matrix4 altMatrix;
    private Matrix4 mainMatrix;
    static int frameTick;
    private Ship ship;
    boolean fallen;
    /**
     * HUD point: values[0] and values[1] are fixed-point coordinates and values[2] is passed
     * unchanged to setHudPoint; init starts values[1] at -5000.
     */
    int[] values;
    private int[] counters;
    private int index;
    /**
     * Bits 8 to 15 hold the mode read by getMode; setMode may set bits 4 to 7 to 2.
     */
    private int flags;
    int[] speeds;
    int type;

    static {
        int[] unused = new int[] {
            -10110073, -5741650, -54404, -16735046, -15616
        };
        frameTick = 8;
    }

    final void setPosition(final int x, final int y, final int z) {
        posX = x * 100;
        posY = y * 100;
        posZ = z * 100;
    }

    private void reset() {
        posX = 0;
        posY = 0;
        posZ = 0;
        lastPosX = 0;
        lastPosY = 0;
        lastPosZ = 0;
    }

    /**
     * Allocates the vectors before clearState resets them, and calls initStatics last because type
     * 0 aliases bodies[0] to bodyPos. Only type 0 allocates pendingVals and the inertia matrices,
     * so a type 1 body needs setup before setMass.
     */
    public Lander(final int type) {
        sprite = null;
        this.type = type;
        vals = new int[4];
        altVals = new int[4];
        altMatrix = new Matrix4();
        mainMatrix = new Matrix4();
        if (this.type == 0) {
            pendingVals = new int[4];
        }
        mass = 0;
        inverseMass = 0;
        if (this.type == 0) {
            inertia = new Matrix4();
            inverseInertia = new Matrix4();
        }
        worldInverseInertia = new Matrix4();
        if (rotA == null) {
            rotA = new Matrix4();
            rotB = new Matrix4();
        }
        bodyPos = new Vector3();
        targetPos = new Vector3();
        rotation = new Matrix4();
        orientation = new Frustum();
        inverseOrientation = new Frustum();
        orientationRate = new Frustum();
        velocity = new Vector3();
        angularVelocity = new Vector3();
        force = new Vector3();
        outPos = new Vector3();
        outVel = new Vector3();
        contacts = new byte[40];
        clearState();
        initStatics();
    }

    /**
     * Registers a new Ship in ArrayUtil.ships at this index and allocates the HUD arrays; draw,
     * drawSprites, setMode, the speed accessors and resetValues all need this call first.
     */
    final void init(final int index) {
        this.index = index;
        ship = new Ship(7, null);
        ArrayUtil.ships[index] = ship;
        ship.typeIndex = index;
        counters = new int[2];
        values = new int[3];
        flags = 0;
        speeds = new int[3];
        fallen = false;
        values[1] = -5000;
    }

    /**
     * Rebuilds rotation from the identity orientation, so the matrix and the orientation agree
     * before the first update.
     */
    private void clearState() {
        bodyPos.reset();
        orientation.identity();
        rotation.reset();
        rotation.setRotation(orientation);
        velocity.reset();
        angularVelocity.reset();
        force.reset();
        contactCount = 0;
        hits = 0;
        countdown = 10;
    }

    /**
     * Type 0 starts at z 7340 in state 16. Type 1 reads a row and a place from deltas at (index -
     * 1) * 2, so index must be at least 1. For example, row 2 and place 1 give x = -18310 + 18310
     * = 0. targetPos keeps this home position for isKnockedOver. updateAxis runs before
     * updateBodies so the spheres start at their placed positions.
     */
    final void placeAtStart() {
        state = 1;
        clearState();
        if (type == 0) {
            bodyPos.z = 7340;
            state = 16;
            ballInPit = false;
        }
        if (type == 1) {
            // Subtraction binds tighter than the shift, so index 3 reads entries 4 and 5.
            final int row = ArrayUtil.deltas[(index - 1 << 1)];
            final int place = ArrayUtil.deltas[(index - 1 << 1) + 1];
            bodyPos.x = -(18310 * row) / 2 + 18310 * place;
            bodyPos.y = Track.baseY - Track.offsetY + Track.fourThirdsRowSpacing * 3 / 4 * row;
            bodyPos.z = 9830;
            targetPos.copy(bodyPos);
        }
        updateAxis();
        updateBodies();
    }

    /**
     * Stores the given matrix references, so later changes to them affect this body.
     */
    final void setup(final int mass, final int inverseMass, final Matrix4 inertia, final Matrix4 inverseInertia) {
        this.mass = mass;
        this.inverseMass = inverseMass;
        this.inertia = inertia;
        this.inverseInertia = inverseInertia;
    }

    final void setMass(final int mass) {
        this.mass = mass;
        // 2^48 / mass >> 16 equals 2^32 / mass, the 16.16 reciprocal; for example, mass 65536
        // gives 65536. A mass of 0 throws ArithmeticException.
        inverseMass = (int) ((1L << 48) / this.mass >> 16);
        // Builds the solid-sphere inertia 2/5 * m * r * r with r = 7340, one multiply at a time
        // with a shift after each to stay in range.
        final int doubled = (int) (2 * this.mass * 7340L >> 16);
        final int scaled = (int) (doubled * 7340L >> 16);
        final int scale = scaled / 5;
        inertia.reset();
        inertia.m00 = scale;
        inertia.m11 = scale;
        inertia.m22 = scale;
        // The fourth diagonal entry is zeroed so the matrices act only on the three axes.
        inertia.m33 = 0;
        inverseInertia.reset();
        final int inverse = (int) ((1L << 48) / scale >> 16);
        inverseInertia.m00 = inverse;
        inverseInertia.m11 = inverse;
        inverseInertia.m22 = inverse;
        inverseInertia.m33 = 0;
    }

    /**
     * Scales force by DT, adds it to velocity through inverseMass, and only then moves the
     * position by the new velocity. force is cleared so each step starts fresh for the next force
     * accumulation.
     */
    final void update() {
        force.scale(ArrayUtil.DT);
        velocity.addScaled(force, inverseMass);
        force.reset();
        bodyPos.addScaled(velocity, ArrayUtil.DT);
        if (ballInPit && hits > 1) {
            if (countdown <= 0) {
                // Scaling by 64225 / 65536 removes about 2% of the linear and angular speed each
                // step.
                velocity.scale(64225);
                angularVelocity.scale(64225);
            }
            else {
                --countdown;
            }
        }
        // Adds DT times the orientation rate to each component; the additive step changes the
        // length, so normalize restores it.
        orientationRate.multiplyBy(orientation, angularVelocity);
        orientation.x += (int)((long) ArrayUtil.DT * orientationRate.x >> 16);
        orientation.y += (int)((long) ArrayUtil.DT * orientationRate.y >> 16);
        orientation.z += (int)((long) ArrayUtil.DT * orientationRate.z >> 16);
        orientation.w += (int)((long) ArrayUtil.DT * orientationRate.w >> 16);
        orientation.normalize();
        rotation.reset();
        rotation.setRotation(orientation);
        if (type == 0) {
            if (bodyPos.z <= -10492) {
                state = 64;
                ballInPit = true;
            }
            else if (ArrayUtil.pendingTurns != 0 && !ballInPit && state == 16) {
                final int turn = ArrayUtil.computeTurn(ArrayUtil.pendingTurns, ArrayUtil.turnStepA, ArrayUtil.turnStepB);
                velocity.x += ArrayUtil.toDegrees(turn) / 100;
                if (ArrayUtil.pendingTurns > 0) {
                    ArrayUtil.pendingTurns -= ScreenConstants.turnRate;
                    if (ArrayUtil.pendingTurns < 0) {
                        ArrayUtil.pendingTurns = 0;
                    }
                }
                else {
                    ArrayUtil.pendingTurns += ScreenConstants.turnRate;
                    if (ArrayUtil.pendingTurns > 0) {
                        ArrayUtil.pendingTurns = 0;
                    }
                }
            }
        }
        else {
            // Refreshes the shared axis and curDist before the tilt tests below use them.
            updateAxis();
            if (bodyPos.z <= -18225) {
                state = 64;
            }
            else {
                // A squared spin above 78643200 damps all three components; otherwise each
                // component beyond ±3276800 is damped on its own.
                final long lengthSquared = angularVelocity.lengthSquared();
                if (lengthSquared < -78643200L) {
                    angularVelocity.scale(64225);
                }
                else if (lengthSquared > 78643200L) {
                    angularVelocity.scale(64225);
                }
                else {
                    if (angularVelocity.x < -3276800) {
                        angularVelocity.x = (int)(angularVelocity.x * 64225L >> 16);
                    }
                    else if (angularVelocity.x > 3276800) {
                        angularVelocity.x = (int)(angularVelocity.x * 64225L >> 16);
                    }
                    if (angularVelocity.y < -3276800) {
                        angularVelocity.y = (int)(angularVelocity.y * 64225L >> 16);
                    }
                    else if (angularVelocity.y > 3276800) {
                        angularVelocity.y = (int)(angularVelocity.y * 64225L >> 16);
                    }
                    if (angularVelocity.z < -3276800) {
                        angularVelocity.z = (int)(angularVelocity.z * 64225L >> 16);
                    }
                    else if (angularVelocity.z > 3276800) {
                        angularVelocity.z = (int)(angularVelocity.z * 64225L >> 16);
                    }
                }
                // In states 2 and 4, z spin is damped. The stepsLeft decrement runs only on a step
                // where curDist rises through maxDist, so with stepsLeft at 3 the third such
                // crossing settles the body into state 8.
                if ((state & 0x6) != 0x0) {
                    angularVelocity.z = (int)(angularVelocity.z * 64225L >> 16);
                    if (maxDist > prevDist && maxDist <= curDist && --stepsLeft <= 0) {
                        state = 8;
                        velocity.reset();
                        angularVelocity.reset();
                    }
                }
                else {
                    // A body that touched something this step and has nearly stopped (squared
                    // speed below 655, squared spin below 6553) settles into state 8 with all
                    // motion zeroed.
                    if (contactCount > 0) {
                        if (velocity.lengthSquared() < 655L) {
                            if (angularVelocity.lengthSquared() < 6553L) {
                                state = 8;
                                velocity.reset();
                                angularVelocity.reset();
                            }
                        }
                    }
                }
            }
        }
        // Sphere positions follow the new pose, then the contact count and hits are cleared for
        // the next step's collisions.
        updateBodies();
        contactCount = 0;
        hits = 0;
        // State 2 lasts one update: it becomes 4 here and is tested as state 4 in the same call.
        if (state == 2) {
            state = 4;
        }
        // State 4 ends in 16 once the body is knocked over or the 30-step timer from recordContact
        // runs out.
        if (state == 4) {
            if (isKnockedOver()) {
                state = 16;
            }
            else {
                --timer;
                if (timer <= 0) {
                    state = 16;
                }
            }
        }
    }

    /**
     * True when the body has risen 3276 above its home z, moved 3276 or more from home in x or y
     * (the boundary counts), or tilted so that curDist falls below minDist.
     */
    private boolean isKnockedOver() {
        if (bodyPos.z >= 3276 + targetPos.z) {
            return true;
        }
        if (bodyPos.y <= -3276 + targetPos.y || bodyPos.y >= 3276 + targetPos.y) {
            return true;
        }
        if (bodyPos.x <= -3276 + targetPos.x || bodyPos.x >= 3276 + targetPos.x) {
            return true;
        }
        if (curDist >= minDist) {
            return false;
        }
        return true;
    }

    /**
     * True in states 1, 2 and 4, and in state 8 while isKnockedOver is false; false in 16, 64 and
     * any other value.
     */
    final boolean isStanding() {
        if ((state & 0x7) != 0x0) {
            return true;
        }
        if (state == 8) {
            if (!isKnockedOver()) {
                return true;
            }
        }
        return false;
    }

    private void initStatics() {
        // Runs once for the whole program: minDist and maxDist are sines of 10 and 5 degrees, and
        // the rim has eight points spaced angleScale / 8 apart at radius 2162 and z -9830.
        if (up == null) {
            up = new Vector3(0, 0, 65536);
            axis = new Vector3();
            minDist = ArrayUtil.sinScaled(10 * ArrayUtil.angleScale / 360);
            maxDist = ArrayUtil.sinScaled(5 * ArrayUtil.angleScale / 360);
            int angle = 0;
            final int rimPoints = 8;
            final int angleStep = 360 * ArrayUtil.angleScale / 360 / rimPoints;
            baseRimOffsets = new Vector3[rimPoints];
            for (int i = 0; i < rimPoints; ++i) {
                baseRimOffsets[i] = new Vector3();
                baseRimOffsets[i].x = (int)(2162L * ArrayUtil.sinScaled(angle) >> 16);
                baseRimOffsets[i].y = (int)(2162L * ArrayUtil.sinScaled(ArrayUtil.angleRange - angle) >> 16);
                baseRimOffsets[i].z = -9830;
                angle += angleStep;
            }
        }
        switch (type) {
            case 0: {
                bodies = new Vector3[1];
                radii = new int[1];
                radii[0] = 7340;
                totalMass = 7340;
                bodies[0] = bodyPos;
                break;
            }
            case 1: {
                // Type 1 gets fresh sphere vectors and rim points, which stay at the origin until
                // updateBodies fills them.
                final int length = offsets.length;
                bodies = new Vector3[length];
                radii = new int[length];
                totalMass = 15073;
                for (int j = 0; j < length; ++j) {
                    bodies[j] = new Vector3();
                    radii[j] = pinRadii[j];
                }
                baseRim = new Vector3[8];
                for (int k = 0; k < 8; ++k) {
                    baseRim[k] = new Vector3();
                }
                break;
            }
        }
    }

    /**
     * Writes the static axis, so updateBodies must run after updateAxis for the same instance
     * before any other instance calls updateAxis.
     */
    private void updateAxis() {
        inverseOrientation.conjugate(orientation);
        axis.setRotated(inverseOrientation, up);
        prevDist = curDist;
        curDist = axis.dot(up);
        curDist = Math.abs(curDist);
    }

    // Spreads the bodies along the current axis; the base rim only in states 1, 2 and 4.
    private void updateBodies() {
        switch (type) {
            case 0: {
                break;
            }
            case 1: {
                int n = offsets.length;
                // Each centre is bodyPos plus the axis scaled by its offset; for example, an axis
                // of (0, 0, 65536) puts the last sphere 13042 above bodyPos.
                while (--n >= 0) {
                    bodies[n].x = bodyPos.x + (int)(axis.x * (long)offsets[n] >> 16);
                    bodies[n].y = bodyPos.y + (int)(axis.y * (long)offsets[n] >> 16);
                    bodies[n].z = bodyPos.z + (int)(axis.z * (long)offsets[n] >> 16);
                }
                if ((state & 0x7) == 0x0) {
                    break;
                }
                int n2 = 8;
                while (--n2 >= 0) {
                    baseRim[n2].setRotated(inverseOrientation, baseRimOffsets[n2]);
                    baseRim[n2].add(bodyPos);
                }
                break;
            }
        }
    }

    /**
     * The id is stored as a byte, so values outside -128 to 127 wrap. A first contact in state 1
     * starts state 2 with three crossings and a 30-step timer; a contact in state 8 returns the
     * body to 16.
     */
    final void recordContact(final int n, final boolean b) {
        contacts[contactCount] = (byte)n;
        ++contactCount;
        if (b) {
            ++hits;
        }
        if (state == 1) {
            state = 2;
            stepsLeft = 3;
            timer = 30;
        }
        else if (state == 8) {
            state = 16;
        }
    }

    /**
     * Uses rotation from the last update, with rotA and rotB as scratch, to form the world-space
     * inverse inertia R * I^-1 * R^T.
     */
    final void updateMatrices() {
        rotB.setTransposed(rotation);
        rotA.multiplyMatrix(rotation, inverseInertia);
        worldInverseInertia.multiplyMatrix(rotA, rotB);
    }

    final void computeVectors() {
        // Each velocity and spin component is multiplied by 4098251 / 65536, about 62.53; outPos.z
        // also adds force.z through inverseMass.
        outPos.x = (int)(velocity.x * 4098251L >> 16);
        outPos.y = (int)(velocity.y * 4098251L >> 16);
        outPos.z = (int)(velocity.z * 4098251L >> 16) + (int)(force.z * (long)inverseMass >> 16);
        outVel.x = (int)(angularVelocity.x * 4098251L >> 16);
        outVel.y = (int)(angularVelocity.y * 4098251L >> 16);
        outVel.z = (int)(angularVelocity.z * 4098251L >> 16);
    }

    final boolean isFallen() {
        return fallen;
    }

    final void setMode(final int mode) {
        final int oldMode;
        // Leaving mode 1 or 2 while values[1] is below lookup(1969) sets bits 4 to 7 to 2. For
        // example, flags 0x0135 in mode 1 become 0x0125 and then, with mode 3, 0x0325. Bits above
        // 15 are dropped.
        if ((oldMode = (this.flags >> 8 & 0xFF)) == 1 || oldMode == 2) {
            if (this.values[1] < ArrayUtil.lookup(1969)) {
                this.flags = ((this.flags & 0xFF0F) | 0x20);
            }
        }
        this.flags = ((this.flags & 0xFF) | (mode & 0xFF) << 8);
    }

    final int getMode() {
        return this.flags >> 8 & 0xFF;
    }

    final void setDiagramX(final int n) {
        this.values[0] = n;
    }

    final void setDiagramY(final int n) {
        this.values[1] = n;
    }

    final int getValue0() {
        return this.values[0];
    }

    final int getValue1() {
        return this.values[1];
    }

    final int getValue2() {
        return this.values[2];
    }

    final int getSpeedA() {
        return this.speeds[0];
    }

    /**
     * Multiplies in long before dividing by 1000, so 250 with n = 4000 gives 1000 without
     * overflow; the division truncates toward zero.
     */
    final int scaledSpeedA(final long n) {
        return (int)(this.speeds[0] * n / 1000L);
    }

    final int getSpeedB() {
        return this.speeds[1];
    }

    final int scaledSpeedB(final long n) {
        return (int)(this.speeds[1] * n / 1000L);
    }

    final void setSpeedA(final int n) {
        this.speeds[0] = n;
    }

    final void setSpeedB(final int n) {
        this.speeds[1] = n;
    }

    final void setSpeedC(final int n) {
        this.speeds[2] = n;
    }

    /**
     * Also zeroes the location through reset; lastPos is zeroed too, so drawBody reports nothing
     * until a new position differs from zero.
     */
    final void resetValues() {
        this.values[0] = 0;
        this.values[1] = 0;
        this.values[2] = 0;
        this.speeds[0] = 0;
        this.speeds[1] = 0;
        this.speeds[2] = 0;
        this.counters[0] = 0;
        this.counters[1] = 0;
        this.flags = 0;
        this.reset();
        ArrayUtil.dirty = true;
    }

    /**
     * Skipped in modes 5, 6 and 7, and in mode 8 with subMode 0. The marker renders segment 1 in
     * markerColor and then segment 0 in the table colour, and pendingId returns to -1 afterwards.
     */
    final void draw() {
        if (ArrayUtil.mode == 7 || ArrayUtil.mode == 6 || ArrayUtil.mode == 5 || (ArrayUtil.mode == 8 && ArrayUtil.subMode == 0)) {
            return;
        }
        ArrayUtil.setHudPoint(ArrayUtil.fromFixed(this.values[0]), ArrayUtil.fromFixed(this.values[1]), this.values[2]);
        if (ArrayUtil.selectedIndex >= 0) {
            ArrayUtil.frameSets[12].setFrame(ArrayUtil.markerColor);
            ArrayUtil.marker.startAnimation(ArrayUtil.selectedIndex % 3, 0);
            ArrayUtil.marker.pendingId = ArrayUtil.mapValue(ArrayUtil.fromFixed(this.values[1]), ArrayUtil.rangeStart, ArrayUtil.rangeEnd);
            ArrayUtil.marker.posX = ArrayUtil.hudX;
            ArrayUtil.marker.posY = ArrayUtil.hudY;
            ArrayUtil.marker.seekSegment(1);
            ArrayUtil.marker.render();
            ArrayUtil.frameSets[12].setFrame(ArrayUtil.colorTable[ArrayUtil.colorIndex]);
            ArrayUtil.marker.seekSegment(0);
            ArrayUtil.marker.render();
            ArrayUtil.marker.pendingId = -1;
        }
    }

    /**
     * Indices 0 to 1 use row 0 shifted down 2, 2 to 3 use row 1 shifted 1, 4 to 6 use row 2
     * shifted 1, and 7 or higher use row 3. Frame 1 marks a fallen body. The extra frame is hidden
     * for index 5, 8 or 9 until landers 1, 2 or 3 respectively reach mode 8.
     */
    final void drawSprites() {
        ArrayUtil.setHudPoint(ArrayUtil.fromFixed(this.values[0]), ArrayUtil.fromFixed(this.values[1]), this.values[2]);
        int row = 0;
        int yOffset = 2;
        if (this.index >= 7) {
            row = 3;
            yOffset = 0;
        }
        else if (this.index >= 4) {
            row = 2;
            yOffset = 1;
        }
        else if (this.index >= 2) {
            row = 1;
            yOffset = 1;
        }
        final FrameSet sprite = ArrayUtil.frameSets[17];
        if (this.fallen) {
            sprite.setFrame(1);
        }
        else {
            sprite.setFrame(0);
        }
        if ((this.index != 5 || ArrayUtil.landers[1].getMode() == 8) && (this.index != 8 || ArrayUtil.landers[2].getMode() == 8) && (this.index != 9 || ArrayUtil.landers[3].getMode() == 8)) {
            sprite.drawFrame(ArrayUtil.sheetTarget, 1, 0, ArrayUtil.hudX, ArrayUtil.hudY, 0, 0, 0);
        }
        sprite.drawFrame(ArrayUtil.sheetTarget, 0, row, ArrayUtil.hudX, ArrayUtil.hudY + yOffset, 0, 0, 0);
    }

    /**
     * Writes 11 ints (position, orientation, location, state) starting at n and returns the next
     * free index.
     */
    final int saveState(final int[] buffer, int n) {
        buffer[n++] = this.bodyPos.x;
        buffer[n++] = this.bodyPos.y;
        buffer[n++] = this.bodyPos.z;
        buffer[n++] = this.orientation.x;
        buffer[n++] = this.orientation.y;
        buffer[n++] = this.orientation.z;
        buffer[n++] = this.orientation.w;
        buffer[n++] = this.posX;
        buffer[n++] = this.posY;
        buffer[n++] = this.posZ;
        buffer[n++] = this.state;
        return n;
    }

    /**
     * Reads the same 11-int layout. A nonzero skipPosition zeroes the location but still skips its
     * three slots, keeping the record aligned. A blendFrom of 0 means no blend, so the second
     * record cannot start at index 0. Integer halving truncates, so 100 and 301 average to 200.
     */
    final int loadState(final int[] array, int n, final int skipPosition, final int blendFrom) {
        int blendAt = blendFrom;
        this.bodyPos.x = array[n++];
        this.bodyPos.y = array[n++];
        this.bodyPos.z = array[n++];
        this.orientation.x = array[n++];
        this.orientation.y = array[n++];
        this.orientation.z = array[n++];
        this.orientation.w = array[n++];
        if (skipPosition == 0) {
            this.posX = array[n++];
            this.posY = array[n++];
            this.posZ = array[n++];
        }
        else {
            reset();
            n += 3;
        }
        this.prevState = this.state;
        this.state = array[n++];
        if (ArrayUtil.interpolate == 0) {
            this.prevState = this.state;
        }
        // Blend with a second stored state when an offset is given.
        if (blendAt > 0) {
            this.bodyPos.x = (this.bodyPos.x + array[blendAt++]) / 2;
            this.bodyPos.y = (this.bodyPos.y + array[blendAt++]) / 2;
            this.bodyPos.z = (this.bodyPos.z + array[blendAt++]) / 2;
            this.orientation.x = (this.orientation.x + array[blendAt++]) / 2;
            this.orientation.y = (this.orientation.y + array[blendAt++]) / 2;
            this.orientation.z = (this.orientation.z + array[blendAt++]) / 2;
            this.orientation.w = (this.orientation.w + array[blendAt]) / 2;
        }
        return n;
    }

    /**
     * Four ints: the three HUD values and the shared ArrayUtil.syncValue; readBuffer restores them
     * in the same order.
     */
    final int writeBuffer(final int[] buffer, int n) {
        buffer[n++] = this.values[0];
        buffer[n++] = this.values[1];
        buffer[n++] = this.values[2];
        buffer[n++] = ArrayUtil.syncValue;
        return n;
    }

    final int readBuffer(final int[] array, int n) {
        this.values[0] = array[n++];
        this.values[1] = array[n++];
        this.values[2] = array[n++];
        ArrayUtil.syncValue = array[n++];
        return n;
    }

    final void apply(final int[] bounds) {
        // Bodies in state 64 add nothing to the bounds.
        if ((this.state & 0x40) != 0x0) {
            return;
        }
        final int x = this.bodyPos.x * 100;
        final int y = this.bodyPos.y * 100;
        final int z = this.bodyPos.z * 100;
        // For type 1 past baseY, the axis and spheres are refreshed before drawing.
        if (y > Track.baseY * 100 && type != 0) {
            updateAxis();
            updateBodies();
        }
        prepareSprite();
        // The camera view built from this pose is copied into mainMatrix, which drawBody later
        // selects for the main pass.
        WorldMesh.setCameraView(x, y, z, this.orientation);
        WorldMesh.copyCameraTo(mainMatrix);
        sprite.computeBounds(vals);
        // Bounds are merged only when state is neither 1 nor 8; type 0 also always merges the
        // ballSprite bounds.
        if ((state & 0x9) == 0x0) {
            ArrayUtil.mergeBounds(bounds, vals);
        }
        if (type == 0) {
            ArrayUtil.ballSprite.setMesh(sprite);
            ArrayUtil.ballSprite.setPosition(x, y, z);
            ArrayUtil.ballSprite.setAlternate(false);
            ArrayUtil.ballSprite.getBounds(pendingVals);
            ArrayUtil.mergeBounds(bounds, pendingVals);
        }
    }

    /**
     * Always uses the first mesh from setSprites; for type 1, variant 1 marks a fallen body.
     */
    private void prepareSprite() {
        sprite = sprites[0];
        if (type == 1) {
            if (fallen) {
                this.sprite.setVariant(1);
            }
            else {
                this.sprite.setVariant(0);
            }
        }
    }

    final void setSprites(final WorldMesh[] sprites) {
        this.sprites = sprites;
    }

    /**
     * Hidden in state 64 or when classifyRect returns 0. The mirrored pass needs a body that is
     * not below, with z > 0 and |x| < 3578200; otherwise an odd drawPass draws only bodies below
     * and an even one only the rest.
     */
    final void drawBody(final boolean mirrored) {
        boolean visible = true;
        if (state == 64) {
            visible = false;
        }
        else {
            int[] vals;
            if (mirrored) {
                vals = altVals;
            }
            else {
                vals = this.vals;
            }
            boolean inPass;
            if ((lastTestResult = Rasterizer.classifyRect(vals[0], vals[1], vals[2], vals[3])) == 0) {
                inPass = false;
            }
            else {
                final int x = this.bodyPos.x * 100;
                final int y = this.bodyPos.y * 100;
                final int z = this.bodyPos.z * 100;
                if (mirrored) {
                    inPass = (!isBelow(y) && z > 0 && x > -3578200 && x < 3578200);
                }
                else if ((ArrayUtil.drawPass & 0x1) != 0x0) {
                    inPass = isBelow(y);
                }
                else {
                    inPass = !isBelow(y);
                }
            }
            visible = inPass;
        }
        if (visible) {
            prepareSprite();
            final int x = this.bodyPos.x * 100;
            final int y = this.bodyPos.y * 100;
            final int z = this.bodyPos.z * 100;
            if (mirrored) {
                if (this.type == 0) {
                    ArrayUtil.ballSprite.setMesh(this.sprite);
                    ArrayUtil.ballSprite.setAltPosition(x, y, z);
                    ArrayUtil.ballSprite.setAlternate(true);
                    ArrayUtil.ballSprite.draw();
                }
                WorldMesh.setViewMatrix(this.altMatrix);
                this.sprite.setMode(2);
            }
            else {
                if (this.type == 0) {
                    ArrayUtil.ballSprite.setMesh(this.sprite);
                    ArrayUtil.ballSprite.setPosition(x, y, z);
                    ArrayUtil.ballSprite.setAlternate(false);
                    ArrayUtil.ballSprite.draw();
                }
                WorldMesh.setViewMatrix(this.mainMatrix);
                this.sprite.setMode(1);
            }
            this.sprite.render(Lander.lastTestResult);
        }
        // Reports the location only when it changes. Adding 32768 before the shift rounds to the
        // nearest whole unit, so 98304 becomes 2. For types other than 1, the effect is 19 below
        // stage 5, 20 from stage 5 and 18 from stage 10.
        if (this.posX != this.lastPosX || this.posY != this.lastPosY || this.posZ != this.lastPosZ) {
            this.lastPosX = this.posX;
            this.lastPosY = this.posY;
            this.lastPosZ = this.posZ;
            ArrayUtil.updateLocation(this.posX + 32768 >> 16, this.posY + 32768 >> 16, this.posZ + 32768 >> 16);
            if (type != 1) {
                int soundId = 19;
                if (ArrayUtil.stage >= 5) {
                    soundId = 20;
                }
                if (ArrayUtil.stage >= 10) {
                    soundId = 18;
                }
                ArrayUtil.setEffect(soundId);
            }
        }
    }

    /**
     * False whenever y is at or before baseY * 100. Type 0 compares its y past baseY with its
     * height, lowering the threshold by 3152 when bit 0x20 is set. Type 1 tests spheres 0, 2 and
     * 4: all bottoms above z 0, or all edges past baseY, give true; otherwise a sphere within the
     * lane half-width counts once its bottom is at -6 or lower, and one outside the lane only at
     * -3158 or lower.
     */
    private boolean isBelow(final int y) {
        if (y <= Track.baseY * 100) {
            return false;
        }
        if (type == 0) {
            if (this.bodyPos.y >= 7340 + Track.baseY) {
                return true;
            }
            if ((state & 0x20) != 0x0) {
                if (this.bodyPos.y - Track.baseY >= this.bodyPos.z - -3152) {
                    return true;
                }
            }
            else if (this.bodyPos.y - Track.baseY >= this.bodyPos.z) {
                return true;
            }
            return false;
        }
        else {
            final Vector3 vector3 = this.bodies[0];
            final Vector3 vector4 = this.bodies[2];
            final Vector3 vector5 = this.bodies[4];
            final int n2 = this.radii[0];
            final int n3 = this.radii[2];
            final int n4 = this.radii[4];
            final int n5 = vector3.z - n2;
            final int n6 = vector4.z - n3;
            final int n7 = vector5.z - n4;
            if (n5 > 0 && n6 > 0 && n7 > 0) {
                return true;
            }
            final int n8 = vector3.y - n2 - Track.baseY;
            final int n9 = vector4.y - n3 - Track.baseY;
            final int n10 = vector5.y - n4 - Track.baseY;
            if (n8 >= 0 && n9 >= 0 && n10 >= 0) {
                return true;
            }
            final boolean b = Math.abs(vector3.x) < n2 + ArrayUtil.LANE_HALF;
            final boolean b2 = Math.abs(vector4.x) < n3 + ArrayUtil.LANE_HALF;
            final boolean b3 = Math.abs(vector5.x) < n4 + ArrayUtil.LANE_HALF;
            if (b) {
                if (n5 <= -6) {
                    return true;
                }
            }
            else if (n5 <= -3158) {
                return true;
            }
            if (b2) {
                if (n6 <= -6) {
                    return true;
                }
            }
            else if (n6 <= -3158) {
                return true;
            }
            if (b3) {
                if (n7 <= -6) {
                    return true;
                }
            }
            else if (n7 <= -3158) {
                return true;
            }
            return false;
        }
    }
}
