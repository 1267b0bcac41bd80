/*
 * Pages through photos given as a JSON array string in the launching intent, opening at a chosen
 * index. On a first start the index comes from the intent; after recreation it comes from saved
 * state. The page-change listener keeps the index current so onSaveInstanceState can store it. The
 * string is parsed into a JSONArray, and ImageViewPagerAdapter builds one page per element.
 */
package com.peldaren.drink29.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;

import com.peldaren.drink29.R;
import com.peldaren.drink29.adapter.ImageViewPagerAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoDetailsPagerActivity extends ActionBarActivity {

    public static final String DATA = "data";
    public static final String PHOTO_POSITION = "position";
    public static final String TAG = PhotoDetailsPagerActivity.class.getSimpleName();

    private String mDataString;
    private int mSelectedPhotoPosition;
    private ViewPager mPhotoViewPager;
    private ImageViewPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo_details_pager);

        mDataString = getIntent().getStringExtra(DATA);
        // Saved state takes priority, so rotating the screen keeps the page the user had reached
        // rather than the one the intent asked for.
        if (savedInstanceState == null) {
            mSelectedPhotoPosition = getIntent().getIntExtra(PHOTO_POSITION, 0);
        } else {
            mSelectedPhotoPosition = savedInstanceState.getInt(PHOTO_POSITION);
        }

        mPhotoViewPager = (ViewPager) findViewById(R.id.photo_pager);
        setupAdapter();

        setupListener();

        // go to selected photo;
        mPhotoViewPager.setCurrentItem(mSelectedPhotoPosition);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the latest selected index under the same key the intent uses.
        outState.putInt(PHOTO_POSITION, mSelectedPhotoPosition);
    }

    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // The only place the index changes after start-up, so swiping is what
            // onSaveInstanceState later saves.
            mSelectedPhotoPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void setupListener() {
        mPhotoViewPager.setOnPageChangeListener(mPageChangeListener);
    }

    private void setupAdapter() {
        // After a fresh setContentView the pager has no adapter, so onCreate always takes the
        // first branch and builds one from the intent string.
        if (mPhotoViewPager.getAdapter() == null) {
            mAdapter = new ImageViewPagerAdapter(this, convertDataStringBackToJSONArray(mDataString));
            mPhotoViewPager.setAdapter(mAdapter);
        } else {
            mAdapter = (ImageViewPagerAdapter) mPhotoViewPager.getAdapter();
        }
    }

    /**
     * Returns null when parsing throws a JSONException; the adapter treats a null array as zero
     * pages.
     */
    private JSONArray convertDataStringBackToJSONArray(String dataString) {
        JSONArray data = null;
        try {
            data = new JSONArray(dataString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
