package renbeto.analytics.core;

import android.content.Context;

/**
 * The SDK's start: an app calls init once with its context and gets the SDK's one SqsReporter.
 */
public final class UAInitializer {

    public static final boolean DEBUGGING = false;

    /** The reporter's name, which is also the name of its EventStore. */
    static final String REPORTER_NAME = "ua_events";

    static SqsReporter reporter;

    private UAInitializer() {
    }

    /**
     * Collects the device info (an empty ua__dev_key or ua__app_key throws here), then reports
     * the active user and resends what an earlier run kept. A later call returns the same reporter.
     */
    public static synchronized SqsReporter init(Context context) {
        if (reporter == null) {
            Context appContext = context.getApplicationContext();
            UAPublics.setContext(appContext);
            DeviceInfo.init(appContext);
            reporter = new SqsReporter(REPORTER_NAME);
            reporter.postFailedData();
        }
        return reporter;
    }
}
