/*
 * Turns Android connectivity broadcasts into NetworkConnected and NetworkDisconnected messages for
 * the registered handlers, and pushes the DNS servers and local IP to the BackgroundEngine's
 * controller. startListening registers the inner receiver, and stopListening unregisters it. Each
 * broadcast resolves the current NetworkInfo, records the connection type, and then notifies
 * handlers of a connection. A disconnect is reported only if it still holds one second later. The
 * receiver, the delayed check and the public getters share mState, mNetworkType, mPreviousType,
 * disconnectedCheck and the mHandlers map.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class NetworkConnectivityListener {
	/**
	 * Written into message.what of every event sent to handlers, replacing the what code the
	 * handler was registered with.
	 */
	private static int mConnectionEventId = 1911;
	private static int mRegEventId = 198;

	private static final String TAG = "NetworkConnectivity";
	private static final boolean DBG = false;

	private Context mContext;

	/**
	 * Created on the thread that builds the listener; it runs the delayed disconnect check.
	 */
	private final Handler mHandler = new Handler();

	private int mNetworkType;
	
	private int mPreviousType;

	/**
	 * Set when a broadcast shows no connection, and cleared by a later connected broadcast or by
	 * the delayed check itself, so a reconnect within the second cancels the disconnect report.
	 */
	private boolean disconnectedCheck = false;

	private List<InetAddress> dnsServers;

	/**
	 * Maps each handler to the what code given at registration, which Message.obtain uses;
	 * registering the same handler again replaces its code.
	 */
	private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();

	private NetworkInfo mNetworkInfo;

	private NetworkInfo mOtherNetworkInfo;

	private boolean mListening = false;

	private boolean mIsFailover;

	private String mReason;

	public enum State {
		UNKNOWN, CONNECTED, NOT_CONNECTED
	}

	private State mState = State.UNKNOWN;

	private BackgroundEngine mService;

	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			try {
			    Log.v(TAG,  "NetworkConnectivity  received event ");

				
				String action = intent.getAction();

				// Broadcasts of another action, or arriving while not listening, are logged and
				// dropped.
				if (!action.equals(ConnectivityManager.CONNECTIVITY_ACTION)
						|| mListening == false) {
					Log.w(TAG, "onReceived() called with " + mState.toString()
							+ " and " + intent);
					return;
				}
		
				ConnectivityManager cm;
				 
				cm = (ConnectivityManager) SessionTalkApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				
				NetworkInfo intentNetworkInfo = intent
						.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
 
				//  Process event
				if (intentNetworkInfo != null && intentNetworkInfo.getState() != null) {
					Log.v(TAG, "intentNetworkInfo state = " + intentNetworkInfo.getState() );
					if (intentNetworkInfo.getDetailedState() !=null)
						Log.v(TAG, "intentNetworkInfo detailed state = " + intentNetworkInfo.getDetailedState() );
				}

				// The active network is preferred. The intent's info replaces it when there is no
				// active network, or when the two disagree on connected-or-connecting; for
				// example, active says connecting but the intent says disconnected, so the intent
				// wins.
				mNetworkInfo = cm.getActiveNetworkInfo();
				if (cm.getActiveNetworkInfo() == null){
					Log.v(TAG,  "NetworkConnectivity cm.getActiveNetworkInfo() = null " );						
				} else {
					Log.v(TAG,  "NetworkConnectivity cm.getActiveNetworkInfo() valid " );										
				}
				if (mNetworkInfo == null)
				{
					Log.v(TAG,  "NetworkConnectivity mNetworkInfo = null " );					
					mNetworkInfo =intentNetworkInfo; 
				} else {
					if ((intentNetworkInfo != null) && ((mNetworkInfo.isConnectedOrConnecting() != intentNetworkInfo.isConnectedOrConnecting()))){
						mNetworkInfo =intentNetworkInfo; 
						Log.v(TAG,  "intent data connected?? " + mNetworkInfo.isConnectedOrConnecting());	
					} else {
						Log.v(TAG,  "NetworkConnectivity connected state " + mNetworkInfo.isConnectedOrConnecting());					
					}
				}

				if ((mNetworkInfo != null) && mNetworkInfo.isConnected() ) {
					Log.v(TAG,  "NetworkConnectivity state CONNECTED" );									
					disconnectedCheck = false;
					mState = State.CONNECTED;
					
					// remember the previous connection type
					mPreviousType = mNetworkType;
					mNetworkType = mNetworkInfo.getType();

				} else {
					// report the disconnect only if it still holds a second later
					disconnectedCheck = true;
					// Each disconnect posts its own check. The first to run after 1000 ms clears
					// the flag, so later ones sent for the same drop find it false and send
					// nothing.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (disconnectedCheck == true) {
								mState = State.NOT_CONNECTED;
								
								Log.v(TAG,  "NetworkConnectivity state NOT Connected" );												
								
								disconnectedCheck = false;
								for (Handler h : mHandlers.keySet()) {
									SharedSettings settings =  SharedSettings.Instance();
									
									Message message = Message.obtain(h,
											mHandlers.get(h));

									message.obj = new Events.NetworkDisconnected();
									message.what = mConnectionEventId;
									Log.v(TAG, "Sending NetworkDisconnected event ");									
									h.sendMessage(message);

									
								}	
							
							}
						}
					}, 1000);

				}

				ArrayList<String> dnsList = new ArrayList<String>();
				
				// Below API 26, DNS comes from the net.dns1 and net.dns2 properties, and a failed
				// read adds null. From API 26 it comes from the active network's link properties.
				// Any exception here ends onReceive through the catch below, so no handler is
				// notified for this broadcast.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
					dnsList.add(getSystemProp("net.dns1"));
					dnsList.add(getSystemProp("net.dns2"));
				} else {
					LinkProperties prop = cm.getLinkProperties(cm.getActiveNetwork());
					dnsServers = prop.getDnsServers();
					
					for (InetAddress s: dnsServers) {
						dnsList.add(s.getHostAddress());
					}
				}	
				
				
				Log.v(TAG, "Updating network info");
				mService.Control().UpdateNetworkInfo(dnsList);
		
				
				for (Handler h : mHandlers.keySet()) {
					
					SharedSettings settings =  SharedSettings.Instance();
				
					Message message = Message.obtain(h, mHandlers.get(h));

					

					// Only connected states are sent from this loop; disconnects reach handlers
					// solely through the delayed runnable above.
					if (mState == State.CONNECTED) {
						// Used unchanged below API 23, where the interface lookup is skipped.
						String IP = new String("192.168.133.1");
						
						boolean networkChanged = false;
						//  If the network connection type has changed, let apps know
						if (mNetworkType != mPreviousType)
							networkChanged = true;
						
						// The active link's interface name is resolved to a NetworkInterface,
						// whose first non-loopback address becomes the IP sent with the event.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							//  get the local IP address of the active network's interface
							NetworkInterface iface = null;
							LinkProperties props = cm.getLinkProperties(cm.getActiveNetwork());
							String ifName = props.getInterfaceName();
							iface = NetworkInterface.getByName(ifName);
							IP = getLocalIpAddress(iface);

							// SetIPAddress is called on every connected report, so PreviousIP holds
							// the address before this one. An empty string from getLocalIpAddress is
							// passed on like any other value.
							mService.Control().SetIPAddress(IP);
						}
						
						UserPrefsSettings userSettings  = settings.UserPrefs();
						
						// On a mobile connection where the user has not allowed 3G, handlers are
						// told the network is disconnected and mState is NOT_CONNECTED.
						if (connectedOn3G() == true) {
							if (userSettings.allow3G == true) {
								message.obj = new Events.NetworkConnected(
										mNetworkInfo, IP, networkChanged);
												message.what = mConnectionEventId;
												h.sendMessage(message);
												Log.v(TAG, "Sending NetworkConnected event ");

							}
							else
							{
								mState = State.NOT_CONNECTED;
								message.obj = new Events.NetworkDisconnected();
								message.what = mConnectionEventId;
								Log.v(TAG, "Sending NetworkDisconnected event ");
								h.sendMessage(message);
							}
						}
						else
						{
							message.obj = new Events.NetworkConnected(
									mNetworkInfo, IP, networkChanged);
							message.what = mConnectionEventId;
							h.sendMessage(message);
							Log.v(TAG, "Sending NetworkConnected event ");
						}
					}									
					
				}
			} catch (Exception e)
			{
				Log.v(TAG, "Exception in ConnectivityBroadcastReceiver onReceive ");
			}
		}

	}


	private ConnectivityBroadcastReceiver mReceiver = new ConnectivityBroadcastReceiver();

	public NetworkConnectivityListener(BackgroundEngine s) {
		mService = s;
	}

	/**
	 * Compares the types of the last two connected reports; both fields start at 0, so it is false
	 * before any change.
	 */
	public boolean NetworkChanged(){
		if (mNetworkType != mPreviousType)
			return true;
		else
			return false;
	}
	
	/**
	 * Walks every interface, keeps only the one whose name equals intf's, and returns its first
	 * non-loopback address in enumeration order, which may be IPv4 or IPv6. Returns an empty
	 * string when nothing matches or on any exception, including a null intf.
	 */
	public String getLocalIpAddress(NetworkInterface intf) {
	    try {
	        for (NetworkInterface ntf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
	        	//  only enumerate interfaces that match the selected network connection type
	        	if (ntf.getName().equals(intf.getName()) == false)
	        			continue;
		            for (InetAddress inetAddress : Collections.list(ntf.getInetAddresses())) {
		                if (!inetAddress.isLoopbackAddress()) {
		                    return inetAddress.getHostAddress();
		                }
		            }
	            }
	    } catch (Exception ex) { 
	    }
	    return "";
	}

	
	// prop should be "net.dns1" or "net.dns2"
	public String getSystemProp(String prop) {
		// Runs getprop as a child process and returns its first output line, or null when there is
		// no output or the command fails.
		try {
	        Process p = Runtime.getRuntime().exec("getprop "+prop); 
	        InputStream in = p.getInputStream();
	        InputStreamReader reader = new InputStreamReader(in);
	        BufferedReader bufferedReader = new BufferedReader(reader);
	        
	        String line = bufferedReader.readLine();
	        // destroy also closes the process's streams
	        p.destroy();
	        
	        if (line != null)
	        	return line;
	        
		} catch (Exception e) {

		}
		return null;

	}
	
	/**
	 * Only TYPE_MOBILE counts as mobile. Because mNetworkType starts at 0, which equals
	 * TYPE_MOBILE, this returns true before any connected report.
	 */
	public boolean connectedOn3G() {
		int type = mNetworkType;
		switch (type) {
		case ConnectivityManager.TYPE_MOBILE:
			return true;
		case ConnectivityManager.TYPE_WIFI:
			return false;
		}
		if (mNetworkType == ConnectivityManager.TYPE_MOBILE) {
			return true;
		} else {
			return false;
		}

 	}


	/**
	 * Synchronized and guarded so repeated calls register the receiver once. The context is kept
	 * because stopListening must unregister with it.
	 */
	public synchronized void startListening(Context context) {
		if (mListening == false) {
			mContext = context;
			Log.v(TAG,  "NetworkConnectivity  startListening");			
		
			final IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			context.registerReceiver(mReceiver, filter);
			mListening = true;
		}
	}

	/**
	 * Clears the cached network info but keeps mState, the network types and the registered
	 * handlers, so a later startListening resumes with them.
	 */
	public synchronized void stopListening() {
		if (mListening == true) {
			Log.v(TAG,  "NetworkConnectivity  stopListening");							

			mContext.unregisterReceiver(mReceiver);
			mContext = null;
			mNetworkInfo = null;
			mOtherNetworkInfo = null;
			mIsFailover = false;
			mReason = null;
			mListening = false;
		}
	}

	public void registerHandler(Handler target, int what) {
		mHandlers.put(target, what);
	}

	public void unregisterHandler(Handler target) {
		mHandlers.remove(target);
	}

	/**
	 * UNKNOWN until the first broadcast. After a drop it shows NOT_CONNECTED only once the
	 * one-second check has run, or at once in the disallowed-mobile case.
	 */
	public State getState() {
		return mState;
	}

	public NetworkInfo getNetworkInfo() {
		return mNetworkInfo;
	}

	/**
	 * @return The info for the other network, if any.
	 */
	public NetworkInfo getOtherNetworkInfo() {
		return mOtherNetworkInfo;
	}

	public boolean isFailover() {
		return mIsFailover;
	}

	public String getReason() {
		return mReason;
	}

}
