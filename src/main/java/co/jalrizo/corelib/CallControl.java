/*
 * Links a native SIP call engine to the Android app: the Java wrappers pass the stored
 * conversation manager handle to native methods, and methods such as IncomingCall,
 * CallStateChanged and the codec observers turn engine reports into CallDisplayInfo updates and
 * events sent through the owning BackgroundEngine. Per-call state lives in maps keyed by integer
 * call id: one call state machine, one display record, and call and recording duration timers.
 * Queued CallMachineEvents move each call's state machine through ProcessEvent, and forked legs of
 * one invite are tracked in CallGroups so that a leg which connects takes over the primary leg's
 * entries. SetConversationManager has to run before the wrappers do real work, because
 * conversationManager_ starts at 0. The class also plays the local ringtone, records calls and
 * groups finished calls into the shared call log.
 */
package co.jalrizo.corelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Message;
import android.view.SurfaceView;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;

public class CallControl {

    private static final String CALLCONTROL_TAG = "CALL_CONTROL";

    public static final String DISMISS_INCALL_INTENT = "co.jalrizo.corelib.action.DISMISS_INCALL";
    public static final String INCALL_INTENT = "co.jalrizo.corelib.action.INCALL_STATE";

    /**
     * Owning engine, used for UI handlers, notifications, call and registration event dispatch,
     * and localized strings.
     */
    private BackgroundEngine mService;

    /**
     * FIFO of pending state machine events. It is filled elsewhere and drained by
     * ProcessEventQueue.
     */
    private Queue<CallMachineEvent> mEventQueue;

    /**
     * Static, so every CallControl instance shares one missed call count. AddToCallLog raises it
     * and passes it to UpdateMissedNotif, and ClearMissedCalls resets it.
     */
    private static int mMissedCalls = 0;

    private boolean mProcessingEvent;

    /**
     * Call id to current state. The value is null from NewCallResource until ProcessEvent handles
     * the first event for that id and puts a StateIdle there.
     */
    HashMap<Integer, CallStateMachine.CallBase> mStateMachineList;
    /**
     * Call id to the mutable display record that the timers, observers, recording and call log all
     * read and write.
     */
    private HashMap<Integer, CallDisplayInfo> mDisplayList;

    /**
     * Null means no full screen timer is running. FullScreenTimerStart only builds a timer while
     * this is null, so at most one exists at a time.
     */
    ResipTimer mFullScreenTimer = null;
    /**
     * One duration timer per call id, kept so that CallTimerStop can find it later.
     */
    HashMap<Integer, ResipTimer> mCallTimerList;
    HashMap<Integer, ResipTimer> mRecordCallTimerList;

    /**
     * A single flag for the whole class, not one per call. DetermineCallState sets it from
     * whichever call reported last.
     */
    private boolean mOnHold = false;
    private boolean mConferencing = false;

    private Notification  missedNotif;
    private NotificationManager mManager;

    /**
     * Ringtone player. It is non-null only between a successful StartLocalRinging and
     * StopLocalRinging, and localPlaying tracks the same span.
     */
    private MediaPlayer mediaPlayer = null;
    private boolean     localPlaying= false;

    /**
     * Plays the bundled incoming.mp3 in a loop until StopLocalRinging. It does nothing when a
     * player already exists, so repeated alert reports do not stack ringtones. An IOException
     * while the player is being built is caught here, so callers see no exception from that path
     * even though the method declares one.
     */
    public void  StartLocalRinging() throws IOException
    {
        if (mediaPlayer==null && localPlaying==false)
        {
            Log.v(CALLCONTROL_TAG, "Start local ringing");

            try {
                Context context = SessionTalkApp.getContext().getApplicationContext();
                AssetFileDescriptor afd;

                 // openFd works only on an asset stored uncompressed in the package. Otherwise it
                 // throws an IOException, which the catch below handles.
                 afd = context.getAssets().openFd("incoming.mp3");

                 mediaPlayer = new MediaPlayer();
                 // The descriptor refers to the whole application package, so the start offset and
                 // length are needed to pick out just this asset's bytes.
                 mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                 afd.close();
                 // Routes playback through the in-call audio stream, so the tone follows call
                 // volume and routing rather than the ringer settings.
                 mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                 mediaPlayer.setLooping(true);
                 // prepare is synchronous and must finish before start, or start fails.
                 mediaPlayer.prepare();
                 mediaPlayer.start();

                 if (mediaPlayer != null) {
                     localPlaying = true;
                 }
            }
            catch (IOException ex){

                // Releasing the player and resetting it to null means the guard at the top lets a
                // later StartLocalRinging try again from scratch.
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }

        }
    }

    /**
     * Acts only while a ringtone is playing. It clears both fields so the next StartLocalRinging
     * builds a fresh player, because a released MediaPlayer cannot be reused.
     */
    public void StopLocalRinging()
    {
        if (mediaPlayer!=null && localPlaying==true)
        {
            Log.v(CALLCONTROL_TAG, "Stop local ringing");

            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            localPlaying= false;
        }
    }

    /**
     * Package-private and bound to one engine. All collections are created here so the other
     * methods never need null checks on them. The native handle stays 0 until
     * SetConversationManager is called.
     */
    CallControl(BackgroundEngine service)
    {
        // Pointer back to the service transport
        mService = service;

        mStateMachineList=   new HashMap<Integer, CallStateMachine.CallBase>();
        mDisplayList=        new HashMap<Integer, CallDisplayInfo>();

        mCallTimerList=        new HashMap<Integer, ResipTimer>();
        mRecordCallTimerList=  new HashMap<Integer, ResipTimer>();

        mCallGroups=           new ArrayList<CallGroup>();

        mEventQueue=           new LinkedList<CallMachineEvent>();
    }

    private boolean mOnmute = false;

    private Context          appContext_ = null;
    /**
     * Opaque native handle passed as the last argument of each call-level native method.
     * AdjustSendVideoCodecs is the only method here that checks it for 0 first.
     */
    private long             conversationManager_=0;

    /* Init call variables for native code */
    public void SetConversationManager(long manager)
    {
        conversationManager_ = manager;
    }

    /**
     * Order matters: native variables are set up from the given handle first, then the Android
     * objects, and video only when the global video preference is on. Any exception is swallowed,
     * so a failed step leaves initialisation partial and the caller is not told.
     */
    public void InitLowLevel(long manager)
    {
        try {

            InitVars(manager);
            mService.InitAndroidObjects();

            if (SharedSettings.Instance().UserPrefs().enableGlobalVideo ==true) {
                mService.InitAndroidVideo();
            }

        }
        catch(Exception ex)
        {

        }
    }

    /**
     * Hands the Context to the native side through InitAppContext.
     */
    public void InitialiseAppContext(Context context)
    {
        InitAppContext(context);
    }

    public boolean CallMuted()
    {
        return mOnmute;
    }

    public boolean HoldState()
    {
        return mOnHold;
    }

    public boolean Conferencing()
    {
        return mConferencing;
    }

    /**
     * Changes only the flag. Merging or splitting the native call is done through MergeCall and
     * SplitCall.
     */
    public void SetConferencing(boolean state)
    {
        mConferencing = state;
    }

    /**
     * Registers a call id so that ProcessEvent will accept events for it. The null entry is
     * replaced with StateIdle on the first event. Registering an id that already exists resets its
     * state machine to null and replaces its display record. The lifecycle observer is told that a
     * call is active.
     */
    public void NewCallResource(int call, CallDisplayInfo  displayInfo)
    {
        Log.v(CALLCONTROL_TAG, "Adding new call" + call);

        mStateMachineList.put(call, null);
        mDisplayList.put(call, displayInfo);

        SessionTalkLifeCycleObserver.SetCallActive(true);
    }

    /**
     * Defaults to 0. The duration timers post UI updates only for the call whose id matches this
     * value.
     */
    private int mCurrentCallId;

    public void SetCurrentCall(int callId)
    {
        mCurrentCallId=callId;
    }

    public int GetCurrentCallId()
    {
        return mCurrentCallId;
    }

    /**
     * Returns the map itself, so changes made by callers change this object's state.
     */
    public HashMap<Integer, CallDisplayInfo> CallDisplayList()
    {
        return mDisplayList;
    }

    public HashMap<Integer, CallStateMachine.CallBase> StateMachineList()
    {
        return mStateMachineList;
    }

    /**
     * Starts a ResipTimer built with 1000 whose runnable adds one second to the call's displayed
     * duration on each run, then stores the timer under the call id.
     */
    public void   CallTimerStart(int callId)
    {
        Log.v(CALLCONTROL_TAG, "CallTimerStart for callId" + callId);

        // Takes the display record when it is constructed, so the call must already be registered
        // through NewCallResource. Otherwise mInfo is null and run throws.
        class CallRunnable implements Runnable {

            CallDisplayInfo mInfo=null;
            int  mCallid;

            CallRunnable(int callId)
            {
                mCallid=callId;
                mInfo = mDisplayList.get(mCallid);
            }

            public void run() {

                // Carries seconds into minutes and minutes into hours. At 0:59:59 the next run
                // gives count 60, which becomes minutes 60 with count 0, and that becomes hours 1
                // with minutes 0, giving 1:00:00.
                int count = mInfo.count;
                count++;

                if (count == 60)
                {
                    mInfo.minutes++;
                    count=0;
                }

                if (mInfo.minutes==60)
                {
                    mInfo.hours++;
                    mInfo.minutes=0;
                }

                mInfo.count = count;
                mInfo.seconds=count;

                // Calls in the background keep counting but send no messages, so switching the
                // current call shows the up-to-date duration straight away.
                if (mCallid==GetCurrentCallId())
                {
                    if (mService.IncallHandler() != null) {
                        Message message = mService.IncallHandler().obtainMessage();
                        // The message carries the live record, not a copy, so the handler reads
                        // whatever values the record holds when it processes the message.
                        message.obj = mInfo;

                        mService.IncallHandler().sendMessage(message);
                    }
                }
            }
        }

        ResipTimer timer = new ResipTimer(1000, new CallRunnable(callId));
        timer.start();

        mCallTimerList.put(callId, timer);

    }

    /**
     * Stops the timer but leaves its map entry in place. An id with no timer is ignored.
     */
    public void   CallTimerStop(int callId)
    {
        Log.v(CALLCONTROL_TAG, "CallTimerStop for callId" + callId);

        ResipTimer timer =  mCallTimerList.get(callId);

        if (timer !=null)
        {
            timer.stop();
        }
    }

    /**
     * Same pattern as CallTimerStart, but it uses the record* fields and RecordCallHandler. Those
     * fields are not reset here, so after a stop and resume the recording time continues from
     * where it stopped.
     */
    public void   RecordCallTimerStart(int callId)
    {
        Log.v(CALLCONTROL_TAG, "RecordCallTimerStart for callId" + callId);

        class RecordCallRunnable implements Runnable {

            CallDisplayInfo mInfo=null;
            int  mCallid;

            RecordCallRunnable(int callId)
            {
                mCallid=callId;
                mInfo = mDisplayList.get(mCallid);
            }

            public void run() {

                // Same carry as the call timer. A record time of 0:59:59 becomes 1:00:00 on the
                // next run.
                int count = mInfo.recordCount;
                count++;

                if (count == 60)
                {
                    mInfo.recordMinutes++;
                    count=0;
                }

                if (mInfo.recordMinutes==60)
                {
                    mInfo.recordHours++;
                    mInfo.recordMinutes=0;
                }

                mInfo.recordCount = count;
                mInfo.recordSeconds=count;

                if (mCallid==GetCurrentCallId())
                {
                    if (mService.RecordCallHandler() != null) {
                        Message message = mService.RecordCallHandler().obtainMessage();
                        message.obj = mInfo;
                        mService.RecordCallHandler().sendMessage(message);
                    }
                }
            }
        }

        ResipTimer timer = new ResipTimer(1000, new RecordCallRunnable(callId));
        timer.start();

        mRecordCallTimerList.put(callId, timer);
    }

    /**
     * Stops the recording timer for this call and keeps the map entry. An id with no timer is
     * ignored.
     */
    public void   RecordCallTimerStop(int callId)
    {
        Log.v(CALLCONTROL_TAG, "RecordCallTimerStop for callId" + callId);

        ResipTimer timer = mRecordCallTimerList.get(callId);

        if (timer !=null)
        {
            timer.stop();
        }
    }

    /**
     * Starts the single shared timer, built with 10000, which posts an empty message to
     * FullScreenHandler on each run. Calling this again while the timer exists keeps the existing
     * timer.
     */
    public void   FullScreenTimerStart()
    {
        Log.v(CALLCONTROL_TAG, "FullScreenTimerStart for callId");

        if (mFullScreenTimer == null)
        {
            class FullScreenRunnable implements Runnable {

                FullScreenRunnable(){

                }

                public void run() {

                    // A run that fires after FullScreenTimerStop has cleared the field posts
                    // nothing.
                    if (mFullScreenTimer !=null) {
                        if (mService.FullScreenHandler() != null) {
                            Message message = mService.FullScreenHandler().obtainMessage();
                            mService.FullScreenHandler().sendMessage(message);
                        }
                    }
                }
            }

            mFullScreenTimer = new ResipTimer(10000, new FullScreenRunnable());
            mFullScreenTimer.start();
        }
    }

    /**
     * Clearing the field lets the next FullScreenTimerStart build a new timer, and it also
     * silences a run that is already in flight.
     */
    public void   FullScreenTimerStop()
    {
        Log.v(CALLCONTROL_TAG, "FullScreenTimerStop for callId");

        if (mFullScreenTimer !=null) {
            mFullScreenTimer.stop();
            mFullScreenTimer = null;

        }
    }

    public BackgroundEngine Service()
    {
        return mService;
    }

    /**
     * Drains the queue in FIFO order. The flag stays set while events are handled, so events
     * queued during ProcessEvent are picked up by this same loop rather than by a nested one. An
     * exception from one event is logged and the loop moves on to the next.
     */
    public void ProcessEventQueue()
    {
        mProcessingEvent=true;

        while (!mEventQueue.isEmpty())
        {
            try {

                Log.v(CALLCONTROL_TAG, "Process event ");

                // The event is taken off the queue before it is handled, so an event that throws
                // is dropped rather than retried forever.
                CallMachineEvent event = mEventQueue.element();

                mEventQueue.remove();

                ProcessEvent(event);

            }
            catch (Exception e)
            {
                Log.v(CALLCONTROL_TAG, "Engine exception");
            }
        }

        mProcessingEvent=false;
    }

    /**
     * Handles one event. Events whose call id was never registered through NewCallResource are
     * dropped. The current state's OnEvent returns the next state or null. Each state returned is
     * stored, then its OnEnter may return yet another state, so a chain of transitions completes
     * within one call. For example, if OnEvent returns A and A.OnEnter returns B, and B.OnEnter
     * returns null, the map ends holding B.
     */
    public void ProcessEvent(CallMachineEvent event)
    {
        Log.v(CALLCONTROL_TAG, "ProcessEvent" );

        int callId = event.CallId();

        //re-try find call
        Iterator<Integer> it = mStateMachineList.keySet().iterator();

        Log.v(CALLCONTROL_TAG, "State machine size = " +  mStateMachineList.size());

        boolean foundCallId = false;
        int  key =-1;

        // A linear scan over the keys. Its result is the same as a containsKey check on callId.
        while (it.hasNext() && foundCallId == false)
        {
            key = it.next().intValue();

            if (key == callId)
            {
                foundCallId = true;
            }
        }

        if (foundCallId==true) {
            CallStateMachine.CallBase state = null;

            // Lazy creation: each registered call starts in StateIdle when its first event
            // arrives.
            if (mStateMachineList.get(key) == null) {
                state = new CallStateMachine.StateIdle();
                mStateMachineList.put(key, state);
            }

            state = mStateMachineList.get(key);

            CallStateMachine.CallBase newState;

            newState = state.OnEvent(this, key, event);

            while (newState != null) {
                state = newState;

                // The new state is stored before OnEnter runs, so code reached from OnEnter that
                // reads StateMachineList already sees the new state.
                mStateMachineList.put(key, state);

                newState = state.OnEnter(this, key);
            }
        }
    }

    /* Native functions */

    public native void InitVars(long manager);

    public native void ReferCall(String referTo, int callId, boolean attended, int referCallId, long manager);

    public native void EnableEcho(int enable, int option, long manager);

    public native boolean MakeCall(String sipAddress, int callId, long manager);

    public void MakeOutgoingSecondCallByRefer(ReferInfo referInfo, int profileId)
    {

    }

    public native void StartRecording(String fileName, int callId, long manager);

    public native void StopRecording(int callId, boolean writeFile, long manager);

    public native void TargetRefreshNative(int callId, long manager);

    public native void NativeEnableRendering(boolean local, boolean remote, long manager);

    public native void NativeRemoveVideo(int callId, long manager);

    public native void NativeAddVideo(int callId, long manager);

    public native void NativeAdjustSendVideoCodecs(boolean send, long manager);

    public native void MergeNativeCall(int callId, long manager);

    public native void SplitNativeCall(int callId, long manager);

    public native void MuteCall(int mute, int callId, long manager);

    public native void HoldNativeCall(int callId, long manager);

    public native void UnholdNativeCall(int callId, long manager);

    public native void EndNativeCall(int callId, long manager);

    public native void AnswerNativeCall(int callId, long manager);

    public native void RejectNativeCall(int callId, long manager);

    public native void CancelCall(int callId, long manager);

    public native void SendProvisionalResponseNative(int callId, long manager);

    public native void SendDtmfChar(int callId, int dtmfChar, int mode, long manager);

    public native void StopSendingDtmf(int callId, long manager);

    public native void CheckVideoRenderRate(int callId, long manager);

    public native void NativeEndRecording(int callId, long manager);

    public native void NativeSendVideoForCall(boolean send, int callId, long manager);

    public void ProcessDtmfInfoResponse(int statusCode)
    {

    }

    /**
     * Forwards to the engine's CallStateHandler. Any exception, including the one raised when no
     * handler is set, is swallowed, so with no handler the call does nothing.
     */
    public void StartCapturerCallBack()
    {
        try {
            mService.CallStateHandler().StartCapturer();
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * The only capturer callback that checks the handler for null before using it. Other
     * exceptions are swallowed as in its siblings.
     */
    public void StopCapturerCallBack()
    {
        try {
            if (mService.CallStateHandler() !=null) {
                mService.CallStateHandler().StopCapturer();
            }
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * This and the render view callbacks below all follow one pattern: delegate to
     * CallStateHandler and ignore any exception.
     */
    public void showRenderViewCallBack()
    {
        try {
            mService.CallStateHandler().ShowRenderView();
        }
        catch (Exception ex)
        {

        }
    }

    public void hideRenderViewCallBack()
    {
        try {
            mService.CallStateHandler().HideRenderView();
        }
        catch (Exception ex)
        {

        }
    }

    public void createRenderViewCallBack()
    {
        try {
            mService.CallStateHandler().createRenderView();
        }
        catch (Exception ex)
        {

        }
    }

    public void removeRenderViewCallBack()
    {
        try {
            mService.CallStateHandler().RemoveLocalRenderView();
        }
        catch (Exception ex)
        {

        }
    }

    public void removeRemoteRenderViewCallBack()
    {
        try {
            mService.CallStateHandler().RemoveRemoteRenderView();
        }
        catch (Exception ex)
        {

        }
    }

    public void createRemoteRenderViewCallBack()
    {
        try {
            mService.CallStateHandler().createRemoteRenderView();
        }
        catch (Exception ex)
        {

        }
    }

    public void CheckVideoPermissions()
    {

    }

    /**
     * Resets only the shared counter. The missed call notification is refreshed the next time
     * AddToCallLog calls UpdateMissedNotif.
     */
    public static void ClearMissedCalls()
    {
        mMissedCalls = 0;
    }

    /**
     * Turns a finished call into a CallDetail, updates the notification, and files the detail in
     * the shared call summary list. The same Date object is stamped on both info and detail as the
     * end time.
     */
    public void AddToCallLog(CallDisplayInfo info, int callId)
    {
        CallDetail  detail = new CallDetail();

        detail.name= info.calledPartyString;
        detail.number = info.dialledNumber;
        detail.phonetype = info.phonelabel;
        detail.sipAccount = info.accountName;

        info.endDate = new Date();
        detail.endDate = info.endDate;
        detail.endCallState = info.endCallState;

        detail.callType= info.callDirection;
        detail.startdate=info.startDate;
        detail.contactId=info.contactId;
        detail.profileId = info.profileId;
        detail.remoteUser = info.remoteUser;
        detail.sipAddress = info.sipAddress;
        detail.callId = callId;
        detail.recordFile = info.mp3File;
        detail.recordFileName = info.mp3FileName;
        detail.forwarded = info.forwarded;
        detail.forwardNumber = info.forwardNumber;

        // Second incoming and second outgoing calls are logged as plain incoming and outgoing, so
        // they group and display like any other call in that direction.
        if (detail.callType==CallType.SECOND_INCOMING)
        {
            detail.callType=CallType.INCOMING;
        }

        if (detail.callType==CallType.SECOND_OUTGOING)
        {
            detail.callType=CallType.OUTGOING;
        }

        // Tests info.callDirection, which is the same as detail.callType for MISSED, since only
        // the SECOND_ types are remapped.
        if (info.callDirection==CallType.MISSED)
        {
            mMissedCalls++;
            mService.UpdateMissedNotif(mMissedCalls);
        }
        else
        {
            mService.UpdateNotification();
        }

        SharedSettings settings = SharedSettings.Instance();

        try {

            // Consecutive calls to the same SIP address in the same direction share a summary. Two
            // outgoing calls in a row to sip:a@x land in one group, but an incoming call between
            // them starts a new group. Any exception here is logged and this detail is not filed,
            // although the notification above has already been updated.
            if (settings.CallSummaryList().size() != 0) {

                CallSummary summary = settings.CallSummaryList().get(settings.CallSummaryList().size() - 1);
                CallDetail  tmpDetail = summary.callDetailList.get(summary.callDetailList.size() - 1);

                // A previous entry with a null SIP address never groups with the new one.
                if (tmpDetail.sipAddress !=null && tmpDetail.sipAddress.equals(detail.sipAddress) && tmpDetail.callType==detail.callType){

                    Log.v(CALLCONTROL_TAG, "Adding detail to call group");
                    summary.callDetailList.add(detail);

                }
                else {
                    CallSummary group = new CallSummary();
                    group.callDetailList = new ArrayList<CallDetail>();
                    group.callDetailList.add(detail);

                    settings.CallSummaryList().add(group);
                }

            }
            else

            {
                CallSummary group = new CallSummary();
                group.callDetailList = new ArrayList<CallDetail>();
                group.callDetailList.add(detail);

                settings.CallSummaryList().add(group);
            }
        }
        catch (Exception ex){

            Log.v(CALLCONTROL_TAG, "Exception in add to call log");
        }
    }

    /**
     * Stores the state, the response code and its text. CodeToText gives an empty string for
     * unlisted codes such as 200. DetermineCallState then refines the state text and hold flag,
     * and the handler is told with dismiss set to false. For an id that is no longer registered,
     * only DISMISS is passed on, with null info and dismiss set to true, and any other state is
     * dropped.
     */
    public void InformObserverOfStatus(CallDisplayState src, int callId, int code, String status)
    {
        Log.v(CALLCONTROL_TAG, "InformObserverOfStatus "+src.toString());

        CallDisplayInfo callDisplay=null;

        callDisplay = mService.callLevelControl().CallDisplayList().get(callId);

        if (callDisplay != null) {
            callDisplay.state = src;
            callDisplay.code = code;
            callDisplay.statusText = CallControl.CodeToText(code);

            DetermineCallState(callDisplay, callId);

            if (mService.CallStateHandler()!=null) {
                mService.CallStateHandler().callStateChanged(callId, callDisplay, false);
            }
        }
        else
        {
            if (src == CallDisplayState.DISMISS) {

                if (mService.CallStateHandler()!=null) {

                    Log.v(CALLCONTROL_TAG, "Likely dismissing");
                    mService.CallStateHandler().callStateChanged(callId, callDisplay, true);
                }
            }
        }
    }

    /**
     * Same flow as the overload above, but it leaves code and statusText as they are and logs a
     * warning when there is no handler.
     */
    public void InformObserverOfStatus(CallDisplayState src, int callId)
    {
        Log.v(CALLCONTROL_TAG, "InformObserverOfStatus "+src.toString());

        CallDisplayInfo callDisplay=null;
        callDisplay = mService.callLevelControl().CallDisplayList().get(callId);

        if (callDisplay != null) {
            callDisplay.state = src;

            DetermineCallState(callDisplay, callId);

            if (mService.CallStateHandler()!=null) {

                Log.v(CALLCONTROL_TAG, "mService.CallStateHandler() !=null ");

                mService.CallStateHandler().callStateChanged(callId, callDisplay, false);
            }
            else
            {
                Log.v(CALLCONTROL_TAG, "WARNING !!!!!!!!!!!!!!!!!mService.CallStateHandler() ==null ");
            }
        }
        else
        {
            if (src == CallDisplayState.DISMISS) {

                if (mService.CallStateHandler()!=null) {

                    Log.v(CALLCONTROL_TAG, "Likely dismissing");
                    mService.CallStateHandler().callStateChanged(callId, callDisplay, true);
                }
            }
        }
    }

    /**
     * Same flow again, but it stores the video flags before DetermineCallState, so the handler
     * sees them together with the new state.
     */
    public void InformObserverOfStatus(CallDisplayState src, int callId,boolean videoActive,boolean sendingVideo)
    {
        Log.v(CALLCONTROL_TAG, "InformObserverOfStatus "+src.toString());

        CallDisplayInfo callDisplay=null;
        callDisplay = mService.callLevelControl().CallDisplayList().get(callId);

        if (callDisplay != null) {
            callDisplay.state = src;
            callDisplay.videoActive =videoActive;
            callDisplay.sendingVideo =sendingVideo;

            DetermineCallState(callDisplay, callId);

            if (mService.CallStateHandler()!=null) {

                Log.v(CALLCONTROL_TAG, "mService.CallStateHandler() !=null ");

                mService.CallStateHandler().callStateChanged(callId, callDisplay, false);
            }
            else
            {
                Log.v(CALLCONTROL_TAG, "WARNING !!!!!!!!!!!!!!!!!mService.CallStateHandler() ==null ");
            }
        }
        else
        {
            if (src == CallDisplayState.DISMISS) {

                if (mService.CallStateHandler()!=null) {

                    Log.v(CALLCONTROL_TAG, "Likely dismissing");
                    mService.CallStateHandler().callStateChanged(callId, callDisplay, true);
                }
            }
        }
    }

    /**
     * Sets the localized state text and updates the shared hold flag. LOCALHOLD and INACTIVE set
     * mOnHold; ESTABLISHED and REMOTEHOLD clear it. States with no case here leave both
     * stateString and mOnHold unchanged.
     */
    public void DetermineCallState(CallDisplayInfo info, int callId)
    {
        switch (info.state)
        {
            case RINGING:
            case OTHERPROGRESS:

                info.stateString = mService.getString(R.string.calling);

                break;

            case ESTABLISHED:

                info.stateString =  mService.getString(R.string.established);
                info.establishedState =true;

                mOnHold =false;

                // Once a call is established it counts as answered, so a record marked MISSED
                // becomes INCOMING before endCallState is chosen. AddToCallLog later checks for
                // MISSED, so this decides whether the missed counter grows.
                if (info.callDirection== CallType.MISSED) {

                    info.callDirection=CallType.INCOMING;
                }

                if (info.callDirection== CallType.INCOMING){
                    info.endCallState="accepted";
                }
                else  if (info.callDirection== CallType.OUTGOING){
                    info.endCallState="answered";
                }
                break;

            case LOCALHOLD:

                info.stateString =  mService.getString(R.string.hold);
                mOnHold =true;

                break;

            case REMOTEHOLD:

                info.stateString =  mService.getString(R.string.remotehold);
                mOnHold =false;

                break;

            case INACTIVE:

                info.stateString =  mService.getString(R.string.inactive);
                mOnHold =true;

                break;

            case CALL_ENDED:

                info.stateString =  mService.getString(R.string.call_ended);

                break;

        }
    }

    /**
     * Tells the handler that a call has ended, if a handler is set.
     */
    public void CallEndedBroadcast()
    {
        Log.v(CALLCONTROL_TAG, "CallEndedBroadcast ");
        if (mService.CallStateHandler() != null)
            mService.CallStateHandler().EndedBroadcast();
    }

    /**
     * Native states 0 to 20 map in order onto the display enum. For example, 5 gives ESTABLISHED
     * and 12 gives CALL_ENDED. Any other value, such as 21 or -1, also gives CALL_ENDED, so an
     * unknown state is treated as an ended call.
     */
    public CallDisplayState ConvertNativeToDisplayState(int nativeState)
    {
        switch (nativeState) {
            case 0:
                return CallDisplayState.IDLE;
            case 1:
                return CallDisplayState.ALERTING;
            case 2:
                return CallDisplayState.RINGING;
            case 3:
                return CallDisplayState.ACCEPTING;
            case 4:
                return CallDisplayState.OTHERPROGRESS;
            case 5:
                return CallDisplayState.ESTABLISHED;
            case 6:
                return CallDisplayState.LOCALHOLD;
            case 7:
                return CallDisplayState.REMOTEHOLD;
            case 8:
                return CallDisplayState.INACTIVE;
            case 9:
                return CallDisplayState.INCOMINGCALL;
            case 10:
                return CallDisplayState.REJECTING;
            case 11:
                return CallDisplayState.CALL_ENDING;
            case 12:
                return CallDisplayState.CALL_ENDED;
            case 13:
                return CallDisplayState.REFERRING;
            case 14:
                return CallDisplayState.REFER_PROGRESSING;
            case 15:
                return CallDisplayState.REFERRED;
            case 16:
                return CallDisplayState.REFER_FAILED;
            case 17:
                return CallDisplayState.FORWARDING;
            case 18:
                return CallDisplayState.DONTCARE;
            case 19:
                return CallDisplayState.REPLACEDCALL;
            case 20:
                return CallDisplayState.CALLING;
        }

        return CallDisplayState.CALL_ENDED;
    }

    /**
     * Finds the first profile whose ProfileId equals profileId or whose push list contains it,
     * registers a display record for the call, and sends an IncomingCallEvent. When no profile
     * matches, profile stays null and the exception from reading it is swallowed, so the call is
     * neither registered nor announced.
     */
    public void IncomingCall(String displayName, String local, String remote, int profileId, int callId, String callIdTag, boolean pushCall)
    {
        Profile profile;

        try {

            SharedSettings settings = SharedSettings.Instance();

            profile=null;

            for (Profile tmpProfile : settings.SipAccounts()) {

                boolean pushReg = false;

                // id is an Integer and profileId is an int, so == unboxes id and compares values.
                for (Integer id : tmpProfile.PushProfileIdList)
                {
                    if (id == profileId)
                    {
                        pushReg = true;
                    }
                }

                if (tmpProfile.ProfileId == profileId || pushReg ==true) {
                    profile = tmpProfile;
                    break;
                }
            }

            String username = profile.Username;
            String accountName = profile.AccountName;

            CallDisplayInfo callDisplay = new CallDisplayInfo();
            callDisplay.profileId = profileId;
            callDisplay.pushCall = pushCall;
            // For a call that arrives through a push id, profileId holds that push id and
            // pushOrigProfId holds the owning profile's own id, so the two differ.
            callDisplay.pushOrigProfId = profile.ProfileId;
            callDisplay.callIdTag = callIdTag;
            callDisplay.startDate = new Date();

            // Registered before the event is sent, so anything that handles the event already
            // finds the display record under callId.
            mService.callLevelControl().NewCallResource(callId, callDisplay);

            Events.IncomingCallEvent newEvent = new Events.IncomingCallEvent(displayName, remote, accountName, callId, username, profileId, local);
            mService.SendCallEvent(newEvent);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Empties the whole push list of each profile that contains the given id. Afterwards
     * IncomingCall can no longer match that profile through any of those push ids.
     */
    public void ClearPushProfiles(int pushProfileId)
    {
        SharedSettings settings = SharedSettings.Instance();

        for (Profile tmpProfile : settings.SipAccounts()) {

            boolean pushReg = false;

            for (Integer id : tmpProfile.PushProfileIdList)
            {
                if (id == pushProfileId)
                {
                    pushReg = true;
                }
            }

            if (pushReg ==true) {
                tmpProfile.PushProfileIdList.clear();
            }
        }
    }

    /**
     * Unregisters blocked push registrations, then queues a registration init event for the push
     * id. Any exception is swallowed.
     */
    public void SyncBlockedRegPushAccounts(int pushProfileId)
    {

        try {
            mService.Control().PushUnregisterBlockedReg();
            Events.RegInitEvent newEvent = new Events.RegInitEvent(pushProfileId);
            mService.SendRegistrationEvent(newEvent);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Passes an incoming refer on to the engine as a ReferEvent.
     */
    public void ReferReceived(String remote, String local, String callIdTag, int callId)
    {
        Events.ReferEvent newEvent = new Events.ReferEvent(remote, local, callIdTag, callId);
        mService.SendCallEvent(newEvent);
    }

    /**
     * Converts the native state and sends a CallStateChange with empty status text. For connected
     * states, if the reporting id is a forked leg other than its group's primary, the state
     * machine and display record move from the primary id to this id first, so handlers of the
     * event find them under the new id.
     */
    public void CallStateChanged(int nativeState, int callId, int code, boolean videoAvail, boolean sendingVideo)
    {

        CallDisplayState state = CallControl.this.ConvertNativeToDisplayState(nativeState);

        // Re-keying happens only for these four connected states. Progress states from forked legs
        // leave the primary's entries where they are.
        if (state==CallDisplayState.ESTABLISHED || state==CallDisplayState.REMOTEHOLD ||
            state==CallDisplayState.LOCALHOLD   || state==CallDisplayState.INACTIVE)
        {
            boolean found=false;

            Iterator<CallGroup> iterator = mCallGroups.iterator();

            while (iterator.hasNext() && found==false)
            {
                Log.v(CALLCONTROL_TAG, "CallStateChanged checking call groups");

                CallGroup tag = iterator.next();

                if (tag.mGroup.contains(callId)) {

                    found=true;

                    // Example: group {10, 11} with primary 10. When 11 reports ESTABLISHED, both
                    // maps move from key 10 to key 11, the current call changes from 10 to 11 if
                    // it was 10, and primaryCall becomes 11.
                    if (callId != tag.primaryCall)
                    {
                        Log.v(CALLCONTROL_TAG, "Tagged established call "+callId +"not sames as primary call" + tag.primaryCall);

                        // The current call follows the move only when the UI was showing the
                        // primary, so a different current call is left as it is.
                        if (mService.callLevelControl().GetCurrentCallId()==tag.primaryCall) {

                            mService.callLevelControl().SetCurrentCall(callId);
                        }

                        // Each entry is put under the new id before the old key is removed, so it
                        // is never absent from both keys at once.
                        CallStateMachine.CallBase machine = mStateMachineList.get(tag.primaryCall);
                        mStateMachineList.put(callId, machine);
                        mStateMachineList.remove(tag.primaryCall);

                        CallDisplayInfo  display = mDisplayList.get(tag.primaryCall);
                        mDisplayList.put(callId, display);
                        mDisplayList.remove(tag.primaryCall);

                        tag.primaryCall= callId;
                    }
                }

            }
        }

        Log.v(CALLCONTROL_TAG, "CallStateChanged "+state.toString()+"for callId"+callId);

        Events.CallStateChange newEvent = new Events.CallStateChange(state, callId, code, "", videoAvail,sendingVideo);
        mService.SendCallEvent(newEvent);
    }

    /**
     * Sends the alert event first, then starts or stops the local ringtone according to the flag.
     * StartLocalRinging catches its own IOException, so the catch here is never reached from that
     * path.
     */
    public void CallStateChangedAlert(String remote, String local, int nativeState, int callId, int code, boolean local_ringing_flag)
    {
        CallDisplayState state = CallControl.this.ConvertNativeToDisplayState(nativeState);

        Log.v(CALLCONTROL_TAG, "CallStateChangedAlert "+state.toString()+"for callId"+callId);
        Events.CallStateChangeAlert newEvent = new Events.CallStateChangeAlert(state, callId, code, "",remote,local,local_ringing_flag);
        mService.SendCallEvent(newEvent);
        try {
            if (local_ringing_flag==true) {
                StartLocalRinging();
            }
            else
            {
                StopLocalRinging();
            }

        }
        catch (IOException ex)
        {        }

    }

    /**
     * Forked call groups. They are added by ForkedCallReceived, and CallStateChanged changes their
     * primaryCall.
     */
    private ArrayList<CallGroup> mCallGroups;

    /**
     * Adds the remote leg to whichever group already holds the inviting id, or else creates a
     * group with both ids and the inviting id as primary. Example: (10, 11) creates {10, 11}, then
     * (10, 12) extends it to {10, 11, 12}. No duplicate check is made, so repeating a pair adds
     * the remote id again.
     */
    public void ForkedCallReceived(int inviteCallId, int remoteCallId)
    {
        boolean callIdFound = false;
        Log.v(CALLCONTROL_TAG, " Forked call received ");

        Iterator<CallGroup> iterator = mCallGroups.iterator();

        while (iterator.hasNext() && callIdFound==false)
        {
            CallGroup tag = iterator.next();

            // contains takes an Object, so the int is boxed and compared by value.
            if (tag.mGroup.contains(inviteCallId)) {

                callIdFound=true;

                Log.v(CALLCONTROL_TAG, " Add to existing forked call set ");

                tag.mGroup.add(remoteCallId);
            }
        }

        if (callIdFound==false){

            Log.v(CALLCONTROL_TAG, " Add new forked call ");

            CallGroup newgroup = new CallGroup(inviteCallId);
            newgroup.mGroup.add(inviteCallId);
            newgroup.mGroup.add(remoteCallId);
            newgroup.primaryCall=inviteCallId;
            newgroup.tagged=-1;

            mCallGroups.add(newgroup);
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    ArrayList<CallGroup> GetCallGroups()
    {
        return mCallGroups;
    }

    /**
     * Maps the engine's codec name to a display label: PCMU gives G711U, PCMA gives G711A, ILBC
     * gives iLBC, and G722, GSM and G729 keep their names. Matching is case-sensitive, and any
     * other name or a null codec gives UNKNOWN. The rate is stored for every registered call, and
     * unregistered ids are ignored.
     */
    public void CodecsRecvObserver(String codec, int callId, int rate)
    {

        Log.v(CALLCONTROL_TAG,"Received codec type  " + codec);

        CallDisplayInfo callDisplay=null;
        callDisplay = mService.callLevelControl().CallDisplayList().get(callId);

        if (callDisplay != null && codec != null)
        {
            if (codec.equals("PCMU")) {
                callDisplay.codecDisplayrecv = "G711U";
            } else if (codec.equals("PCMA")) {
                callDisplay.codecDisplayrecv = "G711A";
            } else if (codec.equals("G722")) {
                callDisplay.codecDisplayrecv = "G722";
            } else if (codec.equals("ILBC")) {
                callDisplay.codecDisplayrecv = "iLBC";
            } else if (codec.equals("GSM")) {
                callDisplay.codecDisplayrecv = "GSM";
            } else if (codec.equals("G729")) {
                callDisplay.codecDisplayrecv = "G729";
            } else  {
                callDisplay.codecDisplayrecv = "UNKNOWN";
            }

            callDisplay.recvrate=rate;

        }
        else if (callDisplay != null) {
            callDisplay.codecDisplayrecv = "UNKNOWN";
            callDisplay.recvrate=rate;
        }
    }

    /**
     * Uses the same label mapping as CodecsRecvObserver, applied to the send side.
     */
    public void CodecsSendObserver(String codec, int callId, int rate)
    {
        Log.v(CALLCONTROL_TAG,"Send codec type  " + codec);

        CallDisplayInfo callDisplay=null;
        callDisplay = mService.callLevelControl().CallDisplayList().get(callId);

        if (callDisplay != null && codec != null)
        {
            // When the send codec is G729 and the config has both useG729 and sessioncloud set,
            // the call's username, cloud id and class type are reported to the Parse cloud
            // function addG729user. This happens on every such report, not once per call.
            if (codec.equals("G729")) {

                Config config = SharedSettings.Instance().GetConfig();

                if (config.useG729 ==true && config.sessioncloud ==true) {

                    Profile profile = SharedSettings.Instance().GetProfile(callDisplay.profileId);

                    HashMap<String, String> dimensions = new HashMap<String, String>();
                    dimensions.put("username", profile.Username);
                    dimensions.put("cloudid",config.cloudid);
                    dimensions.put("classtype",SessionTalkApp.getContext().getApplicationContext().getString(R.string.sessioncloud_type));

                    // The call runs in the background and its result and error are ignored, so
                    // this method does not wait for it or react to a failure.
                    ParseCloud.callFunctionInBackground("addG729user", dimensions, new FunctionCallback<ParseObject>() {
                        public void done(ParseObject result, ParseException e) {
                        }
                    });
                }
            }


            if (codec.equals("PCMU")) {
                callDisplay.codecDisplaysend = "G711U";
            } else if (codec.equals("PCMA")) {
                callDisplay.codecDisplaysend = "G711A";
            } else if (codec.equals("G722")) {
                callDisplay.codecDisplaysend = "G722";
            } else if (codec.equals("ILBC")) {
                callDisplay.codecDisplaysend = "iLBC";
            } else if (codec.equals("GSM")) {
                callDisplay.codecDisplaysend = "GSM";
            } else if (codec.equals("G729")) {
                callDisplay.codecDisplaysend = "G729";
            } else  {
                callDisplay.codecDisplaysend = "UNKNOWN";
            }

            callDisplay.sendrate=rate;

        }
        else if (callDisplay != null) {
            callDisplay.codecDisplaysend = "UNKNOWN";
            callDisplay.sendrate=rate;
        }

    }

    /**
     * Returns display text for selected SIP response codes. Every other code returns an empty
     * string, including those listed with a bare break, such as 100, 180 and 200. For example, 486
     * gives "486 Busy" and 481 gives "".
     */
    public static String CodeToText(int code)
    {
        String returnString = "";

        switch (code)
        {
            case 100:
                break;

            case 180:
                break;

            case 181:
                break;

            case 182:
                break;

            case 183:
                break;

            case 200:
                break;

            case 202:
                 break;

            case 300:
                break;

            case 301:
                break;

            case 302:
                break;

            case 305:
                break;

            case 380:
                break;

            case 400:

                returnString = "400 Bad request";

                break;

            case 401:

                returnString = "401 Unauthorized";

                break;

            case 403:

                returnString = "403 Forbidden";

                break;

            case 404:

                returnString = "404 Not found";

                break;

            case 405:

                returnString = "405 Method not allowed";

                break;

            case 406:

                returnString = "406 Not Acceptable";

                break;

            case 407:

                returnString = "407 Proxy auth required";

                break;

            case 408:

                returnString = "408 Request Timeout";

                break;

            case 410:
                break;

            case 412:
                break;

            case 413:
                break;

            case 414:
                break;

            case 415:
                break;

            case 416:
                break;

            case 420:
                break;

            case 421:
                break;

            case 422:
                break;

            case 423:

                returnString = "423 Interval too brief";

                break;

            case 480:

                returnString = "480 Temporarily Unavailable";

                break;

            case 481:
                break;

            case 482:

                returnString = "482 Loop detected";

                break;

            case 483:

                returnString = "483 Too many hops";

                break;

            case 484:
                break;

            case 485:
                break;

            case 486:

                returnString = "486 Busy";

                break;

            case 487:

                returnString = "487 Request Terminated";

                break;

            case 488:

                returnString = "488 Not acceptable Here";

                break;

            case 491:
                break;

            case 493:
                break;

            case 500:

                returnString = "500 Internal Error";

                break;

            case 501:
                break;

            case 503:

                returnString = "503 Server failure";

                break;

            case 504:
                break;

            case 505:
                break;

            case 513:
                break;

            case 600:

                returnString = "600 Busy everywhere";

                break;

            case 603:

                returnString = "603 Decline";

                break;

            case 604:
                break;

            case 606:
                break;

            case 607:
                break;
        }

        return returnString;
    }

    /* Media events */
    public native long nativeCreateVideoSource(EglBase.Context renderEGLContext, boolean is_screencast);

    /**
     * Asks the native side for a video source and returns its native handle, which is later passed
     * to InitNativeVideoCapturer and SetNativeTrackSource.
     */
    public long CreateVideoSource(EglBase.Context renderEGLContext, boolean is_screencast)
    {
        return nativeCreateVideoSource(renderEGLContext, is_screencast);
    }

    public void InitNativeVideoCapturer(VideoCapturer capturer, long nativeSrc, VideoCapturer.CapturerObserver observer)
    {
        nativeInitializeVideoCapturer(capturer, nativeSrc, observer);
    }

    /**
     * Delegates capturer setup to the handler. As with the other callbacks, any exception,
     * including one from a missing handler, is swallowed.
     */
    public void InitCapturerCallBack()
    {
        try {
            mService.CallStateHandler().InitVideoCapturer();
        }
        catch (Exception ex)
        {

        }
    }

    public native void nativeInitializeVideoCapturer(VideoCapturer videoCapturer, long nativeTrackSource, VideoCapturer.CapturerObserver nativeCapturerObserver);

    public native void InitAppContext(Object contextobj);

    public void SetNativeTrackSource(long trackSource)
    {
        NativeTrackSource(trackSource);
    }

    public native void NativeTrackSource(long trackSource);

    public native void NativeSetEngineBackCamera();

    public void SetEngineBackCamera()
    {
        NativeSetEngineBackCamera();
    }

    public native void SetNativeVideoEnable(boolean enable);

    public native void SetNativeVideoQuality(int quality);

    public void SetVideoEnable(boolean enable)
    {
        SetNativeVideoEnable(enable);
    }

    public void SetVideoQuality(int quality)
    {
        SetNativeVideoQuality(quality);
    }

    public native void SetNativeRenderView(SurfaceView renderView);

    public native void SetNativeLocalEglContext(EglBase.Context localcontext);

    public native void SetNativeRemoteEglContext(EglBase.Context remotecontext);

    public void SetLocalEglContext(EglBase.Context context)
    {
        SetNativeLocalEglContext(context);
    }

    public void SetRemoteEglContext(EglBase.Context context)
    {
        SetNativeRemoteEglContext(context);
    }

    public void  SetRenderRemoteView(SurfaceView remoteRenderView)
    {
        SetNativeRemoteRenderView(remoteRenderView);
    }

    public native void SetNativeRemoteRenderView(SurfaceView renderView);

    public void SetRenderView(SurfaceView renderView)
    {
        SetNativeRenderView(renderView);
    }

    /**
     * This wrapper and those below pass conversationManager_ unchecked, so before
     * SetConversationManager they send a 0 handle to the native side.
     */
    public void CheckRenderRate(int callId)
    {
        CheckVideoRenderRate(callId,conversationManager_);
    }

    public void SendVideoForCall(boolean send, int callId)
    {
        NativeSendVideoForCall(send, callId, conversationManager_);
    }

    public void EndCallRecording(int callId)
    {
        NativeEndRecording(callId, conversationManager_);

    }

    public void TargetRefreshCall(int callId)
    {
        TargetRefreshNative(callId, conversationManager_);
    }

    /**
     * Does nothing until a handle has been set.
     */
    public void AdjustSendVideoCodecs(boolean send)
    {
        if (conversationManager_!=0) {
            NativeAdjustSendVideoCodecs(send, conversationManager_);
        }
    }

    public void EnableRendering(boolean local, boolean remote)
    {
        NativeEnableRendering(local, remote, conversationManager_);
    }

    public void AddVideo(int callId)
    {
        NativeAddVideo(callId, conversationManager_);
    }

    public void RemoveVideo(int callId)
    {
        NativeRemoveVideo(callId, conversationManager_);
    }

    /**
     * A mute request while mOnmute is false sets the flag and sends 1 to the engine. Every other
     * case clears the flag and sends 0. The flag is shared by all calls, not kept per call.
     */
    public void MuteCall(boolean mutecall, int callId)
    {
        if (mutecall == true && mOnmute ==false) {

            mOnmute = true;

            MuteCall(1, callId, conversationManager_);
        }
        else
        {
            mOnmute =false;

            MuteCall(0, callId, conversationManager_);
        }
    }

    public void SplitCall(int callId)
    {
        Log.v(CALLCONTROL_TAG, "SplitCall" + callId);

        SplitNativeCall(callId, conversationManager_);
    }

    public  void MergeCall(int callId)
    {
        Log.v(CALLCONTROL_TAG, "MergeCall" + callId);

        MergeNativeCall(callId, conversationManager_);
    }

    /**
     * Returns the first registered call id that differs from callId, or -1 when there is none.
     * With ids {3, 7}, asking for 3 gives 7. HashMap iteration order is unspecified, so with three
     * or more calls the one returned is not defined.
     */
    public int GetAlternateCall(int callId)
    {
        int alternate=-1;

        Iterator<Integer> it = mDisplayList.keySet().iterator();

        while (it.hasNext())
        {
            int key = it.next().intValue();

            if (key !=callId)
            {
                alternate =key;
                break;
            }
        }

        return alternate;
    }

    /**
     * Goes through the native CancelCall. EndEstablishedCall below goes through EndNativeCall
     * instead.
     */
    public void EndCall(int callId)
    {
        CancelCall(callId, conversationManager_);
    }

    public void EndEstablishedCall(int callId)
    {
        EndNativeCall(callId, conversationManager_);
    }

    public void Hold(int callId)
    {
        HoldNativeCall(callId, conversationManager_);
    }

    public void UnHold(int callId)
    {
        UnholdNativeCall(callId, conversationManager_);
    }

    public void AcceptCall(int callId)
    {
        AnswerNativeCall(callId, conversationManager_);
    }

    public void DeclineCall(int callId)
    {
        RejectNativeCall(callId, conversationManager_);
    }

    public void SendProvisionalResponse(int callId)
    {
        SendProvisionalResponseNative(callId, conversationManager_);
    }

    /**
     * Sends 1 or 0 as the enable value and always 0 as the option.
     */
    public void SetEchoMode(boolean bEnable)
    {
        int mode = 0;


            if (bEnable == true) {

                EnableEcho(1, mode, conversationManager_);
            }
            else
            {
                EnableEcho(0, mode, conversationManager_);
            }
    }

    /**
     * Picks the profile, either the call's own when useThisProfile is set or the active profile,
     * then normalises the address, stores it on the record, applies the echo preference and places
     * the call. The call must be registered through NewCallResource first, because the display
     * record is read without a null check.
     */
    public boolean MakeOutgoingCall(String sipAddress, int callId)
    {
        Log.v(CALLCONTROL_TAG, "MakeOutgoingCall" + sipAddress);

        CallDisplayInfo callDisplay = mDisplayList.get(callId);
        SharedSettings settings =SharedSettings.Instance();

        Profile profile;

        if (callDisplay.useThisProfile == true)
        {
            profile   = settings.GetProfile(callDisplay.profileId);
        }
        else
        {
            profile =settings.ActiveProfile();
        }

        if (sipAddress.contains("@")==false)
        {
            if (profile.Transport.equals("TLS"))
            {
            }

            sipAddress = "sip:" + sipAddress;

            sipAddress= sipAddress + "@";

            if (!profile.Subdomain.equals(""))
                    sipAddress = sipAddress+profile.Subdomain+"."+profile.Domain;
            else
                    sipAddress = sipAddress +profile.Domain;


            Log.v(CALLCONTROL_TAG, "Sending Invite to add " + sipAddress);

        }
        else if (sipAddress.substring(0,4).equalsIgnoreCase("sip:"))
        {

        }
        else /* supply sip: by default */
        {
            if (profile.Transport.equals("TLS"))
            {
            }

            sipAddress = "sip:" + sipAddress;
        }

        callDisplay.sipAddress = sipAddress;
        // Resets the stored response code so that no code left on the record is shown for the new
        // attempt.
        callDisplay.code=-1;

        // Echo cancellation is set from the user preference before every call, overriding any
        // earlier SetEchoMode.
        if (settings.UserPrefs().echoCancellation == true)
        {
            EnableEcho(1, 0, conversationManager_);
        }
        else
        {
            EnableEcho(0, 0, conversationManager_);
        }

        return MakeCall(sipAddress, callId, conversationManager_);
    }

    /**
     * Normalises referTo with the same rules as MakeOutgoingCall, clears the record's code, then
     * asks the engine to refer callId. The earlyMedia value is passed in ReferCall's attended
     * position, and referCallId names the other call. The call must be registered, because its
     * display record is read without a null check.
     */
    public  void Refer(String referTo, int callId, boolean  earlyMedia, int  referCallId)
    {
        Log.v(CALLCONTROL_TAG, "Referring Call" + referTo);

        boolean newCall = earlyMedia;

        CallDisplayInfo callDisplay=null;

        callDisplay = mDisplayList.get(callId);
        SharedSettings settings =SharedSettings.Instance();


        Profile profile;

        if (callDisplay.useThisProfile == true)
        {
            profile   = settings.GetProfile(callDisplay.profileId);
        }
        else
        {
            profile =settings.ActiveProfile();
        }

        if (referTo.contains("@")==false)
        {
            if (profile.Transport.equals("TLS"))
            {
            }

            referTo = "sip:" + referTo;

            referTo= referTo + "@";

            if (!profile.Subdomain.equals(""))
                    referTo = referTo+profile.Subdomain+"."+profile.Domain;
            else
                    referTo = referTo +profile.Domain;


            Log.v(CALLCONTROL_TAG, "Sending refer to add " + referTo);

        }
        else if (referTo.substring(0,4).equalsIgnoreCase("sip:"))
        {

        }
        else /* supply sip: by default */
        {
            if (profile.Transport.equals("TLS"))
            {
            }

            referTo = "sip:" + referTo;
        }

        callDisplay.code=-1;

        ReferCall(referTo, callId, newCall, referCallId, conversationManager_);
    }

    /**
     * Chooses the DTMF mode from the call's profile: Inband gives 0, rfc2833 gives 1 and SIP INFO
     * gives 2. An unregistered call or an unrecognised mode string leaves -1, and the key is still
     * sent to the engine with that value.
     */
    public void SendInCallDTMF(int callId, int key)
    {
        SharedSettings settings = SharedSettings.Instance();

        CallDisplayInfo callDisplay=null;

        callDisplay = mDisplayList.get(callId);

        int  sendMode=-1;

        if (callDisplay!=null) {

            Profile profile = settings.GetProfile(callDisplay.profileId);

            if (profile.DTMFMode.equals("Inband"))
            {
                sendMode=0;
            }

            else if (profile.DTMFMode.equals("rfc2833"))
            {
                sendMode=1;
            }

            else if (profile.DTMFMode.equals("SIP INFO"))
            {
                sendMode=2;
            }
        }
        else
        {
            sendMode=-1;
        }

        SendDtmfChar(callId, key, sendMode, conversationManager_);
    }

    public void StopDtmfChar(int callId)
    {
        StopSendingDtmf(callId, conversationManager_);
    }

    /**
     * For a registered call, starts the recording timer and native recording into a file named
     * day_month_two-digit-year, then the call id, then the called party, ending in .wav, inside
     * the appdata folder on external storage. The record is then marked as recording with the
     * button active. mp3File stays false until CloseRecordAudio runs.
     */
    public void StartCallRecording(int callId)
    {
        CallDisplayInfo callDisplay=null;
        callDisplay = mDisplayList.get(callId);

        if (callDisplay != null) {

            RecordCallTimerStart(callId);
            Log.v("","RecordCallTimerStart callId = " +  callId);

            Calendar c = Calendar.getInstance();

            SimpleDateFormat df = new SimpleDateFormat("dd_MM_yy");

            String formattedDate = df.format(c.getTime());
            formattedDate += "_";
            formattedDate += callId;
            formattedDate += "_";
            formattedDate += callDisplay.calledPartyString;
            formattedDate += ".wav";

            File appDirectory = getRecordingStorageDir("appdata");
            String formattedName = appDirectory.getAbsolutePath() + "/" + formattedDate;

            StartRecording(formattedName, callId, conversationManager_);

            // The path is stored so that ResumeCallRecording can restart into the same file and
            // AddToCallLog can log it.
            callDisplay.mp3FileName = formattedName;
            callDisplay.mp3File = false;
            callDisplay.recordBtnActive = true;
            callDisplay.recording = true;
        }
    }

    /**
     * True only for MEDIA_MOUNTED. A read-only mount or missing storage returns false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the named folder under external storage whether or not it could be created.
     */
    public File getRecordingStorageDir(String recordingName) {
        // Get the directory for the user's public records directory.
        File file = new File(Environment.getExternalStorageDirectory(), recordingName);
        // mkdirs also returns false when the folder already exists, so this error is logged on
        // every call after the first even though the folder is there.
        if (!file.mkdirs()) {
            Log.e("", "Directory not created");
        }
        return file;
    }

    /**
     * Ends recording for good. It clears the recording flag, and if a file was ever started it
     * marks the file as complete and tells the engine to close it. After this, ResumeCallRecording
     * no longer restarts the call's recording, because recording is now false.
     */
    public void  CloseRecordAudio(int callId)
    {
        CallDisplayInfo callDisplay=null;
        callDisplay = mDisplayList.get(callId);

        if (callDisplay != null) {
            callDisplay.recording = false;

            if (callDisplay.mp3FileName != null) {
                callDisplay.mp3File = true;
                EndCallRecording(callId);
            }
        }
    }

    /**
     * Acts only while the record button is active. It stops the timer and the native recording,
     * with sendout as the writeFile flag, and clears only the button flag. recording and the file
     * name are kept, so ResumeCallRecording can continue.
     */
    public void StopCallRecording(int callId, boolean sendout)
    {
        CallDisplayInfo callDisplay=null;
        callDisplay = mDisplayList.get(callId);

        if (callDisplay != null && callDisplay.recordBtnActive == true) {

            RecordCallTimerStop(callId);

            Log.v("","RecordCallTimerStop callId = " +  callId);

            StopRecording(callId, sendout, conversationManager_);

            callDisplay.recordBtnActive = false;
        }
    }

    public void ResumeCallRecording(int callId)
    {
        CallDisplayInfo callDisplay=null;
        callDisplay = mDisplayList.get(callId);

        // These conditions match the state StopCallRecording leaves behind: a file exists,
        // recording is still true and the button is inactive.
        if (callDisplay != null && callDisplay.mp3FileName != null && callDisplay.recording == true &&
                callDisplay.recordBtnActive == false) {

            RecordCallTimerStart(callId);

            String fileName = callDisplay.mp3FileName;

            StartRecording(fileName, callId, conversationManager_);

            callDisplay.mp3FileName = fileName;
            callDisplay.mp3File = false;
            callDisplay.recordBtnActive = true;
            callDisplay.recording = true;
        }
    }

    /**
     * Ids of the forked legs of one invite. primaryCall is the id under which the group's state
     * machine and display record are stored. The constructor sets inviting, and ForkedCallReceived
     * sets tagged to -1.
     */
    static class CallGroup
    {
        public CallGroup(int primary)
        {
            mGroup=new ArrayList<Integer>();
            inviting=primary;
        }

        ArrayList<Integer>      mGroup;
        int                     tagged;
        int                     inviting;
        int                     primaryCall;
    }

}
