package ca.garbenia.musicboss;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.Toast;

/**
 * Base of the app's secondary screens. It turns on Up in the action bar and sets no content view,
 * so subclasses may request window features before super.onCreate and build their own views.
 */
public class BaseActivity extends ActionBarActivity {

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        getSupportActionBar().setDisplayHomeAsUpEnabled( true );
    }

    public static void triggerToastMessage( Context context, String m ) {
        Toast.makeText( context, m, Toast.LENGTH_SHORT ).show();
    }

    public static void triggerLongToastMessage( Context context, String m ) {
        Toast.makeText( context, m, Toast.LENGTH_LONG ).show();
    }
}
