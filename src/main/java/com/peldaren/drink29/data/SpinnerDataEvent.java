/*
 * Pairs a JSON array with a spinner type, which is one of the COUNTRY (0) or TAG (1) constants.
 */
package com.peldaren.drink29.data;

import org.json.JSONArray;

public class SpinnerDataEvent {

    public int spinnerType;
    public JSONArray data;
    public static final int COUNTRY = 0;
    public static final int TAG = 1;

    public SpinnerDataEvent(int spinnerType, JSONArray data) {
        this.spinnerType = spinnerType;
        this.data = data;
    }

}
