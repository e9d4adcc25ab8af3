package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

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
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
				Manifest.permission.RECORD_AUDIO);
		account = new Profile();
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
	}

	/** The launcher activity starts the engine; its start broadcast moves on to the main screen. */
	private Intent Launch() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, SplashActivity.class);
		splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundEngine.class.getName(), started.getComponent().getClassName());
		service = Robolectric.buildService(BackgroundEngine.class, started).create().startCommand(0, 1).get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class),
				service.onBind(null));
		// the system's word that Wi-Fi is up, with the link the listener reads
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		return shadowOf(splash).getNextStartedActivity();
	}

	private static boolean Await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 150; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.call())
				return true;
			Thread.sleep(20);
		}
		return false;
	}

	private boolean Registered() {
		AccountInfo info = SharedSettings.Instance().DisplayState().get(account.ProfileId);
		return info != null && info.state == RegistrationDisplayState.REGISTERED;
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
			shadowOf(Looper.getMainLooper()).idle();
			Fragment tab = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.main_pager + ":" + i);
			assertEquals(tabs[i], tab.getClass());
			assertTrue(tab.isResumed());
			assertNotNull(tab.getView().getParent());
		}
		// the engine brings the SIP stack up and registers the stored account
		assertTrue(Await(() -> Registered()));

		// ACTION_CALL with a number reaches the main screen on top (singleTop): no licence, no call
		Intent call = new Intent(Intent.ACTION_CALL).setClass(app, SessionTalkActivity.class).putExtra("phone", "2001");
		controller.newIntent(call);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(act).getNextStartedActivity());
		assertEquals(0, service.callLevelControl().CallDisplayList().size());

		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
		controller.newIntent(new Intent(call));
		shadowOf(Looper.getMainLooper()).idle();
		Intent screen = shadowOf(act).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), screen.getComponent().getClassName());
		assertEquals("2001", screen.getStringExtra("number"));
		assertTrue(screen.getBooleanExtra("dial", false));
		assertEquals(1, service.callLevelControl().CallDisplayList().size());
	}
}
