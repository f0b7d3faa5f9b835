/*
 * Button that draws its image with a shadow. The constructor decodes the android:src resource,
 * falling back to index_add, and removes the background. init sets up a gray paint with an inner
 * blur. onDraw first paints a blurred gray copy of the bitmap's alpha shape, offset 5 px right and
 * down, and then the bitmap itself at 0,0, so the image sits over its own shadow.
 */
package com.mp.ju.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.Button;

import com.mp.ju.R;

public class BitmapView extends Button
{

	private Bitmap mBmp;
	private Paint mPaint;

	public BitmapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray ta = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.src });
		int img = ta.getResourceId(0, R.drawable.index_add);
		mBmp = BitmapFactory.decodeResource(context.getResources(), img);
		setBackgroundDrawable(null);
		init(context);
	}

	private void init(Context context)
	{
		mPaint = new Paint();
		BlurMaskFilter qfFilter = new BlurMaskFilter(10f, BlurMaskFilter.Blur.INNER);
		mPaint.setColor(context.getResources().getColor(R.color.gray));
		mPaint.setMaskFilter(qfFilter);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawBitmap(mBmp.extractAlpha(mPaint, null), 5, 5, mPaint);
		canvas.drawBitmap(mBmp, 0, 0, null);
	}
}
