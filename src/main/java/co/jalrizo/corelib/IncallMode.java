package co.jalrizo.corelib;

/**
 * Audio modes the app asks for; BackgroundEngine.SetAudioModeInCall maps them onto the
 * AudioManager MODE_ constants.
 */
public enum IncallMode
{
	/**
	 * A new value also needs its own mapping in BackgroundEngine.SetAudioModeInCall.
	 */
	INCALL,
	COMMUNICATION,
	NORMAL,
	RINGING,
}
