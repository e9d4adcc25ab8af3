package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static co.jalrizo.corelib.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;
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
		License(true);
		final Profile account = Office();
		SaveAccounts(account);
		UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();
		prefs.incomingCallsMode = "Push";
		StoreDB db = new StoreDB(app);
		db.openWrite();
		// The preferences are saved before the engine is created, so Push mode is in the store as
		// well as in memory.
		db.insertPrefs(prefs);
		db.close();

		final ServiceController<BackgroundEngine> first = Robolectric.buildService(BackgroundEngine.class).create();
		Bind(first.get());
		NetworkUp();
		// Registered first, so that going to the background has an account to unregister.
		AwaitRegistered(account);
		// the process lifecycle's provider, which the system creates from the manifest
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();

		// the app goes to the background: accounts unregister and the engine stops itself
		main.pause().stop();
		// isStoppedBySelf means the engine stopped itself rather than being destroyed by the test.
		Await(new Callable<Boolean>() { public Boolean call() { return shadowOf(first.get()).isStoppedBySelf(); } });
		assertTrue(Events.PushExpiryEvent.Expired);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED, State(account.ProfileId));
		// Destroyed so that the next engine is a fresh one, started by the push.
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
		// The push marks the account as having a pushed call and clears Expired.
		assertTrue(SharedSettings.Instance().PushCallsList().get(account.ProfileId));
		assertFalse(Events.PushExpiryEvent.Expired);

		// The engine is built with the push intent and given a start command, so it sees the
		// callId extra.
		final BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class, start).create().startCommand(0, 1).get();
		Bind(engine);
		NetworkUp();
		Await(new Callable<Boolean>() { public Boolean call() {
			// The INVITE is delivered only once the engine is connected.
			return engine.Control().currentConnectionState instanceof ConnectionState.StateConnected; } });

		// the pushed INVITE arrives from the engine
		final int callId = 1000000001;
		// The last argument marks the call as pushed. The call's tag must match the pushed callId.
		OnEngine(engine, new Runnable() { public void run() {
			engine.callLevelControl().IncomingCall("Bob", "sip:alice@sip.example.test", "sip:bob@push.test",
					account.ProfileId, callId, "c1@push.test", true); } });
		// The pushed call arriving sets Expired again.
		Await(new Callable<Boolean>() { public Boolean call() { return Events.PushExpiryEvent.Expired; } });
		CallDisplayInfo call = engine.callLevelControl().CallDisplayList().get(callId);
		assertTrue(call.pushCall);
		assertEquals("c1@push.test", call.callIdTag);

		// back in the foreground the app asks the engine for an app start
		shadowOf(app).clearStartedServices();
		main.start();
		// Four seconds of looper time for the foreground handling to start the engine.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		Intent appStart;
		// Other service starts may come first. Those without appStart are skipped, and running out
		// of starts fails.
		do {
			appStart = shadowOf(app).getNextStartedService();
			assertNotNull("no app start", appStart);
		} while (appStart.getStringExtra("appStart") == null);
		assertEquals(BackgroundEngine.class.getName(), appStart.getComponent().getClassName());
		assertEquals("AppStart", appStart.getStringExtra("appStart"));
	}

	/** The push server's word that a tunnel account registered (code 200) posts no failure notice. */
	@Test
	public void registrationSuccessPushPostsNoFailureNotice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Profile account = Office();
		SaveAccounts(account);
		BackgroundEngine engine = StartEngine();
		Bundle data = new Bundle();
		// "registration" marks a registration result rather than a call; code 200 is success.
		data.putString("registration", "1");
		data.putString("sipId", String.valueOf(account.ProfileId));
		data.putString("code", "200");
		Robolectric.buildService(SessionPushMessaging.class).create().get().onMessageReceived(new RemoteMessage(data));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNull(shadowOf(manager).getNotification(SessionPushMessaging.pushRegFailureId));
		// the receivers would otherwise take the next test's events
		engine.Cleanup();
	}
}
