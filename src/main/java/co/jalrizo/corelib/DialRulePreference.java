package co.jalrizo.corelib;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;

/**
 * The "dial rules" row of the account screen; a tap is passed to SipPrefsFragment, which saves
 * pending edits and opens DialRulesList for the account.
 */
public class DialRulePreference extends Preference {

	/**
	 * The listener is null until setExternalListener(), and until then clicks are dropped.
	 */
	private SipPrefsFragment mExternalListener;

	public DialRulePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DialRulePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DialRulePreference(Context context) {
		super(context);
	}

	public void setExternalListener(SipPrefsFragment listener) {
		mExternalListener = listener;
	}

	/**
	 * Clicks do nothing unless an external listener has been set.
	 */
	@Override
	protected void onClick() {
		if (mExternalListener != null)
			mExternalListener.onPreferenceClick();
	}
}
