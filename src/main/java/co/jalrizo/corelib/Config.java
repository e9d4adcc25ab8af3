/*
 * Serializable bundle of branding, provisioning and feature settings, read mostly through getter
 * methods. The color getters turn stored color strings into Android color ints with
 * Color.parseColor, returning a fixed default when a string is empty or cannot be parsed. Field
 * initializers read app resources through SessionTalkApp, so the application context must exist
 * before a Config is built.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

public class Config implements Serializable 
{
	/**
	 * Fixed so that Config objects serialized earlier stay readable while field changes remain
	 * compatible.
	 */
	static final long serialVersionUID = 4209360273818925922L;
	
	public static int BASIC = 0;
	public static int ADVANCED = 1;
	public static int PREMIUM = 2;
	
	boolean tlsverify = false;
	boolean licensed = false;
	String cloudid = new String("");
	Profile brandProfile = new Profile();
	int brandedConfig = 0;
	boolean initialised = false;
	boolean useSMS = false;
	boolean useTunnel = false;
	boolean useEncryption = false;

	boolean usesubdomains = false;
	boolean useLog = false;
	boolean useG729 = false;
	boolean allowVideo = true;
	boolean externalPush;
	boolean unlimitedLicense = false;
	/**
	 * True unless the sessioncloud string resource is exactly "No"; "no" or "false" still count as
	 * true. The resource is checked only when a Config is built: a deserialized Config keeps the
	 * value that was stored.
	 */
	boolean sessioncloud = !SessionTalkApp.getContext().getApplicationContext().getString(R.string.sessioncloud).equals("No");
	
	int 	preconfiguredType = 0;
	
	String  incomingCallMode = new String("Standard");
	
	boolean externalProvisioning = false;
	String	provisioningURL = new String("");
	String usernamePlaceholder = new String("Username");
	String passwordPlaceholder = new String("Password");
	String provisionBackgroundColor = new String("");
	String provisionButtonColor = new String("");
	String provisionTextColor = new String("");
	String operatorcode = new String("");
	String accountName = new String("");
	String softwareversion = new String("");
	String themecolor = new String("");
	String logotextcolor = new String("");
	String logobackgroundcolor = new String("");
	

	int version = 1;
	
	/**
	 * Fair semaphore with two permits: at most two holders at once, granted in arrival order. Sync
	 * returns it typed as Object, so callers must cast it before they can acquire or release.
	 */
	Semaphore sync = new Semaphore( 2, true );
	
	public Object Sync()
	{
		return sync;
	}

	public String Opcode()
	{
		return operatorcode;
	}

	public int BrandedConfig()
	{
		return brandedConfig;
	}

	public int PreconfiguredType()
	{
		return preconfiguredType;
	}

	/**
	 * Falls back to the brandtext color resource. For example, "#3366CC" parses to that color with
	 * full alpha, while a value such as "bluish" makes parseColor throw and also yields the
	 * fallback.
	 */
	public int ThemeColor()
	{
		Context context = SessionTalkApp.getContext().getApplicationContext();

		try
		{
			if(themecolor == "")
				return context.getResources().getColor(R.color.brandtext);
			else
				return Color.parseColor(themecolor);
		}
		catch(Exception e)
		{
			return context.getResources().getColor(R.color.brandtext);
		}
	}

	/**
	 * Empty or unparsable strings give white.
	 */
	public int LogoTextColor()
	{
		Context context = SessionTalkApp.getContext().getApplicationContext();

		try
		{
			if(logotextcolor.equals(""))
				return Color.WHITE;
			else
				return Color.parseColor(logotextcolor);
		}
		catch(Exception e)
		{
			return Color.WHITE;
		}
	}
	
	/**
	 * Black when logobackgroundcolor is empty or not a valid color.
	 */
	public int LogoBackgroundColor()
	{
		Context context = SessionTalkApp.getContext().getApplicationContext();

		try
		{
			if(logobackgroundcolor == "")
				return Color.BLACK;
			else
				return Color.parseColor(logobackgroundcolor);
		}
		catch(Exception e)
		{
			return Color.BLACK;
		}
	}
	
	
	/**
	 * Each provisioning-form getter has its own default: blue for text, green for buttons and
	 * white for the background.
	 */
	public int ProvisionFormTextColor()
	{
		Context context = SessionTalkApp.getContext().getApplicationContext();

		try
		{
			if(provisionTextColor == "")
				return Color.BLUE;
			else
				return Color.parseColor(provisionTextColor);
		}
		catch(Exception e)
		{
			return Color.BLUE;
		}
	}

	public int ProvisionFormButtonColor()
	{
		Context context = SessionTalkApp.getContext().getApplicationContext();

		try
		{
			if(provisionButtonColor == "")
				return Color.GREEN;
			else
				return Color.parseColor(provisionButtonColor);
			
		}
		catch(Exception e)
		{
			return Color.GREEN;
		}
	}

	public int ProvisionFormBackgroundColor()
	{
		Context context = SessionTalkApp.getContext().getApplicationContext();

		try
		{
			if(provisionBackgroundColor == "")
				return Color.WHITE;
			else
				return Color.parseColor(provisionBackgroundColor);
		}
		catch(Exception e)
		{
				return Color.WHITE;
		}

			
	}
		
	public boolean Initialised()
	{
		return initialised;
	}
	
	/**
	 * Package-private, so only code in this package can create a Config directly.
	 */
	Config()
	{
	}
	
	public boolean VideoAllowed()
	{
		return allowVideo;
	}

	public boolean UseLog()
	{
		return useLog;
	}
	
	public boolean UseSMS()
	{
		return useSMS;
	}
	
	public boolean UseG729()
	{
		return useG729;
	}
	
	public boolean UseEncryption()
	{
		return useEncryption;
	}

	public boolean UseTunnel()
	{
		return useTunnel;
	}

	public int Version()
	{
		return version;
	}
	
	/**
	 * Fields without setters have package access and are assigned directly by code in the same
	 * package.
	 */
	public void SetInit(boolean initialised)
	{
		this.initialised = initialised;
	}
	
	public Profile GetProfile()
	{
		return brandProfile;
	}

	String contactemail = new String("");
	ArrayList<HashMap<String, String>> helplinks = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> externalsip = new ArrayList<HashMap<String, String>>();
	
	boolean updateprovisioning = false;
	String provisioningusername = new String("");
	String provisioningpassword = new String("");
	String provisioning_errmsg = new String("");
	
	public boolean PrivatePush()
	{
		return privatePush;
	}
	
	boolean privatePush = false;
	String pushserverIP = new String("");
}
