/*
 * Gson fills both coordinates from "latitude" and "longitude", and a missing key leaves 0.0.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A bus's last reported position.
 */
public class TrackLocation {

    @SerializedName("latitude")
    @Expose
    private double latitude;

    @SerializedName("longitude")
    @Expose
    private double longitude;

    public double getLatitude() {return latitude;}

    public double getLongitude() {return longitude;}
}
