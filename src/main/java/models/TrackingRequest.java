/*
 * Gson-mapped request that pairs a driver and a bus with a list of per-student tracking entries.
 * Unlike the read-only models, it has setters, so callers can build it before serialization.
 */
package models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TrackingRequest {

    @SerializedName("driver_id")
    @Expose
    private int driverId;

    /**
     * busId is a long while driverId is an int, so the two ids differ in range.
     */
    @SerializedName("bus_id")
    @Expose
    private long busId;

    @SerializedName("students")
    @Expose
    private List<StudentTracking> students;

    public int getDriverId() {
        return driverId;
    }

    public void setDriverId(int driverId) {
        this.driverId = driverId;
    }

    public long getBusId() {
        return busId;
    }

    public void setBusId(long busId) {
        this.busId = busId;
    }

    public List<StudentTracking> getStudents() {
        return students;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show up here.
     */
    public void setStudents(List<StudentTracking> students) {
        this.students = students;
    }
}
