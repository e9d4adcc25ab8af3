package co.jalrizo.corelib;

import android.net.NetworkInfo;

import java.util.HashMap;

/** Classes defining the events processed by the core framework machines:
 * connection state, registration, tunnel registration and call events
 */
public class Events {
	
	/** Signals start for core machine group */
	public static class AppStart extends  ConnectionStateEvent{
		  AppStart() {
			super(EventId.APPSTART);  
		   }
		}
	
	/** Requests exit of the service ***/
	public static class AppExit extends  ConnectionStateEvent{
		  public AppExit() {
			super(EventId.EXIT);  
		   }
		}

	
	/** Dummy event */
	public static class DummyEvent extends  ConnectionStateEvent{
		  public DummyEvent() {
			super(EventId.DUMMY_EVENT_ID);  
		   }
		}
	
	/** Periodic timer event */
	public static class TimerEvent extends ConnectionStateEvent{
		public TimerEvent() {
			super(EventId.TIMER_EVENT);  
		   }
		}
	
	/** Starts registration for a profile */
	public static class RegInitEvent extends RegMachineEvent{
		RegInitEvent(int inst) 
		{
			super(EventId.REG_INIT, inst); 
		}
	}

	/** Indicates Backgrounding **/
	public static class BackgroundUnregisterEvent extends RegMachineEvent{
		BackgroundUnregisterEvent(int inst) 
		{
			super(EventId.BACKGROUND_UNREGISTER, inst); 
		}
	}
	

	/** Requests unregistration **/
	public static class Unregister extends RegMachineEvent{
		Unregister(int inst) 
		{
			super(EventId.UNREGISTER, inst); 
		}
	}

	/** Raised when the current profile changes **/
	public static class ProfileChanged extends RegMachineEvent{
		ProfileChanged(int inst) 
		{
			super(EventId.PROFILE_CHANGED, inst); 
		}
	}

	/** Initiates tunnel registration **/
	public static class StartTunnelRegEvent extends TunnelStateEvent{
		StartTunnelRegEvent(int inst) 
		{
			super(EventId.TUNNEL_REG_INIT, inst); 
		}
	}
	
	/** Retries a tunnel registration **/
	public static class TunnelRegRetryEvent extends TunnelStateEvent{
		TunnelRegRetryEvent(int inst) 
		{
			super(EventId.TUNNEL_REGISTER_RETRY, inst); 
		}
	}
	
	/** Resets a tunnel registration **/
	public static class TunnelRegReset extends TunnelStateEvent{
		TunnelRegReset(int inst) 
		{
			super(EventId.TUNNEL_REG_RESET, inst); 
		}
	}

	/** Signals the state of the registration **/
	public static class Registration extends RegMachineEvent{
		/**
		 * Set only by the constructor; the field is private with no setter, so it stays fixed
		 * after posting.
		 */
		private RegistrationDisplayState mState;
		/**
		 * The two-argument constructor leaves this at 0, so Error() returns 0 whenever no error
		 * code was given.
		 */
		private int mError;
		Registration(int inst, RegistrationDisplayState state) 
		{
			super(EventId.REGISTRATION, inst);
			mState = state;  
		}
		/**
		 * Use this form when the state carries a failure code; the other form leaves the error at
		 * 0.
		 */
		Registration(int inst, RegistrationDisplayState state, int error) 
		{
			super(EventId.REGISTRATION, inst);
			mState = state;  
			mError = error;
		}
		public RegistrationDisplayState RegDisplayState(){return mState;}
		public int Error(){return mError;}
	}
	
	/** Signals the state of the tunnel registration **/
	public static class TunnelRegistration extends TunnelStateEvent{
		private RegistrationDisplayState mState;
		/**
		 * Zero unless the three-argument constructor was used, as in Registration.
		 */
		private int mError;
		TunnelRegistration(int inst, RegistrationDisplayState state) 
		{
			super(EventId.TUNNEL_REGISTRATION, inst);
			mState = state;  
		}
		TunnelRegistration(int inst, RegistrationDisplayState state, int error) 
		{
			super(EventId.TUNNEL_REGISTRATION, inst);
			mState = state;  
			mError = error;
		}
		public RegistrationDisplayState RegDisplayState(){return mState;}
		public int Error(){return mError;}
	}

	/** Raised by the reg delay timer **/
	public static class RegDelayTimerEvent extends  ConnectionStateEvent{
		RegDelayTimerEvent() {
			super(EventId.REG_DELAY_TIMER);  
		   }

		/**
		 * Marks this timer event complete before posting, so the state machine sees it finished
		 * when the follow-on event wakes it.
		 */
		void TimerCompleted(RegistrationControl regControl)
		{
			MarkComplete(true);
			// A DummyEvent has no handling of its own; posting it only makes the connection state
			// machine run again and notice the completion.
			DummyEvent d = new DummyEvent();
			regControl.Service().SendConnectionStateEvent(d);
		}
	}
	
	/** Indicates a shutdown **/
	public static class ShutdownEvent extends  ConnectionStateEvent{
		ShutdownEvent() {
			super(EventId.SHUTDOWN_EVENT);  
		   }

		/**
		 * Same order as TimerCompleted: mark complete first, then post a DummyEvent so the machine
		 * re-runs and sees the shutdown has finished.
		 */
		void ShutdownCompleted(RegistrationControl regControl)
		{
			MarkComplete(true);
			DummyEvent d = new DummyEvent();
			regControl.Service().SendConnectionStateEvent(d);
		}
	}

	/** Call timer event */
	public static class CallTimer extends CallMachineEvent{
		CallTimer(int id) 
		{
			super(EventId.CALL_TIMER, id);
		}
	}

	/** Raised by Network handling components **/
	public static class NetworkDisconnected extends ConnectionStateEvent{
		NetworkDisconnected() 
		{
			super(EventId.NETWORK_UNAVAIL);  
		}
	}
	
	/** Raised by Network handling components **/
	public static class NetworkConnected extends ConnectionStateEvent{
		private String ipAddress;
		private boolean networkChange;
		private NetworkInfo mNetworkInfo;
		/**
		 * The ipaddress and changed values are stored as given; changed is what DidNetworkChange()
		 * reports.
		 */
		NetworkConnected(NetworkInfo networkInfo, String ipaddress, boolean changed) 
		{
			super(EventId.NETWORK_CONNECTED);
			mNetworkInfo = networkInfo;
			ipAddress = ipaddress;
			networkChange = changed;
		}
		public String IPAddress(){return ipAddress;}
		 /**
		  * True if the network changed
		  */
		public boolean DidNetworkChange(){return networkChange;}
		public NetworkInfo GetNetworkInfo(){return mNetworkInfo;}
	}

	/** Raised by telephony handling listeners **/
	public static class TelephonyEvent extends CallMachineEvent{
		private TelephonyListener.State mState;
		TelephonyEvent(int callid, TelephonyListener.State state) 
		{
			super(EventId.TELEPHONY_EVENT, callid);
			mState = state;
		}
		public TelephonyListener.State TelephonyState(){return mState;}
	}

	/** Raised by Push Handling Components**/
	public static class PushRegisterEvent extends ConnectionStateEvent{
		public PushRegisterEvent() {
			super(EventId.PUSH_REGISTER);  
		   } 
		}
	
	/** Raised by Push Handling Components**/
	public static class PushExpiryEvent extends ConnectionStateEvent{
		/**
		 * Static, so it is one flag shared by every PushExpiryEvent and the whole process, not a
		 * field of each event.
		 */
		public static boolean Expired = false;
		public PushExpiryEvent() {
			super(EventId.PUSH_EXPIRY);  
		   } 
		}
	
	/** Raised by Push Handling Components**/
	public static class PushAppStartEvent extends ConnectionStateEvent{
		String callId_;
		int profId_;
		/**
		 * Both values are stored as given; callid may be null, and nothing here checks it.
		 */
		public PushAppStartEvent(int profid, String callid) {
			super(EventId.PUSH_APPSTART);
			profId_ = profid;
			callId_ = callid;
		   } 
		int ProfId(){return profId_;}
		String CallId(){return callId_;}
		}
	
	/** Raised by Push Handling Components**/
	public static class PushConnectEvent extends ConnectionStateEvent {
		String callId_;
		int profId_;
		public PushConnectEvent(int profid, String callid) {
			super(EventId.PUSH_CONNECT); 
			profId_ = profid;
			callId_ = callid;
		   }
		int ProfId(){return profId_;}
		String CallId(){return callId_;}
	}

	
	/** Call Side Events **/
	
	/** Incoming call from a remote party
	 *  @param
	 *  remoteAor - the remote SIP URI, including tel URIs, which should
	 *              also apply to email style SIP URIs
	 *  remoteDisplayname - self explanatory
	 *  account - this is the string descriptor for a profile
	 *  callID -  call identifier
	 */
	
	public static class IncomingCallEvent extends CallMachineEvent{
		private String mAccountName;
	    private String mUserName;
		private String mRemoteDisplayName;
		private String mRemoteAor;
		private String mRemoteUser;
		private int mProfileId;
		
		IncomingCallEvent(String remoteAor, String remoteDisplayname, String account, 
				int callID, String username, int profid, String remoteUser) 
		{
			super(EventId.INCOMING_CALL, callID);
			mRemoteDisplayName = remoteDisplayname;
			mRemoteAor = remoteAor;
			mAccountName = account;
			mUserName = username;
			mRemoteUser = remoteUser;
			mProfileId = profid;
		}
		 /**
		  * Display Name of Remote Party
		  */
		public String DisplayName(){return mRemoteDisplayName;} 
		/**
		  * SIP URI of remote party
		  */
		public String RemoteAor(){return mRemoteAor;}
		 /**
		  * Account String returned
		  */
		public String AccountName(){return mAccountName;}
	     /**
		  * Profile Username String returned
		  */
		public String Username() {return mUserName;}
		 /**
		  * Profile Id of call machine
		  */
		public int ProfileId(){return mProfileId;}
		 /**
		  * Username in remote part of remote URI
		  */
		public String RemoteUsername(){return mRemoteUser;}
	}
	
	/**
	 * Dialing a number (local user)
	 * @param dest - number to dial
	 * @param  callID - self-explanatory
	 * 
	 */
	public static class OutgoingCall extends CallMachineEvent{
		String mDest;
		OutgoingCall(String dest, int callID) 
		{
			super(EventId.OUTGOING_CALL, callID);
			mDest = dest;
		}
		String Destination()
		{
			return mDest;
		}
	}


	/**
	 * Outgoing second call started from refer information
	 * @param info - refer information
	 * @param  callID - self-explanatory
	 * 
	 */
	public static class OutgoingSecondCallByReferEvent extends CallMachineEvent{
		private ReferInfo mReferInfo;
		/**
		 * Holds the same value as the callID given to the superclass; CallId() is overridden to
		 * return this copy.
		 */
		int mCallId;
		OutgoingSecondCallByReferEvent(ReferInfo info, int callID) 
		{
			super(EventId.OUTGOING_2ND_CALL_BY_REFER, callID);
			mReferInfo = info;
			mCallId = callID;
		}
		
		public ReferInfo GetReferInfo() 
		{
			return mReferInfo;
		}
		
		@Override
		public int CallId()
		{
			return mCallId;
		}
	}
	
	
/**
	 * Call referred to us by the remote party
	 */
	public static class ReferEvent extends CallMachineEvent{
		private String mAccountName;
	    private String mUserName;
		private String mRemoteDisplayName;
		private String mRemoteAor;
		private String mRemoteUser;
		
		/**
		 * Account and user name are never set by this constructor, so they stay null.
		 */
		ReferEvent(String remoteAor, String remoteUser, 
				String remoteDisplayname, int callID) 
		{
			super(EventId.REFER_CALL, callID);
			mRemoteDisplayName = remoteDisplayname;
			mRemoteAor = remoteAor;
			mRemoteUser = remoteUser; 
	 	}
		 /**
		  * Display Name of Remote Party
		  */
		public String DisplayName(){return mRemoteDisplayName;} 
		/**
		  * Username of Remote Party
		  */
		public String RemoteUsername(){return mRemoteUser;} 
		/**
		  * SIP URI of remote party
		  */
		public String RemoteAor(){return mRemoteAor;}	
	}  
/**
 * Transfer call by refer
 *  
 */
public static class TransferCall extends CallMachineEvent{
	private String mDestAddress;
	private boolean mAttended;
	/**
	 * Stored as given; its use depends on the handler, and it may matter only for attended
	 * transfers.
	 */
	private int mAlternateId;
	
	/**
	 * attended chooses consultative (true) or blind (false) transfer; destAddress is the refer
	 * target.
	 */
	TransferCall(String destAddress, int callID, boolean attended, int alternateId) 
	{
		super(EventId.TRANSFER_CALL, callID);
		mDestAddress = destAddress;
		mAttended = attended;
		mAlternateId = alternateId;
 	}
	/**
	  * Destination address of refer
	  */
	String DestinationAddress(){return mDestAddress;}
	
	int AlternateId(){return mAlternateId;}
	/**
	  * Indicator of blind /consultative transfer
	  */
	boolean AttendedTransfer(){return mAttended;}
}	


/**
 * Target refresh
 *  
 */
public static class TargetRefreshEvent extends CallMachineEvent{
	
	TargetRefreshEvent(int callID) 
	{
		super(EventId.TARGET_REFRESH, callID);
 	}
}	

/**
 * Add video to the call
 *  
 */
public static class AddVideoEvent extends CallMachineEvent{
	AddVideoEvent(int callID) 
	{
		super(EventId.ADD_VIDEO, callID);
 	}
}	

/**
 * Remove video from the call
 *  
 */
public static class RemoveVideoEvent extends CallMachineEvent{
	RemoveVideoEvent(int callID ) 
	{
		super(EventId.REMOVE_VIDEO, callID);
 	}
}

/**
 * Sets whether video is sent
 *  
 */
public static class SendVideoEvent extends CallMachineEvent{
	private boolean mSendvideo;
	SendVideoEvent(int callID, boolean sendvideo) 
	{
		super(EventId.SEND_VIDEO, callID);
		mSendvideo = sendvideo;
 	}
	public boolean SendingVideo(){return mSendvideo;}
}

/**
 * Toggle camera
 *          
 */
public static class ToggleCameraEvent extends CallMachineEvent{
	ToggleCameraEvent(int callID) 
	{
		super(EventId.TOGGLE_CAMERA, callID);
 	}
}

public static class CallStateChange extends CallMachineEvent{
	private CallDisplayState mState;
	private int mCode;
	private String mText;                // status text, from sip field
	/**
	 * Kept next to the id given to super, and returned by the CallId() override.
	 */
	private int mCallId;
	boolean mSendingvideo;
	boolean mVideoactive;
	
	
	/**
	 * code and text come from the last SIP message; videoactive and sendingvideo give the video
	 * state at the change.
	 */
	CallStateChange(CallDisplayState state, int callId, int code, String text,
			boolean videoactive, boolean sendingvideo)
	{
		super(EventId.CALL_STATE, callId);
		mState = state;
		mCallId = callId;
		mCode = code;
		mText = text;
		mVideoactive = videoactive;
		mSendingvideo = sendingvideo;
	}
	
	public boolean SendingVideo(){return mSendingvideo;}
	public boolean VideoActive(){return mVideoactive;}
	
	/** Returns Classification of state
	 */
	public CallDisplayState CallState()
	{
		return mState;
	}
	
	@Override
	public int CallId()
	{
		return mCallId;
	}
	
	/** returns sip response code associated with last sip message 
	 */
	int Code()
	{
		return mCode;
	}
	
	/** returns text string associated with last sip message
	 */
	String StatusText()
	{
		return mText;
	}
}


public static class CallStateChangeAlert extends CallMachineEvent{
	private CallDisplayState mState;
	private int mCode;
	private int mCallId;
	private String mText;                // status text, from sip field
	private String mDisplayname;         // display name
	private String mCalled;              // Called party URI
	private boolean mLocalring;
	
	/**
	 * calledparty and Displayname describe the remote side; localring is returned unchanged by
	 * LocalRing().
	 */
	CallStateChangeAlert(CallDisplayState state, int callId, int code, String text,  String calledparty,
			String Displayname, boolean localring)
	{
		super(EventId.CALL_STATE_ALERT, callId);
		mState = state;
		mCallId = callId;
		mCode = code;
		mText = text;
		mCalled = calledparty;
		mDisplayname = Displayname;
		mLocalring = localring;
	}
	
	/** Returns Classification of state
	 */
	public CallDisplayState CallState()
	{
		return mState;
	}
	
	@Override
	public int CallId()
	{
		return mCallId;
	}
	
	
	/** returns sip response code associated with last sip message 
	 */
	int Code()
	{
		return mCode;
	}
	
	/** returns text string associated with last sip message
	 */
	String StatusText()
	{
		return mText;
	}
	
	/** Display name of Remote Party
	 */
	String DisplayName()
	{
		return mDisplayname;
	}
	
	/** Called Party URI
	 */
	String CalledParty()
	{
		return mCalled;
	}
	
	/**
	 * Returns the localring flag given at construction.
	 */
	boolean LocalRing()
	{
		return mLocalring;
	}
}

public static class DTMFDigit extends CallMachineEvent{
	private int mDigit;

	
	/**
	 * digit is stored as an int, just as given, with no range check.
	 */
	DTMFDigit(int digit, int callID) 
	{
		super(EventId.DTMF_DIGIT, callID);
		mDigit = digit;
 	}
	/**
	  * DTMF digit
	  */
	int Digit(){return mDigit;}
}

/**
 * Mute event
 *  
 */
public static class MuteEvent extends CallMachineEvent{
	MuteEvent(int callID) 
	{
		super(EventId.MUTE, callID);
 	}
}

/**
 * UnMute event
 *  
 */
public static class UnMuteEvent extends CallMachineEvent{
	UnMuteEvent(int callID) 
	{
		super(EventId.UNMUTE, callID);
 	}
}

/**
 * DTMF Stop
 *  
 */
public static class DTMFStop extends CallMachineEvent{
	DTMFStop(int callID) 
	{
		super(EventId.DTMF_STOP, callID);
 	}
}

/**
 * Accept Incoming call
 *  
 */
public static class AcceptCallEvent extends CallMachineEvent{
	AcceptCallEvent(int callID)
	{
		super(EventId.ACCEPT_CALL, callID);
 	}
}

/**
 * Decline Incoming call
 */
public static class DeclineCallEvent extends CallMachineEvent{
	
	DeclineCallEvent(int callID) 
	{
		super(EventId.DECLINE_CALL, callID);
 	}
}

/**
 * Merge Calls
 */
public static class MergeCallEvent extends CallMachineEvent{
	
	MergeCallEvent(int callID) 
	{
		super(EventId.MERGE_CALL, callID);
 	}
}

/**
 * Split call
 */
public static class SplitCallEvent extends CallMachineEvent{
	
	SplitCallEvent(int callID) 
	{
		super(EventId.SPLIT_CALL, callID);
 	}
}

/**
 * End call
 */
public static class EndCallEvent extends CallMachineEvent{
	
	EndCallEvent(int callID) 
	{
		super(EventId.END_CALL, callID);
	}
}


/**
 * Hold call
 */
public static class HoldEvent extends CallMachineEvent{
	
	HoldEvent(int callID) 
	{
		super(EventId.HOLD, callID);
	}
}


/**
 * Unhold call
 */
public static class UnHoldEvent extends CallMachineEvent{
	
	UnHoldEvent(int callID) 
	{
		super(EventId.UNHOLD, callID);
	}

}

}
