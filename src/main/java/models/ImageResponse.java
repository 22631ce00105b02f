/*
 * Gson-mapped reply to an image upload, holding a success flag, a message, and the stored image's
 * path and name. It has getters only, so its values come solely from deserialization.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ImageResponse {

    @SerializedName("status")
    @Expose
    private boolean status;

    @SerializedName("message")
    @Expose
    private String message;

    @SerializedName("imagePath")
    @Expose
    private String imagePath;

    @SerializedName("imageName")
    @Expose
    private String imageName;

    public boolean isStatus() {return status;}

    public String getMessage() {return message;}

    public String getImageName() {return imageName;}

    public String getImagePath() {return imagePath;}
}
