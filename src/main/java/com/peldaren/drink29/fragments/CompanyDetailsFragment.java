/*
 * Shows one company's details as a list whose header holds the cover photo, name, address, rating,
 * follower count, a follow toggle and the tab strip, with the adapter filling the rows below from
 * company and gallery JSON. onResume registers with EventBus and calls update(), which asks
 * BackendManager for the company object and its gallery. Both replies come back as
 * DataFromBackendEvent: a JSONObject reply refreshes the header and the adapter's details, and a
 * JSONArray reply refreshes the adapter's photos. Scrolling drives a parallax cover, a toolbar
 * opacity between 150 and 255, and moving the tab strip between the header and a fixed container
 * above the list. The tab page, the anchored flag, the opacity and both JSON strings go into the
 * saved state, so a recreated view shows the old data before the new fetch returns.
 */
package com.peldaren.drink29.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.LocationActivity;
import com.peldaren.drink29.adapter.CompanyDetailsAdapter;
import com.peldaren.drink29.custom.CustomTabSlidingIndicator;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompanyDetailsFragment extends BaseFragment {
	
	// Company id int key
	public static final String COMPANY_ID = "company_id";

	public static final String TAG = CompanyDetailsFragment.class.getSimpleName();
	
	public static final String CURRENT_PAGE = "current_page";
	
	/**
	 * Bundle key for whether the tab strip sits in the fixed container rather than in the header.
	 */
	public static final String VIEW_ANCHORED = "anchored";
	
	/**
	 * Bundle key for the toolbar background alpha, which is kept between 150 and 255.
	 */
	public static final String ALPHA_VALUE = "alpha";
	
	public static final String GALLERY_DATA = "gallery";

	private AQuery mAq;
	
	private int mCompanyID;
	
	private ListView mCompanyDetailsListView;
	
	private CompanyDetailsAdapter mAdapter;
	
	private Toolbar mToolbar;
	
	private View mHeaderView;
	
	private View mDroppedShadow;
	
	private ImageView mCoverPhoto;
	
	private ImageView mBookmarkTag;
	
	private ViewGroup mContainerView;
	
	private ViewGroup mTabContainerView;
	
	private CustomTabSlidingIndicator mSlidingTab;
	
	/**
	 * Only filled from the adapter when state is saved; tab changes go straight to the adapter.
	 */
	private int mCurrentPage;
	
	private boolean mIsViewAnchored;
	
	private float mToolBarAlpha;
	
	private ColorDrawable mToolBarBgDrawable;
	
	/**
	 * Raw JSON array text of the gallery, kept so it survives recreation alongside mDataString.
	 */
	private String mPhotoDataString;
	
	/**
	 * The id travels in the arguments so it survives recreation; onViewCreated reads it back, and
	 * getInt gives 0 if the key is absent.
	 */
	public static Fragment newInstance(int companyID){
		
		Fragment fragment = new CompanyDetailsFragment();
		
		Bundle args = new Bundle();
		args.putInt(COMPANY_ID, companyID);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	public CompanyDetailsFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		// Without this the fragment's onCreateOptionsMenu is not called.
		setHasOptionsMenu(true);
		
		return inflater.inflate(R.layout.fragment_company_details, container, false);
	}
	
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mAq = new AQuery(getActivity());
		
		mCompanyID = getArguments().getInt(COMPANY_ID);
		
		mContainerView = (ViewGroup) view.findViewById(R.id.toolbar_tabs_container);
		
		mCompanyDetailsListView = (ListView) view.findViewById(R.id.company_details_listview);
		
		mDroppedShadow = view.findViewById(R.id.drop_shadow);
		
		// The host must be an ActionBarActivity, because every cast below and in the scroll
		// listener assumes it. The title stays blank until setupDetails sets the company name.
		mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
		
		((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);
		
		((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
		((ActionBarActivity) getActivity()).getSupportActionBar().setTitle("");
		
		// Inflated without a parent and added as the list's first item; the scroll listener
		// compares the list's first child with this instance to tell whether the header is on
		// screen.
		mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.company_details_headerview, null);
		
		mTabContainerView = (ViewGroup) mHeaderView.findViewById(R.id.tab_container);
		
		mSlidingTab = (CustomTabSlidingIndicator) mHeaderView.findViewById(R.id.sliding_tab);
		
		// The cover's tag holds the URL last loaded, which setupDetails compares against to skip
		// reloading the same image.
		mCoverPhoto = (ImageView) mHeaderView.findViewById(R.id.company_cover_photo);
		mBookmarkTag = (ImageView) mHeaderView.findViewById(R.id.follow_tag);
		
		// Set the initial tag to empty
		mCoverPhoto.setTag("");
		
		// On a fresh start the promos page is shown, the tabs stay in the header, and the toolbar
		// begins at 150, the lowest value getAlphaValue returns.
		if (savedInstanceState == null){
			
			mCurrentPage = CompanyDetailsAdapter.PROMOS_PAGE;
			
			mIsViewAnchored = false;
			
			mDroppedShadow.setVisibility(View.INVISIBLE);
			
			mToolBarAlpha = 150;
			
		} else {
			
			mCurrentPage = savedInstanceState.getInt(CURRENT_PAGE);
			
			mIsViewAnchored = savedInstanceState.getBoolean(VIEW_ANCHORED);
			
			mToolBarAlpha = savedInstanceState.getFloat(ALPHA_VALUE);	
			
			// Get also the saved data
			mDataString = savedInstanceState.getString("data");
			
			mPhotoDataString = savedInstanceState.getString(GALLERY_DATA);
		}
		
		
		// Added before setupAdapter sets an adapter, as ListView requires on older platform
		// versions; afterwards getAdapter returns a HeaderViewListAdapter wrapper.
		mCompanyDetailsListView.addHeaderView(mHeaderView);
		
		setupAdapter();
		
		// One drawable is kept so the scroll listener can change its alpha and the toolbar
		// background follows without being set again.
		mToolBarBgDrawable = new ColorDrawable(getResources().getColor(R.color.pri_purple));
		mToolBarBgDrawable.setAlpha((int) mToolBarAlpha);
		
		// setBackground exists only from API 16; older versions use the deprecated
		// setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			
			mToolbar.setBackground(mToolBarBgDrawable);
			
		} else {
			
			mToolbar.setBackgroundDrawable(mToolBarBgDrawable);
		}
		
		// The scroll listener calls anchorView only when the flag changes, so a restored true flag
		// must move the strip here or it would stay in the header.
		if (mIsViewAnchored){
			
			anchorView();
		}
		
		setupListener();
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		
		// Removes any items already placed in the menu so only this fragment's items remain.
		menu.clear();
		
		inflater.inflate(R.menu.menu_company_details, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Handled items report true; everything else defers to the superclass result.
		boolean isExecuted = true;
		
		switch (item.getItemId()){
		
			case R.id.share:
				{
					shareCompany();
				}
				break;
				
			case R.id.location:
				{
					Intent showLocationIntent = new Intent(getActivity(), LocationActivity.class);
					
					// Put the company ID before launching the activity
					showLocationIntent.putExtra("id", mCompanyID);
					
					startActivity(showLocationIntent);
				}
				break;
			
			default:
				isExecuted = super.onOptionsItemSelected(item);
		}		
		
		return isExecuted;
	}
	
	/**
	 * Does nothing while detached. A list that already has an adapter is wrapped because of the
	 * header, so the inner CompanyDetailsAdapter is reused rather than replaced. The host must be
	 * a CompanyDetailsActivity.
	 */
	private void setupAdapter(){
		
		if (getActivity() != null){
		
			if (mCompanyDetailsListView.getAdapter() == null){
			
				mAdapter = new CompanyDetailsAdapter((CompanyDetailsActivity) getActivity());
				
				mCompanyDetailsListView.setAdapter(mAdapter);
				
			} else {
				
				mAdapter = (CompanyDetailsAdapter)((HeaderViewListAdapter) mCompanyDetailsListView.getAdapter()).getWrappedAdapter();
			}
			
			mAdapter.setCurrentPage(mCurrentPage);
			
			// The adapter receives the tab strip's page changes and so tracks the current page
			// itself.
			mSlidingTab.setPageChangeListener(mAdapter);
			
			// Set also the data before retrieved from backend again
			mAdapter.newDetailsData(mDataString);
			
			mAdapter.newPhotoData(mPhotoDataString);
			
			
		}
	}
	
	private void setupListener(){
		
		mBookmarkTag.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// access the current state of the view
				boolean activated = mBookmarkTag.isActivated();
				
				// Toggle
				mBookmarkTag.setActivated(!activated);
				
				// activated holds the state before the toggle, so true means the user just stopped
				// following.
				if (activated){
					Utility.createBottomToast(getActivity(), "You stopped following this outlet.");
				} else {
					Utility.createBottomToast(getActivity(), "You are now following this outlet.");
				}
				
				// let the backendmanager toggle the bookmarking
				BackendManager.postCompanyBookmark(getActivity(), mCompanyID);
				
				
				// Keep the company list in sync
				CompanyListFragment.fragmentCurrentInstance.refreshSelectedCompany(mCompanyID);
			}
		});
	
		mCompanyDetailsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
				
			}
			
			/**
			 * Translates the cover photo for a parallax effect and anchors the tabs when needed
			 */
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
				// With no children, getChildAt(0) below would return null.
				if (visibleItemCount == 0){
					
					return;
				}
				
				// The parallax and fade run only while the header is the first visible item; once
				// it scrolls away both keep their last values.
				if (firstVisibleItem == 0) {
					
					// The header's top goes to zero or below as the list scrolls up; a top of -200
					// moves the cover up by 100, half the scroll speed.
					float translationY = mCompanyDetailsListView.getChildAt(0).getTop();
	
					int actionBarHeight = ((ActionBarActivity) getActivity()).getSupportActionBar().getHeight();
		
					// The fade distance is the cover's height minus the action bar's height.
					int headerHeight = mCoverPhoto.getHeight() - actionBarHeight;
					
					mCoverPhoto.setTranslationY(-translationY / 2f);
		
					// With a 500 cover and a 100 bar, the fade distance is 400. Scrolling 200
					// gives ratio 0.5 and alpha max(150, 127.5) = 150, and scrolling 400 gives
					// ratio 1 and alpha 255.
					float ratio = getRatio(-translationY, headerHeight);
					
					mToolBarAlpha = getAlphaValue(ratio);
					mToolBarBgDrawable.setAlpha((int) mToolBarAlpha);
				}
				
				// Sticky header control
				
				// Set the default sticky to false
				boolean shouldStick = false;
				
				// A first child other than the header means the header has scrolled fully away, so
				// the tabs must stick.
				if (view.getChildAt(0) != mHeaderView){
					
					shouldStick = true;
				} else {
					
					int headerViewTop = mHeaderView.getTop();
					
					int headerHeight = mHeaderView.getMeasuredHeight();
					
					int tabHeight = mToolbar.getMeasuredHeight() + mSlidingTab.getMeasuredHeight();
					
					// The tabs stick once the header has scrolled up by its height minus the
					// toolbar and tab heights. With a 600 header, a 100 toolbar and 50 tabs,
					// scrollHeight is 450, and a top of -450 makes the sum 0, which sticks.
					int scrollHeight = headerHeight - tabHeight;
					
					
					shouldStick = (scrollHeight + headerViewTop) <= 0 ? true : false;
				}
				
				// The view is moved only on a change of state, since a second anchorView would add
				// the strip to a parent it already belongs to, which ViewGroup rejects.
				if (shouldStick && !mIsViewAnchored){
					
					mIsViewAnchored = shouldStick;
					
					anchorView();
					
				} else if (!shouldStick && mIsViewAnchored){
					
					mIsViewAnchored = shouldStick;
					
					unanchorView();
				}
		
			}
		});
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		// Requires mAdapter, which setupAdapter sets only while attached.
		mCurrentPage = mAdapter.getCurrentPage();
		outState.putInt(CURRENT_PAGE, mCurrentPage);
		
		outState.putBoolean(VIEW_ANCHORED, mIsViewAnchored);
		
		outState.putFloat(ALPHA_VALUE, mToolBarAlpha);
		
		// Save also the data
		outState.putString("data", mDataString);
		outState.putString(GALLERY_DATA, mPhotoDataString);
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Register on catching the event bus sent by system
		if (!EventBus.getDefault().isRegistered(this)){
			
			EventBus.getDefault().register(this);
		}
		
		update();
	}
	
	@Override
	public void onStop() {
		
		// Unregister events from catching the event bus sent by system
		EventBus.getDefault().unregister(this);
		
		super.onStop();
	}
	
	@Override
	public void update() {
		
		android.util.Log.e("working","yes working");
		
		// Both requests carry TAG so that onEvent can pick their replies out of the shared bus.
		BackendManager.getCompanyWithID(getActivity(), TAG, mCompanyID);

		// The dialog is dismissed on the first backend event of any kind, so one reply closes it
		// even though two requests are sent. One still showing from an earlier update is closed
		// first, as its reference is replaced.
		Utility.dismissProgressBar(pd);
		pd = Utility.showProgressBar(getActivity(), "");
		BackendManager.getCompanyGallery(getActivity(), TAG, mCompanyID);
	}
	ProgressDialog pd;
	@Override
	public void onEventBackgroundThread(UpdateDataEvent event){
		// update() shows a progress dialog, which only the main thread may do
		reloadOnMainThread();
	}
	
	@Override
	public void onEvent(DataFromBackendEvent event){
		
		Utility.dismissProgressBar(pd);
		
		// Other screens post on the same bus; only events tagged for this fragment are used, and
		// event.type tells the company reply from the gallery reply.
		if (TAG.equalsIgnoreCase(event.contextName)){
			
			if (event.type == JSONObject.class){
				
				mDataString = event.dataString;
				
				// The header is refreshed before the adapter receives the same string.
				setupDetails();
				
				mAdapter.newDetailsData(mDataString);
			
			} else if (event.type == JSONArray.class){
				
				mPhotoDataString = event.dataString;
				
				mAdapter.newPhotoData(mPhotoDataString);
				
			} 
		}
	}
	
	/**
	 * Clamps the scrolled distance to between 0 and headerHeight, then divides. With headerHeight
	 * 400, a distance of -30 gives 0 and a distance of 600 gives 1.
	 */
	private float getRatio(float translatedY, int headerHeight){
		
		float ratio = Math.min(Math.max(translatedY, 0), headerHeight) / headerHeight;
		
		return ratio;
	}
	
	/**
	 * The toolbar keeps at least 150 of 255 opacity, and it rises only once ratio passes about
	 * 0.59, since 150/255 ≈ 0.59.
	 */
	private float getAlphaValue(float ratio){
		
		float alpha = Math.max(150, ratio * 255f);
		
		return alpha;
	}
	
	/**
	 * Moves the tab strip out of the scrolling header into the second position of the fixed
	 * container and shows the shadow under it.
	 */
	private void anchorView(){
		
		mTabContainerView.removeView(mSlidingTab);
		
		mContainerView.addView(mSlidingTab, 1);
		
		mDroppedShadow.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the strip to the start of the header's tab container and hides the shadow.
	 */
	private void unanchorView(){
		
		mContainerView.removeView(mSlidingTab);
		
		mTabContainerView.addView(mSlidingTab, 0);
		
		mDroppedShadow.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Any missing key throws JSONException, which is only printed, so the views handled after the
	 * failing key keep their old contents.
	 */
	private void setupDetails(){
		
		if (mDataString != null){
			
			try {
				
				JSONObject dataJSON = new JSONObject(mDataString);
				
				TextView companyAddress = (TextView) mHeaderView.findViewById(R.id.company_address_textview);
				
				TextView companyName = (TextView) mHeaderView.findViewById(R.id.company_name);
				
				RatingBar ratingBar = (RatingBar) mHeaderView.findViewById(R.id.rating_bar);
				
				TextView followerCount = (TextView) mHeaderView.findViewById(R.id.count_follower);
				
				// Check for cover image first the existance of it
				if (!dataJSON.isNull("cover_id")){
					
					String url = dataJSON.getJSONObject("cover").getString("url");

					// The tag starts as "", so the first real URL always loads.
					String oldUrl = (String) mCoverPhoto.getTag();
					
					// Only set it if a change on image has occurred
					if (!url.equalsIgnoreCase(oldUrl)){
						
						mCoverPhoto.setTag(url);
						
						// Load with the shared image options
						ImageOptions options = Utility.getImageSetting(600);
						
						mAq.id(mCoverPhoto).image(url, options);
					}
					
				} else {
					
					// Set a placeholder image and clear the url tag
					mCoverPhoto.setTag("");
					mCoverPhoto.setImageResource(R.drawable.company_placeholder);
				}
				
				JSONObject address = dataJSON.getJSONObject("address");
				companyAddress.setText(address.getString("street_name"));
				
				String title = dataJSON.getString("name");
				companyName.setText(title);
				((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(title);
				
				
				// Ratings are summed as integers and divided with integer division: 4, 5 and 3
				// give 12/3 = 4, while 4 and 5 give 9/2 = 4. With no reviews the rating stays 0.
				int rating = 0;
				
				JSONArray reviews = dataJSON.getJSONArray("reviews");
				
				int numOfReviews = reviews.length();
				
				for (int i = 0; i < numOfReviews; i++){
					 
					rating += Integer.valueOf(reviews.getJSONObject(i).getString("rating"));
				}
				
				if (numOfReviews != 0){
					
					rating /= numOfReviews;
				}	
				
				ratingBar.setRating(rating);
				
				// The toggle is only ever switched on here, when the current user's id appears
				// among the bookmarks; it is not switched off.
				JSONArray bookmarks = dataJSON.getJSONArray("bookmarks");
				
				for (int i = 0; i < bookmarks.length(); i++){
					
					JSONObject bookmark = bookmarks.getJSONObject(i);
					
					if (bookmark.getInt("id") == DrinkApplication.getUserID()){
						
						mBookmarkTag.setActivated(true);
						
						break;
					}
				}
				
				if (!dataJSON.isNull("bookmark_count")){
					
					String bookmarkCount = dataJSON.getString("bookmark_count");
					int totalFollower = Integer.valueOf(bookmarkCount);
					
					int followerTextViewSize = (int) followerCount.getTextSize() + 1;
					
					// Counts of 0 and 1 use the singular label and all others the plural, with the
					// number formatted by Utility and shown in bold.
					if (totalFollower == 0 || totalFollower == 1){
						followerCount.setText(Html.fromHtml("<b>" +
								Utility.getNumberinFormat(totalFollower)
								+ "</b>" + " Follower"));
						}
					else {
						followerCount.setText(Html.fromHtml("<b>" +
								Utility.getNumberinFormat(totalFollower)
								+ "</b>" + " Followers"));
					}
				} else {
					// A null or absent count is shown as a bold 0 with the singular label, at the
					// field's text size plus one.
					Log.e("textviewfoll","third");
						// If null initialize with 0
						int followerTextViewSize = (int) followerCount.getTextSize() + 1;
						
						followerCount.setText(Html.fromHtml("<b><font size=\""
								+ followerTextViewSize + "\">"
								+ 0 + "</font></b>" + " Follower"));
					} 
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Company details share
	 */
	private void shareCompany(){
		// Shares plain text through ACTION_SEND, so the user chooses the receiving app.
		try {
			 JSONObject dataJson = new JSONObject(mDataString);
			 // Share the company's facebook page when it has one
			 JSONObject details = dataJson.getJSONObject("details");
			 String facebook_id = null;
			 // isNull is true both for an absent key and for a JSON null, and either one leads to
			 // the fallback link.
			 if(!details.isNull("facebook_page_id")){
				 facebook_id = details.getString("facebook_page_id");
			 }
			 
			 String url = "";
			if(!(Utility.isTextEmpty(facebook_id))){
				url += "http://www.facebook.com/" + facebook_id;
			}
			else{
				url += "http://outlet-share.example";
			}
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("text/plain");
			share.putExtra(android.content.Intent.EXTRA_TEXT, url);
			startActivity(share);

			
		 } catch (JSONException e) {
				
				e.printStackTrace();
			}

	}

}
