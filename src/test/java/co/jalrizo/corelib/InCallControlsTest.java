/*
 * Exercises the CallScreen buttons during live calls against a registered engine: mute, in-call
 * keypad, recording, hold, a second call with swap, merge and split, blind and attended transfer,
 * and adding and removing video. Each test dials through the main screen's dialler, waits until
 * the engine reports the call established and the screen shows it, then clicks buttons. After each
 * click it waits for the engine's CallDisplayList or flags to change before checking the screen.
 * The fields hold the current main and call screen controllers, so a second dial replaces mScreen
 * and later clicks go to the newest call screen.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.OnEngine;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Job 9: the CallScreen buttons during a call, each checked against the engine's answer. */
@RunWith(RobolectricTestRunner.class)
public class InCallControlsTest {
	private Application mApp;
	private BackgroundEngine mEngine;
	/**
	 * Built on the first dial and reused, so every call in a test is placed from the same main
	 * screen.
	 */
	private ActivityController<SessionTalkActivity> mMain;
	private ActivityController<CallScreen> mScreenController;
	/**
	 * Always the most recently opened call screen; view, click, option and text all read from it.
	 */
	private CallScreen mScreen;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// the dialler's 3 s tap guard is static and its reset died with the last test's looper
		Dialler.callprogress = false;
		Grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		License(true);
		mEngine = StartRegistered(Office());
	}

	private CallControl calls() {
		return mEngine.callLevelControl();
	}

	private void awaitState(int callId, CallDisplayState state) throws Exception {
		// The entry can be missing right after dialling or once the call ends, so it is checked
		// for null before its state is read.
		Await(() -> calls().CallDisplayList().get(callId) != null && calls().CallDisplayList().get(callId).state == state);
	}

	/** Dials from the main screen's dialler and opens the call screen it starts. */
	private CallScreen dial(String number) {
		if (mMain == null)
			mMain = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		// the dialler ignores a second tap within 3 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// A long press on backspace empties the number field before the new digits go in.
		mMain.get().findViewById(R.id.diallerbackspace).performLongClick();
		// Each digit is matched to a view id named dialler plus the digit, so '1' clicks dialler1.
		for (char digit : number.toCharArray())
			mMain.get().findViewById(mApp.getResources().getIdentifier("dialler" + digit, "id",
					mApp.getPackageName())).performClick();
		mMain.get().findViewById(R.id.call1).performClick();
		Intent started = shadowOf(mMain.get()).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), started.getComponent().getClassName());
		mScreenController = Robolectric.buildActivity(CallScreen.class, started).setup();
		mScreen = mScreenController.get();
		return mScreen;
	}

	private int established(String number) throws Exception {
		// The call id comes from the call screen's intent extra; -1 means it was absent.
		int callId = dial(number).getIntent().getIntExtra("callId", -1);
		awaitState(callId, CallDisplayState.ESTABLISHED);
		// the user sees the answer before touching the buttons
		Await(() -> text(R.id.sipaccount_name).equals(mApp.getString(R.string.established)));
		return callId;
	}

	private View view(int id) {
		return mScreen.findViewById(id);
	}

	private void click(int id) {
		view(id).performClick();
		Idle();
	}

	/** Picks a row of the "more options" list the options button opens. */
	private void option(int row) {
		click(R.id.transfer1);
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		// As the tests use them: row 0 transfers, row 1 records, row 2 turns video on or off.
		shadowOf(options.getListView()).performItemClick(row);
		Idle();
	}

	private void press(int key) {
		// Down and up share one timestamp, so the pair arrives as an immediate tap at the view's
		// corner.
		long t = SystemClock.uptimeMillis();
		view(key).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view(key).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private void endAll() throws Exception {
		click(R.id.endButton);
		// Waits until the engine drops every call, so the next dial starts from an empty list.
		Await(() -> calls().CallDisplayList().isEmpty());
	}

	@Test
	public void muteKeypadRecordingAndHold() throws Exception {
		int callId = established("1234");
		click(R.id.muteButton);
		// The engine answers on its own thread, so its flag is awaited rather than read at once.
		Await(() -> calls().CallMuted());
		assertTrue(view(R.id.muteButton).isSelected());

		click(R.id.dialpadButton);
		press(R.id.dtmf1);
		press(R.id.dtmfhash);
		// Keypad digits are appended to the called-party text, so 1 then # reads "1#".
		assertEquals("1#", text(R.id.calledparty));

		option(1);
		assertTrue(calls().CallDisplayList().get(callId).recordBtnActive);
		assertEquals(View.VISIBLE, view(R.id.recordcalltime).getVisibility());

		click(R.id.hold1);
		awaitState(callId, CallDisplayState.LOCALHOLD);
		assertTrue(calls().HoldState());
		// hold pauses the recording and the screen shows the hold
		assertFalse(calls().CallDisplayList().get(callId).recordBtnActive);
		Await(() -> text(R.id.sipaccount_name).equals(mApp.getString(R.string.hold)));
		assertTrue(view(R.id.hold1).isSelected());

		click(R.id.hold1);
		awaitState(callId, CallDisplayState.ESTABLISHED);
		assertFalse(calls().HoldState());
		assertTrue(calls().CallDisplayList().get(callId).recordBtnActive);
		endAll();
	}

	@Test
	public void secondCallSwapMergeSplitAndEnd() throws Exception {
		int first = established("1111");
		click(R.id.addButton1);
		// The add button starts SplashActivity; the second call is then placed from the kept main
		// screen.
		assertEquals(SplashActivity.class.getName(),
				shadowOf(mScreen).getNextStartedActivity().getComponent().getClassName());
		int second = established("2222");
		Await(() -> view(R.id.swap_cluster).getVisibility() == View.VISIBLE
				&& view(R.id.mergeButton1).getVisibility() == View.VISIBLE);

		click(R.id.swapCall);
		awaitState(second, CallDisplayState.LOCALHOLD);
		// After the swap the first call is current again and its number is shown.
		assertEquals(first, calls().GetCurrentCallId());
		Await(() -> text(R.id.calledparty).equals("1111"));

		// merging takes the held call off hold
		click(R.id.mergeButton1);
		awaitState(second, CallDisplayState.ESTABLISHED);
		assertTrue(calls().Conferencing());
		assertEquals(View.VISIBLE, view(R.id.splitButton1).getVisibility());

		click(R.id.splitButton1);
		// Split is checked without waiting: Conferencing is already false once the click has
		// idled.
		assertFalse(calls().Conferencing());
		assertEquals(View.VISIBLE, view(R.id.mergeButton1).getVisibility());

		// the end button ends both calls of a conference
		click(R.id.mergeButton1);
		endAll();
	}

	@Test
	public void blindAndAttendedTransfer() throws Exception {
		int callId = established("1111");
		option(0);
		// With one call, option 0 sets the transferring flag, and the next dial carries the
		// transfer extra; both calls then leave the list.
		assertTrue(SharedSettings.Instance().transferring);
		CallScreen referring = dial("5555");
		assertTrue(referring.getIntent().getBooleanExtra("transfer", false));
		Await(() -> calls().CallDisplayList().isEmpty());
		assertFalse(calls().CallDisplayList().containsKey(callId));

		established("1111");
		click(R.id.addButton1);
		established("2222");
		option(0);
		// With two calls, option 0 asks for confirmation; the positive button transfers one call
		// to the other and both leave the list.
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await(() -> calls().CallDisplayList().isEmpty());
	}

	@Test
	public void videoAddAndRemove() throws Exception {
		// Video needs both the global switch and the account switch on; the accelerometer lets the
		// screen register for the device's turns.
		SharedSettings.Instance().UserPrefs().enableGlobalVideo = true;
		SharedSettings.Instance().ActiveProfile().EnableSipVideo = true;
		SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		int callId = established("1234");
		assertTrue(calls().CallDisplayList().get(callId).videoEnabled);

		option(2);
		Await(() -> calls().CallDisplayList().get(callId).videoActive);
		Await(() -> view(R.id.videocontrols).getVisibility() == View.VISIBLE);
		// the engine's callback as the remote video arrives: the screen follows the device's turns
		OnEngine(mEngine, () -> calls().createRemoteRenderViewCallBack());
		Await(() -> !shadowOf(sensors).getListeners().isEmpty());

		option(2);
		Await(() -> !calls().CallDisplayList().get(callId).videoActive);
		Await(() -> view(R.id.videocontrols).getVisibility() == View.GONE);
		endAll();
		mScreenController.pause().stop().destroy();
		// Destroying the call screen has to unregister its sensor listener.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());

		// the next call, on the account with video now off, offers no video
		SharedSettings.Instance().ActiveProfile().EnableSipVideo = false;
		established("1235");
		click(R.id.transfer1);
		// With account video off the options list has two rows instead of three.
		assertEquals(2, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
		endAll();
	}
}
