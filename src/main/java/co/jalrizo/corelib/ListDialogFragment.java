package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Single-choice list (the in-call audio route); the statics are set by the caller before show(),
 * and the chosen item's text goes back to the listener.
 */
public class ListDialogFragment extends DialogFragment {

	public interface OnListDialogItemSelect {
		void onListItemSelected(String item);
	}

	/**
	 * These are statics rather than arguments, so the caller must set each of them before every
	 * show().
	 */
	public static OnListDialogItemSelect listener;
	public static int mSelection;
	public static String title;
	public static String[] list;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setSingleChoiceItems(list, mSelection, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Remembered so the next showing preselects the last choice.
				mSelection = which;
				dialog.dismiss();
				// The listener gets the item's text, not its position.
				listener.onListItemSelected(list[which]);
			}
		});
		return builder.create();
	}
}
