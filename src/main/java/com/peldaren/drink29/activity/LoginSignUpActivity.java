/*
 * Shows one screen for either login or sign-up, chosen by a boolean extra that defaults to login.
 * The flag sets the toolbar title and is passed to the LoginSignUpFragment placed in the
 * container, and the Up button simply finishes.
 */
package com.peldaren.drink29.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.peldaren.drink29.R;
import com.peldaren.drink29.fragments.LoginSignUpFragment;

public class LoginSignUpActivity extends ActionBarActivity {

    public static final String IS_SIGNUP = "is_signup";
    public static final String TAG = LoginSignUpActivity.class.getSimpleName();

    private boolean mIsSignUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_sign_up);

        // A missing extra means login.
        mIsSignUp = getIntent().getBooleanExtra(IS_SIGNUP, false);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title comes from the flag, e.g. true gives "SignUp".
        toolbar.setTitle(mIsSignUp ? "SignUp" : "Login");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        Fragment loginSignUpFragment = LoginSignUpFragment.newInstance(mIsSignUp);
        // replace rather than add, so the container ends up with a single fragment even if the
        // manager restored one after recreation.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, loginSignUpFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login_sign_up, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen and returns to whatever launched it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
