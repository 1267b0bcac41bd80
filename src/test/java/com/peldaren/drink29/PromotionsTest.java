/*
 * Robolectric tests for the promotions list (drawer entry 1) and the following list (drawer entry
 * 2). They cover row contents, paging from 10 to 18 rows, pull-to-refresh, save tags, sharing,
 * navigation and search. They also cover refreshes that overlap a page load or are answered while
 * the app is away. Each test logs in as alice and opens a list with open(). It then acts on row
 * views built by row() and waits on the adapter or on the backend bookmarks read through
 * savedIds(). pullToRefresh calls the layout's listener by reflection, since no swipe gesture is
 * simulated. The tests expect alice to start with only promotion 3 saved.
 */
package com.peldaren.drink29;

import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.PhotoDetailsPagerActivity;
import com.peldaren.drink29.data.UpdateDataEvent;
import com.peldaren.drink29.fragments.SearchFragment;

import de.greenrobot.event.EventBus;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Scanner;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PromotionsTest extends AppTestCase {

    /**
     * Used both to log in and by savedIds to fetch alice's backend token.
     */
    private static final String ALICE = "alice@example.com";

    @Test
    public void promotionsShowRowsLoadPagesAndRefresh() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        final ListView list = open(dash, 1, R.id.promotion_listview, 10);
        // Row 2 is promotion 3, which alice has saved, so its tag starts activated.
        View saved = row(list, 2);
        assertEquals("Sunset cocktails at $12", text(saved, R.id.promotion_text));
        assertEquals("Lantern Roof - Boat Quay House", text(saved, R.id.company_name_address));
        assertTrue(saved.findViewById(R.id.save_tag).isActivated());
        assertFalse(row(list, 0).findViewById(R.id.save_tag).isActivated());
        // Photos load asynchronously. photo() tells a loaded image apart from the placeholder, and
        // the rows are rebuilt on each poll.
        waitFor("the cover and outlet photos", () -> photo(row(list, 0), R.id.promotion_cover_photo)
                && photo(row(list, 0), R.id.company_image));

        // Showing the last row asks for the second page, so the list grows to 18 rows.
        scrollToEnd(list, 18);
        assertEquals("Free entry before 11pm", text(row(list, 17), R.id.promotion_text));

        // A refresh drops the later page and goes back to the first 10 rows.
        pullToRefresh(dash);
        waitFor("the first page again", () -> list.getAdapter().getCount() == 10);
    }

    @Test
    public void aRefreshThatFailsStopsTheSpinner() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        open(dash, 1, R.id.promotion_listview, 10);
        BackendServer.reset(); // the session is gone: the refresh is answered 401
        SwipeRefreshLayout layout = (SwipeRefreshLayout) dash.findViewById(R.id.swipe_refresh_layout);
        // The spinner is turned on by hand, so the test can see the failed refresh turn it off.
        layout.setRefreshing(true);
        pullToRefresh(dash);
        waitFor("the spinner stopped", () -> !layout.isRefreshing());
    }

    @Test
    public void saveTagTogglesTheBookmarkAndFollowingListsTheSaved() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        final ListView list = open(dash, 1, R.id.promotion_listview, 10);
        View tag = row(list, 0).findViewById(R.id.save_tag);
        tag.performClick();
        // The tag flips before the server answers. The list then reloads and must still show the
        // row as saved.
        assertTrue(tag.isActivated());
        waitFor("the reloaded row saved", () -> row(list, 0).findViewById(R.id.save_tag).isActivated());
        // Promotion 1 from row 0, plus the already saved promotion 3.
        assertEquals("[1,3]", savedIds());
        // after the reload, scrolling still brings the rows after the first page
        scrollToEnd(list, 18);
        // Row 2 is promotion 3, so this click unsaves it and leaves only promotion 1.
        row(list, 2).findViewById(R.id.save_tag).performClick();
        waitFor("promotion 3 unsaved", () -> savedIds().equals("[1]"));

        ListView following = open(dash, 2, R.id.promotion_listview, 1);
        assertEquals("Happy Hour: 1-for-1 house pours, 5-8pm", text(row(following, 0), R.id.promotion_text));
    }

    @Test
    public void shareTakesTheFeedDialogWithThePageOrTheFixedLink() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        ListView list = open(dash, 1, R.id.promotion_listview, 10);
        // The first row's outlet has a Facebook page, which becomes the feed dialog's link. Its
        // picture is image 3.
        row(list, 0).findViewById(R.id.share).performClick();
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertEquals("http://www.facebook.com/thequaycellar", dialog.getParams().getString("link"));
        assertEquals(DrinkApplication.BASE_URL + "image/3.png", dialog.getParams().getString("picture"));

        // Copper Still has no page; promotion 9 has no photo, also on a row that showed one before
        row(list, 4).findViewById(R.id.share).performClick();
        // With no outlet page, the link falls back to this fixed address.
        assertEquals("http://promo-share.example",
                ((WebDialog) ShadowDialog.getLatestDialog()).getParams().getString("link"));
        // Row 0's view is passed back as the recycled view for row 8. A row without a photo must
        // clear the cover shown before, and must share no picture.
        View recycled = list.getAdapter().getView(8, row(list, 0), list);
        recycled.findViewById(R.id.share).performClick();
        assertNull(((WebDialog) ShadowDialog.getLatestDialog()).getParams().getString("picture"));
        Drawable cover = ((ImageView) recycled.findViewById(R.id.promotion_cover_photo)).getDrawable();
        assertTrue(cover == null || ((BitmapDrawable) cover).getBitmap() == null);

        // with the Facebook app installed its share dialog takes the post instead
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = FacebookDialog.FACEBOOK_PACKAGE;
        // A package named as the Facebook app switches sharing to an intent for that package. The
        // page link goes in EXTRA_TEXT.
        shadowOf(dash.getPackageManager()).installPackage(facebook);
        row(list, 0).findViewById(R.id.share).performClick();
        Intent post = shadowOf(dash).getNextStartedActivity();
        assertEquals(FacebookDialog.FACEBOOK_PACKAGE, post.getPackage());
        assertEquals("http://www.facebook.com/thequaycellar", post.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void coverPhotoAndOutletOpenTheirScreens() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        ListView list = open(dash, 1, R.id.promotion_listview, 10);
        // The cover opens the photo pager with a one-item JSON list (source image/9.png), starting
        // at position 0.
        row(list, 1).findViewById(R.id.promotion_cover_photo).performClick();
        Intent photo = shadowOf(dash).getNextStartedActivity();
        assertEquals(PhotoDetailsPagerActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(DrinkApplication.BASE_URL + "image/9.png",
                new JSONArray(photo.getStringExtra("data")).getJSONObject(0).getString("source"));
        assertEquals(0, photo.getIntExtra("position", -1));

        // Row 3's outlet name opens the details of company 4.
        row(list, 3).findViewById(R.id.company_name_address).performClick();
        assertEquals(4, startNext(dash, CompanyDetailsActivity.class).getIntent().getIntExtra("company_id", 0));
        // promotion 9 has no photo of its own; its outlet (11) has one
        row(list, 8).findViewById(R.id.company_image).performClick();
        assertEquals(11, startNext(dash, CompanyDetailsActivity.class).getIntent().getIntExtra("company_id", 0));
    }

    @Test
    public void searchOnPromotionsListsMatchingPromotions() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        open(dash, 1, R.id.promotion_listview, 10);
        // Search opened from the promotions list carries no country id.
        shadowOf(dash).clickMenuItem(R.id.search);
        waitFor("the search screen", () -> dash.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof SearchFragment);
        SearchFragment search = (SearchFragment) dash.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(SearchFragment.NO_COUNTRY_ID, search.getArguments().getInt(SearchFragment.COUNTRY_ID));

        // Delivers the query as an ACTION_SEARCH through onNewIntent, the way a search launched
        // from the system arrives.
        Intent query = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "happy hour");
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(dash, query);
        final ListView results = (ListView) dash.findViewById(R.id.search_listview);
        waitFor("the matches", () -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        assertEquals("Happy Hour: 1-for-1 house pours, 5-8pm", text(row(results, 0), R.id.promotion_text));
        assertEquals("Rooftop happy hour: RM25 cocktails", text(row(results, 1), R.id.promotion_text));

        // Back from the search must show the promotions list again, with its first 10 rows.
        dash.onBackPressed();
        final ListView back = (ListView) dash.findViewById(R.id.promotion_listview);
        waitFor("the promotions again", () -> back.getAdapter() != null);
        assertEquals(10, back.getAdapter().getCount());
    }

    @Test
    public void followingListsSavedPromotionsAndDropsAnUnsavedOne() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        // The following list starts with alice's one saved promotion.
        final ListView following = open(dash, 2, R.id.promotion_listview, 1);
        View row = row(following, 0);
        assertEquals("Sunset cocktails at $12", text(row, R.id.promotion_text));
        assertTrue(row.findViewById(R.id.save_tag).isActivated());

        row.findViewById(R.id.save_tag).performClick();
        // Unsaving must first reach the backend, and then empty the following list.
        waitFor("promotion 3 unsaved", () -> savedIds().equals("[]"));
        waitFor("the emptied list", () -> following.getAdapter().getCount() == 0);
    }

    @Test
    public void refreshPulledWhileAPageLoadsOrAnsweredWhileAwayIsNotStuck() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        final ListView list = open(dash, 1, R.id.promotion_listview, 10);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) dash.findViewById(R.id.swipe_refresh_layout);
        // Selecting row 9 and laying out the list puts the last row on screen, which asks for the
        // next page.
        list.setSelection(9);
        list.layout(0, 0, 480, 800); // the last row shows: the next page is asked for
        layout.setRefreshing(true);
        // The refresh is pulled while that page is loading. The page must still arrive and the
        // spinner must end off.
        pullToRefresh(dash);
        waitFor("the next page", () -> list.getAdapter().getCount() == 18);
        assertFalse(layout.isRefreshing());

        // pulled, and the app goes away before the answer
        pullToRefresh(dash);
        awayWhileAnswered(dash);
        // After coming back, the list must hold the first page, and paging must still reach 18
        // rows.
        waitFor("the first page", () -> list.getAdapter().getCount() == 10);
        scrollToEnd(list, 18);
    }

    @Test
    public void aReloadAskedForWhileAPageLoadsIsMadeAfterIt() throws Exception {
        DashBoardActivity dash = logIn(ALICE, "secret");
        final ListView list = open(dash, 1, R.id.promotion_listview, 10);
        String first = text(row(list, 0), R.id.promotion_text);
        EventBus.getDefault().post(new UpdateDataEvent()); // as a save elsewhere posts it
        // The pause and the page request right after it overlap the reload with the next page's
        // load. The list must still reach 18 rows with an unchanged first row.
        Thread.sleep(100);
        list.setSelection(9);
        list.layout(0, 0, 480, 800); // the next page is asked for
        scrollToEnd(list, 18);
        assertEquals(first, text(row(list, 0), R.id.promotion_text));
    }

    /** Clicks the drawer row and waits for the list it shows to hold the rows. */
    private static ListView open(DashBoardActivity dash, int drawerRow, int listId, final int rows) throws Exception {
        // The row is clicked with id 0. The wait also requires a laid-out child, so later
        // selection and layout calls act on a shown list.
        ListView drawer = (ListView) dash.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(drawerRow, null, drawer), drawerRow, 0);
        waitFor("the list", () -> {
            ListView list = (ListView) dash.findViewById(listId);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows
                    && list.getChildCount() > 0;
        });
        // Looked up again after the wait, since the list is only known to exist once the wait has
        // passed.
        return (ListView) dash.findViewById(listId);
    }

    private static View row(ListView list, int position) {
        // A null convert view gives a fresh row bound from the adapter's current data, so repeated
        // calls see reloads.
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** True once the image view shows a loaded photo rather than nothing or the placeholder. */
    private static boolean photo(View row, int id) {
        Drawable shown = ((ImageView) row.findViewById(id)).getDrawable();
        // Compares constant states with the placeholder's, so a new Drawable object holding the
        // placeholder still counts as not loaded.
        return shown != null && shown.getConstantState() != row.getResources()
                .getDrawable(R.drawable.company_image_placeholder).getConstantState();
    }

    private static void scrollToEnd(final ListView list, final int rows) throws Exception {
        // Each poll selects the current last row, so each appended page asks for the next one. A
        // list longer than rows never matches.
        waitFor(rows + " rows", () -> {
            list.setSelection(list.getAdapter().getCount() - 1);
            return list.getAdapter().getCount() == rows;
        });
    }

    /** Pulls the shown list down: the layout hands the refresh to its listener. */
    private static void pullToRefresh(DashBoardActivity dash) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) dash.findViewById(R.id.swipe_refresh_layout);
        // Reads the layout's private mListener, which is the listener a real pull would call.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** The ids of alice's saved promotions, as the backend's user/me tells them. */
    private static String savedIds() throws Exception {
        // The token comes from the stub backend rather than from the app's stored session.
        URL url = new URL(DrinkApplication.BASE_URL + "user/me?token=" + BackendServer.tokenFor(ALICE));
        try (InputStream in = url.openStream()) {
            // The \A delimiter makes the Scanner return the whole body as one token.
            JSONArray saved = new JSONObject(new Scanner(in).useDelimiter("\\A").next()).getJSONArray("promotionBookmarks");
            JSONArray ids = new JSONArray();
            // Reduces the bookmarks to their ids in order, giving for example "[1,3]" or "[]".
            for (int i = 0; i < saved.length(); i++) {
                ids.put(saved.getJSONObject(i).getInt("id"));
            }
            return ids.toString();
        }
    }
}
