/*
 * Drives the phone keypad screen of the app: digit and symbol keys build a number in an EditText,
 * play matching DTMF tones, and the call key or voicemail menu item dials it through MakeCall
 * using the bound BackgroundEngine service. Each onResume binds to that service and each onPause
 * unbinds. On connection the fragment registers itself as the engine's registration-state handler,
 * shows the active profile's stored state, or, with no active profile, sends the user to an
 * account or operator setup screen. Registration updates can arrive off the UI thread, so they are
 * wrapped in RegStateRunnable and replayed with runOnUiThread. A static callprogress flag blocks
 * repeat dialling for three seconds.
 */
package co.jalrizo.corelib;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Passed to BackgroundEngine.SetRegStateHandler while bound, so the engine can call
 * receivedAccountChanged and SyncUpdateRegState on it; it is removed again in
 * onServiceDisconnected and onStop.
 */
public class Dialler extends Fragment implements View.OnClickListener, View.OnLongClickListener, RegInterface {
	
	/**
	 * Assigned by InitKeyPad from the dialledNumber view, which runs in both onActivityCreated and
	 * onResume; every key handler reads and writes the number through this field.
	 */
	EditText mEdit = null;
	MakeCall makeCall_;
	/**
	 * Created in onStart and released and nulled in onStop, so tones only play while the fragment
	 * is started.
	 */
	private ToneGenerator tg = null;
	private static final String DIALLER_TAG = "Dialler";
	
	/**
	 * Created on the thread that builds the fragment, which is also where onClick and the menu
	 * callbacks run; it runs the 50 ms tone stop and the 3 s reset of callprogress.
	 */
	private final Handler mHandler = new Handler();
	Dialog alert;
	ListView modeList;	
	private RotateAnimation mRotation;
	static AssetManager assetManager;
    /**
     * Set from bindService's return value in onResume and to true again in onServiceConnected;
     * onPause unbinds only when it is true.
     */
    boolean mBound = false;
    /**
     * Static, so one three-second dialling lock covers the call key and the voicemail item across
     * all instances of this fragment.
     */
    public static boolean callprogress;
    
    /**
     * Sentinel error code passed when the state is replayed from stored settings rather than
     * reported by the engine; UpdateRegState skips the error-text update when it sees it.
     */
    private static int UPDATE_CODE= 8999;

    /**
     * These four address strings are written only by isNetworkConnected, from the Wi-Fi DHCP info.
     */
    private String dnsipAddress1;
    private String dnsipAddress2;
    private String localAddr;
    private String serverAddr;
 
    /**
     * Registered in onStart and unregistered in onStop for the action built from the package name
     * plus END_CALL.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() 
    {
		@Override
		public void onReceive(Context c, Intent intent) 
		{
			try
	    	{				
				// Once no call is left in the display list, the options menu is rebuilt so
				// onPrepareOptionsMenu hides the back_to_call item; any exception here, such as
				// mService still being null before binding, is ignored.
				if ( mService.callLevelControl().CallDisplayList().size() == 0 )
				{
					ActivityCompat.invalidateOptionsMenu(getActivity());					
				}		
	    	}
	    	catch (Exception e)
	    	{}
			
		}
    };
    
	/**
	 * Carries one registration update (state, profile id, error code) into a Runnable so it can be
	 * handed to runOnUiThread and applied through UpdateRegState on the UI thread.
	 */
	public class RegStateRunnable implements Runnable {
		RegistrationDisplayState mState;
		int mProfileId;
		int mErr;
		
		public RegStateRunnable(RegistrationDisplayState state, int profile, int errorcode){
			mState = state;
			mProfileId = profile;
			mErr = errorcode;
		
		}

		@Override
		public void run() {
			 UpdateRegState(mState,mProfileId, mErr);
			
		}
	}
	 
    
    private BackgroundEngine mService;
    
    /**
     * Receives the BackgroundEngine binder after onResume's bindService; all code that uses
     * mService waits for, or null-checks, this connection.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	
        	try {
        		 // We've bound to LocalService, cast the IBinder and get LocalService instance
                Log.v(DIALLER_TAG, " Dialler onServiceConnected");
                // The cast holds only when the service hands back its LocalBinder, which is the
                // case for an in-process bind; the instance is then reached directly through
                // getService.
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                mService = binder.getService();
                // From this point the engine can push registration changes into this fragment
                // until RemoveRegStateHandler is called.
                mService.SetRegStateHandler(Dialler.this);
                mBound = true;
        		RegistrationDisplayState state;
                int profileId;
                AccountInfo accountInfo;
                
                
                /*
                 *  Show the displayed registration state of the active profile.
                 *  If there is no active profile, go to the account or operator setup screen.
                 */
                
                final SharedSettings settings = SharedSettings.Instance();
                Profile activeprofile = settings.ActiveProfile();
                
                if ( activeprofile != null ) // activity is bound and there is an active profile
                {
            		// DisplayState is keyed by ProfileId; a missing entry gives null here, and the
            		// NullPointerException ends the whole method through the outer catch.
            		accountInfo = settings.DisplayState().get(activeprofile.ProfileId);
                	state = accountInfo.state;
                    profileId = activeprofile.ProfileId;
                   	// UPDATE_CODE marks this as a replay, so a stored REGISTER_ERROR state does
                   	// not overwrite whatever error text is already shown.
                   	UpdateRegState(state, profileId, UPDATE_CODE);
                }
                                
                else {
                 	
                 	// With no active profile, the setup screen opens after 2000 ms when
                 	// config.sessioncloud is false and at once (0 ms) when it is true, as set by
                 	// the delay argument at the end of this call.
                 	new Handler().postDelayed(new Runnable(){
                    	@Override
                    	public void run() {
                    		
                    		// The delayed run may come after the fragment has been detached;
                    		// without this check getActivity would be null and the startActivity
                    		// calls would fail.
                    		if ( isAdded())
                    		{
                    			final SharedSettings settings = SharedSettings.Instance();
                				final Config config = SharedSettings.Instance().GetConfig();
            					if ( config.sessioncloud == false )
            				   {
                				 	// Outside sessioncloud mode the user is sent to the SIP
                				 	// account list, with the noaccount extra telling it why.
                				 	final Intent account_list=new Intent(getActivity(), SipAccountsList.class);
                				 	account_list.putExtra("noaccount", true);                    				 
                   				 	startActivity(account_list);	
            				   }
            				   else {
            					  if ( config.initialised )
            					  {                						  
            						String function = getString(R.string.sessioncloud_type);
            						boolean preconfigure;
            						// For WHITELABEL and BRAND app types, the build-time
            						// external_provisioning boolean decides; for any other type
            						// the runtime config value does; in both cases preconfigure is
            						// its negation.
            						if ( function.equals(OperatorActivity.WHITELABEL) || function.equals(OperatorActivity.BRAND))
            						{
            							preconfigure = !SessionTalkApp.getContext().getResources().getBoolean(R.bool.external_provisioning);
            						}
            					    else 
            						{
            					    	preconfigure = !config.externalProvisioning;
            					    }

            					    if ( preconfigure )
            					    {
            					       	final Intent intent = new Intent(getActivity(), PreconfiguredActivity.class);
            				       	    final Profile p = new Profile(config.brandProfile);
            				       	    p.AccountEnabled = true;
            				       	    // PreconfiguredActivity receives the brand-based profile
            				       	    // through this static field rather than through the
            				       	    // intent; request code 2 identifies the result.
            				       	    PreconfiguredActivity.tmpProfile = p;
            				       	    startActivityForResult(intent,2);					        					            		
            					    }
            					    else if (settings.SipAccounts().size() == 0)
            					    {
            						     SessionTalkActivity.initialised = false;
            						     // With no SIP accounts, the app-wide initialised flag is
            						     // cleared and a blank Config replaces the stored one
            						     // before the operator chooser opens.
            						     settings.SetConfig(new Config()); // set a blank Config 
            							 final Intent intent = new Intent(getActivity(), OperatorActivity.class);
            					 	     startActivity(intent);
            					    }
            				    }					  
            				    else // no accounts setup and we don't know the operator
            				    {
             						// When config.initialised is false, the operator chooser opens
             						// only if no SIP account exists; otherwise nothing is started.
             						if (settings.SipAccounts().size() == 0)
            						   {
            						     SessionTalkActivity.initialised = false;
            						     settings.SetConfig(new Config()); // set a blank Config 
            							 final Intent intent = new Intent(getActivity(), OperatorActivity.class);
            					 	     startActivity(intent);
            						   }
            				    }
            			  }		             			
        		      }
                    }
                }, (!settings.GetConfig().sessioncloud ? 2000:0)); // 2 secs delay unless sessioncloud
                
                }
                
                // The call key shows the transfer icon while settings.transferring is true, so the
                // same key is used to complete a transfer.
                ImageButton call = (ImageButton) getView().findViewById(R.id.call1);
                if ( settings.transferring == true)
                {
                	call.setImageResource(R.drawable.xfer);
                }
                else 
                {
                	call.setImageResource(R.drawable.ic_dial_action_call);
                }

    			ActivityCompat.invalidateOptionsMenu(getActivity());    			
    			// The dialled number is cleared on every successful bind, which happens after each
    			// resume.
    			EditText edit = ( (EditText )getView().findViewById(R.id.dialledNumber));
    			edit.setText("");   
    			
    			boolean globalEnableVideo;
    			globalEnableVideo = settings.UserPrefs().enableGlobalVideo;
    			// Copies the user's global video preference into the engine's call control each
    			// time the service connects.
    			mService.callLevelControl().SetVideoEnable(globalEnableVideo);
    			getActivity().invalidateOptionsMenu();
    			
        	}
        	
        	catch (Exception e){}
        }

        public void onServiceDisconnected(ComponentName arg0) {
            Log.v(DIALLER_TAG, " Dialler onServiceDisconnected");
            // mService is still set here because the disconnect callback comes only after a
            // successful connection; the handler is removed before the binding is marked gone.
            mService.RemoveRegStateHandler(Dialler.this);
            mBound = false;
        }
    };

    public boolean onLongClick(View v) 
    {

      	final int id = v.getId();
    	// Returning true consumes the long press, so the short-click handler does not also delete
    	// a single character; a long press on backspace clears the whole number.
    	if (id == R.id.diallerbackspace)
    	{   		
    		EditText mEdit = this.mEdit;
    		mEdit.setText("");
    		if ( mService != null && mService.callLevelControl().CallDisplayList().size() > 0 )
	        {	        	                
	        	mEdit.getText().length();
	        }
    		return true;
    	}

    	// A long press on 0 enters "+" instead of "0", for international numbers.
    	if (id == R.id.dialler0)
    	{ 
    		EditText mEdit = this.mEdit;
    		mEdit.append("+");
    		return true;
    	}
    	return false;
    }
    public void onClick(View v)
    {
    	try
    	{
    	EditText mEdit = this.mEdit;
    	final SharedSettings settings = SharedSettings.Instance();

      	int id = v.getId();
     		// Each digit key appends its character and starts the matching DTMF tone; the tone is
     		// stopped 50 ms later by the Runnable posted at the end of this method.
     		if (id == R.id.dialler1) {
    		  mEdit.append("1");
        	  tg.startTone(ToneGenerator.TONE_DTMF_1);
     		}
    		else if (id == R.id.dialler2) {
    		  mEdit.append("2");
        	  tg.startTone(ToneGenerator.TONE_DTMF_2);
    		}
    		else if (id == R.id.dialler3) {
    		  mEdit.append("3");
        	  tg.startTone(ToneGenerator.TONE_DTMF_3);
    		}
    		else if (id == R.id.dialler4) {
    		  mEdit.append("4");
        	  tg.startTone(ToneGenerator.TONE_DTMF_4);
    		}
    		else if (id == R.id.dialler5) {
    		  mEdit.append("5");
        	  tg.startTone(ToneGenerator.TONE_DTMF_5);
    		}
    		else if (id == R.id.dialler6) {
    		  mEdit.append("6");
        	  tg.startTone(ToneGenerator.TONE_DTMF_6);
    		}
    		else if (id == R.id.dialler7) {
    		  mEdit.append("7");
        	  tg.startTone(ToneGenerator.TONE_DTMF_7);
    		}
    		else if (id == R.id.dialler8) {
    		  mEdit.append("8");
        	  tg.startTone(ToneGenerator.TONE_DTMF_8);
    		}
    		else if (id == R.id.dialler9) {
    		  mEdit.append("9");
        	  tg.startTone(ToneGenerator.TONE_DTMF_9);
    		}
    		else if (id == R.id.diallerstar) {
    		  mEdit.append("*");
        	  tg.startTone(ToneGenerator.TONE_DTMF_S);
    		}
    		else if (id == R.id.dialler0) {
    		  mEdit.append("0");
        	  tg.startTone(ToneGenerator.TONE_DTMF_0);
    		}
    		else if (id == R.id.diallerhash) {
    		  mEdit.append("#");
        	  tg.startTone(ToneGenerator.TONE_DTMF_P);
    		}
    		else if (id == R.id.diallerbackspace) {
    			
    			// Deletes the character just before the cursor, for example "123" with the cursor
    			// at 3 becomes "12"; with an empty field or the cursor at 0, nothing is removed.
    			int start = mEdit.getSelectionEnd();

    			if ((mEdit.getText().length() > 0) && (start > 0))
    			   mEdit.getText().delete(start - 1, start);
    			
    			if ( mService.callLevelControl().CallDisplayList().size() > 0 )
                { 
                	this.mEdit.getText().length();
                }
    		}
     		
    		else if (id == R.id.call1) {
    		  // The licence flag is read from the private preferences file named after app_name; a
    		  // missing key counts as unlicensed, and then only a toast is shown.
    		  final SharedPreferences ourPrefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
    		  Boolean lic = Boolean.valueOf(ourPrefs.getBoolean("license", false));
  	              
    		  if ( lic == false)
    		   {                 
					   Toast toast = Toast.makeText(getActivity() , getActivity().getString(R.string.unlicensed_dialog_title), Toast.LENGTH_SHORT);
		        		   toast.setGravity(Gravity.CENTER, 0, 0);
		        		   toast.show();
		              
		              return;
		     
    			}   	
				
 			Profile activeprofile = settings.ActiveProfile();
 			
    		if ( activeprofile != null )
    		{       							
    			CharSequence enteredText = this.mEdit.getText();
    			if ( enteredText.length() != 0 )
    			{
    			  	// A second tap within 3 s of a dial is ignored; the flag is set before the
    			  	// reset is posted so a quick double tap cannot start two calls.
    			  	if ( !callprogress )
    			  	{
    			  		
    			  		callprogress = true;
        				//ignore further call taps for 3s
    					mHandler.postDelayed(new Runnable() {
    					    @Override
    					     public void run()
    					    {
    								callprogress = false;
    					     }
    					}, 3000);  			  		
    			  	
    			  	    	try
    			  	    	{   			  	    		
    			  	    		// Only the number, the service and the activity are supplied; the
    			  	    		// two nulls and -1 are passed as they are for a plain dial from
    			  	    		// the keypad.
    			  	    		makeCall_.DialNumber(null, null, -1, mEdit.getText().toString(), mService, getActivity());
    			  	    	}	    		
    			  	    	catch( Exception e)
    			  	    	{
    				  
    			  	    	}    		   
    			  	}  
    			}
    			else // no number entered: fill in the last outgoing number
    			{
    				// With an empty field, every outgoing summary overwrites the field in list
    				// order, so the last outgoing entry in CallSummaryList is what remains; each
    				// summary's first detail decides its type.
    				for ( CallSummary call : settings.CallSummaryList())
    				{ 
    					CallDetail detail = (call.callDetailList.get(0));
    					if (detail.callType == CallType.OUTGOING)
    					{
    						// The cursor is put at the end so further key presses append after the
    						// recalled number.
    						EditText e = mEdit;
    						e.setText(detail.number);
    						e.setSelection(e.getText().length());
    					}	 
    				}
    			}
    		}
    		else
    		   {
    		   Toast toast = Toast.makeText(getActivity() , getActivity().getString(R.string.sipinactive), Toast.LENGTH_LONG);
        		   toast.setGravity(Gravity.CENTER, 0, 0);
        		   toast.show();
    		   }
    		}

    	// Posted for every click, including non-tone keys; if tg has already been released the
    	// stop fails and is ignored.
    	mHandler.postDelayed(new Runnable() 
		{
		    @Override
		    public void run() 
		    {
                try
                {
                    tg.stopTone();
                }
                catch(Exception e )
                {

                }
		    }
		}, 50);
	    }
    	catch( Exception e)
    	{}
    }

    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
    	// Clearing first prevents items from the activity's menu, or from an earlier inflate, from
    	// being duplicated when the keypad menu is added.
    	menu.clear();
    	inflater.inflate(R.menu.keypad, menu);
    }
    	
    public void onPrepareOptionsMenu(final Menu menu)
    {
       try
       {
    	  
    	   	final Config config = SharedSettings.Instance().GetConfig();
            // Tinting happens only in config.sessioncloud mode; themecolor comes from
            // config.themecolor, and any parse failure falls back to the brandtext resource
            // colour.
            if ( config.sessioncloud ) // set up the colours
            {
            	
            	   int themecolor;
            	   try 
       	        {   
       	        	if ( config.themecolor == "")
       	        	  {
       	        		themecolor = (getResources().getColor(R.color.brandtext));        	        		
       	        	  }
       	        	else
       	        		themecolor = Color.parseColor(config.themecolor);
       	        	
       	        }
       	        
       	       catch ( Exception e)
       	       {
       	    	 themecolor = (getResources().getColor(R.color.brandtext));
       	       }
       	        
            	MenuItem itemvm = menu.findItem(R.id.vm_menu);
            	Drawable drawablevm = itemvm.getIcon();
            	// mutate() gives this icon its own drawable state, so the colour filter does not
            	// spread to other users of the same resource.
            	drawablevm.mutate().setColorFilter(themecolor, PorterDuff.Mode.SRC_IN);
            	itemvm.setIcon(drawablevm);
          	    MenuItem itemquit = menu.findItem(R.id.select_menu);
                Drawable drawablequit = itemquit.getIcon();
             
            	final SharedSettings settings = SharedSettings.Instance();

                // If there is no active profile, s is null and the outer catch ends the method, so
                // the voicemail and back_to_call visibility steps below are skipped.
                final Profile s = settings.ActiveProfile();
                AccountInfo accountInfo = settings.DisplayState().get(s.ProfileId);
                
                // The select_menu icon serves as a status light: dark green only when the active
                // profile is REGISTERED, red for every other state.
                if ( ((accountInfo.state == RegistrationDisplayState.REGISTERED)))
                {       	            
	                drawablequit.mutate().setColorFilter(getResources().getColor(R.color.darkgreen), PorterDuff.Mode.SRC_IN);
	                itemquit.setIcon(drawablequit);                    
                 }
                else
                {
                	drawablequit.mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
  	                itemquit.setIcon(drawablequit);
                }
                
                itemquit = menu.findItem(R.id.help_menu);
                drawablequit = itemquit.getIcon();
                drawablequit.mutate().setColorFilter(themecolor, PorterDuff.Mode.SRC_IN);
                itemquit.setIcon(drawablequit);
                
                itemquit = menu.findItem(R.id.exit_menu);
                drawablequit = itemquit.getIcon();
                drawablequit.mutate().setColorFilter(themecolor, PorterDuff.Mode.SRC_IN);
                itemquit.setIcon(drawablequit);      
            }  
            String vmNum = config.brandProfile.VoicemailNo;
        	// The voicemail item is visible when the number it dials is not empty: the brand
        	// number in sessioncloud, otherwise the active account's (see onOptionsItemSelected).
        	Profile vmProfile = SharedSettings.Instance().ActiveProfile();
        	// For example, in sessioncloud mode with an empty brand number and an active profile
        	// whose VoicemailNo is "123", vmNum becomes "123" and the item is shown.
        	if ( !config.sessioncloud || vmNum.equals("") )
        		vmNum = ( vmProfile != null ) ? vmProfile.VoicemailNo : "";
        	if ( !vmNum.equals("") )
            {
        		menu.findItem(R.id.vm_menu).setEnabled(true).setVisible(true);
            }
            else { 
        		menu.findItem(R.id.vm_menu).setEnabled(false).setVisible(false);
            	}
        	// Before binding, the back_to_call item keeps whatever visibility the inflated menu
        	// gave it.
        	if ( mService != null ) // make sure it has been bound etc
        	{
        		if ( mService.callLevelControl().CallDisplayList().size() > 0 )
        		{
        			 menu.findItem(R.id.back_to_call).setEnabled(true).setVisible(true);
        		}
        		else 
        			menu.findItem(R.id.back_to_call).setEnabled(false).setVisible(false);
        	}
       }
       catch(Exception e){}
    }
	   

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
     int itemId = item.getItemId();
     // Returning false leaves select_menu, help_menu and exit_menu to the hosting activity's own
     // menu handling.
     if (itemId == R.id.select_menu) {
    	   return false;
     }
           
     if (itemId == R.id.vm_menu) {
    	   
    	   final SharedSettings settings = SharedSettings.Instance();  
 	         
		   // Voicemail uses the same licence gate as the call key; returning true marks the
		   // selection as handled even when the dial is refused.
		   final SharedPreferences ourPrefs = getActivity().getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
           
           Boolean lic = Boolean.valueOf(ourPrefs.getBoolean("license", false));
	              
           if ( lic == false)
		          {                 
					   Toast toast = Toast.makeText(getActivity() , getActivity().getString(R.string.unlicensed_dialog_title), Toast.LENGTH_SHORT);
		        		   toast.setGravity(Gravity.CENTER, 0, 0);
		        		   toast.show();
		              
		              return true;
		     
		    		}   
            
   
	      final Config config = settings.GetConfig(); 
	      
		  Profile activeprofile = settings.ActiveProfile();
		         
          if ( activeprofile != null )
	      {     
    	    String voicemailNum;
            
            // The brand voicemail number overrides the account's own only in sessioncloud mode and
            // only when it is non-empty; this mirrors the visibility rule in onPrepareOptionsMenu.
            if ( ( config.sessioncloud == true)
            	&& ( !config.brandProfile.VoicemailNo.equals("") ))
            {
        		voicemailNum = config.brandProfile.VoicemailNo;
               
            }
            else
        	   voicemailNum = activeprofile.VoicemailNo;	
    		  
            if ( voicemailNum.length() != 0)  
            {  
   
            	// Shares the static callprogress lock with the call key, so voicemail cannot be
            	// dialled within 3 s of any keypad dial.
            	if ( !callprogress )
                {
            		callprogress = true;
                	//ignore further voicemail calls for 3s
                	mHandler.postDelayed(new Runnable() {
                		@Override
                		public void run()
                		{
                				callprogress = false;
                		}
                	}, 3000);

                	try
                	{
                		makeCall_.DialNumber(null, null, -1, voicemailNum, mService, getActivity());
                	}
                	catch( Exception e)
                	{}
                }
            }  
            else
            {
		    		   // Shown when neither source gives a voicemail number, asking the user to
		    		   // enter one.
		    		   Toast toast = Toast.makeText(getActivity() , getString(R.string.enter_vm), Toast.LENGTH_LONG);
		        		                        		           
		        		   toast.setGravity(Gravity.CENTER, 0, 0);
		        		   toast.show();
            }
	      }
          return true;
     }
           
     if (itemId == R.id.back_to_call) { // the user has tapped the phone button because they have a call in progress
    	   // dial=false opens the call screen for the call already in progress instead of placing
    	   // a new call.
    	   Intent in = new Intent(getActivity(), CallScreen.class);
       	   in.putExtra("dial",false);
       	   getActivity().startActivity(in);
       	   return true;
     }
           
     if (itemId == R.id.help_menu) {
    	   return false;
     }
   
     if (itemId == R.id.exit_menu) {
         return false;
     }
      return false;
    }
    @Override

    public void onResume()
    {
    	super.onResume();    

    	 // bind to background service
        Intent intent = new Intent(getActivity(), BackgroundEngine.class);
        // The application context is used so the binding is not tied to the activity instance;
        // BIND_ABOVE_CLIENT asks the system to treat the service as more important than this
        // client.
        mBound = getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
        // A new MakeCall is built on each resume and dropped in onPause, so dialling is only
        // possible while the fragment is resumed.
        makeCall_ = new MakeCall();

		 final SharedSettings settings = SharedSettings.Instance();
	 
	
		   
		   ImageButton call = (ImageButton) getView().findViewById(R.id.call1);
		   if ( settings.transferring == true)
		   {
		   	  call.setImageResource(R.drawable.xfer);
		   }
		   else 
		   {
		  	 call.setImageResource(R.drawable.ic_dial_action_call);
		   }
           
		   Profile s = settings.ActiveProfile();
		   if ( s != null )
		   {
		        // The action bar title shows the active account name; UpdateRegState sets the same
		        // title on later state changes.
		        final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
		        if (actionBar != null)
			        actionBar.setTitle(s.AccountName);
		   }
        
	
           // Re-applies fonts, theme colour and key labels on each resume, in case the
           // configuration changed while the fragment was paused.
           InitKeyPad();
                
   }
 
    @Override
    public void onPause()
    {
    	//unbind from the background service
    	super.onPause();
    	try {
        	// Cleared before unbinding; a late dial attempt after this point hits a null MakeCall
        	// and is swallowed by the surrounding catch blocks.
        	makeCall_ = null;
            // Unbinds the binding made in onResume, also when onServiceConnected has not run yet.
            if (mBound) {
                getActivity().getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
    	}
    	catch(Exception e){}
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();

    }
	

public void receivedAccountChanged(int profileId)
{
    Log.v(DIALLER_TAG, " Dialler receivedAccountChanged");
	try
	{
		final SharedSettings settings = SharedSettings.Instance();
		final Profile activeprofile = settings.ActiveProfile();
      	// Updates made for a profile other than the active one are ignored; with no active profile
      	// the null dereference is caught and nothing happens.
      	if ( activeprofile.ProfileId == profileId )
      	{
        	RegistrationDisplayState state;
            final AccountInfo accountInfo;

        	accountInfo =settings.DisplayState().get(activeprofile.ProfileId);
         	state = accountInfo.state;
         	      	    
         	// -1 is passed as the error code, so a REGISTER_ERROR reached this way shows the text
         	// that CallControl.CodeToText gives for -1.
         	getActivity().runOnUiThread(new RegStateRunnable(state, profileId, -1));
    		            	                    	
          }
	}
	catch(Exception e){}
}

public void SyncUpdateRegState(final RegistrationDisplayState state, final int profileId)
{
 	try
    {
 		// getActivity is null once the fragment is detached; the update is then dropped rather
 		// than posted.
 		AppCompatActivity act = (AppCompatActivity) getActivity();
 		if ( act != null )
 		{
 			act.runOnUiThread(new RegStateRunnable(state, profileId, -1));
 		}
    }
	catch(Exception e)
	{
		Log.v(DIALLER_TAG, "Exception SyncUpdateRegState");
	}

    }
/**
 * Same as the two-argument form, but it passes the engine's error code through so UpdateRegState
 * can show its text on REGISTER_ERROR.
 */
public void SyncUpdateRegState(final RegistrationDisplayState state, final int profileId, final int errcode)
{
	  try
	  {
		  AppCompatActivity act = (AppCompatActivity) getActivity();
	 		if ( act != null )
	 		{
	 			act.runOnUiThread(new RegStateRunnable(state, profileId, errcode));
	 		}
	  }
	  catch(Exception e)
	  {
		  Log.v(DIALLER_TAG, "Exception SyncUpdateRegState");
	  }
	    }
    
/**
 * Must run on the UI thread because it touches the action bar and views; the SyncUpdateRegState
 * methods and RegStateRunnable exist to get it there.
 */
public void UpdateRegState(RegistrationDisplayState state, int profile, int errcode)
{
	try 
	{
		
     Log.v(DIALLER_TAG, "UpdateRegState!!!! State =  "+ state + "Profile = " + profile + "Code = " + errcode);
     
     final SharedSettings settings = SharedSettings.Instance();
     final Profile s = settings.ActiveProfile();
     
	 final ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
 	 
     // Only the active profile's state is shown; updates for other profiles do nothing beyond the
     // log line.
     if ( s.ProfileId == profile )
    	 {
         	final String p = s.AccountName;
         	actionBar.setTitle(p);
    	 
		    TextView text = (TextView) getView().findViewById(R.id.siperror);
					    
		    if ( state == RegistrationDisplayState.NETWORK_UNAVAILABLE )
		    {
				Log.v(DIALLER_TAG, "Dialler received NETWORK_UNAVAIL for profile "+ profile);
		    	stopIndicator();
		    }
		    
			else
			if ( state == RegistrationDisplayState.REGISTERED ) 
			{
				Log.v(DIALLER_TAG, "Dialler received REGISTERED for profile "+ profile);
				// A successful registration clears any earlier error text under the keypad.
				text.setText("");		
				stopIndicator();
			}
			else
			if ( state == RegistrationDisplayState.REGISTERING ||
				 state == RegistrationDisplayState.REREGISTER ||
				 state == RegistrationDisplayState.UNREGISTERING )
			    	{
				    Log.v(DIALLER_TAG, "Dialler received REGISTERING for profile "+ profile);
				    startIndicator();
			    	}
			else
			if ( state == RegistrationDisplayState.REGISTER_ERROR ) 
	    		{
				Log.v(DIALLER_TAG, "Writing to text!!!! REGISTER_ERROR for profile "+ profile + "Code " + errcode);
				// For example, errcode 8999 (the replay from onServiceConnected) leaves the text
				// as it is, while any other code replaces it with CodeToText's message.
				if ( errcode != UPDATE_CODE)
				{
    					String full_message = CallControl.CodeToText(errcode);		  			
    					text.setText(full_message);		  			    		
				}			    		    	
	    		stopIndicator();
	    		}	
			else
			if ( state == RegistrationDisplayState.NOT_REGISTERED )    	    		
	    		{
				Log.v(DIALLER_TAG, "Dialler received NOT_REGISTERED for profile "+ profile);
				stopIndicator();
	    		}
		 	Log.v(DIALLER_TAG, "setting account name " + s.AccountName);
    	 }
    } 
	catch(Exception e){} 
}

/**
 * Only logs; it adjusts no view.
 */
public void stopIndicator()
{
	Log.v(DIALLER_TAG, "set indicator GONE");
}

/**
 * Only logs; it shows no indicator.
 */
public void startIndicator()
{
	Log.v(DIALLER_TAG, "set indicator VISIBLE");
}

/**
 * Returns true when any network listed as WIFI or MOBILE is connected. For a connected Wi-Fi
 * network it also fills the four address fields from the DHCP info; Wi-Fi counts as connected only
 * if that DHCP read succeeds.
 */
private boolean isNetworkConnected() {
	boolean hasConnectedWifi = false;
	boolean hasConnectedMobile = false;
	ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	for (NetworkInfo ni : netInfo) {
	    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	        if (ni.isConnected())
	        	try
	        	{
	        		final WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	        		final DhcpInfo d = wifiManager.getDhcpInfo();
	    	        dnsipAddress1 = intToIp(d.dns1);
	    	        dnsipAddress2 = intToIp(d.dns2);
	    	        localAddr = intToIp(d.ipAddress);
	    	        serverAddr = intToIp(d.serverAddress);
	    	      
		            
	    	        hasConnectedWifi = true;            
	        	}
	        	catch(Exception e){}
	    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	        if (ni.isConnected())
	            hasConnectedMobile = true;
	}
	return hasConnectedWifi || hasConnectedMobile;
}

private String intToIp(int i) {
    return (i & 0xFF) + "." +  ((i >> 8) & 0xFF) + "."
            +  ((i >> 16) & 0xFF)+  "."  +  ((i >> 24) & 0xFF ) ;

}

public void InitKeyPad()
{
	
	mEdit =  (( EditText )getView().findViewById(R.id.dialledNumber));
	// Rebuilds the options menu now that mEdit and the theme are known.
	getActivity().invalidateOptionsMenu();
    
    // The fonts are loaded from the app's assets; a missing font file makes createFromAsset throw.
    final Typeface boldTypefaceT = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Roboto-Thin.ttf");
    final Typeface boldTypefaceL = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");
    
    final Config config = SharedSettings.Instance().GetConfig();
    int themecolor;
    if ( config.sessioncloud )
    {
    	  try 
   	        {   
   	        	if ( config.themecolor == "")
   	        	  {
   	        		themecolor = (getResources().getColor(R.color.brandtext));        	        		
   	        	  }
   	        	else
   	        		themecolor = Color.parseColor(config.themecolor);
   	        	
		    }       
	      catch ( Exception e)
	      {
	    	   themecolor = (getResources().getColor(R.color.brandtext));
	      }
    }
    else
    	 themecolor = (getResources().getColor(R.color.brandtext));
    
   	((ImageButton) getView().findViewById(R.id.diallerbackspace)).setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
    	
    // The trailing spaces pad the "1" label; only the digit at index 0 is doubled in size and
    // coloured.
    SpannableString s = new SpannableString("1      ");
    s.setSpan(new RelativeSizeSpan(2f), 0, 1, 0); 
    
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 1, 0);
	
    TextView text = (TextView) getView().findViewById(R.id.text1);
    text.setText(s);
    text.setTypeface(boldTypefaceT);

    mEdit.setTypeface(boldTypefaceL);
    mEdit.setTextColor(themecolor);  
	
    // The digit keeps normal size while the letters at indices 2 to 5 are shrunk to 30%, and the
    // whole label takes the theme colour; the same pattern follows for keys 3 to 9.
    s = new SpannableString("2 ABC");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 5, 0);

    s.setSpan(new ForegroundColorSpan(themecolor), 0, 5, 0);
          
    text = (TextView) getView().findViewById(R.id.text2);
    text.setText(s);
    text.setTypeface(boldTypefaceT);


    s = new SpannableString("3 DEF");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 5, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 5, 0);

    text = (TextView) getView().findViewById(R.id.text3);
    text.setText(s);
    text.setTypeface(boldTypefaceT);

    s = new SpannableString("4 GHI ");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 5, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 5, 0);


    text = (TextView) getView().findViewById(R.id.text4);
    text.setText(s);
    text.setTypeface(boldTypefaceT);
      
    s = new SpannableString("5 JKL");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 5, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 5, 0);

    text = (TextView) getView().findViewById(R.id.text5);
    text.setText(s);
    text.setTypeface(boldTypefaceT);

	    
    s = new SpannableString("6 MNO");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 5, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 5, 0);

    text = (TextView) getView().findViewById(R.id.text6);
    text.setText(s);
    text.setTypeface(boldTypefaceT);
	    
    // Four-letter keys need the span to end at 6 instead of 5 to cover all of PQRS; 9 WXYZ does
    // the same.
    s = new SpannableString("7 PQRS");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 6, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 6, 0);

    text = (TextView) getView().findViewById(R.id.text7);
    text.setText(s);
    text.setTypeface(boldTypefaceT);

    s = new SpannableString("8 TUV");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 5, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 5, 0);

    text = (TextView) getView().findViewById(R.id.text8);
    text.setText(s);
    text.setTypeface(boldTypefaceT);

    s = new SpannableString("9 WXYZ");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 6, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 6, 0);

    text = (TextView) getView().findViewById(R.id.text9);
    text.setText(s);
    text.setTypeface(boldTypefaceT);
	    
    s = new SpannableString("*  ");
    s.setSpan(new RelativeSizeSpan(1.3f), 0, 1, 0); 
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 1, 0);

    text = (TextView) getView().findViewById(R.id.textstar);
    text.setText(s);
    text.setTypeface(boldTypefaceT);

    // Only the "+" at index 2 is shrunk, showing that a long press on 0 enters it.
    s = new SpannableString("0 +  ");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new RelativeSizeSpan(0.3f), 2, 3, 0);
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 3, 0);

    text = (TextView) getView().findViewById(R.id.text0);
    text.setText(s);
    text.setTypeface(boldTypefaceT);

    s = new SpannableString("#    ");
    s.setSpan(new RelativeSizeSpan(1f), 0, 1, 0); 
    s.setSpan(new ForegroundColorSpan(themecolor), 0, 1, 0);

    text = (TextView) getView().findViewById(R.id.texthash);
    text.setText(s);
    text.setTypeface(boldTypefaceT);            
   	
}

@Override
public void onActivityCreated(Bundle savedState)
{
	super.onActivityCreated(savedState);
	
	final View view = getView();

	View key1 = view.findViewById(R.id.dialler1);
    View key2 = view.findViewById(R.id.dialler2); 
    View key3 = view.findViewById(R.id.dialler3);
    View key4 = view.findViewById(R.id.dialler4); 
    View key5 = view.findViewById(R.id.dialler5);
    View key6 = view.findViewById(R.id.dialler6);
    View key7 = view.findViewById(R.id.dialler7);
    View key8 = view.findViewById(R.id.dialler8);
    View key9 = view.findViewById(R.id.dialler9);
    View keyStar = view.findViewById(R.id.diallerstar);
    View key0 = view.findViewById(R.id.dialler0);
    View keyHash = view.findViewById(R.id.diallerhash);
    View back = view.findViewById(R.id.diallerbackspace);
    View call = view.findViewById(R.id.call1);
    	
    InitKeyPad();
  
    // Both listeners are set on each key; the touch listener returns false, so the touch still
    // reaches the click handling.
    key1.setOnTouchListener(dialTouch);
    key1.setOnClickListener(this);  		
    
    key2.setOnTouchListener(dialTouch);
    key2.setOnClickListener(this);  		
    
    key3.setOnTouchListener(dialTouch);
    key3.setOnClickListener(this);  		
        
    key4.setOnTouchListener(dialTouch);
    key4.setOnClickListener(this);  		
	    
    key5.setOnTouchListener(dialTouch);
    key5.setOnClickListener(this);  		
	    
    key6.setOnTouchListener(dialTouch);
    key6.setOnClickListener(this);  		
               
    key7.setOnTouchListener(dialTouch);
    key7.setOnClickListener(this);  		
	    
    key8.setOnTouchListener(dialTouch);
    key8.setOnClickListener(this);  		
	    
    key9.setOnTouchListener(dialTouch);
    key9.setOnClickListener(this);  		
	    
    keyStar.setOnTouchListener(dialTouch);
    keyStar.setOnClickListener(this);  		
	    
    key0.setOnTouchListener(dialTouch);
    key0.setOnClickListener(this);  		
              
    keyHash.setOnTouchListener(dialTouch);
    keyHash.setOnClickListener(this);  		
             
    // Only 0 and backspace have long-press actions (insert "+", clear all); the other keys respond
    // to short clicks only.
    key0.setOnLongClickListener(this);
    back.setOnLongClickListener(this);
      
	back.setOnClickListener(this);
    call.setOnClickListener(this);  		

}

@Override
public void onStart()
{        
    super.onStart();
    
    try
    {
	    Log.v(DIALLER_TAG, " Dialler start Activity");
	    // Volume 50 is on ToneGenerator's 0 to 100 scale, played on the system stream.
	    tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50); 
	
	  	  Log.v(DIALLER_TAG, "Register broadcast receiver ");
	  	  final    IntentFilter intentF = new IntentFilter();
	  
	  	  // Receives the END_CALL broadcast, whose action name is the package name directly
	  	  // followed by "END_CALL".
	  	  intentF.addAction(getContext().getPackageName()+"END_CALL");
	  	  getActivity().registerReceiver(mEndCallReceiver, intentF); 
	  	  ((ImageButton) getView().findViewById(R.id.diallerbackspace)).setColorFilter(SharedSettings.Instance().GetConfig().ThemeColor(), PorterDuff.Mode.SRC_IN);
    }
    catch (Exception e) {}     
}

@Override
public void onStop()
{
   super.onStop();
   
   Log.v(DIALLER_TAG, " Dialler stop Activity");

   Log.v(DIALLER_TAG, "Unregister broadcast receiver ");
   try
   {
   
   // Releases the native tone resources; nulling the field makes any later startTone fail, and
   // that failure is caught by onClick.
   tg.release();
   tg = null;
   
   getActivity().unregisterReceiver(mEndCallReceiver); 
   
   // Stops registration callbacks from reaching a stopped fragment even while the service binding
   // is still in place until onPause.
   if ( mService != null )
       mService.RemoveRegStateHandler(this);
   }
   catch ( Exception e)
   {
     Log.v(DIALLER_TAG, "Exception thrown unbinding service");
   }
     
}

   /**
    * Shared by every digit key; on finger release during an active call it posts a check 100 ms
    * later. It always returns false so the key's click still fires.
    */
   private View.OnTouchListener dialTouch = new View.OnTouchListener() 
   {
       @Override
       public boolean onTouch(View v, MotionEvent event) 
       {    	  
    	   try
    	   {
    		   final int action = event.getAction();
    		   if (action == MotionEvent.ACTION_UP) 
    		   {
    	    	    if ( mService.callLevelControl().CallDisplayList().size() > 0 )
                    { 
                    	mHandler.postDelayed(new Runnable() 
                			{
                			@Override
                		    public void run() 
                		    {     
                				mEdit.getText().length();
                			}                		
                		},100);
                    }
    		   }
               return false;
    	   }
    	   catch (Exception e)
    	   {
    		   return false;
    	   }
       }
     };
     
     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
     {                
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	View fragmentLayout = inflater.inflate(R.layout.dialler, container, false);

    	// Without this, onCreateOptionsMenu and onPrepareOptionsMenu would never be called for
    	// this fragment.
    	setHasOptionsMenu(true);
    	
    	((ImageButton) fragmentLayout.findViewById(R.id.diallerbackspace)).setColorFilter(SharedSettings.Instance().GetConfig().ThemeColor(), PorterDuff.Mode.SRC_IN);
    	return fragmentLayout; 
   }

}
