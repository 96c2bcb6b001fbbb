/*
 * Base activity whose Handler routes messages to the subclass's handleMessage, and which publishes
 * that Handler in Commons.g_handler on each resume. It fades every start and finish and keeps at
 * most one progress dialog open. It exits only on a second back press within three seconds: the
 * first press arms a flag that a delayed runnable clears, and the second closes the shared
 * database objects and ends the process.
 */
package com.torrero.mubl;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.torrero.mubl.constants.Commons;

/**
 * Activity 표준기능 클래스.
 */
public abstract class StandardActivity extends FragmentActivity implements Handler.Callback {

    private static final int BACK_TWO_CLICK_DELAY_TIME = 3000;

    private Dialog _progressDlg;

    public Context _context = null;

    public Handler _handler = null;

    public boolean _isTest = false;

    public boolean _isRunThreadForUpload = false;

    private boolean _isEndFlag = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            this._context = this;
            this._handler = new Handler(this);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The most recently resumed activity is the one that receives messages sent through the
        // shared handler.
        Commons.g_handler = this._handler;
    }

    @Override
    protected void onDestroy() {
        CloseProgress();
        // A pending flag reset must not outlive the activity.
        _handler.removeCallbacks(_exitRunner);
        super.onDestroy();
    }

    /**
     * Returning false means nothing is consumed here; subclasses override this to handle messages.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 애니매이션 효과넣기
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 애니매이션
        // 효과넣기
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // 애니매이션
        // 효과넣기
    }

    protected void finishWithoutAnimation() {
        super.finish();
    }

    /**
     * back 버튼을 연속으로 2번누를시에만 종료된다.
     */
    @Override
    public void onBackPressed() {
        // Presses at 0 s and 2 s exit. Presses at 0 s and 4 s each only show the toast, because
        // the flag was cleared at 3 s.
        if (_isEndFlag) {
            _isRunThreadForUpload = false;

            // SqliteDatabase Close;
            if (Commons.g_DbHelper != null) {
                Commons.g_DbHelper.close();
            }

            if (Commons.g_SqliteDb != null ) {
                Commons.g_SqliteDb.close();
            }

            System.exit(0);

            super.onBackPressed();
        } else {
            Toast.makeText(this, getString(R.string.str_back_one_more_end), Toast.LENGTH_SHORT).show();
            _isEndFlag = true;
            _handler.postDelayed(_exitRunner, BACK_TWO_CLICK_DELAY_TIME);
        }
    }

    private Runnable _exitRunner = new Runnable() {
        @Override
        public void run() {
            _isEndFlag = false;
        }
    };

    /**
     * Toast 창 show.
     * 
     * @param toast_string
     */
    public void ShowToast(String toast_string) {
        Toast.makeText(_context, toast_string, Toast.LENGTH_SHORT).show();

    }

    /**
     * 진행창 show.
     * 
     * @param s 진행창에 보이는 text.
     */
    public void ShowProgress(String s) {
        // Closing first means a repeated call replaces the dialog instead of leaving the old one
        // open.
        CloseProgress();
        _progressDlg = ProgressDialog.show(_context, null, s, true, true, null);
        // This overrides the cancelable flag passed above, so back no longer dismisses the dialog;
        // only CloseProgress does.
        _progressDlg.setCancelable(false);
    }

    /**
     * 진행창 hide.
     */
    public void CloseProgress() {
        if (_progressDlg != null) {
            _progressDlg.dismiss();
            _progressDlg = null;
        }
    }

}
