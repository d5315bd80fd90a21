/*
 * A TextView that takes the app typeface from PersistentData when it is inflated from XML.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.teltania.habitbull.helpers.PersistentData;

public class TypeFacedTextView extends TextView {

    public TypeFacedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setTypeface(PersistentData.getInstance(context).getTypeFace());
    }
}
