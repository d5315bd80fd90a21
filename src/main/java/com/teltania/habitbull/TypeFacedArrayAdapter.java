/*
 * An ArrayAdapter that applies the app's stored typeface to every row and dropdown view it
 * returns.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.teltania.habitbull.helpers.PersistentData;

public class TypeFacedArrayAdapter<T> extends ArrayAdapter<T> {

    public TypeFacedArrayAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return setTypeFace(super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return setTypeFace(super.getDropDownView(position, convertView, parent));
    }

    /**
     * Only views that are TextViews themselves are changed, so a row layout that wraps a TextView
     * keeps its font. The typeface is read again for each view.
     */
    private View setTypeFace(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(PersistentData.getInstance(getContext()).getTypeFace());
        }
        return view;
    }
}
