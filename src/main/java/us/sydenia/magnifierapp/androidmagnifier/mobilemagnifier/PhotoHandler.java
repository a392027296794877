package us.sydenia.magnifierapp.androidmagnifier.mobilemagnifier;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoHandler implements Camera.PictureCallback {
    // Handle camera shutter clicking, saving picture to file, and other camera stuff
    protected static File pictureFile;
    protected static Bitmap bitmap;

    private final Context context;

    public PhotoHandler(Context context) {
        this.context = context;
    }

    // Picture callback once the camera has taken a photo
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {

        // Restart preview so user can take more pictures
        camera.startPreview();
        // Keeps the activity's flag in step with the restarted preview.
        MagnifierActivity.previewing = true;

        // Create a separate thread for saving the image to file
        SavePhotoTask savePhotoTask = new SavePhotoTask();
        // Disk writing runs off the UI thread. onPostExecute then runs on the UI thread, where
        // imageView may be touched.
        savePhotoTask.execute(data);
    }

    // Adds this photo to phone's photo gallery
    private void addPicToGallery(){

        // Add to phone's photo gallery
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

        if (pictureFile != null) {
            Uri contentUri = Uri.fromFile(pictureFile);
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
        }
    }

    // Creates a a bitmap of the photo taken - memory saver
    private Bitmap getMemorySaverBitmap() {

        // Resize photo to display view
        int targetW =  MagnifierActivity.imageView.getWidth();
        int targetH =  MagnifierActivity.imageView.getHeight();


        // Get original image width/height
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // Only outWidth and outHeight are filled. No pixels are allocated and decodeFile returns
        // null.
        bmOptions.inJustDecodeBounds = true;

        // Get original photo dimensions
        BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), bmOptions);
        int photoW = bmOptions.outWidth;
        int photoH = bmOptions.outHeight;

        // Determine how much to scale
        int scaleFactor = Math.min(photoW/targetW, photoH/targetH);

        // Set bitmap options to scale image
        bmOptions.inJustDecodeBounds = false;
        // scaleFactor takes the smaller ratio so the decoded image still covers the view on both
        // sides. A 4000x3000 photo in a 500x500 view gives min(8, 6) = 6, which the decoder rounds
        // down to 4, giving 1000x750.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        // Decode the jpeg file into bitmap
        return BitmapFactory.decodeFile(pictureFile.getAbsolutePath(), bmOptions);
    }

    // Returns a copy of the bitmap rotated by the given angle
    public static Bitmap rotateBitmap(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // AsyncTask to save the photo using background thread
    class SavePhotoTask extends AsyncTask<byte[], Boolean, Boolean> {


        // Performs image saving on background thread
        @Override
        protected Boolean doInBackground(byte[]... params) {

            // Boolean that indicates if image saving is successful
            boolean isSaveImageSuccess = false;

            // Get picture directory from Android itself
            File pictureFileDir = Environment.
                    getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

            // Create name of the image file
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String date = dateFormat.format(new Date());
            String photoFile = "Picture_" + date;


            // createTempFile inserts random digits before ".jpg", so two shots within the same
            // second get different names.
            try {
                // Create uniquely named file in the pictures directory
                pictureFile = File.createTempFile(photoFile, ".jpg", pictureFileDir);

                FileOutputStream fos = new FileOutputStream(pictureFile);


                fos.write(params[0]);    // Save camera photo data
                fos.close();

                // Indicate image saving was successful
                isSaveImageSuccess = true;


            } catch (FileNotFoundException error) {
                // A null pictureFile makes addPicToGallery skip the broadcast.
                pictureFile = null;
                error.printStackTrace();
            } catch (IOException e) {
                // Here pictureFile keeps the new path, but false is returned so the file is not
                // added to the gallery.
                e.printStackTrace();
            }

            return isSaveImageSuccess;
        }

        // Add picture to gallery and display thumbnail if save picture is a success
        @Override
        protected void onPostExecute(Boolean isSaveSuccess) {

            if (isSaveSuccess) {
                // Add picture to gallery
                addPicToGallery();

                // Redraw photo into thumbnail display
                if (bitmap != null) {
                    // Frees the previous photo's pixels before the shared static bitmap is
                    // replaced.
                    bitmap.recycle();
                }

                bitmap = getMemorySaverBitmap();

                int orientation = context.getResources().getConfiguration().orientation;

                // In portrait the back camera's image is turned 90 degrees and the front camera's
                // 270. In landscape, 0 and 360 both leave it unrotated, though a new copy is still
                // made.
                if (MagnifierActivity.info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        bitmap = rotateBitmap(bitmap, 270);
                    }
                    else {
                        bitmap = rotateBitmap(bitmap, 0);
                    }
                }
                else if (MagnifierActivity.info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        bitmap = rotateBitmap(bitmap, 90);
                    }
                    else {
                        bitmap = rotateBitmap(bitmap, 360);
                    }
                }

                // Fixed 125x125 thumbnail, unfiltered, and the aspect ratio is not kept.
                Bitmap forImageView = Bitmap.createScaledBitmap(bitmap, 125, 125, false);

                MagnifierActivity.imageView.setImageBitmap(forImageView);
                MagnifierActivity.imageView.setVisibility(View.VISIBLE);


            }
            else {
                Toast.makeText(context, "Image could not be saved!",
                            Toast.LENGTH_SHORT).show();
            }
        }
    }
}
