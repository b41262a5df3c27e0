/*
 * Integer codes for the four interstitial states, IDLE through CLOSED.
 */
package com.mivorio.dev628657.app675029;

/**
 * The states of an interstitial, as InterstitialHelperBase.getAdState returns them.
 */
final class AdState {
	static final int IDLE = 0;
	static final int LOADED = 1;
	static final int SHOWING = 2;
	static final int CLOSED = 3;
}
