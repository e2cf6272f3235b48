/*
 * Stand-in for the SIP/video core's logger: writes to Android's log.
 */
package org.linphone.mediastream;

public final class Log {
	private static final String TAG = "Linphone";

	public static void e(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects)
			sb.append(o);
		android.util.Log.e(TAG, sb.toString());
	}
}
