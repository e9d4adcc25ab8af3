/*
 * Places an outgoing call from a dialled string, or redirects the current call to it when a
 * transfer is pending. DialNumber first gates the call on the audio permission, the licence flags
 * and the active profile's registration state. It then strips separators, applies the first
 * matching dialing rule of the active profile and builds a SIP address. Finally it registers a
 * CallDisplayInfo with the engine's call control and opens CallScreen. Settings and the transfer
 * flag come from the shared SharedSettings instance, and this code clears that flag.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.widget.Toast;

import java.security.SecureRandom;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Place an outgoing Call. Run through the rules first if supplied. Start the
 * SIP call and launch the CallScreen activity.
 */

public class MakeCall 
{

	/**
	 * True only for a non-empty string in which every character passes
	 * PhoneNumberUtils.isReallyDialable (digits, '+', '*', '#'); "+44#" passes, "12-3" fails on
	 * '-' and null or "" returns false.
	 */
	public boolean isNumeric( String str )
	{
		if( ( str == null ) || str.length() == 0 )
		{
			return false;
		}
		int strLen = str.length();
		for( int i = 0; i < strLen; i++ )
		{
			if( !PhoneNumberUtils.isReallyDialable( str.charAt( i ) ) )
				return false;
		}

		return true;
	}
	/**
	 * True when the string contains at least one ASCII letter, e.g. "alice@host" or "1800FLOWERS";
	 * a null argument throws from matcher(), which DialNumber's try block absorbs.
	 */
	public boolean containsAlpha( String phoneNumStr )
	{
		Pattern regex = Pattern.compile( "^.*[a-zA-Z].*$" );
		Matcher matchPattern = regex.matcher( phoneNumStr );
		return matchPattern.matches();
	}
	
	/**
	 * Built when the class is first loaded, so it binds to that thread's Looper; it delays the
	 * permission requests below until the toast has been seen.
	 */
	private static final Handler mHandler = new Handler();
	/**
	 * Dial a phone number or SIP endpoint number based on any rules which we have set up.
	 */
	public void DialNumber(String calledPartyString,
							String phonelabel,
							int contactId,
							final String number,
							BackgroundEngine engine,
							final Activity activity)
	{
		Context context = SessionTalkApp.getContext().getApplicationContext();
		SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name),0);
    	// Without RECORD_AUDIO the dial is abandoned after requesting the permission (request code
    	// 101, delayed one second when a rationale toast is shown); nothing retries the call once
    	// the user grants it.
    	if( ContextCompat.checkSelfPermission( context, Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED )
        {
            if( ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO))
            {
                Toast toast = Toast.makeText(context, context.getString(R.string.audio_permission), Toast.LENGTH_LONG);
                toast.setGravity( Gravity.CENTER, 0, 0);
                toast.show();
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.RECORD_AUDIO }, 101);
                    }
                }, 1000);
            }
            else
                ActivityCompat.requestPermissions( activity, new String[]{ Manifest.permission.RECORD_AUDIO }, 101 );
            return;
        }

		// show unlicensed message
		if (SharedSettings.Instance().GetConfig().sessioncloud == true && !SharedSettings.Instance().UserPrefs().licensed )
		{
			// On a cloud configuration with an unlicensed user the call stops here with a visible
			// message, before the stored licence flag is read.
			Toast t = Toast.makeText(context, context.getString(R.string.unlicensed_whitelabel), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
			return;
		}
		// do not make call if not licensed
		boolean isLicensed = prefs.getBoolean("license", false);
		// The "license" preference defaults to false, so a missing entry also blocks the call,
		// silently.
		if (isLicensed != true )
		{
			return;
		}

		// Numbers with letters (SIP user names, vanity numbers) are kept as typed; others lose
		// separators, so "(555) 123-4567" becomes "5551234567". If stripping throws, the raw
		// number is used.
		String dial_number = number;
		try
		{
			if (containsAlpha(number) == true)
			{
				// don't strip if contains alpha
			}
			else
			{
				dial_number = PhoneNumberUtils.stripSeparators(number);
			}
		}
		catch (Exception e) {}

		// Apply dialing rules to the number which has been dialled
		Profile prof = SharedSettings.Instance().ActiveProfile();

		// A profile with no display-state entry is allowed to dial; only an entry that exists and
		// is not REGISTERED blocks the call.
		AccountInfo accountinfo = SharedSettings.Instance().DisplayState().get(prof.ProfileId);
		if (accountinfo != null)
		{
			if (accountinfo.state != RegistrationDisplayState.REGISTERED)
			{
				Toast t = Toast.makeText(activity, "Account " + prof.AccountName + " not active",
						Toast.LENGTH_LONG);
				t.setGravity(Gravity.CENTER, 0, 0);
				t.show();
				return;
			}
		}
		String localNumber = dial_number;

		// Set once a rule matches, so later rules are skipped even if the matching rule changed
		// nothing.
		boolean complete = false;

		// Iterate through the rules and apply the first one that matches.
		for (DialRule rule : prof.Rules)
		{
			if (complete == false)
			{
				// check rule against number to be dialled.
				String matchPattern = rule.matchPattern;

				// Rule patterns become regexes: '+' and '*' are escaped and 'x' stands for one
				// dialable character, so "9xxx" becomes "^9[0-9+#*][0-9+#*][0-9+#*]$" and matches
				// "9123" but not "91234".
				String tmpPattern = matchPattern.replace("+", "\\+");
				tmpPattern = tmpPattern.replace("*", "\\*");
				tmpPattern = tmpPattern.replace("x", "[0-9+#*]");

				boolean matchfound = false;

				if (tmpPattern.contains("?"))
				{
					// A '?' turns the rule into an open-ended match: it becomes ".*" and no '$'
					// anchor is added, so "0?" becomes "^0.*" and matches any number starting with 0.
					tmpPattern = "^" + tmpPattern.replace("?", ".*");
				}
				else
				{
					tmpPattern = "^" + tmpPattern + "$";
				}

				// Each rule is tested against the number as it was before any rewrite, because the
				// first match ends rewriting.
				matchfound = Pattern.matches(tmpPattern, localNumber);

				if (matchfound)
				{
					// extract prefix from localnumber

					if (!rule.prefixRemove.equals(""))
					{
						// Removal runs before the prefix is added; with prefixRemove "9" and
						// prefixAdd "+44", "9123" becomes "123" and then "+44123".
						String prefixToRemove = rule.prefixRemove;
						// The prefix is cut off only when the number starts with it. With
						// prefixRemove "9", "9191" becomes "191" and "0191" stays as it is.
						if (localNumber.startsWith(prefixToRemove))
						{
							localNumber = localNumber.substring(prefixToRemove.length());
						}
						
                        if ( ! rule.prefixAdd.equals( "" ) )
                        {
                            String prefixToAdd = rule.prefixAdd;
                            if (prefixToAdd != null)
                            {
                                localNumber = prefixToAdd + localNumber;
                            }
                        }
                    }
                    else
                    {
                        // With no prefix to remove the prefix is only prepended, e.g. prefixAdd
                        // "0" turns "191" into "0191".
                        if ( ! rule.prefixAdd.equals( "" ) )
                        {
                            String prefixToAdd = rule.prefixAdd;
                            if (prefixToAdd != null)
                            {
                                localNumber = prefixToAdd + localNumber;
                            }
                        }
                    }
                    complete = true;
                }
            }
        }

		// A pending transfer redirects the existing call instead of creating a new one.
		if (SharedSettings.Instance().transferring == true)	
		{
			Intent i = new Intent(activity, CallScreen.class);
			// The flag is cleared before checking for calls, so when no call exists the dial does
			// nothing and the next dial starts a new call.
			SharedSettings.Instance().transferring = false;

			if (engine.callLevelControl().CallDisplayList().size() > 0)
			{
				i.putExtra("number", localNumber);
				i.putExtra("dial", false);
				i.putExtra("transfer", true);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// set call display info
				int callid = engine.callLevelControl().GetCurrentCallId();
				// Marking the current call REFERRING lets CallScreen, opened with dial false and
				// transfer true, treat the number as a transfer target.
				engine.callLevelControl().CallDisplayList().get(callid).state = CallDisplayState.REFERRING;

				activity.startActivity(i);
			}
		}
		else	// new call
		{
			// The new call id is drawn from 0 to 999999998 and made current before its resource
			// exists.
			SecureRandom random = new SecureRandom();
			int currentcallnumber = random.nextInt(999999999);
			engine.callLevelControl().SetCurrentCall(currentcallnumber);

			// get the user preferences
			UserPrefsSettings specificPrefs = SharedSettings.Instance().UserPrefs();
			// reset the speaker state between calls
			engine.callLevelControl().Service().SetSpeakerOn(false);

			// Carries everything CallScreen shows for the call; its state starts as CALLING and
			// becomes "cancelled" if the call ends before being answered.
			CallDisplayInfo info = new CallDisplayInfo();		
			info.dialledNumber = localNumber;
			info.callDirection = CallType.OUTGOING;
			info.profileId = prof.ProfileId;
			info.accountName = prof.AccountName;
			info.useThisProfile = false;
			info.username = prof.Username;
			info.state = CallDisplayState.CALLING;
			info.stateString = activity.getString(R.string.calling);
			info.endCallState = activity.getString(R.string.cancelled);
			info.startDate = new Date();
            info.videoActive = false;

            // With video wanted but no camera permission, the call goes ahead audio-only with
            // every video flag off while the camera permission (code 105) is requested.
            if( specificPrefs.enableGlobalVideo && prof.EnableSipVideo && ContextCompat.checkSelfPermission( activity, Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
            {
                info.videoEnabled = false;
                info.offerVideo = false;
                info.sendingVideo = false;
                info.autoSpeaker = false;

                if( ActivityCompat.shouldShowRequestPermissionRationale( activity, Manifest.permission.CAMERA ) )
                {
                    Toast toast = Toast.makeText( activity, activity.getString( R.string.camera_permission ), Toast.LENGTH_LONG );
                    toast.setGravity( Gravity.CENTER, 0, 0 );
                    toast.show();
                    mHandler.postDelayed( new Runnable() {
                        public void run() {
                            ActivityCompat.requestPermissions( activity, new String[]{ Manifest.permission.CAMERA }, 105 );
                        }
                    } , 1000 );
                }
                else
                    ActivityCompat.requestPermissions( activity, new String[]{ Manifest.permission.CAMERA }, 105 );
            }
            else if( specificPrefs.enableGlobalVideo && prof.EnableSipVideo && ContextCompat.checkSelfPermission( activity, Manifest.permission.CAMERA ) == PackageManager.PERMISSION_GRANTED )
            {
                // With permission granted, offering video, sending it at once and switching to
                // speaker each follow their own profile setting.
                info.videoEnabled = true;
                if( prof.OfferSipVideo )
                    info.offerVideo = true;
                else
                    info.offerVideo = false;

                if( prof.AutoSendVideo )
                    info.sendingVideo = true;
                else
                    info.sendingVideo = false;

                if( prof.AutoSpeakerOn )
                    info.autoSpeaker = true;
                else
                    info.autoSpeaker = false;
            }
            else if( ! specificPrefs.enableGlobalVideo || ! prof.EnableSipVideo )
            {
                // Either the global or the profile video switch being off turns all video flags
                // off.
                info.videoEnabled = false;
                info.offerVideo = false;
                info.sendingVideo = false;
                info.autoSpeaker = false;
            }

			// Null arguments leave these fields unset so the contact lookup or the number fallback
			// below can fill them.
			if (calledPartyString != null)
			{
				info.calledPartyString = calledPartyString;
			}
			if (phonelabel != null)
			{
				info.phonelabel = phonelabel;
			}		

			// create sipaddress
			String sipaddress;
			if (localNumber.contains("@"))
			{
				sipaddress = new String(localNumber);
			}
			else
			{
				String usereq = "%s@%s";		
				// create new sipaddress
				sipaddress = new String(String.format(usereq, 
						localNumber, prof.Domain));
			}

			info.contactId = contactId;
			// if contactid not known try to lookup based on number / sipaddress
			if (contactId == -1)
			{
				// Only an unknown contact (-1) is looked up; matched name, id and label override
				// the supplied strings, and a contact id that is not an integer makes parseInt
				// throw.
				ContactData contactdata = LookupContact.MatchPhoneNumber(localNumber, sipaddress);
				if (contactdata != null)
				{
					if (contactdata.name != null)
					{
						info.calledPartyString = contactdata.name;
					}
					if (contactdata.contactId != null)
					{
						info.contactId = Integer.parseInt(contactdata.contactId);
					}
					if (contactdata.contactLabel != null)
					{
						info.phonelabel = contactdata.contactLabel;
					}
				}
			}			
			// if calledPartyString is null use phone number
			if (info.calledPartyString == null)
			{
				// With no supplied or matched name, the rewritten dialled number is shown.
				info.calledPartyString = info.dialledNumber;
			}			

			// The resource is registered under callId before CallScreen starts, so the screen can
			// find it by that id.
			engine.callLevelControl().NewCallResource(currentcallnumber, info);
			// Launch the callscreen activity providing the required call parameters.
			Intent i = new Intent(activity, CallScreen.class);
			i.putExtra("dial", true);
			// number has already had the dialing rules applied
			i.putExtra("number", localNumber);
			i.putExtra("callId", currentcallnumber);
			// The list already includes the call just added, so a size above 1 means another call
			// was active.
			if (engine.callLevelControl().CallDisplayList().size() > 1)
			{
				// have a second call
				i.putExtra("second_call", true);	
			}
			i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			activity.startActivity(i);

		}

	}
}
