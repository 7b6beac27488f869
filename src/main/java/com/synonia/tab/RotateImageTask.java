/*
 * Downsamples and rotates JPEG bytes on a background thread. It first reads only the image bounds,
 * then picks a power-of-two sample size against the limit taken from the second entry of the photo
 * settings. It then decodes at that size, rotates by the given degrees and re-encodes as JPEG at
 * quality 100. Only the first input array is processed.
 */
package com.synonia.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;

public class RotateImageTask extends AsyncTask<byte[], Integer, byte[]> {

    private final Context context;
    private final int rotation;

    public RotateImageTask(Context context, int rotation) {
        this.context = context;
        this.rotation = rotation;
    }

    @Override
    protected byte[] doInBackground(byte[]...jpeg) {
        byte[] result = null;
        Bitmap scaledBitmap = null;

        try {
            // Decode image size
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, options);

            // What's the largest we can display at this resolution?
            int [] dimensions = PrefsStore.INSTANCE.getPhotoSettings(context);
            int max = dimensions[1];

            // Determine how much to scale down the image
            int scale = 1;
            if (Math.max(options.outHeight, options.outWidth) > max) {
                // n is the number of halvings that bring the longest side down to max, rounded to
                // the nearest whole step. A 4000 px side with max 1000 gives n = 2 and scale 4,
                // while a 1400 px side gives n ≈ 0.49, which rounds to 0 and keeps scale 1.
                double n = Math.log((double) max / Math.max(options.outHeight, options.outWidth)) / Math.log(0.5);
                scale = (int) Math.pow(2, (int) Math.round(n));
            }
            FirebaseCrashlytics.getInstance().setCustomKey("photo_rotate_scale", scale);

            options.inJustDecodeBounds = false;
            options.inSampleSize = scale;

            scaledBitmap = BitmapFactory.decodeByteArray(jpeg[0], 0, jpeg[0].length, options);

            // Rotate it
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

            ByteArrayOutputStream resized = new ByteArrayOutputStream();
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, resized);

            result = resized.toByteArray();
        }
        catch (OutOfMemoryError error) {
            // Running out of memory at any step leaves result null, so the caller receives null.
            FirebaseCrashlytics.getInstance().recordException(error);
        }

        if (scaledBitmap != null)
            scaledBitmap.recycle();

        // On failure, no image is returned.
        return result;
    }
}
