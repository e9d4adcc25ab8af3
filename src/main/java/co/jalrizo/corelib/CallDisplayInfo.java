package co.jalrizo.corelib;

import java.util.Date;

/**
 * Everything the call screen and the call log need about one call. CallControl keeps one per
 * call id and hands the same object to the UI handlers, so the fields are public and mutable.
 * The ids start at -1 so "no contact" and "no code yet" can be told from real values.
 */
public class CallDisplayInfo
{
	public CallDisplayState state;
	public String stateString;
	public String statusText;
	/**
	 * -1 means no code has been received yet.
	 */
	public int code = -1;

	public String calledPartyString;
	public String dialledNumber;
	public String phonelabel;
	/**
	 * -1 when the number matched no device contact.
	 */
	public int contactId = -1;
	public String accountName;
	public String username;
	public int profileId;
	public boolean useThisProfile;
	public CallType callDirection;

	public Date startDate;
	public Date endDate;
	public String endCallState;

	public String sipAddress;
	public String remoteUser;
	/**
	 * -1 when there is no referring call.
	 */
	public int referrerCallId = -1;

	public boolean videoActive;
	public boolean sendingVideo;
	public boolean videoEnabled;
	public boolean offerVideo;
	public boolean autoSpeaker;

	public boolean forwarded;
	public String forwardNumber;

	public boolean pushCall;
	public int pushOrigProfId;
	public String callIdTag;

	/** Call duration clock, ticked by CallControl's call timer. */
	public int count;
	public int seconds;
	public int minutes;
	public int hours;

	/** Recording duration clock, ticked by CallControl's record timer. */
	public int recordCount;
	public int recordSeconds;
	public int recordMinutes;
	public int recordHours;

	public boolean mp3File;
	public String mp3FileName;
	public boolean recordBtnActive;
	public boolean recording;

	public boolean establishedState;
	public boolean dtmfState;

	public String codecDisplayrecv;
	public String codecDisplaysend;
	public int recvrate;
	public int sendrate;
}
