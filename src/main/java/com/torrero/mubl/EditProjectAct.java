/*
 * Activity that, after the StandardActivity setup, runs widget() and then click() when created.
 */
package com.torrero.mubl;

import android.os.Bundle;

public class EditProjectAct extends StandardActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		widget();
		click();
	}

	private void widget(){

	}

	private void click(){

	}
}
