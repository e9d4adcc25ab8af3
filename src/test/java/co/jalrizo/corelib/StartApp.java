package co.jalrizo.corelib;

import static co.jalrizo.corelib.TestSupport.Bind;
import static co.jalrizo.corelib.TestSupport.NetworkUp;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the program as its users do, under Robolectric: the launcher activity with SessionTalkApp,
 * through the splash to the main screen and each tab, saving what shows to target/screens/.
 * Not a test (the name ends otherwise): run with
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	private final File mDir = new File("target/screens");
	private int mShot = 0;

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// mkdirs returns false when the directory already exists; that result is not needed.
		mDir.mkdirs();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, SplashActivity.class);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		Save(splash, "splash");

		// the engine the splash started, as startService creates it
		Intent started = shadowOf(app).getNextStartedService();
		// startCommand(0, 1): no flags, start id 1, as for a first startService.
		Bind(Robolectric.buildService(BackgroundEngine.class, started).create().startCommand(0, 1).get());
		// the system's word that Wi-Fi is up
		NetworkUp(ConnectivityManager.TYPE_WIFI);
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(SessionTalkActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.main_pager);
		String[] names = { "dialler", "favourites", "contacts", "history", "messages", "settings" };
		for (int i = 0; i < names.length; i++) {
			pager.setCurrentItem(i, false);
			// Ten rounds give each tab one second of looper time and about 200 ms of real time for
			// work on other threads before its picture.
			for (int t = 0; t < 10; t++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(20);
			}
			Save(main, names[i]);
		}
	}

	/** Draws the activity's window as the user sees it into target/screens/<n>-<name>.png. */
	private void Save(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		shadowOf(Looper.getMainLooper()).idle();
		// The decor must already be laid out, because a zero width or height makes createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The counter prefix keeps the files in the order taken: 1-splash, 2-dialler and so on.
		File file = new File(mDir, (++mShot) + "-" + name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("StartApp: wrote " + file.getAbsolutePath());
	}
}
