/*
 * Runs one capture cycle on the old android.hardware.Camera API. onResume opens a camera once the
 * CAMERA permission is held, and the TextureView carries the preview. Capture saves the JPEG to
 * app storage and shows it, and Done hands the file on. The promotionSelfie flag is fixed in
 * onCreate and decides both which lens opens and where Done sends the photo. The camera field is
 * shared by the click handlers and the lifecycle methods, and onPause releases it and sets it to
 * null, so every user must expect null between pause and resume.
 */
package in.net.telneren.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.net.telneren.services.PromotionEventsService;
import in.net.telneren.utils.AutoFitTextureView;
import in.net.telneren.utils.CustomLoaderDialog;
import in.net.telneren.utils.TelnerenToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes one photo. Started for result by IdProofFragment it returns the saved file's path in the
 * "photoPath" extra; started with a "promotionEventId" extra it takes a selfie, uploads it through
 * PromotionEventsService and then shows the promotion's feedback page.
 */
public class CameraActivity extends AppCompatActivity {

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * PromotionEventsService dismisses this when the upload answers.
     */
    public CustomLoaderDialog loadingView;

    private AutoFitTextureView textureView;
    private ImageView pictureView;
    private View capture, captureDone, recapture;
    private Camera camera;
    /**
     * Set only after the JPEG is written, and cleared again by Recapture. Done and Recapture
     * become visible only once it is set.
     */
    private File photoFile;
    private boolean promotionSelfie;
    private int promotionEventId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_events_selfie);

        loadingView = new CustomLoaderDialog(this);
        // The mode comes from whether the extra is present, not from its value. An intent without
        // it gets id 0 and the ID proof flow.
        promotionSelfie = getIntent().hasExtra("promotionEventId");
        promotionEventId = getIntent().getIntExtra("promotionEventId", 0);

        textureView = findViewById(R.id.textureView);
        pictureView = findViewById(R.id.picture_view);
        capture = findViewById(R.id.capture);
        captureDone = findViewById(R.id.capture_done);
        recapture = findViewById(R.id.recapture);

        findViewById(R.id.close_capture).setOnClickListener(v -> finish());

        capture.setOnClickListener(v -> {
            if (camera != null) {
                // Only the JPEG callback is given. The null check makes a tap between onPause and
                // the next openCamera do nothing.
                camera.takePicture(null, null, (data, takenBy) -> showPicture(data));
            }
        });

        recapture.setOnClickListener(v -> {
            // The rejected photo is deleted from disk before the reference is dropped, so only a
            // kept photo stays on disk. The view swap then undoes what showPicture did.
            photoFile.delete();
            photoFile = null;
            pictureView.setVisibility(View.GONE);
            recapture.setVisibility(View.GONE);
            captureDone.setVisibility(View.GONE);
            capture.setVisibility(View.VISIBLE);
            // Taking a picture stops the preview.
            camera.startPreview();
        });

        captureDone.setOnClickListener(v -> {
            if (promotionSelfie) {
                // The loader is shown before the upload starts. The service gets this activity
                // before create is called, so the upload can report back to this screen.
                loadingView.show();
                PromotionEventsService promotionEventsService = PromotionEventsService.getInstance();
                promotionEventsService.setActivityInstance(this);
                promotionEventsService.create(photoFile, promotionEventId);
            } else {
                // For the ID proof caller the absolute path goes back as the result and the screen
                // closes. The file itself stays in app storage.
                Intent result = new Intent();
                result.putExtra("photoPath", photoFile.getAbsolutePath());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // The notification paths open this screen without asking for the camera first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in onRequestPermissionsResult. Until then onResume finds no
            // permission and opens nothing.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume because onPause always releases the camera. A resume without
        // permission leaves the screen with no preview.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        // Stopping and releasing here frees the camera for other apps. Setting the field to null
        // makes capture taps and a late surface callback skip it.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant is picked up by onResume, which follows the permission dialog.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            showErrorMessage("Camera permission is required");
            finish();
        }
    }

    /**
     * Selfies use the front camera when there is one; ID proofs use the default camera.
     */
    private void openCamera() {
        // Camera 0 is the fallback. The loop does not stop at a match, so with several front
        // cameras the last one found is used, and a device with no front camera keeps 0.
        int cameraId = 0;
        if (promotionSelfie) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    cameraId = i;
                }
            }
        }
        camera = Camera.open(cameraId);
        // Turns only the on-screen preview 90 degrees for portrait. This call does not rotate the
        // JPEG bytes that showPicture receives.
        camera.setDisplayOrientation(90);
        // If the surface already exists, the preview starts at once. Otherwise it starts from the
        // listener once the surface is ready.
        if (textureView.isAvailable()) {
            startPreview(textureView.getSurfaceTexture());
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                    startPreview(surface);
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
                }
            });
        }
    }

    private void startPreview(SurfaceTexture surfaceTexture) {
        // The camera is released while the screen is paused.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
            camera.startPreview();
        } catch (IOException e) {
            showErrorMessage("Unable to start the camera");
        }
    }

    /**
     * Saves the JPEG and shows it, with Recapture and Done in place of Capture.
     */
    private void showPicture(byte[] data) {
        // The app-specific external Pictures directory needs no storage permission. The
        // millisecond timestamp gives each shot its own file name.
        File picture = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream outputStream = new FileOutputStream(picture)) {
            outputStream.write(data);
        } catch (IOException e) {
            // When the write fails, the preview is restarted so the user can shoot again, and
            // photoFile keeps its old value.
            showErrorMessage("Unable to save the photo");
            camera.startPreview();
            return;
        }
        photoFile = picture;
        pictureView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
        pictureView.setVisibility(View.VISIBLE);
        capture.setVisibility(View.GONE);
        recapture.setVisibility(View.VISIBLE);
        captureDone.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the feedback page for the same promotion and finishes, so Back from the feedback page
     * skips the camera.
     */
    public void showFeedback() {
        Intent intent = new Intent(this, PromotionEventsFeedbackActivity.class);
        intent.putExtra("promotionEventId", promotionEventId);
        startActivity(intent);
        finish();
    }

    public void showErrorMessage(String message) {
        TelnerenToast.showShort(this, message);
    }
}
