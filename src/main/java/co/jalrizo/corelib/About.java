/*
 * Shows a single about image in a full-screen layout. When the config's sessioncloud flag is set,
 * the image is decoded from the raw bytes in the static imgdata field; otherwise the bundled about
 * drawable is used. onPause makes the same choice to clear the image.
 */
package co.jalrizo.corelib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

public class About extends AppBaseActivity {

	static String LOGO_LDPI = "about240x320";
	static String LOGO_MDPI = "about320x480";
	static String LOGO_HDPI = "about480x800";
	static String LOGO_XHDPI = "about720x1280";
	static String LOGO_XXHDPI = "about1080x1920";
	
	/**
	 * Must hold encoded image bytes before the screen opens in sessioncloud mode. A null array
	 * throws on its length, and the empty catch then leaves the view without an image.
	 */
	public static byte[] imgdata;

	public static String BRAND = "Brand";
	public static String MULTIPLE_BRAND = "MultipleBrand";
	public static String WHITELABEL = "Whitelabel";
	public static String SESSIONCLOUD = "SessionCloud";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.about);
			ImageView imageview  = (ImageView) findViewById(R.id.aboutscreen);	
			
			if(SharedSettings.Instance().GetConfig().sessioncloud)
			{
				
				Bitmap bitmap = BitmapFactory.decodeByteArray(imgdata, 0, imgdata.length);
				imageview.setImageBitmap(bitmap);
			}
			else
			{
				imageview.setImageResource(R.drawable.about);					
			}
			
		}
		catch(Exception ex)
		{
			
		}
	}
	
    @Override
    public void onPause() {
    	super.onPause();   
    	// Clears the image when the screen is leaving for good so the bitmap can be released,
    	// picking the same branch as onCreate; a screen that only pauses keeps it for its resume.
    	if (!isFinishing())
    		return;
    	ImageView imageview  = (ImageView) findViewById(R.id.aboutscreen);	
    	if(SharedSettings.Instance().GetConfig().sessioncloud)
		{
    		imageview.setImageBitmap(null);
		}
    	else
    	{
    		imageview.setImageResource(0);		
    	}
    }
    
    
    public void onDestroy()
    {
    	super.onDestroy();
    }
	
}
