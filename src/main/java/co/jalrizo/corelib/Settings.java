/*
 * Shows the top-level settings menu, built from the toplevelsettings string array through
 * SettingsAdapter, and opens the screen for the tapped row. Which position opens which screen
 * depends on the config's sessioncloud flag. This matches the icons SettingsAdapter picks for the
 * same positions.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

public class Settings extends AppCompatActivity {

    private String settings[];

    /**
     *
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.settingsmenu);

        ListView settingslist = findViewById(R.id.settingslist);
        settings = getResources().getStringArray(R.array.toplevelsettings);

        this.getSupportActionBar().setTitle(R.string.settings);

        // Copied into an ArrayList because SettingsAdapter takes one.
        ArrayList<String> realsettings = new ArrayList<>(Arrays.asList(settings));

        ArrayAdapter<String> adapter = new SettingsAdapter(this, realsettings);

        settingslist.setAdapter(adapter);
        settingslist.setTextFilterEnabled(true);

        settingslist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                // Read on each tap so the position mapping follows the current sessioncloud value.
                Config cfg = SharedSettings.Instance().GetConfig();

                // With sessioncloud true, the rows map to accounts, preferences, Help and About;
                // without it, to accounts, preferences, Premium, Help and About. Any other
                // position does nothing.
                if (position == 0) {

                    Intent i = new Intent(Settings.this, SipAccountsList.class);
                    i.putExtra("drop",false);
                    startActivity(i);
                }
                else if(position == 1) {
                    Intent e = new Intent(Settings.this, UserPrefs.class);
                    startActivity(e);
                }else if(position == 2 && !cfg.sessioncloud) {
                    // Premium is offered only without sessioncloud; with it, position 2 falls
                    // through to the Help branch below.
                    Intent e = new Intent(Settings.this, Premium.class);
                    startActivity(e);
                }else if(position == (cfg.sessioncloud ? 2 : 3)) {
                    Intent e = new Intent(Settings.this, Help.class);
                    startActivity(e);
                }  else if(position == (cfg.sessioncloud ? 3 : 4)) {
                    // Without sessioncloud Premium sits at 2, so Help and About move down one.
                    Intent e = new Intent(Settings.this, About.class);
                    startActivity(e);

                }
            }
        });

    }

    /** Called when the activity is about to start interacting with the user. */
    @Override
    public void onResume() {
        super.onResume();

    }

    /** Called when the system is about to start resuming a previous activity. */
    @Override
    public void onPause() {
        super.onPause();
    }
}
