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
        // A profile without a display entry throws here; the calling state's try logs it and the
        // state stays.
        AccountInfo info = SharedSettings.Instance().DisplayState().get(profile);
        info.state = state;
        info.regerror = error;
        // Only StateRegisterError passes an error, so screens get a code only with REGISTER_ERROR.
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
        // Prepared before the check, so even a profile that will not register is known to the
        // stack.
        rc.PrepProfile(profile);
        if (rc.DetermineRegistration(profile))
        {
            return new StateRegistering(RegistrationDisplayState.REGISTERING);
        }
        Log.v(RSM_TAG, "profile " + profile + " not to be registered");
        // StateInit is then entered, so the display shows NOT_REGISTERED.
        return new StateInit();
    }

    /** The state a registration result leads to, from any state but Unregistering. */
    static Base ResultState(Events.Registration reg)
    {
        // REREGISTER keeps its own label through StateRegistering's mDisplay.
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
        // NOT_REGISTERED, UNREGISTERING and NETWORK_UNAVAILABLE all fall to StateInit.
        return new StateInit();
    }

    /**
     * Every state logs, shows itself on entry and picks its next state the same way; an exception
     * is logged and leaves the state as it is.
     */
    abstract static class State implements Base
    {
        /** The extra words of the entry log. */
        String Detail()
        {
            return "";
        }

        /** Shows the state in DisplayState. */
        abstract void Enter(RegistrationControl rc, int profile);

        /** Returns the next state for the event, or null when the state stays. */
        abstract Base Next(RegistrationControl rc, int profile, RegMachineEvent event);

        @Override
        public Base OnEnter(RegistrationControl rc, int profile)
        {
            String name = getClass().getSimpleName();
            try
            {
                Log.v(RSM_TAG, "Entering " + name + " profile = " + profile + Detail());
                Enter(rc, profile);
            }
            catch (Exception e)
            {
                // The state stays; OnEnter always returns null, so no state chains from another's
                // entry.
                Log.v(RSM_TAG, name + " OnEnter Exception caught for profile = " + profile);
            }
            return null;
        }

        @Override
        public Base OnEvent(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            String name = getClass().getSimpleName();
            Base state = null;
            try
            {
                Log.v(RSM_TAG, name + " event " + event.Id() + " profile = " + profile);
                state = Next(rc, profile, event);
            }
            catch (Exception e)
            {
                // Null here means no transition, the same as an ignored event.
                Log.v(RSM_TAG, name + " OnEvent Exception caught for profile = " + profile);
            }
            return state;
        }
    }

    /** Not registered; also where a profile that must not register rests. */
    public static class StateInit extends State
    {
        @Override
        void Enter(RegistrationControl rc, int profile)
        {
            Show(rc, profile, RegistrationDisplayState.NOT_REGISTERED, null);
        }

        @Override
        Base Next(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            // Nothing is held in this state, so a registration starts without unregistering first.
            if (event.Id() == EventId.REG_INIT || event.Id() == EventId.PROFILE_CHANGED)
            {
                return StartRegistration(rc, profile);
            }
            if (event.Id() == EventId.REGISTRATION)
            {
                Events.Registration reg = (Events.Registration) event;
                // A late NOT_REGISTERED only refreshes the display; other results are followed.
                if (reg.RegDisplayState() != RegistrationDisplayState.NOT_REGISTERED)
                {
                    return ResultState(reg);
                }
                Show(rc, profile, RegistrationDisplayState.NOT_REGISTERED, null);
            }
            // UNREGISTER and BACKGROUND_UNREGISTER: nothing registered, nothing to do.
            return null;
        }
    }

    /** REGISTER sent; shows REGISTERING, or REREGISTER while the stack refreshes a registration. */
    public static class StateRegistering extends State
    {
        private final RegistrationDisplayState mDisplay;

        public StateRegistering(RegistrationDisplayState display)
        {
            mDisplay = display;
        }

        @Override
        void Enter(RegistrationControl rc, int profile)
        {
            Show(rc, profile, mDisplay, null);
        }

        @Override
        Base Next(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            return HeldNext(rc, profile, event);
        }
    }

    /** Registered: the only state in which the profile can call (MakeCall checks REGISTERED). */
    public static class StateRegistered extends State
    {
        @Override
        void Enter(RegistrationControl rc, int profile)
        {
            Show(rc, profile, RegistrationDisplayState.REGISTERED, null);
        }

        @Override
        Base Next(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            return HeldNext(rc, profile, event);
        }
    }

    /**
     * Registering and Registered hold a registration in the stack: it is dropped before a profile
     * change or network change is registered anew, and on backgrounding or disabling.
     */
    static Base HeldNext(RegistrationControl rc, int profile, RegMachineEvent event)
    {
        if (event.Id() == EventId.REGISTRATION)
        {
            // A result replaces the state even mid-registration, e.g. REGISTERING to REGISTERED.
            return ResultState((Events.Registration) event);
        }
        if (event.Id() == EventId.PROFILE_CHANGED || event.Id() == EventId.UNREGISTER)
        {
            // UNREGISTER also asks to reregister; StartRegistration then leaves a profile that
            // must not register in StateInit.
            rc.Unregister(profile);
            return new StateUnregistering(true);
        }
        if (event.Id() == EventId.BACKGROUND_UNREGISTER)
        {
            // Backgrounding takes the app-terminate path and is not followed by a new
            // registration.
            rc.AppTerminateRegister(profile);
            return new StateUnregistering(false);
        }
        // REG_INIT: already registering or registered.
        return null;
    }

    /** Registration failed with a SIP code (0 when REGISTER could not be sent at all). */
    public static class StateRegisterError extends State
    {
        private final int mCode;

        public StateRegisterError(int code)
        {
            mCode = code;
        }

        @Override
        String Detail()
        {
            return " code = " + mCode;
        }

        @Override
        void Enter(RegistrationControl rc, int profile)
        {
            // The code reaches the screens through the three-argument overload.
            Show(rc, profile, RegistrationDisplayState.REGISTER_ERROR, new SipError(mCode));
        }

        /**
         * A profile change or network change registers anew; otherwise as Registered: the stack
         * may still be retrying, so UNREGISTER stops it and registers again after a network change.
         */
        @Override
        Base Next(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            // Starts directly rather than going through StateUnregistering.
            if (event.Id() == EventId.REG_INIT || event.Id() == EventId.PROFILE_CHANGED)
            {
                return StartRegistration(rc, profile);
            }
            return HeldNext(rc, profile, event);
        }
    }

    /**
     * Unregister sent; waits for the stack's NOT_REGISTERED. After a network or profile change
     * (reregister) the profile is then registered again; after backgrounding or disabling it stays down.
     */
    public static class StateUnregistering extends State
    {
        /**
         * Not final: PROFILE_CHANGED and BACKGROUND_UNREGISTER change it while the unregister is
         * pending, and the last one wins.
         */
        private boolean mReregister;

        public StateUnregistering(boolean reregister)
        {
            mReregister = reregister;
        }

        @Override
        String Detail()
        {
            return " reregister = " + mReregister;
        }

        @Override
        void Enter(RegistrationControl rc, int profile)
        {
            Show(rc, profile, RegistrationDisplayState.UNREGISTERING, null);
        }

        @Override
        Base Next(RegistrationControl rc, int profile, RegMachineEvent event)
        {
            if (event.Id() == EventId.REGISTRATION)
            {
                RegistrationDisplayState regState = ((Events.Registration) event).RegDisplayState();
                // A failed unregister also leaves the profile without a registration.
                if (regState == RegistrationDisplayState.NOT_REGISTERED
                        || regState == RegistrationDisplayState.REGISTER_ERROR)
                {
                    // The latest request decides, e.g. PROFILE_CHANGED after BACKGROUND_UNREGISTER
                    // registers again.
                    return mReregister ? StartRegistration(rc, profile) : new StateInit();
                }
                // REGISTERED or REGISTERING here are answers to the earlier REGISTER: ignored.
            }
            else if (event.Id() == EventId.REG_INIT)
            {
                // REG_INIT does not wait for the unregister's answer.
                return StartRegistration(rc, profile);
            }
            else if (event.Id() == EventId.PROFILE_CHANGED)
            {
                mReregister = true;
            }
            else if (event.Id() == EventId.BACKGROUND_UNREGISTER)
            {
                mReregister = false;
            }
            // UNREGISTER while already unregistering changes nothing.
            return null;
        }
    }
}
