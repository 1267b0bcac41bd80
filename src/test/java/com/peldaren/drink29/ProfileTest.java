/*
 * Robolectric tests that drive the dashboard as logged-in alice through the activity log, the
 * profile screen and the profile photo flow. Each test checks the screen and then the stub
 * backend's copy of the user. Each test logs in, opens a drawer entry with drawer(), and acts on
 * list rows or dialogs. Because the app's requests are asynchronous, the tests poll me() inside
 * waitFor until the change reaches the server. The photo test swaps in the JpegCamera shadow and a
 * fake media provider, so that the camera and gallery screens both return one known rotated JPEG.
 * Its static fields are the only state shared between a test and the helpers.
 */
package com.peldaren.drink29;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.*;

import com.peldaren.drink29.activity.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import stub.backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestCase {

    @Test
    public void activityLogListsNewEntriesAndOpensTheirOutlet() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        // Follows the first outlet, then saves the first promotion. Each wait reads the bookmark
        // count back from the backend, so the log is opened only after both writes have landed.
        row(dash, R.id.company_listview, 0).findViewById(R.id.follow_tag).performClick();
        waitFor("the follow", () -> me().getJSONArray("companyBookmarks").length() == 3);
        drawer(dash, 1);
        row(dash, R.id.promotion_listview, 0).findViewById(R.id.save_tag).performClick();
        waitFor("the save", () -> me().getJSONArray("promotionBookmarks").length() == 2);

        // Drawer entry 3 is the activity log. The two new entries plus the seeded ones make seven
        // rows.
        drawer(dash, 3);
        final ListView log = (ListView) dash.findViewById(R.id.log_listview);
        waitFor("the log", () -> log.getAdapter() != null && log.getAdapter().getCount() == 7);
        // Only a row that starts a section shows a heading. A null in the first column means that
        // row's heading must be hidden.
        String[][] expected = {{"ACTIVITY LOG", "You saved Happy Hour: 1-for-1 house pours, 5-8pm", "Today"},
                {null, "You followed The Quay Cellar", "Today"}, {null, "You saved Sunset cocktails at $12", "2 days ago"}};
        for (int i = 0; i < expected.length; i++) {
            View row = log.getAdapter().getView(i, null, log);
            TextView heading = (TextView) row.findViewById(R.id.log_heading_textview);
            // Maps a hidden heading to null, so one assertEquals covers both the shown and the
            // hidden case.
            assertEquals(expected[i][0], heading.getVisibility() == View.VISIBLE ? heading.getText().toString() : null);
            assertEquals(expected[i][1], text(row, R.id.log_textview));
            assertEquals(expected[i][2], text(row, R.id.log_time_textview));
        }
        // Row 2 is the older save of "Sunset cocktails". Clicking it must open the details of its
        // outlet, company 2.
        log.performItemClick(log.getAdapter().getView(2, null, log), 2, log.getAdapter().getItemId(2));
        Intent details = shadowOf(dash).getNextStartedActivity();
        assertEquals(CompanyDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(2, details.getIntExtra("company_id", 0));
    }

    @Test
    public void profileShowsAndChangesNamesPasswordAndSendsSuggestions() throws Exception {
        DashBoardActivity dash = logIn("alice@example.com", "secret");
        // Drawer entry 4 is the profile. Each field is shown as its label and its value joined by
        // a newline.
        drawer(dash, 4);
        View profile = dash.findViewById(R.id.fragment_container);
        assertEquals("EMAIL\nalice@example.com", text(profile, R.id.email_textview));
        assertEquals("FIRST NAME\nAlice", text(profile, R.id.first_name_textview));
        assertEquals("LAST NAME\nTan", text(profile, R.id.last_name_textview));

        click(dash, R.id.first_name_textview);
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.edit_text);
        // With the field still empty, the positive button must keep the dialog open and put an
        // error on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals("New name cannot be left empty", name.getError().toString());
        name.setText("Alicia");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("FIRST NAME\nAlicia", text(profile, R.id.first_name_textview));
        assertEquals("Alicia", DrinkApplication.getUserFirstName());
        // The screen and DrinkApplication change at once. The backend only changes when the
        // asynchronous request finishes, hence the wait.
        waitFor("the new name at the backend", () -> "Alicia".equals(me().getString("first_name")));

        // An empty password must send nothing. After half a second of idling, the last request the
        // server saw must not be the password POST.
        changePassword(dash, "");
        idleFor(500);
        assertFalse(String.valueOf(BackendServer.lastRequest()).startsWith("POST /api/user/password"));
        changePassword(dash, "newsecret");
        waitFor("the password toast", () -> "Password changed".equals(lastToast()));
        // A 200 from login with the new password shows that the backend stored it, not just that
        // the toast appeared.
        assertEquals(200, post("user/login", "email=alice@example.com&password=newsecret"));

        // The suggestion link starts a chooser wrapping an ACTION_SEND addressed to the single
        // feedback address.
        click(dash, R.id.suggestion_textview);
        Intent chooser = shadowOf(dash).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{"info@beverage-service.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    @Config(shadows = JpegCamera.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command draws
    public void newPhotoFromCameraOrGalleryIsUploadedUpright() throws Exception {
        // The 400x200 image carries EXIF rotate-90, so an upright upload decodes as 200x400.
        final File photo = UtilityTest.jpeg("beach.jpg", ExifInterface.ORIENTATION_ROTATE_90); // 400x200
        // The shadow camera returns exactly these bytes as the picture taken.
        JpegCamera.sJpeg = Files.readAllBytes(photo.toPath());
        // Every media-store query returns one row whose _data is the test photo, so the gallery
        // holds exactly one item.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() { // the device's media store
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
                cursor.addRow(new Object[]{1, photo.getPath()});
                return cursor;
            }
            public boolean onCreate() { return true; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        final DashBoardActivity dash = logIn("alice@example.com", "secret");
        drawer(dash, 4);

        // Picks "Take Photo" and keeps the intent the dashboard started for a result, so the
        // result can be fed back later.
        ShadowActivity.IntentForResult asked = choose(dash, "Take Photo");
        CustomCameraActivity camera = Robolectric.buildActivity(CustomCameraActivity.class, asked.intent).setup().get();
        // The surface callbacks are fired by hand here. The capture check below relies on the
        // camera screen reacting to surfaceCreated.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) camera.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        click(camera, R.id.capture_btn);
        // sPreviewing records whether a preview was running when takePicture was called.
        assertTrue(JpegCamera.sPreviewing && camera.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
        // The result intent's data is a file path. The file must hold the camera's bytes
        // unchanged; any rotation happens only at upload.
        File taken = new File(shadowOf(camera).getResultIntent().getData().getPath());
        assertArrayEquals(JpegCamera.sJpeg, Files.readAllBytes(taken.toPath()));
        // Delivers the camera's result to the dashboard, as the system would after the camera
        // activity finishes.
        shadowOf(dash).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
        waitFor("the camera photo's upload", () -> DrinkApplication.getUserPhotoUrl() != null);
        final String cameraPhoto = me().getJSONObject("image").getString("url");
        Bitmap uploaded = BitmapFactory.decodeStream(new URL(cameraPhoto).openStream());
        // 400x200 turned by 90 degrees gives 200x400, so the uploaded picture has been rotated
        // upright.
        assertEquals("200x400", uploaded.getWidth() + "x" + uploaded.getHeight());

        asked = choose(dash, "Choose Existing");
        CustomPhotoGalleryActivity gallery = Robolectric.buildActivity(CustomPhotoGalleryActivity.class, asked.intent).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gallery_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // The single gallery item is clicked. It must come back as the file Uri of the photo that
        // the provider listed.
        grid.performItemClick(null, 0, 0);
        assertEquals(Uri.fromFile(photo), shadowOf(gallery).getResultIntent().getData());
        shadowOf(dash).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(gallery).getResultIntent());
        // Both uploads have the same size, so only a changed URL shows that the second upload
        // replaced the first.
        waitFor("the gallery photo's upload", () -> !me().getJSONObject("image").getString("url").equals(cameraPhoto));
        uploaded = BitmapFactory.decodeStream(new URL(me().getJSONObject("image").getString("url")).openStream());
        assertEquals("200x400", uploaded.getWidth() + "x" + uploaded.getHeight());
    }

    /** The device camera: hands over the test's JPEG as the picture taken. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static, because Robolectric creates the shadow itself. The test sets the bytes before
         * the camera screen opens.
         */
        static byte[] sJpeg;
        static boolean sPreviewing;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Delivers sJpeg straight to the JPEG callback, with a null Camera. The shutter and
            // raw callbacks are never called.
            sPreviewing = isPreviewing();
            jpeg.onPictureTaken(sJpeg, null);
        }
    }

    /**
     * Opens the photo dialog and checks its title and its three items. It then clicks the named
     * item and returns the activity the dashboard started for a result.
     */
    private static ShadowActivity.IntentForResult choose(DashBoardActivity dash, String item) {
        click(dash, R.id.profile_photo);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Change Profile Picture", text(shadowOf(dialog).getCustomTitleView(), R.id.dialog_title));
        List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
        assertEquals("[Take Photo, Choose Existing, Cancel]", items.toString());
        shadowOf(dialog).clickOnItem(items.indexOf(item));
        return shadowOf(dash).getNextStartedActivityForResult();
    }

    /**
     * The dialog's custom view is the EditText itself. Nothing is awaited, so callers check the
     * outcome themselves.
     */
    private static void changePassword(DashBoardActivity dash, String password) {
        click(dash, R.id.change_pw_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * Clicks the drawer row, using its position as the id, then idles the main looper so the
     * fragment it opens is in place.
     */
    private static void drawer(DashBoardActivity dash, int position) {
        ListView drawer = (ListView) dash.findViewById(R.id.left_drawer);
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the list has a row at this position. It then returns a fresh view for it rather
     * than the child on screen.
     */
    private static View row(DashBoardActivity dash, int listId, int position) throws Exception {
        final ListView list = (ListView) dash.findViewById(listId);
        waitFor("the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Each call is a new GET of user/me with the app's current token, with the whole body read as
     * UTF-8 JSON.
     */
    private static JSONObject me() throws Exception {
        URL url = new URL(DrinkApplication.BASE_URL + "user/me?token=" + DrinkApplication.getUserToken());
        try (InputStream in = url.openStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST. Only the status code is returned and the
     * body is never read.
     */
    private static int post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(DrinkApplication.BASE_URL + path).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes("UTF-8"));
        return connection.getResponseCode();
    }
}
