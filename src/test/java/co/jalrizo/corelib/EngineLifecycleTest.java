package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 21: leaving the app from the menu takes the SIP stack and the engine service down. */
@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

	private static boolean Await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	@Test
	public void exitMenuShutsStackDownAndStopsEngine() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the manifest's process-lifecycle provider, which Robolectric does not install by itself
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		final Profile account = new Profile();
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
		final BackgroundEngine service = Robolectric.buildService(BackgroundEngine.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class),
				service.onBind(null));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Await(() -> SharedSettings.Instance().DisplayState().get(account.ProfileId).state
				== RegistrationDisplayState.REGISTERED));

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.exit_menu);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.get().isFinishing());
		// the finished screen goes away: the app is in the background with its exit pending
		main.pause().stop().destroy();

		assertTrue(Await(() -> shadowOf(service).isStoppedBySelf()));
		assertTrue(service.Control().StackShutdown());
		assertTrue(service.Control().currentConnectionState instanceof ConnectionState.StateConnectionIdle);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED,
				SharedSettings.Instance().DisplayState().get(account.ProfileId).state);
	}
}
