package renbeto.analytics.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import renbeto.analytics.core.Event;
import renbeto.analytics.core.SqsReporter;
import renbeto.analytics.core.UAInitializer;

/**
 * An app that uses the SDK, with Robolectric as its Android host and src/test/AndroidManifest.xml
 * as its manifest. Not a test: run it with `mvn -q test -Dtest=Example` while the stand-in runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication().getApplicationContext();
        SqsReporter reporter = UAInitializer.init(context);

        Map<String, String> login = new HashMap<>();
        login.put("user", "u1");
        reporter.postEvent(new Event("login", login));
        System.out.println("posted login " + login);

        Map<String, String> purchase = new HashMap<>();
        purchase.put("item", "gem");
        purchase.put("price", "0.99");
        reporter.postEvent(new Event("purchase", purchase));
        System.out.println("posted purchase " + purchase);

        reporter.postEvent(null);
        System.out.println("posted null, which the reporter drops");

        // The reporter hands auth results to the main looper: let it run while the sends finish.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
