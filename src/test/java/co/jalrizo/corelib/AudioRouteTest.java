package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Job 9 (speaker and audio route): in an established call the call screen's controls move the audio. */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {

	@Test
	public void speakerButtonAndRouteListSwitchTheSpeaker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
		Profile account = new Profile();
		account.AccountName = "office";
		account.Username = "alice";
		account.Domain = "sip.example.test";
		ArrayList<Profile> accounts = new ArrayList<Profile>();
		accounts.add(account);
		StoreDB db = new StoreDB(app);
		db.openWrite();
		db.insertDummyRow();
		db.insertSIPProfiles(accounts);
		db.close();

		BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class), engine.onBind(null));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		for (int i = 0; i < 200 && !IsRegistered(account.ProfileId); i++)
			Idle();
		assertTrue(IsRegistered(account.ProfileId));

		// the headset profile is there, with no headset connected yet
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		new MakeCall().DialNumber(null, null, -1, "1234", engine, main);
		Intent callIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), callIntent.getComponent().getClassName());
		CallScreen screen = Robolectric.buildActivity(CallScreen.class, callIntent).setup().get();
		int callId = callIntent.getIntExtra("callId", -1);
		for (int i = 0; i < 200 && CallState(engine, callId) != CallDisplayState.ESTABLISHED; i++)
			Idle();
		assertEquals(CallDisplayState.ESTABLISHED, CallState(engine, callId));

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(audio.isSpeakerphoneOn());
		screen.findViewById(R.id.speakerButton).performClick();
		Idle();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(1, SharedSettings.Instance().getCurrentAudioRoute());
		screen.findViewById(R.id.speakerButton).performClick();
		Idle();
		assertFalse(audio.isSpeakerphoneOn());

		// a Bluetooth headset connects: the speaker button now offers the route list
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		Idle();
		screen.findViewById(R.id.speakerButton).performClick();
		Idle();
		AlertDialog routes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(routes);
		shadowOf(routes).clickOnItem(1); // Speaker
		Idle();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(1, SharedSettings.Instance().getCurrentAudioRoute());
	}

	private static boolean IsRegistered(int profileId) {
		AccountInfo info = SharedSettings.Instance().DisplayState().get(profileId);
		return info != null && info.state == RegistrationDisplayState.REGISTERED;
	}

	private static CallDisplayState CallState(BackgroundEngine engine, int callId) {
		CallDisplayInfo info = engine.callLevelControl().CallDisplayList().get(callId);
		return info == null ? null : info.state;
	}

	private static void Idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(20);
	}
}
