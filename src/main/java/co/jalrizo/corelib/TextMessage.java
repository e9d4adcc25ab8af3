package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One text message of a conversation (MessageSummary). An outgoing text sent to several
 * recipients gets one engine message id per recipient; messageErrors (true = failed) and
 * messageCodes (SIP status) are kept per id. The lists start empty because callers add to them
 * straight after construction. Stored through StoreDB by Java serialization, so
 * serialVersionUID stays fixed.
 */
public class TextMessage implements Serializable
{
	/**
	 * Changing this makes conversations already stored in StoreDB fail to read back.
	 */
	static final long serialVersionUID = -2385139716405282267L;

	public String senderId;
	public Date date;
	public boolean incoming;
	public String messageText;
	public ArrayList<Long> messageIds;
	/**
	 * Each map is keyed by an engine message id from messageIds; a true value marks that send as
	 * failed.
	 */
	public ArrayList<HashMap<Long, Boolean>> messageErrors;
	public ArrayList<HashMap<Long, Integer>> messageCodes;

	public TextMessage()
	{
		messageIds = new ArrayList<Long>();
		messageErrors = new ArrayList<HashMap<Long, Boolean>>();
		messageCodes = new ArrayList<HashMap<Long, Integer>>();
	}
}
