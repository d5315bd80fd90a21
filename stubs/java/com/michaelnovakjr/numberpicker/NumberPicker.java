// Stand-in for com.michaelnovakjr.numberpicker.NumberPicker (HabitBull's fork of michaelnovakjr's number picker).
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {

    // Maps a picker position to its text and back.
    public interface Formatter {
        String toString(int value);

        int fromString(String str);
    }

    private final EditText mText;
    private Formatter mFormatter;
    private int mStart = 0;
    private int mEnd = 200;
    private int mCurrent;
    private int mChangeBy = 1;
    private int mFormatType = 0;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
        mText = (EditText) findViewById(R.id.numpicker_input);
        mText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateInput(v);
                }
            }
        });
        findViewById(R.id.increment).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput(mText);
                changeCurrent(mCurrent + mChangeBy);
            }
        });
        findViewById(R.id.decrement).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                validateInput(mText);
                changeCurrent(mCurrent - mChangeBy);
            }
        });
        updateTextInputType();
        updateView();
    }

    public EditText getText() {
        return mText;
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        updateView();
    }

    public Formatter getFormatter() {
        return mFormatter;
    }

    // 0: signed decimal numbers, 1: signed whole numbers, 2: text
    public void setFormatType(int formatType) {
        mFormatType = formatType;
    }

    public void updateTextInputType() {
        switch (mFormatType) {
            case 0:
                mText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            case 1:
                mText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                break;
            default:
                mText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    public void setChangeBy(int changeBy) {
        mChangeBy = changeBy;
    }

    public void setRange(int start, int end) {
        mStart = start;
        mEnd = end;
        mCurrent = Math.max(mStart, Math.min(mEnd, mCurrent));
        updateView();
    }

    public void setCurrent(int current) {
        mCurrent = current;
        updateView();
    }

    public int getCurrent() {
        return mCurrent;
    }

    // Takes what was typed into the input when it is a position within the range.
    public void validateInput(View v) {
        String str = String.valueOf(((EditText) v).getText()).trim();
        try {
            int value = mFormatter != null ? mFormatter.fromString(str) : Integer.parseInt(str);
            if (value >= mStart && value <= mEnd) {
                mCurrent = value;
            }
        } catch (NumberFormatException e) {
            // not a value: keep the current one
        }
        updateView();
    }

    private void changeCurrent(int current) {
        mCurrent = Math.max(mStart, Math.min(mEnd, current));
        updateView();
    }

    private void updateView() {
        mText.setText(mFormatter != null ? mFormatter.toString(mCurrent) : String.valueOf(mCurrent));
        mText.setSelection(mText.getText().length());
    }
}
