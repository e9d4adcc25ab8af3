package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The in-call "more options" list: transfer, start/stop recording and, on a video-capable call,
 * add or remove video. The statics are set by CallScreen before show().
 */
public class MoreOptionsDialogFragment extends DialogFragment {

	public interface MoreOptionsListener {
		void onFinishMoreOptions();

		String GetRecordingString();

		void HandleRecording();

		void HandleVideoEvent(boolean addVideo);
	}

	public static MoreOptionsListener listener;
	public static String title;
	public static boolean videoEnabled;
	public static boolean addvideo;

	/**
	 * List positions. VIDEO exists only when videoEnabled was set for this showing.
	 */
	private static final int TRANSFER = 0;
	private static final int RECORD = 1;
	private static final int VIDEO = 2;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.transfertype));
		items.add(getString(R.string.recording_start));
		// addvideo chooses the label here and the direction passed on a click.
		if (videoEnabled)
			items.add(getString(addvideo ? R.string.add_video : R.string.remove_video));
		// consumed: CallScreen sets it again for each call that has video
		videoEnabled = false;

		// The record label is asked for each time the row is drawn, so it follows the call's
		// recording state.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// Only the second row, the recording one, asks the listener for its label.
				if (position == RECORD) {
					String label = listener.GetRecordingString();
					// A null label keeps the "start recording" text.
					if (label != null) row.setText(label);
				}
				return row;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed first, so the listener acts after the dialog is closing.
				dialog.dismiss();
				if (which == TRANSFER)
					listener.onFinishMoreOptions();
				else if (which == RECORD)
					listener.HandleRecording();
				else if (which == VIDEO)
					listener.HandleVideoEvent(addvideo);
			}
		});
		return builder.create();
	}
}
