/*
 * Runs the registration state machine of a real BackgroundEngine and watches it through a
 * RegInterface that records each state reported for the office account. setUp saves an enabled
 * office account and a disabled home account, creates the engine and installs the recorder on the
 * engine thread. The tests drive the engine with network broadcasts, a failure callback, a
 * background unregister event and a certificate check, waiting with Await on the latest recorded
 * state. The network test also replaces the static NetworkInterface lookups with a Mockito static
 * mock serving one interface whose address the test changes between steps.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Bind;
import static co.jalrizo.corelib.TestSupport.NetworkUp;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.OnEngine;
import static co.jalrizo.corelib.TestSupport.SaveAccounts;
import static co.jalrizo.corelib.TestSupport.State;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.net.NetworkInterface;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The registration machine as the running engine drives it (jobs 2, 17, 18). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	/** A self-signed certificate no trust store holds (CN=sip.untrusted.test). */
	private static final String UNTRUSTED = "MIIBkDCCATegAwIBAgIUDxOOU1eA0JsCNaVDogGQezPGkxMwCgYIKoZIzj0EAwIwHTEbMBkGA1UEAwwSc2lwLnVudHJ1c3RlZC50ZXN0MCAXDTI2MTIxMjIxMDAyMVoYDzIxMjYxMTE4MjEwMDIxWjAdMRswGQYDVQQDDBJzaXAudW50cnVzdGVkLnRlc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAATDgEPHDPO+LgFAeJwDjdmjCDQx9xsgjyiYBeXDbuxz9J2ANxgxKeqZGCmPzbz6kx+h56kU3LDW2PqJzKjxJ0yco1MwUTAdBgNVHQ4EFgQUAa71DjMZS91NWWxH/i4oRirSnTMwHwYDVR0jBBgwFoAUAa71DjMZS91NWWxH/i4oRirSnTMwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNHADBEAiARphL1EqBMHignXKWj+KmxvkXzzo6vYPsxExOEsU7GggIgB78/WzVsCsO2Lm5L+r6fYtbVXMy4Fs+9eojzNln3oXo=";

	private Application app;
	private Profile office;
	private Profile home;
	private BackgroundEngine service;
	/** What the screens were told about the office account, in order, and the last error code. */
	private final List<RegistrationDisplayState> seen = new CopyOnWriteArrayList<RegistrationDisplayState>();
	/**
	 * Written by the callback on the engine thread and read on the test thread, hence volatile.
	 * Only the last code for the office account is kept.
	 */
	private volatile int errorCode;

	/**
	 * Both overloads keep only the office account's reports, so the home account never enters
	 * seen. The three-argument overload also records the error code. seen is a
	 * CopyOnWriteArrayList because the engine thread appends while the test thread reads.
	 */
	private final RegInterface screen = new RegInterface() {
		public void SyncUpdateRegState(RegistrationDisplayState state, int profileId) {
			if (profileId == office.ProfileId)
				seen.add(state);
		}

		public void SyncUpdateRegState(RegistrationDisplayState state, int profileId, int code) {
			if (profileId == office.ProfileId) {
				seen.add(state);
				errorCode = code;
			}
		}

		// Account changes play no part in these tests and are ignored.
		public void receivedAccountChanged(int profileId) {
		}
	};

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		office = Office();
		home = new Profile();
		home.AccountName = "home";
		home.Username = "bob";
		home.Domain = "sip.example.test";
		home.AccountEnabled = false;
		SaveAccounts(office, home);
		service = Robolectric.buildService(BackgroundEngine.class).create().get();
		// Installed through OnEngine during setup, so it is in place before any test step changes
		// the network.
		OnEngine(service, () -> service.SetRegStateHandler(screen));
	}

	/** The broadcast when the last network is lost: no active network, the lost one in the extra. */
	private void Disconnect() {
		// The active network is cleared before the broadcast, so anything querying
		// ConnectivityManager while handling it finds none. The extra describes a disconnected
		// mobile network.
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
				ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
						NetworkInfo.State.DISCONNECTED)));
	}

	private boolean Last(RegistrationDisplayState state) {
		// Only the newest entry counts, so an earlier match in seen is ignored; with seen empty
		// the result is false.
		return !seen.isEmpty() && seen.get(seen.size() - 1) == state;
	}

	@Test
	public void registersEnabledAccountThenFailureAndBackgroundUnregister() throws Exception {
		NetworkUp(ConnectivityManager.TYPE_WIFI);
		Await(() -> Last(RegistrationDisplayState.REGISTERED));

		// the stack reports that the registrar refused the account
		OnEngine(service, () -> service.Control().RegisterFailureCallback(office.ProfileId, 403));
		Await(() -> Last(RegistrationDisplayState.REGISTER_ERROR));
		assertEquals(RegistrationDisplayState.REGISTER_ERROR, State(office.ProfileId));
		assertEquals(403, SharedSettings.Instance().DisplayState().get(office.ProfileId).regerror.Code());
		// The screen got the same 403 the display state holds, so the three-argument callback was
		// used.
		assertEquals(403, errorCode);

		// the app goes to the background: the lifecycle observer's unregister event
		Intent background = new Intent(SessionTalkLifeCycleObserver.REG_STATE_MACHINE_INTENT);
		// The event goes in the regEvent extra of a local broadcast with the state machine's
		// action, the form in which the lifecycle observer sends it.
		background.putExtra("regEvent", new Events.BackgroundUnregisterEvent(office.ProfileId));
		LocalBroadcastManager.getInstance(app).sendBroadcast(background);
		Await(() -> Last(RegistrationDisplayState.NOT_REGISTERED));
		// The whole list fixes the order. REGISTERING and REGISTERED come from the network,
		// REGISTER_ERROR from the 403, then UNREGISTERING and NOT_REGISTERED from the background
		// event; any extra or reordered report fails here.
		assertEquals(Arrays.asList(RegistrationDisplayState.REGISTERING, RegistrationDisplayState.REGISTERED,
				RegistrationDisplayState.REGISTER_ERROR, RegistrationDisplayState.UNREGISTERING,
				RegistrationDisplayState.NOT_REGISTERED), seen);
		assertEquals(RegistrationDisplayState.NOT_REGISTERED, State(office.ProfileId));
		// a disabled account is never registered
		assertEquals(RegistrationDisplayState.NOT_REGISTERED, State(home.ProfileId));
	}

	/** The system's interfaces: one, holding the address in {@link #address}. */
	private MockedStatic<NetworkInterface> Interfaces() {
		// The mock interface is named lo and builds its address from the address field on each
		// getInetAddresses call, so changing address changes what the engine finds without
		// rebuilding the mock. Both getByName("lo") and getNetworkInterfaces return it. The caller
		// must close the returned MockedStatic, which the test does with try-with-resources.
		NetworkInterface wlan = mock(NetworkInterface.class);
		when(wlan.getName()).thenReturn("lo");
		when(wlan.getInetAddresses()).thenAnswer(
				i -> Collections.enumeration(Arrays.asList(InetAddresses.parseNumericAddress(address))));
		MockedStatic<NetworkInterface> system = mockStatic(NetworkInterface.class);
		system.when(() -> NetworkInterface.getByName("lo")).thenReturn(wlan);
		system.when(NetworkInterface::getNetworkInterfaces).thenAnswer(i -> Collections.enumeration(Arrays.asList(wlan)));
		return system;
	}

	/**
	 * Volatile because the mock reads it on the engine thread while the test thread writes it.
	 */
	private volatile String address = "10.20.0.5";

	/** Lets the engine and the main looper run for two seconds of their time. */
	private static void Settle() throws Exception {
		// Ten rounds of 200 ms looper time and a 50 ms real sleep: two seconds of main-looper time
		// and about half a second of real time for the engine thread.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			Thread.sleep(50);
		}
	}

	private boolean ShutDown() {
		// All three must hold together: the control reports the stack shut down, the office
		// account shows NOT_REGISTERED, and the display entry under key 0 shows
		// NETWORK_UNAVAILABLE.
		return service.Control().StackShutdown() && State(office.ProfileId) == RegistrationDisplayState.NOT_REGISTERED
				&& SharedSettings.Instance().DisplayState().get(0).state == RegistrationDisplayState.NETWORK_UNAVAILABLE;
	}

	/**
	 * Job 17: a new address or network re-registers, the same address again does nothing, losing the
	 * network shuts the stack down and its return reconnects; mobile data with "Allow 3G" off counts as lost.
	 */
	@Test
	public void networkChangeReregistersLossShutsDownAndReconnects() throws Exception {
		// The sequence a re-registration reports: unregister first, then register again.
		List<RegistrationDisplayState> reregistered = Arrays.asList(RegistrationDisplayState.UNREGISTERING,
				RegistrationDisplayState.REGISTERING, RegistrationDisplayState.REGISTERED);
		try (MockedStatic<NetworkInterface> system = Interfaces()) {
			NetworkUp(ConnectivityManager.TYPE_WIFI);
			Await(() -> Last(RegistrationDisplayState.REGISTERED));
			// of the link's four DNS servers the engine gets the first two
			assertEquals(TestSupport.DNS[0], ReflectionHelpers.getField(service.Control(), "mDns1"));
			assertEquals(TestSupport.DNS[1], ReflectionHelpers.getField(service.Control(), "mDns2"));

			// a new address, then back to the first: each re-registers
			for (String ip : new String[] { "10.20.0.9", "10.20.0.5" }) {
				seen.clear();
				address = ip;
				NetworkUp(ConnectivityManager.TYPE_WIFI);
				Await(() -> Last(RegistrationDisplayState.REGISTERED));
				assertEquals(reregistered, seen);
			}
			assertEquals("10.20.0.5", service.Control().GetIPAddress());
			// The same address on the same network type again: after Settle, no report at all may
			// appear.
			seen.clear();
			NetworkUp(ConnectivityManager.TYPE_WIFI);
			Settle();
			assertTrue(seen.isEmpty());

			NetworkUp(ConnectivityManager.TYPE_MOBILE);
			Await(() -> Last(RegistrationDisplayState.REGISTERED));
			assertEquals(reregistered, seen);

			Disconnect();
			// Losing the only network must reach all three shut-down conditions, not just
			// unregister the account.
			Await(() -> ShutDown());

			seen.clear();
			NetworkUp(ConnectivityManager.TYPE_WIFI);
			Await(() -> Last(RegistrationDisplayState.REGISTERED));
			assertEquals(RegistrationDisplayState.REGISTERED, State(office.ProfileId));

			// With allow3G off, mobile data is treated like a lost network. Settle followed by the
			// second ShutDown check shows the shut-down state lasts rather than passing briefly.
			SharedSettings.Instance().UserPrefs().allow3G = false;
			NetworkUp(ConnectivityManager.TYPE_MOBILE);
			Await(() -> ShutDown());
			Settle();
			assertTrue(ShutDown());
			seen.clear();
			NetworkUp(ConnectivityManager.TYPE_WIFI);
			Await(() -> Last(RegistrationDisplayState.REGISTERED));
		}
	}

	/** Job 18: the engine asks about a certificate no trust store holds; the main screen shows it. */
	@Test
	public void untrustedCertificateDetailsAreShown() throws Exception {
		// the user preference "verify TLS certificates" is on
		SharedSettings.Instance().UserPrefs().verifytls = true;
		// Bind(service) is called before the main screen is built, the screen expected to show the
		// certificate dialog.
		Bind(service);
		Robolectric.buildActivity(SessionTalkActivity.class).setup();
		final byte[] der = Base64.getDecoder().decode(UNTRUSTED);
		// A one-element array lets the lambda on the engine thread hand its result back. -1 marks
		// "no answer yet", so the wait below can tell an answer of 0 apart.
		final int[] trusted = { -1 };
		OnEngine(service, () -> {
			RegistrationControl control = service.Control();
			// The array is sized for one certificate and filled at index 0 before VerifyTlsCert
			// runs on it.
			control.InitArraySize(1);
			control.BuildX509Array(der, 0);
			trusted[0] = control.VerifyTlsCert();
		});
		// Waits for both the verification result and the dialog, since either may come first.
		Await(() -> trusted[0] != -1 && ShadowDialog.getLatestDialog() != null);
		// 0 is the answer for the certificate no trust store holds.
		assertEquals(0, trusted[0]);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The message must start with the nottrusted string and carry the certificate's subject
		// line.
		String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
		assertTrue(text, text.startsWith(app.getString(R.string.nottrusted)));
		assertTrue(text, text.contains("Subject : CN=sip.untrusted.test"));
	}
}
