/*
 * Lets the signed-in user replace their profile picture. onCreate opens a chooser offering the
 * gallery or the camera, and onActivityResult sends the returned image to a square crop screen,
 * then shows the cropped result as a circular preview; backing out of the first pick or of
 * cropping closes the screen. Save checks for a connection, then uploadImage decodes the cropped
 * image, re-encodes it as JPEG, uploads it to storage under pp/<uid>, fetches its download URL and
 * writes that URL to the pp field of the user's users document, closing the screen on success.
 * selectedImageUri carries the image between these steps, and a non-cancelable loading dialog
 * covers the upload.
 */
package in.publicposts.www.vrpublicposts.account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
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
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import in.publicposts.www.vrpublicposts.R;
import in.publicposts.www.vrpublicposts.more.LoadingFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AChangePP extends AppCompatActivity {

    private TextView changeText;
    private ImageView backButton;
    private ImageView imageView;
    private Button saveButton;
    private LinearLayout contentLayout;
    private StorageReference storageRef;
    private String userId;
    /**
     * Most recently shown loading dialog; it is null until showProgress first runs, which is why
     * dismissProgress checks for null.
     */
    private LoadingFragment progressFragment;
    /**
     * Content URI the camera app is asked to write into; it is kept so onActivityResult can fall
     * back to it when the camera returns no URI.
     */
    private Uri cameraImageUri = null;
    /**
     * Holds the picked or captured image, then the cropped one once cropping succeeds; uploadImage
     * reads it, and a null value at the end of onActivityResult closes the screen.
     */
    private Uri selectedImageUri = null;

    /**
     * Makes an empty .jpg in the app's external Pictures directory for the camera to fill. The
     * name is JPEG_ plus a timestamp to the second, and createTempFile appends a generated part,
     * so two calls in the same second still get distinct files; if getExternalFilesDir returns
     * null, createTempFile uses the system temp directory.
     */
    private File createImageFile() throws IOException {

        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());

        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
    }

    private void dismissProgress() {
        if (progressFragment == null) {
            return;
        }
        // Any exception from dismiss, for example when the activity's state is already saved, is
        // swallowed so it never reaches the async callbacks that call this.
        try {
            progressFragment.dismiss();
        } catch (Exception ignored) {

        }
    }

    //network connectivity
    private boolean isNetworkAvailable() {
        // Returns true only when some network reported as WIFI or MOBILE is connected; other
        // network types, or a missing ConnectivityManager, give false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        boolean WIFI = false;
        boolean MOBILE = false;
        if (connectivityManager != null) {

            NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();

            for (NetworkInfo networkInfo : networkInfos)
                if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                    if (networkInfo.isConnected())
                        WIFI = true;

            for (NetworkInfo networkInfo : networkInfos)
                if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                    if (networkInfo.isConnected())
                        MOBILE = true;
        }

        return WIFI || MOBILE;
    }

    private void bindViews() {
        changeText = findViewById(R.id.a_change_pp_change);
        backButton = findViewById(R.id.a_change_pp_back);
        imageView = findViewById(R.id.a_change_pp_image);
        saveButton = findViewById(R.id.a_change_pp_save);
        contentLayout = findViewById(R.id.a_change_pp_ll);
        // getUid is null when no user is signed in, and the Firestore update in uploadImage is
        // then skipped.
        userId = FirebaseAuth.getInstance().getUid();
        storageRef = FirebaseStorage.getInstance().getReference();
    }

    private void setListeners() {

        changeText.setOnClickListener(view -> {
            openImagePicker();
        });

        backButton.setOnClickListener(view -> {
            finish();
        });

        saveButton.setOnClickListener(view -> {
            // Connectivity is checked here so no upload and no loading dialog start while offline.
            if (isNetworkAvailable()) {
                uploadImage();
            } else {
                showError("Internet Unavailable");
            }
        });
    }

    private void uploadImage() {
        showProgress();
        if (selectedImageUri != null) {
            // Each user has one fixed object path, so a new upload replaces the previous picture.
            StorageReference ref = storageRef.child("pp").child(userId);
            Bitmap bitmap = null;
            try {
                // Decodes the full image from the content URI; on failure the message is shown and
                // bitmap stays null.
                bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImageUri);
            } catch (Exception e) {
                showError(e.getLocalizedMessage());
            }
            // A picture that cannot be decoded is not uploaded, so the screen is freed again.
            if (bitmap == null) dismissProgress();

            // In both branches the matrix stays the identity, so createBitmap below yields an
            // unrotated copy of the same size.
            Matrix matrix = new Matrix();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                matrix.postRotate(0);
            } else {
                matrix.equals(selectedImageUri);
            }
            if (bitmap != null) {
                Bitmap bitmapImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 40 of 100 keeps the uploaded file small at the cost of detail.
                bitmapImage.compress(Bitmap.CompressFormat.JPEG, 40, baos);
                byte[] data = baos.toByteArray();

                // Upload and URL lookup are chained: rethrowing the failed upload's exception
                // makes the chained task fail too, so the completion listener takes its error
                // branch and dismisses the dialog.
                ref.putBytes(data)
                        .continueWithTask(task -> {
                            if (!task.isSuccessful()) {
                                showError("Failed to Upload");
                                throw task.getException();
                            }
                            return ref.getDownloadUrl();
                        }).addOnCompleteListener(task -> {
                            if (task.isSuccessful()) {
                                if (task.getResult() != null) {
                                    String downloadUrl = task.getResult().toString();
                                    Map<String, Object> map = new HashMap<>();
                                    map.put("pp", downloadUrl);
                                    if (userId != null) {
                                        // update changes only the pp field and fails if the user's
                                        // document does not exist; success closes the screen,
                                        // while failure keeps it open and shows the message.
                                        FirebaseFirestore.getInstance()
                                                .collection("users")
                                                .document(userId)
                                                .update(map)
                                                .addOnSuccessListener(aVoid -> {
                                                    dismissProgress();
                                                    finish();
                                                }).addOnFailureListener(e -> {
                                            dismissProgress();
                                            showError(e.getLocalizedMessage());
                                        });
                                    }
                                }
                            } else if (task.getException() != null) {
                                dismissProgress();
                                showError(task.getException().getLocalizedMessage());
                            }
                        });
            }
        } else {
            showError("Select Image");
        }
    }

    /**
     * Builds a chooser whose main entry is a gallery pick of any image type, with camera capture
     * offered as an extra entry. The camera intent gets EXTRA_OUTPUT only when a camera app
     * resolves and the file was created, and results return to onActivityResult with request code
     * 2.
     */
    private void openImagePicker() {

        Intent pickImgIntent = new Intent();
        pickImgIntent.setType("image/*");
        pickImgIntent.setAction(Intent.ACTION_PICK);

        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                showError(ex.getLocalizedMessage());
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string has to match a FileProvider declared in the app manifest,
                // or getUriForFile throws.
                cameraImageUri = FileProvider.getUriForFile(this,
                        "in.publicposts.www.vrpublicposts", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
            } else showError("File not selected...");
        }

        Intent chooserIntent = Intent.createChooser(pickImgIntent, "Select or Click your Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePictureIntent});
        startActivityForResult(chooserIntent, 2);
    }

    private void showError(String message) {
        // Shown on the content root with white text; it is used both for errors and for prompts
        // such as Select Image.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_SHORT);
        TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
        tv.setTextColor(Color.WHITE);
        snackbar.show();
    }

    private void showProgress() {
        try {
            // A fresh dialog is made on each call and is not cancelable, so back or an outside tap
            // can't close it mid-upload; exceptions from show are ignored.
            progressFragment = new LoadingFragment();
            progressFragment.setCancelable(false);
            progressFragment.show(getSupportFragmentManager(), progressFragment.getTag());

        } catch (Exception ignored) {

        }
    }

    //For Images
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker skips this block and leaves selectedImageUri as it was.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // A null Intent, or one without data, is taken as a camera result and falls back to
            // cameraImageUri.
            if (data != null) {
                if (data.getData() != null) selectedImageUri = data.getData();
                else if (cameraImageUri != null) selectedImageUri = cameraImageUri;
            } else {
                selectedImageUri = cameraImageUri;
            }
            // A usable image goes to a crop screen fixed at 1:1 with guidelines, whose result
            // comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            if (selectedImageUri != null) {
                CropImage.ActivityBuilder cropIntent = CropImage.activity(selectedImageUri);
                cropIntent.setGuidelines(CropImageView.Guidelines.ON);
                cropIntent.setAspectRatio(1, 1);
                cropIntent.start(AChangePP.this);

            } else {
                finish();
            }
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            // On success the cropped file's URI replaces the original, so uploadImage sends the
            // cropped image; a cancelled crop closes the screen even if an earlier image was
            // chosen.
            if (resultCode == Activity.RESULT_OK) {
                selectedImageUri = result.getUri();
                contentLayout.setVisibility(View.VISIBLE);
                RequestBuilder<Drawable> builder = Glide
                        .with(getApplicationContext())
                        .load(selectedImageUri)
                        .centerCrop()
                        .circleCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                builder.into(imageView);
            } else {
                finish();
            }
        }

        // Example: opening the screen and backing out of the chooser returns code 2 with
        // RESULT_CANCELED, nothing is set, so the screen closes; after an earlier successful crop,
        // cancelling a new pick keeps the screen open with the old image.
        if (selectedImageUri == null) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_change_pp);
        bindViews();
        // The chooser opens at once, so the screen starts on the picker rather than the empty
        // layout.
        openImagePicker();
        setListeners();
    }
}
