package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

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
		shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
		mAccount = new Profile();
		mAccount.AccountName = "office";
		mAccount.Username = "alice";
		mAccount.Domain = "sip.example.test";
		ArrayList<Profile> accounts = new ArrayList<Profile>();
		accounts.add(mAccount);
		StoreDB db = new StoreDB(mApp);
		db.openWrite();
		db.insertDummyRow();
		db.insertSIPProfiles(accounts);
		db.close();
		mEngine = Robolectric.buildService(BackgroundEngine.class).create().get();
		shadowOf(mApp).setComponentNameAndServiceForBindService(new ComponentName(mApp, BackgroundEngine.class),
				mEngine.onBind(null));
		license(true);
		// the system's word that the network is up, with the link a device reports
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> {
			AccountInfo info = SharedSettings.Instance().DisplayState().get(mAccount.ProfileId);
			return info != null && info.state == RegistrationDisplayState.REGISTERED;
		});
	}

	private void license(boolean on) {
		mApp.getSharedPreferences(mApp.getString(R.string.app_name), 0).edit().putBoolean("license", on).commit();
	}

	/** Idles the main looper while the engine thread works, until the condition holds or 8 s pass. */
	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 160 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	/** Runs r on the engine's HandlerThread, where the native engine calls back. */
	private static void onEngine(Runnable r) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && "BackgroundEngine".equals(t.getName())) {
				new Handler(((HandlerThread) t).getLooper()).post(r);
				return;
			}
		throw new AssertionError("no engine thread");
	}

	private CallDisplayInfo call(int callId) {
		return mEngine.callLevelControl().CallDisplayList().get(callId);
	}

	private void awaitState(final int callId, final CallDisplayState state) throws Exception {
		await(() -> {
			CallDisplayInfo info = call(callId);
			return info != null && info.state == state;
		});
	}

	private void awaitNoCalls() throws Exception {
		await(() -> mEngine.callLevelControl().CallDisplayList().isEmpty());
	}

	private ActivityController<SessionTalkActivity> dial(String number) {
		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		for (char digit : number.toCharArray())
			main.get().findViewById(mApp.getResources().getIdentifier("dialler" + digit, "id",
					mApp.getPackageName())).performClick();
		main.get().findViewById(R.id.call1).performClick();
		return main;
	}

	@Test
	public void dialledCallIsAnsweredAndEndedFromCallScreen() throws Exception {
		license(false);
		ActivityController<SessionTalkActivity> main = dial("1234");
		assertNull("dialled without a licence", shadowOf(main.get()).getNextStartedActivity());
		license(true);
		main.get().findViewById(R.id.call1).performClick();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), started.getComponent().getClassName());
		int callId = started.getIntExtra("callId", -1);
		assertEquals("1234", call(callId).dialledNumber);

		CallScreen screen = Robolectric.buildActivity(CallScreen.class, started).setup().get();
		awaitState(callId, CallDisplayState.ESTABLISHED);
		await(() -> ((TextView) screen.findViewById(R.id.sipaccount_name)).getText().toString()
				.equals(mApp.getString(R.string.established)));

		screen.findViewById(R.id.endButton).performClick();
		awaitNoCalls();
		await(() -> screen.isFinishing());
		assertEquals("1234", lastLogged().number);
		assertEquals(CallType.OUTGOING, lastLogged().callType);
	}

	private CallScreen ring(final int callId) throws Exception {
		onEngine(() -> mEngine.callLevelControl().IncomingCall("sip:bob@sip.example.test", "bob", "Bob",
				mAccount.ProfileId, callId, "tag", false));
		await(() -> shadowOf(mApp).peekNextStartedActivity() != null);
		Intent started = shadowOf(mApp).getNextStartedActivity();
		assertTrue(started.getBooleanExtra("incoming_call", false));
		CallScreen screen = Robolectric.buildActivity(CallScreen.class, started).setup().get();
		awaitState(callId, CallDisplayState.INCOMINGCALL);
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
		await(() -> screen.findViewById(R.id.incoming_cluster).getVisibility() == View.GONE);
		screen.findViewById(R.id.endButton).performClick();
		awaitNoCalls();

		CallScreen second = ring(1000000002);
		second.findViewById(R.id.rejectButton).performClick();
		awaitNoCalls();
		assertEquals(CallType.MISSED, lastLogged().callType);
	}

	private CallDetail lastLogged() {
		ArrayList<CallSummary> log = SharedSettings.Instance().CallSummaryList();
		ArrayList<CallDetail> details = log.get(log.size() - 1).callDetailList;
		return details.get(details.size() - 1);
	}
}
