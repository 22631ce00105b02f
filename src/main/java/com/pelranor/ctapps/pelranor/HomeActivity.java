/*
 * Landing screen where the user chooses a role with two image buttons: one opens
 * ParentLoginActivity and the other DriverLoginActivity. Each click builds an explicit intent from
 * the clicked view's context and starts it without finishing this screen, so it stays on the back
 * stack.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;

public class HomeActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before the findViewById calls, because the button ids are looked up in this
        // layout.
        setContentView(R.layout.activity_home);

        // buttons to determine if user is a parent or a driver
        ImageButton btnParentLogin = (ImageButton) findViewById(R.id.btnParentLogin);
        ImageButton btnDriverLogin = (ImageButton) findViewById(R.id.btnDriverLogin);

        // set onclick listener for the button
        btnParentLogin.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // start the parent login activity
                Intent parentLoginIntent = new Intent(v.getContext(), ParentLoginActivity.class);
                v.getContext().startActivity(parentLoginIntent);
            }
        });

        btnDriverLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start the driver login activity
                Intent driverLoginIntent = new Intent(v.getContext(),
                                                      DriverLoginActivity.class);
                v.getContext().startActivity(driverLoginIntent);
            }
        });
    }
}
