/*
 * Writes a review of one outlet, or edits the signed-in user's own one. On start the outlet is
 * fetched; if one of its reviews belongs to this user, its rating and text fill the form and its
 * id is kept, so Submit sends an update (putCompanyReview) instead of a new review
 * (postCompanyReview). The backend answers a stored review with an UpdateDataEvent, which closes
 * this screen; the details screen below reloads when it resumes.
 */
package com.peldaren.drink29.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewActivity extends ActionBarActivity {

    public static final String TAG = ReviewActivity.class.getSimpleName();

    public static final String COMPANY_ID = "company_id";
    private static final int NO_REVIEW_ID = -1;

    private int mCompanyId;
    private int mReviewId = NO_REVIEW_ID;
    private RatingBar mRatingBar;
    private EditText mReviewEditText;
    private Button mSubmitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        mCompanyId = getIntent().getIntExtra(COMPANY_ID, -1);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Review");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        mRatingBar = (RatingBar) findViewById(R.id.review_rating_bar);
        mReviewEditText = (EditText) findViewById(R.id.review_edittext);
        mSubmitButton = (Button) findViewById(R.id.submit_review_btn);

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        BackendManager.getCompanyWithID(this, TAG, mCompanyId);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private void submitReview() {
        String review = mReviewEditText.getText().toString();
        if (Utility.isTextEmpty(review)) {
            mReviewEditText.setError("Review cannot be left empty");
            return;
        }

        int rating = (int) mRatingBar.getRating();
        if (mReviewId != NO_REVIEW_ID) {
            BackendManager.putCompanyReview(this, mReviewId, rating, review);
        } else {
            BackendManager.postCompanyReview(this, mCompanyId, rating, review);
        }
    }

    /**
     * Looks for the signed-in user's own review in the fetched outlet and fills the form with it.
     */
    public void onEvent(DataFromBackendEvent event) {
        if (TAG.equalsIgnoreCase(event.contextName) && event.type == JSONObject.class) {
            try {
                JSONObject company = new JSONObject(event.dataString);
                JSONArray reviews = company.getJSONArray("reviews");
                for (int i = 0; i < reviews.length(); i++) {
                    JSONObject review = reviews.getJSONObject(i);
                    JSONObject user = review.getJSONObject("user");
                    if (user.getInt("id") == DrinkApplication.getUserID()) {
                        mReviewId = review.getInt("id");
                        mRatingBar.setRating(Float.valueOf(review.getString("rating")));
                        mReviewEditText.setText(review.getString("review"));
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onEventMainThread(UpdateDataEvent event) {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
