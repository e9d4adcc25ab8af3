/*
 * Shows a provisioning screen that signs the device in and turns a server-side account record,
 * fetched through the Parse SDK, into the app's shared Config and SIP profiles. The build's
 * sessioncloud_type string picks the path: a sign-in form for SessionCloud, for Whitelabel with
 * external provisioning and for every other type, or, for plain Whitelabel, an immediate lookup
 * with no form. SetupConfig sends the request, SetConfiguration copies the returned settings maps
 * into Config and a branded Profile, and UpdateGraphics downloads the density-matched logo. A
 * handler step one second later creates one profile per provisioned account through the bound
 * BackgroundEngine and opens SessionTalkActivity. onStart closes the screen once config is
 * initialised (and, with external provisioning, accounts exist); otherwise it binds the service
 * that the account step needs.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class OperatorActivity extends AppBaseActivity 
{
	/**
	 * Shared by every instance of the activity; it runs the one-second delayed steps that follow a
	 * successful provisioning reply. Built without a Looper argument, it uses the looper of the
	 * thread that first loads this class.
	 */
	private static final Handler mHandler = new Handler();
	/**
	 * Values compared with the sessioncloud_type string resource to choose the layout in onCreate
	 * and the request path in SetupConfig.
	 */
	public static String BRAND = "Brand";
	public static String WHITELABEL = "Whitelabel";
	public static String SESSIONCLOUD = "SessionCloud";
	public static String MULTIPLE_BRAND = "MultipleBrand";
	/**
	 * Made visible when sign-in is tapped and hidden again on server errors, exceptions or in the
	 * delayed step; the plain Whitelabel layout never looks it up, so it stays null there.
	 */
	ProgressBar mProgress;
	private static final int DIALOG_YES_NO_MESSAGE = 1;

	/**
	 * Builds one of four screens from the type resource; the three form variants wire the button
	 * to SetupConfig, while plain Whitelabel calls SetupConfig at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
		// The same resource is read again in onStart and SetupConfig, so all three agree on the
		// path for a given build.
		String type = getString(R.string.sessioncloud_type);
        int color;
        Config config = SharedSettings.Instance().GetConfig();
        boolean externalProvisioning;
        // Whitelabel and Brand builds take the flag from a boolean resource; other types use the
        // value that SetConfiguration stored in Config from a previous provisioning (the autoprov
        // setting).
        if (type.equals(WHITELABEL)||type.equals(BRAND))
        	externalProvisioning =  getResources().getBoolean(R.bool.external_provisioning);
        else
        	externalProvisioning = config.externalProvisioning;

		// color falls back to R.color.brandtext when themecolor is empty or Color.parseColor
		// rejects the string, for example a value without a leading '#'.
		try {
			if (config.themecolor == "")
				color = getResources().getColor(R.color.brandtext);
			else
				color = Color.parseColor(config.themecolor);
		}
		catch (Exception e)
		{
			color = getResources().getColor(R.color.brandtext);
		}
            
        // SessionCloud form: white input text with light grey hints, drawn on the form background
        // colour resource.
        if (type.equals(SESSIONCLOUD))
        {
        	setContentView(R.layout.operator);
  	      	mScrollView = (ScrollView) findViewById(R.id.operator_main);
	      	mScrollView.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_bkgnd_color)));

          	mLogoView = (ImageView) findViewById(R.id.provisioning_logo);
	      	mLogoView.setImageResource(R.drawable.logo);


        	mOperatorEdit = (EditText) findViewById(R.id.operator_code);
        	mOperatorEdit.setTextColor(Color.WHITE);
        	mOperatorEdit.setHintTextColor(Color.LTGRAY);
        	mOperatorEdit.setHint(getString(R.string.username_placeholder));

        	mOperatorPassword = (EditText) findViewById(R.id.operator_password);
        	mOperatorPassword.setTextColor(Color.WHITE);
        	mOperatorPassword.setHintTextColor(Color.LTGRAY);
        	mOperatorPassword.setHint(getString(R.string.password_placeholder));

        	mProgress = (ProgressBar)findViewById(R.id.progress_loader);
        	mSignin = (Button) findViewById(R.id.operator_submit);
        	mSignin.setTextColor(Color.parseColor(getString(R.string.provisioning_form_btn_text_color)));
        	// SRC_IN keeps the shape of the button's background drawable and paints it entirely in
        	// the configured button colour.
        	mSignin.getBackground().setColorFilter(Color.parseColor(getString(R.string.provisioning_form_btn_color)), PorterDuff.Mode.SRC_IN);
        	mSignin.setOnClickListener(new View.OnClickListener() 
        	{
        		
        		@Override
        		public void onClick(View v) 
        		{
        			// The spinner is shown before SetupConfig, which hides it again on failure; an
        			// empty username returns early and leaves it visible.
        			mProgress.setVisibility(View.VISIBLE);
        			SetupConfig();

        		}
        	});
        }                
        else if (type.equals(WHITELABEL)&&externalProvisioning==true)
        {
        	// Whitelabel with external provisioning: the same form, with input text in the theme
        	// colour from Config and a flat button background instead of a tinted drawable.
        	setContentView(R.layout.operator);
  	      	mScrollView = (ScrollView) findViewById(R.id.operator_main);
	      	mScrollView.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_bkgnd_color)));

          	mLogoView = (ImageView) findViewById(R.id.provisioning_logo);
	      	mLogoView.setImageResource(R.drawable.logo);

        	mOperatorEdit = (EditText) findViewById(R.id.operator_code);
        	mOperatorEdit.setHint(getString(R.string.username_placeholder));
        	// ThemeColor() is read from whatever Config holds now, which may still be defaults on
        	// a first run.
        	mOperatorEdit.setTextColor(config.ThemeColor());
        	
        	mOperatorPassword = (EditText) findViewById(R.id.operator_password);
        	mOperatorPassword.setHint(getString(R.string.password_placeholder));
        	mOperatorPassword.setTextColor(config.ThemeColor());

        	mProgress = (ProgressBar)findViewById(R.id.progress_loader);
        	mSignin = (Button) findViewById(R.id.operator_submit);
        	mSignin.setTextColor(Color.parseColor(getString(R.string.provisioning_form_btn_text_color)));
        	mSignin.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_btn_color)));
        	mSignin.setOnClickListener(new View.OnClickListener() 
        	{
        		
        		@Override
        		public void onClick(View v) 
        		{
        			mProgress.setVisibility(View.VISIBLE);
        			SetupConfig();

        		}
        	});
        }        
        else if (type.equals(WHITELABEL))
        {
            // no sign-in form, whitelabel provisioning starts straight away
        	setContentView(R.layout.operatorholder);
			// The plain Whitelabel path in SetupConfig doesn't read the form fields, so none of
			// them are looked up for this layout.
			SetupConfig();

        }
        else
        {
        	// Default form for Brand and any other type: hints only, with the layout's own text
        	// colours.
        	setContentView(R.layout.operator);
  	      	mScrollView = (ScrollView) findViewById(R.id.operator_main);
	      	mScrollView.setBackgroundColor(Color.parseColor(getString(R.string.provisioning_form_bkgnd_color)));

          	mLogoView = (ImageView) findViewById(R.id.provisioning_logo);
	      	mLogoView.setImageResource(R.drawable.logo);


        	mOperatorEdit = (EditText) findViewById(R.id.operator_code);
        	mOperatorEdit.setHint(getString(R.string.username_placeholder));
        	
        	mOperatorPassword = (EditText) findViewById(R.id.operator_password);
        	mOperatorPassword.setHint(getString(R.string.password_placeholder));

        	mProgress = (ProgressBar)findViewById(R.id.progress_loader);
        	mSignin = (Button) findViewById(R.id.operator_submit);
        	mSignin.setTextColor(Color.parseColor(getString(R.string.provisioning_form_btn_text_color)));
        	mSignin.getBackground().setColorFilter(Color.parseColor(getString(R.string.provisioning_form_btn_color)), PorterDuff.Mode.SRC_IN);
        	mSignin.setOnClickListener(new View.OnClickListener() 
        	{
        		
        		@Override
        		public void onClick(View v) 
        		{
        			mProgress.setVisibility(View.VISIBLE);
        			SetupConfig();

        		}
        	});
        }
	}
    /**
     * Decides whether provisioning is still needed; when it is, binds BackgroundEngine so that
     * mService is ready for the account-creation step.
     */
    @Override
    protected void onStart() {
        super.onStart();

    	SharedSettings settings = SharedSettings.Instance();       	
    	boolean bConfigOK = settings.GetConfig().Initialised();
    	// Set on every start, before the checks below and before any provisioning has run.
    	settings.GetConfig().sessioncloud = true;
    	String type = getString(R.string.sessioncloud_type);

    	Config config = settings.GetConfig();

    	boolean externalProvisioning;
        if (type.equals(WHITELABEL)||type.equals(BRAND))
        	externalProvisioning =  getResources().getBoolean(R.bool.external_provisioning);
        else
        	externalProvisioning = config.externalProvisioning;

        // Three cases: initialised without external provisioning closes at once; initialised with
        // external provisioning closes only if SIP accounts already exist; anything else binds the
        // service and stays on screen.
        if (bConfigOK&&!externalProvisioning)
        	finish();
        else
        if (bConfigOK&&externalProvisioning)
        {
        	// check to see if accounts have already been created
        	if (settings.SipAccounts().size()!=0)
        		finish();
        	else
	        {
            	Intent intent = new Intent(this, BackgroundEngine.class);
            	// Binding goes through the application context; BIND_ABOVE_CLIENT asks the system
            	// to treat the service as more important than this client. mConnection sets
            	// mService and mBound once the connection arrives.
            	getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);            	
	        }
        }
        else
        {
        	Intent intent = new Intent(this, BackgroundEngine.class);
        	getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
        }
    }

    /**
     * Releases the binding made in onStart; a screen that finished in onStart never bound, so
     * mBound is false and nothing is unbound.
     */
    @Override
    protected void onStop() 
    {
        try
        {
            if (mBound)
            {
                // unbindService throws IllegalArgumentException if the connection isn't
                // registered; the empty catch ignores that and any other failure here.
                getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
        }
        catch (Exception e) {
        }

        // Result code 2 goes to a caller that started this activity for a result, and is set on
        // every stop.
        setResult(2);
        super.onStop();
    }
 

    ImageView mLogoView = null;
    EditText mOperatorEdit = null;
    EditText mOperatorPassword = null;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     */
    boolean mBound = false;
    /**
     * Assigned only in onServiceConnected; the delayed account-creation runnables call
     * NewAccountAdded and SaveProfiles on it.
     */
    private BackgroundEngine mService;
    Button mSignin = null;
    ScrollView mScrollView = null;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {
    	
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // We've bound to the service, cast the IBinder and get the service instance
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
        	// The cast requires BackgroundEngine's onBind to return its LocalBinder, which holds
        	// only for a service in this process.
        	mService = binder.getService();
        	mBound = true;
        }
        
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; mService keeps the last reference.
            mBound = false;
        }
    };

    
    
	/**
	 * Starts provisioning by one of three paths: Whitelabel with the external_provisioning
	 * resource posts the form to the autoProvisioning cloud function, plain Whitelabel queries the
	 * type's class by account name, and every other type posts the form with an optional
	 * user:account code. The callbacks update views, so the form views used here must exist for
	 * the form paths.
	 */
	public void SetupConfig()
	{
        try {            		
		    String type = getString(R.string.sessioncloud_type);
		    // This reads the resource only, not Config, unlike onCreate and onStart for
		    // non-Whitelabel types.
		    boolean externalProvisioning = getResources().getBoolean(R.bool.external_provisioning);
		    if (type.equals(WHITELABEL)&&externalProvisioning)
		    {
		    	// Disabled to block a second tap while the request runs; it is re-enabled on empty
		    	// input, on errors, and in the delayed step.
		    	mSignin.setEnabled(false);
		    	// Both fields are required on this path; the generic path below only checks the
		    	// username.
		    	if (mOperatorEdit.getText().toString().equals("") || mOperatorPassword.getText().toString().equals(""))
                {
	                mSignin.setEnabled(true);
	    			Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.preconfiguredprofilemessage), Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	                return;
                }
		    	final String username = mOperatorEdit.getText().toString();
		    	final String password = mOperatorPassword.getText().toString();


		        // VALIDATE THE CODE
		    	Map<String,Object> params1 = new HashMap<String,Object>();
		    	// accountName comes from the build's account_name resource here, not from the
		    	// typed code.
		    	params1.put("username", username);
		    	params1.put("password", password);
		    	params1.put("accountName",getString(R.string.account_name));
		    	params1.put("device", "android");
		    	params1.put("classtype", type);
		    	
		    	UserPrefsSettings userprefs = SharedSettings.Instance().UserPrefs();
		    	// reprovision is false on every request in this method; deviceId is the device
		    	// token kept in user preferences.
		    	params1.put("reprovision",false);
		    	params1.put("deviceId",userprefs.deviceToken);
    			ParseCloud.callFunctionInBackground("autoProvisioning", params1, new FunctionCallback<ParseObject>() {
    			    public void done(final ParseObject object, ParseException e) 
    			    {
    	    	    	if (e == null)
    	    	    	{
                			// SetConfiguration must run first: it fills config.externalsip,
                			// config.brandProfile and the logo colours that UpdateGraphics and the
                			// delayed step read.
                			SetConfiguration(object,type,username,password);
                			UpdateGraphics(object,type);

                	    	final SharedSettings sharedsettings = SharedSettings.Instance();
                	    	final Config config = sharedsettings.GetConfig();
                	    	// Marked initialised before the delayed step, so a later onStart
                	    	// finishes at once if accounts were created.
                	    	config.SetInit(true);

                          	// Runs one second later on mHandler. A null externalsip list or an
                          	// unset mService throws inside the try, and the catch re-enables the
                          	// form.
                          	mHandler.postDelayed(new Runnable() {  
                                public void run() 
                                {  
                                	try {
            		 	              	mProgress.setVisibility(View.INVISIBLE);
            				    		mSignin.setEnabled(true);
            		
            				    		// An empty account list keeps the user on the form with a
            				    		// message instead of continuing.
            				    		if (config.externalsip.size()==0)
            				    		{
            				    			mSignin.setEnabled(true);
            					    		mProgress.setVisibility(View.INVISIBLE);
    	                 	    	    	Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.no_provisioned_accounts), Toast.LENGTH_LONG);
    	                 		      		toast.setGravity(Gravity.CENTER, 0, 0);
    	                 		      		toast.show();

            				    		}
            				    		else
            				    		{


	            				    		// One Profile per provisioned entry, built from
	            				    		// config.brandProfile; sipusername and sippassword are
	            				    		// set for each entry, while subdomain and authusername
	            				    		// replace the branded values only when the entry has
	            				    		// them.
	            				    		for (HashMap<String, String> sipaccount : config.externalsip) 
	            				    		{
	            				    			Profile new_profile = new Profile(config.brandProfile);
	            				    			String user = sipaccount.get("sipusername");
	            				    			String pass = sipaccount.get("sippassword");
	            				    			new_profile.Username = user;
	            				    			new_profile.Password = pass;
	            				    			String tmpsubdomain = sipaccount.get("subdomain");
	            				    			if (tmpsubdomain!=null)
	            				    			{
	            				    				new_profile.Subdomain = tmpsubdomain;
	            				    			}
	            				    			String tmpauthuser = sipaccount.get("authusername");
	            				    			if (tmpauthuser!=null) {
	            				    				new_profile.Authuser = tmpauthuser;
	            				    			}
	            				    			
	            				    			// completeAor runs after all identity fields are set
	            				    			// and before the profile is stored or announced.
	            				    			new_profile.completeAor();

	            				    			sharedsettings.SipAccounts().add(new_profile);
							    		    	// A size of 1 right after the add means the list was
							    		    	// empty, so only the first new profile becomes
							    		    	// active. With two entries and no existing accounts,
							    		    	// the first is active and the second isn't; if
							    		    	// accounts already existed, none of the new ones is.
							    		    	if (sharedsettings.SipAccounts().size() == 1)
							    		    	{
							    		    		new_profile.active = true;	
							    		    	}
		
	            				    			// Each profile is announced and the whole list saved
	            				    			// inside the loop, so profiles added before a
	            				    			// failure stay saved.
	            				    			mService.NewAccountAdded(new_profile.ProfileId);
							    		    	mService.SaveProfiles();
            				    		    }

				    		    			// The next screen opens only after every entry has
				    		    			// been added; finish removes the provisioning screen
				    		    			// from the back stack.
				    		    			Intent intent = new Intent(OperatorActivity.this, SessionTalkActivity.class);
				    						startActivity(intent);
				    			    		finish(); 

            				    		}


                                	}
                                	catch (Exception e) 
                                	{
                 						Log.d("","Error: " + e.getMessage());
    		
                 						mSignin.setEnabled(true);
                 						mProgress.setVisibility(View.INVISIBLE);


                                	}
                                }
                            }, 1000);
    	    	    	}
    	    	    	else
    	    	    	{
                			// Server error: the form is re-enabled and the message from
                			// ParseException is appended to the toast.
                			mSignin.setEnabled(true);
                			mProgress.setVisibility(View.INVISIBLE);
                			Log.d("","Error: " + e.getMessage());
                			Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + e.getMessage(), Toast.LENGTH_LONG);
                			toast.setGravity(Gravity.CENTER, 0, 0);
                			toast.show();
    	    	    	}
    			    }
    			});
        			
		    }
		    else
		    if (type.equals(WHITELABEL))
		    {
        		final ParseQuery<ParseObject> query;
                
                // The Parse class name is the type string itself, so the query reads the class
                // named Whitelabel.
                query = ParseQuery.getQuery(type);

                query.whereEqualTo("accountName", getString(R.string.account_name));
                // include fetches the graphics pointer with the object, so SetConfiguration and
                // UpdateGraphics can read its fields without another request.
                query.include("whitelabelandroidgraphics");
        		query.getFirstInBackground(new GetCallback<ParseObject>() 
        		{
				    public void done(final ParseObject object, ParseException e) 
				    {
				    	try 
				    	{
				    		if (e == null) 
				    		{
					    		if (object != null)
					    		{
                    			// Empty code and password: on the Whitelabel path SetConfiguration
                    			// stores the code as config.operatorcode, so that becomes an empty
                    			// string.
                    			SetConfiguration(object,type,"","");
                    			
                    			UpdateGraphics(object,type);
                    			SharedSettings.Instance().GetConfig().SetInit(true);
		    		              	// No accounts are created on this path; after one second the
		    		              	// next screen opens.
		    		              	mHandler.postDelayed(new Runnable() {  
		    		                    public void run() 
		    		                    {  
		    		                    	try {
                            			    	Intent intent = new Intent(OperatorActivity.this, SessionTalkActivity.class);
                            					startActivity(intent);
                            		    		finish(); 

		    		                    	}
		    		                    	catch (Exception e) 
		    		                    	{
		    		     						Log.d("","Error: " + e.getMessage());
		    		                        }
		    		                    }
		    		                }, 1000);
				    		    		// type is Whitelabel inside this branch, so the
				    		    		// initialising toast shows during the one-second wait.
				    		    		if (type.equals(WHITELABEL))
				    		    		{
	                                        Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.initialising), Toast.LENGTH_LONG);
	                                        toast.setGravity(Gravity.CENTER, 0, 0);
	                                        toast.show();

				    		    		}
					    		}
					    		else
					    		{
					    	    	// With no matching object there is no form to retry from, so
					    	    	// the activity closes after the message.
					    	    	Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.unknown_opcode), Toast.LENGTH_LONG);
				    		      	toast.setGravity(Gravity.CENTER, 0, 0);
				    		      	toast.show();
				    				finish();
					    		}
					    	} 
					    	else 
					    	{
					    		// Errors on this path also finish the activity, unlike the form
					    		// paths, which stay open for another try.
					    		Log.d("","Error: " + e.getMessage());
					    		Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + e.getMessage(), Toast.LENGTH_LONG);
					    		toast.setGravity(Gravity.CENTER, 0, 0);
					    		toast.show();
								finish();
					    	}
			            }
			            catch (Exception ex)
			            {
					    	Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
				    		toast.setGravity(Gravity.CENTER, 0, 0);
				    		toast.show();
							finish();
			            }
				    }
				});

		    }
		    else
	        {
                // Generic form path, for SessionCloud, Brand and any other type.
                mSignin.setEnabled(false);

	    		final String username = mOperatorEdit.getText().toString();
	    		final String password = mOperatorPassword.getText().toString();
                // Only the username is required; an empty password is sent as an empty string.
                if (mOperatorEdit.getText().toString().equals(""))
                {
	                mSignin.setEnabled(true);
	    			Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.preconfiguredprofilemessage), Toast.LENGTH_LONG);
	    			toast.setGravity(Gravity.CENTER, 0, 0);
	    			toast.show();
	                return;
                }

                // VALIDATE THE CODE
	    	    Map<String,Object> params = new HashMap<String,Object>();
	    	    
    			// deviceToken is taken from user preferences and sent as deviceId in each branch
    			// below.
    			UserPrefsSettings settings = SharedSettings.Instance().UserPrefs();
	    	    // a code of the form user:account carries the account name
	    	    if (username.contains(":"))
	    	    {
	                int len = username.length();
	                // The last colon splits the code. For "user1:acct", pos is 5, accountName is
	                // "acct" and username is "user1". For "a:b:c", pos is 3, username is "a:b" and
	                // the account is "c".
	                int pos = username.lastIndexOf(":");
	                if (pos != -1) {
	                    String tmpaccountName = username.substring(pos + 1,len);
	                    String tmpusername = username.substring(0,pos);

	                    params.put("accountName", tmpaccountName);
	                    params.put("username", tmpusername);
	                    params.put("password", password);
		    	    	params.put("device", "android");
		    	    	params.put("classtype", type);
		    	    	params.put("reprovision",false);
		    	    	params.put("deviceId",settings.deviceToken);

	                } else {
	                	params.put("username", username);
		    	    	params.put("password", password);
		    	    	params.put("device", "android");
		    	    	params.put("classtype", type);
		    	    	params.put("reprovision",false);
		    	    	params.put("deviceId",settings.deviceToken);

	                }
	    	    }
	    	    else
	    	    {
                	// Without a colon no accountName parameter is sent at all.
                	params.put("username", username);
		    	    params.put("password", password);
			    	params.put("device", "android");
			    	params.put("classtype", type);
			    	params.put("reprovision",false);
			    	params.put("deviceId",settings.deviceToken);

	    	    }

	    		// The callback reads the form views and Config directly and schedules the delayed
	    		// account step.
	    		ParseCloud.callFunctionInBackground("autoProvisioning", params, new FunctionCallback<ParseObject>() {
	    		    
				    public void done(final ParseObject object, ParseException e) 
				    {
					    try 
					    {

					    	if (e == null)
					    	{
					    		if (object != null)
					    		{
									// credentials as entered by the user
									String username = mOperatorEdit.getText().toString();
									// The fields are read again here, so SetConfiguration gets the
									// full typed code, including any ":account" suffix, which it
									// parses again for SessionCloud.
									String password = mOperatorPassword.getText().toString();

					    		    SetConfiguration(object,type,username,password);
					    		    UpdateGraphics(object,type);

					    	    	final SharedSettings sharedsettings = SharedSettings.Instance();
					    	    	final Config config = sharedsettings.GetConfig();
					    	    	// Set before the delay, as on the Whitelabel form path, so
					    	    	// onStart treats config as done even while the delayed step
					    	    	// runs.
					    	    	config.SetInit(true);

					    	    	mHandler.postDelayed(new Runnable() {  
					                    public void run() 
					                    {  
					                    	try 
					                    	{
	                                			mProgress.setVisibility(View.INVISIBLE);

		                 	      		        // config.externalProvisioning was just set by
		                 	      		        // SetConfiguration from the autoprov and autoprovUrl
		                 	      		        // settings; when it is false, or the list is empty,
		                 	      		        // the next screen opens without new accounts.
		                 	      		        if (config.externalProvisioning)
		                 	      		        {
		                 	      		        	if (config.externalsip.size()!=0)
		                 	      		        	{
		                 				    		for (HashMap<String, String> sipaccount : config.externalsip) 
		                 				    		{
		                 				    			Profile new_profile = new Profile(config.brandProfile);
		                 				    			new_profile.Username = sipaccount.get("sipusername");
		                 				    			new_profile.Password = sipaccount.get("sippassword");
		                 				    			String tmpsubdomain = sipaccount.get("subdomain");
		                 				    			if (tmpsubdomain!=null)
		                 				    				new_profile.Subdomain = tmpsubdomain;

		                 				    			String tmpauthuser = sipaccount.get("authusername");
		                 				    			if (tmpauthuser!=null)
		                 				    				new_profile.Authuser = tmpauthuser;
		                 				    			
		                 				    			new_profile.completeAor();
		                     				    			
		                 				    			sharedsettings.SipAccounts().add(new_profile);
		                 						    	if (sharedsettings.SipAccounts().size() == 1)
		                 						    	{
		                 						    		// The same first-account rule as the Whitelabel
		                 						    		// path: only a profile added to an empty list
		                 						    		// becomes active.
		                 						    		new_profile.active = true;	
		                 						    	} 
			                 				    		mService.NewAccountAdded(new_profile.ProfileId);
							                  			mService.SaveProfiles();
		                 				    		}
		                 	      		        	}
		                 	      		        }

            	    	    					// Unlike the Whitelabel form path, navigation
            	    	    					// happens even when no external accounts were
            	    	    					// provisioned.
            	    	    					Intent intent = new Intent(OperatorActivity.this, SessionTalkActivity.class);
            									startActivity(intent);
            						    		finish(); 
					                    	}
					    		    		catch (Exception e) 
					    		    		{
					    		    			mSignin.setEnabled(true);
					                        	mProgress.setVisibility(View.INVISIBLE);
					     						Log.d("","Error: " + e.getMessage());
					    		        	}


					                    }
					                }, 1000);
					    		
					    		}
					    		else
					    		{
			                        // A successful call that returned no object is treated as an
			                        // unknown code; the form stays open.
			                        mSignin.setEnabled(true);
		                        	mProgress.setVisibility(View.INVISIBLE);
	
				    		    	Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.unknown_opcode), Toast.LENGTH_LONG);
				    		      	toast.setGravity(Gravity.CENTER, 0, 0);
				    		      	toast.show();
					    		
					    		}
					    	} 
					    	else 
					    	{
		                        mSignin.setEnabled(true);
		                        mProgress.setVisibility(View.INVISIBLE);
						    	Log.d("","Error: " + e.getMessage());
						    	Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error) + " " + e.getMessage(), Toast.LENGTH_LONG);
						    	toast.setGravity(Gravity.CENTER, 0, 0);
						    	toast.show();
					    	}
					    }
					    catch (Exception ex)
					    {
                            mSignin.setEnabled(true);
                        	mProgress.setVisibility(View.INVISIBLE);
	
					    	// Exceptions thrown while SetConfiguration reads missing settings land
					    	// here with a generic server error.
					    	Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.server_error), Toast.LENGTH_LONG);
				    		toast.setGravity(Gravity.CENTER, 0, 0);
				    		toast.show();
					    } 
				    }
				});


                // Shown right after the request is started, while the call is still running, and
                // only for SessionCloud builds.
                if (type.equals("SessionCloud"))
                {
				    Toast toast = Toast.makeText(OperatorActivity.this, getString(R.string.initialising), Toast.LENGTH_LONG);
	                toast.setGravity(Gravity.CENTER, 0, 0);
	                toast.show();
                
				}

            }
        } 
        catch (Exception e) 
        {
            // Catches failures that happen before a request is sent, such as a null view on an
            // unexpected layout.
            Log.v("", "" + e.getStackTrace());
            mSignin.setEnabled(true);
        	mProgress.setVisibility(View.INVISIBLE);

        }

	        
	}
	
	/**
	 * Copies one account record into the shared Config and into a new branded Profile stored as
	 * config.brandProfile, reading the settings map and its provisioning and miscellaneous
	 * sub-maps. Many keys are read with equals and no null check, so a record missing subscribevm,
	 * stunWifi, stun3g, udpkeepalive, srtp, usetunnel, sms, useencryption, useg729, usesubdomains,
	 * uselog, preconfiguredtype, any title or link pair, or either audio codec list throws to the
	 * caller. Fields assigned before the throw keep their new values, and initialised is not set.
	 */
	public static void SetConfiguration(final ParseObject object,String type, String code, String password)
	{
		// ADD TO THE SIP PROFILE
	    Profile new_profile = new Profile();
	    
		@SuppressWarnings("unchecked")
	    HashMap<String, Object> settings = (HashMap<String, Object>) object.get("settings");	    


		@SuppressWarnings("unchecked")
	    HashMap<String, Object> provisioningsettings = (HashMap<String, Object>) settings.get("provisioning");

		@SuppressWarnings("unchecked")
	    HashMap<String, Object> miscsettings = (HashMap<String, Object>) settings.get("miscellaneous");

	    ParseObject graphics = null;

		// Read from resources for every type, but it is only used for Whitelabel further down.
		boolean externalProvisioning = SessionTalkApp.getContext().getResources().getBoolean(R.bool.external_provisioning);
	    String operatorcode = null;	    
	    
		String accountName = (String) object.get("accountName");
		
		// Whitelabel records keep their logo files under whitelabelandroidgraphics and use the
		// typed code as operatorcode; other types use operatorandroidgraphics and the operatorcode
		// stored on the record.
		if (type.equals(WHITELABEL))
	    {
	    	graphics = (ParseObject) object.get("whitelabelandroidgraphics");	 
            operatorcode = code;    
	    }
	    else
	    {
	    	graphics = (ParseObject) object.get("operatorandroidgraphics");	    
	    	operatorcode = (String) object.get("operatorcode");    
	    }

		SharedSettings settings_shared = SharedSettings.Instance();
		Config config = settings_shared.GetConfig();
		config.operatorcode = operatorcode;
		// The password is stored as typed; on the plain Whitelabel path it is empty.
		config.provisioningpassword = password;
		
        // ADD THE BRANDED PROFILE TO THE SIP ACCOUNTS
        new_profile.AccountName = (String) provisioningsettings.get("providerName");
	    new_profile.AccountEnabled = true;
	    new_profile.Domain = (String) provisioningsettings.get("domain");
	    new_profile.Proxy = (String) provisioningsettings.get("proxy");
        // Only the exact string "Enabled" turns a switch on; a missing key or any other value
        // gives false, here and for the similar switches below unless a default is noted.
        String tmpusenat64 = (String) provisioningsettings.get("usenat64");
		if ((tmpusenat64!=null)&&(tmpusenat64.equals("Enabled")))
			new_profile.NAT64 = true;
		else
			new_profile.NAT64 = false;

		String tmppushsingleregister = (String) provisioningsettings.get("pushsingleregister");
		if ((tmppushsingleregister!=null)&&(tmppushsingleregister.equals("Enabled")))
			new_profile.PushSingleRegister = true;
		else
			new_profile.PushSingleRegister = false;

		new_profile.Transport = (String) provisioningsettings.get("transport");
	    // expiry must be a number in the record; the cast to Integer throws ClassCastException for
	    // a string value.
	    new_profile.RegExpiry = (Integer)provisioningsettings.get("expiry");
	    new_profile.DTMFMode = (String) provisioningsettings.get("dtmfmode");
        new_profile.VoicemailNo = (String) provisioningsettings.get("voicemail");
        new_profile.balance = (String) provisioningsettings.get("balanceurl");
        new_profile.balanceCheck = (String) provisioningsettings.get("balancetag");
        config.pushserverIP=(String) provisioningsettings.get("pushserverIP");

        String privatepush = (String) provisioningsettings.get("privatepush");
        if (privatepush != null)
        {
        	if (privatepush.equals("Enabled"))
        		config.privatePush = true;
        	else
        		config.privatePush = false;
        }
        else
        	config.privatePush = false;

        
        // Unlike the other switches, a missing push_simulate_nat gives true, and only a present
        // value other than "Enabled" turns it off.
        String privateip = (String) provisioningsettings.get("push_simulate_nat");
        if (privateip != null)
        {
        	if (privateip.equals("Enabled"))
        		new_profile.privateip = true;
        	else
        		new_profile.privateip = false;
        }
        else
        	new_profile.privateip = true;	// enabled by default
	    
        
        String tmpblockregpushcall = (String) provisioningsettings.get("blockregpushcall");
        if (tmpblockregpushcall != null)
        {
        	if (tmpblockregpushcall.equals("Enabled"))
        		new_profile.blockregpushcall = true;
        	else
        		new_profile.blockregpushcall = false;
        }
        else
        	new_profile.blockregpushcall = false;

        
        // Both keys are required to touch the flag; if either is missing,
        // config.externalProvisioning keeps its previous value.
        String autoprov = (String) miscsettings.get("autoprov");
        String autoprovurl = (String) miscsettings.get("autoprovUrl");
        if (autoprov!=null && autoprovurl!=null)
	    {
			if (autoprov.equals("Enabled"))
			{
				config.externalProvisioning=true;
				

			    // For SessionCloud, "user1:acct" replaces the record's accountName with "acct" and
			    // stores "user1" as provisioningusername; other types keep the record's account
			    // name.
			    if (type.equals(SESSIONCLOUD) && code.contains(":"))
			    {
			        // the code has the form user:account
				    int len = code.length();
				    int pos = code.lastIndexOf(":");
				    if (pos != -1) 
				    {
				        accountName = code.substring(pos + 1,len);
				        String tmpprovisioningusername = code.substring(0,pos);
				        config.provisioningusername = tmpprovisioningusername; 				        				        

				    }
			    }

			}
			else
				config.externalProvisioning=false;
	    }        
        
        // A missing enablevideo allows video; only a present value other than "Enabled" disallows
        // it.
        String loaded_cfg_EnableVideo = (String) provisioningsettings.get("enablevideo");

        if (loaded_cfg_EnableVideo != null)
        {
        	if (loaded_cfg_EnableVideo.equals("Enabled"))
        		config.allowVideo = true;
        	else
        		config.allowVideo = false;
        }
        else
        {
        	config.allowVideo = true;	// default
        }

        // enablevideo of "Disabled" overrides autovideo: with enablevideo "Disabled" and autovideo
        // "Enabled", all four video flags end up false and global video is off.
        String loaded_cfg_AutoVideo = (String) provisioningsettings.get("autovideo");
        if (loaded_cfg_EnableVideo != null)
        {
        	if (loaded_cfg_EnableVideo.equals("Disabled"))
        		loaded_cfg_AutoVideo = "Disabled";
        }

        if (loaded_cfg_AutoVideo != null)
        {
        	// One switch drives four profile video flags and the global video preference together.
        	if (loaded_cfg_AutoVideo.equals("Enabled"))
        	{
        		new_profile.EnableSipVideo = true;
        		new_profile.AutoSendVideo = true;
        		new_profile.AutoSpeakerOn = true;
        		new_profile.OfferSipVideo = true;
        		
        		settings_shared.UserPrefs().enableGlobalVideo=true;
        	}
        	else
        	{
        		new_profile.EnableSipVideo = false;
        		new_profile.AutoSendVideo = false;
        		new_profile.AutoSpeakerOn = false;
        		new_profile.OfferSipVideo = false;

        		settings_shared.UserPrefs().enableGlobalVideo=false;
        	}
        }
        else
        {
    		new_profile.EnableSipVideo = false;
    		new_profile.AutoSendVideo = false;
    		new_profile.AutoSpeakerOn = false;
    		new_profile.OfferSipVideo = false;
    		settings_shared.UserPrefs().enableGlobalVideo=false;
        }
		
        String incomingcalls = (String) provisioningsettings.get("incomingcalls");
        // A missing value or any of the four listed values accepts incoming calls; anything else,
        // such as "Disabled", turns them off.
        if (incomingcalls == null || (incomingcalls.equals("Enabled")||incomingcalls.equals("Standard")||incomingcalls.equals("Push") ||incomingcalls.equals("Push & Standard")))
            new_profile.IncomingCalls = true;
        else
            new_profile.IncomingCalls = false;
		
        // Maps the server mode to a Config mode and a preference: Enabled or Standard become
        // StandardOnly/Standard, Push becomes PushOnly/Push, "Push & Standard" becomes
        // PushAndStandard with the preference Standard, and any other value becomes Disabled/Off.
        // A missing value means StandardOnly.
        String incomingcallsmode = (String) provisioningsettings.get("incomingcallsmode");
        if (incomingcallsmode != null)
        {
        	if ((incomingcallsmode.equals("Enabled"))||(incomingcallsmode.equals("Standard")))
        	{
        		config.incomingCallMode="StandardOnly";
        		settings_shared.UserPrefs().incomingCallsMode = "Standard";
        	}
        	else if (incomingcallsmode.equals("Push"))
        	{
        		config.incomingCallMode="PushOnly";
        		settings_shared.UserPrefs().incomingCallsMode = "Push";
        	}
        	else if (incomingcallsmode.equals("Push & Standard"))
        	{
        		config.incomingCallMode="PushAndStandard";
        		settings_shared.UserPrefs().incomingCallsMode = "Standard";
        	}
        	else
        	{ 
            	config.incomingCallMode = "Disabled";
            	settings_shared.UserPrefs().incomingCallsMode = "Off";
        	}
    	}
        else
        {
        	config.incomingCallMode="StandardOnly";
        	settings_shared.UserPrefs().incomingCallsMode = "Standard";
        }
        
        // Any value other than Global or Static, including a missing one, becomes Private.
        String siptraversal = (String) provisioningsettings.get("siptraversal");
        if (siptraversal != null)
        {
            if (siptraversal.equals("Global"))
            	new_profile.SipTraversal = "Global";            	
            else if (siptraversal.equals("Static"))
            	new_profile.SipTraversal = "Static";            	
            else
            	new_profile.SipTraversal = "Private";
        }
        else
        {
            new_profile.SipTraversal = "Private"; 
        }
        
        // Server labels are mapped to internal names without spaces; an unknown or missing value
        // becomes IPV4Only.
        String ipversion = (String) provisioningsettings.get("ipversion");
        if (ipversion != null)
        {
            if (ipversion.equals("Prefer IPV4"))
            	new_profile.IPVersion = "PreferIPV4";
            else if (ipversion.equals("Prefer IPV6"))
            	new_profile.IPVersion = "PreferIPV6";
            else if (ipversion.equals("IPV6 Only"))
            	new_profile.IPVersion = "IPV6Only";
            else
            	new_profile.IPVersion = "IPV4Only";
        }
        else
        {
            new_profile.IPVersion = "IPV4Only";
        }
        
        
        // The external account list is read only for Whitelabel with the resource flag, or for
        // SessionCloud once autoprov has enabled config.externalProvisioning above; other types
        // keep the previous list.
        try {
            // { externalsip : [{"sipusername" : username1, "sippassword" : password1},...]}
  		
  		    if (type.equals(WHITELABEL)&&externalProvisioning)
  		    {
  		    	config.externalsip = (ArrayList<HashMap<String,String>>) provisioningsettings.get("externalsip");
		    	// A missing updateprovisioning unboxes null and throws; the catch then clears the
		    	// update flag and the error message, but externalsip has already been assigned.
		    	if ((Boolean) provisioningsettings.get("updateprovisioning"))
		    		config.updateprovisioning=true;
  		    	else
  		    		config.updateprovisioning=false;
		    	String tmpprovisioningerror = (String) provisioningsettings.get("provisioning_errmsg");
		    	if (tmpprovisioningerror!=null)
			    		config.provisioning_errmsg=tmpprovisioningerror;
		    }
        	else
  		    if (type.equals(SESSIONCLOUD)&&config.externalProvisioning)
  		    {
  		    	config.externalsip = (ArrayList<HashMap<String,String>>) provisioningsettings.get("externalsip");
		    	if ((Boolean) provisioningsettings.get("updateprovisioning"))
		    		config.updateprovisioning=true;
  		    	else
  		    		config.updateprovisioning=false;
		    	String tmpprovisioningerror = (String) provisioningsettings.get("provisioning_errmsg");
		    	if (tmpprovisioningerror!=null)
			    		config.provisioning_errmsg=tmpprovisioningerror;
		    }

        } catch (Exception e) {
    		config.updateprovisioning=false;
	    	config.provisioning_errmsg="";
        }
	    
        
        
        
        String loaded_cfg_SubscribeMWI = (String) provisioningsettings.get("subscribevm");
        if (loaded_cfg_SubscribeMWI.equals("Enabled"))
        	new_profile.SubscribeMWI = true;
        else
        	new_profile.SubscribeMWI = false;
        
        
        new_profile.StunServer = (String) provisioningsettings.get("stun");
        
        String tmpoverstunwifi = (String) provisioningsettings.get("stunWifi");
        if (tmpoverstunwifi.equals("Enabled"))
        	new_profile.StunEnabled = true;
        else
        	new_profile.StunEnabled = false;
        
        String tmpoverstun3g = (String) provisioningsettings.get("stun3g");
        if (tmpoverstun3g.equals("Enabled"))
        	new_profile.Stun3GEnabled = true;
        else
        	new_profile.Stun3GEnabled = false;
        
        String tmpudpkeepalive = (String) provisioningsettings.get("udpkeepalive");
        if (tmpudpkeepalive.equals("Enabled"))
        	new_profile.EnableUdpKeepalives = true;
        else
        	new_profile.EnableUdpKeepalives = false;
        
        String tmpsrtp = (String) provisioningsettings.get("srtp");
        if (tmpsrtp.equals("Enabled"))
        	new_profile.EncryptAudio = "Always";
        else
        	new_profile.EncryptAudio = "Disabled";
	
        
        new_profile.TunnelIP = (String) provisioningsettings.get("remotetunnelip");
        String tmpusetunnel = (String) provisioningsettings.get("usetunnel");
        // An enabled tunnel forces push-only incoming calls, overriding the mode chosen from
        // incomingcallsmode above.
        if (tmpusetunnel.equals("Enabled"))
        {
        	new_profile.EnableTunnel = true;
    		config.useTunnel = true;
    		config.incomingCallMode="PushOnly";
    		settings_shared.UserPrefs().incomingCallsMode = "Push";
        	
        	
        }
        else
        {
        	new_profile.EnableTunnel = false;
    		config.useTunnel = false;
        }

        // Codecs are taken in the order of the provisioning lists
        
        Iterator<HashMap<String,String>> iter = ((List<HashMap<String,String>>)provisioningsettings.get("wificodecs")).iterator();
        // Each list element is a map whose first entry value names a codec; known names are added
        // enabled, in list order, and unknown names are skipped. An empty map makes next() throw
        // NoSuchElementException.
        while (iter.hasNext())
        {
        	HashMap<String,String> ratesPairs = iter.next(); 
        	Set<Entry<String,String>> entry = ratesPairs.entrySet();
        	Iterator<Entry<String,String>> map_iter = entry.iterator();
        	String key;
        	
        	
        	// With more than one entry, HashMap iteration order decides which value is read, so
        	// each element is expected to hold a single entry.
        	key = map_iter.next().getValue();
	    	if (key.equals("G729A"))
        	{
	    		new_profile.CodecsWifiArray.add(new SerializablePair("G729A", true));	   
        	}
			else if (key.equals("iLBC"))
        	{
	    		new_profile.CodecsWifiArray.add(new SerializablePair("iLBC", true));	    		        		
        	}
	    	else if (key.equals("G711U"))
	    	{
	    		new_profile.CodecsWifiArray.add(new SerializablePair("G711U", true));	    		        		
        	}
			else if (key.equals("G711A"))
        	{
	    		new_profile.CodecsWifiArray.add(new SerializablePair("G711A", true));	    		        		
        	}
			else if (key.equals("GSM"))
        	{
	    		new_profile.CodecsWifiArray.add(new SerializablePair("GSM", true));	    		        		
        	}
			else if (key.equals("G722"))
        	{
	    		new_profile.CodecsWifiArray.add(new SerializablePair("G722", true));	    		        		
        	}
        }
        
        ArrayList<HashMap<String,String>> videowificodecs;
        videowificodecs = (ArrayList<HashMap<String,String>>)provisioningsettings.get("videowificodecs");
        // Video codec lists are optional; a missing list leaves the profile's video codecs as the
        // Profile constructor set them.
        if (videowificodecs!=null)
        	
        {
        	Iterator<HashMap<String,String>> vidwifiiter = videowificodecs.iterator();
	        while (vidwifiiter.hasNext())
	        {
	        	HashMap<String,String> ratesPairs = vidwifiiter.next(); 
	        	Set<Entry<String,String>> entry = ratesPairs.entrySet();
	        	Iterator<Entry<String,String>> map_iter = entry.iterator();
	        	String key;
	        	
	        	key = map_iter.next().getValue();
		    	if (key.equals("H264"))
	        	{
		    		new_profile.VideoCodecsWifiArray.add(new SerializablePair("H264", true));	   
	        	}
				else if (key.equals("VP8"))
	        	{
		    		new_profile.VideoCodecsWifiArray.add(new SerializablePair("VP8", true));	    		        		
	        	}
	        }
        }
	        
        // The audio 3G list is required, like the WiFi list; a missing one throws
        // NullPointerException.
        iter = ((List<HashMap<String,String>>)provisioningsettings.get("threeGcodecs")).iterator();
        while (iter.hasNext())
        {
        	HashMap<String,String> ratesPairs = iter.next(); 
        	Set<Entry<String,String>> entry = ratesPairs.entrySet();
        	Iterator<Entry<String,String>> map_iter = entry.iterator();
        	
        	String key;
        	key = map_iter.next().getValue();
	    	if (key.equals("G729A"))
        	{
	    		new_profile.Codecs3GArray.add(new SerializablePair("G729A", true));	   
        	}
			else if (key.equals("iLBC"))
        	{
	    		new_profile.Codecs3GArray.add(new SerializablePair("iLBC", true));	    		        		
        	}
	    	else if (key.equals("G711U"))
	    	{
	    		new_profile.Codecs3GArray.add(new SerializablePair("G711U", true));	    		        		
        	}
			else if (key.equals("G711A"))
        	{
	    		new_profile.Codecs3GArray.add(new SerializablePair("G711A", true));	    		        		
        	}
			else if (key.equals("GSM"))
        	{
	    		new_profile.Codecs3GArray.add(new SerializablePair("GSM", true));	    		        		
        	}
			else if (key.equals("G722"))
        	{
	    		new_profile.Codecs3GArray.add(new SerializablePair("G722", true));	    		        		
        	}
        }
        
        ArrayList<HashMap<String,String>> videothreegcodecs;
        videothreegcodecs = (ArrayList<HashMap<String,String>>)provisioningsettings.get("videothreegcodecs");
        if (videothreegcodecs!=null)
        	
        {
        	Iterator<HashMap<String,String>> vid3giter = videothreegcodecs.iterator();
	        while (vid3giter.hasNext())
	        {
	        	HashMap<String,String> ratesPairs = vid3giter.next(); 
	        	Set<Entry<String,String>> entry = ratesPairs.entrySet();
	        	Iterator<Entry<String,String>> map_iter = entry.iterator();
	        	String key;
	        	
	        	key = map_iter.next().getValue();
		    	if (key.equals("H264"))
	        	{
		    		new_profile.VideoCodecs3GArray.add(new SerializablePair("H264", true));	   
	        	}
				else if (key.equals("VP8"))
	        	{
		    		new_profile.VideoCodecs3GArray.add(new SerializablePair("VP8", true));	    		        		
	        	}
	        }
        }
        
        // Stored before the remaining Config fields; the delayed account steps build each new
        // Profile from this object.
        config.brandProfile = new_profile;

	    config.accountName = accountName;
	    // graphics comes from the record's included pointer; a record without it throws
	    // NullPointerException here.
	    config.themecolor = (String) miscsettings.get("themeColor");
	    // These colours feed config.LogoBackgroundColor(), which UpdateGraphics reads right after
	    // this method returns.
	    config.logotextcolor = (String) graphics.get("logoTextColor");
	    config.logobackgroundcolor = (String) graphics.get("logoBackgroundColor");
	    config.contactemail = (String) miscsettings.get("contactEmail");
	    config.version = (Integer)object.get("version");
	    // The Parse objectId of the record identifies the cloud configuration.
	    config.cloudid = object.getObjectId();

        UserPrefsSettings userprefs = settings_shared.UserPrefs();		    
        String tmpsms = (String) provisioningsettings.get("sms");
        if (tmpsms.equals("Enabled"))
        {
        	config.useSMS = true;
			userprefs.enableGlobalSMS = true;
        }
        else
        {
        	config.useSMS = false;
        	userprefs.enableGlobalSMS = false;
        }
        
        String tmpuseencryption = (String) provisioningsettings.get("useencryption");
        if (tmpuseencryption.equals("Enabled"))
        	config.useEncryption = true;
        else
        	config.useEncryption = false;
        
        // Same key and the same result as the tunnel check above.
        String usetunnel = (String) provisioningsettings.get("usetunnel");
        if (usetunnel.equals("Enabled"))
        	config.useTunnel = true;
        else
        	config.useTunnel = false;

        String tmpuseg729 = (String) provisioningsettings.get("useg729");
        if (tmpuseg729.equals("Enabled"))
        {
        	config.useG729 = true;
        }
        else
        {
        	config.useG729 = false;
        }
		
        String tlsverify = (String) provisioningsettings.get("tlsverify");
        if (tlsverify != null)
        {
        	if (tlsverify.equals("Enabled"))
        		config.tlsverify = true;
        	else
        		config.tlsverify = false;
        }
        
        String tmpusesubdomain = (String) provisioningsettings.get("usesubdomains");
        if (tmpusesubdomain.equals("Enabled"))
        	config.usesubdomains = true;
        else
        	config.usesubdomains = false;

        String tmpuselog = (String) provisioningsettings.get("uselog");
        if (tmpuselog.equals("Enabled"))
        	config.useLog = true;
        else
        	config.useLog = false;

        // Only "0" to "3" are accepted; any other string leaves preconfiguredType at its previous
        // value.
        String tmppreconfiguretype = (String) provisioningsettings.get("preconfiguredtype");
        if (tmppreconfiguretype.equals("0"))
        	config.preconfiguredType = 0;
        else
		if (tmppreconfiguretype.equals("1"))
        	config.preconfiguredType = 1;
        else
		if (tmppreconfiguretype.equals("2"))
        	config.preconfiguredType = 2;
        else
		if (tmppreconfiguretype.equals("3"))
        	config.preconfiguredType = 3;

        config.brandedConfig = (Integer) provisioningsettings.get("brandedconfig");
		
        // Cleared first so that repeated provisioning doesn't pile up links; up to five pairs
        // follow.
        config.helplinks.clear();
		String tmptitle1 = (String) miscsettings.get("title1");
		String tmphelp1 = (String) miscsettings.get("link1");
		
		// A pair is kept only when both title and link are non-empty, stored as a one-entry map
		// from title to link. If only title1 and title3 are filled, the list holds two maps.
		if (!tmptitle1.equals("")&&!tmphelp1.equals(""))
        {
			HashMap<String, String> ht1 = new HashMap<String, String>();
			ht1.put(tmptitle1, tmphelp1);
			config.helplinks.add(ht1);
        }
		
		String tmptitle2 = (String) miscsettings.get("title2");
		String tmphelp2 = (String) miscsettings.get("link2");
        if (!tmptitle2.equals("")&&!tmphelp2.equals(""))
        {
			HashMap<String, String> ht1 = new HashMap<String, String>();
			ht1.put(tmptitle2, tmphelp2);
			config.helplinks.add(ht1);
        }

		String tmptitle3 = (String) miscsettings.get("title3");
		String tmphelp3 = (String) miscsettings.get("link3");
        if (!tmptitle3.equals("")&&!tmphelp3.equals(""))
        {
			HashMap<String, String> ht1 = new HashMap<String, String>();
			ht1.put(tmptitle3, tmphelp3);
			config.helplinks.add(ht1);
        }

		String tmptitle4 = (String) miscsettings.get("title4");
		String tmphelp4 = (String) miscsettings.get("link4");
        if (!tmptitle4.equals("")&&!tmphelp4.equals(""))
        {
			HashMap<String, String> ht1 = new HashMap<String, String>();
			ht1.put(tmptitle4, tmphelp4);
			config.helplinks.add(ht1);
        }

		String tmptitle5 = (String) miscsettings.get("title5");
		String tmphelp5 = (String) miscsettings.get("link5");
        if (!tmptitle5.equals("")&&!tmphelp5.equals(""))
        {
			HashMap<String, String> ht1 = new HashMap<String, String>();
			ht1.put(tmptitle5, tmphelp5);
			config.helplinks.add(ht1);
        }


        // Reached only when every read above succeeded.
        config.initialised = true;
        
	}

	
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    }
    
    
    /**
     * UpdateGraphics sets the logo background colour on fl and the downloaded bitmap on img; both
     * are static, so every instance shares them.
     */
    static ImageView img;
    static FrameLayout fl;

    /**
     * Same value as WHITELABEL; UpdateGraphics compares the type against this one.
     */
    public static String kWhitelabel = "Whitelabel";

    
    
	/**
	 * Chooses a logo file for the screen density from the record's graphics object and downloads
	 * it in the background into img. Needs SetConfiguration to have run first, since it reads the
	 * logo colours from Config.
	 */
	void UpdateGraphics(final ParseObject object, String type)
    {
    	
		// Also stores the record in the Parse local datastore, in the background.
		object.pinInBackground();

	    // Density buckets map to logo keys. For example, 240 dpi (DENSITY_HIGH) gives LOGO_HDPI,
	    // and 480 and 640 dpi both give LOGO_XXHDPI. A density below DENSITY_LOW matches no branch
	    // and leaves loadType null.
	    int densityDpi = getResources().getDisplayMetrics().densityDpi;
	    String loadType = null;
		if (densityDpi == DisplayMetrics.DENSITY_LOW)
			loadType = SessionTalkActivity.LOGO_LDPI;
		else if ((densityDpi >DisplayMetrics.DENSITY_LOW)&&(densityDpi <= DisplayMetrics.DENSITY_MEDIUM))
			loadType = SessionTalkActivity.LOGO_MDPI;
		 else if ((densityDpi >DisplayMetrics.DENSITY_MEDIUM)&&(densityDpi <= DisplayMetrics.DENSITY_HIGH))
		        loadType = SessionTalkActivity.LOGO_HDPI;
		 else if ((densityDpi >DisplayMetrics.DENSITY_HIGH)&&(densityDpi <= DisplayMetrics.DENSITY_XHIGH))
			 loadType = SessionTalkActivity.LOGO_XHDPI;
		 else if ((densityDpi >DisplayMetrics.DENSITY_XHIGH)&&(densityDpi <= DisplayMetrics.DENSITY_XXHIGH))
			 loadType = SessionTalkActivity.LOGO_XXHDPI;
		 else if (densityDpi >DisplayMetrics.DENSITY_XXHIGH)
		        loadType = SessionTalkActivity.LOGO_XXHDPI;
		 

		 final SharedSettings sharedsettings = SharedSettings.Instance();

		final Config config = sharedsettings.GetConfig();

		fl.setBackgroundColor(config.LogoBackgroundColor());

	    UserPrefsSettings userprefs = sharedsettings.UserPrefs();	

	    ParseObject graphics = null;

	    if (type.equals(kWhitelabel))
	    {
	    	graphics = (ParseObject) object.get("whitelabelandroidgraphics");	  
		    // The licensed flag is read only from Whitelabel records and stored in user
		    // preferences.
		    userprefs.licensed =  object.getBoolean("licensed");
	    }
	    else
	    {
	    	graphics = (ParseObject) object.get("operatorandroidgraphics");	    

	    }

        // The graphics object holds one ParseFile per density key.
        ParseFile theFile = (ParseFile)graphics.get(loadType);

        theFile.getDataInBackground(new GetDataCallback() 
        {
            public void done(byte[] data, ParseException e) {
                if (e == null) 
                {
                	try {
                		// decodeByteArray returns null for data it can't decode; any exception
                		// while setting the image is ignored, so the logo just isn't shown.
                		Bitmap bMap = BitmapFactory.decodeByteArray(data, 0, data.length);                	
                		img.setImageBitmap(bMap);                	
                	}
                	catch (Exception f)
                	{}
                	
                } 
                else
                {
                    Log.v("Preconfigured", "There was a problem downloading the data.");
                }
            }
        });        	

    }
	
    /**
     * super isn't called, so back does nothing here; the screen closes only through the finish
     * calls in onStart and SetupConfig.
     */
    @Override
    public void onBackPressed() 
    {
    	// back is ignored on the provisioning screen
    }
    
    
}
