/*
 * Asks whether to hand one call over to another. The dialog has the given title and a message
 * naming the other party's number. Yes logs both call ids and hands the work to the listener; No
 * only closes the dialog. No value is held per instance: each one is read from the static fields
 * when the dialog is built.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Confirms handing the current call over to the party on the other line; the statics are set
 * by CallScreen before show().
 */
public class AttendedTransferDialogFragment extends DialogFragment {

	public interface AttendedListener {
		void onAttendedTransfer();
	}

	public static int callId;
	public static int alternate;
	public static String number;
	public static AttendedListener listener;
	public static String title;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(title);
		builder.setMessage(getString(R.string.attended_transfer_message, number));
		builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Log.v("AttendedTransfer", "Transfer call " + callId + " to call " + alternate);
				// The listener is called with no null check, so it must be set before the user can
				// press Yes.
				listener.onAttendedTransfer();
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
