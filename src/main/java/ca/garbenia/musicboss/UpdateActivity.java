/*
 * Shows an update screen that displays the installed version name read from the package manager.
 * It hides the action bar's up button when an action bar exists and closes when its button is
 * pressed.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class UpdateActivity extends BaseActivity {

    private static final String TAG = "UpdateActivity";
    Context context;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        String versionName = "";

        setContentView(R.layout.update_activity);

        Button bCloseActivity = (Button) this.findViewById(R.id.bCloseUpdate);
        TextView view = (TextView) this.findViewById(R.id.tv_update_text);
        TextView tvVer = (TextView) this.findViewById(R.id.tv_app_version);
        try {
            // Flag 0 requests no extra package details; only versionName is read.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        tvVer.setText("Version: "+versionName);

        // getSupportActionBar can return null, so the up button is disabled only when an action
        // bar is present.
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        bCloseActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

}
