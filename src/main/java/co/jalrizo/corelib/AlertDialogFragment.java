/*
 * Builds a yes/no confirmation dialog on mContext. Choosing yes dismisses it and hands control
 * back to the context through AlertDialogListener.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class AlertDialogFragment extends Fragment {


    Context mContext;

    public interface AlertDialogListener {
		void onFinishAlertDialog();
	}


	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		
		builder.setTitle(R.string.dismissprofiletitle);
		builder.setMessage(R.string.dismissloginmessage);

		// Yes sits on the negative button. Its handler casts mContext to the listener, so the
		// context must implement AlertDialogListener or the click throws ClassCastException.
		builder.setNegativeButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AlertDialogListener activity = (AlertDialogListener) mContext;
				dialog.dismiss();
				activity.onFinishAlertDialog();
			}
		});

		builder.setPositiveButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();	
			}
		});
		
		return builder.create();
	}
	
}
