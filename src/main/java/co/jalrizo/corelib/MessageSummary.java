/*
 * Serializable conversation record that holds its recipients, its messages and an unread-message
 * count.
 */
package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageSummary implements Serializable {
	static final long serialVersionUID = -4726230178200297383L;
	
	public int newMsgCnt;
	
	public ArrayList<TextMessage> messageList;
	public ArrayList<CallDetail> callDetailList;
}
