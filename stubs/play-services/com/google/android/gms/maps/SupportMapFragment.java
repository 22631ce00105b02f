/*
 * Stand-in for play-services-maps' SupportMapFragment, as a support-v4 fragment (the served
 * versions' is an AndroidX one that the app's support FragmentManager cannot hold). It draws no
 * tiles: its view is a text that lists what was drawn on the map.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView canvas = new TextView(inflater.getContext());
        canvas.setPadding(16, 16, 16, 16);
        map = new GoogleMap(canvas);
        return canvas;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
