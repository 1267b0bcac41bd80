/*
 * Captures the application context at startup and offers static helpers that read and write the
 * signed-in user's profile, session token, linked account, messaging registration id and stored
 * app version. All of these live in one private SharedPreferences file named by USER_KEY. Each
 * save opens that file, writes one key and commits. Each get returns the stored value or a
 * default: null for strings, and 0 or Integer.MIN_VALUE for ints. Most helpers use the static
 * mContext, so they work only after onCreate has run; the GCM and version helpers take the
 * caller's Context instead.
 */
package com.peldaren.drink29;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class DrinkApplication extends Application {

    /**
     * Key under which saveUserData stores one whole string and getUserData reads it back; what
     * that string holds is up to the callers.
     */
    public final static String DATA = "data";
    /**
     * Names the preferences file itself, not a key inside it. Every helper here opens this same
     * file, so clearUser also drops the messaging id, the app version and the linked account.
     */
    public final static String USER_KEY = "user";
    public final static String USER_ID = "user_id";
    public final static String FIRST_NAME = "first_name";
    public final static String LAST_NAME = "last_name";
    public final static String EMAIL = "email";
    public final static String PHOTO_URL = "url";
    public final static String TOKEN = "token";
    public final static String FB_ID = "fb_id";
    public final static String USERNAME = "username";
    public final static String COUNTRY = "country";
    public final static String GCM_REG_ID = "gcm_reg_id";
    public final static String APP_VER = "app_version";

    /**
     * Base address for API requests, kept beside the preference keys so other code can share one
     * constant.
     */
    public final static String BASE_URL = "http://api.beverage-app.example/api/";

    public final static String GOOGLE_ACCOUNT_KEY = "google_account";


    /**
     * Set once in onCreate. The static helpers that take no Context dereference it, so calling
     * them before the application is created throws NullPointerException.
     */
    private static Context mContext;

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context lives as long as the process, so holding it statically keeps no
        // activity alive.
        mContext = getApplicationContext();
    }

    public static void saveUserData(String data) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(DATA, data);
        // commit blocks until the write reaches storage, so the value is on disk when the method
        // returns; every save helper here follows the same open, put and commit pattern.
        editor.commit();
    }

    public static void saveUserFbID(String ID) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FB_ID, ID);
        editor.commit();
    }

    public static void saveUserToken(String token) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TOKEN, token);
        editor.commit();
    }

    public static void saveUserFirstName(String firstName) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(FIRST_NAME, firstName);
        editor.commit();
    }

    public static void saveUserLastName(String lastName) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(LAST_NAME, lastName);
        editor.commit();
    }

    public static void saveAppUsername(String userName) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(USERNAME, userName);
        editor.commit();
    }

    public static void saveUserEmail(String email) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(EMAIL, email);
        editor.commit();
    }

    /**
     * Stored as an int, so it must be read with getInt as getUserID does; reading the same key
     * with getString throws ClassCastException.
     */
    public static void saveUserID(int id) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(USER_ID, id);
        editor.commit();
    }

    public static void saveUserProfileUrl(String url) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PHOTO_URL, url);
        editor.commit();
    }

    public static void saveUserCountryPref(int countryID) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(COUNTRY, countryID);
        editor.commit();
    }

    /**
     * Returns 0 when no country was saved, including after clearUser.
     */
    public static int getUserCountryPref() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getInt(COUNTRY, 0);
    }

    /**
     * The string getters return null when a key was never saved or has been cleared, so callers
     * must check for null; for example, right after clearUser, getUserToken returns null.
     */
    public static String getUserData() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(DATA, null);
    }

    public static String getUserFbID() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(FB_ID, null);
    }

    public static String getUserToken() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(TOKEN, null);
    }

    public static String getUserEmail() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(EMAIL, null);
    }

    public static String getUserFirstName() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(FIRST_NAME, null);
    }

    public static String getUserLastName() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(LAST_NAME, null);
    }

    public static String getUserName() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(USERNAME, null);
    }

    /**
     * Returns 0 when no id is stored.
     */
    public static int getUserID() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getInt(USER_ID, 0);
    }

    public static String getUserPhotoUrl() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(PHOTO_URL, null);
    }

    /**
     * Removes every entry in the file in one committed edit. This includes the keys written by the
     * helpers that take a Context, not just the profile fields.
     */
    public static void clearUser() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        settings.edit().clear().commit();

    }

    /**
     * Builds a Graph API profile picture address from the id alone, without reading preferences.
     * For example, id 42 becomes the path segment before /picture, with a fixed 160 by 160 size.
     */
    public static String getFBPhotoUrl(String fbID) {
        return "https://graph.facebook.com/" + fbID + "/picture?width=160&height=160";
    }

    public static void saveGoogleAccount(String accountName) {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GOOGLE_ACCOUNT_KEY, accountName);
        editor.commit();
    }

    public static String getGoogleAccount() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(GOOGLE_ACCOUNT_KEY, null);
    }

    /**
     * Drops only the linked account key and leaves the rest of the user data in place, unlike
     * clearUser.
     */
    public static void removeGoogleAccount() {
        SharedPreferences settings = mContext.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(GOOGLE_ACCOUNT_KEY);
        editor.commit();
    }

    /**
     * Uses the Context passed in rather than mContext, so it does not depend on the static field
     * having been set.
     */
    public static void saveGcmRegId(Context ctx, String regId) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(GCM_REG_ID, regId);
        editor.commit();
    }

    public static String getGcmRegId(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getString(GCM_REG_ID, null);
    }

    public static void saveAppVersion(int version, Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(APP_VER, version);
        editor.commit();
    }

    /**
     * Defaults to Integer.MIN_VALUE rather than 0. A never-saved version therefore reads as a
     * value no real positive version code takes, and any comparison with the current version shows
     * a difference.
     */
    public static int getAppVersion(Context ctx) {
        SharedPreferences settings = ctx.getSharedPreferences(USER_KEY, MODE_PRIVATE);
        return settings.getInt(APP_VER, Integer.MIN_VALUE);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return mContext;
    }

}
