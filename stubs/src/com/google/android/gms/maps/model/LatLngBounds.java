/*
 * Stand-in for Google Play services' maps LatLngBounds: a box from southwest to northeast; when
 * the west edge's longitude is greater than the east edge's, the box crosses the 180th meridian.
 */
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2;
        double east = northeast.longitude;
        if (east < southwest.longitude) {
            east += 360;
        }
        return new LatLng(lat, (southwest.longitude + east) / 2);
    }

    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
        }
        return point.longitude >= southwest.longitude || point.longitude <= northeast.longitude;
    }

    @Override
    public String toString() {
        return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
    }
}
