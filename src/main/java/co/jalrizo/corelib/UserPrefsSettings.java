/*
 * Holds the user's settings as a serializable object whose constructor fills defaults from string
 * and boolean resources and from the Config passed in; UserPrefsFragment copies these fields into
 * the preference store.
 */
package co.jalrizo.corelib;

import java.io.Serializable;

public class UserPrefsSettings implements Serializable {
    /**
     * A fixed value lets instances saved by one build still deserialize in another, as long as
     * field changes stay compatible.
     */
    static final long serialVersionUID = 6876712547587443495l;

    /**
     * verifytls starts true, but the constructor always replaces it with conf.tlsverify; siplog
     * and allow3G keep these initial values.
     */
    public boolean verifytls = true;
    public boolean siplog = false;
    public boolean allow3G = true;
    public boolean awake;
    public boolean vibrate;
    public boolean contactImage;
    public boolean playRingtone;
    public boolean echoCancellation;
    public String ringtone;
    public String inputsource;
    public String playback;
    public String audiomode;
    public String videoQuality;
    public String incomingCallsMode;

    public boolean integrateDialer;

    public String deviceToken;
    public boolean autoStart;
    public boolean singletouch;

    public boolean lowbitrate;
    public boolean proversion;
    public boolean enableGlobalVideo;
    public boolean enableGlobalSMS;
    public boolean licensed;
    public boolean enableIPV6;

    UserPrefsSettings(Config conf)
    {
        // A resource flag counts as on only when its string is exactly Yes.
        if (SessionTalkApp.getContext().getString(R.string.use_keepwifiawake_pref).equals("Yes"))
            awake = true;
        else
            awake = false;
        vibrate = false;
        contactImage=false;
        playRingtone = true;
        echoCancellation = true;
        ringtone = new String("");
        inputsource = new String("VOICE_COMMUNICATION");
        playback = new String("VOICE_CALL");
        audiomode = new String("AUTO_DETECT");
        videoQuality=new String("Normal(CIF)");
        incomingCallsMode=new String("Standard");

        integrateDialer = false;
        deviceToken = new String("");
        autoStart = true;
        if (SessionTalkApp.getContext().getString(R.string.singletouch_enable).equals("Yes"))
            singletouch = true;
        else
            singletouch = false;
        
        // lowbitrate is true only with sessioncloud and G729 in use; proversion is false only when
        // neither sessioncloud nor the proversion bool resource is set.
        if(conf.sessioncloud && conf.UseG729())
       		lowbitrate=true;
        	else 
        	    lowbitrate=false;
        	    
        boolean isProVersion = SessionTalkApp.getContext().getResources().getBoolean(R.bool.proversion);
        if(!(conf.sessioncloud) && !isProVersion)
        	proversion=false;
        else
        	    proversion=true;
        	    
        enableGlobalVideo=false;
        // The SMS default follows conf.UseSMS(), while video always starts off.
        if(conf.UseSMS())
       		enableGlobalSMS=true;      
		else
		   	enableGlobalSMS=false;
						
        licensed=true;
        enableIPV6=false;
        
        if (conf.tlsverify)
        	verifytls = true;
        else 
        	verifytls = false;      	
        	
        }
}
