/*
 * Builds each row of the account list. The name comes from the list passed in, while the
 * registration status and active marker are read from SharedSettings for the profile at the same
 * position. The names must therefore have the same order and length as SipAccounts(), and each
 * profile's ProfileId needs an entry in DisplayState.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

class SipDetailAdapter extends ArrayAdapter<String>
{
	private ArrayList<String> mNames;
    private static final String REG_ICON_TAG = "RegIcon";
    Activity mContext;
    private static ListView modeList;
    private static Dialog alert;
    private static int UPDATE_CODE = 8999;
    private static BackgroundEngine mService;
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";

    /**
     * Keeps the caller's list itself, so rows show whatever that list holds when getView runs.
     */
    SipDetailAdapter(Activity context, ArrayList<String> names) {
        super(context, R.layout.sipdetail_row, names);
        this.mContext = context;
        this.mNames = names;
  }

  public View getView(int position, View convertView, ViewGroup parent) 
  {
  	LayoutInflater inflater = mContext.getLayoutInflater();

	// The Roboto Light font is loaded from assets on every getView call and applied to both text
	// views.
	Typeface typeFace = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");

  	View row = inflater.inflate(R.layout.sipdetail_row, parent, false);
  	TextView name = (TextView) row.findViewById(R.id.sipdetail_name);
  	TextView status = (TextView) row.findViewById(R.id.sipdetail_regstate);
	name.setTypeface(typeFace);
	name.setTextColor(Color.BLACK);
	status.setTypeface(typeFace);
	status.setTextColor(Color.BLACK);
	name.setText(mNames.get(position));
  	SharedSettings s = SharedSettings.Instance();
  	Profile profile = s.SipAccounts().get(position);
  	// The registration state is looked up by ProfileId, not by position, and ai is used with no
  	// null check, so each listed profile is expected to have a display-state entry.
  	AccountInfo ai = s.DisplayState().get(profile.ProfileId);
	RegistrationDisplayState state = ai.state;
  	SipError regerror = ai.regerror;
	// REGISTERING, REREGISTER and UNREGISTERING all show as registering. A state matching no
	// branch leaves the status text as the layout sets it.
	if (state == RegistrationDisplayState.NETWORK_UNAVAILABLE)
	{
		Log.v("", "SessionTalkActivity received NETWORK_UNAVAIL for profile " + profile.ProfileId);
		status.setText(R.string.no_network);
	}
	else if (state == RegistrationDisplayState.REGISTERED)
	{
		Log.v("", "SessionTalkActivity received REGISTERED for profile " + profile.ProfileId);
		status.setText(R.string.registered);
	}
	else if (state == RegistrationDisplayState.REGISTERING || state == RegistrationDisplayState.REREGISTER ||
			 state == RegistrationDisplayState.UNREGISTERING)
	{
		Log.v("", "SessionTalkActivity received REGISTERING for profile " + profile.ProfileId);
		status.setText(R.string.registering);
	}
	else if (state == RegistrationDisplayState.REGISTER_ERROR)
	{
		Log.v("", "Writing to text!!!! REGISTER_ERROR for profile " + profile.ProfileId + "Code " + regerror);
		status.setText(R.string.register_error);
	}
	else if (state == RegistrationDisplayState.NOT_REGISTERED)
	{
		Log.v("", "SessionTalkActivity received NOT_REGISTERED for profile " + profile.ProfileId);
		status.setText(R.string.not_registered);
	}

  	ImageView active = (ImageView) row.findViewById(R.id.activeaccount);
  	// The active profile shows a green tick; every other profile shows an empty box.
  	if (profile.active)
  	{
  		active.setImageResource(R.drawable.greentick);
  	}
  	else
  	{
  		active.setImageResource(R.drawable.box);
  	}

	return row;
  }
}
