package com.lordavia.calculator;

import android.os.Looper;

import com.lordavia.ad.AdManager;
import com.lordavia.calculator.dblib.RateDatabase;
import com.lordavia.calculator.provider.FinanceHelper;
import com.lordavia.calculator.service.impl.RateCache;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import rateserver.RateServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric with the rate server stand-in on this machine: the "banks" asset
 * names it for MEGA, and the JVM's HTTP proxy settings send the Yahoo request to it. The app's
 * singletons are reset around each test, since Robolectric keeps static fields between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final int PORT = 18089;
    protected static RateServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = RateServer.start(PORT, "stubs/rateserver/rates.txt");
        }
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", Integer.toString(PORT));
        resetSingletons();
    }

    @After
    public void resetSingletons() throws Exception {
        AdManager.getInstance().setEnabled(false);
        Field database = RateDatabase.class.getDeclaredField("instance");
        database.setAccessible(true);
        if (database.get(null) != null) {
            ((RateDatabase) database.get(null)).close();
        }
        database.set(null, null);
        for (String name : new String[]{"mInstance", "mBanks"}) {
            Field field = FinanceHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        for (String name : new String[]{"rates", "savedTimes"}) {
            Field field = RateCache.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(null)).clear();
        }
    }

    protected static void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Runs the main looper until the condition holds, letting background tasks finish.
     */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("condition not reached");
    }
}
