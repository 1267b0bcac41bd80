/*
 * Shows a map screen only after three gates pass in order: Google Play services are available, a
 * saved Google account exists on the device, and a location client has connected. onResume runs
 * these checks every time. A recoverable services error opens a dialog, and a missing account
 * opens the account picker; both answers arrive in onActivityResult. Once the GoogleApiClient
 * connects, onConnected adds the map fragment, built from the tag and company id read from the
 * launching intent. onStop disconnects the client, and getLocation repeats the checks before
 * reading the last known location.
 */
package com.peldaren.drink29.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.fragments.MapViewFragment;

public class LocationActivity extends ActionBarActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Intent extra key for the company id; when the extra is absent, onCreate stores -1.
     */
    public static final String ID = "id";
    public static final String TAG = LocationActivity.class.getSimpleName();

    /**
     * Intent extra key for an optional category tag that is passed on to the map fragment.
     */
    public static final String TAG_CATEGORY = "tag";

    /**
     * These request codes let onActivityResult tell the services dialog apart from the account
     * picker.
     */
    private final static int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
    private final static int REQUEST_CODE_PICK_ACCOUNT = 1002;

    private int mCompanyId;
    private GoogleApiClient mGoogleApiClient;
    private String mTag;

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the picker or the services dialog.
        // Android delivers onActivityResult before onResume, so an account saved there is seen by
        // this call.
        setUpMapIfNeeded();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location);

        Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolBar);
        setTitle("Look Around");
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCompanyId = getIntent().getIntExtra(ID, -1);
        // mTag stays null when the extra is missing, and null is what reaches
        // MapViewFragment.newInstance.
        if (getIntent().hasExtra(TAG_CATEGORY)) {
            mTag = getIntent().getStringExtra(TAG_CATEGORY);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up/home button closes this activity instead of navigating to a parent screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * If either check fails, no client is built and the method returns. The prompt that check
     * opened finishes the activity on cancel, or lets a later onResume try again.
     */
    private void setUpMapIfNeeded() {

        if (!servicesConnected()) {
            return;
        }

        if (!checkUserAccount()) {
            return;
        }

        // Builds a new client on every successful pass, replacing any earlier reference.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        // Connecting is asynchronous and only onConnected acts on the outcome. The failure and
        // suspension callbacks are empty, so a failed connection shows no map and no message.
        mGoogleApiClient.connect();
    }

    /**
     * Make sure that play services are available
     */
    private boolean servicesConnected() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {

            // A recoverable code shows the services dialog, which reports back under
            // REQUEST_CODE_RECOVER_PLAY_SERVICES. Any other code ends the activity after a toast.
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this,
                        "This device is not supported.",
                        Toast.LENGTH_LONG).show();
                finish();
            }

            // Returns false in both branches, so callers stop and wait for the dialog result or
            // the finish.
            return false;
        }

        return true;
    }

    /**
     * Returns true only when the saved account name matches a Google account on this device.
     * Otherwise it opens the picker and returns false; a stale saved name is removed first, so the
     * next check sees no account.
     */
    private boolean checkUserAccount() {
        // check if account exits
        String accountName = DrinkApplication.getGoogleAccount();
        if (accountName == null) {
            // promt user to choose an account
            showAccountPicker();

        } else {
            // check if account exists in the device
            Account account = getGoogleAccountByName(accountName);
            if (account == null) {
                // user do not have the account on this device.
                // pick one other account
                DrinkApplication.removeGoogleAccount();
                showAccountPicker();
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans only accounts of type "com.google" and needs an exact, case-sensitive name match;
     * returns null when none matches.
     */
    private Account getGoogleAccountByName(String accountName) {
        Account out = null;
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.google");
        for (Account account : accounts) {
            if (accountName.equals(account.name)) {
                out = account;
                break;
            }
        }

        return out;
    }

    private void showAccountPicker() {
        // Limits the chooser to Google accounts, and the true argument makes it prompt even when
        // the device has only one account.
        final Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, true, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    private void showErrorDialog(int code) {
        GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PICK_ACCOUNT:
                // Cancelling the picker ends the activity, because nothing can proceed without an
                // account.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this,
                            "This application requires a Google account.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // A picked name is only saved here; the map setup reruns on the onResume that
                    // follows this result.
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    DrinkApplication.saveGoogleAccount(accountName);
                }
                break;

            case REQUEST_CODE_RECOVER_PLAY_SERVICES:
                // Cancelling the services dialog ends the activity; on any other result the next
                // onResume checks again.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this,
                            "Google Play Services must be installed.",
                            Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onStop() {
        // The client is null when the checks never passed. One still connecting is disconnected
        // too, so its onConnected can't commit the map after the state was saved.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * A successful connection adds a map fragment under the tag "map", passing the category tag
     * and company id taken from the intent, unless one is already there (a reconnect on resume).
     */
    @Override
    public void onConnected(Bundle bundle) {
        // register map fragment
        if (getSupportFragmentManager().findFragmentByTag("map") == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            MapViewFragment mapViewFragment = (MapViewFragment) MapViewFragment.newInstance(mTag, mCompanyId);
            ft.add(R.id.fragment_container, mapViewFragment, "map").commit();
        }
    }

    /**
     * This String overload is what onCreate's setTitle call reaches. It writes to the support
     * action bar, so it only works after setSupportActionBar has run.
     */
    public void setTitle(String title) {
        getSupportActionBar().setTitle(title);
    }

    /**
     * Reruns both checks, which may open the dialog or picker again, then asks the fused provider
     * for its last fix. It returns null when a check fails or no fix is known, and expects
     * mGoogleApiClient to be connected.
     */
    public Location getLocation() {

        Location currentLocation = null;
        if (servicesConnected()) {
            if (checkUserAccount()) {
                currentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }
        }

        return currentLocation;
    }
}
