/*
 * Shows the first-run screen with three actions. The tutorial button opens ChooseTutorial and
 * closes this screen, the close button only finishes, and a tap on the promo layout opens a fixed
 * store search URL in whatever app handles ACTION_VIEW. The action bar's up arrow is turned off.
 */
package ca.garbenia.musicboss;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class FirstRunActivity extends BaseActivity {

	Context context;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;

		setContentView(R.layout.first_run_activity);

		Button bCloseActivity = (Button) findViewById(R.id.bCloseFirstRunActivity);

		Button bTutorial = (Button) findViewById(R.id.bFirstRunTutorial);

		LinearLayout promoLayout = (LinearLayout) findViewById(R.id.sah_promo_layout);
		
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		bTutorial.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
					Intent myIntent = new Intent(FirstRunActivity.this, ChooseTutorial.class);

					FirstRunActivity.this.startActivity(myIntent);
					// Finishing right after starting the tutorial keeps this screen out of the
					// back stack, so Back from the tutorial does not return here.
					FirstRunActivity.this.finish();
			}
		});

		bCloseActivity.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FirstRunActivity.this.finish();
			}
		});
		
		promoLayout.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String url = "https://play.google.com/store/search?q=pub:Sample Publisher";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				
				FirstRunActivity.this.startActivity(i);
			}
		});

	}

}
