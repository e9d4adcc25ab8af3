/*
 * Lists five call kinds as plain constants with no fields or methods.
 */
package co.jalrizo.corelib;

public enum CallType
{
	OUTGOING,
	INCOMING,
	MISSED,
	SECOND_OUTGOING,
	SECOND_INCOMING,
}
