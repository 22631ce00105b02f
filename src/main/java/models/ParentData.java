/*
 * Unwraps a User object nested under the JSON key "data".
 */
package models;

import com.google.gson.annotations.SerializedName;

public class ParentData {

    @SerializedName("data")
    private User parent;

    public User getParent() {return parent;}
}
