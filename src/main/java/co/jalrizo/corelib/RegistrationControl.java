/*
 * Coordinates the SIP stack for the service. It feeds three event queues into a connection state
 * machine and into per-profile registration and tunnel state machines, holds the native
 * conversation manager and user agent handles, and turns native results into Registration events
 * sent back through BackgroundEngine. Events are pushed at the head of each queue and taken from
 * the tail. A state machine's OnEvent and OnEnter receive this object and can call back into it,
 * for example Register, StartConnection or the timer helpers. Push-server work is handed to
 * background tasks on the thread pool, each given a small data holder with the server URL, and
 * text-message results update the shared message summary list.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Responsible for triggering the registration state machine and the tunnel state machine
public class RegistrationControl {

    private static final String CONTROL_TAG = "REG_CONTROL";
    /**
     * Server certificate chain filled by InitArraySize and BuildX509Array before VerifyTlsCert
     * checks it; index 0 is the certificate described to the user when the chain is not trusted.
     */
    private X509Certificate[] certarray;
    private BackgroundEngine mService;
    private AudioRecordInterface mAiR;
    private AudioTrackInterface mAif;
	/**
	 * True while ProcessEventQueue is draining, so an event queued from inside a handler is only
	 * added to the queue and the running loop reaches it, instead of a nested drain starting; the
	 * next two flags do the same for the connection and tunnel queues.
	 */
	private boolean mProcessingEvent;
    private boolean mProcessingConnectionEvent;
    private boolean mProcessingTunnelEvent;
    private static int num;
    private String mDns1;
    private String mDns2;
    private CallControl mCallControl;

	/**
	 * Moves from SHUTDOWN to CREATED in CreateUserAgent and to RUNNING in StartConnection;
	 * StopConnection only calls the native stop in the RUNNING state.
	 */
	private SipStackState mSipStackState = SipStackState.SIP_STACK_SHUTDOWN;

    /**
     * Current node of the single connection state machine; null until first use, when
     * ProcessConnectionEvent starts it in the idle state.
     */
    ConnectionState.Base currentConnectionState;
    /**
     * Per-profile registration state keyed by ProfileId. A null value means the profile is known
     * and its machine starts in StateInit on its next event; events for profiles missing from the
     * map are ignored.
     */
    HashMap<Integer, RSM.Base> stateMachineList;
    /**
     * Same convention as stateMachineList, for tunnel machines that start in StateTunnelInit.
     */
    HashMap<Integer, TunnelStateMachine.Base> tunnelStateMachineList;
    HashMap<Integer, ResipTimer> mNetworkTimerList;
    public final static String DIALLER_INTENT = "co.jalrizo.corelib.action.DIALLER_STATE";
    /**
     * Native handles from CreateConversationManager and CreateUserAgent; 0 means not created, and
     * most wrappers below skip the native call when useragent_ is 0.
     */
    private long conversationManager_;
    private long useragent_;
    /**
     * Built with the no-argument constructor, so it is tied to the looper of the thread that
     * creates this object, and every delayed Runnable posted below runs on that thread.
     */
    private final Handler mHandler = new Handler();
	private ResipTimer mSipTimer;
    private boolean mSipTimerStarted = false;

    private ArrayList<Events.ShutdownEvent> mShutdownObservers;
	/**
	 * Registration events; push puts new events at the head and the processors read from the tail,
	 * so events are handled in arrival order.
	 */
	private LinkedList<RegMachineEvent>  mEventQueue;
	private LinkedList<ConnectionStateEvent>  mConnectionEventQueue;
	private LinkedList<TunnelStateEvent> mTunnelEventQueue;
	/**
	 * Reported by StackShutdown; cleared when the periodic timer starts and set again when it
	 * stops, so it follows the timer rather than the native stack.
	 */
	private boolean mShutDown = true;
    private boolean mTimerRunning = false;
    boolean mCreated = false;
    boolean mCreatedError = false;
	/**
	 * SetIPAddress moves this value into mPreviousIP before storing the new address.
	 */
	private String mCurrentIP = new String("");
	private String mPreviousIP = new String("");
	HashMap<Integer, String> mPreviousIPList;

	/**
	 * Last handles seen by MessageSuccess and MessageFailure, used to drop a report that repeats
	 * the handle just handled.
	 */
	int mSuccessHandle;
	int mFailHandle;

	/**
	 * Must run before BuildX509Array, which stores by index into this array; calling it again
	 * discards any certificates already stored.
	 */
	public void InitArraySize(int length)
	{
		certarray=new X509Certificate[length];
	}

	/**
	 * Parses one DER or PEM encoded certificate into slot arrayPosn; a parse failure is logged and
	 * leaves that slot null.
	 */
	public void BuildX509Array(byte [] encodedCa, int arrayPosn) {
		try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			ByteArrayInputStream bais = new ByteArrayInputStream(encodedCa);
			X509Certificate cert = (X509Certificate)cf.generateCertificate(bais);

			certarray[arrayPosn]=cert;

		}catch(CertificateException ex)
		{
			Log.v("CONTROL_TAG", "CertificateException");
		}
	}

	/**
	 * Resets every configured profile's registration machine to null first, so each starts again
	 * from StateInit, then frees the native objects, marks the stack shut down and releases the
	 * waiting shutdown observers.
	 */
	public void SyncDestroyUserAgent()
	{
		initProfileMaps(SharedSettings.Instance().SipAccounts());
		DestroyUserAgent();
		mSipStackState = SipStackState.SIP_STACK_SHUTDOWN;
		NotifyShutdownObservers();
	}


	/**
	 * Destroys nothing here: after a 100 ms delay on mHandler's thread it asks the service to send
	 * its destroy-user-agent message.
	 */
	public void SipStackShutdown()
	{
        mHandler.postDelayed(new Runnable() {
            public void run() {
	            Service().SendDestroyUAMessage();
            }
        }, 100);

	}

    public void SetShutdownState()
    {
	    ForceSipStackShutdown(useragent_);

    }

	/**
	 * Returns 1 when the chain is accepted or when TLS verification is off in the user
	 * preferences, and 0 otherwise. With verification on, init with a null KeyStore loads the
	 * platform's default trust anchors. checkServerTrusted throws CertificateException when the
	 * chain does not validate, which leaves the loop and leads to the broadcast below; a factory
	 * offering no X509TrustManager leaves the result at 0.
	 */
	public int VerifyTlsCert()
	{
		int retval = 0;
		try {
			if(SharedSettings.Instance().UserPrefs().verifytls) {
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

				trustManagerFactory.init((KeyStore) null);

				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

				int trusted = 0;
				for (TrustManager trustManager : trustManagers) {
					if (trustManager instanceof X509TrustManager) {
						X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
						x509TrustManager.checkServerTrusted(certarray, "RSA");
						trusted = 1;
					}
				}
				retval = trusted;
			}
			else{
				retval = 1;
			}
		}catch(NoSuchAlgorithmException | KeyStoreException e){

		}
		catch (CertificateException  e){

			// The untrusted chain is described by its first certificate: version, serial in hex (a
			// serial of 255 shows as ff), subject and issuer are appended to the localized message
			// and broadcast with extra key tls; the method still returns 0.
			Log.v("CONTROL_TAG", "Cert not TRUSTED !!!!!!");
			X509Certificate xcert = certarray[0];

			String version = "\n\nVersion : "+xcert.getVersion();
			String serial = "\n\nSerial : "+xcert.getSerialNumber().toString(16);
			String subject = "\n\nSubject : "+xcert.getSubjectDN();
			String issuer = "\n\n Issuer : "+ xcert.getIssuerDN();

			String cert = SessionTalkApp.getContext().getApplicationContext().getString(R.string.nottrusted) + version + serial + subject + issuer;

			Intent intent = new Intent(SessionTalkApp.TlsIntentName());
			intent.putExtra("tls",cert);
			SessionTalkApp.getContext().getApplicationContext().sendBroadcast(intent);

		}
		catch(Exception e)
		{
			Log.v("CONTROL_TAG", "Unknwon exception !!!!!!");
		}

		return retval;
	}

    static {
        // Runs when the class is initialised, so every native method below is bound before any
        // instance exists.
        System.loadLibrary("engine");
    }

	/**
	 * Only the queues and maps are created here; the connection machine and the native handles are
	 * made later. The TLS verify preference is passed to native code once, at construction.
	 */
	RegistrationControl(BackgroundEngine service) {

		mService = service;
        currentConnectionState = null;
        stateMachineList = new HashMap<Integer, RSM.Base>();
        tunnelStateMachineList = new HashMap<Integer, TunnelStateMachine.Base>();
        mNetworkTimerList = new HashMap<Integer, ResipTimer>();
		mShutdownObservers = new ArrayList<Events.ShutdownEvent>();
		mEventQueue = new LinkedList<RegMachineEvent>();
		mConnectionEventQueue = new LinkedList<ConnectionStateEvent>();
        mTunnelEventQueue = new LinkedList<TunnelStateEvent>();
		mCallControl = mService.callLevelControl();
		NativeSetVerifyTls(SharedSettings.Instance().UserPrefs().verifytls);
	}

	void UpdateNetworkInfo(ArrayList<String> dnsList)
	{
		// Only the first two DNS servers are used. An empty list clears both.
		if(dnsList.size() >= 2)
		{
			mDns1 = dnsList.get(0);
			mDns2 = dnsList.get(1);
		}
		else if(dnsList.size() == 1)
		{
			mDns1 = dnsList.get(0);
			mDns2 = "";
		}
		else
		{
			mDns1 = "";
			mDns2 = "";
		}

        // The user agent string is the branded resource string, or the configured account name
        // when the cloud flag is set; CreateUserAgent makes the same choice.
        Config con = SharedSettings.Instance().GetConfig();
		String userAgent = SessionTalkApp.getContext().getString(R.string.brand_useragent);

		if(con.sessioncloud)
		{
			userAgent = con.accountName;
		}

		// The DNS values are stored even without call control, and CreateUserAgent passes the
		// stored values to native code later.
		if(mCallControl != null)
		{
			UpdateNetwork(mCallControl, userAgent, mDns1, mDns2);
		}
	}

/*--------------------------------*/
/* After a short delay start tunnel or normal registration for every profile */

	public void StartRegInitDelayTimer(final Events.RegDelayTimerEvent ev)
	{

        // Runs 500 ms later on mHandler's thread. The event is told the timer finished before any
        // profile starts, then each profile goes to exactly one machine: the tunnel machine when
        // EnableTunnel is set, else the registration machine. An exception ends the loop, so
        // profiles after the failing one are not started.
        mHandler.postDelayed(new Runnable() {
            public void run() {

                try{
                    ev.TimerCompleted(RegistrationControl.this);
                    for (Profile p : SharedSettings.Instance().SipAccounts()) {

                        if(p.EnableTunnel)
                        {
                            Events.StartTunnelRegEvent tRegEvent = new Events.StartTunnelRegEvent(p.ProfileId);
                            mService.SendTunnelEvent(tRegEvent);
                        }
                        else {
                            Events.RegInitEvent rEvent = new Events.RegInitEvent(p.ProfileId);
                            mService.SendRegistrationEvent(rEvent);
                        }

                    }
                }
                catch (Exception ie)
                {
                   Log.v("RC", " StartRegInitDelayTimer event did not reach destination");
                }

            }
        }, 500);

	}


/*--------------------------------*/
/*  Unregister all the accounts */
	public void UnregisterAll()
	{

		// Nothing native is called here; one Unregister event per configured profile goes through
		// the service to the registration queue.
		for (Profile p : SharedSettings.Instance().SipAccounts()) {
			Events.Unregister evUnreg = new Events.Unregister(p.ProfileId);
			mService.SendRegistrationEvent(evUnreg);
		}
	}


/*--------------------------------*/
/*  End all native connections */
public void TermConnections()
{
    // Guarded on useragent_ so nothing reaches native code before the user agent exists or after
    // DestroyUserAgent.
    if(useragent_ != 0) {
        EndAllNativeConnections(useragent_);
    }
}


/*--------------------------------*/
/*  Queue a registration event and process the queue if idle */
	public void ProcessEventQueueControl(RegMachineEvent event)
	{
		try {
			mEventQueue.push(event);

			// When a drain is already running, for example when a handler itself queues an event,
			// the event is only added here; exceptions from the drain are swallowed.
			if (mProcessingEvent == false)
			{

				ProcessEventQueue();
			}


		}catch(Exception ev)
		{
		}
	}


/*--------------------------------*/
/*  Queue a tunnel event and process the queue if idle */
    public void ProcessTunnelEventQueueControl(TunnelStateEvent event)
    {
        try {
            // Same head insert and idle check as ProcessEventQueueControl, for tunnel events.
            mTunnelEventQueue.push(event);

            if (mProcessingTunnelEvent == false)
            {

                ProcessTunnelEventQueue();
            }


        }catch(Exception ev)
        {
        }
    }

/*--------------------------------*/
/*  Queue a connection event and process the queue if idle */
	public void ProcessConnectionEventQueueControl(ConnectionStateEvent event)
	{
		try {
			// Same head insert and idle check as ProcessEventQueueControl, for connection events.
			mConnectionEventQueue.push(event);

			if (mProcessingConnectionEvent == false)
			{

				ProcessConnectionEventQueue();
			}


		}catch(Exception ev)
		{
		}
	}


/*--------------------------------*/
/*  Process queued connection events */
	public void ProcessConnectionEventQueue()
	{

		mProcessingConnectionEvent = true;
		// An event leaves the queue only once it no longer asks for processing, once it reports
		// Complete, or once its handler throws. Otherwise the loop stops and the event stays at the
		// tail until a later call, such as a DummyEvent sent after a timer, drains it again.
		while (mConnectionEventQueue.isEmpty() == false ) {

			try {
				Log.v("REG_CONTROL", "Process event ");
                // getLast reads the oldest event without removing it; it stays queued until one of
                // the removal branches runs.
                ConnectionStateEvent event = mConnectionEventQueue.getLast();


				if (event.ProcessTask() == true)
				{
					ProcessConnectionEvent(event);
                    if(event.ProcessTask() == true)
                    {
                        mConnectionEventQueue.removeLast();
                    }
                    else
                    {
                        break;
                    }
                 } else if (event.Complete()==true) {

                    mConnectionEventQueue.removeLast();
                } else {
                    break;
                }

            } catch(Exception ev)
            {
                Log.v("REG_CONTROL", "Engine exception");
                // The event whose handler threw is dropped, so it is not retried forever.
                mConnectionEventQueue.removeLast();
            }
        }
        // Cleared even when the loop stopped early, so the next queued event starts a fresh drain.
        mProcessingConnectionEvent = false;

	}

    /*--------------------------------*/
/*  Process queued tunnel events */
    public void ProcessTunnelEventQueue()
    {

        // Same drain rules as ProcessConnectionEventQueue: oldest event first, and an event that
        // neither asks for processing nor reports Complete stops the loop and stays queued.
        mProcessingTunnelEvent = true;
        while (mTunnelEventQueue.isEmpty() == false ) {

            try {
                TunnelStateEvent event = mTunnelEventQueue.getLast();
                if (event.ProcessTask() == true)
                {
                    ProcessTunnelEvent(event);
                    if(event.ProcessTask() == true)
                    {
                        mTunnelEventQueue.removeLast();
                    }
                    else
                    {
                        break;
                    }
                } else if (event.Complete()==true) {

                    mTunnelEventQueue.removeLast();
                } else {
                    break;
                }

            } catch(Exception ev)
            {
                Log.v("REG_CONTROL", "Engine exception");
                // The event whose handler threw is dropped, so it is not retried forever.
                mTunnelEventQueue.removeLast();
            }
        }
        mProcessingTunnelEvent = false;

    }

	/*--------------------------------*/
	/*  Process events occurring in RSM */
	public void ProcessEventQueue()
	{

		// Same drain rules as ProcessConnectionEventQueue, for registration events passed to
		// ProcessEvent.
		mProcessingEvent = true;
		while (mEventQueue.isEmpty() == false ) {

			try {
				RegMachineEvent event = mEventQueue.getLast();


				if (event.ProcessTask() == true)
				{
					ProcessEvent(event);
                    if(event.ProcessTask() == true)
                    {
                        mEventQueue.removeLast();
                    }
                    else
                    {
                        break;
                    }
                 } else if (event.Complete()==true) {

                    mEventQueue.removeLast();
                } else {
                    break;
                }

            } catch(Exception ev)
            {
                Log.v("REG_CONTROL", "Engine exception");
                // The event whose handler threw is dropped, so it is not retried forever.
                mEventQueue.removeLast();
            }
        }
        mProcessingEvent = false;

	}



/*--------------------------------*/
/*  Set up the initial connection state */

	public void initConnectionStateMachine()
	{
		// Called lazily by ProcessConnectionEvent; calling it again restarts the machine at idle
		// without running OnEnter.
		currentConnectionState = new ConnectionState.StateConnectionIdle();
	}

/*--------------------------------*/
/*  Set up the initial registration state */

	public void initProfileMaps(ArrayList<Profile> localProfileList)
	{
        // Display entry 0 is not a profile; it holds the overall state, set here to network
        // unavailable. Each listed profile then gets a null machine, so its next event creates
        // StateInit, and a not-registered display state. Entries for profiles outside the list are
        // left in place.
        AccountInfo itemDefault = new AccountInfo();
        itemDefault.state = RegistrationDisplayState.NETWORK_UNAVAILABLE;
        SharedSettings.Instance().DisplayState().put(0, itemDefault);

        for (Profile p : localProfileList) {
            Log.v(CONTROL_TAG, "Init state machine profile "+p.ProfileId);


			stateMachineList.put(p.ProfileId, null);

			AccountInfo item = new AccountInfo();
            item.state = RegistrationDisplayState.NOT_REGISTERED;
            SharedSettings.Instance().DisplayState().put(p.ProfileId, item);
        }

	}

    /*--------------------------------*/
/*  Set up the initial tunnel registration state */

    public void initTunnelProfileMaps(ArrayList<Profile> localProfileList)
    {
        // Same as initProfileMaps for the tunnel machine map; both write the same display entries,
        // so whichever runs last sets the display state.
        AccountInfo itemDefault = new AccountInfo();
        itemDefault.state = RegistrationDisplayState.NETWORK_UNAVAILABLE;
        SharedSettings.Instance().DisplayState().put(0, itemDefault);

        for (Profile p : localProfileList) {
            Log.v(CONTROL_TAG, "Init state machine profile "+p.ProfileId);

            tunnelStateMachineList.put(p.ProfileId, null);

            AccountInfo item = new AccountInfo();
            item.state = RegistrationDisplayState.NOT_REGISTERED;
            SharedSettings.Instance().DisplayState().put(p.ProfileId, item);
        }

    }

	public boolean StackShutdown()
	{
		return mShutDown;
	}

    /**
     * Any existing tunnel machine for this profile is replaced with null, so it restarts in the
     * init state on its next event, and its display state is reset to not registered.
     */
    public void AddProfileToTMList(int profileId)
    {
        Log.v(CONTROL_TAG, "Adding new profile to state machine list p=" + profileId);
        tunnelStateMachineList.put(profileId, null);

        AccountInfo itemDefault = new AccountInfo();
        itemDefault.state = RegistrationDisplayState.NOT_REGISTERED;
        SharedSettings.Instance().DisplayState().put(profileId, itemDefault);
    }

    /**
     * Same as AddProfileToTMList for the registration machine map.
     */
    public void AddProfileToSMList(int profileId)
    {
	    Log.v(CONTROL_TAG, "Adding new profile to state machine list p=" + profileId);
        stateMachineList.put(profileId, null);

        AccountInfo itemDefault = new AccountInfo();
        itemDefault.state = RegistrationDisplayState.NOT_REGISTERED;
        SharedSettings.Instance().DisplayState().put(profileId, itemDefault);
    }

    /**
     * Later registration events for this profile are ignored by ProcessEvent, which only handles
     * keys present in the map; the tunnel map and display entry are left as they are.
     */
    public void RemoveProfileFromSMList(int profileId)
    {
	    stateMachineList.remove(profileId);
    }

    public void UpdateProfileChanged(int profileId)
    {
	    Log.v(CONTROL_TAG, "Profile changed send reregister message p=" + profileId);
	    mService.SendProfileChangedMessage(profileId);
    }

    public BackgroundEngine Service()
	{
		return mService;
	}

/*--------------------------------*/
/*  Send a text message to a SIP uri */


	public long SendSimpleMessage(String remoteUri, int profileId, String message)
	{
        Profile activeProfile = SharedSettings.Instance().GetProfile(profileId);

        if(remoteUri.contains("@") == true)
        {
            // check to make sure remoteUri starts with sip:
            if (remoteUri.substring(0,4).equalsIgnoreCase("sip:") == false) {

                if (activeProfile.Transport.equals("TLS")) {
                }
                remoteUri = "sip:" + remoteUri;
            }
        }
        else {
            // prefix with sip: and append the profile domain
            if (activeProfile.Transport.equals("TLS")) {
            }
            remoteUri = "sip:" + remoteUri;
            remoteUri = remoteUri + "@";

            remoteUri = remoteUri + activeProfile.Domain;
        }
        return SendSMSMessage(remoteUri, profileId, message, useragent_);
	}

    /**
     * False when the profile is missing or the lookup throws.
     */
    public boolean UsingTunneling(int profileId)
    {
        try {
            Profile activeProfile = SharedSettings.Instance().GetProfile(profileId);
            if (activeProfile != null) {
                if (activeProfile.EnableTunnel) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        catch(Exception ev)
        {

        }
        return false;
    }

    /**
     * Reads the profile's AccountEnabled flag, not IncomingCalls; false when the profile is
     * missing or the lookup throws.
     */
    public boolean EnabledIncomingCalls(int profileId)
    {
        try {
            Profile activeProfile = SharedSettings.Instance().GetProfile(profileId);
            if (activeProfile != null) {
                if (activeProfile.AccountEnabled) {
                    return true;
                } else {
                    return false;
                }
            }
        }
        catch(Exception ev)
        {

        }
        return false;
    }


	/**
	 * OnEvent returns the next state or null, and each new state's OnEnter may return yet another,
	 * so a chain such as idle to A to B is walked in one call until OnEnter returns null. A null
	 * from OnEvent leaves the current state unchanged.
	 */
	public void ProcessConnectionEvent(SessionTalkEvent event)
	{
		Log.v(CONTROL_TAG, "ProcessConnectionEvent");

		if(currentConnectionState == null)
		{
			initConnectionStateMachine();
		}

		ConnectionState.Base nextState = currentConnectionState.OnEvent(this, event);
		while(nextState != null)
		{
			currentConnectionState = nextState;
			nextState = currentConnectionState.OnEnter(this);
		}
	}

    public void ProcessTunnelEvent(TunnelStateEvent event)
    {
        Log.v(CONTROL_TAG, "ProcessTunnelEvent");
        int profileId = event.ProfileId();
        boolean found = false;
        int key = -1;

        // The loop only tests whether profileId is a key, as containsKey would; when it is absent,
        // found stays false and the leftover key is not used.
        for(Iterator it = tunnelStateMachineList.keySet().iterator(); it.hasNext() && found == false;) {
            key = (int) it.next();
            if(key == profileId) {
                found = true;
            }
        }
        if(found == true) {
            
            // A profile registered with a null entry gets its machine here, on its first event.
            if(tunnelStateMachineList.get(key) == null)
            {
                tunnelStateMachineList.put(key, new TunnelStateMachine.StateTunnelInit());
            }

            // The state stored after each OnEnter is the one the next event for this profile
            // starts from.
            TunnelStateMachine.Base nextState = tunnelStateMachineList.get(key).OnEvent(this, key, event);
            while(nextState != null)
            {
                tunnelStateMachineList.put(key, nextState);
                nextState = tunnelStateMachineList.get(key).OnEnter(this, key);
            }
        }
    }

/*--------------------------------*/
/*  Run a registration event through the profile's state machine */


	public void ProcessEvent(RegMachineEvent event)
	{
		// Same walk as ProcessTunnelEvent over the registration map: unknown profiles are ignored,
		// a null entry becomes StateInit, and transitions chain through OnEnter until it returns
		// null.
		Log.v(CONTROL_TAG, "ProcessEvent");
		int profileId = event.ProfileId();
        boolean found = false;
        int key = -1;

        for(Iterator it = stateMachineList.keySet().iterator(); it.hasNext() && found == false;) {
            key = (int) it.next();
            if(key == profileId) {
                found = true;
            }
        }
        if(found == true) {
			
			if(stateMachineList.get(key) == null)
			{
				stateMachineList.put(key, new RSM.StateInit());
			}

			RSM.Base nextState = stateMachineList.get(key).OnEvent(this, key, event);
			while(nextState != null)
            {
                stateMachineList.put(key, nextState);
                nextState = stateMachineList.get(key).OnEnter(this, key);
			}
		}
	}


/*--------------------------------*/
/*  Register the profile if it is enabled and not blocked by a push call */


	public boolean DetermineRegistration(int profileId)
	{
		// Returns true when registration was attempted, even if Register then failed; that failure
		// is reported as a REGISTER_ERROR event instead. Returns false when the profile is
		// missing, disabled, not taking incoming calls, blocked by a push call, or when the cloud
		// config is unlicensed.
		boolean incomingEnable = false;
		boolean enabled = false;
		boolean blockPush = false;
		boolean blocked = false;
		SharedSettings spref = SharedSettings.Instance();
		for (Profile p : spref.SipAccounts()) {
			if(p.ProfileId == profileId)
			{
				if(spref.PushCallsList().containsKey(p.ProfileId))
				{
					blocked = spref.PushCallsList().get(p.ProfileId);
				}

				// Blocking needs both the profile's blockregpushcall flag and a true entry for it
				// in PushCallsList; a missing entry counts as not blocked.
				if(p.blockregpushcall && blocked)
				{
					blockPush = true;
				}
				incomingEnable = p.IncomingCalls;
				enabled = p.AccountEnabled;
			}
		}

		if(incomingEnable && enabled && (blockPush == false))
		{
            // In this case the user sees a centred toast and nothing is registered.
            if(spref.GetConfig().sessioncloud && !spref.UserPrefs().licensed)
            {
                String message = SessionTalkApp.getContext().getString(R.string.unlicensed_whitelabel);
                Toast toast = Toast.makeText(SessionTalkApp.getContext(), message, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            }

			Log.v(CONTROL_TAG, "registering profile "+profileId);
			if(!Register(profileId)) {
				Events.Registration info = new Events.Registration(profileId, RegistrationDisplayState.REGISTER_ERROR);
				mService.SendRegistrationEvent(info);
			}
			return true;
		}
		else
		{
			return false;
		}

	}

    /**
     * Adds pushId to the push list of the matching profile; nothing happens when no profile has
     * this id.
     */
    public void SetPushProfile(int profileId, int pushId)
    {
        for (Profile p : SharedSettings.Instance().SipAccounts()) {
            if(p.ProfileId == profileId)
            {
                p.PushProfileIdList.add(pushId);
            }
        }
    }


    public void RemoveSIPProfile(int profileId) {

		if (useragent_ != 0) {
				RemoveProfile(profileId, useragent_);
			}

	}

	public void ReloadDNS()
	{
		if (useragent_ != 0) {
			reloadDnsServersNative(useragent_);
		}
	}
	/**
	 * The conversation manager and the user agent are each created only while their handle is 0,
	 * so a repeat call reuses them but still sends the current network settings to native code
	 * first. The state follows the handle: CREATED when one exists, which also moves a RUNNING
	 * stack back to CREATED, and SHUTDOWN when CreateUserAgent returned 0.
	 */
	public boolean CreateUserAgent()
	{
        Config con = SharedSettings.Instance().GetConfig();
        String userAgent = SessionTalkApp.getContext().getString(R.string.brand_useragent);

        if(con.sessioncloud)
        {
            userAgent = con.accountName;
        }
        UpdateNetwork(mCallControl, userAgent, mDns1, mDns2);

        if(conversationManager_ == 0)
        {
            conversationManager_ = CreateConversationManager();
            // The call control gets the same handle so both work on one conversation manager.
            mCallControl.SetConversationManager(conversationManager_);
        }
        if(useragent_ == 0) {
            useragent_ = CreateUserAgent(conversationManager_);
        }
		if(useragent_ == 0)
		{
			mSipStackState = SipStackState.SIP_STACK_SHUTDOWN;
			return false;
		}
		else
		{
			mSipStackState = SipStackState.SIP_STACK_CREATED;
            return true;
		}
	}

	/**
	 * Does nothing unless both handles are set; afterwards both are 0, so CreateUserAgent builds
	 * new ones, and the call control is given 0. The stack state is not changed here;
	 * SyncDestroyUserAgent sets it.
	 */
	public void DestroyUserAgent()
	{
		if(useragent_ != 0 && conversationManager_ != 0) {
            DestroyUserAgent(conversationManager_, useragent_);
            conversationManager_ = 0;
            useragent_ = 0;
            mCallControl.SetConversationManager(0);
        }
	}

	public void SetDefaultProfile(int profileId)
	{
        if(useragent_ != 0) {
            SetOutgoingProfile(profileId, useragent_);
        }
	}

    public void CheckTunnelRegistered(final int profileId) {

        SharedSettings spref = SharedSettings.Instance();
        spref.UserPrefs();
        String pushServer;
        Config conf = spref.GetConfig();
        // The push server URL is https plus the private push IP when private push is on and the IP
        // is non-empty; otherwise it is PushServer with http for one fixed value and https for any
        // other. The push methods below repeat this choice.
        if(conf.privatePush && !conf.pushserverIP.equals(""))
        {
            pushServer = "https://" + conf.pushserverIP;
        }
        else
        {
            if(SessionTalkActivity.PushServer().equals("192.168.1.74:1337")) {
                pushServer = "http://" + SessionTalkActivity.PushServer();
            }
            else
            {
                pushServer = "https://" + SessionTalkActivity.PushServer();
            }
        }
            CheckProfileData checkData = new CheckProfileData(profileId, pushServer, mService);

            // The check runs on the thread pool, so this method returns before the server answers.
            new CheckProfileExists().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkData);


    }

	/*--------------------------------*/
/*  Add the profile to the native stack, routing it through the tunnel if enabled */


	public boolean PrepProfile(int profileId)
	{
        try {

            SharedSettings spref = SharedSettings.Instance();
            Profile pit = spref.GetProfile(profileId);

            // Tunnel profiles are rewritten in place to go out through outbound transport TUNNEL
            // at port 6000, on the private push IP when one is set, else on PushPortServer; a host
            // h becomes h:6000.
            if(pit.EnableTunnel) {
                pit.OutboundEnabled = true;
                pit.OutboundTransport = "TUNNEL";
                Config conf = spref.GetConfig();
                if(conf.privatePush && !conf.pushserverIP.equals(""))
                {
                    pit.OutboundDomain = conf.pushserverIP+":6000";
                }
                else {
                    pit.OutboundDomain = SessionTalkActivity.PushPortServer() + ":6000";
                }
            }

            boolean onNetwork = false;
            // The second argument is 1 on mobile data and 0 otherwise. Any exception, including a
            // missing profile, returns false.
            if (mService.NetworkMonitor().connectedOn3G()) {
				onNetwork = AddProfile(pit, 1, useragent_);
            }
            else {
				onNetwork = AddProfile(pit, 0, useragent_);
            }

            return onNetwork;
        }
        catch(Exception ev)
        {
            Log.v(CONTROL_TAG, "Exception prep profile ");
            return false;
        }
	}

	/**
	 * Returns false without a user agent. Every profile is added to native code first; the first
	 * that fails stops the method with a toast naming the account, so later profiles are not added
	 * and the stack is not started. Any exception also returns false.
	 */
	public boolean StartConnection()
	{
		boolean connected = false;

        try{


            Log.v(CONTROL_TAG, "StartConnection checking flags conn started ="+mSipStackState);
			if(useragent_ == 0)
			{
				return false;
			}

            SharedSettings spref = SharedSettings.Instance();
            UserPrefsSettings pmap = spref.UserPrefs();
            for (Profile p : spref.SipAccounts()) {
                // A missing instance id gets a random hex one kept on the profile, so later starts
                // reuse it; nextInt(999999999) gives 0 to 999999998, so 255 becomes ff and the
                // longest result is 8 hex digits.
                if(p.RInstance==null || p.RInstance.equals(""))
                {
                    SecureRandom secRand = new SecureRandom();
                    String hex = Integer.toHexString(secRand.nextInt(999999999));
                    p.RInstance = hex;
                }
				String accountName = p.AccountName;
				if (PrepProfile(p.ProfileId) == false) {
					String networkError = SessionTalkApp.getContext().getString(R.string.accountname_preference) + ": " + accountName + "\r\n" + SessionTalkApp.getContext().getString(R.string.sip_account_error);
					Toast toast = Toast.makeText(SessionTalkApp.getContext(), networkError, Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					return false;
				}
            }

			// The connection starts only from CREATED; in any other state connected stays false.
			if(mSipStackState == SipStackState.SIP_STACK_CREATED) {
				Log.v(CONTROL_TAG, " starting the the connection ");

				// The log path is the appdata folder under external storage plus the package name
				// and .log.
				String loggingDir = getLogStorageDir("appdata").getAbsolutePath() + "/" + SessionTalkApp.getContext().getPackageName() + ".log";

				connected = StartSIPConnection(mCallControl, pmap, useragent_, loggingDir);
                mCallControl.InitLowLevel(conversationManager_);
                // RUNNING is set whatever StartSIPConnection returned; its boolean only reaches
                // the caller.
                mSipStackState = SipStackState.SIP_STACK_RUNNING;
			}
			else
			{
				Log.v(CONTROL_TAG, "Not starting as SIP stack already started ");
			}
        }
        catch(Exception ev)
        {
            return false;
        }
		return connected;
	}

    /**
     * mkdirs also returns false when the folder already exists, so the message is logged then too;
     * the File is returned in every case.
     */
    public File getLogStorageDir(String albumName) {
        File file = new File(Environment.getExternalStorageDirectory(), albumName);
        if (!file.mkdirs()) {
            co.jalrizo.corelib.Log.e("", "Directory not created");
        }
        return file;
    }
	public void StartResipTimerFromNative()
	{
        // The flag keeps a single timer. Starting the timer marks the stack as running, stopping
        // it marks the stack as shut down.
        if(mTimerRunning == false) {
            Log.v(CONTROL_TAG, "start resip timer ");
            ResipTimerStart();
            mTimerRunning = true;
            mShutDown = false;
        }
	}

	public void StopResipTimerFromNative()
	{
        if(mTimerRunning == true)
        {
            Log.v(CONTROL_TAG, "connection stopped so stop resip timer ");
            ResipTimerStop();
            mTimerRunning = false;
            mShutDown = true;
        }
	}

	/**
	 * Uses the first profile with this id. Returns false when no profile matches or there is no
	 * user agent, else the native result; the 1 or 0 argument marks mobile data as in PrepProfile.
	 */
	public boolean Register(int profileId)
	{
        for (Profile p : SharedSettings.Instance().SipAccounts()) {
            if(p.ProfileId == profileId)
            {
                Log.v(CONTROL_TAG, " Register called "+p.ProfileId);
				boolean onNetwork = false;
				if(useragent_ == 0)
				{
					return false;
				}
               if (mService.NetworkMonitor().connectedOn3G())
               {
				onNetwork = RegisterProfile(p, 1, useragent_);
               }
               else
               {
				onNetwork = RegisterProfile(p, 0, useragent_);
               }
               return onNetwork;
           }
       }
        return false;
	}

	public void Unregister(int profileId)
	{
        Log.v(CONTROL_TAG, " Unregister called "+profileId);
        if(useragent_ != 0) {
            UnregisterProfile(profileId, useragent_);
        }

	}

	/**
	 * terminate is true only for an existing profile with PushSingleRegister while incoming calls
	 * are in Push mode; native code receives the flag with the unregister.
	 */
	public void AppTerminateRegister(int profileId)
	{
		Log.v(CONTROL_TAG, " AppTerminateRegister called "+profileId);
		SharedSettings spref = SharedSettings.Instance();
		Profile p = spref.GetProfile(profileId);
		boolean terminate = false;
		if(p!=null && p.PushSingleRegister && spref.UserPrefs().incomingCallsMode.equals("Push")) {
			terminate = true;
		}
		if(useragent_ != 0) {
            UnregisterTerminateProfile(profileId, useragent_, terminate);
        }
	}

    /**
     * Fires once, 1 s later, sending a TargetRefreshEvent for this call through the service's call
     * event path.
     */
    public void StartTargetRefreshTimer(final int callId)
    {
        mHandler.postDelayed(new Runnable() {
            public void run() {
                Log.v(CONTROL_TAG, "Target refresh timer timed out");
                Events.TargetRefreshEvent info = new Events.TargetRefreshEvent(callId);
                mService.SendCallEvent(info);
            }
        }, 1000);
    }

	/**
	 * After 500 ms the event is marked complete and a DummyEvent is sent to the connection queue;
	 * the dummy gives the connection loop a reason to run again, and the completed event at its
	 * tail is then removed.
	 */
	public void StartShutdownTimer(final Events.TimerEvent ev)
	{
       mHandler.postDelayed(new Runnable() {
            public void run() {
                Log.v(CONTROL_TAG, "Shutdown timer timed out");

				ev.MarkComplete(true);

				Events.DummyEvent revent = new Events.DummyEvent();
				mService.SendConnectionStateEvent(revent);
            }
        }, 500);
	}

    /**
     * After 10 s, unless the Expired flag shared by all PushExpiryEvent instances was set
     * meanwhile, every pending push-call entry is dropped and the life-cycle observer moves back
     * to push state.
     */
    public void StartPushExpiryTimer(final Events.PushExpiryEvent ev)
    {
        mHandler.postDelayed(new Runnable() {
            public void run() {
				if(Events.PushExpiryEvent.Expired == false) {
					Log.v(CONTROL_TAG, "Push Timer expired, no incoming call received");
					SharedSettings.Instance().PushCallsList().clear();
                    SessionTalkLifeCycleObserver.MovetoPushState();
				}
            }
        }, 10000);
    }

    /**
     * Registers one profile with the push server, only in Push mode and only when the profile uses
     * the tunnel; errors, including a missing profile, are swallowed.
     */
    public void SendPushInfo(int profId)
	{
        try {

            SharedSettings spref = SharedSettings.Instance();
            UserPrefsSettings pmap = spref.UserPrefs();
            String pushServer;
            Config conf = spref.GetConfig();
            if(conf.privatePush && !conf.pushserverIP.equals(""))
            {
                pushServer = "https://" + conf.pushserverIP;
            }
            else
            {
                if(SessionTalkActivity.PushServer().equals("192.168.1.74:1337")) {
                    pushServer = "http://" + SessionTalkActivity.PushServer();
                }
                else
                {
                    pushServer = "https://" + SessionTalkActivity.PushServer();
                }
            }

			Profile p = spref.GetProfile(profId);
            if (pmap.incomingCallsMode.equals("Push") && p.EnableTunnel) {
                PushData pData = new PushData(p, pushServer);
                new PushRegister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pData);
            }
        }
        catch (Exception ev)
        {
            Log.v("","");
        }
    }

	/**
	 * Starts one background registration per profile with IncomingCalls set when incoming calls
	 * are in Push mode; unlike SendPushInfo it does not look at EnableTunnel.
	 */
	public void PushRegister()
	{
        try {

            SharedSettings spref = SharedSettings.Instance();
            UserPrefsSettings pmap = spref.UserPrefs();
            String pushServer;
            Config conf = spref.GetConfig();
            if(conf.privatePush && !conf.pushserverIP.equals(""))
            {
                pushServer = "https://" + conf.pushserverIP;
            }
            else
            {
                if(SessionTalkActivity.PushServer().equals("192.168.1.74:1337")) {
				pushServer = "http://" +SessionTalkActivity.PushServer();
                }
                else
                {
                    pushServer = "https://" + SessionTalkActivity.PushServer();
                }
            }

        for (Profile p : spref.SipAccounts()) {

							if (pmap.incomingCallsMode.equals("Push") && p.IncomingCalls) {
                PushData pData = new PushData(p, pushServer);
                new PushRegister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pData);
            }
        }
        }
        catch (Exception ev)
        {
            Log.v("","");
        }
	}

    /**
     * Starts one background delete for the profile id; the profile itself is not read, so the id
     * may already be gone locally.
     */
    public void DeletePushProfile(int profId)
    {
            SharedSettings spref = SharedSettings.Instance();
            spref.UserPrefs();
            String pushServer;

            ArrayList<String> uniList = new ArrayList<>();
            Config conf = spref.GetConfig();
            if(conf.privatePush && !conf.pushserverIP.equals(""))
            {
                pushServer = "https://" + conf.pushserverIP;
            }
            else
            {
                if(SessionTalkActivity.PushServer().equals("192.168.1.74:1337")) {
                    pushServer = "http://" + SessionTalkActivity.PushServer();
                }
                else
                {
                    pushServer = "https://" + SessionTalkActivity.PushServer();
                }
            }

            DeletePushData pData = new DeletePushData(profId, pushServer);
            new UnregisterProfile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pData);
    }


    /**
     * Acts only when the config uses the tunnel. A Push-mode profile with incoming calls is listed
     * unless blockregpushcall is set and PushCallsList maps it to true. Example: profiles 1 and 2
     * in Push mode, 2 blocked with a true entry, gives [1]. An empty list starts no task.
     */
    public void SyncPushProfiles()
    {
        SharedSettings spref = SharedSettings.Instance();
        UserPrefsSettings pmap = spref.UserPrefs();
		ArrayList<Integer> remList = new ArrayList<Integer>();
		Config conf = spref.GetConfig();
		if(conf.useTunnel) {
			String pushServer;
			if (conf.privatePush && !conf.pushserverIP.equals("")) {
				pushServer = "https://" + conf.pushserverIP;
			} else {
				if (SessionTalkActivity.PushServer().equals("192.168.1.74:1337")) {
					pushServer = "http://" + SessionTalkActivity.PushServer();
				} else {
					pushServer = "https://" + SessionTalkActivity.PushServer();
				}
			}

			for (Profile p : spref.SipAccounts()) {
				boolean unregcallsblock = false;

				if (pmap.incomingCallsMode.equals("Push") && p.IncomingCalls) {
					if (spref.PushCallsList().containsKey(p.ProfileId)) {
						unregcallsblock = spref.PushCallsList().get(p.ProfileId);
					}
					if (p.blockregpushcall && unregcallsblock) {
						continue;
					} else {
						remList.add(p.ProfileId);

					}
				}
			}
			if (remList.size() != 0) {
				UnregisterPushData pData = new UnregisterPushData(remList, pushServer);
				new SyncProfiles().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pData);
			}
		}
    }


	/**
	 * Same selection as SyncPushProfiles, but only when the tunnel is off, and the list goes to an
	 * unregister task instead of a sync task.
	 */
	public void PushUnregister()
	{
		SharedSettings spref = SharedSettings.Instance();
		UserPrefsSettings pmap = spref.UserPrefs();
		ArrayList<Integer> remList = new ArrayList<Integer>();
		Config conf = spref.GetConfig();
		if(conf.useTunnel == false) {
			String pushServer;
			if (conf.privatePush && !conf.pushserverIP.equals("")) {
				pushServer = "https://" + conf.pushserverIP;
			} else {
				if (SessionTalkActivity.PushServer().equals("192.168.1.74:1337")) {
					pushServer = "http://" + SessionTalkActivity.PushServer();
				} else {
					pushServer = "https://" + SessionTalkActivity.PushServer();
				}
			}

			for (Profile p : spref.SipAccounts()) {
				boolean unregcallsblock = false;

				if (pmap.incomingCallsMode.equals("Push") && p.IncomingCalls) {
					if (spref.PushCallsList().containsKey(p.ProfileId)) {
						unregcallsblock = spref.PushCallsList().get(p.ProfileId);
					}
					if (p.blockregpushcall && unregcallsblock) {
						continue;
					} else {
						remList.add(p.ProfileId);

					}
				}
			}
			if (remList.size() != 0) {
				UnregisterPushData pData = new UnregisterPushData(remList, pushServer);
				new PushUnregister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pData);
			}
		}
	}


	/**
	 * Lists every Push-mode profile with incoming calls and blockregpushcall, whatever
	 * PushCallsList holds, and unregisters them in one task; tunnel configs are skipped.
	 */
	public void PushUnregisterBlockedReg()
	{
        SharedSettings spref = SharedSettings.Instance();
        UserPrefsSettings pmap = spref.UserPrefs();
        ArrayList<Integer> remList = new ArrayList<Integer>();
		Config conf = spref.GetConfig();
		if(conf.useTunnel == false) {
			String pushServer;
			if (conf.privatePush && !conf.pushserverIP.equals("")) {
				pushServer = "https://" + conf.pushserverIP;
			} else {
				if (SessionTalkActivity.PushServer().equals("192.168.1.74:1337")) {
					pushServer = "http://" + SessionTalkActivity.PushServer();
				} else {
					pushServer = "https://" + SessionTalkActivity.PushServer();
				}
			}

			for (Profile p : spref.SipAccounts()) {

				if (pmap.incomingCallsMode.equals("Push") && p.IncomingCalls && p.blockregpushcall) {
					remList.add(p.ProfileId);
				}
			}
			if (remList.size() != 0) {
				UnregisterPushData pData = new UnregisterPushData(remList, pushServer);
				new PushUnregister().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pData);
			}
		}
	}








	/**
	 * Implemented in the engine library. Each user agent or conversation manager is passed as the
	 * long handle from its create call; RegisterProfile and AddProfile take 1 for mobile data and
	 * 0 otherwise.
	 */
	public native void RemoveProfile(int profileId, long userAgent);
	public native void EndAllNativeConnections(long userAgent);
	public native void ForceSipStackShutdown(long userAgent);
	public native boolean RegisterProfile(Profile pProfile, int wifi3g, long userAgent);
	public native void UnregisterProfile(int ProfileId, long userAgent);
	public native void UnregisterTerminateProfile(int ProfileId, long userAgent, boolean terminate);
	public native long SendSMSMessage(String remoteUri, int profileId, String message, long userAgent);
	public native void SendPushConnectNative(long userAgent, int profileId, String token, String pushServer);
	public native long CreateConversationManager();
	public native long CreateUserAgent(long conversationManager);
	public native void DestroyUserAgent(long conversationManager, long userAgent);
	public native void SetOutgoingProfile(int ProfileId, long userAgent);
	public native boolean StartSIPConnection(CallControl callControl, UserPrefsSettings userPref, long userAgent, String logDir);
	public native void ProcessSIPStack(long userAgent);
	public native void StopSIPConnection(long userAgent);
	public native boolean UpdateNetwork(CallControl  info,String userAgent, String dns1, String dns2);
    public native boolean AddProfile(Profile pMap, int wifi3g, long userAgent);
    public native void NativeSetVerifyTls(boolean verifyTls);
	public native void reloadDnsServersNative(long userAgent);

	String PreviousIP()
	{
		return mPreviousIP;
	}

	/**
	 * Example: after SetIPAddress(a) and then SetIPAddress(b), GetIPAddress returns b and
	 * PreviousIP returns a.
	 */
	void SetIPAddress(String ipAddress)
	{
		mPreviousIP = mCurrentIP;
		mCurrentIP = ipAddress;

	}
	public String GetIPAddress() {return mCurrentIP;}

	public void AddShutdownObserver(Events.ShutdownEvent info)
	{
		mShutdownObservers.add(info);
	}

	/**
	 * Each observer is called and then removed through the iterator, so the list ends empty and an
	 * observer is notified once per AddShutdownObserver.
	 */
	public void NotifyShutdownObservers()
	{
        for (Iterator<Events.ShutdownEvent> it = mShutdownObservers.iterator() ;it.hasNext(); ) {
            Events.ShutdownEvent observer = it.next();
			observer.ShutdownCompleted(this);
            it.remove();
        }
	}

	/**
	 * Calls the native stop only when RUNNING; the stack state itself is not changed here.
	 */
	public void StopConnection()
	{
        Log.v(CONTROL_TAG, " Stop connection called ");
        if(useragent_ != 0) {
            if (mSipStackState == SipStackState.SIP_STACK_RUNNING) {
                Log.v(CONTROL_TAG, " actually stopping the connection ");
				StopSIPConnection(useragent_);
            }
        }
	}

	public void ProcessSIP()
	{
        if(useragent_ != 0) {
            ProcessSIPStack(useragent_);
        }
	}

	public void UpdateNotificationView(HashMap<String, Integer> info, int accountId)
	{
	}


	/**
	 * Both voicemail strings are trimmed before they reach the notification; the account name
	 * comes from the profile with this id.
	 */
	public void IncomingNotify(String vmc_, String vme_, String vmn_, int id) {

        Profile pInfo = SharedSettings.Instance().GetProfile(id);
        mService.UpdateVoicemailNotif(vmc_.trim(), vme_.trim(), pInfo.AccountName);

	}


    /**
     * Acts only when at least one call is displayed. For a push call a push connect message goes
     * out first, then the 1 s refresh timer starts; any exception, such as a missing display
     * entry, is ignored.
     */
    public void SendTargetRefresh()
    {
        try {

            if(mService.callLevelControl().CallDisplayList().size() > 0) {
                int currentCallId = mService.callLevelControl().GetCurrentCallId();
                CallDisplayInfo origData = mService.callLevelControl().CallDisplayList().get(currentCallId);
                if (origData.pushCall) {
                    SendPushConnectMessage(origData.pushOrigProfId, origData.callIdTag);
                }
                StartTargetRefreshTimer(currentCallId);
            }
        }
        catch(Exception ev)
        {
        }
    }

	public void SendPushConnectMessage(int profileId,String callTag)
	{
		Config conf = SharedSettings.Instance().GetConfig();
        String pushServer;
		// Unlike the other push methods, this server value has no scheme: the private push IP when
		// set, else PushPortServer.
		if(conf.privatePush && !conf.pushserverIP.equals(""))
		{
            pushServer = conf.pushserverIP;
		}
		else
		{
            pushServer = SessionTalkActivity.PushPortServer();
		}

        if(useragent_ != 0) {
			SendPushConnectNative(useragent_, profileId, callTag,pushServer);
        }
	}


	/**
	 * Finds a one-to-one conversation for the sender, appends the message and counts it as new;
	 * when none matches, a new conversation is created with the contact details found.
	 * Conversations with more than one participant are never matched, and any exception drops the
	 * message silently.
	 */
	public void IncomingTextMessage(int profId, TextMessageInfo data)
	{
		try {

			CallDetail callDetail = new CallDetail();
			// Name, label and id are copied when the lookup matches; contactId must parse as an
			// int, otherwise the outer catch ends the method.
			ContactData contact = LookupContact.MatchPhoneNumber(data.mRemoteUser, data.mRemoteAor);
			if (contact != null) {
				callDetail.name = contact.name;
				callDetail.phonetype = contact.contactLabel;
				callDetail.contactId = Integer.parseInt(contact.contactId);
			}
			callDetail.number = data.mRemoteUser;

			SharedSettings spref = SharedSettings.Instance();
			boolean senderPresent = false;
			int counter = 0;
			int indexFound = 0;

			for (MessageSummary messageSummary : spref.MessageSummaryList()) {
				if (messageSummary.callDetailList.size() == 1) {
					for (CallDetail participant : messageSummary.callDetailList) {
						String remoteNumber = data.mRemoteUser;
						String cnsNumber = participant.number;
						try {
							// Separators are stripped only from a stored number without letters;
							// the incoming number is used as received.
							if (!new MakeCall().containsAlpha(cnsNumber)) {
								cnsNumber = PhoneNumberUtils.stripSeparators(cnsNumber);
							}
						}
						catch (Exception e)
						{

						}
						// compare only the last 7 digits of both numbers
						if(cnsNumber.length()>=8)
						{
							// Example: 15551234567 and 5551234567 both reduce to 1234567 and
							// match, while a number of 7 or fewer characters is compared whole.
							cnsNumber = cnsNumber.substring(cnsNumber.length() - 7, cnsNumber.length());
						}
						if(remoteNumber.length()>=8)
						{
							remoteNumber = remoteNumber.substring(remoteNumber.length() - 7, remoteNumber.length());
						}
						if (cnsNumber.equals(remoteNumber)) {
							senderPresent = true;

							TextMessage tmessage = new TextMessage();
							tmessage.senderId = data.mRemoteUser;
							tmessage.date = new Date();
							tmessage.incoming = true;
							tmessage.messageText = data.mText;
							messageSummary.newMsgCnt++;
							messageSummary.messageList.add(tmessage);
							mService.UpdateIncomingTextNotif(data.mRemoteUser);
							break;
						}
					}
				}
				if (senderPresent) {
					indexFound = counter;
					break;
				}

				++counter;
			}

			if (senderPresent == true) {
				// move the updated conversation to the end of the list
				MessageSummary summary = spref.MessageSummaryList().get(indexFound);
				// Removing and re-adding by index moves the conversation to the end of the list.
				spref.MessageSummaryList().remove(indexFound);
				spref.MessageSummaryList().add(summary);
				if(mService.MessageListHandler()!=null) {
					mService.MessageListHandler().ReloadList();
				}
				if (mService.MessageHandler() != null) {
					mService.MessageHandler().ReloadMessageDetail();
				}
			}

			if (senderPresent == false) {
				// create a new message summary
				MessageSummary summary = new MessageSummary();
				summary.callDetailList = new ArrayList<CallDetail>();
				summary.messageList = new ArrayList<TextMessage>();

				TextMessage tmessage = new TextMessage();
				tmessage.senderId = data.mRemoteUser;
				tmessage.date = new Date();
				tmessage.messageText = data.mText;
				tmessage.incoming = true;
				summary.newMsgCnt++;
				summary.messageList.add(tmessage);
				summary.callDetailList.add(callDetail);
				spref.MessageSummaryList().add(summary);
				mService.UpdateIncomingTextNotif(data.mRemoteUser);

				if (mService.MessageListHandler() != null) {
					mService.MessageListHandler().ReloadList();
				}
				if (mService.MessageHandler() != null) {
					mService.MessageHandler().ReloadMessageDetail();
				}
			}
		}
		catch (Exception e)
		{

		}
	}


	/**
	 * The handle is compared with the int value of each stored Long id, so only the low 32 bits of
	 * an id take part. Every message carrying the handle gets a handle-to-false map appended to
	 * messageErrors and its detail view reloaded.
	 */
	public void MessageSuccess(int handle, int statusCode)
	{
		// Only a repeat of the immediately previous handle is ignored; a handle seen earlier but
		// not last is processed again.
		if(mSuccessHandle == handle)
		{
			return;
		}

		mSuccessHandle = handle;
		SharedSettings spref = SharedSettings.Instance();
		// mark the sent message as delivered
		for (MessageSummary messageSummary : spref.MessageSummaryList()) {
			for (TextMessage tmessage : messageSummary.messageList) {
				for(Long idhandle: tmessage.messageIds) {

					if (idhandle.intValue() == handle) {
						HashMap<Long, Boolean> tempErrors = new HashMap<Long, Boolean>();
						tempErrors.put(new Long(handle), false);
						tmessage.messageErrors.add(tempErrors);
						if (mService.MessageHandler() != null) {
							mService.MessageHandler().ReloadMessages(tmessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Same search as MessageSuccess; a matching message gets a handle-to-true entry in
	 * messageErrors plus a handle-to-statusCode entry in messageCodes.
	 */
	public void MessageFailure(int handle, int statusCode)
	{
		if(mFailHandle == handle)
		{
			return;
		}

		mFailHandle = handle;
        SharedSettings spref = SharedSettings.Instance();
        // mark the sent message as failed with its status code
		for (MessageSummary messageSummary : spref.MessageSummaryList()) {
			for(TextMessage tmessage : messageSummary.messageList) {
				for(Long idhandle: tmessage.messageIds) {

					if (idhandle.intValue() == handle) {
                        HashMap<Long, Boolean> tempErrors = new HashMap<Long, Boolean>();
                        tempErrors.put(new Long(handle), true);
                        tmessage.messageErrors.add(tempErrors);
						HashMap<Long, Integer> failureCode = new HashMap<Long, Integer>();
						failureCode.put(new Long(handle), statusCode);
						tmessage.messageCodes.add(failureCode);

						if (mService.MessageHandler() != null) {
							mService.MessageHandler().ReloadMessages(tmessage);
						}
					}
				}
			}
		}
	}

	/**
	 * Each native result callback wraps its outcome in a Registration event for the registration
	 * queue; only the failure callback passes errorCode on, and the retry callback also sets the
	 * display state to REGISTERING directly.
	 */
	public void RegisterSuccessCallback(int profile, int errorCode)
	{
        Events.Registration info = new Events.Registration(profile, RegistrationDisplayState.REGISTERED);
        mService.SendRegistrationEvent(info);
	}


	public void ReRegisterCallback(int profile, int errorCode)
	{
        Events.Registration info = new Events.Registration(profile, RegistrationDisplayState.REREGISTER);
        mService.SendRegistrationEvent(info);
	}

	public void RegisterRetryCallback(int profile, int errorCode)
	{
		SharedSettings spref = SharedSettings.Instance();
		AccountInfo item = spref.DisplayState().get(profile);
		item.state = RegistrationDisplayState.REGISTERING;
		Events.Registration info = new Events.Registration(profile, RegistrationDisplayState.REGISTERING);
        mService.SendRegistrationEvent(info);
	}

	public void RegisterFailureCallback(int profile, int errorCode)
	{
		Events.Registration info = new Events.Registration(profile, RegistrationDisplayState.REGISTER_ERROR, errorCode);
        mService.SendRegistrationEvent(info);
	}

    public void RegisterRemoveCallback(int profile, int errorCode)
    {
        Events.Registration info = new Events.Registration(profile, RegistrationDisplayState.NOT_REGISTERED);
        mService.SendRegistrationEvent(info);
    }

	/**
	 * Updates each non-null registration view with the error code, refreshes the accounts picker
	 * when one is attached, and refreshes the notification in every case.
	 */
	public void InformObserverOfStatus(RegistrationDisplayState ras, int profileId, int errorCode)
	{
        Log.v("REG_CONTROL", "InformObserverOfStatus State = "+ ras + "Profile = "+profileId +"Code = "+errorCode);

        if (mService.RegStateHandlers() != null) {
			for (RegInterface mRegView : mService.RegStateHandlers()) {
                if(mRegView != null)
                    mRegView.SyncUpdateRegState(ras, profileId, errorCode);
            }
        }

        if(mService.AccountsHandler()!=null) {
            Log.v("REG_CONTROL", "Update Accounts picker  state"+ ras + "Err ="+errorCode);
            mService.AccountsHandler().UpdateAccountsPicker();

        }
        else
        {
            Log.v("REG_CONTROL", "AccountsHandler = NULL !!!!!!!!!!!!!!");
        }
		mService.UpdateNotification();
	}

	/**
	 * Same as the overload above, without an error code.
	 */
	public void InformObserverOfStatus(RegistrationDisplayState ras, int profileId)
	{
        Log.v("REG_CONTROL", "InformObserverOfStatus State = "+ ras + "Profile = "+profileId);
		if(mService.RegStateHandlers() !=null) {
			for (RegInterface mRegView : mService.RegStateHandlers()) {
                if(mRegView != null)
				    mRegView.SyncUpdateRegState(ras, profileId);
			}
		}

        if(mService.AccountsHandler()!=null) {
            Log.v("REG_CONTROL", "Update Accounts picker  state = "+ ras );
            mService.AccountsHandler().UpdateAccountsPicker();
        }
        else
        {
            Log.v("REG_CONTROL", "AccountsHandler = NULL !!!!!!!!!!!!!!");
        }

		mService.UpdateNotification();
	}



	/**
	 * The Runnable given to the timer only calls SendTimerMsg on the service. A new timer object
	 * is made per start, and the flag in StartResipTimerFromNative keeps just one running at a
	 * time.
	 */
	public void ResipTimerStart() {
		Log.v("REG_CONTROL", "Resip Timer start ");
		class SipRunnable implements Runnable {
			public void run() {
				mService.SendTimerMsg();
			}
		}

		mSipTimer = new ResipTimer(100, new SipRunnable());
		mSipTimer.start();
	}

	/**
	 * Stops the timer created by the last ResipTimerStart, which must have run first.
	 */
	public void ResipTimerStop() {
		Log.v("REG_CONTROL", "Resip Timer stop ");
		mSipTimer.stop();
	}



	/**
	 * Holder handed to the UnregisterProfile task: the profile id and the push server URL built by
	 * DeletePushProfile.
	 */
	public static class DeletePushData {
		int profile_;
		String url_;

		DeletePushData(int profile, String url)
		{
			profile_ = profile;
			url_ = url;
		}

		public String Url()
		{
			return url_;
		}

		public int Profile()
		{
			return profile_;
		}
	}

    /**
     * Holder handed to the SyncProfiles or PushUnregister task with the profile ids and push
     * server URL; the list is stored as given.
     */
    public static class UnregisterPushData {
        ArrayList<Integer> profiles_;
        String url_;

        UnregisterPushData(ArrayList<Integer> profiles, String url)
        {
            profiles_ = profiles;
            url_ = url;
        }

        public String Url()
        {
            return url_;
        }

        public ArrayList<Integer> SipProfiles()
        {
            return profiles_;
        }
    }

	/**
	 * Holder handed to the PushRegister task; it keeps a reference to the Profile object itself
	 * rather than its id.
	 */
	public static class PushData {
		Profile profile_;
		String url_;

		PushData(Profile profile, String url)
		{
			profile_ = profile;
			url_ = url;
		}

		public String Url()
		{	
			return url_;
		}

		public Profile SipProfile()
		{
			return profile_;
		}
	}



    /**
     * Holder handed to CheckProfileExists with the profile id, the push server URL and the engine.
     */
    public static class CheckProfileData
    {
        int profileId_;
        BackgroundEngine engine_;
        String url_;


        CheckProfileData(int profileId,  String url, BackgroundEngine engine)
        {
            profileId_ = profileId;
            url_ = url;
            engine_ = engine;
        }

        public int ProfileId()
        {
            return profileId_;
        }

        public String Url()
        {
            return url_;
        }

        public BackgroundEngine Engine()
        {
            return engine_;
        }


    }





}
