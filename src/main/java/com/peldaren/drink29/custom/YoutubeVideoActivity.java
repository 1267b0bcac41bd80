/*
 * Plays one YouTube video, given by its id in the "youtube_id" extra, in a WebView showing the
 * video's embed page. The WebView is the whole screen; it is paused with the activity and destroyed
 * with it, so the sound stops when the screen goes away.
 */
package com.peldaren.drink29.custom;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class YoutubeVideoActivity extends ActionBarActivity {

    public static final String TAG = YoutubeVideoActivity.class.getSimpleName();

    public static final String YOUTUBE_ID = "youtube_id";
    private static final String EMBED_URL = "https://www.youtube.com/embed/";

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String youtubeId = getIntent().getStringExtra(YOUTUBE_ID);

        mWebView = new WebView(this);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // The embed page's HTML5 player needs a chrome client to play.
        mWebView.setWebChromeClient(new WebChromeClient());
        setContentView(mWebView);

        mWebView.loadUrl(EMBED_URL + youtubeId);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    protected void onPause() {
        mWebView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
