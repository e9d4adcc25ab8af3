/*
 * Shows the stored SIP account profiles as a list and lets the user add accounts, open one for
 * editing, choose the account used for dialling, or delete one. Account data lives in the
 * SharedSettings singleton. Live control goes through the BackgroundEngine service: it is bound on
 * every resume and unbound on pause. Once connected, this activity registers as its
 * registration-state handler and fills the list. Engine callbacks post list redraws to the UI
 * thread, and the adapter re-reads each row's state from SharedSettings. Flags from the launching
 * intent choose the slide animations and tell the launching screen to reload when this one pauses.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SipAccountsList extends AppBaseActivity implements RegInterface
{
	private static final String ACCOUNTS_TAG = "SipAccountsList";
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";

    /**
     * Rebuilt by InitAccounts on connection and after each deletion; its strings line up by index
     * with SharedSettings.SipAccounts(), which the click and context handlers rely on.
     */
    ArrayAdapter<String> mArrayAdapter;
    private ListView modeList;
    /**
     * True from onServiceConnected until onPause unbinds or the service disconnects; onPause only
     * unbinds and saves when it is set.
     */
    boolean mBound = false;
    /**
     * Set when the service connects; the context-menu actions call it directly, so they expect the
     * service to be connected.
     */
    private BackgroundEngine mService;

    /**
     * Launch flags are read from the starting intent in onCreate. They pick the enter and exit
     * animations, and the last three also make onPause set the launching screen's mRetrieve flag.
     */
    private boolean mDropDown = false;
    private boolean mContactLaunch = false;
    private boolean mHistoryLaunch = false;
    private boolean mFavoritesLaunch = false;

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts onServiceConnected");

            // We've bound to LocalService, cast the IBinder and get LocalService instance
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            // Registering as handler routes receivedAccountChanged and SyncUpdateRegState here
            // until onPause or a disconnect removes it.
            mService.SetRegStateHandler(SipAccountsList.this);
            mBound = true;

            // Populate the list now that the service is available
            ListView list = (ListView)findViewById(R.id.sipaccountslist);
            // The list is filled here rather than in onCreate, so it stays empty until the service
            // binding completes.
            InitAccounts();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts onServiceDisconnected");
            mService.RemoveRegStateHandler(SipAccountsList.this);
            mBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.siplist);
        LinearLayout ll = (LinearLayout) findViewById(R.id.sipaccounts_back);

        Config c = SharedSettings.Instance().GetConfig();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setTitleTextColor(c.ThemeColor());
        toolbar.getOverflowIcon().setColorFilter(c.ThemeColor(), PorterDuff.Mode.SRC_IN);

        Drawable upArrow =   getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(c.ThemeColor(), PorterDuff.Mode.SRC_IN);

        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setTitle(R.string.sipaccounts);

        modeList = (ListView)findViewById(R.id.sipaccountslist);
        TextView empty = (TextView) findViewById(android.R.id.empty);
        modeList.setEmptyView(empty);

        ColorDrawable sage = new ColorDrawable(this.getResources().getColor(R.color.liteblue));
        modeList.setDividerHeight(1);

        Intent sender = getIntent();
        mDropDown = sender.getBooleanExtra("drop", false);
        mContactLaunch = sender.getBooleanExtra("contactlaunch", false);
        mHistoryLaunch = sender.getBooleanExtra("historyLaunch", false);
        mFavoritesLaunch = sender.getBooleanExtra("favoriteLaunch", false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts onResume");

        Intent intent = new Intent(this, BackgroundEngine.class);
        // Binds on every resume, matched by the unbind in onPause, and uses the application
        // context so the same context does the unbinding.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);

		// A drop-down launch slides in from the top over a held screen; a launch from contacts,
		// history or favourites also slides the previous screen out downward.
		if (mDropDown)
		{
			overridePendingTransition(R.anim.slidefromtophigh, R.anim.hold);
		}
		else if (mContactLaunch || mHistoryLaunch || mFavoritesLaunch)
		{
			overridePendingTransition(R.anim.slidefromtophigh, R.anim.slideoutbottom);
		}

        SharedSettings s = SharedSettings.Instance();
        Config c = s.GetConfig();
        String opt = getString(R.string.sessioncloud_type);
        boolean staticProv = false;
        // Whitelabel and brand builds read the provisioning flag from a build resource; other
        // builds read it from the stored config.
        if (opt.equals(OperatorActivity.WHITELABEL) ||
            opt.equals(OperatorActivity.BRAND))
        {
        	staticProv = getResources().getBoolean(R.bool.external_provisioning);
        }
        else
        {
        	staticProv = c.externalProvisioning;
        }
        // With external provisioning the user cannot add accounts. Once the list is empty, the
        // stored config is replaced by a fresh Config, the initialised flag is cleared and the
        // operator screen opens.
        if (staticProv && s.SipAccounts().size() == 0)
        {
            // User has deleted all accounts, return to operator info screen
            SessionTalkActivity.initialised = false;
            Config config = new Config();
            s.SetConfig(config);
            Intent infoscreen = new Intent(this, OperatorActivity.class);
            startActivity(infoscreen);
        }
    }
    
    @Override
    protected void onPause() 
    {
        super.onPause();

        android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts onPause");

        try
        {
        	// Unbind from the service
        	if (mBound)
        	{
        		// The binding is released first, but mService is still held, so the save and
        		// handler removal below still reach the engine object.
        		getApplicationContext().unbindService(mConnection);
        		mBound = false;

        		// Persist the profiles
        		mService.SaveProfiles();
        		
        		// Remove self from the regstatehandler list
        		mService.RemoveRegStateHandler(this);
        	}

        	// Only one branch runs, in this order of precedence. Each launch flag is cleared on
        	// its first pause, so the target screen's mRetrieve flag is set once per launch.
        	if (mDropDown)
        	{
        		overridePendingTransition(R.anim.hold, R.anim.slideouttophigh);
        	}
        	else if (mContactLaunch)
        	{
        		overridePendingTransition(R.anim.slidefrombottom, R.anim.slideouttophigh);
        		ContactsActivity.mRetrieve = true;
        		mContactLaunch = false;
        	}
        	else if (mHistoryLaunch)
        	{
        		overridePendingTransition(R.anim.slidefrombottom, R.anim.slideouttophigh);
        		History.mRetrieve = true;
        		mHistoryLaunch = false;
        	}
        	else if (mFavoritesLaunch)
        	{
        		overridePendingTransition(R.anim.slidefrombottom, R.anim.slideouttophigh);
        		Favorites.mRetrieve = true;
        		mFavoritesLaunch = false;
        	}
        }
        catch(Exception e)
        {
        	// Any failure is logged and swallowed, so the pause still completes.
        	android.util.Log.v(ACCOUNTS_TAG, "Exception thrown unbinding service");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	Config c = SharedSettings.Instance().GetConfig();
        Drawable newAcc =  getResources().getDrawable(R.drawable.new_account);
        newAcc.setColorFilter(c.ThemeColor(), PorterDuff.Mode.SRC_IN);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.siplist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
   	    try
   	    {
   	        SharedSettings s = SharedSettings.Instance();
   	        Config c = s.GetConfig();

   	    	// Determine if this is a brand build
   	    	if(c.sessioncloud)
   	    	{
   	    		int colour;
   	    		try
   	    		{
   	    			// An empty theme colour, or one Color.parseColor cannot read (it throws
   	    			// IllegalArgumentException), falls back to the brandtext colour resource.
   	    			colour = (c.themecolor == "") ? getResources().getColor(R.color.brandtext) : Color.parseColor(c.themecolor);

   	    		}
   	    		catch (Exception e)
   	    		{
   	    			colour = getResources().getColor(R.color.brandtext);
   	    		}
   	    		MenuItem item = menu.findItem(R.id.add_account_menu);
   	    		String opt = getString(R.string.sessioncloud_type);
   	    		boolean staticProv = false;
   	    		if (opt.equals(OperatorActivity.WHITELABEL) ||
   	    				opt.equals(OperatorActivity.BRAND)) 
   	    		{
   	    			staticProv = getResources().getBoolean(R.bool.external_provisioning);
   	    		}
   	    		else
   	    		{
   	    			staticProv = s.GetConfig().externalProvisioning;
   	    		}
   	    		if (staticProv)
   	    		{
   	    			// Do not allow user to create a new account
   	    			item.setVisible(false);
   	    		}
   	    		else
   	    		{
   	    			Drawable newAcc = item.getIcon();
   	    			// mutate() gives this icon its own drawable state, so the colour filter does
   	    			// not tint other users of the same drawable resource.
   	    			newAcc.mutate().setColorFilter(colour, PorterDuff.Mode.SRC_IN);
   	    			item.setIcon(newAcc);
   	    		}
   	    	}
   	    }
   	    catch(Exception e)
   	    {
   	    }
		return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        SharedSettings s = SharedSettings.Instance();
    	Config c = s.GetConfig();
        // Handle item selection
        int itemId = item.getItemId();
        // The path depends on the config: non-sessioncloud builds open NewSipAccounts, and
        // sessioncloud builds open PreconfiguredActivity with a prepared profile and request code
        // 2.
        if (itemId == R.id.add_account_menu)
        {
            	if(!c.sessioncloud)
            	{
            		// A free version allows a single account: once one is stored, a toast is shown
            		// instead of opening the new-account screen.
            		if (SharedSettings.Instance().freeVersion())
            		{
            			if (s.SipAccounts().size() != 0)
            			{
            				Toast toast = Toast.makeText(this, getString(R.string.account_created), Toast.LENGTH_SHORT);
            				toast.setGravity(Gravity.CENTER, 0, 0);
            				toast.show();
            			}
            			else
            			{
            				Intent intent = new Intent(this, NewSipAccounts.class);
            				startActivity(intent);
            			}
            		}
					else
					{
            		    // Call main addsipaccount activity
         			   Intent intent = new Intent(this, NewSipAccounts.class);
         			   startActivity(intent);
					}
            	}
            	else
            	{
            		Config c1 = s.GetConfig();
            		if(c1.sessioncloud)
            		{
            			// Lite or full version?
            			if (c1.BrandedConfig() == Config.BASIC)
            			{
            				if (s.SipAccounts().size() != 0)
            				{
            					Toast toast = Toast.makeText(this, getString(R.string.account_created), Toast.LENGTH_SHORT);
            					toast.setGravity(Gravity.CENTER, 0, 0);
            					toast.show();
            				}
            				else
            				{
            					// Lite
            					Intent launchpre = new Intent(this, PreconfiguredActivity.class);
            					PreconfiguredActivity.tmpProfile = new Profile(c1.brandProfile);
            					startActivityForResult(launchpre, 2);
            				}
            			}
            			else
            			{
            				// Full
            				Intent launchpre = new Intent(this, PreconfiguredActivity.class);
            				// A full branded config marks the copy of the brand profile as enabled
            				// before the preconfigured screen opens, and it does not limit the
            				// number of accounts.
            				Profile tmpProfile = new Profile(c1.brandProfile);
            				tmpProfile.AccountEnabled = true;
            				PreconfiguredActivity.tmpProfile = tmpProfile;
            				startActivityForResult(launchpre, 2);
            			}
            		}
            		else
            		{
            			// Pre-configured brand account
            			Intent launchpre = new Intent(this, PreconfiguredActivity.class);
            			// Builds the profile from brand string resources instead of from the
            			// stored brand profile.
            			Profile tmpProfile = new Profile();
            			tmpProfile.completeCodecs();
            			tmpProfile.AccountName = getString(R.string.brand_account_name);
            			tmpProfile.Domain = getString(R.string.brand_domain);
            			tmpProfile.Password = getString(R.string.brand_password);
            			tmpProfile.GlobalIP = false;
            			tmpProfile.GlobalIP3g = false;
            			// If a brand string is missing, or brand_regexpiry is not an integer (e.g.
            			// "abc" makes Integer.parseInt throw), the catch clears the STUN settings
            			// even when brand_usestun was "Yes". The profile is still handed on.
            			try
            			{
            				tmpProfile.StunServer = getString(R.string.brand_stun);
            				if(getString(R.string.brand_usestun).equals("Yes"))
            				{
            					tmpProfile.StunEnabled = true;
            					tmpProfile.Stun3GEnabled = true;
            				}
            				tmpProfile.RegExpiry = Integer.parseInt(getString(R.string.brand_regexpiry));
            			}
            			catch(Exception  e)
            			{
            				// assume no stun is required
            				tmpProfile.StunServer = "";
            				tmpProfile.StunEnabled = false;
            				tmpProfile.Stun3GEnabled = false;
            			}
            			PreconfiguredActivity.tmpProfile = tmpProfile;
            			startActivityForResult(launchpre, 2);
            		}
            	}
                return true;
        }
        if (itemId == android.R.id.home)
        {
                // Returns to the parent activity declared for this screen in the manifest.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void InitAccounts()
    {
    	// Setup the listview
    	ListView list = (ListView)findViewById(R.id.sipaccountslist);
    	// Built in the same order as SipAccounts(), so row n shows profile n.
    	final ArrayList<String> strings = new ArrayList<String>();
        // Iterate through the names
        SharedSettings s = SharedSettings.Instance();
        // Create array of account names to display
        ArrayList<Profile> accounts = s.SipAccounts();
        for (Profile profile: accounts)
        {
        	android.util.Log.v(ACCOUNTS_TAG, "Added name to array" + profile.AccountName);
        	// need to display different field based on branded vers
        	Config c = s.GetConfig();
        	// Rows in BASIC branded configs show the account name; all other configs show the SIP
        	// username.
        	if (c.BrandedConfig() == Config.BASIC)
        	{
                strings.add(profile.AccountName);
        	}
        	else
        	{
        		strings.add(profile.Username);
        	}
        }
    	// Create the array adapter
    	mArrayAdapter = new SipDetailAdapter(this, strings);
    	modeList = list;
    	// Add the array adapter to the modeList
    	list.setAdapter(mArrayAdapter);
    	// A long press on a row opens the menu built in onCreateContextMenu.
    	registerForContextMenu(list);
    	// Open the account settings when an item is tapped
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		public void onItemClick(AdapterView<?> parent, View view,
    				int position, long id) 
    		{
    			// Fetches the profile by the clicked position, which relies on the list order
    			// matching SipAccounts(). The profile object itself goes to SIPAccount through
    			// static fields and is marked as an existing account.
    			Profile profile = SharedSettings.Instance().SipAccounts().get(position);
    			Intent intent = new Intent(SipAccountsList.this, SIPAccount.class);
    			SIPAccount.tmpProfile = profile;
    			SIPAccount.mNewaccount = false;
    			SipAccountsList.this.startActivity(intent);
    			modeList.invalidateViews();
    		}
    	});
    	
    	mArrayAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item ids 0 and 1 are the two cases handled in onContextItemSelected.
        menu.add(0, 0, 0, getResources().getString(R.string.use_for_dialling)); 
        menu.add(0, 1, 0, getResources().getString(R.string.delete));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	// info.position is the long-pressed row and indexes SipAccounts() directly.
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	SharedSettings s;
    	
    	switch (item.getItemId())
    	{
    	case 0: // Use for dialing selected
    	{
    		s = SharedSettings.Instance();
    		Profile profile = s.SipAccounts().get(info.position);
    		profile.active = true;
    		int pId = profile.ProfileId;
    		// Profiles are matched by ProfileId, so only profiles sharing the selected id stay
    		// active, and the tick moves to the chosen row.
    		for(Profile prof: s.SipAccounts())
    		{
    			// Make them all inactive apart from this one
    			if (prof.ProfileId != pId)
    			{
    				prof.active = false;
    			}
    		}
    		Profile activeProfile = s.SipAccounts().get(info.position);
    		activeProfile.active = true;
    		// Let the BackgroundEngine know that the account details were changed
    		Intent intent = new Intent(DIAL_ACCOUNT_CHANGED);
    		intent.putExtra("profile", activeProfile.ProfileId);
    		mService.Control().SetDefaultProfile(activeProfile.ProfileId);
    		getApplicationContext().sendBroadcast(intent);
    		modeList.invalidateViews();
    		return true;
    	}
    	
    	case 1:
    	{
    		android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts Delete context menu selected");
    		
    		s = SharedSettings.Instance();
    		
    		Profile profileToDel = s.SipAccounts().get(info.position);

    		// If push enabled, send a deregister message of the profile
    		if(profileToDel.EnableTunnel)
		   {
			   mService.Control().DeletePushProfile(profileToDel.ProfileId);
			   // Send a broadcast to the tunnel service to indicate deregistration
			   Events.TunnelRegReset regreset = new Events.TunnelRegReset(profileToDel.ProfileId);
			   mService.SendTunnelEvent(regreset);
		   }
   		   // Remove the profile from the SIP stack's list of profiles
   		   mService.Control().RemoveSIPProfile(profileToDel.ProfileId);

   		   // lock out the state change objects for this profile
   		   s.DisplayState().remove(Integer.valueOf(profileToDel.ProfileId));
   		   // Remove the profile from the list
    		s.SipAccounts().remove(info.position);
    		// The id comes from profileToDel, captured before the list entry was removed, so it
    		// still names the deleted account.
    		mService.Control().RemoveProfileFromSMList(profileToDel.ProfileId);
    		// save profiles and also profile names
    		mService.SaveProfiles();
    		// When the deleted account was the active one, the first remaining account becomes
    		// active (in the engine too); any other keeps its own default.
    		if(s.SipAccounts().size() != 0)
    		{
    			// Example: with A (active), B and C, deleting A leaves B and C and makes B active
    			// and the engine default; deleting B instead leaves A active.
    			Profile nprof = s.SipAccounts().get(0);
    			if(profileToDel.active)
    			{
    				nprof.active = true;
    				mService.Control().SetDefaultProfile(nprof.ProfileId);
    			}
    		}
    		else 
    		{
    			// Check whether or not we are a full version
    			String opt = getString(R.string.sessioncloud_type);
    			boolean staticProv = false;
    			// Same provisioning rule as onResume; here the resources come from the application
    			// context.
    			if (opt.equals(OperatorActivity.WHITELABEL) ||
    			    opt.equals(OperatorActivity.BRAND))
    			{
    				staticProv = SessionTalkApp.getContext().getResources().getBoolean(R.bool.external_provisioning);
    			}
    			else
    			{
    				staticProv = s.GetConfig().externalProvisioning;
    			}
    			// With external provisioning, deleting the last account resets the config and
    			// sends the user to the operator screen, as onResume does.
    			if(staticProv)
    			{
    				SessionTalkActivity.initialised = false;
    				Config config = new Config();
    				s.SetConfig(config);
    				startActivity(new Intent(this, OperatorActivity.class));
    			}
    		}    		
    		ListView list = (ListView)findViewById(R.id.sipaccountslist);
    		// Rebuilding from the shortened list lines rows and positions up again.
    		InitAccounts();
    		// Need to update the status bar if this is the currently active profile
    		mService.UpdateNotification();
    		return true;
    	}
    	default:
    		break;		
    	}
    	
    	return super.onContextItemSelected(item);
    }

    @Override
	protected void onStart() 
    {
		super.onStart();
        android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts start Activity");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

     // Registration interface message
	/**
	 * Action to be taken when the active account
	 * is changed
	 * @param newProfile id of the changed profile
	 */
	@Override
	public void receivedAccountChanged(int newProfile) 
	{
		Log.v("", " Dialler receivedAccountChanged");
		try
		{
			// Only a change to the currently active profile triggers a redraw; an exception, such
			// as having no active profile, is ignored.
			int activeID = SharedSettings.Instance().ActiveProfile().ProfileId;

			if (activeID == newProfile)
			{
				// Views may only be touched on the UI thread, so the redraw is posted there
				// instead of running on the caller's thread.
				runOnUiThread(new InvalidateRunnable());
			}
		}catch(Exception e){}
	}

	// Refresh the list when a registration state changes
	@Override
	public void SyncUpdateRegState(RegistrationDisplayState state, int profileId)
	{
		try
		{
			// Every registration change redraws the whole list, whatever the profileId, because
			// the adapter reads each row's state live from SharedSettings.
			runOnUiThread(new InvalidateRunnable());
		}
		catch(Exception e){Log.v("", "Exception SyncUpdateRegState");}
    }

	// Refresh the list when a registration state changes
	@Override
	public void SyncUpdateRegState(RegistrationDisplayState state, int profileId, int reason)
	{
		try
		{
			// The reason code does not affect the display; the list is redrawn as in the
			// two-argument form.
			runOnUiThread(new InvalidateRunnable());
		}
		catch(Exception e){Log.v("", "Exception SyncUpdateRegState");}
    }

    // Inner classes
	public class InvalidateRunnable implements Runnable
	{
		/**
		 * invalidateViews makes the ListView redraw its visible rows, so getView runs again and
		 * shows the current status and active tick.
		 */
		public void run()
		{
			modeList.invalidateViews();
		}
	}    
}
