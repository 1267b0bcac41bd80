/*
 * Drives the map screen, LocationActivity, under Robolectric. A last known GPS fix sets where the
 * user stands, AccountManager shadows supply the Google account, and the map's markers and
 * BackendServer's last request show what was fetched. The tests cover the account picker reached
 * from the dashboard, showing one outlet from its details screen, when a settled camera leads to a
 * fetch, the map fragment and Google API client across stop and restart, and a stale fetch being
 * dropped. settle moves the main looper's clock on; idleFor and waitFor let real time pass so that
 * answers can arrive.
 */
package com.peldaren.drink29;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.peldaren.drink29.activity.CompanyDetailsActivity;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.LocationActivity;
import com.peldaren.drink29.adapter.TagSpinnerAdapter;
import com.peldaren.drink29.fragments.MapViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MapTest extends AppTestCase {

    private static final LatLng COPPER_STILL = new LatLng(1.2889, 103.8481);   // outlet 3
    private static final LatLng MARINA_TIDE = new LatLng(1.2834, 103.8607);    // outlet 4, ~1.5 km
    private static final LatLng CHANGI = new LatLng(1.3898, 103.9880);         // outlet 13, ~19 km
    private static final LatLng HOLLAND = new LatLng(1.3113, 103.7960);        // outlet 12

    @Test
    public void lookAroundPicksAnAccountAndShowsOutletsAroundTheUser() throws Exception {
        // Set before login so the map opened later finds this fix.
        standAt(COPPER_STILL);
        DashBoardActivity dash = logIn("alice@example.com", "secret");

        final Spinner tags = (Spinner) dash.findViewById(R.id.tags_spinner);
        waitFor("the tags", new Callable<Boolean>() {
            public Boolean call() {
                return tags.getAdapter().getCount() > 2;
            }
        });
        // There is no break, so the last matching row wins; its tag is the category the map
        // receives, checked below.
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            if ("Live Music".equals(((TagSpinnerAdapter) tags.getAdapter()).getTag(i))) {
                tags.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the spinner out

        // no account yet: cancelling the picker closes the map
        shadowOf(dash).clickMenuItem(R.id.location);
        // next checks that the dashboard started LocationActivity and builds it from that intent.
        ActivityController<LocationActivity> cancelled = next(dash);
        // With no Google account saved, the map screen starts the account picker straight away.
        Intent picker = shadowOf(cancelled.get()).getNextStartedActivity();
        // Paused first, as the platform pauses an activity before it delivers a result.
        cancelled.pause();
        shadowOf(cancelled.get()).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertEquals("This application requires a Google account.", lastToast());
        assertTrue(cancelled.get().isFinishing());

        shadowOf(dash).clickMenuItem(R.id.location);
        ActivityController<LocationActivity> map = next(dash);
        assertEquals("Live Music", map.get().getIntent().getStringExtra(LocationActivity.TAG_CATEGORY));
        picker = shadowOf(map.get()).getNextStartedActivity();
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", picker.getComponent().getClassName());
        // Registers the account that the picker result names.
        shadowOf(AccountManager.get(map.get())).addAccount(new Account("alice@gmail.com", "com.google"));
        map.pause();
        shadowOf(map.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@gmail.com"));
        map.resume();
        assertEquals("alice@gmail.com", DrinkApplication.getGoogleAccount());

        // Markers appear only after the camera settles; standing at COPPER_STILL, the nearby
        // outlets show up and the one asserted null does not.
        final GoogleMap googleMap = mapOf(map.get()).getMap();
        settle();
        waitForMarker(googleMap, "The Quay Cellar 30 Merchant Road");
        assertNotNull(marker(googleMap, "Current Location"));
        assertNotNull(marker(googleMap, "Marina Tide Lounge 8 Marina View"));
        assertNull(marker(googleMap, "Lantern Roof 72 Boat Quay"));

        // The user's own marker opens nothing, while an outlet's marker opens that outlet's
        // details with its id.
        googleMap.clickInfoWindow(marker(googleMap, "Current Location"));
        assertNull(shadowOf(map.get()).getNextStartedActivity());
        googleMap.clickInfoWindow(marker(googleMap, "The Quay Cellar 30 Merchant Road"));
        Intent details = shadowOf(map.get()).getNextStartedActivity();
        assertEquals(CompanyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(1, details.getIntExtra("company_id", -1));

        // The client is connected while the map is shown and disconnected by the stop.
        GoogleApiClient client = client(map.get());
        assertTrue(client.isConnected());
        map.pause().stop();
        assertFalse(client.isConnected());
    }

    @Test
    public void outletLocationShowsThatOutlet() throws Exception {
        // With the account saved beforehand, no picker is started.
        saveAccount();
        // Standing at CHANGI, away from the outlet, so the camera target checked below comes from
        // the outlet and not from the fix.
        standAt(CHANGI);
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        final ListView list = (ListView) dash.findViewById(R.id.company_listview);
        waitFor("the outlets", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 1;
            }
        });
        // Position 1 is the second row, which opens outlet 2.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        CompanyDetailsActivity details = startNext(dash, CompanyDetailsActivity.class);
        assertEquals(2, details.getIntent().getIntExtra("company_id", -1));
        shadowOf(details).clickMenuItem(R.id.location);
        final LocationActivity map = next(details).get();
        assertEquals(2, map.getIntent().getIntExtra(LocationActivity.ID, -1));

        final GoogleMap googleMap = mapOf(map).getMap();
        // The title is set when the outlet's data arrives, so this wait also waits for the fetch.
        waitFor("the outlet's name as title", new Callable<Boolean>() {
            public Boolean call() {
                return "Lantern Roof".equals(String.valueOf(map.getSupportActionBar().getTitle()));
            }
        });
        // The camera is centred on the outlet at zoom 15, and only two markers exist: the outlet
        // and the user.
        assertEquals(new LatLng(1.2869, 103.8502), googleMap.getCameraPosition().target);
        assertEquals(15, googleMap.getCameraPosition().zoom, 0);
        assertNotNull(marker(googleMap, "Lantern Roof 72 Boat Quay"));
        assertNotNull(marker(googleMap, "Current Location"));
        assertEquals(2, googleMap.getMarkers().size());
    }

    @Test
    public void settleFetchesOnlyUntouchedOverThreeKmAwayAndNotAfterAMarkerClick() throws Exception {
        // The activity is built directly, without logging in, so the token is saved by hand.
        DrinkApplication.saveUserToken(BackendServer.tokenFor("alice@example.com"));
        saveAccount();
        standAt(COPPER_STILL);
        MapViewFragment fragment = mapOf(Robolectric.buildActivity(LocationActivity.class,
                new Intent().putExtra(LocationActivity.TAG_CATEGORY, "Showing All")).setup().get());
        GoogleMap map = fragment.getMap();
        settle();
        waitForMarker(map, "Copper Still 3C River Valley Road");
        // The last request BackendServer saw, compared later to show that no new fetch went out.
        String fetched = BackendServer.lastRequest();

        // MARINA_TIDE lies within three km of the first fetch, so settling there fetches nothing.
        map.moveCamera(CameraUpdateFactory.newLatLng(MARINA_TIDE));
        settle();
        assertNothingFetchedSince(fetched);

        // held by a finger the map does not settle
        touch(fragment, MotionEvent.ACTION_DOWN);
        map.moveCamera(CameraUpdateFactory.newLatLng(CHANGI));
        settle();
        assertNothingFetchedSince(fetched);
        // The release schedules settling, and the far move now leads to a fetch.
        touch(fragment, MotionEvent.ACTION_UP);
        settle();
        waitForMarker(map, "Changi Driftwood 5 Changi Village Road");
        // The new answer replaces the markers of the earlier fetch.
        assertNull(marker(map, "Copper Still 3C River Valley Road"));

        // Far enough back from CHANGI to fetch around COPPER_STILL again.
        map.moveCamera(CameraUpdateFactory.newLatLng(COPPER_STILL));
        settle();
        waitForMarker(map, "Dempsey Barrel 9 Dempsey Road");
        fetched = BackendServer.lastRequest();
        // the click centres the camera on Dempsey, 4.6 km away; that settle fetches nothing
        map.clickMarker(marker(map, "Dempsey Barrel 9 Dempsey Road"));
        settle();
        assertNothingFetchedSince(fetched);
        // the next one does: Holland is 6 km from the last fetch
        map.moveCamera(CameraUpdateFactory.newLatLng(HOLLAND));
        settle();
        waitForMarker(map, "Holland Hideout 17 Lorong Mambong");
    }

    @Test
    public void leftWhileConnectingOrAfterTheMapComesBackWithOneMap() throws Exception {
        saveAccount();
        // left before the client connected: no map is committed after the stop
        ActivityController<LocationActivity> map = Robolectric.buildActivity(LocationActivity.class)
                .create().start().resume().pause().stop();
        // Gives a late connection time to arrive after the stop.
        idleFor(100);
        map.restart().resume();
        MapViewFragment shown = mapOf(map.get());
        // left and back: the new client connects and the map shown stays the only one
        map.pause().stop().restart().resume();
        idleFor(100);
        assertTrue(client(map.get()).isConnected());
        // The same fragment object is still shown, so no second map was added under the same tag.
        assertSame(shown, mapOf(map.get()));
    }

    @Test
    public void aNewerFetchDropsTheMarkersTheOlderOneStillHadQueued() throws Exception {
        // The paused executor holds AsyncTask background work until runAll, so the test decides
        // when each answer is processed.
        PausedExecutorService worker = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(worker);
        DrinkApplication.saveUserToken(BackendServer.tokenFor("alice@example.com"));
        saveAccount();
        standAt(COPPER_STILL);
        GoogleMap map = mapOf(Robolectric.buildActivity(LocationActivity.class,
                new Intent().putExtra(LocationActivity.TAG_CATEGORY, "Showing All")).setup().get()).getMap();
        settle();
        // The first settle's answer is now waiting on the worker, not yet processed.
        waitFor("the first answer", worker::hasQueuedTasks);
        map.moveCamera(CameraUpdateFactory.newLatLng(CHANGI));
        settle();
        Thread.sleep(300); // the second answer waits on the main thread
        // Lets the older answer finish only after the newer fetch has started.
        worker.runAll(); // the first task queues its markers behind it
        // runAll() >= 0 always holds; it only runs whatever the newer fetch queued before the
        // marker is looked up.
        waitFor("Changi's outlets", () -> worker.runAll() >= 0
                && marker(map, "Changi Driftwood 5 Changi Village Road") != null);
        // Although the older fetch queued its markers, none of them show.
        assertNull(marker(map, "Copper Still 3C River Valley Road"));
    }

    private static void saveAccount() {
        // The account is both known to AccountManager and saved as the app's chosen account.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                .addAccount(new Account("alice@gmail.com", "com.google"));
        DrinkApplication.saveGoogleAccount("alice@gmail.com");
    }

    private static void standAt(LatLng position) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(position.latitude);
        fix.setLongitude(position.longitude);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The shadow makes this the GPS provider's last known fix for every later
        // getLastKnownLocation call.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    private static ActivityController<LocationActivity> next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, as the platform would.
        return Robolectric.buildActivity(LocationActivity.class, intent).setup();
    }

    private static MapViewFragment mapOf(final LocationActivity activity) throws Exception {
        waitFor("the map", new Callable<Boolean>() {
            public Boolean call() {
                // The fragment can be added some time after the activity starts, so this polls
                // until it appears.
                return activity.getSupportFragmentManager().findFragmentByTag("map") != null;
            }
        });
        return (MapViewFragment) activity.getSupportFragmentManager().findFragmentByTag("map");
    }

    /** The pause after which an untouched map counts as settled. */
    private static void settle() {
        // Moves the looper's clock on rather than real time, so delayed posts such as the 500 ms
        // settle task run at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A request would reach the backend stand-in within moments. */
    private static void assertNothingFetchedSince(String fetched) throws Exception {
        // Real time passes here, so an answer coming from another thread would have time to land.
        idleFor(300);
        assertEquals(fetched, BackendServer.lastRequest());
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        return null;
    }

    private static void waitForMarker(final GoogleMap map, final String title) throws Exception {
        waitFor(title, new Callable<Boolean>() {
            public Boolean call() {
                return marker(map, title) != null;
            }
        });
    }

    private static void touch(MapViewFragment fragment, int action) {
        long now = SystemClock.uptimeMillis();
        // One pointer at 10,10 with no meta state; DOWN holds the map and UP lets it go, through
        // the fragment's view.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10, 10, 0);
        fragment.getView().dispatchTouchEvent(event);
        // An event from obtain is recycled once it has been dispatched.
        event.recycle();
    }

    private static GoogleApiClient client(LocationActivity activity) throws Exception {
        // Reads the private field by its name, so renaming mGoogleApiClient breaks these tests.
        Field field = LocationActivity.class.getDeclaredField("mGoogleApiClient");
        field.setAccessible(true);
        return (GoogleApiClient) field.get(activity);
    }
}
