/*
 * Routes lifecycle events to SessionTalkLifeCycleObserver: ON_STOP calls onStop and ON_START calls
 * onStart, while the onAny pass and all other events do nothing. When a MethodCallsLogger is
 * given, each call runs only if its approveCall allows it.
 */
package co.jalrizo.corelib;

import android.arch.lifecycle.GeneratedAdapter;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.MethodCallsLogger;

public class SessionTalkLifeCycleObserver_LifecycleAdapter implements GeneratedAdapter {
    final SessionTalkLifeCycleObserver mReceiver;

    SessionTalkLifeCycleObserver_LifecycleAdapter(SessionTalkLifeCycleObserver receiver) {
        mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // The observer has no ON_ANY handler, so the onAny pass returns at once.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onStop", 1)) {
                mReceiver.onStop();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onStart", 1)) {
                mReceiver.onStart();
            }
            return;
        }
    }
}
