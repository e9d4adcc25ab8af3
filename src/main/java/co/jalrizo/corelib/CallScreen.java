/*
 * Drives the in-call activity for voice and video calls. It binds to BackgroundEngine, installs
 * its handlers in that service, and redraws buttons, panels, timers and video views as the service
 * reports call-state changes. State updates arrive through callStateChanged, which posts a
 * UIRunnable to the UI thread and waits up to a second for it. The video methods also post their
 * work to the UI thread and block until it notifies. Button clicks, DTMF key touches and dialog
 * callbacks become Events sent through mService. Lifecycle order matters: onStart binds and sets
 * up views, onServiceConnected wires handlers and EGL contexts, onStop unbinds, and onDestroy
 * releases capture, renderers and EGL state.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.Logging;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

/**
 * Acts as the listener for the more-options, route-list and attended-transfer dialogs and for the
 * proximity sensor. Those dialogs call back into this activity through static listener fields that
 * are set just before each dialog is shown.
 */
public class CallScreen extends AppBaseActivity implements
		MoreOptionsDialogFragment.MoreOptionsListener,
		SensorEventListener,
		ListDialogFragment.OnListDialogItemSelect,
		AttendedTransferDialogFragment.AttendedListener {
	/**
	 * True once binding succeeds, until onStop unbinds or the service disconnects; onStop unbinds
	 * only when it is set.
	 */
	boolean mBound = false;
	private final String LOG_TAG = "InCallScreen";
	private final String INCALLSCREEN_TAG = "InCallScreen";
	// Intent action for this activity.
	public static final String INCALL_INTENT = "co.jalrizo.corelib.action.INCALL_STATE";
	public static final String DISMISS_INCALL_INTENT = "co.jalrizo.corelib.action.DISMISS_INCALL";
	public static final String EXTRA_CAMERA2 = "co.jalrizo.corelib.CAMERA2";
	public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "co.jalrizo.corelib.CAPTURETOTEXTURE";
	private static final int HD_VIDEO_WIDTH = 1280;
	private static final int HD_VIDEO_HEIGHT = 720;

	private static final float PROXIMITY_THRESHOLD = 5.0f;

	/**
	 * Static, so the 8000 ms answer guard set in onIncallClick also holds for a new instance of
	 * this screen; a delayed post on mHandler clears it.
	 */
	public static boolean answerprogress;
	/**
	 * Static guard for decline, set and cleared the same way as answerprogress.
	 */
	public static boolean rejectprogress;
	/**
	 * When set, onResume skips the panel slide-in once and then clears the flag.
	 */
	public static boolean transferBack;
	/**
	 * Counts CallTimerHandler ticks. Starting at 2 makes the first tick reach 3 and run
	 * CheckRenderRate, and every third tick after that does the same.
	 */
	static int delayedtime = 2;

	// DEBUG
	private final boolean DBG = false;
	private final boolean VDBG = false;

	private PowerManager powerManager;
	/**
	 * Proximity screen-off lock, created lazily in ApplyProximityWakeLock and not reference
	 * counted. It is released and dropped when video is shown and in onStop.
	 */
	private PowerManager.WakeLock proximityWakeLock;
	/**
	 * Set during dimissScreen's panel teardown; removePanels does nothing while it is set.
	 */
	private final AtomicBoolean dismissing = new AtomicBoolean(false);

	/**
	 * Camera capturer shared by InitVideoCapturer, StartCapturer, StopCapturer,
	 * switchCameraInternal and CleanUp; null means no capture is set up.
	 */
	private VideoCapturer capturer_ = null;
	private EglBase localEglbase;
	private SurfaceViewRenderer remoteSurfaceView = null;
	private SurfaceViewRenderer localSurfaceView = null;
	private LinearLayout localSurface = null;
	private LinearLayout remoteSurface = null;
	private LinearLayout videocontrols = null;
	private EglBase remoteEglbase;
	/**
	 * Root EGL context, created on first need. The local and remote EGL bases and both
	 * SurfaceViewRenderers are built from its context, so CleanUp releases it after them.
	 */
	private EglBase rootEglBase = null;

	private boolean mOnHold = false;
	private boolean mIncomingCall = false;
	private boolean spkrActive = false;
	private boolean muteActive = false;
	private boolean sendVideoActive = false;

	/**
	 * Created in onServiceConnected and handed to the service for call-time ticks. It is also used
	 * for delayed posts, so it is null until the service connects.
	 */
	private CallTimerHandler mHandler = null;
	private RecordCallTimerHandler mRecordHandler = null;
	/**
	 * Handed to the service as its full-screen handler; any message it receives hides the panels.
	 */
	private FullScreenTimerHandler mFullScreenHandler = new FullScreenTimerHandler();
	private View mIncoming = null;
	private View mButtonStub = null;
	private View mOutgoing = null;
	private View mHideMenu = null;
	private View mSwapView = null;
	private View mMergeBtn = null;
	private View mSplitBtn = null;
	private View mAddBtn = null;
	/**
	 * Monitor for the handshake between callStateChanged and UIRunnable.
	 */
	private Object mLock = new Object();
	private Object mLock1 = new Object();
	/**
	 * Digits typed on the keypad in the current keypad session. It is cleared when the keypad
	 * opens or closes, and shown in the called-party text on each key release.
	 */
	private StringBuilder mDtmfString = new StringBuilder();
	private TextView mCalledPartyText = null;
	private ToneGenerator tg = null;
	/**
	 * Tracks whether this activity is registered with the sensor manager, so onResume registers
	 * once and onPause unregisters once.
	 */
	private boolean mProximitySensorTracked = false;
	/**
	 * Cleared by onSensorChanged while the proximity sensor reads near. onResume and onPause check
	 * it before running panel and transition animations.
	 */
	private boolean mUseAnimation = true;
	/**
	 * Set once onStart disables the keyguard, so onStop knows to re-enable it.
	 */
	private boolean manageKeyguard = false;
	private KeyguardManager keyguardManager;
	private KeyguardManager.KeyguardLock keyguardLock;

	private FrameLayout mContainer;
	private LinearLayout image1;
	private LinearLayout image2;
	/**
	 * True when the button cluster (image1) is in front, false when the DTMF cluster (image2) is.
	 * applyRotation reads it, and callers flip it afterwards.
	 */
	private boolean isFirstImage = true;

	private TextView mTime = null;
	private TextView mRecordTime = null;
	private TextView mWaitRemoteVideo = null;
	private TextView mCodec = null;

	/**
	 * Reused buffers for formatting the call and record timers; the timer handlers receive them by
	 * weak reference.
	 */
	private StringBuilder builder = new StringBuilder(128);
	private StringBuilder recordBuilder = new StringBuilder(128);

	private AppRTCAudioManager audioManager = null;

	OrientationEventListener mOrientationListener;
	private int mLastOrientation = 0;
	/**
	 * Last rounded device orientation in degrees. CallOrientationEventListener writes it and
	 * getOrientation reads it; it is static so both share one value.
	 */
	private static int mOrientation;
	/**
	 * Call id from the most recent callStateChanged.
	 */
	private static int mCallId;
	private int previousOrientation = 0;
	private SensorManager mSensorManager;
	private Sensor mProximitySensor;

	/**
	 * Makes onSensorChanged ignore the first sensor event after construction.
	 */
	private boolean isFirstRun = true;

	/**
	 * Created with the activity, unlike mHandler, so permission requests can be posted before the
	 * service has connected.
	 */
	private final Handler mPostHandler = new Handler();

	/**
	 * Chooses the capture API: Camera2 when the device supports it, otherwise Camera1 in
	 * createVideoCapturer.
	 */
	private boolean useCamera2() {
		return Camera2Enumerator.isSupported(this);
	}

	/**
	 * Stops and disposes the capturer on the UI thread and sets the native track source to 0, then
	 * returns once the runnable has notified. It must run off the UI thread. On the UI thread,
	 * runOnUiThread runs the runnable inline, its notify comes before the wait, and the wait has
	 * no timeout.
	 */
	public void StopCapturer() {
		// Runs on the UI thread; the caller waits until the runnable notifies.
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					if (capturer_ != null) {
						capturer_.stopCapture();
						capturer_.dispose();
						capturer_ = null;
					}
					// A source of 0 detaches the native side from the capturer that was just
					// disposed.
					mService.callLevelControl().SetNativeTrackSource(0);
					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}
				}
			}
		};

		// The monitor is taken before posting, so the runnable's synchronized notify blocks until
		// wait releases it and is never lost.
		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}
	}

	/**
	 * Restarts capture at 1280x720 and 30 fps on an existing capturer. It never creates one, so
	 * InitVideoCapturer must have run first. It uses the same post-and-wait handshake as
	 * StopCapturer.
	 */
	public void StartCapturer() {
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					if (capturer_ != null) {
						try {
							capturer_.startCapture(HD_VIDEO_WIDTH, HD_VIDEO_HEIGHT, 30);
						} catch (Exception e) {
							// The rethrown exception reaches the outer catch, which still notifies
							// the caller.
							throw new RuntimeException(e);
						}

					}
					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}
				}
			}
		};

		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}
	}

	/**
	 * Builds the capturer once and connects it to the call. It asks the service for a native video
	 * source from the root EGL context. Only when that handle is nonzero does it attach an
	 * observer, initialise native capture, start at 1280x720 and 30 fps, and set the track source.
	 * A zero handle is logged and leaves capturer_ set but not started. If no camera is found,
	 * capturer_ is null, the isScreencast call throws, and the catch notifies the caller.
	 */
	public void InitVideoCapturer() {
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					if (capturer_ == null) {
						capturer_ = createVideoCapturer();

						if (rootEglBase == null) {
							rootEglBase = EglBase.create();
						}

						long callingThread = Thread.currentThread().getId();
						EglBase.Context egl = rootEglBase.getEglBaseContext();
						long nativeSource = mService.callLevelControl().CreateVideoSource(egl, capturer_.isScreencast());
						if (nativeSource != 0) {
							VideoCapturer.AndroidVideoTrackSourceObserver nativaSourceObserver = new VideoCapturer.AndroidVideoTrackSourceObserver(nativeSource);
							mService.callLevelControl().InitNativeVideoCapturer(capturer_, nativeSource, nativaSourceObserver);

							capturer_.startCapture(HD_VIDEO_WIDTH, HD_VIDEO_HEIGHT, 30);

							mService.callLevelControl().SetNativeTrackSource(nativeSource);
						} else {
							Log.v(LOG_TAG, " camera init failed");
						}

					}
					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}
				}
			}
		};

		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}

	}

	/**
	 * Returns null when no camera device yields a capturer.
	 */
	public VideoCapturer createVideoCapturer() {
		final VideoCapturer videoCapturer;

		if (useCamera2()) {
			Logging.d("", "Creating capturer using camera2 API.");
			videoCapturer = createCameraCapturer(new Camera2Enumerator(this));
		} else {
			Logging.d("", "Creating capturer using camera1 API.");
			videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
		}

		if (videoCapturer == null) {
			Logging.d("", "Failed to open camera");
			return null;
		}
		return videoCapturer;
	}

	/**
	 * Tries every front-facing device first, then every other device, and returns the first
	 * capturer that createCapturer gives back. A device whose capturer comes back null is skipped.
	 * Returns null when no device works, for example when getDeviceNames is empty.
	 */
	private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
		final String[] deviceNames = enumerator.getDeviceNames();

		// First, try to find front facing camera
		Logging.d("", "Looking for front facing cameras.");
		for (String deviceName : deviceNames) {
			if (enumerator.isFrontFacing(deviceName)) {
				Logging.d("", "Creating front facing camera capturer.");
				VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

				if (videoCapturer != null) {
					return videoCapturer;
				}
			}
		}

		// Front facing camera not found, try something else
		Logging.d("", "Looking for other cameras.");
		for (String deviceName : deviceNames) {
			if (!enumerator.isFrontFacing(deviceName)) {
				Logging.d("", "Creating other camera capturer.");
				VideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

				if (videoCapturer != null) {
					return videoCapturer;
				}
			}
		}

		return null;
	}

	/**
	 * Matches the video control bar to the current call's videoActive flag. With video, it shows
	 * the controls, starts the full-screen timer, routes audio by autoSpeaker and releases the
	 * proximity lock, so the screen is not turned off during video. Without video, it hides the
	 * controls, brings back the panels and stops the timer. It expects the current call to have an
	 * entry in CallDisplayList.
	 */
	public void showVideoControls() {
		final Config config = SharedSettings.Instance().GetConfig();

		int mLastDisplayedCall = mService.callLevelControl().GetCurrentCallId();

		CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(mLastDisplayedCall);

		if (info.videoActive == true) {
			videocontrols.setVisibility(View.VISIBLE);

			// In the BASIC branded config with sessioncloud, the transfer button works as the
			// video toggle, so its selected state follows whether video is on.
			if (config.BrandedConfig() == Config.BASIC && config.sessioncloud == true) {
				final ImageButton transferButton = (ImageButton) findViewById(R.id.transfer1);
				transferButton.setSelected(true);
			}

			mService.callLevelControl().FullScreenTimerStart();
			if (info.autoSpeaker) {
				mService.SetSpeakerOn(true);
			} else {
				mService.SetSpeakerOn(false);
			}
			if ((proximityWakeLock != null) && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
				proximityWakeLock = null;
			}
		} else {
			videocontrols.setVisibility(View.GONE);

			if (config.BrandedConfig() == Config.BASIC && config.sessioncloud == true) {
				final ImageButton transferButton = (ImageButton) findViewById(R.id.transfer1);
				transferButton.setSelected(false);
			}

			LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);
			if (top_panel.getVisibility() != View.VISIBLE) {
				ShowPanels();
			}

			mService.callLevelControl().FullScreenTimerStop();
		}

	}

	/**
	 * Creates the local preview renderer once on the UI thread and hands it to the service; later
	 * calls find localSurfaceView set and only notify. rootEglBase must already exist; otherwise
	 * init throws, the catch notifies and no preview is added. It uses the same post-and-wait
	 * handshake as StopCapturer.
	 */
	public void createRenderView()
	{

		Log.v(LOG_TAG, " entering createRenderView ");
		Runnable localrenderRunnable = new Runnable() {
			public void run() {
				try {
					Log.v(LOG_TAG, " createRenderView on main thread ");
					long callingThread1 = Thread.currentThread().getId();

					if (localSurfaceView == null) {
						localSurfaceView = new SurfaceViewRenderer(getApplicationContext());
						localSurfaceView.init(rootEglBase.getEglBaseContext(), null);

						// Places the local preview's surface above the remote renderer's media
						// surface, so it is drawn on top as an overlay.
						localSurfaceView.setZOrderMediaOverlay(true);

						localSurfaceView.setEnableHardwareScaler(true);

						Log.v(LOG_TAG, "adding SurfaceView to localSurface ");
						localSurface.addView(localSurfaceView);
						localSurface.setVisibility(View.VISIBLE);
						mService.callLevelControl().SetRenderView(localSurfaceView);
					}
					synchronized (this) {
						notify();
					}
					Log.v(LOG_TAG, " callcontrol SetRenderView ");
				} catch (Exception e) {
					Log.v(LOG_TAG, " Exception createRenderView on main thread ");

					synchronized (this) {
						notify();
					}
				}
			}
		};

		synchronized (localrenderRunnable) {
			try {
				Log.v(LOG_TAG, " about to Run On UI createRenderView ");
				runOnUiThread(localrenderRunnable);
				Log.v(LOG_TAG, " three second wait createRenderView ");
				localrenderRunnable.wait();
				Log.v(LOG_TAG, " three second wait over ....createRenderView ");
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}

	}

	/**
	 * Builds a new remote renderer on the UI thread on each call, adds it to the remote view and
	 * hands it to the service, then restarts orientation tracking for that view. It creates
	 * rootEglBase if missing, so it can run before the local path.
	 */
	public void createRemoteRenderView() {
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					Log.v(LOG_TAG, " createRemoteRenderView on main thread ");
					remoteSurface = (LinearLayout) findViewById(R.id.remoteview);
					remoteSurfaceView = new SurfaceViewRenderer(getApplicationContext());
					if (rootEglBase == null) {
						rootEglBase = EglBase.create();
					}
					remoteSurfaceView.init(rootEglBase.getEglBaseContext(), null);

					remoteSurfaceView.setEnableHardwareScaler(true);
					remoteSurface.addView(remoteSurfaceView);
					remoteSurface.setVisibility(View.VISIBLE);

					// Any earlier listener is disabled before it is replaced, leaving one
					// orientation listener enabled.
					if (mOrientationListener != null)
						mOrientationListener.disable();
					mOrientationListener = new CallOrientationEventListener(getApplicationContext(), remoteSurface, mService);
					if (mOrientationListener.canDetectOrientation()) {
						Log.v("", "Can detect orientation");
						mOrientationListener.enable();
					} else {
						Log.v("", "Cannot detect orientation");
						mOrientationListener.disable();
					}

					mService.callLevelControl().SetRenderRemoteView(remoteSurfaceView);

					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}
				}
			}
		};

		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}
	}

	/**
	 * Acts only when the remote view is GONE, so repeated calls do not restart the full-screen
	 * timer. When it acts, it also hides the waiting-for-video text.
	 */
	public void ShowRenderView() {
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					Log.v(LOG_TAG, " ShowRenderView on main thread ");
					if (remoteSurface != null) {
						if (remoteSurface.getVisibility() == View.GONE) {
							remoteSurface.setVisibility(View.VISIBLE);
							mService.callLevelControl().FullScreenTimerStart();

							mWaitRemoteVideo.setVisibility(View.GONE);
						}
					}
					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}
				}
			}
		};

		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}
	}

	/**
	 * Acts only when the remote view is VISIBLE. It then stops the full-screen timer, restores the
	 * panels if they are hidden and shows the waiting-for-video text.
	 */
	public void HideRenderView() {
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					Log.v(LOG_TAG, " HideRenderView on main thread ");
					if (remoteSurface != null) {
						if (remoteSurface.getVisibility() == View.VISIBLE) {
							remoteSurface.setVisibility(View.GONE);
							mService.callLevelControl().FullScreenTimerStop();

							LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);
							if (top_panel.getVisibility() != View.VISIBLE) {
								ShowPanels();
							}

							mWaitRemoteVideo.setVisibility(View.VISIBLE);
						}
					}
					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}
				}
			}
		};

		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}
	}

	/**
	 * Detaches and releases the remote renderer on the UI thread and clears the service's remote
	 * view. A failure while clearing the service's view is only logged, and the notify still
	 * follows.
	 */
	public void RemoveRemoteRenderView() {
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					Log.v(LOG_TAG, " RemoveRemoteRenderView on main thread ");
					if (remoteSurface != null) {
						remoteSurface.removeView(remoteSurfaceView);
						remoteSurface.setVisibility(View.GONE);
					}
					if (remoteSurfaceView != null) {
						remoteSurfaceView.release();
						remoteSurfaceView = null;
					}

					try {
						if (mService != null) {
							Log.v(LOG_TAG, " Setting RemoteRenderView to NULL... ");
							mService.callLevelControl().SetRenderRemoteView(null);
						}
					} catch (Exception ex) {
						Log.v(LOG_TAG, "Exception  Setting RemoteRenderView to NULL... ");
					}
					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}
				}
			}
		};

		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}
	}

	/**
	 * Does for the local preview what RemoveRemoteRenderView does for the remote view. Here
	 * mService is not null-checked, so a missing service ends in the inner catch and the notify
	 * still follows.
	 */
	public void RemoveLocalRenderView() {
		Runnable remoterenderRunnable = new Runnable() {
			public void run() {
				try {
					Log.v(LOG_TAG, " RemoveLocalRenderView on main thread ");
					if (localSurface != null) {
						localSurface.removeView(localSurfaceView);
						localSurface.setVisibility(View.GONE);
					}
					if (localSurfaceView != null) {
						localSurfaceView.release();
						localSurfaceView = null;
					}

					try {
						Log.v(LOG_TAG, " Setting LocalRenderView to NULL... ");
						mService.callLevelControl().SetRenderView(null);
					} catch (Exception ex) {
						Log.v(LOG_TAG, " Exception Setting LocalRenderView to NULL... ");
					}

					synchronized (this) {
						notify();
					}
				} catch (Exception e) {
					synchronized (this) {
						notify();
					}

				}
			}
		};

		synchronized (remoterenderRunnable) {
			try {
				runOnUiThread(remoterenderRunnable);
				remoterenderRunnable.wait();
			} catch (InterruptedException ie) {
				Log.v(LOG_TAG, " InterruptedException runOnUiThread remoterenderRunnable ");
			} catch (Exception e) {
				Log.v(LOG_TAG, " Exception runOnUiThread remoterenderRunnable ");
			}
		}
	}

	/**
	 * Entry point for the service's call-state updates. It records the call id, posts a UIRunnable
	 * to the UI thread, and blocks the caller for at most 1000 ms until the runnable notifies
	 * mLock. If the runnable throws before its notify, the caller returns after the timeout.
	 */
	public void callStateChanged(int callId, CallDisplayInfo callInfo, boolean close) {
		mCallId = callId;
		// The post is made holding mLock, so the runnable's notify cannot come before the wait.
		synchronized (mLock) {
			runOnUiThread(new UIRunnable(callId, callInfo, close));
			try {
				Log.v(LOG_TAG, " mLock Waiting ");
				mLock.wait(1000);
			} catch (InterruptedException e) {
				Log.v(LOG_TAG, " InterruptedException");
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Installed in the service as the full-screen handler. On any message it stops the full-screen
	 * timer and slides the panels away; failures are swallowed.
	 */
	class FullScreenTimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			try {
				mService.callLevelControl().FullScreenTimerStop();
				removePanels();
			} catch (Exception e) {
			}
		}
	};

	/**
	 * Redraws the screen for one call-state change on the UI thread. The state in mInfo picks the
	 * branch. mLastDisplayedCall, read fresh from the service, decides whether the hold, mute,
	 * text and codec widgets change, so an update for a background call changes only the shared
	 * layout. A null info with close set dismisses the screen. The runnable ends by notifying
	 * mLock, which releases callStateChanged early; an exception skips that notify.
	 */
	public class UIRunnable implements Runnable {
		CallDisplayInfo mInfo;
		int mCallId;
		boolean mClose;

		public UIRunnable(int callId, CallDisplayInfo info, boolean close) {
			mInfo = info;
			mCallId = callId;
			mClose = close;
		}

		public void run() {
			try {
				// Priority is raised for the redraw and reset to default just before the final
				// notify, and earlier on ended or closed calls.
				Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);

				TextView sipAcc = (TextView) findViewById(R.id.sipaccount_name);
				final Config config = SharedSettings.Instance().GetConfig();

				mSwapView = (View) findViewById(R.id.swap_cluster);
				mCodec = (TextView) findViewById(R.id.codecinuse);

				int mLastDisplayedCall = mService.callLevelControl().GetCurrentCallId();
				CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(mLastDisplayedCall);
				Log.v(LOG_TAG, " Number of calls is " + mService.callLevelControl().CallDisplayList().size());
				Log.v(LOG_TAG, " info = " + mInfo + " call = " + mCallId);
				if (mInfo != null) {
					if (mInfo.state == CallDisplayState.INCOMINGCALL) {
						Log.v(LOG_TAG, " INCOMINGCALL ");
						mIncoming.setVisibility(View.VISIBLE);
						mOutgoing.setVisibility(View.GONE);
						mHideMenu.setVisibility(View.GONE);
						mSwapView.setVisibility(View.GONE);
						// With the ending flag set, DisplayNextView posts no SwapViews, so the
						// front cluster is left turned edge-on behind the incoming-call controls.
						if (mService.callLevelControl().CallDisplayList().size() > 1) {
						    if (isFirstImage) {
						        applyRotation(0, 90, true);
						        isFirstImage = false;
						    }
						    else {
						        applyRotation(0, -90, true);
						        isFirstImage = false;
						    }
						}
						SetCallBackground(mInfo.contactId);
					} else if (mInfo.state == CallDisplayState.ESTABLISHED) {
					    // establishedState lets add and transfer act on this call; dtmfState gates
					    // HandleRecording.
					    mInfo.establishedState = true;
					    mInfo.dtmfState = true;
					    Log.v(LOG_TAG, " incall Established");
					    if (mCallId == mLastDisplayedCall) {
					        ImageButton holdButton = (ImageButton) findViewById(R.id.hold1);
					        holdButton.setSelected(false);
					        CheckRecording();
					    }

					    // For audio-only calls, the panels are restored, the full-screen timer
					    // stops and the proximity lock is taken, so the screen can blank near the
					    // ear.
					    if (mInfo.videoActive == false) {
					        videocontrols.setVisibility(View.GONE);

					        if (config.BrandedConfig() == Config.BASIC && config.sessioncloud == true) {
					            final ImageButton transferButton = (ImageButton) findViewById(R.id.transfer1);
					            transferButton.setSelected(false);
					        }
					        LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);
					        if (top_panel.getVisibility() != View.VISIBLE) {
					            ShowPanels();
					        }
					        mService.callLevelControl().FullScreenTimerStop();
					        ApplyProximityWakeLock();
					        mWaitRemoteVideo.setVisibility(View.GONE);
					    } else {
					        videocontrols.setVisibility(View.VISIBLE);
					    }

					    ImageButton video = (ImageButton) findViewById(R.id.sendButton);
					    // The send-video icon changes only when video is enabled; otherwise the
					    // icon and sendVideoActive keep their last values.
					    if (mInfo.videoEnabled && mInfo.sendingVideo) {
					        sendVideoActive = true;
					        video.setImageResource(R.drawable.sending);
					    }
					    else if (mInfo.videoEnabled && !mInfo.sendingVideo) {
					        sendVideoActive = false;
					        video.setImageResource(R.drawable.sendvideo);
					    }

					    // With two calls, merge and swap are offered unless a conference is
					    // running; during a conference, split and the normal controls show
					    // instead. The add button is hidden either way.
					    if (mService.callLevelControl().CallDisplayList().size() > 1) {
					        Log.v(LOG_TAG, " Now have 2 calls");
					        mIncoming.setVisibility(View.GONE);
					        mHideMenu.setVisibility(View.GONE);

					        if (mService.callLevelControl().Conferencing() == false) {
					            mMergeBtn.setVisibility(View.VISIBLE);
					            mSplitBtn.setVisibility(View.GONE);
					            mOutgoing.setVisibility(View.GONE);
					            mSwapView.setVisibility(View.VISIBLE);
					        } else {
					            mMergeBtn.setVisibility(View.GONE);
					            mSplitBtn.setVisibility(View.VISIBLE);
					            mOutgoing.setVisibility(View.VISIBLE);
					            mSwapView.setVisibility(View.GONE);
					        }

					        mAddBtn.setVisibility(View.GONE);

					        image1.setVisibility(View.VISIBLE);

					        // If the keypad cluster is in front, rotate back to the button
					        // cluster.
					        if (!isFirstImage) {
					            applyRotation(0, -90, false);
					            isFirstImage = !isFirstImage;
					        }

					    } else {
					        if (mIncoming != null) {
					            mIncoming.setVisibility(View.GONE);
					        }
					        mOutgoing.setVisibility(View.VISIBLE);
					        mSwapView.setVisibility(View.GONE);
					        mMergeBtn.setVisibility(View.GONE);
					        mSplitBtn.setVisibility(View.GONE);
					        mAddBtn.setVisibility(View.VISIBLE);
					        Log.v(LOG_TAG, "Showing View !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
					        image1.setVisibility(View.VISIBLE);

					        if (!isFirstImage) {
					            applyRotation(0, -90, false);
					            isFirstImage = !isFirstImage;
					        }
					    }
					} else if (mInfo.state == CallDisplayState.LOCALHOLD) {
					    mInfo.establishedState = true;
					    mWaitRemoteVideo.setVisibility(View.GONE);
					    mInfo.dtmfState = false;
					    if (mCallId == mLastDisplayedCall) {
					        ImageButton holdButton = (ImageButton) findViewById(R.id.hold1);
					        holdButton.setSelected(true);
					        View top_panel = (View) findViewById(R.id.toppanel);
					        mRecordTime.setVisibility(View.GONE);
					        top_panel.setBackgroundColor(0x70000000);
					        videocontrols.setVisibility(View.GONE);
					        mService.callLevelControl().FullScreenTimerStop();
					    }
					} else if (mInfo.state == CallDisplayState.REMOTEHOLD) {
					    mInfo.establishedState = true;
					    mInfo.dtmfState = false;
					    if (mCallId == mLastDisplayedCall) {
					        ImageButton holdButton = (ImageButton) findViewById(R.id.hold1);
					        holdButton.setSelected(false);
					        videocontrols.setVisibility(View.GONE);
					        mService.callLevelControl().FullScreenTimerStop();
					    }
					} else if (mInfo.state == CallDisplayState.INACTIVE) {
					    mInfo.establishedState = true;
					    mWaitRemoteVideo.setVisibility(View.GONE);
					    mInfo.dtmfState = false;
					    if (mCallId == mLastDisplayedCall) {
					        ImageButton holdButton = (ImageButton) findViewById(R.id.hold1);
					        holdButton.setSelected(true);
					        View top_panel = (View) findViewById(R.id.toppanel);
					        mRecordTime.setVisibility(View.GONE);
					        top_panel.setBackgroundColor(0x70000000);
					        videocontrols.setVisibility(View.GONE);
					        mService.callLevelControl().FullScreenTimerStop();
					    }
					} else if (mInfo.state == CallDisplayState.CALL_ENDED) {
					    Log.v(LOG_TAG, " Call ended event received !!!!!!!!!!!!!!!!!!!");
					    Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
					    mContainer.setVisibility(View.VISIBLE);

					    mWaitRemoteVideo.setVisibility(View.GONE);
					    videocontrols.setVisibility(View.GONE);
					    mService.callLevelControl().FullScreenTimerStop();
					    mInfo.establishedState = false;
					    mInfo.dtmfState = false;
					    mService.callLevelControl().SetConferencing(false);
					    if (mService.callLevelControl().CallDisplayList().size() > 1) {
					        Log.v(LOG_TAG, " Call ending but still call left");
					        mSwapView.setVisibility(View.GONE);
					        mMergeBtn.setVisibility(View.GONE);
					        mSplitBtn.setVisibility(View.GONE);
					        mAddBtn.setVisibility(View.VISIBLE);
					        mButtonStub = (View) findViewById(R.id.btnCluster);
					        image2.setVisibility(View.GONE);
					        if (info != null && info.state == CallDisplayState.INCOMINGCALL) {
					            mIncoming.setVisibility(View.VISIBLE);
					            mOutgoing.setVisibility(View.GONE);
					            image1.setVisibility(View.GONE);
					        } else if (info != null && info.state == CallDisplayState.CALLING) {
					            mIncoming.setVisibility(View.GONE);
					            mOutgoing.setVisibility(View.VISIBLE);
					        } else if (info != null) {
					            mIncoming.setVisibility(View.GONE);
					            mOutgoing.setVisibility(View.VISIBLE);
					            image1.setVisibility(View.VISIBLE);
					            SetCallBackground(info.contactId);
					        }

					        // When the remaining call is incoming or calling, the layout stays as
					        // it is. Otherwise the button cluster is flipped in place, or rotated
					        // back from the keypad.
					        if (info != null && (info.state == CallDisplayState.INCOMINGCALL || info.state == CallDisplayState.CALLING)) {

					        } else {
					            if (isFirstImage) {
					                applyRotationSameView(0, 90, false);
					            } else {
					                applyRotation(0, -90, false);
					                isFirstImage = !isFirstImage;
					            }
					        }
					    }
					}

					// Shared widgets are updated only for the call currently displayed.
					if (mCallId == mLastDisplayedCall) {
						ImageButton muteButton = (ImageButton) findViewById(R.id.muteButton);
						boolean muteState = mService.callLevelControl().CallMuted();
						if (muteState) {
							muteButton.setSelected(true);
						} else {
							muteButton.setSelected(false);
						}

						mCalledPartyText.setText(mInfo.calledPartyString);
						// A code of -1 shows the state string. Any other code shows the status
						// text, or the state string when the status text is null or empty.
						if (mInfo.code == -1) {
							Log.v(LOG_TAG, " code = -1 -> state string = " + mInfo.stateString);
							sipAcc.setText(mInfo.stateString);
						} else {
							Log.v(LOG_TAG, " Response code " + mInfo.statusText);
							if (mInfo.statusText == null || mInfo.statusText.equals("")) {
								sipAcc.setText(mInfo.stateString);
							} else {
								sipAcc.setText(mInfo.statusText);
							}

						}

						// If both directions are UNKNOWN, shows UNKNOWN. If only receive is
						// UNKNOWN, shows the send codec and send rate. Otherwise shows the receive
						// codec and receive rate. Example: receive codec X at rate 64 with send
						// UNKNOWN shows X/64.
						if (mInfo.codecDisplayrecv != null && mInfo.codecDisplaysend != null) {
							if (mInfo.codecDisplayrecv.equals("UNKNOWN") && mInfo.codecDisplaysend.equals("UNKNOWN")) {
								mCodec.setText(mInfo.codecDisplayrecv);
							} else if (mInfo.codecDisplayrecv.equals("UNKNOWN")) {
								mCodec.setText(mInfo.codecDisplaysend + "/" + mInfo.sendrate);
							} else if (mInfo.codecDisplaysend.equals("UNKNOWN")) {
								mCodec.setText(mInfo.codecDisplayrecv + "/" + mInfo.recvrate);
							} else {
								mCodec.setText(mInfo.codecDisplayrecv + "/" + mInfo.recvrate);
							}
						}

					}

				} else {
					// A null info with close set means the screen should go away.
					if (mClose) {
						Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
						dimissScreen();

					}
				}

				// Wakes callStateChanged, which is waiting on mLock.
				synchronized (mLock) {
					Log.v(LOG_TAG, " mLock notify ");
					mLock.notify();
					Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Slides both panels out, flips the front cluster away, and finishes the activity 500 ms later
	 * so the animations can play. If anything throws, it finishes at once. dismissing is raised
	 * around the teardown and checked by removePanels.
	 */
	public void dimissScreen() {
		try {
			dismissing.set(true);
			Log.v(LOG_TAG, " dimissScreen");

			LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);

			if (mRecordTime != null) {
				mRecordTime.setVisibility(View.GONE);
			}

			// Looks up both clusters again, so applyRotation works on the current views.
			image1 = (LinearLayout) findViewById(R.id.btnCluster);
			image2 = (LinearLayout) findViewById(R.id.dtmfCluster);

			if (isFirstImage) {
				applyRotation(0, 90, true);
				isFirstImage = !isFirstImage;
			} else {
				applyRotation(0, -90, true);
				isFirstImage = !isFirstImage;
			}

			Animation slideOutTopPanel = AnimationUtils.loadAnimation(this, R.anim.slideouttop);
			slideOutTopPanel.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutTopPanel.setFillAfter(true);

			top_panel.setAnimation(slideOutTopPanel);

			top_panel.setVisibility(View.INVISIBLE);

			final FrameLayout bottom_panel = (FrameLayout) findViewById(R.id.bottom_panel);
			Animation slideOutBottomPanel = AnimationUtils.loadAnimation(this, R.anim.slideoutbottom);

			slideOutBottomPanel.setFillAfter(true);
			slideOutBottomPanel.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					Log.v("INCALLSCREEN_TAG", "Call screen onAnimationEnd ");
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
					Log.v("INCALLSCREEN_TAG", "Call screen onAnimationStart ");
				}
			});
			bottom_panel.setAnimation(slideOutBottomPanel);
			bottom_panel.setVisibility(View.INVISIBLE);

			dismissing.set(false);

			// This Handler binds to the calling thread's looper, which is the UI thread when
			// dimissScreen is reached from UIRunnable.
			Handler handler = new Handler();
			Runnable mRunnable = new Runnable() {
				@Override
				public void run() {
					finish();
				}
			};
			handler.postDelayed(mRunnable, 500);
			Log.v("INCALLSCREEN_TAG", "dismiss call screen exit ");
		} catch (Exception e) {
			Log.v("INCALLSCREEN_TAG", "Exception dismiss call screen  ");
			finish();
		}
	}

	/**
	 * Full-screen mode for video. It hides both clusters and the container, disables the end
	 * button, slides both panels out, and after 1500 ms makes the local preview visible again. A
	 * null preview at that point is swallowed by the inner catch.
	 */
	public void removePanels() {
		if (!dismissing.get()) {
			Log.v(LOG_TAG, " removePanels");
			LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);

			if (mRecordTime != null) {
				mRecordTime.setVisibility(View.GONE);
			}

			image1 = (LinearLayout) findViewById(R.id.btnCluster);
			image2 = (LinearLayout) findViewById(R.id.dtmfCluster);

			image1.setVisibility(View.INVISIBLE);
			image2.setVisibility(View.INVISIBLE);

			mContainer.setVisibility(View.INVISIBLE);

			View endButton = findViewById(R.id.endButton);
			endButton.setEnabled(false);
			View rejectButton1 = findViewById(R.id.rejectButton1);
			endButton.setEnabled(false);
			View rejectButton2 = findViewById(R.id.rejectButton2);
			endButton.setEnabled(false);

			Animation slideOutTopPanel = AnimationUtils.loadAnimation(this, R.anim.slideouttop);
			slideOutTopPanel.setInterpolator(new AccelerateDecelerateInterpolator());
			slideOutTopPanel.setFillAfter(true);

			top_panel.setAnimation(slideOutTopPanel);

			top_panel.setVisibility(View.INVISIBLE);

			final FrameLayout bottom_panel = (FrameLayout) findViewById(R.id.bottom_panel);
			Animation slideOutBottomPanel = AnimationUtils.loadAnimation(this, R.anim.slideoutbottom);
			slideOutBottomPanel.setFillAfter(true);
			slideOutBottomPanel.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {

				}
			});
			bottom_panel.setAnimation(slideOutBottomPanel);

			bottom_panel.setVisibility(View.INVISIBLE);

			mHandler.postDelayed(new Runnable() {
				public void run() {
					try {
						localSurfaceView.setVisibility(View.VISIBLE);
					} catch (Exception e) {

					}
				}
			}, 1500);

		}
	}

	/**
	 * Turns the front cluster from start to end degrees over 500 ms around image1's center; when
	 * that ends, DisplayNextView swaps to the other cluster unless ending is set. The listener
	 * captures isFirstImage at this moment, so callers flip it only after the call. Example: with
	 * isFirstImage true, applyRotation(0, 90, false) turns image1 edge-on, then SwapViews shows
	 * image2 and turns it from -90 to 0.
	 */
	private void applyRotation(float start, float end, boolean ending) {

		final float centerX = image1.getWidth() / 2.0f;
		final float centerY = image1.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, true, mContainer);

		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(isFirstImage, image1, image2, ending, mContainer));

		if (isFirstImage)
			image1.startAnimation(rotation);
		else
			image2.startAnimation(rotation);
	}

	/**
	 * Works like applyRotation but passes image1 as both views, so the swap hides and re-shows
	 * image1; the result is a flip that lands on the same cluster.
	 */
	private void applyRotationSameView(float start, float end, boolean ending) {
		final float centerX = image1.getWidth() / 2.0f;
		final float centerY = image1.getHeight() / 2.0f;

		Rotate3dAnimation rotation = new Rotate3dAnimation(start, end, centerX, centerY, true, mContainer);

		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(isFirstImage, image1, image1, ending, mContainer));

		if (isFirstImage)
			image1.startAnimation(rotation);
		else
			image1.startAnimation(rotation);
	}

	/**
	 * Runs after the first half-turn. It hides the cluster that was in front, shows and raises the
	 * other, and turns it from edge-on to flat over 300 ms. mIsFirstView true means image1 was in
	 * front, so image2 comes in from -90; otherwise image1 comes in from 90.
	 */
	public static class SwapViews implements Runnable {
		private boolean mIsFirstView;
		private boolean mEnding;
		LinearLayout image1;
		LinearLayout image2;
		/**
		 * Held weakly, so a pending swap does not keep the container reachable; get() can then
		 * return null.
		 */
		private final WeakReference<FrameLayout> container_;

		public SwapViews(boolean isFirstView, LinearLayout img1, LinearLayout img2, boolean ending, FrameLayout container) {
			mIsFirstView = isFirstView;
			image1 = img1;
			image2 = img2;
			mEnding = ending;
			container_ = new WeakReference<FrameLayout>(container);
		}

		public void run() {
			try {
				final float centerX = image1.getWidth() / 2.0f;
				final float centerY = image1.getHeight() / 2.0f;
				Rotate3dAnimation rotation;

				if (mIsFirstView) {
					image1.setVisibility(View.GONE);
					image2.setVisibility(View.VISIBLE);
					image2.requestFocus();
					image2.bringToFront();

					rotation = new Rotate3dAnimation(-90, 0, centerX, centerY, false, container_.get());

				} else {
					image2.setVisibility(View.GONE);
					image1.setVisibility(View.VISIBLE);
					image1.requestFocus();
					image1.bringToFront();

					rotation = new Rotate3dAnimation(90, 0, centerX, centerY, false, container_.get());
				}

				rotation.setDuration(300);
				rotation.setFillAfter(true);
				rotation.setInterpolator(new DecelerateInterpolator());

				if (mIsFirstView)
					image2.startAnimation(rotation);
				else
					image1.startAnimation(rotation);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Links the two halves of a flip: when the first half ends, it posts SwapViews to image1's
	 * queue unless mEnding is set.
	 */
	public static class DisplayNextView implements Animation.AnimationListener {
		private boolean mCurrentView;
		private boolean mEnding;
		LinearLayout image1;
		LinearLayout image2;
		private final WeakReference<FrameLayout> container_;

		public DisplayNextView(boolean currentView, LinearLayout img1, LinearLayout img2, boolean ending, FrameLayout container) {
			mCurrentView = currentView;
			image1 = img1;
			image2 = img2;
			mEnding = ending;
			container_ = new WeakReference<FrameLayout>(container);
		}

		public void onAnimationStart(Animation animation) {
		}

		public void onAnimationEnd(Animation animation) {
			try {
				if (!mEnding) {
					image1.post(new SwapViews(mCurrentView, image1, image2, mEnding, container_.get()));
				}
			} catch (Exception e) {

			}
		}

		public void onAnimationRepeat(Animation animation) {
		}
	}

	/**
	 * Takes the proximity screen-off wake lock on API 12 and up, creating the lock on first use.
	 * The lock level is read by reflection from PowerManager, and support is checked by reflection
	 * too: isWakeLockLevelSupported on API 17 and up, otherwise the level's bit in
	 * getSupportedWakeLockFlags. If the level is unsupported or reflection fails, no lock is
	 * created and nothing is acquired. A lock that is already held is not acquired again.
	 */
	private void ApplyProximityWakeLock() {
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) && (powerManager != null)) {
			try {
				if (proximityWakeLock == null) {
					try {
						int field = PowerManager.class.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").getInt(null);
						boolean proximityScreenOffWakeLockSuported;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
							Method isSupported = powerManager.getClass().getDeclaredMethod("isWakeLockLevelSupported", int.class);

							proximityScreenOffWakeLockSuported = (Boolean) isSupported.invoke(powerManager, field);
							Log.d(LOG_TAG, "Use 4.2 detection way for proximity sensor detection. Result is " + proximityScreenOffWakeLockSuported);
						} else {
							Method getSupportedFlags = powerManager.getClass().getDeclaredMethod("getSupportedWakeLockFlags");
							int supportedFlags = (Integer) getSupportedFlags.invoke(powerManager);
							Log.d(LOG_TAG, "Proxmity flags supported : " + supportedFlags);
							// Example: when the supported-flags mask contains the level's bit, the
							// AND is nonzero and the lock counts as supported.
							proximityScreenOffWakeLockSuported = (supportedFlags & field) != 0x0;
						}

						if (proximityScreenOffWakeLockSuported) {
							Log.d(LOG_TAG, "We can use native screen locker !!");
							proximityWakeLock = powerManager.newWakeLock(field, "co.jalrizo.sessiontalk.Proximity");
							// Not reference counted, so the single release in showVideoControls or
							// onStop frees it.
							proximityWakeLock.setReferenceCounted(false);
						}
					} catch (Exception e) {
						Log.d(LOG_TAG, "Impossible to get power manager supported wake lock flags ");
					}
				}

				if (proximityWakeLock != null && !proximityWakeLock.isHeld()) {
					proximityWakeLock.acquire();
				}

			} catch (Exception e) {
				Log.d(LOG_TAG, "Impossible to get power manager supported wake lock flags");
			}
		}
	}

	/**
	 * Looks up system services and views and starts audio routing. The routing callback copies the
	 * chosen device into the speaker button and the stored route. It also disables the transfer
	 * button in the free version and wires the full-screen touch toggle and the DTMF keys. Runs
	 * from onStart, after onCreate has set the layout and before the service connects; the touch
	 * listeners read mService only when touched.
	 */
	private void SetupCallScreen() {
		powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

		mSensorManager = ((SensorManager) getApplicationContext().getSystemService(Context.SENSOR_SERVICE));
		mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// The audio manager is created only once, and start is called on each onStart; CleanUp
		// stops it and drops it.
		if (audioManager == null)
			audioManager = AppRTCAudioManager.create(getApplicationContext());
		audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
			@Override
			public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
				onAudioManagerDevicesChanged(selectedAudioDevice, availableAudioDevices);
				SharedSettings settings = SharedSettings.Instance();

				ImageButton audioI = (ImageButton) findViewById(R.id.speakerButton);
				if (selectedAudioDevice == AppRTCAudioManager.AudioDevice.BLUETOOTH) {
					audioI.setSelected(false);
					spkrActive = false;
					settings.setCurrentAudioRoute(2); // BLUETOOTH = 2, SPEAKER
														// = 1,EARPIECE = 0
				} else if (selectedAudioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
					settings.setCurrentAudioRoute(1);
					audioI.setSelected(true);
					spkrActive = true;
				} else {
					settings.setCurrentAudioRoute(0);
					audioI.setSelected(false);
					spkrActive = false;
				}
			}
		});

		boolean freeVersion = SharedSettings.Instance().freeVersion();
		if (freeVersion == true) {
			ImageButton transferbtn = (ImageButton) findViewById(R.id.transfer1);
			transferbtn.setImageDrawable(null);
			transferbtn.setClickable(false);
			transferbtn.setBackgroundResource(R.drawable.disabledincallbtn);

		}

		FrameLayout incall_main = (FrameLayout) findViewById(R.id.incall_main);

		// Touches toggle the panels only while video is active and the remote renderer is visible.
		// On release, after 100 ms, visible panels are hidden, and hidden panels are shown with
		// the full-screen timer restarted. The listener returns true in every case, so it consumes
		// all touches on this layout.
		incall_main.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				try {
					int mLastDisplayedCall = mService.callLevelControl().GetCurrentCallId();
					CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(mLastDisplayedCall);

					if (info.videoActive && remoteSurfaceView != null && remoteSurface.getVisibility() == View.VISIBLE) {

						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							mHandler.postDelayed(new Runnable() {
								public void run() {
									try {

										LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);
										if (top_panel.getVisibility() == View.VISIBLE) {
											mService.callLevelControl().FullScreenTimerStop();
											removePanels();

										} else {
											mService.callLevelControl().FullScreenTimerStop();
											ShowPanels();
											mService.callLevelControl().FullScreenTimerStart();
										}
									} catch (Exception e) {

									}

								}
							}, 100);
							break;
						}
					}
					return true;
				} catch (Exception ex) {

				}
				return true;
			}
		});

		mTime = (TextView) findViewById(R.id.incalltime);

		mRecordTime = (TextView) findViewById(R.id.recordcalltime);

		mWaitRemoteVideo = (TextView) findViewById(R.id.waitremotevideo);
		mWaitRemoteVideo.setText(this.getApplicationContext().getString(R.string.wait_remote_video));
		mWaitRemoteVideo.setVisibility(View.GONE);

		mCalledPartyText = (TextView) findViewById(R.id.calledparty);

		image1 = (LinearLayout) findViewById(R.id.btnCluster);
		image2 = (LinearLayout) findViewById(R.id.dtmfCluster);
		mContainer = (FrameLayout) findViewById(R.id.container);
		// Only the button cluster starts visible; the DTMF cluster is brought in through
		// applyRotation.
		image2.setVisibility(View.GONE);

		mSwapView = (View) findViewById(R.id.swap_cluster);
		mOutgoing = (View) findViewById(R.id.outgoing_cluster);
		mHideMenu = (View) findViewById(R.id.hide_menucluster);
		mMergeBtn = (View) findViewById(R.id.mergeButton1);
		mSplitBtn = (View) findViewById(R.id.splitButton1);
		mAddBtn = (View) findViewById(R.id.addButton1);

		View dtmf1btn = (View) findViewById(R.id.dtmf1);
		View dtmf2btn = (View) findViewById(R.id.dtmf2);
		View dtmf3btn = (View) findViewById(R.id.dtmf3);
		View dtmf4btn = (View) findViewById(R.id.dtmf4);
		View dtmf5btn = (View) findViewById(R.id.dtmf5);
		View dtmf6btn = (View) findViewById(R.id.dtmf6);
		View dtmf7btn = (View) findViewById(R.id.dtmf7);
		View dtmf8btn = (View) findViewById(R.id.dtmf8);
		View dtmf9btn = (View) findViewById(R.id.dtmf9);
		View dtmfstarbtn = (View) findViewById(R.id.dtmfstar);
		View dtmfzerobtn = (View) findViewById(R.id.dtmfzero);
		View dtmfhashbtn = (View) findViewById(R.id.dtmfhash);

		// All twelve keys share one listener, which tells them apart by view id.
		dtmf1btn.setOnTouchListener(dtmfTouch);
		dtmf2btn.setOnTouchListener(dtmfTouch);
		dtmf3btn.setOnTouchListener(dtmfTouch);
		dtmf4btn.setOnTouchListener(dtmfTouch);
		dtmf5btn.setOnTouchListener(dtmfTouch);
		dtmf6btn.setOnTouchListener(dtmfTouch);
		dtmf7btn.setOnTouchListener(dtmfTouch);
		dtmf8btn.setOnTouchListener(dtmfTouch);
		dtmf9btn.setOnTouchListener(dtmfTouch);
		dtmfstarbtn.setOnTouchListener(dtmfTouch);
		dtmfzerobtn.setOnTouchListener(dtmfTouch);
		dtmfhashbtn.setOnTouchListener(dtmfTouch);

		videocontrols = (LinearLayout) findViewById(R.id.videocontrols);
		videocontrols.setVisibility(View.GONE);
		localSurface = (LinearLayout) findViewById(R.id.localview);
		localSurface.setVisibility(View.GONE);

		if (localSurface != null) {
			Log.v(LOG_TAG, "created localSurface");
		}
	}

	
	/**
	 * Binds BackgroundEngine with BIND_ABOVE_CLIENT, sets up the screen, registers both receivers,
	 * creates the key-tone generator, disables the keyguard and takes the proximity lock. onStop
	 * undoes these steps. An exception silently skips the remaining steps.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		try {
			Log.v(LOG_TAG, " Incall screen start Activity");
			Intent intent = new Intent(this, BackgroundEngine.class);
			mBound = getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);

			SetupCallScreen();

			IntentFilter filter = new IntentFilter();
			filter.addAction(INCALL_INTENT);

			Log.v(LOG_TAG, "Register broadcast receiver ");
			registerReceiver(mCallStateReceiver, filter);

			filter = new IntentFilter();
			filter.addAction(DISMISS_INCALL_INTENT);

			Log.v(LOG_TAG, "Dismiss broadcast receiver ");
			registerReceiver(mDismissReceiver, filter);

			// Uses the system stream at volume 50 on the 0 to 100 scale; onStop releases it and
			// sets it to null.
			tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50);

			// The keyguard lock is created once and reused on later onStart calls.
			if (keyguardManager == null) {
				keyguardManager = (KeyguardManager) getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
				keyguardLock = keyguardManager.newKeyguardLock("CallKeyguard");
			}

			manageKeyguard = true;
			keyguardLock.disableKeyguard();

			ApplyProximityWakeLock();
		} catch (Exception ex) {

		}
	}

	/**
	 * Applies only when video is enabled both globally and in the active profile. Without the
	 * camera permission, it marks the call as not video-enabled and requests the permission with
	 * request code 105; when a rationale is due, a toast shows first and the request follows 1000
	 * ms later on mHandler. With the permission granted, it marks the call video-enabled.
	 */
	public void CheckVideoPermissions(CallDisplayInfo info) {
		SharedSettings settings = SharedSettings.Instance();
		Profile activeProfile = settings.ActiveProfile();
		UserPrefsSettings pref = settings.UserPrefs();
		if (pref.enableGlobalVideo) {
			if (activeProfile.EnableSipVideo) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
						!= PackageManager.PERMISSION_GRANTED) {
					info.videoEnabled = false;
					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.CAMERA)) {

						Toast toast = Toast.makeText(this, this.getApplicationContext().getString(R.string.camera_permission), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();

						mHandler.postDelayed(new Runnable() {
							public void run() {
								ActivityCompat.requestPermissions(CallScreen.this,
										new String[]{Manifest.permission.CAMERA},
										105);
							}

						}, 1000);

					} else {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.CAMERA},
								105);
					}
				} else {
					info.videoEnabled = true;
				}
			}
		}
	}

	/**
	 * Uses the contact's photo as the background when the preference is on, the platform is ICS or
	 * newer and a photo loads. Otherwise it falls back to the static background.
	 */
	public void SetCallBackground(int contactId) {
		UserPrefsSettings pref = SharedSettings.Instance().UserPrefs();
		ImageView imageView = (ImageView) findViewById(R.id.photo);

		if (pref.contactImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Bitmap largeImage = loadHiResContactPhoto(getContentResolver(), contactId);
			BitmapDrawable drawable = new BitmapDrawable(getApplicationContext().getResources(), largeImage);

			if(largeImage != null) {
				imageView.setImageBitmap(null);
				imageView.setBackgroundDrawable(drawable);
			} else {
				LoadStaticBackground(imageView);
			}

		} else {
			LoadStaticBackground(imageView);
		}
	}

	/**
	 * Reveals the main layout that onCreate hid, then shows the image stored in the app's private
	 * file largebitmap.png. If the file is missing or anything throws, the incall drawable is used
	 * instead.
	 */
	public void LoadStaticBackground(ImageView imageView) {
		try {
			View backGround = (View) findViewById(R.id.incall_main);

			backGround.setVisibility(View.VISIBLE);
			FileInputStream inputStream = openFileInput("largebitmap.png");

			imageView.setBackgroundDrawable(null);
			imageView.setImageBitmap(BitmapFactory.decodeStream(inputStream));

			if (inputStream != null)
				inputStream.close();
		} catch (Exception ex) {
			imageView.setBackgroundResource(R.drawable.incall);
		}

	}

	/**
	 * Returns the file-path column of the first row for a media URI; the query must return a
	 * cursor with at least one row.
	 */
	public String getMediaPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	/**
	 * load the contact photo, asking for the high resolution version on newer
	 * platforms
	 */
	public Bitmap loadHiResContactPhoto(ContentResolver cr, long contactId) {
		try {
			InputStream input;
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				input = Contacts.openContactPhotoInputStream(cr, uri);
			} else {
				input = Contacts.openContactPhotoInputStream(cr, uri, true);
			}
			// With no photo for the contact, returns null so the caller falls back to the static
			// background.
			if (input == null) {
				return null;
			}

			Bitmap photo = BitmapFactory.decodeStream(input);
			input.close();
			return photo;
		} catch (Exception ex) {
			Log.v(INCALLSCREEN_TAG, " Bitmap decode ");
			return null;
		}
	}

	/**
	 * Maps the display's rotation constant to degrees; ROTATION_0 and any other value give 0.
	 */
	private int getDeviceOrientation() {
		int degree = 0; // display rotation in degrees
		Display currentDisplay = ((WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int deviceOrientation = currentDisplay.getRotation();

		switch (deviceOrientation) {
		case Surface.ROTATION_90:
			degree = 90;
			break;
		case Surface.ROTATION_180:
			degree = 180;
			break;
		case Surface.ROTATION_270:
			degree = 270;
			break;
		default:
			degree = 0;
			break;
		}
		return degree;
	}

	/**
	 * Only logs the change; the route handling happens in the AudioManagerEvents callback in
	 * SetupCallScreen.
	 */
	private void onAudioManagerDevicesChanged(final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
		android.util.Log.d(INCALLSCREEN_TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
				+ "selected: " + device);
	}

	public static int getOrientation() {
		return mOrientation;
	}

	/**
	 * Resets the remote view's layout to fill its parent when the device turns to 0 or 180
	 * degrees. It holds the view and the service weakly. If the view has been collected, get()
	 * returns null and the catch logs the failure.
	 */
	private static class CallOrientationEventListener extends  OrientationEventListener {
		private final WeakReference<LinearLayout> llsurface;
		private final WeakReference<BackgroundEngine> service;

		public CallOrientationEventListener(Context context, LinearLayout llsurface_, BackgroundEngine service_) {
			super(context, SensorManager.SENSOR_DELAY_NORMAL);

			llsurface = new WeakReference<LinearLayout>(llsurface_);
			service = new WeakReference<BackgroundEngine>(service_);
		}

		@Override
		public void onOrientationChanged(int orientation) {
			try {

				FrameLayout.LayoutParams params;

				// Bucket table for 15-degree steps: index orientation/15 runs from 0 to 23 for
				// readings 0 to 359. Example: 100 gives index 6 and 90 degrees; 350 gives index 23
				// and 0, so readings near 360 round to 0.
				final int[] roundedOrientations = new int[] { 0, 0, 0, 90, 90, 90, 90, 90, 90, 180, 180, 180, 180, 180, 180, 270, 270, 270, 270, 270, 270, 0, 0, 0 };

				// The unknown value, reported when the device lies near flat, is ignored so the
				// last rounded orientation stays.
				if (orientation == ORIENTATION_UNKNOWN) {
					return;
				}

				orientation = roundedOrientations[orientation / 15];

				// Do something only if the orientation changes.
				if (mOrientation != orientation) {

					mOrientation = orientation;
					// Landscape keeps its current layout; portrait fills the parent.
					if ((mOrientation != 90) && (mOrientation != 270)) {
						params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
						llsurface.get().setLayoutParams(params);
					}
				}

			} catch (Exception e) {
				Log.v("", "onOrientationChanged ! exception");
			}
		}
	}

	/**
	 * Chooses the basic or full layout by the free-version setting, and hides the main layout
	 * until LoadStaticBackground reveals it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {

			Log.i(LOG_TAG, "onCreate()...  this = " + this);
			super.onCreate(savedInstanceState);

			boolean freeVersion = SharedSettings.Instance().freeVersion();

			if (freeVersion == true) {
				setContentView(R.layout.incall_basic);

			} else {
				setContentView(R.layout.incall);
			}

			View backGround = (View) findViewById(R.id.incall_main);
			backGround.setVisibility(View.INVISIBLE);
			
		} catch (Exception e) {
			Log.v("", e.getLocalizedMessage());
		}
	}

	/**
	 * Slides the panels back in and restores the container with the button cluster in front and
	 * the DTMF cluster invisible. It also re-enables the end button that removePanels disabled.
	 */
	public void ShowPanels() {
		LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);

		overridePendingTransition(R.anim.fadeout, R.anim.fadein);

		Animation slideFromTopPanel = AnimationUtils.loadAnimation(this, R.anim.slidefromtop);
		slideFromTopPanel.setInterpolator(new AccelerateDecelerateInterpolator());
		slideFromTopPanel.setFillAfter(true);

		top_panel.setAnimation(slideFromTopPanel);
		top_panel.setVisibility(View.VISIBLE);

		FrameLayout bottom_panel = (FrameLayout) findViewById(R.id.bottom_panel);

		Animation slideFromBottomPanel = AnimationUtils.loadAnimation(this, R.anim.slidefrombottom);
		slideFromBottomPanel.setInterpolator(new AccelerateDecelerateInterpolator());
		slideFromTopPanel.setFillAfter(true);
		bottom_panel.setAnimation(slideFromBottomPanel);

		bottom_panel.setVisibility(View.VISIBLE);

		image1 = (LinearLayout) findViewById(R.id.btnCluster);
		image2 = (LinearLayout) findViewById(R.id.dtmfCluster);

		mContainer.setVisibility(View.VISIBLE);
		image1.setVisibility(View.VISIBLE);
		image2.setVisibility(View.INVISIBLE);

		View endButton = findViewById(R.id.endButton);
		endButton.setEnabled(true);
		View rejectButton1 = findViewById(R.id.rejectButton1);
		endButton.setEnabled(true);
		View rejectButton2 = findViewById(R.id.rejectButton2);
		endButton.setEnabled(true);

	}

	/**
	 * Broadcasts an intent whose action is the package name followed by END_CALL.
	 */
	public void EndedBroadcast() {
		Intent in = new Intent(getApplicationContext().getPackageName() + "END_CALL");
		getApplicationContext().sendBroadcast(in);
	}

	/**
	 * Registers for proximity readings once and sets window flags so the screen turns on and shows
	 * over the lock screen. It slides the panels in unless the screen is returning from a transfer
	 * or the proximity sensor last read near.
	 */
	@Override
	protected void onResume() {

		try {
			super.onResume();

			Log.v(LOG_TAG, " Incall screeen RESUME!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! ");

			if ((mProximitySensor != null) && !(mProximitySensorTracked)) {
				Log.d(LOG_TAG, "Register sensor");
				mSensorManager.registerListener(this, mProximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
				mProximitySensorTracked = true;
			}

			Window wind = getWindow();
			wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
			wind.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

			if (transferBack == false) {
				if (mUseAnimation) {
					LinearLayout top_panel = (LinearLayout) findViewById(R.id.toppanel);

					overridePendingTransition(R.anim.fadeout, R.anim.fadein);

					Animation slideFromTopPanel = AnimationUtils.loadAnimation(this, R.anim.slidefromtop);
					slideFromTopPanel.setInterpolator(new AccelerateDecelerateInterpolator());
					slideFromTopPanel.setFillAfter(true);

					top_panel.setAnimation(slideFromTopPanel);
					top_panel.setVisibility(View.VISIBLE);

					FrameLayout bottom_panel = (FrameLayout) findViewById(R.id.bottom_panel);
					Animation slideFromBottomPanel = AnimationUtils.loadAnimation(this, R.anim.slidefrombottom);
					slideFromBottomPanel.setInterpolator(new AccelerateDecelerateInterpolator());
					slideFromTopPanel.setFillAfter(true);
					bottom_panel.setAnimation(slideFromBottomPanel);

					bottom_panel.setVisibility(View.VISIBLE);
				}
			}

			// transferBack suppresses the animation for one resume only.
			transferBack = false;

		} catch (Exception ex) {

		}

	}

	/**
	 * When the screen goes away, drops video from the displayed call and stops proximity tracking.
	 * It uses the delayed fade transition when animations are on.
	 */
	@Override
	protected void onPause() {

		try {
			super.onPause();

			int mLastDisplayedCall = mService.callLevelControl().GetCurrentCallId();
			
			CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(mLastDisplayedCall);

			if (info != null) {
				if (info.videoActive) {
					Events.RemoveVideoEvent streamRequest = new Events.RemoveVideoEvent(mLastDisplayedCall);
					mService.SendCallEvent(streamRequest);
					mService.callLevelControl().FullScreenTimerStop();
				}
			}

			if (mProximitySensor != null) {
				if (mProximitySensorTracked) {
					mProximitySensorTracked = false;
					mSensorManager.unregisterListener(this);
					Log.d(LOG_TAG, "Unregister to sensor is done !!!");
				}
			}

			if (mUseAnimation) {
				overridePendingTransition(R.anim.fadeoutdelayed, R.anim.fadeindelayed);
			}
		} catch (Exception e) {

		}

	}

	/**
	 * Undoes onStart: releases the tone generator, unbinds, re-enables the keyguard, unregisters
	 * both receivers and releases the proximity lock. A failure at any step skips the steps after
	 * it.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		Log.v(INCALLSCREEN_TAG, " INCALLSCREEN stop Activity");

		try {

			tg.release();
			tg = null;

			if (mBound) {
				getApplicationContext().unbindService(mConnection);
				mBound = false;
			}

			if (manageKeyguard == true) {
				keyguardLock.reenableKeyguard();
			}

			if (mCallStateReceiver != null) {
				unregisterReceiver(mCallStateReceiver);
			}

			if (mDismissReceiver != null) {
				unregisterReceiver(mDismissReceiver);
			}

			mIncomingCall = false;

			if ((proximityWakeLock != null) && proximityWakeLock.isHeld()) {
				proximityWakeLock.release();
				proximityWakeLock = null;
			}
		} catch (Exception e) {
			Log.v(LOG_TAG, "Exception thrown unbinding service");
		}
	}

	/**
	 * Releases video and audio resources in order: the capturer first, then the renderers, then
	 * the local and remote EGL bases. The root EGL base goes last, since the others were created
	 * from its context. It then clears the service's EGL contexts, track source and every handler
	 * this activity installed, and drops its own handler and service references. An exception
	 * stops the cleanup at that point without reporting.
	 */
	public void CleanUp() {
		try {
			if (capturer_ != null) {
				capturer_.stopCapture();
				capturer_.dispose();
				capturer_ = null;
			}

			if (localSurface != null) {
				localSurface.removeView(localSurfaceView);
				localSurface.setVisibility(View.GONE);
			}

			if (localSurfaceView != null) {
				localSurfaceView.release();
				localSurfaceView = null;
			}

			if (localEglbase != null) {
				localEglbase.release();
				localEglbase = null;
			}

			if (remoteSurface != null) {
				remoteSurface.removeView(remoteSurfaceView);
				remoteSurface.setVisibility(View.GONE);
			}

			if (remoteSurfaceView != null) {
				remoteSurfaceView.release();
				remoteSurfaceView = null;
			}

			if (remoteEglbase != null) {
				remoteEglbase.release();
				remoteEglbase = null;
			}

			if (rootEglBase != null) {
				rootEglBase.release();
				rootEglBase = null;
			}

			if (audioManager != null) {
				audioManager.stop();
				audioManager = null;
			}

			ImageView contactPhoto = (ImageView) findViewById(R.id.photo);
			contactPhoto.setBackgroundResource(0);

			videocontrols = null;

			mService.callLevelControl().SetLocalEglContext(null);
			mService.callLevelControl().SetRemoteEglContext(null);
			mService.callLevelControl().SetNativeTrackSource(0);
			// Clearing the handlers stops the service from posting into this activity after it is
			// destroyed.
			mService.SetIncallHandler(null);
			mService.SetFullScreenHandler(null);
			mService.SetRecordCallHandler(null);
			mService.SetCallStateHandler(null);

			mHandler = null;

			mFullScreenHandler = null;
			mRecordHandler = null;
			
			if (mOrientationListener != null)
				mOrientationListener.disable();
			mOrientationListener = null;
			
			mService = null;
			mConnection = null;

		} catch (Exception e) {

		}
	}

	@Override
	protected void onDestroy() {
		Log.i(LOG_TAG, "onDestroy()...  this = " + this);
		super.onDestroy();

		CleanUp();
	}

	/**
	 * A reading counts as near when it is non-negative, below 5.0 and below the sensor's maximum
	 * range. Near turns animations off, far turns them back on, and the first event after creation
	 * is ignored. Example: a sensor with range 5.0 reporting 5.0 is far; one with range 8.0
	 * reporting 3.0 is near.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (mProximitySensorTracked) {
			if (!isFirstRun) {
				float distance = event.values[0];
				boolean near;
				if ((distance >= 0.0D) && (distance < PROXIMITY_THRESHOLD) && (distance < event.sensor.getMaximumRange())) {
					near = true;
				} else {
					near = false;
				}

				if (near) {
					mUseAnimation = false;
				} else {
					mUseAnimation =true;
				}
			}
		}
		if (isFirstRun) {
			isFirstRun = false;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Shows the route chooser with the current route preselected. The dialog reads its title,
	 * list, selection and listener from static fields, so they are set before show.
	 */
	private void showRouteFragment() {
		SharedSettings settings = SharedSettings.Instance();
		int setting = settings.getCurrentAudioRoute();

		final FragmentManager fm = getSupportFragmentManager();
		Resources res = getApplicationContext().getResources();

		String[] audioroutes = res.getStringArray(R.array.audioroutes);

		ListDialogFragment routeFragment = new ListDialogFragment();
		ListDialogFragment.listener = this;
		ListDialogFragment.mSelection = setting;
		ListDialogFragment.title = res.getString(R.string.getroute);
		ListDialogFragment.list = audioroutes;
		routeFragment.show(fm, getApplicationContext().getString(R.string.getroute));
	}

	/**
	 * Any label other than Bluetooth or Speaker selects the earpiece, so the labels must match
	 * these strings exactly. The stored route, the speaker button and the audio device change
	 * together.
	 */
	@Override
	public void onListItemSelected(String item) {
		SharedSettings settings = SharedSettings.Instance();

		ImageButton audioI = (ImageButton) findViewById(R.id.speakerButton);
		Log.v(INCALLSCREEN_TAG, item);
		if (item.equals("Bluetooth")) {
			audioI.setSelected(false);
			spkrActive = false;
			settings.setCurrentAudioRoute(2); // BLUETOOTH = 2, SPEAKER =1,EARPIECE = 0
			audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
		} else if (item.equals("Speaker")) {
			settings.setCurrentAudioRoute(1);
			audioI.setSelected(true);
			spkrActive = true;
			audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
		} else {
			settings.setCurrentAudioRoute(0);
			audioI.setSelected(false);
			spkrActive = false;
			audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
		}
	}

	/**
	 * A press sends a DTMFDigit for the current call and appends the key's character to
	 * mDtmfString. A release sends DTMFStop and shows the typed string. Returning false leaves the
	 * touch unconsumed, so the view's own handling also runs.
	 */
	private View.OnTouchListener dtmfTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			final int CurrentCallId = mService.callLevelControl().GetCurrentCallId();
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// value is sent as the DTMF digit, tone is the character shown
				int value = 32;
				int tone = 32;
				// Example: the 5 key sends value 5 and appends the char for 53. Star and hash send
				// the same number they display. A view that matches no key keeps 32 for both.
				if (v.getId() == R.id.dtmf1) {
					tone = 49;
					value = 1;
				} else if (v.getId() == R.id.dtmf2) {
					tone = 50;
					value = 2;
				} else if (v.getId() == R.id.dtmf3) {
					tone = 51;
					value = 3;
				} else if (v.getId() == R.id.dtmf4) {
					tone = 52;
					value = 4;
				} else if (v.getId() == R.id.dtmf5) {
					tone = 53;
					value = 5;
				} else if (v.getId() == R.id.dtmf6) {
					tone = 54;
					value = 6;
				} else if (v.getId() == R.id.dtmf7) {
					tone = 55;
					value = 7;
				} else if (v.getId() == R.id.dtmf8) {
					tone = 56;
					value = 8;
				} else if (v.getId() == R.id.dtmf9) {
					tone = 57;
					value = 9;
				} else if (v.getId() == R.id.dtmfstar) {
					tone = 42;
					value = 42;
				} else if (v.getId() == R.id.dtmfzero) {
					tone = 48;
					value = 0;
				} else if (v.getId() == R.id.dtmfhash) {
					tone = 35;
					value = 35;
				}

				Events.DTMFDigit ev = new Events.DTMFDigit(value, CurrentCallId);
				mService.SendCallEvent(ev);
				char digit = (char) tone;
				mDtmfString.append(digit);

			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Events.DTMFStop ev = new Events.DTMFStop(CurrentCallId);
				mService.SendCallEvent(ev);
				mCalledPartyText.setText(mDtmfString);
				tg.stopTone();
			}
			return false;
		}
	};

	/**
	 * Dispatches each in-call button by view id. Each branch reads the current call id fresh from
	 * the service, then sends an Event or changes the layout. Exceptions are swallowed, so a click
	 * before the service connects does nothing.
	 */
	public void onIncallClick(View v) {
		try {
			final int CurrentCallId = mService.callLevelControl().GetCurrentCallId();
			final Config config = SharedSettings.Instance().GetConfig();
			final int id = v.getId();

			if (id == R.id.endButton || id == R.id.rejectButton1 || id == R.id.rejectButton2) {
				// During a conference, the end button ends both legs, the alternate call first.
				if (mService.callLevelControl().Conferencing() == false) {
					Log.v(LOG_TAG, "End Current call Id = " + CurrentCallId);
					Events.EndCallEvent ev = new Events.EndCallEvent(CurrentCallId);
					mService.SendCallEvent(ev);
				} else {
					int AltCallId = mService.callLevelControl().GetAlternateCall(CurrentCallId);
					Log.v(LOG_TAG, "Ending 2 calls alt = " + AltCallId + "current = " + CurrentCallId);
					Events.EndCallEvent ev_alt = new Events.EndCallEvent(AltCallId);
					mService.SendCallEvent(ev_alt);
					Events.EndCallEvent ev_current = new Events.EndCallEvent(CurrentCallId);
					mService.SendCallEvent(ev_current);
				}

			} else if (id == R.id.speakerButton) {
				// With a Bluetooth headset available, connecting or connected, the user picks a
				// route from a list. Otherwise the button toggles between speaker and earpiece.
				if (audioManager.BluetoothManager().getState() == AppRTCBluetoothManager.State.HEADSET_AVAILABLE
						|| audioManager.BluetoothManager().getState() == AppRTCBluetoothManager.State.SCO_CONNECTING
						|| audioManager.BluetoothManager().getState() == AppRTCBluetoothManager.State.SCO_CONNECTED) {
					showRouteFragment();
				} else {
					ImageButton audioI = (ImageButton) findViewById(R.id.speakerButton);
					if (spkrActive == false) {
						audioI.setSelected(true);
						spkrActive = true;
						audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
					} else {
						audioI.setSelected(false);
						spkrActive = false;
						audioManager.selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
					}
				}

			} else if (id == R.id.muteButton) {
				ImageButton audioM = (ImageButton) findViewById(R.id.muteButton);
				// Mute toggles on the local muteActive flag, while UIRunnable redraws the button
				// from the service's CallMuted.
				if (muteActive == false) {
					audioM.setSelected(true);
					muteActive = true;
					Events.MuteEvent ev = new Events.MuteEvent(CurrentCallId);
					mService.SendCallEvent(ev);
				} else {
					audioM.setSelected(false);
					muteActive = false;
					Events.UnMuteEvent ev = new Events.UnMuteEvent(CurrentCallId);
					mService.SendCallEvent(ev);
				}

			} else if (id == R.id.sendButton) {
				ImageButton video = (ImageButton) findViewById(R.id.sendButton);
				// Toggles sending video. UIRunnable also refreshes sendVideoActive from the call's
				// sendingVideo.
				if (sendVideoActive == false) {
					Events.SendVideoEvent ev = new Events.SendVideoEvent(CurrentCallId, true);
					mService.SendCallEvent(ev);
					sendVideoActive = true;
					video.setImageResource(R.drawable.sending);
				} else {
					Events.SendVideoEvent ev = new Events.SendVideoEvent(CurrentCallId, false);
					mService.SendCallEvent(ev);
					sendVideoActive = false;
					video.setImageResource(R.drawable.sendvideo);
				}

			} else if (id == R.id.toggleButton) {
				switchCamera();

			} else if (id == R.id.dialpadButton) {
				// Flips to the keypad, shows the hide-keypad control and clears the typed digits.
				image1 = (LinearLayout) findViewById(R.id.btnCluster);
				image2 = (LinearLayout) findViewById(R.id.dtmfCluster);

				if (isFirstImage) {
					applyRotation(0, 90, false);
					isFirstImage = !isFirstImage;
				}
				else {
					applyRotation(0, -90, false);
					isFirstImage = !isFirstImage;
				}

				mHideMenu.setVisibility(View.VISIBLE);
				mOutgoing.setVisibility(View.INVISIBLE);

				mSwapView.setVisibility(View.GONE);
				mDtmfString.setLength(0);
				mCalledPartyText.setText(mDtmfString);

			} else if (id == R.id.hideKeypad) {
				// Flips back to the buttons and restores the controls by call count and conference
				// state. It then shows the called party again in place of the digits.
				image1 = (LinearLayout) findViewById(R.id.btnCluster);
				image2 = (LinearLayout) findViewById(R.id.dtmfCluster);

				if (isFirstImage) {
					applyRotation(0, 90, false);
					isFirstImage = !isFirstImage;
				}
				else {
					applyRotation(0, -90, false);
					isFirstImage = !isFirstImage;
				}

				mHideMenu.setVisibility(View.INVISIBLE);

				if (mService.callLevelControl().CallDisplayList().size() > 1) {
					if (mService.callLevelControl().Conferencing() == false) {
						mOutgoing.setVisibility(View.INVISIBLE);
						mSwapView.setVisibility(View.VISIBLE);
					} else {
						mOutgoing.setVisibility(View.VISIBLE);
						mSwapView.setVisibility(View.INVISIBLE);
					}
				} else {
					mOutgoing.setVisibility(View.VISIBLE);
				}

				mDtmfString.setLength(0);

				CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(CurrentCallId);
				if (info != null) {
					mCalledPartyText.setText(info.calledPartyString);
				}

			} else if (id == R.id.transfer1) {
				CallDisplayInfo panelInfo = mService.callLevelControl().CallDisplayList().get(CurrentCallId);
				// In the BASIC sessioncloud config, this button adds or removes video. Otherwise
				// it opens the more-options dialog and marks the call's direction as part of a
				// second call.
				if (config.BrandedConfig() == Config.BASIC && config.sessioncloud == true) {
					final ImageButton button = (ImageButton) findViewById(R.id.transfer1);

					if (panelInfo.videoActive) {
						Events.RemoveVideoEvent streamRequest = new Events.RemoveVideoEvent(CurrentCallId);
						mService.SendCallEvent(streamRequest);
						mService.callLevelControl().FullScreenTimerStop();
						button.setSelected(false);
					} else {
						Events.AddVideoEvent streamRequest = new Events.AddVideoEvent(CurrentCallId);
						mService.SendCallEvent(streamRequest);
						button.setSelected(true);
					}
				} else {

					final FragmentManager fm = getSupportFragmentManager();
					MoreOptionsDialogFragment moreFragment = new MoreOptionsDialogFragment();
					MoreOptionsDialogFragment.listener = this;
					MoreOptionsDialogFragment.title = this.getApplicationContext().getString(R.string.options);

					if (panelInfo.videoEnabled) {
						MoreOptionsDialogFragment.videoEnabled = true;
					}

					if (panelInfo.videoActive) {
						MoreOptionsDialogFragment.addvideo = false;
					} else {
						MoreOptionsDialogFragment.addvideo = true;
					}
					moreFragment.show(fm, getApplicationContext().getString(R.string.options));

					CallDisplayInfo currentInfo = mService.callLevelControl().CallDisplayList().get(CurrentCallId);
					// A call that is outgoing or second-outgoing becomes SECOND_OUTGOING; any
					// other direction becomes SECOND_INCOMING.
					if (currentInfo.callDirection == CallType.OUTGOING || currentInfo.callDirection == CallType.SECOND_OUTGOING) {
						currentInfo.callDirection = CallType.SECOND_OUTGOING;
					} else {
						currentInfo.callDirection = CallType.SECOND_INCOMING;
					}
				}

			} else if (id == R.id.hold1) {
				ImageButton holdBtn = (ImageButton) findViewById(R.id.hold1);
				// Hold follows the service's hold state, not a local flag.
				boolean mHoldState = mService.callLevelControl().HoldState();
				if (mHoldState == false) {
					Events.HoldEvent hold = new Events.HoldEvent(CurrentCallId);
					mService.SendCallEvent(hold);
					holdBtn.setSelected(true);
				} else {
					Events.UnHoldEvent hold = new Events.UnHoldEvent(CurrentCallId);
					mService.SendCallEvent(hold);
					holdBtn.setSelected(false);
				}

			} else if (id == R.id.mergeButton1) {
				// Merge and split are disabled in the BASIC sessioncloud config. Elsewhere they
				// update the buttons and the conferencing flag at once, without waiting for the
				// service.
				if (!(config.BrandedConfig() == Config.BASIC && config.sessioncloud == true)) {
					Events.MergeCallEvent ev = new Events.MergeCallEvent(CurrentCallId);
					mService.SendCallEvent(ev);
					mMergeBtn.setVisibility(View.GONE);
					mSplitBtn.setVisibility(View.VISIBLE);
					mSwapView.setVisibility(View.GONE);
					mOutgoing.setVisibility(View.VISIBLE);
					mService.callLevelControl().SetConferencing(true);
				}

			} else if (id == R.id.splitButton1) {
				if (!(config.BrandedConfig() == Config.BASIC && config.sessioncloud == true)) {
					Events.SplitCallEvent ev = new Events.SplitCallEvent(CurrentCallId);
					mService.SendCallEvent(ev);
					mMergeBtn.setVisibility(View.VISIBLE);
					mSplitBtn.setVisibility(View.GONE);
					mSwapView.setVisibility(View.VISIBLE);
					mOutgoing.setVisibility(View.INVISIBLE);
					mService.callLevelControl().SetConferencing(false);
				}

			} else if (id == R.id.addButton1) {
				if (!(config.BrandedConfig() == Config.BASIC && config.sessioncloud == true)) {

					CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(CurrentCallId);
					// The dialler for another call opens only once this call is established.
					if (info.establishedState) {
					    Intent intent = new Intent(SessionTalkApp.getContext(), SplashActivity.class);
					    startActivity(intent);
					}

					if (info.callDirection == CallType.OUTGOING || info.callDirection == CallType.SECOND_OUTGOING) {
						info.callDirection = CallType.SECOND_OUTGOING;
					} else {
						info.callDirection = CallType.SECOND_INCOMING;
					}
				}

			} else if (id == R.id.answerBtn) {
				// Without the microphone permission the call is not answered. The permission is
				// requested with code 101 and the click returns, so the user presses answer again
				// after granting.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.RECORD_AUDIO)
						!= PackageManager.PERMISSION_GRANTED) {

					if (ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.RECORD_AUDIO)) {

						Toast toast = Toast.makeText(this, this.getApplicationContext().getString(R.string.audio_permission), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
						toast.show();

						mPostHandler.postDelayed(new Runnable() {
							public void run() {
								ActivityCompat.requestPermissions(CallScreen.this,
										new String[]{Manifest.permission.RECORD_AUDIO},
										101);
							}
						}, 1000);
						return;

					} else {
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.RECORD_AUDIO},
								101);
					}

					return;
				}

				// answerprogress drops repeated taps for 8000 ms.
				if (answerprogress == false) {
					answerprogress = true;
					mHandler.postDelayed(new Runnable() {
						public void run() {
							answerprogress = false;
						}
					}, 8000);

					Events.AcceptCallEvent ev = new Events.AcceptCallEvent(CurrentCallId);
					mService.SendCallEvent(ev);
				}

			} else if (id == R.id.rejectButton) {
				// Same 8000 ms guard for decline.
				if (rejectprogress == false) {
					rejectprogress = true;
					mHandler.postDelayed(new Runnable() {
						public void run() {
							rejectprogress = false;
						}
					}, 8000);
					Events.DeclineCallEvent ev = new Events.DeclineCallEvent(CurrentCallId);
					mService.SendCallEvent(ev);
				}

			} else if (id == R.id.swapCall) {
				int AlternateCallId = mService.callLevelControl().GetAlternateCall(CurrentCallId);
				// With no alternate call (-1), swap ends the current call instead.
				if (AlternateCallId == -1) {
					Events.EndCallEvent ev = new Events.EndCallEvent(CurrentCallId);
					mService.SendCallEvent(ev);
					return;
				}

				CallDisplayInfo Alternateinfo = mService.callLevelControl().CallDisplayList().get(AlternateCallId);
				Log.v(INCALLSCREEN_TAG, "Swap Info  = " + Alternateinfo);

				// Swap holds the current call before resuming the other, then makes the other call
				// current and shows its background.
				Events.HoldEvent ev = new Events.HoldEvent(CurrentCallId);
				mService.SendCallEvent(ev);
				Events.UnHoldEvent ev_unhold = new Events.UnHoldEvent(AlternateCallId);
				mService.SendCallEvent(ev_unhold);

				// Flips only when the button cluster is in front.
				if (isFirstImage) {
					applyRotationSameView(0, 90, false);
				}

				mService.callLevelControl().SetCurrentCall(AlternateCallId);
				if (Alternateinfo != null) {
					SetCallBackground(Alternateinfo.contactId);
				}
			}
		}

		catch (Exception e) {

		}
	}

	/**
	 * Label for the recording item in the more-options dialog: stop while recording is active,
	 * start otherwise, and null when the current call has no display info.
	 */
	@Override
	public String GetRecordingString() {
		String btnTxt = null;
		int CurrentCallId = mService.callLevelControl().GetCurrentCallId();
		android.util.Log.v("", "MoreOptions getView callId = " + CurrentCallId);
		CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(CurrentCallId);

		if (info == null) {
			android.util.Log.v("", "MoreOptions getView info = " + info);
		}

		if (info != null) {
			if (info.recordBtnActive) {
				btnTxt = this.getApplicationContext().getString(R.string.recording_stop);
			} else {
				btnTxt = this.getApplicationContext().getString(R.string.recording_start);
			}
		}
		return btnTxt;
	}

	/**
	 * Called by the more-options dialog to add video to the current call or remove it.
	 */
	@Override
	public void HandleVideoEvent(boolean addVideo) {
		try {
			final int CurrentCallId = mService.callLevelControl().GetCurrentCallId();

			if (addVideo) {
				Events.AddVideoEvent ev = new Events.AddVideoEvent(CurrentCallId);
				mService.SendCallEvent(ev);
			} else {
				Events.RemoveVideoEvent ev = new Events.RemoveVideoEvent(CurrentCallId);
				mService.SendCallEvent(ev);

			}
		} catch (Exception e) {

		}

	}

	/**
	 * Toggles recording on the current call. Without permission to write external storage, it
	 * requests it with code 102 after 1000 ms, showing a toast first when a rationale is due, and
	 * returns without recording. Recording starts or stops only while dtmfState is true.
	 * UIRunnable sets dtmfState for established calls and clears it on hold, inactive and ended;
	 * in those states the click has no effect.
	 */
	@Override
	public void HandleRecording() {
		try {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

				if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

					Toast toast = Toast.makeText(this, this.getApplicationContext().getString(R.string.call_recording_permission), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL, 0, 0);
					toast.show();

					mPostHandler.postDelayed(new Runnable() {
						public void run() {
							ActivityCompat.requestPermissions(CallScreen.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									102);
						}
					}, 1000);
					return;

				} else {
					mPostHandler.postDelayed(new Runnable() {
						public void run() {
							ActivityCompat.requestPermissions(CallScreen.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									102);
						}

					}, 1000);
				}

				return;
			}


			int CurrentCallId = mService.callLevelControl().GetCurrentCallId();

			CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(CurrentCallId);

			View top_panel = (View) findViewById(R.id.toppanel);

			if ((info.recordBtnActive == false) && (info.dtmfState == true)) {
				mService.callLevelControl().StartCallRecording(CurrentCallId);
				Log.v("", "StartCallRecording callId = " + CurrentCallId);
				mRecordTime.setVisibility(View.VISIBLE);
				top_panel.setBackgroundColor(0x70FF0000);

			} else if ((info.recordBtnActive == true) && (info.dtmfState == true)) {
				mService.callLevelControl().StopCallRecording(CurrentCallId, false);
				Log.v("", "StopCallRecording callId = " + CurrentCallId);
				mRecordTime.setVisibility(View.GONE);
				top_panel.setBackgroundColor(0x70000000);
			}
		} catch (Exception e) {
			Log.v("", "Exception start call recording");
		}
	}

	/**
	 * Matches the record time and the top-panel tint to the current call's recordBtnActive, for
	 * example after connecting or returning to an established call.
	 */
	public void CheckRecording() {
		try {
			int CurrentCallId = mService.callLevelControl().GetCurrentCallId();
			CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(CurrentCallId);

			View top_panel = (View) findViewById(R.id.toppanel);

			if (info.recordBtnActive) {
				mRecordTime.setVisibility(View.VISIBLE);
				top_panel.setBackgroundColor(0x70FF0000);
			} else {
				mRecordTime.setVisibility(View.GONE);
				top_panel.setBackgroundColor(0x70000000);
			}
		}

		catch (Exception ex) {
		}
	}

	/**
	 * Runs when the options dialog closes, and only for an established call with no transfer in
	 * progress. With a second established call, it opens the attended-transfer dialog. With a
	 * single call, it marks a transfer in progress and opens the dialler to reach the target. A
	 * call with no display info is ignored.
	 */
	@Override
	public void onFinishMoreOptions() {
		int callId = mService.callLevelControl().GetCurrentCallId();
		SharedSettings settings = SharedSettings.Instance();
		CallDisplayInfo calllevelInfo = mService.callLevelControl().CallDisplayList().get(callId);
		if (calllevelInfo == null) {
			return;
		}

		if (calllevelInfo.establishedState && settings.transferring == false) {
			if (mService.callLevelControl().CallDisplayList().size() > 1) {
				int AlternateCallId = mService.callLevelControl().GetAlternateCall(callId);
				CallDisplayInfo alternateInfo = mService.callLevelControl().CallDisplayList().get(AlternateCallId);
				if (alternateInfo.establishedState) {
					attendedTransfer(callId, AlternateCallId, alternateInfo);
				}
			} else {
				settings.transferring = true;
				Intent intent = new Intent(SessionTalkApp.getContext(), SplashActivity.class);
				startActivity(intent); // current call is left on hold
			}
		}
	}

	/**
	 * Transfers the current call to the alternate call's dialled number, passing true and the
	 * alternate id.
	 */
	@Override
	public void onAttendedTransfer() {
		int callId = mService.callLevelControl().GetCurrentCallId(); // active line
		int alternateId = mService.callLevelControl().GetAlternateCall(callId); // line to transfer to

		CallDisplayInfo alternateInfo = mService.callLevelControl().CallDisplayList().get(alternateId);

		Events.TransferCall evTransfer = new Events.TransferCall(alternateInfo.dialledNumber, callId, true, alternateId);
		mService.SendCallEvent(evTransfer);
	}

	/**
	 * Fills the dialog's static fields, preferring the alternate call's display name over its
	 * dialled number, and shows the dialog with this activity as listener.
	 */
	public void attendedTransfer(int callId, int AlternateCallId, CallDisplayInfo alternateInfo) {
		AttendedTransferDialogFragment.callId = callId;
		AttendedTransferDialogFragment.alternate = AlternateCallId;

		if (alternateInfo.calledPartyString != null) {
			AttendedTransferDialogFragment.number = alternateInfo.calledPartyString;
		} else {
			AttendedTransferDialogFragment.number = alternateInfo.dialledNumber;
		}

		final FragmentManager fm = getSupportFragmentManager();
		AttendedTransferDialogFragment moreFragment = new AttendedTransferDialogFragment();
		AttendedTransferDialogFragment.listener = this;
		AttendedTransferDialogFragment.title = "Attended Transfer";
		moreFragment.show(fm, getApplicationContext().getString(R.string.options));
	}

	// Called when camera switch is clicked.
	private void switchCameraInternal() {
		// Also returns when no capturer exists, since instanceof is false for null.
		if (!(capturer_ instanceof CameraVideoCapturer)) {
			Log.d("", "Will not switch camera, video caputurer is not a camera");
			return;
		}

		if (capturer_ == null) {
			return;
		}

		Log.d("", "Switch camera");

		CameraVideoCapturer cameraVideoCapturer = (CameraVideoCapturer) capturer_;
		// Switches to the next camera with no completion handler.
		cameraVideoCapturer.switchCamera(null);
	}

	// Toggle between rear and front camera.
	public void switchCamera() {
		switchCameraInternal();
	}

	// Capturing to texture is always enabled.
	private boolean captureToTexture() {
		return true;
	}

	/**
	 * Connects this activity to BackgroundEngine once the bind completes.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder ibinder) {
			try {
				Log.v(INCALLSCREEN_TAG, " Incall screen onServiceConnected");
				// Bound to BackgroundEngine; get the service instance from the binder
				BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) ibinder;
				mService = binder.getService();

				mHandler = new CallTimerHandler(mService, builder, mTime);
				mRecordHandler = new RecordCallTimerHandler(mService, recordBuilder, mRecordTime);
				mService.SetIncallHandler(mHandler);
				mService.SetFullScreenHandler(mFullScreenHandler);

				mService.SetCallStateHandler(CallScreen.this);
				mService.SetRecordCallHandler(mRecordHandler);

				mBound = true;
				SharedSettings settings = SharedSettings.Instance();
				Intent intent = getIntent();
				// Extras from whoever started this screen: the incoming_call and second_call
				// flags, and number and callId for outgoing calls.
				mIncomingCall = intent.getBooleanExtra("incoming_call", false);
				boolean holdOtherCalls = intent.getBooleanExtra("second_call", false);

				int CurrentCallId = mService.callLevelControl().GetCurrentCallId();
				CallDisplayInfo info = mService.callLevelControl().CallDisplayList().get(CurrentCallId);
				if (info != null) {
					if ((info.state == CallDisplayState.INCOMINGCALL)) {
						mService.UpdateCallNotif();
					}
				}

				String number = intent.getStringExtra("number");
				int callId = intent.getIntExtra("callId", -1);

				mIncoming = (View) findViewById(R.id.incoming_cluster);
				mButtonStub = (View) findViewById(R.id.btnCluster);

				boolean incomingView = false;

				if (info != null) {
					if (info.state == CallDisplayState.CALLING) {
						Events.OutgoingCall ev = new Events.OutgoingCall(number, callId);
						mService.SendCallEvent(ev);
						mService.UpdateCallNotif();
						mIncoming.setVisibility(View.GONE);
					} else if (info.state == CallDisplayState.REFERRING) {
						// Passes false and 0 where onAttendedTransfer passes true and the
						// alternate id.
						Events.TransferCall evTransfer = new Events.TransferCall(number, CurrentCallId, false, 0);
						mService.SendCallEvent(evTransfer);
					} else if (info.state == CallDisplayState.INCOMINGCALL) {
						mIncoming.setVisibility(View.VISIBLE);
						mOutgoing.setVisibility(View.GONE);
						mMergeBtn.setVisibility(View.GONE);
						mSplitBtn.setVisibility(View.GONE);
						mHideMenu.setVisibility(View.GONE);
						image1.setVisibility(View.GONE);

						incomingView = true;
						CheckVideoPermissions(info);
					}
				}

				// Calls that are not incoming get the same button layout UIRunnable uses for an
				// established call, chosen by call count and conference state.
				if (incomingView == false) {
					if (mService.callLevelControl().CallDisplayList().size() > 1) {
						mIncoming.setVisibility(View.GONE);
						mHideMenu.setVisibility(View.GONE);

						if (mService.callLevelControl().Conferencing() == false) {
							mMergeBtn.setVisibility(View.VISIBLE);
							mSplitBtn.setVisibility(View.GONE);
							mOutgoing.setVisibility(View.GONE);
							mSwapView.setVisibility(View.VISIBLE);
						} else {
							mMergeBtn.setVisibility(View.GONE);
							mSplitBtn.setVisibility(View.VISIBLE);
							mOutgoing.setVisibility(View.VISIBLE);
							mSwapView.setVisibility(View.GONE);
						}

						mAddBtn.setVisibility(View.GONE);
						if (!isFirstImage) {
							applyRotation(0, -90, false);
							isFirstImage = !isFirstImage;
						}

					} else {
						mIncoming.setVisibility(View.GONE);
						mOutgoing.setVisibility(View.VISIBLE);
						mMergeBtn.setVisibility(View.GONE);
						mSplitBtn.setVisibility(View.GONE);
						mSwapView.setVisibility(View.GONE);
						mHideMenu.setVisibility(View.GONE);
						mAddBtn.setVisibility(View.VISIBLE);
						if (!isFirstImage) {
							applyRotation(0, -90, false);
							isFirstImage = !isFirstImage;
						}
					}
				}

				final Config config = settings.GetConfig();
				if (config.BrandedConfig() == Config.BASIC && config.sessioncloud == true) {
					final ImageButton button = (ImageButton) findViewById(R.id.transfer1);
					if (info.videoEnabled == false) {
						button.setBackgroundResource(R.drawable.disabledincallbtn);
						button.setImageDrawable(null);
					} else {
						button.setBackgroundResource(R.drawable.incallbtn);
						button.setImageResource(R.drawable.video_basic);
					}
				}

				// An existing root is kept. The local and remote bases are recreated from its
				// context on every connect, after any earlier ones are released.
				if (rootEglBase == null) {
					rootEglBase = EglBase.create();
				}

				if (localEglbase != null) {
					localEglbase.release();
					localEglbase = null;
				}

				localEglbase = EglBase.create(rootEglBase.getEglBaseContext());

				if (remoteEglbase != null) {
					remoteEglbase.release();
					remoteEglbase = null;
				}

				remoteEglbase = EglBase.create(rootEglBase.getEglBaseContext());

				mService.callLevelControl().SetLocalEglContext(localEglbase.getEglBaseContext());
				mService.callLevelControl().SetRemoteEglContext(remoteEglbase.getEglBaseContext());
				mService.callLevelControl().InitialiseAppContext(getApplicationContext());

				CheckRecording();

				TextView sipAcc = (TextView) findViewById(R.id.sipaccount_name);

				settings.transferring = false;

				// A current call id of -1 means there is no current call.
				if (CurrentCallId != -1) {
					if (info != null) {
						mCalledPartyText.setText(info.calledPartyString);
						sipAcc.setText(info.stateString);
						SetCallBackground(info.contactId);
					} else {
						CallScreen.this.finish();
					}
				} else {
					CallScreen.this.finish();
				}

			} catch (Exception ex) {

			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			try {
				Log.v(INCALLSCREEN_TAG, " Incall screen onServiceDisconnected");
				mBound = false;
				CheckRecording();
				mService.SetIncallHandler(null);
				mService.SetFullScreenHandler(null);
				mService.SetRecordCallHandler(null);
				mService.SetCallStateHandler(null);
				CallScreen.this.finish();
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * Bound service instance, set in onServiceConnected and nulled in CleanUp; call ids and
	 * display info are read through its callLevelControl.
	 */
	private BackgroundEngine mService;

	/**
	 * Formats the record timer from the CallDisplayInfo in msg.obj as RECORD MM:SS, or RECORD
	 * H:MM:SS once hours are nonzero. Example: 0 h 4 min 9 s gives RECORD 04:09, and 1 h 4 min 9 s
	 * gives RECORD 1:04:09. It holds the service, buffer and text view weakly.
	 */
	private static class RecordCallTimerHandler extends Handler {
		private final WeakReference<BackgroundEngine> service;
		private final WeakReference<StringBuilder> rbuilder;
		private final WeakReference<TextView> time;

		public RecordCallTimerHandler(final BackgroundEngine svc, final StringBuilder builder, final TextView timeText) {
			service = new WeakReference<BackgroundEngine>(svc);
			rbuilder = new WeakReference<StringBuilder>(builder);
			time = new WeakReference<TextView>(timeText);
		}

		@Override
		public void handleMessage(Message msg) {

			StringBuilder sb;

			CallDisplayInfo info = (CallDisplayInfo) msg.obj;
			sb = rbuilder.get();

			if (info.recordHours == 0) {
				sb.setLength(0);
				sb.append("RECORD ");

				if (info.recordMinutes <= 9) {
					sb.append("0");
				}

				sb.append(info.recordMinutes);
				sb.append(":");
				if (info.recordSeconds <= 9) {
					sb.append("0");
				}
				sb.append(info.recordSeconds);

				time.get().setText(sb.toString());
			} else {
				sb.setLength(0);
				sb.append("RECORD ");
				sb.append(info.recordHours);
				sb.append(":");

				if (info.recordMinutes <= 9) {
					sb.append("0");
				}

				sb.append(info.recordMinutes);
				sb.append(":");
				if (info.recordSeconds <= 9) {
					sb.append("0");
				}
				sb.append(info.recordSeconds);

				time.get().setText(sb.toString());
			}
		}
	};

	/**
	 * Formats call time like RecordCallTimerHandler but without the prefix; for example, 0 h 12
	 * min 5 s gives 12:05. Every third tick it asks the service to check the render rate of the
	 * current call. Exceptions, including ones from collected weak references, are swallowed.
	 */
	private static class CallTimerHandler extends Handler {
		private final WeakReference<BackgroundEngine> service;
		private final WeakReference<StringBuilder> sbuilder;
		private final WeakReference<TextView> time;

		public CallTimerHandler(final BackgroundEngine svc, final StringBuilder builder, final TextView timeText) {
			service = new WeakReference<BackgroundEngine>(svc);
			sbuilder = new WeakReference<StringBuilder>(builder);
			time = new WeakReference<TextView>(timeText);
		}

		@Override
		public void handleMessage(Message msg) {
			try {
				StringBuilder sb;
				//extract object info
				CallDisplayInfo info = (CallDisplayInfo) msg.obj;

				sb = sbuilder.get();

				if (info.hours == 0) {
					sb.setLength(0);

					if (info.minutes <= 9) {
						sb.append("0");
					}

					sb.append(info.minutes);
					sb.append(":");
					if (info.seconds <= 9) {
						sb.append("0");
					}
					sb.append(info.seconds);

					time.get().setText(sb.toString());
				} else {
					sb.setLength(0);
					sb.append(info.hours);
					sb.append(":");

					if (info.minutes <= 9) {
						sb.append("0");
					}

					sb.append(info.minutes);
					sb.append(":");
					if (info.seconds <= 9) {
						sb.append("0");
					}
					sb.append(info.seconds);

					time.get().setText(sb.toString());
				}
				// delayedtime is static, so the count carries over between handler instances.
				delayedtime++;
				if (delayedtime == 3) {
					int callId = service.get().callLevelControl().GetCurrentCallId();
					service.get().callLevelControl().CheckRenderRate(callId);
					delayedtime = 0;
				}
			} catch (Exception ex) {

			}
		}
	};

	/**
	 * Registered for INCALL_INTENT in onStart and unregistered in onStop.
	 */
	private BroadcastReceiver mCallStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Registered for DISMISS_INCALL_INTENT in onStart and unregistered in onStop.
	 */
	private BroadcastReceiver mDismissReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};
}
