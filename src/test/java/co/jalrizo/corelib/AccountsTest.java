/*
 * Drives the account screens under Robolectric against a running BackgroundEngine and checks each
 * user action in three places: the in-memory list in SharedSettings, the profiles StoreDB has
 * persisted, and the registration state the engine reports for each profile. Each test first
 * stores its accounts and starts the engine. It then builds the screens in the order a user
 * reaches them, taking each next screen from the Intent the previous one started. Idle() runs
 * between steps, and Await waits for results that come from the engine thread.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.NetworkUp;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static co.jalrizo.corelib.TestSupport.StartEngine;
import static co.jalrizo.corelib.TestSupport.State;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 2, 5 and 6: add an account by hand, edit it, enable, disable, delete and pick the default. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
	private Application app;
	private BackgroundEngine engine;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Stores the accounts, starts the engine as the app does and makes bindService reach it. */
	private void startEngine(Profile... accounts) throws Exception {
		// Accounts are saved before the engine starts, so they are already in
		// SharedSettings.Instance().SipAccounts() once this returns;
		// deletingAnotherAccountKeepsTheDefault reads that list straight after.
		SaveAccounts(accounts);
		engine = StartEngine();
		// the system's word that Wi-Fi is up, with the link the listener reads
		NetworkUp(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Fills every field a kept account needs. The domain matters: the first test shows that an
	 * account without one is not kept. RegExpiry is left as Profile sets it, which
	 * editedAccountSettingsReachTheStoredProfile relies on.
	 */
	private static Profile account(String name) {
		Profile p = new Profile();
		p.AccountName = name;
		p.Username = name + "-user";
		p.Password = "secret";
		p.Domain = "sip.example.test";
		return p;
	}

	private void awaitState(final int profileId, final RegistrationDisplayState wanted) throws Exception {
		Await(() -> State(profileId) == wanted);
	}

	/**
	 * Reads the profiles back from the database, not from SharedSettings, so an assertion on it
	 * proves the change was persisted and not only held in memory. StoreDB.Get returns null when
	 * nothing was stored, so get(0) then throws instead of failing an assertion.
	 */
	private ArrayList<Profile> stored() throws Exception {
		StoreDB db = new StoreDB(app);
		db.openRead();
		ArrayList<Profile> list = (ArrayList<Profile>) db.getSIPProfiles();
		db.close();
		return list;
	}

	/**
	 * The controller is returned rather than the activity, so tests can pause and resume the list
	 * as a covered screen would be. Pausing is what the default-account test relies on before it
	 * reads the store.
	 */
	private ActivityController<SipAccountsList> accountsList() {
		Intent intent = new Intent(app, SipAccountsList.class).putExtra("drop", false);
		ActivityController<SipAccountsList> c = Robolectric.buildActivity(SipAccountsList.class, intent).setup();
		Idle();
		return c;
	}

	/**
	 * Asks the adapter for a fresh row view (no convertView), so the text is what the adapter
	 * would draw now, whatever views the list holds.
	 */
	private static String rowStatus(SipAccountsList list, int row) {
		ListView rows = list.findViewById(R.id.sipaccountslist);
		return ((TextView) rows.getAdapter().getView(row, null, rows).findViewById(R.id.sipdetail_regstate))
				.getText().toString();
	}

	@Test
	public void accountTypedInByHandIsSavedAndRegisters() throws Exception {
		startEngine();
		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(SessionTalkActivity.TAB_SETTINGS);
		Idle();
		((ListView) main.findViewById(R.id.settingslist)).performItemClick(null, 0, 0);
		Intent accounts = shadowOf(main).getNextStartedActivity();
		assertEquals(SipAccountsList.class.getName(), accounts.getComponent().getClassName());
		ActivityController<SipAccountsList> list = Robolectric.buildActivity(SipAccountsList.class, accounts).setup();
		Idle();
		shadowOf(list.get()).clickMenuItem(R.id.add_account_menu);
		Intent next = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(NewSipAccounts.class.getName(), next.getComponent().getClassName());
		// The list is paused while the new-account screens cover it, and resumed once the account
		// exists, to see its row.
		list.pause();

		NewSipAccounts chooser = Robolectric.buildActivity(NewSipAccounts.class, next).setup().get();
		ListView rows = chooser.findViewById(R.id.preconfiguredlist);
		rows.performItemClick(null, 0, 0);
		Intent edit = shadowOf(chooser).getNextStartedActivity();
		assertEquals(SIPAccount.class.getName(), edit.getComponent().getClassName());

		SIPAccount screen = Robolectric.buildActivity(SIPAccount.class, edit).setup().get();
		Idle();
		SipPrefsFragment prefs = (SipPrefsFragment) screen.getSupportFragmentManager()
				.findFragmentById(R.id.sipaccountframe);
		((EditTextPreference) prefs.findPreference("accountname")).setText("office");
		((EditTextPreference) prefs.findPreference("username")).setText("alice");
		((EditTextPreference) prefs.findPreference("password")).setText("secret");
		// without a domain the account is not kept: the user is asked whether to drop it
		screen.onBackPressed();
		assertFalse(screen.isFinishing());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());
		// The negative button does not drop the account. The screen stays open, the domain can
		// still be filled in, and the next back press saves it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		((EditTextPreference) prefs.findPreference("domain")).setText("sip.example.test");
		screen.onBackPressed();
		assertTrue(screen.isFinishing());

		// The new account is checked in memory, in the store and by its registration, which uses
		// the settings just typed.
		assertEquals(1, SharedSettings.Instance().SipAccounts().size());
		final Profile added = SharedSettings.Instance().SipAccounts().get(0);
		assertEquals("alice", added.Username);
		assertEquals("sip.example.test", stored().get(0).Domain);
		awaitState(added.ProfileId, RegistrationDisplayState.REGISTERED);

		list.resume();
		final SipAccountsList shown = list.get();
		// Await is needed because the row only shows the new status after the engine reports it.
		Await(() -> rowStatus(shown, 0).equals(app.getString(R.string.registered)));
	}

	private SIPAccount openAccount(SipAccountsList list, int row) {
		((ListView) list.findViewById(R.id.sipaccountslist)).performItemClick(null, row, row);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(SIPAccount.class.getName(), edit.getComponent().getClassName());
		SIPAccount screen = Robolectric.buildActivity(SIPAccount.class, edit).setup().get();
		Idle();
		return screen;
	}

	/**
	 * The fragment in sipaccountframe changes from SipPrefsFragment to AdvancedPrefsFragment when
	 * the advanced settings open, so it is looked up each time rather than kept.
	 */
	private static PreferenceFragmentCompat shownPrefs(SIPAccount screen) {
		return (PreferenceFragmentCompat) screen.getSupportFragmentManager().findFragmentById(R.id.sipaccountframe);
	}

	/** Opens the screen the preference leads to and returns the name of the first codec it lists. */
	private String firstCodecOn(SIPAccount screen, PreferenceFragmentCompat prefs, String key, Class<?> expected) {
		// Clicking the preference must start the expected codec screen. Building that screen from
		// the started Intent shows which profile list it edits, named by the first pair's codec.
		prefs.findPreference(key).performClick();
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(expected.getName(), started.getComponent().getClassName());
		android.app.Activity codecs = Robolectric.buildActivity((Class<android.app.Activity>) expected, started).setup().get();
		ListView list = codecs.findViewById(R.id.draglist);
		return String.valueOf(((SerializablePair) list.getAdapter().getItem(0)).first);
	}

	@Test
	public void editedAccountSettingsReachTheStoredProfile() throws Exception {
		Profile office = account("office");
		// Each of the four codec lists gets a different single codec, so a screen showing the
		// wrong list fails its assertion.
		office.CodecsWifiArray.add(new SerializablePair("GSM", true));
		office.Codecs3GArray.add(new SerializablePair("iLBC", true));
		office.VideoCodecsWifiArray.add(new SerializablePair("H264", true));
		office.VideoCodecs3GArray.add(new SerializablePair("VP8", true));
		startEngine(office);
		awaitState(office.ProfileId, RegistrationDisplayState.REGISTERED);
		SIPAccount screen = openAccount(accountsList().get(), 0);
		PreferenceFragmentCompat sip = shownPrefs(screen);
		assertEquals("office", ((EditTextPreference) sip.findPreference("accountname")).getText());

		sip.findPreference("dialrulepref").performClick();
		assertEquals(DialRulesList.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// DialRulesList.prof must be the account being edited when the dial rules open.
		assertEquals(office.ProfileId, DialRulesList.prof.ProfileId);
		((EditTextPreference) sip.findPreference("displayname")).setText("Alice");

		sip.findPreference("account_advanced").performClick();
		Idle();
		PreferenceFragmentCompat advanced = shownPrefs(screen);
		assertTrue(advanced instanceof AdvancedPrefsFragment);
		((EditTextPreference) advanced.findPreference("voicemail")).setText("555");
		// an emptied expiry keeps the old one, and the fields read after it are still taken
		((EditTextPreference) advanced.findPreference("sipregister")).setText("");
		((EditTextPreference) advanced.findPreference("stunserver")).setText("stun.example.test");
		assertEquals("GSM", firstCodecOn(screen, advanced, "codecs", CodecActivity.class));
		assertEquals("iLBC", firstCodecOn(screen, advanced, "codecs3G", Codec3GActivity.class));
		assertEquals("H264", firstCodecOn(screen, advanced, "videocodecs", VideoCodecActivity.class));
		assertEquals("VP8", firstCodecOn(screen, advanced, "videocodecs3G", VideoCodec3GActivity.class));

		// The first back press only pops the advanced fragment; the second saves and finishes.
		screen.onBackPressed(); // leaves the advanced settings
		Idle();
		assertFalse(screen.isFinishing());
		screen.onBackPressed(); // saves the account
		assertTrue(screen.isFinishing());
		Profile saved = stored().get(0);
		assertEquals("555", saved.VoicemailNo);
		assertEquals("Alice", saved.Displayname);
		assertEquals("GSM", saved.CodecsWifiArray.get(0).first);
		// 600 is the value the profile already had, since account() never sets RegExpiry. The
		// emptied field left it unchanged, while the STUN server after it was still saved.
		assertEquals(600, saved.RegExpiry);
		assertEquals("stun.example.test", saved.StunServer);
	}

	/** Turned with the device while the advanced settings show, the account screen comes back as it was. */
	@Test
	public void accountScreenComesBackAfterRotation() throws Exception {
		startEngine(account("office"));
		SipAccountsList list = accountsList().get();
		((ListView) list.findViewById(R.id.sipaccountslist)).performItemClick(null, 0, 0);
		ActivityController<SIPAccount> edit = Robolectric.buildActivity(SIPAccount.class,
				shadowOf(list).getNextStartedActivity()).setup();
		Idle();
		((EditTextPreference) shownPrefs(edit.get()).findPreference("displayname")).setText("Alice");
		shownPrefs(edit.get()).findPreference("account_advanced").performClick();
		Idle();
		((EditTextPreference) shownPrefs(edit.get()).findPreference("voicemail")).setText("555");

		// recreate() destroys and rebuilds the activity as a device rotation does. The advanced
		// fragment must come back with the unsaved voicemail number, and the main preferences with
		// the unsaved display name.
		SIPAccount screen = edit.recreate().get();
		Idle();
		PreferenceFragmentCompat advanced = shownPrefs(screen);
		assertTrue(advanced instanceof AdvancedPrefsFragment);
		assertEquals("555", ((EditTextPreference) advanced.findPreference("voicemail")).getText());
		screen.onBackPressed(); // leaves the advanced settings
		Idle();
		assertEquals("Alice", ((EditTextPreference) shownPrefs(screen).findPreference("displayname")).getText());
		screen.onBackPressed(); // saves the account
		assertTrue(screen.isFinishing());
		assertEquals("Alice", stored().get(0).Displayname);
		assertEquals("555", stored().get(0).VoicemailNo);
	}

	/** A context-menu item of the account list for the given row, as the list hands it over. */
	private static MenuItem contextItem(int id, final int row) {
		// Overrides the menu info so onContextItemSelected sees the row as a long press would
		// report it. As the tests show, item id 1 deletes the row's account and id 0 makes it the
		// default.
		return new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(null, row, row);
			}
		};
	}

	@Test
	public void accountIsDisabledEnabledAndDeleted() throws Exception {
		final Profile office = account("office");
		Profile home = account("home");
		startEngine(office, home);
		awaitState(office.ProfileId, RegistrationDisplayState.REGISTERED);
		ActivityController<SipAccountsList> list = accountsList();
		SIPAccount screen = openAccount(list.get(), 0);
		SwitchPreferenceCompat enabled = (SwitchPreferenceCompat) shownPrefs(screen).findPreference("accountenabled");
		// Turning the switch off deregisters the account at once and stores AccountEnabled false.
		enabled.setChecked(false);
		awaitState(office.ProfileId, RegistrationDisplayState.NOT_REGISTERED);
		// and it stays so, though the change of the account is passed on to the engine
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(300);
		Idle();
		assertEquals(RegistrationDisplayState.NOT_REGISTERED, State(office.ProfileId));
		assertFalse(stored().get(0).AccountEnabled);
		enabled.setChecked(true);
		awaitState(office.ProfileId, RegistrationDisplayState.REGISTERED);
		assertTrue(stored().get(0).AccountEnabled);
		screen.onBackPressed();

		// Deletes office, row 0. It was the default as the first account, so home takes over as
		// the active profile and is the only account left in memory, in the store and in the list.
		list.get().onContextItemSelected(contextItem(1, 0));
		assertEquals(1, SharedSettings.Instance().SipAccounts().size());
		assertEquals(home.ProfileId, stored().get(0).ProfileId);
		assertEquals(home.ProfileId, SharedSettings.Instance().ActiveProfile().ProfileId);
		assertEquals(1, ((ListView) list.get().findViewById(R.id.sipaccountslist)).getAdapter().getCount());
	}

	/** Deleting an account that is not the default, in either account list, leaves the default alone. */
	@Test
	public void deletingAnotherAccountKeepsTheDefault() throws Exception {
		Profile home = account("home");
		// home is marked as the default from the start, so neither deletion should move the
		// default.
		home.active = true;
		startEngine(account("office"), home, account("lab"), account("spare"));
		ArrayList<Profile> accounts = SharedSettings.Instance().SipAccounts();
		// Row 2 of office, home, lab, spare is lab, leaving three. accounts is the same list
		// object, so its size shows the deletion.
		accountsList().get().onContextItemSelected(contextItem(1, 2));
		assertEquals(3, accounts.size());
		assertFalse(accounts.get(0).active);

		TopLevelAccounts top = Robolectric.buildActivity(TopLevelAccounts.class).setup().get();
		Idle();
		// Row 2 is now spare, deleted through the top-level accounts screen, leaving office and
		// home with home still the default.
		top.onContextItemSelected(contextItem(1, 2));
		assertEquals(2, accounts.size());
		assertFalse(accounts.get(0).active);
		assertEquals("home", SharedSettings.Instance().ActiveProfile().AccountName);
	}

	@Test
	public void defaultAccountIsChosenInTheListAndOnTheMainScreen() throws Exception {
		Profile office = account("office");
		Profile home = account("home");
		startEngine(office, home);
		awaitState(home.ProfileId, RegistrationDisplayState.REGISTERED);
		SharedSettings settings = SharedSettings.Instance();
		// With no account marked active, the first one, office, is the default.
		assertEquals("office", settings.ActiveProfile().AccountName);

		ActivityController<SipAccountsList> list = accountsList();
		// Item 0 on row 1 makes home the default. The list then broadcasts DIAL_ACCOUNT_CHANGED
		// with home's profile id.
		list.get().onContextItemSelected(contextItem(0, 1));
		assertEquals("home", settings.ActiveProfile().AccountName);
		assertFalse(settings.SipAccounts().get(0).active);
		Intent told = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals(SipAccountsList.DIAL_ACCOUNT_CHANGED, told.getAction());
		assertEquals(home.ProfileId, told.getIntExtra("profile", -1));
		// The choice reaches the store only once the list pauses, so the store is read after the
		// pause.
		list.pause();
		assertTrue(stored().get(1).active);

		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		Idle();
		shadowOf(main).clickMenuItem(R.id.select_menu);
		Idle();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker opens with home, row 1, checked. Choosing row 0 switches back to office and
		// sets the action bar title to that account's name.
		assertEquals(1, picker.getListView().getCheckedItemPosition());
		picker.getListView().performItemClick(null, 0, 0);
		Idle();
		assertEquals("office", settings.ActiveProfile().AccountName);
		assertFalse(settings.SipAccounts().get(1).active);
		assertEquals("office", main.getSupportActionBar().getTitle().toString());
		// and kept for the next start
		assertTrue(stored().get(0).active);
		assertFalse(stored().get(1).active);
	}
}
