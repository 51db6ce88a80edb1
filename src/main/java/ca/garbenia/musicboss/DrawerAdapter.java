/*
 * Supplies the navigation drawer's rows from the drawer_array string resource, one row per string,
 * with the array index serving as item id and as the switch key for each row's look. The
 * constructor loads the titles and keeps the Context and the owning ListView. getCount, getItem
 * and getItemId read that array, and getView builds a fresh row for a position. getView first
 * styles the row as large light text, then sets an icon, background and divider, or turns the row
 * into small, uppercase grey text with no icon.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DrawerAdapter extends BaseAdapter {

	Context context;
	ListView mDrawerList;
	private LayoutInflater inflater;
	/**
	 * Loaded once in the constructor; its length fixes how many rows the drawer shows, and
	 * positions index straight into it.
	 */
	private String[] mDrawerTitles;

	DrawerAdapter(Context context, ListView mDrawerList) {

		mDrawerTitles = context.getResources().getStringArray(
				R.array.drawer_array);

		this.context = context;
		inflater = LayoutInflater.from(context);
		this.mDrawerList = mDrawerList;
	}

	@Override
	public int getCount() {
		// Use length of string array, number of nav drawer options
		return mDrawerTitles.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the title at the position; a position outside 0 to length-1 throws
		// ArrayIndexOutOfBoundsException.
		return mDrawerTitles[position];
	}

	@Override
	public long getItemId(int position) {
		// Positions double as ids, so an id names the same row only while the array order stays
		// the same.
		return position;
	}

	@Override
	// Return a view based on string array contents
	public View getView(int position, View convertView, ViewGroup parent) {

		Typeface myFontLight = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Light.ttf");
		Typeface myFontBold = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Bold.ttf");
		Typeface myFontRegular = Typeface.createFromAsset(context.getAssets(),
				"fonts/Roboto-Regular.ttf");

		// Get 'Drawer row item' layout
		convertView = inflater.inflate(R.layout.drawer_row_item, parent, false);

		// Get drawer options layout and other objects

		RelativeLayout drawerRowLayout = (RelativeLayout) convertView
				.findViewById(R.id.drawer_row_layout);

		View customDivider = convertView.findViewById(R.id.boss_status_colour);

		ImageView ivIcon = (ImageView) convertView
				.findViewById(R.id.iv_drawer_icon);

		TextView tvTitle = (TextView) convertView
				.findViewById(R.id.tv_boss_meter_top);
		
		// The text appearance is applied before the typeface because a style can carry its own
		// typeface, and the light font set afterwards wins. Rows that match no case below keep
		// this large, light style.
		tvTitle.setTextAppearance(context, R.style.largeDrawerText);
		// Set text typeface, remove default dividers from drawer, set correct
		// title for layout
		tvTitle.setTypeface(myFontLight);
		// This clears the divider of the whole ListView, not just this row, so the row layout's
		// boss_status_colour view is the only divider left.
		mDrawerList.setDivider(null);
		tvTitle.setText(mDrawerTitles[position]);

		// Position 0 is the first string, corresponding to the first
		// Music Boss option
		switch (position) {

		// Position 0 is synonymous with first icon string choice
		case MBConstants.INSTALL_WATCHAPP:
			// This case and the next five differ only in the icon; each also sets the top
			// background and hides the row's divider view.
			ivIcon.setImageResource(R.drawable.ic_drawer_install);

			// Set layout background
			drawerRowLayout
					.setBackgroundResource(R.drawable.top_drawer_background);

			// Remove divider
			customDivider.setVisibility(View.GONE);

			break;

		case MBConstants.CUSTOMIZE_WATCHAPP:

			ivIcon.setImageResource(R.drawable.ic_action_puzzle);

			// Set layout background
			drawerRowLayout
					.setBackgroundResource(R.drawable.top_drawer_background);

			// Remove divider
			customDivider.setVisibility(View.GONE);

			break;

		case MBConstants.MUSIC_TIME_INTERACIVE:

			ivIcon.setImageResource(R.drawable.ic_music_time_interactive_drawer);

			// Set layout background
			drawerRowLayout
					.setBackgroundResource(R.drawable.top_drawer_background);

			// Remove divider
			customDivider.setVisibility(View.GONE);

			break;

		case MBConstants.SPORT_APP:

			ivIcon.setImageResource(R.drawable.ic_music_boss_sport_drawer);

			// Set layout background
			drawerRowLayout
					.setBackgroundResource(R.drawable.top_drawer_background);

			// Remove divider
			customDivider.setVisibility(View.GONE);
			break;

		case MBConstants.CONFIGURE_PEBBLE_TIME:

			ivIcon.setImageResource(R.drawable.ic_pebble_time);

			// Set layout background
			drawerRowLayout
					.setBackgroundResource(R.drawable.top_drawer_background);

			// Remove divider
			customDivider.setVisibility(View.GONE);
			break;
			
		// A literal position rather than a constant selects this row, which gets the help icon
		// with the same background and hidden divider as the cases above.
		case 5:

			ivIcon.setImageResource(R.drawable.ic_drawer_help);

			// Set layout background
			drawerRowLayout
					.setBackgroundResource(R.drawable.top_drawer_background);

			// Remove divider
			customDivider.setVisibility(View.GONE);
			break;			
			
		case MBConstants.HEART_MUSIC_BOSS:

			// Unlike the earlier icon rows, this case leaves the divider view visible under the
			// row.
			ivIcon.setImageResource(R.drawable.ic_heart_app_drawer);

			// Set layout background
			drawerRowLayout
					.setBackgroundResource(R.drawable.top_drawer_background);

			break;			

		case MBConstants.PREFERENCES:

			// This and the next two cases render a text-only row: GONE removes the icon so the
			// title takes its space, and the text becomes small, uppercase and light grey.
			ivIcon.setVisibility(View.GONE);

			tvTitle.setAllCaps(true);
			// The small style goes on before the colour and typeface so that neither is
			// overwritten by what the style defines.
			tvTitle.setTextAppearance(context, R.style.smallDrawerText);
			tvTitle.setTextColor(context.getResources().getColor(
					R.color.drawer_light_grey));
			tvTitle.setTypeface(myFontRegular);

			break;

		case MBConstants.MORE_APP:

			ivIcon.setVisibility(View.GONE);

			tvTitle.setAllCaps(true);
			tvTitle.setTextAppearance(context, R.style.smallDrawerText);
			tvTitle.setTextColor(context.getResources().getColor(
					R.color.drawer_light_grey));
			tvTitle.setTypeface(myFontRegular);

			break;

		case MBConstants.CONTACT_FOLLOW:

			ivIcon.setVisibility(View.GONE);

			tvTitle.setAllCaps(true);
			tvTitle.setTextAppearance(context, R.style.smallDrawerText);
			tvTitle.setTextColor(context.getResources().getColor(
					R.color.drawer_light_grey));
			tvTitle.setTypeface(myFontRegular);

			break;
		}
		return convertView;
	}
}
