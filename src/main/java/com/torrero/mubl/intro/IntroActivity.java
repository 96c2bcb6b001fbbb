/*
 * Intro screen that pages through four slides over a stack of four background images and offers
 * login and registration. widget builds the pager with one Intro01Frag and three IntroOtherFrag
 * pages, hides every background but the first, and records the pager width once it is laid out.
 * listener then hooks page changes. While the user swipes, the next background fades in with the
 * swipe offset, and the dot indicators follow the selected page. Choosing login or register starts
 * that screen and finishes this one.
 */
package com.torrero.mubl.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrero.mubl.BasePagerAdapter;
import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.user.LoginActivity;
import com.torrero.mubl.user.RegisterActivity;

import java.util.ArrayList;

public class IntroActivity extends StandardActivity implements  View.OnClickListener{
    // UI
    private ImageView[] mBgImgVs;
    /**
     * Both arrays hold four views whose index matches the pager position.
     */
    private ImageView[] mIndicatorImgVs;
    private ViewPager mPagerVPgr;
    private TextView mLoginTxtV;
    private TextView mRegTxtV;

    /**
     * Pager width in pixels, set after layout, used to scale swipe offsets to alpha.
     */
    private int mBgWidth = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intro_activity);

        // widget must run before listener, which uses the views and arrays that widget assigns.
        widget();
        listener();
    }

    private void widget(){
        mBgImgVs = new ImageView[4];
        mBgImgVs[0] = (ImageView) findViewById(R.id.imgv_bg_01);
        mBgImgVs[1] = (ImageView) findViewById(R.id.imgv_bg_02);
        mBgImgVs[2] = (ImageView) findViewById(R.id.imgv_bg_03);
        mBgImgVs[3] = (ImageView) findViewById(R.id.imgv_bg_04);

        mPagerVPgr = (ViewPager) findViewById(R.id.vpr_intro_bgs);
        mIndicatorImgVs = new ImageView[4];
        mIndicatorImgVs[0] = (ImageView) findViewById(R.id.imv_intro_indicator1);
        mIndicatorImgVs[1] = (ImageView) findViewById(R.id.imv_intro_indicator2);
        mIndicatorImgVs[2] = (ImageView) findViewById(R.id.imv_intro_indicator3);
        mIndicatorImgVs[3] = (ImageView) findViewById(R.id.imv_intro_indicator4);

        mLoginTxtV = (TextView) findViewById(R.id.txv_intro_login);
        mRegTxtV = (TextView) findViewById(R.id.txv_intro_register);

        // Only background 0 stays visible at the start; the others fade in as pages are swiped.
        hideAllBgs();
        ArrayList<Fragment> pageList = new ArrayList<>();
        pageList.add(new Intro01Frag());
        pageList.add(new IntroOtherFrag("Simple", ": 쉽게 감각적으로", "쉽고 <b>간단</b>하게<br/><b>멋진 영상</b>으로<br/>다시 태어납니다."));
        pageList.add(new IntroOtherFrag("Free", ": 무료로 이용", "모두를 위한 <b>착한</b> 서비스<br/>.누구나 <b>무료</b>로 이용할 수<br/>있습니다."));
        pageList.add(new IntroOtherFrag("Fantastic", ": 마치 전문가처럼", "다양하고 <b>환상적인</b> 테마<br/>위에 당신의 <b>스토리</b>가<br/>입혀집니다."));

        mPagerVPgr.setAdapter(new BasePagerAdapter(getSupportFragmentManager(), pageList));

        // post defers the read until after layout, when getWidth returns the real width rather
        // than 0.
        mPagerVPgr.post(new Runnable() {
            @Override
            public void run() {
                mBgWidth = mPagerVPgr.getWidth();
            }
        });
    }

    private void listener(){
        mPagerVPgr.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Skips the last page, which has no following background; at position 3 the index
                // would be 4.
                if(mBgImgVs.length-1 > position) {
                    // The next background's alpha tracks the swipe: with a width of 1080 and an
                    // offset of 540, rate is about 4.235, so alpha is 127, roughly half visible.
                    mBgImgVs[position + 1].setImageAlpha(getAlpha(positionOffsetPixels)); // 0 ~ 255
                }
            }

            @Override
            public void onPageSelected(int position) {
                changeIndicators(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mLoginTxtV.setOnClickListener(this);
        mRegTxtV.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.txv_intro_login:
                loginPage();
                break;
            case R.id.txv_intro_register:
                registerPage();
                break;
        }
    }

    /**
     * Marks the dot at index as selected and the other three as unselected.
     */
    private void changeIndicators(int index){
        for(int i=0; i<4; i++){
            if(index == i){
                mIndicatorImgVs[i].setBackgroundResource(R.drawable.main_img_pageorder_select);
            }else{
                mIndicatorImgVs[i].setBackgroundResource(R.drawable.main_img_pageorder_unselect);
            }
        }
    }

    /**
     * Maps an offset of 0 to the pager width onto an alpha of 0 to 255 by dividing by pixels per
     * alpha step.
     */
    private int getAlpha(int offsetPixels){
        float rate = mBgWidth / 255f;
        return (int) (offsetPixels / rate);
    }

    private void hideAllBgs(){
        int length = mBgImgVs.length;
        // Starts at 1 so that the first background stays fully shown.
        for(int i=1; i<length; i++){
            mBgImgVs[i].setImageAlpha(0);
        }
    }

    private void loginPage(){
        Intent goLogin = new Intent(IntroActivity.this, LoginActivity.class);
        startActivity(goLogin);
        // finish removes the intro from the back stack, so pressing back from login does not
        // return here.
        finish();
    }

    private void registerPage(){
        Intent goRegister = new Intent(IntroActivity.this, RegisterActivity.class);
        startActivity(goRegister);
        finish();
    }

}
