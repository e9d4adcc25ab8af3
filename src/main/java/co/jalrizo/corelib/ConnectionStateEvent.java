package co.jalrizo.corelib;

/** Events for the single connection state machine (start, network, push, timers, shutdown, exit). */
public abstract class ConnectionStateEvent extends SessionTalkEvent {

	private static final long serialVersionUID = -3027521957706412480L;

	/**
	 * There is no call id, because the one connection machine needs no routing key.
	 */
	protected ConnectionStateEvent(EventId id) {
		super(id);
	}
}
