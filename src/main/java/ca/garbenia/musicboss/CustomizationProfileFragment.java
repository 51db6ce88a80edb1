/*
 * Shows the user's customizations in an expandable list and lets the user add, rename, delete,
 * sort and pick the current one, but only after the expansion pack is purchased. The list is read
 * from FileIOService whenever the fragment resumes, and it is written back there on pause. The two
 * adapters are rebuilt around the list on each load. The dialogs and click handlers edit the
 * customizations list in place and then notify the adapters and call updateLayout. updateLayout
 * chooses which of three areas is visible from the purchase flag and the list size. It reads
 * customizations, so loadListAndSetAdapter must run before it.
 */
package ca.garbenia.musicboss;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Fragment that lists the user's customizations and lets them be added,
 * renamed, deleted, sorted and selected as current.
 */
public class CustomizationProfileFragment extends Fragment {
    private static final String TAG = "ProfileFragment";
    /**
     * The fragment argument representing the position of this
     * fragment.
     */
    private static final String ARG_POSITION = "position";

    /**
     * The fragment's page's index
     */
    private int position;

    /**
     * Only updateLayout changes these areas: when purchased, either the list or
     * emptyCustomizationLayout shows; when not purchased, only notPurchasedLayout shows.
     */
    LinearLayout notPurchasedLayout, emptyCustomizationLayout;
    RelativeLayout emptyListLayout;
    /**
     * Created in onActivityCreated and used only to delay expanding the row of a newly added
     * customization.
     */
    Handler mHandler;
    SharedPreferences mainActivityPrefs;

    /**
     * Replaced on every loadListAndSetAdapter call and handed to the adapter; the handlers below
     * change it in place and then call notifyDataSetChanged so the rows redraw.
     */
    ArrayList<Customization> customizations;
    ListView customizationListView;
    /**
     * Wraps adapter so that each row's R.id.expandButton slides its R.id.dropdown_row open or
     * closed; this wrapper, not adapter, is what the ListView holds.
     */
    SlideExpandableListAdapter selAdapter;
    CustomizationBaseAdapter adapter;


    String customizationExpansionPackSKU = "customization_expansion_pack";

    /**
     * Returns a new instance of this fragment for the given
     * position.
     */
    public static CustomizationProfileFragment newInstance(int position) {
        // The position goes into the arguments Bundle, which the framework keeps when it
        // re-creates the fragment.
        CustomizationProfileFragment f = new CustomizationProfileFragment();
        Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu, and the add, sort and
        // help items would not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A Handler built here posts to the main thread, so the delayed expand runnable can touch
        // views.
        mHandler = new Handler();

        //locate the views
        Button b_upgrade_cust_details = (Button) getView().findViewById(R.id.b_upgrade_cust_details);
        // This TextView acts as a link; its click listener is set below.
        TextView whyNotFree = (TextView) getView().findViewById(R.id.tv_why_not_included);
        notPurchasedLayout = (LinearLayout) getView().findViewById(R.id.notPurchasedLayout);
        Button b_upgrade_cust_purchase = (Button) getView().findViewById(R.id.b_upgrade_cust_purchase);
        emptyCustomizationLayout = (LinearLayout) getView().findViewById(R.id.emptyCustomiztionLayout);
        Button b_empty_list_add_customization = (Button) getView().findViewById(R.id.b_empty_list_add_customization);
        customizationListView = (ListView)getView().findViewById(R.id.lv_customizations);

        // Allow the customization listview to receive click and long click events
        customizationListView.setLongClickable(true);

        //link the adapter to the listview
        loadListAndSetAdapter();

        // Set up the long click listener to show the dialog for editing
        longPressEditDialog();

        // This must come after loadListAndSetAdapter, because updateLayout reads
        // customizations.size().
        updateLayout();

        // Clicking the row that is already current does nothing, so a click can never leave the
        // list without a current customization. Any other row is flagged current, and its position
        // and the list are passed to PreferredAppManager. The list is then redrawn.
        customizationListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //one customization must always be set as current
                if (!customizations.get(position).isCurrentCustomization()){
                    customizations.get(position).setisCurrentCustomization(true); //set the clicked on customization as current
                    PreferredAppManager.updatedCurrentCustomization(getActivity().getApplicationContext(), position, customizations);
                    selAdapter.notifyDataSetChanged(); //call notify when data changes
                    customizationListView.invalidateViews(); //force redraw of list

                }

            }
        });


        // Logs a usage metric only if the user allows analytics, then opens WebViewWithButton,
        // loaded by class name, with the details action. A ClassNotFoundException is only printed.
        b_upgrade_cust_details.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                try {
                    if (MyPreferenceFragment.collectGoogleAnalytics(getActivity().getApplicationContext())) {
                        MainActivity.collectUsageMetric(getActivity().getApplicationContext(),
                                MBConstants.customization_category,
                                MBConstants.cust_user_action,
                                "Viewed details page");
                    }

                    Class ourClass = Class.forName("ca.garbenia.musicboss.WebViewWithButton");
                    Intent ourIntent = new Intent(getActivity().getApplicationContext(),ourClass);
                    ourIntent.setAction(MBConstants.actionCustExpDetails);
                    startActivity(ourIntent);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        // The cast requires the host activity to be a CustomizationAddonActivity. updateLayout
        // runs at once, so it shows whatever purchase state is stored when the call returns.
        b_upgrade_cust_purchase.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                if (MyPreferenceFragment.collectGoogleAnalytics(getActivity().getApplicationContext())) {
                    MainActivity.collectUsageMetric(getActivity().getApplicationContext(),
                            MBConstants.customization_category,
                            MBConstants.cust_user_action,
                            "Pressed purchase button");
                }
                ((CustomizationAddonActivity)getActivity()).purchaseCustomizationExpansionPack();
                updateLayout();

            }
        });

        // Same path as the details button, but it passes actionWhyNotIncluded so the web view
        // shows the other page.
        whyNotFree.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                try {
                    if (MyPreferenceFragment.collectGoogleAnalytics(getActivity().getApplicationContext())) {
                        MainActivity.collectUsageMetric(getActivity().getApplicationContext(),
                                MBConstants.customization_category,
                                MBConstants.cust_user_action,
                                "Viewed why not free page");
                    }

                    Class ourClass = Class.forName("ca.garbenia.musicboss.WebViewWithButton");
                    Intent ourIntent = new Intent(getActivity().getApplicationContext(),ourClass);
                    ourIntent.setAction(MBConstants.actionWhyNotIncluded);
                    startActivity(ourIntent);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }

            }
        });

        // No purchase check is needed here, because updateLayout shows the empty-list area only
        // when the pack is purchased.
        b_empty_list_add_customization.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                addCustomizationDialog();
            }
        });


    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView;
        // Both layouts must hold every view id that onActivityCreated looks up; otherwise
        // findViewById returns null there.
        if (PhoneStateService.orientationIsLanscape(getActivity().getApplicationContext())) {
            rootView = inflater.inflate(R.layout.watch_app_customization_activity_landscape,
                    container, false);
        }else {
            rootView = inflater.inflate(R.layout.watch_app_customization_activity,
                    container, false);
        }
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.customization_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every case except default consumes the event by returning true, even when its action
        // failed and was only logged.
        boolean status = false;
        switch (item.getItemId())
        {
            case R.id.b_add_app:
                //show the add customization dialog
                try {
                    // Adding is blocked without the expansion pack; the user gets a long toast
                    // instead of the dialog.
                    if (MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(getActivity().getApplicationContext())) {
                        addCustomizationDialog();
                    }else {
                        Toast.makeText(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.must_purchase_expansion), Toast.LENGTH_LONG).show();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
                status = true;
                break;
            case R.id.b_sort:
                //sort the list
                sortCustomizations();
                status = true;
                break;
            case R.id.action_cep_help:
                //Open the help screen
                try {
                    // The request code 0 is the only one this fragment passes to
                    // startActivityForResult.
                    Class ourClass = Class.forName("ca.garbenia.musicboss.CEPHelp");
                    Intent ourIntent = new Intent(getActivity().getApplicationContext(),ourClass);
                    startActivityForResult(ourIntent,0);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace(); //do nothing
                }
                status = true;
                break;
            case android.R.id.home:
                //go back to the main activity
                try {
                    Intent i = new Intent(getActivity(), MainActivity.class);
                    // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and
                    // finishes the activities above it, instead of stacking a second copy.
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

        // Writes the in-memory list, with any adds, deletes, sorts or selections from this
        // session, so that onResume can load it back.
        FileIOService.saveUserCustomizationsToFile(getActivity().getApplicationContext(), customizations); //save the customizations locally


    }

    @Override
    public void onResume() {
        super.onResume();
        // The list and both adapters are rebuilt from the file on every resume, so changes saved
        // in onPause come back. The list object held before this call is dropped.
        loadListAndSetAdapter(); //initial creation of adapter
        updateLayout(); //hide or show stuff

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * There are three outcomes. Purchased with 0 items shows the empty-list prompt. Purchased
     * with, say, 3 items shows the list. Not purchased shows only the purchase area, whatever the
     * list holds.
     */
    public void updateLayout()
    {
        //determine if we should show the purchase button
        if (MyPreferenceFragment.getUserPurchasedCustomizationExpansionPack(getActivity().getApplicationContext())){
            if (customizations.size() == 0){
                customizationListView.setVisibility(View.GONE);
                emptyCustomizationLayout.setVisibility(View.VISIBLE);
            }else {
                customizationListView.setVisibility(View.VISIBLE);
                emptyCustomizationLayout.setVisibility(View.GONE);
            }
            notPurchasedLayout.setVisibility(View.GONE);



        }else {
            customizationListView.setVisibility(View.GONE);
            emptyCustomizationLayout.setVisibility(View.GONE);
            notPurchasedLayout.setVisibility(View.VISIBLE);
        }

    }

    /*
     * Sort the customizations list alphabetically
     */
    private void sortCustomizations()
    {
        // Compares items by the value their getName method returns. The current flag stays with
        // its object after sorting; only the row order changes.
        BeanComparator bc = new BeanComparator(Customization.class,"getName");
        Collections.sort(customizations, bc);
        adapter.notifyDataSetChanged(); //update the list

    }

    /*
     * Create a dialog to ask the user for the name
     * of a new customization
     */
    private void addCustomizationDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The new item is inserted at index 0, so the runnable clicks the expand toggle of the
        // first child view. That child is position 0 only while the list is scrolled to the top.
        Runnable expandNewItemRunnable = new Runnable(){
            @Override
            public void run(){
                selAdapter.getExpandToggleButton(customizationListView.getChildAt(0)).performClick();
            }
        };


        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View adView = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog, null);
        TextView tvName = (TextView) adView.findViewById(R.id.tv_custom_dialog_title);
        // Declared final so that the Add button's listener can read the text typed in.
        final EditText etName = (EditText) adView.findViewById(R.id.et_custom_name);

        tvName.setText("New Customization");

        builder.setView(adView);
        builder.setCancelable(true);

        // Add action buttons
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String name;
                // A blank or whitespace-only entry falls back to the default name; otherwise
                // surrounding spaces are trimmed, so "  Run  " becomes "Run".
                if (etName.getText().toString().trim().length() == 0){
                    name = "Customization"; //default name
                }else {
                    name = etName.getText().toString().trim();
                }

                // The new customization starts with every boolean false and every number 0.
                Customization c = new Customization(   name,
                        false,
                        false,
                        0,
                        0,
                        0,
                        false,
                        false,
                        false,
                        false,
                        false
                );

                // Inserting at the head puts the new row at the top, where the delayed runnable
                // expects it.
                customizations.add(0, c);

                // A size of 1 after the insert means the list was empty, so the new item is made
                // current to keep one customization current.
                if (customizations.size() == 1){
                    //this is the first customization object, so set it as the default
                    PreferredAppManager.updatedCurrentCustomization(getActivity().getApplicationContext(), 0, customizations);
                }


                // This block runs only once, while the stored flag is still true. The flag is then
                // cleared, so later additions do not reset every app's profile.
                if (MyPreferenceFragment.getIsFirstCustomizationAdded(getActivity().getApplicationContext())){

                    //first time the user added a customization so setup
                    // ALL apps to use this customization
                    FileIOService.setAllAppCustomizationProfileDefault(getActivity().getApplicationContext(), c);

                    //save that we already ran this for the first time
                    MyPreferenceFragment.setIsFirstCustomizationAdded(getActivity().getApplicationContext(), false);
                }

                // Both adapters are notified, and any open row is collapsed, so that only the new
                // row ends up expanded.
                adapter.notifyDataSetChanged();
                selAdapter.notifyDataSetChanged();
                selAdapter.collapseLastOpen();

                //automatically expand the new item (0)
                mHandler.postDelayed(expandNewItemRunnable, 1000);

                // After the first add this swaps the empty-list prompt for the list.
                updateLayout();


                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();


            }
        });


        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /***************************************************************
     ** Name: confirmDeleteDialog
     ***************************************************************
     * confirm the user wants to delete the customization
     * the customization is passed through by position # to make
     * it easy to remove the item from the list
     ***************************************************************/
    private void confirmDeleteDialog(final int position)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View adView = getActivity().getLayoutInflater().inflate(R.layout.general_dialog, null);
        ImageView ivDialogImage = (ImageView) adView.findViewById(R.id.iv_gen_dialog_image);
        TextView tvName = (TextView) adView.findViewById(R.id.tv_custom_dialog_title);
        TextView tvMessage = (TextView) adView.findViewById(R.id.tv_custom_name);

        ivDialogImage.setImageResource(R.drawable.ic_delete_garbage);
        tvName.setText("Delete");
        // The name is read when the dialog is built, so position must still point at the same item
        // when Delete is pressed.
        tvMessage.setText("Delete " + customizations.get(position).getName() + " from your list?");

        builder.setView(adView);
        builder.setCancelable(true);

        // Add action buttons
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // If the deleted item was current and others remain, whatever moves to index 0
                // becomes current. For example, with 3 items where index 1 is current, deleting it
                // leaves 2, and the item at index 0 is promoted. If the list becomes empty,
                // nothing is made current.
                if (customizations.get(position).isCurrentCustomization()){

                    customizations.remove(position);

                    //if there are customizations left, then set the new first one as the default
                    if (customizations.size()>0){
                        //set the updated list
                        PreferredAppManager.updatedCurrentCustomization(getActivity().getApplicationContext(), 0, customizations);
                    }

                }else {
                    customizations.remove(position);
                }

                // When the last item is removed, this hides the list and shows the empty-list
                // prompt.
                updateLayout();
                adapter.notifyDataSetChanged();//inform the customization adapter that the data has changed

                selAdapter.collapseLastOpen();


                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });


        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /***************************************************************
     ** Name: longPressEditDialog
     ***************************************************************
     * Long press control on listview.
     * Load up an edit profile screen
     * with current name, allow changing name
     * and deleting the entire customization
     ***************************************************************/
    protected void longPressEditDialog()
    {
        // A long press opens an edit dialog for that row, offering Save, Delete and Cancel.
        customizationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                // Get the layout inflater
                View adView = getActivity().getLayoutInflater().inflate(R.layout.edit_name_dialog, null);
                final EditText etName = (EditText) adView.findViewById(R.id.et_customization_name);
                // The field starts with the current name, so pressing Save without editing keeps
                // the name.
                etName.setText(customizations.get(position).getName());


                builder.setView(adView)
                    // Add action buttons
                    .setPositiveButton("Save", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            //set the values
                            if (etName.getText().toString().trim().length() != 0){
                                customizations.get(position).setName(etName.getText().toString().trim());
                            }

                            //save the changes we just made
                            FileIOService.saveUserCustomizationsToFile(getActivity().getApplicationContext(), customizations);
                            adapter.notifyDataSetChanged();//show the new name in its row
                            dialog.dismiss();

                        }
                    })
                       .setNeutralButton("Delete", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // The position is the one captured at the long press; the confirmation
                            // dialog uses it to pick the item to remove.
                            confirmDeleteDialog(position);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //nothing was changed
                            dialog.dismiss();
                        }
                    });

                AlertDialog alertdialog = builder.create();
                alertdialog.show();

                // As a result, the item click listener above can also run for the same row and
                // make it current.
                return false; //not consumed, so the click event still occurs
            }
        });

    }

    private void loadListAndSetAdapter()
    {
        // The loaded list becomes the new customizations field, which every other method reads.
        customizations = FileIOService.loadUserCustomizationsFromFile(getActivity().getApplicationContext()); //carefull with application context vs activity
        adapter = new CustomizationBaseAdapter(getActivity().getBaseContext(), customizations, customizationListView);
        selAdapter = new SlideExpandableListAdapter(adapter,R.id.expandButton,R.id.dropdown_row);
        // The list view is given the sliding wrapper, not the base adapter, so the expand buttons
        // work.
        customizationListView.setAdapter(selAdapter);

    }


    /**
     * Shows m briefly; the application context is used.
     */
    public void triggerToastMessage(String m) {
        Toast.makeText(getActivity().getApplicationContext(), m, Toast.LENGTH_SHORT).show();
        return;
    }

    /**
     * Same as triggerToastMessage, but the toast stays up longer.
     */
    public void triggerLongToastMessage(String m) {
        Toast.makeText(getActivity().getApplicationContext(), m, Toast.LENGTH_LONG).show();
        return;
    }


}
