/*
 * Shows the SIP accounts from SharedSettings as a single-choice list and reports the tapped
 * account's ProfileId to the hosting activity. newInstance stores the title in the fragment
 * arguments. onAttach binds the host as the OnListDialogItemSelect listener. onCreateDialog builds
 * the rows and the click handler from the current account list. The host activity must implement
 * that interface, or attaching fails.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SelectSIPDialogFragment extends DialogFragment {

    private String[] list;

    private String title;

    int mSelection;

    /**
     * Callback the host activity implements; this dialog always passes false for auto_answer and
     * make_secondary.
     */
    public static interface OnListDialogItemSelect
    {
        public void onListItemSelected(int profileId, boolean auto_answer, boolean make_secondary);
    }

    public static interface OnContextItemSelect
    {
        public void onContextItem(Profile p);
    }

    /**
     * The title travels in the arguments bundle so onCreateDialog can read it back, including when
     * the system recreates the fragment.
     */
    public static SelectSIPDialogFragment newInstance(String title)

    {
        SelectSIPDialogFragment df=new SelectSIPDialogFragment();

        Bundle args = new Bundle();

        args.putString("title",title);

        df.setArguments(args);

        return df;
    }



    private OnListDialogItemSelect listener;


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // The cast fails fast with ClassCastException if the host does not implement
        // OnListDialogItemSelect, because the click handler calls listener without a null check.
        try
        {
            listener=(OnListDialogItemSelect)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + "attaching d fragment failed!");
        }


    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {

        Dialog dialog= super.onCreateDialog(savedInstanceState);

        dialog.setCanceledOnTouchOutside(true);//canceled when it is touched outside this dialog


        title= getArguments().getString("title");

        int i=0, select=0;

        List<String> info=new ArrayList<String>();

        SharedSettings me= SharedSettings.Instance();

        // i counts rows in SipAccounts order, and select ends on the last active profile, or stays
        // 0 when none is active; for example, active flags false,true,true give select 2.
        for(Profile c : me.SipAccounts()) {

            if(c.active) select=i;
            // Rows show AccountName under the BASIC branded config and Username otherwise.
            if(me.GetConfig().BrandedConfig() == Config.BASIC)
                info.add(c.AccountName);
            else
                info.add(c.Username);


            i++;
        }



        CharSequence[] list = info.toArray(new CharSequence[info.size()]);

        AlertDialog.Builder b1 =new AlertDialog.Builder(getActivity());
        b1.setTitle(this.title);

        b1.setCancelable(true);


        b1.setSingleChoiceItems(list,select
                , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        SharedSettings me = SharedSettings.Instance();
                        // which is the row index, so this lookup relies on SipAccounts still being
                        // in the order used to build the labels.
                        Profile c = me.SipAccounts().get(which);
                        c.active = true;
                        listener.onListItemSelected(c.ProfileId, false,false);
                        SelectSIPDialogFragment.this.dismiss();

                    }
                });


        return b1.create();
    }



    public void onCancel(DialogInterface dialog)
    {
        android.util.Log.v("","Cancelling dialog");
        this.dismiss();  // closes the dialog fragment

    }
    
    public void onDismiss(DialogInterface dialog)
    {
        android.util.Log.v("","Dismissing dialog");

    }

}
