/*
 * Base activity that finishes itself when the app-wide stop broadcast arrives. onCreate registers
 * a receiver for that action, closeAllActivities sends it, and each instance whose receiver is
 * registered then calls finish. A flag tracks registration, so onDestroy unregisters at most once.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public abstract class AppBaseActivity extends AppCompatActivity {

	private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();
	private boolean mReceiverRegistered = false;
	
	/**
	 * Built once when the class loads and shared by all instances; it matches only the stop
	 * action.
	 */
	public static final IntentFilter INTENT_FILTER = createIntentFilter(); 
	
	protected void registerBaseActivityReceiver(){
		registerReceiver(baseActivityReceiver, INTENT_FILTER);
		mReceiverRegistered = true;
	}
	/**
	 * onDestroy unregisters only while the receiver is still registered, so calling this first
	 * is safe.
	 */
	protected void unRegisterBaseActivityReceiver(){
		unregisterReceiver(baseActivityReceiver);
		mReceiverRegistered = false;
	}
	
	/**
	 * The calling activity hears its own broadcast too, so it also finishes while its receiver is
	 * still registered.
	 */
	protected void closeAllActivities(){
		Intent j = new Intent(SessionTalkApp.StopAppIntentName());
		sendBroadcast(j);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mReceiverRegistered)
			unRegisterBaseActivityReceiver();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		registerBaseActivityReceiver();
		
	}
	public class BaseActivityReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try{
				if (intent.getAction().equals(SessionTalkApp.StopAppIntentName())) {
					AppBaseActivity.this.finish();
					Log.v("BaseActivity", "Finishing activity");
				}
			}catch(Exception e){}
		}

	}
	
	private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SessionTalkApp.StopAppIntentName());
        return filter;
    }
	
	
	
}
