/*
 * Shows the SIP accounts held in SharedSettings as a list and lets the user pick the dialling
 * account, open an account's details, or delete it. The screen binds to BackgroundEngine on every
 * resume and unbinds on every pause. The list and its click listener are only built in
 * onServiceConnected, once mService is set, because the handlers call the engine directly. The
 * launch extras read in onCreate decide two things: whether a tap selects the dialling account or
 * opens the account, and which transitions play. On pause, the Contacts, History or Favorites
 * screen that launched this one has its static mRetrieve flag set.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TopLevelAccounts extends AppBaseActivity implements TopLevelAccountsInterface
{
	/**
	 * Log tag shared by every message from this screen and its connection callbacks.
	 */
	private static final String ACCOUNTS_TAG = "Top Level Accounts";
	/**
	 * Assigned in onCreate and InitAccounts; the click handlers invalidate through it.
	 */
	private ListView modeList;
	
	/**
	 * Null until the first InitAccounts; each InitAccounts call replaces it, which is why
	 * AccountsRunnable checks for null.
	 */
	ArrayAdapter<String> mArrayAdapter;
	/**
	 * Set in onServiceConnected; the row click and context-menu handlers call it without a null
	 * check, so they rely on InitAccounts running only after connection.
	 */
	private BackgroundEngine mService;
	/**
	 * True from onServiceConnected until onPause or onServiceDisconnected; onPause checks it so
	 * each bind gets exactly one unbindService.
	 */
	boolean mBound = false;
	/**
	 * Set from the "drop" extra and never cleared, so every resume and pause of this instance
	 * plays the drop-down transitions.
	 */
	private boolean mDropDown = false;
	/**
	 * The three launch flags below are cleared in onPause once the launching screen's retrieve
	 * flag is set, so later resumes no longer use their transitions.
	 */
	private boolean mContactLaunch = false;
	private boolean mHistoryLaunch = false;
	private boolean mFavoritesLaunch = false;
	
	/**
	 * Posted to the UI thread because adapter change notifications must run there; it does nothing
	 * before the first InitAccounts.
	 */
	public class AccountsRunnable implements Runnable 
	{
        @Override
        public void run() 
        {
            if (mArrayAdapter != null)
            {
            	mArrayAdapter.notifyDataSetChanged();
            }
        }
    }
	
	/**
	 * Can be called from any thread; it only queues a refresh of the current adapter.
	 */
	public void UpdateAccountsPicker()
	{
		runOnUiThread(new AccountsRunnable());	
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toplevelaccountslist);
        getSupportActionBar().setTitle(R.string.top_level_accounts_title);
        setHasOptionsMenu(true);
        modeList = (ListView) findViewById(R.id.accountslist);
        // Transparent cache colour hint so the list background shows through while scrolling.
        modeList.setCacheColorHint(getResources().getColor(android.R.color.transparent, null));
        
		Intent intent = getIntent();
		// A missing extra reads as false, which gives the plain account-management mode.
		mDropDown = intent.getBooleanExtra("drop", false);
		mContactLaunch = intent.getBooleanExtra("contactlaunch", false);
		mHistoryLaunch = intent.getBooleanExtra("historyLaunch", false);
		mFavoritesLaunch = intent.getBooleanExtra("favoriteLaunch", false);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v(ACCOUNTS_TAG, " TopLevelAccounts onResume");
        
		// Bind to BackgroundEngine
		Intent intent = new Intent(this, BackgroundEngine.class);
		// The bind is asynchronous and goes through the application context, so onPause must
		// unbind through the same context; the list appears only when onServiceConnected fires.
		getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
		if (mDropDown)
		{
				// When several flags are set, drop-down wins over the contact, history and
				// favourites launches, and the same order is used in onPause.
				overridePendingTransition(R.anim.slidefromtophigh, R.anim.hold);
		}
		else if (mContactLaunch || mHistoryLaunch || mFavoritesLaunch)
		{
			overridePendingTransition(R.anim.slidefromtophigh, R.anim.slideoutbottom);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Log.v(ACCOUNTS_TAG, " TopLevelAccounts onPause");
		try
		{
		    if (mBound) 
		    {
		    	getApplicationContext().unbindService(mConnection);
		    	mBound = false;
		    	// mService stays referenced after unbinding, so profiles are still saved here, and
		    	// this screen stops being the accounts handler until it connects again on resume.
		    	mService.SaveProfiles();
		    	mService.SetAccountsHandler(null);
		    }
		    // Exit transitions use the same precedence as onResume; only the first matching launch
		    // flag gets its caller's mRetrieve set.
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
		catch (Exception e)
		{
			Log.v(ACCOUNTS_TAG, "Exception thrown unbinding service");   
		}
	}
	
	/**
	 * Row positions equal indices into SipAccounts, and the click and context handlers rely on
	 * that when they call get(position). With the BASIC branded config a row shows the account
	 * name; otherwise it shows the username.
	 */
	public void InitAccounts()
	{
		ListView profileList = (ListView) findViewById(R.id.accountslist);
		ArrayList<String> accountNames = new ArrayList<String>();
		SharedSettings settings = SharedSettings.Instance();
		for (Profile p: settings.SipAccounts())
		{
			Log.v(ACCOUNTS_TAG, "Added name to array" + p.AccountName);
			if (settings.GetConfig().BrandedConfig()==Config.BASIC)
			{
				accountNames.add(p.AccountName);
			}
			else
			{
			  accountNames.add(p.Username);
			}
		}
		mArrayAdapter = new RegIconAdapter(this, accountNames);
		modeList = profileList;
		profileList.setAdapter(mArrayAdapter);
		profileList.setSelector(android.R.color.transparent);
        profileList.setDivider(null);
		// Long-press on a row opens onCreateContextMenu.
		registerForContextMenu(profileList);
		profileList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
        	 @Override
        	 public void onItemClick(AdapterView<?> a, View v, int position, long id) 
        	 {
						SharedSettings settings = SharedSettings.Instance();   		 
         			    if (mDropDown || mContactLaunch || mHistoryLaunch || mFavoritesLaunch)
         			    {
         			        // Set this profile to default dialing
	            			Profile profile = settings.SipAccounts().get(position);
	            			profile.active = true;
	            			int profileId = profile.ProfileId;
	            			
	            			for (Profile p:settings.SipAccounts())
	            			{
	            				if (p.ProfileId != profileId)
	            				{
	            					p.active = false;
	            				}
	            			}
	            			Profile activeProfile = settings.SipAccounts().get(position);
	            			activeProfile.active = true;
		    		   		TextView text = (TextView) v.findViewById(R.id.sip_select_name);
		    		   		// The engine's default is changed first, then every non-null
		    		   		// registration handler is told the new ProfileId.
		    		   		mService.Control().SetDefaultProfile(activeProfile.ProfileId);
		    		   		if (mService.RegStateHandlers() != null)
		    		   		{
			    		   		for (RegInterface rh:mService.RegStateHandlers())
			    		   		{
			    		   			if (rh!=null)
			    		   			{
			    		   				rh.receivedAccountChanged(activeProfile.ProfileId);
			    		   			}
			    		   		}
		    		   		}
	            			
	            		}
             			else
             			{
             				// display selected profile            				
		            		Profile profileToView = settings.SipAccounts().get(position);
		            		Intent intent =  new Intent(TopLevelAccounts.this, SIPAccount.class);
		            		// Passes the Profile object itself as the extra, so Profile must be
		            		// Serializable or Parcelable for putExtra to accept it.
		            		intent.putExtra("profile", profileToView);
		        			startActivity(intent); 
             			}
	            		
	           		 // Redraws all visible rows so they reflect the changed active flags.
	           		 modeList.invalidateViews();
        	 	} 
	
		   });
		 
		   mArrayAdapter.notifyDataSetChanged();	
		  }
	
	  
	  @Override
	  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	  {
		  super.onCreateContextMenu(menu, v, menuInfo);
		  // Item ids 0 and 1 are the cases matched in onContextItemSelected.
		  menu.add(0, 0, 0, getResources().getString(R.string.use_for_dialling));
		  menu.add(0, 1, 0, getResources().getString(R.string.delete));
	  }
	    
	  @Override
	  public boolean onContextItemSelected(MenuItem item) 
	  {
		  // info.position is the long-pressed row, equal to its index in SipAccounts.
		  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		  switch (item.getItemId()) 
		  {
		  	// Repeats the picker-mode tap steps for the pressed row, whatever launch mode is set.
		  	case 0:  //Use for dialing
		  	{
		  		SharedSettings settings = SharedSettings.Instance();   		 
    			Profile profile = settings.SipAccounts().get(info.position);
    			profile.active = true;
    			int profileId = profile.ProfileId;
    			
    			for (Profile p:settings.SipAccounts())
    			{
    				if (p.ProfileId != profileId)
    				{
    					p.active = false;
    				}
    			}
    			Profile activeProfile = settings.SipAccounts().get(info.position);
    			activeProfile.active = true;
    	   		TextView text = (TextView) info.targetView.findViewById(R.id.sip_select_name);
    	   		mService.Control().SetDefaultProfile(activeProfile.ProfileId);
    	   		if (mService.RegStateHandlers() != null)
    	   		{
	    	   		for (RegInterface rh:mService.RegStateHandlers())
	    	   		{
	    	   			if (rh!=null)
	    	   			{
	    	   				rh.receivedAccountChanged(activeProfile.ProfileId);
	    	   			}
	    	   		}
	    	   		
    	   		}
    	   		modeList.invalidateViews();
	    		   return true;
		  	}
		      case 1:
		      {
		    	   Log.v(ACCOUNTS_TAG, " TopLevelAccounts Delete context menu selected");
		    	   // delete profile
		    	   SharedSettings settings = SharedSettings.Instance();
		    	   Profile profile = settings.SipAccounts().get(info.position);
		    	   // The engine unregisters the profile before it leaves the list, while its id is
		    	   // still known.
		    	   mService.Control().Unregister(profile.ProfileId);
		    	   settings.SipAccounts().remove(info.position);
		    	   mService.Control().RemoveProfileFromSMList(profile.ProfileId);
		    	   // This save runs before a new active account is chosen below; that flag is
		    	   // written by a later save, such as the one in onPause.
		    	   mService.SaveProfiles();
		    	   // When the deleted account was the active one, the first remaining account is made
		    	   // active (in the engine too); when no account remains, none is.
		    	   if (settings.SipAccounts().size() != 0 && profile.active)
		    	   {
			    	   // For example, deleting the active first account of [A, B] makes B active
			    	   // and the engine's default.
			    	   Profile p = settings.SipAccounts().get(0);
			    	   p.active = true;
			    	   mService.Control().SetDefaultProfile(p.ProfileId);
		    	   }
		    	   ListView profileList = (ListView) findViewById(R.id.accountslist);
		    	   // The adapter holds names copied when it was built, so it is rebuilt to drop
		    	   // the deleted row.
		    	   InitAccounts();
		    	   return true;
		      }
		
		    default:
		        return super.onContextItemSelected(item);
		  }
	  }
	  
	  
	  
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) 
	  {
	   MenuInflater inflater = getMenuInflater();
	   inflater.inflate(R.menu.top_accounts_menu, menu);
	   return true;
	  }
	  
	  @Override
	  public boolean onOptionsItemSelected(MenuItem item) 
	  {
	      // The dismiss item closes the screen; any other item goes to the base class.
	      if (item.getItemId() == R.id.dismiss_menu) 
	      {
	          finish();
	          return true;
	      }
	      return super.onOptionsItemSelected(item);
	  }
	
	@Override
	protected void onStart() 
	{
        super.onStart();
        Log.v(ACCOUNTS_TAG, " TopLevelAccounts start Activity");
    }

	@Override
	protected void onStop() 
	{
	    super.onStop();
	}
	
	private void setHasOptionsMenu(boolean hasMenu)
	{
	}

  	// Defines callbacks for service binding, passed to bindService()
  	private ServiceConnection mConnection = new ServiceConnection() {
  	    
	@Override
  	    public void onServiceConnected(ComponentName className,
  	            IBinder service) {
  	    	Log.v(ACCOUNTS_TAG, " TopLevelAccounts onServiceConnected");
  	        // We've bound to BackgroundEngine, cast the IBinder and get the BackgroundEngine instance
  	    	BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
  	    	// The cast only works for a local binder from a service in this process.
  	    	mService = binder.getService();
  	    	mBound = true;
  	    	ListView profileList = (ListView) findViewById(R.id.accountslist);
  	    	// Builds the list only now, since its handlers need mService.
  	    	InitAccounts();
  	    	
  	    	// Makes this screen the engine's accounts handler, a role onPause clears.
  	    	mService.SetAccountsHandler(TopLevelAccounts.this);
  	    		
  	    }
	
	@Override
  	    public void onServiceDisconnected(ComponentName arg0) 
  	    {	  	    	
  	    	Log.v(ACCOUNTS_TAG, " TopLevelAccounts onServiceDisconnected");
  	    	mService.SetAccountsHandler(null);
  	        mBound = false;
  	    }

  	};


}
