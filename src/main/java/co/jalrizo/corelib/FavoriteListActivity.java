/*
 * Shows a small picker of numbers for a favourite and dials the one the user taps. onResume binds
 * to BackgroundEngine, and when the connection arrives onServiceConnected reads the number, call
 * type and sipselector flag from the launching intent and builds the list through
 * InitContactsList. Row 0 is the active-account header and row 1 the number to dial. Row 2, added
 * only while calls are listed, is a transfer entry for the same number. Tapping a number sets
 * SharedSettings.transferring, finishes the activity and hands the number, with the static
 * mCalledParty, mLabel and mContactId, to MakeCall.DialNumber; onPause unbinds and saves profiles.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Lists the active accounts and the numbers that can be dialled for a
 * favourite; selecting a number dials it and finishes this activity
 ***/
public class FavoriteListActivity extends AppBaseActivity 
{
	private static final String FAVORITE_LIST_TAG = "Favorites List";
	/**
	 * Static, and passed unchanged to DialNumber together with mCalledParty and mLabel; it holds
	 * -1 until something assigns it.
	 */
	public static int mContactId = -1;
	public static String mCalledParty;
	public static String mLabel;
	private ListView modeList;
	ArrayAdapter<String> mArrayAdapter;
	private BackgroundEngine mService;
	boolean mBound = false;
	/**
	 * Copy of the intent's sipselector extra, set only in onServiceConnected; while it is false,
	 * onResume plays the slide-from-bottom entry animation.
	 */
	private boolean sipselect = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        setContentView(R.layout.contactslist);
	}
	
	// The Calling Activity has launched us as a favourite dial selection
	@Override
	protected void onResume()
	{
		super.onResume();
		Log.v(FAVORITE_LIST_TAG, "Favorites ListActivity onResume");
		Intent bindIntent = new Intent(this, BackgroundEngine.class);
		// mBound takes bindService's return value here, so onPause unbinds even if
		// onServiceConnected has not run yet; BIND_AUTO_CREATE creates the service if it is not
		// running.
		mBound = getApplicationContext().bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
		// sipselect is updated only when the connection arrives, which is after this check, so on
		// the first resume it is still false and the animation plays.
		if(!sipselect)
		{
			overridePendingTransition(R.anim.slidefrombottom, R.anim.hold);
		}
	}
	
	// caller will expect the activity to return to the caller at this point
	@Override
	protected void onPause()
	{
		super.onPause();
		Log.v(FAVORITE_LIST_TAG, " Favorites ListActivity onPause");
	 	try {
            // Unbinds whenever onResume bound, even before the connection arrived; mBound is cleared
            // at once so a second pause will not unbind again.
            if (mBound){getApplicationContext().unbindService(mConnection); mBound = false;
            // SaveProfiles runs only if a connection was made; a pause before onServiceConnected
            // unbinds but skips it.
            if (mService != null) mService.SaveProfiles();}
            overridePendingTransition(R.anim.hold, R.anim.slideoutbottom);
        }
        catch(Exception e)
        { Log.v(FAVORITE_LIST_TAG, "Exception thrown unbinding service");} 
    }  
    
    /** Defines callbacks for service binding, passed to bindService() */
    
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
        	Log.v(FAVORITE_LIST_TAG,"  onServiceConnected");
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            
            // The list is built only here, once the binder has supplied mService, because
            // InitContactsList asks the service for the calls in progress.
            Intent startIntent = getIntent();
            sipselect = startIntent.getBooleanExtra("sipselector", false);
            String calltype = startIntent.getStringExtra("calltype");
            String number = startIntent.getStringExtra("number");
            
            InitContactsList(number,calltype);
            
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	Log.v(FAVORITE_LIST_TAG, "  onServiceDisconnected");
            mBound = false;
            
        }
    };
    
	
    public void InitContactsList(String number, String calltype) 
    {
    	
    	modeList = (ListView)findViewById(R.id.contactlist);
    	ArrayList<String> namelist = new ArrayList<String>();
    	ArrayList<String> typelist = new ArrayList<String>();
    	// One entry for the account header row, however many accounts are active, so names and
    	// types keep the same index for the adapter.
    	String header = "";
    	// The loop overwrites header on every match, so with several active accounts the header
    	// shows the last one in the list; with none it stays empty.
    	for(Profile acc : SharedSettings.Instance().SipAccounts()){
    			if(acc.active==true){
    				header = acc.AccountName;
    			}
    	}    	
    	namelist.add(header);
    	typelist.add(header);
    			
    	// The number entry is position 1, which the click handler dials directly.
    	namelist.add(number);
    	typelist.add(calltype);

    	// offer a transfer entry when calls are in progress
    	if(mService.callLevelControl().CallDisplayList().size()>0){
    		// The transfer row repeats the same number, and only its type text and its position,
    		// 2, differ; the click handler tells the rows apart by position alone.
    		namelist.add(number);
        	typelist.add(getString(R.string.transfertype));
    	}
    	
        NumbersAdapter modeLayoutAdapter = new NumbersAdapter(namelist, typelist);
        modeList.setAdapter(modeLayoutAdapter);
        modeList.setSelector(android.R.color.transparent);
        modeList.setDivider(null);

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
        	@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id){
        		MakeCall call = new MakeCall();
        		SharedSettings sharedSettings = SharedSettings.Instance();
        		
            	// Position 0 is the account header: tapping it closes the list and opens
            	// TopLevelAccounts with drop false and favoriteLaunch true.
            	if(position == 0){
                	
            		FavoriteListActivity.this.finish();
            		
                	Intent dialNumber  = new Intent(FavoriteListActivity.this, TopLevelAccounts.class);
                	dialNumber.putExtra("drop", false);
                	dialNumber.putExtra("favoriteLaunch", true);                	
                	FavoriteListActivity.this.startActivity(dialNumber);
                	
                	}
            
                else if(position == 1){
                	
                	// transferring false marks a plain call. The number is read back from the
                	// tapped row's text, and an empty row finishes the activity without dialling.
                	sharedSettings.transferring = false;
                	FavoriteListActivity.this.finish();
                	
                	TextView remoteUser = (TextView)itemView.findViewById(R.id.phone_sip_number);
                	String remoteAddress = remoteUser.getText().toString();
                	   if(remoteUser.getText().length()!=0)
                	    call.DialNumber(mCalledParty, mLabel, mContactId, remoteAddress, mService, FavoriteListActivity.this);
                	}
                
                else{
                	// Every position above 1 is the transfer row, so transferring is set true
                	// before the same DialNumber call.
                	sharedSettings.transferring = true;
                	FavoriteListActivity.this.finish();
                	TextView remoteUser = (TextView)itemView.findViewById(R.id.phone_sip_number);
                	String remoteAddress = remoteUser.getText().toString();
                	if(remoteUser.getText().length()!=0)
                		call.DialNumber(mCalledParty, mLabel, mContactId, remoteAddress, mService, FavoriteListActivity.this);
                	}                   
        		}
        	});
}
    
    
    /**
     * The base adapter is given the numbers list, so its count equals numbers.size(). mTypes must
     * be the same length, which InitContactsList keeps by adding to both lists in pairs.
     */
    class NumbersAdapter extends ArrayAdapter<String>
	{
		private ArrayList<String> mTypes;
		private ArrayList<String> mNumbers;
		
		NumbersAdapter(ArrayList<String> numbers, ArrayList<String> types)
		{
			super(FavoriteListActivity.this, R.layout.diallist_row, numbers);
			mNumbers = numbers;
			mTypes = types;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
				 
			    View rowView;
			    LayoutInflater inflater = FavoriteListActivity.this.getLayoutInflater();
			    SharedSettings sharedSettings = SharedSettings.Instance();
			    
			    // Row 0 ignores the list contents and rebuilds the header from SharedSettings, so,
			    // like InitContactsList, it ends on the last active account.
			    if(position == 0){
			    	rowView = inflater.inflate(R.layout.diallist_title, parent, false); 
			    	TextView account_name = (TextView)rowView.findViewById(R.id.sip_profile_name);			    			    	
				    for(Profile acc : sharedSettings.SipAccounts()){
			    		if(acc.active==true){			    			
			    			account_name.setText(acc.AccountName);	
			    			AccountInfo info = sharedSettings.DisplayState().get(acc.ProfileId); 
			    			ImageView image = (ImageView)rowView.findViewById(R.id.selector_image);
			    		
			    			// Each registration state listed here sets menu_signal; a state not
			    			// listed leaves the image from the layout unchanged.
			    			if(info.state==RegistrationDisplayState.NETWORK_UNAVAILABLE){
			    				image.setImageResource(R.drawable.menu_signal);			    				
			    			}
			    			else if(info.state==RegistrationDisplayState.NOT_REGISTERED){
			    				image.setImageResource(R.drawable.menu_signal);			    				
			    				}
			    			else if(info.state==RegistrationDisplayState.REGISTERING){
			    				image.setImageResource(R.drawable.menu_signal);			    				
			    			}
			    			else if(info.state==RegistrationDisplayState.REGISTER_ERROR){
			    				image.setImageResource(R.drawable.menu_signal);
			    				}
			    			else if(info.state==RegistrationDisplayState.REGISTERED){
			    				image.setImageResource(R.drawable.menu_signal);
			    				}
			    			}
					}		    
				    account_name.setTextColor(Color.WHITE);
			    } else {
			     // Other rows show the type and number at the same index; for example, position 2
			     // shows the transfer label above the repeated number.
			     rowView = inflater.inflate(R.layout.diallist_row, parent, false);
			     
			    	TextView number_type = (TextView)rowView.findViewById(R.id.phone_type);
			    	TextView number_sip = (TextView)rowView.findViewById(R.id.phone_sip_number);
			    	String nuber = mNumbers.get(position);
			    	String type = mTypes.get(position);
			    	Log.v(FAVORITE_LIST_TAG, " type" + type + "number" + nuber);
			    	number_type.setText(type);
			    	number_sip.setText(nuber);
			      }
			 
			    return rowView;
			}	
	}
        
    
	@Override
	protected void onStart()
	{
		super.onStart();
		Log.v(FAVORITE_LIST_TAG, " FAVORITE_LIST_TAG start Activity");
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();	
	}
}
