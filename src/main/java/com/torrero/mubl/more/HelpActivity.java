/*
 * Fills one text view with fixed Korean text about the four tabs and closes on Back.
 */
package com.torrero.mubl.more;

import android.os.Bundle;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;

/**
 * A page of help on the four tabs.
 */
public class HelpActivity extends StandardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		TextView ui_txvContent = (TextView) findViewById(R.id.txv_help_content);
		// The text is written into the code, not read from resources, so changing it means editing
		// this string.
		ui_txvContent.setText("[내 영상]\n"
				+ "완성된 영상이 앨범별로 모여 있습니다. 앨범을 만들거나 이름을 바꾸고, 영상을 눌러 제목과 이야기를 고치거나 다른 앨범으로 옮길 수 있습니다.\n\n"
				+ "[편집]\n"
				+ "저장해 둔 프로젝트를 다시 열어 이어서 편집하고, 만들고 있는 영상의 진행 상황을 볼 수 있습니다.\n\n"
				+ "[만들기]\n"
				+ "테마를 고른 뒤 사진, 동영상, 글과 음악을 넣어 영상을 만듭니다. 장면을 길게 눌러 끌면 순서를 바꿀 수 있습니다.\n\n"
				+ "[더보기]\n"
				+ "프로필 사진, 이름, 이메일과 비밀번호를 바꾸고 설정, 엠코인, 공지사항을 볼 수 있습니다.");
	}

	@Override
	public void onBackPressed() {
		finish();
	}
}
