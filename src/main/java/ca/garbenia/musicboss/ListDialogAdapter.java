package ca.garbenia.musicboss;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class ListDialogAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	String[] entryTitles;
	SharedPreferences mSharedPreferences;
	private static final String TAG = "ListDialogAdapter";

	ListDialogAdapter(Context context, String[] titles) {

		this.context = context;
		inflater = LayoutInflater.from(context);
		entryTitles = titles;
	}

	@Override
	public int getCount() {
		// Return the size of the String Array that passed in at construction
		return entryTitles.length;
	}

	@Override
	public Object getItem(int arg0) {
		return entryTitles[arg0];
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Get 'List dialog row item' layout
		convertView = inflater.inflate(R.layout.list_dialog_row, parent, false);

		TextView lineText = (TextView) convertView
				.findViewById(R.id.tv_list_dialog_text);

		lineText.setText(entryTitles[position]);

		return convertView;
	}

	// Simple method for creating a toast message when it is needed
	public void triggerToastMessage(String m) {
		Toast toast = Toast.makeText(context, m, Toast.LENGTH_SHORT);
		toast.show();
	}

}
