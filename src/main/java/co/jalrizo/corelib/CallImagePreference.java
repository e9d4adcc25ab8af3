/*
 * Settings-list row that shows a fixed label above an image read from the app's private file
 * smallbitmap.png, and uses a bundled drawable when that file does not exist. Clicks are not
 * handled here but passed to a UserPrefs object registered through setExternalListener, so a click
 * does nothing until that call is made.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CallImagePreference extends Preference {

	/**
	 * Typed as Activity because getView needs its layout inflater; every constructor casts its
	 * context, so creating this preference with a non-Activity context throws ClassCastException.
	 */
	private Activity mContext = null;
	private UserPrefs mExternalListener;
	
	public CallImagePreference(Context context,  AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = (Activity)context;
	}

	public CallImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (Activity)context;
	}
	
	public CallImagePreference(Context context)
	{
		super(context);
		mContext = (Activity)context;
	}
	
	
	protected void onClick()
	{
	    if(mExternalListener != null)
	        mExternalListener.onPreferenceClick();
	}

	   public void setExternalListener(UserPrefs ui) { 
			mExternalListener = ui;
		}
		
	private class ViewHolder
	{
		public ImageView image;
		public TextView text;
	}

	@Override 
	public View getView(View convertView, ViewGroup parent) 
	{
		View v;
		
		// Child views are looked up once, when a row is first inflated, and kept in a holder set
		// as the tag; a recycled convertView must carry that tag from an earlier call here.
		if(convertView == null)
		{
			v = mContext.getLayoutInflater().inflate(R.layout.callimagepref, parent, false);
			ViewHolder vh = new ViewHolder();
			v.setTag(vh);
			vh.text = (TextView) v.findViewById(R.id.callbkgndtext);
			vh.image = (ImageView) v.findViewById(R.id.callImage);
		}
		else
			v = convertView;
			
		ViewHolder vh = (ViewHolder)v.getTag();

		vh.text.setText(mContext.getString(R.string.imgpreftext));
		vh.text.setTextColor(Color.BLACK);
		
		SharedSettings.Instance().UserPrefs();
		
		FileInputStream fis;
		try 
		{
			fis = mContext.openFileInput("smallbitmap.png");
			vh.image.setImageBitmap(BitmapFactory.decodeStream(fis));
			fis.close();
		} 
		catch (FileNotFoundException e) 
		{
		    // A missing file falls back to the bundled splash image; any other exception is
		    // dropped and leaves whatever image the recycled row already showed.
		    vh.image.setImageResource(R.drawable.smallsplash);
		}
	   catch (Exception ex)
		{
		}

		return v;
	}
}
