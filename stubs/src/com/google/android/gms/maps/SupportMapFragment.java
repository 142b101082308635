// Stand-in for Google Play services maps (an outside map service): plain stand-in.
// A support Fragment whose view is a plain grey placeholder; no map is drawn. Its GoogleMap lists
// the markers in that placeholder, one under another.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout placeholder = new LinearLayout(inflater.getContext());
        placeholder.setOrientation(LinearLayout.VERTICAL);
        placeholder.setBackgroundColor(Color.LTGRAY);
        map = new GoogleMap(placeholder);
        for (OnMapReadyCallback callback : waiting) {
            callback.onMapReady(map);
        }
        waiting.clear();
        return placeholder;
    }

    /** Hands the map to the callback: at once when the view is made, else when it is. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null) {
            callback.onMapReady(map);
        } else {
            waiting.add(callback);
        }
    }
}
