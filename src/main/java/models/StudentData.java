/*
 * Unwraps a list of Student objects from the JSON key "data"; it stays null if the key is absent.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class StudentData {

    @SerializedName("data")
    @Expose
    private List<Student> students;

    public List<Student> getStudents(){return students;}

}
