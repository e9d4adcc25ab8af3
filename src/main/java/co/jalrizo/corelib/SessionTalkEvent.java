package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * Base of every event the state machines process. Serializable because the lifecycle observer and
 * the push service hand events to the service inside Intent extras.
 *
 * RegistrationControl's queues keep an event at their tail while ProcessTask() is false and
 * Complete() is not yet true: a handler that must wait (a timer, a shutdown) clears ProcessTask, and
 * the waiting ends with MarkComplete(true) and a posted DummyEvent that drains the queue again.
 */
public abstract class SessionTalkEvent implements Serializable {

	/**
	 * Kept fixed so events handed over in Intent extras deserialise as the same class.
	 */
	private static final long serialVersionUID = 4170622453905521301L;

	private final EventId mId;
	/**
	 * Starts true, so a handler that does nothing special lets its queue drop the event at once.
	 */
	private volatile boolean mProcessTask = true;
	/** Set from RegistrationControl's main-thread timers and read on the engine thread. */
	private volatile boolean mComplete = false;

	/**
	 * The id is final: an event keeps the id it was built with.
	 */
	protected SessionTalkEvent(EventId id) {
		mId = id;
	}

	public EventId Id() {
		return mId;
	}

	/** True until a handler takes the event over and so holds it at the tail of its queue. */
	public boolean ProcessTask() {
		return mProcessTask;
	}

	public void SetProcessTask(boolean process) {
		mProcessTask = process;
	}

	/** True once a held event has finished, so the queue may drop it and go on. */
	public boolean Complete() {
		return mComplete;
	}

	public void MarkComplete(boolean complete) {
		mComplete = complete;
	}
}
