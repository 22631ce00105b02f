/*
 * Lets a driver record which students are on a bus and then start a trip. onCreate reads the bus
 * from the intent and the driver id from preferences, then loads that bus's students. The students
 * response fills studentsArray for the list and builds a matching StudentTrackingArray with every
 * student marked not boarded. The start button runs a fixed chain in which each step waits for the
 * previous one to succeed: GPS check, local passcode check, passcode POST, then the attendance
 * POST built from StudentTrackingArray. A successful attendance reply opens
 * DriverStartTrackActivity with the returned track id and closes this screen.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pelranor.ctapps.adapters.StudentsAttendanceListViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import models.ResponseData;
import models.Student;
import models.StudentTracking;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StudentsAttendanceActivity extends AppCompatActivity{

    /**
     * Full endpoint URL, filled in onCreate from the apiUrl resource plus the path
     * "driver/passcode/authenticate".
     */
    private String passcodeUrl ="";
    /**
     * Null until the students response is parsed; the list adapter wraps this array, and
     * StudentTrackingArray is built from it in the same order.
     */
    private Student[] studentsArray;
    private ListView listViewStudents;
    private LinearLayout progessBarLayout;
    /**
     * Read with getLong, so the starting intent must put busId as a long extra.
     */
    private long busId;
    private String busName;
    /**
     * Taken from the "userId" preference, or 0 when none is stored; it is sent as driver_id in
     * both POSTs and passed on to the tracking screen.
     */
    private int driverId;
    /**
     * Rebuilt on each students response with every student marked not boarded. submitAttendance
     * reads it, and sets it back to null once the server has taken the attendance.
     */
    public static List<StudentTracking> StudentTrackingArray = null;
    private String studentsUrl;
    private EditText txtPasscode;
    private String attendanceUrl;
    private static OnStudentsAttendanceListener mOnStudentsAttendanceListener;

    /**
     * The listener is stored in a static field, so it is shared by every instance of this activity
     * until it is replaced.
     */
    public static void setOnStudentsAttendanceListener (OnStudentsAttendanceListener listener) {
        mOnStudentsAttendanceListener = listener;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Both request URLs are ready before any click can send a request; submitPasscode and
        // submitAttendance read them later.
        passcodeUrl = getString(R.string.apiUrl)+"driver/passcode/authenticate";
        attendanceUrl = getString(R.string.apiUrl)+"driver/students/attendance";
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_students_attendance);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getExtras() is used directly, so the starting intent must carry extras.
        busId = getIntent().getExtras().getLong("busId");
        busName = getIntent().getExtras().getString("busName");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        driverId = prefs.getInt("userId", 0);

        progessBarLayout = (LinearLayout) findViewById(R.id.layoutProgressBar);

        listViewStudents = (ListView) findViewById(R.id.listViewAttendanceStudents);
        txtPasscode = (EditText) findViewById(R.id.txtDriverPasscode);
        Button btnDriverStartTrack = (Button) findViewById(R.id.btnDriverStartTrack);

        btnDriverStartTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Location must be on before anything is sent; with it off, only a toast is shown
                // and no request runs.
                boolean isGPSEnabled = checkGpsEnabled();
                if(isGPSEnabled){
                    attemptSubmitAttendace();
                }else{
                    Toast.makeText(StudentsAttendanceActivity.this, "Please enable Location before continuing", Toast.LENGTH_SHORT).show();
                }
            }
        });
       // Runs last, once the list and the progress layout it updates are bound.
       getStudentsByBusId(busId);
    }
    private boolean checkGpsEnabled () {
        LocationManager lm = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;

        // Any exception from the provider query leaves the result false, so the button handles it
        // the same as location being off.
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {}

        return gps_enabled;
    }
    private void getStudentsByBusId(final long busId) {
        showProgress(true);
        // With bus 5 the URL is apiUrl + "buses/5/students".
        studentsUrl = String.format("%sbuses/%d/students", getString(R.string.apiUrl),busId);

        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET,
                studentsUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            JsonParser jsonParser = new JsonParser();

                            // Expects an object whose "data" member is an array of students; any
                            // other shape throws into the catch below, which hides the progress
                            // bar and leaves the list empty.
                            JsonArray busesJsonArray = jsonParser.parse(response).getAsJsonObject().getAsJsonArray("data");
                            studentsArray = gson.fromJson(busesJsonArray, Student[].class);

                            // The list is replaced, not appended to, so a reload drops earlier
                            // entries; each entry lines up by index with studentsArray and starts
                            // with has_boarded false.
                            StudentTrackingArray = new ArrayList<StudentTracking>();

                            for(int i=0; i<studentsArray.length;i++){
                                StudentTracking obj = new StudentTracking();
                                obj.setStudent(studentsArray[i]);
                                obj.setHasBoarded(false);
                                StudentTrackingArray.add(obj);
                            }
                            StudentsAttendanceListViewAdapter adapter = new StudentsAttendanceListViewAdapter(getApplicationContext(), studentsArray);
                            showProgress(false);
                            listViewStudents.setAdapter(adapter);

                        } catch (Exception ex) {

                            showProgress(false);
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        error.printStackTrace();
                        showProgress(false);
                    }

        });

        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Driver");
    }
    private void attemptSubmitAttendace(){
        txtPasscode.setError(null);
        boolean cancel = false;

        View focusView = null;

        String passcode = txtPasscode.getText().toString();
        // An empty passcode passes; only a non-empty one shorter than four characters is rejected
        // here. For example, "123" shows the error and sends nothing.
        if (!TextUtils.isEmpty(passcode) && passcode.length() < 4) {
            txtPasscode.setError(getString(R.string.error_invalid_password));
            focusView = txtPasscode;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The progress bar stays up through both POSTs and is hidden by whichever step ends
            // the chain.
            showProgress(true);
            submitPasscode();
        }
    }
    private void submitPasscode(){

        // Posts driver_id and passcode as form parameters; getParams reads the text field when
        // Volley builds the body, not when the request is created.
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, passcodeUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();
                            ResponseData responseData = gson.fromJson(response, ResponseData.class);
                            View focusView = null;
                            txtPasscode.setError(null);
                            boolean cancel = false;
                            // A false status keeps the driver here with the server's message on
                            // the passcode field; a true status goes on to submitAttendance.
                            if (!responseData.isStatus()){
                                txtPasscode.setError(responseData.getMessage());
                                focusView = txtPasscode;
                                cancel = true;
                            }


                            if (cancel) {
                                showProgress(false);
                                focusView.requestFocus();
                            } else {
                                showProgress(true);
                                // submitAttendance can throw JSONException; that, and any failure
                                // to parse this reply, is caught below and hides the progress bar.
                                submitAttendance();
                            }

                        } catch (Exception ex){
                            showProgress(false);
                            ex.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String json = null;
                        //ERROR HANDLING Volley
                        error.printStackTrace();
                        showProgress(false);
                        NetworkResponse response = error.networkResponse;
                        if(response != null && response.data != null){
                            // Only a 403 with a body can show a message; other errors just hide
                            // the progress bar.
                            switch(response.statusCode){
                                case 403:
                                    json = new String(response.data);
                                    // trimMessage gives null unless the body holds a failed-status
                                    // message, and in that case no toast is shown.
                                    json = trimMessage(json, "error");
                                    if(json != null) displayMessage (json);
                                    break;
                            }
                        }
                    }
                }
        ) {       protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> postMapParams = new HashMap<String, String>( );
            postMapParams.put("driver_id", String.valueOf(driverId));
            postMapParams.put("passcode", txtPasscode.getText().toString());

            return postMapParams;
        }
        };

        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }
    private void submitAttendance() throws JSONException{

        // The body for bus 5, driver 12 and one student with id 3 is
        // {"bus_id":5,"driver_id":12,"students":[{"student_id":3,"has_boarded":false}]}.
        JSONObject params = new JSONObject();
        params.put("bus_id", busId);
        params.put("driver_id", driverId);

        JSONArray jsonArray = new JSONArray();

        // Adds one entry per StudentTrackingArray element, in list order, carrying that element's
        // current has_boarded value.
        for (int i=0;i<StudentTrackingArray.size();i++){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("student_id", StudentTrackingArray.get(i).getStudent().getId());
            jsonObject.put("has_boarded",StudentTrackingArray.get(i).getHasBoarded());
            jsonArray.put(jsonObject);

        }

        params.put("students",jsonArray);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, attendanceUrl, params,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    Log.d("Attendance Response", "onResponse: " + response.toString());
                    GsonBuilder gsonBuilder = new GsonBuilder();
                    Gson gson = gsonBuilder.create();
                    ResponseData responseData = gson.fromJson(response.toString(), ResponseData.class);

                    showProgress(false);
                    // The reply's id becomes the trackId extra for the tracking screen; a false
                    // status only hides the progress bar and leaves the driver here to send again.
                    if (responseData.isStatus()){
                        // Cleared only once the server has taken the attendance, so a failed post
                        // can be sent again from this screen.
                        StudentTrackingArray = null;
                        Intent trackingStartIntent = new Intent(StudentsAttendanceActivity.this, DriverStartTrackActivity.class);
                        trackingStartIntent.putExtra("busName", busName);
                        trackingStartIntent.putExtra("driverId", driverId);
                        trackingStartIntent.putExtra("trackId", responseData.getId());

                        startActivity(trackingStartIntent);
                        // Finishing removes this screen from the back stack, so going back from
                        // tracking does not return to attendance.
                        StudentsAttendanceActivity.this.finish();
                    }

                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e("Attendance Response", "onErrorResponse: ",error);
                    showProgress(false);
                }
            });

        PelranorApplication.getInstance().addToRequestQueue(jsonObjectRequest, "Driver");

    }
    private void showProgress(boolean isProgress){
        if(isProgress)
            progessBarLayout.setVisibility(View.VISIBLE);
        else
            progessBarLayout.setVisibility(View.GONE);
    }
    /**
     * Walks key → "message" → {status, message}. For example,
     * {"error":{"message":{"status":false,"message":"Invalid passcode"}}} gives "Invalid
     * passcode". A true status gives null, and so does a missing member or invalid JSON.
     */
    private String trimMessage(String json, String key){
        String trimmedString = null;

        try{
            JSONObject obj = new JSONObject(json);
            obj = obj.getJSONObject(key).getJSONObject("message");
            boolean status = obj.getBoolean("status");
            if(!status) trimmedString = obj.getString("message");

        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }


        return trimmedString;
    }
    public void displayMessage(String toastString){
        Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_LONG).show();
    }
    public interface OnStudentsAttendanceListener {
        public void finishAttendance ();
    }
}
