/*
 * A ListPreference whose title row gets the app typeface and dark grey text each time its view is
 * created. The context from the constructor is kept for those lookups.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.graphics.Color;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.habitbull.helpers.PersistentData;

public class TypeFacedListPreference extends ListPreference {

    private Context context;

    public TypeFacedListPreference(Context context) {
        super(context);
        this.context = context;
    }

    public TypeFacedListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Takes the standard preference view and restyles only its title TextView.
        View view = super.onCreateView(parent);

        TextView titleView = (TextView)view.findViewById(android.R.id.title);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(PersistentData.getInstance(context).getTypeFace());
        // Set after the black color above, so dark grey is the color shown.
        titleView.setTextColor(context.getResources().getColor(R.color.dark_grey));

        return view;
    }
}
