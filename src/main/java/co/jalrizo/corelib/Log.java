package co.jalrizo.corelib;

/**
 * The project's logger: the files of this package log through it rather than through android.util.Log,
 * so that the app's logging goes through one place.
 */
public final class Log {

	private Log() {
	}

	/**
	 * Each method hands tag and message straight to android.util.Log and returns its result.
	 */
	public static int v(String tag, String msg) {
		return android.util.Log.v(tag, msg);
	}

	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}

	public static int i(String tag, String msg) {
		return android.util.Log.i(tag, msg);
	}

	public static int w(String tag, String msg) {
		return android.util.Log.w(tag, msg);
	}

	public static int e(String tag, String msg) {
		return android.util.Log.e(tag, msg);
	}
}
