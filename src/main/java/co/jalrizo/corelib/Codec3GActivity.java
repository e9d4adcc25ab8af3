/*
 * Screen for ordering and enabling the audio codecs used on mobile data, working on the
 * Codecs3GArray of the shared SIPAccount.tmpProfile. onCreate builds a default list when the
 * profile has none, makes sure a G729A entry exists, and then hands the list to a DragNDropAdapter
 * shown in a DragNDropListView. The three listener fields connect the list's gestures to the
 * adapter: a drop reorders entries, a remove deletes one, and drag start and stop change how the
 * dragged row looks.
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

public class  Codec3GActivity extends AppBaseActivity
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
            actionBar.setTitle(R.string.codecs_3G);

            // The shared static profile must be set before this screen opens; if it is null, the
            // next check throws and the rest of setup is skipped.
            final Profile profile = SIPAccount.tmpProfile;
             
        	SharedSettings prefs = SharedSettings.Instance();
        	Config config = prefs.GetConfig();

            // Defaults are built only when no list exists yet, and G729A's place depends on
            // lowbitrate. With sessioncloud off and lowbitrate on, G729A comes first and enabled,
            // giving G729A, GSM, iLBC, G711U, G711A, G722. With lowbitrate off, it goes last and
            // disabled.
            if(profile.Codecs3GArray == null)
            {
            	profile.Codecs3GArray = new ArrayList<SerializablePair>();
            	
            	if(!config.sessioncloud)
            	{
            		UserPrefsSettings user = prefs.UserPrefs();
            		if(user.lowbitrate == !false)
                		profile.Codecs3GArray.add(new SerializablePair("G729A", true));
            	}
            	
            	profile.Codecs3GArray.add(new SerializablePair("GSM", true));
            	profile.Codecs3GArray.add(new SerializablePair("iLBC", true));
            	profile.Codecs3GArray.add(new SerializablePair("G711U", true));
            	profile.Codecs3GArray.add(new SerializablePair("G711A", true));
            	profile.Codecs3GArray.add(new SerializablePair("G722", true));
            	
            	if(!config.sessioncloud)
            	{
            		UserPrefsSettings user = prefs.UserPrefs();
            		if(user.lowbitrate == !true)
                		profile.Codecs3GArray.add(new SerializablePair("G729A", false));
            	}
            }
            
            // Covers lists without G729A, such as defaults built with sessioncloud on or lists
            // saved without it. G729A is appended, enabled exactly when lowbitrate is on.
            if(!CodecActivity.containsG729(profile.Codecs3GArray))
            {
            	UserPrefsSettings user = prefs.UserPrefs();
        		if(user.lowbitrate == !true)
            		profile.Codecs3GArray.add(new SerializablePair("G729A", false));
        		else
            		profile.Codecs3GArray.add(new SerializablePair("G729A", true));	
            }
            
            listView  = (DragNDropListView)findViewById(R.id.draglist);
            dragadapter = new DragNDropAdapter(this, new int[]{R.layout.dragitem}, new int[]{R.id.TextView01}, new int[]{R.id.chkbox}, profile.Codecs3GArray);
            listView.setAdapter(dragadapter);
    		
           if(listView instanceof DragNDropListView)
            {
          	  listView.setDropListener(mDropListener);
          	  listView.setRemoveListener(mRemoveListener);
          	  listView.setDragListener(mDragListener);
            }
           
  		   // Every tap shows the same g729premiumonly notice whichever row was touched; the
  		   // position argument is never read.
  		   listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		   {
		         @Override
		          public void onItemClick(AdapterView<?> arg0, View v, int pos, long id) 
			   	 {
			   		 Toast toast = Toast.makeText(Codec3GActivity.this, Codec3GActivity.this.getString(R.string.g729premiumonly), Toast.LENGTH_LONG);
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
	 * Returning true with no items keeps the menu empty, so only the action bar's Up button acts.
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
            // The Up arrow navigates to the declared parent activity in the same task instead of
            // simply finishing.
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

	/**
	 * Passes a finished drag from one position to another to the adapter, then redraws all visible
	 * rows so the new order appears.
	 */
	private DropListener mDropListener =
	        new DropListener() 
			{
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
	        
	        
    /**
     * Removal follows the same pattern: the adapter deletes the entry at which, and the list is
     * redrawn.
     */
    private RemoveListener mRemoveListener =
        new RemoveListener() 
        {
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
        	// Background given to a row when its drag starts.
        	int backgroundColor = 0xe0103010;
	        // Written by onStartDrag and read by onStopDrag, so the two calls must come in pairs;
	        // a stop with no earlier start restores 0.
	        int defaultBackgroundColor;
	            
			public void onDrag(int x, int y, ListView listView) 
            {
            }

            // Hides the picked-up row, and its ImageView01 icon when one exists, after saving the
            // row's background so onStopDrag can restore it.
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
}
