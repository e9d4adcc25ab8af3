package co.jalrizo.corelib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.HashMap;

/**
 * Watches the phone's own (cellular) call state, so a SIP call can be held when a cellular call
 * starts and an incoming SIP call declined while one is active. Registered handlers get an
 * Events.TelephonyEvent for the current SIP call on every change; the API mirrors
 * NetworkConnectivityListener.
 */
public class TelephonyListener
{
	private static final String TAG = "TelephonyListener";

	public enum State {
		IDLE, RINGING, OFF_HOOK
	}

	private BackgroundEngine mService;
	/**
	 * Stays IDLE until a call-state callback sets it, including when listening could not start.
	 */
	private State mState = State.IDLE;
	private boolean mListening = false;
	/**
	 * One message code per handler; registering the same handler again replaces its code.
	 */
	private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
	private PhoneStateListener mPhoneListener;

	public TelephonyListener(BackgroundEngine service)
	{
		mService = service;
	}

	/**
	 * Called on every service start, so a second call while listening does nothing. The
	 * PhoneStateListener is made here, on the caller's (main) looper, which delivers its callbacks.
	 */
	public synchronized void startListening(Context context)
	{
		if (mListening)
			return;
		try {
			// Made once and kept, so the listen with LISTEN_NONE and a later listen refer to the
			// same listener object.
			if (mPhoneListener == null)
				mPhoneListener = new PhoneStateListener() {
					@Override
					public void onCallStateChanged(int state, String number) {
						CallStateChanged(state);
					}
				};
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			// From here on the system calls onCallStateChanged on every change of the cellular
			// call state.
			tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			mListening = true;
			Log.v(TAG, "startListening");
		} catch (Exception e) {
			// Without READ_PHONE_STATE the state stays IDLE and SIP calls are never held for it.
			Log.e(TAG, "startListening failed: " + e);
		}
	}

	public synchronized void stopListening(Context context)
	{
		if (!mListening)
			return;
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		} catch (Exception e) {
			Log.e(TAG, "stopListening failed: " + e);
		}
		// Cleared even if LISTEN_NONE threw, so the next startListening registers again.
		mListening = false;
		Log.v(TAG, "stopListening");
	}

	public void registerHandler(Handler target, int what)
	{
		mHandlers.put(target, what);
	}

	public void unregisterHandler(Handler target)
	{
		mHandlers.remove(target);
	}

	public State getState()
	{
		return mState;
	}

	/**
	 * Stores the new state and tells each handler; the event carries the current SIP call id so
	 * CallControl routes it to that call's state machine (unknown ids are dropped there).
	 */
	private void CallStateChanged(int state)
	{
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			mState = State.RINGING;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			mState = State.OFF_HOOK;
			break;
		// CALL_STATE_IDLE and any value not named above map to IDLE.
		default:
			mState = State.IDLE;
			break;
		}
		Log.v(TAG, "Cellular call state " + mState);

		// Each handler gets a Message of its own, obtained fresh, because a Message can be sent
		// only once.
		for (Handler h : mHandlers.keySet()) {
			Message message = Message.obtain(h, mHandlers.get(h));
			// The call id is read at each change, so the event names the SIP call that is current
			// at that moment.
			message.obj = new Events.TelephonyEvent(mService.callLevelControl().GetCurrentCallId(), mState);
			h.sendMessage(message);
		}
	}
}
