package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumSet;
import java.util.Set;

/**
 * Routes call audio between earpiece, speaker, wired headset and Bluetooth headset for the call
 * screen. A device the user picks wins while it is available; otherwise a Bluetooth headset, then a
 * wired headset, then the route the call started with is used.
 */
public class AppRTCAudioManager {

	private static final String TAG = "AppRTCAudioManager";

	public enum AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, BLUETOOTH, NONE }

	/** Told of the selected device and the available ones whenever either changes, on the UI thread. */
	public interface AudioManagerEvents {
		void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
	}

	private final Context mContext;
	private final AudioManager mAudioManager;
	private final AppRTCBluetoothManager mBluetoothManager;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AudioManagerEvents mEvents;
	private boolean mRunning = false;
	private boolean mSavedSpeakerphone;
	private boolean mHasWiredHeadset = false;
	private AudioDevice mDefaultDevice = AudioDevice.EARPIECE;
	private AudioDevice mUserSelected = AudioDevice.NONE;
	private AudioDevice mSelected = AudioDevice.NONE;
	private Set<AudioDevice> mAvailable = EnumSet.noneOf(AudioDevice.class);

	/** Wired headset plugged or unplugged: the route is chosen again. */
	private final BroadcastReceiver mWiredHeadsetReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The plug broadcast carries state 1 for plugged and 0 for unplugged; a missing extra
			// counts as unplugged.
			mHasWiredHeadset = intent.getIntExtra("state", 0) == 1;
			Log.v(TAG, "wired headset " + (mHasWiredHeadset ? "plugged" : "unplugged"));
			UpdateAudioDeviceState();
		}
	};

	private AppRTCAudioManager(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		mBluetoothManager = new AppRTCBluetoothManager(context, this);
	}

	public static AppRTCAudioManager create(Context context) {
		return new AppRTCAudioManager(context);
	}

	public AppRTCBluetoothManager BluetoothManager() {
		return mBluetoothManager;
	}

	/**
	 * Starts routing. The speaker state found here is kept as the default route, since the service may
	 * already have switched the speaker on for this call, and is restored by stop().
	 */
	public void start(AudioManagerEvents events) {
		// A second start() is ignored, so the saved speaker state is not replaced by one this
		// class has set itself.
		if (mRunning) return;
		mEvents = events;
		mRunning = true;
		mSavedSpeakerphone = mAudioManager.isSpeakerphoneOn();
		// For example, if the speaker is already on here, a call with no headset stays on the
		// speaker.
		mDefaultDevice = mSavedSpeakerphone ? AudioDevice.SPEAKER_PHONE : AudioDevice.EARPIECE;
		mHasWiredHeadset = HasWiredHeadset();
		mUserSelected = AudioDevice.NONE;
		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// Context.RECEIVER_EXPORTED exists only from API 33, so older versions use the
		// two-argument form.
		if (Build.VERSION.SDK_INT >= 33)
			mContext.registerReceiver(mWiredHeadsetReceiver, filter, Context.RECEIVER_EXPORTED);
		else
			mContext.registerReceiver(mWiredHeadsetReceiver, filter);
		mBluetoothManager.Start();
		UpdateAudioDeviceState();
	}

	/** Stops routing: Bluetooth audio is released and the speaker state from start() comes back. */
	public void stop() {
		if (!mRunning) return;
		mRunning = false;
		// This is cleared first, so a notification already posted to the UI thread finds no
		// listener and is dropped.
		mEvents = null;
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that case is only logged.
		try {
			mContext.unregisterReceiver(mWiredHeadsetReceiver);
		} catch (IllegalArgumentException e) {
			Log.v(TAG, "wired headset receiver was not registered");
		}
		mBluetoothManager.Stop();
		// This is the state saved by start(), restored after Bluetooth audio has been released.
		SetSpeakerphoneOn(mSavedSpeakerphone);
		mSelected = AudioDevice.NONE;
		mAvailable = EnumSet.noneOf(AudioDevice.class);
	}

	/** The user's choice; a device not available now is not kept and the automatic route applies. */
	public void selectAudioDevice(AudioDevice device) {
		Log.v(TAG, "selectAudioDevice " + device);
		mUserSelected = device;
		UpdateAudioDeviceState();
	}

	/** A wired headset or headphones among the current outputs. */
	private boolean HasWiredHeadset() {
		for (AudioDeviceInfo info : mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
			int type = info.getType();
			if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
					|| type == AudioDeviceInfo.TYPE_USB_HEADSET)
				return true;
		}
		return false;
	}

	private void SetSpeakerphoneOn(boolean on) {
		if (mAudioManager.isSpeakerphoneOn() != on)
			mAudioManager.setSpeakerphoneOn(on);
	}

	/**
	 * Works out the available devices and the one to use, applies it (speaker, Bluetooth SCO) and
	 * tells the listener when anything changed. Also called by the Bluetooth manager on headset events.
	 */
	void UpdateAudioDeviceState() {
		if (!mRunning) return;
		AppRTCBluetoothManager.State bt = mBluetoothManager.getState();
		// A headset counts as available while idle and also while its SCO link is connecting or
		// connected.
		boolean btAvailable = bt == AppRTCBluetoothManager.State.HEADSET_AVAILABLE
				|| bt == AppRTCBluetoothManager.State.SCO_CONNECTING || bt == AppRTCBluetoothManager.State.SCO_CONNECTED;

		// The speaker is always offered; the wired headset takes the earpiece's place, so the two
		// never appear together.
		Set<AudioDevice> available = EnumSet.of(AudioDevice.SPEAKER_PHONE,
				mHasWiredHeadset ? AudioDevice.WIRED_HEADSET : AudioDevice.EARPIECE);
		if (btAvailable) available.add(AudioDevice.BLUETOOTH);
		// A choice that disappears is forgotten: when a lost Bluetooth headset returns, the
		// automatic route applies, not the old choice.
		if (!available.contains(mUserSelected)) mUserSelected = AudioDevice.NONE;

		AudioDevice selected;
		if (mUserSelected != AudioDevice.NONE) selected = mUserSelected;
		else if (btAvailable) selected = AudioDevice.BLUETOOTH;
		else if (mHasWiredHeadset) selected = AudioDevice.WIRED_HEADSET;
		else selected = mDefaultDevice;

		// SCO is opened only from HEADSET_AVAILABLE, and closed only while connecting or connected
		// when another device is chosen.
		if (selected == AudioDevice.BLUETOOTH && bt == AppRTCBluetoothManager.State.HEADSET_AVAILABLE)
			mBluetoothManager.StartSco();
		else if (selected != AudioDevice.BLUETOOTH && bt != AppRTCBluetoothManager.State.HEADSET_AVAILABLE && btAvailable)
			mBluetoothManager.StopSco();
		// The speaker is on only when it is the selected device; every other route turns it off.
		SetSpeakerphoneOn(selected == AudioDevice.SPEAKER_PHONE);

		// The hardware is set on every call, but the listener hears only real changes.
		if (selected == mSelected && available.equals(mAvailable)) return;
		mSelected = selected;
		mAvailable = available;
		Log.v(TAG, "audio device " + selected + " of " + available);
		final AudioDevice device = selected;
		// The listener gets its own copy, so it never shares a set with this class.
		final Set<AudioDevice> devices = EnumSet.copyOf(available);
		Runnable notify = new Runnable() {
			public void run() {
				if (mEvents != null) mEvents.onAudioDeviceChanged(device, devices);
			}
		};
		// On the UI thread the listener runs at once; from any other thread it is posted there.
		if (Looper.myLooper() == Looper.getMainLooper()) notify.run();
		else mHandler.post(notify);
	}
}
