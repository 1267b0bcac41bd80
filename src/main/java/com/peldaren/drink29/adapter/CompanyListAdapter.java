/*
 * Renders company rows from a JSON array. Each row shows the name, an average star rating from the
 * reviews, a cover image loaded through AQuery, up to three tag chips, whether the current user
 * follows the company, and a follower count. An entry with a null name gets none of this and keeps
 * whatever the recycled view showed. Tapping the follow icon flips its state at once, shows a
 * toast and posts the toggle to BackendManager with the company id and row position.
 */
package com.peldaren.drink29.adapter;

import android.content.Context;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;
import com.peldaren.drink29.custom.OverFlowLayout;

import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyListAdapter extends JsonArrayAdapter {

    public final static String TAG = CompanyListAdapter.class.getSimpleName();
    private AQuery mAq;

    public CompanyListAdapter(Context context, JSONArray dataJSON) {
        super(dataJSON);
        mAq = new AQuery(context);
		// Kept in the context field, but getView uses the parent's context through a local of the
		// same name.
		this.context=context;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // This local shadows the field and is also what the click listener below captures.
        Context context = parent.getContext();
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.company_list_item, parent, false);
            CompanyViewHolder viewHolder = new CompanyViewHolder(view);
            view.setTag(viewHolder);
        }
        CompanyViewHolder viewHolder = (CompanyViewHolder) view.getTag();
        JSONObject item = (JSONObject) getItem(position);

        try {
            if (!item.isNull("name")) {
                String name = item.getString("name");
                viewHolder.name.setText(name);

                // ratings and number of review
                int reviewCount = 0;
                int ratingSum = 0;

                // A missing reviews array throws JSONException, which skips every later field of
                // the row.
                final JSONArray reviews = item.getJSONArray("reviews");
                reviewCount = reviews.length();

                // avg rating
                for (int i = 0; i < reviewCount; i++) {
                    JSONObject review = reviews.getJSONObject(i);
                    String eachRating = review.getString("rating");
                    ratingSum += Integer.valueOf(eachRating);
                }

                if (reviewCount != 0) {
                    // Integer division truncates: ratings 4 and 5 sum to 9, and 9 / 2 gives 4.
                    // With zero reviews the guard leaves the rating at 0.
                    ratingSum = ratingSum / reviewCount;
                }

                viewHolder.ratingBar.setRating(ratingSum);
                // number of reviews
                viewHolder.numOfReviews.setText(reviewCount + " reviews");


                // Presence is checked on cover_id, but the URL is read from the cover object.
                if (!item.isNull("cover_id")) {
                    JSONObject coverPhoto = item.getJSONObject("cover");
                    String url = coverPhoto.getString("url");
                    // Skips the load when this recycled holder already shows the same URL,
                    // compared case-insensitively.
                    if (!viewHolder.isUrlSame(url)) {
                        viewHolder.setUrl(url);
                        // 400 is the width handed to Utility.getImageSetting.
                        int width = 400;
                        ImageOptions options = Utility.getImageSetting(width);
                        mAq.id(viewHolder.coverPhoto).image(url, options);

                    }
                } else {
                    // Shows the layout's placeholder, not the photo and URL a recycled row may
                    // carry from a company with a cover.
                    viewHolder.setUrl(null);
                    mAq.id(viewHolder.coverPhoto).image(R.drawable.company_placeholder);
                }

                JSONObject details = item.getJSONObject("details");
                // Clears chips left from a previous binding, also for a company without tags.
                viewHolder.tagsView.removeAllViews();
                if (!details.isNull("tags")) {
                    JSONArray tags = details.getJSONArray("tags");
                    int tagsCount = tags.length();
                    // At most three tags are shown, e.g. five tags give three chips.
                    if (tagsCount > 3) {
                        tagsCount = 3;
                    }

                    int dp10 = (int) (context.getResources().getDimension(R.dimen.tag_textview_margin));
                    int dp5 = (int) (context.getResources().getDimension(R.dimen.tag_textview_side_padding));

                    for (int i = 0; i < tagsCount; i++) {
                        String tag = tags.getString(i).toUpperCase();
                        TextView tagTextView = new TextView(context);
                        tagTextView.setText(tag);
                        tagTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                        tagTextView.setBackgroundResource(R.color.sec_gray);

                        tagTextView.setPadding(dp10, dp5, dp10, dp5);
						tagTextView.setLayoutParams(new OverFlowLayout.LayoutParams(dp5, dp5));

                        viewHolder.tagsView.addView(tagTextView);
                    }
                }

                if (!item.isNull("bookmarks")) {
                    JSONArray bookmarks = item.getJSONArray("bookmarks");

                    // Starts inactive and becomes active only if a bookmark's id equals the
                    // current user id; the loop stops at the first match.
                    viewHolder.followTag.setActivated(false);
                    for (int i = 0; i < bookmarks.length(); i++) {
                        JSONObject bookmark = bookmarks.getJSONObject(i);
                        int userId = bookmark.getInt("id");
                        if (userId == DrinkApplication.getUserID()) {
                            viewHolder.followTag.setActivated(true);
                            break;
                        }
                    }

                } else {
                    // With no bookmarks array nobody follows the company.
                    viewHolder.followTag.setActivated(false);
                }

                if (!item.isNull("bookmark_count")) {
                    int totalFollower = Integer.valueOf(item.getString("bookmark_count"));
                    // 0 and 1 take the singular label. Others use US grouping, e.g. 1234 becomes
                    // "1,234 Followers" with the number in bold.
                    if (totalFollower == 0 || totalFollower == 1) {
                        viewHolder.followerCount.setText(
                                Html.fromHtml("<b>" + NumberFormat.getNumberInstance(Locale.US).format(totalFollower)
                                        + "</b> Follower"));
                    } else {
                        viewHolder.followerCount.setText(
                                Html.fromHtml("<b>" + NumberFormat.getNumberInstance(Locale.US).format(totalFollower)
                                        + "</b> Followers"));
                    }
                } else {
                    viewHolder.followerCount.setText("0 Follower");
                }

                // Binds a new listener on each getView, replacing the old one so the captured
                // position matches this row.
                viewHolder.followTag.setOnClickListener(new View.OnClickListener() {
					
                    @Override
                    public void onClick(View v) {
                        // The state before the flip picks the message: an icon that was active
                        // means the user just stopped following.
                        boolean activated = v.isActivated();
                        v.setActivated(!activated);
                        if (activated) {
                            Utility.createBottomToast(context,
                                    "You stopped following this outlet.");
                        } else {
                            Utility.createBottomToast(context,
                                    "You are now following this outlet.");
                        }
                        // getItemId comes from JsonArrayAdapter and reads the item's "id" field.
                        int companyId = (int) getItemId(position);
                        BackendManager.postCompanyBookmark(context, companyId, position);
                    }
                });
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return view;
    }


/**
 * An inner class, not a static nested one, so each instance holds a reference to the adapter.
 */
class CompanyViewHolder {

    ImageView coverPhoto;
    ImageView followTag;
    RatingBar ratingBar;
    TextView name;
    TextView numOfReviews;
    OverFlowLayout tagsView;
    /**
     * Set when a cover image is loaded, and reset for a company without one.
     */
    String url;
    TextView followerCount;

    public CompanyViewHolder(View view) {
        coverPhoto = (ImageView) view.findViewById(R.id.company_cover_photo);
        followTag = (ImageView) view.findViewById(R.id.follow_tag);
        ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
        name = (TextView) view.findViewById(R.id.company_name);
        numOfReviews = (TextView) view.findViewById(R.id.num_reviews);
        tagsView = (OverFlowLayout) view.findViewById(R.id.tags);
        followerCount = (TextView) view.findViewById(R.id.count_follower);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns false while no URL is stored, so the first cover always loads.
     */
    public boolean isUrlSame(String url) {
        if (Utility.isTextEmpty(this.url)) {
            return false;
        }

        return this.url.equalsIgnoreCase(url);
    }
}
	/**
	 * Set in the constructor; getView reads its local parent context instead.
	 */
	Context context;
}
