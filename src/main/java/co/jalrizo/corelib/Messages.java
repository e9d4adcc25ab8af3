/*
 * Lists the shared text conversations, newest first. Tapping one opens it, a long press deletes
 * it, and a button starts a new message. The list is a reversed copy of SharedSettings' message
 * summary list, rebuilt by Reload. The engine is bound between onStart and onStop. While resumed,
 * this fragment is registered with the engine as its message-list handler, so the engine's
 * ReloadList calls reach the UI thread. onStop saves the conversations before unbinding.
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
 * The conversation-list tab, newest conversation first. The engine calls ReloadList when a text
 * arrives; a conversation opens MessageDetailActivity, the button NewMessageActivity. The
 * conversations are saved when the tab stops, since nothing else saves them.
 */
public class Messages extends Fragment {

    private static final String MESSAGES_TAG = "Messages";

    /**
     * Null outside a live binding; set in onServiceConnected and cleared in onStop.
     */
    private BackgroundEngine mService;
    private boolean mBound = false;
    /**
     * Backs the adapter, and row positions index into it.
     */
    private final ArrayList<MessageSummary> mItems = new ArrayList<MessageSummary>();
    private MessagesAdapter mAdapter;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = ((BackgroundEngine.LocalBinder) service).getService();
            mBound = true;
            // The connection can finish after onPause. Registering only while resumed keeps the
            // rule that onResume and onPause alone decide the handler.
            if (isResumed())
                mService.SetMessageListHandler(Messages.this);
            // The list is rebuilt on connection as well as in onResume.
            Reload();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // onStop may have let go of the service already.
            if (mService != null)
                mService.SetMessageListHandler(null);
            mBound = false;
        }
    };

    /**
     * Listens for the same END_CALL action as the call log and rebuilds the list.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Reload();
        }
    };

    class MessagesAdapter extends ArrayAdapter<MessageSummary> {
        MessagesAdapter(Context context) {
            super(context, R.layout.messages_row, mItems);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.messages_row, parent, false);
            MessageSummary summary = getItem(position);
            ((TextView) row.findViewById(R.id.messages_name)).setText(Participants(summary));
            String text = "";
            String date = "";
            // A conversation with no messages shows a blank preview and date.
            if (summary.messageList != null && summary.messageList.size() > 0) {
                TextMessage last = summary.messageList.get(summary.messageList.size() - 1);
                text = last.messageText;
                if (last.date != null)
                    date = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(last.date);
            }
            ((TextView) row.findViewById(R.id.messages_text)).setText(text);
            ((TextView) row.findViewById(R.id.messages_date)).setText(date);
            ((TextView) row.findViewById(R.id.messages_unread)).setText(summary.newMsgCnt > 0 ? String.valueOf(summary.newMsgCnt) : "");
            return row;
        }
    }

    /** The conversation's title: each recipient's name, else its number. */
    static String Participants(MessageSummary summary) {
        // Joins one entry per recipient with ", ". For example, a named recipient followed by one
        // with only a number gives "name, number". A null recipient list gives "".
        StringBuilder names = new StringBuilder();
        if (summary.callDetailList != null) {
            for (CallDetail d : summary.callDetailList) {
                if (names.length() > 0)
                    names.append(", ");
                names.append((d.name != null && d.name.length() > 0) ? d.name : d.number);
            }
        }
        return names.toString();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.messages, container, false);
        ListView list = (ListView) view.findViewById(R.id.messages_list);
        list.setEmptyView(view.findViewById(R.id.messages_empty));
        mAdapter = new MessagesAdapter(getActivity());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // MessageDetailActivity reads these statics in onCreate.
                MessageSummary summary = mItems.get(position);
                // These are set before startActivity so that onCreate finds them.
                MessageDetailActivity.mTitle = Participants(summary);
                MessageDetailActivity.mSummary = summary;
                startActivity(new Intent(getActivity(), MessageDetailActivity.class));
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                final MessageSummary summary = mItems.get(position);
                new AlertDialog.Builder(getActivity())
                        .setItems(new String[] { getString(R.string.main_messages_delete) }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Removes the first matching element from the shared list, then
                                // saves it while bound and rebuilds the rows.
                                SharedSettings.Instance().MessageSummaryList().remove(summary);
                                if (mService != null)
                                    mService.SaveMessages();
                                Reload();
                            }
                        }).show();
                return true;
            }
        });
        view.findViewById(R.id.messages_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), NewMessageActivity.class));
            }
        });
        return view;
    }

    /** Called on the engine thread after a text arrives. */
    public void ReloadList() {
        // A detached fragment has no activity, and the update is then skipped.
        Activity act = getActivity();
        if (act != null) {
            // Reload changes the adapter, so it is posted to the UI thread.
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Reload();
                }
            });
        }
    }

    /** Newest first; the engine and the message screens move the latest conversation to the end. */
    void Reload() {
        if (mAdapter == null)
            return;
        mItems.clear();
        // Unlike the call log, every conversation is kept, including empty ones. Adding at 0
        // reverses the stored order.
        for (MessageSummary summary : SharedSettings.Instance().MessageSummaryList())
            mItems.add(0, summary);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();
        Activity act = getActivity();
        act.getApplicationContext().bindService(new Intent(act, BackgroundEngine.class), mConnection,
                Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        act.registerReceiver(mEndCallReceiver, new IntentFilter(act.getPackageName() + "END_CALL"));
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(MESSAGES_TAG, "Messages onResume");
        // Before the first connection this is skipped, and onServiceConnected registers instead.
        if (mService != null)
            mService.SetMessageListHandler(this);
        Reload();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the engine's reload calls from reaching a paused list.
        if (mService != null)
            mService.SetMessageListHandler(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        Activity act = getActivity();
        act.unregisterReceiver(mEndCallReceiver);
        // Saving has to happen before unbinding, since mService is set to null just below.
        if (mService != null)
            mService.SaveMessages();
        if (mBound) {
            act.getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        mService = null;
    }
}
