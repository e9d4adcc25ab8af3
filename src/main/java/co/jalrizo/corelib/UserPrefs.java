/*
 * Runs the user settings screen: it shows a preferences fragment, keeps each preference's summary
 * in step with the default SharedPreferences, and pushes selected settings to a bound
 * BackgroundEngine service. onCreate loads the shared config into mUser and registers a stop-app
 * receiver. onStart binds the service, whose connection callback fills mService. onResume/onPause
 * limit the change listener to the time the screen is in the foreground. onBackPressed copies
 * every stored preference into mUser and saves it through the service. A picture chooser path
 * decodes the chosen image at two sizes and writes both into app-private files.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceManager;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Acts as its own SharedPreferences listener for summary and side-effect updates, and as the
 * ringtone preference's change listener.
 */
public class UserPrefs extends AppBaseActivity implements
		OnSharedPreferenceChangeListener,
		OnPreferenceChangeListener {

	/**
	 * Log tag for lifecycle and service-binding messages.
	 */
	private static final String USER_TAG = "User Prefs screen";
	/**
	 * Request code passed to startActivityForResult in onPreferenceClick and matched again in
	 * onActivityResult.
	 */
	private static final int SELECT_PICTURE = 4531;
	/**
	 * Null until onServiceConnected runs. savePreferences and onBackPressed check for null; the
	 * verifytls and enable_video branches do not, so a call before binding throws into the
	 * listener's catch.
	 */
	private BackgroundEngine mService;

	/**
	 * Set from bindService's return value in onStart and again on connect; onStop unbinds only
	 * while it is true.
	 */
	boolean mBound = false;
	/**
	 * Created with the activity, so it posts to the main thread; used to delay permission requests
	 * by 1000 ms so the explanatory toast appears first.
	 */
	private final Handler mHandler = new Handler();

	/**
	 * Closes this screen when the app-wide stop broadcast arrives; any exception from finish is
	 * swallowed.
	 */
	private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver() {
 		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				EndActivity();
			} catch (Exception e) {

			}
		}
	};

	private void EndActivity() {
		finish();
	}

	/**
	 * Settings object from SharedSettings; onBackPressed overwrites all of its fields, and the
	 * enable_video and enable_sms branches set single fields.
	 */
	UserPrefsSettings mUser;

	/**
	 * Preference widgets whose summaries the listener rewrites. They are never assigned in this
	 * class, and a null one makes its branch throw into the catch that logs "Exception in prefs".
	 */
	CheckBoxPreference mIntegrateDialer;
	CheckBoxPreference mContactimage;
	CheckBoxPreference mAutoStart;
	RingtonePreference mRingtone;
	ListPreference mIncomingCalls;
	ListPreference mInputsource;
	ListPreference mVideoQuality;
	ListPreference mPlayback;
	ListPreference mAudioMode;
	EditTextPreference mForward;
	CheckBoxPreference mSiplog;
	CheckBoxPreference mPlayringtone;
	CheckBoxPreference mEcho;
	CheckBoxPreference mWifiawake;
	CheckBoxPreference mAllow3G;
	CheckBoxPreference mVibrate;
	CheckBoxPreference mEnableVideo;
	CheckBoxPreference mEnableSMS;
	CheckBoxPreference mVerifytls;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);

			SharedSettings shared = SharedSettings.Instance();

			// The config must be loaded before UserPrefs() is read, so mUser reflects stored
			// settings.
			shared.GetConfig();
			mUser = shared.UserPrefs();

			// Display the fragment as the main content.
			FragmentTransaction fragtran = getFragmentManager()
					.beginTransaction();
			// The fragment receives this activity and replaces the whole content view.
			fragtran.replace(android.R.id.content, new UserPrefsFragment(this));
			fragtran.commit();

			// Listens only for the app's stop action, so mEndAppReceiver can end this screen from
			// elsewhere.
			IntentFilter filter = new IntentFilter();
			filter.addAction(SessionTalkApp.StopAppIntentName());
			registerReceiver(mEndAppReceiver, filter);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles only a successful picture pick. The image is decoded twice, and the 64-pixel version
	 * is saved to smallbitmap.png and shown in callImage. The 640-pixel version is saved to
	 * largebitmap.png. A null decode makes compress throw, which the catch prints.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == SELECT_PICTURE) {
				try {

					Uri selectedImageUri = data.getData();


					SharedSettings.Instance().UserPrefs();

					ImageView imageView = (ImageView) findViewById(R.id.callImage);

					// decodeUri keeps both sides at or above this size, so the large copy is at
					// least about 640 on its shorter side, unless the source is smaller.
					int REQUIRED_SIZE = 640;
					Bitmap bitmap = decodeUri(selectedImageUri, REQUIRED_SIZE);

					// Thumbnail size; the same chooser result is decoded a second time at this
					// smaller bound.
					int REQUIRED_TINY = 64;
					Bitmap tinyImage = decodeUri(selectedImageUri, REQUIRED_TINY);

					// MODE_PRIVATE gives a private, overwriting file in the app's internal storage.
					FileOutputStream out = openFileOutput("smallbitmap.png", Context.MODE_PRIVATE);
					tinyImage.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.close();

					// Any existing large file is removed before it is written again.
					File bit = getFileStreamPath("largebitmap.png");

					if (bit.exists())
						bit.delete();

					FileOutputStream out2 = openFileOutput("largebitmap.png", Context.MODE_PRIVATE);
					bitmap.compress(Bitmap.CompressFormat.PNG, 90, out2);
					out2.close();

					imageView.setImageBitmap(tinyImage);

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second decodes with a
	 * power-of-two sample size. The scale doubles while both halved sides stay at or above
	 * REQUIRED_SIZE. For example, 3000x2000 with 64 steps through 1500x1000, 750x500, 375x250 and
	 * 187x125, then stops because 62 < 64, giving scale 16. With 640 it stops after 1500x1000,
	 * giving scale 2. Any exception yields null.
	 */
	public Bitmap decodeUri(Uri selectedImage, int REQUIRED_SIZE)
			throws FileNotFoundException {
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Bounds-only decode allocates no pixels; it just fills outWidth and outHeight.
			o.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(selectedImage);
			BitmapFactory.decodeStream(in, null, o);
			in.close();

			int width_tmp = o.outWidth, height_tmp = o.outHeight;
			int scale = 1;
			while (true) {
				if (width_tmp / 2 < REQUIRED_SIZE
						|| height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}

			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize = scale;
			in = getContentResolver().openInputStream(selectedImage);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, o2);
			in.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the file-path column of the first row for a media Uri. On an empty result moveToFirst
	 * returns false and getString throws.
	 */
	public String getMediaPath(Uri uri) {
		String col = MediaStore.Images.Media.DATA;
		Cursor cursor = managedQuery(uri, new String[] { col }, null, null,
				null);

		int column_index = cursor.getColumnIndexOrThrow(col);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}

	/**
	 * Opens a chooser for any image type; the pick comes back in onActivityResult under
	 * SELECT_PICTURE.
	 */
	public void onPreferenceClick() {
		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				SELECT_PICTURE);
	}

	/**
	 * Assumes the preference is the ringtone one and the new value is a Uri string. Returning true
	 * lets the new value be stored.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		RingtonePreference ringtonePreference = (RingtonePreference) preference;
		Uri ringtoneUri = Uri.parse((String) newValue);

		updateRingtoneSummary(ringtonePreference, ringtoneUri);

		return true;
	}

	private void updateRingtoneSummary(
			RingtonePreference ringtonePreference, Uri ringtoneUri) {
		// A Uri that RingtoneManager cannot resolve returns null and is shown as "Silent".
		Ringtone ringtone = RingtoneManager.getRingtone(this, ringtoneUri);
		if (ringtone == null) {
			ringtonePreference.setSummary("Silent");
		} else {
			ringtonePreference.setSummary(ringtone.getTitle(this));
		}
	}

	/**
	 * Dispatches on the changed key. Each branch reads the new value and rewrites the matching
	 * summary, and some also act on the service, a component or mUser. Any exception is logged and
	 * dropped.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		try {
			if (key.equals("use3g")) {
				if (sharedPreferences.getBoolean("use3g", false))
					mAllow3G.setSummary("Enabled");
				else
					mAllow3G.setSummary("Disabled");

			} else if (key.equals("verifytls")) {
				if (sharedPreferences.getBoolean("verifytls", false)) {
					mVerifytls.setSummary("Enabled");
					mService.Control().NativeSetVerifyTls(true);
				}
				else {
					mVerifytls.setSummary("Disabled");
					mService.Control().NativeSetVerifyTls(false);
				}
			} else if (key.equals("playringtone")) {
				// Ring-related summaries update only when the use_ring_pref resource is "Yes".
				if (this.getString(R.string.use_ring_pref).equals("Yes")) {
					if (sharedPreferences.getBoolean("playringtone", false))
						mPlayringtone.setSummary("Enabled");
					else
						mPlayringtone.setSummary("Disabled");
				}
			} else if (key.equals("autoStart")) {
				// Mirrors autoStart into a second prefs file named after app_name; commit writes
				// it synchronously before returning.
				SharedPreferences prefs = this.getSharedPreferences(
						this.getString(R.string.app_name), Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();

				if (sharedPreferences.getBoolean("autoStart", false)) {
					mAutoStart.setSummary("Enabled");
					edit.putBoolean("autoStart", true);
				} else {
					mAutoStart.setSummary("Disabled");
					edit.putBoolean("autoStart", false);
				}

				edit.commit();
			}else if (key.equals("enable_video")) {
				// Turning video on needs CAMERA. Without it, the box is unchecked and the
				// permission is requested with code 105. The return skips the mUser update, and
				// setChecked(false) persists false, which re-enters this listener on the Disabled
				// path.
				if (sharedPreferences.getBoolean("enable_video", false)) {

					if (ContextCompat
							.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

						if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

							Toast toast = Toast.makeText(this,
									getString(R.string.camera_permission), Toast.LENGTH_LONG);

							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();

							mEnableVideo.setChecked(false);
							mEnableVideo.setSummary("Disabled");

							// Delayed so the rationale toast is visible before the system dialog
							// covers it.
							mHandler.postDelayed(new Runnable() {

								@Override
								public void run() {

									ActivityCompat.requestPermissions(
											UserPrefs.this,
											new String[] {
													Manifest.permission.CAMERA},
											105);
								}
							}, 1000);

						} else {

							mEnableVideo.setChecked(false);
							mEnableVideo.setSummary("Disabled");

							ActivityCompat
									.requestPermissions(UserPrefs.this,
											new String[] { Manifest.permission.CAMERA }, 105);

						}

						return;
					}
					mEnableVideo.setSummary("Enabled");

					// Only reached with CAMERA granted, so video setup on the service runs only
					// then.
					mService.InitAndroidVideo();

				} else {
					mEnableVideo.setSummary("Disabled");
				}

				// Stored in mUser and saved through the service right away, unlike enable_sms,
				// which waits for the back press.
				mUser.enableGlobalVideo = sharedPreferences.getBoolean(
						"enable_video", false);
				this.savePreferences();
			}else if (key.equals("enable_sms")) {
				if (sharedPreferences.getBoolean("enable_sms", false)) {
					mEnableSMS.setSummary("Enabled");
				} else {
					mEnableSMS.setSummary("Disabled");
				}

				mUser.enableGlobalSMS = sharedPreferences.getBoolean(
						"enable_sms", false);

			} else if (key.equals("integrateDialer")) {
				// Enables or disables the InterceptOutgoingCall component to match the box.
				// DONT_KILL_APP keeps the process alive on the change. An unknown component makes
				// setComponentEnabledSetting throw IllegalArgumentException, which is ignored
				// here.
				try {

					PackageManager p = getPackageManager();

					if (sharedPreferences.getBoolean("integrateDialer", false)) {

						// Only PROCESS_OUTGOING_CALLS is checked, but request code 104 asks for it
						// together with CALL_PHONE. The component stays disabled until the
						// permission is granted.
						if (ContextCompat.checkSelfPermission(this,
								Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED) {

							// Should we show an explanation?
							if (ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.PROCESS_OUTGOING_CALLS)) {

								Toast toast = Toast.makeText(this,
										getString(R.string.phone_permission), Toast.LENGTH_LONG);

								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();

								mIntegrateDialer.setChecked(false);
								mIntegrateDialer.setSummary("Disabled");

								p.setComponentEnabledSetting(new ComponentName(
												this, "co.jalrizo.corelib.InterceptOutgoingCall"),
										PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
										PackageManager.DONT_KILL_APP);

								// schedule this for after the above toast ends
								mHandler.postDelayed(new Runnable() {

									@Override
									public void run() {

										ActivityCompat.requestPermissions(UserPrefs.this,
												new String[] {
												Manifest.permission.PROCESS_OUTGOING_CALLS,
												Manifest.permission.CALL_PHONE }, 104);
									}
								}, 1000);

							} else {

								ActivityCompat.requestPermissions(UserPrefs.this,
										new String[] {
										Manifest.permission.PROCESS_OUTGOING_CALLS,
										Manifest.permission.CALL_PHONE }, 104);

								mIntegrateDialer.setChecked(false);
								mIntegrateDialer.setSummary("Disabled");

								p.setComponentEnabledSetting(new ComponentName(
												this,
												"co.jalrizo.corelib.InterceptOutgoingCall"),
										PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
										PackageManager.DONT_KILL_APP);

							}

							return;
						} else {

							mIntegrateDialer.setSummary("Enabled");

							p.setComponentEnabledSetting(new ComponentName(this,
											"co.jalrizo.corelib.InterceptOutgoingCall"),
									PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
									PackageManager.DONT_KILL_APP);

						}
					} else {
						mIntegrateDialer.setSummary("Disabled");

						p.setComponentEnabledSetting(
								new ComponentName(this,
										"co.jalrizo.corelib.InterceptOutgoingCall"),
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);

					}
				} catch (java.lang.IllegalArgumentException x) {

				}
			} else if (key.equals("vibrate")) {
				if (this.getString(R.string.use_ring_pref).equals("Yes")) {
					if (sharedPreferences.getBoolean("vibrate", false))
						mVibrate.setSummary("Enabled");
					else
						mVibrate.setSummary("Disabled");
				}
			} else if (key.equals("siplog")) {

				// Turning SIP logging on needs WRITE_EXTERNAL_STORAGE. Both branches uncheck the
				// box and request it with code 102 after 1000 ms, with a toast only when a
				// rationale should be shown.
				if (sharedPreferences.getBoolean("siplog", false)) {

					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

						// Should we show an explanation?
						if (ActivityCompat
								.shouldShowRequestPermissionRationale(this,
										Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

							mSiplog.setSummary("Disabled");
							mSiplog.setChecked(false);


							Toast toast = Toast.makeText(this, this.getApplicationContext().getString(R.string.call_recording_permission), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();


							// Show an expanation to the user *asynchronously*
							// -- don't block
							// this thread waiting for the user's response!
							// After the user
							// sees the explanation, try again to request the
							// permission.


							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									ActivityCompat.requestPermissions(
											UserPrefs.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											102);
								}
							}, 1000);

						} else {

							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {

									// No explanation needed, we can request
									// the permission.

									ActivityCompat
											.requestPermissions(
													UserPrefs.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													102);

								}
							}, 1000);

							mSiplog.setSummary("Disabled");
							mSiplog.setChecked(false);

						}

						return;

					}
					mSiplog.setSummary("Enabled");

				} else {
					mSiplog.setSummary("Disabled");
				}
			} else if (key.equals("contactimage")) {
				if (sharedPreferences.getBoolean("contactimage", false))
					mContactimage.setSummary("Enabled");
				else
					mContactimage.setSummary("Disabled");
			} else if (key.equals("wifiawake")) {
				if (sharedPreferences.getBoolean("wifiawake", false))
					mWifiawake.setSummary("Enabled");
				else
					mWifiawake.setSummary("Disabled");
			} else if (key.equals("echo")) {
				if (sharedPreferences.getBoolean("echo", false))
					mEcho.setSummary("Enabled");
				else
					mEcho.setSummary("Disabled");
			} else if (key.equals("incoming_calls_mode")) {
				// List preferences show their raw stored value as the summary, with an empty
				// string when the key is absent.
				mIncomingCalls.setSummary(sharedPreferences.getString(
						"incoming_calls_mode", ""));
			} else if (key.equals("inputsource")) {
				mInputsource.setSummary(sharedPreferences.getString(
						"inputsource", ""));
			} else if (key.equals("playbackstream")) {
				mPlayback.setSummary(sharedPreferences.getString(
						"playbackstream", ""));
			} else if (key.equals("audiomode")) {
				mAudioMode.setSummary(sharedPreferences.getString("audiomode",
						""));
			} else if (key.equals("video_quality")) {
				mVideoQuality.setSummary(sharedPreferences.getString(
						"video_quality",
						""));
			}
		} catch (Exception e) {
			Log.v("Prefs", "Exception in prefs");
		}
	}

	/**
	 * Binds on the application context with BIND_ABOVE_CLIENT; mService arrives later through
	 * mConnection.
	 */
	@Override
	protected void onStart() {
		try {
			super.onStart();
			Log.v(USER_TAG, " SIP Detail start Activity");

			Intent intent = new Intent(this, BackgroundEngine.class);
			mBound = getApplicationContext().bindService(intent, mConnection,
					Context.BIND_ABOVE_CLIENT);
		} catch (Exception e) {

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Releases what onStart and onCreate set up and returns result code 2 to the caller.
	 */
	@Override
	protected void onStop() {
		Log.v(USER_TAG, " SIP Detail stop Activity");

		try {
			// Unbinds the binding made in onStart, also when the connection has not arrived yet.
			if (mBound) {
				getApplicationContext().unbindService(mConnection);
				mBound = false;
			}

			setResult(2);

			unregisterReceiver(mEndAppReceiver);
			mEndAppReceiver = null;

		} catch (Exception e) {
			Log.v(USER_TAG, "Exception thrown unbinding service");
		}

		setResult(2);
		super.onStop();
	}

	/**
	 * The listener is registered only while in the foreground, so changes made while paused do not
	 * update summaries or trigger side effects.
	 */
	@Override
	public void onResume() {
		try {
			super.onResume();

			PreferenceManager.getDefaultSharedPreferences(this)
					.registerOnSharedPreferenceChangeListener(this);

		} catch (Exception e) {

		}
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(this)
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Copies every stored preference into mUser, with defaults of true for playringtone and
	 * useIPV6 and false or empty otherwise. It then saves through the service and applies the
	 * video flag to the call level. The screen is left only if nothing before super.onBackPressed
	 * throws.
	 */
	@Override
	public void onBackPressed() {
		try {
			SharedPreferences shared = PreferenceManager
					.getDefaultSharedPreferences(this);

			if (this.getString(R.string.use_ring_pref).equals("Yes")) {
				mUser.ringtone = shared.getString("ringtone_pref", "");
				mUser.playRingtone = shared.getBoolean("playringtone", true);
				mUser.vibrate = shared.getBoolean("vibrate", false);
			}

			mUser.echoCancellation = shared.getBoolean("echo", false);
			mUser.allow3G = shared.getBoolean("use3g", false);
			mUser.enableIPV6 = shared.getBoolean("useIPV6", true);
			mUser.licensed = shared.getBoolean("licensed", false);
			mUser.lowbitrate = shared.getBoolean("lowbitrate", false);
			mUser.proversion = shared.getBoolean("proversion", false);
			mUser.siplog = shared.getBoolean("siplog", false);
			mUser.awake = shared.getBoolean("wifiawake", false);
			mUser.singletouch = shared.getBoolean("singletouch", false);
			mUser.inputsource = shared.getString("inputsource", "");
			mUser.incomingCallsMode = shared.getString("incoming_calls_mode",
					"");
			mUser.playback = shared.getString("playbackstream", "");
			mUser.audiomode = shared.getString("audiomode", "");
			mUser.contactImage = shared.getBoolean("contactimage", false);
			mUser.integrateDialer = shared.getBoolean("integrateDialer", false);
			mUser.autoStart = shared.getBoolean("autoStart", false);
			mUser.verifytls = shared.getBoolean("verifytls", false);
			mUser.enableGlobalVideo = shared.getBoolean("enable_video", false);
			mUser.enableGlobalSMS = shared.getBoolean("enable_sms", false);
			mUser.videoQuality = shared.getString("video_quality", "");

			savePreferences();
			if (mService != null) {
				mService.callLevelControl().SetVideoEnable(
						mUser.enableGlobalVideo);
			}
			super.onBackPressed();

		} catch (Exception e) {

			e.printStackTrace();
			Log.v(USER_TAG, "Exception thrown unbinding service");
		}
	}

	// Keeps a reference to the background engine while bound
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(USER_TAG, " SIP Detail onServiceConnected");
			BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
			mService = binder.getService();
			mBound = true;

		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.v(USER_TAG, " SIP Detail onServiceDisconnected");
			mBound = false;
		}
	};

	/**
	 * Does nothing until the service is bound; failures are printed and not rethrown.
	 */
	public void savePreferences() {
		try {
			if (mService != null) {
				mService.SaveUserPreferences();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
