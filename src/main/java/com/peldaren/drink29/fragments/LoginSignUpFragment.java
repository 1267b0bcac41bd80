/*
 * One fragment serves both the sign-up and the login form, and the boolean argument from
 * newInstance picks which one. Text watchers copy each field's text into the member strings,
 * storing null while a field is empty. On every keystroke they enable the button only when all
 * fields the mode requires are filled. A tap sends those strings through AQuery to the backend. On
 * success the response is stored through DrinkApplication, and the dashboard opens and replaces
 * the host activity. A 400 response is reported as a toast. Login mode also offers a
 * password-reset request for the typed email.
 */
package com.peldaren.drink29.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;
import com.peldaren.drink29.activity.DashBoardActivity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginSignUpFragment extends Fragment {

    /**
     * The four field keys serve as Bundle keys in onSaveInstanceState, as request parameter names,
     * and as the tags that setupTextWatcher compares case-insensitively.
     */
    public static final String IS_SIGNUP = "is_signup";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String PASSWORD = "password";
    public static final String EMAIL = "email";
    public static final String TAG = LoginSignUpFragment.class.getSimpleName();
    private Button mSignUpLoginBtn;
    /**
     * Read from the arguments in onViewCreated; the text watchers, the click handler and the
     * visibility setup all branch on it.
     */
    private boolean mIsSignUp;
    private ImageButton mForgotPasswordBtn;
    /**
     * Each holds null while its field is empty, so the Utility.isTextEmpty checks also treat a
     * field that was never touched as empty.
     */
    private String mFirstName, mLastName, mPassword, mEmail;
    private AQuery mAq;

    /**
     * The flag is stored in the arguments so that it survives re-creation; onViewCreated calls
     * getArguments() without a null check, so the fragment must be built here.
     */
    public static Fragment newInstance(boolean isSignUp) {
        Fragment fragment = new LoginSignUpFragment();
        Bundle args = new Bundle();
        args.putBoolean(IS_SIGNUP, isSignUp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mIsSignUp = getArguments().getBoolean(IS_SIGNUP);
        mSignUpLoginBtn = (Button) view.findViewById(R.id.signup_login_btn);
        mForgotPasswordBtn = (ImageButton) view.findViewById(R.id.forgot_password_btn);
        // Both login and registerAccount issue their requests through this one AQuery, which is
        // tied to the host activity.
        mAq = new AQuery(getActivity());
        // Name watchers are attached only in sign-up mode. In login mode the name fields are
        // hidden, and mFirstName and mLastName are never set by typing.
        if (mIsSignUp) {
            mForgotPasswordBtn.setVisibility(View.GONE);
            mSignUpLoginBtn.setText("Sign Up");
            setupTextWatcher((EditText) view.findViewById(R.id.first_name_edittext),
                    FIRST_NAME);
            setupTextWatcher((EditText) view.findViewById(R.id.last_name_edittext),
                    LAST_NAME);
        } else {
            mForgotPasswordBtn.setVisibility(View.VISIBLE);
            mForgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mEmail mirrors the email field, so the reset request goes out only after
                    // something has been typed there.
                    if (Utility.isTextEmpty(mEmail)) {
                        Utility.createToast(
                                LoginSignUpFragment.this.getActivity(),
                                "We need your email to reset your password"
                        );
                    } else {
                        BackendManager.postUserForgotPassword(
                                LoginSignUpFragment.this.getActivity(),
                                mEmail
                        );
                    }
                }
            });
            mSignUpLoginBtn.setText("Login");
            // hide sign up elements
            view.findViewById(R.id.first_name_edittext).setVisibility(View.GONE);
            view.findViewById(R.id.last_name_edittext).setVisibility(View.GONE);
        }
        // Email and password are watched in both modes because both forms require them.
        setupTextWatcher((EditText) view.findViewById(R.id.email_edittext),
                EMAIL);
        setupTextWatcher((EditText) view.findViewById(R.id.password_edittext),
                PASSWORD);
        // Restored values replace the strings only. The button state is recomputed the next time a
        // watched field fires.
        if (savedInstanceState != null) {
            mFirstName = savedInstanceState.getString(FIRST_NAME);
            mLastName = savedInstanceState.getString(LAST_NAME);
            mPassword = savedInstanceState.getString(PASSWORD);
            mEmail = savedInstanceState.getString(EMAIL);
        }
        // One listener serves both modes and dispatches on mIsSignUp at tap time.
        mSignUpLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsSignUp) {
                    registerAccount();
                } else {
                    login();
                }
            }
        });
        // setOnClickListener makes the button clickable; the untouched form's button takes no tap
        mSignUpLoginBtn.setClickable(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // All four values are written even when null; in login mode the name entries stay null
        // unless they were restored earlier.
        outState.putString(FIRST_NAME, mFirstName);
        outState.putString(LAST_NAME, mLastName);
        outState.putString(PASSWORD, mPassword);
        outState.putString(EMAIL, mEmail);
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns null for text that Utility.isTextEmpty treats as empty. Otherwise it returns the
     * text as a String, so the fields hold either null or a non-empty value.
     */
    private String nullIfEmpty(CharSequence s) {
        return Utility.isTextEmpty(s.toString()) ? null : s.toString();
    }

    /**
     * editTextType selects which member string this field updates. Every watcher then re-checks
     * every required field, so the button state never depends only on the field that just changed.
     */
    private void setupTextWatcher(EditText editText, final String editTextType) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Password and email are updated in both modes; the name tags are handled only in
                // the sign-up branch below.
                if (PASSWORD.equalsIgnoreCase(editTextType)) {
                    mPassword = nullIfEmpty(s);
                } else if (EMAIL.equalsIgnoreCase(editTextType)) {
                    mEmail = nullIfEmpty(s);
                }

                // Example: in sign-up mode, with email, password and first name filled but the
                // last name empty, the first condition holds. The button gets the disabled
                // background and stops taking taps until the last name is typed.
                if (mIsSignUp) {
                    if (FIRST_NAME.equalsIgnoreCase(editTextType)) {
                        mFirstName = nullIfEmpty(s);
                    } else if (LAST_NAME.equalsIgnoreCase(editTextType)) {
                        mLastName = nullIfEmpty(s);
                    }

                    /* change button */
                    if (Utility.isTextEmpty(mEmail) || Utility.isTextEmpty(mPassword) ||
                            Utility.isTextEmpty(mFirstName) || Utility.isTextEmpty(mLastName)) {
                        mSignUpLoginBtn.setBackgroundResource(R.drawable.disabled_signup_login_btn_bg);
                        mSignUpLoginBtn.setClickable(false);
                    } else {
                        mSignUpLoginBtn.setBackgroundResource(R.drawable.signup_login_btn_bg);
                        mSignUpLoginBtn.setClickable(true);
                    }
                } else {
                    /* change button */
                    if (Utility.isTextEmpty(mEmail) || Utility.isTextEmpty(mPassword)) {
                        mSignUpLoginBtn.setBackgroundResource(R.drawable.disabled_signup_login_btn_bg);
                        mSignUpLoginBtn.setClickable(false);
                    } else {
                        mSignUpLoginBtn.setBackgroundResource(R.drawable.signup_login_btn_bg);
                        mSignUpLoginBtn.setClickable(true);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Sends the current email and password to BASE_URL + "user/login" and handles the reply on the
     * callback.
     */
    private void login() {
        String url = DrinkApplication.BASE_URL + "user/login";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(PASSWORD, mPassword);
        params.put(EMAIL, mEmail);
        mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                try {
                    // A 200 stores the returned user and leaves for the dashboard. A 400 carries a
                    // JSON error body in status.getError(). Any other code shows nothing.
                    if (status.getCode() == 200) {
                        processUserInfoData(object);
                        launchDashBoardActivity();
                    } else if (status.getCode() == 400) {
                        // bad request
                        String msg = status.getError();
                        JSONObject errorMsg = new JSONObject(msg);
                        // Only the error values user_not_found and password_incorrect produce a
                        // message; any other value in a 400 body is ignored.
                        if ("user_not_found".equalsIgnoreCase(errorMsg.getString("error"))) {
                            Utility.createToast(
                                    LoginSignUpFragment.this.getActivity(),
                                    "This email is not registered yet"
                            );
                        } else if ("password_incorrect".equalsIgnoreCase(errorMsg.getString("error"))) {
                            Utility.createToast(
                                    LoginSignUpFragment.this.getActivity(),
                                    "Your password is incorrect"
                            );
                        }
                    }
                } catch (JSONException e) {
                    // A 400 body that is not JSON or lacks "error" lands here and shows no
                    // message.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts all four fields to BASE_URL + "user". A 200 reply goes through the same path as a
     * login, so it must carry the same user object.
     */
    private void registerAccount() {
        String url = DrinkApplication.BASE_URL + "user";
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put(PASSWORD, mPassword);
        params.put(EMAIL, mEmail);
        params.put(FIRST_NAME, mFirstName);
        params.put(LAST_NAME, mLastName);
        mAq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>() {
            @Override
            public void callback(String url, JSONObject object, AjaxStatus status) {
                super.callback(url, object, status);
                // Every 400 is reported as an already registered email, whatever the body says.
                if (status.getCode() == 200) {
                    processUserInfoData(object);
                    launchDashBoardActivity();
                } else if (status.getCode() == 400) {
                    // bad request
                    Utility.createToast(
                            LoginSignUpFragment.this.getActivity(),
                            "This email has already been registered"
                    );
                }
            }
        });
    }

    /**
     * The six required keys are read before anything is saved. A missing key throws before any
     * save, so no partial user is stored. The exception is caught here, so the callers still go on
     * to the dashboard.
     */
    private void processUserInfoData(JSONObject object) {
        try {
            String email = object.getString("email");
            int userID = object.getInt("id");
            String firstName = object.getString("first_name");
            String lastName = object.getString("last_name");
            String name = object.getString("name");
            String token = object.getString("token");

            // The profile photo URL is saved only when both image_id and image are non-null;
            // otherwise any previously saved URL is left as it was.
            if (!object.isNull("image_id")) {
                if (!object.isNull("image")) {
                    String photoUrl = object.getJSONObject("image").getString("url");
                    DrinkApplication.saveUserProfileUrl(photoUrl);
                }
            }

            // Besides the separate values, the whole response is kept as a string through
            // saveUserData.
            DrinkApplication.saveAppUsername(name);
            DrinkApplication.saveUserFirstName(firstName);
            DrinkApplication.saveUserLastName(lastName);
            DrinkApplication.saveUserEmail(email);
            DrinkApplication.saveUserID(userID);
            DrinkApplication.saveUserToken(token);
            DrinkApplication.saveUserData(object.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void launchDashBoardActivity() {
        Intent dashBoardActivityIntent = new Intent(getActivity(), DashBoardActivity.class);
        startActivity(dashBoardActivityIntent);
        // Finishing the host removes the login screen from the back stack, so Back from the
        // dashboard does not return to it.
        getActivity().finish();
    }
}
