package co.jalrizo.corelib;

/**
 * Registration states per (non-tunnel) profile, driven by RegistrationControl.ProcessEvent as
 * TunnelStateMachine is: OnEvent returns the next state or null to stay; OnEnter shows the state
 * in DisplayState and tells the screens. A fresh machine is a StateInit that gets no OnEnter.
 * Registration events must never be held with SetProcessTask(false): nothing wakes that queue.
 */
public class RSM
{
    private static final String RSM_TAG = "RSM";

    public interface Base
    {
        /** Called when a state is entered; returns a further state or null. */
        public Base OnEnter(RegistrationControl rc, int profile);
        /** Returns the next state for the event, or null when the state stays. */
        public Base OnEvent(RegistrationControl rc, int profile, RegMachineEvent event);
    }

    /** Sets the profile's display entry, then informs the screens, the picker and the notification. */
    static void Show(RegistrationControl rc, int profile, RegistrationDisplayState state, SipError error)
    {
        AccountInfo info = SharedSettings.Instance().DisplayState().get(profile);
        info.state = state;
        info.regerror = error;
        if (error != null)
        {
            rc.InformObserverOfStatus(state, profile, error.Code());
        }
        else
        {
            rc.InformObserverOfStatus(state, profile);
        }
    }

    /**
     * Adds the profile to the stack (it may have been created after the stack started, or edited)
     * and registers it if it is enabled, takes incoming calls and is not held by a push call.
     */
    static Base StartRegistration(RegistrationControl rc, int profile)
    {
        rc.PrepProfile(profile);
        if (rc.DetermineRegistration(profile))
        {
            return new StateRegistering(RegistrationDisplayState.REGISTERING);
        }
        Log.v(RSM_TAG, "profile " + profile + " not to be registered");
        return new StateInit();
    }

    /** The state a registration result leads to, from any state but Unregistering. */
    static Base ResultState(Events.Registration reg)
    {
        RegistrationDisplayState regState = reg.RegDisplayState();
        if (regState == RegistrationDisplayState.REGISTERED)
        {
            return new StateRegistered();
        }
        if (regState == RegistrationDisplayState.REGISTERING || regState == RegistrationDisplayState.REREGISTER)
        {
            return new StateRegistering(regState);
        }
        if (regState == RegistrationDisplayState.REGISTER_ERROR)
        {
            return new StateRegisterError(reg.Error());
        }
        return new StateInit();
    }

    /** Not registered; also where a profile that must not register rests. */
    public static class StateInit implements Base
    {
        public StateInit()
        {
        }

        @Override
        public Base OnEnter(RegistrationControl rc, int profile)
        {
            try
            {
                Log.v(RSM_TAG, "Entering StateInit profile = " + profile);
                Show(rc, profile, RegistrationDisplayState.NOT_REGISTERED, null);
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateInit OnEnter Exception caught for profile = " + profile);
            }
            return null;
        }

        @Override
        public Base OnEvent(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            Base state = null;
            try
            {
                Log.v(RSM_TAG, "StateInit event " + event.Id() + " profile = " + profile);
                if (event.Id() == EventId.REG_INIT || event.Id() == EventId.PROFILE_CHANGED)
                {
                    state = StartRegistration(rc, profile);
                }
                else if (event.Id() == EventId.REGISTRATION)
                {
                    Events.Registration reg = (Events.Registration) event;
                    // A late NOT_REGISTERED only refreshes the display; other results are followed.
                    if (reg.RegDisplayState() == RegistrationDisplayState.NOT_REGISTERED)
                    {
                        Show(rc, profile, RegistrationDisplayState.NOT_REGISTERED, null);
                    }
                    else
                    {
                        state = ResultState(reg);
                    }
                }
                // UNREGISTER and BACKGROUND_UNREGISTER: nothing registered, nothing to do.
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateInit OnEvent Exception caught for profile = " + profile);
            }
            return state;
        }
    }

    /** REGISTER sent; shows REGISTERING, or REREGISTER while the stack refreshes a registration. */
    public static class StateRegistering implements Base
    {
        private final RegistrationDisplayState mDisplay;

        public StateRegistering(RegistrationDisplayState display)
        {
            mDisplay = display;
        }

        @Override
        public Base OnEnter(RegistrationControl rc, int profile)
        {
            try
            {
                Log.v(RSM_TAG, "Entering StateRegistering profile = " + profile);
                Show(rc, profile, mDisplay, null);
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateRegistering OnEnter Exception caught for profile = " + profile);
            }
            return null;
        }

        @Override
        public Base OnEvent(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            return RegisteredOnEvent(rc, profile, event, "StateRegistering");
        }
    }

    /** Registered: the only state in which the profile can call (MakeCall checks REGISTERED). */
    public static class StateRegistered implements Base
    {
        @Override
        public Base OnEnter(RegistrationControl rc, int profile)
        {
            try
            {
                Log.v(RSM_TAG, "Entering StateRegistered profile = " + profile);
                Show(rc, profile, RegistrationDisplayState.REGISTERED, null);
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateRegistered OnEnter Exception caught for profile = " + profile);
            }
            return null;
        }

        @Override
        public Base OnEvent(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            return RegisteredOnEvent(rc, profile, event, "StateRegistered");
        }
    }

    /**
     * Registering and Registered hold a registration in the stack: it is dropped before a profile
     * change or network change is registered anew, and on backgrounding or disabling.
     */
    static Base RegisteredOnEvent(RegistrationControl rc, int profile, RegMachineEvent event, String name)
    {
        Base state = null;
        try
        {
            Log.v(RSM_TAG, name + " event " + event.Id() + " profile = " + profile);
            if (event.Id() == EventId.REGISTRATION)
            {
                state = ResultState((Events.Registration) event);
            }
            else if (event.Id() == EventId.PROFILE_CHANGED || event.Id() == EventId.UNREGISTER)
            {
                rc.Unregister(profile);
                state = new StateUnregistering(true);
            }
            else if (event.Id() == EventId.BACKGROUND_UNREGISTER)
            {
                rc.AppTerminateRegister(profile);
                state = new StateUnregistering(false);
            }
            // REG_INIT: already registering or registered.
        }
        catch (Exception e)
        {
            Log.v(RSM_TAG, name + " OnEvent Exception caught for profile = " + profile);
        }
        return state;
    }

    /** Registration failed with a SIP code (0 when REGISTER could not be sent at all). */
    public static class StateRegisterError implements Base
    {
        private final int mCode;

        public StateRegisterError(int code)
        {
            mCode = code;
        }

        @Override
        public Base OnEnter(RegistrationControl rc, int profile)
        {
            try
            {
                Log.v(RSM_TAG, "Entering StateRegisterError profile = " + profile + " code = " + mCode);
                Show(rc, profile, RegistrationDisplayState.REGISTER_ERROR, new SipError(mCode));
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateRegisterError OnEnter Exception caught for profile = " + profile);
            }
            return null;
        }

        @Override
        public Base OnEvent(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            Base state = null;
            try
            {
                Log.v(RSM_TAG, "StateRegisterError event " + event.Id() + " profile = " + profile);
                if (event.Id() == EventId.REG_INIT || event.Id() == EventId.PROFILE_CHANGED)
                {
                    state = StartRegistration(rc, profile);
                }
                else if (event.Id() == EventId.REGISTRATION)
                {
                    state = ResultState((Events.Registration) event);
                }
                else if (event.Id() == EventId.UNREGISTER)
                {
                    // The stack may still be retrying: stop it, and register again after a network change.
                    rc.Unregister(profile);
                    state = new StateUnregistering(true);
                }
                else if (event.Id() == EventId.BACKGROUND_UNREGISTER)
                {
                    rc.AppTerminateRegister(profile);
                    state = new StateUnregistering(false);
                }
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateRegisterError OnEvent Exception caught for profile = " + profile);
            }
            return state;
        }
    }

    /**
     * Unregister sent; waits for the stack's NOT_REGISTERED. After a network or profile change
     * (reregister) the profile is then registered again; after backgrounding or disabling it stays down.
     */
    public static class StateUnregistering implements Base
    {
        private boolean mReregister;

        public StateUnregistering(boolean reregister)
        {
            mReregister = reregister;
        }

        @Override
        public Base OnEnter(RegistrationControl rc, int profile)
        {
            try
            {
                Log.v(RSM_TAG, "Entering StateUnregistering profile = " + profile + " reregister = " + mReregister);
                Show(rc, profile, RegistrationDisplayState.UNREGISTERING, null);
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateUnregistering OnEnter Exception caught for profile = " + profile);
            }
            return null;
        }

        @Override
        public Base OnEvent(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            Base state = null;
            try
            {
                Log.v(RSM_TAG, "StateUnregistering event " + event.Id() + " profile = " + profile);
                if (event.Id() == EventId.REGISTRATION)
                {
                    RegistrationDisplayState regState = ((Events.Registration) event).RegDisplayState();
                    // A failed unregister also leaves the profile without a registration.
                    if (regState == RegistrationDisplayState.NOT_REGISTERED
                            || regState == RegistrationDisplayState.REGISTER_ERROR)
                    {
                        state = mReregister ? StartRegistration(rc, profile) : new StateInit();
                    }
                    // REGISTERED or REGISTERING here are answers to the earlier REGISTER: ignored.
                }
                else if (event.Id() == EventId.REG_INIT)
                {
                    state = StartRegistration(rc, profile);
                }
                else if (event.Id() == EventId.PROFILE_CHANGED)
                {
                    mReregister = true;
                }
                else if (event.Id() == EventId.BACKGROUND_UNREGISTER)
                {
                    mReregister = false;
                }
            }
            catch (Exception e)
            {
                Log.v(RSM_TAG, "StateUnregistering OnEvent Exception caught for profile = " + profile);
            }
            return state;
        }
    }
}
