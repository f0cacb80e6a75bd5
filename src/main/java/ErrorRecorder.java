/**
 * Keeps only the first exception passed to record; later ones and every message are discarded.
 */
public final class ErrorRecorder {

	private static Exception firstError;

	public ErrorRecorder() {
	}

	public static void record(Exception e, String message) {
		if (firstError == null) {
			firstError = e;
		}
	}
}
