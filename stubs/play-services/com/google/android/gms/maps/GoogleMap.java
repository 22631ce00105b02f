/*
 * Stand-in for play-services-maps' GoogleMap: each marker and camera move is written as a line on
 * the map's view. Only the members the app calls.
 */
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

    private final TextView canvas;

    GoogleMap(TextView canvas) {
        this.canvas = canvas;
    }

    public void addMarker(MarkerOptions options) {
        canvas.append("Marker \"" + options.getTitle() + "\" at " + options.getPosition() + "\n");
    }

    public void moveCamera(CameraUpdate update) {
        canvas.append("Camera on " + update.target + ", zoom " + update.zoom + "\n");
    }
}
