/*
 * Supplies the rows of a ListView of saved watch app customizations. Each row shows a name, a
 * radio button marking the current customization, five checkboxes and three axis-action spinners.
 * Every checkbox or spinner change writes straight into the shared customizations list and then
 * calls saveAndUpdateWatchAppScreen. That method saves the whole list, pushes the entry to the
 * watch when it is the current one, and updates every saved app that refers to the same
 * customization id. Checking a radio button runs updateSelectedItemPosition, which marks only that
 * entry as current and redraws every row.
 */
package ca.garbenia.musicboss;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class CustomizationBaseAdapter extends BaseAdapter {

    @SuppressWarnings("unused")
	private static final String TAG = "CustomizationBaseAdapter";

    SharedPreferences mSharedPreferences;

    /**
     * Held by reference from the constructor; getCount, getItem and every row listener index into
     * this same list by position.
     */
    ArrayList<Customization> customizations;
    /**
     * Starts at 0 and changes only through setSelectedPosition; it is not derived from the
     * entries' current flags.
     */
    private int selectedPosition;

    private LayoutInflater inflater;
    Context context;

    private ListView userCustomizationListView;

    /**
     * Package-private, so only code in this package can create the adapter.
     */
    CustomizationBaseAdapter(Context context, ArrayList<Customization> userCustomizations, ListView userCustomizationListView) {
        this.context = context;
        this.customizations = userCustomizations;
        inflater = LayoutInflater.from(context);
        this.userCustomizationListView = userCustomizationListView;
    }

    @Override
    public int getCount() {
        return customizations.size();
    }

    @Override
    public Object getItem(int position) {
        return customizations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift whenever entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // a fresh row is always inflated; recycled views are not reused
        final View rowView = inflater.inflate(R.layout.watch_app_customization_row, viewGroup, false);

        final TextView name = (TextView)rowView.findViewById(R.id.tv_customization_name);
        final RadioButton rbCurrentCustomization = (RadioButton)rowView.findViewById(R.id.rb_current_customization);
        final CheckBox cbUseDarkTheme = (CheckBox)rowView.findViewById(R.id.cb_use_dark_theme);
        final CheckBox cbRevVolSkip = (CheckBox)rowView.findViewById(R.id.cb_reverse_vol_skip);
        final CheckBox cbArtist = (CheckBox)rowView.findViewById(R.id.cb_hide_artist);
        final CheckBox cbTrack = (CheckBox)rowView.findViewById(R.id.cb_hide_track);
        final CheckBox cbAlbum = (CheckBox)rowView.findViewById(R.id.cb_hide_album);
        final CheckBox cbCurrentApp = (CheckBox)rowView.findViewById(R.id.cb_hide_current_app);
        final CheckBox cbVolumeBar = (CheckBox)rowView.findViewById(R.id.cb_hide_volume_bar);
        final Spinner spXAxisAction = (Spinner)rowView.findViewById(R.id.sp_x_axis_action);
        final Spinner spYAxisAction = (Spinner)rowView.findViewById(R.id.sp_y_axis_action);
        final Spinner spZAxisAction = (Spinner)rowView.findViewById(R.id.sp_z_axis_action);

        // Widgets are filled from the entry before any listener is attached, so binding a row does
        // not trigger the checkbox save handlers. Each spinner index stored on the entry must be a
        // valid position in that spinner.
        name.setText(customizations.get(position).getName());
        rbCurrentCustomization.setChecked(customizations.get(position).isCurrentCustomization());
        cbUseDarkTheme.setChecked(customizations.get(position).getUseDarkTheme());
        cbRevVolSkip.setChecked(customizations.get(position).getRevVolSkip());
        cbArtist.setChecked(customizations.get(position).getHideArtist());
        cbTrack.setChecked(customizations.get(position).getHideTrack());
        cbAlbum.setChecked(customizations.get(position).getHideAlbum());
        cbCurrentApp.setChecked(customizations.get(position).getHideCurrentApp());
        cbVolumeBar.setChecked(customizations.get(position).getHideVolumeBar());
        spXAxisAction.setSelection(customizations.get(position).getxAxisAction());
        spYAxisAction.setSelection(customizations.get(position).getyAxisAction());
        spZAxisAction.setSelection(customizations.get(position).getzAxisAction());

        // isChecked is ignored. A tap can only check a standalone radio button, and the other rows
        // are cleared when they are rebuilt after notifyDataSetChanged. The rebuild sets their
        // checked state before attaching this listener, so it does not call back into this method.
        rbCurrentCustomization.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateSelectedItemPosition(position);
            }
        });

        cbUseDarkTheme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The entry is changed in place first, so the save that follows writes the new
                // value.
                customizations.get(position).setUseDarkTheme(isChecked);
                saveAndUpdateWatchAppScreen(position);
            }
        });

        cbRevVolSkip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customizations.get(position).setRevVolSkip(isChecked);
                saveAndUpdateWatchAppScreen(position);
            }
        });

        cbArtist.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customizations.get(position).setHideArtist(isChecked);
                saveAndUpdateWatchAppScreen(position);
            }
        });

        cbTrack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customizations.get(position).setHideTrack(isChecked);
                saveAndUpdateWatchAppScreen(position);
            }
        });

        cbAlbum.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customizations.get(position).setHideAlbum(isChecked);
                saveAndUpdateWatchAppScreen(position);
            }
        });

        cbCurrentApp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customizations.get(position).setHideCurrentApp(isChecked);
                saveAndUpdateWatchAppScreen(position);
            }
        });

        cbVolumeBar.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                customizations.get(position).setHideVolumeBar(isChecked);
                saveAndUpdateWatchAppScreen(position);
            }
        });

        spXAxisAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int selPos, long id) {
                // Stores the spinner's index as the action value, so reordering the spinner's
                // entries changes what existing stored numbers mean. The Y and Z spinners below
                // work the same way.
                customizations.get(position).setxAxisAction(selPos);
                saveAndUpdateWatchAppScreen(position);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        spYAxisAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int selPos, long id) {
                customizations.get(position).setyAxisAction(selPos);
                saveAndUpdateWatchAppScreen(position);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        spZAxisAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int selPos, long id) {
                customizations.get(position).setzAxisAction(selPos);
                saveAndUpdateWatchAppScreen(position);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        return rowView;
    }

    /**
     * Runs after every single field change and rewrites the whole customizations file, not just
     * the changed entry.
     */
    protected void saveAndUpdateWatchAppScreen(int position) {

        FileIOService.saveUserCustomizationsToFile(context, customizations);
        // Only the customization marked as current is sent to the watch; edits to the others are
        // only saved.
        if (customizations.get(position).isCurrentCustomization()) {
            PebbleDisplayManager.customizeWatchApp(context, customizations.get(position));
        }

        //update the customization on every saved app that uses it
        ArrayList<PInfo> apps = FileIOService.loadUserAppListFromFile(context, "saveAndUpdateWatchAppScreen");
        // Apps are matched by customization id, not by object identity. For example, if 2 of 5
        // saved apps hold id X and entry X is edited, those 2 apps receive the edited entry and
        // the list of all 5 is saved again. Any app whose customization is null throws here.
        for (int i = 0; i < apps.size(); i++) {
            if (apps.get(i).getWatchAppCustomization().getId().equals(customizations.get(position).getId())) {
                apps.get(i).setWatchAppCustomization((customizations.get(position)));
            }
        }
        // A FileNotFoundException while saving the app list is only printed, and the method
        // returns normally.
        try {
            FileIOService.saveUserAppListToFile(apps, context);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void specificAppSettingsDialog (String appPackageName){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Recommended Settings");

        /*
         * Inflate a custom layout
         */
        View adView = inflater.inflate(R.layout.app_specific_dialog_layout, null);
        ImageView view = (ImageView) adView.findViewById(R.id.ivAppSpecificImage);
        TextView tvAppRowText = (TextView) adView.findViewById(R.id.tvAppSpecificText);

        if (appPackageName.equals("com.maxmpz.audioplayer")) {
            tvAppRowText.setText(context.getResources().getString(R.string.power_amp_help_text));
        } else if (appPackageName.equals("com.audible.application")) {
            tvAppRowText.setText(context.getResources().getString(R.string.audible_help_text));
        }

        builder.setView(adView)

                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Get the Alert builder and create the alert
        AlertDialog alertdialog = builder.create();
        alertdialog.show();
    }

    /**
     * Exactly one entry ends up current. For example, with 3 entries and position 1, the flags
     * become false, true, false.
     */
    protected void updateSelectedItemPosition(int position) {
        for (int i = 0; i < customizations.size(); i++) {
            //set all customizations to not be the current customization except for the new one
            if(i != position) {
                customizations.get(i).setisCurrentCustomization(false);
            } else {
                customizations.get(i).setisCurrentCustomization(true);
            }
        }
        setSelectedPosition(position);
        // Rebuilds every row so the radio buttons of the other entries show as unchecked. Nothing
        // is saved to file here.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * Shows the message as a short toast using the adapter's context.
     */
    public void triggerToastMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
