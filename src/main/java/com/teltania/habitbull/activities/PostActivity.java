/*
 * Shows one discussion thread: a title post, a body post and a paged list of comments with their
 * replies, loading each piece on a worker thread and drawing it on the main thread through
 * Handlers. A refresh fetches the title post, then the body post; once the body handler knows the
 * body post's id it fetches the comments, whose handler draws the rows, requests replies for each
 * row and preloads the next page for the "show more" button. The chosen sort tab is kept in shared
 * preferences and read again by every comment fetch. Replies are cached by row position and
 * dropped on a tab switch. Votes and favourites change the header at once, then reload the thread
 * from the server.
 */
package com.teltania.habitbull.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.transition.Explode;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltania.habitbull.PostListAdapter;
import com.teltania.habitbull.R;
import com.teltania.habitbull.dialogs.PostAdder;
import com.teltania.habitbull.dialogs.PostAdderListener;
import com.teltania.habitbull.dialogs.UsernameChanger;
import com.teltania.habitbull.dialogs.UsernameChangerListener;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.Post;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.DiscussionUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;

import java.util.ArrayList;

/**
 * Implements the dialog listener interfaces so that the comment, edit and username dialogs report
 * back here, mostly by triggering a reload through onPostAdded.
 */
public class PostActivity extends GoogleAnalyticsFragmentActivity  implements PostAdderListener, UsernameChangerListener{
	
	/**
	 * Intent extra keys read in onCreate; IS_FROM_WEEKLY is also put back into the result intent.
	 */
	public static final String TITLE_POST_ID = "title_post_id";
	public static final String TITLE_CATEGORY_ID = "title_category_id";
	public static final String IS_FROM_WEEKLY = "is_from_weekly";
	public static final String COLOR_TO_DRAW = "color_to_draw";
	/**
	 * Bundle keys used only between the vote and favourite worker threads and their handlers.
	 */
	private static final String FAVOURITE_TO_PASS = "favourite_to_pass";
	private static final String IS_ADD_FAVOURITE_TO_PASS = "is_add_favourite_to_pass";
	private static final String IS_UPVOTE_TO_PASS = "is_upvote_to_pass";
	private static final String VOTE_TO_PASS = "vote_to_pass";
	/**
	 * Id of the title post from the intent (0 if absent); every refresh reloads the thread from
	 * this id.
	 */
	private int titleID;
	/**
	 * Overwritten by each handler with the category carried in its message, so it follows the last
	 * response handled.
	 */
	private int category;
	Post titlePost;
	private boolean isFromWeekly;
	private int colorToDraw;
	/**
	 * Stays -1 until the body post has loaded; the add-comment menu item does nothing while it is
	 * not positive.
	 */
	private int bodyPostID = -1;
	private Context context;
	/**
	 * Page size: the first comment load asks for 30, and each preload asks for 30 more.
	 */
	private static final int LIMIT = 30;
	private static final int NESTED_COMMENTS_LIMIT = 100;
	private static final int DEFAULT_OFFSET = 0;
	/**
	 * Comment count asked for on a full reload, and the offset for the next preload. It returns to
	 * LIMIT on a tab switch and grows in refreshCommentsFromCache, e.g. 30 shown plus 30 preloaded
	 * gives 60.
	 */
	private int currentPostsShown = LIMIT;
	/**
	 * Next page fetched ahead of time by preloadComments and appended to commentsShown when the
	 * user taps "show more".
	 */
	private ArrayList<Post> commentsCache = new ArrayList<Post>();
	/**
	 * Comments currently drawn; index i here matches child i of listView, which the reply code
	 * depends on.
	 */
	private ArrayList<Post> commentsShown = new ArrayList<Post>();
	/**
	 * Set when a vote or favourite tap starts and cleared when the title handler next runs, so a
	 * second vote tap during the reload is ignored.
	 */
	boolean votingLocked = false;
	/**
	 * Replies keyed by the row position of their parent comment, with the parent's id in the
	 * matching SparseIntArray, whose get returns 0 for a missing position.
	 */
	SparseArray <ArrayList <Post>> repliesCache = new SparseArray <ArrayList <Post>>();
	SparseIntArray repliesCacheParentID = new SparseIntArray();
	
	/**
	 * Assigned only in getCommentsHandler and null before the first comments load, so addReplies
	 * and the nested branch of refreshViewsAfterDataChange need the comment rows drawn first.
	 */
	LinearLayout listView;
	
	/**
	 * Refreshes the replies shown under a comment from pre-fetched replies
	 * @param mainCommentPosition Position of the main (parent) comment in the list
	 * @param nestedComments Replies of the parent comment
	 * @param parentCommentID Parent comment ID
	 */
	private void addReplies(int mainCommentPosition, ArrayList<Post> nestedComments, int parentCommentID)
	{
		// Returns null when the position has no row, e.g. when the list was rebuilt shorter before
		// these replies arrived; the replies are then dropped.
		View viewToAddReplies = listView.getChildAt(mainCommentPosition);
		if (viewToAddReplies != null)
		{
			LinearLayout viewToAddRepliesLinLayout = (LinearLayout) viewToAddReplies.findViewById(R.id.post_sub_linlayout);
			ArrayAdapter nestedAdapter;
			// Dark or light nested row layout; the parent id and row position are passed to the
			// adapter along with the replies.
			if (PersistentData.getInstance(context).isDarkMode())
				nestedAdapter = new PostListAdapter(context, R.layout.comment_nested_list_row_dark, nestedComments, colorToDraw, (PostActivity)context, true, parentCommentID, isFromWeekly, true, mainCommentPosition);
			else
				nestedAdapter = new PostListAdapter(context, R.layout.comment_nested_list_row, nestedComments, colorToDraw, (PostActivity)context, true, parentCommentID, isFromWeekly, true, mainCommentPosition);

			// Each reply view is built straight from the adapter with no recycling, and the
			// container is emptied first so drawing again does not duplicate replies.
			int nestedAdapterCount = nestedAdapter.getCount();
			viewToAddRepliesLinLayout.removeAllViews();
			for (int i=0; i<nestedAdapterCount; i++)
				viewToAddRepliesLinLayout.addView(nestedAdapter.getView(i, null, null));
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView so that the inflated
		// views pick it up.
		if (PersistentData.getInstance(getApplicationContext()).isDarkMode())
			this.setTheme(R.style._habitbullcustomdark);
		else
			this.setTheme(R.style._habitbullcustom);
		super.onCreate(savedInstanceState);
		// Kept so that listeners and handlers can use the activity, casting it back to
		// PostActivity for the dialogs.
		context = this;
		
		if (PersistentData.getInstance(context).isDarkMode())
			this.setContentView(R.layout.post_activity_dark);
		else
			this.setContentView(R.layout.post_activity);

		setupWindowAnimations();
			
		// The scroll view takes focus ahead of its children, and any touch asks for focus;
		// returning false lets the scroll view still handle the touch.
		ScrollView scrollView = (ScrollView) findViewById(R.id.scrollview);
		scrollView.setDescendantFocusability(ScrollView.FOCUS_BEFORE_DESCENDANTS);
		scrollView.setFocusable(true);
		scrollView.setFocusableInTouchMode(true);
        scrollView.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.requestFocusFromTouch();
                return false;
            }
        });
	
		
		Intent intent = getIntent();
		// Defaults when extras are missing: title id 0, category 1, isFromWeekly true.
		titleID = intent.getIntExtra(TITLE_POST_ID, 0);
		category = intent.getIntExtra(TITLE_CATEGORY_ID, 1);
		isFromWeekly = intent.getBooleanExtra(IS_FROM_WEEKLY, true);
		
		// The fallback accent colour depends on dark mode: green in dark mode, purple otherwise.
		if (PersistentData.getInstance(getBaseContext()).isDarkMode())
			colorToDraw = intent.getIntExtra(COLOR_TO_DRAW, getResources().getColor(R.color.hb_green));
		else
			colorToDraw = intent.getIntExtra(COLOR_TO_DRAW, getResources().getColor(R.color.hb_purple));
		
		View colorView  = findViewById(R.id.post_color_view);
		colorView.setBackgroundColor(colorToDraw);

		// First load, with the spinner shown, no toast, and the page size kept.
		refresh(titleID, category, false, true, false);
		
		// The result is set now, so the caller gets IS_FROM_WEEKLY however the activity is later
		// closed.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(IS_FROM_WEEKLY, isFromWeekly);
		setResult(Activity.RESULT_OK, resultIntent);
	}
	
	@Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.post_menu, menu);		
		return true;
	}
	
	/**
	 * The explode enter transition uses API 21 classes, so it runs only when the SDK check passes;
	 * older devices get no transition.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void setupWindowAnimations() {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    Explode explode = new Explode();
		    explode.setDuration(500);
		    getWindow().setEnterTransition(explode);
	    }
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{	
		switch (menuItem.getItemId())
		{
		case R.id.refresh:
			refresh(titleID, category, false, true, false);
			return true;
			
		case R.id.add_comment:	
			// Works only once getBodyPostHandler has set bodyPostID, since comments hang under the
			// body post.
			if (bodyPostID > 0)
				PostAdder.showAddComment(((PostActivity)context), ((PostActivity)context), category, false, 0, "", bodyPostID);
			return true;

		default:
			return super.onOptionsItemSelected(menuItem);
		}
	}
	
	/**
	 * Reloads the title, body and comments. displayToast is carried through to getCommentsHandler,
	 * showProgress swaps the list for the spinner until the comments arrive, and
	 * firstLoadAfterTabSwitch resets the page size.
	 */
	public void refresh(final int postID, final int category, final boolean displayToast, boolean showProgress, boolean firstLoadAfterTabSwitch)
	{
		// After a tab switch the list starts again at one page, e.g. a thread grown to 60 comments
		// loads 30.
		if (firstLoadAfterTabSwitch)
			currentPostsShown = LIMIT;
		
		// getCommentsHandler reverses this; onPostAdded passes false so the list stays visible
		// while it reloads.
		if (showProgress)
		{
			final LinearLayout commentsList = (LinearLayout) findViewById(R.id.comments_listview);
			final ProgressBar progressBar = (ProgressBar) findViewById(R.id.comments_progress);

			commentsList.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
			( (TextView) findViewById(R.id.comments_no_posts)).setVisibility(View.GONE);
		}
		
		final TextView hotTab = (TextView) findViewById(R.id.comments_tabs_hot);
		final TextView topTab = (TextView) findViewById(R.id.comments_tabs_top);
		final TextView newTab = (TextView) findViewById(R.id.comments_tabs_new);
		final TextView oldTab = (TextView) findViewById(R.id.comments_tabs_old);
		
		final LinearLayout tabHotColor = (LinearLayout) findViewById(R.id.comments_tabs_hot_color);
		final LinearLayout tabTopColor = (LinearLayout) findViewById(R.id.comments_tabs_top_color);
		final LinearLayout tabNewColor = (LinearLayout) findViewById(R.id.comments_tabs_new_color);
		final LinearLayout tabOldColor = (LinearLayout) findViewById(R.id.comments_tabs_old_color);
		
		// Sort tab saved in preferences, "hot" by default; the comment and preload threads read
		// the same key.
		final String tab = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "hot");
		
		int darkColor;

		// In dark mode the tab labels turn white and the unselected tab underlines use the dark
		// grey background.
		if (PersistentData.getInstance(context).isDarkMode())
		{
			hotTab.setTextColor(getResources().getColor(R.color.white));
			topTab.setTextColor(getResources().getColor(R.color.white));
			newTab.setTextColor(getResources().getColor(R.color.white));
			oldTab.setTextColor(getResources().getColor(R.color.white));
			darkColor	= getResources().getColor(R.color.dark_theme_grey_bg);
		}
		else
			darkColor = getResources().getColor(R.color.verymedium_light_grey);
		
		// The selected tab's underline gets the accent colour; any stored value other than top,
		// new or hot falls through to old.
		if (tab.equals("top"))
		{
			tabHotColor.setBackgroundColor(darkColor);
			tabTopColor.setBackgroundColor(colorToDraw);
			tabNewColor.setBackgroundColor(darkColor);
			tabOldColor.setBackgroundColor(darkColor);
		}
		else if (tab.equals("new"))
		{
			tabHotColor.setBackgroundColor(darkColor);
			tabTopColor.setBackgroundColor(darkColor);
			tabNewColor.setBackgroundColor(colorToDraw);
			tabOldColor.setBackgroundColor(darkColor);
		}
		else if (tab.equals("hot"))
		{
			tabHotColor.setBackgroundColor(colorToDraw);
			tabTopColor.setBackgroundColor(darkColor);
			tabNewColor.setBackgroundColor(darkColor);
			tabOldColor.setBackgroundColor(darkColor);
		}
		else
		{
			tabHotColor.setBackgroundColor(darkColor);
			tabTopColor.setBackgroundColor(darkColor);
			tabNewColor.setBackgroundColor(darkColor);
			tabOldColor.setBackgroundColor(colorToDraw);
		}

		// Rebuilt and attached again on every refresh; setOnClickListener replaces the previous
		// listener.
		View.OnClickListener tabClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cached replies are keyed by row position, which would point at different
				// comments under a new sort, so they are dropped first.
				repliesCache.clear();
				repliesCacheParentID.clear();
				
				switch (v.getId())
				{
				case R.id.comments_tabs_hot:
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "hot");
					break;
				case R.id.comments_tabs_top:
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "top");
					break;
				case R.id.comments_tabs_new:		
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "new");
					break;
				case R.id.comments_tabs_old:					
					SharedPrefsUtils.updateStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "old");
					break;
				}
				
				// Read back from preferences right after writing it, so the underline matches the
				// stored tab.
				String tab = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "hot");
				int darkColor = getResources().getColor(R.color.verymedium_light_grey);
				
				if (tab.equals("top"))
				{
					tabHotColor.setBackgroundColor(darkColor);
					tabTopColor.setBackgroundColor(colorToDraw);
					tabNewColor.setBackgroundColor(darkColor);
					tabOldColor.setBackgroundColor(darkColor);
				}
				else if (tab.equals("new"))
				{
					tabHotColor.setBackgroundColor(darkColor);
					tabTopColor.setBackgroundColor(darkColor);
					tabNewColor.setBackgroundColor(colorToDraw);
					tabOldColor.setBackgroundColor(darkColor);
				}
				else if (tab.equals("hot"))
				{
					tabHotColor.setBackgroundColor(colorToDraw);
					tabTopColor.setBackgroundColor(darkColor);
					tabNewColor.setBackgroundColor(darkColor);
					tabOldColor.setBackgroundColor(darkColor);
				}
				else
				{
					tabHotColor.setBackgroundColor(darkColor);
					tabTopColor.setBackgroundColor(darkColor);
					tabNewColor.setBackgroundColor(darkColor);
					tabOldColor.setBackgroundColor(colorToDraw);
				}
				
				// Reloads the thread with the spinner and a page size back at LIMIT.
				refresh(titleID, category, false, true, true);
			}
		};
		hotTab.setOnClickListener(tabClickListener);
		topTab.setOnClickListener(tabClickListener);
		newTab.setOnClickListener(tabClickListener);
		oldTab.setOnClickListener(tabClickListener);
		
		// The network calls run off the main thread, and the title is fetched before the body.
		// Results reach the UI only through main-looper handlers.
		new Thread(){
			public void run(){
				String json = DiscussionUtils.getPost(context, postID);
				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("json_posts_to_pass", json);
				bundle.putInt("category_to_pass", category);
				msg.setData(bundle);
				
				getTitlePostHandler.sendMessage(msg);
				
				// Fetches the body post as a child of the title post, using the argument order of
				// the comment fetches: a count of 1 at offset 0, sorted by "date".
				json = DiscussionUtils.getPosts(context, postID, category, 1, DEFAULT_OFFSET, false, "date", false);
				Message msgBody = new Message();
				Bundle bundleBody = new Bundle();
				bundleBody.putString("json_posts_to_pass", json);
				bundleBody.putInt("category_to_pass", category);
				bundleBody.putBoolean("display_toast", displayToast);
				msgBody.setData(bundleBody);
				
				getBodyPostHandler.sendMessage(msgBody);
			}
		}.start();
	}
	
	@Override
	public void onUsernameChanged(String username) {
		// Reached after the username dialog finishes, so the user lands in the comment dialog they
		// first asked for.
		PostAdder.showAddComment(((PostActivity)context), ((PostActivity)context), category, false, 0, "", bodyPostID);
	}
	
	/**
	 * Gets fresh replies and adds them to the comment at the given position
	 * @param position Position in list to add the replies
	 */
	 public void getFreshReplies(final int position)
	{
		// position must be a valid index in commentsShown; callers pass row indices built from
		// that same list.
		final Post currentComment = commentsShown.get(position);

		// Only comments flagged as having children start a fetch; the others keep their reply
		// container as the adapter built it.
		if (currentComment != null && currentComment.isHasChildren())
		{
			new Thread(){
				public void run(){							
					// Up to 100 replies, sorted by "date". The position and parent id travel in
					// the message so getRepliesHandler can find the row again.
					String json = DiscussionUtils.getPosts(context, currentComment.getPostID(), currentComment.getCategory(), NESTED_COMMENTS_LIMIT, DEFAULT_OFFSET, false, "date", false);
					Message msgBody = new Message();
					Bundle bundleBody = new Bundle();
					bundleBody.putString("json_posts_to_pass", json);
					bundleBody.putInt("category_to_pass",  currentComment.getCategory());
					bundleBody.putInt("position_to_pass", position);
					bundleBody.putInt("parent_comment_id_to_pass", currentComment.getPostID());
					msgBody.setData(bundleBody);
					
					getRepliesHandler.sendMessage(msgBody);
				}
			}.start();
		}
	}
	
	/**
	 * Preloads more comments ahead of time in order to be available as soon as the user requests them
	 */
	public void preloadComments()
	{
		new Thread(){
			public void run(){
				
				// Fetches the page after the comments shown: LIMIT posts from offset
				// currentPostsShown, e.g. offset 30 after the first load. "new" and "old" both
				// sort by date and differ only in the boolean flag; an unknown tab leaves json
				// empty.
				String tab = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "hot");
				String json = "";
				if (tab.equals("new"))
					json = DiscussionUtils.getPosts(context, bodyPostID, category, LIMIT, currentPostsShown, true, "date", false);
				else if (tab.equals("top"))
					json = DiscussionUtils.getPosts(context, bodyPostID, category, LIMIT, currentPostsShown, true, "vote", false);
				else if (tab.equals("old"))
					json = DiscussionUtils.getPosts(context, bodyPostID, category, LIMIT, currentPostsShown, false, "date", false);
				else if (tab.equals("hot"))
					json = DiscussionUtils.getPosts(context, bodyPostID, category, LIMIT, currentPostsShown, true, "hot", false);

				Message msg = new Message();
				Bundle bundle = new Bundle();
				bundle.putString("json_posts_to_pass", json);
				bundle.putInt("category_to_pass", category);
				msg.setData(bundle);
				
				getCommentsCacheHandler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Refreshes list of comments from the comments cache
	 */
	public void refreshCommentsFromCache()
	{
		// The cache is appended and then cleared, so a second tap before the next preload adds
		// nothing twice.
		commentsShown.addAll(commentsCache);
		commentsCache.clear();
		// The new count becomes the next preload offset and the size of a full reload, e.g. 30 +
		// 30 = 60.
		currentPostsShown = commentsShown.size();

		// This local view shadows the field, but it is found by the same id, so addReplies still
		// targets these rows.
		LinearLayout listView = (LinearLayout) findViewById(R.id.comments_listview);
		ArrayAdapter commentsAdapter;
		if (PersistentData.getInstance(context).isDarkMode())
			commentsAdapter = new PostListAdapter(context, R.layout.comment_list_row_dark, commentsShown, colorToDraw, (PostActivity)context, true, bodyPostID, isFromWeekly, false, 0);
		else
			commentsAdapter = new PostListAdapter(context, R.layout.comment_list_row, commentsShown, colorToDraw, (PostActivity)context, true, bodyPostID, isFromWeekly, false, 0);
		int commentsAdapterCount = commentsAdapter.getCount();
		// Every row is rebuilt, including the ones already shown, so replies are put back for each
		// position.
		listView.removeAllViews();
		
		for (int i=0; i<commentsAdapterCount; i++)
		{
			listView.addView(commentsAdapter.getView(i, null, null));
			// Cached replies are drawn at once; only positions without a cache entry fetch replies
			// from the server.
			ArrayList <Post> nestedComments = repliesCache.get(i);
			int parentCommentID = (repliesCacheParentID.get(i));

			if (nestedComments != null)
				addReplies(i, nestedComments, parentCommentID);
			else
				getFreshReplies(i);
		}
	}

	/**
	 * Runs on the main thread with the title post JSON. It fills the header, vote count, favourite
	 * and vote controls, then always releases votingLocked.
	 */
	final Handler getTitlePostHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			String json = msg.getData().getString("json_posts_to_pass");
			category = msg.getData().getInt("category_to_pass");
			ArrayList <Post> posts = DiscussionUtils.unwrapPosts(json, category);
			
			// Any result other than exactly one post leaves the header as it was.
			if (posts.size() == 1)
			{
			
				titlePost = posts.get(0);
				
				TextView postContent = (TextView) findViewById(R.id.post_title);					
				TextView postAuthor = (TextView) findViewById(R.id.post_author);
				final TextView votes = (TextView) findViewById(R.id.votes);
				TextView content = (TextView) findViewById(R.id.edit_text);
				
				postContent.setText(titlePost.getContent());
				postAuthor.setText(getString(R.string.by) + " " + titlePost.getAuthor());
				TextView karma = ((TextView) findViewById(R.id.karma_text));
				ImageView karmaImage = ((ImageView) findViewById(R.id.karma_image));
				karma.setText(String.valueOf(titlePost.getAuthorScore()));
				
				karma.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(context, R.string.karmaexpl, Toast.LENGTH_LONG).show();
					}
				});
				
				karmaImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Toast.makeText(context, R.string.karmaexpl, Toast.LENGTH_LONG).show();
					}
				});
				
				// Net score shown, e.g. 7 upvotes and 2 downvotes show 5; the vote listeners below
				// adjust this number in place.
				votes.setText(String.valueOf((titlePost.getUpvotes()-titlePost.getDownvotes())));
				
				if (PersistentData.getInstance(context).isDarkMode())
				{
					int textColor = context.getResources().getColor(R.color.white);
					postContent.setTextColor(textColor);
					postAuthor.setTextColor(textColor);
					karma.setTextColor(textColor);
					content.setTextColor(textColor);
				}
				
				//Vote code
				final ImageView likeImage = (ImageView) findViewById(R.id.like);
				final ImageView dislikeImage = (ImageView) findViewById(R.id.dislike);
				
				final ImageView favouriteImage = (ImageView) findViewById(R.id.favourite);
				// Captured when the header is bound, so until the reload rebuilds the header every
				// tap toggles relative to this value.
				final boolean isFavourite = titlePost.isFavourite();
				if (isFavourite)
					favouriteImage.setAlpha(1.0f);
				else
					favouriteImage.setAlpha(0.3f);
				favouriteImage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View favouriteView) {
						
						// The lock also blocks votes while the favourite request and its reload
						// are in flight.
						votingLocked = true;
						if (isFavourite)
						{
							Toast.makeText(context, context.getString(R.string.unfavourited), Toast.LENGTH_SHORT).show();
							favouriteImage.setAlpha(0.3f);
						}
						else
						{
							Toast.makeText(context, context.getString(R.string.favourited), Toast.LENGTH_SHORT).show();
							favouriteImage.setAlpha(1.0f);
						}
						new Thread(){
							public void run(){
								// Asks for the opposite of the state captured at bind time;
								// favouriteHandler then reloads the thread.
								String json = DiscussionUtils.postFavourite(context, !isFavourite, titlePost.getPostID());
								Message msg = new Message();
								Bundle bundle = new Bundle();
								bundle.putString(FAVOURITE_TO_PASS, json);
								bundle.putBoolean(IS_ADD_FAVOURITE_TO_PASS, true);
								msg.setData(bundle);
								
								favouriteHandler.sendMessage(msg);
							}
						}.start();
					}
				});
				
				// An existing upvote leaves the like icon without a listener, so it cannot be
				// upvoted again.
				if (titlePost.isHasUpVoted())
				{
					likeImage.setAlpha(1.0f);
					likeImage.setOnClickListener(null);
				}
				else
				{
					likeImage.setAlpha(0.3f);					
					likeImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View likeView) 
						{
							if (!votingLocked)
							{
								votingLocked = true;
								Toast.makeText(context, context.getString(R.string.upvoted), Toast.LENGTH_SHORT).show();
								
								likeImage.setAlpha(1.0f);
								dislikeImage.setAlpha(0.3f);
								
								// Reads the number on screen and uses 0 if the text is not a
								// number.
								int currentVotes = 0;
								try
								{
									currentVotes = Integer.valueOf(votes.getText().toString());
								}
								catch (NumberFormatException e)
								{}
								// Switching from a downvote also removes it, so the net change is
								// 2, e.g. -1 with the user's own downvote becomes 1.
								int voteChange = 1;
								if (titlePost.isHasDownVoted())
								{
									voteChange = 2;
									titlePost.setHasDownVoted(false);
									titlePost.setDownvotes(titlePost.getDownvotes() - 1);
								}
								
								titlePost.setUpvotes(titlePost.getUpvotes() + 1);
								titlePost.setHasUpVoted(true);
								
								votes.setText(String.valueOf(currentVotes + voteChange));
								
								// The vote is sent after the view changes; voteHandler reloads the
								// thread whatever the server answers.
								new Thread(){
									public void run(){
										String json = DiscussionUtils.postVote(context, true, titlePost.getPostID());
										Message msg = new Message();
										Bundle bundle = new Bundle();
										bundle.putString(VOTE_TO_PASS, json);
										bundle.putBoolean(IS_UPVOTE_TO_PASS, true);
										msg.setData(bundle);
										
										voteHandler.sendMessage(msg);
									}
								}.start();
							}
						}
					});
				}
				
				// Same as the upvote side: an existing downvote leaves the dislike icon with no
				// listener.
				if (titlePost.isHasDownVoted())
				{
					dislikeImage.setAlpha(1.0f);
					dislikeImage.setOnClickListener(null);
				}
				else
				{
					dislikeImage.setAlpha(0.3f);
					
					dislikeImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View dislikeView) 
						{
							if (!votingLocked)
							{
								votingLocked = true;
								Toast.makeText(context, context.getString(R.string.downvoted), Toast.LENGTH_SHORT).show();
								
								likeImage.setAlpha(0.3f);
								dislikeImage.setAlpha(1.0f);
								
								int currentVotes = 0;
								try
								{
									currentVotes = Integer.valueOf(votes.getText().toString());
								}
								catch (NumberFormatException e)
								{}
								// Switching from an upvote also removes it, e.g. 4 with the user's
								// own upvote becomes 2.
								int voteChange = 1;
								if (titlePost.isHasUpVoted())
								{
									voteChange = 2;
									titlePost.setHasUpVoted(false);
									titlePost.setUpvotes(titlePost.getUpvotes() - 1);
								}
								
								votes.setText(String.valueOf(currentVotes - voteChange));
								
								titlePost.setDownvotes(titlePost.getDownvotes() + 1);
								titlePost.setHasDownVoted(true);
	
								new Thread(){
									public void run(){
										String json = DiscussionUtils.postVote(context, false, titlePost.getPostID());
										Message msg = new Message();
										Bundle bundle = new Bundle();
										bundle.putString(VOTE_TO_PASS, json);
										bundle.putBoolean(IS_UPVOTE_TO_PASS, false);
										msg.setData(bundle);
										
										voteHandler.sendMessage(msg);
									}
								}.start();
							}
						}
					});
				}			
			}

			// Runs whether or not the header was rebound, so the vote lock ends with any title
			// response, including the reload after a vote.
			votingLocked = false;
		}
	};
	
	/**
	 * Success and failure both reload the header from the server; on failure the lock is also
	 * released at once.
	 */
	final Handler voteHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			String jsonReturn = msg.getData().getString(VOTE_TO_PASS);

			// The worker passes the API result as a string and it is compared against the SUCCESS
			// constant's text.
			if (jsonReturn.equals(ConnectionUtils.ApiResult.SUCCESS.toString()))
				onPostAdded();
			else
			{
				votingLocked = false;
				onPostAdded(); // shows the post as the server has it again
			}
		}
	};
	
	/**
	 * Same handling as voteHandler, for the favourite request.
	 */
	final Handler favouriteHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			String jsonReturn = msg.getData().getString(FAVOURITE_TO_PASS);

			if (jsonReturn.equals(ConnectionUtils.ApiResult.SUCCESS.toString()))
				onPostAdded();
			else
			{
				votingLocked = false;
				onPostAdded(); // shows the post as the server has it again
			}
		}
	};
	
	/**
	 * Fills the body text and wires the add-comment, refresh and edit buttons. It then starts the
	 * comment fetch, which needs the body post's id.
	 */
	final Handler getBodyPostHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			String json = msg.getData().getString("json_posts_to_pass");
			category = msg.getData().getInt("category_to_pass");
			final boolean displayToast = msg.getData().getBoolean("display_toast");

			ArrayList <Post> posts = DiscussionUtils.unwrapPosts(json, category);
			
			// Any result other than exactly one post leaves bodyPostID unset and no comments are
			// loaded.
			if (posts.size() == 1)
			{
				final Post bodyPost = posts.get(0);
				
				TextView postContent = (TextView) findViewById(R.id.post_content);
				postContent.setText(bodyPost.getContent());
			
				LinearLayout addCommentButton = (LinearLayout) findViewById(R.id.add_comment_linlayout);
				// Set before the listeners are attached; the add-comment menu item and all comment
				// dialogs use it.
				bodyPostID = bodyPost.getPostID();
				addCommentButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						
						// Once the username flag is stored the dialog opens right away; otherwise
						// the username is looked up on a worker thread and addPostCommentHandler
						// decides what to show.
						if ((SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_username_has_been_set", false)))
							PostAdder.showAddComment(((PostActivity)context), ((PostActivity)context), category, false, 0, "", bodyPostID);
						else
						{
							new Thread(){
								@Override
								public void run(){
									DiscussionUtils.getUsernameInHandler(context, addPostCommentHandler);
								}
							}.start();
						}
								
					}
					
				});
				
				ImageView addCommentImage = (ImageView) findViewById(R.id.add_comment_image);
				if (PersistentData.getInstance(context).isDarkMode())
					addCommentImage.setColorFilter(0x99FFFFFF);

				LinearLayout refreshButton = (LinearLayout) findViewById(R.id.refresh_linlayout);
				refreshButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						refresh(titleID, category, false, true, false);
					}
					
				});
				
				ImageView refreshImage = (ImageView) findViewById(R.id.refresh_image);
				if (PersistentData.getInstance(context).isDarkMode())
					refreshImage.setColorFilter(0x99FFFFFF);
				
				final LinearLayout editButton = (LinearLayout) findViewById(R.id.edit_text_linlayout);
				// Editing is offered only on the user's own post; the dialog receives both the
				// title and the body text.
				if (bodyPost.isOwnPost()) 
				{				
					editButton.setVisibility(View.VISIBLE);
					editButton.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							
							PostAdder.showAddDiscussion(((PostActivity)context), ((PostActivity)context), category, true, titleID, bodyPostID, titlePost.getContent(), bodyPost.getContent());						
						}
						
					});
					
					ImageView editImage = (ImageView) findViewById(R.id.edit);
					if (PersistentData.getInstance(context).isDarkMode())
						editImage.setColorFilter(0x99FFFFFF);
				}
				else
					editButton.setVisibility(View.GONE);
					
				/* Load comments */
				new Thread(){
					public void run()
					{
						// Asks for currentPostsShown comments from offset 0, so a reload keeps as
						// many comments as were shown, with the same tab-to-sort mapping as
						// preloadComments.
						String json = "";
						String tab = SharedPrefsUtils.getStringSharedPrefsPermissions(context, "shared_pref_discussion_comments_current_tab", "hot");

						if (tab.equals("new"))
							json = DiscussionUtils.getPosts(context, bodyPost.getPostID(), bodyPost.getCategory(), currentPostsShown, DEFAULT_OFFSET, true, "date", false);
						else if (tab.equals("top"))							
							json = DiscussionUtils.getPosts(context, bodyPost.getPostID(), bodyPost.getCategory(), currentPostsShown, DEFAULT_OFFSET, true, "vote", false);
						else if (tab.equals("old"))
							json = DiscussionUtils.getPosts(context, bodyPost.getPostID(), bodyPost.getCategory(), currentPostsShown, DEFAULT_OFFSET, false, "date", false);
						else if (tab.equals("hot"))
							json = DiscussionUtils.getPosts(context, bodyPost.getPostID(), bodyPost.getCategory(), currentPostsShown, DEFAULT_OFFSET, true, "hot", false);
							
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString("json_posts_to_pass", json);
						bundle.putInt("category_to_pass", bodyPost.getCategory());
						// Passed through so that getCommentsHandler can show the "refreshed" toast
						// after the list is drawn.
						bundle.putBoolean("display_toast", displayToast);
						msg.setData(bundle);
						
						getCommentsHandler.sendMessage(msg);
					}
				}.start();
			}
		}
	};

	final Handler addPostCommentHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			// "not exists" opens the username dialog, whose callback onUsernameChanged opens the
			// comment dialog. An error result or an empty string shows a retry message, and any
			// other value counts as a valid username.
			String username = (String) msg.getData().get("username_to_pass");
			
			if (username.equals("not exists"))
				UsernameChanger.show(((PostActivity)context), ((PostActivity)context), "", true);
			else if (username.equals(ConnectionUtils.ApiResult.ERROR.toString()) || username.equals(""))
				Toast.makeText(context, getString(R.string.username_try_again_later), Toast.LENGTH_LONG).show();
			else
			{
				PostAdder.showAddComment(((PostActivity)context), ((PostActivity)context), category, false, 0, "", bodyPostID);
				// Stored so that later taps on add-comment skip the server check.
				SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "shared_pref_username_has_been_set", true);
			}
		}
	};	
	
	/**
	 * Replaces the whole comment list, draws the rows and their replies, sets the empty message,
	 * starts the preload and hides the spinner.
	 */
	final Handler getCommentsHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			String json = msg.getData().getString("json_posts_to_pass");
			category = msg.getData().getInt("category_to_pass");
			final boolean displayToast = msg.getData().getBoolean("display_toast");

			// Replaced rather than appended; commentsCache is refilled by the preload started
			// below.
			commentsShown = DiscussionUtils.unwrapPosts(json, category);
			
			// The field is set here so that addReplies and refreshViewsAfterDataChange can find
			// rows by position.
			listView = (LinearLayout) findViewById(R.id.comments_listview);
			ArrayAdapter commentsAdapter;
			if (PersistentData.getInstance(context).isDarkMode())
				commentsAdapter = new PostListAdapter(context, R.layout.comment_list_row_dark, commentsShown, colorToDraw, (PostActivity)context, true, bodyPostID, isFromWeekly, false, 0);
			else
				commentsAdapter = new PostListAdapter(context, R.layout.comment_list_row, commentsShown, colorToDraw, (PostActivity)context, true, bodyPostID, isFromWeekly, false, 0);

			int commentsAdapterCount = commentsAdapter.getCount();
			listView.removeAllViews();
			
			for (int i=0; i<commentsAdapterCount; i++)
			{
				listView.addView(commentsAdapter.getView(i, null, null));
				// Cached replies are drawn right away, and fresh ones are still requested for
				// every row, so a row's replies are redrawn when the server answers.
				ArrayList <Post> nestedComments = repliesCache.get(i);
				int parentCommentID = (repliesCacheParentID.get(i));

				if (nestedComments != null)
					addReplies(i, nestedComments, parentCommentID);
				
				getFreshReplies(i);
			}
			
			TextView commentsNoPosts = (TextView) findViewById(R.id.comments_no_posts);
			// With no comments the empty message shows; the list is still made visible below.
			if (commentsAdapterCount == 0)
				commentsNoPosts.setVisibility(View.VISIBLE);
			else
				commentsNoPosts.setVisibility(View.GONE);
			
			// Fetches the next page; getCommentsCacheHandler shows "show more" only if that page
			// is not empty.
			preloadComments();
			LinearLayout showMoreButton = (LinearLayout) findViewById(R.id.comments_show_more);
			showMoreButton.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					((LinearLayout) findViewById(R.id.comments_show_more)).setVisibility(View.GONE);
					// The button is hidden first; the next preload shows it again only if more
					// comments exist.
					refreshCommentsFromCache();
					preloadComments();
				}
		
		});
		
			if (displayToast)
				Toast.makeText(context, getString(R.string.refreshed), Toast.LENGTH_SHORT).show();
			
			// Undoes the spinner set by refresh when showProgress was true.
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.comments_progress);
			listView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	};
	
	final Handler getCommentsCacheHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			String json = msg.getData().getString("json_posts_to_pass");
			category = msg.getData().getInt("category_to_pass");
	
			// Replaces any page cached earlier; the page is appended to the list only when "show
			// more" is tapped.
			commentsCache = DiscussionUtils.unwrapPosts(json, category);
			
			LinearLayout showMoreButton = (LinearLayout) findViewById(R.id.comments_show_more);
					
			if (commentsCache.size() > 0)
				showMoreButton.setVisibility(View.VISIBLE);
			else
				showMoreButton.setVisibility(View.GONE);
		}
	};
	
	final Handler getRepliesHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg)
		{
			String json = msg.getData().getString("json_posts_to_pass");
			category = msg.getData().getInt("category_to_pass");
			int position = msg.getData().getInt("position_to_pass");
			int parentCommentID = msg.getData().getInt("parent_comment_id_to_pass");
			ArrayList <Post> nestedComments = DiscussionUtils.unwrapPosts(json, category);
			
			// Kept by position until a tab switch clears it, so reloads and "show more" can draw
			// replies before fresh ones arrive.
			repliesCache.put(position, nestedComments);
			repliesCacheParentID.put(position, parentCommentID);
			
			addReplies(position, nestedComments, parentCommentID);
		}
	};
	
	/* PostAdderListener methods */
	@Override
	public void onPostAdded() 
	{
		// Reloads title, body and comments with no spinner or toast, keeping the current page size
		// so the list does not shrink.
		refresh(titleID, category, false, false, false);	
	}
	
	@Override
	public void onPostDeleted() 
	{
		// The result set in onCreate is returned to the caller.
		finish();
	}
	
	/**
	 * For a nested change, only the replies container of the row at mainCommentPosition is
	 * rebuilt. Otherwise all top-level rows are rebuilt from the given adapter and replies are
	 * reattached from the cache or fetched again.
	 */
	@Override
	public void refreshViewsAfterDataChange(ArrayAdapter commentsArray, boolean isNestedComment, int mainCommentPosition) {
		
		if (isNestedComment)
		{
			// Uses the listView field, so this works only after getCommentsHandler has run; a
			// missing row skips the redraw.
			View viewToAddReplies = listView.getChildAt(mainCommentPosition);
			if (viewToAddReplies != null)
			{
				LinearLayout viewToAddRepliesLinLayout = (LinearLayout) viewToAddReplies.findViewById(R.id.post_sub_linlayout);
		
				int nestedCommentsAdapterCount = commentsArray.getCount();
				viewToAddRepliesLinLayout.removeAllViews();
				for (int i=0; i<nestedCommentsAdapterCount; i++)
					viewToAddRepliesLinLayout.addView(commentsArray.getView(i, null, null));
			}
		}
		else
		{
		
			int commentsArrayCount = commentsArray.getCount();
			LinearLayout commentsArrayListView = (LinearLayout) findViewById(R.id.comments_listview);
			commentsArrayListView.removeAllViews();
			
			for (int i=0; i<commentsArrayCount; i++)
			{
				commentsArrayListView.addView(commentsArray.getView(i, null, null));
				// Same position-keyed cache as the other rebuild paths; a position with no entry
				// fetches its replies.
				ArrayList<Post> nestedComments = repliesCache.get(i);
				int parentCommentID = (repliesCacheParentID.get(i));
	
				if (nestedComments != null)
					addReplies(i, nestedComments, parentCommentID);
				else
					getFreshReplies(i);
			}
		}
	}
}
