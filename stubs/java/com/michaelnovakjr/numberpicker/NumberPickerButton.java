// Stand-in for com.michaelnovakjr.numberpicker.NumberPickerButton (michaelnovakjr's number picker).
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class NumberPickerButton extends ImageButton {

    public NumberPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
