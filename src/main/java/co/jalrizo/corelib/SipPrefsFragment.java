/*
 * Builds the SIP account settings screen for the SIPAccount activity that hosts it, and keeps that
 * screen up to date. onAttach captures the activity and its temporary profile. onCreatePreferences
 * loads the temporary preferences, inflates the XML, stores each widget in a field on the
 * activity, seeds its summary, and removes categories according to the shared Config. Afterwards
 * onSharedPreferenceChanged refreshes the summary of the edited key, and for the account enabled
 * switch it sends registration or tunnel events through the activity's service and saves the
 * profiles. The activity's widget fields are shared state: the change handler calls setSummary on
 * fields that onCreatePreferences or HandlePreconfiguredType assigned.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.preference.SwitchPreferenceCompat;

/**
 * The fragment takes its owning SIPAccount from the activity it is attached to, so the system can
 * also recreate it on its own after a configuration change.
 */
public class SipPrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Created when the fragment's fields are initialised, so it is bound to the Looper of the
	 * thread that builds the fragment. The delayed tunnel start posted on it runs on that thread.
	 */
	Handler mHandler = new Handler();

	/**
	 * Set in onAttach by a cast, so attaching to a context that is not a SIPAccount throws
	 * ClassCastException. It is null before attach, and every widget field this fragment fills
	 * lives on it.
	 */
	SIPAccount mActivity;
	/**
	 * Supplies the ProfileId and the EnableTunnel flag that decide which registration events are
	 * sent. AccountEnabled is written here before the profiles are saved.
	 */
	Profile tmpProfile;
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (SIPAccount) context;
		// The profile is captured once at attach, so a later change to SIPAccount.tmpProfile
		// is not seen here; every registration event and the dial rules screen act on this
		// captured instance.
		tmpProfile = SIPAccount.tmpProfile;
	}

	/**
	 * Saves the temporary preferences first, then opens the dial rules list. The profile is handed
	 * over only through the static DialRulesList.prof, because the intent carries no extras, so
	 * that assignment has to happen before startActivity. The fragment is passed to the dial rule
	 * preference as its external listener in onCreatePreferences.
	 */
	public void onPreferenceClick() {
		mActivity.saveTmpPreferences();
		Intent i = new Intent(mActivity, DialRulesList.class);
		DialRulesList.prof = tmpProfile;
		startActivity(i);
		return;
	}

	/**
	 * Runs after onAttach, so mActivity is already set. UserPrefs and loadTMpPreferences both run
	 * before addPreferencesFromResource, so the inflated widgets are created only after that
	 * loading has finished. The whole body sits in one try block: a failure at any step skips
	 * every lookup, summary and removal after it.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		try {
			SharedSettings ss = SharedSettings.Instance();

			ss.UserPrefs();

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();


			mActivity.loadTMpPreferences();

			addPreferencesFromResource(R.xml.sipaccount);

			// Config.sessioncloud picks the layout. False keeps the full manual account screen;
			// true treats the account as preconfigured and hands pruning to
			// HandlePreconfiguredType.
			Config config = ss.GetConfig();
			// Each widget found is stored on the activity, so the activity and the change handler
			// below work on the same instances. A key missing from the XML gives null, and the
			// setSummary call that follows would throw into the catch at the end.
			mActivity.mUsername = (EditTextPreference)findPreference("username");
			mActivity.mUsername.setSummary(prefs.getString("username", ""));
			mActivity.mPassword = (EditTextPreference)findPreference("password");

			// The summary shows one asterisk per character instead of the password; for example, a
			// six-character text becomes "******". A null text, meaning nothing is stored yet,
			// leaves the summary unset.
			if (mActivity.mPassword.getText() != null) {
				String mask = "";
				for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
					mask += "*";
				}
				mActivity.mPassword.setSummary(mask);
			}

			mActivity.mDisplayname = (EditTextPreference)findPreference("displayname");
			mActivity.mDisplayname.setSummary(prefs.getString("displayname", ""));

			mActivity.mAccountEnabled = (SwitchPreferenceCompat) findPreference("accountenabled");
			// Boolean summaries use the string resources. A key that was never stored reads as
			// false and shows the disabled text.
			if (prefs.getBoolean("accountenabled", false))
				mActivity.mAccountEnabled.setSummary(getString(R.string.checkbox_enabled));
			else
				mActivity.mAccountEnabled.setSummary(getString(R.string.checkbox_disabled));


			// The tunnel category is removed here, before HandlePreconfiguredType runs, so that
			// method later finds tunnel_category null and has to check for it.
			if (config.sessioncloud) {
				PreferenceCategory tunnelcategory = (PreferenceCategory)findPreference("tunnel_category");
				getPreferenceScreen().removePreference(tunnelcategory);
			}


			if (!config.sessioncloud) {
				// Passes this fragment to the dial rule preference as its external listener.
				// Without the null check, an XML without dialrulepref would abort the setup.
				DialRulePreference customPref = (DialRulePreference) findPreference("dialrulepref");
				if (customPref != null)
					customPref.setExternalListener(this);

				mActivity.mAccountName = (EditTextPreference)findPreference("accountname");
				mActivity.mAccountName.setSummary(prefs.getString("accountname", ""));


				PreferenceCategory servercategory = (PreferenceCategory)findPreference("server_details");
				mActivity.mSubdomain = (EditTextPreference)findPreference("subdomain");
				// Manual accounts never show subdomain. In the preconfigured path only types 2 and
				// 3 keep it.
				if (mActivity.mSubdomain != null)
					servercategory.removePreference(mActivity.mSubdomain);

				mActivity.mDomain = (EditTextPreference)findPreference("domain");
				mActivity.mDomain.setSummary(prefs.getString("domain", ""));

				mActivity.mProxy = (EditTextPreference)findPreference("proxy");
				mActivity.mProxy.setSummary(prefs.getString("proxy", ""));
				mActivity.mAuth = (EditTextPreference)findPreference("authusername");
				mActivity.mAuth.setSummary(prefs.getString("authusername", ""));
				mActivity.mVoicemail = (EditTextPreference)findPreference("voicemail");
				mActivity.mVoicemail.setSummary(prefs.getString("voicemail", ""));

				mActivity.mBalanceCheck = (EditTextPreference) findPreference("balancecheck");
				mActivity.mBalanceCheck.setSummary(prefs.getString("balancecheck", ""));

				mActivity.mDtmf = (ListPreference)findPreference("dtmfmode");
				mActivity.mDtmf.setSummary(prefs.getString("dtmfmode", ""));
				mActivity.mTransport = (ListPreference)findPreference("transport");
				// When transport has never been stored, getString returns "" and setValueIndex(0)
				// selects the first list entry. ListPreference persists the value it is given, so
				// the re-read for the summary returns that entry rather than an empty string. A
				// stored value is left untouched.
				String trans = prefs.getString("transport", "");
				if (trans.equals("")) {
					mActivity.mTransport.setValueIndex(0);
				}

				mActivity.mTransport.setSummary(prefs.getString("transport", ""));

				mActivity.mIncoming = (CheckBoxPreference) findPreference("incoming");
				if (prefs.getBoolean("incoming", false))
					mActivity.mIncoming.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mIncoming.setSummary(getString(R.string.checkbox_disabled));

				mActivity.mRegexpiry = (EditTextPreference)findPreference("sipregister");
				mActivity.mRegexpiry.setSummary(prefs.getString("sipregister", ""));

				mActivity.mSubscribe = (CheckBoxPreference) findPreference("subscribe");
				if (prefs.getBoolean("subscribe", false))
					mActivity.mSubscribe.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mSubscribe.setSummary(getString(R.string.checkbox_disabled));


				mActivity.mProxyRequire = (CheckBoxPreference) findPreference("proxyrequire");
				if (prefs.getBoolean("proxyrequire", false))
					mActivity.mProxyRequire.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mProxyRequire.setSummary(getString(R.string.checkbox_disabled));

				mActivity.mUdpenabled = (CheckBoxPreference) findPreference("udp");
				if (prefs.getBoolean("udp", false))
					mActivity.mUdpenabled.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mUdpenabled.setSummary(getString(R.string.checkbox_disabled));

				mActivity.mUdpinterval = (EditTextPreference)findPreference("interval");
				mActivity.mUdpinterval.setSummary(prefs.getString("interval", ""));

				mActivity.mStun = (CheckBoxPreference) findPreference("stun");
				if (prefs.getBoolean("stun", false))
					mActivity.mStun.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mStun.setSummary(getString(R.string.checkbox_disabled));

				mActivity.mStun3G = (CheckBoxPreference) findPreference("stun3G");
				if (prefs.getBoolean("stun3G", false))
					mActivity.mStun3G.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mStun3G.setSummary(getString(R.string.checkbox_disabled));

				mActivity.mStunserver = (EditTextPreference)findPreference("stunserver");
				mActivity.mStunserver.setSummary(prefs.getString("stunserver", ""));

				mActivity.mOutboundenabled = (CheckBoxPreference) findPreference("outbound_proxy_enabled");
				if (prefs.getBoolean("outbound_proxy_enabled", false))
					mActivity.mOutboundenabled.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mOutboundenabled.setSummary(getString(R.string.checkbox_disabled));

				mActivity.mOutboundDomain = (EditTextPreference)findPreference("outbound_domain");
				mActivity.mOutboundDomain.setSummary(prefs.getString("outbound_domain", ""));

				mActivity.mOutboundTransport = (ListPreference)findPreference("outbound_transport");
				// Same default rule as transport: an empty outbound transport becomes the first
				// entry before its summary is read.
				String outbound = prefs.getString("outbound_transport", "");
				if (outbound.equals("")) {
					mActivity.mOutboundTransport.setValueIndex(0);
				}
				mActivity.mOutboundTransport.setSummary(prefs.getString("outbound_transport", ""));

				mActivity.mEncryptAudio = (ListPreference)findPreference("encrypt_audio");
				// An empty encrypt_audio value is likewise replaced by the first entry, so the
				// summary never starts out blank.
				String encrypt = prefs.getString("encrypt_audio", "");
				if (encrypt.equals("")) {
					mActivity.mEncryptAudio.setValueIndex(0);
				}

				mActivity.mEncryptAudio.setSummary(prefs.getString("encrypt_audio", ""));

				// A free version drops the whole dial plan category from the screen.
				if (SharedSettings.Instance().freeVersion()) {
					PreferenceCategory dialplanCategory = (PreferenceCategory)findPreference("dial_plan");
					getPreferenceScreen().removePreference(dialplanCategory);
				}

				// Tunnel support follows the text of the use_tunnel resource. Only an exact,
				// case-sensitive "Yes" keeps the tunnel widgets; any other text disables
				// enable_tunnel and removes the category, and then mTunnelIP is not looked up at
				// all.
				String tunneluse = getString(R.string.use_tunnel);

				if (tunneluse.equals("Yes")) {
					mActivity.mEnableTunnel = (CheckBoxPreference) findPreference("enable_tunnel");
					if (prefs.getBoolean("enable_tunnel", false))
						mActivity.mEnableTunnel.setSummary(getString(R.string.checkbox_enabled));
					else
						mActivity.mEnableTunnel.setSummary(getString(R.string.checkbox_disabled));

					mActivity.mTunnelIP = (EditTextPreference)findPreference("tunnelip");
					mActivity.mTunnelIP.setSummary(prefs.getString("tunnelip", ""));

				}

				else {

					PreferenceCategory tunnelcategory = (PreferenceCategory)findPreference("tunnel_category");

					// mEnableTunnel is stored and disabled before its category is detached, so the
					// field still refers to a real widget when the change handler later sets its
					// summary.
					mActivity.mEnableTunnel = (CheckBoxPreference) findPreference("enable_tunnel");
					mActivity.mEnableTunnel.setEnabled(false);
					getPreferenceScreen().removePreference(tunnelcategory);

				}
			}

			else {
				//this is a preconfigured account
				if (config.BrandedConfig() == Config.BASIC) {
					PreferenceScreen advancedPrefs = (PreferenceScreen) findPreference("account_advanced");

					// BASIC, ADVANCED and PREMIUM all end in this same call. Any other
					// BrandedConfig value leaves the inflated layout as it is, apart from the
					// tunnel category already removed above.
					HandlePreconfiguredType(config);
				}

				else if (config.BrandedConfig() == Config.ADVANCED) {
					PreferenceScreen advancedPrefs = (PreferenceScreen) findPreference("account_advanced");

					HandlePreconfiguredType(config);
				}

				else if (config.BrandedConfig() == Config.PREMIUM) {
					HandlePreconfiguredType(config);
				}



			}
		}
		catch (Exception e) {
			// Any exception during setup ends here. The screen keeps whatever was looked up and
			// pruned before the failing step.
			Log.e("SessionCloud", e.toString());
		}
	}



	/**
	 * Prunes the inflated screen for a preconfigured account. dial_plan is always removed, and
	 * tunnel_category is removed only when config.useTunnel is false and the category is still
	 * attached. PreconfiguredType then picks the layout: 0 drops the server category and the auth
	 * username; 1 drops only the server category; 2 keeps the server category but drops proxy and
	 * domain and retitles subdomain; 3 does what 2 does and also drops the auth username. Any
	 * other value changes nothing further.
	 */
	public void HandlePreconfiguredType(Config config) {
		PreferenceScreen prefScreen = getPreferenceScreen();
		PreferenceCategory accountcategory = (PreferenceCategory)findPreference("account_details");
		PreferenceCategory servercategory = (PreferenceCategory)findPreference("server_details");
		PreferenceCategory rulescategory = (PreferenceCategory)findPreference("dial_plan");
		PreferenceCategory tunnelcategory = (PreferenceCategory)findPreference("tunnel_category");
		prefScreen.removePreference(rulescategory);

		//user does not want to use tunnel
		if (config.useTunnel == false)
			if (tunnelcategory != null)
				prefScreen.removePreference(tunnelcategory);

		if (config.PreconfiguredType() == 0) {
			prefScreen.removePreference(servercategory);
			// mAuth is stored before the widget is removed, so the activity field refers to a
			// detached preference rather than being left unset.
			mActivity.mAuth = (EditTextPreference)findPreference("authusername");
			accountcategory.removePreference(mActivity.mAuth);

		}
		else if (config.PreconfiguredType() == 1) {
			prefScreen.removePreference(servercategory);
		}

		else if (config.PreconfiguredType() == 3) {
			// mProxy and mDomain keep references to the removed widgets, so a later domain summary
			// update in the change handler acts on an object that is no longer shown instead of
			// failing.
			mActivity.mProxy = (EditTextPreference)findPreference("proxy");
			servercategory.removePreference(mActivity.mProxy);
			mActivity.mDomain = (EditTextPreference)findPreference("domain");
			servercategory.removePreference(mActivity.mDomain);
			mActivity.mSubdomain = (EditTextPreference)findPreference("subdomain");
			// In this layout subdomain is the only server entry left, so both its title and its
			// dialog title take the subdomain_preference string.
			mActivity.mSubdomain.setTitle(getString(R.string.subdomain_preference));
			mActivity.mSubdomain.setDialogTitle(getString(R.string.subdomain_preference));

			mActivity.mAuth = (EditTextPreference)findPreference("authusername");
			accountcategory.removePreference(mActivity.mAuth);
		}
		else if (config.PreconfiguredType() == 2) {
			// Type 2 is type 3 without removing the auth username, so authusername stays visible
			// for this type.
			mActivity.mProxy = (EditTextPreference)findPreference("proxy");
			servercategory.removePreference(mActivity.mProxy);
			mActivity.mDomain = (EditTextPreference)findPreference("domain");
			servercategory.removePreference(mActivity.mDomain);
			mActivity.mSubdomain = (EditTextPreference)findPreference("subdomain");
			mActivity.mSubdomain.setTitle(getString(R.string.subdomain_preference));
			mActivity.mSubdomain.setDialogTitle(getString(R.string.subdomain_preference));
		}
	}



	/**
	 * Receives the key that changed. The accountenabled block runs first, independently of what
	 * follows; then the config.sessioncloud branch that applies refreshes the summary of a
	 * matching key. Keys the active branch does not list are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(
			SharedPreferences prefs, String key) {
		try {
			Config config = SharedSettings.Instance().GetConfig();
			if (key.equals("accountenabled")) {
				// Turning the account on sets the profile flag and then starts registration. With
				// a tunnel, a retry event is sent now and mDelayLaunch sends the start event 2000
				// ms later; without one, a single RegInitEvent is sent.
				if (prefs.getBoolean("accountenabled", false)) {
					mActivity.mAccountEnabled.setSummary("Enabled");
					tmpProfile.AccountEnabled = true;
					//initiate the registration procedure

					if (tmpProfile.EnableTunnel) {
						Events.TunnelRegRetryEvent ev = new Events.TunnelRegRetryEvent(tmpProfile.ProfileId);
						mActivity.Service().SendTunnelEvent(ev);

						// The 2000 ms delay keeps the retry event and the tunnel start event
						// apart. mDelayLaunch reads tmpProfile when it runs, not when it is
						// posted.
						mHandler.postDelayed(mDelayLaunch, 2000);
					}
					else {
						Events.RegInitEvent ev = new Events.RegInitEvent(tmpProfile.ProfileId);
						mActivity.Service().SendRegistrationEvent(ev);
					}
				}
				else {
					mActivity.mAccountEnabled.setSummary("Disabled");
					tmpProfile.AccountEnabled = false;

					//initiate the unregistration procedure
					if (tmpProfile.EnableTunnel) {
						// For a tunnelled account the push profile is deleted before the tunnel
						// reset event is sent. A non-tunnelled account gets a background
						// unregister event instead.
						mActivity.Service().Control().DeletePushProfile(tmpProfile.ProfileId);

						Events.TunnelRegReset ev = new Events.TunnelRegReset(tmpProfile.ProfileId);
						mActivity.Service().SendTunnelEvent(ev);

					}
					else {
						Events.BackgroundUnregisterEvent ev = new Events.BackgroundUnregisterEvent(tmpProfile.ProfileId);
						mActivity.Service().SendRegistrationEvent(ev);

					}
				}

				// Runs after the events in both directions, so the saved AccountEnabled matches
				// the request just made. An exception from a service call jumps to the catch and
				// skips this save.
				mActivity.saveProfiles();
			}
			if (!config.sessioncloud) {
				// Manual accounts: one summary refresh for each key of the full layout, chosen by
				// an else-if chain, so at most one branch runs per change.
				if (key.equals("username")) {
					mActivity.mUsername.setSummary(prefs.getString("username", ""));
				} else if (key.equals("password")) {
					// The password widget is looked up again instead of using the stored field,
					// then masked the same way as at creation, one asterisk per character.
					mActivity.mPassword = (EditTextPreference)findPreference("password");
					if (mActivity.mPassword.getText() != null) {
						String mask = "";
						for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
							mask += "*";
						}
						mActivity.mPassword.setSummary(mask);
					}
				}

				else if (key.equals("displayname")) {
					mActivity.mDisplayname.setSummary(prefs.getString("displayname", ""));
				}

				else if (key.equals("accountname")) {
					mActivity.mAccountName.setSummary(prefs.getString("accountname", ""));
				}

				else if (key.equals("domain")) {
					mActivity.mDomain.setSummary(prefs.getString("domain", ""));
				}

				else if (key.equals("proxy")) {
					mActivity.mProxy.setSummary(prefs.getString("proxy", ""));
				}

				else if (key.equals("enable_tunnel")) {
					if (prefs.getBoolean("enable_tunnel", false)) {
						mActivity.mEnableTunnel.setSummary("Enabled");

					} else {
						mActivity.mEnableTunnel.setSummary("Disabled");
					}
				}

				else if (key.equals("tunnelip")) {
					mActivity.mTunnelIP.setSummary(prefs.getString("tunnelip", ""));
				}

				else if (key.equals("authusername")) {
					mActivity.mAuth.setSummary(prefs.getString("authusername", ""));
				}

				else if (key.equals("voicemail")) {
					String vm = prefs.getString("voicemail", "");
					mActivity.mVoicemail.setSummary(vm);
				} else if (key.equals("balancecheck")) {
					mActivity.mBalanceCheck.setSummary(prefs.getString("balancecheck", ""));
				} else if (key.equals("dtmfmode")) {
					mActivity.mDtmf.setSummary(prefs.getString("dtmfmode", ""));
				} else if (key.equals("transport")) {
					mActivity.mTransport.setSummary(prefs.getString("transport", ""));
				} else if (key.equals("incoming")) {
					if (prefs.getBoolean("incoming", false)) {
						mActivity.mIncoming.setSummary("Enabled");

					} else {
						mActivity.mIncoming.setSummary("Disabled");
					}
				} else if (key.equals("sipregister")) {
					mActivity.mRegexpiry.setSummary(prefs.getString("sipregister", ""));
				} else if (key.equals("interval")) {
					mActivity.mUdpinterval.setSummary(prefs.getString("interval", ""));
				} else if (key.equals("udp")) {
					if (prefs.getBoolean("udp", false)) {
						mActivity.mUdpenabled.setSummary("Enabled");
					} else {
						mActivity.mUdpenabled.setSummary("Disabled");
					}
				} else if (key.equals("subscribe")) {
					if (prefs.getBoolean("subscribe", false)) {
						mActivity.mSubscribe.setSummary("Enabled");
					} else {
						mActivity.mSubscribe.setSummary("Disabled");
					}
				} else if (key.equals("proxyrequire")) {
					if (prefs.getBoolean("proxyrequire", false)) {
						mActivity.mProxyRequire.setSummary("Enabled");
					} else {
						mActivity.mProxyRequire.setSummary("Disabled");
					}
				} else if (key.equals("globalip")) {
					// globalip and globalip3G are handled here even though onCreatePreferences
					// does not look these widgets up; their fields are read from the activity as
					// they stand.
					if (prefs.getBoolean("globalip", false)) {
						mActivity.mGlobalip.setSummary("Enabled");
					} else {
						mActivity.mGlobalip.setSummary("Disabled");
					}
				} else if (key.equals("globalip3G")) {
					if (prefs.getBoolean("globalip3G", false)) {
						mActivity.mGlobalip3G.setSummary("Enabled");
					} else {
						mActivity.mGlobalip3G.setSummary("Disabled");
					}
				} else if (key.equals("stun")) {
					if (prefs.getBoolean("stun", false)) {
						mActivity.mStun.setSummary("Enabled");
					} else {
						mActivity.mStun.setSummary("Disabled");
					}
				} else if (key.equals("stun3G")) {
					if (prefs.getBoolean("stun3G", false)) {
						mActivity.mStun3G.setSummary("Enabled");
					} else {
						mActivity.mStun3G.setSummary("Disabled");
					}
				}

				else if (key.equals("stunserver")) {
					mActivity.mStunserver.setSummary(prefs.getString("stunserver", ""));
				}

				else if (key.equals("outbound_proxy_enabled")) {
					if (prefs.getBoolean("outbound_proxy_enabled", false)) {
						mActivity.mOutboundenabled.setSummary("Enabled");
					} else {
						mActivity.mOutboundenabled.setSummary("Disabled");
					}
				}

				else if (key.equals("outbound_domain")) {
					mActivity.mOutboundDomain.setSummary(prefs.getString("outbound_domain", ""));
				}

				else if (key.equals("outbound_transport")) {
					mActivity.mOutboundTransport.setSummary(prefs.getString("outbound_transport", ""));
				}

				else if (key.equals("encrypt_audio")) {
					mActivity.mEncryptAudio.setSummary(prefs.getString("encrypt_audio", ""));
				}

				else if (key.equals("enable_sip_sms")) {
					if (prefs.getBoolean("enable_sip_sms", false)) {
						mActivity.mEnableSipSMS.setSummary("Enabled");
					} else {
						mActivity.mEnableSipSMS.setSummary("Disabled");
					}
				}

				else if (key.equals("enable_sip_video")) {
					// Enabling video also switches the three dependent video options (offer, auto
					// send, auto speaker) on or off together. Their own summaries are left
					// unchanged.
					if (prefs.getBoolean("enable_sip_video", false)) {
						mActivity.mEnableSipVideo.setSummary("Enabled");
						mActivity.mOfferSipVideo.setEnabled(true);
						mActivity.mAutoSendVideo.setEnabled(true);
						mActivity.mAutoSpeakerOn.setEnabled(true);
					} else {
						mActivity.mEnableSipVideo.setSummary("Disabled");
						mActivity.mOfferSipVideo.setEnabled(false);
						mActivity.mAutoSendVideo.setEnabled(false);
						mActivity.mAutoSpeakerOn.setEnabled(false);
					}
				}

				else if (key.equals("offer_sip_video")) {
					if (prefs.getBoolean("offer_sip_video", false)) {
						mActivity.mOfferSipVideo.setSummary("Enabled");
					} else {
						mActivity.mOfferSipVideo.setSummary("Disabled");
					}
				}

				else if (key.equals("auto_send_video")) {
					if (prefs.getBoolean("auto_send_video", false)) {
						mActivity.mAutoSendVideo.setSummary("Enabled");
					} else {
						mActivity.mAutoSendVideo.setSummary("Disabled");
					}
				}

				else if (key.equals("auto_speaker_on")) {
					if (prefs.getBoolean("auto_speaker_on", false)) {
						mActivity.mAutoSpeakerOn.setSummary("Enabled");
					} else {
						mActivity.mAutoSpeakerOn.setSummary("Disabled");
					}
				}
			}

			else {
				// Preconfigured accounts handle only the keys their reduced layout can show, plus
				// subdomain. accountname, proxy, tunnelip and the transport, NAT and outbound keys
				// are ignored here.
				if (key.equals("username")) {
					mActivity.mUsername.setSummary(prefs.getString("username", ""));
				} else if (key.equals("password")) {
					// Same re-lookup and masking as the manual branch, so a password edit shows
					// the same asterisk summary in both layouts.
					mActivity.mPassword = (EditTextPreference)findPreference("password");
					if (mActivity.mPassword.getText() != null) {
						String mask = "";
						for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
							mask += "*";
						}
						mActivity.mPassword.setSummary(mask);
					}
				}

				else if (key.equals("displayname")) {
					mActivity.mDisplayname.setSummary(prefs.getString("displayname", ""));
				}

				else if (key.equals("domain")) {
					mActivity.mDomain.setSummary(prefs.getString("domain", ""));
				}

				else if (key.equals("authusername")) {
					mActivity.mAuth.setSummary(prefs.getString("authusername", ""));
				}

				else if (key.equals("subdomain")) {
					// In this path mSubdomain is looked up only by HandlePreconfiguredType for
					// types 2 and 3, the only types that keep the subdomain widget on screen.
					mActivity.mSubdomain.setSummary(prefs.getString("subdomain", ""));
				}

				else if (key.equals("enable_sip_sms")) {
					if (prefs.getBoolean("enable_sip_sms", false)) {
						mActivity.mEnableSipSMS.setSummary("Enabled");
					} else {
						mActivity.mEnableSipSMS.setSummary("Disabled");
					}
				}

				else if (key.equals("enable_tunnel")) {
					if (prefs.getBoolean("enable_tunnel", false)) {
						mActivity.mEnableTunnel.setSummary("Enabled");
					} else {
						mActivity.mEnableTunnel.setSummary("Disabled");
					}
				}

				else if (key.equals("enable_sip_video")) {
					// Same dependency rule as the manual branch: the video switch enables or
					// disables the offer, auto send and auto speaker options along with its own
					// summary.
					if (prefs.getBoolean("enable_sip_video", false)) {
						mActivity.mEnableSipVideo.setSummary("Enabled");
						mActivity.mOfferSipVideo.setEnabled(true);
						mActivity.mAutoSendVideo.setEnabled(true);
						mActivity.mAutoSpeakerOn.setEnabled(true);
					} else {
						mActivity.mEnableSipVideo.setSummary("Disabled");
						mActivity.mOfferSipVideo.setEnabled(false);
						mActivity.mAutoSendVideo.setEnabled(false);
						mActivity.mAutoSpeakerOn.setEnabled(false);
					}
				}

				else if (key.equals("offer_sip_video")) {
					if (prefs.getBoolean("offer_sip_video", false)) {
						mActivity.mOfferSipVideo.setSummary("Enabled");
					} else {
						mActivity.mOfferSipVideo.setSummary("Disabled");
					}
				}

				else if (key.equals("auto_send_video")) {
					if (prefs.getBoolean("auto_send_video", false)) {
						mActivity.mAutoSendVideo.setSummary("Enabled");
					} else {
						mActivity.mAutoSendVideo.setSummary("Disabled");
					}
				}

				else if (key.equals("auto_speaker_on")) {
					if (prefs.getBoolean("auto_speaker_on", false)) {
						mActivity.mAutoSpeakerOn.setSummary("Enabled");
					} else {
						mActivity.mAutoSpeakerOn.setSummary("Disabled");
					}
				}
			}
		}
		catch (Exception e) {
			// Any exception from a summary update or a service call is swallowed with an empty log
			// entry, so no Exception leaves this listener; the rest of that update is dropped.
			Log.v("", "");
		}
	}

	/**
	 * Second step of enabling a tunnelled account, posted on mHandler 2000 ms after the retry
	 * event. It sends the tunnel start event for the profile id it reads when it runs.
	 */
	private Runnable mDelayLaunch = new Runnable() {
		public void run() {

			Events.StartTunnelRegEvent ev = new Events.StartTunnelRegEvent(tmpProfile.ProfileId);
			mActivity.Service().SendTunnelEvent(ev);
		}
	};

}
