/*
 * Drives the Settings tab, the help topic list, a help page and the About screen through
 * Robolectric, following each tap to the activity it starts. clickRow is the shared step: it
 * clicks a list row, lets queued work run, and returns the intent the screen started, which the
 * test checks and then passes to buildActivity to open the next screen. The first test starts the
 * engine before the main screen is built; the second builds the Settings activity alone.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Idle;
import static co.jalrizo.corelib.TestSupport.StartEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 20: the Settings tab and screen lead to the help topics, a topic opens in WebHelp, and About opens. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

	private static Intent clickRow(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		// The row view comes from the adapter and goes to performItemClick with the position also
		// used as the id, so the click listener gets the view and position a real tap would give.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		// Idle lets work posted by the click run before the started intent is read.
		Idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void helpTopicShowsInWebHelpAndAboutOpens() throws Exception {
		// The engine is started before the main screen is built, so the screen's setup runs with
		// the engine up.
		StartEngine();
		SessionTalkActivity main = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.main_pager)).setCurrentItem(SessionTalkActivity.TAB_SETTINGS);
		Idle();

		// rows as R.array.toplevelsettings lists them: Help is the fourth, About the fifth
		Intent help = clickRow(main, R.id.settingslist, 3);
		assertEquals(Help.class.getName(), help.getComponent().getClassName());
		Help topics = Robolectric.buildActivity(Help.class, help).setup().get();
		// Row 3 of the topic list has to lead to the diallingrules anchor that the URL check below
		// expects.
		Intent topic = clickRow(topics, R.id.tutorialslist, 3);
		assertEquals(WebHelp.class.getName(), topic.getComponent().getClassName());

		WebHelp page = Robolectric.buildActivity(WebHelp.class, topic).setup().get();
		String url = shadowOf(page.mWebView).getLastLoadedUrl();
		assertEquals("file:///android_asset/help.html#diallingrules", url);
		// The page loads an anchor inside one bundled asset, so the anchor is also looked for in
		// help.html itself; a renamed section fails here.
		InputStream doc = RuntimeEnvironment.getApplication().getAssets().open("help.html");
		// The \A delimiter makes Scanner return the whole stream as a single token.
		assertTrue(new Scanner(doc).useDelimiter("\\A").next().contains("id=\"diallingrules\""));

		// About is opened from the main screen's list again, not from the Help screen.
		Intent about = clickRow(main, R.id.settingslist, 4);
		assertEquals(About.class.getName(), about.getComponent().getClassName());
		ActivityController<About> shown = Robolectric.buildActivity(About.class, about).setup();
		// away for a moment and back: the image is still shown
		shown.pause().resume();
		assertNotNull(((ImageView) shown.get().findViewById(R.id.aboutscreen)).getDrawable());
		// a screen that drops its stop receiver itself still closes cleanly
		shown.get().unRegisterBaseActivityReceiver();
		shown.pause().stop().destroy();
	}

	@Test
	public void settingsScreenRowsOpenWhatTheyShow() {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Class<?>[] opens = { Premium.class, Help.class, About.class };
		// Row 2 maps to opens[0], Premium; row 3 to Help; row 4 to About. Rows 0 and 1 are not
		// checked.
		for (int row = 2; row <= 4; row++)
			assertEquals(opens[row - 2].getName(), clickRow(settings, R.id.settingslist, row).getComponent().getClassName());
	}
}
