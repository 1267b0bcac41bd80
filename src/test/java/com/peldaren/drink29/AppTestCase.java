package com.peldaren.drink29;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import com.androidquery.callback.AjaxCallback;
import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.FBLoginActivity;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app's screens under Robolectric against the backend stand-in, reseeded for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void startBackend() {
        BackendServer.start();
        BackendServer.reset();
    }

    @After
    public void dropEventBusAndImageFetches() throws Exception {
        // Screens of an earlier test must not answer this test's events.
        Field defaultInstance = EventBus.class.getDeclaredField("defaultInstance");
        defaultInstance.setAccessible(true);
        defaultInstance.set(null, null);
        // An image fetch still under way is dropped with the main looper; AQuery would otherwise
        // queue the next test's requests for that URL behind it for good.
        AjaxCallback.cancel();
    }

    /** Lets the main looper run (and AQuery's answers arrive) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    public static void idleFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Starts the activity that from asked for, as the platform would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void type(Activity activity, int editTextId, String text) {
        ((EditText) activity.findViewById(editTextId)).setText(text);
    }

    public static void click(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        assertNotNull("no view to click", view);
        view.performClick();
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Logs in from the start screen as a user would and returns the dashboard it opens. */
    public static DashBoardActivity logIn(String email, String password) throws Exception {
        FBLoginActivity start = Robolectric.buildActivity(FBLoginActivity.class).setup().get();
        click(start, R.id.login_btn);
        final Activity login = startNext(start, com.peldaren.drink29.activity.LoginSignUpActivity.class);
        type(login, R.id.email_edittext, email);
        type(login, R.id.password_edittext, password);
        click(login, R.id.signup_login_btn);
        waitFor("the dashboard", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return startNext(login, DashBoardActivity.class);
    }

    /** The activity goes to the background, answers under way arrive meanwhile, and it comes back. */
    public static void awayWhileAnswered(Activity activity) throws Exception {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        idleFor(300);
        instrumentation.callActivityOnRestart(activity);
        instrumentation.callActivityOnStart(activity);
        instrumentation.callActivityOnResume(activity);
    }
}
