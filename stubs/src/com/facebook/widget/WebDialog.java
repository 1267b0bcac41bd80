/*
 * Stand-in for the Facebook SDK 3 WebDialog (feed dialog): a plain Dialog that shows the post's
 * "link" and "picture" parameters as text; nothing is posted.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;

public class WebDialog extends Dialog {

    public static class FeedDialogBuilder {

        private final Context mContext;
        private final Bundle mParams;

        /**
         * The session is not needed, since the stand-in posts nothing.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            mContext = context;
            mParams = params;
        }

        public WebDialog build() {
            return new WebDialog(mContext, mParams);
        }
    }

    private final Bundle mParams;

    private WebDialog(Context context, Bundle params) {
        super(context);
        mParams = params;
        setTitle("Post to Facebook");
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView linkView = new TextView(context);
        linkView.setText(params.getString("link"));
        layout.addView(linkView);
        TextView pictureView = new TextView(context);
        pictureView.setText(params.getString("picture"));
        layout.addView(pictureView);
        setContentView(layout);
    }

    public Bundle getParams() {
        return mParams;
    }
}
