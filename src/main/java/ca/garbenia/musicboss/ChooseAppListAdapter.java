/*
 * Backs the app selection dialog. It keeps two source lists, media receiver apps and all apps, and
 * points mainAppList at one of them. From that list it rebuilds filteredApps as a name-filtered,
 * sorted view that the rows read by position. The user's pick is held both as selectedPosition
 * into filteredApps and as the preferred flag on each PInfo; getSelectedApp reads it back. Every
 * refilter or list switch resets selectedPosition to -1.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Adapter for the rows of the app selection dialog window
 */
public class ChooseAppListAdapter extends BaseAdapter {
	
	private static final String TAG = "ChooseAppAdapter";
	
	private String lastFilterString = "";
	private int selectedPosition;
	private Boolean onlyShowReceivers = true;
	
	/**
	 * Rows currently shown; getCount, getItem and getView all index into this list, not
	 * mainAppList.
	 */
	ArrayList<PInfo> filteredApps = new ArrayList<PInfo>();
	/**
	 * Whichever of mediaReceiverApps or allApps is being filtered; the constructor starts it on
	 * the receiver list whatever onlyShowReceivers says.
	 */
	ArrayList<PInfo> mainAppList = new ArrayList<PInfo>();
	ArrayList<PInfo> allApps = new ArrayList<PInfo>();
	ArrayList<PInfo> mediaReceiverApps = new ArrayList<PInfo>();
    Context context;

    
    private LayoutInflater inflater;

    /**
     * Constructor
     * @param context
     * @param installedApps media receiver apps
     * @param allApps all apps
     * @param onlyShowReceivers
     */
    ChooseAppListAdapter(Context context, ArrayList<PInfo> installedApps, ArrayList<PInfo> allApps, Boolean onlyShowReceivers) {
        this.context = context;
       	mainAppList = installedApps;
       	this.onlyShowReceivers = onlyShowReceivers;
       	this.allApps = allApps;
       	mediaReceiverApps = installedApps;
        inflater = LayoutInflater.from(context);
        setSelectedPosition(-1);
        Log.d(TAG, "Installed Apps Count in Adapter: " + String.valueOf(mainAppList.size()));
        updateFilter("");
    }
    
    // filters the list by app name and sorts it
    public void updateFilter(String filterString) {
    	lastFilterString = filterString;
    	filteredApps.clear();
    	// A rebuilt list clears the selection: no row picked, no radio checked.
    	setSelectedPosition(-1);
		
	  		for(int i=0; i<mainAppList.size(); i++){
					// Preferred flags are cleared on every app in the source list, not only on the
					// matches, so no earlier radio check carries into the new filter.
					mainAppList.get(i).setPreferredStatus(false);
					// Matching is a trimmed, case-insensitive substring test; an empty filter
					// matches every app because every string contains the empty string.
					if(mainAppList.get(i).getAppName().toLowerCase().trim().contains(filterString.toLowerCase().trim())){			
						filteredApps.add(mainAppList.get(i));
					}
				}
	  		
	  		Collections.sort(filteredApps, new Comparator<PInfo>() {
	  			 @Override
	  			 public int compare(PInfo o1, PInfo o2) {
	  				 // String.compareTo orders by character code, so capitals sort before lower
	  				 // case: "Zoom" comes ahead of "music".
	  				 return o1.getAppName().compareTo(o2.getAppName());
	  			      }
	  		});
	  		
        Log.d(TAG, "Filtered List Count: " + String.valueOf(filteredApps.size()));
	  		notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        return filteredApps.size();
    }

    @Override
    public PInfo getItem(int position) {
        return filteredApps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi = inflater.inflate(R.layout.app_list_dialog_row, parent, false);
        
        TextView appName = (TextView) vi.findViewById(R.id.tv_row_app_name);
        RadioButton rbSelected = (RadioButton) vi.findViewById(R.id.rb_selected_app);
        ImageView icon = (ImageView) vi.findViewById(R.id.iv_row_icon);

        appName.setText(filteredApps.get(position).getAppName());
        try {
        	String packageName = filteredApps.get(position).getPackageName();
    			
    			// This throws NameNotFoundException if the package is not installed, which falls
    			// to the launcher icon below. An app whose icon id is 0 gets no image set here.
    			ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
    			
    			if(info.icon != 0)
    	    		{
    				// Builds an android.resource URI from the package name and the icon's resource
    				// id so Picasso can load another app's icon.
    				Uri uri = Uri.parse("android.resource://" + packageName + "/" + info.icon);
      			Picasso.with(context).load(uri).into(icon);
    	    		}
    			
    		} catch (PackageManager.NameNotFoundException e) {
				icon.setImageResource(R.mipmap.ic_launcher);
    		}
            
            // The checked state is set before the listener is attached, so binding a row does not
            // itself call updateSelectedItemPosition.
            rbSelected.setChecked(filteredApps.get(position).getIsPreferedApp());

            rbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
                // Here we update the list item to reflect if it's the preferred application.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateSelectedItemPosition(position);	
			}
		});

        return vi;
    }
    
    protected void updateSelectedItemPosition(int position) {

    		// Exactly one row, the one at position, ends up flagged preferred;
    		// notifyDataSetChanged then redraws every radio button to match.
    		for(int i=0; i<filteredApps.size(); i++){
	    	if (i != position) {
		    	filteredApps.get(i).setPreferredStatus(false);
	    	}
	    	else
	    	{
	    		filteredApps.get(i).setPreferredStatus(true);
	    	}
    	}

    	setSelectedPosition(position);
    	
    	notifyDataSetChanged();
    }
    
    
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }
    

    public void onlyShowReceivers(Boolean onlyShowReceivers) {
    	if(onlyShowReceivers == true)
    		mainAppList = mediaReceiverApps;
    	else
    		mainAppList = allApps;
    	
    	updateFilter("");
    	
    	notifyDataSetChanged();
    }
    
    public PInfo getSelectedApp() {
        // -1 means nothing is picked and yields null; otherwise the position indexes filteredApps
        // as it stands now.
        return (selectedPosition > -1) ? filteredApps.get(selectedPosition) : null;
    }
}
