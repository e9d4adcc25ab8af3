package co.jalrizo.corelib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Setup and waiting the test classes share, so that each does it the same way. */
final class TestSupport {

	private TestSupport() {
	}

	private static Application App() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets the licence flag in the app's prefs, as only a test may. */
	static void License(boolean on) {
		// The prefs file is named by the app_name string and mode 0 is private. commit writes
		// before returning, so the next call already sees the flag.
		App().getSharedPreferences(App().getString(R.string.app_name), 0).edit().putBoolean("license", on).commit();
	}

	/** Grants the app the given runtime permissions. */
	static void Grant(String... permissions) {
		shadowOf(App()).grantPermissions(permissions);
	}

	/** A new enabled account "office", user alice at sip.example.test. */
	static Profile Office() {
		Profile p = new Profile();
		p.AccountName = "office";
		p.Username = "alice";
		p.Domain = "sip.example.test";
		return p;
	}

	/** Stores the accounts in StoreDB, where BackgroundEngine.onCreate loads them. */
	static void SaveAccounts(Profile... accounts) throws Exception {
		StoreDB db = new StoreDB(App());
		db.openWrite();
		db.insertDummyRow();
		// Arrays.asList does not return a java.util.ArrayList, so the accounts are copied into
		// one.
		db.insertSIPProfiles(new ArrayList<Profile>(Arrays.asList(accounts)));
		db.close();
	}

	/** Makes bindService reach the given engine, which Robolectric does not do by itself. */
	static BackgroundEngine Bind(BackgroundEngine engine) {
		// Every bindService for the BackgroundEngine component then gets this engine's binder.
		shadowOf(App()).setComponentNameAndServiceForBindService(new ComponentName(App(), BackgroundEngine.class),
				engine.onBind(null));
		return engine;
	}

	/** Creates BackgroundEngine as startService does and binds it. */
	static BackgroundEngine StartEngine() {
		return Bind(Robolectric.buildService(BackgroundEngine.class).create().get());
	}

	/** The DNS servers of the link: four, as a dual-stack network reports them. */
	static final String[] DNS = { "192.0.2.53", "2001:db8:0:0:0:0:0:53", "192.0.2.54", "2001:db8:0:0:0:0:0:54" };

	/** The system's connectivity broadcast, with the link (loopback) a device reports. */
	static void NetworkUp() {
		ConnectivityManager cm = (ConnectivityManager) App().getSystemService(Context.CONNECTIVITY_SERVICE);
		LinkProperties link = new LinkProperties();
		link.setInterfaceName("lo");
		for (String dns : DNS)
			link.addDnsServer(InetAddresses.parseNumericAddress(dns));
		// The link is set on the active network before the broadcast, so a receiver that reads it
		// finds the DNS servers.
		shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
		App().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/** NetworkUp() for an active network of the given type (ConnectivityManager.TYPE_*) that is connected. */
	static void NetworkUp(int type) {
		ConnectivityManager cm = (ConnectivityManager) App().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A connected, available network of the given type with subtype 0. It becomes the active
		// network that NetworkUp() then sets the link on.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0,
				true, NetworkInfo.State.CONNECTED));
		NetworkUp();
	}

	/** Idles the main looper (50 ms steps) while the engine thread works, until done holds; fails after 250 steps. */
	static void Await(Callable<Boolean> done) throws Exception {
		// At most 250 steps: 12.5 s of looper time and about 5 s of real sleep, which gives the
		// engine's own thread time to run.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.call())
				return;
			Thread.sleep(20);
		}
		// One last check after the loop, so a timeout fails with this message.
		assertTrue("condition not reached", done.call());
	}

	/** The account's registration state as the screens show it, or null before it has one. */
	static RegistrationDisplayState State(int profileId) {
		AccountInfo info = SharedSettings.Instance().DisplayState().get(profileId);
		return info == null ? null : info.state;
	}

	/** Waits until each account shows REGISTERED. */
	static void AwaitRegistered(Profile... accounts) throws Exception {
		for (final Profile p : accounts)
			Await(() -> State(p.ProfileId) == RegistrationDisplayState.REGISTERED);
	}

	/** Stores the accounts, starts and binds the engine, brings the network up and waits until they register. */
	static BackgroundEngine StartRegistered(Profile... accounts) throws Exception {
		SaveAccounts(accounts);
		BackgroundEngine engine = StartEngine();
		NetworkUp();
		AwaitRegistered(accounts);
		return engine;
	}

	/** Runs r on the engine's HandlerThread, where the native engine calls back. */
	static void OnEngine(BackgroundEngine engine, Runnable r) {
		// Read by field name, so renaming mServiceHandler in BackgroundEngine breaks this.
		Handler handler = ReflectionHelpers.getField(engine, "mServiceHandler");
		// post returns at once and r runs later on the engine thread, so callers must wait for its
		// effects.
		handler.post(r);
	}

	/** Idles the main looper until nothing is due. */
	static void Idle() {
		// Runs only what is due now; the looper clock does not move.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A read-only ContentProvider for the device's contacts: subclasses answer query only. */
	abstract static class QueryProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Query-only: no types, nothing inserted, and 0 rows changed by delete and update.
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
}
