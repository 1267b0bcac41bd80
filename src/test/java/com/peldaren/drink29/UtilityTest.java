package com.peldaren.drink29;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Checks Utility's date labels and its photo steps, decoding scaled down, turning upright from
 * EXIF and encoding as Base64 JPEG, on files written to the cache directory. The expected results
 * follow from how the files were made.
 */
public class UtilityTest extends AppTestCase {

    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void dateLabelsCountWholeDaysAndPassOnWhatTheyCannotRead() {
        // Timestamps use the yyyy-MM-dd HH:mm:ss form. An hour back counts as Today, 25 hours as 1
        // day, and 8 days plus an hour as 8 days, so only whole days are counted.
        assertEquals("Today", Utility.calculateDaysDifference(created(-HOUR)));
        assertEquals("1 day ago", Utility.calculateDaysDifference(created(-25 * HOUR)));
        assertEquals("8 days ago", Utility.calculateDaysDifference(created(-8 * 24 * HOUR - HOUR)));
        // Text that is not in the expected date form comes back unchanged, as the last convertDate
        // case also shows.
        assertEquals("last week", Utility.calculateDaysDifference("last week"));
        assertEquals("18 Dec 2026", Utility.convertDate("2026-12-18 21:30:00"));
        assertEquals("18/12/2026", Utility.convertDate("18/12/2026"));
    }

    @Test
    public void photoIsDecodedSmallerTurnedUprightAndEncodedForUpload() throws Exception {
        File upright = jpeg("upright.jpg", ExifInterface.ORIENTATION_NORMAL);
        File sideways = jpeg("sideways.jpg", ExifInterface.ORIENTATION_ROTATE_90);
        // The 400x200 source decodes at full size for an 800 bound, halved for 100 and quartered
        // for 50. These match sample sizes 1, 2 and 4, and the result never drops below the
        // requested bound. Decoding does not apply the EXIF turn, so the image stays wide.
        assertEquals("400x200", size(Utility.decodeSampledBitmapFromPath(sideways.getPath(), 800, 800)));
        assertEquals("200x100", size(Utility.decodeSampledBitmapFromPath(sideways.getPath(), 100, 100)));
        assertEquals("100x50", size(Utility.decodeSampledBitmapFromPath(sideways.getPath(), 50, 50)));

        Bitmap bitmap = Utility.decodeSampledBitmapFromPath(upright.getPath(), 100, 100);
        // NORMAL orientation returns the very same bitmap object.
        assertSame(bitmap, Utility.rotatePhoto(bitmap, Uri.fromFile(upright), true, null));
        bitmap = Utility.decodeSampledBitmapFromPath(sideways.getPath(), 100, 100);
        Bitmap turned = Utility.rotatePhoto(bitmap, Uri.fromFile(sideways), true, null);
        // ROTATE_90 swaps the sides, giving 200x100 → 100x200.
        assertEquals("100x200", size(turned));

        byte[] jpeg = Base64.decode(Utility.convertBitmapToString(turned), Base64.DEFAULT);
        // The first two bytes are the JPEG start-of-image marker, which shows the Base64 string
        // decodes to a JPEG.
        assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
        assertEquals("100x200", size(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length)));
    }

    private static String created(long offset) {
        // Formats the current time shifted by the offset, in the form calculateDaysDifference
        // reads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + offset));
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /** A 400x200 JPEG carrying the given EXIF orientation. */
    static File jpeg(String name, int orientation) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // The content is a blank 400x200 bitmap, because the tests only check sizes.
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        // The orientation tag is written after the JPEG is complete, and saveAttributes rewrites
        // the file with it.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.saveAttributes();
        return file;
    }
}
