/**
 * Layout constants computed from Game's screen size when first used; centerX is (screenWidth -
 * xInset) >> 1, which is always 10.
 */
interface Screen2 {

    int xInset = Game.screenWidth - 20;
    int yInset = Game.screenHeight - 60;
    int bottomY = Game.screenHeight - 20;
    int centerX = Game.screenWidth - xInset >> 1;
    int innerHeight = bottomY - yInset;
    int innerBottomY = (bottomY - yInset) - 10 - 20;
    int rightMargin = Game.screenWidth - 30;
    int centerY = Game.screenHeight >> 1;
}
