/*
 * A per-profile state machine for tunnel registration, with four states. A state's OnEnter runs
 * when the state becomes current, and OnEvent maps a TunnelStateEvent to a new state object, or to
 * null to stay in the current state. Entering Init, NotRegistered or Registered writes the display
 * state into the profile's AccountInfo in SharedSettings and notifies the observer through
 * RegistrationControl. Only NotRegistered starts a push connect, and only when the profile uses
 * tunneling and has incoming calls enabled. Any failure inside OnEvent, and inside NotRegistered's
 * OnEnter, is logged and treated as no transition.
 */
package co.jalrizo.corelib;

public class TunnelStateMachine 
{
    private static final String TSM_TAG = "TSM";
   	
    /**
     * Every OnEnter shown here returns null, and OnEvent returns null for unhandled events.
     */
    public interface Base 
    {
    	public Base OnEnter(RegistrationControl rc, int profile);
    	public Base OnEvent(RegistrationControl rc, int profile, TunnelStateEvent event);
    }
    
    public static class StateTunnelInit implements Base
    {

		@Override
		public Base OnEnter(RegistrationControl rc, int profile) 
		{
			Log.v(TSM_TAG, "StateTunnelInit enter");
			// DisplayState is looked up by profile number; this OnEnter has no try block, so a
			// failure here reaches the caller.
			AccountInfo info = SharedSettings.Instance().DisplayState().get(profile);
			info.state = RegistrationDisplayState.NOT_REGISTERED;
			rc.InformObserverOfStatus(RegistrationDisplayState.NOT_REGISTERED, profile);
			// tunneling and incoming calls are not checked on entry
			return null;
		}

		@Override
		public Base OnEvent(RegistrationControl rc, int profile, TunnelStateEvent event) 
		{
			Base state = null;

			try 
			{

				// With tunneling or incoming calls off, REG_INIT leaves the machine in Init.
				if (event.Id() == EventId.TUNNEL_REG_INIT)
				{
					Log.v(TSM_TAG, "TUNNEL_REG_INIT");
					if (rc.UsingTunneling(profile) && rc.EnabledIncomingCalls(profile))
					{
						state = new StateTunnelNotRegistered();
					}
				}
				
				else if (event.Id() == EventId.TUNNEL_REGISTER_RETRY)
				{
					Log.v(TSM_TAG, "TUNNEL_REGISTER_RETRY");
					state = new StateTunnelRegisterRetry();
				}			

			} 

			catch (Exception e) 
			{
				// The state stays null, so an exception means no transition.
				Log.v(TSM_TAG, "StateTunnelInit OnEvent Exception caught for profile = " + profile);
			} 
				

			return state;
		}
    	
    }

    public static class StateTunnelNotRegistered implements Base
    {

		@Override
		public Base OnEnter(RegistrationControl rc, int profile)
		{
			Base state = null;
			// Label passed to SendPushConnectMessage.
			String name = "tunnel";

			try 
			{
				Log.v(TSM_TAG, "Entering StateTunnelNotRegistered ");
				AccountInfo info = SharedSettings.Instance().DisplayState().get(profile);
				info.state = RegistrationDisplayState.NOT_REGISTERED;
				rc.InformObserverOfStatus(RegistrationDisplayState.NOT_REGISTERED, profile);
				
				if (rc.UsingTunneling(profile) && rc.EnabledIncomingCalls(profile))
				{
					// The profile is prepared before the push connect is sent, and the
					// registration check follows the send.
					rc.PrepProfile(profile);
					rc.SendPushConnectMessage(profile, name);
					rc.CheckTunnelRegistered(profile);
				}
			} 
			catch (Exception e) 
			{
				Log.v(TSM_TAG, "StateTunnelNotRegistered OnEnter Exception caught for profile = " + profile);
			} 
					
			return state;
		}

		@Override
		public Base OnEvent(RegistrationControl rc, int profile, TunnelStateEvent event) 
		{
			Base state = null;

			try 
			{

				if (event.Id() == EventId.TUNNEL_REGISTRATION)
				{
					// TUNNEL_REGISTRATION events must be Events.TunnelRegistration instances; any
					// other type fails the cast and ends as no transition.
					Events.TunnelRegistration tr = (Events.TunnelRegistration)event;
					RegistrationDisplayState regState = tr.RegDisplayState();

					// Only REGISTERED moves on; any other display state keeps NotRegistered.
					if (regState == RegistrationDisplayState.REGISTERED)
					{
						Log.v(TSM_TAG, " Registered event received, moving to TunnelRegistered state...");
						state = new StateTunnelRegistered();
					}
				}
				else if (event.Id() == EventId.TUNNEL_REGISTER_RETRY)
				{
					state = new StateTunnelRegisterRetry();
				}
				else if (event.Id() == EventId.TUNNEL_REG_INIT)
				{
					// Returns a fresh NotRegistered, so OnEnter runs again and resends the push
					// connect.
					state = new StateTunnelNotRegistered();
				}
				else if (event.Id() == EventId.TUNNEL_REG_RESET)
				{
					state = new StateTunnelInit();
				}

			} 

			catch (Exception e) 
			{
				Log.v(TSM_TAG, "StateTunnelNotRegistered OnEvent Exception caught for profile = " + profile);
			} 
				

			return state;
		}
    	
    }
    
    
    /**
     * Entering only sends push info and leaves the stored display state and the observer
     * untouched.
     */
    public static class StateTunnelRegisterRetry implements Base
    {

		@Override
		public Base OnEnter(RegistrationControl rc, int profile) 
		{
			Log.v(TSM_TAG, "Entering StateTunnelRegisterRetry ");
			SharedSettings settings = SharedSettings.Instance();
					
			rc.SendPushInfo(profile);;
			return null;
		}

		@Override
		public Base OnEvent(RegistrationControl rc, int profile, TunnelStateEvent event) 
		{
			Base state = null;

			try 
			{

				if (event.Id() == EventId.TUNNEL_REGISTRATION)
				{
					Events.TunnelRegistration tr = (Events.TunnelRegistration)event;
					RegistrationDisplayState regState = tr.RegDisplayState();
					if (regState == RegistrationDisplayState.REGISTERED)
					{
						Log.v(TSM_TAG, " Registered event received, moving to TunnelRegistered state...");
						state = new StateTunnelRegistered();
					}
					
					// Both ifs test one value, so at most one matches; any other display state
					// stays in Retry.
					if (regState == RegistrationDisplayState.NOT_REGISTERED)
					{
						Log.v(TSM_TAG, " Not Registered event received, moving to TunnelNotRegistered state...");
						state = new StateTunnelNotRegistered();
					}
				}
				
				else if (event.Id() == EventId.TUNNEL_REG_INIT)
				{
					// Unlike Init, REG_INIT here falls back to Init when tunneling or incoming
					// calls are off.
					if (rc.UsingTunneling(profile) && rc.EnabledIncomingCalls(profile))
					{
						state = new StateTunnelNotRegistered();
					}
					else
					{
						state = new StateTunnelInit();
					}
				}
				else if (event.Id() == EventId.TUNNEL_REG_RESET)
				{
					state = new StateTunnelInit();
				}

			} 

			catch (Exception e) 
			{
				Log.v(TSM_TAG, "StateTunnelRegistered OnEvent Exception caught for profile = " + profile);
			} 
				

			return state;
		}
    	
    }
    
    

    public static class StateTunnelRegistered implements Base 
    {
		@Override
		public Base OnEnter(RegistrationControl rc, int profile) 
		{
			Log.v(TSM_TAG, "Entering StateTunnelRegistered ");
			AccountInfo info = SharedSettings.Instance().DisplayState().get(profile);
			info.state = RegistrationDisplayState.REGISTERED;
			rc.InformObserverOfStatus(RegistrationDisplayState.REGISTERED, profile);
					
			return null;
		}

		@Override
		public Base OnEvent(RegistrationControl rc, int profile, TunnelStateEvent event) 
		{
			Base state = null;

			try 
			{

				if (event.Id() == EventId.TUNNEL_REGISTRATION)
				{
					Events.TunnelRegistration tr = (Events.TunnelRegistration)event;
					RegistrationDisplayState regState = tr.RegDisplayState();
					if (regState == RegistrationDisplayState.REGISTERED)
					{
						Log.v(TSM_TAG, " Registered event received, moving to TunnelRegistered state...");
						// A repeated REGISTERED returns a new Registered, so OnEnter reruns and
						// notifies the observer again.
						state = new StateTunnelRegistered();
					}
					
					if (regState == RegistrationDisplayState.NOT_REGISTERED)
					{
						Log.v(TSM_TAG, " Not Registered event received, moving to TunnelNotRegistered state...");
						state = new StateTunnelNotRegistered();
					}
				}
				else if (event.Id() == EventId.TUNNEL_REGISTER_RETRY)
				{
					state = new StateTunnelRegisterRetry();
				}
				else if (event.Id() == EventId.TUNNEL_REG_INIT)
				{
					state = new StateTunnelNotRegistered();
				}
				else if (event.Id() == EventId.TUNNEL_REG_RESET)
				{
					state = new StateTunnelInit();
				}

			} 

			catch (Exception e) 
			{
				Log.v(TSM_TAG, "StateTunnelRegistered OnEvent Exception caught for profile = " + profile);
			} 
				

			return state;
		}


	
  }

    
    
}
