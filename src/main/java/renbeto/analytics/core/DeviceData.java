/*
 * Snapshots the collected device and app values into instance fields, because Gson writes instance
 * fields and skips static ones by default. It adds storage and battery readings, which are taken
 * anew each time an object is built.
 */
package renbeto.analytics.core;

import android.os.Environment;
import android.os.StatFs;

/**
 * The active-user report: the values that DeviceInfo collected, copied into fields that Gson
 * serializes, with the data directory's storage and the battery state at the time of the report.
 */
public class DeviceData extends DeviceInfo {

    /**
     * These copies are made when the object is built, so DeviceInfo.init must already have run.
     * The active-user test expects devKey to be followed directly by appKey in the JSON, so keep
     * these two first and in this order.
     */
    private final String devKey = DeviceInfo.devKey;
    private final String appKey = DeviceInfo.appKey;
    private final String osName = DeviceInfo.osName;
    private final String osRelease = DeviceInfo.osRelease;
    private final String sdkLevel = DeviceInfo.sdkLevel;
    private final String sdkVersion = DeviceInfo.sdkVersion;
    private final String deviceManufacturer = DeviceInfo.deviceManufacturer;
    private final String deviceModel = DeviceInfo.deviceModel;
    private final String buildDisplay = DeviceInfo.buildDisplay;
    private final String versionCode = DeviceInfo.versionCode;
    private final String versionName = DeviceInfo.versionName;
    private final long firstInstallTime = DeviceInfo.firstInstallTime;
    private final String marketName = DeviceInfo.marketName;
    private final String screenSize = DeviceInfo.screenSize;
    private final String densityDpi = DeviceInfo.densityDpi;
    private final String countryCode = DeviceInfo.countryCode;
    private final String operatorName = DeviceInfo.operatorName;
    private final String rootedFlag = DeviceInfo.rootedFlag;
    private final String totalSize;
    private final String availableSize;
    private final int batteryLevel;
    private final int batteryScale;
    private final int batteryPlugged;
    private final int batteryStatus;

    public DeviceData() {
        // Both sizes come from one StatFs of the data directory, so they describe the same file
        // system.
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
        totalSize = getTotalSize(statFs);
        availableSize = getAvailableSize(statFs);
        // The array is read by position as level, scale, plugged and status. It needs the context
        // that UAInitializer.init stores before any report is built.
        int[] battery = getBatteryStatus(UAPublics.getContext());
        batteryLevel = battery[0];
        batteryScale = battery[1];
        batteryPlugged = battery[2];
        batteryStatus = battery[3];
    }
}
