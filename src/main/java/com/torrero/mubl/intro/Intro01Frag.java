/*
 * Shows the first intro page, with an HTML-formatted message and a thumbnail that opens an intro
 * video at a fixed URL in whichever app handles video. onCreateView calls widget to find the views
 * before listener attaches the click handler, because listener uses the image field that widget
 * sets.
 */
package com.torrero.mubl.intro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrero.mubl.R;

public class Intro01Frag extends Fragment implements View.OnClickListener{
    private ImageView mVideoImgV;
    private TextView mMsgTxtV;

    private static final String MUBL_INTRO_VIDEO_URL = "http://media.example/uploads/data/intro_video.mp4";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false, so the fragment host attaches the returned view
        // itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_intro_01, container, false);

        widget(rootView);
        listener();

        return rootView;
    }

    private void widget(ViewGroup root){
        mMsgTxtV = (TextView) root.findViewById(R.id.txtv_msg);
        mVideoImgV = (ImageView) root.findViewById(R.id.iv_mubl_intro_video);

        String msg = "당신의 사진으로<br/><b>아름다운 이야기</b>를<br/>만들어 전하세요.";
        // Html.fromHtml turns the br and b tags into line breaks and bold spans.
        mMsgTxtV.setText(Html.fromHtml(msg));
    }

    private void listener(){
        mVideoImgV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the video thumbnail is given this listener, so one case is enough.
        switch (v.getId()){
            case R.id.iv_mubl_intro_video:
                Intent intent = new Intent(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(MUBL_INTRO_VIDEO_URL);
                intent.setDataAndType(uri,"video/*");
                startActivity(intent);
                break;
        }
    }
}
