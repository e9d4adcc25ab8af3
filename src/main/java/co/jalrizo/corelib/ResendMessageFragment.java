package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Asks whether a failed text message should be sent again; the statics are set by the caller
 * before show(), and mContext must implement ResendDialogListener.
 */
public class ResendMessageFragment extends DialogFragment {

	public interface ResendDialogListener {
		void onResendMessage(TextMessage msg);
	}

	/**
	 * Read when a button is tapped, not when the dialog is built, so they must still hold the
	 * caller's values then.
	 */
	public static Context mContext;
	public static TextMessage message;
	public static String mDetails;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(mDetails);
		builder.setPositiveButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Dismissed first; the listener then gets the message object set before show().
				dialog.dismiss();
				((ResendDialogListener) mContext).onResendMessage(message);
			}
		});
		builder.setNegativeButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// No only closes; nothing is resent.
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
