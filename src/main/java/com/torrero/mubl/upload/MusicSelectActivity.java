/*
 * Shows the tracks of one category, fetched from a JSON web API through Volley, lets the user
 * preview any of them with a single shared MediaPlayer, and hands the chosen track back to the
 * calling activity. onCreate reads the intent extras, LoadLayout fills the header and wires the
 * Select button, and LoadData queues the request whose callback fills _musicLists and builds the
 * adapter. The adapter holds the same list object, so per-item play and selection flags written by
 * row taps, playPause and PlayAudio are what getView renders. While a track plays, PlayMusicThread
 * posts a refresh to the main thread each second, copying the player's position and length into
 * _curPos and _curDuration for the playing row's seek bar.
 */
package com.torrero.mubl.upload;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicSelectActivity extends StandardActivity {

    /**
     * Filled only by the LoadData response and shared by reference with the adapter, so flag
     * changes made here or in the adapter are seen by both.
     */
    private ArrayList<MusicsItem> _musicLists = new ArrayList<MusicsItem>();
    private MusicItemAdapter m_adapter = null;
    /**
     * Sent as the page and limit query values, then overwritten with whatever the server echoes
     * back in "page" and "limit".
     */
    private int _curPageIndex = 1;
    private int _pageLimit = 10;
    private int _curCategoryId = 0;
    /**
     * The _title to _thumb extras describe the track already chosen by the caller and are shown in
     * the header; _thumb also becomes the image path of every listed row.
     */
    private String _title = "";
    private String _artist = "";
    private String _alltime = "";
    private String _categoryname = "";
    private String _thumb = "";
    ImageLoader _imageLoader = MublApplication.getInstance().getImageLoader();
    private ListView ui_lsvMusicList;
    /**
     * Playback position and length in milliseconds, written on the main thread by the ticker;
     * killMediaPlayer sets _curPos back to 0.
     */
    private int _curPos = 0;
    private int _curDuration = 0;
    private SeekBar skBar;
    private PlayMusicThread mNumberThread;
    /**
     * Created in onCreate on the main thread so the ticker's posted runnables run there and may
     * touch views.
     */
    private Handler mHandler;
    private MediaPlayer mediaPlayer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.musicselect_activity);

        Intent intent = getIntent();
        _title = intent.getStringExtra("title");
        _artist = intent.getStringExtra("artist");
        _alltime = intent.getStringExtra("alltime");
        _categoryname = intent.getStringExtra("categoryname");
        _thumb = intent.getStringExtra("thumbnail");

        mHandler = new Handler();

        LoadLayout();

        ShowProgress(getString(R.string.str_loading));

        try {
            _curCategoryId = getIntent().getIntExtra("SelectedID", 0);
            LoadData(_curCategoryId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void ShowData() {
        m_adapter = new MusicItemAdapter(_context, _musicLists, R.layout.row_musicitem);
        ui_lsvMusicList.setAdapter(m_adapter);
    }

    /**
     * Clears the list before the request, so rows appear only after a response whose "musics"
     * array holds at least one entry; an empty array leaves the list without an adapter, though
     * the progress dialog is closed on both success and error.
     */
    private void LoadData(int category_id) throws JSONException {
        _musicLists.clear();

        String url = "https://media.demo-host.example/api/2.0/"
                + "music?acs=" + Commons.g_acs
                + "&category=" + Integer.toString(category_id)
                + "&query=&page=" + Integer.toString(_curPageIndex)
                + "&limit=" + Integer.toString(_pageLimit);

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                CloseProgress();

                try {
                    JSONObject obj = new JSONObject(response);

                    try {
                        _curPageIndex = obj.getInt("page");
                        _pageLimit = obj.getInt("limit");
                        JSONArray musics = obj.getJSONArray("musics");
                        if (musics.length() != 0) {
                            for (int i = 0; i < musics.length(); i++) {
                                JSONObject music = musics.getJSONObject(i);

                                // A missing artist or title falls back to an empty string, but a
                                // missing id, file, duration or category throws to the outer
                                // catch, which drops that entry and every later one and skips
                                // ShowData.
                                String artist = "";
                                try {
                                    artist = music.getString("artist");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                String title = "";
                                try {
                                    title = music.getString("title");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                int id = music.getInt("id");
                                String file = music.getString("file");
                                // The duration is kept as text, e.g. 183.5 becomes "183.5", and
                                // turned into a display time only by Commons.ConvertDoubleToTime.
                                String duration = Double.toString(music.getDouble("duration"));
                                JSONObject category = music.getJSONObject("category");
                                int ctgid = category.getInt("id");
                                String ctgname = category.getString("name");

                                //adding item to lists
                                _musicLists.add(new MusicsItem(_thumb, title, artist, duration, id, ctgid, ctgname, file));
                            }
                            ShowData();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CloseProgress();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        MublApplication.getInstance().addToRequestQueue(strReq, url);
    }

    @Override
    protected void onResume() {
        super.onResume();

        InitActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        killMediaPlayer();
    }

    private void InitActivity() {

    }

    private void LoadLayout() {
        ui_lsvMusicList = (ListView) findViewById(R.id.lsv_musicsel_list);

        TextView ui_tvCtgName = (TextView) findViewById(R.id.tv_musicselect_ctgname);
        Intent intent = getIntent();
        ui_tvCtgName.setText(intent.getStringExtra("SelectedName"));

        TextView ui_tvSelect = (TextView) findViewById(R.id.txv_musicsel_select);
        // Returns the first row whose _isSelect is set; because a row tap clears every selection
        // and then toggles the tapped row on, this is the most recently tapped row. Its _path,
        // which LoadData filled from the thumbnail extra, is sent as "url".
        ui_tvSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < _musicLists.size(); i++) {
                    if (!_musicLists.get(i)._isSelect) continue;

                    String title = _musicLists.get(i)._title;
                    String artist = _musicLists.get(i)._artist;
                    String alltime = _musicLists.get(i)._time;
                    String url = _musicLists.get(i)._path;
                    int id = _musicLists.get(i)._id;

                    Intent intent = new Intent();
                    intent.putExtra("title", title);
                    intent.putExtra("artist", artist);
                    intent.putExtra("alltime", alltime);
                    intent.putExtra("categoryname", _categoryname);
                    intent.putExtra("url", url);
                    intent.putExtra("id", id);

                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                }
            }
        });

        TextView ui_tvTitle = (TextView) findViewById(R.id.tv_msel_title);
        ui_tvTitle.setText(_title);

        TextView ui_tvArtist = (TextView) findViewById(R.id.tv_msel_artist_ctgname);
        ui_tvArtist.setText(_artist + " " + _categoryname);

        TextView ui_tvAllTime = (TextView) findViewById(R.id.tv_msel_alltime);
        ui_tvAllTime.setText(Commons.ConvertDoubleToTime(_alltime));
    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent e) {
        // Back cancels; other keys go on to the system.
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                setResult(RESULT_CANCELED);
                finish();
                return true;
        }

        return super.onKeyDown(keycode, e);
    }

    /**
     * isStart false resumes the existing player from where it was paused; isStart true releases
     * any previous player and opens audio, a path from the "file" field appended to the media
     * host. A fresh PlayMusicThread is made each time because a Thread can be started only once.
     */
    public void PlayAudio(boolean isStart, String audio, final int pos) throws Exception {
        if (!isStart) {
            mediaPlayer.start();
            mNumberThread = new PlayMusicThread(true);
            mNumberThread.start();

            return;
        } else {
            killMediaPlayer();
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("https://media.demo-host.example" + audio);
        mNumberThread = new PlayMusicThread(true);
        // prepareAsync() loads the stream without holding up the screen; playback and the ticker
        // start once it is ready, unless the row was paused meanwhile.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (_musicLists.get(pos)._nPlay == 1) {
                    mp.start();
                    mNumberThread.start();
                }
            }
        });
        mediaPlayer.prepareAsync();
        // On natural end the row returns to state 0, the player is released and the ticker
        // stopped, and the list redraws with the play icon.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                _musicLists.get(pos)._nPlay = 0;
                killMediaPlayer();
                m_adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Releases the one shared player and stops its ticker so no more refreshes read its position;
     * the player field itself is kept and replaced by the next PlayAudio(true).
     */
    private void killMediaPlayer() {
        _curPos = 0;
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }

            mNumberThread.stopThread();
        }
    }

    class PlayMusicThread extends Thread {
        private boolean isPlay = false;

        public PlayMusicThread(boolean isPlay) {
            this.isPlay = isPlay;
        }

        public void stopThread() {
            isPlay = false;
        }

        @Override
        public void run() {
            super.run();

            // stopThread only clears the flag, so after it the loop may still finish its current
            // sleep and post one last refresh before exiting.
            while (isPlay) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Any exception from a released or not yet prepared player is
                            // swallowed, so that tick simply skips updating the values.
                            _curPos = mediaPlayer.getCurrentPosition();
                            _curDuration = mediaPlayer.getDuration();

                            m_adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                });

            }
        }
    }

    private class MusicItemAdapter extends BaseAdapter {

        private class Holder {
            TextView ui_tv_title, ui_tv_name, ui_tv_time, ui_tv_now;
            LinearLayout ui_llInfo, ui_llPlay, ui_llItem, ui_llRow;
            CornerNetImageView ui_iv_image;
            ImageView ui_ivPlay, ui_ivPause;
            SeekBar ui_skbPlay;
        }

        private ArrayList<MusicsItem> items;

        Holder holder = null;

        private LayoutInflater mLayoutInflater;

        int resource;

        public MusicItemAdapter(Context context, ArrayList<MusicsItem> mExamItemArrayList,
                                int resource) {
            items = mExamItemArrayList;
            mLayoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // holder is an adapter field, so after each getView it points at the row just bound;
            // playPause reads its seek bar from there.
            holder = new Holder();

            if (view == null) {
                view = mLayoutInflater.inflate(resource, null);

                holder.ui_tv_title = (TextView) view.findViewById(R.id.tv_musicsel_title);
                holder.ui_tv_name = (TextView) view.findViewById(R.id.tv_musicsel_name);
                holder.ui_tv_time = (TextView) view.findViewById(R.id.tv_musicsel_time);
                holder.ui_tv_now = (TextView) view.findViewById(R.id.tv_musicsel_now);

                holder.ui_iv_image = (CornerNetImageView) view.findViewById(R.id.iv_musicsel_image);
                holder.ui_ivPlay = (ImageView) view.findViewById(R.id.iv_musicsel_play);
                holder.ui_ivPause = (ImageView) view.findViewById(R.id.iv_musicsel_pause);
                holder.ui_skbPlay = (SeekBar) view.findViewById(R.id.skb_music_play);

                holder.ui_llInfo = (LinearLayout) view.findViewById(R.id.ll_musicsel_info);
                holder.ui_llPlay = (LinearLayout) view.findViewById(R.id.ll_musicsel_play);
                holder.ui_llItem = (LinearLayout) view.findViewById(R.id.ll_musicsel_item);
                holder.ui_llRow = (LinearLayout) view.findViewById(R.id.ll_musicsel_row);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }

            String title = items.get(position)._title;
            String artist = items.get(position)._artist;
            final String time = Commons.ConvertDoubleToTime(items.get(position)._time);
            String path = items.get(position)._path;
            final int play = items.get(position)._nPlay;
            final Boolean selection = items.get(position)._isSelect;

            holder.ui_tv_title.setText(title);
            holder.ui_tv_name.setText(artist);
            holder.ui_tv_time.setText(time);
            holder.ui_tv_now.setText(Commons.ConvertIntToTime(_curPos));

            int width = Commons.GetPixelValueFromDp(_context, 56);
            int height = Commons.GetPixelValueFromDp(_context, 56);
            holder.ui_iv_image.setSize(width, height);
            holder.ui_iv_image.setRound(5);
            holder.ui_iv_image.setImageUrl(path, _imageLoader);

            // Selected rows get the highlight drawable, all others the plain grey background.
            if (selection) {
                holder.ui_llRow.setBackgroundResource(R.drawable.editor_musiclist_img_select_bg);
            } else {
                holder.ui_llRow.setBackgroundColor(getResources().getColor(R.color.color_dddddd));
            }

            // State 1 shows the pause icon and the seek bar, scaled in milliseconds: 30 s into a 3
            // min track gives progress 30000 of max 180000. States 0 and 2 show the play icon and
            // info, with the bar at 0.
            if (play == 1) {
                holder.ui_skbPlay.setProgress(_curPos);
                holder.ui_skbPlay.setMax(_curDuration);

                holder.ui_ivPlay.setVisibility(View.GONE);
                holder.ui_llInfo.setVisibility(View.GONE);

                holder.ui_ivPause.setVisibility(View.VISIBLE);
                holder.ui_llPlay.setVisibility(View.VISIBLE);
            } else {
                holder.ui_skbPlay.setProgress(0);

                holder.ui_ivPlay.setVisibility(View.VISIBLE);
                holder.ui_llInfo.setVisibility(View.VISIBLE);

                holder.ui_ivPause.setVisibility(View.GONE);
                holder.ui_llPlay.setVisibility(View.GONE);
            }

            holder.ui_skbPlay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override // If the user wil make changes. 
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        try {
                            // seekTo takes milliseconds, matching the scale set from
                            // getCurrentPosition and getDuration.
                            mediaPlayer.seekTo(progress);
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Clears every selection before playPause, whose last step toggles only the tapped
            // row, so that row always ends up selected.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i)._isSelect) {
                            items.get(i).setSelection(!items.get(i)._isSelect);
                        }
                    }

                    playPause(position);
                    m_adapter.notifyDataSetChanged();
                }
            });

            // Does the same as tapping a playing row: marks it paused (2), pauses the shared
            // player and stops the ticker.
            holder.ui_ivPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.get(position).setPlay(2);
                    mediaPlayer.pause();
                    mNumberThread.stopThread();
                    m_adapter.notifyDataSetChanged();
                }
            });

            return view;
        }

        /**
         * Example: row 3 playing (1) and row 5 tapped (0) sets row 3 to 0 and row 5 to 1, and
         * PlayAudio(true) releases row 3's player. Tapping row 5 again pauses it (2); a third tap
         * resumes it (1).
         */
        private void playPause(int position) {
            // reset the play state of all other items
            for (int i = 0; i < items.size(); i++) {
                // Only one MediaPlayer exists, so any other row still marked playing or paused is
                // set back to 0 before this row's state is changed.
                if (items.get(i)._nPlay != 0 && i != position)
                    items.get(i).setPlay(0);
            }

            int nPlay = items.get(position)._nPlay;
            if (nPlay == 0) {
                skBar = holder.ui_skbPlay;
                items.get(position).setPlay(1);
                try {
                    PlayAudio(true, items.get(position)._file, position);
                } catch (Exception e) {
                    e.printStackTrace();
                    items.get(position).setPlay(0); // the track did not open: not playing
                }
            } else if (nPlay == 2) {
                items.get(position).setPlay(1);
                try {
                    PlayAudio(false, items.get(position)._file, position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                items.get(position).setPlay(2);
                mediaPlayer.pause();
                mNumberThread.stopThread();
                m_adapter.notifyDataSetChanged();
            }

            // deselect all selected items
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i)._isSelect) {
                    items.get(i).setSelection(!items.get(i)._isSelect);
                }
            }

            items.get(position).setSelection(!items.get(position)._isSelect);
            m_adapter.notifyDataSetChanged();
        }
    }
}
