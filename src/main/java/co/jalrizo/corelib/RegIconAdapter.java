/*
 * Builds each account picker row by position. The name comes from the names list, while the active
 * marker and the state come from the profile at the same index of SipAccounts, so both lists must
 * keep the same order and length. The state is looked up in the shared display map by profile id
 * and turned into the tint of the signal icon.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The account picker's rows: a marker on the default account, the account's name, and a signal
 * icon coloured by its registration state. Rows follow SharedSettings.SipAccounts() by position.
 */
class RegIconAdapter extends ArrayAdapter<String> {
	private static final String REG_ICON_TAG = "RegIcon";
	private ArrayList<String> mNames;
	Activity mContext;

	RegIconAdapter(Activity context, ArrayList<String> names) {
		super(context, R.layout.regicon_row, names);
		mContext = context;
		mNames = names;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: mContext.getLayoutInflater().inflate(R.layout.regicon_row, parent, false);
		TextView name = (TextView) row.findViewById(R.id.sip_select_name);
		name.setText(mNames.get(position));

		SharedSettings s = SharedSettings.Instance();
		Profile profile = s.SipAccounts().get(position);
		((ImageView) row.findViewById(R.id.regicon_active))
				.setImageResource(profile.active ? R.drawable.greentick : R.drawable.box);

		AccountInfo ai = s.DisplayState().get(profile.ProfileId);
		// A profile with no entry in the display map yet is shown as not registered, so its icon
		// is grey.
		RegistrationDisplayState state = ai != null ? ai.state : RegistrationDisplayState.NOT_REGISTERED;
		int colour;
		// Green for registered, amber for any state still in progress, red for an error, and grey
		// for everything else, including NETWORK_UNAVAILABLE.
		if (state == RegistrationDisplayState.REGISTERED)
			colour = Color.rgb(0, 140, 0);
		else if (state == RegistrationDisplayState.REGISTERING || state == RegistrationDisplayState.REREGISTER
				|| state == RegistrationDisplayState.UNREGISTERING)
			colour = Color.rgb(255, 160, 0);
		else if (state == RegistrationDisplayState.REGISTER_ERROR)
			colour = Color.RED;
		else
			colour = Color.GRAY;
		ImageView icon = (ImageView) row.findViewById(R.id.regicon_state);
		icon.setImageResource(R.drawable.menu_signal);
		icon.setColorFilter(colour);
		Log.v(REG_ICON_TAG, "Account " + profile.ProfileId + " state " + state);
		return row;
	}
}
