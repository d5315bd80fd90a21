/*
 * Shows a dialog built from a caller-given layout that previews a bitmap of the calendar
 * fragment's view. Its positive button saves that bitmap to external storage and opens a share
 * chooser for it. show packs the layout id, texts and weekly flag into fragment arguments, which
 * build reads back. The bitmap is drawn lazily and cached, so the preview and the shared file are
 * the same picture. onDismiss switches the calendar back to weekly mode when the flag says so. The
 * host activity must be a CalendarActivity, because it is cast to one in several places.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.ExternalMemoryUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import java.io.File;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;
import eu.inmite.android.lib.dialogs.SimpleDialogFragment;

/**
 * Shows a picture of the calendar (the habit's progress) and shares it as an image.
 */
public class ShareImageSimpleAlertDialog extends SimpleDialogFragment {

    /**
     * Tag under which show adds this fragment to the activity's fragment manager.
     */
    public static String TAG = "share_image_dialog";

    // argument keys
    private static final String ARG_LAYOUT_ID = "arg_layout_id";
    private static final String ARG_TITLE_TEXT = "arg_title_text";
    private static final String ARG_POSITIVE_BUTTON_TEXT = "arg_positive_button_text";
    private static final String ARG_IS_WEEKLY = "arg_is_weekly";

    /**
     * Kept so the runnable posted in build can find the preview ImageView after build has
     * returned.
     */
    private View mainLayout;
    /**
     * Null until getShareBitmap first runs; after that the preview and shareImage both reuse it.
     */
    private Bitmap shareBitmap;

    /**
     * @param isWeekly whether the calendar was in weekly mode before it was switched to the month for the picture
     */
    public static void show(FragmentActivity context, int layoutId, String titleText, String positiveButtonText, boolean isWeekly) {
        // The values go into fragment arguments rather than fields, so they are available again
        // when the framework recreates the fragment.
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT_ID, layoutId);
        args.putString(ARG_TITLE_TEXT, titleText);
        args.putString(ARG_POSITIVE_BUTTON_TEXT, positiveButtonText);
        args.putBoolean(ARG_IS_WEEKLY, isWeekly);
        ShareImageSimpleAlertDialog f = new ShareImageSimpleAlertDialog();
        f.setArguments(args);
        f.show(context.getSupportFragmentManager(), ShareImageSimpleAlertDialog.TAG);
    }

    @Override
    @SuppressLint("NewApi")
    public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
        BaseDialogFragment.Builder dialogBuilder = super.build(builder);
        String titleText = getArguments().getString(ARG_TITLE_TEXT);
        String positiveButtonText = getArguments().getString(ARG_POSITIVE_BUTTON_TEXT);
        int layoutId = getArguments().getInt(ARG_LAYOUT_ID);

        // Inflated without a parent; the builder gets it as the whole dialog body.
        mainLayout = LayoutInflater.from(getActivity()).inflate(layoutId, null);
        dialogBuilder.setView(mainLayout);
        dialogBuilder.setTitle(titleText);

        // take the picture once the calendar has been laid out in its new mode
        final View calendarLayout = ((CalendarActivity) getActivity()).getCalendarFragment().getView();
        // Posting defers the capture until after the pending layout pass, so the calendar's width
        // and height reflect its new mode. Drawing at once could give a zero size, which
        // Bitmap.createBitmap rejects.
        calendarLayout.post(new Runnable() {
            @Override
            public void run() {
                // Skips the capture if the dialog was removed before the runnable ran, when
                // getActivity could be null.
                if (isAdded()) {
                    ((ImageView) mainLayout.findViewById(R.id.share_image_preview)).setImageBitmap(getShareBitmap());
                }
            }
        });

        dialogBuilder.setPositiveButton(positiveButtonText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing runs before dismiss, while the calendar is still in the mode used for
                // the picture, since onDismiss may switch it back to weekly.
                shareImage();
                dismiss();
            }
        });
        return dialogBuilder;
    }

    /**
     * Creates an ARGB_8888 bitmap the size of the calendar view and draws the view onto it. For
     * example, a 1080×1500 view takes 1080·1500·4 ≈ 6.5 MB.
     */
    private Bitmap getShareBitmap() {
        if (shareBitmap == null) {
            View calendarLayout = ((CalendarActivity) getActivity()).getCalendarFragment().getView();
            shareBitmap = Bitmap.createBitmap(calendarLayout.getWidth(), calendarLayout.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(shareBitmap);
            // The background is filled first, so transparent parts of the view come out in the
            // theme's colour instead of transparent.
            if (PersistentData.getInstance(getActivity()).isDarkMode()) {
                canvas.drawColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker));
            } else {
                canvas.drawColor(Color.WHITE);
            }
            calendarLayout.draw(canvas);
        }
        return shareBitmap;
    }

    // Saves the picture to /sdcard/HabitBull and offers it to the apps that take an image
    private void shareImage() {
        // Makes sure the target folder exists; if it is already there, mkdirs returns false and
        // nothing changes.
        new File(ExternalMemoryUtils.EXTERNAL_ROOT, ExternalMemoryUtils.FOLDER_NAME).mkdirs();
        File file = ExternalMemoryUtils.saveBitmapInExternalStorage(getActivity(), getShareBitmap());
        // A null file means nothing was written, so only an error toast is shown and no chooser
        // opens.
        if (file == null) {
            Toast.makeText(getActivity(), R.string.somethingwentwrongtrylater, Toast.LENGTH_LONG).show();
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/png");
        sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.choosemedium)));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // If the fragment is already detached from its activity, neither the weekly mode nor the
        // orientation is restored.
        if (getActivity() != null) {
            // back to the mode the calendar was in before the picture
            if (getArguments().getBoolean(ARG_IS_WEEKLY)) {
                ((CalendarActivity) getActivity()).changeWeeklyModeTo(true, true);
            }
            ScreenUtils.unFixDefaultOrientation(getActivity());
        }
    }
}
