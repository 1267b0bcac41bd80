/*
 * Fills one list with the rows of five tabbed pages about a company: promotions, details, a photo
 * gallery, videos and reviews. The tab strip calls setCurrentPage, which stores the page index and
 * refreshes the list. getCount, getItem and getView then each switch on that index, so one list
 * shows different layouts and data for each tab. Company data arrives as a JSON string through
 * newDetailsData and photos through newPhotoData, and both are kept as parsed JSON for the page
 * methods to read. getCount also sets the flags and the video array that getView and getItem read
 * on the promotion and video pages, so those pages rely on getCount having run first. Taps open
 * other screens, share dialogs, the mail chooser or the dialer through a weak reference to the
 * host activity.
 */
package com.peldaren.drink29.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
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
import com.peldaren.drink29.activity.LocationActivity;
import com.peldaren.drink29.activity.PhotoDetailsPagerActivity;
import com.peldaren.drink29.activity.ReviewActivity;
import com.peldaren.drink29.custom.CustomTabSlidingIndicator;
import com.peldaren.drink29.custom.YoutubeVideoActivity;

import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the list adapter and the tab strip's listener, so one page index drives both the
 * chosen tab and the rows shown.
 */
public class CompanyDetailsAdapter extends BaseAdapter implements CustomTabSlidingIndicator.TabListener {
	
	public final static String TAG = CompanyDetailsAdapter.class.getSimpleName();
	
	/**
	 * Each page index has three roles: a tab position in getPageTitle, a value of mCurrentPage and
	 * the row view type from getItemViewType. The indices must stay within 0 to 4 to match
	 * getViewTypeCount and getTotalPageCount.
	 */
	public final static int PROMOS_PAGE = 0, DETAILS_PAGE = 1, GALLERY_PAGE = 2, VIDEO_PAGE = 3, REVIEWS_PAGE = 4; 
	/**
	 * Tab titles returned by getPageTitle. Their listing order differs from the indices:
	 * VIDEO_PAGE is 3 and REVIEWS_PAGE is 4.
	 */
	public final static String PROMOS = "Highlights", DETAILS = "Details", GALLERY = "Gallery", REVIEWS = "Reviews", VIDEOS = "Videos";
	
	int mCurrentPage = PROMOS_PAGE;
	/**
	 * Set by getCount on the promotions page. It is true only when the company data has a
	 * non-empty promotions array, and getView uses it to choose between promotion rows and the
	 * single no-promotions row.
	 */
	boolean mHasPromotions = false;
	/**
	 * Plays the same role on the video page: getCount sets it and getView reads it to choose
	 * thumbnail rows or the single no-videos row.
	 */
	boolean mHasVideos = false;
	
	/**
	 * Filled from the company data's videos array inside getCount, not when the data arrives.
	 * getItem and the video tap listener read it from here.
	 */
	JSONArray mVideoJsonArray;
	/**
	 * Parsed company object from newDetailsData. The promotions, details, video and review pages
	 * all read from it, and it stays null until the first valid data arrives.
	 */
	JSONObject mDataJson;
	/**
	 * Parsed photo list from newPhotoData. Only the gallery page reads it, and a tap hands the
	 * whole array to the photo pager.
	 */
	JSONArray mPhotoJsonArray;
	
	/**
	 * One AQuery bound to the activity loads every remote image in the rows.
	 */
	AQuery mAq;
	
	/**
	 * Held weakly so the adapter does not keep a finished activity alive. Every tap handler that
	 * needs it checks for null and then does nothing.
	 */
	WeakReference<CompanyDetailsActivity> mActivity;
	
	public CompanyDetailsAdapter(CompanyDetailsActivity activity){
		super();
		mCurrentPage = PROMOS_PAGE;
		mAq = new AQuery(activity);
		mActivity = new WeakReference<CompanyDetailsActivity>(activity);
	}
	
	@Override
	public int getViewTypeCount() {
		// There is one view type per page, so the list offers a view for reuse only to rows of the
		// same page.
		return 5;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Every row of a page shares the page index as its type. Because the index is 0 to 4, it
		// fits the count above, and a view offered for reuse was built for the current page, which
		// lets getView cast its tag.
		return mCurrentPage;
	};
	
	@Override
	public int getCount() {
		try{
			JSONArray promos;
			// A JSONException from a missing key lands in the catch below, and the page then has 0
			// rows.
			switch(mCurrentPage){
			case PROMOS_PAGE:
				if(mDataJson == null){
					mHasPromotions = false;
					// One row is still returned when there is no data, so the list can show the
					// no-promotions layout instead of staying empty.
					return 1;
				}
				promos = mDataJson.getJSONArray("promotions");
				if(promos.length() == 0){
					mHasPromotions = false;
					return 1;
				}else{
					mHasPromotions = true;
					return promos.length();
				}
			case DETAILS_PAGE:
				// The details page is a single row that binds the whole company object.
				return mDataJson != null ? 1 : 0;
				
			case GALLERY_PAGE:
				// Photos fill rows of three, rounding up. For example, 7 photos give ceil(7/3.0) =
				// 3 rows, and the last row holds one photo.
				return mPhotoJsonArray != null ? (int)Math.ceil(mPhotoJsonArray.length()/3.0) : 0;
				
			case VIDEO_PAGE:
				if(mDataJson == null){
					mHasVideos = false;
					return 1;
				}
				// Cached here so getItem and the tap handlers can index into it. getItem on the
				// video page sees null until this line has run at least once.
				mVideoJsonArray = mDataJson.getJSONArray("videos");
				Log.e("videos array :", ":"+mVideoJsonArray);
				if(mVideoJsonArray == null || mVideoJsonArray.length() == 0){
					mHasVideos = false;
					// As with promotions, an empty list still gives one row, which holds the
					// no-videos layout.
					return 1;
				}else{
					mHasVideos = true;
					return (int) Math.ceil(mVideoJsonArray.length()/3.0);
				}
			
			case REVIEWS_PAGE:
				JSONArray reviews;
				// For example, 4 reviews give 5 rows. Row 0 holds the write-review button, and
				// rows 1 to 4 map to reviews 0 to 3 in getItem.
				if(mDataJson != null){
					reviews = mDataJson.getJSONArray("reviews");
					//plus 1 because of the extra header in listview
					return reviews.length()+1;
				}else{
					return 0;
				}
				
				
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return 0;
	}

	@Override
	public Object getItem(int position) {
		JSONArray photos;
		try{
			switch(mCurrentPage){
			case PROMOS_PAGE:
				if(mDataJson != null){
					photos = mDataJson.getJSONArray("promotions");
					// Promotion rows map one to one to the entries of the promotions array.
					return photos.getJSONObject(position);
				}
				break;
			case DETAILS_PAGE:
				if(mDataJson != null)
					return mDataJson;
				break;
				
			case GALLERY_PAGE:
				if(mPhotoJsonArray != null){
					// Builds a new array holding this row's photos, at most three, starting at
					// index position*3. With 7 photos, row 2 starts at index 6 and stops at the
					// end, so it holds one photo.
					photos  = new JSONArray();
					
					
					for(int i = position*3, count = 0; i < mPhotoJsonArray.length() && count < 3; i++, count++)
						photos.put(mPhotoJsonArray.getJSONObject(i));
					
					return photos;
				}
				break;
				
			case VIDEO_PAGE:
				if(mVideoJsonArray != null){
					photos = new JSONArray();
					// The cached video list is sliced into rows of three in the same way.
					for(int i = position*3, count = 0; i < mVideoJsonArray.length() && count < 3; i++, count++)
						photos.put(mVideoJsonArray.getJSONObject(i));
					
					return photos;
				}
				break;
			
			case REVIEWS_PAGE:
				JSONArray reviews;
				// Row 0 is the button row and has no review, so it falls through to null. Row n
				// returns review n-1.
				if(mDataJson != null && position != 0){
					reviews = mDataJson.getJSONArray("reviews");
					return reviews.getJSONObject(position-1);
				}
				break;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		JSONObject item;
		try{
			switch(mCurrentPage){
			// Gallery and video rows are slices of several items with no single id, so they report
			// 0.
			case GALLERY_PAGE: case VIDEO_PAGE:
				break;
			case REVIEWS_PAGE:
				 // Row 0 of the reviews page skips getItem and reports 0.
				 if(position != 0){
					 item = (JSONObject) getItem(position);
					 if(item != null)
						return item.getInt("id");
				 }
				 break;
			// Promotion and details rows give the id of the promotion or the company. The
			// promotion id is what the bookmark tap posts.
			default:
				item = (JSONObject) getItem(position);
				if(item != null)
					return item.getInt("id");
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return 0;
	}

	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		CompanyPromosViewHolder promoViewHolder;
		CompanyDetailsViewHolder detailsViewHolder;		
		CompanyGalleryViewHolder galleryViewHolder;
		CompanyVideoViewHolder videoViewHolder;
		CompanyReviewsViewHolder reviewViewHolder;
		
		
		// The parent's context inflates every layout and is captured by the bookmark and
		// write-review listeners.
		final Context ctx = parent.getContext();
		
		// Promotion rows are always re-inflated, never recycled, because the same page can show
		// either a promotion row or the no-promotions layout, and a recycled view of the other
		// kind would hold the wrong tag. The video page has the same two kinds, so a recycled view
		// is used there only when it is the kind wanted now.
		if(convertView == null || mCurrentPage == PROMOS_PAGE
				|| (mCurrentPage == VIDEO_PAGE && (convertView.getTag() instanceof CompanyVideoViewHolder) != mHasVideos)){
			// Only the views built here get a holder as tag, and the no-videos layout gets none.
			// The instanceof test above relies on that to tell the two video kinds apart.
			switch(mCurrentPage){
			case PROMOS_PAGE:
				ViewHolder promoHolder;
				if(mHasPromotions){
					convertView = LayoutInflater.from(ctx).inflate(R.layout.promotion_list_item, parent, false);
					promoHolder = new CompanyPromosViewHolder(convertView);
				}else{
					convertView = LayoutInflater.from(ctx).inflate(R.layout.no_result_layout, parent, false);
					promoHolder = new NoPromosViewHolder(convertView);
				}
				convertView.setTag(promoHolder);
				break;
			case DETAILS_PAGE:
				convertView = LayoutInflater.from(ctx).inflate(R.layout.company_details_view, parent, false);
				detailsViewHolder = new CompanyDetailsViewHolder(convertView);
				convertView.setTag(detailsViewHolder);
				break;
			case GALLERY_PAGE:
				convertView = LayoutInflater.from(ctx).inflate(R.layout.company_gallery_photo_item, parent, false);
				galleryViewHolder = new CompanyGalleryViewHolder(convertView);
				convertView.setTag(galleryViewHolder);
				
				break;
			case VIDEO_PAGE:
				if(mHasVideos){
					convertView = LayoutInflater.from(ctx).inflate(R.layout.company_videos_item, parent, false);
					videoViewHolder = new CompanyVideoViewHolder(convertView);
					convertView.setTag(videoViewHolder);
				}else{
					convertView = LayoutInflater.from(ctx).inflate(R.layout.no_videos_layout, parent, false);
				}
				break;
				
			case REVIEWS_PAGE:
				convertView = LayoutInflater.from(ctx).inflate(R.layout.company_review_item, parent, false);
				reviewViewHolder = new CompanyReviewsViewHolder(convertView);
				convertView.setTag(reviewViewHolder);
				break;
			}
		}
		
		try{
			switch(mCurrentPage){
				case PROMOS_PAGE:
					if(mHasPromotions){
						promoViewHolder = (CompanyPromosViewHolder) convertView.getTag();
						JSONObject promo = (JSONObject) getItem(position);
						// The company name, building and logo shown on each promotion row come
						// from the company object, not from the promotion.
						JSONObject company = mDataJson;
						String promotionText = promo.getString("name");
						
						promoViewHolder.promotionText.setText(promotionText);
						
						JSONObject address = company.getJSONObject("address");
						String companyName = company.getString("name");
						String buildingName = address.getString("building_name");
						promoViewHolder.companyNameAddress.setText(companyName + " - " + buildingName);
						
						
						// A tap on the cover opens the photo pager with a one-item list at
						// position 0. The list holds this url under "source", the same key the
						// gallery's photo entries use.
						if(!promo.isNull("image_id")){
							final String url = promo.getJSONObject("image").getString("url");
							promoViewHolder.coverPhotoUrl = url;
							ImageOptions options = Utility.getImageSetting(200);
							mAq.id(promoViewHolder.coverPhoto).image(url, options);
							
							promoViewHolder.coverPhoto.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									JSONObject object = new JSONObject();
									JSONArray array = new JSONArray();
									try {
										object.put("source", url);
										array.put(object);
										CompanyDetailsActivity activity = mActivity.get();
										if(activity != null){
											Intent photoDetailsPagerIntent = new Intent(activity, PhotoDetailsPagerActivity.class);
											photoDetailsPagerIntent.putExtra("data", array.toString()).putExtra("position", 0);
											activity.startActivity(photoDetailsPagerIntent);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								
							});
						}else{
							promoViewHolder.coverPhoto.setOnClickListener(null);
							promoViewHolder.coverPhotoUrl = null;
						}
						
						// The small company image is loaded when the company has one; otherwise
						// the placeholder is shown.
						if(!company.isNull("image_id")){
							String url = company.getJSONObject("image").getString("url_small");
							ImageOptions options = Utility.getImageSetting(80);
							mAq.id(promoViewHolder.companyPhoto).image(url, options);
						}else{
							promoViewHolder.companyPhoto.setImageResource(R.drawable.company_image_placeholder);
						}
						
						JSONArray bookmarks = promo.getJSONArray("bookmarks");
						// The tag is reset first, then activated only if one of this promotion's
						// bookmarks has the signed-in user's id.
						promoViewHolder.saveTag.setActivated(false);
						for(int i = 0; i < bookmarks.length(); i++){
							JSONObject bookmark = bookmarks.getJSONObject(i);
							int id = bookmark.getInt("id");
							if(id == DrinkApplication.getUserID()){
								promoViewHolder.saveTag.setActivated(true);
								break;
							}
						}
						
						promoViewHolder.saveTag.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The tag flips on screen at once, while the backend post carries
								// only the context and this row's promotion id.
								boolean isActivated = v.isActivated();
								v.setActivated(!isActivated);
								int id = (int)getItemId(position);
								BackendManager.postPromotionBookmark(ctx, id);
							}
						});
						
						// Copied into a final local so the share listener can use it. It is null
						// when the promotion has no image.
						final String coverPhotoUrl = promoViewHolder.coverPhotoUrl;
						
						promoViewHolder.share.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								try {
									// The shared link is the company's Facebook page when the
									// details hold a non-empty facebook_page_id, and a fixed site
									// link otherwise.
									JSONObject details = mDataJson.getJSONObject("details");
									String id = details.isNull("facebook_page_id") ? null : details.getString("facebook_page_id");
									String link = null;
									if(!Utility.isTextEmpty(id)){
										link = "http://www.facebook.com/" +id;
									}else{
										link = "http://company.example";
									}
									shareOnFacebook(coverPhotoUrl, link);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						});
					}
					break;
				case DETAILS_PAGE:{
					detailsViewHolder = (CompanyDetailsViewHolder) convertView.getTag();
					JSONObject companyInfo = (JSONObject) getItem(position);
					// id and name are final so the directions and wrong-information listeners
					// below can capture them.
					final int id = companyInfo.getInt("id");
					final String name = companyInfo.getString("name");
					// Each section heading is underlined by adding the underline bit to its
					// existing paint flags, which keeps the other flags.
					detailsViewHolder.aboutHeaderTextView.setPaintFlags(detailsViewHolder.aboutHeaderTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
					detailsViewHolder.aboutHeaderTextView.setText("ABOUT");
					
					JSONObject details = companyInfo.getJSONObject("details");
					detailsViewHolder.aboutTextView.setText(details.getString("description"));
					
					detailsViewHolder.openHrHeaderTextView.setPaintFlags(detailsViewHolder.openHrHeaderTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
					detailsViewHolder.openHrHeaderTextView.setText("OPENING HOUR");
					
					
					JSONObject opening = details.getJSONObject("opening");
					
					// Each of the nine rows, weekdays plus the eve and ph keys, stays hidden
					// unless that key has both hours, as setupOpeningHoursTextView checks.
					setupOpeningHoursTextView(detailsViewHolder.monTextView, detailsViewHolder.monHrTextView, opening, "mon");
					setupOpeningHoursTextView(detailsViewHolder.tueTextView, detailsViewHolder.tueHrTextView, opening, "tue");
					setupOpeningHoursTextView(detailsViewHolder.wedTextView, detailsViewHolder.wedHrTextView, opening, "wed");
					setupOpeningHoursTextView(detailsViewHolder.thurTextView, detailsViewHolder.thurHrTextView, opening, "thu");
					setupOpeningHoursTextView(detailsViewHolder.friTextView, detailsViewHolder.friHrTextView, opening, "fri");
					setupOpeningHoursTextView(detailsViewHolder.satTextView, detailsViewHolder.satHrTextView, opening, "sat");
					setupOpeningHoursTextView(detailsViewHolder.sunTextView, detailsViewHolder.sunHrTextView, opening, "sun");
					setupOpeningHoursTextView(detailsViewHolder.eveTextView, detailsViewHolder.eveHrTextView, opening, "eve");
					setupOpeningHoursTextView(detailsViewHolder.phTextView, detailsViewHolder.phHrTextView, opening, "ph");
					
					detailsViewHolder.contactInfoHeaderTextview.setPaintFlags(detailsViewHolder.contactInfoHeaderTextview.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
					detailsViewHolder.contactInfoHeaderTextview.setText("CONTACT INFO");
					
					// "N/A" is shown for a missing or empty email, and then a tap on the row does
					// nothing, so that text never becomes the recipient.
					String tmp = "N/A";
					if(!details.isNull("email") && !Utility.isTextEmpty(details.getString("email"))){
						tmp = details.getString("email");
					}
					final String emailAddress = tmp;
					detailsViewHolder.emailView.setOnClickListener("N/A".equals(emailAddress) ? null : new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sendEmail(emailAddress, "", "");
						}
					});
					
					detailsViewHolder.emailTextView.setText(tmp);
					
					tmp = "N/A";
					// A missing or empty phone shows N/A and clears the row's tap listener, so a
					// reused details view stops dialing an earlier number.
					if(!details.isNull("phone") && !Utility.isTextEmpty(details.getString("phone"))){
						tmp = details.getString("phone");
						final String number = tmp;
						detailsViewHolder.contactNumView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								callNumber(number);
							}
						});
					}else{
						detailsViewHolder.contactNumView.setOnClickListener(null);
					}
					
					detailsViewHolder.contactNumTextView.setText(tmp);
					
					JSONObject addressJson = companyInfo.getJSONObject("address");
					tmp = "N/A";
					// The directions tap opens the location screen with the company id, not the
					// street text. The listener is attached only when a street name is present.
					if(!addressJson.isNull("street_name") && !Utility.isTextEmpty(addressJson.getString("street_name"))){
						tmp = addressJson.getString("street_name");
						detailsViewHolder.getDirTextView.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								showLocationOnMap(id);
							}
						});
					}else{
						detailsViewHolder.getDirTextView.setOnClickListener(null);
					}
					
					
					detailsViewHolder.addressTextView.setText(tmp);
					
					detailsViewHolder.wrongInfoTextView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							// The report mail fills in the company name and id so the report can
							// be matched to this company.
							sendEmail("info@company.example", "[DrinkCard] Report Wrong Information", "Name: " + name + "\n" +
									"ID: " + id + "\n\n" +
									" Enter Wrong Information Here: ");
						}
					});
					
					detailsViewHolder.suggestionTextView.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							sendEmail("info@company.example", "[DrinkCard] Suggest A Place", "");
						}
					});
					break;
				}
				case GALLERY_PAGE:{
					galleryViewHolder = (CompanyGalleryViewHolder) convertView.getTag();
					JSONArray photos = (JSONArray) getItem(position);
					ImageOptions options = Utility.getImageSetting(300);
					// The placeholder is shown while a photo loads and again if loading fails.
					options.preset = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.company_image_placeholder);
					options.fallback = R.drawable.company_image_placeholder;
					String url = null;
					
					// One listener serves all three columns. It reads the photo's index in the
					// full list from the tapped view's tag and opens the pager on the whole photo
					// array at that index.
					OnClickListener clickListener = new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int photoPosition = (Integer) v.getTag();
							CompanyDetailsActivity activity = mActivity.get();
							if(activity != null){
								Intent photoDetailsPagerIntent = new Intent(activity, PhotoDetailsPagerActivity.class);
								photoDetailsPagerIntent.putExtra("data", mPhotoJsonArray.toString()).putExtra("position", photoPosition);
								activity.startActivity(photoDetailsPagerIntent);
							}
						}
					};
					
					// Column i is left, centre or right. Every column is emptied first, so one that
					// a short last row or an entry without a "source" leaves unused shows no photo or
					// listener from a row this view showed before.
					emptyColumns(galleryViewHolder.leftImage, galleryViewHolder.centerImage, galleryViewHolder.rightImage);
					for(int i = 0; i < photos.length(); i++){
						if(!photos.getJSONObject(i).isNull("source")){
							url = photos.getJSONObject(i).getString("source");
							// This is the index in the full photo list. For example, row 2, column
							// 1 gives 2*3 + 1 = 7.
							int photoPosition = position*3 + i;
							
							if(i == 0){
								mAq.id(galleryViewHolder.leftImage).image(url, options);
								galleryViewHolder.leftImage.setTag(photoPosition);
								galleryViewHolder.leftImage.setOnClickListener(clickListener);
								
							}else if(i == 1){
								mAq.id(galleryViewHolder.centerImage).image(url, options);
								galleryViewHolder.centerImage.setTag(photoPosition);
								galleryViewHolder.centerImage.setOnClickListener(clickListener);
								
							}else{
								mAq.id(galleryViewHolder.rightImage).image(url, options);
								galleryViewHolder.rightImage.setTag(photoPosition);
								galleryViewHolder.rightImage.setOnClickListener(clickListener);
								
							}
						}
					}
					break;
				}
					
				case VIDEO_PAGE:
					if(mHasVideos){
						videoViewHolder = (CompanyVideoViewHolder) convertView.getTag();
						// getItem slices the array cached by getCount into this row's videos, at
						// most three.
						final JSONArray videos = (JSONArray) getItem(position);
						String url = null;
						ImageOptions options = Utility.getImageSetting(300);
						options.preset = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.company_image_placeholder);
						options.fallback = R.drawable.company_image_placeholder;
						OnClickListener clickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								FragmentActivity activity = mActivity.get();
								// the tag holds the index into the full video list
								final int videoPosition = (Integer) v.getTag();
								String videoUrl = null;
								try {
									// The url is looked up at tap time from the full list. Any
									// failure leaves it null, and the id extra then stays null.
									videoUrl = mVideoJsonArray.getJSONObject(videoPosition).getString("url");
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(activity != null){
									String youtube_id = null;
									// A link without a query, such as a short-form one, ends
									// with the id as its last path segment.
									if(videoUrl != null && videoUrl.length() > 0)
										youtube_id = videoUrl.contains("=") ? videoUrl.split("=")[1] : Uri.parse(videoUrl).getLastPathSegment();
									Intent youtubeVideoIntent = new Intent(activity, YoutubeVideoActivity.class);
									youtubeVideoIntent.putExtra("youtube_id", youtube_id);
									activity.startActivity(youtubeVideoIntent);
								}
							}
						};
						
						
						// Emptied first as on the gallery page, so a short last row keeps no video of a
						// row this view showed before.
						emptyColumns(videoViewHolder.leftImage, videoViewHolder.centerImage, videoViewHolder.rightImage);
						for(int i = 0; i < videos.length(); i++){
							if(!videos.getJSONObject(i).isNull("thumbnail")){
								url = videos.getJSONObject(i).getString("thumbnail");
								// The same row*3 + column index as in the gallery, here pointing
								// into mVideoJsonArray.
								int videoPosition = position*3 + i;

								if(i == 0){
									mAq.id(videoViewHolder.leftImage).image(url, options);
									videoViewHolder.leftImage.setTag(videoPosition);
									videoViewHolder.leftImage.setOnClickListener(clickListener);
									
								}else if(i == 1){
									mAq.id(videoViewHolder.centerImage).image(url, options);
									videoViewHolder.centerImage.setTag(videoPosition);
									videoViewHolder.centerImage.setOnClickListener(clickListener);
									
								}else{
									mAq.id(videoViewHolder.rightImage).image(url, options);
									videoViewHolder.rightImage.setTag(videoPosition);
									videoViewHolder.rightImage.setOnClickListener(clickListener);
									
								}
							}
						}
					}
					break;
					
				case REVIEWS_PAGE:
					reviewViewHolder = (CompanyReviewsViewHolder) convertView.getTag();
					
					// Visibility is reset first because one layout serves the button row, the
					// first review with its heading, and plain review rows. A recycled view may
					// come from any of these.
					reviewViewHolder.reviewContainerView.setVisibility(View.VISIBLE);
					reviewViewHolder.reviewBtn.setVisibility(View.GONE);
					reviewViewHolder.reviewHeaderTextView.setVisibility(View.GONE);
					
					// Row 0 shows only the write-review button. Its break skips the review binding
					// below, where getItem would give null.
					if(position == 0){
						reviewViewHolder.reviewBtn.setVisibility(View.VISIBLE);
						reviewViewHolder.reviewContainerView.setVisibility(View.GONE);
						reviewViewHolder.reviewBtn.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The company id is read from mDataJson at tap time and passed to
								// ReviewActivity as company_id.
								int id = getCompanyID();
								Intent writeReviewIntent = new Intent(ctx, ReviewActivity.class);
								writeReviewIntent.putExtra("company_id", id);
								ctx.startActivity(writeReviewIntent);
							}
						});
						
						// The button takes the edit background when one of the reviews belongs to
						// the signed-in user.
						if(hasUserLeftAReview()){
							reviewViewHolder.reviewBtn.setBackgroundResource(R.drawable.edit_review_btn);
						}else{
							reviewViewHolder.reviewBtn.setBackgroundResource(R.drawable.review_btn_bg);
						}
						break;
					}else if(position == 1){
						// The first review row also carries the underlined heading above the
						// review list.
						reviewViewHolder.reviewHeaderTextView.setVisibility(View.VISIBLE);
						reviewViewHolder.reviewHeaderTextView.setPaintFlags(reviewViewHolder.reviewHeaderTextView.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
						reviewViewHolder.reviewHeaderTextView.setText("USER REVIEWS");
					}
					JSONObject review = (JSONObject) getItem(position);
					JSONObject user = review.getJSONObject("user");
					
					// The rating arrives as a string and is parsed to a float for the bar.
					reviewViewHolder.ratingBar.setRating(Float.valueOf(review.getString("rating")));
					reviewViewHolder.reviewTextView.setText(review.getString("review"));
					reviewViewHolder.reviewNameTextView.setText(user.getString("name"));
					reviewViewHolder.reviewDateTextView.setText(Utility.convertDate(review.getString("created")));
					
					String userProfilePhotoUrl = null;
					
					
					if(!user.isNull("fbid")){
						userProfilePhotoUrl = DrinkApplication.getFBPhotoUrl(user.getString("fbid"));
					}
					// An uploaded image, when present, overrides the Facebook photo url. With
					// neither, the placeholder is set so a recycled row drops an earlier
					// reviewer's photo.
					if(!user.isNull("image_id") && !user.isNull("image")){
						userProfilePhotoUrl = user.getJSONObject("image").getString("url_small");
					}
					if(!Utility.isTextEmpty(userProfilePhotoUrl)){
						ImageOptions options = Utility.getRoundedImageSetting(50);
						mAq.id(reviewViewHolder.reviewerPhoto).image(userProfilePhotoUrl, options); 
					}
					else{
						reviewViewHolder.reviewerPhoto.setImageResource(R.drawable.user_profile_placeholder);
					}
					break;
			}
		}catch(JSONException e){
			e.printStackTrace();
		}
		return convertView;
	}
	
	
	
	@Override
	public String getPageTitle(int position) {
		String page = PROMOS;
		switch(position){
		case PROMOS_PAGE:
			page = PROMOS;
			break;
			
		case DETAILS_PAGE:
			page = DETAILS;
			break;
			
		case GALLERY_PAGE:
			page = GALLERY;
			break;
			
		case REVIEWS_PAGE:
			page = REVIEWS;
			break;
			
		case VIDEO_PAGE:
			page = VIDEOS;
			break;
		// Any position outside the five indices gets the Reviews title.
		default:
			page = REVIEWS;
		}
		
		return page;
	}

	@Override
	public int getTotalPageCount() {
		// The five pages match the five view types.
		return 5;
	}

	@Override
	public int getCurrentPage() {
		return mCurrentPage;
	}

	@Override
	public void setCurrentPage(int index) {
		// Changing page refreshes the list, which then asks getCount and getView again for the new
		// page's rows.
		mCurrentPage = index;
		notifyDataSetChanged();
	}
	
	/**
	 * Scans the reviews for one whose user id equals the signed-in user's id. A JSON error during
	 * the scan returns false.
	 */
	private boolean hasUserLeftAReview(){
		boolean hasLeftAReview = false;
		JSONArray reviews;
		try {
			reviews = mDataJson.getJSONArray("reviews");

			int numOfReviews = reviews.length();
			
			for(int i = 0; i < numOfReviews; i++){
				JSONObject review = reviews.getJSONObject(i);
				JSONObject user = review.getJSONObject("user");
				if(user.getInt("id") == DrinkApplication.getUserID()){
					hasLeftAReview = true;
					break;
				} 
			}
			return hasLeftAReview;
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return hasLeftAReview;
	}
	
	/** Empties a gallery or video row's columns of the photo and listener they last showed. */
	private void emptyColumns(ImageView... columns){
		for(ImageView imageView : columns){
			mAq.id(imageView).clear();
			imageView.setOnClickListener(null);
		}
	}
	
	/**
	 * Uses the native share dialog when the Facebook app can present it, and registers the pending
	 * call with the activity's UI helper so the result can be handled there. Otherwise it opens
	 * the web feed dialog with the active session and the same picture and link. Nothing happens
	 * once the activity is gone.
	 */
	private void shareOnFacebook(String photoUrl, String link){
		CompanyDetailsActivity activity = mActivity.get();
		if(activity != null){
			if (FacebookDialog.canPresentShareDialog(DrinkApplication.getContext(), 
					FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {

			    FacebookDialog shareDialog = 
			    		new FacebookDialog.ShareDialogBuilder(activity).
			    		setLink(link).
			    		setPicture(photoUrl).
			    		build();
			    
			    activity.getUiHelper().trackPendingDialogCall(shareDialog.present());
			} else {
			    Bundle params = new Bundle();
			    params.putString("picture", photoUrl);
			    params.putString("link", link);
			    WebDialog feedDialog = (
			        new WebDialog.FeedDialogBuilder(activity, Session.getActiveSession(), params))
			        .build();
			    feedDialog.show();
			}
		}
	}
	
	/**
	 * Returns the company's id, or 0 when the key is missing.
	 */
	public int getCompanyID(){
		int id = 0;
		try {
			id = mDataJson.getInt("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return id;
	}
	
	/**
	 * Shows a day's heading and hours only when that day's entry has both open and close. A "-"
	 * becomes N/A, so open "-" and close "22:00" show "N/A to 22:00". Both views are hidden first
	 * so a recycled details view drops an earlier company's hours.
	 */
	private void setupOpeningHoursTextView(TextView headingTextView, TextView hoursTextView, JSONObject opening, String day){
		
		headingTextView.setVisibility(View.GONE);
		hoursTextView.setVisibility(View.GONE);
		
		if(!opening.isNull(day)){
			try{
				String openingHour = opening.getJSONObject(day).getString("open");
				String closingHour = opening.getJSONObject(day).getString("close");
	
				if("-".equalsIgnoreCase(openingHour))
					openingHour = "N/A";
				
				if("-".equalsIgnoreCase(closingHour))
					closingHour = "N/A";
				
				if(!Utility.isTextEmpty(openingHour) && !Utility.isTextEmpty(closingHour)){
					String hours = openingHour + " to " + closingHour;
					
					headingTextView.setVisibility(View.VISIBLE);
					hoursTextView.setVisibility(View.VISIBLE);
					hoursTextView.setText(hours);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		
		
	}
	
	/**
	 * Ignores null or empty input, and on a parse error the previous photo list stays. The list
	 * refreshes only while the gallery is showing, since it is the only page that reads photos.
	 */
	public void newPhotoData(String data){
		if(!Utility.isTextEmpty(data))
			try {
				mPhotoJsonArray = new JSONArray(data);
				if(mCurrentPage == GALLERY_PAGE)
					notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Follows the same rules for the company object. Every page except the gallery reads it, so
	 * any of those pages refreshes.
	 */
	public void newDetailsData(String data){
		if(!Utility.isTextEmpty(data))
			try {
				mDataJson = new JSONObject(data);
				if(mCurrentPage != GALLERY_PAGE)
					notifyDataSetChanged();	
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Opens a chooser for apps that handle the message/rfc822 type, with the given recipient,
	 * subject and body. When no app can take it, a toast says so instead.
	 */
	private void sendEmail(String email, String subject, String body){
		
		ActionBarActivity activity = mActivity.get();
		
		if(activity != null){
			Intent i = new Intent(Intent.ACTION_SEND);
	        i.setType("message/rfc822");
	        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
	        i.putExtra(Intent.EXTRA_SUBJECT, subject);
	        i.putExtra(Intent.EXTRA_TEXT   , body);
	        try {
	            activity.startActivity(Intent.createChooser(i, "Select Email App"));
	        } catch (ActivityNotFoundException ex) {
	            Utility.createToast(activity, "You have no email app to send this email");
	        }
		}
		
	
	}
	
	/**
	 * Opens the location screen with the company id under the extra "id".
	 */
	private void showLocationOnMap(int companyID){
		ActionBarActivity activity = mActivity.get();
		if(activity != null){
			Intent showLocationIntent = new Intent(activity, LocationActivity.class);
			showLocationIntent.putExtra("id", companyID);
			activity.startActivity(showLocationIntent);
		}
	}
	
	/**
	 * ACTION_DIAL opens the dialer with the number filled in and places no call itself.
	 */
	private void callNumber(String number){
		ActionBarActivity activity = mActivity.get();
		if(activity != null){
			Intent intent = new Intent(Intent.ACTION_DIAL);
			intent.setData(Uri.parse("tel:" + number));
			activity.startActivity(intent);
		}
	}
	
	/**
	 * A common type for row tags, so the promotions page can hold either of its two holder kinds.
	 */
	private static class ViewHolder{
		
	}
	
	/**
	 * Holds the three thumbnail columns of a video row. It uses the same view ids as the gallery
	 * row.
	 */
	private static class CompanyVideoViewHolder extends ViewHolder{
		ImageView leftImage, centerImage, rightImage;
		TextView TxtnoVideos;
		public CompanyVideoViewHolder(View view){
			super();
			leftImage = (ImageView) view.findViewById(R.id.left_imageview);
			centerImage = (ImageView) view.findViewById(R.id.center_imageview);
			rightImage = (ImageView) view.findViewById(R.id.right_imageview);
		}
	}

	private static class NoVideosViewHolder extends ViewHolder{
		ImageView noPromoImage;
		public NoVideosViewHolder(View view){
			super();
		}
	}
	
	/**
	 * Holds the three photo columns of one gallery row, filled left to right.
	 */
	private static class CompanyGalleryViewHolder extends ViewHolder{
		ImageView leftImage, centerImage, rightImage;
		
		public CompanyGalleryViewHolder(View view){
			super();
			leftImage = (ImageView) view.findViewById(R.id.left_imageview);
			centerImage = (ImageView) view.findViewById(R.id.center_imageview);
			rightImage = (ImageView) view.findViewById(R.id.right_imageview);
		}
	}
	
	/**
	 * Sets the no-promotions picture once, when the empty layout is inflated.
	 */
	private static class NoPromosViewHolder extends ViewHolder{
		ImageView noPromoImage;
		
		public NoPromosViewHolder(View view){
			super();
			noPromoImage = (ImageView) view.findViewById(R.id.empty_imageview);
			noPromoImage.setImageResource(R.drawable.no_promotion_bg);
		}
	}
	
	/**
	 * coverPhotoUrl keeps the bound cover url for the share button of the same row.
	 */
	private static class CompanyPromosViewHolder extends ViewHolder{
		ImageView coverPhoto, companyPhoto;
		ImageButton share;
		ImageView saveTag;
		TextView companyNameAddress;
		TextView promotionText;
		String coverPhotoUrl;
		public CompanyPromosViewHolder(View view){
			super();
			coverPhoto = (ImageView) view.findViewById(R.id.promotion_cover_photo);
			companyPhoto = (ImageView) view.findViewById(R.id.company_image);
			share = (ImageButton) view.findViewById(R.id.share);
			saveTag = (ImageView) view.findViewById(R.id.save_tag);
			companyNameAddress = (TextView) view.findViewById(R.id.company_name_address);
			promotionText  = (TextView) view.findViewById(R.id.promotion_text);
		}
	}

	/**
	 * Looks up every details view once, so rebinding the row avoids repeated findViewById calls.
	 */
	private static class CompanyDetailsViewHolder extends ViewHolder{
		TextView aboutHeaderTextView, aboutTextView;
		
		TextView openHrHeaderTextView;
		TextView monTextView, monHrTextView;
		TextView tueTextView, tueHrTextView;
		TextView wedTextView, wedHrTextView;
		TextView thurTextView, thurHrTextView;
		TextView friTextView, friHrTextView;
		TextView satTextView, satHrTextView;
		TextView sunTextView, sunHrTextView;
		TextView eveTextView, eveHrTextView;
		TextView phTextView, phHrTextView;
		
		TextView contactInfoHeaderTextview;
		View contactNumView;
		TextView contactNumTextView;
		View emailView;
		TextView emailTextView;
		View addressView;
		TextView addressTextView;
		TextView getDirTextView;
		TextView wrongInfoTextView;
		TextView suggestionTextView;
		
		public CompanyDetailsViewHolder(View view){
			super();
			aboutHeaderTextView = (TextView) view.findViewById(R.id.about_heading_textview);
			aboutTextView = (TextView) view.findViewById(R.id.about_textview);
			
			openHrHeaderTextView = (TextView) view.findViewById(R.id.opening_hour_heading_textview);
			monTextView = (TextView) view.findViewById(R.id.mon_textview);
			monHrTextView = (TextView) view.findViewById(R.id.mon_opening_time_textview);
			tueTextView = (TextView) view.findViewById(R.id.tue_textview);
			tueHrTextView = (TextView) view.findViewById(R.id.tue_opening_time_textview);
			wedTextView = (TextView) view.findViewById(R.id.wed_textview);
			wedHrTextView = (TextView) view.findViewById(R.id.wed_opening_time_textview);
			thurTextView = (TextView) view.findViewById(R.id.thur_textview);
			thurHrTextView = (TextView) view.findViewById(R.id.thur_opening_time_textview);
			friTextView = (TextView) view.findViewById(R.id.fri_textview);
			friHrTextView = (TextView) view.findViewById(R.id.fri_opening_time_textview);
			satTextView = (TextView) view.findViewById(R.id.sat_textview);
			satHrTextView = (TextView) view.findViewById(R.id.sat_opening_time_textview);
			sunTextView = (TextView) view.findViewById(R.id.sun_textview);
			sunHrTextView = (TextView) view.findViewById(R.id.sun_opening_time_textview);
			eveTextView = (TextView) view.findViewById(R.id.eve_textview);
			eveHrTextView = (TextView) view.findViewById(R.id.eve_opening_time_textview);
			phTextView = (TextView) view.findViewById(R.id.ph_textview);
			phHrTextView = (TextView) view.findViewById(R.id.ph_opening_time_textview);
			
			contactInfoHeaderTextview = (TextView) view.findViewById(R.id.contact_info_heading_textview);
			contactNumView = view.findViewById(R.id.contact_num_view);
			contactNumTextView = (TextView) view.findViewById(R.id.contact_num_textview);
			emailView = view.findViewById(R.id.email_view);
			emailTextView = (TextView) view.findViewById(R.id.email_textview);
			addressView = view.findViewById(R.id.address_view);
			addressTextView = (TextView) view.findViewById(R.id.address_textview);
			getDirTextView = (TextView) view.findViewById(R.id.get_dir_textview);
			wrongInfoTextView = (TextView) view.findViewById(R.id.wrong_info_textview);
			suggestionTextView = (TextView) view.findViewById(R.id.suggestion_textview);
		}
	}
	
	/**
	 * One layout serves both the write-review button row and the review rows, and getView toggles
	 * which parts are visible.
	 */
	private static class CompanyReviewsViewHolder extends ViewHolder{
		TextView reviewHeaderTextView;
		View reviewContainerView;
		ImageView reviewerPhoto;
		TextView reviewNameTextView, reviewDateTextView, reviewTextView;
		RatingBar ratingBar;
		Button reviewBtn; 
		
		public CompanyReviewsViewHolder(View view){
			super();
			reviewBtn = (Button) view.findViewById(R.id.review_btn);
			reviewHeaderTextView = (TextView) view.findViewById(R.id.review_heading_textview);
			reviewContainerView = view.findViewById(R.id.review_container);
			reviewerPhoto = (ImageView) view.findViewById(R.id.reviewer_photo);
			reviewNameTextView = (TextView) view.findViewById(R.id.reviewer_name_textview);
			ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);
			reviewDateTextView = (TextView) view.findViewById(R.id.review_date_textview);
			reviewTextView = (TextView) view.findViewById(R.id.review_textview);
		}
	}

	
	
}
