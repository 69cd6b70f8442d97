package com.heyzap.sdk.ads;

import android.app.Activity;

/**
 * Stand-in for the rewarded video ad, which no registry here serves: fetch readies one video,
 * display uses it up and shows nothing.
 */
public class IncentivizedAd {
	private static boolean ready;

	public static void fetch() {
		ready = true;
	}

	public static boolean isAvailable() {
		return ready;
	}

	public static void display(Activity activity) {
		ready = false;
	}
}
