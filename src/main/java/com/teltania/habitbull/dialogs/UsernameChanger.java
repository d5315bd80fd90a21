/*
 * Shows a dialog that the user cannot cancel, where they choose a username; the name is checked
 * with the server and saved if free. build reads the arguments set by show, inflates the layout
 * through initiate and wires both buttons to one click listener. A valid OK press sets the blocked
 * flag and starts a worker thread that asks DiscussionUtils whether the name exists. The worker
 * posts the answer to checkUsernameHandler on the main looper. A free name starts a second worker,
 * whose reply goes to changeUsernameHandler. On success the listener chosen in onActivityCreated
 * receives the new name, and the dialog dismisses itself.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.DiscussionUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class UsernameChanger extends BaseDialogFragment {
    /**
     * Tag under which show adds the dialog to the support fragment manager.
     */
    public static String TAG = "UsernameChanger";
    private View mainView;

    /**
     * Bundle keys. The default-name and first-time keys carry arguments from show to build, and
     * the other two carry worker results into the two handlers.
     */
    private static final String DEFAULT_USERNAME_TO_PASS = "default_username_to_pass";
    private static final String CHECK_USERNAME_TO_PASS = "check_username_to_pass";
    private static final String CHANGE_USERNAME_TO_PASS = "change_username_to_pass";
    private static final String IS_FIRST_TIME = "is_first_time";
    /**
     * Inclusive length bounds, checked before any network call: 3 to 50 characters, so "ab" is
     * rejected as too short and "abc" passes.
     */
    private static final int MIN_USERNAME_LENGTH = 3;
    private static final int MAX_USERNAME_LENGTH = 50;
    private EditText usernameEdit;
    private TextView usernameResult;
    private ProgressBar usernameProgress;

    private Context context;
    /**
     * Name prefilled in the field. If the server reports that a checked name exists and it equals
     * this one, the dialog treats the name as unchanged and closes.
     */
    private String defaultUsername;
    /**
     * Snapshot of the field taken at the OK press. Both worker threads and both handlers read it,
     * so it must not change while blocked is true.
     */
    private String checkedUsername;

    /**
     * Stays null when no candidate implements the interface, and changeUsernameHandler then skips
     * the callback.
     */
    UsernameChangerListener mListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((TextView) getView().findViewById(R.id.sdl__title)).setTypeface(PersistentData.getInstance(context).getTypeFace());
        Fragment fragment = getTargetFragment();

        // Lookup order is the object given to show, then the target fragment, then the host
        // activity; the first one that implements UsernameChangerListener is used.
        Object hostParent = getListenerObject();
        if (hostParent != null && hostParent instanceof UsernameChangerListener) {
            mListener = (UsernameChangerListener) hostParent;
        } else if (fragment != null && fragment instanceof UsernameChangerListener) {
            mListener = (UsernameChangerListener) fragment;
        } else if (getActivity() instanceof UsernameChangerListener) {
            mListener = (UsernameChangerListener) getActivity();
        }
    }

    /**
     * Creates, shows and returns the dialog. setCancelable(false) stops the back key and outside
     * touches from closing it, so its buttons are the only way out.
     */
    public static UsernameChanger show(FragmentActivity ctx, Object hostParent, String defaultUsername, boolean isFirstTime) {
        UsernameChanger fragment = new UsernameChanger();
        fragment.setListenerObject(hostParent);
        fragment.setCancelable(false);
        fragment.show(ctx.getSupportFragmentManager(), TAG);
        Bundle args = new Bundle();
        args.putString(DEFAULT_USERNAME_TO_PASS, defaultUsername);
        args.putBoolean(IS_FIRST_TIME, isFirstTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public Builder build(Builder builder) {
        // context must be set before initiate, which uses it for the dark-mode check and the title
        // strings.
        context = getActivity();

        Bundle arguments = this.getArguments();
        defaultUsername = arguments.getString(DEFAULT_USERNAME_TO_PASS);
        boolean isFirstTime = arguments.getBoolean(IS_FIRST_TIME);
        initiate(builder, defaultUsername, isFirstTime);
        // Both buttons share one listener, which tells them apart by view id.
        builder.setNegativeButton(getString(R.string.cancel), clickHandlerFirstOk);
        builder.setPositiveButton(getString(R.string.ok), clickHandlerFirstOk);

        // Pins the dialog to the top centre of the screen and dims the content behind it by 70
        // percent.
        final Window window = getDialog().getWindow();
        WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();

        wlp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wlp.y = 0;
        wlp.dimAmount = 0.7f;
        window.setAttributes(wlp);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        return builder;
    }

    /**
     * True while a server request is in flight. Every click, Cancel included, is ignored until a
     * handler clears it.
     */
    private boolean blocked = false;
    private View.OnClickListener clickHandlerFirstOk = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (!blocked) {
                switch (view.getId()) {
                    case R.id.sdl__negative_button:
                        dismiss();
                        break;
                    case R.id.sdl__positive_button:
                        // Length is measured on the raw text, spaces included. An out-of-range
                        // name only updates the message and starts no request.
                        if (usernameEdit.getText().toString().length() < MIN_USERNAME_LENGTH) {
                            usernameResult.setText(getString(R.string.username_too_short));
                        } else if (usernameEdit.getText().toString().length() > MAX_USERNAME_LENGTH) {
                            usernameResult.setText(getString(R.string.username_too_long));
                        } else {
                            // Blocks further clicks and swaps the message for the progress bar. It
                            // also snapshots the name before the network work leaves the main
                            // thread.
                            blocked = true;
                            checkedUsername = usernameEdit.getText().toString();
                            usernameProgress.setVisibility(View.VISIBLE);
                            usernameResult.setVisibility(View.GONE);

                            // The existence check runs off the main thread, and its string result
                            // is posted back to checkUsernameHandler on the main looper.
                            Thread t = new Thread() {
                                public void run() {
                                    String result = DiscussionUtils.checkUsernameExists(checkedUsername);
                                    Bundle b = new Bundle();
                                    Message msg = new Message();
                                    b.putString(CHECK_USERNAME_TO_PASS, result);
                                    msg.setData(b);
                                    checkUsernameHandler.sendMessage(msg);
                                }
                            };
                            t.start();
                        }
                        break;
                }
            }
        }
    };

    /**
     * Handles the existence result on the main thread. An empty string or the ERROR marker means
     * the check failed, and "exists" means a clash unless the name is the current default. "not
     * exists" starts the save, and any other value is treated as a failure.
     */
    final Handler checkUsernameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            // Drops replies that arrive after the dialog was detached, because getString needs an
            // attached fragment.
            if (!isAdded()) return;
            String result = m.getData().getString(CHECK_USERNAME_TO_PASS);
            if (result.equals("") || result.equals(ConnectionUtils.ApiResult.ERROR.toString())) {
                usernameResult.setText(getString(R.string.username_try_again_later));
                blocked = false;
                usernameProgress.setVisibility(View.GONE);
                usernameResult.setVisibility(View.VISIBLE);
            } else if (result.equals("exists")) {
                // Keeping the same name counts as done. It shows the changed toast and dismisses
                // without saving, setting the preference or notifying the listener.
                if (!checkedUsername.equals(defaultUsername)) {
                    usernameResult.setText(getString(R.string.username_already_taken));
                    blocked = false;
                    usernameProgress.setVisibility(View.GONE);
                    usernameResult.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(context, getString(R.string.username_changed), Toast.LENGTH_SHORT).show();
                    blocked = false;
                    usernameProgress.setVisibility(View.GONE);
                    usernameResult.setVisibility(View.GONE);
                    dismiss();
                }
            } else if (result.equals("not exists")) {
                // blocked stays true through this second request, so the user cannot press again
                // while the name is being saved.
                Thread setUsernameThread = new Thread() {
                    public void run() {
                        String result = DiscussionUtils.setUsername(context, checkedUsername);
                        Bundle b = new Bundle();
                        Message msg = new Message();
                        b.putString(CHANGE_USERNAME_TO_PASS, result);
                        msg.setData(b);
                        changeUsernameHandler.sendMessage(msg);
                    }
                };
                setUsernameThread.start();
            } else {
                usernameResult.setText(getString(R.string.username_try_again_later));
                blocked = false;
                usernameProgress.setVisibility(View.GONE);
                usernameResult.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Receives the save result. Only the SUCCESS marker counts as success; anything else shows the
     * try-again message and re-enables the buttons.
     */
    final Handler changeUsernameHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message m) {
            if (!isAdded()) return;
            String result = m.getData().getString(CHANGE_USERNAME_TO_PASS);
            if (result.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
                // Records in shared preferences that a username has been set, before notifying the
                // listener and closing.
                SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_username_has_been_set", true);
                Toast.makeText(context, getString(R.string.username_changed), Toast.LENGTH_SHORT).show();
                blocked = false;
                usernameProgress.setVisibility(View.GONE);
                usernameResult.setVisibility(View.GONE);
                if (mListener != null) {
                    mListener.onUsernameChanged(checkedUsername);
                }
                dismiss();
            } else {
                usernameResult.setText(getString(R.string.username_try_again_later));
                blocked = false;
                usernameProgress.setVisibility(View.GONE);
                usernameResult.setVisibility(View.VISIBLE);
            }
        }
    };

    @SuppressLint("InflateParams")
    public void initiate(Builder builder, String defaultUsername, boolean isFirstTime) {
        if (PersistentData.getInstance(context).isDarkMode()) {
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_username_dark, null);
        }
        else {
            mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_username, null);
        }
        builder.setView(mainView);
        if (isFirstTime) {
            builder.setTitle(context.getString(R.string.add_username_first_time_dialog_title));
        } else {
            builder.setTitle(context.getString(R.string.add_username_dialog_title));
        }
        usernameEdit = (EditText) mainView.findViewById(R.id.username_edit);
        usernameResult = (TextView) mainView.findViewById(R.id.username_result);
        usernameProgress = (ProgressBar) mainView.findViewById(R.id.username_progress);

        if (PersistentData.getInstance(context).isDarkMode()) {
            usernameEdit.setTextColor(getResources().getColor(R.color.white));
        }

        TextView explanation = (TextView) mainView.findViewById(R.id.explanation);
        if (isFirstTime) {
            explanation.setVisibility(View.VISIBLE);
        } else {
            explanation.setVisibility(View.GONE);
        }

        // Prefills the field, so pressing OK without edits sends the current name, which
        // checkUsernameHandler treats as already done when it exists.
        usernameEdit.setText(defaultUsername);
    }
}
