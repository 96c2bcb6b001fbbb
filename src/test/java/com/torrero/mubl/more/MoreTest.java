/*
 * Covers the More tab: editing the profile, the checks that refuse it, changing the password, the
 * avatar pick and upload, the notification setting, the coin, notice and help pages, and the items
 * still in preparation. openMore sets the shared main and acs fields, so every test calls it first
 * and the helpers read views from main. clickForDialog tells a new dialog apart by comparing it
 * with the latest one before the click, skipping progress dialogs, so it waits for the check's or
 * the server's answer rather than the spinner. serverUser reads the account back from the server,
 * which shows whether a change was sent.
 */
package com.torrero.mubl.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.torrero.mubl.AppTest;
import com.torrero.mubl.R;
import com.torrero.mubl.constants.Commons;
import com.torrero.mubl.create.PriceHelpActivity;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.upload.AlbumActivity;
import com.torrero.mubl.utils.ProfileImageView;

import java.io.FileOutputStream;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class MoreTest extends AppTest {
	/**
	 * Set by openMore; every view helper looks ids up in this activity.
	 */
	private MainActivity main;
	private String acs;

	/** Logs a new account in and opens the More tab. */
	private void openMore() throws Exception {
		acs = newAccount(uniqueEmail(), "pw1234");
		main = startLoggedIn(acs);
		tab();
	}

	private MoreFragment tab() {
		main.findViewById(R.id.vg_main_more).performClick();
		// Idling lets the tab's fragment transaction run before page(main) reads it.
		shadowOf(main.getMainLooper()).idle();
		return (MoreFragment) page(main);
	}

	/** Opens the profile through one of its fields on the More page, then the password change. */
	private void openPasswordChange(int via) throws Exception {
		openMore();
		main.findViewById(via).performClick();
		main.findViewById(R.id.ll_profile_changepwd).performClick();
	}

	private void assertLogsIn(String password) throws Exception {
		String login = call("POST", API + "user/login", "email=" + serverUser().getString("email") + "&password=" + password);
		// A successful login reply carries acs, so this shows the password still works.
		assertTrue(login, new JSONObject(login).has("acs"));
	}

	private void type(int id, String text) {
		((EditText) main.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private boolean shown(int id) {
		return main.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Clicks a save button and waits for the dialog it leads to (a check's or the server reply's). */
	private String clickForDialog(int id) {
		// The dialog from before the click is kept so a new one is recognised by reference.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main.findViewById(id).performClick();
		until("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		String msg = shadowOf(d).getMessage().toString();
		// Dismissed so it does not stay over the next step.
		d.dismiss();
		return msg;
	}

	private void waitProgressClosed() {
		// Done when no dialog is shown at all, or when the latest one has closed.
		until("the progress to close", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private JSONObject serverUser() throws Exception {
		return new JSONObject(call("GET", API + "user?acs=" + acs, null)).getJSONObject("user");
	}

	@Test
	public void profileNameAndEmailSavedOnServer() throws Exception {
		openMore();
		// A new account starts with the name tester.
		assertEquals("tester", text(R.id.tv_more_name));
		main.findViewById(R.id.tv_more_name).performClick();
		assertTrue(shown(R.id.ll_more_profile));
		String email = uniqueEmail();
		type(R.id.edt_profile_name, "새이름");
		type(R.id.edt_profile_email, email);
		main.findViewById(R.id.tv_more_profile_save).performClick();
		// The save reply comes later, so the test waits for both the main panel and the new email.
		until("the main panel", () -> shown(R.id.ll_more_main) && text(R.id.tv_more_email).equals(email));
		assertEquals("새이름", text(R.id.tv_more_name));
		assertEquals("새이름", serverUser().getString("username"));
		assertEquals(email, serverUser().getString("email"));
	}

	@Test
	public void profileChecksRefuseBeforeSending() throws Exception {
		openMore();
		String email = serverUser().getString("email");
		main.findViewById(R.id.iv_more_setting).performClick();
		type(R.id.edt_profile_email, "");
		// The checks run in order: empty email, malformed email, then a name of only spaces; each
		// stops the save.
		assertEquals("이메일 주소를 입력하세요.", clickForDialog(R.id.tv_more_profile_save));
		type(R.id.edt_profile_email, "nobody.mail.example");
		assertEquals("이메일 주소를 정확히 입력하세요.", clickForDialog(R.id.tv_more_profile_save));
		type(R.id.edt_profile_email, email);
		type(R.id.edt_profile_name, "  ");
		assertEquals("이름을 입력하세요.", clickForDialog(R.id.tv_more_profile_save));
		assertTrue(shown(R.id.ll_more_profile));
		// The server still has the old name, so nothing was sent.
		assertEquals("tester", serverUser().getString("username"));
	}

	@Test
	public void passwordChangeToldAndUsable() throws Exception {
		// The profile opens from the email field here and from the name field in the next test.
		openPasswordChange(R.id.tv_more_email);
		assertTrue(shown(R.id.ll_more_change));
		type(R.id.edt_change_cur, "pw1234");
		type(R.id.edt_change_new, "new5678");
		type(R.id.edt_change_confirm, "new5678");
		assertEquals("비밀번호가 정확히 변경되었습니다.", clickForDialog(R.id.tv_more_pwd_save));
		assertLogsIn("new5678");
	}

	@Test
	public void passwordRefusals() throws Exception {
		openPasswordChange(R.id.tv_more_name);
		// The three fields are checked in order: current, new, confirm.
		assertEquals("현재 비밀번호을 입력하세요.", clickForDialog(R.id.tv_more_pwd_save));
		type(R.id.edt_change_cur, "pw1234");
		assertEquals("새 비밀번호을 입력하세요.", clickForDialog(R.id.tv_more_pwd_save));
		type(R.id.edt_change_new, "new5678");
		assertEquals("확인 비밀번호을 입력하세요.", clickForDialog(R.id.tv_more_pwd_save));
		type(R.id.edt_change_cur, "wrong99");
		type(R.id.edt_change_confirm, "new5678");
		// With all fields filled, the server refuses the wrong current password.
		assertEquals("비밀번호를 잘못 기재했습니다.\n다시 시도해주세요", clickForDialog(R.id.tv_more_pwd_save));
		// The old password still logs in.
		assertLogsIn("pw1234");
	}

	@Test
	public void avatarPickedMaskedUploadedAndShownNextTime() throws Exception {
		openMore();
		main.findViewById(R.id.iv_more_avatar).performClick();
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(AlbumActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The avatar pick asks for exactly one picture.
		assertEquals(1, pick.intent.getIntExtra("SelectionCount", 0));
		// The picker's crop leaves avatar.png and returns RESULT_OK; the storage must be mounted for g_appPath.
		Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		// The PNG is written to g_appPath, where the picker's crop leaves avatar.png.
		try (FileOutputStream out = new FileOutputStream(Commons.g_appPath + "avatar.png")) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		ProfileImageView avatar = (ProfileImageView) main.findViewById(R.id.iv_more_avatar);
		Bitmap drawn = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
		String how = shadowOf(drawn).getDescription();
		// Robolectric's bitmap description records the 96 x 96 scaling and the mask that were
		// applied.
		assertTrue(how, how.contains("avatar.png scaled to 96 x 96") && how.contains("more_avatar_img_mask"));
		// The upload runs on its own thread; its reply updates the user just after the progress closes.
		until("the upload's reply", () -> Commons.g_user.avatar_isset);
		waitProgressClosed();
		String url = serverUser().getJSONObject("avatar").getString("medium");
		assertNotEquals("", url);
		// Leaving and reopening the tab builds a new MoreFragment, which loads the avatar from the
		// server.
		main.findViewById(R.id.vg_main_create).performClick();
		shadowOf(main.getMainLooper()).idle();
		ProfileImageView next = (ProfileImageView) tab().getView().findViewById(R.id.iv_more_avatar);
		// Only the path from /res/avatar/ is compared, so the host part of the URL does not
		// matter.
		assertTrue(next.getImageURL(), next.getImageURL().endsWith(url.substring(url.indexOf("/res/avatar/"))));
		until("the server's avatar", () -> next.getDrawable() != null);
	}

	@Test
	public void settingSavesConvertedNotification() throws Exception {
		openMore();
		main.findViewById(R.id.vg_personal_setting).performClick();
		SettingActivity setting = follow(SettingActivity.class);
		CheckBox box = (CheckBox) setting.findViewById(R.id.chk_setting_notification);
		// Notifications start enabled for a new account.
		assertTrue(box.isChecked());
		box.performClick();
		waitProgressClosed();
		assertFalse(box.isChecked());
		JSONObject user = serverUser();
		// Unchecking stores 0 on the server and leaves the username unchanged.
		assertEquals(0, user.getInt("notification_converting_complete"));
		assertEquals("tester", user.getString("username"));
	}

	@Test
	public void mcoinTellsUseAndLeadsToPriceHelp() throws Exception {
		openMore();
		main.findViewById(R.id.vg_mcoin).performClick();
		MCoinActivity mcoin = follow(MCoinActivity.class);
		assertTrue(((TextView) mcoin.findViewById(R.id.txv_mcoin_content)).getText().toString().contains("엠코인을 차감합니다"));
		mcoin.findViewById(R.id.txv_mcoin_pricehelp).performClick();
		follow(PriceHelpActivity.class);
	}

	/** Opens the notice page under the given server notice; answers "message|date" as the page shows them. */
	private String openNotice(Properties p) throws Exception {
		serverSettings(p);
		main.findViewById(R.id.vg_notice).performClick();
		NoticeActivity page = follow(NoticeActivity.class);
		TextView msg = (TextView) page.findViewById(R.id.txv_notice_msg);
		// The page fills in after the server answers, so the message text is polled.
		until("the notice page", () -> msg.length() > 0);
		return msg.getText() + "|" + ((TextView) page.findViewById(R.id.txv_notice_date)).getText();
	}

	@Test
	public void noticeShowsServerNoticeOrNone() throws Exception {
		openMore();
		// With no notice set, the page shows 공지사항이 없습니다. and an empty date.
		assertEquals("공지사항이 없습니다.|", openNotice(new Properties()));
		Properties p = new Properties();
		p.setProperty("notice.msg", "점검 안내");
		p.setProperty("notice.date", "2024-05-01 09:30");
		// The notice is shown on the page even with notice.show set to false.
		p.setProperty("notice.show", "false");
		assertEquals("점검 안내|2024-05-01 09:30", openNotice(p));
	}

	@Test
	public void helpTellsOfTheFourTabs() throws Exception {
		openMore();
		main.findViewById(R.id.vg_help).performClick();
		String help = ((TextView) follow(HelpActivity.class).findViewById(R.id.txv_help_content)).getText().toString();
		// The help text must name all four tabs in brackets.
		for (String tab : new String[] { "[내 영상]", "[편집]", "[만들기]", "[더보기]" }) {
			assertTrue(tab, help.contains(tab));
		}
	}

	@Test
	public void itemShopAndScheduleInPreparation() throws Exception {
		openMore();
		// Both items answer with the same in-preparation dialog.
		assertEquals("준비중입니다.", clickForDialog(R.id.vg_itemshop));
		assertEquals("준비중입니다.", clickForDialog(R.id.vg_schedule));
	}
}
