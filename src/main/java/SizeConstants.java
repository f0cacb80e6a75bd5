/**
 * Holds two fixed size constants, 1280 and 128, as interface fields.
 */
interface SizeConstants {

    static int initLargeSize() {
        return 1280;
    }

    static int initMinSize() {
        return 128;
    }

    int largeSize = initLargeSize();
    int minSize = initMinSize();
}
