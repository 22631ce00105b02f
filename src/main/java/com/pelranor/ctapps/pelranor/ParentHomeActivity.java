package com.pelranor.ctapps.pelranor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The parent's home: tracking, the students' invoices, the cart and the settings, one at a time
 * above a row of tab buttons.
 */
public class ParentHomeActivity extends AppCompatActivity {

    // set once the delayed-invoice notice is dismissed, so TrackFragment shows it only once
    public static boolean isDismissed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parent_home);

        View.OnClickListener tabClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(v.getId());
            }
        };
        for (int tabId : new int[]{R.id.btnTabTrack, R.id.btnTabInvoices, R.id.btnTabCart, R.id.btnTabSettings}) {
            findViewById(tabId).setOnClickListener(tabClickListener);
        }
        if (savedInstanceState == null) {
            showTab(R.id.btnTabTrack);
        }
    }

    private void showTab(int tabId) {
        Fragment fragment;
        if (tabId == R.id.btnTabInvoices) {
            fragment = new InvoicesFragment();
        } else if (tabId == R.id.btnTabCart) {
            fragment = CartFragment.newInstance();
        } else if (tabId == R.id.btnTabSettings) {
            fragment = SettingsFragment.newInstance();
        } else {
            fragment = TrackFragment.newInstance();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
