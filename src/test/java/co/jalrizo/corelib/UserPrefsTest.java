/*
 * Walks a preference change from the main activity's settings tab to storage under Robolectric:
 * the second settings row launches the UserPrefs screen, which is built from that intent and
 * recreated before its checkboxes are flipped. Boot broadcasts then show the engine is started
 * only while start-on-boot is checked, and after Back the photo setting is read from both the
 * shared settings and a fresh StoreDB.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.StartEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 7: a user preference changed on Settings → UserPrefs is saved through the engine; start on boot follows it. */
@RunWith(RobolectricTestRunner.class)
public class UserPrefsTest {

	@Test
	public void changedPreferenceIsSavedThroughTheEngine() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		BackgroundEngine engine = StartEngine();
		// Starting from false means the true read at the end can only come from the checkbox.
		assertFalse(SharedSettings.Instance().UserPrefs().contactImage);

		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(SessionTalkActivity.TAB_SETTINGS);
		Idle();
		((ListView) main.findViewById(R.id.settingslist)).performItemClick(null, 1, 1);
		// Robolectric only records the launch, so the screen is built from this intent below.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(UserPrefs.class.getName(), started.getComponent().getClassName());

		// turned on its side first: the screen and its fragment are made again
		UserPrefs screen = Robolectric.buildActivity(UserPrefs.class, started).setup().recreate().get();
		Idle();
		// Looked up after the recreate, so this is the new screen's fragment.
		PreferenceFragment prefs = (PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content);
		CheckBoxPreference photo = (CheckBoxPreference) prefs.findPreference("contactimage");
		assertFalse(photo.isChecked());
		photo.setChecked(true);
		assertEquals("Enabled", photo.getSummary().toString());

		// "Start on boot", on at first: a boot starts the engine; turned off, a boot leaves it alone
		shadowOf(app).clearStartedServices();
		// Started-service records were cleared just before, so the next one comes from this
		// broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Idle();
		assertEquals(BackgroundEngine.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		((CheckBoxPreference) prefs.findPreference("autoStart")).setChecked(false);
		// The same broadcast after unchecking must start no service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Idle();
		assertNull(shadowOf(app).getNextStartedService());
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		assertTrue(SharedSettings.Instance().UserPrefs().contactImage);
		// A new StoreDB reads what was written, not the in-memory copy checked above.
		StoreDB db = new StoreDB(app);
		db.openRead();
		UserPrefsSettings saved = (UserPrefsSettings) db.getPreferences();
		db.close();
		assertTrue(saved.contactImage);
	}
}
