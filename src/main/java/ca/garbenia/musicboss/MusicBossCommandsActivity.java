/*
 * Activity that only shows the commands layout, after BaseActivity's own setup.
 */
package ca.garbenia.musicboss;

import android.os.Bundle;

public class MusicBossCommandsActivity extends BaseActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

       setContentView(R.layout.commands);
	}


}
