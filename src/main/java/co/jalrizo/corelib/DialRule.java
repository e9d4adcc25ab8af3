package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * One dial-plan rule of a Profile: a number matching matchPattern ('x' any digit, '?' open
 * ended) loses prefixRemove and gains prefixAdd (MakeCall). Serialized inside Profile, so
 * serialVersionUID stays fixed; the strings start empty because MakeCall compares them unchecked.
 */
public class DialRule implements Serializable
{
	static final long serialVersionUID = -6305127740258113906L;

	/**
	 * For example, pattern 00xxxx?, remove 00 and add + turn 0044123 into +44123.
	 */
	public String matchPattern = "";
	public String prefixRemove = "";
	public String prefixAdd = "";
}
