package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * "Start on boot": once the phone has booted, starts BackgroundEngine as the launcher does when
 * the user preference autoStart is set. UserPrefs mirrors autoStart into the preferences file
 * named after the app, which is read here.
 */
public class StartOnBoot extends BroadcastReceiver {
	private static final String BOOT_TAG = "StartOnBoot";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Off unless the user turned it on: a missing autoStart reads as false, and the engine
		// then stays stopped after boot.
		if (!context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE)
				.getBoolean("autoStart", false))
			return;
		Log.v(BOOT_TAG, "Boot completed, starting the engine");
		// A plain start, as the launcher makes when the engine is not yet running.
		context.startService(new Intent(context, BackgroundEngine.class));
	}
}
