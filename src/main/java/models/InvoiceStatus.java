/*
 * Gson-mapped invoice status with an id, a display name, and a colour read from "legend_color".
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class InvoiceStatus {

    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("name")
    @Expose
    public String name;

    @SerializedName("legend_color")
    @Expose
    public String legendColor;
}
