package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;
import android.os.HandlerThread;
import android.os.PowerManager;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/** Job 21: leaving the app from the menu takes the SIP stack and the engine service down. */
@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

	/**
	 * the exit runs through the activity, the process lifecycle and the engine in turn, so each
	 * step is idled or awaited before the next is checked
	 */
	@Test
	public void exitMenuShutsStackDownAndStopsEngine() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the manifest's process-lifecycle provider, which Robolectric does not install by itself
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		final Profile account = Office();
		final BackgroundEngine service = StartRegistered(account);

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		// the exit item only finishes the screen; the engine's shutdown follows once the app is in
		// the background
		shadowOf(main.get()).clickMenuItem(R.id.exit_menu);
		Idle();
		assertTrue(main.get().isFinishing());
		// the finished screen goes away: the app is in the background with its exit pending
		main.pause().stop().destroy();

		// polled, since the engine stops itself after the stack has gone down and not within the
		// click
		Await(() -> shadowOf(service).isStoppedBySelf());
		// after the exit the stack is down, the connection machine is idle and the account shows
		// as not registered
		assertTrue(service.Control().StackShutdown());
		assertTrue(service.Control().currentConnectionState instanceof ConnectionState.StateConnectionIdle);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED,
				SharedSettings.Instance().DisplayState().get(account.ProfileId).state);
	}

	/** The engine thread runs above normal priority; when the system stops the engine, its wake lock goes. */
	@Test
	public void engineThreadPriorityAndSystemStopReleasesWakeLock() throws Exception {
		SaveAccounts(Office());
		ServiceController<BackgroundEngine> engine = Robolectric.buildService(BackgroundEngine.class).create();
		final HandlerThread thread = ReflectionHelpers.getField(engine.get(), "mHandlerThread");
		// polled because the thread sets its own priority once it runs; lower Android priority
		// numbers run ahead of the default, which is 0
		Await(() -> Process.getThreadPriority(thread.getThreadId()) < Process.THREAD_PRIORITY_DEFAULT);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());

		// destroy without stopSelf stands for the system stopping the engine
		engine.destroy();
		assertFalse(lock.isHeld());
	}
}
