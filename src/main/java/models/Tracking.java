package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A driver's track, as read back to resume it.
 */
public class Tracking {

    @SerializedName("bus")
    @Expose
    private Bus bus;

    public Bus getBus() {return bus;}
}
