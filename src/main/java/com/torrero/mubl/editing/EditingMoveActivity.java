/*
 * Lets the user pick one of their albums and move a set of items into it, or create a new album
 * first. The item ids come in through the launching intent; the album list is fetched with a GET,
 * parsed into MyAlbums objects and shown through an inner adapter. Tapping a row stores that
 * album's id in a shared field, and the adapter reads it to highlight that row. The move button
 * then sends one PUT per selected id, and a shared counter decides when the progress dialog
 * closes. Creating an album posts the name, then reloads the list with the same GET.
 */
package com.torrero.mubl.editing;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.torrero.mubl.MublApplication;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.common.Dlgs;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.myvideo.MyAlbums;
import com.torrero.mubl.utils.CornerNetImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen ends with RESULT_OK both from the cancel label and from the back key.
 */
public class EditingMoveActivity extends StandardActivity {
    private ListView ui_livAlbumView                                        = null;
    private EditText ui_EdtNewName                                          = null;

    private ArrayList<MyAlbums> _mAlbumLists                                = new ArrayList<MyAlbums>();

    private MyAlbumAdapter m_adapter                                        = null;

    /**
     * Ids of the items to move, read from the "SelectedID" intent extra in onCreate.
     */
    private int[] _selected_ids                                             = null;

    /**
     * Id of the highlighted album row. It stays 0 until a row is tapped, and the move requests
     * send whatever value it holds.
     */
    private int _selected_albumid                                           = 0;

    /**
     * Holds the trimmed name between CreateAlbumProc and the POST, because getParams reads it only
     * when Volley builds the request body.
     */
    private String _createdAlbumName                                        = null;

    /**
     * Count of move requests still waiting for a parsed answer. It is set from the selected ids'
     * length when the move is tapped.
     */
    private int _pendingMoves                                               = 0;

    /**
     * Field initializer, so the application singleton must already exist when the activity is
     * constructed.
     */
    ImageLoader _imageLoader                                                = MublApplication.getInstance().getImageLoader();

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_myvideo_move_activity);

        Commons.SetMyVideoPageIndex(104);
        // The views must be bound before LoadData runs, because ParseJSON sets its adapter on
        // ui_livAlbumView.
        LoadLayout();

        _selected_ids = getIntent().getIntArrayExtra("SelectedID");

        // The progress dialog is closed by LoadData's success or error callback.
        ShowProgress(getString(R.string.str_loading));

        try {
            LoadData();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void LoadData() throws JSONException {
        // The acs token is sent in the query string here, so the empty getParams map adds nothing
        // to the request.
        String url = "https://api.service.example/api/2.0/album?acs=" + Commons.g_acs;

        StringRequest strReq = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CloseProgress();
                try {
                    JSONObject obj = new JSONObject(response);
                    ParseJSON(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                CloseProgress();
            }
        }) {
            @Override
            protected Map<String,String> getParams(){
                Map<String, String> params = new HashMap<String, String>();

                return params;
            }
        };

        MublApplication.getInstance().addToRequestQueue(strReq, url);
    }

    protected void ParseJSON(JSONObject jsonObj) {
        // The adapter holds this same list object, so clearing it also empties what an existing
        // adapter shows.
        _mAlbumLists.clear();

        try {
            JSONArray _jsons = jsonObj.getJSONArray("albums");

            // With no albums, no new adapter is built; the old one, if any, is only told to redraw
            // its now empty list.
            if ( _jsons.length() == 0 ) {
                if ( m_adapter != null )
                    m_adapter.notifyDataSetChanged();
                return;
            }

            for ( int i = 0; i < _jsons.length(); i++ ) {
                JSONObject _obj1 = _jsons.getJSONObject(i);

                String _thumb = "";

                // A missing "thumb" leaves the thumbnail as an empty string, while every other
                // field is required.
                try {
                    _thumb = _obj1.getString("thumb");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If a required field is missing, getInt or getString throws, the outer catch
                // returns, and no new adapter is set.
                _mAlbumLists.add(new MyAlbums(_obj1.getInt("id"),
                        _obj1.getInt("user_id"),
                        _obj1.getString("date_added"),
                        _obj1.getString("title"),
                        _obj1.getInt("mubls"),
                        _obj1.getInt("public"),
                        _obj1.getInt("status"),
                        _obj1.getInt("default"),
                        _thumb ));
            }

            // A fresh adapter is made on each successful parse, including the reload that follows
            // creating an album.
            m_adapter = new MyAlbumAdapter(_context, _mAlbumLists, R.layout.row_myvideomoveitem);
            ui_livAlbumView.setAdapter(m_adapter);

        } catch (JSONException e1) {
            e1.printStackTrace();
            return;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        InitActivity();
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    private void HideKeyBoard(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if ( ui_EdtNewName != null ) {
            // Hiding uses the edit box's window token, so it works only while that view is
            // attached.
            imm.hideSoftInputFromWindow(ui_EdtNewName.getWindowToken(), 0);
        }
    }

    private void InitActivity(){
    }

    private void LoadLayout(){

        ui_livAlbumView = (ListView)findViewById(R.id.liv_myvideomove_list);
        ui_EdtNewName = (EditText) findViewById(R.id.edt_myvideomove_name);

        TextView ui_txvMoveCancel = (TextView) findViewById(R.id.txv_myvideomove_cancel);
        ui_txvMoveCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideKeyBoard();
                // Cancel returns RESULT_OK, the same result as the back key.
                setResult(RESULT_OK);
                finish();
            }
        });

        TextView ui_txvMoveMove = (TextView) findViewById(R.id.txv_myvideomove_move);
        ui_txvMoveMove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The progress dialog stays up until every selected id has answered, or until any
                // move request fails. This step expects a non-empty SelectedID array.
                _pendingMoves = _selected_ids.length;
                ShowProgress(getString(R.string.str_loading));

                // Requests go out together and may answer in any order; only the shared counter
                // tracks completion.
                for ( int i = 0; i < _selected_ids.length; i++ ) {

                    try {
                        // Sends the current _selected_albumid for every id, so all selected items
                        // go to the same album.
                        MoveMubl( _selected_ids[i], _selected_albumid );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        LinearLayout ui_llyMoveCreate = (LinearLayout) findViewById(R.id.lly_myvideomove_create);
        ui_llyMoveCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideKeyBoard();
                // The name is trimmed first, so surrounding spaces do not count toward its length.
                CreateAlbumProc(ui_EdtNewName.getText().toString().trim());
            }
        });
    }

    private void CreateAlbumProc(String albumName){
        // Names shorter than three characters are rejected with a dialog: "ab" is refused, while
        // "abc" goes through.
        if (albumName.length() < 3) {
            Dlgs.simpleDlg(_context, null, "앨범의 이름을 정확히 입력하세요.", "확인");
        } else {
            _createdAlbumName = albumName;

            // The progress dialog stays up through the POST and the following reload, and the
            // reload's callback closes it.
            ShowProgress(getString(R.string.str_loading));
            try {
                CreateAlbum();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void CreateAlbum() throws JSONException {
        String url = "https://api.service.example/api/2.0/album";

        StringRequest strReq = new StringRequest(Request.Method.POST,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // The body only has to parse as JSON; its content is not read before the list
                    // is reloaded.
                    JSONObject obj = new JSONObject(response);

                    try {
                        // Reloading rebuilds the list so that the new album appears as a row.
                        LoadData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                CloseProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Unlike the GET, the token and the title travel in the POST form body.
                params.put("acs", Commons.g_acs);
                params.put("title", _createdAlbumName);

                return params;
            }

        };

        // Adding request to request queue
        MublApplication.getInstance().addToRequestQueue(strReq, url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){

        // Back hides the keyboard and finishes with RESULT_OK, the same as the cancel label.
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            HideKeyBoard();
            setResult(RESULT_OK);
            finish();
        }

        // Back is consumed; other keys go on to the system.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * album_id is final because the anonymous getParams reads it after this method returns.
     */
    protected void MoveMubl( int mubl_id, final int album_id ) throws JSONException {
        // The item id is in the path and the token in the query string, while the target album
        // goes in the PUT body.
        String url = "https://api.service.example/api/2.0/mubl/" + Integer.toString(mubl_id) + "?acs=" + Commons.g_acs;

        StringRequest strReq = new StringRequest(Request.Method.PUT,
                url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);

                    try {
                        // The counter is decremented only when the reply holds a "mubl" object
                        // with an "id". Any other reply leaves it unchanged, so the dialog stays
                        // open.
                        JSONObject obj1 = obj.getJSONObject("mubl");
                        int _id = obj1.getInt("id");

                        // Only the last of the selected ids to answer closes the progress dialog.
                        if ( --_pendingMoves == 0 ) {
                            CloseProgress();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failed request closes the dialog at once, even while other moves are still
                // pending.
                CloseProgress();
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("acs", Commons.g_acs);
                params.put("album_id", Integer.toString(album_id));

                return params;
            }

        };

        // Adding request to request queue
        MublApplication.getInstance().addToRequestQueue(strReq, url);
    }

    /**
     * Shows the album list by reading items directly by position, so getItem and getItemId are
     * left as stubs.
     */
    private class MyAlbumAdapter extends BaseAdapter {

        private ArrayList<MyAlbums> items;
        Holder holder = null;
        private LayoutInflater mLayoutInflater;
        int resource;

        public MyAlbumAdapter(Context context, ArrayList<MyAlbums> mExamItemArrayList, int resource){
            this.items = mExamItemArrayList;
            this.mLayoutInflater = LayoutInflater.from(context);
            this.resource = resource;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new Holder is replaced by the tagged one when a row is recycled; only fresh rows
            // fill and tag it.
            holder = new Holder();

            if (convertView != null) {
                holder = (Holder) convertView.getTag();
            } else {
                convertView = mLayoutInflater.inflate(resource, null);
                holder.ui_imvItem = (CornerNetImageView) convertView.findViewById(R.id.iv_myvideomove_image);
                holder.ui_txvName = (TextView) convertView.findViewById(R.id.txv_myvideomove_name);
                holder.ui_llyItem = (LinearLayout) convertView.findViewById(R.id.lly_myvideomove_item);
                convertView.setTag(holder);
            }

            String title = items.get(position)._title;
            int album_id = items.get(position)._id;
            int cnt = items.get(position)._mubls;

            holder.ui_txvName.setText(title);

            // Albums with items show their thumbnail at 40dp square, using the path that Commons
            // builds from the thumb with size 0.
            if ( cnt != 0 ) {

                String thumbpath =
                        Commons.GetImagePathWithSize(items.get(position)._thumb, 0);

                int width = Commons.GetPixelValueFromDp(_context, 40);
                int height = Commons.GetPixelValueFromDp(_context, 40);

                holder.ui_imvItem.setSize(width, height);

                holder.ui_imvItem.setImageUrl(thumbpath, _imageLoader);
            } else {
                // Clearing the URL stops a recycled row from keeping another album's image. The
                // cover is picked by adding _rand to a resource id, so a _rand of 2 gives the id
                // two after myalbum_cover_1.
                holder.ui_imvItem.setImageUrl(null, null);
                // Empty album: placeholder drawable chosen by the album's random index
                holder.ui_imvItem.setBackgroundResource(items.get(position)._rand + R.drawable.myalbum_cover_1);
            }

            // Both branches set the colours explicitly, so a recycled row never keeps the
            // highlight of the album it showed before.
            if ( album_id == _selected_albumid ) {
                holder.ui_llyItem.setBackgroundResource(R.drawable.topbar_img_bg_1_1);
                holder.ui_txvName.setTextColor(Color.parseColor("#ffffff"));
            } else {
                holder.ui_llyItem.setBackgroundColor(getResources().getColor(R.color.color_f6f6f6));
                holder.ui_txvName.setTextColor(Color.parseColor("#222222"));
            }

            holder.ui_llyItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Position is final and captured here, so each row's listener selects its own
                    // album. Calling notifyDataSetChanged redraws every row, which moves the
                    // highlight to the new one.
                    _selected_albumid = items.get(position)._id;
                    m_adapter.notifyDataSetChanged();
                }
            });

            return convertView;
        }

        /**
         * Caches the three row views in the row's tag, so findViewById runs once per inflated row.
         */
        private class Holder {
            CornerNetImageView ui_imvItem;
            TextView ui_txvName;
            LinearLayout ui_llyItem;
        }
    }

}
