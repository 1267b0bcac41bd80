/*
 * Shows the details of one company by hosting a CompanyDetailsFragment built from the company id
 * passed in the launching Intent. It also forwards each lifecycle callback to a Facebook
 * UiLifecycleHelper, which it exposes through getUiHelper.
 */
package com.peldaren.drink29.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.MenuItem;

import com.facebook.UiLifecycleHelper;
import com.peldaren.drink29.R;
import com.peldaren.drink29.fragments.CompanyDetailsFragment;

public class CompanyDetailsActivity extends ActionBarActivity {
    public static final String TAG = CompanyDetailsActivity.class.getSimpleName();

    public static final String COMPANY_ID = "company_id";
    private UiLifecycleHelper mUiHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_details);

        // Falls back to -1 when the Intent carries no id, and that value is still passed on to the
        // fragment.
        int companyID = getIntent().getIntExtra(COMPANY_ID, -1);
        Log.e("cpmpany_id:", ":" + companyID);

        // The helper gets no session callback and must be told about every lifecycle step; the
        // overrides below forward each one.
        mUiHelper = new UiLifecycleHelper(this, null);
        mUiHelper.onCreate(savedInstanceState);

        // Only on a fresh start. After recreation the fragment manager restores the existing
        // fragment, and adding a new one would discard its restored state.
        if (savedInstanceState == null) {
            startFragment(CompanyDetailsFragment.newInstance(companyID));
        }
    }

    private void startFragment(Fragment fragment) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The tag lets later code find this fragment through CompanyDetailsFragment.TAG.
        ft.replace(R.id.fragment_container, fragment, CompanyDetailsFragment.TAG);
        ft.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar's home button closes this screen instead of navigating up.
        if (item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUiHelper.onResume();
    }

    @Override
    protected void onStop() {
        // On teardown callbacks the helper runs before super, while in onResume it runs after
        // super.
        mUiHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onPause() {
        mUiHelper.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mUiHelper.onDestroy();
        super.onDestroy();
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public UiLifecycleHelper getUiHelper() {
        return mUiHelper;
    }

}
