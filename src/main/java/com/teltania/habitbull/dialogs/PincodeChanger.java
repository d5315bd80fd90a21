/*
 * Shows a dialog that lets the user set a four-character pincode, remove it, or cancel. The static
 * show method stores a default pincode in the arguments. build reads that pincode back, inflates
 * the view through initiate, and wires all three buttons to one click handler. On OK with a valid
 * length, the pincode's MD5 hash and the lock flags are written to shared preferences; on remove,
 * the flags are cleared and the hash emptied. Both paths notify the PincodeChangerListener picked
 * in onActivityCreated, send the online preferences to Parse for the current user, and dismiss.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.R;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.EncodingUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.parse.ParseUser;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

public class PincodeChanger extends BaseDialogFragment {

	/**
	 * Resolved in onActivityCreated and may stay null, so each call site checks it before use.
	 */
	PincodeChangerListener mListener;
	public static String TAG = "PincodeChanger";

	/**
	 * Argument key under which show stores the default pincode and build reads it back.
	 */
	private final static String DEFAULT_PINCODE_TO_PASS = "default_pincode_to_pass";

	private EditText pincodeEdit;
	private CheckBox pincodeCheckBox;
	private Context context;
	private View mainView;
	private String defaultPincode;
	private TextView pincodeResult;

	/**
	 * The entered text must be exactly this many characters long; only its length is checked, not
	 * which characters it contains.
	 */
	private final static int PINCODE_LENGTH = 4;

	// Listeners and click handlers

	private View.OnClickListener clickHandlerFirstOk = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// While blocked is true, presses on all three buttons are ignored.
			if(!blocked) {
				String pincode;

				// The shared handler tells the buttons apart by the view id of the pressed button.
				switch (v.getId()) {

				// "Okay" for the dialog
				case R.id.sdl__positive_button:

					// If fewer than four characters...
					if (pincodeEdit.getText().toString().length() < PINCODE_LENGTH) {
						// A length of 3 fails here and a length of 5 fails in the next branch,
						// with the same message; only a length of exactly 4 reaches the save
						// branch.
						pincodeResult.setText(getString(R.string.pincode_too_short_or_long));

					// If more than four characters
					} else if (pincodeEdit.getText().toString().length() > PINCODE_LENGTH) {
						pincodeResult.setText(getString(R.string.pincode_too_short_or_long));

					// If everything is fine
					} else {
						// Ignore further clicks while saving
						blocked = true;

						pincodeResult.setVisibility(View.GONE);

						pincode = pincodeEdit.getText().toString();

						// Save the pincode
						SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_has_been_set", true);
						SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_is_locked_now", false);
						SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_lock_auto", pincodeCheckBox.isChecked());
						// Only the MD5 hash of the pincode is stored, not its text; the
						// has-been-set flag becomes true, the locked-now flag false, and auto-lock
						// follows the checkbox.
						SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "shared_pref_pincode_hash", EncodingUtils.MD5(pincode));

						// Toast feedback
						Toast.makeText(context, getString(R.string.pincode_changed), Toast.LENGTH_SHORT).show();

						// Accept clicks again
						blocked = false;

						// Make sure that the "wrong pin" message is gone
						pincodeResult.setVisibility(View.GONE);
						
						// Tell the dialog listener
						if (mListener != null)
							mListener.onPincodeChanged(pincodeEdit.getText().toString());

						// Runs after all local writes, so the preferences sent to Parse already
						// include the new pincode settings.
						SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(context, ParseUser.getCurrentUser(), true);
						
						// Close
						dismiss();
					}

					break;

					// "Remove password" button
				case R.id.sdl__neutral_button:
					// Clear the pincode
					SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_has_been_set", false);
					SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_is_locked_now", false);
					SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_pincode_lock_auto", false);
					// Removal clears each of the four keys that the OK branch sets, leaving an
					// empty hash and auto-lock off.
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "shared_pref_pincode_hash", "");

					// Toast report
					Toast.makeText(context, getString(R.string.pincode_removed), Toast.LENGTH_SHORT).show();

					// The listener call below still passes the current contents of the text field,
					// even though the pincode was just removed.
					blocked = false;

					// Make sure that the "wrong pin" message is gone
					pincodeResult.setVisibility(View.GONE);

					// Tell the dialog listener
					if (mListener != null)
						mListener.onPincodeChanged(pincodeEdit.getText().toString());
					
					SharedPrefsOnlineUtils.sendAllOnlinePrefsFromSharedPrefsToParse(context, ParseUser.getCurrentUser(), true);
					
					//And close
					dismiss();
					break;

					// For the cancel button
				case R.id.sdl__negative_button:
					// Cancel writes no preferences and does not notify the listener.
					dismiss();
					break;
				default:
					break;
				}
			}
		}

	};

	private boolean blocked = false;

	// Overriding
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		((TextView)this.getView().findViewById(R.id.sdl__title)).setTypeface(PersistentData.getInstance(context).getTypeFace());

		Fragment targetFragment = getTargetFragment();
		Object listener = getListenerObject();

		// Lookup order is the object passed to show first, then the target fragment, then the host
		// activity; if none implements PincodeChangerListener, mListener stays null.
		if (listener != null && listener instanceof PincodeChangerListener) {
			mListener = (PincodeChangerListener) listener;
		} else if (targetFragment != null && targetFragment instanceof PincodeChangerListener) {
			mListener = (PincodeChangerListener) targetFragment;
		} else if (getActivity() instanceof PincodeChangerListener) {
			mListener = (PincodeChangerListener) getActivity();
		}
	}

	// Init the dialog
	public static PincodeChanger show(final FragmentActivity fragmentActivity, final Object listener, final String defaultPincode) {

		final PincodeChanger dialog = new PincodeChanger();
		dialog.setListenerObject(listener);
		// Not cancelable, so the dialog closes only through the dismiss calls in the button
		// handler.
		dialog.setCancelable(false);
		dialog.show(fragmentActivity.getSupportFragmentManager(), TAG);

		// Passing the default pincode to the dialog
		final Bundle bundle = new Bundle();
		// This value is later read in build and placed into the edit field by initiate.
		bundle.putString(DEFAULT_PINCODE_TO_PASS, defaultPincode);
		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {

		// Passing the program's context to the dialog
		context = getActivity();

		// Getting the arguments from DialogFragment.show()
		final Bundle bundle = this.getArguments();
		// context was set just above because initiate relies on it for preferences and strings.
		defaultPincode = bundle.getString(DEFAULT_PINCODE_TO_PASS);       
		initiate(builder, defaultPincode);

		// Click handlers
		builder.setNegativeButton(getString(R.string.cancel), clickHandlerFirstOk);
		builder.setNeutralButton(getString(R.string.removepinlock), clickHandlerFirstOk);
		// All three buttons use the same handler, which branches on the pressed button's id.
		builder.setPositiveButton(getString(R.string.ok), clickHandlerFirstOk);

		// Place the dialog at the top and dim what lies behind it
		final Window window = getDialog().getWindow();	

		final WindowManager.LayoutParams wlp = new WindowManager.LayoutParams();
		// Places the dialog at the top centre with no vertical offset, and dims what lies behind
		// it to 0.7.
		wlp.gravity = Gravity.TOP | Gravity.CENTER;
		wlp.y = 0;
		wlp.dimAmount = 0.7f;

		window.setAttributes(wlp);
		window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		return builder;
	}

	// The main part of the dialog
	@SuppressLint("InflateParams")
	public void initiate(BaseDialogFragment.Builder builder, String defaultPincode) {

		// Dark mode selects a separate layout, and further down it also gives the edit field white
		// text.
		if (PersistentData.getInstance(context).isDarkMode()) {
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_pincode_dark, null);
		} else {
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_pincode, null);
		}

		builder.setView(mainView);
		builder.setTitle(context.getString(R.string.add_pincode_dialog_title));

		// The text field
		pincodeEdit = (EditText) mainView.findViewById(R.id.pincode_edit);
		pincodeResult = (TextView) mainView.findViewById(R.id.pincode_result);

		if (PersistentData.getInstance(context).isDarkMode()) {
			pincodeEdit.setTextColor(getResources().getColor(R.color.white));
		}

		// The explanation of what this dialog is for
		final TextView explanation = (TextView) mainView.findViewById(R.id.explanation);

		// The checkbox
		pincodeCheckBox = (CheckBox) mainView.findViewById(R.id.pincode_checkbox);
		// If the auto-lock preference has never been saved, the checkbox starts checked because
		// the default passed here is true.
		boolean autoCheck = SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_pincode_lock_auto", true);
		pincodeCheckBox.setChecked(autoCheck);

		// Hide options we don't need
		explanation.setVisibility(View.GONE);

		// The field is prefilled with the pincode passed to show; it is only checked for length
		// when OK is pressed.
		pincodeEdit.setText(defaultPincode);
	}
}
