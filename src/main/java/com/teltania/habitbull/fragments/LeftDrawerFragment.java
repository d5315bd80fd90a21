/*
 * Builds the navigation drawer's habit list: a header row for all habits, one row per cached habit
 * through HabitListAdapter in a drag-sortable list, and a footer of menu links with a one-time tip
 * box. Setup happens in onActivityCreated, which needs the host to be a HabitActivity whose layout
 * already holds the list view and the floating button. Row clicks and drops call back into
 * HabitActivity to reload its calendar, and completeRefresh then redraws the list, the all-habits
 * highlight and the tip box. The ordering mode is stored through DBAccess as "by_score" or
 * "by_user" and decides whether drag sorting is on. Deleting goes through a confirmation dialog
 * whose listener reads the shared field whichToRemove.
 */
package com.teltania.habitbull.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melnykov.fab.FloatingActionButton;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.teltania.habitbull.HabitListAdapter;
import com.teltania.habitbull.R;
import com.teltania.habitbull.activities.HabitActivity;
import com.teltania.habitbull.activities.PremiumActivity;
import com.teltania.habitbull.activities.ProfileActivity;
import com.teltania.habitbull.activities.SettingsActivity;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.dialogs.CustomSelectorAlertDialog;
import com.teltania.habitbull.dialogs.HabitInfo;
import com.teltania.habitbull.helpers.Habit;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.helpers.Reminder;
import com.teltania.habitbull.helpers.User;
import com.teltania.habitbull.utils.ActivityUtils;
import com.teltania.habitbull.utils.AlarmUtils;
import com.teltania.habitbull.utils.AlertDialogUtils;
import com.teltania.habitbull.utils.ScreenUtils;
import com.teltania.habitbull.utils.SharedPrefsOnlineUtils;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.parse.ParseUser;

import java.util.ArrayList;

@SuppressWarnings("unused")
public class LeftDrawerFragment extends Fragment {
    public final static String TAG = "left_drawer_fragment_tag";
    private User user;
    private Rect rect;
    private HabitActivity habitActivity;
    private View header;

    /**
     * Adapter behind the habit rows; adapter index i is shown at list position i + 1 because the
     * header takes position 0.
     */
    HabitListAdapter adapter;

    private View footer;

    private ImageView addHabit;

    DragSortListView listView;

    private View allHabitsRow;

    private Context context;

    ImageView orderToggle;

    DragSortController controller;

    /**
     * Adapter index handed over by onRemove and read later by the dialog's positive button, so
     * only one pending deletion is tracked at a time.
     */
    int whichToRemove;

    /**
     * Always this fragment once onActivityCreated has run; it is handed to the selector dialog and
     * to the activity.
     */
    LeftDrawerFragment leftDrawerFragmentAsListener;

    private View menuPremium;
    private View menuSettings;
    private View menuProfile;
    private View menuParticipate;
    private View menuTutorial;
    private View menuFAQ;
    private View menuDisclaimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is chosen once from the dark-mode flag, so a theme change only shows after
        // the fragment's view is created again.
        return inflater.inflate(PersistentData.getInstance(getContext()).isDarkMode() ? R.layout.left_drawer_fragment_dark : R.layout.left_drawer_fragment, container, false);
    }

    /**
     * Wires header, footer, adapter and drag controller in a fixed order: header and footer are
     * added before setAdapter, which older ListView versions require, and the controller must
     * exist before refreshToggleButtonOrdering runs.
     */
    @Override
    @SuppressLint({"InflateParams", "ClickableViewAccessibility"})
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        user = DBAccess.getInstance(context).getUser();
        // This cast throws ClassCastException if the fragment is hosted by any other activity, and
        // every later callback relies on it.
        habitActivity = ((HabitActivity) getActivity());
        leftDrawerFragmentAsListener = this;
        ParseUser.getCurrentUser();

        ArrayList<Habit> habits = DBAccess.getInstance(context).getAllHabitsFromCache(true);
        if (PersistentData.getInstance(getContext()).isDarkMode())
            adapter = new HabitListAdapter(context,
                    R.layout.habits_list_row_small_dark,
                    habits, this,
                    false,
                    true);
        else
            adapter = new HabitListAdapter(context,
                    R.layout.habits_list_row_small,
                    habits, this,
                    false,
                    true);

        // The list and the button are looked up in the activity's layout, not in this fragment's
        // own inflated view.
        listView = (DragSortListView) getActivity().findViewById(R.id.listview);

        FloatingActionButton fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        // Ties the floating button to the list's scrolling, so it shows and hides as the drawer
        // list scrolls.
        fab.attachToListView(listView);
        fab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The drawer's floating button hands habit creation over to the activity.
                habitActivity.addNewHabit();

            }
        });

        // The header reuses a habit row layout, which is why the ids for title, color strip,
        // percentage and row controls exist in it; inflating with a null parent lets the list
        // supply layout params.
        header = getLayoutInflater(savedInstanceState).inflate((PersistentData.getInstance(getContext()).isDarkMode() ? R.layout.habit_list_header_dark : R.layout.habit_list_header), null);
        listView.addHeaderView(header);

        addHabit = (ImageView) header.findViewById(R.id.addhabit);
        // Add, settings, reminder and progress controls make no sense on the aggregate row, so
        // they are hidden.
        addHabit.setVisibility(View.GONE);


        allHabitsRow = header.findViewById(R.id.allhabitsrow);
        // Selecting all habits switches the calendar into weekly mode with no habit chosen;
        // completeRefresh runs last so the header highlight sees the new weekly state.
        allHabitsRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                habitActivity.changeWeeklyModeTo(true, false);

                habitActivity.reloadAfterHabitsChange(false, null);
                habitActivity.refreshQuote(false);
                habitActivity.refreshInfoBox();
                habitActivity.closeDrawers();
                completeRefresh();


            }
        });

        TextView title = ((TextView) header.findViewById(R.id.habit_title));
        title.setText(getString(R.string.allhabits));
        if (PersistentData.getInstance(getContext()).isDarkMode())
            header.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.hb_green));
        else
            header.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.hb_purple));

        ProgressBar progressBar = ((ProgressBar) header.findViewById(R.id.left_drawer_progress_bar_target));
        progressBar.setVisibility(View.GONE);
        ImageView settings = (ImageView) header.findViewById(R.id.habitsettings);
        settings.setVisibility(View.GONE);
        ImageView reminder = (ImageView) header.findViewById(R.id.alarmtoggle);
        reminder.setVisibility(View.GONE);

        TextView percentage = ((TextView) header.findViewById(R.id.habit_percentage));
        double HABITBULL_SCORE_DEFAULT = 100.0;
        // The score is stored as a long and cast to double only to fit the format, which rounds to
        // no decimals with grouping, e.g. a cached 1234 gives "1,234%" and a missing value gives
        // "100%".
        percentage.setText(String.format("%1$,.0f", (double) SharedPrefsUtils.getLongSharedPrefsPermissions(context, "shared_pref_cached_habitbull_score", (long) (HABITBULL_SCORE_DEFAULT))) + "%");

        title.setTextColor(context.getResources().getColor(PersistentData.getInstance(getContext()).isDarkMode() ? R.color.white : R.color.dark_grey));
        percentage.setTextColor(context.getResources().getColor(PersistentData.getInstance(getContext()).isDarkMode() ? R.color.white : R.color.dark_grey));
        // The footer does not exist yet, so the refreshShowRedBox inside this call does nothing;
        // the tip box is handled by the explicit call once the footer is added.
        completeRefresh();

        if (PersistentData.getInstance(context).isDarkMode())
            footer = getLayoutInflater(savedInstanceState).inflate(R.layout.habit_list_footer_dark, null);
        else
            footer = getLayoutInflater(savedInstanceState).inflate(R.layout.habit_list_footer, null);

        listView.addFooterView(footer);

        refreshShowRedBox();

        // Each footer link reuses the habit row layout, so the same ids are looked up inside each
        // link row.
        menuPremium = footer.findViewById(R.id.premium_link);
        menuSettings = footer.findViewById(R.id.settings_link);
        menuProfile = footer.findViewById(R.id.profile_link);
        menuParticipate = footer.findViewById(R.id.participate_link);
        menuTutorial = footer.findViewById(R.id.quick_guide_link);
        menuFAQ = footer.findViewById(R.id.faq_link);
        menuDisclaimer = footer.findViewById(R.id.disclaimer_link);

        TextView title_menuPremium = ((TextView) menuPremium.findViewById(R.id.habit_title));
        TextView title_menuSettings = ((TextView) menuSettings.findViewById(R.id.habit_title));
        TextView title_menuProfile = ((TextView) menuProfile.findViewById(R.id.habit_title));
        TextView title_menuParticipate = ((TextView) menuParticipate.findViewById(R.id.habit_title));
        TextView title_menuTutorial = ((TextView) menuTutorial.findViewById(R.id.habit_title));
        TextView title_menuFAQ = ((TextView) menuFAQ.findViewById(R.id.habit_title));
        TextView title_menuDisclaimer = ((TextView) menuDisclaimer.findViewById(R.id.habit_title));

        title_menuPremium.setText(getString(R.string.premium));
        title_menuSettings.setText(getString(R.string.settings));
        title_menuProfile.setText(getString(R.string.profile));
        title_menuParticipate.setText(getString(R.string.menu_participate));
        title_menuTutorial.setText(getString(R.string.quicktutorial));
        title_menuFAQ.setText(getString(R.string.faq));
        title_menuDisclaimer.setText("Privacy Policy");

        if (PersistentData.getInstance(context).isDarkMode()) {
            int cDarkModeText = getResources().getColor(R.color.white);
            title_menuPremium.setTextColor(cDarkModeText);
            title_menuSettings.setTextColor(cDarkModeText);
            title_menuProfile.setTextColor(cDarkModeText);
            title_menuParticipate.setTextColor(cDarkModeText);
            title_menuTutorial.setTextColor(cDarkModeText);
            title_menuFAQ.setTextColor(cDarkModeText);
            title_menuDisclaimer.setTextColor(cDarkModeText);

        } else {
            int cLightModeText = getResources().getColor(R.color.dark_grey);
            title_menuPremium.setTextColor(cLightModeText);
            title_menuSettings.setTextColor(cLightModeText);
            title_menuProfile.setTextColor(cLightModeText);
            title_menuParticipate.setTextColor(cLightModeText);
            title_menuTutorial.setTextColor(cLightModeText);
            title_menuFAQ.setTextColor(cLightModeText);
            title_menuDisclaimer.setTextColor(cLightModeText);
        }

        if (PersistentData.getInstance(context).isDarkMode()) {
            menuPremium.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            menuSettings.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            menuProfile.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            menuParticipate.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            menuTutorial.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            menuFAQ.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));
            menuDisclaimer.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.dark_theme_grey_bg_slightly_lighter));

        } else {

            menuPremium.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.medium_light_grey));
            menuSettings.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.medium_light_grey));
            menuProfile.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.medium_light_grey));
            menuParticipate.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.medium_light_grey));
            menuTutorial.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.medium_light_grey));
            menuFAQ.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.medium_light_grey));
            menuDisclaimer.findViewById(R.id.habit_color_view).setBackgroundColor(getResources().getColor(R.color.medium_light_grey));
        }

        ((ProgressBar) menuPremium.findViewById(R.id.left_drawer_progress_bar_target)).setVisibility(View.GONE);
        ((ProgressBar) menuSettings.findViewById(R.id.left_drawer_progress_bar_target)).setVisibility(View.GONE);
        ((ProgressBar) menuProfile.findViewById(R.id.left_drawer_progress_bar_target)).setVisibility(View.GONE);
        ((ProgressBar) menuParticipate.findViewById(R.id.left_drawer_progress_bar_target)).setVisibility(View.GONE);
        ((ProgressBar) menuTutorial.findViewById(R.id.left_drawer_progress_bar_target)).setVisibility(View.GONE);
        ((ProgressBar) menuFAQ.findViewById(R.id.left_drawer_progress_bar_target)).setVisibility(View.GONE);
        ((ProgressBar) menuDisclaimer.findViewById(R.id.left_drawer_progress_bar_target)).setVisibility(View.GONE);

        // The Handler is bound to the main thread's looper, and the premium link visibility is
        // checked once, five seconds after setup.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePremiumLink();
            }
        }, 5000);

        menuPremium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenUtils.fixDefaultOrientation(context);
                // If the context is not a HabitActivity the cast fails, the stack trace is printed
                // and the premium screen still opens.
                try {
                    ((HabitActivity) context).setPinLockOnStop(false);
                } catch (ClassCastException ex) { ex.printStackTrace(); }
                ActivityUtils.startActivityWithTransitionIfApplicable(new Intent(context, PremiumActivity.class), getActivity(), 4);
            }
        });

        menuSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenUtils.fixDefaultOrientation(context);
                try {
                    ((HabitActivity) context).setPinLockOnStop(false);
                } catch (ClassCastException ex) { ex.printStackTrace(); }
                // The settings screen opens the same way as premium, with its own request number.
                ActivityUtils.startActivityWithTransitionIfApplicable(new Intent(context, SettingsActivity.class), getActivity(), 1);
            }
        });

        menuProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ScreenUtils.fixDefaultOrientation(context);
                try {
                    ((HabitActivity) context).setPinLockOnStop(false);
                } catch (ClassCastException ex) { ex.printStackTrace(); }
                // Profile follows the same pattern: orientation fix, pin-lock flag cleared, then
                // the activity starts.
                ActivityUtils.startActivityWithTransitionIfApplicable(new Intent(context, ProfileActivity.class), getActivity(), 2);
            }
        });

        menuParticipate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialogUtils.showUnlockDialog(context, getResources().getString(R.string.participate_dialog_main_text));
            }
        });

        menuTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written as false before the dialog is shown, so the automatic
                // tutorial is not offered again afterwards.
                SharedPrefsOnlineUtils.saveSharedPrefOfflineBool(context, "shared_pref_show_tutorial", false);
                AlertDialogUtils.showSimpleTutorialDialog(context);
            }
        });

        menuFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tracker-app.example/faq"));
                // Opens the page with an ACTION_VIEW intent; if no app can handle it,
                // startActivity throws ActivityNotFoundException.
                startActivity(browserIntent);
            }
        });

        menuDisclaimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.tracker-app.example/privacy-policy/"));
                startActivity(browserIntent);
            }
        });



        orderToggle = (ImageView) header.findViewById(R.id.ordertoggle);
        orderToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the exact value "by_score" counts as score order; any other stored value
                // makes the tap switch to score order.
                if (DBAccess.getInstance(context).getHabitOrderSetting().equals("by_score"))
                    changeToByUser();
                else
                    changeToByScore();
            }
        });


        // here controller is defined for the habit sorting
        listView.setAdapter(adapter);
        // Drops reorder and persist habits; removal through the controller is switched off just
        // below.
        listView.setDropListener(onDrop);
        listView.setRemoveListener(onRemove);
        // The controller handles touch, float view and drag start for the list.
        controller = new DragSortController(listView);
        controller.setRemoveEnabled(false);

        // Must come after the controller is created, since it calls controller.setSortEnabled and
        // would otherwise hit a null controller.
        refreshToggleButtonOrdering();

        // Dragging starts on a long press, but rows only move while sorting is enabled, which
        // happens in by-user order only.
        controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
        listView.setFloatViewManager(controller);
        listView.setOnTouchListener(controller);
        listView.setDragEnabled(true);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });
        // Kept in a final local so the anonymous click listener can pass the activity to
        // HabitInfo.
        final FragmentActivity fAct = getActivity();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Position 0 is the header and the last position is the footer; with three habits
                // the count is 5 and positions 1 to 3 map to cache indices 0 to 2.
                if (position == 0 || position == a.getCount() - 1) {
                    // just do nothing - probably clicked on header or footer
                } else {
                    // The cache is read again here and indexed with position - 1, which relies on
                    // the cache keeping the same order as the adapter rows.
                    ArrayList<Habit> cachedHabits = DBAccess.getInstance(context).getAllHabitsFromCache(true);
                    if (cachedHabits.get(position - 1).getIsActive()) {
                        // Weekly mode is left before a single habit is shown; each step of the
                        // chain is null-checked because the calendar fragment or its view may not
                        // exist yet.
                        if (habitActivity.getCalendarFragments()[0] != null && habitActivity.getCalendarFragments()[0].getCalendarView() != null && habitActivity.getCalendarFragments()[0].getCalendarView().isWeeklyMode())
                            habitActivity.toggleWeeklyMode(false);
                        // Switch to the selected habit
                        habitActivity.reloadAfterHabitsChange(true, cachedHabits.get(position - 1).getName());
                        habitActivity.refreshQuote(false);
                        habitActivity.refreshInfoBox();
                        habitActivity.closeDrawers();
                        completeRefresh();

                    } else { // Inactive habit: show its info instead
                        ScreenUtils.fixDefaultOrientation(context);
                        // Inactive habits are not selected; their details open in a dialog
                        // instead.
                        HabitInfo.show(fAct, cachedHabits.get(position - 1));

                    }
                }
            }

        });

        // If a selector dialog with this tag is already in the fragment manager, for example after
        // the activity was re-created, it is pointed at this instance so its callbacks reach the
        // current fragment.
        CustomSelectorAlertDialog selectorDialog = (CustomSelectorAlertDialog) ((FragmentActivity) context).getSupportFragmentManager().findFragmentByTag(CustomSelectorAlertDialog.TAG);
        if (selectorDialog != null)
            selectorDialog.setListenerObject(leftDrawerFragmentAsListener);

        habitActivity.setLeftDrawerFragment(leftDrawerFragmentAsListener);

        // getArguments() returns null when no arguments bundle was set, so this fragment has to be
        // created with one or these calls throw NullPointerException.
        getArguments().getBoolean("starting_show_habit_creator");
        getArguments().getBoolean("starting_show_reminder_dialog");
    }

    /**
     * Same steps as the premium link's click listener, for callers outside the drawer.
     */
    public void showPremium() {
        ScreenUtils.fixDefaultOrientation(context);
        try {
            ((HabitActivity) context).setPinLockOnStop(false);
        } catch (ClassCastException ex) { ex.printStackTrace(); }
        ActivityUtils.startActivityWithTransitionIfApplicable(new Intent(context, PremiumActivity.class), getActivity(), 4);
    }

    /**
     * The premium link is hidden when either premium flag is true; missing keys count as false, so
     * with neither set the link stays visible.
     */
    public void updatePremiumLink() {
        Log.d("test", "mylog updatePremiumLink");
        Log.d("test", "mylog updatePremiumLink SharedPrefsUtils.PREMIUM_ENABLED: " + SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_enabled", false));
        Log.d("test", "mylog updatePremiumLink SharedPrefsUtils.PREMIUM_EXTRAS_ENABLED: " + SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_extras_enabled", false));
        menuPremium.setVisibility((SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_enabled", false) || SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "premium_extras_enabled", false) ? View.GONE : View.VISIBLE));
    }


    /**
     * Persists by-user order, swaps the icon, enables drag sorting, then refreshes both the drawer
     * and the activity so every view shows the new order.
     */
    public void changeToByUser() {
        Toast.makeText(getActivity(), R.string.orderyourhabitsbytapping, Toast.LENGTH_SHORT).show();
        DBAccess.getInstance(context).setHabitOrderSetting("by_user");
        orderToggle.setImageResource(R.drawable.myorder);
        controller.setSortEnabled(true);
        completeRefresh();
        if (habitActivity != null)
            habitActivity.completeRefresh(false);
    }

    /**
     * The mirror of changeToByUser: persists score order and disables drag sorting before
     * refreshing.
     */
    public void changeToByScore() {
        Toast.makeText(getActivity(), R.string.habitsarenoworderedbystreaklength, Toast.LENGTH_LONG).show();
        DBAccess.getInstance(context).setHabitOrderSetting("by_score");
        orderToggle.setImageResource(R.drawable.byscore);

        controller.setSortEnabled(false);
        completeRefresh();
        if (habitActivity != null)
            habitActivity.completeRefresh(false);
    }

    /**
     * Brings controller and icon in line with the stored setting; an unknown value shows the
     * my-order icon while sorting stays off, since sorting needs exactly "by_user".
     */
    public void refreshToggleButtonOrdering() {
        String setting = DBAccess.getInstance(context).getHabitOrderSetting();
        controller.setSortEnabled(setting.equals("by_user"));
        if (setting.equals("by_score")) {
            orderToggle.setImageResource(R.drawable.byscore);
        } else {
            orderToggle.setImageResource(R.drawable.myorder);
        }
    }

    /**
     * Redraws the rows, then picks the header highlight, then rechecks the tip box; it is called
     * after any change to the habit list or the selection.
     */
    public void completeRefresh() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // The all habits row is highlighted in weekly mode or when there are no habits.

        if (habitActivity != null && habitActivity.getCalendarFragments() != null && habitActivity.getCalendarFragments().length > 0 && habitActivity.getCalendarFragments()[0] != null) {
            CalendarFragment calendarFragment = habitActivity.getCalendarFragments()[0];
            // The argument is true when weekly mode is on or there are no habits: weekly off with
            // 3 habits gives false, weekly on gives true, and 0 habits gives true.
            if (calendarFragment.getCalendarView() != null)
                refreshAllHabitsHighlightingAndPercentage(!(!calendarFragment.getCalendarView().isWeeklyMode() && DBAccess.getInstance(context).getHabitCount() != 0));
            else
                refreshAllHabitsHighlightingAndPercentage(!(DBAccess.getInstance(context).getHabitCount() != 0));
        } else {
            // With no calendar fragment at all, the highlight again depends only on whether any
            // habits exist.
            refreshAllHabitsHighlightingAndPercentage(!(DBAccess.getInstance(context).getHabitCount() != 0));
        }
        refreshShowRedBox();
    } //this checks to see if the "tap habit to see percentages and highlight in calendar" box still needs to be shown after the habit list changes in some way

    /**
     * Everything here is skipped until the footer has been inflated.
     */
    public void refreshShowRedBox() {
        if (footer != null) {
            final ImageView closeButton = (ImageView) footer.findViewById(R.id.tap_habit_tip_close);
            final FrameLayout redBox = (FrameLayout) footer.findViewById(R.id.tap_habit_tip_frame);

            final TextView tipText = (TextView) footer.findViewById(R.id.tap_habit_tip);
            if (PersistentData.getInstance(context).isDarkMode())
                tipText.setTextColor(context.getResources().getColor(R.color.white));
            // The tip shows only while its stored flag is still true (true when missing) and
            // exactly one habit exists; two habits or none hide it.
            if (SharedPrefsUtils.getBoolSharedPrefsPermissions(context, "shared_pref_show_red_box_tap_habits", true) && DBAccess.getInstance(context).getHabitCount() == 1) {
                redBox.setVisibility(View.VISIBLE);
                // The close listener is set again on each refresh; closing hides the box and
                // stores false, so later refreshes keep it hidden.
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        redBox.setVisibility(View.GONE);
                        SharedPrefsOnlineUtils.saveSharedPrefOfflineBool(context, "shared_pref_show_red_box_tap_habits", false);
                    }
                });
            } else {
                redBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both backgrounds are first reset to their base colors and the tint is added after, so
     * clearing the selection also clears an earlier highlight.
     */
    public void refreshAllHabitsHighlightingAndPercentage(boolean setAllHabitsSelected) {
        if (header != null) {
            LinearLayout allHabitsNonColorWrapper = ((LinearLayout) header.findViewById(R.id.habit_non_color_view));
            if (allHabitsNonColorWrapper != null) {
                LinearLayout allHabitsShareWrapper = ((LinearLayout) header.findViewById(R.id.habit_linlayout));
                allHabitsShareWrapper.setBackgroundColor(PersistentData.getInstance(getContext()).isDarkMode() ? context.getResources().getColor(R.color.dark_theme_grey_bg) : context.getResources().getColor(R.color.very_light_grey));
                allHabitsNonColorWrapper.setBackgroundColor(PersistentData.getInstance(getContext()).isDarkMode() ? context.getResources().getColor(R.color.dark_theme_grey_bg_slightly_darker) :context.getResources().getColor(R.color.white));
                if (setAllHabitsSelected) {
                    int color;
                    if (PersistentData.getInstance(getContext()).isDarkMode())
                        color = getResources().getColor(R.color.hb_green);
                    else
                        color = getResources().getColor(R.color.hb_purple);

                    // Alpha 30 of 255 lays a light, roughly twelve percent tint of the theme
                    // accent over the row.
                    allHabitsNonColorWrapper.setBackgroundColor(Color.argb(30, Color.red(color), Color.green(color), Color.blue(color)));
                }
            }
        }
        // The percentage is refreshed whether or not the header exists.
        refreshAllHabitsPercentage();
    }

    public void refreshAllHabitsPercentage() {
        if (header != null) {
            TextView allHabitsPercentageView = (TextView) header.findViewById(R.id.habit_percentage);
            if (allHabitsPercentageView != null) {
                double HABITBULL_SCORE_DEFAULT = 100.0;

                // Same format and default as during setup, re-read from the cached score each
                // time.
                allHabitsPercentageView.setText(String.format("%1$,.0f", (double) SharedPrefsUtils.getLongSharedPrefsPermissions(context, "shared_pref_cached_habitbull_score", (long) (HABITBULL_SCORE_DEFAULT))) + "%");
            }
        }
    }

    /**
     * Redraws one visible row in place instead of rebuilding the whole list; a name that is not
     * found, or a row scrolled off screen, leaves everything unchanged.
     */
    public void refreshHabit(String habitNameToRefresh) {

        ArrayList<Habit> habits = adapter.getHabits();
        int position = -1;

        // Search for habit to get its position in the list
        for (int i = 0; i < habits.size(); i++) {
            // Names are compared exactly and the first match wins.
            if (habits.get(i).getName().equals(habitNameToRefresh)) {
                position = i;
                break;
            }
        }

        if (position != -1) {
            // Checks if the item is visible on screen
            int first = listView.getFirstVisiblePosition();
            int last = listView.getLastVisiblePosition();

            for (int i = first; i <= last; i++) {
                // Object identity is compared, so a match means this exact Habit instance is what
                // the row shows.
                if (habits.get(position) == listView.getItemAtPosition(i)) {
                    // Child views are indexed from the first visible row, so position i is child i
                    // - first.
                    View view = listView.getChildAt(i - first);
                    // Because of the header, the list's adapter is a wrapper that accepts list
                    // positions; the existing child is passed as the view to rebind.
                    listView.getAdapter().getView(i, view, listView);
                    break;
                }
            }
        }
    }

    /**
     * A drop moves one habit, then rewrites the order of every habit; for A, B, C a drop from 0 to
     * 2 gives B, C, A with orders 0, 1, 2.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // A drop onto its own slot changes nothing, so no writes happen.
                    if (from != to) {
                        // Get Item to be moved
                        Habit item = adapter.getItem(from);

                        // Remove it from the list
                        adapter.remove(item);

                        // Insert again to move
                        adapter.insert(item, to);

                        // Save new order in database
                        for (int i = 0; i < adapter.getCount(); i++) {
                            Habit habit = adapter.getItem(i);

                            // Update habit order in the list object
                            habit.setOrder(i);

                            // Each habit gets false as the last argument except the final one,
                            // which gets true.
                            if (i < adapter.getCount() - 1) {
                                DBAccess.getInstance(context).setHabitOrder(habit, i, false);
                            } else {
                                DBAccess.getInstance(context).setHabitOrder(habit, i, true);
                            }
                        }

                        // Reload habits
                        habitActivity.reloadAfterHabitsChange(false, null);
                        habitActivity.completeRefresh(true);

                    }
                }
            };

    /**
     * Only stores the index and asks for confirmation; deletion happens in the dialog listener.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    whichToRemove = which;
                    // Delete dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.delete_habit_title));
                    // The dialog is not cancelable, so it closes only through Delete or Cancel.
                    builder.setMessage(getString(R.string.delete_habit_message))
                            .setCancelable(false).setPositiveButton(
                            getString(R.string.delete), listener)
                            .setNegativeButton(getString(R.string.cancel), listener);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            };

    /**
     * Shared by both dialog buttons and told apart by the button id.
     */
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:

                    // Get Item to be removed
                    Habit habit = adapter.getItem(whichToRemove);

                    // Delete reminders and reminder alarms
                    for (Reminder reminder : DBAccess.getInstance(context).getAllReminders(habit).getAllReminders()) {
                        AlarmUtils.stopReminderAlarm(context, reminder);
                    }

                    // The row leaves the adapter before the database delete, then the activity
                    // reloads and the drawer redraws its highlight and tip box.
                    adapter.remove(habit);
                    DBAccess.getInstance(context).deleteHabit(habit);
                    habitActivity.reloadAfterHabitsChange(false, null);

                    completeRefresh();
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel only closes the dialog; whichToRemove keeps its old value until the
                    // next removal.
                    dialog.cancel();
                    break;
            }
        }
    };

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public HabitActivity getHabitActivity() {
        return habitActivity;
    }

    /**
     * onActivityCreated overwrites this field with the host activity.
     */
    public void setHabitActivity(HabitActivity habitActivity) {
        this.habitActivity = habitActivity;
    }

    public HabitListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Only the field changes; the list keeps whatever adapter was set on it, while completeRefresh
     * notifies the adapter held in this field.
     */
    public void setAdapter(HabitListAdapter adapter) {
        this.adapter = adapter;
    }
}
