/*
 * Shows the device's contacts that have a non-empty name and a phone number, sorted by localized
 * name, in a list fragment that loads them through a CursorLoader and filters them from an
 * action-bar search view. The adapter puts one alphabetical header row before each letter's
 * contacts, using section maps that it rebuilds each time the cursor is swapped. Tapping a contact
 * collects its phone numbers and SIP addresses into static fields and intent extras, then opens
 * ContactDetailActivity. A static flag ignores further taps for three seconds. A context menu
 * edits or deletes contacts through the system contacts provider. Between resume and pause the
 * fragment binds a background service, and between start and stop it listens for an end-call
 * broadcast that refreshes the options menu.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AlphabetIndexer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class ContactsActivity extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
    public final static String ACTION_STOP_APP = "co.jalrizo.corelib.ACTION_STOP_APP";
    private static final String CONTACTS_TAG = "Contacts";
    ListView modeList;
    Dialog alert;
    private SearchView mSearchView;
    /**
     * Static, so every instance shares it: a tap sets it to true and a Runnable posted on mHandler
     * sets it back to false 3000 ms later; taps that arrive while it is true do nothing.
     */
    public static boolean callprogress = false;
    /**
     * The order of these columns must match the SUMMARY_* indices below, because bindView and the
     * click handler read columns by position.
     */
    static final String[] CONTACTS_SUMMARY_PROJECTION = new String[] {
            Contacts._ID,
            Contacts.DISPLAY_NAME,
            Contacts.STARRED,
            Contacts.TIMES_CONTACTED,
            Contacts.CONTACT_PRESENCE,
            Contacts.PHOTO_ID,
            Contacts.LOOKUP_KEY,
            Contacts.HAS_PHONE_NUMBER,
    };
    /**
     * Positions within CONTACTS_SUMMARY_PROJECTION; if the projection is reordered, change these
     * too.
     */
    static final int SUMMARY_ID_COLUMN_INDEX = 0;
    static final int SUMMARY_NAME_COLUMN_INDEX = 1;
    static final int SUMMARY_STARRED_COLUMN_INDEX = 2;
    static final int SUMMARY_TIMES_CONTACTED_COLUMN_INDEX = 3;
    static final int SUMMARY_PRESENCE_STATUS_COLUMN_INDEX = 4;
    static final int SUMMARY_PHOTO_ID_COLUMN_INDEX = 5;
    static final int SUMMARY_LOOKUP_KEY = 6;
    static final int SUMMARY_HAS_PHONE_COLUMN_INDEX=7;

    /**
     * Set in onServiceConnected; until then the end-call receiver's use of it fails, and that
     * failure is ignored.
     */
    private BackgroundEngine mService;
    /**
     * Only true between onServiceConnected and onPause or onServiceDisconnected; onPause unbinds
     * only when it is set.
     */
    boolean mBound = false;
    private final Handler mHandler = new Handler();
    /**
     * A null value means no filter; onCreateLoader reads it to choose the filter URI, the search
     * listener sets it, and it is cleared on collapse and after an add or edit.
     */
    String mCurFilter;
    /**
     * Calling invalidateOptionsMenu makes onCreateOptionsMenu, and so SetupSearchView, run again;
     * this flag lets that happen only once.
     */
    boolean searchInit_ = false;
    /**
     * Rebuilt by the adapter's init for every non-null cursor, and used by the adapter's section
     * lookups.
     */
    AlphabetIndexer alphaIndexer;
    /**
     * NEW_CONTACT and EDIT_CONTACT tag startActivityForResult calls, and onActivityResult reloads
     * only for these two codes.
     */
    static final int NEW_CONTACT = 3004;
    static final int EDIT_CONTACT = 3005;
    static final int DELETE_CONTACT = 3006;
    private ContactListItemAdapter adapter = null;
    /**
     * ID of the single loader, checked by every loader callback.
     */
    private int CONTACTS_MAIN_LOADER=1;
    /**
     * Parallel lists filled on each tap: entry i of mTmpType is the label for number or address i
     * of mTmpDial.
     */
    public static ArrayList<String> mTmpDial;
    public static ArrayList<String> mTmpType;
    public static boolean mRetrieve = false;
    /**
     * The instance is retained across configuration changes, so the adapter, filter and flags
     * survive rotation; setHasOptionsMenu makes the framework call onCreateOptionsMenu.
     */
    public ContactsActivity()
    {
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // First, pick the base URI to use depending on whether we are
        // currently filtering.
        Uri baseUri;
        // With a filter such as "ann", the URI becomes CONTENT_FILTER_URI with "ann" appended, and
        // the provider matches names against it; without a filter, every contact is queried.
        if (mCurFilter != null) {
            baseUri = Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI,
                    Uri.encode(mCurFilter));
        } else {
            baseUri = Contacts.CONTENT_URI;
        }

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + Contacts.DISPLAY_NAME + " != '' ))";

        // The selection keeps only rows whose name is not null and not empty and whose
        // HAS_PHONE_NUMBER is 1; any other loader ID gets null.
        if(id == CONTACTS_MAIN_LOADER)
            return new CursorLoader(getActivity(), baseUri,
                    CONTACTS_SUMMARY_PROJECTION, select, null,
                    Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        return null;
    }

    /**
     * Cursors are swapped through the adapter override, which rebuilds the header maps first; fast
     * scroll is enabled only once data exists, and setListShown(true) replaces the progress view
     * that onActivityCreated showed. Exceptions are ignored.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        try {
            if(loader.getId() == CONTACTS_MAIN_LOADER)
            {
                if(adapter != null)
                {
                    adapter.swapCursor(data);
                    modeList.setFastScrollEnabled(true);
                    modeList.setScrollingCacheEnabled(true);
                }
                setListShown(true);
            }
        }
        catch(Exception ex)
        {

        }

    }

    /**
     * Swapping in null runs init(null), which clears the section maps, so the adapter no longer
     * refers to the closing cursor.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        if(adapter != null)
            adapter.swapCursor(null);
    }



    /**
     * Sets up the list and adapter, hides the list, and starts the loader; mCurFilter is cleared
     * first so that the first load is unfiltered.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try
        {
            mCurFilter = null;
            modeList = getListView();
            modeList.setBackgroundColor(Color.WHITE);
            modeList.setCacheColorHint(Color.WHITE);
            Drawable d = getResources().getDrawable(R.drawable.list_divider);
            modeList.setDivider(d);
            modeList.setDividerHeight(1);
            // The adapter starts with no cursor; rows appear when onLoadFinished swaps one in.
            adapter = new ContactListItemAdapter(getActivity(), R.layout.quick_contacts, null, 0);
            modeList.setAdapter(adapter);
            registerForContextMenu(modeList);
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Without an active SIP profile, the tap shows a toast and returns before the
                    // debounce flag is set, so the next tap is checked again.
                    if(SharedSettings.Instance().ActiveProfile() == null)
                    {
                        Toast toast1 = Toast.makeText(getActivity(), "SIP Account required to make calls. Please ensure you have at least one active SIP account", Toast.LENGTH_LONG);
                        toast1.setGravity(Gravity.CENTER, 0, 0);
                        toast1.show();
                        return;
                    }


                    // Example: taps at 0 ms and 1000 ms open the detail screen once; a tap at 3100
                    // ms, after the posted reset has run, goes through.
                    if(!callprogress)
                    {
                        callprogress = true;
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Log.v(CONTACTS_TAG,"call progress = false");
                                callprogress = false;
                            }
                        }, 3000);
                    }
                    else
                    {
                        return;
                    }

                    try {
                        ArrayList<String> tempDial = new ArrayList<String>();
                        ArrayList<String> tempType = new ArrayList<String>();

                        ContactListItemCache cache = (ContactListItemCache)v.getTag();
                        TextView textView = cache.nameView;
                        // Header rows are disabled, so clicks come only from contact rows;
                        // getItemAtPosition goes through the adapter's getItem, which maps the
                        // list position past the headers to a cursor row. Columns 0 and 1 are _ID
                        // and DISPLAY_NAME.
                        Cursor cur = (Cursor)parent.getItemAtPosition(position);
                        String contactId = cur.getString(0);
                        String contactName = cur.getString(1);
                        String hasPhoneNumber = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        // Each listed row has HAS_PHONE_NUMBER equal to 1 because of the loader's
                        // selection, so this branch normally runs.
                        if (Integer.parseInt(hasPhoneNumber) > 0)
                        {

                            // Query and loop for every phone number of the contact
                            Cursor phones = getActivity().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { contactId }, null);

                            // The Phone table has one row per number, and each number is added
                            // with a readable type label from PhoneType.
                            while (phones.moveToNext())
                            {
                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                tempDial.add(phoneNumber);
                                tempType.add(PhoneType.PhoneTypeAsString(phoneType,getActivity()));
                            }
                            phones.close();




                        }


                        // Query SIP addresses
                        String sipQuery = ContactsContract.Data.CONTACT_ID + " = ? AND " +
                                ContactsContract.Data.MIMETYPE + " = ?";
                        // The Data table is queried for this contact's rows with the SIP address
                        // MIME type; each address is added with the literal label "sipuri:"
                        // instead of a phone type.
                        String[] sipName = new String[] {
                                contactId,
                                ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE
                        };

                        Cursor cursor = getActivity().getContentResolver().query(
                                ContactsContract.Data.CONTENT_URI,
                                null,
                                sipQuery,
                                sipName,
                                null);
                        while (cursor.moveToNext()) {
                            String sipAddress = cursor.getString(
                                    cursor.getColumnIndex(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS));
                            tempDial.add(sipAddress);
                            tempType.add("sipuri:");
                        }

                        cursor.close();

                        // The same lists are both published in static fields and passed as
                        // "number" and "type" extras.
                        mTmpDial = tempDial;
                        mTmpType = tempType;

                        InputMethodManager imm =
                                (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard opened by the search field before leaving, if a
                        // search view exists.
                        if(mSearchView != null)
                            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                        Intent indent = new Intent(getActivity(), ContactDetailActivity.class);
                        // ContactDetailActivity's static fields are set before it starts; the
                        // contact ID string is parsed to an int.
                        ContactDetailActivity.mContactId = Integer.parseInt(contactId);
                        ContactDetailActivity.mCalledParty = contactName;
                        indent.putExtra("number", tempDial);
                        indent.putExtra("type", tempType);
                        indent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(indent);
                        modeList.invalidateViews();

                    } catch (Exception e) {
                        // On any failure here the detail screen is not opened, and callprogress
                        // stays true until the posted reset runs.
                        Log.v(CONTACTS_TAG,"Unknown exception");
                    }


                }
            });
            // Shows the progress view until onLoadFinished calls setListShown(true).
            setListShown(false);

            // restartLoader, not initLoader, so the loader is recreated with the current (null)
            // filter.
            getActivity().getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, this);

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        mSearchView = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // The action is the package name followed by "END_CALL"; the receiver is registered in
        // onStart and must be unregistered in onStop to keep the pair balanced.
        IntentFilter filter = new IntentFilter();
        filter.addAction(getContext().getPackageName() + "END_CALL");
        getActivity().registerReceiver(mEndCallReceiver, filter);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        getActivity().unregisterReceiver(mEndCallReceiver);
    }

    /**
     * When the service reports no calls left in its display list, the options menu is rebuilt; any
     * exception, such as when no service is bound yet, is ignored.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            try
            {
                if(mService.callLevelControl().CallDisplayList().size() == 0)
                {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
            }
            catch(Exception ex)	{}
        }
    };

    /**
     * Requires mSearchView to exist, so it is called from onCreateOptionsMenu after the view is
     * created; it attaches the query and expand listeners, keeps the item in the action bar as a
     * collapsible view, and tints the text, hint and search icon with the configured theme color.
     */
    public void SetupSearchView(MenuItem item) {
        // Hook up the query listener and tint the search view with the theme color
        try {
            mSearchView.setOnQueryTextListener(mListener);
            Config config = SharedSettings.Instance().GetConfig();
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

            EditText txt = (EditText)mSearchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);

            txt.setTextColor(config.ThemeColor());
            txt.setHintTextColor(config.ThemeColor());

            ImageView iconView = (ImageView) mSearchView.findViewById(android.support.v7.appcompat.R.id.search_button);
            iconView.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_ATOP);
            MenuItemCompat.setOnActionExpandListener(item, mExpandListener);
            if (!searchInit_) {
                getActivity().invalidateOptionsMenu();
                searchInit_ = true;
            }
        } catch (Exception ex) {
        }
    }
    /**
     * The menu is cleared before inflating so that items are not duplicated when the menu is
     * rebuilt; a new SearchView built with the action bar's themed context replaces the previous
     * one on each call.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        try {
            menu.clear();
            final Context context = ((AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext();
            inflater.inflate(R.menu.contactsmenu, menu);
            MenuItem item = menu.findItem(R.id.search_menu);
            final Config config = SharedSettings.Instance().GetConfig();
            Drawable searchIcon = getResources().getDrawable(R.drawable.menu_search);
            searchIcon.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
            mSearchView = new SearchView(((AppCompatActivity)getActivity()).getSupportActionBar().getThemedContext());
            MenuItemCompat.setActionView(item, mSearchView);
            SetupSearchView(item);
        } catch (Exception ex) {
        }
    }

    /**
     * Both callbacks return true so that the item expands and collapses; collapsing drops the
     * filter and reloads the full list.
     */
    private MenuItemCompat.OnActionExpandListener mExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            mCurFilter = null;
            getActivity().getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, ContactsActivity.this);
            return true;
        }
    };

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        try {
            final Config config = SharedSettings.Instance().GetConfig();
            // Icons are tinted only when config.sessioncloud is set: the color comes from
            // config.themecolor through Color.parseColor, and if parsing fails the brandtext color
            // is used.
            if(config.sessioncloud)
            {
                int themeColor = 0;
                try
                {
                    if(config.themecolor == "")
                        themeColor = getResources().getColor(R.color.brandtext);
                    else
                        themeColor = Color.parseColor(config.themecolor);
                }
                catch(Exception ex)
                {
                    themeColor = getResources().getColor(R.color.brandtext);
                }

                MenuItem mi = menu.findItem(R.id.search_menu);
                Drawable searchIcon = mi.getIcon();
                // mutate() gives the icon its own drawable state, so the tint does not change
                // other drawables that share the same resource.
                searchIcon.mutate().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                mi.setIcon(searchIcon);

                mi = menu.findItem(R.id.add_contact_menu);
                Drawable addIcon = mi.getIcon();
                addIcon.mutate().setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                mi.setIcon(addIcon);
            }


        } catch (Exception ex) {
        }

    }

    /**
     * Listens for text changes in the search view and restarts the contacts
     * loader with the new filter.
     */
    private SearchView.OnQueryTextListener mListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning true consumes the submit; filtering already happens on each text change.
            return true;
        }
        @Override
        public boolean onQueryTextChange(String arg0) {
            // Empty text counts as no filter. Example: with filter "an", typing "an" again changes
            // nothing; clearing the text when the filter is already null changes nothing; typing
            // "ann" stores it and restarts the loader.
            String newFilter = !TextUtils.isEmpty(arg0) ? arg0 : null;
            // Don't do anything if the filter hasn't actually changed.
            if (mCurFilter == null && newFilter == null) {
                return true;
            }
            if (mCurFilter != null && mCurFilter.equals(newFilter)) {
                return true;
            }
            mCurFilter = newFilter;
            getActivity().getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, ContactsActivity.this);
            return true;
        }
    };



    /**
     * Only the add-contact item is handled here; every other item returns false, leaving it to
     * other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        try {
            int itemId = item.getItemId();
            if (itemId == R.id.add_contact_menu) {
                startActivityForResult(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI),NEW_CONTACT);
                return true;
            }
            if (itemId == R.id.back_to_call)
                return false;
            if (itemId == R.id.help_menu)
                return false;
            if (itemId == R.id.exit_menu)
                return false;
            return false;
        } catch (Exception ex) {
        }
        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Item IDs 0 (edit) and 1 (delete) are the cases switched on in onContextItemSelected.
        menu.add(0, 0, 0, getResources().getString(R.string.editcontact));
        menu.add(0, 1, 0, getResources().getString(R.string.deletecontact));
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v(CONTACTS_TAG, " Contacts onAttach");
    }
    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(CONTACTS_TAG, " Contacts onDetach");
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            // info.position is a list position, so the row is read through the ListView, whose
            // adapter maps it past the headers to the cursor.
            final AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId()) {
                case 0: {
                    // Opens the system editor on this contact's URI; onActivityResult reloads the
                    // list when it returns with EDIT_CONTACT.
                    Intent intent = new Intent( Intent.ACTION_EDIT, Contacts.CONTENT_URI);
                    ListView list = (ListView)info.targetView.getParent();
                    Cursor cur = (Cursor)list.getItemAtPosition(info.position);

                    String contactId = cur.getString(0);
                    Uri uri = Uri.withAppendedPath(
                            Contacts.CONTENT_URI,contactId);
                    intent.setData(uri);
                    startActivityForResult(intent, EDIT_CONTACT);
                    return true;
                }
                case 1: {

                    // The row is read again when OK is pressed, using the final info captured for
                    // this menu; the contact is then deleted through its Contacts URI, and the
                    // CursorLoader's content observer brings in a fresh cursor.
                    DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case AlertDialog.BUTTON_POSITIVE:

                                    ListView list = (ListView)info.targetView.getParent();
                                    Cursor cur = (Cursor)list.getItemAtPosition(info.position);
                                    String contactId = cur.getString(0);
                                    Uri uri = Uri.withAppendedPath(
                                            Contacts.CONTENT_URI,contactId);

                                    getActivity().getContentResolver().delete(uri, null, null);
                                    modeList.invalidateViews();
                                    break;

                                case AlertDialog.BUTTON_NEGATIVE:
                                    dialog.dismiss();
                                    break;

                            }
                        }
                    };

                    new AlertDialog.Builder(getActivity())
                            .setIcon(R.drawable.alert_dialog_icon)
                            .setTitle("Delete Contact?")
                            .setPositiveButton(R.string.alert_dialog_ok,l)
                            .setNegativeButton("Cancel", l)
                            .show();
                    return true;
                }
                default:
                    return super.onContextItemSelected(item);
            }
        } catch (Exception ex) {
            return false;
        }
    }
    /**
     * Runs synchronously on the caller's thread and matches names containing the constraint
     * anywhere; for example, "an" becomes the argument "%an%", which matches "Dana".
     */
    public Cursor runQuery(CharSequence constraint) {

        String select = "((" + Contacts.DISPLAY_NAME + " NOTNULL) AND ("
                + Contacts.HAS_PHONE_NUMBER + "=1) AND ("
                + Contacts.DISPLAY_NAME + " LIKE ?" + "))";
        return getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, CONTACTS_SUMMARY_PROJECTION, select, new String[]{"%" + constraint + "%",}, "display_name COLLATE LOCALIZED ASC");
    }

    /**
     * Opens the system editor to add a new contact.
     */
    public void onContactClick(View v) {
        startActivityForResult(new Intent(Intent.ACTION_INSERT, Contacts.CONTENT_URI),NEW_CONTACT);
    }
    /**
     * Only a RESULT_OK answer to a new or edit request clears the filter and reloads; cancelled
     * results leave the list as it is.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == NEW_CONTACT || requestCode == EDIT_CONTACT) {
            try {
                Activity activity = getActivity();
                if (resultCode == Activity.RESULT_OK) {
                    mCurFilter = null;
                    ((AppCompatActivity)getActivity()).getSupportLoaderManager().restartLoader(CONTACTS_MAIN_LOADER, null, ContactsActivity.this);
                    modeList.invalidateViews();
                }
            } catch (Exception ex) {
            }

        }
    }

    /**
     * View holder kept as each row view's tag; the reused CharArrayBuffer lets names be copied
     * without creating a String for every bind.
     */
    static final class ContactListItemCache {
        public RoundedImageView contactImage;
        public TextView nameView;
        public CharArrayBuffer nameBuffer = new CharArrayBuffer(128);
    }

    /**
     * List positions are cursor rows plus one header for each letter section that has contacts.
     * Example: cursor rows Adam, Alice, Bob give list rows 0 header A, 1 Adam, 2 Alice, 3 header
     * B, 4 Bob, a count of 5.
     */
    private final class ContactListItemAdapter extends ResourceCursorAdapter implements SectionIndexer {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_HEADER = 1;
        private static final int TYPE_COUNT = 2;
        /**
         * sectionToOffset maps a section to the number of used sections before it, which is the
         * number of headers before it; sectionToPosition maps a section to the list position of
         * its header; usedSectionNumbers holds the used sections in ascending order.
         */
        private Map<Integer, Integer> sectionToOffset;
        private Map<Integer,Integer> sectionToPosition;
        private int[] usedSectionNumbers;

        public ContactListItemAdapter(Context context, int layout, Cursor c, int flags) {
            super(context, layout, c, flags);
        }


        /**
         * The maps are rebuilt before the base swap, because the swap notifies the list, which
         * then queries counts and positions straight away.
         */
        public Cursor swapCursor(Cursor cur)
        {
            init(cur);

            return super.swapCursor(cur);
        }

        public void init(Cursor c)
        {
            try
            {
                if(sectionToPosition != null)
                    sectionToPosition.clear();
                if(sectionToOffset != null)
                    sectionToOffset.clear();
                if (c != null)
                {
                    // The indexer sorts names into the sections A to Z, and its getSections()
                    // supplies the header labels.
                    alphaIndexer = new AlphabetIndexer(c, c.getColumnIndex(Contacts.DISPLAY_NAME), "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
                    sectionToPosition = new TreeMap<Integer, Integer>();
                    sectionToOffset = new HashMap<Integer, Integer>();

                    // Walking from the last row to the first means each section keeps its smallest
                    // row, its first contact: for Adam 0, Alice 1, Bob 2 this gives A to 0 and B
                    // to 2.
                    for (int i = c.getCount() - 1; i >= 0; i--) {
                        sectionToPosition.put(alphaIndexer.getSectionForPosition(i), i);
                    }

                    int offset = 0;
                    // The TreeMap iterates in ascending section order, so offset counts the
                    // earlier sections: A gets 0 and B gets 1, and usedSectionNumbers becomes [A,
                    // B].
                    usedSectionNumbers = new int[sectionToPosition.keySet().size()];
                    for (Integer integer : sectionToPosition.keySet()) {
                        sectionToOffset.put(integer, offset);
                        usedSectionNumbers[offset] = integer;
                        offset++;
                    }

                    // Header rows are interleaved with contacts, so shift each section
                    // start by the number of headers that precede it.
                    for (Integer integer : sectionToPosition.keySet()) {
                        // Adding each offset turns first-contact rows into header positions: A
                        // becomes 0 + 0 = 0 and B becomes 2 + 1 = 3.
                        sectionToPosition.put(integer, sectionToPosition.get(integer) + sectionToOffset.get(integer));
                    }

                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

        /**
         * The base class has already moved the cursor to the row. The font is loaded from assets
         * on every bind, the name is copied through the holder's buffer, and the photo is loaded
         * by contact ID, with the avatar resource used when there is none.
         */
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            try
            {
                final ContactListItemCache cache = (ContactListItemCache) view.getTag();

                // Roboto font for the contact name
                Typeface typeface = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Roboto-Medium.ttf" );
                cache.nameView.setTypeface(typeface);
                // Set the name
                cursor.copyStringToBuffer(SUMMARY_NAME_COLUMN_INDEX, cache.nameBuffer);
                int size = cache.nameBuffer.sizeCopied;
                cache.nameView.setText(cache.nameBuffer.data, 0, size);

                long id = cursor.getLong(SUMMARY_ID_COLUMN_INDEX);
                String key = cursor.getString(SUMMARY_LOOKUP_KEY);
                if(cache.contactImage != null)
                {
                    Bitmap photo = Favorites.loadContactPhoto(
                            getActivity().getContentResolver(),id);

                    if(photo != null)
                    {
                        Rect currentSize = cache.contactImage.getDrawable().getBounds();
                        cache.contactImage.setImageBitmap(photo);
                        cache.contactImage.setScaleType(ScaleType.FIT_XY);
                    }
                    else
                    {
                        Rect currentSize = cache.contactImage.getDrawable().getBounds();
                        cache.contactImage.setImageResource(R.drawable.avatar);
                        cache.contactImage.setScaleType(ScaleType.FIT_XY);

                    }
                }

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            try
            {
                // Inflates the layout given to the constructor and caches its name and photo views
                // in the tag that bindView and the click handler read; it returns null if that
                // fails.
                View view = super.newView(context, cursor, parent);

                final ContactListItemCache cache = new ContactListItemCache();
                cache.nameView = (TextView) view.findViewById(R.id.name);
                cache.contactImage = (RoundedImageView)view.findViewById(R.id.contact_photo);

                view.setTag(cache);
                return view;
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
                return null;
            }
        }

        /**
         * Returns a section's header position: the first cursor row of the section plus the
         * headers before it, so for B in the example, 2 + 1 = 3. An empty section uses the next
         * used section, and if none follows, getCount() is returned (5 in the example).
         */
        @Override
        public int getPositionForSection(int sectionIndex) {
            if (!sectionToOffset.containsKey(sectionIndex)) {
                // Fall forward to the next section that has contacts
                int i = 0;
                int maxLength = usedSectionNumbers.length;
                while (i < maxLength) {
                    if (sectionIndex <= usedSectionNumbers[i]) {
                        break;
                    }
                    i++;
                }
                if(i == maxLength)
                    return getCount();


                return alphaIndexer.getPositionForSection(usedSectionNumbers[i]) + sectionToOffset.get(usedSectionNumbers[i]);
            }

            return alphaIndexer.getPositionForSection(sectionIndex) + sectionToOffset.get(sectionIndex);
        }
        /**
         * Finds the first used section whose header lies after the position and returns the
         * section before it. Example: position 2 stops at B (header 3) and returns A; position 4
         * passes both and returns B. The result is an alphabet section index, not an index into
         * usedSectionNumbers.
         */
        @Override
        public int getSectionForPosition(int position) {
            int i = 0;
            int maxLength = usedSectionNumbers.length;
            while (i < maxLength) {
                if (position < sectionToPosition.get(usedSectionNumbers[i])) {
                    break;
                }
                i++;
            }
            return usedSectionNumbers[i - 1];
        }
        @Override
        public Object[] getSections() {
            return alphaIndexer.getSections();
        }

        /**
         * A row is a header exactly when it is its own section's header position; any exception
         * makes it a normal row.
         */
        @Override
        public int getItemViewType(int position) {

            try
            {
                int section = getSectionForPosition(position);
                return position == getPositionForSection(section) ? TYPE_HEADER : TYPE_NORMAL;
            }
            catch(Exception ex)
            {
                return TYPE_NORMAL;
            }
        }

        /**
         * Headers get their own layout; since getViewTypeCount is 2, the ListView passes in only a
         * recycled header view for header rows. Normal rows map to cursor row position minus
         * offset minus 1: position 4 gives 4 - 1 - 1 = 2 (Bob) and position 1 gives 0 (Adam).
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try
            {
                int viewType = getItemViewType(position);
                if (viewType == TYPE_HEADER) {
                    if (convertView == null) {
                        convertView = getActivity().getLayoutInflater().inflate(R.layout.header,
                                parent, false);
                    }
                    ((TextView) convertView.findViewById(R.id.header)).setText((String) getSections()[getSectionForPosition(position)]);

                    return convertView;
                } else {
                    return super.getView(position - sectionToOffset.get(getSectionForPosition(position)) -1, convertView, parent);
                }
            }
            catch(Exception ex)
            {
                return null;
            }


        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        /**
         * Header rows are disabled, so only contact rows react to taps.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != TYPE_HEADER;
        }

        @Override
        public int getCount() {
            // An empty cursor gives 0, so no header appears without contacts; otherwise there is
            // one extra row per used section.
            return super.getCount() == 0 ? 0 : super.getCount() + usedSectionNumbers.length;
        }


        @Override
        public Object getItem(int position) {
            // Headers return null; contact rows use the same position mapping as getView and
            // return the base item, the cursor moved to that row.
            return getItemViewType(position) == TYPE_NORMAL ? super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1) : null;
        }
        @Override
        public int getViewTypeCount() {
            return TYPE_COUNT;
        }
    }

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Gets the service instance through its LocalBinder, marks the service as bound, and
        // refreshes the options menu so it can reflect calls in progress.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to BackgroundEngine, cast the IBinder and get the service instance
            try
            {
                Log.v(CONTACTS_TAG, " Contact activity onServiceConnected");
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                mService = binder.getService();
                mBound = true;

                if(mService.callLevelControl().CallDisplayList().size() > 0)
                {
                    ActivityCompat.invalidateOptionsMenu(getActivity());
                }
                getActivity().invalidateOptionsMenu();

            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.v(CONTACTS_TAG, " Contact activity onServiceDisconnected");
            // Cleared here so that onPause does not unbind a connection the system has already
            // dropped.
            mBound = false;
        }
    };

    /**
     * Overridden activity life cycle
     */
    @Override
    public void onResume() {

        super.onResume();
        try
        {
            Log.v(CONTACTS_TAG, " Contacts onResume");
            // Binds with the application context so the binding is not tied to the hosting
            // activity; BIND_AUTO_CREATE starts the service if needed, and onPause undoes the
            // binding once it is connected.
            Intent intent = new Intent(getActivity(), BackgroundEngine.class);
            getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT | Context.BIND_AUTO_CREATE);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v(CONTACTS_TAG, " Contacts onPause");
        try
        {
            // The unbind uses the same application context and connection object that onResume
            // used to bind.
            if(mBound)
            {
                getActivity().getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
        }
        catch(Exception ex)
        {
            Log.v(CONTACTS_TAG, "Exception thrown unbinding service");
        }
    }

}
