/*
 * A fragment that lets the user either pick an image through a system chooser or take one with the
 * camera, shows it in an ImageView, and hands it back through getBitmap and isImageChanged. Each
 * button starts an activity with a request code, 1 for the chooser and 0 for the camera.
 * onActivityResult sends an OK result to the matching handler, which loads a Bitmap and passes it
 * to setBitmap. On recreation the changed flag travels in the Bundle, while onSaveInstanceState
 * parks the bitmap in a static field that onCreate reads back and clears, and onCreateView shows
 * it again.
 */
package com.alrirel.pos.ui.widget;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.flexi.pos.steward.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImagePicker extends Fragment {

    private static final Logger logger = LoggerFactory.getLogger(ImagePicker.class);
    /**
     * Static, so every instance in the process shares it; it carries the bitmap from
     * onSaveInstanceState to the next onCreate in place of the Bundle, and is null again after a
     * process restart.
     */
    private static Bitmap savedBitmap = null;

    private Bitmap bitmap;
    private ImageView imageView;
    /**
     * Set only after a successful camera or chooser result; setBitmap alone, including the restore
     * path, leaves it unchanged.
     */
    private boolean imageChanged;

    private void onPickImageClicked(View v) {
        openGallery();
    }

    private void onTakePictureClicked(View v) {
        openCamera();
    }

    private void handleCameraResult(Intent data) {

        Bitmap capturedBitmap;
        // The capture intent returns its picture in the "data" extra; a missing Intent or missing
        // extras is treated as no image.
        Bundle extras = data != null ? data.getExtras() : null;
        if (extras == null) {
            capturedBitmap = null;
        } else {
            capturedBitmap = (Bitmap) extras.get("data");
        }

        if (capturedBitmap != null) {
            capturedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, new ByteArrayOutputStream());
            setBitmap(capturedBitmap);
            imageChanged = true;
        } else {
            logger.warn("Failed to capture image from camera. data null.");
        }
    }

    private void handleGalleryResult(Intent data) {

        if (data != null) {
            try {
                // Decodes the image from the content Uri returned by the chooser; on IOException
                // the previous image and the flag stay as they were.
                setBitmap(MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), data.getData()));
                imageChanged = true;
            } catch (IOException io) {
                logger.warn("Failed to load image from gallery. {}", io.getLocalizedMessage(), io);
            }
        }
    }

    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        FirebaseCrashlytics.getInstance().log("Opening image gallery");
        // Request code 1 must match the gallery branch in onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "Pick Image"), 1);
    }

    private void openCamera() {
        FirebaseCrashlytics.getInstance().log("Opening camera");
        try {
            // Request code 0 must match the camera branch; if no activity can handle the intent
            // the call throws, and the catch shows a toast in place of a crash.
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
        } catch (Exception ex) {
            logger.warn("Failed to open camera. {}", ex.getLocalizedMessage());
            Toast.makeText(getActivity(), R.string.failed_to_open_camera, Toast.LENGTH_SHORT).show();
        }
    }

    public Bitmap getBitmap() {

        // While the view is visible, the result is a copy of what the view draws, so it reflects
        // the view's scaling; otherwise the stored bitmap is returned, which may be null. It needs
        // onCreateView to have run first.
        if (imageView.getVisibility() == View.VISIBLE) {
            imageView.buildDrawingCache();
            Bitmap cacheBitmap = imageView.getDrawingCache();
            if (cacheBitmap != null) {
                return Bitmap.createBitmap(cacheBitmap);
            }
        }

        return bitmap;
    }

    public boolean isImageChanged() {
        return imageChanged;
    }

    /**
     * Passing null clears the field but leaves the view still showing the old image.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and unknown request codes are ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                FirebaseCrashlytics.getInstance().log("Image picked");
                handleGalleryResult(data);
            } else if (requestCode == 0) {
                FirebaseCrashlytics.getInstance().log("Camera image received");
                handleCameraResult(data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart of the process the static field is null, so the flag is restored but the
        // bitmap is not.
        if (savedInstanceState != null) {
            imageChanged = savedInstanceState.getBoolean("IMAGE_CHANGED");
            bitmap = savedBitmap;
            savedBitmap = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_picker, container, false);
        view.findViewById(R.id.pickImageButton).setOnClickListener(this::onPickImageClicked);
        view.findViewById(R.id.takePictureButton).setOnClickListener(this::onTakePictureClicked);
        imageView = view.findViewById(R.id.imageView);

        //  getBitmap() reads the shown image back from the drawing cache
        imageView.setDrawingCacheEnabled(true);

        // Shows a restored bitmap. When the bitmap is null, the view keeps the state set by its
        // layout.
        setBitmap(bitmap);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("IMAGE_CHANGED", imageChanged);
        // The bitmap goes into the static field, not the Bundle.
        savedBitmap = bitmap;
    }
}
