/*
 * Drives the messaging screens end to end. The first test covers a text composed to a chip
 * recipient, its delivery report, a failed reply resent from its row, and an incoming text listed
 * with an unread count and a notification. The second covers contacts picked into chips and texts
 * joining or starting conversations. Both tests read the conversation list held by SharedSettings,
 * which setUp empties first. Engine reports are injected with OnEngine and awaited with Await, and
 * Idle runs the UI between steps. Each screen is built from the intent the previous one started,
 * while the earlier one is paused and stopped as it would be beneath it.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.OnEngine;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: a text to a chip recipient is delivered; a failed one is resent; an incoming one is listed and notified; contacts become chips; a text joins its conversation. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/** True once the engine reported the text's one send as delivered (false) or failed (true). */
	private static boolean Reported(TextMessage msg, boolean failed) {
		// Each entry of messageErrors is a map from a long to a Boolean, and the loop returns true
		// as soon as any map holds the asked value. So a text with both a failed and a delivered
		// entry satisfies Reported(msg, true) and Reported(msg, false) at once.
		for (HashMap<Long, Boolean> e : msg.messageErrors)
			if (e.containsValue(failed))
				return true;
		// An empty messageErrors, before any report, gives false for both values.
		return false;
	}

	@Before
	public void setUp() {
		// the conversations are held in a singleton that outlives each test
		SharedSettings.Instance().MessageSummaryList().clear();
	}

	@Test
	public void textIsSentDeliveredResentAndReceived() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		final Profile account = Office();
		// Set before the engine is started from this profile.
		account.EnableSipSMS = true;
		final BackgroundEngine engine = StartRegistered(account);

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		((ViewPager) main.get().findViewById(R.id.main_pager)).setCurrentItem(4, false);
		// Idle lets the switch to page 4 settle before the messages list is looked up. The list is
		// expected to be empty because setUp cleared the conversations.
		Idle();
		ListView list = (ListView) main.get().findViewById(R.id.messages_list);
		assertEquals(0, list.getCount());

		// new message: a recipient chip, a text, send
		main.get().findViewById(R.id.messages_new).performClick();
		// The compose screen is built from the intent the click started. Main is paused and
		// stopped here and restarted later to see the new row.
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		NewMessageActivity compose = Robolectric.buildActivity(NewMessageActivity.class, started).setup().get();
		Idle();
		((RecipientEditTextView) compose.findViewById(R.id.phone_retv)).submitItem("Bob", "2002");
		((EditText) compose.findViewById(R.id.message_text)).setText("hello");
		compose.findViewById(R.id.btn_send).performClick();
		// A finishing compose screen shows the send was accepted. The sent text is then the first
		// message of the first conversation, and the wait below holds until the engine has
		// reported it delivered.
		assertTrue(compose.isFinishing());
		final TextMessage sent = SharedSettings.Instance().MessageSummaryList().get(0).messageList.get(0);
		Await(() -> Reported(sent, false));

		// Restarting and resuming main, then Idle, is what refreshes the list to one row showing
		// the recipient's chip name and the text.
		main.restart().resume();
		Idle();
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob", ((TextView) row.findViewById(R.id.messages_name)).getText().toString());
		assertEquals("hello", ((TextView) row.findViewById(R.id.messages_text)).getText().toString());

		// the conversation: a reply the engine reports failed, resent from its row
		list.performItemClick(row, 0, 0);
		started = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		ActivityController<MessageDetailActivity> detail = Robolectric.buildActivity(MessageDetailActivity.class, started).setup();
		Idle();
		assertEquals("Bob", detail.get().getSupportActionBar().getTitle().toString());
		((EditText) detail.get().findViewById(R.id.message_text)).setText("again");
		detail.get().findViewById(R.id.btn_send).performClick();
		// The reply is message 1 of the open conversation. Its first message id is the engine's
		// handle, fed back to MessageFailure with the SIP code 503.
		final TextMessage reply = MessageDetailActivity.mSummary.messageList.get(1);
		final int handle = reply.messageIds.get(0).intValue();
		OnEngine(engine, () -> engine.Control().MessageFailure(handle, 503));
		Await(() -> Reported(reply, true));
		// Advances the main looper 1100 ms so delayed UI work from the failure report has run. The
		// toast is expected to read the message_error string, a space, then the code.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(app.getString(R.string.message_error) + " 503", ShadowToast.getTextOfLatestToast());
		ListView thread = (ListView) detail.get().findViewById(R.id.message_list_view);
		// Row 1 of the thread is the failed reply, under the first sent text at row 0.
		View failedRow = thread.getAdapter().getView(1, null, thread);
		assertEquals(app.getString(R.string.deliver_fail),
				((TextView) failedRow.findViewById(R.id.deliver_failure)).getText().toString());
		// Tapping the outgoing image of a failed row opens a dialog, and its positive button is
		// the resend.
		failedRow.findViewById(R.id.outgoing_msg_img).performClick();
		Idle();
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		// A resend is expected to get a new id, so the stored handle must differ from the failed
		// one. The wait after it needs a delivered entry and no failed entry left in
		// messageErrors.
		assertTrue(reply.messageIds.get(0).intValue() != handle);
		Await(() -> Reported(reply, false) && !Reported(reply, true));
		detail.pause().stop();

		// an incoming text from a new sender, on the engine thread
		main.restart().resume();
		Idle();
		Incoming(engine, account, "2003", "hi there");
		// The new sender's conversation makes the list two rows long and sits at row 0. It shows
		// the number 2003 as its name and an unread count of 1.
		Await(() -> list.getCount() == 2);
		row = list.getAdapter().getView(0, null, list);
		assertEquals("2003", ((TextView) row.findViewById(R.id.messages_name)).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(R.id.messages_unread)).getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up under the id the engine itself hands out for texts.
		assertNotNull(shadowOf(nm).getNotification(engine.getSMNotificationId()));
	}

	/** The engine's report of a text from the number, on its thread. */
	private static void Incoming(BackgroundEngine engine, Profile account, String number, String text) {
		// The TextMessageInfo is built on the test thread; only the IncomingTextMessage call runs
		// on the engine thread. The AOR is the number at the test domain.
		final TextMessageInfo info = new TextMessageInfo();
		info.mRemoteUser = number;
		info.mRemoteAor = "sip:" + number + "@sip.example.test";
		info.mText = text;
		OnEngine(engine, () -> engine.Control().IncomingTextMessage(account.ProfileId, info));
	}

	/** Opens the contact picker of the compose screen and hands back the contact, as the picker does. */
	private static void Pick(NewMessageActivity compose, String contactId) {
		// show_all starts the picker for a result. The test answers that request with RESULT_OK
		// and a contacts URI ending in the given id, and Idle then lets the screen act on it.
		compose.findViewById(R.id.show_all).performClick();
		shadowOf(compose).receiveResult(shadowOf(compose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId)));
		Idle();
	}

	/**
	 * Fails the test at once if the compose screen refuses the send and stays open.
	 */
	private static void Send(NewMessageActivity compose, String text) {
		((EditText) compose.findViewById(R.id.message_text)).setText(text);
		compose.findViewById(R.id.btn_send).performClick();
		assertTrue(compose.isFinishing());
	}

	@Test
	public void contactsWithoutPhotoBecomeChipsAndATextJoinsItsConversation() throws Exception {
		// Each PEOPLE row is an id and a name followed by pairs of number and phone type: contact
		// 1 has a mobile and a work number, contact 3 only a mobile.
		ContactsTest.AddressBook.PEOPLE = new String[][] {
				{ "1", "Alice Smith", "5551", String.valueOf(Phone.TYPE_MOBILE), "5552", String.valueOf(Phone.TYPE_WORK) },
				{ "3", "Carol White", "2004", String.valueOf(Phone.TYPE_MOBILE) } };
		Robolectric.buildContentProvider(ContactsTest.AddressBook.class).create(ContactsContract.AUTHORITY);
		Grant(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		final Profile account = Office();
		account.EnableSipSMS = true;
		final BackgroundEngine engine = StartRegistered(account);
		final List<MessageSummary> conversations = SharedSettings.Instance().MessageSummaryList();
		// The incoming text creates the 2004 conversation first, so it can later be compared by
		// identity when an outgoing text should join it.
		Incoming(engine, account, "2004", "hello");
		Await(() -> conversations.size() == 1);
		final MessageSummary carol = conversations.get(0);

		// a group text: Alice's work number chosen from her two, Carol's one number taken as it is
		NewMessageActivity group = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		Pick(group, "1");
		// Contact 1 has two numbers, so a dialog lists them. Its list is the first child of the
		// dialog's content view, and position 1 is the one that yields the 5552 chip asserted
		// below.
		ListView numbers = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		numbers.performItemClick(numbers.getAdapter().getView(1, null, numbers), 1, 1);
		// Contact 3 has one number, and no dialog click follows, so its number becomes a chip
		// directly.
		Pick(group, "3");
		DrawableRecipientChip[] chips = ((RecipientEditTextView) group.findViewById(R.id.phone_retv)).getSortedRecipients();
		assertEquals(2, chips.length);
		assertEquals("5552", chips[0].getEntry().getDestination());
		assertEquals("2004", chips[1].getEntry().getDestination());
		Send(group, "to both");
		// The group text starts a second conversation beside the one with 2004.
		assertEquals(2, conversations.size());

		// a text to Carol alone joins her conversation, which becomes the latest; her reply lands there too
		NewMessageActivity single = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		Pick(single, "3");
		Send(single, "again");
		// Still two conversations: the single text to 2004 joined the existing one, and that same
		// object now sits at index 1, the latest. Its message 1 is the new text.
		assertEquals(2, conversations.size());
		assertSame(carol, conversations.get(1));
		assertEquals("again", carol.messageList.get(1).messageText);
		Incoming(engine, account, "2004", "ok");
		// Size 3 counts the first incoming text, the one sent to the contact alone, and this
		// reply. The group's "to both" text is not among them.
		Await(() -> carol.messageList.size() == 3);
		assertEquals(2, conversations.size());

		// a text to Alice and someone new starts its own conversation; it does not join the group's
		NewMessageActivity other = Robolectric.buildActivity(NewMessageActivity.class).setup().get();
		((RecipientEditTextView) other.findViewById(R.id.phone_retv)).submitItem("Alice Smith", "5552");
		((RecipientEditTextView) other.findViewById(R.id.phone_retv)).submitItem("Bob", "2002");
		Send(other, "to others");
		// Sharing 5552 with the group is not enough. A recipient set unlike any existing
		// conversation's makes a third one.
		assertEquals(3, conversations.size());
	}
}
