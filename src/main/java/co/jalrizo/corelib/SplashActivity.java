package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The launcher. Waits until BackgroundEngine has started, then opens the provisioning screen for a
 * cloud build not yet provisioned, else the main screen. Notifications and the call screen's add
 * call and transfer come here too, and are sent on at once while the engine runs.
 */
public class SplashActivity extends AppBaseActivity {

    private static final String SPLASH_TAG = "SplashActivity";

    /** Local broadcast BackgroundEngine sends once it has started. */
    public static final String SERVICE_START_INTENT = "co.jalrizo.corelib.SERVICE_START";

    /**
     * Set only once the receiver is registered, so onDestroy unregisters only a receiver this
     * screen added.
     */
    private boolean mWaiting = false;

    private BroadcastReceiver mStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v(SPLASH_TAG, "engine started");
            Forward();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // The provisioning screen puts the downloaded operator logo into these views.
        OperatorActivity.fl = (FrameLayout) findViewById(R.id.splash_logo_frame);
        OperatorActivity.img = (ImageView) findViewById(R.id.splash_logo);
        OperatorActivity.img.setImageResource(R.drawable.logo);

        // With the engine already running, go on at once instead of waiting for its start
        // broadcast.
        if (SharedSettings.mServiceStarted) {
            Forward();
            return;
        }

        // Registered before startService, so a start broadcast sent soon after is not missed.
        mWaiting = true;
        LocalBroadcastManager.getInstance(this).registerReceiver(mStartReceiver, new IntentFilter(SERVICE_START_INTENT));
        // The process observer starts the engine with "appStart" as the app comes to the front;
        // this plain start only makes sure it runs, and sends no second AppStart.
        startService(new Intent(this, BackgroundEngine.class));
    }

    /** Opens the next screen once, and finishes. */
    private void Forward() {
        // After the first Forward has called finish(), a later broadcast does nothing, so the next
        // screen opens only once.
        if (isFinishing())
            return;
        Config config = SharedSettings.Instance().GetConfig();
        Intent next;
        // A cloud build must be provisioned before the main screen is of use; other builds always
        // go to the main screen.
        if (config.sessioncloud && !config.Initialised()) {
            next = new Intent(this, OperatorActivity.class);
        } else {
            next = new Intent(this, SessionTalkActivity.class);
            // Keeps a call screen above an existing main screen in the task.
            next.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        startActivity(next);
        // Finishing removes the splash, so Back from the next screen does not return here.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (mWaiting)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mStartReceiver);
        super.onDestroy();
    }
}
