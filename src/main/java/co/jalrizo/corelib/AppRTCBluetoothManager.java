package co.jalrizo.corelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

/**
 * Follows the Bluetooth headset profile and the SCO audio link for AppRTCAudioManager, so the call
 * screen can offer a Bluetooth route and audio can be moved to the headset and back.
 */
public class AppRTCBluetoothManager {

	private static final String TAG = "AppRTCBluetoothManager";

	public enum State { UNINITIALIZED, HEADSET_UNAVAILABLE, HEADSET_AVAILABLE, SCO_CONNECTING, SCO_CONNECTED }

	private final Context mContext;
	private final AppRTCAudioManager mOwner;
	private final AudioManager mAudioManager;
	private State mState = State.UNINITIALIZED;
	private BluetoothAdapter mAdapter;
	private BluetoothHeadset mHeadset;

	/** The headset profile proxy comes and goes with the Bluetooth service. */
	private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			// Callbacks that arrive after Stop(), when the state is UNINITIALIZED, are ignored.
			if (profile != BluetoothProfile.HEADSET || mState == State.UNINITIALIZED) return;
			mHeadset = (BluetoothHeadset) proxy;
			// The state is updated before the owner is told, because the owner reads it back
			// through getState().
			UpdateDevice();
			mOwner.UpdateAudioDeviceState();
		}

		@Override
		public void onServiceDisconnected(int profile) {
			if (profile != BluetoothProfile.HEADSET || mState == State.UNINITIALIZED) return;
			// SCO is stopped while the state still says SCO, since StopSco() returns early
			// otherwise.
			StopSco();
			mHeadset = null;
			mState = State.HEADSET_UNAVAILABLE;
			mOwner.UpdateAudioDeviceState();
		}
	};

	/** Headset connections and SCO audio link changes. */
	private final BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mState == State.UNINITIALIZED) return;
			if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
				// On disconnect SCO is dropped first, because UpdateDevice() leaves a connecting
				// or connected state untouched.
				if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED) == BluetoothProfile.STATE_DISCONNECTED)
					StopSco();
				UpdateDevice();
			} else if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
				int audio = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
				// Audio connected counts only when a link was requested, moving SCO_CONNECTING to
				// SCO_CONNECTED.
				if (audio == BluetoothHeadset.STATE_AUDIO_CONNECTED && mState == State.SCO_CONNECTING) {
					mState = State.SCO_CONNECTED;
				} else if (audio == BluetoothHeadset.STATE_AUDIO_DISCONNECTED && !isInitialStickyBroadcast()
						&& mState == State.SCO_CONNECTED) {
					StopSco();
				}
			}
			Log.v(TAG, "headset event " + intent.getAction() + ", state " + mState);
			mOwner.UpdateAudioDeviceState();
		}
	};

	AppRTCBluetoothManager(Context context, AppRTCAudioManager owner) {
		mContext = context;
		mOwner = owner;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public State getState() {
		return mState;
	}

	/** Asks for the headset profile and listens for headsets; without Bluetooth no headset is ever available. */
	void Start() {
		if (mState != State.UNINITIALIZED) return;
		BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
		mAdapter = manager == null ? null : manager.getAdapter();
		// This leaves UNINITIALIZED even without an adapter, so Stop() still resets and a later
		// Start() is ignored.
		mState = State.HEADSET_UNAVAILABLE;
		if (mAdapter == null) {
			Log.v(TAG, "no Bluetooth adapter");
			return;
		}
		IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		if (Build.VERSION.SDK_INT >= 33)
			mContext.registerReceiver(mHeadsetReceiver, filter, Context.RECEIVER_EXPORTED);
		else
			mContext.registerReceiver(mHeadsetReceiver, filter);
		try {
			// The proxy arrives later through mProfileListener; until it does, no headset is
			// available.
			if (!mAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET))
				Log.v(TAG, "headset profile proxy not available");
		} catch (SecurityException e) {
			Log.v(TAG, "no permission for the headset profile");
		}
	}

	/** Drops the SCO link, the receiver and the profile proxy. */
	void Stop() {
		if (mState == State.UNINITIALIZED) return;
		StopSco();
		// The receiver and the proxy exist only when Start() found an adapter.
		if (mAdapter != null) {
			try {
				mContext.unregisterReceiver(mHeadsetReceiver);
			} catch (IllegalArgumentException e) {
				Log.v(TAG, "headset receiver was not registered");
			}
			if (mHeadset != null) mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
		}
		mHeadset = null;
		mState = State.UNINITIALIZED;
	}

	/** Opens the SCO audio link to the headset; connected once the headset reports audio connected. */
	boolean StartSco() {
		// Returns false unless a headset is available and idle, so repeated calls while connecting
		// do nothing.
		if (mState != State.HEADSET_AVAILABLE) return false;
		mState = State.SCO_CONNECTING;
		mAudioManager.startBluetoothSco();
		mAudioManager.setBluetoothScoOn(true);
		Log.v(TAG, "SCO connecting");
		return true;
	}

	/** Closes the SCO audio link; the headset stays available. */
	void StopSco() {
		if (mState != State.SCO_CONNECTING && mState != State.SCO_CONNECTED) return;
		mAudioManager.stopBluetoothSco();
		mAudioManager.setBluetoothScoOn(false);
		mState = State.HEADSET_AVAILABLE;
		Log.v(TAG, "SCO stopped");
	}

	/** A headset is available while the profile reports a connected device. */
	private void UpdateDevice() {
		// While SCO is connecting or connected the state is kept; callers stop SCO first when the
		// headset goes.
		if (mState == State.SCO_CONNECTING || mState == State.SCO_CONNECTED) return;
		boolean connected = false;
		try {
			connected = mHeadset != null && !mHeadset.getConnectedDevices().isEmpty();
		} catch (SecurityException e) {
			Log.v(TAG, "no permission for headset devices");
		}
		mState = connected ? State.HEADSET_AVAILABLE : State.HEADSET_UNAVAILABLE;
	}
}
