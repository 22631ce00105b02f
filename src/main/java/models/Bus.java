/*
 * Gson model of a bus. The JSON "id" fills busId, the snake_case keys fill the name and number,
 * and missing keys leave 0 or null.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Bus {

    @SerializedName("id")
    @Expose
    private int busId;

    @SerializedName("bus_name")
    @Expose
    private String busName;

    @SerializedName("bus_number")
    @Expose
    private String busNumber;

    public int getBusId() {return busId;}

    public String getBusName() {return busName;}

    public String getBusNumber() {return busNumber;}
}
