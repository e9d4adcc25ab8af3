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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 12: a contact is put on the speed-dial grid with one of its numbers, and a tap calls it. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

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
		View slot = favorites.getView().findViewById(R.id.contacts_photo1);

		slot.performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri alice = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "1");
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(alice));
		shadowOf(Looper.getMainLooper()).idle();

		// Alice has two numbers: the user picks the work one
		Dialog choice = ShadowDialog.getLatestDialog();
		ListView numbers = listIn(choice.getWindow().getDecorView());
		assertEquals(2, numbers.getAdapter().getCount());
		ContactsTest.tapRow(numbers, 1);
		ImageInfo assigned = SharedSettings.Instance().FavoritesList().get(0);
		assertEquals("5552", assigned.number);
		assertEquals("Alice Smith", ((TextView) ((ViewGroup) slot.getParent()).getChildAt(2)).getText().toString());

		slot.performClick();
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), call.getComponent().getClassName());
		assertEquals("5552", call.getStringExtra("number"));
		CallDisplayInfo info = ContactsTest.engine.callLevelControl().CallDisplayList().get(call.getIntExtra("callId", -1));
		assertEquals("Alice Smith", info.calledPartyString);
		assertEquals(1, info.contactId);

		// leaving the screen keeps the grid
		controller.pause().stop();
		StoreDB db = new StoreDB(ContactsTest.app);
		db.openRead();
		assertEquals("5552", ((java.util.HashMap<Integer, ImageInfo>) db.getFavorites()).get(0).number);
		db.close();
	}
}
