package com.garmeto.weagle;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a device would (the launcher activity, Splash) against the local servers, and
 * prints the screen it reaches and its visible texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Granted at install on a device (Parse's saveEventually needs it).
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
		final ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class).setup();
		// Peeking leaves the intent in place for the next line to take. Waiting also ends if
		// Splash finishes without starting a screen.
		Backend.idleUntil(() -> shadowOf(splash.get()).peekNextStartedActivity() != null || splash.get().isFinishing());
		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		// The next screen is built from the intent Splash sent, so the extras Splash put on it
		// reach the screen.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		Backend.idleUntil(() -> true);
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView());
	}

	/**
	 * Walks the views depth-first. A view that is not VISIBLE hides its whole subtree. Empty text
	 * prints the hint in brackets, which reads "[null]" when there is no hint.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
