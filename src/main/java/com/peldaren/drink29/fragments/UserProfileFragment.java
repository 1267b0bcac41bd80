/*
 * Shows and edits the signed-in user's profile: photo, first and last name, email, password,
 * logout and a feedback email link. onViewCreated looks up the views, wires each click to a
 * private handler, then draws the photo and labels from values held by DrinkApplication. Photo and
 * name changes start a camera or gallery activity or a name dialog, and each reports back through
 * onActivityResult under request code 1, 2 or 3. Logout closes the Facebook session, posts the
 * logout request to the backend, then clears the local user and restarts the task at the login
 * activity.
 */
package com.peldaren.drink29.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.IntentCompat;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.facebook.Session;
import com.peldaren.drink29.BackendManager;
import com.peldaren.drink29.DrinkApplication;
import com.peldaren.drink29.R;
import com.peldaren.drink29.Utility;
import com.peldaren.drink29.activity.CustomCameraActivity;
import com.peldaren.drink29.activity.CustomPhotoGalleryActivity;
import com.peldaren.drink29.activity.FBLoginActivity;
import com.peldaren.drink29.data.DataFromBackendEvent;
import com.peldaren.drink29.data.UpdateDataEvent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UserProfileFragment extends BaseFragment {

    public static final String TAG = UserProfileFragment.class.getSimpleName();

    public static final String FIRST_NAME = "FIRST NAME";
    public static final String LAST_NAME = "LAST NAME";
    public static final String EMAIL = "EMAIL";

    private ImageView mProfilePhoto;
    private AQuery mAq;

    private TextView mFirstNameTextView;
    private TextView mLastNameTextView;

    /**
     * Colour ints read once in onViewCreated and used by setupTextColour; they must be set before
     * setupTextView runs or every span gets colour 0.
     */
    private int mBlack;
    private int mPriPurple;

    public static Fragment newInstance(){
        Fragment fragment = new UserProfileFragment();

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_profile, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Created per view, not per fragment, because it is bound to the current activity; later
        // image loads reuse it.
        mAq = new AQuery(getActivity());


        // These reads come before setupTextView at the end of this method so the heading and value
        // colours are ready when the labels are built.
        mBlack = getResources().getColor(android.R.color.black);
        mPriPurple = getResources().getColor(R.color.pri_purple);

        mFirstNameTextView = (TextView)view.findViewById(R.id.first_name_textview);
        mLastNameTextView = (TextView)view.findViewById(R.id.last_name_textview);

        mProfilePhoto = (ImageView)view.findViewById(R.id.profile_photo);
        mProfilePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog();
            }
        });


        ImageButton logoutBtn = (ImageButton)view.findViewById(R.id.signout_btn);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        ImageButton changePasswordBtn = (ImageButton)view.findViewById(R.id.change_pw_btn);
        changePasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changePassword();
            }
        });

        mFirstNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // true edits the first name and false the last name; the dialog result comes back
                // under request code 3.
                changeNameDialog(true);
            }
        });

        mLastNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeNameDialog(false);
            }
        });



        view.findViewById(R.id.suggestion_textview).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("message/rfc822");
                i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"info@beverage-service.example"});
                try {
                    // Wrapping in a chooser still throws ActivityNotFoundException when no app
                    // handles message/rfc822, which the catch turns into a toast instead of a
                    // crash.
                    startActivity(Intent.createChooser(i, "Select Email App"));
                } catch (ActivityNotFoundException ex) {
                    Utility.createToast(getActivity(),"You have no email app to send this email");
                }
            }
        });

        setupProfilePhoto();

        // getView() is already set while onViewCreated runs, so setupTextView can find the email
        // label here.
        setupTextView();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled camera or dialog, is dropped
        // without reaching super.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                // Codes match startCamera (1), startGallery (2) and changeNameDialog (3); both
                // photo sources return a Uri whose path is read as a file path.
                case 1:{
                    Uri photoUri = data.getData();
                    updateProfilePhoto(photoUri);
                }

                break;

                case 2:{
                    Uri imageUri = data.getData();
                    updateProfilePhoto(imageUri);
                }
                break;

                case 3:{
                    // The dialog is expected to have saved the new name already, so only the
                    // labels are redrawn from DrinkApplication.
                    setupTextView();
                }
                break;

                default:super.onActivityResult(requestCode, resultCode, data);
                break;

            }
        }
    }

    /**
     * Reads the same file twice: once, sampled to roughly 800 by 800, rotated and encoded as a
     * string for upload, and once as a small bitmap for the on-screen preview.
     */
    private void updateProfilePhoto(Uri photoUri){
        Bitmap bitmap = Utility.decodeSampledBitmapFromPath(photoUri.getPath(),
                800,
                800);
        bitmap = Utility.rotatePhoto(bitmap, photoUri, true, getActivity());

        String profilePhotoBitmapString = Utility.convertBitmapToString(bitmap);

        // Second decode with AQuery's resizer at target 80 and round 100; it replaces the bitmap
        // variable only after the upload string has been taken from the larger image.
        bitmap = BitmapAjaxCallback.getResizedImage(photoUri.getPath(),
                null,
                80,
                false,
                100);

        mAq.id(mProfilePhoto).
                image(bitmap);

        // The preview is set before the upload is posted, so the new photo appears even if the
        // post fails.
        BackendManager.postUserImage(getActivity(), profilePhotoBitmapString);

    }

    private void setupProfilePhoto(){
        String url = DrinkApplication.getUserPhotoUrl();
        // With a stored URL the image loads rounded and falls back to the small placeholder on
        // error; with no URL the large placeholder is shown at once.
        if(!Utility.isTextEmpty(url)) {
            ImageOptions options = Utility.getRoundedImageSetting(
                    100);
            options.fallback = R.drawable.user_profile_placeholder;
            mAq.id(mProfilePhoto).image(url, options);
        }
        else{
            mProfilePhoto.setImageResource(R.drawable.large_user_profile_placeholder);
        }
    }

    /**
     * Each label holds a heading and the value on two lines, for example "EMAIL" then the stored
     * email, with the heading tinted by setupTextColour.
     */
    private void setupTextView(){
        TextView emailTextView = (TextView)getView().findViewById(R.id.email_textview);
        SpannableString emailText = new SpannableString(EMAIL +"\n"+ DrinkApplication.getUserEmail());
        setupTextColour(EMAIL, emailText);
        emailTextView.setText(emailText);


        SpannableString firstNameText = new SpannableString(FIRST_NAME +"\n"+ DrinkApplication.getUserFirstName());
        setupTextColour(FIRST_NAME, firstNameText);
        mFirstNameTextView.setText(firstNameText);

        SpannableString lastNameText = new SpannableString(LAST_NAME+"\n"+DrinkApplication.getUserLastName());
        setupTextColour(LAST_NAME, lastNameText);
        mLastNameTextView.setText(lastNameText);
    }

    /**
     * Heading chars 0 to headingText.length() get mPriPurple and the rest, from the newline to the
     * end, gets mBlack; for "FIRST NAME" that is chars 0–9 purple and 10 onward black. headingText
     * must be the text's prefix for the ranges to line up.
     */
    private void setupTextColour(String headingText, SpannableString text){
        text.setSpan(new ForegroundColorSpan(mPriPurple),
                0,
                headingText.length(),
                0);
        text.setSpan(new ForegroundColorSpan(mBlack),
                headingText.length(),
                text.length(),
                0);
    }

    private void logout(){
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage("Do you want to logout?")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the Ok button signs out; Cancel has no listener and just closes the
                        // dialog.
                        signOut();
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        dialog.show();
    }

    private void changeNameDialog(boolean isChangeFirstName){
        DialogFragment dialog = ChangeUserNameDialogFragment.newInstance(isChangeFirstName);
        // Request code 3 ties the name dialog's result to the case in onActivityResult that
        // redraws the labels.
        dialog.setTargetFragment(this,3);
        FragmentManager fm =getActivity().getSupportFragmentManager();
        dialog.show(fm,"change_name");
    }

    private void showImageDialog() {
        // A plain AlertDialog: the fragment manager refuses an anonymous DialogFragment (it must be
        // a public static class to be recreated).
        final CharSequence[] items = {"Take Photo", "Choose Existing", "Cancel"};

        // Build custom dialog and titlebar
        View view = getActivity().getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        TextView titletext = (TextView)view.findViewById(R.id.dialog_title);
        titletext.setText("Change Profile Picture");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCustomTitle(view).setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                // The item index follows the items array: 0 camera, 1 gallery, 2 cancel.
                if(item == 0) {
                    startCamera();
                }
                else if (item == 1) {
                    startGallery();
                }
                else if (item == 2) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    private void changePassword(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        final EditText changePasswordEditText = new EditText(getActivity());
        changePasswordEditText.setHint("new password");
        changePasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD |
                InputType.TYPE_CLASS_TEXT);

        // Converts 10 dp to pixels; at density 2.0 the padding is 20 px on each side.
        float density = getActivity().getResources().getDisplayMetrics().density;
        int paddingPx = (int) (10.0F * density);
        changePasswordEditText.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);


        alertDialog.setMessage("Change Password?")
                .setView(changePasswordEditText)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newPasswordStr = changePasswordEditText.getText().toString();
                        // An empty entry is ignored, so tapping Ok with no text sends nothing.
                        if(!Utility.isTextEmpty(newPasswordStr)){
                            BackendManager.postUserNewPassword(getActivity(), newPasswordStr);
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Left empty: this screen takes no action on base-class updates or bus events.
     */
    @Override
    public void update() {

    }

    @Override
    public void onEventBackgroundThread(UpdateDataEvent event) {

    }

    @Override
    public void onEvent(DataFromBackendEvent event) {

    }

    /**
     * Request code 1 routes the camera result to updateProfilePhoto.
     */
    private void startCamera(){
        Intent startCustomCameraIntent = new Intent(getActivity(), CustomCameraActivity.class);
        startActivityForResult(startCustomCameraIntent, 1);
    }

    /**
     * Request code 2 routes the gallery result to updateProfilePhoto.
     */
    private void startGallery(){
        Intent startGalleryIntent = new Intent(getActivity(), CustomPhotoGalleryActivity.class);
        startActivityForResult(startGalleryIntent, 2);
    }

    private void signOut(){
        Session session = Session.getActiveSession();
        // With no open session a fresh Session is created, made active and closed, so the token
        // cache is cleared even when the user never opened one here.
        if (session == null || !session.isOpened()) {
            session = new Session(getActivity());
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
        // An open session reaches this branch and has its tokens cleared; one already closed by
        // the block above is skipped.
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }




        AQuery aq = new AQuery(getActivity());


            String url = DrinkApplication.BASE_URL + "user/logout";

            Map<String, Object> params = new HashMap<String, Object>();
            // The stored user token is sent so the backend can end that session.
            params.put("token", DrinkApplication.getUserToken());

            aq.ajax(url, params, JSONObject.class, new AjaxCallback<JSONObject>(){
                @Override
                public void callback(String url, JSONObject object, AjaxStatus status) {
                    
                    // The callback does not look at object or status, so the local user is cleared
                    // and the login screen shown whether or not the server accepted the logout.
                    DrinkApplication.clearUser();

                    Intent intent = new Intent(getActivity(), FBLoginActivity.class);


                    // The intent serves only to supply FBLoginActivity's component;
                    // makeRestartActivityTask builds a fresh-task intent that clears the existing
                    // back stack.
                    ComponentName cn = intent.getComponent();
                    Intent restartAppIntent = IntentCompat.makeRestartActivityTask(cn);
                    startActivity(restartAppIntent);
                    getActivity().finish();
                    
                }
            });



    }
}
