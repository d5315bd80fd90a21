// Stand-in for eu.inmite.android.lib.dialogs.SimpleDialogFragment (inmite styled dialogs, HabitBull's fork).
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentManager;

public class SimpleDialogFragment extends BaseDialogFragment {

    protected final static String ARG_MESSAGE = "sdl__message";
    protected final static String ARG_NEUTRAL_BUTTON = "sdl__neutral_button";

    public static SimpleDialogBuilder createBuilder(Context context, FragmentManager fragmentManager) {
        return new SimpleDialogBuilder(context, fragmentManager, SimpleDialogFragment.class);
    }

    @Override
    protected Builder build(Builder builder) {
        Bundle args = getArguments();
        if (args == null) {
            return builder;
        }
        CharSequence title = args.getCharSequence(BaseDialogBuilder.ARG_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        CharSequence message = args.getCharSequence(ARG_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        CharSequence positiveButtonText = args.getCharSequence(BaseDialogBuilder.ARG_POSITIVE_BUTTON);
        if (!TextUtils.isEmpty(positiveButtonText)) {
            builder.setPositiveButton(positiveButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogListener listener = getDialogListener(ISimpleDialogListener.class);
                    if (listener != null) {
                        listener.onPositiveButtonClicked(getRequestCode());
                    }
                    dismiss();
                }
            });
        }
        CharSequence negativeButtonText = args.getCharSequence(BaseDialogBuilder.ARG_NEGATIVE_BUTTON);
        if (!TextUtils.isEmpty(negativeButtonText)) {
            builder.setNegativeButton(negativeButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogListener listener = getDialogListener(ISimpleDialogListener.class);
                    if (listener != null) {
                        listener.onNegativeButtonClicked(getRequestCode());
                    }
                    dismiss();
                }
            });
        }
        CharSequence neutralButtonText = args.getCharSequence(ARG_NEUTRAL_BUTTON);
        if (!TextUtils.isEmpty(neutralButtonText)) {
            builder.setNeutralButton(neutralButtonText, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ISimpleDialogListener listener = getDialogListener(ISimpleDialogListener.class);
                    if (listener != null) {
                        listener.onNeutralButtonClicked(getRequestCode());
                    }
                    dismiss();
                }
            });
        }
        return builder;
    }

    public static class SimpleDialogBuilder extends BaseDialogBuilder<SimpleDialogBuilder> {

        private CharSequence mMessage;
        private CharSequence mNeutralButtonText;

        protected SimpleDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends SimpleDialogFragment> clazz) {
            super(context, fragmentManager, clazz);
        }

        @Override
        protected SimpleDialogBuilder self() {
            return this;
        }

        public SimpleDialogBuilder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public SimpleDialogBuilder setNeutralButtonText(int textResourceId) {
            mNeutralButtonText = mContext.getText(textResourceId);
            return this;
        }

        @Override
        protected Bundle prepareArguments() {
            Bundle args = new Bundle();
            args.putCharSequence(ARG_MESSAGE, mMessage);
            args.putCharSequence(ARG_NEUTRAL_BUTTON, mNeutralButtonText);
            return args;
        }
    }
}
