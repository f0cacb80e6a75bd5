/**
 * Holds two constant index tables, of two and fourteen entries; the pair 4, 11 also sits side by
 * side in the longer one.
 */
interface IndexTables {
	static final int[] pairIndices = { 4, 11 };
	static final int[] tableIndices = {12, 2, 17, 9, 8, 16, 5, 26, 27, 1, 4, 11, 10, 6 };
}
