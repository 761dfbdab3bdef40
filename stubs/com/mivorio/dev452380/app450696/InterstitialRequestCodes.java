package com.mivorio.dev452380.app450696;

/** Stand-in for the ad framework's request codes of its interstitial providers. */
final class InterstitialRequestCodes {
	static final int NONE = 0;
	static final int APPBRAIN = 1;

	private InterstitialRequestCodes() {
	}
}
