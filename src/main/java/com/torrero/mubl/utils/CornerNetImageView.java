package com.torrero.mubl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView whose loaded bitmap is cut to the size given by setSize (centre crop)
 * with the corner radius given by setRound (dp). Until setSize is called bitmaps show unchanged.
 */
public class CornerNetImageView extends NetworkImageView {
	private int _width = 0;
	private int _height = 0;
	private int _round = 0;

	public CornerNetImageView(Context context) {
		super(context);
	}

	public CornerNetImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CornerNetImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** Size in px the bitmap is cut to. */
	public void setSize(int width, int height) {
		_width = width;
		_height = height;
	}

	/** Corner radius in dp; 0 keeps square corners. */
	public void setRound(int round) {
		_round = round;
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null && _width > 0 && _height > 0) {
			bm = MakeCornerBitmap(bm);
		}
		super.setImageBitmap(bm);
	}

	private Bitmap MakeCornerBitmap(Bitmap src) {
		Bitmap result = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		// centre crop: the largest part of the source with the target's aspect ratio
		float scale = Math.max((float) _width / src.getWidth(), (float) _height / src.getHeight());
		int cropW = Math.round(_width / scale);
		int cropH = Math.round(_height / scale);
		int left = (src.getWidth() - cropW) / 2;
		int top = (src.getHeight() - cropH) / 2;
		Rect srcRect = new Rect(left, top, left + cropW, top + cropH);
		RectF dstRect = new RectF(0, 0, _width, _height);

		if (_round > 0) {
			float radius = _round * getResources().getDisplayMetrics().density;
			canvas.drawRoundRect(dstRect, radius, radius, paint);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		}
		canvas.drawBitmap(src, srcRect, dstRect, paint);
		return result;
	}
}
