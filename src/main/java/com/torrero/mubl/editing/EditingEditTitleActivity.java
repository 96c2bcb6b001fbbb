/*
 * Shows a centered, transparent dialog-style screen for renaming a project. It reads the current
 * title and the project's ROWID from the launching intent. OK writes the edited title to t_project
 * with bound arguments, sets Commons.g_refreshDataType to 5 so other screens reload, and finishes;
 * Cancel just finishes. The soft keyboard is hidden on button taps, on background touches and on
 * Back, and Back itself is consumed so it does not close the screen.
 */
package com.torrero.mubl.editing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torrero.mubl.R;
import com.torrero.mubl.StandardActivity;
import com.torrero.mubl.constants.Commons;

public class EditingEditTitleActivity extends StandardActivity implements View.OnClickListener
{
	
	
	private String						_title				= "";
	/**
	 * Stays -1 when the intent has no "proj_number" extra, in which case the update matches no
	 * row.
	 */
	private int							_projectId			= -1; 
	

	private EditText					ui_edtTitle			= null;
	
	
	
	public void onCreate(Bundle savedInstanceState) 
	{
		 super.onCreate(savedInstanceState);   
		 
		 // Must be requested before setContentView.
		 requestWindowFeature(Window.FEATURE_NO_TITLE);		 
		 
		 getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); 
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 getWindow().setGravity(Gravity.CENTER);
		 
		 setContentView( R.layout.pop_edit_title );
		 
		 InitActivity();
		 LoadLayout();
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		 // Resized on every resume to the screen size stored in Commons.
		 getWindow().setLayout(Commons.SCREEN_WIDTH, Commons.SCREEN_HEIGHT);		
		
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	private void InitActivity()
	{
		Intent intent=getIntent();		
		
		try{_title = intent.getStringExtra("title");}catch(Exception ex){_title = "";}
		try{_projectId = intent.getIntExtra("proj_number", -1);}catch(Exception e){_projectId = -1;}
		
	}
	
	private void LoadLayout()
	{
		ui_edtTitle = (EditText)findViewById(R.id.edt_pop_edittitle_title);
		ui_edtTitle.setText(_title);
		
		RelativeLayout rLayout = (RelativeLayout)findViewById(R.id.rly_pop_edittitle_bg);
		// Returning false lets the touch continue to other handlers after the keyboard is hidden.
		rLayout.setOnTouchListener(new View.OnTouchListener(){
			public boolean onTouch(View v, MotionEvent event) {
				HideKeyBoard();
				return false;
			}});
		
		TextView txtView = (TextView) findViewById(R.id.txv_pop_edittitle_cancel);
		txtView.setOnClickListener(this);
		
		
		txtView = (TextView)findViewById( R.id.txv_pop_edittitle_ok);
		txtView.setOnClickListener( this );
		
	}
	
	public void onClick(View v) 
	{
		HideKeyBoard();
		
	   switch(v.getId())
       {
	   	case R.id.txv_pop_edittitle_cancel:
	   		{
	   			finish();
	   		}
	   		break;
	   	case R.id.txv_pop_edittitle_ok:
		    {
		    	try
		    	{
		    	   String query = "";
		    	   
		    	   query = "update t_project set f_title=? where ROWID=?";
		    	   
		    	   // Bound arguments keep quotes in the typed title from breaking the statement.
		    	   Commons.g_SqliteDb.execSQL(query, new Object[] { ui_edtTitle.getText().toString(), _projectId });
		    	}
		    	catch(Exception ex)
		    	{
		    		ex.printStackTrace();
		    	}
		    	
		    	// Set after the try block, so the refresh flag is raised even when the update
		    	// threw.
		    	Commons.g_refreshDataType = 5;
		    	finish();
	   		}
	   		break;
		
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
        	HideKeyBoard();
        }
        // Back returns true, which consumes it, so super never sees it and the screen stays open;
        // every other key goes to super.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }
	
	private void HideKeyBoard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Guards calls made before LoadLayout has found the edit field.
		if (ui_edtTitle != null)
		{
			imm.hideSoftInputFromWindow(ui_edtTitle.getWindowToken(), 0);
		}
	}
	
	
}
