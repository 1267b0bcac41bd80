/*
 * Binds a JSON array of promotions to list rows. getView reuses or inflates a row and caches a
 * PromotionViewHolder on it. It then fills the promotion text, company name and building, cover
 * and company images, and bookmark state from the JSON item at that position, and attaches the
 * click handlers. The holder remembers the image URLs it last loaded, so a recycled row skips
 * reloading an unchanged image. The handlers open the photo pager or company details, post a
 * bookmark, or share through Facebook via shareOnFacebook.
 */
package com.peldaren.drink29.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.PhotoDetailsPagerActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionListAdapter extends JsonArrayAdapter {

    /**
     * Built from the activity; loads the cover and company images into the holder's views.
     */
    private AQuery mAq;
    /**
     * Read through get() and checked for null before each use, so the photo and share actions do
     * nothing once the activity has been collected.
     */
    private WeakReference<DashBoardActivity> mActivity;

    public PromotionListAdapter(DashBoardActivity activity, JSONArray dataJSON) {
        super(dataJSON);
        mAq = new AQuery(activity);
        mActivity = new WeakReference<DashBoardActivity>(activity);
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        if (convertView == null) {
            // Passing the parent with false applies its layout params without attaching the row;
            // the list attaches it. The holder is stored as the tag so the views are looked up
            // once per row view.
            convertView = LayoutInflater.from(context).inflate(R.layout.promotion_list_item, parent, false);
            PromotionViewHolder viewHolder = new PromotionViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        final PromotionViewHolder viewHolder = (PromotionViewHolder) convertView.getTag();
        // Any missing key below throws JSONException, which is caught at the end, so the row can
        // be left partly bound.
        final JSONObject item = (JSONObject) getItem(position);
        try {

            final String promotionText = item.getString("name");
            viewHolder.promotionText.setText(promotionText);

            final JSONObject company = item.getJSONObject("company");
            final JSONObject address = company.getJSONObject("address");

            String companyName = company.getString("name");
            String buildingName = address.getString("building_name");
            // For company "Cafe" in building "Tower A" this shows "Cafe - Tower A".
            viewHolder.companyNameAddress.setText(companyName + " - " + buildingName);


            // isNull is true both when the key is absent and when it holds JSON null.
            if (!item.isNull("image_id")) {
                final String url = item.getJSONObject("image").getString("url");

                // The image and listener are set only when the URL differs from the one last
                // loaded into this holder. A row rebound with the same URL keeps its earlier
                // listener, which already holds that URL.
                if (!viewHolder.isCoverPhotoUrlSame(url)) {
                    viewHolder.setCoverPhotoUrl(url);
                    ImageOptions options = Utility.getImageSetting(400);
                    mAq.id(viewHolder.coverPhoto).image(url, options);

                    viewHolder.coverPhoto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The pager receives a one-element array, [{"source": url}], opened at
                            // position 0.
                            JSONObject object = new JSONObject();
                            JSONArray array = new JSONArray();
                            try {
                                object.put("source", url);
                                array.put(object);

                                FragmentActivity activity = mActivity.get();
                                if (activity != null) {
                                    Intent intent = new Intent(activity, PhotoDetailsPagerActivity.class);
                                    intent.putExtra("data", array.toString()).putExtra("position", 0);
                                    activity.startActivity(intent);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } else {
                // Clears the listener, photo and URL a recycled row may carry from an item that
                // had a cover photo.
                viewHolder.coverPhoto.setOnClickListener(null);
                viewHolder.setCoverPhotoUrl(null);
                mAq.id(viewHolder.coverPhoto).clear();
            }

            // The company logo uses the url_small image at setting 80, while the cover uses url at
            // 400.
            if (!company.isNull("image_id")) {
                final String url = company.getJSONObject("image").getString("url_small");
                if (!viewHolder.isCompanyPhotoUrlSame(url)) {
                    viewHolder.setCompanyPhotoUrl(url);
                    ImageOptions options = Utility.getImageSetting(80);
                    mAq.id(viewHolder.companyPhoto).image(url, options);
                }
            } else {
                // Clearing the stored URL makes the next item with a logo load it, even if that
                // URL was shown before.
                viewHolder.setCompanyPhotoUrl(null);
                viewHolder.companyPhoto.setImageResource(R.drawable.company_image_placeholder);
            }

            if (!item.isNull("bookmarks")) {
                JSONArray array = item.getJSONArray("bookmarks");
                viewHolder.saveTag.setActivated(false);
                // Stops at the first bookmark whose id matches the current user: with bookmarks
                // [{id:3},{id:7}] and user 7, the tag is activated at i = 1.
                for (int i = 0; i < array.length(); i++) {
                    JSONObject userJSON = array.getJSONObject(i);
                    if (userJSON.getInt("id") == DrinkApplication.getUserID()) {
                        viewHolder.saveTag.setActivated(true);
                        break;
                    }
                }
            } else {
                viewHolder.saveTag.setActivated(true);
            }

            viewHolder.saveTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag flips at once on the screen, without waiting for the backend call to
                    // finish.
                    boolean isSelected = v.isActivated();
                    v.setActivated(!isSelected);

                    int promotionId = (int) getItemId(position);
                    BackendManager.postPromotionBookmark(context, promotionId);
                }
            });
            // One listener serves the company name, the company photo and the promotion text, and
            // each opens the same company's details.
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int companyID = getCompanyID(position);
                    Intent intent = new Intent(context, CompanyDetailsActivity.class);
                    intent.putExtra("company_id", companyID);
                    context.startActivity(intent);
                }
            };

            viewHolder.companyNameAddress.setOnClickListener(clickListener);
            viewHolder.companyPhoto.setOnClickListener(clickListener);
            viewHolder.promotionText.setOnClickListener(clickListener);

            // Taken at bind time, so the share uses this item's cover URL, or null when it has
            // none.
            final String coverPhotoUrl = viewHolder.coverPhotoUrl;
            viewHolder.share.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The item is read again at click time, so the link follows the data currently
                    // at this position.
                    final JSONObject item = (JSONObject) getItem(position);
                    try {
                        JSONObject details = item.getJSONObject("company").getJSONObject("details");
                        String facebookPage = null;
                        if (!details.isNull("facebook_page_id")) {
                            facebookPage = details.getString("facebook_page_id");
                        }

                        // A page id is appended to the Facebook base address; without one, a fixed
                        // link is used instead.
                        if (!Utility.isTextEmpty(facebookPage)) {
                            facebookPage = "http://www.facebook.com/" + facebookPage;
                        } else {
                            facebookPage = "http://promo-share.example";
                        }

                        shareOnFacebook(coverPhotoUrl, facebookPage);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

    /**
     * Uses the native share dialog when the Facebook app can present it. Otherwise it falls back
     * to a web feed dialog built from the active session with "picture" and "link" params. The
     * activity's UI helper tracks the pending native dialog call.
     */
    private void shareOnFacebook(String photoUrl, String facebookPage) {

        DashBoardActivity activity = mActivity.get();
        if (activity != null) {
            // Publish the post using the Share Dialog
            boolean canPresentShareDialog = FacebookDialog.canPresentShareDialog(DrinkApplication.getContext(),
                    FacebookDialog.ShareDialogFeature.SHARE_DIALOG);
            if (canPresentShareDialog) {
                FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(activity)
                        .setLink(facebookPage).setPicture(photoUrl).build();
                activity.getUiHelper().trackPendingDialogCall(shareDialog.present());
            } else {
                // Fallback: publish the post using the Feed Dialog
                Bundle params = new Bundle();

                params.putString("picture", photoUrl);
                params.putString("link", facebookPage);

                WebDialog feedDialog =
                        (new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params)).build();
                feedDialog.show();
            }
        }

    }

    /**
     * Returns 0 when company_id is missing or unreadable, so the details screen is then opened
     * with 0.
     */
    private int getCompanyID(int position) {

        final JSONObject item = (JSONObject) getItem(position);
        try {
            int companyID = item.getInt("company_id");
            return companyID;
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Caches a row's views and the image URLs last loaded into them, so rebinding can skip
     * unchanged images.
     */
    class PromotionViewHolder {

        ImageView coverPhoto;
        ImageView companyPhoto;
        ImageButton share;
        ImageView saveTag;
        TextView companyNameAddress;
        TextView promotionText;
        String coverPhotoUrl;
        String companyPhotoUrl;

        public PromotionViewHolder(View view) {
            super();
            coverPhoto = (ImageView) view.findViewById(R.id.promotion_cover_photo);
            companyPhoto = (ImageView) view.findViewById(R.id.company_image);
            share = (ImageButton) view.findViewById(R.id.share);
            saveTag = (ImageView) view.findViewById(R.id.save_tag);
            companyNameAddress = (TextView) view.findViewById(R.id.company_name_address);
            promotionText = (TextView) view.findViewById(R.id.promotion_text);
        }

        public void setCompanyPhotoUrl(String companyPhotoUrl) {
            this.companyPhotoUrl = companyPhotoUrl;
        }

        public void setCoverPhotoUrl(String coverPhotoUrl) {
            this.coverPhotoUrl = coverPhotoUrl;
        }

        public boolean isCoverPhotoUrlSame(String coverPhotoUrl) {
            return isUrlSame(this.coverPhotoUrl, coverPhotoUrl);
        }

        public boolean isCompanyPhotoUrlSame(String companyPhotoUrl) {
            return isUrlSame(this.companyPhotoUrl, companyPhotoUrl);
        }

        /**
         * An empty or null stored URL always counts as different, which forces the first load;
         * otherwise the URLs are compared ignoring case.
         */
        private boolean isUrlSame(String url1, String url2) {
            if (Utility.isTextEmpty(url1)) {
                return false;
            } else {
                return url1.equalsIgnoreCase(url2);
            }
        }

        public String getCoverPhotoUrl() {
            return coverPhotoUrl;
        }
    }
}
