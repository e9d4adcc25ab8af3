/*
 * Keeps one process-wide instance of session state: config, SIP account profiles, user
 * preferences, call and message summaries, favorites, push-call flags and per-account display
 * state. The instance is created on the first Instance() call. Getters return the stored
 * collections themselves, so edits by callers change the shared state. Setters replace a whole
 * collection by reference.
 */
package co.jalrizo.corelib;

import java.util.ArrayList;
import java.util.HashMap;

public class SharedSettings 
{
    private boolean 				mInBackground = true;    
    private Config 					mConfig = new Config();    
    private ArrayList<Profile> 		mAccounts = new ArrayList<Profile>();
	HashMap<Integer, Boolean>		mPushCalls = new HashMap<Integer, Boolean>();
    HashMap<Integer, AccountInfo>	mDisplayState = new HashMap<Integer, AccountInfo>();
    /**
     * Field initializers run in declaration order, so mConfig is already set when GetConfig() is
     * called here; moving this line above mConfig would pass null.
     */
    UserPrefsSettings				mUserPrefs = new UserPrefsSettings(GetConfig());
    private ArrayList<CallSummary> 	mSummaries = new ArrayList<CallSummary>();
    private ArrayList<MessageSummary> 	mMessageSummaries = new ArrayList<MessageSummary>();
    
	public static boolean mServiceStarted = false;
	public static boolean mServiceShuttingDown = false;
    private int mAudioRoute;
    private HashMap<Integer, ImageInfo> mFavoriteMap = new HashMap<Integer, ImageInfo>();
    public boolean transferring;
	
	private static SharedSettings mInstance;
	private SharedSettings() 
	{
	}
	
    /**
     * Creates the single instance lazily; the private constructor leaves this as the only way to
     * obtain one.
     */
    public static SharedSettings Instance()
    {
    	if (mInstance == null)
    		mInstance = new SharedSettings();
    	return mInstance;
    } 
    
    public void SetInBackground(boolean background)
    {
    	mInBackground = background;
    }
    
    public boolean InBackground()
    {
    	return mInBackground;
    }
    
    public int getCurrentAudioRoute()
    {
    	return mAudioRoute;
    }
    
    public void setCurrentAudioRoute (int mode)
    {
    	mAudioRoute = mode;
    }
    
    public boolean freeVersion()
    {
    	String sTemp = SessionTalkApp.getContext().getPackageName();
    	UserPrefsSettings settings = SharedSettings.Instance().UserPrefs();
		// True only when the package name contains session_chat in any letter case and proversion
		// is not true.
		return (sTemp.toLowerCase().contains("session_chat") && settings.proversion != true);
    }
    
    /**
     * Returns the last profile whose active flag is set; if none is flagged it marks the first
     * profile active as a side effect, and an empty list gives null.
     */
    public Profile ActiveProfile()
    {
    	Profile active = null;
    	for (Profile account : mAccounts)
    	{
    		if (account.active)
    			active = account;
    	}
    	
    	if (active == null && mAccounts.size() > 0)
    	{
    		active = mAccounts.get(0);
    		active.active = true;
    	}
    	
    	return active;
	}

	public Profile GetProfile(int id) 
	{
    	for (Profile sipaccount : mAccounts)
    	{
        	// Each account's push profile ids are checked before its own ProfileId, and the first
        	// account in list order that matches wins; no match returns null.
        	for (Integer pushid : sipaccount.PushProfileIdList)
        	{
        		if (pushid.intValue() == id)
        			return sipaccount;
        	}
        	
        	if (sipaccount.ProfileId == id)
        	{
        		return sipaccount;
        	}
    	}
    	return null;
	}
	
	public HashMap<Integer, Boolean> PushCallsList()
	{
		return mPushCalls;
	}
	
	public HashMap<Integer, ImageInfo> FavoritesList()
	{
		return mFavoriteMap;
	}
	
	public void SetFavoritesList(HashMap<Integer, ImageInfo> favs)
	{
		mFavoriteMap = favs;
	}
	
	public ArrayList<MessageSummary> MessageSummaryList()
	{
		return mMessageSummaries;
	}
	
	public void SetMessageSummaryList(ArrayList<MessageSummary> summaries)
	{
		mMessageSummaries = summaries;
	}
	
    public ArrayList<CallSummary> CallSummaryList()
    {
    	return mSummaries;
    }

	public void SetCallSummaryList(ArrayList<CallSummary> summaries) 
	{
		mSummaries = summaries; 
	}
    
    public UserPrefsSettings UserPrefs()
    {
    	return mUserPrefs;
    }
    
    public void SetPrefsSettings(UserPrefsSettings pread) 
    {
		mUserPrefs = pread; 
	}

	public ArrayList<Profile> SipAccounts()
    {
    	return mAccounts;
    }

	public void SetSIPAccounts(ArrayList<Profile> accounts) 
	{
		mAccounts = accounts; 
	}

	public void SetDisplayState(HashMap<Integer, AccountInfo> displayState) 
	{
		mDisplayState = displayState; 
	}
	
	public HashMap<Integer, AccountInfo> DisplayState()
	{
		return mDisplayState;
	}

	public Config GetConfig()
	{
		return mConfig;
	}

	public void SetConfig(Config config) 
	{
		mConfig = config; 
	}
}
