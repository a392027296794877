/*
 * Loads the magnifier drawable once, in the constructor, stretches it to the screen size held in
 * MagnifierActivity's static fields, and paints that copy at the top-left corner on each draw.
 * Those fields must be set before this view is built.
 */
package us.sydenia.magnifierapp.androidmagnifier.mobilemagnifier;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public class MagnifierView extends View {
    /**
     * Draws the magnifier image scaled to the full screen size
     */

    private Paint paint = new Paint();
    private Path path = new Path();
    private Bitmap bmp, bmpResized;
    public MagnifierView(Context context) {
        super(context);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inDither = false;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        // Decodes every second pixel in each dimension, so a 1000x800 image becomes 500x400.
        opts.inSampleSize = 2;

        bmp = BitmapFactory.decodeResource(getResources(), R.drawable.magnifier_image, opts);
        // Scaling once here lets onDraw copy ready-sized pixels each frame.
        bmpResized = Bitmap.createScaledBitmap(bmp, MagnifierActivity.screenW, MagnifierActivity.screenH, true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
        canvas.drawBitmap(bmpResized, 0, 0, paint);
    }
}
