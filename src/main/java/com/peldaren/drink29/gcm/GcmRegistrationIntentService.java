/*
 * Started by GCMManager when no usable registration ID is stored; its worker thread only calls
 * BackendManager.postUserPush with this service as the context.
 */
package com.peldaren.drink29.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.peldaren.drink29.BackendManager;

public class GcmRegistrationIntentService extends IntentService {

    public static final String TAG = GcmRegistrationIntentService.class.getSimpleName();


    public GcmRegistrationIntentService() {
        super(TAG);
    }

    /**
     * The name argument is ignored; the thread is named after TAG.
     */
    public GcmRegistrationIntentService(String name) {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        BackendManager.postUserPush(this);
    }
}
