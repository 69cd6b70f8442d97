package com.heyzap.sdk.ads;

import android.app.Activity;

/** Stand-in for the full-screen ad, which no registry here serves: it shows nothing. */
public class InterstitialAd {
	public static void display(Activity activity) {
	}
}
