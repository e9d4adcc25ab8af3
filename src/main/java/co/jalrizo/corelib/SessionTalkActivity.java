package co.jalrizo.corelib;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

/**
 * The main screen: hosts the Dialler, Favorites, ContactsActivity, History, Messages and
 * SettingsFragment tabs, handles the menu items the tabs leave to it, and holds the statics the
 * engine and provisioning code read.
 */
public class SessionTalkActivity extends AppBaseActivity implements SelectSIPDialogFragment.OnListDialogItemSelect {

    private static final String MAIN_TAG = "SessionTalkActivity";

    /** Parse class type of whitelabel builds, compared with R.string.sessioncloud_type. */
    public static String kWhitelabel = "Whitelabel";

    /** Keys of the density-specific logo files on the operator/whitelabel graphics object. */
    public static String LOGO_LDPI = "logo240x320";
    public static String LOGO_MDPI = "logo320x480";
    public static String LOGO_HDPI = "logo480x800";
    public static String LOGO_XHDPI = "logo720x1280";
    public static String LOGO_XXHDPI = "logo1080x1920";

    /**
     * False until the main screen has finished start-up; the setup screens reset it when they
     * install a blank Config, so the provisioned Config is saved on the next connect.
     */
    public static boolean initialised = false;

    /**
     * Pager positions; they must match the order in TabsAdapter.getItem and mTitles.
     */
    static final int TAB_DIALLER = 0;
    static final int TAB_SETTINGS = 5;
    private static final int CONTACTS_PERMISSION = 103;

    private ViewPager mPager;
    private BackgroundEngine mService;
    private boolean mBound = false;
    /** Number of an ACTION_CALL start, dialled once the engine is bound. */
    private String mPendingNumber = null;

    /** Host part of the push/Parse server, from a setting pointing at this machine. */
    public static String PushPortServer() {
        return SessionTalkApp.getContext().getString(R.string.push_server);
    }

    /** host:port of the push/Parse server; callers add the scheme. */
    public static String PushServer() {
        Context c = SessionTalkApp.getContext();
        return c.getString(R.string.push_server) + ":" + c.getString(R.string.push_port);
    }

    /** The app id the push server knows this app by. */
    public static String AppPackageName() {
        return SessionTalkApp.getContext().getPackageName();
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(MAIN_TAG, "onServiceConnected");
            // Local binding: the binder is the engine's own LocalBinder in this process.
            mService = ((BackgroundEngine.LocalBinder) service).getService();
            mBound = true;
            // After provisioning OperatorActivity only changes the Config in memory.
            if (!initialised) {
                mService.SaveConfig();
                // Set here so only the first connect after setup saves.
                initialised = true;
            }
            // A number from an ACTION_CALL start that came before binding is dialled now.
            DialPending();
            // back_to_call needs the engine, so the menu is rebuilt once bound.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    /** Registration changed: the menu shows the account state, so rebuild it. */
    private BroadcastReceiver mRegStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            supportInvalidateOptionsMenu();
        }
    };

    /** A call ended: back_to_call may have to go. */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            supportInvalidateOptionsMenu();
        }
    };

    /** Another default account was chosen in the account list. */
    private BroadcastReceiver mAccountChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs -1 when the broadcast carries no profile.
            Log.v(MAIN_TAG, "dial account changed to " + intent.getIntExtra("profile", -1));
            UpdateTitle(mPager.getCurrentItem());
            supportInvalidateOptionsMenu();
        }
    };

    /** The server's certificate is not trusted: show its details. */
    private BroadcastReceiver mTlsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Built on the activity, not the receiver's context, since a dialog needs a window.
            new AlertDialog.Builder(SessionTalkActivity.this)
                    .setTitle(R.string.main_tls_title)
                    .setMessage(intent.getStringExtra("tls"))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    };

    /** The six tabs, in the order of the tab strip. */
    private class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Order must match getItem and TAB_DIALLER/TAB_SETTINGS.
         */
        private final int[] mTitles = { R.string.main_tab_dialler, R.string.main_tab_favorites,
                R.string.main_tab_contacts, R.string.main_tab_history, R.string.main_tab_messages,
                R.string.main_tab_settings };

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0: return new Dialler();
                case 1: return new Favorites();
                case 2: return new ContactsActivity();
                case 3: return new History();
                case 4: return new Messages();
                // Position 5 and anything beyond give the settings tab.
                default: return new SettingsFragment();
            }
        }

        @Override
        public int getCount() {
            // Taken from the titles, so the count and the titles cannot differ in length.
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTitles[position]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_talk);

        // The header takes the operator logo that provisioning downloads.
        FrameLayout logoFrame = (FrameLayout) findViewById(R.id.main_logo_frame);
        ImageView logo = (ImageView) findViewById(R.id.main_logo);
        Config config = SharedSettings.Instance().GetConfig();
        // Only sessioncloud builds show the logo frame; others leave it as the layout has it.
        if (config.sessioncloud) {
            logoFrame.setVisibility(View.VISIBLE);
            logoFrame.setBackgroundColor(config.LogoBackgroundColor());
            // Provisioning may have put the operator logo into the splash's views already.
            Drawable previous = OperatorActivity.img != null ? OperatorActivity.img.getDrawable() : null;
            // A new drawable from the constant state, so the two views do not share one drawable's
            // bounds and state.
            if (previous != null && previous.getConstantState() != null)
                logo.setImageDrawable(previous.getConstantState().newDrawable());
            else
                logo.setImageResource(R.drawable.logo);
        }
        // Stored in every build, so code writing to these statics afterwards reaches this screen's
        // header.
        OperatorActivity.fl = logoFrame;
        OperatorActivity.img = logo;

        mPager = (ViewPager) findViewById(R.id.main_pager);
        mPager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                UpdateTitle(position);
            }
        });

        // The contacts tab and the favourites read the address book.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Write is asked for together with read, but only when read is missing.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS }, CONTACTS_PERMISSION);
        }
        // A recreated activity must not dial the same number again.
        if (savedInstanceState == null)
            HandleIntent(getIntent());
    }

    /** Started again by a notification, by SplashActivity (add call, transfer) or with ACTION_CALL. */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent so a later getIntent() returns this intent, not the first one.
        setIntent(intent);
        HandleIntent(intent);
    }

    /**
     * ACTION_CALL with "phone" dials once the engine is bound; during a call or a pending transfer
     * the dialler is brought up for the second number.
     */
    private void HandleIntent(Intent intent) {
        // An ACTION_CALL without "phone" falls through to the in-call check.
        if (Intent.ACTION_CALL.equals(intent.getAction()) && intent.getStringExtra("phone") != null) {
            mPendingNumber = intent.getStringExtra("phone");
            DialPending();
        } else if (SharedSettings.Instance().transferring || SessionTalkLifeCycleObserver.IsCallActive()) {
            mPager.setCurrentItem(TAB_DIALLER);
        }
    }

    private void DialPending() {
        if (mPendingNumber != null && mService != null) {
            // Cleared before dialling so a later bind or intent does not dial it again, even when
            // no account is active.
            String number = mPendingNumber;
            mPendingNumber = null;
            mPager.setCurrentItem(TAB_DIALLER);
            // As the dialler: MakeCall needs an active account.
            if (SharedSettings.Instance().ActiveProfile() == null) {
                Toast.makeText(this, getString(R.string.sipinactive), Toast.LENGTH_LONG).show();
                // The number is dropped, not kept for later.
                return;
            }
            new MakeCall().DialNumber(null, null, -1, number, mService, this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BackgroundEngine.class);
        // Bound through the application context, which onStop must also unbind with;
        // BIND_ABOVE_CLIENT ranks the engine above this screen when memory is short.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);

        // REG_STATUS comes through LocalBroadcastManager, the others as system broadcasts; each
        // must be unregistered the same way in onStop.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRegStatusReceiver,
                new IntentFilter(getPackageName() + "REG_STATUS"));
        registerReceiver(mEndCallReceiver, new IntentFilter(getPackageName() + "END_CALL"));
        registerReceiver(mAccountChangedReceiver, new IntentFilter(SipAccountsList.DIAL_ACCOUNT_CHANGED));
        registerReceiver(mTlsReceiver, new IntentFilter(SessionTalkApp.TlsIntentName()));
        // Refreshed on every return, as the default account may have changed meanwhile.
        UpdateTitle(mPager.getCurrentItem());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Mirror of onStart: unregistering a receiver that is not registered throws, so the two
        // lists must stay in step.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegStatusReceiver);
        unregisterReceiver(mEndCallReceiver);
        unregisterReceiver(mAccountChangedReceiver);
        unregisterReceiver(mTlsReceiver);
        // unbindService throws for a connection that is not bound, hence the flag.
        if (mBound) {
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        // Cleared so DialPending and the menu treat the engine as gone until the next connect.
        mService = null;
    }

    /** Title of the current tab: the dialler shows the account it dials with. */
    void UpdateTitle(int position) {
        ActionBar bar = getSupportActionBar();
        // Without an action bar there is no title to set.
        if (bar == null)
            return;
        Profile active = SharedSettings.Instance().ActiveProfile();
        // The dialler falls back to its tab title when no account is active.
        if (position == TAB_DIALLER && active != null)
            bar.setTitle(active.AccountName);
        else if (position == TAB_SETTINGS)
            bar.setTitle(R.string.settings);
        else
            bar.setTitle(mPager.getAdapter().getPageTitle(position));
    }

    /** The tabs that inflate no menu show this one; Dialler and ContactsActivity replace it. */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.session_talk_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem select = menu.findItem(R.id.select_menu);
        Profile active = SharedSettings.Instance().ActiveProfile();
        if (select != null && active != null)
            select.setTitle(active.AccountName);
        MenuItem back = menu.findItem(R.id.back_to_call);
        // Without the engine the item keeps its previous visibility.
        if (back != null && mService != null) {
            // Any entry in the engine's call display list counts as being in a call.
            boolean inCall = mService.callLevelControl().CallDisplayList().size() > 0;
            back.setVisible(inCall).setEnabled(inCall);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /** Runs before the fragments' handlers; anything not handled here goes on to them. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.select_menu) {
            SelectSIPDialogFragment.newInstance(getString(R.string.choose_sip))
                    .show(getSupportFragmentManager(), getString(R.string.choose_sip));
            return true;
        }
        if (itemId == R.id.help_menu) {
            startActivity(new Intent(this, Help.class));
            return true;
        }
        if (itemId == R.id.back_to_call) {
            Intent in = new Intent(this, CallScreen.class);
            // dial=false opens the running call rather than dialling.
            in.putExtra("dial", false);
            startActivity(in);
            return true;
        }
        if (itemId == R.id.exit_menu) {
            // Deregister every account, then close every screen and the engine.
            if (mService != null) {
                for (Profile p : SharedSettings.Instance().SipAccounts()) {
                    // Cleared first so a later registration check no longer counts the account as
                    // taking incoming calls.
                    p.IncomingCalls = false;
                    mService.Control().AppTerminateRegister(p.ProfileId);
                }
            }
            // Set before the stop broadcast goes out, so the pending exit is already recorded when
            // it arrives.
            SessionTalkLifeCycleObserver.SetPendingExit();
            sendBroadcast(new Intent(SessionTalkApp.StopAppIntentName()));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The account chooser: the picked account becomes the only active one and the default. */
    @Override
    public void onListItemSelected(int profileId, boolean cancelled, boolean allprofiles) {
        // Cancelling, or having no engine, leaves every account as it was.
        if (cancelled || mService == null)
            return;
        SharedSettings settings = SharedSettings.Instance();
        for (Profile p : settings.SipAccounts())
            p.active = (p.ProfileId == profileId);
        // The new active flags are stored before the default changes and the screens are told.
        mService.SaveProfiles();
        mService.Control().SetDefaultProfile(profileId);
        // The screens are told directly; no DIAL_ACCOUNT_CHANGED broadcast is sent from here.
        for (RegInterface handler : mService.RegStateHandlers())
            handler.receivedAccountChanged(profileId);
        UpdateTitle(mPager.getCurrentItem());
        supportInvalidateOptionsMenu();
    }
}
