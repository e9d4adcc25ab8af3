package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * One speed-dial favourite: the contact, the number chosen and its type label ("sipuri" for a
 * SIP address). Stored through StoreDB by Java serialization, so serialVersionUID stays fixed.
 * contactId is kept as the String the contacts provider query takes.
 */
public class ImageInfo implements Serializable
{
	/**
	 * Changing this value stops favourites already stored from deserializing.
	 */
	static final long serialVersionUID = 5521046309127734412L;

	public String displayName;
	public String callType;
	public String contactId;
	public String number;
}
