/*
 * Each tab button builds a new fragment and swaps it into fragmentContainer, so every switch
 * starts that tab afresh.
 */
package com.pelranor.ctapps.pelranor;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * The driver's home: the buses and the open track, or the settings, above two tab buttons.
 */
public class DriverHomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_driver_home);

        findViewById(R.id.btnTabTrack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(DriverTrackFragment.newInstance());
            }
        });
        findViewById(R.id.btnTabSettings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(SettingsFragment.newInstance());
            }
        });
        // On recreation the fragment manager restores the shown tab itself, and adding the track
        // tab here would replace it with a fresh one.
        if (savedInstanceState == null) {
            showTab(DriverTrackFragment.newInstance());
        }
    }

    private void showTab(Fragment fragment) {
        // replace removes whatever fragment the container holds before adding the new one.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, fragment).commit();
    }
}
