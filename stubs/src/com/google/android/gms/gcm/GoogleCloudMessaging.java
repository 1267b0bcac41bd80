/*
 * Stand-in for Google Play services' GoogleCloudMessaging: register() hands out a registration id
 * derived from the sender ids, the app package and an id made once per install (kept in the
 * stand-in's own SharedPreferences); getMessageType() reads the platform's GCM RECEIVE intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_MESSAGE_TYPE = "message_type";
    private static final String PREFS_NAME = "gcm_stand_in";
    private static final String KEY_INSTALL_ID = "install_id";

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * The same sender ids give the same id until the app's data is cleared.
     */
    public String register(String... senderIds) throws IOException {
        String seed = mContext.getPackageName() + "|" + TextUtils.join(",", senderIds) + "|" + getInstallId();
        return UUID.nameUUIDFromBytes(seed.getBytes("UTF-8")).toString();
    }

    /**
     * Returns null for any intent that is not a GCM RECEIVE broadcast.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }

    private String getInstallId() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installId = prefs.getString(KEY_INSTALL_ID, null);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALL_ID, installId).commit();
        }
        return installId;
    }
}
