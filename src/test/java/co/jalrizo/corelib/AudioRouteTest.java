/*
 * Drives one outgoing call into its call screen and checks that the speaker button moves audio to
 * and from the loudspeaker. It does this first as a plain toggle, and then, once a Bluetooth
 * headset is connected, through the route list the button opens. The test brings up a licensed
 * engine with one registered account and builds the call screen by hand from the intent the
 * dialler starts. It waits for the engine to report the call established before pressing anything.
 * At the end it cycles the screen through background and foreground, ends the call and checks that
 * no wired-headset plug receiver outlives the destroyed screen.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.AwaitRegistered;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static co.jalrizo.corelib.TestSupport.StartEngine;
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
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/** Job 9 (speaker and audio route): in an established call the call screen's controls move the audio. */
@RunWith(RobolectricTestRunner.class)
public class AudioRouteTest {

	@Test
	public void speakerButtonAndRouteListSwitchTheSpeaker() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		License(true);
		Grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT);
		Profile account = Office();
		SaveAccounts(account);

		BackgroundEngine engine = StartEngine();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AwaitRegistered(account);

		// the headset profile is there, with no headset connected yet
		BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		// Registered as the adapter's HEADSET profile proxy, so profile lookups made by the app
		// get this object; its device list is filled later in the test.
		BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);

		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		// Dials 1234 through MakeCall directly rather than through the dialler keys, with the
		// three leading arguments left empty as null, null and -1.
		new MakeCall().DialNumber(null, null, -1, "1234", engine, main);
		// Robolectric does not launch the call screen itself, so the started intent is read back
		// and the screen is built from it with its call id extra.
		Intent callIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), callIntent.getComponent().getClassName());
		ActivityController<CallScreen> controller = Robolectric.buildActivity(CallScreen.class, callIntent).setup();
		CallScreen screen = controller.get();
		// A missing extra gives -1, which matches no call and would leave the wait below
		// unsatisfied.
		int callId = callIntent.getIntExtra("callId", -1);
		Await(() -> CallState(engine, callId) == CallDisplayState.ESTABLISHED);

		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertFalse(audio.isSpeakerphoneOn());
		// With no headset connected, one click switches the speaker on and a second switches it
		// off; the settings record route 1 while the speaker is on.
		screen.findViewById(R.id.speakerButton).performClick();
		IdleStep();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(1, SharedSettings.Instance().getCurrentAudioRoute());
		screen.findViewById(R.id.speakerButton).performClick();
		IdleStep();
		assertFalse(audio.isSpeakerphoneOn());

		// a Bluetooth headset connects: the speaker button now offers the route list
		shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
		// The state-change broadcast tells the app that a headset connected, and the shadow
		// already lists the device, so both sources agree.
		app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
		IdleStep();
		screen.findViewById(R.id.speakerButton).performClick();
		IdleStep();
		// With a headset present the click opens a dialog instead of toggling, and it is the
		// latest dialog shown.
		AlertDialog routes = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(routes);
		// Item 1 gives the same speaker route as the plain button, so route 1 is recorded again.
		shadowOf(routes).clickOnItem(1); // Speaker
		IdleStep();
		assertTrue(audio.isSpeakerphoneOn());
		assertEquals(1, SharedSettings.Instance().getCurrentAudioRoute());

		// to the background and back, then the call ends: the audio routing stops with the screen
		controller.pause().stop().restart().resume();
		screen.findViewById(R.id.endButton).performClick();
		Await(() -> engine.callLevelControl().CallDisplayList().isEmpty());
		// Destroying the screen must unregister its headset-plug receiver, so the count of
		// registered receivers whose filter holds ACTION_HEADSET_PLUG has to be 0.
		controller.pause().stop().destroy();
		assertEquals(0, shadowOf(app).getRegisteredReceivers().stream()
				.filter(r -> r.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)).count());
	}

	/**
	 * Returns null while the engine lists no call under that id, so a wait on ESTABLISHED keeps
	 * polling until the call both exists and is established.
	 */
	private static CallDisplayState CallState(BackgroundEngine engine, int callId) {
		CallDisplayInfo info = engine.callLevelControl().CallDisplayList().get(callId);
		return info == null ? null : info.state;
	}

	/**
	 * Runs the main looper through 50 ms of posted work, then sleeps 20 ms of real time so work on
	 * other threads can catch up before the next assertion.
	 */
	private static void IdleStep() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Thread.sleep(20);
	}
}
