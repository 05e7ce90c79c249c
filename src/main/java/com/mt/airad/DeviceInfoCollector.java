/*
 * Gathers app, screen, telephony and cache details into the flat string map sent with an ad
 * request, and provides manifest and permission checks used elsewhere. Constructing it records in
 * AdState whether the MultiAD activity is declared, and binds the shared AdResourceManager. That
 * manager's getFrequency, called from getRequestParams, can also load cached images and resume the
 * ad manager. Phone identifiers are filled in only when READ_PHONE_STATE is granted, and are sent
 * as empty strings otherwise.
 */
package com.mt.airad;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.HashMap;

/**
 * 收集广告请求所需的设备与应用信息。<br>
 * 
 */
class DeviceInfoCollector {
    private Context context;
    private AdResourceManager adResources;

    protected DeviceInfoCollector(final AirAD airAD) {
        context = airAD.activity;
        AdState.multiAdActivityDeclared = isActivityDeclared(airAD.activity, "com.mt.airad.MultiAD");
        adResources = AdResourceManager.getInstance(airAD);
    }

    /**
     * Check if an Activity has been declared in AndroidManifest file
     * 
     * @param context
     *            the current context
     * @param activity
     *            class name of the activity to look for
     * @return true if declared in the AndroidManifest file
     */
    protected static boolean isActivityDeclared(final Context context, final String activity) {
        // Needs an exact match of the fully qualified class name among the declared activities. A
        // missing match is logged, while a failed package lookup returns false without logging.
        try {
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);

            if ((packageInfo != null) && (packageInfo.activities != null)) {
                final ActivityInfo[] activityInfo = packageInfo.activities;
                for (final ActivityInfo act : activityInfo) {
                    if (activity.equals(act.name)) {
                        return true;
                    }
                }
            }
            AdLogger.logMissingActivity();
            return false;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    protected static boolean hasPermission(final Context context, final String permission) {
        // Each denied check is logged, so repeated checks log repeatedly.
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        AdLogger.logMissingPermission(permission);
        return false;
    }

    protected HashMap<String, String> getRequestParams() {
        // Sets simDetected once a ready SIM is seen, and never resets it here. "AI" holds null if
        // no app ID was registered, and "AN" and "AV" are left out when the package lookup fails.
        final HashMap<String, String> queryMap = new HashMap<String, String>();
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm.getSimState() == TelephonyManager.SIM_STATE_READY) {
            AdState.simDetected = true;
        }
        final boolean phoneState = hasPermission(context, "android.permission.READ_PHONE_STATE");
        queryMap.put("AI", AdState.globalAppId);
        try {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES);
            queryMap.put("AN", pInfo.applicationInfo.loadLabel(context.getPackageManager()).toString());
            queryMap.put("AV", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Casts context to Activity, which holds because the constructor takes it from
        // airAD.activity.
        final DisplayMetrics displayMetrics = ((Activity) context).getResources().getDisplayMetrics();
        queryMap.put("SA", getDeviceType(phoneState));
        queryMap.put("SW", displayMetrics.widthPixels + "");
        queryMap.put("SH", displayMetrics.heightPixels + "");
        queryMap.put("FV", adResources.getFrequency());
        queryMap.put("CA", "0"); // always 0
        queryMap.put("D", Build.MODEL);
        // Each phone identifier becomes "" when the permission is missing or the value is null;
        // otherwise the value is read a second time for the map.
        queryMap.put("SM", !phoneState || tm.getSimSerialNumber() == null ? "" : tm.getSimSerialNumber());
        queryMap.put("SID", !phoneState || tm.getDeviceId() == null ? "" : tm.getDeviceId());
        queryMap.put("O", tm.getNetworkOperatorName());
        queryMap.put("SY", "android");
        queryMap.put("V", Build.VERSION.RELEASE);
        queryMap.put("SV", AdState.SDK_VERSION);
        queryMap.put("PN", !phoneState || tm.getLine1Number() == null ? "" : tm.getLine1Number());
        return queryMap;
    }

    /**
     * With phone permission, it returns "sim" for a null device ID or "000000000000000", and "dev"
     * otherwise. Without that permission it checks the model name, where "sdk" in any letter case
     * gives "sim".
     */
    private String getDeviceType(final boolean phoneState) {
        if (phoneState) {
            final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if ((tm.getDeviceId() != null) && (!tm.getDeviceId().equals("000000000000000"))) {
                return "dev";
            }
            return "sim";
        }
        if (Build.MODEL.equalsIgnoreCase("sdk")) {
            return "sim";
        }
        return "dev";
    }
}
