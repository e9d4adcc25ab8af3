package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.StartEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 3 and 4 against the local Parse Server (stubs/parse-server, seed.js): operator provisioning
 * through the cloud function autoProvisioning, and the provider list of the "Providers" class.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

	/** Parse answers on the main looper after real network time. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		// This polls up to 600 times 50 ms, about 30 s, idling the main looper each round so Parse
		// callbacks posted there run. A timeout returns silently and the assertion that follows
		// fails instead.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Both screens bind the engine service; Robolectric binds the one created here. */
	@Before
	public void bindEngine() {
		StartEngine();
	}

	@Test
	public void operatorCodeProvisionsConfigAndShowsOperatorLogo() throws Exception {
		// The splash screen hands its logo views to the provisioning screen it opens.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		OperatorActivity screen = Robolectric.buildActivity(OperatorActivity.class,
				new Intent(splash, OperatorActivity.class)).setup().get();
		EditText code = screen.findViewById(R.id.operator_code);
		EditText password = screen.findViewById(R.id.operator_password);
		View signIn = screen.findViewById(R.id.operator_submit);
		Config config = SharedSettings.Instance().GetConfig();
		String serverError = screen.getString(R.string.server_error);
		// The placeholder shown before provisioning. A different drawable means the operator's
		// logo has arrived.
		Drawable placeholder = OperatorActivity.img.getDrawable();

		code.setText("demo100");
		password.setText("wrong-pass");
		signIn.performClick();
		// String.valueOf makes "no toast yet" (null) a string, so startsWith does not throw.
		await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(serverError));
		assertEquals(serverError + " Invalid operator code or password", ShadowToast.getTextOfLatestToast());
		// A rejected code leaves the button enabled and Config uninitialised, so the user can try
		// again.
		assertTrue(signIn.isEnabled());
		assertFalse(config.Initialised());

		password.setText("demo-pass");
		signIn.performClick();
		// Waits for the logo; Config must already be initialised by then.
		await(() -> OperatorActivity.img.getDrawable() != placeholder);
		assertTrue(config.Initialised());
		assertEquals("demo100", config.operatorcode);
		assertEquals("Demo Operator", config.brandProfile.AccountName);
		assertEquals(300, config.brandProfile.RegExpiry);
		assertEquals("127.0.0.1:1337", config.pushserverIP);
		assertEquals(Color.parseColor("#1565C0"), ((ColorDrawable) OperatorActivity.fl.getBackground()).getColor());
		// the mdpi logo of the seed: 320 wide, a third of 480 high
		Bitmap logo = ((BitmapDrawable) OperatorActivity.img.getDrawable()).getBitmap();
		assertEquals(320, logo.getWidth());
		assertEquals(160, logo.getHeight());

		// After a second of looper time the screen opens the main screen and finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(SessionTalkActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	/** Each account provisioned for a subscriber starts from the operator's settings but keeps its own codecs. */
	@Test
	public void provisionedAccountsKeepTheirOwnCodecs() throws Exception {
		// a blank Config, as the dialler sets one before it opens the provisioning screen
		SharedSettings.Instance().SetConfig(new Config());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		OperatorActivity screen = Robolectric.buildActivity(OperatorActivity.class,
				new Intent(splash, OperatorActivity.class)).setup().get();
		((EditText) screen.findViewById(R.id.operator_code)).setText("alice:autoprov");
		((EditText) screen.findViewById(R.id.operator_password)).setText("alice-pass");
		screen.findViewById(R.id.operator_submit).performClick();
		Config config = SharedSettings.Instance().GetConfig();
		// Waits until the cloud function's answer has filled Config.
		await(config::Initialised);
		// Work posted after Config is filled runs before the accounts are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ArrayList<Profile> accounts = SharedSettings.Instance().SipAccounts();
		// alice:autoprov provisions two accounts for the subscriber.
		assertEquals(2, accounts.size());

		// the first Wi-Fi codec of the first account is unticked, as SipAccountsList opens it
		SIPAccount.tmpProfile = accounts.get(0);
		// CodecActivity edits SIPAccount.tmpProfile. It must be visible so the list lays out the
		// child views clicked below.
		CodecActivity codecs = Robolectric.buildActivity(CodecActivity.class).setup().visible().get();
		((ListView) codecs.findViewById(R.id.draglist)).getChildAt(0).findViewById(R.id.chkbox).performClick();
		// Unticking changes only that account's codec list. The other account and brandProfile
		// keep theirs, so no list is shared between them.
		assertEquals(false, accounts.get(0).CodecsWifiArray.get(0).second);
		assertEquals(true, accounts.get(1).CodecsWifiArray.get(0).second);
		assertEquals(true, config.brandProfile.CodecsWifiArray.get(0).second);
	}

	/** The row that says the providers are loading leads nowhere until they are there. */
	@Test
	public void loadingProvidersRowLeadsNowhere() {
		// created and not idled, so the provider query has not answered yet
		NewSipAccounts screen = Robolectric.buildActivity(NewSipAccounts.class).create().get();
		((ListView) screen.findViewById(R.id.preconfiguredlist)).performItemClick(null, 1, 1);
		// Row 1 is the loading row at this point.
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void providerListOpensPreconfiguredScreenForChosenProvider() throws Exception {
		NewSipAccounts screen = Robolectric.buildActivity(NewSipAccounts.class).setup().get();
		ListView list = screen.findViewById(R.id.preconfiguredlist);
		// Row 1 turns into a Providers object once the query has answered.
		await(() -> ((ParseObject) list.getAdapter().getItem(1)).getClassName().equals("Providers"));

		ListAdapter rows = list.getAdapter();
		// Row 0 plus three providers, so the loop below starts at 1.
		assertEquals(4, rows.getCount());
		int tls = -1;
		for (int i = 1; i < rows.getCount(); i++) {
			String name = ((TextView) rows.getView(i, null, list)).getText().toString();
			// The provider order is not assumed; the TLS row is found by its name.
			assertTrue(name, name.matches("Loopback (UDP|TCP|TLS)"));
			if (name.equals("Loopback TLS"))
				tls = i;
		}

		list.performItemClick(rows.getView(tls, null, list), tls, tls);
		assertEquals(PreconfiguredActivity.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// The chosen provider reaches PreconfiguredActivity through its static tmpProfile.
		Profile chosen = PreconfiguredActivity.tmpProfile;
		assertEquals("Loopback TLS", chosen.AccountName);
		assertEquals("localhost", chosen.Domain);
		assertEquals("127.0.0.1:5061", chosen.Proxy);
		assertEquals(3600, chosen.RegExpiry);
		assertEquals("Always", chosen.EncryptAudio);
		assertEquals("SIP INFO", chosen.DTMFMode);
		// The list screen finishes after opening the provider's screen.
		assertTrue(screen.isFinishing());
	}
}
