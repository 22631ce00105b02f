package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One student's place in a track: the student, the bus and its driver, and whether the student has
 * boarded.
 */
public class StudentTracking {

    @SerializedName("id")
    @Expose
    private int id;

    @SerializedName("student")
    @Expose
    private Student student;

    @SerializedName("bus")
    @Expose
    private Bus bus;

    @SerializedName("driver")
    @Expose
    private User driver;

    @SerializedName("has_boarded")
    @Expose
    private boolean hasBoarded;

    public int getId() {return id;}

    public Student getStudent() {return student;}

    public void setStudent(Student student) {this.student = student;}

    public Bus getBus() {return bus;}

    public User getDriver() {return driver;}

    public boolean getHasBoarded() {return hasBoarded;}

    public void setHasBoarded(boolean hasBoarded) {this.hasBoarded = hasBoarded;}
}
