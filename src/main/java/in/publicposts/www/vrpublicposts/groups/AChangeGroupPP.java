/*
 * Lets the user choose a gallery picture or take a camera photo for a group, crop it to a square,
 * preview it, and save it as the group's picture. onCreate opens the chooser straight away.
 * onActivityResult then handles two stages: the chooser result starts the cropper, and the crop
 * result stores the cropped Uri in selectedImageUri and shows it. The save button runs
 * uploadGroupImage, which compresses that image, uploads it to Firebase Storage at
 * grouppp/<groupId>, and writes the download URL into the "grouppp" field of the Firestore
 * document groups/<groupId>. The progress dialog and the two image Uris are shared state across
 * these steps.
 */
package in.publicposts.www.vrpublicposts.groups;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import in.publicposts.www.vrpublicposts.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AChangeGroupPP extends AppCompatActivity {

    private String groupId;
    /**
     * selectedImageUri first holds the picked or captured image and is then replaced by the
     * cropped image's Uri. cameraImageUri is set only when a capture file could be created.
     */
    private Uri selectedImageUri = null, cameraImageUri = null;
    private ImageView ppImage;
    private LinearLayout ppLayout;
    private StorageReference storageRef;
    /**
     * showProgress replaces this with a new fragment on each call, so dismissProgress only reaches
     * the most recent one.
     */
    private in.publicposts.www.vrpublicposts.more.LoadingFragment progressDialog;
    private ImageView backImage;
    private Button saveButton;

    /**
     * Creates an empty, uniquely named .jpg in the app's external Pictures directory for the
     * camera to write into. createTempFile adds random characters after the "JPEG_<time>_" prefix,
     * so two calls within the same second still get different files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

return image;
    }

    /**
     * Does nothing if no dialog was ever created, and ignores any exception from dismiss, so every
     * failure path can call it without first checking state.
     */
    private void dismissProgress() {
        if (progressDialog == null)
            return;

        try {
            progressDialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true as soon as any network whose type name is WIFI or MOBILE reports connected.
     * Other network types are not counted.
     */
    private boolean isInternetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo;
        boolean wifiAvailable = false;
        boolean mobileAvailable = false;
        if (connMgr != null) {
            networkInfo = connMgr.getAllNetworkInfo();
            for (NetworkInfo netInfo : networkInfo) {
                if (netInfo.getTypeName().equalsIgnoreCase("WIFI") && netInfo.isConnected()) {
                    wifiAvailable = true;
                }
                if (netInfo.getTypeName().equalsIgnoreCase("MOBILE") && netInfo.isConnected()) {
                    mobileAvailable = true;
                }
            }
        }
        return wifiAvailable || mobileAvailable;
    }

    private void bindViews() {
        ppImage = findViewById(R.id.a_change_pp_image);
        saveButton = findViewById(R.id.a_change_pp_save);
        backImage = findViewById(R.id.a_change_pp_back);
        storageRef = FirebaseStorage.getInstance().getReference();
        ppLayout = findViewById(R.id.a_change_pp_ll);
        // May be null if the starter sent no "groupid" extra; uploadGroupImage then only shows
        // "Please try again".
        groupId = getIntent().getStringExtra("groupid");
    }

    /**
     * Uploads the chosen image and saves its URL on the group. Progress is shown first, so every
     * early exit below dismisses it before showing a message. A missing groupId skips everything
     * and shows the default failText.
     */
    private void uploadGroupImage() {
        String failText = "Please try again";
        if (groupId != null) {
            showProgress();
            if (!isInternetAvailable()) {
                showSnackbar("Internet connection not available.");
                dismissProgress();
                return;
            }
            if (selectedImageUri != null) {
                // Every upload for a group goes to the same storage path, so a new picture
                // overwrites the previous one.
                final StorageReference pRef = storageRef.child("grouppp").child(groupId);
                Bitmap bitmap = null;
                try {
                    // Decodes the full-size bitmap from the cropped Uri. Any failure is logged and
                    // leaves bitmap null.
                    bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Shows the failure message; the code then reaches the return below without
                // uploading.
                if (bitmap == null) {
                    dismissProgress();
                    showSnackbar(failText);
                }
                if (bitmap != null) {
                    Matrix matrix = new Matrix();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        matrix.postRotate(0);
                    } else {
                        matrix.equals(selectedImageUri);
                    }
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // JPEG quality 40 on a 0–100 scale keeps the stored picture small at the cost
                    // of detail.
                    rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                    byte[] data = baos.toByteArray();

                    // The continuation rethrows a failed upload's exception so the completion
                    // listener below sees a failed task; on success it chains a request for the
                    // download URL.
                    pRef.putBytes(data).continueWithTask(t -> {
                        if (!t.isSuccessful()) {
                            showSnackbar("Failed to Upload");
                            throw t.getException();
                        }
                        return pRef.getDownloadUrl();
                    }).addOnCompleteListener(t -> {
                        if (t.isSuccessful()) {
                            // The Firestore write happens only when a URL came back. update
                            // changes just the "grouppp" field and fails if the group document
                            // does not exist. On success the activity closes.
                            if (t.getResult() != null && groupId != null) {
                                final String uri = t.getResult().toString();

                                Map<String, Object> idMap = new HashMap<>();
                                idMap.put("grouppp", uri);
                                FirebaseFirestore.getInstance().collection("groups").document(groupId).update(idMap).addOnCompleteListener(updateTask -> {
                                    if (updateTask.isSuccessful()) {
                                        finish();
                                    } else {
                                        dismissProgress();
                                        if (updateTask.getException() != null)
                                            showSnackbar(updateTask.getException().getLocalizedMessage());
                                    }
                                });
                            }
                        } else {
                            dismissProgress();
                            if (t.getException() != null)
                                showSnackbar(t.getException().getLocalizedMessage());
                        }
                    });
                }
                // Returns so the shared snackbar at the end of the method does not also fire after
                // an upload has started.
                return;
            } else {
                // No image has been cropped yet, so the final snackbar asks the user to select
                // one.
                dismissProgress();
                failText = "Select Image";
            }
        }
        showSnackbar(failText);
    }

    /**
     * Builds a chooser whose main option is a gallery pick and whose extra option is camera
     * capture. The result returns with request code 2.
     */
    private void openImagePicker() {
        // Determine Uri of camera image to save.
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_PICK);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // EXTRA_OUTPUT is added only when a camera app resolves and the file was created.
        // Otherwise the camera option is still offered but without a target Uri.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;

            try {
                photoFile = createImageFile();
            } catch (IOException ignored) {
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match a FileProvider configured for this app, or
                // getUriForFile throws.
                cameraImageUri = FileProvider.getUriForFile(this,
                        "in.publicposts.www.vrpublicposts",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            }
        }
        // Filesystem.
        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select or Capture your Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        startActivityForResult(chooserIntent, 2);
    }

    private void showSnackbar(String errorMessage) {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT);
        // snackbar_text is the Material Snackbar's message view; it is recolored white.
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void showProgress() {
        try {
            progressDialog = new in.publicposts.www.vrpublicposts.more.LoadingFragment();
            progressDialog.setCancelable(false);

            // Skips showing once the activity state is saved, because showing a dialog fragment
            // then would throw.
            if(!getSupportFragmentManager().isStateSaved())
                progressDialog.show(getSupportFragmentManager(), progressDialog.getTag());
        } catch (Exception ignored) { }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A null data Intent, or one without a Uri, means a camera capture into cameraImageUri.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if (data != null) {
                if (data.getData() != null) {
                    selectedImageUri = data.getData();
                }
                // A gallery pick returns the image Uri in data. A camera capture may return an
                // intent without one, so the prepared cameraImageUri is used instead.
                if (data.getData() == null && cameraImageUri != null) selectedImageUri = cameraImageUri;
            } else {
                selectedImageUri = cameraImageUri;
            }
            // Starts the cropper with guidelines and a 1:1 aspect ratio; its result arrives under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (selectedImageUri != null) {
                CropImage.ActivityBuilder cropIntent = CropImage.activity(selectedImageUri);
                cropIntent.setGuidelines(CropImageView.Guidelines.ON);
                cropIntent.setAspectRatio(1, 1);
                cropIntent.start(this);
            } else {
                finish();
            }
        }

        // A successful crop replaces selectedImageUri and shows a circular preview. A cancelled
        // crop closes the activity.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                selectedImageUri = result.getUri();
                ppLayout.setVisibility(View.VISIBLE);
                Glide.with(getApplicationContext())
                        .load(selectedImageUri)
                        .centerCrop()
                        .circleCrop()
                        .placeholder(R.mipmap.ic_groups_whitish)
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(ppImage);
            } else {
                finish();
            }
        }
        // Final guard for every result. Example: on the first launch the user backs out of the
        // chooser; resultCode is not OK, both blocks are skipped, selectedImageUri is still null,
        // and the activity closes. If a later re-pick is cancelled, the earlier crop is kept.
        if (selectedImageUri == null) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_change_pp);
        bindViews();
        openImagePicker();
        ppImage.setOnClickListener(v -> openImagePicker());
        backImage.setOnClickListener(v -> finish());
        // Connectivity is checked here, and uploadGroupImage checks it again after showing
        // progress.
        saveButton.setOnClickListener(v->{
            if(isInternetAvailable()){
                uploadGroupImage();
            } else {
                showSnackbar("Internet Unavailable");
            }
        });
    }
}
