package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the backend's flag replies: a status, a message for the user and, where a record
 * was created or found, its id.
 */
public class ResponseData {

    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("id")
    @Expose
    private int id;

    public boolean isStatus() {return status;}

    public String getMessage() {return message;}

    public int getId() {return id;}
}
