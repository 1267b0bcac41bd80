/*
 * Checks the start screen while signed out: both buttons open LoginSignUpActivity, with IS_SIGNUP
 * true for sign-up and false for log-in. It also checks that a token accepted by BackendServer
 * makes the start screen finish at once and open the dashboard.
 */
package com.peldaren.drink29;

import android.widget.Button;

import com.peldaren.drink29.activity.DashBoardActivity;
import com.peldaren.drink29.activity.FBLoginActivity;
import com.peldaren.drink29.activity.LoginSignUpActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartScreenTest extends AppTestCase {

    @Test
    public void signedOutStartShowsLoginAndSignUp() {
        FBLoginActivity start = Robolectric.buildActivity(FBLoginActivity.class).setup().get();
        assertEquals("Login", ((Button) start.findViewById(R.id.login_btn)).getText().toString());
        assertEquals("Sign Up", ((Button) start.findViewById(R.id.signup_btn)).getText().toString());

        click(start, R.id.signup_btn);
        LoginSignUpActivity signUp = startNext(start, LoginSignUpActivity.class);
        // The defaults are chosen opposite to the expected value, so a missing extra fails the
        // assert.
        assertTrue(signUp.getIntent().getBooleanExtra(LoginSignUpActivity.IS_SIGNUP, false));
        click(start, R.id.login_btn);
        LoginSignUpActivity login = startNext(start, LoginSignUpActivity.class);
        assertEquals(false, login.getIntent().getBooleanExtra(LoginSignUpActivity.IS_SIGNUP, true));
    }

    @Test
    public void savedTokenGoesStraightToTheDashboard() {
        // tokenFor records a new token in BackendServer, so the saved token is valid when the app
        // checks it.
        DrinkApplication.saveUserToken(stub.backend.BackendServer.tokenFor("alice@example.com"));
        FBLoginActivity start = Robolectric.buildActivity(FBLoginActivity.class).setup().get();
        assertTrue(start.isFinishing());
        assertEquals(DashBoardActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }
}
