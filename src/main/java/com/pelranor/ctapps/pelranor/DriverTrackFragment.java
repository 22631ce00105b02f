/*
 * Shows a driver the list of buses and, when the server reports an open tracking session, a panel
 * to resume it. When the view is created it reads the stored user id, wires up the bus list and
 * the track-now button, and registers a stop-tracking callback on DriverStartTrackActivity. It
 * then queues two Volley requests: a POST that checks the current track and a GET that loads all
 * buses. Tapping a bus opens StudentsAttendanceActivity for that bus, and the button opens
 * PasscodeActivity with the tracking id remembered from the last positive check. The callback
 * re-runs the track check so the panel follows the session state, and onDestroyView clears it
 * again.
 */
package com.pelranor.ctapps.pelranor;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pelranor.ctapps.adapters.BusesListViewAdapter;

import java.util.HashMap;
import java.util.Map;

import models.Bus;
import models.ResponseData;

import org.json.JSONException;
import org.json.JSONObject;

public class DriverTrackFragment extends Fragment {
    private LinearLayout progessBarLayout;
    private LinearLayout layoutTrackNow;
    private ListView listViewBuses;
    /**
     * Filled by the LoadBuses response and handed to the adapter, so list positions index straight
     * into it.
     */
    private Bus[] busesArray;
    private String busesUrl;
    private String currentTrackUrl;
    /**
     * Set only when the track check reports status true; otherwise it keeps its previous value,
     * which is 0 before any positive check.
     */
    private int currentTrackingId;
    private Button btnTrackNow;
    /**
     * Read from the default shared preferences under "userId", falling back to 0 when absent;
     * posted as driver_id by checkCurrentTrack.
     */
    private int driverId;

    /**
     * Attaches an empty argument bundle; the fragment reads no arguments and takes its state from
     * preferences and the server.
     */
    public static DriverTrackFragment newInstance() {
        DriverTrackFragment fragment = new DriverTrackFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver_home, container, false);

        // Read before checkCurrentTrack is queued below, because that request's getParams posts
        // this value.
        driverId = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("userId", 0);

        // get url value from the string resources
        currentTrackUrl = getString(R.string.apiUrl) + "driver/tracking/check";

        // get reference to the views
        progessBarLayout = (LinearLayout) rootView.findViewById(R.id.layoutProgressBar);
        listViewBuses = (ListView) rootView.findViewById(R.id.listViewChooseBus);

        listViewBuses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView passes the id that the adapter reports for this row, and it is
                // forwarded as a long under "busId".
                long selectedBusId = id;
                // Position maps to the tapped bus only because busesArray is the same array the
                // adapter was built from.
                String selectedBusName = busesArray[position].getBusName();
                Intent studentAttendanceIntent = new Intent(view.getContext(), StudentsAttendanceActivity.class);
                studentAttendanceIntent.putExtra("busId", selectedBusId);
                studentAttendanceIntent.putExtra("busName", selectedBusName);
                getActivity().startActivity(studentAttendanceIntent);
            }
        });

        layoutTrackNow = (LinearLayout) rootView.findViewById(R.id.layoutTrackNow);
        btnTrackNow = (Button) rootView.findViewById(R.id.btnTrackNow);
        btnTrackNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPasscode();
            }
        });

        // Registered on every view creation, so stopping a session re-checks the track and shows
        // or hides the track-now panel.
        DriverStartTrackActivity.setOnStopTrackingListener(new DriverStartTrackActivity.OnStopTrackingListener() {
            @Override
            public void stopTrackingCallback() {
                checkCurrentTrack();
            }
        });

        // The two requests are queued independently and either may finish first; the progress bar
        // covers only the bus load.
        checkCurrentTrack();
        LoadBuses();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onCreateView sets it again, so a stop never calls back into a stale fragment
        DriverStartTrackActivity.setOnStopTrackingListener(null);
        super.onDestroyView();
    }

    private void checkPasscode() {
        Intent passCodeIntent = new Intent(getActivity(), PasscodeActivity.class);
        // Passes the id from the last positive track check, which is 0 if no check has succeeded
        // yet.
        passCodeIntent.putExtra("trackId", currentTrackingId);
        getActivity().startActivity(passCodeIntent);
    }

    private void LoadBuses() {
        showProgress(true);
        // apiUrl is used as a plain prefix, so it has to end with a separator for "buses/get/all"
        // to join correctly.
        busesUrl = String.format("%sbuses/get/all", getString(R.string.apiUrl));

        Log.i("LoadBuses", "endpoint: " + busesUrl);

        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET, busesUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // create gson instance
                            Gson gson = new GsonBuilder().create();

                            // parse json string to json array
                            JsonParser jsonParser = new JsonParser();
                            // Expects an object whose "data" member is an array; any other shape
                            // throws into the catch, which hides the spinner and sets no adapter.
                            JsonArray busesJsonArray = jsonParser.parse(response).getAsJsonObject().getAsJsonArray("data");

                            Log.i("DriverTrackFragment", busesJsonArray.toString());

                            // convert json array to bus array using gson instance
                            busesArray = gson.fromJson(busesJsonArray, Bus[].class);

                            BusesListViewAdapter adapter = new BusesListViewAdapter(getContext(), busesArray);

                            // Hidden before the adapter is set; the catch and the error listener
                            // also hide it, so a failed load does not leave the bar showing.
                            showProgress(false);
                            listViewBuses.setAdapter(adapter);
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

        // add the request to the requestqueue
        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Driver");
    }

    private void showProgress(boolean isProgress) {
        if (isProgress)
            progessBarLayout.setVisibility(View.VISIBLE);
        else
            progessBarLayout.setVisibility(View.GONE);
    }

    /**
     * POSTs driver_id to the check endpoint. A reply with status true shows the track-now panel
     * and stores the returned id, and status false hides the panel. A 404 also hides it and toasts
     * the server's message when trimMessage finds one; other error codes leave the panel as it
     * was.
     */
    private void checkCurrentTrack() {
        StringRequest jsonRequest = new StringRequest(Request.Method.POST, currentTrackUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            Gson gson = gsonBuilder.create();

                            ResponseData responseData = gson.fromJson(response, ResponseData.class);

                            layoutTrackNow.setVisibility(responseData.isStatus() ? View.VISIBLE : View.GONE);
                            if (responseData.isStatus())
                                currentTrackingId = responseData.getId();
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

                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            switch (response.statusCode) {
                                case 404:
                                    // Decodes the error body with the platform default charset.
                                    String json = new String(response.data);
                                    json = trimMessage(json, "error");

                                    // hide the current tracking layout
                                    layoutTrackNow.setVisibility(View.GONE);

                                    if (json != null) displayMessage(json);
                                    break;
                            }
                        }
                    }
                }
        ) {
            // Volley sends this map form-encoded as the POST body, and it reads driverId when the
            // request is sent, not when it is built.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> postMapParams = new HashMap<String, String>();
                postMapParams.put("driver_id", String.valueOf(driverId));
                return postMapParams;
            }
        };

        PelranorApplication.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Returns json[key].message.message, but only when json[key].message.status is false, so a
     * true status yields null and no toast. For example,
     * {"error":{"message":{"status":false,"message":"No track"}}} gives "No track". Malformed JSON
     * or a missing member also returns null.
     */
    private String trimMessage(String json, String key){
        String trimmedString = null;
        try{
            JSONObject obj = new JSONObject(json);
            obj = obj.getJSONObject(key).getJSONObject("message");
            boolean status = obj.getBoolean("status");
            if (!status) trimmedString = obj.getString("message");
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    /**
     * Shows a long toast using the fragment's current context.
     */
    public void displayMessage(String toastString){
        Toast.makeText(getContext(), toastString, Toast.LENGTH_LONG).show();
    }
}
