/*
 * Runs the app's network features against a local HabitBullServer that is started fresh before
 * every test; its URL is published in the habitbull.server system property. Each test builds
 * activities with Robolectric and clicks real views, then calls settle. Because requests run on
 * background threads and post their results back, settle keeps idling the main looper until no app
 * thread is busy. Server state is prepared through otherDevice, which posts API calls as another
 * client would, and checked with the server's own inspection methods. syncPass fires the alarm
 * aimed at TrackDataAlarmReceiver and runs the TrackDataService it starts. guid reads the
 * signed-in user's id from preferences, so server calls made for this user must come after
 * mainScreen or logIn.
 */
package com.teltania.habitbull;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.LoginActivity;
import com.teltania.habitbull.activities.PostActivity;
import com.teltania.habitbull.activities.WebViewActivity;
import com.teltania.habitbull.broadcastreceivers.TrackDataAlarmReceiver;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.db.DBHelper;
import com.teltania.habitbull.dialogs.PostAdder;
import com.teltania.habitbull.dialogs.UsernameChanger;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.Post;
import com.teltania.habitbull.services.TrackDataService;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import habitbull.server.HabitBullServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The online jobs: data sync, the forum, the motivational image, and what happens when the server fails. */
public class OnlineTest extends AppTestCase {

    /**
     * Account typed by logIn, both for the sign-up and for the later log-in on the reinstalled
     * device.
     */
    private static final String EMAIL = "sam@example.com";
    private static final String PASSWORD = "secret123";
    private static final String OTHER = "7d1f0e3a-0000-4000-8000-000000000001"; // another user's device

    @Before
    public void freshServer() throws Exception {
        // The shared server is stopped and replaced, so no users, posts, votes or mails carry over
        // from earlier tests; start returns the base URL the app reads from the property.
        server.stop();
        server = new HabitBullServer();
        System.setProperty("habitbull.server", server.start());
    }

    // J29 (and J3's welcome mail): the sync pass uploads; a fresh install of the account gets the data only with premium
    @Test
    public void syncUploadsAndFreshInstallDownloadsWithPremium() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        logIn(login, R.id.login_signup);
        // The sign-up request and the welcome mail it triggers finish on background threads, so
        // settle is needed before the mail list is read.
        settle();
        assertEquals(Collections.singletonList(EMAIL), server.getWelcomeMailsSent());
        // Captured now so that, after the reinstall, the log-in can be checked to bring back the
        // same id.
        String guid = guid();
        DBAccess db = DBAccess.getInstance(context);
        // One stored habit with detail, a goal of 30 every day and a value of 1 on a fixed date
        // gives the sync pass something to upload and, later, to restore.
        Habit habit = new Habit(context, "Run", "", 0, db.getAllHabitColours()[0], 0, false, 0, 0, true, null);
        db.addHabit(habit, "Running");
        db.addHabitDetail(habit);
        db.addGoal(habit, new GoalEveryDay(30));
        db.updateValueInDay(habit, "2020-03-04", 1);

        syncPass();
        // The last collection time is expected to have left its 2000 date, which marks a pass that
        // completed.
        assertFalse(db.getLastDataCollectionDateTime().startsWith("2000"));
        assertNull(db.getVerbAndNounSuggestion("Cycling")); // the server's category list replaced the seeded one
        // The replaced list is checked through its size as well, by asking for up to 100 top
        // categories.
        assertEquals(12, db.getTopCategories(100).size());

        // After the wipe, logging in again with the same credentials must return the guid saved
        // before, so the id follows the account and not the install.
        reinstall();
        logIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.login_login);
        assertEquals(guid, guid());
        syncPass();
        assertEquals(0, DBAccess.getInstance(context).getHabitCount()); // no premium: nothing comes down

        // what PremiumActivity.onProductPurchased writes; the next start of the app syncs
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
        // Sets the last collection time back to a 2000 date, the same kind of value the first pass
        // was checked to move away from.
        DBAccess.getInstance(context).setLastDataCollectionDateTime(Timestamp.valueOf("2000-01-01 00:00:00"));
        // Plays the app start that follows a purchase; the controller is not kept because only its
        // side effects on the scheduled work matter.
        Robolectric.buildActivity(CalendarActivity.class).setup();
        syncPass();
        // The restored habit is fetched by name from the rebuilt database, and its value is read
        // through that new object.
        Habit restored = DBAccess.getInstance(context).getHabit("Run");
        assertNotNull(restored);
        assertEquals(1.0, DBAccess.getInstance(context).getValueInDay(restored, "2020-03-04"), 0);
    }

    // J32: the main screen lists the threads of the shown category, by tab; a star makes a favourite
    @Test
    public void discussionListShowsTheCategoryByTab() throws Exception {
        // Two threads go into category 0 and one into category 5. The main screen's list of two
        // rows shows that the category 5 thread is left out.
        int older = discussion(OTHER, 0, "Older thread", "The first thread body");
        int newer = discussion(OTHER, 0, "Newer thread", "The second thread body");
        discussion(OTHER, 5, "Cycling thread", "Not in this category");
        // One up vote from the other device gives the older thread the higher score, so the top
        // tab's order is the reverse of the new tab's.
        otherDevice("forumPostUpVote", "guid", OTHER, "postId", "" + older);
        CalendarActivity main = openMainScreen();
        assertEquals(2, rows(main, R.id.discussion_listview).size());

        tab(main, R.id.discussion_tabs_new);
        assertEquals(Arrays.asList("Newer thread", "Older thread"), rows(main, R.id.discussion_listview));
        tab(main, R.id.discussion_tabs_top);
        assertEquals(Arrays.asList("Older thread", "Newer thread"), rows(main, R.id.discussion_listview));
        tab(main, R.id.discussion_tabs_favourites);
        assertEquals(View.VISIBLE, main.findViewById(R.id.discussion_no_posts).getVisibility());

        tab(main, R.id.discussion_tabs_new);
        // Row 0 on the new tab is the newer thread, so the star is expected to mark that id as a
        // favourite on the server.
        row(main, R.id.discussion_listview, 0).findViewById(R.id.favourite).performClick();
        settle();
        assertTrue(server.isFavourite(guid(), newer));
        // Alpha 1 is how the star row shows that the favourite is set.
        assertEquals(1f, row(main, R.id.discussion_listview, 0).findViewById(R.id.favourite).getAlpha(), 0);
        tab(main, R.id.discussion_tabs_favourites);
        assertEquals(Collections.singletonList("Newer thread"), rows(main, R.id.discussion_listview));
    }

    // J33: a row opens the thread: title, body, comments and their replies
    @Test
    public void threadShowsBodyCommentsAndReplies() throws Exception {
        int title = discussion(OTHER, 0, "Cold showers", "Anyone else doing them daily?");
        // The tree is title, then body as the title's first child, then a comment under the body,
        // then a reply under the comment.
        int comment = post(OTHER, firstChild(title), "Yes, every morning");
        post(OTHER, comment, "Same here, since May");
        PostActivity thread = openThread(openMainScreen(), 0);

        assertEquals("Cold showers", text(thread, R.id.post_title));
        assertEquals("Anyone else doing them daily?", text(thread, R.id.post_content));
        View commentRow = row(thread, R.id.comments_listview, 0);
        assertEquals("Yes, every morning", text(commentRow, R.id.content));
        // Replies are drawn as children of the comment row's sub layout, so the first reply is
        // child 0 there.
        View reply = ((ViewGroup) commentRow.findViewById(R.id.post_sub_linlayout)).getChildAt(0);
        assertEquals("Same here, since May", text(reply, R.id.content));
    }

    // J33: the first 30 comments are shown, "show more" the rest, on the hot tab that a thread opens on
    @Test
    public void showMoreAddsTheNextCommentsOnTheHotTab() throws Exception {
        int title = discussion(OTHER, 0, "Busy thread", "Lots to say here");
        // 31 comments is one more than the 30 the first page is expected to show.
        for (int i = 1; i <= 31; i++) post(OTHER, firstChild(title), "Comment number " + i);
        PostActivity thread = openThread(openMainScreen(), 0);
        assertEquals(30, ((ViewGroup) thread.findViewById(R.id.comments_listview)).getChildCount());
        assertEquals(View.VISIBLE, thread.findViewById(R.id.comments_show_more).getVisibility());

        // One press of show more must add exactly the 31st comment.
        thread.findViewById(R.id.comments_show_more).performClick();
        settle();
        assertEquals(31, ((ViewGroup) thread.findViewById(R.id.comments_listview)).getChildCount());
    }

    // J34 with J38: the first discussion asks for a username, then stores title and body on the server
    @Test
    public void addDiscussionAsksUsernameThenStoresTitleAndBody() throws Exception {
        CalendarActivity main = openMainScreen();
        // This guid has no username yet, so pressing add opens the UsernameChanger before any
        // PostAdder.
        main.findViewById(R.id.discussion_add_linlayout).performClick();
        settle();
        // A null from tryUsername means the dialog closed, which it does only after the server
        // accepted the name.
        assertNull(tryUsername(dialog(main, UsernameChanger.TAG), "Sam"));
        assertEquals("Sam", server.getUserName(guid()));

        assertNull(tryPost(dialog(main, PostAdder.TAG), "Hello", "Ten chars!")); // the shortest allowed
        // A new discussion's title post is stored as the first child of post 1, and its body as
        // the title's first child.
        int title = server.getChildPostIds(1).get(0);
        assertEquals("Hello", server.getPostText(title));
        assertEquals("Ten chars!", server.getPostText(firstChild(title)));
        assertEquals(main.getString(R.string.new_post_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("Hello"), rows(main, R.id.discussion_listview));
    }

    // J34 with J38: the screen turns while the name is checked, the app goes to the background while the discussion is sent
    @Test
    public void addDiscussionAfterATurnAndFromTheBackground() throws Exception {
        // The controller is kept so the same screen can be recreated and moved through pause,
        // stop, start and resume.
        ActivityController<CalendarActivity> screen = mainScreen();
        screen.get().findViewById(R.id.discussion_add_linlayout).performClick();
        settle();
        View changer = dialog(screen.get(), UsernameChanger.TAG);
        ((EditText) changer.findViewById(R.id.username_edit)).setText("Sam");
        synchronized (server) { // the server answers once the screen has turned
            changer.findViewById(R.id.sdl__positive_button).performClick();
            // The lock is held until recreate has returned, so the name check is answered only
            // after the screen has turned.
            screen.recreate();
        }
        settle();
        // Views of the old instance are gone, so the dialog is looked up again by tag on the
        // recreated activity and the name is sent once more.
        assertNull(tryUsername(dialog(screen.get(), UsernameChanger.TAG), "Sam")); // the turned screen asks again
        assertEquals("Sam", server.getUserName(guid()));

        View adder = dialog(screen.get(), PostAdder.TAG);
        ((EditText) adder.findViewById(R.id.post_title_edit)).setText("Hello");
        ((EditText) adder.findViewById(R.id.post_body_edit)).setText("Ten chars!");
        synchronized (server) { // the server answers once the app is in the background
            adder.findViewById(R.id.sdl__positive_button).performClick();
            // The activity is paused and stopped before the lock is released, so the answer
            // arrives while the app is in the background.
            screen.pause().stop();
        }
        settle();
        screen.start().resume();
        settle();
        assertEquals("Hello", server.getPostText(server.getChildPostIds(1).get(0)));
        // After the screen comes back, the adder must be closed and the discussion must be on the
        // server.
        assertNull(dialog(screen.get(), PostAdder.TAG));
    }

    // J34 rules: title 5-80 and body 10-3600 characters, nothing is sent otherwise
    @Test
    public void discussionNeedsTitle5To80AndBody10To3600() throws Exception {
        CalendarActivity main = openMainScreen();
        // Giving this guid a name on the server beforehand makes the add button open the PostAdder
        // directly.
        otherDevice("userNameUpdate", "guid", guid(), "newUserName", "Sam"); // chosen before: no need to ask
        main.findViewById(R.id.discussion_add_linlayout).performClick();
        settle();
        View adder = dialog(main, PostAdder.TAG);
        // Each case is one character past a limit (4 < 5, 81 > 80, 9 < 10, 3601 > 3600). The
        // dialog stays open, so the same adder view is reused and tryPost returns the message it
        // shows.
        assertEquals(main.getString(R.string.title_too_short), tryPost(adder, "Four", "Long enough body"));
        assertEquals(main.getString(R.string.title_too_long), tryPost(adder, repeat('t', 81), "Long enough body"));
        assertEquals(main.getString(R.string.body_too_short), tryPost(adder, "Title", "Nine char"));
        assertEquals(main.getString(R.string.body_too_long), tryPost(adder, "Title", repeat('b', 3601)));
        assertTrue(server.getChildPostIds(1).isEmpty());

        // Exactly 80 and 3600 characters must be accepted, and the full body must reach the server
        // unchanged.
        assertNull(tryPost(adder, repeat('t', 80), repeat('b', 3600)));
        int title = server.getChildPostIds(1).get(0);
        assertEquals(repeat('b', 3600), server.getPostText(firstChild(title)));
    }

    // J38 rules: 3-50 characters, and not the name of another user
    @Test
    public void usernameMustBe3To50CharactersAndFree() throws Exception {
        // The name is taken by the other device first, so the uniqueness check has a match to
        // refuse.
        otherDevice("userNameUpdate", "guid", OTHER, "newUserName", "Taken");
        CalendarActivity main = openMainScreen();
        main.findViewById(R.id.discussion_add_linlayout).performClick();
        settle();
        View dialog = dialog(main, UsernameChanger.TAG);
        // "ab" is 2 characters, one short of 3, and 51 is one past 50; the same dialog stays open
        // for each try.
        assertEquals(main.getString(R.string.username_too_short), tryUsername(dialog, "ab"));
        assertEquals(main.getString(R.string.username_too_long), tryUsername(dialog, repeat('x', 51)));
        assertEquals(main.getString(R.string.username_already_taken), tryUsername(dialog, "Taken"));
        assertNull(server.getUserName(guid()));

        // Exactly 50 characters is accepted, and the dialog then closes.
        assertNull(tryUsername(dialog, repeat('x', 50)));
        assertEquals(repeat('x', 50), server.getUserName(guid()));
    }

    // J35: a comment under the thread's body, then a reply under the comment
    @Test
    public void commentAndReplyAreAdded() throws Exception {
        int title = discussion(OTHER, 0, "Reading list", "What are you reading now?");
        CalendarActivity main = openMainScreen();
        // Done after openMainScreen, because the anonymous sign-in there creates the guid that
        // receives the name.
        otherDevice("userNameUpdate", "guid", guid(), "newUserName", "Sam");
        PostActivity thread = openThread(main, 0);

        thread.findViewById(R.id.add_comment_linlayout).performClick();
        settle();
        // A comment dialog is filled without a title, so tryPost leaves the title field untouched.
        assertNull(tryPost(dialog(thread, PostAdder.TAG), null, "Dune, again and again"));
        // Title, then body, then comment: the comment is the body's first child.
        int comment = firstChild(firstChild(title));
        assertEquals("Dune, again and again", server.getPostText(comment));
        View commentRow = row(thread, R.id.comments_listview, 0);
        assertEquals("Dune, again and again", text(commentRow, R.id.content));

        commentRow.findViewById(R.id.add_comment_linlayout).performClick();
        settle();
        assertNull(tryPost(dialog(thread, PostAdder.TAG), null, "Great choice, enjoy it"));
        assertEquals("Great choice, enjoy it", server.getPostText(firstChild(comment)));
        View reply = ((ViewGroup) row(thread, R.id.comments_listview, 0).findViewById(R.id.post_sub_linlayout)).getChildAt(0);
        assertEquals("Great choice, enjoy it", text(reply, R.id.content));
    }

    // J36: the author edits title and body, then deletes the thread, which closes it
    @Test
    public void ownThreadIsEditedThenDeleted() throws Exception {
        CalendarActivity main = openMainScreen();
        // Posted after openMainScreen so guid() is available; the thread then belongs to the
        // signed-in user.
        int title = discussion(guid(), 0, "Old title", "Old body text"); // written on another device of this user
        int body = firstChild(title);
        // The thread was added after the main screen's first load, and pressing the new tab lists
        // it in row 0.
        tab(main, R.id.discussion_tabs_new);
        PostActivity thread = openThread(main, 0);

        thread.findViewById(R.id.edit_text_linlayout).performClick();
        settle();
        View adder = dialog(thread, PostAdder.TAG);
        // The edit dialog opens filled with the current body.
        assertEquals("Old body text", ((EditText) adder.findViewById(R.id.post_body_edit)).getText().toString());
        assertNull(tryPost(adder, "New title", "New body text"));
        assertEquals("New title", server.getPostText(title));
        assertEquals("New body text", server.getPostText(body));
        assertEquals("New title", text(thread, R.id.post_title));

        thread.findViewById(R.id.edit_text_linlayout).performClick();
        settle();
        // The neutral button of the edit dialog leads to a confirmation alert, whose positive
        // button deletes the thread.
        dialog(thread, PostAdder.TAG).findViewById(R.id.sdl__neutral_button).performClick();
        settle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        // Both the title post and the body post must be gone from the server, and the thread
        // screen must finish.
        assertNull(server.getPostText(title));
        assertNull(server.getPostText(body));
        assertTrue(thread.isFinishing());
    }

    // J37: up and down votes move the count and the server's score; the star makes a favourite
    @Test
    public void votesAndFavouriteUpdateCountStarAndServer() throws Exception {
        int title = discussion(OTHER, 0, "Early birds", "Who wakes up at five?");
        PostActivity thread = openThread(openMainScreen(), 0);

        thread.findViewById(R.id.like).performClick();
        // The count changes before settle, while the vote request is still pending; the server
        // score is checked only after settle.
        assertEquals("1", text(thread, R.id.votes));
        settle();
        assertEquals(1, server.getPostScore(title));
        thread.findViewById(R.id.dislike).performClick();
        // Down after up changes the count from 1 to -1, since the up vote is withdrawn as the down
        // vote is added (1 - 1 - 1 = -1), and the server score follows.
        assertEquals("-1", text(thread, R.id.votes));
        settle();
        assertEquals(-1, server.getPostScore(title));

        thread.findViewById(R.id.favourite).performClick();
        settle();
        assertTrue(server.isFavourite(guid(), title));
        assertEquals(1f, thread.findViewById(R.id.favourite).getAlpha(), 0);
        // Setting the favourite must leave the vote count as it was.
        assertEquals("-1", text(thread, R.id.votes));
    }

    // J37: a row reused for another post votes only for the post it shows; the adapter follows a new list of posts
    @Test
    public void reusedRowVotesForItsOwnPost() throws Exception {
        CalendarActivity main = openMainScreen();
        Post open = new Post("Open", 1, 0, "Ann", "", 0, 0, false, false, false, false, false, 0);
        Post up = new Post("Up", 2, 0, "Ann", "", 1, 0, true, false, false, false, false, 0);
        Post down = new Post("Down", 3, 0, "Ann", "", 0, 1, false, true, false, false, false, 0);
        // Built by hand, outside the screen's own list, so getView can be fed a recycled row the
        // way a ListView would.
        PostListAdapter adapter = new PostListAdapter(main, R.layout.discussion_list_row, new ArrayList<>(List.of(open, up, down)), 0, null, false, 0, false, false, 0);
        ViewGroup list = main.findViewById(R.id.discussion_listview);
        // A row first built for open is reused for up. A like on it must change up only, so open
        // stays at 0 up and 0 down.
        View row = adapter.getView(1, adapter.getView(0, null, list), list);
        row.findViewById(R.id.like).performClick();
        // The same row is reused again for down before the dislike, so earlier bindings must not
        // catch that click.
        row = adapter.getView(2, row, list);
        row.findViewById(R.id.dislike).performClick();
        settle();
        assertEquals(Arrays.asList(0, 0, 1, 0), Arrays.asList(open.getUpvotes(), open.getDownvotes(), up.getUpvotes(), up.getDownvotes()));

        // After setPosts, the count and row 0 must come from the new one-post list.
        adapter.setPosts(new ArrayList<>(List.of(down)));
        assertEquals(1, adapter.getCount());
        assertEquals("Down", text(adapter.getView(0, null, list), R.id.content));
    }

    // J43: the image comes from the server; like/dislike vote for it and fetch the next; a tap shows it full screen
    @Test
    public void motivationalImageVotesAndOpensFullScreen() throws Exception {
        CalendarActivity main = openMainScreen();
        WebView web = main.findViewById(R.id.motivational_webview);
        // Image 1 is loaded first. A like votes for the shown image and loads the next, and
        // getImageVotes returns up and down counts, so image 1 gets {1, 0} and image 2 then gets
        // {0, 1}.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/motivation/1.jpg"));

        main.findViewById(R.id.like).performClick();
        settle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/motivation/2.jpg"));
        assertArrayEquals(new int[]{1, 0}, server.getImageVotes(1));
        main.findViewById(R.id.dislike).performClick();
        settle();
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("/motivation/3.jpg"));
        assertArrayEquals(new int[]{0, 1}, server.getImageVotes(2));

        // A down and an up at the same point make a tap, which must start WebViewActivity on the
        // image currently shown, number 3.
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent full = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), full.getComponent().getClassName());
        WebViewActivity fullScreen = Robolectric.buildActivity(WebViewActivity.class, full).setup().get();
        WebView fullWeb = fullScreen.findViewById(R.id.webview);
        assertTrue(shadowOf(fullWeb).getLastLoadDataWithBaseURL().data.contains("/motivation/3.jpg"));
    }

    // The server answers ERROR (the thread was deleted meanwhile): the comment dialog stays open, nothing is stored
    @Test
    public void commentOnThreadDeletedMeanwhileFailsAndStaysOpen() throws Exception {
        int title = discussion(OTHER, 0, "Gone soon", "This will be deleted");
        CalendarActivity main = openMainScreen();
        otherDevice("userNameUpdate", "guid", guid(), "newUserName", "Sam");
        PostActivity thread = openThread(main, 0);
        // The other device deletes the thread after it is opened, so the screen still shows it
        // when the comment is sent.
        otherDevice("forumPostDelete", "guid", OTHER, "postId", "" + title);

        thread.findViewById(R.id.add_comment_linlayout).performClick();
        settle();
        // Non-null means the dialog is still attached and shows a result message.
        assertNotNull(tryPost(dialog(thread, PostAdder.TAG), null, "Too late to comment"));
        assertEquals(main.getString(R.string.username_try_again_later), ShadowToast.getTextOfLatestToast());
        // Post 1 has no children left: the deletion removed the thread, and the comment was not
        // stored.
        assertTrue(server.getChildPostIds(1).isEmpty());
    }

    // Server out of reach: the sync pass keeps the last sync date, the forum shows its error paths
    @Test
    public void unreachableServerKeepsSyncDateAndForumFailsGently() throws Exception {
        CalendarActivity main = openMainScreen();
        String lastSync = DBAccess.getInstance(context).getLastDataCollectionDateTime();
        int closedPort;
        // A free port is taken and released at once, so nothing listens there and every connection
        // is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("habitbull.server", "http://127.0.0.1:" + closedPort);
        try {
            syncPass();
            // A failed pass must leave the last collection time untouched.
            assertEquals(lastSync, DBAccess.getInstance(context).getLastDataCollectionDateTime());

            tab(main, R.id.discussion_tabs_new);
            assertEquals(View.VISIBLE, main.findViewById(R.id.discussion_no_posts).getVisibility());
            main.findViewById(R.id.discussion_add_linlayout).performClick();
            settle();
            assertEquals(main.getString(R.string.username_try_again_later), ShadowToast.getTextOfLatestToast());
            // When the name check cannot reach the server, a toast is shown instead of the
            // UsernameChanger.
            assertNull(dialog(main, UsernameChanger.TAG));
        } finally {
            // Restored in finally, so the server URL is back even when an assertion above fails.
            System.setProperty("habitbull.server", server.getBaseUrl());
        }
    }

    /* Helpers */

    private CalendarActivity openMainScreen() throws Exception {
        return mainScreen().get();
    }

    private ActivityController<CalendarActivity> mainScreen() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The anonymous log-in starts CalendarActivity; that started intent is passed on so the
        // main screen opens as it would from log-in.
        login.findViewById(R.id.login_anonymous).performClick();
        idle();
        ActivityController<CalendarActivity> main = Robolectric.buildActivity(CalendarActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // Settle lets the first loads finish, such as the discussion list and the motivational
        // image, before the caller looks at views.
        settle();
        return main;
    }

    private static void logIn(LoginActivity login, int button) {
        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        // Only idle is used here, so callers that need the server's answer settle afterwards.
        login.findViewById(button).performClick();
        idle();
    }

    /** Fires the sync alarm and runs the service it starts until its pass is done. */
    private void syncPass() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(AlarmManager.class));
        // Only the alarm whose PendingIntent targets TrackDataAlarmReceiver is fired, and only the
        // first one found. If none is scheduled, no service is started and the check of the
        // started intent fails the test.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(TrackDataAlarmReceiver.class.getName())) {
                alarms.fireAlarm(alarm);
                break;
            }
        }
        idle();
        Intent start = shadowOf((Application) context).getNextStartedService();
        assertEquals(TrackDataService.class.getName(), start.getComponent().getClassName());
        // The controller runs onCreate and onStartCommand. The work is handed to the service's own
        // looper, which is read from its mServiceLooper field and idled so the pass runs on the
        // test thread, and settle then waits for threads the pass started.
        TrackDataService service = Robolectric.buildService(TrackDataService.class, start).create().startCommand(0, 1).get();
        shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        settle();
    }

    /** A new device: no database, no preferences, nobody signed in (the accounts stay on the Parse server). */
    private void reinstall() {
        // The open database helper is closed before its files are deleted.
        DBHelper.getInstanceOrNull().close();
        for (String database : context.databaseList()) context.deleteDatabase(database);
        for (File prefs : new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles()) {
            // Every preference file is cleared through the API by its name without ".xml", and
            // commit writes the change before the next step.
            context.getSharedPreferences(prefs.getName().replace(".xml", ""), 0).edit().clear().commit();
        }
        ParseUser.logOut();
        // Both singletons are set to null, so their next getInstance builds fresh objects over the
        // empty database and preferences.
        ReflectionHelpers.setStaticField(DBAccess.class, "mInstance", null);
        ReflectionHelpers.setStaticField(PersistentData.class, "mInstance", null);
    }

    private String guid() {
        // The empty string is what callers get before any sign-in has stored a guid.
        return SharedPrefsUtils.getStringSharedPrefsPermissions(context, "parse_user_var_guid", "");
    }

    /** Runs the main looper until no thread of the app is at work and nothing is left to handle. */
    private static void settle() throws InterruptedException {
        // Gives background work 30 s in all, checking every 5 ms. Each round idles the main looper
        // first, so results that threads posted are handled before the checks.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (!appThreadAtWork() && shadowOf(Looper.getMainLooper()).isIdle()) { // threads first: what they posted is queued
                return;
            }
            assertTrue("the app's background work did not end", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** An app thread is between start() and its end (it is in its group then), or runs app code. */
    private static boolean appThreadAtWork() {
        // Walks up to the root group so that threads of every group are seen.
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) root = root.getParent();
        // The array has 100 spare slots, since threads can start between activeCount and
        // enumerate, and enumerate drops any thread that does not fit.
        Thread[] threads = new Thread[root.activeCount() + 100];
        int count = root.enumerate(threads, true);
        for (int i = 0; i < count; i++) {
            if (threads[i] == Thread.currentThread()) continue;
            // Threads with default names are counted as busy whatever they run, so a just-started
            // "Thread-3" counts before any app frame is on its stack.
            if (threads[i].getName().startsWith("Thread-")) return true;
            // Any other thread counts while one of its frames belongs to the app's package; false
            // comes back only when no thread matches either test.
            for (StackTraceElement frame : threads[i].getStackTrace()) {
                if (frame.getClassName().startsWith("com.teltania.habitbull")) return true;
            }
        }
        return false;
    }

    private static void tab(Activity main, int tab) throws InterruptedException {
        // A tab press starts a reload, and settle waits for the rows to be rebuilt.
        main.findViewById(tab).performClick();
        settle();
    }

    private PostActivity openThread(CalendarActivity main, int index) throws InterruptedException {
        // The click on the row's post_linlayout_click starts PostActivity. The started intent is
        // built into the activity, and settle waits for the thread to load.
        row(main, R.id.discussion_listview, index).findViewById(R.id.post_linlayout_click).performClick();
        PostActivity thread = Robolectric.buildActivity(PostActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return thread;
    }

    private static View row(Activity activity, int list, int index) {
        // Index is a child index of the list view, so only rows that have been laid out can be
        // reached.
        return ((ViewGroup) activity.findViewById(list)).getChildAt(index);
    }

    private static List<String> rows(Activity activity, int list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) activity.findViewById(list)).getChildCount(); i++) {
            // A row is named by the text of its content view; the result lists the names in
            // on-screen order.
            texts.add(text(row(activity, list, i), R.id.content));
        }
        return texts;
    }

    private static String text(Object parent, int id) {
        // Accepts an Activity or a View; any other parent fails the cast.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    private static View dialog(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null both when no fragment has the tag and when its view is gone.
        return fragment == null ? null : fragment.getView();
    }

    /** Fills in the PostAdder (no title for a comment) and presses OK: the message shown, null once it closed. */
    private static String tryPost(View adder, String title, String body) throws InterruptedException {
        // The title is skipped when null because comment dialogs are filled without one.
        if (title != null) ((EditText) adder.findViewById(R.id.post_title_edit)).setText(title);
        ((EditText) adder.findViewById(R.id.post_body_edit)).setText(body);
        adder.findViewById(R.id.sdl__positive_button).performClick();
        settle();
        // An attached view means the dialog is still shown, so its result text is the refusal
        // message.
        return adder.isAttachedToWindow() ? text(adder, R.id.post_result) : null;
    }

    /**
     * Same contract as tryPost: the message in username_result while the dialog stays open, null
     * once it has closed.
     */
    private static String tryUsername(View changer, String name) throws InterruptedException {
        ((EditText) changer.findViewById(R.id.username_edit)).setText(name);
        changer.findViewById(R.id.sdl__positive_button).performClick();
        settle();
        return changer.isAttachedToWindow() ? text(changer, R.id.username_result) : null;
    }

    private static String repeat(char c, int count) {
        // Builds a string of count copies of c, used for the length limits.
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    /** A discussion (title post and body post) added from another device; returns the title's id. */
    private static int discussion(String guid, int category, String title, String body) throws Exception {
        // Title and body get the same category; the title hangs under post 1, the root that the
        // forum's threads hang under.
        int titleId = post(guid, 1, category, title);
        post(guid, titleId, category, body);
        return titleId;
    }

    private static int post(String guid, int parent, String text) throws Exception {
        // Comments and replies are posted with category 0.
        return post(guid, parent, 0, text);
    }

    private static int post(String guid, int parent, int category, String text) throws Exception {
        String answer = otherDevice("forumPostAdd", "guid", guid, "parentId", "" + parent, "categoryId", "" + category, "postText", text);
        // The server's answer is a JSON array whose first object carries the new post's
        // ForumPostId.
        return new JSONArray(answer).getJSONObject(0).getInt("ForumPostId");
    }

    private static int firstChild(int postId) {
        // The first child's id, as the server lists the children; a post without children makes
        // get(0) throw.
        return server.getChildPostIds(postId).get(0);
    }

    /** A call to the server's API as another device (or app) makes it. */
    private static String otherDevice(String endpoint, String... params) throws Exception {
        StringBuilder body = new StringBuilder("apiKey=YOUR_API_KEY");
        // params alternate name and value, and only values are URL-encoded. For example,
        // ("postId", "5") appends "&postId=5", and an odd count fails on the missing value.
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + "/" + endpoint).openConnection();
        // Writing a body makes HttpURLConnection send a POST, and the whole answer is read back as
        // UTF-8; getInputStream throws IOException on an HTTP error status.
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
