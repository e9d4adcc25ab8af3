/*
 * Fills each premium row from the features list by position: the name in Roboto Light and the
 * theme colour, and a state label reading purchased or buy. Ownership is read from the shared user
 * preferences on every call, so the list shows a purchase as soon as it is redrawn.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Premium features with whether each is owned: row 0 the G729 codec, row 1 the pro version
 * (owned by every build that is not the free one).
 */
class PremiumAdapter extends ArrayAdapter<String> {
	private ArrayList<String> mFeatures;
	Activity mContext;

	PremiumAdapter(Activity context, ArrayList<String> features) {
		super(context, R.layout.premium_row, features);
		mContext = context;
		mFeatures = features;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView
				: mContext.getLayoutInflater().inflate(R.layout.premium_row, parent, false);
		Typeface roboto = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");
		SharedSettings s = SharedSettings.Instance();
		int theme = s.GetConfig().ThemeColor();

		TextView name = (TextView) row.findViewById(R.id.premium_name);
		name.setTypeface(roboto);
		name.setTextColor(theme);
		name.setText(mFeatures.get(position));

		UserPrefsSettings user = s.UserPrefs();
		// Every position other than 0 counts as the pro version: in the free build it is owned
		// only when proversion is set, and in any other build it is always owned.
		boolean owned = position == 0 ? user.lowbitrate : (user.proversion || !s.freeVersion());
		TextView state = (TextView) row.findViewById(R.id.premium_state);
		state.setText(owned ? R.string.premium_purchased : R.string.premium_buy);
		state.setTextColor(owned ? Color.rgb(0, 140, 0) : theme);
		return row;
	}
}
