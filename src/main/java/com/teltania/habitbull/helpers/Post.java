/*
 * Holds one forum post together with the current user's votes and flags, as they were passed in.
 * The constructor sets all thirteen fields. Only the vote counts, the two own-vote flags and
 * favourite have setters, so a caller can update a shown post after a vote or a favourite toggle.
 * The other fields keep their constructor values.
 */
package com.teltania.habitbull.helpers;

/**
 * A post of the forum: a thread title, a thread body or a comment, with its votes and flags
 * as the forum server returns them for the current user.
 */
public class Post {

    private String content;
    private int postID;
    private int category;
    private String author;
    /**
     * Stored as the string it was given, with no parsing or format check.
     */
    private String tstamp;
    private int upvotes;
    private int downvotes;
    /**
     * Nothing here keeps the two vote flags consistent with each other or with upvotes and
     * downvotes. A caller that changes one of them has to change the matching count itself.
     */
    private boolean hasUpVoted;
    private boolean hasDownVoted;
    private boolean ownPost;
    private boolean favourite;
    private boolean hasChildren;
    private int authorScore;

    /**
     * Many adjacent parameters share the types int or boolean, so swapped arguments compile
     * without error. Callers must keep this exact order.
     */
    public Post(String content, int postID, int category, String author, String tstamp, int upvotes, int downvotes,
                boolean hasUpVoted, boolean hasDownVoted, boolean ownPost, boolean favourite, boolean hasChildren,
                int authorScore) {
        this.content = content;
        this.postID = postID;
        this.category = category;
        this.author = author;
        this.tstamp = tstamp;
        this.upvotes = upvotes;
        this.downvotes = downvotes;
        this.hasUpVoted = hasUpVoted;
        this.hasDownVoted = hasDownVoted;
        this.ownPost = ownPost;
        this.favourite = favourite;
        this.hasChildren = hasChildren;
        this.authorScore = authorScore;
    }

    public String getContent() {
        return content;
    }

    public int getPostID() {
        return postID;
    }

    public int getCategory() {
        return category;
    }

    public String getAuthor() {
        return author;
    }

    public int getAuthorScore() {
        return authorScore;
    }

    public int getUpvotes() {
        return upvotes;
    }

    public void setUpvotes(int upvotes) {
        this.upvotes = upvotes;
    }

    public int getDownvotes() {
        return downvotes;
    }

    public void setDownvotes(int downvotes) {
        this.downvotes = downvotes;
    }

    public boolean isHasUpVoted() {
        return hasUpVoted;
    }

    public void setHasUpVoted(boolean hasUpVoted) {
        this.hasUpVoted = hasUpVoted;
    }

    public boolean isHasDownVoted() {
        return hasDownVoted;
    }

    public void setHasDownVoted(boolean hasDownVoted) {
        this.hasDownVoted = hasDownVoted;
    }

    public boolean isOwnPost() {
        return ownPost;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public boolean isHasChildren() {
        return hasChildren;
    }
}
