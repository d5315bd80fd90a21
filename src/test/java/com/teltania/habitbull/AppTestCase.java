/*
 * Base class for Robolectric tests. One server is started before all tests of a class and stopped
 * after them, and before each test the app's static state is reset so the test behaves like a new
 * install. The reset closes any open database helper, then walks the static fields of a fixed set
 * of app and library classes. It empties collections and maps in place and sets other non-final
 * references to null and booleans to false. Subclasses use context, and call idle() to run work
 * posted to the main looper.
 */
package com.teltania.habitbull;

import android.content.Context;
import android.os.Looper;


import com.android.vending.billing.InAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.facebook.AccessToken;
import com.google.android.gms.fitness.Fitness;
import com.parse.ParseUser;
import com.teltania.habitbull.db.DBAccess;
import com.teltania.habitbull.db.DBHelper;
import com.teltania.habitbull.helpers.PersistentData;
import com.teltania.habitbull.utils.BitmapUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

import habitbull.server.HabitBullServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: every test starts on a fresh install with the server stand-in running. Robolectric
 * keeps classes loaded between tests, so the app's singletons and the stand-ins' stores are emptied first.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static HabitBullServer server;
    protected Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new HabitBullServer();
        // The value start() returns is published as the habitbull.server system property, once per
        // test class, before any of its tests run.
        System.setProperty("habitbull.server", server.start());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void freshInstall() throws Exception {
        // The helper is closed before its static fields are wiped below, so the database the
        // previous test opened is not left open.
        if (DBHelper.getInstanceOrNull() != null) DBHelper.getInstanceOrNull().close();
        for (Class<?> c : new Class<?>[]{DBAccess.class, DBHelper.class, PersistentData.class, BitmapUtils.class,
                ParseUser.class, AccessToken.class, BillingProcessor.class, InAppBillingService.class, Fitness.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields are reset, and primitives other than boolean are skipped
                // because they cannot take null. Final collections and maps are still emptied in
                // place, while other final fields keep their value.
                if (!Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive() && f.getType() != boolean.class) continue;
                f.setAccessible(true);
                Object value = f.get(null);
                if (value instanceof Collection) ((Collection<?>) value).clear();
                else if (value instanceof Map) ((Map<?, ?>) value).clear();
                else if (!Modifier.isFinal(f.getModifiers())) f.set(null, f.getType() == boolean.class ? false : null);
            }
        }
        context = RuntimeEnvironment.getApplication();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
