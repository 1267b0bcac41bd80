/*
 * Stand-in for Google Play services' maps BitmapDescriptor: a marker icon; the stand-in draws
 * nothing, so it holds no image.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
