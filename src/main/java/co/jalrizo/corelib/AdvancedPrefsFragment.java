/*
 * Builds the advanced SIP account preference screen and keeps its summaries in step with the
 * stored values. onCreatePreferences inflates the XML and registers this fragment as a
 * shared-preference listener. It then prunes categories and items by sessioncloud tier and
 * free-version state, and runs HandleVideoPrefs and HandleMessagingPrefs on what remains. The
 * preference objects are stored in public fields of the owning SIPAccount activity.
 * onSharedPreferenceChanged later reads those fields to rewrite a summary, or to enable the
 * dependent video options, when a value changes. onAttach must run first, because every method
 * reaches the activity through mActivity.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceCategory;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;
import android.view.View;

/**
 * Takes its owning SIPAccount from the activity it is attached to, so the system can also
 * recreate it on its own.
 */
public class AdvancedPrefsFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Owning activity. Its preference fields are filled by this fragment's lookups and read back
	 * by the change listener.
	 */
	SIPAccount mActivity;

	/**
	 * Reference to SIPAccount.tmpProfile, taken each time the fragment attaches; reassigning the
	 * static field afterwards does not update it.
	 */
	Profile tmpProfile;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws ClassCastException if the fragment is attached to any activity other
		// than SIPAccount.
		mActivity = (SIPAccount) context;
		tmpProfile = SIPAccount.tmpProfile;
	}

	/**
	 * Called after a stored value changes. It rewrites the summary of the preference whose key
	 * matches, so the screen shows the new value without being rebuilt.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		try {
			// Outside sessioncloud every listed key is handled. In sessioncloud mode only
			// enable_sip_sms, enable_tunnel and the four video keys are, and a change to any other
			// key leaves the screen as it was.
			if (!SharedSettings.Instance().GetConfig().sessioncloud) {
				// Boolean keys show the literal text Enabled or Disabled. For example, ticking udp
				// stores true, getBoolean returns it, and mUdpenabled then reads Enabled. String
				// keys show the stored value itself, or an empty summary when the key is missing.
				if (key.equals("enable_tunnel")) {
					boolean tunnelenabled = sharedPreferences.getBoolean(
							"enable_tunnel", false);
					if (tunnelenabled)
						mActivity.mEnableTunnel.setSummary("Enabled");
					else
						mActivity.mEnableTunnel.setSummary("Disabled");
				} else if (key.equals("tunnelip")) {
					String tunnelip = sharedPreferences.getString("tunnelip",
							"");
					mActivity.mTunnelIP.setSummary(tunnelip);
				} else if (key.equals("voicemail")) {
					String voicemail = sharedPreferences
							.getString("voicemail", "");
					mActivity.mVoicemail.setSummary(voicemail);
				} else if (key.equals("balancecheck")) {
					// For a ListPreference such as dtmfmode, the stored string is the entry value,
					// not its display label, so the summary shows that raw value.
					mActivity.mBalanceCheck.setSummary(sharedPreferences
							.getString("balancecheck", ""));
				} else if (key.equals("dtmfmode")) {
					mActivity.mDtmf.setSummary(sharedPreferences.getString(
							"dtmfmode", ""));
				} else if (key.equals("transport")) {
					mActivity.mTransport.setSummary(sharedPreferences.getString(
							"transport", ""));
				} else if (key.equals("incoming")) {
					boolean inoutenabled = sharedPreferences.getBoolean(
							"incoming", false);
					if (inoutenabled)
						mActivity.mIncoming.setSummary("Enabled");
					else
						mActivity.mIncoming.setSummary("Disabled");
				} else if (key.equals("sipregister")) {
					mActivity.mRegexpiry.setSummary(sharedPreferences
							.getString("sipregister", ""));
				} else if (key.equals("interval")) {
					mActivity.mUdpinterval.setSummary(sharedPreferences
							.getString("interval", ""));
				} else if (key.equals("udp")) {
					boolean updenabled = sharedPreferences.getBoolean("udp",
							false);
					if (updenabled)
						mActivity.mUdpenabled.setSummary("Enabled");
					else
						mActivity.mUdpenabled.setSummary("Disabled");
				} else if (key.equals("subscribe")) {
					boolean subscribeenabled = sharedPreferences.getBoolean(
							"subscribe", false);
					if (subscribeenabled)
						mActivity.mSubscribe.setSummary("Enabled");
					else
						mActivity.mSubscribe.setSummary("Disabled");
				} else if (key.equals("proxyrequire")) {
					boolean proxyrequire = sharedPreferences.getBoolean(
							"proxyrequire", false);
					if (proxyrequire)
						mActivity.mProxyRequire.setSummary("Enabled");
					else
						mActivity.mProxyRequire.setSummary("Disabled");
				} else if (key.equals("globalip")) {
					boolean global = sharedPreferences.getBoolean("globalip",
							false);
					if (global)
						mActivity.mGlobalip.setSummary("Enabled");
					else
						mActivity.mGlobalip.setSummary("Disabled");
				} else if (key.equals("globalip3G")) {
					boolean global3G = sharedPreferences.getBoolean(
							"globalip3G", false);
					if (global3G)
						mActivity.mGlobalip3G.setSummary("Enabled");
					else
						mActivity.mGlobalip3G.setSummary("Disabled");
				} else if (key.equals("stun")) {
					boolean nat = sharedPreferences.getBoolean("stun", false);
					if (nat) {
						mActivity.mStun.setSummary("Enabled");

					} else
						mActivity.mStun.setSummary("Disabled");
				} else if (key.equals("stun3G")) {
					boolean nat3G = sharedPreferences.getBoolean("stun3G",
							false);
					if (nat3G)
						mActivity.mStun3G.setSummary("Enabled");
					else
						mActivity.mStun3G.setSummary("Disabled");
				} else if (key.equals("stunserver")) {
					mActivity.mStunserver.setSummary(sharedPreferences
							.getString("stunserver", ""));
				} else if (key.equals("outbound_proxy_enabled")) {
					boolean outbound = sharedPreferences.getBoolean(
							"outbound_proxy_enabled", false);
					if (outbound) {
						mActivity.mOutboundenabled.setSummary("Enabled");
					} else
						mActivity.mOutboundenabled.setSummary("Disabled");
				} else if (key.equals("outbound_domain")) {
					mActivity.mOutboundDomain.setSummary(sharedPreferences
							.getString("outbound_domain", ""));
				} else if (key.equals("outbound_transport")) {
					mActivity.mOutboundTransport.setSummary(sharedPreferences
							.getString("outbound_transport", ""));
				} else if (key.equals("encrypt_audio")) {
					mActivity.mEncryptAudio.setSummary(sharedPreferences
							.getString("encrypt_audio", ""));
				} else if (key.equals("enable_sip_sms")) {
					boolean enable_sip_sms = sharedPreferences.getBoolean(
							"enable_sip_sms", false);
					if (enable_sip_sms) {
						mActivity.mEnableSipSMS.setSummary("Enabled");
					} else
						mActivity.mEnableSipSMS.setSummary("Disabled");
				} else if (key.equals("enable_sip_video")) {
					boolean enable_video = sharedPreferences.getBoolean(
							"enable_sip_video", false);
					// Switching video on or off also enables or disables the offer, auto-send and
					// auto-speaker checkboxes. This undoes the disabled state that
					// HandleVideoPrefs sets when video starts off.
					if (enable_video) {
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
				} else if (key.equals("offer_sip_video")) {
					boolean offer_sip_video = sharedPreferences.getBoolean(
							"offer_sip_video", false);
					if (offer_sip_video)
						mActivity.mOfferSipVideo.setSummary("Enabled");
					else
						mActivity.mOfferSipVideo.setSummary("Disabled");
				} else if (key.equals("auto_send_video")) {
					boolean auto_send = sharedPreferences.getBoolean(
							"auto_send_video", false);
					if (auto_send)
						mActivity.mAutoSendVideo.setSummary("Enabled");
					else
						mActivity.mAutoSendVideo.setSummary("Disabled");
				} else if (key.equals("auto_speaker_on")) {
					boolean auto_speaker = sharedPreferences.getBoolean(
							"auto_speaker_on", false);
					if (auto_speaker)
						mActivity.mAutoSpeakerOn.setSummary("Enabled");
					else
						mActivity.mAutoSpeakerOn.setSummary("Disabled");
				}
			} else {
				// Same handling as the matching keys in the branch above, with the same literal
				// summaries.
				if (key.equals("enable_sip_sms")) {
					boolean enable_sip_sms = sharedPreferences.getBoolean(
							"enable_sip_sms", false);
					if (enable_sip_sms) {
						mActivity.mEnableSipSMS.setSummary("Enabled");
					} else
						mActivity.mEnableSipSMS.setSummary("Disabled");
				} else if (key.equals("enable_tunnel")) {
					boolean tunnelenabled = sharedPreferences.getBoolean(
							"enable_tunnel", false);
					if (tunnelenabled)
						mActivity.mEnableTunnel.setSummary("Enabled");
					else
						mActivity.mEnableTunnel.setSummary("Disabled");
				} else if (key.equals("enable_sip_video")) {
					boolean enable_video = sharedPreferences.getBoolean(
							"enable_sip_video", false);
					if (enable_video) {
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
				} else if (key.equals("offer_sip_video")) {
					boolean offer_sip_video = sharedPreferences.getBoolean(
							"offer_sip_video", false);
					if (offer_sip_video)
						mActivity.mOfferSipVideo.setSummary("Enabled");
					else
						mActivity.mOfferSipVideo.setSummary("Disabled");
				} else if (key.equals("auto_send_video")) {
					boolean auto_send = sharedPreferences.getBoolean(
							"auto_send_video", false);
					if (auto_send)
						mActivity.mAutoSendVideo.setSummary("Enabled");
					else
						mActivity.mAutoSendVideo.setSummary("Disabled");
				} else if (key.equals("auto_speaker_on")) {
					boolean auto_speaker = sharedPreferences.getBoolean(
							"auto_speaker_on", false);
					if (auto_speaker)
						mActivity.mAutoSpeakerOn.setSummary("Enabled");
					else
						mActivity.mAutoSpeakerOn.setSummary("Disabled");
				}
			}
		} catch (Exception e) {
			// Any exception during an update, such as a NullPointerException, is swallowed and
			// logged with an empty tag and message.
			Log.v("", "");
		}

	}

	/**
	 * The four codec keys each open their codec activity and return true, so the click counts as
	 * handled here. Every other key returns false and is left unhandled by this method.
	 */
	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		if (preference.getKey().equals("codecs")) {
			startActivity(new Intent(getActivity(), CodecActivity.class));
			return true;
		} else if (preference.getKey().equals("codecs3G")) {
			startActivity(new Intent(getActivity(), Codec3GActivity.class));
			return true;
		} else if (preference.getKey().equals("videocodecs")) {
			startActivity(new Intent(getActivity(), VideoCodecActivity.class));
			return true;
		} else if (preference.getKey().equals("videocodecs3G")) {
			startActivity(new Intent(getActivity(), VideoCodec3GActivity.class));
			return true;
		}
		return false;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Set the background color
		view.setBackgroundColor(ContextCompat.getColor(getContext(),
				R.color.background_material_light));
	}

	/**
	 * First looks up the three dependent video checkboxes into the activity, so the change
	 * listener can toggle them later. It then either drops the video categories, or sets up the
	 * enable_sip_video checkbox and its dependents from the stored values.
	 */
	public void HandleVideoPrefs() {
		SharedSettings settings = SharedSettings.Instance();
		UserPrefsSettings userprefs = settings.UserPrefs();

		// Reads from the activity's default preferences, the same store the change listener
		// watches.
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mActivity);
		mActivity.mOfferSipVideo = (CheckBoxPreference) findPreference("offer_sip_video");
		mActivity.mAutoSendVideo = (CheckBoxPreference) findPreference("auto_send_video");
		mActivity.mAutoSpeakerOn = (CheckBoxPreference) findPreference("auto_speaker_on");

		Config conf = settings.GetConfig();
		// In sessioncloud mode without video permission, both video categories are removed.
		// Outside sessioncloud this test never passes, and video is governed only by
		// enableGlobalVideo.
		if (conf.sessioncloud && !conf.VideoAllowed()) {

			PreferenceCategory videocodeccategory = (PreferenceCategory) findPreference("videocodeccategory");
			getPreferenceScreen().removePreference(videocodeccategory);

			PreferenceCategory videocategory = (PreferenceCategory) findPreference("video_category");
			getPreferenceScreen().removePreference(videocategory);
			// No video checkbox is left to set up.
			return;
		}

		// Video
		if (userprefs.enableGlobalVideo == true) {
			// The initial summary comes from string resources, while later toggles write the
			// literal Enabled or Disabled. The text can therefore differ once the user changes the
			// value.
			mActivity.mEnableSipVideo = (CheckBoxPreference) findPreference("enable_sip_video");
			boolean enable_video = sharedPref.getBoolean("enable_sip_video",
					false);
			if (enable_video)
				mActivity.mEnableSipVideo.setSummary(getString(R.string.checkbox_enabled));
			else
				mActivity.mEnableSipVideo.setSummary(getString(R.string.checkbox_disabled));

			// Dependent summaries are filled only while video is on. When it is off, the three
			// checkboxes are greyed out instead and keep whatever summary they already had.
			if (enable_video) {
				boolean offer_sip_video = sharedPref.getBoolean(
						"offer_sip_video", false);
				if (offer_sip_video)
					mActivity.mOfferSipVideo.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mOfferSipVideo.setSummary(getString(R.string.checkbox_disabled));

				boolean auto_send = sharedPref.getBoolean("auto_send_video",
						false);
				if (auto_send)
					mActivity.mAutoSendVideo.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mAutoSendVideo.setSummary(getString(R.string.checkbox_disabled));

				boolean auto_speaker = sharedPref.getBoolean(
						"auto_speaker_on", false);
				if (auto_speaker)
					mActivity.mAutoSpeakerOn.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mAutoSpeakerOn.setSummary(getString(R.string.checkbox_disabled));

			} else {
				mActivity.mOfferSipVideo.setEnabled(false);
				mActivity.mAutoSendVideo.setEnabled(false);
				mActivity.mAutoSpeakerOn.setEnabled(false);
			}

		} else {
			// With global video off, the master checkbox stays visible but cannot be changed, and
			// the three dependent checkboxes are left as they are.
			mActivity.mEnableSipVideo = (CheckBoxPreference) findPreference("enable_sip_video");
			mActivity.mEnableSipVideo.setEnabled(false);
		}
	}

	/**
	 * Sets up the SIP SMS checkbox summary. Outside sessioncloud with global SMS off, it disables
	 * the checkbox and removes the message category instead.
	 */
	public void HandleMessagingPrefs() {
		SharedSettings settings = SharedSettings.Instance();
		Config conf = settings.GetConfig();
		UserPrefsSettings userprefs = settings.UserPrefs();

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(mActivity);

		// SMS
		if (conf.sessioncloud) {
			// When UseSMS is false nothing happens here. For the BASIC, ADVANCED and PREMIUM
			// tiers, RemoveCommonPrefs has already removed the message category, so enable_sip_sms
			// is not looked up.
			if (conf.UseSMS()) {
				mActivity.mEnableSipSMS = (CheckBoxPreference) findPreference("enable_sip_sms");

				boolean enable_sip_sms = sharedPref.getBoolean(
						"enable_sip_sms", false);
				if (enable_sip_sms)
					mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_enabled));
				else
					mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_disabled));
			}

		} else {
			if (userprefs.enableGlobalSMS == true) {
				mActivity.mEnableSipSMS = (CheckBoxPreference) findPreference("enable_sip_sms");

				boolean enable_sip_sms = sharedPref.getBoolean(
						"enable_sip_sms", false);
				if (enable_sip_sms) {
					mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_enabled));

				} else {
					mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_disabled));
				}
			} else {
				PreferenceCategory message_category = (PreferenceCategory) findPreference("message_category");
				mActivity.mEnableSipSMS = (CheckBoxPreference) findPreference("enable_sip_sms");
				mActivity.mEnableSipSMS.setEnabled(false);
				// removePreference only detaches direct children, so the message category must sit
				// directly under account_advanced for this removal to take effect.
				PreferenceScreen ps = (PreferenceScreen) findPreference("account_advanced");
				ps.removePreference(message_category);
			}
		}

	}

	/**
	 * Order matters here. The XML is inflated before any lookup. Tier pruning runs before the
	 * video and messaging handlers, so those handlers only touch what is left. The free-version
	 * branch returns early to skip them. Any exception stops setup at that step and keeps what was
	 * already done.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		try {
			setPreferencesFromResource(R.xml.sipaccount, rootKey);
			// Listens on the default shared preferences, where the preference items keep their
			// values, so each change reaches onSharedPreferenceChanged.
			PreferenceManager
					.getDefaultSharedPreferences(mActivity)
					.registerOnSharedPreferenceChangeListener(this);

			Config conf = SharedSettings.Instance().GetConfig();

			// BASIC takes the wider removal, which also drops transport and audio encryption.
			// ADVANCED and PREMIUM share the narrower removal. Any other BrandedConfig value
			// removes nothing here.
			if (conf.sessioncloud) {
				if (conf.BrandedConfig() == Config.BASIC) {
					RemoveBasicPreferences((PreferenceScreen) findPreference("account_advanced"));
				} else if (conf.BrandedConfig() == Config.ADVANCED) {
					RemoveAdvancedPreferences((PreferenceScreen) findPreference("account_advanced"));
				} else if (conf.BrandedConfig() == Config.PREMIUM) {
					RemoveAdvancedPreferences((PreferenceScreen) findPreference("account_advanced"));
				}
			}

			// A free build outside sessioncloud loses the video, messaging and video codec
			// categories and returns, so neither handler below runs. A free build inside
			// sessioncloud passes neither test and gets no video or messaging setup either.
			if (SharedSettings.Instance().freeVersion() == true
					&& SharedSettings.Instance().GetConfig().sessioncloud == false) {

				PreferenceCategory video_category = (PreferenceCategory) findPreference("video_category");
				PreferenceScreen ps = (PreferenceScreen) findPreference("account_advanced");
				ps.removePreference(video_category);

				PreferenceCategory message_category = (PreferenceCategory) findPreference("message_category");
				ps.removePreference(message_category);

				PreferenceCategory video_codec_category = (PreferenceCategory) findPreference("videocodeccategory");
				ps.removePreference(video_codec_category);

				return;
			}

			if (!SharedSettings.Instance().freeVersion()) {

				HandleVideoPrefs();
				HandleMessagingPrefs();

			}

		} catch (Exception e) {

		}
	}

	/**
	 * Removes seven connection-related categories from the account_advanced screen, plus the
	 * message category when UseSMS is false. In this class it is called only by the two tier
	 * removers, so it runs only in sessioncloud mode.
	 */
	public void RemoveCommonPrefs() {
		PreferenceCategory registration_category = (PreferenceCategory) findPreference("sip_registration");
		PreferenceCategory udp_scategory = (PreferenceCategory) findPreference("udp_keepalive");
		PreferenceCategory networktraversal_category = (PreferenceCategory) findPreference("network_traversal");
		PreferenceCategory stunsettings_category = (PreferenceCategory) findPreference("stun_settings");
		PreferenceCategory outproxy_category = (PreferenceCategory) findPreference("outbound_proxy");
		PreferenceCategory nortelssea_category = (PreferenceCategory) findPreference("nortel");
		PreferenceCategory webxml_category = (PreferenceCategory) findPreference("web_xml");

		PreferenceScreen ps = (PreferenceScreen) findPreference("account_advanced");
		ps.removePreference(registration_category);
		ps.removePreference(udp_scategory);
		ps.removePreference(networktraversal_category);
		ps.removePreference(outproxy_category);
		ps.removePreference(stunsettings_category);
		ps.removePreference(nortelssea_category);
		ps.removePreference(webxml_category);

		if (!SharedSettings.Instance().GetConfig().UseSMS()) {
			PreferenceCategory message_category = (PreferenceCategory) findPreference("message_category");
			ps.removePreference(message_category);
		}
	}

	/**
	 * Removes voicemail, balance check, DTMF mode and subscribe. It keeps transport and audio
	 * encryption when UseEncryption is true, then runs RemoveCommonPrefs. Each preference is
	 * stored in its activity field before removal, so those fields refer to detached items
	 * afterwards.
	 */
	public void RemoveAdvancedPreferences(PreferenceScreen ps) {
		Config conf = SharedSettings.Instance().GetConfig();
		// ALWAYS REMOVE the below items
		mActivity.mVoicemail = (EditTextPreference) findPreference("voicemail");
		ps.removePreference(mActivity.mVoicemail);
		mActivity.mBalanceCheck = (EditTextPreference) findPreference("balancecheck");
		ps.removePreference(mActivity.mBalanceCheck);
		mActivity.mDtmf = (ListPreference) findPreference("dtmfmode");
		ps.removePreference(mActivity.mDtmf);
		mActivity.mSubscribe = (CheckBoxPreference) findPreference("subscribe");
		ps.removePreference(mActivity.mSubscribe);

		// IF NOT USE ENCRYPTION -> remove encryption options
		if (!conf.UseEncryption()) {
			mActivity.mTransport = (ListPreference) findPreference("transport");
			ps.removePreference(mActivity.mTransport);
			mActivity.mEncryptAudio = (ListPreference) findPreference("encrypt_audio");
			ps.removePreference(mActivity.mEncryptAudio);
		}
		RemoveCommonPrefs();
	}

	/**
	 * Same as RemoveAdvancedPreferences, except that transport and audio encryption are always
	 * removed, whatever UseEncryption returns.
	 */
	public void RemoveBasicPreferences(PreferenceScreen ps) {
		// ALWAYS REMOVE the below items

		mActivity.mVoicemail = (EditTextPreference) findPreference("voicemail");
		ps.removePreference(mActivity.mVoicemail);
		mActivity.mBalanceCheck = (EditTextPreference) findPreference("balancecheck");
		ps.removePreference(mActivity.mBalanceCheck);
		mActivity.mDtmf = (ListPreference) findPreference("dtmfmode");
		ps.removePreference(mActivity.mDtmf);
		mActivity.mSubscribe = (CheckBoxPreference) findPreference("subscribe");
		ps.removePreference(mActivity.mSubscribe);

		mActivity.mTransport = (ListPreference) findPreference("transport");
		ps.removePreference(mActivity.mTransport);
		mActivity.mEncryptAudio = (ListPreference) findPreference("encrypt_audio");
		ps.removePreference(mActivity.mEncryptAudio);

		ps = (PreferenceScreen) findPreference("account_advanced");
		RemoveCommonPrefs();
	}

}
