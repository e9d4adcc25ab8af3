package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dialler integration: while UserPrefs keeps this receiver enabled, a number dialled in the
 * phone's own dialler is taken off the cellular network and handed to BackgroundEngine, which
 * dials it through SessionTalkActivity.
 */
public class InterceptOutgoingCall extends BroadcastReceiver {
	private static final String INTERCEPT_TAG = "InterceptOutgoingCall";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A receiver earlier in the chain may have rewritten the number; the result data holds it.
		String number = getResultData();
		// With no result set, fall back to the number the dialler put in the intent.
		if (number == null)
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		// With nothing to dial, the cellular call goes ahead untouched.
		if (number == null || number.length() == 0)
			return;
		Log.v(INTERCEPT_TAG, "Outgoing call to " + number + " taken over");
		// A null result cancels the cellular call (only an ordered broadcast carries a result).
		if (isOrderedBroadcast())
			setResultData(null);
		// The engine takes the number from the "phone" extra of an ACTION_CALL intent.
		Intent engine = new Intent(context, BackgroundEngine.class);
		engine.setAction(Intent.ACTION_CALL);
		engine.putExtra("phone", number);
		context.startService(engine);
	}
}
