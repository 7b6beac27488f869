/*
 * Draws a person's list entry as a TextView over a square with its top-left corner cut off. Four
 * 60×60 bitmaps are built once per view: a solid outline, a dashed outline, a darker dashed
 * outline while pressed, and a red fill. A touch listener swaps between the two dashed looks.
 * setHighlighted switches between fill and solid outline.
 */
package com.synonia.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.synonia.tab.customfonts.FontableTextView;

public class PersonListItemTextView extends FontableTextView {

    /**
     * Colors are resolved once per instance, at field initialization before the constructor body
     * runs, so createDrawables can use them.
     */
    private final int lightGrayColor = getResources().getColor(R.color.grayccc);
    private final int mediumGrayColor = getResources().getColor(R.color.graybbb);
    private final int textGrayColor = getResources().getColor(R.color.grayaaa);
    private final int activeTextGrayColor = getResources().getColor(R.color.gray999);
    private final int accentRedColor = getResources().getColor(R.color.billsplit_red);
    private final int backgroundColor = getResources().getColor(R.color.background_default);

    private Path path;
    private BitmapDrawable strokeDrawable;
    private BitmapDrawable dashedDrawable;
    private BitmapDrawable dashedActiveDrawable;
    private BitmapDrawable filledDrawable;

    public PersonListItemTextView(Context context) {
        super(context);
        createDrawables();
    }

    public PersonListItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        createDrawables();
    }

    /**
     * Returns false, so the touch still reaches the view's normal handling, such as clicks, after
     * the look changes.
     */
    private class TouchHighlightListener implements OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setDashedActive(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    setDashedActive(false);
                    break;
            }

            return false;
        }
    }

    /**
     * One Paint is changed between draws, so the order matters: solid outline, then the dash
     * effect, then the darker dashed color, then red fill. Each bitmap is scaled to the view's
     * bounds as its background.
     */
    private void createDrawables() {
        Paint outlinePaint = new Paint();
        outlinePaint.setStrokeWidth(1);

        outlinePaint.setColor(lightGrayColor);
        outlinePaint.setStyle(Paint.Style.STROKE);

        // Define path
        path = new Path();
        // Outline runs from (0,10) to (10,0), cutting the corner. The far edges sit at 59 so a 1
        // px stroke stays inside the 60 px bitmap.
        path.moveTo(0, 10);
        path.lineTo(10, 0);
        path.lineTo(59, 0);
        path.lineTo(59, 59);
        path.lineTo(0, 59);
        path.lineTo(0, 10);


        // Stroke drawable
        Bitmap strokeBitmap = Bitmap.createBitmap(60,60,Bitmap.Config.ARGB_8888);
        Canvas strokeCanvas = new Canvas(strokeBitmap);
        strokeCanvas.drawPath(path, outlinePaint);

        // Dashed drawable
        outlinePaint.setPathEffect(new DashPathEffect(new float[] { 6, 6 }, .5f));

        Bitmap dashedBitmap = Bitmap.createBitmap(60,60,Bitmap.Config.ARGB_8888);
        Canvas dashedCanvas = new Canvas(dashedBitmap);
        dashedCanvas.drawPath(path, outlinePaint);

        // Dashed active drawable
        outlinePaint.setColor(mediumGrayColor);

        Bitmap dashedActiveBitmap = Bitmap.createBitmap(60,60,Bitmap.Config.ARGB_8888);
        Canvas dashedActiveCanvas = new Canvas(dashedActiveBitmap);
        dashedActiveCanvas.drawPath(path, outlinePaint);

        // Highlighted drawable
        outlinePaint.setColor(accentRedColor);
        outlinePaint.setStyle(Paint.Style.FILL);

        Bitmap filledBitmap = Bitmap.createBitmap(60,60,Bitmap.Config.ARGB_8888);
        Canvas filledCanvas = new Canvas(filledBitmap);
        filledCanvas.drawPath(path, outlinePaint);

        // Set drawables
        strokeDrawable = new BitmapDrawable(getResources(), strokeBitmap);
        dashedDrawable = new BitmapDrawable(getResources(), dashedBitmap);
        dashedActiveDrawable = new BitmapDrawable(getResources(), dashedActiveBitmap);
        filledDrawable = new BitmapDrawable(getResources(), filledBitmap);

        // Runs last, so the dashed drawable exists when the background is set.
        applyDefaultStyle();
    }

    /**
     * Also installs a fresh touch listener, so the pressed look works again after this reset.
     */
    public void applyDefaultStyle() {
        setBackground(dashedDrawable);
        setTextColor(textGrayColor);
        setOnTouchListener(new TouchHighlightListener());
    }

    public void setDashedActive(boolean active) {
        if (active) {
            setBackground(dashedActiveDrawable);
            setTextColor(activeTextGrayColor);
        } else {
            setBackground(dashedDrawable);
            setTextColor(textGrayColor);
        }
    }

    /**
     * Highlighted draws text in the background color on the red fill; the off state uses the solid
     * outline, not the dashed default.
     */
    public void setHighlighted(boolean highlighted) {
        if (highlighted) {
            setBackground(filledDrawable);
            setTextColor(backgroundColor);
        } else {
            setBackground(strokeDrawable);
            setTextColor(textGrayColor);
        }
    }
}
