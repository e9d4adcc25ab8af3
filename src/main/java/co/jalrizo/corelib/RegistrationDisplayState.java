package co.jalrizo.corelib;

/** What the screens show for a profile's registration; key 0 of the display map is the network. */
public enum RegistrationDisplayState {
	/**
	 * The network's state under key 0; the picker shows it grey.
	 */
	NETWORK_UNAVAILABLE,
	NOT_REGISTERED,
	REGISTERING,
	REGISTERED,
	/**
	 * A refresh of a live registration; StateRegistering keeps this label.
	 */
	REREGISTER,
	UNREGISTERING,
	REGISTER_ERROR
}
