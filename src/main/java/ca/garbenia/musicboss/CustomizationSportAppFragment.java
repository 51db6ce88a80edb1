/*
 * Shows a page about the sport watch app, with two preview images that Picasso loads from
 * drawables, and a checkbox bound to the auto-launch preference. updateLayout sets the main
 * button's text, the visible views and the click behaviour from the stored expansion-pack purchase
 * flag. Unpurchased users get a purchase button and a details link. Purchased users get an install
 * button that opens the store link, and the auto-launch checkbox. The options menu always offers
 * the install link and the way back home.
 */
package ca.garbenia.musicboss;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

/**
 * Fragment that describes the sport watch app and offers to
 * install it or to purchase the expansion pack.
 */
public class CustomizationSportAppFragment extends Fragment {
    private static final String TAG = "SportAppFragment";
    /**
     * The fragment argument representing the position of this
     * fragment.
     */
    private static final String ARG_POSITION = "position";

    /**
     * The fragment's page's index
     */
    private int position;

    Button sportButton, details;
    TextView sportAppDesc;
    CheckBox autoLaunch;
    ImageView musicView, sportView;


    TextView tvHeader;

    /**
     * Returns a new instance of this fragment for the given
     * position.
     */
    public static CustomizationSportAppFragment newInstance(int position) {
        CustomizationSportAppFragment f = new CustomizationSportAppFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up here, before updateLayout runs at the end of this method,
        // because updateLayout dereferences each of them.
        sportButton = (Button) getView().findViewById(R.id.b_sport_app_button);
        details = (Button) getView().findViewById(R.id.b_upgrade_cust_details);
        sportAppDesc = (TextView) getView().findViewById(R.id.tv_sport_app_description);
        musicView = (ImageView) getView().findViewById(R.id.ivMusicView);
        sportView = (ImageView) getView().findViewById(R.id.ivSportView);
        autoLaunch = (CheckBox) getView().findViewById(R.id.cb_auto_launch_sport_app);

        //set the described images, Picasso is used to load the specified image from the resources
        Picasso.with(getActivity().getApplicationContext())
                .load(R.drawable.music_boss_sport_screen_music_view)
                .into(musicView);
        Picasso.with(getActivity().getApplicationContext())
                .load(R.drawable.music_boss_sport_screen_sport_view)
                .into(sportView);

        //set checkbox and it's listener
        autoLaunch.setChecked(MyPreferenceFragment.getAutoLaunchSportsApp(getActivity().getApplicationContext()));
        // The listener is attached after setChecked, so setting the stored value does not write it
        // back to the preferences.
        autoLaunch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyPreferenceFragment.setAutoLaunchSportsApp(getActivity().getApplicationContext(), isChecked);
            }
        });

        // This runs once here and again after each purchase attempt.
        updateLayout();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.customization_sport_app_layout, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.sport_app_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status = false;
        switch (item.getItemId())
        {
            // The menu item opens the store link whether or not the pack is purchased. Any
            // exception, including a missing app that can handle the link, ends in a short toast.
            case R.id.action_install_sport_app:
                try {
                    Intent j = new Intent(Intent.ACTION_VIEW);
                    j.setData(Uri.parse(MBConstants.MUSIC_BOSS_SPORT_PAS_LINK));
                    startActivity(j);
                }
                catch(Exception e)
                {
                    Toast.makeText(getActivity().getBaseContext(),"Cannot open the Pebble App Store. Is it installed?",Toast.LENGTH_SHORT).show();
                }
                status = true;
                break;
            case android.R.id.home:
                //go back to the main activity
                try {
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP returns to an existing MainActivity and finishes the
                    // activities above it.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }
        return status;
    }


    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Each call replaces the sport button's click listener, so the button's action always matches
     * the purchase state read at the time of the call. The description is changed only in the
     * purchased branch; otherwise it keeps the layout's text.
     */
    public void updateLayout()
    {
        if (!MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(getActivity().getApplicationContext())){

            sportButton.setText("GET OPTIONAL ADDON");
            details.setVisibility(View.VISIBLE);
            autoLaunch.setVisibility(View.GONE);

            sportButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {


                    ((CustomizationAddonActivity)getActivity()).purchaseCustomizationExpansionPack();
                    // If the purchase flag is set by the time this runs, the else branch takes
                    // over: the button becomes the install button and the checkbox appears.
                    updateLayout();

                }
            });

            details.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {

                    try {

                        // WebViewWithButton is loaded by class name; a ClassNotFoundException is
                        // only printed.
                        Class ourClass = Class.forName("ca.garbenia.musicboss.WebViewWithButton");
                        Intent ourIntent = new Intent(getActivity().getApplicationContext(),ourClass);
                        ourIntent.setAction(MBConstants.actionCustExpDetails);
                        startActivity(ourIntent);

                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                }}
            );
        }else {

            // In the purchased state, the details link is hidden, the auto-launch checkbox is
            // shown and the description lists the app's commands.
            sportButton.setText("INSTALL MUSIC BOSS SPORT");
            details.setVisibility(View.GONE);
            autoLaunch.setVisibility(View.VISIBLE);

            sportAppDesc.setText(getActivity().getResources().getString(R.string.sport_app_commands));

            sportButton.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v) {

                    try {
                        Intent j = new Intent(Intent.ACTION_VIEW);
                        j.setData(Uri.parse(MBConstants.MUSIC_BOSS_SPORT_PAS_LINK));
                        startActivity(j);

                    }
                    catch(Exception e)
                    {
                        // This is the same fallback the menu item uses when the store link cannot
                        // be opened.
                        Toast.makeText(getActivity().getBaseContext(),"Cannot open the Pebble App Store. Is it installed?",Toast.LENGTH_SHORT).show();
                    }

                }});
        }

    }






}
