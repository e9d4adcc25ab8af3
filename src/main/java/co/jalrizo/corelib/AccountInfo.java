package co.jalrizo.corelib;

/**
 * The registration display of one profile, kept in SharedSettings.DisplayState(); the state
 * machines set it before informing the screens, which read it back when they redraw.
 */
public class AccountInfo {
	/**
	 * Starts as NOT_REGISTERED, so a profile with no registration result yet shows as
	 * unregistered.
	 */
	public RegistrationDisplayState state = RegistrationDisplayState.NOT_REGISTERED;
	/** The last registration failure, shown with REGISTER_ERROR; null while none is pending. */
	public SipError regerror;
}
