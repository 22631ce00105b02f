/*
 * Holds shared location-tracking values: two file paths and two intervals in milliseconds, each
 * built from a count of seconds; the constructor throws, so no instance can be made.
 */
package com.pelranor.ctapps.constants;

public class LocationConstants {
    private LocationConstants() {
        throw new AssertionError();
    }
    private static final int MILLISECONDS_PER_SECOND = 1000;
    public static final String LOCATION_FILE = "sdcard/location.txt";
    public static final String LOG_FILE = "sdcard/log.txt";
    private static final int UPDATE_INTERVAL_IN_SECONDS = 30;
    /**
     * 1000 * 30 gives 30000 ms; the product is computed in int, then widened to long.
     */
    public static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final int FASTEST_INTERVAL_IN_SECONDS = 30;
    public static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND
            * FASTEST_INTERVAL_IN_SECONDS;
}
