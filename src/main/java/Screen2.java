/**
 * Layout constants computed from ArrayUtil's screen size when first used; centerX is (screenWidth -
 * xInset) >> 1, which is always 10.
 */
interface Screen2 {

    int xInset = ArrayUtil.screenWidth - 20;
    int yInset = ArrayUtil.screenHeight - 60;
    int bottomY = ArrayUtil.screenHeight - 20;
    int centerX = ArrayUtil.screenWidth - xInset >> 1;
    int innerHeight = bottomY - yInset;
    int innerBottomY = (bottomY - yInset) - 10 - 20;
    int rightMargin = ArrayUtil.screenWidth - 30;
    int centerY = ArrayUtil.screenHeight >> 1;
}
