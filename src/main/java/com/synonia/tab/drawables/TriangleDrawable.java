/*
 * Fills a right triangle that spans the top edge and left edge of its bounds. It uses the
 * status_bar color until setColor replaces it, and redraws after that change.
 */
package com.synonia.tab.drawables;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import com.synonia.tab.R;

public class TriangleDrawable extends Drawable {
	private Path path;
	private Paint paint;
	private int color;
	public TriangleDrawable(Context ctx) {
		path = new Path();
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		color = ctx.getResources().getColor(R.color.status_bar);
	}
	public void setColor(int color)
	{
		this.color = color;
		invalidateSelf();
	}
	@Override
	public void draw(Canvas canvas) {
		path.reset();
		// After reset, the path starts at (0,0), so these points come from the bounds' width and
		// height, not its left and top.
		path.lineTo(getBounds().width(), 0);
		path.lineTo(0, getBounds().height());
		path.close();
		paint.setColor(color);
		canvas.drawPath(path, paint);
	}
	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		paint.setColorFilter(cf);
	}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
