/*
 * Fills the default shared preferences from the activity's static temporary profile, then inflates
 * the preconfigured preference layout and hands the username, password, preconfiguredAuthusername
 * and preconfiguredSubdomain fields back to the hosting activity. Two matching switches on the
 * config's PreconfiguredType decide which keys are written and which fields stay on screen. Types
 * 0 to 3 are handled. Any other value writes no keys and removes no field.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Takes its PreconfiguredActivity from the activity it is attached to, so the system can also
 * recreate it on its own.
 */
public class PrefsFragment extends PreferenceFragmentCompat {
	PreconfiguredActivity mActivity;
	Profile tmpProfile;
 
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any other kind of
		// activity. onCreatePreferences depends on both fields being set here first.
		mActivity = (PreconfiguredActivity) context;
		tmpProfile = PreconfiguredActivity.tmpProfile;
	}
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    	
        try{
    		SharedSettings settings = SharedSettings.Instance();
    		mActivity.mUser = settings.UserPrefs();
            SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
            // clear() empties every key in the default preferences file, not only these four. Like
            // the puts, it takes effect only when commit() runs below.
            sp.clear();
            Config config = settings.GetConfig();

    		// Each case writes only the keys whose fields survive the second switch. For example,
    		// type 1 writes username, password and preconfiguredAuthusername, and its subdomain
    		// field is removed later.
    		switch(config.PreconfiguredType())
    		{
	    		case 0:
	    	        sp.putString("preconfiguredusername", tmpProfile.Username);
	    	        sp.putString("preconfiguredpassword", tmpProfile.Password);
	    			break;
	    		case 1:
	    	        sp.putString("preconfiguredusername", tmpProfile.Username);
	    	        sp.putString("preconfiguredpassword", tmpProfile.Password);
	    	        sp.putString("preconfiguredAuthusername", tmpProfile.Authuser);
	    			break;
	    		case 2:
	    	        sp.putString("preconfiguredusername", tmpProfile.Username);
	    	        sp.putString("preconfiguredpassword", tmpProfile.Password);
	    	        sp.putString("preconfiguredAuthusername", tmpProfile.Authuser);
	    	        sp.putString("preconfiguredSubdomain", "");
	    			break;
	    		case 3:
	    	        sp.putString("preconfiguredusername", tmpProfile.Username);
	    	        sp.putString("preconfiguredpassword", tmpProfile.Password);
	    	        sp.putString("preconfiguredSubdomain", "");
	    			break;
    		}
    		// A screen the system restores keeps what the user typed: the profile's values are
    		// written only when the screen is first made.
    		if (savedInstanceState == null)
    			sp.commit();
            // Inflating after the commit lets each EditTextPreference load the freshly written
            // value as its stored value when it joins the hierarchy.
            addPreferencesFromResource(R.xml.preconfigured);
    		mActivity.mUsername = (EditTextPreference) findPreference("preconfiguredusername");
    		mActivity. mUsername.setSummary(this.getString(R.string.enter_username));

    		mActivity. mPassword = (EditTextPreference) findPreference("preconfiguredpassword");
    		mActivity. mPassword.setSummary(this.getString(R.string.enter_password));

    		// SIP Additional Field Preferences
    		mActivity. mAuthuser = (EditTextPreference) findPreference("preconfiguredAuthusername");
    		mActivity. mSubdomain = (EditTextPreference) findPreference("preconfiguredSubdomain");

    		
    		PreferenceCategory preCategory = (PreferenceCategory) findPreference("preconfigured_settings");
    		// Removing a field from the category takes it off the screen, but the activity keeps
    		// the reference found above.
    		switch(config.PreconfiguredType())
    		{
	    		case 0:
	    			preCategory.removePreference(mActivity.mAuthuser);	    			
	    			preCategory.removePreference(mActivity.mSubdomain);
	    			break;
	    		case 1:
	    			preCategory.removePreference(mActivity.mSubdomain);
	    			mActivity.mAuthuser.setSummary(this.getString(R.string.enter_auth));
	    			break;
	    		case 2:
	    	        mActivity.mAuthuser.setSummary(this.getString(R.string.enter_auth));

	    			mActivity.mSubdomain = (EditTextPreference) findPreference("preconfiguredSubdomain");
	    			mActivity.mSubdomain.setSummary(this.getString(R.string.enter_subdomain));
	    			break;
	    		case 3:
	    			preCategory.removePreference(mActivity.mAuthuser);	    			
	    			mActivity.mSubdomain = (EditTextPreference) findPreference("preconfiguredSubdomain");
	    			mActivity.mSubdomain.setSummary(this.getString(R.string.enter_subdomain));
	    			break;
    		}
            
    	}catch (Exception E)
    	{}
    }

}
