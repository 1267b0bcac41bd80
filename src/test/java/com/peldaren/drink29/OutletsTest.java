/*
 * Robolectric tests for the dashboard's drawer, outlet list, filters, follow toggles and search,
 * checked against a stub backend whose last request string shows the paging and filter parameters
 * sent. Each list test logs in, then settled() waits until the list, both spinners and the first
 * page are ready. A load is taken as pending while the latest dialog is showing. Scrolling is
 * simulated by selecting the last row and laying the list out, which makes the list tell its
 * scroll listener to ask for the next page. Leaving the dashboard is simulated by replaying its
 * lifecycle callbacks through Instrumentation.
 */
package com.peldaren.drink29;

import android.app.Instrumentation;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.androidquery.util.Constants;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.adapter.CompanyListAdapter;
import com.peldaren.drink29.fragments.ActivityLogFragment;
import com.peldaren.drink29.fragments.CompanyListFragment;
import com.peldaren.drink29.fragments.FollowingPromosFragment;
import com.peldaren.drink29.fragments.PromotionFragmentList;
import com.peldaren.drink29.fragments.SearchFragment;
import com.peldaren.drink29.fragments.UserProfileFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OutletsTest extends AppTestCase {

    @Test
    public void drawerRowsOpenTheirScreensAndTheUberRowItsLink() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        ListView drawer = (ListView) dash.findViewById(R.id.left_drawer);
        String[] titles = {"Outlets", "Promotions", "Following", "Activity Log", "Profile"};
        Class<?>[] screens = {CompanyListFragment.class, PromotionFragmentList.class,
                FollowingPromosFragment.class, ActivityLogFragment.class, UserProfileFragment.class};
        // The rows are walked from last to first, so the loop ends on Outlets, the screen the
        // ride-link checks below expect to stay shown.
        for (int i = titles.length - 1; i >= 0; i--) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], text(row, R.id.navig_item_title));
            drawer.performItemClick(row, i, 0);
            Class<?> screen = screens[i];
            // Each screen is copied to a local so the lambda can capture it.
            waitFor(titles[i], () -> screen.isInstance(shown(dash)));
            assertEquals(titles[i], dash.getSupportActionBar().getTitle());
        }
        // Position 5, after the five screens, is the ride row; it opens a link instead of a
        // screen.
        View uber = drawer.getAdapter().getView(5, null, drawer);
        assertEquals(View.VISIBLE, uber.findViewById(R.id.uber).getVisibility());
        // Earlier taps may have queued intents; clearing them makes the next started intent the
        // ride's.
        shadowOf(dash).clearNextStartedActivities();
        drawer.performItemClick(uber, 5, 0);
        Intent ride = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, ride.getAction());
        assertEquals("uber", ride.getData().getScheme());

        // No app takes uber:// now.
        shadowOf(dash.getApplication()).checkActivities(true);
        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException; the dashboard answers with a toast and keeps the outlet list
        // shown.
        drawer.performItemClick(uber, 5, 0);
        assertEquals("Please install the Uber app", lastToast());
        assertTrue(shown(dash) instanceof CompanyListFragment);
    }

    @Test
    public void outletsShowTheFirstPageAndARowOpensItsOutlet() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        ListView list = settled(dash);
        // The first page holds ten outlets.
        assertEquals(10, list.getAdapter().getCount());
        View quay = row(list, 0);
        assertEquals("The Quay Cellar", text(quay, R.id.company_name));
        assertEquals(4f, ((RatingBar) quay.findViewById(R.id.rating_bar)).getRating(), 0f);
        assertEquals("3 reviews", text(quay, R.id.num_reviews));
        assertEquals("1 Follower", text(quay, R.id.count_follower));
        // A follow tag that is not activated means the logged-in user does not follow this outlet.
        assertFalse(quay.findViewById(R.id.follow_tag).isActivated());
        ViewGroup tags = (ViewGroup) quay.findViewById(R.id.tags);
        assertEquals(2, tags.getChildCount());
        // Tag labels are shown upper-cased.
        assertEquals("WINE BAR", ((TextView) tags.getChildAt(0)).getText().toString());
        assertTrue(row(list, 1).findViewById(R.id.follow_tag).isActivated());
        assertEquals("2 Followers", text(row(list, 1), R.id.count_follower));
        assertEquals(3, ((ViewGroup) row(list, 3).findViewById(R.id.tags)).getChildCount());

        // Position 2 opens outlet 3: on the first page an outlet's id is its position plus one.
        list.performItemClick(row(list, 2), 2, list.getAdapter().getItemId(2));
        Intent details = shadowOf(dash).getNextStartedActivity();
        assertEquals(CompanyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3, details.getIntExtra("company_id", 0));
    }

    @Test
    public void pagingStopsAtTheTotalGoesOnAfterAnOutletAndRefreshStartsOver() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        ListView list = settled(dash);
        // The first page asks for rows 0 to 9; scrolling to the end asks for the next ten with
        // skip=10.
        assertTrue(BackendServer.lastRequest().contains("skip=0&limit=10"));
        scrollToEnd(list);
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(BackendServer.lastRequest().contains("skip=10&limit=10"));

        // Away to an outlet and back: the loaded rows are reloaded, then paging goes on.
        list.performItemClick(row(list, 15), 15, list.getAdapter().getItemId(15));
        // Coming back reloads the rows already shown; paging then goes on from where it stopped.
        leaveAndComeBack(dash);
        // The stub backend holds 28 outlets, so after 20 rows one more page brings eight.
        scrollUntil(list, 28);
        scrollToEnd(list);
        scrollToEnd(list);
        String last = BackendServer.lastRequest();
        scrollToEnd(list);
        // Once all 28 rows are shown, scrolling to the end again sends no request, so the last
        // request string is unchanged.
        assertEquals("the total was reached", last, BackendServer.lastRequest());
        // The reload after coming back must not duplicate or skip rows.
        assertInOrder(list);

        ((CompanyListFragment) shown(dash)).onRefresh();
        // A refresh empties the list at once, before the first page comes back.
        assertEquals(0, list.getAdapter().getCount());
        waitFor("the first page again", () -> !loading() && list.getAdapter().getCount() >= 10);
        assertInOrder(list);
        scrollUntil(list, 28);
        assertInOrder(list);
    }

    @Test
    public void aRefreshThatFailsStopsTheSpinner() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        settled(dash);
        BackendServer.reset(); // the session is gone: the refresh is answered 401
        SwipeRefreshLayout layout = (SwipeRefreshLayout) dash.findViewById(R.id.swipe_refresh_layout);
        // The spinner is switched on by hand because onRefresh() is called directly rather than
        // through a swipe.
        layout.setRefreshing(true);
        ((CompanyListFragment) shown(dash)).onRefresh();
        waitFor("the spinner stopped", () -> !layout.isRefreshing());
    }

    @Test
    public void countryAndTagSpinnersFilterTheList() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        ListView list = settled(dash);
        Spinner country = (Spinner) dash.findViewById(R.id.country_spinner);
        Spinner tag = (Spinner) dash.findViewById(R.id.tags_spinner);
        // Position 0 of each spinner is its "all" entry.
        assertEquals("All Countries", text(country.getAdapter().getView(0, null, country), android.R.id.text1));
        assertEquals("Showing All", text(tag.getAdapter().getView(0, null, tag), android.R.id.text1));
        scrollToEnd(list);

        // Position 2 selects Malaysia without animation; the list reloads with country_id=2 and
        // the choice is saved as the user's country.
        country.setSelection(2, false);
        waitFor("Malaysia's outlets", () -> !loading() && text(row(list, 0), R.id.company_name).equals("Changkat Corner"));
        assertEquals(10, list.getAdapter().getCount());
        assertTrue(BackendServer.lastRequest().contains("&country_id=2"));
        assertEquals(2, DrinkApplication.getUserCountryPref());

        // Position 2 of the tag spinner is Live Music; the space is sent URL-encoded as %20 after
        // the country filter.
        tag.setSelection(2, false);
        waitFor("live music in Malaysia", () -> !loading() && list.getAdapter().getCount() == 2);
        assertTrue(BackendServer.lastRequest().contains("country_id=2&tag=Live%20Music"));
        assertEquals("Telawi Groove", text(row(list, 0), R.id.company_name));

        // Position 0 drops country_id from the request and saves 0 as the country, while the tag
        // filter stays.
        country.setSelection(0, false);
        waitFor("live music anywhere", () -> !loading() && list.getAdapter().getCount() == 9);
        assertFalse(BackendServer.lastRequest().contains("country_id"));
        assertEquals(0, DrinkApplication.getUserCountryPref());
        ((CompanyListFragment) shown(dash)).onRefresh();
        waitFor("the refreshed list", () -> !loading() && list.getAdapter().getCount() == 9);
        // A refresh keeps the current tag filter, so the request still ends with it.
        assertTrue(BackendServer.lastRequest().endsWith("&tag=Live%20Music"));
    }

    @Test
    public void followFromARowTogglesTheBookmarkAndRefreshesTheRow() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        ListView list = settled(dash);
        View quay = row(list, 0);
        // The tag flips and the toast shows at once; the row's new count comes from a reload of
        // that one outlet.
        quay.findViewById(R.id.follow_tag).performClick();
        assertTrue(quay.findViewById(R.id.follow_tag).isActivated());
        assertEquals("You are now following this outlet.", lastToast());
        waitFor("the refreshed row", () -> text(row(list, 0), R.id.count_follower).equals("2 Followers"));
        // The reload asks for outlet 1 alone by id, not a whole page.
        assertTrue(BackendServer.lastRequest().startsWith("GET /api/v2/company/1?"));
        assertTrue(row(list, 0).findViewById(R.id.follow_tag).isActivated());

        View lantern = row(list, 1);
        lantern.findViewById(R.id.follow_tag).performClick();
        assertFalse(lantern.findViewById(R.id.follow_tag).isActivated());
        assertEquals("You stopped following this outlet.", lastToast());
        waitFor("the refreshed row", () -> text(row(list, 1), R.id.count_follower).equals("1 Follower"));
        assertFalse(row(list, 1).findViewById(R.id.follow_tag).isActivated());
    }

    @Test
    public void searchListsTheCountrysMatchesOpensOneAndClosesBackToTheList() throws Exception {
        // The saved country 1 is set before login, so both the search and the dashboard's country
        // spinner start from it.
        DrinkApplication.saveUserCountryPref(1);
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        settled(dash);
        shadowOf(dash).clickMenuItem(R.id.search);
        waitFor("the search screen", () -> shown(dash) instanceof SearchFragment);

        Intent search = new Intent(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, "a");
        // Delivers a search with query "a" the way the system hands it to the activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(dash, search);
        ListView results = (ListView) dash.findViewById(R.id.search_listview);
        waitFor("ten matches", () -> results.getAdapter() != null && results.getAdapter().getCount() == 10);
        // Search pages also go ten at a time and ask only for active outlets, filtered by the
        // saved country.
        assertTrue(BackendServer.lastRequest().contains("skip=0&limit=10&status=active"));
        assertTrue(BackendServer.lastRequest().contains("&country_id=1&q=a"));

        // Position 1 in the results opens outlet 2.
        results.performItemClick(row(results, 1), 1, results.getAdapter().getItemId(1));
        Intent details = shadowOf(dash).getNextStartedActivity();
        assertEquals(CompanyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getIntExtra("company_id", 0));
        leaveAndComeBack(dash);
        // Coming back keeps the search results, and paging on them brings the total to twelve.
        scrollUntil(results, 12);
        assertEquals("East Coast Palms", text(row(results, 11), R.id.company_name));

        View searchView = shadowOf(dash).getOptionsMenu().findItem(R.id.search).getActionView();
        // Closing the search returns to the outlet list.
        searchView.findViewById(R.id.search_close_btn).performClick();
        // The main looper is stepped one task at a time so the list is caught when its rows first
        // show, before any later reload can change them.
        ListView list = firstRowsShown(dash);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("The Quay Cellar", text(row(list, 0), R.id.company_name));
        settled(dash);
        Spinner country = (Spinner) dash.findViewById(R.id.country_spinner);
        // The country spinner still shows the saved country, Singapore (id 1).
        assertEquals("Singapore", text(country.getSelectedView(), android.R.id.text1));
    }

    @Test
    public void aRecycledRowShowsAnOutletWithoutCoverTagsOrFollowersAsSuch() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        ListView list = settled(dash);
        View lantern = row(list, 1); // a cover, two tags, followed by alice
        ((CompanyListAdapter) list.getAdapter()).addData(new JSONArray().put(
                new JSONObject("{id: 29, name: 'New Bar', reviews: [], details: {}}")));
        // Position 10 is the outlet just appended; drawing it into the recycled row must clear the
        // old cover, tags and follow state.
        View row = list.getAdapter().getView(10, lantern, list);
        assertEquals("New Bar", text(row, R.id.company_name));
        assertNull(row.findViewById(R.id.company_cover_photo).getTag(Constants.TAG_URL));
        assertEquals(0, ((ViewGroup) row.findViewById(R.id.tags)).getChildCount());
        assertFalse(row.findViewById(R.id.follow_tag).isActivated());
    }

    @Test
    public void refreshOrCountryAskedWhileAPageLoadsOrAfterAMissedAnswerIsNotLost() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        ListView list = settled(dash);
        CompanyListFragment outlets = (CompanyListFragment) shown(dash);
        SwipeRefreshLayout layout = (SwipeRefreshLayout) dash.findViewById(R.id.swipe_refresh_layout);
        // Selecting row 9 and laying out asks for the second page.
        list.setSelection(9);
        layOut(list, 480, 800); // the next page is asked for
        layout.setRefreshing(true);
        // The refresh is asked for while that page is still loading.
        outlets.onRefresh();
        // The wait expects the list to end at 20 rows with the spinner off.
        waitFor("the next page", () -> !loading() && list.getAdapter().getCount() == 20);
        assertFalse(layout.isRefreshing());

        // Malaysia chosen while the next page loads
        ((Spinner) dash.findViewById(R.id.country_spinner)).setSelection(2, false);
        // The country changes while the next page loads; the list must end up on Malaysia's first
        // page, starting at outlet 16, not on the old page.
        list.setSelection(19);
        layOut(list, 480, 800);
        waitFor("Malaysia's outlets", () -> !loading() && list.getAdapter().getItemId(0) == 16);
        assertEquals(10, list.getAdapter().getCount());

        // away while a page loads, its answer missed: a refresh still goes out
        list.setSelection(9);
        layOut(list, 480, 800);
        awayWhileAnswered(dash);
        // The refresh must still go out: the list empties and refills with the first page.
        outlets.onRefresh();
        assertEquals(0, list.getAdapter().getCount());
        waitFor("the first page again", () -> !loading() && list.getAdapter().getCount() == 10);
    }

    // ---- helpers ----

    private static Fragment shown(DashBoardActivity dash) {
        // The fragment currently in the dashboard's container.
        return dash.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The Outlets list with its spinners filled and laid out (a first selection may reload) and no load pending. */
    private static ListView settled(DashBoardActivity dash) throws Exception {
        waitFor("the outlets list", () -> dash.findViewById(R.id.company_listview) != null);
        ListView list = (ListView) dash.findViewById(R.id.company_listview);
        Spinner country = (Spinner) dash.findViewById(R.id.country_spinner);
        Spinner tag = (Spinner) dash.findViewById(R.id.tags_spinner);
        // Four country entries and nine tag entries mean both spinners are filled.
        waitFor("the spinners", () -> country.getAdapter().getCount() == 4 && tag.getAdapter().getCount() == 9);
        // Laying out the spinners lets them report their first selection, which may start a
        // reload; the next wait lets it finish.
        layOut(country, 240, 48);
        layOut(tag, 240, 48);
        waitFor("the first page", () -> list.getAdapter() != null && !loading());
        return list;
    }

    /** Runs the main looper one task at a time until the Outlets list first shows rows. */
    private static ListView firstRowsShown(DashBoardActivity dash) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Gives up after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        ListView list;
        while ((list = (ListView) dash.findViewById(R.id.company_listview)) == null || list.getAdapter() == null) {
            assertTrue("no rows shown", System.currentTimeMillis() < end);
            // When the looper is idle, a short sleep lets replies from other threads post their
            // tasks; otherwise exactly one task runs, so the loop stops right after the one that
            // first shows rows.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        return list;
    }

    /** A list load shows a progress dialog until its answer. */
    private static boolean loading() {
        // Only the latest dialog is checked; an older dialog still showing is not seen here.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void layOut(View view, int width, int height) {
        // EXACTLY specs force the given size whatever the view asks for.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Laying out a ListView rebuilds its children for the current selection, which is what
        // calls its scroll listener.
        view.layout(0, 0, width, height);
    }

    /** Shows the last row as a fling to the end does: the list lays out and tells its scroll listener. */
    private static void scrollToEnd(ListView list) throws Exception {
        list.setSelection(list.getAdapter().getCount() - 1);
        layOut(list, 480, 800);
        waitFor("the list loaded", () -> !loading());
    }

    private static void scrollUntil(ListView list, int rows) throws Exception {
        // At most four pages are asked for, which is enough to pass 28 rows from 10.
        for (int i = 0; i < 4 && list.getAdapter().getCount() < rows; i++) {
            scrollToEnd(list);
        }
        assertEquals(rows, list.getAdapter().getCount());
    }

    /** Rows are the outlets 1, 2, 3, ... once each. */
    private static void assertInOrder(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Position i must hold outlet i + 1: position 0 is outlet 1, position 27 is outlet 28.
            assertEquals(i + 1, list.getAdapter().getItemId(i));
        }
    }

    /** The dashboard goes to the background (an outlet's screen over it) and comes back. */
    private static void leaveAndComeBack(DashBoardActivity dash) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(dash);
        instrumentation.callActivityOnStop(dash);
        instrumentation.callActivityOnRestart(dash);
        instrumentation.callActivityOnStart(dash);
        instrumentation.callActivityOnResume(dash);
        // The shown fragment must be resumed and no load left pending before the test goes on.
        waitFor("the dashboard back", () -> shown(dash).isResumed() && !loading());
    }
}
