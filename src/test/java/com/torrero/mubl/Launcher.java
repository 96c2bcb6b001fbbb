/*
 * Runs the app rather than testing it: it starts InitActivity and then loops, each round waiting
 * until a new activity is requested, the current one finishes or an alert dialog shows. Dialogs
 * are confirmed with the positive button, except on the login or register screen, where the run
 * stops. Each requested activity is followed, and the intro, login and register screens are
 * clicked or filled from the run properties. The run ends when nothing further starts, an intent
 * names no component, the intro is reached with no action, or the main page shows its first tab.
 */
package com.torrero.mubl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.torrero.mubl.create.ChooseThemaBgFragment;
import com.torrero.mubl.intro.IntroActivity;
import com.torrero.mubl.main.MainActivity;
import com.torrero.mubl.user.LoginActivity;
import com.torrero.mubl.user.RegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Not a test: `bash run-app` runs it (surefire excludes it otherwise). Starts the app at InitActivity and
 * follows it screen by screen; with -Drun.action=login|register (run.email, run.name, run.password) it goes
 * on from the intro to the main page.
 */
public class Launcher extends AppTest {
	/**
	 * Empty when run.action is unset, which makes the run stop at the intro; any value other than
	 * "login" clicks register.
	 */
	private final String action = System.getProperty("run.action", "");

	/**
	 * Grants the storage and phone-state permissions up front, so the start is not held at a
	 * permission request.
	 */
	@Override
	public void setUpApp() {
		// the server settings stay as the operator set them
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE);
	}

	/**
	 * Overridden with an empty body, so the inherited reset of the server settings does nothing
	 * here.
	 */
	@Override
	public void resetServerSettings() {
	}

	@Test
	public void run() throws Exception {
		Activity screen = Robolectric.buildActivity(InitActivity.class).setup().get();
		say("screen " + screen.getClass().getName());
		while (true) {
			Activity cur = screen;
			// cur is a fresh copy each round because the lambda needs an effectively final
			// variable, while screen is reassigned.
			until("the next screen", () -> shadowOf(app).peekNextStartedActivity() != null || cur.isFinishing()
					|| shownDialog() != null);
			AlertDialog d = shownDialog();
			if (d != null) {
				say("dialog \"" + shadowOf(d).getMessage() + "\"");
				if (cur instanceof LoginActivity || cur instanceof RegisterActivity)
					return;
				// Other dialogs, such as notices, are confirmed, and the wait starts again on the
				// same screen.
				press(d, AlertDialog.BUTTON_POSITIVE);
				continue;
			}
			Intent next = shadowOf(app).peekNextStartedActivity();
			// A null intent means the current screen finished with nothing to follow; an intent
			// without a component is implicit, and the run does not follow it.
			if (next == null || next.getComponent() == null) {
				say(next == null ? "the app ended" : "the app opens " + next);
				return;
			}
			// Loads the activity class named by the intent and lets follow bring it up.
			screen = follow(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class));
			say("screen " + screen.getClass().getName());
			if (screen instanceof IntroActivity) {
				if (action.isEmpty()) {
					say("stops at the intro (no saved login)");
					return;
				}
				screen.findViewById(action.equals("login") ? R.id.txv_intro_login : R.id.txv_intro_register).performClick();
			} else if (screen instanceof LoginActivity) {
				fill(screen, R.id.edt_login_email, "run.email");
				fill(screen, R.id.edt_login_password, "run.password");
				screen.findViewById(R.id.txv_login_ok).performClick();
			} else if (screen instanceof RegisterActivity) {
				fill(screen, R.id.edt_register_email, "run.email");
				fill(screen, R.id.edt_register_name, "run.name");
				fill(screen, R.id.edt_register_password, "run.password");
				screen.findViewById(R.id.txv_register_ok).performClick();
			} else if (screen instanceof MainActivity) {
				MainActivity main = (MainActivity) screen;
				until("a tab", () -> fragment(main, R.id.lly_main_fragmentbg) != null);
				Fragment tab = fragment(main, R.id.lly_main_fragmentbg);
				say("tab " + tab.getClass().getName());
				if (tab instanceof ChooseThemaBgFragment) {
					until("the theme list", () -> themeList(tab) != null && themes(tab).getCount() > 0);
					say("themes listed: " + themes(tab).getCount());
				}
				return;
			}
		}
	}

	private static void say(String s) {
		System.out.println("run-app: " + s);
	}

	private static void fill(Activity a, int field, String property) {
		((EditText) a.findViewById(field)).setText(System.getProperty(property, ""));
	}

	private static AlertDialog shownDialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// ProgressDialog extends AlertDialog, so waiting spinners are left out; a dialog counts
		// only while it is showing.
		return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
	}

	private static Fragment fragment(MainActivity main, int id) {
		return main.getSupportFragmentManager().findFragmentById(id);
	}

	/** The Create tab's theme list, nested in the tab. */
	private static Fragment themeList(Fragment tab) {
		return tab.getChildFragmentManager().findFragmentById(R.id.lly_cthemabg_fragments);
	}

	private static android.widget.ListAdapter themes(Fragment tab) {
		return ((ListView) themeList(tab).getView().findViewById(R.id.lsv_create_chothema)).getAdapter();
	}
}
