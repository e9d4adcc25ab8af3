package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Job 16 (client side): in Push mode the app going to the background shuts the engine down; a push
 * message starts it again in push mode and the pushed call comes in; back in the foreground the app
 * starts the engine as an app start.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void backgroundPushCallAndForeground() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
		final Profile account = new Profile();
		account.AccountName = "office";
		account.Username = "alice";
		account.Domain = "sip.example.test";
		ArrayList<Profile> accounts = new ArrayList<Profile>();
		accounts.add(account);
		UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();
		prefs.incomingCallsMode = "Push";
		StoreDB db = new StoreDB(app);
		db.openWrite();
		db.insertDummyRow();
		db.insertSIPProfiles(accounts);
		db.insertPrefs(prefs);
		db.close();

		final ServiceController<BackgroundEngine> first = Robolectric.buildService(BackgroundEngine.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class), first.get().onBind(null));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Await(new Callable<Boolean>() { public Boolean call() { return State(account) == RegistrationDisplayState.REGISTERED; } });
		// the process lifecycle's provider, which the system creates from the manifest
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();

		// the app goes to the background: accounts unregister and the engine stops itself
		main.pause().stop();
		Await(new Callable<Boolean>() { public Boolean call() { return shadowOf(first.get()).isStoppedBySelf(); } });
		assertTrue(Events.PushExpiryEvent.Expired);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED, State(account));
		first.destroy();

		// a call for the account is pushed, as the messaging service delivers it
		shadowOf(app).clearStartedServices();
		Bundle data = new Bundle();
		data.putString("sipId", String.valueOf(account.ProfileId));
		data.putString("callId", "c1@push.test");
		Robolectric.buildService(SessionPushMessaging.class).create().get().onMessageReceived(new RemoteMessage(data));
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundEngine.class.getName(), start.getComponent().getClassName());
		assertEquals("c1@push.test", start.getStringExtra("callId"));
		assertTrue(SharedSettings.Instance().PushCallsList().get(account.ProfileId));
		assertFalse(Events.PushExpiryEvent.Expired);

		final BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class, start).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class), engine.onBind(null));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Await(new Callable<Boolean>() { public Boolean call() {
			return engine.Control().currentConnectionState instanceof ConnectionState.StateConnected; } });

		// the pushed INVITE arrives from the engine
		final int callId = 1000000001;
		OnEngine(new Runnable() { public void run() {
			engine.callLevelControl().IncomingCall("Bob", "sip:alice@sip.example.test", "sip:bob@push.test",
					account.ProfileId, callId, "c1@push.test", true); } });
		Await(new Callable<Boolean>() { public Boolean call() { return Events.PushExpiryEvent.Expired; } });
		CallDisplayInfo call = engine.callLevelControl().CallDisplayList().get(callId);
		assertTrue(call.pushCall);
		assertEquals("c1@push.test", call.callIdTag);

		// back in the foreground the app asks the engine for an app start
		shadowOf(app).clearStartedServices();
		main.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent appStart;
		do {
			appStart = shadowOf(app).getNextStartedService();
			assertNotNull("no app start", appStart);
		} while (appStart.getStringExtra("appStart") == null);
		assertEquals(BackgroundEngine.class.getName(), appStart.getComponent().getClassName());
		assertEquals("AppStart", appStart.getStringExtra("appStart"));
	}

	private static RegistrationDisplayState State(Profile account) {
		AccountInfo info = SharedSettings.Instance().DisplayState().get(account.ProfileId);
		return info == null ? null : info.state;
	}

	private static void Await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 250 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	private static void OnEngine(Runnable r) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && "BackgroundEngine".equals(t.getName()) && ((HandlerThread) t).getLooper() != null) {
				new Handler(((HandlerThread) t).getLooper()).post(r);
				return;
			}
		throw new AssertionError("no engine thread");
	}
}
