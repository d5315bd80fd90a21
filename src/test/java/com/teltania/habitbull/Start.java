/*
 * Runs the app's login screen under Robolectric against a local HabitBullServer, taps the
 * anonymous start, then builds the calendar screen from the intent that tap started. For each
 * screen, show lays the window out at 480x800, prints the visible non-empty texts it finds, and
 * writes a PNG under target/screens.
 */
package com.teltania.habitbull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teltania.habitbull.activities.CalendarActivity;
import com.teltania.habitbull.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import habitbull.server.HabitBullServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the launcher, LoginActivity, under Robolectric with the server
 * stand-in, registers anonymously, goes on to the screen it opens, prints what each screen shows and
 * saves a PNG of each under target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        HabitBullServer server = new HabitBullServer();
        // The value returned by server.start() is published before LoginActivity is built, so it
        // is already set when the screen starts.
        System.setProperty("habitbull.server", server.start());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        show("1-login", login);
        login.findViewById(R.id.login_anonymous).performClick();
        // Idling runs the work the click posted to the main looper; only then has the login
        // recorded the intent that getNextStartedActivity returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent next = shadowOf(login).getNextStartedActivity();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class, next).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        show("2-calendar", calendar);
        server.stop();
    }

    static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480x800 whatever the emulated display is. This
        // matches the bitmap below, so the drawing fills it exactly.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        StringBuilder text = new StringBuilder();
        texts(root, text);
        System.out.println("== " + activity.getClass().getSimpleName() + ":" + text);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // Creates target/screens on the first run. The result is ignored because mkdirs returns
        // false when the folder already exists.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so Android ignores the quality argument of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    /**
     * Walks the tree depth first and skips a view that is not VISIBLE together with all its
     * children. Each non-empty TextView adds " [its text]" in layout order, so two labels give "
     * [first] [second]".
     */
    private static void texts(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
