package com.heyzap.sdk.ads;

import android.app.Activity;

/** Stand-in for the ad SDK's start, which no registry here serves: it starts nothing. */
public class HeyzapAds {
	public static void start(String publisherId, Activity activity) {
	}
}
