package co.jalrizo.corelib;

/**
 * The device contact a number or SIP address belongs to, as LookupContact finds it.
 * contactId is the numeric contact id as a String; contactLabel is the phone-type label.
 */
public class ContactData
{
	public String name;
	public String contactId;
	public String contactLabel;
}
