/*
 * Backs the colour-picker list with a list of ARGB colour ints, one row per entry; the row count,
 * item and id all come from the row's position, and each row is a swatch view filled with its
 * colour.
 */
package ca.garbenia.musicboss;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter of the colour-picker dialog: one row per colour, shown as a swatch.
 */
public class ColorPickerListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<Integer> colors;

    public ColorPickerListAdapter( Context context, ArrayList<Integer> colors ) {
        this.context = context;
        // The caller's list is kept by reference, so it must not shrink while the list view still
        // shows rows from it.
        this.colors = colors;
    }

    @Override
    public int getCount() {
        return colors.size();
    }

    /** Returns the colour (an Integer) of the row. */
    @Override
    public Object getItem( int position ) {
        return colors.get( position );
    }

    @Override
    public long getItemId( int position ) {
        // The position is the id, so ids change when entries are added or removed.
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // A recycled row is reused as it is and only its swatch colour is set again, so the row
        // layout must hold nothing else that differs from row to row.
        if ( convertView == null )
            convertView = LayoutInflater.from( context ).inflate( R.layout.color_picker_row, parent, false );
        convertView.findViewById( R.id.color_picker_swatch ).setBackgroundColor( colors.get( position ) );
        return convertView;
    }
}
