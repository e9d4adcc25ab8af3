/*
 * An Android activity that edits one SIP account, the static tmpProfile, through preference
 * fragments backed by the default SharedPreferences. On resume, loadTMpPreferences copies the
 * profile's fields into those preferences. On pause and on Back, saveTmpPreferences copies the
 * edited values back into the profile. On Back from the main screen, a profile with username,
 * password, account name and domain is stored in the SharedSettings account list and saved through
 * the bound BackgroundEngine; otherwise a yes/no dialog offers to drop it. The service is bound
 * from onStart to onStop, and a broadcast receiver for the app's stop intent finishes the screen.
 * tmpProfile and mNewaccount are static and never assigned here, so they must be set before the
 * screen runs.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

import java.util.ArrayList;
import java.util.List;

    public class SIPAccount extends AppBaseActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback{
        /**
         * Id that onBackPressed passes to showDialog and onCreateDialog switches on; any other id
         * yields no dialog.
         */
        private static final int DIALOG_YES_NO_MESSAGE = 1;
        /**
         * Null until onServiceConnected runs. saveProfiles and onBackPressed call it without a
         * null check, so a call before connection throws and is caught in onBackPressed.
         */
        private BackgroundEngine mService;
        /**
         * Set from the bindService result and again on connection. onStop unbinds only while it is
         * true and then clears it, so a second onStop does not unbind twice.
         */
        boolean mBound = false;
    private static final String SIP_TAG = "SIP Detail screen";
        /**
         * Registered in onCreate and unregistered in onDestroy. Any exception from finishing is
         * swallowed.
         */
        private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                try{
                    EndActivity();
                }
                catch(Exception e)
                {}
            }
        };

        private void EndActivity()
        {
            this.finish();
        }

        /**
         * Returns the bound service, or null before the first connection.
         */
        public BackgroundEngine Service() {
            return mService;
        }

        /**
         * Static, so it is shared by every instance. When true, Back adds the profile to the list
         * and starts its first registration, and saveProfiles reports a new account instead of a
         * change.
         */
        public static boolean mNewaccount;
        /**
         * The one object every load and save works on; onBackPressed puts this same instance into
         * the shared account list.
         */
        public static Profile tmpProfile;
        private ArrayList<Profile> test;

        SwitchPreferenceCompat mAccountEnabled;
        EditTextPreference mAccountName;
        EditTextPreference mAuth;
        CheckBoxPreference mAutoSendVideo;
        CheckBoxPreference mAutoSpeakerOn;
        EditTextPreference mBalanceCheck;
        EditTextPreference mDisplayname;
        EditTextPreference mDomain;
        ListPreference mDtmf;
        CheckBoxPreference mEnableSipSMS;
        CheckBoxPreference mEnableSipVideo;
        CheckBoxPreference mEnableTunnel;
        ListPreference mEncryptAudio;
        EditTextPreference mForward;
        CheckBoxPreference mGlobalip;
        CheckBoxPreference mGlobalip3G;
        ListPreference mIPVersionPreference;
        CheckBoxPreference mIncoming;
        CheckBoxPreference mOfferSipVideo;
        EditTextPreference mOutboundDomain;
        ListPreference mOutboundTransport;
        CheckBoxPreference mOutboundenabled;
        EditTextPreference mPassword;
        EditTextPreference mProxy;
        CheckBoxPreference mProxyRequire;
        EditTextPreference mRegexpiry;
        ListPreference mSipTraversal;
        EditTextPreference mStaticIP;
        CheckBoxPreference mStun;
        CheckBoxPreference mStun3G;
        EditTextPreference mStunserver;
        EditTextPreference mSubdomain;
        CheckBoxPreference mSubscribe;
        ListPreference mTransport;
        EditTextPreference mTunnelIP;
        CheckBoxPreference mUdpenabled;
        EditTextPreference mUdpinterval;
        EditTextPreference mUsername;
        EditTextPreference mVoicemail;

        /**
         * Shows the layout, attaches the main preference fragment, and listens for the app-wide
         * stop broadcast. Any exception here is swallowed, which skips the steps after it.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {

                setContentView(R.layout.sipaccountview);

                getIntent();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // A new screen makes its fragment; a recreated one (after rotation) keeps the
                // fragments the system restores, the advanced settings too if shown, and finds
                // this one by its tag: mPrefsFragment is the instance registered as the change
                // listener.
                mPrefsFragment = (SipPrefsFragment) fragmentManager.findFragmentByTag("sipprefs");
                if (mPrefsFragment == null) {
                    mPrefsFragment = new SipPrefsFragment();
                    fragmentTransaction.replace(R.id.sipaccountframe, mPrefsFragment, "sipprefs");
                }
                fragmentTransaction.commit();

                // Any broadcast with the app's stop action finishes this screen through
                // mEndAppReceiver.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SessionTalkApp.StopAppIntentName());
                registerReceiver(mEndAppReceiver, intentFilter);


            }
            catch(Exception e)
            {}
        }
        /**
         * Called when a nested PreferenceScreen inside the main fragment is tapped. That screen
         * opens as its own AdvancedPrefsFragment, rooted at the screen's key and tagged with it.
         * Returning true tells the preference library the navigation is handled.
         */
        @Override
        public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            mAdvancedFragment = new AdvancedPrefsFragment();
            Bundle args = new Bundle();
            args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, pref.getKey());
            mAdvancedFragment.setArguments(args);
            // Replace the existing Fragment with the new Fragment
            ft.replace(R.id.sipaccountframe, mAdvancedFragment, pref.getKey());
            // Putting it on the back stack lets onBackPressed pop back to the main fragment
            // without validating or saving.
            ft.addToBackStack(null);
            ft.commit();
            return true;
        }
        /**
         * The same instance must be registered in onResume and unregistered in onPause, or the
         * listener stays attached.
         */
        SipPrefsFragment mPrefsFragment;
        AdvancedPrefsFragment mAdvancedFragment;
        @Override
        public void onResume()
        {
            super.onResume();
            // The load runs before the listener is registered, so the fragment is not told about
            // every key the load rewrites. Because onPause stored the edits in tmpProfile,
            // returning to the screen restores them.
            loadTMpPreferences();
            PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(mPrefsFragment);
        }

        @Override
        public void onPause()
        {
            super.onPause();
            // Edits are copied into tmpProfile before the listener is dropped. The next onResume
            // then reloads them after clearing the preferences.
            saveTmpPreferences();
            PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPrefsFragment);

        }

        /**
         * Has the service persist all profiles, then sends it the profile id as either a new
         * account or a changed one. A null mService throws here.
         */
        public void saveProfiles()
        {
            mService.SaveProfiles();
            if(mNewaccount)
            {
                mService.NewAccountAdded(tmpProfile.ProfileId);
            }
            else
            {
                mService.ProfileChanged(tmpProfile.ProfileId);
            }

        }
        @Override
        protected Dialog onCreateDialog(int id) {
            switch(id)
            {
                case DIALOG_YES_NO_MESSAGE:
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.dismissprofilemessage)
                            .setTitle(R.string.dismissprofiletitle)
                            .setCancelable(false)
                            .setPositiveButton("Yes",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            SIPAccount.this.finish();
                                        }
                                    })
                            .setNegativeButton("No",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                    return builder.create();

            }
            return null;
        }

        @Override
        protected void onStart() {
            super.onStart();
            Log.v(SIP_TAG, " SIP Detail start Activity");
            // Bind to BackgroundEngine
            Intent intent = new Intent(this, BackgroundEngine.class);
            // Binding through the application context keeps the binding independent of this
            // activity's context; it is released in onStop (even before the connection arrives),
            // so mService is available only between connection and stop.
            mBound = getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);

        }

        @Override
        protected void onDestroy() {
            super.onDestroy();
            setResult(2);
            unregisterReceiver(mEndAppReceiver);
            mEndAppReceiver = null;

        }

        @Override
        protected void onStop() {
            super.onStop();
            Log.v(SIP_TAG, " SIP Detail stop Activity");
            try {
                // Unbind from the service
                if(mBound)
                {
                    getApplicationContext().unbindService(mConnection);
                    mBound = false;
                }
            }
            catch(Exception e)
            {
                Log.v(SIP_TAG,"Exception thrown unbinding service");
            }
            setResult(2);
        }
        /**
         * Inside an advanced screen, Back only pops that screen. On the main screen it copies the
         * edits into tmpProfile, then either stores and saves a complete profile and leaves, or
         * asks before discarding an incomplete one.
         */
        public void onBackPressed()
        {
            try {
                // Checks for a null list first; any attached AdvancedPrefsFragment sends Back
                // straight to the default handling.
                List<Fragment> fragList = getSupportFragmentManager().getFragments();
                if (fragList != null)
                    for (Fragment frag : fragList) {

                        if (frag instanceof AdvancedPrefsFragment) {
                            super.onBackPressed();
                            return;
                        }
                    }
                // The screen has not paused yet, so the latest preference values must be pulled
                // into tmpProfile before they are checked.
                saveTmpPreferences();
                // All four fields must be non-empty; for example, an empty password with the other
                // three filled opens the dialog. In sessioncloud mode the account name and domain
                // are not read from preferences, and with external provisioning neither are the
                // username and password. Those checks then test values the profile already held. A
                // null field throws and is caught, and the screen stays open.
                if(!tmpProfile.Username.equals("") && !tmpProfile.Password.equals("") && !tmpProfile.AccountName.equals("") && !tmpProfile.Domain.equals(""))
                {
                    SharedSettings ss = SharedSettings.Instance();

                    if(mNewaccount)
                    {
                        // A new profile is added to the shared list (once, however often Back is
                        // pressed) and a first registration (or tunnel registration) is started;
                        // mService is null if the service has not connected yet, which lands in the
                        // catch and leaves the screen open.
                        if(!ss.SipAccounts().contains(tmpProfile))
                            ss.SipAccounts().add(tmpProfile);
                        setResult(2);

                        if(tmpProfile.EnableTunnel)
                        {
                            Events.StartTunnelRegEvent evt = new Events.StartTunnelRegEvent(tmpProfile.ProfileId);
                            mService.SendTunnelEvent(evt);
                        }
                        else
                        {
                            Events.RegInitEvent evt = new Events.RegInitEvent(tmpProfile.ProfileId);
                            mService.SendRegistrationEvent(evt);
                        }
                    }
                    else
                    {
                        // Puts tmpProfile in place of the list entry with the same ProfileId.
                        // set() does not change the list's size, so the for-each does not fail. If
                        // no id matches, the list is unchanged.
                        for(Profile p:ss.SipAccounts())
                        {
                            if(p.ProfileId == tmpProfile.ProfileId)
                            {
                                int index = ss.SipAccounts().indexOf(p);
                                ss.SipAccounts().set(index, tmpProfile);

                            }
                        }

                    }
                    // A profile that is the only account, such as the first one just added,
                    // becomes active before saving. The size is checked after the add, so the new
                    // profile counts.
                    if(ss.SipAccounts().size()==1)
                        tmpProfile.active = true;
                    // If the service is not connected this throws. Back is then not completed, but
                    // the list changes above are already applied.
                    saveProfiles();

                    super.onBackPressed();
                }
                else
                {
                    // The profile is incomplete, so the user is asked whether to discard it.
                    showDialog(DIALOG_YES_NO_MESSAGE);
                }
            }
            catch(Exception e)
            {
                Log.v(SIP_TAG,"Exception thrown unbinding service");
            }

        }
        /**
         * Rebuilds the default preferences from tmpProfile: the editor clears every key, then
         * writes only the keys that apply to the current mode. Keys left out are absent, so their
         * widgets fall back to their own defaults. The clear and the writes are staged on the
         * editor, so an exception before commit leaves the stored preferences unchanged.
         */
        public void loadTMpPreferences()
        {
            try
            {
            SharedSettings ss = SharedSettings.Instance();
            Config cfg = ss.GetConfig();

            SharedPreferences.Editor prefsToSave = PreferenceManager.getDefaultSharedPreferences(this).edit();
            prefsToSave.clear();
            String appType = getString(R.string.sessioncloud_type);
            // The ternary binds looser than ||, so the test reads (whitelabel || brand) ? resource
            // flag : config flag. White-label and brand builds take the flag from resources; every
            // other type takes it from Config.
            boolean externalProv = appType.equals(OperatorActivity.WHITELABEL) ||
                    appType.equals(OperatorActivity.BRAND) ? getResources().getBoolean(R.bool.external_provisioning) : ss.GetConfig().externalProvisioning;
            // With sessioncloud and external provisioning, the username and password keys edit the
            // provisioning credentials, not the SIP ones.
            if (cfg.sessioncloud && externalProv) {
                prefsToSave.putString("username", tmpProfile.ProvisionUsername);
                prefsToSave.putString("password", tmpProfile.ProvisionPassword);
            } else {
                prefsToSave.putString("username", tmpProfile.Username);
                prefsToSave.putString("password", tmpProfile.Password);
            }
            prefsToSave.putString("displayname", tmpProfile.Displayname);

            prefsToSave.putBoolean("accountenabled", tmpProfile.AccountEnabled);

            prefsToSave.putBoolean("enable_sip_sms", tmpProfile.EnableSipSMS);
            prefsToSave.putBoolean("enable_sip_video", tmpProfile.EnableSipVideo);
            prefsToSave.putBoolean("offer_sip_video", tmpProfile.OfferSipVideo);
            prefsToSave.putBoolean("auto_send_video", tmpProfile.AutoSendVideo);
            prefsToSave.putBoolean("auto_speaker_on", tmpProfile.AutoSpeakerOn);

            // Outside sessioncloud, every SIP field is exposed. The registration expiry and
            // keepalive interval are stored as strings for the text preferences, and
            // saveTmpPreferences parses them back.
            if(!cfg.sessioncloud)
            {
                prefsToSave.putString("accountname", tmpProfile.AccountName);
                prefsToSave.putString("domain", tmpProfile.Domain);
                prefsToSave.putString("proxy", tmpProfile.Proxy);
                prefsToSave.putString("authusername", tmpProfile.Authuser);
                prefsToSave.putString("voicemail", tmpProfile.VoicemailNo);
                prefsToSave.putString("balancecheck", tmpProfile.balanceCheck);

                prefsToSave.putString("dtmfmode", tmpProfile.DTMFMode);
                prefsToSave.putString("transport",tmpProfile.Transport);
                prefsToSave.putString("ipversion",tmpProfile.IPVersion);
                prefsToSave.putString("siptraversal", tmpProfile.SipTraversal);
                prefsToSave.putString("staticip", tmpProfile.StaticIP);
                prefsToSave.putBoolean("incoming", tmpProfile.IncomingCalls);
                prefsToSave.putString("sipregister", Integer.toString(tmpProfile.RegExpiry));
                prefsToSave.putBoolean("udp", tmpProfile.EnableUdpKeepalives);
                prefsToSave.putBoolean("subscribe", tmpProfile.SubscribeMWI);
                prefsToSave.putBoolean("proxyrequire", tmpProfile.ProxyRequireNortel);
                prefsToSave.putString("interval", Integer.toString(tmpProfile.UdpInterval));
                prefsToSave.putBoolean("globalip", tmpProfile.GlobalIP);
                prefsToSave.putBoolean("globalip3G", tmpProfile.GlobalIP3g);
                prefsToSave.putBoolean("stun", tmpProfile.StunEnabled);
                prefsToSave.putBoolean("stun3G", tmpProfile.Stun3GEnabled);
                prefsToSave.putString("stunserver",tmpProfile.StunServer);
                prefsToSave.putBoolean("outbound_proxy_enabled", tmpProfile.OutboundEnabled);
                prefsToSave.putString("outbound_domain", tmpProfile.OutboundDomain);
                prefsToSave.putString("outbound_transport", tmpProfile.OutboundTransport);
                prefsToSave.putString("encrypt_audio", tmpProfile.EncryptAudio);

                prefsToSave.putString("tunnelip", tmpProfile.TunnelIP);
                prefsToSave.putBoolean("enable_tunnel", tmpProfile.EnableTunnel);
            }
            else
            {
                // In sessioncloud mode only some keys are written: transport and audio encryption
                // when useEncryption is set, plus the tunnel keys. preconfiguredType adds the auth
                // user for 1 or 2, and the subdomain for 3 or 2; type 2 gets both, and other
                // values get neither.
                if(cfg.useEncryption)
                {
                    prefsToSave.putString("transport",tmpProfile.Transport);
                    prefsToSave.putString("encrypt_audio", tmpProfile.EncryptAudio);
                }
                prefsToSave.putString("tunnelip", tmpProfile.TunnelIP);
                prefsToSave.putBoolean("enable_tunnel", tmpProfile.EnableTunnel);

                if(cfg.preconfiguredType == 1 || cfg.preconfiguredType == 2)
                    prefsToSave.putString("authusername", tmpProfile.Authuser);
                if(cfg.preconfiguredType == 3 || cfg.preconfiguredType == 2)
                    prefsToSave.putString("subdomain", tmpProfile.Subdomain);
            }
            // commit() writes synchronously, so the fragments see the new values as soon as this
            // returns.
            prefsToSave.commit();
            }
            catch(Exception e)
            {

            }
        }
        /**
         * The reverse of loadTMpPreferences: copies preference values into tmpProfile for the same
         * mode branches. Absent keys take the defaults given here, and some differ from false or
         * empty, for example incoming, udp and globalip default to true.
         */
        public void saveTmpPreferences()
        {
            try
            {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            SharedSettings ss = SharedSettings.Instance();
            Config cfg = ss.GetConfig();
            String appType = getString(R.string.sessioncloud_type);
            boolean externalProv = appType.equals(OperatorActivity.WHITELABEL) ||
                    appType.equals(OperatorActivity.BRAND) ? getResources().getBoolean(R.bool.external_provisioning) : ss.GetConfig().externalProvisioning;
            // Uses the same external-provisioning test as the load, so the same profile fields
            // receive the username and password.
            if (cfg.sessioncloud && externalProv) {
                tmpProfile.ProvisionUsername = prefs.getString("username", "");
                tmpProfile.ProvisionPassword = prefs.getString("password", "");
            } else {
                tmpProfile.Username = prefs.getString("username", "");
                tmpProfile.Password = prefs.getString("password", "");
            }
            tmpProfile.Displayname = prefs.getString("displayname", "");
            
            
            // Default codec lists are built only when missing, so an existing list keeps its order
            // and flags. For Wi-Fi the order is g722, g711u, g711a, gsm, ilbc. Outside
            // sessioncloud, g729 follows, enabled only when the low-bitrate user preference is
            // set.
            if(tmpProfile.CodecsWifiArray==null)
            {
                tmpProfile.CodecsWifiArray = new ArrayList<SerializablePair>();

                tmpProfile.CodecsWifiArray.add(new SerializablePair<String,Boolean>("g722", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair<String,Boolean>("g711u", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair<String,Boolean>("g711a", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair<String,Boolean>("gsm", true));
                tmpProfile.CodecsWifiArray.add(new SerializablePair<String,Boolean>("ilbc", true));
	            if(!cfg.sessioncloud)
                {
                    if(ss.UserPrefs().lowbitrate)
                                tmpProfile.CodecsWifiArray.add(new SerializablePair<String,Boolean>("g729", true));
		            else
                		tmpProfile.CodecsWifiArray.add(new SerializablePair<String,Boolean>("g729", false));
                }
            }
            // For 3G outside sessioncloud, g729 comes first when low bitrate is on. Otherwise it
            // comes last and disabled: gsm, ilbc, g711u, g711a, g722, g729 (off). Sessioncloud
            // gets only those five codecs, with no g729.
            if(tmpProfile.Codecs3GArray==null)
            {
                tmpProfile.Codecs3GArray = new ArrayList<SerializablePair>();

                if(!cfg.sessioncloud)
                {
                    if(ss.UserPrefs().lowbitrate)
                        tmpProfile.Codecs3GArray.add(new SerializablePair<String,Boolean>("g729", true));
                }
                tmpProfile.Codecs3GArray.add(new SerializablePair<String,Boolean>("gsm", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair<String,Boolean>("ilbc", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair<String,Boolean>("g711u", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair<String,Boolean>("g711a", true));
                tmpProfile.Codecs3GArray.add(new SerializablePair<String,Boolean>("g722", true));

                if(!cfg.sessioncloud)
                {
                    if(!ss.UserPrefs().lowbitrate)
                        tmpProfile.Codecs3GArray.add(new SerializablePair<String,Boolean>("g729", false));

                }

            }
            // These flags default to false when their keys are absent.
            tmpProfile.AccountEnabled = prefs.getBoolean("accountenabled", false);
            tmpProfile.EnableSipSMS = prefs.getBoolean("enable_sip_sms", false);
            tmpProfile.EnableSipVideo = prefs.getBoolean("enable_sip_video", false);
            tmpProfile.OfferSipVideo = prefs.getBoolean("offer_sip_video", false);
            tmpProfile.AutoSendVideo = prefs.getBoolean("auto_send_video", false);
            tmpProfile.AutoSpeakerOn = prefs.getBoolean("auto_speaker_on", false);

            if(!cfg.sessioncloud) {
                tmpProfile.AccountName = prefs.getString("accountname", "");
                tmpProfile.Domain = prefs.getString("domain", "");
                tmpProfile.Proxy = prefs.getString("proxy", "");
                tmpProfile.Authuser = prefs.getString("authusername", "");
                tmpProfile.VoicemailNo = prefs.getString("voicemail", "");
                tmpProfile.balanceCheck = prefs.getString("balancecheck", "");


                tmpProfile.DTMFMode = prefs.getString("dtmfmode", "");
                tmpProfile.Transport = prefs.getString("transport", "");
                tmpProfile.IPVersion = prefs.getString("ipversion", "");
                tmpProfile.SipTraversal = prefs.getString("siptraversal", "");
                tmpProfile.StaticIP = prefs.getString("staticip", "");
                tmpProfile.IncomingCalls = prefs.getBoolean("incoming", true);
                // An empty or non-numeric expiry or keepalive interval keeps the profile's old
                // value, and the fields after it are still read.
                try {
                    // "600" and "15" apply only when the key is absent.
                    tmpProfile.RegExpiry = Integer.parseInt(prefs.getString("sipregister", "600"));
                } catch (NumberFormatException e) {}
                tmpProfile.EnableUdpKeepalives = prefs.getBoolean("udp", true);
                try {
                    tmpProfile.UdpInterval = Integer.parseInt(prefs.getString("interval", "15"));
                } catch (NumberFormatException e) {}
                tmpProfile.SubscribeMWI = prefs.getBoolean("subscribe", false);
                tmpProfile.ProxyRequireNortel = prefs.getBoolean("proxyrequire", false);
                tmpProfile.GlobalIP = prefs.getBoolean("globalip", true);
                tmpProfile.GlobalIP3g = prefs.getBoolean("globalip3G", false);
                tmpProfile.StunEnabled = prefs.getBoolean("stun", false);
                tmpProfile.Stun3GEnabled = prefs.getBoolean("stun3G", false);
                tmpProfile.StunServer = prefs.getString("stunserver", "");
                tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                tmpProfile.EncryptAudio = prefs.getString("encrypt_audio", "");
                tmpProfile.TunnelIP = prefs.getString("tunnelip", "");
                tmpProfile.EnableTunnel = prefs.getBoolean("enable_tunnel", false);

                // Turning the tunnel on forces the outbound proxy on, with transport "TUNNEL" and
                // domain equal to TunnelIP, ignoring the outbound preferences. The next load
                // writes these forced values back into the outbound keys.
                if (tmpProfile.EnableTunnel) {
                    tmpProfile.OutboundEnabled = true;
                    tmpProfile.OutboundTransport = "TUNNEL";
                    tmpProfile.OutboundDomain = tmpProfile.TunnelIP;
                }
                else {
                    tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                    tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                    tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                }
            }
            else
            {
                // Account name, domain, proxy and the other non-cloud fields are not read here, so
                // they keep the profile's existing values.
                if(cfg.useEncryption) {
                    tmpProfile.Transport = prefs.getString("transport", "");
                    tmpProfile.EncryptAudio = prefs.getString("encrypt_audio", "");
                }

                tmpProfile.TunnelIP = prefs.getString("tunnelip", "");
                tmpProfile.EnableTunnel = prefs.getBoolean("enable_tunnel", false);
                if (tmpProfile.EnableTunnel) {
                    tmpProfile.OutboundEnabled = true;
                    tmpProfile.OutboundTransport = "TUNNEL";
                    tmpProfile.OutboundDomain = tmpProfile.TunnelIP;
                }
                else {
                    // Without the tunnel, the outbound values come from keys the sessioncloud load
                    // never writes. Unless the preference screens stored them, they read back as
                    // false and empty.
                    tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                    tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                    tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                }
                if(cfg.preconfiguredType == 1 || cfg.preconfiguredType == 2)
                    tmpProfile.Authuser = prefs.getString("authusername", "");
                if(cfg.preconfiguredType == 3 || cfg.preconfiguredType == 2)
                    tmpProfile.Subdomain = prefs.getString("subdomain", "");
            }
            // Runs after every field has been copied, so it sees the final values. An exception
            // earlier in this method skips it and leaves only the fields copied so far updated.
            tmpProfile.completeAor();
            }
            catch(Exception e)
            {

            }



        }


        /**
         * Holds the bound service for this screen's lifetime. onStart and onStop bind and unbind
         * through the application context with this same object.
         */
        private ServiceConnection mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName className,
                                           IBinder service) {
                // Bound to BackgroundEngine, cast the IBinder and get the service instance
                Log.v(SIP_TAG, " SIP Detail onServiceConnected");
                // The cast succeeds only for a binder returned by the local service in the same
                // process.
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                mService = binder.getService();
                // Records the binding again in case bindService was issued before a prior unbind
                // completed.
                mBound = true;

            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                // Only the flag changes; a later call through mService still uses the stale
                // reference.
                Log.v(SIP_TAG, " SIP Detail onServiceDisconnected");
                // mService is left set; only mBound is cleared.
                mBound = false;
            }
        };
    }
