package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 11: a finished call shows in the History tab, and a tap on it calls back. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	private static void Await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 160 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", done.call());
	}

	@Test
	public void finishedCallIsListedAndCalledBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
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
		final BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class),
				engine.onBind(null));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Await(() -> {
			AccountInfo info = SharedSettings.Instance().DisplayState().get(account.ProfileId);
			return info != null && info.state == RegistrationDisplayState.REGISTERED;
		});

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		((ViewPager) main.get().findViewById(R.id.main_pager)).setCurrentItem(3, false);
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) main.get().findViewById(R.id.history_list);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.history_empty).getVisibility());

		// a call to 2001, answered and ended on the call screen that covers the main screen
		main.newIntent(new Intent(Intent.ACTION_CALL).putExtra("phone", "2001"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		final CallScreen screen = Robolectric.buildActivity(CallScreen.class, started).setup().get();
		final int callId = started.getIntExtra("callId", -1);
		Await(() -> {
			CallDisplayInfo info = engine.callLevelControl().CallDisplayList().get(callId);
			return info != null && info.state == CallDisplayState.ESTABLISHED;
		});
		screen.findViewById(R.id.endButton).performClick();
		Await(() -> screen.isFinishing());
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2001", ((TextView) row.findViewById(R.id.history_name)).getText().toString());
		assertEquals(app.getString(R.string.main_history_outgoing),
				((TextView) row.findViewById(R.id.history_direction)).getText().toString());

		// a tap calls the number back through MakeCall
		list.performItemClick(row, 0, 0);
		Intent back = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), back.getComponent().getClassName());
		assertEquals("2001", back.getStringExtra("number"));
		assertTrue(back.getBooleanExtra("dial", false));
	}
}
