/*
 * Drives sign-up, log-in, password reset and logout through the real screens, typing into fields
 * and clicking buttons, against the local BackendServer over HTTP. Server answers arrive
 * asynchronously, so each test waits with waitFor, or with waitForToast, before it checks toasts,
 * finished activities or the user data DrinkApplication stored. openForm opens the shared form
 * from a fresh start screen in either sign-up or log-in mode. statusOf asks the server directly
 * whether a token is still accepted.
 */
package com.peldaren.drink29;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.FBLoginActivity;
import com.peldaren.drink29.activity.LoginSignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTestCase {

    @Test
    public void signUpFromStartLandsOnOutletsFromTheBackend() throws Exception {
        final LoginSignUpActivity signUp = openForm(R.id.signup_btn);
        Button button = (Button) signUp.findViewById(R.id.signup_login_btn);
        // A disabled button is recognised by its background drawable together with isClickable
        // being false.
        assertDisabled(button);
        // a tap on the untouched form sends nothing
        long now = SystemClock.uptimeMillis();
        // Raw touch events are used here because performClick would fire the click listener even
        // on a button that is not clickable, while a touch on a non-clickable view does not.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idleFor(500);
        // lastRequest stays null only if no HTTP request reached the server during the wait.
        assertNull(BackendServer.lastRequest());
        // The button is enabled only once all four fields hold text. Emptying the last name
        // disables it again, and retyping it enables it again.
        type(signUp, R.id.first_name_edittext, "Dana");
        assertDisabled(button);
        type(signUp, R.id.last_name_edittext, "Lee");
        assertDisabled(button);
        type(signUp, R.id.email_edittext, "dana@example.com");
        assertDisabled(button);
        type(signUp, R.id.password_edittext, "pw123");
        assertEnabled(button);
        type(signUp, R.id.last_name_edittext, "");
        assertDisabled(button);
        type(signUp, R.id.last_name_edittext, "Lee");
        assertEnabled(button);

        button.performClick();
        waitFor("the sign-up answer", new Callable<Boolean>() {
            public Boolean call() {
                // The form finishes itself once the sign-up answer has been handled, so this marks
                // the point where the stored user can be read.
                return signUp.isFinishing();
            }
        });
        assertEquals("dana@example.com", DrinkApplication.getUserEmail());
        assertEquals("Dana", DrinkApplication.getUserFirstName());
        assertEquals("Lee", DrinkApplication.getUserLastName());
        assertEquals("Dana Lee", DrinkApplication.getUserName());
        // A 200 answer shows the backend accepts the token the app saved.
        assertEquals(200, statusOf("user/me?token=" + DrinkApplication.getUserToken()));

        DashBoardActivity dashboard = startNext(signUp, DashBoardActivity.class);
        final ListView outlets = (ListView) dashboard.findViewById(R.id.company_listview);
        waitFor("the outlet rows", new Callable<Boolean>() {
            public Boolean call() {
                return outlets.getAdapter() != null && outlets.getAdapter().getCount() > 0;
            }
        });
        ListAdapter rows = outlets.getAdapter();
        // Both the count and the first name come from the server's seed data and its id order.
        assertEquals(10, rows.getCount());
        assertEquals("The Quay Cellar", ((TextView) rows.getView(0, null, outlets)
                .findViewById(R.id.company_name)).getText().toString());
    }

    @Test
    public void signUpWithTakenEmailShowsToast() throws Exception {
        LoginSignUpActivity signUp = openForm(R.id.signup_btn);
        type(signUp, R.id.first_name_edittext, "Al");
        type(signUp, R.id.last_name_edittext, "Ice");
        // This email already belongs to a seeded account, so the server answers email_taken and
        // the app shows a toast.
        type(signUp, R.id.email_edittext, "alice@example.com");
        type(signUp, R.id.password_edittext, "other");
        click(signUp, R.id.signup_login_btn);
        waitForToast("This email has already been registered");
        // A failed sign-up leaves the form open and stores no token.
        assertFalse(signUp.isFinishing());
        assertNull(DrinkApplication.getUserToken());
    }

    @Test
    public void logInWithRightPasswordOpensDashboard() throws Exception {
        DashBoardActivity dashboard = logIn("alice@example.com", "secret");
        assertEquals("Outlets", dashboard.getSupportActionBar().getTitle().toString());
        assertEquals("alice@example.com", DrinkApplication.getUserEmail());
        assertEquals("Alice", DrinkApplication.getUserFirstName());
    }

    @Test
    public void logInErrorsShowTheirToasts() throws Exception {
        // The same log-in form is used twice: first with an email that is not registered, then
        // with a registered email and a wrong password. Each attempt must show its own toast.
        LoginSignUpActivity login = openForm(R.id.login_btn);
        type(login, R.id.email_edittext, "nobody@example.com");
        type(login, R.id.password_edittext, "secret");
        click(login, R.id.signup_login_btn);
        waitForToast("This email is not registered yet");

        type(login, R.id.email_edittext, "alice@example.com");
        type(login, R.id.password_edittext, "wrong");
        click(login, R.id.signup_login_btn);
        waitForToast("Your password is incorrect");
        assertFalse(login.isFinishing());
        assertNull(DrinkApplication.getUserToken());
    }

    @Test
    public void forgotPasswordToasts() throws Exception {
        LoginSignUpActivity login = openForm(R.id.login_btn);
        // With an empty email the toast appears at once, without a wait, so it is read directly.
        click(login, R.id.forgot_password_btn);
        assertEquals("We need your email to reset your password", lastToast());

        type(login, R.id.email_edittext, "bob@example.com");
        click(login, R.id.forgot_password_btn);
        waitForToast("Check your email to reset the password");

        // Reset for an unknown email gets a 404 from the server and its own toast.
        type(login, R.id.email_edittext, "nobody@example.com");
        click(login, R.id.forgot_password_btn);
        waitForToast("No account is found with this email");
    }

    @Test
    public void logoutFromProfileClearsUserAndRestartsAtStart() throws Exception {
        final DashBoardActivity dashboard = logIn("carol@example.com", "password1");
        String token = DrinkApplication.getUserToken();
        ListView drawer = (ListView) dashboard.findViewById(R.id.left_drawer);
        // Row 4 of the drawer is expected to open the screen that holds signout_btn. idleFor lets
        // that screen appear before the click.
        drawer.performItemClick(drawer.getAdapter().getView(4, null, drawer), 4, 4);
        idleFor(200);
        click(dashboard, R.id.signout_btn);

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        // Logout needs a confirmation dialog, and the positive button confirms it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the logout answer", new Callable<Boolean>() {
            public Boolean call() {
                return dashboard.isFinishing();
            }
        });
        // The server drops the token on logout, so the old token now gets 401.
        assertEquals(401, statusOf("user/me?token=" + token));
        assertNull(DrinkApplication.getUserToken());
        assertNull(DrinkApplication.getUserEmail());

        Intent next = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FBLoginActivity.class.getName(), next.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that both are set, while other flags may also be present.
        assertEquals(flags, next.getFlags() & flags);
    }

    /**
     * Builds a fresh start screen and clicks the chosen button, which decides whether the returned
     * form is in sign-up or log-in mode.
     */
    private static LoginSignUpActivity openForm(int buttonId) {
        FBLoginActivity start = Robolectric.buildActivity(FBLoginActivity.class).setup().get();
        click(start, buttonId);
        return startNext(start, LoginSignUpActivity.class);
    }

    /**
     * Waits until the latest toast equals the text exactly. An earlier toast with the same text
     * would also satisfy the wait.
     */
    private static void waitForToast(final String text) throws Exception {
        waitFor("toast " + text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(lastToast());
            }
        });
    }

    private static void assertDisabled(Button button) {
        assertEquals(R.drawable.disabled_signup_login_btn_bg,
                shadowOf(button.getBackground()).getCreatedFromResId());
        assertFalse(button.isClickable());
    }

    private static void assertEnabled(Button button) {
        assertEquals(R.drawable.signup_login_btn_bg,
                shadowOf(button.getBackground()).getCreatedFromResId());
        assertTrue(button.isClickable());
    }

    /** The HTTP status the backend stand-in answers for a GET of this API path. */
    private static int statusOf(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DrinkApplication.BASE_URL + path).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
