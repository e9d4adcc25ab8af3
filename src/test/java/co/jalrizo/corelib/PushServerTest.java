package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 16, server side: the push profile requests of RegistrationControl against the local push
 * server (stubs/parse-server). What the server holds is read back as the app reads it: a tunnel
 * account's CheckProfileExists answer moves its tunnel state to registered or not registered.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServerTest {

	/**
	 * The push requests run on AsyncTask's shared pool. Its counts are read through
	 * ThreadPoolExecutor.
	 */
	private static final ThreadPoolExecutor REQUESTS = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;

	/** Runs request, then waits until the push requests it started on the AsyncTask pool are done. */
	private static void send(Runnable request) throws InterruptedException {
		// At least one task must complete after this count before send returns.
		long done = REQUESTS.getCompletedTaskCount();
		request.run();
		// Waits up to 1000 × 20 ms, about 20 s, until a new task has completed, none is running
		// and none is queued. A timeout returns silently.
		for (int i = 0; i < 1000 && (REQUESTS.getCompletedTaskCount() == done
				|| REQUESTS.getActiveCount() > 0 || !REQUESTS.getQueue().isEmpty()); i++)
			Thread.sleep(20);
	}

	/** The account's display state once it shows expected, or its last one after ~20 s. */
	private static RegistrationDisplayState await(int profileId, RegistrationDisplayState expected)
			throws InterruptedException {
		RegistrationDisplayState state = null;
		// Up to 400 rounds of 50 ms looper time plus 50 ms real sleep. The last state is returned
		// so the caller's assertion shows what it was.
		for (int i = 0; i < 400 && state != expected; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			state = SharedSettings.Instance().DisplayState().get(profileId).state;
		}
		return state;
	}

	@Test
	public void pushProfileIsAddedFoundAndDeleted() throws Exception {
		Profile account = new Profile();
		account.AccountName = "tunnel";
		account.Username = "3001";
		account.Domain = "127.0.0.1";
		account.EnableTunnel = true;
		SaveAccounts(account);
		BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class).create().get();
		// Push mode is what makes RegistrationControl send the push requests.
		SharedSettings.Instance().UserPrefs().incomingCallsMode = "Push";
		RegistrationControl control = engine.Control();
		int id = account.ProfileId;

		// as the app goes to the background (PUSH_REGISTER)
		send(control::PushRegister);
		// the tunnel registration starts by asking whether the push server holds the profile
		engine.SendTunnelEvent(new Events.StartTunnelRegEvent(id));
		assertEquals(RegistrationDisplayState.REGISTERED, await(id, RegistrationDisplayState.REGISTERED));

		// as when the tunnel account is deleted or disabled
		send(() -> control.DeletePushProfile(id));
		// After the deletion the server is asked again whether it holds the profile.
		control.CheckTunnelRegistered(id);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED, await(id, RegistrationDisplayState.NOT_REGISTERED));

		// registered again, then dropped as the app comes back to the front (APPSTART, no tunnel)
		send(control::PushRegister);
		control.CheckTunnelRegistered(id);
		assertEquals(RegistrationDisplayState.REGISTERED, await(id, RegistrationDisplayState.REGISTERED));
		// Unregistering removes the profile from the server as DeletePushProfile does.
		send(control::PushUnregister);
		control.CheckTunnelRegistered(id);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED, await(id, RegistrationDisplayState.NOT_REGISTERED));
	}
}
