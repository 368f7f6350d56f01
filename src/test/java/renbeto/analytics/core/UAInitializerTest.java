/*
 * Checks UAInitializer.init against the test manifest's meta-data. start resets the static fields
 * that init and the reporter set, so each call acts as a first run. anEmptyKeyStopsInit edits the
 * shadowed package's meta-data in place and restores each value after its check.
 */
package renbeto.analytics.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UAInitializerTest {

    /** Starts the SDK as a new process of the test app would: the static state from earlier tests is dropped. */
    static SqsReporter start() {
        // Without this reset, init would return the reporter from an earlier test and skip its
        // setup.
        UAInitializer.reporter = null;
        // Cleared so that device values are collected again. The first test checks that init sets
        // this flag back to true.
        DeviceInfo.initialized = false;
        UAPublics.token = null;
        UAPublics.activeUserReported = false;
        return UAInitializer.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void initCollectsTheManifestsValuesAndReturnsOneReporter() {
        SqsReporter reporter = start();
        assertNotNull(reporter);
        // A second init returns the same instance and does not build a new one.
        assertSame(reporter, UAInitializer.init(RuntimeEnvironment.getApplication()));
        assertEquals("example-dev-key", DeviceInfo.devKey);
        assertEquals("example-app-key", DeviceInfo.appKey);
        assertEquals("google", DeviceInfo.marketName);
        // The screen size must be written as width X height, with both numbers positive and
        // without leading zeros.
        assertTrue(DeviceInfo.screenSize, DeviceInfo.screenSize.matches("[1-9][0-9]*X[1-9][0-9]*"));
        assertEquals("N", DeviceInfo.rootedFlag);
        assertTrue(DeviceInfo.initialized);
    }

    @Test
    public void anEmptyKeyStopsInit() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        for (String key : new String[] {"ua__dev_key", "ua__app_key"}) {
            String value = metaData.getString(key);
            metaData.putString(key, "");
            // Each empty key must fail with its own message, such as "ua__dev_key is empty.".
            NullPointerException thrown = assertThrows(NullPointerException.class, UAInitializerTest::start);
            assertEquals(key + " is empty.", thrown.getMessage());
            // The failure comes before a reporter is stored, so a later init starts over.
            assertNull(UAInitializer.reporter);
            // Restores the manifest value so that the next key and other tests see the original.
            metaData.putString(key, value);
        }
    }
}
