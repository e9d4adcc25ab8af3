/*
 * Runs one call's lifecycle as a state machine, with one object per state, each reacting to
 * CallMachineEvent objects by driving CallControl and its service. Each state's OnEnter and
 * OnEvent receive the same CallControl and call id, and return a newly built state when a move is
 * wanted, or null where they name no next state. The main path is idle, then trying for outgoing
 * calls or incoming for incoming ones, then established, then terminating or straight to call
 * ended; any state except call ended and shutdown also takes SHUTDOWN. All states share
 * CallControl's per-call display list, the SharedSettings singleton and one static ToneGenerator.
 * Any exception inside an OnEvent handler reports CALL_ENDED to the observer and moves to
 * StateCallEnded, so a failed step never leaves a call stuck in a live state.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import co.jalrizo.corelib.CallControl.CallGroup;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CallStateMachine {
    private static final String CSM_TAG = "CSM";
    /**
     * Used only for the call-waiting tone in StateIncomingCall, and stopped on entry to both
     * StateEstablished and StateCallEnded so the tone never outlasts the ringing phase.
     */
    private static ToneGenerator toneg;

    /**
     * Contract for every state: OnEnter runs on arrival and OnEvent handles each event; both
     * return the next state to move to, or null where the state names none.
     */
    public interface CallBase {
        /**
         * Every state here returns null from OnEnter except StateEstablished, which returns
         * StateCallEnded when its setup throws.
         */
        CallBase OnEnter(CallControl c, int callId);

        /**
         * The event's Id() selects the branch, and the event is then cast to the matching Events
         * subclass, so an event whose Id does not match its class throws and falls into the
         * handler's catch.
         */
        CallBase OnEvent(CallControl c, int callId, CallMachineEvent e);
    }

    /**
     * Starting state for a call id: it sets up an outgoing, outgoing-by-refer or incoming call and
     * hands over to StateTrying or StateIncomingCall.
     */
    public static class StateIdle implements CallBase {

        @Override
        public CallBase OnEnter(CallControl c, int callId) {
            Log.v(CSM_TAG, "StateIdle Entering");
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl c, int callId, CallMachineEvent e) {
            // Stays null for unhandled events, so an ignored event yields no new state.
            CallBase ret = null;
            try {
                Log.v(CSM_TAG, "Processing");
                if (e.Id() == EventId.OUTGOING_CALL) {
                    Log.v(CSM_TAG, "OUTGOING_CALL received ");
                    // The full-power wake lock is taken only on API 12 and up; StateCallEnded
                    // releases it under the same version check, so acquire and release stay
                    // paired.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        c.Service().AcquireFullPowerWake();
                    }
                    Events.OutgoingCall ev = (Events.OutgoingCall)e;
                    String dest = ev.Destination();
                    // A false result is turned into an exception so that the shared catch reports
                    // CALL_ENDED and moves to StateCallEnded, the same as any other failure.
                    boolean result = c.MakeOutgoingCall(dest, callId);
                    if(result) {
                        Log.v(CSM_TAG, "Outgoing call event received moving to the Trying state...");
                        ret = new StateTrying();
                    } else {
                        throw new Exception("Make call failed");
                    }
                } else if (e.Id() == EventId.OUTGOING_2ND_CALL_BY_REFER) {
                    Log.v(CSM_TAG, "OUTGOING_2ND_CALL_BY_REFER received ");
                    Events.OutgoingSecondCallByReferEvent ev = (Events.OutgoingSecondCallByReferEvent)e;
                    // No result is checked here; only an exception from the refer call keeps the
                    // machine from moving to StateTrying.
                    c.MakeOutgoingSecondCallByRefer(ev.GetReferInfo(), callId);
                    Log.v(CSM_TAG, "Outgoing call event received moving to the Trying state...");
                    ret = new StateTrying();
                } else if (e.Id() == EventId.INCOMING_CALL) {
                    Log.v(CSM_TAG, "Incoming call event received ...");
                    Events.IncomingCallEvent ev = (Events.IncomingCallEvent)e;
                    String callerId = ev.DisplayName();
                    Log.v(CSM_TAG, "Display Name " + callerId);
                    String uri = ev.RemoteAor();
                    String accountName = ev.AccountName();
                    String accountUser = ev.Username();
                    String remoteUsername = ev.RemoteUsername();
                    // An empty display name falls back to the remote username, so "" plus user
                    // "1001" shows "1001" unless a contact match below replaces it.
                    if(callerId.equals(""))
                        callerId = remoteUsername;

                    // The display entry must already exist for this id; a missing entry makes the
                    // next line throw, which ends the call through the catch.
                    CallDisplayInfo call = c.CallDisplayList().get(callId);
                    call.calledPartyString = callerId;
                    ContactData LookedupContact = null;
                    // A matched contact overrides the caller string with the contact name and also
                    // fills in its id and label, each only when present.
                    LookedupContact = LookupContact.MatchPhoneNumber(remoteUsername, uri);
                    if(LookedupContact != null) {
                        if(LookedupContact.name != null) {
                            call.calledPartyString = LookedupContact.name;
                        }
                        if(LookedupContact.contactId != null) {
                            // A contact id that is not a plain integer makes parseInt throw, which
                            // ends the call through the catch.
                            call.contactId = Integer.parseInt(LookedupContact.contactId);
                        }
                        if(LookedupContact.contactLabel != null) {
                            call.phonelabel = LookedupContact.contactLabel;
                        }
                    }
                    call.dialledNumber = remoteUsername;
                    call.startDate = new Date();
                    call.state = CallDisplayState.INCOMINGCALL;
                    call.accountName = accountName;
                    call.username = accountUser;
                    // An incoming call is logged as missed by default; nothing in this state
                    // changes these fields once the call is answered.
                    call.callDirection = CallType.MISSED;
                    call.sipAddress = uri;
                    call.profileId = ev.ProfileId();
                    call.endCallState = "missed";
                    call.remoteUser = remoteUsername;
                    call.referrerCallId = -1;
                    call.videoActive = false;
                    call.sendingVideo = false;
                    call.code = -1;
                    // Marks this incoming call as the current one before the entry is stored back
                    // and the provisional response goes out.
                    c.SetCurrentCall(callId);
                    Log.v(CSM_TAG, "Incoming call event setting current call " + callId);
                    c.CallDisplayList().put(callId, call);
                    // Flags the app lifecycle observer that a call is active; StateCallEnded
                    // clears the flag once the last call is gone.
                    SessionTalkLifeCycleObserver.SetCallActive(true);
                    c.SendProvisionalResponse(callId);
                    ret = new StateIncomingCall();
                } else if( e.Id() == EventId.END_CALL ) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    c.EndCall(callId);
                    c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    // EndCall is used here and in the trying and terminating states, while
                    // StateEstablished uses EndEstablishedCall for calls already set up.
                    ret = new StateCallEnded();
                } else if( e.Id() == EventId.SHUTDOWN ) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    ret = new StateCallShutdown();
                } else
                    Log.v(CSM_TAG, "Not interested in this event" + e.Id() );
            }catch(Exception ex) {
                // Any failure while setting up the call, including a false MakeOutgoingCall, ends
                // up here.
                Log.v(CSM_TAG, " StateIncomingCall unknown exception ...");
                c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                ret = new StateCallEnded();
            }
            return ret;
        }
    }

    /**
     * Ringing phase of an incoming call: it alerts the user on RINGING, performs accept and
     * decline requests, and leaves the state only on call-state events that report established,
     * hold, inactive, ending, ended or forwarded.
     */
    public static class StateIncomingCall implements CallBase {

        @Override
        public CallBase OnEnter(CallControl c, int callId) {
            Log.v(CSM_TAG, "StateIncomingCall Entering");
            // Sets the shared static flag on Events.PushExpiryEvent each time an incoming call
            // enters this state.
            Events.PushExpiryEvent.Expired = true;
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl c, int callId, CallMachineEvent e) {
            CallBase ret = null;
            try {
                Context  context = SessionTalkApp.getContext().getApplicationContext();
                String l_name = context.getString(R.string.app_name);
                SharedPreferences settings = context.getSharedPreferences(l_name, 0);
                // The license flag is read from the preferences file named after the app; when it
                // is false the thrown exception reaches the catch, which reports CALL_ENDED and
                // moves to StateCallEnded.
                Boolean mBound = settings.getBoolean("license", false);
                if(!mBound)
                    throw new Exception("Unlicensed app");
                Log.v(CSM_TAG, "Processing state: StateIncomingCall");
                CallDisplayInfo call = c.CallDisplayList().get(callId);
                UserPrefsSettings userPrefs = SharedSettings.Instance().UserPrefs();
                SharedSettings l_settings = SharedSettings.Instance();
                // Reject the SIP call while a cellular call is active or ringing
                if(c.Service().TelephonyMonitor().getState() == TelephonyListener.State.OFF_HOOK || c.Service().TelephonyMonitor().getState() == TelephonyListener.State.RINGING) {
                    // Runs before the event is examined, so every event arriving while the phone
                    // line is busy or ringing declines the SIP call and ends it.
                    c.DeclineCall(callId);
                    return new StateCallEnded();
                }
                if( e.Id() == EventId.CALL_STATE ) {
                    Log.v(CSM_TAG, "call state change event received");
                    Events.CallStateChange ev = (Events.CallStateChange) e;
                    boolean videoActive = ev.VideoActive();
                    boolean sendingVideo = ev.SendingVideo();
                    // RINGING is where the user is alerted: call screen, ringtone or waiting tone,
                    // vibration, echo setting, then the observer update.
                    if( ev.CallState() == CallDisplayState.RINGING) {
                        Log.v(CSM_TAG, " call ringing ");
                        c.Service().AcquireFullPowerWake();
                        call.stateString = "Incoming Call";
                        call.startDate = new Date();
                        Log.v(CSM_TAG, "Incoming call starting activity" + callId);
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context rather than from an activity.
                        Intent startIntent = new Intent(SessionTalkApp.getContext().getApplicationContext(), CallScreen.class);
                        startIntent.putExtra("dial", false);
                        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startIntent.putExtra("incoming_call", true);
                        SessionTalkApp.getContext().getApplicationContext().startActivity(startIntent);
                        if (userPrefs.playRingtone) {
                            // The display list already holds this call, so a size of 1 means it is
                            // the only call and rings through the speaker; with one call already
                            // active the size is 2 and only the call-waiting tone plays.
                            if(c.CallDisplayList().size() < 2) {
                                c.Service().SetSpeakerOn(true);
                                c.Service().PlayRingtone();
                            }
                            else {
                                toneg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                            }
                        }
                        if (userPrefs.vibrate) {
                            // The pattern waits 0 ms, vibrates 200 ms and pauses 500 ms; a repeat
                            // index of 0 loops it until the vibrator is cancelled in
                            // StateEstablished or StateCallEnded.
                            long pattern[] = {0, 200, 500};
                            c.Service().GetVibrator().vibrate(pattern, 0);
                        }
                        // Echo cancellation is applied per the user preference before the observer
                        // is told of the incoming call.
                        c.SetEchoMode(userPrefs.echoCancellation);
                        Log.v(CSM_TAG, "Call size greater than 1 informing observer  new incoming call" + callId);
                        c.InformObserverOfStatus(CallDisplayState.INCOMINGCALL, callId , videoActive, sendingVideo);
                    }
                    else if( ev.CallState() == CallDisplayState.FORWARDING) {
                        // A forwarded call is stamped missed and forwarded with a fresh start
                        // date, then reported ended and moved to StateCallEnded for logging.
                        call.callDirection=CallType.MISSED;
                        call.startDate = new Date();
                        call.forwarded = true;
                        List<Profile> l_profileList = l_settings.SipAccounts();
                        Iterator<Profile> i = l_profileList.iterator();
                        boolean found = false;
                        while (i.hasNext() && !found) {
                            Profile thisProfile = i.next();
                            if (thisProfile.ProfileId == call.profileId) {
                                found = true;
                            }
                        }
                        Log.v(CSM_TAG, " Forwarding call ...");
                        c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                        ret = new StateCallEnded();
                    }
                    else if (ev.CallState() == CallDisplayState.INACTIVE)
                    {
                        // Inactive and remote-hold both mean the media session exists, so the call
                        // moves to StateEstablished while the observer sees the specific state.
                        c.InformObserverOfStatus(CallDisplayState.INACTIVE, callId);
                        Log.v(CSM_TAG, " Now InActive ...");
                        ret = new StateEstablished();
                    }
                    else if( ev.CallState() == CallDisplayState.REMOTEHOLD)  {
                        c.InformObserverOfStatus(CallDisplayState.REMOTEHOLD, callId);
                        Log.v(CSM_TAG, " Now on RemoteHold ...");
                        ret = new StateEstablished();
                    }
                    else if (ev.CallState() == CallDisplayState.ESTABLISHED) {
                        Log.v(CSM_TAG, "Setting info to Established");
                        // The video flags from the event are passed on so the call screen can open
                        // in the right media mode.
                        c.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId, videoActive, sendingVideo);
                        ret = new StateEstablished();
                    }
                    else if( ev.CallState() == CallDisplayState.CALL_ENDING ) {
                        Log.v(CSM_TAG, " call ending ...");
                        ret = new StateTerminating();
                    }
                    else if (ev.CallState() == CallDisplayState.CALL_ENDED || ev.CallState() == CallDisplayState.REJECTING ){
                        Log.v(CSM_TAG, " call ended ...");
                        c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                        ret = new StateCallEnded();
                    }
                } else if (e.Id() == EventId.CALL_STATE_ALERT ) {
                    Log.v(CSM_TAG, "call state change event received");
                    Events.CallStateChangeAlert ev = (Events.CallStateChangeAlert) e;
                    // Only ESTABLISHED is acted on for alert events here; other alert states are
                    // ignored.
                    if( ev.CallState() == CallDisplayState.ESTABLISHED ) {
                        Log.v(CSM_TAG, "CALL_STATE_ALERT going to Established");
                        c.Service().AcquireFullPowerWake();
                        c.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                        ret = new StateEstablished();
                    }
                } else if( e.Id() == EventId.ACCEPT_CALL ) {
                    Log.v(CSM_TAG, " Accepting call ");
                    // The speaker switched on for ringing is turned off before the call is
                    // accepted; the state stays the same until a CALL_STATE event reports the
                    // result.
                    c.Service().SetAudioMode(userPrefs.audiomode);
                    c.Service().SetSpeakerOn(false);
                    c.AcceptCall(callId);
                } else if( e.Id() == EventId.DECLINE_CALL ) {
                    // Declining does not change state here; the move to StateCallEnded comes from
                    // a later CALL_ENDED or REJECTING call-state event.
                    c.DeclineCall(callId);
                } else if( e.Id() == EventId.END_CALL ) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    c.EndCall(callId);
                    c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    ret = new StateCallEnded();
                } else if( e.Id() == EventId.SHUTDOWN ) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    ret = new StateCallShutdown();
                } else
                    Log.v(CSM_TAG, "Not interested in this event." + e.Id() );
            }catch(Exception ex) {
                Log.v(CSM_TAG, " StateIncomingCall unknown exception ...");
                c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                ret = new StateCallEnded();
            }
            return ret;
        }
    }

    /**
     * Outgoing call waiting for an answer: call-state events move it to established, terminating
     * or ended, passing the status code and reason text to the observer for ending and ended.
     */
    public static class StateTrying implements CallBase {

        @Override
        public CallBase OnEnter(CallControl c, int callId) {
            Log.v(CSM_TAG, "StateTrying Entering");
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl c, int callId, CallMachineEvent e) {
            CallBase ret = null;
            try {
                Log.v(CSM_TAG, "Processing state: StateTrying");
                CallDisplayInfo call = c.CallDisplayList().get(callId);
                UserPrefsSettings userPrefs = SharedSettings.Instance().UserPrefs();
                if( e.Id() == EventId.CALL_STATE ) {
                    Log.v(CSM_TAG, "call state change event received");
                    Events.CallStateChange ev = (Events.CallStateChange) e;
                    int code = ev.Code();
                    String reason = ev.StatusText();
                    // Established, remote hold and inactive all lead to StateEstablished, each
                    // with its own status for the observer.
                    if (ev.CallState() == CallDisplayState.ESTABLISHED) {
                        c.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                        Log.v(CSM_TAG, " StateTrying setting  Established ...");
                        ret = new StateEstablished();
                    } else if (ev.CallState() == CallDisplayState.REMOTEHOLD) {
                        ret = new StateEstablished();
                        c.InformObserverOfStatus(CallDisplayState.REMOTEHOLD, callId);
                        Log.v(CSM_TAG, " Now on RemoteHold ...");
                    } else if (ev.CallState() == CallDisplayState.INACTIVE) {
                        ret = new StateEstablished();
                        c.InformObserverOfStatus(CallDisplayState.INACTIVE, callId);
                        Log.v(CSM_TAG, " Now InActive ...");
                    } else if (ev.CallState() == CallDisplayState.CALL_ENDING) {
                        Log.v(CSM_TAG, " call ending ...");
                        // The status code and reason text from the event go to the observer so the
                        // screen can show why the call failed.
                        c.InformObserverOfStatus(CallDisplayState.CALL_ENDING, callId, code, reason);
                        ret = new StateTerminating();
                    } else if (ev.CallState() == CallDisplayState.CALL_ENDED) {
                        Log.v(CSM_TAG, " call ending ...");
                        c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId, code, reason);
                        ret = new StateCallEnded();
                    }
                } else if( e.Id() == EventId.END_CALL ) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    // A user hang-up while still trying ends the call at once and reports
                    // CALL_ENDED without waiting for the remote side.
                    c.EndCall(callId);
                    c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    ret = new StateCallEnded();
                } else if( e.Id() == EventId.SHUTDOWN ) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    ret = new StateCallShutdown();
                } else
                    Log.v(CSM_TAG, "Not interested in this %d event" + e.Id());
            } catch(Exception ex) {
                Log.v(CSM_TAG, " StateTrying unknown exception ...");
                c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                ret = new StateCallEnded();
            }
            return ret;
        }
    }

    /**
     * Active call: it handles hold, mute, video, DTMF, merge, split and transfers, and updates the
     * shown party when a transfer or replacement changes who is on the line.
     */
    public static class StateEstablished implements CallBase {
        /**
         * Set by an ALERTING alert and consumed by the next ESTABLISHED event, which copies
         * display and called into the call's display fields.
         */
        private boolean posstransfer = false;
        private boolean mReferring = false;
        private String called;
        private String display;

        @Override
        public CallBase OnEnter(CallControl c, int callId) {
            // Declared outside the first try so the cloud registration in the second try can send
            // the same tag.
            String taginfo = "";
            try {
                Log.v(CSM_TAG, "StateEstablished Entering");
                CallDisplayInfo call = c.CallDisplayList().get(callId);
                call.state = CallDisplayState.ESTABLISHED;
                // Ringing, vibration, ringtone and the call-waiting tone all stop here, since this
                // state can be reached from both incoming and outgoing paths.
                c.StopLocalRinging();
                c.Service().GetVibrator().cancel();
                c.Service().StopRingtone();
                toneg.stopTone();
                UserPrefsSettings userPrefs = SharedSettings.Instance().UserPrefs();
                c.Service().SetAudioMode(userPrefs.audiomode);
                // Started on every entry to this state; CALL_ENDING, CALL_ENDED, StateTerminating
                // and StateCallEnded all stop it.
                c.CallTimerStart(callId);
                Context con = SessionTalkApp.getContext().getApplicationContext();
                taginfo = con.getString(R.string.sessioncloud_type);
                Config cfg = SharedSettings.Instance().GetConfig();
                // Cloud registration is skipped when session cloud is off in the config or the
                // app's cloud type equals the white-label value.
                if(!cfg.sessioncloud)
                    return null;
                if(taginfo.equals(SessionTalkActivity.kWhitelabel)) {
                    return null;
                }
            } catch(Exception ex) {
                Log.v(CSM_TAG, " StateTrying unknown exception ...");
                c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                // Only a failure in the local setup above ends the call; failures in the cloud
                // step below are swallowed.
                return new StateCallEnded();
            }
            try {
                CallDisplayInfo call = c.CallDisplayList().get(callId);
                // The username of the call's profile, the config cloud id and the type tag are
                // sent to the addSessionClouduser cloud function.
                Profile thisProfile = SharedSettings.Instance().GetProfile(call.profileId);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("username", thisProfile.Username);
                Config cfg = SharedSettings.Instance().GetConfig();
                params.put("cloudid", cfg.cloudid);
                params.put("classtype", taginfo);

                // The request runs in the background and its callback ignores both result and
                // error, so the call goes on whatever the cloud returns.
                ParseCloud.callFunctionInBackground("addSessionClouduser", params, new FunctionCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                    }
                });
            }catch(Exception ex){};
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl c, int callId, CallMachineEvent e) {
            // Most requests here act on CallControl without a transition; only ending, ended,
            // referred, END_CALL and SHUTDOWN return a new state.
            CallBase ret = null;
            try {
                Log.v(CSM_TAG, "Processing state: StateEstablished");
                CallDisplayInfo call = c.CallDisplayList().get(callId);
                UserPrefsSettings userPrefs = SharedSettings.Instance().UserPrefs();
                if( e.Id() == EventId.CALL_STATE ) {
                    Log.v(CSM_TAG, "call state change event received");
                    Events.CallStateChange ev = (Events.CallStateChange) e;
                    int code = ev.Code();
                    String msg = ev.StatusText();
                    boolean videoActive = ev.VideoActive();
                    boolean sendingVideo = ev.SendingVideo();
                    // The timer is stopped here and again in StateTerminating.OnEnter, so the call
                    // length is fixed as soon as ending starts.
                    if( ev.CallState() == CallDisplayState.CALL_ENDING ) {
                        c.CallTimerStop(callId);
                        Log.v(CSM_TAG, " call ending ...");
                        ret = new StateTerminating();
                    }
                    else if (ev.CallState() == CallDisplayState.ESTABLISHED) {
                        // For example, after an ALERTING alert with display "Sales" and called
                        // "2002", the party shows "Sales" and the number "2002"; with an empty
                        // display it shows "2002" for both, and the flag is cleared so later
                        // ESTABLISHED events leave them alone.
                        if(posstransfer) {
                            if(!display.equals("")) {
                                call.calledPartyString = display;
                            } else
                                call.calledPartyString = called;
                            call.dialledNumber = called;
                            posstransfer = false;
                        }
                        c.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId, videoActive, sendingVideo);
                        Log.v(CSM_TAG, " Established ...");
                    }
                    else if (ev.CallState() == CallDisplayState.LOCALHOLD)
                    {
                        c.InformObserverOfStatus(CallDisplayState.LOCALHOLD, callId);
                        Log.v(CSM_TAG, " Now on LocalHold ...");
                    }
                    else if (ev.CallState() == CallDisplayState.REMOTEHOLD)  {
                        c.InformObserverOfStatus(CallDisplayState.REMOTEHOLD, callId);
                        Log.v(CSM_TAG, " Now on RemoteHold ...");
                    }
                    else if( ev.CallState() == CallDisplayState.CALL_ENDED ) {
                        c.CallTimerStop(callId);
                        Log.v(CSM_TAG, " call ending ...");
                        c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId, code, msg);
                        ret = new StateCallEnded();
                    }
                    else if( ev.CallState() == CallDisplayState.REFERRING ) {
                        mReferring = true;
                        c.InformObserverOfStatus(CallDisplayState.REFERRING, callId );
                        Log.v(CSM_TAG, " attempting transfer ...");
                    }
                    else if( ev.CallState() == CallDisplayState.INACTIVE ) {
                        c.InformObserverOfStatus(CallDisplayState.INACTIVE, callId );
                        Log.v(CSM_TAG, " Now InActive ...");
                    }
                    else if( ev.CallState() == CallDisplayState.REFER_PROGRESSING ) {
                        c.InformObserverOfStatus(CallDisplayState.REFER_PROGRESSING, callId );
                        Log.v(CSM_TAG, " transferring call ...");
                    }
                    else if( ev.CallState() == CallDisplayState.REFERRED) {
                        // A completed transfer ends this call and, when GetAlternateCall returns
                        // an id other than -1, the linked call too, before reporting CALL_ENDED.
                        c.InformObserverOfStatus(CallDisplayState.REFERRED, callId );
                        Log.v(CSM_TAG, " transferring call ...");
                        c.EndEstablishedCall(callId);
                        int id = c.GetAlternateCall(callId);
                        if (id != -1) {
                            c.EndEstablishedCall(id);
                        }
                        c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId );
                        ret = new StateCallEnded();
                    } else if( ev.CallState() == CallDisplayState.REFER_FAILED ){
                        // A failed transfer keeps the call established and passes the status code
                        // and message to the observer.
                        c.InformObserverOfStatus(CallDisplayState.REFER_FAILED, callId, code, msg );
                        Log.v(CSM_TAG, " refer failed ...");
                    }
                } else if (e.Id() == EventId.CALL_STATE_ALERT ) {
                    Log.v(CSM_TAG, "call state change event received");
                    Events.CallStateChangeAlert ev = (Events.CallStateChangeAlert) e;
                    // Only records the new party; it is applied when the next ESTABLISHED
                    // call-state event arrives.
                    if( ev.CallState() == CallDisplayState.ALERTING ) {
                        posstransfer = true;
                        display = ev.DisplayName();
                        called = ev.CalledParty();
                    } else if( ev.CallState() == CallDisplayState.REPLACEDCALL ) {
                        String displayname = ev.DisplayName();
                        String calleeName = ev.CalledParty();
                        if( !displayname.equals("")) {
                            call.calledPartyString = displayname;
                        } else
                            call.calledPartyString = calleeName;
                        call.dialledNumber = calleeName;
                        c.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                        Log.v(CSM_TAG, " Now on REPLACEDCALL ...");
                    }
                } else if( e.Id() == EventId.TRANSFER_CALL ) {
                    Events.TransferCall ev = (Events.TransferCall) e;
                    // Transfer starts with a REFER; the attended flag and alternate call id are
                    // passed through, and the result arrives later as REFERRING,
                    // REFER_PROGRESSING, REFERRED or REFER_FAILED.
                    c.Refer(ev.DestinationAddress(), callId, ev.AttendedTransfer(), ev.AlternateId());
                } else if( e.Id() == EventId.REFER_CALL ) {
                    CallDisplayInfo l_callDisplayInfo = c.CallDisplayList().get(callId);
                    Events.ReferEvent ev = (Events.ReferEvent) e;
                    String displayname = ev.DisplayName();
                    String calleeName = ev.RemoteUsername();
                    // Same display-name rule as a replaced call: a non-empty display name wins,
                    // otherwise the remote username is shown.
                    if( !displayname.equals("") ) {
                        l_callDisplayInfo.calledPartyString = displayname;
                    } else
                        l_callDisplayInfo.calledPartyString = calleeName;
                    l_callDisplayInfo.dialledNumber = calleeName;
                    c.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                    Log.v(CSM_TAG, " Now on REFERREDCALL ...");
                } else if (e.Id() == EventId.TARGET_REFRESH) {
                    c.TargetRefreshCall(callId);
                    Log.v("", "Targetrefresh callId = " + callId);
                } else if(e.Id() == EventId.TELEPHONY_EVENT) {
                    Events.TelephonyEvent ev = (Events.TelephonyEvent)e;
                    // A cellular call going off-hook or ringing puts this SIP call on hold and
                    // stops recording, the same steps as a user HOLD.
                    if(ev.TelephonyState() == TelephonyListener.State.OFF_HOOK || ev.TelephonyState() == TelephonyListener.State.RINGING) {
                        c.Hold(callId);
                        // The false argument here differs from the true passed in StateCallEnded,
                        // where recording stops for good.
                        c.StopCallRecording(callId, false);
                        Log.v("", "Call on Hold TELEPHONY_EVENT callId = " + callId);
                    }
                } else if(e.Id() == EventId.HOLD) {
                    c.Hold(callId);
                    c.StopCallRecording(callId, false);
                    Log.v("", "Call on Hold StopCallRecording callId = " + callId);
                }
                else if(e.Id() == EventId.UNHOLD) {
                    c.UnHold(callId);
                    // Recording resumes together with the unhold, mirroring the stop done on hold.
                    c.ResumeCallRecording(callId);
                    Log.v("", "Call UnHold StartCallRecording callId = " + callId);
                }
                else if(e.Id() == EventId.MUTE) {
                    c.MuteCall(true, callId);
                }
                else if(e.Id() == EventId.ADD_VIDEO) {
                    c.AddVideo(callId);
                }
                else if(e.Id() == EventId.REMOVE_VIDEO) {
                    c.RemoveVideo(callId);
                }
                else if(e.Id() == EventId.SEND_VIDEO) {
                    Events.SendVideoEvent v = (Events.SendVideoEvent)e;
                    boolean sendingVideo = v.SendingVideo();
                    c.SendVideoForCall(sendingVideo, callId);
                }
                else if(e.Id() == EventId.TOGGLE_CAMERA) {
                    c.SetEngineBackCamera();
                }
                else if(e.Id() == EventId.UNMUTE) {
                    c.MuteCall(false, callId);
                }
                else if(e.Id() == EventId.DTMF_DIGIT) {
                    Events.DTMFDigit l_digit = (Events.DTMFDigit) e;
                    int digit = l_digit.Digit();
                    Log.v(CSM_TAG, "Got DTMF digit " + digit);
                    c.SendInCallDTMF(callId, digit);
                }
                else if(e.Id() == EventId.DTMF_STOP) {
                    Log.v(CSM_TAG, "Got DTMF STOP ");
                    c.StopDtmfChar(callId);
                }
                else if(e.Id() == EventId.MERGE_CALL) {
                    Log.v(CSM_TAG, "merge call...");
                    c.MergeCall(callId);
                }
                else if(e.Id() == EventId.SPLIT_CALL) {
                    Log.v(CSM_TAG, "split call...");
                    c.SplitCall(callId);
                }
                else if( e.Id() == EventId.END_CALL ) {
                    Log.v(CSM_TAG, "End call event received move back to Idle ...");
                    // Established calls are ended with EndEstablishedCall rather than EndCall,
                    // then reported ended.
                    c.EndEstablishedCall(callId);
                    c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    ret = new StateCallEnded();
                } else if( e.Id() == EventId.SHUTDOWN ) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    ret = new StateCallShutdown();
                } else if ( e.Id() == EventId.DTMF_INFO ) {
                    // DTMF info responses are handed to CallControl for this call with no state
                    // change.
                    c.ProcessDtmfInfoResponse( callId );
                }
                else {
                    Log.v(CSM_TAG, "Not interested in this %d event." + e.Id() );
                }
            } catch (Exception ex) {
                Log.v(CSM_TAG, " StateEstablished unknown exception ...");
                c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                ret = new StateCallEnded();
            }
            return ret;
        }
    }

    /**
     * Waits for the final CALL_ENDED after the call began ending; END_CALL during this wait forces
     * the end.
     */
    public static class StateTerminating implements CallBase {

        @Override
        public CallBase OnEnter(CallControl c, int callId) {
            Log.v(CSM_TAG, "StateTerminating Entering");
            // Stops the timer in case the move here skipped the stop in StateEstablished, as on
            // the path from StateIncomingCall.
            c.CallTimerStop(callId);
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl c, int callId, CallMachineEvent e) {
            CallBase ret = null;
            try {
                Log.v(CSM_TAG, "Processing state: StateTerminating");
                CallDisplayInfo call = c.CallDisplayList().get(callId);
                UserPrefsSettings userPrefs = SharedSettings.Instance().UserPrefs();
                if (e.Id() == EventId.CALL_STATE) {
                    Log.v(CSM_TAG, "call state change event received");
                    Events.CallStateChange ev = (Events.CallStateChange) e;
                    // Every other call-state value is ignored here, so only CALL_ENDED finishes
                    // the wait.
                    if (ev.CallState() == CallDisplayState.CALL_ENDED) {
                        Log.v(CSM_TAG, " call ending ...");
                        c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                        ret = new StateCallEnded();
                    }
                } else if (e.Id() == EventId.END_CALL) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    c.EndCall(callId);
                    c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    ret = new StateCallEnded();
                } else if (e.Id() == EventId.SHUTDOWN) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    ret = new StateCallShutdown();
                } else
                    Log.v(CSM_TAG, "Not interested in this %d event." + e.Id());
            } catch(Exception ex) {
                Log.v(CSM_TAG, " StateTerminating unknown exception ...");
                c.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                ret = new StateCallEnded();
            }
            return ret;
        }
    }

    /**
     * Cleanup for a finished call: it stops media and alerts, logs the call, removes it from
     * CallControl's lists, passes focus to any other call, and when none remain resets app-wide
     * call state.
     */
    public static class StateCallEnded implements CallBase {
        @Override
        public CallBase OnEnter(CallControl c, int callId) {
            try {
                Log.v(CSM_TAG, "StateCallEnded Entering");
                // Recording, notification, wake lock, ringing, vibration, audio mode, ringtone,
                // tone and timer are all shut down before the call is logged.
                c.StopCallRecording(callId, true);
                c.CloseRecordAudio(callId);
                CallDisplayInfo call;
                c.Service().CancelCallNotif();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    c.Service().ReleaseFullPowerWake();
                }
                c.StopLocalRinging();
                c.Service().GetVibrator().cancel();
                c.Service().SetAudioModeInCall(IncallMode.NORMAL);
                c.Service().StopRingtone();
                toneg.stopTone();
                c.CallTimerStop(callId);
                Log.v(CSM_TAG, "State Machine End call state");
                call = c.CallDisplayList().get(callId);
                // The call is added to the log and saved while its display entry still exists,
                // since the entry is removed a few lines below.
                c.AddToCallLog(call, callId);
                c.Service().SaveCallLog();
                // The alternate call is looked up before this call is removed so that it can
                // become current and its state can be resent to the observer.
                int id = c.GetAlternateCall(callId);
                if (id != -1) {
                    c.SetCurrentCall(id);
                }
                Log.v(CSM_TAG, "removing call" + callId);
                c.CallDisplayList().remove(callId);
                c.StateMachineList().remove(Integer.valueOf(callId));
                if (id != -1) {
                    CallDisplayInfo thisCall = c.CallDisplayList().get(id);
                    // Resends the surviving call's own state so the screen switches to it instead
                    // of showing this call as ended.
                    c.InformObserverOfStatus(thisCall.state, id);
                }
                boolean found = false;
                // Removes the first group whose primary call is this one; iterator removal avoids
                // a concurrent modification while looping.
                Iterator<CallGroup> i = c.GetCallGroups().iterator();
                while (i.hasNext() && !found) {
                    CallGroup t = i.next();
                    if (t.primaryCall == callId) {
                        found = true;
                        Log.v(CSM_TAG, "removing group" + callId);
                        i.remove();
                    }
                }
                // Only when no call is left are the lifecycle, push, audio-route and transfer
                // settings reset and the dismiss and broadcast sent.
                if (c.CallDisplayList().size() == 0) {
                    Profile l_profile = SharedSettings.Instance().GetProfile(call.profileId);
                    boolean l_reregProfile = false;
                    if (l_profile != null) {
                        boolean pushtext = false;
                        SharedSettings l_settings = SharedSettings.Instance();
                        // The push flag is read only when the profile has an entry in
                        // PushCallsList; with no entry it stays false.
                        if (l_settings.PushCallsList().containsKey(l_profile.ProfileId)) {
                            Boolean value = l_settings.PushCallsList().get(l_profile.ProfileId);
                            pushtext = value.booleanValue();
                        }
                        // Re-registration is needed only when the profile blocks registration for
                        // push calls and its push entry is true.
                        if (l_profile != null && l_profile.blockregpushcall && pushtext) {
                            l_reregProfile = true;
                        }
                    }
                    SessionTalkLifeCycleObserver.SetCallActive(false);
                    // In the background the app goes to the push state; in the foreground a
                    // profile needing re-registration has its push entry removed and its blocked
                    // accounts synced, so a profile with blockregpushcall and entry true is synced
                    // only when the app is visible.
                    if (SessionTalkApp.ApplicationLifeCycle().InBackground()) {
                        SessionTalkLifeCycleObserver.MovetoPushState();
                    } else if (l_profile != null && l_reregProfile) {
                        if (SharedSettings.Instance().PushCallsList().containsKey(l_profile.ProfileId)) {
                            SharedSettings.Instance().PushCallsList().remove(l_profile.ProfileId);
                        }
                        c.SyncBlockedRegPushAccounts(l_profile.ProfileId);
                    }
                    SharedSettings l_settings = SharedSettings.Instance();
                    // The audio route goes back to the voice-call stream and the transferring flag
                    // is cleared for the next call.
                    l_settings.setCurrentAudioRoute(AudioManager.STREAM_VOICE_CALL);
                    l_settings.transferring = false;
                    c.InformObserverOfStatus(CallDisplayState.DISMISS, callId);
                    c.CallEndedBroadcast();
                }
                // Push profiles of this call's profile are cleared on every end, even when other
                // calls remain.
                c.ClearPushProfiles(call.profileId);
            } catch (Exception ex) {
                Log.v(CSM_TAG, "StateCallEnded Exception ");
                // The failure path repeats the removal and last-call steps but skips the call log
                // and the stopping of tone and vibration.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    c.Service().ReleaseFullPowerWake();
                }
                CallDisplayInfo call;
                call = c.CallDisplayList().get(callId);
                // As on the normal path, the alternate call is found before removal so it can
                // become current.
                int id = c.GetAlternateCall(callId);
                if(id != -1) {
                    c.SetCurrentCall(id);
                }
                Log.v(CSM_TAG, "removing call" + callId);
                c.CallDisplayList().remove(callId);
                c.StateMachineList().remove(Integer.valueOf(callId));
                boolean found = false;
                Iterator<CallGroup> i = c.GetCallGroups().iterator();
                while (i.hasNext() && !found) {
                    CallGroup t = i.next();
                    if (t.primaryCall == callId) {
                        found = true;
                        Log.v(CSM_TAG, "removing group" + callId);
                        i.remove();
                    }
                }
                if(c.CallDisplayList().size() == 0) {
                    SessionTalkLifeCycleObserver.SetCallActive(false);
                    Profile l_profile = SharedSettings.Instance().GetProfile(call.profileId);
                    boolean l_reregProfile = false;
                    if(l_profile != null) {
                        boolean pushtext = false;
                        SharedSettings l_settings = SharedSettings.Instance();
                        if(l_settings.PushCallsList().containsKey(l_profile.ProfileId)) {
                            Boolean value = l_settings.PushCallsList().get(l_profile.ProfileId);
                            pushtext = value.booleanValue();
                        }
                        if(l_profile != null && l_profile.blockregpushcall && pushtext) {
                            l_reregProfile = true;
                        }
                    }
                    SessionTalkLifeCycleObserver.SetCallActive( false );
                    if( SessionTalkApp.ApplicationLifeCycle().InBackground() ) {
                        SessionTalkLifeCycleObserver.MovetoPushState();
                    } else if( l_profile != null && l_reregProfile ) {
                        Log.v(CSM_TAG, "reregister blocked reg accounts");
                        // Unlike the normal path, the whole push calls list is cleared rather than
                        // only this profile's entry, and the transferring flag is left unchanged.
                        SharedSettings.Instance().PushCallsList().clear();
                        c.SyncBlockedRegPushAccounts(l_profile.ProfileId);
                    }
                    SharedSettings.Instance().setCurrentAudioRoute(AudioManager.STREAM_VOICE_CALL);
                    Log.v(CSM_TAG, "Call ended dismissing call" + callId);
                    c.InformObserverOfStatus(CallDisplayState.DISMISS, callId);
                    c.CallEndedBroadcast();
                }
            }
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl c, int callId, CallMachineEvent e) {
            // Any event after the call has ended moves back to StateIdle, except SHUTDOWN, which
            // moves to StateCallShutdown.
            Log.v(CSM_TAG, "Processing state: StateCallEnded");
            CallBase ret = null;
            if( e.Id() == EventId.SHUTDOWN ) {
                Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                ret = new StateCallShutdown();
            } else
                ret = new StateIdle();
            return ret;
        }
    }

    /**
     * Final state: it takes no action on entry and ignores every event.
     */
    public static class StateCallShutdown implements CallBase {

        @Override
        public CallBase OnEnter(CallControl c, int callId) {
            Log.v(CSM_TAG, "StateCallShutdown Entering");
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl c, int callId, CallMachineEvent e) {
            Log.v(CSM_TAG, "StateCallShutdown processing");
            // Always null, so no event leads out of this state.
            return null;
        }
    }

    static {
        // One ToneGenerator is shared by all calls, on the system stream at volume 50 out of 100.
        // It is created once when the class loads, and the states that use it all depend on it.
        toneg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50);
    }
}
