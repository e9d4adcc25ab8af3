/*
 * Drives the account screens through their own widgets under Robolectric, then checks the result
 * in StoreDB, in the shared settings or in the intent a screen starts. Before each test, setUp
 * empties the account list of the SharedSettings singleton and creates a bound engine. Each test
 * passes its input to a screen through a static field set before the activity is built:
 * PreconfiguredActivity.tmpProfile, DialRulesList.prof or SIPAccount.tmpProfile. The idle and type
 * helpers advance the main looper so that work posted there has run before the next step. The
 * dial-rule tests then call MakeCall.DialNumber on that engine and read the rewritten number back
 * from the CallScreen intent.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.StartEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.preference.EditTextPreference;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Account screens: provider login, dial rules, codec order. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Application app;
	private BackgroundEngine engine;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The account list is held by a singleton, so it is emptied here; otherwise accounts added
		// in one test could show up in a later check such as the isEmpty assertion.
		SharedSettings.Instance().SipAccounts().clear();
		// DialNumber in the dial-rule tests needs this engine, created and bound as startService
		// would leave it.
		engine = StartEngine();
	}

	private static void idle() {
		// idleFor also runs tasks posted with a delay of up to 100 ms, which idle() alone would
		// leave queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Types a value into a login field through its dialog, as the user does. */
	private static void type(PreconfiguredActivity act, EditTextPreference pref, String text) {
		// The click only opens the preference's dialog fragment; the idle that follows lets the
		// fragment be added, or the lookup below would return null.
		pref.performClick();
		idle();
		DialogFragment dlg = (DialogFragment) act.getSupportFragmentManager()
				.findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) dlg.getDialog();
		((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
		// The value reaches the preference only through the positive button; setting the text
		// alone changes nothing.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void providerLoginSavesAccount() throws Exception {
		// a provider row as NewSipAccounts turns it into a profile
		Profile provider = new Profile();
		provider.completeCodecs();
		provider.AccountName = "VoipCo";
		provider.Domain = "sip.voipco.test";
		// The activity reads this static when it builds its form, so it must be set before
		// buildActivity.
		PreconfiguredActivity.tmpProfile = provider;

		ActivityController<PreconfiguredActivity> screen = Robolectric.buildActivity(PreconfiguredActivity.class,
				new Intent(app, PreconfiguredActivity.class)).setup();
		idle();
		type(screen.get(), screen.get().mUsername, "alice");
		// the device turns: the form comes back with the name typed
		PreconfiguredActivity act = screen.recreate().get();
		idle();
		// recreate builds a new activity instance, so this checks that the typed name survives the
		// saved state.
		assertEquals("alice", act.mUsername.getText());
		type(act, act.mPassword, "secret");
		// With both fields filled, back saves the account and finishes; no confirm dialog is
		// expected here.
		act.onBackPressed();
		idle();

		assertTrue(act.isFinishing());
		assertEquals(2, shadowOf(act).getResultCode());
		// The account is read from StoreDB rather than from memory, so the check covers what was
		// written.
		StoreDB db = new StoreDB(app);
		db.openRead();
		@SuppressWarnings("unchecked")
		ArrayList<Profile> stored = (ArrayList<Profile>) db.getSIPProfiles();
		db.close();
		assertEquals(1, stored.size());
		assertEquals("alice", stored.get(0).Username);
		assertEquals("secret", stored.get(0).Password);
		assertEquals("sip.voipco.test", stored.get(0).Domain);
	}

	@Test
	public void incompleteLoginIsDiscardedOnConfirm() {
		Profile provider = new Profile();
		provider.AccountName = "VoipCo";
		PreconfiguredActivity.tmpProfile = provider;
		PreconfiguredActivity act = Robolectric.buildActivity(PreconfiguredActivity.class).setup().get();
		idle();
		// Only the username is filled and the password stays empty, so back asks for confirmation
		// instead of saving.
		type(act, act.mUsername, "alice");
		act.onBackPressed();
		// "Yes, discard" sits on the dialog's negative button
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();

		assertTrue(act.isFinishing());
		// Discarding must leave the shared account list exactly as setUp emptied it.
		assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());
	}

	@Test
	public void addedDialRuleRewritesDialledNumber() {
		Profile account = new Profile();
		account.AccountName = "office";
		account.Username = "bob";
		account.Domain = "sip.example.test";
		SharedSettings.Instance().SipAccounts().add(account);

		// SipPrefsFragment hands DialRulesList the account being edited
		DialRulesList.prof = account;
		DialRulesList rules = Robolectric.buildActivity(DialRulesList.class).setup().get();
		rules.findViewById(R.id.add_dialrule).performClick();
		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		// typed as the keyboard does, through the field's input filters
		((EditText) form.findViewById(R.id.rule_match)).getText().append("9xxx");
		((EditText) form.findViewById(R.id.rule_remove)).setText("9");
		((EditText) form.findViewById(R.id.rule_add)).setText("0044");
		// Example: "9xxx" fits the four-digit "9123"; removing the leading "9" leaves "123", and
		// adding "0044" in front gives "0044123".
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// A call is placed only with the licence flag on and microphone permission held; StartTest
		// shows that no call is started without the licence.
		License(true);
		Grant(Manifest.permission.RECORD_AUDIO);
		Activity dialler = Robolectric.buildActivity(Activity.class).setup().get();
		new MakeCall().DialNumber(null, null, -1, "9123", engine, dialler);

		Intent call = shadowOf(dialler).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("0044123", call.getStringExtra("number"));
		// callId indexes the engine's call display list, whose entry must hold the number after
		// the rule has rewritten it.
		int callId = call.getIntExtra("callId", -1);
		assertEquals("0044123", engine.callLevelControl().CallDisplayList().get(callId).dialledNumber);
	}

	/** Open-ended rules match by prefix; a rule removes its prefix only from the number's start. */
	@Test
	public void dialRulesMatchOpenEndedAndRemoveOnlyALeadingPrefix() {
		Profile account = new Profile();
		account.AccountName = "office";
		account.Username = "bob";
		account.Domain = "sip.example.test";
		DialRule rule = new DialRule();
		rule.matchPattern = "0?";
		rule.prefixRemove = "0";
		rule.prefixAdd = "0044";
		account.Rules.add(rule);
		DialRule national = new DialRule();
		national.matchPattern = "xxxxxxxxxx";
		national.prefixRemove = "0";
		national.prefixAdd = "+44";
		account.Rules.add(national);
		SharedSettings.Instance().SipAccounts().add(account);

		License(true);
		Grant(Manifest.permission.RECORD_AUDIO);
		Activity dialler = Robolectric.buildActivity(Activity.class).setup().get();
		// "0207" fits the open-ended "0?"; the leading "0" is removed, leaving "207", and "0044"
		// is added, giving "0044207".
		new MakeCall().DialNumber(null, null, -1, "0207", engine, dialler);
		// getNextStartedActivity takes the started intents one by one in order, so each call is
		// read right after it is made.
		assertEquals("0044207", shadowOf(dialler).getNextStartedActivity().getStringExtra("number"));

		// The ten digits fit "xxxxxxxxxx"; "0" appears only inside the number, not at its start,
		// so nothing is removed and "+44" is added, giving "+442071234560".
		new MakeCall().DialNumber(null, null, -1, "2071234560", engine, dialler);
		assertEquals("+442071234560", shadowOf(dialler).getNextStartedActivity().getStringExtra("number"));
	}

	@Test
	public void draggingCodecChangesAccountOrder() {
		Profile account = new Profile();
		account.completeCodecs();
		// CodecActivity reads its profile from this static, so the drag works on this account's
		// own array.
		SIPAccount.tmpProfile = account;
		String first = (String) account.CodecsWifiArray.get(0).first;
		String third = (String) account.CodecsWifiArray.get(2).first;

		// visible() lays out the rows, so the coordinates read below are real positions.
		CodecActivity act = Robolectric.buildActivity(CodecActivity.class).setup().visible().get();
		idle();
		DragNDropListView list = (DragNDropListView) act.findViewById(R.id.draglist);
		View row0 = list.getChildAt(0);
		View handle = row0.findViewById(R.id.ImageView01);
		// The handle's centre in list coordinates is its offset inside the row plus the row's own
		// position.
		float x = row0.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
		float y = row0.getTop() + handle.getTop() + handle.getHeight() / 2f;
		View row2 = list.getChildAt(2);
		float y2 = row2.getTop() + row2.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, x, y);
		touch(list, MotionEvent.ACTION_MOVE, x, y2);
		touch(list, MotionEvent.ACTION_UP, x, y2);

		// Moving index 0 to index 2 turns [a, b, c] into [b, c, a], so the old third codec ends up
		// at index 1.
		assertEquals(first, account.CodecsWifiArray.get(2).first);
		assertEquals(third, account.CodecsWifiArray.get(1).first);
	}

	private static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		// The event has one time for both down and event time, with meta state 0; recycle after
		// dispatch returns it to the pool.
		MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
	}
}
