// Stand-in for eu.inmite.android.lib.dialogs.BaseDialogBuilder (inmite styled dialogs, HabitBull's fork).
package eu.inmite.android.lib.dialogs;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public abstract class BaseDialogBuilder<T extends BaseDialogBuilder<T>> {

    public final static String ARG_REQUEST_CODE = "sdl__request_code";
    public final static String ARG_CANCELABLE_ON_TOUCH_OUTSIDE = "sdl__cancelable_oto";
    protected final static String ARG_TITLE = "sdl__title";
    protected final static String ARG_POSITIVE_BUTTON = "sdl__positive_button";
    protected final static String ARG_NEGATIVE_BUTTON = "sdl__negative_button";
    public final static String DEFAULT_TAG = "simple_dialog";

    protected final Context mContext;
    protected final FragmentManager mFragmentManager;
    protected final Class<? extends BaseDialogFragment> mClass;

    private CharSequence mTitle;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private Fragment mTargetFragment;
    private Object mListenerObject;
    private int mRequestCode = 0;
    private boolean mCancelable = true;
    private boolean mCancelableOnTouchOutside = true;

    public BaseDialogBuilder(Context context, FragmentManager fragmentManager, Class<? extends BaseDialogFragment> clazz) {
        mContext = context.getApplicationContext();
        mFragmentManager = fragmentManager;
        mClass = clazz;
    }

    protected abstract T self();

    protected abstract Bundle prepareArguments();

    public T setTitle(int titleResourceId) {
        mTitle = mContext.getText(titleResourceId);
        return self();
    }

    public T setTitle(CharSequence title) {
        mTitle = title;
        return self();
    }

    public T setPositiveButtonText(int textResourceId) {
        mPositiveButtonText = mContext.getText(textResourceId);
        return self();
    }

    public T setPositiveButtonText(CharSequence text) {
        mPositiveButtonText = text;
        return self();
    }

    public T setNegativeButtonText(int textResourceId) {
        mNegativeButtonText = mContext.getText(textResourceId);
        return self();
    }

    public T setNegativeButtonText(CharSequence text) {
        mNegativeButtonText = text;
        return self();
    }

    public T setCancelable(boolean cancelable) {
        mCancelable = cancelable;
        return self();
    }

    public T setCancelableOnTouchOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        if (cancelable) {
            mCancelable = true;
        }
        return self();
    }

    public T setTargetFragment(Fragment fragment, int requestCode) {
        mTargetFragment = fragment;
        mRequestCode = requestCode;
        return self();
    }

    public T setListenerObject(Object listenerObject, int requestCode) {
        mListenerObject = listenerObject;
        mRequestCode = requestCode;
        return self();
    }

    public DialogFragment show() {
        Bundle args = prepareArguments();
        args.putCharSequence(ARG_TITLE, mTitle);
        args.putCharSequence(ARG_POSITIVE_BUTTON, mPositiveButtonText);
        args.putCharSequence(ARG_NEGATIVE_BUTTON, mNegativeButtonText);
        args.putInt(ARG_REQUEST_CODE, mRequestCode);
        args.putBoolean(ARG_CANCELABLE_ON_TOUCH_OUTSIDE, mCancelableOnTouchOutside);

        BaseDialogFragment fragment = (BaseDialogFragment) Fragment.instantiate(mContext, mClass.getName(), args);
        if (mTargetFragment != null) {
            fragment.setTargetFragment(mTargetFragment, mRequestCode);
        }
        fragment.setListenerObject(mListenerObject);
        fragment.setCancelable(mCancelable);
        fragment.show(mFragmentManager, DEFAULT_TAG);
        return fragment;
    }
}
