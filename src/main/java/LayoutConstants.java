/**
 * Layout constants: unit sizes, screen width and size steps.
 */
interface LayoutConstants {
    static int initUnit() { return 88; }
    static int initScreenWidth() { return 7680; }
    
    static int initWideSize() { return 3072; }
    static int initMediumSize() { return 3072 / 2; }
    static int initSmallSize() { return 256; }
    static int initTinySize() { return 128; }

    int baseOffset = Metrics.DEFAULT_OFFSET;
    int altOffset = Metrics.DEFAULT_OFFSET;
    int unit = initUnit();
    /**
     * Interface fields are implicitly static final and initialize in textual order, so these
     * multiples of unit come out as 176, 528 and 880.
     */
    int doubleUnit = 2 * unit;
    int sixUnit = 6 * unit;
    int tenUnit = 10 * unit;
    int defaultUnit = unit;

    int screenWidth = initScreenWidth();
    /**
     * Integer arithmetic multiplies before dividing, so nothing is lost to truncation: 7680 * 80 /
     * 100 = 6144, plus 7680 gives 13824.
     */
    int scaledWidth = screenWidth * 80 / 100 + 7680;

    int wideSize = initWideSize();
    int mediumSize = initMediumSize();
    int smallSize = initSmallSize();
    int tinySize = initTinySize();
}
