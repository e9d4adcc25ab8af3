package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: a contact is put on the speed-dial grid with one of its numbers, and a tap calls it; the number list dials. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	/**
	 * depth-first search of a view tree for its first ListView; null when there is none
	 */
	private static ListView listIn(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = listIn(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void contactAssignedToSlotIsCalledOnItsChosenNumber() throws Exception {
		Profile office = ContactsTest.account("office");
		ContactsTest.startWith(office);
		ActivityController<SessionTalkActivity> controller = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		SessionTalkActivity main = controller.get();
		Favorites favorites = ContactsTest.tab(main, 1, Favorites.class);
		// the first slot of the grid, which maps to index 0 of the favourites list
		View slot = favorites.getView().findViewById(R.id.contacts_photo1);

		slot.performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// contact id 1, the id asserted later as the call's contactId
		Uri alice = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1");
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(alice));
		shadowOf(Looper.getMainLooper()).idle();

		// Alice has two numbers: the user picks the work one
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView numbers = listIn(choice.getWindow().getDecorView());
		assertEquals(2, numbers.getAdapter().getCount());
		// row 1 is the second of the two numbers, "5552"
		ContactsTest.tapRow(numbers, 1);
		ImageInfo assigned = SharedSettings.Instance().FavoritesList().get(0);
		assertEquals("5552", assigned.number);
		// the third child of the slot's parent is the name label
		assertEquals("Alice Smith", ((TextView) ((ViewGroup) slot.getParent()).getChildAt(2)).getText().toString());

		// a second tap on an assigned slot calls instead of picking a contact
		slot.performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("5552", call.getStringExtra("number"));
		CallDisplayInfo info = ContactsTest.engine.callLevelControl().CallDisplayList().get(call.getIntExtra("callId", -1));
		assertEquals("Alice Smith", info.calledPartyString);
		assertEquals(1, info.contactId);

		// leaving the screen keeps the grid
		controller.pause().stop();
		// stop stores the grid; a fresh StoreDB reads it back from the database, keyed by slot
		// index
		StoreDB db = new StoreDB(ContactsTest.app);
		db.openRead();
		assertEquals("5552", ((java.util.HashMap<Integer, ImageInfo>) db.getFavorites()).get(0).number);
		db.close();
	}

	@Test
	public void numberListOpenedAfterTheAccountChoiceDialsTheNumber() throws Exception {
		// two accounts marked active, as deleting a third in the account list leaves them
		Profile office = ContactsTest.account("office");
		Profile home = ContactsTest.account("home");
		office.active = home.active = true;
		ContactsTest.startWith(office, home);
		// the account list, left from the favourites, asks the grid to open the number list
		Favorites.mNum = "5552";
		Favorites.mCallType = "Work";
		Favorites.mRetrieve = true;
		ActivityController<SessionTalkActivity> closed = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		ContactsTest.tab(closed.get(), 1, Favorites.class);
		// the main screen closes before the list opens: the list opens on the next return
		closed.pause().stop().destroy();
		// 1100 ms of looper time passes the delayed open while no main screen is showing
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		ContactsTest.tab(main, 1, Favorites.class);
		// the same wait on the new screen, where the pending request is carried out
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(FavoriteListActivity.class.getName(), open.getComponent().getClassName());

		// two active accounts: one header row, then the number
		FavoriteListActivity list = Robolectric.buildActivity(FavoriteListActivity.class, open).setup().get();
		TestSupport.Idle();
		ListView rows = list.findViewById(R.id.contactlist);
		// with two active accounts the header row comes first, so the number is at row 1
		assertEquals(2, rows.getAdapter().getCount());
		ContactsTest.tapRow(rows, 1);
		Intent call = shadowOf(list).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("5552", call.getStringExtra("number"));
	}
}
