/*
 * Collects device, app and environment facts into static fields that other code reads as shared
 * state. init fills them on its first successful call in a fixed order. Package info gives the
 * install time and version. Manifest meta-data gives the dev key, app key and market name. Screen
 * size, country, operator, density and a root flag follow. Until then the non-final fields hold
 * null or zero. The storage and battery helpers do not depend on init and compute their results on
 * demand from what the caller passes in.
 */
package renbeto.analytics.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.BatteryManager;
import android.os.Build;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Locale;

public class DeviceInfo {

    /**
     * Set only as the last step of init, so a call that throws leaves it false and the next call
     * repeats every lookup.
     */
    protected static boolean initialized = false;
    public static String devKey;
    protected static final String osName = "android";
    protected static final String deviceManufacturer = Build.MANUFACTURER;
    protected static final String deviceModel = Build.MODEL;
    protected static String versionCode;
    protected static String versionName;
    protected static final String sdkVersion = "0.9.0";
    protected static final String osRelease = Build.VERSION.RELEASE;
    protected static final String sdkLevel = Integer.toString(Build.VERSION.SDK_INT);
    public static String appKey;
    protected static long firstInstallTime;
    protected static String marketName;
    protected static String screenSize;
    protected static String countryCode;
    protected static String operatorName;
    protected static final String buildDisplay = Build.DISPLAY;
    protected static String densityDpi;
    /**
     * Holds YES_FLAG or NO_FLAG as returned by detectRoot.
     */
    protected static String rootedFlag; // root여부
    protected static final String YES_FLAG = "Y";
    protected static final String NO_FLAG = "N";

    public static void init(Context context) {
        if (initialized == false) {
            // 추가되는 값
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            // When either package lookup fails, the stack trace is printed and the related fields
            // keep their previous values, which on a first call means null or zero.
            PackageInfo packageInfo = null;
            try {
                packageInfo = packageManager.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();

            }
            if (packageInfo != null) {
                // 어플 설치 일시.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    // firstInstallTime is in milliseconds and is stored here in seconds, so
                    // 1500000000123 becomes 1500000000; below Gingerbread the field stays 0.
                    firstInstallTime = packageInfo.firstInstallTime / 1000;
                }
                // 앱 버젼번호.
                versionCode = Integer.toString(packageInfo.versionCode);
                // 앱 버젼명.
                versionName = packageInfo.versionName;
            }

            ApplicationInfo applicationInfo = null;
            try {
                applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            if (applicationInfo != null) {
                devKey = applicationInfo.metaData.getString("ua__dev_key");
                appKey = applicationInfo.metaData.getString("ua__app_key");
                // marketName
                marketName = applicationInfo.metaData.getString("ua__market");
            }
            // A missing or empty dev or app key aborts init here, before screen, telephony and root
            // lookups, and init stays incomplete.
            if (TextUtils.isEmpty(devKey)) {
                throw new NullPointerException("ua__dev_key is empty.");
            }
            if (TextUtils.isEmpty(appKey)) {
                throw new NullPointerException("ua__app_key is empty.");
            }
            screenSize = getScreenSize(context);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The country code falls back from SIM to network to the default locale, keeping the
            // first non-empty value.
            countryCode = tm.getSimCountryIso();
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = tm.getNetworkCountryIso();
            }
            if (TextUtils.isEmpty(countryCode)) {
                countryCode = Locale.getDefault().getCountry();
            }

            operatorName = tm.getSimOperatorName();
            if (TextUtils.isEmpty(operatorName)) {
                operatorName = tm.getNetworkOperatorName();
            }
            // An empty name from both sources is stored as null rather than an empty string, so
            // readers see a single absent value.
            if (TextUtils.isEmpty(operatorName)) {
                operatorName = null;
            }
            // Reads the system resources' display metrics, not those of the passed context.
            densityDpi = Integer.toString(Resources.getSystem().getDisplayMetrics().densityDpi);
            rootedFlag = detectRoot();

            initialized = true;
        }

    }

    @NonNull
    private static String getScreenSize( Context context) {
        Point point = DisplayUtils.getDisplaySize(context);
        // Width and height are joined by an uppercase X, so a 1080 by 1920 point gives 1080X1920.
        return point.x + "X" + point.y;
    }

    /**
     * root설치여부 확인
     */
    private static String detectRoot() {
        // Probes these su binary locations in order, and the first existing one stops the scan. An
        // exception during the probe is swallowed and keeps the result found so far, giving N if
        // nothing matched earlier.
        final String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
                "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};

        boolean result = false;

        try {
            for (String path : paths) {
                if (new File(path).exists()) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return result ? YES_FLAG : NO_FLAG;
    }

    @NonNull
    protected static String getTotalSize(StatFs statFs) {
        long blockCount;
        long blockSize;
        // API 18 adds long getters. On older levels the int results are widened into long locals,
        // so the product is computed in long: 4096-byte blocks times 1000000 blocks gives
        // 4096000000 bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            blockCount = statFs.getBlockCountLong();
        } else {
            blockSize = statFs.getBlockSize(); // 단위크기
            blockCount = statFs.getBlockCount(); // 단위개수
        }
        return Long.toString(blockSize * blockCount);
    }

    @NonNull
    protected static String getAvailableSize(StatFs statFs) {
        long blockSize;
        long blockCount;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = statFs.getBlockSizeLong();
            // Counts only the blocks available to the app, times the block size, giving free space
            // in bytes.
            blockCount = statFs.getAvailableBlocksLong();
        } else {
            blockSize = statFs.getBlockSize(); // 단위크기
            blockCount = statFs.getAvailableBlocks(); // 단위개수
        }
        return Long.toString(blockSize * blockCount);
    }


    @NonNull
    protected static int[] getBatteryStatus(Context context) {
        // Registering a null receiver for the sticky battery broadcast returns the last broadcast
        // intent without leaving a receiver registered.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryStatus == null) {
            // Without a sticky intent, all four slots take -1, the same default each extra uses
            // below.
            return new int[] {-1,-1,-1,-1};
        }

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        // The order is level, scale, plugged, status; level divided by scale gives the charge
        // fraction, so 45 of 100 means 45 percent.
        return new int[] {level, scale, plugged, status};
    }
}
