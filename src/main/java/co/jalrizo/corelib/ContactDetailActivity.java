/*
 * Shows one contact's numbers with their labels in a list and dials a tapped number through
 * MakeCall, using the BackgroundEngine service bound in onResume and unbound in onPause. The
 * contact name and id come from public static fields that this class reads but does not assign,
 * and the numbers and types arrive as parallel string lists in the launching intent. While the
 * engine lists calls, a tap opens a context menu offering a plain call or a transfer, recorded in
 * SharedSettings.transferring before dialing. The options menu picks the active SIP profile
 * through SelectSIPDialogFragment, whose callback updates the profiles and notifies registration
 * handlers, and also opens help or terminates registration and broadcasts an app stop.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NavUtils;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Receives the SIP profile choice from SelectSIPDialogFragment through onListItemSelected.
 */
public class ContactDetailActivity extends AppBaseActivity implements SelectSIPDialogFragment.OnListDialogItemSelect{

    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";

    private ListView modeList;

    LayoutInflater inflater;
    /**
     * Static so the caller can fill them before starting the activity; mLabel is overwritten here
     * with the label of the row that is dialed.
     */
    public static String mCalledParty;
    public static String mLabel;
    /**
     * Stays -1 unless assigned from outside, and is passed both to the photo loader and to
     * DialNumber.
     */
    public static int mContactId = -1;
    private static final String CONTACTS_LIST_TAG = "Contacts List";

    ArrayAdapter<String> mArrayAdapter;
    /**
     * Set only in onServiceConnected, so handlers that use it depend on the binding having
     * completed; exceptions in them are caught and printed.
     */
    private BackgroundEngine mService;

    private boolean sipselect = false;
    /**
     * Tracks whether unbindService is due; set from bindService's result and from the connection
     * callbacks.
     */
    boolean mBound = false;

    @Override
    public void onListItemSelected(int profileId, boolean cancelled, boolean allprofiles)
    {
        // A cancelled dialog changes nothing; otherwise every other profile is cleared and the
        // chosen one set active, e.g. with profiles 1, 2, 3 and choice 2, only 2 ends active and
        // becomes the default.
        if(!cancelled) {
            try {
                SharedSettings mSharedSettings = SharedSettings.Instance();

                for (Profile currentProfile : mSharedSettings.SipAccounts()) {
                    if(currentProfile.ProfileId != profileId)
                        currentProfile.active = false;
                }

                Profile newActiveProfile = mSharedSettings.GetProfile(profileId);
                newActiveProfile.active = true;
                mService.Control().SetDefaultProfile(newActiveProfile.ProfileId);

                // The handler list and each entry may be null, so both are checked before
                // notifying.
                if(mService.RegStateHandlers() != null)
                {
                    for (RegInterface handler : mService.RegStateHandlers()) {
                        if(handler != null)
                            handler.receivedAccountChanged(newActiveProfile.ProfileId);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar title, overflow icon and back arrow are all tinted with the configured theme
        // color.
        this.setContentView(R.layout.contactdetailview);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
            setSupportActionBar(toolbar);
            Config cfg = SharedSettings.Instance().GetConfig();
            int color = cfg.ThemeColor();
            toolbar.setTitleTextColor(color);

            toolbar.getOverflowIcon().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable d = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            d.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(d);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Intent i = getIntent();
            // "type" and "number" are parallel lists; note the argument order, numbers first and
            // types second.
            sipselect = i.getBooleanExtra("sipselector", false);
            ArrayList<String> type =  i.getStringArrayListExtra("type");
            ArrayList<String> typeNumbers = i.getStringArrayListExtra("number");
            InitContactsList(typeNumbers, type);
            TextView detailName = (TextView)findViewById(R.id.detail_name);
            detailName.setText(mCalledParty);
            detailName.setTextColor(cfg.ThemeColor());

            // Falls back to a placeholder image when no photo is found for mContactId.
            Bitmap photo = Favorites.loadContactPhoto(getContentResolver(), mContactId);
            ImageView ivPhoto = (ImageView)findViewById(R.id.contactdetailphoto);
            if(photo != null)
                ivPhoto.setImageBitmap(photo);
            else
                ivPhoto.setImageResource(R.drawable.favorite_add2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void InitContactsList(ArrayList<String> arr, ArrayList<String> types) {
        try {
            final Config cfg = SharedSettings.Instance().GetConfig();

            modeList = (ListView) findViewById(R.id.contactdetaillist);
            NumbersAdapter adapter = new NumbersAdapter(arr, types);
            modeList.setAdapter(adapter);

            modeList.setCacheColorHint(cfg.ThemeColor());
            modeList.setDivider(getResources().getDrawable(R.drawable.detail_divider));
            modeList.setDividerHeight(1);

            // Registering the list lets both long presses and the openContextMenu call below show
            // the menu built in onCreateContextMenu.
            registerForContextMenu(modeList);
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                    try {
                        // With calls already listed by the engine, the tap offers call or transfer
                        // through the context menu; otherwise the row's number is dialed at once,
                        // and an empty number does nothing.
                        if(mService.callLevelControl().CallDisplayList().size() > 0) {
                            openContextMenu(view);
                        }
                        else {
                            TextView txtNumber = (TextView)view.findViewById(R.id.phone_sip_number);
                            txtNumber.setTextColor(cfg.ThemeColor());
                            TextView txtType = (TextView)view.findViewById(R.id.phone_type);
                            txtType.setTextColor(cfg.ThemeColor());
                            String number = txtNumber.getText().toString();
                            mLabel = txtType.getText().toString();
                            MakeCall mc = new MakeCall();

                            if (txtNumber.getText().length() != 0) {
                                mc.DialNumber(mCalledParty, mLabel, mContactId, number, mService, ContactDetailActivity.this);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The numbers are the adapter's items and the types are index-aligned with them, so types must
     * hold at least as many entries as numbers or getView throws an IndexOutOfBoundsException.
     */
    class NumbersAdapter extends ArrayAdapter<String> {

        private ArrayList<String> mTypes;
        private ArrayList<String> mNumbers;

        NumbersAdapter(ArrayList<String> numbers, ArrayList<String> types) {
            super(ContactDetailActivity.this, R.layout.diallist_row, numbers);
            this.mNumbers = numbers;
            this.mTypes = types;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            // a fresh row is inflated for every position
            View row = null;

            LayoutInflater inflater=getLayoutInflater();
            final Config cfg = SharedSettings.Instance().GetConfig();

            row = inflater.inflate(R.layout.diallist_row, parent, false);
            TextView txtType = (TextView)row.findViewById(R.id.phone_type);
            txtType.setTextColor(cfg.ThemeColor());
            TextView txtNumber = (TextView)row.findViewById(R.id.phone_sip_number);
            txtNumber.setTextColor(cfg.ThemeColor());

            // Both lists are read at the same position so each row pairs a number with its label.
            String number = mNumbers.get(position);
            String type = mTypes.get(position);
            android.util.Log.v("", " type" + type + "number" + number);
            txtType.setText(type);
            txtNumber.setText(number);

            return row;
        }
    }


    /**
     * Items are added only while calls exist: id 0 dials the number and id 1 transfers to it, each
     * titled with a string resource, four spaces and the number.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
            if(mService.callLevelControl().CallDisplayList().size() > 0) {
                Config cfg = SharedSettings.Instance().GetConfig();
                TextView txtNumber = (TextView)v.findViewById(R.id.phone_sip_number);
                txtNumber.setTextColor(cfg.ThemeColor());
                String number = txtNumber.getText().toString();
                String callType = getResources().getString(R.string.calltype) + "    " + number;
                String transferType = getResources().getString(R.string.transfertype) + "    " + number;
                menu.add(0, 0, 0, callType);
                menu.add(0, 1, 0, transferType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu info is the list's AdapterContextMenuInfo, whose targetView is the row that opened
     * the menu and supplies the number and label.
     */
    public boolean onContextItemSelected(MenuItem item) {
        try {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            SharedSettings mSharedSettings = SharedSettings.Instance();
            MakeCall mc = new MakeCall();
            switch (item.getItemId()) {
                case 0:
                    // Case 0 clears the transferring flag and case 1 sets it, and that flag is the
                    // only difference between the two branches before dialing.
                    mSharedSettings.transferring = false;
                    finish();
                    TextView txtNumber = (TextView) info.targetView.findViewById(R.id.phone_sip_number);
                    TextView txtType = (TextView) info.targetView.findViewById(R.id.phone_type);
                    String number = txtNumber.getText().toString();
                    mLabel = txtType.getText().toString();
                    if (txtNumber.getText().length() != 0) {
                        mc.DialNumber(mCalledParty, mLabel, mContactId, number, mService, this);
                    }
                    return true;

                case 1:
                    mSharedSettings.transferring = true;
                    finish();
                    TextView txtNumber2 = (TextView) info.targetView.findViewById(R.id.phone_sip_number);
                    TextView txtType2 = (TextView) info.targetView.findViewById(R.id.phone_type);
                    String number2 = txtNumber2.getText().toString();
                    mLabel = txtType2.getText().toString();
                    if (txtNumber2.getText().length() != 0) {
                        mc.DialNumber(mCalledParty, mLabel, mContactId, number2, mService, this);
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Reached only after an exception, deferring to the default handling.
        return super.onContextItemSelected(item);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.optionsmenu, menu);
        return true;
    }

    /**
     * Tints the profile selector icon green when the active profile's display state is REGISTERED
     * and red otherwise; mutate keeps the tint from spreading to other users of the same drawable.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        try {
            Drawable icon;
            int color;
            Config cfg = SharedSettings.Instance().GetConfig();
            try {
                if(cfg.themecolor == "")
                    color = getResources().getColor(R.color.brandtext);
                else
                    color = android.graphics.Color.parseColor(cfg.themecolor);
            }
            catch (Exception e) {
                color = getResources().getColor(R.color.brandtext);
            }

            MenuItem mi = menu.findItem(R.id.select_menu);
            icon = mi.getIcon();

            SharedSettings settings = SharedSettings.Instance();
            Profile p = settings.ActiveProfile();
            // Here the display state is looked up by the active profile's ProfileId.
            AccountInfo ai = settings.DisplayState().get(p.ProfileId);
            if(ai.state == RegistrationDisplayState.REGISTERED) {
                icon.mutate().setColorFilter(getResources().getColor(R.color.darkgreen), PorterDuff.Mode.SRC_IN);
                mi.setIcon(icon);
            } else {
                icon.mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                mi.setIcon(icon);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        SharedSettings mSharedSettings = SharedSettings.Instance();
        Config cfg = mSharedSettings.GetConfig();
        // Handle item selection
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        // Returning false leaves this item to the rest of the normal menu handling.
        if (itemId == R.id.back_to_call) {
            return false;
        }

        if (itemId == R.id.select_menu) {
            FragmentManager fm = getSupportFragmentManager();
            SelectSIPDialogFragment editNameDialog = SelectSIPDialogFragment.newInstance(getString(R.string.choose_sip));
            editNameDialog.show(fm, getString(R.string.choose_sip));
            return true;
        }

        if (itemId == R.id.help_menu) {
            // Without sessioncloud the library's Help class opens; with it, a class named Help in
            // the running application's package is started by component name.
            if(cfg.sessioncloud == false) {
                Intent in =  new Intent(this, Help.class);
                startActivity(in);
            } else {
                Intent i = new Intent();
                i.setComponent(new ComponentName(this.getPackageName(), this.getPackageName() + ".Help"));
                startActivity(i);
            }

            return true;
        }

        // Every profile stops taking incoming calls and is told to terminate registration before
        // the app-wide stop broadcast is sent.
        if (itemId == R.id.exit_menu) {
            for (Profile currentProfile : mSharedSettings.SipAccounts()) {
                currentProfile.IncomingCalls = false;
                mService.Control().AppTerminateRegister(currentProfile.ProfileId);
            }
            sendBroadcast(new Intent(SessionTalkApp.StopAppIntentName()));
            return true;
        }

        return false;
    }

    /**
     * Rows are redrawn and the service bound through the application context, which is also the
     * context onPause unbinds with.
     */
    protected void onResume() {
        super.onResume();
        try {
            if(modeList != null)
                modeList.invalidateViews();
            Intent intent = new Intent(this, BackgroundEngine.class);
            mBound = getApplicationContext().bindService(intent, mConnection, BIND_AUTO_CREATE | BIND_ABOVE_CLIENT);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // Unbinding only when bound avoids unbinding a connection that was never made or
            // already dropped.
            if(mBound == true) {
                getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
        } catch (Exception e) {
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.v("", " Contact activity onServiceConnected");
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            // When calls exist, the options menu is rebuilt so onPrepareOptionsMenu runs again
            // with the service available.
            if(mService.callLevelControl().CallDisplayList().size() > 0) {
                invalidateOptionsMenu();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.v("", " Contact activity onServiceDisconnected");
            // Clearing mBound makes onPause skip unbinding; mService keeps its last value.
            mBound = false;
        }
    };
}
