package co.jalrizo.corelib;

/**
 * Screens that show registration state. Called on the service's engine thread; implementers move
 * to the UI thread themselves.
 */
public interface RegInterface {
	/**
	 * RSM uses this overload for every state but REGISTER_ERROR.
	 */
	void SyncUpdateRegState(RegistrationDisplayState state, int profileId);

	/** errorCode is the SIP failure code that goes with REGISTER_ERROR. */
	void SyncUpdateRegState(RegistrationDisplayState state, int profileId, int errorCode);

	/** The default outgoing account changed to profileId. */
	void receivedAccountChanged(int profileId);
}
