/*
 * Binds Post objects to list rows for a discussion or comment list, with favourite, vote, edit,
 * reply and open-post controls chosen by the constructor flags. A vote or favourite tap changes
 * the Post in memory, asks the listener to refresh, then sends the request on a worker thread
 * whose result string reaches a main-looper Handler in a Message. The shared votingLocked flag
 * links these: taps set it, vote taps are ignored while it is set, and only a non-success result
 * clears it. The context must be an Activity; edit and reply also cast it to FragmentActivity and
 * PostAdderListener.
 */
package com.teltania.habitbull;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.activities.PostActivity;
import com.teltania.habitbull.dialogs.PostAdder;
import com.teltania.habitbull.dialogs.PostAdderListener;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.Post;
import com.teltania.habitbull.utils.ActivityUtils;
import com.teltania.habitbull.utils.ConnectionUtils;
import com.teltania.habitbull.utils.DiscussionUtils;
import com.teltania.habitbull.utils.ScreenUtils;

import java.util.ArrayList;

public class PostListAdapter extends ArrayAdapter<Post> {

	private int layoutResourceId = 0;
	private Context context = null;
	private ArrayList<Post> posts = null;
	private int color = 0;
	/**
	 * Set to true by any vote or favourite tap; vote taps do nothing while it is true, and the
	 * handlers reset it only when the request result is not SUCCESS, so after a successful vote it
	 * stays set.
	 */
	private boolean votingLocked = false;
	/**
	 * May be null; every call through it is guarded, and it receives both the in-memory refresh
	 * request and the onPostAdded call after a successful request.
	 */
	private PostAdderListener listenerForRefresh;
	/**
	 * When true the rows are comments: no favourite view is looked up, tapping a row opens
	 * nothing, and editing goes through the comment dialog instead of fetching the post.
	 */
	private boolean isComments = false;
	/**
	 * Passed as the parent id when an own comment is edited, so the edited comment stays under the
	 * same parent.
	 */
	private int parentIDIfComment = 0;
	/**
	 * Only forwarded to PostActivity as the is_from_weekly extra when a post row is tapped.
	 */
	private boolean isWeekly = false;
    /**
     * Together with parentPositionIfNested, handed to refreshViewsAfterDataChange so the listener
     * can tell which adapter changed; a nested adapter also hides the reply control.
     */
    private boolean isNested = false;
    private int parentPositionIfNested = 0;

	/**
	 * Bundle keys for the Messages that carry request results from the worker threads to the two
	 * Handlers.
	 */
	private static final String VOTE_TO_PASS = "vote_to_pass";
	private static final String IS_UPVOTE_TO_PASS = "is_upvote_to_pass";
	private static final String FAVOURITE_TO_PASS = "favourite_to_pass";
	private static final String IS_ADD_FAVOURITE_TO_PASS = "is_add_favourite_to_pass";

    /*
     * Constructor of the Adapter gets passed in the item layout
     * and the posts to show
     */
    public PostListAdapter(Context context, int layoutResourceArgument, ArrayList<Post> posts, int color, PostAdderListener listenerForRefresh, boolean isComments, int parentIDIfComment, boolean isWeekly, boolean isNested, int parentPositionIfNested) {
        // The list is also kept in the posts field, which getCount, getItem and getView read, so a
        // list swapped in through setPosts is what the adapter shows.
        super(context, layoutResourceArgument, posts);
        layoutResourceId = layoutResourceArgument;
        this.context = context;
        this.posts = posts;
        this.color = color;
        this.listenerForRefresh = listenerForRefresh;
        this.isWeekly = isWeekly;
        this.isComments = isComments;
        this.parentIDIfComment = parentIDIfComment;
        this.isNested = isNested;
        this.parentPositionIfNested = parentPositionIfNested;
    }

    @Override
    public int getCount() {
        return posts.size();
    }

    @Override
    public Post getItem(int position) {
        return posts.get(position);
    }

    /*
     * This function runs for every item in the
     * list. That's why we have to save the position
     */
	@Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public View getView(final int position, View convertView, ViewGroup parent) {
 
        // Recycled rows reuse the PostHolder stored in their tag, so the findViewById lookups run
        // only when a row is first inflated.
        View row = convertView;
        PostHolder holder = null;
      
        if(row == null)
        {
            // Assumes the context is an Activity, since the inflater is taken from it.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
          
            holder = new PostHolder();
            holder.postContent = (TextView)row.findViewById(R.id.content);
            holder.postAuthor = (TextView)row.findViewById(R.id.author);
            holder.postColor = row.findViewById(R.id.post_color_view);
            holder.postUpVote = (ImageView)row.findViewById(R.id.like);
            holder.postDownVote = (ImageView)row.findViewById(R.id.dislike);
            holder.postEdit = (LinearLayout)row.findViewById(R.id.edit_text_linlayout);
            holder.postEditText = (TextView)row.findViewById(R.id.edit_text);
            holder.postEditImage = (ImageView)row.findViewById(R.id.edit);
            holder.postReply = (LinearLayout)row.findViewById(R.id.add_comment_linlayout);
            holder.postReplyText = (TextView)row.findViewById(R.id.add_comment_text);
            holder.postReplyImage = (ImageView)row.findViewById(R.id.add_comment);
            holder.postHolder = (LinearLayout)row.findViewById(R.id.post_linlayout_click);
            holder.postReplies = (LinearLayout)row.findViewById(R.id.post_sub_linlayout);
            holder.postVotes = (TextView)row.findViewById(R.id.votes);
            holder.postCalledForReplies = false;
            holder.karmaImage = (ImageView)row.findViewById(R.id.karma_image);
            holder.karmaText = (TextView)row.findViewById(R.id.karma_text);
            // Comment rows never look up the favourite view, so postFavourite stays null in them;
            // every later use of it sits inside a !isComments check for that reason.
            if(!isComments) {
                holder.postFavourite = (ImageView)row.findViewById(R.id.favourite);
            }
            row.setTag(holder);
        }
        else
        {
            holder = (PostHolder)row.getTag();
        }
      
        // Held in a final local so the row click listener below can read the post it was bound to.
        final Post currentPost = posts.get(position);

        holder.postContent.setText(currentPost.getContent());
        holder.postAuthor.setText(context.getString(R.string.by) + " " + currentPost.getAuthor());
        holder.karmaText.setText(new Integer(currentPost.getAuthorScore()).toString());
        holder.karmaText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(context, R.string.karmaexpl, Toast.LENGTH_LONG).show();
            }
        });
        holder.karmaImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Toast.makeText(context, R.string.karmaexpl, Toast.LENGTH_LONG).show();
            }
        });
        // Shows the net score, e.g. 12 upvotes and 5 downvotes display as "7"; the value can be
        // negative.
        holder.postVotes.setText(String.valueOf(currentPost.getUpvotes() - currentPost.getDownvotes()));
        holder.postColor.setBackgroundColor(color);
        // Only dark mode changes these colors to white; in light mode the layout's own colors
        // stay.
        if(PersistentData.getInstance(context).isDarkMode()) {
            holder.postContent.setTextColor(context.getResources().getColor(R.color.white));
            holder.postAuthor.setTextColor(context.getResources().getColor(R.color.white));
            holder.karmaText.setTextColor(context.getResources().getColor(R.color.white));
        }

        if(!isComments) {
            // Captured at bind time, so the click listener toggles from this value; the row shows
            // the new state only after the listener rebinds it.
            final boolean isFavourite = posts.get(position).isFavourite();
            if(isFavourite) {
                holder.postFavourite.setAlpha(1f);
            } else {
                holder.postFavourite.setAlpha(0.3f);
            }
            final PostListAdapter thisAdapter = this;
            holder.postFavourite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets the shared lock, which blocks vote taps until a failed request clears
                    // it; this favourite tap itself does not check the lock.
                    votingLocked = true;
                    final Post post = posts.get(position);
                    if(isFavourite) {
                        Toast.makeText(context, context.getString(R.string.unfavourited), Toast.LENGTH_SHORT).show();
                        post.setFavourite(false);
                    } else {
                        Toast.makeText(context, context.getString(R.string.favourited), Toast.LENGTH_SHORT).show();
                        post.setFavourite(true);
                    }
                    // The Post was already changed above, so the list redraws at once without
                    // waiting for the server.
                    if(listenerForRefresh != null) {
                        listenerForRefresh.refreshViewsAfterDataChange(thisAdapter, isNested, parentPositionIfNested);
                    }
                    // The request runs off the main thread, and its result goes through
                    // favouriteHandler, which runs on the main looper, before any listener call.
                    new Thread() {
                        public void run() {
                            // Sends the opposite of the bound state: a favourited post is sent as
                            // a removal, an unfavourited one as an addition.
                            final String apiResult = DiscussionUtils.postFavourite(context, !isFavourite, posts.get(position).getPostID());
                            Bundle messageData = new Bundle();
                            Message msg = new Message();

                            messageData.putString(FAVOURITE_TO_PASS, apiResult);
                            messageData.putBoolean(IS_ADD_FAVOURITE_TO_PASS, true);
                            msg.setData(messageData);
                            favouriteHandler.sendMessage(msg);
                        }
                    }.start();
                }
            });
        }
        // An upvoted post shows the arrow at full opacity and gets its listener cleared; clearing
        // is needed because a recycled row would otherwise keep the listener bound for a different
        // post.
        if(posts.get(position).isHasUpVoted()) {
            holder.postUpVote.setAlpha(1f);
            holder.postUpVote.setOnClickListener(null);
        } else{
            holder.postUpVote.setAlpha(0.3f);
            final PostListAdapter thisAdapter = this;
            holder.postUpVote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Ignores the tap while an earlier vote or favourite request holds the lock.
                    if(!votingLocked) {
                        votingLocked = true;
                        Toast.makeText(context, context.getString(R.string.upvoted), Toast.LENGTH_SHORT).show();
                        Post post = posts.get(position);
                        // Moves the user's vote rather than adding one: with 10 up, 3 down and an
                        // earlier downvote, this leaves 11 up, 2 down, so the net shown goes from
                        // 7 to 9.
                        if(post.isHasDownVoted()) {
                            post.setDownvotes(post.getDownvotes() - 1);
                        }
                        post.setUpvotes(post.getUpvotes() + 1);
                        post.setHasDownVoted(false);
                        post.setHasUpVoted(true);
                        if(listenerForRefresh != null) {
                            listenerForRefresh.refreshViewsAfterDataChange(thisAdapter, isNested, parentPositionIfNested);
                        }
                        new Thread() {
                            public void run() {
                                final String apiResult = DiscussionUtils.postVote(context, true, posts.get(position).getPostID());
                                Bundle messageData = new Bundle();
                                Message msg = new Message();

                                messageData.putString(VOTE_TO_PASS, apiResult);
                                messageData.putBoolean(IS_UPVOTE_TO_PASS, true);
                                msg.setData(messageData);
                                voteHandler.sendMessage(msg);
                            }
                        }.start();
                    }
                }
            });
        }
        // Mirror of the upvote branch: an existing downvote shows full opacity and disables the
        // button for this row.
        if(posts.get(position).isHasDownVoted()) {
            holder.postDownVote.setAlpha(1f);
            holder.postDownVote.setOnClickListener(null);
        } else {
            holder.postDownVote.setAlpha(0.3f);
            final PostListAdapter thisAdapter = this;
            holder.postDownVote.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(!votingLocked) {
                        votingLocked = true;
                        Toast.makeText(context, context.getString(R.string.downvoted), Toast.LENGTH_SHORT).show();
                        Post post = posts.get(position);
                        // With 10 up, 3 down and an earlier upvote, this leaves 9 up, 4 down, so
                        // the net shown goes from 7 to 5.
                        if(post.isHasUpVoted()) {
                            post.setUpvotes(post.getUpvotes() - 1);
                        }
                        post.setDownvotes(post.getDownvotes() + 1);
                        post.setHasDownVoted(true);
                        post.setHasUpVoted(false);
                        if(listenerForRefresh != null) {
                            listenerForRefresh.refreshViewsAfterDataChange(thisAdapter, isNested, parentPositionIfNested);
                        }
                        new Thread() {
                            public void run() {
                                final String apiResult = DiscussionUtils.postVote(context, false, posts.get(position).getPostID());
                                Bundle messageData = new Bundle();
                                Message msg = new Message();

                                messageData.putString(VOTE_TO_PASS, apiResult);
                                messageData.putBoolean(IS_UPVOTE_TO_PASS, false);
                                msg.setData(messageData);
                                voteHandler.sendMessage(msg);
                            }
                        }.start();
                    }
                }
            });
        }

        // Only the user's own posts show the edit control; others set it to GONE so recycled rows
        // do not keep it.
        if(posts.get(position).isOwnPost()) {
            holder.postEdit.setVisibility(View.VISIBLE);
            if(PersistentData.getInstance(context).isDarkMode()) {
                holder.postEditImage.setColorFilter(0x77FFFFFF);
                holder.postEditText.setTextColor(context.getResources().getColor(R.color.white));
            }

            holder.postEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The post branch fetches from the network, so the work runs off the main
                    // thread.
                    new Thread() {
                        public void run() {
                            // A comment is edited directly from the content held in memory, with
                            // parentIDIfComment as its parent.
                            if(isComments) {
                                PostAdder.showAddComment((FragmentActivity)context, (PostAdderListener)context, posts.get(position).getCategory(),
                                        true, posts.get(position).getPostID(), posts.get(position).getContent(), parentIDIfComment);
                            } else {
                                // get the post with depth one and unwrap it
                                ArrayList<Post> filteredPosts = DiscussionUtils.unwrapPosts(DiscussionUtils.getPosts(context, posts.get(position).getPostID(), posts.get(position).getCategory(),
                                        1, 0, false, "date", false), posts.get(position).getCategory());
                                // The edit dialog needs the single post returned at depth one as
                                // its reply target; with zero or several results no dialog is
                                // shown.
                                if(filteredPosts.size() == 1) {
                                    Post replyTo = filteredPosts.get(0);
                                    // Passes this row's id and content as the text being edited,
                                    // and the fetched post's id and content as what it replies to.
                                    PostAdder.showAddDiscussion((FragmentActivity)context, (PostAdderListener)context, posts.get(position).getCategory(),
                                            true, posts.get(position).getPostID(),
                                            replyTo.getPostID(), posts.get(position).getContent(), replyTo.getContent());
                                }
                            }
                        }
                    }.start();
                }
            });
        } else {
            holder.postEdit.setVisibility(View.GONE);
        }

        // Only top-level comment lists offer a reply; nested lists and post lists hide it.
        if(isComments && !isNested) {
            holder.postReply.setVisibility(View.VISIBLE);
            if(PersistentData.getInstance(context).isDarkMode()) {
                holder.postReplyImage.setColorFilter(0x77FFFFFF);
                holder.postReplyText.setTextColor(context.getResources().getColor(R.color.white));
            }

            holder.postReply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    new Thread() {
                        public void run() {
                            if(isComments) {
                                // Opens a new comment rather than an edit: edit flag false, id 0
                                // and empty text, with this row's post id as the parent.
                                PostAdder.showAddComment((FragmentActivity)context, (PostAdderListener)context, posts.get(position).getCategory(),
                                        false, 0, "", posts.get(position).getPostID());
                            }
                        }
                    }.start();
                }
            });
        } else {
            holder.postReply.setVisibility(View.GONE);
        }

        // Only post rows open a PostActivity when tapped; comment rows get no row listener here.
        if(!isComments) {
            holder.postHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ScreenUtils.fixDefaultOrientation(context);
                    // Only a HabitActivity context has its pin lock turned off; any other context
                    // throws ClassCastException, which is printed, and the navigation still goes
                    // ahead.
                    try {
                        ((HabitActivity)context).setPinLockOnStop(false);
                    } catch(ClassCastException cce) {
                        cce.printStackTrace();
                    }
                    Intent intent = new Intent(context, PostActivity.class);
                    // The extras tell PostActivity which post and category to load, whether it
                    // came from the weekly list, and the color to use.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("title_post_id", currentPost.getPostID());
                    intent.putExtra("title_category_id", currentPost.getCategory());
                    intent.putExtra("is_from_weekly", isWeekly);
                    intent.putExtra("color_to_draw", color);
                    ActivityUtils.startActivityWithTransitionIfApplicable(intent, (Activity)context, 7);
                }
            });
        }

        return row;

    }

	/**
	 * Runs on the main thread, so it can call the listener; on SUCCESS it calls onPostAdded and
	 * leaves votingLocked set, otherwise it clears the lock so the user can vote again.
	 */
	final Handler voteHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
        	Bundle messageData = message.getData();
        	String apiResult = messageData.getString(VOTE_TO_PASS);
        	if(apiResult.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
	            if(listenerForRefresh != null) {
		          	listenerForRefresh.onPostAdded();
	            }
        	} else { // if vote unsuccessful, unlock back
                votingLocked = false;
            }
        }
    };

    /**
     * Same result handling as voteHandler, but for favourite requests.
     */
    final Handler favouriteHandler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            Bundle messageData = message.getData();
            String apiResult = messageData.getString(FAVOURITE_TO_PASS);
            if(apiResult.equals(ConnectionUtils.ApiResult.SUCCESS.toString())) {
                if(listenerForRefresh != null) {
                    listenerForRefresh.onPostAdded();
                }
            } else { // if unsuccessful, unlock back
                votingLocked = false;
            }
        }
    };

	/**
	 * Per-row cache of views kept in the row's tag; postFavourite is null for comment rows.
	 */
	private class PostHolder
    {
        TextView postContent;
        TextView postAuthor;
        ImageView postUpVote;
        ImageView postDownVote;
        ImageView postEditImage;
        TextView postEditText;
        LinearLayout postEdit;
        ImageView postReplyImage;
        TextView postReplyText;
        LinearLayout postReply;
        LinearLayout postHolder;
        LinearLayout postReplies;
        TextView postVotes;
        boolean postCalledForReplies;
        View postColor;
        ImageView karmaImage;
        TextView karmaText;
        ImageView postFavourite;
    }

	/**
	 * Returns the same list the adapter reads, so changes to it show up at the next redraw.
	 */
	public ArrayList<Post> getPosts() {
		return posts;
	}

	/**
	 * Replaces only the reference that getCount and getView read and does not redraw; the caller
	 * has to notify the list afterwards.
	 */
	public void setPosts(ArrayList<Post> posts) {
		this.posts = posts;
	}
}
