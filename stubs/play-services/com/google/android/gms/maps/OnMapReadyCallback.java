/*
 * Stand-in for play-services-maps' OnMapReadyCallback (the served versions hold an AndroidX
 * SupportMapFragment that the app's support FragmentManager cannot hold).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
