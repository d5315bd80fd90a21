/*
 * List-selection dialog whose items are rendered as HTML in dark- or light-themed rows. Tapping a
 * row reports the raw item string, its position and the full-screen argument to a listener, then
 * dismisses. show stores the title, items and full-screen flag in the arguments and writes the
 * list-sizing flag to a static field. build reads the arguments back, and onActivityCreated picks
 * the listener and sets the title typeface.
 */
package com.teltania.habitbull.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.HBActivity;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class CustomSelectorAlertDialog extends BaseDialogFragment {

    public static String TAG = "custom_selector_alertdialog";

    /**
     * Argument flag that makes the dialog non-cancelable and is passed on to the listener.
     */
    private static final String FULLSCREEN = "fullscreen";
    private static String ARG_TITLE = "title";
    private static String ARG_ITEMS = "items";
    /**
     * Static, so it is shared by every instance; the latest show call decides whether onStart
     * stretches the window.
     */
    private static boolean fullScreen;
    /**
     * Assigned directly by show rather than taken from the arguments, which is why onDismiss
     * checks it for null.
     */
    private Context context;

    CustomSelectorAlertDialogListener mListener;

    /**
     * Set when an item is picked, so onDismiss leaves the fixed orientation in place for the next
     * step.
     */
    private boolean clickNextDialog = false;


    @Override
    public void onStart() {
        super.onStart();

        if (fullScreen) {
            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    /**
     * Two separate flags are used here: fullscreen goes into the arguments and controls
     * cancelability and the listener callback, while fullScreenList goes into the static field and
     * controls window size.
     */
    public static void show(FragmentActivity context, String title, String[] items, Object listener, boolean fullscreen, boolean fullScreenList) {
        fullScreen = fullScreenList;

        CustomSelectorAlertDialog dialog = new CustomSelectorAlertDialog();
        dialog.context = context;
        dialog.setListenerObject(listener);
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putBoolean(FULLSCREEN, fullscreen);
        args.putStringArray(ARG_ITEMS, items);
        dialog.setArguments(args);
        dialog.show(context.getSupportFragmentManager(), TAG);

    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Fragment targetFragment = getTargetFragment();
        final Object listener = getListenerObject();
        // The listener is taken from the explicit listener object first, then from the target
        // fragment, then from the activity. If none of them implements the interface, mListener
        // stays null.
        if (listener != null && listener instanceof CustomSelectorAlertDialogListener) {
            mListener = (CustomSelectorAlertDialogListener) listener;
        } else if (targetFragment != null && targetFragment instanceof CustomSelectorAlertDialogListener) {
            mListener = (CustomSelectorAlertDialogListener) targetFragment;
        } else if (getActivity() instanceof CustomSelectorAlertDialogListener) {
            mListener = (CustomSelectorAlertDialogListener) getActivity();
        }


        ((TextView) getView().findViewById(R.id.sdl__title)).setTypeface(((HBActivity) getActivity()).getPersistentData().getTypeFace());


    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The lock is released only when the dialog closes without a pick and the context set by
        // show is present.
        if ((!clickNextDialog) && (context != null))
            ScreenUtils.unFixDefaultOrientation(context);
    }

    @Override
    public Builder build(Builder builder) {

        final boolean fullScreen = getArguments().getBoolean(FULLSCREEN);

        if (fullScreen) {
            setCancelable(false);
        }


        builder.setTitle(getTitle());

        builder.setItems(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getItems()) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused as they are. Only new rows inflate the dark or light
                // grey-box layout, which must provide android.R.id.text1.
                if (convertView == null)
                    if (PersistentData.getInstance(context).isDarkMode())
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.default_listview_item_grey_box_dark, null);
                    else
                        convertView = LayoutInflater.from(getActivity()).inflate(R.layout.default_listview_item_grey_box, null);
                TextView tv = (TextView) convertView.findViewById(android.R.id.text1);

                tv.setTypeface(((HBActivity) getActivity()).getPersistentData().getTypeFace());
                // Items are shown as HTML, but the listener receives the raw string. An item
                // "<b>Daily</b>" is displayed bold and reported as "<b>Daily</b>".
                tv.setText(Html.fromHtml(getItem(position)));
                return convertView;
            }
        }, 0, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // With no listener, a tap does nothing and the dialog stays open.
                if (mListener != null) {
                    mListener.onListItemSelected(getItems()[position], position, fullScreen);
                    clickNextDialog = true;
                    dismiss();
                }
            }

        });

        return builder;
    }

    private String getTitle() {
        return getArguments().getString(ARG_TITLE);
    }

    private String[] getItems() {
        return getArguments().getStringArray(ARG_ITEMS);
    }

}
