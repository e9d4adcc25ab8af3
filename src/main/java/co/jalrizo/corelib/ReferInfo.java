package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * The payload of a received REFER, carried by OutgoingSecondCallByReferEvent to
 * CallControl.MakeOutgoingSecondCallByRefer. Nothing reads its contents yet, so it holds none.
 * Serializable because the event that carries it is.
 */
public class ReferInfo implements Serializable
{
	/**
	 * Fixed so serialized events stay readable when fields are added here.
	 */
	static final long serialVersionUID = 7125503377419201452L;
}
