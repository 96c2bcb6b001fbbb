/*
 * List adapter that shows one image per path or URL with a check-mark button. Exactly one row is
 * checked at a time, starting with the first, and tapping a row's button moves the check there and
 * redraws the list. Each position lazily gets an ImageRotater that animates its row's ImageView: a
 * Handler steps the angle every 10 ms until it reaches the next quarter or half turn.
 * getImageRotater returns the rotater of the checked row. ImageRotater can also bake a rotation
 * and flips into a new Bitmap through a Matrix, and images load through the shared Universal Image
 * Loader with memory and disk caching.
 */
package com.torrero.mubl.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.torrero.mubl.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

public class EditPicAdapter extends BaseAdapter {

    private String[] mItems;

    private Context mContext;

    private LayoutInflater mInflater;

    /**
     * One flag per row; exactly one is true at any time.
     */
    private boolean[] mChecked;

    /**
     * Indexed by position. An entry stays null until its row is first bound.
     */
    private ImageRotater[] mImageRotaterArray;

    private ImageRotater mImageRotater;

    /**
     * Starts at 0, matching mChecked[0] set in the constructor.
     */
    private int mCheckedPosition;

    private ImageLoader mImageLoader;

    private DisplayImageOptions mDisplayImageOptions;

    public EditPicAdapter(Context context, String[] items) {
        mContext = context;
        mItems = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mChecked = new boolean[mItems.length];
        // An empty items array throws here, because index 0 does not exist.
        mChecked[0] = true;
        mImageLoader = getImageLoader();
        mDisplayImageOptions = getDisplayImageOptions();
        mImageRotaterArray = new ImageRotater[mItems.length];
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public String getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ImageRotater getImageRotater() {
        // Returns null if the checked row has never been bound, since its rotater is created only
        // in getView.
        return mImageRotaterArray[mCheckedPosition];
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final String item = getItem(position);
        ViewHolder holder = null;

        if (convertView == null) {

            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.item_edit_pic, parent, false);
            holder.imageImgV = (ImageView) convertView.findViewById(R.id.imgv_image);
            holder.checkMarkBtn = (Button) convertView.findViewById(R.id.btn_check_mark);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        setImage(item, holder.imageImgV);

        // Rebinding from mChecked makes a recycled view show the check state of its new position
        // rather than its old one.
        holder.checkMarkBtn.setSelected(mChecked[position]);

        if (mImageRotaterArray[position] == null) {
            // Created once per position; each bind points it at the row view now showing it.
            mImageRotaterArray[position] = new ImageRotater(holder.imageImgV);
        }
        // Without this, a rotater would keep animating a view that has since been recycled for
        // another position.
        mImageRotaterArray[position].mImgImgV = holder.imageImgV;

        holder.checkMarkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Replacing the array clears every other flag in one step. notifyDataSetChanged
                // then rebinds the visible rows so only this one shows as selected.
                mChecked = null;
                mChecked = new boolean[getCount()];
                mChecked[position] = true;
                mCheckedPosition = position;
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    class ViewHolder {
        Button checkMarkBtn;

        ImageView imageImgV;
    }

    class ImageRotater {

        /**
         * Chooses the direction of rotate(): true steps the angle up, false steps it down.
         * orderLeftsideRight and orderUpsideDown both toggle it as well.
         */
        private boolean mIsRight = true;

        /**
         * Kept in [0, 360) and at rest only on multiples of 90.
         */
        private float mRotateAngle;

        private float mLeftsideRightAngle;

        private float mUpsideDownAngle;

        /**
         * Each handler is bound to the looper of the thread that built the rotater, which is the
         * one running getView, so the steps run there.
         */
        private Handler mRotateHandler;

        private Handler mLeftsideRightHandler;

        private Handler mUpsideDownHandler;

        private ImageView mImgImgV;

        private Runnable mRotateRunner;

        private Runnable mLeftsideRightRunner;

        private Runnable mUpsideDownRunner;

        public ImageRotater(ImageView imageImgV) {
            mImgImgV = imageImgV;
            mUpsideDownHandler = new Handler();
            mLeftsideRightHandler = new Handler();
            mRotateHandler = new Handler();
            mUpsideDownRunner = new Runnable() {

                @Override
                public void run() {
                    upsideDown();
                }
            };

            mLeftsideRightRunner = new Runnable() {

                @Override
                public void run() {
                    leftsideRight();

                }
            };

            mRotateRunner = new Runnable() {

                @Override
                public void run() {
                    rotate();
                }
            };

        }

        public void orderLeftsideRight() {
            mIsRight = !mIsRight;
            leftsideRight();
        }

        public void orderUpsideDown() {
            mIsRight = !mIsRight;
            upsideDown();
        }

        /**
         * Each call runs one half turn about Y in 18 steps of 10 degrees, re-posting itself every
         * 10 ms. From 0 it goes 10, 20, and stops at 180. From 180 it rises to 360, which wraps to
         * 0.
         */
        private void leftsideRight() {

            if (mLeftsideRightAngle < 0 || mLeftsideRightAngle >= 180) {
                mLeftsideRightAngle += 10;
                if (mLeftsideRightAngle == 360) {
                    mLeftsideRightAngle = 0;
                    mImgImgV.setRotationY(mLeftsideRightAngle);
                    return;
                }
            } else {
                mLeftsideRightAngle += 10;
                if (mLeftsideRightAngle == 180) {
                    mLeftsideRightAngle = 180;
                    mImgImgV.setRotationY(mLeftsideRightAngle);
                    return;
                }
            }
            mImgImgV.setRotationY(mLeftsideRightAngle);
            mLeftsideRightHandler.postDelayed(mLeftsideRightRunner, 10);
            return;
        }

        /**
         * Same half-turn stepping as leftsideRight, but about the X axis.
         */
        private void upsideDown() {

            if (mUpsideDownAngle < 0 || mUpsideDownAngle >= 180) {
                mUpsideDownAngle += 10;
                if (mUpsideDownAngle == 360) {
                    mUpsideDownAngle = 0;
                    mImgImgV.setRotationX(mUpsideDownAngle);
                    return;
                }
            } else {
                mUpsideDownAngle += 10;
                if (mUpsideDownAngle == 180) {
                    mUpsideDownAngle = 180;
                    mImgImgV.setRotationX(mUpsideDownAngle);
                    return;
                }
            }
            mImgImgV.setRotationX(mUpsideDownAngle);
            mUpsideDownHandler.postDelayed(mUpsideDownRunner, 10);
        }

        public void rotate() {
            // The posted runner re-enters rotate on each step, so toggling mIsRight mid-turn
            // reverses the remaining steps.
            if (mIsRight) {
                rotateRight();
            } else {
                rotateLeft();
            }
        }

        public void rotateRight() {
            // Steps of 5 degrees every 10 ms stop at the next multiple of 90. For example, from 0
            // it sets 5, 10, up to 90 after 18 steps. From 270 it reaches 360, which wraps to 0.
            if (mRotateAngle < 0 || mRotateAngle >= 270) {
                mRotateAngle += 5;
                if (mRotateAngle == 360) {
                    mRotateAngle = 0;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            } else if (mRotateAngle >= 180 && mRotateAngle < 270) {
                mRotateAngle += 5;
                if (mRotateAngle == 270) {
                    mRotateAngle = 270;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            } else if (mRotateAngle >= 90 && mRotateAngle < 180) {
                mRotateAngle += 5;
                if (mRotateAngle == 180) {
                    mRotateAngle = 180;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            } else if (mRotateAngle >= 0 && mRotateAngle < 90) {
                mRotateAngle += 5;
                if (mRotateAngle == 90) {
                    mRotateAngle = 90;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            }
            mImgImgV.setRotation(mRotateAngle);
            mRotateHandler.postDelayed(mRotateRunner, 10);

        }

        public void rotateLeft() {
            // At rest on 0, the angle is first treated as 360. The left turn then goes 355, 350,
            // down to 270 instead of going negative.
            if (mRotateAngle <= 0 || mRotateAngle > 270) {
                if (mRotateAngle == 0) {
                    mRotateAngle = 360;
                }
                mRotateAngle -= 5;
                if (mRotateAngle == 270) {
                    mRotateAngle = 270;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            } else if (mRotateAngle > 180 && mRotateAngle <= 270) {
                mRotateAngle -= 5;
                if (mRotateAngle == 180) {
                    mRotateAngle = 180;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            } else if (mRotateAngle > 90 && mRotateAngle <= 180) {
                mRotateAngle -= 5;
                if (mRotateAngle == 90) {
                    mRotateAngle = 90;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            } else if (mRotateAngle > 0 && mRotateAngle <= 90) {
                mRotateAngle -= 5;
                if (mRotateAngle == 0) {
                    mRotateAngle = 0;
                    mImgImgV.setRotation(mRotateAngle);
                    return;
                }
            }
            mImgImgV.setRotation(mRotateAngle);
            mRotateHandler.postDelayed(mRotateRunner, 10);

        }

        /**
         * Applies the Z rotation, then mirrors for each nonzero X or Y angle. The filter flag
         * smooths resampled pixels, and the output is sized to the transformed bounds.
         */
        public Bitmap getRotatedImage(Bitmap bitmap, float rotateZ, float rotateX, float rotateY) {

            Matrix m = getMatrix(rotateZ, rotateX, rotateY);

            return Bitmap
                    .createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

        }

        private Matrix getMatrix(float rotateZ, float rotateX, float rotateY) {
            Matrix m = new Matrix();
            // Rotation comes first and the mirror scale after it, so the flip is taken along the
            // rotated image's axes in output space.
            m.postRotate(rotateZ);
            int scaleX = 1;
            int scaleY = 1;
            // Any nonzero angle counts as flipped: a turn about the X axis (upside down) mirrors the
            // rows, one about the Y axis (left side right) the columns. For example, rotateX 180
            // gives scaleY = -1 and 0 gives scaleY = 1.
            if (rotateX == 0) {
                scaleY = 1;
            } else {
                scaleY = -1;
            }
            if (rotateY == 0) {
                scaleX = 1;
            } else {
                scaleX = -1;
            }
            m.postScale(scaleX, scaleY);
            return m;
        }
    }

    private void setImage(String url, ImageView imageView) {
        if (url != null) {
            url = url.replace("thumb/", "");
            if (!url.contains("http")) {
                url = "file:///" + url;
            }
        }
        if (url != null && !url.equals("")) {
            try {
                // Exceptions thrown while starting the load are ignored, and the view keeps
                // whatever it showed before.
                mImageLoader.displayImage(url, imageView, mDisplayImageOptions);
            } catch (Exception e) {
            }
        }
    }

    private ImageLoader getImageLoader() {
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(mContext).build();
        // Initializes the shared singleton with a default configuration each time an adapter is
        // built, and returns that same instance.
        ImageLoader.getInstance().init(config);
        return ImageLoader.getInstance();
    }

    private DisplayImageOptions getDisplayImageOptions() {

        // Caches decoded images in memory and on disk, and shows them with no transition effect.
        return new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().displayer(new SimpleBitmapDisplayer()).build();
    }

}
