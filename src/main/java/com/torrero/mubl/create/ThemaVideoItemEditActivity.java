/*
 * Lets the user choose a sub-range of a video and whether its sound plays, then hands that choice
 * back to the calling screen as the activity result. The intent supplies the video path, a
 * thumbnail URI prefix, a start and a duration in seconds, and an audio flag. When the VideoView
 * is prepared, the slice seek bar gets the video length and thumbs placed from the given range.
 * Its change callback then keeps mStartTime, mEndTime and the time label in step. The play button
 * plays from the left thumb, and the StateObserver handler polls every 50 ms and stops playback at
 * the right thumb. Save returns the range and audio flag with RESULT_OK unless it spans more than
 * 30 seconds.
 */
package com.torrero.mubl.create;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.logger.Logger;
import com.torrero.mubl.models.VideoPlayerState;
import com.torrero.mubl.view.VideoSliceSeekBar;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ThemaVideoItemEditActivity extends StandardActivity implements View.OnClickListener {

    private static final String TAG = ThemaVideoItemEditActivity.class.getSimpleName();

    private TextView mTvVideoitemEditSave;
    private VideoSliceSeekBar mSeekBar;
    private VideoView mVideoView;

    private ImageView mIvVideoitemEditSound;

    /**
     * Start and length of the clip as given by the caller; onCreate multiplies them by 1000 to get
     * milliseconds, so they are in seconds.
     */
    private float mVideoDuration;
    private float mVideoStart;
    private boolean mVideoPlayAudio;

    /**
     * Path handed to the player through mVideoPlayerState; mVideoThumb is a URI prefix that
     * initVideoFrame extends with "_NN.jpg".
     */
    private String mVideoSrc;
    private String mVideoThumb;
    private boolean mVideoPreparing; // process status of video

    private ImageView mIvPlay;  // for VideoView
    private ViewGroup mVgProgressBar;
    private TextView mTvTime;

    /**
     * Zero until the first seek bar callback, which stores that call's right thumb value here; it
     * is the second half of the time label.
     */
    private int mFullTime;
    /**
     * False until the first seek bar callback, which seeds the range from the given start and
     * duration instead of copying the thumb values.
     */
    private boolean mIsInit;

    /**
     * Current range; its difference drives the time label, the 30 second check on save and the
     * returned duration.
     */
    private float mStartTime;
    private float mEndTime;

    private VideoPlayerState mVideoPlayerState = new VideoPlayerState();
    /**
     * A Handler made with the activity, so its messages and delayed runnables run on the main
     * thread that creates activities.
     */
    private StateObserver mVideoStateObserver = new StateObserver();

    /**
     * Null until onPrepared stores the player; mute and unmute dereference it, so onClick checks
     * for null before calling them.
     */
    private MediaPlayer mMediaPlayer;

    /**
     * Eighteen frame slots from the layout; initVideoFrame hides twelve of them and loads images
     * only into those left visible.
     */
    private ImageView mIvVideoFrame1;
    private ImageView mIvVideoFrame2;
    private ImageView mIvVideoFrame3;
    private ImageView mIvVideoFrame4;
    private ImageView mIvVideoFrame5;
    private ImageView mIvVideoFrame6;
    private ImageView mIvVideoFrame7;
    private ImageView mIvVideoFrame8;
    private ImageView mIvVideoFrame9;
    private ImageView mIvVideoFrame10;
    private ImageView mIvVideoFrame11;
    private ImageView mIvVideoFrame12;
    private ImageView mIvVideoFrame13;
    private ImageView mIvVideoFrame14;
    private ImageView mIvVideoFrame15;
    private ImageView mIvVideoFrame16;
    private ImageView mIvVideoFrame17;
    private ImageView mIvVideoFrame18;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Missing extras fall back to 0 for the floats and false for the booleans; a missing thumb
        // prefix is concatenated as the text "null".
        mVideoSrc = intent.getStringExtra("video_src");
        mVideoThumb = intent.getStringExtra("video_thumb");
        mVideoDuration = intent.getFloatExtra("video_duration", 0);
        mVideoStart = intent.getFloatExtra("video_start", 0);
        mVideoPlayAudio = intent.getBooleanExtra("video_play_audio", false);
        mVideoPreparing = intent.getBooleanExtra("video_preparing", false);
        // the given range, in milliseconds, until the player is prepared and the thumbs report it
        mStartTime = mVideoStart * 1000;
        mEndTime = (mVideoStart + mVideoDuration) * 1000;

        Logger.d(TAG, "onCreate - mVideoSrc : " + mVideoSrc);
        Logger.d(TAG, "onCreate - mVideoThumb : " + mVideoThumb);
        Logger.d(TAG, "onCreate - mVideoDuration : " + mVideoDuration);
        Logger.d(TAG, "onCreate - mVideoStart : " + mVideoStart);
        Logger.d(TAG, "onCreate - mVideoPlayAudio : " + mVideoPlayAudio);
        Logger.d(TAG, "onCreate - mVideoPreparing : " + mVideoPreparing);

        setContentView(R.layout.thema_videoitem_edit_activity);

        mTvVideoitemEditSave = (TextView) findViewById(R.id.tv_videoitem_edit_save);
        mTvVideoitemEditSave.setOnClickListener(this);
        mSeekBar = (VideoSliceSeekBar) findViewById(R.id.seekbar);
        // The thumbs start draggable; performVideoViewClick blocks the slice while playing and
        // unblocks it on pause, and the observer unblocks it when playback ends.
        mSeekBar.setSliceBlocked(false);

        // The path must be stored before initVideoView, which reads it back for setVideoPath.
        mVideoPlayerState.setFilename(mVideoSrc);
        mVideoView = (VideoView) findViewById(R.id.video_view);
        initVideoView();

        mIvVideoitemEditSound = (ImageView) findViewById(R.id.iv_videoitem_edit_sound);
        // The sound icon's selected state mirrors mVideoPlayAudio; onClick flips both together.
        mIvVideoitemEditSound.setSelected(mVideoPlayAudio);
        mIvVideoitemEditSound.setOnClickListener(this);

        mIvPlay = (ImageView) findViewById(R.id.iv_play);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mVgProgressBar = (ViewGroup) findViewById(R.id.vg_progressbar);

        // Runs after setContentView because it looks up the frame views in that layout.
        initVideoFrame();

        // Runs before the player is prepared, while the full time is still 0, so the label starts as
        // the given range over "00:00".
        updateTime();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing here also ends the observer's polling, because its next message finds the view
        // not playing and resets the seek bar.
        mVideoView.pause();
        mIvPlay.setBackgroundResource(R.drawable.editor_musiclist_btn_play);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_videoitem_edit_sound:
                // Before the player is prepared only the flag and icon change; onPrepared then
                // mutes if the flag is off.
                if (mVideoPlayAudio) {
                    mIvVideoitemEditSound.setSelected(false);
                    mVideoPlayAudio = false;

                    if (mMediaPlayer != null) {
                        mute();
                    }
                }
                else {
                    mIvVideoitemEditSound.setSelected(true);
                    mVideoPlayAudio = true;

                    if (mMediaPlayer != null) {
                        unmute();
                    }
                }
                break;
            case R.id.tv_videoitem_edit_save:
                // Example: start 5000 and end 40000 give 35 seconds, so the dialog shows and no
                // result is set; 12000 to 42000 gives exactly 30 and passes.
                if (((mEndTime-mStartTime)/1000) > 30) {
                    Dlgs.simpleDlg(_context, null, "동영상을 30초 이내로 편집해주세요.", "확인");
                    return;
                }

                Intent intent = new Intent();
                // Values go back in seconds: start 12000 and end 27500 give startTime 12.0 and
                // duration 15.5.
                intent.putExtra("startTime", mStartTime/1000);
                intent.putExtra("duration", (mEndTime-mStartTime)/1000);
                intent.putExtra("playAudio", mVideoPlayAudio);

                setResult(RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back cancels with no result data; other keys go on to the system.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Returning true for Back keeps the default handler from also finishing the activity.
            setResult(RESULT_CANCELED);
            finish();
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    private void initVideoFrame() {
        mIvVideoFrame1 = (ImageView) findViewById(R.id.iv_video_frame1);
        mIvVideoFrame2 = (ImageView) findViewById(R.id.iv_video_frame2);
        mIvVideoFrame3 = (ImageView) findViewById(R.id.iv_video_frame3);
        mIvVideoFrame4 = (ImageView) findViewById(R.id.iv_video_frame4);
        mIvVideoFrame5 = (ImageView) findViewById(R.id.iv_video_frame5);
        mIvVideoFrame6 = (ImageView) findViewById(R.id.iv_video_frame6);
        mIvVideoFrame7 = (ImageView) findViewById(R.id.iv_video_frame7);
        mIvVideoFrame8 = (ImageView) findViewById(R.id.iv_video_frame8);
        mIvVideoFrame9 = (ImageView) findViewById(R.id.iv_video_frame9);
        mIvVideoFrame10 = (ImageView) findViewById(R.id.iv_video_frame10);
        mIvVideoFrame11 = (ImageView) findViewById(R.id.iv_video_frame11);
        mIvVideoFrame12 = (ImageView) findViewById(R.id.iv_video_frame12);
        mIvVideoFrame13 = (ImageView) findViewById(R.id.iv_video_frame13);
        mIvVideoFrame14 = (ImageView) findViewById(R.id.iv_video_frame14);
        mIvVideoFrame15 = (ImageView) findViewById(R.id.iv_video_frame15);
        mIvVideoFrame16 = (ImageView) findViewById(R.id.iv_video_frame16);
        mIvVideoFrame17 = (ImageView) findViewById(R.id.iv_video_frame17);
        mIvVideoFrame18 = (ImageView) findViewById(R.id.iv_video_frame18);

        // After these calls only frames 1, 4, 7, 10, 13 and 16 can still be visible, so at most
        // six thumbnails are requested.
        mIvVideoFrame2.setVisibility(View.GONE);
        mIvVideoFrame3.setVisibility(View.GONE);
        mIvVideoFrame5.setVisibility(View.GONE);
        mIvVideoFrame6.setVisibility(View.GONE);
        mIvVideoFrame8.setVisibility(View.GONE);
        mIvVideoFrame9.setVisibility(View.GONE);
        mIvVideoFrame11.setVisibility(View.GONE);
        mIvVideoFrame12.setVisibility(View.GONE);
        mIvVideoFrame14.setVisibility(View.GONE);
        mIvVideoFrame15.setVisibility(View.GONE);
        mIvVideoFrame17.setVisibility(View.GONE);
        mIvVideoFrame18.setVisibility(View.GONE);

        // Set Default ImageLoader Options
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(_context).build();
        // The loader singleton is configured with defaults each time this screen is created,
        // before any displayImage call.
        ImageLoader.getInstance().init(config);
        // Images are cached in memory and on disk and fade in over 500 ms.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheInMemory().cacheOnDisc().displayer(new FadeInBitmapDisplayer(500)).build();

        // The visibility test reads the state after the hiding above, so GONE slots never load;
        // for a prefix P this slot requests P + "_01.jpg".
        if (mIvVideoFrame1.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_01.jpg", mIvVideoFrame1, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame2.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_02.jpg", mIvVideoFrame2, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame3.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_03.jpg", mIvVideoFrame3, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame4.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_04.jpg", mIvVideoFrame4, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame5.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_05.jpg", mIvVideoFrame5, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame6.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_06.jpg", mIvVideoFrame6, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame7.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_07.jpg", mIvVideoFrame7, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame8.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_08.jpg", mIvVideoFrame8, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame9.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_09.jpg", mIvVideoFrame9, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame10.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_10.jpg", mIvVideoFrame10, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame11.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_11.jpg", mIvVideoFrame11, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame12.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_12.jpg", mIvVideoFrame12, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame13.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_13.jpg", mIvVideoFrame13, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame14.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_14.jpg", mIvVideoFrame14, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame15.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_15.jpg", mIvVideoFrame15, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame16.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_16.jpg", mIvVideoFrame16, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame17.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_17.jpg", mIvVideoFrame17, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }

        if (mIvVideoFrame18.getVisibility() == View.VISIBLE) {
            ImageLoader.getInstance().displayImage(mVideoThumb + "_18.jpg", mIvVideoFrame18, defaultOptions, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                }
            });
        }
    }

    private void initVideoView() {
        // The prepared listener is set before setVideoPath so it is in place when preparation
        // finishes.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Kept so mute, unmute and setVolume can reach the player's volume.
                mMediaPlayer = mp;
                // Applies the sound choice made so far; unmute is never called here because the
                // player starts at full volume.
                if (!mVideoPlayAudio) {
                    mute();
                }


                // The listener is attached before setMaxValue and the thumb setters below, so
                // changes they report reach it.
                mSeekBar.setSeekBarChangeListener(new VideoSliceSeekBar.SeekBarChangeListener() {
                    @Override
                    public void SeekBarValueChanged(int leftThumb, int rightThumb, int selectedThumb) {
                        // Thumb values are in milliseconds, as getTimeForTrackFormat expects.
                        Logger.d(TAG, "leftThumb : " + getTimeForTrackFormat(leftThumb, true));
                        Logger.d(TAG, "rightThumb : " + getTimeForTrackFormat(rightThumb, true));

                        // The first callback records the full time and resets the range from the
                        // given start and duration rather than taking the thumbs.
                        if (!mIsInit) { // First!!
                            mIsInit = true;

                            mFullTime = rightThumb;
                            mStartTime = mVideoStart;
                            mEndTime = mVideoStart+mVideoDuration;

                            // Keeps the end from passing the full time recorded in this call.
                            if (mEndTime > mFullTime) {
                                mEndTime = mFullTime;
                            }
                        }
                        else {
                            // Every later callback takes the range straight from the two thumbs.
                            mStartTime = leftThumb;
                            mEndTime = rightThumb;
                        }

                        updateTime();

                        // Seeking to the thumb being moved previews the frame at that edge;
                        // selectedThumb 1 is the left thumb, 2 the right, and any other value does
                        // not seek.
                        if (selectedThumb == 1) {
                            mVideoView.seekTo(leftThumb);
                        }
                        else if (selectedThumb == 2) {
                            mVideoView.seekTo(rightThumb);
                        }
                    }
                });

                // The right thumb is clamped to the video length: start 10 s and duration 15 s
                // give 25000 ms, so a 20000 ms video puts the thumb at 20000.
                mSeekBar.setMaxValue(mp.getDuration());
                if ((mVideoStart+mVideoDuration)*1000 > mp.getDuration()) {
                    mSeekBar.setRightProgress(mp.getDuration());
                }
                else {
                    mSeekBar.setRightProgress((int)((mVideoStart+mVideoDuration)*1000));
                }
                // The left thumb takes the given start in milliseconds, set after the right thumb.
                mSeekBar.setLeftProgress((int)(mVideoStart*1000));
                // The play button appears and the progress view hides only once the player is
                // ready, so playback cannot be started earlier.
                mIvPlay.setVisibility(View.VISIBLE);
                mIvPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performVideoViewClick();
                    }
                });
                mVgProgressBar.setVisibility(View.GONE);
            }
        });

        mVideoView.setVideoPath(mVideoPlayerState.getFilename());
        // No media controller is attached; playback is driven only through mIvPlay and the seek
        // bar.
        mVideoView.setMediaController(null);
        mVideoView.requestFocus();
    }

    private void performVideoViewClick() {
        // Pausing keeps the player's position, but the next tap still seeks back to the left thumb
        // before starting.
        if (mVideoView.isPlaying()) {
            mVideoView.pause();
            mSeekBar.setSliceBlocked(false);
            mSeekBar.removeVideoStatusThumb();
            mIvPlay.setBackgroundResource(R.drawable.editor_musiclist_btn_play);
        } else {
            // Playback always begins at the left thumb, whatever position it was paused at.
            mVideoView.seekTo(mSeekBar.getLeftProgress());
            mVideoView.start();
            // The slice stays blocked while playing; the observer or the next tap unblocks it.
            mSeekBar.setSliceBlocked(true);
            // Places the playing-position marker at the start before the first poll moves it.
            mSeekBar.videoPlayingProgress(mSeekBar.getLeftProgress());
            // Begins the 50 ms polling that advances the marker and stops at the right thumb.
            mVideoStateObserver.startVideoProgressObserving();
            mIvPlay.setBackgroundResource(R.drawable.editor_musiclist_btn_pause);
        }
    }

    public static String getTimeForTrackFormat(int timeInMills, boolean display2DigitsInMinsSection) {
        String finalTimerString = "";
        String secondsString = "";

        // Integer division splits the milliseconds: 75500 gives 1 minute and 15 seconds, formatted
        // "01:15" with the flag and "1:15" without; minutes are not capped, so 3600000 gives
        // "60:00".
        int minutes = timeInMills / (1000 * 60);
        int seconds = (timeInMills - (minutes * 60 * 1000)) / 1000;

        //Convert total duration into time
        if (display2DigitsInMinsSection && minutes < 10)
            finalTimerString = finalTimerString + "0";
        // Prepending 0 to minutes if it is one digit

        finalTimerString = finalTimerString + minutes + ":";
        // Prepending 0 to seconds if it is one digit
        if (seconds < 10) {
            secondsString = "0" + seconds;
        } else {
            secondsString = "" + seconds;
        }

        finalTimerString = finalTimerString + secondsString;

        // return timer string
        return finalTimerString;
    }

    private void updateTime() {
        // The cast drops fractions of a millisecond: start 12000, end 27500 and full time 60000
        // show "00:15 / 01:00".
        mTvTime.setText(getTimeForTrackFormat((int)(mEndTime-mStartTime), true) + " / " + getTimeForTrackFormat(mFullTime, true));
    }

    /**
     * Polls playback from the main thread: each message moves the marker to the current position,
     * then either schedules the next poll after 50 ms or ends playback.
     */
    private class StateObserver extends Handler {

        /**
         * True from sending a message until it is handled, so a second start call in that window
         * sends nothing more.
         */
        private boolean alreadyStarted = false;

        @Override
        public void handleMessage(Message msg) {
            // Cleared first so the runnable posted below can send the next message.
            alreadyStarted = false;
            // The marker is moved on every poll, including the last one before stopping.
            mSeekBar.videoPlayingProgress(mVideoView.getCurrentPosition());
            // Polling continues only while the video plays and has not reached the right thumb's
            // position.
            if (mVideoView.isPlaying() && mVideoView.getCurrentPosition() < mSeekBar.getRightProgress()) {
                postDelayed(observerWork, 50);
            } else {
                // Reaching the right thumb pauses playback; if playback had already stopped, only
                // the controls are reset.
                if (mVideoView.isPlaying()) {
                    mVideoView.pause();
                }

                mIvPlay.setBackgroundResource(R.drawable.editor_musiclist_btn_play);
                mSeekBar.setSliceBlocked(false);
                mSeekBar.removeVideoStatusThumb();
            }
        }

        /**
         * Sends message 0 now; later polls come through observerWork after the delay.
         */
        private void startVideoProgressObserving() {
            if (!alreadyStarted) {
                alreadyStarted = true;
                sendEmptyMessage(0);
            }
        }

        /**
         * Posted with a 50 ms delay by handleMessage, so polls come roughly 50 ms apart plus
         * handling time.
         */
        private Runnable observerWork = new Runnable() {
            @Override
            public void run() {
                startVideoProgressObserving();
            }
        };
    }

    /**
     * Needs mMediaPlayer to be set; onPrepared sets it before calling this, and onClick checks for
     * null.
     */
    public void mute() {
        setVolume(0);
    }

    /**
     * Same precondition as mute; gives volume 1 on both channels.
     */
    public void unmute() {
        setVolume(100);
    }

    /**
     * Maps amount 0 to 100 onto a log scale: current = 100 - amount and volume = 1 - ln(current) /
     * ln(100). Amount 0 gives current 100 and volume 0, amount 90 gives current 10 and volume 0.5,
     * and amount 100 gives current 0, which skips the log and yields volume 1.
     */
    private void setVolume(int amount) {
        final float max = 100;
        final float current = max - amount;
        float volume = (float) (1 - (current > 0 ? Math.log(current) : 0) / Math.log(max));
        // The same level goes to the left and right channels.
        mMediaPlayer.setVolume(volume,volume);
    }

}
