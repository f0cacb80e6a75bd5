// Components are 16.16 fixed point values.
public final class Vector3
{
    public Vector3()
    {
        // Leaves w at its default of zero, which dehomogenize treats like one.
        x = y = z = 0;
    }

    public Vector3(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void subtract(Vector3 v)
    {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public final void set(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void copy(Vector3 v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
    }

    public final void setNegated(Vector3 v)
    {
        x = -v.x;
        y = -v.y;
        z = -v.z;
    }

    final void reset()
    {
        x = y = z = 0;
    }

    final void setDifference(Vector3 u, Vector3 v)
    {
        x = u.x - v.x;
        y = u.y - v.y;
        z = u.z - v.z;
    }

    final void multiplyMatrix(Matrix4 m, Vector3 v)
    {
        // Uses only the upper-left 3x3 of m, so translation is ignored. v must not be this object,
        // because x is written before y and z read v.x. Example: m00 = 65536 (1.0) and v.x =
        // 131072 (2.0) give a first term of 131072.
        x = (int)(((long)m.m00 * (long)v.x) >> BIT_SHIFT) + (int)(((long)m.m01 * (long)v.y) >> BIT_SHIFT) + (int)(((long)m.m02 * (long)v.z) >> BIT_SHIFT);
        y = (int)(((long)m.m10 * (long)v.x) >> BIT_SHIFT) + (int)(((long)m.m11 * (long)v.y) >> BIT_SHIFT) + (int)(((long)m.m12 * (long)v.z) >> BIT_SHIFT);
        z = (int)(((long)m.m20 * (long)v.x) >> BIT_SHIFT) + (int)(((long)m.m21 * (long)v.y) >> BIT_SHIFT) + (int)(((long)m.m22 * (long)v.z) >> BIT_SHIFT);
    }

    final void setScaled(Vector3 v, int lambda)
    {
        // lambda is 16.16 too, so 65536 leaves v unchanged and 32768 halves it.
        x = (int)(((long)v.x * (long)lambda) >> BIT_SHIFT);
        y = (int)(((long)v.y * (long)lambda) >> BIT_SHIFT);
        z = (int)(((long)v.z * (long)lambda) >> BIT_SHIFT);
    }

    public final void add(Vector3 v)
    {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    final void addScaled(Vector3 v, int lambda)
    {
        x += (int)(((long)v.x * (long)lambda) >> BIT_SHIFT);
        y += (int)(((long)v.y * (long)lambda) >> BIT_SHIFT);
        z += (int)(((long)v.z * (long)lambda) >> BIT_SHIFT);
    }

    public final void scale(int lambda)
    {
        x = (int)(((long)x * (long)lambda) >> BIT_SHIFT);
        y = (int)(((long)y * (long)lambda) >> BIT_SHIFT);
        z = (int)(((long)z * (long)lambda) >> BIT_SHIFT);
    }

    public final int length()
    {
        long longLen;
        if((longLen = lengthSquared()) == 0L)
            return 0;
        // the root of a 16.16 value has 8 fraction bits; shift back to 16.16
        return ArrayUtil.sqrt(longLen) << 8;
    }

    public final long lengthSquared()
    {
        // Only the first term carries the long cast, but the sum is still done in long. Each
        // square is cut to int, so a component must stay below about 181.0 in magnitude. Example:
        // (3, 4, 0) gives 589824 + 1048576 = 1638400, which is 25.0.
        return (long)(int)(((long)x * (long)x) >> BIT_SHIFT) + (int)(((long)y * (long)y) >> BIT_SHIFT) + (int)(((long)z * (long)z) >> BIT_SHIFT);
    }

    public final int dot(Vector3 v)
    {
        // Unlike lengthSquared, the products are summed at full width and shifted once, so there
        // is only one rounding step.
        return (int)(((long)x * (long)v.x + (long)y * (long)v.y + (long)z * (long)v.z) >> BIT_SHIFT);
    }

    public final long distanceSquared(Vector3 v)
    {
        // Each difference is an int subtraction that is widened afterwards; the sum is returned in
        // 16.16 as a long.
        long dx = x - v.x;
        long dy = y - v.y;
        long dz = z - v.z;
        return (dx * dx + dy * dy + dz * dz) >> BIT_SHIFT;
    }

    public final void setCross(Vector3 u, Vector3 v)
    {
        // Neither u nor v may be this object, since x is written before y and z read u.x and v.x.
        x = (int)(((long)u.y * (long)v.z) >> BIT_SHIFT) - (int)(((long)u.z * (long)v.y) >> BIT_SHIFT);
        y = (int)(((long)u.z * (long)v.x) >> BIT_SHIFT) - (int)(((long)u.x * (long)v.z) >> BIT_SHIFT);
        z = (int)(((long)u.x * (long)v.y) >> BIT_SHIFT) - (int)(((long)u.y * (long)v.x) >> BIT_SHIFT);
    }

    public final void setNegatedCross(Vector3 u, Vector3 v)
    {
        // Equals v x u.
        x = -((int)(((long)u.y * (long)v.z) >> BIT_SHIFT) - (int)(((long)u.z * (long)v.y) >> BIT_SHIFT));
        y = -((int)(((long)u.z * (long)v.x) >> BIT_SHIFT) - (int)(((long)u.x * (long)v.z) >> BIT_SHIFT));
        z = -((int)(((long)u.x * (long)v.y) >> BIT_SHIFT) - (int)(((long)u.y * (long)v.x) >> BIT_SHIFT));
    }

    private void setCrossFrom(Vector3 u, Frustum f)
    {
        // Takes f.x, f.y and f.z as the second vector, which is the vector part of the rotation
        // used by setRotated.
        x = (int)(((long)u.y * (long)f.z) >> BIT_SHIFT) - (int)(((long)u.z * (long)f.y) >> BIT_SHIFT);
        y = (int)(((long)u.z * (long)f.x) >> BIT_SHIFT) - (int)(((long)u.x * (long)f.z) >> BIT_SHIFT);
        z = (int)(((long)u.x * (long)f.y) >> BIT_SHIFT) - (int)(((long)u.y * (long)f.x) >> BIT_SHIFT);
    }

    final void setNormal(Vector3 v1, Vector3 v2, Vector3 v3)
    {
        // The edges run from v1 to v2 and from v1 to v3. Swapping v2 and v3 flips the normal, and
        // the result is not unit length.
        int dx1 = v2.x - v1.x;
        int dy1 = v2.y - v1.y;
        int dz1 = v2.z - v1.z;
        int dx2 = v3.x - v1.x;
        int dy2 = v3.y - v1.y;
        int dz2 = v3.z - v1.z;
        x = (int)(((long)dy1 * (long)dz2) >> BIT_SHIFT) - (int)(((long)dy2 * (long)dz1) >> BIT_SHIFT);
        y = (int)(((long)dz1 * (long)dx2) >> BIT_SHIFT) - (int)(((long)dz2 * (long)dx1) >> BIT_SHIFT);
        z = (int)(((long)dx1 * (long)dy2) >> BIT_SHIFT) - (int)(((long)dx2 * (long)dy1) >> BIT_SHIFT);
    }

    public final void normalize()
    {
        int len;
        if((len = length()) == 0 || len == ONE)
        {
            return;
        } else
        {
            // 4294967296 * ONE is 2^48, so after the shift the factor is ONE * ONE / len, which is
            // 1/len in 16.16. Example: len = 131072 (2.0) gives a factor of 32768 (0.5).
            int factor = (int)(4294967296L * ONE / len >> BIT_SHIFT);
            x = (int)(((long)x * (long)factor) >> BIT_SHIFT);
            y = (int)(((long)y * (long)factor) >> BIT_SHIFT);
            z = (int)(((long)z * (long)factor) >> BIT_SHIFT);
            return;
        }
    }

    public final void normalizeAndScale(int lambda)
    {
        // The result has a length of about lambda; a zero vector stays zero.
        normalize();
        scale(lambda);
    }

    public final void negate()
    {
        x = -x;
        y = -y;
        z = -z;
    }

    // r + 2w (r x f) + 2 ((r x f) x f), with f.w as the scalar part
    final void setRotated(Frustum f, Vector3 r)
    {
        // scratchB must be built from the unscaled scratchA, so scratchA is scaled only
        // afterwards. Both scratch vectors are static and shared by every instance.
        scratchA.setCrossFrom(r, f);
        scratchB.setCrossFrom(scratchA, f);
        scratchA.scale(2 * f.w);
        scratchB.scale(ONE << 1);
        x = r.x + scratchA.x + scratchB.x;
        y = r.y + scratchA.y + scratchB.y;
        z = r.z + scratchA.z + scratchB.z;
    }

    public final void copyWithW(Vector3 v)
    {
        x = v.x;
        y = v.y;
        z = v.z;
        // Unlike copy, this also copies w.
        w = v.w;
    }

    final void dehomogenize()
    {
        // A w of zero is treated as one, so x, y and z are left untouched.
        if(w == 0 || w == ONE)
        {
            w = ONE;
            return;
        }
        // This is the same reciprocal as in normalize: w = 131072 (2.0) gives 32768, which halves
        // each component.
        int factor = (int)(4294967296L * ONE / w >> BIT_SHIFT);
        x = (int)(((long)x * (long)factor) >> BIT_SHIFT);
        y = (int)(((long)y * (long)factor) >> BIT_SHIFT);
        z = (int)(((long)z * (long)factor) >> BIT_SHIFT);
        w = ONE;
    }

    private static final int BIT_SHIFT = 16;
    private static final int ONE = 1 << BIT_SHIFT;

    int x;
    int y;
    int z;
    /**
     * Only copyWithW and dehomogenize read or write w; set, reset and the other operations ignore
     * it.
     */
    int w;
    private static Vector3 scratchA = new Vector3();
    private static Vector3 scratchB = new Vector3();
}
