/*
 * Robolectric test of the tracking map: with a track open and two locations posted for it, the
 * screen is started with bus and driver extras. It must show a marker and camera at the later
 * point, the driver's name, and the bus name as its title, and its call button must dial the
 * driver's phone.
 */
package com.pelranor.ctapps.pelranor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackMapsActivityTest extends AppTestBase {

    @Test
    public void showsTheBusAtItsLastLocationAndCallsTheDriver() throws Exception {
        int trackId = openTrack(1, true);
        call("POST", "driver/tracking/location", "tracking_id=" + trackId + "&latitude=40.7&longitude=-74.0");
        // Only the second of the two reports, (40.75,-73.98), is expected on the map; the first,
        // (40.7,-74.0), must not appear.
        call("POST", "driver/tracking/location", "tracking_id=" + trackId + "&latitude=40.75&longitude=-73.98");

        Intent intent = new Intent().putExtra("busId", 1).putExtra("busName", "North Route").putExtra("driverId", 3)
                .putExtra("driverName", "Dan, Miller").putExtra("driverPhone", "555-0201");
        TrackMapsActivity maps = Robolectric.buildActivity(TrackMapsActivity.class, intent).setup().get();
        settle();

        String map = ((TextView) maps.getSupportFragmentManager().findFragmentById(R.id.map).getView()).getText().toString();
        assertEquals("Marker \"Current Bus Location\" at lat/lng: (40.75,-73.98)\n"
                + "Camera on lat/lng: (40.75,-73.98), zoom 15.0\n", map);
        assertEquals("Dan, Miller", ((TextView) maps.findViewById(R.id.txtTrackingBusDriver)).getText().toString());
        assertEquals("North Route", maps.getSupportActionBar().getTitle());

        // With CALL_PHONE granted before the click, the click is expected to start ACTION_CALL
        // with a tel: URI made from the driverPhone extra.
        shadowOf(maps.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        maps.findViewById(R.id.btnCallDriver).performClick();
        Intent dial = shadowOf(maps).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:555-0201", dial.getData().toString());
    }
}
