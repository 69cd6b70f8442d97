/*
 * Runs the main screen once under Robolectric from a plain main method. It prints the visible
 * texts, then whether each navigation control is shown.
 */
package com.ralrinor.mineclicker;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start here: runs MainActivity in Robolectric and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	public static void main(String[] args) {
		// The exit status is 0 only if the single test passed, so a script can detect a failed
		// start.
		System.exit(new JUnitCore().run(Start.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void showMainScreen() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int[] texts = {R.id.dollars_text, R.id.stone_name, R.id.stone_text, R.id.pickaxe_text,
			R.id.overpicture};
		for (int id : texts) {
			TextView view = main.findViewById(id);
			// Hidden texts are skipped; the buttons below are listed either way with their
			// visibility.
			if (view.getVisibility() == View.VISIBLE) {
				System.out.println(view.getText());
			}
		}
		int[] buttons = {R.id.left, R.id.right, R.id.pickaxe, R.id.stone};
		for (int id : buttons) {
			View view = main.findViewById(id);
			System.out.println(main.getResources().getResourceEntryName(id) + ": "
				+ (view.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		}
	}
}
