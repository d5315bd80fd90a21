// Stand-in for eu.inmite.android.lib.dialogs.BaseDialogFragment (inmite styled dialogs, HabitBull's fork).
package eu.inmite.android.lib.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

public abstract class BaseDialogFragment extends DialogFragment {

    private Object mListenerObject;
    private Fragment mTargetFragmentAtCreation;

    public void setListenerObject(Object listenerObject) {
        mListenerObject = listenerObject;
    }

    public Object getListenerObject() {
        return mListenerObject;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // kept so that a target dismissed while this dialog is open still gets the answer
        mTargetFragmentAtCreation = getTargetFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Bundle args = getArguments();
        if (args != null && args.containsKey(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE)) {
            dialog.setCanceledOnTouchOutside(args.getBoolean(BaseDialogBuilder.ARG_CANCELABLE_ON_TOUCH_OUTSIDE));
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return build(new Builder(getActivity(), inflater, container)).create();
    }

    protected abstract Builder build(Builder builder);

    protected Button getPositiveButton() {
        return getView() == null ? null : (Button) getView().findViewById(R.id.sdl__positive_button);
    }

    protected int getRequestCode() {
        Bundle args = getArguments();
        return args == null ? 0 : args.getInt(BaseDialogBuilder.ARG_REQUEST_CODE, 0);
    }

    // The listener object if it is one, else the target fragment, else the activity.
    protected <L> L getDialogListener(Class<L> listenerClass) {
        if (listenerClass.isInstance(mListenerObject)) {
            return listenerClass.cast(mListenerObject);
        }
        Fragment targetFragment = getTargetFragment() != null ? getTargetFragment() : mTargetFragmentAtCreation;
        if (listenerClass.isInstance(targetFragment)) {
            return listenerClass.cast(targetFragment);
        }
        if (listenerClass.isInstance(getActivity())) {
            return listenerClass.cast(getActivity());
        }
        return null;
    }

    public static class Builder {

        private final Context mContext;
        private final LayoutInflater mInflater;
        private final ViewGroup mContainer;

        private CharSequence mTitle;
        private CharSequence mMessage;
        private View mView;
        private ListAdapter mListAdapter;
        private int mListCheckedItemIdx;
        private AdapterView.OnItemClickListener mOnItemClickListener;
        private CharSequence mPositiveButtonText;
        private View.OnClickListener mPositiveButtonListener;
        private CharSequence mNegativeButtonText;
        private View.OnClickListener mNegativeButtonListener;
        private CharSequence mNeutralButtonText;
        private View.OnClickListener mNeutralButtonListener;

        public Builder(Context context, LayoutInflater inflater, ViewGroup container) {
            mContext = context;
            mInflater = inflater;
            mContainer = container;
        }

        public Context getContext() {
            return mContext;
        }

        public Builder setTitle(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder setMessage(CharSequence message) {
            mMessage = message;
            return this;
        }

        public Builder setView(View view) {
            mView = view;
            return this;
        }

        public Builder setItems(ListAdapter listAdapter, int checkedItemIdx, AdapterView.OnItemClickListener listener) {
            mListAdapter = listAdapter;
            mListCheckedItemIdx = checkedItemIdx;
            mOnItemClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(CharSequence text, View.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonListener = listener;
            return this;
        }

        public Builder setNegativeButton(CharSequence text, View.OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeButtonListener = listener;
            return this;
        }

        public Builder setNeutralButton(CharSequence text, View.OnClickListener listener) {
            mNeutralButtonText = text;
            mNeutralButtonListener = listener;
            return this;
        }

        public View create() {
            View root = mInflater.inflate(R.layout.sdl__dialog, mContainer, false);

            TextView title = (TextView) root.findViewById(R.id.sdl__title);
            title.setText(mTitle);
            title.setVisibility(TextUtils.isEmpty(mTitle) ? View.GONE : View.VISIBLE);

            LinearLayout content = (LinearLayout) root.findViewById(R.id.sdl__content);
            int padding = (int) (16 * mContext.getResources().getDisplayMetrics().density);
            if (!TextUtils.isEmpty(mMessage)) {
                TextView message = new TextView(mContext);
                message.setText(mMessage);
                message.setPadding(padding, padding / 2, padding, padding / 2);
                content.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (mView != null) {
                if (mView.getLayoutParams() == null) {
                    content.addView(mView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    content.addView(mView);
                }
            }
            if (mListAdapter != null) {
                ListView list = new ListView(mContext);
                list.setAdapter(mListAdapter);
                list.setOnItemClickListener(mOnItemClickListener);
                if (mListCheckedItemIdx >= 0 && mListCheckedItemIdx < mListAdapter.getCount()) {
                    list.setSelection(mListCheckedItemIdx);
                }
                content.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }

            boolean anyButton = setButton((Button) root.findViewById(R.id.sdl__positive_button), mPositiveButtonText, mPositiveButtonListener);
            anyButton |= setButton((Button) root.findViewById(R.id.sdl__negative_button), mNegativeButtonText, mNegativeButtonListener);
            anyButton |= setButton((Button) root.findViewById(R.id.sdl__neutral_button), mNeutralButtonText, mNeutralButtonListener);
            root.findViewById(R.id.sdl__button_panel).setVisibility(anyButton ? View.VISIBLE : View.GONE);
            return root;
        }

        private boolean setButton(Button button, CharSequence text, View.OnClickListener listener) {
            if (TextUtils.isEmpty(text)) {
                button.setVisibility(View.GONE);
                return false;
            }
            button.setText(text);
            button.setOnClickListener(listener);
            button.setVisibility(View.VISIBLE);
            return true;
        }
    }
}
