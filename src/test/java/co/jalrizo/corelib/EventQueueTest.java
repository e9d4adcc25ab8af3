package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.AwaitRegistered;
import static co.jalrizo.corelib.TestSupport.NetworkUp;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The connection queue: an event that waits holds the later ones until it completes. */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

	@Test
	public void timerEventHoldsLaterEventsUntilMarkedCompleteAndWoken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Profile account = Office();
		SaveAccounts(account);
		final RegistrationControl control = Robolectric.buildService(BackgroundEngine.class).create().get().Control();
		Await(() -> control.currentConnectionState instanceof ConnectionState.StateNotConnected);

		// the lifecycle observer's timer event, then the network comes up
		Intent timer = new Intent(SessionTalkLifeCycleObserver.CONNECTION_STATE_MACHINE_INTENT);
		timer.putExtra("connectionEvent", new Events.TimerEvent());
		LocalBroadcastManager.getInstance(app).sendBroadcast(timer);
		NetworkUp();

		// 400 ms of the timer's 500: the network event waits behind it
		for (int i = 0; i < 8; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(40);
		}
		assertTrue(control.currentConnectionState instanceof ConnectionState.StateNotConnected);

		// the timer completes and wakes the queue: the network event goes on to registration
		Await(() -> control.currentConnectionState instanceof ConnectionState.StateConnected);
		AwaitRegistered(account);
	}
}
