/*
 * Clips its drawing to the largest circle centred in the view.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 圆形头像：图片裁成控件内切圆
 */
public class CircularImage extends ImageView {

	private Path path = new Path();

	public CircularImage(Context context) {
		super(context);
	}

	public CircularImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		path.reset();
		// Example: a 100x60 view gives a circle centred at (50, 30) with radius 30. The path is
		// rebuilt only when the size changes.
		path.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		// The clip must be set before super draws the image. restore removes it again so later
		// drawing on the canvas is not cut.
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
	}
}
