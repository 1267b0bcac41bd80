/*
 * Stand-in for Google Play services' maps Projection: the visible region worked out from the
 * camera and the map view's size in pixels on a Web-Mercator world 256 * 2^zoom pixels wide.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    /**
     * The stub ignores tilt and bearing, so the region is always a north-up rectangle; Play
     * services computes it from the rendered, possibly rotated view.
     */
    public VisibleRegion getVisibleRegion() {
        double worldSize = 256 * Math.pow(2, mCamera.zoom);
        double sinLat = Math.sin(Math.toRadians(mCamera.target.latitude));
        double centerX = (mCamera.target.longitude + 180) / 360 * worldSize;
        double centerY = (0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI)) * worldSize;

        double north = latitudeAt(Math.max(0, centerY - mHeight / 2.0), worldSize);
        double south = latitudeAt(Math.min(worldSize, centerY + mHeight / 2.0), worldSize);
        double west;
        double east;
        if (mWidth >= worldSize) {
            west = -180;
            east = 180;
        } else {
            west = (centerX - mWidth / 2.0) / worldSize * 360 - 180;
            east = (centerX + mWidth / 2.0) / worldSize * 360 - 180;
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    private static double latitudeAt(double y, double worldSize) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
    }
}
