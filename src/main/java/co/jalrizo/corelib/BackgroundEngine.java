/*
 * Runs the app's calling engine as a long-lived Android service. Registration, tunnel, connection,
 * SIP-timer, user-agent-destroy and call events are posted as Messages to one background
 * HandlerThread, where ServiceHandler passes them to RegistrationControl or CallControl. At
 * onCreate, accounts, config, preferences, favorites, call log and messages are read from StoreDB
 * into the SharedSettings singleton, and the Save methods write them back. The service also keeps
 * the foreground registration notification and the missed-call, voicemail, SMS, call and trial
 * notifications, plays the ringtone, sets audio modes and holds wake and Wi-Fi locks. Screens
 * register themselves through the setters and reach the instance by binding through LocalBinder.
 * onCreate must finish before any Send method or notification update, because it creates the
 * handler, the notification builders and mManager.
 */
package co.jalrizo.corelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Clients in the same process bind to this service and call its methods directly, so its methods
 * run on the caller's thread unless they post to mServiceHandler.
 */
public class BackgroundEngine extends Service
{	
	/**
	 * Guards usePushStart, which the static accessors read and write from whatever thread calls
	 * them.
	 */
	private static Object syncObj = new Object();
	
	/**
	 * Notification ids passed to NotificationManager.notify and cancel. Each must differ from the
	 * others, since posting with an id that is already showing replaces that notification.
	 * registerId is also the foreground id given to startForeground.
	 */
	private static int missedcallId = 1234; 
	private static int voicemailId = 1235;
	private static int smsId = 1236;
	private static int trialId = 1237;
	private static int callprogressId = 1238;
	private static int registerId = 1241;
	/**
	 * Message.what codes that ServiceHandler dispatches on. Any other code goes to CallControl,
	 * including 0, which is what SendCallEvent leaves in place because it never sets what.
	 */
	private static int mRegEventId = 198;	
	private static int mSipTimerId = 199;
	private static int mTunnelEventId = 1927;
	private static int mConnectionEventId = 1911;
	private static int mDestroyUAId= 1919;
	/**
	 * Assigned by every Create*Notification method. The notify and cancel methods rely on onCreate
	 * having called at least one of them.
	 */
	private NotificationManager mManager;
	    
	/**
	 * Each builder is made once and then changed by its Update method before every build, so text
	 * or a content intent set for one notification stays on the builder until it is set again.
	 * trialNotif exists only after CreateEndTrialNotification has run.
	 */
	private NotificationCompat.Builder trialNotif;
	private NotificationCompat.Builder missedNotif;
	private NotificationCompat.Builder mCallProgressNotif;
	private NotificationCompat.Builder mNotice;
	private NotificationCompat.Builder mVoicemailNotif;
	private NotificationCompat.Builder mSMSTextNotif;

	
    /**
     * Private preferences file named after the app name string. Cleanup resets
     * welcomeScreenShownPref in it to false.
     */
    SharedPreferences mPrefs;
    final String profileExistsPref = "profileExists";
    final String welcomeScreenShownPref = "welcomeScreenShown";

	 
	public native void InitAndroidObjects();
	public native void InitAndroidVideo();
    private HandlerThread mHandlerThread;
    private Looper mServiceLooper;
    /**
     * Handler on the engine thread, created in onCreate. Every Send method posts through it.
     */
    private ServiceHandler mServiceHandler;    
   
    /**
     * Created while the service object is constructed, so it is bound to the main thread's looper.
     * Runnables posted here run on the main thread, not on the engine thread.
     */
    private Handler mHandler = new Handler();
    private StoreDB mDatasource;	     
	private final IBinder mBinder = new LocalBinder();
	/**
	 * Both controls get this service in field initializers, before onCreate has run, so neither
	 * may use state that onCreate sets up while it is being constructed.
	 */
	private CallControl mCallControl = new CallControl(this);
	private RegistrationControl mControl = new RegistrationControl(this); 
	private NetworkConnectivityListener mListener;
	private TelephonyListener mTelephonyListener;
	/**
	 * References that screens hand in through the setters. Each is null until a screen registers.
	 * UpdateIncomingTextNotif uses a null MessageHandler to decide whether to post the SMS
	 * notification.
	 */
	private MessageDetailActivity mMessageHandler = null;
	private Messages mMessageListHandler = null;
	private Handler mIncallHandler = null;
	private Handler mRecordHandler = null;
	private Handler mFullScreenHandler = null;
	private CallScreen mCallStatehandler = null;
	
	/**
	 * Created in onCreate, so SetRegStateHandler and RemoveRegStateHandler need onCreate to have
	 * run.
	 */
	private ArrayList<RegInterface> mRegHandlers; 
	private TopLevelAccountsInterface mAccountsHandler = null;
	private AudioManager mAudioManager = null;
	private Vibrator mVibrate = null; 
	private Ringtone mRingtone = null;   
	private MediaPlayer mp = null;
	private WifiManager.WifiLock wifiLock = null;
    private PowerManager.WakeLock wl = null;
	private PowerManager pm = null;
		
	/**
	 * Cleanup unregisters listeners and receivers, releases the locks and cancels notifications.
	 * stopSelf then leads to onDestroy, which quits the engine thread.
	 */
	public void ExitBackgroundEngine(){
		Cleanup();
	    stopSelf();
	}
    
    /**
     * Static, and holds the controls only weakly, so a queued message does not keep them
     * reachable. If a control has been collected, get() returns null and the resulting exception
     * lands in the catch below.
     */
    private final static class ServiceHandler extends Handler{
        private final WeakReference<RegistrationControl> mControl;
        private final WeakReference<CallControl> mCallControl;
        public ServiceHandler(Looper looper, RegistrationControl control, CallControl callControl) {
              super(looper);
              mControl = new WeakReference<RegistrationControl>( control);
              mCallControl = new WeakReference<CallControl>(callControl);
        }
        /**
         * Runs on the HandlerThread, so events are handled one at a time in the order they were
         * posted.
         */
        public void handleMessage(Message msg){

			try {     	   	    
				// Each branch casts msg.obj to the type its queue expects. A mismatched object
				// throws ClassCastException, which is caught below.
				if (msg.what == mSipTimerId) 
					mControl.get().ProcessSIP();
				else if (msg.what == mRegEventId) 
					mControl.get().ProcessEventQueueControl((RegMachineEvent)msg.obj);
				else if (msg.what == mTunnelEventId) 
					mControl.get().ProcessTunnelEventQueueControl((TunnelStateEvent)msg.obj);
				else if (msg.what == mConnectionEventId) 
					mControl.get().ProcessConnectionEventQueueControl((ConnectionStateEvent)msg.obj);
				else if (msg.what == mDestroyUAId) 
					mControl.get().SyncDestroyUserAgent();
				else 
					mCallControl.get().ProcessEvent((CallMachineEvent)msg.obj);
					
	        } catch (Exception e) {
	      	  // Every exception is logged and dropped. The event is lost, but the looper thread
	      	  // keeps running for the events after it.
	      	  Log.v("Service"," Exception caught in Service handleMessage ");
	        }
        }
  }
    
  public  int getSMNotificationId() { return smsId; }
    
  private void endService() {
      System.exit (0);
  }
  
  /**
   * Uses the user's chosen ringtone URI, or the system default ringtone when none is set (null or
   * empty). Playback loops until StopRingtone.
   */
  public void PlayRingtone(){
	   try{
		  String ringtoneUrl = SharedSettings.Instance().UserPrefs().ringtone; 
		  Uri uri;
		  if (ringtoneUrl == null || ringtoneUrl.equals(""))
			  uri = Uri.parse(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
		  else
		     uri = Uri.parse(ringtoneUrl);
		  
		  // Any player left over from onCreate or an earlier ring is released before it is replaced.
		  if (mp != null)
			  mp.release();
		  mp = new MediaPlayer();
          // With fewer than two entries in the call display list the ring goes to the ringer
          // stream. With two or more it uses the voice-call stream, so the tone is heard within
          // active call audio and not through the ringer.
          if (mCallControl.CallDisplayList().size() < 2)
        	  mp.setAudioStreamType(AudioManager.STREAM_RING);
          else
        	  mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL); 	                  
          mp.setDataSource(getApplicationContext(), uri);
          mp.setLooping(true);
          // prepare is synchronous. A bad URI or an I/O failure throws here, the empty catch
          // swallows it and no ring plays.
          mp.prepare();
          mp.start();
	  } catch (Exception e){
	  }
  }
  /**
   * Stops and releases only a player that is playing, then clears mp so that the next PlayRingtone
   * creates a fresh one without releasing anything.
   */
  public void StopRingtone(){
	  if (mp != null) { 
		   if (mp.isPlaying()){
			  mp.stop();
			  mp.release();
			  mp = null;
		   }
	  }
  }

  public long SendSimpleMessage(String uri,int profileId,String text){
	   return mControl.SendSimpleMessage(uri,profileId,text);
  }
  public void SetFullScreenHandler(Handler msg){
	   mFullScreenHandler = msg;
  }
  public void SetRecordCallHandler(Handler msg){
	   mRecordHandler = msg;
	  }
  public Handler FullScreenHandler(){
	   return mFullScreenHandler;
  }
  public Handler RecordCallHandler(){
	   return mRecordHandler;
  }
  public void SetMessageHandler(MessageDetailActivity msg){
	   mMessageHandler = msg;
  }
  public MessageDetailActivity MessageHandler(){
	   return  mMessageHandler;
  }
  public void SetMessageListHandler(Messages msg){
	   mMessageListHandler = msg;
  }
  public Messages MessageListHandler(){
	   return  mMessageListHandler;
  }
  public void SetIncallHandler(Handler msg){
	   mIncallHandler = msg;
  }
  public Handler IncallHandler(){
	   return  mIncallHandler;
  }
  public void SetCallStateHandler(CallScreen msg){
	   mCallStatehandler = msg;
  }
  /**
   * contains uses equals, so registering the same listener twice leaves one entry.
   */
  public void  SetRegStateHandler(RegInterface msg){
	   if (!mRegHandlers.contains(msg))
		    mRegHandlers.add(msg);
  }
  public void RemoveRegStateHandler(RegInterface handler) {
	   if (mRegHandlers.contains(handler))
		   mRegHandlers.remove(handler);
  }
  /**
   * Returns the live list itself, so callers see later additions and removals and must not iterate
   * it while handlers are being added or removed.
   */
  public ArrayList<RegInterface> RegStateHandlers(){
	return mRegHandlers;  
  }
  public void SetAccountsHandler(TopLevelAccountsInterface msg){
	   mAccountsHandler = msg;
  }
  public TopLevelAccountsInterface AccountsHandler(){
	   return  mAccountsHandler;
  } 
  
  public CallScreen CallStateHandler(){
	   return  mCallStatehandler;
  }
  public NetworkConnectivityListener NetworkMonitor(){
	   return mListener;
  }
  public TelephonyListener TelephonyMonitor(){
	   return mTelephonyListener;
  }
  public RegistrationControl Control() {
	  return mControl;
  }
  public CallControl callLevelControl() {
	  return mCallControl;
  }
  
  public void SaveRules() {}
  
  @Override
  public IBinder onBind(Intent intent) {
	  // Every bind gets the same LocalBinder, which gives in-process callers direct access to this
	  // service instance.
	  return mBinder;
  }
  
  public class LocalBinder extends Binder {
      public BackgroundEngine getService() {
    	  Log.v("Service"," getService");
          return BackgroundEngine.this;
      }
  }
  
  public AudioManager GetAudioManager(){ return  mAudioManager; }
  public Vibrator GetVibrator(){
	  return mVibrate;
  }

  /**
   * Maps the enum to an AudioManager mode and calls setMode only when the current mode differs, so
   * repeated calls do not switch the mode again. An enum value outside the four handled leaves the
   * mode unchanged.
   */
  public void SetAudioModeInCall(IncallMode sdkMode){

	  int currentMode = mAudioManager.getMode();
	  if (sdkMode == IncallMode.INCALL){
		  if (currentMode !=  AudioManager.MODE_IN_CALL)
		       mAudioManager.setMode(AudioManager.MODE_IN_CALL);
	  } else if (sdkMode == IncallMode.COMMUNICATION){
		  if (currentMode !=  AudioManager.MODE_IN_COMMUNICATION)
		       mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
	  } else  if (sdkMode == IncallMode.NORMAL){
		  if (currentMode != AudioManager.MODE_NORMAL)
		       mAudioManager.setMode(AudioManager.MODE_NORMAL);
	  } else   if (sdkMode == IncallMode.RINGING){
		  if (currentMode !=  AudioManager.MODE_RINGTONE)
		      mAudioManager.setMode(AudioManager.MODE_RINGTONE);
	  }
  }

  /**
   * Accepts AUTO_DETECT, MODE_NORMAL, MODE_IN_CALL or MODE_IN_COMMUNICATION. Any other string does
   * nothing, and a null string throws inside the try and is only logged.
   */
  public void SetAudioMode(String tempMode){
	  try {
		  SharedSettings.Instance().UserPrefs();
		  Log.v("","Checking mode");
		  if (tempMode.equals("AUTO_DETECT")){
			  // Build.VERSION.SDK is the API level as a string, for example "8". Parsing it lets
			  // the branches below compare it with the VERSION_CODES constants.
			  int sdkversion = Integer.parseInt(android.os.Build.VERSION.SDK);
              // Auto-detect by brand and API level. The brand matched here on API 8 gets the fixed
              // mode, the same brand on API 9 or 10 gets NORMAL, any device on API 11 or later
              // gets COMMUNICATION, and other brands below API 11 get INCALL.
              if ((android.os.Build.BRAND.equals("Samsung") || android.os.Build.BRAND.equals("samsung"))&& (Build.VERSION_CODES.FROYO == sdkversion) ) {
              	AudioManager manager= GetAudioManager();
              	// vendor-specific audio mode used on these Samsung builds
              	manager.setMode( 4 );
              	// setMode gives no result, so the mode is read back to confirm it. A mismatch is
              	// only logged.
              	if (manager.getMode() != 4 ) { 
              		Log.v("","Could not set audio mode for Samsung device");
              	} 
              } else if (! ((android.os.Build.BRAND.equals("Samsung") || android.os.Build.BRAND.equals("samsung")) &&(sdkversion < Build.VERSION_CODES.HONEYCOMB)))  {
                  if (sdkversion >= Build.VERSION_CODES.HONEYCOMB){
                  	SetAudioModeInCall(IncallMode.COMMUNICATION);
     		        Log.v("","Set mode to  IncallMode.COMMUNICATION");
                  }
                  else
                	  SetAudioModeInCall(IncallMode.INCALL);
              } else {
                  SetAudioModeInCall(IncallMode.NORMAL);
              }  
		  } else if (tempMode.equals("MODE_NORMAL"))
			  SetAudioModeInCall(IncallMode.NORMAL);
		  else if (tempMode.equals("MODE_IN_CALL"))
			  SetAudioModeInCall(IncallMode.INCALL);
		  else if (tempMode.equals("MODE_IN_COMMUNICATION"))
			  SetAudioModeInCall(IncallMode.COMMUNICATION);
	  
	  } catch (Exception e){
   	     Log.v("","Exception caught in SetAudioMode");
	  }
  }
  
  /**
   * A failure from the audio service is logged and the speaker state is left as it was.
   */
  public void SetSpeakerOn(boolean turnon){
	  try {
	  mAudioManager.setSpeakerphoneOn(turnon);
	  } catch (Exception e){
   	     Log.v("","Exception caught in SetSpeakerOn");
	  }
  }
  
  
  @Override
  public void onCreate() {
	  try {
		  Log.v("Service"," Service onCreate"); 
		  mPrefs=getApplicationContext().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		  // All registration, tunnel, connection and call events are serialized onto this one
		  // thread, so the state machines never run concurrently with each other.
		  // HandlerThread takes a Process priority: URGENT_DISPLAY is what Thread.MAX_PRIORITY maps to.
		  mHandlerThread = new HandlerThread("BackgroundEngine", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		  mHandlerThread.start();
		  mDatasource = new StoreDB(this); 
		  mRegHandlers = new ArrayList<RegInterface>();

		  // getLooper blocks until the started thread has created its looper, so the handler can
		  // be built right after start().
		  mServiceLooper = mHandlerThread.getLooper();
		  mServiceHandler = new ServiceHandler(mServiceLooper,mControl,mCallControl);
		  mListener = new NetworkConnectivityListener(this);
		  mListener.startListening(getApplicationContext());
		  // Network and telephony changes are delivered straight into the engine thread's queue,
		  // in order with the other events.
		  mListener.registerHandler(mServiceHandler,1);
		  mTelephonyListener = new TelephonyListener(this);
		  mTelephonyListener.registerHandler(mServiceHandler,1);

		  IntentFilter i = new IntentFilter();
		  // System-wide receiver for the stop-app action. It is unregistered in Cleanup.
		  i.addAction(SessionTalkApp.StopAppIntentName());
      
		  registerReceiver(mEndAppReceiver, i);
	   
		  // Push calls and tunnel, registration and connection events from inside the app arrive
		  // as local broadcasts. Each receiver turns its intent back into an event and posts it
		  // through the matching Send method.
		  LocalBroadcastManager.getInstance(this).registerReceiver(mPushCallReceiver,
    		  new IntentFilter(SessionPushMessaging.INCOMING_PUSHCALL_INTENT));
	   
		  LocalBroadcastManager.getInstance(this).registerReceiver(mTunnelEventReceiver,
	    		  new IntentFilter(SessionPushMessaging.TUNNEL_STATE_MACHINE_INTENT));
	   
		  LocalBroadcastManager.getInstance(this).registerReceiver(mRegEventReceiver,
				  new IntentFilter(SessionTalkLifeCycleObserver.REG_STATE_MACHINE_INTENT));
	

		  LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionEventReceiver,
				  new IntentFilter(SessionTalkLifeCycleObserver.CONNECTION_STATE_MACHINE_INTENT));

		  mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		  mVibrate = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
	   
		  mp = new MediaPlayer();

		  mDatasource.openWrite();
		  mDatasource.insertDummyRow();
		  mDatasource.close();
      
		  // Accounts load first because initProfileMaps and initTunnelProfileMaps below read
		  // SipAccounts. A failed load leaves an empty list there, never null.
		  loadAccounts();
		  loadConfig();
	      // After 100 ms on the main thread, favorites, call log and messages are read again, so
	      // favorites are loaded both right away below and in this delayed run.
	      mHandler.postDelayed(new Runnable() {	 
		        public void run() {
		          LoadFavorites();
		  		  LoadCallLog();
			  	  LoadMessages();
		        }
	    }, 100);
		  LoadFavorites();
   
		  Log.v("Service"," Loading user prefs");
		 // loadUserPreferences catches its own exceptions, so this outer catch only matters for
		 // exceptions thrown outside that method's try.
		 try { 
	        loadUserPreferences();
	      } catch (Exception e) {
	    	  
	      }
	      SharedSettings mgmtPrefs = SharedSettings.Instance();	   
	      // These run after loadAccounts, so the maps are built from the stored profiles with
	      // their defaults already filled in.
	      mControl.initConnectionStateMachine();
	      mControl.initProfileMaps(mgmtPrefs.SipAccounts());
	      mControl.initTunnelProfileMaps(mgmtPrefs.SipAccounts());

	      try{
	    	  // The token may be null when Firebase has not issued one yet. It is stored as
	    	  // returned, and any exception leaves the previous value.
	    	  String deviceToken = FirebaseInstanceId.getInstance().getToken();
	    	  mgmtPrefs.UserPrefs().deviceToken = deviceToken ;
	    	  Log.v("Service","devicetoken received");
	      } catch (Exception e) {
	    	   		   
	      }
	     	      
	      // CLEAR_TOP with SINGLE_TOP brings an existing splash screen to the front rather than
	      // stacking a new one.
	      Intent notificationIntent = new Intent(this,SplashActivity.class);
	      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    
	      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	      CharSequence text = getString(R.string.app_name);
	      CharSequence tickerText = getString(R.string.not_registered);
	     
	      String channelId = getApplicationContext().getPackageName();
	      
	      mNotice = new NotificationCompat.Builder(this,channelId)
	      .setContentTitle(text).setSound(null).setAutoCancel(true)
	      .setContentText(tickerText)
	      .setSmallIcon(R.drawable.notiferror)
	      .setContentIntent(contentIntent);

	      // Marks the service as foreground under registerId. UpdateNotification later reposts
	      // under the same id, so its changes replace this notification's content.
	      startForeground(registerId, mNotice.build());
	      // These builders also set mManager, which the Update and Cancel methods use from here
	      // on.
	      CreateMissedCallNotification();
	      CreateCallNotification();
	      CreateVoicemailNotification();
	      CreateIncomingTextNotification();
	 	      	   
	      pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	      wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tag");
	      // The partial wake lock is held for the whole life of the service and released in
	      // Cleanup, or in onDestroy when the service is stopped without it.
	      wl.acquire();
	      // With the awake preference set, a full Wi-Fi lock is held for the life of the service.
	      // ReleaseFullPowerWake restores this same lock after a high-performance period.
	      if (mgmtPrefs.UserPrefs().awake) {
	   	     WifiManager wm =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	   	     wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
	   	     wifiLock.acquire();
	      }
	      // Cleared again in onDestroy. Other components read it to tell whether the engine is
	      // running.
	      mgmtPrefs.mServiceStarted = true;
      	  Intent startIntent = new Intent(SplashActivity.SERVICE_START_INTENT);
    	  LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(startIntent);
	      // When the engine is started by a push, onStartCommand sends the push events instead, so
	      // AppStart is posted here only when push start is off.
	      if (!UsePushStart())
	    	     SendAppStartMessage();
	  } catch (Exception e) {
   	     Log.v("Service"," Exception caught service onCreate");
	  }   
  }

  static public boolean UsePushStart() {
	  synchronized(syncObj) {
		   return usePushStart;
	  }
  }
  
  static public void SetUsePushStart(boolean bUsePush) {
	  synchronized(syncObj) {
		   usePushStart = bUsePush;
	  }
  }
  
  /**
   * Static, so the flag outlives any one service instance in the process. onStartCommand clears it
   * after handling a push start.
   */
  private static boolean usePushStart = false;
  
  @Override
  public void onTaskRemoved(Intent rootIntent) {}
  
  
  /**
   * A held lock, for example the awake-mode full lock, is released and replaced with a
   * high-performance lock. A lock that exists but is not held is kept and acquired as it is,
   * whatever mode it was created with.
   */
  public void AcquireFullPowerWake() 
  {
   	  if (wifiLock != null) {
   		  if (wifiLock.isHeld()) {
   			 wifiLock.release();
   			wifiLock = null;
   		  }    	 		 
   	  }
	  
	  if (wifiLock == null) {
		   WifiManager wm =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		   wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mylock1");
	   }
	   if (!wifiLock.isHeld()){
	 	   wifiLock.acquire();	    	 		 
	   }
  }
  
  /**
   * Releases a held lock. When the awake preference is set, it then creates and acquires the
   * ordinary full lock again, returning to the state onCreate set up.
   */
  public void ReleaseFullPowerWake(){

   	   if (wifiLock != null) {
   		   if (wifiLock.isHeld()){
   			  wifiLock.release();
    		  wifiLock = null;
   		   }    	 		 
   	   }
   	   
   	   UserPrefsSettings mgmtPrefs = SharedSettings.Instance().UserPrefs();
 		
 	   if (mgmtPrefs.awake) {
 			if (wifiLock == null) {
 			   WifiManager wm =(WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
 		  	   wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
 			}
 			if (!wifiLock.isHeld()){
 		 	   wifiLock.acquire();	    	 		 
 			}
 	   }
  }
  
  /**
   * Only builds the trial notification. UpdateTrialNotif sets its content intent and posts it, so
   * this must run first or trialNotif is null there.
   */
  public void CreateEndTrialNotification(){
	  mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      CharSequence text = getString(R.string.app_name);
      CharSequence trialText = getString(R.string.trial_message);
     
      Intent i = new Intent(Intent.ACTION_VIEW);
      String dataURI = "market://details?id=co.jalrizo.sessiontalk";
      i.setData(Uri.parse(dataURI));

      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
     
      String channelId = getApplicationContext().getPackageName();
      trialNotif = new  NotificationCompat.Builder(this,channelId)
      .setContentTitle(text)
      .setContentText(trialText)
      .setAutoCancel(true)
      .setSmallIcon(R.drawable.missed_notif);      
  }
  
  /**
   * The builder has no content intent here. UpdateMissedNotif sets one, with the count text, every
   * time it posts.
   */
  public void CreateMissedCallNotification(){
	  
	  mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      CharSequence text = getString(R.string.app_name);
      CharSequence missedText = getString(R.string.missed_call);
     
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,SplashActivity.class), 0);
      
      String channelId = getApplicationContext().getPackageName();
      missedNotif = new  NotificationCompat.Builder(this,channelId)
      .setContentTitle(text)     
      .setContentText(missedText)
      .setSmallIcon(R.drawable.missed_notif);      
  }
  
  /**
   * A builder with no sound, posted by UpdateCallNotif under callprogressId and removed by
   * CancelCallNotif or CancelNotification.
   */
  public void CreateCallNotification(){
	  
	  mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      CharSequence text = getString(R.string.app_name);
      CharSequence progressText = getString(R.string.call_progress);
     
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,SplashActivity.class), 0);
     
      String channelId = getApplicationContext().getPackageName();
      mCallProgressNotif = new NotificationCompat.Builder(this,channelId)
      .setContentTitle(text).setSound(null)
      .setContentText(progressText)
      .setAutoCancel(true)
      .setSmallIcon(R.drawable.incoming_notif);      
  } 
  
  public void CreateVoicemailNotification(){
	  
	  mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      CharSequence text = getString(R.string.app_name);
      CharSequence voicemailText = getString(R.string.new_voicemail);
     
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,SplashActivity.class), 0);
      
      BitmapFactory.decodeResource(this.getResources(),R.drawable.mail40);
      
      String channelId = getApplicationContext().getPackageName();
      mVoicemailNotif = new NotificationCompat.Builder(this,channelId)
      .setContentTitle(text)   
      .setAutoCancel(true)
      .setContentText(voicemailText)
      .setSmallIcon(R.drawable.mail40);      
  }
  
  /**
   * Ongoing and not auto-cancelling, so the SMS notification stays until it is cancelled by id, as
   * CancelNotification does.
   */
  public void CreateIncomingTextNotification(){
	  
	  mManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

      CharSequence text = getString(R.string.app_name);
      CharSequence incomingText = getString(R.string.incomingtext);
     
      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this,SplashActivity.class), 0);
           
      String channelId = getApplicationContext().getPackageName();
      mSMSTextNotif = new NotificationCompat.Builder(this,channelId)
      .setContentTitle(text)            
      .setContentText(incomingText)    
      .setOngoing(true)
      .setAutoCancel(false)
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setSmallIcon(R.drawable.ic_stat_sms1);      
  }
   
  /**
   * Sets the store intent and the timestamp, posts under trialId, and also shows the trial message
   * as a long toast centred on screen.
   */
  public void UpdateTrialNotif(){
     Intent intent = new Intent(Intent.ACTION_VIEW);
     String dataURI = "market://details?id=co.jalrizo.sessiontalk";
     intent.setData(Uri.parse(dataURI));

     PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 
       0);
     getString(R.string.trial_message);
     trialNotif.setContentIntent(contentIntent);
     trialNotif.setWhen(System.currentTimeMillis());
     Notification note = trialNotif.build();
     mManager.notify(trialId, note);
     Toast toast = Toast.makeText(this, getString(R.string.trial_message_toast), Toast.LENGTH_LONG);
     toast.setGravity(Gravity.CENTER, 0, 0);
     toast.show();
  }
  public void CancelCallNotif(){
	  mManager.cancel(callprogressId);
  }

  /**
   * The push-expiry id belongs to SessionPushMessaging, but the cancel goes through this service's
   * NotificationManager.
   */
  public void CancelPushExpiry()
  {
	  mManager.cancel(SessionPushMessaging.pushExpiryId);
  }  
  public void CancelMissedNotif(){
	  mManager.cancel(missedcallId);
  }
  
  /**
   * Opens the main activity on tap. Assigning flags replaces everything the builder set with
   * FLAG_AUTO_CANCEL alone.
   */
  public void UpdateCallNotif(){
	  try {
      PendingIntent contentIntent = PendingIntent.getActivity(this, 
    		  0, new Intent(this,SessionTalkActivity.class), 0);

      mCallProgressNotif.setContentIntent(contentIntent);
      mCallProgressNotif.setWhen(System.currentTimeMillis());
      Notification note = mCallProgressNotif.build();
      note.flags = Notification.FLAG_AUTO_CANCEL;
      mManager.notify(callprogressId, note);
	  } catch (Exception e) {}
  }
  
  /**
   * The count goes into the text with a singular or plural label. For example 1 gives "1 " plus
   * missed_call, while 3, and also 0, give the number plus missed_calls.
   */
  public void UpdateMissedNotif(int missed)
  {
      CharSequence text = "";
      CharSequence tickerText = ""; 
      if (missed == 1){
        text = missed + " " + getString(R.string.missed_call);
      } else 
        text = missed + " " + getString(R.string.missed_calls) ;
      tickerText = text; 
      missedNotif.setTicker(tickerText);
      missedNotif.setContentText(text);
      missedNotif.setWhen(System.currentTimeMillis());
      PendingIntent contentIntent = PendingIntent.getActivity(this, 
		   0, new Intent(this,SessionTalkActivity.class), 0);

      missedNotif.setContentIntent(contentIntent);
      mManager.notify(missedcallId, missedNotif.build());
  }

  /**
   * Posts only when no message detail screen has registered, so a conversation that is already
   * open gets no notification. Sound and vibration defaults are added to the built notification.
   */
  public void UpdateIncomingTextNotif(String from)
  {  
	  if (MessageHandler() == null) {
	     CharSequence smsTickerText = getString(R.string.incomingsms);
         String name = from; 
         name = smsTickerText + " " +  name;
      
         mSMSTextNotif.setTicker(name);
         mSMSTextNotif.setContentText(name);
         mSMSTextNotif.setWhen(System.currentTimeMillis());
         
         PendingIntent contentIntent = PendingIntent.getActivity(this, 
              		0, new Intent(this,SessionTalkActivity.class), 0);

         mSMSTextNotif.setContentIntent(contentIntent);
         Notification note = mSMSTextNotif.build();
         note.defaults |= Notification.DEFAULT_VIBRATE;
         note.defaults |= Notification.DEFAULT_SOUND; 
         mManager.notify(smsId, note);
	  }
   }

  /**
   * sNew and sOld are count strings, and either may be empty. For example "2" and "" give 2 new,
   * "" and "5" give 0 new, and "2" and "5" give both. Text that is not a number, or a null, resets
   * both counts to 0.
   */
  public void UpdateVoicemailNotif(String sNew, String sOld, String from)
  {  
	  
      getString(R.string.app_name);
      String voicemailMessage = null;
      String voicemailTicker = getString(R.string.new_voicemail);
      
      int newmsgs = 0;
      int oldmsgs = 0;
      
      try {
	      if (!sNew.equals("") || !sOld.equals("")){
	           if (sOld.equals(""))
	        	  newmsgs = Integer.parseInt(sNew);
	           else if (sNew.equals(""))
	        	  oldmsgs = Integer.parseInt(sOld);
	          else {
	        	  newmsgs = Integer.parseInt(sNew);
	        	  oldmsgs = Integer.parseInt(sOld);
	          }
	      }
      } catch (Exception e){
    	  newmsgs = 0;
    	  oldmsgs = 0;
      }
      
      // With no new messages the voicemail notification is cancelled and the registration
      // notification is refreshed instead.
      if (newmsgs == 0){
         mManager.cancel(voicemailId);
         UpdateNotification();
      } else {
    	  
        // The text shows the raw strings, not the parsed numbers. For example "2" and "5" give "2
        // " plus new_messages, a CRLF, then "5 " plus old_messages.
        if (newmsgs > 0 && oldmsgs > 0)
        	 voicemailMessage = sNew + " " + getString(R.string.new_messages) + "\r\n" + sOld + " " + getString(R.string.old_messages);
        else if (newmsgs > 0 && oldmsgs == 0)
             voicemailMessage = sNew + " " + getString(R.string.new_messages);
         		
        mVoicemailNotif.setTicker(voicemailTicker);
        mVoicemailNotif.setContentTitle(from);
        mVoicemailNotif.setContentText(voicemailMessage);
        mVoicemailNotif.setWhen(System.currentTimeMillis());
        PendingIntent contentIntent = PendingIntent.getActivity(this, 
       		0, new Intent(this,SessionTalkActivity.class), 0);

        mVoicemailNotif.setContentIntent(contentIntent);
        Notification note = mVoicemailNotif.build();
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_SOUND; 
        mManager.notify(voicemailId, note);
      }
   }  
  
   /**
    * Counts accounts whose display state is REGISTERED, picks the icon and text for the foreground
    * notification, reposts it under registerId, then broadcasts the package name plus REG_STATUS
    * so screens can refresh.
    */
   public void UpdateNotification() {
	   
	   try	{
	      SharedSettings settings = SharedSettings.Instance();	      
	      int size = settings.SipAccounts().size();
	      ArrayList<CharSequence> registered = new ArrayList<CharSequence>();
	      ArrayList<CharSequence> notRegistered = new ArrayList<CharSequence>();
	      
	      int notreg_cnt = 0;
	      int reg_cnt = 0;
		  // Each profile must have an entry in DisplayState. A missing one throws, the catch logs
		  // it, and the notification is not updated.
		  for (Profile p : settings.SipAccounts())  {	
		      if (settings.DisplayState().get(p.ProfileId).state == RegistrationDisplayState.REGISTERED){
		    	  registered.add(p.AccountName);
		    	  reg_cnt++;
		      } else {
		    	  notRegistered.add(p.AccountName);
		    	  notreg_cnt++;
		      }
		  }      
		  
	      int smallIcon = R.drawable.notiferror;
	      CharSequence tickerText = getString(R.string.not_registered);
          // The first matching branch wins. For example 3 accounts with one unregistered show that
          // account as not registered, 3 accounts with only one registered show that one as
          // registered, 4 accounts split 2 and 2 fall to multiple_notregistered, and 1 account is
          // caught by one of the first two branches.
          if (size == 0){
	        tickerText = getString(R.string.top_level_noaccounts_title);
            mNotice.setTicker(tickerText);
            smallIcon = R.drawable.notiferror;
            mNotice.setSmallIcon(smallIcon);
         } else if (notreg_cnt == 1){    
        	tickerText  = notRegistered.get(0) + " " + getString(R.string.not_registered);	 
            smallIcon = R.drawable.notiferror;
            mNotice.setTicker(tickerText);
            mNotice.setSmallIcon(smallIcon);
   	     } else if (reg_cnt == 1){    
        	tickerText  = registered.get(0) + " " + getString(R.string.registered); 	 
            smallIcon = R.drawable.notifreg;
            mNotice.setTicker(tickerText);
            mNotice.setSmallIcon(smallIcon);
         } else if (reg_cnt == size){
        	 tickerText = getString(R.string.all_accounts_registered);
        	 smallIcon = R.drawable.notifreg;
        	 mNotice.setTicker(tickerText);
        	 mNotice.setSmallIcon(smallIcon);
         } else if (notreg_cnt == size ) {
        	tickerText = getString(R.string.all_accounts_notregistered);
        	mNotice.setTicker(tickerText);
        	smallIcon = R.drawable.notiferror;
        	mNotice.setSmallIcon(smallIcon);
         }
	     else if (notreg_cnt > 1){ 
               
	    	 tickerText = getString(R.string.multiple_notregistered);
	    	 mNotice.setTicker(tickerText);
	    	 smallIcon = R.drawable.notiferror;
	         mNotice.setSmallIcon(smallIcon);
	     }
	 
          Intent notificationIntent = new Intent(BackgroundEngine.this,SessionTalkActivity.class);		  
		  notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
          
          getString(R.string.app_name);
          
          mNotice.setWhen(System.currentTimeMillis());
          mNotice.setContentText(tickerText);
          mNotice.setContentIntent(contentIntent);
          Notification note=  mNotice.build();          
          mManager.notify(registerId, note);
          Intent regIntent = new Intent(getPackageName()+"REG_STATUS");
          LocalBroadcastManager.getInstance(SessionTalkApp.getContext()).sendBroadcast(regIntent);
          
	    } catch (Exception e) { Log.v("Service","Exception UpdateNotification ");}
  }

   /**
    * Posts AppStart on the connection channel, so it runs in order with the other connection
    * events on the engine thread.
    */
   public void SendAppStartMessage(){
	   Message msg = mServiceHandler.obtainMessage();
	   msg.obj = new Events.AppStart();
	   msg.what = mConnectionEventId; 
	   Log.v("Service"," Sending AppStart ");
	   mServiceHandler.sendMessage(msg); 
   }
   
   /**
    * Carries no object. ServiceHandler calls SyncDestroyUserAgent when this message comes up in
    * the queue.
    */
   public void SendDestroyUAMessage(){
	   Message msg = mServiceHandler.obtainMessage();
	   msg.what = mDestroyUAId; 
	   Log.v("Service"," Sending Destroy ");
	   mServiceHandler.sendMessage(msg); 
   } 
 
   /**
    * Only profiles without the tunnel get a ProfileChanged event. For a tunnel profile nothing is
    * posted.
    */
   public void SendProfileChangedMessage(int profileId){
	   Message msg = mServiceHandler.obtainMessage();  
	   if (!SharedSettings.Instance().GetProfile(profileId).EnableTunnel){
		   msg.obj = new Events.ProfileChanged(profileId);
		   msg.what = mRegEventId; 
		   Log.v("Service"," SendProfileChangedMessage " + profileId);
		   mServiceHandler.sendMessage(msg); 
	   }
   } 
   public void StartListeningNetwork() {
	    mListener.startListening(getApplicationContext());
   }
   public void StopListeningNetwork() {
	   mListener.stopListening();
   }
    /**
     * A tunnel profile joins the tunnel list and gets a retry event now, then a start event 2000
     * ms later posted from the main thread. Any other profile joins the registration list and gets
     * a RegInitEvent at once.
     */
    public void NewAccountAdded(int profileId) 
    {
    	final Profile p = SharedSettings.Instance().GetProfile(profileId);
    	if (p.EnableTunnel) {  
    		mControl.AddProfileToTMList(profileId);
       	    SendTunnelEvent(new Events.TunnelRegRetryEvent(p.ProfileId));
       	    mHandler.postDelayed(new Runnable() {	 
       	        public void run() {
       	            Events.StartTunnelRegEvent startEvent = new Events.StartTunnelRegEvent(p.ProfileId);
       	            SendTunnelEvent(startEvent);
       	        }
       	    }, 2000);
    	} else {
    		mControl.AddProfileToSMList(profileId);
    		SendRegistrationEvent(new Events.RegInitEvent(profileId));
    	}
    }
    public void ProfileChanged(int profileId) {
    	mControl.UpdateProfileChanged(profileId);
    }
       
    /**
     * Each Save method opens the store for writing, writes the current SharedSettings data and
     * always closes in finally. A failure is dropped silently, so the stored copy keeps its
     * previous content.
     */
    public void SaveCallLog(){  
   	     try{
             mDatasource.openWrite();
  		     SharedSettings settings = SharedSettings.Instance();		     
  		     mDatasource.insertRecents(settings.CallSummaryList());  
         } catch (Exception e)  {
      	 } finally {
      		  mDatasource.close();
      	 } 
    }
    
    /**
     * A null result leaves the call list already in SharedSettings untouched, and so does any
     * exception.
     */
    public void LoadCallLog(){  
    	try {
    		mDatasource.openRead();
    		ArrayList<CallSummary> recents = (ArrayList<CallSummary>)(mDatasource.getRecents());
    		SharedSettings settings = SharedSettings.Instance();
    		if (recents != null) 
    		   settings.SetCallSummaryList(recents);
    		 else 
    		   Log.v("Service"," ArrayList<CallSummary>is null");       	         	 	    			
    	} catch (Exception e)  {
    	 } finally {
    		 mDatasource.close();
    	 }  
    }
    
    public void LoadMessages(){  
    	try {
    		mDatasource.openRead();
    		ArrayList<MessageSummary> messages = (ArrayList<MessageSummary>)(mDatasource.getMessages());
    		SharedSettings settings = SharedSettings.Instance();
    		if (messages != null) 
    		   settings.SetMessageSummaryList(messages);
    		 else 
    		   Log.v("Service"," ArrayList<MessageSummary>is null");       	         	 	    			
    	} catch (Exception e)  {
    	 } finally {
    		 mDatasource.close();
    	 }  
    }
   
    public void SaveMessages(){ 
   	     try{
             mDatasource.openWrite();
  		     SharedSettings settings = SharedSettings.Instance();		     
  		     mDatasource.insertMessages(settings.MessageSummaryList());   
         } catch (Exception e)  {      	  
      	 } finally {
      		  mDatasource.close();
      	 } 
    }
    
    public void SaveFavorites(){  
   	     try{
             mDatasource.openWrite();
  		     SharedSettings settings = SharedSettings.Instance();
  		     mDatasource.insertFavorites(settings.FavoritesList());   
         } catch (Exception e)  {
      	 } finally {
      		  mDatasource.close();
      	 } 
    }
    
    public void SaveConfig(){  
   	     try{
             mDatasource.openWrite();
  		     SharedSettings settings = SharedSettings.Instance();		     
  		     mDatasource.insertConfig(settings.GetConfig());
         } catch (Exception e)  {
      	 } finally {
      		  mDatasource.close();
      	 } 
    }
    
    /**
     * Runs in finally, so favorites are normalised even when the read fails. A map of any other
     * size, for example 5 entries, is cleared and refilled as keys 0 to 11, all null. A null map
     * is left as it is.
     */
    public void LoadFavorites(){
   	     try{
   	    	 mDatasource.openRead();
   	    	 HashMap<Integer, ImageInfo> favorites = (HashMap<Integer, ImageInfo>)mDatasource.getFavorites();
    		 SharedSettings settings = SharedSettings.Instance();
    		 if (favorites != null) 
    			 settings.SetFavoritesList(favorites);
    		 else 
    			 Log.v("Service"," HashMap<Integer, ImageInfo> is null");
    		 
         } catch (Exception e) {
         	e.printStackTrace();
         } finally {
        	SharedSettings settings = SharedSettings.Instance();	
        	HashMap<Integer, ImageInfo> favorites = settings.FavoritesList();
        	// the favorites grid always holds exactly 12 slots
        	if (favorites != null && favorites.size() != 12){
        		favorites.clear();
        		for(int i=0;i<12;i++)
        			favorites.put(new Integer(i), null);
        	}
         	mDatasource.close();
         }
   	         
    }
    public void SaveProfiles(){   
   	     try{
             mDatasource.openWrite();
  		     SharedSettings settings = SharedSettings.Instance();		     
  		     mDatasource.insertSIPProfiles(settings.SipAccounts());  
         } catch (Exception e) {
         } finally {
      	   mDatasource.close();
         }
    }
    /**
     * Fills defaults into fields that older stored profiles may lack, so later code can read them
     * without null checks. A null list from getSIPProfiles throws in the loop and lands in the
     * catch, which installs an empty list.
     */
    public void loadAccounts(){
    	try {
    		   mDatasource.openRead();
    		   ArrayList<Profile> listAccounts = (ArrayList<Profile>)(mDatasource.getSIPProfiles()); 

    		   for (Profile p : listAccounts) 	{
	    		   if (p.balanceCheck == null)
	    			   p.balanceCheck = new String("");	    		   
	    		   // An empty or missing static IP, IP version or traversal gets a fixed default,
	    		   // not just an empty string.
	    		   if (p.StaticIP == null || p.StaticIP.equals(""))
	    			   p.StaticIP = new String("192.168.0.250:22222");	    		   
	    		   if (p.IPVersion == null || p.IPVersion.equals(""))
	    			   p.IPVersion = new String("PreferIPV4");	    		   
	    		   if (p.SipTraversal == null || p.SipTraversal.equals(""))
	    			   p.SipTraversal = new String("Private");  	   
	    		   if (p.ProvisionPassword == null)
	    			   p.ProvisionPassword = new String("");	    		   
	    		   if (p.ProvisionUsername == null)
	    			   p.ProvisionUsername = new String("");	    		   
	    		   if (p.SipTraversal == null)
	    			   p.SipTraversal = new String(""); 
	    		   if (p.Subdomain == null)
	    			   p.Subdomain = new String("");
	    		   // A profile without an outbound domain also has outbound turned off, so it is
	    		   // never enabled with an empty domain.
	    		   if (p.OutboundDomain == null) {
	    			   p.OutboundDomain = new String("");
	    			   p.OutboundEnabled = false;
	    		   }
	    		   if (p.OutboundTransport == null) 
	    			   p.OutboundTransport = new String("UDP");  
	    		   if (p.EncryptAudio == null) 
	    			   p.EncryptAudio = new String("Disabled");  
	    		   // The default codec lists are ordered by preference. Wi-Fi puts G722 first and
	    		   // mobile data puts GSM first, and both include G729A disabled.
	    		   if (p.CodecsWifiArray== null) {
	      			   p.CodecsWifiArray = new ArrayList<SerializablePair>();
	      			   p.CodecsWifiArray.add(new SerializablePair("G722",true));
	      			   p.CodecsWifiArray.add(new SerializablePair("G711U",true));
	      			   p.CodecsWifiArray.add(new SerializablePair("G711A",true));
	      			   p.CodecsWifiArray.add(new SerializablePair("GSM",true));
	      			   p.CodecsWifiArray.add(new SerializablePair("iLBC",true));
	      			   p.CodecsWifiArray.add(new SerializablePair("G729A",false));
	      		    }
	      		    if (p.Codecs3GArray== null) {
	      			   p.Codecs3GArray = new ArrayList<SerializablePair>();
	      			   p.Codecs3GArray.add(new SerializablePair("GSM",true));
	      			   p.Codecs3GArray.add(new SerializablePair("iLBC",true));
	      			   p.Codecs3GArray.add(new SerializablePair("G711U",true));
	      			   p.Codecs3GArray.add(new SerializablePair("G711A",true));
	      			   p.Codecs3GArray.add(new SerializablePair("G722",true));
	      			   p.Codecs3GArray.add(new SerializablePair("G729A",false));
	      		    }
	      		    if (p.VideoCodecsWifiArray== null) {
	      			   p.VideoCodecsWifiArray = new ArrayList<SerializablePair>();
	      			   p.VideoCodecsWifiArray.add(new SerializablePair("VP8",true));
	      		    }
	      		    if (p.VideoCodecs3GArray== null) {
	      			   p.VideoCodecs3GArray = new ArrayList<SerializablePair>();
	      			   p.VideoCodecs3GArray.add(new SerializablePair("VP8",true));
	      		    }		    				    			   
    		   }   
    		 SharedSettings settings = SharedSettings.Instance();	   
    	     if (listAccounts != null) 
    	    	settings.SetSIPAccounts(listAccounts);
    	     else 
    	    	Log.v("Service"," ArrayList<Profile> is null");
		} catch (Exception e){
      	   Log.v("Service"," Exception caught service loadAccounts");
      	   ArrayList<Profile> listAccounts = new ArrayList<Profile>();
    	   SharedSettings settings = SharedSettings.Instance();	   
    	   settings.SetSIPAccounts(listAccounts);
      	   e.printStackTrace();  
        } finally {
     	   mDatasource.close();
        }  
    }
    
    public void SaveUserPreferences() {
   	     try{
             mDatasource.openWrite();
  		     SharedSettings settings = SharedSettings.Instance();		     
  		     mDatasource.insertPrefs(settings.UserPrefs());   
         } catch (Exception e)  {
         } finally {
      		  mDatasource.close();
      	 }  
    }

    /**
     * A null result keeps the preferences already in SharedSettings. An exception is logged and
     * keeps them too.
     */
    public void loadUserPreferences() {
      try {
    		mDatasource.openRead();
    		UserPrefsSettings userPrefsSettings = (UserPrefsSettings)(mDatasource.getPreferences());
    		 SharedSettings settings = SharedSettings.Instance();
    		 
     	     if (userPrefsSettings != null) 
     	    	settings.SetPrefsSettings(userPrefsSettings);
     	     else 
     	    	Log.v("Service"," UserPrefsSettings is null");
		} catch (Exception e) {
      	   Log.v("Service"," Exception caught service loadUserPreferences");
        } finally {
     	   mDatasource.close();
        }  
    }
    
    /**
     * Unlike the other loads, an exception installs a fresh default Config, so settings always
     * hold one after this runs. A null result keeps the current one.
     */
    public void loadConfig(){
    	SharedSettings settings = SharedSettings.Instance();
      try {
    		mDatasource.openRead();
    		Config config = (Config)(mDatasource.getConfig());
    
     	     if (config != null) 
     	    	settings.SetConfig(config);
     	     else 
     	    	Log.v("Service"," Config is null");
		} catch (Exception e) {
      	   Log.v("Service"," Exception caught service loadUserPreferences");
      	   settings.SetConfig(new Config());
        } finally {
     	   mDatasource.close();
        }  
 
    }
	
	 /**
	  * The telephony listener is started on every start command. After the system restarts a
	  * sticky service the intent may be null, the first getStringExtra then throws into the catch,
	  * and the method still returns START_STICKY.
	  */
	 public int onStartCommand(Intent intent, int flags, int startId) 
	 {  
		try {
		  mTelephonyListener.startListening(getApplicationContext());
		  Log.v("Service"," Service onStartCommand");
		  String incomingCallMode = SharedSettings.Instance().UserPrefs().incomingCallsMode;
		  String appId = intent.getStringExtra("sipId");
		  String callNo = intent.getStringExtra("callId");
		  String appStart = intent.getStringExtra("appStart");
			    
		  if (appId != null) {
			  // A sipId that is not a number throws into the catch, which also skips the
			  // call-action handling below.
			  int acctId = Integer.parseInt(appId);
			 
		      // Expiry is posted before the push start, so the connection machine sees them in
		      // that order. The flag is then cleared, so later starts are not treated as push
		      // starts.
		      if (incomingCallMode.equals("Push")) {
				  Log.v("Service"," Service Push call received");
				  SendConnectionStateEvent(new Events.PushExpiryEvent());
				  Events.PushAppStartEvent pushEv = new Events.PushAppStartEvent(acctId,callNo);
				  SendConnectionStateEvent(pushEv);
				  SetUsePushStart(false);
		       }
		  } else if (appStart != null) {
			  Events.AppStart appStartEv = new Events.AppStart();
			  SendConnectionStateEvent(appStartEv);
		  }
		  Log.v("Service","onServiceConnected ");
	      final String action = intent.getAction();
		  if (action != null)
	        if (action.equals(Intent.ACTION_CALL)) {
	          final String number = intent.getStringExtra("phone");
	          if (number != null) {
	               Log.v("Service",number);
	               // Starts the main activity with the number after 2000 ms. NEW_TASK is required
	               // to start an activity from a service context.
	               mHandler.postDelayed(new Runnable() {	 
	     	        public void run() {   
	     	    	  Intent sTIntent = new Intent(BackgroundEngine.this,SessionTalkActivity.class);
	            	  sTIntent.setAction(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            	  sTIntent.putExtra("phone", number);
	            	  startActivity(sTIntent);
	     	            }
	     	        }, 2000);
	          }
	        } 
		} catch (Exception e) {}
		// Asks the system to recreate the service after it is killed, calling onStartCommand
		// again, possibly with a null intent.
		return START_STICKY; 
	 }
	 
	 /**
	  * Stops without Cleanup, so receivers stay registered until the service is gone, and
	  * onDestroy releases the locks itself.
	  */
	 public void StopEngine() {
         stopSelf();
	 }
  
	 /**
	  * Unregisters in the reverse order of onCreate, releases the locks, cancels notifications,
	  * then resets the welcome-screen flag. The catch resets the flag as well, so it is reset even
	  * when an earlier step throws.
	  */
	 public void Cleanup(){	
		try {
			 mListener.stopListening();
			 mListener.unregisterHandler(mServiceHandler);
			 mTelephonyListener.stopListening(getApplicationContext());
			 mTelephonyListener.unregisterHandler(mServiceHandler);
			 unregisterReceiver(mEndAppReceiver);
			 LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegEventReceiver);
			 LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionEventReceiver);
			 LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushCallReceiver);
			 LocalBroadcastManager.getInstance(this).unregisterReceiver(mTunnelEventReceiver);
			 // Three of the receivers are nulled after unregistering, so a second Cleanup throws
			 // at unregisterReceiver and goes straight to the catch.
			 mEndAppReceiver = null;
			 mRegEventReceiver = null;
			 mConnectionEventReceiver = null;
	    		 
			 
			 SharedSettings.Instance().UserPrefs();
	    		 
			 if (wifiLock != null)
				if (wifiLock.isHeld()) {
				       wifiLock.release();
				       wifiLock = null;
				}
	    		 
			 if (wl != null)
				if (wl.isHeld()) {
				      wl.release();
	    		      wl = null;
				}
	    		 
			 CancelNotification(this);
			 CancelCallNotif();
			 // commit writes synchronously, so the flag is stored before Cleanup returns, even if
			 // the process exits right after.
			 SharedPreferences.Editor e = mPrefs.edit();
	    	 e.putBoolean(welcomeScreenShownPref, false);
	    	 e.commit();
		  } catch (Exception ex) { 	    	
	    	  SharedPreferences.Editor e = mPrefs.edit();
	    	  e.putBoolean(welcomeScreenShownPref, false);
	    	  e.commit();
		  }
	 }
	 
	 /**
	  * Releases locks that are still held in case Cleanup was skipped. Quitting the looper drops
	  * any messages still queued, so events posted after this point are never handled.
	  */
	 public void onDestroy() {
		 Log.v("Service","----------------  Service exiting --------------");	
		 SharedSettings gblSettings = SharedSettings.Instance();
		 gblSettings.mServiceStarted = false;
		 gblSettings.mServiceShuttingDown = false;
		 if (wl != null && wl.isHeld())
			 wl.release();
		 if (wifiLock != null && wifiLock.isHeld())
			 wifiLock.release();

	     mServiceLooper.quit();
		 mHandlerThread.quit();
		 mHandlerThread.interrupt();
		 mHandlerThread = null;
	 }
	 
     /**
      * Static, so it can be called with any Context without a service instance. It cancels the
      * voicemail, SMS, call and registration notifications but leaves the missed-call notification
      * in place.
      */
     public static void CancelNotification(Context ctx)
     {
      	 SharedSettings settings = SharedSettings.Instance();
    	 String ns = Context.NOTIFICATION_SERVICE;
    	 NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
    	 nMgr.cancel(voicemailId);
    	 nMgr.cancel(smsId);
    	 nMgr.cancel(callprogressId);
    	 nMgr.cancel(registerId);
    	 String incomingCallMode = settings.UserPrefs().incomingCallsMode;
			 
      	 if (incomingCallMode.equals("Push")) {
      	 }
     }

	  /**
	   * obtainMessage returns a pooled Message already targeted at mServiceHandler. If onCreate
	   * has not created the handler, the exception is swallowed and the event is lost.
	   */
	  public void SendConnectionStateEvent(SessionTalkEvent event) {
	      try {
   	           Log.v("Service"," Service SendConnectionStateEvent"); 
  	           Message msg = mServiceHandler.obtainMessage();
  	           msg.obj = event;
  	           msg.what = mConnectionEventId;
	           mServiceHandler.sendMessage(msg);
		  } catch (Exception e) {
		  }
	  }
	  
	  public void SendRegistrationEvent(RegMachineEvent event){
		     try {
      	      Log.v("Service"," Service SendRegistrationEvent"); 
       	      Message msg = mServiceHandler.obtainMessage();
       	      msg.obj = event;
       	      msg.what = mRegEventId;
	          mServiceHandler.sendMessage(msg);
			  } catch (Exception e) {
			  }
	  }
	  
	  /**
	   * Tunnel events use their own what code, so ServiceHandler routes them to the tunnel queue
	   * even though the log text matches SendRegistrationEvent.
	   */
	  public void SendTunnelEvent(SessionTalkEvent event){
		     try {
 	         Log.v("Service"," Service SendRegistrationEvent"); 

 	           Message msg = mServiceHandler.obtainMessage();
 	           msg.obj = event;
 	           msg.what = mTunnelEventId;
            	mServiceHandler.sendMessage(msg);
		  } catch (Exception e) {
		  }
	  }
	  /**
	   * Carries no object. The engine thread calls ProcessSIP when this reaches the front of the
	   * queue.
	   */
	  public void SendTimerMsg(){
		  	try {
			 Message msg = mServiceHandler.obtainMessage();
			 msg.what = mSipTimerId;
	         mServiceHandler.sendMessage(msg);
		  	} catch (Exception e) {
		  	}
	  }
	  
	  /**
	   * what stays 0 from obtainMessage, which matches none of the other codes, so
	   * ServiceHandler's final branch hands the event to CallControl.
	   */
	  public void SendCallEvent(CallMachineEvent e){
			 try {
	      	      Log.v("Service"," Service SendCallEvent");  
	       	      Message msg = mServiceHandler.obtainMessage();
	       	      msg.obj = e;
		          mServiceHandler.sendMessage(msg);
			 } catch (Exception ex) { }
	  }
	  
	  
	  /**
	   * Posts the same expiry-then-push-start pair as onStartCommand, but without checking the
	   * incoming-calls mode and without clearing the push-start flag. A missing or non-numeric
	   * sipId throws at parseInt and posts nothing.
	   */
	  private BroadcastReceiver mPushCallReceiver = new BroadcastReceiver(){

			public void onReceive(Context mContext, Intent intent) {
				
				
				try {
				    Log.v("","mPushCallReceiver processing");
				    String appId = intent.getStringExtra("sipId");
				    String callNo = intent.getStringExtra("callId");
				    int acctId = Integer.parseInt(appId);
					Events.PushExpiryEvent pushExpiry = new Events.PushExpiryEvent();
					SendConnectionStateEvent(pushExpiry);
					Events.PushAppStartEvent appPushStart = new Events.PushAppStartEvent(acctId,callNo);
					SendConnectionStateEvent(appPushStart);
				} catch (Exception e){ 
					e.printStackTrace();
		        } 
			}
	  };
	
	  /**
	   * Only a BackgroundUnregisterEvent extra is accepted. Any other type throws
	   * ClassCastException, which is printed, and nothing is posted.
	   */
	  private BroadcastReceiver mRegEventReceiver = new BroadcastReceiver(){

			public void onReceive(Context mContext, Intent intent) {				
				try {
					Events.BackgroundUnregisterEvent regEvent = (Events.BackgroundUnregisterEvent)intent.getSerializableExtra("regEvent");
					SendRegistrationEvent(regEvent);
				} catch (Exception e){ 
					e.printStackTrace();
		        } 
			}
	  };
	  
	  private BroadcastReceiver mTunnelEventReceiver = new BroadcastReceiver(){

			public void onReceive(Context mContext, Intent intent) {				
				try {
					Events.TunnelRegistration tunnelEvent = (Events.TunnelRegistration)intent.getSerializableExtra("tunnelEvent");
					SendTunnelEvent(tunnelEvent);
				} catch (Exception e){ 
					e.printStackTrace();	  
		        } 
			}
	  };
	  
	  /**
	   * The extra is forwarded as any ConnectionStateEvent, so every connection event type can
	   * arrive through this broadcast.
	   */
	  private BroadcastReceiver mConnectionEventReceiver = new BroadcastReceiver(){

			public void onReceive(Context mContext, Intent intent) {				
				try {
					ConnectionStateEvent connectionEvent = (ConnectionStateEvent)intent.getSerializableExtra("connectionEvent");
					SendConnectionStateEvent(connectionEvent);
				} catch (Exception e){ 
					e.printStackTrace();
		        } 
			}
	  };
  
	  /**
	   * Registered for the stop-app action in onCreate and unregistered in Cleanup.
	   */
	  private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver(){

			public void onReceive(Context mContext, Intent intent) {
			}

	  };
}
