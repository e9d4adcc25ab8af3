/*
 * Shows one conversation, taken from the static mSummary, as a chat list, and sends replies
 * through a bound BackgroundEngine service; it also offers call, contact-edit, help and exit
 * actions. mTitle and mSummary must be set before the activity starts, because onCreate reads
 * both. onStart binds the service. The connection stores mService, registers this activity as the
 * message handler and clears the unread notification; onPause and onResume detach and reattach the
 * handler, and onStop unbinds. The send button sends the text once per CallDetail through
 * constructMessage, appends the message and moves the summary to the end of the shared summary
 * list. Failed deliveries show a button that opens ResendMessageFragment, whose callback
 * onResendMessage resends to each recipient.
 */
package co.jalrizo.corelib;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageDetailActivity extends AppBaseActivity implements ResendMessageFragment.ResendDialogListener {
	private static final String MESSAGE_DETAIL_TAG = "MessageDetail";
	
	/**
	 * Set by the caller before the activity starts; onCreate uses it as the action bar title.
	 */
	public static String mTitle;
	/**
	 * The conversation being shown, shared statically. onCreate binds its messageList to the list
	 * view by reference, sending appends to that list, and the service connection resets
	 * newMsgCnt.
	 */
	public static MessageSummary mSummary;
	
	ListView 									mList;
	private EditText							mSendText;
	
	//to make dialog for contacts
	private Dialog dlg;
	private ListView modeList;
	
	//to make dialog for view contacts
	private Dialog viewdlg;
	private ListView viewmodeList;

	/**
	 * Request code passed to startActivityForResult when the system contact editor is opened.
	 */
	static final int EDIT_CONTACT = 3013;
	
	/**
	 * Holds the result of bindService, so onStop only unbinds after a successful bind.
	 */
	boolean 									mBound = false;
	/**
	 * Null until onServiceConnected runs; constructMessage, calling and exit all dereference it.
	 */
	private BackgroundEngine					mService;
	/**
	 * Created with the activity on the main thread, so the runnables it posts touch views on that
	 * thread.
	 */
	private final Handler						mHandler = new Handler();
	
	/**
	 * Renders one CallDetail per row with its phone type, showing the name or, when the name is
	 * null, the number; both contact dialogs below use it.
	 */
	class ContactAdapter extends ArrayAdapter<CallDetail> {
		private ArrayList<CallDetail> 		mChipList;
		private ArrayList<String> 			mTypes;
		
		ContactAdapter(ArrayList<CallDetail> chipList) {
			super(MessageDetailActivity.this, R.layout.diallist_row, chipList);
			this.mChipList = chipList;
		}
		
		@Override
		public View getView(int listPosition, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call and convertView is ignored.
			View row= getLayoutInflater().inflate(R.layout.diallist_row, parent, false);
			TextView contactType = (TextView) row.findViewById(R.id.phone_type);
			TextView contactDetail= (TextView) row.findViewById(R.id.phone_sip_number);
			
			CallDetail chipdata = mChipList.get(listPosition);
			contactType.setText(chipdata.phonetype);
			String name = chipdata.name;
			if(name == null){
				contactDetail.setText(chipdata.number);
			}
			else{
				contactDetail.setText(chipdata.name);
			}
			return row;
		}
	}
	
	/**
	 * Renders CallDetail rows in the same way as ContactAdapter.
	 */
	class ViewContactAdapter extends ArrayAdapter<CallDetail> {
		private ArrayList<CallDetail> 		mChipList;
		private ArrayList<String> 			mTypes;
		
		ViewContactAdapter(ArrayList<CallDetail> chipList) {
			super(MessageDetailActivity.this, R.layout.diallist_row, chipList);
			this.mChipList = chipList;
		}
		
		@Override
		public View getView(int listPosition, View convertView, ViewGroup parent) {
			View row= getLayoutInflater().inflate(R.layout.diallist_row, parent, false);
			TextView contactType = (TextView) row.findViewById(R.id.phone_type);
			TextView contactDetail= (TextView) row.findViewById(R.id.phone_sip_number);
			
			CallDetail chipdata = mChipList.get(listPosition);
			contactType.setText(chipdata.phonetype);
			String name = chipdata.name;
			if(name == null){
				contactDetail.setText(chipdata.number);
			}
			else{
				contactDetail.setText(chipdata.name);
			}
			return row;
		}
	}
	/**
	 * Chat adapter with two view types, outgoing and incoming, chosen from TextMessage.incoming.
	 * Because getViewTypeCount returns 2, the list only hands back a recycled convertView of the
	 * same type, so a non-null convertView already has the right layout.
	 */
	private class MessageListAdapter extends BaseAdapter {
		private static final int TYPE_ME = 0;
		private static final int TYPE_THEM = 1;
		private LayoutInflater mInflater;
		private ArrayList<TextMessage> mMessageList = null;
		private DateFormat mFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		
		@Override
		public View getView(int listPosition, View convertView, ViewGroup parent) {
			try{
				int type = getItemViewType(listPosition);
				final TextMessage message = (TextMessage) getItem(listPosition);
				switch (type) {
				case TYPE_ME:
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.message_detail_row_out, null);
					}
					break;
				case TYPE_THEM:
					if (convertView == null) {
						convertView = mInflater.inflate(R.layout.message_detail_row_in, null);
					}
					
					break;
				}
				TextView date = (TextView) convertView.findViewById(R.id.datePosted);
				date.setText(mFormatter.format(message.date));
				TextView body = (TextView) convertView.findViewById(R.id.messageText);
				TextView deliver_fail = (TextView) convertView.findViewById(R.id.deliver_failure);
				body.setText(message.messageText);
				
				ImageButton failure_status = (ImageButton) convertView.findViewById(R.id.outgoing_msg_img);
				// A message counts as failed when any map in messageErrors holds any true value;
				// for example [{5=false}, {6=true}] is failed.
				boolean messageErr = false;
				for (HashMap<Long, Boolean> messageError : message.messageErrors) {
					for (Map.Entry<Long, Boolean> entry : messageError.entrySet()) {
						if (entry.getValue() == true)
							messageErr = true;
					}
				}
				if (messageErr) {
					deliver_fail.setText(getString(R.string.deliver_fail));
					deliver_fail.setTextColor(Color.RED);
					failure_status.setVisibility(View.VISIBLE);
				}
				else {
					failure_status.setVisibility(View.GONE);
					deliver_fail.setText("");
				}

				
				// The click handler checks the errors again at click time, because onResendMessage
				// may have cleared them after this row was bound.
				failure_status.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try{
							boolean messageErr = false;
							for (HashMap<Long, Boolean> messageError : message.messageErrors) {
								for (Map.Entry<Long, Boolean> entry : messageError.entrySet()) {
									if (entry.getValue() == true)
										messageErr = true;
								}
							}
							if (messageErr == true) {
								ShowResendMessage(message);
							}
						}
						catch (Exception e) {

						}
					}
				});
			}
			catch (Exception ex){}
			return convertView;
		}
		/**
		 * The fragment gets its context, message and text through static fields, which must be set
		 * before show. One second later the rows are redrawn so that a resend which cleared the
		 * errors hides the failure marker.
		 */
		public void ShowResendMessage(TextMessage message) {
			FragmentManager fm = getSupportFragmentManager();
			ResendMessageFragment dlg = new ResendMessageFragment();
			ResendMessageFragment.mContext = MessageDetailActivity.this;
			ResendMessageFragment.message = message;
			ResendMessageFragment.mDetails = getString(R.string.resend_message);
			dlg.show(fm, "");

			mHandler.postDelayed(new Runnable() {
				public void run() {		
					RefreshList();
				}
			}, 1000);
		}
		@Override
		public int getItemViewType(int position) {
			TextMessage message = (TextMessage) getItem(position);
			// A message whose incoming flag is false is treated as one this user sent.
			if (false == message.incoming)
				return TYPE_ME;
			else
				return TYPE_THEM;
		}
		@Override
		public int getViewTypeCount() {
			return 2;
		}
		
		/**
		 * The list is kept by reference, so messages appended to mSummary.messageList appear on
		 * the next redraw without calling setMessageList.
		 */
		public MessageListAdapter(Context context, ArrayList<TextMessage> messageList) {
			mMessageList = messageList;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public void setMessageList(ArrayList<TextMessage> messageList) {
			mMessageList = messageList;
			notifyDataSetChanged();
		}
		
		public int getCount() {
			return mMessageList.size();
		}
		
		public Object getItem(int position) {
			return mMessageList.get(position);
		}
		
		public long getItemId(int position) {
			return 0;
		}
	}
	//Sends the text to the number of the given CallDetail record, or, when none is
	//available, to the sender of the last message. Returns the id of the sent message.
	
	public long constructMessage(String newMsg, CallDetail detail) {
		Profile profile=SharedSettings.Instance().ActiveProfile();
		
		// With no recipient, the reply goes to the sender of the last message; messageList must
		// not be empty, or get(len-1) throws.
		if (detail == null) {
			TextMessage message;
			int len = mSummary.messageList.size();
			message = mSummary.messageList.get(len-1);
			
			String callee =message.senderId;
			//Check if reply contains alphanumeric characters are not
			try {
				// Ids with no letters have their separators stripped, so "555-123 4567" becomes
				// "5551234567"; ids with letters are sent unchanged.
				if (!new MakeCall().containsAlpha(callee)) {
					callee = PhoneNumberUtils.stripSeparators(callee);
				}	
			}
			catch (Exception e) {}
			
			// The message is sent under the active profile, and the id that the service returns is
			// passed back to the caller.
			return mService.SendSimpleMessage(callee, profile.ProfileId, newMsg);
		}
			
		String callee = detail.number;
			
		//Check if reply contains alphanumeric characters are not
		try {
			if (!new MakeCall().containsAlpha(callee)) {
				callee = PhoneNumberUtils.stripSeparators(callee);
			}	
		}
		catch (Exception e) {}
		
		return mService.SendSimpleMessage(callee, profile.ProfileId, newMsg);
	}
	
	/**
	 * After 500 ms it notifies the adapter, redraws and scrolls to the newest row. The scroll is
	 * posted to the list so that it runs after layout has picked up the new count.
	 */
	public void ReloadMessageDetail() {
		mHandler.postDelayed(new Runnable() {
			public void run() {		
				
				MessageListAdapter listAdapter = (MessageListAdapter) mList.getAdapter();
				listAdapter.notifyDataSetChanged();
				mList.invalidateViews();
				mList.post(new Runnable() {
					public void run() {
						mList.setSelection(mList.getCount() - 1);
					}});
			}
		}, 500);
	}
	
	/**
	 * Runs one second later. For each error entry that is true, it looks up the status code with
	 * the same id in messageCodes, and the last match wins. Any failure shows a centred toast with
	 * the message_error text followed by that code, or -1 when no code matched. The list is then
	 * redrawn and scrolled to the end.
	 */
	public void ReloadMessages(TextMessage msg) {		
		class DelayedRunnable implements Runnable {
			TextMessage msg;
			
			public DelayedRunnable(TextMessage msg) {
				this.msg = msg;
			}
			
			public void run() {
				boolean updateFailure = false;
				int statusCode = -1;
				for (HashMap<Long, Boolean> messageError : msg.messageErrors) {
					for (Map.Entry<Long, Boolean> entry : messageError.entrySet()) {
						if (entry.getValue() == true) {
							Long id = entry.getKey();
							for (HashMap<Long, Integer> status : msg.messageCodes) {
								for (Map.Entry<Long, Integer> statusEntry : status.entrySet()) {
									Long status_id = statusEntry.getKey();
									if (id.longValue() == status_id.longValue()) {
										statusCode = statusEntry.getValue();
									}
								}
							}
							updateFailure = true;
						}
					}
				}
				if (updateFailure == true) {
					String errorMsg = getString(R.string.message_error) + String.format(" %d", statusCode);

					Toast m = Toast.makeText(MessageDetailActivity.this, errorMsg, Toast.LENGTH_LONG);
					m.setGravity(Gravity.CENTER, 0, 0);
					m.show();
				}
				
				mList.invalidateViews();
				
				mList.post(new Runnable() {
					public void run() {
						mList.setSelection(mList.getCount() - 1);
					}});
			}
		}
		mHandler.postDelayed(new DelayedRunnable(msg), 1000);
	}
	
	/**
	 * Only redraws the visible rows; the adapter is not notified.
	 */
	public void RefreshList() {
		mList.invalidateViews();
	}
	
	/**
	 * Static, so it is shared by all instances; onCreate sets it back to false.
	 */
	public static boolean finished = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finished = false;
		setContentView(R.layout.message_detail);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		Config config=SharedSettings.Instance().GetConfig();
		myToolbar.setTitleTextColor(config.ThemeColor());
		// SRC_IN tints the overflow icon with the theme colour and keeps the icon's shape.
		myToolbar.getOverflowIcon().setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
	   
		setSupportActionBar(myToolbar);
		ActionBar actbar = getSupportActionBar();
		actbar.setDisplayHomeAsUpEnabled(true);
		actbar.setTitle(mTitle);

		mList = (ListView) findViewById(R.id.message_list_view);
		ListAdapter listAdapter = new MessageListAdapter(this, mSummary.messageList);
		mList.setAdapter(listAdapter);

		mSendText=(EditText) findViewById(R.id.message_text);
		
		findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {

					SharedSettings settings = SharedSettings.Instance();
					
					// Sending is refused, with a toast, when the active profile has SIP SMS turned
					// off.
					if (false == settings.ActiveProfile().EnableSipSMS) {
						Toast m = Toast.makeText(MessageDetailActivity.this, getString(R.string.no_sms_profile), Toast.LENGTH_SHORT);
						m.setGravity(Gravity.CENTER, 0, 0);
						m.show();
						return;
					}

					TextMessage textmsg=new TextMessage();
					textmsg.messageText=mSendText.getText().toString();
					// Empty input is ignored, and nothing is sent.
					if(textmsg.messageText.equals("")){
						return;
					}
					
					textmsg.date=new Date();										
					// One send is made per recipient, and the returned ids are stored in
					// messageIds in the same order as callDetailList; onResendMessage relies on
					// that order to replace them index by index.
					for(CallDetail detail:mSummary.callDetailList){
					  
						long id=constructMessage(textmsg.messageText,detail);
						textmsg.messageIds.add(new Long(id));
					}
						mSummary.messageList.add(textmsg);					
					// Removing the summary and adding it again moves it to the end of the shared
					// list. If the summary is absent, indexOf gives -1 and remove throws into the
					// catch below after the message was already sent, so the input is not cleared.
					int i=settings.MessageSummaryList().indexOf(mSummary);
					settings.MessageSummaryList().remove(i);
					settings.MessageSummaryList().add(mSummary);
					mList.invalidateViews();
					mList.post(new Runnable() {
						public void run() {
							mList.setSelection(mList.getCount() - 1);
						}});
					mSendText.setText("");
				
				}
				catch (Exception e) {}
			}
		});
		// Scrolls to the newest message once the first layout has run.
		mList.post(new Runnable() {
			public void run() {		
				mList.setSelection(mList.getCount() - 1);
			}});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		 // Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.message_detail_menu, menu);
		return true; 
	}
	/**
	 * For session-cloud configs, tints the call icon with the configured theme colour. It falls
	 * back to brandtext when themecolor is empty or does not parse. mutate keeps the tint from
	 * spreading to other users of the same drawable.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		try{
			Config config=SharedSettings.Instance().GetConfig();
			if(config.sessioncloud){
				int iColor = 0;
				try
			    {			    	
					if(config.themecolor==""){
						iColor=getResources().getColor(R.color.brandtext);
					}else{
						iColor = Color.parseColor(config.themecolor);
					}
					
			    }
			    catch(Exception ex)
			    {
			    	iColor = getResources().getColor(R.color.brandtext);
			    }
				
				MenuItem item = menu.findItem(R.id.call_contact);
				Drawable icon=item.getIcon();
				icon = icon.mutate();
				icon.setColorFilter(iColor, PorterDuff.Mode.SRC_IN);
				item.setIcon(icon);
			}
		}
		catch(Exception e){}
		
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedSettings settings = SharedSettings.Instance();
		Config config=settings.GetConfig();    

		int itemId = item.getItemId();
		
		// The Up button goes back to the parent activity in the same task.
		if (itemId == android.R.id.home) {
			NavUtils.navigateUpFromSameTask (this);
			return true;
		}
			
		// With exactly one recipient it dials directly; otherwise it shows a picker of all
		// recipients.
		if (itemId == R.id.call_contact) {
			if( mSummary.callDetailList.size()==1){
				CallDetail detail = mSummary.callDetailList.get(0);
				MakeCall call = new MakeCall();
				call.DialNumber(detail.name, detail.phonetype, detail.contactId, detail.number, mService, MessageDetailActivity.this);
			}
			else{
				ShowContactDialog(mSummary.callDetailList );
			}
			return true;
		}
		
		// Opens the system contact editor at Contacts.CONTENT_URI/contactId for the single
		// recipient, or a picker when there are several.
		if (itemId == R.id.view_contact) {
			if(mSummary.callDetailList.size()==1){
				try {
					Intent intentContact = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
					CallDetail detail = mSummary.callDetailList.get(0);
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(detail.contactId));
			        intentContact.setData(uri);
			        startActivityForResult(intentContact, EDIT_CONTACT);
				}
				catch (Exception e) {}
				return true;
			}
			else{
				ShowViewContactDialog(mSummary.callDetailList );
			}
			return true;
		}
			
		// Both branches open the Help screen.
		if (itemId == R.id.help_menu) {
			if(config.sessioncloud==false){
		    	Intent hlp_intent = new Intent(this, Help.class);
		    	startActivity(hlp_intent);
		    }
		    else{
			    Intent hlp_intent = new Intent(this, Help.class);
		    	startActivity(hlp_intent);
		    }
			return true;
		}
			
		// Exit turns off incoming calls on every SIP account, asks the service to end each
		// registration and then broadcasts the app-stop intent; mService must be bound.
		if (itemId == R.id.exit_menu) {
			for (Profile profile : settings.SipAccounts()) {
				profile.IncomingCalls = false;
				mService.Control().AppTerminateRegister(profile.ProfileId);
			}	
			sendBroadcast(new Intent(SessionTalkApp.StopAppIntentName()));
		    return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds a dialog listing tmplist; tapping a row dials that CallDetail through MakeCall, and
	 * the dialog is dismissed whether or not dialing throws.
	 */
	public  void ShowContactDialog(final ArrayList<CallDetail> tmplist ) {
		dlg = new Dialog(MessageDetailActivity.this);

		dlg.setTitle(getString(R.string.select_number));
		modeList = new ListView(MessageDetailActivity.this);
		ContactAdapter chatData = new ContactAdapter(tmplist);
		modeList.setAdapter(chatData);
		modeList.setSelector(android.R.color.transparent);
		modeList.setDivider(null);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		
        public void onItemClick(AdapterView<?> parent, View arg1,
				int position, long id) {
			    try {
			    	CallDetail chipdata = tmplist.get(position);
					MakeCall call = new MakeCall();
				    call.DialNumber(chipdata.name, chipdata.phonetype, chipdata.contactId, chipdata.number, mService, MessageDetailActivity.this);
					dlg.dismiss();
				}
				catch (Exception e) {
					dlg.dismiss();
				}
			}
        });

		dlg.setContentView(modeList);
		dlg.show();
        }
	
	/**
	 * Same list as the call picker, but tapping a row opens the contact editor for that
	 * recipient's contactId and then dismisses the dialog.
	 */
	public  void ShowViewContactDialog(final ArrayList<CallDetail> tmplist ) {
		viewdlg = new Dialog(MessageDetailActivity.this);
		
		viewdlg.setTitle(getString(R.string.select_number));
		viewmodeList = new ListView(MessageDetailActivity.this);
		ContactAdapter chatData = new ContactAdapter(tmplist);
		viewmodeList.setAdapter(chatData);
		viewmodeList.setSelector(android.R.color.transparent);
		viewmodeList.setDivider(null);
		viewmodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		
        public void onItemClick(AdapterView<?> parent, View arg1,
				int position, long id) {
			    try {
			    	Intent intentContact = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
					CallDetail detail = tmplist.get(position);
					Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(detail.contactId));
			        intentContact.setData(uri);
			        startActivityForResult(intentContact, EDIT_CONTACT);
					viewdlg.dismiss();
				}
				catch (Exception e) {
					viewdlg.dismiss();
				}
			}
        });

		viewdlg.setContentView(viewmodeList);
		viewdlg.show();
        }
	/**
	 * Reattaches the handler only when already bound; on the first start, onServiceConnected
	 * attaches it instead.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mService != null)
			mService.SetMessageHandler(this);
	}
	
	@Override
	protected void onPause() {
		try {
			super.onPause();
			// The message handler is detached so the service stops calling back into a paused
			// activity. onResume, or the next service connection, reattaches it.
			mService.SetMessageHandler(null);
		}
		catch (Exception e) {}
	}
	
	/**
	 * BIND_AUTO_CREATE starts the service if it is not running, and BIND_ABOVE_CLIENT ranks it as
	 * more important than this client. The bind uses the application context, the same context
	 * that onStop unbinds with.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		Intent intent = new Intent(this, BackgroundEngine.class);
		mBound = getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if (mBound) {
				getApplicationContext().unbindService(mConnection);
				mBound = false;
			}
		}
		catch (Exception e) {}
	}

	/**
	 * Receives the service once the bind from onStart completes; mService and the handler
	 * registration are only set up here.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// Bound to BackgroundEngine: cast the IBinder and get the service instance
			BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
			mService = binder.getService();
			mService.SetMessageHandler(MessageDetailActivity.this);
			
			// Opening the conversation clears its unread count and cancels the service's messaging
			// notification.
			if (mSummary.newMsgCnt > 0) {
				NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(mService.getSMNotificationId());
				mSummary.newMsgCnt = 0;
			}
			
			mBound = true;
		}

		// Called when the service's process goes away unexpectedly; the handler is detached and
		// the bound flag cleared.
		@Override
		public void onServiceDisconnected(ComponentName arg0) {	
			mService.SetMessageHandler(null);
			mBound = false;
		}
	};

	/**
	 * Clears the error and status maps, so the rows stop showing failure, then sends the text
	 * again to each recipient and replaces messageIds[i] with the new id. messageIds needs at
	 * least as many entries as callDetailList, or get throws and the remaining recipients are
	 * skipped.
	 */
	@Override
	public void onResendMessage(TextMessage msg) {
		try {
			msg.messageErrors.clear();
			msg.messageCodes.clear();
			int i = 0;
			for(CallDetail detail:mSummary.callDetailList) {
				  
				Long oldId = msg.messageIds.get(i);
				Long id = constructMessage(msg.messageText, detail);
				msg.messageIds.set(i, id);
				i++;
			}
		}
		catch (Exception e){}
	}
}
