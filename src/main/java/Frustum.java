// Quaternion in 16.16 fixed point (65536 == 1.0).
public final class Frustum {
    int x;
    int y;
    int z;
    int w;
    /**
     * Shared temporary that holds the possibly negated start quaternion inside slerp.
     */
    private static Frustum scratch = new Frustum();

    Frustum() {
        this(0, 0, 0, 0);
    }

    private Frustum(int x, int y, int z, int w) {
    }

    /**
     * w of 65536 is 1.0, so this is the no-rotation quaternion.
     */
    final void identity() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
        this.w = 65536;
    }

    /**
     * Negating the vector part gives the inverse rotation when a is unit length.
     */
    final void conjugate(Frustum a) {
        this.x = -a.x;
        this.y = -a.y;
        this.z = -a.z;
        this.w = a.w;
    }

    /**
     * Forms half-angle sine and cosine products with 64-bit intermediates shifted back by 16 to
     * stay in 16.16, then normalizes the result.
     */
    final void fromEuler(int yaw, int pitch, int roll) {
        int halfYaw = yaw / 2;
        int sinYaw = ArrayUtil.sinScaled(halfYaw);
        int cosYaw = ArrayUtil.sinScaled(ArrayUtil.angleRange - halfYaw);
        int sinPitch = ArrayUtil.sinScaled(pitch / 2);
        int sinRoll = ArrayUtil.sinScaled(roll / 2);
        int cosRoll = ArrayUtil.sinScaled(ArrayUtil.angleRange - roll / 2);
        int cosPitch = ArrayUtil.sinScaled(ArrayUtil.angleRange - pitch / 2);

        int sinYsinR = (int)((long)sinYaw * (long)sinRoll >> 16);
        int cosYcosR = (int)((long)cosYaw * (long)cosRoll >> 16);
        int sinYcosR = (int)((long)sinYaw * (long)cosRoll >> 16);
        int cosYsinR = (int)((long)cosYaw * (long)sinRoll >> 16);

        this.w = (int)((long)sinYsinR * (long)sinPitch >> 16) + (int)((long)cosYcosR * (long)cosPitch >> 16);
        this.x = -((int)((long)sinYsinR * (long)cosPitch >> 16) - (int)((long)cosYcosR * (long)sinPitch >> 16));
        this.y = -((int)((long)sinYcosR * (long)sinPitch >> 16) + (int)((long)cosYsinR * (long)cosPitch >> 16));
        this.z = -((int)((long)cosYsinR * (long)sinPitch >> 16) - (int)((long)sinYcosR * (long)cosPitch >> 16));
        this.normalize();
    }

    /**
     * Scales every component by inv, which is 2^48 / (len << 8) >> 16, that is 2^24 / len; a zero
     * len skips the scaling and leaves the components unchanged.
     */
    final void normalize() {
        Frustum q = this;
        int len = ArrayUtil.sqrt((long)((int)((long)q.w * (long)q.w >> 16) + (int)((long)q.x * (long)q.x >> 16) + (int)((long)q.y * (long)q.y >> 16) + (int)((long)q.z * (long)q.z >> 16)));
        if (len << 8 != 0) {
            int inv = (int)(281474976710656L / (long)(len << 8) >> 16);
            q.w = (int)((long)q.w * (long)inv >> 16);
            q.x = (int)((long)q.x * (long)inv >> 16);
            q.y = (int)((long)q.y * (long)inv >> 16);
            q.z = (int)((long)q.z * (long)inv >> 16);
        }
    }

    /**
     * Interpolates from qa to qb with alpha = step / totalSteps in 16.16, copying an endpoint when
     * step is at or beyond either end; step 1 of 4 gives alpha 16384.
     */
    final void slerp(Frustum qa, Frustum qb, int step, int totalSteps) {
        if (step <= 0) {
            this.x = qa.x;
            this.y = qa.y;
            this.z = qa.z;
            this.w = qa.w;
            return;
        }
        if (step >= totalSteps) {
            this.x = qb.x;
            this.y = qb.y;
            this.z = qb.z;
            this.w = qb.w;
            return;
        }

        int alpha = (int)(((long)step << 16) / totalSteps);
        // The shift is 24, because + binds tighter than >>.
        int dot = (int)((long)qa.x * (long)qb.x + (long)qa.y * (long)qb.y + (long)qa.z * (long)qb.z + (long)qa.w * (long)qb.w >> 16 + 8);

        // q and -q are the same rotation, so a negative dot flips qa to take the shorter arc.
        if (dot < 0) {
            scratch.x = -qa.x;
            scratch.y = -qa.y;
            scratch.z = -qa.z;
            scratch.w = -qa.w;
            dot = -dot;
        } else {
            scratch.x = qa.x;
            scratch.y = qa.y;
            scratch.z = qa.z;
            scratch.w = qa.w;
        }

        int initialW;
        int interpolatedW;
        // Nearly parallel inputs use linear weights, which avoids dividing by a tiny sin(theta).
        if (dot > ArrayUtil.dotLimit - 10) {
            initialW = 65536 - alpha;
            interpolatedW = alpha;
        } else {
            // acosFixed's result is turned into radians through angleScale, and the weights
            // sin((1-t)theta)/sin(theta) and sin(t theta)/sin(theta) are scaled to 16.16.
            double theta = ArrayUtil.acosFixed(dot) * 3.141592653589793 / (double)ArrayUtil.angleScale;
            double sinTheta = Math.sin(theta);
            initialW = (int)((65536.0 * Math.sin(theta * (65536 - alpha) / 65536.0)) / sinTheta);
            interpolatedW = (int)((65536.0 * Math.sin(theta * alpha / 65536.0)) / sinTheta);
        }

        this.x = (int)((long)scratch.x * (long)initialW >> 16) + (int)((long)qb.x * (long)interpolatedW >> 16);
        this.y = (int)((long)scratch.y * (long)initialW >> 16) + (int)((long)qb.y * (long)interpolatedW >> 16);
        this.z = (int)((long)scratch.z * (long)initialW >> 16) + (int)((long)qb.z * (long)interpolatedW >> 16);
        this.w = (int)((long)scratch.w * (long)initialW >> 16) + (int)((long)qb.w * (long)interpolatedW >> 16);
    }

    /**
     * Stores the product of v, taken as a pure quaternion with w 0, and q, with every component
     * halved; the result is not normalized.
     */
    final void multiplyBy(Frustum q, Vector3 v) {
        this.x = ((int)((long)v.x * (long)q.w >> 16) + (int)((long)v.y * (long)q.z >> 16) - (int)((long)v.z * (long)q.y >> 16)) / 2;
        this.y = (-(int)((long)v.x * (long)q.z >> 16) + (int)((long)v.y * (long)q.w >> 16) + (int)((long)v.z * (long)q.x >> 16)) / 2;
        this.z = ((int)((long)v.x * (long)q.y >> 16) - (int)((long)v.y * (long)q.x >> 16) + (int)((long)v.z * (long)q.w >> 16)) / 2;
        this.w = (-(int)((long)v.x * (long)q.x >> 16) - (int)((long)v.y * (long)q.y >> 16) - (int)((long)v.z * (long)q.z >> 16)) / 2;
    }
}
