/*
 * Shows a parent where one bus is and who drives it, and lets them call the driver. onCreate reads
 * the bus and driver details from the intent, asks for the map asynchronously, and sends the bus
 * location and driver profile requests in parallel. The map and the location can arrive in either
 * order, so loadMap runs from whichever arrives second. The location response calls loadMap, which
 * returns early while mMap is null, and onMapReady calls it when a location is already stored. The
 * location is fetched once per creation, giving a single marker rather than a live feed.
 */
package com.pelranor.ctapps.pelranor;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import models.TrackLocation;
import models.User;

public class TrackMapsActivity extends AppCompatActivity implements OnMapReadyCallback{

    /**
     * Null until onMapReady; loadMap does nothing while it is null.
     */
    private GoogleMap mMap;
    private String locationUrl;
    /**
     * The last location parsed from the server; it stays null until that response arrives, and
     * onMapReady checks it.
     */
    private TrackLocation location;
    private int busId;
    private String busName;
    private int driverId;
    private String driverName;
    private String driverPhone;
    private ImageView imgViewDriver;
    private User user;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_track_maps);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imageLoader = ImageLoader.getInstance();
        // The driver icon shows while loading, for an empty URI and on failure; images wait 1000
        // ms before loading, stay in the memory cache and are drawn with rounded corners of radius
        // 200.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.driver_icon)
                .showImageForEmptyUri(R.drawable.driver_icon)
                .showImageOnFail(R.drawable.driver_icon)
                .resetViewBeforeLoading(false)
                .delayBeforeLoading(1000)
                .cacheInMemory(true)
                .considerExifParams(false)
                .displayer(new RoundedBitmapDisplayer(200))
                .build();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int parentId = prefs.getInt("userId", 0);

        // A missing extra gives 0 or "" rather than an exception, so a missing busId requests the
        // location of bus 0; the intent itself must still carry extras.
        busId = getIntent().getExtras().getInt("busId", 0);
        busName = getIntent().getExtras().getString("busName", "");
        driverId = getIntent().getExtras().getInt("driverId", 0);
        driverName = getIntent().getExtras().getString("driverName", "");
        driverPhone = getIntent().getExtras().getString("driverPhone", "");

        getSupportActionBar().setTitle(busName);

        TextView txtTrackingBusDriver = (TextView) findViewById(R.id.txtTrackingBusDriver);
        txtTrackingBusDriver.setText(driverName);

        imgViewDriver = (ImageView) findViewById(R.id.imageViewDriver);

        Button btnCallDriver = (Button) findViewById(R.id.btnCallDriver);
        btnCallDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makeCall();
            }
        });

        // Both requests run in parallel and update separate views, so their order does not matter.
        getBusLocation(busId);
        getDriverDetails(driverId);
    }
    private void getDriverDetails(int userId){
        // With driver 12 the URL is apiUrl + "users/12/profile", and the reply's "data" object
        // maps to User.
        String userProfileUrl = String.format("%susers/%d/profile", getString(R.string.apiUrl),userId);
        StringRequest studentsStringRequest = new StringRequest(Request.Method.GET,
                userProfileUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {
                            Gson gson = new GsonBuilder().create();
                            JsonParser jsonParser = new JsonParser();

                            JsonObject userJsonObject = jsonParser.parse(response).getAsJsonObject().getAsJsonObject("data");
                            user = gson.fromJson(userJsonObject, User.class);

                            // For example, a profile image path "p.jpg" gives apiUrl +
                            // "image/show/p.jpg/300"; if the load fails, the driver icon is shown
                            // as set in the options above.
                            String imageUri = getString(R.string.apiUrl)+ "image/show/"+ user.getProfileImagePath() +"/300";
                            imageLoader.displayImage(imageUri,imgViewDriver, options);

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

        PelranorApplication.getInstance().addToRequestQueue(studentsStringRequest, "Invoice");
    }
    private void getBusLocation(int busId){

        // With bus 5 the URL is apiUrl + "parent/buses/5/location".
        locationUrl = String.format("%sparent/buses/%d/location", getString(R.string.apiUrl),busId);

        StringRequest locationStringRequest = new StringRequest(Request.Method.GET,
                locationUrl,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        try {

                            Gson gson = new GsonBuilder().create();
                            // The whole reply maps to TrackLocation, without the "data" wrapper
                            // the profile reply uses; a parse failure leaves location unchanged
                            // and nothing is drawn.
                            location = gson.fromJson(response, TrackLocation.class);
                            loadMap();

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

        PelranorApplication.getInstance().addToRequestQueue(locationStringRequest, "Location");
    }
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The bus location may have arrived before the map was ready
        if (location != null) {
            loadMap();
        }
    }
    private void loadMap(){
        if (mMap == null) {
            return;
        }

        // Places a marker at the bus's coordinates and centres the camera there at zoom 15; each
        // call adds another marker without clearing earlier ones.
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        mMap.addMarker(new MarkerOptions().position(currentLocation).title("Current Bus Location"));
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 15));
    }
    private void makeCall(){

        // ACTION_CALL dials at once without a confirmation step; it starts only when CALL_PHONE is
        // already granted, and otherwise the tap does nothing and no permission is requested.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + driverPhone));

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {

            startActivity(intent);
        }
    }
}
