package co.jalrizo.corelib;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

@SuppressLint("ValidFragment")
public class PrefsFragment extends PreferenceFragmentCompat {
	PreconfiguredActivity mActivity;
	Profile tmpProfile;
 
	public PrefsFragment(PreconfiguredActivity act)
	{
		mActivity = act;
		tmpProfile = PreconfiguredActivity.tmpProfile;
	}
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    	
        try{
    		SharedSettings settings = SharedSettings.Instance();
    		mActivity.mUser = settings.UserPrefs();
            SharedPreferences.Editor sp = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
            sp.clear();
            Config config = settings.GetConfig();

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
    		sp.commit();
            addPreferencesFromResource(R.xml.preconfigured);
    		mActivity.mUsername = (EditTextPreference) findPreference("preconfiguredusername");
    		mActivity. mUsername.setSummary(this.getString(R.string.enter_username));

    		mActivity. mPassword = (EditTextPreference) findPreference("preconfiguredpassword");
    		mActivity. mPassword.setSummary(this.getString(R.string.enter_password));

    		// SIP Additional Field Preferences
    		mActivity. mAuthuser = (EditTextPreference) findPreference("preconfiguredAuthusername");
    		mActivity. mSubdomain = (EditTextPreference) findPreference("preconfiguredSubdomain");

    		
    		PreferenceCategory preCategory = (PreferenceCategory) findPreference("preconfigured_settings");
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
