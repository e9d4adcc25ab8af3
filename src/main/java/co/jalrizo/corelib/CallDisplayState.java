package co.jalrizo.corelib;

/**
 * What the call screen shows for a call. The values up to CALLING keep the engine's numbering
 * (ordinal() equals the native state code, see CallControl.ConvertNativeToDisplayState);
 * DISMISS is the app's own state for closing the call screen.
 */
public enum CallDisplayState
{
	IDLE,
	ALERTING,
	RINGING,
	ACCEPTING,
	OTHERPROGRESS,
	ESTABLISHED,
	LOCALHOLD,
	REMOTEHOLD,
	INACTIVE,
	INCOMINGCALL,
	REJECTING,
	CALL_ENDING,
	CALL_ENDED,
	REFERRING,
	REFER_PROGRESSING,
	REFERRED,
	REFER_FAILED,
	FORWARDING,
	DONTCARE,
	REPLACEDCALL,
	CALLING,
	/**
	 * DISMISS must stay after CALLING: inserting any value earlier shifts the ordinals away from
	 * the native codes.
	 */
	DISMISS,
}
