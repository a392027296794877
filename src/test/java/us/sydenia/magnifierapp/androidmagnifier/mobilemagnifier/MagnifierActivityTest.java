/*
 * Drives MagnifierActivity under Robolectric with a shadow camera, checking that the preview
 * starts once the fake surface is created, that pause releases the camera and resume restarts it,
 * and that a tap saves a picture, broadcasts a media scan and shows a turned 125 x 125 thumbnail.
 * AsyncTask work goes to a paused executor, so each tap drains it and then idles the main looper
 * before reading results. Static fields of MagnifierActivity and PhotoHandler carry state between
 * the activity and the checks.
 */
package us.sydenia.magnifierapp.androidmagnifier.mobilemagnifier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MagnifierActivityTest {
    /**
     * Holds AsyncTask work until runAll, so the test decides when the save happens
     */
    private final PausedExecutorService executor = new PausedExecutorService();
    private ActivityController<MagnifierActivity> controller;
    private MagnifierActivity activity;
    private ViewGroup layout;

    @Before
    public void start() {
        // Set before the activity exists so every task it starts lands on the paused executor
        ShadowPausedAsyncTask.overrideExecutor(executor);
        // onResume opens camera 0 and reads its info, so one must be registered; a fresh
        // CameraInfo faces back
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        // previewing is static and outlives the last test, so a stale true could let a tap through
        // before any surface exists
        MagnifierActivity.previewing = false;
        // setup runs create, start and resume, so the camera is open but preview waits for a
        // surface
        controller = Robolectric.buildActivity(MagnifierActivity.class).setup();
        activity = controller.get();
        // Child 1 is the MagnifierView that onCreate inserts over the preview
        layout = activity.findViewById(R.id.magnifier_layout);
    }

    // Taps, saves and describes the thumbnail
    private String tap() {
        // Only surfaceCreated starts the preview and sets previewing, without which the click is
        // ignored
        createSurface();
        layout.getChildAt(1).performClick();
        executor.runAll();
        // Runs main-thread work posted by the finished background task
        shadowOf(Looper.getMainLooper()).idle();
        // A hidden thumbnail means nothing was shown, reported as null
        if (MagnifierActivity.imageView.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Robolectric bitmap descriptions list the steps that built the bitmap, such as rotate and
        // scale
        return shadowOf(((BitmapDrawable) MagnifierActivity.imageView.getDrawable()).getBitmap()).getDescription();
    }

    private SurfaceHolder createSurface() {
        // The fake holder keeps the callbacks the activity added; calling each stands in for a
        // real surface appearing
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.camera_preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    @Test
    public void startsPreviewUnderFullScreenMagnifier() {
        SurfaceHolder holder = createSurface();
        assertTrue(shadowOf(activity.camera).isPreviewing());
        assertSame(holder, shadowOf(activity.camera).getPreviewDisplay());

        // Drawing into a screen-sized bitmap reveals how the magnifier image was scaled
        Bitmap screen = Bitmap.createBitmap(MagnifierActivity.screenW, MagnifierActivity.screenH, Bitmap.Config.ARGB_8888);
        ((MagnifierView) layout.getChildAt(1)).draw(new Canvas(screen));
        String drawn = shadowOf(screen).getDescription();
        assertTrue(drawn, drawn.contains("drawable/magnifier_image"));
        assertTrue(drawn, drawn.contains("scaled to " + screen.getWidth() + " x " + screen.getHeight()));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, MagnifierActivity.screenW);
    }

    @Test
    public void pauseFreesCameraAndResumeRestartsPreview() {
        createSurface();
        Camera first = activity.camera;
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        // previewHolder was kept across pause, so resume restarts preview with no new surface
        // callback
        controller.resume();
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    @Test
    public void tapSavesPictureTellsGalleryAndShowsThumbnail() {
        // No picture while the preview is stopped
        layout.getChildAt(1).performClick();
        // The first click was dropped because previewing was false
        assertFalse(shadowOf(activity.camera).isPreviewing());
        String thumbnail = tap();

        File picture = PhotoHandler.pictureFile;
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), picture.getParentFile());
        // Eight digits, underscore, six digits between prefix and extension
        assertTrue(picture.getName(), picture.isFile() && picture.getName().matches("Picture_\\d{8}_\\d{6}.*\\.jpg"));
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(picture), scan.getData());
        // A back camera in portrait turns the thumbnail by 90 degrees
        assertTrue(thumbnail, thumbnail.contains("rotate 90.0") && thumbnail.endsWith("scaled to 125 x 125"));
        // Preview runs again after the save, so a second tap would be accepted
        assertTrue(MagnifierActivity.previewing);
    }

    @Test
    public void savesTheCameraBytes() throws Exception {
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        // Calls the handler directly with known bytes, which must reach the file unchanged
        new PhotoHandler(activity).onPictureTaken(jpeg, activity.camera);
        executor.runAll();
        assertArrayEquals(jpeg, Files.readAllBytes(PhotoHandler.pictureFile.toPath()));
    }

    @Test
    public void frontCameraTurnsThumbnail270() {
        // onResume already filled the static info, so this change is what the tap sees; the next
        // setup refills it
        MagnifierActivity.info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        String thumbnail = tap();
        assertTrue(thumbnail, thumbnail.contains("rotate 270.0"));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeThumbnailIsNotTurned() {
        // In landscape no rotate step appears at all
        String thumbnail = tap();
        assertFalse(thumbnail, thumbnail.contains("rotate"));
    }

    @Test
    public void failedSaveShowsToastAndNoThumbnail() throws Exception {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.delete();
        // Pointing Pictures at /proc makes writing the picture fail
        Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc"));

        assertNull(tap());
        assertEquals("Image could not be saved!", ShadowToast.getTextOfLatestToast());
    }
}
