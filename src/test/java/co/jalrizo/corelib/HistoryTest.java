/*
 * Checks the History tab end to end. It starts empty; a call placed through the main screen's
 * ACTION_CALL intent and ended on the call screen adds one outgoing row; and tapping that row
 * starts a new call screen for the same number. Permissions and the license are granted and the
 * engine is registered before any screen is built. The main screen is stopped while the call
 * screen covers it, then restarted so the tab shows the ended call.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Await;
import static co.jalrizo.corelib.TestSupport.Grant;
import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.License;
import static co.jalrizo.corelib.TestSupport.Office;
import static co.jalrizo.corelib.TestSupport.StartRegistered;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 11: a finished call shows in the History tab, and a tap on it calls back. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void finishedCallIsListedAndCalledBack() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
		License(true);
		// The engine handle is kept so the call can be looked up by id in its display list.
		final BackgroundEngine engine = StartRegistered(Office());

		ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
		((ViewPager) main.get().findViewById(R.id.main_pager)).setCurrentItem(3, false);
		Idle();
		ListView list = (ListView) main.get().findViewById(R.id.history_list);
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.history_empty).getVisibility());

		// a call to 2001, answered and ended on the call screen that covers the main screen
		main.newIntent(new Intent(Intent.ACTION_CALL).putExtra("phone", "2001"));
		Idle();
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		main.pause().stop();
		final CallScreen screen = Robolectric.buildActivity(CallScreen.class, started).setup().get();
		// The call id travels as an extra of the started intent; -1 means it was missing, and the
		// wait below would then never find the call.
		final int callId = started.getIntExtra("callId", -1);
		Await(() -> {
			CallDisplayInfo info = engine.callLevelControl().CallDisplayList().get(callId);
			// The null check covers the time before the engine has added the call to its list.
			return info != null && info.state == CallDisplayState.ESTABLISHED;
		});
		screen.findViewById(R.id.endButton).performClick();
		Await(() -> screen.isFinishing());
		// The main screen is restarted and resumed as it would be when the call screen closes, and
		// the list count below is read only after this return.
		main.restart().resume();
		Idle();

		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("2001", ((TextView) row.findViewById(R.id.history_name)).getText().toString());
		assertEquals(app.getString(R.string.main_history_outgoing),
				((TextView) row.findViewById(R.id.history_direction)).getText().toString());

		// a tap calls the number back through MakeCall
		list.performItemClick(row, 0, 0);
		Intent back = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(CallScreen.class.getName(), back.getComponent().getClassName());
		assertEquals("2001", back.getStringExtra("number"));
		// The dial extra is what marks the new call screen as placing a call rather than showing
		// one.
		assertTrue(back.getBooleanExtra("dial", false));
	}
}
