public final class Lander {
    private int posX;
    private int posY;
    private int posZ;
    private int lastPosX;
    private int lastPosY;
    private int lastPosZ;
    int state;
    int prevState;
    private Matrix4 rotA;
    private Matrix4 rotB;
    int speed;
    int drag;
    private Matrix4 tmpA;
    private Matrix4 tmpB;
    Matrix4 rotMatrix;
    Vector3 bodyPos;
    private Vector3 targetPos;
    private Matrix4 viewMatrix;
    private Frustum bodyVel;
    private Frustum velTemp;
    private Frustum accel;
    Vector3 pos2;
    Vector3 vel;
    Vector3 force;
    Vector3 outPos;
    Vector3 outVel;
    private static boolean landed;
    int frameCount;
    int totalMass;
    Vector3[] bodies;
    int[] masses;
    Vector3[] debris;
    private int stepsLeft;
    private int timer;
    private int prevDist;
    private int curDist;
    private static int minDist;
    private static int maxDist;
    private static Vector3 sunPos;
    private static Vector3 tmpVec;
    private static Vector3[] debrisOffsets;
    private static int[] offsets = {
        -6685, -1901, 4260, 8454, 13042
    };
    private static int[] weights = {
        3145, 3932, 2293, 1769, 1966
    };
    byte[] log;
    int logCount;
    private int hits;
    private int countdown;
    private WorldMesh sprite;
    private WorldMesh[] sprites;
    private int[] vals;
    private int[] altVals;
    private int[] pendingVals;
    private static int lastTestResult;
    private Matrix4 altMatrix;
    private Matrix4 mainMatrix;
    static int frameTick;
    private Ship ship;
    boolean ready;
    int[] values;
    private int[] counters;
    private int index;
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
        speed = 0;
        drag = 0;
        if (this.type == 0) {
            tmpA = new Matrix4();
            tmpB = new Matrix4();
        }
        rotMatrix = new Matrix4();
        if (rotA == null) {
            rotA = new Matrix4();
            rotB = new Matrix4();
        }
        bodyPos = new Vector3();
        targetPos = new Vector3();
        viewMatrix = new Matrix4();
        bodyVel = new Frustum();
        velTemp = new Frustum();
        accel = new Frustum();
        pos2 = new Vector3();
        vel = new Vector3();
        force = new Vector3();
        outPos = new Vector3();
        outVel = new Vector3();
        log = new byte[40];
        clearState();
        initStatics();
    }

    final void init(final int index) {
        this.index = index;
        ship = new Ship(7, null);
        ArrayUtil.ships[index] = ship;
        ship.typeIndex = index;
        counters = new int[2];
        values = new int[3];
        flags = 0;
        speeds = new int[3];
        ready = false;
        values[1] = -5000;
    }

    private void clearState() {
        bodyPos.reset();
        bodyVel.identity();
        viewMatrix.reset();
        viewMatrix.setRotation(bodyVel);
        pos2.reset();
        vel.reset();
        force.reset();
        logCount = 0;
        hits = 0;
        countdown = 10;
    }

    final void step() {
        state = 1;
        clearState();
        if (type == 0) {
            bodyPos.z = 7340;
            state = 16;
            landed = false;
        }
        if (type == 1) {
            final int dx = ArrayUtil.deltas[(index - 1 << 1)];
            final int dy = ArrayUtil.deltas[(index - 1 << 1) + 1];
            bodyPos.x = -(18310 * dx) / 2 + 18310 * dy;
            bodyPos.y = Track.baseY - Track.offsetY + Track.laneWidth * 3 / 4 * dx;
            bodyPos.z = 9830;
            targetPos.copy(bodyPos);
        }
        updateSpeed();
        updateBodies();
    }

    final void setup(final int speed, final int drag, final Matrix4 tmpA, final Matrix4 tmpB) {
        this.speed = speed;
        this.drag = drag;
        this.tmpA = tmpA;
        this.tmpB = tmpB;
    }

    final void setSpeed(final int speed) {
        this.speed = speed;
        drag = (int) ((1L << 48) / this.speed >> 16);
        final int doubled = (int) (2 * this.speed * 7340L >> 16);
        final int scaled = (int) (doubled * 7340L >> 16);
        final int scale = scaled / 5;
        tmpA.reset();
        tmpA.m00 = scale;
        tmpA.m11 = scale;
        tmpA.m22 = scale;
        tmpA.m33 = 0;
        tmpB.reset();
        final int inverse = (int) ((1L << 48) / scale >> 16);
        tmpB.m00 = inverse;
        tmpB.m11 = inverse;
        tmpB.m22 = inverse;
        tmpB.m33 = 0;
    }

    final void update() {
        force.scale(ArrayUtil.DT);
        pos2.addScaled(force, drag);
        force.reset();
        bodyPos.addScaled(pos2, ArrayUtil.DT);
        if (landed && hits > 1) {
            if (countdown <= 0) {
                pos2.scale(64225);
                vel.scale(64225);
            }
            else {
                --countdown;
            }
        }
        accel.multiplyBy(bodyVel, vel);
        bodyVel.x += (int)(1048L * accel.x >> 16);
        bodyVel.y += (int)(1048L * accel.y >> 16);
        bodyVel.z += (int)(1048L * accel.z >> 16);
        bodyVel.w += (int)(1048L * accel.w >> 16);
        bodyVel.normalize();
        viewMatrix.reset();
        viewMatrix.setRotation(bodyVel);
        if (type == 0) {
            if (bodyPos.z <= -10492) {
                state = 64;
                landed = true;
            }
            else if (ArrayUtil.pendingTurns != 0 && !landed && state == 16) {
                final int turn = ArrayUtil.computeTurn(ArrayUtil.pendingTurns, ArrayUtil.turnStepA, ArrayUtil.turnStepB);
                final int n = ArrayUtil.toDegrees(turn) / 100;
                pos2.x += n;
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
            updateSpeed();
            if (bodyPos.z <= -18225) {
                state = 64;
            }
            else {
                final long lengthSquared = vel.lengthSquared();
                if (lengthSquared < -78643200L) {
                    vel.scale(64225);
                }
                else if (lengthSquared > 78643200L) {
                    vel.scale(64225);
                }
                else {
                    if (vel.x < -3276800) {
                        vel.x = (int)(vel.x * 64225L >> 16);
                    }
                    else if (vel.x > 3276800) {
                        vel.x = (int)(vel.x * 64225L >> 16);
                    }
                    if (vel.y < -3276800) {
                        vel.y = (int)(vel.y * 64225L >> 16);
                    }
                    else if (vel.y > 3276800) {
                        vel.y = (int)(vel.y * 64225L >> 16);
                    }
                    if (vel.z < -3276800) {
                        vel.z = (int)(vel.z * 64225L >> 16);
                    }
                    else if (vel.z > 3276800) {
                        vel.z = (int)(vel.z * 64225L >> 16);
                    }
                }
                if ((state & 0x6) != 0x0) {
                    vel.z = (int)(vel.z * 64225L >> 16);
                    if (maxDist > prevDist && maxDist <= curDist && --stepsLeft <= 0) {
                        state = 8;
                        pos2.reset();
                        vel.reset();
                    }
                }
                else {
                    if (logCount > 0) {
                        if (pos2.lengthSquared() < 655L) {
                            if (vel.lengthSquared() < 6553L) {
                                state = 8;
                                pos2.reset();
                                vel.reset();
                            }
                        }
                    }
                }
            }
        }
        updateBodies();
        logCount = 0;
        hits = 0;
        if (state == 2) {
            state = 4;
        }
        if (state == 4) {
            if (checkLanding()) {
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

    private boolean checkLanding() {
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

    final boolean isActive() {
        if ((state & 0x7) != 0x0) {
            return true;
        }
        if (state == 8) {
            if (!checkLanding()) {
                return true;
            }
        }
        return false;
    }

    private void initStatics() {
        if (sunPos == null) {
            sunPos = new Vector3(0, 0, 65536);
            tmpVec = new Vector3();
            minDist = ArrayUtil.sinScaled(10 * ArrayUtil.angleScale / 360);
            maxDist = ArrayUtil.sinScaled(5 * ArrayUtil.angleScale / 360);
            int n = 0;
            final int n2 = 8;
            final int n3 = 360 * ArrayUtil.angleScale / 360 / n2;
            debrisOffsets = new Vector3[n2];
            for (int i = 0; i < n2; ++i) {
                debrisOffsets[i] = new Vector3();
                debrisOffsets[i].x = (int)(2162L * ArrayUtil.sinScaled(n) >> 16);
                debrisOffsets[i].y = (int)(2162L * ArrayUtil.sinScaled(ArrayUtil.angleRange - n) >> 16);
                debrisOffsets[i].z = -9830;
                n += n3;
            }
        }
        switch (type) {
            case 0: {
                bodies = new Vector3[1];
                masses = new int[1];
                masses[0] = 7340;
                totalMass = 7340;
                bodies[0] = bodyPos;
                break;
            }
            case 1: {
                final int length = offsets.length;
                bodies = new Vector3[length];
                masses = new int[length];
                totalMass = 15073;
                for (int j = 0; j < length; ++j) {
                    bodies[j] = new Vector3();
                    masses[j] = weights[j];
                }
                debris = new Vector3[8];
                for (int k = 0; k < 8; ++k) {
                    debris[k] = new Vector3();
                }
                break;
            }
        }
    }

    private void updateSpeed() {
        velTemp.conjugate(bodyVel);
        tmpVec.setRotated(velTemp, sunPos);
        prevDist = curDist;
        curDist = tmpVec.dot(sunPos);
        curDist = Math.abs(curDist);
    }

    // Spreads the bodies along the current axis; debris is only placed while airborne.
    private void updateBodies() {
        switch (type) {
            case 0: {
                break;
            }
            case 1: {
                int n = offsets.length;
                while (--n >= 0) {
                    bodies[n].x = bodyPos.x + (int)(tmpVec.x * (long)offsets[n] >> 16);
                    bodies[n].y = bodyPos.y + (int)(tmpVec.y * (long)offsets[n] >> 16);
                    bodies[n].z = bodyPos.z + (int)(tmpVec.z * (long)offsets[n] >> 16);
                }
                if ((state & 0x7) == 0x0) {
                    break;
                }
                int n2 = 8;
                while (--n2 >= 0) {
                    debris[n2].setRotated(velTemp, debrisOffsets[n2]);
                    debris[n2].add(bodyPos);
                }
                break;
            }
        }
    }

    final void recordInput(final int n, final boolean b) {
        log[logCount] = (byte)n;
        ++logCount;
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

    final void updateMatrices() {
        rotB.setTransposed(viewMatrix);
        rotA.multiplyMatrix(viewMatrix, tmpB);
        rotMatrix.multiplyMatrix(rotA, rotB);
    }

    final void computeVectors() {
        outPos.x = (int)(pos2.x * 4098251L >> 16);
        outPos.y = (int)(pos2.y * 4098251L >> 16);
        outPos.z = (int)(pos2.z * 4098251L >> 16) + (int)(force.z * (long)drag >> 16);
        outVel.x = (int)(vel.x * 4098251L >> 16);
        outVel.y = (int)(vel.y * 4098251L >> 16);
        outVel.z = (int)(vel.z * 4098251L >> 16);
    }

    final boolean isReady() {
        return ready;
    }

    final void setMode(final int n) {
        final int n2;
        if ((n2 = (this.flags >> 8 & 0xFF)) == 1 || n2 == 2) {
            if (this.values[1] < ArrayUtil.lookup(1969)) {
                this.flags = ((this.flags & 0xFF0F) | 0x20);
            }
        }
        this.flags = ((this.flags & 0xFF) | (n & 0xFF) << 8);
    }

    final int getMode() {
        return this.flags >> 8 & 0xFF;
    }

    final void setValue0(final int n) {
        this.values[0] = n;
    }

    final void setValue1(final int n) {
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

    final void draw() {
        if (ArrayUtil.mode == 7 || ArrayUtil.mode == 6 || ArrayUtil.mode == 5 || (ArrayUtil.mode == 8 && ArrayUtil.subMode == 0)) {
            return;
        }
        ArrayUtil.setHudPoint(ArrayUtil.fromFixed(this.values[0]), ArrayUtil.fromFixed(this.values[1]), this.values[2]);
        if (ArrayUtil.selectedIndex >= 0) {
            ArrayUtil.frameSets[12].setFrame(ArrayUtil.markerColor);
            ArrayUtil.marker.startAnimation(ArrayUtil.selectedIndex % 3, 0);
            final int limit = ArrayUtil.mapValue(ArrayUtil.fromFixed(this.values[1]), ArrayUtil.rangeStart, ArrayUtil.rangeEnd);
            ArrayUtil.marker.pendingId = limit;
            final int x = ArrayUtil.hudX;
            final int y = ArrayUtil.hudY;
            ArrayUtil.marker.posX = x;
            ArrayUtil.marker.posY = y;
            ArrayUtil.marker.seekSegment(1);
            ArrayUtil.marker.render();
            final int n = ArrayUtil.colorTable[ArrayUtil.colorIndex];
            ArrayUtil.frameSets[12].setFrame(n);
            ArrayUtil.marker.seekSegment(0);
            ArrayUtil.marker.render();
            ArrayUtil.marker.pendingId = -1;
        }
    }

    final void drawSprites() {
        ArrayUtil.setHudPoint(ArrayUtil.fromFixed(this.values[0]), ArrayUtil.fromFixed(this.values[1]), this.values[2]);
        int n = 0;
        int n2 = 2;
        if (this.index >= 7) {
            n = 3;
            n2 = 0;
        }
        else if (this.index >= 4) {
            n = 2;
            n2 = 1;
        }
        else if (this.index >= 2) {
            n = 1;
            n2 = 1;
        }
        final FrameSet sprite = ArrayUtil.frameSets[17];
        if (this.ready) {
            sprite.setFrame(1);
        }
        else {
            sprite.setFrame(0);
        }
        if ((this.index != 5 || ArrayUtil.landers[1].getMode() == 8) && (this.index != 8 || ArrayUtil.landers[2].getMode() == 8) && (this.index != 9 || ArrayUtil.landers[3].getMode() == 8)) {
            sprite.drawFrame(ArrayUtil.sheetTarget, 1, 0, ArrayUtil.hudX, ArrayUtil.hudY, 0, 0, 0);
        }
        sprite.drawFrame(ArrayUtil.sheetTarget, 0, n, ArrayUtil.hudX, ArrayUtil.hudY + n2, 0, 0, 0);
    }

    final int saveState(final int[] buffer, int n) {
        buffer[n++] = this.bodyPos.x;
        buffer[n++] = this.bodyPos.y;
        buffer[n++] = this.bodyPos.z;
        buffer[n++] = this.bodyVel.x;
        buffer[n++] = this.bodyVel.y;
        buffer[n++] = this.bodyVel.z;
        buffer[n++] = this.bodyVel.w;
        buffer[n++] = this.posX;
        buffer[n++] = this.posY;
        buffer[n++] = this.posZ;
        buffer[n++] = this.state;
        return n;
    }

    final int loadState(final int[] array, int n, final int n2, final int n3) {
        int n4 = n2;
        int n5 = n3;
        this.bodyPos.x = array[n++];
        this.bodyPos.y = array[n++];
        this.bodyPos.z = array[n++];
        this.bodyVel.x = array[n++];
        this.bodyVel.y = array[n++];
        this.bodyVel.z = array[n++];
        this.bodyVel.w = array[n++];
        if (n4 == 0) {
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
        if (n5 > 0) {
            this.bodyPos.x = (this.bodyPos.x + array[n5++]) / 2;
            this.bodyPos.y = (this.bodyPos.y + array[n5++]) / 2;
            this.bodyPos.z = (this.bodyPos.z + array[n5++]) / 2;
            this.bodyVel.x = (this.bodyVel.x + array[n5++]) / 2;
            this.bodyVel.y = (this.bodyVel.y + array[n5++]) / 2;
            this.bodyVel.z = (this.bodyVel.z + array[n5++]) / 2;
            this.bodyVel.w = (this.bodyVel.w + array[n5]) / 2;
        }
        return n;
    }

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
        if ((this.state & 0x40) != 0x0) {
            return;
        }
        final int x = this.bodyPos.x * 100;
        final int y = this.bodyPos.y * 100;
        final int z = this.bodyPos.z * 100;
        if (y > Track.baseY * 100 && type != 0) {
            updateSpeed();
            updateBodies();
        }
        prepareSprite();
        WorldMesh.setCameraView(x, y, z, this.bodyVel);
        WorldMesh.copyCameraTo(mainMatrix);
        sprite.computeBounds(vals);
        if ((state & 0x9) == 0x0) {
            ArrayUtil.mergeBounds(bounds, vals);
        }
        if (type == 0) {
            ArrayUtil.renderer.setMesh(sprite);
            ArrayUtil.renderer.setPosition(x, y, z);
            ArrayUtil.renderer.setAlternate(false);
            ArrayUtil.renderer.getBounds(pendingVals);
            ArrayUtil.mergeBounds(bounds, pendingVals);
        }
    }

    private void prepareSprite() {
        sprite = sprites[0];
        if (type == 1) {
            if (ready) {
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

    final void applyInput(final boolean b) {
        boolean b2 = true;
        if (state == 64) {
            b2 = false;
        }
        else {
            int[] vals;
            if (b) {
                vals = altVals;
            }
            else {
                vals = this.vals;
            }
            boolean b3;
            if ((lastTestResult = Rasterizer.classifyRect(vals[0], vals[1], vals[2], vals[3])) == 0) {
                b3 = false;
            }
            else {
                final int n = this.bodyPos.x * 100;
                final int n2 = this.bodyPos.y * 100;
                final int n3 = this.bodyPos.z * 100;
                if (b) {
                    b3 = (!isBelow(n2) && n3 > 0 && n > -3578200 && n < 3578200);
                }
                else if ((ArrayUtil.drawPass & 0x1) != 0x0) {
                    b3 = isBelow(n2);
                }
                else {
                    b3 = !isBelow(n2);
                }
            }
            b2 = b3;
        }
        if (b2) {
            prepareSprite();
            final int n4 = this.bodyPos.x * 100;
            final int n5 = this.bodyPos.y * 100;
            final int n6 = this.bodyPos.z * 100;
            if (b) {
                if (this.type == 0) {
                    ArrayUtil.renderer.setMesh(this.sprite);
                    ArrayUtil.renderer.setAltPosition(n4, n5, n6);
                    ArrayUtil.renderer.setAlternate(true);
                    ArrayUtil.renderer.draw();
                }
                WorldMesh.setViewMatrix(this.altMatrix);
                this.sprite.setMode(2);
            }
            else {
                if (this.type == 0) {
                    ArrayUtil.renderer.setMesh(this.sprite);
                    ArrayUtil.renderer.setPosition(n4, n5, n6);
                    ArrayUtil.renderer.setAlternate(false);
                    ArrayUtil.renderer.draw();
                }
                WorldMesh.setViewMatrix(this.mainMatrix);
                this.sprite.setMode(1);
            }
            this.sprite.render(Lander.lastTestResult);
        }
        if (this.posX != this.lastPosX || this.posY != this.lastPosY || this.posZ != this.lastPosZ) {
            this.lastPosX = this.posX;
            this.lastPosY = this.posY;
            this.lastPosZ = this.posZ;
            ArrayUtil.updateLocation(this.posX + 32768 >> 16, this.posY + 32768 >> 16, this.posZ + 32768 >> 16);
            if (type != 1) {
                int n7 = 19;
                if (ArrayUtil.stage >= 5) {
                    n7 = 20;
                }
                if (ArrayUtil.stage >= 10) {
                    n7 = 18;
                }
                ArrayUtil.setEffect(n7);
            }
        }
    }

    private boolean isBelow(final int n) {
        if (n <= Track.baseY * 100) {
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
            final int n2 = this.masses[0];
            final int n3 = this.masses[2];
            final int n4 = this.masses[4];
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
            final int i = Math.abs(vector3.x);
            final boolean b = i < n2 + ArrayUtil.LANE_HALF;
            final int j = Math.abs(vector4.x);
            final boolean b2 = j < n3 + ArrayUtil.LANE_HALF;
            final int k = Math.abs(vector5.x);
            final boolean b3 = k < n4 + ArrayUtil.LANE_HALF;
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
