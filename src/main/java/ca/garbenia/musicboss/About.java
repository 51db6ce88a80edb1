/*
 * Shows a bare centred TextView holding the application label and, on the next line, the string
 * MainActivity.getVersionName returns for MainActivity.class.
 */
package ca.garbenia.musicboss;

import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class About extends BaseActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        TextView tv = new TextView( this );
        tv.setGravity( Gravity.CENTER );
        tv.setText( getApplicationInfo().loadLabel( getPackageManager() ) + "\n"
                + MainActivity.getVersionName( this, MainActivity.class ) );
        setContentView( tv );
    }
}
