/*
 * Time picker that releases the fixed screen orientation when dismissed. createBuilder reuses the
 * date picker's builder but passes this class, so the builder produces this time picker.
 */
package com.teltania.habitbull.dialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentManager;

import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.SimpleDatePickerDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleTimePickerDialogFragment;

public class CustomSimpleTimePickerDialogFragment extends SimpleTimePickerDialogFragment {

    public CustomSimpleTimePickerDialogFragment() {
    }

    /**
     * The builder creates instances of this class.
     */
    public static SimpleDatePickerDialogFragment.SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDatePickerDialogFragment.SimpleDialogBuilder(context, fragmentManager, CustomSimpleTimePickerDialogFragment.class);
    }

    // Releases the fixed screen orientation once the picker is gone, if still attached.
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
        if (getActivity() != null) {
            ScreenUtils.unFixDefaultOrientation(getActivity());
        }
    }
}
