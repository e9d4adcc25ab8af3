package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwnerInitializer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 21: leaving the app from the menu takes the SIP stack and the engine service down. */
@RunWith(RobolectricTestRunner.class)
public class EngineLifecycleTest {

	@Test
	public void exitMenuShutsStackDownAndStopsEngine() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the manifest's process-lifecycle provider, which Robolectric does not install by itself
		Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
		final Profile account = Office();
		final BackgroundEngine service = StartRegistered(account);

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		shadowOf(main.get()).clickMenuItem(R.id.exit_menu);
		Idle();
		assertTrue(main.get().isFinishing());
		// the finished screen goes away: the app is in the background with its exit pending
		main.pause().stop().destroy();

		Await(() -> shadowOf(service).isStoppedBySelf());
		assertTrue(service.Control().StackShutdown());
		assertTrue(service.Control().currentConnectionState instanceof ConnectionState.StateConnectionIdle);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED,
				SharedSettings.Instance().DisplayState().get(account.ProfileId).state);
	}
}
