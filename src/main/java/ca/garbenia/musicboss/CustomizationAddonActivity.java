/*
 * Hosts a three-tab pager of customization screens and tracks whether the user owns the paid
 * customization pack or the companion app's premium key. onCreate binds the in-app billing
 * service; once connected, checkOwnedItems reads owned purchases, stores ownership through
 * MyPreferenceFragment and redraws the tabs, and on a first visit with nothing owned it shows an
 * info dialog. purchaseCustomizationExpansionPack starts the buy flow, whose result comes back
 * through onActivityResult under request code 1985. Each resume broadcasts a premium check to the
 * companion package, and the receiver stores the boolean reply. The static mService is shared by
 * these callbacks and is null until the connection is up or after it drops.
 */
package ca.garbenia.musicboss;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;

import com.android.vending.billing.IInAppBillingService;
import com.astuetz.PagerSlidingTabStrip;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizationAddonActivity extends ActionBarActivity {

	/**
	 * Supplies the pages, and is also used by refreshFragmentView to check that a position maps to
	 * a tab.
	 */
	private MyPagerAdapter adapter;
	private ViewPager mViewPager;
	private PagerSlidingTabStrip tabs;
	/**
	 * Registered in onResume and unregistered in onPause, so premium replies are handled only
	 * while the activity is in the foreground.
	 */
	private broadcastListener myBroadcastListener;
	
	/**
	 * The same action is both sent in the premium request and used as the receiver's filter, so
	 * the reply must come back under this action.
	 */
	private static final String MUSIC_TIME_PREMIUM_CHECK_ACTION = "ca.garbenia.MUSIC_TIME_PREMIUM_CHECK";
	private static final int MUSIC_TIME_PREMIUM_CHECK = 1111;
	
	//for in app purchasing
	static IInAppBillingService mService;
	/**
	 * Product id passed to getBuyIntent and compared against both the owned-purchase list and the
	 * purchase result.
	 */
	String customizationExpansionPackSKU = "customization_expansion_pack";
	
	private static final String TAG = "AddonActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customization_addon_activity);

		myBroadcastListener = new broadcastListener();
		
		// Binds with the billing action restricted to the store package. If that throws, it falls
		// back to the explicit component from getExplicitIapIntent. If that throws too, only a
		// toast is shown and mService stays null.
		try{
			//Setup the in app purchase connection
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		}catch (Exception e){
			try{
			bindService(getExplicitIapIntent(), mServiceConn, Context.BIND_AUTO_CREATE);
			}
			catch(Exception f){
				BaseActivity.triggerLongToastMessage(this.getApplicationContext(), "Error establishing connection with Google Play Services. Is it updated?");
			}
		}
		
		// show the up button and hide the title in the ActionBar
		if(getSupportActionBar() != null){
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(false);
		}

		// Hardware volume keys adjust media volume while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);


		tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mViewPager = (ViewPager) findViewById(R.id.pager);
		adapter = new MyPagerAdapter(getSupportFragmentManager());
		
		// Calling setShouldExpand(true), causes each tab to be equal width within the tabstrip
    	tabs.setShouldExpand(true);

    	mViewPager.setAdapter(adapter);
    	// Converts 4dp to pixels, truncated by the cast; at a density of 2.0 this gives 8 px.
    	int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
    	mViewPager.setPageMargin(pageMargin);
    	// Two pages on each side of the current one stay alive, so all three tabs remain attached
    	// and refreshFragmentView can find each one by tag.
    	mViewPager.setOffscreenPageLimit(2);
    	// Done after setAdapter, since the strip reads its titles and count from the pager's
    	// adapter.
    	tabs.setViewPager(mViewPager);
    
		//set style properties
		tabs.setAllCaps(true);
		tabs.setTextColor(Color.BLACK);
		tabs.setIndicatorColor(this.getResources().getColor(R.color.MBGreen));
    	
		//If this Activity was start with an intent telling the tab that needs to be displayed
		try{
			// A launch action of "tab_1" opens INTERACTIVE and "tab_2" opens SPORT; null or any
			// other action leaves PROFILES at position 0.
			String viewAction = this.getIntent().getAction();
			if(viewAction != null && viewAction.equals("tab_1"))
			{
				mViewPager.setCurrentItem(1);
			}else if(viewAction != null && viewAction.equals("tab_2")){
				mViewPager.setCurrentItem(2);
			}
		}catch (Exception e){
			//do nothing
		}
	}
	
    /**
     * The positive button only dismisses, so the user stays on the tabs, while the negative button
     * also closes the activity. It is called from checkOwnedItems, and once the first-launch flag
     * is stored it is not shown again.
     */
    private void showOptionalWarning(){
    	AlertDialog.Builder builder = new AlertDialog.Builder(CustomizationAddonActivity.this);
    	CustomizationAddonActivity.this.getLayoutInflater();

    	builder.setTitle("Optional Addon");
    	builder.setMessage(CustomizationAddonActivity.this.getResources().getString(R.string.optional_addon_warning));

    	// Add the buttons
    	builder.setPositiveButton("Check it out", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// User clicked OK button
    			dialog.dismiss();
    		}
    	}).setNegativeButton("No Thanks", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int id) {
    			// User cancelled the dialog
    			dialog.dismiss();
    			CustomizationAddonActivity.this.finish();
    			
    		}
    	});

    	// Create the AlertDialog
    	AlertDialog alertdialog = builder.create();
    	alertdialog.show();
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Analytics start and stop only when the user's preference allows it, and exceptions are
		// swallowed so a tracking failure does not stop the screen.
		if(MyPreferenceFragment.collectGoogleAnalytics(this))
		{
			try{
				EasyTracker.getInstance(this).activityStart(this);
			}catch (Exception e){
				//do nothing
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		if(MyPreferenceFragment.collectGoogleAnalytics(this))
		{
			try{
				EasyTracker.getInstance(this).activityStop(this);
			}catch (Exception e){
				//do nothing
			}
		}
	}

	/**
	 * Handles the premium reply by reading the boolean extra "result" (false when absent), storing
	 * it, and redrawing the INTERACTIVE tab at position 1.
	 */
	private class broadcastListener extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals(MUSIC_TIME_PREMIUM_CHECK_ACTION))
			{
				boolean musicTimeKeyResult = false;
				try{
					musicTimeKeyResult = intent.getBooleanExtra("result", false);
				}catch (Exception e)
				{
					e.printStackTrace();
				}
				
				MyPreferenceFragment.setUserHasMusicTimePremium(getApplicationContext(), musicTimeKeyResult);
				refreshFragmentView(1);
			}
		}
	}
	
	/**
	 * Runs each time the billing service connects. It asks API version 3 for this package's
	 * "inapp" purchases with a null continuation token, so only the first page of results is read.
	 * A RemoteException or a null bundle returns silently, and any RESPONSE_CODE other than 0
	 * skips the rest.
	 */
	private void checkOwnedItems(){
		Bundle ownedItems = null;
		try {
			ownedItems = mService.getPurchases(3, "ca.garbenia.musicboss", "inapp", null);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

		if (ownedItems == null) {
			return;
		}

		int response = ownedItems.getInt("RESPONSE_CODE");

		if (response == 0 && ownedItems != null) {

			ArrayList<String> ownedSkus = null;
			ArrayList<String> purchaseDataList = null;
			try{
				ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			}catch (Exception e){
				e.printStackTrace();
				return;
			}
			
			// The two lists are parallel by index, so the SKU at i belongs to the purchase data at
			// i. The first match for the pack sets the owned flag and redraws all three tabs.
			for (int i = 0; i < purchaseDataList.size(); ++i) {
				String sku = ownedSkus.get(i);
				if(sku.equals(customizationExpansionPackSKU)){
					//The user has purchased the expansion pack
					MyPreferenceFragment.setUserPurchasedCustomizationExpansionPack(getApplicationContext(), true);
					
					//Update the tabs
					refreshFragmentView(0);
					refreshFragmentView(1);
					refreshFragmentView(2);
					break;
				}
			}
			//On the first launch, tell a user who owns none of the optional addon content about it
			SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			if(mSharedPreferences.getBoolean("first_addon_activity_launch", false) == false
					&& !MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(getApplicationContext())
					&& !MyPreferenceFragment.getUserHasMusicTimePremium(getApplicationContext()))
			{
				showOptionalWarning();
				mSharedPreferences.edit().putBoolean("first_addon_activity_launch", true).apply();
			}
			return;
		}
	}

	/**
	 * onServiceConnected must set mService before checkOwnedItems runs, because that method calls
	 * straight into it.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Cleared so a dropped binder is not reused.
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, 
				IBinder service) {
			mService = IInAppBillingService.Stub.asInterface(service);
			checkOwnedItems();
		}
	};
	
	/**
	 * Requests a buy intent for the pack SKU with a fixed developer payload and launches it under
	 * request code 1985, which onActivityResult matches. If getBuyIntent throws RemoteException,
	 * the bundle stays null, the NullPointerException from reading it is caught, and nothing is
	 * launched.
	 */
	protected void purchaseCustomizationExpansionPack(){
		Bundle buyIntentBundle = null;
		
		try {
			 buyIntentBundle = mService.getBuyIntent(3, "ca.garbenia.musicboss",
					 customizationExpansionPackSKU, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		PendingIntent pendingIntent = null;
		try{
			pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		}catch(NullPointerException npe){
			//pendingIntent will be null
		}
		
		if(pendingIntent != null){
			try {
				// An empty fill-in intent and zero flag mask, flag values and extra flags start
				// the sender exactly as the billing service built it.
				startIntentSenderForResult(pendingIntent.getIntentSender(),
								   1985, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer
								   .valueOf(0));
			} catch (IntentSender.SendIntentException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
	   super.onDestroy();
	   if (mServiceConn != null) {
	       unbindService(mServiceConn);
	   }
	}
	
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		// A purchase counts only with non-null data, RESULT_OK and code 1985. The
		// INAPP_PURCHASE_DATA JSON's productId must equal the pack SKU; then the flag is set,
		// every tab redrawn and the user thanked. Malformed JSON only produces a toast.
		if (data != null) {
			if (resultCode == Activity.RESULT_OK && requestCode == 1985) {
				try {
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

					// purchaseData is a JSON string
					JSONObject jsonPurchaseData = new JSONObject(purchaseData);

					String sku = jsonPurchaseData.getString("productId");
					if (sku.equals(customizationExpansionPackSKU)) {
						MyPreferenceFragment.setUserPurchasedCustomizationExpansionPack(getApplicationContext(), true);
						
						refreshFragmentView(0);
						refreshFragmentView(1);
						refreshFragmentView(2);
						
						BaseActivity.triggerToastMessage(getApplicationContext(), "Thank you for purchasing the Optional Addon.");
					}
				} catch (JSONException e) {
					BaseActivity.triggerToastMessage(getApplicationContext(), "Failed to parse purchase data.");
					e.printStackTrace();
				}
			}
		}
    }
    
	/**
	 * Resolves the billing action to services and builds an explicit component intent only when
	 * exactly one service matches. Zero or several matches return null, which onCreate passes to
	 * bindService inside its own try.
	 */
	private Intent getExplicitIapIntent() {
		   Intent explicitIntent = null;
		   PackageManager pm = this.getApplicationContext().getPackageManager();
		   Intent implicitIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		   List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);

		   if(resolveInfos != null && resolveInfos.size() == 1) {
		      ResolveInfo serviceInfo = resolveInfos.get(0);
		      String packageName = serviceInfo.serviceInfo.packageName;
		      String className = serviceInfo.serviceInfo.name;
		      ComponentName component = new ComponentName(packageName, className);
		      explicitIntent = new Intent();
		      explicitIntent.setComponent(component);
		   }

		   return explicitIntent;
		}
	
	
	/**
	 * adapter.getItem builds a fresh fragment and serves only as a null check. The live fragment
	 * is found by the tag FragmentPagerAdapter gives attached pages, "android:switcher:" + pager
	 * id + ":" + position; position 2, for example, yields the sport fragment. If that page is not
	 * attached, the lookup returns null and the resulting exception is caught and logged at debug
	 * level.
	 */
	protected void refreshFragmentView(int fragPos)
	{
		//Update the tab at fragPos
		try{
			Fragment container = adapter.getItem(fragPos);
			if(container != null)
			{
				switch(fragPos)
				{
				case 0:
					CustomizationProfileFragment profileFragment = (CustomizationProfileFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + String.valueOf(fragPos));
					profileFragment.updateLayout();
					break;
				case 1:
					CustomizationArtOnlyAppFragment artOnlyFragment = (CustomizationArtOnlyAppFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + String.valueOf(fragPos));
					artOnlyFragment.updateLayout();
					break;
				case 2:
					CustomizationSportAppFragment sportFragment = (CustomizationSportAppFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + String.valueOf(fragPos));
					sportFragment.updateLayout();
					break;
				// Positions beyond 2 are treated as the profile page, matching getItem's default.
				default:
					CustomizationProfileFragment defaultProfileFragment = (CustomizationProfileFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + String.valueOf(fragPos));
					defaultProfileFragment.updateLayout();
					break;
				}
			}
			// Runs whether or not a fragment was updated, so the pager and tab strip re-read the
			// adapter.
			mViewPager.getAdapter().notifyDataSetChanged();
		}catch (Exception e){
			Log.d(TAG, "Error refreshing fragment " + String.valueOf(fragPos) + " " + e.toString());
		}
	}
	
	/**
	 * Titles set both the tab labels and the page count, and their order must match the switch in
	 * getItem and the casts in refreshFragmentView. getItem builds a new fragment through
	 * newInstance(position) each time it is called.
	 */
	public class MyPagerAdapter extends FragmentPagerAdapter {
		private final String[] TITLES = { "PROFILES", "INTERACTIVE", "SPORT"};

		public MyPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Indexes TITLES directly, so only positions 0 to 2 are valid, which getCount keeps
			// the pager within.
			return TITLES[position];
		}

		@Override
		public int getCount() {
			return TITLES.length;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment newFragment = null;

			switch (position)
			{
			case 0:
				newFragment = CustomizationProfileFragment.newInstance(position);
				break;
			case 1:
				newFragment = CustomizationArtOnlyAppFragment.newInstance(position);
				break;
			case 2:
				newFragment = CustomizationSportAppFragment.newInstance(position);
				break;
				default:
					newFragment = CustomizationProfileFragment.newInstance(position);
				break;
			}
			return newFragment;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister since the activity is about to be closed.
		unregisterReceiver(myBroadcastListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Register to receive the Music Time premium check result.
		registerReceiver(myBroadcastListener, new IntentFilter(MUSIC_TIME_PREMIUM_CHECK_ACTION));

		// Ask Music Time whether the user has premium
		try{
			// setPackage limits the broadcast to the companion package, and its answer arrives
			// later as a separate broadcast handled by broadcastListener.
			Intent musicTimePremuimCheckBroadcastIntent = new Intent();
			musicTimePremuimCheckBroadcastIntent.setPackage("ca.garbenia.musictime");
			musicTimePremuimCheckBroadcastIntent.setAction(MUSIC_TIME_PREMIUM_CHECK_ACTION);
			sendBroadcast(musicTimePremuimCheckBroadcastIntent);
		} catch (Exception e) {
			Log.e(TAG, "Music Time likely not installed");
		}
	}
}
