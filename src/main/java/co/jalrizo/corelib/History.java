/*
 * Shows the shared call log as a list of call groups, newest first, and lets the user call back,
 * pick another account, delete one group or clear them all. The list holds the same groups as
 * SharedSettings' call summary list, in reverse, and Reload rebuilds it on resume, on each
 * END_CALL broadcast and after each edit. BackgroundEngine is bound in onStart and released in
 * onStop. ClearMissed and RetrieveCall run both on resume and on connection, because whichever
 * comes second is the first moment the engine is available. A call through another account is held
 * in the static mPending until the account screen sets mRetrieve.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * The call-log tab: the engine's call groups, newest first. A tap calls back; a long press offers
 * calling through another account, deleting the entry or clearing the log. Being shown clears the
 * missed-call count and its notification.
 */
public class History extends Fragment {

    private static final String HISTORY_TAG = "History";

    /** Set by TopLevelAccounts/SipAccountsList when an account was picked for a History call. */
    public static boolean mRetrieve;
    /** The call waiting for that account choice. */
    private static CallDetail mPending;

    /**
     * Null until onServiceConnected and again after onStop; Call, RetrieveCall and ClearMissed do
     * nothing while it is null.
     */
    private BackgroundEngine mService;
    /**
     * Lets onStop unbind only after a connection was actually made.
     */
    private boolean mBound = false;
    /**
     * Backs the adapter directly, so Reload changes this list in place and then notifies the
     * adapter. The click handlers index it by row position.
     */
    private final ArrayList<CallSummary> mItems = new ArrayList<CallSummary>();
    private HistoryAdapter mAdapter;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((BackgroundEngine.LocalBinder) service).getService();
            mBound = true;
            // onResume may have run before the binding finished, while mService was still null, so
            // both steps are repeated here.
            ClearMissed();
            RetrieveCall();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is left set here; only onStop clears it.
            mBound = false;
        }
    };

    /** A call's end adds an entry. */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Reload();
        }
    };

    class HistoryAdapter extends ArrayAdapter<CallSummary> {
        HistoryAdapter(Context context) {
            super(context, R.layout.history_row, mItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list offers one, so each field below is set every
            // time and no stale text is left behind.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.history_row, parent, false);
            CallSummary summary = getItem(position);
            // Each row describes the group's newest call. Any call type other than MISSED or
            // INCOMING is shown as outgoing.
            CallDetail d = Newest(summary);
            TextView direction = (TextView) row.findViewById(R.id.history_direction);
            if (d.callType == CallType.MISSED) {
                direction.setText(R.string.main_history_missed);
                direction.setTextColor(getResources().getColor(R.color.main_history_missed_color));
            } else if (d.callType == CallType.INCOMING) {
                direction.setText(R.string.main_history_incoming);
                direction.setTextColor(getResources().getColor(R.color.main_history_incoming_color));
            } else {
                direction.setText(R.string.main_history_outgoing);
                direction.setTextColor(getResources().getColor(R.color.main_history_outgoing_color));
            }
            // The number stands in when the name is null or empty.
            String name = (d.name != null && d.name.length() > 0) ? d.name : d.number;
            ((TextView) row.findViewById(R.id.history_name)).setText(name);
            ((TextView) row.findViewById(R.id.history_date)).setText(d.startdate == null ? ""
                    : DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(d.startdate));
            // The count only appears for a repeated group. For example, a group with 3 calls shows
            // "(3)", and a single call shows nothing.
            int count = summary.callDetailList.size();
            ((TextView) row.findViewById(R.id.history_count)).setText(count > 1 ? "(" + count + ")" : "");
            return row;
        }
    }

    /** The newest call of a group is its last. */
    private static CallDetail Newest(CallSummary summary) {
        // Needs a non-empty list, otherwise get(-1) throws. Reload only adds groups that have at
        // least one call, so list rows meet this.
        return summary.callDetailList.get(summary.callDetailList.size() - 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history, container, false);
        ListView list = (ListView) view.findViewById(R.id.history_list);
        list.setEmptyView(view.findViewById(R.id.history_empty));
        mAdapter = new HistoryAdapter(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Call(Newest(mItems.get(position)));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                ShowOptions(mItems.get(position));
                return true;
            }
        });
        return view;
    }

    private void ShowOptions(final CallSummary summary) {
        // The order of these entries fixes the indices that onClick tests: 0 calls, 1 picks an
        // account, 2 deletes, 3 clears.
        String[] options = { getString(R.string.main_history_call), getString(R.string.main_history_call_account),
                getString(R.string.main_history_delete), getString(R.string.main_history_clear) };
        new AlertDialog.Builder(getActivity())
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Call(Newest(summary));
                        } else if (which == 1) {
                            // The account list sets mRetrieve as it closes; onResume then dials.
                            mPending = Newest(summary);
                            Intent accounts = new Intent(getActivity(), TopLevelAccounts.class);
                            accounts.putExtra("drop", false);
                            accounts.putExtra("historyLaunch", true);
                            startActivity(accounts);
                        } else {
                            // Index 2 removes this group and index 3 (the else branch) empties the
                            // whole log. The log is only saved while the engine is bound; the
                            // in-memory list changes either way.
                            if (which == 2)
                                SharedSettings.Instance().CallSummaryList().remove(summary);
                            else
                                SharedSettings.Instance().CallSummaryList().clear();
                            if (mService != null)
                                mService.SaveCallLog();
                            Reload();
                        }
                    }
                }).show();
    }

    /** Calls back, or transfers to, the entry's number through the active account. */
    private void Call(CallDetail d) {
        if (mService == null)
            return;
        // Dialling goes through the engine, so there is no call without a bound service.
        new MakeCall().DialNumber(d.name, d.phonetype, d.contactId, d.number, mService, getActivity());
    }

    /** Places the call that waited for an account choice. */
    private void RetrieveCall() {
        // The flag is cleared only once the engine is present, so a choice made before binding
        // waits for onServiceConnected. The pending call is dialled once and then dropped.
        if (mRetrieve && mService != null) {
            mRetrieve = false;
            if (mPending != null) {
                Call(mPending);
                mPending = null;
            }
        }
    }

    /** Missed calls count as seen once the log is on screen. */
    private void ClearMissed() {
        // In a pager a tab can be resumed but off screen, so the visible hint is also required.
        // setUserVisibleHint calls this again when the tab comes into view.
        if (mService != null && isResumed() && getUserVisibleHint()) {
            CallControl.ClearMissedCalls();
            mService.CancelMissedNotif();
        }
    }

    /** Newest group first; the engine appends at the end. */
    void Reload() {
        // Before onCreateView there is no adapter, so an early broadcast or call does nothing.
        if (mAdapter == null)
            return;
        mItems.clear();
        // Inserting each group at index 0 reverses the order. For example, stored groups A, B, C
        // become rows C, B, A. Groups that are null or empty are skipped.
        for (CallSummary summary : SharedSettings.Instance().CallSummaryList())
            if (summary.callDetailList != null && summary.callDetailList.size() > 0)
                mItems.add(0, summary);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser)
            ClearMissed();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity act = getActivity();
        // Binding goes through the application context. BIND_AUTO_CREATE starts the engine if it
        // is not running.
        act.getApplicationContext().bindService(new Intent(act, BackgroundEngine.class), mConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        // The action is the package name with "END_CALL" appended directly, with no separator.
        act.registerReceiver(mEndCallReceiver, new IntentFilter(act.getPackageName() + "END_CALL"));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(HISTORY_TAG, "History onResume");
        Reload();
        ClearMissed();
        RetrieveCall();
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity act = getActivity();
        // Matches the registration made in onStart.
        act.unregisterReceiver(mEndCallReceiver);
        if (mBound) {
            act.getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        // Cleared even when no unbind happened, so the calls above do nothing until the next
        // connection.
        mService = null;
    }
}
