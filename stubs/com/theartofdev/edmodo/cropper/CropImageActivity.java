// Stand-in for Android Image Cropper's com.theartofdev.edmodo.cropper.CropImageActivity: a plain
// screen that shows the picked image centre-cropped to the asked aspect ratio (whole when none
// is asked) and, on "Crop", writes it as a JPEG to the app's cache and returns its Uri. Back, or
// an image that can't be read, returns RESULT_CANCELED.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    private Bitmap cropped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        cropped = centreCrop(intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE),
                intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_X, 0), intent.getIntExtra(CropImage.EXTRA_ASPECT_RATIO_Y, 0));
        if (cropped == null) {
            finish();
            return;
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(cropped);
        layout.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button cropButton = new Button(this);
        cropButton.setText("Crop");
        cropButton.setOnClickListener(v -> saveAndReturn());
        layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /** The largest centred part of the image with the aspect ratio, or null when it can't be read. */
    private Bitmap centreCrop(Uri source, int aspectRatioX, int aspectRatioY) {
        Bitmap bitmap = null;
        if (source != null) {
            try (InputStream in = getContentResolver().openInputStream(source)) {
                // decodeStream ignores EXIF orientation, so a rotated photo is cropped and
                // returned as stored; the library's crop screen rotates it by its EXIF data first.
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | SecurityException e) {
                return null;
            }
        }
        if (bitmap == null || aspectRatioX <= 0 || aspectRatioY <= 0) return bitmap;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int cropWidth = (int) Math.min(width, (long) height * aspectRatioX / aspectRatioY);
        int cropHeight = (int) Math.min(height, (long) width * aspectRatioY / aspectRatioX);
        return Bitmap.createBitmap(bitmap, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
    }

    private void saveAndReturn() {
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            // A failed write ends the screen as cancelled, while the library's crop screen returns
            // its error result code with the exception instead.
            finish();
            return;
        }
        setResult(RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(file)));
        finish();
    }
}
