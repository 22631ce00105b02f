/*
 * Tests the attendance screen a driver uses to start tracking bus 1. attendanceOfBus1 signs in
 * user 3 with role 2, turns the GPS provider on or off and opens the screen for bus 1; start types
 * a passcode and taps the start button. Tests cover a start that records the ticked students as
 * boarded, and a retry after the first attendance post fails. They also cover passcodes refused on
 * the field or by the server, and the GPS check that blocks starting.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import apistub.ApiServer;

import com.android.volley.RequestQueue;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StudentsAttendanceActivityTest extends AppTestBase {

    private StudentsAttendanceActivity attendanceOfBus1(boolean gpsOn) {
        signIn(3, "dan@example.com", 2);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // The provider state is set before the screen is built, so the screen sees it when
        // starting is tried.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // busId is put in as a long, the same type the bus list passes.
        Intent intent = new Intent().putExtra("busId", 1L).putExtra("busName", "North Route");
        StudentsAttendanceActivity attendance = Robolectric.buildActivity(StudentsAttendanceActivity.class, intent).setup().get();
        settle();
        return attendance;
    }

    private static void start(StudentsAttendanceActivity attendance, String passcode) {
        ((EditText) attendance.findViewById(R.id.txtDriverPasscode)).setText(passcode);
        attendance.findViewById(R.id.btnDriverStartTrack).performClick();
    }

    @Test
    public void postsTheTickedStudentsAndStartsTracking() throws Exception {
        StudentsAttendanceActivity attendance = attendanceOfBus1(true);
        ListView students = attendance.findViewById(R.id.listViewAttendanceStudents);
        assertEquals("[Tom Smith, R-01]", textsOf(students.getChildAt(0)).toString());
        assertEquals("[Max Jones, R-03]", textsOf(students.getChildAt(1)).toString());
        ((CheckBox) students.getChildAt(1).findViewById(R.id.checkboxStudentAttendance)).performClick();

        // Only row 1 is ticked before start; row 0 stays unticked.
        start(attendance, "1234");
        settle();
        Intent tracking = nextStartedActivity();
        assertEquals(DriverStartTrackActivity.class.getName(), tracking.getComponent().getClassName());
        assertEquals("North Route", tracking.getStringExtra("busName"));
        assertEquals(3, tracking.getIntExtra("driverId", 0));
        // The track now open for driver 3 is the one whose id the tracking screen received.
        assertTrue(call("POST", "driver/tracking/check", "driver_id=3")
                .contains("\"id\":" + tracking.getIntExtra("trackId", 0)));
        // only Max was ticked
        assertTrue(call("GET", "parents/2/students/tracking", null).contains("\"has_boarded\":true"));
        // The row 0 student is still listed for parent 1 but not marked as boarded.
        assertTrue(call("GET", "parents/1/students/tracking", null).contains("\"name\":\"Tom Smith\""));
        assertFalse(call("GET", "parents/1/students/tracking", null).contains("\"has_boarded\":true"));
    }

    @Test
    public void aFailedAttendancePostCanBeSentAgainWithTicksChangedMeanwhile() throws Exception {
        StudentsAttendanceActivity attendance = attendanceOfBus1(true);
        // Keeps the first server so that the listener can tell it apart from the one started
        // later.
        ApiServer first = api;
        // The listener is attached to the app-wide request queue and stops the first server just
        // as a request to an attendance URL is queued. Requests queued before that one still reach
        // the backend.
        PelranorApplication.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            // the backend is gone by the time the first attendance post goes out
            if (api == first && event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getUrl().endsWith("attendance")) {
                first.stop();
            }
        });
        start(attendance, "1234");
        settle();
        // After the failed post, no tracking screen is started.
        assertNull(shadowOf(attendance).getNextStartedActivity());

        // With api pointing at a new server, the listener's api == first test is false, so it
        // stops nothing more.
        api = ApiServer.start();
        ListView students = attendance.findViewById(R.id.listViewAttendanceStudents);
        ((CheckBox) students.getChildAt(0).findViewById(R.id.checkboxStudentAttendance)).performClick();
        // Row 0 is ticked between the two tries, and the repeated start sends the current ticks:
        // parent 1's student now shows as boarded.
        start(attendance, "1234");
        settle();
        assertEquals(DriverStartTrackActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertTrue(call("GET", "parents/1/students/tracking", null).contains("\"has_boarded\":true"));
    }

    @Test
    public void aPasscodeOfOneToThreeCharactersIsRefusedOnTheField() throws Exception {
        StudentsAttendanceActivity attendance = attendanceOfBus1(true);
        // Three characters are refused by the field itself with the invalid-password error.
        start(attendance, "123");

        EditText passcode = attendance.findViewById(R.id.txtDriverPasscode);
        assertEquals(attendance.getString(R.string.error_invalid_password), passcode.getError().toString());
        settle();
        // After settling, still no track is open, so the refused passcode did not open one.
        assertTrue(call("POST", "driver/tracking/check", "driver_id=3").contains("No open track"));
    }

    @Test
    public void aWrongPasscodeShowsTheServersMessage() {
        StudentsAttendanceActivity attendance = attendanceOfBus1(true);
        // 9999 has a valid length, so the refusal and its message come from the server.
        start(attendance, "9999");
        settle();

        assertEquals("Wrong passcode", ((EditText) attendance.findViewById(R.id.txtDriverPasscode)).getError().toString());
        assertNull(shadowOf(attendance).getNextStartedActivity());
    }

    @Test
    public void nothingIsSentWhileTheGpsIsOff() {
        StudentsAttendanceActivity attendance = attendanceOfBus1(false);
        start(attendance, "1234");
        settle();

        // With GPS off, only a toast is shown and no screen is started.
        assertEquals("Please enable Location before continuing", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(attendance).getNextStartedActivity());
    }
}
