/*
 * Keeps a GCM registration ID tied to the app's version code, both saved through DrinkApplication.
 * checkForRegistrationId asks getRegistrationId for a usable ID and, when it gets null, starts
 * GcmRegistrationIntentService. storeRegistrationId saves an ID together with the current version
 * code, which is the pair getRegistrationId later compares.
 */
package com.peldaren.drink29.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.Utility;

public class GCMManager {
    public static final String TAG = GCMManager.class.getSimpleName();

    public static void checkForRegistrationId(Context context){
        String regid = GCMManager.getRegistrationId(context);
        Log.d(TAG, "check for registration id");
        // A null or empty result covers both the never-registered case and the stale-after-update
        // case.
        if(Utility.isTextEmpty(regid)){
            GCMManager.registerInBackground(context);
        }
    }

    private static void registerInBackground(Context context) {
        Log.d(TAG, "register gcm");
        Intent gcmRegistrationIntent =
                new Intent(context, GcmRegistrationIntentService.class);
        context.startService(gcmRegistrationIntent);
    }

    public static String getRegistrationId(Context context) {
        // Read first so an empty ID returns null without looking up any version.
        String registrationId = DrinkApplication.getGcmRegId(context);
        if (Utility.isTextEmpty(registrationId)) {
            return null;
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = DrinkApplication.getAppVersion(context);
        int currentVersion = GCMManager.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return null;
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    public static int getAppVersion(Context context) {
        try {
            // Flag 0 requests the basic PackageInfo, which already contains versionCode.
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Saving the current version code alongside the ID keeps getRegistrationId from discarding
     * this ID until the version code changes.
     */
    public static void storeRegistrationId(String regId, Context context){
        DrinkApplication.saveGcmRegId(context,regId);

        int appVersion = GCMManager.getAppVersion(context);

        DrinkApplication.saveAppVersion(appVersion,context);
    }

}
