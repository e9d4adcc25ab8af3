package co.jalrizo.corelib;

/** Life of the native SIP stack: created by CreateUserAgent, running after StartConnection. */
public enum SipStackState {
	/**
	 * The state before CreateUserAgent has made the stack.
	 */
	SIP_STACK_SHUTDOWN,
	SIP_STACK_CREATED,
	SIP_STACK_RUNNING
}
