/*
 * Shows the help page: a button that closes it, and three image buttons that each open a fixed
 * video URL through an ACTION_VIEW intent, leaving the system to pick the app that handles it.
 */
package ca.garbenia.musicboss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

public class Help extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.help);
		
		Button bCloseHelp = (Button) findViewById(R.id.bCloseHelpPage);
		
		ImageButton mbOverViewVideo = (ImageButton) findViewById(R.id.ib_music_boss_overview_video);
		ImageButton ibVolumeModeVideo = (ImageButton) findViewById(R.id.ib_music_boss_volume_mode_video);
		ImageButton ibMBWAVideo = (ImageButton) findViewById(R.id.ib_music_boss_watch_app_video);
		
		// Closing only finishes this activity and returns to whatever started it.
		bCloseHelp.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				Help.this.finish();
			}
		});
		
		// Each video listener builds its intent on tap, so the URL is parsed only when the user
		// presses that button.
		mbOverViewVideo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String url = "http://www.youtube.com/watch?v=ZnhBQt-2W_E";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				
				Help.this.startActivity(i);
			}
		});
		
		ibVolumeModeVideo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String url = "http://www.help-videos.example/volume-mode-video";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				
				Help.this.startActivity(i);
			}
		});
		
		ibMBWAVideo.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String url = "http://www.help-videos.example/watch-app-video";
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				
				Help.this.startActivity(i);
			}
		});

}
}
