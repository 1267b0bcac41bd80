/*
 * Robolectric tests that drive one outlet's details screen from the dashboard tap to its tabs,
 * contact actions, reviews, photo pager and progress dialogs. Each test calls open(), which logs
 * in, taps the outlet's row, builds the details activity from the intent that tap started and
 * waits for the header to fill. Views are read straight from the details list's adapter: position
 * 0 is the header, so item() shifts each tab row down by one. Screens the details activity starts
 * are taken from its shadow's started-activity queue. The details controller is paused and stopped
 * before a sub-screen opens and restarted afterwards so that it reloads.
 */
package com.peldaren.drink29;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.LocationActivity;
import com.peldaren.drink29.activity.PhotoDetailsPagerActivity;
import com.peldaren.drink29.activity.ReviewActivity;
import com.peldaren.drink29.adapter.CompanyDetailsAdapter;
import com.peldaren.drink29.custom.YoutubeVideoActivity;
import com.peldaren.drink29.fragments.CompanyDetailsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class OutletDetailsTest extends AppTestCase {

    /**
     * The dashboard from the latest open() call, kept so a test can walk it back through restart,
     * start and resume once the details screen is gone.
     */
    private DashBoardActivity mDashboard;

    @Test
    public void headerShowsTheOutletAndFollowKeepsTheListInSync() throws Exception {
        // Outlet 2 is the second row of the first page, since row() maps id 2 to adapter position
        // 1.
        ActivityController<CompanyDetailsActivity> details = open(2);
        final View header = header(details.get());
        assertEquals("Lantern Roof", text(header, R.id.company_name));
        assertEquals("Lantern Roof", details.get().getSupportActionBar().getTitle().toString());
        assertEquals("72 Boat Quay", text(header, R.id.company_address_textview));
        assertEquals(4f, rating(header, R.id.rating_bar), 0f);
        assertEquals("2 Followers", text(header, R.id.count_follower));
        // An activated follow tag means the logged-in user already follows this outlet, which is
        // why the count reads 2.
        assertTrue(header.findViewById(R.id.follow_tag).isActivated());

        // Tapping a followed outlet unfollows it: the tag flips at once and the toast shows at
        // once, but the follower count changes only after the server answers, hence the wait.
        header.findViewById(R.id.follow_tag).performClick();
        assertFalse(header.findViewById(R.id.follow_tag).isActivated());
        assertEquals("You stopped following this outlet.", lastToast());
        waitFor("the new count", () -> "1 Follower".equals(text(header, R.id.count_follower)));

        // The details screen is torn down and the dashboard's restart, start and resume are
        // replayed, as when the user presses back; the dashboard's row is then expected to catch
        // up to the new count.
        details.pause().stop().destroy();
        getInstrumentation().callActivityOnRestart(mDashboard);
        getInstrumentation().callActivityOnStart(mDashboard);
        getInstrumentation().callActivityOnResume(mDashboard);
        final ListView outlets = (ListView) mDashboard.findViewById(R.id.company_listview);
        waitFor("the row's new count", () -> "1 Follower".equals(text(row(outlets, 2), R.id.count_follower)));
    }

    @Test
    public void tabsShowHighlightsDetailsGalleryVideosAndReviews() throws Exception {
        final CompanyDetailsActivity details = open(1).get();
        final ListView list = list(details);
        // On the first tab, row 1 below the header is a promotion row carrying the promotion text.
        assertEquals("Wine Wednesday: 30% off all bottles", text(item(list, 1), R.id.promotion_text));
        // A promotion row's small photo is the outlet's (image 2), not the promotion's (image 3).
        assertEquals(DrinkApplication.BASE_URL + "image/2.png",
                item(list, 0).findViewById(R.id.company_image).getTag(Constants.TAG_URL));

        // Tab index 1 is the details tab; "N/A to N/A" is what the Sunday line shows when the
        // outlet gives no Sunday hours.
        tab(details, 1);
        View info = item(list, 0);
        assertTrue(text(info, R.id.about_textview).startsWith("A vaulted riverside cellar"));
        assertEquals("N/A to N/A", text(info, R.id.sun_opening_time_textview));

        // Scrolled past the header, the strip sits under the toolbar and still changes the page.
        list.setSelection(1);
        // With row 1 selected the header is scrolled off, and the tab strip is expected to move
        // into the toolbar container; tab() then finds it through the activity instead of through
        // the header.
        waitFor("the anchored tabs", () ->
                ((View) details.findViewById(R.id.sliding_tab).getParent()).getId() == R.id.toolbar_tabs_container);
        tab(details, 2);
        // Three photos per row: one header plus three rows. The tags fit row * 3 + column, so the
        // third row's left photo is 2 * 3 + 0 = 6, and an untagged center shows the gallery ends
        // with that photo.
        waitFor("the gallery", () -> list.getAdapter().getCount() == 1 + 3);
        assertEquals(6, item(list, 2).findViewById(R.id.left_imageview).getTag());
        assertNull(item(list, 2).findViewById(R.id.center_imageview).getTag());

        tab(details, 3);
        // One header plus a single video row; tapping its right image starts the video screen with
        // that video's id.
        assertEquals(1 + 1, list.getAdapter().getCount());
        item(list, 0).findViewById(R.id.right_imageview).performClick();
        YoutubeVideoActivity video = startNext(details, YoutubeVideoActivity.class);
        assertEquals("Hn2sQ9dFy0K", video.getIntent().getStringExtra("youtube_id"));

        tab(details, 4);
        // The reviews tab holds the header, the review-button row and three reviews, so item(list,
        // 2) is the second review.
        assertEquals(1 + 1 + 3, list.getAdapter().getCount());
        View bob = item(list, 2);
        assertEquals("Bob Lim", text(bob, R.id.reviewer_name_textview));
        // The expected date is built from the current clock, 25 days back, in the same dd MMM yyyy
        // form the row uses.
        assertEquals(daysAgo(25), text(bob, R.id.review_date_textview));
        assertEquals(5f, rating(bob, R.id.rating_bar), 0f);
    }

    @Test
    public void outletWithoutPromotionsOrVideosShowsPlaceholders() throws Exception {
        // Outlet 6 has no promotions, no opening hours and no videos.
        CompanyDetailsActivity details = open(6).get();
        ListView list = list(details);
        assertNotNull(item(list, 0).findViewById(R.id.empty_imageview));
        tab(details, 1);
        View info = item(list, 0);
        assertEquals("N/A to N/A", text(info, R.id.mon_opening_time_textview));
        // With no opening hours the evening label is hidden rather than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.eve_textview).getVisibility());
        tab(details, 3);
        // The video tab's only row is a placeholder, so it has no image slots at all.
        assertNull(item(list, 0).findViewById(R.id.left_imageview));
        // A bare menu item carrying the share id is enough to drive the fragment's menu handler.
        fragment(details).onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("http://outlet-share.example", next(details).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void contactActionsOpenMailDialerAndMap() throws Exception {
        CompanyDetailsActivity details = open(1).get();
        tab(details, 1);
        View info = item(list(details), 0);
        // mail() unwraps the chooser, so this is the email intent inside it.
        Intent send = mail(details, info.findViewById(R.id.email_view));
        assertEquals("hello@thequaycellar.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        info.findViewById(R.id.contact_num_view).performClick();
        Intent dial = next(details);
        // Action and data are joined into one string so a single assertion checks both the dial
        // action and the tel: number.
        assertEquals(Intent.ACTION_DIAL + " tel:+65 6007 4007", dial.getAction() + " " + dial.getData());
        info.findViewById(R.id.get_dir_textview).performClick();
        // Get directions starts the location screen with the outlet's id under "id".
        assertEquals(1, startNext(details, LocationActivity.class).getIntent().getIntExtra("id", 0));
        send = mail(details, info.findViewById(R.id.wrong_info_textview));
        assertEquals("[DrinkCard] Report Wrong Information", send.getStringExtra(Intent.EXTRA_SUBJECT));
        send = mail(details, info.findViewById(R.id.suggestion_textview));
        assertEquals("[DrinkCard] Suggest A Place", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Here the item comes from the activity's real options menu rather than a fake, so the
        // share and location entries must exist in the inflated menu.
        fragment(details).onOptionsItemSelected(shadowOf(details).getOptionsMenu().findItem(R.id.share));
        assertEquals("http://www.facebook.com/thequaycellar", next(details).getStringExtra(Intent.EXTRA_TEXT));
        fragment(details).onOptionsItemSelected(shadowOf(details).getOptionsMenu().findItem(R.id.location));
        assertEquals(1, next(details).getIntExtra("id", 0));
    }

    @Test
    public void reviewIsPostedThenEditedAsTheUsersOwn() throws Exception {
        ActivityController<CompanyDetailsActivity> details = open(3);
        final ListView list = list(details.get());
        tab(details.get(), 4);
        // Before the user has reviewed this outlet the button uses the plain review background;
        // after her review it switches to the edit background.
        assertEquals(R.drawable.review_btn_bg, background(item(list, 0).findViewById(R.id.review_btn)));
        // review() leaves the details activity paused and stopped, so submit() can later restart
        // and resume it.
        ReviewActivity review = review(details);
        assertEquals(3, review.getIntent().getIntExtra("company_id", 0));
        // Submitting with empty text sets an error on the text field and the form stays open.
        click(review, R.id.submit_review_btn);
        assertEquals("Review cannot be left empty", ((EditText) review.findViewById(R.id.review_edittext)).getError());
        submit(details, review, 2, "Smoky and friendly.");
        // One header, one button row and the one new review, so outlet 3 starts with no reviews.
        waitFor("the new review", () -> list.getAdapter().getCount() == 1 + 1 + 1);
        assertEquals("Alice Tan", text(item(list, 1), R.id.reviewer_name_textview));
        assertEquals("Smoky and friendly.", text(item(list, 1), R.id.review_textview));
        assertEquals(R.drawable.edit_review_btn, background(item(list, 0).findViewById(R.id.review_btn)));

        // Reopening the form loads the user's own review into it; the text arrives after a
        // request, hence the wait.
        review = review(details);
        final EditText text = (EditText) review.findViewById(R.id.review_edittext);
        waitFor("her review in the form", () -> text.getText().toString().equals("Smoky and friendly."));
        assertEquals(2f, ((RatingBar) review.findViewById(R.id.review_rating_bar)).getRating(), 0f);
        submit(details, review, 4, "Smoky, friendly, pricey.");
        final View header = header(details.get());
        // With a single review the header's rating is expected to follow it, so a rating of 4
        // means the edit was saved.
        waitFor("the edited review", () -> rating(header, R.id.rating_bar) == 4f);
        // Saved over her review (putCompanyReview), not added as a second one.
        assertEquals(1 + 1 + 1, list.getAdapter().getCount());
        assertEquals("Smoky, friendly, pricey.", text(item(list, 1), R.id.review_textview));
    }

    @Test
    public void photoPagerOpensAtTheTappedPhotoAndKeepsTheSwipedOneOnRecreate() throws Exception {
        CompanyDetailsActivity details = open(1).get();
        final ListView list = list(details);
        tab(details, 2);
        waitFor("the gallery", () -> list.getAdapter().getCount() == 1 + 3);
        // The center photo of the second gallery row is position 1 * 3 + 1 = 4, which is where the
        // pager is expected to open.
        item(list, 1).findViewById(R.id.center_imageview).performClick();
        ActivityController<PhotoDetailsPagerActivity> pager =
                Robolectric.buildActivity(PhotoDetailsPagerActivity.class, next(details)).setup();
        ViewPager photos = (ViewPager) pager.get().findViewById(R.id.photo_pager);
        assertEquals(4, photos.getCurrentItem());
        photos.setCurrentItem(5);
        // recreate() saves and restores the activity's state; the page swiped to, 5, must survive
        // rather than fall back to the tapped 4.
        pager.recreate();
        assertEquals(5, ((ViewPager) pager.get().findViewById(R.id.photo_pager)).getCurrentItem());
    }

    @Test
    public void shortLastGalleryAndVideoRowsKeepNothingOfARecycledRow() throws Exception {
        // Outlet 4's gallery and video tabs each end in a row holding a single item.
        CompanyDetailsActivity details = open(4).get();
        final ListView list = list(details);
        tab(details, 2);
        waitFor("the gallery", () -> list.getAdapter().getCount() == 1 + 3);
        // The last gallery row (position 1 + 2) is drawn into a full row taken from the first tab,
        // as a ListView would recycle it; the center and right slots must lose the old row's URL
        // and click handler.
        onlyLeftShown(list.getAdapter().getView(1 + 2, item(list, 0), list));
        tab(details, 3);
        assertEquals(1 + 2, list.getAdapter().getCount());
        // Two video rows after the header; the last one, built into a recycled row, holds only one
        // video.
        View videos = list.getAdapter().getView(1 + 1, item(list, 0), list);
        onlyLeftShown(videos);
        // the fourth video is a short-form link
        videos.findViewById(R.id.left_imageview).performClick();
        assertEquals("Cw8dN3rTq5J", startNext(details, YoutubeVideoActivity.class).getIntent().getStringExtra("youtube_id"));

        // Videos shown before the outlet's details arrived: the placeholder row is handed back.
        tab(details, 1);
        // On the details tab, adapter item 1 is the outlet's data; its string form is what
        // newDetailsData takes.
        String outlet = list.getAdapter().getItem(1).toString();
        // A fresh adapter set to the video page before any details exist; calling getCount()
        // first, as a ListView does, lets position 0 come back as the placeholder row.
        CompanyDetailsAdapter adapter = new CompanyDetailsAdapter(details);
        adapter.setCurrentPage(CompanyDetailsAdapter.VIDEO_PAGE);
        adapter.getCount();
        View placeholder = adapter.getView(0, null, list);
        // Once the details arrive the count becomes two, and the placeholder handed back as
        // convertView must be rebuilt as a real video row showing only the left video.
        adapter.newDetailsData(outlet);
        assertEquals(2, adapter.getCount());
        onlyLeftShown(adapter.getView(1, placeholder, list));
    }

    /**
     * A row passes when only the left slot has an image URL; the center and right slots carry
     * neither a URL tag nor a click listener.
     */
    private static void onlyLeftShown(View row) {
        assertNotNull(row.findViewById(R.id.left_imageview).getTag(Constants.TAG_URL));
        for (int id : new int[] {R.id.center_imageview, R.id.right_imageview}) {
            assertNull(row.findViewById(id).getTag(Constants.TAG_URL));
            assertFalse(row.findViewById(id).hasOnClickListeners());
        }
    }

    @Test
    public void reloadsShowTheirProgressAndLeaveNoneShowing() throws Exception {
        ActivityController<CompanyDetailsActivity> details = open(2);
        // Pausing and resuming twice starts reloads that overlap; whatever order their replies
        // come in, every progress dialog must end up closed.
        details.pause().resume().pause().resume(); // resumed again before a reply
        waitFor("no progress left", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));

        // Following shows a dialog for the bookmark, and the reload after it shows a newer one.
        header(details.get()).findViewById(R.id.follow_tag).performClick();
        Dialog bookmarking = ShadowDialog.getLatestDialog();
        // Waiting for a different latest dialog makes sure the reload's progress has appeared
        // before checking that none is left showing.
        waitFor("the reload's progress", () -> ShadowDialog.getLatestDialog() != bookmarking);
        waitFor("no progress left", () -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    /** Alice taps the outlet's row; the dashboard stops under the details. */
    private ActivityController<CompanyDetailsActivity> open(int id) throws Exception {
        // Logs in anew on each call, so the field always holds the dashboard behind the current
        // details screen.
        mDashboard = logIn("alice@example.com", "secret");
        final ListView outlets = (ListView) mDashboard.findViewById(R.id.company_listview);
        waitFor("the outlets", () -> outlets.getAdapter() != null && outlets.getAdapter().getCount() > 0);
        // The row's position is id - 1, and the item id comes from the adapter, as a real tap
        // would pass it.
        outlets.performItemClick(row(outlets, id), id - 1, outlets.getAdapter().getItemId(id - 1));
        Intent intent = next(mDashboard);
        // Pause and stop the dashboard as the system does when the details screen covers it.
        getInstrumentation().callActivityOnPause(mDashboard);
        getInstrumentation().callActivityOnStop(mDashboard);
        ActivityController<CompanyDetailsActivity> details =
                Robolectric.buildActivity(CompanyDetailsActivity.class, intent).setup();
        // A non-empty outlet name in the header marks the details load as done.
        waitFor("the outlet", () -> text(header(details.get()), R.id.company_name).length() > 0);
        return details;
    }

    private static ReviewActivity review(ActivityController<CompanyDetailsActivity> details) {
        item(list(details.get()), 0).findViewById(R.id.review_btn).performClick();
        // The details screen is paused and stopped before the review screen starts, which makes
        // the later restart().resume() in submit() a valid lifecycle step.
        return startNext(details.pause().stop().get(), ReviewActivity.class);
    }

    private static void submit(ActivityController<CompanyDetailsActivity> details, ReviewActivity review,
            int rating, String text) throws Exception {
        ((RatingBar) review.findViewById(R.id.review_rating_bar)).setRating(rating);
        type(review, R.id.review_edittext, text);
        click(review, R.id.submit_review_btn);
        // The review screen finishes itself once the server accepts the review; only then is the
        // details screen brought back.
        waitFor("the review screen to close", review::isFinishing);
        details.restart().resume();
    }

    private static void tab(CompanyDetailsActivity activity, int index) {
        // Child index is the tab: 0 highlights, 1 details, 2 gallery, 3 videos, 4 reviews. When
        // the strip is anchored under the toolbar the activity finds it; otherwise it is looked up
        // in the header.
        View strip = activity.findViewById(R.id.sliding_tab);
        ((ViewGroup) (strip != null ? strip : header(activity).findViewById(R.id.sliding_tab))).getChildAt(index).performClick();
    }

    /** Taps view and returns the email that the chooser it opened carries. */
    private static Intent mail(Activity activity, View view) {
        view.performClick();
        // The activity's first started intent must be a chooser; the email is its EXTRA_INTENT.
        Intent chooser = next(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static Intent next(Activity activity) {
        // Takes the oldest started intent off the shadow's queue, so each call sees the next one,
        // or null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static CompanyDetailsFragment fragment(CompanyDetailsActivity activity) {
        return (CompanyDetailsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static ListView list(CompanyDetailsActivity activity) {
        return (ListView) activity.findViewById(R.id.company_details_listview);
    }

    private static View header(CompanyDetailsActivity activity) {
        // Asks for row -1, which item() turns into adapter position 0, the header.
        return item(list(activity), -1);
    }

    /** A row of the current tab, below the header. */
    private static View item(ListView list, int row) {
        // The header sits at position 0, so tab row n is adapter position n + 1.
        return list.getAdapter().getView(row + 1, null, list);
    }

    /** The outlet's row in the list; the first page holds outlets 1 to 10 in order. */
    private static View row(ListView list, int id) {
        // Outlet ids on the first page run from 1, so id n is position n - 1.
        return list.getAdapter().getView(id - 1, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static float rating(View view, int id) {
        return ((RatingBar) view.findViewById(id)).getRating();
    }

    private static int background(View view) {
        // The resource id the view's background drawable was created from.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static String daysAgo(int days) {
        // The long literal keeps the product in long: 25 days is 2,160,000,000 ms, above the
        // largest int (2,147,483,647).
        return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(new Date(System.currentTimeMillis() - days * 86400000L));
    }
}
