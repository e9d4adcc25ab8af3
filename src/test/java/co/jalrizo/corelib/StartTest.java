/*
 * Runs the real start path. The stored account is put in StoreDB before launch, and the splash
 * activity asks for BackgroundEngine. The test builds that service from the recorded intent, binds
 * it and sends the Wi-Fi broadcast, after which the splash finishes and starts the main screen. On
 * the main screen it checks the six tabs and waits for registration. It then delivers ACTION_CALL
 * twice, with the licence flag off and then on, and expects a call only the second time.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.AwaitRegistered;
import static co.jalrizo.corelib.TestSupport.Bind;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.NetworkUp;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 1, the launcher through the splash to the main screen, and ACTION_CALL behind the licence. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private Application app;
	private Profile account;
	private SplashActivity splash;
	private BackgroundEngine service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The permissions are granted before anything starts, so the screens and the engine find
		// them already held.
		Grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO);
		account = Office();
		// The account has to be stored before the engine is created, because the engine loads
		// accounts in onCreate.
		SaveAccounts(account);
	}

	/** The launcher activity starts the engine; its start broadcast moves on to the main screen. */
	private Intent Launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, SplashActivity.class);
		splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		// Robolectric only records startService, so the test builds the service itself from the
		// recorded intent.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundEngine.class.getName(), started.getComponent().getClassName());
		service = Bind(Robolectric.buildService(BackgroundEngine.class, started).create().startCommand(0, 1).get());
		// the system's word that Wi-Fi is up, with the link the listener reads
		NetworkUp(ConnectivityManager.TYPE_WIFI);
		// Idle delivers the broadcasts and the posted work; only after this has the splash
		// finished and started the next screen.
		Idle();
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void launcherReachesMainScreenThatDialsActionCallBehindLicence() throws Exception {
		Intent main = Launch();
		assertEquals(SessionTalkActivity.class.getName(), main.getComponent().getClassName());
		ActivityController<SessionTalkActivity> controller = Robolectric.buildActivity(SessionTalkActivity.class, main).setup();
		SessionTalkActivity act = controller.get();

		ViewPager pager = (ViewPager) act.findViewById(R.id.main_pager);
		String[] titles = { "Dialler", "Favourites", "Contacts", "History", "Messages", "Settings" };
		Class<?>[] tabs = { Dialler.class, Favorites.class, ContactsActivity.class, History.class, Messages.class,
				SettingsFragment.class };
		assertEquals(6, pager.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(titles[i], pager.getAdapter().getPageTitle(i).toString());
			pager.setCurrentItem(i, false);
			Idle();
			// FragmentPagerAdapter tags each page "android:switcher:<pager id>:<position>", which
			// is how the tab at position i is found.
			Fragment tab = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + i);
			assertEquals(tabs[i], tab.getClass());
			assertTrue(tab.isResumed());
			// A view parent shows the page is attached to the pager, not just created.
			assertNotNull(tab.getView().getParent());
		}
		// the engine brings the SIP stack up and registers the stored account
		AwaitRegistered(account);

		// ACTION_CALL with a number reaches the main screen on top (singleTop): no licence, no call
		Intent call = new Intent(Intent.ACTION_CALL).setClass(app, SessionTalkActivity.class).putExtra("phone", "2001");
		// newIntent hands the intent to the running activity, as happens when a singleTop activity
		// is already on top.
		controller.newIntent(call);
		Idle();
		assertNull(shadowOf(act).getNextStartedActivity());
		// Without the licence the main screen starts nothing and the engine lists no call.
		assertEquals(0, service.callLevelControl().CallDisplayList().size());

		License(true);
		controller.newIntent(new Intent(call));
		Idle();
		Intent screen = shadowOf(act).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), screen.getComponent().getClassName());
		assertEquals("2001", screen.getStringExtra("number"));
		// The CallScreen intent carries the "dial" flag, and the engine now lists exactly one
		// call.
		assertTrue(screen.getBooleanExtra("dial", false));
		assertEquals(1, service.callLevelControl().CallDisplayList().size());
	}
}
