/*
 * Shows the settings screen for the art-only watch app and hides those settings until the user has
 * paid. onActivityCreated finds the views, restores three checkbox options from stored preferences
 * and attaches listeners; each toggle saves its option and then pushes the art-only settings to
 * the watch. updateLayout reads two purchase flags and a dismissable-banner flag from the default
 * shared preferences, and from them decides which of the options, the purchase buttons and the
 * header banner appear. updateLayout runs once at startup, after the banner is dismissed and after
 * the purchase button is pressed. The options menu offers home navigation, the watch app's store
 * page and a help screen.
 */
package ca.garbenia.musicboss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

public class CustomizationArtOnlyAppFragment extends Fragment {

    LinearLayout layoutOptions;
    LinearLayout detailPurchaseButtonLayout;
    TextView tvHeader;
    RelativeLayout headerBackgroundLayout;
    ImageView headerCenterImage;
    ImageView headerCancelImage;
    CheckBox cbAlwaysShowTime;
    CheckBox cbAlwaysShowDate;
    CheckBox cbChangeDateFormat;

    /**
     * Preference key for whether the premium header banner is still shown. It reads as true until
     * the cancel image is tapped, which stores false for good.
     */
    private String show_art_only_header_box = "show_art_only_app_header_box";

    private static final String ARG_POSITION = "position";
    private static final String TAG = "ArtOnlyAppFragment";

    private int position;

    /**
     * Puts the position into the argument bundle rather than a field, so the value survives when
     * the system recreates the fragment.
     */
    public static CustomizationArtOnlyAppFragment newInstance(int position) {
        CustomizationArtOnlyAppFragment fragment = new CustomizationArtOnlyAppFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // getView() is non-null here because onCreateView has already inflated the layout; every
        // findViewById below depends on that layout.
        super.onActivityCreated(savedInstanceState);
        final SharedPreferences mSharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(getActivity().getApplicationContext());

        layoutOptions = (LinearLayout) getView().findViewById(R.id.layout_art_only_app_options);
        detailPurchaseButtonLayout = (LinearLayout) getView().findViewById(R.id.layoutMusicTimeDetailPurchaseButton);
        cbAlwaysShowTime = (CheckBox) getView().findViewById(R.id.cb_always_show_time);
        cbAlwaysShowDate = (CheckBox) getView().findViewById(R.id.cb_always_show_date);
        cbChangeDateFormat = (CheckBox) getView().findViewById(R.id.cb_change_date_format);

        tvHeader = (TextView) getView().findViewById(R.id.tv_can_use_header);
        headerBackgroundLayout = (RelativeLayout) getView().findViewById(R.id.layout_can_use_header);
        headerCenterImage = (ImageView) getView().findViewById(R.id.ivHeaderCenterImage);
        headerCancelImage = (ImageView) getView().findViewById(R.id.ivImageCancel);

        Button details = (Button) getView().findViewById(R.id.b_upgrade_cust_details);
        Button purchase = (Button) getView().findViewById(R.id.b_upgrade_cust_purchase);

        details.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Class ourClass = null;
                try {
                    // A usage metric is recorded only when the user's preference allows metric
                    // collection.
                    if(MyPreferenceFragment.collectGoogleAnalytics(getActivity().getApplicationContext())) {
                        MainActivity.collectUsageMetric(getActivity().getApplicationContext(), MBConstants.customization_category, MBConstants.cust_user_action, "Viewed details page");
                    }

                    // The target activity is resolved by name at runtime. A ClassNotFoundException
                    // is only printed, so renaming that class leaves the button doing nothing.
                    ourClass = Class.forName("ca.garbenia.musicboss.WebViewWithButton");
                    Intent ourIntent = new Intent(getActivity().getApplicationContext(), ourClass);
                    ourIntent.setAction(MBConstants.actionCustExpDetails);
                    startActivity(ourIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        // The host activity must be a CustomizationAddonActivity, or the cast throws
        // ClassCastException on click. updateLayout runs as soon as the purchase call returns and
        // reflects whatever purchase flags are stored at that moment.
        purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(MyPreferenceFragment.collectGoogleAnalytics(getActivity().getApplicationContext())) {
                    MainActivity.collectUsageMetric(getActivity().getApplicationContext(), MBConstants.customization_category, MBConstants.cust_user_action, "Pressed purchase button");
                }

                ((CustomizationAddonActivity) getActivity()).purchaseCustomizationExpansionPack();
                updateLayout();
            }
        });

        // The checked states are restored before the listeners below are attached, so restoring
        // them neither writes back nor sends a watch update. When no value is stored, show time
        // and show date default to on and the changed date format defaults to off.
        cbAlwaysShowTime.setChecked(MyPreferenceFragment.getArtOnlyAppCustomization(getActivity().getApplicationContext(),
                getActivity().getResources().getString(R.string.key_art_only_app_always_show_time), true));
        cbAlwaysShowDate.setChecked(MyPreferenceFragment.getArtOnlyAppCustomization(getActivity().getApplicationContext(),
                getActivity().getResources().getString(R.string.key_art_only_app_always_show_date), true));
        cbChangeDateFormat.setChecked(MyPreferenceFragment.getArtOnlyAppCustomization(getActivity().getApplicationContext(),
                getActivity().getResources().getString(R.string.key_art_only_app_change_date_format), false));

        // Each of the three checkboxes follows the same order: save the new value under its
        // resource key, then send the art-only settings to the watch.
        cbAlwaysShowTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyPreferenceFragment.setArtOnlyAppCustomization(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.key_art_only_app_always_show_time), isChecked);
                PebbleDisplayManager.updateArtOnlyWatchApp(getActivity().getApplicationContext());
            }
        });

        cbAlwaysShowDate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyPreferenceFragment.setArtOnlyAppCustomization(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.key_art_only_app_always_show_date), isChecked);
                PebbleDisplayManager.updateArtOnlyWatchApp(getActivity().getApplicationContext());
            }
        });

        cbChangeDateFormat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MyPreferenceFragment.setArtOnlyAppCustomization(getActivity().getApplicationContext(),
                        getActivity().getResources().getString(R.string.key_art_only_app_change_date_format), isChecked);
                PebbleDisplayManager.updateArtOnlyWatchApp(getActivity().getApplicationContext());
            }
        });

        headerCancelImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Storing false hides the banner on later visits as well. Only the
                // premium-without-pack branch of updateLayout reads this key, so the value has no
                // effect for other users.
                mSharedPreferences.edit().putBoolean(show_art_only_header_box, false).commit();
                updateLayout();
            }
        });

        // First layout pass, made once every view reference above has been assigned.
        updateLayout();
    }

    /**
     * Maps true to 1 and false to 0. Passing a null Boolean throws NullPointerException when it is
     * unboxed.
     */
    public static byte getByteFromBoolean(Boolean value) {
        return value ? (byte) 1 : (byte) 0;
    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(
                R.layout.customization_art_only_app_layout, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.art_only_app_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays true for the three ids handled here; any other id is passed to the
        // superclass, whose result is returned.
        boolean handled = true;
        switch(item.getItemId())
        {
            case android.R.id.home: {
                // app icon in action bar clicked; go home
                try {
                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    // If MainActivity is already on the back stack, the activities above it are
                    // finished and it is brought forward instead of a second copy being started.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            case R.id.action_get_art_only_app:{
                try {
                    Intent storeIntent = new Intent(Intent.ACTION_VIEW);
                    // The view intent carries a custom-scheme URI. If no installed app handles it,
                    // startActivity throws ActivityNotFoundException, which the catch below turns
                    // into a short toast.
                    storeIntent.setData(Uri.parse("pebble://appstore/" + "565c770f4f2675ce5900007d"));
                    startActivity(storeIntent);
                    break;
                } catch (Exception e) {

                    Toast.makeText(getActivity().getBaseContext(),
                            "Cannot open the Pebble App Store. Is it installed?" , Toast.LENGTH_SHORT).show();
                    break;
                }
            }
            case R.id.action_cep_help: {
                try {
                    // Resolved by class name like the details page; a missing class is only
                    // printed and the menu item does nothing.
                    Class ourClass = Class.forName("ca.garbenia.musicboss.CEPHelp");
                    Intent ourIntent = new Intent(getActivity().getApplicationContext(), ourClass);
                    startActivityForResult(ourIntent, 0);
                    break;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    break;
                }
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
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
     * Three outcomes. With neither the expansion pack nor premium, the options are hidden, the
     * purchase buttons show and a yellow banner without a cancel image appears. With premium but
     * no pack, the options show and a blue banner with a cancel image appears until it is
     * dismissed. With the pack bought, the options show and the banner is hidden whatever the
     * premium flag or the dismiss flag say.
     */
    public void updateLayout () {
        final SharedPreferences mSharedPreferences = PreferenceManager.
                getDefaultSharedPreferences(getActivity().getApplicationContext());

        if (!MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(getActivity().getApplicationContext()) &&
                !MyPreferenceFragment.getUserHasMusicTimePremium(getActivity().getApplicationContext())) {
            if (layoutOptions != null) {
                layoutOptions.setVisibility(View.GONE);
            }
            detailPurchaseButtonLayout.setVisibility(View.VISIBLE);
            headerBackgroundLayout.setVisibility(View.VISIBLE);
            headerCancelImage.setVisibility(View.GONE);
            headerBackgroundLayout.setBackgroundColor(
                    getActivity().getResources().getColor(R.color.LightYellow));
            // Picasso loads the drawable into the center image asynchronously, while the premium
            // branch sets its image directly.
            Picasso.with(getActivity().getApplicationContext()).load(R.drawable.music_time_interactive_watchface).into(headerCenterImage);
            tvHeader.setText(getActivity().getResources().getString(R.string.art_only_app_header_text));
        } else {
            if (layoutOptions != null) {
                layoutOptions.setVisibility(View.VISIBLE);
            }
            detailPurchaseButtonLayout.setVisibility(View.GONE);
            // This branch runs only when at least one flag is true; this test narrows it to
            // premium without the expansion pack.
            if(!MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(getActivity().getApplicationContext()) &&
                    MyPreferenceFragment.getUserHasMusicTimePremium(getActivity().getApplicationContext())) {

                // Defaults to true, so the banner shows until the cancel image has been tapped
                // once.
                if (mSharedPreferences.getBoolean(show_art_only_header_box, true) == true) {

                    headerBackgroundLayout.setVisibility(View.VISIBLE);
                    headerCancelImage.setVisibility(View.VISIBLE);
                    headerBackgroundLayout.setBackgroundColor(
                            getActivity().getResources().getColor(R.color.LightBlue));
                    headerCenterImage.setImageResource(R.drawable.ic_action_treat);
                    tvHeader.setText(getActivity().getResources().getString(R.string.art_only_app_header_text_mt_premium));
                } else {
                    headerBackgroundLayout.setVisibility(View.GONE);
                }
            } else {
                headerBackgroundLayout.setVisibility(View.GONE);
            }
        }
    }
}
