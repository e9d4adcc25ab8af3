/*
 * Renders each settings row with the theme color and the Roboto Light font, taking the label from
 * the list and the icon from the row position. Positions 2 and 3 change icons with the
 * sessioncloud flag, so they match what Settings opens for each row.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

class SettingsAdapter extends ArrayAdapter<String> {

    private ArrayList<String> mSettings;
    Activity mContext;

    private final static String SETTINGS_ICON_TAG = "SettingsIcon";

    private static ListView modeList;
    private static Dialog alert;

    private static BackgroundEngine mService;

    SettingsAdapter(Activity context, ArrayList<String> mainsettings) {

        super(context, R.layout.settings_row,mainsettings);
        this.mContext = context;
        this.mSettings = mainsettings;



    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = mContext.getLayoutInflater();

        // The font is loaded from assets again on every getView call.
        Typeface Roboto = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");


        SharedSettings me = SharedSettings.Instance();

        Config c = me.GetConfig();

        // convertView is ignored, so every call inflates a fresh row.
        View settingsRow = inflater.inflate(R.layout.settings_row, parent, false);


        TextView settingsText = settingsRow.findViewById(R.id.settings_title);

        // Both the label color and the icon tint come from ThemeColor of the current config.
        settingsText.setTextColor(c.ThemeColor());
        settingsText.setTypeface(Roboto);

        final ImageView row_icon = settingsRow.findViewById(R.id.settings_icon);

        settingsText.setText(mSettings.get(position));

        row_icon.setColorFilter(c.ThemeColor());

        // Positions above 4 get no icon from this method.
        if(position == 0)
            row_icon.setImageResource(R.drawable.accounts_icon);

        else if(position == 1)
            row_icon.setImageResource(R.drawable.prefs_icon);

        else if(position == 2) {

            // The icon for rows 2 and 3 depends on sessioncloud, as do the click targets in
            // Settings.
            if(c.sessioncloud) {
                // With sessioncloud true, row 2 is Help and row 3 is About; without it, they are
                // Premium (shopping icon) and Help, and row 4 is About.
                row_icon.setImageResource(R.drawable.help_icon);
            }else {
                row_icon.setImageResource(R.drawable.shopping_icon);
            }

        }else if(position == 3) {

            if(c.sessioncloud) {
                row_icon.setImageResource(R.drawable.about_icon);
            }else {
                row_icon.setImageResource(R.drawable.help_icon);
            }
            }

        else if(position == 4)
            row_icon.setImageResource(R.drawable.about_icon);


        return settingsRow;
    }



}
