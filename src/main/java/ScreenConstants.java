/**
 * Gathers screen and table sizes as constants: UNIT of 88 and its multiples, a 7680 buffer with an
 * extra size of 7680 plus 80 percent of it (13824), a 3072 table and a 256 lookup size with their
 * halves. Interface fields initialise in declaration order, so TABLE_HALF and LUT_HALF read sizes
 * already set.
 */
interface ScreenConstants {
	public static final int SCALE_A = ArrayUtil.scale;
	public static final int SCALE_B = ArrayUtil.scale;

	static final int UNIT = initUnit();
	static final int TWO_UNITS = 2 * UNIT;
	static final int SIX_UNITS = 6 * UNIT;
	static final int TEN_UNITS = 10 * UNIT;
	static final int BASE = UNIT;
	static final int BUFFER_SIZE = initBufferSize();
	static final int BUFFER_SIZE_EXTRA = 7680 + BUFFER_SIZE * 80 / 100;
	static final int TABLE_SIZE = initTableSize();
	static final int TABLE_HALF = initTableHalf();
	static final int LUT_SIZE = initLutSize();
	static final int LUT_HALF = initLutHalf();
	/** How far pendingTurns comes back to 0 at each update of the ball. */
	static final int turnRate = 4;
		
	public static int initUnit() {
		return 88;
	}
	
	public static int initBufferSize() {
		return 7680;
	}
	
	public static int initTableSize() {
		return 3072;
	}
	
	public static int initTableHalf() {
		return TABLE_SIZE / 2;
	}
	
	public static int initLutSize() {
		return 256;
	}
	
	public static int initLutHalf() {
		return LUT_SIZE / 2;
	}
}
