/*
 * Shows the list of paid features, runs in-app purchases through the billing library and turns
 * owned items into feature flags in the shared user preferences. onCreate builds the billing
 * client and, once setup reports OK, asks for the purchase history. onResume binds
 * BackgroundEngine, and only its connection callback builds the list through InitAccounts. A tap
 * on row 0 or 1 starts a purchase flow whose result reaches PurchaseUpdateListener, while history
 * answers reach PurchaseHistory. Both listeners map a purchase's SKU to lowbitrate or proversion,
 * ask the bound service to save the preferences and refresh the list.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Premium extends AppBaseActivity
{
    private static final String PREMIUM_TAG = "Premium Features";
	private String[] features;
	boolean mBound = false;
	private BackgroundEngine mService;
    private static ListView modeList;
    ArrayAdapter<String> mArrayAdapter;
    /**
     * Both SKU strings are read from resources in onCreate. SKU_PROVERSION stays null unless the
     * app is the free version, and then no purchase ever matches it.
     */
    public String SKU_G729 = null;
    public String SKU_PROVERSION = null;
	/**
	 * Set as the billing client's listener in onCreate, so it receives the outcome of every
	 * launchBillingFlow call.
	 */
	private PurchaseUpdateListener mPurchaseListener = new PurchaseUpdateListener();
	/**
	 * Used both at setup and from the menu item, so a restore runs the same path as startup.
	 */
	private PurchaseHistoryResponseListener mPurchaseHistoryListener = new PurchaseHistory();
	 private BillingClient mBillingClient;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
        setContentView(R.layout.featureslist);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
      	getSupportActionBar().setTitle(R.string.premium_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setHasOptionsMenu(false);
		// The SKU ids are read before the client or the list needs them. In the paid version
		// SKU_PROVERSION is left null and kept out of the details query.
		SKU_G729 = getString(R.string.sku_g729);
		if(SharedSettings.Instance().freeVersion())
			SKU_PROVERSION = getString(R.string.sku_proversion);
		modeList = (ListView) findViewById(R.id.premiumlist);
        getIntent();
        // The client is built and connected here, but it can serve calls only after
        // onBillingSetupFinished reports OK. That is why the history query starts from that
        // callback.
        mBillingClient = BillingClient.newBuilder(this).setListener(mPurchaseListener).build();

        mBillingClient.startConnection(new BillingClientStateListener() {
	        @Override
	        public void onBillingServiceDisconnected() {
	        }

	        @Override
	        public void onBillingSetupFinished(int resultCode) {
	            // Any other setup result leaves the history unqueried until the user picks the
	            // menu item.
	            if (resultCode == BillingClient.BillingResponse.OK) {
	            	mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,mPurchaseHistoryListener);
	            }
	        }
	    });

	        // Asks for details of one or two in-app SKUs: the first always, the second only in the
	        // free version.
	        List<String> skuList = new ArrayList<String> ();
	        skuList.add(SKU_G729);
	        if(SharedSettings.Instance().freeVersion()) skuList.add(SKU_PROVERSION);

	        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
	        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
	        mBillingClient.querySkuDetailsAsync(params.build(),
	            new SkuDetailsResponseListener() {
	                @Override
	                public void onSkuDetailsResponse(int responseCode, List skuDetailsList) {
	                }
	        });
	}

    @Override
    protected void onResume() {
        super.onResume();
        android.util.Log.v(PREMIUM_TAG," Premium onResume");
        // Binds on every resume through the application context, paired with the unbind in
        // onPause. The list is built only when onServiceConnected fires.
        Intent intent = new Intent(this, BackgroundEngine.class);
        getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    @Override
    protected void onPause() {
        super.onPause();
        android.util.Log.v(PREMIUM_TAG," Premium onPause");
        try{
	        // mBound is true only between onServiceConnected and an unbind. It guards the call
	        // because unbinding a connection that isn't bound throws IllegalArgumentException.
	        if(mBound)
	        {
	            getApplicationContext().unbindService(mConnection);
	            mBound = false;
	        }
        }catch(Exception e)
        {
            android.util.Log.v(PREMIUM_TAG, "Exception thrown unbinding service");
        }
    }
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.premium_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int menu_item = item.getItemId();

        // Re-runs the purchase history query, so owned items are applied again through
        // PurchaseHistory just as at startup.
        if(menu_item == R.id.premium_menu)
        {
        	try{
        		mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, mPurchaseHistoryListener);
        	}catch(Exception e)
        	{
        		android.util.Log.v(PREMIUM_TAG, "queryInventoryAsync exception");
        	}
            return true;
        }
        else if (menu_item == android.R.id.home)
        {
            // Up navigation goes to the parent activity declared for this one in the manifest.
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

   /**
    * Rebuilds the adapter from the premiumarray resource each time the service connects. Row
    * positions double as purchase choices, so the array's first two entries must stay in the order
    * SKU_G729, SKU_PROVERSION.
    */
   public void InitAccounts()
    {
    	final ListView lv = (ListView) findViewById(R.id.premiumlist);
        
        features = getResources().getStringArray(R.array.premiumarray);
        ArrayList<String> values = new ArrayList<String>(Arrays.asList(features));
        mArrayAdapter = new PremiumAdapter(this, values);
        modeList = lv;
        // Assign adapter to ListView
        lv.setAdapter(mArrayAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        		@Override
        		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                	SharedSettings.Instance();

                	// Rows past index 1 start no purchase.
                	if(position == 0)
                	{
                		try{
                			BillingFlowParams flowParam = BillingFlowParams
	                	            .newBuilder()
	                	            .setSku(SKU_G729)
	                	            .setType(BillingClient.SkuType.INAPP)
	                	            .build();
                			// This only opens the flow. The result arrives later in
                			// PurchaseUpdateListener.onPurchasesUpdated, and an exception while
                			// launching is only logged.
                			mBillingClient.launchBillingFlow(Premium.this, flowParam);
                		}catch(Exception e)
                		{
                    		android.util.Log.v(PREMIUM_TAG, "launchPurchaseFlow exception");
                		}
                	}
                	else if(position == 1)
                	{
                		try{
                			BillingFlowParams flowParam = BillingFlowParams
	                	            .newBuilder()
	                	            .setSku(SKU_PROVERSION)
	                	            .setType(BillingClient.SkuType.INAPP)
	                	            .build();
                			mBillingClient.launchBillingFlow(Premium.this, flowParam);
                		}catch(Exception e)
                		{
                    		android.util.Log.v(PREMIUM_TAG, "launchPurchaseFlow exception");
                		}
                	}
                }
        	});
        mArrayAdapter.notifyDataSetChanged();
    }
	
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            android.util.Log.v(PREMIUM_TAG," TopLevelAccounts onServiceConnected");
            // The cast holds only for BackgroundEngine's in-process LocalBinder. The purchase
            // handlers use mService to save preferences.
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            ListView lv = (ListView) findViewById(R.id.premiumlist);
            // The list is built only here, so until the service connects the screen has no rows
            // and mArrayAdapter stays null.
            InitAccounts();
       }        

        @Override
        public void onServiceDisconnected(ComponentName arg) {
            android.util.Log.v(PREMIUM_TAG," TopLevelAccounts onServiceDisconnected");
            mBound = false;
        }
    };
    
	  @Override
	  protected void onActivityResult( int requestCode, int resultCode, Intent data )
	  {
	      // Only logs and passes the result to the superclass. Purchase results reach this screen
	      // through the billing listener instead.
	      android.util.Log.d(PREMIUM_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
	    {
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	  }
	  boolean verifyDeveloperPayload(com.android.billingclient.api.Purchase p)
	  {
	        p.getDeveloperPayload();
	        return true;
	  }
	  @Override
	    protected void onStart()
	    {
	        super.onStart();
	        android.util.Log.v(PREMIUM_TAG," TopLevelAccounts start Activity");
	    }

	    @Override
	    protected void onStop()
	    {
	        super.onStop();
	    }

	    private void setHasOptionsMenu(boolean hasMenu)
	    {
	    }
	    
		
		/**
		* Receives the results of purchase flows.
	    */
		public class PurchaseUpdateListener implements PurchasesUpdatedListener {

		    @Override
		    public void onPurchasesUpdated(int responseCode, @Nullable List<com.android.billingclient.api.Purchase> purchases) {

		       // OK with a list applies each purchase, and OK with a null list does nothing.
		       if (responseCode == BillingClient.BillingResponse.OK) {
		    	   if (purchases != null) {
			        for (com.android.billingclient.api.Purchase purchase : purchases) {
			        	HandlePurchase(purchase);
			        }
		    	   }
			    } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
			        Log.i("", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
			        if (purchases != null) {
				        for (com.android.billingclient.api.Purchase purchase : purchases) {
				        	HandleAlreadyPurchased(purchase);
				        }
			        } else {
			            Context context = Premium.this;
			            CharSequence text = context.getString(R.string.alreadypurchased);
			            int duration = Toast.LENGTH_LONG;

			            Toast toast = Toast.makeText(context, text, duration);
			            toast.setGravity(Gravity.CENTER, 0, 0);
			            toast.show();
			        }
			    } else if(responseCode == BillingClient.BillingResponse.ERROR)
				{
				      android.util.Log.d(PREMIUM_TAG, "In app purchase failed");
			            Context context = Premium.this;
			            CharSequence text = context.getString(R.string.purchasefailure);
			            int duration = Toast.LENGTH_LONG;

			            Toast toast = Toast.makeText(context, text, duration);
			            toast.setGravity(Gravity.CENTER, 0, 0);
			            toast.show();
				}
				else {
			        Log.w("", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
			    }
		    }
				/**
				 * Makes the same flag update as HandlePurchase, preceded by the alreadypurchased
				 * toast for each purchase.
				 */
				void HandleAlreadyPurchased(com.android.billingclient.api.Purchase p)
				{
					try{
				      android.util.Log.d(PREMIUM_TAG, "Alreay purchased");
			            Context context = Premium.this;
			            CharSequence text = context.getString(R.string.alreadypurchased);
			            int duration = Toast.LENGTH_LONG;

			            Toast toast = Toast.makeText(context, text, duration);
			            toast.setGravity(Gravity.CENTER, 0, 0);
			            toast.show();
			            if(p.getSku().equals(SKU_G729))
			            {
			                SharedSettings settings = SharedSettings.Instance();
			                settings.UserPrefs().lowbitrate = true;
			                if(mService!=null)
			                	mService.SaveUserPreferences();
			                mArrayAdapter.notifyDataSetChanged();
			            }
			            else if(p.getSku().equals(SKU_PROVERSION))
			            {
			                SharedSettings settings = SharedSettings.Instance();
			                settings.UserPrefs().proversion = true;
			                if(mService!=null)
			                mService.SaveUserPreferences();
			                mArrayAdapter.notifyDataSetChanged();
			            }
					}catch(Exception e)
					{}
				}
				/**
				 * Maps the purchase's SKU to a flag. A SKU equal to SKU_G729 sets lowbitrate, one
				 * equal to SKU_PROVERSION sets proversion, and anything else changes nothing. The
				 * change is saved only when mService is set; otherwise it stays on the object
				 * UserPrefs() returned.
				 */
				void HandlePurchase(com.android.billingclient.api.Purchase p)
				{
					try{
			            if(p.getSku().equals(SKU_G729))
			            {
			                android.util.Log.d(PREMIUM_TAG, "Purchase successful");
			                SharedSettings settings = SharedSettings.Instance();
			                settings.UserPrefs().lowbitrate = true;
			                if(mService!=null)
			                {
			                	mService.SaveUserPreferences();
			                }
			                // mArrayAdapter exists only after InitAccounts. A result that arrives
			                // earlier throws here, and the catch ends the handler after the flag
			                // has already been set and saved.
			                mArrayAdapter.notifyDataSetChanged();
			            }
			            else if(p.getSku().equals(SKU_PROVERSION))
			            {
			                android.util.Log.d(PREMIUM_TAG, "Purchase successful");
			                SharedSettings settings = SharedSettings.Instance();
			                settings.UserPrefs().proversion = true;
			                if(mService!=null)
			                {
			                	mService.SaveUserPreferences();
			                }
			                mArrayAdapter.notifyDataSetChanged();
			            }
				}catch(Exception e){}
				}
		}
		/**
		 * Handles purchase history answers. Unlike PurchaseUpdateListener, it applies an OK answer
		 * only with a non-null list, and an ERROR shows the norestore toast instead of
		 * purchasefailure.
		 */
		public class PurchaseHistory implements PurchaseHistoryResponseListener
		{

			@Override
			public void onPurchaseHistoryResponse(int responseCode, @Nullable List<com.android.billingclient.api.Purchase> purchases) {
				   if (responseCode == BillingClient.BillingResponse.OK&& purchases != null) {
				        for (com.android.billingclient.api.Purchase purchase : purchases) {
				        	HandlePurchase(purchase);
				        }
				    } else if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
				        Log.i("", "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
				        for (com.android.billingclient.api.Purchase purchase : purchases) {
				        	HandleAlreadyPurchased(purchase);
				        }
				    } else if(responseCode == BillingClient.BillingResponse.ERROR)
					{
					      android.util.Log.d(PREMIUM_TAG, "In app purchase failed");
				            Context context = Premium.this;
				            CharSequence text = context.getString(R.string.norestore);
				            int duration = Toast.LENGTH_LONG;

				            Toast toast = Toast.makeText(context, text, duration);
				            toast.setGravity(Gravity.CENTER, 0, 0);
				            toast.show();
					}
					else {
				        Log.w("", "onPurchasesUpdated() got unknown resultCode: " + responseCode);
				    }
			}
					/**
					 * Same as PurchaseUpdateListener.HandleAlreadyPurchased. Any change to the
					 * SKU-to-flag rules has to be made in all four handlers.
					 */
					void HandleAlreadyPurchased(com.android.billingclient.api.Purchase p)
					{
						try{
					      android.util.Log.d(PREMIUM_TAG, "Alreay purchased");
				            Context context = Premium.this;
				            CharSequence text = context.getString(R.string.alreadypurchased);
				            int duration = Toast.LENGTH_LONG;

				            Toast toast = Toast.makeText(context, text, duration);
				            toast.setGravity(Gravity.CENTER, 0, 0);
				            toast.show();
				            if(p.getSku().equals(SKU_G729))
				            {
				                SharedSettings settings = SharedSettings.Instance();
				                settings.UserPrefs().lowbitrate = true;
				                if(mService!=null)
				                	mService.SaveUserPreferences();
				                mArrayAdapter.notifyDataSetChanged();
				            }
				            else if(p.getSku().equals(SKU_PROVERSION))
				            {
				                SharedSettings settings = SharedSettings.Instance();
				                settings.UserPrefs().proversion = true;
				                if(mService!=null)
				                mService.SaveUserPreferences();
				                mArrayAdapter.notifyDataSetChanged();
				            }
						}catch(Exception e)
						{}
					}
					/**
					 * Same SKU-to-flag mapping as PurchaseUpdateListener.HandlePurchase. For
					 * example, a history entry whose SKU equals SKU_PROVERSION sets proversion to
					 * true and is saved through mService when it is set.
					 */
					void HandlePurchase(com.android.billingclient.api.Purchase p)
					{
						try{
				            if(p.getSku().equals(SKU_G729))
				            {
				                android.util.Log.d(PREMIUM_TAG, "Purchase successful");
				                SharedSettings settings = SharedSettings.Instance();
				                settings.UserPrefs().lowbitrate = true;
				                if(mService!=null)
				                {
				                	mService.SaveUserPreferences();
				                }
				                mArrayAdapter.notifyDataSetChanged();
				            }
				            else if(p.getSku().equals(SKU_PROVERSION))
				            {
				                android.util.Log.d(PREMIUM_TAG, "Purchase successful");
				                SharedSettings settings = SharedSettings.Instance();
				                settings.UserPrefs().proversion = true;
				                if(mService!=null)
				                {
				                	mService.SaveUserPreferences();
				                }
				                mArrayAdapter.notifyDataSetChanged();
				            }
					}catch(Exception e){}
					}}
	}
