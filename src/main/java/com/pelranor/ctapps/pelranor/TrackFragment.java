/*
 * Shows a parent the tracking state of their students and opens the live map for a student who has
 * boarded. onCreateView reads the parent id from preferences and starts two independent requests.
 * One may show a delayed-invoice dialog; the other fills the list from studentsArray. Item taps
 * index that same array, so each tap refers to the student shown in that row.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelranor.ctapps.adapters.StudentsListViewAdapter;

import models.ResponseData;
import models.StudentTracking;

import utility.ErrorHandler;

public class TrackFragment extends Fragment {
    private ListView listViewStudents;
    /**
     * Null until the tracking response is parsed; the list adapter is built from this array, so
     * row positions index it directly.
     */
    private StudentTracking[] studentsArray;
    private String studentsUrl = "";
    private LinearLayout progessBarLayout;
    /**
     * The arguments bundle is empty; the fragment takes the parent id from preferences instead.
     */
    public static TrackFragment newInstance() {
        TrackFragment fragment = new TrackFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_parent_home, container, false);
        progessBarLayout = (LinearLayout) rootView.findViewById(R.id.layoutProgressBar);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(rootView.getContext());
        // The "userId" preference, or 0 when none is stored, is used as the parent id in both
        // request URLs.
        int parentId = prefs.getInt("userId", 0);

        // The invoice check runs alongside the students load, and neither waits for the other.
        getDelayedInvoiceStatus(parentId);

        listViewStudents = (ListView) rootView.findViewById(R.id.listViewStudents);
        listViewStudents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes studentsArray because the adapter, set only after parsing,
                // wraps that same array.
                StudentTracking student = studentsArray[position];
                int busId = student.getBus().getBusId();
                int driverId = student.getDriver().getId();
                String busName = student.getBus().getBusName();
                // Shown as the first name, a comma and a space, then the last name.
                String driverName = student.getDriver().getFirstname() + ", " + student.getDriver().getLastname();
                String driverPhone = student.getDriver().getMobileNumber();
                // Only a boarded student opens the map; otherwise a message is shown and nothing
                // opens.
                if(student.getHasBoarded()){
                    Intent mapIntent = new Intent(getActivity(), TrackMapsActivity.class);
                    // busId and driverId are put as int extras, which matches the getInt reads in
                    // TrackMapsActivity.
                    mapIntent.putExtra("busId", busId);
                    mapIntent.putExtra("busName", busName);
                    mapIntent.putExtra("driverId", driverId);
                    mapIntent.putExtra("driverName", driverName);
                    mapIntent.putExtra("driverPhone", driverPhone);

                    getActivity().startActivity(mapIntent);
                } else{
                    ErrorHandler.displayMessage("No tracking available", getContext());
                }
            }
        });
        LoadStudents(parentId);

        return rootView;
    }
    private void getDelayedInvoiceStatus (int parentId){

        // With parent 9 the URL is apiUrl + "parents/9/invoice/status/delayed".
        String invoiceDelayUrl = String.format("%sparents/%d/invoice/status/delayed", getString(R.string.apiUrl), parentId);

        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET,
                invoiceDelayUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            JsonParser jsonParser = new JsonParser();
                            JsonObject jsonObject = jsonParser.parse(response).getAsJsonObject();

                            ResponseData responseData = gson.fromJson(jsonObject, ResponseData.class);
                            // A true status shows the server's message in a dialog unless
                            // ParentHomeActivity.isDismissed is set; a false status or any parse
                            // failure shows nothing.
                            if (responseData.isStatus()) {
                                if (!ParentHomeActivity.isDismissed)
                                    showDialog(responseData.getMessage());

                            }

                        } catch (Exception ex) {

                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                    }
                });

        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Driver");
    }
    private void showDialog(String message) {

        InvoiceDelayDialogFragment invoiceDelayDialogFragment = InvoiceDelayDialogFragment.newInstance(message);
        // Shown through the fragment manager under the tag "dialog".
        invoiceDelayDialogFragment.show(getFragmentManager(), "dialog");

    }
    private void showProgress(boolean isProgress){
        if(isProgress)
            progessBarLayout.setVisibility(View.VISIBLE);
        else
            progessBarLayout.setVisibility(View.GONE);
    }
    private void LoadStudents (int parentId) {
        showProgress(true);
        // With parent 9 the URL is apiUrl + "parents/9/students/tracking".
        studentsUrl = String.format("%sparents/%d/students/tracking", getString(R.string.apiUrl),parentId);

        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET,
                studentsUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            JsonParser jsonParser = new JsonParser();

                            // Expects an object whose "data" array maps to StudentTracking entries
                            // with student, bus, driver and boarding state; any other shape is
                            // caught below, which hides the progress bar and leaves the list
                            // without an adapter.
                            JsonArray studentsJsonArray = jsonParser.parse(response).getAsJsonObject().getAsJsonArray("data");
                            studentsArray = gson.fromJson(studentsJsonArray, StudentTracking[].class);

                            StudentsListViewAdapter adapter = new StudentsListViewAdapter(getContext(), studentsArray);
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

        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Parent");
    }
}
