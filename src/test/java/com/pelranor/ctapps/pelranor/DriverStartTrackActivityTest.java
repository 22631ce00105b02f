/*
 * Follows a driver's tracking session from start to stop. A track is opened for bus 1 and the
 * tracking screen is built. Robolectric only records service starts, so the test builds
 * LocationService itself from the recorded intent and feeds it two simulated GPS fixes. It then
 * checks the coordinates on screen and what the backend reports to parents. Finally it checks that
 * stopping removes the service's location listener, finishes the screen, closes the track and
 * hides the home screen's Track Now section.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.pelranor.ctapps.constants.LocationConstants;
import com.pelranor.ctapps.services.LocationService;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

public class DriverStartTrackActivityTest extends AppTestBase {

    /**
     * Builds a GPS-provider fix at the given coordinates, stamped with the current wall-clock time
     * and the current elapsed-realtime clock.
     */
    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    @Test
    public void reportsEachFixWhileTrackingAndStopEndsTheTrack() throws Exception {
        int trackId = openTrack(1, true);
        signIn(3, "dan@example.com", 2);
        Activity home = Robolectric.buildActivity(DriverHomeActivity.class).setup().get();
        settle();
        // The section is visible because a track for bus 1 was opened before the home screen was
        // built.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layoutTrackNow).getVisibility());

        Intent intent = new Intent().putExtra("trackId", trackId).putExtra("driverId", 3).putExtra("busName", "North Route");
        Activity tracking = Robolectric.buildActivity(DriverStartTrackActivity.class, intent).setup().get();
        Application app = RuntimeEnvironment.getApplication();
        // The tracking screen only asks for the service to start; the test takes that recorded
        // intent and checks that it carries the track id.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(trackId, started.getIntExtra("trackId", 0));
        // Creates the service and delivers one start command, with flags 0 and start id 1, using
        // the intent the screen sent.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.simulateLocation(fix(40.7, -74.0));
        // the service asks for a fix every LocationConstants.UPDATE_INTERVAL
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationConstants.UPDATE_INTERVAL));
        // This second fix comes one update interval after the first. Only its coordinates, 40.71
        // and -74.01, are asserted, which shows that the later fix replaces the earlier one both
        // on screen and on the backend.
        gps.simulateLocation(fix(40.71, -74.01));
        settle();
        assertEquals("Current Latitude: 40.71", ((TextView) tracking.findViewById(R.id.txtCurrentLatitude)).getText().toString());
        assertEquals("Current Longitude: -74.01", ((TextView) tracking.findViewById(R.id.txtCurrentLongitude)).getText().toString());
        // what a parent of a student on bus 1 sees
        assertEquals("{\"latitude\":40.71,\"longitude\":-74.01}", call("GET", "parent/buses/1/location", null));
        assertTrue(call("GET", "parents/1/students/tracking", null).contains("\"has_boarded\":true"));

        tracking.findViewById(R.id.buttonStopTracking).performClick();
        // Stopping only records a stopService call under Robolectric, so the test destroys the
        // service itself to run its teardown.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // After the destroy, no location listener may stay registered with the location manager.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        settle();
        assertTrue(tracking.isFinishing());
        assertTrue(call("POST", "driver/tracking/check", "driver_id=3").contains("No open track"));
        // The home screen built at the start is still alive. It hides Track Now once the backend
        // has no open track for driver 3.
        assertEquals(View.GONE, home.findViewById(R.id.layoutTrackNow).getVisibility());
    }
}
