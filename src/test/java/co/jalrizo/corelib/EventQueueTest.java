package co.jalrizo.corelib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connection queue: an event that waits holds the later ones until it completes. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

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
	public void timerEventHoldsLaterEventsUntilMarkedCompleteAndWoken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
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
		final RegistrationControl control = Robolectric.buildService(BackgroundEngine.class).create().get().Control();
		assertTrue(Await(() -> control.currentConnectionState instanceof ConnectionState.StateNotConnected));

		// the lifecycle observer's timer event, then the network comes up
		Intent timer = new Intent(SessionTalkLifeCycleObserver.CONNECTION_STATE_MACHINE_INTENT);
		timer.putExtra("connectionEvent", new Events.TimerEvent());
		LocalBroadcastManager.getInstance(app).sendBroadcast(timer);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		// 400 ms of the timer's 500: the network event waits behind it
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(40);
		}
		assertTrue(control.currentConnectionState instanceof ConnectionState.StateNotConnected);

		// the timer completes and wakes the queue: the network event goes on to registration
		assertTrue(Await(() -> control.currentConnectionState instanceof ConnectionState.StateConnected));
		assertTrue(Await(() -> SharedSettings.Instance().DisplayState().get(account.ProfileId).state
				== RegistrationDisplayState.REGISTERED));
	}
}
