/*
 * Handles Firebase data messages and acts on which keys they carry, checked in this order:
 * registration, then sipId, then expiry. A registration result parses sipId and code, posts a
 * failure notification unless the code is 200, and broadcasts the tunnel registration state
 * locally. A bare sipId records a pushed call for that account and starts BackgroundEngine with
 * the sipId and callId. An expiry message posts a notification naming the affected accounts. Any
 * exception, such as a NumberFormatException from a missing or non-numeric sipId or code, silently
 * ends handling of that message.
 */
package co.jalrizo.corelib;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SessionPushMessaging extends FirebaseMessagingService {

    /**
     * These notification ids are fixed, so each kind of notice replaces the previous one of that
     * kind instead of stacking.
     */
    public static int pushExpiryId = 13941;
    public static int pushRegFailureId = 13945;
    public static String INCOMING_PUSHCALL_INTENT = "INCOMING_PUSHCALL_INTENT";
    /**
     * Local broadcast action for tunnel registration changes; the payload is a TunnelRegistration
     * stored under the extra tunnelEvent.
     */
    public static String TUNNEL_STATE_MACHINE_INTENT = "TUNNEL_STATE_MACHINE_INTENT";

    private NotificationCompat.Builder mNotice=null;

    public SessionPushMessaging() {}

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            Intent callIntent = new Intent(this, BackgroundEngine.class);
            Log.v("SessionPushMessaging","Push onMessageReceived");

            if (remoteMessage.getData() != null) {

                Map<String, String> data = remoteMessage.getData();

                if(data != null) {

                    String sipId = null, callId = null;

                    // This flag is cleared on every data message;
                    // SessionTalkLifeCycleObserver.MovetoPushState sets it to true when the app
                    // goes to the background.
                    Events.PushExpiryEvent.Expired = false;

                    sipId = data.get("sipId");
                    String expiry = data.get("expiry");
                    String registration = data.get("registration");

                    String code=null;

                    if( registration != null) {
                        callId = data.get("callId");
                        // A registration message without sipId or code throws here, before any
                        // notification or broadcast.
                        int SipId = Integer.parseInt(sipId);
                        code = data.get("code");

                        int retcode = Integer.parseInt(code);

                        SharedSettings me=SharedSettings.Instance();

                        Profile p= me.GetProfile(SipId);


                        Intent i=new Intent(this, SplashActivity.class);

                        PendingIntent pi= PendingIntent.getActivity(this,0,i,0);

                        String msg = getString(R.string.push_failure_msg,p.AccountName,code);

                        // The package name is the channel id that SessionTalkApp registers in
                        // createNotificationChannel, so these notices use that silent,
                        // default-importance channel.
                        String channelId = getApplicationContext().getPackageName();

                        mNotice = new NotificationCompat.Builder(this, channelId)
                                .setContentTitle(getString(R.string.push_reg_failure))
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setSmallIcon(R.drawable.notiferror)
                                .setContentIntent(pi);

                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                        // A fixed id means a newer failure notice replaces the previous one; a
                        // success (200) posts none.
                        if(retcode != 200) {
                            notificationManagerCompat.notify(pushRegFailureId, mNotice.build());
                        }

                        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(SessionTalkApp.getContext());

                        // For example, code 200 broadcasts REGISTERED with no notification, while
                        // 403 posts the failure notice and broadcasts NOT_REGISTERED.
                        if(retcode == 200) {
                            Events.TunnelRegistration t = new Events.TunnelRegistration(SipId, RegistrationDisplayState.REGISTERED);
                            Intent i2 = new Intent(TUNNEL_STATE_MACHINE_INTENT);
                            i2.putExtra("tunnelEvent", t);
                            localBroadcastManager.sendBroadcast(i2);
                        } else {
                            Events.TunnelRegistration t = new Events.TunnelRegistration(SipId, RegistrationDisplayState.NOT_REGISTERED);
                            Intent i2 = new Intent(TUNNEL_STATE_MACHINE_INTENT);
                            i2.putExtra("tunnelEvent",t);
                            localBroadcastManager.sendBroadcast(i2);
                        }

                    } else if( sipId != null) {

                        callId = data.get("callId");
                        int SipId = Integer.parseInt(sipId);
                        // MovetoPushState clears this map when the app next moves to the
                        // background.
                        SharedSettings.Instance().PushCallsList().put(SipId, true);
                        BackgroundEngine.SetUsePushStart(true);
                        // The extra carries the raw string, not the parsed int; the parsed value
                        // keys the map and the log line.
                        callIntent.putExtra("sipId", sipId);
                        callIntent.putExtra("callId", callId);
                        Log.v("SessionPushMessaging","sipId ="+SipId);
                        startService(callIntent);
                    } else if ( expiry != null) {

                        String accounts = data.get("accounts");

                        Intent i=new Intent(this, SplashActivity.class);

                        PendingIntent pi= PendingIntent.getActivity(this,0,i,0);

                        String msg = getString(R.string.push_expiry_msg,accounts);

                        String channelId = getApplicationContext().getPackageName();

                        // Built the same way as the failure notice: tapping it opens
                        // SplashActivity, and setAutoCancel removes it.
                        mNotice = new NotificationCompat.Builder(this, channelId)
                                .setContentTitle(getString(R.string.push_expiry))
                                .setAutoCancel(true)
                                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                                .setSmallIcon(R.drawable.notiferror)
                                .setContentIntent(pi);

                        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                        notificationManagerCompat.notify(pushExpiryId, mNotice.build());

                    }

                }

            }
        } catch (Exception e) {

        }
    }

    private void sendPushMessage(String message) {

    }
}
