/*
 * Stand-in for Google Play services' maps BitmapDescriptorFactory: the default marker icon; the
 * stand-in draws nothing, so the hue (degrees on the colour wheel) is not kept.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    public static final float HUE_RED = 0;
    public static final float HUE_ORANGE = 30;
    public static final float HUE_YELLOW = 60;
    public static final float HUE_GREEN = 120;
    public static final float HUE_CYAN = 180;
    public static final float HUE_AZURE = 210;
    public static final float HUE_BLUE = 240;
    public static final float HUE_VIOLET = 270;
    public static final float HUE_MAGENTA = 300;
    public static final float HUE_ROSE = 330;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor();
    }
}
