package co.jalrizo.corelib;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.PhoneLookup;
import android.support.v4.content.ContextCompat;

/**
 * Finds the device contact behind a caller, a dialled number or a message sender, so the call
 * screen, the call log and messages can show a name instead of a number. Runs on the engine
 * thread, so it touches no UI and returns null rather than throwing.
 */
public class LookupContact {
	private static final String LOOKUP_TAG = "LookupContact";

	private LookupContact() {
	}

	/**
	 * Tries the number as a phone number first, then the SIP address (with or without "sip:")
	 * against the contacts' SIP addresses; null when neither matches or contacts may not be read.
	 */
	public static ContactData MatchPhoneNumber(String number, String sipAddress) {
		Context context = SessionTalkApp.getContext();
		// Reading contacts without READ_CONTACTS throws, so a missing grant returns null instead.
		if (context == null || ContextCompat.checkSelfPermission(context,
				Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED)
			return null;
		ContentResolver resolver = context.getContentResolver();
		Cursor c = null;
		try {
			if (number != null && number.length() > 0) {
				// The number is URI-encoded into the filter path, so characters such as '#' or '/'
				// stay in the number.
				c = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
						new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME, PhoneLookup.TYPE }, null, null, null);
				// Only the first matching contact is used.
				if (c != null && c.moveToFirst()) {
					ContactData data = new ContactData();
					data.contactId = Long.toString(c.getLong(0));
					data.name = c.getString(1);
					data.contactLabel = PhoneType.PhoneTypeAsString(c.getInt(2), context);
					return data;
				}
				// Closed before c is reused for the SIP query, because finally closes only the
				// last cursor.
				if (c != null) c.close();
				c = null;
			}
			if (sipAddress != null && sipAddress.length() > 0) {
				// The prefix is stripped, then both forms are matched: "sip:100@host" and
				// "100@host" find the same stored address.
				String address = sipAddress.startsWith("sip:") ? sipAddress.substring(4) : sipAddress;
				c = resolver.query(ContactsContract.Data.CONTENT_URI,
						new String[] { ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME },
						ContactsContract.Data.MIMETYPE + "=? AND (" + SipAddress.SIP_ADDRESS + "=? OR " + SipAddress.SIP_ADDRESS + "=?)",
						new String[] { SipAddress.CONTENT_ITEM_TYPE, address, "sip:" + address }, null);
				if (c != null && c.moveToFirst()) {
					ContactData data = new ContactData();
					data.contactId = Long.toString(c.getLong(0));
					data.name = c.getString(1);
					// This label marks a match found by SIP address rather than by phone number.
					data.contactLabel = "sipuri:";
					return data;
				}
			}
		} catch (Exception e) {
			// Any provider failure is logged and ends as null, like no match.
			Log.e(LOOKUP_TAG, "Contact lookup failed: " + e);
		} finally {
			if (c != null) c.close();
		}
		return null;
	}
}
