/*
 * Reacts to the whole process moving between foreground and background. ON_STOP calls
 * MovetoPushState, which marks push expiry and clears the pushed-call list. When the
 * incoming-calls mode, call state and pending-exit flag allow, it then sends a fixed sequence of
 * local broadcasts that unregister accounts, switch to push registration and shut the connection
 * down. ON_START asks BackgroundEngine to start with an appStart extra. The call-active and
 * pending-exit flags are static, so other code can set them before the next background transition.
 */
package co.jalrizo.corelib;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

public class SessionTalkLifeCycleObserver implements LifecycleObserver {

    /**
     * Lock for callActive_ only; SetCallActive and IsCallActive both take it.
     */
    private static Object sync = new Object();

    public static String REG_STATE_MACHINE_INTENT = "REG_STATE_MACHINE_INTENT";
    public static String CONNECTION_STATE_MACHINE_INTENT = "CONNECTION_STATE_MACHINE_INTENT";

    private static boolean callActive_ = false;
    /**
     * Set by SetPendingExit and consumed by MovetoPushState, which clears it after sending the
     * shutdown sequence.
     */
    private static boolean exitFlag_ = false;

    Lifecycle lifecycle_;
    SessionTalkApp application_;
    Handler handler_;

    public SessionTalkLifeCycleObserver(SessionTalkApp app, Lifecycle lifecycle) {
        application_ = app;
        lifecycle_= lifecycle;
        // The Handler binds to the constructing thread's looper; SessionTalkApp builds this object
        // in onCreate, so delayed starts run on the main thread.
        handler_ = new Handler();
    }

    public static void SetPendingExit() {
        exitFlag_ = true;
    }


        public static void SetCallActive(boolean state) {
            synchronized(sync) {
                callActive_=state;
            }
        }

        public static boolean IsCallActive() {
            synchronized(sync) {
                return callActive_;
            }
        }

    public boolean InBackground() {

        // For example, after ON_STOP the state is CREATED, which is below STARTED, so this returns
        // true.
        return !lifecycle_.getCurrentState().isAtLeast(Lifecycle.State.STARTED);

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop()
    {
        try {

            Log.v("SessionTalkLifeCycleObserver", "App entering background " + lifecycle_.getCurrentState());

            SharedSettings me = SharedSettings.Instance();


            MovetoPushState();

        } catch (Exception e) {

        }

    }

    public static void MovetoPushState() {

        Events.PushExpiryEvent.Expired = true;

        Log.v("SLCO","SessionTalkLifeCycleObserver MovetoPushState ");

        SharedSettings me = SharedSettings.Instance();

        // Drops the pushed calls that SessionPushMessaging recorded as push messages arrived.
        me.PushCallsList().clear();

        boolean callActive = IsCallActive();

        // outside standard mode, only when no call is running; in standard mode, only on a pending exit
        if((!me.UserPrefs().incomingCallsMode.equals("Standard") && !callActive)
                || (me.UserPrefs().incomingCallsMode.equals("Standard") && exitFlag_ == true)) {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(SessionTalkApp.getContext());

                // The per-account unregister, the timer event and push registration are sent only
                // without the tunnel; in tunnel mode only the shutdown and exit events follow.
                if (!me.GetConfig().useTunnel) {

                    for (Profile c : me.SipAccounts() ) {
                        Log.v("SLCO", "SessionTalkLifeCycleObserver Background unregister Event ");
                        Events.BackgroundUnregisterEvent b = new Events.BackgroundUnregisterEvent(c.ProfileId);
                        Intent i = new Intent(REG_STATE_MACHINE_INTENT);
                        i.putExtra("regEvent", b);
                        localBroadcastManager.sendBroadcast(i);
                    }

                    Log.v("SLCO","SessionTalkLifeCycleObserver Send Timer Event ");

                    Events.TimerEvent timerEvent=new Events.TimerEvent();

                    Intent timerIntent=new Intent(CONNECTION_STATE_MACHINE_INTENT);
                    timerIntent.putExtra("connectionEvent", timerEvent);

                    localBroadcastManager.sendBroadcast(timerIntent);

                    Log.v("SLCO","SessionTalkLifeCycleObserver Send Push register Event ");

                    Events.PushRegisterEvent pushRegisterEvent = new Events.PushRegisterEvent();
                    Intent pushRegisterIntent=new Intent(CONNECTION_STATE_MACHINE_INTENT);
                    pushRegisterIntent.putExtra("connectionEvent", pushRegisterEvent);

                    localBroadcastManager.sendBroadcast(pushRegisterIntent);
                }


                // Shutdown and AppExit are sent in both tunnel and non-tunnel setups, after the
                // push registration events whenever those are sent.
                Events.ShutdownEvent shutdownEvent=new Events.ShutdownEvent();
                Intent shutdownIntent=new Intent(CONNECTION_STATE_MACHINE_INTENT);
                shutdownIntent.putExtra("connectionEvent", shutdownEvent);

                localBroadcastManager.sendBroadcast(shutdownIntent);




                Events.AppExit exitEvent=new Events.AppExit();
                Intent exitIntent=new Intent(CONNECTION_STATE_MACHINE_INTENT);
                exitIntent.putExtra("connectionEvent", exitEvent);

                localBroadcastManager.sendBroadcast(exitIntent);

                // Cleared so that a later background transition in Standard mode does nothing
                // until SetPendingExit is called again.
                exitFlag_ = false;
        }


    }

    SessionTalkApp Application() {
        return application_;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart()
    {


        try {

            Log.v("SessionTalkLifeCycleObserver", "App entering foreground " + lifecycle_.getCurrentState());



            String mode = SharedSettings.Instance().UserPrefs().incomingCallsMode;

            // Declared final because the delayed Runnable captures it.
            final Intent appIntent = new Intent(SessionTalkApp.getContext(), BackgroundEngine.class);
            appIntent.putExtra("appStart", "AppStart");




            // If the service is running or still shutting down, the start request waits 3000 ms;
            // otherwise it is sent at once.
            if(SharedSettings.mServiceShuttingDown || SharedSettings.mServiceStarted)
                handler_.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SessionTalkApp.getContext().startService(appIntent);

                    }
                },3000);
             else
                SessionTalkApp.getContext().startService(appIntent);



        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
