package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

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
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.TYPE });
			if (uri.getPath().startsWith("/phone_lookup/") && "5551234".equals(uri.getLastPathSegment()))
				c.addRow(new Object[] { 42L, "Carol Jones", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
		app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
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
		engine = Robolectric.buildService(BackgroundEngine.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundEngine.class), engine.onBind(null));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> {
			AccountInfo info = SharedSettings.Instance().DisplayState().get(account.ProfileId);
			return info != null && info.state == RegistrationDisplayState.REGISTERED;
		});
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 160 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(20);
		}
		assertTrue("condition not reached", condition.call());
	}

	private static void onEngine(Runnable r) {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof HandlerThread && "BackgroundEngine".equals(t.getName())) {
				new Handler(((HandlerThread) t).getLooper()).post(r);
				return;
			}
		throw new AssertionError("no engine thread");
	}

	@Test
	public void incomingNumberShowsContactName() throws Exception {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		final int callId = 1000000003;
		onEngine(() -> engine.callLevelControl().IncomingCall("sip:5551234@sip.example.test", "5551234", "",
				account.ProfileId, callId, "tag", false));
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		CallScreen screen = Robolectric.buildActivity(CallScreen.class, shadowOf(app).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Carol Jones", ((TextView) screen.findViewById(R.id.calledparty)).getText().toString());
		assertEquals(42, engine.callLevelControl().CallDisplayList().get(callId).contactId);
	}
}
