package com.torrero.mubl.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torrero.mubl.R;

/**
 * Text-only intro page. Title and subtitle are plain text, and the description is HTML with bold
 * and line breaks. The texts are kept in the arguments, so that a recreated page shows them again.
 */
public class IntroOtherFrag extends Fragment {
    private String mTitle;
    private String mSub;
    private String mDesc = null;

    private TextView mTitleTxtV;
    private TextView mSubTxtV;
    private TextView mDescTxtV;

    public IntroOtherFrag() {
    }

    public IntroOtherFrag(String title, String sub, String desc){
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("sub", sub);
        args.putString("desc", desc);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.frag_intro_other, container, false);
        mTitle = getArguments().getString("title");
        mSub = getArguments().getString("sub");
        mDesc = getArguments().getString("desc");

        widget(rootView);

        return rootView;
    }

    private void widget(ViewGroup root){
        mTitleTxtV = (TextView) root.findViewById(R.id.txtv_title);
        mSubTxtV = (TextView) root.findViewById(R.id.txtv_sub);
        mDescTxtV = (TextView) root.findViewById(R.id.txtv_desc);

        mTitleTxtV.setText(mTitle);
        mSubTxtV.setText(mSub);
        // Only the description is parsed as HTML, so tags in the title or subtitle would show up
        // as literal text.
        mDescTxtV.setText(Html.fromHtml(mDesc));
    }
}
