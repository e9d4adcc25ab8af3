/*
 * Checks the path from the phone's own dialler into the app. Turning on integrateDialer in
 * UserPrefs enables the InterceptOutgoingCall receiver. An ordered NEW_OUTGOING_CALL broadcast
 * then makes the app start BackgroundEngine with ACTION_CALL and the number, the engine brings up
 * the main screen, and the main screen opens the call screen for that number. The test passes each
 * started intent to the next component by hand, calling onStartCommand and buildActivity itself.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 22: a number dialled in the phone's own dialler is placed through the app once the integration is on. */
@RunWith(RobolectricTestRunner.class)
public class InterceptOutgoingCallTest {

	private static void dialInPhoneDialler(Application app, String number) {
		Intent dial = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// Sent ordered with the number as the initial result data, the way the system sends an
		// outgoing call, so receivers can read or replace that result.
		app.sendOrderedBroadcast(dial, null, null, null, 0, number, null);
		Idle();
	}

	@Test
	public void phoneDiallerNumberIsCalledThroughTheApp() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		Grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.CALL_PHONE);
		License(true);
		BackgroundEngine engine = StartRegistered(Office());

		UserPrefs prefs = Robolectric.buildActivity(UserPrefs.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) prefs.getFragmentManager().findFragmentById(android.R.id.content);
		((CheckBoxPreference) fragment.findPreference("integrateDialer")).setChecked(true);
		// the system hands the phone's calls only to an enabled receiver
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(app, InterceptOutgoingCall.class)));

		// Services started during setup are cleared, so the next started service is the one the
		// broadcast caused.
		shadowOf(app).clearStartedServices();
		dialInPhoneDialler(app, "5551234");
		Intent toEngine = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundEngine.class.getName(), toEngine.getComponent().getClassName());
		assertEquals(Intent.ACTION_CALL, toEngine.getAction());
		assertEquals("5551234", toEngine.getStringExtra("phone"));

		// Called directly with start id 1; the 2.1 s idle then lets work the engine posted up to
		// that far ahead run before the started activity is read.
		engine.onStartCommand(toEngine, 0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		Intent main = shadowOf(app).getNextStartedActivity();
		assertEquals(SessionTalkActivity.class.getName(), main.getComponent().getClassName());
		SessionTalkActivity screen = Robolectric.buildActivity(SessionTalkActivity.class, main).setup().get();
		// Idle lets the main screen handle the call intent it was started with before its started
		// activity is read.
		Idle();
		Intent call = shadowOf(screen).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("5551234", call.getStringExtra("number"));
	}
}
