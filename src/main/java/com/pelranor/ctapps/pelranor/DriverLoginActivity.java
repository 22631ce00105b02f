package com.pelranor.ctapps.pelranor;

import android.content.Intent;

import models.User;

import utility.PelranorGcmUtil;

/**
 * The login for drivers: the parent login with role 2, which registers the driver for push
 * messages and opens the driver's home.
 */
public class DriverLoginActivity extends ParentLoginActivity {

    public DriverLoginActivity() {
        role = 2;
    }

    @Override
    protected void onLoggedIn(User user) {
        PelranorGcmUtil.registerClient(String.valueOf(user.getId()), getApplicationContext());
        startActivity(new Intent(this, DriverHomeActivity.class));
        finish();
    }
}
