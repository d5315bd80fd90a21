/*
 * A CheckedTextView that gets the app typeface from PersistentData and dark grey text from every
 * constructor. In layout preview it skips both.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import com.teltania.habitbull.helpers.PersistentData;

public class TypeFacedCheckedTextView extends CheckedTextView {

    public TypeFacedCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public TypeFacedCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TypeFacedCheckedTextView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Layout preview tools report edit mode, so PersistentData is not reached there.
        if (!isInEditMode()) {
            setTypeface(PersistentData.getInstance(context).getTypeFace());
            setTextColor(getResources().getColor(R.color.dark_grey));
        }
    }
}
