package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.AwaitRegistered;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.NetworkUp;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.OnEngine;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The connection queue: an event that waits holds the later ones until it completes; one whose handler
 * throws is dropped; a user agent that cannot be created waits for the next network event.
 */
@RunWith(RobolectricTestRunner.class)
public class EventQueueTest {

	@Test
	public void timerEventHoldsLaterEventsUntilMarkedCompleteAndWoken() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Profile account = Office();
		SaveAccounts(account);
		final RegistrationControl control = Robolectric.buildService(BackgroundEngine.class).create().get().Control();
		// events are sent only once the engine reaches StateNotConnected, so the timer event meets
		// a known state
		Await(() -> control.currentConnectionState instanceof ConnectionState.StateNotConnected);

		// the lifecycle observer's timer event, then the network comes up
		Intent timer = new Intent(SessionTalkLifeCycleObserver.CONNECTION_STATE_MACHINE_INTENT);
		// the event rides in the "connectionEvent" extra of a local broadcast, the same way the
		// lifecycle observer sends it
		timer.putExtra("connectionEvent", new Events.TimerEvent());
		LocalBroadcastManager.getInstance(app).sendBroadcast(timer);
		NetworkUp();

		// 400 ms of the timer's 500: the network event waits behind it
		for (int i = 0; i < 8; i++) {
			// each step moves the main looper 50 ms and sleeps 40 ms of real time so the engine
			// thread can act; 8 steps give 400 ms
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(40);
		}
		// still not connected: the network event has not been handled behind the unfinished timer
		assertTrue(control.currentConnectionState instanceof ConnectionState.StateNotConnected);

		// the timer completes and wakes the queue: the network event goes on to registration
		Await(() -> control.currentConnectionState instanceof ConnectionState.StateConnected);
		AwaitRegistered(account);
	}

	@Test
	public void eventWhoseHandlerThrowsIsDropped() throws Exception {
		SaveAccounts(Office());
		final BackgroundEngine service = Robolectric.buildService(BackgroundEngine.class).create().get();
		final RegistrationControl control = service.Control();
		Await(() -> control.currentConnectionState instanceof ConnectionState.StateNotConnected);
		// a state whose handler fails on every event
		control.currentConnectionState = new ConnectionState.Base() {
			public ConnectionState.Base OnEnter(RegistrationControl rc) {
				return null;
			}

			public ConnectionState.Base OnEvent(RegistrationControl rc, SessionTalkEvent ev) {
				throw new IllegalStateException();
			}
		};
		// the network event reaches the throwing handler
		NetworkUp();
		Idle();
		// the engine thread is free again for the next message
		final boolean[] next = { false };
		OnEngine(service, () -> next[0] = true);
		Await(() -> next[0]);
		// the receivers would otherwise take the next test's events
		service.Cleanup();
	}

	@Test
	public void userAgentThatCannotBeCreatedWaitsForNextNetworkEvent() throws Exception {
		SaveAccounts(Office());
		ServiceController<BackgroundEngine> engine = Robolectric.buildService(BackgroundEngine.class);
		// the native stack fails to create its user agent
		final RegistrationControl control = spy(engine.get().Control());
		doReturn(false).when(control).CreateUserAgent();
		ReflectionHelpers.setField(engine.get(), "mControl", control);
		engine.create();
		Await(() -> control.currentConnectionState instanceof ConnectionState.StateNotConnected);

		NetworkUp();
		// 20 rounds of idle and 50 ms sleep, about a second, for a retry to show if one were made
		for (int i = 0; i < 20; i++) {
			Idle();
			Thread.sleep(50);
		}
		// exactly one attempt: a failed creation is not retried until another network event comes
		verify(control, times(1)).CreateUserAgent();
		assertTrue(control.currentConnectionState instanceof ConnectionState.StateNotConnected);
		engine.get().Cleanup();
	}
}
