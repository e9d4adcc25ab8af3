package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One group of the call log: consecutive calls with the same SIP address and direction.
 * Stored through StoreDB by Java serialization, so serialVersionUID stays fixed.
 */
public class CallSummary implements Serializable
{
	static final long serialVersionUID = -1874305532271659873L;

	/**
	 * These are the calls of the group, all sharing one SIP address and direction.
	 */
	public ArrayList<CallDetail> callDetailList;
}
