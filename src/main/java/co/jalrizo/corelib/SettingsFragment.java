/*
 * Shows the top-level settings list, opens a screen for each tapped row, and in the background
 * fetches a logo image sized for the screen density for the About screen. onCreateView inflates
 * the layout. onActivityCreated fills the list from a string array, sets the action bar title and
 * attaches the click handler. It then queries the local Parse datastore, with the class and
 * filters set by the configured type, and on a match downloads the logo file into the static
 * About.imgdata. Whether row 3 opens About can depend on that download having finished.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsFragment extends Fragment
{
    /**
     * Filled from R.array.toplevelsettings; click positions index into this array's order, so
     * reordering it changes which screen each row opens.
     */
    private String[] settings = null;
	
	static String LOGO_LDPI = "about240x320";
	static String LOGO_MDPI = "about320x480";
	static String LOGO_HDPI = "about480x800";
	static String LOGO_XHDPI = "about720x1280";
	static String LOGO_XXHDPI = "about1080x1920";

	/**
	 * Compared against the sessioncloud_type string resource to choose the query filters and which
	 * graphics pointer to read; MULTIPLE_BRAND also serves as a Parse class name.
	 */
	public static String WHITELABEL = "Whitelabel";
	public static String MULTIPLE_BRAND = "MultipleBrand";
	public static String BRAND = "Brand";
	public static String SESSIONCLOUD = "SessionCloud";
	
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.settingsmenu, null, false);
        // Registers the fragment for the options menu, which the click handler invalidates after
        // each tap.
        setHasOptionsMenu(true);
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {   
    	try
    	{
	    	super.onActivityCreated(savedInstanceState);
	
	        ListView lv = (ListView) getView().findViewById(R.id.settingslist);
	        
	        settings = getResources().getStringArray(R.array.toplevelsettings);
	
	        ActionBar bar = ((AppCompatActivity)getActivity()).getSupportActionBar();
	        bar.setTitle(R.string.settings);
	
	        ArrayList<String> strList = new ArrayList<String>(Arrays.asList(settings));
			
	        SettingsAdapter adapter = new SettingsAdapter(getActivity(), strList);
	        lv.setAdapter(adapter);
			lv.setTextFilterEnabled(true);
	        
	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	        {
	        	@Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        	{
	        		try
	        		{
		    			// Config is read on every click, so a change to the shared config affects
		    			// the next tap.
		    			Config cfg = SharedSettings.Instance().GetConfig();
		            	
		            	if (position == 0)
		            	{
		            		Intent ei = new Intent(getActivity(), SipAccountsList.class);
		            		ei.putExtra("drop", false);
		            		getActivity().startActivity(ei);
		            	}
		            	
		            	if (position == 1)
		            	{
		            		Intent ci = new Intent(getActivity(), UserPrefs.class);
		            		startActivity(ci);
		            	}
		            	
		            	// Rows 2 and 3 shift with the sessioncloud flag: without it row 2 is
		            	// Premium and row 3 is Help; with it row 2 is Help and row 3 is About.
		            	if (position == 2)
		            	{
		            		if (!cfg.sessioncloud)
		            		{
		            			Intent ai = new Intent(getActivity(), Premium.class);
		            			getActivity().startActivity(ai);
		            		}
		            		else
		            		{
		            			Intent ai = new Intent(getActivity(), Help.class);
		            			startActivity(ai);
		            		}
		            	}
		            	
		            	if (position == 3)
		            	{
		            		if (!cfg.sessioncloud)
		            		{
		            			Intent ai = new Intent(getActivity(), Help.class);
		            			getActivity().startActivity(ai);
		            		}
		            		else if (About.imgdata != null)
		            		{
		            			Intent ai = new Intent(getActivity(), About.class);
		            			getActivity().startActivity(ai);	            			
		            		}
		            	}
		            	
		            	if (position == 4)
		            	{
		            		Intent ai = new Intent(getActivity(), About.class);
		            		getActivity().startActivity(ai);	            			
		            	}
		            	
	        			// Runs after every branch, including taps that start no activity.
	        			getActivity().invalidateOptionsMenu();
		        	}
	        		catch(Exception e)
	        		{
	        		}
	            }
	        });
	        
	        
	        try
			{
		    	// The configured type picks the Parse class, and the query reads only the local
		    	// datastore.
		    	String configType = getString(R.string.sessioncloud_type);
		    	String opcode = SharedSettings.Instance().GetConfig().Opcode();
		    	
		    	ParseQuery<ParseObject> operatorquery = ParseQuery.getQuery(configType);
		    	operatorquery.fromLocalDatastore();
		    	// SessionCloud matches by operator code, Whitelabel by account name, and Brand by
		    	// operator code plus a MultipleBrand parent whose account name matches; any other
		    	// type gets no filter and takes the first object of that class.
		    	if (configType.equals(SESSIONCLOUD))
		    	{
		    		operatorquery.whereEqualTo("operatorcode", opcode);
		    		operatorquery.include("operatorandroidgraphics");			
		    	}
		    	else if (configType.equals(WHITELABEL))
		    	{
		    		operatorquery.whereEqualTo("accountName", getString(R.string.account_name));
		    		operatorquery.include("whitelabelandroidgraphics");
		    	}
		    	else if (configType.equals(BRAND))
		    	{
		    		operatorquery.include("operatorandroidgraphics");			

		    		ParseQuery<ParseObject> multipleBrandQuery = ParseQuery.getQuery(MULTIPLE_BRAND);
		    		multipleBrandQuery.whereEqualTo("accountName", getString(R.string.account_name));
		    		
		    		operatorquery.whereEqualTo("operatorcode", opcode);
		    		operatorquery.whereMatchesQuery("parent", multipleBrandQuery);
		    	}
				
				// Captured by the callback to choose between the two graphics pointers fetched by
				// include.
				String type = configType;
				operatorquery.getFirstInBackground(new GetCallback<ParseObject>() {
			        public void done(ParseObject object, ParseException e) {
			        	// Without a matching object there is nothing to download.
			        	if (object == null)
			        		return;
			        	
			        	try
			        	{
			        		String logo = null;
							
							// Pick the logo size matching the screen density
							DisplayMetrics metrics = getResources().getDisplayMetrics();
							// Maps density to a logo column key: densityDpi 240 (DENSITY_HIGH)
							// falls in (160, 240] and selects about480x800, and anything above 480
							// reuses the 1080x1920 key.
							int dpi = metrics.densityDpi;
							if (dpi == DisplayMetrics.DENSITY_LOW)	
								logo = LOGO_LDPI;
							else if (dpi > DisplayMetrics.DENSITY_LOW && dpi <= DisplayMetrics.DENSITY_DEFAULT )
								logo = LOGO_MDPI;
							else if (dpi > DisplayMetrics.DENSITY_DEFAULT && dpi <= DisplayMetrics.DENSITY_HIGH)
								logo = LOGO_HDPI;
							else if (dpi > DisplayMetrics.DENSITY_HIGH && dpi <= DisplayMetrics.DENSITY_XHIGH)
								logo = LOGO_XHDPI;
							else if (dpi > DisplayMetrics.DENSITY_XHIGH && dpi <=  DisplayMetrics.DENSITY_XXHIGH)
								logo = LOGO_XXHDPI;
							else if (dpi > DisplayMetrics.DENSITY_XXHIGH)
								logo = LOGO_XXHDPI;
				    		
			            	ParseObject graphics = null;
			            	// SessionCloud and Brand both include operatorandroidgraphics, so only
			            	// Whitelabel reads the other pointer.
			            	if (type.equals(WHITELABEL))
			            		graphics = (ParseObject) object.get("whitelabelandroidgraphics");
			            	else
			            		graphics = (ParseObject) object.get("operatorandroidgraphics");
			            	
				    		
			            	ParseFile logofile = null;
			            	
			            	logofile = (ParseFile) graphics.get(logo);
			            	
			    			// The download runs asynchronously; on success the bytes go into the
			    			// static About.imgdata, which the row 3 check reads.
			    			logofile.getDataInBackground(new GetDataCallback() {
			    			    public void done(byte[] data, ParseException e) {
			    			        if (e == null) {
			    			        	About.imgdata = data;
			    			        } else {
			    			        	Log.v("Preconfigured", "There was a problem downloading the data.");
			    			        }
			    			    }
			    			});
			        	}
			        	catch(Exception err)
			        	{
			        		
			        	}
			        }
			    });
			}
			catch(Exception e)
			{
			}    	
    	}
    	catch(Exception e)
    	{
    	}
    	
    }    
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
    }
}
