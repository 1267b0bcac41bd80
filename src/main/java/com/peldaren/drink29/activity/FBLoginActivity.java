/*
 * The start screen. A saved token means the user is signed in, so the dashboard opens at once and
 * this screen finishes. Otherwise it offers Login and Sign Up, both opening LoginSignUpActivity with
 * the matching IS_SIGNUP flag; this screen stays below it, so Up there comes back here.
 */
package com.peldaren.drink29.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;

public class FBLoginActivity extends ActionBarActivity {

    public static final String TAG = FBLoginActivity.class.getSimpleName();

    private Button mLoginButton;
    private Button mSignUpButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DrinkApplication.getUserToken() != null) {
            Intent dashBoardIntent = new Intent(this, DashBoardActivity.class);
            startActivity(dashBoardIntent);
            finish();
            return;
        }

        setContentView(R.layout.activity_fblogin);

        mLoginButton = (Button) findViewById(R.id.login_btn);
        mSignUpButton = (Button) findViewById(R.id.signup_btn);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginSignUp(false);
            }
        });

        mSignUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoginSignUp(true);
            }
        });
    }

    private void startLoginSignUp(boolean isSignUp) {
        Intent loginSignUpIntent = new Intent(this, LoginSignUpActivity.class);
        loginSignUpIntent.putExtra(LoginSignUpActivity.IS_SIGNUP, isSignUp);
        startActivity(loginSignUpIntent);
    }
}
