/*
 * Builds a Tasker plugin configuration screen from four spinners: launch or close the watch app,
 * pick a user app, pick a customization, and pick a default customization. The app and
 * customization lists are loaded from files and shown with a placeholder entry at index 0. All
 * four listeners share selectionCounter and compare it to totalItems, so a selection produces a
 * result only after four selection events have been counted. That selection stores its choice in a
 * Bundle under an MBConstants key, wraps it in the result Intent with a readable blurb, sets
 * RESULT_OK and finishes.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class TaskerPluginActivity extends Activity {
    /**
     * Counts onItemSelected calls across all four spinners. Each listener checks the counter
     * before incrementing it, so calls 0 through 3 are ignored and the fifth call, when the
     * counter equals 4, is acted on.
     */
    int selectionCounter = 0;
    /**
     * Threshold that the counter must reach before a selection counts; it is set in onCreate
     * before any listener is attached.
     */
    int totalItems = 0;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasker_action_list);
        Spinner watchAppOptions = findViewById(R.id.sp_tasker_launch_close_list);
        final Spinner appOptions = findViewById(R.id.sp_tasker_app_list);
        final Spinner custOptions = findViewById(R.id.sp_tasker_customization_list);
        Spinner defaultCustOptions = findViewById(R.id.sp_tasker_default_customization_list);

        // Both lists are final so the anonymous listeners can map a spinner position back to the
        // PInfo or Customization it came from. A spinner position minus one equals the list index,
        // because a placeholder is added at index 0.
        final ArrayList<PInfo> apps = FileIOService.loadUserAppListFromFile(this, "TaskerPlugin onCreate");
        final ArrayList<Customization> customizations = FileIOService.loadUserCustomizationsFromFile(this);

        totalItems = 4; // each of the four spinners fires one selection on setup

        List<String> appStringList = FileIOService.getAppListString(this, apps);
        appStringList.add(0, "Select App");

        List<String> custStringList = FileIOService.getCustomizationListStringArray(this, customizations);
        // Without the expansion pack the loaded names are dropped, and the list holds only the
        // single notice entry.
        if (MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(this)) {
            custStringList.add(0, "Select Customization");
        } else {
            custStringList.clear();
            custStringList.add(0, "Customization Pack Not Purchased");
        }

        ArrayAdapter<String> appAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, appStringList);
        appAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        appOptions.setAdapter(appAdapter);

        ArrayAdapter<String> custAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, custStringList);
        custAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        custOptions.setAdapter(custAdapter);

        // This adapter wraps the same custStringList instance as custAdapter, so both spinners
        // show identical entries, including the same header.
        ArrayAdapter<String> defaultCustAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, custStringList);
        defaultCustAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        defaultCustOptions.setAdapter(defaultCustAdapter);

        // This spinner's entries are not set here, so they come from the layout. After the
        // decrement, position 1 means launch and position 2 means close.
        watchAppOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                if(selectionCounter == totalItems) {
                    // Shifts past the first entry; for example, picking position 2 gives pos 1 and
                    // the close action.
                    pos--;
                    Bundle extra = new Bundle();
                    Intent resultIntent = null;
                    switch(pos){
                        case 0:
                            extra.putString(MBConstants.TASKER_LAUNCH_WA, MBConstants.TASKER_LAUNCH_WA);
                            resultIntent = new Intent();
                            resultIntent.putExtra(MBConstants.TASKER_BLURB, "Launch Watch App");
                            break;
                        case 1:
                            extra.putString(MBConstants.TASKER_CLOSE_WA, MBConstants.TASKER_CLOSE_WA);
                            resultIntent = new Intent();
                            resultIntent.putExtra(MBConstants.TASKER_BLURB, "Close Watch App");
                            break;
                    }
                    // For any other position resultIntent stays null, so no result is set, but the
                    // activity still finishes.
                    if(resultIntent != null) {
                        resultIntent.putExtra(MBConstants.TASKER_BUNDLE, extra);
                        setResult(RESULT_OK, resultIntent);
                    }
                    finish();
                }
                // The counter is incremented after the check, so once it passes totalItems no
                // listener acts again.
                selectionCounter++;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        appOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int appPos, long id) {
                if(selectionCounter == totalItems) {
                    appPos--;
                    Bundle extra = new Bundle();
                    // The package name is what the action stores; for example, selecting entry 3
                    // gives appPos 2 and apps.get(2).
                    extra.putString(MBConstants.TASKER_CHOOSE_APP, apps.get(appPos).getPackageName());
                    Intent resultIntent = new Intent();
                    // The blurb is the readable summary of the configured action, while the data
                    // travels in the nested Bundle.
                    resultIntent.putExtra(MBConstants.TASKER_BLURB, "Change App: " + apps.get(appPos).getAppName());
                    resultIntent.putExtra(MBConstants.TASKER_BUNDLE, extra);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                selectionCounter++;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        custOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int custPos, long id) {
                if(selectionCounter == totalItems) {
                    custPos--;
                    Bundle extra = new Bundle();
                    // Stores the customization's numeric id rather than its name.
                    extra.putInt(MBConstants.TASKER_CUSTOMIZATION_ID, customizations.get(custPos).getId());
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(MBConstants.TASKER_BLURB, "Customize Watch App: " + customizations.get(custPos).getName());
                    resultIntent.putExtra(MBConstants.TASKER_BUNDLE, extra);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                selectionCounter++;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });

        defaultCustOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int custPos, long id) {
                if(selectionCounter == totalItems) {
                    custPos--;
                    Bundle extra = new Bundle();
                    // Works like the customization spinner but uses the default-customization key,
                    // so a receiver can tell the two actions apart.
                    extra.putInt(MBConstants.TASKER_DEFAULT_CUSTOMIZATION_ID, customizations.get(custPos).getId());
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(MBConstants.TASKER_BLURB, "Set selected customization: " + customizations.get(custPos).getName());
                    resultIntent.putExtra(MBConstants.TASKER_BUNDLE, extra);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                selectionCounter++;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
    }
}
