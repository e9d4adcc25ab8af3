package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 22: a number dialled in the phone's own dialler is placed through the app once the integration is on. */
@RunWith(RobolectricTestRunner.class)
public class InterceptOutgoingCallTest {

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 160 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	private static void dialInPhoneDialler(Application app, String number) {
		Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		app.sendOrderedBroadcast(dial, null, null, null, 0, number, null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void phoneDiallerNumberIsCalledThroughTheApp() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.PROCESS_OUTGOING_CALLS,
				Manifest.permission.CALL_PHONE);
		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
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
		BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class), engine.onBind(null));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> {
			AccountInfo info = SharedSettings.Instance().DisplayState().get(account.ProfileId);
			return info != null && info.state == RegistrationDisplayState.REGISTERED;
		});

		UserPrefs prefs = Robolectric.buildActivity(UserPrefs.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) fragment.findPreference("integrateDialer")).setChecked(true);
		// the system hands the phone's calls only to an enabled receiver
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, InterceptOutgoingCall.class)));

		shadowOf(app).clearStartedServices();
		dialInPhoneDialler(app, "5551234");
		Intent toEngine = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundEngine.class.getName(), toEngine.getComponent().getClassName());
		assertEquals(Intent.ACTION_CALL, toEngine.getAction());
		assertEquals("5551234", toEngine.getStringExtra("phone"));

		engine.onStartCommand(toEngine, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(SessionTalkActivity.class.getName(), main.getComponent().getClassName());
		SessionTalkActivity screen = Robolectric.buildActivity(SessionTalkActivity.class, main).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("5551234", call.getStringExtra("number"));
	}
}
