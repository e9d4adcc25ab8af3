package co.jalrizo.corelib;

/**
 * Events for the per-call state machines; CallControl routes each to the machine of CallId().
 * CallId() is not final: some events override it with their own copy of the id.
 */
public abstract class CallMachineEvent extends SessionTalkEvent {

	private static final long serialVersionUID = 2238867304590871650L;

	private final int mCallId;

	protected CallMachineEvent(EventId id, int callId) {
		super(id);
		mCallId = callId;
	}

	/**
	 * An override must return the id of the call the event is for, since CallControl routes by it.
	 */
	public int CallId() {
		return mCallId;
	}
}
