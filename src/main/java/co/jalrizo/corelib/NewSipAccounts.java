/*
 * Lists SIP account templates: a first row that opens an empty account form, then providers
 * fetched in the background from the Parse class Providers. mlist feeds the list adapter and
 * mPreconfiguredProfiles holds a Profile for each selectable row. Both start with one placeholder
 * and grow together when the query returns, so a tapped row's position selects its profile.
 * Choosing a row hands the profile to the next activity through a static field and closes this
 * screen. The app's stop broadcast also closes it, and it stays bound to BackgroundEngine while
 * started.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class NewSipAccounts extends AppCompatActivity
{
    private static final String NEWSIP_TAG = "NewSipAccounts";

    /**
     * Raw provider objects from the last successful query.
     */
    private List<ParseObject> mProfiles;
    /**
     * Index 0 is a blank profile for the empty account; the rest are built from providers in query
     * order.
     */
    private ArrayList<Profile>mPreconfiguredProfiles;
    private ListView modeList;
    private BackgroundEngine mService;

    boolean mBound = false;

    /**
     * Adapter data: a placeholder first row, then either a second placeholder while loading or one
     * entry per provider.
     */
    ArrayList<ParseObject> mlist = null;

    private void EndActivity()
    {
        finish();
    }

    /**
     * Closes this screen when the app's stop broadcast arrives; it is registered at the end of
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                EndActivity();
            }catch(Exception e){}
        }
    };

    private ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            android.util.Log.v(NEWSIP_TAG," NewSipAccounts onServiceConnected");
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            android.util.Log.v(NEWSIP_TAG," NewSipAccounts onServiceDisconnected");
            mBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try
        {
            setContentView(R.layout.newsipaccountslist);

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setTitle(R.string.newsipaccounts);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            modeList = (ListView) findViewById(R.id.preconfiguredlist);
            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    // Row 0 opens SIPAccount in new-account mode with the blank profile, which is
                    // passed through static fields set before the start.
                    if(position == 0)
                    {
                        //add empty account
                        Intent intent = new Intent(NewSipAccounts.this, SIPAccount.class);
                        SIPAccount.tmpProfile = mPreconfiguredProfiles.get(0);
                        SIPAccount.mNewaccount = true;
                        startActivityForResult(intent, 2);
                        finish();
                    }
                    else if(position < mPreconfiguredProfiles.size())
                    {
                        Intent intent = new Intent(NewSipAccounts.this, PreconfiguredActivity.class);
                        // A row's position equals its index in mPreconfiguredProfiles, because
                        // both lists start with one placeholder and then gain one entry per
                        // provider; the "loading" row, shown until the providers arrive (or
                        // for good when the query fails), has no profile and does nothing.
                        PreconfiguredActivity.tmpProfile = mPreconfiguredProfiles.get(position);
                        startActivityForResult(intent, 2);
                        finish();
                    }

                    modeList.invalidateViews();
                }
            });

            mlist = new ArrayList<>();

            // completeCodecs runs on the blank profile just as it does on each provider profile
            // below.
            Profile profile = new Profile();

            profile.completeCodecs();
            mPreconfiguredProfiles = new ArrayList<>();
            mPreconfiguredProfiles.add(profile);

            // The same placeholder fills both initial rows: the first for the empty account and
            // the second for the loading row. The adapter is built with true here and with false
            // once providers arrive.
            ParseObject dummy = ParseObject.create("dummy");

            mlist.add(dummy);
            mlist.add(dummy);

            modeList.setAdapter(new PreconfiguredAdapter(this, mlist, true));

            ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Providers");
            // Newest providers come first.
            query.orderByDescending("createdAt");

            query.findInBackground(new FindCallback<ParseObject>()
            {
                // On success, mlist is rebuilt with one placeholder and then each provider, and
                // one Profile is appended per provider. That puts provider k at row k+1 in both
                // lists.
                public void done(List<ParseObject> profileList, ParseException e)
                {
                    if(e == null)
                    {
                        android.util.Log.d("DEBUG", "size of list " + profileList.size());
                        mProfiles = profileList;

                        mlist = new ArrayList<>();
                        ParseObject dummy = ParseObject.create("dummy");
                        mlist.add(dummy);

                        for(ParseObject prof : mProfiles)
                        {
                            mlist.add(prof);

                            Profile tmpProf = new Profile();
                            tmpProf.completeCodecs();

                            tmpProf.AccountName = prof.getString("Name");
                            tmpProf.Domain = prof.getString("Domain");
                            tmpProf.Proxy = prof.getString("Proxy");
                            tmpProf.GlobalIP = prof.getBoolean("globalip");
                            tmpProf.GlobalIP3g = prof.getBoolean("globalip3g");
                            tmpProf.RegExpiry = prof.getInt("expiryperiod");

                            // Any nonzero srtp value means audio is always encrypted; 0 disables
                            // encryption.
                            if(prof.getInt("srtp") == 0)
                            {
                                tmpProf.EncryptAudio = "Disabled";
                            }
                            else
                            {
                                tmpProf.EncryptAudio = "Always";
                            }

                            // dtmfmode values 0, 1 and 2 map to Inband, rfc2833 and SIP INFO; any
                            // other value leaves the profile's own DTMF mode.
                            if(prof.getInt("dtmfmode") == 0)
                            {
                                tmpProf.DTMFMode = "Inband";
                            }

                            else if(prof.getInt("dtmfmode") == 1)
                            {
                                tmpProf.DTMFMode = "rfc2833";
                            }

                            if(prof.getInt("dtmfmode") == 2)
                            {
                                tmpProf.DTMFMode = "SIP INFO";
                            }

                            mPreconfiguredProfiles.add(tmpProf);
                        }

                        // A new adapter built with false replaces the loading one, and text
                        // filtering is turned on.
                        modeList.setAdapter(new PreconfiguredAdapter(NewSipAccounts.this, mlist, false));
                        modeList.setTextFilterEnabled(true);
                    }
                    else
                    {
                        // Something went wrong.
                        android.util.Log.d("DEBUG", "Error: " + e.getMessage());
                    }
                }
            });

            // Listens for the app-wide stop action so this screen closes along with the rest of
            // the app.
            IntentFilter filter = new IntentFilter();
            filter.addAction(SessionTalkApp.StopAppIntentName());
            registerReceiver(mEndAppReceiver, filter);
        }
        catch(Exception e)
        {
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Unregisters the stop receiver registered in onCreate.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        unregisterReceiver(mEndAppReceiver);
        mEndAppReceiver = null;
    }

    /**
     * Finishes when the started activity returns result code 2; the request code is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(resultCode == 2)
        {
            finish();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        android.util.Log.v(NEWSIP_TAG," NewSipAccounts start Activity");
        Intent intent = new Intent(this, BackgroundEngine.class);
        // The binding counts from here, so onStop undoes it even before the connection arrives.
        mBound = getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds when onStart's bind call succeeded; an error while unbinding is only logged.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        android.util.Log.v(NEWSIP_TAG," NewSipAccounts stop Activity");
        try
        {
            if (mBound)
            {
                getApplicationContext().unbindService(mConnection);
                mBound = false;
            }
        }
        catch(Exception e)
        {
            android.util.Log.v(NEWSIP_TAG,"Exception thrown unbinding service");
        }
    }
}
