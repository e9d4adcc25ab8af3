package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starting the engine service as the app does registers the enabled accounts it loads from storage. */
@RunWith(RobolectricTestRunner.class)
public class EngineRegistrationTest {

	@Test
	public void startedEngineRegistersStoredEnabledAccount() throws Exception {
		Profile account = new Profile();
		account.AccountName = "office";
		account.Username = "alice";
		account.Domain = "sip.example.test";
		ArrayList<Profile> accounts = new ArrayList<Profile>();
		accounts.add(account);
		StoreDB db = new StoreDB(RuntimeEnvironment.getApplication());
		db.openWrite();
		db.insertDummyRow();
		db.insertSIPProfiles(accounts);
		db.close();

		Robolectric.buildService(BackgroundEngine.class).create();
		// the system's word that the network is up
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		RegistrationDisplayState state = null;
		for (int i = 0; i < 200 && state != RegistrationDisplayState.REGISTERED; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
			AccountInfo info = SharedSettings.Instance().DisplayState().get(account.ProfileId);
			state = info == null ? null : info.state;
		}
		assertEquals(RegistrationDisplayState.REGISTERED, state);
	}
}
