/*
 * Robolectric tests that drive the premium and donate screens and the calendar drawer's share
 * entry, then read boolean preferences and the item counts of the list and grid home-screen
 * widgets. Each test reaches the calendar through a sign-in and adds habits. It then either marks
 * a product as owned on the billing processor or clicks a purchase button, and idles the main
 * looper so posted results land before the assertions run. The helpers share the context from
 * AppTestCase and read every flag with false as the default, so an absent key counts as unset.
 */
package com.teltania.habitbull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.android.vending.billing.InAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.DonateActivity;
import com.teltania.habitbull.activities.PremiumActivity;
import com.teltania.habitbull.helpers.GoalEveryDay;
import com.teltania.habitbull.utils.SharedPrefsUtils;
import com.teltania.habitbull.widget.WidgetGridViewProvider;
import com.teltania.habitbull.widget.WidgetGridViewService;
import com.teltania.habitbull.widget.WidgetListViewProvider;
import com.teltania.habitbull.widget.WidgetListViewService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40 premium purchase, J41 donate, J42 unlocking more habits by sharing. */
public class PremiumTest extends AppTestCase {

    @Test
    public void premiumFromTheDrawerStaysLockedWhileUnpaid() throws Exception {
        CalendarActivity calendar = openCalendar();
        WidgetsTest.addHabit("Read", false, new GoalEveryDay(1));
        PremiumActivity premium = openPremium(calendar);
        // With nothing owned, clicking the monthly subscription must leave both flags false. The
        // list widget then reports zero rows even though one habit exists.
        premium.findViewById(R.id.premium_button_subscription_monthly).performClick();
        idle();

        assertFalse(flag("premium_enabled"));
        assertFalse(flag("premium_extras_enabled"));
        assertEquals(0, listWidget().getCount());
    }

    @Test
    public void ownedProductUnlocksPremiumOnBillingInitialized() throws Exception {
        CalendarActivity calendar = openCalendar();
        WidgetsTest.addHabit("Read", false, new GoalEveryDay(1));
        // The product is marked owned before the premium screen opens, so billing initialization
        // alone, with no click, must turn on both premium levels.
        BillingProcessor.setOwnedForTest("habitbull_freemium_002");
        openPremium(calendar);

        assertTrue(flag("premium_enabled"));
        assertTrue(flag("premium_extras_enabled"));
        assertEquals(1, listWidget().getCount());
        // the drawer hides its premium entry once premium
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, drawerEntry(calendar, R.id.premium_link).getVisibility());
    }

    @Test
    public void billingAloneDecidesThePremiumLevel() throws Exception {
        WidgetsTest.signIn();
        // Writes premium_enabled with no owned product. Opening the premium screen must reset it,
        // which shows the flag follows billing rather than its stored value.
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
        Robolectric.buildActivity(PremiumActivity.class).setup();
        idle();
        assertFalse("a stale flag without a purchase is cleared", flag("premium_enabled"));

        // Each new PremiumActivity reads ownership again. The three steps check that 001 gives
        // premium without extras and sub_premium adds extras and records that a subscription was
        // bought.
        BillingProcessor.setOwnedForTest("habitbull_freemium_001");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        idle();
        assertTrue(flag("premium_enabled"));
        assertFalse("the standard level has no extras", flag("premium_extras_enabled"));

        BillingProcessor.setOwnedForTest("sub_premium");
        Robolectric.buildActivity(PremiumActivity.class).setup();
        idle();
        assertTrue(flag("premium_extras_enabled"));
        assertTrue(flag("premium_subscr_once_bought"));
    }

    @Test
    public void donationEndsUnpaidWithoutThankYou() throws Exception {
        WidgetsTest.signIn();
        // an earlier donation still owned is consumed before the new purchase flow
        InAppBillingService.setOwned(context.getPackageName(), "donate_s_4_eur_001");
        DonateActivity donate = Robolectric.buildActivity(DonateActivity.class).setup().get();
        // The test expects this flow to end unpaid: the owned donation is consumed, a "Payment
        // problem" toast appears, and the options stay on screen instead of the result layout.
        donate.findViewById(R.id.donate_small_btn).performClick();
        idle();

        assertTrue(InAppBillingService.getPurchases(context.getPackageName()).isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment problem"));
        assertEquals(View.VISIBLE, donate.findViewById(R.id.donate_options_layout).getVisibility());
        assertTrue(donate.findViewById(R.id.donate_result_layout).getVisibility() != View.VISIBLE);
    }

    @Test
    public void sharingFromParticipateRaisesTheHabitCap() throws Exception {
        CalendarActivity calendar = openCalendar();
        // Seven habits with premium on but nothing shared: the grid widget is capped at five rows.
        for (int i = 0; i < 7; i++) WidgetsTest.addHabit("Habit " + i, false, new GoalEveryDay(1));
        SharedPrefsUtils.updateBoolSharedPrefsPermissions(context, "premium_enabled", true);
        assertEquals(5, gridWidget().getCount());

        drawerEntry(calendar, R.id.participate_link).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button of the participate dialog must not set the sharing flag.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse("cancelling unlocks nothing", flag("shared_pref_features_unlocked_by_sharing"));

        drawerEntry(calendar, R.id.participate_link).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button starts a chooser that wraps a SEND intent, and afterwards the grid
        // shows all seven habits.
        Intent chooser = shadowOf(calendar).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(7, gridWidget().getCount());
    }

    // ---- helpers ----

    private CalendarActivity openCalendar() throws Exception {
        // signIn returns the intent the sign-in flow would start next, and the calendar is built
        // from it.
        Intent next = WidgetsTest.signIn();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        idle();
        return calendar;
    }

    private PremiumActivity openPremium(CalendarActivity calendar) {
        // Clears earlier starts so the next started activity is the one the premium link launches.
        shadowOf(calendar).clearNextStartedActivities();
        drawerEntry(calendar, R.id.premium_link).performClick();
        Intent intent = shadowOf(calendar).getNextStartedActivity();
        assertEquals(PremiumActivity.class.getName(), intent.getComponent().getClassName());
        PremiumActivity premium = Robolectric.buildActivity(PremiumActivity.class, intent).setup().get();
        idle();
        return premium;
    }

    /** An entry of the drawer's footer, laid out as on screen. */
    private static View drawerEntry(CalendarActivity calendar, int id) {
        View root = calendar.getWindow().getDecorView();
        // The decor view is measured and laid out at a fixed 480 by 4000 so footer entries have
        // real bounds before they are clicked or their visibility is read. The height is large
        // enough for the whole drawer to fit.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 4000);
        return root.findViewById(id);
    }

    private boolean flag(String key) {
        return SharedPrefsUtils.getBoolSharedPrefsPermissions(context, key, false);
    }

    private static RemoteViewsService.RemoteViewsFactory listWidget() throws Exception {
        // Places the widget and builds its RemoteViews factory. getCount on that factory is the
        // number of habit rows the widget would show.
        RemoteViews widget = WidgetsTest.place(WidgetListViewProvider.class, R.layout.widget_listview);
        return WidgetsTest.factory(widget, R.id.widget_listview, WidgetListViewService.class);
    }

    private static RemoteViewsService.RemoteViewsFactory gridWidget() throws Exception {
        RemoteViews widget = WidgetsTest.place(WidgetGridViewProvider.class, R.layout.widget_gridview);
        return WidgetsTest.factory(widget, R.id.widget_gridview, WidgetGridViewService.class);
    }
}
