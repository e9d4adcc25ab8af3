package co.jalrizo.corelib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * The new-account list: row 0 is the empty SIP account, the others the providers from the
 * "Providers" class by name; while they load, row 1 says so.
 */
class PreconfiguredAdapter extends ArrayAdapter<ParseObject> {
	private boolean mLoading;

	PreconfiguredAdapter(Activity context, ArrayList<ParseObject> list, boolean loading) {
		super(context, android.R.layout.simple_list_item_1, list);
		mLoading = loading;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The stock layout's root is a single TextView, so the cast holds; the text the base class
		// set is replaced on every row.
		TextView row = (TextView) super.getView(position, convertView, parent);
		// Row 0 never reads its item, so any placeholder may stand first in the list.
		if (position == 0)
			row.setText(R.string.new_sip_account);
		else if (mLoading)
			row.setText(R.string.loading_providers);
		else
			row.setText(getItem(position).getString("Name"));
		return row;
	}
}
