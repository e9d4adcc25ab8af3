/*
 * Holds one SIP account's settings as a serializable object of public fields, along with its audio
 * codec, video codec and dial-rule lists. The no-argument constructor fills in defaults, and the
 * copy constructor takes most settings from another profile. Both constructors draw a fresh random
 * ProfileId and RInstance, so a copy stands as a separate account. completeCodecs rebuilds the
 * audio codec lists from the shared configuration and user preferences. completeAor assembles the
 * SIP address from Username, Displayname, Subdomain and Domain, which must be set beforehand.
 */
package co.jalrizo.corelib;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;

public class Profile  implements Serializable {
	/**
	 * Fixed version id for Java serialization; changing it stops profiles serialized under the old
	 * value from being read back.
	 */
	static final long serialVersionUID = 2096236712448520543L;

	public String AccountName;
	public String Domain;
	public String Subdomain;
	public String Username;
	public String Password;
	public String Displayname;
	public String Authuser;
	public String Proxy;
	public String VoicemailNo;
	public String balance;
	public String DTMFMode;
	
	public String Transport;
	
	public ArrayList<String> WifiCodecs;
	
	public ArrayList<String> Codecs3G;
	/**
	 * Lists of (codec name, enabled) pairs; completeCodecs fills the audio ones and, outside
	 * session-cloud mode, adds VP8 and H264 to the video ones.
	 */
	public ArrayList<SerializablePair> VideoCodecsWifiArray;
	public ArrayList<SerializablePair> VideoCodecs3GArray;
	
	public ArrayList<SerializablePair> CodecsWifiArray;
	public ArrayList<SerializablePair> Codecs3GArray;
	
	public String EncryptAudio;
	
	public boolean EnableTunnel;
	public String TunnelIP;
	public boolean NAT64;
	
	public String balanceCheck;
	public String ProvisionUsername;
	public String ProvisionPassword;
	
	public String Aor;
	public String OutboundDomain;
	public String OutboundTransport;
	public String SipTraversal;
	public String StaticIP;
	
	
	public boolean SubscribeMWI;
	
	public boolean ProxyRequireNortel;
	
	public boolean OutboundEnabled;
	
	public boolean IncomingCalls;
	
	public boolean AutoSpeakerOn;
	public String IPVersion;
	public boolean PushSingleRegister;
	
	public boolean EnableUdpKeepalives;
	public String StunServer;
	public int UdpInterval;
	public boolean StunEnabled;
	public boolean Stun3GEnabled;
	public boolean GlobalIP;
	public boolean GlobalIP3g;
	
	// this is an identifier for this profile based on a random integer
	// generated in the constructor
	public int ProfileId;

	public ArrayList<Integer> PushProfileIdList;

	public int RegExpiry;
	
	public boolean EnableSipVideo;
	public boolean OfferSipVideo;
	
	public boolean AutoSendVideo;
	
	public boolean EnableSipSMS;
	
	public ArrayList<DialRule> Rules;
	
	
	/** This is a client-specific value used for generating the rinstance SIP parameter */
	public String RInstance;

    public boolean AccountEnabled;
    
    public boolean privateip;
    
    public boolean blockregpushcall;

    /** Marks the default outgoing account; SharedSettings.ActiveProfile() picks the last one set. */
    public boolean active;
	
	/**
	 * Gives every string it sets a non-null value, which completeAor and PushRegister rely on when
	 * they call equals on Subdomain and Displayname; Aor, ProvisionUsername and ProvisionPassword
	 * are not set here and stay null, and unset booleans stay false.
	 */
	public Profile() 
	{
		Rules = new ArrayList<DialRule>();
		VideoCodecsWifiArray = new ArrayList<SerializablePair> ();
		WifiCodecs = new ArrayList<String>();
		Codecs3G = new ArrayList<String>();
		VideoCodecs3GArray = new ArrayList<SerializablePair> ();
		CodecsWifiArray = new ArrayList<SerializablePair> ();
		Codecs3GArray = new ArrayList<SerializablePair> ();
		AccountName = new String("");
		Username = new String("");
		Password = new String("");
		Domain = new String("");
		Subdomain = new String("");
		Displayname = new String("");
		Authuser = new String("");
		Proxy = new String("");
		VoicemailNo = new String("");
		DTMFMode = new String("rfc2833");
		Transport = new String("UDP");
		IncomingCalls = true;
		EnableUdpKeepalives = true;
		StunServer = new String("");
		SubscribeMWI = false;
		ProxyRequireNortel = false;
		OutboundEnabled = false;
		OutboundDomain = new String("");
		OutboundTransport = new String("UDP");
		EncryptAudio = new String("Disabled");
		SecureRandom randomgen = new SecureRandom();
        // this number will probably not contain 9 digits, 
        // but that doesn't actually matter as it will still be unique
        ProfileId = randomgen.nextInt( 999999999 );
        PushProfileIdList = new ArrayList<Integer> ();
        RegExpiry = 600;
        UdpInterval = 30;
        balanceCheck = new String("");
        balance = new String("");
        EnableSipVideo = false;
        OfferSipVideo = true;
        AutoSendVideo = false;
        AutoSpeakerOn = true;
        EnableSipSMS = false;
        EnableTunnel = false;
		TunnelIP = new String("");
		NAT64 = false;
		PushSingleRegister = false;
		IPVersion = new String("PreferIPV4");
		SipTraversal = new String("Private");
		// Host and port in one string; PushRegister sends it unchanged as the staticip field.
		StaticIP = new String("192.168.0.250:22222");
		SecureRandom random = new SecureRandom();
		// nextInt(999999999) gives 0 to 999999998, so the hex text has at most eight digits: 255
		// becomes "ff" and 999999998 becomes "3b9ac9fe".
		RInstance = Integer.toHexString( random.nextInt( 999999999 ) );
		AccountEnabled = true;
		privateip = true;
		blockregpushcall = false;
	}
	
	// Copying profile into copy, to enable default settings 
	// for new profile from existing; the rules and codec lists are copied item by item, so
	// editing the new profile's leaves the original's alone
	public Profile(Profile profile) {
		Rules = new ArrayList<DialRule>();
		// profile.Rules must not be null, because the loop reads it directly, while the pair lists
		// below go through CopyPairs, which passes a null list through as null.
		for (DialRule rule : profile.Rules) {
			DialRule copy = new DialRule();
			copy.matchPattern = rule.matchPattern;
			copy.prefixRemove = rule.prefixRemove;
			copy.prefixAdd = rule.prefixAdd;
			Rules.add(copy);
		}
		VideoCodecsWifiArray = CopyPairs(profile.VideoCodecsWifiArray);
		CodecsWifiArray = CopyPairs(profile.CodecsWifiArray);
		Codecs3GArray = CopyPairs(profile.Codecs3GArray);
		VideoCodecs3GArray = CopyPairs(profile.VideoCodecs3GArray);
		AccountName = profile.AccountName;
		Username = profile.Username;
		Password = profile.Password;
		Domain = profile.Domain;
		Subdomain = profile.Subdomain;
		Displayname = new String("");
		Authuser = new String("");
		Proxy = profile.Proxy;
		VoicemailNo = profile.VoicemailNo;
		DTMFMode = profile.DTMFMode;
		Transport = profile.Transport;
		IncomingCalls = profile.IncomingCalls;
		EnableUdpKeepalives = profile.EnableUdpKeepalives;
		StunServer = profile.StunServer;
		StunEnabled = profile.StunEnabled;
		Stun3GEnabled = profile.Stun3GEnabled;
		GlobalIP = profile.GlobalIP;
		GlobalIP3g = profile.GlobalIP3g;
		SubscribeMWI = profile.SubscribeMWI;
		ProxyRequireNortel = profile.ProxyRequireNortel;
		OutboundEnabled = profile.OutboundEnabled;
		OutboundDomain = profile.OutboundDomain;
		OutboundTransport = profile.OutboundTransport;
		EncryptAudio = profile.EncryptAudio;
		// ProfileId and RInstance are drawn anew and PushProfileIdList starts empty, so the copy
		// is sent to the push service under its own identifier rather than the source's.
		SecureRandom randomgen = new SecureRandom();
        // this number will probably not contain 9 digits, 
        // but that doesn't actually matter as it will still be unique
        ProfileId = randomgen.nextInt( 999999999 );
        PushProfileIdList = new ArrayList<Integer> ();
        RegExpiry = profile.RegExpiry;
        UdpInterval = profile.UdpInterval;
        balanceCheck = profile.balanceCheck;
        balance = profile.balance;
        EnableSipVideo = profile.EnableSipVideo;
        OfferSipVideo = profile.OfferSipVideo;
        AutoSendVideo = profile.AutoSendVideo;
        AutoSpeakerOn = profile.AutoSpeakerOn;
        EnableSipSMS = profile.EnableSipSMS;
        EnableTunnel = profile.EnableTunnel;
		TunnelIP = profile.TunnelIP;
		NAT64 = profile.NAT64;
		ProvisionUsername = profile.ProvisionUsername;
		ProvisionPassword = profile.ProvisionPassword;
		SipTraversal = profile.SipTraversal;
		StaticIP = profile.StaticIP;
		IPVersion = profile.IPVersion;
		PushSingleRegister = profile.PushSingleRegister;
		SecureRandom random = new SecureRandom();
		RInstance = Integer.toHexString( random.nextInt( 999999999 ) );
		AccountEnabled = profile.AccountEnabled;
		privateip = profile.privateip;
		blockregpushcall = profile.blockregpushcall;
	
	}
	
	/** A list of new pairs with the same codecs and flags; null stays null. */
	private static ArrayList<SerializablePair> CopyPairs(ArrayList<SerializablePair> pairs) {
		if (pairs == null)
			return null;
		ArrayList<SerializablePair> copy = new ArrayList<SerializablePair>();
		for (SerializablePair pair : pairs)
			copy.add(new SerializablePair(pair.first, pair.second));
		return copy;
	}

	/**
	 * Replaces CodecsWifiArray and Codecs3GArray with new lists on each call. It needs
	 * SharedSettings.Instance() with a config and user preferences, and in session-cloud mode the
	 * application context as well.
	 */
	public void completeCodecs() {
		SharedSettings settings = SharedSettings.Instance();
    	Config config = settings.GetConfig();
    	
    	
		CodecsWifiArray = new ArrayList<SerializablePair> ();
    	if(!config.sessioncloud)
    	{
    		// When G729 is allowed, it appears exactly once: first and enabled if the low-bitrate
    		// preference is on, otherwise last and disabled. With UseG729 true and lowbitrate
    		// false, the list is GSM, iLBC, G711U, G711A, G722, then G729A switched off.
    		if(config.UseG729() && settings.UserPrefs().lowbitrate) 
			{
    			CodecsWifiArray.add (new SerializablePair("G729A", true));
			}
    		CodecsWifiArray.add (new SerializablePair("GSM", true));
			CodecsWifiArray.add (new SerializablePair("iLBC", true));
			CodecsWifiArray.add (new SerializablePair("G711U", true));
			CodecsWifiArray.add (new SerializablePair("G711A", true));
			CodecsWifiArray.add (new SerializablePair("G722", true));
			if(config.UseG729() && !settings.UserPrefs().lowbitrate) 
			{
				CodecsWifiArray.add(new SerializablePair("G729A", false));
			}
    	}
    	else
		{
			// In session-cloud mode, the order comes from the resource array and every entry is
			// enabled. "G729" maps to "G729A" and "ILBC" to "iLBC", and any other unrecognised
			// name is skipped, so ["ILBC", "OPUS", "G711U"] yields iLBC then G711U.
			String[] CodecsArray = SessionTalkApp.getContext().getResources().getStringArray(R.array.wifiCodecArray);
			ArrayList<String> codeclist = new ArrayList<String>(Arrays.asList(CodecsArray));
			
			for(String item : codeclist) {
				if(item.equals("G729")) {
					CodecsWifiArray.add(new SerializablePair("G729A", true));
				}
				else if(item.equals("ILBC")) {
					CodecsWifiArray.add(new SerializablePair("iLBC", true));
				}
				else if(item.equals("G711U")) {
					CodecsWifiArray.add(new SerializablePair("G711U", true));
				}
				else if(item.equals("G711A")) {
					CodecsWifiArray.add(new SerializablePair("G711A", true));
				}
				else if(item.equals("GSM")) {
					CodecsWifiArray.add(new SerializablePair("GSM", true));
				}
				else if(item.equals("G722")) {
					CodecsWifiArray.add(new SerializablePair("G722", true));
				}
			}
		}
		
		// Video codecs are added only outside session-cloud mode, to both the wifi and 3G lists,
		// with VP8 ahead of H264; in session-cloud mode both video lists keep whatever they held.
		if(!config.sessioncloud)
    	{
			VideoCodecsWifiArray.add (new SerializablePair("VP8", true));
			VideoCodecsWifiArray.add (new SerializablePair("H264", true));
			VideoCodecs3GArray.add (new SerializablePair("VP8", true));
			VideoCodecs3GArray.add (new SerializablePair("H264", true));
    	}
		
		// Built by the same rules as the wifi list, reading the threeGCodecArray resource instead
		// in session-cloud mode.
		Codecs3GArray = new ArrayList<SerializablePair> ();
		if(!config.sessioncloud)
    	{
			if(config.UseG729() && settings.UserPrefs().lowbitrate) 
			{
				Codecs3GArray.add(new SerializablePair("G729A", true));
			}
			Codecs3GArray.add(new SerializablePair("GSM", true));
			Codecs3GArray.add(new SerializablePair("iLBC", true));
			Codecs3GArray.add(new SerializablePair("G711U", true));
			Codecs3GArray.add(new SerializablePair("G711A", true));
			Codecs3GArray.add(new SerializablePair("G722", true));
			if(config.UseG729() && !settings.UserPrefs().lowbitrate) 
			{
				Codecs3GArray.add(new SerializablePair("G729A", false));
			}
    	}
		else
		{
			String[] CodecsArray = SessionTalkApp.getContext().getResources().getStringArray(R.array.threeGCodecArray);
			ArrayList<String> codecstringlist = new ArrayList<String>(Arrays.asList(CodecsArray));
			
			for(String item : codecstringlist) {
				if(item.equals("G729")) {
					Codecs3GArray.add(new SerializablePair("G729A", true));
				}
				else if(item.equals("ILBC")) {
					Codecs3GArray.add(new SerializablePair("iLBC", true));
				}
				else if(item.equals("G711U")) {
					Codecs3GArray.add(new SerializablePair("G711U", true));
				}
				else if(item.equals("G711A")) {
					Codecs3GArray.add(new SerializablePair("G711A", true));
				}
				else if(item.equals("GSM")) {
					Codecs3GArray.add(new SerializablePair("GSM", true));
				}
				else if(item.equals("G722")) {
					Codecs3GArray.add(new SerializablePair("G722", true));
				}
			}
		}
	}
	
	public void completeAor() {
		if (!Subdomain.equals("")) {
			if (!Displayname.equals("")) {
				Aor = "\"" + Displayname + "\" <sip:" + Username+"@"+Subdomain+"."+Domain + ">";
			} else {
				Aor = "sip:" + Username+"@"+Subdomain+"."+Domain;
			}
		} else {
			if (!Displayname.equals("")) {
				Aor = "\"" + Displayname + "\" <sip:" + Username+"@"+Domain + ">";
			} else {
				Aor = "sip:" + Username+"@"+Domain;
			}
		}
	}
}
