package co.jalrizo.corelib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a codec list (name and enabled box per row) and edits it in place: the list handed in is
 * the profile's own, so moves, removals and ticks are saved with the profile.
 */
public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {
	private static final String DRAG_TAG = "DragNDropAdapter";

	/**
	 * Only element 0 of each array is used: one layout, one text view and one check box for all
	 * rows.
	 */
	private int[] mIds;
	private int[] mLayouts;
	private int[] mCheckIds;
	private LayoutInflater mInflater;
	private ArrayList<SerializablePair> mContent;

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, int[] checkIDs, ArrayList<SerializablePair> content) {
		mInflater = LayoutInflater.from(context);
		mIds = itemIDs;
		mLayouts = itemLayouts;
		mCheckIds = checkIDs;
		mContent = content;
	}

	public int getCount() {
		return mContent.size();
	}

	public SerializablePair getItem(int position) {
		return mContent.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(mLayouts[0], parent, false);

		final SerializablePair pair = mContent.get(position);
		String codec = String.valueOf(pair.first);
		((TextView) convertView.findViewById(mIds[0])).setText(codec);

		CheckBox check = (CheckBox) convertView.findViewById(mCheckIds[0]);
		// The listener is cleared before setChecked(), or a recycled row would write this row's
		// state into the previous row's pair.
		check.setOnCheckedChangeListener(null);
		// Anything other than Boolean.TRUE, including null, shows as unticked.
		check.setChecked(Boolean.TRUE.equals(pair.second));
		// G729 can only be switched on once the low-bitrate feature has been bought.
		check.setEnabled(!codec.toUpperCase().startsWith("G729") || SharedSettings.Instance().UserPrefs().lowbitrate);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				pair.second = isChecked;
			}
		});
		return convertView;
	}

	public void onRemove(int which) {
		// Out-of-range positions are ignored.
		if (which < 0 || which >= mContent.size()) return;
		Log.v(DRAG_TAG, "Removed " + mContent.get(which).first);
		mContent.remove(which);
	}

	/**
	 * The list order is the codec priority, so the moved codec takes the drop row's place.
	 */
	public void onDrop(int from, int to) {
		if (from < 0 || from >= mContent.size() || to < 0 || to >= mContent.size()) return;
		// The codec is removed and then inserted at to: moving 0 to 2 in [A, B, C] gives [B, C,
		// A].
		SerializablePair pair = mContent.remove(from);
		mContent.add(to, pair);
		Log.v(DRAG_TAG, "Moved " + pair.first + " from " + from + " to " + to);
	}
}
