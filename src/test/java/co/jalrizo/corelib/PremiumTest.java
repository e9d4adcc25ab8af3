/*
 * Opens Premium from the settings tab and checks its list against the premiumarray resource. It
 * then starts a purchase of the first item and checks that neither lowbitrate nor proversion is
 * set before BillingClient.completePendingPurchase reports a purchase. After that report,
 * lowbitrate is true in the in-memory preferences and in what StoreDB reads back, while proversion
 * stays false, so one purchase sets only its own flag.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.StartEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 19: Settings → Premium lists its items; the purchase flow leaves the app unpaid until the store reports a purchase. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

	@Test
	public void premiumListsItemsStaysUnpaidAndRecordsOnlyAReportedPurchase() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StartEngine();

		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(SessionTalkActivity.TAB_SETTINGS);
		Idle();
		ListView settings = (ListView) main.findViewById(R.id.settingslist);
		// Position 2 of the settings list is expected to start Premium, which the started intent's
		// class name confirms.
		settings.performItemClick(null, 2, 2);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Premium.class.getName(), intent.getComponent().getClassName());

		Premium premium = Robolectric.buildActivity(Premium.class, intent).setup().get();
		Idle();
		ListView list = (ListView) premium.findViewById(R.id.premiumlist);
		String[] items = app.getResources().getStringArray(R.array.premiumarray);
		assertEquals(items.length, list.getAdapter().getCount());
		// Row 0 shows items[0], the item bought below.
		TextView g729 = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.premium_name);
		assertEquals(items[0], g729.getText().toString());

		// buying G729: the flow opens, nobody pays
		list.performItemClick(null, 0, 0);
		Idle();
		UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();
		assertFalse(prefs.lowbitrate);
		// Only opening the flow must leave both flags unset.
		assertFalse(prefs.proversion);

		// the store reports the purchase: Premium records and saves it
		assertTrue(BillingClient.completePendingPurchase());
		Idle();
		assertTrue(SharedSettings.Instance().UserPrefs().lowbitrate);
		// A new StoreDB opened for reading shows the flag was saved and not only held in memory.
		StoreDB db = new StoreDB(app);
		db.openRead();
		assertTrue(((UserPrefsSettings) db.getPreferences()).lowbitrate);
		db.close();
		assertFalse(SharedSettings.Instance().UserPrefs().proversion);
	}
}
