package co.jalrizo.corelib;

/**
 * One number of a contact offered as a message recipient chip: name, number, its type label
 * and the contact's photo thumbnail URI.
 */
public class ChipInfo
{
	public String name;
	public String number;
	public String type;
	public String thumbnail;
}
