/**
 * Holds one row constant, 25 past ArrayUtil.BASE_ROW.
 */
interface Layout {
    static final int BASE_ROW = ArrayUtil.BASE_ROW + 25;
}
