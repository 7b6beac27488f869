/*
 * Paints an overlay in the smoke color over its bounds, with a circular hole that animates open or
 * closed. startReveal stores the center and grows the radius from 0 to the given value over 160 ms
 * with an overshoot. startConceal shrinks the current radius to 0 over TutorialManager.delay. Each
 * animation frame calls setRadius, which invalidates the drawable so draw rebuilds the path; each
 * animation also attaches a LayerTypeAnimatorListener to the given view.
 */
package com.synonia.tab.drawables;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import com.synonia.tab.R;
import com.synonia.tab.TutorialManager;
import com.synonia.tab.ui.LayerTypeAnimatorListener;

public class RevealDrawable extends Drawable {

	private int radius;
	private Point center;
	private Path path;
	private Paint paint;

	public RevealDrawable(Context ctx)
	{
		paint = new Paint();
		paint.setColor(ctx.getResources().getColor(R.color.smoke));
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		path = new Path();
		// With EVEN_ODD fill, the area covered by both the rectangle and the circle is left
		// unpainted, and that area forms the hole.
		path.setFillType(Path.FillType.EVEN_ODD);
	}

	private void setRadius(int radius_)
	{
		radius = radius_;
		invalidateSelf();
	}

	public void startReveal(View view, Point point, int radius)
	{
		center = point;
		ValueAnimator valueAnimator = new ValueAnimator();
		// The overshoot interpolator lets the radius briefly pass the target before it settles.
		valueAnimator.setDuration(160).setIntValues(0, radius);
		valueAnimator.setInterpolator(new OvershootInterpolator());
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				// The animated value is an Integer and is read through its string form.
				RevealDrawable.this.setRadius(Integer.parseInt(valueAnimator.getAnimatedValue().toString()));
			}
		}
		);
		valueAnimator.addListener(new LayerTypeAnimatorListener(view));
		valueAnimator.start();
	}
	
	public void startConceal(View view)
	{
		if (this.center == null || this.radius <= 0) {
			// is already hidden
			return;
		}
		ValueAnimator valueAnimator = new ValueAnimator();
		valueAnimator.setDuration(TutorialManager.delay).setIntValues(this.radius, 0);
		valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
		{
			public void onAnimationUpdate(ValueAnimator valueAnimator)
			{
				RevealDrawable.this.setRadius(Integer.parseInt(valueAnimator.getAnimatedValue().toString()));
			}
		}
		);
		valueAnimator.addListener(new LayerTypeAnimatorListener(view));
		valueAnimator.start();
	}

	public void draw(Canvas canvas) {
		// The path is reset on every draw so that a circle from an earlier radius does not remain.
		path.reset();
		RectF rectF = new RectF(getBounds());
		path.addRect(rectF, Path.Direction.CW);
		if ((this.center != null) && (this.radius > 0)) {
			// The circle is added only once a center exists and the radius is positive; otherwise
			// the whole rectangle is filled.
			this.path.addCircle(this.center.x, this.center.y, this.radius, Path.Direction.CCW);
		}
		canvas.drawPath(this.path, this.paint);
	}

	public void setAlpha(int i) {
		this.paint.setAlpha(i);
	}

	public void setColorFilter(ColorFilter colorFilter) {
		this.paint.setColorFilter(colorFilter);
	}

	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
