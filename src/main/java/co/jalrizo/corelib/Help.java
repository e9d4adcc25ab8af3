/*
 * Shows a list of help topics and opens the chosen one in WebHelp, passing an "anchor" extra. When
 * the config's sessioncloud flag is off, the topics come from a string-array resource and five
 * fixed anchors. When it is on, both titles and anchors come from the config's helplinks list. The
 * options menu either sends a support email with the app log attached or navigates up. While the
 * activity is resumed it stays bound to BackgroundEngine: onResume binds, mConnection caches the
 * service, and onPause unbinds and saves profiles.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NavUtils;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Help extends AppBaseActivity {

    /**
     * True while a binding to BackgroundEngine is held. Set from bindService's result and in
     * onServiceConnected, cleared in onPause and onServiceDisconnected; onPause unbinds only when
     * it is set.
     */
    boolean mBound = false;
    private static final String HELP_TAG = "Help";
    /**
     * Set in onServiceConnected and not cleared on unbind, so onPause can still call SaveProfiles
     * after unbinding.
     */
    private BackgroundEngine mService;
    /**
     * Topic titles from the tutorials resource, used only when sessioncloud is off.
     */
    private String [] writtentutorials;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutoriallist);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        // Final so the adapter and click listener can capture it; they read this same Config
        // object whenever they run.
        final Config cfg = SharedSettings.Instance().GetConfig();

        myToolbar.setTitleTextColor(cfg.ThemeColor());
        myToolbar.getOverflowIcon().setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);
        Drawable backicon = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        backicon.setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(backicon);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView lv = (ListView) findViewById(R.id.tutorialslist);
        getSupportActionBar().setTitle(R.string.tutorial_title);
        writtentutorials = getResources().getStringArray(R.array.tutorials);
        List<String> tutlist;
        // Each helplinks map supplies one row, titled by its first entry's key; a map {"Setup":
        // "x"} gives the row "Setup". Each map needs at least one entry, since next() on an empty
        // iterator throws. With several entries, HashMap order decides which entry counts as
        // first.
        if(cfg.sessioncloud == false) {
            tutlist = new ArrayList<String>(Arrays.asList(writtentutorials));
        } else {
            tutlist = new ArrayList<String>();
            for (HashMap<String,String> linkentry : cfg.helplinks) {
                Map.Entry<String,String> firstentry = linkentry.entrySet().iterator().next();
                tutlist.add(firstentry.getKey());
            }
        }
        // getView runs for every row shown, recycled views included, so the theme color is applied
        // each time a row is bound.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, tutlist) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView=(TextView) view.findViewById(android.R.id.text1);
                textView.setTextColor(cfg.ThemeColor());
                return view;
            }
        };
        lv.setAdapter(adapter);
        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Positions 0 to 4 follow the order of the tutorials array. Any position past 4
                // opens nothing.
                if(cfg.sessioncloud == false) {
                    if (position == 0) {
                        Intent myIntent = new Intent(Help.this, WebHelp.class);
                        myIntent.putExtra("anchor", "setupsip");
                        Help.this.startActivity(myIntent);
                    } else if (position == 1) {
                        Intent myIntent = new Intent(Help.this, WebHelp.class);
                        myIntent.putExtra("anchor", "userprefs");
                        Help.this.startActivity(myIntent);
                    } else if (position == 2) {
                        Intent myIntent = new Intent(Help.this, WebHelp.class);
                        myIntent.putExtra("anchor", "sipsettings");
                        Help.this.startActivity(myIntent);
                    } else if (position == 3) {
                        Intent myIntent = new Intent(Help.this, WebHelp.class);
                        myIntent.putExtra("anchor", "diallingrules");
                        Help.this.startActivity(myIntent);
                    } else if (position == 4) {
                        Intent myIntent = new Intent(Help.this, WebHelp.class);
                        myIntent.putExtra("anchor", "troubleshooting");
                        Help.this.startActivity(myIntent);
                    }
                } else {
                    // The position indexes helplinks directly, because tutlist was built from the
                    // same list in the same order. The first entry's value becomes the anchor.
                    HashMap<String,String> linkentry = cfg.helplinks.get(position);

                    Map.Entry<String,String> value = linkentry.entrySet().iterator().next();

                    String link = value.getValue();
                    Intent intent = new Intent(Help.this, WebHelp.class);
                    intent.putExtra("anchor", link);
                    Help.this.startActivity(intent);
                }
            }
        });
    }

    /**
     * Lets onCreateOptionsMenu invalidate the menu only on its first call; invalidating re-runs
     * onCreateOptionsMenu, so without the flag it would loop.
     */
    boolean menuInit_ = false;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        Config config = SharedSettings.Instance().GetConfig();

        // The menu item's view can be found only once the menu is laid out; before that it is null
        // and no tint is applied.
        View menu_hamburger = findViewById(R.id.tut_menu);
        if (menu_hamburger != null && menu_hamburger instanceof TextView)
            ((TextView) menu_hamburger).setTextColor(config.ThemeColor());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            Intent intent = new Intent(this, BackgroundEngine.class);
            // The bind uses the application context, so the same context has to be used to unbind
            // in onPause. The binding counts from here, so onPause undoes it even before the
            // connection arrives; a failure to bind leaves mBound false.
            mBound = getApplicationContext().bindService(intent, mConnection, Context.BIND_ABOVE_CLIENT);
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.tutorials_menu, menu);
            if (!menuInit_) {
                invalidateOptionsMenu();
                menuInit_ = true;
            }
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            int id = item.getItemId();

            if (id == R.id.tut_menu) {

                Intent in = new Intent(android.content.Intent.ACTION_SEND);
                final Config config = SharedSettings.Instance().GetConfig();

                // Log path is <external storage>/appdata/<package name>.log; for package "a.b"
                // that ends in "/appdata/a.b.log". getLogStorageDir also creates the folder.
                String file = getLogStorageDir("appdata").getAbsolutePath() + "/" + SessionTalkApp.getContext().getPackageName() + ".log";
                File filelocation = new File(file);

                // The two branches differ only in the recipient: the brand support string
                // resource, or config.contactemail when sessioncloud is on.
                if (!config.sessioncloud) {
                    in.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.brand_support_email)});
                    in.putExtra(android.content.Intent.EXTRA_TEXT, "Please give a description of your problem here");
                    in.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Request");
                    Uri path = null;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        path = FileProvider.getUriForFile(this, getPackageName(), filelocation);
                        in.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        in.putExtra(Intent.EXTRA_STREAM, path);
                        in.setType("plain/text");
                    } else {
                        path = Uri.fromFile(filelocation);
                        in.putExtra(Intent.EXTRA_STREAM, path);
                        in.setType("plain/text");
                    }
                    startActivity(Intent.createChooser(in, "Choose Email Client"));
                } else {
                    in.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{config.contactemail});
                    in.putExtra(android.content.Intent.EXTRA_TEXT, "Please give a description of your problem here");
                    in.putExtra(android.content.Intent.EXTRA_SUBJECT, "Support Request");
                    Uri path = null;
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                        path = FileProvider.getUriForFile(this, getPackageName(), filelocation);
                        in.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        in.putExtra(Intent.EXTRA_STREAM, path);
                        in.setType("plain/text");
                    } else {
                        path = Uri.fromFile(filelocation);
                        in.putExtra(Intent.EXTRA_STREAM, path);
                        in.setType("plain/text");
                    }
                    startActivity(Intent.createChooser(in, "Choose Email Client"));
                }
                return true;
            }
            // The Up arrow set in onCreate arrives as android.R.id.home and goes to the parent
            // activity.
            if (id == android.R.id.home) {
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the File whether or not mkdirs created it. mkdirs also returns false when the folder
     * already exists, so the error log can appear then too.
     */
    public File getLogStorageDir(String folderName) {
        // Folder of the given name in the root of external storage.
        File file = new File(Environment.getExternalStorageDirectory(), folderName);
        if (!file.mkdirs()) {
            Log.e("", "Directory not created");
        }
        return file;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Unbinds only what onResume bound. Profiles are saved through the cached mService
            // reference, once connected, after mBound is cleared, so a resume that follows binds
            // afresh.
            if (mBound) {
                getApplicationContext().unbindService(mConnection);
                mBound = false;
                if (mService != null)
                    mService.SaveProfiles();
            }
        } catch (Exception e) {
            // Failures while unbinding or saving are logged and swallowed so onPause always
            // completes.
            Log.v(HELP_TAG, "Exception thrown unbinding service");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Verbose trace of activity start only; it has no other effect.
        Log.v(HELP_TAG, " TopLevelAccounts start Activity");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The same instance must be passed to bindService and unbindService; unbinding with a
     * different connection object would not release this binding.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.v(HELP_TAG, " TopLevelAccounts onServiceConnected");
            // The cast holds because BackgroundEngine returns its LocalBinder to clients in the
            // same process.
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.v(HELP_TAG, " TopLevelAccounts onServiceDisconnected");
            // Clears the service's accounts handler when the connection drops unexpectedly, then
            // marks the activity unbound.
            mService.SetAccountsHandler(null);
            mBound = false;
        }

    };
}
