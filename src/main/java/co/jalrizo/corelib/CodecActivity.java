/*
 * Screen for ordering and enabling the audio codecs used on Wi-Fi, working on the CodecsWifiArray
 * of the shared SIPAccount.tmpProfile. onCreate fills a default list when the profile has none and
 * makes sure a G729A entry exists. It then hands the list to a DragNDropAdapter inside a
 * DragNDropListView, whose drop, remove and drag listeners pass gestures back to the adapter. The
 * class also holds containsG729, the static lookup that both this screen and the mobile-data codec
 * screen use to decide whether G729A must be appended.
 */
package co.jalrizo.corelib;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

public class  CodecActivity extends AppBaseActivity
{

    DragNDropAdapter	  dragadapter = null;
    DragNDropListView listView;
    
    @Override 
    protected void onCreate(Bundle savedInstanceState)
	{
    	try
    	{
            super.onCreate(savedInstanceState);
                      
            setContentView(R.layout.codeclist);
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.wifi_codecs);

            // This profile must be set before the screen starts; if it is null, the next check
            // throws and the list is never shown.
            final Profile profile = SIPAccount.tmpProfile;
             
        	SharedSettings prefs = SharedSettings.Instance();
        	Config config = prefs.GetConfig();

            // The default Wi-Fi order is G722, G711U, G711A, GSM, iLBC, all enabled. G729A is
            // added last only when sessioncloud is off, and is enabled only when lowbitrate is on;
            // for example, lowbitrate off gives six entries ending with G729A unchecked.
            if(profile.CodecsWifiArray == null)
            {
            	profile.CodecsWifiArray = new ArrayList<SerializablePair>();
            	
            	profile.CodecsWifiArray.add(new SerializablePair("G722", true));
            	profile.CodecsWifiArray.add(new SerializablePair("G711U", true));
            	profile.CodecsWifiArray.add(new SerializablePair("G711A", true));
            	profile.CodecsWifiArray.add(new SerializablePair("GSM", true));
            	profile.CodecsWifiArray.add(new SerializablePair("iLBC", true));
            	
            	if(!config.sessioncloud)
            	{
            		UserPrefsSettings user = prefs.UserPrefs();
            		if(user.lowbitrate == !true)
                		profile.CodecsWifiArray.add(new SerializablePair("G729A", false));
            		else
                		profile.CodecsWifiArray.add(new SerializablePair("G729A", true));
            	}
            }
            
            
            // Appends G729A when it is absent, for instance when sessioncloud skipped it above or
            // a saved list lacks it, so the list shown always contains it; its enabled flag
            // follows lowbitrate.
            if(!containsG729(profile.CodecsWifiArray))
            {
        		UserPrefsSettings user = prefs.UserPrefs();
        		if(user.lowbitrate == !true)
        			profile.CodecsWifiArray.add(new SerializablePair("G729A", false));
        		else
            		profile.CodecsWifiArray.add(new SerializablePair("G729A", true));
            }
            
            listView  = (DragNDropListView)findViewById(R.id.draglist);
            dragadapter = new DragNDropAdapter(this, new int[]{R.layout.dragitem}, new int[]{R.id.TextView01}, new int[]{R.id.chkbox}, profile.CodecsWifiArray);
            listView.setAdapter(dragadapter);
    		
           if(listView instanceof DragNDropListView)
            {
          	  listView.setDropListener(mDropListener);
          	  listView.setRemoveListener(mRemoveListener);
          	  listView.setDragListener(mDragListener);
            }
           
  		   // Each tap on any row shows the g729premiumonly notice, whichever codec was tapped.
  		   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		   {
		         @Override
		          public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) 
			   	 {
		        	 Toast toast = Toast.makeText(CodecActivity.this, getString(R.string.g729premiumonly), Toast.LENGTH_LONG);
		   		      toast.setGravity(Gravity.CENTER, 0, 0);
		   		      toast.show();
		       	 }
		     });
	
	    }
	    catch (Exception ex) 
	    {
		}
  	}

	/**
	 * Returns true with no items, so the menu stays empty; navigation is handled in
	 * onOptionsItemSelected.
	 */
	@Override 
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override 
    public void onDestroy() 
    {
	   super.onDestroy();
	}

	private DropListener mDropListener =
	        new DropListener() 
			{
	                // Moves the entry at index from to index to through the adapter, then
	                // invalidates the list so the rows redraw in their new order.
	                public void onDrop(int from, int to) 
	                {
	                    ListAdapter adapter = dragadapter;
	                    if(adapter instanceof DragNDropAdapter)
	                    {
	                        ((DragNDropAdapter)adapter).onDrop(from, to);
	                        listView.invalidateViews();
	                    }
	                }
	        };
	        
	        
    private RemoveListener mRemoveListener =
        new RemoveListener() 
        {
                // Deletes the entry at which through the adapter and redraws; this runs only when
                // the list invokes its remove listener.
                public void onRemove(int which) 
                {
                    ListAdapter adapter = dragadapter;
                    if(adapter instanceof DragNDropAdapter) 
                    {
                        ((DragNDropAdapter)adapter).onRemove(which);
                        listView.invalidateViews();
                    }
                }
        };
        
        
    private DragListener mDragListener =
        new DragListener() 
        {    	
        	int backgroundColor = 0xe0103010;
	        // Saved by onStartDrag and restored by onStopDrag. One field serves every row, so each
	        // stop restores the color recorded by the latest start.
	        int defaultBackgroundColor;
	            
			public void onDrag(int x, int y, ListView listView) 
            {
            }

            // Makes the lifted row and its optional ImageView01 invisible, and records the row's
            // old background for the stop callback.
            public void onStartDrag(View itemView) 
            {
                    itemView.setVisibility(View.INVISIBLE);
                    defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                    itemView.setBackgroundColor(backgroundColor);
                    ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
                    if(iv != null)
                            iv.setVisibility(View.INVISIBLE);
            }

            public void onStopDrag(View itemView) 
            {
                    itemView.setVisibility(View.VISIBLE);
                    itemView.setBackgroundColor(defaultBackgroundColor);
                    ImageView iv = (ImageView)itemView.findViewById(R.id.ImageView01);
                    if(iv != null)
                            iv.setVisibility(View.VISIBLE);
            }
        
        };

       /**
        * Scans the list in order and stops at the first entry named exactly G729A, case-sensitive;
        * an empty list gives false. A null list, or an entry whose first is null, throws
        * NullPointerException.
        */
       public static boolean containsG729(ArrayList<SerializablePair> list) 
       {
    	   for(SerializablePair p: list) 
    	   {
    		   if(p.first.equals("G729A")) 
    		   {
    			   return true;
    		   }
    	   }
    	   return false;
       }
}
