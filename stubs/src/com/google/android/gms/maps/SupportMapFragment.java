/*
 * Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is an
 * empty FrameLayout standing for the map, and whose one GoogleMap is made with the fragment.
 * Like a real map, the GoogleMap reports its camera once the view gets (or changes) its size.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mapView = new FrameLayout(getActivity()) {
            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
                mMap.reportCameraChange();
            }
        };
        mMap.setMapView(mapView);
        return mapView;
    }

    @Override
    public void onDestroyView() {
        mMap.setMapView(null);
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return mMap;
    }
}
