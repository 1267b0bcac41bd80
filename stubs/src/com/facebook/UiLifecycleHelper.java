/*
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: follows the activity's lifecycle to keep an
 * active Session and the pending share-dialog call.
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

    private final Activity mActivity;
    private FacebookDialog.PendingCall mPendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        onResume();
    }

    public void onResume() {
        if (Session.getActiveSession() == null) {
            Session.setActiveSession(new Session(mActivity));
        }
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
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
