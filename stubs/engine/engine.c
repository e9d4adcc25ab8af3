/*
 * Stand-in for the native SIP and media engine "engine" (libengine.so), which is not part of this project.
 * Plain C over JNI: no SIP, no media, no files, no threads of its own. It exports the 58 natives declared by
 * RegistrationControl, CallControl and BackgroundEngine and answers each request with the callbacks the Java
 * side waits for. Answers are queued with a due time and delivered from ProcessSIPStack on the engine's handler
 * thread, never under the lock. Nothing is unsolicited: incoming calls and texts, message-waiting and remote
 * hang-ups come from tests calling the Java callbacks as the engine would.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <string.h>
#include <time.h>

#define RC(ret, name) JNIEXPORT ret JNICALL Java_co_jalrizo_corelib_RegistrationControl_##name
#define CC(ret, name) JNIEXPORT ret JNICALL Java_co_jalrizo_corelib_CallControl_##name
#define BE(ret, name) JNIEXPORT ret JNICALL Java_co_jalrizo_corelib_BackgroundEngine_##name

#define QUEUE_MAX 128
#define CALL_MAX 16
#define ANSWER_MS 1000 /* the far end picks up an outgoing call after this long */
#define MESSAGE_MS 300 /* the UI thread stores the message handle before the delivery report */

/* Native call states, as CallControl.ConvertNativeToDisplayState numbers them. */
enum { RINGING = 2, ESTABLISHED = 5, LOCALHOLD = 6, CALL_ENDED = 12, REFERRING = 13, REFERRED = 15 };
enum { EV_REGISTERED, EV_UNREGISTERED, EV_MESSAGE_SENT, EV_CALL_STATE };

typedef struct { long long due; unsigned tick; int kind, a, b, c; jboolean video, sending; } Event;
typedef struct { int id; char used, ended, held, video, sending; } Call;

static pthread_mutex_t mLock = PTHREAD_MUTEX_INITIALIZER;
static Event mQueue[QUEUE_MAX];
static int mQueueLen;
static Call mCalls[CALL_MAX];
static int mNextSlot;
static unsigned mTicks;
static jlong mHandles, mManager, mAgent;
static jint mMessageHandle;
static jobject mCallControl; /* global ref: target of the call callbacks */

static long long NowMs(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000LL + ts.tv_nsec / 1000000;
}

/* Queues an answer; the caller holds mLock. It goes out at a tick after this one, once due. */
static void Push(int kind, int delayMs, int a, int b, int c, jboolean video, jboolean sending)
{
    if (mQueueLen == QUEUE_MAX || mAgent == 0)
        return;
    Event e = { NowMs() + delayMs, mTicks, kind, a, b, c, video, sending };
    mQueue[mQueueLen++] = e;
}

static Call *FindCall(int id, int fresh)
{
    int i;
    for (i = 0; i < CALL_MAX && !(mCalls[i].used && mCalls[i].id == id); i++)
        ;
    if (i < CALL_MAX && !fresh)
        return &mCalls[i];
    if (i == CALL_MAX)
        for (i = 0; i < CALL_MAX && mCalls[i].used && !mCalls[i].ended; i++)
            ;
    if (i == CALL_MAX)
        i = mNextSlot++ % CALL_MAX;
    memset(&mCalls[i], 0, sizeof(Call));
    mCalls[i].id = id;
    mCalls[i].used = 1;
    return &mCalls[i];
}

static void QueueCallState(int id, int state, int code, int delayMs)
{
    pthread_mutex_lock(&mLock);
    Call *c = FindCall(id, 0);
    if (!c->ended)
        Push(EV_CALL_STATE, delayMs, state, id, code, c->video, c->sending);
    pthread_mutex_unlock(&mLock);
}

/* Ends a call once: pending answers for it are dropped and CALL_ENDED is queued. */
static void EndCall(int id, int code)
{
    int i, j;
    pthread_mutex_lock(&mLock);
    Call *c = FindCall(id, 0);
    if (!c->ended) {
        for (i = j = 0; i < mQueueLen; i++)
            if (mQueue[i].kind != EV_CALL_STATE || mQueue[i].b != id)
                mQueue[j++] = mQueue[i];
        mQueueLen = j;
        c->ended = 1;
        Push(EV_CALL_STATE, 0, CALL_ENDED, id, code, JNI_FALSE, JNI_FALSE);
    }
    pthread_mutex_unlock(&mLock);
}

static void SetCallControl(JNIEnv *env, jobject cc)
{
    pthread_mutex_lock(&mLock);
    if (cc != NULL && (mCallControl == NULL || !(*env)->IsSameObject(env, mCallControl, cc))) {
        if (mCallControl != NULL)
            (*env)->DeleteGlobalRef(env, mCallControl);
        mCallControl = (*env)->NewGlobalRef(env, cc);
    }
    pthread_mutex_unlock(&mLock);
}

/* Calls a void Java method on obj; a missing method or a thrown exception is logged and cleared. */
static void Callback(JNIEnv *env, jobject obj, const char *name, const char *sig, ...)
{
    va_list args;
    if (obj == NULL)
        return;
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid != NULL) {
        va_start(args, sig);
        (*env)->CallVoidMethodV(env, obj, mid, args);
        va_end(args);
    }
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, cls);
}

static jint ProfileIdOf(JNIEnv *env, jobject profile)
{
    jclass cls = (*env)->GetObjectClass(env, profile);
    jfieldID fid = (*env)->GetFieldID(env, cls, "ProfileId", "I");
    jint id = fid != NULL ? (*env)->GetIntField(env, profile, fid) : 0;
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

/* ---- RegistrationControl ---- */

RC(void, NativeSetVerifyTls)(JNIEnv *env, jobject thiz, jboolean verifyTls) {}

RC(jboolean, UpdateNetwork)(JNIEnv *env, jobject thiz, jobject info, jstring userAgent, jstring dns1, jstring dns2)
{
    SetCallControl(env, info);
    return JNI_TRUE;
}

RC(jlong, CreateConversationManager)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&mLock);
    jlong handle = mManager = ++mHandles;
    pthread_mutex_unlock(&mLock);
    return handle;
}

RC(jlong, CreateUserAgent)(JNIEnv *env, jobject thiz, jlong conversationManager)
{
    pthread_mutex_lock(&mLock);
    jlong handle = mAgent = ++mHandles;
    pthread_mutex_unlock(&mLock);
    return handle;
}

/* Frees the stack: queued answers and calls are dropped; Java zeroes the handles and stops the ticks. */
RC(void, DestroyUserAgent)(JNIEnv *env, jobject thiz, jlong conversationManager, jlong userAgent)
{
    pthread_mutex_lock(&mLock);
    mQueueLen = 0;
    memset(mCalls, 0, sizeof(mCalls));
    mManager = mAgent = 0;
    pthread_mutex_unlock(&mLock);
}

RC(jboolean, AddProfile)(JNIEnv *env, jobject thiz, jobject profile, jint wifi3g, jlong userAgent) { return JNI_TRUE; }

RC(void, RemoveProfile)(JNIEnv *env, jobject thiz, jint profileId, jlong userAgent) {}

RC(void, SetOutgoingProfile)(JNIEnv *env, jobject thiz, jint profileId, jlong userAgent) {}

/* Starts the 100 ms pump on the Java side; nothing else starts it. */
RC(jboolean, StartSIPConnection)(JNIEnv *env, jobject thiz, jobject callControl, jobject userPref, jlong userAgent,
        jstring logDir)
{
    SetCallControl(env, callControl);
    Callback(env, thiz, "StartResipTimerFromNative", "()V");
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jfieldID fid = (*env)->GetFieldID(env, cls, "mShutDown", "Z");
    if (fid != NULL)
        (*env)->SetBooleanField(env, thiz, fid, JNI_FALSE);
    if ((*env)->ExceptionCheck(env))
        (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, cls);
    return JNI_TRUE;
}

/* Stops the pump and lets Java destroy the user agent, which completes the shutdown. */
RC(void, StopSIPConnection)(JNIEnv *env, jobject thiz, jlong userAgent)
{
    Callback(env, thiz, "StopResipTimerFromNative", "()V");
    Callback(env, thiz, "SipStackShutdown", "()V");
}

RC(void, ForceSipStackShutdown)(JNIEnv *env, jobject thiz, jlong userAgent) {}

RC(void, EndAllNativeConnections)(JNIEnv *env, jobject thiz, jlong userAgent) {}

RC(void, reloadDnsServersNative)(JNIEnv *env, jobject thiz, jlong userAgent) {}

RC(jboolean, RegisterProfile)(JNIEnv *env, jobject thiz, jobject profile, jint wifi3g, jlong userAgent)
{
    if (profile == NULL || userAgent == 0)
        return JNI_FALSE;
    jint id = ProfileIdOf(env, profile);
    pthread_mutex_lock(&mLock);
    Push(EV_REGISTERED, 0, id, 200, 0, JNI_FALSE, JNI_FALSE);
    pthread_mutex_unlock(&mLock);
    return JNI_TRUE;
}

RC(void, UnregisterProfile)(JNIEnv *env, jobject thiz, jint profileId, jlong userAgent)
{
    pthread_mutex_lock(&mLock);
    Push(EV_UNREGISTERED, 0, profileId, 200, 0, JNI_FALSE, JNI_FALSE);
    pthread_mutex_unlock(&mLock);
}

RC(void, UnregisterTerminateProfile)(JNIEnv *env, jobject thiz, jint profileId, jlong userAgent, jboolean terminate)
{
    Java_co_jalrizo_corelib_RegistrationControl_UnregisterProfile(env, thiz, profileId, userAgent);
}

/* Returns a fresh handle that fits an int; the delivery report follows a tick and MESSAGE_MS later. */
RC(jlong, SendSMSMessage)(JNIEnv *env, jobject thiz, jstring remoteUri, jint profileId, jstring message,
        jlong userAgent)
{
    if (userAgent == 0)
        return 0;
    pthread_mutex_lock(&mLock);
    if (mMessageHandle == 0)
        mMessageHandle = (jint)(time(NULL) % 1000000) * 1000;
    jint handle = ++mMessageHandle;
    Push(EV_MESSAGE_SENT, MESSAGE_MS, handle, 200, 0, JNI_FALSE, JNI_FALSE);
    pthread_mutex_unlock(&mLock);
    return handle;
}

RC(void, SendPushConnectNative)(JNIEnv *env, jobject thiz, jlong userAgent, jint profileId, jstring token,
        jstring pushServer) {}

/* The event pump, run on the engine thread every 100 ms: delivers the answers that are due. */
RC(void, ProcessSIPStack)(JNIEnv *env, jobject thiz, jlong userAgent)
{
    pthread_mutex_lock(&mLock);
    if (userAgent == 0 || userAgent != mAgent) {
        pthread_mutex_unlock(&mLock);
        return;
    }
    unsigned tick = ++mTicks;
    jobject cc = mCallControl != NULL ? (*env)->NewLocalRef(env, mCallControl) : NULL;
    pthread_mutex_unlock(&mLock);
    for (;;) {
        int i;
        Event e;
        pthread_mutex_lock(&mLock);
        long long now = NowMs();
        for (i = 0; i < mQueueLen && (mQueue[i].due > now || (int)(tick - mQueue[i].tick) <= 0); i++)
            ;
        if (i == mQueueLen) {
            pthread_mutex_unlock(&mLock);
            break;
        }
        e = mQueue[i];
        memmove(&mQueue[i], &mQueue[i + 1], (mQueueLen - i - 1) * sizeof(Event));
        mQueueLen--;
        pthread_mutex_unlock(&mLock);
        if (e.kind == EV_REGISTERED)
            Callback(env, thiz, "RegisterSuccessCallback", "(II)V", e.a, e.b);
        else if (e.kind == EV_UNREGISTERED)
            Callback(env, thiz, "RegisterRemoveCallback", "(II)V", e.a, e.b);
        else if (e.kind == EV_MESSAGE_SENT)
            Callback(env, thiz, "MessageSuccess", "(II)V", e.a, e.b);
        else
            Callback(env, cc, "CallStateChanged", "(IIIZZ)V", e.a, e.b, e.c, e.video, e.sending);
    }
    if (cc != NULL)
        (*env)->DeleteLocalRef(env, cc);
}

/* ---- CallControl ---- */

CC(void, InitVars)(JNIEnv *env, jobject thiz, jlong manager) { SetCallControl(env, thiz); }

CC(void, EnableEcho)(JNIEnv *env, jobject thiz, jint enable, jint option, jlong manager) {}

/* Places an outgoing call; the far end answers after ANSWER_MS unless the call is cancelled first. */
CC(jboolean, MakeCall)(JNIEnv *env, jobject thiz, jstring sipAddress, jint callId, jlong manager)
{
    if (manager == 0)
        return JNI_FALSE;
    pthread_mutex_lock(&mLock);
    FindCall(callId, 1);
    pthread_mutex_unlock(&mLock);
    QueueCallState(callId, ESTABLISHED, 200, ANSWER_MS);
    return JNI_TRUE;
}

CC(void, SendProvisionalResponseNative)(JNIEnv *env, jobject thiz, jint callId, jlong manager)
{
    pthread_mutex_lock(&mLock);
    FindCall(callId, 1);
    pthread_mutex_unlock(&mLock);
    QueueCallState(callId, RINGING, 180, 0);
}

CC(void, AnswerNativeCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager)
{
    QueueCallState(callId, ESTABLISHED, 200, 0);
}

CC(void, RejectNativeCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager) { EndCall(callId, 603); }

CC(void, CancelCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager) { EndCall(callId, 487); }

CC(void, EndNativeCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager) { EndCall(callId, 200); }

CC(void, HoldNativeCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager)
{
    pthread_mutex_lock(&mLock);
    FindCall(callId, 0)->held = 1;
    pthread_mutex_unlock(&mLock);
    QueueCallState(callId, LOCALHOLD, 200, 0);
}

CC(void, UnholdNativeCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager)
{
    pthread_mutex_lock(&mLock);
    FindCall(callId, 0)->held = 0;
    pthread_mutex_unlock(&mLock);
    QueueCallState(callId, ESTABLISHED, 200, 0);
}

/* A conference takes the held legs off hold. */
CC(void, MergeNativeCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager)
{
    int i;
    pthread_mutex_lock(&mLock);
    for (i = 0; i < CALL_MAX; i++) {
        Call *c = &mCalls[i];
        if (c->used && !c->ended && c->held && c->id != callId) {
            c->held = 0;
            Push(EV_CALL_STATE, 0, ESTABLISHED, c->id, 200, c->video, c->sending);
        }
    }
    pthread_mutex_unlock(&mLock);
}

CC(void, SplitNativeCall)(JNIEnv *env, jobject thiz, jint callId, jlong manager) {}

/* The transfer succeeds; in an attended transfer the other leg is replaced, so it ends too. */
CC(void, ReferCall)(JNIEnv *env, jobject thiz, jstring referTo, jint callId, jboolean attended, jint referCallId,
        jlong manager)
{
    QueueCallState(callId, REFERRING, 0, 0);
    QueueCallState(callId, REFERRED, 202, 0);
    if (attended && referCallId != 0)
        EndCall(referCallId, 200);
}

CC(void, NativeAddVideo)(JNIEnv *env, jobject thiz, jint callId, jlong manager)
{
    pthread_mutex_lock(&mLock);
    Call *c = FindCall(callId, 0);
    c->video = c->sending = 1;
    pthread_mutex_unlock(&mLock);
    QueueCallState(callId, ESTABLISHED, 200, 0);
}

CC(void, NativeRemoveVideo)(JNIEnv *env, jobject thiz, jint callId, jlong manager)
{
    pthread_mutex_lock(&mLock);
    Call *c = FindCall(callId, 0);
    c->video = c->sending = 0;
    pthread_mutex_unlock(&mLock);
    QueueCallState(callId, ESTABLISHED, 200, 0);
}

CC(void, NativeSendVideoForCall)(JNIEnv *env, jobject thiz, jboolean send, jint callId, jlong manager)
{
    pthread_mutex_lock(&mLock);
    Call *c = FindCall(callId, 0);
    c->sending = c->video && send;
    int video = c->video;
    pthread_mutex_unlock(&mLock);
    if (video)
        QueueCallState(callId, ESTABLISHED, 200, 0);
}

CC(void, MuteCall)(JNIEnv *env, jobject thiz, jint mute, jint callId, jlong manager) {}

CC(void, SendDtmfChar)(JNIEnv *env, jobject thiz, jint callId, jint dtmfChar, jint mode, jlong manager) {}

CC(void, StopSendingDtmf)(JNIEnv *env, jobject thiz, jint callId, jlong manager) {}

CC(void, TargetRefreshNative)(JNIEnv *env, jobject thiz, jint callId, jlong manager) {}

CC(void, StartRecording)(JNIEnv *env, jobject thiz, jstring fileName, jint callId, jlong manager) {}

CC(void, StopRecording)(JNIEnv *env, jobject thiz, jint callId, jboolean writeFile, jlong manager) {}

CC(void, NativeEndRecording)(JNIEnv *env, jobject thiz, jint callId, jlong manager) {}

/* Runs on the UI thread: returns at once and calls nothing back. */
CC(void, CheckVideoRenderRate)(JNIEnv *env, jobject thiz, jint callId, jlong manager) {}

CC(void, NativeEnableRendering)(JNIEnv *env, jobject thiz, jboolean local, jboolean remote, jlong manager) {}

CC(void, NativeAdjustSendVideoCodecs)(JNIEnv *env, jobject thiz, jboolean send, jlong manager) {}

/* No media: 0 tells CallScreen there is no video source, so no capturer is started. */
CC(jlong, nativeCreateVideoSource)(JNIEnv *env, jobject thiz, jobject renderEGLContext, jboolean isScreencast)
{
    return 0;
}

CC(void, nativeInitializeVideoCapturer)(JNIEnv *env, jobject thiz, jobject videoCapturer, jlong nativeTrackSource,
        jobject nativeCapturerObserver) {}

CC(void, InitAppContext)(JNIEnv *env, jobject thiz, jobject contextobj) {}

CC(void, NativeTrackSource)(JNIEnv *env, jobject thiz, jlong trackSource) {}

CC(void, NativeSetEngineBackCamera)(JNIEnv *env, jobject thiz) {}

CC(void, SetNativeVideoEnable)(JNIEnv *env, jobject thiz, jboolean enable) {}

CC(void, SetNativeVideoQuality)(JNIEnv *env, jobject thiz, jint quality) {}

CC(void, SetNativeRenderView)(JNIEnv *env, jobject thiz, jobject renderView) {}

CC(void, SetNativeRemoteRenderView)(JNIEnv *env, jobject thiz, jobject renderView) {}

CC(void, SetNativeLocalEglContext)(JNIEnv *env, jobject thiz, jobject localcontext) {}

CC(void, SetNativeRemoteEglContext)(JNIEnv *env, jobject thiz, jobject remotecontext) {}

/* ---- BackgroundEngine ---- */

BE(void, InitAndroidObjects)(JNIEnv *env, jobject thiz) {}

BE(void, InitAndroidVideo)(JNIEnv *env, jobject thiz) {}
