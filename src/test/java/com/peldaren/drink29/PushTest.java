/*
 * Tests the app's push handling under Robolectric: registration after log-in, the rule that a
 * stored registration id counts only for the app version that saved it, and turning a received
 * message into a notification. The app starts an IntentService but no worker thread runs it, so
 * each test calls handle right after the step that should start the service. handle checks which
 * service was queued and runs its onHandleIntent on the test thread. The tests read what
 * registration left behind from DrinkApplication's stored values and from BackendServer.
 */
package com.peldaren.drink29;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.FBLoginActivity;
import com.peldaren.drink29.gcm.GCMManager;
import com.peldaren.drink29.gcm.GcmIntentService;
import com.peldaren.drink29.gcm.GcmRegistrationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTestCase {

    /**
     * Broadcast action the tests send; after each send they expect GcmIntentService to be the next
     * started service.
     */
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void signInRegistersThePushIdWithTheBackend() throws Exception {
        logIn("alice@example.com", "secret");
        // logIn is expected to have queued GcmRegistrationIntentService, and handle fails if a
        // different service, or none, was started.
        handle(GcmRegistrationIntentService.class);
        waitFor("the stored registration id", new Callable<Boolean>() {
            public Boolean call() {
                return DrinkApplication.getGcmRegId(mApp) != null;
            }
        });
        // BackendServer keeps the push_token from the app's user/push call, so this is the id the
        // backend saw, not the one stored on the device.
        String regId = BackendServer.pushTokenOf("alice@example.com");
        assertNotNull(regId);
        assertEquals(regId, DrinkApplication.getGcmRegId(mApp));
        // The version is saved with the id, so a later start with the same version finds a valid
        // id and registers nothing.
        assertEquals(GCMManager.getAppVersion(mApp), DrinkApplication.getAppVersion(mApp));

        // the next start with the id stored for this version registers nothing
        startNext(Robolectric.buildActivity(FBLoginActivity.class).setup().get(), DashBoardActivity.class);
        // getNextStartedService removes the intent it returns, so null here means nothing was
        // started after the registration service handled above.
        assertNull(shadowOf(mApp).getNextStartedService());
    }

    @Test
    public void aStoredIdHoldsOnlyForTheVersionThatGotIt() {
        // The test starts with no stored id.
        assertNull(GCMManager.getRegistrationId(mApp));
        int version = GCMManager.getAppVersion(mApp);
        DrinkApplication.saveGcmRegId(mApp, "id-1");
        DrinkApplication.saveAppVersion(version, mApp);
        assertEquals("id-1", GCMManager.getRegistrationId(mApp));
        // With the id and the current version both stored, checkForRegistrationId must start no
        // service.
        GCMManager.checkForRegistrationId(mApp);
        assertNull(shadowOf(mApp).getNextStartedService());

        // Saving a version one lower acts like an app update. The stored "id-1" is then no longer
        // returned, and checking starts registration again.
        DrinkApplication.saveAppVersion(version - 1, mApp);
        assertNull(GCMManager.getRegistrationId(mApp));
        GCMManager.checkForRegistrationId(mApp);
        assertEquals(GcmRegistrationIntentService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aPushMessageIsShownAsANotificationThatOpensTheApp() throws Exception {
        NotificationManager notifications =
                (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);

        // A deleted_messages type must show nothing, even though a message text is attached.
        mApp.sendBroadcast(new Intent(RECEIVE).putExtra("message_type", "deleted_messages")
                .putExtra("message", "ignored"));
        handle(GcmIntentService.class);
        assertEquals(0, shadowOf(notifications).size());

        // A message with no message_type becomes exactly one notification, whose title and text
        // are checked below.
        mApp.sendBroadcast(new Intent(RECEIVE).putExtra("message", "Happy hour at Lantern Roof"));
        handle(GcmIntentService.class);
        assertEquals(1, shadowOf(notifications).size());
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The expected title contains two spaces, so it must match the app's string character for
        // character.
        assertEquals("DrinkCard  Notification", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Happy hour at Lantern Roof", notification.extras.getString(Notification.EXTRA_TEXT));
        // The content PendingIntent must launch an activity, and the component it launches is
        // FBLoginActivity.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(FBLoginActivity.class.getName(), opens.getComponent().getClassName());
    }

    /** Runs the intent service the app started next, as the platform would on its worker thread. */
    private void handle(Class<? extends IntentService> type) throws Exception {
        // Idling the main looper first runs the broadcast deliveries and posted work that start
        // the service, so the lookup below can find it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Building the service calls its onCreate before the intent is handled, which matches the
        // order the platform uses.
        Service service = Robolectric.buildService(type, started).create().get();
        // onHandleIntent is protected and abstract on IntentService. Looking it up there and
        // calling setAccessible lets the call go through the subclass's override.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, started);
    }
}
