// Stand-in (no ad network here): InterstitialHelperBase calls reload() after each show, close and
// dismiss; with no ads there is nothing to load again.
package com.selnoren.app97;

public final class InterstitialManager {
	public static void reload() {
	}
}
