/*
 * A plain camera screen for the profile photo. The camera is opened in onResume and released in
 * onPause; the preview runs on the SurfaceView once its surface exists. Capture writes the JPEG to
 * a new timestamped file and returns it as a file Uri in the result data (the profile screen reads
 * getData().getPath()).
 */
package com.peldaren.drink29.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.peldaren.drink29.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class CustomCameraActivity extends ActionBarActivity implements SurfaceHolder.Callback {

    public static final String TAG = CustomCameraActivity.class.getSimpleName();

    private Camera mCamera;
    private SurfaceView mPreviewSurface;
    private SurfaceHolder mSurfaceHolder;
    private boolean mHasSurface;
    private Button mCaptureButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);

        mPreviewSurface = (SurfaceView) findViewById(R.id.camera_preview);
        mSurfaceHolder = mPreviewSurface.getHolder();
        mSurfaceHolder.addCallback(this);

        mCaptureButton = (Button) findViewById(R.id.capture_btn);
        mCaptureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCamera != null) {
                    // takePicture may not be called again until the picture arrives.
                    mCaptureButton.setEnabled(false);
                    mCamera.takePicture(null, null, mJpegCallback);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open() gives the first back-facing camera, or null when there is none.
        mCamera = Camera.open();
        mCaptureButton.setEnabled(mCamera != null);
        if (mHasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        if (mCamera != null) {
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "could not start the preview", e);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mHasSurface = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The preview has to be stopped before the surface it draws on can change.
        if (mCamera != null) {
            mCamera.stopPreview();
            startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
        if (mCamera != null) {
            mCamera.stopPreview();
        }
    }

    private Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            File photoFile = createPhotoFile();
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(photoFile);
                out.write(data);
                out.close();
                setResult(RESULT_OK, new Intent().setData(Uri.fromFile(photoFile)));
            } catch (IOException e) {
                Log.e(TAG, "could not save the photo", e);
                setResult(RESULT_CANCELED);
            }
            finish();
        }
    };

    private File createPhotoFile() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = getCacheDir();
        }
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new File(dir, "IMG_" + timeStamp + ".jpg");
    }
}
