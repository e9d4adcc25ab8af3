/*
 * Exercises whole call flows against a licensed engine with one registered account, which setUp
 * starts before each test. The flows are a call dialled by tapping the dialler keys, incoming
 * calls answered or rejected on the call screen, and clearing the dialled number with a long press
 * on backspace. A last test covers a push-routed incoming call that ends before any screen opens.
 * Incoming calls and state changes are injected straight into the engine's call control through
 * OnEngine. Each test then waits on the engine's call display list for the state it expects, and
 * the call log's last entry shows how a finished call was recorded.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 8 and 10: a call dialled from the dialler, and an incoming call, through CallScreen to its end. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	private Application mApp;
	private BackgroundEngine mEngine;
	private Profile mAccount;

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		Grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		License(true);
		mAccount = Office();
		mEngine = StartRegistered(mAccount);
	}

	/**
	 * Returns null when the engine lists no call under that id.
	 */
	private CallDisplayInfo call(int callId) {
		return mEngine.callLevelControl().CallDisplayList().get(callId);
	}

	/**
	 * The null check keeps the wait going while the call is not listed yet, instead of failing on
	 * the first poll.
	 */
	private void awaitState(final int callId, final CallDisplayState state) throws Exception {
		Await(() -> {
			CallDisplayInfo info = call(callId);
			return info != null && info.state == state;
		});
	}

	private void awaitNoCalls() throws Exception {
		Await(() -> mEngine.callLevelControl().CallDisplayList().isEmpty());
	}

	/**
	 * Each character taps the key whose resource id is named dialler plus that character, so
	 * "1234" taps dialler1 to dialler4; a number may hold only characters that have such a key.
	 * Idle first lets the screen finish setting up before the taps, and call1 is pressed last.
	 */
	private ActivityController<SessionTalkActivity> dial(String number) {
		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		Idle();
		for (char digit : number.toCharArray())
			main.get().findViewById(mApp.getResources().getIdentifier("dialler" + digit, "id",
					mApp.getPackageName())).performClick();
		main.get().findViewById(R.id.call1).performClick();
		return main;
	}

	@Test
	public void dialledCallIsAnsweredAndEndedFromCallScreen() throws Exception {
		License(false);
		ActivityController<SessionTalkActivity> main = dial("1234");
		// With the licence off, the call key starts nothing and the digits stay in the field, so
		// the second press of call1 below dials the same 1234.
		assertNull("dialled without a licence", shadowOf(main.get()).getNextStartedActivity());
		License(true);
		main.get().findViewById(R.id.call1).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), started.getComponent().getClassName());
		int callId = started.getIntExtra("callId", -1);
		assertEquals("1234", call(callId).dialledNumber);

		CallScreen screen = Robolectric.buildActivity(CallScreen.class, started).setup().get();
		awaitState(callId, CallDisplayState.ESTABLISHED);
		// The label shows the established text only once the screen has reacted to the state, so
		// it is awaited apart from the engine state.
		Await(() -> ((TextView) screen.findViewById(R.id.sipaccount_name)).getText().toString()
				.equals(mApp.getString(R.string.established)));

		screen.findViewById(R.id.endButton).performClick();
		awaitNoCalls();
		// Ending the call also finishes the call screen.
		Await(() -> screen.isFinishing());
		assertEquals("1234", lastLogged().number);
		assertEquals(CallType.OUTGOING, lastLogged().callType);
	}

	/**
	 * Returns the call screen for an incoming call after checking that it shows the answer cluster
	 * and the caller's display name; callers pass distinct ids so one call's entries do not clash
	 * with the next.
	 */
	private CallScreen ring(final int callId) throws Exception {
		// The call arrives under the account's own ProfileId with the last argument false, unlike
		// the push test below.
		OnEngine(mEngine, () -> mEngine.callLevelControl().IncomingCall("sip:bob@sip.example.test", "bob", "Bob",
				mAccount.ProfileId, callId, "tag", false));
		// peek does not consume the intent, so the get on the next line still returns it.
		Await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("incoming_call", false));
		CallScreen screen = Robolectric.buildActivity(CallScreen.class, started).setup().get();
		awaitState(callId, CallDisplayState.INCOMINGCALL);
		// 200 ms of main-looper time lets the screen's posted updates run before its views are
		// checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_cluster).getVisibility());
		assertEquals("Bob", ((TextView) screen.findViewById(R.id.calledparty)).getText().toString());
		return screen;
	}

	@Test
	public void incomingCallRingsAndIsAnsweredOrDeclined() throws Exception {
		CallScreen screen = ring(1000000001);
		screen.findViewById(R.id.answerBtn).performClick();
		awaitState(1000000001, CallDisplayState.ESTABLISHED);
		Await(() -> screen.findViewById(R.id.incoming_cluster).getVisibility() == View.GONE);
		screen.findViewById(R.id.endButton).performClick();
		awaitNoCalls();

		CallScreen second = ring(1000000002);
		// A rejected incoming call is logged as MISSED, which is the type the final assertion
		// reads.
		second.findViewById(R.id.rejectButton).performClick();
		awaitNoCalls();
		assertEquals(CallType.MISSED, lastLogged().callType);
	}

	/** A long press on backspace clears the number, also before the dialler has reached the engine. */
	@Test
	public void longPressClearsNumberBeforeEngineConnects() {
		// the engine's connection has not reached the dialler
		shadowOf(mApp).declareComponentUnbindable(new ComponentName(mApp, BackgroundEngine.class));
		// The engine service is declared unbindable, so the activity is set up with no engine
		// connection.
		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		main.findViewById(R.id.dialler1).performClick();
		main.findViewById(R.id.diallerbackspace).performLongClick();
		assertEquals("", ((TextView) main.findViewById(R.id.dialledNumber)).getText().toString());
	}

	/** A call to the account's push id that ends with no call screen open still clears that push id. */
	@Test
	public void pushCallEndedWithoutCallScreenClearsPushId() throws Exception {
		// The profile is read from SharedSettings instead of using mAccount because the final wait
		// reads this object's PushProfileIdList.
		final Profile account = SharedSettings.Instance().GetProfile(mAccount.ProfileId);
		// the id the push server registered the account under
		account.PushProfileIdList.add(77);
		// The call arrives under push id 77, not the account's ProfileId, with the last argument
		// true.
		OnEngine(mEngine, () -> mEngine.callLevelControl().IncomingCall("sip:bob@sip.example.test", "bob", "Bob",
				77, 1000000003, "tag", true));
		awaitState(1000000003, CallDisplayState.INCOMINGCALL);
		// the caller hangs up before the call screen opens
		OnEngine(mEngine, () -> mEngine.callLevelControl().CallStateChanged(12, 1000000003, 487, false, false));
		awaitNoCalls();
		// Once the call ends, 77 must be removed, leaving the list empty.
		Await(() -> account.PushProfileIdList.isEmpty());
	}

	/**
	 * Reads the last detail of the last summary; get(-1) throws IndexOutOfBoundsException if the
	 * log or its detail list is empty.
	 */
	private CallDetail lastLogged() {
		ArrayList<CallSummary> log = SharedSettings.Instance().CallSummaryList();
		ArrayList<CallDetail> details = log.get(log.size() - 1).callDetailList;
		return details.get(details.size() - 1);
	}
}
