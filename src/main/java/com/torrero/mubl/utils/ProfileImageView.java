/*
 * Each non-null bitmap handed to setImageBitmap is first passed through MakeCircleBitmap, and only
 * the circular copy reaches the base class; null goes straight through.
 */
package com.torrero.mubl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView for the user's avatar: every bitmap it shows is cut to a circle
 * (centre of the picture, diameter = its shorter side).
 */
public class ProfileImageView extends NetworkImageView {

	public ProfileImageView(Context context) {
		super(context);
	}

	public ProfileImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProfileImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			bm = MakeCircleBitmap(bm);
		}
		super.setImageBitmap(bm);
	}

	private static Bitmap MakeCircleBitmap(Bitmap src) {
		// The circle's diameter is the shorter side. For a 200x120 source, size is 120, left is 40
		// and top is 0, so the middle 120x120 square is used.
		int size = Math.min(src.getWidth(), src.getHeight());
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		// SRC_IN keeps source pixels only where the circle was already drawn, so the circle has to
		// be drawn before the mode is set and the bitmap is drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		int left = (src.getWidth() - size) / 2;
		int top = (src.getHeight() - size) / 2;
		canvas.drawBitmap(src, new Rect(left, top, left + size, top + size), new Rect(0, 0, size, size), paint);
		return result;
	}
}
