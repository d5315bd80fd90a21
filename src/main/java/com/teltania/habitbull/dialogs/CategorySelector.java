/*
 * Two-level category picker dialog. A spinner of level-one categories, headed by a "most popular"
 * entry, drives a grid of level-two categories read from DBAccess. Tapping a grid cell hands that
 * category's key to the listener and closes the dialog. show stores the full-screen flag in the
 * arguments, and build reads it back, fills the view through initiate and sets up buttons and
 * window. onActivityCreated picks the listener. Each spinner selection runs setLevel2, which
 * rebuilds the grid adapter together with the key array that grid clicks index into.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.TypeFacedArrayAdapter;
import com.teltania.habitbull.activities.HBActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.CategoryUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import java.util.ArrayList;

public class CategorySelector extends BaseDialogFragment {

    private static final String FULLSCREEN = "fullscreen";
    /**
     * Upper bound passed to getTopCategories for the "most popular" grid.
     */
    private static final int NR_OF_TOP_CATEGORIES_TO_DISPLAY = 10;
    public static String TAG = "CategorySelector";
    private Context context;
    private Spinner categoryLevelOne;
    private GridView categoryLevelTwo;
    private String levelOneCategorySelected, levelTwoCategorySelected;
    /**
     * Keys parallel to the displayed names. A level-one key sits at spinner position minus one,
     * because position 0 is the "most popular" entry, and a level-two key sits at the same index
     * as its grid cell.
     */
    private String[] levelOneCategoriesStringKeyArray, levelTwoCategoriesStringKeyArray;
    /**
     * Chosen in onActivityCreated from the explicit listener object, then the target fragment,
     * then the host activity; it stays null when none of them implements the interface.
     */
    CategorySelectorListener mListener;
    private View mainView;
    /**
     * Only the negative (cancel) button closes the dialog through this handler, and build attaches
     * that button only in non-full-screen mode.
     */
    private View.OnClickListener clickHandlerFirstOk = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.sdl__negative_button) {
                dismiss();
            }
        }
    };

    /**
     * Set just before a grid pick dismisses the dialog, so onDismiss keeps the fixed screen
     * orientation in place for what follows the selection.
     */
    private boolean clickNextDialog = false;
    private ArrayAdapter<String> adapterLevelTwo = null;

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Stretches the dialog window to fill the screen in both dimensions, whatever the
            // full-screen flag.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((TextView) getView().findViewById(R.id.sdl__title)).setTypeface(((HBActivity) getActivity()).getPersistentData().getTypeFace());


        final Fragment targetFragment = getTargetFragment();
        final Object listener = getListenerObject();
        if (listener != null && listener instanceof CategorySelectorListener) {
            mListener = (CategorySelectorListener) listener;
        } else if (targetFragment != null && targetFragment instanceof CategorySelectorListener) {
            mListener = (CategorySelectorListener) targetFragment;
        } else if (getActivity() instanceof CategorySelectorListener) {
            mListener = (CategorySelectorListener) getActivity();
        }

    }

    /**
     * Creates the dialog, keeps the listener object for onActivityCreated, stores the full-screen
     * flag in the arguments and shows it under TAG.
     */
    public static CategorySelector show(FragmentActivity context, Object listener, boolean fullScreen) {
        CategorySelector dialog = new CategorySelector();
        dialog.setListenerObject(listener);
        Bundle args = new Bundle();
        args.putBoolean(FULLSCREEN, fullScreen);
        dialog.setArguments(args);
        dialog.show(context.getSupportFragmentManager(), TAG);
        return dialog;

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Cancelling or dismissing without a pick releases the orientation lock; a grid pick
        // leaves it fixed.
        if (!clickNextDialog)
            ScreenUtils.unFixDefaultOrientation(context);
    }

    @Override
    public Builder build(Builder builder) {

        // The flag comes from the arguments written by show, so it is read again whenever the
        // dialog is rebuilt.
        final boolean fullScreen = getArguments().getBoolean(FULLSCREEN);

        context = getActivity();
        initiate(builder, fullScreen);

        // Non-full-screen mode gets a cancel button, while full-screen mode has none and is made
        // non-cancelable, so leaving it needs a grid pick.
        if (!fullScreen) {
            builder.setNegativeButton(getString(R.string.cancel), clickHandlerFirstOk);
        } else {
            this.setCancelable(false);
        }

        // A fresh LayoutParams pins the dialog to the top centre and dims whatever lies behind it
        // at 0.7 opacity.
        final Window window = getDialog().getWindow();
        final WindowManager.LayoutParams wLP = new WindowManager.LayoutParams();
        wLP.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wLP.y = 0;
        wLP.dimAmount = 0.7f;
        window.setAttributes(wLP);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        if (fullScreen) {
            // Full-screen mode also sets a fixed window size in pixels.
            window.setLayout(1024, 1024);

        }

        return builder;
    }

    /**
     * Inflates the dark or light layout, then fills the level-one spinner and wires both click
     * handlers. It needs context to be set first, which build does just before calling it.
     */
    @SuppressLint("InflateParams")
    public void initiate(Builder builder, final boolean fullScreen) {

        if (PersistentData.getInstance(context).isDarkMode())
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_category_dark, null);
        else
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_category, null);

        builder.setView(mainView);

        builder.setTitle(context.getString(R.string.add_category_dialog_title));

        String[] level1ArrayString = DBAccess.getInstance(context).getAllLevel1Categories();

        String[] level1name = new String[level1ArrayString.length];
        levelOneCategoriesStringKeyArray = new String[level1ArrayString.length];
        for (int i = 0; i < level1ArrayString.length; i++) {
            // A database name becomes a string-resource name by dropping "&", spaces and hyphens
            // and lowercasing, so "Health & Fitness" becomes "healthfitness". getIdentifier then
            // finds the localized label, and the same key is stored for later lookups.
            String stringkey = level1ArrayString[i].replace("&", "").replace(" ", "").replace("-", "").toLowerCase();
            level1name[i] = context.getString(context.getResources().getIdentifier(stringkey, "string", context.getPackageName()));
            levelOneCategoriesStringKeyArray[i] = stringkey;
        }

        // The array is one longer than the category list, because slot 0 holds the localized "most
        // popular" label and every real category moves up one position.
        String[] combined = new String[level1name.length + 1];

        combined[0] = getString(R.string.mostpopular);
        for (int i = 1; i < combined.length; i++) {
            combined[i] = level1name[i - 1];
        }


        TypeFacedArrayAdapter adapterLevelOne;
        if (PersistentData.getInstance(context).isDarkMode())
            adapterLevelOne = new TypeFacedArrayAdapter<String>(context, R.layout.custom_simple_spinner_item_dark, combined);
        else
            adapterLevelOne = new TypeFacedArrayAdapter<String>(context, R.layout.custom_simple_spinner_item, combined);

        categoryLevelOne = (Spinner) mainView.findViewById(R.id.category_level_1);
        categoryLevelOne.setAdapter(adapterLevelOne);
        categoryLevelOne.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Position 0 stores the displayed "most popular" text itself, which setLevel2
                // compares against the same resource string. Other positions store the category
                // key instead.
                if (position == 0)
                    levelOneCategorySelected = parent.getSelectedItem().toString();
                else
                    levelOneCategorySelected = levelOneCategoriesStringKeyArray[position - 1];

                setLevel2();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        categoryLevelTwo = (GridView) mainView.findViewById(R.id.category_level_2);
        categoryLevelTwo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // levelTwoCategoriesStringKeyArray always belongs to the adapter last built by
                // setLevel2, so the grid position indexes it directly.
                levelTwoCategorySelected = levelTwoCategoriesStringKeyArray[position];

                mListener.onCategorySelected(levelTwoCategorySelected, fullScreen);
                clickNextDialog = true;
                dismiss();
            }
        });

    }

    /**
     * Rebuilds the grid for the current level-one choice. Nothing happens while no choice has been
     * made yet.
     */
    private void setLevel2() {
        if (levelOneCategorySelected != null) {
            String[] level2ArrayString;
            String[] level2name;

            // The "most popular" choice lists the top categories from the database; every other
            // choice lists the children of that level-one category.
            if (levelOneCategorySelected.equals(getString(R.string.mostpopular))) {
                ArrayList<String> top10Categories = DBAccess.getInstance(context).getTopCategories(NR_OF_TOP_CATEGORIES_TO_DISPLAY);

                level2name = new String[top10Categories.size()];
                levelTwoCategoriesStringKeyArray = new String[top10Categories.size()];

                for (int i = 0; i < top10Categories.size(); i++) {
                    String stringkey = top10Categories.get(i).replace("&", "").replace(" ", "").replace("-", "").toLowerCase();
                    level2name[i] = context.getString(context.getResources().getIdentifier(stringkey, "string", context.getPackageName()));
                    levelTwoCategoriesStringKeyArray[i] = stringkey;
                }


            } else {
                // The stored key is mapped back to its English name through
                // CategoryUtils.categoryKeyToEnglish before the database query.
                level2ArrayString = DBAccess.getInstance(context).getLevel2Categories(CategoryUtils.categoryKeyToEnglish.get(levelOneCategorySelected));
                level2name = new String[level2ArrayString.length];
                levelTwoCategoriesStringKeyArray = new String[level2ArrayString.length];

                for (int i = 0; i < level2ArrayString.length; i++) {
                    String stringkey = level2ArrayString[i].replace("&", "").replace(" ", "").replace("-", "").toLowerCase();
                    level2name[i] = context.getString(context.getResources().getIdentifier(stringkey, "string", context.getPackageName()));
                    levelTwoCategoriesStringKeyArray[i] = stringkey;
                }
            }


            // A new adapter replaces the old one each time, so the grid always shows the current
            // level-one choice.
            if (PersistentData.getInstance(context).isDarkMode())
                adapterLevelTwo = new TypeFacedArrayAdapter<String>(context, R.layout.custom_simple_gridview_item_dark, level2name);
            else
                adapterLevelTwo = new TypeFacedArrayAdapter<String>(context, R.layout.custom_simple_gridview_item, level2name);

            categoryLevelTwo.setAdapter(adapterLevelTwo);

        }
    }


}
