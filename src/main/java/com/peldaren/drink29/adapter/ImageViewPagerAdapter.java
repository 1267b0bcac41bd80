/*
 * Pager adapter that inflates one page per photo in a JSON array and loads each photo's source URL
 * through AQuery, using Utility.getImageSetting(300). Each page view is added to the container and
 * also serves as its own key object, which is why isViewFromObject compares by identity and
 * destroyItem removes the view. The Context is held weakly and used for inflation.
 */
package com.peldaren.drink29.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageViewPagerAdapter extends PagerAdapter {

    private static final String TAG = ImageViewPagerAdapter.class.getSimpleName();
    private WeakReference<Context> mContextWeakRef;
    private JSONArray mPhotosData;
    private AQuery mAq;
    private ImageOptions mOptions;

    public ImageViewPagerAdapter(Context context, JSONArray data) {
        mContextWeakRef = new WeakReference<Context>(context);
        mPhotosData = data;
        mAq = new AQuery(context);
        mOptions = Utility.getImageSetting(300);
    }

    @Override
    public int getCount() {
        // A null array gives zero pages, e.g. when the activity could not parse its data string.
        return mPhotosData != null ? mPhotosData.length() : 0;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Context context = mContextWeakRef.get();
        // Inflation needs a live Context; without one the call falls back to the base PagerAdapter
        // method.
        if (context != null) {
            View view = LayoutInflater.from(context).inflate(R.layout.photo_pager_item, container, false);
            // The view is added to the container and also returned, so destroyItem can later
            // remove the same object.
            container.addView(view);

            String url = getPhotoUrlFromData(position);
            ImageView imageView = (ImageView) view.findViewById(R.id.large_photo_imageView);
            // A null or empty URL leaves the ImageView as inflated, with no request made.
            if (!Utility.isTextEmpty(url)) {
                mAq.id(imageView).image(url, mOptions);
            }
            return view;
        } else {
            return super.instantiateItem(container, position);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * Replaces the array and notifies the pager. getItemPosition is not overridden, so pages
     * already built are not rebuilt.
     */
    public void setData(JSONArray newData) {
        mPhotosData = newData;
        notifyDataSetChanged();
    }

    private String getPhotoUrlFromData(int position) {
        String url = null;
        try {
            // An out-of-range position or a null "source" yields null; a JSONException prints and
            // also yields null.
            if (mPhotosData != null && position < mPhotosData.length()) {
                JSONObject photo = mPhotosData.getJSONObject(position);
                if (!photo.isNull("source"))
                    url = photo.getString("source");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return url;
    }
}
