package com.google.android.gms.ads;

/**
 * Stand-in for the banner ad request, which no registry here serves: it only carries the test
 * devices named for it.
 */
public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
