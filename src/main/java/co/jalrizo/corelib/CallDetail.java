package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.Date;

/**
 * One call-log entry, also used as one recipient of a text conversation. Stored through
 * StoreDB by Java serialization inside CallSummary and MessageSummary, so serialVersionUID
 * stays fixed.
 */
public class CallDetail implements Serializable
{
	/**
	 * Changing this value makes call logs already stored fail to deserialize with
	 * InvalidClassException.
	 */
	static final long serialVersionUID = 3518215613461098641L;

	public String name;
	public String number;
	public String phonetype;
	public int contactId;
	public CallType callType;
	public Date startdate;
	public Date endDate;
	public String endCallState;
	public String sipAccount;
	public String remoteUser;
	public String sipAddress;
	public int profileId;
	public int callId;
	public boolean recordFile;
	public String recordFileName;
	public boolean forwarded;
	public String forwardNumber;
}
