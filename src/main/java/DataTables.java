/**
 * Exposes two constant int tables to implementing classes.
 */
public interface DataTables {

	public static final int POINTS[] = { 20, -20, 63, -5, 106, 15, 143, 30, 184, 3, 217, 35 };

	public static final int OFFSETS[] = { 40, 2, 40, -25, 40, 35, 130, 2 };

}
