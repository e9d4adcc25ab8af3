/*
 * Lets the user reorder and remove the 3G video codecs of SIPAccount.tmpProfile in a drag-and-drop
 * list. onCreate gets the list through Codecs(), seeds it when it is empty and hands it to a
 * DragNDropAdapter. It then wires three listeners: drops and removals are forwarded to the adapter
 * and the rows redrawn, and drags change the look of the dragged row. Title() and Codecs() are
 * protected, so a subclass can swap the title and the list.
 */
package co.jalrizo.corelib;

import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public class VideoCodec3GActivity extends AppBaseActivity {
	
    DragNDropAdapter dragadapter;
    DragNDropListView listView;

    private DropListener mDropListener = new DropListener() {
		@Override
		public void onDrop(int startPositin, int endPosition) {

			// dragadapter is declared as DragNDropAdapter, so the instanceof test only filters out
			// null before onCreate creates it; invalidateViews redraws the rows after the adapter
			// changes their order.
			ListAdapter adapter = dragadapter;
			
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter) adapter).onDrop(startPositin, endPosition);
				listView.invalidateViews();
			}
		}
	};
	
	private RemoveListener mRemoveListener = new RemoveListener() {
		@Override
		public void onRemove(int position) {
			
			// Uses the same null guard as the drop listener; the rows are redrawn after the
			// removal.
			ListAdapter adapter = dragadapter;
			
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter) adapter).onRemove(position);
				listView.invalidateViews();
			}			
		}
	};
	
	private DragListener mDragListener = new DragListener() {
		
		// Fixed tint for the dragged row; onStartDrag saves the prior colour and onStopDrag
		// restores it, so the two calls must come in pairs.
		int backgroundColor = 0xE0103010;
        int defaultBackgroundColor;
		
		@Override
		public void onStartDrag(View itemView) {
			// The row is hidden during the drag, and so is its ImageView01 icon when the row
			// layout has one.
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
			if (iv != null) iv.setVisibility(View.INVISIBLE);
		}
		
		@Override
		public void onStopDrag(View itemView) {
		    itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView iv = (ImageView) itemView.findViewById(R.id.ImageView01);
			if (iv != null) iv.setVisibility(View.VISIBLE);
		}

		// Movement needs no work here.
		@Override
		public void onDrag(int x, int y, ListView listView) {
			
		}
	};
	
    /** The screen's title; VideoCodecActivity, the Wi-Fi twin, gives its own. */
    protected int Title() {
        return R.string.videocodecs_3G;
    }

    /** The profile's 3G video codec list, created when missing; VideoCodecActivity gives the Wi-Fi one. */
    protected ArrayList<SerializablePair> Codecs(Profile profile) {
        // The list is created on the profile itself, so the seeding in onCreate lands on the
        // profile's own field.
        if (profile.VideoCodecs3GArray == null)
            profile.VideoCodecs3GArray = new ArrayList<SerializablePair>();
        return profile.VideoCodecs3GArray;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Any exception during setup is caught and ignored, which leaves the screen partly built.
    	try
    	{
            super.onCreate(savedInstanceState);
            setContentView(R.layout.codeclist);

            // find the toolbar view inside the activity layout
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(Title());
            // The adapter gets this very list object, not a copy made here.
            ArrayList<SerializablePair> codecs = Codecs(SIPAccount.tmpProfile);
            
            // A missing or empty video codec list is seeded with VP8 then H264, both enabled,
            // so the screen is never empty.
            if(codecs.size() == 0) {
    			codecs.add(new SerializablePair("VP8", true));
    			codecs.add(new SerializablePair("H264", true));
    		}
            listView = (DragNDropListView)findViewById(R.id.draglist);
            dragadapter = new DragNDropAdapter(this, new int[] {R.layout.dragitem}, new int[] {R.id.TextView01}, 
            		new int[] {R.id.chkbox}, codecs);
            listView.setAdapter(dragadapter);
            
            if (listView instanceof DragNDropListView) {
				listView.setDropListener(mDropListener);				
				listView.setRemoveListener(mRemoveListener);
				listView.setDragListener(mDragListener);				
			}	
            
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			public void onItemClick(AdapterView<?> arg0, View v, int position, long id) {
        		}
            });
        }
    	catch (Exception e) { }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu items are inflated; returning true still lets the menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
        	NavUtils.navigateUpFromSameTask(this);
        	return true;
        }

        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public void onDestroy() {
    		super.onDestroy();
	}
  }
