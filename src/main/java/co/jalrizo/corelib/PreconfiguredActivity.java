package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;

/**
 * Login form for an account whose server settings are already known (a provider or the brand):
 * the caller puts the profile in tmpProfile, PrefsFragment asks only for the login fields, and
 * leaving the screen adds the account and starts its registration. Incomplete logins may be
 * discarded through AlertDialogFragment.
 */
public class PreconfiguredActivity extends AppBaseActivity implements AlertDialogFragment.AlertDialogListener {
	private static final String PRECONFIGURED_TAG = "Preconfigured";

	/**
	 * Must be set before this screen starts; onCreate reads AccountName straight away.
	 */
	public static Profile tmpProfile;

	UserPrefsSettings mUser;
	EditTextPreference mUsername;
	EditTextPreference mPassword;
	EditTextPreference mAuthuser;
	EditTextPreference mSubdomain;

	private BackgroundEngine mService;
	private boolean mBound = false;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((BackgroundEngine.LocalBinder) service).getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			mBound = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(tmpProfile.AccountName);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		// A recreated screen (after rotation) keeps the form the system restores.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new PrefsFragment()).commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		getApplicationContext().bindService(new Intent(this, BackgroundEngine.class), mConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mBound) {
			// Unbound through the same application context used for the bind.
			getApplicationContext().unbindService(mConnection);
			mBound = false;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Leaving saves the login; without a username and password the user is asked whether to
	 * discard it instead.
	 */
	@Override
	public void onBackPressed() {
		// The login form keeps its fields in the default preferences under these keys.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String username = prefs.getString("preconfiguredusername", "");
		String password = prefs.getString("preconfiguredpassword", "");
		if (username.equals("") || password.equals("")) {
			AlertDialogFragment dialog = new AlertDialogFragment();
			dialog.mContext = this;
			// The dialog is built and shown directly, without a fragment transaction.
			dialog.onCreateDialog(null).show();
			return;
		}
		// Until the engine binds, Back does nothing and has to be pressed again.
		if (mService == null) {
			Log.v(PRECONFIGURED_TAG, "Engine not bound yet, login not saved");
			return;
		}
		tmpProfile.Username = username;
		tmpProfile.Password = password;
		// Type 1 takes an auth user, 3 a subdomain, 2 both; any other type takes neither.
		int type = SharedSettings.Instance().GetConfig().PreconfiguredType();
		if (type == 1 || type == 2)
			tmpProfile.Authuser = prefs.getString("preconfiguredAuthusername", "");
		if (type == 2 || type == 3)
			tmpProfile.Subdomain = prefs.getString("preconfiguredSubdomain", "");
		// Run after all login fields are filled in.
		tmpProfile.completeAor();

		SharedSettings settings = SharedSettings.Instance();
		settings.SipAccounts().add(tmpProfile);
		// The first account added becomes the active one.
		if (settings.SipAccounts().size() == 1)
			tmpProfile.active = true;
		// Saved before the engine is told about the new account.
		mService.SaveProfiles();
		mService.NewAccountAdded(tmpProfile.ProfileId);
		Log.v(PRECONFIGURED_TAG, "Account added " + tmpProfile.Aor);
		// Also the result after a discard, so the caller cannot tell the two apart by this code.
		setResult(2);
		finish();
	}

	@Override
	public void onFinishAlertDialog() {
		setResult(2);
		finish();
	}
}
