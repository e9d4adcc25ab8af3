/*
 * Lets the user choose recipients as chips, type a text and send it through the bound
 * BackgroundEngine service. Recipients come from the chips field's phone-contact suggestions or
 * from the system contact picker. A picked contact with several phone numbers or SIP addresses
 * opens a dialog to choose one, and mChipList holds those candidates between onActivityResult and
 * that dialog. On send, the text is appended to the first stored MessageSummary whose numbers
 * match the chips, or else to a new summary built from the chips. Each recipient then gets its own
 * send, whose message ID is kept on the text, so the binding made in onStart must have connected
 * first.
 */
package co.jalrizo.corelib;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.ex.chips.BaseRecipientAdapter;
import com.android.ex.chips.RecipientEditTextView;
import com.android.ex.chips.recipientchip.DrawableRecipientChip;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class NewMessageActivity extends AppBaseActivity implements RecipientEditTextView.ItemSelectedListener
{
    private static final String NEW_MESSAGE_ACTIVITY = "NewMessageActivity";

    /**
     * Request code passed with the contact picker intent; onActivityResult does not compare
     * against it, so any returned result carrying data is read as a picked contact.
     */
    private static int CONTACT_PICKER_RESULT = 98;

    /**
     * Static flag shared by all instances; onCreate resets it to false each time the activity is
     * created.
     */
    public static boolean finished = false;
    /**
     * True only from onServiceConnected until a disconnect or onStop, so onStop unbinds only after
     * a connection has arrived.
     */
    boolean mBound = false;

    private EditText mSendText;
    /**
     * Candidate numbers of the last picked contact: filled by onActivityResult, indexed by the
     * dialog's row positions, and cleared once a candidate is submitted.
     */
    private ArrayList<ChipInfo> mChipList;
    private ListView modeList;
    private Dialog dlg;
    /**
     * Set only in onServiceConnected and used by constructMessage, so it is null until the binding
     * connects.
     */
    private BackgroundEngine mService;
    /**
     * Summary built from the current chips when Send is pressed; it is stored only when no
     * existing summary matches those chips.
     */
    private MessageSummary mMsgSummary;

    /**
     * Shows each candidate's type label and number in a diallist_row for the number selection
     * dialog.
     */
    class ContactAdapter extends ArrayAdapter<ChipInfo>
    {
        private ArrayList<ChipInfo> mChipList;

        private ArrayList<String> mTypes;

        ContactAdapter(ArrayList<ChipInfo> chipList)
        {
            super(NewMessageActivity.this, R.layout.diallist_row, chipList);
            mChipList = chipList;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // convertView is not reused, so a new row is inflated on every call and always
            // reflects the ChipInfo at its position.
            View row = getLayoutInflater().inflate(R.layout.diallist_row, parent, false);
            TextView tv_type = (TextView)row.findViewById(R.id.phone_type);
            TextView tv_number = (TextView)row.findViewById(R.id.phone_sip_number);

            ChipInfo info = mChipList.get(position);
            tv_type.setText(info.type);
            tv_number.setText(info.number);
            return row;
        }
    }

    /**
     * Casts the binder to the service's LocalBinder to reach the BackgroundEngine instance
     * directly.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mBound = false;
        }
    };

    /**
     * Called by the chips field after a suggestion becomes a chip, as registered through
     * setPostSelectedAction in onCreate; it only logs each chip's display name and destination in
     * sorted order.
     */
    @Override
    public void onItemSelected()
    {
        RecipientEditTextView phoneRetv = (RecipientEditTextView) findViewById(R.id.phone_retv);
        DrawableRecipientChip[] objects = phoneRetv.getSortedRecipients();

        //iterate through them and log the information
        for (DrawableRecipientChip chip : objects)
        {
            Log.v("DrawableChip", chip.getEntry().getDisplayName() + " " + chip.getEntry().getDestination());
        }

    }

    /**
     * Only called with mChipList, and the click handler indexes mChipList by row position, so the
     * list shown and the list read must be the same object.
     */
    public void ShowContactDialog(ArrayList<ChipInfo> chipList)
    {
        dlg = new Dialog(this);
        dlg.setTitle("Select Number");

        modeList = new ListView(this);
        modeList.setAdapter(new ContactAdapter(chipList));
        modeList.setSelector(android.R.color.transparent);
        modeList.setDivider(null);

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                SharedSettings sharedSettings = SharedSettings.Instance();
                TextView tv_sip_number = (TextView)view.findViewById(R.id.phone_sip_number);
                TextView tv_type = (TextView)view.findViewById(R.id.phone_type);


                // Example: with candidates [mobile number, SIP address], a tap on row 1 submits
                // the SIP address's ChipInfo as a chip.
                ChipInfo info = mChipList.get(position);
                RecipientEditTextView phoneRetv = (RecipientEditTextView)findViewById(R.id.phone_retv);
                // Turns the chosen candidate into a chip; a null thumbnail gives a chip without a
                // photo.
                phoneRetv.submitItem(info.name, info.number, info.thumbnail == null ? null : Uri.parse(info.thumbnail));

                modeList.invalidateViews();
                // Clearing after submission leaves no stale candidates behind; onActivityResult
                // also clears the list before refilling it.
                mChipList.clear();
                dlg.dismiss();
            }
        });

        dlg.setContentView(modeList);
        dlg.show();
    }

    /**
     * Turns the picked contact's phone numbers and SIP addresses into candidates. With none it
     * shows a toast, with one it makes a chip at once, and with more than one it opens
     * ShowContactDialog. Any exception is swallowed, which leaves the chips unchanged.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data)
    {
        try
        {
            // Emptied first so that candidates from an earlier pick never mix with this contact's.
            mChipList.clear();
            SharedSettings sharedSettings = SharedSettings.Instance();

            if (data != null)
            {
                Uri uri = data.getData();

                if (uri != null)
                {
                    Cursor c = null;
                    try
                    {
                        // Only the _ID column of the picked contact is read; it keys the photo,
                        // phone and SIP lookups below.
                        c = getContentResolver().query(uri, new String[]{ContactsContract.Contacts._ID}, null, null, null);

                        if (c != null && c.moveToFirst())
                        {
                            int contactId = c.getInt(0);
                            String id = c.getString(0);

                            // The contact row is queried again for PHOTO_THUMBNAIL_URI, which
                            // every candidate of this contact shares.
                            Cursor photo = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?",
                            new String[]{id}, null);

                            photo.moveToFirst();

                            //look up phone numbers
                            Cursor cursorPhone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID+" = ?",new String[]{id}, null);

                            // One candidate per phone row of the contact, labeled through
                            // PhoneType from the row's TYPE code.
                            while (cursorPhone.moveToNext())
                            {
                                ChipInfo chipInfo = new ChipInfo();
                                chipInfo.number = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                chipInfo.name = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                chipInfo.type = PhoneType.PhoneTypeAsString(cursorPhone.getInt(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)), this);
                                chipInfo.thumbnail = photo.getString(photo.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));

                                mChipList.add(chipInfo);
                            }

                            cursorPhone.close();

                            // SIP addresses are rows of the generic Data table, so rows are
                            // selected by contact ID plus the SIP address MIME type.
                            String where = ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?";
                            String[] params = new String[] {id, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE };
                            Cursor cursorSip = getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, where, params, null);

                            while(cursorSip.moveToNext())
                            {
                                String number = cursorSip.getString(cursorSip.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));

                                ChipInfo chipInfo = new ChipInfo();
                                // The address itself serves as both the chip's name and its
                                // number, with the fixed type label sipuri:.
                                chipInfo.name = number;
                                chipInfo.number = number;
                                chipInfo.type = "sipuri:";
                                chipInfo.thumbnail = photo.getString(photo.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                                mChipList.add(chipInfo);
                            }

                            cursorSip.close();
                            photo.close();

                            // Example: a contact with one mobile number and no SIP address gives
                            // one candidate and a chip directly; a contact with a mobile number
                            // and a SIP address opens the dialog with two rows.
                            if(mChipList.size() > 0)
                            {
                                if(mChipList.size() > 1)
                                {
                                    ShowContactDialog(mChipList);

                                }

                                else
                                {
                                    ChipInfo chipInfo = mChipList.get(0);

                                    RecipientEditTextView phoneRetv = (RecipientEditTextView) findViewById(R.id.phone_retv);
                                    // A contact without a photo has a null thumbnail and gets a chip without one.
                                    phoneRetv.submitItem(chipInfo.name, chipInfo.number, chipInfo.thumbnail == null ? null : Uri.parse(chipInfo.thumbnail));
                                    mChipList.clear();
                                }

                            }
                            else
                            {
                                Toast toast = Toast.makeText(this, "Contact has no numbers", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                                toast.show();
                            }
                        }
                    } finally
                    {
                        if (c != null)
                        {
                            c.close();
                        }
                    }
                }
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Themes the toolbar, sets up the chips field with phone-contact suggestions, and wires the
     * picker and send buttons; the service binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        finished = false;
        setContentView(R.layout.new_message_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The configured theme color tints both the toolbar title and the overflow icon.
        Config config = SharedSettings.Instance().GetConfig();
        toolbar.setTitleTextColor(config.ThemeColor());
        final Drawable drawable = toolbar.getOverflowIcon();
        drawable.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);

        final Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_message);

        // A fresh summary with empty lists, filled from the chips only when Send is pressed.
        mMsgSummary = new MessageSummary();
        mMsgSummary.callDetailList = new ArrayList<CallDetail>();
        mMsgSummary.messageList = new ArrayList<TextMessage>();

        mChipList = new ArrayList<ChipInfo>();

        final RecipientEditTextView phoneRetv = (RecipientEditTextView) findViewById(R.id.phone_retv);
        // Comma-separated tokens let several recipients share one field, each becoming its own
        // chip.
        phoneRetv.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
        // Suggestions include phone numbers of every type, not only mobile numbers.
        BaseRecipientAdapter adapter = new BaseRecipientAdapter(BaseRecipientAdapter.QUERY_TYPE_PHONE, this);
        adapter.setShowMobileOnly(false);
        phoneRetv.setAdapter(adapter);
        phoneRetv.setPostSelectedAction(this);
        phoneRetv.dismissDropDownOnItemSelected(true);

        Handler mHandler = new Handler();

        // Logs the chips present five seconds after creation, once; it has no effect on sending.
        mHandler.postDelayed(new Runnable()
        {
            public void run()
            {
                //Retrieve the objects from the list
                DrawableRecipientChip[] objects = phoneRetv.getSortedRecipients();

                //iterate through them and log the information
                for (DrawableRecipientChip chip : objects)
                {
                    Log.v("DrawableChip", chip.getEntry().getDisplayName() + " " + chip.getEntry().getDestination());
                }
            }
        }, 5000);

        mSendText = (EditText) findViewById(R.id.message_text);

        ImageButton showAll = (ImageButton) findViewById(R.id.show_all);
        showAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system contact picker; its result comes back to onActivityResult.
                Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(i, CONTACT_PICKER_RESULT);
            }
        });

        ImageButton btnSend  = (ImageButton) findViewById(R.id.btn_send);
        // Does nothing when the text is empty or no chip exists. Otherwise it records the text in
        // a summary, sends it to each chip's number and closes the activity.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                try
                {
                    if(!mSendText.getText().toString().equals(""))
                    {
                        SharedSettings sharedSettings = SharedSettings.Instance();

                        DrawableRecipientChip[] objects = phoneRetv.getSortedRecipients();

                        if(objects.length == 0)
                            return;

                        //Message
                        for (DrawableRecipientChip chip : objects)
                        {
                            CallDetail callDetail = new CallDetail();
                            callDetail.name = chip.getEntry().getDisplayName();
                            callDetail.number = chip.getEntry().getDestination();
                            // The contact ID comes back as a long and is narrowed to int here.
                            callDetail.contactId = (int)chip.getEntry().getContactId();

                            // Turns the chip's destination type code into the platform's phone
                            // type label, passing an empty custom label.
                            CharSequence phonetype  =  ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), chip.getEntry().getDestinationType(),"");
                            callDetail.phonetype = (String)phonetype;
                            mMsgSummary.callDetailList.add(callDetail);
                        }

                        // One TextMessage object is held by whichever summary receives it, and it
                        // collects the IDs of every per-recipient send below.
                        TextMessage txtmsg = new TextMessage();
                        txtmsg.messageText = mSendText.getText().toString();
                        txtmsg.date = new Date();

                        boolean messageFound = false;
                        MessageSummary foundSummary = null;

                        // Example: a stored summary with 555-0100 and 555-0199 matches chips
                        // reading 5550100 and 5550199, because both sides strip to the same
                        // digits; a summary with one or three recipients is skipped on size alone.
                        for(MessageSummary msg : sharedSettings.MessageSummaryList())
                        {
                            // Only a conversation with as many recipients as there are chips can
                            // take the text, and only when each of its numbers is on a chip.
                            if(msg.callDetailList.size() == objects.length)
                            {
                                int matched = 0;
                                for(CallDetail cds : msg.callDetailList)
                                {
                                    // Each chip's text is compared with the number, after
                                    // stripping separators from both when they hold no letters.
                                    String msgNumber = cds.number;
                                    try
                                    {
                                        // A number that containsAlpha flags is compared unchanged,
                                        // and a failure in either call also leaves the number as
                                        // it was.
                                        if(!new MakeCall().containsAlpha(msgNumber))
                                            msgNumber = PhoneNumberUtils.stripSeparators(msgNumber);
                                    }
                                    catch(Exception e)
                                    {}

                                    for(DrawableRecipientChip chip : objects)
                                    {
                                        String newnumber = chip.getValue().toString();

                                        try
                                        {
                                            boolean alpha = new MakeCall().containsAlpha(newnumber);
                                            if(alpha == false)
                                            {
                                                newnumber = PhoneNumberUtils.stripSeparators(newnumber);
                                            }
                                        }
                                        catch(Exception e)
                                        {}

                                        // The break counts each stored number at most once,
                                        // however many chips equal it.
                                        if(msgNumber.equals(newnumber))
                                        {
                                            matched++;
                                            break;
                                        }
                                    }
                                }
                                // messageFound keeps the text out of any later matching summary,
                                // so the first match in list order wins.
                                if(!messageFound && matched == objects.length)
                                {
                                    msg.messageList.add(txtmsg);
                                    messageFound = true;
                                    foundSummary = msg;
                                }
                            }
                        }

                        // When the text was appended to an existing summary, that summary moves
                        // to the end of the list, as an incoming text or a reply moves it.
                        if(messageFound == true)
                        {
                            sharedSettings.MessageSummaryList().remove(foundSummary);
                            sharedSettings.MessageSummaryList().add(foundSummary);
                        }

                        //send message
                        for(CallDetail cds : mMsgSummary.callDetailList)
                        {
                            long messageId = constructMessage(txtmsg.messageText, cds);
                            Long msgId = new Long(messageId);
                            txtmsg.messageIds.add(msgId);
                        }

                        // With no match, the new summary built from the chips is stored at the end
                        // of the list as a new conversation.
                        if(messageFound != true)
                        {
                            mMsgSummary.messageList.add(txtmsg);
                            sharedSettings.MessageSummaryList().add(mMsgSummary);
                        }

                        // Reached only after every send; an exception anywhere above is caught
                        // below and leaves the activity open.
                        finish();
                    }
                }

                catch(Exception e)
                {
                }
            }
        });
    }

    /**
     * Sends msgText to one recipient through the bound service with the active profile's ID, and
     * returns the ID from SendSimpleMessage. A null callDetail selects the senderId of the last
     * message in mMsgSummary, so that list must then be non-empty. Otherwise the recipient is
     * callDetail.number. Numbers without letters lose their separators first, so 555-0100 becomes
     * 5550100. mService must be connected, or the call throws.
     */
    public long constructMessage(String msgText, CallDetail callDetail)
    {
        SharedSettings sharedSettings = SharedSettings.Instance();
        Profile profile = sharedSettings.ActiveProfile();

        String numbernew = null;

        if(callDetail == null)
        {
            numbernew = mMsgSummary.messageList.get(mMsgSummary.messageList.size() - 1).senderId;

            try
            {
                boolean alpha = new MakeCall().containsAlpha(numbernew);
                if(alpha == false)
                    numbernew = PhoneNumberUtils.stripSeparators(numbernew);
            }
            catch(Exception e)
            {}
        }
        else
        {
            numbernew = callDetail.number;
            try
            {
                boolean alpha = new MakeCall().containsAlpha(numbernew);
                if(alpha == false)
                    numbernew = PhoneNumberUtils.stripSeparators(numbernew);
            }
            catch(Exception e)
            {}
        }

        return mService.SendSimpleMessage(numbernew, profile.ProfileId, msgText);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Up navigation goes to the parent activity declared for this one.
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true without adding items, so the options menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Binds through the application context. BIND_AUTO_CREATE starts the service if needed, and
     * BIND_ABOVE_CLIENT ranks the service above this activity in importance.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        Intent intent = new Intent(this, BackgroundEngine.class);
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
    }

    /**
     * Unbinds only when a connection arrived after onStart's bind, and ignores any error while
     * unbinding.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            if(mBound)
            {
                getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
        }
        catch(Exception e)
        {
        }
    }
}
