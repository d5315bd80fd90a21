/*
 * Shows a dialog fragment that displays an inflated tutorial layout, fills its image views with
 * habit-coloured bitmaps that follow the user's colour scheme, and fades the layout in. The static
 * show method packs the layout id, title and button text into the fragment's arguments and hands
 * the fragment to the activity's fragment manager. When the dialog library later calls build,
 * those arguments are read back, the layout is inflated into mainLayout, and then setCustomLayout
 * runs. The order matters: setCustomLayout does nothing until build has inflated mainLayout.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.utils.BitmapUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
* Class to show a simple tutorial (or any custom view) in a custom Layout within an AlertDialog.
* 
*/

public class CustomViewSimpleAlertDialog extends SimpleDialogFragment {
    
    /**
     * Fragment manager tag passed by show, so every dialog shown through it is registered under
     * this one tag.
     */
    public static String TAG = "custom_view";

    // argument keys
    private static final String ARG_LAYOUT_ID = "arg_layout_id";
    /**
     * These keys are written by show and read back by build, so both sides must use the same
     * constants.
     */
    private static final String ARG_TITLE_TEXT = "arg_title_text";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "arg_positive_button_text";

    // tutorial layout
    private View mainLayout;

    /**
    * Shows a simple AlertDialog with a custom layout
    * @param context Context
    * @param layoutId Resource id of layout
    * @param titleText Title of AlertDialog
    * @param positiveButtonText Text of positive button
    */
    public static void show(FragmentActivity context, int layoutId, String titleText, String positiveButtonText) {
        // create bundle with custom data
        Bundle args = new Bundle();
        // Values go into the arguments Bundle rather than fields because Android restores the
        // arguments when it recreates the fragment, for example after a rotation.
        args.putInt(ARG_LAYOUT_ID, layoutId);
        args.putString(ARG_TITLE_TEXT, titleText);
        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        // create dialog fragment instance
        CustomViewSimpleAlertDialog f = new CustomViewSimpleAlertDialog();
        // Arguments must be set before show, because build reads them with no null check.
        f.setArguments(args);
        // show instance
        f.show(context.getSupportFragmentManager(), CustomViewSimpleAlertDialog.TAG);
    }
   
    /**
    * Sets the custom layout for the tutorial
    */
    private void setCustomLayout() {
        // mainLayout is only assigned in build, so a call before that leaves the dialog untouched.
        if (mainLayout != null) {
            // find all necessary image views
            ImageView view0 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_success_image);
            // The inflated layout must contain every id looked up here. findViewById returns null
            // for a missing id, and the later setImageBitmap or setAlpha call would then throw a
            // NullPointerException.
            ImageView view0a = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_fail_image);
            ImageView view1a1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_1_a);
            ImageView view1a2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_1_b);
            ImageView view1a3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_1_c);
            ImageView view1b1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_2_a);
            ImageView view1b2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_2_b);
            ImageView view1b3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_2_c);
            ImageView view1c1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_3_a);
            ImageView view1c2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_3_b);
            ImageView view1c3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak_image_3_c);
            ImageView view2a1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_1_a);
            ImageView view2a2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_1_b);
            ImageView view2a3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_1_c);
            ImageView view2b2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_2_b);
            ImageView view2b3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_2_c);
            ImageView view2c1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_3_a);
            ImageView view2c2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_3_b);
            ImageView view2c3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak2_image_3_c);
            ImageView view3a1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_1_a);
            ImageView view3a2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_1_b);
            ImageView view3a3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_1_c);
            ImageView view3b1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_2_a);
            ImageView view3b2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_2_b);
                // The int overload of ImageView.setAlpha works on a 0 to 255 scale, so 255 draws
                // this image fully opaque.
                view3b2.setAlpha(255);
            ImageView view3b3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_2_c);
            ImageView view3c1 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_3_a);
            ImageView view3c2 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_3_b);
            ImageView view3c3 = (ImageView)mainLayout.findViewById(R.id.simple_tutorial_streak3_image_3_c);
            // get BitmapUtils instance and initialize its bitmaps if needed
            BitmapUtils utils = BitmapUtils.getInstance(getActivity());
            // Bitmaps are built lazily at 40 by 40 dp the first time any caller needs them; later
            // calls reuse the shared instance's bitmaps.
            if (!utils.isInitialized()) {
                utils.initializeBitmaps(ScreenUtils.dpToPx(40), ScreenUtils.dpToPx(40), false);
            }
            // create copies of bitmaps
            Bitmap circleboth = Bitmap.createBitmap(utils.getCircleBoth(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            Bitmap circleleft = Bitmap.createBitmap(utils.getCircleLeft(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            Bitmap circleright = Bitmap.createBitmap(utils.getCircleRight(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            Bitmap circleinnergreen = Bitmap.createBitmap(utils.getCircleInnerGreen(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            Bitmap circleinnerred = Bitmap.createBitmap(utils.getCircleInnerRed(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            Bitmap circleinneryellow = Bitmap.createBitmap(utils.getCircleInnerYellow(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            // The inner white circle, cross and check bitmaps take no habit colour, so they look
            // the same in every scheme.
            Bitmap circleinnerwhite = Bitmap.createBitmap(utils.getCircleInnerWhite());
            Bitmap circleinneryellowlight = Bitmap.createBitmap(utils.getCircleInnerYellowLight(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            Bitmap circleinnerblue = Bitmap.createBitmap(utils.getCircleInnerBlue(DBAccess.getInstance(getActivity()).getAllHabitColours()[0]));
            Bitmap crosslarge = Bitmap.createBitmap(utils.getCrossLarge());
            Bitmap crossyellowlarge = Bitmap.createBitmap(utils.getCrossYellowLarge());
            Bitmap checklarge = Bitmap.createBitmap(utils.getCheckLarge());
            // get color scheme and set bitmaps according to it
            String prefColorScheme = SharedPrefsUtils.getStringSharedPrefsDefault(getActivity(), R.string.pref_color_scheme, getActivity().getString(R.string.pref_color_scheme_0));
            // Scheme 0: green inner circles mark success, red marks failure, and yellow marks the
            // middle day of the third streak row. Only the first two columns of each row are set,
            // so the third-column views keep whatever the layout defines.
            if (prefColorScheme.equals(getActivity().getResources().getString(R.string.pref_color_scheme_0))) {
                view0.setImageBitmap(circleinnergreen);
                view0a.setImageBitmap(circleinnerred);
                view1a1.setImageBitmap(circleboth);
                view1a2.setImageBitmap(circleinnergreen);
                view1b1.setImageBitmap(circleboth);
                view1b2.setImageBitmap(circleinnergreen);
                view1c1.setImageBitmap(circleboth);
                view1c2.setImageBitmap(circleinnergreen);
                view2a1.setImageBitmap(circleleft);
                view2a2.setImageBitmap(circleinnergreen);
                view2b2.setImageBitmap(circleinnerred);
                view2c1.setImageBitmap(circleright);
                view2c2.setImageBitmap(circleinnergreen);
                view3a1.setImageBitmap(circleboth);
                view3a2.setImageBitmap(circleinnergreen);
                view3b1.setImageBitmap(circleboth);
                view3b2.setImageBitmap(circleinneryellow);
                view3c1.setImageBitmap(circleboth);
                view3c2.setImageBitmap(circleinnergreen);
            } else if (prefColorScheme.equals(getActivity().getResources().getString(R.string.pref_color_scheme_1))) {
                view0.setImageBitmap(circleinnerblue);
                view0a.setImageBitmap(circleinnerred);
                view1a1.setImageBitmap(circleboth);
                view1a2.setImageBitmap(circleinnerblue);
                view1b1.setImageBitmap(circleboth);
                view1b2.setImageBitmap(circleinnerblue);
                view1c1.setImageBitmap(circleboth);
                view1c2.setImageBitmap(circleinnerblue);
                view2a1.setImageBitmap(circleleft);
                view2a2.setImageBitmap(circleinnerblue);
                view2b2.setImageBitmap(circleinnerred);
                view2c1.setImageBitmap(circleright);
                view2c2.setImageBitmap(circleinnerblue);
                view3a1.setImageBitmap(circleboth);
                view3a2.setImageBitmap(circleinnerblue);
                view3b1.setImageBitmap(circleboth);
                view3b2.setImageBitmap(circleinneryellowlight);
                view3c1.setImageBitmap(circleboth);
                view3c2.setImageBitmap(circleinnerblue);
            } else {
                view0.setImageBitmap(checklarge);
                view0a.setImageBitmap(crosslarge);
                view1a1.setImageBitmap(circleboth);
                view1a2.setImageBitmap(circleinnerwhite);
                view1a3.setImageBitmap(checklarge);
                view1b1.setImageBitmap(circleboth);
                view1b2.setImageBitmap(circleinnerwhite);
                view1b3.setImageBitmap(checklarge);
                view1c1.setImageBitmap(circleboth);
                view1c2.setImageBitmap(circleinnerwhite);
                view1c3.setImageBitmap(checklarge);
                view2a1.setImageBitmap(circleleft);
                view2a2.setImageBitmap(circleinnerwhite);
                view2a3.setImageBitmap(checklarge);
                view2b2.setImageBitmap(circleinnerwhite);
                    // An image alpha of 0 hides the white inner circle in this cell, so only the
                    // cross in its third column is seen.
                    view2b2.setAlpha(0);
                view2b3.setImageBitmap(crosslarge);
                view2c1.setImageBitmap(circleright);
                view2c2.setImageBitmap(circleinnerwhite);
                view2c3.setImageBitmap(checklarge);
                view3a1.setImageBitmap(circleboth);
                view3a2.setImageBitmap(circleinnerwhite);
                view3a3.setImageBitmap(checklarge);
                view3b1.setImageBitmap(circleboth);
                view3b2.setImageBitmap(circleinnerwhite);
                view3b3.setImageBitmap(crossyellowlarge);
                    // 120 out of 255 draws the yellow cross at about 47 percent opacity.
                    view3b3.setAlpha(120);
                view3c1.setImageBitmap(circleboth);
                view3c2.setImageBitmap(circleinnerwhite);
                view3c3.setImageBitmap(checklarge);
            }
        }
    }

    /**
     * The dialog library calls this while creating the dialog. super.build runs first so the base
     * builder settings are in place before this class adds its view, title and button.
     */
    @Override
    @SuppressLint("NewApi")
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        // retrieve arguments
        BaseDialogFragment.Builder dialogBuilder = super.build(builder);
        // getArguments() is non-null only when the fragment was created through show; building an
        // instance any other way would throw here.
        String titleText = getArguments().getString(ARG_TITLE_TEXT);
        String positiveButtonText = getArguments().getString(ARG_POSITIVE_BUTTON_TEXT);
        // getInt returns 0 when the key is absent, and inflating resource id 0 would fail.
        int layoutId = getArguments().getInt(ARG_LAYOUT_ID);
        // create layout instance from resources
        mainLayout = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        // get and set custom layout
        setCustomLayout();
        // set background of layout to transparent
        mainLayout.setBackgroundColor(Color.TRANSPARENT);
        // hide view for now (for animation purposes)
        mainLayout.setVisibility(View.GONE);
        // set animation time (for newer API levels)
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        // set layout in dialog builder
        dialogBuilder.setView(mainLayout);
        // fade in main layout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Alpha is set to 0 before the view is made visible so the layout never flashes at
            // full opacity before the fade starts.
            mainLayout.setAlpha(0.0f);
            // Visibility is restored here because build hid the layout (GONE) just after inflating
            // it.
            mainLayout.setVisibility(View.VISIBLE);
            // The fade lasts three times the platform's short animation time; with a 200 ms short
            // time it takes 600 ms. setListener(null) clears any listener left on the view's
            // shared animator.
            mainLayout.animate().alpha(1).setDuration(shortAnimTime * 3).setListener(null);
        } else {
            // View.setAlpha(float) and animate() need API 11 (Honeycomb), so older devices simply
            // show the layout without a fade.
            mainLayout.setVisibility(View.VISIBLE);
        }
        // set title of dialog
        dialogBuilder.setTitle(titleText);
        // set text to positive button (if param is set)
        if (positiveButtonText != null) {
            // The positive button is added only when text was given; with null the dialog has no
            // positive button.
            dialogBuilder.setPositiveButton(positiveButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the positive button only closes the dialog; nothing else happens.
                    dismiss();
                }
            });
        }
        // The returned builder, with the custom view, title and optional button attached, is what
        // the library turns into the shown dialog.
        return dialogBuilder;
    }
}
