/*
 * Checks the Contacts tab end to end against an in-memory address book registered as the contacts
 * provider. It covers listing, searching by name, opening a contact's numbers and calling one
 * through an account picked from a menu. startWith sets up the provider, permissions, licence and
 * a registered engine for two accounts, office and home, which account builds. Helpers switch the
 * main pager to a tab, find its fragment and tap list rows through the adapter's own views. The
 * test follows the started intents from the list to the detail screen and on to the call screen,
 * then reads the engine's call entry for the account and name used.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.AwaitRegistered;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.NetworkUp;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static co.jalrizo.corelib.TestSupport.StartEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 13: the Contacts tab lists and searches the address book, and a contact is called through a chosen account. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

	/**
	 * The phone's address book, answering only the queries the app makes: contacts (all, filtered
	 * by name, one by id), a contact's phone numbers and its SIP addresses.
	 */
	public static class AddressBook extends TestSupport.QueryProvider {
		// id, name, then (number, type) pairs; a type "sip" makes the number a SIP address; none has a photo
		static String[][] PEOPLE = {
				{ "1", "Alice Smith", "5551", String.valueOf(Phone.TYPE_MOBILE), "5552", String.valueOf(Phone.TYPE_WORK) },
				{ "2", "Bob Jones", "5553", String.valueOf(Phone.TYPE_HOME), "bob@sip.example.test", "sip" } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			List<String> path = uri.getPathSegments();
			List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
			for (String[] person : PEOPLE) {
				if (path.get(0).equals("contacts")) {
					boolean match = path.size() == 1
							|| (path.size() == 3 && person[1].toLowerCase().contains(path.get(2).toLowerCase()))
							|| (path.size() == 2 && person[0].equals(path.get(1)));
					if (match) {
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						row.put(ContactsContract.Contacts._ID, Long.valueOf(person[0]));
						row.put(ContactsContract.Contacts.DISPLAY_NAME, person[1]);
						row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, 1);
						rows.add(row);
					}
					// Contact queries never reach the data-row code below, which reads args.
					continue;
				}
				// Rows of other contacts are skipped; a data query must pass at least the contact
				// id in args, and args[1] is read only for a one-segment path.
				if (!person[0].equals(args[0]))
					continue;
				boolean sip = path.size() == 1 && SipAddress.CONTENT_ITEM_TYPE.equals(args[1]);
				for (int i = 2; i < person.length; i += 2)
					if (person[i + 1].equals("sip") == sip) {
						Map<String, Object> row = new LinkedHashMap<String, Object>();
						row.put(Phone.CONTACT_ID, Long.valueOf(person[0]));
						row.put(Phone.DISPLAY_NAME, person[1]);
						row.put(Phone.NUMBER, person[i]);
						row.put(Phone.TYPE, sip ? 0 : Integer.parseInt(person[i + 1]));
						rows.add(row);
					}
			}
			// Without a projection a fixed column set is used. Any column a row did not fill is
			// null, so PHOTO_THUMBNAIL_URI is always null and contact rows carry no number.
			String[] columns = projection != null ? projection : new String[] { "_id", "display_name", "has_phone_number",
					Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI };
			MatrixCursor cursor = new MatrixCursor(columns);
			for (Map<String, Object> row : rows) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++)
					values[i] = row.get(columns[i]);
				cursor.addRow(values);
			}
			return cursor;
		}
	}

	/**
	 * Set by startWith and read by the tests; they are static so the static helper can assign
	 * them.
	 */
	static Application app;
	static BackgroundEngine engine;

	/** Address book, permissions, the licence and an engine with the given accounts registered. */
	static void startWith(Profile... accounts) throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Creating the provider under ContactsContract.AUTHORITY routes the app's address-book
		// queries to AddressBook.
		Robolectric.buildContentProvider(AddressBook.class).create(ContactsContract.AUTHORITY);
		Grant(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
		License(true);
		SaveAccounts(accounts);
		engine = StartEngine();
		// Wi-Fi is reported up before the accounts are awaited as registered.
		NetworkUp(ConnectivityManager.TYPE_WIFI);
		AwaitRegistered(accounts);
	}

	/**
	 * Only name-derived fields are set: "home" gives user home-user on domain home.example.test.
	 */
	static Profile account(String name) {
		Profile p = new Profile();
		p.AccountName = name;
		p.Username = name + "-user";
		p.Domain = name + ".example.test";
		return p;
	}

	/** The main screen showing the given tab, and that tab's fragment. */
	static <T extends Fragment> T tab(SessionTalkActivity main, int position, Class<T> type) {
		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(position);
		// Idle lets the pager create the tab's fragment before the fragment list is searched. The
		// first fragment of the requested type is returned, and an AssertionError is thrown when
		// there is none.
		Idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (type.isInstance(f))
				return type.cast(f);
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Taps a row as the user would: on the view the list shows for it. */
	static void tapRow(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// The row view is built fresh from the adapter with no recycled view, and the adapter's
		// item id is passed along, as a real tap would do.
		list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
	}

	private Profile office;
	private Profile home;

	@Before
	public void setUp() throws Exception {
		office = account("office");
		home = account("home");
		startWith(office, home);
	}

	@Test
	public void contactFoundBySearchIsCalledThroughTheChosenAccount() throws Exception {
		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		ContactsActivity contacts = tab(main, 2, ContactsActivity.class);
		final ListView list = contacts.getListView();
		// two contacts, each under its letter's header
		Await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);

		// the search box the tab put in the action bar
		SearchView search = ReflectionHelpers.getField(contacts, "mSearchView");
		search.setQuery("bob", false);
		// The search leaves one header and Bob, so row 1 below is Bob rather than his header.
		Await(() -> list.getAdapter().getCount() == 2);
		tapRow(list, 1);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactDetailActivity.class.getName(), details.getComponent().getClassName());
		// The contact's name is read from a static field of ContactDetailActivity, not from the
		// intent.
		assertEquals("Bob Jones", ContactDetailActivity.mCalledParty);

		ContactDetailActivity detail = Robolectric.buildActivity(ContactDetailActivity.class, details).setup().get();
		Idle();
		ListView numbers = detail.findViewById(R.id.contactdetaillist);
		// Bob has one phone number and one SIP address, listed in that order, so item 1 is the SIP
		// address and row 0 is 5553.
		assertEquals(2, numbers.getAdapter().getCount());
		assertEquals("bob@sip.example.test", numbers.getAdapter().getItem(1));

		shadowOf(detail).clickMenuItem(R.id.select_menu);
		Idle();
		// Item 1 of the account dialog is home, the second saved account. Choosing it makes home
		// active and clears office's active flag.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		Idle();
		assertEquals(home.ProfileId, SharedSettings.Instance().ActiveProfile().ProfileId);
		assertFalse(office.active);

		tapRow(numbers, 0);
		Intent call = shadowOf(detail).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("5553", call.getStringExtra("number"));
		// The call id extra leads to the engine's entry, which must carry home's profile id, the
		// contact's name and a non-empty phone label.
		CallDisplayInfo info = engine.callLevelControl().CallDisplayList().get(call.getIntExtra("callId", -1));
		assertEquals(home.ProfileId, info.profileId);
		assertEquals("Bob Jones", info.calledPartyString);
		assertTrue(info.phonelabel.length() > 0);
	}
}
