package co.jalrizo.corelib;

import android.content.Context;
import android.provider.ContactsContract;

/**
 * Turns a contacts-provider phone type (ContactsContract.CommonDataKinds.Phone.TYPE) into the
 * label the user knows, in the device language, for lists and recipient chips.
 */
public class PhoneType
{
	public static String PhoneTypeAsString(int type, Context context)
	{
		// No custom label is passed, so a custom type gets the platform's generic label.
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, "").toString();
	}
}
