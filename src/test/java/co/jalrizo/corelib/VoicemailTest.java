package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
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
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Window;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the Dialler menu dials the voicemail number behind the licence; message-waiting is notified. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

	private static void Await(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 160 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", done.call());
	}

	@Test
	public void voicemailMenuDialsAndNotifyIsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS,
				Manifest.permission.WRITE_CONTACTS);
		final Profile account = new Profile();
		account.AccountName = "office";
		account.Username = "alice";
		account.Domain = "sip.example.test";
		account.VoicemailNo = "8500";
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

		// provisioning's brand number puts the voicemail item on the dialler menu
		SharedSettings.Instance().GetConfig().brandProfile.VoicemailNo = "8500";

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// the options panel as the action bar builds, prepares and dispatches it
		MenuBuilder menu = new MenuBuilder(main.get());
		main.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.vm_menu).isVisible());
		main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.vm_menu));
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertEquals(app.getString(R.string.unlicensed_dialog_title), ShadowToast.getTextOfLatestToast());

		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
		main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.vm_menu));
		Intent call = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("8500", call.getStringExtra("number"));

		// the engine's message-waiting report, on its thread
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && "BackgroundEngine".equals(t.getName()))
				new Handler(((HandlerThread) t).getLooper()).post(() ->
						engine.Control().IncomingNotify(" 2", "0 ", "", account.ProfileId));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Await(() -> Waiting(nm) != null);
		assertEquals("2 " + app.getString(R.string.new_messages),
				Waiting(nm).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/** The voicemail notification: the one titled with the account name. */
	private static Notification Waiting(NotificationManager nm) {
		for (Notification n : shadowOf(nm).getAllNotifications())
			if ("office".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return n;
		return null;
	}
}
