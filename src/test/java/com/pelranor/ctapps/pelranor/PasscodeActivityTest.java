/*
 * Checks the passcode screen for an open track on bus 2 as driver 3. A wrong code leaves the
 * server's message on the field and starts nothing. The right code, entered on the same screen,
 * then starts the tracking screen with the bus name, the track id and the driver id.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PasscodeActivityTest extends AppTestBase {

    @Test
    public void theRightPasscodeResumesTheOpenTrackAndAWrongOneIsRefused() throws Exception {
        int trackId = openTrack(2, false);
        signIn(3, "dan@example.com", 2);
        Activity passcode = Robolectric.buildActivity(PasscodeActivity.class, new Intent().putExtra("trackId", trackId))
                .setup().get();
        EditText field = passcode.findViewById(R.id.txtDriverPasscode);

        // A four-digit wrong code passes the field's own checks, so the refusal comes from the
        // server.
        field.setText("0000");
        passcode.findViewById(R.id.btnContinueTracking).performClick();
        settle();
        assertEquals("Wrong passcode", field.getError().toString());
        assertNull(shadowOf(passcode).getNextStartedActivity());

        // 1234 is driver 3's passcode, the same value the settings test shows.
        field.setText("1234");
        passcode.findViewById(R.id.btnContinueTracking).performClick();
        settle();
        Intent tracking = nextStartedActivity();
        assertEquals(DriverStartTrackActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals("South Route", tracking.getStringExtra("busName"));
        assertEquals(trackId, tracking.getIntExtra("trackId", 0));
        // The screen was launched with only trackId, so the bus name and the driver id come from
        // outside that intent.
        assertEquals(3, tracking.getIntExtra("driverId", 0));
    }
}
