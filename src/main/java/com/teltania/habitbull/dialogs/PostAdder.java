/*
 * Shows a dialog for creating or editing either a forum discussion or a single comment. A
 * discussion is stored as two posts: a title post, and a body post whose parent is the title post.
 * The static show methods pack the mode and post ids into the fragment arguments, and build reads
 * them back before initiate inflates the form. Pressing OK checks the text lengths, locks the
 * dialog and runs the server calls on a background thread. Each outcome comes back as a boolean in
 * a Message to a main-looper handler, which unlocks the dialog, notifies the listener and shows a
 * toast.
 */
package com.teltania.habitbull.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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
import com.teltania.habitbull.utils.AlertDialogUtils;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.DiscussionUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import eu.inmite.android.lib.dialogs.BaseDialogFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAdder extends BaseDialogFragment {

	private final static String TITLE = "title";
	private final static String BODY = "body";
	private final static String COMMENT = "comment";
	private final static String PARENT_ID = "parent_id";
	private final static String CATEGORY_ID = "category_id";
	private final static String TITLE_ID_IF_EDIT = "title_id_if_edit";
	private final static String BODY_ID_IF_EDIT = "body_id_if_edit";
	private final static String COMMENT_ID_IF_EDIT = "comment_id_if_edit";
	private final static String IS_EDIT_POST = "is_edit_post";
	private final static String IS_COMMENT = "is_comment";
	private final static String ADD_POST_TO_PASS = "add_post_to_pass";
	private final static String EDIT_POST_TO_PASS = "edit_post_to_pass";
	private final static String JSON_PARAM_POST_ID = "ForumPostId";
	/**
	 * Bodies must be 10 to 3600 characters, inclusive. Titles must be 5 to 80 characters, and only
	 * discussions check the title.
	 */
	private final static int MAX_BODY_LENGTH = 3600;
	private final static int MIN_BODY_LENGTH = 10;
	private final static int MAX_TITLE_LENGTH = 80;
	private final static int MIN_TITLE_LENGTH = 5;
	public static String TAG = "PostAdder";
	private View mainView;
	private EditText postTitleEdit;
	private EditText postBodyEdit;
	private TextView postResult;
	private ProgressBar postProgress;
	private Context context;
	PostAdderListener mListener;
	/**
	 * The negative, positive and neutral buttons all share this listener. While blocked is true,
	 * every click is ignored, so a second tap on OK cannot start another request.
	 */
	private View.OnClickListener clickHandlerFirstOk = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!blocked) {
				switch (v.getId()) {
				case R.id.sdl__negative_button:
					dismiss();
					break;
				// The neutral button exists only in edit mode. It passes the comment id or the
				// title post id to the delete dialog, then closes this one.
				case R.id.sdl__neutral_button:
					if (isComment){
						AlertDialogUtils.showDeletePostDialog(context,commentIDIfEdit);
					}else{
						AlertDialogUtils.showDeletePostDialog(context,titleIDIfEdit);
					}					
					dismiss();
					break;
				case R.id.sdl__positive_button:
					// The checks run in order and stop at the first failure, leaving the dialog
					// open. For example, the title "Hi" has 2 characters, which is under 5, so
					// title_too_short is shown and no request is sent.
					if (!isComment && postTitleEdit.getText().toString().length() < MIN_TITLE_LENGTH) {
						postResult.setText(getString(R.string.title_too_short));
						return;
					}
					if (!isComment && postTitleEdit.getText().toString().length() > MAX_TITLE_LENGTH) {
						postResult.setText(getString(R.string.title_too_long));
						return;
					}
					if (postBodyEdit.getText().toString().length() < MIN_BODY_LENGTH) {
						postResult.setText(getString(R.string.body_too_short));
						return;
					}
					if (postBodyEdit.getText().toString().length() > MAX_BODY_LENGTH) {
						postResult.setText(getString(R.string.body_too_long));
						return;
					}
					// The orientation lock and blocked are set here and released only in the two
					// handlers, so each path through the thread must send a message.
					ScreenUtils.fixDefaultOrientation(context);
					blocked = true;
					postProgress.setVisibility(View.VISIBLE);
					postResult.setVisibility(View.GONE);

					// Each branch below sends exactly one message, with false as the default, to
					// either addPostHandler or editPostHandler.
					new Thread() {
						@Override
						public void run() {
							if (isEditPost) {
								if (isComment){
									String response = DiscussionUtils.editPost(context, postBodyEdit.getText().toString(), commentIDIfEdit);
									// An edit counts as successful only when the response equals
									// the SUCCESS string exactly.
									boolean editSuccessful = response.equals(ConnectionUtils.ApiResult.SUCCESS.toString()) ? true : false;
									Bundle resBundle = new Bundle();
									Message msg = new Message();
									resBundle.putBoolean(EDIT_POST_TO_PASS, editSuccessful);
									msg.setData(resBundle);
									editPostHandler.sendMessage(msg);
								}else{
									// The title and body are edited as separate posts with their
									// own ids. If the title edit fails, the body is left
									// unchanged.
									String response1 = DiscussionUtils.editPost(context, postTitleEdit.getText().toString(), titleIDIfEdit);
									boolean editSuccessful = false;
									if (response1.equals(ConnectionUtils.ApiResult.SUCCESS.toString())){
										// The body is only edited once the title edit has succeeded
										String response2 = DiscussionUtils.editPost(context, postBodyEdit.getText().toString(), bodyIDIfEdit);
										if (response2.equals(ConnectionUtils.ApiResult.SUCCESS.toString())){
											editSuccessful = true;
										}
									}
									Bundle resBundle = new Bundle();
									Message msg = new Message();
									resBundle.putBoolean(EDIT_POST_TO_PASS, editSuccessful);
									msg.setData(resBundle);
									editPostHandler.sendMessage(msg);
								}
								
								
							}else{
								if (isComment){
									String response = DiscussionUtils.addPost(context, postBodyEdit.getText().toString(), parentID, categoryID);
									boolean addSuccessful = false;
									// An add succeeds when the response is neither ERROR nor
									// empty, parses as a JSON array, and its first object has an
									// integer ForumPostId. Any JSONException leaves addSuccessful
									// false.
									if (!response.equals(ConnectionUtils.ApiResult.ERROR.toString()) && !response.equals("")) {
										try {
											JSONArray jsAnswer = new JSONArray(response);
											JSONObject jsEntry = jsAnswer.getJSONObject(0);
											jsEntry.getInt(JSON_PARAM_POST_ID);
											addSuccessful = true;
										} catch (JSONException e) {

										}
									}
									Bundle resBundle = new Bundle();
									Message msg = new Message();
									resBundle.putBoolean(ADD_POST_TO_PASS, addSuccessful);
									msg.setData(resBundle);
									addPostHandler.sendMessage(msg);
								}else{
									// The title is added with parent 1. The ForumPostId it returns
									// then becomes the parent id of the body post.
									String response1 = DiscussionUtils.addPost(context,	postTitleEdit.getText().toString(), 1, categoryID);
									boolean addSuccessful = false;
									if (!response1.equals(ConnectionUtils.ApiResult.ERROR.toString()) && !response1.equals("")) {
										try {
											JSONArray jsAnswer1 = new JSONArray(response1);
											JSONObject jsEntry1 = jsAnswer1.getJSONObject(0);
											int newTitleID = jsEntry1.getInt(JSON_PARAM_POST_ID);
											
											String response2 = DiscussionUtils.addPost(context,	postBodyEdit.getText().toString(), newTitleID, categoryID);
											if (!response2.equals(ConnectionUtils.ApiResult.ERROR.toString()) && !response2.equals("")) {
												try {
													JSONArray jsAnswer2 = new JSONArray(response2);
													JSONObject jsEntry2 = jsAnswer2.getJSONObject(0);
													jsEntry2.getInt(JSON_PARAM_POST_ID);
													addSuccessful = true;
												} catch (JSONException e) {

												}
											}											
											// If the body post fails, the new title post is
											// deleted so no discussion is left without a body. If
											// the title response itself fails to parse, no post id
											// is known and nothing is deleted.
											if (!addSuccessful) {
												DiscussionUtils.deletePost(context, newTitleID);
											}
										} catch (JSONException e) {

										}
									}
									Bundle resBundle = new Bundle();
									Message msg = new Message();
									resBundle.putBoolean(ADD_POST_TO_PASS, addSuccessful);
									msg.setData(resBundle);
									addPostHandler.sendMessage(msg);
								}								
							}
						}
					}.start();

					break;
				}
			}
		}
	};
	/**
	 * On success this clears the lock, calls onPostAdded and dismisses the dialog.
	 * dismissAllowingStateLoss lets the dismiss go ahead even if the fragment state has already
	 * been saved. On failure the dialog stays open with the result text shown, so the user can
	 * retry.
	 */
	final Handler addPostHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			boolean addSuccessful = msg.getData().getBoolean(ADD_POST_TO_PASS);
			ScreenUtils.unFixDefaultOrientation(context);
			blocked = false;
			if (addSuccessful && mListener != null) {
				mListener.onPostAdded();
			}
			String toastMsg = "";
			if (addSuccessful) {
				if (isComment){
					toastMsg = getString(R.string.new_comment_success);
				}else{
					toastMsg = getString(R.string.new_post_success);
				}				
				postProgress.setVisibility(View.GONE);
				postResult.setVisibility(View.GONE);
				dismissAllowingStateLoss();
			} else {
				toastMsg = getString(R.string.username_try_again_later);
				postProgress.setVisibility(View.GONE);
				postResult.setVisibility(View.VISIBLE);
			}
			Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * This works like addPostHandler but uses the edit strings. A successful edit also calls
	 * onPostAdded.
	 */
	final Handler editPostHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			boolean editSuccessful = msg.getData().getBoolean(EDIT_POST_TO_PASS);
			ScreenUtils.unFixDefaultOrientation(context);
			blocked = false;
			if (editSuccessful && mListener != null) {
				mListener.onPostAdded();
			}
			String toastMsg = "";
			if (editSuccessful) {
				if (isComment){
					toastMsg = getString(R.string.edit_comment_success);
				}else{
					toastMsg = getString(R.string.edit_post_success);
				}
								
				postProgress.setVisibility(View.GONE);
				postResult.setVisibility(View.GONE);
				dismissAllowingStateLoss();
			} else {
				toastMsg = getString(R.string.username_try_again_later);
				postProgress.setVisibility(View.GONE);
				postResult.setVisibility(View.VISIBLE);
			}
			Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();
		}
	};
	/**
	 * Set to true only after OK passes validation, and cleared only by the two handlers.
	 */
	private boolean blocked = false;

	/**
	 * These fields are filled from the arguments in build. Only the fields for the current mode
	 * (comment or discussion) are read; the others keep their defaults.
	 */
	private int categoryID = 0;
	private boolean isEditPost = false;
	private boolean isComment;

	private int parentID;
	private int titleIDIfEdit = 0;
	private int bodyIDIfEdit = 0;
	private int commentIDIfEdit;

	private String title = "";
	private String body = "";
	private String comment = "";

	public PostAdder() {

	}

	/**
	 * Opens the dialog for a discussion. For a new discussion, isEdit is false and the ids are
	 * unused. The values are stored as arguments rather than fields, and setCancelable(false)
	 * means only the buttons can close the dialog.
	 */
	public static PostAdder showAddDiscussion(FragmentActivity activity, Object listenerObject, int categoryID, boolean isEdit,
			int titleIDIfEdit, int bodyIDIfEdit, String title, String body) {
		PostAdder dialogAdder = new PostAdder();
		dialogAdder.setListenerObject(listenerObject);
		dialogAdder.setCancelable(false);
		Bundle resBundle = new Bundle();
		resBundle.putBoolean(IS_COMMENT, false);
		resBundle.putInt(CATEGORY_ID, categoryID);
		resBundle.putBoolean(IS_EDIT_POST, isEdit);
		resBundle.putInt(TITLE_ID_IF_EDIT, titleIDIfEdit);
		resBundle.putInt(BODY_ID_IF_EDIT, bodyIDIfEdit);
		resBundle.putString(TITLE, title);
		resBundle.putString(BODY, body);
		dialogAdder.setArguments(resBundle);
		dialogAdder.show(activity.getSupportFragmentManager(), TAG);
		return dialogAdder;
	}
	/**
	 * Opens the dialog for a comment. parentID is the post the comment is added under, and
	 * commentIDIfEdit is the comment to change when isEdit is true.
	 */
	public static PostAdder showAddComment(FragmentActivity activity, Object listenerObject, int categoryID, boolean isEdit,
			int commentIDIfEdit, String comment, int parentID) {
		PostAdder dialogAdder = new PostAdder();
		dialogAdder.setListenerObject(listenerObject);
		dialogAdder.setCancelable(false);
		Bundle resBundle = new Bundle();
		resBundle.putBoolean(IS_COMMENT, true);
		resBundle.putInt(CATEGORY_ID, categoryID);
		resBundle.putBoolean(IS_EDIT_POST, isEdit);
		resBundle.putInt(COMMENT_ID_IF_EDIT, commentIDIfEdit);
		resBundle.putString(COMMENT, comment);
		resBundle.putInt(PARENT_ID, parentID);
		dialogAdder.setArguments(resBundle);
		dialogAdder.show(activity.getSupportFragmentManager(), TAG);
		return dialogAdder;
	}	
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView titleTextView = (TextView) getView().findViewById(R.id.sdl__title);
		titleTextView.setTypeface(PersistentData.getInstance(context).getTypeFace());

		Fragment fragment = getTargetFragment();
		Object listener = getListenerObject();

		// The listener is chosen in this order: the listener object passed to a show method, then
		// the target fragment, then the activity. If none of them implements PostAdderListener,
		// mListener stays null and the handlers skip the callback.
		if (listener != null && listener instanceof PostAdderListener) {
			mListener = (PostAdderListener) listener;
		} else if (fragment != null && fragment instanceof PostAdderListener) {
			mListener = (PostAdderListener) fragment;
		} else if (getActivity() instanceof PostAdderListener) {
			mListener = (PostAdderListener) getActivity();
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}

	@Override
	public Builder build(Builder builder) {
		// The host activity is kept as the context used for the server calls, the toasts and the
		// delete dialog.
		context = getActivity();
		Bundle resBundle = this.getArguments();
		categoryID = resBundle.getInt(CATEGORY_ID);
		isEditPost = resBundle.getBoolean(IS_EDIT_POST);
		isComment = resBundle.getBoolean(IS_COMMENT);
		if (isComment){
			comment = resBundle.getString(COMMENT);
			commentIDIfEdit = resBundle.getInt(COMMENT_ID_IF_EDIT);
			parentID = resBundle.getInt(PARENT_ID);
		}else{
			title = resBundle.getString(TITLE);
			body = resBundle.getString(BODY);
			titleIDIfEdit = resBundle.getInt(TITLE_ID_IF_EDIT);
			bodyIDIfEdit = resBundle.getInt(BODY_ID_IF_EDIT);
		}
		initiate(builder);
		// Negative and positive buttons are always added and share clickHandlerFirstOk. The delete
		// button is added only when editing.
		builder.setNegativeButton(getString(R.string.cancel), clickHandlerFirstOk);
		builder.setPositiveButton(getString(R.string.ok), clickHandlerFirstOk);
		if (isEditPost) {
			builder.setNeutralButton(getString(R.string.delete), clickHandlerFirstOk);
		}

		// Position the dialog at the top of the screen and dim what is behind it.
		Window window = this.getDialog().getWindow();
		// A fresh LayoutParams replaces the window attributes. It centres the dialog horizontally
		// at the very top (y = 0) and dims what is behind it at 0.7 strength.
		android.view.WindowManager.LayoutParams params = new android.view.WindowManager.LayoutParams();
		params.gravity = android.view.Gravity.CENTER_HORIZONTAL | android.view.Gravity.TOP;
		params.y = 0;
		params.dimAmount = 0.7f;
		window.setAttributes(params);
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		return builder;
	}

	@SuppressLint("InflateParams")
	public void initiate(Builder builder) {
		if (PersistentData.getInstance(context).isDarkMode()) {
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_post_dark, null);
		} else {
			mainView = LayoutInflater.from(getActivity()).inflate(R.layout.add_post, null);
		}

		builder.setView(mainView);
		
		if (isComment){
			if (isEditPost) {
				builder.setTitle(context.getString(R.string.edit_comment_dialog_title));
			} else {
				builder.setTitle(context.getString(R.string.add_comment_dialog_title));
			}
		}else{
			if (isEditPost) {
				builder.setTitle(context.getString(R.string.edit_post_dialog_title));
			} else {
				builder.setTitle(context.getString(R.string.add_post_dialog_title));
			}
		}
		
		postTitleEdit = (EditText) mainView.findViewById(R.id.post_title_edit);
		TextView postTitleLabel = (TextView) mainView.findViewById(R.id.post_title);
		
		postBodyEdit = (EditText) mainView.findViewById(R.id.post_body_edit);
		postResult = (TextView) mainView.findViewById(R.id.post_result);
		postProgress = (ProgressBar) mainView.findViewById(R.id.post_progress);

		if (PersistentData.getInstance(context).isDarkMode()){
			// In dark mode the text colour is set to white in code, on top of whatever the dark
			// layout sets.
			postTitleEdit.setTextColor(getResources().getColor(R.color.white));
			postBodyEdit.setTextColor(getResources().getColor(R.color.white));
		}
		
		// Comments hide the title field and its label. This matches the validation, which skips
		// the title checks when isComment is true.
		if (isComment){
			postTitleEdit.setVisibility(View.GONE);
			postTitleLabel.setVisibility(View.GONE);
			postBodyEdit.setText(comment);
			postBodyEdit.setHint(R.string.comment);
		}else{
			postTitleEdit.setVisibility(View.VISIBLE);
			postTitleLabel.setVisibility(View.VISIBLE);
			postTitleEdit.setText(title);
			postBodyEdit.setText(body);
			postBodyEdit.setHint(R.string.message);
		}


	}

}
