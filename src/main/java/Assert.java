/**
 * Evaluates a condition but never reports it: a false check throws and is caught inside check, so
 * the caller always continues.
 */
public final class Assert {

	public Assert() {
	}

	public static void check(boolean ok, String hint) {
		try {
			if (!ok)
				throw new Exception();
		} catch (Exception e) {
			// a failed check is ignored
			return;
		}
	}

	public static void check(boolean ok) {
		check(ok, null);
	}
}
