/*
 * Gson model of a student, filled from "id", "name" and "roll_number". InvoicesFragment passes the
 * id on to InvoiceDetailsActivity.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Student {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("name")
    @Expose
    private String name;

    @SerializedName("roll_number")
    @Expose
    private String rollNumber;

    public int getId() {return id;}

    public String getName() {return name;}

    public String getRollNumber() {return rollNumber;}
}
