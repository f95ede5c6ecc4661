/*
 * Shows and edits the user's presence: one of four checkable rows picks the state, a tappable area
 * opens a dialog for a free-text note of up to 500 characters, and an image can be picked or
 * captured for the profile picture. State and note are saved to the "MobileDialer" shared
 * preferences and then announced with a local broadcast. A chosen picture's Uri is resolved to a
 * file path and passed to ProfilePicUploadDownloadHelper with the stored username and password. A
 * local "uploadComplete" broadcast, registered in onCreateView and unregistered in onDestroyView,
 * makes the fragment redraw the picture.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.afilechooser.FileUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ContactEngine;
import com.elvalio.itelmobiledialer.util.SmiledText;
import com.elvalio.itelmobiledialer.util.Util;
import com.elvalio.mobiledialer.dialer.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IMSStatusFragment extends Fragment implements View.OnClickListener {

    private static final String TAG = "IMSStatus";
    private ViewGroup layout = null;
    private SharedPreferences pref;

    private TextView statusText;
    private TextView currentPresenceText;
    private CheckedTextView checkAvailable;
    private CheckedTextView checkBusy;
    private CheckedTextView checkAway;
    private CheckedTextView checkOffline;
    /**
     * presence_status holds one of "available", "busy", "away" or "closed" once a row is chosen;
     * setStatus saves it as it stands.
     */
    private String presence_status = "", presence_note = "";
    /**
     * The row this fragment last checked, compared by reference so that tapping the same row twice
     * does not toggle it off.
     */
    private CheckedTextView checkedItem = null;
    private ImageButton setStatusButton;
    private LinearLayout statusLayout;
    /**
     * Applied as a LengthFilter in the note dialog, so typed or pasted text past 500 characters is
     * dropped.
     */
    private static final int STATUS_MAX_LENGTH = 500;
    /**
     * Read from the stored "username" and "password" preferences and passed unchanged to each
     * upload call.
     */
    private String mAnotherUserPIN;
    private String mAnotherUserPass;
    private BroadcastReceiver mDownloadCompleteReceiver;
    private ImageView ownerImage;
    private String mSelectedFilePath;
    /**
     * File Uri that camera apps are told to write into; it is rebuilt on every openImageIntent
     * call and is null when the file could not be created.
     */
    private Uri outputFileUri;

    public static Fragment newInstance(Context context) {
        return new IMSStatusFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layout = (ViewGroup) inflater.inflate(R.layout.ims_status_change_new_layout, null);
        // Mode 0 is Context.MODE_PRIVATE; the same preference file holds the credentials, the note
        // and the presence state.
        pref = getActivity().getSharedPreferences("MobileDialer", 0);
        mAnotherUserPIN = pref.getString("username", "");
        mAnotherUserPass = pref.getString("password","");

        statusText = (TextView) layout.findViewById(R.id.ims_status_textview);
        currentPresenceText = (TextView) layout.findViewById(R.id.ims_status_current_state);
        // Must run after pref, layout and currentPresenceText are set, because CheckedViewControl
        // writes the current state into currentPresenceText.
        loadCheckedViewControl();
        statusLayout = (LinearLayout) layout.findViewById(R.id.ims_status_layout);
        statusLayout.setOnClickListener(this);
        // The saved note is shown through SmiledText, so stored text is turned into its rendered
        // form here.
        statusText.setText(SmiledText.getSmiledText(getActivity(), pref.getString("presence_note", "")));
        ownerImage = (ImageView) layout.findViewById(R.id.ownerImage);
        showImage();
        ImageView upload_image_button = (ImageView) layout.findViewById(R.id.upload_image);
        // With no profile picture base URL configured, the upload button is hidden; its listener
        // is still attached below.
        if(SIPProvider.getStunInfo().profilePictureBaseUrl.isEmpty()){
            upload_image_button.setVisibility(View.GONE);
        }
        upload_image_button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openImageIntent();
            }
        });
        // A new receiver is made each time the view is created, and the one in the field is the
        // one unregistered in onDestroyView.
        mDownloadCompleteReceiver = new DownloadCompletedReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mDownloadCompleteReceiver,
                new IntentFilter("uploadComplete"));
        return layout;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mDownloadCompleteReceiver);
        super.onDestroyView();
    }

    /**
     * Reads the note back from statusText, so callers must put the new note there first, as the
     * dialog's OK handler does.
     */
    public void setStatus() {
        presence_note = statusText.getText().toString();
        // commit writes synchronously, so both values are on disk before the broadcast below goes
        // out.
        pref.edit().putString("presence_note", presence_note).putString("presence_status", presence_status).commit();
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The extra is an empty String array under the "changestatus" key.
        intent.putExtra("changestatus", new String[]{});
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        // setTextKeepState replaces the text with the rendered note while keeping the view's
        // selection state.
        statusText.setTextKeepState(SmiledText.getSmiledText(getActivity(), presence_note));
        Toast.makeText(getActivity(), R.string.status_posted, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClick(View v) {
        // Besides statusLayout, only the four presence rows register this listener, so every other
        // id here is a row tap and is followed by a save.
        if (v.getId() != R.id.ims_status_layout) {
            //this is for checked view
            CheckedViewControl(v.getId());
            setStatus();
        } else {

            //this is for note presence
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.set_status);

            final EditText statusInput = new EditText(getActivity());

            // toString drops any spans, so the dialog edits the plain note text.
            statusInput.setText(statusText.getText().toString());
            InputFilter[] FilterArray = new InputFilter[1];
            FilterArray[0] = new InputFilter.LengthFilter(STATUS_MAX_LENGTH);
            statusInput.setFilters(FilterArray);
            // Puts the cursor after the last character so typing continues the note.
            statusInput.setSelection(statusInput.getText().toString().length());
            builder.setView(statusInput);

            builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The note goes through statusText because setStatus reads it from there;
                    // Cancel leaves both the view and the preferences unchanged.
                    statusText.setText(statusInput.getText().toString());
                    setStatus();
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Canceled.
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    private void loadCheckedViewControl() {
        // With nothing saved the row defaults to "available"; an unrecognized saved value matches
        // no branch below, so no row is checked and that value stays in presence_status.
        presence_status = pref.getString("presence_status", "available");

        checkAvailable = (CheckedTextView) layout.findViewById(R.id.ims_status_available_chek);
        checkAvailable.setOnClickListener(this);
        checkBusy = (CheckedTextView) layout.findViewById(R.id.ims_status_busy_chek);
        checkBusy.setOnClickListener(this);
        checkAway = (CheckedTextView) layout.findViewById(R.id.ims_status_away_chek);
        checkAway.setOnClickListener(this);
        checkOffline = (CheckedTextView) layout.findViewById(R.id.ims_status_offline_chek);
        checkOffline.setOnClickListener(this);

        if (presence_status.equals("available")) CheckedViewControl(R.id.ims_status_available_chek);
        else if (presence_status.equals("busy")) CheckedViewControl(R.id.ims_status_busy_chek);
        else if (presence_status.equals("away")) CheckedViewControl(R.id.ims_status_away_chek);
        else if (presence_status.equals("closed")) CheckedViewControl(R.id.ims_status_offline_chek);
    }

    /**
     * Checks the row for id and unchecks the others, sets presence_status and shows the row's
     * label with its presence icon. Example: with Available checked, a tap on Busy toggles
     * Available off, toggles Busy on, makes it checkedItem, sets "busy" and shows the busy icon; a
     * second tap on Busy toggles nothing.
     */
    private void CheckedViewControl(int id) {
        CheckedTextView[] tv = new CheckedTextView[4];
        tv[0] = checkAvailable;
        tv[1] = checkBusy;
        tv[2] = checkAway;
        tv[3] = checkOffline;
        int img = 0;
        CheckedTextView ctv;
        switch (id) {
            case R.id.ims_status_available_chek:
                ctv = tv[0];
                img = android.R.drawable.presence_online;
                presence_status = "available";
                break;
            case R.id.ims_status_busy_chek:
                ctv = tv[1];
                img = android.R.drawable.presence_busy;
                presence_status = "busy";
                break;
            case R.id.ims_status_away_chek:
                ctv = tv[2];
                img = android.R.drawable.presence_away;
                presence_status = "away";
                break;
            case R.id.ims_status_offline_chek:
                ctv = tv[3];
                img = android.R.drawable.presence_offline;
                presence_status = "closed";
                break;
            default:
                // An unknown id changes no view and leaves presence_status as it was.
                return;
        }
        for (int i = 0; i < tv.length; i++) {
            // Skips the chosen row, matched by reference or by id, so only the other rows get
            // unchecked.
            if (tv[i] == ctv || ctv.getId() == tv[i].getId()) continue;
            if (tv[i].isChecked()) {
                tv[i].toggle();
            }
        }
        if (checkedItem != ctv) {
            ctv.toggle();
            checkedItem = ctv;
        }
        currentPresenceText.setText(ctv.getText().toString());
        // Zeros mean no drawable on the left, top or bottom; the icon sits to the right of the
        // label.
        currentPresenceText.setCompoundDrawablesWithIntrinsicBounds(0, 0, img, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the soft keyboard whenever the fragment pauses.
        hideKeypad();
    }

    private void hideKeypad() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(statusText.getWindowToken(), 0);
    }
    /**
     * Matched in onActivityResult to recognize the result of the chooser started below.
     */
    public static final int REQUEST_CODE_IMAGE_CAPTURE_OR_SELECT = 100;
    private void openImageIntent() {

// Determine Uri of camera image to  save.
         try {
            outputFileUri = Uri.fromFile(Util.createImageFile());
        }
        catch (IOException e) {
             Log.e(TAG, "Expetion creating Image File " + e);
            e.printStackTrace();
            // A null Uri here leaves the camera list empty, so the chooser offers only content
            // pickers.
            outputFileUri = null;
        }

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        // One explicit intent per installed camera app, each told to write to outputFileUri. These
        // are offered in the chooser beside the gallery picker, and only when that file exists.
        final List<ResolveInfo> listCam = outputFileUri == null ? new ArrayList<ResolveInfo>() : packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);

        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");
        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[] { }));
        // Started from the fragment, so the result comes back to this fragment's onActivityResult.
        startActivityForResult(chooserIntent, REQUEST_CODE_IMAGE_CAPTURE_OR_SELECT);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser's request code is handled; result codes other than OK and CANCELED are
        // ignored.
        switch (requestCode){
            case REQUEST_CODE_IMAGE_CAPTURE_OR_SELECT :
                if (resultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "On activity result");

                    final boolean isCamera;
                    // A camera app given EXTRA_OUTPUT may return no Intent at all, so null data is
                    // treated as a camera capture. Data with no action counts as a gallery pick
                    // only when it carries a Uri.
                    if (data == null) {
                        isCamera = true;
                    } else {
                        final String action = data.getAction();
                        if (action == null) {
                            isCamera = data.getData() == null;
                        } else {
                            isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        }
                    }

                    final Uri selectedImageUri;
                    if (isCamera) {
                        // The camera branch uses the prepared file. Example: data is null and
                        // outputFileUri is null because file creation failed, so selectedImageUri
                        // is null and the "no image" toast is shown.
                        selectedImageUri = outputFileUri;
                    } else {
                        selectedImageUri = data == null ? null : data.getData();
                        // The gallery result does not use the prepared camera file, so that file
                        // is deleted.
                        if (outputFileUri != null) deleteTempFile(FileUtils.getPath(getActivity(), outputFileUri));
                    }
                    Log.d(TAG, "Image uri " + selectedImageUri);
                    if (selectedImageUri != null){
                        mSelectedFilePath = FileUtils.getPath(getActivity(),selectedImageUri);
                        File selectedFile = mSelectedFilePath == null ? null : new File(mSelectedFilePath);
                        // The upload needs a real local file, so a Uri that resolves to no path,
                        // or to a path with no file, stops here with a toast.
                        if(mSelectedFilePath == null || !selectedFile.exists()){
                            Toast.makeText(getActivity(),R.string.selected_file_path_could_not_be_resolved,Toast.LENGTH_SHORT).show();
                        }
                        else {
                            ProfilePicUploadDownloadHelper picUploadDownloadHelper = new ProfilePicUploadDownloadHelper(getActivity());
                            // ownerImage is passed to the helper along with the base URL, the
                            // credentials and the resolved path.
                            picUploadDownloadHelper.uploadImage(SIPProvider.getStunInfo().profilePictureBaseUrl.toString(),ownerImage,mAnotherUserPIN,mAnotherUserPass,mSelectedFilePath);

                        }

                    }else {
                        Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(getActivity(), R.string.no_image_was_selected, Toast.LENGTH_SHORT).show();
                    // On cancel the prepared camera file is unused and is removed.
                    if (outputFileUri != null) deleteTempFile(FileUtils.getPath(getActivity(), outputFileUri));
                }
        }
    }

    /**
     * Returns File.delete's result, which is false when the file was not removed.
     */
    private boolean deleteTempFile(String tempFilePath){
        File f = new File(tempFilePath);
        return f.delete();
    }
    /**
     * Any "uploadComplete" broadcast triggers a redraw; the intent's contents are not read.
     */
    private class DownloadCompletedReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            showImage();}
    }

    /**
     * Tries the local profile picture first, decoded at ownerImage's current width and height;
     * when that yields no bitmap it falls back to the owner's contact photo, and then to the
     * placeholder drawable.
     */
    private void showImage() {
        File profilePicFile = ProfilePicUploadDownloadHelper.getProfilePictureFile(getActivity(),null);
        Bitmap thumb = profilePicFile == null ? null : ProfilePicUploadDownloadHelper.decodeSampledBitmapFromFile(profilePicFile.getAbsolutePath(),ownerImage.getWidth(),
                ownerImage.getHeight());
        if (thumb != null) {
            ownerImage.setImageBitmap(thumb);
        } else {
            Uri uri = ContactEngine.getOwnerPhotouri(getActivity());
            if (uri != null) ownerImage.setImageURI(uri);
            else ownerImage.setImageResource(R.drawable.pic_phonebook_no_image);
        }
    }
    /**
     * Same upload as in onActivityResult, but with a helper and image path supplied by the caller.
     */
    public void uploadImage(ProfilePicUploadDownloadHelper helper,String imagePath){
        helper.uploadImage(SIPProvider.getStunInfo().profilePictureBaseUrl.toString(),ownerImage,mAnotherUserPIN,mAnotherUserPass,imagePath);
    }
}
