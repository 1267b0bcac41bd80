/*
 * Small helpers shared by the screens: progress dialogs, toasts, AQuery image options, the date
 * labels for backend "created" values (yyyy-MM-dd HH:mm:ss), number formatting, and the decoding,
 * rotating and Base64 encoding of a profile photo before upload.
 */
package com.peldaren.drink29;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.widget.Toast;

import com.androidquery.callback.ImageOptions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utility {

    private static final String BACKEND_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final long DAY_IN_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Shows a progress dialog with the message. Off the main thread (an EventBus background
     * delivery) no dialog can be made, so nothing is shown and null is returned.
     */
    public static ProgressDialog showProgressBar(Context context, String message) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return null;
        }
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(message);
        pd.show();
        return pd;
    }

    public static void dismissProgressBar(ProgressDialog pd) {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    public static boolean isTextEmpty(String text) {
        return text == null || text.trim().length() == 0;
    }

    public static void createToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void createBottomToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.show();
    }

    public static ImageOptions getImageSetting(int width) {
        ImageOptions options = new ImageOptions();
        options.memCache = true;
        options.fileCache = true;
        options.targetWidth = width;
        return options;
    }

    public static ImageOptions getRoundedImageSetting(int round) {
        ImageOptions options = new ImageOptions();
        options.memCache = true;
        options.fileCache = true;
        options.round = round;
        return options;
    }

    /**
     * Whole days from created until now: "Today", "1 day ago" or "n days ago".
     */
    public static String calculateDaysDifference(String created) {
        SimpleDateFormat format = new SimpleDateFormat(BACKEND_DATE_FORMAT, Locale.US);
        try {
            Date date = format.parse(created);
            long days = (System.currentTimeMillis() - date.getTime()) / DAY_IN_MILLIS;
            if (days <= 0) {
                return "Today";
            } else if (days == 1) {
                return "1 day ago";
            }
            return days + " days ago";
        } catch (ParseException e) {
            e.printStackTrace();
            return created;
        }
    }

    /**
     * created as a display date, e.g. "18 Dec 2026".
     */
    public static String convertDate(String created) {
        SimpleDateFormat format = new SimpleDateFormat(BACKEND_DATE_FORMAT, Locale.US);
        try {
            Date date = format.parse(created);
            return new SimpleDateFormat("dd MMM yyyy", Locale.US).format(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return created;
        }
    }

    public static String getNumberinFormat(int number) {
        return NumberFormat.getNumberInstance(Locale.US).format(number);
    }

    /**
     * Decodes the file at path scaled down by a power of two, so that it stays at least
     * reqWidth x reqHeight.
     */
    public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        int inSampleSize = 1;
        int height = options.outHeight;
        int width = options.outWidth;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Turns the bitmap upright according to the photo's EXIF orientation.
     */
    public static Bitmap rotatePhoto(Bitmap bitmap, Uri uri, boolean isFilePath, Activity activity) {
        int orientation;
        try {
            ExifInterface exif;
            if (isFilePath) {
                exif = new ExifInterface(uri.getPath());
            } else {
                InputStream in = activity.getContentResolver().openInputStream(uri);
                try {
                    exif = new ExifInterface(in);
                } finally {
                    in.close();
                }
            }
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            e.printStackTrace();
            return bitmap;
        }

        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * JPEG bytes of the bitmap as Base64 (DEFAULT flags, as BackendManager.postUserImage decodes).
     */
    public static String convertBitmapToString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
