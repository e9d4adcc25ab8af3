/*
 * Builds the settings screen of the UserPrefs activity from the UserPrefsSettings object held by
 * SharedSettings. onCreate first rewrites the default SharedPreferences from that object. It then
 * inflates the preference XML so the widgets load those values. Next it removes the categories
 * that the Config, the free version or a resource flag rule out, and sets each remaining checkbox
 * or list summary from the stored value. The Preference objects it finds go into public fields of
 * the host activity, which is also registered as listener on the call image and ringtone
 * preferences; getLogStorageDir locates the folder used by the delete-log action.
 */
package co.jalrizo.corelib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.util.Log;

import java.io.File;

/**
 * The fragment is built with its hosting UserPrefs; the empty constructor serves re-creation, and
 * onCreate takes the host from getActivity(). The lint check against the other constructor is
 * silenced here.
 */
@SuppressLint("ValidFragment")
public class UserPrefsFragment extends PreferenceFragment {

    /**
     * Host activity; onCreate resets it from getActivity() and fills its public preference fields
     * with the widgets found here.
     */
    UserPrefs mActivity;
    /**
     * Settings object taken from SharedSettings; its fields are the source of every value written
     * to the default preferences in onCreate.
     */
    UserPrefsSettings mUser;
	
	public UserPrefsFragment() {
	}

	/**
	 * Sets the host early, though onCreate replaces it with getActivity() before it is used.
	 */
	public UserPrefsFragment(UserPrefs act) {
		mActivity = act;
	}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mActivity = (UserPrefs) getActivity();
            // All the setup below sits in one try whose catch is empty, so any exception, such as
            // a failed cast or a null from findPreference for a key the XML lacks, stops the setup
            // at that point and leaves later summaries and host fields unset without notice.
            try {
                SharedSettings settings = SharedSettings.Instance();
                Config conf = settings.GetConfig();
                mUser = settings.UserPrefs();

                // The inflated Preference widgets persist to the default store, so it is where
                // they read their checked state and list values from.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

            SharedPreferences.Editor et = prefs.edit();
            // Clearing first leaves the default store with only the keys written from mUser below,
            // so no older value survives that mUser does not set.
            et.clear();
            et.putString("ringtone_pref", mUser.ringtone);
            et.putBoolean("playringtone", mUser.playRingtone);
            et.putBoolean("licensed", mUser.licensed);
            et.putBoolean("lowbitrate", mUser.lowbitrate);
            et.putBoolean("proversion", mUser.proversion);
            et.putBoolean("vibrate", mUser.vibrate);
            et.putBoolean("echo", mUser.echoCancellation);
            et.putBoolean("use3g", mUser.allow3G);
            et.putBoolean("useIPV6", mUser.enableIPV6);
            et.putBoolean("siplog", mUser.siplog);
            et.putBoolean("wifiawake", mUser.awake);
            et.putBoolean("singletouch", mUser.singletouch);
            et.putBoolean("contactimage", mUser.contactImage);
            et.putString("inputsource", mUser.inputsource);
            et.putString("playbackstream", mUser.playback);
            et.putString("audiomode", mUser.audiomode);
            et.putBoolean("integrateDialer", mUser.integrateDialer);

            // autoStart is also kept in a private store named after the app_name string and
            // committed there on its own; the copy at the next line is what the autoStart checkbox
            // shows.
            SharedPreferences pref = mActivity.getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("autoStart", mUser.autoStart);
            et.putBoolean("autoStart", mUser.autoStart);
            editor.commit();

            et.putBoolean("verifytls", mUser.verifytls);

            et.putBoolean("enable_video", mUser.enableGlobalVideo);
            et.putBoolean("enable_sms", mUser.enableGlobalSMS);
            
            et.putString("video_quality", mUser.videoQuality);
            et.putString("incoming_calls_mode", mUser.incomingCallsMode);
            // commit writes synchronously, so the values are in place before the XML is inflated
            // in the next step.
            et.commit();

            
            // Inflation must follow the writes above: each persistent Preference reads its stored
            // value when it is added, so inflating earlier would show XML defaults instead of
            // mUser.
            addPreferencesFromResource(R.xml.userpreferences);
            
        	// The log category is kept unless sessioncloud is set and UseLog() is false; the same
        	// test gates the siplog summary further down.
        	if(!conf.sessioncloud || (conf.sessioncloud && conf.UseLog())){
				           findPreference("deletelog").setOnPreferenceClickListener( new Preference.OnPreferenceClickListener() {
			                    @Override
			                    public boolean onPreferenceClick(Preference preference) {		                                            
			                    		try {
			                    			// The log file is the package name plus .log inside
			                    			// the log folder under the public Documents directory;
			                    			// delete returns false rather than throwing when the
			                    			// file is absent, and other exceptions are swallowed.
			                    			String path = getLogStorageDir("log").getAbsolutePath() + "/" + SessionTalkApp.getContext().getPackageName() + ".log";
			                    			File file = new File(path);
							file.delete();
			                    		} catch (Exception e) {

							}
			                        // Returning true marks the click as handled whether or not a
			                        // file was deleted.
			                        return true;
			                    }
			                });
				}
				else {				
					// Once the category is removed, later findPreference calls for its children
					// return null.
					PreferenceCategory mLog = (PreferenceCategory) findPreference("sip_log");
			        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
			        preferenceScreen.removePreference(mLog); 
				}
		        

            // The host activity receives this custom preference's events through
            // setExternalListener.
            CallImagePreference callimgpref = (CallImagePreference) findPreference("callimgpref");
            callimgpref.setExternalListener(mActivity);

            // 3G access
            mActivity.mAllow3G = (CheckBoxPreference) findPreference("use3g");
            // Summaries read the value just written from mUser, so each one matches the checkbox
            // state when the screen opens.
            if (prefs.getBoolean("use3g", false) == true)
                mActivity.mAllow3G.setSummary(getString(R.string.checkbox_enabled));
            else
               mActivity.mAllow3G.setSummary(getString(R.string.checkbox_disabled));   
            
           // With sessioncloud, TLS verification is offered only when UseEncryption() is true and
           // its category is removed otherwise; without sessioncloud it is always shown. When the
           // category is removed, mVerifytls is left as it was.
           if(conf.sessioncloud){
				if(conf.UseEncryption()){
	            // Verify TLS Certificates
	            mActivity.mVerifytls = (CheckBoxPreference) findPreference("verifytls");
	            if (prefs.getBoolean("verifytls", false) == true)
	                mActivity.mVerifytls.setSummary(getString(R.string.checkbox_enabled));
	            else
	               mActivity.mVerifytls.setSummary(getString(R.string.checkbox_disabled));
	           }

			else {				
				PreferenceCategory mVerify = (PreferenceCategory) findPreference("verify");
		        PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		        preferenceScreen.removePreference(mVerify); 
			}	
           }
           
           else {
	            // Verify TLS Certificates
	            mActivity.mVerifytls = (CheckBoxPreference) findPreference("verifytls");
	            if (prefs.getBoolean("verifytls", false) == true)
	                mActivity.mVerifytls.setSummary(getString(R.string.checkbox_enabled));
	            else
	               mActivity.mVerifytls.setSummary(getString(R.string.checkbox_disabled));   
           }                  
            // Enable Video Calls
            mActivity.mEnableVideo = (CheckBoxPreference) findPreference("enable_video");
            // Kept for the video quality step below: with video off, the quality list is removed
            // rather than only disabled.
            boolean videoenable = prefs.getBoolean("enable_video", false);
            if (videoenable)
                mActivity.mEnableVideo.setSummary(getString(R.string.checkbox_enabled));
            else
                mActivity.mEnableVideo.setSummary(getString(R.string.checkbox_disabled));     
            
            // Looked up before the SMS category may be removed, so that setEnabled(false) can
            // still reach the widget.
            mActivity.mEnableSMS= (CheckBoxPreference) findPreference("enable_sms");
            if(conf.sessioncloud){
				// Under sessioncloud, video is hidden when the Config disallows it, and SMS is
				// hidden unless UseSMS() is true.
				if(!conf.VideoAllowed()){				
		            PreferenceCategory mVideo = (PreferenceCategory) findPreference("prefs_video");
		            PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		            preferenceScreen.removePreference(mVideo);
		        }
	        if(conf.UseSMS()){
	        // Enable SMS
	         if (prefs.getBoolean("enable_sms", false) == true)
	            mActivity.mEnableSMS.setSummary(getString(R.string.checkbox_enabled));
	         else
	             mActivity.mEnableSMS.setSummary(getString(R.string.checkbox_disabled));
	         }
	         else{
	        	 mActivity.mEnableSMS.setEnabled(false);				
			 PreferenceCategory mSms = (PreferenceCategory) findPreference("prefs_sms");
		            PreferenceScreen preferenceScreen = this.getPreferenceScreen();
		            preferenceScreen.removePreference(mSms);
	         }

           }	
           
           else{
        	// Without sessioncloud, SMS is hidden only in the free version.
        	if(SharedSettings.Instance().freeVersion()){   
        		mActivity.mEnableSMS.setEnabled(false);
        		 PreferenceCategory mSms = (PreferenceCategory) findPreference("prefs_sms");
     		       PreferenceScreen preferenceScreen = this.getPreferenceScreen();
     		       preferenceScreen.removePreference(mSms);
        	}
           }
           // The free version drops the video category too, unless the sessioncloud branch
           // above already removed it.
           if(SharedSettings.Instance().freeVersion()){
			    PreferenceCategory mVideo = (PreferenceCategory) findPreference("prefs_video");
			       PreferenceScreen preferenceScreen = this.getPreferenceScreen();
			       if (mVideo != null) preferenceScreen.removePreference(mVideo);
		   }
           else {
			    PreferenceCategory mCat = (PreferenceCategory) findPreference("prefs_video");
			       mActivity.mVideoQuality= (ListPreference) findPreference("video_quality");
	            // Both can be null when the sessioncloud branch above has already removed the
	            // video category.
	            if (mCat != null && mActivity.mVideoQuality != null) {
	            if (!videoenable) {
	                mActivity.mVideoQuality.setEnabled(false);
	                mCat.removePreference(mActivity.mVideoQuality);
	            } else {
	                // An empty stored quality, which happens when mUser.videoQuality is empty or
	                // null (putString with null removes the key), falls back to entry index 1;
	                // setValueIndex persists that entry's value, so the next read shows it in the
	                // summary.
	                if (prefs.getString("video_quality", "").equals(""))
	                    mActivity.mVideoQuality.setValueIndex(1);

	                mActivity.mVideoQuality.setSummary(prefs.getString("video_quality", ""));
	            }
	            }
	            
           }

           // The use_ring_pref string resource must read exactly Yes for the ringtone,
           // play-ringtone and vibrate preferences to get summaries, and for onResume to attach
           // the ringtone listener.
           if (getString(R.string.use_ring_pref).equals("Yes")) {
               mActivity.mRingtone = (RingtonePreference) findPreference("ringtone_pref");
               Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
               // Falls back to the system default ringtone URI when nothing, or an empty string,
               // is stored.
               String defaultRingtone = prefs.getString("ringtone_pref", uri.toString());
               if (defaultRingtone == null || defaultRingtone.equals(""))
                   defaultRingtone = uri.toString();
               // getRingtone can return null for a URI it cannot resolve; the summary then keeps
               // its XML text.
               Ringtone r = RingtoneManager.getRingtone(mActivity, Uri.parse(defaultRingtone));
               if (r != null)
                   mActivity.mRingtone.setSummary(r.getTitle(mActivity));

               mActivity.mPlayringtone = (CheckBoxPreference) findPreference("playringtone");
               if (prefs.getBoolean("playringtone", false) == true)
                   mActivity.mPlayringtone.setSummary(getString(R.string.checkbox_enabled));
               else
                   mActivity.mPlayringtone.setSummary(getString(R.string.checkbox_disabled));
           }
           
          	   // The native category is removed in every case.
          	   PreferenceCategory mNative = (PreferenceCategory) findPreference("native");
          	   PreferenceScreen pref1 = this.getPreferenceScreen();
          	   pref1.removePreference(mNative);

            mActivity.mAutoStart = (CheckBoxPreference) findPreference("autoStart");
            if (prefs.getBoolean("autoStart", false) == true)
            	mActivity.mAutoStart.setSummary(getString(R.string.checkbox_enabled));
            else
            	mActivity.mAutoStart.setSummary(getString(R.string.checkbox_disabled));
            	
            if(!conf.sessioncloud || (conf.sessioncloud && conf.UseLog())){
				mActivity.mSiplog = (CheckBoxPreference) findPreference("siplog");
		           if (prefs.getBoolean("siplog", false) == true)
		               mActivity.mSiplog.setSummary(getString(R.string.checkbox_enabled));
		           else {
		  	         mActivity.mSiplog.setSummary(getString(R.string.checkbox_disabled));
		
		           }
           }

           if (getString(R.string.use_ring_pref).equals("Yes")) {
               mActivity.mVibrate = (CheckBoxPreference) findPreference("vibrate");
               if (prefs.getBoolean("vibrate", false) == true)
                   mActivity.mVibrate.setSummary(getString(R.string.checkbox_enabled));
               else {
  	         mActivity.mVibrate.setSummary(getString(R.string.checkbox_disabled));
  		
               }
           }

           // integrateDialer is only handed to the host; it gets no summary here.
           mActivity.mIntegrateDialer = (CheckBoxPreference) findPreference("integrateDialer");
           mActivity.mContactimage = (CheckBoxPreference) findPreference("contactimage");
           if (prefs.getBoolean("contactimage", false) == true)
               mActivity.mContactimage.setSummary(getString(R.string.checkbox_enabled));
           else {
  	         mActivity.mContactimage.setSummary(getString(R.string.checkbox_disabled));
  
           }
           mActivity.mWifiawake = (CheckBoxPreference) findPreference("wifiawake");
           if (prefs.getBoolean("wifiawake", false) == true)
               mActivity.mWifiawake.setSummary(getString(R.string.checkbox_enabled));
           else {
  	         mActivity.mWifiawake.setSummary(getString(R.string.checkbox_disabled));
  
           }

           
           mActivity.mEcho = (CheckBoxPreference) findPreference("echo");
           if (prefs.getBoolean("echo", false) == true)
               mActivity.mEcho.setSummary(getString(R.string.checkbox_enabled));
           else {
  	         mActivity.mEcho.setSummary(getString(R.string.checkbox_disabled));
  
           }
           // Without sessioncloud, the free version narrows the incoming call modes to Off and
           // Standard while other builds keep the XML entries; both pick index 1 when nothing is
           // stored.
           if(!conf.sessioncloud){
        	   if(SharedSettings.Instance().freeVersion()){
	        	   
		           mActivity.mIncomingCalls = (ListPreference) findPreference("incoming_calls_mode");
		           mActivity.mIncomingCalls.setEntries(new String[]{"Off", "Standard"});
				   mActivity.mIncomingCalls.setEntryValues(new String[]{"Off", "Standard"});
		            if (prefs.getString("incoming_calls_mode", "").equals(""))
		               mActivity.mIncomingCalls.setValueIndex(1);

		            mActivity.mIncomingCalls.setSummary(prefs.getString("incoming_calls_mode", ""));
        	   }
        	   else {
        		    mActivity.mIncomingCalls = (ListPreference) findPreference("incoming_calls_mode");
		            if (prefs.getString("incoming_calls_mode", "").equals(""))
		               mActivity.mIncomingCalls.setValueIndex(1);

		            mActivity.mIncomingCalls.setSummary(prefs.getString("incoming_calls_mode", ""));       		
        	   }
           }
           else {
        	    mActivity.mIncomingCalls = (ListPreference) findPreference("incoming_calls_mode");
        	    
        	   	// With sessioncloud, conf.incomingCallMode picks the entries and the default for
        	   	// an empty value: StandardOnly gives Off/Standard and picks Standard, PushOnly
        	   	// gives Off/Push and picks Push, PushAndStandard gives all three and picks index 2
        	   	// (Push), and any other mode gives Off/Standard and picks Off.
        	   	if(conf.incomingCallMode.equals("StandardOnly")){
        	   		
        	   		mActivity.mIncomingCalls.setEntries(new String[]{"Off", "Standard"});
			        mActivity.mIncomingCalls.setEntryValues(new String[]{"Off", "Standard"});
	        		if (prefs.getString("incoming_calls_mode", "").equals(""))
				       mActivity.mIncomingCalls.setValueIndex(1);
				}
				else if(conf.incomingCallMode.equals("PushOnly")){
					    mActivity.mIncomingCalls.setEntries(new String[]{"Off", "Push"});
			            mActivity.mIncomingCalls.setEntryValues(new String[]{"Off", "Push"});
		        		if (prefs.getString("incoming_calls_mode", "").equals(""))
					       mActivity.mIncomingCalls.setValueIndex(1);
				}
				else if(conf.incomingCallMode.equals("PushAndStandard")){
					
						mActivity.mIncomingCalls.setEntries(new String[]{"Off", "Standard", "Push"});
						
				        mActivity.mIncomingCalls.setEntryValues(new String[]{"Off", "Standard", "Push"});
			            if (prefs.getString("incoming_calls_mode", "").equals(""))
				               mActivity.mIncomingCalls.setValueIndex(2);

			            
				}
						
			 else {

					mActivity.mIncomingCalls.setEntries(new String[]{"Off", "Standard"});
			        mActivity.mIncomingCalls.setEntryValues(new String[]{"Off", "Standard"});
        		if (prefs.getString("incoming_calls_mode", "").equals(""))
			       mActivity.mIncomingCalls.setValueIndex(0);					
			 }
        	   	 // Defaults apply only to an empty value; a stored mode outside the new entry set
        	   	 // is not replaced and is shown in the summary as stored.
        	   	 mActivity.mIncomingCalls.setSummary(prefs.getString("incoming_calls_mode", ""));
        	   }
           
           mActivity.mInputsource = (ListPreference) findPreference("inputsource");
           // Indices 4 and 0 below point into the XML entry lists and are used only when the
           // stored value is empty.
           if (prefs.getString("inputsource", "").equals(""))
               mActivity.mInputsource.setValueIndex(4);
           
           mActivity.mInputsource.setSummary(prefs.getString("inputsource", ""));
           
           mActivity.mPlayback= (ListPreference) findPreference("playbackstream");
           if (prefs.getString("playbackstream", "").equals(""))
              mActivity.mPlayback.setValueIndex(0);
          
           mActivity.mPlayback.setSummary(prefs.getString("playbackstream", ""));
           
           mActivity.mAudioMode= (ListPreference) findPreference("audiomode");
           if (prefs.getString("audiomode", "").equals(""))
             mActivity.mAudioMode.setValueIndex(0);
         
           mActivity.mAudioMode.setSummary(prefs.getString("audiomode", ""));
           
    	   }catch (Exception e) { }           
        }
        /**
         * Returns the folder under the public Documents directory, creating it if needed; mkdirs
         * also returns false when the folder already exists, so the log line alone does not mean
         * it is absent, and the File is returned in every case.
         */
        public File getLogStorageDir(String folder) {
    		// Get the directory for the user's public documents directory. 
    		File file = new File(Environment.getExternalStoragePublicDirectory(
    					Environment.DIRECTORY_DOCUMENTS), folder);
    			    if (!file.mkdirs()) {
    			        Log.e("", "Directory not created");
    			    }
    		return file;
    		}
    @Override 
    public void onResume() {
        try {
        	super.onResume();
        	if (getString(R.string.use_ring_pref).equals("Yes")) {
        		RingtonePreference mRingtone = (RingtonePreference) findPreference("ringtone_pref");
        		// Reattached on every resume so the host activity handles the ringtone choice; any
        		// exception, including a null preference, is swallowed.
        		mRingtone.setOnPreferenceChangeListener(mActivity);
        	}
    	}
    	catch (Exception e) { }
    }
}
