/*
 * Sets up the application at startup: it initializes Parse, the notification channel, the process
 * lifecycle observer and Firebase, and exposes the application and observer through static
 * accessors. The constructor stores the instance, so getContext returns the application as soon as
 * the object exists, even before onCreate. Everything after Parse runs in one try block. A failure
 * in channel creation or observer setup therefore also skips Firebase, and any such failure is
 * only logged.
 */
package co.jalrizo.corelib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.parse.Parse;

public class SessionTalkApp extends Application {

    private static SessionTalkApp instance;

    /**
     * Null until onCreate creates it; ApplicationLifeCycle returns it.
     */
    private static SessionTalkLifeCycleObserver lifeCycleObserver_;

    @Override
    public void onCreate() {
        super.onCreate();

        // Parse is set up before any screen queries it; the local datastore is needed for
        // pinInBackground and fromLocalDatastore.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());

        try {


        Log.v("Main Application", "onCreate");

        createNotificationChannel(getApplicationContext().getPackageName());

        // get our backend lifecycle changes
        lifeCycleObserver_ =
                new SessionTalkLifeCycleObserver(this, ProcessLifecycleOwner.get().getLifecycle());
        // The lifecycle library invokes the observer's onStart and onStop through
        // SessionTalkLifeCycleObserver_LifecycleAdapter as the whole process enters and leaves the
        // foreground.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifeCycleObserver_);

        String apiKey = getResources().getString(R.string.firebase_apikey);
        String appId = getResources().getString(R.string.firebase_appId);
        String database = getResources().getString(R.string.firebase_databaseurl);

        // Firebase is set up with explicit options taken from string resources rather than a
        // default configuration.
        FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                .setApiKey(apiKey)
                .setApplicationId(appId)
                .setDatabaseUrl(database)
                .build());

        } catch (Exception e) {
            Log.v("","Firebase exception");
        }

    }

    private void createNotificationChannel(String channelId) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);

            // A null sound makes notifications on this channel silent; SessionPushMessaging posts
            // on this same channel id.
            channel.setSound(null,null);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public SessionTalkApp() {

        instance=this;

    }
    public static Context getContext() {
        return instance;
    }

    public static SessionTalkLifeCycleObserver ApplicationLifeCycle() {
        return lifeCycleObserver_;
    }

    /**
     * The suffix is appended with no separator, so a package a.b gives the action a.bTLS_ERROR.
     */
    public static String TlsIntentName() {
        return getContext().getPackageName()+"TLS_ERROR";
    }

    public static String StopAppIntentName() {
        return getContext().getPackageName()+"ACTION_STOP_APP";
    }


}
