/*
 * Checks persistence for each kind of data: an account, user prefs, config, one favourite, a call
 * log entry and a text message. The test puts them in the SharedSettings singleton and writes them
 * through the engine's six Save methods. It then sets the singleton's static field to null, so
 * nothing stays in memory, and creates a second engine, whose start loads the data from StoreDB.
 * The assertions compare the loaded copy with what was saved.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** What the engine saves to StoreDB comes back when the engine starts again. */
@RunWith(RobolectricTestRunner.class)
public class StorageTest {

	@Test
	public void everyKindOfDataSavedLoadsBackOnNextStart() throws Exception {
		// The engine is only created, not bound; its Save methods are called directly.
		BackgroundEngine engine = Robolectric.buildService(BackgroundEngine.class).create().get();
		SharedSettings settings = SharedSettings.Instance();

		Profile account = new Profile();
		account.AccountName = "office";
		account.Username = "alice";
		account.Domain = "sip.example.test";
		// Set to false so that the check after loading shows the flag was stored.
		account.AccountEnabled = false;
		ArrayList<Profile> accounts = new ArrayList<Profile>();
		accounts.add(account);
		settings.SetSIPAccounts(accounts);
		settings.UserPrefs().ringtone = "content://ringtones/7";
		settings.UserPrefs().allow3G = false;
		settings.GetConfig().accountName = "acme";

		ImageInfo favourite = new ImageInfo();
		favourite.displayName = "Carol";
		favourite.number = "2002";
		// The favourite goes in slot 3; after loading, the list has 12 entries and the empty slots
		// are null, as slot 4 shows.
		settings.FavoritesList().put(3, favourite);

		CallDetail call = new CallDetail();
		call.number = "2001";
		call.callType = CallType.MISSED;
		// A fixed millisecond time lets the loaded Date be compared exactly.
		call.startdate = new Date(1000000L);
		CallSummary summary = new CallSummary();
		summary.callDetailList = new ArrayList<CallDetail>();
		summary.callDetailList.add(call);
		settings.CallSummaryList().add(summary);

		TextMessage text = new TextMessage();
		text.senderId = "2003";
		text.messageText = "hello";
		text.messageIds.add(77L);
		MessageSummary conversation = new MessageSummary();
		conversation.messageList = new ArrayList<TextMessage>();
		conversation.messageList.add(text);
		conversation.callDetailList = new ArrayList<CallDetail>();
		settings.MessageSummaryList().add(conversation);

		// Each call writes one kind of data, and all six run before the reset so that the load
		// covers every kind.
		engine.SaveProfiles();
		engine.SaveUserPreferences();
		engine.SaveConfig();
		engine.SaveFavorites();
		engine.SaveCallLog();
		engine.SaveMessages();

		// a new process: nothing in memory, the engine loads all of it as it starts
		ReflectionHelpers.setStaticField(SharedSettings.class, "mInstance", null);
		Robolectric.buildService(BackgroundEngine.class).create();
		// Work the new engine posts to the main looper gets up to 200 ms to run before anything is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		SharedSettings loaded = SharedSettings.Instance();

		assertEquals(1, loaded.SipAccounts().size());
		Profile back = loaded.SipAccounts().get(0);
		// The ProfileId assigned to the original must come back unchanged, not be given a new
		// value.
		assertEquals(account.ProfileId, back.ProfileId);
		assertEquals("alice", back.Username);
		assertFalse(back.AccountEnabled);
		assertEquals("content://ringtones/7", loaded.UserPrefs().ringtone);
		assertFalse(loaded.UserPrefs().allow3G);
		assertEquals("acme", loaded.GetConfig().accountName);
		assertEquals(12, loaded.FavoritesList().size());
		assertEquals("2002", loaded.FavoritesList().get(3).number);
		assertNull(loaded.FavoritesList().get(4));
		CallDetail callBack = loaded.CallSummaryList().get(0).callDetailList.get(0);
		assertEquals("2001", callBack.number);
		assertEquals(CallType.MISSED, callBack.callType);
		assertEquals(new Date(1000000L), callBack.startdate);
		TextMessage textBack = loaded.MessageSummaryList().get(0).messageList.get(0);
		assertEquals("hello", textBack.messageText);
		// The message id list keeps its Long entry through saving and loading.
		assertEquals(Long.valueOf(77L), textBack.messageIds.get(0));
	}
}
