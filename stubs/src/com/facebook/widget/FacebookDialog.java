/*
 * Stand-in for the Facebook SDK 3 FacebookDialog: the native share dialog, present only when the
 * Facebook app is installed; present() starts the Facebook app's share activity with the link.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class FacebookDialog {

    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String EXTRA_PICTURE = "picture";
    private static final int REQUEST_CODE = 0xface;

    public enum ShareDialogFeature {
        SHARE_DIALOG
    }

    public static class PendingCall {

        private final int mRequestCode;

        public PendingCall(int requestCode) {
            mRequestCode = requestCode;
        }

        public int getRequestCode() {
            return mRequestCode;
        }
    }

    public static class ShareDialogBuilder {

        private final Activity mActivity;
        private String mLink;
        private String mPicture;

        public ShareDialogBuilder(Activity activity) {
            mActivity = activity;
        }

        public ShareDialogBuilder setLink(String link) {
            mLink = link;
            return this;
        }

        public ShareDialogBuilder setPicture(String picture) {
            mPicture = picture;
            return this;
        }

        public FacebookDialog build() {
            return new FacebookDialog(mActivity, mLink, mPicture);
        }
    }

    /**
     * The only feature there is, the share dialog, comes with any installed Facebook app.
     */
    public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
        try {
            context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private final Activity mActivity;
    private final String mLink;
    private final String mPicture;

    private FacebookDialog(Activity activity, String link, String picture) {
        mActivity = activity;
        mLink = link;
        mPicture = picture;
    }

    /**
     * The link goes as EXTRA_TEXT; the picture URL rides along under EXTRA_PICTURE.
     */
    public PendingCall present() {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(FACEBOOK_PACKAGE)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, mLink)
                .putExtra(EXTRA_PICTURE, mPicture);
        mActivity.startActivityForResult(intent, REQUEST_CODE);
        return new PendingCall(REQUEST_CODE);
    }
}
