/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: follows the activity's lifecycle to keep an
 * active Session and the pending share-dialog call (also across a saved instance state).
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private static final String KEY_PENDING_REQUEST_CODE = "com.facebook.UiLifecycleHelper.pendingRequestCode";
    private static final String KEY_PENDING_INTENT = "com.facebook.UiLifecycleHelper.pendingIntent";

    private final Activity mActivity;
    private final Session.StatusCallback mCallback;
    private FacebookDialog.PendingCall mPendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
        mCallback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(mActivity));
        }
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PENDING_INTENT)) {
            Intent requestIntent = savedInstanceState.getParcelable(KEY_PENDING_INTENT);
            mPendingCall = new FacebookDialog.PendingCall(
                    savedInstanceState.getInt(KEY_PENDING_REQUEST_CODE), requestIntent);
        }
    }

    public void onResume() {
        Session session = Session.getActiveSession();
        if (session == null) {
            session = new Session(mActivity);
            Session.setActiveSession(session);
        }
        if (mCallback != null) {
            session.addCallback(mCallback);
        }
    }

    public void onPause() {
        Session session = Session.getActiveSession();
        if (session != null && mCallback != null) {
            session.removeCallback(mCallback);
        }
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mPendingCall != null) {
            outState.putInt(KEY_PENDING_REQUEST_CODE, mPendingCall.getRequestCode());
            outState.putParcelable(KEY_PENDING_INTENT, mPendingCall.getRequestIntent());
        }
    }

    /**
     * The result for the pending call's request code ends that call.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mPendingCall != null && mPendingCall.getRequestCode() == requestCode) {
            mPendingCall = null;
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        mPendingCall = pendingCall;
    }
}
