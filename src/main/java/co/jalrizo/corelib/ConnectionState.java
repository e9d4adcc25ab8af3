/*
 * Runs a small state machine for the network connection and the user agent, where each state's
 * OnEnter and OnEvent return the next state, or null when they pick none, and act through the
 * RegistrationControl passed in. An app start moves Idle to NotConnected, a NETWORK_CONNECTED with
 * a created user agent moves NotConnected to Connected, a lost network moves Connected to
 * NetworkShutdown, and shutdown events lead back to Idle. Several states post follow-up events
 * through the service, such as a synthetic NETWORK_CONNECTED or a shutdown and app-start pair, so
 * later steps depend on those events arriving after the current one. NotConnected carries a
 * pending push profile and call id until Connected can use them.
 */
package co.jalrizo.corelib;

import android.net.NetworkInfo;

/**
 * Holds no state of its own; each state below is a separate static class that keeps only the
 * fields it declares.
 */
public class ConnectionState {
    private static final String CSM_TAG = "CSM";
    /**
     * Every state implements both calls and receives the shared RegistrationControl per call
     * rather than storing it, so a state object can be replaced freely.
     */
    public interface Base {
        public Base OnEnter(RegistrationControl mRegControl);
        public Base OnEvent(RegistrationControl mRegControl, SessionTalkEvent ev);
    }

    // State machine states
    public static class StateConnectionIdle implements Base {
        /**
         * Idle has nothing to set up on entry and picks no further state.
         */
        public Base OnEnter(RegistrationControl mRegControl) {
            Log.v("CSM", "StateConnectionIdle Entering");
            return null;
        }

        /**
         * Dispatches on the event id; events not listed are ignored and leave the state as it is.
         */
        public Base OnEvent(RegistrationControl mRegControl, SessionTalkEvent ev) {
            Base mState = null;
            try {
                Log.v(CSM_TAG, "Processing");
                // App start clears push registration, resyncs push profiles and reports
                // NETWORK_UNAVAILABLE before moving on; NotConnected's OnEnter then checks whether
                // a network is already up.
                if(ev.Id() == EventId.APPSTART) {
                    Log.v(CSM_TAG, "Appstart event received");
                    mRegControl.PushUnregister();
                    mRegControl.SyncPushProfiles();
                    mRegControl.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                    mState = new StateNotConnected();
                }

                // The profile id and call id from the push are kept in the new NotConnected, so
                // that once the user agent exists a PushConnectEvent for that call can be posted.
                if(ev.Id() == EventId.PUSH_APPSTART) {
                    SharedSettings mSharedSettings = SharedSettings.Instance();
                    Log.v(CSM_TAG, "Push Appstart event received");
                    int profId = ((Events.PushAppStartEvent) ev).ProfId();
                    String callId =  ((Events.PushAppStartEvent) ev).CallId();
                    mRegControl.PushUnregister();
                    mRegControl.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                    mState = new StateNotConnected(true, profId, callId);
                }
                else if (ev.Id() == EventId.TIMER_EVENT) {
                    // The timer event is flagged with SetProcessTask(false) and handed to the
                    // shutdown timer; Connected and NotConnected handle it the same way.
                    ev.SetProcessTask(false);
                    mRegControl.StartShutdownTimer((Events.TimerEvent)ev);
                } else if (ev.Id() == EventId.PUSH_EXPIRY) {
                    Log.v(CSM_TAG, "Push Expiry event received");
                    mRegControl.StartPushExpiryTimer((Events.PushExpiryEvent) ev);
                }else if (ev.Id() == EventId.PUSH_REGISTER) {
                    Log.v(CSM_TAG, "Push Register event received");
                    mRegControl.PushRegister();
                }
                else if (ev.Id() == EventId.SHUTDOWN_EVENT) {
                    Log.v(CSM_TAG, "Shutdown event received");
                    // Asks the service to destroy the user agent and stays Idle through a fresh
                    // Idle instance.
                    mRegControl.Service().SendDestroyUAMessage();
                    mState = new StateConnectionIdle();
                }
                else if (ev.Id() == EventId.EXIT) {
                    Log.v(CSM_TAG, "Exit event received");
                    // Exit stops the background engine without choosing a new state.
                    mRegControl.Service().ExitBackgroundEngine();
                }
            }
            catch (Exception e) {
                // Any exception while handling an event in Idle moves the machine to NotConnected.
                Log.v(CSM_TAG, "Exception in StateConnectionIdle ");
                mState = new StateNotConnected();
            }
            return mState;
        }
    }

    /**
     * profile_ and callId_ are meaningful only while push_ is true; they describe the push call to
     * announce once connected.
     */
    public static class StateNotConnected implements  Base {
        int profile_;
        boolean push_ = false;
        String callId_;
        public StateNotConnected() {
        }

        /**
         * Used when a push app start arrives, so the push data survives until registration can
         * start.
         */
        public StateNotConnected(boolean push, int profile, String Id) {
            push_ = push;
            profile_ = profile;
            callId_ = Id;
        }
        public Base OnEnter(RegistrationControl mRegControl) {
            Base mState = null;

            try {
                // The DisplayState entry at 0 is cast to AccountInfo and marked unavailable, and
                // observers are told the same, before any network check.
                AccountInfo mInfo = (AccountInfo) SharedSettings.Instance().DisplayState().get(0);
                mInfo.state = RegistrationDisplayState.NETWORK_UNAVAILABLE;
                mRegControl.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                Log.v(CSM_TAG, "Entering StateNotConnected ");
                // check if there is network, in case we are comming here from tcp connect failure
                if(mRegControl.Service().NetworkMonitor().getState() == NetworkConnectivityListener.State.CONNECTED) {
                    NetworkInfo mNwkInfo = mRegControl.Service().NetworkMonitor().getNetworkInfo();
                    // The changed-network flag and local IP go into the synthetic event so the
                    // NETWORK_CONNECTED handler sees the same data a real network event would
                    // carry.
                    boolean networkChanged =  mRegControl.Service().NetworkMonitor().NetworkChanged();
                    String localAddr = mRegControl.GetIPAddress();
                    // fake an event so we do registration
                    SessionTalkEvent ev = new Events.NetworkConnected(mNwkInfo, localAddr, networkChanged);
                    mRegControl.Service().SendConnectionStateEvent(ev);
                }
            } catch (Exception e) {
                Log.v(CSM_TAG, "StateNotConnected OnEnter Exception "
                );
                // A failure while entering sends the machine back to Idle.
                mState = new StateConnectionIdle();
            }

            // The notification is refreshed only when entry succeeded and no other state was
            // chosen.
            if(mState == null)
                mRegControl.Service().UpdateNotification();

            return mState;
        }

        /**
         * Events not listed leave the state unchanged; on exception the machine falls back to Idle
         * rather than to NotConnected as Idle does.
         */
        public Base OnEvent(RegistrationControl mRegControl, SessionTalkEvent ev) {
            Base mState = null;
            try {
                Log.v(CSM_TAG, "Processing StateNotConnected");
                if(ev.Id() == EventId.APPSTART) {
                    Log.v(CSM_TAG, "Appstart event received StateNotConnected");
                    mRegControl.PushUnregister();
                    mRegControl.SyncPushProfiles();
                }
                else if(ev.Id() == EventId.NETWORK_CONNECTED) {

                    Log.v(CSM_TAG, "NETWORK_CONNECTED event received ");
                    // check if create user agent
                    if(mRegControl.CreateUserAgent()) {
                        mState = new StateConnected();
                        if(push_) {
                            // send event to informa REC
                            SessionTalkEvent pev = new Events.PushConnectEvent(profile_, callId_);
                            mRegControl.Service().SendConnectionStateEvent(pev);
                            push_ = false;
                        }
                    }
                    // Otherwise the state stays as it is until the next network event: entering it
                    // anew would post another NETWORK_CONNECTED at once and fail again.
                }
                else if (ev.Id() == EventId.PUSH_APPSTART) {
                    // A push that arrives while not yet connected replaces this state with a new
                    // NotConnected holding the push data, whose OnEnter repeats the network check.
                    Log.v(CSM_TAG, "StateNotConnected Push Appstart event received late");
                    int profId = ((Events.PushAppStartEvent) ev).ProfId();
                    String callId = ((Events.PushAppStartEvent) ev).CallId();
                    mRegControl.PushUnregister();
                    mRegControl.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                    mState = new StateNotConnected(true, profId, callId);
                    push_ = true;

                }
                else if(ev.Id() == EventId.PUSH_EXPIRY) {
                    Log.v(CSM_TAG, "Push Expiry event received");
                    mRegControl.StartPushExpiryTimer((Events.PushExpiryEvent) ev);
                }
                else if (ev.Id() == EventId.TIMER_EVENT) {
                    ev.SetProcessTask(false);
                    mRegControl.StartShutdownTimer((Events.TimerEvent)ev);
                }
                else if (ev.Id() == EventId.PUSH_REGISTER) {
                    Log.v(CSM_TAG, "StateNotConnected Push register event ");
                    mRegControl.PushRegister();
                }
                else if(ev.Id() == EventId.SHUTDOWN_EVENT) {
                    // Shutdown destroys the user agent and returns to Idle.
                    mRegControl.Service().SendDestroyUAMessage();
                    mState = new StateConnectionIdle();
                }
                else if(ev.Id() == EventId.EXIT) {
                    Log.v(CSM_TAG, "Exit event received");
                    mRegControl.Service().ExitBackgroundEngine();
                }
            } catch (Exception e) {
                Log.v(CSM_TAG, "StateNotConnected OnEvent Exception "
                );
                mState = new StateConnectionIdle();
            }
            return mState;

        }
    }


    /**
     * Reached only from NotConnected after a user agent was created.
     */
    public static class StateConnected implements  Base {
        public Base OnEnter(RegistrationControl mRegControl) {
            Log.v(CSM_TAG, "Entering StateConnected ");

            // When the connection starts, a RegDelayTimerEvent is posted; OnEvent below hands it
            // to StartRegInitDelayTimer.
            if (mRegControl.StartConnection()) {
                // fake an event so to start registration timer
                Events.RegDelayTimerEvent ev = new Events.RegDelayTimerEvent();
                mRegControl.Service().SendConnectionStateEvent(ev);
            }

            return null;
        }

        public Base OnEvent(RegistrationControl mRegControl, SessionTalkEvent ev) {

            Base mState = null;
            try {
                // change in Network
                if (ev.Id() == EventId.NETWORK_UNAVAIL) {
                    Events.ShutdownEvent sev = new Events.ShutdownEvent();
                    mRegControl.Service().SendConnectionStateEvent(sev);
                    Events.AppStart ev1 = new Events.AppStart();
                    mRegControl.Service().SendConnectionStateEvent(ev1);
                    mState = new StateConnectionNetworkShutdown();
                } else if (ev.Id() == EventId.NETWORK_CONNECTED) {
                    // Connections are torn down when the new IP differs from a recorded previous
                    // one, or the network itself changed: previous A and new B tears down,
                    // previous A and new A keeps them, and an empty previous IP counts as no
                    // change unless DidNetworkChange is true.
                    String ip = ((Events.NetworkConnected) ev).IPAddress();
                    String cip = mRegControl.PreviousIP();
                    if( (!ip.equals(cip) && !cip.equals("")) ||((Events.NetworkConnected) ev).DidNetworkChange()) {
                        // terminate connections
                        mRegControl.TermConnections();
                        // send target refresh to all up dialogs
                        mRegControl.SendTargetRefresh();
                        // unregister from all profiles
                        mRegControl.UnregisterAll();
                    }
                } else if (ev.Id() == EventId.PUSH_CONNECT) {
                    // Push connect events come from NotConnected once the user agent exists.
                    mRegControl.SendPushConnectMessage(((Events.PushConnectEvent) ev).ProfId(), ((Events.PushConnectEvent) ev).CallId());
                } else if (ev.Id() == EventId.PUSH_APPSTART) {
                    Log.v(CSM_TAG, "StateConnected Push Appstart event received late");
                    // A push that arrives after connecting is announced directly, since there is
                    // no pending state to carry it.
                    mRegControl.SendPushConnectMessage(((Events.PushAppStartEvent) ev).ProfId(), ((Events.PushAppStartEvent) ev).CallId());
                }
                else if (ev.Id() == EventId.TIMER_EVENT) {
                    ev.SetProcessTask(false);
                    mRegControl.StartShutdownTimer((Events.TimerEvent)ev);
                }
                else if (ev.Id() == EventId.SHUTDOWN_EVENT) {
                    Log.v(CSM_TAG, "StateConnected Shutdown event ");
                    // The shutdown event is registered as a shutdown observer before
                    // StopConnection, then the state returns to Idle.
                    ev.SetProcessTask(false);
                    mRegControl.AddShutdownObserver((Events.ShutdownEvent) ev);
                    mRegControl.StopConnection();
                    mState = new StateConnectionIdle();
                }
                else if (ev.Id() == EventId.REG_DELAY_TIMER) {
                    ev.SetProcessTask(false);
                    mRegControl.StartRegInitDelayTimer((Events.RegDelayTimerEvent) ev);
                }
                else if (ev.Id() == EventId.PUSH_REGISTER) {
                    Log.v(CSM_TAG, "StateConnected Push register event ");
                    mRegControl.PushRegister();
                }
                else if(ev.Id() == EventId.EXIT) {
                    Log.v(CSM_TAG, "Exit event received");
                    mRegControl.Service().ExitBackgroundEngine();
                }
            } catch (Exception e) {
                // An exception here keeps the current state, because mState is still null.
                Log.v(CSM_TAG, "StateConnected OnEvent Exception"
                );
            }
            return mState;

        }
    }

    /**
     * Waits only for the shutdown event posted on network loss; every other event is ignored here.
     */
    public static class StateConnectionNetworkShutdown implements  Base {
        public Base OnEnter(RegistrationControl mRegControl) {
            Log.v(CSM_TAG, "Entering StateConnectionNetworkShutdown ");
            return null;
        }

        public Base OnEvent(RegistrationControl mRegControl, SessionTalkEvent ev) {
            Base mState = null;
            try {
                if (ev.Id() == EventId.SHUTDOWN_EVENT) {
                    ev.SetProcessTask(false);
                    mRegControl.AddShutdownObserver((Events.ShutdownEvent) ev);
                    mRegControl.StopConnection();
                    mState = new StateConnectionIdle();
                }
            } catch (Exception e) {
                // An exception here keeps the machine waiting in this state.
                Log.v(CSM_TAG, "StateConnectionNetworkShutdown OnEvent Exception "
                );
            }
            return mState;
        }
    }
}
