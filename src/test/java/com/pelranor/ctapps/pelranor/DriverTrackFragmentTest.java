/*
 * Checks the driver home screen. A helper signs in user 3 with role 2 and builds
 * DriverHomeActivity. One test reads the bus rows and taps the second one to check the attendance
 * screen's intent. The other shows that the Track Now section appears only once a track is open,
 * and that its button passes the track id to the passcode screen.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class DriverTrackFragmentTest extends AppTestBase {

    private Activity driverHome() {
        signIn(3, "dan@example.com", 2);
        Activity home = Robolectric.buildActivity(DriverHomeActivity.class).setup().get();
        settle();
        return home;
    }

    @Test
    public void listsTheBusesAndATapOpensThatBusesAttendance() {
        Activity home = driverHome();
        ListView buses = home.findViewById(R.id.listViewChooseBus);
        assertEquals("[North Route, SB-101]", textsOf(buses.getAdapter().getView(0, null, buses)).toString());
        assertEquals("[South Route, SB-202]", textsOf(buses.getAdapter().getView(1, null, buses)).toString());

        // Clicks position 1 with that row's adapter id; the intent then carries that bus's id 2 as
        // a long, together with its name.
        buses.performItemClick(buses.getChildAt(1), 1, buses.getAdapter().getItemId(1));
        Intent attendance = nextStartedActivity();
        assertEquals(StudentsAttendanceActivity.class.getName(), attendance.getComponent().getClassName());
        assertEquals(2L, attendance.getLongExtra("busId", 0));
        assertEquals("South Route", attendance.getStringExtra("busName"));
    }

    @Test
    public void trackNowShowsOnlyWhileATrackIsOpenAndAsksForThePasscode() throws Exception {
        // This home screen is built before any track exists; a second one is built after openTrack
        // so the change in visibility can be seen.
        assertEquals(View.GONE, driverHome().findViewById(R.id.layoutTrackNow).getVisibility());

        int trackId = openTrack(1, false);
        Activity home = driverHome();
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutTrackNow).getVisibility());

        home.findViewById(R.id.btnTrackNow).performClick();
        Intent passcode = nextStartedActivity();
        assertEquals(PasscodeActivity.class.getName(), passcode.getComponent().getClassName());
        // The track id passed on is the one openTrack returned for bus 1.
        assertEquals(trackId, passcode.getIntExtra("trackId", 0));
    }
}
