package us.sydenia.magnifierapp.androidmagnifier.mobilemagnifier;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;

public class MagnifierActivity extends Activity implements SurfaceHolder.Callback {
    // Shows the camera's live preview under the magnifier image; a tap takes a picture
    protected static int screenW, screenH;
    /**
     * Static so other classes and the tests can read them without holding this activity.
     */
    protected static ImageView imageView;
    protected static Camera.CameraInfo info = new Camera.CameraInfo();
    protected static boolean previewing;

    Camera camera;
    private SurfaceHolder previewHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magnifier);

        // The magnifier image is scaled to the screen's size
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenW = metrics.widthPixels;
        screenH = metrics.heightPixels;

        SurfaceView preview = findViewById(R.id.camera_preview);
        preview.getHolder().addCallback(this);

        // Magnifier goes over the preview and under the thumbnail
        MagnifierView magnifierView = new MagnifierView(this);
        magnifierView.setOnClickListener(view -> {
            // One picture at a time, while the preview runs
            if (previewing) {
                // Cleared before takePicture so a second tap before the picture comes back is
                // ignored.
                previewing = false;
                camera.takePicture(null, null, new PhotoHandler(this));
            }
        });
        ((ViewGroup) findViewById(R.id.magnifier_layout)).addView(magnifierView, 1);

        imageView = findViewById(R.id.thumbnail);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Open the first camera and read which way it faces
        camera = Camera.open(0);
        Camera.getCameraInfo(0, info);
        // The surface may still exist from before a pause. If not, surfaceCreated starts the
        // preview later.
        if (previewHolder != null) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Free the camera for other apps
        camera.stopPreview();
        previewing = false;
        camera.release();
        camera = null;
    }

    // Starts the preview once its surface exists
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        previewHolder = holder;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Until a new surface arrives, onResume opens the camera without starting the preview.
        previewHolder = null;
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(previewHolder);
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            // previewing stays false on failure, so taps take no picture.
            e.printStackTrace();
        }
    }
}
