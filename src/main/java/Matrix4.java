/**
 * 4x4 matrix in 16.16 fixed point.
 */
public final class Matrix4 {
    /**
     * Entries are named m<row><column> and hold 16.16 fixed point, so 65536 means 1.0; m03, m13
     * and m23 are the translation added after the 3x3 part, and row 3 (m30 to m33) yields the w
     * term that projection divides by.
     */
    int m00;
    int m01;
    int m02;
    private int m03;
    int m10;
    int m11;
    int m12;
    private int m13;
    int m20;
    int m21;
    int m22;
    private int m23;
    private int m30;
    private int m31;
    private int m32;
    int m33;
    /**
     * Scratch matrices shared by every Matrix4: setAxisRotation and setRotation build their
     * rotation in tmpA and the product in tmpB, then copy it back, because setMultiply must not
     * write into one of its own operands.
     */
    private static Matrix4 tmpA;
    private static Matrix4 tmpB;
    /**
     * One-element arrays that projectPoint loads with its single source and destination so it can
     * reuse the projectPoints loop shape; they keep references to the last pair until the next
     * call.
     */
    private static Vector3[] tmpArrA;
    private static Vector3[] tmpArrB;

    /**
     * Java zeroes every entry, so a new matrix is all zeros, not the identity; call reset before
     * building one by post-multiplication.
     */
    Matrix4() {}

    final void copyFrom(final Matrix4 src) {
        this.m00 = src.m00;
        this.m01 = src.m01;
        this.m02 = src.m02;
        this.m03 = src.m03;
        this.m10 = src.m10;
        this.m11 = src.m11;
        this.m12 = src.m12;
        this.m13 = src.m13;
        this.m20 = src.m20;
        this.m21 = src.m21;
        this.m22 = src.m22;
        this.m23 = src.m23;
        this.m30 = src.m30;
        this.m31 = src.m31;
        this.m32 = src.m32;
        this.m33 = src.m33;
    }

    /**
     * Reads v in row-major order, v[0] to v[3] being row 0 and v[12] to v[15] row 3; a shorter
     * array throws ArrayIndexOutOfBoundsException after the earlier entries are already
     * overwritten.
     */
    final void setFromArray(final int[] v) {
        this.m00 = v[0];
        this.m01 = v[1];
        this.m02 = v[2];
        this.m03 = v[3];
        this.m10 = v[4];
        this.m11 = v[5];
        this.m12 = v[6];
        this.m13 = v[7];
        this.m20 = v[8];
        this.m21 = v[9];
        this.m22 = v[10];
        this.m23 = v[11];
        this.m30 = v[12];
        this.m31 = v[13];
        this.m32 = v[14];
        this.m33 = v[15];
    }

    /**
     * n must be another matrix: with n == this, m01 takes m10 before m10 reads m01, and every pair
     * ends up equal, giving a symmetric matrix instead of the transpose.
     */
    final void setTransposed(final Matrix4 n) {
        this.m00 = n.m00;
        this.m01 = n.m10;
        this.m02 = n.m20;
        this.m03 = n.m30;
        this.m10 = n.m01;
        this.m11 = n.m11;
        this.m12 = n.m21;
        this.m13 = n.m31;
        this.m20 = n.m02;
        this.m21 = n.m12;
        this.m22 = n.m22;
        this.m23 = n.m32;
        this.m30 = n.m03;
        this.m31 = n.m13;
        this.m32 = n.m23;
        this.m33 = n.m33;
    }

    /**
     * Builds a rotation from the quaternion components x, y, z, w of q in 16.16, with zero
     * translation and m33 = 1.0; each product widens to long before the >> 16 so squares of 16.16
     * values cannot overflow int. Its off-diagonal signs are the opposite of setRotation's, so for
     * the same q it gives the transpose of that rotation. Example: x = y = z = 0, w = 65536 gives
     * ww = 65536 and all cross terms 0, the identity.
     */
    final void setFromQuaternion(final Frustum q) {
        final int ww = (int) (q.w * (long) q.w >> 16);
        final int xx = (int) (q.x * (long) q.x >> 16);
        final int yy = (int) (q.y * (long) q.y >> 16);
        final int zz = (int) (q.z * (long) q.z >> 16);
        this.m00 = ww + xx - yy - zz;
        this.m01 = 2 * ((int) (q.x * (long) q.y >> 16) + (int) (q.w * (long) q.z >> 16));
        this.m02 = 2 * ((int) (q.x * (long) q.z >> 16) - (int) (q.w * (long) q.y >> 16));
        this.m03 = 0;
        this.m10 = 2 * ((int) (q.x * (long) q.y >> 16) - (int) (q.w * (long) q.z >> 16));
        this.m11 = ww - xx + yy - zz;
        this.m12 = 2 * ((int) (q.y * (long) q.z >> 16) + (int) (q.w * (long) q.x >> 16));
        this.m13 = 0;
        this.m20 = 2 * ((int) (q.x * (long) q.z >> 16) + (int) (q.w * (long) q.y >> 16));
        this.m21 = 2 * ((int) (q.y * (long) q.z >> 16) - (int) (q.w * (long) q.x >> 16));
        this.m22 = ww - xx - yy + zz;
        this.m23 = 0;
        this.m30 = 0;
        this.m31 = 0;
        this.m32 = 0;
        this.m33 = 65536;
    }

    /**
     * Full 4x4 product left times right in 16.16, each of the four terms of an entry shifted on
     * its own, so rounding adds up per term; this must be neither left nor right, since early
     * entries are overwritten while later ones still read them.
     */
    final void setMultiply(final Matrix4 left, final Matrix4 right) {
        this.m00 = (int) (left.m00 * (long) right.m00 >> 16) + (int) (left.m01 * (long) right.m10 >> 16) + (int) (left.m02 * (long) right.m20 >> 16) + (int) (left.m03 * (long) right.m30 >> 16);
        this.m01 = (int) (left.m00 * (long) right.m01 >> 16) + (int) (left.m01 * (long) right.m11 >> 16) + (int) (left.m02 * (long) right.m21 >> 16) + (int) (left.m03 * (long) right.m31 >> 16);
        this.m02 = (int) (left.m00 * (long) right.m02 >> 16) + (int) (left.m01 * (long) right.m12 >> 16) + (int) (left.m02 * (long) right.m22 >> 16) + (int) (left.m03 * (long) right.m32 >> 16);
        this.m03 = (int) (left.m00 * (long) right.m03 >> 16) + (int) (left.m01 * (long) right.m13 >> 16) + (int) (left.m02 * (long) right.m23 >> 16) + (int) (left.m03 * (long) right.m33 >> 16);
        this.m10 = (int) (left.m10 * (long) right.m00 >> 16) + (int) (left.m11 * (long) right.m10 >> 16) + (int) (left.m12 * (long) right.m20 >> 16) + (int) (left.m13 * (long) right.m30 >> 16);
        this.m11 = (int) (left.m10 * (long) right.m01 >> 16) + (int) (left.m11 * (long) right.m11 >> 16) + (int) (left.m12 * (long) right.m21 >> 16) + (int) (left.m13 * (long) right.m31 >> 16);
        this.m12 = (int) (left.m10 * (long) right.m02 >> 16) + (int) (left.m11 * (long) right.m12 >> 16) + (int) (left.m12 * (long) right.m22 >> 16) + (int) (left.m13 * (long) right.m32 >> 16);
        this.m13 = (int) (left.m10 * (long) right.m03 >> 16) + (int) (left.m11 * (long) right.m13 >> 16) + (int) (left.m12 * (long) right.m23 >> 16) + (int) (left.m13 * (long) right.m33 >> 16);
        this.m20 = (int) (left.m20 * (long) right.m00 >> 16) + (int) (left.m21 * (long) right.m10 >> 16) + (int) (left.m22 * (long) right.m20 >> 16) + (int) (left.m23 * (long) right.m30 >> 16);
        this.m21 = (int) (left.m20 * (long) right.m01 >> 16) + (int) (left.m21 * (long) right.m11 >> 16) + (int) (left.m22 * (long) right.m21 >> 16) + (int) (left.m23 * (long) right.m31 >> 16);
        this.m22 = (int) (left.m20 * (long) right.m02 >> 16) + (int) (left.m21 * (long) right.m12 >> 16) + (int) (left.m22 * (long) right.m22 >> 16) + (int) (left.m23 * (long) right.m32 >> 16);
        this.m23 = (int) (left.m20 * (long) right.m03 >> 16) + (int) (left.m21 * (long) right.m13 >> 16) + (int) (left.m22 * (long) right.m23 >> 16) + (int) (left.m23 * (long) right.m33 >> 16);
        this.m30 = (int) (left.m30 * (long) right.m00 >> 16) + (int) (left.m31 * (long) right.m10 >> 16) + (int) (left.m32 * (long) right.m20 >> 16) + (int) (left.m33 * (long) right.m30 >> 16);
        this.m31 = (int) (left.m30 * (long) right.m01 >> 16) + (int) (left.m31 * (long) right.m11 >> 16) + (int) (left.m32 * (long) right.m21 >> 16) + (int) (left.m33 * (long) right.m31 >> 16);
        this.m32 = (int) (left.m30 * (long) right.m02 >> 16) + (int) (left.m31 * (long) right.m12 >> 16) + (int) (left.m32 * (long) right.m22 >> 16) + (int) (left.m33 * (long) right.m32 >> 16);
        this.m33 = (int) (left.m30 * (long) right.m03 >> 16) + (int) (left.m31 * (long) right.m13 >> 16) + (int) (left.m32 * (long) right.m23 >> 16) + (int) (left.m33 * (long) right.m33 >> 16);
    }

    /**
     * Affine product: it treats row 3 of both operands as 0, 0, 0, 1, so it skips the row-3 terms,
     * adds left's translation column unscaled and leaves row 3 of this unchanged. Example: left =
     * identity with m03 = 65536 and right = identity with m03 = 131072 give m03 = (65536 * 131072
     * >> 16) + 65536 = 196608, or 3.0. The same aliasing rule as setMultiply holds.
     */
    final void multiplyMatrix(final Matrix4 left, final Matrix4 right) {
        this.m00 = (int) (left.m00 * (long) right.m00 >> 16) + (int) (left.m01 * (long) right.m10 >> 16) + (int) (left.m02 * (long) right.m20 >> 16);
        this.m01 = (int) (left.m00 * (long) right.m01 >> 16) + (int) (left.m01 * (long) right.m11 >> 16) + (int) (left.m02 * (long) right.m21 >> 16);
        this.m02 = (int) (left.m00 * (long) right.m02 >> 16) + (int) (left.m01 * (long) right.m12 >> 16) + (int) (left.m02 * (long) right.m22 >> 16);
        this.m03 = (int) (left.m00 * (long) right.m03 >> 16) + (int) (left.m01 * (long) right.m13 >> 16) + (int) (left.m02 * (long) right.m23 >> 16) + left.m03;
        this.m10 = (int) (left.m10 * (long) right.m00 >> 16) + (int) (left.m11 * (long) right.m10 >> 16) + (int) (left.m12 * (long) right.m20 >> 16);
        this.m11 = (int) (left.m10 * (long) right.m01 >> 16) + (int) (left.m11 * (long) right.m11 >> 16) + (int) (left.m12 * (long) right.m21 >> 16);
        this.m12 = (int) (left.m10 * (long) right.m02 >> 16) + (int) (left.m11 * (long) right.m12 >> 16) + (int) (left.m12 * (long) right.m22 >> 16);
        this.m13 = (int) (left.m10 * (long) right.m03 >> 16) + (int) (left.m11 * (long) right.m13 >> 16) + (int) (left.m12 * (long) right.m23 >> 16) + left.m13;
        this.m20 = (int) (left.m20 * (long) right.m00 >> 16) + (int) (left.m21 * (long) right.m10 >> 16) + (int) (left.m22 * (long) right.m20 >> 16);
        this.m21 = (int) (left.m20 * (long) right.m01 >> 16) + (int) (left.m21 * (long) right.m11 >> 16) + (int) (left.m22 * (long) right.m21 >> 16);
        this.m22 = (int) (left.m20 * (long) right.m02 >> 16) + (int) (left.m21 * (long) right.m12 >> 16) + (int) (left.m22 * (long) right.m22 >> 16);
        this.m23 = (int) (left.m20 * (long) right.m03 >> 16) + (int) (left.m21 * (long) right.m13 >> 16) + (int) (left.m22 * (long) right.m23 >> 16) + left.m23;
    }

    /**
     * Walks from the last index down, so dst needs at least src.length entries. Rows 0, 1 and 3
     * are applied in 64 bits with no per-term shift, so src coordinates count as whole numbers and
     * ox, oy, ow come out in 16.16; row 2 is unused and dst.z is not written. sx and sy serve as
     * both the screen offset and the scale, so x/w of 1.0 lands at 2 * sx.
     */
    final void projectPoints(final Vector3[] src, final Vector3[] dst, final int sx, final int sy) {
        final int sxFixed = sx << 16;
        final int syFixed = sy << 16;
        int i = src.length;
        while (--i >= 0) {
            final Vector3 p = src[i];
            final int ix = p.x;
            final int iy = p.y;
            final int iz = p.z;
            final long ox = (long) ix * this.m00 + (long) iy * this.m01 + (long) iz * this.m02 + this.m03;
            final long oy = (long) ix * this.m10 + (long) iy * this.m11 + (long) iz * this.m12 + this.m13;
            final long ow = (long) ix * this.m30 + (long) iy * this.m31 + (long) iz * this.m32 + this.m33;
            // 2^48 / ow then >> 16 is 2^32 / ow, which is 1/w in 16.16: ow = 131072 (2.0) gives
            // 32768 (0.5). A zero ow takes 1.0 rather than dividing by zero, leaving the point
            // undivided.
            final long recipOw = ((ow != 0L) ? ((int)(281474976710656L / ow >> 16)) : 65536L);
            // x stays in 16.16: for ox = 32768 (0.5), ow = 65536 and sx = 120 the term is 3932160
            // (60.0), and adding 120 << 16 gives 180.0.
            final int ox_final = (int)(sxFixed + (ox * sx * recipOw >> 16));
            // The last >> 16 binds after the subtraction, so y is mirrored about sy, with larger
            // oy moving up the screen, and truncated to whole pixels, unlike x.
            final int oy_final = (int)(syFixed - (oy * sy * recipOw >> 16) >> 16);
            final Vector3 pDst = dst[i];
            pDst.x = ox_final;
            pDst.y = oy_final;
            pDst.w = (int)ow;
        }
    }

    /**
     * Projects one point through a single pass of the projectPoints loop using the shared arrays.
     * Unlike projectPoints it shifts each product by 16, so src coordinates are read as 16.16 and
     * the sums stay in int; x is left in 16.16 while y is rounded to whole pixels.
     */
    final void projectPoint(final Vector3 src, final Vector3 dst, final int sx, final int sy) {
        Matrix4.tmpArrA[0] = src;
        Matrix4.tmpArrB[0] = dst;
        final Vector3[] srcArray = Matrix4.tmpArrA;
        final Vector3[] dstArray = Matrix4.tmpArrB;
        final int sxFixed = sx << 16;
        final int syFixed = sy << 16;
        int i = srcArray.length;
        while (--i >= 0) {
            final Vector3 p = srcArray[i];
            final int ix = p.x;
            final int iy = p.y;
            final int iz = p.z;
            final int ox = (int)(ix * (long)this.m00 >> 16) + (int)(iy * (long)this.m01 >> 16) + (int)(iz * (long)this.m02 >> 16) + this.m03;
            final int oy = (int)(ix * (long)this.m10 >> 16) + (int)(iy * (long)this.m11 >> 16) + (int)(iz * (long)this.m12 >> 16) + this.m13;
            final int ow = (int)(ix * (long)this.m30 >> 16) + (int)(iy * (long)this.m31 >> 16) + (int)(iz * (long)this.m32 >> 16) + this.m33;
            final int recipOw = ((ow != 0) ? ((int)(281474976710656L / ow >> 16)) : 65536);
            final int ox_final = (int)((long)(ox * sx) * recipOw >> 16);
            final int oy_final = (int)((long)(oy * sy) * recipOw >> 16);
            final Vector3 pDst = dstArray[i];
            pDst.x = ox_final + sxFixed;
            // rounded back from fixed point to whole pixels
            pDst.y = syFixed - oy_final + 32768 >> 16;
            pDst.w = ow;
        }
    }

    /**
     * Applies all four rows to (x, y, z, 1) and stores w without dividing by it; dst must not be
     * src, since dst.x is written before the later rows read src.x.
     */
    final void transformVector(final Vector3 src, final Vector3 dst) {
        dst.x = (int) (src.x * (long) this.m00 >> 16) + (int) (src.y * (long) this.m01 >> 16) + (int) (src.z * (long) this.m02 >> 16) + this.m03;
        dst.y = (int) (src.x * (long) this.m10 >> 16) + (int) (src.y * (long) this.m11 >> 16) + (int) (src.z * (long) this.m12 >> 16) + this.m13;
        dst.z = (int) (src.x * (long) this.m20 >> 16) + (int) (src.y * (long) this.m21 >> 16) + (int) (src.z * (long) this.m22 >> 16) + this.m23;
        dst.w = (int) (src.x * (long) this.m30 >> 16) + (int) (src.y * (long) this.m31 >> 16) + (int) (src.z * (long) this.m32 >> 16) + this.m33;
    }

    /**
     * Sets the identity: 65536 (1.0) on the diagonal, zero elsewhere.
     */
    final void reset() {
        this.m33 = 65536;
        this.m22 = 65536;
        this.m11 = 65536;
        this.m00 = 65536;
        this.m32 = 0;
        this.m31 = 0;
        this.m30 = 0;
        this.m23 = 0;
        this.m21 = 0;
        this.m20 = 0;
        this.m13 = 0;
        this.m12 = 0;
        this.m10 = 0;
        this.m03 = 0;
        this.m02 = 0;
        this.m01 = 0;
    }

    // Builds the matrix as an array initializer; the text is not used.
    final void dump() {
        String s = "static final int k_NewEngine2DProectionXCamMatVal[] = {";
        s = String.valueOf(s) + this.m00 + ", ";
        s = String.valueOf(s) + this.m01 + ", ";
        s = String.valueOf(s) + this.m02 + ", ";
        s = String.valueOf(s) + this.m03 + ", ";
        s = String.valueOf(s) + this.m10 + ", ";
        s = String.valueOf(s) + this.m11 + ", ";
        s = String.valueOf(s) + this.m12 + ", ";
        s = String.valueOf(s) + this.m13 + ", ";
        s = String.valueOf(s) + this.m20 + ", ";
        s = String.valueOf(s) + this.m21 + ", ";
        s = String.valueOf(s) + this.m22 + ", ";
        s = String.valueOf(s) + this.m23 + ", ";
        s = String.valueOf(s) + this.m30 + ", ";
        s = String.valueOf(s) + this.m31 + ", ";
        s = String.valueOf(s) + this.m32 + ", ";
        s = String.valueOf(s) + this.m33 + ", ";
        s = String.valueOf(s) + "};";
    }

    /**
     * Builds a perspective projection from a vertical field of view in degrees: pi * fovy / 360 is
     * half the angle in radians and its tangent sets the scale. m32 = -1.0 with m33 = 0 makes w
     * equal minus z, so points with z < 0 get positive w. Example: fovy = 90 gives tan near 1.0,
     * m11 near 65536 and, with aspect 1.5, m00 near 43690; the int casts truncate toward zero.
     */
    final void setPerspective(float fovy, float aspect, float nearDist, float farDist) {
        fovy = 3.1415927f * fovy / 360.0f;
        fovy = (float)Math.tan(fovy);
        float rmn = nearDist - farDist;
        float rpn = farDist + nearDist;
        float rpon = nearDist * farDist * 2.0f;
        this.m00 = (int)(65536.0f / (fovy * aspect));
        this.m01 = 0;
        this.m02 = 0;
        this.m03 = 0;
        this.m10 = 0;
        this.m11 = (int)(65536.0f / fovy);
        this.m12 = 0;
        this.m13 = 0;
        this.m20 = 0;
        this.m21 = 0;
        // After the divide by w these entries send z = -nearDist to -1.0 and z = -farDist to +1.0;
        // nearDist must differ from farDist, since their difference rmn is the divisor.
        this.m22 = (int)((rpn / rmn) * 65536.0f);
        this.m23 = (int)((rpon / rmn) * 65536.0f);
        this.m30 = 0;
        this.m31 = 0;
        this.m32 = -65536;
        this.m33 = 0;
    }

    /**
     * Sums the three products in 64 bits and shifts once at the end, so it rounds once rather than
     * per term as the other methods do.
     */
    private static int dot3(final int lX, final int lY, final int lZ, final int rX, final int rY, final int rZ) {
        return (int)((lX * (long)rX + lY * (long)rY + lZ * (long)rZ) >> 16);
    }

    /**
     * Inverts a rigid transform: the 3x3 part is taken as a pure rotation, whose inverse is its
     * transpose, and the new translation is minus that transpose applied to m's translation; with
     * scale or shear in m the result is no inverse. m must not be this. Example: identity rotation
     * with m03 = 327680 (5.0) gives m03 = -327680.
     */
    final void setInverseRigid(final Matrix4 m) {
        this.m00 = m.m00;
        this.m01 = m.m10;
        this.m02 = m.m20;
        this.m03 = -dot3(m.m00, m.m10, m.m20, m.m03, m.m13, m.m23);
        this.m10 = m.m01;
        this.m11 = m.m11;
        this.m12 = m.m21;
        this.m13 = -dot3(m.m01, m.m11, m.m21, m.m03, m.m13, m.m23);
        this.m20 = m.m02;
        this.m21 = m.m12;
        this.m22 = m.m22;
        this.m23 = -dot3(m.m02, m.m12, m.m22, m.m03, m.m13, m.m23);
        this.m30 = 0;
        this.m31 = 0;
        this.m32 = 0;
        this.m33 = 65536;
    }

    /**
     * Post-multiplies by a translation in 16.16, so the offset runs along this matrix's local
     * axes: column 3 gains the 3x3 part times (x, y, z) and m33 gains row 3's share. Example: with
     * m00 = 131072, translate(65536, 0, 0) adds 131072 to m03.
     */
    final void translate(final int x, final int y, final int z) {
        this.m03 += (int) (this.m00 * (long) x >> 16) + (int) (this.m01 * (long) y >> 16) + (int) (this.m02 * (long) z >> 16);
        this.m13 += (int) (this.m10 * (long) x >> 16) + (int) (this.m11 * (long) y >> 16) + (int) (this.m12 * (long) z >> 16);
        this.m23 += (int) (this.m20 * (long) x >> 16) + (int) (this.m21 * (long) y >> 16) + (int) (this.m22 * (long) z >> 16);
        this.m33 += (int) (this.m30 * (long) x >> 16) + (int) (this.m31 * (long) y >> 16) + (int) (this.m32 * (long) z >> 16);
    }

    /**
     * Replaces the whole matrix with the identity plus (x, y, z), discarding earlier rotation or
     * scale, unlike translate.
     */
    final void setTranslation(final int x, final int y, final int z) {
        this.m33 = 65536;
        this.m22 = 65536;
        this.m11 = 65536;
        this.m00 = 65536;
        this.m32 = 0;
        this.m31 = 0;
        this.m30 = 0;
        this.m21 = 0;
        this.m20 = 0;
        this.m12 = 0;
        this.m10 = 0;
        this.m02 = 0;
        this.m01 = 0;
        this.m03 = x;
        this.m13 = y;
        this.m23 = z;
    }

    /**
     * Post-multiplies by a rotation about the axis (x, y, z) via the axis-angle formula, with
     * sinScaled(angleRange - angle) in the cosine role; an axis not of length 65536 gives no pure
     * rotation. Example: axis (0, 0, 65536) gives m00 = m11 = cos, m01 = -sin, m10 = sin and m22 =
     * cos + (65536 - cos) = 65536.
     */
    final void setAxisRotation(final int angle, final int x, final int y, final int z) {
        final Matrix4 m = Matrix4.tmpA;
        final int sinAngle = ArrayUtil.sinScaled(angle);
        final int cosAngle = ArrayUtil.sinScaled(ArrayUtil.angleRange - angle);
        final int rci = 65536 - cosAngle;
        final int rcx = (int)(x * (long)sinAngle >> 16);
        final int rcy = (int)(y * (long)sinAngle >> 16);
        final int rcz = (int)(z * (long)sinAngle >> 16);
        final int rcix = (int)(x * (long)rci >> 16);
        final int rciy = (int)(y * (long)rci >> 16);
        final int rciz = (int)(z * (long)rci >> 16);
        final int xyi = (int)(x * (long)rciy >> 16);
        final int yzi = (int)(y * (long)rciz >> 16);
        final int zxi = (int)(z * (long)rcix >> 16);
        m.m00 = cosAngle + (int)(x * (long)rcix >> 16);
        m.m01 = xyi - rcz;
        m.m02 = zxi + rcy;
        m.m03 = 0;
        m.m10 = xyi + rcz;
        m.m11 = (int)(y * (long)rciy >> 16) + cosAngle;
        m.m12 = yzi - rcx;
        m.m13 = 0;
        m.m20 = zxi - rcy;
        m.m21 = yzi + rcx;
        m.m22 = (int)(z * (long)rciz >> 16) + cosAngle;
        m.m23 = 0;
        m.m30 = 0;
        m.m31 = 0;
        m.m32 = 0;
        m.m33 = 65536;
        Matrix4.tmpB.setMultiply(this, Matrix4.tmpA);
        this.copyFrom(Matrix4.tmpB);
    }

    /**
     * Post-multiplies by the rotation of q in the 1 - 2(yy + zz) form, which is a pure rotation
     * only when q has length 1.0.
     */
    final void setRotation(final Frustum q) {
        final Matrix4 m = Matrix4.tmpA;
        final int qyy = (int)(2 * q.y * (long)q.y >> 16);
        final int qzz = (int)(2 * q.z * (long)q.z >> 16);
        final int qxy = (int)(2 * q.x * (long)q.y >> 16);
        final int qzw = (int)(2 * q.z * (long)q.w >> 16);
        final int qzx = (int)(2 * q.x * (long)q.z >> 16);
        final int qyw = (int)(2 * q.y * (long)q.w >> 16);
        final int qxx = (int)(2 * q.x * (long)q.x >> 16);
        final int qyz = (int)(2 * q.y * (long)q.z >> 16);
        final int qxw = (int)(2 * q.x * (long)q.w >> 16);
        m.m00 = 65536 - (qyy + qzz);
        m.m01 = qxy - qzw;
        m.m02 = qzx + qyw;
        m.m03 = 0;
        m.m10 = qxy + qzw;
        m.m11 = 65536 - (qxx + qzz);
        m.m12 = qyz - qxw;
        m.m13 = 0;
        m.m20 = qzx - qyw;
        m.m21 = qyz + qxw;
        m.m22 = 65536 - (qxx + qyy);
        m.m23 = 0;
        m.m30 = 0;
        m.m31 = 0;
        m.m32 = 0;
        m.m33 = 65536;
        Matrix4.tmpB.setMultiply(this, Matrix4.tmpA);
        this.copyFrom(Matrix4.tmpB);
    }

    /**
     * Post-multiplies by a scale in 16.16: only columns 0 to 2 change, so the scale acts along
     * local axes and translation stays put. Example: x = 131072 doubles m00, m10, m20 and m30.
     */
    final void scale(final int x, final int y, final int z) {
        this.m00 = (int)(this.m00 * (long)x >> 16);
        this.m01 = (int)(this.m01 * (long)y >> 16);
        this.m02 = (int)(this.m02 * (long)z >> 16);
        this.m10 = (int)(this.m10 * (long)x >> 16);
        this.m11 = (int)(this.m11 * (long)y >> 16);
        this.m12 = (int)(this.m12 * (long)z >> 16);
        this.m20 = (int)(this.m20 * (long)x >> 16);
        this.m21 = (int)(this.m21 * (long)y >> 16);
        this.m22 = (int)(this.m22 * (long)z >> 16);
        this.m30 = (int)(this.m30 * (long)x >> 16);
        this.m31 = (int)(this.m31 * (long)y >> 16);
        this.m32 = (int)(this.m32 * (long)z >> 16);
    }

    /**
     * Replaces the whole matrix with a diagonal scale and m33 = 1.0, discarding earlier contents.
     */
    final void setScale(final int x, final int y, final int z) {
        this.m32 = 0;
        this.m31 = 0;
        this.m30 = 0;
        this.m23 = 0;
        this.m21 = 0;
        this.m20 = 0;
        this.m13 = 0;
        this.m12 = 0;
        this.m10 = 0;
        this.m03 = 0;
        this.m02 = 0;
        this.m01 = 0;
        this.m00 = x;
        this.m11 = y;
        this.m22 = z;
        this.m33 = 65536;
    }

    static {
        Matrix4.tmpA = new Matrix4();
        Matrix4.tmpB = new Matrix4();
        Matrix4.tmpArrA = new Vector3[1];
        Matrix4.tmpArrB = new Vector3[1];
    }
}
