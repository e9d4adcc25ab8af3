/*
 * Checks that an incoming call from a number in the device contacts is shown on the call screen by
 * the contact's name, and that the call's display record keeps the contact's id. Before each test,
 * setUp grants the audio and contacts permissions, calls License and Office, and starts the engine
 * for that profile. The test registers a fake contacts provider and reports the call on the engine
 * thread. It then waits for an activity to be started, builds the call screen from that intent and
 * lets the main looper run before reading the name view.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.OnEngine;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An incoming caller whose number is in the device contacts is shown by the contact's name. */
@RunWith(RobolectricTestRunner.class)
public class LookupContactTest {
	private Application app;
	private BackgroundEngine engine;
	private Profile account;

	/** The device's contacts: one contact, Carol, with the number 5551234. */
	public static class Contacts extends TestSupport.QueryProvider {
		/**
		 * Every query gets a cursor with the same three columns. A row is added only for a
		 * phone-lookup path whose last segment is exactly 5551234, so any other number or URI gets
		 * an empty cursor, the not-found case.
		 */
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE });
			if (uri.getPath().startsWith("/phone_lookup/") && "5551234".equals(uri.getLastPathSegment()))
				c.addRow(new Object[] { 42L, "Carol Jones", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
			return c;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
		License(true);
		account = Office();
		engine = StartRegistered(account);
	}

	@Test
	public void incomingNumberShowsContactName() throws Exception {
		// The provider is set up inside the test rather than in setUp, so only this test's call
		// finds a contact under the contacts authority.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// callId is the key under which the call is looked up again in CallDisplayList at the end.
		final int callId = 1000000003;
		OnEngine(engine, () -> engine.callLevelControl().IncomingCall("sip:5551234@sip.example.test", "5551234", "",
				account.ProfileId, callId, "tag", false));
		Await(() -> shadowOf(app).peekNextStartedActivity() != null);
		CallScreen screen = Robolectric.buildActivity(CallScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
		// Runs 200 ms of main-looper time after setup, so work the screen posts after it starts
		// has run before the name view is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Carol Jones", ((TextView) screen.findViewById(R.id.calledparty)).getText().toString());
		// 42 is the _ID of the provider's row, so a match here shows the id came from the lookup
		// and not only the name.
		assertEquals(42, engine.callLevelControl().CallDisplayList().get(callId).contactId);
	}
}
