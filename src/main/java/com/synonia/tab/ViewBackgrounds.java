/*
 * Gives a laid-out dialog box a background in the default background color with its top-left
 * corner cut off diagonally, drawn into a bitmap of the box's size.
 */
package com.synonia.tab;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class ViewBackgrounds {

    public static void applyCutCorner(View dialogBoxView, Resources resources) {
        // Expects the box to have a parent and a grandparent; the grandparent's background is
        // removed so only the shaped background shows.
        View parent = (View) dialogBoxView.getParent().getParent();
        parent.setBackgroundResource(0);

        int height = dialogBoxView.getHeight();
        int width = dialogBoxView.getWidth();
        // Example: a width of 650 px gives a 50 px cut; widths under 13 give 0 and no visible cut.
        int cornerSize = width / 13;

        Paint paint = new Paint();
        paint.setColor(resources.getColor(R.color.background_default));
        paint.setStyle(Paint.Style.FILL);

        Path dialogPath = new Path();
        // Traces the outline clockwise from the left edge, up the diagonal to the top edge, then
        // around the other corners back to the start.
        dialogPath.moveTo(0, cornerSize);
        dialogPath.lineTo(cornerSize, 0);
        dialogPath.lineTo(width, 0);
        dialogPath.lineTo(width, height);
        dialogPath.lineTo(0, height);
        dialogPath.lineTo(0, cornerSize);

        Drawable backgroundDrawable = new ColorDrawable(resources.getColor(R.color.background_default));
        // If the bitmap cannot be created, as when the view has zero width or height, the
        // exception is recorded and the plain color drawable is used instead.
        try {
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            canvas.drawPath(dialogPath, paint);

            backgroundDrawable = new BitmapDrawable(resources, output);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        dialogBoxView.setBackground(backgroundDrawable);
    }

}
