package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.OnEngine;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.app.Notification;
import android.app.NotificationManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the Dialler menu dials the account's voicemail number behind the licence; message-waiting is notified and cleared. */
@RunWith(RobolectricTestRunner.class)
public class VoicemailTest {

	@Test
	public void voicemailMenuDialsAndNotifyIsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		// an account set up by hand, with its own voicemail number and none from a brand profile
		final Profile account = Office();
		// The call started from the menu must carry this exact number.
		account.VoicemailNo = "8123";
		final BackgroundEngine engine = StartRegistered(account);

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		Idle();
		// the options panel as the action bar builds, prepares and dispatches it
		MenuBuilder menu = new MenuBuilder(main.get());
		// Create and then prepare run in the order the action bar uses, and visibility is checked
		// only after both.
		main.get().onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.get().onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertTrue(menu.findItem(R.id.vm_menu).isVisible());
		main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.vm_menu));
		// Without a licence nothing is dialled, and a toast with the unlicensed title is shown
		// instead.
		assertNull(shadowOf(main.get()).getNextStartedActivity());
		assertEquals(app.getString(R.string.unlicensed_dialog_title), ShadowToast.getTextOfLatestToast());

		// The same menu item, chosen again once licensed, must now start the call screen.
		License(true);
		main.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.vm_menu));
		Intent call = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("8123", call.getStringExtra("number"));

		// the engine's message-waiting report, on its thread
		OnEngine(engine, () -> engine.Control().IncomingNotify(" 2", "0 ", "", account.ProfileId));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notice is posted from the engine thread, so the test waits for it instead of
		// checking at once.
		Await(() -> Waiting(nm) != null);
		assertEquals("2 " + app.getString(R.string.new_messages),
				Waiting(nm).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// all heard: no new messages, old ones left
		OnEngine(engine, () -> engine.Control().IncomingNotify("0", "4", "", account.ProfileId));
		Await(() -> Waiting(nm) == null);
	}

	/** The voicemail notification: the one titled with the account name. */
	private static Notification Waiting(NotificationManager nm) {
		// A missing title becomes the text "null" through String.valueOf, so it never matches.
		for (Notification n : shadowOf(nm).getAllNotifications())
			if ("office".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
				return n;
		return null;
	}
}
