/*
 * Gson-mapped account record holding a role id, login name, passcode, contact details, profile
 * image path and timestamps, all as public strings.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Parent {
    @SerializedName("id")
    @Expose
    public String id;

    @SerializedName("role_id")
    @Expose
    public String role_id;

    @SerializedName("username")
    @Expose
    public String username;

    @SerializedName("passcode")
    @Expose
    public String passcode;

    /**
     * The keys "mobileNumber" and "profileImagePath" are camelCase, while the other keys here are
     * lowercase or snake_case.
     */
    @SerializedName("mobileNumber")
    @Expose
    public String mobileNumber;

    @SerializedName("firstname")
    @Expose
    public String firstname;

    @SerializedName("lastname")
    @Expose
    public String lastname;

    @SerializedName("email")
    @Expose
    public String email;

    @SerializedName("profileImagePath")
    @Expose
    public String profileImagePath;

    @SerializedName("created_at")
    @Expose
    public String created_at;

    @SerializedName("updated_at")
    @Expose
    public String updated_at;
}
